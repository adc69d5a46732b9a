/*
 * Defines a two-method Binder interface that stores and fetches byte arrays by string key, using
 * the usual AIDL stub and proxy layout. asInterface returns the local implementation when the
 * binder lives in the same process, and otherwise wraps it in Proxy. On the caller side, Proxy
 * writes the interface token, the key and the optional bytes into a Parcel and sends them with a
 * transaction code. On the service side, Stub.onTransact checks the token, reads the arguments in
 * the same order, calls the implementation, and writes a no-exception header before the result.
 * The write order in Proxy and the read order in onTransact must stay matched.
 */
package com.huawei.android.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHwKeyStoreService extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IHwKeyStoreService
    {
        /**
         * Written as the interface token by Proxy and checked by enforceInterface in onTransact.
         * Both sides must use the same string, or enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.huawei.android.server.IHwKeyStoreService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: key_put is offset 0 and key_get is offset
         * 1. Caller and service must agree on them.
         */
        static final int TRANSACTION_key_put = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_key_get = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Attaching lets queryLocalInterface return this object, so callers in the same
            // process get it directly with no Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IHwKeyStoreService interface,
         * generating a proxy if needed.
         */
        public static IHwKeyStoreService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // This is the same-process case, where calls run directly without parceling.
            if (((iin != null) && (iin instanceof IHwKeyStoreService))) {
                return ((IHwKeyStoreService) iin);
            }
            return new IHwKeyStoreService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String key;
            byte[] data_arr;
            byte[] ret;
            switch (code) {
                // Answered with the descriptor without checking any token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_key_put: {
                    data.enforceInterface(DESCRIPTOR);
                    key = data.readString();
                    // Reads back a null array when the caller wrote null, because
                    // writeByteArray(null) stores a length of -1.
                    data_arr = data.createByteArray();
                    boolean _result = this.key_put(key, data_arr);
                    reply.writeNoException();
                    // The boolean is sent as the int 1 or 0; Proxy treats any non-zero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_key_get: {
                    data.enforceInterface(DESCRIPTOR);
                    key = data.readString();
                    ret = this.key_get(key);
                    reply.writeNoException();
                    // A null result is written with length -1, which createByteArray in Proxy
                    // turns back into null.
                    reply.writeByteArray(ret);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHwKeyStoreService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean key_put(String key, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeByteArray(data);
                    // Flags 0 makes this a synchronous call, so it blocks until the service
                    // replies.
                    mRemote.transact(Stub.TRANSACTION_key_put, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply header. It must run
                    // before the result is read, since the header comes first.
                    _reply.readException();
                    boolean _result = (0 != _reply.readInt());
                    return _result;
                } finally {
                    // The finally block recycles both parcels even when transact or readException
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] key_get(String key) throws RemoteException {
                byte[] _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_key_get, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Stores data under key and returns the service's success flag; through Proxy a null array is
     * sent as null.
     */
    public boolean key_put(String key, byte[] data) throws RemoteException;

    /**
     * Returns the bytes stored under key, or null.
     */
    public byte[] key_get(String key) throws RemoteException;
}
