/*
 * Walks the top level of one folder on a background thread and reports the outcome to a Handler by
 * message code. In one mode it sums the sizes of the entries; in the other it deletes them. A
 * volatile flag lets the UI thread cancel a run through setSmoothly(false), which stops the loop
 * early and sends no message.
 */
package pj.romshop.actSetting;

import android.os.Handler;
import android.os.Message;

import java.io.File;

import pj.romshop.util.Const;

class ImageCacheThread extends Thread {

   /**
    * 扫描文件夹
    */
   public static final int SCAN = 1;
   /**
    * 清除文件夹
    */
   public static final int CLEAR = 2;
   private Handler handler;
   /**
    * 线程类型
    */
   private int type;
   private File file;
   /** 标识是否能够继续运行该线程 */
   private volatile boolean goon;

   public ImageCacheThread(Handler handler, int type, File file) {
      this.handler = handler;
      this.type = type;
      this.file = file;
      goon = true;
   }

   @Override
   public void run() {
      if (type == SCAN) {
         int fileAmount = 0;
         long fileSize = 0;
         // listFiles returns null for a missing or unreadable folder, which reports 0 files and 0
         // bytes. Example: three files of 10, 20 and 30 bytes send arg1 3 and obj 60.
         File[] arrFile = file.listFiles();
         if (arrFile != null && arrFile.length > 0) {
            fileAmount = arrFile.length;
            File tmp;
            for (int i = 0; i < fileAmount && goon; i++) {
               tmp = arrFile[i];
               fileSize += tmp.length();
            }
         }

         if (goon) {
            Message msg = new Message();
            msg.what = Const.ACT$SETTING_SCAN_IMAGE;
            msg.arg1 = fileAmount;
            msg.obj = Long.valueOf(fileSize);
            handler.sendMessage(msg);
         }
      } else if (type == CLEAR) {
         File[] arrFile = file.listFiles();
         if (arrFile != null && arrFile.length > 0) {
            int fileAmount = arrFile.length;
            File tmp;
            for (int i = 0; i < fileAmount && goon; i++) {
               tmp = arrFile[i];
               try {
                  // A false result from delete is ignored. A SecurityException only skips that
                  // file, so the loop goes on to the rest.
                  tmp.delete();
               } catch (SecurityException se) {
                  se.printStackTrace();
               }
            }
         }
         if (goon) {
            handler.sendEmptyMessage(Const.ACT$SETTING_CLEAR_IMAGE);
         }
      }
   }

   public void setSmoothly(boolean smoothly) {
      this.goon = smoothly;
   }
}
