/*
 * Maps the player's buttons and seek bar to calls on DlnaService.INSTANCE, with each enum constant
 * overriding exec. The doExec overloads run a command and pass any DlnaServiceException to
 * UiUtils.handleException; the public exec overloads let it propagate. Seek-type commands are
 * gated by static seekable and skippable flags that initSetting sets from the content. Both flags
 * stay false until initSetting is called, and seeks report their outcome only to the log through a
 * shared callback.
 */
package jp.co.gartalin.fsdlna.ui.player;

import android.os.Bundle;
import android.view.View;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.AsyncCallback;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * <p>
 * プレイヤーのボタンから実行するコマンド。
 * </p>
 */
public enum PlayCommand {

    // 基本コマンド

    /**
     * 再生します。
     */
    PLAY {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            // Play and pause are not gated by the seek flags.
            DlnaService.INSTANCE.play();
        }
    },

    /**
     * 一時停止します。
     */
    PAUSE {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            DlnaService.INSTANCE.pause();
        }
    },

    // 便利コマンド

    /**
     * 再生位置を10秒戻します。
     */
    SKIPBACK {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            if (skippable) {
                // The offset is in milliseconds, so -10,000 moves the position back ten seconds.
                DlnaService.INSTANCE.seekBy(-SKIP_BACK_POINT, commandCallback);
            }
        }
    },

    /**
     * 再生位置を15秒進めます。
     */
    SKIPFORWARD {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            if (skippable) {
                DlnaService.INSTANCE.seekBy(SKIP_FORWARD_POINT, commandCallback);
            }
        }
    },

    SEEK {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            if (seekable) {
                // Arguments come from seekPoint; a Bundle without the key yields 0, the start of
                // the content.
                long point = args.getLong(EXTRA_SEEK_POINT);
                DlnaService.INSTANCE.seekTo(point, commandCallback);
            }
        }
    },

    FASTFORWARD {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            // Fast forward and rewind only log that they are unsupported and never reach the
            // service.
            Logger.unsupported();
        }
    },

    REWIND {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            Logger.unsupported();
        }
    },

    /** 先頭から再生しなおす。 */
    SKIPTOP {
        @Override
        void exec(View v, Bundle args) throws DlnaServiceException {
            if (seekable) {
                // Restarting is a seekTo to position 0, so it needs the same seekable flag as
                // SEEK.
                DlnaService.INSTANCE.seekTo(0, commandCallback);
            }
        }
    };

    private static final String CLASS_NAME = PlayCommand.class.getSimpleName();

    public static final String EXTRA_SEEK_POINT = "seek_point";
    /**
     * Skip distances are in milliseconds, matching what seekBy receives.
     */
    private static final int SKIP_BACK_POINT = 10 * 1000;
    private static final int SKIP_FORWARD_POINT = 15 * 1000;

    /** コマンド実行時のコールバック。 */
    private static final AsyncCallback<Void> commandCallback = new AsyncCallback<Void>() {
        // Results are only logged; this callback does not show a failed seek to the user.
        @Override
        public void onSuccess(Void result) {
            Logger.v(result);
        }

        @Override
        public void onFailure(Throwable caught) {
            Logger.v(caught);
        }
    };

    abstract void exec(View v, Bundle args) throws DlnaServiceException;

    /**
     * The four doExec wrappers differ only in which of the view and the arguments they pass as
     * null.
     */
    public final void doExec() {
        try {
            exec(null, null);
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }
    }

    public final void doExec(View v) {
        try {
            exec(v, null);
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }
    }

    public final void doExec(Bundle args) {
        try {
            exec(null, args);
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }
    }

    public final void doExec(View v, Bundle args) {
        try {
            exec(v, args);
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }
    }

    public void exec() throws DlnaServiceException {
        exec(null, null);
    }

    public void exec(View v) throws DlnaServiceException {
        exec(v, null);
    }

    /**
     * Packs a position in milliseconds under EXTRA_SEEK_POINT for SEEK; Controller passes seek-bar
     * seconds times 1000.
     */
    public static Bundle seekPoint(long timeInMillis) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_SEEK_POINT, timeInMillis);
        return args;
    }

    private static boolean seekable;
    private static boolean skippable;

    public static void initSetting(PlayData playData) {
        // Both flags come from the same canSeek value.
        skippable = playData.getRaw().canSeek();
        seekable = playData.getRaw().canSeek();
    }
}
