/*
 * Sends the activity's frames through its streamSender, one frame per wake-up. Each pass waits up
 * to 120 ms for a signal on frameSignalQueue. It then sends a video frame if one is ready, and
 * otherwise an audio frame. Video frames can be dropped while framesToSkip is positive, saved as a
 * snapshot on request, and tagged with a rotation derived from the camera and display. The loop
 * runs until requestStop or an interrupt, then marks senderFinished and shuts down the shared
 * audio sender.
 */
package com.belnenex.emylive;

import android.hardware.Camera;
import android.os.Message;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

class FrameSenderThread extends Thread {
    final EMyLiveActivity9 activity;
    /**
     * volatile so a requestStop made from another thread is seen on the next pass.
     */
    volatile boolean stopRequested;

    FrameSenderThread(EMyLiveActivity9 owner) {
        this.activity = owner;
    }

    void requestStop() {
        this.stopRequested = true;
    }

    @Override
    public void run() {
        // Sequence number passed to splitAndSend. It also advances for dropped video frames, so a
        // skip leaves a gap in the numbers.
        long framesSent = 0;
        while (!this.stopRequested) {
            try {
                // The polled element is discarded and the call only waits, so the frames are
                // checked at least every 120 ms even with no signal.
                this.activity.frameSignalQueue.poll(120L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            byte[] videoFrame = this.activity.takeVideoFrame();
            if (videoFrame == null) {
                byte[] soundFrame = this.activity.takeAudioFrame();
                if (soundFrame != null) {
                    // Audio is sent with rotation 0 and the current time.
                    this.activity.streamSender.splitAndSend(0, System.currentTimeMillis(), framesSent, 0, this.activity.packetBuffer, soundFrame);
                    framesSent = 1 + framesSent;
                }
            } else {
                // The counter drops on every video frame, even below zero. With framesToSkip at 2,
                // the next two frames are dropped (consuming numbers 0 and 1) and the third is
                // sent.
                int dropWaitFrames = this.activity.framesToSkip;
                this.activity.framesToSkip = dropWaitFrames - 1;
                if (dropWaitFrames > 0) {
                    framesSent += 1;
                } else {
                    // A snapshot request is served once. The flag is cleared, the frame bytes are
                    // written unchanged to a timestamped .jpg under storagePath, and the path goes
                    // to uiHandler as message 0.
                    if (this.activity.snapshotRequested) {
                        this.activity.snapshotRequested = false;
                        try {
                            String screenshotPath = this.activity.storagePath + "/belnenex_image/mylive-" + System.currentTimeMillis() + ".jpg";
                            FileOutputStream screenshotFile = new FileOutputStream(screenshotPath);
                            screenshotFile.write(videoFrame);
                            screenshotFile.close();
                            Message screenshotMsg = this.activity.uiHandler.obtainMessage(0, screenshotPath);
                            this.activity.uiHandler.sendMessage(screenshotMsg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    long timestamp = System.currentTimeMillis();
                    // Stays 0 when rotateFrames is off or the camera orientation is not 0, 90, 180
                    // or 270.
                    int rotationAngle = 0;
                    if (this.activity.rotateFrames) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(this.activity.cameraId, cameraInfo);
                        // CAMERA_FACING_BACK with displayRotation 90 gives (360 - 90) % 360 = 270;
                        // any other facing uses displayRotation as is.
                        if (cameraInfo.orientation == 0) {
                            rotationAngle = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? (360 - this.activity.displayRotation) % 360 : this.activity.displayRotation % 360;
                        } else if (cameraInfo.orientation == 90) {
                            // Example: displayRotation 90 gives (270 - 90 + 360) % 360 = 180.
                            rotationAngle = ((270 - this.activity.displayRotation) + 360) % 360;
                        } else if (cameraInfo.orientation == 180) {
                            rotationAngle = this.activity.displayRotation % 360;
                        } else if (cameraInfo.orientation == 270) {
                            // Example: displayRotation 90 gives (90 + 90 + 360) % 360 = 180.
                            rotationAngle = ((this.activity.displayRotation + 90) + 360) % 360;
                        }
                    }
                    if (videoFrame != null) {
                        this.activity.streamSender.splitAndSend(0, timestamp, framesSent, rotationAngle, this.activity.packetBuffer, videoFrame);
                        framesSent++;
                    }
                }
            }
        }
        this.activity.senderFinished = true;
        // audioSender is static on the activity; it is shut down and then nulled, so a later check
        // finds no sender.
        if (EMyLiveActivity9.audioSender != null) {
            EMyLiveActivity9.audioSender.shutdown();
            EMyLiveActivity9.audioSender = null;
        }
    }
}
