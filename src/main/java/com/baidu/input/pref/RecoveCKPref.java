/*
 * Runs two file conversion tasks one after the other, then reports how each went. handleClick
 * shows progress and starts the first task with mode 1. When toUI gets type 1, it stores that
 * result and starts the second task with mode 2. Type 2 stores the second result and shows a
 * summary alert, so the sequence depends on each task calling back with its own type.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.FileConvertTask;
import com.baidu.UiCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

public final class RecoveCKPref extends AbsCustPref implements UiCallback {
    /**
     * Result reported by the first task; a value above 0 counts as success in the summary.
     */
    private int firstValue;
    private int secondValue;

    public RecoveCKPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Disabled unless AppState.isSdCardMounted.
        if (!AppState.isSdCardMounted) {
            setEnabled(false);
        }
    }

    @Override
    protected final void handleClick() {
        // The progress text is a shared prefix plus the first item's label.
        buildProgress((byte) 38, ResourceStrings.infoTexts[43] + ResourceStrings.infoTexts[7]);
        new FileConvertTask(this, (byte) 1,
            ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[5], false).start();
    }

    @Override
    public final void toUI(int type, int values) {
        switch (type) {
            case 1:
                firstValue = values;
                buildProgress((byte) 38, ResourceStrings.infoTexts[43] + ResourceStrings.infoTexts[8]);
                new FileConvertTask(this, (byte) 2,
                    ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[6], false).start();
                break;
            case 2:
                secondValue = values;
                StringBuffer buffer = new StringBuffer();
                buffer.append(ResourceStrings.infoTexts[7]);
                // Each summary line is the item's label plus a status text: a positive result
                // picks infoTexts[45], while zero or a negative result picks infoTexts[41].
                if (firstValue > 0) {
                    buffer.append(ResourceStrings.infoTexts[45]);
                } else {
                    buffer.append(ResourceStrings.infoTexts[41]);
                }
                buffer.append('\n');
                buffer.append(ResourceStrings.infoTexts[8]);
                if (secondValue > 0) {
                    buffer.append(ResourceStrings.infoTexts[45]);
                } else {
                    buffer.append(ResourceStrings.infoTexts[41]);
                }
                buildAlert((byte) 38, buffer.toString(), 0, 0, 2131165195);
                break;
        }
    }
}
