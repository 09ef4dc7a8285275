/*
 * Drives the splash activity through its launch paths: online, offline with and without cached
 * data, and the network coming back while it waits. setUp puts the phone online and resets the
 * shared ShopServer before every test, so the request counts read through server.requests start
 * from that state. Host launches screens and advances the main looper with idle, while waitFor
 * polls for up to a time limit for work done off the main thread. The timing checks place the
 * splash's hand-over between 1400 and 1500 ms after launch. The last two tests call DataCacher
 * directly, with no activity.
 */
package pj.romshop.actSplash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.bean.CacheBean;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.romlist.RomBean;
import pj.romshop.util.DataCacher;
import pj.romshop.util.Tools;
import stubs.Host;
import stubs.ShopServer;

/** The launcher's screen on the stand-in: online, offline with and without a cache, the new-ROM check, the data cache. */
@RunWith(RobolectricTestRunner.class)
public class ActSplashTest {

	/**
	 * Started and reset in setUp; the tests read its per-URL request counts to check how often the
	 * new-ROM check ran.
	 */
	private ShopServer server;
	private Host host;

	@Before
	public void setUp() {
		// Runs first so every test starts online; the offline tests switch the network afterwards
		// through Host.network.
		Host.onlinePhone();
		server = ShopServer.start();
		server.reset();
		host = new Host();
	}

	@Test
	public void onlineSplashShowsItsVersionCachesTheDataAndMovesOnAfterItsDelay() {
		ActSplash splash = host.launch(ActSplash.class);
		TextView version = (TextView) splash.findViewById(R.id.act_splash_versionCodeView);
		assertEquals("v1.2", version.getText().toString());
		// The online launch leaves "0" under exit_state in the "log" preferences.
		assertEquals("0", splash.getSharedPreferences("log", 0).getString("exit_state", null));
		// Nothing has started 1400 ms after launch, and 100 ms later (1500 in all) the list has,
		// so the delay lies between those bounds.
		Host.idle(1400);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		Host.idle(100);
		assertEquals(ActRomlist.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		// The splash finishes itself as it hands over to the list.
		assertTrue(splash.isFinishing());
		// Caching and the new-ROM check run off the main thread, so they are polled for up to 10 s
		// instead of being asserted after idle; exactly one check request is expected from this
		// launch.
		Host.waitFor("the data cache", () -> Tools.hasCache((SoftApplication) splash.getApplication(), splash), 10000);
		Host.waitFor("the new-ROM check", () -> server.requests(Tools.URL_GET_ROM_UPDATE) == 1, 10000);
	}

	@Test
	public void newRomsPostTheNotificationWhenTheSplashClosesAndALaterNothingNewPostsNone() {
		ActSplash splash = host.launch(ActSplash.class);
		// The flag set by the new-ROM answer is awaited before time is advanced, so the
		// notification decision can see it.
		Host.waitFor("the new-ROM answer", () -> ((SoftApplication) splash.getApplication()).getHasNewRomUpdate(), 10000);
		NotificationManager manager = (NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.idle(1500);
		// No notification while the splash is still up, even past its delay; it is posted only
		// once host.next moves to the next screen.
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		host.next();
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals(splash.getString(R.string.has_romupdate), notification.tickerText.toString());
		// Tapping the notification leads back to the ROM list.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActRomlist.class.getName(), tap.getComponent().getClassName());

		// A later launch in the same process: the server has nothing new for this phone now.
		manager.cancelAll();
		ActSplash again = host.launch(ActSplash.class);
		// Waiting for the second request as well as the cleared flag keeps the test from reading
		// the true left by the first launch.
		Host.waitFor("the nothing-new answer", () -> server.requests(Tools.URL_GET_ROM_UPDATE) == 2
				&& !((SoftApplication) again.getApplication()).getHasNewRomUpdate(), 10000);
		Host.idle(1500);
		host.next();
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	@Test
	public void offlineWithoutCacheOffersWifiSettingsOrExitAndMovesOnWhenTheNetworkReturns() {
		// Offline from the start, with nothing cached yet.
		Host.network(-1);
		ActSplash splash = host.launch(ActSplash.class);
		Host.idle(1500);
		// Without a cache the splash shows this hint after its delay instead of moving on; the
		// negative button exits and the positive one opens Wi-Fi settings.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.noUserfulNetworkHint), shadowOf(hint).getMessage().toString());
		hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// idle(0) runs the work the click posts, so the finish is visible at once.
		Host.idle(0);
		assertTrue(splash.isFinishing());
		// The finished splash is cleared from the host before it is launched again.
		host.closeFinished();

		ActSplash again = host.launch(ActSplash.class);
		Host.idle(1500);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, app.getNextStartedActivity().getAction());
		// Only the settings screen was started; the splash keeps waiting for a network.
		assertNull(app.peekNextStartedActivity());
		Host.network(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast is sent by hand after switching to Wi-Fi; after its delay the
		// splash moves to a list that loads from the server, and a count over six means the first
		// page of six rows plus its footer.
		again.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(1500);
		Activity list = host.next();
		assertTrue(list instanceof ActRomlist);
		ListView rows = (ListView) list.findViewById(R.id.romListView);
		Host.waitFor("the ROM list", () -> rows.getCount() > 6, 10000);
	}

	@Test
	public void offlineWithTheCachedListStartsAndShowsIt() {
		// A first online start fills the cache; the second start, offline, must show the list from
		// it, with ROM 1003 first and a support count of 15.
		Activity first = host.startFromLauncher();
		Host.waitFor("the data cache", () -> Tools.hasCache((SoftApplication) first.getApplication(), first), 10000);
		Host.network(-1);
		Activity list = host.startFromLauncher();
		ListView rows = (ListView) list.findViewById(R.id.romListView);
		Host.waitFor("the cached ROM list", () -> rows.getCount() > 6, 10000);
		assertEquals("1003", ((RomBean) rows.getItemAtPosition(0)).rom_id);
		assertEquals(list.getString(R.string.romSupportWord, 15),
				((TextView) list.findViewById(R.id.txtROMSupport)).getText().toString());
	}

	@Test
	public void offlineWithTheCacheStartsTheListOnceWhenTheNetworkArrives() {
		Activity first = host.startFromLauncher();
		Host.waitFor("the data cache", () -> Tools.hasCache((SoftApplication) first.getApplication(), first), 10000);
		// The first start's requests are allowed to settle before the network goes off.
		Host.waitUntilServed(10000);
		Host.network(-1);
		ActSplash splash = host.launch(ActSplash.class);
		Host.network(ConnectivityManager.TYPE_WIFI);
		// Two broadcasts in a row must still start the list only once, and each launch makes one
		// new-ROM check, so the count is two with the first start.
		splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		splash.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(5000);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(ActRomlist.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertNull("started once", app.getNextStartedActivity());
		Host.waitUntilServed(10000);
		assertEquals("one new-ROM check a launch", 2, server.requests(Tools.URL_GET_ROM_UPDATE));
	}

	@Test
	public void lookingUpALoadingCacheWhileOthersFinishNeverThrows() {
		// Twenty caches of one URL are launched together, and findCacheLoading is polled for every
		// name while the others complete; the loop ends when none is loading or after 10 s, and
		// any exception from a lookup during that churn fails the test.
		DataCacher cacher = DataCacher.initStaticInstance(Host.context());
		File folder = Host.context().getDir(DataCacher.FOLDER, Context.MODE_PRIVATE);
		CacheBean[] beans = new CacheBean[20];
		for (int i = 0; i < beans.length; i++) {
			beans[i] = new CacheBean("t" + i, Tools.getUrl(Tools.URL_HOTSEARCH, new HashMap<>()), folder);
		}
		for (CacheBean bean : beans) {
			cacher.launch(bean);
		}
		long end = System.currentTimeMillis() + 10000;
		boolean loading = true;
		while (loading && System.currentTimeMillis() < end) {
			loading = false;
			for (CacheBean bean : beans) {
				loading |= cacher.findCacheLoading(bean.name) != null;
			}
		}
		assertFalse("all loaded", loading);
	}

	@Test
	public void aMissingCacheFileReadsAsNull() {
		DataCacher.initStaticInstance(Host.context());
		// A file that was never written reads as null rather than throwing.
		assertNull(DataCacher.getCacheContent(new File(Host.context().getDir(DataCacher.FOLDER, Context.MODE_PRIVATE), "none")));
	}
}
