/*
 * A top-bar button whose text colour and background switch with its selected state. It also stores
 * references to a left and a right neighbour, which are set together and read back separately.
 */
package pj.romshop.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import pj.romshop.R;
import pj.romshop.util.Tools;

public class ClassificationButton extends Button {
	private static Drawable bgNormal;
	private static Drawable bgSelected;
	private static int TEXT_UNSELECTED_COLOR = 0xffc4c4c4;
	private static int TEXT_SELECTED_COLOR = 0xffffffff;
	
	private ClassificationButton btnLeft;
	private ClassificationButton btnRight;
	
	public ClassificationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ClassificationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ClassificationButton(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Starts unselected, with 14sp text in the unselected colour and a selector built from the
	 * normal and selected drawables.
	 */
	private void init() {
		setTextSize(14);
		setTextColor(TEXT_UNSELECTED_COLOR);
		
		if(bgNormal == null) {
			bgNormal = getContext().getResources().getDrawable(R.drawable.btn_top_normal);
		}
		if(bgSelected == null) {
			bgSelected = getContext().getResources().getDrawable(R.drawable.btn_top_selected);
		}
		
		
		setBackgroundDrawable(Tools.newSelector(getContext(), R.drawable.btn_top_normal, R.drawable.btn_top_selected));
	}
	
	@Override
	public void setSelected(boolean bool) {
		super.setSelected(bool);
		if(bool) {
			setTextColor(TEXT_SELECTED_COLOR);
			setBackgroundDrawable(Tools.newSelector(getContext(), R.drawable.btn_top_selected, R.drawable.btn_top_selected));
		} else {
			setTextColor(TEXT_UNSELECTED_COLOR);
			setBackgroundDrawable(Tools.newSelector(getContext(), R.drawable.btn_top_normal, R.drawable.btn_top_selected));
		}
	}
	
	
	/**
	 * Stores both neighbours at once; either may be null, and nothing here checks that the links
	 * point back to this button.
	 */
	public void setLeft$RightButton(ClassificationButton left, ClassificationButton right) {
		this.btnLeft = left;
		this.btnRight = right;
	}
	
	public ClassificationButton getLeftButton() {
		return btnLeft;
	}
	
	public ClassificationButton getRightButton() {
		return btnRight;
	}
}
