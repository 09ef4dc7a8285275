/*
 * Checks the ROM detail screen as the app reaches it, by tapping a row of the launcher's ROM list:
 * info, evaluation and description, comments and scores, favourites, downloads and the flash
 * button. list() starts the launcher once per test and waits for the first page, and open(row)
 * taps a row and waits until the download count text holds more than its label, the sign that the
 * detail has loaded. Download tests keep the DownloadManager and the task in fields so tearDown
 * can stop the task, remove it with its file and delete leftovers in the ROM folder. Waits allow
 * up to 20 s.
 */
package pj.romshop.romdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.db.DBHelper;
import pj.romshop.db.DownloadBean;
import pj.romshop.romlist.RomBean;
import pj.romshop.ui.AskDownloadLvDou;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import stubs.Host;
import stubs.ShopServer;

/** ActRomDetail, reached as the app reaches it: a tap on a row of the launcher's ROM list. */
@RunWith(RobolectricTestRunner.class)
public class RomDetailTest {

	private final Host host = new Host();
	/**
	 * Started and reset in setUp; tests read its request counts and the comments it holds for a
	 * ROM id.
	 */
	private ShopServer server;
	private Activity romList;
	/**
	 * Set only by the download tests, together with started; tearDown does nothing while started
	 * is null.
	 */
	private DownloadManager manager;
	private DownloadBean started;

	@Before
	public void setUp() {
		Host.onlinePhone();
		server = ShopServer.start();
		server.reset();
	}

	@After
	public void tearDown() {
		if (started == null) {
			return;
		}
		// The task is disabled and its cancel flag cleared, then tearDown waits until taskState is
		// no longer 2, so the task has stopped before its bean and file are removed.
		started.setEnableDownload(false);
		started.setDownLoadCancel(false);
		Host.waitFor("the download to stop", () -> started.taskState != 2, 10000);
		manager.removeBean(started, true, DownloadManager.ROM_FOLDER, ".zip");
		// Any other file whose name starts with the task's name is deleted too; listFiles gives
		// null when the folder is missing, which the loop's condition guards.
		File[] left = new File(DownloadManager.ROM_FOLDER).listFiles((dir, name) -> name.startsWith(started.name));
		for (int i = 0; left != null && i < left.length; i++) {
			left[i].delete();
		}
	}

	/** The launcher's ROM list with its first page (6 rows and the "more" footer). */
	private ListView list() {
		// romList is kept, so later calls in the same test reuse one launcher screen.
		if (romList == null) {
			romList = host.startFromLauncher();
		}
		ListView list = (ListView) romList.findViewById(R.id.romListView);
		// A count over six means six rows plus the more footer.
		Host.waitFor("the ROM list", () -> list.getCount() > 6, 20000);
		return list;
	}

	/** Taps a row of the list and returns the detail screen once the detail has arrived. */
	private ActRomDetail open(int row) {
		ListView list = list();
		// The row view comes from the adapter and the row doubles as the id, as the list's own tap
		// would pass; idle(0) runs the click so host.next returns the detail.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Host.idle(0);
		ActRomDetail detail = (ActRomDetail) host.next();
		// The count view holds only its three-character label until the detail arrives, so a
		// length over 3 means it has loaded.
		Host.waitFor("the detail", () -> text(detail, R.id.txtRomDownloadCount).length() > 3, 20000);
		return detail;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	private static float rating(Activity a, int id) {
		return ((RatingBar) a.findViewById(id)).getRating();
	}

	private static void waitToast(String text) {
		// Polls the latest toast's text, not a count, so an identical earlier toast satisfies it
		// at once; tests call ShadowToast.reset where that matters.
		Host.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	private static void openComments(ActRomDetail d, BooleanSupplier loaded) {
		d.findViewById(R.id.romComment).performClick();
		Host.waitFor("the comments", loaded, 20000);
	}

	private static BooleanSupplier noComment(ActRomDetail d) {
		// Comments count as loaded when the more text reads no_comment, the case of a ROM with
		// none.
		return () -> text(d, R.id.load_more_comment).equals(d.getString(R.string.no_comment));
	}

	private static LinearLayout comments(Activity d) {
		return (LinearLayout) d.findViewById(R.id.userCommentDetail);
	}

	/** A view of the first comment row. */
	private static String line(Activity d, int id) {
		return ((TextView) comments(d).getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheRomsInfoEvaluationGalleryAndDescription() {
		ActRomDetail d = open(2);
		assertEquals("Aurora ROM 2.3.7 Stable", text(d, R.id.romName));
		assertEquals("大小：112.4MB", text(d, R.id.txtRomSize));
		assertEquals("版本：2.3.7", text(d, R.id.txtRomVersion));
		assertEquals("下载：15230", text(d, R.id.txtRomDownloadCount));
		assertEquals("机型：Nexus One", text(d, R.id.txtModel));
		assertEquals("分类：美化", text(d, R.id.romSort));
		assertEquals("适用机型：Nexus One", text(d, R.id.txtSupportModel));
		assertEquals(4.5f, rating(d, R.id.romRatingBar), 0.01);
		// Evaluation lines: a missing one shows "未知"; each bar shows its own value.
		assertEquals("ROM信息：未知", text(d, R.id.txtRomInfo));
		assertEquals("内存：83MB", text(d, R.id.txtRamInfo));
		assertEquals("信号：Good", text(d, R.id.txtSignalInfo));
		assertEquals("进程：18", text(d, R.id.txtProcessInfo));
		assertEquals("定制软件：Theme chooser", text(d, R.id.txtCustomSoftInfo));
		assertEquals("蓝牙：Works", text(d, R.id.txtBluetoothInfo));
		assertEquals(3.5f, rating(d, R.id.romStableBar), 0.01);
		assertEquals(4.5f, rating(d, R.id.romSmoothBar), 0.01);
		assertEquals(5f, rating(d, R.id.romBeautiBar), 0.01);
		assertEquals(4.5f, rating(d, R.id.romBatteryBar), 0.01);
		assertEquals(4.5f, rating(d, R.id.romEditorBar), 0.01);
		// The screenshots come from the stand-in.
		assertEquals(3, ((Gallery) d.findViewById(R.id.romGallery)).getAdapter().getCount());
		// The gallery holds three screenshots, and a request for the first one shows its image is
		// fetched.
		Host.waitFor("a screenshot", () -> server.requests("http://img.example.test/shot/1001-1.png") > 0, 20000);
		// Description: first 100 characters, then all of it, then the part again.
		TextView more = (TextView) d.findViewById(R.id.btnShowMore);
		String part = text(d, R.id.txtDetail);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The part is 100 characters plus the 7-character "... ..." ending, at most 107; the full
		// text starts with the same first 40 characters.
		assertTrue(part, part.endsWith("... ...") && part.length() <= 107);
		more.performClick();
		String all = text(d, R.id.txtDetail).trim();
		assertTrue(all, all.endsWith("when coming from another ROM."));
		assertTrue(all.startsWith(part.substring(0, 40)));
		// The button swaps its label between readPart and readAll, and the second click restores
		// the part exactly.
		assertEquals(d.getString(R.string.readPart), more.getText().toString());
		more.performClick();
		assertEquals(part, text(d, R.id.txtDetail));
		assertEquals(d.getString(R.string.readAll), more.getText().toString());
	}

	@Test
	public void unknownRomOrNoNetworkClosesTheDetailWhileLaterFailuresOnlyTell() {
		ActRomDetail shown = open(0);
		Host.network(-1);
		// A comment failing offline only toasts and leaves the shown detail open; Back then closes
		// it.
		shown.findViewById(R.id.btnDoCommint).performClick();
		waitToast(shown.getString(R.string.networkError));
		assertFalse(shown.isFinishing());
		shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Host.network(ConnectivityManager.TYPE_WIFI);
		// An id the server does not know gives rom_detail_fail and closes the detail.
		RomBean unknown = new RomBean();
		unknown.rom_id = "9999";
		unknown.rom_name = "Nowhere ROM";
		Intent intent = new Intent(romList, ActRomDetail.class);
		unknown.inflateIntent(intent);
		ActRomDetail d = host.launch(ActRomDetail.class, intent);
		waitToast(d.getString(R.string.rom_detail_fail));
		assertTrue(d.isFinishing());

		ListView list = list();
		// Here the network goes off after the tap but before host.next creates the detail, so its
		// load fails; the toast is reset first so waitToast cannot match an earlier networkError,
		// and the detail closes.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.idle(0);
		Host.network(-1);
		ShadowToast.reset();
		ActRomDetail offline = (ActRomDetail) host.next();
		waitToast(offline.getString(R.string.networkError));
		assertTrue(offline.isFinishing());
	}

	@Test
	public void recommendationOpensThatRomInPlaceOfThisOne() {
		ActRomDetail d = open(0);
		// The two recommendations differ, and the first names a ROM in the application's list.
		String first = text(d, R.id.txtRecommend01);
		String second = text(d, R.id.txtRecommend02);
		assertNotEquals(first, second);
		RomBean picked = null;
		for (RomBean rom : ((SoftApplication) d.getApplication()).getRomBean()) {
			if (rom.rom_name.equals(first)) {
				picked = rom;
			}
		}
		assertNotNull("the first recommendation comes from the list", picked);
		d.findViewById(R.id.recommendView01).performClick();
		// Tapping it finishes this detail and starts one with the picked ROM's id, which then
		// loads under that name.
		assertTrue(d.isFinishing());
		Intent next = started();
		assertEquals(picked.rom_id, next.getStringExtra(RomBean.ID));
		ActRomDetail other = (ActRomDetail) host.next();
		Host.waitFor("the other detail", () -> text(other, R.id.txtRomDownloadCount).length() > 3, 20000);
		assertEquals(first, text(other, R.id.romName));
	}

	@Test
	public void commentTabShowsScoresAndLoadsCommentPagesToTheLast() {
		ActRomDetail d = open(2);
		// Row 2 shows a first page of five comments with its score and percentages; the more text
		// loads page 2, two more for seven, then turns INVISIBLE, keeping its space.
		openComments(d, () -> comments(d).getChildCount() == 5);
		assertEquals("4.4", text(d, R.id.userPonit));
		assertEquals("57.5%", text(d, R.id.percentFive));
		assertEquals("30.0%", text(d, R.id.percentFour));
		assertEquals("2.5%", text(d, R.id.percentOne));
		assertEquals(5, comments(d).getChildCount());
		assertEquals("发表于 2012-06-29 21:14", line(d, R.id.txtInTime));
		TextView more = (TextView) d.findViewById(R.id.load_more_comment);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Host.waitFor("page 2", () -> comments(d).getChildCount() == 7, 20000);
		assertEquals(View.INVISIBLE, more.getVisibility());
		// Going back to the tab fetches nothing again.
		d.findViewById(R.id.romDetail).performClick();
		d.findViewById(R.id.romComment).performClick();
		Host.idle(200);
		assertEquals(1, server.requests(Tools.URL_GET_ROM_SCORE));
		assertEquals(2, server.requests(Tools.URL_GET_ROM_COMMENT));

		d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Row 1 has no comments: the more text stays visible showing no_comment, with no rows.
		ActRomDetail none = open(1);
		openComments(none, noComment(none));
		assertEquals(View.VISIBLE, none.findViewById(R.id.load_more_comment).getVisibility());
		assertEquals(0, comments(none).getChildCount());
	}

	@Test
	public void postedScoreAndCommentComeBackAndARefusalShowsTheReason() {
		ActRomDetail d = open(1);
		openComments(d, noComment(d));
		EditText box = (EditText) d.findViewById(R.id.edtCommit);
		RatingBar mine = (RatingBar) d.findViewById(R.id.ratingBar);
		// A score of 4 with text posts both: the box is cleared, the comment becomes the single
		// row, the four-star share becomes 100%, and the server holds the text under ROM 1008.
		mine.setRating(4);
		box.setText("Flashed fine here");
		d.findViewById(R.id.btnDoCommint).performClick();
		waitToast(d.getString(R.string.save_comment_succ));
		Host.waitFor("the new comment", () -> comments(d).getChildCount() == 1, 20000);
		assertEquals("", box.getText().toString());
		assertEquals("Flashed fine here", line(d, R.id.txtContent));
		assertEquals("100.0%", text(d, R.id.percentFour));
		assertEquals(List.of("Flashed fine here"), server.comments(1008));

		// A score alone replaces this phone's score and reloads the lists.
		mine.setRating(5);
		// Score 5 with no text replaces this phone's 4, so five stars go to 100%, four stars to
		// 0%, and the average to 5.0.
		d.findViewById(R.id.btnDoCommint).performClick();
		Host.waitFor("the new score", () -> "100.0%".equals(text(d, R.id.percentFive)), 20000);
		assertEquals("0.0%", text(d, R.id.percentFour));
		assertEquals("5.0", text(d, R.id.userPonit));

		// A zero score with empty text is refused, its reason shown as the toast, and nothing more
		// is stored.
		mine.setRating(0);
		d.findViewById(R.id.btnDoCommint).performClick();
		waitToast("The comment is empty");
		assertEquals(1, server.comments(1008).size());
	}

	@Test
	public void addingToFavouritesStoresTheRomOnce() {
		ActRomDetail d = open(3);
		// The second add reports the ROM as already added, and the collection table holds one row
		// with the ROM's id, name and size.
		d.findViewById(R.id.btnAddCollection).performClick();
		assertEquals(d.getString(R.string.addCollectionSuccess), ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.btnAddCollection).performClick();
		assertEquals(d.getString(R.string.addSuccessAgain), ShadowToast.getTextOfLatestToast());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(d.getDatabasePath(DBHelper.DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select r_id, goods_name, rom_size from collection", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("1014", c.getString(0));
			assertEquals("SmoothFlow 4.0 Beta", c.getString(1));
			assertEquals("132.7MB", c.getString(2));
		}
	}

	@Test
	public void downloadButtonStartsTheRomsDownload() {
		ListView list = list();
		// Row 7 is on page 2, so the footer at position 6 is tapped first and the list awaited
		// past 12 entries.
		View footer = list.getAdapter().getView(6, null, list);
		list.performItemClick(footer, 6, 6);
		Host.waitFor("page 2", () -> list.getCount() > 12, 20000);
		ActRomDetail d = open(7);
		assertEquals("Glassy Blue Edition", text(d, R.id.romName));
		// With the chunk delay set, the task is still loading when isLoading is asked; the button
		// then reads loading and the server sees the download request.
		server.setChunkDelay(100);
		d.findViewById(R.id.btnDown).performClick();
		manager = ((SoftApplication) d.getApplication()).getDownloadManager(d, DownloadManager.ROM_FOLDER);
		started = manager.isLoading(1015);
		assertNotNull("a task for the ROM", started);
		assertEquals(d.getString(R.string.downloadTaskHint), ShadowToast.getTextOfLatestToast());
		assertEquals(d.getString(R.string.loading), text(d, R.id.btnDown));
		Host.waitFor("the download request", () -> server.requests(started.url) > 0, 20000);
	}

	@Test
	public void aDownloadThatFinishedHereStartsAgainOnceItsFileIsRemoved() {
		ActRomDetail d = open(1);
		d.findViewById(R.id.btnDown).performClick();
		manager = ((SoftApplication) d.getApplication()).getDownloadManager(d, DownloadManager.ROM_FOLDER);
		// The first download runs to the end, the button reading downloaded; once its bean is
		// removed with its file, a second tap starts a new task for the same id instead of
		// reporting it done.
		Host.waitFor("the download done", () -> d.getString(R.string.downloaded).equals(text(d, R.id.btnDown)), 20000);
		started = manager.isLoaded(1008);
		// Removed with its file, as the download manager's delete does.
		manager.removeBean(started, true, DownloadManager.ROM_FOLDER, ".zip");
		ShadowToast.reset();
		server.setChunkDelay(100);
		d.findViewById(R.id.btnDown).performClick();
		assertEquals(d.getString(R.string.downloadTaskHint), ShadowToast.getTextOfLatestToast());
		started = manager.isLoading(1008);
		assertNotNull("a new task for the ROM", started);
	}

	@Test
	public void flashWithTheToolNeedsTheRomOnTheCardThenLaunchesTheTool() throws Exception {
		// The tool's package is installed and a file is created on the card under the URL-encoded
		// name of the ROM in row 0, spaces becoming plus signs, so only that ROM counts as
		// present.
		PackageInfo tool = new PackageInfo();
		tool.packageName = "pj.ishuaji";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tool);
		File rom = new File(Environment.getExternalStorageDirectory(), "ishuaji/rom/"
				+ URLEncoder.encode("NightOwl CM7 Build 12") + ".zip");
		rom.getParentFile().mkdirs();
		rom.createNewFile();

		ActRomDetail notHere = open(1);
		// Row 1 has no file on the card, so flashing toasts down_rom_first.
		assertEquals(notHere.getString(R.string.flash_word), text(notHere, R.id.btnFlash));
		notHere.findViewById(R.id.btnFlash).performClick();
		assertEquals(notHere.getString(R.string.down_rom_first), ShadowToast.getTextOfLatestToast());
		notHere.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		ActRomDetail here = open(0);
		assertEquals(here.getString(R.string.downloaded), text(here, R.id.btnDown));
		ShadowToast.reset();
		// System.err is swapped for a buffer around the click and restored in finally even if the
		// click throws.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			here.findViewById(R.id.btnFlash).performClick();
		} finally {
			System.setErr(err);
		}
		// The launch command exists only on a phone: here its IOException is printed.
		assertTrue(printed.toString(), printed.toString().contains("\"am\""));
		// No toast and no started activity: the tool is reached only through the command.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void flashWithoutTheToolOffersTheToolsAddress() {
		ActRomDetail d = open(0);
		// Without the tool the button offers it: cancel closes the dialog and starts nothing,
		// while confirm opens a browser view on the tool's download address with src and cid query
		// parameters.
		assertEquals(d.getString(R.string.download_lv_first), text(d, R.id.btnFlash));
		d.findViewById(R.id.btnFlash).performClick();
		AskDownloadLvDou ask = (AskDownloadLvDou) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.download_cancelBtn).performClick();
		Host.idle(0);
		assertFalse(ask.isShowing());
		assertNull(started());

		d.findViewById(R.id.btnFlash).performClick();
		ask = (AskDownloadLvDou) ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.download_confirmBtn).performClick();
		Host.idle(0);
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(),
				browser.getDataString().startsWith("http://dl.example.test/flasher/flasher-setup.apk?src=shop&cid="));
	}
}
