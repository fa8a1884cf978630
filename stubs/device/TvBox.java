// Stand-in for the TV box, a device that can't be had here. It speaks the box's side of the app's
// protocols from its own state: UDP discovery on 48689, the TCP text commands
// (NAME\r\nparams\r\n\r\n), the phone's screen and camera frames (44-byte headers) and audio, and
// a live picture of its own screen for the remote's mirror. Files the app opens or copies are
// really fetched from the phone's HTTP server (copies are saved in <tmp>/tvbox/Upload). One log
// line per command, frame and second of audio.
// Run: java stubs/device/TvBox.java [name] [tcpPort] [speakerPort]   (stubs/device/netns.sh runs it)

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class TvBox {
	static final int DISCOVERY_PORT = 48689;
	static String name = "EMedia-Box";
	static int tcpPort = 48690, speakerPort = 48691;
	static final String serial = "sn=0x" + Integer.toHexString(0x1000 + (int) (ProcessHandle.current().pid() % 0xefff));

	// What the box shows and plays.
	static String lastKey = "-", text = "", opened = "-", image = "", imageState = "", app = "-";
	static float cursorX, cursorY;
	static boolean mouseShown, mirrorMode;
	static int httpPort = 8000, volume = 7;
	static final int MAX_VOLUME = 15;
	static long duration, position, startedAt;
	/** stopped: its player was closed on the box (-3); back: previous was pressed on the box (-4). */
	static boolean playing, ended, failed, stopped, back;
	static String copyName = "", copyStatus = "";
	static int copyPercent;
	/** Where copies are saved: the box's Upload folder. */
	static final java.io.File upload = new java.io.File(System.getProperty("java.io.tmpdir"), "tvbox/Upload");
	static final List<Object[]> apps = new ArrayList<>();

	static DatagramSocket udp;
	static volatile SocketAddress mirrorTo;
	static volatile long mirrorAsked;
	/** Open command connections by phone address: the mirror goes on while its phone is connected. */
	static final Map<InetAddress, Integer> connected = new java.util.concurrent.ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (args.length > 0) name = args[0];
		if (args.length > 1) tcpPort = Integer.parseInt(args[1]);
		if (args.length > 2) speakerPort = Integer.parseInt(args[2]);
		apps.add(new Object[] { "Browser", "com.box.browser", "com.box.browser.Main", 0, new Color(0x1976d2) });
		apps.add(new Object[] { "Movies", "com.box.movies", "com.box.movies.Main", 0, new Color(0xd32f2f) });
		apps.add(new Object[] { "Settings", "com.box.settings", "com.box.settings.Main", 1, new Color(0x616161) });
		udp = new DatagramSocket(DISCOVERY_PORT);
		start(TvBox::udpLoop);
		start(TvBox::speakerLoop);
		start(TvBox::mirrorLoop);
		ServerSocket server = new ServerSocket(tcpPort);
		log("box " + name + " " + serial + ": discovery " + DISCOVERY_PORT + ", commands " + tcpPort + ", speaker " + speakerPort);
		while (true) {
			Socket s = server.accept();
			start(() -> serve(s));
		}
	}

	interface Job { void run() throws Exception; }

	static void start(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				log("stopped: " + e);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static synchronized void log(String line) {
		System.out.printf("%tT %s%n", System.currentTimeMillis(), line);
	}

	// ---- UDP: discovery probes, the phone's screen/camera frames, the remote's mirror request ----

	static void udpLoop() throws IOException {
		Map<String, Frame> frames = new HashMap<>();
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			String from = p.getAddress().getHostAddress();
			if (p.getLength() >= 33 && new String(buf, 20, 13, StandardCharsets.ISO_8859_1).equals("FindECloudBox")) {
				byte[] reply = ("ECloudBox516:" + name + ":" + tcpPort + ":" + speakerPort + ":1:" + serial).getBytes();
				udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				log("probe from " + from + ":" + p.getPort() + " answered");
			} else if (p.getLength() >= 44 && readInt(buf, 0) == 2) {
				if (!p.getSocketAddress().equals(mirrorTo)) log("mirror asked by " + from + ":" + p.getPort());
				mirrorTo = p.getSocketAddress();
				mirrorAsked = System.currentTimeMillis();
			} else if (p.getLength() >= 44 && readInt(buf, 0) == 1) {
				int type = readInt(buf, 4), total = readInt(buf, 16), index = readInt(buf, 20), last = readInt(buf, 24);
				int size = readInt(buf, 36), rotation = readInt(buf, 40);
				long seq = ByteBuffer.wrap(buf, 8, 8).getLong();
				String key = from + "/" + type;
				Frame f = frames.get(key);
				if (f == null || f.seq != seq || f.data.length != total) {
					f = new Frame(seq, total, last + 1);
					frames.put(key, f);
				}
				if (size >= 0 && index * 1400 + size <= total && !f.got[index]) {
					System.arraycopy(buf, 44, f.data, index * 1400, size);
					f.got[index] = true;
					if (--f.missing == 0) {
						frames.remove(key);
						frameDone(from, type, seq, rotation, f.data);
					}
				}
			}
		}
	}

	static class Frame {
		final long seq;
		final byte[] data;
		final boolean[] got;
		int missing;

		Frame(long seq, int total, int parts) {
			this.seq = seq;
			data = new byte[total];
			got = new boolean[Math.max(parts, 0)];
			missing = parts;
		}
	}

	static void frameDone(String from, int type, long seq, int rotation, byte[] data) {
		String size = "not an image";
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img != null) size = img.getWidth() + "x" + img.getHeight() + " image";
		} catch (IOException e) {
		}
		log("frame " + seq + " (type " + type + ") from " + from + ": " + data.length + " bytes, " + size + ", rotation " + rotation);
	}

	static void speakerLoop() throws IOException {
		DatagramSocket s = new DatagramSocket(speakerPort);
		byte[] buf = new byte[4096];
		long second = 0, bytes = 0, packets = 0;
		String from = "";
		s.setSoTimeout(1000);
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
				bytes += p.getLength();
				packets++;
				from = p.getAddress().getHostAddress();
			} catch (java.net.SocketTimeoutException e) {
			}
			long now = System.currentTimeMillis() / 1000;
			if (now != second) {
				if (packets > 0) log("audio from " + from + ": " + packets + " packets, " + bytes + " bytes in 1 s");
				second = now;
				bytes = packets = 0;
			}
		}
	}

	// ---- The mirror: JPEG pictures of the box's screen, split like PacketSplitter does ----

	static void mirrorLoop() throws Exception {
		long seq = 0;
		while (true) {
			Thread.sleep(200);
			SocketAddress to = mirrorTo;
			if (to == null || System.currentTimeMillis() - mirrorAsked > 10000
					&& !connected.containsKey(((java.net.InetSocketAddress) to).getAddress())) continue;
			byte[] jpeg = screen();
			byte[] packet = new byte[1444];
			int parts = (jpeg.length + 1399) / 1400;
			for (int i = 0; i < parts; i++) {
				int size = Math.min(1400, jpeg.length - i * 1400);
				ByteBuffer b = ByteBuffer.wrap(packet);
				b.putInt(1).putInt(0).putLong(seq).putInt(jpeg.length).putInt(i).putInt(parts - 1)
						.putLong(System.currentTimeMillis()).putInt(size).putInt(0);
				System.arraycopy(jpeg, i * 1400, packet, 44, size);
				udp.send(new DatagramPacket(packet, 44 + size, to));
			}
			if (seq++ % 25 == 0) log("mirror frame " + seq + " (" + jpeg.length + " bytes) to " + to);
		}
	}

	static synchronized byte[] screen() throws IOException {
		BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int y = 0; y < 360; y += 8) {
			g.setColor(new Color(20, 30 + y / 4, 60 + y / 3));
			g.fillRect(0, y, 640, 8);
		}
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString(name, 24, 48);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
		g.drawString("Last key: " + lastKey, 24, 100);
		g.drawString("Text: " + text, 24, 135);
		g.drawString("Playing: " + opened + (playing ? " (" + position() / 1000 + " s)" : ""), 24, 170);
		g.drawString("Image: " + image, 24, 205);
		g.drawString("App: " + app, 24, 240);
		g.drawString("Mode: " + (mirrorMode ? "mirror touch" : "remote") + (mouseShown ? ", mouse on" : ""), 24, 275);
		g.drawString(String.format("%tT", System.currentTimeMillis()), 520, 340);
		g.setColor(Color.YELLOW);
		g.fillOval((int) cursorX % 640, (int) cursorY % 360, 14, 14);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// ---- TCP: the command connection ----

	static void serve(Socket s) throws IOException {
		String peer = s.getInetAddress().getHostAddress();
		log("connection from " + peer);
		connected.merge(s.getInetAddress(), 1, Integer::sum);
		InputStream in = s.getInputStream();
		StringBuilder pending = new StringBuilder();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				pending.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				int end;
				while ((end = pending.indexOf("\r\n\r\n")) >= 0) {
					String command = pending.substring(0, end);
					pending.delete(0, end + 4);
					log("command " + command.replace("\r\n", " | "));
					byte[] reply = answer(command.split("\r\n"), peer);
					if (reply != null) s.getOutputStream().write(reply);
				}
			}
		} finally {
			connected.computeIfPresent(s.getInetAddress(), (address, count) -> count > 1 ? count - 1 : null);
		}
		log("connection from " + peer + " closed");
	}

	static synchronized byte[] answer(String[] lines, String peer) throws IOException {
		String command = lines[0];
		String param = lines.length > 1 ? lines[1].trim() : "";
		switch (command) {
		case "getFeatures":
			return ("server_features:" + serial).getBytes();
		case "HeartBeat":
		case "ControlWifi":
		case "OpenWifiAP":
		case "ScreenCap":
			return null;
		case "auth": {
			// <storage> <port> <play mode>; each auth replaces the port of the one before.
			String[] f = param.split(" ");
			if (f.length > 1 && f[1].matches("\\d+")) httpPort = Integer.parseInt(f[1]);
			return null;
		}
		case "GETFBINFO":
			return "1280\r\n720\r\n".getBytes();
		case "serverinfo":
			return "version:25".getBytes();
		case "KEYEVENT":
			lastKey = param;
			mediaKey(param);
			return null;
		case "CONTENT": {
			String t = lines.length > 2 ? lines[2] : "";
			text = t.substring(t.indexOf(' ') + 1);
			if (param.equals("1")) log("text committed: " + text);
			return null;
		}
		case "AIRMOUSEEVNET":
		case "GYROSCOPEEVENT":
			if (lines.length > 2) {
				float x = Float.parseFloat(lines[1]), y = Float.parseFloat(lines[2]);
				cursorX = command.equals("GYROSCOPEEVENT") ? x : Math.max(0, cursorX + x);
				cursorY = command.equals("GYROSCOPEEVENT") ? y : Math.max(0, cursorY + y);
			}
			return null;
		case "TOUCHEVENT":
		case "MIRRORTOUCHEVENT": {
			// <action>\r\n[={x,y}={x,y}...]: the first pointer places the cursor.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("=\\{(-?[\\d.]+),(-?[\\d.]+)\\}")
					.matcher(lines.length > 2 ? lines[2] : "");
			if (m.find()) {
				cursorX = Float.parseFloat(m.group(1));
				cursorY = Float.parseFloat(m.group(2));
			}
			return null;
		}
		case "SWICHEVENT":
			mirrorMode = param.equals("1");
			return null;
		case "MOUSEENABLEEVENT":
			mouseShown = param.equals("1");
			return null;
		case "Openfile":
			return openFile(param, peer);
		case "MediaControl":
			return media(param);
		case "ImageControl":
			return imageControl(param);
		case "CopyControl":
			return copy(param, peer);
		case "GETAPPINFOSEVNET":
			return appList();
		case "OPENAPPEVENT":
			app = param;
			return null;
		case "UNINSTALLAPPEVENT":
			apps.removeIf(a -> a[1].equals(param));
			return null;
		default:
			log("unknown command " + command);
			return null;
		}
	}

	/** Openfile: Open <path> <mime> [previous next]: fetches the file and plays or shows it. */
	static byte[] openFile(String param, String peer) {
		String[] f = param.split(" ");
		if (f.length < 3) return null;
		String path = f[1], mime = f[2];
		if (mime.startsWith("image/")) {
			image = decode(path);
			imageState = "@";
			start(() -> {
				long n = fetch(peer, path, null, null);
				synchronized (TvBox.class) {
					if (n >= 0 && image.equals(decode(path))) imageState = "$";
				}
			});
		} else {
			opened = decode(path);
			playing = true;
			ended = failed = stopped = back = false;
			position = duration = 0;
			startedAt = System.currentTimeMillis();
			// It streams the file from the phone while it plays: one second for every 16 KB, at
			// least 5 s. A file it can't fetch reports -1.
			start(() -> {
				long n = fetch(peer, path, null, length -> {
					synchronized (TvBox.class) {
						if (opened.equals(decode(path))) duration = Math.max(5000, length / 16);
					}
				});
				synchronized (TvBox.class) {
					if (n < 0 && opened.equals(decode(path))) {
						failed = true;
						playing = false;
					}
				}
			});
		}
		return null;
	}

	static long position() {
		if (!playing) return position;
		return Math.min(duration, position + System.currentTimeMillis() - startedAt);
	}

	/**
	 * The position, or the codes the player acts on: -1 the file could not be opened, -2 ended,
	 * -3 its player was stopped on the box, -4 previous was pressed on the box.
	 */
	static long status() {
		return failed ? -1 : ended ? -2 : stopped ? -3 : back ? -4 : position();
	}

	/** The box's own remote: play/pause, stop, next and previous act on what it plays. */
	static void mediaKey(String key) {
		if (opened.equals("-")) return;
		switch (key) {
		case "85": // KEYCODE_MEDIA_PLAY_PAUSE
			media(playing ? "pause" : "play");
			break;
		case "86": // KEYCODE_MEDIA_STOP
			position = position();
			playing = false;
			stopped = true;
			break;
		case "87": // KEYCODE_MEDIA_NEXT
			position = duration;
			playing = true;
			startedAt = System.currentTimeMillis();
			break;
		case "88": // KEYCODE_MEDIA_PREVIOUS
			back = true;
			break;
		}
	}

	static byte[] media(String param) {
		String[] f = param.split(" ");
		long now = position();
		if (playing && duration > 0 && now >= duration) {
			playing = false;
			ended = true;
			position = duration;
		}
		switch (f[0]) {
		case "play":
			if (!playing && !ended) {
				playing = true;
				startedAt = System.currentTimeMillis();
			}
			return null;
		case "pause":
			position = now;
			playing = false;
			return null;
		case "seekTo":
			position = Math.min(duration, Long.parseLong(f[1]));
			startedAt = System.currentTimeMillis();
			ended = false;
			return null;
		case "setVolume":
			volume = Math.max(0, Math.min(MAX_VOLUME, Integer.parseInt(f[1])));
			return null;
		case "finish":
			position = position();
			playing = false;
			stopped = true;
			opened = "-";
			return null;
		case "getCurrentPos":
			return String.valueOf(status()).getBytes();
		case "getDuration":
			return String.valueOf(duration).getBytes();
		case "getVolume":
			return (volume + "/" + MAX_VOLUME).getBytes();
		default:
			// getCurrentPosition, getMediaDuration, getCurrentVolume: the whole status.
			return ("CurrentPosition:" + status() + "\r\nCurrentVolume:" + volume + "/" + MAX_VOLUME
					+ "\r\nMediaDuration:" + duration + "\r\n").getBytes();
		}
	}

	static byte[] imageControl(String param) {
		String[] f = param.split(" ");
		switch (f[0]) {
		case "imagecurrentpos":
			return (image + imageState).getBytes();
		case "finish":
			image = imageState = "";
			return null;
		default:
			// rotate, scale, translate, theme: the shown picture changes; logged with the command.
			return null;
		}
	}

	static byte[] copy(String param, String peer) {
		String[] f = param.split(" ");
		if (f[0].equals("copy") && f.length > 1) {
			String path = f[1];
			copyName = decode(path).substring(decode(path).lastIndexOf('/') + 1);
			copyPercent = 0;
			copyStatus = "C";
			java.io.File target = new java.io.File(upload, copyName);
			start(() -> {
				upload.mkdirs();
				long n = -1;
				try (OutputStream out = new java.io.FileOutputStream(target)) {
					n = fetch(peer, path, out, null);
				} catch (IOException e) {
					log("copy to " + target + " failed: " + e);
				}
				if (n >= 0) log("saved " + target);
				synchronized (TvBox.class) {
					copyStatus = n < 0 ? "E" : "T";
					if (n >= 0) copyPercent = 100;
				}
			});
			return null;
		}
		return ("getCopyProgress\r\n" + copyName + "\r\n" + copyPercent + "\r\n" + copyStatus + "\r\n\r\n").getBytes();
	}

	/**
	 * Downloads a file from the phone's HTTP server into out (if given), telling its length to
	 * sized (if given) first; returns the bytes read, or -1.
	 */
	static long fetch(String peer, String path, OutputStream out, java.util.function.LongConsumer sized) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + peer + ":" + httpPort + path).openConnection();
			long total = c.getContentLengthLong(), n = 0;
			try (InputStream in = c.getInputStream()) {
				if (sized != null) sized.accept(total);
				byte[] buf = new byte[16384];
				for (int r; (r = in.read(buf)) > 0; ) {
					n += r;
					if (out != null) out.write(buf, 0, r);
					if (out != null && total > 0) {
						synchronized (TvBox.class) {
							copyPercent = (int) (n * 99 / total);
						}
					}
				}
			}
			log("fetched " + decode(path) + " from " + peer + ":" + httpPort + ": " + n + " bytes");
			return n;
		} catch (IOException e) {
			log("fetch of " + path + " from " + peer + ":" + httpPort + " failed: " + e);
			return -1;
		}
	}

	static String decode(String path) {
		try {
			return java.net.URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			return path;
		}
	}

	/** The app list: a little-endian total length, then per app five length-prefixed fields. */
	static byte[] appList() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Object[] a : apps) {
			field(body, ((String) a[0]).getBytes(StandardCharsets.UTF_8));
			field(body, ((String) a[1]).getBytes(StandardCharsets.UTF_8));
			field(body, ((String) a[2]).getBytes(StandardCharsets.UTF_8));
			field(body, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) a[3]).array());
			BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = icon.createGraphics();
			g.setColor((Color) a[4]);
			g.fillRect(4, 4, 40, 40);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(icon, "png", png);
			field(body, png.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size() + 4).array());
		body.writeTo(out);
		return out.toByteArray();
	}

	static void field(OutputStream out, byte[] data) throws IOException {
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
		out.write(data);
	}

	static int readInt(byte[] b, int i) {
		return ByteBuffer.wrap(b, i, 4).getInt();
	}
}
