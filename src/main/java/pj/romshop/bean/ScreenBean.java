package pj.romshop.bean;

import android.app.Activity;
import android.util.DisplayMetrics;

/** 负责记录当前屏幕属性 */
public class ScreenBean {
	
	private static ScreenBean	bean;
	private int width, height;
	private double desnity;
	private float scaleDesnity;
	
	private ScreenBean(final Activity act) {
		DisplayMetrics metric = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels;
		height = metric.heightPixels;
		desnity = metric.density;
		scaleDesnity = metric.scaledDensity;
	}
	
	/**
	 * Metrics come from the first Activity only. Later calls ignore act and return that first
	 * snapshot, even after rotation.
	 */
	public static ScreenBean getInstance(final Activity act) {
		if (bean == null) {
			bean = new ScreenBean(act);
		}
		return bean;
	}
	
	public double getDesnity() {
		return desnity;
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
		line += "desnity[" + desnity + "]";
		return line;
	}

	public float getScaleDesnity() {
		return scaleDesnity;
	}
	
}
