/*
 * On click, stores a digit taken from the preference key in AppState.cellHeight and launches
 * target 5 through ActivityLauncher.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;

public final class CiKuListPref extends AbsCustPref {
    public CiKuListPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void handleClick() {
        // The key's third character is read as a digit, so '3' minus 48 gives 3. The key must be
        // at least three characters long.
        AppState.cellHeight = (byte) (getKey().charAt(2) - 48);
        ActivityLauncher.launchTarget(getContext(), (byte) 5, null);
    }
}
