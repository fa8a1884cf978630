/*
 * Shows the box's app list in a grid and sends open and uninstall commands over the app's shared
 * control socket. onCreate parses the saved cache only when the stored address equals the current
 * server address and the saved data passes isComplete. Otherwise it shows a progress dialog and
 * starts AppInfoRequestThread on that socket. receiveAppInfo fills appInfoCache, which the adapter
 * reads, and rewrites both cache files. Each command is plain text: an event name, the package
 * name, then an empty line, every line ending in CRLF.
 */
package com.belnenex.emediaprc.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.GridView;

import com.belnenex.emediaprc.ContextApp;
import com.belnenex.emediaprc.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Grid of the box's apps. The list comes from the cache files when they were saved for the
 * connected box, else from a GETAPPINFOSEVNET request; a click opens the app on the box, a long
 * press on a type 0 app offers to uninstall it.
 */
public class AppsHelperActivity extends Activity {
	AppInfoCache appInfoCache;
	AppsAdapter appsAdapter;
	AppsInfoHandler handler;
	ProgressDialog progressDialog;
	int retryCount = 0;
	private ContextApp app;
	private RemoteController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps);
		app = (ContextApp) getApplication();
		controller = new RemoteController(app);
		handler = new AppsInfoHandler(this);
		appInfoCache = new AppInfoCache();
		appsAdapter = new AppsAdapter(this, appInfoCache, this);

		GridView grid = (GridView) findViewById(R.id.apps_grid);
		grid.setAdapter(appsAdapter);
		grid.setOnItemClickListener(new AppItemClickListener(this));
		grid.setOnItemLongClickListener(new AppItemLongClickListener(this));

		// The saved list is used only when it was saved for the box connected now.
		byte[] ip = appInfoCache.readIpFile();
		byte[] data = appInfoCache.readDataFile();
		// new String uses the platform charset, the same one getBytes uses when the address is
		// saved. Both files must exist, or the list is requested again.
		if (ip != null && data != null && new String(ip).equals(app.getServerIp())
				&& appInfoCache.isComplete(data)) {
			appInfoCache.parseEntries(data);
		} else {
			// The four-argument show gives an indeterminate spinner. It stays null on the cache
			// path, which is why onDestroy checks it.
			progressDialog = ProgressDialog.show(this, null, getText(R.string.pleasewait), true);
			requestAppInfo();
		}
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	void requestAppInfo() {
		new AppInfoRequestThread(this, app.getSocket()).start();
	}

	/**
	 * Drops what the box sent before the request, so the reply is read from its start.
	 */
	void prepareConnection() {
		controller.drainInput();
	}

	/**
	 * Reads the reply until its length header matches the bytes read, then parses it and saves it
	 * with the box's address. False on timeout, end of stream or error.
	 */
	boolean receiveAppInfo(Socket socket) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// Each read takes up to 64 KiB. The whole reply grows in reply across reads.
		byte[] buf = new byte[65536];
		try {
			InputStream in = socket.getInputStream();
			int n;
			// Ending on a return of 0 or less means end of stream gives false without parsing a
			// partial reply.
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
				// The full reply so far is copied and checked after every read, because the length
				// header and the body can arrive split. A reply that arrives in three reads is
				// checked three times and parsed once.
				byte[] data = reply.toByteArray();
				if (appInfoCache.isComplete(data)) {
					appInfoCache.parseEntries(data);
					appInfoCache.writeDataFile(data);
					// The address is saved with the data, so the next onCreate reuses this list
					// only for the same box.
					appInfoCache.writeIpFile(app.getServerIp().getBytes());
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	Bitmap decodeIcon(byte[] icon) {
		// BitmapFactory returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(icon, 0, icon.length);
	}

	void openApp(String packageName) {
		// For package com.x this sends "OPENAPPEVENT\r\ncom.x\r\n\r\n".
		sendCommand("OPENAPPEVENT\r\n" + packageName + "\r\n\r\n");
	}

	void uninstallApp(String packageName) {
		sendCommand("UNINSTALLAPPEVENT\r\n" + packageName + "\r\n\r\n");
	}

	void showAppDialog(byte[] icon, String label, String packageName) {
		new AlertDialog.Builder(this)
				.setIcon(new BitmapDrawable(getResources(), decodeIcon(icon)))
				.setTitle(label)
				.setMessage(R.string.apps_uninstall_message)
				.setPositiveButton(R.string.apps_uninstall, new ConfirmActionListener(this, packageName))
				.setNegativeButton(R.string.cancel, new CancelClickListener(this))
				.show();
	}

	private void sendCommand(String cmd) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				// With no socket nothing is sent. Write errors are only logged, so the caller gets
				// no failure signal.
				socket.getOutputStream().write(cmd.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
