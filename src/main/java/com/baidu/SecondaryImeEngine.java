package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;

/**
 * Key handler of a QWERTY hardware keyboard. Shift is sticky: each release of a shift key steps
 * subMode from none (0) to shift (1) to caps lock (2) and back; a shift is used up by the next
 * key. A release of an ALT key makes the next key give its ALT character. Keys the key map does
 * not name go to the framework.
 */
public final class SecondaryImeEngine extends KeyHandler {
    private boolean altPending;

    public SecondaryImeEngine(ImeService ime) {
        super(ime);
    }

    @Override
    protected final boolean onKey(final int keyCode, final KeyEvent event) {
        int code;
        if (altPending && currentKey.kind > 0) {
            code = currentKey.kind;
        } else if (keyboardState.keyCode == 34) {
            code = currentKey.getCodeByType((byte) 7);
        } else {
            code = currentKey.getCodeByType((byte) 2);
        }
        altPending = false;
        if (code == 0) {
            return false;
        }
        keyResult.code = code;
        keyResult.selected = false;
        keyResult.kind = currentKeyCode;
        // A shift is used up by this key: the key gives its capital, and the keyboard state goes
        // back to lower case.
        if (subMode == 1 && code < 0x10000 && code != ' ') {
            subMode = 0;
            updateModifiers();
            keyResult.code = Character.toUpperCase(code);
        }
        return true;
    }

    @Override
    protected final boolean onSpecialKey(KeyEvent keyMsg) {
        if (keyMsg.getAction() == KeyEvent.ACTION_UP) {
            switch (keyMsg.getKeyCode()) {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    subMode = (byte) ((subMode + 1) % 3);
                    if (AppState.engine != null) {
                        updateModifiers();
                    }
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    altPending = !altPending;
                    break;
                case KeyEvent.KEYCODE_MENU:
                    // the release of the MENU press opens the options dialog
                    if (menuPending) {
                        menuPending = false;
                        keyResult.code = 0xF0000 | 21;
                        inputMode.onUpdate();
                    }
                    break;
            }
        }
        return true;
    }
}
