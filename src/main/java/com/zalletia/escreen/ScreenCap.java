/*
 * Captures the screen through native libraries. Loading the class tries to make the framebuffer
 * device readable through su, once by feeding the command to a root shell and once as an su
 * argument. It then loads the native libraries for the running Android version. Callers use
 * initCapture and the native capture methods afterwards, and isLargeScreen asks the native side
 * for the screen size.
 */
package com.zalletia.escreen;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ScreenCap {

	private static boolean mLoadedLibs;

	private static final String TAG = ScreenCap.class.getName();

	static {
		// Both results are ignored, so the libraries load even if su is absent or refuses.
		runRootShellInput("chmod 664 /dev/graphics/fb0");
		
		runRootCommand("chmod 664 /dev/graphics/fb0");
		loadNativeLibs();
		mLoadedLibs = false;
	}

	private static native int EEShareCapGetScrW();

	private static native int EEShareCapGetScrH();

	private static native int ECloudEScreenInit(int desktopCap, int nativeMaxW, int nativeMaxH);

	public static native void ECloudEScreenDeinit();
	
	public static native byte[] ECloudCapScreen(int useTmpImage, int sizeofcropimage, int quality);

	public static native void ECloudCapScreen2File(String name);

	/**
	 * Starts su, writes the command to its input and closes it so the shell exits, then joins all
	 * output lines without separators. The exit code is only logged, and null comes back on an I/O
	 * error or interrupt.
	 */
	private static String runRootShellInput(String cmd) {
		try {
			Process process = Runtime.getRuntime().exec("su -\n");
			OutputStream out = process.getOutputStream();
			out.write(cmd.getBytes());
			out.flush();
			out.close();

			InputStream in = process.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					in);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			StringBuilder strbuilder = new StringBuilder();
			String strOneLine;
			while ((strOneLine = bufferedReader.readLine()) != null) {
				strbuilder.append(strOneLine);
			}

			if (process.waitFor() == 0) {
				Log.i(TAG, "shellCmd() done");
			} else {
				Log.i(TAG, "shellCmd() process.waitFor");
			}

			bufferedReader.close();
			inputStreamReader.close();
			in.close();
			return strbuilder.toString();
		} catch (java.io.IOException e) {
			return null;
		} catch (InterruptedException e1) {
			return null;
		}
	}

	public static void initCapture() {
		// Passes 0 for desktopCap and both size limits.
		ECloudEScreenInit(0,0,0);
	}

	private static String runRootCommand(String cmd) {
		try {
			// exec splits this string on spaces, so cmd reaches su as separate arguments.
			Process process = Runtime.getRuntime().exec("su " + cmd);
			InputStream in = process.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					in);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			StringBuilder strbuilder = new StringBuilder();
			String strOneLine;
			while ((strOneLine = bufferedReader.readLine()) != null) {
				strbuilder.append(strOneLine);
			}

			if (process.waitFor() == 0) {
				Log.i(TAG, "shellCmd() done");
			} else {
				Log.i(TAG, "shellCmd() process.waitFor");
			}

			bufferedReader.close();
			inputStreamReader.close();
			in.close();
			return strbuilder.toString();
		} catch (java.io.IOException e) {
			return null;
		} catch (InterruptedException e1) {
			return null;
		}
	}

	public static boolean isLargeScreen() {
		// True when width times height is at least 921600: 1280x720 is exactly that and counts,
		// 1024x768 does not.
		return ((EEShareCapGetScrW() * EEShareCapGetScrH()) >= 640 * 1440);
	}

	private static void loadNativeLibs() {
		if (mLoadedLibs) {
			return;
		}
		// API 15 and older load androidcap and escreen, newer versions escreenst; ecodecs loads
		// first in both cases.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			System.loadLibrary("ecodecs");
			System.loadLibrary("androidcap");
			System.loadLibrary("escreen");
		} else {
			System.loadLibrary("ecodecs");
			System.loadLibrary("escreenst");
		}
		mLoadedLibs = true;
	}
}
