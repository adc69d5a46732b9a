// Stand-in for the outside DLNA SDK's PVWifiManager: Wi-Fi state from Android's WifiManager, and
// network changes (NETWORK_STATE_CHANGED_ACTION broadcasts) passed on to its observers.
package com.pv.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pv.util.Log;
import com.pv.util.ObserverSet;

import java.util.List;

/**
 * Wi-Fi state of the host (singleton).
 */
public class PVWifiManager {

    private static final String TAG = "PVWifiManager";

    /** Receives network changes. */
    public interface Observer {
        void onNetworkChanged(String ssid, String bssid);
    }

    private static final PVWifiManager INSTANCE = new PVWifiManager();

    private final ObserverSet<Observer> mObservers = new ObserverSet<Observer>(Observer.class);
    private Context mContext;
    private WifiManager mWifiManager;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiInfo info = connectionInfo();
            String ssid = info != null ? info.getSSID() : null;
            String bssid = info != null ? info.getBSSID() : null;
            Log.d(TAG, "Network changed: " + ssid + " " + bssid);
            mObservers.proxy().onNetworkChanged(ssid, bssid);
        }
    };

    private PVWifiManager() {
    }

    public static PVWifiManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the manager to the application of the context and listens to its network changes.
     * Calling it again with the same application does nothing.
     */
    public synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        if (app == mContext) {
            return;
        }
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Receiver was not registered");
            }
        }
        mContext = app;
        mWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        app.registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** @return the observers told of network changes */
    public ObserverSet<Observer> getObservers() {
        return mObservers;
    }

    /** @return whether Wi-Fi is switched on */
    public boolean isWifiEnabled() {
        WifiManager wm = wifiManager();
        return wm != null && wm.isWifiEnabled();
    }

    /** @return whether Wi-Fi is on and associated with a network */
    public boolean isWifiConnected() {
        WifiInfo info = connectionInfo();
        return isWifiEnabled() && info != null
                && info.getSupplicantState() == SupplicantState.COMPLETED;
    }

    /** @return whether the connected network is encrypted (not open) */
    public boolean isWifiSecure() {
        WifiInfo info = connectionInfo();
        if (!isWifiConnected() || info == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            int type = info.getCurrentSecurityType();
            if (type != WifiInfo.SECURITY_TYPE_UNKNOWN) {
                return type != WifiInfo.SECURITY_TYPE_OPEN;
            }
        }
        WifiManager wm = wifiManager();
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == info.getNetworkId()) {
                    return isSecure(config);
                }
            }
        }
        return false;
    }

    private static boolean isSecure(WifiConfiguration config) {
        if (config.wepKeys != null && config.wepKeys[0] != null) {
            return true;
        }
        // Any key management other than NONE means the network is protected.
        for (int i = config.allowedKeyManagement.nextSetBit(0); i >= 0;
                i = config.allowedKeyManagement.nextSetBit(i + 1)) {
            if (i != WifiConfiguration.KeyMgmt.NONE) {
                return true;
            }
        }
        return false;
    }

    private synchronized WifiManager wifiManager() {
        return mWifiManager;
    }

    private WifiInfo connectionInfo() {
        WifiManager wm = wifiManager();
        return wm != null ? wm.getConnectionInfo() : null;
    }
}
