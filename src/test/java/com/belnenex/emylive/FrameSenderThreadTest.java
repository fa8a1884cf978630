/*
 * Runs FrameSenderThread on FedActivity, whose takeVideoFrame hands out one frame set by the test
 * at a time. A PacketSplitter sink records the seq and rotation fields of each packet. send sets
 * the camera info and the activity's fields and starts the thread. It then signals two frames, one
 * after the other, and waits for each to be taken and sent before stopping and joining the thread.
 * The tests map orientation, facing and display rotation to the rotation sent, and check that a
 * skipped frame still uses up a sequence number.
 */
package com.belnenex.emylive;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.belnenex.escreen.util.PacketSplitter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FrameSenderThreadTest {
	/** Hands the sender the frames the test gives it. */
	static class FedActivity extends EMyLiveActivity9 {
		/**
		 * volatile because the test thread sets the field while the sender thread reads and clears
		 * it.
		 */
		volatile byte[] next;

		@Override
		byte[] takeVideoFrame() {
			byte[] frame = next;
			// Clearing after the read hands each frame out only once. A null next also tells the
			// test the frame was taken.
			next = null;
			return frame;
		}
	}

	/**
	 * CopyOnWriteArrayList because the sink adds from the sender thread while the test thread
	 * reads the size.
	 */
	final List<long[]> sent = new CopyOnWriteArrayList<long[]>();

	/** Feeds two frames and returns {seq, rotation} of each frame sent. */
	private List<long[]> send(int orientation, int facing, int displayRotation, boolean rotate, int skip)
			throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = orientation;
		info.facing = facing;
		ShadowCamera.addCameraInfo(0, info);
		FedActivity activity = new FedActivity();
		activity.streamSender = new PacketSplitter();
		// Offsets 8 and 40 of each packet hold seq and rotation. A 3-byte frame fits in one
		// packet, so each frame sent adds exactly one entry.
		activity.streamSender.setSink(p -> sent.add(new long[] { ByteBuffer.wrap(p).getLong(8), ByteBuffer.wrap(p).getInt(40) }));
		activity.rotateFrames = rotate;
		activity.displayRotation = displayRotation;
		activity.framesToSkip = skip;
		// sent is a field shared by every call, so each call clears it, and the list a previous
		// call returned empties with it.
		sent.clear();
		FrameSenderThread thread = new FrameSenderThread(activity);
		thread.start();
		for (int i = 0; i < 2; i++) {
			activity.next = new byte[] { 1, 2, 3 };
			// The signal wakes the thread to call takeVideoFrame.
			activity.frameSignalQueue.offer(1);
			long deadline = System.currentTimeMillis() + 2000;
			// Waits until the frame is taken and, unless it is skipped, sent. With skip 1, the
			// first frame sends nothing, so after frame i only i + 1 - 1 entries are expected.
			// Each wait is capped at 2 s.
			while ((activity.next != null || sent.size() < i + 1 - skip) && System.currentTimeMillis() < deadline) {
				Thread.sleep(5);
			}
		}
		thread.requestStop();
		thread.join(2000);
		return sent;
	}

	private int rotation(int orientation, int facing, int displayRotation) throws Exception {
		List<long[]> frames = send(orientation, facing, displayRotation, true, 0);
		assertEquals(2, frames.size());
		return (int) frames.get(0)[1];
	}

	@Test
	public void rotationFollowsTheCameraOrientation() throws Exception {
		assertEquals(270, rotation(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		// The same orientation and display rotation give 270 for the back camera and 90 for the
		// front one, so facing changes the result.
		assertEquals(90, rotation(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 90));
		assertEquals(180, rotation(90, Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		assertEquals(270, rotation(180, Camera.CameraInfo.CAMERA_FACING_BACK, 270));
		assertEquals(0, rotation(270, Camera.CameraInfo.CAMERA_FACING_BACK, 270));
		// An orientation not listed leaves the frame unrotated, as does rotateFrames off.
		assertEquals(0, rotation(45, Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		List<long[]> frames = send(90, Camera.CameraInfo.CAMERA_FACING_BACK, 90, false, 0);
		assertEquals(0, frames.get(0)[1]);
	}

	@Test
	public void skippedFramesAreNotSentButAdvanceTheSequence() throws Exception {
		// With one frame skipped, only the second frame is sent. It carries seq 1, so the skipped
		// frame still consumed seq 0.
		List<long[]> frames = send(90, Camera.CameraInfo.CAMERA_FACING_BACK, 0, true, 1);
		assertEquals(1, frames.size());
		assertEquals(1, frames.get(0)[0]);
	}
}
