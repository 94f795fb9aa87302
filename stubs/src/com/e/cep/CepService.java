// Stand-in for com.e.cep.CepService, the AIDL interface of another app's HCE (CEP) service (not
// served): written by hand as aidl would make it, kept to the methods the app calls. Its Stub serves
// calls within one process (a stand-in service bound in its place); asInterface gives null for a
// binder it cannot serve, since no remote transactions are marshalled.
package com.e.cep;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CepService extends IInterface {
    void registerCallback(CepCallBack callback) throws RemoteException;

    boolean isReady() throws RemoteException;

    int queryStatus(String issuerId) throws RemoteException;

    int remove(String issuerId) throws RemoteException;

    int sendRecord(String cardNo, String fee, String randomSn, String applName) throws RemoteException;

    int queryValue(String tagName) throws RemoteException;

    int connect(String tagName) throws RemoteException;

    int disconnect(String tagName) throws RemoteException;

    int setEnabled(String tagName, boolean enabled) throws RemoteException;

    String getVersion() throws RemoteException;

    int getStatus() throws RemoteException;

    /** Sends input to the card application; its answer is written into output. */
    int transferData(String tagName, byte[] input, byte[] output) throws RemoteException;

    abstract class Stub extends Binder implements CepService {
        private static final String DESCRIPTOR = "com.e.cep.CepService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CepService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof CepService ? (CepService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
