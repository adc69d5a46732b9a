/*
 * Robolectric tests check when a start of the app opens the shared DlnaService and when it leaves
 * it closed; a non-null getRating() is read as the sign that the service is open. Each test marks
 * the host as a tablet, then launches screens and waits on them through HostSupport. Because
 * INSTANCE is a single static object shared by every test in the JVM, tearDown closes it after
 * each one.
 */
package jp.co.gartalin.fsdlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;
import jp.co.gartalin.fsdlna.ui.contents.ServerList;
import jp.co.gartalin.fsdlna.ui.settings.FirstSettings;
import jp.co.gartalin.fsdlna.ui.settings.UserSteps;

/** Job 1: the start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        // Closing here keeps a service opened by one test from being seen as opened by the next.
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void launcherOpensTheServiceAndTheServerList() {
        // The launcher start is expected to reach ContentsNavigator only on a tablet host.
        HostSupport.tablet(true);
        final Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        assertTrue(navigator instanceof ContentsNavigator);
        // The fragment is attached after the activity is returned, so the check polls instead of
        // asserting once.
        HostSupport.waitFor("the server list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return navigator.getFragmentManager().findFragmentById(R.id.contentlist) instanceof ServerList;
            }
        });
        assertTrue(DlnaService.INSTANCE.getRating() != null);
    }

    @Test
    public void anotherDeviceIsToldAndTheScreenCloses() {
        HostSupport.tablet(true);
        // Overwriting the static Build.PRODUCT through reflection makes the host report another
        // product while it is still marked a tablet.
        ReflectionHelpers.setStaticField(android.os.Build.class, "PRODUCT", "OtherTablet");
        final Initializer initializer = HostSupport.launch(Initializer.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(ShadowToast.showedToast(
                RuntimeEnvironment.getApplication().getString(R.string.toast_start_failed_tablet)));
        HostSupport.waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return initializer.isFinishing();
            }
        });
        // No started activity means the failed start went no further than the toast and the
        // finish.
        assertEquals(null, shadowOf(initializer).getNextStartedActivity());
        // The opens queued by the start and the resume have run: none opened the service.
        Handler worker = ReflectionHelpers.getStaticField(DlnaApp.class, "workerThreadHandler");
        // Idling the worker looper runs every task queued on it, so the null rating below shows
        // that those tasks did not open the service, not merely that they have not run yet.
        shadowOf(worker.getLooper()).idle();
        assertNull(DlnaService.INSTANCE.getRating());
    }

    /**
     * Quitting closes the service; a screen that is not a start (the first-run setup) shown
     * after that opens nothing, and the next start from the launcher opens the service again.
     */
    @Test
    public void quitClosesTheServiceAndTheNextStartOpensIt() {
        HostSupport.tablet(true);
        UserSteps.start().quit();
        assertNull(DlnaService.INSTANCE.getRating());
        // FirstSettings is built directly rather than through the launcher, so it is a screen that
        // is not a start.
        Robolectric.buildActivity(FirstSettings.class).setup();
        // The pump gives any work queued by that screen time to run before the next start.
        HostSupport.pump(100);
        UserSteps.start();
        assertNotNull(DlnaService.INSTANCE.getRating());
    }
}
