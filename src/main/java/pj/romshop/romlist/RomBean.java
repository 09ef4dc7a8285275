/*
 * Holds one ROM's list data and offers static helpers that read parts of the server's JSON
 * replies. Each helper parses the whole reply, checks that code equals 1 and then reads its field.
 * On any other code, or on a JSONException, it returns a default instead of throwing.
 * inflateIntent copies a bean into Intent extras under the key constants, and
 * transform2DownloadBean turns a bean into a DownloadBean.
 */
package pj.romshop.romlist;

import android.content.Intent;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.SoftApplication;
import pj.romshop.db.DownloadBean;
import pj.romshop.util.Tools;

/**
 * 存放Rom的信息
 * 
 */
public class RomBean {
	/**
	 * Keys for the Intent extras written by inflateIntent; TIME carries rom_version.
	 */
	public static final String IMGURL = "img_url";
	public static final String ID = "rom_id";
	public static final String NAME = "rom_name";
	public static final String SIZE = "rom_size";
	public static final String TIME = "rom_time";

	public String img_path;
	public String img_large;
	public String rom_version;
	public String rom_size;
	public String rom_id;
	public String rom_name;
	public String rom_path;
	public double score;
	public String down_count;

	public static Vector<RomBean> inflateByJson(String jsonStr,
			Vector<RomBean> romBean) {
		// Parsed beans are appended to the given vector, which is then returned; passing null
		// starts a new vector.
		if (romBean == null) {
			romBean = new Vector<RomBean>();
		}

		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				JSONArray arrJson = obj.getJSONArray("result");
				// Each entry needs all eight keys read below; a missing key stops the loop,
				// keeping the beans already added and skipping the rest.
				for (int i = 0; i < arrJson.length(); i++) {
					JSONObject tmpObj = arrJson.getJSONObject(i);
					RomBean bean = new RomBean();
					bean.img_path = tmpObj.getString("img_path");
					bean.rom_version = tmpObj.getString("rom_version");
					bean.rom_size = tmpObj.getString("rom_size");
					bean.rom_id = tmpObj.getString("rom_id");
					bean.score = tmpObj.getDouble("rom_rate");
					bean.img_large = tmpObj.getString("images_pathbig");
					bean.down_count = tmpObj.getString("download_count");
					bean.rom_name = URLDecoder.decode(tmpObj
							.getString("rom_name"));
					romBean.add(bean);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return romBean;
	}

	public static int inflateTotalPageByJson(String jsonStr) {
		// Returns total_page for code 1, -1 for any other code, and 0 when the reply or its fields
		// can't be parsed.
		int total_page = 0;

		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				total_page = obj.getInt("total_page");
			} else {
				total_page = -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return total_page;
	}

	public static String getModelMostVersion(String jsonStr) {
		// null means the code was not 1 or parsing failed; the hot ROM and device image getters
		// below follow the same rule.
		String revice_support = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				revice_support = obj.getString("revice_support");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return revice_support;
	}

	public static String getHotRomDownloadCount(String jsonStr) {
		String hotDownloadCount = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				hotDownloadCount = obj.getString("hot_rom_download");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hotDownloadCount;
	}

	public static String getHotRomName(String jsonStr) {
		String hotRomName = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				hotRomName = obj.getString("hot_rom");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hotRomName;
	}

	public static String getDevImg(String jsonStr) {
		String devImg = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				devImg = obj.getString("dev_img");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return devImg;
	}

	public static String getDevName(String jsonStr) {
		String devName = null;
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				// A null or missing dev_name leaves the result null instead of throwing.
				if (!obj.isNull("dev_name")) {
					devName = URLDecoder.decode(obj.getString("dev_name"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return devName;
	}

	public static String getLvDouDownloadPath(String jsonStr) {
		// Unlike the other string getters, this one returns "" rather than null when nothing is
		// read.
		String lvdouPath = "";
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				lvdouPath = obj.getString("lvdownload_path");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lvdouPath;
	}

	public static int inflateAllRomNumByJson(String jsonStr) {
		// Same scheme as inflateTotalPageByJson: all_rom for code 1, -1 for other codes, 0 on a
		// parse failure.
		int total_rom = 0;

		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			if (code == 1) {
				total_rom = obj.getInt("all_rom");
			} else {
				total_rom = -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return total_rom;
	}

	public void inflateIntent(Intent intent) {
		// String.valueOf turns a null rom_id into the text "null" rather than a null extra.
		intent.putExtra(RomBean.ID, String.valueOf(rom_id));
		intent.putExtra(RomBean.NAME, rom_name);
		intent.putExtra(RomBean.SIZE, rom_size);
		intent.putExtra(RomBean.TIME, rom_version);
		intent.putExtra(RomBean.IMGURL, img_path);
	}

	/**
	 * Reads only the romBean argument, not this instance's fields.
	 */
	public DownloadBean transform2DownloadBean(RomBean romBean,
			SoftApplication application) {
		DownloadBean dBean = new DownloadBean();
		// rom_id must be whole-number text, or Long.parseLong throws NumberFormatException.
		dBean.id = Long.parseLong(romBean.rom_id);

		// rom_size must be numeric once its last two characters are removed, so "12.5MB" gives
		// "12.5"; otherwise substring or parseDouble throws.
		String tmpsize = romBean.rom_size.substring(0,
				romBean.rom_size.length() - 2);
		dBean.size = (long) (Double.parseDouble(tmpsize) * 1024 * 1024);
		// The name is URL-encoded with the one-argument encode, the reverse of the decode in
		// inflateByJson.
		dBean.name = URLEncoder.encode(romBean.rom_name);
		dBean.time = System.currentTimeMillis();
		HashMap<String, String> map = application.getKaShuaUrlParams();
		// rom_id is added to the application's parameter map to build the download URL.
		map.put("rom_id", String.valueOf(dBean.id));
		dBean.url = Tools.getUrl(Tools.URL_DOWNLOAD_ROM, map);

		dBean.setLoadedSize(0);
		dBean.size = 0;
		dBean.icon = null;
		// The task starts with nothing loaded, in STATE_INTERRUPTED.
		dBean.taskState = DownloadBean.STATE_INTERRUPTED;
		return dBean;
	}
}
