package com.baidu.input.ime.keymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;

import com.baidu.BackgroundTask;
import com.baidu.KeyPainter;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.Start;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The more-candidates grid (slot 15) the keyboard's panel and list keys open, and its paging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.TABLET)
public class MoreCandidatesTest {
    private ImeService service;
    private EditText field;

    private void start() {
        // a new process: the recent words are read again from the new files folder
        AppState.recentWords = null;
        AppState.configDirty = true;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(host);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        host.setContentView(field);
        field.requestFocus();
        service = Start.startInput(field);
    }

    @After
    public void waitForBackgroundJobs() throws InterruptedException {
        for (int i = 0; i < 600 && !BackgroundTask.isIdle(); i++) Thread.sleep(50);
    }

    private void tap(int code) {
        for (KeyPainter key : service.softKeyboardView.nowMap.keys) {
            if (key != null && key.getCodeByType((byte) 2) == code) {
                long now = SystemClock.uptimeMillis();
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent event = MotionEvent.obtain(now, now, action,
                            key.hitRect.centerX(), key.hitRect.centerY(), 0);
                    service.softKeyboardView.onTouchEvent(event);
                    event.recycle();
                }
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no key " + Integer.toHexString(code));
    }

    private void function(int fn) {
        service.keymapController.onFunctionKey(fn);
        service.keymapController.onUpdate();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listKeyOpensTheSymbolListsAndATouchCommitsASymbol() {
        start();
        // the number pad's symbols key (fn 7) opens the keyboard skin's list, the grid in slot 15,
        // on the symbol lists
        tap(0xF0000 | 6);
        tap(0xF0000 | 7);
        MoreCandidateWordView more = service.moreCandidateView;
        assertTrue(more.isShowing());
        MoreCandidateWordView2 grid = more.getCurrentKeyMap();
        drawFrames(more);
        // a touch on the third entry of the list beside the grid shows that list's symbols
        touch(more, 96, 2 * 94 + 47);
        drawFrames(more);
        assertEquals("＠", grid.getCellAtCenter().value);
        // a touch on the first cell commits its symbol
        Rect cells = grid.keys[1].hitRect;
        touch(more, cells.left + cells.width() / 16, cells.top + cells.height() / 8);
        assertEquals("＠", field.getText().toString());
        // the first list, Recent, holds it
        touch(more, 96, 47);
        drawFrames(more);
        assertEquals("＠", grid.getCellAtCenter().value);
    }

    private static void touch(MoreCandidateWordView more, int x, int y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            more.onTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Draws the grid a frame at a time while its page scroll runs. */
    private void drawFrames(MoreCandidateWordView more) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 400, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            more.draw(canvas);
        }
    }

    @Test
    public void panelKeyOpensTheGridOfCandidatesAndTheArrowsPageIt() {
        start();
        tap('s');
        openGrid();
        MoreCandidateWordView more = service.moreCandidateView;
        assertTrue(more.isShowing());
        MoreCandidateWordView2 grid = more.getCurrentKeyMap();
        assertEquals(15, grid.keyboardType);
        assertEquals("是", grid.getCellAtCenter().value);
        // 40 candidates in rows of 8: a page down goes to the last row, a page up back to the first
        function(23);
        drawFrames(more);
        assertEquals(-grid.getCellHeight(), grid.pickKeyDirection());
        assertEquals("手", grid.getCellAtCenter().value);
        function(22);
        drawFrames(more);
        assertEquals(0, grid.pickKeyDirection());
        assertEquals("是", grid.getCellAtCenter().value);
        // a quick swipe up across the grid pages it down too
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action, 600, 320 - 60 * i, 0);
            more.onTouchEvent(event);
            event.recycle();
        }
        drawFrames(more);
        assertEquals(-grid.getCellHeight(), grid.pickKeyDirection());

        // its abc key closes it, once the keyboard draws; after the next letter the arrow opens it again
        for (KeyPainter key : grid.keys) {
            if (key != null && key.getCodeByType((byte) 2) == (0xF0000 | 4)) touch(more, key.hitRect.centerX(), key.hitRect.centerY());
        }
        service.softKeyboardView.draw(new Canvas(Bitmap.createBitmap(1280, 440, Bitmap.Config.ARGB_8888)));
        assertTrue(!more.isShowing());
        tap('h');
        openGrid();
        assertTrue(more.isShowing());
        assertEquals("是", more.getCurrentKeyMap().getCellAtCenter().value);
    }

    /** Taps the more arrow at the end of the candidate strip (fn 9), once the strip is drawn. */
    private void openGrid() {
        service.softKeyboardView.layout(0, 0, 1280, service.softKeyboardView.getMeasuredHeight());
        service.softKeyboardView.draw(new Canvas(Bitmap.createBitmap(1280, 440, Bitmap.Config.ARGB_8888)));
        Rect strip = service.softKeyboardView.candHandler.viewRect;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, strip.right - 30, strip.centerY(), 0);
            service.softKeyboardView.onTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }
}
