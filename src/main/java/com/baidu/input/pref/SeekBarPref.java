/*
 * Shows a preference row with a seek bar and a MarkView, and stores the bar position as the
 * preference's persisted int. setParam and setLabel set the range and labels that onBindView
 * copies to the MarkView on each bind, so they must be called before the row is shown. Every
 * change is persisted at once and raises the shared refresh flags. The static font fields copy the
 * title size and color of another preference so this row's first text view can match it.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.pub.AppState;

public final class SeekBarPref extends Preference implements SeekBar.OnSeekBarChangeListener {
    /**
     * -1 means the font info is not yet captured; getSubPreferenceFontInfo fills both fields once.
     */
    public static float sPrefTextSize = -1;
    public static int sPrefTextColor = -1;
    private int defaultProgress;
    private int max;
    private int add;
    private int start;
    private String leftLabel;
    private String rightLabel;
    /**
     * True until setLabel is called.
     */
    private boolean showMark = true;

    public SeekBarPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(2130968576);
    }

    public static void getSubPreferenceFontInfo(Preference v, float scale) {
        // Runs only while the color is still -1 and a preference is given, so later calls keep the
        // first values.
        if (sPrefTextColor == -1 && v != null) {
            TextView s = (TextView) (v.getView(null, null)).findViewById(android.R.id.title);
            // The size is divided by scale; 24 pixels at scale 1.5 gives 16, which onBindView
            // passes to setTextSize.
            sPrefTextSize = s.getTextSize() / scale;
            sPrefTextColor = s.getCurrentTextColor();
        }
    }

    @Override
    protected final void onBindView(View view) {

        super.onBindView(view);

        // The layout must have a text view at child 0 and, at child 1, a layout holding the
        // SeekBar and then the MarkView; otherwise these casts fail.
        TextView subView = (TextView) ((ViewGroup) view).getChildAt(0);
        subView.setTextSize(sPrefTextSize);
        subView.setTextColor(sPrefTextColor);

        LinearLayout layout = (LinearLayout) ((ViewGroup) view).getChildAt(1);
        SeekBar sb = (SeekBar) layout.getChildAt(0);
        sb.setMax(max);
        sb.setOnSeekBarChangeListener(this);
        // The listener is already set, so a change here may call onProgressChanged and persist the
        // value again.
        sb.setProgress(getPersistedInt(defaultProgress));
        MarkView infoView = (MarkView) layout.getChildAt(1);
        infoView.max = max;
        infoView.add = add;
        infoView.start = start;
        infoView.lLabel = leftLabel;
        infoView.rLabel = rightLabel;
        infoView.showMark = showMark;
        view.setPressed(true);

    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        // Keeps the XML default, or 0 when none is given, as the start position for an unset
        // preference.
        defaultProgress = a.getInt(index, 0);
        return super.onGetDefaultValue(a, index);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Persists on every step, including changes not made by the user.
        persistInt(progress);
        AppState.configDirty = true;
        AppState.needsRefresh = true;

        // Key CANDSIZE sets bit 1 of reloadFlags and SOFTH sets bit 4; other keys set neither.
        if (getKey().equals("CANDSIZE"))
        {
            AppState.reloadFlags |= 1;
        } else if (getKey().equals("SOFTH"))
        {
            AppState.reloadFlags |= 4;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Copied into the MarkView at the next bind; max also becomes the SeekBar's maximum.
     */
    public final void setParam(int st, int a, int m) {
        start = st;
        add = a;
        max = m;
    }

    public final void setLabel(String l, String r) {
        leftLabel = l;
        rightLabel = r;
        showMark = false;
    }
}
