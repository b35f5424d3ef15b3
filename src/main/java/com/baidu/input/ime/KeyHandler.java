package com.baidu.input.ime;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.baidu.NowMap;
import com.baidu.SkinManager;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.editor.KeymapChooser2;
import com.baidu.input.ime.editor.MMControlView;
import com.baidu.input.ime.editor.MenuLogoView;
import com.baidu.input.ime.editor.MultimediaPopupView;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.ime.keymap.KeyMapController;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.multimedia.voicerecognize.VoiceRecognizeController;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ImeApplication;
import com.baidu.padinput.ImeService;

public final class KeyHandler {
    private static final char[] symbolChars = {'\u0000', '一', '丨', '丿', '丶', 'ㄥ', '*'};

    private int cycleLength;
    private boolean hintVisible;
    public boolean hintPending;
    private int hintX, hintY;
    private PopupWindow barPopup;
    private String pendingQuery;
    private String wordBeforeCursor;
    private boolean inputDirty;
    private byte matchLen;
    private boolean pendingReset;

    public InputConnection inputConnection;
    public VoiceRecognizeController voiceController;
    public String pendingText;
    public CandidateView2 sublist;
    public HintView hintView;
    public boolean altPressed;
    public boolean keyMapActive;

    private QueryScheduler queryScheduler;
    private MenuLogoView menuLogo;
    private MultimediaPopupView multimediaPopup;
    private MMControlView mmControl;
    private ImeOptionsDialog optionsDialog;
    private int lastIconRes;
    private boolean inputActive;
    private short lastKeyCode;
    private byte cycleIndex;
    private int[] cycleCodes;

    public ImeService service;
    private SuggestionState suggestionState;
    public ImeKeyState keyState;
    private CompositionEngine composition;
    public InputBarView inputBar;
    private WordActionDialog wordActionDialog;
    public CandidateItem lastItem;
    public CandidateItem currentItem;

    public KeyHandler(ImeService svc) {
        service = svc;
        suggestionState = svc.keyState;
        keyState = svc.inputState;
        composition = ImeService.settingsManager;
        inputBar = new InputBarView(svc);
        wordActionDialog = WordActionDialog.getInstance(svc);
        lastItem = new CandidateItem();
        currentItem = new CandidateItem();
    }

    private final void dispatchKey() {
        String moreCandidate = null;
        int fnCode = 4;
        int fnKeyCode = 0;

        if (pendingReset) {
            pendingReset = false;
            lastItem.clear();
            currentItem.clear();

        } else {
            int flags = 0xFF0000 & currentItem.code;
            int currentCode = currentItem.code & 0xFFFF;

            // 记录用户的输入行为
            if (AppState.zoomLevel == 1) {
                if (AppState.usageStore.isFlagSet(1796)) {
                    ImeRecordCache.getInstance().appendKey(currentItem);
                }
                if (flags == 0 && AppState.usageStore.isFlagSet(1797)
                        && ((currentCode > 31 && currentCode < 48) || (currentCode > 57 && currentCode < 65)
                                || (currentCode > 90 && currentCode < 97) || (currentCode > 122))) {
                    WordCache.getInstance().addWord(String.valueOf((char) currentCode), suggestionState.anchor);
                }
            }

            if (AppState.usageStore.isFlagSet(1797) && AppState.zoomLevel == 1 && currentItem.state != 2) {
                int anchor = suggestionState.anchor;
                if (anchor > 0 && anchor <= 14) {
                    AppState.usageStore.incrementByte(anchor + 1776 - 1);
                }
            }

            if ((flags != 983040 || currentCode != 36) && flags != 917504) {
                composition.flushInput();
            }

            switch (flags) {
            case 65536:
                clearInputState();
                if (AppState.zoomLevel == 1 && AppState.usageStore.isFlagSet(1797)) {
                    WordCache.getInstance().addWord(currentItem.text, suggestionState.anchor);
                }
                commitString(currentItem.text);
                break;

            case 131072: {
                String keymapName = currentItem.text;
                if (keymapName != null) {
                    clearInputState();
                    SkinManager.setSourceName(keymapName.substring(2));
                    keyState.switchKey((byte) 53);
                    suggestionState.hasPrefix = true;
                }
                break;
            }

            case 393216:
                if (AppState.candChars != null) {
                    onCharInput(AppState.candChars[AppState.cursorPos], false);
                    service.candidateView.setStrings();
                }
                break;

            case 458752:
                dispatchCommit((CandidateItem) null);
                break;

            case 524288:
            case 917504: {
                boolean quickList = keyState.keyCode == 51;
                if (currentItem.dirty) {
                    composition.selectedText = null;
                    onFunctionKey(4);
                }
                if (AppState.lastCommitted.value != null) {
                    if (AppState.lastCommitted.index == -10) {
                        service.moreCandidateView.mDeleteDialog.dismissDialog();
                        service.moreCandidateView.mDeleteDialog.setSelection(null);
                        break;
                    }
                    if (quickList) {
                        commitSymbolPair(AppState.lastCommitted.value);
                        AppState.recentWords.record(AppState.lastCommitted.value);
                        AppState.lastCommitted.value = null;
                        break;
                    }
                    onCandidateClick(AppState.lastCommitted);
                }
                break;
            }

            case 589824: {
                boolean commitComposed = false;
                if (service.moreCandidateView.isShowing()) {
                    if (sublist.state == 3) {
                        String numInput = AppState.lastCommitted.value;
                        if (AppState.inputMode == 2) {
                            numInput = numInput.toUpperCase();
                        } else {
                            if (AppState.keyEnabled[1] && composition.isComposedEmpty()) {
                                numInput = numInput.toUpperCase();
                            }
                            if (keyState.keyCode == 18) {
                                keyState.setKey((byte) 17);
                            }
                        }
                        composition.appendText(numInput, numInput.length());
                        inputDirty = true;
                    }
                } else if (sublist.state == 3) {
                    String numInput = AppState.lastCommitted.value;
                    if (AppState.inputMode == 2) {
                        numInput = numInput.toUpperCase();
                    } else {
                        if (AppState.keyEnabled[1] && composition.isComposedEmpty()) {
                            numInput = numInput.toUpperCase();
                        }
                        if (keyState.keyCode == 18) {
                            clearShiftState();
                        }
                    }
                    composition.appendText(numInput, numInput.length());
                    inputDirty = true;
                }
                if (composition.getCurrentEntry() == null) {
                    if (service.moreCandidateView.isShowing()) {
                        switch (sublist.state) {
                        case 3:
                            if (composition.getComposedText().length() > 1) {
                                composition.candidateTotal = 0;
                                pendingQuery = "";
                                refreshUi();
                                composition.setCandidates(service.getResources().getStringArray(2131230721));
                                service.moreCandidateView.setListItems(composition.candidates);
                                sublist.state = 4;
                                if (keyState.locked) {
                                    service.moreCandidateView.resetSize();
                                }
                                break;
                            }
                            commitComposed = true;
                            break;

                        case 4:
                            if (AppState.isDebug) {
                                AppState.isDebug = false;
                                composition.setInput(composition.getComposedText().toLowerCase().toCharArray(), true);
                                composition.flushInput();
                            }
                            commitComposed = true;
                            break;
                        }
                    } else {
                        switch (sublist.state) {
                        case 3:
                            if (composition.getComposedText().length() > 1) {
                                composition.candidateTotal = 0;
                                pendingQuery = "";
                                refreshUi();
                                composition.setCandidates(service.getResources().getStringArray(2131230721));
                                if (AppState.zoomLevel == 2) {
                                    service.candidateView.setListItems(composition.candidates);
                                } else {
                                    service.softKeyboardView.setListItems(composition.candidates);
                                }
                                sublist.state = 4;
                                if (keyState.locked && service.moreCandidateView.isShowing()) {
                                    service.moreCandidateView.resetSize();
                                }
                                break;
                            }
                            commitComposed = true;
                            break;

                        case 4:
                            if (AppState.isDebug) {
                                AppState.isDebug = false;
                                composition.setInput(composition.getComposedText().toLowerCase().toCharArray(), true);
                                composition.flushInput();
                            }
                            commitComposed = true;
                            break;
                        }
                    }

                    if (commitComposed) {
                        String text = composition.getComposedText();
                        commitString(text);
                        insertSpaceAfterWord(text);
                        clearInputState();
                    }
                    break;
                }
                commitCandidate(null, (byte) 2);
                break;
            }

            case 655360:
                if (currentItem.dirty) {
                    onFunctionKey(4);
                }
                if (AppState.keyEnabled[4]) {
                    if (composition.candidateTotal > 0) {
                        int[] info;
                        synchronized (AppState.engine) {
                            info = AppState.engine.PlSelInfo(0);
                        }
                        if (composition.isAtEnd(info[1])) {
                            if (keyState.locked) {
                                AppState.lastCommitted.copy(service.moreCandidateView.getCurrentKeyMap().getTouchedString());
                            }
                            if (sublist != null) {
                                moreCandidate = sublist.getSelectedItem();
                                sublist.getSelectedIndex();
                                sublist.reset();
                            } else {
                                moreCandidate = null;
                            }
                            if (AppState.zoomLevel == 1 && AppState.usageStore.isFlagSet(1797)) {
                                WordCache.getInstance().addWord(AppState.lastCommitted.value, suggestionState.anchor);
                            }
                            onCandidateClick(AppState.lastCommitted);
                        } else if (sublist != null) {
                            sublist.reset();
                        }
                    } else if (sublist != null) {
                        sublist.reset();
                    }
                } else {
                    cancelSuggestion();
                    if (sublist != null) {
                        moreCandidate = sublist.getSelectedItem();
                        sublist.getSelectedIndex();
                        sublist.reset();
                    }
                }
                if (composition.candidateTotal > 0) {
                    clearInputState();
                }

                if (moreCandidate != null) {
                    if (moreCandidate.startsWith("Z+")) {
                        clearInputState();
                        SkinManager.setSourceName(moreCandidate.substring(2));
                        keyState.switchKey((byte) 53);
                        suggestionState.hasPrefix = true;
                        break;
                    }
                    if (moreCandidate.startsWith("F")) {
                        String keyText = moreCandidate.substring(1);
                        try {
                            fnKeyCode = Integer.parseInt(keyText);
                        } catch (Exception ignored) {
                        }
                        if (fnKeyCode > 0) {
                            onFunctionKey(fnKeyCode);
                        }
                        break;
                    }
                    commitSymbolPair(moreCandidate);
                }
                break;

            case 720896:
                dispatchCommit(currentItem);
                break;

            case 786432: {
                AppState.keyEnabled[9] = false;
                suggestionState.loading = false;
                KeyMapController.gestureKey = 0;
                if (keyState.keyCode == 37) {
                    service.softKeyboardView.nowMap.activeKeyIndex = 0;
                    AppState.keyEnabled[8] = false;
                }
                finishComposing();

                CharSequence textBeforeCursor = inputConnection.getTextBeforeCursor(63, 0);
                int beforeLen;
                if (textBeforeCursor != null && textBeforeCursor.length() > 0) {
                    beforeLen = textBeforeCursor.length();
                } else {
                    beforeLen = 0;
                }
                int wordStart;
                for (wordStart = beforeLen - 1; wordStart >= 0; wordStart--) {
                    char ch = textBeforeCursor.charAt(wordStart);
                    if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                        break;
                    }
                }
                wordStart++;
                if (beforeLen > wordStart) {
                    wordBeforeCursor = textBeforeCursor.subSequence(wordStart, beforeLen).toString();
                } else {
                    wordBeforeCursor = null;
                }

                keyState.sideKey = 3;
                int fnCount = AppState.candChars.length;
                if (keyState.groupHint == 3) {
                    composition.setCandidates((String[]) null);
                    composition.candidateTotal = AppState.candChars.length;
                    AppState.listKind = 4;
                    AppState.charComposing = true;
                    AppState.composingChar = AppState.candChars[0];
                    refreshUi();
                    break;
                }
                String[] fnStrings = new String[fnCount];
                for (int i = 0; i < fnCount; i++) {
                    fnStrings[i] = String.valueOf(AppState.candChars[i]);
                }
                composition.setCandidates(fnStrings);
                AppState.cursorPos = 0;
                if (sublist != null) {
                    sublist.setCurrentIndex(0);
                }
                onCharInput(AppState.candChars[0], true);
                break;
            }

            case 983040:
                onFunctionKey(!AppState.quickListMode || currentCode != 1 ? currentCode : fnCode);
                break;

            default:
                if (handleKeyInput(currentItem)) {
                    if (AppState.zoomLevel == 1 && keyState.group == 48) {
                        onFunctionKey(4);
                    }
                    break;
                }
                handleCharKey(currentItem.code);
                break;
            }

            currentItem.clear();
        }
    }

    private final void clearShiftState() {
        keyState.setKey((byte) 17);
        if (keyState.subMode == 0) {
            AppState.keyEnabled[1] = false;
        }

        if (AppState.zoomLevel == 1) {
            suggestionState.hasPrefix = true;
            service.scheduleRun(0);
        }
    }

    private final boolean isKeyAllowed() {
        boolean allowed = true;
        if (AppState.imeSkinConfig.skin.hintId <= 0) {
            if (lastItem.state != 6 && lastItem.state != 5 && lastItem.state != 7) {
                if (lastItem.state == 0 && AppState.imeSkinConfig.skin.hintIds[0] == 0) {
                    allowed = false;
                } else if (lastItem.state == 4 && AppState.imeSkinConfig.skin.hintIds[4] == 0) {
                    allowed = false;
                } else if (lastItem.state == 3 && AppState.imeSkinConfig.skin.hintIds[3] == 0) {
                    allowed = false;
                } else if (lastItem.state == 2 && AppState.imeSkinConfig.skin.hintIds[2] == 0) {
                    allowed = false;
                } else if (lastItem.state == 1 && AppState.imeSkinConfig.skin.hintIds[1] == 0) {
                    allowed = false;
                }
            } else {
                allowed = false;
            }
        }
        return allowed;
    }

    private final int getCursorPosition() {
        int cursorStart = 0;
        if (inputConnection != null) {
            ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
            if (extractedText != null) {
                cursorStart = extractedText.selectionStart;
            }
        }
        return cursorStart;
    }

    private final void commitChar(char ch) {
        setComposingText(String.valueOf(ch));
        inputActive = true;
        service.scheduleRun(1487);
    }

    private final void finishComposition(boolean clearComposing) {
        if (AppState.charComposing) {
            AppState.charComposing = false;
            if (clearComposing) {
                inputConnection.setComposingText("", 1);
            }
            finishComposing();
            clearInputState();
        }
    }

    private final void startPinyinLookup(boolean isRegisterMode, String compositionText) {
        if (isRegisterMode) {
            composition.selectedText = compositionText;
            synchronized (AppState.engine) {
                composition.candidateTotal = AppState.engine.PlPyGetTi(compositionText);
            }
        } else {
            composition.candidateTotal = 0;
        }

        if (AppState.contactMode) {
            composition.candidateTotal++;
        }
        if (composition.candidateTotal > 0) {
            AppState.listKind = 1;
            refreshUi();
            if (keyState.locked && service.moreCandidateView.isShowing()) {
                service.moreCandidateView.resetSize();
            }
        } else {
            clearInputState();
        }
    }

    private final boolean handleKeyInput(CandidateItem item) {
        boolean handled = true;

        if (item.selected) {
            if (keyState.group == 16) {
                commitCandidate(item, (byte) 2);
            } else {
                dispatchCommit(item);
            }
        } else {
            int code = item.code;

            if (code >= 48 && code <= 57) {
                if (AppState.zoomLevel == 2 && service.candidateView.handlerNumInput(code)) {
                    return handled;
                }
                if (AppState.keyEnabled[4]) {
                    handleSpecialKey(item);
                    return handled;
                }

            } else if (code >= 'a' && code <= 'z' || code >= 'A' && code <= 'Z') {
                if (keyState.group == 16) {
                    if (keyState.keyCode == 18) {
                        if (keyState.subMode == 0 && code >= 'a') {
                            code -= 32;
                            item.code = code;
                        }
                        if (!AppState.keyEnabled[2] && AppState.zoomLevel == 1 && !suggestionState.locked) {
                            clearShiftState();
                        }
                    }
                    if (keyState.subMode == 1) {
                        commitCandidate(item, (byte) 2);
                        return handled;
                    }
                } else {
                    if (AppState.zoomLevel != 2 || code > 'Z') {
                        dispatchCommit(item);
                        return handled;
                    }
                    keyState.sideKey = 0;
                }
            } else if (code == 39) {
                if (AppState.keyEnabled[4]) {
                    if (keyState.group == 16) {
                        commitCandidate(item, (byte) 2);
                        return handled;
                    }
                    if (keyState.keyCode == 35) {
                        item.code = 122;
                    }
                    dispatchCommit(item);
                    return handled;
                }

            } else if (code == 42) {
                if (keyState.keyCode == 35 && AppState.keyEnabled[4]) {
                    if (!AppState.isRegistered) {
                        item.code = 122;
                    }
                    dispatchCommit(item);
                    return handled;
                }

            } else if (code > 0 && code < 128 && handleSpecialKey(item)) {
                return handled;
            }

            if (AppState.zoomLevel == 1 && suggestionState.locked && currentItem.state == 2) {
                commitChar((char) item.code);
            } else {
                handled = false;
            }
        }
        return handled;
    }

    private final void commitSymbolPair(String str) {
        char prevChar = '\u0000';
        commitString(str);

        if (AppState.zoomLevel == 1 && AppState.usageStore.isFlagSet(1797)) {
            WordCache.getInstance().addWord(str, suggestionState.anchor);
        }

        if (str.length() == 2) {
            char first = str.charAt(0);
            char second = str.charAt(1);
            if (first + 1 == second || first == '{' || first == '<' || first == '[' || first == '｛' || first == '＜'
                    || first == '［') {
                CharSequence prevText = inputConnection.getTextBeforeCursor(1, 0);
                if ((prevText != null && prevText.length() > 0 ? prevText.charAt(0) : prevChar) == second) {
                    inputConnection.clearMetaKeyStates(2);
                    service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                }
            }
        }
    }

    private final boolean handleSpecialKey(CandidateItem item) {
        boolean handled = true;
        if (AppState.keyEnabled[4] && keyState.mode == 2) {
            switch (keyState.group) {
            case 16:
                if (keyState.subMode == 1) {
                    commitCandidate(item, (byte) 2);
                    return handled;
                }
                break;
            case 32:
                if (keyState.keyCode == 33 && !ImeSettings.shuangPinMode) {
                    commitCandidate(item, (byte) 1);
                    return handled;
                }
                break;
            }
        }
        return false;
    }

    private final void insertSpaceAfterWord(String commitStr) {
        if (ImeSettings.addSpace && !AppState.keyEnabled[30] && !AppState.keyEnabled[31] && commitStr != null
                && commitStr.length() > 1) {
            commitString(" ");
        }
    }

    private final boolean handleWordAssoc(String commitStr) {
        boolean shouldAssoc = true;
        if (AppState.zoomLevel == 1) {
            service.softKeyboardView.resetSubList();
        }

        if (AppState.keyEnabled[4] && commitStr != null) {
            commitString(commitStr);
        }

        switch (ImeSettings.wordAssoc) {
        case 1:
            AppState.keyEnabled[9] = AppState.keyEnabled[9] ? false : shouldAssoc;
            break;
        case 2:
            AppState.keyEnabled[9] = true;
            break;
        }
        return AppState.keyEnabled[9];
    }

    private final void commitWithSuggestion(String commitStr) {
        boolean assocEnabled = handleWordAssoc(commitStr);
        if (!AppState.contactMode && !assocEnabled) {
            clearInputState();
        } else {
            AppState.composingCount = 0;
            cancelQuery();
            pendingQuery = null;
            composition.clearAll();
            composition.setCandidates((String[]) null);
            composition.listType = 1;
            startPinyinLookup(assocEnabled, commitStr);
        }
    }

    private final void loadMatchChars(int index) {
        int[] result;
        synchronized (AppState.engine) {
            result = AppState.engine.PlMatchInfo(index);
        }
        if (result[0] > 0) {
            char[] chars = new char[result[0]];
            for (int i = 0; i < result[0]; i++) {
                chars[i] = (char) result[i + 2];
            }
            composition.setInput(chars, false);
        }
    }

    private final void setComposingText(String text) {
        if (inputConnection != null) {
            if (text != null && text.length() != 0) {
                inputConnection.setComposingText(text, 1);
            } else {
                inputConnection.setComposingText("", 1);
                inputConnection.finishComposingText();
            }
        }
    }

    private final boolean handleEditorKey(int code) {
        boolean handled = true;
        switch (code) {
        case 36:
            if (composition.undoLast()) {
                if (keyState.group == 16) {
                    commitCandidate(null, (byte) 2);
                    return handled;
                }
                if (keyState.group == 32) {
                    AppState.cursorPos = 0;
                    if (sublist != null) {
                        sublist.reset();
                    }
                    dispatchCommit((CandidateItem) null);
                }
                return handled;
            }
            if (AppState.hasTheme && !AppState.quickListMode) {
                if (suggestionState.canRedo) {
                    service.softKeyboardView.endHold();
                    pendingReset = true;
                }
                finishComposition(true);
                clearInputState();
                return handled;
            }
            if (keyState.locked) {
                finishComposition(true);
                clearInputState();
                return handled;
            }
            break;

        case 38:
            if (keyState.sideKey == 3 && AppState.charComposing) {
                if (keyState.groupHint == 3) {
                    onCandidateClick(AppState.lastCommitted);
                    if (currentItem.dirty) {
                        onFunctionKey(4);
                    }
                } else {
                    finishComposition(false);
                }
                if (keyState.locked) {
                    onFunctionKey(4);
                }
                return handled;
            }
            if (keyState.keyCode != 51) {
                if (AppState.zoomLevel != 2 && !ImeSettings.space2Lx) {
                    if (AppState.keyEnabled[4]) {
                        if (composition.candidateTotal > 0) {
                            onCandidateClick(AppState.lastCommitted);
                            if (currentItem.dirty) {
                                onFunctionKey(4);
                            }
                            return handled;
                        }
                        commitSuggestion();
                        return handled;
                    }
                    cancelSuggestion();
                    clearInputState();
                } else {
                    if (composition.candidateTotal > 0) {
                        onCandidateClick(AppState.lastCommitted);
                        if (currentItem.dirty) {
                            onFunctionKey(4);
                        }
                        return handled;
                    }
                    if (AppState.keyEnabled[4]) {
                        commitSuggestion();
                        return handled;
                    }
                    cancelSuggestion();
                    clearInputState();
                }
            }
            return false;

        case 39:
            if (keyState.sideKey == 3) {
                if (keyState.groupHint == 3) {
                    if (keyState.locked) {
                        AppState.lastCommitted.copy(service.moreCandidateView.getCurrentKeyMap().getTouchedString());
                    } else {
                        service.candidateView.copyFirstWord();
                    }
                    commitString(AppState.lastCommitted.value);
                } else {
                    finishComposition(false);
                }
                clearInputState();
                break;
            }

            if (AppState.keyEnabled[4]) {
                commitSuggestion();
                return handled;
            }

            if (keyState.keyCode != 51) {
                if (AppState.hasTheme) {
                    clearInputState();
                    break;
                }
                if (keyState.locked) {
                    clearInputState();
                }
            }
            break;

        case 40:
            if (!AppState.hasTheme && !AppState.keyEnabled[4]) {
                break;
            }
            commitString("");
            clearInputState();
            return handled;
        }
        return false;
    }

    private final void handleCharKey(int code) {
        boolean needReplace;
        if (AppState.keyEnabled[4]) {
            if (composition.candidateTotal <= 0) {
                return;
            }
            int oldIndex;
            if (keyState.group == 16) {
                oldIndex = composition.keyCount;
            } else {
                synchronized (AppState.engine) {
                    oldIndex = AppState.engine.PlSelInfo(0)[1];
                }
            }
            if (!composition.isAtEnd(oldIndex)) {
                return;
            }
            service.candidateView.submit(0);
            needReplace = true;
        } else {
            needReplace = AppState.charComposing || AppState.hasTheme || composition.candidateTotal > 0;
        }
        if (needReplace) {
            clearInputState();
        }
        String inputStr = String.valueOf((char) code);
        if (AppState.zoomLevel == 2 && keyState.group == 32) {
            commitSymbolPair(ResourceStrings.expandPrefix(inputStr));
        } else {
            commitString(inputStr);
        }
    }

    private final void sendArrowKey(int keyCode) {
        if (inputConnection != null) {
            if (!altPressed) {
                try {
                    ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                    CharSequence text = extractedText.text;

                    if (extractedText.selectionStart == 0) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || text == null) {
                            return;
                        }
                        if (text.length() == 0) {
                            return;
                        }
                    } else {
                        if (text == null) {
                            return;
                        }
                        if (extractedText.selectionEnd >= text.length()
                                && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            if (altPressed) {
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
            }
            service.sendDownUpKeyEvents(keyCode);
            if (altPressed) {
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
            }
        }
    }

    private final void updateCandidatePopup() {
        int yPos;

        if (AppState.zoomLevel == 2) {
            yPos = AppState.candidateHeight;
            if (!barPopup.isShowing() && service.candidateView.getWindowToken() != null) {
                barPopup.showAtLocation(service.candidateView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            }
        } else {
            yPos = service.softKeyboardView.getHeight();
            if (AppState.columnCount == 2) {
                yPos += AppState.candidateHeight;
            }
            if (!barPopup.isShowing() && service.softKeyboardView.getWindowToken() != null) {
                barPopup.showAtLocation(service.softKeyboardView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            }
        }
        barPopup.update(0, yPos, inputBar.getWidth(), inputBar.getHeight());
    }

    private final void commitSuggestion() {
        String commitStr = null;
        boolean committed;
        if (AppState.keyEnabled[11]) {
            if (sublist != null) {
                commitStr = sublist.getSelectedItem();
            }
            committed = composition.tryCommit(commitStr, true);
        } else {
            committed = false;
        }

        if (committed) {
            if (AppState.zoomLevel == 1 && AppState.usageStore.isFlagSet(1796)
                    && AppState.lastCommitted != null && AppState.lastCommitted.value != null) {
                ImeRecordCache.getInstance().appendWord(0, AppState.lastCommitted.value, true, (byte) 0);
            }
            commitString(keyState.keyCode == 33 ? AppState.lastCommitted.value : composition.getComposedText());
            clearInputState();
            if (keyState.locked) {
                onFunctionKey(4);
            }
        }
    }

    private final void handleLetterInput() {
        boolean showHintFlag = false;

        if (lastItem.code == 0) {
            showHint((String) null);
            pendingReset = false;

        } else {
            int flags = lastItem.code & 0xFF0000;
            int code = lastItem.code & 0xFFFF;

            if (suggestionState.locked) {
                if (!lastItem.locked) {
                    if (lastKeyCode == lastItem.kind) {
                        if (cycleLength > 1) {
                            service.scheduleRun(-1);
                            cycleIndex++;
                            if (cycleIndex >= cycleLength) {
                                cycleIndex = 0;
                            }
                        }

                    } else {
                        cancelSuggestion();
                        lastKeyCode = lastItem.kind;
                        char[] codes = service.softKeyboardView.nowMap.keys[lastKeyCode].buildCharSet(true);
                        cycleLength = codes[15];
                        cycleCodes = new int[cycleLength];
                        int startIndex = 0;
                        int count = 0;
                        for (int i = 0; i < 15; i++) {
                            // the sixth slot marks where cycling starts
                            if (i == 5) {
                                startIndex = count;
                            }
                            if (codes[i] != '\u0000') {
                                cycleCodes[count] = codes[i];
                                count++;
                            }
                        }
                        if (cycleLength > 1) {
                            cycleIndex = (byte) startIndex;
                        } else {
                            cycleIndex = 0;
                        }
                    }
                }

                if (cycleLength > 1) {
                    lastItem.code = cycleCodes[cycleIndex];
                    inputActive = false;
                    code = cycleCodes[cycleIndex];
                    flags = 0;
                }
            }

            if (suggestionState.hasCandidates && !inputActive && !lastItem.selected) {
                String hintStr;
                switch (flags) {
                case 0:
                    if (code == 0) {
                        hintStr = null;
                        break;
                    }
                    if (!isKeyAllowed()) {
                        hintStr = null;
                        break;
                    }
                    if (!isKeyAllowed()) {
                        hintStr = null;
                        break;
                    }
                    if (keyState.keyCode == 18 && code >= 'a' && code <= 'z') {
                        code = (char) (code - 32);
                    }
                    hintStr = String.valueOf((char) code);
                    showHintFlag = true;
                    break;
                case 65536:
                    hintStr = lastItem.text;
                    showHintFlag = true;
                    break;
                case 720896:
                    hintStr = String.valueOf(symbolChars[code & 0xF]);
                    showHintFlag = true;
                    break;
                default:
                    hintStr = null;
                    break;
                }

                if (showHintFlag) {
                    showHint(String.valueOf(hintStr));
                } else {
                    showHint((String) null);
                }
            } else {
                showHint((String) null);
            }
        }
    }

    public final void reset() {
        lastKeyCode = 0;
        cycleIndex = 0;
        lastIconRes = 0;
    }

    public final void onCharInput(char ch, boolean removePrefix) {
        if (ch > '\u0000' && ch < '\u0080') {
            if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
                int prefixLen = wordBeforeCursor != null && wordBeforeCursor.length() != 0 ? wordBeforeCursor.length() : 0;

                byte i;
                for (i = 0; i < prefixLen; i++) {
                    composition.keyCodes[i] = (byte) wordBeforeCursor.charAt(i);
                    if (composition.keyCodes[i] >= 'A' && composition.keyCodes[i] <= 'Z') {
                        composition.keyCodes[i] += 32;
                    }
                }

                composition.keyCodes[i] = (byte) ch;
                if (composition.keyCodes[i] >= 'A' && composition.keyCodes[i] <= 'Z') {
                    composition.keyCodes[i] += 32;
                }

                i++;
                composition.keyCodes[i] = 0;
                composition.keyCount = i;
                composition.resetToInitial();
            } else if (ch >= '0' && ch <= '9') {
                composition.candidateTotal = AppState.digitList.length;
                AppState.listKind = 3;
            } else {
                composition.selectedText = null;
                composition.candidateTotal = 0;
                AppState.listKind = 0;
            }
            composition.selectedText = null;
        } else if (ImeSettings.wordAssoc == 0) {
            AppState.listKind = 2;
            composition.candidateTotal = AppState.symbolList.length;
        } else {
            AppState.listKind = 1;
            composition.listType = 1;
            composition.resetKeys();
            composition.selectedText = String.valueOf(ch);
            synchronized (AppState.engine) {
                composition.candidateTotal = AppState.engine.PlPyGetTi(composition.selectedText);
            }
        }

        AppState.composingChar = ch;
        AppState.charComposing = ch != '\u0000';
        if (removePrefix) {
            refreshUi();
        } else {
            setComposingText(String.valueOf(ch));
        }
    }

    public final void onFunctionKey(int fnKey) {
        String nextStr = null;
        boolean state = false;
        boolean flag = true;
        if (AppState.zoomLevel == 1) {
            if (AppState.usageStore.isFlagSet(1797)) {
                AppState.usageStore.setByte(suggestionState.anchor, fnKey);
                if (fnKey == 22) {
                    AppState.usageStore.incrementInt(1948);
                } else if (fnKey == 23) {
                    AppState.usageStore.incrementInt(1952);
                }
            }

            if (AppState.usageStore.isFlagSet(1796)) {
                if (fnKey == 36) {
                    if (pendingQuery == null || pendingQuery.length() <= 1) {
                        ImeRecordCache.getInstance().clearBuffer();
                    }
                } else if (fnKey != 15 && fnKey != 16) {
                    ImeRecordCache.getInstance().appendCode(fnKey);
                } else {
                    ImeRecordCache.getInstance().clearBuffer();
                }
            }
        }

        switch (fnKey) {
        case 1:
        case 7:
            if (!AppState.keyEnabled[4]) {
                if (AppState.zoomLevel == 1) {
                    NowMap curMap = service.softKeyboardView.nowMap.skinData;
                    if (curMap == null) {
                        break;
                    }
                    nextStr = curMap.listText;
                    if (AppState.zoomLevel == 1 && (nextStr == null || nextStr.equals(""))) {
                        break;
                    }
                }
                clearInputState();
                composition.listType = 6;
                composition.loadCandidateList();
                if (fnKey == 7) {
                    AppState.cursorPos = 3;
                } else {
                    AppState.cursorPos = 0;
                }
                if (AppState.zoomLevel == 2) {
                    keyState.switchKey((byte) 51);
                    AppState.quickListMode = true;
                    composition.switchToNextList();
                    service.updateCandidateHandler();
                    refreshUi();
                    sublist.setCurrentIndex(AppState.cursorPos);
                    break;
                }
                if (keyState.group == 48) {
                    keyState.setKey(keyState.lastCode);
                    suggestionState.hasPrefix = true;
                }
                keyState.suspended = true;
                keyState.locked = false;
                suggestionState.ready = true;
                suggestionState.halfWidth = false;
                pendingText = nextStr;
            }
            break;
        case 3:
            if (keyState.isPassable()) {
                if (keyState.mode == 2) {
                    keyState.mode = 1;
                } else {
                    keyState.mode = 2;
                }
                byte pendingKey = KeymapCycle.getPendingKey();
                byte nextKey;
                if (pendingKey == 0) {
                    nextKey = KeymapCycle.mapKey(KeymapCycle.getCurrentKey());
                    KeymapCycle.selectKey(nextKey);
                } else {
                    nextKey = KeymapCycle.mapKey(pendingKey);
                    KeymapCycle.setPendingKey(nextKey);
                }
                keyState.handleKey(nextKey);
                if (suggestionState.index != 0) {
                    service.softKeyboardView.startKeymapAni(suggestionState.index);
                    suggestionState.index = 0;
                } else {
                    service.softKeyboardView.startKeymapAni(1);
                }
                service.softKeyboardView.setSwitchKeymapFlag(true, nextKey);
                clearInputState();
                suggestionState.hasPrefix = true;
            }
            break;
        case 4:
            switch (keyState.group) {
            case 16:
                if (keyState.locked) {
                    keyState.locked = false;
                    keyState.suspended = false;
                    service.softKeyboardView.update();
                    suggestionState.halfWidth = true;
                    suggestionState.hasPrefix = true;
                }
                break;
            case 32:
                if (keyState.locked) {
                    keyState.locked = false;
                    keyState.suspended = false;
                    composition.buildKeyCodes(keyState.keyCode);
                    AppState.engine.setStatus(AppState.inputMode, false, keyState.isSpecialMode());
                    if (composition.keyCount > 0) {
                        AppState.cursorPos = 0;
                        dispatchCommit((CandidateItem) null);
                    } else if (keyState.sideKey == 3) {
                        AppState.cursorPos = sublist.getSelectedIndex();
                    } else if (composition.selectedText != null && (composition.selectedText.charAt(0) & 0xFF00) != 0) {
                        synchronized (AppState.engine) {
                            composition.candidateTotal = AppState.engine.PlPyGetTi(composition.selectedText);
                        }
                        if (AppState.contactMode) {
                            composition.candidateTotal++;
                        }
                        AppState.listKind = 1;
                    }
                    suggestionState.halfWidth = true;
                    suggestionState.hasPrefix = true;
                }
                break;
            default:
                composition.setCandidates((String[]) null);
                composition.candidateTotal = 0;
                composition.listType = 0;
                if (keyState.lastCode == 18) {
                    keyState.lastCode = 17;
                }
                keyState.setKey(keyState.lastCode);
                if (AppState.quickListMode) {
                    clearInputState();
                    service.updateCandidateHandler();
                } else {
                    suggestionState.halfWidth = true;
                    suggestionState.hasPrefix = true;
                }
                keyState.locked = false;
                keyState.suspended = false;
                break;
            }
            break;
        case 6:
            if (!AppState.keyEnabled[4]) {
                keyState.switchKey((byte) 49);
                clearInputState();
                suggestionState.hasPrefix = true;
            }
            break;
        case 8:
            altPressed = false;
            service.hideInput(true);
            break;
        case 9:
            if (!keyState.locked) {
                NowMap curMap = service.softKeyboardView.nowMap.skinData;
                if (curMap != null) {
                    String panelText = curMap.panelText;
                    if (panelText != null && !panelText.equals("")) {
                        if (AppState.keyEnabled[9]) {
                            composition.setCandidates((String[]) null);
                        }
                        pendingText = panelText;
                        suggestionState.ready = true;
                        suggestionState.halfWidth = false;
                        keyState.locked = true;
                        keyState.suspended = false;
                    }
                }
            }
            break;
        case 10:
        case 11:
            if (fnKey == 10) {
                if (keyState.keyCode == 17) {
                    keyState.setKey((byte) 18);
                    AppState.keyEnabled[2] = false;
                    AppState.keyEnabled[1] = true;
                } else {
                    keyState.setKey((byte) 17);
                    AppState.keyEnabled[2] = false;
                    AppState.keyEnabled[1] = false;
                }
            } else if (keyState.keyCode == 18 && AppState.keyEnabled[2]) {
                keyState.setKey((byte) 17);
                AppState.keyEnabled[1] = false;
                AppState.keyEnabled[2] = false;
            } else {
                keyState.setKey((byte) 18);
                AppState.keyEnabled[1] = false;
                AppState.keyEnabled[2] = true;
            }
            suggestionState.hasPrefix = true;
            keyState.commit(this);
            if (AppState.composingChar != '\u0000') {
                if (AppState.charComposing) {
                    clearInputState();
                } else {
                    composition.resetToInitial();
                    refreshUi();
                }
            } else if (keyState.subMode == 1) {
                commitCandidate(null, (byte) 2);
            }
            if (keyState.locked) {
                service.moreCandidateView.resetSize();
            }
            break;
        case 13:
            ActivityLauncher.launchTarget(service, (byte) 9, null);
            break;
        case 15:
        case 16:
            if (!AppState.quickListMode) {
                if (fnKey == 15) {
                    keyState.setKey(keyState.getPrevKey());
                    keyState.mode = KeymapCycle.loadKey((int) keyState.keyCode);
                    if (!AppState.hardKeyboardActive) {
                        byte hwKey = KeymapCycle.keyCodeFor(keyState.keyCode, keyState.mode);
                        if (hwKey != -1) {
                            keyState.handleKey(hwKey);
                            KeymapCycle.selectKeyIndex(hwKey);
                            KeymapCycle.clearPendingKey();
                        } else {
                            byte kmKey = KeymapCycle.keyFor(keyState.keyCode, keyState.mode, true);
                            if (!KeymapCycle.containsKey(kmKey)) {
                                KeymapCycle.setPendingKey(kmKey);
                            } else {
                                KeymapCycle.selectKeyIndex(kmKey);
                                KeymapCycle.clearPendingKey();
                            }
                            keyState.handleKey(kmKey);
                        }
                    }
                } else {
                    keyState.saveLastKey();
                    keyState.setKey((byte) 17);
                    keyState.mode = KeymapCycle.loadKey((int) keyState.keyCode);
                    AppState.keyEnabled[3] = keyState.subMode == 1;
                    if (!AppState.hardKeyboardActive) {
                        byte preferred = KeymapCycle.getPreferredKey();
                        if (preferred != -1) {
                            keyState.handleKey(preferred);
                            KeymapCycle.selectKeyIndex(preferred);
                            KeymapCycle.clearPendingKey();
                        } else {
                            byte kmKey = KeymapCycle.keyFor(keyState.keyCode, keyState.mode, true);
                            if (!KeymapCycle.containsKey(kmKey)) {
                                KeymapCycle.setPendingKey(kmKey);
                            } else {
                                KeymapCycle.selectKeyIndex(kmKey);
                                KeymapCycle.clearPendingKey();
                            }
                            keyState.handleKey(kmKey);
                        }
                    }
                }
                clearInputState();
                suggestionState.hasPrefix = true;
            }
            break;
        case 21:
            if (optionsDialog == null) {
                optionsDialog = new ImeOptionsDialog(service);
            }
            if (AppState.zoomLevel == 2) {
                if (service.imeCore != null) {
                    service.imeCore.reset();
                }
                service.updateCandidateVisibility(true);
                if (service.candidateView.getWindowToken() != null) {
                    clearInputState();
                    if (keyState.group == 32) {
                        optionsDialog.show((byte) 4, false);
                        break;
                    }
                    if (keyState.group == 16) {
                        optionsDialog.show((byte) 5, keyState.subMode != 1 ? false : flag);
                        break;
                    }
                    optionsDialog.show((byte) 5, keyState.subMode == 1 ? false : flag);
                }
                break;
            }
            optionsDialog.show((byte) 1, false);
            break;
        case 22:
            if (service.moreCandidateView.isShowing()) {
                cancelQuery();
                service.moreCandidateView.pageUp();
            }
            break;
        case 23:
            if (service.moreCandidateView.isShowing()) {
                cancelQuery();
                service.moreCandidateView.pageDown();
            }
            break;
        case 24:
            if (optionsDialog == null) {
                optionsDialog = new ImeOptionsDialog(service);
            }
            optionsDialog.show((byte) 3, false);
            break;
        case 25:
            if (keyState.subMode == 1) {
                keyState.subMode = 0;
            } else {
                keyState.subMode = 1;
            }
            AppState.keyEnabled[3] = keyState.subMode == 1 ? true : state;
            keyState.setKey((byte) 17);
            keyState.commit(this);
            clearInputState();
            suggestionState.hasPrefix = true;
            break;
        case 26:
            if (keyState.group == 32) {
                if (AppState.keyEnabled[4]) {
                    dispatchCommit((CandidateItem) null);
                    break;
                }
                if (composition.selectedText != null) {
                    if ((composition.selectedText.charAt(0) & 0xFF00) != 0) {
                        composition.candidateTotal = AppState.engine.PlPyGetTi(composition.selectedText);
                        if (AppState.contactMode) {
                            composition.candidateTotal++;
                        }
                        AppState.listKind = 1;
                        refreshUi();
                        if (keyState.locked) {
                            service.moreCandidateView.resetSize();
                        }
                    }
                    break;
                }
                if (keyState.locked) {
                    service.moreCandidateView.resetSize();
                }
            }
            break;
        case 27:
            if (keyState.keyCode == 51) {
                service.moreCandidateView.getCurrentKeyMap().pickNearestKey(true);
            }
            break;
        case 31:
            if (menuLogo == null) {
                menuLogo = new MenuLogoView(service);
            }
            AppState.usageStore.incrementByte(304);
            service.candidateView.invalidate();
            menuLogo.show(service.softKeyboardView);
            break;
        case 36:
            if (!AppState.keyEnabled[9]) {
                composition.removeLastChar();
            }
            altPressed = false;
            if (!handleEditorKey(fnKey)) {
                if (AppState.usageStore.isFlagSet(1795)) {
                    ImeService.hotkeyManager.onKey(8, getCursorPosition(), 0);
                }
                service.sendDownUpKeyEvents(67);
            }
            break;
        case 37:
            altPressed = false;
            if (keyState.keyCode == 50) {
                sendEditAction(fnKey);
            }
            break;
        case 38:
            if (!handleEditorKey(fnKey)) {
                altPressed = false;
                commitString(" ");
            }
            break;
        case 39:
            if (!handleEditorKey(fnKey)) {
                cancelSuggestion();
                altPressed = false;
                int options = service.imeOptions;
                if ((options & 0xFF) == 2) {
                    AppState.usageStore.incrementInt(1980);
                } else if ((options & 0xFF) == 3) {
                    AppState.usageStore.incrementInt(1988);
                }

                switch (options < 0 || options > 255 ? 0 : options) {
                case 0:
                case 1:
                case 6:
                    service.sendDownUpKeyEvents(66);
                    if (AppState.usageStore.isFlagSet(1795)) {
                        ImeService.hotkeyManager.onKey(10, 0, 0);
                    }
                    break;
                default:
                    inputConnection.performEditorAction(service.imeOptions);
                    break;
                }
            }
            break;
        case 40:
            altPressed = false;
            handleEditorKey(fnKey);
            break;
        case 41:
            if (!handleEditorKey(fnKey)) {
                altPressed = false;
                service.sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
                if (AppState.usageStore.isFlagSet(1795)) {
                    ImeService.hotkeyManager.onKey(9, 0, 0);
                }
            }
            break;
        case 42:
            sendEditAction(fnKey);
            break;
        case 43:
            sendEditAction(fnKey);
            break;
        case 44:
            sendEditAction(fnKey);
            break;
        case 45:
            sendEditAction(fnKey);
            break;
        case 46:
            altPressed = false;
            inputConnection.performContextMenuAction(android.R.id.paste);
            break;
        case 47:
            inputConnection.performContextMenuAction(android.R.id.selectAll);
            break;
        case 48:
            inputConnection.beginBatchEdit();
            inputConnection.performContextMenuAction(android.R.id.selectAll);
            service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            altPressed = false;
            inputConnection.endBatchEdit();
            break;
        case 49:
            sendArrowKey(KeyEvent.KEYCODE_DPAD_UP);
            break;
        case 50:
            sendArrowKey(KeyEvent.KEYCODE_DPAD_DOWN);
            break;
        case 51:
            sendArrowKey(KeyEvent.KEYCODE_DPAD_LEFT);
            break;
        case 52:
            sendArrowKey(KeyEvent.KEYCODE_DPAD_RIGHT);
            break;
        case 54:
            clearInputState();
            break;
        case 61:
            if (altPressed) {
                altPressed = false;
                break;
            }
            altPressed = true;
            break;
        case 62:
            ((InputMethodManager) service.getSystemService("input_method")).showInputMethodPicker();
            break;
        case 63:
            ((InputMethodManager) service.getSystemService("input_method")).showInputMethodPicker();
            break;
        case 68:
            altPressed = false;
            sendEditAction(fnKey);
            break;
        case 70:
            altPressed = false;
            sendEditAction(70);
            break;
        case 72:
            if (voiceController == null) {
                voiceController = new VoiceRecognizeController(this);
            }
            service.candidateView.invalidate();
            voiceController.show();
            AppState.usageStore.incrementInt(1808);
            break;
        case 73:
            if (multimediaPopup == null) {
                multimediaPopup = new MultimediaPopupView(service);
            }
            service.candidateView.invalidate();
            multimediaPopup.show(service.softKeyboardView);
            AppState.usageStore.incrementInt(1812);
            break;
        case 115:
        case 116:
        case 118: {
            byte mapKey;
            if (fnKey == 116) {
                mapKey = KeymapCycle.nextKey();
                service.softKeyboardView.startKeymapAni(-1);
            } else if (fnKey == 115) {
                mapKey = KeymapCycle.previousKey();
                service.softKeyboardView.startKeymapAni(1);
            } else if (!keyState.isBusy()) {
                mapKey = KeymapCycle.getCurrentKey();
                if (suggestionState.index != 0) {
                    service.softKeyboardView.startKeymapAni(suggestionState.index);
                    suggestionState.index = 0;
                } else {
                    service.softKeyboardView.startKeymapAni(1);
                }
            } else {
                mapKey = -1;
            }
            if (mapKey != -1) {
                keyState.handleKey(mapKey);
                service.softKeyboardView.setSwitchKeymapFlag(true, mapKey);
                suggestionState.hasPrefix = true;
                clearInputState();
            }
            break;
        }
        case 117:
            if (service.softKeyboardView.nowMap.editorState != null && sublist.canShowLabels()
                    && ((ImeApplication) service.getApplication()).getCurrentActivity() == null) {
                keyState.enabled = true;
                service.hideInput(true);
            }
            break;
        case 121:
            keyState.saveLastKey();
            clearInputState();
            suggestionState.hasPrefix = true;
            keyState.lastCode = 0;
            if (!AppState.hardKeyboardActive) {
                byte klBase = KeymapCycle.keyFor(keyState.keyCode, keyState.mode, false);
                if (KeymapCycle.containsKey(klBase)) {
                    KeymapCycle.selectKeyIndex(klBase);
                    break;
                }
                KeymapCycle.setPendingKey(klBase);
            }
            break;
        case 123:
            switch (AppState.zoomLevel) {
            case 1:
                service.moreCandidateView.switchSymList();
                break;
            case 2:
                composition.switchToNextList();
                service.candidateView.setStrings();
                service.candidateView.setEditPos((byte) 1, true);
                break;
            }
            break;
        }
        currentItem.clear();
    }

    public final void attachDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.token = service.softKeyboardView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
    }

    public final void dispatchCommit(CandidateItem item) {
        int type = 0;

        switch (keyState.keyCode) {
        case 33:
            type = 1;
            break;

        case 34:
            type = 3;
            break;

        case 35:
            if (AppState.isRegistered) {
                type = 5;
                break;
            }
            type = 4;
            break;
        }

        if (type > 0) {
            commitCandidate(item, (byte) type);
        }
    }

    public final void commitCandidate(CandidateItem item, byte listType) {
        AppState.contactMode = false;
        composition.listType = listType;

        if (item != null) {
            boolean committed = false;
            finishComposition(false);
            keyState.sideKey = 1;

            if (listType == 2) {
                AppState.cursorPos = ImeSettings.enSort;
            } else {
                AppState.cursorPos = 0;
            }

            if (keyState.keyCode == 35 && composition.candidateTotal > 0
                    && composition.getEntryCount() >= matchLen) {
                switch (AppState.lastCommitted.type) {
                case 21:
                case 22:
                case 23:
                case 24:
                case 99:
                    composition.clearAll();
                    composition.pushEntry(item);
                    commitString(AppState.lastCommitted.value);
                    committed = true;
                    break;
                }
            }

            if (!committed) {
                composition.pushEntry(item);
            }
        }
        composition.buildKeyCodes(keyState.keyCode);
        pendingQuery = composition.getCandidateText(keyState.group);

        AppState.keyEnabled[9] = false;
        switch (keyState.keyCode) {
        case 33:
            if (ImeSettings.yunInputMode > 0) {
                boolean didQuery = false;
                if (QueryScheduler.triggerPreset(service, composition.keyCount)) {
                    CoreString annotation = new CoreString();
                    synchronized (AppState.engine) {
                        AppState.engine.PlGetStr(annotation, 0, listType, composition.keyCodes);
                        if (annotation.isAvailable()) {
                            int selectedOffset = AppState.engine.PlSelInfo(0)[1];
                            if (QueryScheduler.isAllowed(annotation.value.length(), composition.keyCount
                                    - selectedOffset)) {
                                if (queryScheduler == null) {
                                    queryScheduler = new QueryScheduler(service.getBaseContext(), this);
                                }
                                String queryText;
                                if (ImeSettings.shuangPinMode) {
                                    if (AppState.cursorPos == 0) {
                                        queryText = composition.keepLetters(pendingQuery);
                                    } else {
                                        queryText = null;
                                    }
                                } else if (keyState.mode == 1) {
                                    queryText = AppState.zoomLevel == 2
                                            ? composition.buildComposition(service.imeCore.keyMap.entries)
                                            : composition.buildComposition(service.softKeyboardView.nowMap.keys);
                                } else if (AppState.cursorPos == 0) {
                                    queryText = new String(composition.keyCodes, 0, composition.keyCount);
                                } else {
                                    queryText = null;
                                }

                                String[] localCandidates = new String[16];
                                for (int i = 0; i < 16; i++) {
                                    AppState.engine.PlGetStr(annotation, i, listType, composition.keyCodes);
                                    if (!annotation.isAvailable()) {
                                        break;
                                    }
                                    localCandidates[i] = annotation.value;
                                }

                                queryScheduler.query(queryText, localCandidates);
                                didQuery = true;
                            }
                        }
                    }
                }
                if (!didQuery) {
                    AppState.composingCount = 0;
                    cancelQuery();
                }
            }
            break;

        case 35:
            if (!AppState.isRegistered) {
                pendingQuery = pendingQuery.replace('z', '*');
            }
            if (AppState.keyEnabled[4] && pendingQuery.length() >= matchLen
                    && composition.candidateTotal > 0) {
                CoreString annotation = new CoreString();
                AppState.engine.PlGetStr(annotation, 0, listType, composition.keyCodes);
                AppState.lastCommitted.copy(annotation);
                if (composition.candidateTotal > 1) {
                    AppState.engine.PlGetStr(annotation, 1, listType, composition.keyCodes);
                    if (annotation.isAvailable()) {
                        break;
                    }
                }
                onCandidateClick(AppState.lastCommitted);
                return;
            }
            break;
        }

        if (AppState.zoomLevel == 1) {
            if (keyState.locked) {
                if (keyState.keyCode == 33) {
                    CoreString annotation = new CoreString();
                    AppState.engine.PlGetStr(annotation, 0, composition.listType, composition.keyCodes);
                    AppState.lastCommitted.copy(annotation);
                    if (AppState.cursorPos == 0) {
                        service.moreCandidateView.resetSubList();
                    }
                }
                if (service.moreCandidateView.isShowing()) {
                    service.moreCandidateView.resetSize();
                }

            } else if (keyState.keyCode == 33) {
                if (composition.splitIndex > 0) {
                    service.softKeyboardView.adjustPyMask(null);
                } else {
                    service.softKeyboardView.adjustPyMask(pendingQuery);
                }
                if (AppState.cursorPos == 0) {
                    service.softKeyboardView.resetSubList();
                }
            }
        }

        refreshUi();
    }

    public final void setSublist(CandidateView2 v) {
        sublist = v;
        service.candidateView.setSublist(v);
    }

    public final void onCandidateClick(CoreString coreStr) {
        switch (coreStr.index) {
        case -11:
            if (coreStr.isAvailable()) {
                if (AppState.zoomLevel == 1 && AppState.usageStore.isFlagSet(1796) && coreStr.value != null) {
                    ImeRecordCache.getInstance().appendWord(coreStr.index, coreStr.value, true, (byte) 1);
                }

                String phrase = "";
                if (composition.getComposedSnapshot() != null) {
                    phrase = "" + composition.getComposedSnapshot();
                }
                if (coreStr.isAvailable()) {
                    phrase = phrase + coreStr.value;
                }
                if (phrase.length() > 0 && phrase.length() <= 8) {
                    AppState.engine.PlPyAdd(phrase, phrase.length());
                }
                commitString(phrase);
                composition.clearInput();
                clearInputState();
            }
            break;

        case -10:
            service.candidateView.mDeleteDialog.dismissDialog();
            service.candidateView.mDeleteDialog.setSelection(null);
            break;

        default: {
            String commitStr = coreStr.value;
            int firstChar = commitStr.charAt(0);

            switch (keyState.sideKey) {
            case 1:
            case 2: {
                if (AppState.zoomLevel == 1) {
                    service.softKeyboardView.adjustPyMask(null);
                    if (keyState.locked) {
                        KeyMapController.keyMapLoaded = true;
                    }
                }
                if (keyState.group == 16) {
                    composition.appendText(commitStr, composition.keyCount);

                    if (inputDirty) {
                        composition.candidateTotal = 0;
                        pendingQuery = "";
                        refreshUi();
                        composition.setCandidates(service.getResources().getStringArray(2131230721));
                        switch (AppState.zoomLevel) {
                        case 1:
                            if (service.moreCandidateView.isShowing()) {
                                service.moreCandidateView.setListItems(composition.candidates);
                                sublist.state = 4;
                                if (keyState.locked) {
                                    service.moreCandidateView.resetSize();
                                }
                                break;
                            }
                            service.softKeyboardView.setListItems(composition.candidates);
                            sublist.state = 4;
                            break;
                        case 2:
                            service.candidateView.setListItems(composition.candidates);
                            sublist.state = 4;
                            break;
                        }
                        break;
                    }

                    String toCommit = composition.getComposedSnapshot();
                    if (AppState.zoomLevel == 1 && AppState.usageStore.isFlagSet(1796)) {
                        ImeRecordCache.getInstance().appendWord(coreStr.index, coreStr.value, true, (byte) 0);
                    }
                    commitString(toCommit);
                    insertSpaceAfterWord(toCommit);
                    AppState.contactMode = coreStr.isContact;
                    if (coreStr.isContact) {
                        pendingQuery = null;
                        composition.clearAll();
                        composition.setCandidates((String[]) null);
                        startPinyinLookup(false, commitStr);
                    } else {
                        clearInputState();
                    }
                    composition.setInput(commitStr.toLowerCase().toCharArray(), true);
                    break;
                }

                if (coreStr.isEn()) {
                    commitString(composition.getComposedSnapshot());
                    commitString(commitStr);
                    insertSpaceAfterWord(commitStr);
                    AppState.contactMode = coreStr.isContact;
                    if (coreStr.isContact) {
                        pendingQuery = null;
                        composition.clearAll();
                        composition.setCandidates((String[]) null);
                        startPinyinLookup(false, commitStr);
                        break;
                    }
                    clearInputState();
                    break;
                }

                int[] condition;
                synchronized (AppState.engine) {
                    condition = AppState.engine.PlSelInfo(coreStr.index);
                }

                if (coreStr.type == 15) {
                    commitString(composition.getComposedSnapshot());
                    commitString(commitStr);
                    if (coreStr.isContact) {
                        AppState.contactMode = coreStr.isContact;
                        pendingQuery = null;
                        composition.clearAll();
                        composition.setCandidates((String[]) null);
                        composition.listType = 1;
                        startPinyinLookup(false, commitStr);
                        break;
                    }
                    clearInputState();
                    break;
                }

                if (coreStr.type == 102) {
                    commitString(composition.getComposedSnapshot());
                    commitString(commitStr);
                    commitStr = commitStr.substring(condition[0]);
                    synchronized (AppState.engine) {
                        AppState.engine.PlEnPull(commitStr, 0);
                    }
                    composition.clearInput();
                    clearInputState();
                } else {
                    if (coreStr.type == 25) {
                        commitString(commitStr);
                        clearInputState();
                        break;
                    }
                    if (condition[0] != commitStr.length()) {
                        commitString(commitStr);
                        clearInputState();
                        break;
                    }
                }

                if (AppState.keyEnabled[9]) {
                    commitString(commitStr);
                    composition.applyPending(condition);
                    AppState.contactMode = coreStr.isContact;
                    commitWithSuggestion(coreStr.value);
                    break;
                }

                if (composition.listType == 5) {
                    condition[1] = composition.keyCount;
                }

                composition.appendText(commitStr, condition[1]);
                composition.addExtraChars(condition);
                if (composition.getCurrentEntry() == null) {
                    AppState.contactMode = coreStr.isContact;
                    if (keyState.locked) {
                        onFunctionKey(4);
                    }
                    if (AppState.zoomLevel == 1 && AppState.usageStore.isFlagSet(1796)) {
                        ImeRecordCache.getInstance().appendWord(coreStr.index, coreStr.value, true, (byte) 0);
                    }
                    composition.setInput(composition.getExtraChars(), false);
                    String snapshot = composition.getComposedSnapshot();
                    if (snapshot != null && snapshot.length() > 0) {
                        commitWithSuggestion(snapshot);
                    }
                    break;
                }

                composition.candidateTotal = 0;
                AppState.cursorPos = 0;
                if (AppState.zoomLevel == 1) {
                    if (AppState.usageStore.isFlagSet(1796)) {
                        ImeRecordCache.getInstance().appendWord(coreStr.index, coreStr.value, false, (byte) 0);
                    }
                    service.softKeyboardView.resetSubList();
                }
                dispatchCommit((CandidateItem) null);
                break;
            }

            case 3:
                if (keyState.groupHint != 2 && keyState.groupHint != 1) {
                    if (keyState.groupHint == 3) {
                        AppState.composingChar = (char) firstChar;
                        AppState.charComposing = false;
                        if (AppState.keyEnabled[9]
                                && (firstChar >= 'A' && firstChar <= 'Z' || firstChar >= 'a' && firstChar <= 'z')) {
                            int matchLength;
                            if (wordBeforeCursor != null) {
                                matchLength = wordBeforeCursor.length() + 1;
                            } else {
                                matchLength = 1;
                            }
                            if (AppState.inputMode == 0) {
                                commitString(commitStr.substring(matchLength));
                            } else {
                                inputConnection.deleteSurroundingText(matchLength, 0);
                                commitString(commitStr);
                            }
                        } else {
                            commitString(commitStr);
                        }

                        if (AppState.keyEnabled[9]) {
                            if (firstChar > 0 && firstChar < 128) {
                                if (firstChar >= 'A' && firstChar <= 'Z' || firstChar >= 'a' && firstChar <= 'z') {
                                    insertSpaceAfterWord(commitStr);
                                    composition.setInput(commitStr.toLowerCase().toCharArray(), true);
                                }
                                clearInputState();
                            } else if (ImeSettings.wordAssoc == 2 && AppState.listKind == 1) {
                                commitWithSuggestion(commitStr);
                            } else {
                                clearInputState();
                            }
                        } else if (ImeSettings.wordAssoc > 0) {
                            if (firstChar > 0 && firstChar < 128) {
                                if (firstChar >= 'A' && firstChar <= 'Z' || firstChar >= 'a' && firstChar <= 'z') {
                                    int prefixLen = wordBeforeCursor != null && wordBeforeCursor.length() != 0
                                            ? wordBeforeCursor.length() : 0;
                                    byte i;
                                    for (i = 0; i < prefixLen; i++) {
                                        composition.keyCodes[i] = (byte) wordBeforeCursor.charAt(i);
                                        if (composition.keyCodes[i] <= 'Z') {
                                            composition.keyCodes[i] += 32;
                                        }
                                    }

                                    if (firstChar <= 'Z') {
                                        composition.keyCodes[i] = (byte) (firstChar + 32);
                                    } else {
                                        composition.keyCodes[i] = (byte) firstChar;
                                    }
                                    i++;
                                    composition.keyCodes[i] = 0;
                                    composition.keyCount = i;
                                    composition.resetToInitial();
                                    AppState.keyEnabled[9] = true;
                                    refreshUi();
                                } else if (firstChar >= 48 && firstChar <= 57) {
                                    composition.candidateTotal = 9;
                                    AppState.listKind = 3;
                                    AppState.keyEnabled[9] = true;
                                    refreshUi();
                                } else {
                                    clearInputState();
                                }
                            } else {
                                commitWithSuggestion(commitStr);
                            }
                        } else {
                            clearInputState();
                        }
                    }
                    break;
                }
                AppState.cursorPos = 0;
                AppState.charComposing = false;
                if (firstChar >= 0 && firstChar < 128) {
                    finishComposing();
                    if (firstChar >= 'A' && firstChar <= 'Z' || firstChar >= 'a' && firstChar <= 'z') {
                        commitString(commitStr.substring(wordBeforeCursor != null ? wordBeforeCursor.length() + 1 : 1));
                        insertSpaceAfterWord(commitStr);
                        composition.setInput(commitStr.toLowerCase().toCharArray(), true);
                    } else {
                        commitString(commitStr);
                    }
                    clearInputState();
                    break;
                }
                finishComposing();
                composition.setCandidates((String[]) null);
                if (ImeSettings.wordAssoc > 0) {
                    loadMatchChars(coreStr.index);
                }
                commitString(commitStr);
                if (ImeSettings.wordAssoc == 2 && AppState.listKind == 1) {
                    commitWithSuggestion(commitStr);
                    break;
                }
                clearInputState();
                break;

            default:
                clearInputState();
                break;
            }
            break;
        }
        }
    }

    public final void commitString(String text) {
        altPressed = false;
        if (text != null && inputConnection != null) {
            inputConnection.commitText(text, 1);
            if (service.isFullscreenMode()) {
                inputConnection.finishComposingText();
            }

            if (keyState.group == 16 && AppState.usageStore.isFlagSet(1797)) {
                if (keyState.subMode == 0) {
                    AppState.usageStore.addInt(1944, text.length());
                } else {
                    AppState.usageStore.addInt(1940, text.length());
                }
            }

            if (ImeService.hotkeyManager != null && AppState.usageStore.isFlagSet(1795)) {
                ImeService.hotkeyManager.onText(text);
            }
        }

        currentItem.clear();
        if (AppState.zoomLevel == 1) {
            if (AppState.usageStore.isFlagSet(1796)) {
                ImeRecordCache.getInstance().clearBuffer();
            }

            if (keyState.group != 48) {
                if (service.moreCandidateView.isShowing()) {
                    service.moreCandidateView.setListItems(null);
                } else {
                    service.softKeyboardView.setListItems(null);
                }
            }
        }
    }

    public final void updateBarChars(char[] chars, boolean checkState, boolean state) {
        if (composition.candidateTotal > 0) {
            clearInputState();
        }
        if (suggestionState.hasCandidates) {
            hintView.setHintStr((String) null);
            hintView.dismiss();
        }
        if (suggestionState.ctrlOn) {
            hintView.setBarChars(chars, checkState);
            if (chars == null) {
                if (!state) {
                    commitString(hintView.getChosenStr());
                }
                suggestionState.visible = false;
                hintView.dismiss();
            } else {
                suggestionState.visible = true;
                hintView.popW = AppState.screenWidth;
                hintView.updateWin(service.softKeyboardView, 0, AppState.keyboardY - AppState.displayRect.top
                        - hintView.posY);
            }
        }
    }

    public final void onUpdate() {
        switch (AppState.zoomLevel) {
        case 1:
            if (currentItem.code == 0) {
                handleLetterInput();
            } else {
                dispatchKey();
            }
            if (service.moreCandidateView.isShowing()) {
                service.moreCandidateView.postInvalidate();
                break;
            }
            service.softKeyboardView.update();
            break;

        case 2:
            if (currentItem.code != 0) {
                dispatchKey();
                updateStatusIcon();
            }
            break;
        }

        if (suggestionState.shiftOn) {
            service.candidateView.update();
        } else if (keyState.isBusy() && suggestionState.mode == 2) {
            service.candidateView.update();
        }

        if (!suggestionState.hasPrefix && !suggestionState.ready) {
            if (suggestionState.hasSelection) {
                if (barPopup.isShowing() && composition.changed) {
                    inputBar.postInvalidate(0, 0, inputBar.getWidth(), inputBar.getHeight());
                } else if (AppState.zoomLevel == 1) {
                    if (service.softKeyboardView.getWindowToken() != null) {
                        barPopup.showAtLocation(service.softKeyboardView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
                    }
                } else if (service.candidateView.getWindowToken() != null) {
                    barPopup.showAtLocation(service.candidateView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
                }
            } else if (barPopup.isShowing()) {
                barPopup.dismiss();
            }

            if (hintPending) {
                hintPending = false;
                if (hintVisible) {
                    hintView.updateWin(service.softKeyboardView, hintX, hintY);
                } else {
                    hintView.postInvalidateDelayed(127L, 0, 0, hintView.popW, hintView.popH);
                }
            }
        } else {
            service.scheduleRun(0);
        }
    }

    public final void lockCell(int id) {
        hintView.lockonCell(id);
    }

    public final void showHint(String str) {
        if (hintView != null) {
            hintPending = true;
            if (str == null) {
                hintView.setHintStr((String) null);
                hintVisible = false;

            } else {
                hintVisible = true;
                hintView.setHintStr(str);

                if (suggestionState.hasTail) {
                    hintX = service.softKeyboardView.nowMap.popupAnchorX;
                    hintY = AppState.keyboardY - service.softKeyboardView.nowMap.popupAnchorY;

                } else {
                    hintX = AppState.screenWidth >> 1;
                    hintY = (AppState.screenHeight - AppState.keyboardY - hintView.popH >> 1) + AppState.keyboardY;
                }
                hintX += hintView.posX;
                hintY -= hintView.posY;
                hintX -= hintView.popW >> 1;
            }
        }
    }

    public final void finishComposing() {
        if (inputConnection != null) {
            inputConnection.finishComposingText();
        }
    }

    public final void sendEditAction(int actionCode) {
        if (inputConnection != null) {
            ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
            if (extractedText != null) {
                CharSequence text = extractedText.text;
                if (text != null) {
                    switch (actionCode) {
                    case 37:
                        if (extractedText.selectionEnd == extractedText.selectionStart) {
                            inputConnection.deleteSurroundingText(0, 1);
                            break;
                        }
                        service.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                        break;

                    case 42:
                        if (altPressed) {
                            inputConnection.setSelection(extractedText.selectionStart, 0);
                            break;
                        }
                        inputConnection.setSelection(0, 0);
                        break;

                    case 43: {
                        int length = text.length();
                        if (altPressed) {
                            inputConnection.setSelection(extractedText.selectionStart, length);
                            break;
                        }
                        inputConnection.setSelection(length, length);
                        break;
                    }

                    case 44:
                        if (extractedText.selectionEnd != extractedText.selectionStart) {
                            altPressed = false;
                            inputConnection.performContextMenuAction(android.R.id.cut);
                        }
                        break;

                    case 45:
                        if (extractedText.selectionEnd != extractedText.selectionStart) {
                            inputConnection.performContextMenuAction(android.R.id.copy);
                            altPressed = false;
                        }
                        break;

                    case 68:
                    case 70: {
                        int sel = extractedText.selectionStart;
                        int selEnd = extractedText.selectionEnd;
                        CharSequence shareText = sel == selEnd ? ""
                                : sel > selEnd ? text.subSequence(selEnd, sel)
                                : text.subSequence(sel, selEnd);
                        int what = actionCode == 70 ? 3 : 4;
                        ActivityLauncher.launchTarget(service, (byte) what, shareText.toString());
                        break;
                    }
                    }
                }
            }
        }
    }

    public final void refreshUi() {
        AppState.keyEnabled[4] = composition.getCurrentEntry() != null;
        if (!AppState.keyEnabled[4]) {
            AppState.keyEnabled[4] = composition.getComposedText().length() > 0;
        }

        if (AppState.keyEnabled[4]) {
            String exactStr = keyState.keyCode == 33 && AppState.cursorPos > 0 && sublist != null
                    ? sublist.getSelectedItem() : null;
            AppState.keyEnabled[11] = composition.tryCommit(exactStr, false);
            AppState.keyEnabled[10] = !AppState.keyEnabled[11];
            composition.changed = true;
            composition.cachedText = pendingQuery;
            AppState.hasTheme = true;

        } else {
            AppState.keyEnabled[10] = false;
            AppState.keyEnabled[11] = false;
            composition.cachedText = null;
            AppState.hasTheme = composition.candidateTotal > 0 && composition.listType != 6;
        }

        if (!AppState.hasTheme) {
            if (AppState.quickListMode) {
                AppState.hasTheme = true;
            } else if (keyState.groupHint > 0) {
                AppState.hasTheme = AppState.candChars != null && AppState.candChars.length > 0;
            }
        }
        AppState.hasTheme &= suggestionState.shiftOn;

        switch (AppState.zoomLevel) {
        case 1:
            if (!keyState.locked && !keyState.suspended) {
                service.softKeyboardView.setListItems(composition.candidates);
            } else {
                service.moreCandidateView.setListItems(composition.candidates);
            }
            service.candidateView.setEditPos((byte) 2, true);
            break;

        case 2:
            if (AppState.quickListMode) {
                service.candidateView.setListItems(composition.candidates);
                service.candidateView.setEditPos((byte) 2, true);
                break;
            }
            if (AppState.hardKeyboardType == 1) {
                service.candidateView.setListItems(composition.candidates);
                if (sublist != null) {
                    sublist.setCurrentIndex(AppState.cursorPos - 1);
                }

                if (AppState.keyEnabled[4]) {
                    if (!composition.hasCandidates() && !AppState.hasTheme) {
                        service.candidateView.setEditPos((byte) 0, true);
                        break;
                    }
                    if (CandidateView.clickWhere == 1) {
                        service.candidateView.setEditPos((byte) 1, true);
                        break;
                    }
                    service.candidateView.setEditPos((byte) 3, true);
                    break;
                }
                if (AppState.hasTheme) {
                    service.candidateView.setEditPos((byte) 3, true);
                    break;
                }
                service.candidateView.setEditPos((byte) 0, true);
                break;
            }
            service.candidateView.setListItems(null);
            service.candidateView.setEditPos((byte) 2, true);
            break;
        }

        if (!AppState.keyEnabled[4] && !AppState.hasTheme) {
            service.updateCandidateVisibility(false);

        } else {
            service.updateCandidateVisibility(true);

            if (keyState.sideKey == 3) {
                if (AppState.charComposing) {
                    setComposingText(String.valueOf(AppState.composingChar));
                }

            } else if (AppState.keyEnabled[4]) {
                if (suggestionState.hasSelection) {
                    if (currentItem.code != 983044 && !suggestionState.halfWidth) {
                        updateCandidatePopup();
                    }
                } else {
                    setComposingText(composition.getComposedText());
                }
            }
        }
        if (AppState.hasTheme && keyState.group != 48 && !keyState.locked) {
            service.candidateView.setStrings();
        }
    }

    public final boolean handleDpadKey(int code) {
        boolean handled = true;
        if (KeyEvent.KEYCODE_DPAD_UP <= code && code <= KeyEvent.KEYCODE_DPAD_CENTER) {
            if (AppState.hasTheme && !keyState.locked) {
                service.candidateView.onKeyDown(code, null);
                return handled;
            }
            if (AppState.zoomLevel == 1 && suggestionState.locked) {
                cancelSuggestion();
                return handled;
            }
        }
        return false;
    }

    public final void clearInputState() {
        composition.resetKeys();
        AppState.keyEnabled[4] = false;
        AppState.keyEnabled[10] = false;
        AppState.keyEnabled[11] = false;
        if (!suggestionState.hasSelection && pendingQuery != null) {
            setComposingText(null);
        }
        pendingQuery = null;
        composition.clearAll();
        composition.candidateTotal = 0;
        AppState.listKind = 0;
        AppState.composingCount = 0;
        cancelQuery();
        if (suggestionState.shiftOn) {
            service.candidateView.setStrings();
        }
        switch (AppState.zoomLevel) {
        case 1:
            if (service.moreCandidateView.isShowing()) {
                service.moreCandidateView.setListItems(null);
            } else {
                service.softKeyboardView.setListItems(null);
            }
            service.candidateView.setEditPos((byte) 0, true);
            break;
        case 2:
            service.candidateView.setListItems(null);
            service.candidateView.setEditPos((byte) 0, true);
            break;
        }
        AppState.keyEnabled[1] = false;
        if (keyState.keyCode == 18) {
            if (!AppState.keyEnabled[2]) {
                clearShiftState();
            }
            if (AppState.zoomLevel == 2) {
                service.syncAccount();
            }
        }

        keyState.commit(this);
        service.updateCandidateVisibility(false);
        if (AppState.candChars != null) {
            finishComposing();
            AppState.candChars = null;
        }
        AppState.composingChar = '\u0000';
        AppState.charComposing = false;
        AppState.hasTheme = false;
        wordBeforeCursor = null;
        inputDirty = false;
        AppState.contactMode = false;
        composition.selectedText = null;
        composition.setCandidates((String[]) null);
        AppState.lastCommitted.value = null;
        switch (AppState.zoomLevel) {
        case 1:
            service.softKeyboardView.adjustPyMask(null);
            if (!keyState.locked && !keyState.suspended) {
                break;
            }
            KeyMapController.keyMapLoaded = true;
            onFunctionKey(4);
            break;
        case 2:
            if (AppState.quickListMode) {
                onFunctionKey(4);
            }
            break;
        }
        AppState.quickListMode = false;
        AppState.keyEnabled[9] = false;
        keyState.sideKey = 0;
    }

    public final void applyInputType(int type) {
        KeymapCycle.loadKeys();
        KeymapCycle.setPendingKey((byte) 0);
        byte lastKey;
        if (AppState.zoomLevel == 2) {
            keyState.subMode = AppState.usageStore.getByte(165);
            keyState.prevKey = AppState.usageStore.getByte(166);
            lastKey = AppState.usageStore.getByte(164);
        } else if (AppState.isPortrait) {
            keyState.subMode = AppState.usageStore.getByte(157);
            keyState.prevKey = AppState.usageStore.getByte(158);
            lastKey = AppState.usageStore.getByte(156);
        } else {
            keyState.subMode = AppState.usageStore.getByte(161);
            keyState.prevKey = AppState.usageStore.getByte(162);
            lastKey = AppState.usageStore.getByte(160);
        }
        AppState.keyEnabled[3] = keyState.subMode == 1;

        keyState.locked = false;
        keyState.suspended = false;
        AppState.keyEnabled[30] = false;
        AppState.keyEnabled[32] = false;
        AppState.keyEnabled[31] = false;
        keyMapActive = false;

        if (type == 0) {
            keyState.setKey((byte) 17);
            keyState.subMode = 0;
            AppState.keyEnabled[3] = false;
        } else if ((type & 0xF) < 2) {
            int classMask = type & 0xff0;
            switch (classMask) {
            case 16:
            case 32:
                AppState.keyEnabled[30] = true;
                keyState.setKey((byte) 17);
                keyState.subMode = 0;
                AppState.keyEnabled[3] = false;
                break;

            case 128:
            case 144:
                AppState.keyEnabled[31] = true;
                keyState.setKey((byte) 17);
                keyState.subMode = 0;
                AppState.keyEnabled[3] = false;
                break;

            default:
                if (lastKey == 16) {
                    keyState.setKey((byte) 17);
                } else {
                    keyState.setKey(keyState.getPrevKey());
                }
                AppState.isSpecialInput = classMask == 1904;
                keyMapActive = true;
                break;
            }
        } else {
            keyState.setKey((byte) 49);
            AppState.keyEnabled[32] = true;
        }

        if (keyState.group == 48) {
            if (lastKey == 16) {
                keyState.lastCode = 17;
            } else {
                keyState.lastCode = keyState.getPrevKey();
            }
        }
        if (keyState.group == 48) {
            keyState.mode = KeymapCycle.loadKey((int) keyState.lastCode);
            byte keyArg = KeymapCycle.keyFor(keyState.lastCode, keyState.mode, true);
            if (!KeymapCycle.containsKey(keyArg) && !KeymapCycle.containsKey(KeymapCycle.mapKey(keyArg))) {
                KeymapCycle.setPendingKey(keyArg);
            }
        } else {
            keyState.mode = KeymapCycle.loadKey((int) keyState.keyCode);
            byte keyArg = KeymapCycle.keyFor(keyState.keyCode, keyState.mode, true);
            if (!KeymapCycle.containsKey(keyArg) && !KeymapCycle.containsKey(KeymapCycle.mapKey(keyArg))) {
                KeymapCycle.setPendingKey(keyArg);
            }
        }
        byte pending = KeymapCycle.getPendingKey();

        if (keyState.keyCode == 49) {
            if (pending != 0) {
                keyState.lastCode = ImeKeyState.toCode(pending);
                keyState.mode = ImeKeyState.toGroup(pending);
            } else {
                KeymapCycle.selectKeyIndex(KeymapCycle.keyFor(keyState.lastCode, keyState.mode, true));
            }

        } else {
            byte keyArg = KeymapCycle.keyFor(keyState.keyCode, keyState.mode, false);
            if (pending != 0) {
                keyState.handleKey(pending);
            } else {
                KeymapCycle.selectKeyIndex(keyArg);
            }
        }
    }

    public void cancelComposition() {
        altPressed = false;
        handleEditorKey(40);
    }

    public final void forwardKeyDown(int keyCode) {
        service.candidateView.onKeyDown(keyCode, null);
    }

    public final void cancelSuggestion() {
        if (inputActive) {
            inputActive = false;
            finishComposing();
            if (lastKeyCode > 0) {
                lastKeyCode = 0;
                cycleIndex = 0;
                cycleLength = 0;
            }
            service.scheduleRun(-1);
            if (keyState.keyCode == 18 && !AppState.keyEnabled[2]) {
                clearShiftState();
            }
        }
    }

    public final void updateHwStat() {
        service.softKeyboardView.setHWStat();
    }

    public final void onDetach() {
        service.moreCandidateView.dismiss();
        suggestionState.halfWidth = false;
        if (barPopup != null) {
            updateCandidatePopup();
        }
        if (voiceController != null && voiceController.hasSavedBounds) {
            AppState.isSplit = true;
            voiceController.show();
            voiceController.hasSavedBounds = false;
        }
    }

    public final void onRefresh() {
        if (suggestionState.shiftOn) {
            service.softKeyboardView.candHandler.resetState(true);
            onUpdate();
        }
    }

    /**
     * Set while what was laid out for the keyboard size, the hint popup, must be laid out again.
     */
    public boolean layoutDirty;

    /**
     * Hides the hint popup laid out for the old keyboard size; the next hint lays it out again.
     */
    public final void invalidateLayout() {
        layoutDirty = false;
        hideHint();
    }

    public final void hideHint() {
        suggestionState.visible = false;
        hintVisible = false;
        if (hintView != null) {
            hintView.dismiss();
        }
    }

    public final void release() {
        if (menuLogo != null) {
            menuLogo.closeDialog();
            menuLogo.dismiss();
            menuLogo.releaseResource();
            menuLogo = null;
        }
        if (mmControl != null) {
            mmControl.dismiss();
            mmControl.releaseResource();
            mmControl = null;
        }
        if (service.candidateView != null) {
            service.candidateView.ch.dismiss();
            service.candidateView.ch2.dismiss();
        }
        if (voiceController != null) {
            voiceController.closeAndRestore(true);
        }
        if (multimediaPopup != null) {
            multimediaPopup.dismiss();
            multimediaPopup.releaseResource();
            multimediaPopup = null;
        }
        if (optionsDialog != null) {
            optionsDialog.release();
            optionsDialog = null;
        }
        if (inputBar != null) {
            wordActionDialog.dismissDialog();
        }
        composition.clearAll();
    }

    public final void updateStatusIcon() {
        if (AppState.zoomLevel != 1) {
            int imgId;

            switch (keyState.keyCode) {
            case 17:
            case 18:
                imgId = (keyState.subMode == 1 ? 2130837592 : 2130837597) + AppState.inputMode;
                break;

            case 33:
                imgId = 2130837596;
                break;

            case 34:
                imgId = 2130837595;
                break;

            case 35:
                if (AppState.isRegistered) {
                    imgId = 2130837601;
                    break;
                }
                imgId = 2130837602;
                break;

            default:
                imgId = 2130837600;
                break;
            }

            if (imgId == 0) {
                service.hideStatusIcon();
                lastIconRes = 0;

            } else if (lastIconRes != imgId) {
                service.showStatusIcon(imgId);
                lastIconRes = imgId;
            }
        }
    }

    public final void saveKeyState() {
        KeymapCycle.saveKeyState(keyState.mode, (int) keyState.keyCode);
        KeymapCycle.saveKeys();

        int index = 156;
        if (AppState.zoomLevel == 2) {
            index = 164;
        } else if (!AppState.isPortrait) {
            index = 160;
        }
        AppState.usageStore.setByte(index + 1, keyState.subMode);
        if (keyState.prevKey != 0) {
            AppState.usageStore.setByte(index + 2, keyState.prevKey);
        }

        if (keyState.group == 48) {
            AppState.usageStore.setByte(index, keyState.lastCode & 0xf0);
        } else {
            AppState.usageStore.setByte(index, keyState.group);
        }
    }

    public final void hideInputOrCandidates() {
        if (menuLogo != null && menuLogo.isShown()) {
            menuLogo.dismiss();
        } else {
            if (AppState.keyEnabled[4] || AppState.hasTheme) {
                clearInputState();
                service.setCandidatesViewShown(false);
            }
            service.hideInput(true);
        }
    }

    public final void showPopup() {
        if (barPopup == null) {
            barPopup = new PopupWindow(inputBar, 0, 0);
            barPopup.setAnimationStyle(0);
            barPopup.setTouchable(false);
        } else {
            barPopup.dismiss();
        }
    }

    public final void dismissPopup() {
        if (barPopup != null) {
            barPopup.dismiss();
            barPopup = null;
        }
    }

    public final void updateCandidateLimit() {
        switch (keyState.keyCode) {
        case 35:
            if (AppState.isRegistered) {
                matchLen = (byte) AppState.engine.PlGetMatchLen();
                if (matchLen > 63 || matchLen <= 0) {
                    matchLen = 63;
                }
                composition.maxInputLength = matchLen;
                break;
            }
            if (ImeSettings.wbpyEnabled) {
                composition.maxInputLength = 6;
            } else {
                composition.maxInputLength = 4;
            }
            matchLen = 4;
            break;

        default:
            composition.maxInputLength = 63;
            break;
        }
    }

    public final void refreshCandidates() {
        if (queryScheduler != null) {
            if (keyState.locked) {
                service.moreCandidateView.needResize = true;
                service.moreCandidateView.postInvalidate();
            } else {
                SoftKeyboardView.runYun = true;
                if ((AppState.composingCount & 0xF) == 2) {
                    service.candidateView.setYunAni();
                }
                service.softKeyboardView.post(service.softKeyboardView);
            }
        }
    }

    public final void cancelQuery() {
        if (queryScheduler != null) {
            queryScheduler.cancel();
        }
    }

    public final void showKeymapChooser() {
        int index = KeymapCycle.getIndex();
        KeymapChooser2.getKeymapChooser(service).show(service.candidateView, index, true);
    }

    public final void updateHintTip() {
        if (hintView != null && suggestionState.layer == 2) {
            suggestionState.layer = 0;
            hintView.setTip(service.getString(2131165228));
            hintX = AppState.displayRect.centerX() - (hintView.popW >> 1);
            hintY = AppState.keyboardY + AppState.candidateHeight - AppState.displayRect.top - 12;
            hintView.updateWin(service.softKeyboardView, hintX, hintY);
        }
    }

    public final void showMMControl() {
        // its buttons release the panel's resources, so a dismissed panel is made anew
        if (mmControl == null || !mmControl.isShowing()) {
            mmControl = new MMControlView(service);
        }
        if (!mmControl.isShowing()) {
            if (service.candidateView.candShowing && service.candidateView.candler != null) {
                mmControl.setRects(service.candidateView.candler.getChooserRect(),
                        service.candidateView.candler.getSpecialRect());
            }
            mmControl.show(service.softKeyboardView);
        }
    }
}
