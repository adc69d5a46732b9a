/*
 * Plays one DLNA content item on the device's local Twonky renderer and mirrors its progress and
 * status into the shared player task. startRendering binds a fresh renderer context to the local
 * renderer, queues the content, takes audio focus and starts a monitor thread that polls the
 * position every 200 ms; endRendering reverses this. Renderer callbacks in TwonkyRendererListener
 * and the monitor both change the task state, and mLastState keeps the last state other than
 * SEEKING so a finished seek can return to it. Positions are saved per server and content through
 * the DB adapter, so play can resume from them. A parental rating check can force mute, show a
 * mute layer and hold playback.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.view.SurfaceView;
import android.view.View;

import com.pv.twonky.localrenderer.android.AndroidLocalRenderers;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.RendererStatusAdapter;
import com.pv.util.TextUtils;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.PlayerTaskInfo.PlayerState;
import jp.co.gartalin.fsdlna.logic.common.AbstractDlnaPlayer;
import jp.co.gartalin.fsdlna.logic.common.BasicDbAdapter;
import jp.co.gartalin.fsdlna.logic.common.BasicDlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.common.BasicPlayerTaskInfo;
import jp.co.gartalin.fsdlna.logic.common.BasicRating;
import jp.co.gartalin.fsdlna.logic.common.Logs;

/**
 * mService and getPlayerTask are inherited from AbstractDlnaPlayer; most methods here work on the
 * player task it holds.
 */
public class TwonkyDlnaPlayer extends AbstractDlnaPlayer {
    private RendererContext mRendererContext;
    private TwonkyRendererListener mRendererListener;
    /**
     * Set by the error callback and consumed and cleared by the monitor, which then reports
     * mMessage through the task.
     */
    private boolean mErrorFlag = false;
    /**
     * Together with mContentId this is the key for saved seek positions; both are set in
     * startRendering and cleared in endRendering.
     */
    private String mServerId;
    private String mContentId;
    private BasicDbAdapter mDbAdapter;
    private String mMessage;
    /**
     * Set when the headset is unplugged during a seek, so that the monitor pauses once the seek
     * completes instead of restoring the earlier state.
     */
    private boolean mHeadSetRemovedWhileSeeking;
    private BasicRating mRating;
    /**
     * Age limit of the content; zero or less turns off the check in isRatingPassed. Renderer
     * parental rating changes can raise it.
     */
    private int mStreamingRatingAge;
    /**
     * setAVMute reads this view's visibility, so it must be set before anything forces a mute.
     */
    private View mMuteLayer;
    private Activity mActivity;
    private OnAudioFocusChangeListener mAfChangeListener;
    /**
     * The user's own mute setting, saved before a forced mute and restored when the forced mute
     * ends.
     */
    private boolean mUserMuteState;
    protected SurfaceView mSurfaceView;
    /**
     * Written only by changeState, and never with SEEKING, so it always holds the state that a
     * completed seek returns to.
     */
    private PlayerState mLastState;
    static final int MONITOR_INTERVAL_MSEC = 200;
    private TwonkyDlnaPlayerMonitor mMonitorThread;
    private boolean mSeekWhilePausedFlag;
    /**
     * Set when seekTo runs while paused; play then starts from the saved seek position instead of
     * resuming, and seekBy counts from the pending seek point.
     */
    private boolean mSeekWhilePausedFlagEx;

    @Override
    public void setMuteLayer(View view) throws DlnaServiceException {
        mMuteLayer = view;
        Logs.debug(this, "%s", mMuteLayer);
    }

    public TwonkyDlnaPlayer(TwonkyDlnaService service) {
        super(service);
    }

    /**
     * Caches the DB adapter and rating from the service; play, seeking and the rating check depend
     * on them.
     */
    @Override
    public void openModule() {
        super.openModule();
        mDbAdapter = mService.getDbAdapter();
        mRating = mService.getRating();
    }

    /**
     * Closes a renderer context still left open by a rendering that never ended.
     */
    @Override
    public void closeModule() {
        if (mRendererContext != null) {
            mRendererContext.close();
        }
        mRating = null;
        mDbAdapter = null;
    }

    @Override
    public DlnaRendererInfo getCurrentRenderer() throws DlnaServiceException {
        TwonkyRendererList list = (TwonkyRendererList) mService.getRendererList();
        return list.getCurrentRenderer();
    }

    @Override
    public void setCurrentRenderer(DlnaRendererInfo renderer)
            throws DlnaServiceException {
        TwonkyRendererList list = (TwonkyRendererList) mService.getRendererList();
        list.setCurrentRenderer(renderer);
    }

    @Override
    public DlnaRendererInfo getLocalRenderer() throws DlnaServiceException {
        TwonkyRendererList list = (TwonkyRendererList) mService.getRendererList();
        return list.getLocalRenderer();
    }

    /**
     * The stored surface is handed to the local player only in startRendering, so it has to be set
     * before that call.
     */
    @Override
    public void setDisplay(SurfaceView view) throws DlnaServiceException {
        Logs.trace(this, "ENTER view='%s'", view);
        mSurfaceView = view;
        Logs.trace(this, "RETURN");
    }

    @Override
    public void startRendering(DlnaContentInfo content, Activity activity, BasicPlayerTaskInfo task) throws DlnaServiceException {
        // content is cast to TwonkyDlnaContentInfo when it is queued below, so only that type can
        // be rendered.
        Logs.trace(this, "ENTER content='%s'", content.getDisplayName());

        super.startRendering(content, activity, task);

        // The duration stored here drives the seek clamp, the rule against resuming near the end,
        // and the end position reported on finish or error.
        getPlayerTask().setTargetContent(content);
        getPlayerTask().setDuration(content.getDuration());

        DlnaServerInfo dlnaServerInfo = mService.getCurrentServer();
        // When there is no current server, mServerId keeps its previous value.
        if (dlnaServerInfo != null) {
            mServerId = mService.getCurrentServer().getId();
            Logs.debug(this, "mServerId %s", mServerId);
        }
        mContentId = content.getContentId();
        Logs.debug(this, "contentID %s", mContentId);

        mActivity = activity;

        if (content instanceof TwonkyDlnaContentInfo) {
            TwonkyDlnaContentInfo ci = (TwonkyDlnaContentInfo) content;
            mStreamingRatingAge = ci.getContentRating();
            Logs.debug(this, "streamingRating  = %d", mStreamingRatingAge);

            // Has to run after the ids are set above: the intent's seek point goes to the DB so
            // that play() later resumes from it.
            if (ci.hasIntent()) {
                long seekPoint = ci.getSeekPoint();
                Logs.debug(this, "intent specified seekPoint is %d", seekPoint);
                saveSeekPos(seekPoint);
            }
        }

        ((TwonkyDlnaService) mService).acquireWifi();

        TwonkyRendererList list = (TwonkyRendererList) mService.getRendererList();
        AndroidLocalRenderers player =
                (AndroidLocalRenderers) list.getLocalPlayer();
        // Only a TwonkyRenderer local player is given the content's play resource.
        if (player instanceof TwonkyRenderer
                && content instanceof TwonkyDlnaContentInfo) {
            TwonkyRenderer p = (TwonkyRenderer) player;
            TwonkyDlnaContentInfo c = (TwonkyDlnaContentInfo) content;
            p.setTargetResource(c.getPlayResource());
        }

        player.setActivity(activity);

        // Each rendering gets a new context. Its listener is registered before the context is
        // bound to the local renderer and the content is queued.
        mRendererContext = MediaControl.createRendererContext();
        mRendererListener = new TwonkyRendererListener();
        mRendererContext.addRendererStatusListener(mRendererListener);

        TwonkyDlnaRendererInfo rendererInfo =
                (TwonkyDlnaRendererInfo) list.getLocalRenderer();
        Logs.debug(this, "renderInfo %s", rendererInfo.getDisplayName());
        mRendererContext.goBookmark(rendererInfo.getBookmark());

        TwonkyDlnaContentInfo contentInfo = (TwonkyDlnaContentInfo) content;
        Logs.debug(this, "contentInfo %s", contentInfo.getDisplayName());
        Bookmark contentBookmark = contentInfo.getBookmark();
        Logs.debug(this, "addQue %s", contentBookmark.toString());
        mRendererContext.addToQueue(contentBookmark);

        // Passes the surface from setDisplay; it stays null if setDisplay was not called.
        player.setVideoSurfaceView(mSurfaceView);

        requestAudioFocus();
        // Reads the context, so it has to come after the context is created; this captures the
        // user's mute setting before any forced mute.
        mUserMuteState = isMute();
        startMonitor();
        getPlayerTask().setHeadSetRemovedFlag(false);
        mSeekWhilePausedFlag = false;
        Logs.trace(this, "RETURN");
    }

    /**
     * Creates and starts a new polling thread on each call; startRendering calls it once per
     * rendering.
     */
    protected void startMonitor() {
        mMonitorThread = new TwonkyDlnaPlayerMonitor();
        mMonitorThread.start();
    }

    /**
     * The thread only sees the stop flag at its next loop check, so it can make one more poll
     * after this returns.
     */
    protected void stopMonitor() {
        mMonitorThread.notifyStop();
        mMonitorThread = null;
    }

    /**
     * On the next poll the monitor sets both its positions to 0, so the first reading of one
     * second or more is reported.
     */
    protected void refreshMonitor() {
        mMonitorThread.refresh();
    }

    /**
     * Puts the monitor into seek tracking with the seek origin and target, and sets SEEKING on the
     * task without notifying listeners.
     */
    protected void refreshMonitor(long seekFrom, long seekTo) {
        mMonitorThread.refresh(seekFrom, seekTo);
    }

    /**
     * Uses the task state rather than the monitor's own seek marker.
     */
    protected boolean isSeeking() {
        return getPlayerTask().getState() == PlayerState.SEEKING;
    }

    /**
     * Polls the renderer position on its own thread. The polling and refresh methods are
     * synchronized on the monitor, so refresh calls from other threads do not interleave with a
     * poll.
     */
    public class TwonkyDlnaPlayerMonitor extends Thread {
        private long mPosition;
        private long mLastPosition;
        /**
         * -1 means no seek is being tracked.
         */
        private long mSeekFromPosition = -1;
        private boolean mLoopFlag = true;
        private boolean mRefreshFlag;
        /**
         * Counts polls made while the task is STOPED; at 5 polls, about one second, the end of
         * playback is reported.
         */
        private int mStopCounter = 0;

        public void notifyStop() {
            mLoopFlag = false;
        }

        public synchronized void refresh() {
            mRefreshFlag = true;
        }

        public synchronized void refresh(long seekFrom, long seekTo) {
            mSeekFromPosition = seekFrom;
            mLastPosition = seekTo;
            getPlayerTask().setStateWithoutNotify(PlayerState.SEEKING);
            Logs.debug(this, "Refresh mPosition %d, dmLastPosition %d, mSeekFromPosition %d", mPosition, mLastPosition, mSeekFromPosition);
        }

        public synchronized boolean isSeeking() {
            return mSeekFromPosition != -1;
        }

        /**
         * An interrupt is only logged; the loop ends only through notifyStop.
         */
        public void run() {
            Logs.trace(this, "Wake up");
            while (mLoopFlag) {
                monitor();
                try {
                    Thread.sleep(MONITOR_INTERVAL_MSEC);
                } catch (InterruptedException e) {
                    Logs.error(this, e);
                }
            }
            Logs.trace(this, "End");
        }

        /**
         * Each poll takes at most one branch: a progress or seek update first, then a pending
         * error, then the end of playback.
         */
        private synchronized void monitor() {
            if (mRefreshFlag) {
                mRefreshFlag = false;
                mLastPosition = mPosition = 0;
            }
            mPosition = toMillis(mRendererContext.getState().position);
            if (isNeedUpdate()) {
                getPlayerTask().setSeekPoint(mPosition);
                // Rounds down to whole seconds: a position of 12,345 gives 12,000, so the next
                // update comes at 13,000 or later, about one update per second.
                mLastPosition = mPosition / 1000 * 1000;
            } else if (hasError()) {
                // On an error the reported position jumps to the duration and the flag is cleared
                // before the error is passed on, so it is reported only once.
                mLastPosition = mPosition = getPlayerTask().getDuration();
                getPlayerTask().setSeekPoint(mPosition);
                mErrorFlag = false;
                getPlayerTask().setError(new DlnaServiceException(mMessage));
            } else if (isFinished()) {
                // Playback counts as finished: the position goes to the end, the counter is reset,
                // and the task is notified and then finished.
                mLastPosition = mPosition = getPlayerTask().getDuration();
                getPlayerTask().setSeekPoint(mPosition);
                mStopCounter = 0;
                getPlayerTask().notifyState();
                getPlayerTask().taskFinished(getPlayerTask(), null);
            }
        }

        /**
         * Returns true when the task's seek point should be updated. While playing or paused this
         * happens once the position has moved at least 1,000 ms past the last reported second;
         * while seeking it happens once the seek is judged complete.
         */
        private synchronized boolean isNeedUpdate() {
            PlayerState state = getPlayerTask().getState();
            boolean ret = false;
            if (state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.PAUSED_BY_RATING) {
                // 再生中
                if (mPosition - mLastPosition >= 1000) {
                    ret = true;
                }
            } else if (state == PlayerState.SEEKING) {
                // A seek counts as complete when the position is more than a second from its
                // origin in either direction, and either the state before the seek was not PLAYING
                // or the position differs from the stored target, and the reading is not 0 unless
                // the target is 0. Example: seeking from 30,000 to 60,000, a reading of 0 is
                // ignored and a reading of 60,400 completes the seek.
                if ((mPosition > mSeekFromPosition + 1000 || mPosition <= mSeekFromPosition - 1000)
                        && (mLastState != PlayerState.PLAYING || mLastPosition != mPosition)
                        && (mLastPosition == 0 || mPosition != 0)) {
                    // シーク完了
                    mSeekFromPosition = -1;
                    if (mHeadSetRemovedWhileSeeking) {
                        // ヘッドセットを抜いたためポーズ
                        mHeadSetRemovedWhileSeeking = false;
                        Logs.debug(this, "pause by HeadSetRemoved %s", mHeadSetRemovedWhileSeeking);
                        // The pause callback then sets the paused state; a failed pause is only
                        // logged.
                        if (!mRendererContext.pause()) {
                            Logs.debug(this, "pause() Failed");
                        }
                    } else {
                        // Only a return to playing lifts the forced mute; otherwise the output
                        // stays muted.
                        if (mLastState == PlayerState.PLAYING) {
                            setAVMute(false);
                        }
                        changeState(mLastState); // 本来の状態へ
                    }
                    Logs.debug(this, "Seek Complete!!!");
                    ret = true;
                }
            } else if (state == PlayerState.STOPED) {
                mStopCounter++;
            }
            return ret;
        }

        private synchronized boolean hasError() {
            return mErrorFlag;
        }

        private synchronized boolean isFinished() {
            // With the 200 ms interval, five STOPED polls are about one second after the stop.
            return getPlayerTask().getState() == PlayerState.STOPED && mStopCounter >= 5;
        }
    }

    /**
     * Ends the rendering; a failure is logged and not passed on.
     */
    @Override
    public void cancel(BasicDlnaTaskInfo task) {
        Logs.trace(this, "ENTER");
        try {
            endRendering();
        } catch (DlnaServiceException e) {
            Logs.error(this, e);
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void endRendering() throws DlnaServiceException {
        Logs.trace(this, "ENTER");
        TwonkyRendererList list =
                (TwonkyRendererList) mService.getRendererList();
        AndroidLocalRenderers player =
                (AndroidLocalRenderers) list.getLocalPlayer();
        // The monitor and the listener are detached first, so no polls or callbacks change the
        // task during teardown.
        stopMonitor();
        mRendererContext.removeRendererStatusListener(mRendererListener);

        // stop() saves the position itself, and a stopped renderer only needs the save. If stop
        // fails, its exception propagates and the rest of the teardown is skipped.
        if (mRendererContext.getState().status != RendererStatus.STOPPED) {
            stop();
        } else {
            saveSeekPos();
        }
        getPlayerTask().setHeadSetRemovedFlag(false);
        // A forced mute can still be active while seeking or paused by rating, so the user's mute
        // setting is restored.
        if (getPlayerTask().getState() == PlayerState.SEEKING || getPlayerTask().getState() == PlayerState.PAUSED_BY_RATING) {
            setMute(mUserMuteState);
        }
        mRendererContext.removeFromQueue();
        player.setVideoSurfaceView(null);
        player.setActivity(null);
        // The ids are cleared only after the position has been saved under them.
        mServerId = null;
        mContentId = null;
        ((TwonkyDlnaService) mService).releaseWifi();
        changeState(PlayerState.IDLE);
        releaseAudioFocus();
        mRendererContext.close();
        mRendererContext = null;
        getPlayerTask().setFinished();
        super.endRendering();
        Logs.trace(this, "RETURN");
    }

    @Override
    public void play() throws DlnaServiceException {
        Logs.trace(this, "ENTER");
        // A failed rating check only mutes and marks the task paused by rating; nothing is played.
        if (!isRatingPassed()) {
            setAVMute(true);
            changeState(PlayerState.PAUSED_BY_RATING);
        } else {
            // The DB lookup and the renderer calls run on a new thread; the result is reported
            // later through the task.
            new Thread() {
                public void run() {
                    PlayerState state = getPlayerTask().getState();
                    long pos;
                    try {
                        // -1 means no position is saved, so 0 is stored and used.
                        pos = mDbAdapter.getSeekPos(mServerId, mContentId);
                        // DB未保存
                        if (pos == -1) {
                            pos = 0;
                            mDbAdapter.setSeekPos(mServerId, mContentId, pos);
                        }
                        // Starting from IDLE, a saved position within the last 2 s restarts from
                        // 0: with a duration of 600,000, a saved 599,000 exceeds 598,000 and
                        // becomes 0.
                        if (state == PlayerState.IDLE) {
                            if (pos > getPlayerTask().getDuration() - 2000) {
                                // 終わり頃からの再開は不可
                                pos = 0;
                                mDbAdapter.setSeekPos(mServerId, mContentId, pos);
                            }
                        }
                    } catch (DlnaServiceException e) {
                        // If the DB read fails, playback starts from the beginning.
                        pos = 0;
                        Logs.error(this, "%s", e.getMessage());
                    }

                    boolean ret = false;
                    // From PAUSED the renderer normally resumes; after a seek made while paused it
                    // instead plays from the position seekTo saved.
                    if (state == PlayerState.PAUSED) {
                        Logs.trace(this, "resume from  %d msec", toMillis(mRendererContext.getState().position));
                        if (mSeekWhilePausedFlag) {
                            setAVMute(true);
                        }
                        if (!mSeekWhilePausedFlagEx) {
                            ret = mRendererContext.resume();
                        } else {
                            ret = mRendererContext.playFromPosition(pos, PlayMode.NORMAL);
                            mSeekWhilePausedFlagEx = false;
                        }
                    } else if (state == PlayerState.PAUSED_BY_RATING) {
                        setAVMute(false);
                        if (mRendererContext.getState().status == RendererStatus.PAUSED_PLAYBACK) {
                            Logs.trace(this, "resume from  %d msec", toMillis(mRendererContext.getState().position));
                            if( mSeekWhilePausedFlag ) {
                                setAVMute(true);
                            }
                            ret = mRendererContext.resume();
                        } else if (mRendererContext.getState().status == RendererStatus.STOPPED) {
                            Logs.trace(this, "playFromPosition %d msec", pos);
                            ret = mRendererContext.playFromPosition(pos, PlayMode.NORMAL);
                        } else if (mRendererContext.getState().status == RendererStatus.PLAYING) {
                            changeState(PlayerState.PLAYING);
                            ret = true;
                        } else {
                            Logs.trace(this, "playFromPosition %d msec failed", pos);
                        }
                    } else {
                        // Any other state, such as IDLE or STOPED, starts from the saved position.
                        Logs.trace(this, "playFromPosition %d msec", pos);
                        ret = mRendererContext.playFromPosition(pos, PlayMode.NORMAL);
                    }
                    // A failed renderer call is reported as a task error carrying the bookmark
                    // text.
                    if (!ret) {
                        Logs.debug(this, "play ret false");
                        String message = mRendererContext.getBookmark().toString();
                        getPlayerTask().setError(new DlnaServiceException(message));
                    } else {
                        Logs.debug(this, "play ret true");
                    }
                };
            }.start();
            Logs.trace(this, "RETURN");
        }
    }

    @Override
    public void stop() throws DlnaServiceException {
        Logs.trace(this, "ENTER");
        // The position is saved before stopping, so it records where playback was.
        saveSeekPos();
        if (!mRendererContext.stop()) {
            Logs.debug(this, "stop() Failed");
            throw new DlnaServiceException("stop() Failed");
        }
        Logs.trace(this, "RETERN");
    }

    private void saveSeekPos() throws DlnaServiceException {
        long position = toMillis(mRendererContext.getState().position);
        mDbAdapter.setSeekPos(mServerId, mContentId, position);
        Logs.debug(this, "setSeekPos %d", position);
    }

    private void saveSeekPos(long position) throws DlnaServiceException {
        mDbAdapter.setSeekPos(mServerId, mContentId, position);
        Logs.debug(this, "setSeekPos %d", position);
    }

    @Override
    public void pause() throws DlnaServiceException {
        Logs.trace(this, "ENTER");
        if (!mRendererContext.pause()) {
            Logs.debug(this, "pause() Failed");
            throw new DlnaServiceException("pause() Failed");
        }
        Logs.trace(this, "RETERN");
    }

    @Override
    public int getVolume() throws DlnaServiceException {
        return mRendererContext.getVolumeDb();
    }

    @Override
    public void setVolume(int volume) throws DlnaServiceException {
        mRendererContext.setVolumeDb(volume);
    }

    @Override
    public boolean isMute() throws DlnaServiceException {
        return mRendererContext.isMuted();
    }

    /**
     * The renderer is called only when the requested mute differs from its current mute.
     */
    @Override
    public void setMute(boolean mute) throws DlnaServiceException {
        boolean present = mRendererContext.isMuted();
        if (present != mute) {
            mRendererContext.setMuted(mute);
        }
    }

    @Override
    public void seekTo(long seekTime) throws DlnaServiceException {
        Logs.trace(this, "ENTER seekTime %d", seekTime);
        // Does nothing if the renderer cannot seek by milliseconds or a seek is already running.
        if (mRendererContext.canSeekMillis()) {

            if (isSeeking()) {
                Logs.info(this, "Skip seek operation!!!");
            } else {
                // Clamps the target: a negative value becomes 0, and a value past the duration
                // becomes the duration rounded down to whole seconds, e.g. duration 95,750 and
                // target 120,000 give 95,000.
                if (seekTime < 0) {
                    seekTime = 0;
                } else if (seekTime > getPlayerTask().getDuration()) {
                    seekTime = (getPlayerTask().getDuration() / 1000) * 1000;
                }
                // The target is saved before any renderer call, so a later play starts from it in
                // any state.
                mDbAdapter.setSeekPos(mServerId, mContentId, seekTime);
                PlayerState state = getPlayerTask().getState();
                Logs.debug(this, "setSeekPoint %d", seekTime);

                if (state == PlayerState.PLAYING) {
                    // The origin is captured before seeking, so the monitor can tell when the
                    // position has left it. The output stays muted until the monitor sees the seek
                    // complete.
                    long seekFrom = toMillis(mRendererContext.getState().position);
                    if( mRendererContext.seekMillis(seekTime)) {
                        refreshMonitor(seekFrom, seekTime);
                        getPlayerTask().setSeekPoint(seekTime);
                        setAVMute(true);
                        getPlayerTask().notifyState();
                    } else {
                        Logs.error(this, "Skip seek operation (seekMillis false) !!!");
                        if (state == PlayerState.PAUSED || state == PlayerState.PAUSED_BY_RATING) {
                            getPlayerTask().setSeekPoint(seekFrom);
                        }
                    }
                } else if (state == PlayerState.PAUSED || state == PlayerState.PAUSED_BY_RATING) {
                    getPlayerTask().setSeekPoint(seekTime);
                    mSeekWhilePausedFlagEx = true;
                }
                Logs.trace(this, "RETURN");
            }
        }
    }

    /**
     * Forcing mute saves the user's mute state and then mutes; releasing restores that saved
     * state. The mute layer's visibility is checked on the calling thread, and the change is
     * posted to the UI thread.
     */
    void setAVMute(boolean muteOn) {
        if (muteOn) {
            try {
                // オールミュートは続ける
                mUserMuteState = isMute();
                setMute(true);
            } catch (DlnaServiceException err) {
                Logs.error(this, err);
            }
            if (mMuteLayer.getVisibility() == View.INVISIBLE) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Logs.trace(this, "VISIBLE!!!");
                        mMuteLayer.setVisibility(View.VISIBLE);
                    };
                });
            }
        } else {
            try {
                setMute(mUserMuteState);
            } catch (DlnaServiceException err) {
                Logs.error(this, err);
            }
            if (mMuteLayer.getVisibility() == View.VISIBLE) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Logs.trace(this, "INVISIBLE!!!");
                        mMuteLayer.setVisibility(View.INVISIBLE);
                    };
                });
            }
        }
    }

    @Override
    public void seekBy(long seekDiff) throws DlnaServiceException {
        Logs.trace(this, "ENTER seekDiff %d", seekDiff);
        if (mRendererContext.canSeekMillis()) {
            // After a seek made while paused, the offset counts from the pending seek point, so
            // repeated seeks add up: pending 40,000 plus 10,000 seeks to 50,000.
            long currentPosition = toMillis(mRendererContext.getState().position);
            if (mSeekWhilePausedFlagEx) {
                currentPosition = getPlayerTask().getSeekPoint();
            }
            seekTo(currentPosition + seekDiff);
        }
        Logs.trace(this, "RETURN");
    }

    @Override
    public void setPlugged(boolean isPlugged) {
        Logs.debug(this, "イヤフォン %s", isPlugged);
        // Only unplugging is handled. A live stream is stopped; other content is paused if it is
        // playing, or paused by the monitor after a seek in progress completes. Audio focus is
        // released in both of those cases.
        if (!isPlugged) {
            PlayerState state = getPlayerTask().getState();
            DlnaContentInfo content = getPlayerTask().getTargetContent();
            if (content.isRealTimeStreaming()) {
                getPlayerTask().setHeadSetRemovedFlag(true);
                // 生放送はストップ
                try {
                    stop();
                } catch (DlnaServiceException err) {
                    Logs.error(this, err);
                }
            } else {
                if (state == PlayerState.PLAYING || state == PlayerState.SEEKING) {
                    releaseAudioFocus();
                    Logs.debug(this, "player state %s", state);
                    if (state == PlayerState.PLAYING) {
                        Logs.debug(this, "pause");
                        if (!mRendererContext.pause()) {
                            Logs.debug(this, "pause() Failed");
                        }
                    } else if (state == PlayerState.SEEKING) {
                        mHeadSetRemovedWhileSeeking = true;
                    }
                }
            }
        }
    }

    /**
     * The check applies only when rating is enabled, the content has an age above 0 and the rating
     * is locked. The limit comes from the intent or from the app setting, which falls back to 4 if
     * it cannot be read. It fails when the content age is above the limit, e.g. 12 against 8. Any
     * error from the rating calls counts as a failure.
     */
    private boolean isRatingPassed() {
        boolean passed = true;
        TwonkyDlnaContentInfo content = (TwonkyDlnaContentInfo) getPlayerTask().getTargetContent();
        try {
            if (mRating.isRatingEnable() && mStreamingRatingAge > 0 && mRating.isLocked()) {
                int rating;
                if (content.hasIntent()) {
                    rating = content.getIntentRating();
                } else {
                    try {
                        rating = mRating.getRatingAge();
                    } catch (DlnaServiceException err) {
                        Logs.error(this, err);
                        rating = 4;
                    }
                }
                Logs.debug(this, "streamingRating  = %d, appRating = %d", mStreamingRatingAge, rating);
                if (mStreamingRatingAge > rating) {
                    passed = false;
                }
            }
            return passed;
        } catch (DlnaServiceException err) {
            Logs.error(this, err);
            return false;
        }
    }

    /**
     * Turns "H:MM:SS" with optional fractional seconds into milliseconds: "0:01:30.5" gives
     * (0*60+1)*60 = 60 seconds, then (30.5+60)*1000 = 90,500. Empty input gives 0, and parse
     * errors are logged, not thrown.
     */
    private int toMillis(String positionString) {
        int position = 0;
        if (!TextUtils.isEmpty(positionString)) {
            try {
                String[] strings = positionString.split(":");
                position = (Integer.parseInt(strings[0]) * 60 + Integer.parseInt(strings[1])) * 60;
                position = (int) ((Double.parseDouble(strings[2]) + position) * 1000);
            } catch (Exception e) {
                Logs.error(this, e);
            }
        }
        return position;
    }

    /**
     * SEEKING is not stored in mLastState, so it keeps the state that a completed seek returns to.
     */
    private void changeState(PlayerState state) {
        if (state != PlayerState.SEEKING) {
            mLastState = state;
        }
        getPlayerTask().setState(state);
    }

    /**
     * Each callback acts only on the current rendering's context and ignores any other context.
     */
    public class TwonkyRendererListener extends RendererStatusAdapter {

        @Override
        public void onRendererDurationChanged(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onDurationChange %d", rc.getState().duration);
            }
        }

        @Override
        public void onRendererStopped(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onStopped");
                // A stop during a seek would otherwise leave the forced mute in place.
                if (getPlayerTask().getState() == PlayerState.SEEKING) {
                    try {
                        setMute(mUserMuteState);
                    } catch (DlnaServiceException err) {
                        Logs.error(this, err);
                    }
                }

                // Set without notifying; the monitor's stop counter reports the end about a second
                // later.
                getPlayerTask().setStateWithoutNotify(PlayerState.STOPED);
            }
        }

        @Override
        public void onRendererPlaying(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onPlaying");
                // Resets the monitor's positions for the new playback, then lifts the forced mute
                // unless the paused-seek flag is set; with the flag, a seek is tracked toward the
                // task's seek point and the state becomes SEEKING.
                refreshMonitor();
                if( !mSeekWhilePausedFlag ) {
                    setAVMute(false);
                }
                changeState(PlayerState.PLAYING);
                if( mSeekWhilePausedFlag ) {
                    mSeekWhilePausedFlag = false;
                    refreshMonitor(toMillis(mRendererContext.getState().position), getPlayerTask().getSeekPoint());
                    changeState(PlayerState.SEEKING);
                }
            }
        }

        @Override
        public void onRendererTransitioning(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onTransitioning");
                changeState(PlayerState.TRANSITIONING);
            }
        }

        @Override
        public void onRendererPausedPlayback(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onPaused");
                // A pause is recorded as a rating pause whenever the rating check fails at that
                // moment.
                if (!isRatingPassed()) {
                    changeState(PlayerState.PAUSED_BY_RATING);
                } else {
                    // 通常ポーズ
                    changeState(PlayerState.PAUSED);
                }
            }
        }

        @Override
        public void onRendererNoMediaPresent(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onNoMediaPresent");
            }
        }

        @Override
        public void onRendererMetadataChanged(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onMetadataChanged");
                getPlayerTask().reloadMetadata();
            }
        }

        @Override
        public void onRendererVolumeChanged(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onVolumeChanged");
                getPlayerTask().setVolume(rc.getVolumeDb());
            }
        }

        @Override
        public void onRendererMuteChanged(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onMuteChanged");
                getPlayerTask().setMute(rc.isMuted());
            }
        }

        @Override
        public void onRendererOfflineLoaded(RendererContext rc, Bookmark bookmark) {
            Logs.error(this, "unsupported");
        }

        @Override
        public void onRendererDetected(RendererContext rc, Bookmark bookmark) {
            Logs.error(this, "unsupported");
        }

        @Override
        public void onRendererLost(RendererContext rc, Bookmark bookmark) {
            Logs.error(this, "unsupported");
        }

        /**
         * Only records the error; the monitor reports it on its next poll.
         */
        @Override
        public void onRendererErrorStatusChanged(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onError");
                mMessage = rc.getBookmark().toString();
                mErrorFlag = true;
            }
        }

        @Override
        public void onRendererParentalRatingChanged(RendererContext rc) {
            if (rc == mRendererContext) {
                Logs.debug(this, "onRendererParentalRatingChanged");

                int rating = rc.getParentalRating();
                // Only values 1 to 17 are mapped, as rating plus 3 (9 gives 12); other values keep
                // the previous age.
                if (rating >= 1 && rating <= 17) {
                    mStreamingRatingAge = rc.getParentalRating() + 3;
                    Logs.debug(this, "streamingRating  = %d", mStreamingRatingAge);
                }

                DlnaContentInfo content = getPlayerTask().getTargetContent();
                // If the rating now fails, output is muted and the panel is changed. Live or
                // non-seekable content only records the rating pause; other content is paused, and
                // the pause callback records it, or the state is set directly if pause fails. If
                // the rating passes, only live streams are unmuted and set playing.
                if (!isRatingPassed()) {
                    setAVMute(true);
                    getPlayerTask().panelChange(true);
                    if (content.isRealTimeStreaming()) {
                        changeState(PlayerState.PAUSED_BY_RATING);
                    } else if (!content.canSeek()) {
                        changeState(PlayerState.PAUSED_BY_RATING);
                    } else {
                        try {
                            pause();
                        } catch (DlnaServiceException err) {
                            changeState(PlayerState.PAUSED_BY_RATING);
                            Logs.error(this, err);
                        }
                    }
                } else {
                    // レーティングを上げた
                    if (content.isRealTimeStreaming()) {
                        // 生放送は再開
                        setAVMute(false);
                        changeState(PlayerState.PLAYING);
                    }
                }
            }
        }
    }

    /**
     * Requests focus only while no listener is held, so repeated calls have no effect. The
     * listener only logs, and a denied request is only logged.
     */
    private synchronized void requestAudioFocus() {
        if (mAfChangeListener == null) {
            mAfChangeListener = new OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Logs.debug(this, "%s", focusChange);
                }
            };

            AudioManager audioManager = (AudioManager) mService.getContext().getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(
                    mAfChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                    );
            Logs.debug(this, "requestAudioFocus %d", result);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Logs.debug(this, "requestAudioFocus AUDIOFOCUS_REQUEST_GRANTED");
            }
        }
    }

    /**
     * Clearing the listener makes later calls do nothing until focus is requested again.
     */
    private synchronized void releaseAudioFocus() {
        if (mAfChangeListener != null) {
            AudioManager audioManager = (AudioManager) mService.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(mAfChangeListener);
            mAfChangeListener = null;
            Logs.debug(this, "abandonAudioFocus SUCCESS");
        }
    }
}
