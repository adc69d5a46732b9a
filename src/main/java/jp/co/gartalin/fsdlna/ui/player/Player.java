/*
 * Hosts the player screen: it works out what to play, swaps the start layout for the player layout
 * whose fragments then begin rendering, and passes player-task events on to those fragments.
 * onStart schedules run() through DlnaApp.runAfterWorkerThread. run() takes the content from
 * restored state, the play intent or the EXTRA_CONTENT extra, and otherwise falls back to
 * PlayInit, which retries parsing and hands its result to startComplete. As task observer it
 * switches volume-key suppression, shows or clears the rating dialog and forwards each change to
 * the registered PlayerCallback set. Panel visibility comes from fragment taps through togglePanel
 * and from panelChange, which records the prior state in the static oldPanelState so that it can
 * be restored when rating approval resumes playback.
 */
package jp.co.gartalin.fsdlna.ui.player;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.Serializable;

import jp.co.gartalin.fsdlna.DlnaApp;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.PlayerTaskObserver;
import jp.co.gartalin.fsdlna.ui.AbsActivity;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirm;
import jp.co.gartalin.fsdlna.ui.settings.FirstSettings;

/**
 * <h1>Player</h1>
 * <p>
 * プレイヤーメイン画面用のActivity<br>
 * 画面構成上の親にあたる。
 * </p><p>
 * パネルの表示非表示の切り替えなどを担当する。
 * </p>
 */

public class Player extends AbsActivity implements PlayerTaskObserver, Runnable {
    /** プレイ対象コンテンツを格納したIntentのExtra用キー */
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";

    /** 先頭から再生するか否かを格納したIntentのKey(0:先頭から再生) */
    private static final String EXTRA_RESUME = "resume";

    /** プレイヤー開始時起動のrequestCode */
    public static final int REQUEST_PLAY = 2;

    /** プレイヤー開始のためのユーティリティメソッド。
     * @param act Activityクラス
     * @param content プレイ対象
     * @param playFromStart true:先頭から再生する
     */
    public static void startPlayerActivity(Activity act, Serializable content, boolean playFromStart){
        Logger.v("FromStart[%s] %s", playFromStart, content);
        // Null content starts nothing. Otherwise loading is stopped before the player launches,
        // and the result comes back to act.onActivityResult under REQUEST_PLAY.
        if(content != null){
            DlnaService.INSTANCE.stopLoading();
            Intent intent = new Intent(act, Player.class);
            intent.putExtra(EXTRA_CONTENT, content);

            // 先頭から再生する場合は0、それ以外は1
            intent.putExtra(EXTRA_RESUME, playFromStart ? 0 : 1);
            Logger.v(intent);
            act.startActivityForResult(intent, REQUEST_PLAY);
        }
    }

    /** 現在の再生対象データ。(ContentInfoを内包) */
    private PlayData playData;

    /**
     * Fragments registered through addPlayerCallback; each one gets play-data changes and panel
     * show/hide notices.
     */
    private PlayerCallback.Helper listeners = new PlayerCallback.Helper();

    /** パネルの状態*/
    static int PanelIsShowed = 0; //パネルが表示状態
    static int PanelIsHided = 1; //パネルが非表示状態
    /**
     * Static, so it is shared by every Player instance. Before any panelChange it holds the
     * default 0, which equals PanelIsShowed, so a rating resume with no earlier panelChange shows
     * the panel.
     */
    static int oldPanelState;


    @Override
    protected void onCreate(Bundle state) {
        Logger.v("state=%s", state);
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A recreated activity gets back the content saved by onSaveInstanceState; run() then
        // keeps that content instead of parsing the intent again.
        if(state != null && state.containsKey(EXTRA_CONTENT)){
            playData = new PlayData(state.getSerializable(EXTRA_CONTENT));
            playData.setPlayFromStart(state.getInt(EXTRA_RESUME, 1) == 0);
        }
        // The start layout stays until run() or startComplete inflates R.layout.player.
        setContentView(R.layout.player_start);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DlnaApp.runAfterWorkerThread(this, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the activity finishes it, so the player is never resumed from the background.
        finish();
    }

    /**
     * 再生対象を決定し、取得できた場合はプレイヤー画面を表示する。
     * 取得できなかった場合はリトライ処理へ移行する。
     */
    @Override public void run() {
        Logger.stv();
        // First settings are opened when needed; a non-OK result comes back to onActivityResult
        // and finishes the player.
        FirstSettings.startFirstSettingsIfNeed(this);
        Intent intent = getIntent();
        Serializable result = null;
        try {
            // While the EULA is still needed, nothing is resolved and the start layout stays on
            // screen. If the check fails, the player finishes.
            if (DlnaService.INSTANCE.needEula()) {
                return;
            }
        } catch (DlnaServiceException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // The play intent is parsed only when no content was restored; a restored content is kept.
        // If parsing gives null, the EXTRA_CONTENT extra is used instead.
        if(playData == null) {
            result = DlnaService.INSTANCE.parsePlayIntent(intent);
        } else {
            result = playData.getRaw();
        }
        if(result == null) {
            result = intent.getSerializableExtra(EXTRA_CONTENT);
        }
        playData = new PlayData(result);
        // EXTRA_RESUME 0 means play from the start; a missing extra defaults to 1, so resuming is
        // the default.
        playData.setPlayFromStart(intent.getIntExtra(EXTRA_RESUME, 1) == 0);
        Logger.v(playData);
        // If every fallback gives no content, PlayInit takes over and retries parsing before
        // giving up.
        if(playData.getRaw() == null){
            PlayInit.start(intent, this); // リトライ機構へ移行
        } else {
            // PlayCommand is set up with the content before the layout is inflated, because the
            // Video fragment created there issues SEEK and PLAY commands from onCreateView.
            PlayCommand.initSetting(playData);
            setContentView(R.layout.player); // ここでFragmentが生成される
            Logger.edv();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
        // For the first-settings request, any result other than RESULT_OK ends the player.
        case FirstSettings.REQUEST_FIRSTSETTING:
            if(resultCode != Activity.RESULT_OK){
                finish();
            }
            break;
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only content that has been resolved is saved, so the restore in onCreate applies only
        // when something was loaded.
        if(playData != null && playData.getRaw() != null){
            outState.putSerializable(EXTRA_CONTENT, playData.getRaw());
            outState.putBoolean(EXTRA_RESUME, false);
        }
    }

    /**
     * 無視対象のキーが押された場合はイベントを消費する
     * {@inheritDoc}
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // && binds tighter than ||, so a key-down of an ignored key is consumed and returns true.
        // Every other event goes to the default dispatch, including the key-up of an ignored key.
        return event.getAction() == KeyEvent.ACTION_DOWN
                && UiUtils.isIgnoreKey(event.getKeyCode())
                || super.dispatchKeyEvent(event);
    }

    void addPlayerCallback(PlayerCallback l){
        listeners.addPlayerCallback(l);
    }
    void removePlayerCallback(PlayerCallback l){
        listeners.removePlayerCallback(l);
    }

    @Override public void taskFinished(DlnaTaskInfo info, Throwable errorCaught) {
        Logger.v("%s %s", info, errorCaught);
        // On an error the caller gets RESULT_CANCELED, with the content and the play-from-start
        // flag put back in the intent. Any finished task ends the player either way.
        if(errorCaught != null){
            Intent intent = getIntent();
            intent.putExtra(EXTRA_CONTENT, playData.getRaw());
            intent.putExtra(EXTRA_RESUME, playData.isPlayFromStart());
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }

    /**
     * 再生タスクの変化をリスナーへ通知する。
     * @param info 変化したPlayerTaskInfo
     */
    private void onPlayerTaskChanged(PlayerTaskInfo info) {
        Logger.v(info);
        // Listeners see every change first; the headset check below may then close the player.
        listeners.callOnPlayDataChanged(playData, info);
        // ストリーミング再生時にヘッドセットの抜去を検知した場合
        if(info.getState() == PlayerTaskInfo.PlayerState.STOPED
                && info.getTargetContent().isRealTimeStreaming()
                && info.isHeadSetRemovedFlag()){
            finish();
        }
    }

    @Override public void progressChanged(DlnaTaskInfo info, long numerator, long denominator) {
        // Progress updates are handled like any other task change. The cast assumes the observed
        // task is a PlayerTaskInfo.
        onPlayerTaskChanged((PlayerTaskInfo)info);
    }
    
    /**
     * Previous state seen by stateChanged, used to detect the PAUSED_BY_RATING to PLAYING
     * transition; it starts as IDLE.
     */
    private PlayerTaskInfo.PlayerState oldState = PlayerTaskInfo.PlayerState.IDLE;

    @Override public void stateChanged(PlayerTaskInfo info, PlayerTaskInfo.PlayerState state) {
        // Volume keys are ignored while seeking or while waiting for rating approval, and released
        // in every other state.
        if (state == PlayerTaskInfo.PlayerState.SEEKING) {
            UiUtils.addIgnoreKey(KeyEvent.KEYCODE_VOLUME_UP);
            UiUtils.addIgnoreKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        } else if (state == PlayerTaskInfo.PlayerState.PAUSED_BY_RATING) {
            // レーティングチェックを表示
            UiUtils.addIgnoreKey(KeyEvent.KEYCODE_VOLUME_UP);
            UiUtils.addIgnoreKey(KeyEvent.KEYCODE_VOLUME_DOWN);
            PasswordConfirm.show(getFragmentManager(), new RatingCheck());
        } else if (state == PlayerTaskInfo.PlayerState.PLAYING) {
            UiUtils.removeIgnoreKey(KeyEvent.KEYCODE_VOLUME_UP);
            UiUtils.removeIgnoreKey(KeyEvent.KEYCODE_VOLUME_DOWN);
            if (oldState == PlayerTaskInfo.PlayerState.PAUSED_BY_RATING) { // レーティングチェックが外れたので再生再開
                // ダイアログを消す
                PasswordConfirm.dismiss(getFragmentManager());
                // パネルを元の表示状態に戻す
                DlnaApp.runAfterWorkerThread(this, new Runnable(){
                        @Override public void run() {
                            // Restores what panelChange last recorded. For example, if the panel
                            // was hidden at that moment, hidePanel is called here.
                            if (oldPanelState == PanelIsShowed) {
                                showPanel();
                            } else {
                                hidePanel();
                            }
                        }
                    });
            }
        } else {
            UiUtils.removeIgnoreKey(KeyEvent.KEYCODE_VOLUME_UP);
            UiUtils.removeIgnoreKey(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        // oldState is updated before listeners are notified, so the next call compares against
        // this state.
        oldState = state;
        onPlayerTaskChanged(info);
    }

    @Override public void metadataChanged(PlayerTaskInfo info) {
        // The new metadata replaces the held content, and PlayCommand is set up again before
        // listeners are told, so they see the updated PlayData.
        playData.update(info.getTargetContent());
        PlayCommand.initSetting(playData);
        onPlayerTaskChanged(info);
    }
    @Override public void muteChanged(PlayerTaskInfo info, boolean mute) {}
    @Override public void volumeChanged(PlayerTaskInfo info, int volume) {}

    // Fragment側から利用する。
    static Player getPlayer(Fragment f){
        return (Player)f.getActivity();
    }
    static PlayData getPlayData(Fragment f){
        // These accessors cast to Player, so the fragment must be attached to a Player, or the
        // activity must be one.
        return ((Player)f.getActivity()).playData;
    }
    static PlayData getPlayData(Activity act){
        return ((Player)act).playData;
    }
    private void setPlayData(PlayData aPlayData){
        playData = aPlayData;
    }

    protected void startComplete(PlayData aPlayData){
        setPlayData(aPlayData);

        DlnaApp.runAfterWorkerThread(this, new Runnable() {
                // The intent is captured when startComplete builds this Runnable, not when it
                // runs.
                private Intent intent = getIntent();

                @Override public void run() {
                    playData.setPlayFromStart(intent.getIntExtra(EXTRA_RESUME, 1) == 0);
                    Logger.v(playData);
                    if(playData.getRaw() == null){
                        // 再生対象が取得できなかったので終了する
                        intent.putExtra(EXTRA_RESUME, playData.isPlayFromStart());
                        setResult(Activity.RESULT_CANCELED, intent);
                        finish();
                    } else {
                        PlayCommand.initSetting(playData);
                        setContentView(R.layout.player); // ここでFragmentが生成される
                        Logger.edv();
                    }
                }
            });
    }

    // 再生対象コンテンツの再生タスクを取得する
    PlayerTaskInfo getPlayerTaskInfo(){
        // Returns the PLAY task whose target equals the current content, or null when no content
        // is set or no such task is listed.
        if(playData == null || playData.getRaw() == null){
            return null;
        }
        DlnaContentInfo raw = playData.getRaw();
        for(DlnaTaskInfo work: DlnaService.INSTANCE.getTaskList()){
            if(work.getTaskType() == DlnaTaskInfo.Type.PLAY) {
                PlayerTaskInfo task = (PlayerTaskInfo)work;
                if(raw.equals(task.getTargetContent())){
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * パネルの表示と非表示を切り替える。
     * @param f
     */
    static void togglePanel(Fragment f){
        Player player = getPlayer(f);
        View view = player.findViewById(R.id.panel);
        // Current visibility decides the direction; anything other than VISIBLE counts as hidden.
        if(view.getVisibility() == View.VISIBLE){
            player.hidePanel();
        } else {
            player.showPanel();
        }
    }

    /**
     * パネルを表示する
     */
    private void showPanel(){
        getActionBar().show();   //上部のicon,titleをshowする
        findViewById(R.id.panel).setVisibility(View.VISIBLE); //下部のアイコン群
        // All listeners share one transaction, so their fragment changes are committed together.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        listeners.callOnHiddenPanelChanged(false, ft);
        ft.commit();
    }
    /**
     * パネルを非表示にする
     */
    private void hidePanel(){
        getActionBar().hide();
        // INVISIBLE keeps the panel's space in the layout, unlike GONE.
        findViewById(R.id.panel).setVisibility(View.INVISIBLE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        listeners.callOnHiddenPanelChanged(true, ft);
        ft.commit();
    }
    /**
     * 現在のパネル状態を記録したうえで、パネルの表示と非表示を切り替える。
     * @param toHide true:非表示にする
     */
    @Override public void panelChange(boolean toHide) {
        View view = findViewById(R.id.panel);

        // The state before the change is stored so that resuming after rating approval can put the
        // panel back.
        oldPanelState = view.getVisibility()== View.VISIBLE ? PanelIsShowed : PanelIsHided;
        if(toHide){
            hidePanel();
        } else{
            showPanel();
        }
    }

    /**
     * 再生対象の取得を一定回数リトライし、終了後にstartCompleteを呼び出す。
     */
    private static class PlayInit extends Handler implements Runnable {
        Intent mIntent;
        Activity mAct;
        /**
         * With 6, parsing runs once at the start and then up to six more times, one second apart,
         * because the pre-decrement goes 5, 4, … 0 and stops at -1. After about six seconds,
         * startComplete receives null.
         */
        int retry = 6;
        public static void start(Intent intent, Activity activity){
            PlayInit playInit = new PlayInit();
            playInit.mIntent = intent;
            playInit.mAct = activity;
            // post queues the first attempt on the looper of the thread that calls start, rather
            // than parsing at once.
            playInit.post(playInit);
        }
        @Override public void run() {
            // Once the player is finishing, the retry ends and releases it.
            if(mAct.isFinishing()){
                return;
            }
            Serializable result = null;
            PlayData playData = Player.getPlayData(mAct);
            if(playData == null || playData.getRaw() == null){
                result = DlnaService.INSTANCE.parsePlayIntent(mIntent);
            }
            // Finding a content, or running out of retries, ends the loop. If the result is still
            // null, startComplete finishes the player with RESULT_CANCELED.
            if(result == null && --retry >= 0){
                postDelayed(this, 1000);
            } else {
                // リトライ機構の終端処理
                ((Player)mAct).startComplete(new PlayData(result));
            }
        }
    };
}
