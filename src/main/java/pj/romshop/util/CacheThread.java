/*
 * Downloads one cache entry on its own thread: it opens the bean's URL, streams an OK response
 * into a temporary file and renames it to its final name, and records the outcome in the bean's
 * type. It then takes the bean out of the shared pending Vector and calls forward().
 */
package pj.romshop.util;

import android.content.Context;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Vector;

import pj.romshop.bean.CacheBean;

class CacheThread extends Thread
{
	private Context caller;
	private CacheBean beanTask;
	private Vector<CacheBean> vecContainer;
	public CacheThread(Context caller, Vector<CacheBean> container, CacheBean bean)
	{
		this.caller = caller;
		beanTask = bean;
		vecContainer = container;
	}
	public void run()
	{
		HttpURLConnection httpConn = NetworkTool.openUrl(caller, beanTask.url);
		if(httpConn == null)
		{
			// The outcome codes are 1 when no connection opened, 2 for a response other than OK,
			// and 3 once the file is written.
			beanTask.type = 1;
		}
		else if(NetworkTool.connect(httpConn) == HttpURLConnection.HTTP_OK)
		{
			String localFilePath = CacheBean.DIR_PATH + beanTask.name + Tools.format2LogTime(System.currentTimeMillis());
			File localFile = new File(localFilePath);
			File tmpFile = new File(localFile+Const.DOT_TMP);
			NetworkTool.download2File(httpConn, tmpFile.getAbsolutePath());
			tmpFile.renameTo(localFile);
			
			beanTask.type = 3;
			beanTask.fileCache = localFile;
		}
		else
		{
			beanTask.type = 2;
		}
		
		NetworkTool.disconnect(httpConn);
		
		// Removal comes before forward(), so a launch() for the same name made from inside
		// forward() is not skipped by findCacheLoading().
		vecContainer.remove(beanTask);
		beanTask.forward();
	}
}
