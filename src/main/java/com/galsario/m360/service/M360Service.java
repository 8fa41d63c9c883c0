package com.galsario.m360.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The session service as the UI sees it, bound through the action
 * com.galsario.m360.service.external.BIND. Server-state callbacks go through
 * register/unregisterStatusCallback, session-state callbacks through register/unregisterCallback.
 */
public interface M360Service extends IInterface {
    String DESCRIPTOR = "com.galsario.m360.service.M360Service";

    /** Starts the server. */
    void resume() throws RemoteException;

    /** Stops the server and everything it runs. */
    void pause() throws RemoteException;

    void addEventListener(IM360EventListener listener) throws RemoteException;

    void removeEventListener(IM360EventListener listener) throws RemoteException;

    void registerStatusCallback(IM360Callback callback) throws RemoteException;

    void unregisterStatusCallback(IM360Callback callback) throws RemoteException;

    void registerCallback(IM360Callback callback) throws RemoteException;

    void unregisterCallback(IM360Callback callback) throws RemoteException;

    void sendRequest(AirplayBean device, String smode, int resultCode, Intent data) throws RemoteException;

    void bindSession(String code, IM360MirrorAssistCallback callback, boolean secure) throws RemoteException;

    void startSession(String host, int port, String deviceId, String mirrorId,
                      IM360MirrorAssistCallback callback) throws RemoteException;

    void stopSession(String reason) throws RemoteException;

    void setSessionKey(String key) throws RemoteException;

    String getVersion() throws RemoteException;

    void sendCommand(int cmd, int arg, String extra) throws RemoteException;

    abstract class Stub extends Binder implements M360Service {
        static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addEventListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_removeEventListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_registerStatusCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_unregisterStatusCallback = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_sendRequest = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_bindSession = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_startSession = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_stopSession = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_setSessionKey = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_sendCommand = (IBinder.FIRST_CALL_TRANSACTION + 14);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static M360Service asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof M360Service) {
                return (M360Service) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Writes a nullable parcelable the way onTransact reads it: a presence flag, then the bean. */
        static void writeBean(Parcel data, Parcelable bean) {
            if (bean == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                bean.writeToParcel(data, 0);
            }
        }

        static IBinder binderOf(IInterface iface) {
            return iface != null ? iface.asBinder() : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_resume || code > TRANSACTION_sendCommand) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_resume:
                    resume();
                    break;
                case TRANSACTION_pause:
                    pause();
                    break;
                case TRANSACTION_addEventListener:
                    addEventListener(IM360EventListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeEventListener:
                    removeEventListener(IM360EventListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerStatusCallback:
                    registerStatusCallback(IM360Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterStatusCallback:
                    unregisterStatusCallback(IM360Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_registerCallback:
                    registerCallback(IM360Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(IM360Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_sendRequest: {
                    AirplayBean device = data.readInt() != 0 ? AirplayBean.CREATOR.createFromParcel(data) : null;
                    String smode = data.readString();
                    int resultCode = data.readInt();
                    Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    sendRequest(device, smode, resultCode, intent);
                    break;
                }
                case TRANSACTION_bindSession: {
                    String token = data.readString();
                    IM360MirrorAssistCallback callback = IM360MirrorAssistCallback.Stub.asInterface(data.readStrongBinder());
                    bindSession(token, callback, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_startSession: {
                    String host = data.readString();
                    int port = data.readInt();
                    String deviceId = data.readString();
                    String mirrorId = data.readString();
                    startSession(host, port, deviceId, mirrorId,
                            IM360MirrorAssistCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_stopSession:
                    stopSession(data.readString());
                    break;
                case TRANSACTION_setSessionKey:
                    setSessionKey(data.readString());
                    break;
                case TRANSACTION_getVersion: {
                    String version = getVersion();
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                }
                case TRANSACTION_sendCommand: {
                    int cmd = data.readInt();
                    int arg = data.readInt();
                    sendCommand(cmd, arg, data.readString());
                    break;
                }
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements M360Service {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the call and returns the reply's first string (read only by getVersion). */
            private String call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return code == TRANSACTION_getVersion ? reply.readString() : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void callWithBinder(int code, IInterface iface) throws RemoteException {
                Parcel data = begin();
                data.writeStrongBinder(binderOf(iface));
                call(code, data);
            }

            private void callWithString(int code, String value) throws RemoteException {
                Parcel data = begin();
                data.writeString(value);
                call(code, data);
            }

            @Override
            public void resume() throws RemoteException {
                call(TRANSACTION_resume, begin());
            }

            @Override
            public void pause() throws RemoteException {
                call(TRANSACTION_pause, begin());
            }

            @Override
            public void addEventListener(IM360EventListener listener) throws RemoteException {
                callWithBinder(TRANSACTION_addEventListener, listener);
            }

            @Override
            public void removeEventListener(IM360EventListener listener) throws RemoteException {
                callWithBinder(TRANSACTION_removeEventListener, listener);
            }

            @Override
            public void registerStatusCallback(IM360Callback callback) throws RemoteException {
                callWithBinder(TRANSACTION_registerStatusCallback, callback);
            }

            @Override
            public void unregisterStatusCallback(IM360Callback callback) throws RemoteException {
                callWithBinder(TRANSACTION_unregisterStatusCallback, callback);
            }

            @Override
            public void registerCallback(IM360Callback callback) throws RemoteException {
                callWithBinder(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(IM360Callback callback) throws RemoteException {
                callWithBinder(TRANSACTION_unregisterCallback, callback);
            }

            @Override
            public void sendRequest(AirplayBean device, String smode, int resultCode, Intent intent) throws RemoteException {
                Parcel data = begin();
                writeBean(data, device);
                data.writeString(smode);
                data.writeInt(resultCode);
                writeBean(data, intent);
                call(TRANSACTION_sendRequest, data);
            }

            @Override
            public void bindSession(String code, IM360MirrorAssistCallback callback, boolean secure) throws RemoteException {
                Parcel data = begin();
                data.writeString(code);
                data.writeStrongBinder(binderOf(callback));
                data.writeInt(secure ? 1 : 0);
                call(TRANSACTION_bindSession, data);
            }

            @Override
            public void startSession(String host, int port, String deviceId, String mirrorId,
                                     IM360MirrorAssistCallback callback) throws RemoteException {
                Parcel data = begin();
                data.writeString(host);
                data.writeInt(port);
                data.writeString(deviceId);
                data.writeString(mirrorId);
                data.writeStrongBinder(binderOf(callback));
                call(TRANSACTION_startSession, data);
            }

            @Override
            public void stopSession(String reason) throws RemoteException {
                callWithString(TRANSACTION_stopSession, reason);
            }

            @Override
            public void setSessionKey(String key) throws RemoteException {
                callWithString(TRANSACTION_setSessionKey, key);
            }

            @Override
            public String getVersion() throws RemoteException {
                return call(TRANSACTION_getVersion, begin());
            }

            @Override
            public void sendCommand(int cmd, int arg, String extra) throws RemoteException {
                Parcel data = begin();
                data.writeInt(cmd);
                data.writeInt(arg);
                data.writeString(extra);
                call(TRANSACTION_sendCommand, data);
            }
        }
    }
}
