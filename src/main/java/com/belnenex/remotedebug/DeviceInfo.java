/*
 * Builds plain-text diagnostics for crash reports. getDeviceDetails writes one "name:value" line
 * per static field of Build and Build.VERSION, found by reflection, and then adds the display size
 * and metrics. getStackTrace renders a throwable and then each cause in its chain.
 */
package com.belnenex.remotedebug;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

public final class DeviceInfo {
	public static String getDeviceDetails(Context context){
		// Returned unchanged if any step outside the per-field loops throws.
		String buildMsg = "DisplayDetails:null";
		try{
	        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = windowManager.getDefaultDisplay();
	        DisplayMetrics metrics = new DisplayMetrics();
	        display.getMetrics(metrics);
			StringBuilder builder = new StringBuilder();
			{
				// field.get(null) reads static fields. A field that fails to read is skipped
				// silently and the rest still appear.
				final Field[] fields = Build.class.getDeclaredFields();
				String name;
				for (Field field : fields) {
					try{
						field.setAccessible(true);
						name = field.getName();
						builder.append(name+":").append(field.get(null)).append('\n');
					}catch(Exception e){};
				}
			}
			{
				final Field[] fields = Build.VERSION.class.getDeclaredFields();
				String name;
				for (Field field : fields) {
					try{
						field.setAccessible(true);
						name = field.getName();
						// Lines take the form "VERSION.SDK_INT:19", with the prefix separating
						// them from the Build fields.
						builder.append("VERSION.").append(name+":").append(field.get(null)).append('\n');
					}catch(Exception e){};
				}
			}			
			builder.append("width:").append(display.getWidth()).append('\n');
			builder.append("height:").append(display.getHeight()).append('\n');
			builder.append("pixelFormat:").append(display.getPixelFormat()).append('\n');
			builder.append("refreshRate:").append(display.getRefreshRate()+"fps").append('\n');
			// Density values carry an "x" prefix, for example "metrics.density:x2.0".
			builder.append("metrics.density:x").append(metrics.density).append('\n');
			builder.append("metrics.scaledDensity:x").append(metrics.scaledDensity).append('\n');
			builder.append("metrics.widthPixels:").append(metrics.widthPixels).append('\n');
			builder.append("metrics.heightPixels:").append(metrics.heightPixels).append('\n');
			builder.append("metrics.xdpi:").append(metrics.xdpi).append('\n');
			builder.append("metrics.ydpi:").append(metrics.ydpi).append('\n');
			buildMsg = builder.toString();
		}catch(Exception e){}
		return buildMsg;
	}
	/**
	 * The top-level trace is printed first, then each cause is printed again as its own trace,
	 * walking getCause until null.
	 */
	public static String getStackTrace(Throwable ex){
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		ex.printStackTrace(writer);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(writer);
			cause = cause.getCause();
		}
		final String result = stringWriter.toString();
		writer.close();
		return result;
	}
	
}
