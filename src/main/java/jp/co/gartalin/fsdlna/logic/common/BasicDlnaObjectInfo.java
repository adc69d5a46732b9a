/*
 * Adds to the base info the server an object belongs to and its parent info object. The parent
 * info is kept apart from the owning observable list held in mOwner.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;

/**
 *　基本DLNAオブジェクト情報
 *
 */
public abstract class BasicDlnaObjectInfo extends BasicDlnaInfo implements DlnaObjectInfo {

    private static final long serialVersionUID = -1163535807378057023L;

    protected DlnaServerInfo mServer = null;
    /**
     * Distinct from mOwner: getParent returns the owning list, while getParentInfo returns this
     * container info.
     */
    protected DlnaInfo mParent = null;

    public DlnaServerInfo getServer() {
        return mServer;
    }

    protected void setServer(DlnaServerInfo server) {
        mServer = server;
    }

    /**
     * 本オブジェクトの親である情報オブジェクトへのアクセスを提供する。
     *
     * @return 親の情報オブジェクト
     */
    public DlnaInfo getParentInfo(){
        return mParent;
    }

    /**
     * 本情報の親（コンテナ）の設定。
     */
    protected void setParentInfo(DlnaInfo parent){
        mParent = parent;
    }

}
