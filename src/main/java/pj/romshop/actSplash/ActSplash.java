package pj.romshop.actSplash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.util.Const;
import pj.romshop.util.DataCacher;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.OtherThread;
import pj.romshop.util.Tools;

public class ActSplash extends Activity{
	/** Launched from this page */
	public static String FROM_MIDDLE = "middle";
	private AnimationDrawable animSplash;
	private SoftApplication application;
	private Handler handler;
	private AlertDialog dialogHint;
	private SharedPreferences pre;
	private String mac;
	private NetWorkReceiver ntReceiver;
	private DataCacher dataCacher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_act_splash);
		application = (SoftApplication) getApplication();
		application.doAppPreparation(this, DownloadManager.ROM_FOLDER);
		dataCacher = application.getDataCacher(this, null);
		initViews$handler();
		
		/*kill by other reason*/
		pre = getSharedPreferences(SoftApplication.SHAREDPREFERENCE, MODE_PRIVATE);
		// A missing key counts as "1". The flag is written as "0" here, so if the next launch
		// still reads "0", nothing reset it in between and the last run is treated as an abnormal
		// exit.
		if(pre.getString(Const.EXIT_TYPE, "1").equals("1")){
			SharedPreferences.Editor editor = pre.edit();
			editor.putString(Const.EXIT_TYPE, "0");
			editor.commit();
			application.setIsNormalExit(true);
		}else{
			application.setIsNormalExit(false);
		}
		
		//Get mac address
		mac = Tools.getLocalMacAddress(this);
		// The MAC address can be null, and it is only URL-encoded when present.
		if(mac!=null){
			mac = URLEncoder.encode(mac);
		}
		
		//Data cache
		dataCacher.launchAppCache(application);
		DownloadManager romDownloadManager = application.getDownloadManager(this, ".zip");
		application.setDownloadManager(romDownloadManager);
		
		//Check network
		if(!NetworkTool.hasNetwork(this)){
			// The receiver is registered only when there is no network at startup. Otherwise
			// ntReceiver stays null, which is why onDestroy checks it before unregistering.
			ntReceiver = new NetWorkReceiver(handler);
			IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(ntReceiver, filter);
		}
		
		getInternetData();
	}

	/**
	 * Init views and handler
	 */
	private void initViews$handler(){
		TextView versionCodeView = (TextView) findViewById(R.id.act_splash_versionCodeView);
		versionCodeView.setText(getAppVersion());
		// HASNETWORK comes from NetWorkReceiver once a network is active. GOTO_NEXT is the delayed
		// signal to leave the splash page.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				//User do not open internet hint dialog, then open internet he open the dialog return to ActSplash
				case Const.HASNETWORK:
					// Once online, setup runs once: later broadcasts are ignored, and the leave-page
					// message sent offline gives way to the one sent here.
					if(ntReceiver == null || !NetworkTool.hasNetwork(ActSplash.this)){
						break;
					}
					unregisterReceiver(ntReceiver);
					ntReceiver = null;
					handler.removeMessages(Const.GOTO_NEXT);
					if(dialogHint != null){
						dialogHint.dismiss();
						dialogHint = null;
					}
					// The data cache launched in onCreate failed without a network: launched again.
					dataCacher.launchAppCache(application);
					getInternetData();
					break;
				case Const.GOTO_NEXT:
					go2Next();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Get the app's version code
	 * @return like v1.0
	 */
	private String getAppVersion() {
		// Returned as is if the package info can't be found.
		String result = "unknown";
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					getPackageName(), 0);
			result = "v" + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Get data from internet, show splash image and change page */
	private void getInternetData() {
		// Offline: the animation starts after 1000 ms, and the page moves on after 1500 ms only if
		// a cache exists. Without a cache the hint dialog blocks it. Online: the animation starts
		// after 50 ms, the background thread starts, and the page always moves on after 1500 ms.
		if(!NetworkTool.hasNetwork(this)){
			ImageView imgSplash = (ImageView) findViewById(R.id.actSplashLoadingImg);
			animSplash = (AnimationDrawable) imgSplash.getDrawable();
			handler.postDelayed(new OtherThread(animSplash), 1000L);
			if(!Tools.hasCache(application, this)){
				showHintDialog(getString(R.string.noUserfulNetworkHint));
			}else{
				handler.sendEmptyMessageDelayed(Const.GOTO_NEXT, 1500L);
			}
		}else{
			ImageView imgSplash = (ImageView) findViewById(R.id.actSplashLoadingImg);
			animSplash = (AnimationDrawable) imgSplash.getDrawable();
			handler.postDelayed(new OtherThread(animSplash), 50L);
			OtherThread otherThread = new OtherThread(this);
			otherThread.start();
			handler.sendEmptyMessageDelayed(Const.GOTO_NEXT, 1500L);
		}
	}
	
	/** Go to ActRomlist and finish itself */
	private void go2Next(){
		// animSplash is assigned in getInternetData before GOTO_NEXT is ever sent, so it is
		// set here.
		animSplash.stop();
		Intent intent = new Intent(this, ActRomlist.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		// Called after finish so the closing transition is suppressed as well as the opening one.
		overridePendingTransition(0, 0);
	}
	
	/** Show hint dialog */
	private void showHintDialog(String hint){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint)
		.setMessage(hint).setCancelable(false)
		.setPositiveButton(getString(R.string.openWifi), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(wifiSettingsIntent);
				dialogHint.dismiss();
			}
		})
		.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialogHint.dismiss();
				finish();
			}
		});
		dialogHint = builder.create();
		dialogHint.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-shows the hint after returning from Wi-Fi settings, because the positive button
		// dismisses it before leaving.
		if(dialogHint!=null)
			dialogHint.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(application.getHasNewRomUpdate()){
			application.notifyUpdateValuable(0, 0);
		}
		if(ntReceiver!=null){
			unregisterReceiver(ntReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every key, Back included, so the splash page can't be left by key presses.
		return true;
	}
}
