package com.baidu.input.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.baidu.KeyPainter;
import com.baidu.input.ime.editor.MenuLogoViewTest;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.Start;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Key feedback: the key preview, vibration as the settings ask, the composing bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.TABLET)
public class HintViewTest {
    private ImeService service;

    @After
    public void finishInput() {
        service.onFinishInput();
    }

    @Test
    public void pressedKeyShowsItsPreviewVibratesAndComposesInTheBar() throws Exception {
        // the settings screen stores the vibration level and marks the settings changed
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putInt("VIBRATE", 4).commit();
        AppState.configDirty = true;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        service = Start.startInput(field);
        host.getWindowManager().addView(service.getWindow().getWindow().getDecorView(),
                new WindowManager.LayoutParams());
        MenuLogoViewTest.draw(service.softKeyboardView, 800);
        KeyPainter q = service.softKeyboardView.nowMap.keys[1];
        long t = SystemClock.uptimeMillis();
        service.softKeyboardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                q.hitRect.centerX(), q.hitRect.centerY(), 0));
        ShadowLooper.idleMainLooper();
        Field hint = HintView.class.getDeclaredField("hintStr");
        hint.setAccessible(true);
        assertEquals("q", hint.get(service.keymapController.hintView));
        assertTrue(service.keymapController.hintView.isShown());
        // level 4 is 4 * 5 + 20 ms
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        service.softKeyboardView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP,
                q.hitRect.centerX(), q.hitRect.centerY(), 0));
        ShadowLooper.idleMainLooper();
        // the letter composes in the composing bar above the keys, not yet in the field
        assertTrue(service.keymapController.inputBar.isShown());
        assertTrue(service.keymapController.inputBar.getHeight() > 0);
        assertEquals("", field.getText().toString());
    }
}
