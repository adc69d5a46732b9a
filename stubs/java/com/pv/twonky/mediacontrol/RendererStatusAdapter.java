// Stand-in for the outside DLNA SDK's RendererStatusAdapter: a RendererStatusListener with empty bodies.
package com.pv.twonky.mediacontrol;

/**
 * {@link RendererStatusListener} whose methods do nothing; subclasses override what they need.
 */
public abstract class RendererStatusAdapter implements RendererStatusListener {

    @Override
    public void onRendererOfflineLoaded(RendererContext rc, Bookmark bookmark) {
    }

    @Override
    public void onRendererDetected(RendererContext rc, Bookmark bookmark) {
    }

    @Override
    public void onRendererLost(RendererContext rc, Bookmark bookmark) {
    }

    @Override
    public void onRendererAvailableActionsChanged(RendererContext rc) {
    }

    @Override
    public void onRendererBrightnessChanged(RendererContext rc) {
    }

    @Override
    public void onRendererContrastChanged(RendererContext rc) {
    }

    @Override
    public void onRendererDurationChanged(RendererContext rc) {
    }

    @Override
    public void onRendererErrorStatusChanged(RendererContext rc) {
    }

    @Override
    public void onRendererLoudnessChanged(RendererContext rc) {
    }

    @Override
    public void onRendererMetadataChanged(RendererContext rc) {
    }

    @Override
    public void onRendererMuteChanged(RendererContext rc) {
    }

    @Override
    public void onRendererNoMediaPresent(RendererContext rc) {
    }

    @Override
    public void onRendererPausedPlayback(RendererContext rc) {
    }

    @Override
    public void onRendererPausedRecording(RendererContext rc) {
    }

    @Override
    public void onRendererPlaying(RendererContext rc) {
    }

    @Override
    public void onRendererRecording(RendererContext rc) {
    }

    @Override
    public void onRendererStatusChanged(RendererContext rc) {
    }

    @Override
    public void onRendererStopped(RendererContext rc) {
    }

    @Override
    public void onRendererTransitioning(RendererContext rc) {
    }

    @Override
    public void onRendererVolumeChanged(RendererContext rc) {
    }

    @Override
    public void onRendererParentalRatingChanged(RendererContext rc) {
    }
}
