// Stand-in for the outside DLNA SDK's LocalServerListener: events of the embedded media server.
package com.pv.twonky.localserver;

/**
 * Receives events of the embedded media server.
 */
public interface LocalServerListener {

    void onLocalServerStarted(LocalServer localServer);

    void onLocalServerStopping(LocalServer localServer);

    void onLocalServerScanStarted(LocalServer localServer);

    void onLocalServerScanProgress(LocalServer localServer, int musics, int videos, int pictures);

    void onLocalServerScanCompleted(LocalServer localServer);

    void onLocalServerScanCanceled(LocalServer localServer);

    void onLocalServerScanError(LocalServer localServer);
}
