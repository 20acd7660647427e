/*
 * The express-splash AIDL interface that HUAWEI's integration has the app ship itself, written as
 * the Java that the AIDL compiler makes of: interface ExSplashService { void enableUserInfo(boolean enable); }
 */
package com.huawei.hms.ads;

public interface ExSplashService extends android.os.IInterface {

    void enableUserInfo(boolean enable) throws android.os.RemoteException;

    /**
     * The receiving side of the interface. A local implementation extends Stub, and
     * attachInterface in the constructor lets queryLocalInterface find it, so callers in the same
     * process skip parceling.
     */
    abstract class Stub extends android.os.Binder implements ExSplashService {
        private static final String DESCRIPTOR = "com.huawei.hms.ads.ExSplashService";
        static final int TRANSACTION_enableUserInfo = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process with the same descriptor.
         * Otherwise it wraps the binder in a Proxy that marshals each call. A null binder gives
         * null.
         */
        public static ExSplashService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ExSplashService) {
                return (ExSplashService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            // INTERFACE_TRANSACTION is the system's descriptor query. Answering with DESCRIPTOR
            // lets a caller check which interface the binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_enableUserInfo) {
                // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR,
                // matching writeInterfaceToken on the proxy. The boolean travels as an int, and
                // any nonzero value means true.
                data.enforceInterface(DESCRIPTOR);
                enableUserInfo(data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ExSplashService {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void enableUserInfo(boolean enable) throws android.os.RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws. The write order, token then int, must match what
                // onTransact reads.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_enableUserInfo, data, reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply, so a
                    // failure there reaches this caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
