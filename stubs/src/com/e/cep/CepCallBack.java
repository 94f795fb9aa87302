// Stand-in for com.e.cep.CepCallBack, the AIDL callback interface of another app's HCE (CEP) service
// (not served): written by hand as aidl would make it, kept to the members the app uses. Its Stub
// serves calls within one process; no remote transactions are marshalled.
package com.e.cep;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CepCallBack extends IInterface {
    void onEvent(String response) throws RemoteException;

    /**
     * Unlike an aidl-made Stub, no interface descriptor is attached here, so queryLocalInterface
     * on it gives null.
     */
    abstract class Stub extends Binder implements CepCallBack {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
