/*
 * A non-cancelable dialog with two radio buttons for whether downloads may run without Wi-Fi. When
 * it opens, the saved choice selects the matching button. Tapping either button applies the choice
 * to the DownloadManager, writes it to preferences under KEY_NO_WIFI_DOWNLOAD and closes the
 * dialog, so the setting takes effect at once and survives restarts.
 */
package pj.romshop.actSetting;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import pj.romshop.R;
import pj.romshop.util.DownloadManager;

public class WifiSetting extends Dialog implements View.OnClickListener{
	
	private RadioButton wifiDown;
	private RadioButton wifiNoDown;
	private SharedPreferences pre;
	private DownloadManager apkDownloadMag;
	private boolean noWifiDownload;

	public WifiSetting(Context context,DownloadManager apkDownloadMag,SharedPreferences pre,
			boolean noWifiDownload) {
		super(context,R.style.theme_newPanel);
		// Back still closes it through onKeyDown below, leaving the stored choice unchanged.
		setCancelable(false);
		this.apkDownloadMag=apkDownloadMag;
		this.pre=pre;
		this.noWifiDownload=noWifiDownload;
		setContentView(R.layout.wifi_download_setting);
		this.wifiDown=(RadioButton) findViewById(R.id.wifiDown);
		this.wifiNoDown=(RadioButton) findViewById(R.id.wifiNoDown);
	   wifiDown.setOnClickListener(this);
	   wifiNoDown.setOnClickListener(this);
	   if(this.noWifiDownload){
		   this.wifiDown.setChecked(true);
	   }else{
		   this.wifiNoDown.setChecked(true);
	   }
	}
	

   public void onClick(View v) {
	   if(v==wifiDown){
		      boolean noWifiDownload = true;
		      // true lets downloads start immediately without Wi-Fi; the two branches differ only
		      // in this value.
		      apkDownloadMag.setDownloadImmediately(noWifiDownload);
		      SharedPreferences.Editor editor = pre.edit();
		      editor.putBoolean(DownloadManager.KEY_NO_WIFI_DOWNLOAD, noWifiDownload);
		      editor.commit();
		      dismiss();
	   }else if(v==wifiNoDown){
		    boolean noWifiDownload = false;
		    apkDownloadMag.setDownloadImmediately(noWifiDownload);
		    SharedPreferences.Editor editor = pre.edit();
		    editor.putBoolean(DownloadManager.KEY_NO_WIFI_DOWNLOAD, noWifiDownload);
		    editor.commit();
		    dismiss();
	   }
   }
   
   @Override
   public boolean onKeyDown(int keyCode,KeyEvent event){
	   boolean result=false;
	   // Back dismisses the dialog and reports the key as handled; other keys go to the default
	   // handling.
	   if(keyCode == KeyEvent.KEYCODE_BACK){
		   dismiss();
		   result=true;
	   }else{
		   result=super.onKeyDown(keyCode, event);
	   }
	   return result;
   }
	

}
