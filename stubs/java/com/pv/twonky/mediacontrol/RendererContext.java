// Stand-in for the outside DLNA SDK's RendererContext: discovery of renderers and control of the selected one.
package com.pv.twonky.mediacontrol;

import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.localrenderer.android.AndroidLocalRenderers;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;
import com.pv.twonky.metadata.RendererMetadata;
import com.pv.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Renderer discovery and transport control of one selected renderer. The renderers known are
 * the app's registered local renderers (see {@link LocalRenderer.Registration#enable()}); they
 * decode nothing. Each keeps its queue, transport status, volume, mute and a clock-based
 * position that advances while PLAYING and stops at the duration of the resource. Listener
 * calls come on an SDK thread, each with the RendererContext the listener was added to.
 */
public class RendererContext {

    private static final String TAG = "RendererContext";

    /** Transport state of the selected renderer (a snapshot). */
    public static class State {
        /** Position "H:MM:SS.fff". */
        public String position;
        /** Transport status. */
        public RendererStatus status;
        /** Duration of the current resource in ms (0 when unknown or live). */
        public long duration;

        State(String position, RendererStatus status, long duration) {
            this.position = position;
            this.status = status;
            this.duration = duration;
        }
    }

    /** Guards sTransports and sContexts. */
    private static final Object REGISTRY = new Object();
    /** Registered local renderers by UDN. */
    private static final Map<String, LocalTransport> sTransports =
            new LinkedHashMap<String, LocalTransport>();
    /** Contexts not closed yet (weak: the app drops some without closing them). */
    private static final Set<RendererContext> sContexts =
            Collections.newSetFromMap(new WeakHashMap<RendererContext, Boolean>());

    /** The SDK thread: listener calls and end-of-media timers, in order. */
    private static final ScheduledExecutorService sExecutor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "RendererEvents");
                    t.setDaemon(true);
                    return t;
                }
            });

    private final List<RendererStatusListener> mListeners =
            new CopyOnWriteArrayList<RendererStatusListener>();
    private volatile Bookmark mBookmark;
    private volatile LocalTransport mTransport;

    RendererContext() {
        synchronized (REGISTRY) {
            sContexts.add(this);
        }
    }

    public void addRendererStatusListener(RendererStatusListener l) {
        synchronized (mListeners) {
            if (l != null && !mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
    }

    public void removeRendererStatusListener(RendererStatusListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    /** Reports every known renderer to this context's listeners (onRendererDetected). */
    public void fireKnownDevices() {
        List<LocalTransport> transports;
        synchronized (REGISTRY) {
            transports = new ArrayList<LocalTransport>(sTransports.values());
        }
        for (LocalTransport t : transports) {
            post(Event.DETECTED, this, t.mBookmark);
        }
    }

    /**
     * Selects a renderer.
     *
     * @param bookmark the renderer's device bookmark
     * @return false when no such renderer is known
     */
    public boolean goBookmark(Bookmark bookmark) {
        LocalTransport t = null;
        if (bookmark != null) {
            synchronized (REGISTRY) {
                t = sTransports.get(bookmark.getUdn());
            }
        }
        mBookmark = bookmark;
        mTransport = t;
        if (t == null) {
            fail("no renderer " + bookmark);
        }
        return t != null;
    }

    /** @return device metadata of the selected renderer, or null */
    public RendererMetadata loadDeviceMetadata() {
        LocalTransport t = mTransport;
        if (t == null || !t.isAlive()) {
            fail("no renderer selected");
            return null;
        }
        RendererMetadata md = new RendererMetadata(t.mBookmark);
        md.put("friendlyName", t.mFriendlyName);
        md.put("Title", t.mFriendlyName);
        if (t.mModelName != null) {
            md.put("modelName", t.mModelName);
        }
        md.put("UDN", t.mBookmark.getUdn());
        md.put(Metadata.OBJECT_TYPE, "Device");
        md.put(DeviceMetadata.IS_INTERNAL_DEVICE, "true");
        md.put(DeviceMetadata.IS_LOCAL_DEVICE, "true");
        return md;
    }

    /** @return the bookmark given to the last goBookmark */
    public Bookmark getBookmark() {
        return mBookmark;
    }

    /**
     * Loads the item's metadata from its server and appends it to the selected renderer's queue.
     * The first item queued becomes the current one (status STOPPED).
     *
     * @param item bookmark of a content item
     * @return false when no renderer is selected or the item can't be loaded
     */
    public boolean addToQueue(Bookmark item) {
        LocalTransport t = mTransport;
        if (t == null || item == null) {
            fail("addToQueue: no renderer or no item");
            return false;
        }
        MediaItemMetadata md = ServerContext.loadItem(item);
        if (md == null) {
            fail("addToQueue: can't load item " + item);
            return false;
        }
        return t.enqueue(md);
    }

    /** Clears the selected renderer's queue (playback stops, status NO_MEDIA_PRESENT). */
    public boolean removeFromQueue() {
        LocalTransport t = mTransport;
        if (t == null) {
            return false;
        }
        t.clearQueue();
        return true;
    }

    /**
     * Plays the current item from a position: its default resource goes to the renderer's
     * setCurrentMediaItem, and the resource the renderer keeps is played.
     *
     * @param ms start position, clamped to 0..duration
     * @param mode play mode (NORMAL: the queue in order)
     * @return false when nothing is queued or the renderer refuses the resource
     */
    public boolean playFromPosition(long ms, PlayMode mode) {
        LocalTransport t = mTransport;
        if (t == null) {
            fail("playFromPosition: no renderer");
            return false;
        }
        return t.play(ms);
    }

    /** @return false unless the renderer is playing or paused */
    public boolean pause() {
        LocalTransport t = mTransport;
        return t != null && t.pause();
    }

    /** @return false when the renderer has no media */
    public boolean resume() {
        LocalTransport t = mTransport;
        return t != null && t.resume();
    }

    /** @return false when no renderer is selected */
    public boolean stop() {
        LocalTransport t = mTransport;
        return t != null && t.stop();
    }

    /** @return whether the current resource has a duration and can be seeked */
    public boolean canSeekMillis() {
        LocalTransport t = mTransport;
        return t != null && t.canSeek();
    }

    /**
     * @param ms target position, clamped to 0..duration (at the duration a playing renderer
     *            stops)
     * @return false when the current resource can't be seeked
     */
    public boolean seekMillis(long ms) {
        LocalTransport t = mTransport;
        return t != null && t.seek(ms);
    }

    public int getVolumeDb() {
        LocalTransport t = mTransport;
        return t != null ? t.getVolumeDb() : 0;
    }

    public boolean setVolumeDb(int volume) {
        LocalTransport t = mTransport;
        return t != null && t.setVolumeDb(volume);
    }

    public boolean isMuted() {
        LocalTransport t = mTransport;
        return t != null && t.isMuted();
    }

    public boolean setMuted(boolean muted) {
        LocalTransport t = mTransport;
        return t != null && t.setMuted(muted);
    }

    /** @return the raw "upnp:rating" of the item playing (0 when none or not a number) */
    public int getParentalRating() {
        LocalTransport t = mTransport;
        return t != null ? t.getRating() : 0;
    }

    /** @return a snapshot of the selected renderer's state (cheap; polled often) */
    public State getState() {
        LocalTransport t = mTransport;
        if (t == null) {
            return new State(formatTime(0), RendererStatus.NO_MEDIA_PRESENT, 0);
        }
        return t.getState();
    }

    /** Releases the context: its listeners get no more calls. The renderer keeps its state. */
    public void close() {
        synchronized (mListeners) {
            mListeners.clear();
        }
        mTransport = null;
        synchronized (REGISTRY) {
            sContexts.remove(this);
        }
    }

    @Override
    public String toString() {
        return "RendererContext[" + mBookmark + "]";
    }

    // ---------------------------------------------------------------------------------------
    // Registration of local renderers (called by LocalRenderer)

    /**
     * Makes a local renderer known to every context; contexts with listeners get
     * onRendererDetected. Called by {@link LocalRenderer.Registration#enable()}.
     */
    public static void registerLocalRenderer(LocalRenderer renderer, String udn,
            String friendlyName, String modelName, boolean isPublic) {
        LocalTransport t = new LocalTransport(renderer, new Bookmark(udn, null), friendlyName,
                modelName);
        List<RendererContext> contexts;
        synchronized (REGISTRY) {
            sTransports.put(udn, t);
            contexts = new ArrayList<RendererContext>(sContexts);
        }
        // Nothing is advertised on the network here, so a private renderer differs only in name.
        Log.i(TAG, "local renderer registered: " + friendlyName + " " + udn
                + (isPublic ? " (public)" : " (private)"));
        for (RendererContext rc : contexts) {
            post(Event.DETECTED, rc, t.mBookmark);
        }
    }

    /**
     * Stops and forgets a local renderer; contexts with listeners get onRendererLost. Called by
     * {@link LocalRenderer.Factory#destroyLocalRenderer()}.
     */
    public static void unregisterLocalRenderer(String udn) {
        LocalTransport t;
        List<RendererContext> contexts;
        synchronized (REGISTRY) {
            t = sTransports.remove(udn);
            contexts = new ArrayList<RendererContext>(sContexts);
        }
        if (t == null) {
            return;
        }
        t.shutdown();
        Log.i(TAG, "local renderer unregistered: " + udn);
        for (RendererContext rc : contexts) {
            post(Event.LOST, rc, t.mBookmark);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Events

    /** Listener calls the renderer makes. */
    enum Event {
        DETECTED, LOST, TRANSITIONING, PLAYING, PAUSED_PLAYBACK, STOPPED, NO_MEDIA_PRESENT,
        DURATION, METADATA, VOLUME, MUTE, PARENTAL_RATING
    }

    /** Queues one event for the listeners rc has now; each is called if still added then. */
    private static void post(final Event event, final RendererContext rc, final Bookmark device) {
        final List<RendererStatusListener> listeners =
                new ArrayList<RendererStatusListener>(rc.mListeners);
        if (listeners.isEmpty()) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (RendererStatusListener l : listeners) {
                    if (!rc.mListeners.contains(l)) {
                        continue;
                    }
                    try {
                        deliver(event, rc, l, device);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "listener failed on " + event, e);
                    }
                }
            }
        });
    }

    private static void deliver(Event event, RendererContext rc, RendererStatusListener l,
            Bookmark device) {
        switch (event) {
            case DETECTED:
                l.onRendererDetected(rc, device);
                break;
            case LOST:
                l.onRendererLost(rc, device);
                break;
            case TRANSITIONING:
                l.onRendererTransitioning(rc);
                break;
            case PLAYING:
                l.onRendererPlaying(rc);
                break;
            case PAUSED_PLAYBACK:
                l.onRendererPausedPlayback(rc);
                break;
            case STOPPED:
                l.onRendererStopped(rc);
                break;
            case NO_MEDIA_PRESENT:
                l.onRendererNoMediaPresent(rc);
                break;
            case DURATION:
                l.onRendererDurationChanged(rc);
                break;
            case METADATA:
                l.onRendererMetadataChanged(rc);
                break;
            case VOLUME:
                l.onRendererVolumeChanged(rc);
                break;
            case MUTE:
                l.onRendererMuteChanged(rc);
                break;
            case PARENTAL_RATING:
                l.onRendererParentalRatingChanged(rc);
                break;
            default:
                break;
        }
    }

    private static void fail(String message) {
        Log.d(TAG, message);
        MediaControlResult.setLastResult(
                new MediaControlResult(MediaControlResult.ERROR, message));
    }

    /** @return ms as "H:MM:SS.fff" */
    static String formatTime(long ms) {
        StringBuilder sb = new StringBuilder(12);
        sb.append(ms / 3600000L).append(':');
        appendPadded(sb, ms / 60000L % 60, 2);
        sb.append(':');
        appendPadded(sb, ms / 1000L % 60, 2);
        sb.append('.');
        appendPadded(sb, ms % 1000L, 3);
        return sb.toString();
    }

    private static void appendPadded(StringBuilder sb, long value, int width) {
        String s = Long.toString(value);
        for (int i = s.length(); i < width; i++) {
            sb.append('0');
        }
        sb.append(s);
    }

    // ---------------------------------------------------------------------------------------
    // The transport of one local renderer

    /**
     * Queue, status, clock, volume and mute of one registered local renderer, shared by every
     * context that selects it. Status events go to the contexts selecting it.
     */
    static final class LocalTransport {
        final LocalRenderer mRenderer;
        final Bookmark mBookmark;
        final String mFriendlyName;
        final String mModelName;

        /** Queued items; the first is the current one. */
        private final List<MediaItemMetadata> mQueue = new ArrayList<MediaItemMetadata>();
        private boolean mAlive = true;
        private RendererStatus mStatus = RendererStatus.NO_MEDIA_PRESENT;
        /** Position at mStartNanos while PLAYING, else the position. */
        private long mPositionMs;
        private long mStartNanos;
        private long mDurationMs;
        private int mRating;
        private int mVolumeDb;
        private boolean mMuted;
        private ScheduledFuture<?> mEndOfMedia;
        /** How long a seek takes to settle before the renderer can report the end of media. */
        private static final long SEEK_SETTLE_MS = 300;

        LocalTransport(LocalRenderer renderer, Bookmark bookmark, String friendlyName,
                String modelName) {
            mRenderer = renderer;
            mBookmark = bookmark;
            mFriendlyName = friendlyName;
            mModelName = modelName;
        }

        synchronized boolean isAlive() {
            return mAlive;
        }

        synchronized State getState() {
            return new State(formatTime(positionNow()), mStatus, mDurationMs);
        }

        synchronized boolean enqueue(MediaItemMetadata md) {
            if (!mAlive) {
                fail("renderer gone");
                return false;
            }
            mQueue.add(md);
            if (mQueue.size() == 1) {
                mPositionMs = 0;
                mStatus = RendererStatus.STOPPED;
                setDuration(durationOf(md.getDefaultMediaItem()));
            } else if (mQueue.size() == 2) {
                handNext();
            }
            return true;
        }

        synchronized void clearQueue() {
            boolean active = isActive();
            cancelEndOfMedia();
            mQueue.clear();
            mPositionMs = 0;
            if (active) {
                mStatus = RendererStatus.STOPPED;
                fire(Event.STOPPED);
            }
            if (mStatus != RendererStatus.NO_MEDIA_PRESENT) {
                mStatus = RendererStatus.NO_MEDIA_PRESENT;
                fire(Event.NO_MEDIA_PRESENT);
            }
            if (mRenderer instanceof AndroidLocalRenderers) {
                ((AndroidLocalRenderers) mRenderer).setCurrentMediaItem(null);
            }
            handNext();
            setDuration(0);
            setRating(0);
        }

        synchronized boolean play(long ms) {
            if (!mAlive || mQueue.isEmpty()) {
                fail("playFromPosition: nothing queued");
                return false;
            }
            return startCurrent(ms);
        }

        synchronized boolean pause() {
            if (mStatus == RendererStatus.PLAYING || mStatus == RendererStatus.TRANSITIONING) {
                freeze();
                mStatus = RendererStatus.PAUSED_PLAYBACK;
                fire(Event.PAUSED_PLAYBACK);
                return true;
            }
            if (mStatus == RendererStatus.PAUSED_PLAYBACK) {
                return true;
            }
            fail("pause: renderer is " + mStatus);
            return false;
        }

        synchronized boolean resume() {
            switch (mStatus) {
                case PAUSED_PLAYBACK:
                    startClock(mPositionMs);
                    fire(Event.PLAYING);
                    return true;
                case PLAYING:
                case TRANSITIONING:
                    return true;
                case STOPPED:
                    // Play again from where it stopped, or from the start after the end.
                    return startCurrent(mDurationMs > 0 && mPositionMs >= mDurationMs
                            ? 0 : mPositionMs);
                default:
                    fail("resume: renderer is " + mStatus);
                    return false;
            }
        }

        synchronized boolean stop() {
            if (isActive()) {
                freeze();
                mStatus = RendererStatus.STOPPED;
                fire(Event.STOPPED);
            }
            return true;
        }

        synchronized boolean canSeek() {
            if (!mAlive || mQueue.isEmpty() || mDurationMs <= 0) {
                return false;
            }
            MediaResource r = currentResource();
            return r != null && (r.canSeekMillis() || r.canSeekBytes());
        }

        synchronized boolean seek(long ms) {
            if (!canSeek()) {
                fail("seekMillis: not seekable");
                return false;
            }
            long to = Math.max(0, Math.min(ms, mDurationMs));
            if (mStatus == RendererStatus.PLAYING) {
                // A seek that lands at (or near) the end reports the end only once it has settled,
                // as a renderer does after showing the last frame, never in the seek's instant.
                startClock(to, SEEK_SETTLE_MS);
            } else {
                mPositionMs = to;
            }
            return true;
        }

        synchronized int getVolumeDb() {
            return mVolumeDb;
        }

        synchronized boolean setVolumeDb(int volume) {
            if (!mAlive) {
                return false;
            }
            if (volume != mVolumeDb) {
                mVolumeDb = volume;
                fire(Event.VOLUME);
            }
            return true;
        }

        synchronized boolean isMuted() {
            return mMuted;
        }

        synchronized boolean setMuted(boolean muted) {
            if (!mAlive) {
                return false;
            }
            if (muted != mMuted) {
                mMuted = muted;
                fire(Event.MUTE);
            }
            return true;
        }

        synchronized int getRating() {
            return mRating;
        }

        /** Unregistered: stops, clears the queue and refuses everything afterwards. */
        synchronized void shutdown() {
            clearQueue();
            mAlive = false;
        }

        /**
         * Hands the current item's default resource to the renderer and plays the resource it
         * keeps, from ms. Events: TRANSITIONING, DURATION (if changed), PLAYING, PARENTAL_RATING
         * (if changed).
         */
        private boolean startCurrent(long ms) {
            MediaItemMetadata md = mQueue.get(0);
            MediaResource offered = md.getDefaultMediaItem();
            if (offered == null) {
                fail("item has no resource: " + md.getBookmark());
                return false;
            }
            if (!(mRenderer instanceof AndroidLocalRenderers)) {
                fail("renderer takes no media items");
                return false;
            }
            AndroidLocalRenderers r = (AndroidLocalRenderers) mRenderer;
            MediaControlResult result = r.setCurrentMediaItem(offered);
            if (result == null || result.getResultCode() != MediaControlResult.OK) {
                MediaControlResult.setLastResult(result != null ? result
                        : new MediaControlResult(MediaControlResult.ERROR,
                                "setCurrentMediaItem refused"));
                return false;
            }
            MediaResource accepted = r.getCurrentMediaItem();
            if (accepted == null) {
                accepted = offered;
            }
            cancelEndOfMedia();
            mStatus = RendererStatus.TRANSITIONING;
            fire(Event.TRANSITIONING);
            setDuration(durationOf(accepted));
            long from = mDurationMs > 0 ? Math.max(0, Math.min(ms, mDurationMs)) : Math.max(0, ms);
            Log.d(TAG, "playing " + accepted.getUrl() + " from " + from);
            startClock(from);
            fire(Event.PLAYING);
            setRating(ServerContext.ratingOf(md));
            return true;
        }

        /** @return the resource the renderer plays, or the current item's default one */
        private MediaResource currentResource() {
            if (mStatus != RendererStatus.STOPPED && mRenderer instanceof AndroidLocalRenderers) {
                MediaResource r = ((AndroidLocalRenderers) mRenderer).getCurrentMediaItem();
                if (r != null) {
                    return r;
                }
            }
            return mQueue.isEmpty() ? null : mQueue.get(0).getDefaultMediaItem();
        }

        /** Hands the second queued item's default resource to the renderer as its next one. */
        private void handNext() {
            if (!(mRenderer instanceof AndroidLocalRenderers)) {
                return;
            }
            AndroidLocalRenderers r = (AndroidLocalRenderers) mRenderer;
            MediaResource next = mQueue.size() > 1 ? mQueue.get(1).getDefaultMediaItem() : null;
            if (next != null || r.getNextMediaItem() != null) {
                r.setNextMediaItem(next);
            }
        }

        private boolean isActive() {
            return mStatus == RendererStatus.PLAYING || mStatus == RendererStatus.PAUSED_PLAYBACK
                    || mStatus == RendererStatus.TRANSITIONING;
        }

        private long positionNow() {
            if (mStatus != RendererStatus.PLAYING) {
                return mPositionMs;
            }
            long p = mPositionMs + (System.nanoTime() - mStartNanos) / 1000000L;
            return mDurationMs > 0 && p > mDurationMs ? mDurationMs : p;
        }

        /** PLAYING from position ms; the end of media is timed when the duration is known. */
        private void startClock(long ms) {
            startClock(ms, 0);
        }

        /** As {@link #startClock(long)}, with the end reported no sooner than minDelay ms. */
        private void startClock(long ms, long minDelay) {
            mPositionMs = ms;
            mStartNanos = System.nanoTime();
            mStatus = RendererStatus.PLAYING;
            scheduleEndOfMedia(minDelay);
        }

        /** Stops the clock at the current position. */
        private void freeze() {
            mPositionMs = positionNow();
            cancelEndOfMedia();
        }

        private void scheduleEndOfMedia() {
            scheduleEndOfMedia(0);
        }

        /** Times the end of media, no sooner than minDelay ms from now. */
        private void scheduleEndOfMedia(long minDelay) {
            cancelEndOfMedia();
            if (mDurationMs > 0) {
                long delay = Math.max(minDelay, mDurationMs - positionNow());
                mEndOfMedia = sExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        endOfMedia();
                    }
                }, delay, TimeUnit.MILLISECONDS);
            }
        }

        private void cancelEndOfMedia() {
            if (mEndOfMedia != null) {
                mEndOfMedia.cancel(false);
                mEndOfMedia = null;
            }
        }

        /** At the duration: the next queued item starts, or the renderer stops there. */
        synchronized void endOfMedia() {
            if (!mAlive || mStatus != RendererStatus.PLAYING || mDurationMs <= 0) {
                return;
            }
            if (positionNow() < mDurationMs) {
                scheduleEndOfMedia();
                return;
            }
            mEndOfMedia = null;
            if (mQueue.size() > 1) {
                mQueue.remove(0);
                mPositionMs = 0;
                fire(Event.METADATA);
                handNext();
                if (startCurrent(0)) {
                    return;
                }
                setDuration(durationOf(mQueue.get(0).getDefaultMediaItem()));
            } else {
                mPositionMs = mDurationMs;
            }
            mStatus = RendererStatus.STOPPED;
            fire(Event.STOPPED);
        }

        private void setDuration(long ms) {
            if (ms != mDurationMs) {
                mDurationMs = ms;
                fire(Event.DURATION);
            }
        }

        private void setRating(int rating) {
            if (rating != mRating) {
                mRating = rating;
                fire(Event.PARENTAL_RATING);
            }
        }

        /** Posts an event to every context that has this renderer selected. */
        private void fire(Event event) {
            List<RendererContext> contexts = new ArrayList<RendererContext>();
            synchronized (REGISTRY) {
                for (RendererContext rc : sContexts) {
                    if (rc.mTransport == this) {
                        contexts.add(rc);
                    }
                }
            }
            for (RendererContext rc : contexts) {
                post(event, rc, mBookmark);
            }
        }

        private static long durationOf(MediaResource r) {
            return r != null ? r.getDuration() : 0;
        }
    }
}
