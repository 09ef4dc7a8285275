/*
 * Shows the ROMs available for the phone model as a list or a grid, and pages through them from
 * the server. It also lets the user change the sort, order and range filters, start or restart ROM
 * downloads, and see an update prompt on the first run. Data comes in two ways. On one,
 * inflateData reads the cached "rom_list" JSON on a background thread. On the other, URLDataThread
 * requests report back through inflateByJson with a request code. Both only set fields such as
 * vecRomBean, page and total_page and then post a code to the handler, which does every view
 * update. Because of that, initView must build the handler before inflateData or any request
 * starts.
 */
package pj.romshop.romlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.bean.CacheBean;
import pj.romshop.bean.SortBean;
import pj.romshop.clientbase.PJActivity;
import pj.romshop.db.DownloadBean;
import pj.romshop.facList.ActFacList;
import pj.romshop.observer.CacheListener;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.romdetail.ActRomDetail;
import pj.romshop.ui.AskDownloadAgainDialog;
import pj.romshop.ui.CategoryWindow;
import pj.romshop.ui.ExitDialog;
import pj.romshop.ui.ListInnerButton;
import pj.romshop.ui.UpdateDialog;
import pj.romshop.util.Const;
import pj.romshop.util.DataCacher;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;
import pj.romshop.util.URLDataThread;
import pj.romshop.util.URLImageManager;

/**
 * The interfaces route cache arrivals, item taps, view clicks, download events and dialog buttons
 * back into this one activity, which keeps all screen state in its fields.
 */
public class ActRomlist extends PJActivity implements							
CacheListener,AdapterView.OnItemClickListener,View.OnClickListener,DownloadObserver,DialogInterface.OnClickListener{
	/*----------------------successType-------------------------------------*/
	private static final int NETWORK_ERROR=1;
	private static final int SERVER_ERROR=2;
	private static final int SUCCESS=3;
	private static final int SUCCESS_RETURN_CHECK_VERSION=4;
	/**
	 * The last three codes are handed to URLDataThread as the request's what and come back to
	 * inflateByJson to tell a filter query, a next-page load and the version check apart.
	 * NETWORK_ERROR, SERVER_ERROR and SUCCESS are matched against its type argument instead. These
	 * codes never reach the handler, so sharing 1013 with a handler code does not clash.
	 */
	private static final int SUCCESS_ROM_LIST=201;
	private static final int SUCCESS_ROM_LIST_LOADING_MORE=1013;

	/**
	 * Number of ROMs asked for per request, sent with both filter queries and next-page loads.
	 */
	private static final int PAGE_SIZE=6;

	/*----------------------handler what-------------------------------------*/
	private static final int HANDLER_UPDATE_FILELOADINGPRO=1;
	/**
	 * The handler also switches on Const.ACT$DOWNLOAD_REFRESH and Const.DOWNLOAD_AGAIN. A new code
	 * here must differ from those, since duplicate case labels do not compile.
	 */
	private static final int HANDLER_ERROR_NETWORK=1023;
	private static final int HANDLER_ERROR_SERVER = 1024;
	private static final int HANDLER_GOT_DATA = 1012;
	private static final int HANDLER_UPDATE = 4;
	private static final int HANDLER_BROWSER = 7;
	private static final int HANDLER_ERROR_NO_DATA_RETURN = 1014;
	private static final int HANDLER_GOT_DATA_WHILE_LOADING_MORE_DATA = 1013;
	private static final int HANDLER_GOT_DETAIL_OF_ROM = 1015;
	/*-------------------------handle what end-------------------------------------*/
	/*-----------------------index related-----------------------------------------*/
	private int total_rom = 0;  //总rom数量
	/**
	 * Taken from each reply. Once page reaches it, the list footer and the grid's "more" text are
	 * hidden.
	 */
	private int total_page;  //总页数
	/**
	 * Reset to 1 when a filter is picked, and advanced only in inflateByJson after a next page
	 * arrives.
	 */
	private int page = 1;     //当前页
	/*-----------------------index related end-------------------------------------*/
	/*----------------------common field--------------------------------------------*/
	private DataCacher dataCacher;
	private DownloadManager romDownloadMag;
	private String modelName;
	private	TextView txtModel;//显示手机机型的text
	private TextView txtDownLoadTimes;//热门ROM下载次数
	private TextView txtRomVersion;
	private TextView txtROMSupport;//显示ROM支持情况的text
	private ListView romList;//显示Rom列表的ListView
	private View btnList,btnGrid;
	/**
	 * Replaced by a new Vector on each cache read, filter reply or loaded page rather than changed
	 * in place. It can be written on a background thread, and the adapters see the new vector only
	 * when the handler passes it to them.
	 */
	private Vector<RomBean> vecRomBean;
	private Handler handler;//处理处理接收的消息
	private View footView,footMore,footLoading;//异步加载时LISTVIEW的标志
	/**
	 * Keeps removeFooterView and addFooterView paired, so the footer is never added to the list
	 * twice.
	 */
	private boolean isFooterRemoved;//标志异步加载的view是否已经被移除
	private ProgressBar proBar;//正在加载图标
	private LayoutInflater inflater = null;//layout工具类
	/*-------------------------common field end----------------------------------------*/
	
	/*------------------------visit from internet-----------------------------------------------------------------------------*/
		private String lvdou_path;//页面加载完成时，返回的呗道求ROM的下载地址
		/**
		 * These fields are filled only from the cached JSON in inflateData and shown by
		 * HANDLER_GOT_DATA.
		 */
		private String hotDownloadCount;//热门ROM的下载数量
		private String hotRomName;//热门ROM名称
		private String revice_support;//手机ROM的可以支持的版本
		private String dev_img; //手机对应的图片url地址
	/*------------------------visit from internet end-----------------------------------------------------------------------------*/
	
	/*-------------Action Bottom------------------*/
		private RadioButton btnModel,btnSearch,btnManager;			
	/*----------Action Bottom End----------------*/
		
	/*-------------------------romlist sort ,order, and range------------------------*/
		private Button btnSort;
		private Button btnOrder;
		private Button btnRange;
		/**
		 * The three ids are the sortid values sent as query parameters. selectedRomSort,
		 * selectedRomOrder and selectedRomRange are positions in the vectors, used to mark the
		 * current choice in CategoryWindow.
		 */
		private int selectRomSortId;
		private int selectRomOrderId;
		private int selectRomRangeId;
		/**
		 * Names of the last picked entries, used only to label the buttons.
		 */
		private String txtSelectedRomRange;
		private String txtSelectedRomOrder;
		private String txtSelectedRomSort;
		private Vector<SortBean> vecRomSort; 
		private Vector<SortBean> vecRomOrder;
		private Vector<SortBean> vecRomRange;
	/*-------------------------romlist sort ,order, and range end------------------------*/
		
	/*-----------------------romGrid view field-----------------------------------------------*/
	private GridView romGridView;
	/**
	 * Remembered so that HANDLER_GOT_DATA_WHILE_LOADING_MORE_DATA shows the grid's "more" text
	 * only while the grid is the visible mode.
	 */
	private boolean isListView = true;
	private romGridAdapter gridAdapter;
	/**
	 * The list button tapped last. DOWNLOAD_AGAIN reads its RomBean tag and
	 * refreshLastDownloadButton restyles it, so it is set before the ask-again dialog can send
	 * that code.
	 */
	private ListInnerButton lastDownloadButton;
	private TextView txtGridMoreView;
	private romlistAdapter romAdapter;//显示ROM列表时的Adapter
	/**
	 * The row picked in onItemClick, read back when HANDLER_GOT_DETAIL_OF_ROM runs.
	 */
	private RomBean detailBean;
	/**
	 * Default positions into the sort, order and range vectors. initView reads their sortid
	 * values, so the order vector needs at least three entries.
	 */
	private int selectedRomSort = 0;
	private int selectedRomOrder = 2;
	private int selectedRomRange = 1;
	private String upgradeUrl;//升级路径
	/**
	 * Kept so that repeated taps without a network raise no second hint dialog while one is
	 * showing.
	 */
	private AlertDialog dialogHint;
	private TextView btnChangeModel;
	private ImageView devImgView;
	/*-----------------------romGrid view field End-------------------------------------------*/
	/*------------------------------exit Field---------------------------------------*/
	private ExitDialog exitDialog;//退出对话框
	/*------------------------------exit Field End---------------------------------------*/


	private SoftApplication application;
	/**
	 * Rebuilt on every popup with the vector and current position of the button that opened it.
	 */
	private CategoryWindow categoryWindow;
	

	/**
	 * Order matters here. The shared preferences are loaded before createShortCut reads them, and
	 * initView creates the handler that inflateData's thread posts to. The version check runs only
	 * while the application reports a first run, and the flag is cleared at once so a later create
	 * skips it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_rom_list);
		application = (SoftApplication)this.getApplication();
		romDownloadMag = application.getDownloadManager(this, DownloadManager.ROM_FOLDER);
		dataCacher = application.getDataCacher(this, null);
		inflater = getLayoutInflater();
		pre = getSharedPreferences(SoftApplication.SHAREDPREFERENCE, MODE_PRIVATE);
		createShortCut();
		initView();
		inflateData();
		if(application.getIsFirstRun()){
			HashMap<String, String> map = application.getKaShuaUrlParams();
			String url = Tools.getUrl(Tools.URL_VERSION, map);
			URLDataThread thread = new URLDataThread(this, this, url, SUCCESS_RETURN_CHECK_VERSION);
			thread.start();
			application.setIsFirstRun(false);
		}
	}
	/**
	 * Preference key and its three stored values. A missing key counts as noask.
	 */
	public static final String SHORTCUT = "shortcut";
	public static final String SHORTCUT_NOASK = "noask";
	public static final String SHORTCUT_AGREE = "agree";
	public static final String SHORTCUT_REFUSE = "refuse";
	private SharedPreferences pre;
	/**
	 * Shows the shortcut prompt only while the stored status is noask. Either button stores agree
	 * or refuse, so the prompt does not come back once one is tapped. Only agree creates the
	 * shortcut.
	 */
	private void createShortCut() {
		String status = pre.getString(SHORTCUT, SHORTCUT_NOASK);
		if(SHORTCUT_NOASK.equals(status)){
			final Dialog shortcutDialog = new Dialog(this, R.style.theme_newPanel);
			shortcutDialog.setContentView(R.layout.other_exitdialog);
			Button btnConfirm = (Button) shortcutDialog.findViewById(R.id.other_exitDialog_confirmBtn);
			btnConfirm.setText(getString(R.string.btnYes));
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shortcutDialog.dismiss();
					SharedPreferences.Editor editor = pre.edit();
					editor.putString(SHORTCUT, SHORTCUT_AGREE);
					editor.commit();
					Tools.addShortcut(ActRomlist.this, getPackageName());//创建快捷方式
				}
			});
			Button btnCancel = (Button) shortcutDialog.findViewById(R.id.other_exitDialog_cancelBtn);
			btnCancel.setText(getString(R.string.btnNO));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(shortcutDialog.isShowing()){
						shortcutDialog.dismiss();
					}
					SharedPreferences.Editor editor = pre.edit();
					editor.putString(SHORTCUT, SHORTCUT_REFUSE);
					editor.commit();
				}
			});
			TextView txtHint = (TextView) shortcutDialog.findViewById(R.id.act_welcome_dialog_hintText);
			txtHint.setText(getString(R.string.createShortcut));
			shortcutDialog.show();
		}
	}
	/**
	 * Builds the handler first, because the adapters created below are handed it. The list,
	 * footer, filter buttons, grid and header views are then bound, all starting in list mode with
	 * the spinner showing.
	 */
	private void initView() {
		
		/*-------------------------listener------------------------*/
				handler = new Handler(){
					public void handleMessage(Message msg) {
						switch (msg.what) {
						// Refreshes both adapters for any message with this code. The device image
						// is set only when msg.obj is that view.
						case HANDLER_UPDATE_FILELOADINGPRO:
							romAdapter.notifyDataSetChanged();
							gridAdapter.notifyDataSetChanged();
							// The device image is matched by the URL HANDLER_GOT_DATA left in its tag.
							if(msg.obj==devImgView && devImgView.getTag()!=null){
								devImgView.setImageBitmap(application.getURLImageManager(ActRomlist.this, null).isUrlLoaded((String) devImgView.getTag(), true));
							}
							break;
						// Hands the whole list to the application before the detail screen starts.
						// detailBean fills the intent with the chosen ROM.
						case HANDLER_GOT_DETAIL_OF_ROM:
							application.setRomBean(vecRomBean);
							Intent intent = new Intent(ActRomlist.this, ActRomDetail.class);
							detailBean.inflateIntent(intent);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
							break;
						// Runs after a cache read. inflateData put a new vector in vecRomBean, so
						// both adapters are rebuilt on it and the list divider is set again.
						case HANDLER_GOT_DATA: {
							if(hotRomName!=null){
								txtDownLoadTimes.setText(getString(R.string.downtimes,hotDownloadCount,URLDecoder.decode(hotRomName)));
							}          
							if(revice_support!=null)
								txtRomVersion.setText(getString(R.string.rom_version_text,Build.VERSION.RELEASE,revice_support));
							if(modelName!=null)
								txtModel.setText(modelName);
							else
								txtModel.setText(android.os.Build.MODEL);
							
							romAdapter = new romlistAdapter(ActRomlist.this,vecRomBean,handler,ActRomlist.this,ActRomlist.this);
							
							gridAdapter = new romGridAdapter(ActRomlist.this, handler,vecRomBean);
							romGridView.setAdapter(gridAdapter);
							
							romList.setAdapter(romAdapter);
							romList.setDivider(getResources().getDrawable(R.drawable.list_line));
							
							romAdapter.notifyDataSetChanged();
							proBar.setVisibility(View.GONE);
							
							// A negative or missing count from the JSON is shown as 0 in the
							// support label.
							if(total_rom<1){
								total_rom=0;
							}
														
							// A bitmap already held by the image manager is shown at once and the
							// tag cleared. Otherwise a placeholder shows, the tag keeps dev_img,
							// and loadImg fetches it with this handler.
							URLImageManager urlImgMag = application.getURLImageManager(ActRomlist.this, null);
							Bitmap bitmap = urlImgMag.isUrlLoaded(dev_img, true);
							if(bitmap!=null){
								devImgView.setTag(null);
								devImgView.setImageBitmap(bitmap);
							}else{
								devImgView.setTag(dev_img);
								devImgView.setImageResource(R.drawable.default_model);
								urlImgMag.loadImg(dev_img, devImgView,handler,ActRomlist.this);
							}
							
							txtROMSupport.setText(getString(R.string.romSupportWord, total_rom));
							// For example, a cached reply with total_page 1 leaves page at 1, so
							// the footer is removed and the grid text hidden because no second
							// page exists.
							if(page>=total_page){
								footMore.setVisibility(View.GONE);
								footLoading.setVisibility(View.GONE);
								footView.setVisibility(View.GONE);
								romList.removeFooterView(footView);
								isFooterRemoved = true;
								txtGridMoreView.setVisibility(View.GONE);
							}
							TextView txtNoRomHint = (TextView) findViewById(R.id.noRomTxt);
							if(vecRomBean.size()==0){
								txtNoRomHint.setVisibility(View.VISIBLE);
							}else{
								txtNoRomHint.setVisibility(View.GONE);
							}
							break;
						}
						// Also used for filter replies, where page has been reset to 1. For
						// example, page 1 of total_page 4 shows the "more" footer again and
						// re-adds it if an earlier last page had removed it.
						case HANDLER_GOT_DATA_WHILE_LOADING_MORE_DATA: {
							if(page>=total_page){
								footMore.setVisibility(View.GONE);
								footLoading.setVisibility(View.GONE);
								footView.setVisibility(View.GONE);
								romList.removeFooterView(footView);
								isFooterRemoved = true;
								txtGridMoreView.setVisibility(View.GONE);
							}else{
								footMore.setVisibility(View.VISIBLE);
								footView.setVisibility(View.VISIBLE);
								footLoading.setVisibility(View.INVISIBLE);
								if(isFooterRemoved){
									isFooterRemoved = false;
									romList.addFooterView(footView);
								}
								if(!isListView){
									txtGridMoreView.setVisibility(View.VISIBLE);
									txtGridMoreView.setText(R.string.fetchMore);
								}
							}
							TextView txtNoRomHint = (TextView) findViewById(R.id.noRomTxt);
							if(vecRomBean.size()==0){
								txtNoRomHint.setVisibility(View.VISIBLE);
							}else{
								txtNoRomHint.setVisibility(View.GONE);
							}
							proBar.setVisibility(View.GONE);
							// A fresh filter query or a loaded page puts a new Vector in
							// vecRomBean, so both adapters must be pointed at it again before the
							// refresh.
							romAdapter.setVecRomBean(vecRomBean);
							romAdapter.notifyDataSetChanged();
							
							gridAdapter.setVecRomBean(vecRomBean);
							gridAdapter.notifyDataSetChanged();
							
							break;
						}
						// The server answered but with a code other than 1. page is unchanged, so
						// tapping "more" asks for the same page again.
						case HANDLER_ERROR_NO_DATA_RETURN:
							Tools.showToast(ActRomlist.this, getString(R.string.no_rom_list));
							proBar.setVisibility(View.GONE);
							showMoreAgain();
							break;
						
						// Sent by loadingFile when a download completes, so the rows redraw their
						// download state.
						case Const.ACT$DOWNLOAD_REFRESH:
							romAdapter.setVecRomBean(vecRomBean);
							romAdapter.notifyDataSetChanged();
							break;
							
						// Restarts the download already recorded for the ROM on
						// lastDownloadButton, reusing its DownloadBean. rom_id must be numeric
						// text for Long.parseLong.
						case Const.DOWNLOAD_AGAIN://从头开始下载ROM
							RomBean romBean = (RomBean) lastDownloadButton.getTag();
							DownloadBean downBean = romDownloadMag.isLoaded(Long.parseLong(romBean.rom_id));
							romDownloadMag.reloadDownloadBean(downBean, DownloadManager.ROM_FOLDER,Const.ZIP);
							Tools.showToast(ActRomlist.this, getString(R.string.downloadTaskHint));
							refreshLastDownloadButton();
							break;
							
						// Opens upgradeUrl in a browser. Any exception, such as no app able to
						// view the address, shows a toast instead.
						case HANDLER_BROWSER:
							try {
								Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(upgradeUrl));
								startActivity(it);
							} catch (Exception e) {
								Tools.showToast(ActRomlist.this, getString(R.string.no_browers));
							}
							break;
							
						// The update dialog gets this handler, which is how HANDLER_BROWSER is
						// reached.
						case HANDLER_UPDATE://检测升级
							UpdateDialog dia = new UpdateDialog(ActRomlist.this, handler);
							dia.show();
							break;
						// Network and server errors hide the spinner and reset the footer, just as
						// an empty reply does.
						case HANDLER_ERROR_NETWORK:
							Tools.showToast(ActRomlist.this, getString(R.string.networkError));
							proBar.setVisibility(View.GONE);
							showMoreAgain();
							break;
						case HANDLER_ERROR_SERVER:
							Tools.showToast(ActRomlist.this, getString(R.string.serverError));
							proBar.setVisibility(View.GONE);
							showMoreAgain();
							break;
						default:
							break;
						}
						super.handleMessage(msg);
					}
				};
		/*-----------------------listener end---------------------------*/
		
		/*-------------------ROM Support Label---------------------------*/
		txtROMSupport = (TextView)findViewById(R.id.txtROMSupport);
		/*-------------------ROM support label end---------------------------*/
		
		/*--------------------ProgressBar---------------------------------*/
		proBar = (ProgressBar) findViewById(R.id.dialog);
		// Showing from the start means footer and grid "more" taps are ignored until the first
		// data or error hides it, because both check its visibility.
		proBar.setVisibility(View.VISIBLE);
		/*--------------------ProgressBar end-----------------------------*/
		
		/*------------RomList View--------------------------------------*/
		
		romList = (ListView)findViewById(R.id.romListView);
		// An empty vector, so the list can be bound before any data arrives.
		vecRomBean = new Vector<RomBean>();
		romAdapter = new romlistAdapter(this,vecRomBean,handler,this,this);
		
		romList.setAdapter(romAdapter);
		romList.setOnItemClickListener(this);


			//添加FootView
			footView = inflater.inflate(R.layout.list_footview, null);
			footView.setBackgroundDrawable(Tools.newSelector(this, Const.COLOR_LISTITEM_NORMAL, Const.STATE_LISTITEM_PRESSED));
			footMore = footView.findViewById(R.id.footViewMore);
			footLoading = footView.findViewById(R.id.footViewLoading);
			footMore.setVisibility(View.VISIBLE);
			footLoading.setVisibility(View.INVISIBLE);
			romList.addFooterView(footView);
		

		
		txtModel = (TextView) findViewById(R.id.modelname);
		txtRomVersion= (TextView) findViewById(R.id.Rom_Version);
		txtDownLoadTimes = (TextView) findViewById(R.id.downloadtimes);
		
		
		btnList = findViewById(R.id.ListViewModel);
		btnGrid = findViewById(R.id.GridViewModel);
		btnList.setBackgroundResource(R.drawable.listview_selected);
		btnGrid.setBackgroundResource(R.drawable.gridview_normal);
		btnList.setOnClickListener(this);
		btnGrid.setOnClickListener(this);
		
		
		/*------------RomList View End-----------------------------------*/
		
		/*----------------------Action Bottom--------------------------------*/
		
		initActionBottom();
		
		
		/*----------------------Action Bottom End----------------------------*/
		
		
		/*----------------------Sort,Order And Range-------------------------*/
		vecRomSort = SortBean.createRomSortBean();
		vecRomOrder = SortBean.createRomOrderBean();
		vecRomRange = SortBean.createRangeBean();
		
		selectRomSortId =vecRomSort.elementAt(selectedRomSort).sortid;
		selectRomOrderId =vecRomOrder.elementAt(selectedRomOrder).sortid;
		selectRomRangeId =vecRomRange.elementAt(selectedRomRange).sortid;
		
		btnSort = (Button) findViewById(R.id.btnSort);
		btnSort.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_shoptop_normal, R.drawable.btn_shoptop_selected));
		btnSort.setOnClickListener(this);
		btnSort.setText(getString(R.string.txtRomSort, vecRomSort.elementAt(selectedRomSort).sortname));
		
		
		btnOrder = (Button) findViewById(R.id.btnOrder);
		btnOrder.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_shoptop_normal, R.drawable.btn_shoptop_selected));
		btnOrder.setOnClickListener(this);
		btnOrder.setText(getString(R.string.txtRomOrder, vecRomOrder.elementAt(selectedRomOrder).sortname));
		
		btnRange = (Button) findViewById(R.id.btnRange);
		btnRange.setBackgroundDrawable(Tools.newSelector(this,R.drawable.btn_shoptop_normal, R.drawable.btn_shoptop_selected));
		btnRange.setOnClickListener(this);
		btnRange.setText(getString(R.string.txtRomRange, vecRomRange.elementAt(selectedRomRange).sortname));
		if(selectRomOrderId==3){
			btnRange.setVisibility(View.VISIBLE);
		}else{
			btnRange.setVisibility(View.GONE);
		}
		
		
		/*----------------------Sort And Order End---------------------------*/
		
		/*----------------------romGridView Initial---------------------------*/		
		romGridView = (GridView) findViewById(R.id.romGridView);
		// Like the list's, the grid's adapter exists before any data arrives.
		gridAdapter = new romGridAdapter(this, handler, vecRomBean);
		romGridView.setAdapter(gridAdapter);
		romGridView.setOnItemClickListener(this);
		txtGridMoreView = (TextView) findViewById(R.id.gridFootView);
		txtGridMoreView.setText(R.string.fetchMore);
		txtGridMoreView.setOnClickListener(this);
		btnChangeModel = (TextView) findViewById(R.id.changeModel);
		
		// The spans give the text a link look. Taps reach onClick through the listener set below,
		// which opens the model list.
		String tmpStr = getString(R.string.changeModel);
		SpannableString ss = new SpannableString(tmpStr);
		ss.setSpan(new URLSpan(tmpStr), 0, tmpStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(0xFFCECDCD), 0, tmpStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		btnChangeModel.setText(ss);
		btnChangeModel.setTextColor(Color.BLACK);
		btnChangeModel.setOnClickListener(this);
		
		devImgView = (ImageView) findViewById(R.id.devImgView);
		
		/*----------------------romGridView Initial End---------------------------*/
		
		
	}
	
	/**
	 * The model tab is checked because this screen is that tab. The other two tabs replace it in
	 * onClick.
	 */
	private void initActionBottom(){
		btnModel = (RadioButton) findViewById(R.id.btnModel);
		btnModel.setOnClickListener(this);
		btnModel.setChecked(true);
		
		btnSearch = (RadioButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		
		btnManager = (RadioButton) findViewById(R.id.btnManager);
		btnManager.setOnClickListener(this);
	}
	
	/**
	 * Reads the cache on a new thread. When a copy exists, it is parsed into a fresh vector and
	 * fields, and HANDLER_GOT_DATA is posted. Either way, if that cache item is still being
	 * fetched, this activity is set as its listener so downloadCache runs this method again on
	 * arrival. With no cache and no fetch, the spinner stays.
	 */
	private void inflateData() {
		new Thread(){
			public void run() {
				// The key must match the C_ROM_LIST item checked in downloadCache.
				String jsonStr = dataCacher.getCacheContent(CacheBean.C_ROM_LIST);
				if(jsonStr!=null){
					// A fresh copy that arrives later through downloadCache replaces the list.
					vecRomBean = RomBean.inflateByJson(jsonStr, new Vector<RomBean>());
					total_page = RomBean.inflateTotalPageByJson(jsonStr);
					total_rom = RomBean.inflateAllRomNumByJson(jsonStr);
					revice_support = RomBean.getModelMostVersion(jsonStr);
					hotDownloadCount = RomBean.getHotRomDownloadCount(jsonStr);
					hotRomName = RomBean.getHotRomName(jsonStr);
					dev_img = RomBean.getDevImg(jsonStr);
					modelName = RomBean.getDevName(jsonStr);
					
					lvdou_path = RomBean.getLvDouDownloadPath(jsonStr);//呗道路径,主界面点击呗道首先赋值
					application.setLvdouPath(lvdou_path);
					
					handler.sendEmptyMessage(HANDLER_GOT_DATA);
				}
				CacheBean tmpBean = dataCacher.findCacheLoading(CacheBean.C_ROM_LIST);
				if(tmpBean!=null){
					tmpBean.resetListener(ActRomlist.this);
				}
			};
		}.start();		
		
	}
	
    /**
     * Both selector states use the downloading image, and the button is disabled so it cannot
     * start the same ROM twice.
     */
    private void refreshLastDownloadButton(){
		 lastDownloadButton.setBackgroundDrawable(Tools.newSelector(this, R.drawable.rom_downloading, R.drawable.rom_downloading));
		 lastDownloadButton.setClickable(false);
    }
	
	
	
	/*-------------------------------PopWindow---------------------------------*/
	private void showPopWindows(final View view){
		
		if(view==btnSort){
			categoryWindow = new CategoryWindow(this, vecRomSort, selectedRomSort);
		}else if(view==btnOrder){
			categoryWindow = new CategoryWindow(this, vecRomOrder, selectedRomOrder);
		}else if(view==btnRange){
			categoryWindow= new CategoryWindow(this, vecRomRange, selectedRomRange);
		}
		
		categoryWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// isClicked is true only when an entry was picked. It is cleared after every
				// dismiss, so closing the popup without a pick sends no query.
				if(CategoryWindow.isClicked){
					if(view==btnSort){
						selectedRomSort = CategoryWindow.selectedPosition;
						selectRomSortId = CategoryWindow.selectedId;
						txtSelectedRomSort = CategoryWindow.selectedName;
						btnSort.setText(getString(R.string.txtRomSort, txtSelectedRomSort));
					}else if(view==btnOrder){
						selectedRomOrder = CategoryWindow.selectedPosition;
						selectRomOrderId = CategoryWindow.selectedId;
						txtSelectedRomOrder = CategoryWindow.selectedName;
						btnOrder.setText(getString(R.string.txtRomOrder, txtSelectedRomOrder));
					}else if(view==btnRange){
						selectedRomRange = CategoryWindow.selectedPosition;
						selectRomRangeId = CategoryWindow.selectedId;
						txtSelectedRomRange = CategoryWindow.selectedName;
						btnRange.setText(getString(R.string.txtRomRange, txtSelectedRomRange));
					}
					if(selectRomOrderId==3){
						btnRange.setVisibility(View.VISIBLE);
					}else{
						btnRange.setVisibility(View.GONE);
					}
					// A pick asks again for page 1 with all three current ids, so the reply
					// replaces the list rather than adding to it.
					HashMap<String, String> map = application.getKaShuaUrlParams();
					page = 1;
					map.put(Const.PAGE, String.valueOf(page));
					map.put(Const.PAGESIZE, String.valueOf(PAGE_SIZE));
					map.put(Const.SORTBY, String.valueOf(selectRomSortId));
					map.put(Const.SCOPETYPE, String.valueOf(selectRomRangeId));
					map.put(Const.ORDERBY, String.valueOf(selectRomOrderId));
					String url = Tools.getUrl(Tools.URL_ROM_LIST, map);
					proBar.setVisibility(View.VISIBLE);
					URLDataThread thread = new URLDataThread(ActRomlist.this, ActRomlist.this, url, SUCCESS_ROM_LIST);
					thread.start();
				}
				CategoryWindow.isClicked = false;
			}
		});
		
		if(categoryWindow.isShowing()){
			categoryWindow.dismiss();
		}else{
			categoryWindow.showBelowView(view);
		}
	}
	/*------------------------------PopWindow End------------------------------*/
	
	/** After a failed load of more, the footer and the grid's "more" text ask for that page again. */
	private void showMoreAgain(){
		footMore.setVisibility(View.VISIBLE);
		footLoading.setVisibility(View.INVISIBLE);
		txtGridMoreView.setText(R.string.fetchMore);
	}

	/**
	 * Uses the current filter ids, so further pages continue the last chosen sort, order and
	 * range. The spinner it shows also marks a request as running for the tap checks.
	 */
	private void loadMoreData(){
		HashMap<String, String> map = application.getKaShuaUrlParams();
		// The URL asks for the page after page, which is advanced only once that page arrives. For
		// example, page 1 of total_page 3 requests page 2, and a failed request asks it again.
		map.put("page", String.valueOf(page+1));
		map.put("pagesize", String.valueOf(PAGE_SIZE));
		map.put(Const.SORTBY, String.valueOf(selectRomSortId));
		map.put(Const.SCOPETYPE, String.valueOf(selectRomRangeId));
		map.put(Const.ORDERBY, String.valueOf(selectRomOrderId));
		String url = Tools.getUrl(Tools.URL_ROM_LIST, map);
		URLDataThread thread = new URLDataThread(ActRomlist.this, ActRomlist.this, url, SUCCESS_ROM_LIST_LOADING_MORE);
		thread.start();
		proBar.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Dispatches on the clicked view's identity. Any ListInnerButton in the list rows starts or
	 * restarts a download.
	 */
	public void onClick(View view) {
		// List mode always hides the grid's "more" text. Grid mode shows it only while pages
		// remain.
		if(view==btnList){
			btnList.setBackgroundResource(R.drawable.listview_selected);
			btnGrid.setBackgroundResource(R.drawable.gridview_normal);
			romList.setVisibility(View.VISIBLE);
			romGridView.setVisibility(View.GONE);
			txtGridMoreView.setVisibility(View.GONE);
			isListView = true;
		}else if(view==txtGridMoreView){
			// The grid's "more" text only loads while pages remain and no list request runs (its
			// spinner shows).
			if(page<total_page && proBar.getVisibility()!=View.VISIBLE){
				txtGridMoreView.setText("loading...");
				loadMoreData();
			}
		}else if(view==btnGrid){
			btnList.setBackgroundResource(R.drawable.listview_normal);
			btnGrid.setBackgroundResource(R.drawable.gridview_selected);
			romList.setVisibility(View.GONE);
			romGridView.setVisibility(View.VISIBLE);
			if(page<total_page){
				txtGridMoreView.setVisibility(View.VISIBLE);
				txtGridMoreView.setText(R.string.fetchMore);
			}
			isListView = false;
		}else if(view == btnSearch){
			Intent intent = new Intent(ActRomlist.this, ActSearch.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}else if(view == btnManager){
			Intent intent = new Intent(ActRomlist.this, ActDownload.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}else if(view == btnSort){
			showPopWindows(btnSort);
		}else if(view == btnOrder){
			showPopWindows(btnOrder);
		}else if(view == btnRange){
			showPopWindows(btnRange);
		}else if(view == btnChangeModel){
			Intent intent = new Intent(ActRomlist.this, ActFacList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else if(view instanceof ListInnerButton){
			boolean networkResult = NetworkTool.hasNetwork(this);
			if(networkResult){
				boolean isMounted = Tools.hasSDCard();
				if(isMounted){
					lastDownloadButton = (ListInnerButton) view;
					final Object obj = lastDownloadButton.getTag();
					if(obj==null)
						return;
					if(obj instanceof RomBean){
						
						RomBean bean = (RomBean) view.getTag();
						DownloadBean dBean = romDownloadMag.isLoaded(Long.parseLong(bean.rom_id));
						// An existing download record leads to a confirm dialog, which goes
						// through DOWNLOAD_AGAIN. Otherwise a new .zip download starts in the ROM
						// folder.
						if(dBean!=null){
							AskDownloadAgainDialog dialog = new AskDownloadAgainDialog(ActRomlist.this, handler);
							dialog.show();
						}else{
							dBean = bean.transform2DownloadBean(bean,application);
							romDownloadMag.newDownloadRom(dBean, DownloadManager.ROM_FOLDER,Const.ZIP);
							refreshLastDownloadButton();
							Tools.showToast(this, getString(R.string.downloadTaskHint));
						}
					}
				}else{
					Tools.showToast(this, getString(R.string.no_sdcard));
				}
			}else{
				// A hint dialog is shown only when none exists or the last one is closed.
				if(dialogHint==null){
					showHintDialog(getString(R.string.noUserfulNetworkHint));
				}else if(!dialogHint.isShowing()){
					showHintDialog(getString(R.string.noUserfulNetworkHint));
				}
			}
		}
	}
	/**
	 * Not cancelable, so only its button closes it. The button is wired to the empty
	 * onClick(DialogInterface, int).
	 */
	private void showHintDialog(String hint) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint)
				.setMessage(hint)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ensure), this);
		dialogHint = builder.create();
		dialogHint.show();
	}
	/**
	 * The "rom_list" cache arrived after this screen opened: inflateData reads it now, with the
	 * model name, image and hot ROM fields.
	 */
	@Override
	public void downloadCache(int type, String item, File fileCache) {
		if(type == SUCCESS){
			if(item.equals(CacheBean.C_ROM_LIST)){
				inflateData();
			}
		}
	}

	
	/**
	 * Shared by the list and the grid. Without a network a tap does nothing at all. The list has
	 * no header views, so a row's position is its index in vecRomBean.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			boolean networkResult = NetworkTool.hasNetwork(this);
			if(networkResult){
				if(view==footView){
					// While a list request runs (its spinner shows), a tap asks for no other page.
					if(proBar.getVisibility()==View.VISIBLE)
						return;
					footMore.setVisibility(View.INVISIBLE);
					footLoading.setVisibility(View.VISIBLE);
					loadMoreData();
				}else{
					// On the list, the footer is the only item past the last vector index, and it
					// is handled above.
					detailBean = vecRomBean.elementAt(position);
					if(detailBean!=null){
						handler.sendEmptyMessage(HANDLER_GOT_DETAIL_OF_ROM);
					}
				}
			}
	}
	
	/**
	 * type reports how the request went, and what picks the branch. Only a JSON "code" of 1 counts
	 * as data.
	 */
	@Override
	public void inflateByJson(int type, String jsonStr, int what) {
		
		if(type==SUCCESS) {
			try {
				// A reply without "code", or one that is not JSON, throws here and is shown as a
				// server error.
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				if(what==SUCCESS_ROM_LIST_LOADING_MORE){ 
					if(code==1){
						// Loading more appends the next page to a copy of the vector, so the one
						// the adapters show changes only when the handler hands them the copy.
						// total_rom is not updated here, so the support label keeps the first count.
						vecRomBean = RomBean.inflateByJson(jsonStr, new Vector<RomBean>(vecRomBean));
						total_page = RomBean.inflateTotalPageByJson(jsonStr);
						page++;
						handler.sendEmptyMessage(HANDLER_GOT_DATA_WHILE_LOADING_MORE_DATA);
					}else{
						handler.sendEmptyMessage(HANDLER_ERROR_NO_DATA_RETURN);
					}
				}
				else if(what==SUCCESS_ROM_LIST){
					if(code==1){
						// A filter reply replaces the list with page 1 and takes the new
						// total_page.
						this.vecRomBean = new Vector<RomBean>();
						total_page = RomBean.inflateTotalPageByJson(jsonStr);
						vecRomBean = RomBean.inflateByJson(jsonStr, vecRomBean);
						// Shares the load-more message so the footer and grid text follow the new
						// total_page.
						handler.sendEmptyMessage(HANDLER_GOT_DATA_WHILE_LOADING_MORE_DATA);
					}else{
						handler.sendEmptyMessage(HANDLER_ERROR_NO_DATA_RETURN);
					}
				}else if(what==SUCCESS_RETURN_CHECK_VERSION){
					// The version check needs "result" with both "versionCode" and "apk_url".
					// Otherwise it ends without a message.
					if(code==1 && !obj.isNull("result")){
						JSONObject obj1 = obj.getJSONObject("result");
						if(!obj1.isNull("versionCode") && !obj1.isNull("apk_url")){
							int versionCode = obj1.getInt("versionCode");
							String app_url = obj1.getString("apk_url");
							// upgradeUrl is stored before HANDLER_UPDATE is sent, so
							// HANDLER_BROWSER from the update dialog opens this address.
							if(versionCode > application.getVersionCode()){
								upgradeUrl = app_url;
								int currentVersion = application.getVersionCode();
								if(currentVersion<versionCode){
									handler.sendEmptyMessage(HANDLER_UPDATE);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that can't be read is a server error.
				handler.sendEmptyMessage(HANDLER_ERROR_SERVER);
			}
		}
		else if(type == NETWORK_ERROR) {
			handler.sendEmptyMessage(HANDLER_ERROR_NETWORK);
		}
		else if(type == SERVER_ERROR) {
			handler.sendEmptyMessage(HANDLER_ERROR_SERVER);
		}
	}
	/**
	 * The exit dialog is created once and reused.
	 */
	private void showExitDialog() {
		if (exitDialog == null) {
			exitDialog = new ExitDialog(this);
		}
		exitDialog.show();
	}

    /**
     * Back shows the exit dialog instead of leaving. Returning true for every key means no key
     * event reaches the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
        }
        return true;
    }
	/**
	 * When the application asks to exit, this screen closes as it comes back. Otherwise the list
	 * redraws so download states changed elsewhere show.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(application.need2exit()){
			finish();
		}else if(romAdapter!=null){
			romAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * The refresh is posted instead of run here, so the adapter is touched only inside
	 * handleMessage.
	 */
	@Override
	public void loadingFile(DownloadBean downBean, int what) {
		// Only a completed download triggers a list refresh.
		if(what==COMPLETED){
			handler.sendEmptyMessage(Const.ACT$DOWNLOAD_REFRESH);
		}
	}
	@Override
	public boolean isShown(int type) {
		// Only DOWNLOAD_OBSERVER is reported as shown.
		if(type == Const.DOWNLOAD_OBSERVER)
			return true;
		return false;
	}
	/**
	 * The button for the hint dialog. AlertDialog closes itself on that button, so nothing else is
	 * needed here.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
