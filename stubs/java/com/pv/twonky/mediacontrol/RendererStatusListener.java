// Stand-in for the outside DLNA SDK's RendererStatusListener: renderer discovery and transport events.
package com.pv.twonky.mediacontrol;

/**
 * Receives renderer discovery and status events, always with the RendererContext they were added to.
 */
public interface RendererStatusListener {

    void onRendererOfflineLoaded(RendererContext rc, Bookmark bookmark);

    void onRendererDetected(RendererContext rc, Bookmark bookmark);

    void onRendererLost(RendererContext rc, Bookmark bookmark);

    void onRendererAvailableActionsChanged(RendererContext rc);

    void onRendererBrightnessChanged(RendererContext rc);

    void onRendererContrastChanged(RendererContext rc);

    void onRendererDurationChanged(RendererContext rc);

    void onRendererErrorStatusChanged(RendererContext rc);

    void onRendererLoudnessChanged(RendererContext rc);

    void onRendererMetadataChanged(RendererContext rc);

    void onRendererMuteChanged(RendererContext rc);

    void onRendererNoMediaPresent(RendererContext rc);

    void onRendererPausedPlayback(RendererContext rc);

    void onRendererPausedRecording(RendererContext rc);

    void onRendererPlaying(RendererContext rc);

    void onRendererRecording(RendererContext rc);

    void onRendererStatusChanged(RendererContext rc);

    void onRendererStopped(RendererContext rc);

    void onRendererTransitioning(RendererContext rc);

    void onRendererVolumeChanged(RendererContext rc);

    void onRendererParentalRatingChanged(RendererContext rc);
}
