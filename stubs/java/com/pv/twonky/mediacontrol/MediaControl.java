// Stand-in for the outside DLNA SDK's MediaControl: the SDK's entry point (init, start/stop, contexts, local server).
package com.pv.twonky.mediacontrol;

import android.content.Context;

import com.pv.twonky.downloadmanager.DMHelper;
import com.pv.twonky.dtcpu.DTCPUWrapper;
import com.pv.twonky.localserver.LocalServer;
import com.pv.twonky.localserver.LocalServerAdapter;
import com.pv.twonky.localserver.LocalServerListener;
import com.pv.twonky.localserver.impl.TwonkyLocalServerImpl;
import com.pv.twonky.mediacontrol.impl.MediaControlDelegate;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.util.Log;
import com.pv.wifi.PVWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Entry point of the SDK (static only). {@link #init(Context)} brings up the platform helpers,
 * the DTCP wrapper and the embedded media server; {@link #start(Context, MediaControlSettings)}
 * starts that server and server discovery; {@link #stop()} ends both.
 */
public final class MediaControl {

    private static final String TAG = "MediaControl";

    /** Run state of the control point. */
    public enum RunState {
        STOPPED, RUNNING
    }

    private static final List<MediaControlStatusListener> sStateListeners =
            new ArrayList<MediaControlStatusListener>();
    private static TwonkyLocalServerImpl sMediaServer;
    private static DMHelper sDMHelper;
    private static boolean sRunning;

    /** Makes discovery look again when the local server has started. */
    private static final LocalServerListener sLocalServerWatcher = new LocalServerAdapter() {
        @Override
        public void onLocalServerStarted(LocalServer localServer) {
            ServerRegistry.rescan();
        }

        @Override
        public void onLocalServerStopping(LocalServer localServer) {
            ServerRegistry.rescan();
        }
    };

    /** Tells the state listeners of Wi-Fi network changes, on a thread of the SDK. */
    private static final PVWifiManager.Observer sWifiWatcher = new PVWifiManager.Observer() {
        @Override
        public void onNetworkChanged(String ssid, String bssid) {
            final List<MediaControlStatusListener> listeners = stateListeners();
            postEvent(new Runnable() {
                @Override
                public void run() {
                    for (MediaControlStatusListener l : listeners) {
                        l.onWifiStateChanged();
                    }
                }
            });
        }
    };

    /** The thread that delivers run-state and Wi-Fi events. */
    private static final ExecutorService sEvents = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "pv-state-event");
            t.setDaemon(true);
            return t;
        }
    });

    private MediaControl() {
    }

    /**
     * Brings up the SDK for this context: binds the platform helpers, creates and initialises
     * the DTCP wrapper singleton (once), and constructs the embedded media server (once).
     *
     * @param context the host context
     */
    public static synchronized void init(Context context) {
        PlatformUtils.init(context);
        PVWifiManager.getInstance().init(context);
        PVWifiManager.getInstance().getObservers().add(sWifiWatcher);
        if (DTCPUWrapper.getInstance() == null) {
            // The wrapper is the SDK's DTCP looper thread; it must not keep the process alive.
            DTCPUWrapper wrapper = new DTCPUWrapper();
            wrapper.setDaemon(true);
            wrapper.init(context);
        }
        if (sMediaServer == null) {
            sMediaServer = new TwonkyLocalServerImpl(new MediaControlDelegate());
        }
    }

    /**
     * Starts the embedded media server and server discovery.
     *
     * @param context the host context
     * @param settings log settings
     * @return false when init has not run
     */
    public static boolean start(Context context, MediaControlSettings settings) {
        TwonkyLocalServerImpl server;
        synchronized (MediaControl.class) {
            server = sMediaServer;
        }
        if (server == null) {
            Log.e(TAG, "start before init");
            return false;
        }
        Log.i(TAG, "start " + settings);
        server.init(context, TwonkyLocalServerImpl.newDefaultSettings(context));
        server.addLocalServerListener(sLocalServerWatcher);
        server.startServer();
        ServerRegistry.start();
        synchronized (MediaControl.class) {
            sRunning = true;
        }
        fireRunState(RunState.RUNNING);
        return true;
    }

    /** Ends server discovery and stops the embedded media server. */
    public static void stop() {
        TwonkyLocalServerImpl server;
        synchronized (MediaControl.class) {
            server = sMediaServer;
            sRunning = false;
        }
        ServerRegistry.stop();
        if (server != null) {
            server.removeLocalServerListener(sLocalServerWatcher);
            server.stopServer();
        }
        fireRunState(RunState.STOPPED);
    }

    /** Adds a listener of run-state events. */
    public static void addStateListener(MediaControlStatusListener listener) {
        synchronized (sStateListeners) {
            if (listener != null && !sStateListeners.contains(listener)) {
                sStateListeners.add(listener);
            }
        }
    }

    /** Removes a listener of run-state events. */
    public static void removeStateListener(MediaControlStatusListener listener) {
        synchronized (sStateListeners) {
            sStateListeners.remove(listener);
        }
    }

    /** @return the embedded media server (non-null after init) */
    public static synchronized LocalServer getMediaServer() {
        return sMediaServer;
    }

    /** Reads the configured device descriptions again after a network change. */
    public static void checkNetworkInterfaces() {
        boolean running;
        synchronized (MediaControl.class) {
            running = sRunning;
        }
        if (!running) {
            return;
        }
        ServerRegistry.rescan();
        final List<MediaControlStatusListener> listeners = stateListeners();
        postEvent(new Runnable() {
            @Override
            public void run() {
                for (MediaControlStatusListener l : listeners) {
                    l.onNetworkConfigurationChanged();
                }
            }
        });
    }

    /** @return a new, independent browse cursor */
    public static ServerContext createServerContext() {
        return new ServerContext();
    }

    /** @return a new renderer context */
    public static RendererContext createRendererContext() {
        return new RendererContext();
    }

    /** @return the download helper */
    public static synchronized DMHelper getDMHelper(Context context) {
        if (sDMHelper == null) {
            sDMHelper = new DMHelper(context.getApplicationContext());
        }
        return sDMHelper;
    }

    private static List<MediaControlStatusListener> stateListeners() {
        synchronized (sStateListeners) {
            return new ArrayList<MediaControlStatusListener>(sStateListeners);
        }
    }

    private static void fireRunState(final RunState state) {
        final List<MediaControlStatusListener> listeners = stateListeners();
        postEvent(new Runnable() {
            @Override
            public void run() {
                for (MediaControlStatusListener l : listeners) {
                    l.onRunStateChanged(state);
                }
            }
        });
    }

    /** Runs an event on the SDK's event thread, in the order the events came. */
    private static void postEvent(Runnable event) {
        sEvents.execute(event);
    }
}
