/*
 * Shows the ROMs for a device, identified by a device name and a factory name taken from the
 * starting Intent, as a paged list or grid that can be sorted, ordered and filtered by range. Each
 * request is built from the shared query parameters and started on a URLDataThread. Its reply
 * comes back through inflateByJson, which parses it into a new Vector, updates page and
 * total_page, and posts a message code to the Handler made in initView. The Handler then rebinds
 * the adapters and shows or hides the "more" footer. Taps on footer rows, popup choices and in-row
 * download buttons all feed back into this same request, reply and message loop.
 */
package pj.romshop.romlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.bean.SortBean;
import pj.romshop.clientbase.PJActivity;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.romdetail.ActRomDetail;
import pj.romshop.ui.CategoryWindow;
import pj.romshop.ui.ListInnerButton;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;
import pj.romshop.util.URLDataThread;

/**
 * One instance serves as listener for row taps, button clicks, download progress and the hint
 * dialog's button, so every callback reads and writes the same fields.
 */
public class ActOtherDeviceRomlist extends PJActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		DownloadObserver, DialogInterface.OnClickListener {
	/**
	 * Intent extra keys read in onCreate; the value under SORT_NAME becomes devName.
	 */
	public static String SORT_NAME = "sortname";
	public static String FACTORY_NAME = "fac_name";
	/**
	 * Sent URL-encoded under Const.DEV on every request, next to fac_name under Const.FAC.
	 */
	private String devName;
	private String fac_name;
	/**
	 * full data
	 */
	private ListView romList;
	/**
	 * On a successful reply this field is replaced by a new Vector rather than changed in place,
	 * so the adapters see new rows only once the handler passes them the new reference.
	 */
	private Vector<RomBean> vecRomBean;
	private SoftApplication application;
	private LayoutInflater inflater;
	private View footView;
	private View footMore;
	private View footLoading;
	private romlistAdapter romAdapter;
	private ProgressBar proBar;
	/**
	 * True while footView is detached from romList, so that it is added back at most once when
	 * later replies report more pages.
	 */
	private boolean isFooterRemoved;

	/**
	 * gridview
	 */
	private GridView romGridView;
	private romGridAdapter gridAdapter;
	private TextView txtGridMoreView;
	/**
	 * popup window
	 */
	private int selectRomSortId;
	private int selectRomOrderId;
	private int selectRomRangeId;
	private String txtSelectedRomSort;
	private String txtSelectedRomOrder;
	private String txtSelectedRomRange;
	private Button btnSort;
	private Button btnOrder;
	private Button btnRange;
	private CategoryWindow categoryWindow;

	/**
	 * data
	 */
	private Vector<SortBean> vecRomSort;
	private Vector<SortBean> vecRomOrder;
	private Vector<SortBean> vecRomRange;
	/**
	 * Set only from the first page's reply and shown in txtROMSupport.
	 */
	private int total_rom = 0;
	private RomBean detailBean;
	/**
	 * Page count reported by the most recent successful reply.
	 */
	private int total_page;
	/**
	 * Last page received, counted from 1; loadMoreData asks for page + 1.
	 */
	private int page = 1;
	/**
	 * Start positions in the sort, order and range vectors: first sort entry, third order entry,
	 * second range entry.
	 */
	private int selectedRomSort = 0;
	private int selectedRomOrder = 2;
	private int selectedRomRange = 1;
	private DownloadManager romDownloadMag;
	/**
	 * Row button tapped most recently for a download; set in onClick before
	 * refreshLastDownloadButton restyles it.
	 */
	private ListInnerButton lastDownloadButton;
	/**
	 * Kept so that another tap without network opens no second dialog while one is still showing.
	 */
	private AlertDialog dialogHint;

	/**
	 * action on buttom view
	 */
	private RadioButton btnModel;
	private RadioButton btnSearch;
	private RadioButton btnManager;
	private View btnList;
	private View btnGrid;
	private boolean isListView = true;
	private TextView txtROMSupport;
	private Handler handler;

	/**
	 * initView must run before the request is built, because it creates the Handler and vecRomBean
	 * that the reply uses and sets the selectRom*Id values placed in the query.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_act_otherrom_list);
		application = (SoftApplication) getApplication();
		romDownloadMag = application.getDownloadManager(this, DownloadManager.ROM_FOLDER);
		inflater = getLayoutInflater();

		devName = getIntent().getStringExtra(SORT_NAME);
		fac_name = getIntent().getStringExtra(FACTORY_NAME);
		initView();

		// The parameter map comes from the application, so every request sets all of its own keys
		// again.
		HashMap<String, String> map = application.getOtherDeviceUrlParams();
		map.put(Const.DEV, URLEncoder.encode(devName));
		map.put(Const.FAC, fac_name);
		map.put("pagesize", String.valueOf(Const.ROM_PAGE_SIZE));
		map.put("page", String.valueOf(page));
		map.put(Const.SORTBY, String.valueOf(selectRomSortId));
		map.put(Const.SCOPETYPE, String.valueOf(selectRomRangeId));
		map.put(Const.ORDERBY, String.valueOf(selectRomOrderId));
		String url = Tools.getUrl(Tools.URL_ROM_LIST, map);
		// The what value ACT$OTHERROM_LIST comes back to inflateByJson and picks the first-page
		// branch there.
		URLDataThread thread = new URLDataThread(this, this, url, Const.ACT$OTHERROM_LIST);
		thread.start();
	}

	private void initView() {
		// Every screen change caused by a reply or a download event passes through this Handler as
		// a message code.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Const.REFRESH_NETWORK_IMG:
					romAdapter.notifyDataSetChanged();
					gridAdapter.notifyDataSetChanged();
					break;
				// first page loaded
				case Const.ACT$OTHERROM_LIST:
					// New adapters are made because inflateByJson has replaced vecRomBean, so the
					// adapters built in initView still hold the old, empty Vector.
					romAdapter = new romlistAdapter(ActOtherDeviceRomlist.this, vecRomBean, handler,
							ActOtherDeviceRomlist.this, ActOtherDeviceRomlist.this);
					gridAdapter = new romGridAdapter(ActOtherDeviceRomlist.this, handler, vecRomBean);
					romGridView.setAdapter(gridAdapter);
					romList.setAdapter(romAdapter);
					romList.setDivider(getResources().getDrawable(R.drawable.list_line));
					romAdapter.notifyDataSetChanged();
					proBar.setVisibility(View.GONE);
					// A missing or negative count is shown as 0 in the support text.
					if (total_rom < 1) {
						total_rom = 0;
					}
					txtROMSupport.setText(getString(R.string.romSupportThisWord, total_rom));
					// With a single page, page 1 >= total_page 1, so the footer is removed and the
					// grid's "more" text is hidden.
					if (page >= total_page) {
						footMore.setVisibility(View.GONE);
						footLoading.setVisibility(View.GONE);
						footView.setVisibility(View.GONE);
						romList.removeFooterView(footView);
						isFooterRemoved = true;
						txtGridMoreView.setVisibility(View.GONE);
					}
					if (vecRomBean.size() == 0) {
						TextView txtNoRomHint = (TextView) findViewById(R.id.noRomTxt);
						txtNoRomHint.setVisibility(View.VISIBLE);
					}
					break;
				case Const.ACT$OTHERROM_LIST_FAIL:
					Tools.showToast(ActOtherDeviceRomlist.this, getString(R.string.list_error));
					break;
				// more data loaded or list re-sorted
				case Const.ACT$OTHERROM_LIST_MORE:
					// page has already been advanced by a more reply, or reset to 1 by a re-sort;
					// for example page 2 of 3 keeps the footer showing "more", while page 3 of 3
					// removes it.
					if (page >= total_page) {
						footMore.setVisibility(View.GONE);
						footLoading.setVisibility(View.GONE);
						footView.setVisibility(View.GONE);
						romList.removeFooterView(footView);
						isFooterRemoved = true;
						txtGridMoreView.setVisibility(View.GONE);
					} else {
						footMore.setVisibility(View.VISIBLE);
						footView.setVisibility(View.VISIBLE);
						footLoading.setVisibility(View.INVISIBLE);
						// A re-sort can lead to more pages after the footer was removed, so it is
						// attached again here.
						if (isFooterRemoved) {
							romList.addFooterView(footView);
							isFooterRemoved = false;
						}
						if (!isListView) {
							txtGridMoreView.setVisibility(View.VISIBLE);
							txtGridMoreView.setText(R.string.fetchMore);
						}
					}
					proBar.setVisibility(View.GONE);
					// Both adapters are given the new Vector reference, since inflateByJson
					// replaced the one they held.
					romAdapter.setVecRomBean(vecRomBean);
					romAdapter.notifyDataSetChanged();
					gridAdapter.setVecRomBean(vecRomBean);
					gridAdapter.notifyDataSetChanged();
					break;
				case Const.ACT$OTHERROM_LIST_MORE_FAIL:
					Tools.showToast(ActOtherDeviceRomlist.this, getString(R.string.no_rom_list));
					proBar.setVisibility(View.GONE);
					showMoreAgain();
					break;
				case Const.ACT$DOWNLOAD_REFRESH:
					romAdapter.notifyDataSetChanged();
					break;
				case Const.NETWORK_ERROR:
					Tools.showToast(ActOtherDeviceRomlist.this, getString(R.string.networkError));
					proBar.setVisibility(View.GONE);
					showMoreAgain();
					break;
				case Const.SERVER_ERROR:
					Tools.showToast(ActOtherDeviceRomlist.this, getString(R.string.serverError));
					// A server error closes the screen, while a network error keeps it open.
					finish();
					proBar.setVisibility(View.GONE);
					break;
				// open the detail page of the clicked rom
				case Const.ACT$ROM_DETAIL:
					// The whole current Vector is stored in the application before the detail
					// screen opens; detailBean was set in onItemClick.
					application.setRomBean(vecRomBean);
					Intent intent = new Intent(ActOtherDeviceRomlist.this, ActRomDetail.class);
					detailBean.inflateIntent(intent);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					break;
				}
				super.handleMessage(msg);
			};
		};
		txtROMSupport = (TextView) findViewById(R.id.txtROMSupport);
		proBar = (ProgressBar) findViewById(R.id.dialog);
		proBar.setVisibility(View.VISIBLE);
		romList = (ListView) findViewById(R.id.romListView);
		vecRomBean = new Vector<RomBean>();
		// The list is bound to an empty Vector at once, so it exists while the spinner shows for
		// the first request.
		romAdapter = new romlistAdapter(this, vecRomBean, handler, this, this);
		romList.setAdapter(romAdapter);

		romList.setOnItemClickListener(this);
		// Inflated without a parent and added as a list footer; taps on it reach onItemClick,
		// which recognises it by identity.
		footView = inflater.inflate(R.layout.list_footview, null);
		footView.setBackgroundDrawable(Tools.newSelector(this, Const.COLOR_LISTITEM_NORMAL,
				Const.STATE_LISTITEM_PRESSED));
		footMore = footView.findViewById(R.id.footViewMore);
		footLoading = footView.findViewById(R.id.footViewLoading);
		footMore.setVisibility(View.VISIBLE);
		footLoading.setVisibility(View.INVISIBLE);
		romList.addFooterView(footView);

		btnList = findViewById(R.id.ListViewModel);
		btnGrid = findViewById(R.id.GridViewModel);
		btnList.setBackgroundResource(R.drawable.listview_selected);
		btnGrid.setBackgroundResource(R.drawable.gridview_normal);
		btnList.setOnClickListener(this);
		btnGrid.setOnClickListener(this);

		initActionBottom();
		vecRomSort = SortBean.createRomSortBean();
		vecRomOrder = SortBean.createRomOrderBean();
		vecRomRange = SortBean.createRangeBean();
		// Turns the start positions into server ids; onCreate puts these ids into the first
		// request.
		selectRomSortId = vecRomSort.elementAt(selectedRomSort).sortid;
		selectRomOrderId = vecRomOrder.elementAt(selectedRomOrder).sortid;
		selectRomRangeId = vecRomRange.elementAt(selectedRomRange).sortid;

		btnSort = (Button) findViewById(R.id.btnSort);
		btnSort.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_shoptop_normal,
				R.drawable.btn_shoptop_selected));
		btnSort.setOnClickListener(this);
		btnSort.setText(getString(R.string.txtRomSort, vecRomSort.elementAt(selectedRomSort).sortname));
		btnOrder = (Button) findViewById(R.id.btnOrder);
		btnOrder.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_shoptop_normal,
				R.drawable.btn_shoptop_selected));
		btnOrder.setOnClickListener(this);
		btnOrder.setText(getString(R.string.txtRomOrder, vecRomOrder.elementAt(selectedRomOrder).sortname));
		btnRange = (Button) findViewById(R.id.btnRange);
		btnRange.setBackgroundDrawable(Tools.newSelector(this, R.drawable.btn_shoptop_normal,
				R.drawable.btn_shoptop_selected));
		// The range button shows only while the selected order id equals 3; the popup's dismiss
		// listener repeats this check after every choice.
		if (selectRomOrderId == 3) {
			btnRange.setVisibility(View.VISIBLE);
		} else {
			btnRange.setVisibility(View.GONE);
		}
		btnRange.setOnClickListener(this);
		btnRange.setText(getString(R.string.txtRomRange, vecRomRange.elementAt(selectedRomRange).sortname));
		romGridView = (GridView) findViewById(R.id.romGridView);
		// Like the list's, the grid's adapter exists before the first page arrives.
		gridAdapter = new romGridAdapter(this, handler, vecRomBean);
		romGridView.setAdapter(gridAdapter);
		romGridView.setOnItemClickListener(this);
		txtGridMoreView = (TextView) findViewById(R.id.gridFootView);
		txtGridMoreView.setText(R.string.fetchMore);
		txtGridMoreView.setOnClickListener(this);
	}

	/**
	 * Wires the bottom bar buttons to onClick and marks the model button as checked.
	 */
	private void initActionBottom() {
		btnModel = (RadioButton) findViewById(R.id.btnModel);
		btnModel.setOnClickListener(this);
		btnModel.setChecked(true);
		btnSearch = (RadioButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnManager = (RadioButton) findViewById(R.id.btnManager);
		btnManager.setOnClickListener(this);
	}

	/**
	 * Uses the same drawable for both selector states so the button keeps the downloading look
	 * when pressed, and disables it so the same row can't start the download twice.
	 */
	private void refreshLastDownloadButton() {
		lastDownloadButton.setBackgroundDrawable(Tools.newSelector(this, R.drawable.rom_downloading,
				R.drawable.rom_downloading));
		lastDownloadButton.setClickable(false);

	}

	/**
	 * Builds a new CategoryWindow over the vector and current position that match the pressed
	 * button; the choice comes back through CategoryWindow's static fields, which are read when
	 * the window is dismissed.
	 */
	private void showPopWindows(final View view) {
		if (view == btnSort) {
			categoryWindow = new CategoryWindow(this, vecRomSort, selectedRomSort);

		} else if (view == btnOrder) {
			categoryWindow = new CategoryWindow(this, vecRomOrder, selectedRomOrder);

		} else if (view == btnRange) {
			categoryWindow = new CategoryWindow(this, vecRomRange, selectedRomRange);

		}
		categoryWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Only a dismiss after a choice starts a new query; isClicked is cleared after
				// every dismiss so that a later dismiss without a choice requests nothing.
				if (CategoryWindow.isClicked) {
					if (view == btnSort) {
						selectedRomSort = CategoryWindow.selectedPosition;
						selectRomSortId = CategoryWindow.selectedId;
						txtSelectedRomSort = CategoryWindow.selectedName;
						btnSort.setText(getString(R.string.txtRomSort, txtSelectedRomSort));

					} else if (view == btnOrder) {
						selectedRomOrder = CategoryWindow.selectedPosition;
						selectRomOrderId = CategoryWindow.selectedId;
						txtSelectedRomOrder = CategoryWindow.selectedName;
						btnOrder.setText(getString(R.string.txtRomOrder, txtSelectedRomOrder));

					} else if (view == btnRange) {
						selectedRomRange = CategoryWindow.selectedPosition;
						selectRomRangeId = CategoryWindow.selectedId;
						txtSelectedRomRange = CategoryWindow.selectedName;
						btnRange.setText(getString(R.string.txtRomRange, txtSelectedRomRange));
					}
					if (selectRomOrderId == 3) {
						btnRange.setVisibility(View.VISIBLE);
					} else {
						btnRange.setVisibility(View.GONE);
					}
					HashMap<String, String> map = application.getOtherDeviceUrlParams();
					// Going back to page 1 lets the footer check in the ACT$OTHERROM_LIST_MORE
					// handler count pages from the start of the new result set.
					page = 1;
					map.put(Const.PAGE, String.valueOf(page));
					map.put(Const.PAGESIZE, String.valueOf(Const.ROM_PAGE_SIZE));
					map.put(Const.SORTBY, String.valueOf(selectRomSortId));
					map.put(Const.SCOPETYPE, String.valueOf(selectRomRangeId));
					map.put(Const.ORDERBY, String.valueOf(selectRomOrderId));
					map.put(Const.DEV, URLEncoder.encode(devName));
					map.put(Const.FAC, fac_name);
					String url = Tools.getUrl(Tools.URL_ROM_LIST, map);
					proBar.setVisibility(View.VISIBLE);
					URLDataThread thread = new URLDataThread(ActOtherDeviceRomlist.this, ActOtherDeviceRomlist.this,
							url, Const.ACT$ROMLIST_SELECTION);
					thread.start();
				}
				CategoryWindow.isClicked = false;
			}
		});
		if (categoryWindow.isShowing()) {
			categoryWindow.dismiss();
		} else {
			categoryWindow.showBelowView(view);
		}
	}

	/** After a failed load of more, the footer and the grid's "more" text ask for that page again. */
	private void showMoreAgain() {
		footMore.setVisibility(View.VISIBLE);
		footLoading.setVisibility(View.INVISIBLE);
		txtGridMoreView.setText(R.string.fetchMore);
	}

	/**
	 * Called from a footer tap in list mode or from the grid's "more" text; both callers first
	 * check that the spinner is not already showing.
	 */
	private void loadMoreData() {
		HashMap<String, String> map = application.getOtherDeviceUrlParams();
		// The URL asks for the page after page, which is advanced only once that page arrives, so
		// the ACT$OTHERROM_LIST_MORE handler compares the page just received with total_page and a
		// failed request is asked again.
		map.put("page", String.valueOf(page + 1));
		map.put("pagesize", String.valueOf(Const.ROM_PAGE_SIZE));
		map.put(Const.SORTBY, String.valueOf(selectRomSortId));
		map.put(Const.SCOPETYPE, String.valueOf(selectRomRangeId));
		map.put(Const.ORDERBY, String.valueOf(selectRomOrderId));
		map.put(Const.DEV, URLEncoder.encode(devName));
		map.put(Const.FAC, fac_name);
		String url = Tools.getUrl(Tools.URL_ROM_LIST, map);
		URLDataThread thread = new URLDataThread(this, this, url, Const.ACT$OTHERROM_LIST_MORE);
		thread.start();
		// The spinner shown here is what the callers check, so repeated taps don't request the
		// same page twice.
		proBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		if (view == btnList) {
			// 1--ListView
			btnList.setBackgroundResource(R.drawable.listview_selected);
			btnGrid.setBackgroundResource(R.drawable.gridview_normal);
			romList.setVisibility(View.VISIBLE);
			romGridView.setVisibility(View.GONE);
			// In list mode the footer row offers "more", so the grid's text view is hidden.
			txtGridMoreView.setVisibility(View.GONE);
			isListView = true;
		} else if (view == txtGridMoreView) {
			// Grid mode has no footer row, so this text view takes its place for loading the next
			// page; not while a list request runs (its spinner shows).
			if (page < total_page && proBar.getVisibility() != View.VISIBLE) {
				txtGridMoreView.setText("loading...");
				loadMoreData();
			}

		} else if (view == btnGrid) {
			// 2--GridView
			btnList.setBackgroundResource(R.drawable.listview_normal);
			btnGrid.setBackgroundResource(R.drawable.gridview_selected);
			romList.setVisibility(View.GONE);
			romGridView.setVisibility(View.VISIBLE);
			// The grid's "more" text shows only while pages remain; otherwise it keeps its earlier
			// visibility.
			if (page < total_page) {
				txtGridMoreView.setVisibility(View.VISIBLE);
				txtGridMoreView.setText(R.string.fetchMore);
			}
			isListView = false;
		} else if (view == btnSearch) {
			// Search and download manager replace this screen: the new activity starts without
			// animation and this one finishes.
			Intent intent = new Intent(this, ActSearch.class);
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
		} else if (view == btnSort) {
			showPopWindows(btnSort);
		} else if (view == btnOrder) {
			showPopWindows(btnOrder);
		} else if (view == btnRange) {
			showPopWindows(btnRange);
		} else if (view instanceof ListInnerButton) {
			// A download needs network first and then an SD card; the row's RomBean is read from
			// the button's tag, and a button without one is ignored.
			if (NetworkTool.hasNetwork(this)) {
				if (Tools.hasSDCard()) {
					lastDownloadButton = (ListInnerButton) view;
					Object obj = lastDownloadButton.getTag();
					if (obj != null && obj instanceof RomBean) {
						RomBean bean = (RomBean) view.getTag();
						// rom_id must parse as a long, or Long.parseLong throws; a non-null
						// DownloadBean means the ROM is already known to the download manager, so
						// nothing new starts.
						DownloadBean dBean = romDownloadMag.isLoaded(Long.parseLong(bean.rom_id));
						// start a download only if this rom is not queued yet
						if (dBean == null) {
							dBean = bean.transform2DownloadBean(bean, application);
							romDownloadMag.newDownloadRom(dBean, DownloadManager.ROM_FOLDER, Const.ZIP);
							refreshLastDownloadButton();
							Tools.showToast(this, this.getString(R.string.downloadTaskHint));
						}
					}
				} else {
					Tools.showToast(this, this.getString(R.string.no_sdcard));
				}
			} else {
				// Opens the no-network dialog only when none exists yet or the last one has been
				// closed.
				if (dialogHint == null) {
					showHintDialog(getString(R.string.noUserfulNetworkHint));
				} else if (!dialogHint.isShowing()) {
					showHintDialog(getString(R.string.noUserfulNetworkHint));
				}
			}
		}
	}

	/**
	 * The dialog can't be cancelled with back; its single button is routed to
	 * onClick(DialogInterface, int), which does nothing, so the button only closes it.
	 */
	private void showHintDialog(String hint) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint).setMessage(hint).setCancelable(false)
				.setPositiveButton(this.getString(R.string.ensure), this);
		dialogHint = builder.create();
		dialogHint.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Shared by the list and the grid; without network a tap does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (NetworkTool.hasNetwork(this)) {
			if (view == footView) {
				// While a list request runs (its spinner shows), a tap asks for no other page.
				if (proBar.getVisibility() == View.VISIBLE)
					return;
				footMore.setVisibility(View.INVISIBLE);
				footLoading.setVisibility(View.VISIBLE);
				loadMoreData();
			} else {
				// position indexes vecRomBean directly; this matches list rows because the footer,
				// the only extra row, is handled in the branch above.
				detailBean = vecRomBean.elementAt(position);
				if (detailBean != null) {
					handler.sendEmptyMessage(Const.ACT$ROM_DETAIL);
				}
			}
		}
	}

	@Override
	public void inflateByJson(int type, String jsonStr, int what) {
		if (type == TYPE_OK) {
			int code;
			try {
				code = new JSONObject(jsonStr).getInt("code");
				if (what == Const.ACT$OTHERROM_LIST) {
					if (code == 1) {
						// Each page is read into a copy of the vector, so the one the adapters
						// show changes only when the handler hands them the copy.
						vecRomBean = RomBean.inflateByJson(jsonStr, new Vector<RomBean>(vecRomBean));
						total_page = RomBean.inflateTotalPageByJson(jsonStr);
						total_rom = RomBean.inflateAllRomNumByJson(jsonStr);
						handler.sendEmptyMessage(Const.ACT$OTHERROM_LIST);
					} else {
						handler.sendEmptyMessage(Const.ACT$OTHERROM_LIST_FAIL);
					}
				} else if (what == Const.ACT$OTHERROM_LIST_MORE) {
					if (code == 1) {
						vecRomBean = RomBean.inflateByJson(jsonStr, new Vector<RomBean>(vecRomBean));
						total_page = RomBean.inflateTotalPageByJson(jsonStr);
						// page advances only on success, so a failed more request asks for the
						// same page + 1 again.
						page++;
						handler.sendEmptyMessage(Const.ACT$OTHERROM_LIST_MORE);
					} else {
						handler.sendEmptyMessage(Const.ACT$OTHERROM_LIST_MORE_FAIL);
					}
				} else if (what == Const.ACT$ROMLIST_SELECTION) {
					// A re-sort starts from an empty Vector so the new results replace the old rows
					// instead of being appended. It then reuses the ACT$OTHERROM_LIST_MORE path to
					// refresh the footer and adapters. A reply with an error code keeps the old
					// rows.
					if (code == 1) {
						vecRomBean = new Vector<RomBean>();
						// total_rom is not updated on a re-sort, and the support text is set only
						// in the first-page handler, so it keeps the first count.
						total_page = RomBean.inflateTotalPageByJson(jsonStr);
						vecRomBean = RomBean.inflateByJson(jsonStr, vecRomBean);
						handler.sendEmptyMessage(Const.ACT$OTHERROM_LIST_MORE);
					} else {
						handler.sendEmptyMessage(Const.ACT$OTHERROM_LIST_MORE_FAIL);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that can't be read is a server error.
				handler.sendEmptyMessage(Const.SERVER_ERROR);
			}

		} else if (type == TYPE_NETWORK_ERROR) {
			// A network error keeps the screen open and, through the handler, re-offers "more"; a
			// server error closes the screen.
			handler.sendEmptyMessage(Const.NETWORK_ERROR);
		} else if (type == TYPE_SERVER_ERROR) {
			handler.sendEmptyMessage(Const.SERVER_ERROR);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (application.need2exit()) {
			finish();
		} else if (romAdapter != null) {
			romAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadingFile(DownloadBean bean, int what) {
		// Only a completed download triggers a refresh, and only the list adapter is notified.
		if (what == COMPLETED) {
			handler.sendEmptyMessage(Const.ACT$DOWNLOAD_REFRESH);
		}
	}

	@Override
	public boolean isShown(int observerType) {
		// This observer only reports itself as shown for DOWNLOAD_OBSERVER.
		return observerType == Const.DOWNLOAD_OBSERVER;
	}

}
