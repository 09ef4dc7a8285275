/*
 * Fills each row of a ROM list with one RomBean's name, size, version, download count, rating and
 * icon, plus a download button. How the button looks and what a click does depend on whether the
 * DownloadManager for the ROM folder already has a task for that ROM. Icons come from the
 * URLImageManager: a cached bitmap is shown at once; otherwise a placeholder is set and a load is
 * started with the given Handler. Rows already downloading get the DownloadObserver attached to
 * their DownloadBean, and other rows pass their RomBean to the shared click listener through the
 * button's tag.
 */
package pj.romshop.romlist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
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
import pj.romshop.util.DownloadManager;
import pj.romshop.util.Tools;
import pj.romshop.util.URLImageManager;

/**
 * Adapter over a vector of RomBean. The count is cached in adapterSize, so changes made to the
 * vector afterwards are not seen until setVecRomBean is called.
 */
public class romlistAdapter extends BaseAdapter {

	private Activity owner;
	/**
	 * Overwritten with the row being bound on every getView call, so it only refers to the last
	 * row drawn.
	 */
	private RomBean romBean;
	private Vector<RomBean> vecRomBean;
	private Handler handler;
	private DownloadManager romDownloadMag;
	private URLImageManager urlImgMag;
	private View.OnClickListener listener;
	private DownloadObserver observer;
	private int adapterSize;

	public romlistAdapter(Activity owner, Vector<RomBean> vecRomBean,
			Handler handler, DownloadObserver observer,
			View.OnClickListener listener) {
		this.owner = owner;
		this.vecRomBean = vecRomBean;
		this.handler = handler;
		this.listener = listener;
		this.observer = observer;
		SoftApplication app = (SoftApplication) owner.getApplication();
		urlImgMag = app.getURLImageManager(owner, null);
		romDownloadMag = app.getDownloadManager(owner,
				DownloadManager.ROM_FOLDER);
		adapterSize = vecRomBean.size();
	}

	@Override
	public int getCount() {
		return adapterSize;
	}

	@Override
	public RomBean getItem(int position) {
		// position must be below the vector's current size, or elementAt throws
		// ArrayIndexOutOfBoundsException; this can happen if the vector shrinks after the count
		// was cached.
		return vecRomBean.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View layView, ViewGroup parent) {

		// A recycled view is reused only if it is not a TextView. A TextView handed in is replaced
		// with a fresh rom_item row, since the casts below need that layout.
		if (layView == null || layView instanceof TextView) {
			layView = owner.getLayoutInflater().inflate(R.layout.rom_item, null);
		}

		romBean = vecRomBean.elementAt(position);

		/**
		 * Basic Info
		 */

		RelativeLayout relativelayout = (RelativeLayout) layView;
		TextView txtRomName = (TextView) relativelayout
				.findViewById(R.id.romItemName);
		TextView txtDownloadCount = (TextView) relativelayout
				.findViewById(R.id.romDownloadCount);
		TextView txtRomSize = (TextView) relativelayout
				.findViewById(R.id.romItemSize);
		TextView txtRomVersion = (TextView) relativelayout
				.findViewById(R.id.romItemVersion);
		RatingBar ratingBar = (RatingBar) relativelayout
				.findViewById(R.id.romRating);
		ImageView imgView = (ImageView) relativelayout
				.findViewById(R.id.romImg);
		Button btnRomDownload = (Button) relativelayout
				.findViewById(R.id.btnRomItem);

		/**
		 * Set imgView
		 */
		
		String url = romBean.img_path;
		Bitmap bit = urlImgMag.isUrlLoaded(url, true);
		// Both branches call feedTag, so a recycled ImageView has its tag replaced for this row in
		// either case.
		if (bit == null) {
			imgView.setImageResource(R.drawable.default_soft);
			URLImageManager.feedTag(imgView, url, this);
			urlImgMag.loadImg(url, imgView, handler, owner);
		} else {
			URLImageManager.feedTag(imgView, null, null);
			imgView.setImageBitmap(bit);
		}

		/**
		 * Set Btn
		 */
		DownloadBean tmpBean = romDownloadMag.isLoading(Long.parseLong(romBean.rom_id));
		// Each property set in one branch is set again in the other, because a recycled button may
		// still carry the state of a different row.
		if (tmpBean == null) {
			btnRomDownload.setBackgroundDrawable(Tools.newSelector(owner,
					R.drawable.rom_download_normal,
					R.drawable.rom_download_selected));
			btnRomDownload.setClickable(true);
			btnRomDownload.setOnClickListener(listener);
			btnRomDownload.setTag(romBean);
		}else {
			tmpBean.setDownloadObserver(observer);
			btnRomDownload.setClickable(false);
			btnRomDownload.setOnClickListener(null);
			btnRomDownload.setBackgroundDrawable(Tools.newSelector(owner,
					R.drawable.rom_downloading,
					R.drawable.rom_downloading));
		}
		
		/**
		 * Set text
		 */

		txtRomSize.setText(owner.getString(R.string.romSize, romBean.rom_size));
		txtRomName.setText(romBean.rom_name);
		txtDownloadCount.setText(owner.getString(R.string.download_count,
				romBean.down_count));
		txtRomVersion.setText(owner.getString(R.string.romItemVersion,
				romBean.rom_version));

		/**
		 * Set ratingbar
		 */
		ratingBar.setRating((float) romBean.score);

		return layView;
	}

	/**
	 * Swaps in a new list and re-reads its size; besides the constructor, this is the only place
	 * that updates what getCount returns.
	 */
	public void setVecRomBean(Vector<RomBean> vecRomBean) {
		this.vecRomBean = vecRomBean;
		adapterSize = vecRomBean.size();
	}

}
