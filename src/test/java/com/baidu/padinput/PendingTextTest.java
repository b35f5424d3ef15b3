package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Text another activity leaves through AppState.setMessage reaches the field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.TABLET)
public class PendingTextTest {
    private ImeService service;

    @After
    public void finishInput() {
        service.onFinishInput();
    }

    /** Starts input again in the field, as Android does when the field's window comes back. */
    private void restart(EditText field) {
        EditorInfo info = new EditorInfo();
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        method.startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
        ShadowLooper.idleMainLooper();
    }

    /** As a multimedia popup item does: a placeholder space, the keyboard hidden, an activity. */
    private void leaveForActivity() {
        AppState.pendingType = service.fieldId;
        service.keymapController.commitString("\u3000");
        service.hideInput(true);
    }

    /** Starts input in a field that holds "ab", the cursor at its end. */
    private EditText startInAb() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        field.setText("ab");
        field.setSelection(2);
        service = Start.startInput(field);
        return field;
    }

    @Test
    public void textLeftByAnActivityIsCommittedWhenInputRestarts() {
        EditText field = startInAb();
        leaveForActivity();
        assertEquals("ab\u3000", field.getText().toString());
        // the QR screen's tables, then what it leaves for the keyboard
        ResourceStrings.extraLabels = FileUtil.loadStringArray(service, "multimedia");
        AppState.setMessage("http://qr.example/1", (byte) 45);
        restart(field);
        assertEquals("abhttp://qr.example/1", field.getText().toString());

        // "false" is what the activities leave when the user backs out: only the space goes
        leaveForActivity();
        AppState.setMessage("false", (byte) 0);
        restart(field);
        assertEquals("abhttp://qr.example/1", field.getText().toString());
    }

    /** Text whose placeholder is gone waits in a panel over the keyboard; a button is tapped. */
    private void tapPanelButton(EditText field, String button) throws Exception {
        AppState.pendingType = service.fieldId;
        AppState.setMessage("http://qr.example/2", (byte) 45);
        restart(field);
        // the keyboard draws and puts the panel up
        service.softKeyboardView.draw(new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        java.lang.reflect.Field f = popup.getContentView().getClass().getDeclaredField(button);
        f.setAccessible(true);
        Rect rect = (Rect) f.get(popup.getContentView());
        assertTrue(rect.toShortString(), new Rect(0, 0, popup.getWidth(), popup.getHeight()).contains(rect));
        long t = android.os.SystemClock.uptimeMillis();
        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void panelInsertsOrDiscardsTextThatFoundNoPlaceholder() throws Exception {
        EditText field = startInAb();
        ResourceStrings.extraLabels = FileUtil.loadStringArray(service, "multimedia");
        // the candidate bar's media slot the user pressed to leave for the activity
        AppState.displayRect = new Rect(1180, 0, 1230, 56);
        // "Discard" drops the text; "Insert" puts it at the cursor
        tapPanelButton(field, "rightButtonRect");
        assertNull(AppState.pendingTitle);
        assertEquals("ab", field.getText().toString());
        tapPanelButton(field, "leftButtonRect");
        assertEquals("abhttp://qr.example/2", field.getText().toString());
    }
}
