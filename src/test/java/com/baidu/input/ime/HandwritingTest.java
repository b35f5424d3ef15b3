package com.baidu.input.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.baidu.input.ime.editor.MenuLogoViewTest;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.Start;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Handwriting on the writing pad of the handwriting keyboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.TABLET)
public class HandwritingTest {
    private ImeService service;

    @After
    public void finishInput() {
        service.onFinishInput();
    }

    private void stroke(int x0, int y0, int x1, int y1) {
        View pad = service.softKeyboardView;
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void strokesOnThePadAreRecognisedAndCommitted() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        service = Start.startInput(field);
        host.getWindowManager().addView(service.getWindow().getWindow().getDecorView(),
                new WindowManager.LayoutParams());
        // the options dialog's input modes: handwriting on the keys
        service.keymapController.currentItem.setCode(21);
        service.keymapController.onUpdate();
        ShadowLooper.idleMainLooper();
        Start.clickItem("Input mode");
        Start.clickItem("Writing-Pad");
        assertEquals(12, service.keyState.keymapIndex);
        MenuLogoViewTest.draw(service.softKeyboardView, 800);
        ShadowLooper.idleMainLooper();
        // two level strokes, one under the other: 二
        stroke(300, 150, 700, 152);
        stroke(250, 250, 750, 252);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the recogniser's best guess goes in, the others stay offered
        assertEquals('二', AppState.candChars[0]);
        assertTrue(AppState.candChars.length > 1);
        assertEquals("二", field.getText().toString());
        // the list beside the pad (its cells 77 high from y 54) offers the others: a tap on the
        // second puts it in place of the first
        MenuLogoViewTest.tap(service.softKeyboardView, 992, 54 + 77 + 38);
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(AppState.candChars[1]), field.getText().toString());
    }
}
