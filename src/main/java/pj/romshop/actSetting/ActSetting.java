/*
 * Runs the settings screen. onCreate reads the saved preferences, builds the row and toggle views,
 * and routes every tap through one onClick(View) that branches on which view was tapped.
 * Background work runs off the UI thread: URLDataThread does the update check and ImageCacheThread
 * scans and clears the cache. Both report back only by message codes handled by the Handler made
 * in onCreate, which hides the loading dialog and shows the next dialog or toast. The image cache
 * flow is a chain: scan, summary dialog, confirm dialog, clear, toast. onDismiss signals whichever
 * worker is still referenced to stop.
 */
package pj.romshop.actSetting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.clientbase.PJActivity;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.JsonInflater;
import pj.romshop.ui.diaHintCantGoin;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;
import pj.romshop.util.URLDataThread;

public class ActSetting extends PJActivity implements DialogInterface.OnDismissListener, JsonInflater,
      android.content.DialogInterface.OnClickListener, View.OnClickListener {

   /**
    * Intent extra key holding the screen the user came from; onKeyDown reads it to decide where
    * Back goes.
    */
   public static final String TYPE = "type";
   /** 跳转至ActSearch */
   public static final int ACTSEARCH = 4;
   /** 跳转至ActDownload */
   public static final int ACTDOWN = 5;
   private View aboutGB;
   private View checkForUpdate;
   private Handler handler;
   private RadioButton btnSearch;
   private RadioButton btnManager;
   private View addSoftUpdate;
   private SharedPreferences pre;
   private SoftApplication application;
   private ProgressDialog dlgLoading;
   /**
    * Loaded from the application in onCreate and used only to pick the first on or off image of
    * btnFlashMode.
    */
   private boolean flash_mode;
   private Button btnFlashMode;
   private Button btnImgFormat;
   /**
    * True shows the list image on btnImgFormat. The value is saved under
    * DownloadManager.KEY_PREVIEW_IMAGE_FORMAT and pushed to the application on each toggle.
    */
   private boolean imgFormat;
   /**
    * Copy of boolSwitch taken in onCreate; it decides the first image of btnSwitch.
    */
   private boolean isOpened;
   private View viewShare;
   /** 用来控制是否显示无WIFI的选择对话框 */
   private AlertDialog dlgNoWifi;
   /** apk下载的管理类 */
   private DownloadManager apkDownloadMag;
   private Button btnSwitch;
   private boolean boolSwitch;
   /** 获取当前线程数据线程 */
   private URLDataThread currentURLThread;
   private View noWifiSetting;
   /** 图片缓存线程 */
   private ImageCacheThread imgCacheThread;
   private View imgCache;
   private AlertDialog dlgUpgrade;
   /**
    * Version code and download URL from the last update reply. upgradeUrl is set only when the
    * server version is newer, and it is read when the user confirms the upgrade dialog.
    */
   private int versionCode;
   private String upgradeUrl;
   private ImgCacheDialog imgCacheDialog;
   private ImgCacheDialog confirmCacheDialog;
	private View gbWeb;
	private View gbWap;
	private View layoutAdvice;
	private View startPage;
	private int typeStartPage;
	/**
	 * Origin screen taken from the TYPE extra. It is -1 when the extra is absent, which makes Back
	 * simply finish.
	 */
	private int fromType;
	/**
	 * Icon value from the update reply, copied into the DownloadBean when the upgrade download
	 * starts.
	 */
	private String icon;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      application = (SoftApplication) getApplication();
      apkDownloadMag = application.getDownloadManager(this, null);
      pre = getSharedPreferences(SoftApplication.SHAREDPREFERENCE, Context.MODE_PRIVATE);
      setTitle(R.string.set);
      fromType = getIntent().getIntExtra(TYPE, -1);
      setContentView(R.layout.l_act_list);
      // The toggle states are read into fields before initView, which only sets each button's
      // image from these fields.
      boolSwitch = pre.getBoolean(Const.KEY_ENABLE_FLOAT_CMP, false);
      typeStartPage= pre.getInt(Const.START_PAGE, 0);
      flash_mode = application.getFlashMode();
      imgFormat = pre.getBoolean(DownloadManager.KEY_PREVIEW_IMAGE_FORMAT, false);
      isOpened = boolSwitch;
      initView();
      // Created on the UI thread in onCreate, so messages posted from worker threads run here,
      // where dialogs and toasts may be touched. Each case maps one message code to one UI step.
      handler = new Handler() {
         public void handleMessage(Message msg) {
            switch (msg.what) {
               case Const.DISMISS_LOADING_DIALOG:
                  Tools.hideDialogLoading(dlgLoading);
                  break;
               case Const.APP_CHECK_UPGRADE:
                  showUpgradeDialog();
                  break;
               case Const.APP_CHECK_UPGRADE_LATEST:
                  Tools.showToast(ActSetting.this, getString(R.string.noNeed2Upgrade));
                  break;
               case Const.APP_CHECK_UPGRADE_FAIL:
                  Tools.showToast(ActSetting.this, getString(R.string.fetchDataFailHint));
                  break;
               case Const.ACT$SETTING_SCAN_IMAGE:
                  // 图片缓存扫描完成
                  Tools.hideDialogLoading(dlgLoading);
                  // arg1 carries the file count and obj a boxed Long byte total, as packed by
                  // ImageCacheThread.
                  showImageCacheDialog(msg.arg1, (Long) msg.obj);
                  break;
               case Const.ACT$SETTING_CLEAR_IMAGE:
                  // 图片缓存清除完成
                  Tools.hideDialogLoading(dlgLoading);
                  Tools.showToast(ActSetting.this, getString(R.string.imgCacheClear));
                  break;
               case Const.ACT$SHOW_IMG_CONFIRM:
                  // 确认是否清除图片缓存
                  showImageCacheDeleteConfirmDialog();
                  break;
            }
         }
      };
      initActionBar();
   }

   /**
    * Binds each row and toggle to this activity as its click listener. Most rows get a selector
    * background built from R.drawable.list_selected.
    */
   private void initView() {
      btnFlashMode = (Button) findViewById(R.id.btnMore);
      // The button image reflects the stored state: battery_on when enabled, battery_off
      // otherwise.
      if (flash_mode) {
         btnFlashMode.setBackgroundResource(R.drawable.battery_on);
      } else {
         btnFlashMode.setBackgroundResource(R.drawable.battery_off);
      }
      btnFlashMode.setOnClickListener(this);
      btnImgFormat = (Button) findViewById(R.id.btnListorGrid);
      if (imgFormat) {
         btnImgFormat.setBackgroundResource(R.drawable.switch_list);
      } else {
         btnImgFormat.setBackgroundResource(R.drawable.switch_grid);
      }
      btnImgFormat.setOnClickListener(this);
      noWifiSetting = findViewById(R.id.noWifiSetting);
      noWifiSetting.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1,
            R.drawable.list_selected));
      noWifiSetting.setOnClickListener(this);
      imgCache = findViewById(R.id.imgCache);
      imgCache.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1,
            R.drawable.list_selected));
      imgCache.setOnClickListener(this);
      btnSwitch = (Button) findViewById(R.id.btnSwitch);
      if (!isOpened) {
         btnSwitch.setBackgroundResource(R.drawable.battery_off);
      } else {
         btnSwitch.setBackgroundResource(R.drawable.battery_on);
      }
      btnSwitch.setOnClickListener(this);
      viewShare = findViewById(R.id.viewShare);
      viewShare.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1, R.drawable.list_selected));
      viewShare.setOnClickListener(this);
      aboutGB = findViewById(R.id.aboutGB);
      aboutGB.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1, R.drawable.list_selected));
      aboutGB.setOnClickListener(this);
      checkForUpdate = findViewById(R.id.checkForUpdate);
      checkForUpdate
            .setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1, R.drawable.list_selected));
      checkForUpdate.setOnClickListener(this);
      gbWeb = findViewById(R.id.gbWeb); 
      gbWeb.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1, R.drawable.list_selected));
      gbWeb.setOnClickListener(this);      
      startPage=findViewById(R.id.startPage);
      startPage.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1, R.drawable.list_selected));
      startPage.setOnClickListener(this);
      addSoftUpdate = findViewById(R.id.addSoftUpdate);
      addSoftUpdate.setOnClickListener(this);
      layoutAdvice = findViewById(R.id.layoutAdvice);
      layoutAdvice.setOnClickListener(this);
      layoutAdvice.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1, R.drawable.list_selected));  
      gbWap = findViewById(R.id.gbWap);
      gbWap.setBackgroundDrawable(Tools.newSelector(ActSetting.this, -1, R.drawable.list_selected));
      gbWap.setOnClickListener(this);  
   }

   private void initActionBar() {
      btnSearch = (RadioButton) findViewById(R.id.btnSearch);
      btnSearch.setOnClickListener(this);
      btnManager = (RadioButton) findViewById(R.id.btnManager);
      btnManager.setOnClickListener(this);
   }

   @Override
   public void onResume() {
      super.onResume();
      // This is checked on every resume, so the screen closes itself if the application was
      // flagged to exit while it was in the background.
      if (application.need2exit()) {
         finish();
      }
   }

   /**
    * 显示升级对话框
    */
   private void showUpgradeDialog() {
      // The positive button goes to onClick(DialogInterface, int) through this activity, and
      // Cancel just closes. The dialog is kept in dlgUpgrade so that callback can tell it apart.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setPositiveButton(R.string.ok, this);
      builder.setNegativeButton(R.string.cancel, null);
      builder.setTitle(R.string.hint);
      builder.setIcon(android.R.drawable.ic_dialog_info);
      builder.setMessage(R.string.upgradeHint);
      dlgUpgrade = builder.create();
      dlgUpgrade.show();
   }

   /**
    * 显示图片缓存情况
    * 
    * @param fileAmount
    * @param fileSize
    */
   private void showImageCacheDialog(int fileAmount, long fileSize) {
      // Free space decides the advice in the message: above Const.CRITICAL_SIZE the text suggests
      // keeping the cache, otherwise clearing it.
      long sdcardUsefulSize = getSdcardUsefulSize();
      String hintText = getString(R.string.imageCacheHint, String.valueOf(fileAmount),
            Tools.formatPhysicalSpace2Text(fileSize), Tools.formatPhysicalSpace2Text(sdcardUsefulSize),
            (sdcardUsefulSize > Const.CRITICAL_SIZE) ? "保留" : "清除");
      // No loading dialog is passed because the summary dialog only posts ACT$SHOW_IMG_CONFIRM
      // back to the handler. A new dialog is built for each scan.
      imgCacheDialog = new ImgCacheDialog(this, hintText, ImgCacheDialog.IMG_CACHE_HINT, handler, null);
      if (!imgCacheDialog.isShowing()) {
         imgCacheDialog.show();
      }
   }

   /**
    * 显示删除缓存的提示对话框
    */
   private void showImageCacheDeleteConfirmDialog() {
      // This dialog gets the loading dialog because its confirm button starts the CLEAR thread
      // itself and shows loading while files are deleted. ACT$SETTING_CLEAR_IMAGE then hides it in
      // the handler.
      confirmCacheDialog = new ImgCacheDialog(this,
            getString(R.string.imageCacheDeleteConfirm),
            ImgCacheDialog.IMG_MAKE_SURE_TO_CLEAR, handler, dlgLoading);
      if (!confirmCacheDialog.isShowing()) {
         confirmCacheDialog.show();
      }
   }

   private void showNoWifiChoiceDialog() {
		// Defaults to true when nothing is saved, so the first open shows downloading without
		// Wi-Fi as selected. WifiSetting saves the user's choice itself.
		boolean noWifiDownload = pre.getBoolean(DownloadManager.KEY_NO_WIFI_DOWNLOAD, true);
		WifiSetting wifiSetting = new WifiSetting(this, apkDownloadMag, pre, noWifiDownload);
		wifiSetting.show();
   }

   /**
    * 获取sdcard的可用空间
    * 
    * @return -1标识无法获取sdcard的可用空间，否则则为byte
    */
   private long getSdcardUsefulSize() {
      // -1 stays when external storage is not mounted.
      long size = -1L;
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         File sdcardDir = Environment.getExternalStorageDirectory();
         StatFs sf = new StatFs(sdcardDir.getPath());
         // Free bytes are available blocks times block size; for example, 1000 blocks of 4096
         // bytes give 4,096,000. Both values are held as long, so the product is computed in 64
         // bits.
         long blockSize = sf.getBlockSize();
         long availCount = sf.getAvailableBlocks();
         size = availCount * blockSize;
      }
      return size;
   }

   public void onDismiss(DialogInterface dialog) {
      // Only one worker is signalled per dismiss. A pending update check takes precedence and is
      // broken off, and its reference is cleared. Otherwise the image cache thread is told to
      // stop, which suppresses its result message.
      if (currentURLThread != null) {
         currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
         currentURLThread = null;
      } else if (imgCacheThread != null) {
         imgCacheThread.setSmoothly(false);
      }
   }

   public void inflateByJson(int type, String jsonStr, int what) {
      super.inflateByJson(type, jsonStr, what);
      // Runs on whatever thread delivers the result, so the loading dialog is closed by posting to
      // the handler rather than touched directly. This is sent for every outcome.
      handler.sendEmptyMessage(Const.DISMISS_LOADING_DIALOG);
      if (type == TYPE_OK) {
         try {
            JSONObject obj = new JSONObject(jsonStr);
            switch (what) {
               case Const.APP_CHECK_UPGRADE:
                  /** 获取是否有升级的内容 */
                  if (obj.getInt("code") == 1) {
                     if (!obj.isNull("result")) {
                        obj = obj.getJSONObject("result");
                        // A result lacking verCode or downurl also ends with no message. icon is
                        // read with getString, so a missing icon throws and goes to the failure
                        // path.
                        if (!obj.isNull("verCode") && !obj.isNull("downurl")) {
                           versionCode = obj.getInt("verCode");
                           icon = obj.getString("icon");
                           String url = obj.getString("downurl");
                           // Example: server verCode 12 against installed 10 stores the URL and
                           // posts APP_CHECK_UPGRADE, which shows the upgrade dialog. 10 against
                           // 10 posts the already-latest toast.
                           if (versionCode > application.getVersionCode()) {
                        	   upgradeUrl = url;
                             handler.sendEmptyMessage(what);
                           } else {
                              handler.sendEmptyMessage(Const.APP_CHECK_UPGRADE_LATEST);
                           }
                        }
                     } else {
                        // A null result is treated as no update available.
                        handler.sendEmptyMessage(Const.APP_CHECK_UPGRADE_LATEST);
                     }
                  }
                  break;
            }
         } catch (JSONException je) {
            je.printStackTrace();
            // Malformed JSON is reported the same way as a failed request.
            handleExceptionNetwork(type, what);
         }
      } else {
         handleExceptionNetwork(type, what);
      }
   }

   /**
    * Callback for the buttons of dialogs built with this activity as listener; it branches on
    * which stored dialog fired.
    */
   public void onClick(DialogInterface dlg, int which) {
      if (dlg == dlgNoWifi) {
         boolean noWifiDownload = true;
         // which 0 allows downloading without Wi-Fi and 1 forbids it; any other value keeps the
         // default true. The choice goes both to the download manager and to preferences.
         if (which == 0) {
            noWifiDownload = true;
         } else if (which == 1) {
            noWifiDownload = false;
         }
         apkDownloadMag.setDownloadImmediately(noWifiDownload);
         SharedPreferences.Editor editor = pre.edit();
         editor.putBoolean(DownloadManager.KEY_NO_WIFI_DOWNLOAD, noWifiDownload);
         editor.commit();
         dlg.dismiss();
      } else if (dlg == dlgUpgrade) {
         if (which == DialogInterface.BUTTON_POSITIVE) {
            dlg.dismiss();
            /** 进行下载 */
            DownloadBean dBean = new DownloadBean();
            dBean.id = Integer.MAX_VALUE;
            dBean.name = getString(R.string.app_name);
            dBean.url = upgradeUrl;
            dBean.icon=icon;
            // The APK is saved under DownloadManager.APK_FOLDER with the Const.APK type.
            apkDownloadMag.newDownloadRom(dBean, DownloadManager.APK_FOLDER, Const.APK);
            Tools.showToast(ActSetting.this,
                  getString(R.string.evaluationLoadingHint, getString(R.string.app_name)));
         }
      }
   }

   private void handleExceptionNetwork(int type, int what) {
      // Only the update check has a failure message; other request codes are dropped.
      if (what == Const.APP_CHECK_UPGRADE) {
         handler.sendEmptyMessage(Const.APP_CHECK_UPGRADE_FAIL);
      }
   }

   /**
    * 捕获搜索键、返回键和菜单键
    */
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Starts true, so search, back and menu are all reported as consumed; menu does nothing.
      // Only other keys fall through to the default handling.
      boolean handled = true;
      if (keyCode == KeyEvent.KEYCODE_SEARCH) {
         Intent intent = new Intent(this, ActSearch.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         startActivity(intent);
         overridePendingTransition(0, 0);
      } else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = null;
			// Back returns to the screen named by the TYPE extra: 4 reopens ActSearch, 5 reopens
			// ActDownload, and anything else just closes this screen. Every path turns off the
			// transition animation.
			if (fromType == ACTSEARCH) {
				intent = new Intent(this, ActSearch.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} else if(fromType == ACTDOWN) {
				intent = new Intent(this, ActDownload.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}

			if (intent != null) {
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else {
				finish();
		          overridePendingTransition(0, 0);
			}
      } else if(keyCode == KeyEvent.KEYCODE_MENU) {
      } else {
         handled = super.onKeyDown(keyCode, event);
      }
      return handled;
   }

   public void onClick(View view) {
      if (view == btnSearch) {
         // When the application reports no cache and no network, the search screen is not opened.
         // With a network present the hint offers a restart; without one it only explains why
         // search can't be entered.
         if (application.getNoCacheAndNetWork()) {
            if (NetworkTool.hasNetwork(this)) {
               diaHintCantGoin dia = new diaHintCantGoin(this, this,
                     diaHintCantGoin.RESTARTING, getString(R.string.restart));
               dia.show();
            } else {
               diaHintCantGoin dia = new diaHintCantGoin(this, this,
                     diaHintCantGoin.HINT, getString(R.string.cantgoinsoftgame));
               dia.show();
            }
         } else {
            // Otherwise search replaces this screen, without animation.
            Intent intent = new Intent(this, ActSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
         }
      } else if (view == btnManager) {
         Intent intent = new Intent(this, ActDownload.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         startActivity(intent);
         finish();
         overridePendingTransition(0, 0);
      } else if (view == btnImgFormat) {
         refreshImgFormatSwitch();
      } else if (view == noWifiSetting) {
         /** 显示对话框 */
         showNoWifiChoiceDialog();
      } else if (view == imgCache) {
         // An SD card is required before scanning. The scanned folder is the app-private
         // IMGCACHE_FOLDER from getDir, and the count and size come back as
         // ACT$SETTING_SCAN_IMAGE.
         if (Tools.hasSDCard()) {
            dlgLoading = Tools.showDialogLoading(dlgLoading, this);
            // Kept in imgCacheThread so onDismiss can stop it.
            imgCacheThread = new ImageCacheThread(handler, ImageCacheThread.SCAN, getDir(Const.IMGCACHE_FOLDER,
                  Context.MODE_PRIVATE));
            imgCacheThread.start();
         } else {
            Tools.showToast(this, getString(R.string.imgCacheNoSDCardHint));
         }
      } else if (view == btnSwitch || view == viewShare) {

      } else if (view == aboutGB) {
         new AboutDialog(this).show();
      } else if (view == checkForUpdate) {
         // An update check starts only when an SD card is present. The request URL is built from
         // the application's base parameters, and the reply reaches inflateByJson with what set to
         // APP_CHECK_UPGRADE.
         if (Tools.hasSDCard()) {
            /** 判断是否有新版本 */
            dlgLoading = Tools.showDialogLoading(dlgLoading, this);
            HashMap<String, String> map = application.getBaseUrlParams();
            String url = Tools.getUrl(Tools.URL_VERSION, map);
            // Stored in currentURLThread so that onDismiss can break it off.
            currentURLThread = new URLDataThread(this, this, url, Const.APP_CHECK_UPGRADE);
            currentURLThread.start();
         } else {
            Tools.showToast(this, getString(R.string.please_input_sdcard));
         }
      } else if (view == gbWeb) {
    	  // The channel from the application is added as the cid query parameter. The page opens
    	  // in whatever app handles ACTION_VIEW for it.
    	  String url = getString(R.string.pjbasketUrl)+"?cid="+application.channel;
    	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri  
                  .parse(url));  
    	  startActivity(intent);
      } else if (view == layoutAdvice) {
    	  // This row and gbWap open the same forum page.
    	  String url = "http://forum.example/forum.php?mod=forumdisplay&fid=43";
    	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri  
                  .parse(url));  
    	  startActivity(intent);
      } else if (view == gbWap) {
    	  String url = "http://forum.example/forum.php?mod=forumdisplay&fid=43";
    	  Intent intent = new Intent(Intent.ACTION_VIEW, Uri  
                  .parse(url));  
    	  startActivity(intent);
      }else if(view==startPage){
    	 showPageSelect();
      }
   }
   
   private void showPageSelect() {
	    // Re-read on each open, so the dialog shows the value last saved by a previous
	    // startPageDialog rather than the one loaded in onCreate.
	    typeStartPage= pre.getInt(Const.START_PAGE, 0);
	    startPageDialog startPage=new startPageDialog(this,typeStartPage,pre);
	    startPage.show();
	}

/**
 * Flips the preview format, then updates the application, the preferences and the button image, so
 * all three agree after every tap. true shows switch_list and false shows switch_grid.
 */
private void refreshImgFormatSwitch() {
      if (imgFormat) {
         imgFormat = false;
      } else {
         imgFormat = true;
      }
      application.setImageFormat(imgFormat);
      SharedPreferences.Editor editor = pre.edit();
      editor.putBoolean(DownloadManager.KEY_PREVIEW_IMAGE_FORMAT, imgFormat);
      editor.commit();
      if (imgFormat) {
         btnImgFormat.setBackgroundResource(R.drawable.switch_list);
      } else {
         btnImgFormat.setBackgroundResource(R.drawable.switch_grid);
      }
   }
}
