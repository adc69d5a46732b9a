// Stand-in for the outside DLNA SDK's ThumbnailInfo: where a thumbnail can be fetched.
package com.pv.twonky.mediacontrol;

/**
 * A thumbnail of an object.
 */
public class ThumbnailInfo {

    /** URL of the thumbnail image. */
    public String url;

    ThumbnailInfo(String url) {
        this.url = url;
    }
}
