/*
 * Binds a Vector of SoftBean items either to list rows (imgFormat true) or to grid cells
 * (imgFormat false), reusing views the list hands back. Icons come from the application's shared
 * URLImageManager. A cached bitmap is shown at once. Otherwise a placeholder is set and loadImg
 * starts a load through the given handler, but no load starts while the list is flinging. The row
 * count is cached in size, so after setAdapterData the caller must call notifyDataSetChanged
 * before the new data is counted. As the list's scroll listener it rebinds every view when a fling
 * ends.
 */
package pj.romshop.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Vector;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.bean.SoftBean;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.ui.ListInnerButton;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import pj.romshop.util.URLImageManager;

public class CommonAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	/**
	 * DOWN_AMOUNT follows a raw count; DOWN_T_AMOUNT follows a list-row count already divided by
	 * 10000.
	 */
	public static final String DOWN_AMOUNT = "次下载";
	public static final String DOWN_T_AMOUNT = "万次下载";
	private Vector<SoftBean> vecBean;
	private LayoutInflater inflater;
	/**
	 * size caches vecBean.size() and changes only in the constructor and in notifyDataSetChanged.
	 * order picks what itemCommon shows. listScrollState holds the last scroll state, starting at
	 * 0, which is SCROLL_STATE_IDLE.
	 */
	private int size,order,listScrollState;
	private URLImageManager urlImgMag;
	private DownloadManager romDownloadMag;
	private boolean imgFormat;
	private Activity owner;
	private Handler handler;
	private View.OnClickListener listener;
	private DownloadObserver observer;
	
	/**
	 * A null vec leaves size at 0. owner supplies the shared image and download managers and the
	 * inflater. ord is one of the Const.ORDER_ values tested in getView.
	 */
	public CommonAdapter(Activity owner, View.OnClickListener listener, DownloadObserver observer, Handler handler, Vector<SoftBean> vec, int ord, boolean imgFormat) {
		this.owner = owner;
		this.listener = listener;
		this.observer = observer;
		this.handler = handler;
		this.vecBean = vec;
		this.imgFormat = imgFormat;
		if(vecBean!=null){
			size = vecBean.size();
		}
		this.order = ord;
		SoftApplication application = (SoftApplication) owner.getApplication();
		urlImgMag = application.getURLImageManager(owner, null);
		romDownloadMag = application.getDownloadManager(owner, DownloadManager.ROM_FOLDER);
		inflater = owner.getLayoutInflater();
	}
	
	/**
	 * Only stores the value. Rows already bound keep their text until they are rebound, for
	 * example through notifyDataSetChanged.
	 */
	public void setAmountType(int ord){
		this.order = ord;
	}
	
	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView reads items straight from vecBean.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(imgFormat){//list style
			if(view == null){
				RelativeLayout layView = (RelativeLayout) inflater.inflate(R.layout.item_common, null);
				View viewBtn = layView.findViewById(R.id.itemButton);
				viewBtn.setBackgroundDrawable(Tools.newSelector(owner, R.drawable.btn_normal, R.drawable.btn_selected));
				// The cast needs owner to implement View.OnClickListener, or it throws
				// ClassCastException. The listener set here is replaced on every bind further
				// down.
				viewBtn.setOnClickListener((View.OnClickListener) owner);
				
				layView.setBackgroundDrawable(Tools.newSelector(owner, Const.COLOR_LISTITEM_NORMAL, Const.STATE_LISTITEM_PRESSED));
				view = layView;
			}
			RelativeLayout layout = (RelativeLayout) view;
			ImageView itemIcon = (ImageView) layout.findViewById(R.id.itemIcon);
			TextView itemName = (TextView) layout.findViewById(R.id.itemName);
			TextView itemCommon = (TextView) layout.findViewById(R.id.itemCommon);
			TextView itemSize = (TextView) layout.findViewById(R.id.itemSize);
			TextView itemTxtRating = (TextView) layout.findViewById(R.id.txtRating);
			RatingBar itemRating = (RatingBar) layout.findViewById(R.id.itemRating);
			itemRating.setVisibility(View.VISIBLE);
			ListInnerButton btn = (ListInnerButton) layout.findViewById(R.id.itemButton);
			
			//icon
			SoftBean bean = vecBean.get(position);
			String url = bean.icon_path;
			// While flinging, no load starts: the placeholder is shown and the tag is cleared.
			// onScrollStateChanged rebinds once the fling ends.
			if(listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
				itemIcon.setImageResource(R.drawable.default_soft);
				URLImageManager.feedTag(itemIcon, null, null);
			}else{
				// isUrlLoaded returns the cached bitmap or null. On a miss, the view is tagged
				// with the url and this adapter before loadImg runs; a hit clears the tag, so a
				// reused view keeps no earlier pending url.
				Bitmap bit = urlImgMag.isUrlLoaded(url, true);
				if(bit == null){
					itemIcon.setImageResource(R.drawable.default_soft);
					URLImageManager.feedTag(itemIcon, url, this);
					urlImgMag.loadImg(url, itemIcon, handler, owner);
				}else{
					URLImageManager.feedTag(itemIcon, null, null);
					itemIcon.setImageBitmap(bit);
				}
			}
			itemName.setText(bean.name);//text
			itemRating.setRating((float)bean.score);//score
			itemTxtRating.setText(String.valueOf(bean.score));//score
			// order: update time, or the downloads of a day, a week, a month or all time
			if(order == Const.ORDER_TIME){
				itemCommon.setText(bean.updatetime);
			}else if(order == Const.ORDER_DOWNLOAD_DAY){
				if(bean.downNumDay>10000){
					// Above 10000 the count is shown in units of ten thousand, rounded half up to
					// one decimal: 12345 gives 1.2345, then 1.2 followed by DOWN_T_AMOUNT. Exactly
					// 10000 still shows the raw count.
					float downNum = new BigDecimal(bean.downNumDay/10000.0f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					itemCommon.setText(downNum+DOWN_T_AMOUNT);
				}else{
					itemCommon.setText(bean.downNumDay+DOWN_AMOUNT);
				}
			}else if(order == Const.ORDER_DOWNLOAD_WEEK){
				if(bean.downNumWeek>10000){
					float downNum = new BigDecimal(bean.downNumWeek/10000.0f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					itemCommon.setText(downNum+DOWN_T_AMOUNT);
				}else{
					itemCommon.setText(bean.downNumWeek+DOWN_AMOUNT);
				}
			}else if(order == Const.ORDER_DOWNLOAD_MONTH){
				if(bean.downNumMonth>10000){
					float downNum = new BigDecimal(bean.downNumMonth/10000.0f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					itemCommon.setText(downNum+DOWN_T_AMOUNT);
				}else{
					itemCommon.setText(bean.downNumMonth+DOWN_AMOUNT);
				}
			}else if(order == Const.ORDER_DOWNLOAD_ALL){
				if(bean.downNumAll>10000){
					float downNum = new BigDecimal(bean.downNumAll/10000.0f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					itemCommon.setText(downNum+DOWN_T_AMOUNT);
				}else{
					itemCommon.setText(bean.downNumAll+DOWN_AMOUNT);
				}
			}
			itemSize.setText(bean.file_size);//size
			
			// isLoading returns the DownloadBean of a download in progress for this id, or null. A
			// free row gets the listener and carries the bean as its tag. A loading row hands
			// observer to that DownloadBean and is made unclickable with tag and listener cleared,
			// so a reused button keeps nothing from its earlier item.
			DownloadBean dTmp = romDownloadMag.isLoading(bean.id);
			if(dTmp == null){
				btn.setText(R.string.freeDownload);
				btn.setClickable(true);
				btn.setTextColor(Color.WHITE);
				btn.setOnClickListener(listener);
				btn.setTag(bean);
			}else{
				dTmp.setDownloadObserver(observer);
				btn.setText(R.string.loading);
				btn.setTextColor(0xffca1210);
				btn.setClickable(false);
				btn.setOnClickListener(null);
				btn.setTag(null);
			}
		}else{//grid style
			if(view == null){
				LinearLayout layView = (LinearLayout) inflater.inflate(R.layout.grid_layout, null);
				view = layView;
			}
			LinearLayout layout = (LinearLayout) view;
			ImageView itemIcon = (ImageView) layout.findViewById(R.id.itemIcon);
			TextView itemName = (TextView) layout.findViewById(R.id.itemName);
			TextView itemDownNum = (TextView) layout.findViewById(R.id.itemDownNum);
			
			//icon
			SoftBean bean = vecBean.get(position);
			String url = bean.icon_path;
			if(listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
				itemIcon.setImageResource(R.drawable.default_soft);
				URLImageManager.feedTag(itemIcon, null, null);
			}else{
				Bitmap bit = urlImgMag.isUrlLoaded(url, true);
				if(bit == null){
					itemIcon.setImageResource(R.drawable.default_soft);
					URLImageManager.feedTag(itemIcon, url, this);
					urlImgMag.loadImg(url, itemIcon, handler, owner);
				}else{
					URLImageManager.feedTag(itemIcon, null, null);
					itemIcon.setImageBitmap(bit);
				}
			}
			// Name and count are set on every bind, flinging or not, so a recycled cell never
			// keeps the previous item's.
			itemName.setText(bean.webtitle);
			int downNumAll = bean.downNumAll;
			// The grid uses the opposite test: exactly 10000 goes to soft_game_num2 as 1.0, while
			// 9999 stays a raw count in soft_game_num.
			if (downNumAll < 10000) {
				itemDownNum.setText(owner.getString(R.string.soft_game_num,downNumAll));
			} else {
				float downNum = new BigDecimal(downNumAll / 10000.0f)
				.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				itemDownNum.setText(owner.getString(R.string.soft_game_num2,downNum));
			}
			
			// The layout params and white background are reset on every bind. The cell takes the
			// full width it is given, and its height follows its content.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(param);
			layout.setBackgroundColor(Color.WHITE);
			view = layout;
		}
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Recounts before the base call so that getCount matches vecBean even after setAdapterData
		// swapped it; a null vector gives 0.
		size = 0;
		if(vecBean!=null){
			size = vecBean.size();
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The state checked is the previous one: leaving a fling triggers a full rebind, so cells
		// drawn with placeholders start loading their icons.
		if(listScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)	
			notifyDataSetChanged();
		listScrollState = scrollState;
	}

	/**
	 * Only swaps the reference; size stays stale until notifyDataSetChanged.
	 */
	public void setAdapterData(Vector<SoftBean> vecNewest) {
		this.vecBean = vecNewest;
	}

}
