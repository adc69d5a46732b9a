// Stand-in for the outside DLNA SDK's MediaControlResult: the result of an SDK call and the last result kept.
package com.pv.twonky.mediacontrol;

/**
 * Result code and message of an SDK call. The last result is kept for each thread, so that a
 * caller can clear it, make a call, and then read what went wrong, whatever the SDK's own threads
 * do meanwhile.
 */
public class MediaControlResult {

    public static final int OK = 0;
    public static final int ERROR = 1;

    private static final ThreadLocal<MediaControlResult> sLastResult = new ThreadLocal<MediaControlResult>();

    private final int mResultCode;
    private final String mMessage;

    public MediaControlResult(int resultCode, String message) {
        mResultCode = resultCode;
        mMessage = message;
    }

    /** Sets the last result of this thread. */
    static void setLastResult(MediaControlResult result) {
        sLastResult.set(result);
    }

    /** @return the last result this thread set, or null after {@link #clearLastResult()} */
    public static MediaControlResult getLastResult() {
        return sLastResult.get();
    }

    /** Forgets the last result. */
    public static void clearLastResult() {
        sLastResult.remove();
    }

    public int getResultCode() {
        return mResultCode;
    }

    @Override
    public String toString() {
        return "MediaControlResult[" + (mResultCode == OK ? "OK" : "ERROR") + "(" + mResultCode
                + ")" + (mMessage != null ? ": " + mMessage : "") + "]";
    }
}
