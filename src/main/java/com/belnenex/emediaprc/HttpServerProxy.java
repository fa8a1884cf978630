/*
 * Client-side binder proxy. Each method writes the interface token and any argument into a parcel,
 * sends it over the remote binder with a fixed transaction code, then reads back the exception
 * status and the result. The codes must match HttpServerStub.onTransact: 1 setRootDir, 2 start, 3
 * isRunning, 4 getPort. Parcels come from the pool and are recycled in finally blocks even when
 * the call throws.
 */
package com.belnenex.emediaprc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class HttpServerProxy implements HttpServerInterface {
    private IBinder remote;

    HttpServerProxy(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public boolean isRunning() throws RemoteException {
        boolean running = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.belnenex.emediaprc.IHttpServer");
            this.remote.transact(3, data, reply, 0);
            // readException rethrows any exception the server wrote, so it must come before the
            // result is read.
            reply.readException();
            // The boolean travels as an int, and any non-zero value means true.
            if (reply.readInt() != 0) {
                running = true;
            }
            return running;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int getPort() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.belnenex.emediaprc.IHttpServer");
            this.remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void setRootDir(String rootDir) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.belnenex.emediaprc.IHttpServer");
            data.writeString(rootDir);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public void start() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.belnenex.emediaprc.IHttpServer");
            this.remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
