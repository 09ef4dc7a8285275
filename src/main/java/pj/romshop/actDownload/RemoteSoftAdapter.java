/*
 * Feeds a list view with two sections of download tasks. The rows are a header, one row per task
 * in listLoading, a second header, then one row per task in listLoaded. getTypeByPosition maps a
 * row position to one of four row kinds and, for task rows, stores the matching DownloadBean in
 * bean4View, which getView reads right after to fill the row. The row count is cached in size and
 * recomputed by the constructor, reSetData and notifyDataSetChanged. notifyDataSetChanged also
 * lets through at most one refresh per NOTIFY_PERIOD unless the count changed. Task rows get the
 * shared click listener and carry their bean as the view tag.
 */
package pj.romshop.actDownload;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.LinkedList;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.db.DownloadBean;
import pj.romshop.ui.ListInnerButton;
import pj.romshop.util.Const;
import pj.romshop.util.Tools;

class RemoteSoftAdapter extends BaseAdapter {

	/**
	 * In milliseconds
	 */
	public static final long NOTIFY_PERIOD = 250;

	private LayoutInflater inflater;
	/**
	 * Both lists are held by reference; size only follows their changes after notifyDataSetChanged
	 * or reSetData.
	 */
	private LinkedList<DownloadBean> listLoading;
	private LinkedList<DownloadBean> listLoaded;
	private View.OnClickListener listener;
	private Activity owner;
	/**
	 * Cached row count: loading tasks plus loaded tasks plus the two header rows, e.g. 3 loading
	 * and 2 loaded give 7.
	 */
	private int size;
	/**
	 * Time in ms of the last notification passed to the base class; 0 after clearLastNotifyTime.
	 */
	private long lastNotifyTime;
	/**
	 * Bean for the task row being drawn, written by getTypeByPosition and read by getView right
	 * after; it keeps its previous value when the computed index falls outside the list.
	 */
	private DownloadBean bean4View;
	/**
	 * Minimum header height in pixels, 30 times the screen density, e.g. 45 at density 1.5.
	 */
	private int txtMinHeight;

	/**
	 * Row kinds returned by getTypeByPosition: a header and a task row for each of the two
	 * sections.
	 */
	private static final int LOADING_TEXT = 1;
	private static final int LOADING_ITEM = 2;
	private static final int LOADED_TEXT = 3;
	private static final int LOADED_ITEM = 4;

	public RemoteSoftAdapter(Activity owner, View.OnClickListener listener,
			Handler handler, LinkedList<DownloadBean> listLoading,
			LinkedList<DownloadBean> listLoaded) {
		this.owner = owner;
		this.inflater = owner.getLayoutInflater();
		this.listener = listener;
		this.listLoading = listLoading;
		this.listLoaded = listLoaded;
		txtMinHeight = (int) (((SoftApplication) owner.getApplication())
				.getScreenBean(owner).getDensity() * 30);
		size = listLoading.size() + 1 + 1 + listLoaded.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Header rows are disabled, so the list has to ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Index of the loaded section's header; with 2 loading tasks it is 3, so positions 0 and 3
		// are disabled while 1, 2 and 4 onwards are enabled.
		int bottleneck = listLoading.size() + 1;
		if (position <= bottleneck) {
			if (position == bottleneck) {
				return false;
			} else if (position <= 0) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void notifyDataSetChanged() {
		// Kept so that a change in row count can bypass the throttle below.
		int oldSize = size;
		// With either list null the previous size is kept.
		if (listLoading != null && listLoaded != null) {
			// Size is recomputed before the throttle, so getCount stays current.
			size = listLoading.size() + 1 + 1 + listLoaded.size();
		}

		final long now = System.currentTimeMillis();
		// A call within 250 ms of the last forwarded one is dropped, not queued, unless the row
		// count changed, which the list must always hear of; call clearLastNotifyTime first when a
		// refresh must happen.
		if (size != oldSize || now - lastNotifyTime > NOTIFY_PERIOD) {
			lastNotifyTime = now;
			super.notifyDataSetChanged();
		}
	}

	public void clearLastNotifyTime() {
		// With the time at 0, the next notifyDataSetChanged passes the throttle because the
		// current time is far past NOTIFY_PERIOD.
		lastNotifyTime = 0;
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Rows expose no item object; task rows hand out their bean through the row's view tag
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are added or removed above.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View layView = null;
		// Has to run before anything reads bean4View, since it selects the bean for task rows.
		int type = getTypeByPosition(position);

		// This switch and the next one choose the view used for header rows; for task rows the
		// final switch inflates a fresh layout and returns that.
		if (view == null) {
			switch (type) {
			case LOADING_TEXT:
			case LOADED_TEXT:
				TextView txt = createTextView();
				view = txt;
				break;
			case LOADING_ITEM:
				RelativeLayout lay = (RelativeLayout) inflater.inflate(
						R.layout.item_softremote, null);
				lay.setBackgroundDrawable(Tools.newSelector(this.owner,
						Const.COLOR_LISTITEM_NORMAL,
						Const.STATE_LISTITEM_PRESSED));

				ListInnerButton btn = (ListInnerButton) lay
						.findViewById(R.id.itemButton);
				btn.setTextColor(Color.WHITE);
				view = lay;
				break;
			case LOADED_ITEM:
				RelativeLayout lay3 = (RelativeLayout) inflater.inflate(
						R.layout.item_download_completed, null);

				ListInnerButton btn3 = (ListInnerButton) lay3
						.findViewById(R.id.itemButton);
				btn3.setTextColor(Color.WHITE);
				lay3.setBackgroundDrawable(Tools.newSelector(this.owner,
						Const.COLOR_LISTITEM_NORMAL,
						Const.STATE_LISTITEM_PRESSED));

				view = lay3;
				break;
			}
		} else {
			// The recycled view has surely one of the display modes, but I
			// haven't tested which one, if any, so to do so
			switch (type) {
			case LOADED_TEXT:
			case LOADING_TEXT:
				if (!(view instanceof TextView)) {
					TextView txt = createTextView();
					view = txt;
				}
				break;
			case LOADING_ITEM:
				boolean rebuild = true;

				if (view instanceof RelativeLayout) {
					RelativeLayout lay = (RelativeLayout) view;
					// A RelativeLayout with 6 children is taken as an item_softremote row; any
					// other recycled view is replaced.
					if (lay.getChildCount() == 6) {
						rebuild = false;
					}
				}

				if (rebuild) {
					RelativeLayout lay2 = (RelativeLayout) inflater.inflate(
							R.layout.item_softremote, null);
					ListInnerButton btn2 = (ListInnerButton) lay2
							.findViewById(R.id.itemButton);
					btn2.setTextColor(Color.WHITE);
					lay2.setBackgroundDrawable(Tools.newSelector(this.owner,
							Const.COLOR_LISTITEM_NORMAL,
							Const.STATE_LISTITEM_PRESSED));
					view = lay2;
				}
				break;
			case LOADED_ITEM:
				boolean rebuild2 = true;

				if (view instanceof RelativeLayout) {
					RelativeLayout lay2 = (RelativeLayout) view;
					// A RelativeLayout with 5 children is taken as an item_download_completed row;
					// any other recycled view is replaced.
					if (lay2.getChildCount() == 5) {
						rebuild2 = false;
					}
				}

				if (rebuild2) {
					RelativeLayout lay2 = (RelativeLayout) inflater.inflate(
							R.layout.item_download_completed, null);
					ListInnerButton btn2 = (ListInnerButton) lay2
							.findViewById(R.id.itemButton);
					btn2.setTextColor(Color.WHITE);
					lay2.setBackgroundDrawable(Tools.newSelector(this.owner,
							Const.COLOR_LISTITEM_NORMAL,
							Const.STATE_LISTITEM_PRESSED));
					view = lay2;
				}
				break;
			}
		}

		// Fills the row from bean4View; task rows always get a newly inflated layout, header rows
		// use the view chosen above.
		switch (type) {
		case LOADING_ITEM:
			RelativeLayout lay = (RelativeLayout) inflater.inflate(
					R.layout.item_softremote, null);

			lay.setBackgroundDrawable(Tools.newSelector(this.owner,
					Const.COLOR_LISTITEM_NORMAL, Const.STATE_LISTITEM_PRESSED));

			ListInnerButton btn = (ListInnerButton) lay
					.findViewById(R.id.itemButton);
			btn.setTextColor(Color.WHITE);

			ImageView imgView = (ImageView) lay.findViewById(R.id.itemIcon);
			imgView.setImageResource(R.drawable.other_zipfile);

			TextView txtName = (TextView) lay.findViewById(R.id.itemName);
			// Names are stored URL-encoded; the one-argument decode uses the platform default
			// charset, e.g. "my%20rom.zip" becomes "my rom.zip".
			txtName.setText(URLDecoder.decode(bean4View.name));

			TextView txtSize = (TextView) lay.findViewById(R.id.itemTxtLoaded);
			// A failure while building the progress string is only logged, and the view keeps the
			// layout's text.
			try {
				txtSize.setText(bean4View.getProgressString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView txtRight = (TextView) lay
					.findViewById(R.id.itemTxtPercentage);
			// findViewById returns null when the layout has no such view, and the row then shows
			// no percentage.
			if (txtRight != null) {
				txtRight.setText(bean4View.getProgressTxt());
			}

			btn = (ListInnerButton) lay.findViewById(R.id.itemButton);
			btn.setOnClickListener(listener);
			// A loading task offers pause, greyed when download is not enabled; an interrupted one
			// offers R.string.goon; other states keep the layout's button text.
			if (bean4View.taskState == DownloadBean.STATE_LOADING) {
				if (bean4View.isEnableDownload()) {
					btn.setTextColor(Color.WHITE);
				} else {
					btn.setTextColor(0xFF808080);
				}
				btn.setBackgroundDrawable(Tools.newSelector(this.owner,
						R.drawable.btn_normal, R.drawable.btn_selected));
				btn.setText(R.string.pause);
			} else if (bean4View.taskState == DownloadBean.STATE_INTERRUPTED) {
				btn.setBackgroundDrawable(Tools.newSelector(this.owner,
						R.drawable.btn_normal, R.drawable.btn_selected));
				btn.setText(R.string.goon);
				btn.setTextColor(Color.WHITE);
			}

			// The row carries its bean so that click handling can find the task it belongs to.
			lay.setTag(bean4View);

			final ProgressBar progressbar = (ProgressBar) lay
					.findViewById(R.id.itemProgressbar);
			// The bar's max is passed in so the bean can give its progress in the bar's own range.
			progressbar.setProgress(bean4View.getProgressDouble(progressbar
					.getMax()));

			layView = lay;
			break;
		case LOADED_ITEM:
			lay = (RelativeLayout) inflater.inflate(
					R.layout.item_download_completed, null);

			imgView = (ImageView) lay.findViewById(R.id.itemIcon);
			imgView.setImageResource(R.drawable.other_zipfile);

			txtName = (TextView) lay.findViewById(R.id.itemName);
			txtName.setText(URLDecoder.decode(bean4View.name));

			txtSize = (TextView) lay.findViewById(R.id.itemCommon);
			txtSize.setText(Tools.formatPhysicalSpace2Text(bean4View.size));

			// txtSize now refers to the time view, and that is the view made visible below.
			txtSize = (TextView) lay.findViewById(R.id.tmpTime);
			txtSize.setText(Tools.getDate(bean4View.time));

			btn = (ListInnerButton) lay.findViewById(R.id.itemButton);
			btn.setVisibility(View.VISIBLE);
			btn.setText(owner.getString(R.string.flash_word));
			txtSize.setVisibility(View.VISIBLE);
			btn.setBackgroundDrawable(Tools.newSelector(this.owner,
					R.drawable.btn_normal, R.drawable.btn_selected));
			btn.setOnClickListener(listener);

			lay.setTag(bean4View);

			layView = lay;
			break;
		case LOADED_TEXT:
			// Text view created, now set text
			TextView txt = (TextView) view;
			// Header text carries the loaded count, e.g. 2 finished tasks fill the string with
			// "2".
			txt.setText(owner.getString(R.string.downloaded_rom,String.valueOf(listLoaded.size())));
			layView = txt;
			break;
		case LOADING_TEXT:
			// Text view created, now set text
			TextView txtPt = (TextView) view;
			// Header text carries the loading count, taken from the list's current size.
			txtPt.setText(owner.getString(R.string.downloading,String.valueOf(listLoading.size())));
			layView = txtPt;
			break;
		}
		return layView;
	}

	private int getTypeByPosition(int position) {
		int bottleneck = listLoading.size() + 1;// 已下载的位置
		int tmpPosition;
		int type;

		// Positions past the loaded header map into listLoaded; with 2 loading tasks the header is
		// 3 and position 4 gives index 4 - 3 - 1 = 0.
		if (position > bottleneck) {
			type = LOADED_ITEM;
			tmpPosition = position - bottleneck - 1;
			if (listLoaded.size() != 0 && tmpPosition < listLoaded.size()) {
				bean4View = listLoaded.get(tmpPosition);
			}
		} else if (position == bottleneck) {
			type = LOADED_TEXT;
		} else if (position > 0) {
			type = LOADING_ITEM;
			// Positions 1 to n map to listLoading index position - 1, e.g. position 1 is the first
			// loading task.
			tmpPosition = position - 1;
			if (listLoading.size() != 0 && tmpPosition < listLoading.size()) {
				bean4View = listLoading.get(tmpPosition);
			}
		} else {
			// Position 0, and any negative position, is treated as the loading header.
			type = LOADING_TEXT;
		}
		return type;
	}

	/**
	 * Builds a grey header row, left-padded by 10 px and at least txtMinHeight tall.
	 */
	private TextView createTextView() {
		TextView txt = new TextView(owner);
		txt.setTextColor(0xFF7A7A7A);
		txt.setGravity(Gravity.CENTER_VERTICAL);
		txt.setBackgroundColor(0xFFDBDBDB);
		txt.setPadding(10, 0, 0, 0);
		txt.setMinHeight(txtMinHeight);
		return txt;
	}

	public void reSetData(LinkedList<DownloadBean> listLoading,
			LinkedList<DownloadBean> listLoaded) {
		this.listLoading = listLoading;
		this.listLoaded = listLoaded;
		size = this.listLoading.size() + 1 + 1 + this.listLoaded.size();
	}

}
