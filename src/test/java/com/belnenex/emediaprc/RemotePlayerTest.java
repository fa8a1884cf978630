/*
 * Connects the app to a fake box on a loopback socket and drives the remote player through status
 * polling, seeking, volume, track changes and end of track. The box runs on its own thread and
 * keeps position and volume as shared volatile state. It answers serverinfo and status queries
 * from that state and records every command. The test thread changes that state or the UI and then
 * waits on the command list. endOn lets two tests make the box close its output early, to check
 * that the player still sends commands.
 */
package com.belnenex.emediaprc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> commands = new CopyOnWriteArrayList<String>();
	/**
	 * The position in ms that the box reports. Openfile sets it to 1000 and seekTo to the given
	 * value. The test sets -2 to report the end of a track.
	 */
	volatile int position = 30000;
	/**
	 * The volume that the box reports, out of 15.
	 */
	volatile int volume = 7;
	/** The command on which the box ends its side of the link ("": as it connects). */
	volatile String endOn;

	/** The box: records each command and answers the status queries from its state. */
	void serve(ServerSocket server) {
		// Commands are split on "\r\n\r\n" as they arrive. The loop ends when the app closes its
		// side, and errors are swallowed.
		try (Socket s = server.accept()) {
			// With endOn empty, output is closed before any read, so no reply is ever sent.
			if ("".equals(endOn)) s.shutdownOutput();
			InputStream in = s.getInputStream();
			StringBuilder buf = new StringBuilder();
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;) {
				buf.append(new String(b, 0, n));
				for (int end; (end = buf.indexOf("\r\n\r\n")) >= 0; buf.delete(0, end + 4)) {
					// In the branches below, 21 and 24 are the lengths of "MediaControl\r\nseekTo
					// " and "MediaControl\r\nsetVolume ", so the substring is the number. (?s)
					// lets . cross line breaks. Any of the three status queries gets all three
					// values back in one reply.
					String cmd = buf.substring(0, end), reply = null;
					commands.add(cmd);
					// A command equal to endOn gets no reply and closes output. Later commands are
					// still read and recorded.
					if (cmd.equals(endOn)) s.shutdownOutput();
					else if (cmd.startsWith("serverinfo")) reply = "version:30";
					else if (cmd.startsWith("Openfile")) position = 1000;
					else if (cmd.startsWith("MediaControl\r\nseekTo ")) position = Integer.parseInt(cmd.substring(21));
					else if (cmd.startsWith("MediaControl\r\nsetVolume ")) volume = Integer.parseInt(cmd.substring(24));
					else if (cmd.matches("(?s).*get(MediaDuration|CurrentPosition|CurrentVolume) "))
						reply = "CurrentPosition:" + position + "\r\nCurrentVolume:" + volume + "/15\r\nMediaDuration:180000\r\n";
					if (reply != null) s.getOutputStream().write(reply.getBytes());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Checks up to 100 rounds of 100 ms, about ten seconds, idling the main looper each round.
	 */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	String opened(File f) {
		return "Openfile\r\nOpen " + UrlCodec.encodePath(f.getAbsolutePath()) + " audio/mpeg";
	}

	List<String> opens() {
		return commands.stream().filter(c -> c.startsWith("Openfile")).collect(Collectors.toList());
	}

	@Test
	public void playerFollowsTheBoxAndDrivesIt() throws Exception {
		File dir = tmp.newFolder("music");
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3", "notes.txt" })
			new File(dir, name).createNewFile();
		RemotePlayer p = connect(new File(dir, "b.mp3"));
		List<File> list = p.playlistAdapter.items;
		// notes.txt is left out, so the list holds only the three mp3 files.
		assertEquals(3, list.size());
		assertEquals(list.indexOf(new File(dir, "b.mp3")), p.currentIndex);

		// The maximum of 15 comes from "/15" in the volume reply.
		waitUntil(() -> p.progressSeekBar.getProgress() == 30000 && p.volumeSeekBar.getMax() == 15);
		assertEquals(180000, p.progressSeekBar.getMax());
		assertEquals(7, p.volumeSeekBar.getProgress());
		// 30000 ms shows as 00:30, and 180000 ms as 03:00.
		assertEquals("00:30", ((TextView) p.findViewById(R.id.time_current)).getText().toString());
		assertEquals("03:00", ((TextView) p.findViewById(R.id.time)).getText().toString());

		SeekBar.OnSeekBarChangeListener drag = shadowOf(p.progressSeekBar).getOnSeekBarChangeListener();
		// The seek is sent when tracking stops, after the progress has been set.
		drag.onStartTrackingTouch(p.progressSeekBar);
		p.progressSeekBar.setProgress(90000);
		drag.onStopTrackingTouch(p.progressSeekBar);
		p.volumeSeekBar.setProgress(12);
		shadowOf(p.volumeSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(p.volumeSeekBar);
		// This must hold before any Openfile, since an open resets position to 1000.
		waitUntil(() -> volume == 12 && position == 90000);

		p.findViewById(R.id.pause).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.play).getVisibility());
		((ListView) p.findViewById(R.id.listmusic)).performItemClick(null, 1, 1);
		p.findViewById(R.id.next).performClick();
		p.findViewById(R.id.prev).performClick();
		// Item 1 is clicked, then next moves to 2, then previous moves back to 1: three opens.
		waitUntil(() -> opens().size() == 3 && commands.contains("MediaControl\r\npause "));
		assertEquals(Arrays.asList(opened(list.get(1)), opened(list.get(2)), opened(list.get(1))), opens());

		// The box reports the end of the track: the next one in the folder opens.
		commands.clear();
		position = -2;
		waitUntil(() -> commands.contains(opened(list.get(2))));
		assertEquals(list.get(2).getName(), p.titleView.getText().toString());
		p.finish();
		waitUntil(() -> commands.contains("MediaControl\r\nfinish "));
	}

	/** Connects the app to this test's box and opens the player on the given file. */
	RemotePlayer connect(File file) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> serve(server)).start();
		ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
		// The client side goes to the app, and connectDevice is given the same port.
		app.connectDevice(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", "Box", server.getLocalPort());
		app.setFile(file);
		MainActivity.playlistMode = false;
		return Robolectric.buildActivity(RemotePlayer.class, new Intent().putExtra("needCloseSocket", true)).setup().get();
	}

	@Test
	public void boxThatEndsTheLinkAtOnceIsStillAskedForItsVersion() throws Exception {
		// The box closes its output as soon as it connects.
		endOn = "";
		RemotePlayer p = connect(tmp.newFile("a.mp3"));
		waitUntil(() -> commands.contains("serverinfo\r\nserverinfo "));
		p.finish();
	}

	@Test
	public void boxThatEndsTheLinkOnTheVersionQueryIsStillPolled() throws Exception {
		// The box closes its output on the version query, so the player never gets a version
		// reply.
		endOn = "serverinfo\r\nserverinfo ";
		RemotePlayer p = connect(tmp.newFile("a.mp3"));
		waitUntil(() -> commands.contains("MediaControl\r\ngetMediaDuration "));
		p.finish();
	}
}
