/*
 * Application-wide holder of the TCP socket to the box, its address, and the display, file and
 * device settings shared by the activities. setConnection is the single path that replaces the
 * socket: it closes the old one, stores and persists the new host and port in the "settings"
 * preferences, tunes the socket, and starts or stops HeartBeatServer. connectToServer rebuilds a
 * connection from the saved host and port, while reconnect reuses the ones kept in memory.
 */
package com.belnenex.emediaprc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belnenex.remotedebug.DebugApplication;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ContextApp extends DebugApplication {
	private Socket socket;
	private String serverIp;
	/**
	 * Starts empty, not null, so name comparisons made before a device is chosen return false
	 * instead of throwing.
	 */
	private String deviceName = "";
	private File file;
	private int displayMode;
	private int webServerPort;
	private String deviceId;
	private int serverPort;
	
	void saveServerIp(String serverIp) {
		SharedPreferences preference = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putString("server_ip", serverIp);
		edit.commit();
	}
	
	private void saveServerPort(int serverPort) {
		SharedPreferences preference = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preference.edit();
		edit.putInt("server_port", serverPort);
		edit.commit();
	}
	
	private int loadServerPort() {
		SharedPreferences preference = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Returns 0 when no port was ever saved.
		return preference.getInt("server_port", 0);
	}
	

	public Socket getSocket() {
		return socket;
	}
	
	public void setDisplayMode(int mode) {
		displayMode = mode;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public void setBoxDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void reconnect(Socket socket) {
		setConnection(socket, serverIp, serverPort);
	}
	
	public void connectDevice(Socket socket, String serverIp, String deviceName, int serverPort) {
		this.deviceName = deviceName;
		setConnection(socket, serverIp, serverPort);
	}

	/**
	 * Passing null clears the connection and stops the heartbeat service. Close errors on the old
	 * socket are printed and ignored, so the new socket is installed in any case.
	 */
	public void setConnection(Socket socket, String serverIp, int serverPort) {
		if (this.socket != null) {
			if (!this.socket.isClosed()) {
				try {
					this.socket.getInputStream().close();
					this.socket.getOutputStream().close();
					this.socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		this.socket = socket;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		saveServerIp(serverIp);
		saveServerPort(serverPort);

		if (socket != null) {
			try {
				this.socket.setTcpNoDelay(true);
				this.socket.setTrafficClass(0x14);
				// Reads then block for at most 500 ms before a SocketTimeoutException.
				this.socket.setSoTimeout(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (socket != null) {
			Intent intent = new Intent(getApplicationContext(), HeartBeatServer.class);
			startService(intent);
		} else {
			Intent intent = new Intent(getApplicationContext(), HeartBeatServer.class);
			stopService(intent);
		}
	}

	public File getFile() {
		return file;
	}

	public void setWebServerPort(int port) {
		webServerPort = port;
	}

	public String getServerIp() {
		return serverIp;
	}
	
	public void connectToServer() {
		String serverIp = loadServerIp();
		int serverPort = loadServerPort();
		
		try {
			Socket socket = new Socket();
			// The connect waits at most 3 s; on any failure the stack trace is printed and the
			// current connection is kept.
			socket.connect(new InetSocketAddress(InetAddress.getByName(serverIp), serverPort), 3000);
			socket.setSoTimeout(500);
			
			setConnection(socket, serverIp, serverPort);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public String loadServerIp() {
		SharedPreferences preference = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		return preference.getString("server_ip", null);
	}

	public int getWebServerPort() {
		return webServerPort;
	}

	public String getBoxDeviceId() {
		return deviceId;
	}
}
