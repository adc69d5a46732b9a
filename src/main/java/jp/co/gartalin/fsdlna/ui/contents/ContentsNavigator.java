/*
 * Hosts the folder browser: a back stack in R.id.contentlist whose bottom entry is the ServerList
 * tagged ROOT_TAGNAME, followed by one ContentList per folder in DlnaService's current path.
 * Restored entries are not reused: onCreate pops them, and an empty stack, whether at onStart or
 * after that pop, makes openContentListOnBackground rebuild it from the service path. The options
 * menu is offered only while the stack has entries, and onActivityResult handles the
 * first-settings and player results.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import jp.co.gartalin.fsdlna.DlnaApp;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.ui.AbsActivity;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;
import jp.co.gartalin.fsdlna.ui.player.Player;
import jp.co.gartalin.fsdlna.ui.settings.FirstSettings;
import jp.co.gartalin.fsdlna.ui.settings.Settings;

public class ContentsNavigator extends AbsActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Serves as both the root fragment tag and its back stack name, so popping it inclusive
     * empties the whole stack.
     */
    public static final String ROOT_TAGNAME = "root";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.stv(savedInstanceState);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contents_navigator);

        FragmentManager fmanager = getFragmentManager();
        fmanager.addOnBackStackChangedListener(this);

        BreadCrumbs.show(this);

        // first_settings start
        DlnaApp.runAfterWorkerThread(this, new Runnable() {
            public void run() {
                FirstSettings.startFirstSettingsIfNeed(ContentsNavigator.this);
            }
        });
        // first_settings end

        // cancel reopening already stacked fragments!!!
        int count = fmanager.getBackStackEntryCount();
        if (count > 0) {
            Logger.v("pop all BackStack! backStackEntryCount: %d", count);
            fmanager.popBackStack(ROOT_TAGNAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            findViewById(R.id.content_navigator_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        Logger.v();
        super.onStart();

        // Runs on every start; openContentList returns at once when the stack already has entries,
        // so later starts add nothing.
        openContentListOnBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DlnaApp.runAfterWorkerThread(this, new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenuOnUiThread();
            }
        });
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // With only the root entry left, back closes the activity; the super call still runs
        // afterwards.
        if (fm.getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BreadCrumbs.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case FirstSettings.REQUEST_FIRSTSETTING:
            // Leaving first settings without OK ends the activity.
            if (resultCode != RESULT_OK) {
                finish();
            }
            break;

        // On a non-OK result, the long failure toast is used only for broadcast "CATV_CB" or
        // "CATV_JC". A null result intent or extra falls back to the normal toast.
        case Player.REQUEST_PLAY:
            if (resultCode != RESULT_OK) {
                DlnaContentInfo contentInfo = (data == null) ? null : (DlnaContentInfo) data
                .getSerializableExtra("EXTRA_CONTENT");
                if (contentInfo == null) {
                    UiUtils.showToast(this, R.string.toast_play_start_failed);
                } else if (contentInfo.getBroadcast().equals("CATV_CB") ||
                  contentInfo.getBroadcast().equals("CATV_JC")) {
                    UiUtils.showLongToast(this, R.string.toast_play_start_failed_CATV);
                }
                else {
                    UiUtils.showToast(this, R.string.toast_play_start_failed);
                }
            }
            break;

        default:
            // NOP
            break;
        }
    }

    @Override
    public void onBackStackChanged() {
        int count = getFragmentManager().getBackStackEntryCount();
        Logger.v("onBackStackChanged! backStackEntryCount: %d", count);
        // The isFinishing check keeps a finishing activity, for example after back at the root,
        // from rebuilding the stack it is tearing down.
        if (count == 0 && !isFinishing()) {
            openContentListOnBackground();
        }
        
        // onPrepareOptionsMenu depends on the entry count, so the menu is rebuilt whenever the
        // stack changes.
        if (count > 0 && !isFinishing()) {
            invalidateOptionsMenuOnUiThread();
        }
    }

    private void openContentListOnBackground() {
        DlnaApp.runAfterWorkerThread(this, new Runnable() {
            public void run() {
                try {
                    openContentList();
                } catch (Exception ex) {
                    Logger.v("Activity is going to finish!");
                    ContentsNavigator.this.finish();
                }
            }
        });
    }

    private void openContentList() {
        findViewById(R.id.content_navigator_progress).setVisibility(View.GONE);
        
        FragmentManager fm = getFragmentManager();
        
        // cancel reopening already stacked fragments!!!
        int count = fm.getBackStackEntryCount();
        // Entries exist when a stack is already shown or restored; building again would push a
        // second copy on top.
        if (count > 0) {
            Logger.v("cancel !! backStackEntryCount: %d", count);
            return;
        }

        BreadCrumbs.show(this);
        // Example: a current path of [A, B] pushes root, A, B in that order, so back from B shows
        // A and then the server list.
        List<DlnaFolderInfo> currentPath = DlnaService.INSTANCE.getCurrentPath();
        try {
            // 開始位置はルートとする。
            openServerList();

            for (DlnaFolderInfo subFolder : currentPath) {
                openContentList(fm, subFolder);
            }
        } catch (IllegalStateException ex) {
            Logger.v("cancel !! Fragment not insert now.");
            return;
        }
    }

    private void openServerList() {
        Fragment list = new ServerList();
        String title = getString(R.string.serverlist_title);
        String tag = ROOT_TAGNAME;

        Logger.v("open %s (tag: %s)", title, tag);
        getFragmentManager()
        .beginTransaction()
        .replace(R.id.contentlist, list, tag)
        .setBreadCrumbTitle(title)
        .addToBackStack(tag)
        .commit();
    }

    /**
     * Static so ContentList can push a subfolder; each entry is tagged with the folder id and
     * titled with its display name for the breadcrumbs.
     */
    static void openContentList(FragmentManager fm, DlnaFolderInfo folder) {
        String title = folder.getDisplayName();
        String tag = folder.getId();
        Fragment list = new ContentList().setArgs(title, folder);

        Logger.v("open %s (tag: %s)", title, tag);
        fm.beginTransaction()
        .replace(R.id.contentlist, list, tag)
        .setBreadCrumbTitle(title)
        .addToBackStack(tag)
        .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.v();

        // Without a rating the service is closed and the activity finished, and false suppresses
        // the menu; if closeService throws, finish is skipped as well.
        if (DlnaService.INSTANCE.getRating() == null) {
            Logger.v("BasicRating is null, so close app");
            try {
                DlnaService.INSTANCE.closeService();
                finish();
            } catch (DlnaServiceException ex) {
                // Ignore
            }
            return false;
        }

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int entryCount = getFragmentManager().getBackStackEntryCount();
        Logger.v(entryCount);
        // A menu is shown only while the back stack has entries.
        return entryCount > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        Logger.v("[%#08x] %s", item.getItemId(), item.getTitle());

        switch (item.getItemId()) {
        case R.id.action_settings:
            DlnaService.INSTANCE.stopLoading();
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
            break;
        case R.id.action_terms_and_conditions:
            showTermsAndConditionsDialog();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    /**
     * Wrapping the call in runOnUiThread lets any thread call this; on the UI thread it runs at
     * once.
     */
    private void invalidateOptionsMenuOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }
    
    private void showTermsAndConditionsDialog() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.terms_and_conditions_title)
        .setMessage(R.string.terms_and_conditions)
        .setPositiveButton(R.string.ok, null)
        .show();
    }
}
