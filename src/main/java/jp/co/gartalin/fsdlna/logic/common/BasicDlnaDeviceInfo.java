/*
 * Holds descriptive device fields (name, friendly name, manufacturer, model name and description)
 * together with internal and local flags. Subclasses fill these through protected setters, and
 * callers read them publicly. The display name is the friendly name, and every device reports
 * itself online. The renderer and server subclasses add only their type.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaDeviceInfo;

/**
 *　基本DLNAデバイス情報
 *
 */
public abstract class BasicDlnaDeviceInfo extends BasicDlnaInfo implements DlnaDeviceInfo {


    private static final long serialVersionUID = -4523361125640136L;

    protected String mFriendlyName = null;
    protected String mManufacturer = null;
    protected String mModelName = null;
    protected String mModelDescription = null;
    /**
     * Both flags stay false until a subclass sets them.
     */
    protected boolean mInternalDevice = false;
    protected boolean mLocalDevice = false;
    /**
     * Kept separate from mFriendlyName; getDisplayName uses the friendly name, not this one.
     */
    protected String mName = null;

    /**
     * デバイス名取得
     *
     * @return
     */
    public String getName() {
        return mName;
    }
    /**
     * デバイス名設定
     *
     * @param name
     */
    protected void setName(String name){
    	mName = name;
    }

    /**
     * フレンドリ名取得
     *
     * @return
     */
    public String getFriendlyName() {
        return mFriendlyName;
    }

    /**
     * フレンドリ名設定
     *
     * @param friendlyName
     */
    protected void setFriendlyName(String friendlyName){
        mFriendlyName = friendlyName;
    }
    /**
     * 製造業者名取得
     *
     * @return
     */
    public String getManufacturer() {
        return mManufacturer;
    }

    /**
     * 製造業者名設定
     *
     * @param manufacturer
     */
    protected void setManufacturer(String manufacturer){
        mManufacturer = manufacturer;
    }

    /**
     * モデル名取得
     *
     * @return
     */
    public String getModelName() {
        return mModelName;
    }

    /**
     * モデル名設定
     *
     * @param modelName
     */
    protected void setModelName(String modelName){
        mModelName = modelName;
    }

    /**
     * モデル詳細取得
     *
     * @return
     */
    public String getModelDescription() {
        return mModelDescription;
    }

    /**
     * モデル詳細設定
     *
     * @param modelDescription
     */
    protected void setModelDescription(String modelDescription){
        mModelDescription = modelDescription;
    }

    /**
     * 内部デバイスか
     *
     * @return true:内部デバイス
     */
    public boolean isInternalDevice() {
        return mInternalDevice;
    }

    /**
     * 内部デバイス設定
     *
     */
    protected void setInternalDevice(boolean internalDevice){
        mInternalDevice = internalDevice;
    }

    /**
     * ローカルデバイスか
     *
     * @return true:ローカルデバイス
     */
    public boolean isLocalDevice() {
        return mLocalDevice;
    }

    /**
     * ローカルデバイス設定
     *
     */
    protected void setLocalDevice(boolean localDevice){
        mLocalDevice = localDevice;
    }

    /**
     * Null until setFriendlyName has been called.
     */
    @Override
    public String getDisplayName() {
        return getFriendlyName();
    }

    /**
     * A constant true; no reachability check is made here.
     */
    @Override
    public boolean isOnline() {
        return true;
    }

}
