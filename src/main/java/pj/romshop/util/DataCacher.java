/*
 * Keeps one process-wide cacher that downloads server responses into a private app directory and
 * reads them back as text. launch() puts a bean in the shared Vector and starts a CacheThread,
 * which removes the bean when done. findCacheLoading() scans that Vector, so a name already
 * loading is not started again. At startup, launchAppCache() queues a hot-search request and the
 * first ROM list page. getCacheContent() returns the newest cached file for a name as a string.
 */
package pj.romshop.util;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import pj.romshop.SoftApplication;
import pj.romshop.bean.CacheBean;

public class DataCacher 
{
	public static final String FOLDER = "cache";
	private static DataCacher instance;
	private Context owner;
	/**
	 * This field is static and reassigned on every init(), so it follows the context most recently
	 * passed to initStaticInstance.
	 */
	private static File folderCache;
	private Vector<CacheBean> vecBean;
	
	private DataCacher(Context context)
	{
		owner = context;
		init(context);
	}
	
	private void init(Context context)
	{
		folderCache = context.getDir(FOLDER, Context.MODE_PRIVATE);
		
		if(!folderCache.exists())
		{
			folderCache.mkdirs();
		}
		
		// Guarded so that a repeat init() keeps the existing Vector and the beans that running
		// CacheThreads are still removing from it.
		if(vecBean==null)
		{
			vecBean = new Vector<CacheBean>();
		}
	}
	
	public static DataCacher initStaticInstance(Context context)
	{
		if(instance==null)
		{
			instance = new DataCacher(context);
		}
		else
		{
			// The existing instance keeps its first owner context; only the folder lookup is
			// redone with the new context.
			instance.init(context);
		}
		
		return instance;
	}
	
	public void launchAppCache(SoftApplication application)
	{
		HashMap<String, String> map = application.getKaShuaUrlParams();
		String url = Tools.getUrl(Tools.URL_HOTSEARCH, map);
		CacheBean bean = new CacheBean(CacheBean.C_SEARCH, url, folderCache);
		
		launch(bean);
		
		map = application.getKaShuaUrlParams();
		map.put(Const.PAGE, "1");
		map.put(Const.PAGESIZE, String.valueOf(Const.ROM_PAGE_SIZE));
		map.put(Const.ORDERBY, "3");
		map.put(Const.SCOPETYPE, "2");
		map.put(Const.SORTBY, "0");
		url = Tools.getUrl(Tools.URL_ROM_LIST, map);
		CacheBean bean1 = new CacheBean(CacheBean.C_ROM_LIST, url, folderCache);
		launch(bean1);
	}
	
	public void launch(CacheBean bean)
	{
		if(bean.need2load()&&findCacheLoading(bean.name)==null)
		{
			vecBean.add(bean);
			
			// The thread gets the same Vector, removes the bean from it when finished, and then
			// calls forward().
			Thread thread = new CacheThread(owner, vecBean, bean);
			thread.start();
		}
	}
	
	public CacheBean findCacheLoading(String name)
	{
		CacheBean bean;
		// CacheThreads remove their beans meanwhile: the scan holds the Vector's own lock.
		synchronized (vecBean)
		{
			for (int i = 0, size = vecBean.size(); i < size; i++) 
			{
				bean = vecBean.get(i);
				if(bean.name.equals(name))
				{
					return bean;
				}
			}
		}
		return null;
	}
	
	public String getCacheContent(String name)
	{
		File file = CacheBean.findLastCache(name, folderCache, false);
		byte[] data;
		String jsonStr = null;
		if(file!=null)
		{
			data = FileUtil.read(file);
			if(data!=null)
			{
				try 
				{
					// Decodes the bytes with the platform default charset.
					jsonStr = new String(data);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		return jsonStr;
	}
	public static String getCacheContent(File fileCache)
	{
		byte[] data = FileUtil.read(fileCache);
		// Null data maps to a null result instead of throwing.
		String jsonStr = data == null ? null : new String(data);
		data=null;
		return jsonStr;
	}
}
