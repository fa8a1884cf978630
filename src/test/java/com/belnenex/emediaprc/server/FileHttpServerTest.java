package com.belnenex.emediaprc.server;

import static org.junit.Assert.*;

import com.belnenex.emediaprc.HttpServerStub;
import com.belnenex.emediaprc.UrlCodec;
import com.belnenex.emediaprc.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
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

	private File media() throws Exception {
		File f = new File(tmp.newFolder("Music"), "my song+1.mp3");
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** Sends one raw request; returns the head and the body as ISO-8859-1 text. */
	private static String[] get(int port, String path, String range) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: box\r\n"
				+ (range != null ? "Range: " + range + "\r\n" : "") + "\r\n").getBytes());
		InputStream in = s.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) buf.write(c);
		s.close();
		return buf.toString("ISO-8859-1").split("\r\n\r\n", 2);
	}

	private static String bytes(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) sb.append((char) (i & 0xff));
		return sb.toString();
	}

	@Test
	public void webServiceServesFileAndRange() throws Exception {
		File f = media();
		ServiceController<WebServer> web = Robolectric.buildService(WebServer.class).create();
		int port = HttpServerStub.asInterface(web.get().onBind(null)).getPort();
		String path = UrlCodec.encodePath(f.getAbsolutePath());
		String[] whole = get(port, path, null);
		assertTrue(whole[0], whole[0].startsWith("HTTP/1.1 200") && whole[0].contains("Content-Length: 10000"));
		assertEquals(bytes(0, 9999), whole[1]);
		String[] part = get(port, path, "bytes=100-199");
		assertTrue(part[0], part[0].startsWith("HTTP/1.1 206") && part[0].contains("Content-Range: bytes 100-199/10000"));
		assertEquals(bytes(100, 199), part[1]);
		web.destroy();
	}

	@Test
	public void rangesMissingFilesAndPathsOutsideTheRoot() throws Exception {
		File f = media();
		FileHttpServer server = new FileHttpServer(RuntimeEnvironment.getApplication());
		server.start(f.getParentFile());
		int port = server.getPort();
		String path = UrlCodec.encodePath(f.getAbsolutePath());
		assertEquals(bytes(9990, 9999), get(port, path, "bytes=9990-")[1]);
		assertEquals(bytes(9990, 9999), get(port, path, "bytes=-10")[1]);
		assertTrue(get(port, path, "bytes=10000-")[0].startsWith("HTTP/1.1 416"));
		assertTrue(get(port, path + "x", null)[0].startsWith("HTTP/1.1 404"));
		assertTrue(get(port, UrlCodec.encodePath(tmp.getRoot() + "/Music/../other.mp3"), null)[0].startsWith("HTTP/1.1 403"));
		assertTrue(get(port, "/etc/hostname", null)[0].startsWith("HTTP/1.1 403"));
		server.stop();
		assertFalse(server.isRunning());
	}
}
