package com.baidu.padinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The list editor of a keymap's word list (fn 117). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class ListEditorActivityTest {
    private ImeService service;

    @After
    public void finishInput() {
        service.onFinishInput();
    }

    private void function(int fn) {
        service.keymapController.currentItem.setCode(fn);
        service.keymapController.onUpdate();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editedListIsSavedAndShownByTheKeymap() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        service = Start.startInput(field);
        // the handwriting keyboard carries a word list, as the options dialog switches to it
        service.inputState.setKey((byte) 37);
        function(121);
        assertArrayEquals(new String[] {"好的", "谢谢", "再见"}, service.softKeyboardView.nowMap.candidateWords);

        // the list's last entry, the plus (F117), hides the keyboard; once hidden the editor opens
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 440, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            service.softKeyboardView.layout(0, 0, 1280, service.softKeyboardView.getMeasuredHeight());
            service.softKeyboardView.draw(canvas);
        }
        // three rows show: a drag up scrolls the list to its end, then the third row is the plus
        int[][] drag = {{MotionEvent.ACTION_DOWN, 256}, {MotionEvent.ACTION_MOVE, 206}, {MotionEvent.ACTION_MOVE, 156},
                {MotionEvent.ACTION_UP, 156}, {MotionEvent.ACTION_DOWN, 256}, {MotionEvent.ACTION_UP, 256}};
        for (int[] touch : drag) {
            service.softKeyboardView.onTouchEvent(MotionEvent.obtain(0, 0, touch[0], 992, touch[1], 0));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            service.softKeyboardView.draw(canvas);
        }
        service.onWindowHidden();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ListEditorActivity.class.getName(), intent.getComponent().getClassName());
        // cancel closes an editor and leaves its text as it was
        Activity cancelled = Robolectric.buildActivity(ListEditorActivity.class, intent).setup().get();
        cancelled.findViewById(R.id.no).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals("好的\n谢谢\n再见", ((EditText) cancelled.findViewById(R.id.entry)).getText().toString());
        Activity editor = Robolectric.buildActivity(ListEditorActivity.class, intent).setup().get();
        EditText entry = editor.findViewById(R.id.entry);
        assertEquals("好的\n谢谢\n再见", entry.getText().toString());
        entry.setText("在吗\n好的");
        editor.findViewById(R.id.yes).performClick();

        // the keyboard comes back with the saved list
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface())
                .startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
        assertArrayEquals(new String[] {"在吗", "好的"}, service.softKeyboardView.nowMap.candidateWords);
    }
}
