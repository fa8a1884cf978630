// Stands in for the EMedia TV box (a device that can't be had here), written from what the app
// sends and reads: UDP 48689 discovery ("FindECloudBox" -> ECloudBox516 reply), the phone's screen
// and camera frames (44-byte PacketSplitter headers, route 1) and the remote's mirror request
// (route 2, answered with JPEG frames of this box's own screen), audio on the speaker port, and the
// TCP text commands NAME\r\nparams\r\n\r\n with replies computed from its state. Files the app
// opens or copies are really downloaded from the phone's HTTP server (port given by "auth").
// Usage: java stubs/tvbox/TvBox.java [-name EMedia-Box] [-tcp 8121] [-speaker 8122] [-dir /tmp/tvbox]
import java.awt.*;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class TvBox {
	static final int UDP = 48689, W = 1280, H = 720, VMAX = 15;
	static String name = "EMedia-Box", sn;
	static int tcpPort = 8121, spkPort = 8122;
	static File dir = new File("/tmp/tvbox");
	static final Map<String, Integer> httpPorts = new HashMap<>();
	static final List<Conn> conns = new ArrayList<>();
	// Screen state
	static int lastKey = -1, curX = W / 2, curY = H / 2, mirrorMode, mouseOn;
	static String text = "", committed = "", app = "launcher", wifi = "", event = "";
	static boolean hotspot, sharing;
	// Playback state
	static String media, mime;
	static long dur, posBase, t0;
	static boolean playing, ended, failed, loading, closed = true;
	static int vol = 8;
	// Image state
	static String img, wallpaper;
	static boolean imgShown, slideshow;
	static BufferedImage pic, phonePic;
	static long phonePicTime;
	static int rot;
	static float zoom = 1, zx, zy, tx, ty;
	// Copy state
	static String copyName = "", copyStatus = "N";
	static int copyPct;
	// Apps: label, package, class, type (0 = can be uninstalled)
	static final List<String[]> apps = new ArrayList<>(List.of(
			new String[] { "Settings", "com.android.settings", "com.android.settings.Settings", "1" },
			new String[] { "Browser", "com.android.browser", "com.android.browser.BrowserActivity", "0" },
			new String[] { "Video Player", "com.emedia.video", "com.emedia.video.PlayerActivity", "0" },
			new String[] { "Music", "com.emedia.music", "com.emedia.music.MusicActivity", "0" },
			new String[] { "File Manager", "com.emedia.files", "com.emedia.files.FilesActivity", "0" }));
	// Mirror client
	static InetSocketAddress mirrorTo;
	static long lastConnect;
	static Thread streamer;

	static synchronized void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
		System.out.flush();
	}

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		for (int i = 0; i + 1 < a.length; i += 2) {
			switch (a[i]) {
			case "-name": name = a[i + 1]; break;
			case "-tcp": tcpPort = Integer.parseInt(a[i + 1]); break;
			case "-speaker": spkPort = Integer.parseInt(a[i + 1]); break;
			case "-dir": dir = new File(a[i + 1]); break;
			}
		}
		sn = String.format("0x%08X", (name + InetAddress.getLocalHost().getHostName()).hashCode());
		dir.mkdirs();
		ServerSocket ss = new ServerSocket(tcpPort);
		DatagramSocket udp = new DatagramSocket(UDP);
		DatagramSocket spk = new DatagramSocket(spkPort);
		start(() -> udpLoop(udp));
		start(() -> audioLoop(spk));
		log("box " + name + " sn=" + sn + " udp " + UDP + " tcp " + tcpPort + " speaker " + spkPort + " dir " + dir);
		while (true) {
			Socket s = ss.accept();
			start(() -> new Conn(s).run());
		}
	}

	static void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static int beInt(byte[] b, int o) {
		return (b[o] & 255) << 24 | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | (b[o + 3] & 255);
	}

	static void putBe(byte[] b, int o, long v, int n) {
		for (int i = n - 1; i >= 0; i--, v >>= 8) b[o + i] = (byte) v;
	}

	// ---- UDP 48689: discovery, phone frames, mirror requests
	static final Map<String, byte[]> frames = new LinkedHashMap<>();
	static final Map<String, Integer> fragCount = new HashMap<>();
	static long lastDecode;

	static void udpLoop(DatagramSocket udp) {
		byte[] buf = new byte[4096];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				byte[] d = Arrays.copyOf(p.getData(), p.getLength());
				int n = d.length >= 16 ? beInt(d, 12) : -1;
				if (d.length >= 20 && n > 0 && n <= d.length - 20
						&& new String(d, 20, n, StandardCharsets.ISO_8859_1).equals("FindECloudBox")) {
					byte[] r = ("ECloudBox516:" + name + ":" + tcpPort + ":" + spkPort + ":" + W + "x" + H + ":sn=" + sn).getBytes();
					udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
					log("probe from " + p.getSocketAddress() + " -> " + new String(r));
				} else if (d.length >= 44 && beInt(d, 0) == 2) {
					synchronized (TvBox.class) {
						lastConnect = System.currentTimeMillis();
						if (!p.getSocketAddress().equals(mirrorTo)) log("mirror request from " + p.getSocketAddress());
						mirrorTo = (InetSocketAddress) p.getSocketAddress();
						if (streamer == null) {
							streamer = new Thread(() -> stream(udp));
							streamer.setDaemon(true);
							streamer.start();
						}
					}
				} else if (d.length >= 44 && beInt(d, 0) == 1) {
					fragment(p.getAddress(), d);
				} else {
					log("udp " + d.length + " bytes from " + p.getSocketAddress() + " not understood");
				}
			} catch (Exception e) {
				log("udp error " + e);
			}
		}
	}

	// Header: 1, type, seq(8), total length, index, last index, time(8), payload size, rotation
	static void fragment(InetAddress from, byte[] d) {
		int type = beInt(d, 4), total = beInt(d, 16), idx = beInt(d, 20), last = beInt(d, 24), size = beInt(d, 36), rotation = beInt(d, 40);
		long seq = (long) beInt(d, 8) << 32 | beInt(d, 12) & 0xffffffffL;
		if (total <= 0 || total > 8 << 20 || idx < 0 || idx > last || size < 0 || size > d.length - 44 || idx * 1400L + size > total) return;
		String key = from.getHostAddress() + "/" + type + "/" + seq;
		byte[] f = frames.computeIfAbsent(key, k -> new byte[total]);
		if (f.length != total) return;
		System.arraycopy(d, 44, f, idx * 1400, size);
		int got = fragCount.merge(key, 1, Integer::sum);
		while (frames.size() > 8) {
			String old = frames.keySet().iterator().next();
			frames.remove(old);
			fragCount.remove(old);
		}
		if (got < last + 1) return;
		frames.remove(key);
		fragCount.remove(key);
		String kind = f.length > 2 && (f[0] & 255) == 0xFF && (f[1] & 255) == 0xD8 ? "jpeg" : "data";
		long now = System.currentTimeMillis();
		String dim = "";
		if (kind.equals("jpeg") && now - lastDecode > 500) {
			lastDecode = now;
			try {
				BufferedImage bi = ImageIO.read(new ByteArrayInputStream(f));
				if (bi != null) {
					dim = " " + bi.getWidth() + "x" + bi.getHeight();
					synchronized (TvBox.class) { phonePic = bi; phonePicTime = now; }
				}
			} catch (IOException e) {
			}
		}
		synchronized (TvBox.class) { phonePicTime = now; sharing = true; }
		log("frame from " + from.getHostAddress() + " type " + type + " seq " + seq + " " + total + " bytes " + kind + dim + " rotation " + rotation + " (" + (last + 1) + " packets)");
		// Ask the sender's screen capture for the next frame over its TCP connection.
		synchronized (conns) {
			for (Conn c : conns) if (c.s.getInetAddress().equals(from) && c.shareOn) c.reply("next".getBytes());
		}
	}

	static void audioLoop(DatagramSocket spk) {
		byte[] buf = new byte[4096];
		long bytes = 0, packets = 0;
		int peak = 0;
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				spk.receive(p);
				packets++;
				for (int i = 0; i + 1 < p.getLength(); i += 2) peak = Math.max(peak, Math.abs((short) ((buf[i + 1] << 8) | (buf[i] & 255))));
				bytes += p.getLength();
				if (bytes >= 22050) { // 11025 Hz, 16-bit mono: one second
					log("audio 1 s from " + p.getAddress().getHostAddress() + ": " + packets + " packets, " + bytes + " bytes, peak " + peak);
					bytes -= 22050;
					packets = 0;
					peak = 0;
				}
			} catch (IOException e) {
				log("audio error " + e);
			}
		}
	}

	// ---- Mirror: JPEG frames of this box's screen as route-1 packets
	static void stream(DatagramSocket udp) {
		long seq = 0;
		log("mirror streaming started");
		while (true) {
			InetSocketAddress to;
			synchronized (TvBox.class) {
				if (System.currentTimeMillis() - lastConnect > 10000) {
					streamer = null;
					mirrorTo = null;
					log("mirror streaming stopped after " + seq + " frames");
					return;
				}
				to = mirrorTo;
			}
			try {
				byte[] jpg = jpeg(render());
				int pk = (jpg.length + 1399) / 1400;
				long now = System.currentTimeMillis();
				for (int i = 0; i < pk; i++) {
					int len = Math.min(1400, jpg.length - i * 1400);
					byte[] b = new byte[44 + len];
					putBe(b, 0, 1, 4);
					putBe(b, 8, seq, 8);
					putBe(b, 16, jpg.length, 4);
					putBe(b, 20, i, 4);
					putBe(b, 24, pk - 1, 4);
					putBe(b, 28, now, 8);
					putBe(b, 36, len, 4);
					putBe(b, 40, (int) seq, 4);
					System.arraycopy(jpg, i * 1400, b, 44, len);
					udp.send(new DatagramPacket(b, b.length, to));
				}
				if (seq % 20 == 0) log("mirror frame " + seq + " (" + jpg.length + " bytes, " + pk + " packets) to " + to);
				seq++;
				Thread.sleep(250);
			} catch (Exception e) {
				log("mirror error " + e);
			}
		}
	}

	static byte[] jpeg(BufferedImage bi) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(bi, "jpg", o);
		return o.toByteArray();
	}

	static synchronized BufferedImage render() {
		BufferedImage bi = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(0, 0, new Color(20, 40, 90), 640, 360, new Color(10, 110, 120)));
		g.fillRect(0, 0, 640, 360);
		long now = System.currentTimeMillis();
		if (phonePic != null && now - phonePicTime < 3000) {
			g.drawImage(phonePic, 0, 0, 640, 360, null);
		} else if (pic != null && imgShown) {
			AffineTransform at = new AffineTransform();
			at.translate(320 + tx / 2, 180 + ty / 2);
			at.rotate(Math.toRadians(rot));
			double s = Math.min(600.0 / pic.getWidth(), 300.0 / pic.getHeight()) * zoom;
			at.scale(s, s);
			at.translate(-pic.getWidth() / 2.0, -pic.getHeight() / 2.0);
			g.drawImage(pic, at, null);
		}
		g.setColor(new Color(0, 0, 0, 140));
		g.fillRect(0, 0, 640, 30);
		g.fillRect(0, 250, 640, 110);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
		g.drawString(name + "   " + app + "   " + new SimpleDateFormat("HH:mm:ss").format(new Date()), 10, 22);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));
		String m = media == null ? "no media" : new File(media).getName() + "  " + (loading ? "loading" : failed ? "failed"
				: closed ? "closed" : ended ? "ended" : (playing ? "playing " : "paused ") + pos() / 1000 + "/" + dur / 1000 + " s") + "  vol " + vol + "/" + VMAX;
		g.drawString("Media: " + m, 10, 272);
		g.drawString("Image: " + (img == null ? "none" : new File(img).getName() + (imgShown ? " rot " + rot + " zoom " + zoom : " loading")
				+ (slideshow ? " slideshow" : "")) + (wallpaper == null ? "" : "   wallpaper " + new File(wallpaper).getName()), 10, 292);
		g.drawString("Key: " + (lastKey < 0 ? "-" : lastKey) + "   Event: " + event + "   Wi-Fi: " + wifi + (hotspot ? " +AP" : ""), 10, 312);
		g.drawString("Copy: " + (copyName.isEmpty() ? "-" : copyName + " " + copyPct + "% " + copyStatus), 10, 332);
		g.setColor(Color.WHITE);
		g.fillRect(10, 338, 620, 18);
		g.setColor(Color.BLACK);
		g.drawString("Text: " + text + "|" + (committed.isEmpty() ? "" : "   sent: " + committed), 14, 352);
		int x = curX / 2, y = curY / 2;
		g.setColor(mouseOn == 1 ? Color.YELLOW : Color.ORANGE);
		g.fillPolygon(new int[] { x, x + 12, x + 4 }, new int[] { y, y + 8, y + 14 }, 3);
		g.dispose();
		return bi;
	}

	// ---- Playback
	static synchronized long pos() {
		if (failed) return -1;
		if (closed) return -3;
		if (ended) return -2;
		if (loading || media == null) return 0;
		long p = posBase + (playing ? System.currentTimeMillis() - t0 : 0);
		if (p >= dur) {
			ended = true;
			playing = false;
			log("media ended: " + media);
			return -2;
		}
		return p;
	}

	static synchronized void seek(long p) {
		pos();
		posBase = Math.max(0, Math.min(p, dur));
		t0 = System.currentTimeMillis();
		ended = false;
	}

	static String status() {
		return "CurrentPosition:" + pos() + "\r\nMediaDuration:" + dur + "\r\nCurrentVolume:" + vol + "/" + VMAX + "\r\n";
	}

	// Downloads url; with a file target it is written there (copy progress tracked), else kept in memory.
	static byte[] fetch(String url, File to) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
		long len = c.getContentLengthLong(), n = 0;
		if (to != null && len > to.getParentFile().getUsableSpace()) {
			synchronized (TvBox.class) { copyStatus = "SD"; }
			throw new IOException("no space for " + len + " bytes");
		}
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream(); OutputStream out = to != null ? new FileOutputStream(to) : mem) {
			byte[] b = new byte[16384];
			for (int r; (r = in.read(b)) > 0; n += r) {
				out.write(b, 0, r);
				if (to != null && len > 0) synchronized (TvBox.class) { copyPct = (int) (100 * (n + r) / len); }
			}
		}
		log("downloaded " + n + " bytes from " + url + (to != null ? " to " + to : ""));
		return to != null ? null : mem.toByteArray();
	}

	// ---- TCP command connection
	static class Conn {
		final Socket s;
		boolean shareOn = true;
		String peer;

		Conn(Socket s) {
			this.s = s;
			peer = s.getInetAddress().getHostAddress();
		}

		void reply(byte[] b) {
			try {
				synchronized (this) {
					s.getOutputStream().write(b);
					s.getOutputStream().flush();
				}
			} catch (IOException e) {
				log("write to " + peer + " failed: " + e);
			}
		}

		void reply(String t) {
			reply(t.getBytes(StandardCharsets.UTF_8));
		}

		String url(String path) {
			Integer port;
			synchronized (httpPorts) { port = httpPorts.get(peer); }
			return "http://" + peer + ":" + port + path;
		}

		void run() {
			log("connection from " + s.getRemoteSocketAddress());
			synchronized (conns) { conns.add(this); }
			ByteArrayOutputStream acc = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			try (InputStream in = s.getInputStream()) {
				for (int r; (r = in.read(b)) > 0;) {
					acc.write(b, 0, r);
					String all = new String(acc.toByteArray(), StandardCharsets.UTF_8);
					int i;
					while ((i = all.indexOf("\r\n\r\n")) >= 0) {
						String cmd = all.substring(0, i);
						all = all.substring(i + 4);
						try {
							command(cmd);
						} catch (Exception e) {
							log("error in " + cmd.replace("\r\n", " | ") + ": " + e);
						}
					}
					acc.reset();
					acc.write(all.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
			}
			synchronized (conns) { conns.remove(this); }
			log("connection from " + peer + " closed");
		}

		void command(String cmd) throws Exception {
			String[] l = cmd.split("\r\n", -1);
			String p1 = l.length > 1 ? l[1].trim() : "";
			String[] w = p1.split(" +");
			String note = "";
			switch (l[0]) {
			case "getFeatures":
				reply("server_features:" + sn);
				note = "client " + p1;
				break;
			case "auth":
				synchronized (httpPorts) { httpPorts.put(peer, Integer.parseInt(w[1])); }
				note = "http port " + w[1] + ", root " + w[0] + ", mode " + (w.length > 2 ? w[2] : "");
				break;
			case "HeartBeat":
				note = p1;
				break;
			case "GETFBINFO":
				reply(W + "\r\n" + H + "\r\n");
				break;
			case "serverinfo":
				reply("version:24\r\n");
				break;
			case "Openfile":
				open(w);
				break;
			case "MediaControl":
				note = media(w);
				break;
			case "ImageControl":
				note = image(w);
				break;
			case "CopyControl":
				note = copy(w);
				break;
			case "GETAPPINFOSEVNET":
				byte[] list = appList();
				reply(list);
				note = apps.size() + " apps, " + list.length + " bytes";
				break;
			case "OPENAPPEVENT":
				synchronized (TvBox.class) { app = label(p1); }
				note = "now showing " + app;
				break;
			case "UNINSTALLAPPEVENT":
				synchronized (TvBox.class) {
					note = apps.removeIf(x -> x[1].equals(p1) && x[3].equals("0")) ? "removed, " + apps.size() + " left" : "not removable";
					if (app.equals(p1)) app = "launcher";
				}
				break;
			case "CONTENT":
				String[] nt = (l.length > 2 ? l[2] : "").split(" ", 2);
				int n = Integer.parseInt(nt[0]);
				String t = nt.length > 1 ? nt[1] : "";
				synchronized (TvBox.class) {
					if (p1.equals("0")) text = text.substring(0, Math.max(0, text.length() - n)) + t;
					else { committed = text.substring(0, Math.max(0, text.length() - n)) + t; text = ""; }
					note = "text \"" + text + "\" committed \"" + committed + "\"";
				}
				break;
			case "KEYEVENT":
				synchronized (TvBox.class) {
					lastKey = Integer.parseInt(p1);
					if (lastKey == 3 || lastKey == 4) app = "launcher";
				}
				break;
			case "TOUCHEVENT":
			case "MIRRORTOUCHEVENT":
				String pts = l.length > 2 ? l[2] : "";
				int a = pts.indexOf("={");
				if (a >= 0) {
					String[] xy = pts.substring(a + 2, pts.indexOf('}', a)).split(",");
					synchronized (TvBox.class) {
						curX = clamp(Float.parseFloat(xy[0]), W);
						curY = clamp(Float.parseFloat(xy[1]), H);
						event = "touch " + p1;
					}
				}
				note = "action " + p1 + " " + pts + " cursor " + curX + "," + curY;
				break;
			case "AIRMOUSEEVNET":
			case "GYROSCOPEEVENT":
				float x = Float.parseFloat(p1), y = Float.parseFloat(l[2].trim());
				synchronized (TvBox.class) {
					boolean air = l[0].startsWith("AIR");
					curX = clamp(air ? curX + x : x, W);
					curY = clamp(air ? curY + y : y, H);
					event = (air ? "air " : "gyro ") + l[3].trim();
					note = "action " + l[3].trim() + " cursor " + curX + "," + curY;
				}
				break;
			case "SWICHEVENT":
				synchronized (TvBox.class) { mirrorMode = Integer.parseInt(p1); }
				note = "mode " + p1;
				break;
			case "MOUSEENABLEEVENT":
				synchronized (TvBox.class) { mouseOn = Integer.parseInt(p1); }
				note = "mouse " + p1;
				break;
			case "ControlWifi":
				synchronized (TvBox.class) { wifi = l[3] + (l[4].equals("1") ? " open" : l[5].equals("1") ? " wep" : " wpa"); }
				note = "join " + wifi + " bssid " + l[1] + " password " + l[2].length() + " chars";
				break;
			case "OpenWifiAP":
				synchronized (TvBox.class) { hotspot = p1.equals("1"); }
				note = "hotspot " + hotspot;
				break;
			case "ScreenCap":
				shareOn = !p1.equals("finish");
				synchronized (TvBox.class) { sharing = shareOn; if (!shareOn) phonePicTime = 0; }
				note = p1;
				break;
			default:
				note = "unknown command";
			}
			log(peer + " " + cmd.replace("\r\n", " | ") + (note.isEmpty() ? "" : "  -> " + note));
		}

		void open(String[] w) {
			String path = URLDecoder.decode(w[1], StandardCharsets.UTF_8), type = w.length > 2 ? w[2] : "";
			String url = url(w[1]);
			if (type.startsWith("image")) {
				synchronized (TvBox.class) {
					img = path;
					imgShown = false;
					rot = 0; zoom = 1; tx = ty = 0;
				}
				start(() -> {
					BufferedImage bi = null;
					try {
						bi = ImageIO.read(new ByteArrayInputStream(fetch(url, null)));
					} catch (IOException e) {
						log("image download failed: " + e);
					}
					synchronized (TvBox.class) {
						if (path.equals(img)) {
							pic = bi;
							imgShown = true;
							log("image shown: " + path + (bi == null ? " (not decodable)" : " " + bi.getWidth() + "x" + bi.getHeight()));
						}
					}
				});
				return;
			}
			synchronized (TvBox.class) {
				media = path;
				mime = type;
				loading = true;
				failed = ended = closed = playing = false;
				dur = posBase = 0;
			}
			start(() -> {
				try {
					byte[] d = fetch(url, null);
					long ms = d.length / 16; // 128 kbit/s
					if (d.length > 44 && new String(d, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
						int rate = (d[28] & 255) | (d[29] & 255) << 8 | (d[30] & 255) << 16;
						if (rate > 0) ms = (d.length - 44) * 1000L / rate;
					}
					synchronized (TvBox.class) {
						if (!path.equals(media)) return;
						dur = Math.max(1000, ms);
						loading = false;
						playing = true;
						t0 = System.currentTimeMillis();
						log("playing " + path + " (" + mime + ") duration " + dur + " ms");
					}
				} catch (IOException e) {
					synchronized (TvBox.class) {
						if (path.equals(media)) { loading = false; failed = true; }
					}
					log("media download failed: " + e);
				}
			});
		}

		String media(String[] w) {
			synchronized (TvBox.class) {
				switch (w[0]) {
				case "getCurrentPosition": case "getMediaDuration": case "getCurrentVolume":
					String st = status();
					reply(st);
					return st.trim().replace("\r\n", " ");
				case "getCurrentPos":
					reply("" + pos());
					return "" + pos();
				case "getDuration":
					reply("" + dur);
					return "" + dur;
				case "getVolume":
					reply(vol + "/" + VMAX);
					return vol + "/" + VMAX;
				case "play":
					if (ended) seek(0);
					else seek(pos());
					playing = media != null && !loading && !failed;
					closed = media == null;
					break;
				case "pause":
					seek(pos());
					playing = false;
					break;
				case "seekTo":
					seek(Long.parseLong(w[1]));
					break;
				case "setVolume":
					vol = Math.max(0, Math.min(VMAX, Integer.parseInt(w[1])));
					break;
				case "finish":
					playing = false;
					closed = true;
					break;
				default:
					return "unknown";
				}
				return media == null ? "no media" : "position " + pos() + " of " + dur + (playing ? " playing" : "") + " volume " + vol;
			}
		}

		String image(String[] w) {
			synchronized (TvBox.class) {
				switch (w[0]) {
				case "imagecurrentpos":
					String r = (img == null ? "" : img) + (img != null && !imgShown ? "@" : "$");
					reply(r);
					return r;
				case "rotate": rot = (rot + Integer.parseInt(w[1])) % 360; break;
				case "scale": zoom = Float.parseFloat(w[1]); zx = Float.parseFloat(w[2]); zy = Float.parseFloat(w[3]); break;
				case "translate": tx += Float.parseFloat(w[1]); ty += Float.parseFloat(w[2]); zoom = Float.parseFloat(w[3]); break;
				case "theme": wallpaper = img; break;
				case "play": slideshow = true; break;
				case "finish": img = null; pic = null; imgShown = slideshow = false; break;
				default: return "unknown";
				}
				return "image " + img + " rot " + rot + " zoom " + zoom + " at " + zx + "," + zy + " pan " + tx + "," + ty + (slideshow ? " slideshow" : "");
			}
		}

		String copy(String[] w) {
			if (w[0].equals("copypos")) {
				String r;
				synchronized (TvBox.class) { r = "getCopyProgress\r\n" + copyName + "\r\n" + copyPct + "\r\n" + copyStatus + "\r\n\r\n"; }
				reply(r);
				return r.trim().replace("\r\n", " ");
			}
			String path = URLDecoder.decode(w[1], StandardCharsets.UTF_8), url = url(w[1]);
			File to = new File(new File(dir, "Upload"), new File(path).getName());
			to.getParentFile().mkdirs();
			synchronized (TvBox.class) { copyName = to.getName(); copyPct = 0; copyStatus = "C"; }
			start(() -> {
				try {
					fetch(url, to);
					synchronized (TvBox.class) { copyPct = 100; copyStatus = "T"; }
				} catch (IOException e) {
					synchronized (TvBox.class) { if (!copyStatus.equals("SD")) copyStatus = "E"; }
					log("copy failed: " + e);
				}
			});
			return "copying to " + to;
		}
	}

	static int clamp(float v, int max) {
		return (int) Math.max(0, Math.min(max - 1, v));
	}

	static String label(String pkg) {
		for (String[] x : apps) if (x[1].equals(pkg)) return x[0];
		return pkg;
	}

	static synchronized byte[] appList() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[4]);
		for (String[] x : apps) {
			for (int i = 0; i < 3; i++) field(o, x[i].getBytes(StandardCharsets.UTF_8));
			byte[] t = new byte[4];
			putLe(t, 0, Integer.parseInt(x[3]));
			field(o, t);
			BufferedImage ic = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = ic.createGraphics();
			g.setColor(Color.getHSBColor((x[1].hashCode() & 255) / 255f, 0.7f, 0.9f));
			g.fillOval(2, 2, 44, 44);
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
			g.drawString(x[0].substring(0, 1), 15, 33);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(ic, "png", png);
			field(o, png.toByteArray());
		}
		byte[] b = o.toByteArray();
		putLe(b, 0, b.length);
		return b;
	}

	static void putLe(byte[] b, int o, int v) {
		for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> (8 * i));
	}

	static void field(ByteArrayOutputStream o, byte[] d) {
		byte[] n = new byte[4];
		putLe(n, 0, d.length);
		o.write(n, 0, 4);
		o.write(d, 0, d.length);
	}
}
