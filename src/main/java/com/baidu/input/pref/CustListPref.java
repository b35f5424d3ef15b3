/*
 * List preference base whose summary shows the chosen entry. The summary is refreshed when the
 * initial value is set and after a positive close. custFlag gates both refreshes. hasSelf lets a
 * subclass run doSelf after a confirmed choice.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustListPref extends ListPreference {
    protected boolean custFlag = true;
    protected String strDef;
    protected boolean hasSelf = false;

    public CustListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Subclass hook. It runs only after a positive close while custFlag and hasSelf are both true.
     */
    protected void doSelf() {
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && custFlag) {
            updateSummary();
            if (hasSelf) doSelf();
        }
    }

    @Override
    protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        if (custFlag) {
            updateSummary();
        }
    }

    private final void updateSummary() {
        CharSequence entry = getEntry();
        // When the value matches no entry, the summary falls back to the persisted string, with
        // strDef as its default.
        if (entry == null || entry.length() == 0) {
            entry = getPersistedString(strDef);
        }
        setSummary(entry);
    }
}
