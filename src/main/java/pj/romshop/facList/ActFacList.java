/*
 * Shows the list of phone makers fetched from the server and lets the user open one maker's model
 * list. onCreate builds the request URL from the application's parameters and starts a
 * URLDataThread, which calls back inflateByJson with the reply. inflateByJson parses the makers
 * into sortBean and posts a message to handler, which builds one row per maker on the thread that
 * created it. Clicking a row stores that maker's id and name in fields and posts another message,
 * which starts ActDevList with them. The three action-bar buttons replace this screen with the
 * search, ROM list or download screens.
 */
package pj.romshop.facList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pj.romshop.R;
import pj.romshop.SoftApplication;
import pj.romshop.actDownload.ActDownload;
import pj.romshop.actSoftSearch.ActSearch;
import pj.romshop.bean.SortBean;
import pj.romshop.decList.ActDevList;
import pj.romshop.observer.JsonInflater;
import pj.romshop.romlist.ActOtherDeviceRomlist;
import pj.romshop.romlist.ActRomlist;
import pj.romshop.ui.diaHintCantGoin;
import pj.romshop.util.Const;
import pj.romshop.util.NetworkTool;
import pj.romshop.util.Tools;
import pj.romshop.util.URLDataThread;

/**
 * 厂商列表
 * 
 */
public class ActFacList extends Activity implements JsonInflater, View.OnClickListener {
    //列表布局
    private LinearLayout layoutList;
    //搜索按钮
    private RadioButton btnSearch;
    //型号按钮
    private RadioButton btnModel;
    //管理按钮
    private RadioButton btnManager;
    //刷新Dialog
    private ProgressBar dialog;
    //handler
    private Handler handler;
    //每个列表的Layout
    private View[] itemLayoutView;
    //每个列表的TextView
    private TextView[] txtItemName;
    //application
    private SoftApplication application;
    //每个列表的sortid
    private String sortid;
    //每个列表的sortname
    private String sortname;
    //厂商列表
    private Vector<SortBean> sortBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_fac_list);

        application = (SoftApplication) getApplication();
        HashMap<String, String> map = application.getKaShuaUrlParams();
        String url = Tools.getUrl(Tools.URL_FAC_LIST, map);

        // initView has to run before the thread starts because it creates handler, and
        // inflateByJson posts every result through handler; if the thread started first, a fast
        // reply could find handler still null.
        initView();
        // The request code ACT$FACLIST must match the case in inflateByJson, which ignores any
        // other what value.
        URLDataThread thread = new URLDataThread(this, this, url, Const.ACT$FACLIST);
        thread.start();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // A Handler built without a Looper argument binds to the thread running onCreate, so each
        // case below runs on the UI thread even when the message was posted from URLDataThread.
        handler = new Handler() {//整个Activity的Handler
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case Const.ACT$FACLIST://初始化厂商列表
                        // sortBean is assigned in inflateByJson before this message is sent, so it
                        // is not null here.
                        initItemLayout();
                        break;
                    case Const.ACT$FACLIST_ERROR:
                        //初始化厂商列表失败
                        Tools.showToast(ActFacList.this, getString(R.string.list_error));
                        finish();
                        break;
                    // Reads sortid and sortname, which the clicked row's listener set just before
                    // it sent this message.
                    case Const.ACT$MODELLIST://点击每个厂商,进到型号列表
                        Intent intent = new Intent(ActFacList.this, ActDevList.class);
                        intent.putExtra(ActDevList.SORTID, sortid);
                        // sortname is passed as it came in the JSON, not URL-decoded like the row
                        // text.
                        intent.putExtra(ActOtherDeviceRomlist.FACTORY_NAME, sortname);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        // Passing 0, 0 drops the enter and exit animations, matching
                        // FLAG_ACTIVITY_NO_ANIMATION on the intent.
                        ActFacList.this.overridePendingTransition(0, 0);
                        break;
                    // Network and server errors close the screen after the toast, since there is
                    // nothing to list.
                    case Const.NETWORK_ERROR://网络错误
                        Tools.showToast(ActFacList.this, getString(R.string.networkError));
                        finish();
                        overridePendingTransition(0, 0);
                        break;
                    case Const.SERVER_ERROR://服务器错误
                        Tools.showToast(ActFacList.this, getString(R.string.serverError));
                        finish();
                        overridePendingTransition(0, 0);
                        break;
                }

            }
        };
        layoutList = (LinearLayout) findViewById(R.id.listLayout);
        dialog = (ProgressBar) findViewById(R.id.dialog);
        // The progress bar stays visible until initItemLayout has built the rows; the error cases
        // finish the activity instead of hiding it.
        dialog.setVisibility(View.VISIBLE);

        initActionBar();
    }

    /**
     * 初始化actionBar
     */
    private void initActionBar() {
        btnModel = (RadioButton) findViewById(R.id.btnModel);
        btnModel.setOnClickListener(this);
        btnModel.setChecked(true);

        btnSearch = (RadioButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);
        btnManager = (RadioButton) findViewById(R.id.btnManager);
        btnManager.setOnClickListener(this);
    }

    /**
     * 初始化列表item
     */
    private void initItemLayout() {
        // One row is inflated per element of sortBean and appended after any views already in
        // layoutList; an empty vector adds no rows and only hides the progress bar.
        int size = sortBean.size();

        itemLayoutView = new View[size];
        txtItemName = new TextView[size];
        for (int i = 0; i < size; i++) {
            // tmpBean is final so each click listener keeps its own row's bean rather than
            // depending on the loop index.
            final SortBean tmpBean = sortBean.elementAt(i);

            itemLayoutView[i] = getLayoutInflater().inflate(R.layout.fac_list_item, null);//初始化每个列表的Layout
            txtItemName[i] = (TextView) itemLayoutView[i].findViewById(R.id.itemFacName);//找到每个列表的Text
            // Names arrive URL-encoded; the one-argument decode uses the platform default charset,
            // so "A%20B" is shown as "A B".
            txtItemName[i].setText(URLDecoder.decode(tmpBean.sortname));//设置每个列表的文字
            itemLayoutView[i].setBackgroundDrawable(Tools.newSelector(this, R.drawable.factory_normal,//设置每个列表的背景
                    R.drawable.factory_selected));

            layoutList.addView(itemLayoutView[i]);//加入到list

            itemLayoutView[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The int id is stored as text because it travels as a String extra; sortid 12
                    // becomes "12".
                    sortid = String.valueOf(tmpBean.sortid);
                    sortname = tmpBean.sortname;

                    handler.sendEmptyMessage(Const.ACT$MODELLIST);//点击之后,进到型号列表
                }
            });
        }

        dialog.setVisibility(View.GONE);
    }

    @Override
    public void inflateByJson(int type, String jsonStr, int what) {

        // Only TYPE_OK carries a body to parse; the two error types become NETWORK_ERROR and
        // SERVER_ERROR messages, and any other type value is ignored.
        if (type == TYPE_OK) {
            try {
                JSONObject obj = new JSONObject(jsonStr);//通过json分析数据
                // If "code" or a later field is missing, the JSONException is caught below and
                // printed, and no message reaches handler.
                int code = obj.getInt("code");

                switch (what) {
                    case Const.ACT$FACLIST:
                        //得到每个列表的sort
                        if (code == 1) {
                            // Each entry of "result" needs an int sortid and a string sortname, or
                            // getInt or getString throws and parsing stops.
                            sortBean = new Vector<SortBean>();
                            JSONArray arrayJson = obj.getJSONArray("result");
                            for (int i = 0; i < arrayJson.length(); i++) {
                                SortBean bean = new SortBean();
                                JSONObject tmpObj = arrayJson.getJSONObject(i);
                                bean.sortid = tmpObj.getInt("sortid");
                                bean.sortname = tmpObj.getString("sortname");
                                sortBean.add(bean);
                            }

                            // Views are built in handler, on the thread that created it, not in
                            // this callback.
                            handler.sendEmptyMessage(Const.ACT$FACLIST);//得到相关数据后,进行布局加载
                        } else {
                            // Any code other than 1 counts as a failed list: handler shows a toast
                            // and closes the screen.
                            handler.sendEmptyMessage(Const.ACT$FACLIST_ERROR);
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_NETWORK_ERROR) {
            handler.sendEmptyMessage(Const.NETWORK_ERROR);
        } else if (type == TYPE_SERVER_ERROR) {
            handler.sendEmptyMessage(Const.SERVER_ERROR);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, so the default back handling does not also
        // run; other keys get the default result.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 按钮监听
     */
    public void onClick(View view) {

        // Search opens only when a network is available; otherwise a diaHintCantGoin dialog is
        // shown and this screen stays.
        if (view == btnSearch) {//搜索按钮 
            if (!NetworkTool.hasNetwork(this)) {

                if (NetworkTool.hasNetwork(this)) {
                    diaHintCantGoin dia = new diaHintCantGoin(this, this,
                            diaHintCantGoin.RESTARTING, getString(R.string.restart));
                    dia.show();
                } else {
                    diaHintCantGoin dia = new diaHintCantGoin(this, this,
                            diaHintCantGoin.HINT, getString(R.string.cantgoinsoftgame));
                    dia.show();
                }

            } else {
                Intent intent = new Intent(this, ActSearch.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                // finish comes after startActivity so the new screen replaces this one, as with
                // the other two buttons.
                finish();
            }

        } else if (view == btnModel) {//机型按钮 
            Intent intent = new Intent(this, ActRomlist.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else if (view == btnManager) {
            Intent intent = new Intent(this, ActDownload.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the application's need2exit reports true, the screen closes as soon as it resumes
        // instead of staying shown.
        if (application.need2exit()) {
            finish();
        }
    }

}
