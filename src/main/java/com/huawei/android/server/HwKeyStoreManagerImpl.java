/*
 * Connects DTCP-IP activation events from DTCPUWrapper to a key store service reached over Binder.
 * addEventListener registers this object and then restores any activation data saved earlier. A
 * finished activation saves its assets data under one fixed key. The service is looked up again on
 * every access by reflection on android.os.ServiceManager. A failed lookup or remote call is only
 * logged and gives false or null instead of throwing. isAddedListener gates restore, so restoring
 * happens only while this object is registered.
 */
package com.huawei.android.server;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.HwLogger;
import com.pv.twonky.dtcpu.DTCPUWrapper;

import java.lang.reflect.Method;

import jp.co.gartalin.fsdlna.DTCPKeyStoreManager;

public class HwKeyStoreManagerImpl implements DTCPKeyStoreManager, DTCPUWrapper.DTCPEventListener {
    // This value is an identifier of HwKeyStore.
    private static final String DTCPKEY = "DTCP-IP";
    /**
     * Set by addEventListener and cleared by removeEventListener; restore does nothing while it is
     * false.
     */
    private boolean isAddedListener = false;

    public HwKeyStoreManagerImpl() {
    }

    @Override
    public void addEventListener()
    {
        HwLogger.d("addEventListener() added %s", isAddedListener);
        DTCPUWrapper.getInstance().addEventListener(this);
        isAddedListener = true;
        // Must follow the flag assignment, because restore returns early while isAddedListener is
        // false.
        restore();
    }

    @Override
    public void removeEventListener()
    {
        HwLogger.d("removeEventListener() added %s", isAddedListener);
        DTCPUWrapper.getInstance().removeEventListener(this);
        isAddedListener = false;
    }

    @Override
    public void onDTCPActivationFinished(byte[] assetsData)
    {
        // The boolean result is dropped, so a failed save shows up only in the log.
        key_put(assetsData);
    }

    /**
     * Returns false when the service is not found or the call throws RemoteException; otherwise
     * returns whatever the service reports.
     */
    private boolean key_put(final byte[] data) {
        boolean ret = false;
        final IHwKeyStoreService ks = getService();
        if (ks == null) {
            return ret;
        }
        try {
            ret = ks.key_put(DTCPKEY, data);
        } catch (RemoteException e) {
            HwLogger.d("key_put() failed");
        }
        return ret;
    }

    /**
     * Returns null when the service is not found or the call throws RemoteException, and also when
     * the service itself returns null.
     */
    private byte[] key_get() {
        byte[] ret = null;
        final IHwKeyStoreService ks = getService();
        if (ks == null) {
            return ret;
        }
        try {
            ret = ks.key_get(DTCPKEY);
        } catch (RemoteException e) {
            HwLogger.d("key_get() failed");
        }
        return ret;
    }

    // This function is not call from framework.
    private void restore() {
        if (!isAddedListener) {
            return;
        }
        final byte[] data = key_get();
        // Null means nothing was stored or the lookup failed, so the wrapper is only given real
        // data.
        if (data != null) {
            DTCPUWrapper.getInstance().restoreDTCPActivation(data);
        }
    }

    /**
     * Calls ServiceManager.getService("HwKeyStoreService") by reflection. Any exception, such as a
     * missing class or a failed invoke, yields null. A null binder also yields null, because
     * asInterface returns null for it.
     */
    private IHwKeyStoreService getService() {
        IHwKeyStoreService ret = null;
        try {
            final Class<?> serviceManagerClazz = Class.forName("android.os.ServiceManager");
            final Method getServiceMethod = serviceManagerClazz.getMethod(
                    "getService",
                    new Class[] {
                        String.class
                    });
            final IBinder binder = (IBinder) getServiceMethod.invoke(null, new Object[] {
                "HwKeyStoreService"
            });
            ret = IHwKeyStoreService.Stub.asInterface(binder);
        } catch (Exception e) {
            e.printStackTrace();
            HwLogger.d("getService() failed");
        }
        return ret;
    }


    @Override
    public void onDTCPActivationFailed(int code)
    {
        // The failure code is ignored and nothing is stored or restored.
        HwLogger.d("DTCP Activation Failed");
    }
}
