/*
 * Streams the camera preview and the microphone to the box while the screen is resumed.
 * onPreviewFrame keeps only the newest NV21 frame and offers a token to frameSignalQueue.
 * takeVideoFrame turns that frame into a JPEG. streamSender cuts data into packets, and onPacket
 * sends them over UDP. startSending starts AudioSenderThread and FrameSenderThread together, and
 * stopSending stops them. framesToSkip and snapshotRequested are volatile flags shared with those
 * threads. The camera follows the preview surface, and onPause also releases it.
 */
package com.belnenex.emylive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.FindDeviceActivity;
import com.belnenex.emediaprc.R;
import com.belnenex.escreen.util.PacketSink;
import com.belnenex.escreen.util.PacketSplitter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Live camera screen: shows the camera preview and, while shown, streams it to the box as JPEG
 * frames in the screen sharing packets (UDP 48689) and the microphone to the box's speaker port.
 * The box is the one ContextApp holds, or one picked in FindDeviceActivity.
 */
public class EMyLiveActivity9 extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, PacketSink, View.OnClickListener, Handler.Callback {
    final static int REQUEST_FINDDEVICE = 30;
    static AudioSenderThread audioSender;

    /** One entry per preview frame; wakes the sender. */
    final BlockingQueue frameSignalQueue = new ArrayBlockingQueue(10);
    PacketSplitter streamSender;
    /** The packet buffer handed to streamSender: 44 header bytes and up to 1400 of data. */
    final byte[] packetBuffer = new byte[1450];
    volatile int framesToSkip;
    volatile boolean snapshotRequested;
    String storagePath;
    Handler uiHandler;
    boolean rotateFrames = true;
    int cameraId = 0;
    int displayRotation;
    volatile boolean senderFinished;

    Camera camera;
    private int previewWidth;
    private int previewHeight;
    private byte[] pendingFrame;
    private String boxIp;
    private int speakerPort;
    private InetAddress boxAddress;
    private DatagramSocket socket;
    private FrameSenderThread frameSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emylive);
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(this);
        findViewById(R.id.snapshot).setOnClickListener(this);
        uiHandler = new Handler(this);
        // mkdirs leaves an existing folder alone, so this runs harmlessly on every start.
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(storagePath + "/belnenex_image").mkdirs();

        ContextApp app = (ContextApp) getApplication();
        if (app.getServerIp() != null) {
            boxIp = app.getServerIp();
            // The main screen keeps the speaker port of the box it picked.
            speakerPort = getSharedPreferences("MainActivity", MODE_PRIVATE).getInt("device_speaker_port", 0);
        } else {
            // onActivityResult runs before the next onResume, so the box picked here is the one
            // startSending uses there.
            startActivityForResult(new Intent(this, FindDeviceActivity.class), REQUEST_FINDDEVICE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FINDDEVICE && resultCode == RESULT_OK && data != null) {
            boxIp = data.getStringExtra("deviceIp");
            // The picker's extra is read under a different key than the saved preference, and 0 is
            // used when it is missing.
            speakerPort = data.getIntExtra("speakerPort", 0);
        } else if (requestCode == REQUEST_FINDDEVICE) {
            // A cancelled pick or a missing result ends the screen, because there is no box to
            // stream to.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While no box is known, resuming starts nothing.
        if (boxIp != null) {
            startSending();
        }
    }

    @Override
    protected void onPause() {
        stopSending();
        releaseCamera();
        super.onPause();
    }

    private void startSending() {
        try {
            boxAddress = InetAddress.getByName(boxIp);
            socket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The first frames come before the camera has settled its exposure.
        framesToSkip = 5;
        senderFinished = false;
        // getRotation returns 0 to 3, so this gives 0, 90, 180 or 270 degrees.
        displayRotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        streamSender = new PacketSplitter();
        streamSender.setSink(this);
        audioSender = new AudioSenderThread(boxIp, speakerPort);
        audioSender.start();
        frameSender = new FrameSenderThread(this);
        frameSender.start();
    }

    private void stopSending() {
        if (frameSender != null) {
            // The sender shuts the audio sender down when it ends.
            frameSender.requestStop();
            // The thread is also interrupted so that a thread blocked in a wait ends too.
            frameSender.interrupt();
            frameSender = null;
        }
        if (socket != null) {
            // After this close, sends in onPacket fail, and those errors are dropped.
            socket.close();
            socket = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // For a back camera at 90 with the display at 0, this gives (90 - 0 + 360) % 360 = 90.
            // For a front camera at 270 with the display at 0, it gives (360 - 270) % 360 = 90,
            // which undoes the front camera's mirroring.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360);
            // This size is what takeVideoFrame uses to read every frame, so it is read before the
            // preview starts.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure frees the camera, so it is not left held.
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame arrives while the camera is stopped and
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            // Only the newest frame is kept; the sender takes it when it wakes.
            pendingFrame = data;
        }
        // offer never blocks. When 10 tokens are already waiting, the token is dropped and the
        // camera callback still returns at once.
        frameSignalQueue.offer(1);
    }

    /** The newest preview frame as JPEG, or null when none came since the last call. */
    byte[] takeVideoFrame() {
        byte[] nv21;
        // This swaps with onPreviewFrame under the same lock, so each frame is taken at most once.
        synchronized (this) {
            nv21 = pendingFrame;
            pendingFrame = null;
        }
        if (nv21 == null) {
            return null;
        }
        // The buffer must hold width * height * 3 / 2 bytes, the NV21 size for the preview size
        // read in surfaceCreated.
        Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(nv21, previewWidth, previewHeight),
                previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        // recycle frees the pixel memory right away, since each frame makes a new bitmap.
        bitmap.recycle();
        return out.toByteArray();
    }

    /** The microphone goes to the speaker port through audioSender, so no audio is queued here. */
    byte[] takeAudioFrame() {
        return null;
    }

    /** Converts an NV21 (YCrCb 4:2:0) preview frame to ARGB pixels. */
    static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        // NV21 stores width * height luma bytes, then interleaved V,U pairs at half resolution, so
        // each pair of rows shares one chroma row.
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            // For 640x480 at row j = 5, uv = 307200 + (5 >> 1) * 640 = 308480.
            int uv = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Fixed point with 10 fractional bits: 1192 / 1024 is about 1.164, the BT.601 luma
                // gain. 1634, 833, 400 and 2066 are the matching chroma weights times 1024.
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0) * 1192;
                // i & ~1 rounds down to even, so pixels 2k and 2k+1 share V at the even offset and
                // U at the next byte.
                int v = (nv21[uv + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (i & ~1) + 1] & 0xff) - 128;
                // Y 235 with neutral chroma (128, 128) gives (219 * 1192) >> 10 = 254 for r, g and
                // b.
                int r = Math.min(Math.max((y + 1634 * v) >> 10, 0), 255);
                int g = Math.min(Math.max((y - 833 * v - 400 * u) >> 10, 0), 255);
                int b = Math.min(Math.max((y + 2066 * u) >> 10, 0), 255);
                // The top byte sets alpha fully opaque.
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    @Override
    public void onPacket(byte[] data) {
        // Same packets as screen sharing: 1450 bytes to the box's port 48689.
        try {
            // The whole 1450-byte buffer is always sent, whatever the payload length. Send errors
            // are dropped.
            socket.send(new DatagramPacket(data, 1450, boxAddress, 48689));
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // This only sets the flag; nothing is saved on the UI thread.
        snapshotRequested = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 0: a snapshot was saved to the path in obj.
        Toast.makeText(this, getString(R.string.live_saved) + msg.obj, Toast.LENGTH_SHORT).show();
        return true;
    }
}
