/*
 * Binder contract, served by HttpServerStub and called through HttpServerProxy, for reading state
 * and port, setting the root directory and starting.
 */
package com.belnenex.emediaprc;

import android.os.IInterface;
import android.os.RemoteException;

public interface HttpServerInterface extends IInterface {
    boolean isRunning() throws RemoteException;

    int getPort() throws RemoteException;

    void setRootDir(String rootDir) throws RemoteException;

    void start() throws RemoteException;
}
