// Stand-in for the outside DLNA SDK's MediaControlDelegate: the link handed from MediaControl to the embedded server.
package com.pv.twonky.mediacontrol.impl;

/**
 * Handed by MediaControl to the embedded media server it constructs.
 */
public class MediaControlDelegate {

    public MediaControlDelegate() {
    }
}
