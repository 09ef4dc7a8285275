/*
 * Shows a list of collected ROM entries, one row each with icon, name, size and a download button.
 * getView fills each row from vecCollectionBean. It asks the DownloadManager for the ROM folder
 * whether the ROM, looked up by its numeric rom_id, is downloading or already downloaded, and sets
 * the button from that. Icons come from URLImageManager's cache when present; otherwise a default
 * image shows while a load started with the handler runs. setData swaps the data without
 * notifying, so callers refresh the list themselves.
 */
package pj.romshop.actDownload;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.db.CollectionBean;
import pj.romshop.db.DownloadBean;
import pj.romshop.observer.DownloadObserver;
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import pj.romshop.util.URLImageManager;

public class romCollectionAdapter extends BaseAdapter {
	private Activity owner;
	private Handler handler;
	private Vector<CollectionBean> vecCollectionBean;
	private DownloadObserver observer;
	private View.OnClickListener listener;
	/**
	 * Both managers come from the application object in the constructor; the download manager is
	 * requested for the ROM folder.
	 */
	private URLImageManager urlImgMag;
	private DownloadManager romDownloadMag;
	
	public romCollectionAdapter(Activity owner,
			Handler handler,
			Vector<CollectionBean> vecCollectionBean,
			DownloadObserver observer,
			android.view.View.OnClickListener listener) {
		this.owner = owner;
		this.handler = handler;
		this.vecCollectionBean = vecCollectionBean;
		this.observer = observer;
		this.listener = listener;
		
		SoftApplication application = (SoftApplication)owner.getApplication();
		urlImgMag = application.getURLImageManager(owner,null);
		romDownloadMag = application.getDownloadManager(owner, DownloadManager.ROM_FOLDER);
	}

	@Override
	public int getCount() {
		return vecCollectionBean.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the bean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout relativelayout;
		// Null and TextView convert views both lead to a freshly inflated row; any other view is
		// cast to RelativeLayout and reused.
		if (convertView == null) {
			relativelayout = (RelativeLayout) owner.getLayoutInflater().inflate(R.layout.collection_rom_item, null);
		} else if (convertView instanceof TextView) {
			relativelayout = (RelativeLayout) owner.getLayoutInflater().inflate(R.layout.collection_rom_item, null);
		} else {
			relativelayout = (RelativeLayout) convertView;
		}
		
		final CollectionBean romBean = this.vecCollectionBean.elementAt(position);
		final TextView txtRomName = (TextView) relativelayout.findViewById(R.id.romItemName);
		final TextView txtRomUpdateTime = (TextView) relativelayout.findViewById(R.id.romItemUpdateTime);
		// The update-time view is hidden, though it still receives rom_version below.
		txtRomUpdateTime.setVisibility(View.GONE);
		final TextView txtRomSize = (TextView) relativelayout.findViewById(R.id.romItemSize);
		
		final ImageView imgView = (ImageView) relativelayout.findViewById(R.id.romImg);
		final Button btnRomDownload = (Button) relativelayout.findViewById(R.id.btnRomItem);
		
		String url = romBean.img_path;
		// Cached bitmap for the URL, or null when it is not loaded yet.
		Bitmap bit = urlImgMag.isUrlLoaded(url, true);
		if (bit == null) {
			// On a cache miss the default icon shows while feedTag links the view to this URL and
			// adapter and loadImg fetches the image, reporting through the handler.
			imgView.setImageResource(R.drawable.default_soft);
			URLImageManager.feedTag(imgView, url, this);
			urlImgMag.loadImg(url, imgView, handler, owner);
		} else {
			// On a cache hit feedTag gets nulls in place of the URL and adapter, then the cached
			// bitmap is shown.
			URLImageManager.feedTag(imgView, null, null);
			imgView.setImageBitmap(bit);
		}
		
		// rom_id must parse as a long, otherwise NumberFormatException ends getView.
		DownloadBean tmpBean = romDownloadMag.isLoading(Long.parseLong(romBean.rom_id));
		if (tmpBean == null) {
			DownloadBean tmpLoadedBean = romDownloadMag.isLoaded(Long.parseLong(romBean.rom_id));
			if (tmpLoadedBean != null) {
				// Already downloaded: the selector uses btn_normal for both states, so the
				// disabled button shows no pressed look.
				btnRomDownload.setBackgroundDrawable(Tools.newSelector(
						owner,
						R.drawable.btn_normal,
						R.drawable.btn_normal));
				btnRomDownload.setClickable(false);
				btnRomDownload.setOnClickListener(null);
				btnRomDownload.setText(R.string.loaded);
			} else {
				btnRomDownload.setBackgroundDrawable(Tools.newSelector(
						owner,
						R.drawable.btn_normal,
						R.drawable.btn_selected));
				btnRomDownload.setClickable(true);
				btnRomDownload.setOnClickListener(listener);
				// Only this state sets the tag, so the listener can read the ROM bean from the
				// clicked button.
				btnRomDownload.setTag(romBean);
				btnRomDownload.setText(R.string.download);
			}
		} else {
			// A running task gets this adapter's observer attached each time its row is drawn.
			tmpBean.setDownloadObserver(observer);
			btnRomDownload.setClickable(false);
			btnRomDownload.setOnClickListener(null);
			btnRomDownload.setBackgroundDrawable(Tools.newSelector(
					owner,
					R.drawable.btn_normal,
					R.drawable.btn_normal));
			btnRomDownload.setText(R.string.loading);
		}
		
		txtRomSize.setText(romBean.rom_size);
		txtRomName.setText(romBean.rom_name);
		txtRomUpdateTime.setText(romBean.rom_version);
		return relativelayout;
	}

	public void setData(Vector<CollectionBean> vecBean) {
		// No refresh happens here; getCount follows the new vector once the caller notifies the
		// list.
		vecCollectionBean = vecBean;
	}

}
