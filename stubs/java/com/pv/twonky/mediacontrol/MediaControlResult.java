// Stand-in for the outside DLNA SDK's MediaControlResult: the result of an SDK call and the last result kept.
package com.pv.twonky.mediacontrol;

/**
 * Result code and message of an SDK call. The last result set is kept process-wide so that a
 * caller can clear it, make a call, and then read what went wrong.
 */
public class MediaControlResult {

    public static final int OK = 0;
    public static final int ERROR = 1;

    private static MediaControlResult sLastResult;

    private final int mResultCode;
    private final String mMessage;

    public MediaControlResult(int resultCode, String message) {
        mResultCode = resultCode;
        mMessage = message;
    }

    /** Sets the last result. */
    public static synchronized void setLastResult(MediaControlResult result) {
        sLastResult = result;
    }

    /** @return the last result set, or null after {@link #clearLastResult()} */
    public static synchronized MediaControlResult getLastResult() {
        return sLastResult;
    }

    /** Forgets the last result. */
    public static synchronized void clearLastResult() {
        sLastResult = null;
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
