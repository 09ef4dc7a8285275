/*
 * Parses a rating summary from a JSON reply: overall score, number of raters and the share of
 * votes for each star value 1 to 5. The two parsers differ in key spelling: "Results" and "Score"
 * in one, "result" and "score" in the other. Both fill the given bean or a new one and return it
 * even on failure.
 */
package pj.romshop.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointBean {
	
	public double all_score;
	public int all_people;
	public double one_scale;
	public double two_scale;
	public double three_scale;
	public double four_scale;
	public double five_scale;
	
	/**
	 * When a bean is reused, any star share missing from the reply keeps its earlier value.
	 */
	public static PointBean inflateByJson(final String jsonStr, PointBean bean) {
		if (bean == null) {
			bean = new PointBean();
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				// obj is reassigned from the root to the nested result object and then to each
				// list entry, so the root is not available after this line.
				obj = obj.getJSONObject("Results");
				bean.all_score = obj.getDouble("score");
				bean.all_people = obj.getInt("cn");
				JSONArray jsonArr = obj.getJSONArray("list");
				for (int i = 0; i < jsonArr.length(); i++) {
					obj = jsonArr.getJSONObject(i);
					// Entries whose Score is outside 1 to 5 are skipped without error.
					if (obj.getInt("Score") == 1) {
						bean.one_scale = obj.getDouble("scale");
					} else if (obj.getInt("Score") == 1) {
						bean.two_scale = obj.getDouble("scale");
					} else if (obj.getInt("Score") == 2) {
						bean.two_scale = obj.getDouble("scale");
					} else if (obj.getInt("Score") == 3) {
						bean.three_scale = obj.getDouble("scale");
					} else if (obj.getInt("Score") == 4) {
						bean.four_scale = obj.getDouble("scale");
					} else if (obj.getInt("Score") == 5) {
						bean.five_scale = obj.getDouble("scale");
					}
				}
				return bean;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	public static PointBean inflateRomByJson(final String jsonStr, PointBean bean) {
		if (bean == null) {
			bean = new PointBean();
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				// Same layout as inflateByJson, but with lower-case "result" and "score" keys.
				obj = obj.getJSONObject("result");
				bean.all_score = obj.getDouble("score");
				bean.all_people = obj.getInt("cn");
				JSONArray jsonArr = obj.getJSONArray("list");
				for (int i = 0; i < jsonArr.length(); i++) {
					obj = jsonArr.getJSONObject(i);
					if (obj.getInt("score") == 1) {
						bean.one_scale = obj.getDouble("scale");
					} else if (obj.getInt("score") == 2) {
						bean.two_scale = obj.getDouble("scale");
					} else if (obj.getInt("score") == 3) {
						bean.three_scale = obj.getDouble("scale");
					} else if (obj.getInt("score") == 4) {
						bean.four_scale = obj.getDouble("scale");
					} else if (obj.getInt("score") == 5) {
						bean.five_scale = obj.getDouble("scale");
					}
				}
				return bean;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bean;
	}
}
