/*
 * Checks the Wi-Fi dialog (WifiSetting) on the navigator. After HostSupport.tablet(false),
 * starting from the launcher shows the dialog. Cancel keeps the app open and sets a flag in the
 * service, which a Wi-Fi network broadcast must later clear. Setting starts the system Wi-Fi
 * settings in a new task. A video tapped with Wi-Fi off shows the dialog instead of starting
 * Player, and Exit then finishes the navigator. dialog, press and started wait for the dialog,
 * click its labelled buttons and drain the started intents.
 */
package jp.co.gartalin.fsdlna.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.HostSupport;
import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.ui.player.Player;

/** Job 9: the Wi-Fi check (WifiSetting) and the SDK's Wi-Fi change call (onWifiStateChanged). */
@RunWith(RobolectricTestRunner.class)
public class WifiCheckTest {

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void wifiOffShowsTheDialogCancelKeepsTheAppUntilALinkComesUp() {
        HostSupport.tablet(false);
        Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = dialog(navigator);
        String text = HostSupport.screenText(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains(navigator.getString(R.string.wifi_setting_title)));
        assertTrue(text, text.contains(navigator.getString(R.string.wifi_setting_message)));
        // Exit is the negative button and Setting the neutral one; press checks that the positive
        // button is Cancel.
        assertEquals(navigator.getString(R.string.exit),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(navigator.getString(R.string.setting),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE, R.string.cancel);
        assertFalse(dialog.isShowing());
        assertFalse(navigator.isFinishing());
        // The cancel is kept in the service as well as closing the dialog.
        assertTrue(DlnaService.INSTANCE.isWifiSettingCanceled());

        // The Wi-Fi broadcast is sent only once the service has found TestRecorder.
        HostSupport.waitFor("the service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HostSupport.server("TestRecorder") != null;
            }
        });
        // The system switches Wi-Fi on and tells of the network it joined.
        HostSupport.wifi(true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // The cancel flag has to clear by itself after the network broadcast.
        HostSupport.waitFor("the cancel to be forgotten", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DlnaService.INSTANCE.isWifiSettingCanceled();
            }
        });
    }

    @Test
    public void settingsStartsTheWifiSettingsScreen() {
        HostSupport.tablet(false);
        Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        press(dialog(navigator), DialogInterface.BUTTON_NEUTRAL, R.string.setting);
        Intent settings = null;
        // Only an intent for the system WifiSettingsActivity counts, and any other started intent
        // is skipped.
        for (Intent i : started(navigator)) {
            if (new ComponentName("com.android.settings",
                    "com.android.settings.Settings$WifiSettingsActivity").equals(i.getComponent())) {
                settings = i;
            }
        }
        // The settings screen must be started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(settings != null && (settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(navigator.isFinishing());
    }

    @Test
    public void aVideoTapWithoutWifiShowsTheDialogInsteadOfPlayingAndExitCloses() {
        HostSupport.tablet(true);
        Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        HostSupport.tapRow(navigator, "TestRecorder");
        HostSupport.tapRow(navigator, "anime");
        HostSupport.row(navigator, "clip1");
        // The intents started during the earlier taps are drained here, so the check below sees
        // only what the clip tap started.
        started(navigator);
        HostSupport.wifi(false);
        HostSupport.tapRow(navigator, "clip1");
        AlertDialog dialog = dialog(navigator);
        for (Intent i : started(navigator)) {
            // No intent started by the clip tap may name Player.
            assertFalse(i.toString(), Player.class.getName().equals(i.getComponent().getClassName()));
        }
        press(dialog, DialogInterface.BUTTON_NEGATIVE, R.string.exit);
        assertTrue(navigator.isFinishing());
    }

    /** Waits for the Wi-Fi dialog on the screen. */
    private static AlertDialog dialog(final Activity activity) {
        final AlertDialog[] shown = new AlertDialog[1];
        HostSupport.waitFor("the Wi-Fi dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog is found by its fragment tag, WifiSetting's simple name; with no
                // fragment, or a dialog not yet showing, polling continues.
                DialogFragment f = (DialogFragment) activity.getFragmentManager()
                        .findFragmentByTag(WifiSetting.class.getSimpleName());
                shown[0] = f != null ? (AlertDialog) f.getDialog() : null;
                return shown[0] != null && shown[0].isShowing();
            }
        });
        return shown[0];
    }

    private static void press(AlertDialog dialog, int which, int label) {
        // The button's label is checked before the click, so pressing the wrong button fails at
        // once.
        assertEquals(dialog.getContext().getString(label), dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        // HostSupport.pump(100) runs after the click, before the caller checks the dialog, the
        // activity or the service.
        HostSupport.pump(100);
    }

    /** @return the activities started since the last call */
    private static List<Intent> started(Activity activity) {
        List<Intent> out = new ArrayList<Intent>();
        // getNextStartedActivity removes each intent it returns, so each call returns only intents
        // started since the last one.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null;
                i = shadowOf(activity).getNextStartedActivity()) {
            out.add(i);
        }
        return out;
    }
}
