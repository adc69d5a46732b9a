/*
 * Turns a browse result into the objects the content list shows. Some folders from one server
 * model are dropped. Every DlnaContentInfo is wrapped in a ContentInfo so it can be checked. Other
 * objects pass through unchanged, and the input order is kept.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;

class ContentInfoFactory {

    private static boolean isIgnoreItem(DlnaObjectInfo object) {
        boolean ignored = false;
        String modelName = object.getServer().getModelName();
        // Only folders are filtered, and only when the server reports exactly this model name. A
        // null model name skips the check.
        if (object.getType() == DlnaInfo.Type.FOLDER && modelName != null && modelName.equals("BDV302")) {
            String[] ignoreFolderNames = {
                "地上デジタル",
                "ＢＳデジタル",
                "ＣＡＴＶ",
            };
            // A folder is dropped when its display name exactly matches one of the three fixed
            // names.
            ignored = Arrays.asList(ignoreFolderNames).contains(object.getDisplayName());
        }
        return ignored;
    }

    /**
     * Returns a new list and leaves the input unchanged. An empty input gives an empty list.
     */
    static List<DlnaObjectInfo> toUiObjects(List<DlnaObjectInfo> objects) {
        List<DlnaObjectInfo> converteds = new ArrayList<DlnaObjectInfo>();
        for (DlnaObjectInfo object : objects) {
            if (!isIgnoreItem(object)) {
                DlnaObjectInfo uiObject;
                if (object instanceof DlnaContentInfo) {
                    // ContentAdapter's content rows cast items to ContentInfo, so content objects
                    // must be wrapped here.
                    uiObject = new ContentInfo((DlnaContentInfo) object);
                } else {
                    uiObject = object;
                }
                converteds.add(uiObject);
            }
        }
        return converteds;
    }
}
