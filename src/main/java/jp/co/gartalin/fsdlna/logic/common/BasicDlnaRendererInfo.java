/*
 * Concrete device info that only fixes its type as RENDERER; every field and all other behaviour
 * come from BasicDlnaDeviceInfo.
 */
package jp.co.gartalin.fsdlna.logic.common;

import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaRendererInfo;

/**
 * DLNAレンダラー情報<br>
 * Dlnaのフレンドリー名を使用
 *
 */
public class BasicDlnaRendererInfo extends BasicDlnaDeviceInfo implements DlnaRendererInfo {


    private static final long serialVersionUID = 6914968124784783655L;

    /**
     * DLNA情報の種別を提供する。<br>
     * DLNAレンダラーの場合、DLNA情報種別はRENDERERとなる。<br>
     *
     * @see jp.co.gartalin.fsdlna.logic.DlnaInfo.Type#RENDERER
     */
    public DlnaInfo.Type getType() {
        return DlnaInfo.Type.RENDERER;
    }

}
