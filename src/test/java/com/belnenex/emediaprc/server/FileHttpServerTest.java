/*
 * Sends raw HTTP/1.1 GET requests over sockets to the file server and checks status lines,
 * Content-Range and bodies. The server is reached once through the WebServer service's binder and
 * once started directly on one folder. The file holds 1000 letters cycling A to Z, so any slice
 * can be compared by substring. Its name has a space and a plus, so the encoded path is exercised.
 */
package com.belnenex.emediaprc.server;

import static org.junit.Assert.*;

import com.belnenex.emediaprc.HttpServerStub;
import com.belnenex.emediaprc.UrlCodec;
import com.belnenex.emediaprc.WebServer;

import java.io.*;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileHttpServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File song;
	String path, data = "";

	@Before
	public void setUp() throws Exception {
		// Character i is 'A' + i % 26, giving 1000 characters of one byte each.
		for (int i = 0; i < 1000; i++) data += (char) ('A' + i % 26);
		song = new File(tmp.newFolder("Music"), "my song+1.mp3");
		Files.write(song.toPath(), data.getBytes());
		path = UrlCodec.encodePath(song.getAbsolutePath());
	}

	/** One raw request; returns the status line and the body. */
	private static String[] get(int port, String path, String range) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n" + (range != null ? "Range: " + range + "\r\n" : "") + "\r\n").getBytes());
		// Reads until the server closes the connection, then splits the head from the body at the
		// first blank line.
		String[] reply = new String(s.getInputStream().readAllBytes()).split("\r\n\r\n", 2);
		s.close();
		return new String[] { reply[0].split("\r\n")[0], reply[0], reply[1] };
	}

	@Test
	public void webServiceServesFileAndRange() throws Exception {
		ServiceController<WebServer> web = Robolectric.buildService(WebServer.class).create();
		int port = HttpServerStub.asInterface(web.get().onBind(null)).getPort();
		assertEquals("HTTP/1.1 200 OK", get(port, path, null)[0]);
		assertEquals(data, get(port, path, null)[2]);
		// The range is inclusive: 100 bytes, which is substring(100, 200).
		String[] part = get(port, path, "bytes=100-199");
		assertEquals("HTTP/1.1 206 Partial Content", part[0]);
		assertTrue(part[1], part[1].contains("Content-Range: bytes 100-199/1000"));
		assertEquals(data.substring(100, 200), part[2]);
		web.destroy();
	}

	@Test
	public void rangesMissingFilesAndPathsOutsideTheRoot() throws Exception {
		FileHttpServer server = new FileHttpServer(RuntimeEnvironment.getApplication());
		server.start(song.getParentFile());
		int port = server.getPort();
		assertEquals(data.substring(990), get(port, path, "bytes=990-")[2]);
		// A suffix range of the last 10 bytes gives the same body as starting at 990.
		assertEquals(data.substring(990), get(port, path, "bytes=-10")[2]);
		// The start equals the file's size, one past the last byte.
		assertEquals("HTTP/1.1 416 Range Not Satisfiable", get(port, path, "bytes=1000-")[0]);
		assertEquals("HTTP/1.1 404 Not Found", get(port, path + "x", null)[0]);
		// The ".." leads out of the root folder.
		assertEquals("HTTP/1.1 403 Forbidden", get(port, UrlCodec.encodePath(tmp.getRoot() + "/Music/../x.mp3"), null)[0]);
		assertEquals("HTTP/1.1 403 Forbidden", get(port, "/etc/hostname", null)[0]);
		server.stop();
		assertFalse(server.isRunning());
	}
}
