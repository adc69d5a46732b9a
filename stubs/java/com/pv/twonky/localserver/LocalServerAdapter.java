// Stand-in for the outside DLNA SDK's LocalServerAdapter: a LocalServerListener with empty bodies.
package com.pv.twonky.localserver;

/**
 * {@link LocalServerListener} whose methods do nothing.
 */
public abstract class LocalServerAdapter implements LocalServerListener {

    @Override
    public void onLocalServerStarted(LocalServer localServer) {
    }

    @Override
    public void onLocalServerStopping(LocalServer localServer) {
    }

    @Override
    public void onLocalServerScanStarted(LocalServer localServer) {
    }

    @Override
    public void onLocalServerScanProgress(LocalServer localServer, int musics, int videos,
            int pictures) {
    }

    @Override
    public void onLocalServerScanCompleted(LocalServer localServer) {
    }

    @Override
    public void onLocalServerScanCanceled(LocalServer localServer) {
    }

    @Override
    public void onLocalServerScanError(LocalServer localServer) {
    }
}
