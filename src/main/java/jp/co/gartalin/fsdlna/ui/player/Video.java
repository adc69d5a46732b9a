/*
 * Shows the video surface and starts rendering the Player's current content as soon as its view is
 * created, seeking to the start when asked and then issuing PLAY. It passes the Player as observer
 * of the play task and registers itself as a PlayerCallback, so task changes reach it through
 * onPlayDataChanged and switch a progress indicator on the UI thread. Taps on the surface toggle
 * the control panel. onPause and onDestroyView end rendering whenever a PLAY task is listed.
 */
package jp.co.gartalin.fsdlna.ui.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.EnumSet;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.common.AsyncValue;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * <h1>Video</h1>
 * <p>
 * 動画再生画面用のFragment<br>
 * Playerクラスの子にあたる。
 * </p>
 *
 */
public class Video extends Fragment implements View.OnClickListener, PlayerCallback {
    private static final String CLASS_NAME = Video.class.getSimpleName();

    /**
     * プログレスバーを表示させる動画再生状態の集合
     */
    private static final EnumSet<PlayerTaskInfo.PlayerState> PLAYSTATE_PROGRESSING =
        EnumSet.of(
            PlayerTaskInfo.PlayerState.IDLE
            , PlayerTaskInfo.PlayerState.LOST
            , PlayerTaskInfo.PlayerState.TRANSITIONING
            , PlayerTaskInfo.PlayerState.SEEKING
            );

    /**
     * 動画再生画面を生成して再生を開始し、Playerにコールバックを登録する
     * {@inheritDoc}
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Logger.stv();
        View view = inflater.inflate(R.layout.player_video, container, false);
        SurfaceView surfaceView = (SurfaceView)view.findViewById(R.id.video);
        UiUtils.setOnClickListener(surfaceView, this);
        View mutelayer = view.findViewById(R.id.muteLayer);
        // A failure to set the mute layer is only logged; playback still starts.
        try {
            DlnaService.INSTANCE.setMuteLayer(mutelayer);
        } catch (DlnaServiceException e) {
            Logger.v(e); // 処理はない
        }
        Player player = Player.getPlayer(this);
        PlayData playData = Player.getPlayData(this);
        // Player inflates this layout only after playData has content, so raw is expected to be
        // non-null here.
        DlnaContentInfo raw = playData.getRaw();

        // 再生開始する。
        try {
            // The display is set before startRendering. The Player is passed as observer and is
            // also added to the returned task.
            DlnaService.INSTANCE.setDisplay(surfaceView);
            PlayerTaskInfo playerTaskInfo = DlnaService.INSTANCE.startRendering(raw, player);
            // Seeking to position 0 applies the play-from-start choice taken from EXTRA_RESUME.
            if(playData.isPlayFromStart()){
                PlayCommand.SEEK.doExec(PlayCommand.seekPoint(0));
            }
            playerTaskInfo.addTaskObserver(player);
        } catch (DlnaServiceException e) {
            UiUtils.handleException(e, CLASS_NAME);
        }
        // PLAY is issued even when starting failed and the exception was handled above.
        PlayCommand.PLAY.doExec();

        // These keys match Player's EXTRA_CONTENT value, so the caller gets the content back with
        // RESULT_OK. Player.taskFinished replaces this with RESULT_CANCELED on an error.
        Intent data = new Intent();
        data.putExtra("EXTRA_CONTENT", raw);
        data.putExtra("EXTRA_SEEK_TO_MSEC", false);
        getActivity().setResult(Activity.RESULT_OK, data);

        // Registered last, after playback has been started.
        Player.getPlayer(this).addPlayerCallback(this);
        Logger.edv();
        return view;
    }

    /**
     * 画面タッチでパネルの表示と非表示を切り替える
     * {@inheritDoc}
     */
    @Override public void onClick(View v){
        Player.togglePanel(this);
    }

    @Override public void onPause() {
        Logger.v();
        stop();
        super.onPause();
    }

    @Override public void onDestroyView() {
        Logger.v();
        stop();
        super.onDestroyView();
    }

    /**
     * 再生タスクが存在すれば再生を終了する。
     */
    private static void stop(){
        // endRendering is called at most once per stop, and only if a PLAY task is listed; the
        // loop breaks after the call.
        for(DlnaTaskInfo task : DlnaService.INSTANCE.getTaskList()){
            if(task.getTaskType() == DlnaTaskInfo.Type.PLAY){
                DlnaService.INSTANCE.endRendering(new AsyncValue());
                break;
            }
        }
    }

    @Override public void onHiddenPanelChanged(boolean hiddenPanel, FragmentTransaction ft) {
    }

    @Override public void onPlayDataChanged(PlayData data, PlayerTaskInfo info) {
        Activity act = getActivity();
        // Notices for a detached or finishing activity are dropped; otherwise the view update is
        // moved to the UI thread.
        if(act != null && !act.isFinishing()){
            act.runOnUiThread(new StateUpdate(info));
        }
    }

    private class StateUpdate implements Runnable {
        private PlayerTaskInfo playerTaskInfo;
        public StateUpdate(PlayerTaskInfo info) {
            playerTaskInfo = info;
        }
        @Override public void run() {
            View view = getView();
            // getView is null once the view has been destroyed, so late updates do nothing.
            if(view != null){
                // For example, SEEKING shows the indicator, while PLAYING hides it because PLAYING
                // is not in PLAYSTATE_PROGRESSING.
                view.findViewById(android.R.id.progress)
                    .setVisibility(
                            PLAYSTATE_PROGRESSING.contains(playerTaskInfo.getState()) ? View.VISIBLE : View.INVISIBLE
                            );
            }
        }
    }
}
