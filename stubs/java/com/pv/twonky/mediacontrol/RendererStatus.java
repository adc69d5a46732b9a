// Stand-in for the outside DLNA SDK's RendererStatus: the transport state of a renderer.
package com.pv.twonky.mediacontrol;

/**
 * Transport state of a renderer (the UPnP AVTransport states the local renderer goes through).
 */
public enum RendererStatus {
    /** No item queued. */
    NO_MEDIA_PRESENT,
    /** An item is queued and not playing. */
    STOPPED,
    /** Starting an item. */
    TRANSITIONING,
    PLAYING,
    PAUSED_PLAYBACK
}
