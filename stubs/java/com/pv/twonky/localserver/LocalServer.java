// Stand-in for the outside DLNA SDK's LocalServer: the media server embedded in the app.
package com.pv.twonky.localserver;

/**
 * The embedded media server.
 */
public interface LocalServer {

    void addLocalServerListener(LocalServerListener listener);

    void removeLocalServerListener(LocalServerListener listener);

    boolean isRunning();
}
