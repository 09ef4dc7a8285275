/*
 * Grid adapter that shows each RomBean's large image and name. Images come from the application's
 * URLImageManager: a cached bitmap is set at once; otherwise a placeholder shows while loadImg
 * fetches the image using the given handler. setVecRomBean swaps in a new list and refreshes the
 * stored count.
 */
package pj.romshop.romlist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.util.URLImageManager;

public class romGridAdapter extends BaseAdapter {
	private Vector<RomBean> vecRomBean;
	private URLImageManager urlImgMag;
	private Activity owner;
	private Handler handler;
	/**
	 * Set at construction and in setVecRomBean; getCount ignores later changes to the vector until
	 * setVecRomBean is called.
	 */
	private int size;

	public romGridAdapter(Activity owner, Handler handler,
			Vector<RomBean> vecRomBean) {
		this.owner = owner;
		this.handler = handler;
		this.vecRomBean = vecRomBean;
		urlImgMag = ((SoftApplication) owner.getApplication())
				.getURLImageManager(owner, null);
		size = vecRomBean.size();
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public Object getItem(int position) {
		return vecRomBean.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the grid supplies one; grid_rom_item is inflated only for
		// new rows.
		if (convertView == null) {
			convertView = owner.getLayoutInflater().inflate(
					R.layout.grid_rom_item, null);
		}
		final RomBean romBean = vecRomBean.elementAt(position);
		LinearLayout layout = (LinearLayout) convertView;
		ImageView imgRomItem = (ImageView) layout.findViewById(R.id.romImg);
		TextView txtRomItemName = (TextView) layout.findViewById(R.id.romName);

		String url = romBean.img_large;
		// A non-null bitmap is used directly; null sends the view down the loading branch.
		Bitmap bit = urlImgMag.isUrlLoaded(url, true);
		if (bit == null) {
			imgRomItem.setImageResource(R.drawable.default_soft);
			// The view is tagged with the url and this adapter before the load starts, while the
			// cached branch passes nulls instead.
			URLImageManager.feedTag(imgRomItem, url, this);
			urlImgMag.loadImg(url, imgRomItem, handler, owner);
		} else {
			URLImageManager.feedTag(imgRomItem, null, null);
			imgRomItem.setImageBitmap(bit);
		}

		txtRomItemName.setText(romBean.rom_name);
		return layout;
	}

	/**
	 * Only the data and count change here; notifyDataSetChanged is not called, so the caller must
	 * call it for the grid to redraw.
	 */
	public void setVecRomBean(Vector<RomBean> vecRomBean) {
		this.vecRomBean = vecRomBean;
		size = vecRomBean.size();
	}
}
