package com.baidu.input.ime.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.KeyPainter;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.pref.CikuPrefTest;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.Start;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A long press on a candidate opens the word dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.TABLET)
public class WordActionDialogTest {
    private ImeService service;

    @After
    public void finishInput() {
        service.onFinishInput();
    }

    /** Types the letters on the soft keyboard and returns the candidates shown. */
    private CandidateView2 type(String letters) {
        View keyboard = service.softKeyboardView;
        MenuLogoViewTest.draw(keyboard, 800);
        for (char letter : letters.toCharArray()) {
            tapKey(letter);
        }
        MenuLogoViewTest.draw(keyboard, 800);
        return service.softKeyboardView.candHandler;
    }

    /** Taps the middle of the key that types the letter. */
    private void tapKey(char letter) {
        for (KeyPainter key : service.softKeyboardView.nowMap.keys) {
            if (key != null && key.getCodeByType((byte) 2) == letter) {
                MenuLogoViewTest.tap(service.softKeyboardView, key.hitRect.centerX(), key.hitRect.centerY());
                return;
            }
        }
        throw new AssertionError("no key " + letter);
    }

    private static int indexOf(CandidateView2 bar, String word) {
        for (int i = 0; i < bar.candidates.length; i++) {
            if (bar.candidates[i] != null && word.equals(bar.candidates[i].value)) {
                return i;
            }
        }
        return -1;
    }

    /** The middle of candidate i in the bar, from the layout the bar drew. */
    private static int centreX(CandidateView2 bar, int i) throws Exception {
        Field data = CandidateView2.class.getDeclaredField("layoutData");
        Field content = CandidateView2.class.getDeclaredField("contentRect");
        data.setAccessible(true);
        content.setAccessible(true);
        int[] layout = (int[]) data.get(bar);
        return ((Rect) content.get(bar)).left + (layout[i * 5] + layout[i * 5 + 1]) / 2;
    }

    private static void clickItem(int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list, which, which);
        ShadowLooper.idleMainLooper();
    }

    private EditText start() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EditText field = new EditText(host);
        host.setContentView(field);
        service = Start.startInput(field);
        // the keyboard's window is up, as on a device, so its views run their timers
        host.getWindowManager().addView(service.getWindow().getWindow().getDecorView(),
                new WindowManager.LayoutParams());
        return field;
    }

    /** Holds a finger on the word in the bar until the word dialog comes. */
    private AlertDialog longPress(CandidateView2 bar, String word) throws Exception {
        long t = SystemClock.uptimeMillis();
        service.softKeyboardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                centreX(bar, indexOf(bar, word)), 28, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the word menu's first item, which reads label, and answers yes. */
    private void confirmFirstItem(AlertDialog menu, String label) {
        assertEquals(label, menu.getListView().getAdapter().getItem(0));
        clickItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        service.keymapController.clearInputState();
    }

    @Test
    public void longPressOnAContactInsertsItsFields() throws Exception {
        EditText field = start();
        // the phone's contact in the contacts provider
        Robolectric.setupContentProvider(CikuPrefTest.Contacts.class, ContactsContract.AUTHORITY);
        CikuPrefTest.Contacts.add(1, "李明", Phone.CONTENT_ITEM_TYPE, "13800000000", 2);
        CikuPrefTest.Contacts.add(1, "李明", Email.CONTENT_ITEM_TYPE, "li@example.com", 1);
        // the phone's contacts as the contact cache hands them to the engine
        AppState.engine.PlCtBeginCreate(AppState.dataDir + "contacts",
                new String[] {"Name", "Mobile", "Email"}, 3, 1);
        AppState.engine.PlCtAddRecord("李明", new String[] {"李明", "13800000000", "li@example.com"}, 3);
        AppState.engine.PlCtEndCreate();
        AlertDialog menu = longPress(type("liming"), "李明");
        assertEquals("Insert contact", menu.getListView().getAdapter().getItem(1));
        clickItem(1);
        // its fields, labelled by the kind the contact reader found them under
        ListView fields = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("Email:li@example.com", fields.getAdapter().getItem(1));
        // the first mobile number is checked
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("李明: Mobile 13800000000", field.getText().toString());
    }

    @Test
    public void longPressOnASystemWordAddsIt() throws Exception {
        start();
        // a contact whose name is also a word of the word table
        AppState.engine.PlCtBeginCreate(AppState.dataDir + "contacts", new String[] {"Name", "Home"}, 2, 1);
        AppState.engine.PlCtAddRecord("家里", new String[] {"家里", "01088888888"}, 2);
        AppState.engine.PlCtEndCreate();
        AlertDialog menu = longPress(type("jiali"), "家里");
        confirmFirstItem(menu, "Add word");
        // added, the word comes before 家人, which the word table ranks the same
        assertEquals("家里", type("jia").candidates[10].value);
    }

    @Test
    public void longPressOnAUserWordDeletesIt() throws Exception {
        start();
        // a word the user taught the engine
        AppState.engine.PlPyAdd("你呢", 0);
        AlertDialog menu = longPress(type("ni"), "你呢");
        confirmFirstItem(menu, "Delete word");
        assertEquals(-1, indexOf(type("ni"), "你呢"));
        assertFalse(AppState.isHandwriting);
    }
}
