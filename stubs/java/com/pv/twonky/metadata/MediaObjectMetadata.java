// Stand-in for the outside DLNA SDK's MediaObjectMetadata: properties of a DIDL object with its resources.
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties of a content object (item or container) and its resources (the DIDL res elements),
 * kept in the order they were added.
 */
public class MediaObjectMetadata extends Metadata {

    private static final long serialVersionUID = 1L;

    /** Key of the DIDL object id. */
    public static final String OBJECT_ID = "ObjectID";

    private final LinkedHashMap<String, MediaResource> mResources =
            new LinkedHashMap<String, MediaResource>();

    public MediaObjectMetadata(Bookmark bookmark) {
        super(bookmark);
    }

    /**
     * @param name resource name (unique within this object)
     * @param r the resource
     */
    public void addResource(String name, MediaResource r) {
        mResources.put(name, r);
    }

    /** @return the resources by name, in insertion order */
    public Map<String, MediaResource> getResources() {
        return mResources;
    }
}
