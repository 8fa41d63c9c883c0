/*
 * Defines a Binder IPC contract with two calls: read a license value, and request a license for a
 * product. On the serving side, Stub decodes incoming transactions and calls the abstract methods.
 * On the calling side, Proxy2 encodes each call into a Parcel and sends it through the remote
 * binder. The two sides must agree on the descriptor, the transaction codes and the order of
 * fields. asInterface chooses between the local object and a proxy. DefaultLicensorService returns
 * fixed values and makes no IPC call.
 */
package com.galsario.m360.licensor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicensorService extends IInterface {
    String DESCRIPTOR = "com.galsario.m360.licensor.ILicensorService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ILicensorService {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the object itself when it lives in this
         * process, and otherwise wraps the binder in Proxy2 so calls cross processes.
         */
        public static com.galsario.m360.licensor.ILicensorService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof com.galsario.m360.licensor.ILicensorService) {
                return ((com.galsario.m360.licensor.ILicensorService) iin);
            }
            return new Proxy2(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface token is checked only for user call codes, so system codes such as
            // INTERFACE_TRANSACTION skip the check. A token that does not match makes
            // enforceInterface throw.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getLicenseValue: {
                    float result = this.getLicenseValue();
                    // The no-exception marker must come before the result, because the proxy's
                    // readException reads it first.
                    reply.writeNoException();
                    reply.writeFloat(result);
                    return true;
                }

                // Fields are read in the order the proxy writes them: productId, title, price.
                // Reordering them on one side only would mix up the arguments.
                case TRANSACTION_requestLicense: {
                    String _arg0;
                    _arg0 = data.readString();

                    String _arg1;
                    _arg1 = data.readString();

                    float _arg2;
                    _arg2 = data.readFloat();

                    String result = this.requestLicense(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy2 uses the same constants. Both
         * ends must be built with the same numbering.
         */
        static final int TRANSACTION_getLicenseValue = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_requestLicense = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Proxy that forwards calls to a remote binder.
         */
        private static class Proxy2 implements com.galsario.m360.licensor.ILicensorService {
            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            private IBinder remote;

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public float getLicenseValue() throws RemoteException {
                // Both parcels come from the Parcel pool. The finally block recycles them even
                // when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                float _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call that blocks until the service writes its
                    // reply.
                    remote.transact(Stub.TRANSACTION_getLicenseValue, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    reply.readException();
                    _result = reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String requestLicense(String productId, String title, float price) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(productId);
                    data.writeString(title);
                    data.writeFloat(price);
                    remote.transact(Stub.TRANSACTION_requestLicense, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }

    float getLicenseValue() throws RemoteException;

    String requestLicense(String productId, String title, float price) throws RemoteException;

    /**
     * Default implementation that does nothing.
     */
    class DefaultLicensorService implements ILicensorService {
        @Override
        public float getLicenseValue() throws RemoteException {
            // The default gives a zero value, a null license string and a null binder, and
            // performs no IPC.
            return 0.0F;
        }

        @Override
        public String requestLicense(String productId, String title, float price) throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
