/*
 * Connection callback for the HTTP server service. On connect, it stores on the main activity the
 * local object or proxy returned by HttpServerStub.asInterface; on disconnect, it leaves the
 * stored reference as it is.
 */
package com.belnenex.emediaprc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class MainServiceConnection implements ServiceConnection {
    final MainActivity activity;

    MainServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.remoteServer = HttpServerStub.asInterface(service);
    }

    public void onServiceDisconnected(ComponentName className) {
    }
}
