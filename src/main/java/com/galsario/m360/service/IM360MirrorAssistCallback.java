package com.galsario.m360.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The outcome of a mirror-assist request: the receiver to mirror, or a message saying why none
 * was found.
 */
public interface IM360MirrorAssistCallback extends IInterface {
    String DESCRIPTOR = "com.galsario.m360.service.IM360MirrorAssistCallback";

    void onAssistRequest(AirplayBean device) throws RemoteException;

    void onAssistMessage(String msg) throws RemoteException;

    abstract class Stub extends Binder implements IM360MirrorAssistCallback {
        static final int TRANSACTION_onAssistRequest = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onAssistMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IM360MirrorAssistCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IM360MirrorAssistCallback) {
                return (IM360MirrorAssistCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAssistRequest:
                    data.enforceInterface(DESCRIPTOR);
                    this.onAssistRequest(data.readInt() != 0 ? AirplayBean.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAssistMessage:
                    data.enforceInterface(DESCRIPTOR);
                    this.onAssistMessage(data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IM360MirrorAssistCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onAssistRequest(AirplayBean device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    M360Service.Stub.writeBean(data, device);
                    remote.transact(TRANSACTION_onAssistRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAssistMessage(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_onAssistMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
