/*
 * Server-side base for the HTTP server binder. A service extends it and implements the four
 * methods, and onTransact decodes incoming transactions into those calls and writes their results
 * back. asInterface gives callers either the local object directly or a proxy that marshals calls
 * over binder.
 */
package com.belnenex.emediaprc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class HttpServerStub extends Binder implements HttpServerInterface {
    public HttpServerStub() {
        // Registering the descriptor lets queryLocalInterface return this object inside the same
        // process, which skips parceling.
        attachInterface(this, "com.belnenex.emediaprc.IHttpServer");
    }

    public static HttpServerInterface asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.belnenex.emediaprc.IHttpServer");
        // A binder from another process, or one carrying a different interface, is wrapped in
        // HttpServerProxy.
        if (iin == null || !(iin instanceof HttpServerInterface)) {
            return new HttpServerProxy(obj);
        }
        return (HttpServerInterface) iin;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                // enforceInterface checks the token written by the proxy before any argument is
                // read.
                data.enforceInterface("com.belnenex.emediaprc.IHttpServer");
                setRootDir(data.readString());
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.belnenex.emediaprc.IHttpServer");
                start();
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.belnenex.emediaprc.IHttpServer");
                boolean running = isRunning();
                reply.writeNoException();
                // The boolean is sent as 1 or 0, matching the proxy's non-zero test.
                reply.writeInt(running ? 1 : 0);
                return true;
            case 4:
                data.enforceInterface("com.belnenex.emediaprc.IHttpServer");
                int port = getPort();
                reply.writeNoException();
                reply.writeInt(port);
                return true;
            // Answers the framework's descriptor query; unknown codes fall through to Binder's
            // default handling.
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("com.belnenex.emediaprc.IHttpServer");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
