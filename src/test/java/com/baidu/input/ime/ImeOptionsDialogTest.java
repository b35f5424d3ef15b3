package com.baidu.input.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.baidu.KeyPainter;
import com.baidu.padinput.ConfigActivity;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.Start;
import com.baidu.padinput.TypingTest;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The options dialog of function keys 21 and 24. */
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
    public void inputModeItemSwitchesBackToPinyin() throws Exception {
        ImeService service = start();
        // the keyboard's window shows, so its held-key timer runs
        TypingTest.showWindow(service);
        // in English, holding the key that goes back to Chinese offers the options (fn 21): its
        // input modes; Pinyin loads the pinyin keyboard again
        service.inputState.handleKey((byte) 6);
        service.keyState.hasPrefix = true;
        service.run();
        assertEquals(6, service.keyState.keymapIndex);
        for (KeyPainter key : service.softKeyboardView.nowMap.keys) {
            if (key != null && key.getCodeByType((byte) 2) == (0xF0000 | 15)) {
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    long now = SystemClock.uptimeMillis();
                    service.softKeyboardView.onTouchEvent(
                            MotionEvent.obtain(now, now, action, key.hitRect.centerX(), key.hitRect.centerY(), 0));
                    ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
                }
            }
        }
        assertEquals(6, service.keyState.keymapIndex);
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
