/*
 * Static helpers for an Android client. They build its server endpoint URLs and query strings,
 * state-based background drawables, dialogs, time and size text, and launcher shortcuts, and they
 * check for storage, installed packages and root. The four tag helpers work as a set to scan HTML
 * text. findTagStart locates an opening tag and findTagEnd locates where it closes.
 * findSrcByImgTag reads the image address from the text between those two positions, and
 * findSurroundLinkedUrl, given the same two positions, reports the link that directly wraps the
 * image. The class holds no mutable state; its only fields are URL strings fixed when the class
 * loads.
 */
package pj.romshop.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.bean.CacheBean;

public class Tools {

    /**
     * Shared base for every URL_ constant below, decoded from a byte array with the platform
     * default charset. It is not a compile-time constant, so it must stay declared above the URL_
     * fields, because static fields initialise in text order.
     */
    public static final String SERVER_URL_SHOP = new String(new byte[] { 104, 116, 116, 112, 58, 47,
            47, 99, 108, 105, 101, 110, 116, 46, 97, 112, 105, 46, 112, 97, 111, 106, 105, 97, 111,
            46, 99, 110, 47, 114, 111, 109, 47 });
    /**
     * Joins an endpoint name from Const with the Const.JSON suffix; the callers then prefix the
     * result with SERVER_URL_SHOP.
     */
    private static String getEndpointPath(String detail) {
        return detail + Const.JSON;
    }
    
    /**
     * Each URL_ value is SERVER_URL_SHOP + name + Const.JSON, evaluated once at class load. Query
     * parameters are added later through getUrl.
     */
    public static final String URL_ROM_LIST = SERVER_URL_SHOP + getEndpointPath(Const.ROM_LIST);
    public static final String URL_ROM_DETAIL = SERVER_URL_SHOP + getEndpointPath(Const.ROM_DETAIL);
    public static final String URL_DOWNLOAD_ROM = SERVER_URL_SHOP + getEndpointPath(Const.ROM_DOWNLOAD);
    public static final String URL_USENUM = SERVER_URL_SHOP + getEndpointPath(Const.USENUM);
    public static final String URL_SOFT_SEARCH = SERVER_URL_SHOP + getEndpointPath(Const.ROMSEARCH);
    public static final String URL_VERSION = SERVER_URL_SHOP + getEndpointPath(Const.SHOPUPDATE);
    public static final String URL_HOTSEARCH = SERVER_URL_SHOP + getEndpointPath(Const.HOTSEARCH);
    public static final String URL_ROM_COMMENT = SERVER_URL_SHOP + getEndpointPath(Const.ROMDOCOMMENT);
    public static final String URL_ROM_SCORE = SERVER_URL_SHOP + getEndpointPath(Const.ROMDOSCORE);
    public static final String URL_GET_ROM_SCORE = SERVER_URL_SHOP + getEndpointPath(Const.GETROMSCORE);
    public static final String URL_GET_ROM_COMMENT = SERVER_URL_SHOP + getEndpointPath(Const.GETROMCOMMENT);
    public static final String URL_GET_ROM_UPDATE = SERVER_URL_SHOP + getEndpointPath(Const.ROMUPDATE);
    public static final String URL_FAC_LIST = SERVER_URL_SHOP + getEndpointPath(Const.GETFACLIST);
    public static final String URL_MODEL_LIST = SERVER_URL_SHOP + getEndpointPath(Const.GETMODELLIST);

    /**
     * A resource id of -1 means no drawable for that state. The loaded drawables go to the
     * Drawable overload, so both overloads share one state layout.
     */
    public static StateListDrawable newSelector(Context context, int idNormal, int idPressed) {
        Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
        Drawable pressed = idPressed == -1 ? null : context.getResources().getDrawable(idPressed);
        StateListDrawable bg = newSelector(context, normal, pressed);
        return bg;
    }

    /**
     * Needs the Wi-Fi system service and returns whatever address WifiInfo reports for the current
     * connection, without further checks.
     */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * 创建一个图片选择器
     * 
     * @param context
     * @param normal
     *            默认显示的图片
     * @param pressed
     *            手指按住的图片
     * @return
     */
    public static StateListDrawable newSelector(Context context, Drawable normal,
            Drawable pressed) {
        // StateListDrawable picks the first entry whose states all match the view. The specific
        // pressed and focused sets therefore come first, and the empty set comes last as the
        // catch-all for normal.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {
                android.R.attr.state_pressed, android.R.attr.state_enabled
        }, pressed);
        bg.addState(new int[] {
                android.R.attr.state_enabled, android.R.attr.state_focused
        }, pressed);
        bg.addState(new int[] {
            android.R.attr.state_focused
        }, pressed);
        // An empty state array matches every state, so any entry added after this one could never
        // be chosen.
        bg.addState(new int[] {}, normal);
        return bg;
    }
    
    public static StateListDrawable newSelector(Context context, int idNormal, int idPressed,
            int idUnable) {
        // This layout adds a drawable for windows that are not enabled. Enabled views stop at the
        // earlier enabled entries, so the state_window_focused entry is reached only by a disabled
        // view in a focused window.
        StateListDrawable bg = new StateListDrawable();
        Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
        Drawable pressed = idPressed == -1 ? null : context.getResources().getDrawable(idPressed);
        Drawable unableDrawable = idUnable == -1 ? null : context.getResources().getDrawable(
                idUnable);

        bg.addState(new int[] {
                android.R.attr.state_pressed, android.R.attr.state_enabled
        }, pressed);
        bg.addState(new int[] {
                android.R.attr.state_enabled, android.R.attr.state_focused
        }, pressed);
        // This entry comes after the two pressed and focused sets, so an enabled view that is
        // neither pressed nor focused gets normal here. The focused-only entry below is reached
        // only by disabled views.
        bg.addState(new int[] {
            android.R.attr.state_enabled
        }, normal);
        bg.addState(new int[] {
            android.R.attr.state_focused
        }, pressed);
        bg.addState(new int[] {
            android.R.attr.state_window_focused
        }, unableDrawable);
        bg.addState(new int[] {}, normal);
        return bg;
    }

    /**
     * 是否有缓存数据
     * 
     * @return true 拥有缓存数据
     */
    public static boolean hasCache(SoftApplication application, Activity activity) {
        // True only if both entries that DataCacher.launchAppCache stores are cached.
        DataCacher dataCacher = application.getDataCacher(activity, null);

        boolean bool = false;
        if (dataCacher.getCacheContent(CacheBean.C_SEARCH) != null
                && dataCacher.getCacheContent(CacheBean.C_ROM_LIST) != null) {
            bool = true;
        }
        return bool;
    }

    /**
     * Reuses the given dialog or creates an indeterminate, cancelable one. The owner must
     * implement DialogInterface.OnDismissListener, or the cast throws ClassCastException. Callers
     * should keep the returned reference and pass it back on later calls.
     */
    public static final ProgressDialog showDialogLoading(ProgressDialog dialog, Activity owner) {
        if (dialog == null) {
            dialog = ProgressDialog.show(owner, "", "loading...", true, true);
            dialog.setOnDismissListener((DialogInterface.OnDismissListener) owner);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Does nothing for null or hidden dialogs. Any exception thrown by dismiss is printed and
     * swallowed, so callers never see it.
     */
    public static final void hideDialogLoading(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parse time in default format, example: 1天0小时0分钟0秒
     * 
     * @return
     */

    public static String formatTime(long time, boolean onlyDay, boolean includeSecond) {
        StringBuilder sb = new StringBuilder();
        // Whole days by integer division. Example: 90061000 ms gives 1 day, and the remaining
        // 3661000 ms splits into 1 hour, 1 minute and 1 second, so the full form is 1天1小时1分钟1秒.
        int day = (int) (time / 86400000L);
        if (onlyDay) {
            if (day > 0) {
                sb.append(day + "天");
            } else
                sb.append("今天");

        } else {
            // Each unit is taken from what the larger units leave. The minute line converts to int
            // before dividing, which is exact while the remainder stays under one day.
            int hour = (int) ((time - day * 86400000L) / 3600000L);
            int minute = (int) (time - day * 86400000L - hour * 3600000) / 60000;
            // Days imply hours are printed even when zero; without days, a zero hour is omitted.
            // Minutes are always printed, so an input of 0 with onlyDay false gives 0分钟.
            if (day > 0) {
                sb.append(day + "天");
                sb.append(hour + "小时");
            } else if (hour > 0) {
                // 小时
                sb.append(hour + "小时");
            }
            sb.append(minute + "分钟");

            if (includeSecond) {
                int second = (int) (time - day * 86400000L - hour * 3600000 - minute
                        * 60000)
                        / 1000;
                sb.append(second + "秒");
            }
        }
        return sb.toString();
    }

    /**
     * 格式化程序时间
     * 
     * @param time
     * @return
     */
    public static String formatBrushTime(long time) {
        StringBuilder sb = new StringBuilder();
        // Counts only complete days. Example: 172800000 ms gives 2天前, and anything under 86400000
        // ms gives 今天.
        int day = (int) (time / 86400000L);
        if (day > 0) {
            sb.append(day + "天前");
        } else
            sb.append("今天");
        return sb.toString();
    }

    /**
     * hide soft keyboard
     * 
     * @param owner
     */
    public static void hideKeyboard(Activity owner) {
        try {
            InputMethodManager inputMag = (InputMethodManager) owner
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a focused view there is no window token to hand to the input method manager,
            // so nothing is hidden.
            View view = owner.getCurrentFocus();
            if (view != null)
                inputMag.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏键盘
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建请求URL
     * 
     * @param url
     * @param map
     * @return
     */
    public static String getUrl(String url, HashMap<String, String> map) {
        // Same as appendUrlParam(url, map). The caller's map is left empty afterwards.
        return appendUrlParam(url, map);
    }

    /**
     * 将参数添加至连接后
     * 
     * @param url
     * @param key
     * @param map
     * @param delete
     * @return
     */
    public static String appendUrlParam(String url, String key, HashMap<String, String> map,
            boolean delete) {
        // A key with no value (absent or mapped to null) leaves url unchanged. The first parameter
        // is joined with ? and later ones with &, based on whether url already contains ?. Key and
        // value are inserted as given.
        String value = map.get(key);
        if (value != null) {
            String app = "?";
            if (url.contains("?")) {
                app = "&";
            }
            url = url + app + key + "=" + value;
            if (delete) {
                map.remove(key);
            }
        }
        return url;
    }

    /**
     * 将参数添加至URL
     * 
     * @param url
     * @param map
     * @return
     */
    public static String appendUrlParam(String url, HashMap<String, String> map) {
        // Parameter order follows HashMap iteration, not insertion. Example: url x with {a=1, b=2}
        // can give x?a=1&b=2 or x?b=2&a=1.
        Set<String> set = map.keySet();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            url = Tools.appendUrlParam(url, key, map, false);
            // Each entry is removed through the iterator after it is appended, so the caller's map
            // is empty when this returns. Removing through the iterator avoids
            // ConcurrentModificationException.
            iterator.remove();
        }
        return url;
    }

    public static void showToast(Context context, String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    /**
     * 将物理字节数量转为可读字符串
     * 
     * @param space
     * @return
     */
    public static String formatPhysicalSpace2Text(long space) {
        // The comparisons are strict. Any value up to and including 1024 returns the fixed 0.0B,
        // and exactly 1048576 is shown in KB. Example: 1572864 bytes is 1.5 megabytes, shown in
        // Const.DECIMAL_FORMAT with an MB suffix.
        String line = "0.0B";
        if (space > 1073741824L) {
            line = Const.DECIMAL_FORMAT.format((space * 1.0 / 1.073741824E09)) + "GB";
        } else if (space > 1048576L) {
            line = Const.DECIMAL_FORMAT.format((space * 1.0 / 1.048576E06)) + "MB";
        } else if (space > 1024L) {
            line = Const.DECIMAL_FORMAT.format((space * 1.0 / 1024.0)) + "KB";
        }
        return line;
    }

    /**
     * format a time for logging
     * 
     * @param time
     * @return
     */
    public static String format2LogTime(long time) {
        // The pattern comes from Const.SIMPLE_DF and is applied in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        String logTime = Const.SIMPLE_DF.format(calendar.getTime());
        return logTime;
    }

    public static String makeuid() {

        // nextInt(9) yields 0 to 8, so each random part has nine possible values.
        Random r = new Random();
        int firstDigit = r.nextInt(9);
        int letterOffset = r.nextInt(9);
        // Maps the offset onto a letter counted from f, and the line below maps firstDigit onto a
        // letter counted from a.
        String letterFromF = String.valueOf((char) (102 + letterOffset));
        String letterFromA = String.valueOf((char) (97 + firstDigit));
        int secondDigit = r.nextInt(9);
        int letterIndex = 0;
        // Recovers letterOffset by comparing the letter with each candidate. The result always
        // equals the offset, since offsets 0 to 8 all fall inside the loop's 0 to 9 range.
        for (int i = 0; i < 10; i++) {
            if (letterFromF.equals(String.valueOf((char) (102 + i)))) {
                letterIndex = i;
            }
        }
        String letterFromK = String.valueOf((char) (107 + secondDigit));
        int thirdDigit = r.nextInt(9);
        // A draw of 0 is raised to 1, so thirdDigit lies in 1 to 8 and letterFromR in r to y.
        if (thirdDigit == 0)
            thirdDigit = 1;
        String letterFromR = String.valueOf((char) (114 + thirdDigit - 1));
        // Always nine characters: digit, letter, letter, digit, digit, letter, digit, the literal
        // 8, letter. Example: draws 2, 3, 4, 5 give 2ic43o58v.
        String uid = firstDigit + letterFromF + letterFromA + secondDigit + letterIndex + letterFromK
                + thirdDigit + 8 + letterFromR;
        return uid;
    }

    public static int findTagStart(String tag, String content, int from) {
        // Matches the text <tag without checking the character after it, so a longer tag name that
        // starts with tag also matches. Returns -1 when absent.
        String tagPre = "<" + tag;
        int idx = content.indexOf(tagPre, from);
        return idx;
    }

    /**
     * Returns the index just past the end marker, or -1 when neither "/>" nor "/tag>" appears
     * after from. When both appear, "/>" wins only if it closes the opening tag itself. Example:
     * tag "img" in <img src="y"/> from 0 gives 14.
     */
    public static int findTagEnd(String tag, String content, int from) {
        int i = -1;
        String tagEnd1 = "/>";
        String tagEnd2 = "/" + tag + ">";
        int idx1 = content.indexOf(tagEnd1, from);
        int idx2 = content.indexOf(tagEnd2, from);
        if (idx1 != -1 && idx2 != -1) {
            // Example with both markers: in <a href="x"><b/></a> for tag a, the first > is not
            // directly after /, so the result is the index just past /a>.
            i = idx1 + 1 == content.indexOf(">", from) ? idx1 + tagEnd1.length() : idx2 + tagEnd2.length();
        } else if (idx1 != -1 && idx2 == -1) {
            i = idx1 + tagEnd1.length();
        } else if (idx1 == -1 && idx2 != -1) {
            i = idx2 + tagEnd2.length();
        }
        return i;
    }

    /**
     * 找到图片地址
     * 
     * @param line
     * @return
     */
    public static String findSrcByImgTag(String line) {
        // The address runs from just after src=" to the next double quote and is trimmed. Example:
        // <img src=" p.png "/> gives p.png. It returns null when either quote is missing.
        String key1 = "src=\"";
        try {
            int idx1 = line.indexOf(key1);
            int idx2 = line.indexOf("\"", idx1 + key1.length());
            if (idx1 != -1 && idx2 != -1 && idx1 < idx2) {
                return line.substring(idx1 + key1.length(), idx2).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * find whether 'imgTag' surrounds a link tag
     * 
     * @param content
     * @return
     */
    public static String findSurroundLinkedUrl(String content, int imgStartIdx, int imgEndIdx) {

        // Indexes taken in preStr equal indexes in content, because preStr is a prefix of content.
        // That is why the substrings below can read from content directly.
        String preStr = content.substring(0, imgStartIdx);
        // Only the last tag opened before the image is inspected, and its name ends at the first
        // space after <.
        int last = preStr.lastIndexOf('<');
        if (last != -1) {
            int firstBlankIdx = preStr.indexOf(' ', last);
            if (firstBlankIdx != -1) {
                String preTag = content.substring(last + 1, firstBlankIdx).trim();
                if ("a".equals(preTag)) {

                    // The link counts only when </a> starts exactly at imgEndIdx. Example: in <a
                    // href="u"><img src="p"/></a> the image spans 12 to 26, </a> is found at 26,
                    // and the href value u is returned.
                    int endIdx = content.indexOf("</a>", imgEndIdx);

                    if (endIdx == imgEndIdx) {
                        String key1 = "href=\"";
                        // Starting the search after the tag name keeps it inside the <a ...> tag
                        // being inspected, as long as that tag carries an href.
                        int idx1 = preStr.indexOf(key1, firstBlankIdx);
                        if (idx1 != -1) {
                            int idx2 = preStr.indexOf("\"", idx1 + key1.length());
                            return content.substring(idx1 + key1.length(), idx2);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * deploy the ImageView size according to the bitmap's proportions<br>
     * <b>Notice : call this method in UI thread</b>
     * 
     * @param imgView
     * @param baseWidth
     * @param baseHeight
     * @param bit
     */
    public static void deployImageViewSize(ImageView imgView, int baseWidth, int baseHeight,
            Bitmap bit) {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;

        // Uses the bitmap's width-to-height ratio to choose one of three sizing rules. Each rule
        // fixes one side and derives the other from the ratio.
        final double quotient = bit.getWidth() * 1.0 / bit.getHeight();
        if (quotient > 3) {
            // Very wide images get a fixed 30 px height. Example: a 400x100 bitmap has a ratio of
            // 4 and gets 30 by 120.
            param.height = 30;
            param.width = (int) (param.height * bit.getWidth() * 1.0 / bit.getHeight());
        } else if (quotient >= 0.75) {
            // limit the width to 'baseWidth', at most twice the image width
            param.width = Math.min(baseWidth, bit.getWidth() << 1);
            param.height = (int) (param.width * bit.getHeight() * 1.0 / bit.getWidth());
        } else {
            // set the height to 'baseHeight' and keep the proportions
            param.height = baseHeight;
            param.width = (int) (param.height * bit.getWidth() * 1.0 / bit.getHeight());
        }
        imgView.setLayoutParams(param);
    }

    public static void showAboutDialog(Activity owner, String versionName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setPositiveButton(R.string.ok, null);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.icon);
        // The aboutBody string resource is formatted with versionName as its argument.
        builder.setMessage(owner.getString(R.string.aboutBody, versionName));
        builder.create().show();
    }

    public static boolean hasSDCard() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only and other states return false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        }
        return result;

    }

    public static String getDate(long time) {
        Date myDate = new Date(time);
        // Uses the default time zone. Example: 0 gives 1970-01-01 where that zone is UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String mDate = formatter.format(myDate);
        return mDate;

    }

    public static String getSize(long size) {
        // Both steps use integer division, so anything under 1048576 bytes reports 0MB. Example:
        // 1572864 gives 1536 KB and then 1MB.
        long kiloBytes = size / 1024;
        long megaBytes = kiloBytes / 1024;
        return String.valueOf(megaBytes) + "MB";
    }

    /**
     * show a dialog to let the user to exit application
     * 
     * @param caller
     */
    public static AlertDialog showExitApplicationConfirmDialog(Activity caller,
            DialogInterface.OnClickListener lis, boolean bool) {
        LinearLayout layBody = (LinearLayout) caller.getLayoutInflater().inflate(
                R.layout.exit_hint_body, null);
        TextView txtHint = (TextView) layBody.findViewById(R.id.exitHint);
        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
        builder.setTitle(R.string.exitAppHint);
        // When bool is true, both buttons go to lis, so the listener must tell them apart by the
        // which argument. When bool is false, only the positive button reaches lis and the
        // negative button just closes the dialog.
        if (bool) {
            builder.setPositiveButton(R.string.downloadGoon, lis);
            builder.setNegativeButton(R.string.nextTimeGoon, lis);
            txtHint.setText(R.string.exitLoadingTaskHint);
        } else {
            builder.setPositiveButton(R.string.exit, lis);
            builder.setNegativeButton(R.string.cancel, null);
            txtHint.setText(R.string.exitConfirmHint);
        }
        builder.setView(layBody);
        AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }

    public static void startApplicationInNewProcess(String pkg, String mainClass) {
        if (pkg != null && mainClass != null) {
            // Starts the component through the am shell command in a separate process. The call
            // returns without waiting for that process, and an IOException is only printed.
            String cmd = "am start -n " + pkg + "/" + mainClass;
            try {
                Runtime.getRuntime().exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean addShortcut(Context context, String pkg) {
        String title = "unknown";
        String mainAct = null;
        int iconIdentifier = 0;
        PackageManager pkgMag = context.getPackageManager();
        // Lists launcher activities and uses the first one belonging to pkg for the label,
        // activity name and application icon. The method returns false when none belongs to pkg.
        Intent queryIntent = new Intent("android.intent.action.MAIN", null);
        queryIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> list = pkgMag.queryIntentActivities(queryIntent,
                PackageManager.GET_ACTIVITIES);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(pkg)) {
                title = info.loadLabel(pkgMag).toString();
                mainAct = info.activityInfo.name;
                iconIdentifier = info.activityInfo.applicationInfo.icon;
                break;
            }
        }

        if (mainAct == null)
            return false;

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // Sent as an extra asking the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false); // 不允许重复创建

        ComponentName comp = new ComponentName(pkg, mainAct);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_MAIN).setComponent(comp));
        Context pkgContext = null;
        if (context.getPackageName().equals(pkg)) {
            pkgContext = context;
        } else {
            try {
                // The icon id belongs to pkg, so it has to be resolved through that package's
                // context. If the package cannot be found, the shortcut is still sent, only
                // without an icon extra.
                pkgContext = context.createPackageContext(pkg,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (pkgContext != null) {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                    pkgContext, iconIdentifier);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        }

        // The result is true once the broadcast is sent; it does not confirm that a launcher
        // created the shortcut.
        context.sendBroadcast(shortcut);
        return true;
    }

    public static void createSoftUpdateShortCut(Context context, String pkg) {
        // Title, activity class and icon are fixed. The icon id comes from this application's R
        // but is paired below with the context of pkg.
        String title = context.getString(R.string.manger_start);
        int iconIdentifier = R.drawable.icon_manger;
        String mainAct = "pj.ishuaji.actSplash.ActMiddle";

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        shortcut.putExtra("duplicate", false); // 不允许重复创建

        ComponentName comp = new ComponentName(pkg, mainAct);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_MAIN).setComponent(comp));
        Context pkgContext = null;
        if (context.getPackageName().equals(pkg)) {
            pkgContext = context;
        } else {
            try {
                pkgContext = context.createPackageContext(pkg,
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (pkgContext != null) {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                    pkgContext, iconIdentifier);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        }

        context.sendBroadcast(shortcut);
    }

    /**
     * 检测绿豆匠是否安装
     * 
     * @param caller
     */
    public static boolean checkGreenBeanisInstalled(Activity caller) {
        String greenBean = "pj.ishuaji";
        boolean installed = false;
        try {
            // With GET_UNINSTALLED_PACKAGES the lookup also finds packages that were uninstalled
            // but kept their data. Any other lookup failure throws NameNotFoundException, which
            // leaves installed false.
            caller.getPackageManager().getApplicationInfo(greenBean,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * 检测手机是否root
     * 
     * @return
     */
    public static boolean isRoot() {
        boolean result = false;
        Process process = null;
        try {
            // Asks the su binary for a shell and sends it the id command. If su cannot be started,
            // exec throws IOException and the method returns false.
            process = Runtime.getRuntime().exec("su");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    process.getOutputStream()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            writer.write("id\n");
            writer.flush();
            // Reads lines until one mentions uid. It returns true only when that line contains
            // uid=0, and false if output ends first.
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                else if (line.contains("uid")) {
                    result = line.contains("uid=0");
                    break;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            // Ends the su shell and closes its streams.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
