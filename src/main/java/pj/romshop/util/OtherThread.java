/*
 * Runs one of two jobs on its own thread, chosen by the constructor used. The animation form only
 * starts the animation. The activity form asks the server through openUrl, connect and
 * fetchData_doClose, then stores the yes-or-no answer in the SoftApplication.
 */
package pj.romshop.util;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;

import org.json.JSONObject;

import java.net.HttpURLConnection;

import pj.romshop.SoftApplication;

/**
 * The splash's helpers: with an AnimationDrawable it starts the animation (posted to the splash's
 * handler); with an Activity it is the background check for new ROMs of this phone, whose answer
 * ActSplash turns into a notification when it closes.
 */
public class OtherThread extends Thread {

	private AnimationDrawable animation;
	private Activity activity;

	public OtherThread(AnimationDrawable animation) {
		this.animation = animation;
	}

	public OtherThread(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (animation != null) {
			animation.start();
			return;
		}
		SoftApplication application = (SoftApplication) activity.getApplication();
		String url = Tools.getUrl(Tools.URL_GET_ROM_UPDATE, application.getKaShuaUrlParams());
		HttpURLConnection httpConn = NetworkTool.openUrl(activity, url);
		// A null connection from openUrl makes connect return -1, so without a network the thread
		// goes straight to disconnect, which accepts null, and the stored flag keeps its earlier
		// value.
		if (NetworkTool.connect(httpConn) == HttpURLConnection.HTTP_OK) {
			URLDataThread.URLDataBean bean = new URLDataThread.URLDataBean();
			NetworkTool.fetchData_doClose(httpConn, bean);
			boolean hasNew = false;
			try {
				// Only a JSON body whose "code" is 1 counts as new; a null body, a missing code
				// (optInt gives 0) or text that fails to parse leaves false.
				hasNew = bean.data != null && new JSONObject(new String(bean.data)).optInt("code") == 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			application.setHasNewRomUpdate(hasNew);
		}
		NetworkTool.disconnect(httpConn);
	}
}
