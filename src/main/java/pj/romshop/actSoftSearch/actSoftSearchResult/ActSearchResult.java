/*
 * Shows paged search results for a ROM keyword and lets the user start ROM downloads from the
 * rows. A search starts from the intent's keyword, the edit box or a chosen speech phrase.
 * fetchSearchData sends the page number and encoded keyword through a URLDataThread. inflateByJson
 * parses the answer into vecBean, the Vector the SearchAdapter also holds, and then posts a
 * message to the handler, which redraws the list and footer. Paging state is kept in pageSearch,
 * tmpPageSearch, totalPage and fullSearch, and the footer shows a "more" row or a loading row from
 * them.
 */
package pj.romshop.actSoftSearch.actSoftSearchResult;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.clientbase.PJActivity;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.romdetail.ActRomDetail;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.romlist.RomBean;
import pj.romshop.ui.AskDownloadAgainDialog;
import pj.romshop.ui.ListInnerButton;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import pj.romshop.util.URLDataThread;
import pj.romshop.util.URLImageManager;

/**
 * Serves as click listener for its own buttons and the rows' download buttons, as listener for the
 * exit and speech dialogs, as item listener for the list, and as the download observer handed to
 * the adapter.
 */
public class ActSearchResult extends PJActivity implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener, DownloadObserver {

	private Animation animShake;
	private SoftApplication application;
	private Button btnSpeech;
	private Button btnGoSearch;
	private RadioButton btnModel;
	private RadioButton btnSearch;
	private RadioButton btnManager;
	/**
	 * Rows shown by searchAdapter; the adapter holds this same Vector, so clearing or filling it
	 * here changes the list after notifyDataSetChanged is called.
	 */
	private Vector<RomBean> vecBean;
	private Handler handler;
	private URLImageManager urlImgMag;
	private EditText edtSearch;
	private Button btnClearEdit;

	private URLDataThread currentURLThread;
	private ListView listSearch;
	private SearchAdapter searchAdapter;

	private View footView;
	private View footMore;
	private View footLoading;

	private AlertDialog dlgExitApp;
	private String keyword;
	/**
	 * Last page loaded successfully, 0 before the first one.
	 */
	private int pageSearch;
	/**
	 * Page currently being requested, or -1 when no request is pending; refreshListFootView shows
	 * the loading row for any value other than -1.
	 */
	private int tmpPageSearch;
	/**
	 * Set once the last page of a multi-page result or an empty result has arrived; the footer is
	 * then hidden.
	 */
	private boolean fullSearch;
	/**
	 * Page count from the latest answer's total_page, kept from an earlier answer when that field
	 * is null.
	 */
	private int totalPage;
	/**
	 * Download button the user clicked last; its tag holds the RomBean that the DOWNLOAD_AGAIN
	 * case and refreshLastDownloadButton act on.
	 */
	private ListInnerButton lastDownloadButton;
	private DownloadManager romDownloadMag;
	/**
	 * Speech recognition phrases shown in the choice dialog; the dialog click reads the picked
	 * index from it.
	 */
	private String[] arrSpeechKeyword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.l_act_searchresult);
		application = (SoftApplication) this.getApplication();
		urlImgMag = application.getURLImageManager(this, null);
		romDownloadMag = application.getDownloadManager(this,
				DownloadManager.ROM_FOLDER);
		vecBean = new Vector<RomBean>();
		fullSearch = false;
		// These starting values are replaced by inflateByIntent, which sets page 0 and requests
		// page 1.
		pageSearch = 1;
		tmpPageSearch = -1;
		animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
		initViews();
		// inflateByIntent uses the adapter and views that initViews creates, so it must run after
		// it.
		inflateByIntent();
	}

	private void initViews() {
		// Runs the UI updates posted by inflateByJson, the download observer, image loads and the
		// download-again dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Const.ACT$SEARCH_EMPTY:
					footLoading.setVisibility(View.INVISIBLE);
					Tools.showToast(ActSearchResult.this,
							getString(R.string.fullHint));
					break;
				case Const.ACT$SEARCH:
					inflateListSearch();
					// Hides the footer once the last page is in; this also covers a single-page
					// result, where fullSearch stays false.
					if (pageSearch == totalPage) {
						footView.setVisibility(View.INVISIBLE);
					}
					if (fullSearch) {
						Tools.showToast(ActSearchResult.this,
								getString(R.string.last_page));
					}
					break;
				case Const.ACT$DOWNLOAD_REFRESH:
					inflateListSearch();
					break;
				// An image has finished loading: rows of an adapter stored under Const.TAG_ADAPTER
				// are redrawn; otherwise a URL in the plain tag is looked up in the cache and the
				// bitmap set directly.
				case Const.REFRESH_NETWORK_IMG:
					if (msg.obj instanceof ImageView) {
						ImageView imgView = (ImageView) msg.obj;
						Object obj = imgView.getTag();
						Object objTag = imgView.getTag(Const.TAG_ADAPTER);
						if (objTag != null && objTag instanceof BaseAdapter) {
							BaseAdapter adapter = (BaseAdapter) objTag;
							adapter.notifyDataSetChanged();
							break;
						}
						if (obj != null && obj instanceof String) {
							String urlStr = (String) obj;
							Bitmap bit = urlImgMag.isUrlLoaded(urlStr, true);
							if (bit != null) {
								URLImageManager.feedTag(imgView, null, null);
								imgView.setImageBitmap(bit);
							}
						}
					}
					break;
				case Const.ACT$SEARCH_FAIL:
					inflateListSearch();
					Tools.showToast(ActSearchResult.this,
							getString(R.string.networkFailHint));
					break;
				case Const.DOWNLOAD_AGAIN:
					// The ROM behind the last clicked button already has a download record, so
					// that record is reloaded instead of a new one being created.
					RomBean bean = (RomBean) lastDownloadButton.getTag();
					DownloadBean downBean = romDownloadMag.isLoaded(Long
							.parseLong(bean.rom_id));
					romDownloadMag.reloadDownloadBean(downBean,
							DownloadManager.ROM_FOLDER, Const.ZIP);
					Tools.showToast(ActSearchResult.this,
							getString(R.string.downloadTaskHint));
					refreshLastDownloadButton();
				}
			}
		};
		btnSpeech = (Button) findViewById(R.id.searchBtnSpeech);
		btnSpeech.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.search_speech, R.drawable.search_speech_pressed,
				R.drawable.search_speech));
		btnSpeech.setOnClickListener(this);
		btnGoSearch = (Button) findViewById(R.id.searchButton);
		btnGoSearch.setOnClickListener(this);
		btnGoSearch.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.btn_search, R.drawable.btn_search_pressed));
		btnClearEdit = (Button) findViewById(R.id.btnClearEdit);
		btnClearEdit.setOnClickListener(this);
		edtSearch = (EditText) findViewById(R.id.searchEdit);
		edtSearch.setBackgroundDrawable(Tools.newSelector(this,
				R.drawable.search_box_pressed, R.drawable.search_box_pressed,
				R.drawable.search_box_pressed));
		// The clear button is visible only while the box holds text.
		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s == null || s.length() == 0) {
					btnClearEdit.setVisibility(View.INVISIBLE);
				} else {
					btnClearEdit.setVisibility(View.VISIBLE);
				}
			}
		});
		footView = getLayoutInflater().inflate(R.layout.list_footview, null);
		footView.setBackgroundDrawable(Tools.newSelector(this,
				Const.COLOR_LISTITEM_NORMAL, Const.STATE_LISTITEM_PRESSED));
		footMore = footView.findViewById(R.id.footViewMore);
		footLoading = footView.findViewById(R.id.footViewLoading);
		listSearch = (ListView) findViewById(R.id.listSearch);
		// The footer is added before setAdapter so the list shows it; taps on it reach onItemClick
		// as footView.
		listSearch.addFooterView(footView);
		searchAdapter = new SearchAdapter(this, this, this, handler, vecBean);
		listSearch.setAdapter(searchAdapter);
		// The adapter also receives scroll state so it can defer image loads during a fling.
		listSearch.setOnScrollListener(searchAdapter);
		listSearch.setDivider(getResources().getDrawable(R.drawable.list_line));
		listSearch.setOnItemClickListener(this);
		initActionBar();
	}

	/**
	 * Starts the first search: pageSearch 0 with tmpPageSearch 1 makes the footer show the loading
	 * row while page 1 is fetched.
	 */
	private void inflateByIntent() {
		keyword = getIntent().getStringExtra(Const.KEYWORD);
		searchAdapter.setKeyword(keyword);
		edtSearch.setText(keyword);
		pageSearch = 0;
		tmpPageSearch = 1;
		inflateListSearch();
		fetchSearchData();
	}

	private void fetchSearchData() {
		HashMap<String, String> map = application.getBaseUrlParams();
		// Requests tmpPageSearch, the page not yet confirmed; inflateByJson copies it into
		// pageSearch only when the answer succeeds.
		map.put(Const.PAGE, String.valueOf(tmpPageSearch));
		map.put(Const.KEYWORD, URLEncoder.encode(keyword));
		String url = Tools.getUrl(Tools.URL_SOFT_SEARCH, map);
		// The activity is the callback, so the answer comes back through inflateByJson with
		// Const.ACT$SEARCH as what.
		currentURLThread = new URLDataThread(this, this, url, Const.ACT$SEARCH);
		currentURLThread.start();
	}

	private void initActionBar() {
		btnModel = (RadioButton) findViewById(R.id.btnModel);
		btnModel.setOnClickListener(this);
		btnSearch = (RadioButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnSearch.setChecked(true);
		btnManager = (RadioButton) findViewById(R.id.btnManager);
		btnManager.setOnClickListener(this);
	}

	/**
	 * Called before a request to show the loading row and after each answer to show new rows and
	 * the matching footer.
	 */
	private void inflateListSearch() {
		searchAdapter.setKeyword(keyword);
		searchAdapter.notifyDataSetChanged();
		refreshListFootView(fullSearch, tmpPageSearch);
	}

	/**
	 * Full results hide the footer; otherwise "more" shows when idle (tmpPage -1) and the loading
	 * row while a page is pending. For example, after page 2 of 5 arrives, tmpPage is -1 and
	 * "more" shows.
	 */
	private void refreshListFootView(boolean full, int tmpPage) {
		if (full) {
			footView.setVisibility(View.GONE);
		} else {
			footView.setVisibility(View.VISIBLE);
			if (tmpPage == -1) {
				footMore.setVisibility(View.VISIBLE);
				footLoading.setVisibility(View.GONE);
			} else {
				footMore.setVisibility(View.GONE);
				footLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Another screen may have asked the app to exit, so this screen closes itself when it
		// returns to the front.
		if (application.need2exit()) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View view) {
		// Tab buttons open the chosen screen without animation and finish this one so it does not
		// stay in the back stack.
		if (view == btnModel) {
			Intent intent = new Intent(this, ActRomlist.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		} else if (view == btnManager) {
			Intent intent = new Intent(this, ActDownload.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
		// 清空编辑内容
		else if (view == btnClearEdit) {
			edtSearch.setText("");
		}
		// 语音
		else if (view == btnSpeech) {
			startVoiceRecognitionActivity();
			Tools.hideKeyboard(this);
		}
		// Go Search
		else if (view == btnGoSearch) {
			String tmp = edtSearch.getText().toString();
			// Blank or space-only input shakes the box and shows a hint instead of searching.
			if (tmp == null || (tmp = tmp.trim()).length() <= 0) {
				edtSearch.setText("");
				edtSearch.startAnimation(animShake);
				Tools.showToast(this, getString(R.string.searchHint));
			} else {
				// The pending request is cancelled, paging is reset and old rows are cleared, so
				// results for the new keyword are not appended to the previous list.
				currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
				keyword = tmp;
				searchAdapter.setKeyword(keyword);
				fullSearch = false;
				pageSearch = 0;
				tmpPageSearch = 1;
				vecBean.clear();
				inflateListSearch();
				fetchSearchData();
			}
			Tools.hideKeyboard(this);
		}
		// 下载ROM
		else if (view instanceof ListInnerButton) {
			if (Tools.hasSDCard()) {
				lastDownloadButton = (ListInnerButton) view;
				Object obj = lastDownloadButton.getTag();
				if (obj != null && obj instanceof RomBean) {
					RomBean bean = (RomBean) obj;
					DownloadBean dBean = romDownloadMag.isLoaded(Long
							.parseLong(bean.rom_id));
					// A ROM that already has a download record gets a dialog asking about a new
					// download; the dialog receives the handler, whose DOWNLOAD_AGAIN case reloads
					// the record.
					if (dBean != null) {
						AskDownloadAgainDialog dialog = new AskDownloadAgainDialog(
								this, handler);
						dialog.show();
					} else {
						// With no record yet, a new download starts and the button is switched to
						// its disabled downloading look.
						dBean = bean.transform2DownloadBean(bean, application);
						romDownloadMag.newDownloadRom(dBean,
								DownloadManager.ROM_FOLDER, Const.ZIP);
						refreshLastDownloadButton();
						Tools.showToast(this,
								getString(R.string.downloadTaskHint));
					}
				}
			} else {
				Tools.showToast(this, getString(R.string.no_sdcard));
			}
		}
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		// 退出应用程序
		if (dlg == dlgExitApp) {
			// The label on the positive button sets the dialog's mode: with the exit label only
			// the positive button quits; with any other label every button quits, and the negative
			// one first pauses all running downloads.
			if (dlgExitApp.getButton(AlertDialog.BUTTON_POSITIVE).getText()
					.equals(getString(R.string.exit))) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					application.setNeed2Exit(true);
					finish();
				}
			} else {
				if (which == AlertDialog.BUTTON_NEGATIVE) {
					romDownloadMag.pauseAllLoadingTask();
				}
				application.setNeed2Exit(true);
				finish();
			}
		}
		// speech
		else if (which != DialogInterface.BUTTON_POSITIVE
				&& arrSpeechKeyword != null && arrSpeechKeyword.length > which) {
			currentURLThread.setSmoothly(URLDataThread.TYPE_BREAK);
			keyword = arrSpeechKeyword[which];
			edtSearch.setText(keyword);
			fullSearch = false;
			pageSearch = 0;
			tmpPageSearch = 1;
			vecBean.clear();
			inflateListSearch();
			fetchSearchData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == listSearch) {
			// foot view loading
			if (view == footView) {
				// Only the "more" row starts a request, so taps while a page loads or after the
				// last page do nothing; the next page is pageSearch + 1, e.g. page 3 after page 2.
				if (footMore.getVisibility() == View.VISIBLE) {
					tmpPageSearch = pageSearch + 1;
					HashMap<String, String> map = application
							.getBaseUrlParams();
					map.put(Const.KEYWORD, URLEncoder.encode(keyword));
					map.put(Const.PAGE, String.valueOf(tmpPageSearch));
					String url = Tools.getUrl(Tools.URL_SOFT_SEARCH, map);
					currentURLThread = new URLDataThread(this, this, url,
							Const.ACT$SEARCH);
					currentURLThread.start();
					refreshListFootView(fullSearch, tmpPageSearch);
				}
			} else if (vecBean != null && position < vecBean.size()) {
				RomBean bean = vecBean.get(position);
				Intent intent = new Intent(this, ActRomDetail.class);
				intent.putExtra(ActRomDetail.FROMSEARCH, true);
				application.setRomBean(vecBean);
				bean.inflateIntent(intent);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		}
	}

	/**
	 * Shows the clicked button as downloading and disables it; the next adapter refresh sets it
	 * again from the download manager's state.
	 */
	private void refreshLastDownloadButton() {
		lastDownloadButton.setBackgroundDrawable(Tools
				.newSelector(this, R.drawable.rom_downloading,
						R.drawable.rom_downloading));
		lastDownloadButton.setClickable(false);
	}

	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.voiceExtraPrompt));
		PackageManager pm = getPackageManager();
		// Speech search needs an installed recognizer; if no activity answers the intent, an alert
		// is shown instead.
		List<ResolveInfo> listResolveInfo = pm.queryIntentActivities(intent, 0);
		if (listResolveInfo == null || listResolveInfo.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.speechRecognition);
			builder.setMessage(R.string.speechErrorHint);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
		} else {
			startActivityForResult(intent, Const.VOICE_RECOGNITION_REQUEST_CODE);
		}
	}

	/**
	 * Handle the results from the voice recognition activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The request code is the one startVoiceRecognitionActivity used.
		if (requestCode == Const.VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			ArrayList<String> arrResults = intent
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The phrases are copied to an array because the list dialog takes String[]; a tap on
			// one comes back through onClick(DialogInterface, int).
			int size = arrResults.size();
			arrSpeechKeyword = new String[size];
			for (int i = 0; i < size; i++) {
				arrSpeechKeyword[i] = arrResults.get(i);
			}
			arrResults.clear();
			// 显示语音对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.searchSpeechHint);
			builder.setItems(arrSpeechKeyword, this);
			builder.create().show();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void inflateByJson(int type, String jsonStr, int what) {
		// Only TYPE_OK is parsed. Every other type, a code other than 1 and an unreadable answer
		// are treated as a network failure.
		if (type == TYPE_OK) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				int code = obj.getInt("code");
				if (!obj.isNull("total_page")) {
					totalPage = obj.getInt("total_page");
				}
				if (code == 1) {
					// Success confirms the requested page and clears the pending marker, so the
					// footer shows "more" again unless the result is full.
					pageSearch = tmpPageSearch;
					tmpPageSearch = -1;
					vecBean = RomBean.inflateByJson(jsonStr, vecBean);
					// For example, with total_page 3, loading page 3 sets fullSearch and removes
					// the footer. With total_page 1, fullSearch stays false and the ACT$SEARCH
					// branch hides the footer instead.
					if (totalPage == pageSearch) {
						if (totalPage > 1) {
							fullSearch = true;
						}
						handler.sendEmptyMessage(Const.ACT$SEARCH);
					} else if (totalPage == 0) {
						fullSearch = true;
						handler.sendEmptyMessage(Const.ACT$SEARCH_EMPTY);
					} else {
						handler.sendEmptyMessage(Const.ACT$SEARCH);
					}
				} else {
					handleExceptionNetwork(type, what);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handleExceptionNetwork(type, what);
			}
		} else {
			handleExceptionNetwork(type, what);
		}
	}

	@Override
	public void loadingFile(DownloadBean bean, int what) {
		// Only completed downloads redraw the list; other download events are ignored here.
		if (what == COMPLETED) {
			handler.sendEmptyMessage(Const.ACT$DOWNLOAD_REFRESH);
		}
	}

	@Override
	public boolean isShown(int observerType) {
		return observerType == Const.DOWNLOAD_OBSERVER;
	}

	private void handleExceptionNetwork(int type, int what) {
		// Clearing the pending page brings back the "more" row so the same page can be retried;
		// pageSearch keeps the last good page.
		tmpPageSearch = -1;
		handler.sendEmptyMessage(Const.ACT$SEARCH_FAIL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// 主界面以外，点击【返回】跳回首界面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultIntent = new Intent();
			String strKeyword = edtSearch.getText().toString();
			resultIntent.putExtra(Const.KEYWORD, strKeyword);
			setResult(Const.ACT$SEARCH_ID, resultIntent);
			finish();
			overridePendingTransition(0, 0);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// menu key is consumed without action
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
