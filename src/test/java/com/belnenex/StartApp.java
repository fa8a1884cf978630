package com.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host: launches a launcher activity as the launcher does,
 * lets it run for a few seconds against whatever box the settings point at, and writes a PNG of its
 * screen. Not a test (its name matches no test pattern); the README's start command runs it with
 * -Dtest=StartApp, -Dstart.activity=&lt;class&gt; (default MainActivity), -Dstart.seconds and -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("start.activity", "com.belnenex.emediaprc.MainActivity");
		int seconds = Integer.parseInt(System.getProperty("start.seconds", "5"));
		String png = System.getProperty("start.png", "target/start.png");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < seconds * 5; i++) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent next = shadowOf(activity).peekNextStartedActivity();
		System.out.println("StartApp: " + name + " -> " + png
				+ (next == null ? "" : " (it started " + next.getComponent() + ")"));
	}
}
