package com.baidu.input.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.baidu.BackgroundTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.SecondPreferenceActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The word-list preferences: back up, restore, clean, import, export and reset, as the settings open them. */
@RunWith(RobolectricTestRunner.class)
public class CikuPrefTest {
    private Context context;

    @Before
    public void setUp() {
        // as ConfigActivity starts, before any of its sub-screens
        context = CoreStartTest.start();
        ResourceStrings.loadStrings(context, true, true);
        AppState.initEngine(context);
    }

    /** Opens the sub-screen of that type as PrefManager does and clicks the preference of that key. */
    static AbsCustPref click(int settype, String key) {
        Intent intent = new Intent().putExtra("settype", (byte) settype);
        PreferenceActivity screen = Robolectric.buildActivity(SecondPreferenceActivity.class, intent)
                .setup().get();
        AbsCustPref pref = (AbsCustPref) screen.findPreference(key);
        pref.onClick();
        finish();
        return pref;
    }

    /** Waits for the background jobs and delivers their UI posts. */
    static void finish() {
        long end = System.currentTimeMillis() + 10000;
        while (!BackgroundTask.isIdle() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        ShadowLooper.idleMainLooper();
    }

    static String message() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void backupRestoreAndCleanUserWords() {
        assertTrue(AppState.engine.PlPyAdd("你们好", 3));
        click(13, "BACKUPCK");
        String backup = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[5];
        assertTrue(new String(FileUtil.readFile(backup, false), java.nio.charset.StandardCharsets.UTF_16LE)
                .contains("你们好"));
        assertEquals(ResourceStrings.infoTexts[7] + ResourceStrings.infoTexts[9] + "\n"
                + ResourceStrings.infoTexts[8] + ResourceStrings.infoTexts[10], message());

        click(5, "CLEANCK");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finish();
        assertEquals(ResourceStrings.formatEntry((byte) 0, (byte) 3, 1), message());
        assertEquals(0, AppState.engine.PlGetCi(0, false));

        click(14, "RECOVECK");
        assertEquals(1, AppState.engine.PlGetCi(0, false));
        assertTrue(message().startsWith(ResourceStrings.infoTexts[7] + ResourceStrings.infoTexts[45]));
    }
}
