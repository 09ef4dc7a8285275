/*
 * Tracks one named cache entry: its download URL, how long its file stays fresh, and the newest
 * file in a shared cache folder whose name starts with the entry name. The constructor stores the
 * folder path once in a static field, picks the freshness window, and calls findLastCache, which
 * also deletes older matching files and temporary files. need2load then decides whether the file
 * must be fetched again, and forward hands the type, name and file to whatever listener
 * resetListener last set. A static helper parses hot search keywords from a JSON reply.
 */
package pj.romshop.bean;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.observer.CacheListener;
import pj.romshop.util.Const;
import pj.romshop.util.FileUtil;

public class CacheBean {

	public static final int			STATE_UNLOAD			= 1;
	public static final int			STATE_ENABLE_LOADING	= 2;
	public static final int			STATE_UNABLE_LOADING	= 3;
	public static final int			STATE_LOADED			= 4;
	public static final String		C_HOME_NEWEST			= "h_newest";
	public static final String		C_HOME_EVALUATE			= "h_evaluate";
	public static final String		C_HOME_RECOMMEND		= "h_recommend";
	public static final String		C_HOME_GALLERY			= "h_gallery";
	public static final String		C_SOFT_SORT				= "s_sort";
	public static final String		C_SOFT_NEWEST			= "s_newest";
	public static final String		C_SOFT_RANK				= "s_rank_w";
	public static final String		C_SOFT_NECESSARY		= "s_necessary";
	public static final String		C_ALL_SOFT				= "s_allsfot";
	public static final String		C_GAME_SORT				= "g_sort";
	public static final String		C_GAME_NETGAME			= "g_netgame";
	public static final String		C_GAME_NEWEST			= "g_newest";
	public static final String		C_GAME_RANK				= "g_rank_w";
	public static final String		C_ALL_GAME				= "g_allgame";
	public static final String		C_SEARCH				= "search";
	public static final String		C_ROM_LIST				= "rom_list";
	/**
	 * Two hours in milliseconds: 1000 * 60 * 60 * 2 = 7,200,000.
	 */
	public static final long		TIME_CACHE				= 1000 * 60 * 60 * 2;
	/**
	 * Static and set only by the first constructor call, so a later instance built with a
	 * different folder leaves it unchanged.
	 */
	public static String			DIR_PATH				= null;
	public int						type;
	public String					name;
	public String					url;
	public long						time2Cache;
	public File						fileCache;
	private CacheListener			listener;

	public CacheBean(final String name, final String url, final File folderCache) {

		if (DIR_PATH == null) {
			DIR_PATH = folderCache.getAbsolutePath();
			if (!DIR_PATH.endsWith(File.separator)) {
				DIR_PATH = DIR_PATH + File.separator;
			}
		}

		this.name = name;
		this.time2Cache = TIME_CACHE;

		if (name.equals(CacheBean.C_HOME_NEWEST)) {
			// The home newest list goes stale after one minute instead of two hours.
			this.time2Cache = 1000 * 60;
		}
		this.url = url;
		// Passing true also deletes temporary files in the folder as a side effect of
		// construction.
		fileCache = findLastCache(name, folderCache, true);
		listener = null;
	}

	/** 传出是否需要重新加载缓存 */
	public boolean need2load() {
		boolean result = false;
		if (fileCache == null) {
			result = true;
		} else if (!fileCache.exists()) {
			result = true;
		} else if (fileCache.isDirectory()) {
			// A directory sitting at the cache path is removed and counted as a missing file.
			FileUtil.rmdir(fileCache);
			result = true;
		} else if (fileCache.exists()
				&& Math.abs(fileCache.lastModified() - System.currentTimeMillis()) > this.time2Cache) {
			result = true;
		}

		return result;
	}

	/** 向外发射 */
	public void forward() {
		if (listener != null) {
			listener.downloadCache(type, name, fileCache);
		}
	}

	/** 监听工具 */
	public void resetListener(final CacheListener lis) {
		listener = lis;
	}

	/** 静态解析 */
	public static String[] inflateSearchKeywords(final String jsonStr) {
		String[] arr = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			// Returns null when code is not 1 or parsing fails, so callers must check for null.
			if (obj.getInt("code") == 1) {
				JSONArray arrJson = obj.getJSONArray("result");
				int size = arrJson.length();
				arr = new String[size];
				for (int i = 0; i < size; i++) {
					arr[i] = URLDecoder.decode(arrJson.getJSONObject(i).getString("hot_keyword"));
				}
				return arr;
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return arr;
	}

	/**
	 * Keeps only the most recently modified file whose name starts with name and deletes the rest;
	 * on equal times the first one listed survives. Returns null when the folder is empty, cannot
	 * be listed or holds no match.
	 */
	public static File findLastCache(final String name, final File folderCache, final boolean deleteTmp) {
		File arr[];
		File cache = null;

		arr = folderCache.listFiles();

		if ((arr == null) || (arr.length <= 0)) {
			return cache;
		}

		for (int i = 0; i < arr.length; i++) {

			String nameTmp = arr[i].getName();

			if (nameTmp.endsWith(Const.DOT_TMP)) {
				if (deleteTmp) {
					FileUtil.deleteFile(arr[i]);
				}
				continue;
			} else if (!nameTmp.startsWith(name)) {
				continue;
			} else if (cache == null) {
				cache = arr[i];
			} else if (cache.lastModified() < arr[i].lastModified()) {
				FileUtil.deleteFile(cache);
				cache = arr[i];
			} else {
				FileUtil.deleteFile(arr[i]);
			}
		}
		return cache;
	}
}
