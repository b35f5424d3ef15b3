package com.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ConfigActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The old user data found at the settings' start is moved into the engine and its files removed. */
@RunWith(RobolectricTestRunner.class)
public class UserDataExportTaskTest {
    @Test
    public void oldUserWordsAreMovedIntoTheEngine() {
        Context context = CoreStartTest.start();
        AppState.engine = null;
        String[] old = context.getResources().getStringArray(com.baidu.padinput.R.array.alt_labels);
        StringBuilder history = new StringBuilder("你们好\nwo'men'hao\t我们好\t3\tpy\n#");
        while (history.length() < 60000) {
            history.append("old history padding ");
        }
        FileUtil.writeFile(AppState.dataDir + old[0], history.toString().getBytes(StandardCharsets.UTF_8));
        FileUtil.writeFile(AppState.dataDir + old[1], "\n".getBytes(StandardCharsets.UTF_8));

        // the keyboard's menu opens the settings this way (ActivityLauncher target 2)
        Robolectric.buildActivity(ConfigActivity.class, new Intent().putExtra("checkimestate", false)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ResourceStrings.infoTexts[44], Shadows.shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, AppState.engine.PlGetCi(0, false));
        assertFalse(new File(AppState.dataDir + old[0]).exists());
        assertFalse(new File(AppState.dataDir + old[1]).exists());
        // asked once only
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
