/*
 * Drives the first-run setup that the navigator starts for a result. One test agrees, types the
 * PIN twice, then starts again on a closed service to check that no setup is asked and only the
 * new PIN unlocks the rating. Another declines and checks that the setup stays pending, and a
 * third checks PasswordValidator.compare on pairs of entries.
 */
package jp.co.gartalin.fsdlna.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaRatingException;

/** Job 2: the first-run setup (terms, then the PIN typed twice). */
@RunWith(RobolectricTestRunner.class)
public class FirstSettingsTest {

    @After
    public void tearDown() throws Exception {
        // Closing the shared service after each test keeps one test's service state out of the
        // next.
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void firstStartAgreesSetsThePinAndIsNotAskedAgain() throws Exception {
        HostSupport.tablet(true);
        UserSteps run = UserSteps.start();
        // The navigator's first act is to start the setup for a result; its request code is
        // checked and its intent launches the setup screen.
        ShadowActivity.IntentForResult setup = HostSupport.nextStarted(run.navigator());
        assertEquals(FirstSettings.REQUEST_FIRSTSETTING, setup.requestCode);
        FirstSettings settings = HostSupport.launch(FirstSettings.class, setup.intent);
        Resources res = settings.getResources();
        // Only the terms page is on screen at first: the terms text is there and the PIN prompt is
        // not.
        String screen = HostSupport.screenText(settings.getWindow().getDecorView());
        assertTrue(screen.contains(res.getString(R.string.terms_and_conditions)));
        assertFalse(screen.contains(res.getString(R.string.prompt_enter_password)));
        // The header list holds both steps and checks the one shown.
        assertEquals(2, settings.getListAdapter().getCount());
        assertEquals(0, settings.getListView().getCheckedItemPosition());

        // Agreeing moves to the PIN page, and the header list's check moves from step 0 to step 1.
        UserSteps.page(settings, R.string.terms_and_conditions_title).findViewById(R.id.yes).performClick();
        View password = UserSteps.page(settings, R.string.password_setting_title);
        assertTrue(password.isShown());
        assertEquals(1, settings.getListView().getCheckedItemPosition());
        EditText first = (EditText) password.findViewById(R.id.new_password);
        EditText second = (EditText) password.findViewById(R.id.confirm_password);
        View ok = password.findViewById(R.id.ok);
        // The hint follows each entry: three digits keep confirm and OK off, four digits with a
        // different second entry turn confirm on, and equal entries turn OK on and tick the hint
        // box.
        assertHint(password, R.string.prompt_enter_password, false, false);
        first.setText("123");
        assertHint(password, R.string.prompt_not_enough_default_password, false, false);
        first.setText("4321");
        second.setText("4312");
        assertHint(password, R.string.prompt_not_match_password, true, false);
        second.setText("4321");
        assertHint(password, R.string.prompt_match_password, true, true);
        ok.performClick();
        // OK ends the setup with RESULT_OK; once the navigator gets it, it stays open, unlike
        // after a decline.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        run.returnResult(setup, settings);
        assertFalse(run.navigator().isFinishing());
        run.waitForServerList();

        // The next start (a new process: the service opens again from the saved files) goes
        // straight to the servers, and the PIN set here unlocks the rating.
        run.quit();
        // Closing the service before start() makes it open again, so what is checked below must
        // come from what the setup saved.
        DlnaService.INSTANCE.closeService();
        UserSteps next = UserSteps.start();
        next.waitForServerList();
        // The pump gives the navigator time to start a setup, so the null below means it asked for
        // none.
        HostSupport.pump(200);
        assertNull(shadowOf(next.navigator()).getNextStartedActivityForResult());
        assertFalse(DlnaService.INSTANCE.isFirstSetting() || DlnaService.INSTANCE.needEula());
        // Reaching the AssertionError means 0000 was accepted; a refusal throws
        // DlnaRatingException.
        try {
            DlnaService.INSTANCE.unlockRating("0000");
            throw new AssertionError("the first PIN still unlocks");
        } catch (DlnaRatingException expected) {
            // the default PIN is gone
        }
        DlnaService.INSTANCE.unlockRating("4321");
    }

    @Test
    public void declineQuitsAndSavesNothing() throws Exception {
        HostSupport.tablet(true);
        UserSteps run = UserSteps.start();
        ShadowActivity.IntentForResult setup = HostSupport.nextStarted(run.navigator());
        FirstSettings settings = HostSupport.launch(FirstSettings.class, setup.intent);
        UserSteps.page(settings, R.string.terms_and_conditions_title).findViewById(R.id.no).performClick();
        assertTrue(settings.isFinishing());
        run.returnResult(setup, settings);
        // After a decline the navigator finishes too, and the service still reports both the first
        // setting and the terms as pending.
        assertTrue(run.navigator().isFinishing());
        assertTrue(DlnaService.INSTANCE.isFirstSetting() && DlnaService.INSTANCE.needEula());
    }

    /** The PIN rule: exactly four digits, and the second entry equal to the first. */
    @Test
    public void pinIsFourDigitsTypedTwiceAlike() {
        // The result is 0 for a valid matching pair and -1 when the first entry is not four
        // digits, whatever the second (123 against 1234). It is 1 when the first is valid but the
        // second is empty or differs (1234 against 1243).
        assertEquals(0, compare("0123", "0123"));
        assertEquals(-1, compare("", ""));
        assertEquals(-1, compare("123", "123"));
        assertEquals(-1, compare("12345", "12345"));
        assertEquals(-1, compare("12a4", "12a4"));
        assertEquals(-1, compare("123", "1234"));
        assertEquals(1, compare("1234", ""));
        assertEquals(1, compare("1234", "1243"));
    }

    /**
     * compare takes EditText views, so each string is set into a view made on the application
     * context.
     */
    private static int compare(String first, String second) {
        EditText lhs = new EditText(RuntimeEnvironment.getApplication());
        EditText rhs = new EditText(RuntimeEnvironment.getApplication());
        lhs.setText(first);
        rhs.setText(second);
        return PasswordValidator.compare(lhs, rhs);
    }

    /**
     * The hint box's text must match the expected string; its tick and the OK button both follow
     * okEnabled.
     */
    private static void assertHint(View page, int hint, boolean confirmEnabled, boolean okEnabled) {
        CheckBox mark = (CheckBox) page.findViewById(R.id.edit_hint);
        assertEquals(page.getResources().getString(hint), mark.getText().toString());
        assertEquals(okEnabled, mark.isChecked());
        assertEquals(confirmEnabled, page.findViewById(R.id.confirm_password).isEnabled());
        assertEquals(okEnabled, page.findViewById(R.id.ok).isEnabled());
    }
}
