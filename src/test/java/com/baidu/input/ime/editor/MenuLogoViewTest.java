package com.baidu.input.ime.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.baidu.ResourceSheet;
import com.baidu.SkinManager;
import com.baidu.input.ime.cand.CandidateView2;
import java.lang.reflect.Field;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.MultiMediaActivityTest;
import com.baidu.padinput.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The menu panel the candidate bar's logo opens (fn 31). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Start.TABLET)
public class MenuLogoViewTest {
    private EditText field;
    private ImeService service;

    /** Android ends the input before the next field starts it. */
    @After
    public void finishInput() {
        service.onFinishInput();
    }

    /** Draws the view as the screen would, 1280 wide, and returns the picture. */
    public static Bitmap draw(View v, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1280, v.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(1280, v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot;
    }

    public static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    public static void tap(View v, int x, int y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Starts the keyboard in a field holding the text and taps the logo at the bar's right end. */
    private MenuLogoView openMenu(ImeService[] started, String text) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(host);
        host.setContentView(field);
        field.setText(text);
        field.setSelection(text.length());
        ImeService service = Start.startInput(field);
        started[0] = service;
        this.service = service;
        // the logo at the bar's right end shows its word, dark on the light logo
        assertTrue(MultiMediaActivityTest.darkPixels(Bitmap.createBitmap(draw(service.softKeyboardView, 800), 1224, 4, 52, 68)) > 20);
        tap(service.softKeyboardView, 1250, 28);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        MenuLogoView menu = (MenuLogoView) popup;
        assertTrue(menu.isShowing());
        draw(menu, 800);
        return menu;
    }

    private static void tapIcon(MenuLogoView menu, int index) {
        tap(menu, menu.rects[index].centerX(), menu.panelarea.top + menu.rects[index].centerY());
    }

    @Test
    public void editingIconsEditTheField() {
        ImeService[] service = new ImeService[1];
        MenuLogoView menu = openMenu(service, "hello");
        tapIcon(menu, MenuLogoView.CLICK_INDEX_SELECT_ALL);
        assertEquals(0, field.getSelectionStart());
        assertEquals(5, field.getSelectionEnd());
        tapIcon(menu, MenuLogoView.CLICK_INDEX_CUT);
        assertEquals("", field.getText().toString());
        assertTrue(menu.isShowing());
    }

    @Test
    public void inputMethodIconOpensTheKeymapChooser() {
        ImeService[] service = new ImeService[1];
        MenuLogoView menu = openMenu(service, "");
        tapIcon(menu, MenuLogoView.CLICK_INDEX_IM);
        KeymapChooser chooser = KeymapChooser.getKeymapChooser(service[0]);
        assertTrue(chooser.isShown() || chooser.getParent() != null);
        draw(chooser, 800);
        // the cycle's two groups are checked: tap the cells that make them pinyin and wubi
        byte[] before = KeymapCycle.getKeys();
        for (int group = 0; group < 5; group++) {
            boolean checked = KeymapCycle.keyGroup(before[0]) == group || KeymapCycle.keyGroup(before[1]) == group;
            if (checked != (group == KeymapChooser.PY || group == KeymapChooser.WB)) {
                Rect cell = new Rect(chooser.findKeymapRect(group));
                tap(chooser, cell.centerX(), cell.centerY());
            }
        }
        Rect confirm = new Rect(chooser.findButtonRect(KeymapChooser.CONFIRM_BUTTON));
        tap(chooser, confirm.centerX(), confirm.centerY());
        byte[] keys = KeymapCycle.getKeys();
        assertEquals(2, keys.length);
        assertEquals(KeymapChooser.PY, KeymapCycle.keyGroup(keys[0]));
        assertEquals(KeymapChooser.WB, KeymapCycle.keyGroup(keys[1]));
        assertEquals(11, service[0].keyState.keymapIndex);
    }

    @Test
    public void activeKeymapInTheBarChooserOpensTheQuickChooser() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(host);
        host.setContentView(field);
        service = Start.startInput(field);
        draw(service.softKeyboardView, 800);
        // the skin's cells hold their labels, in the text face and in the active keymap's face
        ResourceSheet sheet = service.softKeyboardView.candHandler.themeInfo.settings;
        for (int face : new int[] {sheet.textSpriteId, sheet.actionSpriteId}) {
            Paint label = new Paint();
            label.setTextSize(SkinManager.dictCache.getEntry(face).scaledWidth);
            for (int i = 0; i < 2; i++) {
                float width = label.measureText(KeymapCycle.getKeyLabel(KeymapCycle.getKeys()[i]));
                assertTrue(width > 0 && width < CandidateView2.chooserRects[i + 1].width());
            }
        }
        // the bar's chooser cells: the active keymap's cell opens the quick chooser
        Rect cell = new Rect(CandidateView2.chooserRects[KeymapCycle.getIndex() + 1]);
        Rect chooser = service.softKeyboardView.candHandler.getChooserRect();
        cell.offset(chooser.left, chooser.top);
        tap(service.softKeyboardView, cell.centerX(), cell.centerY());
        KeymapChooser2 quick = KeymapChooser2.getKeymapChooser(service);
        assertTrue(quick.isShown());
        draw(quick, 800);
        Field main = KeymapChooser2.class.getDeclaredField("mainRect");
        main.setAccessible(true);
        Rect items = (Rect) main.get(quick);
        // its first item is the first group not in the cycle: handwriting, named as the bar names it
        Field names = KeymapChooser2.class.getDeclaredField("keyNames");
        names.setAccessible(true);
        assertEquals(com.baidu.input.pub.ResourceStrings.keymapLabels[KeymapChooser2.HW], ((String[]) names.get(quick))[0]);
        tap(quick, items.left + 4, items.centerY());
        assertEquals(KeymapChooser2.HW, KeymapCycle.keyGroup(KeymapCycle.getKeys()[0]));
        assertEquals(KeymapCycle.getKeys()[0], service.keyState.keymapIndex);
        assertFalse(quick.isShown());
    }

    @Test
    public void nightModeRedrawsTheKeyboardDark() {
        ImeService[] service = new ImeService[1];
        MenuLogoView menu = openMenu(service, "");
        int day = draw(service[0].softKeyboardView, 800).getPixel(640, 280);
        tapIcon(menu, MenuLogoView.CLICK_INDEX_NIGHTMODE);
        assertFalse(menu.isShowing());
        assertTrue(ImeSettings.hasFeature);
        int night = draw(service[0].softKeyboardView, 800).getPixel(640, 280);
        assertTrue(Color.red(night) + Color.green(night) + Color.blue(night)
                < Color.red(day) + Color.green(day) + Color.blue(day));
        service[0].toggleDisplayMode();
    }

    @Test
    public void heightSliderRedrawsAtTheNewHeight() {
        ImeService[] service = new ImeService[1];
        MenuLogoView menu = openMenu(service, "");
        int before = draw(service[0].softKeyboardView, 800).getHeight();
        int level = ImeSettings.skinType + 3;
        tapIcon(menu, MenuLogoView.CLICK_INDEX_ADJUSTHEIGHT);
        draw(menu, 800);
        // the handle sits on the keyboard's top edge; dragging it up raises the keyboard
        int edge = 800 - before - 2;
        touch(menu, MotionEvent.ACTION_DOWN, 640, edge);
        touch(menu, MotionEvent.ACTION_UP, 640, edge - 40);
        assertFalse(menu.isShowing());
        assertTrue(draw(service[0].softKeyboardView, 800).getHeight() > before);
        service[0].changeKeyboardLayout(level);
    }
}
