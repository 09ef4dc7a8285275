/*
 * Base screen that other activities extend to share app access, message handling and the bottom
 * buttons. onCreate fetches the application object and a Handler that calls back into this class.
 * Subclasses call initSlidingDrawer after setting their layout so that the search and manage
 * buttons route to their screens. Network and server error callbacks from JSON loading become
 * handler messages, which show toasts on the UI thread.
 */
package pj.romshop.clientbase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.observer.JsonInflater;
import pj.romshop.ui.diaHintCantGoin;
import pj.romshop.util.Const;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;

public class PJActivity extends Activity implements View.OnClickListener,JsonInflater , Handler.Callback
{
	private BroadcastReceiver receiver;
	protected Handler handler;
	protected SoftApplication app;

	protected RadioButton searchButton;
	protected RadioButton manageButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (SoftApplication) this.getApplication();
		// A Handler built with only a callback binds to the looper of the thread running onCreate,
		// the UI thread, so messages sent from any thread reach handleMessage there.
		handler = new Handler(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Checked on each resume, so activities still on the back stack close once the application
		// asks to exit.
		if (app.need2exit())
			finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (receiver != null)
			this.unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v)
	{
		if (v == searchButton)
		{
			// While this flag is set, search does not open; a dialog appears instead, a restart
			// prompt if a network is now present and a hint if not.
			if (app.getNoCacheAndNetWork())
			{
				if (NetworkTool.hasNetwork(this))
				{
					diaHintCantGoin dia = new diaHintCantGoin(this, this, diaHintCantGoin.RESTARTING,
							this.getString(R.string.restart));
					dia.show();
				} else
				{
					diaHintCantGoin dia = new diaHintCantGoin(this, this, diaHintCantGoin.HINT,
							this.getString(R.string.cantgoinsoftgame));
					dia.show();
				}
			} else
			{
				Intent intent = new Intent();
				intent.setClass(this, ActSearch.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);

				// This screen finishes right after starting the next one, and the zero transition
				// stops the exit animation, so switching screens with FLAG_ACTIVITY_NO_ANIMATION
				// looks instant.
				this.finish();
				this.overridePendingTransition(0, 0);
			}
		} else if (v == manageButton)
		{
			Intent intent = new Intent();
			intent.setClass(PJActivity.this, ActDownload.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);

			this.finish();
			this.overridePendingTransition(0, 0);
		}
	}

	protected final void initSlidingDrawer(ActType actType)
	{
		// Must run after the subclass sets a layout containing btnSearch and btnManager, or
		// findViewById returns null and setOnClickListener throws.
		searchButton = (RadioButton) findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(this);
		manageButton = (RadioButton) findViewById(R.id.btnManager);
		manageButton.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true tells the system the key was handled; back and menu are kept here, and
		// other keys go to the default handling.
		boolean flag = true;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// back key is consumed
			break;
		case KeyEvent.KEYCODE_MENU:
			updateSlidingDrawerStatus();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	private void updateSlidingDrawerStatus()
	{
	}

	@Override
	public void inflateByJson(int actionId, String strJson, int what)
	{
		// Any other actionId does nothing here.
		if (actionId == TYPE_NETWORK_ERROR)
		{
			handler.sendEmptyMessage(Const.NETWORK_ERROR);
		} else if (actionId == TYPE_SERVER_ERROR)
		{
			handler.sendEmptyMessage(Const.SERVER_ERROR);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case Const.NETWORK_ERROR:
			Tools.showToast(this, this.getString(R.string.networkError));
			break;
		case Const.SERVER_ERROR:
			Tools.showToast(this, this.getString(R.string.serverError));
			break;
		}
		// Returns true for every message, unknown ones included, so the Handler's own
		// handleMessage never runs.
		return true;
	}
}
