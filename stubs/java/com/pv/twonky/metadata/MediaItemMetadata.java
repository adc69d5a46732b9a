// Stand-in for the outside DLNA SDK's MediaItemMetadata: properties of a DIDL item.
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

import java.util.List;

/**
 * Properties of a content item.
 */
public class MediaItemMetadata extends MediaObjectMetadata {

    private static final long serialVersionUID = 1L;

    public MediaItemMetadata(Bookmark bookmark) {
        super(bookmark);
    }

    /** @return the first resource, or null when the item has none */
    public MediaResource getDefaultMediaItem() {
        for (MediaResource r : getResources().values()) {
            return r;
        }
        return null;
    }

    /** @return the object type ("Video", "Audio", "Image" or other) */
    public String getMediaType() {
        return getObjectType();
    }

    /** @return the "Date" property */
    public String getDate() {
        return get("Date");
    }

    /** @return the duration of the default resource in ms, 0 when unknown */
    public long getDuration() {
        MediaResource r = getDefaultMediaItem();
        return r != null ? r.getDuration() : 0;
    }

    /** @return the genres, or null */
    public List<String> getGenres() {
        return getValues("Genre");
    }

    /** @return the string form of the bookmark, or null */
    public String getPersistentBookmarkString() {
        return getBookmark() != null ? getBookmark().toString() : null;
    }
}
