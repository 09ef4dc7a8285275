/*
 * Shows a small themed dialog with the app's version, read from the package manager, and a single
 * button that closes it.
 */
package pj.romshop.actSetting;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pj.romshop.R;

final class AboutDialog extends Dialog implements View.OnClickListener {

   private final Button confirmButton;

   AboutDialog(Context context) {
      super(context, R.style.theme_newPanel);
      setContentView(R.layout.other_aboutdialog);
      // The version label is filled once, when the dialog is built, from getAppVersion below.
      TextView versionView = (TextView) findViewById(R.id.other_aboutDialog_versionView);
      versionView.setText(getAppVersion());
      confirmButton = (Button) findViewById(R.id.other_aboutDialog_confirmBtn);
      confirmButton.setOnClickListener(this);
   }

   public void onClick(View v) {
      dismiss();
   }

   /**
    * Looks up this app's own package info. A versionName of 1.2 gives "v1.2"; if the lookup
    * throws, the text stays "unknown".
    */
   private String getAppVersion() {
      String result = "unknown";
      try {
         PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
               0);
         result = "v" + info.versionName;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
      return result;
   }
}
