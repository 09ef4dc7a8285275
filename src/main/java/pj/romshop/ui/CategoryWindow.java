/*
 * Shows the categories as a grid in a dialog anchored just under a given view, with the current
 * choice highlighted. A tap on a real category stores its id, name and position in public static
 * fields and closes the dialog; callers read those fields afterwards and can react to the close
 * through setOnDismissListener. The grid is padded with blank cells to a multiple of four and
 * shaded in alternating bands of four cells.
 */
package pj.romshop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Vector;

import pj.romshop.R;
import pj.romshop.bean.SortBean;

public final class CategoryWindow implements AdapterView.OnItemClickListener {
	/**
	 * Static, so the last choice is shared by every CategoryWindow and outlives the dialog.
	 */
	public static String selectedName;
	public static int selectedId;
	public static int selectedPosition;
	public static boolean isClicked;
	
	private final int STATUS_BAR_HEIGHT;
	private final Dialog dialog;
	private final Activity context;
	private final Vector<SortBean> datas;
	private final int dataSize;
	
	public CategoryWindow(Activity context, Vector<SortBean> datas, int selectedPosition) {
		this.context = context;
		View contentView = LayoutInflater.from(context).inflate(R.layout.category_window, null);
		GridView gridView = (GridView) contentView;
		gridView.setAdapter(new Adapter(context, datas, selectedPosition));
		gridView.setOnItemClickListener(this);
		
		this.datas = datas;
		dataSize = datas.size();
		
		dialog = new Dialog(context, R.style.theme_newPanel);
		dialog.setContentView(contentView);
		dialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER;
		
		dialog.setCanceledOnTouchOutside(true);
		
		// Measured once, when the window is built, and reused for every showBelowView call.
		STATUS_BAR_HEIGHT = getStatusBarHeight();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or beyond dataSize are blank padding cells. Tapping one sets selectedName
		// to null and selectedId to -1, leaves the dialog open and keeps selectedPosition.
		// isClicked is set only for a real item, so closing the window after a blank cell picks nothing.
		if(position < dataSize) {
			selectedId = datas.get(position).sortid;
			selectedName = datas.get(position).sortname;
			selectedPosition = position;
			isClicked = true;
			dialog.dismiss();
		} else {
			selectedName = null;
			selectedId = -1;
		}
	}
	
	public void showBelowView(View alignView) {
		int[] location = new int[2];
		alignView.getLocationOnScreen(location);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// getLocationOnScreen counts from the top of the screen, including the status bar, so its
		// height is taken off to put the dialog's top edge at the bottom of alignView. Example: a
		// view top at 120, height 50 and a status bar of 38 give y = 132.
		params.y = location[1] + alignView.getHeight() - STATUS_BAR_HEIGHT;
		
		dialog.show();
	}
	
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	private int getStatusBarHeight() {
		Rect rect = new Rect();
	    // rect.top of the visible display frame is the first row not covered by system decoration,
	    // and it is taken as the status bar height.
	    View view = context.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
	    
	    view.getWindowVisibleDisplayFrame(rect);
	    
	    Log.d("debug", "状态栏高度 -> " + rect.top);
	    
	    return rect.top;
	}

	private final class Adapter extends BaseAdapter {
		/**
		 * Colours are packed ARGB with full alpha.
		 */
		private static final int SELECTED_COLOR = 0xffa0c05f;
		private static final int PRESSED_COLOR = 0xffe3e3e3;
		private static final int DEFAULT_COLOR = 0xffffffff;
		// The item layout's own text colour, given back to a recycled cell that showed the selection.
		private static final int TEXT_COLOR = 0xff303030;
		private static final int TYPE_SELECTED = 0;
		private static final int TYPE_PRESSED = 1;
		private static final int TYPE_DEFAULT = 2;
		
		private final Vector<SortBean> datas;
		private final int selectedPosition;
		private final Context context;
		private final int totalSize;
		final int realSize;
		
		private Adapter(Context context, Vector<SortBean> datas, int selectedPosition) {
			this.context = context;
			this.selectedPosition = selectedPosition;
			this.datas = datas;
			realSize = datas.size();
			
			// Pads the count up to the next multiple of four so the last band is filled with blank
			// cells: 10 categories give 10 + (4 - 2) = 12 cells, while 8 stay 8.
			if(realSize % 4 == 0) {
				totalSize = realSize;
			} else {
				totalSize = realSize + (4 - realSize % 4);
			}
		}
		
		@Override
		public int getCount() {
			return totalSize;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = convertView;
			
			// Cells are recycled, so colour and text are set on every call, including the blank
			// padding cells.
			if(resultView == null) {
				resultView = LayoutInflater.from(context).inflate(R.layout.category_window_item, null);
			}
			
			int itemType = getItemType(position);
			
			TextView textView = (TextView) resultView.findViewById(R.id.category_item_nameView);
			
			if(itemType == TYPE_SELECTED) {
				resultView.setBackgroundColor(SELECTED_COLOR);
				textView.setTextColor(DEFAULT_COLOR);
			} else if(itemType == TYPE_PRESSED) {
				resultView.setBackgroundColor(PRESSED_COLOR);
				textView.setTextColor(TEXT_COLOR);
			} else if(itemType == TYPE_DEFAULT) {
				resultView.setBackgroundColor(DEFAULT_COLOR);
				textView.setTextColor(TEXT_COLOR);
			}
			
			if(position < realSize) {
				String itemContent = datas.get(position).sortname;
				textView.setText(itemContent);
			} else {
				textView.setText("");
			}
			
			return resultView;
		}
		
		private int getItemType(int position) {
			int result;
			// The selected position wins over the band shading. Other cells are grey in even bands
			// of four and white in odd ones; for example, position 5 falls in band 1 and is white.
			if(position == selectedPosition) {
				result = TYPE_SELECTED;
			} else if((position / 4) % 2 == 0){
				result = TYPE_PRESSED;
			} else {
				result = TYPE_DEFAULT;
			}
			
			return result;
		}
		
	}
}
