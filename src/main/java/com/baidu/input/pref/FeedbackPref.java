/*
 * Collects feedback in a dialog with phone, email and content fields, and sends them as a UTF-8
 * body through UploadTask. The reply comes back through toUI. labels is loaded from the "fb" array
 * when needed and set back to null after each reply, cancel or empty submission, so it is loaded
 * again on the next click. The dialog is built once and reused, so the network check made at first
 * build holds for every later click. Index roles: 0 title, 1, 2 and 8 hints, 3, 4 and 9 field
 * prefixes, 6 empty content, 5 and 7 reply messages.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.baidu.ListUiCallback;
import com.baidu.UploadTask;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

public final class FeedbackPref extends AbsCustPref implements ListUiCallback {
    private EditText emailEdit;
    private EditText contentEdit;
    private EditText phoneEdit;
    private String[] labels;
    private AlertDialog dialog;

    public FeedbackPref(Context con, AttributeSet attrs) {
        super(con, attrs);
        cancelable = true;
    }

    @Override
    protected final void handleClick() {
        Context con = getContext();
        // labels is null again after each round, so it is reloaded here.
        if (labels == null) {
            labels = FileUtil.loadStringArray(con, "fb");
        }
        // The dialog and its fields are cached. Later clicks only show it again, which is why the
        // fields are cleared after a submit.
        if (dialog == null) {
            AlertDialog.Builder banner = new AlertDialog.Builder(con);
            banner.setIcon(2130837630);
            banner.setTitle(labels[0]);
            DeviceInfo.initProxy(getContext());
            // With networkType 0 or lower, the dialog shows only labels[7] and offers no submit
            // button.
            if (AppState.networkType > 0) {
                phoneEdit = new EditText(con);
                phoneEdit.setTextSize(AppState.textSize);
                phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
                phoneEdit.setHint(labels[1]);
                contentEdit = new EditText(con);
                contentEdit.setTextSize(AppState.textSize);
                contentEdit.setGravity(Gravity.TOP);
                contentEdit.setHint(labels[2]);
                contentEdit.setLines(3);
                emailEdit = new EditText(con);
                emailEdit.setTextSize(AppState.textSize);
                emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailEdit.setHint(labels[8]);
                LinearLayout ll = new LinearLayout(con);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setPadding(AppState.margin, 0, AppState.margin, 0);
                ll.addView(phoneEdit);
                ll.addView(emailEdit);
                ll.addView(contentEdit);
                ScrollView sv = new ScrollView(con);
                sv.addView(ll);
                banner.setView(sv);
                // Only the positive button reaches onClick here; the negative one has no listener.
                banner.setPositiveButton(2131165195, this);
                banner.setNegativeButton(2131165196, null);
            } else {
                banner.setMessage(labels[7]);
                banner.setNeutralButton(2131165195, null);
            }
            dialog = banner.create();
        }
        // Publishing the dialog in AppState.alertDialog lets other preferences skip clicks while it
        // is shown.
        AppState.alertDialog = dialog;
        dialog.show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	super.onClick(dialog, which);
        // Cleared on any button, so other preferences accept clicks again.
        AppState.alertDialog = null;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (labels != null) {
                StringBuilder urlString = new StringBuilder();
                // Content is required. If the trimmed text is empty, labels[6] is shown and
                // nothing is sent.
                String value = contentEdit.getText().toString().trim();
                if (value == null || value.length() == 0) {
                    buildAlert((byte) 52, labels[6], 0, 0, 2131165195);
                    labels = null;
                    return; //提交为空
                } else {
                    buildProgress((byte) 52, ResourceStrings.infoTexts[28]);
                    // The body is labels[4] plus the content. Phone and email are appended only
                    // when non-empty, as "&" plus labels[3] or labels[9] plus the value. For
                    // content "hi" and only email "x", this gives labels[4]+"hi&"+labels[9]+"x".
                    urlString.append(labels[4]).append(value);
                }
                value = phoneEdit.getText().toString().trim();
                if (value != null && value.length() > 0) {
                    urlString.append('&').append(labels[3]).append(value);
                }
                value = emailEdit.getText().toString().trim();
                if (value != null && value.length() > 0) {
                    urlString.append('&').append(labels[9]).append(value);
                }
                try {
                    // Encoding and starting the task share one try. The fields below are cleared
                    // either way.
                    byte[] outBuf = urlString.toString().getBytes("UTF-8");
                    DeviceInfo.detectAppType(getContext());
                    mAbsLinkHandler = new UploadTask(this, outBuf);
                    mAbsLinkHandler.start2();
                } catch (Exception uee) {
                }
                phoneEdit.setText("");
                contentEdit.setText("");
                emailEdit.setText("");
            } else {
                labels = null;
            }
        } else {
            labels = null;
        }
    }

    @Override
    public final void toUI(int type, String[] str) {
        // A reply is handled only while labels is still loaded. A null or empty first entry shows
        // labels[7]; anything else shows labels[5]. The progress dialog is dismissed in both
        // cases.
        if (labels != null) {
            if (str == null || 0 == str.length || str[0] == null || str[0].equals("")) {
                buildAlert((byte) 52, labels[7], 0, 0, 2131165195);
            } else {
                buildAlert((byte) 52, labels[5], 0, 0, 2131165195);
            }
            labels = null;
        }
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }
}
