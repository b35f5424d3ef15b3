/*
 * Shows a multi-choice dialog that edits one of two bit-flag bytes in AppState.usageStore, picked
 * by the fourth character of the preference key. handleClick reads the stored byte, turns its bit
 * groups into checkbox states in the shared checked array, and opens the dialog. The
 * three-argument onClick records each toggle in that array. On the positive button, the
 * two-argument onClick packs the checks back into a byte and stores it, then clears labels and
 * checked.
 */
package com.baidu.input.pref;

import com.baidu.padinput.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;

public final class HWRangePref extends AbsCustPref implements
        DialogInterface.OnMultiChoiceClickListener {

    /**
     * 候选范围选项list对话框 选项
     */
    private String[] labels;

    /**
     * 候选范围选项list对话框 各选项是否选中
     */
    private boolean[] checked;

    /**
     * 要设置的范围类型
     */
    private byte rangeMode;

    public HWRangePref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void handleClick() {
        // The digit at index 3 of the key selects the mode; for example, a fourth character of '2'
        // gives rangeMode 2. Only 1 and 2 are handled, so any other digit leaves items and checked
        // null.
        rangeMode = (byte) (getKey().charAt(3) - '0');
        // Indexes 0–4 hold option texts and index 5 holds the warning shown when nothing is
        // checked, so the array needs at least six entries.
        labels = FileUtil.loadStringArray(getContext(), "fw");
        String[] items = null;

        switch (rangeMode) {
        // 当前汉字
        case 1:
            byte hwMode = AppState.usageStore.getByte(24);
            items = new String[] { labels[0], labels[1], labels[2], labels[3],
                    labels[4] };
            checked = new boolean[items.length];
            checked[0] = (hwMode & 0x20) == 0x20;
            checked[1] = (hwMode & 0x40) == 0x40;
            // This option spans bits 1 and 2 and counts as checked only when both are set; for
            // example, hwMode 0x04 alone gives false.
            checked[2] = (hwMode & 6) == 6;
            checked[3] = (hwMode & 1) == 1;
            checked[4] = (hwMode & 8) == 8;
            break;

        // 汉字流
        case 2:
            hwMode = AppState.usageStore.getByte(25);
            // Mode 2 reuses labels 2–4 with the same bit meanings as the last three mode-1
            // options, but stored in byte 25.
            items = new String[] { labels[2], labels[3], labels[4] };
            checked = new boolean[items.length];
            checked[0] = (hwMode & 6) == 6;
            checked[1] = (hwMode & 1) == 1;
            checked[2] = (hwMode & 8) == 8;
            break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getTitle());
        // Passing checked both preselects the stored states and lets the multi-choice callback
        // write into the same array.
        builder.setMultiChoiceItems(items, checked, this);
        builder.setPositiveButton(R.string.dialog_ok, this);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        AppState.alertDialog = builder.create();
        AppState.alertDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 检测是否有选中项
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // checked is null when rangeMode was neither 1 nor 2, so there is nothing to save.
            if (checked == null) {
                return;
            }

            int i = 0;
            int len = checked.length;
            // Stops at the first checked option; i reaching len means every option is unchecked.
            for (; i < len && !checked[i]; ++i)
                ;

            if (i >= len) {
                // An all-clear selection is refused with the labels[5] alert, and the stored byte
                // is left unchanged.
                buildAlert((byte) 52, labels[5], 0, 0,
                        R.string.dialog_ok);
                return;
            }

            int hwSet;
            if (rangeMode == 1) {
                hwSet = 0;
                if (checked[0]) {
                    hwSet |= 0x20;
                }

                if (checked[1]) {
                    hwSet |= 0x40;
                }

                if (checked[2]) {
                    // Writes both bits (value 6), matching the read side that requires both.
                    hwSet |= (1 << 1) | (1 << 2);
                }

                if (checked[3]) {
                    hwSet |= 1;
                }

                if (checked[4]) {
                    hwSet |= 8;
                }

                // Example: options 0 and 3 checked give 0x20 | 1 = 0x21.
                AppState.usageStore.setByte(24, hwSet);
            } else {
                // Example: all three mode-2 options checked give 6 | 1 | 8 = 15.
                hwSet = 0;
                if (checked[0]) {
                    hwSet = 6;
                }

                if (checked[1]) {
                    hwSet |= 1;
                }

                if (checked[2]) {
                    hwSet |= 8;
                }
                AppState.usageStore.setByte(25, hwSet);
            }
        }

        labels = null;
        checked = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (checked != null) {
            checked[which] = isChecked;
        }
    }

}
