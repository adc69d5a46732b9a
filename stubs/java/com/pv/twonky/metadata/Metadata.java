// Stand-in for the outside DLNA SDK's Metadata: the properties of a device or of a DIDL object, as strings.
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Properties of a device or of a content object, keyed by name ("Title", "Date", "upnp:rating",
 * ...). The first value of a key is stored under the key itself; further values of a
 * multi-valued key are stored under key + "#" + index (index 1, 2, ...).
 */
public class Metadata extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** Key of the object type: "Video", "Audio", "Image", "Container" or "Device". */
    public static final String OBJECT_TYPE = "ObjectType";

    /** Separator between a key and the index of a further value. */
    static final String INDEX_SEPARATOR = "#";

    private final Bookmark mBookmark;

    public Metadata(Bookmark bookmark) {
        mBookmark = bookmark;
    }

    /** @return the bookmark of the object these properties belong to */
    public Bookmark getBookmark() {
        return mBookmark;
    }

    /**
     * @param key property name
     * @param index value number (0 for the first)
     * @return that value, or null
     */
    public String getValue(String key, int index) {
        return index == 0 ? get(key) : get(key + INDEX_SEPARATOR + index);
    }

    /**
     * @param key property name
     * @return all values of the key in order, or null when it has none
     */
    public List<String> getValues(String key) {
        String first = get(key);
        if (first == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        result.add(first);
        for (int i = 1;; i++) {
            String v = get(key + INDEX_SEPARATOR + i);
            if (v == null) {
                break;
            }
            result.add(v);
        }
        return result;
    }

    /**
     * @param key property name
     * @param index value number
     * @param dflt value when the property is absent
     * @return true for "true", "1" or "yes" (any case), false for other values
     */
    public boolean getAsBoolean(String key, int index, boolean dflt) {
        String v = getValue(key, index);
        if (v == null) {
            return dflt;
        }
        v = v.trim();
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v);
    }

    /** @return the display name (the "Title" property) */
    public String getName() {
        return get("Title");
    }

    /** @return the value of {@link #OBJECT_TYPE} */
    public String getObjectType() {
        return get(OBJECT_TYPE);
    }
}
