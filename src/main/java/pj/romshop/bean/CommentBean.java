/*
 * Parses reply JSON into comment entries and a total page count, treating a top-level code of 1 as
 * success. The two list parsers differ only in the array key ("results" or "result") and the time
 * key ("datetime" or "time"); both append to the given vector or to a new one and return it even
 * on failure.
 */
package pj.romshop.bean;

import java.net.URLDecoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentBean {
	
	public String	address;
	public String	time;
	public String	content;
	
	/**
	 * If an entry lacks a required key, the JSONException ends parsing, and entries already added
	 * stay in the vector.
	 */
	public static Vector<CommentBean> inflateByJson(final String jsonStr, Vector<CommentBean> vec) {
		if (vec == null) {
			vec = new Vector<CommentBean>();
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				JSONArray jsonArry = obj.getJSONArray("results");
				for (int i = 0; i < jsonArry.length(); i++) {
					CommentBean bean = new CommentBean();
					JSONObject obj1 = jsonArry.getJSONObject(i);
					if (!obj1.isNull("address")) {
						bean.address = URLDecoder.decode(obj1.getString("address"));
					} else {
						// Fixed fallback used when address is absent or JSON null.
						bean.address = "\u6912\u53cb";
					}
					bean.time = URLDecoder.decode(obj1.getString("datetime"));
					bean.content = URLDecoder.decode(obj1.getString("content"));
					vec.add(bean);
				}
				return vec;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vec;
	}

	public static Vector<CommentBean> inflateRomByJson(final String jsonStr, Vector<CommentBean> vec) {
		if (vec == null) {
			vec = new Vector<CommentBean>();
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				JSONArray jsonArry = obj.getJSONArray("result");
				for (int i = 0; i < jsonArry.length(); i++) {
					CommentBean bean = new CommentBean();
					JSONObject obj1 = jsonArry.getJSONObject(i);
					if (!obj1.isNull("address")) {
						bean.address = URLDecoder.decode(obj1.getString("address"));
					} else {
						bean.address = "\u6912\u53cb";
					}
					bean.time = URLDecoder.decode(obj1.getString("time"));
					bean.content = URLDecoder.decode(obj1.getString("content"));
					vec.add(bean);
				}
				return vec;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vec;
	}
	
	/**
	 * Returns 0 when code is not 1 or the reply cannot be parsed.
	 */
	public static int inflateCommentTotalPage(final String jsonStr) {
		int totalpage = 0;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				totalpage = obj.getInt("totalpage");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return totalpage;
	}
	
}
