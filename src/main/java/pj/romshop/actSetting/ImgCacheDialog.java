/*
 * A two-button dialog used twice in the cache-clearing chain, with its type choosing what confirm
 * does. For IMG_CACHE_HINT, confirm asks the host's handler to show the next dialog. For any other
 * type it starts an ImageCacheThread in CLEAR mode on the app-private image folder and shows a
 * loading dialog; the handler hides that dialog when the clear finishes.
 */
package pj.romshop.actSetting;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pj.romshop.R;
import pj.romshop.util.Const;
import pj.romshop.util.Tools;

public class ImgCacheDialog extends Dialog implements View.OnClickListener {

   /** 图片的提示信息 */
   public static final int IMG_CACHE_HINT = 0;
   /** 用来表示清除图片缓存的提示信息 */
   public static final int IMG_MAKE_SURE_TO_CLEAR = 1;
   private Button confirmButton;
   private Button cancelButton;
   private TextView txtWord;
   private android.os.Handler handler;
   /** 说明该对话框是图片的请求还是清除图片的确认 */
   private int type;
   private ProgressDialog dlgLoading;
   private Activity context;

   public ImgCacheDialog(Activity context, String hintText, int type, Handler handler,
         ProgressDialog dlgLoading) {
      super(context, R.style.theme_newPanel);
      // Not cancelable, so Back and outside taps do nothing; only the two buttons close it.
      setCancelable(false);
      setContentView(R.layout.other_cachedialog);
      this.context = context;
      this.type = type;
      this.handler = handler;
      confirmButton = (Button) findViewById(R.id.other_cacheDialog_confirmBtn);
      confirmButton.setOnClickListener(this);
      cancelButton = (Button) findViewById(R.id.other_cacheDialog_cancelBtn);
      cancelButton.setOnClickListener(this);
      this.dlgLoading = dlgLoading;
      txtWord = (TextView) findViewById(R.id.act_welcome_dialog_hintText);
      txtWord.setText(hintText);
   }

   @Override
   public void onClick(View view) {
      if (view == confirmButton) {
         if (type == IMG_CACHE_HINT) {
            // 请求显示清除确认对话框
            handler.sendEmptyMessage(Const.ACT$SHOW_IMG_CONFIRM);
            dismiss();
         } else {
            dismiss();
            dlgLoading = Tools.showDialogLoading(dlgLoading, context);
            // The handler passed in must handle ACT$SETTING_CLEAR_IMAGE, the only message the
            // clear thread sends. No reference to the thread is kept, so it can't be cancelled
            // from here.
            ImageCacheThread thread = new ImageCacheThread(handler, ImageCacheThread.CLEAR, context
                  .getDir(Const.IMGCACHE_FOLDER, Context.MODE_PRIVATE));
            thread.start();
         }
      } else if (view == cancelButton) {
         dismiss();
      }
   }
}
