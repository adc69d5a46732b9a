// Stand-in for the outside DLNA SDK's DMItemProgressListener: progress events of one download.
package com.pv.twonky.downloadmanager;

/**
 * Receives progress events of a download, keyed by its handle.
 */
public interface DMItemProgressListener {

    void onStart(String handle);

    void onProgressChange(String handle, int progress);

    void onCompleted(String handle, String downloadedFileName);

    void onError(String handle, int errorEvent);

    void onPause(String handle);

    void onStop(String handle);

    void onCancel(String handle);
}
