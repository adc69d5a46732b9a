package jp.co.gartalin.fsdlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.gartalin.fsdlna.ui.dialog.WifiSetting;
import jp.co.gartalin.fsdlna.ui.player.Player;
import jp.co.gartalin.fsdlna.ui.settings.FirstSettings;
import jp.co.gartalin.fsdlna.ui.settings.UserSteps;

/**
 * The start command (not part of the test run): the host creates DlnaApp and starts Initializer
 * with ACTION_MAIN on the tablet, as a user does from the launcher. On a first start it walks
 * through the terms and the PIN (-Dpin, default 1234), then waits for the server list. With
 * -Dpath=Server/Folder/Video it then taps those rows in turn, a video last (the Player plays it
 * for a few seconds). With -Dwifi=off it shows the Wi-Fi dialog and presses -Dbutton (cancel,
 * exit or setting). Each screen it passes is printed and saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h552dp-land")
public class AppStart {

    @Test
    public void start() throws IOException {
        boolean wifi = !"off".equals(System.getProperty("wifi"));
        HostSupport.tablet(wifi);
        final Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        HostSupport.pump(500);
        if (!wifi) {
            wifiDialog(navigator, System.getProperty("button", "cancel"));
            return;
        }
        ShadowActivity.IntentForResult setup = shadowOf(navigator).getNextStartedActivityForResult();
        if (setup != null) {
            firstSettings(navigator, setup);
        }
        HostSupport.waitForRows(navigator);
        HostSupport.pump(3000);
        show(navigator.getWindow(), navigator, "start-serverlist.png");
        int step = 0;
        for (String name : System.getProperty("path", "").split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            HostSupport.tapRow(navigator, name);
            ShadowActivity.IntentForResult play = shadowOf(navigator).getNextStartedActivityForResult();
            if (play != null) {
                Player player = HostSupport.launch(Player.class, play.intent);
                HostSupport.pump(2500);
                show(player.getWindow(), player, "start-player.png");
                return;
            }
            HostSupport.waitForRows(navigator);
            HostSupport.pump(500);
            show(navigator.getWindow(), navigator, "start-" + (++step) + ".png");
        }
    }

    /** Shows the Wi-Fi dialog and presses its button as the user chooses. */
    private static void wifiDialog(Activity navigator, String button) throws IOException {
        DialogFragment fragment = (DialogFragment) navigator.getFragmentManager()
                .findFragmentByTag(WifiSetting.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        show(dialog.getWindow(), navigator, "start-wifi.png");
        int which = "exit".equals(button) ? DialogInterface.BUTTON_NEGATIVE
                : "setting".equals(button) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
        System.out.println("pressed: " + dialog.getButton(which).getText());
        dialog.getButton(which).performClick();
        HostSupport.pump(500);
        Intent next = shadowOf(navigator).getNextStartedActivity();
        System.out.println("dialog showing: " + dialog.isShowing() + ", app closing: " + navigator.isFinishing()
                + (next != null ? ", started: " + next.getComponent() : ""));
    }

    /** Agrees to the terms and sets the PIN twice, as a new user does. */
    private static void firstSettings(Activity navigator, ShadowActivity.IntentForResult setup)
            throws IOException {
        FirstSettings settings = HostSupport.launch(FirstSettings.class, setup.intent);
        show(settings.getWindow(), settings, "start-terms.png");
        View terms = UserSteps.page(settings, R.string.terms_and_conditions_title);
        terms.findViewById(R.id.yes).performClick();
        HostSupport.pump(200);
        String pin = System.getProperty("pin", "1234");
        View password = UserSteps.page(settings, R.string.password_setting_title);
        ((EditText) password.findViewById(R.id.new_password)).setText(pin);
        ((EditText) password.findViewById(R.id.confirm_password)).setText(pin);
        HostSupport.pump(200);
        show(settings.getWindow(), settings, "start-pin.png");
        password.findViewById(R.id.ok).performClick();
        HostSupport.pump(200);
        shadowOf(navigator).receiveResult(setup.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    /** Prints what the window shows and saves it as a PNG under target/. */
    private static void show(Window window, Activity activity, String file) throws IOException {
        View root = window.getDecorView();
        System.out.println("===== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        System.out.print(HostSupport.screenText(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", file);
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
        System.out.println("===== screenshot: " + out.getPath());
    }
}
