/*
 * Holds the app's shared constants: storage folders and file suffixes, list sort orders and page
 * sizes, number and date formatters, network timeouts, integer message codes, request keys and
 * interface names, background drawables for pressed and normal states, and string keys. Every
 * member is static final. The two static blocks configure the gradient drawables when the class
 * loads. The byte-array strings are built once at class load with the platform default charset.
 * Every byte in them is below 0x80, so the text is the same under any ASCII-compatible charset.
 */
package pj.romshop.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import pj.romshop.R;

public class Const 
{
	/**
	 * Both folder constants resolve to the same string, /sdcard/ishuaji/ when the separator is
	 * '/'. It ends in a separator, so a file name can be appended directly.
	 */
	public static final String GB_SOFT_FOLDER = File.separator+"sdcard"+File.separator+"ishuaji"+File.separator;
	public static final String GB_ROM_FOLDER = File.separator+"sdcard"+File.separator+"ishuaji"+File.separator;
	/**
	 * Unlike the two constants above, this carries no separators, so it is a single path segment
	 * that must be joined to a base directory.
	 */
	public static final String IMGCACHE_FOLDER = "imgcache";
	public static final String APK = ".apk";
	public static final String ZIP = ".zip";
	/**
	 * Suffix for partial downloads: CacheThread writes to the final path plus this suffix, then
	 * renames the file to the final path.
	 */
	public static final String DOT_TMP = ".tmp";
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes. The product is computed in int, where it fits
	 * comfortably, and is then widened to long.
	 */
	public static final long CRITICAL_SIZE = 50*1024*1024;
    /**
     * The sort codes take 1 to 7, and ORDER_TIME below takes 0, so 0 through 7 are distinct within
     * this group.
     */
    public static final int ORDER_DOWNLOAD_ALL = 1;
    public static final int ORDER_DOWNLOAD_DAY = 2;
    public static final int ORDER_DOWNLOAD_WEEK = 3;
    public static final int ORDER_DOWNLOAD_MONTH = 4;
    public static final int ORDER_SCORE = 5;
    public static final int ORDER_RECOMMEND = 6;
    public static final int ORDER_POPULARITY = 7;
	
	public static final int ORDER_TIME = 0;
	
	public static final int PAGE_SIZE = 20;
	/**
	 * DataCacher sends this value, 6, as the page-size parameter of its startup ROM list request,
	 * while other lists use 20.
	 */
	public static final int ROM_PAGE_SIZE = 6;
	
	/**
	 * The percent pattern multiplies by 100 and keeps at most one decimal, so 0.1234 formats as
	 * 12.3% and 0.5 as 50%.
	 */
	public static final DecimalFormat DEC_FORMAT = new DecimalFormat("#.#%");
	/**
	 * HH is the 24-hour field, so 2 pm prints as 14:00:00 in the time part.
	 */
	public static final SimpleDateFormat SIMPLE_DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Keeps exactly one decimal, so 3.14 gives 3.1 and 2 gives 2.0.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");
	public static final String SHAREDPREFERENCE="battery"; 
	
	/**
	 * 超时设置
	 */
	public static final int NETWORK_OPEN_TIMEOUT = 15*1000; 
	/**
	 * Both timeouts are 15 * 1000 = 15,000 milliseconds.
	 */
	public static final int NETWORK_READ_TIMEOUT = 15*1000;
	
	
	/**
	 * Takes the generated resource id of the icon drawable. Its numeric value is fixed at build
	 * time rather than written here, and it does not clash with other resource ids in the app.
	 */
	public static final int TAG_ADAPTER = R.drawable.icon;
	//use it when invalid
	public static final int INVALID_VALUE = -1;
	
	/**
	 * activity
	 */
	public static final int ACT$SPLASH_TIME = 101;
	
	public static final int ACT$ROMLIST_SELECTION = 201;
	
	/**
	 * The activity codes are banded by hundreds, one band per screen, with each failure variant
	 * numbered right after its success code, e.g. 401 then 402.
	 */
	public static final int ACT$FACLIST = 301;
	public static final int ACT$FACLIST_ERROR = 302;
	
	public static final int ACT$MODELLIST = 401;
	public static final int ACT$MODELLIST_FAIL = 402;
	
	public static final int ACT$OTHERROM_LIST = 501;
	public static final int ACT$OTHERROM_LIST_FAIL = 502;
	public static final int ACT$OTHERROM_LIST_MORE = 503;
	public static final int ACT$OTHERROM_LIST_MORE_FAIL = 504;
	
	/**
	 * ACT$DETAIL_COMMENT_FAIL sits at 608, after the other detail codes, so the next free value in
	 * this band is 609.
	 */
	public static final int ACT$DETAIL_COMMENT = 601;
	public static final int ACT$DETAIL_SAVECOMMENT = 602;
	public static final int ACT$SAVECOMMENT_FAIL = 603;
	public static final int ACT$DETAIL_SAVESCORE = 604;
	public static final int ACT$DETAIL_SAVESCORE_FAIL = 605;
	public static final int ACT$GET_SCORE = 606;
	public static final int ACT$GET_SCORE_ERROR = 607;
	public static final int ACT$DETAIL_COMMENT_FAIL = 608;
	
	public static final int ACT$DOWNLOAD_REMOTE = 701;
	public static final int ACT$DOWNLOAD_LOCAL = 702;
	public static final int ACT$DOWNLOAD_LOCAL_UPDATE = 703;
	public static final int ACT$DOWNLOAD_REFRESH = 704;
	public static final int ACT$DOWNLOAD_UPDATE = 705;
	

	/**
	 * The 10xx values interleave several groups: 1001, 1002 and 1010, then 1012 to 1016 here, and
	 * 1023 to 1028 further down. A new 10xx code has to be checked against all of them.
	 */
	public static final int ACT$ROM_LIST_CACHE = 1012;
	public static final int ACT$ROM_LIST = 1013;
	public static final int ACT$ROM_LIST_FAIL = 1014;
	public static final int ACT$ROM_DETAIL = 1015;
	public static final int ACT$ROM_DETAIL_FAIL = 1016;
	
	public static final int ACT$SERROR = 1010;
	
	public static final int ACT$SEARCH_ID = 801;
	public static final int ACT$SEARCH_KEYWORD = 802;
	public static final int ACT$SEARCH = 803;
	public static final int ACT$SEARCH_FAIL = 804;
	/**
	 * 805 is kept apart from ACT$SEARCH_FAIL (804), so a search that returns nothing can be told
	 * apart from one that failed.
	 */
	public static final int ACT$SEARCH_EMPTY = 805;
	
	/**
	 * common business
	 */
	public static final int NETWORK_ERROR = 1023;
	public static final int SERVER_ERROR = 1024;
	public static final int HASNETWORK = 1025;
	public static final int ROM_UPDATE=1028;
    /**
     * These four reuse the values 4 to 7, the same numbers as ORDER_DOWNLOAD_MONTH through
     * ORDER_POPULARITY, so the int alone does not say which group a value belongs to.
     */
    public static final int APP_CHECK_UPGRADE = 4;
    public static final int APP_CHECK_UPGRADE_LATEST = 5;
    public static final int APP_CHECK_UPGRADE_FAIL = 6;
    public static final int APP_UPDATE = 7;
	
	/**
	 * These are small values too: 1, 2, 3 and 10. DOWNLOAD_OBSERVER below is also 2, equal to
	 * DISMISS_LOADING_DIALOG.
	 */
	public static final int REFRESH_NETWORK_IMG = 1;
	public static final int DISMISS_LOADING_DIALOG = 2;
	public static final int SHOW_LOADING_DIALOG = 3;
	public static final int GOTO_NEXT = 10;
	
	/**
	 * 0 here is the same value as ORDER_TIME.
	 */
	public static final int APK_OBSERVER = 0;
	public static final int DOWNLOAD_AGAIN = 1101;
	/**
	 * The 9xx codes are declared out of order: 902 and 903 come first, then 901.
	 */
	public static final int ACT$SHOW_IMG_CONFIRM = 902;
	public static final int ACT$SETTING_CLEAR_IMAGE = 903;
	public static final int ACT$SETTING_SCAN_IMAGE = 901;
	
	public static final int ACT$LOCAL_SOFT_UPDATE = 1001;
	public static final int ACT$ONE_KEY_INSTALL = 1002;
	
	/**
	 * object observer
	 */
	public static final int DOWNLOAD_OBSERVER = 2;

	/**
	 * base business
	 */
	public static final String CID = new String(new byte[]{(byte)0x63,(byte)0x69,(byte)0x64});
	/**
	 * Each of these is a new String object rather than an interned literal. Compare them with
	 * equals(), because == against a literal with the same text is false.
	 */
	public static final String DEV = new String(new byte[]{(byte)0x64,(byte)0x65,(byte)0x76});
	public static final String FAC = new String(new byte[]{(byte)0x66,(byte)0x61,(byte)0x63});
	public static final String UID = new String(new byte[]{(byte)0x75,(byte)0x69,(byte)0x64});
	public static final String MAC = new String(new byte[]{(byte)0x6d,(byte)0x61,(byte)0x63});
	public static final String SIM = new String(new byte[]{(byte)0x69,(byte)0x6d,(byte)0x73,(byte)0x69});
	public static final String UA = new String(new byte[]{(byte)0x75,(byte)0x61});
	public static final String PKG = new String(new byte[]{(byte)0x70,(byte)0x6b,(byte)0x67});
	public static final String VERSION = new String(new byte[]{(byte)0x76,(byte)0x65,(byte)0x72,(byte)0x73,
			(byte)0x69,(byte)0x6f,(byte)0x6e});
	public static final String CERT = new String(new byte[]{(byte)0x63,(byte)0x65,(byte)0x72,(byte)0x74});
	public static final String SHUAJI_SUPPORT = new String(new byte[]{(byte)0x66,(byte)0x6c,(byte)0x61,(byte)0x73,
			(byte)0x68,(byte)0x5f,(byte)0x73,(byte)0x75,(byte)0x70,(byte)0x70,(byte)0x6f,(byte)0x72,(byte)0x74});
	/**
	 * interface
	 */
	public static final String ROM_LIST = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x72,(byte)0x6f,(byte)0x6d,(byte)0x6c,(byte)0x69,(byte)0x73,(byte)0x74});
	public static final String GPHONE_BAKUP = new String(new byte[]{(byte)0x67,(byte)0x70,(byte)0x68,
			(byte)0x6f,(byte)0x6e,(byte)0x65,(byte)0x5f,(byte)0x62,(byte)0x61,(byte)0x6b,(byte)0x75,
			(byte)0x70});
	public static final String ROM_DETAIL = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x72,(byte)0x6f,(byte)0x6d,(byte)0x64,(byte)0x65,(byte)0x74,(byte)0x61,(byte)0x69,(byte)0x6c});
	public static final String ROM_DOWNLOAD = new String(new byte[]{(byte)0x72,(byte)0x6f,(byte)0x6d,
			(byte)0x5f,(byte)0x64,(byte)0x6f,(byte)0x77,(byte)0x6e,(byte)0x6c,(byte)0x6f,(byte)0x61,(byte)0x64});
	public static final String USENUM = new String(new byte[]{(byte)0x75,(byte)0x73,(byte)0x65,
			(byte)0x6e,(byte)0x75,(byte)0x6d});
	public static final String GETSOFTORGAME = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x73,(byte)0x6f,(byte)0x66,(byte)0x74,(byte)0x6f,(byte)0x72,(byte)0x67,(byte)0x61,
			(byte)0x6d,(byte)0x65});
	public static final String GETHOT = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x68,(byte)0x6f,(byte)0x74});
	public static final String ROMSEARCH = new String(new byte[]{(byte)0x72,(byte)0x6f,(byte)0x6d,
			(byte)0x73,(byte)0x65,(byte)0x61,(byte)0x72,(byte)0x63,(byte)0x68});
	public static final String ANDROIDINFO = new String(new byte[]{(byte)0x61,(byte)0x6e,(byte)0x64,
			(byte)0x72,(byte)0x6f,(byte)0x69,(byte)0x64,(byte)0x69,(byte)0x6e,(byte)0x66,(byte)0x6f});
	public static final String SHOPUPDATE = new String(new byte[]{(byte)0x73,(byte)0x68,(byte)0x6f,
			(byte)0x70,(byte)0x75,(byte)0x70,(byte)0x64,(byte)0x61,(byte)0x74,(byte)0x65});
	public static final String HOTSEARCH = new String(new byte[]{(byte)0x68,(byte)0x6f,(byte)0x74,
			(byte)0x73,(byte)0x65,(byte)0x61,(byte)0x72,(byte)0x63,(byte)0x68});
	public static final String GETSCORE = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x73,(byte)0x63,(byte)0x6f,(byte)0x72,(byte)0x65});
	public static final String GETCOMMENT = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x6d,(byte)0x65,(byte)0x6e,(byte)0x74});
	public static final String SAVECOMMENT = new String(new byte[]{(byte)0x73,(byte)0x61,(byte)0x76,
			(byte)0x65,(byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x6d,(byte)0x65,(byte)0x6e,(byte)0x74});
	public static final String DOWNLOAD = new String(new byte[]{(byte)0x64,(byte)0x6f,(byte)0x77,
			(byte)0x6e,(byte)0x6c,(byte)0x6f,(byte)0x61,(byte)0x64});
	public static final String JSON = new String(new byte[]{(byte)0x2e,(byte)0x6a,(byte)0x73,
			(byte)0x6f,(byte)0x6e});
	public static final String PI = new String(new byte[]{(byte)0x70,(byte)0x69});
	public static final String PAGESIZE = new String(new byte[]{(byte)0x70,(byte)0x61,(byte)0x67,
			(byte)0x65,(byte)0x73,(byte)0x69,(byte)0x7a,(byte)0x65});
	public static final String ORDERBY = new String(new byte[]{(byte)0x6f,(byte)0x72,(byte)0x64,
			(byte)0x65,(byte)0x72,(byte)0x62,(byte)0x79});
	public static final String TYPE = new String(new byte[]{(byte)0x74,(byte)0x79,(byte)0x70,(byte)0x65});
	public static final String ISNET = new String(new byte[]{(byte)0x69,(byte)0x73,(byte)0x6e,(byte)0x65,
			(byte)0x74});
	public static final String COUNT = new String(new byte[]{(byte)0x63,(byte)0x6f,(byte)0x75,(byte)0x6e,
			(byte)0x74});
	public static final String PAGE = new String(new byte[]{(byte)0x70,(byte)0x61,(byte)0x67,(byte)0x65});
	public static final String TIMETYPE = new String(new byte[]{(byte)0x74,(byte)0x69,(byte)0x6d,
			(byte)0x65,(byte)0x74,(byte)0x79,(byte)0x70,(byte)0x65});
	public static final String NETID = new String(new byte[]{(byte)0x6e,(byte)0x65,(byte)0x74,
			(byte)0x69,(byte)0x64});
	public static final String SORTID = new String(new byte[]{(byte)0x73,(byte)0x6f,(byte)0x72,
			(byte)0x74,(byte)0x69,(byte)0x64});
	public static final String ROMDOCOMMENT = new String(new byte[]{(byte)0x64,(byte)0x6f,(byte)0x72,
			(byte)0x6f,(byte)0x6d,(byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x6d,(byte)0x65,
			(byte)0x6e,(byte)0x74});
	public static final String ROMDOSCORE = new String(new byte[]{(byte)0x64,(byte)0x6f,(byte)0x72,
			(byte)0x6f,(byte)0x6d,(byte)0x73,(byte)0x63,(byte)0x6f,(byte)0x72,(byte)0x65});
	/**
	 * Built from the same eight bytes as GETSCORE, so the two strings are equal.
	 */
	public static final String GETROMSCORE = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x73,(byte)0x63,(byte)0x6f,(byte)0x72,(byte)0x65});
	public static final String GETROMCOMMENT = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x72,(byte)0x6f,(byte)0x6d,(byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x6d,
			(byte)0x65,(byte)0x6e,(byte)0x74});
	public static final String ROMUPDATE = new String(new byte[]{(byte)0x72,(byte)0x6f,(byte)0x6d,
			(byte)0x75,(byte)0x70,(byte)0x64,(byte)0x61,(byte)0x74,(byte)0x65});
	public static final String SORTBY = new String(new byte[]{(byte)0x73,(byte)0x6f,(byte)0x72,
			(byte)0x74,(byte)0x62,(byte)0x79});
	public static final String SCOPETYPE = new String(new byte[]{(byte)0x73,(byte)0x63,(byte)0x6f,
			(byte)0x70,(byte)0x65,(byte)0x74,(byte)0x79,(byte)0x70,(byte)0x65});
	public static final String GETFACLIST = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x66,(byte)0x61,(byte)0x63,(byte)0x6c,(byte)0x69,(byte)0x73,(byte)0x74});
	public static final String GETMODELLIST = new String(new byte[]{(byte)0x67,(byte)0x65,(byte)0x74,
			(byte)0x6d,(byte)0x6f,(byte)0x64,(byte)0x65,(byte)0x6c,(byte)0x6c,(byte)0x69,(byte)0x73,(byte)0x74});
	
	/**
	 * One instance serves the whole process. Changing its color or stroke at runtime changes it in
	 * every view that shows it.
	 */
	public static final GradientDrawable STATE_PRESSED = new GradientDrawable();
	/**
	 * Static blocks run in textual order at class load, after the field above is assigned, so the
	 * drawable is configured before any caller can read it.
	 */
	static 
	{
		// Color 0 has zero alpha, so the fill is fully transparent and only the 4-pixel stroke
		// shows.
		STATE_PRESSED.setColor(0);
		STATE_PRESSED.setStroke(4, 0xffffa351);
	}
	public static final GradientDrawable STATE_LISTITEM_PRESSED = new GradientDrawable();
	static 
	{
		// Here the fill is opaque (alpha 0xff). The stroke is 2 pixels wide, half that of
		// STATE_PRESSED, and uses the same stroke color.
		STATE_LISTITEM_PRESSED.setColor(0xfff7f3e2);
		STATE_LISTITEM_PRESSED.setStroke(2, 0xffffa351);
	}
	/**
	 * Two separate opaque-white instances: they share a color but are not the same object.
	 */
	public static final Drawable STATE_NORMAL_WHITE = new ColorDrawable(0xffffffff);
	public static final Drawable COLOR_LISTITEM_NORMAL = new ColorDrawable(0xffffffff);
	
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 30;
	
	/**
	 * These strings are matched by exact text, so changing one stops it matching anything already
	 * stored under the old text.
	 */
	public static final String KEY_ENABLE_FLOAT_CMP = "enableFloatCMP";
	public static final String EXIT_TYPE = "exit_state";
	public static final String ROM_UPDATECACHETIME = "rom_updatecachetime";
	public static final String START_PAGE = "start_page";
	
	public static final String SHORTCUT = "shortcut";
	public static final String SHORTCUT_AGREE = "agree";
	public static final String SHORTCUT_REFUSE = "refuse";
	public static final String SHORTCUT_NOASK = "noask";
	public static final String KEYWORD = "keyword";

	public static final int DOWNLOAD_LVDOU = 1201;

}
