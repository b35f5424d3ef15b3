package com.baidu.padinput;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.baidu.KeyPainter;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.ime.keymap.KeyMapController;
import com.baidu.input.pub.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Typing on the started keyboard: touches on the soft keys, candidates, commits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class TypingTest {
    private EditText field;
    private ImeService service;

    private void start() {
        // each test is a new process, as on a device, where the service ends with System.exit
        AppState.zoomLevel = 0;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(host);
        host.setContentView(field);
        field.requestFocus();
        service = Start.startInput(field);
    }

    /** Touches down and up at the middle of the first key whose code is the given one. */
    private void tap(int code) {
        KeyMapController keys = service.softKeyboardView.nowMap;
        for (KeyPainter key : keys.keys) {
            if (key != null && key.getCodeByType((byte) 2) == code) {
                touch(key.hitRect.centerX(), key.hitRect.centerY());
                return;
            }
        }
        throw new AssertionError("no key " + Integer.toHexString(code));
    }

    private void touch(int x, int y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            service.softKeyboardView.onTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) tap(c);
    }

    /** The candidates the bar shows, as one string. */
    private String candidates() {
        CandidateView2 bar = service.softKeyboardView.candHandler;
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < bar.itemCount; i++) shown.append(bar.candidates[i].value).append(' ');
        return shown.toString().trim();
    }

    /** Draws a frame of the keyboard, then taps candidate i of the strip it drew. */
    private void tapCandidate(int i) {
        service.softKeyboardView.layout(0, 0, 1280, service.softKeyboardView.getMeasuredHeight());
        service.softKeyboardView.draw(new Canvas(Bitmap.createBitmap(1280, 400, Bitmap.Config.ARGB_8888)));
        CandidateView2 bar = service.softKeyboardView.candHandler;
        for (int x = bar.viewRect.left; x < bar.viewRect.right; x++) {
            if (!bar.selectAtX(x) && bar.selectedIndex == i) {
                touch(x, bar.viewRect.centerY());
                return;
            }
        }
        throw new AssertionError("no candidate " + i);
    }

    @Test
    public void pinyinOnQwertyCommitsWithSpace() {
        start();
        type("nihao");
        assertEquals("ni'hao", ImeService.settingsManager.getComposedText());
        assertEquals("你好 你好吗 你 泥 尼", candidates());
        tap(0xF0000 | 38);
        assertEquals("你好", field.getText().toString());
    }

    @Test
    public void pinyinOnNineKeysCommitsTheTappedCandidate() {
        start();
        // the candidate bar's keymap chooser (KeymapChooser2) switches QWERTY to 9-key this way
        service.keymapController.onFunctionKey(3);
        service.keymapController.onUpdate();
        ShadowLooper.idleMainLooper();
        assertEquals(10, service.keyState.keymapIndex);
        type("64426");
        assertEquals("ni'hao", ImeService.settingsManager.getComposedText());
        tapCandidate(1);
        assertEquals("你好吗", field.getText().toString());
    }
}
