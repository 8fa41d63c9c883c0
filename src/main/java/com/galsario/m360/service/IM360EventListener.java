package com.galsario.m360.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receivers found and lost by the service's discovery, and the discovery's state (an ordinal of
 * M360Manager.State).
 */
public interface IM360EventListener extends IInterface {
    String DESCRIPTOR = "com.galsario.m360.service.IM360EventListener";

    void onItemAdded(AirplayBean item) throws RemoteException;

    void onItemUpdated(AirplayBean item) throws RemoteException;

    void onStateChanged(int state) throws RemoteException;

    abstract class Stub extends Binder implements IM360EventListener {
        static final int TRANSACTION_onItemAdded = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onItemUpdated = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IM360EventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IM360EventListener) {
                return (IM360EventListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_onItemAdded || code > TRANSACTION_onStateChanged) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_onStateChanged) {
                this.onStateChanged(data.readInt());
            } else {
                AirplayBean item = data.readInt() != 0 ? AirplayBean.CREATOR.createFromParcel(data) : null;
                if (code == TRANSACTION_onItemAdded) {
                    this.onItemAdded(item);
                } else {
                    this.onItemUpdated(item);
                }
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IM360EventListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void send(int code, AirplayBean item, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_onStateChanged) {
                        data.writeInt(state);
                    } else {
                        M360Service.Stub.writeBean(data, item);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onItemAdded(AirplayBean item) throws RemoteException {
                send(TRANSACTION_onItemAdded, item, 0);
            }

            @Override
            public void onItemUpdated(AirplayBean item) throws RemoteException {
                send(TRANSACTION_onItemUpdated, item, 0);
            }

            @Override
            public void onStateChanged(int state) throws RemoteException {
                send(TRANSACTION_onStateChanged, null, state);
            }
        }
    }
}
