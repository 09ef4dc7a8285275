/*
 * Holds display metrics in a lazily created singleton filled from the first Activity passed to
 * getInstance. Later calls ignore their argument and return the same values, so the width, height
 * and densities are never measured again, for example after rotation.
 */
package pj.romshop.bean;

import android.app.Activity;
import android.util.DisplayMetrics;

/** 负责记录当前屏幕属性 */
public class ScreenBean {
	
	private static ScreenBean	bean;
	private int width, height;
	private double density;
	private float scaleDensity;
	
	private ScreenBean(final Activity act) {
		DisplayMetrics metric = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		height = metric.heightPixels;
		density = metric.density;
		// Scaled density is kept separately from density because it also reflects the user's font
		// size setting.
		scaleDensity = metric.scaledDensity;
	}
	
	public static ScreenBean getInstance(final Activity act) {
		if (bean == null) {
			bean = new ScreenBean(act);
		}
		return bean;
	}
	
	public double getDensity() {
		return density;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	@Override
	public String toString() {
		String line = "";
		line += "width[" + width + "]";
		line += "height[" + height + "]";
		line += "density[" + density + "]";
		return line;
	}

	public float getScaleDensity() {
		return scaleDensity;
	}
	
}
