/*
 * Shows the playback controls (play/pause, skip back, skip forward, skip to top, and a seek bar
 * with elapsed and total time) and keeps them in step with the player. onCreateView builds the
 * panel and registers the fragment as a player callback. Each onPlayDataChanged posts a
 * StateUpdate to the UI thread, which sets visibility, times, seek position and which controls are
 * enabled. A button click maps to a PlayCommand and runs it. A seek-bar drag records in the
 * arguments whether playback was PLAYING, issues a SEEK on release, and lets a later StateUpdate
 * resume play.
 */
package jp.co.gartalin.fsdlna.ui.player;

import static jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState.PAUSED;
import static jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState.PAUSED_BY_RATING;
import static jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState.PLAYING;
import static jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState.SEEKING;
import static jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState.STOPED;
import static jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState.TRANSITIONING;
import static jp.co.gartalin.fsdlna.ui.player.PlayCommand.PAUSE;
import static jp.co.gartalin.fsdlna.ui.player.PlayCommand.PLAY;
import static jp.co.gartalin.fsdlna.ui.player.PlayCommand.SKIPBACK;
import static jp.co.gartalin.fsdlna.ui.player.PlayCommand.SKIPFORWARD;
import static jp.co.gartalin.fsdlna.ui.player.PlayCommand.SKIPTOP;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import java.util.EnumSet;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.utils.StringUtils;

/**
 * <p>
 * 再生用コントローラだよ
 * </p>
 */
public class Controller extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PlayerCallback {

    /**
     * Stored in the fragment arguments. True means playback was PLAYING when the user started
     * dragging the seek bar. StateUpdate then resumes play after the seek. onStop clears it, and
     * so does the first state update once the drag and the seek are over.
     */
    private static final String KEY_RESUME_AFTER_SEEK = "PAUSE_ON_SEEK";

    /** 再生・一時停止・停止・シーク・遷移中の時に表示する */
    private static final EnumSet<PlayerState> PLAYSTATE_VISIBLE = EnumSet.of( //
            PAUSED, PAUSED_BY_RATING, PLAYING, STOPED, SEEKING, TRANSITIONING);

    /** 再生・一時停止・停止の時にコントロールを許す */
    private static final EnumSet<PlayerState> PLAYSTATE_CONTROLLABLE = EnumSet.of( //
            PAUSED, PAUSED_BY_RATING, PLAYING, STOPED);

    public Controller() {
        // The arguments bundle is created here, so getArguments() is never null when onStop,
        // onStartTrackingTouch and StateUpdate read or write the resume flag.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only the content's own flags shape the panel: canSeek gates the seek bar and skip
        // buttons, and real-time streaming gets no controls at all.
        PlayData data = Player.getPlayData(this);

        boolean seekable = data.getRaw().canSeek();
        boolean isRealTimeStreaming = data.getRaw().isRealTimeStreaming();

        View view;
        if (isRealTimeStreaming) {
            // A real-time stream gets an empty Space and is never registered as a callback, so no
            // StateUpdate runs against a view that lacks the controller widgets.
            view = new Space(getActivity());
        } else {
            view = inflater.inflate(R.layout.player_controller, container, false);

            UiUtils.setNoneClickListener(view);

            findPassedTime(view).setText(StringUtils.formatHHmmss(0));
            findEndTime(view).setText(StringUtils.formatHHmmss(data.getDurationInMillis()));

            SeekBar seekBar = findSeekBar(view);
            // The seek bar works in whole seconds, while times elsewhere are in milliseconds; a
            // 90,500 ms duration gives a max of 90.
            seekBar.setMax(data.getDurationInSeconds());
            seekBar.setProgress(0);
            seekBar.setEnabled(seekable);
            if (seekable) {
                seekBar.setOnSeekBarChangeListener(this);
            }

            // ボタンのリスナ設定
            UiUtils.setOnClickListener(view, this, R.id.play, R.id.rewind, R.id.fastforward, R.id.cue);

            // 特殊ボタンはCommandをボタンにくっつけておく
            findSkipBackButton(view).setTag(SKIPBACK);
            findSkipForwardButton(view).setTag(SKIPFORWARD);
            findSkipTopButton(view).setTag(SKIPTOP);

            // Skip back and forward start disabled for non-seekable content; skip to top is left
            // enabled here until StateUpdate applies its own rule.
            findSkipBackButton(view).setEnabled(seekable);
            findSkipForwardButton(view).setEnabled(seekable);
            // The panel stays invisible until the first StateUpdate reports a state in
            // PLAYSTATE_VISIBLE.
            view.setVisibility(View.INVISIBLE);
            Player.getPlayer(this).addPlayerCallback(this);
        }

        return view;
    }

    @Override
    public void onHiddenPanelChanged(boolean isHidden, FragmentTransaction fragmentTransaction) {
        if (isHidden) {
            fragmentTransaction.hide(this);
        } else {
            fragmentTransaction.show(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag here means a drag interrupted by the fragment stopping does not
        // restart playback later.
        getArguments().putBoolean(KEY_RESUME_AFTER_SEEK, false);
    }

    @Override
    public void onClick(View view) {
        Logger.v(view);
        // 再生ボタンだった場合は再生状態を見てコマンドを考える
        PlayCommand command;
        if (view.getId() == R.id.play) {
            // StateUpdate marks the play button selected whenever the state is not PLAYING, so
            // selected means the tap should start playback and unselected means it should pause.
            if (view.isSelected()) {
                command = PLAY;
            } else {
                command = PAUSE;
            }
        } else {
            // Every other clickable view carries a PlayCommand tag from onCreateView: rewind is
            // SKIPBACK, fastforward is SKIPFORWARD and cue is SKIPTOP.
            command = (PlayCommand) view.getTag();
        }

        command.doExec(view);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.v();
        // SeekToをすると状態が変るので、状態を変える前に再生中か否かを記憶しておく（あとでSeekして再生を再開）。
        PlayerTaskInfo playerTaskInfo = Player.getPlayer(this).getPlayerTaskInfo();
        // The state is read before any seek is issued, because the seek itself changes the state.
        boolean playing = (playerTaskInfo.getState() == PlayerState.PLAYING);
        getArguments().putBoolean(KEY_RESUME_AFTER_SEEK, playing);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        View view = getView();
        if (view == null) {
            return;
        }

        // Progress is in seconds, so 90 becomes 90,000 ms before formatting, and the label follows
        // the thumb while dragging.
        findPassedTime(view).setText(StringUtils.formatHHmmss(progress * 1000));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.v();
        View view = getView();
        if (view == null) {
            return;
        }

        int progress = seekBar.getProgress();
        findPassedTime(view).setText(StringUtils.formatHHmmss(progress * 1000));
        // The seek point reaches SEEK in milliseconds through a Bundle; SEEK does nothing unless
        // PlayCommand.initSetting marked the content seekable.
        PlayCommand.SEEK.doExec(seekBar, PlayCommand.seekPoint(progress * 1000));
    }

    @Override
    public void onPlayDataChanged(PlayData playData, PlayerTaskInfo playerTaskInfo) {
        // The callback can arrive off the UI thread, so the view work is posted to it, and it is
        // skipped when the activity is gone or finishing.
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            act.runOnUiThread(new StateUpdate(playerTaskInfo));
        }
    }

    /** 状態更新処理. */
    private class StateUpdate implements Runnable {

        /** 状態更新で保持する状態情報 */
        private PlayerTaskInfo playerTaskInfo;

        /** コンストラクター */
        public StateUpdate(PlayerTaskInfo playerTaskInfo) {
            this.playerTaskInfo = playerTaskInfo;
        }

        @Override
        public void run() {
            // The view may already be gone by the time the posted update runs, for example after
            // onDestroyView.
            View view = getView();
            if (view == null) {
                return;
            }

            // データを取り出しておく
            PlayerState state = playerTaskInfo.getState();
            // Seekability is taken from the content the player reports in this update, not from
            // the content used when the view was built.
            boolean seekable = playerTaskInfo.getTargetContent().canSeek();

            View play = findPlayButton(view);
            View skipBack = findSkipBackButton(view);
            View skipForward = findSkipForwardButton(view);
            View skipTop = findSkipTopButton(view);
            TextView passedTime = findPassedTime(view);
            TextView endTime = findEndTime(view);

            // プレイヤーの再生中状態によって表示・非表示を切り替える
            int visibility = PLAYSTATE_VISIBLE.contains(state) ? View.VISIBLE : View.INVISIBLE;
            view.setVisibility(visibility);

            // シークバーのポジションを設定
            SeekBar seekBar = findSeekBar(view);
            // While the user holds the seek bar, the player's position is not written back, so
            // updates do not pull the thumb away during a drag.
            if (!seekBar.isPressed()) {
                passedTime.setText(StringUtils.formatHHmmss(playerTaskInfo.getSeekPoint()));
                endTime.setText(StringUtils.formatHHmmss(playerTaskInfo.getDuration()));
                // Duration and seek point arrive in milliseconds and are turned into seek-bar
                // seconds; a seek point of 125,000 ms sets progress 125.
                seekBar.setMax((int) (playerTaskInfo.getDuration() / 1000));
                seekBar.setProgress((int) playerTaskInfo.getSeekPoint() / 1000);
            }

            // Selected means the play button will start playback; onClick relies on this.
            play.setSelected(state != PLAYING);
            boolean controllable = PLAYSTATE_CONTROLLABLE.contains(state);
            // Controls are usable only in PAUSED, PAUSED_BY_RATING, PLAYING or STOPED, so SEEKING
            // and TRANSITIONING keep them visible but disabled. The seek bar and skip buttons also
            // need seekable content; the play button does not.
            seekBar.setEnabled(controllable & seekable);
            play.setEnabled(controllable);
            skipBack.setEnabled(controllable & seekable);
            skipForward.setEnabled(controllable & seekable);
            skipTop.setEnabled(controllable & seekable);

            // シークのタイミングで再生中だった場合は再生を再開する
            if (getArguments().getBoolean(KEY_RESUME_AFTER_SEEK) && !seekBar.isPressed()
                    && state != SEEKING) {
                // Only the first update after the drag and the seek is examined; updates during
                // them leave the flag. It is cleared whatever that update's state, so resume
                // happens only if it reports PAUSED.
                if (state == PAUSED) {
                    PlayCommand.PLAY.doExec(seekBar);
                }
                getArguments().putBoolean(KEY_RESUME_AFTER_SEEK, false);
            }
        }

    }

    private static View findPlayButton(View view) {
        return view.findViewById(R.id.play);
    }

    private static View findSkipBackButton(View view) {
        return view.findViewById(R.id.rewind);
    }

    private static View findSkipForwardButton(View view) {
        return view.findViewById(R.id.fastforward);
    }

    private static TextView findPassedTime(View view) {
        return (TextView) view.findViewById(R.id.passed_time);
    }

    private static TextView findEndTime(View view) {
        return (TextView) view.findViewById(R.id.end_time);
    }

    private static SeekBar findSeekBar(View view) {
        return (SeekBar) view.findViewById(R.id.seek);
    }

    /** 先頭へ戻るボタン。 */
    private static View findSkipTopButton(View view) {
        return view.findViewById(R.id.cue);
    }

}
