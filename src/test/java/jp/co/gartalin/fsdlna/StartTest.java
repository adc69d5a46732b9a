package jp.co.gartalin.fsdlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.ui.contents.ContentsNavigator;
import jp.co.gartalin.fsdlna.ui.contents.ServerList;

/** Job 1: the start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        DlnaService.INSTANCE.closeService();
    }

    @Test
    public void launcherOpensTheServiceAndTheServerList() {
        HostSupport.tablet(true);
        final Activity navigator = HostSupport.startFromLauncher(new Intent(Intent.ACTION_MAIN));
        assertTrue(navigator instanceof ContentsNavigator);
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
        assertEquals(null, shadowOf(initializer).getNextStartedActivity());
    }
}
