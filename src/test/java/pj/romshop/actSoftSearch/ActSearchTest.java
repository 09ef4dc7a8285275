/*
 * Robolectric tests for the search tab: hot keywords floating in a KeywordsFlow, flings that
 * redraw them, tapped, typed, blank and spoken searches, offline hints, Back and tab switches.
 * Each test opens the ROM list from the launcher, waits until the "search" cache is on disk, then
 * switches tabs and waits until the flow has children. Keywords are read as the flow's child
 * TextViews, and flings are real touch sequences sent through dispatchTouchEvent. The slide
 * direction is read from a private field of the first keyword's animation. A search opens
 * ActSearchResult, obtained through host.next(), whose "keyword" extra must match the searched
 * text.
 */
package pj.romshop.actSoftSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.actSoftSearchResult.ActSearchResult;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.ui.ExitDialog;
import stubs.Host;
import stubs.ShopServer;

/** The search tab: hot keywords, fling, typed, blank and spoken searches, offline hints, Back and tabs. */
@RunWith(RobolectricTestRunner.class)
public class ActSearchTest {

	/**
	 * The twelve hot keywords the tests accept; each shown keyword must be one of them, and a
	 * screen shows ten distinct ones.
	 */
	private static final Set<String> HOT = new HashSet<>(Arrays.asList("Aurora", "NightOwl", "Official",
			"Gingerbread", "CM7", "Sense", "Lite", "Speed", "ICS", "Froyo", "Theme", "Stock"));

	private final Host host = new Host();

	@Before
	public void phone() {
		Host.onlinePhone();
		ShopServer.start().reset();
	}

	/** The ROM list from the launcher, once the splash's "search" cache is on disk. */
	private ActRomlist romList() {
		ActRomlist list = (ActRomlist) host.startFromLauncher();
		SoftApplication app = (SoftApplication) list.getApplication();
		// Up to 20 s, because the cache entry is written after the list opens; the flow is filled
		// from it.
		Host.waitFor("the search cache", () -> app.getDataCacher(list, null).getCacheContent("search") != null, 20000);
		return list;
	}

	private ActSearch tabToSearch(Activity from) {
		from.findViewById(R.id.btnSearch).performClick();
		ActSearch search = (ActSearch) host.next();
		KeywordsFlow flow = (KeywordsFlow) search.findViewById(R.id.searchBody);
		// The flow is filled asynchronously, so the test waits until it has at least one keyword.
		Host.waitFor("the hot keywords", () -> flow.getChildCount() > 0, 10000);
		Host.idle(50);
		return search;
	}

	private static List<TextView> keywords(Activity search) {
		KeywordsFlow flow = (KeywordsFlow) search.findViewById(R.id.searchBody);
		List<TextView> list = new ArrayList<>();
		for (int i = 0; i < flow.getChildCount(); i++) {
			list.add((TextView) flow.getChildAt(i));
		}
		return list;
	}

	/** A real touch sequence through the view's dispatchTouchEvent, starting where no keyword lies. */
	private static void fling(KeywordsFlow flow, float dx, float dy) {
		Rect hit = new Rect();
		// Samples the flow in strides of 7 pixels, row by row: at maps to x = at % width and y =
		// at / width, so with width 480, at 490 gives (10, 1). The first point outside every
		// keyword's hit rect starts the gesture, so a keyword never takes the down event as a
		// click.
		for (int at = 0; at < flow.getWidth() * flow.getHeight(); at += 7) {
			int x = at % flow.getWidth(), y = at / flow.getWidth();
			boolean free = true;
			for (int i = 0; i < flow.getChildCount(); i++) {
				flow.getChildAt(i).getHitRect(hit);
				free &= !hit.contains(x, y);
			}
			if (free) {
				long t = SystemClock.uptimeMillis();
				flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				for (int i = 1; i <= 5; i++) {
					// Five moves at 10 ms intervals, each adding a fifth of the offset; with dx
					// -250 that is -50 per step, and the up event at t+60 lands on the full
					// offset.
					flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
				}
				flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
				return;
			}
		}
		// Reached only if every sampled point lies inside some keyword.
		throw new AssertionError("no free place in the keywords' area");
	}

	private static float slideFrom(Activity search) {
		Animation anim = keywords(search).get(0).getAnimation();
		// mFromXValue is the start offset of the first keyword's slide-in animation; its sign
		// shows which side the new keywords came from.
		return (Float) ReflectionHelpers.getField(anim, "mFromXValue");
	}

	private static ActSearchResult resultFor(Host host, String keyword) {
		ActSearchResult result = (ActSearchResult) host.next();
		// The result screen must carry the searched text in its "keyword" extra.
		assertEquals(keyword, result.getIntent().getStringExtra("keyword"));
		return result;
	}

	@Test
	public void hotKeywordsFloatAndAHorizontalFlingDrawsAgain() {
		ActSearch search = tabToSearch(romList());
		KeywordsFlow flow = (KeywordsFlow) search.findViewById(R.id.searchBody);
		List<TextView> first = keywords(search);
		Set<String> shown = new HashSet<>();
		int lastTop = -1;
		ViewGroup content = (ViewGroup) search.findViewById(android.R.id.content);
		// The page colour comes from the background of the content view's first child; a luminance
		// gap above 0.5 is taken as readable text.
		int page = ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
		for (TextView k : first) {
			assertTrue(k.getText() + " is a hot keyword", HOT.contains(k.getText().toString()));
			assertTrue(k.getText() + " reads on the page",
					Math.abs(Color.luminance(k.getCurrentTextColor()) - Color.luminance(page)) > 0.5f);
			shown.add(k.getText().toString());
			// Every keyword lies inside the flow, and tops do not decrease in child order.
			assertTrue("inside the area", k.getLeft() >= 0 && k.getRight() <= flow.getWidth() && k.getBottom() <= flow.getHeight());
			assertTrue("rows top to bottom", k.getTop() >= lastTop);
			lastTop = k.getTop();
		}
		assertEquals("ten distinct of the twelve", 10, shown.size());

		fling(flow, 0, 250);
		// A vertical fling leaves the very same child views in place.
		assertSame("a vertical fling keeps the keywords", first.get(0), flow.getChildAt(0));

		fling(flow, -250, 0);
		assertEquals(10, flow.getChildCount());
		// A horizontal fling replaces all ten children, leftwards sliding them in from the right;
		// the rightwards fling below slides them in from the left.
		assertNotSame(first.get(0), flow.getChildAt(0));
		assertTrue("leftwards: in from the right", slideFrom(search) > 0);
		List<TextView> second = keywords(search);
		fling(flow, 250, 0);
		assertEquals(10, flow.getChildCount());
		assertNotSame(second.get(0), flow.getChildAt(0));
		assertTrue("rightwards: in from the left", slideFrom(search) < 0);
	}

	@Test
	public void tappedKeywordOpensItsResults() {
		ActSearch search = tabToSearch(romList());
		TextView keyword = keywords(search).get(3);
		keyword.performClick();
		String text = keyword.getText().toString();
		// The tapped text is copied into the box before the results open, and the result screen's
		// box shows it too.
		assertEquals(text, ((EditText) search.findViewById(R.id.searchEdit)).getText().toString());
		ActSearchResult result = resultFor(host, text);
		assertEquals(text, ((EditText) result.findViewById(R.id.searchEdit)).getText().toString());
	}

	@Test
	public void typedKeywordIsTrimmedAndABlankBoxShakes() {
		ActSearch search = tabToSearch(romList());
		EditText box = (EditText) search.findViewById(R.id.searchEdit);
		View clear = search.findViewById(R.id.btnClearEdit);
		box.setText("x");
		// The clear button is visible only while the box has text; once cleared it becomes
		// INVISIBLE.
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", box.getText().toString());
		assertEquals(View.INVISIBLE, clear.getVisibility());

		box.setText("   ");
		search.findViewById(R.id.searchButton).performClick();
		// Blank input is trimmed to empty, the box gets a shake animation and a hint toast, and no
		// activity is started.
		assertEquals("", box.getText().toString());
		assertNotNull("shakes", box.getAnimation());
		assertEquals(search.getString(R.string.searchHint), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search.getApplication()).peekNextStartedActivity());

		box.setText("  AurorA ");
		search.findViewById(R.id.searchButton).performClick();
		// Surrounding spaces are dropped but the case is kept.
		resultFor(host, "AurorA");
		// Results are started for a result with request code 801; the Back test relies on that
		// path.
		assertEquals(801, shadowOf(search).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void voiceNeedsARecognizerAndSearchesThePickedResult() throws Exception {
		ActSearch search = tabToSearch(romList());
		search.findViewById(R.id.searchBtnSpeech).performClick();
		// With no recognizer installed, the speech button shows an error dialog instead of
		// starting anything.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.speechErrorHint), shadowOf(none).getMessage().toString());
		none.dismiss();

		ComponentName recognizer = new ComponentName("speech.standin", "speech.standin.Recognizer");
		// Registers an activity with an intent filter for ACTION_RECOGNIZE_SPEECH, so the button
		// finds a handler and starts it with request code 30.
		shadowOf(search.getPackageManager()).addActivityIfNotPresent(recognizer);
		shadowOf(search.getPackageManager()).addIntentFilterForActivity(recognizer,
				new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		search.findViewById(R.id.searchBtnSpeech).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(30, asked.requestCode);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("night owl", "nightowl")));
		// Two candidates come back and a new choice dialog lists them; item 1, "nightowl", goes
		// into the box and is searched.
		shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(none, choices);
		shadowOf(choices).clickOnItem(1);
		assertEquals("nightowl", ((EditText) search.findViewById(R.id.searchEdit)).getText().toString());
		resultFor(host, "nightowl");
	}

	@Test
	public void offlineSearchLeadsToTheRomListAndKeywordsGiveTheNetworkHint() {
		ActRomlist list = romList();
		Host.network(-1);
		// The network goes off before the tab switch, so the search screen opens with the
		// cantgoinsoftgame dialog.
		ActSearch search = tabToSearch(list);
		Dialog cantGoIn = ShadowDialog.getLatestDialog();
		assertTrue(cantGoIn.isShowing());
		assertEquals(search.getString(R.string.cantgoinsoftgame),
				((TextView) cantGoIn.findViewById(R.id.txtHint)).getText().toString());

		keywords(search).get(0).performClick();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.noUserfulNetworkHint), shadowOf(hint).getMessage().toString());
		keywords(search).get(1).performClick();
		// A second tap while the network hint is showing opens no further dialog.
		assertSame("no second hint over the first", hint, ShadowAlertDialog.getLatestAlertDialog());
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertFalse(hint.isShowing());
		assertNull(shadowOf(search.getApplication()).peekNextStartedActivity());

		// Confirming the first dialog finishes the search screen and returns to the ROM list.
		cantGoIn.findViewById(R.id.other_confirmBtn).performClick();
		assertTrue(search.isFinishing());
		assertTrue(host.next() instanceof ActRomlist);
	}

	@Test
	public void backAsksToExitAndTheTabsSwitchScreens() {
		ActSearch search = tabToSearch(romList());
		// onKeyDown returns true: Back is consumed and shows an ExitDialog, and the screen stays
		// open.
		assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit instanceof ExitDialog && exit.isShowing());
		assertFalse(search.isFinishing());
		exit.dismiss();

		search.findViewById(R.id.btnModel).performClick();
		assertTrue(search.isFinishing());
		ActRomlist list = (ActRomlist) host.next();
		// The application holds the keywords now: the second visit shows them without reading the cache.
		list.findViewById(R.id.btnSearch).performClick();
		search = (ActSearch) host.next();
		// Ten keywords appear at once, without the wait that tabToSearch uses.
		assertEquals(10, keywords(search).size());

		search.findViewById(R.id.btnManager).performClick();
		assertTrue(search.isFinishing());
		assertTrue(host.next() instanceof ActDownload);
	}

	@Test
	public void backFromResultsHandsTheBoxKeywordBack() {
		ActSearch search = tabToSearch(romList());
		EditText box = (EditText) search.findViewById(R.id.searchEdit);
		box.setText("aurora");
		search.findViewById(R.id.searchButton).performClick();
		ActSearchResult result = resultFor(host, "aurora");
		((EditText) result.findViewById(R.id.searchEdit)).setText("NightOwl");
		// Back on the results is consumed and finishes them, setting a result for the search
		// screen.
		assertTrue(result.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(result.isFinishing());

		// The box is emptied so that any value it shows next can only come from the result.
		box.setText("");
		// The result screen's own code and intent are fed to the search screen, whose box then
		// takes the keyword last typed on the results.
		shadowOf(search).receiveResult(result.getIntent(), shadowOf(result).getResultCode(),
				shadowOf(result).getResultIntent());
		assertEquals("NightOwl", box.getText().toString());
	}
}
