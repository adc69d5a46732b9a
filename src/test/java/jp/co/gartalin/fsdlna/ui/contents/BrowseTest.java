/*
 * Drives the browse screens through Robolectric: the navigator starts from the launcher, the
 * server list is refreshed, a server and then a folder are tapped, and the clips are refreshed.
 * The service is then closed and reopened to check that it comes back to the same server and
 * folder, and Back is used to walk out level by level. The BackKey shadow is what lets Back pop
 * the fragment back stack. The helpers read whatever list fragment sits in R.id.contentlist
 * through its adapter: shows waits for given rows, tap clicks one by name, and refresh picks the
 * menu item.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;

/** Jobs 3 and 4: the server list, browsing a server's folders, and the server and folder last used. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseTest.BackKey.class)
public class BrowseTest {

    /**
     * Robolectric's Activity shadow finishes the activity on Back; the framework pops the fragment
     * back stack first. This shadow runs the framework's own onBackPressed.
     */
    @Implements(Activity.class)
    public static class BackKey extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow stands in for, so the framework method can
         * be called on it.
         */
        @RealObject
        private Activity mActivity;

        @Implementation
        @Override
        protected void onBackPressed() {
            // The @Direct reflector reaches Activity's real onBackPressed; calling
            // mActivity.onBackPressed() instead would be routed back to this shadow.
            reflector(Framework.class, mActivity).onBackPressed();
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            void onBackPressed();
        }
    }

    @After
    public void tearDown() throws Exception {
        // DlnaService.INSTANCE is one shared object, so every test closes it to leave nothing open
        // for the next test.
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void serverThenFolderListsTheClipsAndTheNextOpenReturnsThere() throws Exception {
        HostSupport.tablet(true);
        Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        shows(navigator, ServerList.class, "TestRecorder");
        // Refreshing the server list must still end with TestRecorder shown, and the wait after it
        // returns the fragment that is current after the refresh.
        refresh(navigator);
        ListFragment list = shows(navigator, ServerList.class, "TestRecorder");

        tap(list, "TestRecorder");
        list = shows(navigator, ContentList.class, "anime", "drama");
        tap(list, "anime");
        String[] clips = { "clip1 00:00:06 17.6KB", "clip2 00:00:04 11.9KB" };
        shows(navigator, ContentList.class, clips);
        Object before = DlnaService.INSTANCE.getContentList();
        refresh(navigator);
        shows(navigator, ContentList.class, clips);
        // The refresh must replace the service's content list with a new object, not just redraw
        // the old one.
        assertNotSame(before, DlnaService.INSTANCE.getContentList());

        // Closed and opened again, the service comes back to that server and folder.
        navigator.finish();
        DlnaService.INSTANCE.closeService();
        DlnaService.INSTANCE.openService(RuntimeEnvironment.getApplication());
        // These are read right after the reopen with no navigation, so they can only come from
        // what the service kept across the close.
        assertEquals("TestRecorder", DlnaService.INSTANCE.getCurrentServer().getDisplayName());
        List<String> path = new ArrayList<String>();
        for (DlnaFolderInfo folder : DlnaService.INSTANCE.getCurrentPath()) {
            path.add(folder.getDisplayName());
        }
        // The path starts at the server's root folder, which shows the server's name, followed by
        // the folder that was opened.
        assertEquals(Arrays.asList("TestRecorder", "anime"), path);

        // Started directly rather than from the launcher, the navigator must open at the saved
        // folder's clips.
        navigator = HostSupport.launch(ContentsNavigator.class, new Intent());
        shows(navigator, ContentList.class, clips);
        // With BackKey in place, each Back pops one level: clips, then folders, then servers, and
        // the last Back finishes the activity.
        navigator.onBackPressed();
        shows(navigator, ContentList.class, "anime", "drama");
        navigator.onBackPressed();
        shows(navigator, ServerList.class, "TestRecorder");
        navigator.onBackPressed();
        assertTrue(navigator.isFinishing());
    }

    /** Waits until the list on top is of the class and its rows read as the texts (each row's words joined). */
    private static ListFragment shows(final Activity navigator, final Class<?> cls, final String... rows) {
        // A one-element array lets the anonymous Callable hand the matched fragment back out.
        final ListFragment[] shown = new ListFragment[1];
        final List<String> seen = new ArrayList<String>();
        try {
            HostSupport.waitFor(cls.getSimpleName() + " " + Arrays.toString(rows), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Fragment top = navigator.getFragmentManager().findFragmentById(R.id.contentlist);
                    // A fragment of another class, one without a view or one not yet resumed
                    // counts as not shown yet, so polling goes on.
                    if (!cls.isInstance(top) || top.getView() == null || !top.isResumed()) {
                        return false;
                    }
                    shown[0] = (ListFragment) top;
                    seen.clear();
                    seen.addAll(rowTexts(shown[0]));
                    // The server list also holds the tablet's own server.
                    return cls == ServerList.class ? seen.containsAll(Arrays.asList(rows))
                            : seen.equals(Arrays.asList(rows));
                }
            });
        } catch (AssertionError e) {
            // The wait's own message is extended with the rows last read, so a failure shows what
            // was actually on screen.
            throw new AssertionError(e.getMessage() + ", saw " + seen);
        }
        return shown[0];
    }

    private static List<String> rowTexts(ListFragment fragment) {
        ListView view = fragment.getListView();
        ListAdapter adapter = fragment.getListAdapter();
        List<String> result = new ArrayList<String>();
        // A list that has no adapter yet reads as no rows, so shows keeps waiting instead of
        // failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as convertView makes the adapter build a fresh row view for each
            // position.
            String row = HostSupport.screenText(adapter.getView(i, null, view)).trim();
            // The date comes from the clip file's time on this machine: only name, duration and size are compared.
            result.add(row.replaceAll("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\n", "").replace('\n', ' '));
        }
        return result;
    }

    /** Taps the row showing the name. */
    private static void tap(ListFragment fragment, String name) {
        ListView view = fragment.getListView();
        ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched on the item's display name, not on the row text, so the duration
            // and size shown on the row do not matter.
            if (name.equals(((DlnaInfo) adapter.getItem(i)).getDisplayName())) {
                View row = adapter.getView(i, null, view);
                // A disabled row would ignore the click, so the test fails here instead of waiting
                // for a screen that never comes.
                assertTrue(name + " can be tapped", adapter.isEnabled(i));
                view.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Chooses the options menu's refresh item, as a user does. */
    private static void refresh(Activity navigator) {
        Menu menu = new RoboMenu(navigator);
        // The activity fills the RoboMenu with its own options menu; only then can the refresh
        // item be found and selected.
        navigator.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        navigator.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_refresh));
    }
}
