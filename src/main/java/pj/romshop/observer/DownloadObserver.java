/*
 * Download observer: loadingFile gets a DownloadBean with COMPLETED or NO_ACTION, and isShown says
 * whether views for a romID need refreshing.
 */
package pj.romshop.observer;

import pj.romshop.db.DownloadBean;

public interface DownloadObserver {
    public static final int COMPLETED = 1;
    public static final int NO_ACTION = 0;

    /**
     * 
     * @param downloadBean
     * @param action，如果值为COMPLETED，那么表示这个文件下载完成啦
     */
    public void loadingFile(DownloadBean downloadBean, int action);

    /**
     * 根据这个romid是否要刷新相关view，true表示要刷新
     * 
     * @param romID
     */
    public boolean isShown(int romID);
}
