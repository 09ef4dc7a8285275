/*
 * Tracks the app's download tasks in two in-memory lists, unfinished and finished, filled once
 * from the database and written back to it when a task is added, updated or removed. One shared
 * instance comes from initStaticInstance, and callers start, resume, restart or remove tasks
 * through it. Each started task gets a DownloadThread, which moves its bean between the lists when
 * the download ends. Methods here that walk or change a list lock that list. A stored preference
 * decides whether new or restarted downloads may start when the network is not Wi-Fi.
 */
package pj.romshop.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.LinkedList;

import pj.romshop.SoftApplication;
import pj.romshop.db.DBHelper;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;

public class DownloadManager {

	/**
	 * Unfinished tasks, newest first because the worker adds with addFirst; the list object is
	 * also the lock for its own access.
	 */
	private LinkedList<DownloadBean> listLoading;
	private LinkedList<DownloadBean> listLoaded;
	private static DownloadManager instance = null;
	private DBHelper dbHelper;
	private SoftApplication application;
	public static final String APK_FOLDER=Const.GB_SOFT_FOLDER+"apk"+File.separator;
	public static final String ROM_FOLDER=Const.GB_SOFT_FOLDER+"rom"+File.separator;
	public static final String TMP_FOLDER=Const.GB_SOFT_FOLDER+"tmp"+File.separator;
	public static final String KEY_NO_WIFI_DOWNLOAD="noWifiDownload";
	public static final String KEY_PREVIEW_IMAGE_FORMAT="imgFormat";
	/**
	 * Read from preferences with a default of true; when false, doDownload pauses a checked task
	 * instead of starting it whenever the network type is not Wi-Fi.
	 */
	private boolean noWifiDownload;

	private DownloadManager(Context context,String rootFolder){
		
		// The context must be the SoftApplication itself, or this cast throws ClassCastException.
		this.application=(SoftApplication)context;
		this.init(context,rootFolder);
		
	}
	
	/**
	 * On repeat calls only the folder and the preference are refreshed; the lists and dbHelper
	 * already exist, so the database is read just once.
	 */
	private void init(Context context,String rootFolder){
		File file=new File(rootFolder);
		if(!file.exists()){
			file.mkdirs();
		}
		if(listLoading==null){
			listLoading=new LinkedList<DownloadBean>();
		}
		if(listLoaded==null){
			listLoaded=new LinkedList<DownloadBean>();
		}
		if(dbHelper==null){
			dbHelper=new DBHelper(application, DownloadBean.TABLE);	
			// The token returned here must be handed back to close.
			String token=dbHelper.openDatabase();
			dbHelper.getAllDownloadBeans(listLoading,listLoaded);
			dbHelper.close(token);
		}
		SharedPreferences pre=context.getSharedPreferences(SoftApplication.SHAREDPREFERENCE, Context.MODE_PRIVATE);
		this.noWifiDownload=pre.getBoolean(KEY_NO_WIFI_DOWNLOAD, true);
		pre.getBoolean(KEY_PREVIEW_IMAGE_FORMAT, true);
	}

	/**
	 * The first call builds the instance; later calls reuse it and rerun init with the new
	 * arguments.
	 */
	public static DownloadManager initStaticInstance(Context context,String rootFolder){
		if(instance==null){
			instance=new DownloadManager(context,rootFolder);
		}else{
			instance.init(context,rootFolder);
		}
		return instance;
	}
	
	public LinkedList<DownloadBean> getLoadingList() {
		return listLoading;
	}

	public LinkedList<DownloadBean> getLoadedList() {
		return listLoaded;
	}

	/**
	 * Returns false when no unfinished bean has this id, for example once it has moved to the
	 * finished list.
	 */
	public boolean setDownloadObserver(long beanId,final DownloadObserver observer){
		synchronized (this.listLoading) {
			int size=this.listLoading.size();
			DownloadBean bean;
			for(int i=0;i<size;i++){
				bean=this.listLoading.get(i);
				if(bean.id==beanId){
					bean.setDownloadObserver(observer);
					return true;
				}
			}
		}
		return false;
	}
	public DownloadBean isLoading(long id) {
		synchronized (this.listLoading) {
			int size=this.listLoading.size();
			DownloadBean bean;
			for(int i=0;i<size;i++){
				bean=this.listLoading.get(i);
				if(bean.id==id){
					return bean;
				}
			}
		}
		return null;
	}
	
	/**
	 * Resuming skips the Wi-Fi check and always starts a thread.
	 */
	public void goonDownloadBean(DownloadBean bean,String  rootFolder,String fileType){
		this.doDownload(bean, false,rootFolder,fileType);
	}

	/**
	 * The DownloadThread constructor in doDownload puts the bean back on the unfinished list after
	 * it is taken off the finished one here.
	 */
	public void reloadDownloadBean(DownloadBean bean,String rootFolder,String fileType){
		synchronized (this.listLoaded) {
			this.listLoaded.remove(bean);
		}
		String localPath = rootFolder + bean.name + fileType;
		// The Const.DOT_TMP suffix marks an unfinished file. This check must run before size is reset
		// below; for example, size 1000 and loaded 400 gives "name.apk.tmp".
		if (bean.size > bean.getLoadedSize()) {
			localPath += Const.DOT_TMP;
		}
		FileUtil.deleteFile(localPath);
		bean.setEnableDownload(true);
		bean.setLoadedSize(0);
		bean.size=0L;
		bean.time=System.currentTimeMillis();
		bean.clearLastObserverSize();
		this.doDownload(bean, true,rootFolder,fileType);
	}
	/**
	 * The bean is saved to the database before its download starts, and the start obeys the Wi-Fi
	 * check.
	 */
	@SuppressWarnings("static-access")
	public void newDownloadRom(DownloadBean dBean,String rootFolder,String fileType) {
		String token = this.dbHelper.openDatabase();
		this.dbHelper.addDownloadBean(dBean);
		this.dbHelper.close(token);
		this.doDownload(dBean, true,rootFolder,fileType);
	}
	/**
	 * The thread is built in every case, so the bean is listed and marked START; when the check
	 * fails, the state becomes PAUSE and the thread is never started. Example: noWifiDownload
	 * false on mobile data leaves a listed, paused task.
	 */
	private void doDownload(DownloadBean bean,boolean checkDownloadImmediately,String rootFolder,String fileType){
		DownloadThread thread=new DownloadThread(bean,rootFolder,fileType);
		if(!checkDownloadImmediately){
			thread.start();
		}else{
			if (this.noWifiDownload == false	&& NetworkTool.getNetworkType(this.application) != ConnectivityManager.TYPE_WIFI) {
				bean.taskState=DownloadThread.TASKSTATE_PAUSE;
			}else{
				thread.start();
			}
		}
		
	}
	public DownloadBean isLoaded(long id){
		synchronized (this.listLoaded) {
			int size=this.listLoaded.size();
			DownloadBean bean;
			for(int i=0;i<size;i++){
				bean=this.listLoaded.get(i);
				if(bean.id==id){
					return bean;
				}
			}
		}
		return null;
	}

	/**
	 * The list a bean is taken from depends on its state: LOADED means finished, anything else
	 * unfinished. The database row is deleted whether or not the file is.
	 */
	public void  removeBean(DownloadBean bean,boolean deleteFile,String rootFolder,String fileType) {
		bean.setEnableDownload(false);
		bean.clearLastObserverModifyTime();
		bean.setDownloadObserver(null);
		if (bean.taskState == DownloadThread.TASKSTATE_LOADED) {
			synchronized (this.listLoaded) {
				this.listLoaded.remove(bean);
			}
		} else {
			synchronized (this.listLoading) {
				this.listLoading.remove(bean);
			}
		}
		if (deleteFile) {
			bean.setDelete(true);
			String localPath;
			// Any type other than Const.APK is deleted as Const.ZIP, whatever fileType says.
			if (Const.APK.equals(fileType)) {
				localPath = rootFolder + bean.name + fileType;
			} else {
				localPath = rootFolder + bean.name + Const.ZIP;
			}
			if (bean.size > bean.getLoadedSize()) {
				localPath += Const.DOT_TMP;
			}
			FileUtil.deleteFile(localPath);
		}
		String token = this.dbHelper.openDatabase();
		this.dbHelper.deleteDownloadBean(bean.id);
		this.dbHelper.close(token);
	}
	
	/**
	 * Only the in-memory value changes; nothing is written to preferences here.
	 */
	public void setDownloadImmediately(boolean downloadImmediately){
		this.noWifiDownload=downloadImmediately;
	}
	
	public void setDownloadPosition(DownloadBean bean){		
		String token = this.dbHelper.openDatabase();
		this.dbHelper.upgradeDownloadBean(bean);
		this.dbHelper.close(token);
		
	}

	/**
	 * Clears the enable flag only on beans in START state; beans in other states are left as they
	 * are.
	 */
	public void pauseAllLoadingTask(){
			synchronized (this.listLoading) {
				if (listLoading != null && listLoading.size() > 0) {
					DownloadBean dBean;
					for (int i = 0; i < this.listLoading.size(); i++) {
						dBean = listLoading.get(i);
						if (dBean.taskState == DownloadThread.TASKSTATE_START) {
							dBean.setEnableDownload(false);
						}
					}
				}
			}
	}
	/**
	 * True if at least one unfinished bean is in START state.
	 */
	public boolean hasLoadingTask(){
		synchronized (this.listLoading) {
			if (listLoading != null && listLoading.size() > 0) {
				DownloadBean dBean;
				for (int i = 0; i < this.listLoading.size(); i++) {
					dBean = listLoading.get(i);
					if (dBean.taskState == DownloadThread.TASKSTATE_START) {
						return true;
					}
				}
			}
		}
	return false;
	}
	
	/**
	 * The constructor runs on the caller's thread, so the bean is listed and marked START before
	 * run begins.
	 */
	class DownloadThread extends Thread{
		
		private DownloadBean bean;
		private String rootFolder;
		private String fileType;
		
		
		public DownloadThread(DownloadBean bean,String rootFolder,String fileType){
			this.bean=bean;
			this.rootFolder=rootFolder;
			this.fileType=fileType;
			bean.taskState=TASKSTATE_START;
			bean.setEnableDownload(true);
			bean.setApplication(application);
			synchronized (listLoading) {
				// A bean already on the list is not added again, and its leftover file is only
				// deleted when it is first added.
				if(!listLoading.contains(bean)){
					listLoading.addFirst(bean);
					File tmp=new File(rootFolder+bean.name);
					if(tmp.exists()){
						tmp.delete();
					}
				}
			}
		}
		@Override
		public void run() {
			// Pushes progress notices every 200 ms while getDownLoadCancel is true and progress is
			// below 1. Example: 0.99 casts to 0 and the loop goes on, while 1.0 casts to 1 and the
			// loop stops. It exits at once when the flag is false.
			Thread t=new Thread(){
				@Override
				public void run() {
					while((int)bean.getProgressDouble()<=1 && (int)bean.getProgressDouble()!=1){
						if(bean.getDownLoadCancel()){
							application.notifyDownLoad(bean);
							application.saveDownloadBeanProgress();
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else{
							break ;
						}
					}
				}
			};
			t.start();			
			// Blocks this thread until the transfer returns.
			NetworkTool.download2File(application, bean, this.rootFolder, this.fileType);
			// A size of 0 or less counts as a failure, so the task ends paused even if no bytes
			// were expected.
			if(bean.size>0&&bean.getLoadedSize()==bean.size){
				//下载完成
				String localPath=rootFolder+bean.name+this.fileType;
				// Data is written to the Const.DOT_TMP file and gets its final name only once complete.
				File tmpFile=new File(localPath+Const.DOT_TMP);
				tmpFile.renameTo(new File(localPath));
				bean.taskState=TASKSTATE_LOADED;
				synchronized (listLoading) {
					listLoading.remove(bean);
				}
				synchronized (listLoaded) {
					listLoaded.addFirst(bean);
				}
				// The notifier ends on the whole file; its last progress notice must not replace this one.
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				application.notifyDownloadCompleted(bean);
			}else{
				//下载失败
				bean.taskState=TASKSTATE_PAUSE;
			}
			// The final notice and database update run whether the download finished or failed.
			bean.notifyDownloadProgress();
			String token = dbHelper.openDatabase();	
			dbHelper.upgradeDownloadBean(bean);
			dbHelper.close(token);
		}
		
		/**
		 * Bean states: START while running, LOADED when finished, PAUSE when stopped.
		 */
		public static final int TASKSTATE_START=2;
		public static final int TASKSTATE_PAUSE=4;//暂停下载（非WIFI连接或下载未完成）
		public static final int TASKSTATE_LOADED=3;
	}

}
