/*
 * Shows the device models of one factory as a tappable list and opens the ROM list of the model
 * that is tapped. onCreate builds the model-list URL from the application's parameters plus the
 * sortid extra, then starts a URLDataThread, which reports back through inflateByJson. That
 * callback parses the reply into devBean and posts a message code to the Handler, which builds the
 * rows and shows toasts. Tapping a row stores its name in sortName and posts another message,
 * which starts ActOtherDeviceRomlist. The three radio buttons switch to the model list, search or
 * download manager and close this screen.
 */
package pj.romshop.decList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.bean.SortBean;
import pj.romshop.observer.JsonInflater;
import pj.romshop.romlist.ActOtherDeviceRomlist;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.ui.diaHintCantGoin;
import pj.romshop.util.Const;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;
import pj.romshop.util.URLDataThread;

public class ActDevList extends Activity implements JsonInflater,View.OnClickListener{
	/**
	 * Extra key whose value is sent to the server as the sortid parameter.
	 */
	public static String SORTID="sortid";
	private Handler handler;
	private ProgressBar dialog;
	/**
	 * Filled by inflateByJson and read by initItemLayout once ACT$MODELLIST is posted.
	 */
	private Vector<SortBean> devBean;
	private LinearLayout layoutList;
	private View itemLayoutView[];
	private TextView txtItemName[];
	private TextView txtFac;
	/**
	 * Passed through URLDecoder.decode wherever it is shown or forwarded.
	 */
	private String fac_name;
	/**
	 * Set by a row click just before ACT$OTHERROM_LIST is posted.
	 */
	private String sortName;
	private SoftApplication application;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.l_dev_list);
		
		application=(SoftApplication) getApplication();
		String sortid=getIntent().getStringExtra(SORTID);		
		fac_name=getIntent().getStringExtra(ActOtherDeviceRomlist.FACTORY_NAME);
		
		
		HashMap<String,String> map=application.getKaShuaUrlParams();
		map.put("sortid", sortid);
		String url=Tools.getUrl(Tools.URL_MODEL_LIST, map);
		// Must run before the thread starts, so the handler exists before any reply can post to
		// it.
		initHandle$View();
		// The request code ACT$MODELLIST returns as "which" in inflateByJson, and the same code is
		// then posted to build the rows.
		URLDataThread thread=new URLDataThread(this,this,url,Const.ACT$MODELLIST);
		thread.start();
	}
	private void initHandle$View(){
		// Created on the main thread in onCreate, so handleMessage runs there and can touch views.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// ACT$MODELLIST_FAIL means a failed, unreadable or unasked-for reply, NETWORK_ERROR
				// a network failure, SERVER_ERROR a server failure, and ACT$OTHERROM_LIST a tapped
				// device.
				switch(msg.what){
				case Const.ACT$MODELLIST:
					initItemLayout();
					break;
				case Const.ACT$MODELLIST_FAIL:
					Tools.showToast(ActDevList.this, getString(R.string.list_error));
					// Only a failed list closes the screen; network and server errors show a toast
					// and leave the spinner up.
					finish();
					break;
				case Const.NETWORK_ERROR:
					Tools.showToast(ActDevList.this, getString(R.string.networkError));
					break;
				case Const.SERVER_ERROR:
					Tools.showToast(ActDevList.this, getString(R.string.serverError));
					break;
				case Const.ACT$OTHERROM_LIST:
					Intent intent=new Intent(ActDevList.this,ActOtherDeviceRomlist.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra(ActOtherDeviceRomlist.SORT_NAME,sortName);
					// The factory name is forwarded with the model name so the next screen
					// receives both.
					intent.putExtra(ActOtherDeviceRomlist.FACTORY_NAME, URLDecoder.decode(fac_name));
					startActivity(intent);
					overridePendingTransition(0,0);
					break;
				}
			}
		};
		layoutList=(LinearLayout)this.findViewById(R.id.listLayout);
		txtFac=(TextView)findViewById(R.id.txtFac);
		txtFac.setText(URLDecoder.decode(fac_name));
		dialog=(ProgressBar)findViewById(R.id.dialog);
		// Stays visible until initItemLayout hides it.
		dialog.setVisibility(View.VISIBLE);
		this.initActionBar();
	}
	private void initItemLayout(){
		
		// devBean is filled only when the reply had code 1, which is the only path that posts
		// ACT$MODELLIST.
		int size=devBean.size();
		// A row view and its name TextView are stored at the same index, one pair per model.
		txtItemName=new TextView[size];
		itemLayoutView=new View[size];
		for(int i=0;i<size;i++){
			// Final, so each click listener keeps its own row's bean.
			final SortBean tmpBean=devBean.elementAt(i);
			itemLayoutView[i]=this.getLayoutInflater().inflate(R.layout.fac_list_item, null);
			txtItemName[i]=(TextView) itemLayoutView[i].findViewById(R.id.itemFacName);
			// sortname was decoded once as the reply was read.
			txtItemName[i].setText(tmpBean.sortname);
			layoutList.addView(itemLayoutView[i]);
			itemLayoutView[i].setBackgroundDrawable(Tools.newSelector(this, R.drawable.device_normal, R.drawable.device_selected));
			itemLayoutView[i].setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The name is stored before posting ACT$OTHERROM_LIST because the handler reads
					// sortName, not the bean. A null name becomes "null".
					sortName=String.valueOf(tmpBean.sortname);
					handler.sendEmptyMessage(Const.ACT$OTHERROM_LIST);	
				}
				
			});
		}
		// Hidden only after all rows are added; an empty result leaves an empty list with the
		// spinner hidden.
		dialog.setVisibility(View.GONE);
	}
	
	private RadioButton btnModel, btnSearch, btnManager; 
	
	private void initActionBar() {
		btnModel = (RadioButton)findViewById(R.id.btnModel);
		btnModel.setOnClickListener(this);
		btnModel.setChecked(true);
		
		btnSearch = (RadioButton)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		
		btnManager = (RadioButton)findViewById(R.id.btnManager);
		btnManager.setOnClickListener(this);
	}
	@Override
	public void inflateByJson(int type, String string, int which) {
		// TYPE_OK carries a reply body. The error types carry only the failure kind.
		if(type==TYPE_OK){
			try {
				JSONObject obj=new JSONObject(string);
				// code is read before which is checked, so a reply without "code" fails through
				// JSONException. A missing "result" or "devname" fails the same way.
				int code=obj.getInt("code");
				if(which==Const.ACT$MODELLIST){
					if(code==1){
						devBean=new Vector<SortBean>();
						JSONArray arrayObj=obj.getJSONArray("result");
						for(int i=0;i<arrayObj.length();i++){
							JSONObject tmpObj=arrayObj.getJSONObject(i);
							SortBean bean=new SortBean();
							bean.sortname=URLDecoder.decode(tmpObj.getString("devname"));
							devBean.add(bean);
						}
						handler.sendEmptyMessage(Const.ACT$MODELLIST);
					}else{
						handler.sendEmptyMessage(Const.ACT$MODELLIST_FAIL);
					}
				}else{
					handler.sendEmptyMessage(Const.ACT$MODELLIST_FAIL);
				}
			}catch(JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(Const.ACT$MODELLIST_FAIL);
			}
		}else if(type==TYPE_NETWORK_ERROR){
			handler.sendEmptyMessage(Const.NETWORK_ERROR);
		}else if(type==TYPE_SERVER_ERROR){
			handler.sendEmptyMessage(Const.SERVER_ERROR);
		}
	}
	@Override
	public void onClick(View view) {
		
		if(view == btnSearch)
		{
			// Search opens only with a network; otherwise a hint dialog appears and this screen
			// stays.
			if (!NetworkTool.hasNetwork(this)) {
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
				Intent i = new Intent(this, ActSearch.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				overridePendingTransition(0,0);
				finish();
			}
		}
		else if(view == btnModel)
		{
			// Each tab switch starts its screen with no animation and finishes this one, so tab
			// screens do not stack.
			Intent intent = new Intent(this,ActRomlist.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0,0);
			finish();
		}
		else if(view == btnManager)
		{
			Intent intent = new Intent(this,ActDownload.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0,0);
			finish();
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();		
		// Checked on every resume, so returning here after the application enters its exit state
		// closes this screen at once.
		if(application.need2exit())
			this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res=false;
		// Back closes the screen with no transition and consumes the key; every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 		
			finish();
			overridePendingTransition(0, 0);
			res=true;
		}else{
			res=super.onKeyDown(keyCode, event);
		}
		return res;	
	}
	
	
}
