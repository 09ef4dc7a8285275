/*
 * Opens the app's single SQLite file and reads and writes the download and collection tables in
 * it. Each instance is bound to a table name that its insert, update and delete calls use.
 * openDatabase hands out a key and close(String) takes it back, so callers must open before any
 * query and release their key afterwards; the shared handle closes when no keys remain. Download
 * rows are upserted by id and favourites by ROM id.
 */
package pj.romshop.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.AndroidRuntimeException;

import java.io.File;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

public class DBHelper extends SQLiteOpenHelper
{
	/**
	 * Null until openDatabase runs; each query method uses it directly, so calling one before
	 * opening throws.
	 */
	private SQLiteDatabase sqlDb;
	/**
	 * Used by insertItem, upgradeDownloadBean, deleteDownloadBean, deleteCollectionBean and
	 * upgradeCollectionbean, so a helper must be built with the table its writes belong to.
	 */
	private String tableName;
	// open keys; the database closes when the last one is released
	private LinkedList<String> listUUID = new LinkedList<String>();

	public static final String DB_NULL_COLUMN = "NULL_COLUMN";
	public static final int DB_VERSION = 1;
	public static final String DESC = "DESC";
	public static final String ASC = "ASC";
	public static final String DB_NAME = "romshop";

	public DBHelper(Context context, String tableName)
	{
		super(context, DB_NAME, null, DB_VERSION);
		File dbFile=context.getDatabasePath(DB_NAME);
		this.tableName = tableName;
		// On first use, one open and release makes SQLiteOpenHelper create the file and run
		// onCreate, then closes it again.
		if(!dbFile.exists())
		{
			String openKey=this.openDatabase();
			this.close(openKey);
		}
	}

	public String openDatabase()
	{
		// Locking on the key list makes the handle check and the key count change together across
		// threads.
		synchronized (listUUID)
		{
			// The database reopens only when there is no handle or it is closed; later callers
			// share the handle and just get a new key.
			if (sqlDb == null || !sqlDb.isOpen())
				sqlDb = getReadableDatabase();
			String uuid = UUID.randomUUID().toString();
			listUUID.add(uuid);
			return uuid;
		}
	}

	public void close()
	{
		super.close();
		// super.close() has already run, so this closes the helper's database and then throws;
		// listUUID is left unchanged.
		throw new AndroidRuntimeException("Use DBHelper.close(String) instead of DBHelper.close().");
	}

	public void close(String uuid)
	{
		synchronized (listUUID)
		{
			// Removing an unknown key changes nothing. Two opens followed by one close keep the
			// database open, and the second close shuts it.
			listUUID.remove(uuid);
			if (listUUID.size() == 0)
			{
				sqlDb.close();
				super.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Both tables go into the same file, so helpers built for either table share one database.
		String strSql = DownloadBean.sql$createTable();
		db.execSQL(strSql);
		strSql=CollectionBean.sql$createTable();
		db.execSQL(strSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		String strSql;
		
		// Only downloadAPK is dropped here; onCreate makes it again.
		strSql = "drop table if exists " + DownloadBean.TABLE;
		db.execSQL(strSql);
		onCreate(db);
	}

	public void getAllDownloadBeans(LinkedList<DownloadBean> listLoading, LinkedList<DownloadBean> listLoaded)
	{
		// Rows come newest first by _TIME; completed ones are added to listLoaded and all others
		// to listLoading. Both lists are appended to and never cleared.
		String orderby = DownloadBean._TIME;
		String order = DESC;
		Cursor cursor = getAllOrderedList(tableName, orderby, order);
		while (cursor.moveToNext())
		{
			DownloadBean item = DownloadBean.restore(cursor);
			if (item.taskState == DownloadBean.STATE_COMPLETED)
			{
				listLoaded.add(item);
				continue;
			}
			listLoading.add(item);
		}
		cursor.close();
	}

	public Cursor getAllOrderedList(String tableName, String orderby, String order)
	{
		// The table, column and order words are joined straight into the SQL; callers pass DESC or
		// ASC.
		String strSql = "select * from " + tableName + " order by " + orderby + " " + order;
		Cursor cursor = sqlDb.rawQuery(strSql, null);
		return cursor;
	}
	
	public void addDownloadBean(DownloadBean bean){
		// For a new id the whole bean is inserted. For a known id the stored row keeps its fields,
		// takes only the loaded size from bean, and is then updated.
		DownloadBean downloadBean = queryDownloadBean(bean.id);
		if(downloadBean == null){
			insertItem(bean.transform2ContentValues());
		}else{
			downloadBean.setLoadedSize(bean.getLoadedSize());
			upgradeDownloadBean(downloadBean);
		}
	}
	
	//根据传入的id查询已经缓存过的DownloadBean
	private DownloadBean queryDownloadBean(long id){
		DownloadBean _downloadBean = null;
		String strSql = DownloadBean.sql$selectAllBy(DownloadBean._ID, id);
		Cursor queryCursor = sqlDb.rawQuery(strSql, null);
		// Only the first matching row is read; the result is null when none match.
		if(queryCursor.getCount() > 0){
			if(queryCursor.moveToNext()){
				_downloadBean = DownloadBean.restore(queryCursor);
			}
		}
		queryCursor.close();
		return _downloadBean;
	}

	private long insertItem(ContentValues cv)
	{
		// DB_NULL_COLUMN is the null-column hack passed to insert; Android's insert returns -1
		// when the row cannot be added.
		long rowid = sqlDb.insert(tableName, DB_NULL_COLUMN, cv);
		return rowid;
	}

	public int upgradeDownloadBean(DownloadBean itemPack)
	{
		ContentValues cv = itemPack.transform2ContentValues();
		String line = "id=?";
		String[] whereargs = new String[] { String.valueOf(itemPack.id) };
		// Returns the count of updated rows, 0 when no row has this id.
		int affectRows = sqlDb.update(tableName, cv, line, whereargs);
		return affectRows;
	}
	
	public int deleteDownloadBean(long beanId)
	{
		String line = DownloadBean.getSelectionLineByPrimaryKey();
		String[] whereargs = new String[] { String.valueOf(beanId) };
		int affectRows = sqlDb.delete(tableName, line, whereargs);
		return affectRows;
	}
	
	public int deleteCollectionBean(CollectionBean bean)
	{
		String line = CollectionBean.getSelectionLineByPrimaryKey(bean);
		String[] whereargs = new String[] { String.valueOf(bean.rom_id) };
		// Deletes from this helper's tableName, matching rows by rom_id.
		int affectRows = sqlDb.delete(tableName, line, whereargs);
		return affectRows;
	}
	
	public Vector<CollectionBean> getAllCollectionBeans()
	{
		String orderby = CollectionBean.LOG_TIME;
		String order = DESC;
		Cursor cursor = getCollection(CollectionBean.TABLE, orderby, order);
		Vector<CollectionBean> beansCollection=new Vector<CollectionBean>();
		while (cursor.moveToNext())
		{
			CollectionBean item = CollectionBean.restore(cursor);

			beansCollection.add(item);
		}
		cursor.close();
		return beansCollection;
	}
	
	public Cursor getCollection(String tableName, String orderby, String order)
	{
		// Reads whichever table it is given; getAllCollectionBeans passes CollectionBean.TABLE
		// whatever tableName this helper holds.
		String strSql = "select * from " + tableName + " order by " + orderby + " " + order;
		Cursor cursor = sqlDb.rawQuery(strSql, null);
		return cursor;
	}
	/**
	 * 往收藏夹添加收藏项
	 */
	public int addCollection(CollectionBean collectionbean)
	{
		// Returns 1 when a new row is inserted. It returns 0 when the ROM is already stored; then
		// only its logTime is refreshed and its other stored fields are written back unchanged.
		int flag = 0;
		// 查询是不是在收藏夹中有记录，有更新时间，没有添加记录。
		CollectionBean collectiontemp = queryCollection(collectionbean.rom_id);
		if (collectiontemp == null)
		{
			insertItem(collectionbean.transform2ContentValues());
			flag = 1;
		} else
		{
			collectiontemp.logTime = collectionbean.logTime;
			upgradeCollectionbean(collectiontemp);
			flag = 0;
		}
		return flag;
	}

	private int upgradeCollectionbean(CollectionBean collectionbean)
	{
		ContentValues cv = collectionbean.transform2ContentValues();
		String line = CollectionBean.getSelectionLineByPrimaryKey(collectionbean);
		String[] whereargs = new String[] { String.valueOf(collectionbean.rom_id) };
		int affectRows = sqlDb.update(tableName, cv, line, whereargs);
		return affectRows;
	}

	private CollectionBean queryCollection(String id)
	{
		CollectionBean basebean = null;
		String strSql = CollectionBean.sql$selectAllBy(CollectionBean.ROM_ID, String.valueOf(id));
		Cursor queryCursor = sqlDb.rawQuery(strSql, null);
		if (queryCursor.getCount() > 0)// 如果有记录则读取
		{
			if (queryCursor.moveToNext())
			{
				basebean = CollectionBean.restore(queryCursor);
			}
		}
		queryCursor.close();
		return basebean;
	}

	public void openWritableDatabase(){
		// super.close() closes the helper's cached database before a writable one is opened; the
		// key list is untouched, so later close(String) calls still count down as before.
		super.close();
		sqlDb = getWritableDatabase();
	}
}
