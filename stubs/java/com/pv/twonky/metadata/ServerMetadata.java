// Stand-in for the outside DLNA SDK's ServerMetadata: properties of a media server device.
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

/**
 * Properties of a media server.
 */
public class ServerMetadata extends DeviceMetadata {

    private static final long serialVersionUID = 1L;

    public ServerMetadata(Bookmark bookmark) {
        super(bookmark);
    }
}
