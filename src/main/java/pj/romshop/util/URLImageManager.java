/*
 * Keeps downloaded network images in two tiers: a size-limited in-memory list of decoded bitmaps,
 * and a private folder of files named after their URLs. It tells the UI through a Handler when an
 * image can be shown. loadImg is the entry point: it skips URLs already being fetched, asks
 * isUrlLoaded for a memory hit or a disk file to decode, and otherwise has doLoadUrl start a
 * LoadURLThread. That thread downloads to a temporary file and renames it once its length matches
 * the reported content length. It then caches the decoded bitmap and posts REFRESH_NETWORK_IMG
 * with the view. URLs that answered with a code from 400 to 415 are remembered and not requested
 * again.
 */
package pj.romshop.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.LinkedList;

/**
 * isUrlLoaded(String,boolean)表示，如果已经在内存中有了,如果在内存中没有了但是在文件里有,add2Cache(BitmapBean)
 */
public class URLImageManager {
	public static final String DOT_IMG = ".img";
	public static final String DOT = ".";
	public static final String HTTP_HEAD = "http://";
	public static final String SEPARATOR_CHAR = "/";
	public static final String SEPARATOR = "~!#~";
	public static final String COLON_CHAR = ":";
	public static final String COLON = "~#!~";
	/** 内存中最大保持2M */
	public static final long MAX_CACHE = 1024 * 1024 * 2;
	/** 点击某一个图片，放入cache的LIST */
	private LinkedList<BitmapBean> listCacheBitmap;
	/** 尝试下载的文件放在一个列表中，如果线程已经在下载，不进入 */
	private LinkedList<String> listLoadingURL;
	/** 尝试下载的URL，如果出现404错误，放入这个URL列表里 */
	private LinkedList<String> list404URL;

	/**
	 * Private app folder holding both finished .img files and in-progress .img.tmp downloads.
	 */
	private File fileCache;

	/** 当前使用的cache大小 */
	private long usedCacheSize;

	private static URLImageManager manager;

	private URLImageManager(Context context) {
		init(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void init(Context context) {
		list404URL = new LinkedList<String>();
		listLoadingURL = new LinkedList<String>();
		fileCache = context.getDir(Const.IMGCACHE_FOLDER, Context.MODE_PRIVATE);
		if (!fileCache.exists()) {
			fileCache.mkdirs();
		}
		if (listCacheBitmap == null) {
			listCacheBitmap = new LinkedList<URLImageManager.BitmapBean>();
		}
	}

	/**
	 * 初始化静态的实例(单例)
	 * 
	 * @param context
	 */
	public static URLImageManager initStaticInstance(Context context) {
		if (manager == null) {
			manager = new URLImageManager(context);
		} else {
			// A repeat call starts new loading and 404 lists and resolves the folder again, but
			// keeps the bitmaps already in memory and their counted size.
			manager.init(context);
		}
		return manager;
	}

	/**
	 * 查看网络上的图片是否加载过了，如果加载过的话，返回这个已经下载的Bitmap，
	 * 
	 * @param urlImg
	 */
	public synchronized Bitmap isUrlLoaded(String urlImg, boolean add2cache) {
		Bitmap bitmap = null;
		boolean result = false;
		int size = listCacheBitmap.size();
		if (urlImg != null && urlImg.startsWith(HTTP_HEAD)) {
			// Scans from the oldest insertion to the newest. A hit is returned without moving its
			// entry, so eviction follows insertion order, not use.
			for (int i = size - 1; i >= 0; i--) {
				BitmapBean bean = listCacheBitmap.get(i);
				if (bean.url.equals(urlImg)) {
					return bean.bit;
				}
			}
			if (!result) {
				String localImgFileName = urlImg.substring(HTTP_HEAD.length());
				// 路径以http://开头
				localImgFileName = fileCache.getAbsolutePath() + File.separator + localImgFileName.replace(SEPARATOR_CHAR, SEPARATOR).replace(COLON_CHAR, COLON) + DOT_IMG;
				File fileImg = new File(localImgFileName);
				// A file on disk is used only when add2cache is true; otherwise null is returned
				// even though the image was downloaded.
				if (fileImg.exists()) {
					// 且之前下载过了
					if (add2cache) {
						// 加入cache
						BitmapBean bean;
						bean = BitmapBean.createBean(urlImg, fileImg);
						add2Cache(bean);
						return bean.bit;
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * 添加内存中的大小
	 * 
	 * @param modify
	 */
	private synchronized void modifyUsedCacheSize(long modify) {
		usedCacheSize += modify;
	}

	/**
	 * 添加到cache中，如果超了，则删掉最后一个，并放入
	 * 
	 * @param bean
	 */
	// Loader threads add while the UI thread reads: both hold the manager's lock.
	private synchronized void add2Cache(BitmapBean bean) {
		if (listCacheBitmap == null) {
			listCacheBitmap = new LinkedList<URLImageManager.BitmapBean>();
			usedCacheSize = 0;
		}
		if (bean != null) {
			// Sizes are file lengths, not decoded bitmap memory. At most one entry, the oldest
			// added, is evicted per call, so usage can stay above MAX_CACHE after a large add. A
			// bean is always added when the list is empty.
			if (usedCacheSize + bean.size > MAX_CACHE && !listCacheBitmap.isEmpty()) {
				// 放不下了
				BitmapBean tmpBean = listCacheBitmap.removeLast();
				// 收掉其中的bitmap
				tmpBean.bit = null;
				// 减少内存中记录的cache
				modifyUsedCacheSize(-tmpBean.size);
			}
			listCacheBitmap.addFirst(bean);
			modifyUsedCacheSize(bean.size);
		}
	}

	/**
	 * 如果这个url已经加载过一次了，我们直接去内存中的那个拿。
	 * 
	 * @param imgUrl
	 * @param view
	 */
	public void loadImg(String imgUrl, View view, Handler handler, Context context) {
		if (imgUrl != null && imgUrl.startsWith(HTTP_HEAD)) {
			boolean loading;
			synchronized (listLoadingURL) {
				loading = listLoadingURL.contains(imgUrl);
			}
			// While a URL is downloading, further requests for it are dropped with no message;
			// only the view given to the running download is refreshed.
			if (!loading) {
				// 不再正在下载中
				Bitmap bit = isUrlLoaded(imgUrl, true);
				if (bit == null) {
					// 未在内存中加载过
					doLoadUrl(imgUrl, view, handler, context);
				} else {
					// 已经在内存中加载
					Message msg = new Message();
					// REFRESH_NETWORK_IMG with the view as obj, the same message a finished
					// download sends.
					msg.what = Const.REFRESH_NETWORK_IMG;
					msg.obj = view;
					handler.sendMessage(msg);
				}
			}
		}
	}

	private void doLoadUrl(String imgUrl, View view, Handler handler, Context context) {
		boolean is404;
		synchronized (list404URL) {
			is404 = list404URL.contains(imgUrl);
		}
		// URLs that earlier got a 400 to 415 response are skipped silently for as long as the list
		// lives.
		if (!is404) {
			// 不存在于404列表
			// Marked as loading before the thread starts, so a row asking meanwhile starts no second download.
			synchronized (listLoadingURL) {
				listLoadingURL.addFirst(imgUrl);
			}
			LoadURLThread loadThread = new LoadURLThread(imgUrl, view, handler, context);
			loadThread.start();
		}
	}

	/**
	 * ------------------------------------------------------------- 接下来自定义一个BitmapBean
	 */
	static class BitmapBean {
		Bitmap bit;
		/** url就是这个bitmap代表的 */
		String url;
		/** 最后一次更新 */
		long lastModify;
		/** 大小 */
		long size;

		// -----------------------------------------------------------------------------------
		/**
		 * 能否从file中找到东西
		 * 
		 * @param fileImg
		 * @return
		 */
		public static BitmapBean createBean(String imgUrl, File fileImg) {
			BitmapBean bean = null;
			if (fileImg.exists()) {
				bean = new BitmapBean();
				bean.bit = BitmapFactory.decodeFile(fileImg.getAbsolutePath());
				bean.lastModify = fileImg.lastModified();
				bean.size = fileImg.length();
				bean.url = imgUrl;
			}
			return bean;
		}
	}

	public static void feedTag(View v, String url, BaseAdapter adapter) {
		v.setTag(url);
		// The URL goes in the default tag. The adapter or activity goes in the tag keyed by
		// Const.TAG_ADAPTER (a resource id).
		v.setTag(Const.TAG_ADAPTER, adapter);
	}

	public static void feedTagActivity(View v, String url, Activity owner) {
		v.setTag(url);
		v.setTag(Const.TAG_ADAPTER, owner);
	}

	// -----------------------------------------------------------------------------------

	class LoadURLThread extends Thread {
		Handler handler;
		String imgUrl;
		Context context;
		View view;

		public LoadURLThread(String url, View view, Handler handler, Context context) {
			this.imgUrl = url;
			this.view = view;
			this.handler = handler;
			this.context = context;
		}

		@Override
		public void run() {
			// doLoadUrl marked the URL as loading; it is unmarked at the end on every path.
			HttpURLConnection httpConn = NetworkTool.openUrl(context, imgUrl);
			int respondCode = NetworkTool.connect(httpConn);
			if (respondCode == HttpURLConnection.HTTP_OK) {
				// getContentLength gives -1 when the server sends no length, and then no
				// downloaded file matches, so nothing is renamed or cached.
				long fileSize = httpConn.getContentLength();
				String localName = fileCache.getAbsolutePath() + File.separator + imgUrl.substring(HTTP_HEAD.length()).replace(SEPARATOR_CHAR, SEPARATOR).replace(COLON_CHAR, COLON) + DOT_IMG;
				String tmpLocalName = localName + DOT + "tmp";
				// 把http的连接放入本地的文件
				NetworkTool.download2File(httpConn, tmpLocalName);
				File tmpLoadFile = new File(tmpLocalName);
				if (tmpLoadFile.length() == fileSize) {
					// 确定下载完成
					File loadFile = new File(localName);
					// Only a complete file gets the final .img name, so isUrlLoaded never decodes
					// a partial download.
					tmpLoadFile.renameTo(loadFile);
					try {
						BitmapBean bitBean = BitmapBean.createBean(imgUrl, loadFile);
						add2Cache(bitBean);
						// With a null view the bitmap is only cached and no message is sent.
						if (view != null) {
							Message msg = new Message();
							msg.what = Const.REFRESH_NETWORK_IMG;
							msg.obj = view;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// 文件下载下来了，返回Bitmap的时候却出错了
						e.printStackTrace();
					}
				}
			} else if (respondCode >= 400 && respondCode <= 415) {
				// 客户端错误，记入列表，不再尝试下载
				synchronized (list404URL) {
					list404URL.add(imgUrl);
				}
			}
			synchronized (listLoadingURL) {
				// Runs on every path, so the URL can be requested again unless it was recorded as
				// a client error.
				listLoadingURL.remove(imgUrl);
			}
			NetworkTool.disconnect(httpConn);
		}
	}

}
