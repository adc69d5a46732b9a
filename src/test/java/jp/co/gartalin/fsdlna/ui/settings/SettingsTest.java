/*
 * Opens Settings from the navigator's options menu with a PIN already set, then changes the PIN,
 * the parental switch and age, and the quality. Each change is carried out only after the current
 * PIN is typed in the PIN dialog, even when the screen is recreated while the dialog shows. A
 * restart on a closed service then reads the values back.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.common.SettingPreferences;
import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;

/** Job 8: the settings from the navigator's menu, changed after the PIN and kept. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        // Closing the shared service after each test lets the next test's start open it anew.
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void menuSettingsChangeAfterThePinAndAreKept() throws Exception {
        HostSupport.tablet(true);
        UserSteps run = UserSteps.completed("1234");
        ContentsNavigator navigator = run.navigator();
        Resources res = navigator.getResources();
        // After setup, the menu shows parental control on, with the age 17 formatted into its
        // label.
        assertTrue(screen(navigator).contains(res.getString(R.string.menu_parental_enable, 17)));
        assertTrue(menu(navigator, R.id.action_terms_and_conditions));
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(res.getString(R.string.terms_and_conditions_title), shadowOf(terms).getTitle());
        assertEquals(res.getString(R.string.terms_and_conditions), shadowOf(terms).getMessage());
        terms.dismiss();

        assertTrue(menu(navigator, R.id.action_settings));
        // Settings is built from the intent the navigator started; the navigator is then paused
        // and stopped as the host does for a screen it covers.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class,
                HostSupport.nextStarted(navigator).intent).setup();
        run.mNavigator.pause().stop();
        Settings settings = controller.get();

        // A new PIN is taken only after the PIN in use: a wrong one is refused.
        View password = open(settings, R.string.password_setting_title);
        ((EditText) password.findViewById(R.id.new_password)).setText("5678");
        ((EditText) password.findViewById(R.id.confirm_password)).setText("5678");
        password.findViewById(R.id.ok).performClick();
        // OK asks for the current PIN; 0000 is refused with a toast and no change is made.
        UserSteps.enterPin(settings, "0000");
        assertTrue(ShadowToast.showedToast(res.getString(R.string.prompt_password_not_correct)));
        assertFalse(ShadowToast.showedToast(res.getString(R.string.toast_changed)));
        password.findViewById(R.id.ok).performClick();
        // A second OK with the PIN in use, 1234, carries out the change to 5678.
        UserSteps.enterPin(settings, "1234");
        assertEquals(res.getString(R.string.toast_changed), ShadowToast.getTextOfLatestToast());

        // Back leaves the page for the list of rows that open() searches.
        settings.onBackPressed();
        View parental = open(settings, R.string.parental_setting_title);
        Switch enabled = (Switch) parental.findViewById(R.id.switcher);
        NumberPicker age = (NumberPicker) parental.findViewById(R.id.age);
        assertTrue(enabled.isChecked());
        assertEquals(17, age.getValue());
        assertEquals(4, age.getMinValue());
        // The age is set while the picker is still enabled; switching off then disables the
        // picker, yet the age 12 is saved, as the restart shows.
        age.setValue(12);
        enabled.setChecked(false);
        assertFalse(age.isEnabled());
        // Clearing the toasts makes the check below see only a toast raised by this save.
        ShadowToast.reset();
        parental.findViewById(R.id.ok).performClick();
        assertEquals(res.getString(R.string.toast_changed), ShadowToast.getTextOfLatestToast());

        settings.onBackPressed();
        View quality = open(settings, R.string.quality_setting_title);
        RadioGroup choice = (RadioGroup) quality.findViewById(R.id.quality_group);
        // Quality starts at low, so picking high is a real change.
        assertEquals(R.id.quality_radio_low, choice.getCheckedRadioButtonId());
        choice.check(R.id.quality_radio_high);
        ShadowToast.reset();
        quality.findViewById(R.id.ok).performClick();
        assertEquals(res.getString(R.string.toast_changed), ShadowToast.getTextOfLatestToast());

        // The first back leaves the page and the second finishes Settings.
        settings.onBackPressed();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
        // Leaving Settings locks the rating again.
        assertTrue(DlnaService.INSTANCE.getRating().isLocked());
        run.mNavigator.restart().resume();
        assertTrue(screen(navigator).contains(res.getString(R.string.menu_parental_disable)));

        // The next start reads them back: the PIN, the parental switch and age, the quality.
        run.quit();
        DlnaService.INSTANCE.closeService();
        UserSteps.start().waitForServerList();
        // After the restart, parental control is off, the age is 12, the quality is high, and 5678
        // unlocks without a throw.
        assertFalse(DlnaService.INSTANCE.isRatingEnable());
        assertEquals(12, DlnaService.INSTANCE.getRatingAge());
        assertEquals(SettingPreferences.Quality.QUALITY_HIGH, SettingPreferences.INSTANCE.getQuality());
        DlnaService.INSTANCE.unlockRating("5678");
    }

    /** The PIN dialog of a settings screen recreated while it shows still carries out the change. */
    @Test
    public void pinDialogActsAfterTheScreenIsRecreated() throws Exception {
        HostSupport.tablet(true);
        UserSteps run = UserSteps.completed("1234");
        assertTrue(menu(run.navigator(), R.id.action_settings));
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class,
                HostSupport.nextStarted(run.navigator()).intent).setup();
        View parental = open(controller.get(), R.string.parental_setting_title);
        ((Switch) parental.findViewById(R.id.switcher)).setChecked(false);
        parental.findViewById(R.id.ok).performClick();
        // The activity is rebuilt while the PIN dialog shows, and enterPin finds the dialog
        // fragment by tag on the new instance, so the change must still go through it.
        controller.recreate();
        UserSteps.enterPin(controller.get(), "1234");
        assertEquals(controller.get().getString(R.string.toast_changed),
                ShadowToast.getTextOfLatestToast());
        // The switch turned off before the rebuild is what got saved.
        assertFalse(DlnaService.INSTANCE.isRatingEnable());
    }

    /** Picks a settings row by its title, as a user taps it, and returns the page shown. */
    private static View open(Settings settings, int title) {
        // The pump lets the list lay out its rows, since only rows that are children of the
        // ListView can be matched.
        HostSupport.pump(50);
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.title);
            if (settings.getString(title).equals(text.getText().toString())) {
                // Child indexes count from the first visible row, so the position adds it: with
                // the list scrolled by 2, child 1 is position 3.
                int position = rows.getFirstVisiblePosition() + i;
                rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
            }
        }
        HostSupport.pump(50);
        // The page is looked up by the same title id and must be on screen.
        View page = UserSteps.page(settings, title);
        assertTrue(page.isShown());
        return page;
    }

    /** Picks an item of the navigator's options menu (the action bar's menu). */
    private static boolean menu(ContentsNavigator navigator, int id) {
        // The item is performed on the options panel as a menu tap; the result says whether the
        // activity handled it.
        boolean done = navigator.getWindow().performPanelIdentifierAction(
                Window.FEATURE_OPTIONS_PANEL, id, 0);
        HostSupport.pump(50);
        return done;
    }

    private static String screen(ContentsNavigator navigator) {
        // The pump lets pending work run before text is collected from the whole window.
        HostSupport.pump(100);
        return HostSupport.screenText(navigator.getWindow().getDecorView());
    }
}
