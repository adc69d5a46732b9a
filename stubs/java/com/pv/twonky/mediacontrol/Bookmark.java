// Stand-in for the outside DLNA SDK's Bookmark: the persistent identity of a device or of an object on a server.
package com.pv.twonky.mediacontrol;

import java.io.Serializable;

/**
 * Identifies a device (UDN only) or an object on a media server (UDN and object id).
 * The string form is the UDN, or UDN + "/" + object id; {@link #toBookmark(String)} is its inverse.
 */
public class Bookmark implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Separator between the UDN and the object id in the string form. */
    private static final char SEPARATOR = '/';

    private final String mUdn;
    private final String mObjectId;

    /**
     * @param udn device UDN, e.g. "uuid:..."
     * @param objectId object id on that device, or null for the device itself
     */
    public Bookmark(String udn, String objectId) {
        if (udn == null) {
            throw new IllegalArgumentException("udn is null");
        }
        mUdn = udn;
        mObjectId = objectId;
    }

    /** @return the device UDN */
    public String getUdn() {
        return mUdn;
    }

    /** @return the object id, or null for a device bookmark */
    public String getObjectId() {
        return mObjectId;
    }

    /**
     * Parses the string form made by {@link #toString()}. A bare UDN gives a device bookmark.
     *
     * @param s the string form
     * @return the bookmark, or null for a null or empty string
     */
    public static Bookmark toBookmark(String s) {
        if (s == null) {
            return null;
        }
        String str = s.trim();
        if (str.length() == 0) {
            return null;
        }
        // A UDN holds no '/', so the first one starts the object id (which may hold more).
        int sep = str.indexOf(SEPARATOR);
        if (sep < 0) {
            return new Bookmark(str, null);
        }
        return new Bookmark(str.substring(0, sep), str.substring(sep + 1));
    }

    @Override
    public String toString() {
        return mObjectId == null ? mUdn : mUdn + SEPARATOR + mObjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Bookmark)) {
            return false;
        }
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
