package com.baidu.padinput;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The shuangpin and digit maps: edited in two tabs, checked, saved, and the engine reloaded. */
@RunWith(RobolectricTestRunner.class)
public class SpEditActivityTest {
    @Before
    public void setUp() {
        CoreStartTest.startSettings();
    }

    /** Taps the row of the tab's list and types the key into the dialog. */
    private static void edit(SpEditActivity screen, int tab, int row, String key) {
        screen.getTabHost().setCurrentTab(tab);
        ListView list = (ListView) screen.getTabHost().getCurrentView();
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) MyCiActivityTest.find(dialog.getWindow().getDecorView(),
                android.widget.EditText.class).get(0)).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mapsAreEditedCheckedAndSaved() {
        // PrefManager opens the shuangpin map with key 2 (spedit2), the digit map with 6 (spedit6)
        ActivityController<SpEditActivity> controller = Robolectric.buildActivity(SpEditActivity.class,
                new Intent().putExtra("key", (byte) 2)).setup();
        SpEditActivity screen = controller.get();
        edit(screen, 0, 0, "p");
        edit(screen, 1, 1, "'");
        edit(screen, 0, 1, "'");
        String[] labels = FileUtil.loadStringArray(screen, "sp");
        assertEquals(labels[3], Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        controller.pause().stop().destroy();
        String[] map = FileUtil.readLines(AppState.dataDir + ResourceStrings.symbolFiles[10]);
        assertEquals("b=p", map[0]);
        assertEquals("p=p", map[1]);
        assertEquals("o='", map[25]);
        assertEquals(57, map.length);

        controller = Robolectric.buildActivity(SpEditActivity.class, new Intent().putExtra("key", (byte) 6)).setup();
        edit(controller.get(), 0, 0, "1");
        assertEquals(labels[4], Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        edit(controller.get(), 1, 0, "1");
        controller.pause().stop().destroy();
        assertEquals("a=1", FileUtil.readLines(AppState.dataDir + ResourceStrings.symbolFiles[11])[24]);
    }
}
