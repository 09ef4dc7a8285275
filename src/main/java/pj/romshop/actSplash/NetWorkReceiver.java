package pj.romshop.actSplash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import pj.romshop.util.Const;

/**
 * Use to check network state 
 */
public class NetWorkReceiver extends BroadcastReceiver{
	private Handler handler;
	public NetWorkReceiver(Handler handler){
		this.handler = handler;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// Only a connection reaching an active state sends HASNETWORK. Disconnect broadcasts are
		// ignored, and several broadcasts can each send it.
		if(net!=null){
			handler.sendEmptyMessage(Const.HASNETWORK);
		}
	}

}
