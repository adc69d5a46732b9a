// Stand-in for the outside DLNA SDK's PlayMode: how a renderer plays its queue.
package com.pv.twonky.mediacontrol;

/**
 * Play mode of a renderer.
 */
public enum PlayMode {
    NORMAL
}
