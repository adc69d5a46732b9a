// Stand-in for the outside DLNA SDK's MediaControlStatusListener: run-state events of MediaControl.
package com.pv.twonky.mediacontrol;

/**
 * Receives run-state events of {@link MediaControl}.
 */
public interface MediaControlStatusListener {

    void onRunStateChanged(MediaControl.RunState state);

    void onRestartPending(String reason);

    void onNetworkConfigurationChanged();

    void onCriticalError(String message);

    /** Wi-Fi was switched or its network changed. */
    void onWifiStateChanged();
}
