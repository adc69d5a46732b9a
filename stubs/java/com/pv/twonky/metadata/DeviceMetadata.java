// Stand-in for the outside DLNA SDK's DeviceMetadata: properties of a UPnP device.
package com.pv.twonky.metadata;

import com.pv.twonky.mediacontrol.Bookmark;

/**
 * Properties of a device ("friendlyName", "manufacturer", "modelName", ...).
 */
public class DeviceMetadata extends Metadata {

    private static final long serialVersionUID = 1L;

    /** Key holding "true" when the device runs inside this SDK. */
    public static final String IS_INTERNAL_DEVICE = "IsInternalDevice";
    /** Key holding "true" when the device runs on this host. */
    public static final String IS_LOCAL_DEVICE = "IsLocalDevice";

    public DeviceMetadata(Bookmark bookmark) {
        super(bookmark);
    }
}
