/*
 * Shows a full-screen popup for switching keymaps: a row of three keymap names and, unless the
 * chosen cycle key is 1, a two-column panel with an icon and label for each of two variants.
 * show() resets state, fills the three choices by leaving out the keymaps already held in cycle
 * slots 0 and 1, loads icons and labels, and opens the PopupWindow. onDraw works out mainRect and
 * panelRect once per show, on the first draw after mainRect was emptied. Each touch sets
 * pressedIndex (0–2 for the row, 3–4 for the panel); on release, commitSelection applies the
 * choice through KeymapCycle and the keymap controller, then dismiss closes the popup.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.Sprite;
import com.baidu.ViewLayout;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ImeService;

public class KeymapChooser2 extends View {

    /**
     * Keymap indices 0 to 4, the same range that mapKeyMap returns and that show walks when
     * filling keyIndices.
     */
    public static final int PY = 0;

    public static final int EN = 1;

    public static final int HW = 2;

    public static final int WB = 3;

    public static final int BH = 4;

    private static final int darkColor = Color.rgb(13, 13, 13);

    private static final int grayColor = Color.rgb(103, 103, 103);

    /**
     * Non-null only from show until dismiss; show returns early while it is showing, so at most
     * one popup is open.
     */
    private PopupWindow popupWindow;

    /**
     * Created lazily by getKeymapChooser with the first context passed in and reused afterwards.
     */
    private static KeymapChooser2 instance;

    private Paint textPaint = new Paint();
    private Paint highlightPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint bitmapPaint = new Paint();
    /**
     * Filled by show: entry j is the keymap index drawn in column j of mainRect, and keyNames[j]
     * is its label.
     */
    private int[] keyIndices = new int[3];
    private String[] keyNames = new String[3];
    /**
     * Emptied by show so that the next onDraw recomputes the row and panel positions.
     */
    private Rect mainRect = new Rect();
    private Rect itemRect = new Rect();
    /**
     * -1 means nothing is under the touch, 0–2 is a row item and 3–4 is a panel column; drawing
     * and commitSelection both read it.
     */
    private int pressedIndex = -1;
    private Rect focusRect = new Rect();

    private View anchorView = null;

    private Bitmap selectedBitmap = null;
    private Bitmap normalBitmap = null;
    private NinePatch panelPatch;
    private NinePatch selectedPatch = null;
    private NinePatch normalPatch = null;
    private NinePatch focusPatch;

    private int itemWidth;
    private int itemHeight;
    /**
     * Stays null when there is no panel (keyMode 1), and is set only by onDraw.
     */
    private Rect panelRect;

    private byte keyMode;
    /**
     * Set to half the screen width in show; the panel is two columns of this width.
     */
    private int columnWidth;
    private int panelHeight;
    private Bitmap arrowBitmap;
    private Bitmap firstIcon;
    private Bitmap secondIcon;
    /**
     * Set in show, true for secondary keys and false for third-group keys; it swaps what panel
     * columns 3 and 4 do in commitSelection.
     */
    private boolean reversed;
    private boolean fromBottom;
    /**
     * Null when keyMode is 1, which turns off both drawing and hit-testing of the panel.
     */
    private String[] subLabels;

    /**
     * Gates onDraw; dismiss clears it before it closes the window.
     */
    private boolean showing = false;

    /**
     * Applies the item under pressedIndex on touch-up. For row items 0–2 it turns the keymap index
     * into a key code. For panel columns 3–4 it switches between keyMode and its mapKey
     * counterpart, or sends function keys when opened from the bottom. Any other value, including
     * -1, does nothing.
     */
    private void commitSelection() {
        ImeService imeService = (ImeService) getContext();
        byte keyValue;
        switch (pressedIndex) {
            case 0:
            case 1:
            case 2:
                AppState.usageStore.incrementInt(
                        1828);
                int target = keyIndices[pressedIndex];
                // The base offset depends on orientation. The low bit of the stored entry for the
                // chosen keymap picks which of its two variants keyCodeFor returns.
                int type = !AppState.isPortrait ? 134 : 128;
                // Example: in landscape with target 2, this reads byte 136 and keeps bit 0, so
                // switchTo is 0 or 1.
                byte switchTo = (byte) (AppState.usageStore.getByte(type + target) & 1);
                keyValue = KeymapCycle.keyCodeFor(target, switchTo);
                // From the bottom, the result becomes the current key; otherwise it takes the
                // place of keyMode in the cycle.
                if (fromBottom) {
                    KeymapCycle.setCurrentKey(keyValue);
                } else {
                    KeymapCycle.replaceKey(keyMode, keyValue);
                }
                KeymapCycle.clearPendingKey();
                imeService.keymapController.onFunctionKey(118);
                imeService.keymapController.onUpdate();
                break;
            // First panel column. It applies mapKey when not reversed and keeps keyMode when
            // reversed; case 4 is the mirror image with reversed flipped. From the bottom, the
            // branch is chosen by whether inputState.group is 48. When no branch matches (here
            // reversed with group not 48), only onUpdate runs.
            case 3:
                AppState.usageStore.incrementInt(
                        1832);
                if (fromBottom) {
                    if (!reversed && imeService.inputState.group != 48) {
                        imeService.keymapController.onFunctionKey(3);
                    } else if (!reversed && imeService.inputState.group == 48) {
                        keyValue = KeymapCycle.mapKey(KeymapCycle.getCurrentKey());
                        KeymapCycle.setCurrentKey(keyValue);
                        imeService.keymapController.onFunctionKey(118);
                    } else if (reversed && imeService.inputState.group == 48) {
                        imeService.keymapController.onFunctionKey(4);
                    }
                } else {
                    keyValue = !reversed ? KeymapCycle.mapKey(keyMode) : keyMode;
                    KeymapCycle.replaceKey(keyMode, keyValue);
                    KeymapCycle.clearPendingKey();
                    imeService.keymapController.onFunctionKey(118);
                }
                imeService.keymapController.onUpdate();
                break;
            case 4:
                AppState.usageStore.incrementInt(
                        1832);
                if (fromBottom) {
                    if (reversed && imeService.inputState.group != 48) {
                        imeService.keymapController.onFunctionKey(3);
                    } else if (reversed && imeService.inputState.group == 48) {
                        keyValue = KeymapCycle.mapKey(KeymapCycle.getCurrentKey());
                        KeymapCycle.setCurrentKey(keyValue);
                        imeService.keymapController.onFunctionKey(118);
                    } else if (!reversed && imeService.inputState.group == 48) {
                        imeService.keymapController.onFunctionKey(4);
                    }
                } else {
                    keyValue = !reversed ? keyMode : KeymapCycle.mapKey(keyMode);
                    KeymapCycle.replaceKey(keyMode, keyValue);
                    KeymapCycle.clearPendingKey();
                    imeService.keymapController.onFunctionKey(118);
                }
                imeService.keymapController.onUpdate();
                break;
            default:
                break;
        }
    }
    /**
     * Row items are tested first, so a point inside both areas counts as a row item. Example:
     * mainRect.left 100, itemWidth 50, x 180 gives 80 / 50 = 1. Panel example: panelRect.left 0,
     * columnWidth 400, x 500 gives 1 + 3 = 4. Rect.contains leaves out the right edge, so the
     * results stay within 0–2 and 3–4.
     */
    private void updatePressedIndex(int x, int y) {
        pressedIndex = -1;
        if (mainRect.contains(x, y)) {
            pressedIndex = (x - mainRect.left) / itemWidth;
        } else if (panelRect != null && panelRect.contains(x, y)) {
            pressedIndex = ((x - panelRect.left) / columnWidth) + 3;
        }
    }

    /**
     * Draws the panel background and a divider between its two columns. It then sizes one box per
     * column from the larger icon and the wider, taller label, and hands off to the vertical or
     * horizontal layout. If even the horizontal box is taller than the panel, it stops after the
     * divider.
     */
    private void drawSubLabels(Canvas canvas) {
        if (panelRect == null || panelRect.isEmpty()) return;
        panelPatch.draw(canvas, panelRect);

        // The divider is two lines at alpha 204, dark and then gray one pixel to the right, drawn
        // the same way as the row dividers in onDraw.
        linePaint.setColor(Sprite.darkenColor(darkColor));
        linePaint.setAlpha(204);
        canvas.drawLine(
                panelRect.left + columnWidth, panelRect.top + 4,
                panelRect.left + columnWidth, panelRect.bottom - 4,
                linePaint);
        linePaint.setColor(Sprite.darkenColor(grayColor));
        linePaint.setAlpha(204);
        canvas.drawLine(
                panelRect.left + columnWidth + 1, panelRect.top + 4,
                panelRect.left + columnWidth + 1, panelRect.bottom - 4,
                linePaint);
        int bWidth =
                firstIcon.getWidth() > secondIcon.getWidth() ? firstIcon.getWidth() : secondIcon.getWidth();
        int bHeight =
                firstIcon.getHeight() > secondIcon.getHeight() ? firstIcon.getHeight() : secondIcon.getHeight();
        int group = KeymapCycle.keyGroup(keyMode);
        // Each label is the keymap's setting label, a dash, then the variant sub-label.
        String keyName1 = ResourceStrings.settingLabels[group] + "-" + subLabels[0];
        String keyName2 = ResourceStrings.settingLabels[group] + "-" + subLabels[1];
        Rect bounds = new Rect();
        // Example: density 1.5 gives 33, which the cap lowers to 30.
        int textSize = (int) (22 * AppState.densityScale);
        if (textSize > 30) textSize = 30;
        textPaint.setTextSize(textSize);
        highlightPaint.setTextSize(textSize);
        textPaint.getTextBounds(keyName1, 0, keyName1.length(), bounds);
        int keyNameW1 = bounds.width();
        int keyNameH1 = bounds.height();
        bounds = new Rect();
        textPaint.getTextBounds(keyName2, 0, keyName2.length(), bounds);
        int keyNameW2 = bounds.width();
        int keyNameH2 = bounds.height();

        int keyNameH = keyNameH1 > keyNameH2 ? keyNameH1 : keyNameH2;
        int keyNameW = keyNameW1 > keyNameW2 ? keyNameW1 : keyNameW2;
        // Box size for the icon-above-label layout: bHeight + 4 × keyNameH + 2 × spacing. Example:
        // bHeight 40, keyNameH 20, spacing 4 gives 40 + 20 + 40 + 20 + 8 = 128.
        int pWidth = bHeight + keyNameH + (keyNameH << 1) +
                keyNameH + (AppState.spacing << 1);
        int halfH = keyNameH >> 1;
        int pHeight;
        // icon above the label when it fits, otherwise icon beside the label
        boolean showBigLabels;
        // A square box is used if it fits the panel height. If not, the box is shortened by one
        // keyNameH. If still too tall, the code switches to icon beside label. Example: panel
        // height 120 and pWidth 128 gives pHeight 108, which fits, so the layout is vertical with
        // a 128 × 108 box.
        if (pWidth > panelRect.height()) {
            pHeight = pWidth - keyNameH;
            if (pHeight > panelRect.height()) {
                if (bHeight <= keyNameH) {
                    bHeight = keyNameH;
                }
                halfH = keyNameH >> 1;
                if ((halfH << 1) + bHeight > panelRect.height()) {
                    return;
                }
                // halfH is rounded down, so for an odd keyNameH such as 21 the padding is 20, not
                // 21.
                pHeight = bHeight + (halfH << 1);
                pWidth = bWidth + keyNameW + (keyNameH << 1) + keyNameH;
                showBigLabels = false;
            } else {
                showBigLabels = true;
            }
        } else {
            showBigLabels = true;
            pHeight = pWidth;
        }
        Paint p1, p2;
        NinePatch b1, b2;
        // The relevant key is the current key when opened from the bottom, and the other key
        // otherwise. If it is secondary, the first column gets the selected background and
        // highlight text; if not, the second column does.
        if (KeymapCycle.isSecondaryKey(fromBottom ?
                KeymapCycle.getCurrentKey() : KeymapCycle.getOtherKey())) {
            b1 = selectedPatch;
            b2 = normalPatch;
            p1 = highlightPaint;
            p2 = textPaint;
        } else {
            b1 = normalPatch;
            b2 = selectedPatch;
            p1 = textPaint;
            p2 = highlightPaint;
        }
        if (showBigLabels) {
            drawKeyPairVertical(canvas, b1, b2, p1, p2, pWidth, pHeight, keyNameH,
                    keyName1, keyNameW1, keyNameH1, keyName2, keyNameW2, keyNameH2);
        } else {
            drawKeyPairHorizontal(canvas, b1, b2, p1, p2, pWidth, pHeight, keyNameH, halfH,
                    keyName1, keyNameW1, keyNameH1, keyName2, keyNameW2, keyNameH2);
        }
    }

    /**
     * Lays out each column with the icon to the left of the label, the two separated by space and
     * centred as a group. The box is centred in a columnWidth × panelHeight cell, and baseline is
     * the half text height passed in.
     */
    private void drawKeyPairHorizontal(Canvas canvas,
                                       NinePatch b1, NinePatch b2, Paint p1, Paint p2,
                                       int pWidth, int pHeight, int space, int baseline,
                                       String keyName1, int keyNameW1, int keyNameH1,
                                       String keyName2, int keyNameW2, int keyNameH2) {
        Rect rect = new Rect(panelRect.left, panelRect.top,
                panelRect.left + columnWidth, panelRect.top + panelHeight);
        // Centres the box in the cell; for example, a 400-wide cell and a 160-wide box give an
        // offset of 120.
        int halfCol = (rect.width() - pWidth) >> 1;
        int left = rect.left + halfCol;
        int right = left + pWidth;
        int halfRow = (rect.height() - pHeight) >> 1;
        int top = rect.top + halfRow;
        int bottom = top + pHeight;
        b1.draw(canvas, new Rect(left, top, right, bottom), bitmapPaint);
        // The focus frame is the box inset by spacing on every side, and appears only in the
        // pressed column.
        if (pressedIndex == 3) {
            focusRect = new Rect();
            focusRect.left = left + AppState.spacing;
            focusRect.right = right - AppState.spacing;
            focusRect.top = top + AppState.spacing;
            focusRect.bottom = bottom - AppState.spacing;
            focusPatch.draw(canvas, focusRect);
        }
        int bLeft = rect.left + ((rect.width() - (firstIcon.getWidth() + keyNameW1 + space)) >> 1);
        int bTop = rect.top + ((rect.height() - firstIcon.getHeight()) >> 1);
        canvas.drawBitmap(firstIcon, bLeft, bTop, bitmapPaint);
        // The paints align text to CENTER, so this x is the middle of the label: after the icon,
        // the gap, then half the label width.
        int fontLeft = bLeft + firstIcon.getWidth() + space + (keyNameW1 >> 1);
        int fontBaseline = rect.centerY() + baseline - AppState.spacing;
        canvas.drawText(keyName1, fontLeft, fontBaseline, p1);
        rect = new Rect(panelRect.left + columnWidth, panelRect.top,
                panelRect.left + (columnWidth << 1), panelRect.top + panelHeight);
        halfCol = (rect.width() - pWidth) >> 1;
        left = rect.left + halfCol;
        right = left + pWidth;
        halfRow = (rect.height() - pHeight) >> 1;
        top = rect.top + halfRow;
        bottom = top + pHeight;
        b2.draw(canvas, new Rect(left, top, right, bottom), bitmapPaint);
        if (pressedIndex == 4) {
            focusRect = new Rect();
            focusRect.left = left + AppState.spacing;
            focusRect.right = right - AppState.spacing;
            focusRect.top = top + AppState.spacing;
            focusRect.bottom = bottom - AppState.spacing;
            focusPatch.draw(canvas, focusRect);
        }
        bLeft = rect.left + ((rect.width() - (secondIcon.getWidth() + keyNameW2 + space)) >> 1);
        bTop = rect.top + ((rect.height() - secondIcon.getHeight()) >> 1);
        canvas.drawBitmap(secondIcon, bLeft, bTop, bitmapPaint);
        // The second label keeps the first label's offset (worked out from keyNameW1), shifted by
        // one column, and uses the same baseline.
        fontLeft = fontLeft + columnWidth;
        canvas.drawText(keyName2, fontLeft, fontBaseline, p2);
    }

    /**
     * Same cell and box placement as the horizontal layout, but the icon sits above the label, and
     * icon, gap and label together are centred vertically.
     */
    private void drawKeyPairVertical(Canvas canvas,
                                     NinePatch b1, NinePatch b2, Paint p1, Paint p2,
                                     int pWidth, int pHeight, int space,
                                     String keyName1, int keyNameW1, int keyNameH1,
                                     String keyName2, int keyNameW2, int keyNameH2) {
        Rect rect = new Rect(panelRect.left, panelRect.top,
                panelRect.left + columnWidth, panelRect.top + panelHeight);
        int halfCol = (rect.width() - pWidth) >> 1;
        int left = rect.left + halfCol;
        int right = left + pWidth;
        int halfRow = (rect.height() - pHeight) >> 1;
        int top = rect.top + halfRow;
        int bottom = top + pHeight;
        b1.draw(canvas, new Rect(left, top, right, bottom), bitmapPaint);
        if (pressedIndex == 3) {
            focusRect = new Rect();
            focusRect.left = left + AppState.spacing;
            focusRect.right = right - AppState.spacing;
            focusRect.top = top + AppState.spacing;
            focusRect.bottom = bottom - AppState.spacing;
            focusPatch.draw(canvas, focusRect);
        }
        int bLeft = rect.left + ((rect.width() - firstIcon.getWidth()) >> 1);
        int bTop = rect.top + ((rect.height() - (firstIcon.getHeight() + keyNameH1 + space)) >> 1);
        canvas.drawBitmap(firstIcon, bLeft, bTop, bitmapPaint);
        int fontLeft = rect.centerX();
        // The baseline falls below the icon by the gap plus half the label height; the text x is
        // the cell centre.
        int fontBaseline = bTop + firstIcon.getHeight() + space + (keyNameH1 >> 1);
        canvas.drawText(keyName1, fontLeft, fontBaseline, p1);
        rect = new Rect(panelRect.left + columnWidth, panelRect.top,
                panelRect.left + (columnWidth << 1), panelRect.top + panelHeight);
        halfCol = (rect.width() - pWidth) >> 1;
        left = rect.left + halfCol;
        right = left + pWidth;
        halfRow = (rect.height() - pHeight) >> 1;
        top = rect.top + halfRow;
        bottom = top + pHeight;
        b2.draw(canvas, new Rect(left, top, right, bottom), bitmapPaint);
        if (pressedIndex == 4) {
            focusRect = new Rect();
            focusRect.left = left + AppState.spacing;
            focusRect.right = right - AppState.spacing;
            focusRect.top = top + AppState.spacing;
            focusRect.bottom = bottom - AppState.spacing;
            focusPatch.draw(canvas, focusRect);
        }
        bLeft = rect.left + ((rect.width() - secondIcon.getWidth()) >> 1);
        bTop = rect.top + ((rect.height() - (secondIcon.getHeight() + keyNameH2 + space)) >> 1);
        canvas.drawBitmap(secondIcon, bLeft, bTop, bitmapPaint);
        // The second label uses the first column's baseline and a centre one column to the right.
        fontLeft = fontLeft + columnWidth;
        canvas.drawText(keyName2, fontLeft, fontBaseline, p2);
    }

    /**
     * Private; callers get the shared instance from getKeymapChooser. It loads the nine-patch
     * backgrounds and the arrow. When ImeSettings.hasFeature is set, it darkens the text colours
     * and draws bitmaps at alpha 0xcc instead of fully opaque.
     */
    private KeymapChooser2(Context context) {
        super(context);
        Bitmap panel = BitmapFactory.decodeResource(getResources(), 2130837506);
        panelPatch = new NinePatch(panel, panel.getNinePatchChunk(), null);
        Bitmap focus = BitmapFactory.decodeResource(getResources(), 2130837626);
        focusPatch = new NinePatch(focus, focus.getNinePatchChunk(), null);
        textPaint.setAntiAlias(true);
        if (ImeSettings.hasFeature) {
            textPaint.setColor(Sprite.darkenColor(Color.WHITE));
            highlightPaint.setColor(Sprite.darkenColor(Color.parseColor("#FFFF99")));
            bitmapPaint.setAlpha(0xcc);
        } else {
            textPaint.setColor(Color.WHITE);
            highlightPaint.setColor(Color.parseColor("#FFFF99"));
            bitmapPaint.setAlpha(0xff);
        }
        bitmapPaint.setAntiAlias(true);
        // With CENTER alignment, every drawText call in this class passes the middle of the text
        // as x.
        textPaint.setTextAlign(Paint.Align.CENTER);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(0);

        selectedBitmap = BitmapFactory.decodeResource(getResources(), 2130837667);
        normalBitmap = BitmapFactory.decodeResource(getResources(), 2130837692);
        selectedPatch = new NinePatch(selectedBitmap, selectedBitmap.getNinePatchChunk(), null);
        normalPatch = new NinePatch(normalBitmap, normalBitmap.getNinePatchChunk(), null);
        arrowBitmap = BitmapFactory.decodeResource(getResources(), 2130837610);
    }

    /**
     * Clears showing first so any pending draw paints nothing. The rest runs only if a popup is on
     * screen: it closes it, drops the window so show can open a new one, resets the anchor's
     * flipArrow and marks CandidateView2 dirty for a redraw. The anchor must be a CandidateView.
     */
    public void dismiss() {
        showing = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
            if (anchorView != null) {
                CandidateView view = (CandidateView) anchorView;
                view.candler.flipArrow = false;
                CandidateView2.chooserDirty = true;
                view.postInvalidate();
            }
        }
    }

    /**
     * Maps a cycle key code to a keymap index 0–4, and any unlisted code to 0. Example: 12 and 13
     * give 2, and 4 and 6 give 1. show uses it to leave out the keymaps already in cycle slots 0
     * and 1.
     */
    public int mapKeyMap(byte thirdKey) {
        int keyMap = 0;
        switch (thirdKey) {
            case 1:
                keyMap = 4;
                break;
            case 2:
            case 3:
                keyMap = 3;
                break;
            case 4:
            case 6:
                keyMap = 1;
                break;
            case 12:
            case 13:
                keyMap = 2;
                break;
        }
        return keyMap;
    }

    /**
     * Draws nothing unless shown. The first draw after show fixes both rectangles; later draws
     * only repaint with the current pressedIndex.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        if (!showing) return;
        if (mainRect.isEmpty()) {
            // part of the screen height not covered by the canvas
            int diff = AppState.screenHeight - canvas.getClipBounds().height();
            // Centres the three items; for example, screen width 800 and itemWidth 60 give (800 −
            // 180) / 2 = 310.
            int x = (AppState.screenWidth - (itemWidth * 3)) / 2;
            // Places the row above the key area and candidate bar, leaving room for the arrow
            // below it. Subtracting diff turns screen coordinates into canvas coordinates.
            int y = AppState.screenHeight - AppState.keyWidth - AppState.candidateHeight -
                    itemHeight - arrowBitmap.getHeight() - diff + (AppState.spacing << 1);
            y += (AppState.candidateHeight - AppState.displayRect.height()) / 2;
            ImeService imeService = (ImeService) getContext();
            ViewLayout keyboardLayout =
                    imeService.softKeyboardView.nowMap.editorState;
            // With layout sprite 2, the row is raised by half of size[1].
            if (keyboardLayout != null && keyboardLayout.itemSprite == 2) {
                y -= keyboardLayout.size[1] / 2;
            }
            mainRect.set(x, y, x + (itemWidth * 3), y + itemHeight);

            if (subLabels != null) {
                byte key = KeymapCycle.getActiveKey();
                // Raises the panel by half a candidate height when the active key is 12 or 13 and
                // the group is not 48.
                int offset =
                        imeService.inputState.group != 48 &&
                                (key == 13 ||
                                        key == 12) ? (AppState.candidateHeight / 2) : 0;
                x = (AppState.screenWidth - (columnWidth * 2)) / 2;
                // Centres the panel vertically in the keyWidth-high band at the bottom of the
                // canvas.
                y = AppState.screenHeight - AppState.keyWidth - diff - offset
                        + (AppState.keyWidth - panelHeight) / 2;
                if (keyboardLayout != null && keyboardLayout.itemSprite == 2) {
                    int offsetY = keyboardLayout.size[1] +
                            keyboardLayout.padding[1] +
                            keyboardLayout.padding[3];
                    // Makes the panel taller by the layout's height and vertical padding. This
                    // runs only while mainRect is empty, and show resets panelHeight to keyWidth,
                    // so the growth is applied once per show.
                    panelHeight += offsetY;
                    y = AppState.screenHeight - AppState.keyWidth - diff - offset +
                            (offsetY + AppState.keyWidth - panelHeight) / 2;
                }
                panelRect = new Rect(x, y, x + (columnWidth * 2), y + panelHeight);
            }
        }

        panelPatch.draw(canvas, mainRect);
        // Two dividers split the row into three items. Each is a dark and a gray line one pixel
        // apart, inset 8 px at the top and 12 px at the bottom.
        for (int i = 0; i < 2; ++i) {
            linePaint.setColor(Sprite.darkenColor(darkColor));
            linePaint.setAlpha(204);
            canvas.drawLine(mainRect.left + (i + 1) * itemWidth, mainRect.top + 8,
                    mainRect.left + (i + 1) * itemWidth, mainRect.bottom - 12, linePaint);
            linePaint.setColor(Sprite.darkenColor(grayColor));
            linePaint.setAlpha(204);
            canvas.drawLine(mainRect.left + (i + 1) * itemWidth + 1, mainRect.top + 8,
                    mainRect.left + (i + 1) * itemWidth + 1, mainRect.bottom - 12, linePaint);
        }
        // The arrow is centred on displayRect and overlaps the row's bottom edge by 3 px.
        canvas.drawBitmap(arrowBitmap, AppState.displayRect.centerX() - arrowBitmap.getWidth() / 2,
                mainRect.bottom - 3, null);
        // Starts one item to the left of the row, because the loop moves right before drawing;
        // pass i therefore covers column i.
        itemRect.set(mainRect.left - itemWidth, mainRect.top, mainRect.left, mainRect.bottom);
        int textSize = (int) (18 * AppState.densityScale);
        if (textSize > 30) textSize = 30;
        textPaint.setTextSize(textSize);
        for (int i = 0; i < 3; i++) {
            itemRect.left += itemWidth;
            itemRect.right += itemWidth;
            if (pressedIndex == i) {
                focusRect.set(itemRect);
                focusRect.left += AppState.spacing;
                focusRect.right -= AppState.spacing;
                focusRect.top += AppState.spacing;
                focusRect.bottom -= AppState.spacing;
                focusPatch.draw(canvas, focusRect);
            }
            // The baseline is the item centre plus half the text size, minus spacing, which puts
            // the centred text roughly in the middle of the item.
            canvas.drawText(keyNames[i], itemRect.centerX(),
                    itemRect.centerY() + ((int) textPaint.getTextSize() >> 1) - AppState.spacing,
                    textPaint);
        }
        if (subLabels != null)
            drawSubLabels(canvas);
    }

    /**
     * Recomputes pressedIndex on every event. Down and move redraw the focus frame; up commits and
     * then closes. Every event is consumed. A release outside both areas leaves pressedIndex at
     * -1, so the popup closes with no change.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        int action = event.getAction();

        updatePressedIndex(eventX, eventY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                commitSelection();
                dismiss();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * anchorView is updated even when show returns early because a popup is already open or
     * keyEnabled[4] is set. Example of the choice filter: if slots 0 and 1 map to 1 and 3,
     * keyIndices becomes 0, 2, 4.
     */
    public void show(View anchor, int keyIndex, boolean bottom) {
        anchorView = anchor;
        if (popupWindow != null && popupWindow.isShowing()
                || AppState.keyEnabled[4]) {
            return;
        }
        AppState.usageStore.incrementInt(
                1824);
        pressedIndex = -1;
        fromBottom = bottom;
        mainRect.setEmpty();
        // Item height is 40 scaled by density, and width is five quarters of that; for example,
        // density 1.5 gives 60 high and 75 wide.
        itemHeight = (int) (AppState.densityScale * 40);
        itemWidth = itemHeight * 5 / 4;
        panelHeight = AppState.keyWidth;
        columnWidth = AppState.screenWidth / 2;
        int excludeOne = mapKeyMap(KeymapCycle.keyAt(0));
        int excludeTwo = mapKeyMap(KeymapCycle.keyAt(1));
        for (int i = 0, j = 0; i < 5; ++i) {
            if (i != excludeOne && i != excludeTwo) {
                keyIndices[j] = i;
                keyNames[j++] = ResourceStrings.settingLabels[i];
            }
        }
        keyMode = KeymapCycle.keyAt(keyIndex);
        if (keyMode == 1) {
            subLabels = null;
            panelRect = null;
        } else {
            subLabels = new String[2];
            // Keys 12 and 13 use the sub-label pair at 8 and 9, and other keys use 6 and 7.
            if (keyMode == 13 || keyMode == 12) {
                subLabels[0] = ResourceStrings.settingLabels[8];
                subLabels[1] = ResourceStrings.settingLabels[9];
            } else {
                subLabels[0] = ResourceStrings.settingLabels[6];
                subLabels[1] = ResourceStrings.settingLabels[7];
            }
            if (KeymapCycle.isThirdGroup(keyMode)) {
                reversed = false;
                if (keyMode == 13) {
                    secondIcon = BitmapFactory.decodeResource(getResources(), 2130837668);
                    firstIcon = BitmapFactory.decodeResource(getResources(), 2130837671);
                } else {
                    secondIcon = BitmapFactory.decodeResource(getResources(), 2130837511);
                    firstIcon = BitmapFactory.decodeResource(getResources(), 2130837563);
                }
            } else if (KeymapCycle.isSecondaryKey(keyMode)) {
                reversed = true;
                if (keyMode == 12) {
                    firstIcon = BitmapFactory.decodeResource(getResources(), 2130837670);
                    secondIcon = BitmapFactory.decodeResource(getResources(), 2130837669);
                } else {
                    secondIcon = BitmapFactory.decodeResource(getResources(), 2130837512);
                    firstIcon = BitmapFactory.decodeResource(getResources(), 2130837562);
                }
            }
        }
        // The window covers the whole screen, so every touch reaches onTouchEvent, including the
        // touch that ends the choice outside both areas.
        popupWindow = new PopupWindow(this, AppState.screenWidth, AppState.screenHeight);
        popupWindow.showAtLocation(anchorView, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
        showing = true;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized KeymapChooser2 getKeymapChooser(Context context) {
        if (instance == null) {
            instance = new KeymapChooser2(context);
        }
        return instance;
    }
}
