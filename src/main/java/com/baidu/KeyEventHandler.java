/*
 * Turns the current key press into a key result. It reads a code from the current key, splits it
 * into a module id (bits 16–23) and a 16-bit value, and picks an action from the keyboard group,
 * where the candidate view was clicked and several AppState flags. Digit keys '1'–'9' can replace
 * the module code with their plain character code. Module 0xF0000 values 1, 10, 11, 15 and 16 are
 * remapped further by state. The outcome goes into keyResult, and the method returns true on every
 * path.
 */
package com.baidu;

import android.view.KeyEvent;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;

public final class KeyEventHandler extends KeyHandler {

    public KeyEventHandler(ImeService ime) {
        super(ime);
    }

    @Override
    protected final boolean onKey(final int keyCode, final KeyEvent event) {

        // Code type 7 is read when the keyboard state's key code is 34; all other key codes read
        // type 2.
        int moduleCode = keyboardState.keyCode == 34 ?
                currentKey.getCodeByType((byte) 7) : currentKey.getCodeByType((byte) 2);
        // For example, 0xF0001 gives a module id of 0xF0000 (983040) and a keyValue of 1.
        final int moduleId = moduleCode & 0xff0000;

        int keyValue = moduleCode & 0xffff;

        int action;
        boolean debugFlag = false;

        if (moduleId > 0) {

            // In group 48 the plain character (type 0) decides: '1'–'9' always win, '0' wins only
            // outside quick list mode, and anything else keeps the full module code.
            if (this.keyboardState.group == 48) {
                keyValue = currentKey.getCodeByType((byte) 0);
                if (keyValue >= '1' && keyValue <= '9')
                    action = keyValue;
                else if (keyValue == '0' && !AppState.quickListMode)
                    action = keyValue;
                else
                    action = moduleCode;
            } else {
                // Outside group 48, digits replace the module code only when clickWhere is 2.
                if (CandidateView.clickWhere != 2) {
                    action = moduleCode;
                } else {
                    keyValue = currentKey.getCodeByType((byte) 0);
                    if (keyValue >= '1' && keyValue <= '9')
                        action = keyValue;
                    else
                        action = moduleCode;
                }
            }

        } else if (keyValue == 0) {
            // A code whose low 16 bits are zero passes through unchanged.
            action = moduleCode;
        } else {
            if (CandidateView.clickWhere != 2) {

                if (this.keyboardState.group == 48) {
                    action = currentKey.getCodeByType((byte) 0);
                } else {
                    action = moduleCode;
                    // The single & evaluates both sides, so buildCharSet(true) runs whenever this
                    // branch is reached; the flag needs entry 17 and kind to both be positive.
                    debugFlag = currentKey.buildCharSet(true)[17] > 0 & currentKey.kind > 0;
                }

            } else {
                keyValue = currentKey.getCodeByType((byte) 0);
                if (keyValue >= '1' && keyValue <= '9')
                    action = keyValue;
                else
                    action = moduleCode;
            }
        }

        // When the flag is set, kind goes into code with selected true, and the module remapping
        // below is skipped.
        if (debugFlag) {
            // the key reports its own value
            this.keyResult.selected = true;
            this.keyResult.code = currentKey.kind;
        } else {

            // Only module 0xF0000 is remapped. keyValue may by now hold the type-0 character
            // instead of the low 16 bits, when a group 48 or clickWhere 2 branch reassigned it.
            if (moduleId == 983040) {
                switch (keyValue) {

                    case 1:
                        // Value 1 is remapped only while keyEnabled[4] is true; otherwise the
                        // action chosen above stays.
                        if (AppState.keyEnabled[4]) {
                            switch (this.keyboardState.keyCode) {
                                case 33:
                                    // With key code 33, shuangPinMode and a pending message, the
                                    // key is reported as selected with its kind, and the method
                                    // returns early.
                                    if (ImeSettings.shuangPinMode && AppState.hasMessage) {
                                        this.keyResult.selected = true;
                                        this.keyResult.code = currentKey.kind;
                                        this.keyResult.kind = this.currentKeyCode;
                                        return true;
                                    }
                                    action = 39;
                                    break;
                                default:

                                    action = 39;
                                    break;
                                // The default label sits before case 35 but still only catches key
                                // codes other than 33 and 35.
                                case 35:
                                    if (AppState.isRegistered) {
                                        action = 42;
                                    } else {
                                        action = 122;
                                    }
                                    break;
                            }
                        }
                        break;
                    case 10:
                    case 11:
                    case 15:
                    case 16:
                        switch (this.keyboardState.group) {
                            case 16:

                                // Group 16 priority: subMode 0 first, then key code 17, then the
                                // keyEnabled pair; only keyEnabled[2] true with keyEnabled[4]
                                // false yields 983046 here.
                                if (this.keyboardState.subMode == 0) {
                                    action = 983046;
                                    break;
                                }

                                if (this.keyboardState.keyCode == 17) {
                                    action = 983050;
                                    break;
                                }

                                if (AppState.keyEnabled[2]) {
                                    if (AppState.keyEnabled[4]) {
                                        action = 983051;
                                    } else {
                                        action = 983046;
                                    }
                                } else {
                                    action = 983051;
                                }

                                break;

                            case 32:
                                if (AppState.keyEnabled[4]) {
                                    // The engine status is updated with the input mode, the
                                    // inverse of keyEnabled[5] and the special-mode state before
                                    // 983066 is chosen.
                                    AppState.engine.setStatus(AppState.inputMode,
                                            !AppState.keyEnabled[5], this.keyboardState.isSpecialMode());
                                    action = 983066;
                                } else {
                                    action = 983056;
                                }
                                break;
                            default:

                                action = 983055;

                        }

                        break;
                    default:

                }

            }

            // Every path that neither set the flag nor returned early ends here with the chosen
            // action.
            this.keyResult.code = action;
            this.keyResult.selected = false;
        }

        // Both remaining paths also record the current key code as kind.
        this.keyResult.kind = this.currentKeyCode;
        return true;
    }

}
