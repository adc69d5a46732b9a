/*
 * Concrete device info typed as SERVER, with all other fields and behaviour inherited from
 * BasicDlnaDeviceInfo.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;

/**
 * DLNAサーバー情報<br>
 * Dlnaのフレンドリー名を使用
 *
 */

public class BasicDlnaServerInfo extends BasicDlnaDeviceInfo implements DlnaServerInfo {


    private static final long serialVersionUID = 427293036886916441L;

    @Override
    public DlnaInfo.Type getType() {
        return DlnaInfo.Type.SERVER;
    }


    /**
     * A constant false for every instance of this class.
     */
    @Override
    public boolean isJlabServer() {
        return false;
    }

}
