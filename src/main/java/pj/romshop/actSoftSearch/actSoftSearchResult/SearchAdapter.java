/*
 * Binds the search result rows for ActSearchResult: icon, name with the keyword highlighted,
 * rating, size, download count, version, and a download button whose look follows the download
 * manager. The row count is cached and only refreshed in notifyDataSetChanged, so changes to the
 * shared Vector appear after that call. Icon loads are skipped during a fling, and the rows are
 * bound again once the fling ends.
 */
package pj.romshop.actSoftSearch.actSoftSearchResult;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.romlist.RomBean;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import pj.romshop.util.URLImageManager;

class SearchAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {

	/**
	 * Spans shared by all rows for the matched keyword: red text at 1.1 times the size.
	 */
	private static final ForegroundColorSpan FORE_SPAN = new ForegroundColorSpan(
			Color.RED);

	private static final RelativeSizeSpan TXT_ZOOMIN_SPAN = new RelativeSizeSpan(
			1.1F);

	/**
	 * Row count as of the last notifyDataSetChanged; getCount returns it, so the list only sees
	 * new rows after a notify.
	 */
	private int size;
	private LayoutInflater inflater;
	private URLImageManager urlImgMag;
	private DownloadManager romDownloadMag;
	private Vector<RomBean> vecBean;
	private View.OnClickListener listener;
	private Handler handler;
	private Activity owner;
	/**
	 * Last scroll state reported; getView skips image loading while this is a fling.
	 */
	private int listScrollState;
	private DownloadObserver observer;
	/**
	 * Lower-cased keyword searched for in each name.
	 */
	private String keyword;

	public SearchAdapter(Activity owner, View.OnClickListener listener,
			DownloadObserver observer, Handler handler, Vector<RomBean> vec) {
		this.owner = owner;
		this.listener = listener;
		this.observer = observer;
		this.handler = handler;
		this.vecBean = vec;
		if (vecBean != null) {
			size = vecBean.size();
		}
		SoftApplication application = (SoftApplication) owner.getApplication();
		urlImgMag = application.getURLImageManager(owner, null);
		romDownloadMag = application.getDownloadManager(owner,
				DownloadManager.ROM_FOLDER);
		inflater = owner.getLayoutInflater();
	}

	@Override
	public void notifyDataSetChanged() {
		size = 0;
		if (vecBean != null) {
			size = vecBean.size();
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RelativeLayout layView;
		// A new row gets its button background and click listener once, plus a
		// SpannableStringBuilder in the name view's tag that is reused each time the row is bound.
		if (view == null) {
			layView = (RelativeLayout) inflater.inflate(R.layout.rom_item, null);
			View viewBtn = layView.findViewById(R.id.btnRomItem);
			viewBtn.setBackgroundDrawable(Tools.newSelector(owner,
					R.drawable.rom_download_normal,
					R.drawable.rom_download_selected));
			viewBtn.setOnClickListener((View.OnClickListener) owner);
			layView.setBackgroundDrawable(Tools.newSelector(owner,
					Const.COLOR_LISTITEM_NORMAL, Const.STATE_LISTITEM_PRESSED));
			layView.findViewById(R.id.romItemName).setTag(
					new SpannableStringBuilder());
			view = layView;
		} else {
			layView = (RelativeLayout) view;
		}

		ImageView itemIcon = (ImageView) layView.findViewById(R.id.romImg);
		TextView itemName = (TextView) layView.findViewById(R.id.romItemName);
		SpannableStringBuilder ssBuilder = (SpannableStringBuilder) itemName
				.getTag();
		RatingBar ratingBar = (RatingBar) layView.findViewById(R.id.romRating);
		TextView itemSize = (TextView) layView.findViewById(R.id.romItemSize);
		TextView txtDownloadCount = (TextView) layView
				.findViewById(R.id.romDownloadCount);
		TextView txtRomVersion = (TextView) layView
				.findViewById(R.id.romItemVersion);
		Button btnRomDownload = (Button) layView.findViewById(R.id.btnRomItem);
		// rom img
		RomBean bean = vecBean.get(position);
		String url = bean.img_path;
		// While flinging only the placeholder is shown and the image tag is cleared, so rows
		// flying past start no loads.
		if (listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			itemIcon.setImageResource(R.drawable.default_soft);
			URLImageManager.feedTag(itemIcon, null, null);
		} else {
			Bitmap bit = urlImgMag.isUrlLoaded(url, true);
			if (bit == null) {
				itemIcon.setImageResource(R.drawable.default_soft);
				// Missing image: the placeholder shows now, and the URL and this adapter are
				// stored on the view before the load, which the activity's REFRESH_NETWORK_IMG
				// case uses to redraw the list.
				URLImageManager.feedTag(itemIcon, url, this);
				urlImgMag.loadImg(url, itemIcon, handler, owner);
			} else {
				URLImageManager.feedTag(itemIcon, null, null);
				itemIcon.setImageBitmap(bit);
			}
		}
		// name
		ssBuilder.clear();
		ssBuilder.append(bean.rom_name);
		int start = -1;
		if (keyword != null && keyword.length() > 0) {
			// Both sides are lower-cased, so the match ignores case; e.g. keyword "mi" in "XiaoMi
			// 2" starts at 4, and characters 4 to 6 turn red and larger. Only the first match is
			// marked.
			start = bean.rom_name.toLowerCase().indexOf(keyword);
		}
		if (start != -1) {
			ssBuilder.setSpan(FORE_SPAN, start, start + keyword.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssBuilder.setSpan(TXT_ZOOMIN_SPAN, start, start + keyword.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			itemName.setText(ssBuilder);
		} else {
			itemName.setText(bean.rom_name);
		}
		// rating
		ratingBar.setRating((float) bean.score);
		// rom size
		itemSize.setText(owner.getString(R.string.romSize, bean.rom_size));
		// download count
		txtDownloadCount.setText(owner.getString(R.string.download_count, bean.down_count));
		// rom version
		txtRomVersion.setText(owner.getString(R.string.romItemVersion,
				bean.rom_version));
		// download button
		DownloadBean dTmp = romDownloadMag.isLoading(Long
				.parseLong(bean.rom_id));
		// No download in progress: the button is enabled with the RomBean in its tag, for the
		// activity's click handling. Otherwise the running download gets the activity as observer
		// and the button is disabled.
		if (dTmp == null) {
			btnRomDownload.setBackgroundDrawable(Tools.newSelector(owner,
					R.drawable.rom_download_normal,
					R.drawable.rom_download_selected));
			btnRomDownload.setClickable(true);
			btnRomDownload.setOnClickListener(listener);
			btnRomDownload.setTag(bean);
		} else {
			dTmp.setDownloadObserver(observer);
			btnRomDownload.setClickable(false);
			btnRomDownload.setOnClickListener(null);
			btnRomDownload.setBackgroundDrawable(Tools.newSelector(owner,
					R.drawable.rom_downloading, R.drawable.rom_downloading));
		}
		return layView;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When a fling ends the rows are bound again, so icons skipped during it get loaded.
		if (listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			notifyDataSetChanged();
		}
		listScrollState = scrollState;
	}

	public void setKeyword(String keyword) {
		// Lower-casing here matches the lower-cased names in getView.
		this.keyword = keyword.toLowerCase();
	}
}
