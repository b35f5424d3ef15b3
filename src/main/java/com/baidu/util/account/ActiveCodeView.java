/*
 * Account step where an SMS activation code is entered. The right button starts a BdussLoginTask
 * of type 42, the resend button one of type 41 using the token, and the left button a CaptchaTask
 * with the token. Each task reports back through toUI, which turns the result into a Message for
 * ActiveCodeHandler. state records the running request and drives the progress bars, and each new
 * task cancels the previous one first.
 */
package com.baidu.util.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.BdussLoginTask;
import com.baidu.CaptchaTask;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.R;

public class ActiveCodeView extends LinearLayout implements
        View.OnClickListener, AccountListener, ListUiCallback {
    /**
     * Set from resultData[3] in toUI. requestVerify needs it non-empty, and resend passes it to
     * getUrlParam.
     */
    private String token;

    /**
     * Code that toUI treats as a captcha reply; such replies are handled even while state is 0.
     */
    private final int typeCheck = 1;

    private final int typeVerify = 1;
    private final int typeSend = 2;
    private final int typeSubmit = 3;

    /**
     * Code for the expiry message posted 60000 ms after construction and after each resend.
     */
    private final int msgTimeout = 4;

    private final int msgCheckOk = 5;

    private final int msgPhoneSet = 6;
    private final int msgResend = 7;
    private final int msgClear = 7;

    /**
     * Receives every Message built by toUI plus the expiry message. onDestory sets it to null, and
     * after that toUI drops its results.
     */
    protected Handler mHandler = new ActiveCodeHandler(this);
    protected AccountActivity mContext;

    private Button resendButton;

    private Button submitButton;

    private EditText codeInput;

    private TextView phoneText;

    Bitmap bitmap;

    ViewGroup rootView;

    /**
     * 0 before any request, 1 while a submit runs, 2 while a resend or captcha runs.
     */
    byte state;

    /**
     * Current network task. cancelLinkHandler cancels and forgets it before a new one starts.
     */
    protected NetworkTask mAbsLinkHandler;

    public ActiveCodeView(Context ctx, View background) {
        super(ctx);

        // The context must be an AccountActivity, or this cast throws.
        mContext = (AccountActivity) ctx;

        rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.active_code, null);

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        addView(rootView, lp);

        resendButton = (Button) rootView.findViewById(R.id.active_code_resend_button);
        resendButton.setOnClickListener(this);
        resendButton.setEnabled(false);

        ((Button) rootView.findViewById(R.id.active_code_button_left)).setOnClickListener(this);

        Message expireMsg = new Message();
        expireMsg.what = msgTimeout;
        mHandler.sendMessageDelayed(expireMsg, 60000);

        submitButton = (Button) rootView.findViewById(R.id.active_code_button_right);
        submitButton.setOnClickListener(this);

        codeInput = (EditText) rootView.findViewById(R.id.active_code_input);
        // The visible-password variation shows the typed code in plain characters.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        phoneText = (TextView) rootView.findViewById(R.id.accountset_resend_text);
        phoneText.setText(ResourceStrings.extraTexts[15] + AccountActivity.mPhonwNumber);

        state = 0;
    }

    /**
     * Marks the running task cancelled and drops it; does nothing when no task is running.
     */
    private void cancelLinkHandler() {
        if (mAbsLinkHandler != null) {
            mAbsLinkHandler.setCancelled(true);
            mAbsLinkHandler = null;
        }
    }

    final void requestVerify() {
        // Skipped while the static CaptchaTask.loading flag is set or while no token has arrived,
        // and state stays unchanged in those cases.
        if (!CaptchaTask.loading) {
            if (token != null && !token.equals("")) {
                cancelLinkHandler();
                mAbsLinkHandler = new CaptchaTask(this, token);
                mAbsLinkHandler.start2();

                state = 2;
            }
        }

    }

    public void closeProgress() {
        ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.progress_verify);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onBack() {
        AccountActivity.setInputSmsActiveCode(true);
    }

    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.active_code_button_right == viewId) {
            // A second submit is ignored while one is already running.
            if (state == 1) {
                return;
            }

            cancelLinkHandler();

            mAbsLinkHandler = new BdussLoginTask(this, (byte) 42, mContext.getUrlParam(
                    (byte) 1, null));
            mAbsLinkHandler.start2();

            state = 1;
        } else if (R.id.active_code_resend_button == viewId) {
            if (state == 2) {
                return;
            }

            cancelLinkHandler();

            Message expireMsg = new Message();
            expireMsg.what = msgTimeout;
            // Any pending expiry is dropped first, so the minute restarts from this click.
            mHandler.removeMessages(msgTimeout);
            mHandler.sendMessageDelayed(expireMsg, 60000);

            resendButton.setText(ResourceStrings.extraTexts[11]);
            mAbsLinkHandler = new BdussLoginTask(this, (byte) 41, mContext.getUrlParam(
                    (byte) 2, token));
            mAbsLinkHandler.start2();

            state = 2;
        } else if (R.id.active_code_button_left == viewId) {
            requestVerify();
        }
        // The bars are refreshed after every click, including ignored ones.
        updateProgress();
    }

    @Override
    public final void onDestory() {
        cancelLinkHandler();
        // Only a live bitmap is recycled, and the reference is then dropped.
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            bitmap.recycle();
        }
        bitmap = null;

        if (mHandler != null) {
            // Removes codes 1 through msgClear (7), which covers every code that toUI and the
            // expiry message use.
            for (int i = 1; i <= msgClear; i += 1) {
                mHandler.removeMessages(i);
            }
            mHandler = null;
        }
    }

    public final void toUI(int errorCode, String[] resultData) {
        Message message = new Message();
        Bundle b = new Bundle();

        // Replies are handled only while a request is active, or when they are captcha replies;
        // any other reply is dropped.
        if (state != 0 || typeCheck == errorCode) {
            message.what = 1;

            // No data counts as a link failure: what is 1, or 2 for a captcha reply, with a
            // network-failure info text.
            if (resultData == null || (resultData.length == 0)) {
                if (typeCheck == errorCode) {
                    CaptchaTask.loading = false;
                    message.what = 2;
                }

                b.putString("info", mContext.getString(R.string.network_fail_link_failed));
            } else if (resultData != null && resultData[0].equals("true")) {
                if (typeCheck == errorCode) {
                    CaptchaTask.loading = false;
                    message.what = msgCheckOk;
                } else if (42 == errorCode) {
                    message.what = 3;
                    if (resultData.length >= 6) {
                        AccountActivity.setAccountInfo(resultData[1], resultData[2],
                                resultData[3], resultData[4], resultData[5]);
                    }
                } else if (41 == errorCode) {
                    message.what = msgResend;
                }
            } else {
                // A failure without a non-empty fourth field shows resultData[2] when there are at
                // least three elements, and a stock text otherwise.
                if (resultData.length < 4 || resultData[3] == null
                        || resultData[3].equals("")) {
                    if (resultData.length > 2) {
                        String text = resultData[2];
                        message.what = 1;
                        b.putString("info", text);
                    } else {
                        String text = ResourceStrings.extraTexts[16];
                        message.what = 1;
                        b.putString("info", text);
                    }
                } else if (resultData.length >= 4) {
                    // A non-empty fourth field becomes the token and is reported as msgPhoneSet
                    // (6), which lets requestVerify proceed.
                    String url = resultData[3];
                    token = url;
                    message.what = msgPhoneSet;
                }
            }

            message.setData(b);

            // After onDestory, mHandler is null and the message is discarded.
            if (mHandler != null) {
                mHandler.sendMessage(message);
            }
        }
    }

    public void updateProgress() {
        ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.progress_active);
        // The active bar is visible only during a submit (state 1), and the resend bar only while
        // state is 2.
        if ((bar != null) && (1 == state)) {
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
        }

        bar = (ProgressBar) rootView.findViewById(R.id.progress_resend);
        if ((bar != null) && ((2 == state) || (2 == state))) {
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
        }

    }
}
