package jp.co.gartalin.fsdlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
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

import jp.co.gartalin.fsdlna.ui.settings.FirstSettings;

/**
 * The start command (not part of the test run): the host creates DlnaApp and starts Initializer
 * with ACTION_MAIN on the tablet, as a user does from the launcher. On a first start it walks
 * through the terms and the PIN (-Dpin, default 1234), then waits for the server list. Each screen
 * it passes is printed and saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h552dp-land")
public class AppStart {

    @Test
    public void start() throws IOException {
        HostSupport.tablet(true);
        final Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        HostSupport.pump(500);
        ShadowActivity.IntentForResult setup = shadowOf(navigator).getNextStartedActivityForResult();
        if (setup != null) {
            firstSettings(navigator, setup);
        }
        HostSupport.waitForServerList(navigator);
        HostSupport.pump(3000);
        show(navigator, "start-serverlist.png");
    }

    /** Agrees to the terms and sets the PIN twice, as a new user does. */
    private static void firstSettings(Activity navigator, ShadowActivity.IntentForResult setup)
            throws IOException {
        FirstSettings settings = HostSupport.launch(FirstSettings.class, setup.intent);
        show(settings, "start-terms.png");
        View terms = settings.getFragmentManager().findFragmentById(R.string.terms_and_conditions_title).getView();
        terms.findViewById(R.id.yes).performClick();
        HostSupport.pump(200);
        String pin = System.getProperty("pin", "1234");
        View password = settings.getFragmentManager().findFragmentById(R.string.password_setting_title).getView();
        ((EditText) password.findViewById(R.id.new_password)).setText(pin);
        ((EditText) password.findViewById(R.id.confirm_password)).setText(pin);
        HostSupport.pump(200);
        show(settings, "start-pin.png");
        password.findViewById(R.id.ok).performClick();
        HostSupport.pump(200);
        shadowOf(navigator).receiveResult(setup.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    /** Prints what the screen shows and saves it as a PNG under target/. */
    private static void show(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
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
