/*
 * Asks whether to download again and reports only a positive answer, as an empty message to the
 * caller's Handler, so the reaction runs on that Handler's thread.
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
 * A dialog that cannot be cancelled. Confirm sends DOWNLOAD_AGAIN to the handler, then dismisses.
 * Cancel only dismisses.
 */
public final class AskDownloadAgainDialog extends Dialog implements android.view.View.OnClickListener {
	private Handler handler;
	private final Button cancelButton;
	private final Button confirmButton;
	
	public AskDownloadAgainDialog(Activity context, Handler handler) {
		super(context, R.style.theme_newPanel);
		setCancelable(false);
		setContentView(R.layout.dia_download_again);
		
		this.handler = handler;
		
		confirmButton = (Button) findViewById(R.id.download_confirmBtn);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.download_cancelBtn);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The message is queued before dismiss. Cancelling sends nothing, so the caller hears
		// nothing unless the user confirms.
		if(v == confirmButton) {	
			handler.sendEmptyMessage(Const.DOWNLOAD_AGAIN);
			dismiss();
		} else if(v == cancelButton) {
			dismiss();
		}
	}

}
