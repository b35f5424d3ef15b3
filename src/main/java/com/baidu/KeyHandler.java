/*
 * Turns hardware key down and up events into key codes for the input mode, using keyMap to find
 * the soft key behind each key code. currentKey, downTime, pressed and skipNextUp carry state from
 * onKeyDown, including its auto-repeat calls, to the matching onKeyUp. A first down records the
 * time; a repeat more than 500 ms later sends the key's long-press code through applyMatch. A
 * short press is sent on the up through the subclass hook onKey. Codes are written into keyResult,
 * which is the input mode's currentItem, and then inputMode.onUpdate is called.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ime.CandidateItem;
import com.baidu.input.ime.CompositionEngine;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;

public abstract class KeyHandler {
  /**
   * Current pressed key, null means no key is pressed at present
   */
  protected KeyPainter currentKey;
  protected short currentKeyCode;

  /**
   * Set when DEL repeats while keyEnabled[4] holds; the next onKeyUp then only clears it.
   */
  private boolean skipNextUp;
  public KeyTable keyMap;
  protected CompositionEngine imeState;
  protected ImeKeyState keyboardState;
  protected CandidateItem keyResult;
  protected com.baidu.input.ime.KeyHandler inputMode;
  protected byte modeType;
  protected byte subMode;

  /**
   * 0 means no press is being timed; otherwise the time of the first down.
   */
  protected long downTime;
  protected long lastTime;

  public boolean menuPending = false;
  /**
   * Set once a long press of the current key has been handled
   */
  protected boolean pressed; // = false;

  protected boolean caretFlag = false;

  public KeyHandler(ImeService svc) {
    // keyResult below is inputMode.currentItem, so codes written to it are what onUpdate reads.
    inputMode = svc.keymapController;
    imeState = ImeService.settingsManager;
    if (svc != null) {
      keyboardState = svc.inputState;
      keyResult = inputMode.currentItem;
    }
    modeType = 0;
    subMode = 0;
    keyMap = new KeyTable();
  }

  public final void reset() {
    pressed = false;
    downTime = 0;
  }

  /**
   * Does nothing while AppState.engine is null.
   */
  public final void release(boolean pad) {
    if (AppState.engine != null) {
      keyboardState.commit(inputMode);
      AppState.engine.PlCleanKeyMap();
      if (pad)
        keyMap.applyKeyMap();
    }
  }

  /**
   * Returning false makes onKeyUp clear currentKey and report the event as unhandled.
   */
  protected boolean onKey(int keycode, KeyEvent msg) {
    return false;
  }

  /**
   * The default true makes unmapped keys unhandled: onKeyDown returns !true and onKeyUp returns
   * false.
   */
  protected boolean onSpecialKey(KeyEvent keyMsg) {
    return true;
  }

  /**
   * Sets the layout the keys are read with, as inputState.mode: 1 for a 12-key keyboard, 2 for
   * QWERTY. A field starts with no modifier held.
   */
  public final void setMode(boolean twelveKey) {
    modeType = (byte) (twelveKey ? 1 : 2);
    // getKeyType then returns 0 and updateModifiers takes its case-0 branch.
    subMode = 0;
  }

  public final byte getKeyType() {
    return subMode;
  }

  public final boolean onKeyDown(int keycode, KeyEvent keyMsg) {
    boolean result = true;
    // A long press was already sent, so later repeats only drop tracking and are consumed.
    if (pressed) {
      currentKey = null;
      currentKeyCode = 0;
      downTime = 0;
    } else if (AppState.hardKeyboardType == 1
        && keyboardState.group == 16
        && keyboardState.subMode == 0
        && keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9) {
      // Digits in this keyboard state are left unconsumed.
      result = false;
    } else if (downTime == 0) {
      pressed = false;
      downTime = System.currentTimeMillis();
      currentKey = keyMap.findEntry(keycode);
      // Captured right after the lookup that produced currentKey.
      currentKeyCode = keyMap.currentIndex;
      if (currentKey == null) {
        switch (keycode) {
          case KeyEvent.KEYCODE_DEL:
            keyResult.code = 983076;
            inputMode.onUpdate();
            break;
          case KeyEvent.KEYCODE_ALT_LEFT:
          case KeyEvent.KEYCODE_ALT_RIGHT:
          case KeyEvent.KEYCODE_SHIFT_LEFT:
          case KeyEvent.KEYCODE_SYM:
          case KeyEvent.KEYCODE_SHIFT_RIGHT:
            onSpecialKey(keyMsg);
            result = false;
            break;
          case KeyEvent.KEYCODE_MENU:
            menuPending = true;
            result = false;
            break;
          default:
            result = !onSpecialKey(keyMsg);
            break;
        }
      } else {
        // An unset kind is filled with the Alt character, which applyMatch prefers on a long
        // press.
        if (currentKey.kind == 0)
          currentKey.kind = keyMsg
              .getUnicodeChar(KeyEvent.META_ALT_ON);
      }
    } else if (currentKey == null) {
      if (keycode == KeyEvent.KEYCODE_DEL) {
        if (AppState.keyEnabled[4]) {
          skipNextUp = true;
          keyResult.code = 983076;
          inputMode.onUpdate();
        } else if (!skipNextUp) {
          keyResult.code = 983076;
          inputMode.onUpdate();
        }
      } else
        result = false;
    } else { // 如果按下超过半秒，改变为输入其符号。
      lastTime = System.currentTimeMillis();
      // Example: down at 1000 ms and a repeat at 1600 ms gives 1500 < 1600, a long press.
      if (downTime + 500L < lastTime) {
        applyMatch();
        // For this code or a modifier, tracking is reset so the next repeat starts fresh;
        // otherwise pressed makes later repeats and the up be absorbed.
        if (keyResult.code == 983061
            || keycode == KeyEvent.KEYCODE_ALT_LEFT
            || keycode == KeyEvent.KEYCODE_ALT_RIGHT
            || keycode == KeyEvent.KEYCODE_SHIFT_LEFT
            || keycode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
          pressed = false;
          downTime = 0;
          currentKey = null;
        } else {
          pressed = true;
        }
        inputMode.onUpdate();
      }
    }
    return result;
  }

  /**
   * subMode 0 gives key 17 with both flags off; 2 gives 18 with keyEnabled[2]; any other value
   * gives 18 with keyEnabled[1].
   */
  public final void updateModifiers() {
    switch (subMode) {
      case 0:
        keyboardState.setKey((byte) 17);
        AppState.keyEnabled[2] = false;
        AppState.keyEnabled[1] = false;
        break;
      case 2:
        keyboardState.setKey((byte) 18);
        AppState.keyEnabled[2] = true;
        AppState.keyEnabled[1] = false;
        break;
      default:
        keyboardState.setKey((byte) 18);
        AppState.keyEnabled[2] = false;
        AppState.keyEnabled[1] = true;
        break;
    }
    keyboardState.commit(inputMode);
  }

  public final boolean onKeyUp(int keycode, KeyEvent keyMsg) {
    boolean result = true;
    // Cleared first so the next down is timed anew in every branch.
    downTime = 0;
    if (skipNextUp) {
      skipNextUp = false;
    } else if (pressed) {
      currentKey = null;
      pressed = false;
    } else {
      // onSpecialKey runs only for an unmapped key.
      if (currentKey == null && onSpecialKey(keyMsg))
        result = false;
      else if(AppState.hardKeyboardType == 1
          && keyboardState.group == 16
          && keyboardState.subMode == 0
          && keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_9) {
      result = false;
    }else if (onKey(keycode, keyMsg)){
        currentKey = null;
        inputMode.onUpdate();
      }else {
        currentKey = null;
        result = false;
      }
    }
    return result;
  }

  /**
   * Prefers kind and falls back to the primary code; when both are 0, keyResult is left unchanged
   * and false is returned.
   */
  protected final boolean applyMatch() {
    int code = currentKey.kind;
    if (code == 0) {
      code = currentKey.getCodeByType((byte) 0);
    }
    if (code == 0) {
      return false;
    } else {
      keyResult.selected = false;
      keyResult.code = code;
      return true;
    }
  }
}
