/*
 * Robolectric tests for the search result list: keyword marking, paging through the footer, no
 * match, failed and refused pages, a new keyword while a page loads, icon loading during flings,
 * detail and download. Each search goes from the launcher through the search tab, types into the
 * box, presses search and waits until the footer's loading view is no longer visible. The ListView
 * has a footer as its last position, so rows are read through the wrapped adapter, and the footer
 * is clicked to load the next page of six. deleteDownload removes any task for ROM 2001 and the
 * files named after the downloaded ROM, both of which only the download test sets.
 */
package pj.romshop.actSoftSearch.actSoftSearchResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.romdetail.ActRomDetail;
import pj.romshop.romlist.RomBean;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import pj.romshop.util.URLImageManager;
import stubs.Host;
import stubs.ShopServer;

/** Search results: marking, paging, no match, a failed or refused page, a new keyword, detail and download. */
@RunWith(RobolectricTestRunner.class)
public class ActSearchResultTest {

	private final Host host = new Host();
	/**
	 * The ROM name of the downloaded row; it stays null except in the download test, so the
	 * cleanup loop is skipped elsewhere.
	 */
	private String downloaded;
	/**
	 * The download manager used by the download test; null elsewhere.
	 */
	private DownloadManager manager;

	@Before
	public void phone() {
		Host.onlinePhone();
		ShopServer.start().reset();
	}

	@After
	public void deleteDownload() {
		// isLoaded returns the task for ROM 2001, or null when none exists; the task is removed
		// before any leftover files are deleted.
		if (manager != null && manager.isLoaded(2001L) != null) {
			manager.removeBean(manager.isLoaded(2001L), true, DownloadManager.ROM_FOLDER, ".zip");
		}
		File[] files = new File(DownloadManager.ROM_FOLDER).listFiles();
		// files is null when the ROM folder does not exist; files whose names start with the
		// URL-encoded ROM name are deleted.
		for (int i = 0; downloaded != null && files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(URLEncoder.encode(downloaded))) {
				files[i].delete();
			}
		}
	}

	/** From the launcher: the search tab, the keyword typed in its box and searched, its first page. */
	private ActSearchResult search(String typed) {
		Activity list = host.startFromLauncher();
		list.findViewById(R.id.btnSearch).performClick();
		return again((ActSearch) host.next(), typed);
	}

	/** Types in the screen's box, presses its search button and waits for the answer. */
	private ActSearchResult again(Activity screen, String typed) {
		((EditText) screen.findViewById(R.id.searchEdit)).setText(typed);
		screen.findViewById(R.id.searchButton).performClick();
		// The same helper searches on ActSearch, taking the new result screen from host.next(), or
		// on an open result screen, which searches in place.
		ActSearchResult result = screen instanceof ActSearchResult ? (ActSearchResult) screen : (ActSearchResult) host.next();
		View loading = footer(result).findViewById(R.id.footViewLoading);
		Host.waitFor("the results", () -> loading.getVisibility() != View.VISIBLE, 10000);
		return result;
	}

	private static ListView list(Activity result) {
		return (ListView) result.findViewById(R.id.listSearch);
	}

	private static View footer(Activity result) {
		ListView list = list(result);
		// The footer is the adapter's last position; getView returns the footer view itself, whose
		// children show loading, more or nothing.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	private static List<View> rows(Activity result) {
		// The wrapped adapter holds only ROM rows, so the footer is never counted.
		ListAdapter adapter = ((HeaderViewListAdapter) list(result).getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list(result)));
		}
		return rows;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.romItemName)).getText().toString();
	}

	private static void more(Activity result, int rows) {
		ListView list = list(result);
		// Clicking the footer position asks for the next page; the wait then compares the count
		// without the footer, for example 6, then 12, 18 and 20.
		list.performItemClick(footer(result), list.getCount() - 1, 0);
		Host.waitFor(rows + " rows", () -> list.getCount() - 1 == rows, 10000);
	}

	/** A marked keyword: the red span sits on the keyword's place in the name, whatever its case. */
	private static void assertMarked(TextView name, String keyword) {
		CharSequence text = name.getText();
		// The keyword is found ignoring case: "aURORA" in a name that starts "Aurora" gives 0, so
		// the single span must run from 0 to 6.
		int at = text.toString().toLowerCase().indexOf(keyword.toLowerCase());
		assertTrue(text + " holds " + keyword, at >= 0);
		assertTrue(text + " is marked", text instanceof Spanned);
		ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(at, ((Spanned) text).getSpanStart(spans[0]));
		assertEquals(at + keyword.length(), ((Spanned) text).getSpanEnd(spans[0]));
	}

	private static String lastPageAsked() {
		String url = ShopServer.start().lastRequest(Tools.URL_SOFT_SEARCH);
		// Keeps the request from the page parameter onward; callers split on "&" to keep only that
		// pair.
		return url.substring(url.indexOf(Const.PAGE + "="));
	}

	@Test
	public void matchesAreMarkedWhateverTheirCaseOnOnePage() {
		ActSearchResult result = search("aURORA");
		List<View> rows = rows(result);
		assertEquals(3, rows.size());
		for (View row : rows) {
			assertMarked((TextView) row.findViewById(R.id.romItemName), "aURORA");
		}
		// With a single page the footer is invisible and no last-page toast is shown.
		assertEquals("one page: no footer", View.INVISIBLE, footer(result).getVisibility());
		assertNotEquals(result.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void footerPagesUntilTheLastPage() {
		ActSearchResult result = search("e");
		assertEquals(6, rows(result).size());
		assertEquals(View.VISIBLE, footer(result).findViewById(R.id.footViewMore).getVisibility());
		more(result, 12);
		more(result, 18);
		assertEquals(View.VISIBLE, footer(result).getVisibility());
		// The fourth page brings only 2 more rows, making 20; the last_page toast appears and the
		// footer is no longer visible.
		more(result, 20);
		assertEquals(result.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
		assertNotEquals(View.VISIBLE, footer(result).getVisibility());
		HashSet<String> names = new HashSet<>();
		for (View row : rows(result)) {
			names.add(name(row));
		}
		assertEquals("twenty distinct ROMs", 20, names.size());
	}

	/** The icon addresses, from the rows' data, of the rows the list shows from position first on. */
	private static List<String> iconsShown(ListView list, int first) {
		List<String> urls = new ArrayList<>();
		// first - firstVisiblePosition turns an adapter position into a child index, clamped to 0
		// when that row lies above the screen; the footer has no btnRomItem and is skipped.
		for (int i = Math.max(0, first - list.getFirstVisiblePosition()); i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.btnRomItem);
			if (button != null) {
				urls.add(((RomBean) button.getTag()).img_path);
			}
		}
		return urls;
	}

	@Test
	public void flingLoadsNoIconsUntilItEnds() throws InterruptedException {
		// a finger's phone: out of touch mode the list keeps a selection and jumps back to it on a redraw
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActSearchResult result = search("e");
		more(result, 12);
		more(result, 18);
		Host.waitUntilServed(10000);
		ListView list = list(result);
		// Rows after this position are the ones the fling brings into view.
		int shown = list.getLastVisiblePosition();
		list.fling(5000);
		// The scroll moves the content by one list height while the fling runs, so new rows are
		// bound during it.
		list.scrollListBy(list.getHeight());
		List<String> during = iconsShown(list, shown + 1);
		assertFalse("the fling brought rows in", during.isEmpty());
		Thread.sleep(1000); // the looper waits, so the fling lasts; a started load reaches the stand-in meanwhile
		for (String url : during) {
			// None of the icons bound during the fling may have been requested yet.
			assertEquals(url + " during the fling", 0, ShopServer.start().requests(url));
		}

		// Once the fling ends, every visible row's icon has been requested at least once, and each
		// ImageView shows exactly the bitmap the image manager holds for that URL.
		Host.waitUntilServed(10000);
		URLImageManager images = ((SoftApplication) result.getApplication()).getURLImageManager(result, null);
		List<String> after = iconsShown(list, 0);
		assertFalse(after.isEmpty());
		for (int i = 0; i < after.size(); i++) {
			String url = after.get(i);
			assertNotEquals(url + " after the fling", 0, ShopServer.start().requests(url));
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.romImg);
			Host.waitFor(url + " shown", () -> icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) icon.getDrawable()).getBitmap() == images.isUrlLoaded(url, false), 10000);
		}
	}

	@Test
	public void anImageTwoRowsAskForAtOnceIsFetchedOnce() {
		ActSearchResult result = search("aurora");
		Host.waitUntilServed(10000);
		// The row's img_large URL, unlike the list's img_path icons.
		String url = ((RomBean) rows(result).get(0).findViewById(R.id.btnRomItem).getTag()).img_large;
		URLImageManager images = ((SoftApplication) result.getApplication()).getURLImageManager(result, null);
		Handler handler = new Handler(Looper.getMainLooper());
		ImageView one = new ImageView(result);
		ImageView two = new ImageView(result);
		// Two views ask for the same URL before either load completes; the server must see a
		// single request.
		images.loadImg(url, one, handler, result);
		images.loadImg(url, two, handler, result);
		Host.waitFor(url, () -> images.isUrlLoaded(url, false) != null, 10000);
		Host.waitUntilServed(10000);
		assertEquals(1, ShopServer.start().requests(url));
	}

	@Test
	public void failedPageToastsAndBringsMoreBack() {
		ActSearchResult result = search("e");
		Host.network(-1);
		// A footer click while offline shows networkFailHint, brings the more view back and keeps
		// the 6 rows.
		list(result).performItemClick(footer(result), list(result).getCount() - 1, 0);
		Host.waitFor("the failure", () -> result.getString(R.string.networkFailHint).equals(ShadowToast.getTextOfLatestToast()),
				10000);
		assertEquals(View.VISIBLE, footer(result).findViewById(R.id.footViewMore).getVisibility());
		assertEquals(6, rows(result).size());

		Host.network(ConnectivityManager.TYPE_WIFI);
		more(result, 12);
		// The retry asks for page 2 again, so the failed page did not advance the page count.
		assertEquals(Const.PAGE + "=2", lastPageAsked().split("&")[0]);
	}

	@Test
	public void refusedSearchToastsAndBringsMoreBack() {
		// This long keyword gets the same networkFailHint toast and leaves the more view ready for
		// a retry.
		ActSearchResult result = search("aurora builds for the nexus one with a long battery life");
		assertEquals(result.getString(R.string.networkFailHint), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, footer(result).findViewById(R.id.footViewMore).getVisibility());
	}

	@Test
	public void newKeywordWhileAPageLoadsShowsOnlyTheNewKeywordsRows() {
		ActSearchResult result = search("e");
		((EditText) result.findViewById(R.id.searchEdit)).setText("nightowl");
		// Page 2 of "e" is requested and a new search starts at once; the late page must add no
		// rows, leaving only the 4 nightowl rows and no footer.
		list(result).performItemClick(footer(result), list(result).getCount() - 1, 0);
		result.findViewById(R.id.searchButton).performClick();
		Host.waitUntilServed(10000);
		List<View> rows = rows(result);
		assertEquals(4, rows.size());
		for (View row : rows) {
			assertMarked((TextView) row.findViewById(R.id.romItemName), "nightowl");
		}
		assertEquals("one page: no footer", View.INVISIBLE, footer(result).getVisibility());
	}

	@Test
	public void newKeywordStartsAtPageOneAndNoMatchGivesTheFullHint() {
		ActSearchResult result = search("e");
		more(result, 12);
		again(result, " nightowl ");
		// A new keyword restarts at page 1 even after page 2 was loaded, and its surrounding
		// spaces are trimmed.
		assertEquals(Const.PAGE + "=1", lastPageAsked().split("&")[0]);
		List<View> rows = rows(result);
		assertEquals(4, rows.size());
		assertMarked((TextView) rows.get(0).findViewById(R.id.romItemName), "nightowl");

		again(result, "zzqq");
		assertEquals(0, rows(result).size());
		// A keyword with no match leaves no rows and shows the fullHint toast.
		assertEquals(result.getString(R.string.fullHint), ShadowToast.getTextOfLatestToast());

		// The request count before the blank search; the blank box must send no request.
		int asked = ShopServer.start().requests(Tools.URL_SOFT_SEARCH);
		EditText box = (EditText) result.findViewById(R.id.searchEdit);
		box.setText("  ");
		result.findViewById(R.id.searchButton).performClick();
		assertEquals("", box.getText().toString());
		assertNotNull("shakes", box.getAnimation());
		assertEquals(result.getString(R.string.searchHint), ShadowToast.getTextOfLatestToast());
		assertEquals(asked, ShopServer.start().requests(Tools.URL_SOFT_SEARCH));
	}

	private static View rowOf(Activity result, String id) {
		for (View row : rows(result)) {
			// Rows are matched on the rom_id of the RomBean tagged on their button.
			if (id.equals(((RomBean) row.findViewById(R.id.btnRomItem).getTag()).rom_id)) {
				return row;
			}
		}
		throw new AssertionError("no row for ROM " + id);
	}

	@Test
	public void tapOpensTheRomDetailMarkedAsFromSearch() {
		ActSearchResult result = search("aurora");
		View row = rowOf(result, "2001");
		// The row's position is found by scanning from the end by name, then passed as both
		// position and id.
		int position = rows(result).size() - 1;
		while (!name(rows(result).get(position)).equals(name(row))) {
			position--;
		}
		list(result).performItemClick(row, position, position);
		Intent intent = shadowOf(result.getApplication()).peekNextStartedActivity();
		// The detail screen is told it comes from a search and which ROM to show; its
		// support-model text then reads other_rom_recommend.
		assertTrue(intent.getBooleanExtra(ActRomDetail.FROMSEARCH, false));
		assertEquals("2001", intent.getStringExtra(RomBean.ID));
		ActRomDetail detail = (ActRomDetail) host.next();
		assertEquals(detail.getString(R.string.other_rom_recommend),
				((TextView) detail.findViewById(R.id.txtSupportModel)).getText().toString());
	}

	@Test
	public void rowDownloadButtonStartsATask() {
		ActSearchResult result = search("aurora");
		View button = rowOf(result, "2001").findViewById(R.id.btnRomItem);
		downloaded = ((RomBean) button.getTag()).rom_name;
		button.performClick();
		assertEquals(result.getString(R.string.downloadTaskHint), ShadowToast.getTextOfLatestToast());
		// After the first click the button is no longer clickable, so the same ROM cannot be
		// queued twice.
		assertFalse("not twice", button.isClickable());
		// Stored in the field so deleteDownload can remove the task once the test ends.
		manager = ((SoftApplication) result.getApplication()).getDownloadManager(result, DownloadManager.ROM_FOLDER);
		Host.waitFor("the download", () -> manager.isLoaded(2001L) != null, 20000);
	}
}
