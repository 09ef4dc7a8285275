/*
 * Follows the change-model link from the launcher's ROM list to the factory list, a factory's
 * model list and a model's paged ROM list. It checks rows, paging, ordering, and which screens
 * close or stay on network and server failures. Tests chain openFactories, openModels and
 * openRoms: each taps a row, takes the started screen from Host and waits until its loading view
 * (R.id.dialog) is GONE. openFactories sets the romlist and factories fields that changeModel and
 * the failure tests read later, so it must run first in any test that uses them. toast wraps an
 * action that opens or acts on a screen, waits for a new toast and checks its text.
 */
package pj.romshop.facList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.bean.SortBean;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.decList.ActDevList;
import pj.romshop.romdetail.ActRomDetail;
import pj.romshop.romlist.ActOtherDeviceRomlist;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.romlist.RomBean;
import stubs.Host;
import stubs.ShopServer;

/** ActRomlist's "change model" link: factories (ActFacList), their models (ActDevList), a model's ROMs. */
@RunWith(RobolectricTestRunner.class)
public class BrowseOtherPhonesTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own Host.
	 */
	private final Host host = new Host();
	/**
	 * Set by openFactories; changeModel clicks its link again to reopen the factory list.
	 */
	private Activity romlist;
	private ActFacList factories;

	@Before
	public void onlinePhone() {
		Host.onlinePhone();
		// The shared server is started and reset before every test.
		ShopServer.start().reset();
	}

	@Test
	public void changeModelListsFactoriesModelsAndTheModelsRoms() {
		// Four factory rows in the server's order; row 0 is then opened and has three models.
		assertEquals(List.of("HTC", "Samsung", "Motorola", "Meizu"), rowNames(openFactories()));

		ActDevList models = openModels(factories, 0);
		assertEquals("HTC", text(models, R.id.txtFac));
		assertEquals(List.of("Nexus One", "Desire HD", "Hero"), rowNames(models));

		ActOtherDeviceRomlist roms = openRoms(models, 0);
		// default order: downloads this week
		assertEquals(List.of("1003", "1008", "1001", "1014", "1006", "1002"), romIds(roms));
		// The support text carries the model's full ROM count, 15, while the first page lists only
		// six; the range button is shown in this default order.
		assertEquals(roms.getString(R.string.romSupportThisWord, 15), text(roms, R.id.txtROMSupport));
		assertEquals(View.VISIBLE, roms.findViewById(R.id.btnRange).getVisibility());
	}

	@Test
	public void changingTheOrderReloadsTheFirstPage() {
		ActOtherDeviceRomlist roms = openRoms(openModels(openFactories(), 0), 0);
		roms.findViewById(R.id.btnOrder).performClick();
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window.isShowing());
		// The order dialog's content view holds the grid of orders as its first child; position 0
		// is the score order, tapped through the adapter by click.
		AdapterView<?> grid = (AdapterView<?>) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
		click(grid, 0); // score
		// The reload is asynchronous, so the wait is for the first id to become the score order's
		// head; the page is then checked to be replaced rather than appended, six ids again.
		Host.waitFor("the list by score", () -> romIds(roms).get(0).equals("1001"), 10000);
		assertEquals(List.of("1001", "1008", "1003", "1006", "1004", "1015"), romIds(roms));
		// The range button hides for the score order, and the order button's label takes the first
		// sort name.
		assertEquals(View.GONE, roms.findViewById(R.id.btnRange).getVisibility());
		assertEquals(roms.getString(R.string.txtRomOrder, SortBean.createRomOrderBean().get(0).sortname),
				text(roms, R.id.btnOrder));
	}

	@Test
	public void moreLoadsTheNextPagesUntilTheLast() {
		ActOtherDeviceRomlist roms = openRoms(openModels(openFactories(), 0), 0);
		ListView list = (ListView) roms.findViewById(R.id.romListView);
		// The footer is the adapter's last position: six ROMs plus one footer puts it at position
		// 6.
		click(list, list.getAdapter().getCount() - 1); // the footer row
		Host.waitFor("page 2", () -> romIds(roms).size() == 12, 10000);
		// Page 2 is appended after the first six, and the footer stays while pages remain.
		assertEquals(List.of("1003", "1008", "1001", "1014", "1006", "1002", "1011", "1015", "1005", "1010", "1007",
				"1013"), romIds(roms));
		assertEquals(1, list.getFooterViewsCount());

		// The grid has its own "more" text for the same paging.
		roms.findViewById(R.id.GridViewModel).performClick();
		TextView more = (TextView) roms.findViewById(R.id.gridFootView);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The grid pages the same data: its more text loads page 3, which holds only three ROMs
		// (15 in all, matching the support count), after which the grid's more text and the list's
		// footer both go away.
		more.performClick();
		Host.waitFor("page 3", () -> romIds(roms).size() == 15, 10000);
		assertEquals(15, ((AdapterView<?>) roms.findViewById(R.id.romGridView)).getAdapter().getCount());
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void failedMoreShowsItsTextAgainAndAsksThatPageAgain() {
		ActOtherDeviceRomlist roms = openRoms(openModels(openFactories(), 0), 0);
		roms.findViewById(R.id.GridViewModel).performClick();
		TextView more = (TextView) roms.findViewById(R.id.gridFootView);
		// Offline, the more tap fails with the network toast, and the text returns to fetchMore so
		// it can be tapped again; the retry online asks for page 2, not 3, shown by ids 7 to 12
		// matching a successful page 2.
		Host.network(-1);
		toast(R.string.networkError, () -> {
			more.performClick();
			return roms;
		});
		assertEquals(roms.getString(R.string.fetchMore), more.getText().toString());
		Host.network(ConnectivityManager.TYPE_WIFI);
		more.performClick();
		Host.waitFor("page 2", () -> romIds(roms).size() == 12, 10000);
		assertEquals(List.of("1011", "1015", "1005", "1010", "1007", "1013"), romIds(roms).subList(6, 12));
	}

	@Test
	public void orderPickedAfterTheFirstPageFailedShowsItsReply() {
		ActDevList htc = openModels(openFactories(), 0);
		Host.network(-1);
		// The model's first page fails offline and leaves an empty list; an order picked
		// afterwards online must still fill it with six rows.
		ActOtherDeviceRomlist roms = toast(R.string.networkError, () -> tapRow(htc, 0));
		Host.network(ConnectivityManager.TYPE_WIFI);
		roms.findViewById(R.id.btnOrder).performClick();
		click((AdapterView<?>) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0), 0);
		Host.waitFor("the list by score", () -> romIds(roms).size() == 6, 10000);
		assertEquals(List.of("1001", "1008", "1003", "1006", "1004", "1015"), romIds(roms));
	}

	@Test
	public void tappingARomOpensItsDetail() {
		ActOtherDeviceRomlist roms = openRoms(openModels(openFactories(), 0), 0);
		ListView list = (ListView) roms.findViewById(R.id.romListView);
		// Row 2 holds ROM 1001; the detail intent carries its id, name, size, version under
		// RomBean.TIME and image address as extras.
		click(list, 2);
		Host.idle(0);
		Intent detail = started();
		assertEquals(ActRomDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("1001", detail.getStringExtra(RomBean.ID));
		assertEquals("Aurora ROM 2.3.7 Stable", detail.getStringExtra(RomBean.NAME));
		assertEquals("112.4MB", detail.getStringExtra(RomBean.SIZE));
		assertEquals("2.3.7", detail.getStringExtra(RomBean.TIME));
		assertEquals("http://img.example.test/rom/1001.png", detail.getStringExtra(RomBean.IMGURL));
		// assertSame shows the detail's RomBean in the application is the adapter's own object, by
		// identity.
		assertSame(list.getAdapter().getItem(2),
				((SoftApplication) roms.getApplication()).getRomBean().elementAt(2));
	}

	@Test
	public void factoryWithoutModelsShowsAnEmptyList() {
		// Factory row 3 has no models: the list layout stays empty and the screen stays open.
		ActDevList models = openModels(openFactories(), 3);
		assertEquals("Meizu", text(models, R.id.txtFac));
		assertEquals(0, ((ViewGroup) models.findViewById(R.id.listLayout)).getChildCount());
		assertFalse(models.isFinishing());
	}

	@Test
	public void modelWithoutRomsShowsTheNoRomHint() {
		// Model row 2 has no ROMs: the no-ROM hint shows, the count is 0, and the adapter counts
		// nothing, footer included.
		ActOtherDeviceRomlist roms = openRoms(openModels(openFactories(), 0), 2);
		assertEquals(View.VISIBLE, roms.findViewById(R.id.noRomTxt).getVisibility());
		assertEquals(roms.getString(R.string.romSupportThisWord, 0), text(roms, R.id.txtROMSupport));
		assertEquals(0, ((ListView) roms.findViewById(R.id.romListView)).getAdapter().getCount());
	}

	@Test
	public void modelNamesKeepTheirPlusSign() {
		// The plus sign in a model name of factory row 2 must reach the row intact.
		assertEquals(List.of("Milestone", "Defy+"), rowNames(openModels(openFactories(), 2)));
	}

	@Test
	public void unknownFactoryShowsTheListErrorAndCloses() {
		// A factory id the server does not know, launched straight from an intent: the model list
		// toasts list_error and finishes.
		Intent intent = new Intent(Host.context(), ActDevList.class).putExtra(ActDevList.SORTID, "99")
				.putExtra(ActOtherDeviceRomlist.FACTORY_NAME, "Nokia");
		assertTrue(toast(R.string.list_error, () -> host.launch(ActDevList.class, intent)).isFinishing());
	}

	@Test
	public void networkErrorsShowTheirToastAndCloseOnlyTheFactoryList() {
		ActDevList htc = openModels(openFactories(), 0);
		// Offline, the ROM list and the model list stay open with their toasts, and the ROM list's
		// loading view is hidden; only the factory list, reopened through changeModel, finishes.
		Host.network(-1);
		ActOtherDeviceRomlist roms = toast(R.string.networkError, () -> tapRow(htc, 0));
		assertFalse(roms.isFinishing());
		assertEquals(View.GONE, roms.findViewById(R.id.dialog).getVisibility());
		assertFalse(toast(R.string.networkError, () -> tapRow(factories, 1)).isFinishing());
		assertTrue(toast(R.string.networkError, this::changeModel).isFinishing());
	}

	@Test
	public void serverErrorsCloseTheRomListAndTheFactoryList() throws Exception {
		ActDevList htc = openModels(openFactories(), 0);
		// http.proxyPort is pointed at a port taken and released at once, so nothing listens
		// there; the requests below then fail with serverError rather than networkError.
		String proxyPort = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			// Server errors finish the ROM list and the factory list but leave the model list
			// open.
			assertTrue(toast(R.string.serverError, () -> tapRow(htc, 0)).isFinishing());
			assertFalse(toast(R.string.serverError, () -> tapRow(factories, 1)).isFinishing());
			assertTrue(toast(R.string.serverError, this::changeModel).isFinishing());
		} finally {
			// Restored even if an assertion fails, so later tests reach the server again.
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	@Test
	public void bottomTabsAndBackSwapTheScreens() {
		ActDevList models = openModels(openFactories(), 0);
		ActOtherDeviceRomlist roms = openRoms(models, 0);
		// The manager tab finishes the ROM list and starts the download screen; Back finishes the
		// model list; the model tab finishes the factory list and starts ActRomlist.
		roms.findViewById(R.id.btnManager).performClick();
		assertTrue(roms.isFinishing());
		assertEquals(ActDownload.class.getName(), started().getComponent().getClassName());
		models.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(models.isFinishing());
		factories.findViewById(R.id.btnModel).performClick();
		assertTrue(factories.isFinishing());
		assertEquals(ActRomlist.class.getName(), started().getComponent().getClassName());
	}

	/**
	 * Clicks the link on the launcher list and returns the screen Host reports as started next,
	 * the factory list.
	 */
	private Activity changeModel() {
		romlist.findViewById(R.id.changeModel).performClick();
		return host.next();
	}

	private ActFacList openFactories() {
		// Starts from the launcher, which must land on ActRomlist, follows the change-model link
		// and waits for the factories to load.
		romlist = host.startFromLauncher();
		assertTrue(romlist instanceof ActRomlist);
		factories = (ActFacList) changeModel();
		return loaded(factories);
	}

	private ActDevList openModels(ActFacList list, int row) {
		return loaded(tapRow(list, row));
	}

	private ActOtherDeviceRomlist openRoms(ActDevList list, int row) {
		return loaded(tapRow(list, row));
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T tapRow(Activity screen, int row) {
		// Rows are plain children of listLayout, so they are clicked directly; idle(0) runs the
		// click so the new screen has been started when host.next takes it. The cast to T is
		// unchecked.
		rows(screen).getChildAt(row).performClick();
		Host.idle(0);
		return (T) host.next();
	}

	private static <T extends Activity> T loaded(T screen) {
		// A screen counts as loaded once its loading view is GONE.
		Host.waitFor("the list", () -> screen.findViewById(R.id.dialog).getVisibility() == View.GONE, 10000);
		return screen;
	}

	/** Runs what opens a screen and waits for the toast with that text. */
	private static <T extends Activity> T toast(int text, Supplier<T> open) {
		// The count is read before the action, so only a toast shown after it ends the wait; the
		// text is then checked against the latest toast.
		int shown = ShadowToast.shownToastCount();
		T screen = open.get();
		Host.waitFor("a toast", () -> ShadowToast.shownToastCount() > shown, 10000);
		assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
		return screen;
	}

	private static Intent started() {
		// getNextStartedActivity removes the intent it returns, so each call consumes one started
		// screen.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ViewGroup rows(Activity screen) {
		return (ViewGroup) screen.findViewById(R.id.listLayout);
	}

	private static List<String> rowNames(Activity screen) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows(screen).getChildCount(); i++) {
			// Names come from each row's itemFacName view, in child order.
			names.add(((TextView) rows(screen).getChildAt(i).findViewById(R.id.itemFacName)).getText().toString());
		}
		return names;
	}

	private static List<String> romIds(Activity screen) {
		ListAdapter adapter = ((ListView) screen.findViewById(R.id.romListView)).getAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The footer and any other item that is not a RomBean are skipped, so only ROM ids are
			// collected.
			if (adapter.getItem(i) instanceof RomBean) {
				ids.add(((RomBean) adapter.getItem(i)).rom_id);
			}
		}
		return ids;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps a row as the list does: the adapter's own view for it goes to the item-click listener. */
	private static void click(AdapterView<?> parent, int position) {
		// The row is built by the adapter rather than read from the list's children, and the
		// position is passed as both position and id.
		View row = ((android.widget.Adapter) parent.getAdapter()).getView(position, null, parent);
		parent.performItemClick(row, position, position);
	}
}
