package com.baidu.padinput;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Text another activity leaves through AppState.setMessage reaches the field (job K17). */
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

    @Test
    public void textLeftByAnActivityIsCommittedWhenInputRestarts() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        field.setText("ab");
        field.setSelection(2);
        service = Start.startInput(field);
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
}
