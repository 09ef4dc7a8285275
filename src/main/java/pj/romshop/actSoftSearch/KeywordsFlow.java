/*
 * Shows an array of keywords as TextViews floating inside a FrameLayout. feedKeyword only stores
 * the array, and go2Show builds one clickable TextView per keyword with a random text size and a
 * slide-in animation. Each view is tagged with a pair of fractions for its place, which onLayout
 * turns into pixels within the current bounds. setOnItemClickListener must come before go2Show,
 * because each new view takes the listener held at that moment.
 */
package pj.romshop.actSoftSearch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

import pj.romshop.R;

/**
 * The floating hot keywords of the search screen: each fed keyword becomes a TextView at its own
 * place in the area, sliding in from the side that go2Show names.
 */
public class KeywordsFlow extends FrameLayout {

	public static final int IN_FROM_LEFT = 1;
	public static final int IN_FROM_RIGHT = 2;

	private View.OnClickListener itemClickListener;
	private String[] keywords;
	private Random random = new Random();

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Taking the touches of the empty area lets its touch listener see a whole fling.
		setClickable(true);
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	public void feedKeyword(String[] keywords) {
		this.keywords = keywords;
	}

	public void go2Show(int direction) {
		if (keywords == null) {
			return;
		}
		// Any direction other than IN_FROM_RIGHT, IN_FROM_LEFT included, gets the left slide.
		int anim = direction == IN_FROM_RIGHT ? R.anim.slide_in_right : R.anim.slide_in_left;
		for (int i = 0; i < keywords.length; i++) {
			TextView txt = new TextView(getContext());
			txt.setText(keywords[i]);
			// nextInt(9) gives 0 to 8, so text sizes run from 14 to 22.
			txt.setTextSize(14 + random.nextInt(9));
			txt.setTextColor(0xff263238);
			txt.setOnClickListener(itemClickListener);
			// Horizontal place at random, rows spread from top to bottom, both as fractions.
			txt.setTag(new float[] { random.nextFloat(), (i + 0.5f) / keywords.length });
			addView(txt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			txt.startAnimation(AnimationUtils.loadAnimation(getContext(), anim));
		}
	}

	public void rubKeywords() {
		// Only the views are removed and the keywords array stays, so a go2Show right after shows
		// the same words again; without this call, go2Show adds new views over the old ones.
		removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float[] place = (float[]) child.getTag();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// The x fraction scales only the free width, so a view never passes the right edge:
			// width 480, view width 80 and fraction 0.5 give x = 200.
			int x = (int) (place[0] * Math.max(0, width - w));
			// The row fraction marks the view's vertical centre, clamped into the area: with 4
			// keywords and height 400, keyword 0 has fraction 0.125, centre 50 and, for h 40, y
			// 30; keyword 3 gives 350 - 20 = 330, under the cap of 360.
			int y = (int) Math.min(Math.max(0, place[1] * height - h / 2f), Math.max(0, height - h));
			child.layout(x, y, x + w, y + h);
		}
	}
}
