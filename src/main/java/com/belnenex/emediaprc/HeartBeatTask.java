/*
 * Runnable wrapper whose only work is calling fetchFeatures on the heartbeat server it was given.
 */
package com.belnenex.emediaprc;

class HeartBeatTask implements Runnable {
    final HeartBeatServer heartBeatServer;

    HeartBeatTask(HeartBeatServer heartBeatServer) {
        this.heartBeatServer = heartBeatServer;
    }

    public void run() {
        this.heartBeatServer.fetchFeatures();
    }
}
