/*
 * Service that owns a FileHttpServer serving from the filesystem root and hands every binding
 * client the same PlayerControlBridge. The server starts in onCreate only if it is not already
 * running, its IP is then saved in ContextApp, and onDestroy stops it.
 */
package com.belnenex.emediaprc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnenex.emediaprc.server.FileHttpServer;

import java.io.File;

public class WebServer extends Service {

    private HttpServerStub binder;
    final FileHttpServer server;
    private ContextApp app;
    
    public WebServer() {
        server = new FileHttpServer(this);
        
        binder = new PlayerControlBridge(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ContextApp) getApplication();
        if(!server.isRunning()) {
            File file=new File("/");
            server.start(file);
        }
        
        app.saveServerIp(server.getIpAddress());
        
    }

    @Override
    public void onDestroy() {
        if(server.isRunning()) {
            server.stop();
        }
        super.onDestroy();
    }
}
