/*
 * Holds process-wide state for the app's activities: device identifiers, version info, shared
 * managers, preloaded slide animations and flags that screens set and read. onCreate reads the
 * IMEI, IMSI, package version and saved image-preview preference, then installs a crash handler.
 * The getters for DataCacher, URLImageManager, ScreenBean and DownloadManager all build their
 * objects through doAppPreparation on first use, so whichever getter runs first creates the other
 * three as well. The URL-parameter builders combine channel, IMEI, IMSI and version code.
 * Notifications are keyed by download id, and completed ids are recorded in a list that
 * getUpdateComplete searches.
 */
package pj.romshop;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSplash.ActSplash;
import pj.romshop.bean.ScreenBean;
import pj.romshop.bean.finishBean;
import pj.romshop.db.DownloadBean;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.romlist.RomBean;
import pj.romshop.util.Const;
import pj.romshop.util.DataCacher;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.ObfuseTableBase64;
import pj.romshop.util.URLImageManager;

public class SoftApplication extends Application {

	private ScreenBean beanScreen;
	/**
	 * Together with lastNeed2exitTime this forms a press-again-to-exit window: need2exit() reports
	 * true only within NEED2EXIT_TIMEOUT ms of the last setNeed2Exit(true).
	 */
	private boolean need2exit;
	private long lastNeed2exitTime;
	private NotificationManager notifyMag;

	private URLImageManager urlImgMag;

	/**
	 * Loaded from preferences in onCreate; setImageFormat and setImagePreview change only this
	 * field and do not write the preference back.
	 */
	private boolean imgFormat;

	private DownloadManager downloadMag;

	private Vector<RomBean> romBean;
	private RomBean choiceRom;
	/**
	 * Separate from downloadMag and supplied only by setDownloadManager; the crash handler,
	 * onLowMemory and saveDownloadBeanProgress skip their work while it is null.
	 */
	private DownloadManager romDownloadManager;
	private boolean hasNewRomUpdate;
	/**
	 * saveDownloadBeanProgress locks this list while it walks it, so other code changing the same
	 * list must synchronize on the same object.
	 */
	private LinkedList<DownloadBean> romListLoading;
	private String dev;
	private boolean flash_mode;
	private String[] serverKeywords;
	private boolean isNormalExit;
	private boolean isNoCacheAndNetWork=false;
	private boolean isFirstRun=true;
	private String imei;
	private String imsi;
	private String lvdou_path;
	private SharedPreferences pre;
	/**
	 * Static so it can be read without the Application instance; it stays null until onCreate
	 * runs.
	 */
	public static String IMEI_CERT;
	/*
	初始化屏幕信息、动画、URL图片管理器、下载管理器和数据缓存器。
	 */
	
	public void doAppPreparation(Activity act, String imgPath) {
		
		need2exit = false;
		loadAnimation();
		
		// Every call rebuilds all four objects, and getScreenBean passes a null imgPath, so the
		// first getter called decides the path DownloadManager.initStaticInstance receives.
		beanScreen = ScreenBean.getInstance(act);
		urlImgMag = URLImageManager.initStaticInstance(this);
		downloadMag = DownloadManager.initStaticInstance(this,imgPath);
		dataCacher = DataCacher.initStaticInstance(this);

	}
	
	/**
	 * Window in milliseconds for the second exit request.
	 */
	public static final long NEED2EXIT_TIMEOUT = 2000;

	public static final String SHAREDPREFERENCE = "log";
	public static final String SHAREDPREFERENCE_NORMAL = "exit_type";

	private DataCacher dataCacher;

	/**
	 * Crash path: print the trace, show a toast, wait, pause ROM downloads, relaunch ActSplash in
	 * a new task, then end the process.
	 */
	private Thread.UncaughtExceptionHandler m_handler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			ex.printStackTrace();

			try {
				new Thread() {
					public void run() {
						// The toast runs on a fresh thread that gets its own Looper, because Toast
						// needs a looper on the thread that creates it and the crashing thread may
						// not have one.
						Looper.prepare();
						Toast toast = Toast.makeText(SoftApplication.this, getString(R.string.catch_error), Toast.LENGTH_LONG);
						toast.show();
						Looper.loop();
					}
				}.start();
				// Keeps the crashing thread alive about three seconds so the toast appears before
				// the process is ended.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (romDownloadManager != null) {
				romDownloadManager.pauseAllLoadingTask();
			}
			
			
			Intent intent = new Intent();
			intent.setClassName(SoftApplication.this, ActSplash.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// NEW_TASK is required because the activity is started from the Application context
			// rather than from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			startActivity(intent);

			System.exit(2);
			System.gc();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	
	private int versionCode;
	private String versionName;
	
	public String channel;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The channel comes from a fixed byte array decoded with the platform charset; it becomes
		// the cid value in every parameter map and is appended by setLvdouPath.
		channel = new String(new byte[]{109,108,118,49,48,48,48});

		
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		// getDeviceId and getSubscriberId can return null, for example without a SIM; only imei
		// gets a fallback below, and imsi goes into the maps as is.
		imei = tm.getDeviceId();
		imsi = tm.getSubscriberId();

		// The fallback keeps IMEI_CERT computable and ties the value to the channel.
		if(imei==null || imei.length()==0) {
			imei = "unknown-" + channel;
		}
		// Derived from the imei bytes through ObfuseTableBase64.encode and sent as the CERT
		// parameter by getBaseUrlParams.
		IMEI_CERT = new String(ObfuseTableBase64.encode(imei.getBytes()));

		
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		notifyMag = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Mode 0 is MODE_PRIVATE.
		pre = getSharedPreferences(SoftApplication.SHAREDPREFERENCE, 0);
		imgFormat = pre.getBoolean(DownloadManager.KEY_PREVIEW_IMAGE_FORMAT, false);

		// Installed last, so exceptions thrown earlier in onCreate do not go through m_handler.
		Thread.setDefaultUncaughtExceptionHandler(m_handler);

	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only pauses tasks; positions are saved separately through saveDownloadBeanProgress.
		if (romDownloadManager != null)
			romDownloadManager.pauseAllLoadingTask();
	}

/**
 * 保存断点位置大小更新
 */
	public void saveDownloadBeanProgress() {
		// This does nothing until both setDownloadManager and setRomListLoading have supplied
		// values.
		if (romDownloadManager != null && romListLoading != null) {
			synchronized (romListLoading) {
				int romSize = romListLoading.size();
				for (int i = 0; i < romSize; i++) {
					DownloadBean bean = romListLoading.get(i);
					romDownloadManager.setDownloadPosition(bean);
				}
			}
		}
	}

/**
 * 设置是否显示图片
 */
	public void setImageFormat(boolean bool) {
		imgFormat = bool;
	}

	public boolean getImageFormat() {
		return imgFormat;
	}

	private Animation animInLeft;
	private Animation animInRight;
	private Animation animOutLeft;
	private Animation animOutRight;

	/**
	 * Called by doAppPreparation, so getAnimation returns null for every id until that has run.
	 */
	private void loadAnimation() {
		animInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		animOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		animInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		animOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
	}

	/**
	 * Maps an anim resource id to its preloaded instance; any other id gives null, and callers
	 * share the same Animation objects.
	 */
	public Animation getAnimation(int ID) {
		Animation animation = null;
		switch (ID) {
		case R.anim.slide_in_left:
			animation = animInLeft;
			break;
		case R.anim.slide_out_left:
			animation = animOutLeft;
			break;
		case R.anim.slide_in_right:
			animation = animInRight;
			break;
		case R.anim.slide_out_right:
			animation = animOutRight;
			break;
		}
		return animation;
	}
	
	/**
	 * When dev is null the UA is Build.MODEL with spaces turned into underscores, e.g. model
	 * "Nexus One" becomes "Nexus_One"; otherwise dev is URL-encoded.
	 */
	public HashMap<String, String> getBaseUrlParams() {	//通用URL参数
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Const.CID, channel);
		map.put(Const.MAC, imei);
		map.put(Const.SIM, imsi);
		
		if(dev==null) {
			map.put(Const.UA, Build.MODEL.replace(' ', '_'));
		}else {
			map.put(Const.UA, URLEncoder.encode(dev));
		}
		
		map.put(Const.PKG, getPackageName());
		map.put(Const.VERSION, String.valueOf(versionCode));
		map.put(Const.CERT, IMEI_CERT);
		
		return map;
	}
	
	/**
	 * Differs from getBaseUrlParams: the device goes under DEV, URL-encoded, the manufacturer is
	 * added, and PKG and CERT are left out.
	 */
	public HashMap<String, String> getKaShuaUrlParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Const.CID, channel);
		map.put(Const.MAC, imei);
		map.put(Const.SIM, imsi);
		map.put(Const.VERSION, String.valueOf(versionCode));
		
		if(dev==null) {
			map.put(Const.DEV, URLEncoder.encode(Build.MODEL));
		}else {
			map.put(Const.DEV, URLEncoder.encode(dev));
		}
		
		map.put(Const.FAC, URLEncoder.encode(Build.MANUFACTURER));
		
		return map;
	}
	
	/**
	 * Minimal set of channel, IMEI, IMSI and version only.
	 */
	public HashMap<String, String> getOtherDeviceUrlParams() {	//通用URL参数
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Const.CID, channel);
		map.put(Const.MAC, imei);
		map.put(Const.SIM, imsi);
		map.put(Const.VERSION, String.valueOf(versionCode));
		
		return map;
	}
	
/**
 * 获取单例数据
 * 采用数据来源:DataCache
 */
	public DataCacher getDataCacher(Activity act, String imgPath) {
		// The act and imgPath arguments matter only on the first call; later calls return the
		// existing instance.
		if (dataCacher == null)
			doAppPreparation(act, imgPath);
		return dataCacher;
	}

	public URLImageManager getURLImageManager(Activity act, String imgPath) {
		if (urlImgMag == null)
			doAppPreparation(act, imgPath);
		return urlImgMag;
	}

	public ScreenBean getScreenBean(Activity act) {
		if (beanScreen == null)
			doAppPreparation(act, null);
		return beanScreen;
	}

	public DownloadManager getDownloadManager(Activity act, String imgPath) {
		if (downloadMag == null)
			doAppPreparation(act, imgPath);
		return downloadMag;
	}

	public void notifyDownloadCompleted(DownloadBean bean) {
		// The name is URL-decoded for display; String.valueOf turns a null name into the text
		// "null".
		String fileName = URLDecoder.decode(String.valueOf(bean.name));
		long id = bean.id;
		final Notification notifyDetails = new Notification(R.drawable.download_notify_icon, getString(R.string.downloadNotifyTitle, fileName), System.currentTimeMillis());
		notifyDetails.defaults = Notification.DEFAULT_SOUND;
		notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent intentNotificationView;
		
		// A non-null icon marks an app download, which opens the package installer on APK_FOLDER +
		// name + Const.APK; otherwise it is a ROM download and ActDownload is opened.
		if(bean.icon!=null) {
			intentNotificationView = new Intent(Intent.ACTION_VIEW);
			String path = DownloadManager.APK_FOLDER + bean.name + Const.APK;
			intentNotificationView.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
		}else {
			intentNotificationView = new Intent(this, ActDownload.class);
			intentNotificationView.putExtra(ActDownload.NS, ActDownload.FROM_NOTIFICATION_ROM);
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int) id, intentNotificationView, 0);
		if(bean.icon!=null) {
			notifyDetails.setLatestEventInfo(this, fileName, getString(R.string.downloadNotifyBody), contentIntent);
		}else {
			notifyDetails.setLatestEventInfo(this, fileName, getString(R.string.downloadNotifyBodyRom), contentIntent);
		}
		// Uses the same id as notifyDownLoad, so this notice replaces the progress notification
		// for that download.
		notifyMag.notify((int)id, notifyDetails);
		
		this.setUpdateComplete(id, true);
	}
	/**
	 * Entries are only added, never removed; for a repeated id, getUpdateComplete returns the
	 * first entry added.
	 */
	private LinkedList<finishBean>updateBean=new LinkedList<finishBean>();
	public void setUpdateComplete(long id,Boolean bool){
		finishBean finish=new  finishBean();
		finish.id=id;
		finish.finished=bool;
		updateBean.add(finish);
	}
	/**
	 * Linear search that returns false when the id was never recorded.
	 */
	public boolean getUpdateComplete(long id){
		boolean bool=false;
		for(int i=0;i<updateBean.size();i++){
			if(id==updateBean.get(i).id){
				bool=updateBean.get(i).finished;
				break;
			}
		}
		return bool;
	}
	/**
	 * An id of 1 means a software update, with the count formatted into the title and ActDownload
	 * opened; any other id means a ROM update and opens ActRomlist. The id is then recorded in the
	 * same list as download ids.
	 */
	public void notifyUpdateValuable(long id, int number) {
		final Notification notifyDetails = new Notification(R.drawable.icon, 
				id==1?getString(R.string.has_softupdate, number):getString(R.string.has_romupdate), 
				System.currentTimeMillis());
		notifyDetails.defaults = Notification.DEFAULT_SOUND;
		notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent intentNotificationView;
		if(id==1){
			intentNotificationView = new Intent(this, ActDownload.class);
		}else{
			intentNotificationView = new Intent(this, ActRomlist.class);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentNotificationView, 0);
		
		notifyDetails.setLatestEventInfo(this, 
				id==1?getString(R.string.has_softupdate, number):getString(R.string.has_romupdate), 
				id==1?getString(R.string.click_for_soft_update):getString(R.string.click_for_rom_update), 
				contentIntent);
		notifyMag.notify((int)id, notifyDetails);
		
		this.setUpdateComplete(id, true);
	}

	public void notifyDownLoad(DownloadBean bean) {
		String fileName = URLDecoder.decode(String.valueOf(bean.name));
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		contentView.setImageViewResource(R.id.imageView, R.drawable.download_notify_icon);
		contentView.setTextViewText(R.id.fileName, fileName);
		// Progress is truncated to a whole percent, e.g. 0.537 gives 53, which drives both the
		// label and the 0–100 bar.
		int percent = (int) (bean.getProgressDouble() * 100);
		contentView.setTextViewText(R.id.rate, percent + "%");
		contentView.setProgressBar(R.id.progress, 100, percent, false);
		
		long id = bean.id;

		Notification n = new Notification(R.drawable.download_notify_icon, getString(R.string.downloadNotifyBeginTitle, fileName), System.currentTimeMillis());

		Intent notificationIntent = new Intent(this, ActDownload.class);
		if(bean.icon!=null) {
			notificationIntent.putExtra(ActDownload.NS, ActDownload.FROM_NOTIFICATION_SOFT);
		}else {
			notificationIntent.putExtra(ActDownload.NS, ActDownload.FROM_NOTIFICATION_ROM);
		}
		// The request code is the notification id, so each download keeps its own PendingIntent;
		// FLAG_UPDATE_CURRENT makes it take this intent's "ns" extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int) id, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		n.contentView = contentView;
		n.contentIntent = contentIntent;
		notifyMag.notify((int) id, n);
	}

	public void removeNotifyDownload(DownloadBean bean) {
		// Removes the progress or completion notification posted under this bean's id.
		notifyMag.cancel((int) bean.id);
	}

	// search
	
	public void setServerKeywords(String[] serverKeywords) {
		this.serverKeywords = serverKeywords;
	}
	
	public String[] getServerKeywords() {
		return serverKeywords;
	}

	public boolean need2exit() {
		// abs also covers a clock set backwards; e.g. set at 1000 ms, a check at 2500 returns
		// true, and a check at 3100 clears the flag and returns false.
		if (Math.abs(lastNeed2exitTime - System.currentTimeMillis()) > NEED2EXIT_TIMEOUT) {
			need2exit = false;
		}
		return need2exit;
	}

	public void setNeed2Exit(boolean is) {
		if (is) {
			lastNeed2exitTime = System.currentTimeMillis();
		}
		need2exit = is;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * Same effect as setImageFormat.
	 */
	public void setImagePreview(boolean is) {
		imgFormat = is;
	}
	
	public void doAppExit() {
		
	}
	
	public void setChoiceRom(RomBean choiceRom) {
		this.choiceRom = choiceRom;
	}
	
	public RomBean getChoiceRom() {
		return choiceRom;
	}
	
	/**
	 * Sets romDownloadManager, not the downloadMag built by doAppPreparation.
	 */
	public void setDownloadManager(DownloadManager rom) {
		this.romDownloadManager = rom;
	}
	
	public void setRomListLoading(LinkedList<DownloadBean> romListLoading) {
		this.romListLoading = romListLoading;
	}
	
	public void setIsNormalExit(boolean bool){
		isNormalExit= bool;
	}
	public boolean getIsNormalExit() {
		return isNormalExit;
	}

	public boolean getFlashMode() {
		return flash_mode;
	}
	
	public void setHasNewRomUpdate(boolean has) {
		hasNewRomUpdate = has;
	}
	
	public boolean getHasNewRomUpdate() {
		return hasNewRomUpdate;
	}
	public void setNoCacheAndNetWork(boolean bool){
		isNoCacheAndNetWork=bool;
	}
	public boolean getNoCacheAndNetWork(){
		return isNoCacheAndNetWork;
	}
	public void setRomBean(Vector<RomBean> romBean) {
		this.romBean = romBean;
	}
	public Vector<RomBean> getRomBean() {
		return romBean;
	}
	
	public void setIsFirstRun(boolean bool) {
		isFirstRun = bool;
	}
	public boolean getIsFirstRun(){
		return isFirstRun;
	}
	
	public String getImei() {
		return imei;
	}
	
	public String getImsi() {
		return imsi;
	}
	
	public void setLvdouPath(String lvdou_path) {
		// The argument must already carry a query string, since "&cid=" is appended directly; e.g.
		// "p?b=1" becomes "p?b=1&cid=" followed by the channel.
		this.lvdou_path = lvdou_path + "&cid=" + channel;
	}
	
	public String getLvdouPath() {
		return lvdou_path;
	}
}
