/*
 * Helpers for fragments browsing DLNA folders: they switch the current folder through DlnaService,
 * decide how far to pop the back stack from whether the last selected folder belongs to the
 * current server, and convert object lists and dates.
 */
package jp.co.gartalin.fsdlna.ui;

import android.app.FragmentManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;
import jp.co.gartalin.fsdlna.utils.Utils;

public class DaoUtils {

    private DaoUtils() {}

    public static void changeSubFolder(final DlnaFolderInfo subFolder, final String className, final Context context)
            throws DlnaServiceException {
        try {
            DlnaService.INSTANCE.setCurrentFolder(subFolder, true);
        } catch (DlnaServiceException ex) {
            // The toast is skipped when isShowWifiSettingDialog returns true for this context; the
            // exception is rethrown in every case.
            if (!DlnaService.INSTANCE.isShowWifiSettingDialog(context)) {
                UiUtils.handleException(ex, className, context, R.string.toast_server_updated);
            }
            throw ex;
        }
    }

    public static boolean isCurrentServerFolder(DlnaFolderInfo lastSelected) {
        DlnaServerInfo currentServer = DlnaService.INSTANCE.getCurrentServer();
        // A null selection counts as not on the current server.
        return lastSelected != null && Utils.equals(lastSelected.getServer(), currentServer);
    }

    public static void popBackStack(FragmentManager fmanager, DlnaFolderInfo lastSelected, String status) {
        // Same server: drop only the top entry; otherwise unwind to and including the ROOT_TAGNAME
        // entry.
        if (isCurrentServerFolder(lastSelected)) {
            Logger.v("%s pop this stack.", status);
            fmanager.popBackStack();
        } else {
            Logger.v("%s pop all stack.", status);
            fmanager.popBackStack(ContentsNavigator.ROOT_TAGNAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    
    public static List<String> toObjectNames(List<? extends DlnaObjectInfo> objects) {
        List<String> objectNames = new ArrayList<String>();
        // Names keep list order; a null list throws.
        for (DlnaObjectInfo object : objects) {
            objectNames.add(object.getDisplayName());
        }
        return objectNames;
    }
    
    public static Date getEndDate(Date date, long duration) {
        // Adds duration in milliseconds; a null start stays null. Example: start at 10000 ms with
        // duration 5000 gives 15000 ms.
        return date == null ? null : new Date(date.getTime() + duration);
    }

}
