package com.baidu.util.account;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.BdussLoginTask;
import com.baidu.CaptchaTask;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.R;

/**
 * The registration form: phone number, user name and password. The button asks the server to send
 * a code to the phone (task 41); once sent, the form gives way to the code step (ActiveCodeView),
 * which registers with the code (task 42). A refusal shows the server's message, and the picture
 * code when the server asks for one.
 */
public class RegisterView extends LinearLayout implements View.OnClickListener,
        AccountListener, ListUiCallback {
    private final AccountActivity activity;
    private final LinearLayout background;
    private final View rootView;
    private NetworkTask task;
    /** The picture-code token the server sent with its last refusal. */
    private String token;
    /** The code step, once the code was sent. */
    private ActiveCodeView codeView;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (task == null && msg.what != 1) {
                return;
            }
            activity.closeProgress();
            String[] result = (String[]) msg.obj;
            if (msg.what == 1) {
                // The picture for the code arrived
                CaptchaTask.loading = false;
                if (CaptchaTask.sendUdp() != null) {
                    ((ImageView) rootView.findViewById(R.id.account_vcode_image))
                            .setImageDrawable(new BitmapDrawable(CaptchaTask.sendUdp()));
                }
                return;
            }
            task = null;
            if (result == null || result.length == 0) {
                activity.setNetworkError(AccountActivity.UNKNOWN_ERROR,
                        activity.getString(R.string.network_fail_link_failed));
            } else if (result[0].toLowerCase().equals("true")) {
                showCodeStep();
                return;
            } else {
                token = LoginView.showRefusal(activity, rootView, RegisterView.this, result);
            }
            activity.errorDisplay(false, 0);
        }
    };

    public RegisterView(AccountActivity activity, LinearLayout background) {
        super(activity);
        this.activity = activity;
        this.background = background;
        rootView = LayoutInflater.from(activity).inflate(R.layout.account_register, null);
        addView(rootView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        Button submit = (Button) rootView.findViewById(R.id.account_submit);
        submit.setText(ResourceStrings.extraTexts[9]);
        submit.setOnClickListener(this);
        rootView.findViewById(R.id.account_vcode_image).setOnClickListener(this);
    }

    /**
     * The name and password are saved as typed before the form goes (the settings show the name);
     * the name, password and phone are kept by the screen as they are sent, and the code step sends
     * them again with the code.
     */
    private void showCodeStep() {
        activity.saveInfo();
        activity.getUserName();
        activity.getPassWord();
        activity.getPhoneNumber();
        AccountActivity.setInputSmsActiveCode(false);
        activity.errorDisplay(true, 0);
        removeAllViews();
        codeView = new ActiveCodeView(activity, background);
        addView(codeView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void onClick(View v) {
        if (v.getId() == R.id.account_vcode_image) {
            if (token != null && !CaptchaTask.loading) {
                new CaptchaTask(this, token).start2();
            }
            return;
        }
        if (task != null) {
            return;
        }
        activity.errorDisplay(true, 0);
        if (!activity.checkInputInfo(true)) {
            return;
        }
        String vcodeStr = rootView.findViewById(R.id.account_vcode_layout).isShown() ? token : null;
        activity.buildProgress();
        task = new BdussLoginTask(this, (byte) 41,
                activity.getUrlParam(AccountActivity.NETWORK_TYPE_ACTIVE_CODE, vcodeStr));
        task.start2();
    }

    public void toUI(int type, String[] result) {
        handler.obtainMessage(type, result).sendToTarget();
    }

    public void onBack() {
        if (codeView != null) {
            codeView.onBack();
        }
        onDestory();
    }

    public void onDestory() {
        if (task != null) {
            task.setCancelled(true);
            task = null;
        }
        handler.removeMessages(1);
        handler.removeMessages(41);
        if (codeView != null) {
            codeView.onDestory();
        }
    }
}
