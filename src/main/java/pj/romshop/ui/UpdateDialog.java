/*
 * Offers an app update. The decision to update travels only as an empty message to the caller's
 * Handler, so the update itself runs on that Handler's thread.
 */
package pj.romshop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import pj.romshop.R;
import pj.romshop.util.Const;

/**
 * A dialog that cannot be cancelled. Confirm sends APP_UPDATE to the handler, then dismisses.
 * Cancel only dismisses.
 */
public final class UpdateDialog extends Dialog implements
		android.view.View.OnClickListener {
	private Handler handler;
	private final Button cancelButton;
	private final Button confirmButton;

	public UpdateDialog(final Activity context, Handler handler) {
		super(context, R.style.theme_newPanel);
		// Not cancelable: the back key does nothing, so the user must pick one of the two buttons.
		setCancelable(false);
		setContentView(R.layout.dia_update);

		this.handler = handler;

		confirmButton = (Button) findViewById(R.id.update_confirmBtn);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.update_cancelBtn);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == confirmButton) {
			handler.sendEmptyMessage(Const.APP_UPDATE);
			dismiss();

		} else if (v == cancelButton) {
			dismiss();
		}
	}
}
