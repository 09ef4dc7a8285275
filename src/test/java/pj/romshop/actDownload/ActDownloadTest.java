/*
 * Robolectric tests of the ROM download flow. They drive the real activities through Host and
 * serve ROM lists and zip files from ShopServer. Each test taps row buttons or manager task rows,
 * then polls the .tmp and .zip files, the download table and the notifications. A SLOW chunk delay
 * keeps a download running long enough to pause or inspect it, and a delay of 0 lets it finish.
 * setUp puts the phone online and resets the server, and tearDown stops download threads and
 * deletes the ROM files so no test sees another's leftovers.
 */
package pj.romshop.actDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pj.romshop.R;
import pj.romshop.db.CollectionBean;
import pj.romshop.db.DBHelper;
import pj.romshop.db.DownloadBean;
import pj.romshop.romdetail.ActRomDetail;
import pj.romshop.romlist.RomBean;
import pj.romshop.ui.AskDownloadAgainDialog;
import pj.romshop.ui.AskDownloadLvDou;
import pj.romshop.ui.ExitDialog;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import stubs.Host;
import stubs.ShopServer;

/** Downloads started from the ROM list, their notifications and file, and the download manager. */
@RunWith(RobolectricTestRunner.class)
public class ActDownloadTest {

	/**
	 * NAMES and IDS pair by index, so ROM i is the list row whose rom_id is IDS[i] and whose file
	 * name is the URL-encoded NAMES[i].
	 */
	private static final String[] NAMES = { "Aurora ROM 2.3.7 Stable", "aurora Lite 2.3.5", "SmoothFlow 4.0 Beta" };
	private static final long[] IDS = { 1001, 1002, 1014 };
	/** Per 16 KB served: slow enough to catch a download running on a busy machine. */
	private static final int SLOW = 1000;

	private Host host = new Host();
	private Activity romList;

	@Before
	public void setUp() {
		Host.onlinePhone();
		ShopServer.start().reset();
	}

	@After
	public void tearDown() throws InterruptedException {
		// The delay goes back to 0 first, so threads waiting on slow chunks reach their next check
		// of the enable flag quickly.
		ShopServer.start().setChunkDelay(0);
		List<Thread> threads = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String type = t.getClass().getName();
			// Threads are matched by class-name prefix, which catches DownloadThread and any
			// nested or anonymous class named after it.
			if (type.startsWith(DownloadManager.class.getName() + "$DownloadThread")) {
				// For a class ending in $1, the bean sits in the enclosing instance, reached
				// through the synthetic this$1 field; otherwise the thread object holds it itself.
				Object bean = ReflectionHelpers.getField(type.endsWith("$1") ? ReflectionHelpers.getField(t, "this$1") : t, "bean");
				// Disabling the bean ends its read loop after the current read; the cancel flag is
				// cleared as well.
				ReflectionHelpers.callInstanceMethod(bean, "setEnableDownload", ClassParameter.from(boolean.class, false));
				ReflectionHelpers.callInstanceMethod(bean, "setDownLoadCancel", ClassParameter.from(boolean.class, false));
				threads.add(t);
			}
		}
		for (Thread t : threads) {
			// Each thread gets up to 5 s to end before the files are deleted, so no thread writes
			// a file again after the cleanup.
			t.join(5000);
		}
		for (String name : NAMES) {
			for (String end : new String[] { ".zip", ".zip.tmp", ".apk", ".apk.tmp" }) {
				// Paths are built as in file(), covering both file types and their .tmp forms.
				new File(DownloadManager.ROM_FOLDER + URLEncoder.encode(name) + end).delete();
			}
		}
	}

	private static File file(int rom, String end) {
		return new File(DownloadManager.ROM_FOLDER + URLEncoder.encode(NAMES[rom]) + end);
	}

	/** The ROM list reached from the launcher, loaded. */
	private ListView launch() {
		return romListOf(host.startFromLauncher());
	}

	private ListView romListOf(Activity act) {
		romList = act;
		ListView list = (ListView) romList.findViewById(R.id.romListView);
		// The list counts as loaded once it has more than one row.
		Host.waitFor("the ROM list", () -> list.getCount() > 1, 20000);
		return list;
	}

	/** A row as the list shows it, scrolled to. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		// Idling lets the list lay out after setSelection. The child index is the position minus
		// the first visible one, so position 7 with 5 first visible is child 2.
		Host.idle(100);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static int position(ListView list, long id) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// rom_id is a String, so the long id is compared as text.
			if (item instanceof RomBean && ((RomBean) item).rom_id.equals(String.valueOf(id))) {
				return i;
			}
		}
		throw new AssertionError("no row of ROM " + id);
	}

	private static View romButton(ListView list, int rom) {
		return row(list, position(list, IDS[rom])).findViewById(R.id.btnRomItem);
	}

	/** ActDownload through the manager tab of the screen shown, and its task list. */
	private ListView manager(Activity from) {
		from.findViewById(R.id.btnManager).performClick();
		Activity act = host.next();
		assertTrue(act instanceof ActDownload);
		return (ListView) act.findViewById(R.id.romRemote);
	}

	/** Position of a task row in the manager, or -1. */
	private static int task(ListView tasks, int rom) {
		for (int i = 0; i < tasks.getCount(); i++) {
			// Task rows carry their DownloadBean as the tag; rows without one, such as the section
			// headers, are skipped.
			Object tag = row(tasks, i).getTag();
			if (tag instanceof DownloadBean && ((DownloadBean) tag).id == IDS[rom]) {
				return i;
			}
		}
		return -1;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog tapTask(ListView tasks, int rom) {
		int at = task(tasks, rom);
		// Resetting first makes a null result mean this tap opened no alert dialog, not an older
		// dialog left from an earlier tap.
		ShadowAlertDialog.reset();
		tasks.performItemClick(row(tasks, at), at, at);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static DownloadBean stored(int rom) {
		DBHelper db = new DBHelper(Host.context(), DownloadBean.TABLE);
		String key = db.openDatabase();
		LinkedList<DownloadBean> beans = new LinkedList<>();
		// Both lists are the same LinkedList, so running and finished tasks land together and the
		// search covers either state.
		db.getAllDownloadBeans(beans, beans);
		db.close(key);
		return beans.stream().filter(b -> b.id == IDS[rom]).findFirst().orElse(null);
	}

	/** Paused in the table at the length of its .tmp file. */
	private static boolean stopped(int rom) {
		DownloadBean bean = stored(rom);
		long part = file(rom, ".zip.tmp").length();
		// Paused here means state 4 and a non-empty .tmp file whose length equals the stored
		// loaded size, so the table and the disk agree.
		return bean.taskState == 4 && part > 0 && bean.getLoadedSize() == part;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void waitForBytes(int rom, long bytes) {
		// The test is strictly greater, so a value of 0 waits for the first written byte.
		Host.waitFor("a part of the file", () -> file(rom, ".zip.tmp").length() > bytes, 20000);
	}

	@Test
	public void rowDownloadRunsToItsZipWithProgressAndCompletionNotifications() throws Exception {
		ListView list = launch();
		// The delay is set after the list has loaded, so only the ROM download is slowed, which
		// leaves time to catch the progress notification.
		ShopServer.start().setChunkDelay(SLOW);
		View button = romButton(list, 0);
		button.performClick();
		assertEquals(romList.getString(R.string.downloadTaskHint), ShadowToast.getTextOfLatestToast());
		assertFalse(button.isClickable());
		assertEquals(DownloadBean.TABLE + " row", 1001, stored(0).id);

		Host.waitFor("the progress notification", () -> {
			// Notifications are keyed by the ROM id, 1001 here, for both progress and completion.
			Notification n = shadowOf(notifications()).getNotification(1001);
			return n != null && n.contentView != null && file(0, ".zip.tmp").length() > 0;
		}, 20000);
		Notification progress = shadowOf(notifications()).getNotification(1001);
		assertEquals(R.layout.download_notification_layout, progress.contentView.getLayoutId());
		// Inflating the RemoteViews into a real view lets the test read the file name and the
		// percent text.
		View shown = progress.contentView.apply(romList, new FrameLayout(romList));
		assertEquals(NAMES[0], text(shown, R.id.fileName));
		assertTrue(text(shown, R.id.rate).matches("\\d+%"));
		// With the delay gone, the rest arrives at once.
		ShopServer.start().setChunkDelay(0);

		String done = romList.getString(R.string.downloadNotifyTitle, NAMES[0]);
		Host.waitFor("the completion notification",
				() -> done.equals(String.valueOf(shadowOf(notifications()).getNotification(1001).tickerText)), 20000);
		// The finished file must match the served zip byte for byte, and its .tmp form must be
		// gone.
		assertArrayEquals(ShopServer.start().romZip(1001), Files.readAllBytes(file(0, ".zip").toPath()));
		assertFalse(file(0, ".zip.tmp").exists());
		// The row is stored done after the completion notification.
		Host.waitFor("the row stored done", () -> stored(0).taskState == 3, 5000);
		// A progress update sent after completion would replace the ticker under the same id.
		assertEquals("no progress notice after it", done, String.valueOf(shadowOf(notifications()).getNotification(1001).tickerText));

		// Sending the content intent opens the manager as a tap on the notification would.
		shadowOf(notifications()).getNotification(1001).contentIntent.send();
		Activity act = host.next();
		assertTrue(act instanceof ActDownload);
		ListView tasks = (ListView) act.findViewById(R.id.romRemote);
		assertEquals(act.getString(R.string.ROMManager, "1"), ((TextView) act.findViewById(R.id.btnRom)).getText().toString());
		// Row 0 is the running header with count 0, row 1 the finished header with count 1, and
		// row 2 the finished task.
		assertEquals(act.getString(R.string.downloading, "0"), ((TextView) row(tasks, 0)).getText().toString());
		assertEquals(act.getString(R.string.downloaded_rom, "1"), ((TextView) row(tasks, 1)).getText().toString());
		assertEquals(2, task(tasks, 0));
		assertEquals(NAMES[0], text(row(tasks, 2), R.id.itemName));
		// Its button flashes; without the flashing tool it offers to fetch it.
		row(tasks, 2).findViewById(R.id.itemButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AskDownloadLvDou);
	}

	/** A slow download of that ROM started from its row, seen in the manager. */
	private ListView slowDownloadInTheManager(int rom) {
		ListView list = launch();
		ShopServer.start().setChunkDelay(SLOW);
		romButton(list, rom).performClick();
		return manager(romList);
	}

	@Test
	public void managerPausesARunningTaskAndResumesItToTheWholeFile() throws Exception {
		ListView tasks = slowDownloadInTheManager(1);
		Activity act = (Activity) tasks.getContext();
		// Row 0 is the header counting one running task, and row 1 is that task.
		assertEquals(act.getString(R.string.downloading, "1"), ((TextView) row(tasks, 0)).getText().toString());
		// Waiting past 40000 bytes makes sure there is a real part before pausing.
		waitForBytes(1, 40000);
		assertEquals(NAMES[1], text(row(tasks, 1), R.id.itemName));
		assertEquals(act.getString(R.string.pause), text(row(tasks, 1), R.id.itemButton));
		assertNull("a running task offers no actions", tapTask(tasks, 1));

		row(tasks, 1).findViewById(R.id.itemButton).performClick();
		// The button label and the stored state are waited for separately, since the thread stops
		// on its own time.
		Host.waitFor("the task paused", () -> act.getString(R.string.goon).equals(text(row(tasks, 1), R.id.itemButton)), 20000);
		Host.waitFor("the task stored paused", () -> stopped(1), 20000);
		long part = file(1, ".zip.tmp").length();
		int whole = ShopServer.start().romZip(1002).length;
		assertTrue(part < whole);
		View paused = row(tasks, 1);
		assertEquals(Tools.formatPhysicalSpace2Text(part) + "/" + Tools.formatPhysicalSpace2Text(whole), text(paused, R.id.itemTxtLoaded));
		// The percentage text is DEC_FORMAT applied to the fraction, for example 0.4 for 40000
		// bytes out of 100000.
		assertEquals(Const.DEC_FORMAT.format(part / (double) whole), text(paused, R.id.itemTxtPercentage));
		ProgressBar bar = (ProgressBar) paused.findViewById(R.id.itemProgressbar);
		// Progress scales by the bar's maximum: 40000 of 100000 with a maximum of 100 gives 40.
		assertEquals((int) (part * bar.getMax() / whole), bar.getProgress());
		AlertDialog actions = tapTask(tasks, 1);
		assertArrayEquals(act.getResources().getStringArray(R.array.arrDownloadActions), shadowOf(actions).getItems());
		shadowOf(actions).clickOnItem(2);
		ShopServer.start().setChunkDelay(0);

		// Resuming appends the rest to the .tmp file, so the byte comparison shows that the Range
		// request joined the two parts correctly.
		paused.findViewById(R.id.itemButton).performClick();
		Host.waitFor("the whole file", () -> file(1, ".zip").exists(), 20000);
		assertArrayEquals(ShopServer.start().romZip(1002), Files.readAllBytes(file(1, ".zip").toPath()));
		// Position 2 is the first row under the finished header once the running section is empty.
		Host.waitFor("the task to be listed done", () -> task(tasks, 1) == 2, 5000);
	}

	@Test
	public void removingAPausedTaskKeepingItsFileEndsItsNotification() throws InterruptedException {
		ListView tasks = slowDownloadInTheManager(1);
		// Waiting for the first byte gives the pause a part to keep.
		waitForBytes(1, 0);
		row(tasks, 1).findViewById(R.id.itemButton).performClick();
		Host.waitFor("the task stored paused", () -> stopped(1), 20000);
		// Action 0 removes the task but leaves its .tmp file on disk.
		shadowOf(tapTask(tasks, 1)).clickOnItem(0);
		// The wait gives the removal time to finish before the checks.
		Thread.sleep(600);
		assertTrue(file(1, ".zip.tmp").exists());
		assertEquals(-1, task(tasks, 1));
		assertNull(shadowOf(notifications()).getNotification((int) IDS[1]));
	}

	@Test
	public void offlineNoSdCardAndMobileNetworkWithoutWifiOnlyPermission() {
		// With this preference false, a mobile network queues a task but starts no transfer.
		Host.context().getSharedPreferences("log", 0).edit().putBoolean(DownloadManager.KEY_NO_WIFI_DOWNLOAD, false).commit();
		Host.network(ConnectivityManager.TYPE_MOBILE);
		ListView list = launch();
		// Type -1 means no active network, as getNetworkType reports it.
		Host.network(-1);
		romButton(list, 2).performClick();
		assertEquals(romList.getString(R.string.noUserfulNetworkHint),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.network(ConnectivityManager.TYPE_MOBILE);
		Host.sdCard(false);
		romButton(list, 2).performClick();
		assertEquals(romList.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		Host.sdCard(true);

		romButton(list, 0).performClick();
		assertEquals(romList.getString(R.string.downloadTaskHint), ShadowToast.getTextOfLatestToast());
		Host.idle(500);
		// Counting the server's download requests shows that the task was only queued.
		assertEquals("no download on a mobile network", 0, ShopServer.start().requests(Tools.URL_DOWNLOAD_ROM));
		ListView tasks = manager(romList);
		assertEquals(1, task(tasks, 0));
		// The taps made with no network and with no SD card added no task for ROM 2.
		assertEquals(-1, task(tasks, 2));
		assertEquals(tasks.getContext().getString(R.string.goon), text(row(tasks, 1), R.id.itemButton));
	}

	@Test
	public void downloadedRomAsksAgainAndRestartsFromScratch() throws Exception {
		ListView list = launch();
		romButton(list, 2).performClick();
		Host.waitFor("the file", () -> file(2, ".zip").exists() && stored(2).taskState == 3, 20000);
		ListView tasks = manager(romList);
		assertEquals(2, task(tasks, 2));
		((Activity) tasks.getContext()).findViewById(R.id.btnModel).performClick();
		list = romListOf(host.next());
		assertNull("one ROM list", shadowOf(romList.getApplication()).getNextStartedActivity());
		ShopServer.start().setChunkDelay(SLOW);
		View button = romButton(list, 2);
		// A downloaded ROM keeps its button clickable so that it can offer a download again.
		assertTrue(button.isClickable());
		button.performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof AskDownloadAgainDialog);
		again.findViewById(R.id.download_confirmBtn).performClick();
		Host.idle(0);
		assertEquals(romList.getString(R.string.downloadTaskHint), ShadowToast.getTextOfLatestToast());
		// Confirming deletes the old zip before the new download writes anything.
		assertFalse("the old file is gone", file(2, ".zip").exists());
		ShopServer.start().setChunkDelay(0);
		Host.waitFor("the file again", () -> file(2, ".zip").exists() && stored(2).taskState == 3, 20000);
		assertArrayEquals(ShopServer.start().romZip(1014), Files.readAllBytes(file(2, ".zip").toPath()));
		// There are two requests: the first download and the restart.
		assertEquals(2, ShopServer.start().requests(Tools.URL_DOWNLOAD_ROM));

		tasks = manager(romList);
		AlertDialog actions = tapTask(tasks, 2);
		// A finished task offers romDownloadActions, a different list from a paused task's
		// arrDownloadActions.
		assertArrayEquals(romList.getResources().getStringArray(R.array.romDownloadActions), shadowOf(actions).getItems());
		// Action 1 removes the task together with its file.
		shadowOf(actions).clickOnItem(1);
		assertFalse("removed with its file", file(2, ".zip").exists());
		assertNull(stored(2));
		assertEquals(-1, task(tasks, 2));
		// Row 1, the finished header, now counts 0.
		assertEquals(romList.getString(R.string.downloaded_rom, "0"), ((TextView) row(tasks, 1)).getText().toString());
	}

	@Test
	public void backInTheManagerPausesRunningTasksAndARestartListsThemFromTheTable() {
		ListView list = launch();
		ShopServer.start().setChunkDelay(SLOW);
		romButton(list, 0).performClick();
		romButton(list, 2).performClick();
		ListView tasks = manager(romList);
		waitForBytes(0, 0);
		waitForBytes(2, 0);
		Activity act = (Activity) tasks.getContext();
		// Back in the manager asks first through ExitDialog; confirming finishes the activity, and
		// its running tasks must end paused.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit instanceof ExitDialog);
		exit.findViewById(R.id.other_exitDialog_confirmBtn).performClick();
		assertTrue(act.isFinishing());
		// Both tasks must be stored paused with their parts on disk before the process is
		// replaced.
		Host.waitFor("the tasks to stop", () -> stopped(0) && stopped(2), 10000);
		long part = file(0, ".zip.tmp").length();
		assertTrue(part < ShopServer.start().romZip(1001).length);

		// After this, the manager can learn of the tasks only from the download table.
		Host.newProcess();
		romListOf(host.startFromLauncher());
		tasks = manager(romList);
		// Both paused tasks are counted under the running header.
		assertEquals(romList.getString(R.string.downloading, "2"), ((TextView) row(tasks, 0)).getText().toString());
		View paused = row(tasks, task(tasks, 0));
		assertEquals(romList.getString(R.string.goon), text(paused, R.id.itemButton));
		// The loaded text starts with the part's size, so the stored loaded size matches the file.
		assertTrue(text(paused, R.id.itemTxtLoaded).startsWith(Tools.formatPhysicalSpace2Text(part) + "/"));
		// Action 0 drops the row and its table entry but keeps the .tmp file; action 1 also
		// deletes the file.
		shadowOf(tapTask(tasks, 0)).clickOnItem(0);
		assertEquals("removed", -1, task(tasks, 0));
		assertNull(stored(0));
		assertEquals("its file kept", part, file(0, ".zip.tmp").length());
		shadowOf(tapTask(tasks, 2)).clickOnItem(1);
		assertEquals(-1, task(tasks, 2));
		assertFalse("removed with its file", file(2, ".zip.tmp").exists());
	}

	@Test
	public void afterAnAbnormalExitUnfinishedTasksShowPausedAndResumeToTheWholeFile() throws Exception {
		ListView tasks = slowDownloadInTheManager(1);
		// The bean is kept so the test can stop its thread, which outlives newProcess in the same
		// JVM.
		DownloadBean running = (DownloadBean) row(tasks, 1).getTag();
		Host.waitFor("progress saved while running", () -> stored(1).getLoadedSize() > 0, 10000);
		// State 2 is what the table holds while a task is running.
		assertEquals(2, stored(1).taskState);

		// The process dies: started again with no exit dialog, and its download thread gone.
		Host.newProcess();
		romListOf(host.startFromLauncher());
		tasks = manager(romList);
		// Disabling the old bean ends the thread that survived, and its state reaching 4 shows
		// that it stored the pause.
		running.setDownLoadCancel(false);
		running.setEnableDownload(false);
		Host.waitFor("the old thread to end", () -> running.taskState == 4, 10000);
		// The new manager lists the unfinished task as paused, with a goon button, read from the
		// table.
		View paused = row(tasks, task(tasks, 1));
		assertEquals(romList.getString(R.string.goon), text(paused, R.id.itemButton));
		ShopServer.start().setChunkDelay(0);
		// The resume continues from the .tmp length, and the byte comparison proves the parts
		// join.
		paused.findViewById(R.id.itemButton).performClick();
		Host.waitFor("the whole file", () -> file(1, ".zip").exists(), 20000);
		assertArrayEquals(ShopServer.start().romZip(1002), Files.readAllBytes(file(1, ".zip").toPath()));
	}

	/** Tapping a ROM row opens its detail, whose button adds it to the favourites. */
	private void favourite(ListView list, int rom) {
		int at = position(list, IDS[rom]);
		list.performItemClick(row(list, at), at, at);
		// The item click starts the detail later, so the test waits for that start.
		Host.waitFor("the detail", () -> shadowOf(romList.getApplication()).peekNextStartedActivity() != null, 5000);
		Activity detail = host.next();
		assertTrue(detail instanceof ActRomDetail);
		detail.findViewById(R.id.btnAddCollection).performClick();
		assertEquals(romList.getString(R.string.addCollectionSuccess), ShadowToast.getTextOfLatestToast());
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.closeFinished();
	}

	@Test
	public void favouritesTabListsNewestFirstDownloadsAsZipAndDeletes() throws Exception {
		ListView list = launch();
		// ROM 1 is favourited before ROM 2, so the tab's order can be checked: ROM 2, added last,
		// comes first.
		favourite(list, 1);
		favourite(list, 2);
		Activity act = (Activity) manager(romList).getContext();
		act.findViewById(R.id.btnCollection).performClick();
		ListView favs = (ListView) act.findViewById(R.id.romCollection);
		assertEquals(2, favs.getCount());
		assertEquals(NAMES[2], text(row(favs, 0), R.id.romItemName));
		assertEquals(NAMES[1], text(row(favs, 1), R.id.romItemName));
		View button = row(favs, 0).findViewById(R.id.btnRomItem);
		assertEquals(act.getString(R.string.download), ((TextView) button).getText().toString());
		ShopServer.start().setChunkDelay(SLOW);
		button.performClick();
		assertEquals(act.getString(R.string.downloadTaskHint), ShadowToast.getTextOfLatestToast());
		assertEquals(act.getString(R.string.loading), ((TextView) button).getText().toString());
		ShopServer.start().setChunkDelay(0);
		Host.waitFor("the file", () -> file(2, ".zip").exists(), 20000);
		assertArrayEquals(ShopServer.start().romZip(1014), Files.readAllBytes(file(2, ".zip").toPath()));
		// A download started from the favourites is stored as .zip, not .apk.
		assertFalse(file(2, ".apk").exists());
		Host.waitFor("the row to show it downloaded", () -> act.getString(R.string.loaded).equals(text(row(favs, 0), R.id.btnRomItem)), 5000);

		favs.performItemClick(row(favs, 0), 0, 0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(act.getResources().getStringArray(R.array.collectionSelection), shadowOf(choice).getItems());
		// Action 0 of collectionSelection deletes the favourite, leaving one row both in the list
		// and in the table.
		shadowOf(choice).clickOnItem(0);
		Host.idle(100);
		assertEquals(1, favs.getCount());
		assertEquals(NAMES[1], text(row(favs, 0), R.id.romItemName));
		DBHelper db = new DBHelper(act, CollectionBean.TABLE);
		String key = db.openDatabase();
		assertEquals(1, db.getAllCollectionBeans().size());
		db.close(key);
	}

	/** A task of that ROM in the given state, as the download table holds it. */
	private static DownloadBean task(int rom, int state) {
		// The last value, 400, is the loaded size that writableDatabaseOpensAndStoresATask reads
		// back.
		DownloadBean bean = DownloadBean.createDownloadBean(URLEncoder.encode(NAMES[rom]), null, "http://x.test/" + rom, null, 1L, 1000L, 400L);
		bean.id = IDS[rom];
		bean.taskState = state;
		return bean;
	}

	@Test
	public void taskListHasARowForEachTaskAndTellsTheListOfEachNewCount() {
		ActDownload act = host.launch(ActDownload.class);
		ListView tasks = (ListView) act.findViewById(R.id.romRemote);
		LinkedList<DownloadBean> loading = new LinkedList<>(List.of(task(0, 4), task(1, 4)));
		LinkedList<DownloadBean> loaded = new LinkedList<>(List.of(task(2, 3)));
		RemoteSoftAdapter rows = new RemoteSoftAdapter(act, act, null, loading, loaded);
		// The five rows are a header, two loading tasks, a divider and one loaded task, so the
		// loaded task is at position 4.
		assertEquals("header, 2 loading, divider, 1 loaded", 5, rows.getCount());
		assertEquals(IDS[2], ((DownloadBean) rows.getView(4, null, tasks).getTag()).id);

		// Shown; within 250 ms of that notice a task leaves the list, and the list still hears of it.
		tasks.setAdapter(rows);
		// clearLastNotifyTime starts the 250 ms window anew, so the second notify falls inside it.
		rows.clearLastNotifyTime();
		rows.notifyDataSetChanged();
		loading.remove(1);
		rows.notifyDataSetChanged();
		// Four rows after the removal show that the notice sent inside the window still reached
		// the list.
		assertEquals(4, tasks.getCount());
		assertEquals(IDS[2], ((DownloadBean) row(tasks, 3).getTag()).id);
	}

	@Test
	public void writableDatabaseOpensAndStoresATask() {
		DBHelper db = new DBHelper(Host.context(), DownloadBean.TABLE);
		String key = db.openDatabase();
		db.openWritableDatabase();
		db.addDownloadBean(task(0, 4));
		db.close(key);
		// 400 comes from task(), so reading it back through stored() shows the row reached the
		// table.
		assertEquals(400, stored(0).getLoadedSize());
	}
}
