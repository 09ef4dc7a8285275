/*
 * Drives the ROM list screen through Robolectric against ShopServer on a Nexus One that is online
 * over Wi-Fi, and each test starts a fresh app process through a new Host. Most tests go through
 * open(), which passes the splash from the launcher, waits for the first six rows and answers the
 * shortcut prompt with cancel. The app loads on its own threads, so the helpers never read views
 * at once: ids() and dialog() poll with Host.waitFor, which also advances the main looper so
 * posted work runs. Picker windows are driven by tap(), which clicks a button and then an item of
 * the adapter view inside the latest dialog.
 */
package pj.romshop.romlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.bean.CacheBean;
import pj.romshop.facList.ActFacList;
import pj.romshop.romdetail.ActRomDetail;
import pj.romshop.ui.UpdateDialog;
import pj.romshop.util.Const;
import pj.romshop.util.DataCacher;
import pj.romshop.util.Tools;
import stubs.Host;
import stubs.ShopServer;

/** ActRomlist from the launcher on the stand-in: its list, views, windows, dialogs and errors. */
@RunWith(RobolectricTestRunner.class)
public class ActRomlistTest {

	/**
	 * The header should show this image; the test compares its bitmap with the one the URL image
	 * manager reports as loaded.
	 */
	private static final String DEV_IMG = "http://img.example.test/model/nexus-one.png";
	private Host host;
	private ShopServer server;

	/**
	 * The order matters: onlinePhone sets the model and network, the server's counts are reset so
	 * lastRequest and requests see only this test, and only then does the new Host clear the app's
	 * singletons.
	 */
	@Before
	public void setUp() {
		Host.onlinePhone();
		server = ShopServer.start();
		server.reset();
		host = new Host();
	}

	@Test
	public void listFromTheCacheListenerHasItsHeaderAndReplacesAnOldCopy() {
		ActRomlist screen = startWhileTheCacheLoads();
		// Page one holds six rows in this order; the other tests rely on the same page size.
		assertEquals(List.of("1003", "1008", "1001", "1014", "1006", "1002"), ids(screen, 6));
		assertEquals("Nexus One", text(screen, R.id.modelname));
		assertEquals(screen.getString(R.string.romSupportWord, 15), text(screen, R.id.txtROMSupport));
		assertEquals(screen.getString(R.string.downtimes, "21050", "Official Froyo FRG83"), text(screen, R.id.downloadtimes));
		assertTrue(text(screen, R.id.Rom_Version).startsWith(screen.getString(R.string.rom_version_text, Build.VERSION.RELEASE, "")));
		assertTrue(((SoftApplication) screen.getApplication()).getLvdouPath().startsWith("http://dl.example.test/flasher/"));
		ImageView devImg = (ImageView) screen.findViewById(R.id.devImgView);
		// The image loads on another thread, so the test polls until the ImageView holds the very
		// bitmap object that the manager returns for DEV_IMG.
		Host.waitFor("the device image", () -> devImg.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) devImg
				.getDrawable()).getBitmap() == ((SoftApplication) screen.getApplication()).getURLImageManager(screen, null)
						.isUrlLoaded(DEV_IMG, true), 10000);

		// two hours on: the old copy shows, and the fresh one replaces it when it arrives
		for (File cache : screen.getDir(DataCacher.FOLDER, 0).listFiles()) {
			// Moving every cache file back by TIME_CACHE plus a minute makes it stale, so the next
			// start shows the stored copy and then fetches a new one.
			cache.setLastModified(cache.lastModified() - CacheBean.TIME_CACHE - 60000);
		}
		ActRomlist later = startWhileTheCacheLoads();
		ListView list = (ListView) later.findViewById(R.id.romListView);
		// The adapter object marks the first display; a different adapter means the fresh copy
		// replaced it.
		Object old = list.getAdapter();
		Host.waitFor("the fresh copy", () -> list.getAdapter() != old, 10000);
		assertEquals(6, ids(later, 6).size());
	}

	/** From the launcher while the stand-in is held, so the "rom_list" cache arrives after the list screen listens for it. */
	private ActRomlist startWhileTheCacheLoads() {
		synchronized (server) {
			ActRomlist screen = (ActRomlist) host.startFromLauncher();
			CacheBean loading = ((SoftApplication) screen.getApplication()).getDataCacher(screen, null)
					.findCacheLoading(CacheBean.C_ROM_LIST);
			// The listener is read by reflection because the cache must already point at this
			// screen before the lock is released; returning leaves the synchronized block.
			Host.waitFor("the list to listen", () -> ReflectionHelpers.getField(loading, "listener") == screen, 5000);
			return screen;
		}
	}

	@Test
	public void listAndGridLoadMoreUntilTheLastPage() {
		ActRomlist screen = open();
		ListView list = (ListView) screen.findViewById(R.id.romListView);
		// The footer is the last row; clicking it asks for page 2 and the list grows from 6 to 12
		// rows.
		clickFooter(list);
		assertEquals(12, ids(screen, 12).size());
		assertEquals("2", param(server.lastRequest(Tools.URL_ROM_LIST), Const.PAGE));
		// In grid view the list is hidden and the grid's own footer text takes over loading more.
		screen.findViewById(R.id.GridViewModel).performClick();
		TextView more = (TextView) screen.findViewById(R.id.gridFootView);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.romGridView).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// Page 3 brings only 3 rows, 15 in all, so it is the last page: the grid footer is hidden
		// and the list's footer view is removed.
		List<String> all = ids(screen, 15);
		assertEquals(15, all.stream().distinct().count());
		assertEquals(15, ((AdapterView<?>) screen.findViewById(R.id.romGridView)).getAdapter().getCount());
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(0, list.getFooterViewsCount());
		screen.findViewById(R.id.ListViewModel).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void sortOrderAndRangeWindowsReaskPageOneAndReplaceTheList() {
		ActRomlist screen = open();
		View range = screen.findViewById(R.id.btnRange);
		assertEquals(View.VISIBLE, range.getVisibility());
		clickFooter((ListView) screen.findViewById(R.id.romListView));
		ids(screen, 12);
		// Picking order position 0 resets paging: the request goes back to page 1 with ORDERBY 1,
		// and the twelve rows are replaced by a new six.
		pick(screen, R.id.btnOrder, 0);
		assertEquals(List.of("1001", "1008", "1003", "1006", "1004", "1015"), ids(screen, 6));
		String asked = server.lastRequest(Tools.URL_ROM_LIST);
		assertEquals("1", param(asked, Const.PAGE));
		assertEquals("1", param(asked, Const.ORDERBY));
		// With this order the range button is hidden; order position 2 shows it again.
		assertEquals(View.GONE, range.getVisibility());
		pick(screen, R.id.btnSort, 1);
		// Sort position 1 narrows the list to 3 rows and is sent as SORTBY 1.
		assertEquals(3, ids(screen, 3).size());
		assertEquals("1", param(server.lastRequest(Tools.URL_ROM_LIST), Const.SORTBY));
		pick(screen, R.id.btnOrder, 2);
		assertEquals(View.VISIBLE, range.getVisibility());
		ids(screen, 3);
		pick(screen, R.id.btnRange, 3);
		ids(screen, 3);
		// Range position 3 is sent as SCOPETYPE 4, and the button's label takes that range's name.
		assertEquals("4", param(server.lastRequest(Tools.URL_ROM_LIST), Const.SCOPETYPE));
		assertEquals(screen.getString(R.string.txtRomRange, "历史"), ((TextView) range).getText().toString());
		// the blank cell after the seven kinds keeps the window open, and closing it changes nothing
		String sort = text(screen, R.id.btnSort);
		// Position 7 lies past the seven sort kinds (0 to 6), so tap() returns a window that is
		// still showing.
		Dialog window = tap(screen, R.id.btnSort, 7);
		assertTrue(window.isShowing());
		window.cancel();
		Host.idle(0);
		assertEquals(sort, text(screen, R.id.btnSort));
	}

	@Test
	public void orderPickedBeforeAnyCachedListShowsItsReply() {
		// straight to the list, with no cached copy of it yet
		ActRomlist screen = host.launch(ActRomlist.class);
		// These are the same six rows as in the order test above, so the order reply fills the
		// list even though no rom_list cache was loaded first.
		pick(screen, R.id.btnOrder, 0);
		assertEquals(List.of("1001", "1008", "1003", "1006", "1004", "1015"), ids(screen, 6));
	}

	@Test
	public void failedLoadMoreShowsTheFooterAgainAndAsksThatPageAgain() throws Exception {
		ActRomlist screen = open();
		ListView list = (ListView) screen.findViewById(R.id.romListView);
		// The port of a ServerSocket that has just been closed has no listener, so requests sent
		// through that proxy port fail; the old value is restored in finally.
		String proxyPort = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			clickFooter(list);
			Host.waitFor("the toast", () -> screen.getString(R.string.serverError).equals(ShadowToast.getTextOfLatestToast()), 10000);
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		// Asking the adapter for its last row gives the footer's current state: after the failure
		// it shows the more text again and hides the loading view.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.footViewMore).getVisibility());
		assertEquals(View.INVISIBLE, footer.findViewById(R.id.footViewLoading).getVisibility());
		// The retry must ask for page 2 again, which shows that the failed request did not advance
		// the page.
		clickFooter(list);
		assertEquals(12, ids(screen, 12).size());
		assertEquals("2", param(server.lastRequest(Tools.URL_ROM_LIST), Const.PAGE));
	}

	@Test
	public void tapOnARomOpensItsDetailWithItsExtras() {
		ActRomlist screen = open();
		ListView list = (ListView) screen.findViewById(R.id.romListView);
		// Position 1 is the second row, id 1008 of page one; the extras carry its id, name and
		// image path.
		list.performItemClick(null, 1, 1);
		Host.idle(0);
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActRomDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("1008", detail.getStringExtra(RomBean.ID));
		RomBean rom = (RomBean) list.getItemAtPosition(1);
		assertEquals(rom.rom_name, detail.getStringExtra(RomBean.NAME));
		assertEquals(rom.img_path, detail.getStringExtra(RomBean.IMGURL));
	}

	@Test
	public void newerVersionOpensUpdateDialogWhoseConfirmBrowsesTheApk() {
		ActRomlist screen = open();
		// The server reports a newer version, so the update dialog shows on the first start.
		Dialog update = dialog(d -> d instanceof UpdateDialog);
		update.findViewById(R.id.update_confirmBtn).performClick();
		Host.idle(0);
		Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://dl.example.test/app/shop-client-1.3.apk"), browse.getData());
		assertFalse(update.isShowing());
		// once per run of the process
		ids(host.launch(ActRomlist.class), 6);
		assertEquals(1, server.requests(Tools.URL_VERSION));
	}

	@Test
	public void shortcutPromptStoresTheAnswerAndNeverShowsAgain() {
		Activity screen = host.startFromLauncher();
		// The prompt is recognised by its hint text view, since it uses the exit dialog's button
		// ids.
		Dialog prompt = dialog(d -> d.findViewById(R.id.act_welcome_dialog_hintText) != null);
		assertEquals(screen.getString(R.string.createShortcut),
				((TextView) prompt.findViewById(R.id.act_welcome_dialog_hintText)).getText().toString());
		prompt.findViewById(R.id.other_exitDialog_confirmBtn).performClick();
		// Confirming stores SHORTCUT_AGREE and broadcasts the launcher's install-shortcut intent,
		// whose target is the splash screen.
		assertEquals(ActRomlist.SHORTCUT_AGREE, prefs().getString(ActRomlist.SHORTCUT, null));
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("pj.romshop.actSplash.ActSplash", start.getComponent().getClassName());
		// Clearing the list of shown dialogs lets the check below see only what the next launch
		// shows.
		ShadowDialog.reset();
		host.launch(ActRomlist.class);
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.act_welcome_dialog_hintText) != null));
	}

	@Test
	public void changeModelAndTabsOpenTheirScreens() {
		ActRomlist screen = open();
		// Changing model opens the factory list and keeps this screen, while search finishes it,
		// so the manager check needs a new screen.
		assertNextScreen(screen, R.id.changeModel, ActFacList.class, false);
		assertNextScreen(screen, R.id.btnSearch, ActSearch.class, true);
		assertNextScreen(host.launch(ActRomlist.class), R.id.btnManager, ActDownload.class, true);
	}

	@Test
	public void backOpensExitDialogWhoseConfirmExitsAndMarksTheEndNormal() {
		ActRomlist screen = open();
		SoftApplication app = (SoftApplication) screen.getApplication();
		// Starting writes exit_state 0; confirming the exit dialog turns it to 1.
		assertEquals("0", prefs().getString("exit_state", null));
		assertTrue(app.getIsNormalExit());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		// Cancel only closes the dialog; the screen keeps running.
		exit.findViewById(R.id.other_exitDialog_cancelBtn).performClick();
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.other_exitDialog_confirmBtn).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("1", prefs().getString("exit_state", null));
		assertTrue(app.need2exit());
		// a screen resumed now closes at once
		assertTrue(host.launch(ActRomlist.class).isFinishing());
		host.closeFinished();
		// the next launch finds the mark of a normal end; the one after it finds none
		host.startFromLauncher();
		assertTrue(app.getIsNormalExit());
		host.startFromLauncher();
		// The mark counts only once: the first start after a normal exit sees it, and the start
		// after that reads an abnormal end.
		assertFalse(app.getIsNormalExit());
	}

	@Test
	public void errorsShowTheirToastAndHideTheSpinner() {
		// a model the shop has no ROM for: the hint
		Host.model("Hero", "HTC");
		Activity screen = host.startFromLauncher();
		// Hero has no ROM on the server, so the list stays empty, the hint shows, the spinner
		// hides and the support count reads 0.
		Host.waitFor("the no-ROM hint", () -> screen.findViewById(R.id.noRomTxt).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, screen.findViewById(R.id.dialog).getVisibility());
		assertEquals(screen.getString(R.string.romSupportWord, 0), text(screen, R.id.txtROMSupport));
		// the network goes away
		Host.network(-1);
		// With no active network, picking an order shows the network error toast, and the spinner
		// must still end hidden.
		pick(screen, R.id.btnOrder, 0);
		Host.waitFor("the toast", () -> screen.getString(R.string.networkError).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(View.GONE, screen.findViewById(R.id.dialog).getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	/** From the launcher to the ROM list with its first page; the shortcut prompt answered "no". */
	private ActRomlist open() {
		// The cast holds because the splash passes on to the ROM list.
		ActRomlist screen = (ActRomlist) host.startFromLauncher();
		ids(screen, 6);
		// The shortcut prompt shows on a fresh start until it is answered; answering no stores
		// SHORTCUT_REFUSE.
		dialog(d -> d.findViewById(R.id.act_welcome_dialog_hintText) != null)
				.findViewById(R.id.other_exitDialog_cancelBtn).performClick();
		assertEquals(ActRomlist.SHORTCUT_REFUSE, prefs().getString(ActRomlist.SHORTCUT, null));
		return screen;
	}

	/** The ids of the list's rows once it holds n. */
	private static List<String> ids(Activity screen, int n) {
		ListView list = (ListView) screen.findViewById(R.id.romListView);
		List<String> ids = new ArrayList<>();
		// Only RomBean rows are counted, which leaves out the footer; the loading view must also
		// be gone, so a list that reaches n while still loading is not read too early.
		Host.waitFor(n + " ROMs", () -> {
			ids.clear();
			for (int i = 0; i < list.getCount(); i++) {
				if (list.getItemAtPosition(i) instanceof RomBean rom) {
					ids.add(rom.rom_id);
				}
			}
			return ids.size() == n && screen.findViewById(R.id.dialog).getVisibility() == View.GONE;
		}, 10000);
		return ids;
	}

	private static void clickFooter(ListView list) {
		// The footer sits at the last adapter position, after the ROM rows.
		int footer = list.getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, footer);
	}

	/** Opens the window of that button and taps the item at position. */
	private static void pick(Activity screen, int button, int position) {
		// A valid pick closes its window; tests that expect the window to stay open call tap()
		// directly.
		assertFalse(tap(screen, button, position).isShowing());
	}

	private static Dialog tap(Activity screen, int button, int position) {
		screen.findViewById(button).performClick();
		Dialog window = ShadowDialog.getLatestDialog();
		// The picker window holds its adapter view as the first child of its content view.
		AdapterView<?> grid = (AdapterView<?>) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
		grid.performItemClick(null, position, position);
		// Idling runs the work the tap posted, such as the new request and dismissing the window.
		Host.idle(0);
		return window;
	}

	private static Dialog dialog(Predicate<Dialog> which) {
		// A one-element array lets the lambda hand the match back.
		Dialog[] found = new Dialog[1];
		Host.waitFor("the dialog", () -> {
			found[0] = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && which.test(d)).findFirst()
					.orElse(null);
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	private void assertNextScreen(Activity screen, int button, Class<?> next, boolean closes) {
		screen.findViewById(button).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// closes says whether the current screen finishes when it opens the next one.
		assertEquals(closes, screen.isFinishing());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static android.content.SharedPreferences prefs() {
		// The app keeps its exit state and shortcut answer in the preferences file named log.
		return RuntimeEnvironment.getApplication().getSharedPreferences("log", 0);
	}

	private static String param(String url, String name) {
		// Each pair is split at its first equals sign and its value decoded; a name that is not in
		// the query gives null.
		for (String pair : Uri.parse(url).getEncodedQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(name)) {
				return Uri.decode(kv[1]);
			}
		}
		return null;
	}
}
