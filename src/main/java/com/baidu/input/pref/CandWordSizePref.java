/*
 * Dialog preference that picks the candidate-word font size and previews it live. The size either
 * follows a stored value (flag 26 set, byte 28 divided by AppState.pixelScale) or is one of the
 * five FONTSIZE steps chosen with a seek bar, whose position is kept under byte 27. The checkbox
 * switches between the two sources. Stored values change only when the dialog closes with a
 * positive result.
 */
package com.baidu.input.pref;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.pub.AppState;

public final class CandWordSizePref extends DialogPreference
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Seek bar progress indexes this array, so it must stay within 0–4. For example, progress 2
     * gives 24.
     */
    public static final int[] FONTSIZE = {20, 22, 24, 26, 28};
    private TextView previewText;
    private CheckBox useSystemSizeBox;
    private SeekBar sizeSeekBar;
    private int fontSize;

    public CandWordSizePref(Context con, AttributeSet set) {
        super(con, set);
        setDialogLayoutResource(2130968577);
    }

    @Override
    protected final void onBindDialogView(View v) {
        super.onBindDialogView(v);
        previewText = (TextView) v.findViewById(2131361795);
        useSystemSizeBox = (CheckBox) v.findViewById(2131361799);
        sizeSeekBar = (SeekBar) v.findViewById(2131361796);
        useSystemSizeBox.setOnCheckedChangeListener(this);
        if (AppState.usageStore.isFlagSet(26)) {
            useSystemSizeBox.setChecked(true);
            sizeSeekBar.setEnabled(false);
            // The stored value under 28 is divided by AppState.pixelScale to get the preview size.
            fontSize = (int) (AppState.usageStore.getByte(28) / AppState.pixelScale);
            previewText.setTextSize(fontSize);
        } else {
            useSystemSizeBox.setChecked(false);
            sizeSeekBar.setEnabled(true);
            fontSize = FONTSIZE[sizeSeekBar.getProgress()];
            previewText.setTextSize(fontSize);
        }
        // The listener is attached before the stored position is restored. That way the restore
        // itself refreshes the preview through onProgressChanged when the value changes and the
        // bar is in use.
        sizeSeekBar.setOnSeekBarChangeListener(this);
        sizeSeekBar.setProgress(AppState.usageStore.getByte(27));
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean check) {
        if (check) {
            // While the checkbox is checked, the bar is disabled and the preview uses the scaled
            // stored size. Unchecking returns the preview to the bar's step.
            fontSize = (int) (AppState.usageStore.getByte(28) / AppState.pixelScale);
        } else {
            fontSize = FONTSIZE[sizeSeekBar.getProgress()];
        }
        sizeSeekBar.setEnabled(!check);
        previewText.setTextSize(fontSize);
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Writes flag 26 as 1 or 0 and the bar position under 27. Cancelling leaves both
            // stored values as they were.
            AppState.usageStore.setByte(26, useSystemSizeBox.isChecked() ? 1 : 0);
            AppState.usageStore.setByte(27, sizeSeekBar.getProgress());
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moving the bar does not change the preview while the stored size is in use.
        if (!useSystemSizeBox.isChecked()) {
            fontSize = FONTSIZE[progress];
            previewText.setTextSize(fontSize);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
