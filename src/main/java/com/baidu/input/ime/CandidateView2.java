/*
 * Lays out a scrollable row or column of candidate strings, draws it on a Canvas, and turns
 * touches and key events into candidate codes and cursor changes. setConfig must run first: it
 * fixes the geometry, cell pool, cached cell bitmap and clip rectangle that every draw and hit
 * test reads. setItems or updateItems then supplies the strings and the scroll range. During a
 * touch, onTouchDown, onScroll and onTouchMove record positions, then computeFling, stepFling and
 * stepScroll move scrollOffset frame by frame while drawPanel repaints from it. handleInput maps
 * the release to a result according to state, and the needsRedraw, wasRedraw and forceRedraw flags
 * tell the caller whether another frame is needed.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.SkinManager;
import com.baidu.Sprite;
import com.baidu.ViewLayout;
import com.baidu.input.pub.AppState;

/**
 * Scroll state lives in scrollOffset: positive values mean the list is pulled past its first item,
 * and negative values mean it has moved forward. Anything below minus (hidden items times
 * itemStep) is past the last item.
 */
public final class CandidateView2 {

    /**
     * Chosen by updateItems from the key state; it selects the branch of handleInput and, when
     * zero, limits acceptsKey and canShowLabels.
     */
    public int state;
    private int cellWidth;
    private int cellHeight;
    private int spanX;
    private int spanY;
    /**
     * Length of the visible strip along the scroll axis: visibleCount cells of cellHeight when
     * vertical (orientation 0), of cellWidth otherwise.
     */
    private int span;
    private int originX;
    private int originY;
    private int stepX;
    private int stepY;
    /**
     * Size of one cell along the scroll axis; one of stepX and stepY is zero, so their sum picks
     * the right dimension.
     */
    private int itemStep;
    private int scrollOffset = 0;
    private int pressedIndex = -1;
    private int selectedIndex = -1;
    private int visibleCount;
    private int orientation;
    private int itemCount;
    /**
     * itemCount times itemStep, the full scroll length used to scale the indicator bar in
     * updateOffset.
     */
    private int totalScroll;
    private boolean forceRedraw = false;
    /**
     * needsRedraw marks that another animation frame is wanted, and wasRedraw keeps its value from
     * the previous step, so consumeRedraw can spot the frame where animation stops.
     */
    private boolean needsRedraw = false;
    private boolean wasRedraw = false;
    /**
     * Set by onScroll and cleared by onTouchDown, so it reports a drag in progress rather than an
     * inertial fling.
     */
    private boolean flinging = false;
    private boolean scrollable;
    /**
     * Set in drawPanel (and cleared by stepScroll) when the offset has passed the first or last
     * item; drawItems and the snap-back logic branch on them.
     */
    private boolean overTop;
    private boolean overBottom;
    private Rect pressedRect;
    private Rect clipRect;
    private Rect edgeRect = new Rect();
    private int touchX;
    private int touchY;
    /**
     * Pool of visibleCount+1 reusable cells, one more than fit, so a partly scrolled strip can
     * show a cut-off cell at each end.
     */
    private HintItem[] cells;
    private Rect hitRect;
    private int textSize;
    private int textBaseline;
    /**
     * Earlier touch end positions from onScroll, with -1 meaning none yet; computeFling derives
     * speed from them.
     */
    private int prevTouchX;
    private int prevTouchY;
    private int lastRight;
    private int lastBottom;
    /**
     * Pixels of fling still to travel; stepFling drains it by scrollStep per frame.
     */
    private double flingDistance;
    private int scrollDirection;
    private int scrollStep;
    /**
     * One sixteenth of the cell size along the axis, e.g. 6 for a 96-pixel cell; shorter flings
     * are ignored.
     */
    private int minFling;
    private Paint paint;
    public int totalSize;
    public ViewLayout config;
    public Sprite headerDrawer;
    public Sprite itemDrawer;
    private int borderColor;
    private int textColor;
    private int highlightColor;
    /**
     * One cell's item sprite pre-rendered by setConfig, blitted behind every cell instead of
     * drawing the sprite per cell.
     */
    private Bitmap background;
    private float baseOffsetStart;
    /**
     * Indicator bar extent at zero scroll; drawStart and drawEnd are these shifted by the current
     * offset.
     */
    private float baseOffsetEnd;
    private float drawStart;
    private float drawEnd;
    private String[] items;
    private String[] labels;
    /**
     * Static, so it is shared by all instances and built once, with the text colour of whichever
     * instance configured first.
     */
    public static NinePatch ninePatch;
    private static byte edgeSize;
    private int[] margins;
    /**
     * Which edge carries the scroll indicator: 0 top, 1 bottom, 2 left, anything else right, as
     * set by setConfig.
     */
    private int gravity;

    /**
     * Places an edgeSize-thick bar just outside the cell area, inside the chosen margin, and spans
     * it from drawStart to drawEnd along the scroll axis.
     */
    private final void drawEdge(Canvas canvas) {
        Rect rect = edgeRect;
        switch(gravity) {
            case 0:
                rect.top = originY-margins[1];
                rect.bottom = rect.top+edgeSize;
                rect.left = originX+(int)drawStart;
                rect.right = originX+(int)drawEnd;
                break;
            case 1:
                rect.bottom = originY+cellHeight+margins[3];
                rect.top = rect.bottom-edgeSize;
                rect.left = originX+(int)drawStart;
                rect.right = originX+(int)drawEnd;
                break;
            case 2:
                rect.left = originX-margins[0];
                rect.right = rect.left+edgeSize;
                rect.top = originY+(int)drawStart;
                rect.bottom = originY+(int)drawEnd;
                break;
            default:
                rect.right = originX+cellWidth+margins[2];
                rect.left = rect.right-edgeSize;
                rect.top = originY+(int)drawStart;
                rect.bottom = originY+(int)drawEnd;
        }
        ninePatch.draw(canvas, rect);
    }

    /**
     * Lays out cells 1 to count-1, each one step after the previous, so cells[0] must already be
     * positioned; cell n shows item firstIndex+n.
     */
    private void drawCells(Canvas canvas, Paint paint, int count, int count2) {
        for (int count3 = 1; count3 < count; count3++) {
            cells[count3].bounds.set(cells[count3 - 1].bounds);
            cells[count3].bounds.offset(stepX, stepY);
            drawCell(canvas, paint, cells[count3], count2 + count3);
        }
    }

    /**
     * bounds is the part of the strip that items cover; when overscrolled it is shorter than span,
     * so the number of whole cells that fit and the leftover pixels decide the layout.
     */
    private final void drawItems(Canvas canvas, Paint paint, Rect bounds) {
        int count;
        int offset;
        resetCells();
        int left = bounds.left;
        int top = bounds.top;
        if (orientation == 0) {
            count = bounds.height();
        } else {
            count = bounds.width();
        }
        // With itemStep 100 and a 350-pixel extent, stepCount is 3 and remainingPixels 50.
        int stepCount = count/itemStep;
        int remainingPixels = count%itemStep;
        if (textSize > 0) {
            this.paint.setTextSize((float)textSize);
            this.paint.setAntiAlias(true);
            this.paint.setTextAlign(Paint.Align.CENTER);
        }
        // Pulled past the start: items begin at the top of the shortened rectangle, and one extra
        // cell covers the partial slot.
        if (overTop) {
            cells[0].bounds.set(left, top, left+cellWidth, top+cellHeight);
            drawCell(canvas, paint, cells[0], 0);
            drawCells(canvas, paint, stepCount+1, 0);
        } else if (overBottom) {
            // Pushed past the end: the rectangle ends at the last item, so cells are counted back
            // from items.length, and a leading partial cell shows only its last remainingPixels.
            if (remainingPixels > 0) {
                if (orientation == 0) {
                    cells[0].bounds.set(left, top-
                            cellHeight+remainingPixels, left+cellWidth, top+remainingPixels);
                } else {
                    cells[0].bounds.set(left-
                            cellWidth+remainingPixels, top, left+remainingPixels, top+cellHeight);
                }
                drawCell(canvas, paint, cells[0], items.length-stepCount-1);
                drawCells(canvas, paint, stepCount+1, items.length-stepCount-1);
            } else if (stepCount > 0) {
                cells[0].bounds.set(left, top, left+cellWidth, top+cellHeight);
                drawCell(canvas, paint, cells[0], items.length-stepCount);
                drawCells(canvas, paint, stepCount, items.length-stepCount);
            }
        } else {
            // Normal scroll: e.g. scrollOffset -250 with itemStep 100 gives first item 2 shifted
            // up 50 pixels, and visibleCount+1 cells are drawn to fill the bottom gap.
            int step = -scrollOffset/itemStep;
            offset = -scrollOffset%itemStep;
            if (offset > 0) {
                if (orientation == 0) {
                    cells[0].bounds.set(left, top-offset, left+cellWidth, top+cellHeight-offset);
                } else {
                    cells[0].bounds.set(left-offset, top, left+cellWidth-offset, top+cellHeight);
                }
                drawCell(canvas, paint, cells[0], step);
                drawCells(canvas, paint, visibleCount+1, step);
            } else {
                cells[0].bounds.set(left, top, left+cellWidth, top+cellHeight);
                drawCell(canvas, paint, cells[0], step);
                drawCells(canvas, paint, visibleCount, step);
            }
        }
        // Highlights are drawn only when no animation frame is pending, repainting selected or
        // pressed cells over the plain pass with a pressed sprite or a solid fill, then their text
        // in borderColor.
        if (!needsRedraw && ImeSettings.showPress) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null && cells[i].text != null && (cells[i].index == selectedIndex ||
                        cells[i].index == pressedIndex)) {
                    if (highlightColor == 0) {
                        if (itemDrawer != null) {
                            itemDrawer.draw(canvas, paint, cells[i].bounds, true, false);
                        }
                    } else {
                        paint.setColor(highlightColor);
                        canvas.drawRect(cells[i].bounds, paint);
                    }
                    drawCellText(canvas, cells[i], borderColor);
                }
            }
        }
    }

    /**
     * Records which item the cell shows so onTouchDown can map a touch back to an index; null
     * entries pad the array and get background only.
     */
    private final void drawCell(Canvas canvas, Paint paint, HintItem hintItem, int i) {
        if (background != null) {
            canvas.drawBitmap(background, null, hintItem.bounds, null);
        }
        hintItem.text = items[i];
        hintItem.index = i;
        if (items[i] != null) {
            drawCellText(canvas, hintItem, textColor);
        }
    }

    /**
     * A colour of 0 means draw no text at all.
     */
    private final void drawCellText(Canvas canvas, HintItem hintItem, int i) {
        if (i != 0) {
            paint.setColor(i);
            String s = hintItem.text;
            // "F117" is drawn as a plus sign instead of text
            if (s.equals("F117")) {
                // Bar thickness is a third of textSize minus one: textSize 30 gives two crossed 9
                // by 30 rectangles centred on the cell.
                i = (textSize/3)-1;
                int left = hintItem.bounds.centerX()-(i>>1);
                int top = hintItem.bounds.centerY()-(textSize>>1);
                canvas.drawRect(left, top, left+i, top+textSize, paint);
                left = hintItem.bounds.centerX()-(textSize>>1);
                top = hintItem.bounds.centerY()-(i>>1);
                canvas.drawRect(left, top, left+textSize, top+i, paint);
                return;
            }
            i = hintItem.bounds.centerY()+textBaseline;
            int length = s.length();
            float measureText = paint.measureText(hintItem.text);
            if (measureText > cellWidth) {
                // cut characters until the ellipsized text fits the cell
                boolean tooWide;
                // First guess scales the excess: 10 chars measuring 200 in a 150 cell gives cut 2,
                // so 8 chars plus "..." are tried; each retry cuts one more.
                int cutCount = (int)(length*(measureText-cellWidth)/measureText);
                do {
                    s = hintItem.text.substring(0, length-cutCount)+"...";
                    tooWide = paint.measureText(s) > cellWidth;
                    cutCount++;
                } while (tooWide);
            }
            canvas.drawText(s, hintItem.bounds.centerX(), (float)i, this.paint);
            return;
        }
    }

    /**
     * True when scrolled beyond the last item: with 8 items, 5 visible and itemStep 100 the limit
     * is -300, so -340 is over and -300 is not.
     */
    private final boolean computeOverBottom(Canvas canvas, Paint paint) {
        boolean z = false;
        if (scrollOffset < 0) {
            int count = items.length-visibleCount;
            if (count < 0) {
                count = 0;
            }
            if (count*itemStep+scrollOffset < 0) {
                z = true;
            }
            return z;
        }
        return false;
    }

    /**
     * Moves the indicator in proportion to scroll: span 500, totalScroll 1000 and offset -300
     * shift a 0–250 bar to 150–400.
     */
    private final void updateOffset() {
        float offset = (1.0f*((float)scrollOffset/totalScroll))*span;
        drawStart = baseOffsetStart-offset;
        drawEnd = baseOffsetEnd-offset;
    }

    /**
     * Clears every cell so stale bounds cannot match a touch in onTouchDown after fewer cells are
     * drawn.
     */
    private final void resetCells() {
        for (HintItem item: cells) {
            item.index = -1;
            item.bounds.setEmpty();
            item.text = null;
        }
    }

    /**
     * Converts the release on touchIndex into a result. It writes a code into currentCandidate or
     * adjusts AppState.cursorPos, and returns a byte code; 0 means nothing further.
     */
    public final byte handleInput(int touchIndex, boolean forceClick, CandidateItem currentCandidate,
            boolean sameIndex) {
        switch (state) {
        case 2:
            // A tap counts only if the finger ended on the cell where it went down; tapping the
            // cell that already holds the cursor with sameIndex set moves the cursor back to 0.
            if (selectedIndex == pressedIndex && isValidIndex(touchIndex)) {
                clearPressed();
                if (forceClick) {
                    if (AppState.cursorPos == touchIndex+1 && sameIndex) {
                        currentCandidate.code = 458752;
                        AppState.cursorPos = 0;
                    } else {
                        currentCandidate.code = 458752;
                        AppState.lastCommitted.value = getSelectedItem();
                        AppState.cursorPos = touchIndex+1;
                    }
                }
            }
            clearPressed();
            break;
        // default sits between cases but only catches states without a case label; a touch on an
        // item emits its index with a fixed high code and saves the pressed cell's bounds.
        default:
            if (touchIndex >= 0) {
                currentCandidate.clear();
                currentCandidate.code = 0xa0000|touchIndex;
                if (pressedRect != null) {
                    AppState.displayRect = new Rect(pressedRect);
                }
            } else {
                reset();
            }
            break;
        case 6:
            // Returns 12 when the touched index already equals the cursor, otherwise moves the
            // cursor and returns 11; a drag that left the pressed cell just drops the press.
            if (touchIndex >= 0) {
                if (selectedIndex == pressedIndex) {
                    if (touchIndex == AppState.cursorPos) {
                        return 12;
                    }
                    AppState.cursorPos = touchIndex;
                    return 11;
                }
                clearPressed();
            }
            break;
        case 3:
            if (touchIndex >= 0) {
                AppState.lastCommitted.value = getSelectedItem().toLowerCase();
                currentCandidate.code = touchIndex|0x90000;
            }
            reset();
            break;
        case 4:
            // Cleared before the check, so the press state is gone whatever is returned.
            reset();
            if (touchIndex == 0 || touchIndex == 1) {
                currentCandidate.code = 589824;
                return 1;
            }
            break;
        case 5:
            // Returns 2 for any touch on an item, dropping the press first if the finger drifted
            // off it; no touch returns 0.
            if (touchIndex >= 0) {
                if (selectedIndex != pressedIndex) {
                    clearPressed();
                }
            } else {
                break;
            }
            return 2;
        }
        return 0;
    }

    public void setSelectedIndex(int i) {
        selectedIndex = i;
    }

    /**
     * Adds the drag distance along the scroll axis only while the list is scrollable, and shifts
     * the last two move end points into prevTouch and lastRight/lastBottom for computeFling.
     */
    public final void onScroll(int fromX, int fromY, int toX, int toY) {
        int distance;
        if (orientation == 0) {
            distance = toY-fromY;
        } else {
            distance = toX-fromX;
        }
        if (scrollable) {
            flinging = true;
            wasRedraw = needsRedraw;
            needsRedraw = true;
            scrollOffset += distance;
            prevTouchX = lastRight;
            prevTouchY = lastBottom;
            lastRight = toX;
            lastBottom = toY;
        }
    }

    /**
     * Called on release with the time since the last move. It either starts a snap-back (when
     * overscrolled), starts a fling, or settles, leaving needsRedraw true while more frames are
     * wanted.
     */
    public final void computeFling(long duration) {
        boolean redraw = false;
        if (items == null) {
            needsRedraw = false;
            return;
        }
        // Snap-back moves an eighth of the gap per frame, or the whole gap when it is under 8
        // pixels, so it reaches its target.
        if (scrollOffset > 0) {
            scrollStep = scrollOffset/8;
            if (scrollStep == 0) {
                scrollStep = scrollOffset;
            }
            wasRedraw = needsRedraw;
            needsRedraw = true;
            return;
        }
        int extraHidden = items.length-visibleCount;
        if (extraHidden < 0) {
            extraHidden = 0;
        }
        if (extraHidden*itemStep+scrollOffset < 0) {
            wasRedraw = needsRedraw;
            needsRedraw = true;
            scrollStep = (-(extraHidden*itemStep+scrollOffset))/8;
            if (scrollStep == 0) {
                scrollStep = -(extraHidden*itemStep+scrollOffset);
            }
            return;
        }
        if (scrollable) {
            // No fling if there was no time, no scroll move, or the last move is older than 0.1 s;
            // a redraw is kept only to finish an overscroll.
            if (duration == 0) {
                wasRedraw = needsRedraw;
                if (overTop || overBottom) {
                    redraw = true;
                }
                needsRedraw = redraw;
                return;
            }
            if (lastRight == -1) {
                wasRedraw = needsRedraw;
                if (overTop || overBottom) {
                    redraw = true;
                }
                needsRedraw = redraw;
                return;
            }
            double d = duration/1000.0d;
            if (d > 0.1d) {
                wasRedraw = needsRedraw;
                if (overTop || overBottom) {
                    redraw = true;
                }
                needsRedraw = redraw;
                return;
            }
            int delta;
            if (orientation == 0) {
                if (prevTouchY == -1) {
                    // Speed comes from the latest touch position minus the end of the previous
                    // scroll step, falling back to the last step when only one exists.
                    delta = touchY-lastBottom;
                } else {
                    delta = touchY-prevTouchY;
                }
            } else {
                if (prevTouchX == -1) {
                    delta = touchX-lastRight;
                } else {
                    delta = touchX-prevTouchX;
                }
            }
            scrollDirection = delta;
            // Fling length is 0.4 times pixels per second, capped at span: a 30-pixel move in 50
            // ms gives 240.
            double d2 = Math.abs(delta)*0.4d;
            flingDistance = d2/d;
            if (flingDistance > span) {
                flingDistance = span;
            }
            if (flingDistance >= minFling) {
                if (scrollDirection > 0) {
                    // The fling may carry at most span pixels past either end, so the later
                    // snap-back has a bounded distance to cover.
                    if (scrollOffset+flingDistance > span) {
                        flingDistance = span-scrollOffset;
                    }
                } else {
                    extraHidden = items.length-visibleCount;
                    if (extraHidden < 0) {
                        extraHidden = 0;
                    }
                    if (flingDistance-(extraHidden*itemStep+scrollOffset) > span) {
                        flingDistance = span;
                        flingDistance += extraHidden*itemStep+scrollOffset;
                    }
                }
                if (flingDistance < 0.0d) {
                    flingDistance = minFling;
                }
                // Covered in eighths per frame, e.g. 240 moves 30 pixels per stepFling.
                scrollStep = (int)(flingDistance/8.0d);
                if (scrollStep == 0) {
                    scrollStep = (int)flingDistance;
                }
            }
            if (flingDistance < minFling) {
                wasRedraw = needsRedraw;
                if (overTop || overBottom) {
                    redraw = true;
                }
                needsRedraw = redraw;
                return;
            }
            wasRedraw = needsRedraw;
            needsRedraw = true;
        }
    }

    /**
     * i shifts the whole panel horizontally; the clip rectangle is moved by it and restored
     * afterwards so the stored rectangle stays at the configured position.
     */
    public final void drawPanel(Canvas canvas, int i) {
        clipRect.offset(i, 0);
        canvas.clipRect(clipRect, Region.Op.REPLACE);
        if (config.style == 1 && headerDrawer != null) {
            headerDrawer.draw(canvas, this.paint, clipRect, false, SkinManager.overlayMode != 0);
        }
        clipRect.offset(-i, 0);
        // Modes 2 and up draw nothing when empty; modes 0 and 1 still draw blank cells.
        if (itemCount != 0 || config.style < 2) {
            Rect rect;
            boolean z = false;
            if (scrollOffset > 0) {
                z = true;
            }
            overTop = z;
            overBottom = computeOverBottom(canvas, paint);
            rect = new Rect();
            if (overTop) {
                // When pulled past the start the drawn area begins scrollOffset pixels in; when
                // past the end it stops where the last padded item ends.
                if (orientation == 0) {
                    rect.set(originX+i, originY+scrollOffset, (originX+i)+cellWidth, originY+span);
                } else {
                    rect.set(originX+i+scrollOffset, originY, (originX+i)+span, originY+cellHeight);
                }
            } else if (overBottom) {
                if (orientation == 0) {
                    rect.set(originX+i, originY, (originX+i)+cellWidth, originY+(items.length*cellHeight)+
                    scrollOffset);
                } else {
                    rect.set(originX+i, originY, (originX+i)+(items.length*cellWidth)+scrollOffset, originY+cellHeight);
                }
            } else if (orientation == 0) {
                rect.set(originX+i, originY, (originX+i)+cellWidth, originY+span);
            } else {
                rect.set(originX+i, originY, (originX+i)+span, originY+cellHeight);
            }
            drawItems(canvas, this.paint, rect);
            // The indicator shows while scrolling, when forced, or on the frame just after
            // scrolling stops.
            if (needsRedraw || forceRedraw || wasRedraw) {
                updateOffset();
                drawEdge(canvas);
            }
        }
    }

    public final void setConfig(ViewLayout viewConfig) {
        int stepCount;
        config = viewConfig;
        visibleCount = viewConfig.count;
        margins = viewConfig.padding;
        cellWidth = viewConfig.size[0];
        cellHeight = viewConfig.size[1];
        // Runs after cellWidth is set, since one zoom level derives textSize from it.
        loadSkins();
        // Modes 2 and up force a horizontal row whose right margin takes the unused width. For
        // example, screenWidth 720 with six 100-pixel cells leaves 120. margins is the same array as
        // viewConfig.padding, so these writes change the config.
        if (viewConfig.style < 2) {
            orientation = viewConfig.orientation;
            originX = viewConfig.offset[0];
            originY = viewConfig.offset[1];
        } else {
            orientation = 1;
            originX = 0;
            originY = margins[1];
            margins[0] = 0;
            margins[2] = AppState.screenWidth-(cellWidth*visibleCount);
            totalSize = (margins[1]+cellHeight)+margins[3];
        }
        if (orientation == 0) {
            spanX = cellWidth;
            spanY = cellHeight*visibleCount;
            stepCount = spanY;
            span = stepCount;
            // Vertical lists put the indicator on the right unless flagsL is set (then left);
            // horizontal lists put it at the bottom or top.
            if (viewConfig.flagsL == 0) {
                gravity = 3;
            } else {
                gravity = 2;
            }
            stepX = 0;
            stepY = cellHeight;
        } else {
            spanX = cellWidth*visibleCount;
            spanY = cellHeight;
            stepCount = spanX;
            span = stepCount;
            if (viewConfig.flagsL == 0) {
                gravity = 1;
            } else {
                gravity = 0;
            }
            stepX = cellWidth;
            stepY = 0;
        }
        itemStep = stepX+stepY;
        cells = new HintItem[(visibleCount+1)];
        for (int counter = 0; counter < visibleCount+1; counter++) {
            cells[counter] = new HintItem();
            cells[counter].bounds = new Rect();
        }
        // Half the text size less the global spacing, added to a cell's centre Y to give the text
        // baseline.
        this.textBaseline = ((textSize>>1)-AppState.spacing);
        if (orientation == 0) {
            this.hitRect = new Rect(originX, originY, originX+cellWidth, originY+span);
            minFling = cellHeight>>4;
        } else {
            this.hitRect = new Rect(originX, originY, originX+span, originY+cellHeight);
            minFling = cellWidth>>4;
        }
        paint = new Paint();
        if (itemDrawer != null) {
            // The bitmap is reused and cleared when its size still matches; otherwise it is freed
            // and recreated at the cell size.
            if (background == null || background.getWidth() != cellWidth
                    || background.getHeight() != cellHeight) {
                recycleBitmap();
                background = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
            } else {
                background.eraseColor(0);
            }
            Canvas canvas = new Canvas();
            canvas.setBitmap(background);
            itemDrawer.draw(canvas, paint, new Rect(0, 0, cellWidth, cellHeight), false,
                    SkinManager.overlayMode != 0);
        }
        // The clip covers all cells plus the configured margins, which is where drawEdge places
        // the indicator.
        this.clipRect = new Rect(originX-margins[0], originY-margins[1],
                originX+spanX+margins[2], originY+spanY+margins[3]);
        if (ninePatch == null) {
            ninePatch = SkinManager.createNinePatch(textColor);
            edgeSize = SkinManager.getSizeClass();
        }
    }

    /**
     * Picks the touch behaviour for the new strings, then stores them without the plus-sign cell.
     */
    public final void updateItems(ImeKeyState keyState, String[] items) {
        if (!keyState.suspended && !AppState.quickListMode) {
            if (keyState.locked && AppState.lastChar != 0) {
                state = 5;
            } else if (keyState.group == 16) {
                // For group 16, a first string longer than one character selects state 4,
                // otherwise state 3.
                if (items[0].length() > 1) {
                    state = 4;
                } else {
                    state = 3;
                }
            } else if (keyState.keyCode == 36|| keyState.keyCode == 37) {
                state = 6;
            } else {
                state = 2;
            }
        } else {
            state = 5;
        }
        setItems(items, false);
    }

    /**
     * Ignored unless the list is scrollable, since the indicator is only sized in that case.
     */
    public final void setForceRedraw(boolean z) {
        forceRedraw = z;
        if (!scrollable) {
            forceRedraw = false;
        }
    }

    /**
     * When neither key 30 nor key 31 is enabled an extra "F117" label is appended, matching the
     * cell that setItems can add.
     */
    public final void setLabels(String[] strArr) {
        int i;
        if (AppState.keyEnabled[30] || AppState.keyEnabled[31]) {
            i = 0;
        } else {
            i = 1;
        }
        if (strArr == null) {
            labels = null;
            return;
        }
        int length = strArr.length;
        if (i != 0) {
            length++;
        }
        labels = new String[length];
        int length2 = length;
        if (i != 0) {
            length2--;
        }
        for (int i2 = 0; i2 < length2; i2++) {
            labels[i2] = strArr[i2];
        }
        if (i != 0) {
            labels[length2] = "F117";
        }
    }

    /**
     * z asks for a trailing "F117" cell drawn as a plus sign; it is refused when key 30 or 31 is
     * enabled.
     */
    public final void setItems(String[] strArr, boolean z) {
        int length;
        int i;
        if (AppState.keyEnabled[30] || AppState.keyEnabled[31]) {
            z = false;
        }
        int i2;
        // i2 marks a change of content: it stays 1 unless both arrays are null or every entry
        // matches, including null positions, and only a change resets scroll to the selection.
        if (strArr == null && items == null) {
            i2 = 0;
        } else {
            i2 = 1;
        }
        if (strArr != null && items != null) {
            length = strArr.length;
            if (z) {
                length++;
            }
            if (strArr.length == items.length) {
                for (i = 0;
                     i < strArr.length && ((strArr[i] == null && items[i] == null) || (strArr[i] != null &&
                             items[i] != null && strArr[i].equals(items[i])));
                     i++ ) {
                }
                if (i == strArr.length) {
                    i2 = 0;
                }
            }
        }
        if (strArr == null) {
            // With no strings, blank padding of visibleCount entries keeps drawItems indexing
            // within range.
            this.items = new String[visibleCount];
            itemCount = 0;
            scrollable = false;
            totalScroll = 0;
        } else {
            itemCount = strArr.length;
            if (z) {
                itemCount++;
            }
            length = itemCount;
            // items is padded with nulls up to visibleCount, while itemCount keeps the real count
            // plus the plus-sign cell.
            if (itemCount < visibleCount) {
                length = visibleCount;
            }
            items = new String[length];
            length = itemCount;
            if (z) {
                length--;
            }
            for (i = 0; i < length; i++) {
                items[i] = strArr[i];
            }
            if (z) {
                items[i] = "F117";
            }
            if (itemCount > visibleCount) {
                scrollable = true;
            } else {
                scrollable = false;
            }
            if (orientation == 0) {
                totalScroll = itemCount*cellHeight;
            } else {
                totalScroll = itemCount*cellWidth;
            }
        }
        if (scrollable && ninePatch != null) {
            drawStart = 0.0f;
            baseOffsetStart = 0.0f;
            // Bar length is span scaled by the visible fraction: span 500, 5 of 10 items gives
            // 250.
            drawEnd = (1.0f*span*visibleCount)/itemCount;
            baseOffsetEnd = drawEnd;
        }
        if (!scrollable) {
            wasRedraw = false;
            needsRedraw = false;
        }
        if (i2 != 0) {
            scrollToSelected();
        }
    }

    public final boolean needsRedraw() {
        return needsRedraw;
    }

    /**
     * Modes 0 and 1 accept b below 2, modes 2 and 3 accept only b equal to 2, and the odd modes
     * also require a non-zero state.
     */
    public final boolean acceptsKey(byte b) {
        switch (config.style) {
            case 0:
                return b < 2;
            case 1:
                if (b < 2) {
                    return state != 0;
                } else {
                    return false;
                }
            case 2:
                return b == 2;
            case 3:
                if (b == 2) {
                    return state != 0;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    public final boolean hitTest(int x, int y) {
        return hitRect.contains(x, y);
    }

    public final void reset() {
        pressedIndex = -1;
        selectedIndex = -1;
        needsRedraw = false;
    }

    public final void setCurrentIndex(int i) {
        selectedIndex = i;
    }

    /**
     * Resets the move history to -1 so computeFling can tell a tap without drags; pressedIndex is
     * -1 when the touched cell shows padding.
     */
    public final void onTouchDown(int x, int y) {
        flinging = false;
        flingDistance = 0.0d;
        prevTouchX = -1;
        prevTouchY = -1;
        lastRight = -1;
        lastBottom = -1;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].bounds.contains(x, y)) {
                pressedIndex = cells[i].index;
                // When no cell contains the touch, pressedIndex and pressedRect keep their earlier
                // values.
                pressedRect = new Rect(cells[i].bounds);
                return;
            }
        }
    }

    public final void commitPressed() {
        pressedIndex = selectedIndex;
    }

    /**
     * The selection follows the press only while the finger is still inside the pressed cell and
     * on a real item, so handleInput's selected equals pressed test means the finger never left
     * it.
     */
    public final void onTouchMove(int x, int y) {
        if (pressedRect != null) {
            touchX = x;
            touchY = y;
            if (pressedRect.contains(x, y) && pressedIndex < itemCount) {
                selectedIndex = pressedIndex;
            }
        }
    }

    public final boolean isValidIndex(int i) {
        return itemCount > i && i > -1;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Moves one step within 0 to itemCount-1 and scrolls the selection into view; returns false at
     * either end without changing anything.
     */
    public final boolean moveSelection(int direction) {
        if (direction < 0) {
            if (selectedIndex <= 0) {
                return false;
            }
            selectedIndex--;
        } else if (selectedIndex+1 >= itemCount) {
            return false;
        } else {
            selectedIndex++;
        }
        scrollToSelected();
        return true;
    }

    public final void clearPressed() {
        pressedIndex = -1;
    }

    public final boolean isScrollable() {
        // Because items is padded to at least visibleCount, this matches itemCount exceeding
        // visibleCount whenever items is set.
        return items != null && items.length > visibleCount;
    }

    /**
     * Returns true only on the first call after animation stopped (previous frame animating,
     * current not), setting forceRedraw so drawPanel paints the indicator once more.
     */
    public final boolean consumeRedraw() {
        boolean z = true;
        forceRedraw = needsRedraw || !wasRedraw ? false : true;
        if (forceRedraw) {
            wasRedraw = false;
        }
        if (!forceRedraw) {
            z = false;
        }
        return z;
    }

    public void recycleBitmap() {
        if (background != null) {
            background.recycle();
            background = null;
        }
    }

    public final String getSelectedItem() {
        return (items == null || selectedIndex <= -1 || selectedIndex >= items.length) ? null : items[selectedIndex];
    }

    public final String getSelectedLabel() {
        return (labels == null || selectedIndex <= -1 || selectedIndex >= labels.length) ? null : labels[selectedIndex];
    }

    /**
     * One snap-back frame: an overscrolled start moves toward 0 and an overscrolled end toward
     * minus (hidden items times itemStep), each clamped on arrival, clearing its flag.
     */
    public final void stepScroll() {
        boolean redraw;
        wasRedraw = true;
        needsRedraw = true;
        if (overTop) {
            scrollOffset -= scrollStep;
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                overTop = false;
            }
        }
        if (overBottom) {
            int count = items.length-visibleCount;
            if (count < 0) {
                count = 0;
            }
            scrollOffset += scrollStep;
            if (scrollOffset < 0) {
                if (count*itemStep+scrollOffset >= 0) {
                    scrollOffset = -(count*itemStep);
                    overBottom = false;
                }
            } else {
                scrollOffset = -(count*itemStep);
                overBottom = false;
            }
        }
        if (overBottom || overTop) {
            redraw = true;
        } else {
            redraw = false;
        }
        needsRedraw = redraw;
    }

    public final boolean isOverscrolling() {
        return overTop || overBottom;
    }

    /**
     * Advances the fling one frame in the sign of scrollDirection; when the remainder drops below
     * minFling it prepares an eighth-per-frame snap-back if the offset ended past either end.
     */
    public final void stepFling() {
        if (scrollDirection > 0) {
            scrollOffset += scrollStep;
        } else {
            scrollOffset -= scrollStep;
        }
        flingDistance -= scrollStep;
        wasRedraw = needsRedraw;
        boolean z = flingDistance >= minFling;
        needsRedraw = z;
        if (flingDistance < minFling) {
            int i = 0;
            int count;
            int range;
            if (scrollOffset > 0) {
                scrollStep = scrollOffset/8;
                if (scrollStep == 0) {
                    scrollStep = scrollOffset;
                    return;
                }
                return;
            }
            count = items.length-visibleCount;
            if (count >= 0) {
                i = count;
            }
            range = i*itemStep+scrollOffset;
            if (range < 0) {
                scrollStep = (-range)/8;
                if (scrollStep == 0) {
                    scrollStep = -range;
                }
            }
        }
    }

    public final boolean isFlinging() {
        return scrollable && flingDistance >= minFling;
    }

    /**
     * Puts the selection in the last visible slot when it lies past the first page: 5 visible,
     * selection 7 and step 100 give -300, showing items 3 to 7.
     */
    public final void scrollToSelected() {
        if (selectedIndex == -1 || !scrollable) {
            scrollOffset = 0;
        } else if (selectedIndex >= visibleCount) {
            scrollOffset = -((selectedIndex-visibleCount)+1)*itemStep;
        } else {
            scrollOffset = 0;
        }
    }

    /**
     * In overlay modes above 1 with a foreground the colours come from the decoder paddings,
     * optionally darkened; otherwise from the text and item sprites, with 0 meaning no text or a
     * sprite highlight.
     */
    protected final void loadSkins() {
        headerDrawer = SkinManager.dictCache.getEntry(config.backgroundSprite);
        itemDrawer = SkinManager.dictCache.getEntry(config.itemSprite);
        Sprite textDrawer = SkinManager.dictCache.getEntry(config.textSprite);
        if (AppState.zoomLevel == 2) {
            textSize = cellWidth>>2;
        } else if (textDrawer != null) {
            textSize = textDrawer.scaledWidth;
        }
        if (SkinManager.overlayMode > 1 && SkinManager.decoder.hasForeground) {
            borderColor = SkinManager.decoder.leftPad;
            textColor = SkinManager.decoder.topPad;
            highlightColor = SkinManager.decoder.rightPad;
            if (ImeSettings.hasFeature) {
                borderColor = Sprite.darkenColor(borderColor);
                textColor = Sprite.darkenColor(textColor);
                highlightColor = Sprite.darkenColor(highlightColor);
                return;
            }
            return;
        }
        if (textDrawer == null) {
            borderColor = 0;
            textColor = 0;
        } else {
            borderColor = textDrawer.pressedColor;
            textColor = textDrawer.normalColor;
        }
        if (itemDrawer == null) {
            highlightColor = 0;
            return;
        }
        highlightColor = itemDrawer.pressedColor;
    }

    /**
     * Pages forward by visibleCount and wraps to the first item past the end, e.g. 12 items, 5
     * visible: 0, 5, 10, then 0.
     */
    public final boolean selectNext() {
        if (itemCount <= 0 || !isScrollable()) {
            return false;
        }
        selectedIndex += visibleCount;
        if (selectedIndex >= itemCount) {
            selectedIndex = 0;
        }
        scrollToSelected();
        return true;
    }

    /**
     * Refuses labels when any label starts with F followed by a number other than 0 or 117, or
     * starts with "Z+"; single-character labels are not checked.
     */
    public final boolean canShowLabels() {
        if (state != 0 || items == null || items.length == 0) {
            return false;
        }
        if (AppState.keyEnabled[30] || AppState.keyEnabled[31] || labels == null) {
            return false;
        }
        for (String label: labels) {
            if (label != null && label.length() >= 2) {
                char ch = label.charAt(0);
                if (ch == 'F') {
                    // a non-numeric suffix counts as 0
                    int id = 0;
                    try {
                        id = Integer.parseInt(label.substring(1));
                    } catch (Exception e) {
                    }
                    if (id != 117 && id != 0) {
                        return false;
                    }
                } else if (ch == 'Z' && label.charAt(1) == '+') {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isDragging() {
        return flinging;
    }
}
