/*
 * Runs a CacheBuildTask behind a progress dialog and shows its result in an alert, unless the user
 * pressed the negative button first. Each click resets cancelled, and toUI checks it, so a result
 * that arrives after cancellation shows nothing.
 */
package com.baidu.input.pref;

import com.baidu.padinput.R;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.baidu.CacheBuildTask;
import com.baidu.UiCallback;
import com.baidu.input.pub.ResourceStrings;

/**
 * 启动后台导入任务, 完成后提示结果.
 */
public final class ImportNamePref extends AbsCustPref implements UiCallback {

    /** 保留自己调用的实例 */
    private CacheBuildTask task;

    /** 是否取消 */
    private boolean cancelled;

    public ImportNamePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        cancelable = true;
    }

    @Override
    protected void handleClick() {
        buildProgress((byte) 12, ResourceStrings.infoTexts[11]);
        task = new CacheBuildTask(this, (byte) 0, getContext());
        task.start();
        // Reset for each run so an earlier cancel does not hide this run's result.
        cancelled = false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // The flag is set before cancelling the task, so a late toUI is ignored.
            cancelled = true;
            // 本值可能为null,需要判断
            if (task != null) {
                task.cancel();
                task = null;
            }
        }
    }

    @Override
    public void toUI(int what, int result) {
        if (cancelled) {
            return;
        }

        // A positive result selects infoTexts[13]; zero or negative selects infoTexts[14].
        final int id = result > 0 ? 13 : 14;
        buildAlert((byte) 12, ResourceStrings.infoTexts[id],
                0, 0, R.string.dialog_ok);
    }

}
