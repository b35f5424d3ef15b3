package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.FileUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The dictionary's words: listed, told apart as system or user words, deleted. */
@RunWith(RobolectricTestRunner.class)
public class CikuManActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = CoreStartTest.startSettings();
    }

    private static ListView open(Intent intent) {
        Activity screen = Robolectric.buildActivity(CikuManActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return ((CikuManActivity) screen).getListView();
    }

    /** Taps the row, checks the dialog's title and deletes the word. */
    private static void delete(ListView list, int row, int title) {
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(title), Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen the settings' word-list entry of that key opens; the word lists stay beneath it. */
    private static ListView entry(String key) {
        org.robolectric.android.controller.ActivityController<SecondPreferenceActivity> lists = Robolectric
                .buildActivity(SecondPreferenceActivity.class, new Intent().putExtra("settype", (byte) 15)).setup();
        SecondPreferenceActivity settings = lists.get();
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        lists.pause().stop();
        assertFalse(settings.isFinishing());
        return open(Shadows.shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void userWordsAreListedAndDeleted() {
        assertTrue(AppState.engine.PlPyAdd("你们好", 3));
        // the settings' word list entry CI0 opens the user words
        ListView list = entry("CI0");
        assertEquals(1, list.getCount());
        assertEquals("你们好", list.getAdapter().getItem(0));
        delete(list, 0, R.string.error_fatal);
        assertEquals(0, list.getCount());
        assertEquals(0, AppState.engine.PlGetCi(0, false));
    }

    @Test
    public void cellWordsAreSystemWordsAndStartOnlyWithTheKey() {
        String file = AppState.cacheDir + "food.cell";
        FileUtil.writeFile(file, "bipt\n#name Food\n#guid 5001\nmian'tiao\t面条\nmi'fan\t米饭\n"
                .getBytes(StandardCharsets.UTF_8));
        AppState.engine.installCell(file);
        // the entry CI1 opens the first installed cell
        ListView list = entry("CI1");
        assertEquals(2, list.getCount());
        delete(list, 0, R.string.error_failed);
        assertEquals(1, list.getCount());
        AppState.cellHeight = 0;

        CikuManActivity wrong = Robolectric.buildActivity(CikuManActivity.class,
                new Intent().putExtra("key", 1)).setup().get();
        assertTrue(wrong.isFinishing());
    }

}
