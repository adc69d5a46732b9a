/*
 * Abstract base for DLNA content entries that makes the display name equal to getTitle, adding
 * nothing else to the object-info base.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;

/**
 *　基本DLNAコンテンツ情報
 *
 */
public abstract class BasicDlnaContentInfo extends BasicDlnaObjectInfo implements DlnaContentInfo {

    private static final long serialVersionUID = -9077299838933387452L;

    @Override
    public String getDisplayName() {
        return  getTitle();
    }

}
