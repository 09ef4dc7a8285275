/*
 * Runs the download-management screen, which has two pages in a flipper. One page lists ROM
 * downloads in progress and finished, taken from the application's DownloadManager. The other
 * lists collection entries read from the database. While the screen is in front it attaches itself
 * as observer to each loading bean. Observer callbacks in loadingFile post a refresh message that
 * the handler turns into a list reload or repaint on the main thread. Clicks on inner buttons,
 * rows and dialog items start, pause, resume, reload or remove downloads through the shared
 * manager, and onResume and onPause re-attach and drop the observers.
 */
package pj.romshop.actDownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.util.LinkedList;
import java.util.Vector;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actSetting.ActSetting;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.db.CollectionBean;
import pj.romshop.db.DBHelper;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.observer.GestureObserver;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.romlist.RomBean;
import pj.romshop.ui.AskDownloadAgainDialog;
import pj.romshop.ui.AskDownloadLvDou;
import pj.romshop.ui.ExitDialog;
import pj.romshop.ui.ListInnerButton;
import pj.romshop.ui.diaHintCantGoin;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;

/**
 * 
 * 下载管理类
 * 
 */

public class ActDownload extends Activity implements AdapterView.OnItemClickListener,
		DownloadObserver, DialogInterface.OnClickListener, android.view.View.OnClickListener {
	public static final String NS = "ns";
	/** 当类型为此值时表示是从通知栏中进入到ActDownload的 */
	public static int FROM_NOTIFICATION_SOFT = 2;
	/** 当类型为此值时表示是从通知栏中进入到ActDownload的 */
	public static int FROM_NOTIFICATION_ROM = 1;

	/** 标注远程分组 */
	public static int REMOTE_ROM = 0;
	/** 标注本地分组 */
	public static int REMOTE_COLLECTION = 1;
	/** 当前分组标识 */
	private int type;
	/** 选择分组按钮：已下载 */
	private Button btnRom;
	/** 选择分组按钮：收藏 */
	private Button btnCollection;
	/** 远程下载列表 */
	private ListView romRemote;
	/** ROM收藏列表 */
	private ListView romCollection;



	/** 游戏信息远程列表条目的适配器 */
	private RemoteSoftAdapter romRemoteAdapter;
	/** 游戏收藏信息列表条目的适配器 */
	private romCollectionAdapter collectionAdapter;
	/** 处理下载游戏各个信息发生变化时的处理器 */
	private Handler handler;
	/** 视图滚动控制器 */
	private ViewFlipper contentFlipper;
	/** 屏幕手势观察者 */
	private GestureObserver gestureObserver;
	/** 数据库管理类 */
	private DBHelper dbHelper;
	/** 列表底部控件 */
	private LinearLayout footView;
	/** 退出对话框 */
	private Dialog exitDialog;
	/** 已下载列表 */
	private LinkedList<DownloadBean> listLoaded;
	/** 正在下载列表 */
	private LinkedList<DownloadBean> listLoading;

	/** 选中的下载游戏信息 */
	private DownloadBean selectedBean;
	/** 进度条 */
	private ProgressBar progressBar;
	/** 提示对话框 */
	private AlertDialog dialogHint;
	/** 下载管理器 */
	private DownloadManager romDownloadMag;

	/** 收藏游戏信息列表 */
	private Vector<CollectionBean> vecCollectionBean;
	/** 应用程序类 */
	private SoftApplication application;
	
	/** 正常退出标志 */
	private boolean isNormalExit;
	
	/**
	 * Bottom action-bar tabs; onClick compares the clicked view against each of them by identity
	 * to pick where to navigate.
	 */
	private RadioButton btnModel;
	private RadioButton btnSearch;
	private RadioButton btnManager;
	
	/**
	 * Set only in the collection branch of onClick, then read by the DOWNLOAD_AGAIN case and
	 * refreshLastDownloadButton, so both run only after a collection button has been clicked.
	 */
	private ListInnerButton lastDownloadButton;

	/**
	 * 安装广播接收器
	 */
	private BroadcastReceiver installBroadcastReceiver = new BroadcastReceiver() {
		/**
		 * 收到应用程序安装或替换的广播时，移除选中下载项的通知
		 * 
		 * @param intent
		 *            传递过来的值
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// selectedBean stays set from the last row click until a dialog choice clears it,
				// so only in that window does an install broadcast remove a notification.
				if (selectedBean != null) {
					application.removeNotifyDownload(selectedBean);
				}
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_act_download);

		application = (SoftApplication) getApplication();
		gestureObserver = new GestureObserver(this);
		// The ROM-folder manager is fetched and then set back on the application, so the
		// application holds the same manager this screen works on.
		romDownloadMag = application
				.getDownloadManager(this, DownloadManager.ROM_FOLDER);
		application.setDownloadManager(romDownloadMag);
		// Must run before the exit-flag check and before initViews, since both read listLoading
		// and listLoaded.
		getLoadList();

		// When the application's normal-exit flag is false, every entry still in the loading list
		// is marked paused so it can be resumed; the flag is then set true, so later creations of
		// this screen skip this step.
		if (!application.getIsNormalExit()) {
			if (listLoading.size() > 0) {
				changeDownloadState();
			}
			isNormalExit = true;
			application.setIsNormalExit(isNormalExit);
		}
		progressBar = (ProgressBar) findViewById(R.id.dialog);
		progressBar.setVisibility(View.INVISIBLE);
		
		// dbHelper must exist before initCollectionBeans, and vecCollectionBean before initViews
		// builds the collection adapter, so this order matters.
		dbHelper = new DBHelper(this, CollectionBean.TABLE);
		initCollectionBeans();
		
		initViews();

		// Package add and replace broadcasts carry a package: data URI, so the filter needs this
		// data scheme or it matches none of them.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");

		// Paired with unregisterReceiver in onDestroy.
		this.registerReceiver(installBroadcastReceiver, filter);
	}
	
	/**
	 * 获取所有收藏的游戏条目
	 */
	private void initCollectionBeans() {
		// The value from openDatabase is handed back to close, the same pattern used when a
		// collection entry is deleted.
		String current = dbHelper.openDatabase();
		vecCollectionBean = dbHelper.getAllCollectionBeans();
		dbHelper.close(current);
	}

	/**
	 * 将正在下载的游戏的状态设置为暂停状态 便于再次下载
	 */
	private void  changeDownloadState() {
		// Only taskState changes; the beans stay in the loading list.
		int size = listLoading.size();
		for (int i = 0; i < size; i++) {
			// STATE_INTERRUPTED is the paused state. The list-button handler resumes it with
			// goonDownloadBean.
			listLoading.get(i).taskState = DownloadBean.STATE_INTERRUPTED;
		}
	}

	/**
	 * 重新为正在下载的条目设置下载观察者
	 */
	private void resetDownloadObserver() {
		// Each bean's last-observer time is cleared before this activity is attached, the same
		// steps taken when a paused download is resumed from its list button.
		for (int i = 0, size = listLoading.size(); i < size; i++) {
			DownloadBean dBean = listLoading.get(i);
			dBean.clearLastObserverModifyTime();
			dBean.setDownloadObserver(this);
		}
	}
	
	/**
	 * Detaches this activity from every bean in the current loading list so no refresh messages
	 * are posted while the screen is paused; onResume attaches them again.
	 */
	private void clearDownloadObserver() {
		for (int i = 0, size = listLoading.size(); i < size; i++) {
			DownloadBean dBean = listLoading.get(i);			
			dBean.clearDownloadObserver(this);
		}
	}

	/**
	 * 当恢复到此Activity时的处理方法, 需要重新设定下载观察者
	 */
	@Override
	public void onResume() {
		super.onResume();
		// When need2exit reports true the activity just finishes; otherwise observers are attached
		// again and the list is rebuilt from the manager.
		if (application.need2exit()) {
			finish();
		} else {
			resetDownloadObserver();
			inflateRomRemote();
		}
	}
	
	/**
	 * 当此Activity进入后台后需要取消下载观察者
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Passing 0 and 0 turns off the transition animation when leaving.
		clearDownloadObserver();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * 在此Activity销毁后取消已注册的广播接收器
	 * @see installBroadcastReceiver
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(installBroadcastReceiver);
	}

	/**
	 * 从管理类中获取下载列表
	 */
	private void getLoadList() {
		// The loading list is also handed to the application, so it holds the same list this
		// screen shows.
		listLoading = romDownloadMag.getLoadingList();
		application.setRomListLoading(listLoading);
		listLoaded = romDownloadMag.getLoadedList();

	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// The handler must exist before the adapters are built, because both adapters and
		// loadingFile use it.
		handler = new Handler() {

			/**
			 * 处理下载游戏过程中的各个状态
			 */
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Const.ACT$DOWNLOAD_REFRESH: {
					// This message comes from loadingFile, with arg1 holding the reported event and
					// arg2 the bean's taskState. Only a completed download or a paused task
					// triggers a full reload of both lists. Other updates just repaint through the
					// notify below.
					if (msg.arg1 == COMPLETED || msg.arg2 == DownloadBean.STATE_INTERRUPTED) {
						getLoadList();
						romRemoteAdapter.clearLastNotifyTime();
						romRemoteAdapter.reSetData(listLoading, listLoaded);
						romRemoteAdapter.notifyDataSetChanged();//刷新listview

						collectionAdapter.setData(vecCollectionBean);
						collectionAdapter.notifyDataSetChanged();
					}
					// Runs for every refresh message, including progress-only updates that skip
					// the reload above.
					romRemoteAdapter.notifyDataSetChanged();
					break;
				}
				case Const.DOWNLOAD_AGAIN: {
					// The ROM id on the saved button's tag finds the existing download, which is
					// then reloaded into the ROM folder as a zip.
					RomBean bean = (RomBean) lastDownloadButton.getTag();

					DownloadBean downBean = romDownloadMag.isLoaded(Long
							.parseLong(bean.rom_id));
					romDownloadMag.reloadDownloadBean(downBean,
							DownloadManager.ROM_FOLDER, Const.ZIP);
					
					Tools.showToast(ActDownload.this, getString(R.string.downloadTaskHint));
					break;
				}
				case Const.NETWORK_ERROR: {
						Tools.showToast(ActDownload.this, getString(R.string.networkError));
					break;
				}
				case Const.SERVER_ERROR: {
					Tools.showToast(ActDownload.this, getString(R.string.serverError));
					break;
				}
				// startActivity throws when no activity handles the view intent, and the catch
				// turns that into a toast.
				case Const.DOWNLOAD_LVDOU: {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(application.getLvdouPath()));
						startActivity(intent);
					} catch (Exception e) {
						Tools.showToast(ActDownload.this, getString(R.string.no_browers));
						e.printStackTrace();
					}
				}
				}
			}
		};

		// Both bars and the flipper must be set up before the click below, because onClick uses
		// the tab buttons, the flipper and the remote adapter.
		initActionBar();
		initClassificationBar();
		initContentFlipper();
		
		// The click applies the ROM tab's selected style and loads its list. type starts at 0, so
		// switchByClick(0, 0) takes the left-slide branch.
		btnRom.performClick();
	}
	
	private void initActionBar() {
		btnModel = (RadioButton) findViewById(R.id.btnModel);
		btnModel.setOnClickListener(this);

		btnSearch = (RadioButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		
		btnManager = (RadioButton) findViewById(R.id.btnManager);
		btnManager.setOnClickListener(this);
		
		// Marks the manager tab as the current one in the action bar.
		btnManager.setChecked(true);
	}
	
	/**
	 * 初始化"已下载"和"收藏"选择按钮
	 */
	private void initClassificationBar() {
		btnRom = (Button) findViewById(R.id.btnRom);
		btnRom.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_top_normal, R.drawable.btn_top_selected));
		btnRom.setOnClickListener(this);
		btnRom.setText(getString(R.string.ROMManager, String.valueOf(0)));
		// Colors are ARGB ints: 0xff999999 is opaque grey for an unselected tab, and 0xffffffff in
		// onClick is opaque white for the selected one.
		btnRom.setTextColor(0xff999999);

		btnCollection = (Button) findViewById(R.id.btnCollection);
		btnCollection.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_top_normal, R.drawable.btn_top_selected));
		btnCollection.setOnClickListener(this);
		btnCollection.setText(R.string.addCollection);
		btnCollection.setTextColor(0xff999999);
		
		// The label count is loading plus finished entries; for example, 2 downloading and 3
		// finished show 5.
		btnRom.setText(getString(R.string.ROMManager, String.valueOf(listLoading.size()
				+ listLoaded.size())));
	}
	
	/**
	 * 初始化页面中的主要内容，包括滚动容器及需要滚动的视图
	 */
	private void initContentFlipper() {
		footView = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.list_footview, null);
		footView.setBackgroundDrawable(Tools.newSelector(this,
				Const.COLOR_LISTITEM_NORMAL, Const.STATE_LISTITEM_PRESSED));
		footView.removeViewAt(0);
		footView.findViewById(R.id.footViewLoading).setVisibility(View.VISIBLE);

		contentFlipper = (ViewFlipper) findViewById(R.id.contentFlipper);

		/**
		 * 已下载列表
		 */
		romRemoteAdapter = new RemoteSoftAdapter(this,
				this, handler, listLoading, listLoaded);
		romRemote = (ListView) findViewById(R.id.romRemote);
		romRemote.setAdapter(romRemoteAdapter);
		/**
		 * 强制刷新列表
		 */
		romRemoteAdapter.notifyDataSetChanged();
		// Both lists share the one GestureObserver as their touch listener.
		romRemote.setOnTouchListener(gestureObserver);
		romRemote.setOnItemClickListener(this);

		/**
		 * 收藏列表
		 */
		romCollection = (ListView) findViewById(R.id.romCollection);
		romCollection.setOnTouchListener(gestureObserver);
		collectionAdapter = new romCollectionAdapter(this, handler,
				vecCollectionBean, this, this);
		romCollection.setAdapter(collectionAdapter);
		romCollection.setOnItemClickListener(this);
	}

	/**
	 * 视图更新方法，它会检查当前下载列表的内容，并将其处于最新状态
	 */
	private void inflateRomRemote() {
		// Builds a new adapter over freshly fetched lists and keeps no data from the old adapter,
		// whereas the handler's refresh case resets the data of the existing adapter.
		getLoadList();
		
		btnRom.setText(getString(R.string.ROMManager, String.valueOf(listLoading.size()
				+ listLoaded.size())));
		romRemoteAdapter = new RemoteSoftAdapter(this,
				this, handler, listLoading, listLoaded);
		romRemote.setAdapter(romRemoteAdapter);
		romRemoteAdapter.notifyDataSetChanged();
	}

	/**
	 * 使用动画的视图切换
	 * 
	 * @param oldIdx
	 *            原来视图的索引
	 * @param newIdx
	 *            新视图的索引
	 */
	private void switchByClick(int oldIdx, int newIdx) {

		// Going from page 0 to 1 slides the new page in from the right; going from 1 to 0, or from
		// 0 to 0, slides it in from the left.
		if (oldIdx < newIdx) {
			contentFlipper.setInAnimation(application
					.getAnimation(R.anim.slide_in_right));
		} else {
			contentFlipper.setInAnimation(application
					.getAnimation(R.anim.slide_in_left));
		}
		contentFlipper.setDisplayedChild(newIdx);
	}

	/**
	 * 类型选择按钮点击事件处理器
	 */
	@Override
	public void onClick(View view) {
		// intent stays null on every path except the search one, which leaves it for the shared
		// launch at the end.
		Intent intent = null;
		if (view == btnSearch) {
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
				finish();	
				intent = new Intent(this, ActSearch.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			}
			
		} else if (view == btnModel) {
			intent = new Intent(this ,ActRomlist.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			
			startActivity(intent);
			overridePendingTransition(0, 0);
			// This branch launches and finishes on the spot, then nulls intent so the shared
			// launch below does not start the screen twice.
			finish();
			intent = null;
		} else if (view == btnRom) {
			btnRom.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_top_selected, R.drawable.btn_top_selected));
			btnRom.setTextColor(0xffffffff);
			btnCollection.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_top_normal, R.drawable.btn_top_selected));
			btnCollection.setTextColor(0xff999999);
			// switchByClick needs the old page index, so type is updated only after the call.
			switchByClick(type, REMOTE_ROM);
			type = REMOTE_ROM;
			inflateRomRemote();
		} else if (view == btnCollection){
			btnRom.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_top_normal, R.drawable.btn_top_selected));
			btnRom.setTextColor(0xff999999);
			btnCollection.setBackgroundDrawable(Tools.newSelector(this,
					R.drawable.btn_top_selected, R.drawable.btn_top_selected));
			btnCollection.setTextColor(0xffffffff);
			switchByClick(type, REMOTE_COLLECTION);
			type = REMOTE_COLLECTION;
		} else if (view instanceof ListInnerButton) {
			if (type == REMOTE_ROM) {
				// The inner button's parent row carries the DownloadBean as its tag.
				Object obj = ((RelativeLayout) view.getParent()).getTag();
				if (obj != null && obj instanceof DownloadBean) {
					DownloadBean bean = (DownloadBean) obj;
					
					// Completed, downloading and paused tasks act on a click. Other states do nothing.
					if (bean.taskState == DownloadBean.STATE_COMPLETED) {// 已下载完成
						if (Tools.checkGreenBeanisInstalled(this)) {
							Tools.startApplicationInNewProcess("pj.ishuaji", "pj.ishuaji.actSplash.ActSplash");
						} else {
							AskDownloadLvDou dialog = new AskDownloadLvDou(this,
									handler);
							dialog.show();
						}
					} else if (bean.taskState == DownloadBean.STATE_LOADING && bean.isEnableDownload()) {// 如果正在下载
						// In this branch a running task is only marked not enabled; nothing else
						// on the bean changes here.
						bean.setEnableDownload(false);
					} else if (bean.taskState == DownloadBean.STATE_INTERRUPTED) {

						if (Tools.hasSDCard()) {					
							// The bean is enabled and this activity attached as observer before
							// goonDownloadBean, so updates from the resumed task reach the
							// handler.
							bean.setEnableDownload(true);		
							bean.clearLastObserverModifyTime();
							bean.setDownloadObserver(this);
							// 断点重下
							romDownloadMag.goonDownloadBean(bean,
									DownloadManager.ROM_FOLDER, Const.ZIP);
						} else {
							Tools.showToast(this, getString(R.string.noSDcardHintWhenDownload));
						}
					}

				}
			} else if (type == REMOTE_COLLECTION) {
				if (NetworkTool.hasNetwork(this)) {
					if (Tools.hasSDCard()) {
						// The button is kept so DOWNLOAD_AGAIN, sent after a redownload
						// confirmation, can read its tag and so it can be greyed out once a task
						// starts.
						lastDownloadButton = (ListInnerButton) view;
						Object obj =  lastDownloadButton.getTag();
						
						if (obj != null && obj instanceof CollectionBean) {
							RomBean bean = (RomBean) view.getTag();
							
							// isLoaded looks up an existing download by ROM id: a hit asks whether
							// to download again, and a miss creates a new task.
							DownloadBean dBean = romDownloadMag
	                        .isLoaded(Long.parseLong(bean.rom_id));
	                        if (dBean != null) {
	                        	AskDownloadAgainDialog dialog = new AskDownloadAgainDialog(this, handler);
	                        	dialog.show();
	                        } else {
	                        	dBean = bean.transform2DownloadBean(bean, application);
	                        	romDownloadMag.newDownloadRom(dBean,
								DownloadManager.ROM_FOLDER, Const.ZIP);
	                        	dBean.setDownloadObserver(this);
	                        	
	                        	// The button is greyed, labelled as loading and made unclickable,
	                        	// so further clicks on it do nothing.
	                        	refreshLastDownloadButton();
	                        	Tools.showToast(this, getString(R.string.downloadTaskHint));
	                        }
						}
					} else {
						Tools.showToast(this, getString(R.string.no_sdcard));
					}
				} else {
					// A new hint dialog is built only when none exists or the last one is no
					// longer showing, so repeated clicks do not stack dialogs.
					if (dialogHint == null) {
						showHintDialog(getString(R.string.noUserfulNetworkHint));
					} else {
						if (!dialogHint.isShowing()) {
							showHintDialog(getString(R.string.noUserfulNetworkHint));	
						}
					}
				}
				
			}
		}
		// Shared launch for the search branch, with the transition animation turned off.
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		
	}

	private void showHintDialog(String hint) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The positive button reports which as BUTTON_POSITIVE (-1), which matches neither 0 nor 1
		// in onClick, so it only clears selectedBean and may rebuild the ROM list.
		builder.setTitle(R.string.hint).setMessage(hint).setCancelable(false)
				.setPositiveButton(getString(R.string.ensure), this);
		dialogHint = builder.create();
		dialogHint.show();
	}

	private void refreshLastDownloadButton() {
		// Both selector states use btn_normal, so the button looks the same pressed or not.
		lastDownloadButton.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_normal, R.drawable.btn_normal));
		lastDownloadButton.setText(R.string.loading);
		lastDownloadButton.setClickable(false);
	}
	
	/**
	 * 用户选择如何处理所下载的文件(目前包括删除和继续下载)
	 */
	@Override
	public void onClick(DialogInterface dlg, int which) {
		// which is the index chosen from the list shown by showActionDialog. With index 0, a
		// finished bean is removed with true and marked cancelled, while any other state is
		// removed with false. Index 1 always removes with true and marks the bean cancelled.
		if (which == 0) {
			if (selectedBean.taskState == DownloadBean.STATE_COMPLETED) {
				// 退出下载， 并删除文件
				romDownloadMag.removeBean(selectedBean, true,
						DownloadManager.ROM_FOLDER, Const.ZIP);
				selectedBean.setDownLoadCancel(false);
				selectedBean.taskState = DownloadBean.STATE_DOWNLOAD_CANCEL;
				application.removeNotifyDownload(selectedBean);
			} else {
				romDownloadMag.removeBean(selectedBean, false,
						DownloadManager.ROM_FOLDER, Const.ZIP);
				selectedBean.setDownLoadCancel(false);
				application.removeNotifyDownload(selectedBean);
			}
		} else if (which == 1) {
			// 退出下载， 并删除文件
			romDownloadMag.removeBean(selectedBean, true,
					DownloadManager.ROM_FOLDER, Const.ZIP);
			selectedBean.setDownLoadCancel(false);
			selectedBean.taskState = DownloadBean.STATE_DOWNLOAD_CANCEL;
			application.removeNotifyDownload(selectedBean);
		}
		// Cleared after every choice, so the install receiver no longer removes this bean's
		// notification.
		selectedBean = null;
		// The ROM list is rebuilt only when its page is showing.
		if (type == REMOTE_ROM) {
			inflateRomRemote();
		}
	}

	/**
	 * 列表项点击事件处理方法
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == romRemote) {
			// With n loading beans, bottleneck is n+1. For n = 2, positions 1 and 2 map to
			// listLoading 0 and 1, positions 0 and 3 give no bean, and position 4 maps to
			// listLoaded 0.
			int bottleneck = 0;
			DownloadBean bean = null;
			if (parent == romRemote) {
				bottleneck = listLoading.size() + 1;
			}
			if (position > bottleneck) {
				if (parent == romRemote) {
					bean = listLoaded.get(position - bottleneck - 1);
				}
				
			} else if (position < bottleneck && position > 0) {
				if (parent == romRemote) {
					bean = listLoading.get(position - 1);
				}
			}
			if (bean != null) {
				// Only finished or paused beans open the action dialog; rows that are still
				// downloading do nothing.
				if (bean.taskState == DownloadBean.STATE_COMPLETED
						|| bean.taskState == DownloadBean.STATE_INTERRUPTED) { // 显示下载操作选择列表
					selectedBean = bean;
					showActionDialog();
				}
			}
		} else if (parent == romCollection) {
			// The row position is used directly as the index into vecCollectionBean.
			showOperationDialog(position);
		}
	}
	
	private void showOperationDialog(final int position) {
		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.manipulation)
		.setItems(R.array.collectionSelection, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// The bean is read before it is removed from the vector so the database delete
					// can use it; the adapter is then told to redraw.
					CollectionBean bean = vecCollectionBean.get(position);
					
					String uuid = dbHelper.openDatabase();
					dbHelper.deleteCollectionBean(bean);
					dbHelper.close(uuid);
					
					vecCollectionBean.remove(position);
					collectionAdapter.notifyDataSetChanged();
				}
				
			}
		})
		.create();
		dialog.show();
	}
	
	/**
	 * 显示下载游戏的操作
	 */
	private void showActionDialog() {
		AlertDialog dialog;
		
		// A finished bean on the ROM page gets the romDownloadActions items; every other case gets
		// arrDownloadActions.
		if (type == REMOTE_ROM && selectedBean.taskState == DownloadBean.STATE_COMPLETED) {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.manipulation)
			.setItems(R.array.romDownloadActions, this).create();
		} else {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.manipulation)
			.setItems(R.array.arrDownloadActions, this).create();
		}
		dialog.show();
	}

	/**
	 * 下载状态改变时的处理方法
	 */
	@Override
	public void loadingFile(DownloadBean bean, int what) {
		// Posting through the handler runs the refresh on the thread that built it in initViews,
		// the main thread, whichever thread calls loadingFile.
		Message msg = new Message();
		msg.what = Const.ACT$DOWNLOAD_REFRESH;
		msg.arg1 = what;
		// The state is captured when the message is sent, so the handler's pause check sees the
		// state at that moment.
		msg.arg2 = bean.taskState;
		msg.obj = bean;

		handler.sendMessage(msg);
	}

	/**
	 * 判断当前类型是否为需要的类型
	 */
	@Override
	public boolean isShown(int observerType) {// 判断当前游戏类型
		// Accepts both the download and the APK observer types.
		return (observerType == Const.DOWNLOAD_OBSERVER || observerType == Const.APK_OBSERVER);
	}

	/**
	 * 按键事件重写，搜索键打开搜索页面，返回键弹出退出对话框
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Stays true for search, back and menu, so the default key handling, such as back closing
		// the activity, does not run for them.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(this, ActSearch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0,0);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent = new Intent(this, ActSetting.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra(ActSetting.TYPE, ActSetting.ACTDOWN);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void showExitDialog() {
		// The exit dialog is built once and reused; it is shown again only when it is not already
		// showing.
		if (exitDialog == null) {
			exitDialog = new ExitDialog(this, romDownloadMag);
			exitDialog.show();
		} else {
			if (!exitDialog.isShowing()) {
				exitDialog.show();

			}
		}
	}
}
