/*
 * Background thread that asks the connected device for its screen size over the application's
 * shared socket and stores the width and height on the air-mouse activity.
 */
package com.belnenex.emediaprc;

import java.io.IOException;
import java.net.Socket;

class DeviceInfoThread extends Thread {
    final AirMouseActivity activity;

    DeviceInfoThread(AirMouseActivity airMouseActivity) {
        this.activity = airMouseActivity;
    }

    public void run() {
        try {
            Socket socket = this.activity.app.getSocket();
            if (socket != null) {
                // The request is a fixed text command with CRLF-separated fields, and the reply is
                // read as width and height on separate CRLF-terminated lines.
                socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
                socket.getOutputStream().flush();
                // A single read into 64 bytes is taken as the whole reply.
                byte[] bytes = new byte[64];
                if (socket.getInputStream().read(bytes) > 0) {
                    String[] props = new String(bytes).split("\r\n");
                    try {
                        // Sizes are stored only when the first field is numeric; if the second
                        // field is missing or not a number, the exception is caught and logged,
                        // and the height keeps its previous value.
                        if (this.activity.isNumeric(props[0])) {
                            this.activity.screenWidth = Integer.parseInt(props[0]);
                            this.activity.screenHeight = Integer.parseInt(props[1]);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }
}
