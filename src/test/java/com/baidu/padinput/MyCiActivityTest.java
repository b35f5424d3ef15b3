package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.baidu.input.pref.ListItem;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreStartTest;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** My phrases: groups and phrases added, checked, renamed and deleted through the editor screens. */
@RunWith(RobolectricTestRunner.class)
public class MyCiActivityTest {
    private MyCiActivity activity;

    @Before
    public void setUp() {
        CoreStartTest.startSettings();
        // the app opens it with this key (PrefManager, key ci_edit)
        activity = Robolectric.buildActivity(MyCiActivity.class, new Intent().putExtra("key", 48424))
                .setup().get();
    }

    static void collect(View view, Class<?> type, ArrayList<View> out) {
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    static ArrayList<View> find(View root, Class<?> type) {
        ArrayList<View> out = new ArrayList<View>();
        collect(root, type, out);
        return out;
    }

    /** Fills the fields of the dialog on screen and presses its OK button. */
    static void fill(String... texts) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> edits = find(dialog.getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < texts.length; i++) {
            ((EditText) edits.get(i)).setText(texts[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String message() {
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void menu(int id) {
        Shadows.shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addCheckEditAndDeleteGroupsAndPhrases() {
        int before = AppState.engine.PlPhraseGPGetCount();
        menu(MyCiActivity.M_GROUP_ADD);
        fill("Work");
        assertEquals(before + 1, activity.groups.size());
        int row = activity.groups.size() - 1;
        assertEquals("Work", AppState.engine.PlPhraseGPGetInfo(row).split("\\|")[2]);

        // a second group of the same name, a name too long, a blank name
        menu(MyCiActivity.M_GROUP_ADD);
        fill("Work");
        assertEquals(MyCiActivity.MSGs[24], message());
        menu(MyCiActivity.M_GROUP_ADD);
        fill("abcdefghijk");
        assertEquals(MyCiActivity.MSGs[22], message());
        menu(MyCiActivity.M_GROUP_ADD);
        fill("  ");
        assertEquals(MyCiActivity.MSGs[23], message());

        // the group's switch is written to the engine at once
        ListItem item = (ListItem) find(activity.getWindow().getDecorView(), ListItem.class).get(row);
        ToggleButton check = (ToggleButton) find(item, ToggleButton.class).get(0);
        check.performClick();
        assertEquals(0, Integer.parseInt(AppState.engine.PlPhraseGPGetInfo(row).split("\\|")[0]) & 1);

        // open the group and add phrases
        item.performClick();
        menu(MyCiActivity.M_PHRASE_ADD);
        fill("GZ", "工作愉快");
        assertEquals(1, activity.phrases.size());
        ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals("gz=工作愉快", list.getAdapter().getItem(0));
        menu(MyCiActivity.M_PHRASE_ADD);
        fill("gz", "工作愉快");
        assertEquals(MyCiActivity.MSGs[21], message());
        menu(MyCiActivity.M_PHRASE_ADD);
        fill("g-z", "x");
        assertEquals(MyCiActivity.MSGs[16], message());
        menu(MyCiActivity.M_PHRASE_ADD);
        fill("gz", "");
        assertEquals(MyCiActivity.MSGs[17], message());

        // a tap edits the phrase, a long press deletes it
        list.performItemClick(list.getChildAt(0), 0, 0);
        fill("gzyk", "工作顺利");
        assertEquals("gzyk=工作顺利", list.getAdapter().getItem(0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(message().startsWith(MyCiActivity.MSGs[15]));
        fill();
        assertEquals(0, activity.phrases.size());

        // back to the groups; rename the group, then delete it
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        item = (ListItem) find(activity.getWindow().getDecorView(), ListItem.class).get(row);
        item.performLongClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        fill("Home");
        assertEquals("Home", AppState.engine.PlPhraseGPGetInfo(row).split("\\|")[2]);
        item = (ListItem) find(activity.getWindow().getDecorView(), ListItem.class).get(row);
        item.performLongClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(MyCiActivity.MSGs[14], message());
        fill();
        assertEquals(before, AppState.engine.PlPhraseGPGetCount());
    }
}
