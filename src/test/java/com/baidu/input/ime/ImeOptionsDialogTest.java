package com.baidu.input.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The options dialog of function keys 21 and 24 (job K10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class ImeOptionsDialogTest {
    private static ImeService start() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        return Start.startInput(field);
    }

    private static void function(ImeService service, int fn) {
        service.keymapController.currentItem.setCode(fn);
        service.keymapController.onUpdate();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void inputModeItemSwitchesBackToPinyin() {
        ImeService service = start();
        // in English, fn 21 offers the input modes; Pinyin loads the pinyin keyboard again
        service.inputState.handleKey((byte) 6);
        service.keyState.hasPrefix = true;
        service.run();
        assertEquals(6, service.keyState.keymapIndex);
        function(service, 21);
        Start.clickItem("Input mode");
        Start.clickItem("Pinyin");
        assertEquals(33, service.inputState.keyCode);
        assertEquals(11, service.keyState.keymapIndex);
    }

    @Test
    public void settingsItemOpensSettings() {
        ImeService service = start();
        function(service, 24);
        assertEquals(5, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        function(service, 21);
        Start.clickItem("Settings");
        assertEquals(ConfigActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
