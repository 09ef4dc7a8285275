package pj.romshop.observer;

/**
 * Listener for app changes; isShown reports whether the view for a tag is displayed.
 */
public interface ApkObserver {
	/**
	 * 是否显示
	 * @param tag
	 */
    public boolean isShown(int tag);

    /**
     * 应用有变化
     */
    public void apkChange();
}
