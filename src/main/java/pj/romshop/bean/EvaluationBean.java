/*
 * Parses evaluation article entries from a JSON reply, either into a fresh array or appended to a
 * vector, and copies one entry into an Intent for another screen. A top-level code of 1 marks
 * success; otherwise the array form yields null and the vector form returns the vector untouched.
 * The string constants serve both as JSON keys and as Intent extra keys.
 */
package pj.romshop.bean;

import android.content.Intent;

import java.net.URLDecoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationBean {

	public static final String	ID				= "id";
	public static final String	TITLE			= "title";
	public static final String	AUTHOR			= "author";
	/**
	 * The Intent extra key is "time", but both parsers read the JSON key "updatetime".
	 */
	public static final String	UPDATETIME		= "time";
	public static final String	ACT_TITLE		= "actTitle";
	public long					id;				// 资源ID
	public String				title;
	public String				icon_path;		// 图标
	public String				author;
	public String				updatetime;

	/**
	 * Null unless code is 1. Here icon_path is required, unlike in inflateByJson(String, Vector). A
	 * failing entry leaves that slot and all later slots null in the returned array.
	 */
	public static EvaluationBean[] inflateByJson(final String jsonStr) {
		EvaluationBean[] beans = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				JSONArray arr = obj.getJSONArray("results");
				int size = arr.length();
				beans = new EvaluationBean[size];
				for (int i = 0; i < size; i++) {
					JSONObject obj1 = arr.getJSONObject(i);
					EvaluationBean bean = new EvaluationBean();
					bean.id = obj1.getLong(ID);
					bean.title = URLDecoder.decode(obj1.getString(TITLE));
					bean.icon_path = obj1.getString("icon_path");
					bean.author = URLDecoder.decode(obj1.getString(AUTHOR));
					bean.updatetime = URLDecoder.decode(obj1.getString("updatetime"));
					beans[i] = bean;
				}
				return beans;
			}

		} catch (JSONException je) {
			je.printStackTrace();
		}
		return beans;
	}

	/**
	 * icon_path is not copied, so the receiving screen gets only id, title, author, update time
	 * and the given title.
	 */
	public void inflateIntent(final Intent intent, final String actTitle) {
		intent.putExtra(ID, this.id);
		intent.putExtra(TITLE, this.title);
		intent.putExtra(AUTHOR, this.author);
		intent.putExtra(UPDATETIME, this.updatetime);
		intent.putExtra(ACT_TITLE, actTitle);
	}

	/**
	 * Unlike the array form, icon_path is optional here and stays null when absent; a
	 * JSONException stops parsing but keeps entries already appended.
	 */
	public static Vector<EvaluationBean> inflateByJson(final String jsonStr, Vector<EvaluationBean> vec) {
		if (vec == null) {
			vec = new Vector<EvaluationBean>();
		}

		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				JSONArray arr = obj.getJSONArray("results");
				int size = arr.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj1 = arr.getJSONObject(i);
					EvaluationBean bean = new EvaluationBean();
					bean.id = obj1.getLong(ID);
					bean.title = URLDecoder.decode(obj1.getString(TITLE));
					if (!obj1.isNull("icon_path")) {
						bean.icon_path = obj1.getString("icon_path");
					}

					bean.author = URLDecoder.decode(obj1.getString(AUTHOR));
					bean.updatetime = URLDecoder.decode(obj1.getString("updatetime"));
					vec.add(bean);
				}
				return vec;
			}

		} catch (JSONException je) {
			je.printStackTrace();
		}
		return vec;
	}

	@Override
	public String toString() {
		String line = "";
		line += "id[" + id + "]";
		line += "title[" + title + "]";
		line += "author[" + author + "]";
		line += "time[" + updatetime + "]";
		line += "icon[" + icon_path + "]";
		return line;
	}

}
