// Stand-in for the outside DLNA SDK's MediaContainerMetadata: properties of a DIDL container.
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

/**
 * Properties of a container (folder).
 */
public class MediaContainerMetadata extends MediaObjectMetadata {

    private static final long serialVersionUID = 1L;

    public MediaContainerMetadata(Bookmark bookmark) {
        super(bookmark);
    }
}
