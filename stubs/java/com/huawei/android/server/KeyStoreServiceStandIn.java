// Stand-in for the tablet's HwKeyStoreService: an IHwKeyStoreService.Stub that keeps byte arrays by
// key in memory, registered with the host's service manager under "HwKeyStoreService" as the
// tablet does at boot.
package com.huawei.android.server;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory key store service. {@link #register()} puts a new, empty one into the host's
 * android.os.ServiceManager, where HwKeyStoreManagerImpl looks it up.
 */
public class KeyStoreServiceStandIn extends IHwKeyStoreService.Stub {

    /** Name of the service in the service manager. */
    public static final String SERVICE_NAME = "HwKeyStoreService";

    private static final String SHADOW_SERVICE_MANAGER =
            "org.robolectric.shadows.ShadowServiceManager";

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

    /**
     * Registers a new, empty key store with the host's service manager. On a device this is
     * ServiceManager.addService; on the Robolectric host, whose ServiceManager ignores
     * addService, the service goes into its shadow's table of binder services.
     *
     * @return the registered key store
     * @throws IllegalStateException when ServiceManager.getService does not return it afterwards
     */
    public static KeyStoreServiceStandIn register() {
        KeyStoreServiceStandIn service = new KeyStoreServiceStandIn();
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method addService = serviceManager.getMethod("addService", String.class,
                    IBinder.class);
            addService.invoke(null, SERVICE_NAME, service);
            if (lookUp(serviceManager) != service) {
                Class<?> shadow = Class.forName(SHADOW_SERVICE_MANAGER);
                Method addBinderService = shadow.getMethod("addBinderService", String.class,
                        Class.class, IInterface.class);
                addBinderService.invoke(null, SERVICE_NAME, IHwKeyStoreService.class, service);
            }
            if (lookUp(serviceManager) != service) {
                throw new IllegalStateException("ServiceManager does not return the key store");
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register " + SERVICE_NAME, e);
        }
        return service;
    }

    /** @return the key store the service manager returns for the name, or null */
    private static IHwKeyStoreService lookUp(Class<?> serviceManager) throws Exception {
        Method getService = serviceManager.getMethod("getService", String.class);
        IBinder binder = (IBinder) getService.invoke(null, SERVICE_NAME);
        return IHwKeyStoreService.Stub.asInterface(binder);
    }
}
