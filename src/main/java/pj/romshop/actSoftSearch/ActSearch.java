/*
 * Runs the search screen, which shows a cloud of up to ten random server keywords plus a text box,
 * a voice button and navigation tabs. Keywords come from the application's memory if present;
 * otherwise a worker thread parses them from the cache and posts ACT$SEARCH_KEYWORD to a
 * main-thread handler that starts the cloud animation. Typed, tapped or spoken keywords all open
 * ActSearchResult for a result, and the returned keyword is written back into the box. One
 * DialogInterface listener serves the hint dialog, the speech-result list and the exit branch,
 * told apart by comparing the dialog instance.
 */
package pj.romshop.actSoftSearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSetting.ActSetting;
import pj.romshop.actSoftSearch.actSoftSearchResult.ActSearchResult;
import pj.romshop.bean.CacheBean;
import pj.romshop.clientbase.PJActivity;
import pj.romshop.observer.GestureObserver;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.ui.ExitDialog;
import pj.romshop.ui.diaHintCantGoin;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;

/**
 * 搜索
 */
public class ActSearch extends PJActivity implements DialogInterface.OnClickListener {

    /** ****************** 导航栏组件 ********************************* */
    private RadioButton btnModel, btnSearch, btnManager, btnSelected;// btnModel模板btnSearch搜索
    // btnSelected记录单击背景，切换回后改回原背景
    private EditText edtSearch; // 顶部输入框
    private Button btnGoSearch, btnSpeech; // btnGoSearch搜索按紐，btnSpeech语音识别按紐
    private KeywordsFlow myFlowKeyword;
    private AlertDialog dlgExitApp;
    /**
     * Created on the first Back press and reused afterwards.
     */
    private Dialog exitDialog;
    /**
     * Holds the last voice-recognition results. The list dialog's item index "which" indexes into
     * this array in onClick(DialogInterface, int).
     */
    private String[] arrSpeechKeyword;

    /** ****************** 数据组件 ********************************* */
    private DownloadManager romDownloadMag;
    private SoftApplication application;
    private String[] serverKeywords; // 服务器推荐关键词
    /**
     * Kept so that a second no-network tap does not stack another dialog on top of one still
     * showing.
     */
    private AlertDialog dialogHint;

    /** ****************** UI逻辑组件 ********************************* */
    private Handler handler;
    private Animation animShake;
    private Button btnClearEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.l_act_search);

	application = (SoftApplication) getApplication();

	// Without a network a hint dialog is shown, but setup still continues below.
	if (!NetworkTool.hasNetwork(this)) {
	    diaHintCantGoin dia = new diaHintCantGoin(this, this, diaHintCantGoin.GOTOBRUSH, getString(R.string.cantgoinsoftgame));
	    dia.show();
	}

	romDownloadMag = application.getDownloadManager(this, DownloadManager.ROM_FOLDER);
	animShake = AnimationUtils.loadAnimation(this, R.anim.shake);

	// initViews must run before inflateData, because the loader thread started there posts to the
	// handler created in initViews.
	initViews();
	inflateData();
    }

    @Override
    public void onResume() {
	super.onResume();
	if (btnSelected != null) {
	    // The tag of the remembered button holds the background to restore. btnSelected is cleared
	    // so the restore happens only once.
	    Drawable drawable = (Drawable) btnSelected.getTag();
	    btnSelected.setBackgroundDrawable(drawable);
	    btnSelected = null;

	    Drawable searchDrawable = (Drawable) btnSearch.getTag();
	    btnSearch.setBackgroundDrawable(searchDrawable);
	}

	if (application.need2exit())
	    finish();
    }

    @Override
    public void onPause() {
	super.onPause();
	// Passing 0, 0 suppresses the transition animation when the screen is left.
	overridePendingTransition(0, 0);
    }

    private void initViews() {
	// A Handler built with no arguments binds to the calling thread's looper, so messages from the
	// loader thread are handled on the UI thread here.
	handler = new Handler() {
	    public void handleMessage(Message msg) {
		switch (msg.what) {
		case Const.ACT$SEARCH_KEYWORD: // 关键词加载完成
		    launchKeywordAnimation(KeywordsFlow.IN_FROM_LEFT);
		    break;
		}
	    }
	};

	myFlowKeyword = (KeywordsFlow) findViewById(R.id.searchBody);
	myFlowKeyword.setOnItemClickListener(this);
	final GestureObserver gestureObserver = new GestureObserver(this);
	myFlowKeyword.setOnTouchListener(gestureObserver);

	btnSpeech = (Button) findViewById(R.id.searchBtnSpeech);
	btnSpeech.setBackgroundDrawable(Tools.newSelector(this, R.drawable.search_speech, R.drawable.search_speech_pressed,
		R.drawable.search_speech));
	btnSpeech.setOnClickListener(this);

	btnGoSearch = (Button) findViewById(R.id.searchButton);
	btnGoSearch.setOnClickListener(this);
	btnGoSearch.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_search, R.drawable.btn_search_pressed));

	btnClearEdit = (Button) findViewById(R.id.btnClearEdit);
	btnClearEdit.setOnClickListener(this);

	edtSearch = (EditText) findViewById(R.id.searchEdit);
	edtSearch.setBackgroundDrawable(Tools.newSelector(this, R.drawable.search_box_pressed, R.drawable.search_box_pressed,
		R.drawable.search_box_pressed));
	edtSearch.setTextColor(Color.WHITE);
	edtSearch.addTextChangedListener(new TextWatcher() {
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		// The clear button is shown only while the box has text, and it is hidden again after
		// btnClearEdit empties it.
		if (s == null || s.length() == 0) {
		    btnClearEdit.setVisibility(View.INVISIBLE);
		} else {
		    btnClearEdit.setVisibility(View.VISIBLE);
		}
	    }
	});

	initActionBar();
    }

    private void inflateData() {
	serverKeywords = application.getServerKeywords();
	// A non-empty keyword array held by the application is reused without touching the cache. Only
	// an empty or missing one triggers the background load.
	if (serverKeywords != null && serverKeywords.length != 0)
	    launchKeywordAnimation(KeywordsFlow.IN_FROM_LEFT);
	else {
	    // load数据
	    new Thread() {
		@Override
		public void run() {
		    String jsonStr = application.getDataCacher(ActSearch.this, null).getCacheContent(CacheBean.C_SEARCH);
		    if (jsonStr != null && jsonStr.length() > 0) {
			// This runs on the worker thread. The main thread reads serverKeywords only after
			// ACT$SEARCH_KEYWORD arrives.
			serverKeywords = CacheBean.inflateSearchKeywords(jsonStr);
			// If the cache is empty or parses to nothing, no message is sent and the keyword cloud
			// stays empty.
			if (serverKeywords != null && serverKeywords.length > 0) {
			    application.setServerKeywords(serverKeywords);
			    handler.sendEmptyMessage(Const.ACT$SEARCH_KEYWORD);
			}
		    }
		};
	    }.start();
	}
    }

    /**
     * Draws 10 entries without replacement by removing each pick from a working list. With 15
     * keywords, the first index comes from nextInt(15), the next from nextInt(14), and so on down
     * to nextInt(6). With fewer than 10 keywords the same array is returned unchanged.
     */
    private String[] choice10(String[] serverKeywords) {
	if (serverKeywords.length >= 10) {
	    String[] arr = new String[10];

	    LinkedList<String> listTmp = new LinkedList<String>();
	    for (int i = 0; i < serverKeywords.length; ++i)
		listTmp.add(serverKeywords[i]);

	    Random random = new Random();
	    int selectedIdx;
	    for (int i = 0; i < 10; ++i) {
		selectedIdx = random.nextInt(listTmp.size());
		arr[i] = listTmp.get(selectedIdx);
		listTmp.remove(selectedIdx);
	    }

	    serverKeywords = arr;
	}

	return serverKeywords;
    }

    private void launchKeywordAnimation(int switchDirection) {
	// Does nothing until keywords exist and the view is found. Each call clears the old words and
	// feeds a fresh random selection, so every swipe shows a new mix.
	if (serverKeywords != null && serverKeywords.length != 0 && myFlowKeyword != null) {
	    myFlowKeyword.rubKeywords();
	    String[] animKeys = choice10(serverKeywords);
	    myFlowKeyword.feedKeyword(animKeys);
	    myFlowKeyword.go2Show(switchDirection);
	}
    }

    private void initActionBar() {
	btnModel = (RadioButton) findViewById(R.id.btnModel);
	btnModel.setOnClickListener(this);

	btnSearch = (RadioButton) findViewById(R.id.btnSearch);
	btnSearch.setOnClickListener(this);
	// Marks this screen's tab as the current one in the navigation bar.
	btnSearch.setChecked(true);

	btnManager = (RadioButton) findViewById(R.id.btnManager);
	btnManager.setOnClickListener(this);
    }

    public void onClick(View v) {
	if (v == btnModel) {
	    // The tabs replace this activity rather than stacking on it: the new screen starts with no
	    // animation and this one finishes.
	    Intent intent = new Intent(this, ActRomlist.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivity(intent);
	    overridePendingTransition(0, 0);
	    finish();
	} else if (v == btnManager) {
	    Intent intent = new Intent(this, ActDownload.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivity(intent);
	    overridePendingTransition(0, 0);
	    finish();
	} else if (v == btnClearEdit) {
	    edtSearch.setText("");
	} else if (v == btnSearch) {
	} else if (v == btnSpeech) {
	    // 启动语音识别Activity
	    startVoiceRecognitionActivity();
	    Tools.hideKeyboard(this);
	} else if (v == btnGoSearch) {
	    String keyword = edtSearch.getText().toString();
	    // The keyword is trimmed before the check, so "  " counts as empty and leads to the
	    // shake-and-toast path instead of a search.
	    if (keyword != null && (keyword = keyword.trim()).length() > 0) {
		Intent intent = new Intent(this, ActSearchResult.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(Const.KEYWORD, keyword);
		// Request ACT$SEARCH_ID: the result's "keyword" extra is written back into the search box
		// in onActivityResult.
		startActivityForResult(intent, Const.ACT$SEARCH_ID);
	    } else {
		edtSearch.setText("");
		edtSearch.startAnimation(animShake);
		Tools.showToast(this, getString(R.string.searchHint));
	    }

	    Tools.hideKeyboard(this);
	} else if (v instanceof TextView) {
	    if (NetworkTool.hasNetwork(this)) {
		TextView txtTmp = (TextView) v;
		String keyword = txtTmp.getText().toString();
		edtSearch.setText(keyword);

		Intent intent = new Intent(this, ActSearchResult.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(Const.KEYWORD, keyword);
		startActivityForResult(intent, Const.ACT$SEARCH_ID);
		Tools.hideKeyboard(this);
	    } else {
		if (dialogHint == null)
		    showHintDialog(getString(R.string.noUserfulNetworkHint));
		else if (!dialogHint.isShowing())
		    showHintDialog(getString(R.string.noUserfulNetworkHint));
	    }
	}
    }

    private void showHintDialog(String hint) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	// The positive button routes back to this activity, and onClick(DialogInterface, int)
	// dismisses it in the dialogHint branch.
	builder.setTitle(R.string.hint).setMessage(hint).setCancelable(false).setPositiveButton(getString(R.string.ensure), this);
	dialogHint = builder.create();
	dialogHint.show();
    }

    /**
     * 启动语音识别Activity
     */
    private void startVoiceRecognitionActivity() {
	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");

	// 检查是否有语音识别Activity
	PackageManager pm = getPackageManager();
	// Checking for a handler first avoids starting an intent no installed activity can receive.
	// With none, an explanatory dialog is shown instead.
	List<ResolveInfo> listResolveInfo = pm.queryIntentActivities(intent, 0);
	if (listResolveInfo == null || listResolveInfo.size() == 0) {
	    // 如果没有则提示不能调用语音识别
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.speechRecognition);
	    builder.setMessage(R.string.speechErrorHint);
	    builder.setPositiveButton(R.string.ok, null);
	    AlertDialog errorDialog = builder.create();
	    errorDialog.show();
	} else {
	    startActivityForResult(intent, Const.VOICE_RECOGNITION_REQUEST_CODE);
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	if (requestCode == Const.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
	    // 取得语音的字符
	    ArrayList<String> arrResults = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

	    int size = arrResults.size();
	    // The results are copied into an array because setItems needs one and the item-click
	    // handler later indexes it by position.
	    arrSpeechKeyword = new String[size];
	    for (int i = 0; i < size; ++i)
		arrSpeechKeyword[i] = arrResults.get(i);
	    arrResults.clear();

	    AlertDialog.Builder builder = new AlertDialog.Builder(this)
		    .setTitle(R.string.searchSpeechHint);
	    builder.setItems(arrSpeechKeyword, this);
	    builder.create().show();
	} else if (requestCode == Const.ACT$SEARCH_ID && intent != null) {
	    String resultKeyword = intent.getStringExtra(Const.KEYWORD);
	    edtSearch.setText(resultKeyword);
	}

	super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * One listener serves three kinds of dialog. It matches the exit dialog and hint dialog by
     * instance; anything else is treated as the speech-result list, where "which" is the chosen
     * item index.
     */
    public void onClick(DialogInterface dlg, int which) {
	if (dlg == dlgExitApp) {
	    // Which exit path runs depends on the positive button's label. When it reads the exit
	    // string, only the positive button exits. Otherwise any button exits, and the negative one
	    // first pauses all running downloads.
	    if (dlgExitApp.getButton(DialogInterface.BUTTON_POSITIVE).getText().equals(getString(R.string.exit))) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
		    application.setNeed2Exit(true);
		    finish();
		}
	    }

	    else {
		// 暂停任务
		if (which == DialogInterface.BUTTON_NEGATIVE) {
		    romDownloadMag.pauseAllLoadingTask();
		}

		application.setNeed2Exit(true);
		finish();
	    }
	}

	else if (dlg == dialogHint) {
	    dialogHint.dismiss();
	}

	else {
	    // The bounds check ignores indexes that do not fall inside the current speech results.
	    if (arrSpeechKeyword != null && arrSpeechKeyword.length > which) {
		edtSearch.setText(arrSpeechKeyword[which]);
		Intent intent = new Intent(ActSearch.this, ActSearchResult.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(Const.KEYWORD, arrSpeechKeyword[which]);
		startActivityForResult(intent, Const.ACT$SEARCH_ID);
		return;
	    }
	}
    }

    public void switchByGesture(float velocity) {
	// A velocity of zero counts as negative and slides in from the right.
	if (velocity > 0)
	    launchKeywordAnimation(KeywordsFlow.IN_FROM_LEFT);
	else
	    launchKeywordAnimation(KeywordsFlow.IN_FROM_RIGHT);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Menu opens the settings, and Back opens the exit dialog instead of closing the screen.
	boolean consumed = true;

	if (keyCode == KeyEvent.KEYCODE_MENU) {
	    Intent intent = new Intent(this, ActSetting.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    // Passes ActSetting.ACTSEARCH under ActSetting.TYPE, then finishes this screen, like the
	    // tab switches.
	    intent.putExtra(ActSetting.TYPE, ActSetting.ACTSEARCH);
	    startActivity(intent);
	    overridePendingTransition(0, 0);
	    finish();
	} else if (keyCode == KeyEvent.KEYCODE_BACK) {

	    showExitDialog();
	} else {
	    // Only keys other than Menu and Back go to the default handling. Those two always report
	    // the event as consumed.
	    consumed = super.onKeyDown(keyCode, event);
	}

	return consumed;
    }

    private void showExitDialog() {
	// The exit dialog is built lazily once and shown again only when hidden, so repeated Back
	// presses never stack copies.
	if (exitDialog == null) {
	    exitDialog = new ExitDialog(this);
	    exitDialog.show();
	} else {
	    if (!exitDialog.isShowing())
		exitDialog.show();
	}
    }
}
