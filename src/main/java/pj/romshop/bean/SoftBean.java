/*
 * Models an app or game resource and parses several JSON reply shapes into it: category headers,
 * full resource lists, flattened recommendation groups and simple id and name pairs. Each list
 * parser needs a top-level code of 1, appends to the given vector or a new one, and returns it
 * even when parsing fails partway. inflateIntent copies the basic fields into an Intent, and
 * getShortName derives a display label.
 */
package pj.romshop.bean;

import android.content.Intent;

import java.net.URLDecoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftBean {

	public static final int		TYPE_SOFT	= 1;
	public static final int		TYPE_GAME	= 2;
	public static final int		TYPE_SORTNAME = 0x80000000; // sortname
	
	/**
	 * These names also serve as the Intent extra keys in inflateIntent.
	 */
	public static final String	ID			= "resid";
	public static final String	ALLDOWN		= "alldown";
	public static final String	NAME		= "name";
	public static final String	SORTNAME	= "sortname";
	public static final String	SCORE		= "score";
	public static final String	TYPE		= "type";
	public static final String	ICON		= "icon";
	public static final String	SIZE		= "size";
	public long					id;
	public String				name;
	public String				webtitle;
	public String				icon_path;
	public String				file_size;
	public String				down_path;
	public String				pkg;
	public int					sortid;
	public String				sortname;
	public double				score;
	public int					type;
	public int					downNumAll;		// 下载量(总数)
	public int					downNumDay;
	public int					downNumWeek;
	public int					downNumMonth;
	public int					in_num;			// 所含资源数量
	public String				updatetime;
	public boolean				isChecked	= true;
	private String				shortName;

	/**
	 * A value of -1 marks id and type as unset, as in the category beans built by inflateSort.
	 */
	public SoftBean() {
		id = -1;
		type = -1;
	}

	/** 解析分类信息 */
	public static Vector<SoftBean> inflateSort(final String jsonStr, Vector<SoftBean> vec) {
		if (vec == null) {
			vec = new Vector<SoftBean>();
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				JSONArray arrFather = obj.getJSONArray("results");
				int sizeFather = arrFather.length();
				for (int i = 0; i < sizeFather; i++) {
					JSONObject obj1 = arrFather.getJSONObject(i);

					// father
					SoftBean sortnameBean = new SoftBean();
					sortnameBean.sortname = URLDecoder.decode(obj1.getString("sortname"));

					// son count
					JSONArray tmpArr = obj1.getJSONArray("results");
					sortnameBean.in_num = tmpArr.length();

					vec.add(sortnameBean);
				}
				return vec;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vec;
	}

	/** 适用于软件应用信息
	 * @param hasLimited 是否被限制100条 */
	public static Vector<SoftBean> inflateByJson(final String jsonStr, Vector<SoftBean> vec, final boolean hasLimited) {
		if (vec == null) {
			vec = new Vector<SoftBean>();
		}
		try {
			JSONObject obj, obj1;
			JSONArray arr;
			obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				arr = obj.getJSONArray("results");
				int size = arr.length();
				for (int i = 0; i < size; i++) {
					obj1 = arr.getJSONObject(i);
					SoftBean bean = new SoftBean();
					if (!obj1.isNull("resource_id")) {
						bean.id = obj1.getInt("resource_id");
					} else {
						bean.id = obj1.getInt("resid");
					}
					bean.name = URLDecoder.decode(obj1.getString("name"));
					if (!obj1.isNull("sort_id")) {
						bean.sortid = obj1.getInt("sort_id");
					} else {
						bean.sortid = obj1.getInt("sortid");
					}
					if (!obj1.isNull("sortname")) {
						bean.sortname = URLDecoder.decode(obj1.getString("sortname"));
					}
					bean.type = obj1.getInt("type");
					bean.score = obj1.getDouble("score");
					if (!obj1.isNull("icon_path")) {
						bean.icon_path = obj1.getString("icon_path");
					} else {
						bean.icon_path = obj1.getString("iconpath");
					}
					// The download path is URL-decoded, unlike icon_path.
					bean.down_path = URLDecoder.decode(obj1.getString("file_path"));
					if (!obj1.isNull("file_size")) {
						bean.file_size = obj1.getString("file_size");
					} else {
						bean.file_size = obj1.getString("filesize");
					}
					if (!obj1.isNull("webtitle")) {
						bean.webtitle = URLDecoder.decode(obj1.getString("webtitle"));
					}
					if (!obj1.isNull("by_all_down_num")) {
						bean.downNumAll = obj1.getInt("by_all_down_num");
					}
					if (!obj1.isNull("by_day_down_num")) {
						bean.downNumDay = obj1.getInt("by_day_down_num");
					}
					if (!obj1.isNull("by_week_down_num")) {
						bean.downNumWeek = obj1.getInt("by_week_down_num");
					}
					if (!obj1.isNull("by_month_down_num")) {
						bean.downNumMonth = obj1.getInt("by_month_down_num");
					}
					if (!obj1.isNull("type")) {
						bean.type = obj1.getInt("type");
					}
					if (!obj1.isNull("title")) {
						// The title feeds getShortName, which prefers it over a cut-down name.
						bean.shortName = URLDecoder.decode(obj1.getString("title"));
					}
					if (!obj1.isNull("package")) {
						bean.pkg = obj1.getString("package");
					}
					if (!obj1.isNull("update_time")) {
						bean.updatetime = URLDecoder.decode(obj1.getString("update_time"));
					} else if (!obj1.isNull("updatetime")) {
						bean.updatetime = URLDecoder.decode(obj1.getString("updatetime"));
					}
					if (hasLimited) {
						if (vec.size() == 100) {
							return vec;
						}
						vec.add(bean);
					} else {
						vec.add(bean);
					}
				}
				return vec;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vec;
	}

	@Override
	public String toString() {
		String line = "";
		line += "id[" + id + "]";
		line += "name[" + name + "]";
		line += "pkg[" + pkg + "]";
		line += "update[" + updatetime + "]";
		line += "sortid[" + sortid + "]";
		line += "sortname[" + sortname + "]";
		line += "type[" + type + "]";
		line += "score[" + score + "]";
		line += "icon[" + icon_path + "]";
		line += "size[" + file_size + "]";
		return line;
	}

	/** 精简解析Bean */
	public static SoftBean[] inflateSortSimpleBean(final JSONArray jsonArray) throws JSONException {

		SoftBean[] beans = new SoftBean[jsonArray.length()];
		for (int i = 0; i < beans.length; i++) {
			SoftBean bean = new SoftBean();
			JSONObject obj = jsonArray.getJSONObject(i);
			bean.id = obj.getInt("id");
			bean.name = URLDecoder.decode(obj.getString("name"));
			beans[i] = bean;
		}
		return beans;
	}

	/** 适用于精品推荐信息 */
	public static Vector<SoftBean> initNecessaryBean(final String jsonStr, Vector<SoftBean> vec) {
		if (vec == null) {
			vec = new Vector<SoftBean>();
		}

		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.getInt("code") == 1) {
				JSONArray arrFather = obj.getJSONArray("results");
				int sizeFather = arrFather.length();
				for (int i = 0; i < sizeFather; i++) {
					JSONArray arrSon = arrFather.getJSONObject(i).getJSONArray("results");
					int sizeSon = arrSon.length();
					for (int k = 0; k < sizeSon; k++) {
						JSONObject obj1 = arrSon.getJSONObject(k);
						SoftBean beanSon = new SoftBean();
						beanSon.id = obj1.getInt("resource_id");
						beanSon.name = URLDecoder.decode(obj1.getString("name"));
						beanSon.webtitle = URLDecoder.decode(obj1.getString("webtitle"));
						beanSon.downNumAll = obj1.getInt("all_down_num");
						beanSon.score = obj1.getDouble("score");
						beanSon.file_size = obj1.getString("file_size");
						beanSon.icon_path = obj1.getString("icon_path");
						if (!obj1.isNull("down_path")) {
							// Here down_path is stored as received, without URL decoding.
							beanSon.down_path = obj1.getString("down_path");
						}
						if (!obj1.isNull("package")) {
							beanSon.pkg = obj1.getString("package");
						}
						beanSon.updatetime = URLDecoder.decode(obj1.getString("update_time"));
						vec.add(beanSon);
					}
				}
				return vec;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vec;
	}

	/** 囊括基本属性 */
	public void inflateIntent(final Intent intent) {
		intent.putExtra(ID, String.valueOf(this.id));
		intent.putExtra(TYPE, String.valueOf(this.type));
		intent.putExtra(ICON, this.icon_path);
		intent.putExtra(NAME, this.name);
		intent.putExtra(SORTNAME, this.sortname);
		intent.putExtra(SCORE, this.score);
		intent.putExtra(SIZE, this.file_size);
		intent.putExtra(ALLDOWN, this.downNumAll);
	}

	/**
	 * Returns the title if it is non-empty, otherwise the first 5 characters of a longer name
	 * ("Calculator" becomes "Calcu"), otherwise the name itself, or "null" when name is null.
	 */
	public String getShortName() {
		if (shortName != null && shortName.length() != 0) {
			return shortName;
		} else if (name != null && name.length() > 5) {
			return name.substring(0, 5);
		}
		return String.valueOf(name);
	}
}
