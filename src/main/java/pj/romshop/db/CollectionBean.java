/*
 * Maps a favourited ROM to the "collection" table and back. sql$createTable supplies the DDL that
 * DBHelper.onCreate runs. createCollectionBean stamps the current time, and
 * transform2ContentValues and restore convert between fields and columns by column name. The ROM
 * id is the primary key, so DBHelper looks rows up and updates them by it.
 */
package pj.romshop.db;

import android.content.ContentValues;
import android.database.Cursor;

import pj.romshop.romlist.RomBean;

public class CollectionBean extends RomBean{
	/**
	 * 表名
	 */
	public static final String TABLE = "collection";
	/**
	 * rom名字
	 */
	public static final String ROM_NAME = "goods_name";
	/**
	 * rom id
	 */
	public static final String ROM_ID = "r_id";
	/**
	 * rom icon图的地址
	 */
	public static final String ROM_ICONURL = "rom_img";
	/**
	 * 加入收藏夹的时间
	 */
	public static final String LOG_TIME = "logTime";
	/**
	 * 当前的版本标识
	 */
	public static final String ROM_VERSION = "rom_version";
	
	/**
	 * rom大小
	 */
	public static final String ROM_SIZE = "rom_size";
	/**
	 * 加入收藏夹的时间
	 */
	public long logTime;
	/**
	 * 当前拥有者的user_id
	 */
	public static long user_id;
	/**
	 * 当前的产品标识
	 */
	public static String product_id_01;

	public static String sql$createTable()
	{
		// The TEXT primary key allows one row per ROM id. Under SQLite's type rules the declared
		// type LONG gives the time column NUMERIC affinity.
		String strCreateSql = "create table if not exists " + TABLE
				+ " (" 
				+ ROM_ID + " TEXT PRIMARY KEY," 
				+ ROM_NAME + " TEXT,"
				+ ROM_VERSION + " TEXT,"
				+ ROM_SIZE + " TEXT,"
				+ ROM_ICONURL + " TEXT,"
				+ LOG_TIME + " LONG)"
				+ ";";
		return strCreateSql;
	}
	
	/**
	 * id one condition select
	 * 
	 * @param id column name
	 * @param intentId value to match
	 * @return
	 */
	public static String sql$selectAllBy(String id,String intentId)
	{
		// escape single quotes so the value stays a literal
		String value = intentId == null ? null : intentId.replace("'", "''");
		// For example the value a'b gives where r_id='a''b', and a null value gives the literal
		// text null in quotes.
		return "select * from " + TABLE + " where " + id + "='" + value + "'";
	}

	public static CollectionBean createCollectionBean(String id,
			String name, String Url,String size) 
	{
		CollectionBean collectionBean = new CollectionBean();
		// String.valueOf returns the same text for a String, or "null" when id is null.
		collectionBean.rom_id = String.valueOf(id);
		collectionBean.rom_name = name;
		collectionBean.img_path = Url;
		collectionBean.rom_size = size;
		// Milliseconds since the epoch; DBHelper sorts favourites by this value, newest first.
		collectionBean.logTime= System.currentTimeMillis();
		return collectionBean;
	}

	public static CollectionBean restore(Cursor cursor)
	{
		CollectionBean collectionBean = new CollectionBean();
		collectionBean.rom_name = cursor.getString(cursor.getColumnIndex(ROM_NAME));
		collectionBean.rom_id = cursor.getString(cursor.getColumnIndex(ROM_ID));
		collectionBean.img_path = cursor.getString(cursor.getColumnIndex(ROM_ICONURL));
		collectionBean.logTime = cursor.getLong(cursor.getColumnIndex(LOG_TIME));
		collectionBean.rom_size = cursor.getString(cursor.getColumnIndex(ROM_SIZE));
		return collectionBean;
	}

	public ContentValues transform2ContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put(ROM_NAME, rom_name);
		cv.put(ROM_ID, rom_id);
		cv.put(ROM_ICONURL, img_path);
		cv.put(LOG_TIME, logTime);
		cv.put(ROM_SIZE, rom_size);
		return cv;
	}
	/**
	 * use for primary key action
	 */
	public static String getSelectionLineByPrimaryKey(CollectionBean bean) 
	{
		// The selection does not depend on bean; callers pass rom_id as its one bind argument.
		return ROM_ID + "=?";
	}

}
