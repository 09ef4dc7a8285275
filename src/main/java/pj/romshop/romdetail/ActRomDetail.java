/*
 * Shows the detail screen for one ROM package and handles the download, rating, comment and
 * collection actions on it. onCreate reads intent extras into a fresh RomBean and starts the
 * detail request. Each URLDataThread reports back through inflateByJson, which parses the reply
 * into fields and posts a Const message code. The Handler built in initView then turns those
 * fields into views. Opening the comment tab chains requests: the score first, then comment pages
 * of five. The activity registers itself as the DownloadObserver of the matching DownloadBean
 * while resumed, and that bean drives the download button label.
 */
package pj.romshop.romdetail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.adapter.DetailAdapter;
import pj.romshop.bean.CommentBean;
import pj.romshop.bean.PointBean;
import pj.romshop.db.CollectionBean;
import pj.romshop.db.DBHelper;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.observer.JsonInflater;
import pj.romshop.romlist.RomBean;
import pj.romshop.ui.AskDownloadLvDou;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import pj.romshop.util.URLDataThread;
import pj.romshop.util.URLImageManager;

/**
 * ROM刷机包详情界面
 * 显示ROM刷机包的详细信息
 */
public class ActRomDetail extends Activity implements JsonInflater, View.OnClickListener, DownloadObserver,
		DialogInterface.OnClickListener{
	
	/**
	 * Key of a boolean intent extra. When it is true, the support label shows the
	 * other_rom_recommend text instead of the device model.
	 */
	public static String FROMSEARCH = "from_search";//是否为搜索跳转
	/**
	 * Counted on the plain text left after Html.fromHtml. For example, a 250-character description
	 * keeps its first 100 characters plus "... ...", and the full text stays in rom_detail for the
	 * expand toggle.
	 */
	public static final int MAX_CHAR = 100;//适当情况下详细描述只保留这么多个字符
	
	private TextView txtRomSort;//ROM的分类
	
	private ImageView romSmallView;//小图标
	private TextView txtRomName;//ROM名
	private TextView txtRomSize;//ROM大小
	private TextView txtRomVersion;//ROM版本
	private TextView txtRomUpdateTime;//ROM更新时间
	private TextView txtRomDownloadCount;//ROM下载量
	private TextView txtRomDetail;//ROM详细信息
	
	private Gallery romGallery;
	private Button btnDown;
	private ProgressBar proBar;//显示进度
	
	
	private URLImageManager urlImgMag;//图像处理
	private DownloadManager romDownloadMag;//下载的线程管理
	private DetailAdapter detailAdapter;//图像浏览条的Adapter
	private SoftApplication application;//全局
	/**
	 * Download task for this ROM, or null. inflateContent, the download click and the dialog click
	 * set it, and BUTTON_NEUTRAL clears it. isShown and the lifecycle observer calls depend on it
	 * being non-null.
	 */
	private DownloadBean dBean;
	/**
	 * Created in initView. It has to exist before any request or image load starts, because all
	 * replies and image refreshes are posted to it.
	 */
	private Handler handler;
	
	/**
	 * Width in pixels. Below 480, the score pillars are drawn at half width.
	 */
	private int display;//屏幕分辨率
	private boolean isFromSearch;
	private String rom_detail;//详细描述字符串
	/**
	 * One entry per img_gallery item of the detail reply, handed to DetailAdapter for the gallery.
	 */
	private String[] rom_img_path;//截图网址
	private String rom_download_count;//ROM刷机包下载量
	private String rom_version;//Rom版本
	private RomBean romBean;//ROM刷机包信息
	private DetailInfoBean infoBean;//ROM刷机包详细信息，评测用
	
	private EditText editComment;//用户输入评论信息
	private Button btnDetail;	//详情按钮
	private Button btnComment;	//评论按钮
	private RatingBar ratingBar;//评分条
	private Button btnDoComment;	//提交评论
	
	private View layoutDetail;	//刷机包详情布局
	private View layoutComment;	//刷机包评论布局
	
	private TextView txtPillarFive;	//评分条
	private TextView txtPillarFour;	//评分条
	private TextView txtPillarThree;	//评分条
	private TextView txtPillarTwo;	//评分条
	private TextView txtPillarOne;	//评分条
	
	private TextView txtPercentFive;	//评分参与比
	private TextView txtPercentFour;	//评分参与比
	private TextView txtPercentThree;	//评分参与比
	private TextView txtPercentTwo;	//评分参与比
	private TextView txtPercentOne;	//评分参与比
	
	private RatingBar userPointRatingBar;//用户评论的评分条
	private TextView txtUserPoint;	//用户评论的评分参与比
	private LinearLayout layoutCommentList;//用户评论的几条信息
	private TextView txtMoreComment;	//更多信息
	
	/**
	 * True from initView until the detail reply has been shown. It decides whether a network or
	 * server error closes the screen.
	 */
	private boolean isReadingDetail;
	private RatingBar romRatingBar;
	/**
	 * Beans picked at random for the two recommendation slots. detailBean02 stays null when the
	 * shared list has one entry, and the second slot's click checks for that.
	 */
	private RomBean detailBean01;
	private RomBean detailBean02;
	
	private TextView txtModel;//机型
	private TextView txtSave;		//安全
	private TextView txtSupportModel;	//支持机型
	
	private View romRecommendView01;	//个性化推荐对象
	private View romRecommendView02;	//个性化推荐对象
	
	
	private ImageView imgRomRecommend01;	//个性化推荐刷机包
	private ImageView imgRomRecommend02;	//个性化推荐刷机包
	private TextView txtRomRecommend01;		//个性化推荐刷机包
	private TextView txtRomRecommend02;		//个性化推荐刷机包
	
	private TextView btnShowMoreTxt;	//显示更多按钮
	private Button btnAddCollection;	//添加收藏
	
	private File file;
	private String modelName;//机型
	private Vector<CommentBean> vecCommentBean;//评论的信息
	/**
	 * Shared ROM list from the application. fillRecommendData indexes it with elementAt, so it
	 * must hold at least one bean before initView runs.
	 */
	private Vector<RomBean> vecRomBean;
	/**
	 * 1-based number of the next comment page to request. A successful score or comment save
	 * resets it to 1.
	 */
	private int nowCommentPage = 1;
	/**
	 * The "result" text of a reply whose code was not 1, shown by the matching failure case.
	 */
	private String errorWord;
	/**
	 * Set only by refreshDownloadBtn. While true, a click on the download button neither looks up
	 * nor starts a task.
	 */
	private boolean isLoading = false;
	private String rom_detail_short;//简短的详细描述字符串
	/**
	 * Makes the first switch to the comment tab fetch the score once. Later switches reuse what is
	 * already drawn.
	 */
	private boolean isLookedMore;
	private PointBean pointBean;//评分的集合
	/**
	 * Total page count from the comment reply. Zero means there are no comments.
	 */
	private int commentTotalPage;//评论总页数
	
	
	private TextView txtRomInfo;	//ROM详细信息
	private TextView txtCameraInfo;
	private TextView txtRamInfo;
	private TextView txtWifiInfo;
	private TextView txtRootInfo;
	private TextView txtSignalInfo;
	private TextView txtProcessInfo;
	private TextView txtCallInfo;
	private TextView txtCustomSoftInfo;
	private TextView txtBluetoothInfo;
	
	private RatingBar romStableBar;
	private RatingBar romSmoothBar;
	private RatingBar romBeautiBar;
	private RatingBar romBatteryBar;
	private RatingBar romEditorBar;
	
	private View romInfo;//显示组件
	private Button btnFlash;//刷机
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_romdetail);
		application = (SoftApplication)getApplication();
		urlImgMag = application.getURLImageManager(this, null);
		romDownloadMag = application.getDownloadManager(this, 
				DownloadManager.ROM_FOLDER);
		
		isFromSearch = getIntent().getBooleanExtra(FROMSEARCH, false);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width is read before initView because the ACT$GET_SCORE case scales the bars by it.
		display = dm.widthPixels;
		
		vecRomBean = application.getRomBean();
		initView();
		fetchDetail();
		
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		handler = new Handler(){
			public void handleMessage(Message msg) {			
				switch (msg.what) {
				// Each pillar's width in pixels is its percentage, halved on narrow screens. The
				// int cast applies before the division, so 75 gives a width of 75, or 75 / 2 = 37
				// below 480 pixels.
				case Const.ACT$GET_SCORE://刷机包详情的用户评分		
					proBar.setVisibility(View.GONE);
					userPointRatingBar.setRating((float)pointBean.all_score);
					txtUserPoint.setText(String.valueOf(
							pointBean.all_score));
					if(display < 480){
						txtPillarFive.setWidth((int)pointBean.five_scale / 2);
						txtPillarFour.setWidth((int)pointBean.four_scale / 2);
						txtPillarThree.setWidth((int)pointBean.three_scale / 2);
						txtPillarTwo.setWidth((int)pointBean.two_scale / 2);
						txtPillarOne.setWidth((int)pointBean.one_scale / 2);
					}else{
						txtPillarFive.setWidth((int)pointBean.five_scale);
						txtPillarFour.setWidth((int)pointBean.four_scale);
						txtPillarThree.setWidth((int)pointBean.three_scale);
						txtPillarTwo.setWidth((int)pointBean.two_scale);
						txtPillarOne.setWidth((int)pointBean.one_scale);
					}
					txtPercentFive.setText(String.valueOf(
							pointBean.five_scale) + "%");	
					txtPercentFour.setText(String.valueOf(
							pointBean.four_scale) + "%");
					txtPercentThree.setText(String.valueOf(
							pointBean.three_scale) + "%");
					txtPercentTwo.setText(String.valueOf(
							pointBean.two_scale) + "%");	
					txtPercentOne.setText(String.valueOf(
							pointBean.one_scale) + "%");
					
					// Forces a redraw of each pillar with its new width.
					txtPillarFive.invalidate();
					txtPillarFour.invalidate();
					txtPillarThree.invalidate();
					txtPillarTwo.invalidate();
					txtPillarOne.invalidate();
					break;
					
				case Const.ACT$GET_SCORE_ERROR://刷机包详情的用户评分失败
					proBar.setVisibility(View.GONE);
					Tools.showToast(ActRomDetail.this, errorWord);
					break;
					
				case Const.ACT$DETAIL_COMMENT_FAIL://刷机包详情的评论信息失败
					proBar.setVisibility(View.GONE);
					Tools.showToast(ActRomDetail.this, errorWord);
					break;
					
				// The progress bar is not hidden here. The getRomScore request that inflateByJson
				// starts alongside this message leads to the GET_SCORE case, which hides it.
				case Const.ACT$DETAIL_SAVECOMMENT://刷机包详情的提交评论
					editComment.setText("");
					Tools.showToast(ActRomDetail.this, getString(R.string.save_comment_succ));
					break;
					
				case Const.ACT$SAVECOMMENT_FAIL://刷机包详情的提交评论失败
					proBar.setVisibility(View.GONE);
					Tools.showToast(ActRomDetail.this, errorWord);
					break;
					
				case Const.ACT$DETAIL_SAVESCORE_FAIL://刷机包详情的提交分数失败
					proBar.setVisibility(View.GONE);
					Tools.showToast(ActRomDetail.this, errorWord);
					break;
					
				// nowCommentPage already points past the page just loaded. With commentTotalPage
				// 3, fetching page 3 leaves it at 4, and 4 > 3 hides the "more" label. With zero
				// pages, the label stays visible and shows the no_comment text instead.
				case Const.ACT$DETAIL_COMMENT://刷机包详情的评论信息
					txtMoreComment.setText(getString(R.string.load_more));
					if(nowCommentPage > commentTotalPage&& commentTotalPage != 0){//已加载到最后一页
						txtMoreComment.setVisibility(View.INVISIBLE);
					}else if(commentTotalPage == 0){
						txtMoreComment.setVisibility(View.VISIBLE);
						//当没有评论信息时需要修改显示
						txtMoreComment.setText(getString(R.string.no_comment));
					}else{
						txtMoreComment.setVisibility(View.VISIBLE);						
					}
					// The list is rebuilt from the whole vector on each reply, whatever
					// inflateRomByJson left in it.
					layoutCommentList.removeAllViews();
					int count = vecCommentBean.size();
					TextView[] txtAddress  = new TextView[count];
					TextView[] txtContent  = new TextView[count];
					TextView[] txtTime  = new TextView[count];
					View[] viewBody  = new View[count];
					
					// Each comment inflates its own row and fills the address, content and time
					// fields. The time goes through the before_datatime format string.
					for (int i = 0; i < count; i++) {
						viewBody[i] = getLayoutInflater().inflate(R.layout.list_comment_detail,
								null);
						txtAddress[i] = (TextView)viewBody[i].findViewById(R.id.txtAddress);
						txtContent[i] = (TextView)viewBody[i].findViewById(R.id.txtContent);
						txtTime[i] = (TextView)viewBody[i].findViewById(R.id.txtInTime);
						
						txtAddress[i].setText(vecCommentBean.elementAt(i).address);
						txtContent[i].setText(vecCommentBean.elementAt(i).content);
						txtTime[i].setText(
								getString(R.string.before_datatime, vecCommentBean.elementAt(i).time));
						layoutCommentList.addView(viewBody[i]);
					}
					proBar.setVisibility(View.GONE);
					break;
					
				case Const.SERVER_ERROR:// 服务器各种异常
					proBar.setVisibility(View.INVISIBLE);
					Tools.showToast(ActRomDetail.this, 
							getString(R.string.serverError));
					// isReadingDetail stays true until the ACT$ROM_DETAIL case runs. A failure
					// during the first detail request therefore closes the screen, while later
					// failures only show a toast.
					if (isReadingDetail) {
						finish();
					}
					break;
				case Const.NETWORK_ERROR:// 网络异常
					proBar.setVisibility(View.INVISIBLE);
					Tools.showToast(ActRomDetail.this, 
							getString(R.string.networkError));
					if (isReadingDetail) {
						finish();
					}
					break;
				// A detail reply with code other than 1 closes the screen at once, with no exit
				// animation.
				case Const.ACT$ROM_DETAIL_FAIL:
					Tools.showToast(ActRomDetail.this, getString(R.string.rom_detail_fail));
					finish();
					overridePendingTransition(0, 0);
					break;
				case Const.ACT$ROM_DETAIL://刷机包详细信息成功返回，显示在界面上
					isReadingDetail = false;
					// Version, download count, model and sort text are appended to the label text
					// from the layout. This case therefore has to run once per screen.
					txtRomVersion.setText(txtRomVersion.getText().toString() + "：" + rom_version);
					txtRomDownloadCount.setText(txtRomDownloadCount.getText()
							.toString() + rom_download_count);
					txtRomDetail.setText(Html.fromHtml(rom_detail));
					// The length check and the cut are made on the rendered text. The short form
					// is parsed as HTML again and kept for the collapse action. The tag true tells
					// the toggle that the short form is showing.
					if(txtRomDetail.getText().toString().length() > MAX_CHAR){
						rom_detail_short = txtRomDetail.getText()
						.toString().substring(0, MAX_CHAR) + "... ...";
						txtRomDetail.setText(Html.fromHtml(rom_detail_short));
						btnShowMoreTxt.setVisibility(View.VISIBLE);
						btnShowMoreTxt.setTag(true);
					}
					// The gallery adapter receives the handler so its image loads can post
					// REFRESH_NETWORK_IMG here.
					detailAdapter = new DetailAdapter(ActRomDetail.this, handler, rom_img_path);
					romGallery.setAdapter(detailAdapter);
					romRatingBar.setRating((float)romBean.score);
					proBar.setVisibility(View.GONE);
					txtModel.setText(txtModel.getText().toString() + modelName);
					// readLocalRom also stores the path of a matching file in romBean.rom_path.
					if(readLocalRom())
						if (Tools.checkGreenBeanisInstalled(ActRomDetail.this)) {
							btnDown.setText(getString(R.string.downloaded));
						} else {
							btnDown.setText(getString(R.string.downloaded));
						}
					// rom_type is checked for null, and the other text fields for an empty string.
					// A missing value becomes the 未知 placeholder before it is URL-decoded into its
					// format string. The five rating bars take the numeric fields as they are.
					if(infoBean.rom_type == null)
						infoBean.rom_type = "未知";
					txtRomSort.setText(txtRomSort.getText().toString() 
							+ URLDecoder.decode(infoBean.rom_type));
					
					if(infoBean.rom_info.length() <1)
						infoBean.rom_info = "未知";
					txtRomInfo.setText(getString(R.string.rom_info,
							URLDecoder.decode(infoBean.rom_info)));
					
					if(infoBean.camera_info.length() <1)
						infoBean.camera_info = "未知";
					txtCameraInfo.setText(getString(R.string.camera_info,
							URLDecoder.decode(infoBean.camera_info)));
					romStableBar.setRating((float)infoBean.stable_info);
					
					if(infoBean.ram_info.length() <1)
						infoBean.ram_info = "未知";
					txtRamInfo.setText(getString(R.string.ram_info,
							URLDecoder.decode(infoBean.ram_info)));
					
					if(infoBean.wifi_info.length() <1)
						infoBean.wifi_info = "未知";
					txtWifiInfo.setText(getString(R.string.wifi_info,
							URLDecoder.decode(infoBean.wifi_info)));
					romSmoothBar.setRating((float)infoBean.smooth_info);
					
					if(infoBean.root_info.length() <1)
						infoBean.root_info = "未知";
					txtRootInfo.setText(getString(R.string.root_info,
							URLDecoder.decode(infoBean.root_info)));
					
					if(infoBean.signal_info.length() <1)
						infoBean.signal_info = "未知";
					txtSignalInfo.setText(getString(R.string.signal_info,
							URLDecoder.decode(infoBean.signal_info)));
					romBeautiBar.setRating((float)infoBean.beauti_info);
					
					if(infoBean.process_info.length() <1)
						infoBean.process_info = "未知";
					txtProcessInfo.setText(getString(R.string.process_info,
							URLDecoder.decode(infoBean.process_info)));
					
					if(infoBean.call_info.length() <1)
						infoBean.call_info = "未知";
					txtCallInfo.setText(getString(R.string.call_info,
							URLDecoder.decode(infoBean.call_info)));
					romBatteryBar.setRating((float)infoBean.battery_info);
					
					if(infoBean.soft_info.length() <1)
						infoBean.soft_info = "未知";
					txtCustomSoftInfo.setText(getString(R.string.custom_info,
							URLDecoder.decode(infoBean.soft_info)));
					
					if(infoBean.bluetooth_info.length() <1)
						infoBean.bluetooth_info = "未知";
					txtBluetoothInfo.setText(getString(R.string.bluetooth_info,
							URLDecoder.decode(infoBean.bluetooth_info)));
					romEditorBar.setRating((float)infoBean.editor_info);
					
					// Runs last because it parses the rom_id that the detail reply has just
					// written into romBean.
					inflateContent();
					break;

				// msg.obj is the view whose image finished loading. An adapter tag means the view
				// belongs to a list, so that adapter is refreshed. A String tag is the awaited
				// URL: the bitmap comes from the cache, and both tags are cleared so later
				// messages leave the view alone. The gallery adapter is refreshed in either case.
				case Const.REFRESH_NETWORK_IMG:
					if(msg.obj instanceof ImageView){
						ImageView imgView = (ImageView)msg.obj;
						Object obj = imgView.getTag();
						Object objTag = imgView.getTag(Const.TAG_ADAPTER);
						if(objTag != null && objTag instanceof BaseAdapter){
							BaseAdapter adapter = (BaseAdapter)objTag;
							adapter.notifyDataSetChanged();
						}else if(obj != null && obj instanceof String){
							String urlStr = obj.toString();							
							Bitmap bitmap = urlImgMag.isUrlLoaded(urlStr, true);
							if(bitmap != null){								
								imgView.setTag(null);						
								imgView.setTag(Const.TAG_ADAPTER, null);
								imgView.setImageBitmap(bitmap);
							}
						}
					}
					
					if (detailAdapter != null) {
						detailAdapter.notifyDataSetChanged();
					}
					break;
					
				case Const.ACT$DOWNLOAD_REFRESH:// 进度改变
					// Progress messages only redraw the button once the task reaches
					// STATE_COMPLETED; other states leave the label alone.
					if (dBean.taskState == DownloadBean.STATE_COMPLETED) {
						refreshDownloadBtn();
					}
					break;
					
				// Opens the path from application.getLvdouPath() with ACTION_VIEW. If no app can
				// take it, a no_browers toast is shown.
				case Const.DOWNLOAD_LVDOU://打开下载地址
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(application.getLvdouPath()));
						startActivity(intent);
					}catch(Exception e){
						Tools.showToast(ActRomDetail.this, 
								getString(R.string.no_browers));
						e.printStackTrace();
					}
					break;
				}
				// Runs after every case, including codes the switch does not handle.
				super.handleMessage(msg);
			}
		};

		// Each label's text from the layout is kept as a prefix, and later code appends values to
		// it.
		txtRomSort = (TextView)findViewById(R.id.romSort);//刷机包分类
		romSmallView = (ImageView)findViewById(R.id.romView);
		txtRomName = (TextView) findViewById(R.id.romName);//刷机包名字
		txtRomSize = (TextView) findViewById(R.id.txtRomSize);//刷机包大小
		txtRomVersion = (TextView) findViewById(R.id.txtRomVersion);//刷机包版本
		txtRomUpdateTime = (TextView) findViewById(R.id.txtRomUpdateTime);//刷机包更新时间
		txtRomDownloadCount = (TextView) findViewById(R.id.txtRomDownloadCount);//刷机包下载量
		txtRomDetail = (TextView) findViewById(R.id.txtDetail);//刷机包详细描述
		
		romGallery = (Gallery) findViewById(R.id.romGallery);
		romGallery.setSpacing(3);
		proBar = (ProgressBar) findViewById(R.id.dialog);
		// The spinner stays visible until the detail reply or an error hides it.
		proBar.setVisibility(View.VISIBLE);//转圈对话框显示
		
		btnDown = (Button) findViewById(R.id.btnDown);
		btnDown.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, 
				R.drawable.btn_selected));
		btnDown.setOnClickListener(this);//下载
		btnDetail = (Button) findViewById(R.id.romDetail);//详情
		btnComment = (Button) findViewById(R.id.romComment);//评论
		// The two tab buttons get the same drawable pair in opposite order, which marks the detail
		// tab as active at start. The click handlers swap the pairs when the tab changes.
		btnDetail.setBackgroundDrawable(Tools.newSelector(this, 
				R.drawable.btn_detail_selected, R.drawable.btn_detail_normal));
		btnComment.setBackgroundDrawable(Tools.newSelector(this, 
				R.drawable.btn_detail_normal, R.drawable.btn_detail_selected));
		btnDetail.setOnClickListener(this);//详情层直接触发
		btnComment.setOnClickListener(this);//评论层直接触发
		
		layoutDetail = findViewById(R.id.layoutDetail);
		layoutComment = findViewById(R.id.layoutComment);
		ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		editComment = (EditText)findViewById(R.id.edtCommit);
		editComment.setBackgroundDrawable(Tools.newSelector(this, R.drawable.edit_normal, 
				R.drawable.edit_selected));
		btnDoComment = (Button)findViewById(R.id.btnDoCommint);
		btnDoComment.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, 
				R.drawable.btn_selected));
		btnDoComment.setOnClickListener(this);//提交评论
		
		txtPillarFive = (TextView)findViewById(R.id.pillarFive);
		txtPillarFour = (TextView)findViewById(R.id.pillarFour);
		txtPillarThree = (TextView)findViewById(R.id.pillarThree);
		txtPillarTwo = (TextView)findViewById(R.id.pillarTwo);
		txtPillarOne = (TextView)findViewById(R.id.pillarOne);
		
		txtPercentFive = (TextView)findViewById(R.id.percentFive);
		txtPercentFour = (TextView)findViewById(R.id.percentFour);
		txtPercentThree = (TextView)findViewById(R.id.percentThree);
		txtPercentTwo = (TextView)findViewById(R.id.percentTwo);
		txtPercentOne = (TextView)findViewById(R.id.percentOne);
		
		userPointRatingBar = (RatingBar)findViewById(R.id.userPointRatingBar);
		txtUserPoint = (TextView)findViewById(R.id.userPonit);
		layoutCommentList = (LinearLayout)findViewById(R.id.userCommentDetail);
		txtMoreComment = (TextView)findViewById(R.id.load_more_comment);
		txtMoreComment.setOnClickListener(this);
		txtMoreComment.setText(getString(R.string.load_more));//注册载入更多评论
		// Set before any request starts, so an early error closes the screen.
		isReadingDetail = true;
		romRatingBar = (RatingBar)findViewById(R.id.romRatingBar);//评分条
		txtModel = (TextView)findViewById(R.id.txtModel);//机型
		txtSave = (TextView)findViewById(R.id.txtSave);	//安全
		txtSave.setText(txtSave.getText().toString() + "很安全");
		txtSupportModel = (TextView)findViewById(R.id.txtSupportModel);	//支持机型
		// The support label shows either the recommendation text or the device model from
		// Build.MODEL, depending on the FROMSEARCH extra.
		if (isFromSearch) {
			txtSupportModel.setText(this.getString(R.string.other_rom_recommend));
		} else {
			txtSupportModel.setText(this.getString(R.string.
					support_this_model, Build.MODEL));		
		}
			
		romRecommendView01 = findViewById(R.id.recommendView01);//推荐的刷机包1
		romRecommendView01.setOnClickListener(this);
		romRecommendView02 = findViewById(R.id.recommendView02);//推荐的刷机包2
		romRecommendView02.setOnClickListener(this);
		imgRomRecommend01 = (ImageView)findViewById(R.id.recommendImg01);//推荐的刷机包1的图标
		imgRomRecommend02 = (ImageView)findViewById(R.id.recommendImg02);//推荐的刷机包2的图标
		txtRomRecommend01 = (TextView)findViewById(R.id.txtRecommend01);//推荐的刷机包1的名字
		txtRomRecommend02 = (TextView)findViewById(R.id.txtRecommend02);//推荐的刷机包2的名字
		btnAddCollection = (Button)findViewById(R.id.btnAddCollection);//添加到收藏
		btnAddCollection.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, 
				R.drawable.btn_selected));
		btnAddCollection.setOnClickListener(this);
		btnShowMoreTxt = (TextView)findViewById(R.id.btnShowMore);//显示更多
		btnShowMoreTxt.setOnClickListener(this);
		btnShowMoreTxt.setVisibility(View.GONE);
		
		txtRomInfo = (TextView)findViewById(R.id.txtRomInfo);
		txtCameraInfo = (TextView)findViewById(R.id.txtCameraInfo);
		romStableBar = (RatingBar)findViewById(R.id.romStableBar);//评分条
		txtRamInfo = (TextView)findViewById(R.id.txtRamInfo);
		txtWifiInfo = (TextView)findViewById(R.id.txtWifiInfo);
		romSmoothBar = (RatingBar)findViewById(R.id.romSmoothBar);//评分条
		txtRootInfo = (TextView)findViewById(R.id.txtRootInfo);
		txtSignalInfo = (TextView)findViewById(R.id.txtSignalInfo);
		romBeautiBar = (RatingBar)findViewById(R.id.romBeautiBar);//评分条
		txtProcessInfo = (TextView)findViewById(R.id.txtProcessInfo);
		txtCallInfo = (TextView)findViewById(R.id.txtCallInfo);
		romBatteryBar = (RatingBar)findViewById(R.id.romBatteryBar);//评分条
		txtCustomSoftInfo = (TextView)findViewById(R.id.txtCustomSoftInfo);
		txtBluetoothInfo = (TextView)findViewById(R.id.txtBluetoothInfo);
		romEditorBar = (RatingBar)findViewById(R.id.romEditorBar);//评分条
		
		romInfo = findViewById(R.id.romInfo);
		
		btnFlash = (Button)findViewById(R.id.btnFlash);
		btnFlash.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_normal, 
				R.drawable.btn_selected));
		// When Tools.checkGreenBeanisInstalled is false, the flash button asks for that download
		// first. Its click then opens AskDownloadLvDou instead of launching.
		if (!Tools.checkGreenBeanisInstalled(this)) {
			btnFlash.setText(R.string.download_lv_first);
		}
		btnFlash.setOnClickListener(this);
		
		// Called last because it uses the handler and the recommendation views set up above.
		fillRecommendData();
	}
	
	/**
	 * Math.random() times the size, cast to int, gives an index from 0 to size - 1. For example,
	 * size 5 and 0.83 give 4. The second index is redrawn until it differs from the first, which
	 * is tried only when at least two beans exist. A cached icon shows at once; otherwise a
	 * placeholder shows, the URL tag is set, and the REFRESH_NETWORK_IMG case swaps in the loaded
	 * image.
	 */
	private void fillRecommendData(){
		Bitmap bitmap;
		int firstRand = (int)(Math.random()*vecRomBean.size());
		RomBean tmpBean = vecRomBean.elementAt(firstRand);
		detailBean01 = tmpBean;
		bitmap = urlImgMag.isUrlLoaded(tmpBean.img_path, true);
		if (bitmap != null) {								
			imgRomRecommend01.setTag(null);						
			imgRomRecommend01.setImageBitmap(bitmap);
		} else {
			imgRomRecommend01.setTag(tmpBean.img_path);
			imgRomRecommend01.setImageResource(R.drawable.default_soft);
			urlImgMag.loadImg(tmpBean.img_path,imgRomRecommend01, 
					handler, this);
		}			
		txtRomRecommend01.setText(tmpBean.rom_name);						
		if(vecRomBean.size() > 1){
			int secondRand = (int)(Math.random()*vecRomBean.size());
			while(secondRand == firstRand){
				secondRand = (int)(Math.random()*vecRomBean.size());
			}
			tmpBean = vecRomBean.elementAt(secondRand);
			detailBean02 = tmpBean;
			bitmap = urlImgMag.isUrlLoaded(tmpBean.img_path, true);
			if (bitmap != null) {								
				imgRomRecommend02.setTag(null);						
				imgRomRecommend02.setImageBitmap(bitmap);
			} else {
				imgRomRecommend02.setTag(tmpBean.img_path);
				imgRomRecommend02.setImageResource(R.drawable.default_soft);
				urlImgMag.loadImg(tmpBean.img_path,imgRomRecommend02, 
						handler, this);
			}	
			txtRomRecommend02.setText(tmpBean.rom_name);
		}
			
	}
	
	/**
	 * Returns false when there is no card or listFiles gives null. On a match it also sets the
	 * file field to the folder and romBean.rom_path to the matching file. It is called from the
	 * detail case, from showFreeDownLoadorChoice and from the download click.
	 */
	private boolean readLocalRom(){
		boolean downloaded = false;
        if (Tools.hasSDCard()) {
        	String filePath = Environment.getExternalStorageDirectory()
        	.getAbsolutePath() + File.separator + "ishuaji" 
        	+ File.separator + "rom";
            file = new File(filePath);
            File[] files = file.listFiles();
            if (files == null) {//目录不存在
            	return downloaded;
            }
            for (int i = 0; i < files.length; i++){
            	// Any name containing Const.ZIP counts. The last four characters are dropped and the
            	// rest is URL-decoded before the comparison, so a file "My%20Rom.zip" is compared
            	// as "My Rom".
            	if(files[i].getName().contains(Const.ZIP)){
	            	String tmpName = URLDecoder.decode(files[i].getName().
	            			substring(0, files[i].getName().length() - 4));
	            	if(tmpName.equals(romBean.rom_name)){
	            		downloaded = true;
	            		romBean.rom_path = files[i].getAbsolutePath();
	            		break;
	            	}
            	}
            }
        }
		return downloaded;
	}
	
	/**
	 *  获取详细信息
	 */
	private void fetchDetail(){
		// Builds romBean from the intent extras the list screens put in. rom_id and score are
		// replaced later by the detail reply.
		romBean = new RomBean();//new一个刷机包
		Intent intent = getIntent();//获得intent
		String romId = intent.getStringExtra(RomBean.ID);//获得刷机包id
		String romName = intent.getStringExtra(RomBean.NAME);//获得刷机包名字
		String romSize = intent.getStringExtra(RomBean.SIZE);//获得刷机包大小
		String imgUrl = intent.getStringExtra(RomBean.IMGURL);//获得刷机包url
		
		// A cached icon is shown directly. Otherwise the view is tagged with the URL and loadImg
		// reports through REFRESH_NETWORK_IMG.
		Bitmap bitmap = urlImgMag.isUrlLoaded(imgUrl, true);
		if (bitmap != null) {
			romSmallView.setTag(null);
			romSmallView.setImageBitmap(bitmap);
		} else {
			romSmallView.setTag(imgUrl);
			romSmallView.setImageResource(R.drawable.default_soft);
			urlImgMag.loadImg(imgUrl, romSmallView, handler, this);
		}
		
		romBean.rom_name = romName;
		// A name containing Const.ZIP loses its last four characters, which assumes the extension
		// sits at the end.
		if(romBean.rom_name.contains(Const.ZIP))
			romBean.rom_name = romName.substring(0, romName.length() - 4);
		romBean.rom_id = romId;
		romBean.rom_size = romSize;
		romBean.img_path = imgUrl;
		
		// The stored name stays URL-encoded, and only the label shows it decoded. readLocalRom
		// compares that stored form with decoded file names.
		txtRomName.setText(URLDecoder.decode(romBean.rom_name));
		txtRomSize.setText(txtRomSize.getText().toString() + romSize);
		txtRomUpdateTime.setText(txtRomUpdateTime.getText().toString()
				+ intent.getStringExtra(RomBean.TIME));

		// The reply selects the detail request either by URL-encoded name, with the last four
		// characters dropped, or by rom_id, depending on this check.
		HashMap<String, String> map = application.getKaShuaUrlParams();
		if(romId.equals("null") && romId != null){
			map.put("rom_name", URLEncoder.encode(romName.
					substring(0, romName.length() - 4)));
		}else{
			map.put("rom_id", romId);
		}
		
		String url = Tools.getUrl(Tools.URL_ROM_DETAIL,map);
		// The reply comes back through inflateByJson with what set to ACT$ROM_DETAIL.
		URLDataThread dataThread = new URLDataThread(ActRomDetail.this, 
				this, url, Const.ACT$ROM_DETAIL);
		dataThread.start();
	}
	
	/**
	 * 关联正在进行的下载任务
	 */
	private void inflateContent()
	{
		// rom_id has to parse as a long; the detail reply sets "0" when the id is null. isLoading
		// returns the manager's task for that id, or null, in which case the button keeps the
		// label set in the detail case.
		dBean = romDownloadMag.isLoading(Long.parseLong(romBean.rom_id));
		if (dBean != null)
		{
			// The last-modify time is cleared before registering. refreshDownloadBtn then draws
			// the current state without waiting for the next progress callback.
			dBean.clearLastObserverModifyTime();
			dBean.setDownloadObserver(this);
			refreshDownloadBtn();
		}
	}

	
	/**
	 * Registers as observer again after onPause removed it, so progress resumes for a task found
	 * earlier. If need2exit is true, the screen finishes.
	 */
	protected void onResume() {
		super.onResume();
		if (application.need2exit()) {
			finish();
		}
		if (dBean != null) {
			dBean.clearLastObserverModifyTime();
			dBean.setDownloadObserver(this);
		}
	}

	
	/**
	 * Removing the observer stops progress messages while the screen is not in front.
	 */
	protected void onPause() {
		super.onPause();
		if (dBean != null) {
			dBean.clearDownloadObserver(this);
		}
		overridePendingTransition(0, 0);
	}
	/**
	 * 	刷新“下载”按钮状态
	 */
	private void refreshDownloadBtn() {
		// With no task bean, the label comes from the files on the card. STATE_COMPLETED shows
		// downloaded. STATE_LOADING shows loading and sets isLoading, which stops the download
		// button from starting a second task; any other state clears it, so a finished task no
		// longer blocks the button.
		isLoading = false;
		if(dBean == null){
			showFreeDownLoadorChoice(dBean);
		}else if (dBean.taskState == DownloadBean.STATE_COMPLETED)
			showFreeDownLoadorChoice(dBean);
		else if (dBean.taskState == DownloadBean.STATE_LOADING) {
			btnDown.setText(getString(R.string.loading));
			isLoading = true;
		}
	}
	
	/**
	 * With a bean, only STATE_COMPLETED and STATE_DOWNLOAD_CANCEL change the label, and other
	 * states leave it alone. Without a bean, the files on the card decide between downloaded and
	 * freeDownload.
	 */
	private void showFreeDownLoadorChoice(DownloadBean bean) {
		if (bean != null) {
			if(bean.taskState == DownloadBean.STATE_COMPLETED){
				btnDown.setText(getString(R.string.downloaded));
			}else if(bean.taskState == DownloadBean.STATE_DOWNLOAD_CANCEL){
				btnDown.setText(getString(R.string.freeDownload));
			}
		}else{
			if(readLocalRom()){//存在于本地引用下
				btnDown.setText(getString(R.string.downloaded));
			}else{
				btnDown.setText(getString(R.string.freeDownload));
			}
		}
	}
	/**
	 * 解析Json
	 */
	public void inflateByJson(int type, String jsonStr, int what) {
		// TYPE_OK carries a JSON reply; the error types carry only the failure kind.
		// Replies are only parsed into fields here; every view change is left to the handler
		// through the matching message code.
		if (type == TYPE_OK) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				// Each branch is chosen by the what code given when its request thread was
				// created. On code 1 it fills fields, and otherwise it stores errorWord for the
				// failure message.
				if(what == Const.ACT$ROM_DETAIL){//刷机包详情
					if (code == 1) {
						// A missing key throws JSONException, which is logged and reaches the
						// handler as a server error.
						obj = obj.getJSONObject("result");
						rom_detail = obj.getJSONObject("rom_info").getString("introduced");//详细描述信息
						rom_detail = URLDecoder.decode(rom_detail);
						
						rom_version = obj.getString("rom_version");//版本
						
						// The rom_id from the reply replaces the one from the intent. Later score,
						// comment, download and collection calls use it.
						romBean.rom_id = obj.getString("rom_id");//刷机包id
						romBean.score = obj.getDouble("rom_rate");//刷机包评分
						if(!obj.isNull("dev_name"))
							modelName = obj.getString("dev_name");//机型
						else
							modelName = "未知";
						modelName = URLDecoder.decode(modelName);
						
						// DetailInfoBean parses the whole reply text, not the result object picked
						// out above.
						infoBean = DetailInfoBean.initInfoBean(jsonStr, infoBean);//填充信息
						
						if (romBean.rom_id == null)
							romBean.rom_id = "0";
						// Screenshot URLs are read from each gallery entry's images_path in reply
						// order.
						JSONArray arr = obj.getJSONObject("rom_info").getJSONArray("img_gallery");//截图
						rom_img_path = new String[arr.length()];
						for (int i = 0; i < arr.length(); i++) {
							JSONObject tmpObj = arr.getJSONObject(i);
							rom_img_path[i] = tmpObj.getString("images_path");
						}
						rom_download_count = obj.getString("download_count");
						handler.sendEmptyMessage(Const.ACT$ROM_DETAIL);
					} else {
						handler.sendEmptyMessage(Const.ACT$ROM_DETAIL_FAIL);
					}
				}else if(what == Const.ACT$GET_SCORE){//评分
					if (code == 1) {//获取分数成功
						// The comment request starts only after a score reply succeeds, so the two
						// requests run one after the other.
						pointBean = PointBean.inflateRomByJson(jsonStr, pointBean);
						handler.sendEmptyMessage(Const.ACT$GET_SCORE);
						getRomCommentUrl();
					}else{
						errorWord = obj.getString("result");
						handler.sendEmptyMessage(Const.ACT$GET_SCORE_ERROR);
					}
				} else if (what == Const.ACT$DETAIL_SAVESCORE) {//提交评分
					// After a saved score, an empty comment box clears the comment vector and
					// reloads the score, which chains into page 1 of the comments. Otherwise the
					// comment is sent, and its reply comes back through the ACT$DETAIL_SAVECOMMENT
					// branch.
					if (code == 1) {//提交分数成功
						nowCommentPage = 1;
						if(editComment.getText().toString() == null||
								editComment.getText().toString().length() == 0||
								editComment.getText().toString().equals("")){//当评论为空的情况下，直接请求评分更新列表
							vecCommentBean = new Vector<CommentBean>();
							getRomScore();
						}else{
							HashMap<String, String> map = application
									.getKaShuaUrlParams();
							map.put("rom_id", romBean.rom_id);
							map.put("docomment", URLEncoder.encode(editComment.getText().toString()));
							String url = Tools.getUrl(Tools.URL_ROM_COMMENT,
									map);
							URLDataThread thread = new URLDataThread(ActRomDetail.this, 
									this, url, Const.ACT$DETAIL_SAVECOMMENT);
							thread.start();
						}
					}else{
						errorWord = obj.getString("result");
						handler.sendEmptyMessage(Const.ACT$DETAIL_SAVESCORE_FAIL);
					}
				} else if (what == Const.ACT$DETAIL_SAVECOMMENT) {//提交评论
					if (code == 1) {//提交评论成功
						// Resets to page 1 and empties the vector, so the reload that follows
						// redraws the comments from the start.
						nowCommentPage = 1;
						vecCommentBean = new Vector<CommentBean>();
						getRomScore();
						handler.sendEmptyMessage(Const.ACT$DETAIL_SAVECOMMENT);//提交评论成功
					}else{
						errorWord = obj.getString("result");
						handler.sendEmptyMessage(Const.ACT$SAVECOMMENT_FAIL);
					}
				} else if (what == Const.ACT$DETAIL_COMMENT) {//评论信息
					if (code == 1) {//获取评论成功
						vecCommentBean = CommentBean.inflateRomByJson(jsonStr, vecCommentBean);
						// The total page count is stored here and read by the ACT$DETAIL_COMMENT
						// case to show or hide the "more" label.
						commentTotalPage = CommentBean.inflateCommentTotalPage(jsonStr);
						handler.sendEmptyMessage(Const.ACT$DETAIL_COMMENT);//获取评论信息
					}else{
						errorWord = obj.getString("result");
						handler.sendEmptyMessage(Const.ACT$DETAIL_COMMENT_FAIL);
					}
				}
			} catch (JSONException e) {
				// A JSON parse error in any branch reaches the handler as a server error. During
				// the first detail request that closes the screen.
				e.printStackTrace();
				handler.sendEmptyMessage(Const.SERVER_ERROR);
			}
		} else if (type == TYPE_NETWORK_ERROR) {
			handler.sendEmptyMessage(Const.NETWORK_ERROR);
		} else if (type == TYPE_SERVER_ERROR) {
			handler.sendEmptyMessage(Const.SERVER_ERROR);
		}
	}

	
	/**
	 * Returns true for every key, so all key events are consumed here. Back clears the
	 * application's chosen ROM and closes the screen without an animation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			application.setChoiceRom(null);
			this.finish();
			overridePendingTransition(0, 0);
		}
		return true;
	}


	/**
	 * Acts on the dialog for the held dBean. BUTTON_POSITIVE restarts it through
	 * reloadDownloadBean with observer registration; BUTTON_NEUTRAL has the manager remove it and
	 * drops the reference, so isShown returns false afterward.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON_POSITIVE resumes the stored task. BUTTON_NEUTRAL removes the task and drops the
		// bean.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			dBean.clearLastObserverModifyTime();
			dBean.setDownloadObserver(this);
			romDownloadMag.reloadDownloadBean(dBean,
					DownloadManager.ROM_FOLDER, Const.ZIP);
			Tools.showToast(ActRomDetail.this, getString(
					R.string.downloadTaskHint));
			dialog.dismiss();
			refreshDownloadBtn();// 刷新按钮状态
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {// 取消下载
			romDownloadMag.removeBean(dBean, true,
					DownloadManager.ROM_FOLDER, Const.ZIP);
			dBean = null;
			dialog.dismiss();
			Tools.showToast(ActRomDetail.this, getString(
					R.string.cancelResultHintBody));
		}
	}
	/**
	 * 界面按钮单击时
	 */
	public void onClick(View view) {		
		// If no task is running, isLoaded looks up a stored task for this id. A new task starts
		// only if no matching zip is on the card and isLoading is false. It is created from
		// romBean, enabled, handed to the manager and observed, so the button shows the loading
		// label at once.
		if (view == btnDown) {// 下载
			if (Tools.hasSDCard()) {
				if(!isLoading){
					dBean = romDownloadMag.isLoaded(Long.parseLong(
							romBean.rom_id));
				}
				if(!readLocalRom() && !isLoading){
					dBean = romBean.transform2DownloadBean(romBean,
							application);
					dBean.setEnableDownload(true);
					romDownloadMag.newDownloadRom(dBean, 
							DownloadManager.ROM_FOLDER, Const.ZIP);
					Tools.showToast(ActRomDetail.this, getString(
							R.string.downloadTaskHint));
					dBean.clearLastObserverModifyTime();
					dBean.setDownloadObserver(this);
					refreshDownloadBtn();
				}
			} else
				Tools.showToast(ActRomDetail.this, getString(
						R.string.no_sdcard));
		} else if (view == btnDetail) {//刷机包详情的详情按钮被点击后刷新布局
			// Shows the detail and info panels, hides comments, and swaps the tab drawables back.
			romInfo.setVisibility(View.VISIBLE);
			layoutDetail.setVisibility(View.VISIBLE);
			layoutComment.setVisibility(View.GONE);
			btnDetail.setBackgroundDrawable(Tools.newSelector(this, 
					R.drawable.btn_detail_selected, R.drawable.btn_detail_normal));
			btnComment.setBackgroundDrawable(Tools.newSelector(this, 
					R.drawable.btn_detail_normal, R.drawable.btn_detail_selected));
		} else if (view == btnComment) {//刷机包详情的评论按钮被点击后刷新布局
			romInfo.setVisibility(View.GONE);
			layoutComment.setVisibility(View.VISIBLE);
			layoutDetail.setVisibility(View.GONE);
			btnDetail.setBackgroundDrawable(Tools.newSelector(this, 
					R.drawable.btn_detail_normal, R.drawable.btn_detail_selected));
			btnComment.setBackgroundDrawable(Tools.newSelector(this, 
					R.drawable.btn_detail_selected, R.drawable.btn_detail_normal));
			// The score fetch runs only on the first switch to this tab. Its reply then loads the
			// first comment page.
			if(!isLookedMore){
				getRomScore();
				isLookedMore = true;
			}
		} else if (view == btnDoComment) {//刷机包详情的提交评论按钮被点击后刷新布局
			// The spinner is shown before either request. The failure cases hide it.
			proBar.setVisibility(View.VISIBLE);
			// A rating above zero takes the score path, which sends the comment afterwards in the
			// ACT$DETAIL_SAVESCORE reply. A zero rating sends only the comment.
			if(ratingBar.getRating() > 0){//有评分的情况下提交分数
				HashMap<String, String> map = application
						.getKaShuaUrlParams();
				map.put("rom_id", romBean.rom_id);
				map.put("doscore", String.valueOf(ratingBar.getRating()));
				
				String url = Tools.getUrl(Tools.URL_ROM_SCORE,
						map);
				URLDataThread thread = new URLDataThread(ActRomDetail.this, 
						this, url, Const.ACT$DETAIL_SAVESCORE);
				thread.start();
			}else{//没有评分的情况下提交评论
				HashMap<String, String> map = application
						.getKaShuaUrlParams();
				map.put("rom_id", romBean.rom_id);
				
				map.put("docomment", URLEncoder.encode(editComment.getText().toString()));
				
				String url = Tools.getUrl(Tools.URL_ROM_COMMENT,
						map);
				URLDataThread thread = new URLDataThread(ActRomDetail.this, 
						this, url, Const.ACT$DETAIL_SAVECOMMENT);
				thread.start();
			}
		} else if (view == txtMoreComment) {//刷机包详情的更多评论按钮被点击后刷新布局
			proBar.setVisibility(View.VISIBLE);
			txtMoreComment.setText(getString(R.string.loading_more));
			getRomCommentUrl();
		}else if(view == romRecommendView01){
			Intent intent = new Intent(ActRomDetail.this, ActRomDetail.class);
			detailBean01.inflateIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}else if(view == romRecommendView02){
			if(detailBean02 != null){
				Intent intent = new Intent(ActRomDetail.this, ActRomDetail.class);
				detailBean02.inflateIntent(intent);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}else if(view == btnAddCollection){
			add2Collection();
		}else if(view == btnShowMoreTxt){
			// The tag holds which form is showing. True means the short text, so a click expands
			// it and flips the tag; false collapses it again. The button only becomes visible
			// after the ACT$ROM_DETAIL case has set the tag.
			boolean bool = (Boolean)btnShowMoreTxt.getTag();
			if(bool){
				txtRomDetail.setText(Html.fromHtml(rom_detail));
				btnShowMoreTxt.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, R.drawable.txt_up, 0);
				btnShowMoreTxt.setTag(false);
				btnShowMoreTxt.setText(R.string.readPart);
			}else{
				txtRomDetail.setText(Html.fromHtml(rom_detail_short));
				btnShowMoreTxt.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, R.drawable.txt_down, 0);
				btnShowMoreTxt.setTag(true);
				btnShowMoreTxt.setText(R.string.readAll);
			}
		}else if(view == btnFlash){
			if (Tools.checkGreenBeanisInstalled(this)) {
				if(btnDown.getText().toString().equals(getString(R.string.download_now))){
					Tools.showToast(this, getString(R.string.down_rom_first));
				}else{
					Tools.startApplicationInNewProcess("pj.ishuaji", 
					"pj.ishuaji.actSplash.ActSplash");
				}
			} else {//否则弹出提示
				// The dialog receives the handler so it can post messages to this screen.
				AskDownloadLvDou dialog = new 
				AskDownloadLvDou(this, handler);
				dialog.show();
			}			
		}
	}
	
	/**
	 * openDatabase returns a token that close needs. A result of 1 shows the success toast; any
	 * other result shows the addSuccessAgain text.
	 */
	private void add2Collection(){
		DBHelper dbHelper = new DBHelper(this, CollectionBean.TABLE);
		String uuid = dbHelper.openDatabase();
		CollectionBean bean = CollectionBean.createCollectionBean(
				romBean.rom_id, romBean.rom_name, romBean.img_path,
				romBean.rom_size);
		int i = dbHelper.addCollection(bean);
		dbHelper.close(uuid);		
		if(i == 1)
			Tools.showToast(this, getString(R.string.addCollectionSuccess));
		else
			Tools.showToast(this, getString(R.string.addSuccessAgain));		
	}

	/**
	 * 获得刷机包评分
	 */
	private void getRomScore() {
		// Shows the spinner and requests the rating summary. A successful reply fills pointBean
		// and then asks for the next comment page.
		HashMap<String, String> map = application
				.getKaShuaUrlParams();
		map.put("rom_id", romBean.rom_id);
		proBar.setVisibility(View.VISIBLE);
		String url = Tools.getUrl(Tools.URL_GET_ROM_SCORE,
				map);
		URLDataThread thread = new URLDataThread(ActRomDetail.this, 
				this, url, Const.ACT$GET_SCORE);
		thread.start();
	}
	
	/**
	 * 	获取页数信息后，开始加载具体页
	 */
	private void getRomCommentUrl() {
		// Requests five comments of page nowCommentPage. For example, the first call sends pi=1
		// and leaves the counter at 2.
		HashMap<String, String> map = application.getKaShuaUrlParams();
		map.put("rom_id", romBean.rom_id);
		map.put("pi", String.valueOf(nowCommentPage));
		map.put("pagesize", String.valueOf(5));
		String url = Tools.getUrl(Tools.URL_GET_ROM_COMMENT, map);
		URLDataThread thread = new URLDataThread(ActRomDetail.this, 
				this, url, Const.ACT$DETAIL_COMMENT);
		thread.start();
		// The page counter moves on after the request is started, so it always names the next page
		// to fetch. The ACT$DETAIL_COMMENT case reads it that way.
		nowCommentPage++;
	}
	
	/**
	 * 下载中实现观察则通知的对象，监听进度
	 */
	public void loadingFile(DownloadBean bean, int what) {
		// Every callback posts the same message whatever its what value. The handler reads the
		// state from dBean itself.
		handler.sendEmptyMessage(Const.ACT$DOWNLOAD_REFRESH);//进度改变
	}

	
	/**
	 * Only DOWNLOAD_OBSERVER is wanted, and only while a task bean is held.
	 */
	public boolean isShown(int observerType) {
		return observerType == Const.DOWNLOAD_OBSERVER
				&& dBean != null;
	}
}
