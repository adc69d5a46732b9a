// Stand-in for the tablet's HwKeyStoreService: an IHwKeyStoreService.Stub that keeps byte arrays by
// key in memory. The start and the tests register it with the host's service manager under
// "HwKeyStoreService", as the tablet does at boot.
package com.huawei.android.server;

import java.util.HashMap;
import java.util.Map;

/** In-memory key store service, looked up by HwKeyStoreManagerImpl in the service manager. */
public class KeyStoreServiceStandIn extends IHwKeyStoreService.Stub {

    private final Map<String, byte[]> mStore = new HashMap<String, byte[]>();

    /** Keeps a copy of the data under the key (null data removes the key). */
    @Override
    public boolean key_put(String key, byte[] data) {
        if (key == null) {
            return false;
        }
        synchronized (mStore) {
            if (data == null) {
                mStore.remove(key);
            } else {
                mStore.put(key, data.clone());
            }
        }
        return true;
    }

    /** @return a copy of the data kept under the key, or null */
    @Override
    public byte[] key_get(String key) {
        synchronized (mStore) {
            byte[] data = mStore.get(key);
            return data != null ? data.clone() : null;
        }
    }
}
