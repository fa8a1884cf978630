/*
 * Runs a command through sh, or through su when mode is 2, and returns its standard output. The
 * lines are joined with no separators, and the result is null on an IOException or an interrupt.
 * runShellStdin writes the command to the shell's standard input, while runCommand passes it after
 * -c. isRooted echoes a marker through su, first with runCommand and then with runShellStdin, and
 * reports whether the marker came back.
 */
package com.belnenex.escreen.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellHelper {
	// mode 2 runs the command through su, anything else through sh
	public static String runShellStdin(String command, int mode) {
		Process shell;
		try {

			String shell_type;
			if (mode == 2) {
				shell_type = "su -\n";
			} else {
				shell_type = "sh\n";
			}
			// exec splits this string on whitespace, so mode 2 starts su with the argument "-".
			// The command itself is sent on standard input below.
			shell = Runtime.getRuntime().exec(shell_type);

			shell.getOutputStream().write(command.getBytes());
			shell.getOutputStream().flush();
			// Closing standard input ends the script, so the shell can exit and readLine reaches
			// the end of output.
			shell.getOutputStream().close();
			
			InputStream in = shell.getInputStream();

			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String s;
			// read until the output ends
			while ((s = br.readLine()) != null) {
				// Line breaks are dropped: output "a\nb" is returned as "ab".
				sb.append(s);
			}
			
			// The exit code is only logged. The collected output is returned whatever the code.
			if (shell.waitFor() == 0) {
				Log.i("ShellHelper", "shellCmd() done");
			} else {
				Log.i("ShellHelper", "shellCmd() process.waitFor");
			}
			br.close();
			isr.close();
			
			in.close();			

			return sb.toString();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		return null;
	}
	public static boolean isRooted(){
		
		// These paths are only logged when present and do not affect the result.
		String[] fileArray = { "/system/bin/su", "/system/xbin/su",
				"/system/bin/bb/su", "/system/xbin/bb/su" };
		for (String s : fileArray) {
			if (fileExists(s)) {
				Log.i("ShellHelper", "testSu() found" + s + " filesize="
						+ getFileSize(s));
			}
		}
		String output = ShellHelper.runCommand("echo testsu123", 2);

		boolean rooted = false;
		// The check passes only when the trimmed output equals the marker, ignoring case. A null
		// result from a failed run counts as a miss.
		if (output == null || !output.trim().equalsIgnoreCase("testsu123")) {
			// retry by writing the command to su's stdin
			output = runShellStdin("echo testsu123", 2);
			if (output == null || !output.trim().equalsIgnoreCase("testsu123")) {
				rooted = false;
			} else {
				rooted = true;
			}
		} else {
			rooted = true;
		}
		Log.i("ShellHelper", "" + rooted);
		return rooted;
	}
	public static boolean fileExists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Returns the length in bytes as text, or "0" when the file is absent.
	 */
	private static String getFileSize(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return String.valueOf(file.length());
		} else {
			return "0";
		}
	}
	// mode 2 runs the command through su, anything else through sh
	public static String runCommand(String command, int mode) {
		Process shell;
		try {

			String shell_type;
			if (mode == 2) {
				shell_type = "su";
			} else {
				shell_type = "sh";
			}
			
			// The whole command goes to su or sh as the one argument of -c.
			shell = Runtime.getRuntime().exec(new String[] { shell_type, "-c", command });

			InputStream in = shell.getInputStream();

			
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String s;
			// read until the output ends
			while ((s = br.readLine()) != null) {
				// As above, output lines are joined with no separator.
				sb.append(s);
			}
			
			if (shell.waitFor() == 0) {
				Log.i("ShellHelper", "shellCmd() done");
			} else {
				Log.i("ShellHelper", "shellCmd() process.waitFor");
			}
			br.close();
			isr.close();
			
			in.close();			

			return sb.toString();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		return null;
	}

}
