/*
 * Self-rescheduling keepalive for the control socket: each message sends a heartbeat, then queues
 * the next one 3000 ms later until stopped is set. A SocketException triggers a rebuild of the
 * connection to the saved server address, followed by a fresh auth message; failed rebuilds are
 * counted in failedReconnects and a success resets the count.
 */
package com.belnenex.emediaprc;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

class HeartBeatHandler extends Handler {
	final HeartBeatServer server;
	HeartBeatHandler(HeartBeatServer heartBeatServer) {
		server = heartBeatServer;
	}
	   @Override
       public void handleMessage(Message msg) {
           // With no application context or no socket the heartbeat is skipped, but the next tick
           // is still scheduled.
           if(server.appContext != null) {
               Socket socket = server.appContext.getSocket();
               if(socket != null) {
                   try {
                       server.sendHeartBeat(socket);
                   } catch(Exception ex) {
                       ex.printStackTrace();
                       // Other exception types are only logged, and a stopped server makes no
                       // reconnect attempt.
                       if(ex instanceof SocketException && !server.stopped) {
                           if(server.appContext.getSocket() != null) {
                               // The old streams and socket are closed first; any error there is
                               // logged and the reconnect goes ahead.
                               try {
                                   server.appContext.getSocket().getInputStream().close();
                                   server.appContext.getSocket().getOutputStream().close();
                                   server.appContext.getSocket().close();
                               } catch(Exception ex1) {
                                   ex1.printStackTrace();
                               }
                           }
                           Socket newSocket = new Socket();
                           try {
                               // Connect waits at most 3000 ms; the new socket then gets a 500 ms
                               // read timeout before being installed through reconnect.
                               newSocket.connect(new InetSocketAddress(InetAddress
                                       .getByName(server.appContext.getServerIp()), 
                                       server.appContext.getServerPort()), 3000);
                               newSocket.setSoTimeout(500);
                               server.appContext.reconnect(newSocket);
                               server.sendAuth(server.appContext.getWebServerPort(), "Onelong");
                               
                               server.failedReconnects = 0;
                           } catch (Exception ex1) {
                               ex1.printStackTrace();
                               server.failedReconnects++;
                               // Give up after three failed reconnects and return to device search
                               if(server.failedReconnects > 2) {
                                   Toast.makeText(server, R.string.disconnect_server, Toast.LENGTH_LONG).show();
                                   Intent intent = new Intent(server, FindDeviceActivity.class);
                                   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                   // NEW_TASK is required because a service, not an activity,
                                   // starts this activity; CLEAR_TOP drops activities stacked
                                   // above an existing instance.
                                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                   intent.putExtra("isReconnect", true);
                                   server.startActivity(intent);                          
                                   server.stopped = true;
                                   server.stopSelf();
                                   // Setting stopped and clearing queued messages together end the
                                   // loop, since the reschedule below checks stopped.
                                   removeMessages(0);
                               }
                           }
                       }
                   }
               }
           }
           if(!server.stopped) {
               sendEmptyMessageDelayed(0, 3000);
           }
       }
}
