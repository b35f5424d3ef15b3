package com.baidu.util.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.CaptchaTask;
import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.R;

/**
 * Carries the results ActiveCodeView posts onto its views: 1 a message from the server, 2 the
 * picture failed to load, 3 registered, 4 the resend wait is over, 5 the picture arrived, 6 the
 * server asks for the picture code, 7 the code was sent again.
 */
class ActiveCodeHandler extends Handler {
    final ActiveCodeView view;

    ActiveCodeHandler(ActiveCodeView view) {
        this.view = view;
    }

    private void showInfo(Message msg) {
        String info = msg.getData().getString("info");
        if (info != null) {
            view.mContext.setNetworkError(AccountActivity.UNKNOWN_ERROR, info);
            view.mContext.errorDisplay(false, 0);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
        case 2:
            view.state = 0;
            view.closeProgress();
            view.updateProgress();
            showInfo(msg);
            break;
        case 3:
            // The account record is stored by toUI; the screen that asked gets the result.
            AccountActivity.setInputSmsActiveCode(true);
            Intent intent = new Intent();
            intent.putExtra("result", true);
            view.mContext.setResult(Activity.RESULT_OK, intent);
            view.mContext.finish();
            break;
        case 4:
            view.rootView.findViewById(R.id.active_code_resend_button).setEnabled(true);
            break;
        case 5:
            view.state = 0;
            view.closeProgress();
            view.updateProgress();
            view.bitmap = CaptchaTask.sendUdp();
            if (view.bitmap != null) {
                view.rootView.findViewById(R.id.active_code_button_left)
                        .setBackgroundDrawable(new BitmapDrawable(view.bitmap));
            }
            break;
        case 6:
            view.state = 0;
            view.updateProgress();
            view.rootView.findViewById(R.id.account_vcode_layout).setVisibility(View.VISIBLE);
            view.rootView.findViewById(R.id.progress_verify).setVisibility(View.VISIBLE);
            view.requestVerify();
            break;
        case 7:
            view.state = 0;
            view.updateProgress();
            view.rootView.findViewById(R.id.active_code_resend_button).setEnabled(false);
            view.mContext.errorDisplay(true, 0);
            break;
        default:
            break;
        }
    }
}
