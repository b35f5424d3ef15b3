package com.baidu.padinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.baidu.BackgroundTask;
import com.baidu.KeyPainter;
import com.baidu.SecondaryImeEngine;
import com.baidu.input.ime.KeyHandler;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.ime.keymap.KeyMapController;
import com.baidu.input.pref.CandWordSizePref;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.UsageStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Typing on the started keyboard: touches on the soft keys, candidates, commits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.TABLET)
public class TypingTest {
    private EditText field;
    private ImeService service;

    static final int SPACE = 0xF0000 | 38, BACKSPACE = 0xF0000 | 36, ENTER = 0xF0000 | 39;

    private void start() {
        start(InputType.TYPE_CLASS_TEXT, 0);
    }

    private void start(int inputType, int imeOptions) {
        // each test is a new process, as on a device, where the service ends with System.exit:
        // no field yet, the settings not read, a new usage store in the new files folder
        AppState.zoomLevel = 0;
        AppState.configDirty = true;
        if (AppState.usageStore != null) {
            AppState.dataDir = RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/";
            AppState.usageStore = new UsageStore();
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(host);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        host.setContentView(field);
        field.requestFocus();
        service = startInput(field);
    }

    /**
     * Start.startInput, with the field's connection handing key events to the field as a device's
     * view root does (Robolectric's view root drops the keys an input method sends).
     */
    static ImeService startInput(EditText field) {
        EditorInfo info = new EditorInfo();
        ImeService service = Robolectric.buildService(ImeService.class).create().get();
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return field.dispatchKeyEvent(event);
            }
        };
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(connection, info);
        // with a hardware keyboard out Android shows no soft keyboard
        if (service.onEvaluateInputViewShown()) service.onStartInputView(info, false);
        return service;
    }

    /** The service's background jobs end before the next test changes the shared state. */
    @After
    public void waitForBackgroundJobs() throws InterruptedException {
        for (int i = 0; i < 600 && !BackgroundTask.isIdle(); i++) Thread.sleep(50);
    }

    /** The first key of the shown keymap whose code is the given one. */
    private KeyPainter key(int code) {
        KeyMapController keys = service.softKeyboardView.nowMap;
        for (KeyPainter key : keys.keys) {
            if (key != null && key.getCodeByType((byte) 2) == code) return key;
        }
        throw new AssertionError("no key " + Integer.toHexString(code));
    }

    /** Touches down and up at the middle of the first key whose code is the given one. */
    private void tap(int code) {
        KeyPainter key = key(code);
        touch(key.hitRect.centerX(), key.hitRect.centerY());
    }

    private void touch(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        service.softKeyboardView.onTouchEvent(event);
        event.recycle();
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
        // a finger comes down well after the strip's last swipe started (320 ms)
        frame();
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
        // the strip draws them apart: a blank run of columns between each and the next
        Bitmap frame = frame();
        Rect strip = service.softKeyboardView.candHandler.viewRect;
        int gaps = 0;
        for (int x = strip.left, blank = -1; x < strip.right; x++) {
            boolean ink = false;
            for (int y = strip.top; y < strip.bottom && !ink; y++) ink = ink(frame, x, y);
            if (ink) {
                if (blank >= 12) gaps++;
                blank = 0;
            } else if (blank >= 0) blank++;
        }
        assertTrue(gaps >= 4);
        tap(SPACE);
        assertEquals("你好", field.getText().toString());
    }

    /** Draws a frame of the keyboard once the strip's slide is done. */
    private Bitmap frame() {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Bitmap frame = Bitmap.createBitmap(1280, 440, Bitmap.Config.ARGB_8888);
        service.softKeyboardView.layout(0, 0, 1280, service.softKeyboardView.getMeasuredHeight());
        service.softKeyboardView.draw(new Canvas(frame));
        return frame;
    }

    /** The strip's text is dark on a light ground. */
    private static boolean ink(Bitmap frame, int x, int y) {
        return Color.red(frame.getPixel(x, y)) < 128;
    }

    @Test
    public void candidatesStandWholeAtTheChosenSize() {
        start();
        // the field's input ends while the candidate size setting shows: its largest size, kept with OK
        service.onFinishInput();
        SubCfgActivity screen = Robolectric.buildActivity(SubCfgActivity.class,
                new Intent().putExtra("settype", (byte) 2)).setup().get();
        CandWordSizePref size = (CandWordSizePref) screen.findPreference("CANDWORDSIZE");
        size.performClick(screen.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) size.getDialog();
        ((CheckBox) dialog.findViewById(R.id.cand_system_size)).setChecked(false);
        ((SeekBar) dialog.findViewById(R.id.cand_size_seek)).setProgress(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // back in the field, the strip's candidates are drawn whole at that size, as the strip scales it
        enterFieldAgain();
        type("nihao");
        Bitmap frame = frame();
        Rect strip = service.softKeyboardView.candHandler.viewRect;
        int top = strip.bottom, bottom = 0;
        for (int y = strip.top; y < strip.bottom; y++) {
            for (int x = strip.left; x < strip.right; x++) {
                if (ink(frame, x, y)) {
                    top = Math.min(top, y);
                    bottom = y;
                    break;
                }
            }
        }
        assertTrue(bottom - top > CandWordSizePref.FONTSIZE[4] * AppState.densityScale * 3 / 4);
    }

    @Test
    public void pinyinOnNineKeysCommitsTheTappedCandidate() {
        start();
        // the candidate bar's keymap chooser (KeymapChooser2) switches QWERTY to 9-key this way
        function(3);
        assertEquals(10, service.keyState.keymapIndex);
        type("64426");
        assertEquals("ni'hao", ImeService.settingsManager.getComposedText());
        tapCandidate(1);
        assertEquals("你好吗", field.getText().toString());
    }

    /** Draws the keyboard a frame at a time while its slide runs; the list beside the keys is placed as it is drawn. */
    private void drawFrames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 440, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            service.softKeyboardView.layout(0, 0, 1280, service.softKeyboardView.getMeasuredHeight());
            service.softKeyboardView.draw(canvas);
        }
    }

    @Test
    public void nineKeysListOffersTheSpellings() {
        start();
        function(3);
        type("94");
        // the list beside the 9 keys holds the spellings yi, zi, xi; a touch on zi keeps its words
        drawFrames();
        touch(96, 80 + 80 + 40);
        assertEquals("zi", ImeService.settingsManager.getComposedText());
        tapCandidate(0);
        assertEquals("自", field.getText().toString());
    }

    @Test
    public void emailFieldOffersTheSymbolListOnTheEnglishNineKeys() {
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
        function(3);
        assertEquals(4, service.keyState.keymapIndex);
        // the list beside the keys holds the symbols of function_math_symbol2; a touch commits one
        drawFrames();
        touch(96, 80 + 80 + 40);
        assertEquals("≠", field.getText().toString());
    }

    @Test
    public void editingKeysEditTheField() throws Exception {
        int[] action = {0};
        start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        field.setOnEditorActionListener((v, id, event) -> (action[0] = id) > 0);
        type("nihao");
        tap(SPACE);
        tap(SPACE);
        assertEquals("你好 ", field.getText().toString());
        tap(BACKSPACE);
        tap(BACKSPACE);
        assertEquals("你", field.getText().toString());
        tap(ENTER);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);

        // the menu panel's editing functions: select all, copy, to the end, paste, select all, cut
        KeyHandler keys = service.keymapController;
        for (int fn : new int[] {47, 45, 43, 46}) keys.onFunctionKey(fn);
        assertEquals("你你", field.getText().toString());
        keys.onFunctionKey(51);
        assertTrue(field.getSelectionStart() < 2);
        keys.onFunctionKey(47);
        keys.onFunctionKey(44);
        assertEquals("", field.getText().toString());

        // holding enter sends a tab (fn 41) once the keyboard's window shows and its hold timer runs
        showWindow(service);
        int[] tabs = {0};
        field.setOnKeyListener((v, code, event) -> code == KeyEvent.KEYCODE_TAB && ++tabs[0] > 0);
        KeyPainter enter = key(ENTER);
        touch(MotionEvent.ACTION_DOWN, enter.hitRect.centerX(), enter.hitRect.centerY());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, enter.hitRect.centerX(), enter.hitRect.centerY());
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabs[0]);
    }

    @Test
    public void englishWithShiftAndCaps() {
        start();
        tap(0xF0000 | 16);
        assertEquals(6, service.keyState.keymapIndex);
        type("hi");
        tap(SPACE);
        tap(0xF0000 | 10);
        type("ab");
        // the shift key again gives caps (its shifted face is the caps key), then lower case
        tap(0xF0000 | 10);
        tap(0xF0000 | 10);
        type("ab");
        tap(0xF0000 | 10);
        type("c");
        assertEquals("hi AbABc", field.getText().toString());

        // the options dialog's item turns English word candidates on
        function(21);
        Start.clickItem("Input mode");
        Start.clickItem("English suggestions on");
        type("hel");
        assertEquals("hello help hel", candidates());
        tapCandidate(1);
        assertEquals("hi AbABchelp", field.getText().toString());
        // the picked word is learnt: it comes first next time
        type("hel");
        assertEquals("help hello hel", candidates());
        tap(SPACE);
        function(21);
        Start.clickItem("Input mode");
        Start.clickItem("English suggestions off");
        type("hel");
        assertEquals("", candidates());
        tap(0xF0000 | 15);
        assertEquals(11, service.keyState.keymapIndex);
    }

    @Test
    public void shuangpinTypesASyllableWithTwoKeys() {
        Activity app = Robolectric.buildActivity(Activity.class).get();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("shuangpin", true).commit();
        start();
        // the scheme file spmap: key n is the initial n, i the final i, h the initial h, k the final ao
        type("nihk");
        assertEquals("ni'hao", ImeService.settingsManager.getComposedText());
        assertEquals("你好", service.softKeyboardView.candHandler.candidates[0].value);
        tap(SPACE);
        assertEquals("你好", field.getText().toString());

        // the scheme as the user edits it (SpEditActivity writes the file): ao on key q
        String scheme = AppState.osVersion;
        String lines = new String(FileUtil.readFile(scheme, false));
        FileUtil.writeFile(scheme, lines.replace("ao=k", "ao=q").getBytes());
        start();
        type("hq");
        assertEquals("hao", ImeService.settingsManager.getComposedText());
    }

    @Test
    public void numberFieldOpensTheNumberPadAndItsReturnKeyGoesBack() {
        start(InputType.TYPE_CLASS_PHONE, 0);
        assertEquals(8, service.keyState.keymapIndex);
        for (char c : "12.5".toCharArray()) tap(c);
        assertEquals("12.5", field.getText().toString());
        tap(0xF0000 | 4);
        assertEquals(11, service.keyState.keymapIndex);
    }

    private void function(int fn) {
        service.keymapController.onFunctionKey(fn);
        service.keymapController.onUpdate();
        ShadowLooper.idleMainLooper();
    }

    /** The field gets the focus again: Android finishes the input, then starts it anew. */
    private void enterFieldAgain() {
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
        service.onStartInputView(info, false);
    }

    @Test
    public void switchingLayouts() {
        start();
        // the field is entered again: a layout not loaded yet still comes up
        enterFieldAgain();
        function(3);
        assertEquals(10, service.keyState.keymapIndex);
        tap(0xF0000 | 3);
        assertEquals(11, service.keyState.keymapIndex);
        tap(0xF0000 | 6);
        assertEquals(8, service.keyState.keymapIndex);
        tap(0xF0000 | 4);
        assertEquals(11, service.keyState.keymapIndex);
        // the keymap cycle (a slide on the keyboard): QWERTY pinyin, English, and round again
        function(116);
        assertEquals(6, service.keyState.keymapIndex);
        function(116);
        assertEquals(11, service.keyState.keymapIndex);
        function(115);
        assertEquals(6, service.keyState.keymapIndex);
    }

    /** Presses a hardware key as Android does: a key the input method does not take goes to the field. */
    private void press(int code) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        if (!service.onKeyDown(code, down)) field.dispatchKeyEvent(down);
        if (!service.onKeyUp(code, up)) field.dispatchKeyEvent(up);
        ShadowLooper.idleMainLooper();
    }

    /** The input method's window gets its token, as the system gives it, so its windows can show. */
    private static void giveWindowToken(ImeService service) throws Exception {
        Field window = InputMethodService.class.getDeclaredField("mWindow");
        window.setAccessible(true);
        Object softInputWindow = window.get(service);
        Method setToken = softInputWindow.getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(softInputWindow, new Binder());
    }

    /** The keyboard's window shows, as the system shows it, so the keyboard's held-key timer runs. */
    public static void showWindow(ImeService service) throws Exception {
        giveWindowToken(service);
        service.showWindow(true);
        ShadowLooper.idleMainLooper();
    }

    /** Starts input with a QWERTY keyboard out: the service shows only its candidates window. */
    private void startWithHardwareKeyboard() throws Exception {
        // a keyboard that is out (Robolectric's qualifiers leave hardKeyboardHidden undefined)
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Configuration keyboardOut = new Configuration(resources.getConfiguration());
        keyboardOut.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        resources.updateConfiguration(keyboardOut, resources.getDisplayMetrics());
        start();
        giveWindowToken(service);
    }

    @Test
    @Config(qualifiers = "+keysexposed-qwerty")
    public void hardwareKeyboardTypesPinyinInTheCandidatesOnlyBar() throws Exception {
        startWithHardwareKeyboard();
        // the candidates-only mode with the QWERTY key map of asset keymap/hkqw.ini
        assertEquals(2, AppState.zoomLevel);
        assertTrue(service.imeCore instanceof SecondaryImeEngine);
        pressKeys("nihao");
        assertEquals("ni'hao", ImeService.settingsManager.getComposedText());
        assertEquals("", field.getText().toString());
        Field icon = KeyHandler.class.getDeclaredField("lastIconRes");
        icon.setAccessible(true);
        assertEquals(R.drawable.status_pinyin, icon.getInt(service.keymapController));
        // the candidates-only bar shows the engine's words; space commits the first
        CandidateView2 bar = service.candidateView.candler;
        assertEquals(5, bar.itemCount);
        assertEquals("你好", bar.candidates[0].value);
        press(KeyEvent.KEYCODE_SPACE);
        assertEquals("你好", field.getText().toString());
        // shift takes the keys to English; the language switch key brings pinyin back (fn 15)
        press(KeyEvent.KEYCODE_SHIFT_LEFT);
        pressKeys("a");
        assertEquals("你好A", field.getText().toString());
        press(KeyEvent.KEYCODE_LANGUAGE_SWITCH);
        pressKeys("ni");
        assertEquals("ni", ImeService.settingsManager.getComposedText());
    }

    @Test
    @Config(qualifiers = "+keysexposed-qwerty")
    public void hardwareShiftCapitalisesOneLetter() throws Exception {
        startWithHardwareKeyboard();
        press(KeyEvent.KEYCODE_SHIFT_LEFT);
        pressKeys("o");
        // the shift is used up: the status icon goes back to lower case English
        Field icon = KeyHandler.class.getDeclaredField("lastIconRes");
        icon.setAccessible(true);
        assertEquals(R.drawable.status_en, icon.getInt(service.keymapController));
        pressKeys("k");
        assertEquals("Ok", field.getText().toString());
    }

    @Test
    @Config(qualifiers = "+keysexposed-qwerty")
    public void symbolListsKeepTheRecentSymbols() throws Exception {
        startWithHardwareKeyboard();
        // the symbols key (fn 7) opens the symbol lists in the candidates-only bar; key 1 commits
        // the first symbol
        function(7);
        CandidateView2 bar = service.candidateView.candler;
        String symbol = bar.candidates[0].value;
        press(KeyEvent.KEYCODE_1);
        assertEquals(symbol, field.getText().toString());
        // the SYM key (fn 1) opens the lists on Recent, which holds it; the list row stands above
        // the symbols, and a touch on a list's name opens that list
        press(KeyEvent.KEYCODE_SYM);
        assertEquals(symbol, bar.candidates[0].value);
        touchBar(240, bar.viewRect.top / 2);
        assertEquals(symbol, field.getText().toString());
        assertNotEquals(symbol, bar.candidates[0].value);
    }

    @Test
    public void associationAfterACommit() {
        start();
        type("nihao");
        tap(SPACE);
        // the engine's follow-up words for the committed word, then one is picked
        assertEquals("你好", field.getText().toString());
        assertEquals("吗 的 看", candidates());
        tapCandidate(0);
        assertEquals("你好吗", field.getText().toString());
    }

    @Test
    public void aWordPickedInPartsIsLearnt() {
        start();
        int userWords = AppState.engine.PlGetCoreInfo()[3];
        type("baicai");
        tapCandidate(Arrays.asList(candidates().split(" ")).indexOf("白"));
        tapCandidate(Arrays.asList(candidates().split(" ")).indexOf("菜"));
        assertEquals("白菜", field.getText().toString());
        // the next key hands the word to the engine, which offers it from then on
        type("baicai");
        assertEquals(userWords + 1, AppState.engine.PlGetCoreInfo()[3]);
        assertEquals("白菜", candidates().split(" ")[0]);
    }

    /** Touches the candidates-only bar down and up at x, y. */
    private void touchBar(int x, int y) {
        // the finger comes after the bar was drawn, with its last slide done
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        service.candidateView.draw(new Canvas(Bitmap.createBitmap(1280, 100, Bitmap.Config.ARGB_8888)));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            service.candidateView.onTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "+keysexposed-qwerty")
    public void theBarsArrowsPageTheCandidates() throws Exception {
        startWithHardwareKeyboard();
        pressKeys("shi");
        CandidateView2 bar = service.candidateView.candler;
        assertEquals("是", bar.candidates[0].value);
        touchBar(bar.viewRect.right - 2, bar.viewRect.centerY());
        assertEquals("世", bar.candidates[0].value);
        touchBar(bar.viewRect.left + 2, bar.viewRect.centerY());
        assertEquals("是", bar.candidates[0].value);
    }

    private void pressKeys(String letters) {
        for (char c : letters.toCharArray()) press(KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c)));
    }

    @Test
    @Config(qualifiers = "+keysexposed-qwerty")
    public void wubiAndStrokeFromTheOptionsDialog() throws Exception {
        startWithHardwareKeyboard();
        pressKeys("a");
        CandidateView2 bar = service.candidateView.candler;
        // the MENU key opens the options dialog of the candidates window: its third item is wubi,
        // its second stroke
        press(KeyEvent.KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        pressKeys("g");
        assertEquals("一", bar.candidates[0].value);
        press(KeyEvent.KEYCODE_SPACE);
        assertEquals("一", field.getText().toString());

        press(KeyEvent.KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        // strokes heng and shu (keys 1 and 2 of the key map's stroke codes)
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_2);
        assertEquals("一丨", ImeService.settingsManager.getComposedText());
        assertEquals("十", bar.candidates[0].value);
        press(KeyEvent.KEYCODE_SPACE);
        assertEquals("一十", field.getText().toString());
    }

    /** Chooses an input mode from the options dialog's Input mode list (fn 21 on the soft keyboard). */
    private void chooseInputMode(int item) {
        function(21);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wubiAndStrokeOnTheSoftKeys() throws Exception {
        start();
        giveWindowToken(service);
        // wubi: the QWERTY wubi keymap; a full four-key code commits its word
        chooseInputMode(2);
        assertEquals(3, service.keyState.keymapIndex);
        type("trnt");
        assertEquals("我", field.getText().toString());
        // stroke: the stroke keymap's keys heng and shu
        chooseInputMode(1);
        assertEquals(1, service.keyState.keymapIndex);
        tap(0xB0031);
        tap(0xB0032);
        assertEquals("十", service.softKeyboardView.candHandler.candidates[0].value);
        tap(SPACE);
        assertEquals("我十", field.getText().toString());
        // its 中/英 key goes to English
        tap(0xF0000 | 16);
        assertEquals(6, service.keyState.keymapIndex);
    }

    @Test
    public void longPressOffersTheKeysSymbols() throws Exception {
        start();
        // the keyboard's window shows, so the keyboard's held-key timer runs
        showWindow(service);
        KeyPainter q = service.softKeyboardView.nowMap.keys[1];
        int y = q.hitRect.centerY();
        touch(MotionEvent.ACTION_DOWN, q.hitRect.centerX(), y);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // the bar of the key's symbols "qQ1" shows; the finger slides to its third cell and lifts
        assertTrue(service.keyState.visible);
        touch(MotionEvent.ACTION_MOVE, 320, y);
        touch(MotionEvent.ACTION_UP, 320, y);
        ShadowLooper.idleMainLooper();
        assertEquals("1", field.getText().toString());
    }
}
