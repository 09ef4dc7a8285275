/*
 * A button for use inside list rows: it takes no focus, so the row itself stays clickable, and it
 * ignores a press while its parent row is pressed.
 */
package pj.romshop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ListInnerButton extends Button {
	public ListInnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	@Override
	public void setPressed(boolean pressed) {
		if(!(pressed && ((View) getParent()).isPressed())) {
	        super.setPressed(pressed);
		}
	}
}
