/*
 * Shows an array of image URLs as plain ImageViews, one per position, through the application's
 * shared URLImageManager. A cached bitmap is shown directly. Otherwise a preview placeholder is
 * shown and loadImg fetches the image through the given handler.
 */
package pj.romshop.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.util.URLImageManager;

public class DetailAdapter extends BaseAdapter{
	public static final int TYPE_DETAIL = 0;
	public static final int TYPE_FULLSCREEN = 1;
	private Activity owner;
	private URLImageManager urlImgMag;
	private String[] arrImgPath;
	private Handler handler;
	
	public DetailAdapter(Activity owner,  Handler handler, String[] urls) {
		this.owner = owner;
		this.handler = handler;
		SoftApplication application = (SoftApplication) owner.getApplication();
		urlImgMag = application.getURLImageManager(owner, null);
		this.arrImgPath = urls;
	}

	public void setType(int type) {
		
	}
	
	@Override
	public int getCount() {
		// A null array counts as 0, so no positions are offered.
		int count = 0;
		if(arrImgPath!=null){
			count = arrImgPath.length;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return arrImgPath[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null){
			// Padding, scale type and grey background are set only when the view is created; a
			// reused view keeps them.
			ImageView 	imgView = new ImageView(owner);
			imgView.setPadding(2, 2, 2, 2);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setBackgroundColor(0xff808080);
			view = imgView;
		}
		ImageView imgView = (ImageView) view;
		if(arrImgPath == null || arrImgPath.length == 0){
			imgView.setImageResource(R.drawable.default_rom_preview);
			URLImageManager.feedTag(imgView, null, null);
		}else{
			String url = arrImgPath[position];
			// On a cache miss the view is tagged with the url and this adapter before loading; a
			// hit clears the tag, so a reused view holds no stale pending url.
			Bitmap bit = urlImgMag.isUrlLoaded(url, true);
			if(bit == null){
				URLImageManager.feedTag(imgView, url, this);
				imgView.setImageResource(R.drawable.default_rom_preview);
				urlImgMag.loadImg(url, imgView, handler, owner);
			}else{
				URLImageManager.feedTag(imgView, null, null);
				imgView.setImageBitmap(bit);
			}
		}
		return imgView;
	}

}
