package cn.zenvavan.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host does: the launcher activity the manifest names, then the screens the
 * app opens from there.
 */
public class AppStart {

	/** Launches the manifest's launcher activity, which initialises the SDK and the item list. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	/** Starts a screen the way the sequences do, with a "position" extra. */
	public static <T extends Activity> T screen(Class<T> cls, int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		intent.putExtra("position", position);
		return open(cls, intent);
	}

	/** Starts the activity for the intent an earlier screen sent. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The intent the screen started last, which must open cls. */
	public static Intent next(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getName() + " to start, got " + intent);
		}
		return intent;
	}

	/** Clicks the view and returns what the click printed to standard output (the printer stand-in). */
	public static String clickPrinting(final View view) {
		return printedWhile(new Runnable() {
			public void run() {
				view.performClick();
			}
		});
	}

	/** Runs the work and returns what it printed to standard output (the printer stand-in). */
	public static String printedWhile(Runnable work) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			work.run();
		} finally {
			System.setOut(stdout);
		}
		return printed.toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the view shows the text, for events that other threads post. */
	public static void waitForText(final TextView view, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().contains(text);
			}
		});
	}

	/** Runs the main looper until the condition holds, for work that other threads post to it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
			idle();
		}
	}
}
