/*
 * Runs EMyLiveActivity9 end to end with a faked back camera. The activity asks FindDeviceActivity
 * for a box and gets loopback and a speaker port back. It then sends camera frames as screen
 * packets to the box's screen port and microphone audio to the speaker port. The test reassembles
 * packets into one frame, decodes it and checks its size and brightness, then waits for one audio
 * datagram. Finally it checks that pause ends the sender and clears the static audio sender.
 */
package com.belnenex.emylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnenex.emediaprc.FindDeviceActivity;
import com.belnenex.emediaprc.R;
import com.belnenex.escreen.ScreenCapServiceTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EMyLiveActivity9Test {

	@Test
	public void streamsCameraFramesAndMicrophoneToThePickedBox() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket boxScreen = ScreenCapServiceTest.bindScreenPort();
				DatagramSocket boxSpeaker = new DatagramSocket(0, local)) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			info.orientation = 90;
			// The camera info is registered before the activity is built, so camera 0 exists with
			// this facing and orientation when the activity looks it up.
			ShadowCamera.addCameraInfo(0, info);
			ActivityController<EMyLiveActivity9> controller = Robolectric
					.buildActivity(EMyLiveActivity9.class, new Intent(Intent.ACTION_MAIN)).create().start();
			EMyLiveActivity9 activity = controller.get();
			// No box held: the screen asks FindDeviceActivity for one.
			Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(FindDeviceActivity.class.getName(), pick.getComponent().getClassName());
			// The result carries the box address and speaker port, and resume then streams to
			// them.
			shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
					.putExtra("deviceIp", "127.0.0.1").putExtra("speakerPort", boxSpeaker.getLocalPort()));
			controller.resume().visible();
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview))
					.getFakeSurfaceHolder();
			// Each callback registered on the fake holder gets surfaceCreated by hand, so the
			// activity starts its preview on that holder.
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			Camera.Size size = activity.camera.getParameters().getPreviewSize();
			// NV21 is a full-size Y plane followed by interleaved V and U at quarter resolution,
			// which gives width * height * 3 / 2 bytes. Y 200 with chroma 128 is a flat grey.
			byte[] nv21 = new byte[size.width * size.height * 3 / 2];
			Arrays.fill(nv21, 0, size.width * size.height, (byte) 200);
			Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);

			// Preview frames are fed until one whole frame reaches the box.
			boxScreen.setSoTimeout(40);
			Map<Long, byte[]> frames = new HashMap<Long, byte[]>();
			Map<Long, Integer> counts = new HashMap<Long, Integer>();
			byte[] buf = new byte[1500];
			byte[] frame = null;
			long deadline = System.currentTimeMillis() + 15000;
			while (frame == null && System.currentTimeMillis() < deadline) {
				shadowOf(activity.camera).invokePreviewCallback(nv21);
				try {
					while (frame == null) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						boxScreen.receive(p);
						if (!ScreenCapServiceTest.isScreenPacket(p)) {
							continue;
						}
						// The header fields read here are: seq at offset 8, frame length at 16,
						// packet index at 20, a count at 24 (packets needed minus one), payload
						// length at 36, and rotation at 40. Each payload goes to index * 1400
						// after the 44-byte header.
						ByteBuffer h = ByteBuffer.wrap(buf);
						long seq = h.getLong(8);
						byte[] f = frames.computeIfAbsent(seq, k -> new byte[h.getInt(16)]);
						System.arraycopy(buf, 44, f, h.getInt(20) * 1400, h.getInt(36));
						// The frame is complete when the number of packets seen for its seq
						// reaches the value at 24 plus one.
						if (counts.merge(seq, 1, Integer::sum) == h.getInt(24) + 1) {
							frame = f;
							// A camera at 90 degrees on an upright display: (270 - 0) % 360.
							assertEquals(270, h.getInt(40));
						}
					}
				} catch (SocketTimeoutException more) {
				}
			}
			// BitmapFactory must decode the bytes, so the frame has to be a whole image with the
			// preview's dimensions.
			Bitmap picture = BitmapFactory.decodeByteArray(frame, 0, frame.length);
			assertEquals(size.width, picture.getWidth());
			assertEquals(size.height, picture.getHeight());
			// Y 200 with neutral colour is the grey (200 - 16) * 1.164.
			assertEquals(214, Color.red(picture.getPixel(size.width / 2, size.height / 2)), 8);

			DatagramPacket audio = new DatagramPacket(new byte[1000], 1000);
			boxSpeaker.setSoTimeout(5000);
			boxSpeaker.receive(audio);
			assertEquals(320, audio.getLength());

			controller.pause();
			// The flag is set before the static sender is cleared, so both are awaited.
			for (int i = 0; i < 100 && (!activity.senderFinished || EMyLiveActivity9.audioSender != null); i++) {
				Thread.sleep(50);
			}
			assertTrue(activity.senderFinished);
			assertEquals(null, EMyLiveActivity9.audioSender);
		}
	}
}
