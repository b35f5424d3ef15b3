package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.R;
import com.baidu.padinput.SubCfgActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Handwriting range, candidate text size and the seek bars of the settings. */
@RunWith(RobolectricTestRunner.class)
public class RangeAndSizePrefsTest {
    @org.junit.After
    public void leave() throws Exception {
        com.baidu.padinput.FreshProcess.end();
    }

    @Before
    public void freshProcess() throws Exception {
        com.baidu.padinput.FreshProcess.start();
    }

    static SubCfgActivity open(int type) {
        return Robolectric.buildActivity(SubCfgActivity.class, new Intent().putExtra("settype", (byte) type))
                .setup().get();
    }

    @Test
    public void handwritingRangeIsStoredForTheKeyboard() {
        SubCfgActivity screen = open(4);
        HWRangePref full = (HWRangePref) screen.findPreference("HWR1");
        full.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, dialog.getListView().getAdapter().getCount());
        assertEquals("Common characters", dialog.getListView().getAdapter().getItem(0));
        // untick all that are ticked, tick digits and punctuation
        AppState.usageStore.setByte(24, 0);
        full.performClick(screen.getPreferenceScreen());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(3);
        shadowOf(dialog).clickOnItem(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1 | 8, AppState.usageStore.getByte(24));
        ImeSettings.loadSettings(screen, true);
        assertEquals(9, ImeSettings.hwSize);

        // nothing ticked: nothing is stored and the user is told to choose
        HWRangePref box = (HWRangePref) screen.findPreference("HWR2");
        AppState.usageStore.setByte(25, 0);
        box.performClick(screen.getPreferenceScreen());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, AppState.usageStore.getByte(25));
        assertEquals("Choose at least one range",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void candidateSizePreviewsAndIsSavedOnOk() {
        // the keyboard has shown its candidates: their size is known
        open(2);
        AppState.usageStore.setByte(28, 24);
        SubCfgActivity screen = open(2);
        CandWordSizePref size = (CandWordSizePref) screen.findPreference("CANDWORDSIZE");
        assertTrue(size.isEnabled());
        size.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) size.getDialog();
        TextView preview = dialog.findViewById(R.id.cand_preview);
        SeekBar bar = dialog.findViewById(R.id.cand_size_seek);
        CheckBox system = dialog.findViewById(R.id.cand_system_size);
        // the system size is ticked at first: the bar is off and the preview shows that size
        assertTrue(system.isChecked());
        assertFalse(bar.isEnabled());
        assertEquals(24f, preview.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01);
        system.setChecked(false);
        bar.setProgress(4);
        assertEquals(28f, preview.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, AppState.usageStore.getByte(27));
        assertEquals(0, AppState.usageStore.getByte(26));

        // cancel keeps what was saved
        size.performClick(screen.getPreferenceScreen());
        dialog = (AlertDialog) size.getDialog();
        ((SeekBar) dialog.findViewById(R.id.cand_size_seek)).setProgress(1);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, AppState.usageStore.getByte(27));
    }

    @Test
    public void seekBarStoresItsPositionForTheKeyboard() {
        SubCfgActivity screen = open(2);
        SeekBarPref sound = (SeekBarPref) screen.findPreference("KEYWAV");
        ViewGroup row = (ViewGroup) sound.getView(null, new FrameLayout(screen));
        LinearLayout bars = (LinearLayout) row.getChildAt(1);
        MarkView marks = (MarkView) bars.getChildAt(1);
        assertEquals("Quiet", marks.lLabel);
        assertEquals("Loud", marks.rLabel);
        SeekBar bar = (SeekBar) bars.getChildAt(0);
        assertEquals(6, bar.getMax());
        AppState.configDirty = false;
        bar.setProgress(5);
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(screen).getInt("KEYWAV", 0));
        assertTrue(AppState.configDirty);
        ImeSettings.loadSettings(screen, true);
        assertEquals(5, ImeSettings.keyWav);

        // the candidate size bar asks the keyboard to reload (bit 1)
        SubCfgActivity hard = open(3);
        SeekBarPref cand = (SeekBarPref) hard.findPreference("CANDSIZE");
        AppState.reloadFlags = 0;
        SeekBar candBar = (SeekBar) ((LinearLayout) ((ViewGroup) cand.getView(null, new FrameLayout(hard)))
                .getChildAt(1)).getChildAt(0);
        candBar.setProgress(4);
        assertEquals(1, AppState.reloadFlags);
    }
}
