package com.baidu.util.account;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
 * The sign-in form: user name (or phone) and password, and the picture code when the server asks
 * for one. The button sends the login request (task 13); a refusal shows the server's message in
 * the screen's error line, a success goes to the screen, which stores the account and closes.
 */
public class LoginView extends LinearLayout implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AccountListener, ListUiCallback {
    private final AccountActivity activity;
    private final View rootView;
    private NetworkTask task;
    /** The picture-code token the server sent with its last refusal. */
    private String token;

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
                activity.toUI(13, result);
                return;
            } else {
                token = showRefusal(activity, rootView, LoginView.this, result);
            }
            activity.errorDisplay(false, 0);
        }
    };

    /**
     * Shows the server's refusal ("false|code|message|picture token") and, when it sent a picture
     * token, the picture-code field with its picture. Returns the token.
     */
    static String showRefusal(AccountActivity activity, View rootView, ListUiCallback view, String[] result) {
        int code = AccountActivity.UNKNOWN_ERROR;
        try {
            code = Integer.parseInt(result[1]);
        } catch (Exception e) {
        }
        activity.setNetworkError(code, result.length > 2 ? result[2]
                : ResourceStrings.extraTexts[16]);
        String token = result.length > 3 ? result[3] : null;
        if (token != null && token.length() > 0) {
            rootView.findViewById(R.id.account_vcode_layout).setVisibility(View.VISIBLE);
            CaptchaTask.loading = false;
            new CaptchaTask(view, token).start2();
        }
        return token;
    }

    public LoginView(AccountActivity activity, LinearLayout background) {
        super(activity);
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.account_login, null);
        addView(rootView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        Button submit = (Button) rootView.findViewById(R.id.account_submit);
        submit.setText(ResourceStrings.extraTexts[14]);
        submit.setOnClickListener(this);
        rootView.findViewById(R.id.account_vcode_image).setOnClickListener(this);
        CheckBox isPhone = (CheckBox) rootView.findViewById(R.id.account_isphone);
        isPhone.setText(ResourceStrings.extraTexts[10]);

        // The last input is offered again
        activity.loadInfo();
        if (AccountActivity.mUserName != null) {
            ((EditText) rootView.findViewById(R.id.account_input)).setText(AccountActivity.mUserName);
        }
        isPhone.setChecked(activity.mIsPhone);
        isPhone.setOnCheckedChangeListener(this);
    }

    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.setPhoneFlag(checked);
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
        if (!activity.checkInputInfo(activity.mIsPhone)) {
            return;
        }
        String vcodeStr = rootView.findViewById(R.id.account_vcode_layout).isShown() ? token : null;
        activity.buildProgress();
        task = new BdussLoginTask(this, (byte) 13,
                activity.getUrlParam(AccountActivity.NETWORK_TYPE_LOGIN, vcodeStr));
        task.start2();
    }

    public void toUI(int type, String[] result) {
        handler.obtainMessage(type, result).sendToTarget();
    }

    public void onBack() {
        onDestory();
    }

    public void onDestory() {
        if (task != null) {
            task.setCancelled(true);
            task = null;
        }
        handler.removeMessages(1);
        handler.removeMessages(13);
    }
}
