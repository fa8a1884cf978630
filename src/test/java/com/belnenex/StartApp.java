/*
 * Drives one activity through the Robolectric main looper the way a running phone would, and saves
 * what is on screen. start reads the properties, prepares storage and native graphics, and wires
 * WebServer's binder. It then launches the activity and runs steps between the optional box-list
 * round trip and the click. run keeps looper time in step with wall time and hands every queued
 * service start to service, which keeps one controller per resolved class in services, so later
 * intents only reach onStartCommand. The PNG is the decor view with any showing dialog drawn over
 * it.
 */
package com.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.belnenex.emediaprc.WebServer;

/**
 * Starts the app under Robolectric, its host: launches a launcher activity as the launcher does,
 * lets it run for a few seconds against whatever box the settings point at, and writes a PNG of its
 * screen. Not a test (its name matches no test pattern); the README's start command runs it with
 * -Dtest=StartApp, -Dstart.activity=&lt;class&gt; (default MainActivity), -Dstart.seconds, -Dstart.png
 * -Dstart.media=&lt;folder&gt; (its files are put on the phone's storage first) and -Dstart.click.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("start.activity", "com.belnenex.emediaprc.MainActivity");
		// A value that is not a number throws NumberFormatException; run(seconds) later takes
		// seconds * 5 steps of 200 ms.
		int seconds = Integer.parseInt(System.getProperty("start.seconds", "5"));
		String png = System.getProperty("start.png", "target/start.png");
		// A phone's storage is mounted; Robolectric reports it removed unless told.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone's native graphics are set up before the app runs. Robolectric's are set up by the
		// first picture decoded, and two threads decoding first at once abort the JVM: one goes first.
		BitmapFactory.decodeFile("src/main/res/drawable/escreen_icon.png");
		String media = System.getProperty("start.media");
		if (media != null) {
			File dir = new File(Environment.getExternalStorageDirectory(), "Media");
			dir.mkdirs();
			// Only the folder's top level is copied; a path that is not a folder makes listFiles
			// return null and this loop throw.
			for (File f : new File(media).listFiles()) {
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
			}
		}
		// As Android would, the host runs the services the app starts and binds. The app binds only
		// WebServer, its file server, so that binder is handed to every bind.
		Application app = RuntimeEnvironment.getApplication();
		// service both creates and starts WebServer, so it is already running before its binder is
		// handed out.
		Service web = service(new Intent(app, WebServer.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class),
				web.onBind(new Intent(app, WebServer.class)));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		run(seconds);
		// A box list asked for a result is run too, and its pick handed back, as Android does.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		// With no intent started for a result, or one the manifest resolves to no activity, the
		// box-list step is skipped.
		ResolveInfo target = pick == null ? null : activity.getPackageManager().resolveActivity(pick.intent, 0);
		if (target != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> pickType = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
			Activity picker = Robolectric.buildActivity(pickType, pick.intent).setup().get();
			run(seconds);
			// Only a picker that has finished hands its result code and intent back; one still
			// open is left running.
			if (picker.isFinishing()) {
				shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(),
						shadowOf(picker).getResultIntent());
				run(seconds);
			}
		}
		// -Dstart.click=<id name> clicks that view first, e.g. mirror_button on the remote.
		String click = System.getProperty("start.click");
		if (click != null) {
			// getIdentifier returns 0 for an unknown name, so a mistyped id finds no view here.
			activity.findViewById(activity.getResources().getIdentifier(click, "id", activity.getPackageName()))
					.performClick();
			run(seconds);
		}
		View root = activity.getWindow().getDecorView();
		// Math.max keeps the size at least 1 x 1, since createBitmap rejects a zero width or
		// height, as an unmeasured decor view would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// A dialog on top (the update offer, a copy question) is drawn over the screen, centred.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// Offsets are half the size difference: a 1080 x 1920 screen under an 800 x 400 dialog
			// draws the dialog at (140, 760).
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// peek leaves the started activity queued; it is only reported.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		System.out.println("StartApp: " + name + " -> " + png
				+ (next == null ? "" : " (it then started " + next.getComponent() + ")"));
	}

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/** Creates the service an intent names (once), and delivers the intent to it. */
	private Service service(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Keyed by the class the manifest resolves the intent to, so every intent for the same
		// service reaches one instance.
		String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
			controller = Robolectric.buildService(type, intent).create();
			services.put(name, controller);
		}
		// The start id is the number of distinct services created so far, not a count of calls.
		controller.withIntent(intent).startCommand(0, services.size());
		return controller.get();
	}

	private void run(int seconds) throws Exception {
		// seconds * 5 steps of 200 ms: the default 5 gives 25 steps, about 5 s of wall time and 5
		// s of looper time.
		for (int i = 0; i < seconds * 5; i++) {
			// The host's clock moves with real time, so delayed messages (heartbeat, polls) run.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent started;
			// Drains the queue until empty, so a service started while another one handles its
			// intent also runs in this same step.
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				service(started);
			}
		}
	}
}
