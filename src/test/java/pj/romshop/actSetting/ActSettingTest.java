/*
 * Robolectric tests for the settings screen, which is reached by starting the ROM list from the
 * launcher, switching to the search or manager tab and pressing Menu there. Every test begins
 * online with a reset ShopServer, so its request counts start at zero, and tearDown deletes the
 * client APK and its ".tmp" sibling afterwards. Each test clicks a settings row and then checks
 * what follows: a dialog, the "log" preferences, application or download-manager state, a toast, a
 * started intent or the server's request log. host.next() hands over started activities in the
 * order they open, so helpers must be called in the same order the screens appear.
 */
package pj.romshop.actSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import stubs.Host;
import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ActSettingTest {

	/**
	 * One Host per test instance; its next() yields the activities this test starts, in start
	 * order.
	 */
	private final Host host = new Host();
	/**
	 * Path where the update download lands; setUp derives it so tearDown can delete it.
	 */
	private File apk;

	@Before
	public void setUp() {
		Host.onlinePhone();
		ShopServer.start().reset();
		// The name is the app_name string plus ".apk" in the download manager's APK folder, the
		// same file the update test waits on, so a leftover from an earlier run would make
		// apk.exists true too early.
		apk = new File(DownloadManager.APK_FOLDER, Host.context().getString(R.string.app_name) + ".apk");
	}

	@After
	public void tearDown() {
		apk.delete();
		// The ".tmp" sibling is removed as well, so no file under either name is carried into the
		// next test.
		new File(apk.getPath() + ".tmp").delete();
	}

	/** From the launcher: the search or the manager tab, then the menu key. */
	private ActSetting settingsFrom(int tab) {
		// tab is R.id.btnSearch or R.id.btnManager; the click on the list opens that tab, and
		// host.next() below returns it before Menu is pressed.
		Activity list = host.startFromLauncher();
		list.findViewById(tab).performClick();
		return menu(host.next());
	}

	private ActSetting menu(Activity screen) {
		// Only a key-down is sent; the asserts below require that Menu finishes the tab screen and
		// starts the settings without animation.
		screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// peek leaves the started intent queued, so host.next() can still take the settings
		// activity afterwards.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertTrue(screen.isFinishing());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
		return (ActSetting) host.next();
	}

	private static SharedPreferences prefs() {
		// The private "log" preferences file, where these tests read imgFormat, noWifiDownload and
		// start_page.
		return Host.context().getSharedPreferences("log", Context.MODE_PRIVATE);
	}

	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the ROM list's own version check, so that the next one is the settings'. */
	private static void listVersionCheck() {
		// Opening the ROM list triggers one version request on its own; waiting for a count of 1
		// makes the settings' own check the second request, which the update tests then assert as
		// 2.
		Host.waitFor("the list's version check", () -> ShopServer.start().requests(Tools.URL_VERSION) == 1, 5000);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuOnSearchOpensSettingsWhoseBackReturnsToSearchAndManagerTabSwitches() {
		ActSetting setting = settingsFrom(R.id.btnSearch);
		// The TYPE extra records which tab opened the settings; Back returns to that tab, while
		// the other tab's button switches screens.
		assertEquals(ActSetting.ACTSEARCH, setting.getIntent().getIntExtra(ActSetting.TYPE, -1));
		back(setting);
		assertTrue(setting.isFinishing());
		Activity search = host.next();
		assertTrue(search instanceof ActSearch);

		setting = menu(search);
		setting.findViewById(R.id.btnManager).performClick();
		assertTrue(setting.isFinishing());
		assertTrue(host.next() instanceof ActDownload);
	}

	@Test
	public void menuOnManagerOpensSettingsWhoseBackReturnsToManagerAndSearchTabSwitches() {
		ActSetting setting = settingsFrom(R.id.btnManager);
		assertEquals(ActSetting.ACTDOWN, setting.getIntent().getIntExtra(ActSetting.TYPE, -1));
		back(setting);
		assertTrue(setting.isFinishing());
		Activity manager = host.next();
		assertTrue(manager instanceof ActDownload);

		setting = menu(manager);
		setting.findViewById(R.id.btnSearch).performClick();
		assertTrue(setting.isFinishing());
		assertTrue(host.next() instanceof ActSearch);
	}

	@Test
	public void imageFormatSwitchFlipsPreferenceApplicationAndPicture() {
		ActSetting setting = settingsFrom(R.id.btnSearch);
		SoftApplication app = (SoftApplication) setting.getApplication();
		View button = setting.findViewById(R.id.btnListorGrid);
		// getCreatedFromResId identifies the background drawable: grid while imgFormat is false,
		// list after one click; a second click restores all three values.
		assertEquals(R.drawable.switch_grid, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertTrue(prefs().getBoolean("imgFormat", false));
		assertTrue(app.getImageFormat());
		assertEquals(R.drawable.switch_list, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		assertFalse(prefs().getBoolean("imgFormat", true));
		assertFalse(app.getImageFormat());
		assertEquals(R.drawable.switch_grid, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void noWifiChoiceIsStoredAndHeldByTheDownloadManager() {
		ActSetting setting = settingsFrom(R.id.btnManager);
		DownloadManager manager = ((SoftApplication) setting.getApplication()).getDownloadManager(setting, null);
		setting.findViewById(R.id.noWifiSetting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WifiSetting);
		// wifiDown, which pairs with noWifiDownload true, is checked on a fresh install; picking
		// wifiNoDown closes the dialog and writes false to both the preference and the manager.
		assertTrue(((RadioButton) dialog.findViewById(R.id.wifiDown)).isChecked());
		dialog.findViewById(R.id.wifiNoDown).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(prefs().getBoolean("noWifiDownload", true));
		// ReflectionHelpers reads the manager's private field directly.
		assertFalse((Boolean) ReflectionHelpers.getField(manager, "noWifiDownload"));

		setting.findViewById(R.id.noWifiSetting).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) dialog.findViewById(R.id.wifiNoDown)).isChecked());
		dialog.findViewById(R.id.wifiDown).performClick();
		assertTrue(prefs().getBoolean("noWifiDownload", false));
		assertTrue((Boolean) ReflectionHelpers.getField(manager, "noWifiDownload"));
	}

	@Test
	public void imageCacheScanShowsCountAndSizeAndConfirmTwiceClearsIt() throws Exception {
		ActSetting setting = settingsFrom(R.id.btnSearch);
		// getDir opens, or creates, the app-private "imgcache" directory.
		File folder = setting.getDir("imgcache", Context.MODE_PRIVATE);
		// The ROM list left behind still stores its images there: let it finish first.
		Host.waitUntilServed(10000);
		// Emptied so that only the three files written below are counted.
		for (File f : folder.listFiles()) {
			f.delete();
		}
		for (int i = 1; i <= 3; i++) {
			// Sizes 1024, 2048 and 3072 bytes add up to 6144 bytes, which the dialog must report
			// as 3 files and 6.0KB.
			Files.write(new File(folder, "img" + i).toPath(), new byte[1024 * i]);
		}
		setting.findViewById(R.id.imgCache).performClick();
		// The scan finishes later, so the test waits until the newest dialog is an ImgCacheDialog.
		Host.waitFor("the cache dialog", () -> ShadowDialog.getLatestDialog() instanceof ImgCacheDialog, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.act_welcome_dialog_hintText)).getText().toString();
		assertTrue(text, text.startsWith("图片缓存共3个文件，占用6.0KB；"));
		// The first confirm deletes nothing: it opens a second ImgCacheDialog that asks again, and
		// the folder still holds 3 files until that one is confirmed.
		dialog.findViewById(R.id.other_cacheDialog_confirmBtn).performClick();
		Host.idle(0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm != dialog && confirm instanceof ImgCacheDialog && confirm.isShowing());
		assertEquals(setting.getString(R.string.imageCacheDeleteConfirm),
				((TextView) confirm.findViewById(R.id.act_welcome_dialog_hintText)).getText().toString());
		assertEquals(3, folder.listFiles().length);
		confirm.findViewById(R.id.other_cacheDialog_confirmBtn).performClick();
		// Clearing is signalled only by the imgCacheClear toast; after it the folder must be
		// empty.
		Host.waitFor("the cleared toast", () -> setting.getString(R.string.imgCacheClear).equals(toast()), 5000);
		assertEquals(0, folder.listFiles().length);
	}

	@Test
	public void aboutShowsTheVersionName() {
		ActSetting setting = settingsFrom(R.id.btnSearch);
		setting.findViewById(R.id.aboutGB).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		// The version view holds the version name as the about dialog formats it; the confirm
		// button closes the dialog.
		assertEquals("v1.2", ((TextView) about.findViewById(R.id.other_aboutDialog_versionView)).getText().toString());
		about.findViewById(R.id.other_aboutDialog_confirmBtn).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void newerVersionDownloadsTheApkAndItsNotificationOpensIt() {
		ActSetting setting = settingsFrom(R.id.btnManager);
		listVersionCheck();
		setting.findViewById(R.id.checkForUpdate).performClick();
		// The loading dialog shown first is an AlertDialog too.
		Host.waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000);
		// Two requests: the list's own check plus the one from the settings.
		assertEquals(2, ShopServer.start().requests(Tools.URL_VERSION));
		SoftApplication app = (SoftApplication) setting.getApplication();
		// The settings' request is built from URL_VERSION and the application's base parameters.
		assertEquals(Tools.getUrl(Tools.URL_VERSION, app.getBaseUrlParams()), ShopServer.start().lastRequest(Tools.URL_VERSION));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(setting.getString(R.string.upgradeHint), shadowOf(dialog).getMessage().toString());
		// Accepting the upgrade shows a toast naming the app being downloaded; the APK then
		// appears and exactly one download request reaches the server.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertEquals(setting.getString(R.string.evaluationLoadingHint, setting.getString(R.string.app_name)), toast());
		Host.waitFor("the APK", apk::exists, 10000);
		assertEquals(1, ShopServer.start().requests("http://dl.example.test/app/shop-client-1.3.apk"));
		NotificationManager nm = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait needs the content intent to be ACTION_VIEW, not merely a notification under
		// that id.
		Host.waitFor("the completion notification", () -> shadowOf(nm).getNotification(Integer.MAX_VALUE) != null
				&& Intent.ACTION_VIEW.equals(shadowOf(shadowOf(nm).getNotification(Integer.MAX_VALUE).contentIntent)
						.getSavedIntent().getAction()), 5000);
		Intent open = shadowOf(shadowOf(nm).getNotification(Integer.MAX_VALUE).contentIntent).getSavedIntent();
		// A file URI with the package-archive MIME type, so tapping the notification hands the APK
		// to the system installer.
		assertEquals("file://" + apk.getPath(), open.getDataString());
		assertEquals("application/vnd.android.package-archive", open.getType());
	}

	/** The phone runs version 13, as new as the shop's latest. */
	public static class Version13 extends SoftApplication {
		@Override
		public void onCreate() {
			// The version code is set before super.onCreate, so anything the application reads
			// while it is created already sees 13.
			shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).versionCode = 13;
			super.onCreate();
		}
	}

	/**
	 * Runs with Version13, so the first check finds nothing newer; the later checks cover offline
	 * and missing-storage cases.
	 */
	@Test
	@Config(application = Version13.class)
	public void updateCheckSaysNoNeedWhenNotNewerFetchFailedOfflineAndNeedsAnSdCard() {
		ActSetting setting = settingsFrom(R.id.btnSearch);
		listVersionCheck();
		setting.findViewById(R.id.checkForUpdate).performClick();
		Host.waitFor("no need to upgrade", () -> setting.getString(R.string.noNeed2Upgrade).equals(toast()), 5000);

		// After Host.network(-1) the same button produces the fetch-failed toast instead.
		Host.network(-1);
		setting.findViewById(R.id.checkForUpdate).performClick();
		Host.waitFor("fetch failed", () -> setting.getString(R.string.fetchDataFailHint).equals(toast()), 5000);

		// Without an SD card both the update and cache rows answer at once with a toast, without
		// waiting; the count stays at 2 (the list's check plus the first settings check), so
		// neither the offline check nor this one reached the server.
		Host.sdCard(false);
		setting.findViewById(R.id.checkForUpdate).performClick();
		assertEquals(setting.getString(R.string.please_input_sdcard), toast());
		setting.findViewById(R.id.imgCache).performClick();
		assertEquals(setting.getString(R.string.imgCacheNoSDCardHint), toast());
		assertEquals(2, ShopServer.start().requests(Tools.URL_VERSION));
	}

	@Test
	public void webAndForumRowsOpenTheirAddressesAndStartPageIsStored() {
		ActSetting setting = settingsFrom(R.id.btnSearch);
		SoftApplication app = (SoftApplication) setting.getApplication();
		int[] rows = { R.id.gbWeb, R.id.layoutAdvice, R.id.gbWap };
		String forum = "http://forum.example/forum.php?mod=forumdisplay&fid=43";
		// The web row's address carries the application's channel as cid; the advice and wap rows
		// both open the same forum address.
		String[] urls = { "http://web.example/?cid=" + app.channel, forum, forum };
		for (int i = 0; i < rows.length; i++) {
			setting.findViewById(rows[i]).performClick();
			// getNextStartedActivity consumes the intent, so each loop pass sees only its own
			// row's intent.
			Intent view = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}

		setting.findViewById(R.id.startPage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof startPageDialog);
		// flashPage is checked at first; picking batteryPage closes the dialog and stores
		// TYPE_BATTERY_PAGE, and reopening the dialog shows that stored choice.
		assertTrue(((RadioButton) dialog.findViewById(R.id.flashPage)).isChecked());
		dialog.findViewById(R.id.batteryPage).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(startPageDialog.TYPE_BATTERY_PAGE, prefs().getInt("start_page", -1));
		setting.findViewById(R.id.startPage).performClick();
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.batteryPage)).isChecked());
	}
}
