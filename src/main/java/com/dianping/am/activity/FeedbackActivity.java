/*
 * Screen where the user types feedback and a contact address and submits them with a confirm
 * button in the title bar. Tapping confirm runs the text check and packs the fields into a
 * name-value POST to the feedback endpoint, with this activity as request handler. A progress
 * dialog shows until the finish or failure callback dismisses it and shows a result dialog; on
 * success, pressing that dialog's button closes the screen. A headset-plug receiver registered in
 * onCreate raises the log level and may start the debug window when a headset is plugged in
 * shortly after the screen opens.
 */
package com.dianping.am.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dianping.am.R;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.app.NovaActivity;
import com.dianping.app.TitleBar;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.debug.DebugWindowService;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends NovaActivity implements RequestHandler<MApiRequest, MApiResponse> {
    private static final String URL = "http://api.example/addfeedback.yp";
    /**
     * feedback Edittext
     */
    private TextView mFeedback;


    /**
     * contact Edittext
     */
    private TextView mEmail;

    /**
     * 邮箱地址模板
     */
    private String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

    /**
     * send feedback request
     */
    private MApiRequest feeBackRequest;


    /**
     * Holds the debug state captured at creation. The receiver sets it true once it has started
     * the debug window, so any later plug returns early.
     */
    Boolean isDebug;
    /**
     * Creation time in milliseconds, used as the reference point for the receiver's 1 to 6 second
     * window.
     */
    long startMills;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle();
        setContentView(R.layout.activity_feedback);
        View view = findViewById(R.id.activity_feedback);
        mFeedback = (TextView) findViewById(R.id.fill_feedback);
        mEmail = (TextView) findViewById(R.id.email);
        // Touching the root makes it focusable and gives it focus, which draws focus away from the
        // text fields. Returning false lets the touch continue to normal handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                return false;
            }
        });
        isDebug = Environment.isDebug();
        IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        startMills = System.currentTimeMillis();
        this.registerReceiver(this.receiver, filter);
    }


    private void setTitle() {
        TitleBar titleBar = getTitleBar();
        titleBar.setTitle("意见反馈");
        TextView confirmBtn = (TextView) getLayoutInflater().inflate(R.layout.titlebar_right_text_btn, null);
        confirmBtn.setText("确定");
        titleBar.addRightViewItem(confirmBtn, "checked", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkFeedBack()) {

                    // mapiPost takes one flat array of alternating names and values, so this list
                    // is built in pairs, e.g. [content, <text>, email, <address>].
                    ArrayList<String> params = new ArrayList<String>();
                    params.add("content");
                    // The feedback is sent trimmed, while the contact field below is sent as
                    // typed.
                    params.add(mFeedback.getText().toString().trim());

                    params.add("email");
                    params.add(mEmail.getText().toString());

                    // Coordinates are added only when the location service has a fix, so the array
                    // has either four or eight entries.
                    if (locationService().hasLocation()) {
                        params.add("lat");
                        params.add(String.valueOf(location().offsetLatitude()));
                        params.add("lng");
                        params.add(String.valueOf(location().offsetLongitude()));

                    }
                    // This activity is passed as the handler, so the callbacks below receive the
                    // outcome of this request.
                    feeBackRequest = BasicMApiRequest.mapiPost(URL, params.toArray(new String[0]));
                    mapiService().exec(feeBackRequest, FeedbackActivity.this);
                    Log.d("debug_api", params.toString());

                    showProgressDialog("正在提交反馈...");
                    statisticsEvent("feedback", "feedback_submit", "", 0);
                }
            }
        });
    }

    /**
     * Returns false after showing an alert when the text is empty or only whitespace, and that
     * false stops the submit in the click handler.
     */
    private boolean checkFeedBack() {
        CharSequence message = mFeedback.getText();
        if (TextUtils.isEmpty(message.toString().trim())) {
            new AlertDialog.Builder(this).setTitle("请输入您的意见，谢谢！")
                    .setPositiveButton("确定", null).show();
            return false;
        }
        if (message.length() > 500) {
            showSimpleAlertDialog("您的意见超过了500个字", null);
        }
        return true;
    }


    private boolean checkEmail(String email) {
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(email);
        if (!m.matches()) {
            return false;
        }
        return true;
    }


    @Override
    public void onRequestStart(MApiRequest request) {

    }

    @Override
    public void onRequestProgress(MApiRequest request, int count,
                                  int total) {

    }

    @Override
    public void onRequestFinish(MApiRequest request,
                                MApiResponse response) {
        // Dismisses the progress dialog opened by the submit click, then shows the thank-you
        // dialog whose button finishes the screen.
        dismissDialog();
        new AlertDialog.Builder(this)
                .setTitle("您的意见已经提交，我们的工作人员会尽快处理，谢谢！")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                FeedbackActivity.this.finish();

                            }
                        }).show();
    }

    @Override
    public void onRequestFailed(MApiRequest request,
                                MApiResponse response) {
        // Failure also dismisses the progress dialog; the screen stays open so the user can try
        // again.
        dismissDialog();
        new AlertDialog.Builder(this).setTitle("发送失败，请检查网络")
                .setPositiveButton("确定", null).show();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"android.intent.action.HEADSET_PLUG".equals(action)) {
                return;
            }
            // Android's HEADSET_PLUG broadcast sends state 1 when a headset is plugged in and 0
            // when it is removed.
            boolean state = intent.getIntExtra("state", 0) == 1;
            // Acts only on a plug-in strictly between 1000 and 6000 ms after onCreate. For
            // example, a plug at 3000 ms passes and one at 7000 ms is ignored.
            if (state && System.currentTimeMillis() - startMills > 1000 && System.currentTimeMillis() - startMills < 6000) {
                // The log level changes on any plug inside the window, before the debug check.
                Log.LEVEL = 2;
                if (isDebug) {
                    return;
                }
                // Starts the window only if the environment reports debug now although the field
                // was false. The service is started with the application context.
                if (Environment.isDebug()) {
                    isDebug = true;
                    startService(new Intent(DPApplication.instance(), DebugWindowService.class));
                }
            }
        }
    };
}
