/*
 * Asks whether to leave the app. On confirm it pauses ROM downloads if a manager was given,
 * records the exit in preferences, tells SoftApplication to exit and finishes the calling
 * activity. The one-argument constructor leaves romManager null, so in that case downloads are not
 * paused.
 */
package pj.romshop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.util.Const;
import pj.romshop.util.DownloadManager;

public final class ExitDialog extends Dialog implements
		android.view.View.OnClickListener {
	private final Button cancelButton;
	private final Button confirmButton;
	private final Activity context;
	private DownloadManager romManager;

	public ExitDialog(Activity context) {
		super(context, R.style.theme_newPanel);
		setCancelable(false);
		setContentView(R.layout.other_exitdialog);

		this.context = context;

		confirmButton = (Button) findViewById(R.id.other_exitDialog_confirmBtn);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.other_exitDialog_cancelBtn);
		cancelButton.setOnClickListener(this);
	}

	public ExitDialog(Activity context, DownloadManager romManager) {
		super(context, R.style.theme_newPanel);
		setCancelable(false);
		setContentView(R.layout.other_exitdialog);

		this.context = context;

		confirmButton = (Button) findViewById(R.id.other_exitDialog_confirmBtn);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.other_exitDialog_cancelBtn);
		cancelButton.setOnClickListener(this);

		this.romManager = romManager;
	}

	public void onClick(View v) {
		if (v == confirmButton) {
			if (romManager != null) {
				romManager.pauseAllLoadingTask();
			}

			// EXIT_TYPE "1" is written to the application's preferences. commit is synchronous, so the
			// value is stored before the app exits.
			SharedPreferences pre = context
					.getSharedPreferences(SoftApplication.SHAREDPREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pre.edit();
			edit.putString(Const.EXIT_TYPE, "1");
			edit.commit();

			// Dismissed before finish so the dialog's window is not left attached to a finished
			// activity.
			this.dismiss();
			
			SoftApplication app = (SoftApplication)context.getApplication();
			// The flags below are kept on the application object, which outlives the activity
			// finished after them.
			app.doAppExit();
			app.setIsFirstRun(true);
			// 完全退出
			app.setNeed2Exit(true);
			context.finish();
		} else if (v == cancelButton) {
			this.dismiss();
		}

	}

}
