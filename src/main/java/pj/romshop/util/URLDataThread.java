package pj.romshop.util;

import android.content.Context;

import java.net.HttpURLConnection;

import pj.romshop.observer.JsonInflater;

/**
 * Fetches a URL and hands the reply to the JsonInflater once: TYPE_NETWORK_ERROR when no
 * connection opened, TYPE_SERVER_ERROR on a non-200 response or a body that could not be read,
 * and TYPE_OK after a 200 response. The TYPE_* codes below are the request's own states.
 */
public class URLDataThread extends Thread {
	public static final int TYPE_LOADING = 0x01;
	public static final int TYPE_LOADED = 0x02;
	public static final int TYPE_BREAK = 0x03;

	private JsonInflater jsonInflater;
	private String url;
	private Context context;
	private URLDataBean bean;
	private int what;
	private int smoothly;

	public URLDataThread(Context context, JsonInflater jsonInflater, String url, int what) {
		this.context = context;
		if (jsonInflater != null)
			this.jsonInflater = jsonInflater;
		else
			this.jsonInflater = JsonInflater.NULL;
		this.url = url;
		this.what = what;
		bean = new URLDataBean();
		smoothly = TYPE_LOADING;
	}

	@Override
	public void run() {
		int type = JsonInflater.TYPE_OK;
		String jsonStr = null;
		HttpURLConnection httpConn = NetworkTool.openUrl(context, url);
		if (httpConn == null) {
			type = JsonInflater.TYPE_NETWORK_ERROR;
		} else {
			int respondCode = NetworkTool.connect(httpConn);
			if (respondCode == HttpURLConnection.HTTP_OK) {
				NetworkTool.fetchData_doClose(httpConn, bean);
				if (bean.goon && bean.data != null) {
					try {
						jsonStr = new String(bean.data);
						// Line breaks are stripped so the JSON arrives as a single line.
						jsonStr = jsonStr.replace("\n", "").replace("\r", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (bean.data == null) {
					type = JsonInflater.TYPE_SERVER_ERROR;
				}
			} else {
				type = JsonInflater.TYPE_SERVER_ERROR;
			}
			NetworkTool.disconnect(httpConn);
		}
		// The callback fires at most once, and not at all if setSmoothly(TYPE_BREAK) ran first;
		// both hold this thread's lock, so a cancel returns only once no callback can follow.
		synchronized (this) {
			if (smoothly != TYPE_BREAK) {
				smoothly = TYPE_LOADED;
				jsonInflater.inflateByJson(type, jsonStr, what);
			}
		}
	}

	public synchronized void setSmoothly(int type) {
		smoothly = type;
		if (smoothly == TYPE_BREAK) {
			// Clearing goon makes run() leave jsonStr null.
			bean.goon = false;
		}
	}

	public int getSmoothly() {
		return smoothly;
	}

	public int getWhat() {
		return what;
	}

	static class URLDataBean {
		volatile boolean goon = true;
		byte[] data;

		public URLDataBean() {
		}
	}
}
