package jp.co.gartalin.fsdlna.ui.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.Initializer;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;
import jp.co.gartalin.fsdlna.ui.dialog.PasswordConfirm;

/**
 * Test steps (not a test): a start from the launcher on the tablet, kept as controllers so that a
 * test can also quit the app as a user does; the first-run setup walked as a new user walks it;
 * the PIN typed into the PIN dialog.
 */
public final class UserSteps {

    public final ActivityController<Initializer> mInitializer;
    public final ActivityController<ContentsNavigator> mNavigator;
    private final Intent mNavigatorIntent;

    private UserSteps(ActivityController<Initializer> initializer, Intent navigatorIntent) {
        mInitializer = initializer;
        mNavigatorIntent = navigatorIntent;
        mNavigator = Robolectric.buildActivity(ContentsNavigator.class, navigatorIntent).setup();
    }

    /** Starts Initializer with ACTION_MAIN and the navigator it opens. */
    public static UserSteps start() {
        ActivityController<Initializer> initializer = Robolectric.buildActivity(Initializer.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        return new UserSteps(initializer, HostSupport.nextStarted(initializer.get()).intent);
    }

    /** A first start that agrees to the terms and sets the PIN; the navigator then shows the servers. */
    public static UserSteps completed(String pin) {
        UserSteps run = start();
        ShadowActivity.IntentForResult setup = HostSupport.nextStarted(run.navigator());
        FirstSettings settings = HostSupport.launch(FirstSettings.class, setup.intent);
        page(settings, R.string.terms_and_conditions_title).findViewById(R.id.yes).performClick();
        View password = page(settings, R.string.password_setting_title);
        ((EditText) password.findViewById(R.id.new_password)).setText(pin);
        ((EditText) password.findViewById(R.id.confirm_password)).setText(pin);
        password.findViewById(R.id.ok).performClick();
        run.returnResult(setup, settings);
        run.waitForServerList();
        return run;
    }

    public ContentsNavigator navigator() {
        return mNavigator.get();
    }

    /** Hands the result of a screen the navigator started back to it, as the host does. */
    public void returnResult(ShadowActivity.IntentForResult started, Activity child) {
        shadowOf(navigator()).receiveResult(started.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** Waits until the navigator shows a list with rows. */
    public void waitForServerList() {
        HostSupport.waitForRows(navigator());
    }

    /** Quits as a user does: back on the server list, then the host ends both screens. */
    public void quit() {
        navigator().onBackPressed();
        assertTrue(navigator().isFinishing());
        shadowOf(mInitializer.get()).receiveResult(mNavigatorIntent,
                shadowOf(navigator()).getResultCode(), shadowOf(navigator()).getResultIntent());
        mNavigator.pause().stop().destroy();
        mInitializer.pause().stop().destroy();
        HostSupport.pump(100);
    }

    /** Types the PIN into the open PIN dialog of the screen and taps OK. */
    public static void enterPin(Activity host, String pin) {
        HostSupport.pump(50);
        DialogFragment confirm = (DialogFragment) host.getFragmentManager().findFragmentByTag(
                PasswordConfirm.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) confirm.getDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostSupport.pump(50);
    }

    /** @return the view of a setup page, found by its flipper id */
    public static View page(Activity settings, int id) {
        return settings.getFragmentManager().findFragmentById(id).getView();
    }
}
