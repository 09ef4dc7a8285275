/*
 * Holds one download task, both as a row of the downloadAPK table and as live state for the
 * download screen. sql$createTable and transform2ContentValues use the same nine columns that
 * restore reads back from a Cursor, and createDownloadBean builds a new task with a time-based id.
 * During a download, setLoadedSize and notifyDownloadProgress push progress to the attached
 * DownloadObserver, but only while that observer reports it is shown. setDownloadObserver and
 * clearDownloadObserver manage that single observer and limit how often it can be replaced. The
 * static helpers turn a state into a button label and a name into a usable file name.
 */
package pj.romshop.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import java.io.File;

import pj.romshop.SoftApplication;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;

public class DownloadBean{
	
	public static final String TABLE="downloadAPK";//下载列表数据库
	public static final String _ID="id";//下载ID
	public static final long PJBASKET_ID=Integer.MAX_VALUE;
	public long id;
	public static final String _NAME="name";//文件名称
	public String name;

	 public static final String _PKG="pkg";//所属于包名
	 public String pkg;
	 public static final String _URL="url";//下载URL
	 public String url;
	public static final String _ICON="icon";//图标
	public String icon;
	public static final String _TIME="time";//下载时间
	public long time;
	public static final String _SIZE="size";//文件大小
	public long size;
	public static final String _LOADED_SIZE="sizeLoaded";//已加载大小
	/**
	 * Kept private so progress updates go through setLoadedSize, which notifies the observer;
	 * createDownloadBean and restore assign it directly, without notifying.
	 */
	private long loadedSize;
	public static final String _STATE="state";//下载状态
	public int taskState;
	/**
	 * restore sets this to true only for STATE_LOADING rows, and enableButton reads it.
	 */
	private boolean enableDownload=false;//是否允许下载
	private boolean delete=false;
	/**
	 * Time in milliseconds of the last observer accepted by setDownloadObserver;
	 * clearLastObserverModifyTime resets it to 0, so the next call is not held back.
	 */
	private long lastObserverModifyTime;//更新绑定UI时间相关
	public boolean isIndicator;
	public View anchorView;
	public static final long OBSERVER_MODIFY_TIME=1000L;
	/**
	 * Loaded size at the last notification from setLoadedSize; clearLastObserverSize resets it to
	 * 0.
	 */
	private long lastObserverSize;//更新文件大小相关
	private DownloadObserver observer;//下载的观察者
	private boolean downCancel=true;
	//下载任务状态
	public static final int STATE_NO_EXIST=1;//不存在
	public static final int STATE_LOADING=2;//正在下载
	public static final int STATE_COMPLETED=3;//下载完毕
	public static final int STATE_INTERRUPTED=4;//下载被打断
	public static final int STATE_DOWNLOAD_CANCEL=6;//下载被取消

	/**
	 * id is the primary key, so each stored row needs a distinct id.
	 */
	public static String sql$createTable(){
		return "create table if not exists "+TABLE+" ("+_ID+" LONG PRIMARY KEY,"
			+_NAME+" TEXT,"
				+_PKG+" TEXT,"
				+_URL+" TEXT,"
				+_ICON+" TEXT,"
				+_TIME+" LONG,"
				+_SIZE+" LONG,"
				+_LOADED_SIZE+" LONG,"
				+_STATE+" INTEGER);";
	}
	/**
	 * For example, sql$selectAllBy(_ID, 42) gives "select * from downloadAPK where id=42".
	 */
	public static String sql$selectAllBy(String key, long value){
		String sql="select * from "+TABLE+" where "+key+"="+String.valueOf(value);
		return sql;
				
	}
	public static DownloadBean createDownloadBean(String name, String pkg, String url, String icon, 
			long time, long size, long loadedSize){
		DownloadBean bean=new  DownloadBean();
		// The id is the creation time in milliseconds, so two beans created in the same
		// millisecond get the same id.
		bean.id=System.currentTimeMillis();
		bean.name=name;
		bean.pkg=pkg;
		bean.url=url;
		bean.icon=icon;
		bean.time=time;
		bean.size=size;
		bean.loadedSize = loadedSize;
		// New tasks start as INTERRUPTED, so the download screen labels them with the continue
		// text.
		bean.taskState = DownloadBean.STATE_INTERRUPTED;
		return bean;
	}
	
	public String getProgressTxt(){
		String resStr="0%";
		if(size!=0&&size>0){
			// For example, 512 of 2048 bytes gives 0.25, which Const.DEC_FORMAT then formats.
			double progress=(loadedSize*1.0)/(size*1.0);
			resStr= Const.DEC_FORMAT.format(progress);
		}
		return resStr;
	}
	
	
	
	
	public double getProgressDouble(){
		double resStr=0.0;
		if(size!=0&&size>0){
			// The raw fraction, for example 0.25 for 512 of 2048 bytes; with an unknown (zero)
			// size the result is 0.0.
			double progress=(loadedSize*1.0)/(size*1.0);
			
			resStr= progress;
		}
		return resStr;
	}
	public boolean getDownLoadCancel(){
		return downCancel;
	}
	public void setDownLoadCancel(boolean bool){
		downCancel=bool;
	}
	public int getProgressDouble(int max){
		// Scales progress to max, for example 512 of 2048 bytes with max 100 gives 25. A size not
		// yet known (zero) gives 0, as in getProgressTxt.
		int result = size>0 ? (int)((loadedSize*max*1.0)/(size)) : 0;
		return result;
	}
	
	/**
	 * A finished file takes precedence over its Const.DOT_TMP partial. If neither exists, the result is
	 * 0.
	 */
	public static long getLoadedFileSize(String name){
		// ROM_FOLDER and name are joined with no separator added between them.
		String localPath=DownloadManager.ROM_FOLDER+name;
		File file=new File(localPath);
		long loadedSize=0L;
		if(file.exists()){
			loadedSize=file.length();
		}else{
			File fileTmp=new File(localPath+Const.DOT_TMP);
			if(fileTmp.exists()){
				loadedSize=fileTmp.length();
			}
		}
		
		return loadedSize;
	}
	
	/**
	 * The keys match the columns created by sql$createTable, so restore can read the row back. id
	 * is included as well.
	 */
	public ContentValues transform2ContentValues(){
		ContentValues cv=new ContentValues();
		cv.put(_ID, id);
		cv.put(_NAME, name);
		cv.put(_PKG, pkg);
		cv.put(_URL, url);
		cv.put(_ICON, icon);
		cv.put(_SIZE,size);
		cv.put(_TIME,time);
		cv.put(_LOADED_SIZE,loadedSize);
		cv.put(_STATE, taskState);
		return cv;
		
	}
	@Override
	public String toString() {
		String line= "ID["+id+"]NAME["+name+"]PKG["+pkg+"]URL["+url+"]ICON["+icon+"]SIZE["+size+"]TIME["+Tools.format2LogTime(time)+"]LOADED["+loadedSize
				+"]state["+taskState+"]enableDownload["+enableDownload+"]";
		return line;
	}
	
	/**
	 * Takes one bound argument, the id value.
	 */
	public static String getSelectionLineByPrimaryKey(){
		return DownloadBean._ID+"=?";
	}
	
	//create object from cursor
	
	public static DownloadBean restore(Cursor c){
		// Every column is looked up by name, so the cursor must include all nine columns, as a
		// select * query does.
		DownloadBean bean=new DownloadBean();
		bean.id=c.getLong(c.getColumnIndex(DownloadBean._ID));
		bean.name=c.getString(c.getColumnIndex(DownloadBean._NAME));
		bean.pkg=c.getString(c.getColumnIndex(DownloadBean._PKG));
		bean.url=c.getString(c.getColumnIndex(DownloadBean._URL));
		bean.icon=c.getString(c.getColumnIndex(DownloadBean._ICON));
		bean.size=c.getLong(c.getColumnIndex(DownloadBean._SIZE));
		bean.time=c.getLong(c.getColumnIndex(DownloadBean._TIME));
		bean.loadedSize=c.getLong(c.getColumnIndex(DownloadBean._LOADED_SIZE));
		bean.taskState=c.getInt(c.getColumnIndex(DownloadBean._STATE));
		
		if(bean.taskState==DownloadBean.STATE_LOADING){
			bean.enableDownload=true;
		}
		else{
			bean.enableDownload=false;
		}
		
		return bean;
	}
	//UI 相关
	public static String getTextByState(int state,boolean comeFromDownload){
		String btnTxt="下载";
		if(state==DownloadBean.STATE_NO_EXIST){
			btnTxt="下载";			
		}else if(state==DownloadBean.STATE_COMPLETED){
			btnTxt="安装";
		}else{
			if(comeFromDownload){
				if(state==DownloadBean.STATE_LOADING){
					btnTxt="暂停";				
				}else if(state==DownloadBean.STATE_INTERRUPTED){
						btnTxt="继续";				
					}
			}else{
				btnTxt="下载";
			}
	
		}
		return btnTxt;
	}
	
	public boolean enableButton(){
		// For example, a row restored as STATE_LOADING has enableDownload true, so its button
		// stays enabled until setEnableDownload(false).
		if(enableDownload==false&&taskState==DownloadBean.STATE_LOADING){//不可下载且状态为正在下载时禁用按钮
			return false;
		}
		return true;
	}
	public long getLoadedSize(){
		return loadedSize;
	}
	
	public void setLoadedSize(long loaded){
		loadedSize=loaded;
		boolean modified=false;
		// The observer is notified only after the size has grown by more than 2048 since the last
		// notification. For example, with lastObserverSize 0, a size of 2048 sends nothing, while
		// 2049 notifies and becomes the new mark. A smaller value, such as after a restart, sends
		// nothing until clearLastObserverSize runs.
		if(loaded-lastObserverSize>OBSERVER_AMOUNT){
			modified=true;
		}
		if(observer!=null&&observer.isShown(Const.DOWNLOAD_OBSERVER)){//如果是显示状态
			if(modified){
				// The mark advances only when a notification is actually sent, so updates made
				// while the observer is hidden do not move it.
				lastObserverSize=loaded;
				observer.loadingFile(this,DownloadObserver.NO_ACTION);
			}
		}
	}
	public void clearLastObserverSize(){
		lastObserverSize=0L;
	}
	public void notifyDownloadProgress(){
		if(observer!=null&&observer.isShown(Const.DOWNLOAD_OBSERVER)){
			// The second argument is COMPLETED only when the size is known and every byte is
			// loaded.
			observer.loadingFile(this,(size>0&&loadedSize==size)
					?DownloadObserver.COMPLETED:DownloadObserver.NO_ACTION);
		}
	}
	public CharSequence getProgressString(){
		// Gives loaded/total, each formatted by Tools.formatPhysicalSpace2Text.
		String line = Tools.formatPhysicalSpace2Text(loadedSize)+"/"+Tools.formatPhysicalSpace2Text(size);
		return line;
	}
	
	public void setEnableDownload(boolean bool){
		enableDownload=bool;
	}
	public boolean isEnableDownload(){
		return enableDownload;
	}
	
	
	public static final long OBSERVER_AMOUNT=2048L;
	
	public DownloadObserver getDownloadObserver(){
		return observer;
	}
	public void clearLastObserverModifyTime(){
		lastObserverModifyTime=0L;
	}
	public void clearDownloadObserver(DownloadObserver obs){
		// Only the observer currently attached can detach itself, so a call with an older observer
		// leaves a newer one in place.
		if(observer!=null&&observer==obs){
			observer=null;
			anchorView=null;
		}
	}
	public boolean setDownloadObserver(DownloadObserver obs){
		boolean set=false;
		long now=System.currentTimeMillis();
		// A replacement is accepted only more than 1000 ms after the last accepted one, and only
		// if obs is non-null and shown. For example, after acceptance at t=5000, a call at 5800
		// returns false and one at 6001 succeeds.
		if(now-lastObserverModifyTime>OBSERVER_MODIFY_TIME){
			if(obs!=null&&obs.isShown(Const.DOWNLOAD_OBSERVER)){
				observer=obs;
				anchorView=null;
				lastObserverModifyTime=now;
				set=true;
			}
		}
		return set;
	}
	
	
	public void setApplication(SoftApplication application){
	}
	
	public static String getValidFileName(String name){
		if(name==null){
			// A null name falls back to the current log-formatted time, with colons turned into
			// hyphens.
			return Tools.format2LogTime(System.currentTimeMillis()).replace(":", "-");
		}
		else{
		    // Each of / \ : * ? " < > | becomes a space, for example "a/b:c" becomes "a b c".
		    return name.replace("/", " ").replace("\\", " ").replace(":", " ").replace("*"," ").replace("?"," ").replace("\"", " ").replace("<"," ").replace(">"," ").replace("|"," ");		
		}
	}
	public void setDelete(boolean bool){
		delete=bool;
	}
	public boolean needDelete(){
		return delete;
	}
}
