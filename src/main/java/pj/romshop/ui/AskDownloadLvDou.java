/*
 * Asks the user to confirm a download and passes only a confirmation back, as an empty
 * DOWNLOAD_LVDOU message to the supplied Handler, which handles it on its own thread.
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
 * A dialog that cannot be cancelled. Confirm posts DOWNLOAD_LVDOU to the handler and then
 * dismisses. Cancel dismisses without sending anything.
 */
public final class AskDownloadLvDou extends Dialog implements android.view.View.OnClickListener {
	private Handler handler;
	private final Button cancelButton;
	private final Button confirmButton;
	
	public AskDownloadLvDou(Activity context, Handler handler) {
		super(context, R.style.theme_newPanel);
		// The back key cannot close it, so the two buttons are the user's only way out.
		setCancelable(false);
		setContentView(R.layout.dia_download_lvdou);
		
		this.handler = handler;
		
		confirmButton = (Button) findViewById(R.id.download_confirmBtn);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.download_cancelBtn);
		cancelButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		if(v == confirmButton) {	
			handler.sendEmptyMessage(Const.DOWNLOAD_LVDOU);
			dismiss();
		} else if(v == cancelButton) {
			dismiss();
		}
	}

}
