/*
 * Unlike Android, which starts a requested activity and destroys finished ones by itself, nothing
 * happens here until next() or closeFinished() is called: Robolectric only queues the started
 * intents, and a finished screen stays created until closeFinished() pauses, stops and destroys
 * it. Main-thread time also moves only through idle(), unlike a phone, where it runs by itself.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import pj.romshop.bean.CacheBean;
import pj.romshop.bean.ScreenBean;
import pj.romshop.util.DataCacher;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.URLImageManager;

/**
 * Stand-in for the phone that hosts the app (Robolectric is the host here): its network, SD card and
 * model, and the part of Android that starts the screens an activity asks for and closes the ones
 * that finished. Lets time pass on the main thread while the app's own threads work.
 */
public class Host {

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	/** A new Host runs a new process of the app. */
	public Host() {
		newProcess();
	}

	/**
	 * The app's process starts again: its static singletons and paths, which Robolectric keeps from
	 * one test to the next, start empty as they do on a phone.
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(DataCacher.class, "instance", null);
		ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
		ReflectionHelpers.setStaticField(URLImageManager.class, "manager", null);
		ReflectionHelpers.setStaticField(ScreenBean.class, "bean", null);
		CacheBean.DIR_PATH = null;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** An online phone (Wi-Fi or mobile network), or none when type is -1. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	public static void sdCard(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	public static void model(String model, String manufacturer) {
		ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
	}

	/** The phone this project's data knows: online on Wi-Fi, with an SD card. */
	public static void onlinePhone() {
		ShopServer.start();
		model("Nexus One", "HTC");
		network(ConnectivityManager.TYPE_WIFI);
		sdCard(true);
	}

	/** Starts an activity as the launcher or another app would. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	public <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(context(), type));
	}

	/** Launches the launcher activity as the launcher does, and the screen that it passes to. */
	public Activity startFromLauncher() {
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		try {
			launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		waitFor("the splash to pass", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
				20000);
		return next();
	}

	/**
	 * Starts the screen that the app asked for last, closes
	 * the finished ones, and returns it; null when none was asked for.
	 */
	@SuppressWarnings("unchecked")
	public Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		closeFinished();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Destroys the screens that called finish(), as Android does. */
	public void closeFinished() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = screens.get(i);
			if (c.get().isFinishing()) {
				c.pause().stop().destroy();
				screens.remove(i);
			}
		}
	}

	/** Lets main-thread time pass, in steps, until the condition holds; fails after timeoutMs of real time. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		idle(0);
	}

	/** Lets time pass until the stand-in server has had no request for a while: the app's threads are done fetching. */
	public static void waitUntilServed(long timeoutMs) {
		int[] served = { -1, 0 };
		waitFor("the app's requests to end", () -> {
			int now = ShopServer.start().requests(null);
			served[1] = now == served[0] ? served[1] + 1 : 0;
			served[0] = now;
			return served[1] >= 20;
		}, timeoutMs);
	}

	/** Lets ms of main-thread time pass, running what is due. */
	public static void idle(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(java.time.Duration.ofMillis(ms));
		looper.idle();
	}
}
