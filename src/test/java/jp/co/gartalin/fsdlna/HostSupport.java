package jp.co.gartalin.fsdlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.android.server.IHwKeyStoreService;
import com.huawei.android.server.KeyStoreServiceStandIn;
import com.pv.twonky.dtcpu.DTCPUWrapper;
import com.pv.twonky.localserver.impl.TwonkyLocalServerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaFolderInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaObjectInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServerInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.ListObserver;
import jp.co.gartalin.fsdlna.logic.ObservableList;

/**
 * The host side of the tablet for the tests and the start: its identity, its Wi-Fi, its key store
 * service, and the launcher that follows the app from one activity to the next.
 */
public final class HostSupport {

    /** How long a step of the app may take (the service open, a Browse, a download). */
    public static final long STEP_MS = 20000;

    private HostSupport() {
    }

    /**
     * Sets up the host as the tablet: the identity DlnaApp checks, the device id DTCPUtility hashes,
     * the external storage's Android/data folder, Wi-Fi on or off, and the key store service registered as the tablet does at boot.
     */
    public static void tablet(boolean wifiOn) {
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "MediaPad 7 Youth");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "MediaPad 7 Youth C364B001");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        // Each start of the app is a new process on the tablet: statics made for an earlier
        // application of this JVM start over.
        TwonkyLocalServerImpl.SHARE_PATHS[0] = Environment.getExternalStorageDirectory().getAbsolutePath();
        ReflectionHelpers.setStaticField(DTCPUWrapper.class, "sInstance", null);
        wifi(wifiOn);
        registerKeyStore();
    }

    /** Registers a new, empty key store service with the host's service manager, as at boot. */
    public static KeyStoreServiceStandIn registerKeyStore() {
        KeyStoreServiceStandIn store = new KeyStoreServiceStandIn();
        ShadowServiceManager.addBinderService("HwKeyStoreService", IHwKeyStoreService.class, store);
        return store;
    }

    /** Turns Wi-Fi on with a working link, or off. */
    public static void wifi(boolean on) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(on);
        WifiInfo info = wm.getConnectionInfo();
        ReflectionHelpers.callInstanceMethod(info, "setLinkSpeed",
                ReflectionHelpers.ClassParameter.from(int.class, on ? 65 : -1));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Runs the main looper until the condition holds; fails after STEP_MS. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + STEP_MS;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given time, letting the app's threads work. */
    public static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity starts another one and returns that start. */
    public static ShadowActivity.IntentForResult nextStarted(final Activity from) {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("an activity started by " + from, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Creates, starts and shows the activity of the intent, as the host does. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Follows a start of the app from the launcher: Initializer, then the activity it opens. */
    public static Activity startFromLauncher(Intent intent) {
        Initializer initializer = launch(Initializer.class, intent);
        Intent next = nextStarted(initializer).intent;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName());
            return launch(cls, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the navigator's list shows its first rows. */
    public static void waitForRows(final Activity navigator) {
        waitFor("the server list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListFragment list = list(navigator);
                return list != null && list.getListAdapter() != null && !list.getListAdapter().isEmpty();
            }
        });
    }

    /** Waits until the navigator's list shows a row with the name, and returns its position. */
    public static int row(final Activity navigator, final String name) {
        final int[] row = new int[1];
        waitFor("a row " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListFragment list = list(navigator);
                ListAdapter adapter = list != null && list.getView() != null ? list.getListAdapter() : null;
                row[0] = -1;
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (name.equals(((DlnaInfo) adapter.getItem(i)).getDisplayName())) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        return row[0];
    }

    /** Taps the row of the navigator's list that shows the name, once it is there. */
    public static void tapRow(Activity navigator, String name) {
        int position = row(navigator, name);
        ListView rows = list(navigator).getListView();
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position,
                rows.getItemIdAtPosition(position));
        pump(100);
    }

    /** @return the list fragment the navigator shows, or null */
    public static ListFragment list(Activity navigator) {
        Object list = navigator.getFragmentManager().findFragmentById(R.id.contentlist);
        return list instanceof ListFragment ? (ListFragment) list : null;
    }

    /** @return the server of that name, or (null) the tablet's own server; null when not listed */
    public static DlnaServerInfo server(String name) {
        for (DlnaServerInfo info : new ArrayList<DlnaServerInfo>(DlnaService.INSTANCE.getServerList())) {
            if (name == null ? info.isInternalDevice() : name.equals(info.getDisplayName())) {
                return info;
            }
        }
        return null;
    }

    /** Opens a server's root or a folder through the service and returns its entries once loaded. */
    public static List<DlnaObjectInfo> open(DlnaInfo folder) throws DlnaServiceException {
        if (folder instanceof DlnaServerInfo) {
            DlnaService.INSTANCE.setCurrentServerRoot((DlnaServerInfo) folder, false);
        } else {
            DlnaService.INSTANCE.setCurrentFolder((DlnaFolderInfo) folder, false);
        }
        ObservableList<DlnaObjectInfo> list = DlnaService.INSTANCE.getContentList();
        final AtomicBoolean loaded = new AtomicBoolean();
        ListObserver<DlnaObjectInfo> observer = new ListObserver<DlnaObjectInfo>() {
            @Override
            public void listUpdated(List<DlnaObjectInfo> elements, int size) {
                loaded.set(true);
            }

            @Override
            public void listDestroyed(List<DlnaObjectInfo> elements) {
            }
        };
        list.addObserver(observer);
        waitFor("the entries of " + folder, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.get();
            }
        });
        List<DlnaObjectInfo> entries = new ArrayList<DlnaObjectInfo>(list);
        list.removeObserver(observer);
        return entries;
    }

    /** The texts a user sees in the view tree, one a line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
