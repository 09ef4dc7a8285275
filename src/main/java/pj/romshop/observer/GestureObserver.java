/*
 * Turns touches on a view into fling callbacks: onTouch passes every event to a GestureDetector
 * built around this same listener, and onFling hands the x velocity of a mostly horizontal fling
 * to ActSearch.switchByGesture.
 */
package pj.romshop.observer;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import pj.romshop.actSoftSearch.ActSearch;

/**
 * Watches the touches of a view for a horizontal fling, which makes ActSearch draw new keywords.
 * It never consumes a touch, so taps and scrolling still reach the view.
 */
public class GestureObserver extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	private Activity activity;
	private GestureDetector detector;

	public GestureObserver(Activity activity) {
		this.activity = activity;
		detector = new GestureDetector(activity, this);
	}

	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Mostly vertical flings, and flings on any activity other than ActSearch, are left alone.
		if (Math.abs(velocityX) > Math.abs(velocityY) && activity instanceof ActSearch) {
			((ActSearch) activity).switchByGesture(velocityX);
			return true;
		}
		return false;
	}
}
