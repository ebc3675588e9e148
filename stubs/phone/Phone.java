import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import server.StaticFileServer;
import yo.app.activity.MainActivity;

/**
 * Stand-in for a phone: runs the app under Robolectric as a phone would. The servers are the
 * static file server over stubs/server-data; the app (Host) starts, then MainActivity with the
 * launcher intent, or with -Dphone.action and -Dphone.extras (key=value,...); activities and
 * services that the app starts are started too. The main looper runs for -Dphone.seconds (5), then the screen
 * and the posted notifications are printed and the screen is saved to target/phone/screen.png
 * (with Robolectric's native graphics; the legacy graphics draw nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static final boolean NATIVE_GRAPHICS = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));

	@Test
	public void run() throws Exception {
		StaticFileServer server = new StaticFileServer(new File("stubs/server-data"), 0);
		server.becomeProxy();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		String action = System.getProperty("phone.action");
		if (action != null && !action.isEmpty()) intent = new Intent(action).setClass(app, MainActivity.class);
		String extras = System.getProperty("phone.extras", "");
		for (String extra : extras.split(",")) {
			if (extra.contains("=")) intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		}
		if (NATIVE_GRAPHICS) {
			// Robolectric's native runtime sets up its JNI class references on the first file decode, and two
			// threads that decode first together race there (a crash or a hang); a phone has them from its start.
			BitmapFactory.decodeFile("stubs/server-data/l/meadow/mask.png");
		}
		Activity top = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		long steps = Long.getLong("phone.seconds", 5) * 10;
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			// Only one started activity and one started service are taken per 100 ms step, while a
			// phone starts each at once.
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(type, started).setup().get();
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				// A phone creates a running service once and gives each later start a new start
				// id; this builds a new instance for every intent and always passes start id 1.
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 1);
			}
		}

		System.out.println("=== screen: " + top.getClass().getSimpleName() + " ===");
		print(top.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("=== dialog ===");
			print(dialog.getWindow().getDecorView(), "");
		}
		System.out.println("=== notifications ===");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println(n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		screenshot(top.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) line += " #" + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) line += " [" + ((ImageView) view).getDrawable().getClass().getSimpleName() + "]";
		if (view.isActivated()) line += " (selected)";
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}

	private static void screenshot(View view) throws Exception {
		if (!NATIVE_GRAPHICS) {
			System.out.println("(no screenshot: it needs -Drobolectric.graphicsMode=NATIVE)");
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/phone/screen.png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
