/*
 * Shows a hint text with one confirm button whose action is chosen by type. RESTARTING relaunches
 * the splash screen in a new task and ends this process, HINT only closes the dialog, and
 * GOTOBRUSH opens the ROM list and finishes the caller. Any other type gives confirm no effect,
 * and since the dialog cannot be cancelled it then stays open.
 */
package pj.romshop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pj.romshop.R;
import pj.romshop.actSplash.ActSplash;
import pj.romshop.romlist.ActRomlist;

public class diaHintCantGoin extends Dialog implements View.OnClickListener {
	public static int RESTARTING = 0;
	public static int HINT = 1;
	public static int GOTOBRUSH = 2;

	private Button btnConfirm;
	private TextView txtHint;
	private Activity caller;
	private int type;

	public diaHintCantGoin(Context context, Activity caller, int type,
			String strHint) {
		super(context, R.style.theme_newPanel);
		setCancelable(false);

		this.type = type;
		this.caller = caller;

		setContentView(R.layout.dia_cant_goin_softgame);

		btnConfirm = (Button) findViewById(R.id.other_confirmBtn);
		btnConfirm.setOnClickListener(this);

		txtHint = (TextView) findViewById(R.id.txtHint);
		txtHint.setText(strHint);
	}

	@Override
	public void onClick(View v) {
		if (v == btnConfirm) {
			if (type == RESTARTING) {
				Intent intent = new Intent();
				intent.setClassName(caller, ActSplash.class.getName());
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The start request goes to the system before System.exit, so the splash screen
				// can still come up after this process ends.
				caller.startActivity(intent);
				dismiss();
				System.exit(2);
				System.gc();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else if (type == HINT) {
				dismiss();
			} else if (type == GOTOBRUSH) {
				Intent intent = new Intent(caller, ActRomlist.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				caller.startActivity(intent);
				caller.finish();
				dismiss();
			}
		}
	}
}
