/*
 * Asks for confirmation, then runs the engine's PlCleanCK with 1000 and shows its result in an
 * alert.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

public final class CleanCKPref extends AbsCustPref {
    public CleanCKPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void handleClick() {
        buildAlert((byte) 72, ResourceStrings.infoTexts[0], 2131165195, 2131165196, 0);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button starts the clean. The engine call runs on the calling thread
        // after the progress dialog is built.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            buildProgress((byte) 72, ResourceStrings.infoTexts[2]);
            int result;
            // Engine calls here lock AppState.engine, as other engine users do.
            synchronized (AppState.engine) {
                result = AppState.engine.PlCleanCK(1000);
            }
            // A positive result is formatted into entry (0, 3) as a count. Zero or less shows
            // infoTexts[1] instead.
            String msg = result <= 0 ? ResourceStrings.infoTexts[1] :
                    ResourceStrings.formatEntry((byte) 0, (byte) 3, result);
            buildAlert((byte) 72, msg, 0, 0, 2131165195);
        }
    }
}
