package com.baidu.input.pref;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.R;
import com.baidu.padinput.SubCfgActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The keymap file of the hardware keyboard, on a tablet with a keyboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi-keysexposed-qwerty")
public class FileListPrefTest {
    static final byte[] LAPTOP = "[GLO]\r\ncount=1\r\n[KEY1]\r\ncode=q\r\nhard_key=w\r\n".getBytes(StandardCharsets.UTF_8);
    File keymaps;

    /** A fresh process on a device whose SD card is the host's external storage. */
    @Before
    public void sdCard() throws Exception {
        com.baidu.padinput.FreshProcess.start();
        String sd = Environment.getExternalStorageDirectory().getPath();
        String[] labels = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.main_labels);
        labels[7] = labels[7].replace("/sdcard", sd);
        labels[8] = labels[8].replace("/sdcard", sd);
        ResourceStrings.mainLabels = labels;
        keymaps = new File(labels[8] + labels[11]);
    }

    @After
    public void noSdCard() throws Exception {
        com.baidu.padinput.FreshProcess.end();
        ResourceStrings.mainLabels = null;
    }

    static void choose(SubCfgActivity screen, FileListPref pref, String label) {
        pref.performClick(screen.getPreferenceScreen());
        int item = Arrays.asList(pref.getEntries()).indexOf(label);
        AlertDialog dialog = (AlertDialog) pref.getDialog();
        shadowOf(dialog).clickOnItem(item);
        // the list posts its dismissal to the dialog's window, which this host does not run
        dialog.dismiss();
        // the work starts half a second after the progress shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void chosenKeymapIsSavedAndTheKeyboardLoadsIt() throws Exception {
        SubCfgActivity screen = Robolectric.buildActivity(SubCfgActivity.class,
                new Intent().putExtra("settype", (byte) 3)).setup().get();
        FileListPref pref = (FileListPref) screen.findPreference("BDT4");
        assertTrue(pref.isEnabled());
        FileUtil.writeFile(keymaps + "/hardkey_laptop.ini", LAPTOP);
        FileUtil.writeFile(keymaps + "/hardkey_broken.ini", "no keys".getBytes(StandardCharsets.UTF_8));
        FileUtil.writeFile(keymaps + "/notes.txt", LAPTOP);
        // a name too short to hold the prefix is no key map
        FileUtil.writeFile(keymaps + "/a.ini", LAPTOP);
        pref.performClick(screen.getPreferenceScreen());
        assertEquals(Arrays.asList("Pad Input", "broken", "laptop"),
                Arrays.stream(pref.getEntries()).map(String::valueOf).sorted().toList());
        // the keyboard is up in a field
        ImeService service = Robolectric.buildService(ImeService.class).create().get();
        EditText field = new EditText(screen);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);

        AppState.reloadFlags = 0;
        choose(screen, pref, "laptop");
        assertArrayEquals(LAPTOP, FileUtil.readFile(AppState.dataDir + "hardkey", false));
        assertEquals(1, AppState.reloadFlags);
        assertEquals("laptop", PreferenceManager.getDefaultSharedPreferences(screen).getString("BDT4", null));
        assertEquals("laptop", pref.getSummary());

        // back in the field (Android finishes the input first), the keyboard reads the saved map
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
        assertTrue(service.imeCore.keyMap.hasEntries());
        assertEquals('q', service.imeCore.keyMap.getValue(1, (byte) 0, (byte) 0));
    }

    @Test
    public void aBrokenFileIsReportedAndTheDefaultEntryClearsTheChoice() {
        SubCfgActivity screen = Robolectric.buildActivity(SubCfgActivity.class,
                new Intent().putExtra("settype", (byte) 3)).setup().get();
        FileListPref pref = (FileListPref) screen.findPreference("BDT4");
        FileUtil.writeFile(keymaps + "/hardkey_broken.ini", "no keys".getBytes(StandardCharsets.UTF_8));
        FileUtil.writeFile(AppState.dataDir + "hardkey", LAPTOP);
        choose(screen, pref, "broken");
        assertEquals(keymaps + "/hardkey_broken.ini" + ResourceStrings.infoTexts[64],
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the saved map stays
        assertArrayEquals(LAPTOP, FileUtil.readFile(AppState.dataDir + "hardkey", false));

        AppState.reloadFlags = 0;
        choose(screen, pref, "Pad Input");
        assertEquals(2, AppState.reloadFlags & 2);
        com.baidu.input.ime.ImeSettings.loadSettings(screen, true);
        assertEquals(ResourceStrings.appName, com.baidu.input.ime.ImeSettings.bdt4);
    }
}
