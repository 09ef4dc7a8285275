/*
 * Wraps HttpURLConnection for the app. hasNetwork and getNetworkType read the active network, and
 * openUrl builds a connection with the timeouts from Const, but only when online. connect sends
 * the request and returns the status, and the fetch and download methods read the body. The usual
 * order is openUrl, connect, a reader, then disconnect; fetchData_doClose closes only the stream,
 * so its caller still disconnects. The resuming download2File runs that whole sequence itself and
 * reports progress through the DownloadBean.
 */
package pj.romshop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pj.romshop.SoftApplication;
import pj.romshop.db.DownloadBean;

/**
 * HTTP access of the whole app. Every method takes a null connection, so a caller that got none
 * from openUrl sees it as a failed request.
 */
public class NetworkTool {

	private static final int BUFFER_SIZE = 8 * 1024;

	public static boolean hasNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// -1 means there is no active network; otherwise this is the ConnectivityManager type
		// constant, such as TYPE_WIFI or TYPE_MOBILE.
		return info == null ? -1 : info.getType();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Returns null without a network or for a bad URL.
	 */
	public static HttpURLConnection openUrl(Context context, String url) {
		if (!hasNetwork(context)) {
			return null;
		}
		try {
			// openConnection does not contact the server yet; the request goes out on the first
			// call that needs the response, such as connect.
			HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
			httpConn.setConnectTimeout(Const.NETWORK_OPEN_TIMEOUT);
			httpConn.setReadTimeout(Const.NETWORK_READ_TIMEOUT);
			return httpConn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the HTTP status, or -1 for a null connection or an I/O failure.
	 */
	public static int connect(HttpURLConnection httpConn) {
		if (httpConn == null) {
			return -1;
		}
		try {
			// getResponseCode sends the request if it has not gone out yet, so request properties
			// such as Range must be set before this call.
			return httpConn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void disconnect(HttpURLConnection httpConn) {
		if (httpConn != null) {
			httpConn.disconnect();
		}
	}

	/**
	 * Reads the body into bean.data, stopping as soon as bean.goon turns false.
	 */
	static void fetchData_doClose(HttpURLConnection httpConn, URLDataThread.URLDataBean bean) {
		InputStream in = null;
		try {
			in = httpConn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			// goon is checked before every read, so clearing it from another thread ends the loop
			// after the read in progress; the bytes read so far still become bean.data.
			while (bean.goon && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			bean.data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// After a read failure the partial body is dropped, so callers see null just as for a
			// missing body.
			bean.data = null;
		} finally {
			close(in);
		}
	}

	/**
	 * Writes the body to the file at path, creating its folder.
	 */
	public static void download2File(HttpURLConnection httpConn, String path) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			in = httpConn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// The method returns nothing, so after a failure the file keeps whatever was written
			// before it.
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Downloads bean.url into rootFolder + name + fileType + ".tmp", going on from where that file
	 * stopped. bean.size becomes the whole length and the loaded size follows the bytes written;
	 * it returns early once the bean's download is disabled.
	 */
	public static void download2File(SoftApplication application, DownloadBean bean, String rootFolder, String fileType) {
		File tmpFile = new File(rootFolder + bean.name + fileType + Const.DOT_TMP);
		// The bytes already in the .tmp file are the resume point: with 40000 bytes on disk, the
		// request asks for "bytes=40000-".
		long start = tmpFile.exists() ? tmpFile.length() : 0L;
		HttpURLConnection httpConn = openUrl(application, bean.url);
		if (httpConn == null) {
			return;
		}
		if (start > 0) {
			httpConn.setRequestProperty("Range", "bytes=" + start + "-");
		}
		int code = connect(httpConn);
		// A server that ignores Range answers 200 with the full body, so writing starts again from
		// byte 0. A 206 continues from start. Any other status, or -1 from a failed connect, ends
		// the attempt and leaves the .tmp file as it was.
		if (code == HttpURLConnection.HTTP_OK) {
			// The server sent the whole file: begin again.
			start = 0L;
		} else if (code != HttpURLConnection.HTTP_PARTIAL) {
			disconnect(httpConn);
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			long length = httpConn.getContentLength();
			// The content length of a 206 counts only the remaining bytes, so the whole size is
			// start plus it: 40000 on disk and 60000 sent give a size of 100000. An unknown length
			// of -1 leaves the size at 0.
			bean.size = length < 0 ? 0L : start + length;
			bean.setLoadedSize(start);
			tmpFile.getParentFile().mkdirs();
			in = httpConn.getInputStream();
			// Append mode is used only when resuming, so a 200 answer overwrites the old part from
			// the beginning.
			out = new FileOutputStream(tmpFile, start > 0);
			byte[] buffer = new byte[BUFFER_SIZE];
			long loaded = start;
			int len;
			// isEnableDownload is checked before each read, which is how a pause from another
			// thread stops the loop. The .tmp file keeps what was written, and its length becomes
			// the next start; this method never renames it.
			while (bean.isEnableDownload() && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				loaded += len;
				// The loaded size is updated after each write, so it tracks the bytes on disk.
				bean.setLoadedSize(loaded);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
			disconnect(httpConn);
		}
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
