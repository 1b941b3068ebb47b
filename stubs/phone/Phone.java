/*
 * Stand-in for the phone the app runs on: Robolectric is the Android host, and this class does
 * the device's part only. External storage is mounted, a default notification sound is set, the
 * activities and services that the app starts are launched, TIME_TICK is sent for each minute of
 * waiting, and the steps of -Dsteps="..." are taken as a user would:
 *   wait S | tap ID | type ID TEXT | pick ID N | back | shot FILE.png   (separated by ";")
 * After each step it prints the top activity, a showing dialog's texts, the last toast, the
 * visible texts and the intents meant for other apps. Run: mvn test -Dtest=Phone -Dsteps="..."
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.clues.R;
import com.android.clues.ui.activity.SplashActivity;

import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	/** Thrown instead of ending the JVM when the app calls System.exit. */
	public static class AppEnded extends SecurityException {
		AppEnded() {
			super("the app ended itself");
		}
	}

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final StringBuilder events = new StringBuilder();
	private long waitedMs;
	private int toasts;

	/** The device's set-up: storage mounted, the clock set, a notification sound to play. */
	public static void device() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
		Uri sound = Uri.parse("content://media/internal/audio/media/1");
		Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, sound.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** System.exit ends the app, not the JVM: it throws AppEnded in the thread that called it. */
	@SuppressWarnings("removal")
	public static void catchExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new AppEnded();
			}
		});
	}

	@Test
	public void run() throws Exception {
		device();
		catchExit();
		launch(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		settle();
		report("start");
		String steps = System.getProperty("steps", "");
		try {
			for (String step : steps.split(";")) {
				step = step.trim();
				if (!step.isEmpty()) {
					take(step);
					settle();
					report(step);
				}
				if (stack.isEmpty()) {
					System.out.println("== the app has no screen left");
					break;
				}
			}
		} catch (AppEnded e) {
			System.out.println("== the app ended itself");
		} finally {
			System.setSecurityManager(null);
		}
	}

	private void take(String step) throws Exception {
		String[] w = step.split("\\s+", 3);
		switch (w[0]) {
		case "wait":
			waitFor((long) (Double.parseDouble(w[1]) * 1000));
			break;
		case "tap":
			find(w[1]).performClick();
			break;
		case "type":
			((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "pick": {
			AdapterView<?> list = (AdapterView<?>) find(w[1]);
			int n = Integer.parseInt(w[2]);
			list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
			break;
		}
		case "back": {
			Dialog dialog = showingDialog();
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if (dialog != null) {
					dialog.dispatchKeyEvent(key);
				} else {
					top().dispatchKeyEvent(key);
				}
			}
			break;
		}
		case "shot":
			shot(w[1]);
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
	}

	/** Real seconds pass with the main looper running; each whole minute brings a TIME_TICK. */
	private void waitFor(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1_000_000;
		long last = System.nanoTime();
		while (System.nanoTime() < end) {
			Thread.sleep(50);
			long now = System.nanoTime();
			long step = (now - last) / 1_000_000;
			last = now;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			// TIME_TICK comes after each whole minute of waiting, counted over all waits, not when
			// the clock's minute changes as on Android; e.g. waits of 30 s and 45 s give one tick,
			// at 60 s waited.
			if ((waitedMs + step) / 60000 > waitedMs / 60000) {
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			}
			waitedMs += step;
			settle();
		}
	}

	/** Runs what is due on the main looper, then launches what the app started. */
	private void settle() {
		Application app = RuntimeEnvironment.getApplication();
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				// An implicit intent goes to this log even when the app itself declares a match; a
				// phone would resolve it and open that screen.
				if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
					launch(intent);
				} else {
					event("intent for another app: " + describe(intent));
				}
				changed = true;
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
				changed = true;
			}
			ActivityController<? extends Activity> top = stack.peek();
			if (top != null && top.get().isFinishing()) {
				stack.pop().pause().stop().destroy();
				if (stack.peek() != null) {
					stack.peek().restart().resume();
				}
				changed = true;
			}
			if (!changed) {
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (stack.peek() != null) {
				stack.peek().pause().stop();
			}
			stack.push(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Each start builds a new service instance with start ID 1, unlike Android, which
			// reuses a running service and counts start IDs up.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			event("service started: " + cls.getSimpleName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private Activity top() {
		return stack.peek().get();
	}

	private static Dialog showingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** An R.id name, looked up in a showing dialog first, then in the top activity. */
	private View find(String name) throws Exception {
		int id = R.id.class.getField(name).getInt(null);
		Dialog dialog = showingDialog();
		View view = dialog != null ? dialog.findViewById(id) : null;
		if (view == null) {
			view = top().findViewById(id);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
		}
		return view;
	}

	private static String describe(Intent intent) {
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && inner != null) {
			return "chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" for " + inner.getAction() + " " + inner.getType();
		}
		return intent.getAction() + " " + intent.getData();
	}

	private void event(String line) {
		events.append("   ").append(line).append('\n');
	}

	private void report(String step) {
		System.out.println("== " + step);
		System.out.print(events);
		events.setLength(0);
		if (stack.isEmpty()) {
			return;
		}
		System.out.println("   screen: " + top().getClass().getSimpleName());
		Dialog dialog = showingDialog();
		if (dialog != null) {
			System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("   texts: " + texts(top().getWindow().getDecorView()));
	}

	private static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			TextView text = (TextView) view;
			CharSequence shown = text.getTransformationMethod() == null ? text.getText()
					: text.getTransformationMethod().getTransformation(text.getText(), text);
			sb.append(sb.length() > 0 ? " | " : "").append(shown.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}

	/** The top activity and a showing dialog over it, drawn to a PNG file. */
	private void shot(String file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = showingDialog();
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		event("shot: " + file);
	}
}
