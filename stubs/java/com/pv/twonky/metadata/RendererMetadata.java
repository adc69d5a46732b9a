// Stand-in for the outside DLNA SDK's RendererMetadata: properties of a media renderer device.
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

/**
 * Properties of a media renderer.
 */
public class RendererMetadata extends DeviceMetadata {

    private static final long serialVersionUID = 1L;

    public RendererMetadata(Bookmark bookmark) {
        super(bookmark);
    }
}
