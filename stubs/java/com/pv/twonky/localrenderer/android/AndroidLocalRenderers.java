// Stand-in for the outside DLNA SDK's AndroidLocalRenderers: the Android local renderer the app extends.
package com.pv.twonky.localrenderer.android;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import com.pv.twonky.localrenderer.LocalRenderer;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.metadata.MediaResource;
import com.pv.util.Log;

/**
 * Local renderer on Android. The SDK hands it the resource to play through
 * {@link #setCurrentMediaItem(MediaResource)} (and the following one through
 * {@link #setNextMediaItem(MediaResource)}); subclasses may pass a different resource on to
 * super, and the SDK then plays the one kept here. This stand-in decodes nothing: it keeps the
 * resources (the host activity and the surface are not needed); the transport state lives in the
 * SDK's renderer contexts.
 */
public class AndroidLocalRenderers extends LocalRenderer {

    private static final String TAG = "AndroidLocalRenderers";

    private MediaResource mCurrentItem;
    private MediaResource mNextItem;

    /**
     * @param context host context
     * @param flag1 renderer option (its meaning is not known from the callers; ignored)
     * @param flag2 renderer option (ignored)
     * @param flag3 renderer option (ignored)
     */
    public AndroidLocalRenderers(Context context, boolean flag1, boolean flag2, boolean flag3) {
    }

    /**
     * Called by the SDK with the resource to play now, or null when the renderer's media is
     * cleared.
     *
     * @param item the resource
     * @return OK, or ERROR for a resource without URL
     */
    public MediaControlResult setCurrentMediaItem(MediaResource item) {
        if (item != null && item.getUrl() == null) {
            return new MediaControlResult(MediaControlResult.ERROR, "resource without URL");
        }
        synchronized (this) {
            mCurrentItem = item;
        }
        Log.d(TAG, "current item " + (item != null ? item.getUrl() : null));
        return new MediaControlResult(MediaControlResult.OK, null);
    }

    /**
     * Called by the SDK with the resource to play after the current one, or null.
     *
     * @param item the resource
     * @return OK, or ERROR for a resource without URL
     */
    public MediaControlResult setNextMediaItem(MediaResource item) {
        if (item != null && item.getUrl() == null) {
            return new MediaControlResult(MediaControlResult.ERROR, "resource without URL");
        }
        synchronized (this) {
            mNextItem = item;
        }
        Log.d(TAG, "next item " + (item != null ? item.getUrl() : null));
        return new MediaControlResult(MediaControlResult.OK, null);
    }

    /** @return the resource this renderer accepted to play now, or null */
    public synchronized MediaResource getCurrentMediaItem() {
        return mCurrentItem;
    }

    /** @return the resource this renderer accepted to play next, or null */
    public synchronized MediaResource getNextMediaItem() {
        return mNextItem;
    }

    /** @param activity host activity of the playback, or null (unused: nothing is drawn) */
    public void setActivity(Activity activity) {
    }

    /** @param view where the video is drawn, or null (unused: nothing is drawn) */
    public void setVideoSurfaceView(SurfaceView view) {
    }
}
