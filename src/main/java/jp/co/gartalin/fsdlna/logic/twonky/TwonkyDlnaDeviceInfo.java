/*
 * Exposes a network device's descriptive fields from its device metadata, each read as the first
 * value of a named key. Text getters return an empty string and boolean getters return false when
 * no metadata is held. The online flag is kept apart from the metadata and changes only through
 * setOnline.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.Metadata;

import jp.co.gartalin.fsdlna.logic.DlnaDeviceInfo;

/**
 * DLNA デバイス情報 (Twonky用)
 */
public abstract class TwonkyDlnaDeviceInfo extends TwonkyDlnaInfo implements DlnaDeviceInfo {

    private static final long serialVersionUID = -3040098502193263628L;

    /**
     * False until setOnline is called; nothing here resets it.
     */
    private boolean mOnline;

    public TwonkyDlnaDeviceInfo(DeviceMetadata metadata) {
        super(metadata);
    }

    protected TwonkyDlnaDeviceInfo(Bookmark bookmark) {
        super(bookmark);
    }

    @Override
    public String getDisplayName() {
        // getDisplayName and getFriendlyName both read friendlyName, while getName reads Title.
        final Metadata md = getMetadata();
        return md != null ? md.getValue("friendlyName", 0) : "";
    }

    @Override
    public String getName() {
        final Metadata md = getMetadata();
        return md != null ? md.getValue("Title", 0) : "";
    }

    @Override
    public String getFriendlyName() {
        final Metadata md = getMetadata();
        return md != null ? md.getValue("friendlyName", 0) : "";
    }

    @Override
    public String getManufacturer() {
        final Metadata md = getMetadata();
        return md != null ? md.getValue("manufacturer", 0) : "";
    }

    @Override
    public String getModelName() {
        final Metadata md = getMetadata();
        return md != null ? md.getValue("modelName", 0) : "";
    }

    @Override
    public String getModelDescription() {
        final Metadata md = getMetadata();
        return md != null ? md.getValue("modelDescription", 0) : "";
    }

    @Override
    public boolean isInternalDevice() {
        // A missing key yields false through the default argument, and missing metadata yields
        // false through the null check.
        final Metadata md = getMetadata();
        return md != null ?
                md.getAsBoolean(DeviceMetadata.IS_INTERNAL_DEVICE, 0, false) : false;
    }

    @Override
    public boolean isLocalDevice() {
        final Metadata md = getMetadata();
        return md != null ?
                md.getAsBoolean(DeviceMetadata.IS_LOCAL_DEVICE, 0, false) : false;
    }

    @Override
    public boolean isOnline() {
        return this.mOnline;
    }

    /**
     * デバイスのオンライン状態を設定
     *
     * @param online オンライン状態
     */
    public void setOnline(boolean online) {
        this.mOnline = online;
    }

}
