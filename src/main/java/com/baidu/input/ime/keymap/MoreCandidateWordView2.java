/*
 * Shows the expanded candidate list as a scrollable grid inside one keyboard key's bounds, sized
 * from skin settings. refresh() rebuilds from the first page. fillPage reads candidates from the
 * input session, lays out each row from spans read back from a SlotTable, and records where the
 * next page starts. redraw paints the visible part into an off-screen bitmap, which drawOverlay
 * copies to the canvas along with the touch highlight and the scroll bar. Two CandidatePage
 * objects hold the page at the scroll position and the one below it, and scroll() swaps and
 * refills them when the offset crosses a page boundary. While the layouting, drawing or scrolling
 * flag is raised, refresh only sets pendingUpdate, which drawOverlay or the end of refresh later
 * acts on.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.SkinManager;
import com.baidu.Sprite;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;

import java.util.ArrayList;

public final class MoreCandidateWordView2 extends KeyMapController {
    private SlotTable pageBuilder;
    public static Bitmap tipIcon;
    private Rect scrollBarRect = new Rect();
    /**
     * Pixels scrolled past the top of the current page, from 0 up to the grid height minus 1.
     */
    private int innerOffset;
    private int pageSize;
    public static Bitmap moreIcon;
    private Sprite background2;
    /**
     * Column span of each cell in one row, filled by pageBuilder.copySlot.
     */
    private byte[] charWidths = new byte[8];
    private float scrollBarTop;
    private Rect bounds;
    private short textSize;
    private Sprite verticalBorder;
    private int cellWidth;
    private float prevScrollBarTop;
    /**
     * Candidate index at which each page starts; fillPage adds entry i+1 the first time page i is
     * filled.
     */
    private ArrayList pageStarts = new ArrayList();
    /**
     * Largest allowed content offset in pixels, or -1 while the end of the list is not yet known.
     */
    private int maxScroll;
    private int columns = 1;
    private int rows = 2;
    private int pageIndex = 0;
    private Paint borderPaint = new Paint();
    private int textColor;
    private Rect borderRect = new Rect();
    public boolean pendingRefresh = false;
    private float scrollBarBottom;
    private int cellHeight;
    /**
     * Content scroll in pixels, always zero or negative; -scrollY is how far the list has moved
     * up.
     */
    private int scrollY;
    private boolean checked;
    /**
     * currentPage is the page at pageIndex and nextPage is the one below it; scroll swaps these
     * two objects instead of allocating new ones.
     */
    private CandidatePage currentPage = new CandidatePage();
    private int lastScrollY;
    private float scrollBarLength;
    /**
     * Per-menu-entry selection flags, shared by all instances and persisted in usageStore.
     */
    private static boolean[] selectedStates;
    private boolean scrolling = false;
    private byte mode;
    private int highlightColor;
    private float prevScrollBarBottom;
    private boolean scrolled = false;
    /**
     * Together with drawing and scrolling, marks a phase during which refresh only raises
     * pendingUpdate.
     */
    private boolean layouting = false;
    /**
     * Last touch in grid-local coordinates, or -1 in both entries when cleared.
     */
    private int[] touchPoint = new int[2];
    private Sprite horizontalBorder;
    private static byte scrollBarWidth;
    public boolean pendingUpdate = false;
    private int pageCount;
    public static NinePatch scrollBarImage;
    Bitmap buffer;
    private Paint textPaint = new Paint();
    Canvas bufferCanvas;
    private CandidatePage nextPage = new CandidatePage();
    private float scrollBarStart;
    public boolean drawing = false;

    /**
     * Reads the skin sprites, finds the grid key, sizes the cells, allocates both pages and the
     * off-screen bitmap, and clears every phase and deferred-work flag. When the text sprite is
     * missing, textSize becomes 0 and the previous colors are kept.
     */
    private final void initLayout() {
        this.background2 = SkinManager.dictCache.getEntry(extraConfig.backgroundId);
        this.horizontalBorder = SkinManager.dictCache.getEntry(extraConfig.horizontalBorderId);
        this.verticalBorder = SkinManager.dictCache.getEntry(extraConfig.verticalBorderId);
        Sprite sprite = SkinManager.dictCache.getEntry(extraConfig.textId);
        if (sprite != null) {
            this.textSize = sprite.scaledWidth;
            this.textColor = sprite.normalColor;
            this.highlightColor = sprite.pressedColor;
        } else {
            this.textSize = 0;
        }
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setAntiAlias(true);
        // Scans keys 1..keyCount for one whose defaultCode, masked with 0xFF0000, equals 0xF0000
        // and whose low 16 bits are 55; that key's bounds become the grid. If several keys match,
        // the last one wins; if none matches, bounds keeps its earlier value.
        for (byte b = 1; b <= keyboardLayout.keyCount; b = (byte) (b + 1)) {
            if (keys[b] != null) {
                int i = keys[b].defaultCode & 0xFFFF;
                if ((keys[b].defaultCode & 0xFF0000) == 983040 && i == 55) {
                    this.bounds = keys[b].bounds;
                    loadGridSize();
                    // Integer division drops leftover pixels: a key 301 pixels wide with 4 columns
                    // gives cellWidth 75.
                    this.cellWidth = this.bounds.width() / this.columns;
                    this.cellHeight = this.bounds.height() / this.rows;
                    // bounds is the key's own Rect object, so trimming right and bottom to whole
                    // cells (301 becomes 300 wide) changes the key's bounds as well.
                    Rect rect = this.bounds;
                    rect.right = rect.left + (this.cellWidth * this.columns);
                    Rect rect2 = this.bounds;
                    rect2.bottom = rect2.top + (this.cellHeight * this.rows);
                }
            }
        }
        capsEnabled = true;
        // cellStrings has one slot more than cellRects, so fillPage can inspect the candidate
        // after the last laid-out cell to decide whether this page is the last.
        this.currentPage.cellRects = new Rect[this.pageSize];
        this.currentPage.cellStrings = new CoreString[(this.pageSize + 1)];
        this.nextPage.cellRects = new Rect[this.pageSize];
        this.nextPage.cellStrings = new CoreString[(this.pageSize + 1)];
        // The bitmap is rebuilt only when it is missing or its size differs from the grid, and
        // only for a non-empty grid; bufferCanvas is recreated along with it.
        if ((this.buffer == null || !(this.buffer.getWidth() == this.bounds.width() && this.buffer.getHeight() == this.bounds.height())) && this.bounds.width() > 0 && this.bounds.height() > 0) {
            this.buffer = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Bitmap.Config.ARGB_8888);
            this.bufferCanvas = new Canvas(this.buffer);
        }
        this.pendingRefresh = false;
        this.pendingUpdate = false;
        this.drawing = false;
        this.layouting = false;
        this.scrolling = false;
    }

    /**
     * The product is cast to byte, so 2 rows by 5 columns gives 10, and products above 127 wrap.
     */
    private void loadGridSize() {
        this.rows = extraConfig.gridSize[0];
        this.columns = extraConfig.gridSize[1];
        this.pageSize = (byte) (this.rows * this.columns);
    }

    /**
     * Persists a count byte at slot 180, then one byte per flag from slot 181 on; three flags use
     * slots 180 through 183. Arrays longer than 20 are not saved.
     */
    private void saveSelection() {
        if (selectedStates != null && selectedStates.length <= 20) {
            AppState.usageStore.setByte(180, selectedStates.length);
            for (int i = 0; i < selectedStates.length; i++) {
                AppState.usageStore.setByte(i + 180 + 1, selectedStates[i] ? 1 : 0);
            }
        }
    }

    /**
     * Runs only when AppState.menuFlags exists. If the stored count matches the menu length, the
     * flags are rebuilt from the store, or all set to true when keyEnabled[28] is raised. On a
     * mismatch, the menu flags are adopted and written back.
     */
    private final void loadSelection() {
        if (AppState.menuFlags != null) {
            byte storedCount = AppState.usageStore.getByte(180);
            if (storedCount == AppState.menuFlags.length) {
                selectedStates = new boolean[storedCount];
                for (int i = 0; i < storedCount; i++) {
                    if (AppState.keyEnabled[28]) {
                        selectedStates[i] = true;
                    } else {
                        selectedStates[i] = AppState.usageStore.getByte(i + 180 + 1) != 0;
                    }
                }
            } else {
                // This shares the menuFlags array itself, so pickNearestKey later writes into
                // AppState.menuFlags too.
                selectedStates = AppState.menuFlags;
                saveSelection();
            }
            // Lowering the flag makes the all-selected override apply to a single load only.
            AppState.keyEnabled[28] = false;
        }
    }

    /**
     * Returns to the first page with no recorded page starts; maxScroll -1 marks the list end as
     * unknown.
     */
    private final void clearPages() {
        this.pageStarts.clear();
        this.scrollY = 0;
        this.innerOffset = 0;
        this.maxScroll = -1;
        this.pageIndex = 0;
    }

    /**
     * Steps to the cell right of rect, or wraps to x 0 on the next row, or returns null past the
     * last row; coordinates are grid-local. With width 300, cellWidth 75 and 4 columns, right 225
     * gives [225,300], while right 300 fails the test 304 < 300 and wraps.
     */
    private final Rect nextCellRect(Rect rect) {
        if (rect.right + this.columns < this.bounds.width()) {
            return new Rect(rect.right, rect.top, rect.right + this.cellWidth, rect.bottom);
        } else if (rect.bottom + this.rows < this.bounds.height()) {
            return new Rect(0, rect.bottom, this.cellWidth, rect.bottom + this.cellHeight);
        } else {
            return null;
        }
    }

    /**
     * Returns str unchanged when it fits within bounds.width(). Otherwise it builds up to three
     * head characters, " ... ", then tail characters, adding one head and one tail character per
     * pass. It stops when the next character would reach the limit or the two ends meet, so
     * "abcdefghij" can become "abc ... hij".
     */
    private final String ellipsize(String str, boolean moreFlag) {
        float textWidth = str == null ? 0.0f : this.textPaint.measureText(str);
        int width = this.bounds.width();
        if (moreFlag) {
            // Strings that carry the more icon lose twice the icon's width from the limit.
            width -= moreIcon.getWidth() << 1;
        }
        if (textWidth > width) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" ... ");
            int usedWidth = (int) this.textPaint.measureText(stringBuilder.toString());
            int end = str.length() - 1;
            int start = 0;
            // Keep up to three leading characters and as many trailing ones as fit around the ellipsis
            while (start < end) {
                if (start < 3) {
                    char head = str.charAt(start);
                    int headWidth = (int) this.textPaint.measureText(String.valueOf(head));
                    if (usedWidth + headWidth >= width) {
                        break;
                    }
                    stringBuilder.insert(start, head);
                    usedWidth += headWidth;
                    start++;
                }
                char tail = str.charAt(end);
                int tailWidth = (int) this.textPaint.measureText(String.valueOf(tail));
                if (usedWidth + tailWidth >= width) {
                    break;
                }
                // Each tail character goes right after the ellipsis, ahead of the tail characters
                // added earlier, so the tail keeps its original order.
                stringBuilder.insert(" ... ".length() + start, tail);
                end--;
                usedWidth += tailWidth;
            }
            return stringBuilder.toString();
        }
        return str;
    }

    private final void drawScrollBar(Canvas canvas) {
        // Unlike the buffer cells, this rect is in screen coordinates: a strip scrollBarWidth wide
        // at the grid's right edge, running from top+scrollBarTop to top+scrollBarBottom.
        this.scrollBarRect.set(this.bounds.right - scrollBarWidth, this.bounds.top + ((int) this.scrollBarTop), this.bounds.right, this.bounds.top + ((int) this.scrollBarBottom));
        scrollBarImage.draw(canvas, this.scrollBarRect);
    }

    private final void drawCell(Canvas canvas, Rect rect, CoreString coreString) {
        if (coreString != null) {
            if (coreString.isAvailable()) {
                this.textPaint.setTextSize((float) this.textSize);
                String str = coreString.value;
                int centerX = rect.centerX();
                // The baseline sits half a text size below the cell center, minus
                // AppState.spacing: a center of 25, textSize 20 and spacing 2 give 33.
                int centerY = (rect.centerY() + (this.textSize >> 1)) - AppState.spacing;
                str = ellipsize(str, coreString.type == 101);
                canvas.drawText(str, (float) centerX, (float) centerY, this.textPaint);
                // Type 101 strings get the more icon just right of the centered text. The icon is
                // pulled back inside the cell's right edge and raised above the text, but never
                // above the cell's top.
                if (coreString.type == 101 && moreIcon != null) {
                    int iconX = centerX + (((int) this.textPaint.measureText(str)) >> 1);
                    if (moreIcon.getWidth() + iconX > rect.right) {
                        iconX = rect.right - moreIcon.getWidth();
                    }
                    int iconY = centerY - (this.textSize + moreIcon.getHeight());
                    if (iconY < rect.top) {
                        iconY = rect.top;
                    }
                    canvas.drawBitmap(moreIcon, (float) iconX, (float) iconY, null);
                }
            } else if (coreString.type == 100 && tipIcon != null) {
                canvas.drawBitmap(tipIcon, (float) (rect.centerX() - (tipIcon.getWidth() >> 1)), (float) (rect.centerY() - (tipIcon.getHeight() >> 1)), null);
            }
        }
    }

    /**
     * Paints the skin background, pressed or normal, then one-pixel lines on the left and right
     * edges in the vertical border color and on the top and bottom edges in the horizontal border
     * color.
     */
    private final void drawCellBorder(Canvas canvas, Rect rect, boolean pressed) {
        if (this.background2 != null) {
            this.background2.draw(canvas, this.textPaint, rect, pressed, SkinManager.overlayMode != 0);
        }
        if (this.verticalBorder != null) {
            this.borderPaint.setColor(this.verticalBorder.normalColor);
            this.borderRect.set(rect.left, rect.top, rect.left + 1, rect.bottom);
            canvas.drawRect(this.borderRect, this.borderPaint);
            this.borderRect.set(rect.right - 1, rect.top, rect.right, rect.bottom);
            canvas.drawRect(this.borderRect, this.borderPaint);
        }
        if (this.horizontalBorder != null) {
            this.borderPaint.setColor(this.horizontalBorder.normalColor);
            this.borderRect.set(rect.left, rect.top, rect.right, rect.top + 1);
            canvas.drawRect(this.borderRect, this.borderPaint);
            this.borderRect.set(rect.left, rect.bottom - 1, rect.right, rect.bottom);
            canvas.drawRect(this.borderRect, this.borderPaint);
        }
    }

    /**
     * Loads page i: reads candidates from the page's recorded start and, on a first visit, feeds
     * their widths to pageBuilder. It then lays out row cells from the resulting spans, sets full,
     * and records where page i+1 begins. A negative i leaves the page untouched.
     */
    private final void fillPage(CandidatePage candidatePage, int i) {
        if (i < 0) {
            return;
        }
        int start;
        candidatePage.clear();
        candidatePage.index = i;
        if (i == 0) {
            if (this.pageStarts.size() != 0) {
                start = 0;
            }
            else {
                start = 0;
                this.pageStarts.add(Integer.valueOf(0));
            }
        } else if (this.pageStarts.size() == i) {
            return;
        } else {
            start = ((Integer) this.pageStarts.get(i)).intValue();
        }
        inputSession.fillCandidates(candidatePage.cellStrings, (byte) AppState.selectedIndex, start);
        // On the first page with composingCount above 10, the second candidate moves to slot 0 and
        // slot 1 shows the composing text.
        if (start <= 0 && AppState.composingCount > 10) {
            candidatePage.cellStrings[0].copy(candidatePage.cellStrings[1]);
            candidatePage.cellStrings[1].copy(AppState.composingText);
            AppState.lastCommitted.copy(candidatePage.cellStrings[0]);
        }
        // First visit of this page: reserve slot widths for its candidates until the page's rows are used up
        if (this.pageStarts.size() == i + 1) {
            int intValue;
            // Width allocation starts at slot 0 on page 0, or when the previous page took exactly
            // pageSize candidates, and at slot 1 otherwise.
            if (i == 0 || ((Integer) this.pageStarts.get(i)).intValue() - ((Integer) this.pageStarts.get(i - 1)).intValue() == this.pageSize) {
                intValue = 0;
            } else {
                intValue = 1;
            }
            while (intValue < this.pageSize) {
                // Each occupied slot adds its measured text width, or 1 for an unavailable string.
                // The loop stops once getCount() reaches (i+1)*rows+1 (3 for page 0 with 2 rows),
                // at the first free slot, or at the last slot, which is still allocated when
                // occupied.
                if (!isFree(candidatePage.cellStrings[intValue]) && intValue != this.pageSize - 1) {
                    this.pageBuilder.allocate(candidatePage.cellStrings[intValue].isAvailable() ? (int) this.textPaint.measureText(candidatePage.cellStrings[intValue].value) : 1);
                    if (this.pageBuilder.getCount() != ((i + 1) * this.rows) + 1) {
                        intValue++;
                        continue;
                    }
                    break;
                }
                if (!isFree(candidatePage.cellStrings[intValue])) {
                    this.pageBuilder.allocate(candidatePage.cellStrings[intValue].isAvailable() ? (int) this.textPaint.measureText(candidatePage.cellStrings[intValue].value) : 1);
                }
                break;
            }
        }
        for (int row = 0; row < extraConfig.gridSize[0]; row++) {
            // copySlot fills charWidths with the spans of grid row rows*i+row and returns its cell
            // count, which is then capped at the column count.
            int cellCount = this.pageBuilder.copySlot((extraConfig.gridSize[0] * i) + row, this.charWidths);
            if (cellCount > extraConfig.gridSize[1]) {
                cellCount = extraConfig.gridSize[1];
            }
            int left = 0;
            for (int column = 0; column < cellCount; column++) {
                Rect rect = new Rect();
                rect.left = left;
                rect.top = this.cellHeight * row;
                // Each cell is cellWidth times its span wide: cellWidth 75 with spans {1, 2} gives
                // [0,75] and [75,225]. Cells beyond cellRects' length are dropped.
                left = rect.left + (this.cellWidth * this.charWidths[column]);
                rect.right = left;
                rect.bottom = rect.top + this.cellHeight;
                if (candidatePage.count < candidatePage.cellRects.length) {
                    candidatePage.cellRects[candidatePage.count++] = rect;
                }
            }
        }
        // cellStrings[count] is the first candidate not laid out; if it is missing or unavailable,
        // the list ends on this page.
        if (candidatePage.cellStrings[candidatePage.count] == null || !candidatePage.cellStrings[candidatePage.count].isAvailable()) {
            candidatePage.full = true;
        } else {
            candidatePage.full = false;
        }
        // On a first visit, the next page's start is this page's start plus the cells laid out:
        // start 0 with 7 cells records 7.
        if (this.pageStarts.size() == i + 1) {
            this.pageStarts.add(Integer.valueOf(((Integer) this.pageStarts.get(i)).intValue() + candidatePage.count));
        }
    }

    /**
     * Paints the touched cell pressed and in the highlight color directly onto the view canvas,
     * using findCellRect's screen rect. drawing is raised meanwhile, so refresh calls made during
     * this are deferred.
     */
    private final void drawSelection(Canvas canvas) {
        this.drawing = true;
        if (getTouchedString() != null) {
            Rect rect = findCellRect();
            drawCellBorder(canvas, rect, true);
            this.textPaint.setColor(this.highlightColor);
            drawCell(canvas, rect, getTouchedString());
        }
        this.drawing = false;
    }

    /**
     * Sets maxScroll to index*height when the list ends on the current page, to index*height plus
     * the bottom of the last next-page cell when it ends on the next page, and to -1 otherwise.
     * With height 100, index 2 and a last bottom of 50, this gives 250.
     */
    private final void updateScrollIndex() {
        if (this.currentPage.full) {
            this.maxScroll = this.currentPage.index * this.bounds.height();
        } else if (this.currentPage.full || !this.nextPage.full) {
            this.maxScroll = -1;
        } else {
            this.maxScroll = ((this.currentPage.index + 1) * this.bounds.height()) - (this.bounds.height() - this.nextPage.cellRects[this.nextPage.count - 1].bottom);
        }
    }

    /**
     * Clears the bitmap to transparent and repaints in grid-local coordinates. The text color is
     * reset here, so a highlight set by drawSelection does not carry over.
     */
    private final void redraw() {
        this.drawing = true;
        this.buffer.eraseColor(0);
        Rect rect = new Rect();
        this.textPaint.setColor(this.textColor);
        // With height 100 and innerOffset 30, a cell at [0,50] is drawn at [-30,20] for the
        // current page and at [70,120] for the next page. Current cells lying wholly above the top
        // are skipped.
        if (this.innerOffset > 0) {
            int currentCount = this.currentPage.count;
            for (int i = 0; i < currentCount; i++) {
                rect.set(this.currentPage.cellRects[i]);
                rect.offset(0, -this.innerOffset);
                if (rect.bottom > 0) {
                    drawCellBorder(this.bufferCanvas, rect, false);
                    drawCell(this.bufferCanvas, rect, this.currentPage.cellStrings[i]);
                }
            }
            int nextCount = this.nextPage.count;
            for (int i = 0; i < nextCount; i++) {
                rect.set(this.nextPage.cellRects[i]);
                rect.offset(0, this.bounds.height() - this.innerOffset);
                // Next-page cells are in order, so the first one starting below the grid ends the
                // loop.
                if (rect.top >= this.bounds.height()) {
                    break;
                }
                drawCellBorder(this.bufferCanvas, rect, false);
                drawCell(this.bufferCanvas, rect, this.nextPage.cellStrings[i]);
            }
            // When the list ends on the next page, empty bordered cells fill the grid down to its
            // bottom edge.
            if (this.nextPage.full) {
                Rect nextCellRect;
                if (this.nextPage.count > 0) {
                    nextCellRect = nextCellRect(this.nextPage.cellRects[this.nextPage.count - 1]);
                } else {
                    nextCellRect = new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.cellWidth, this.bounds.top + this.cellHeight);
                }
                // Fill the rest of the visible area with empty cells
                while (nextCellRect != null) {
                    rect.set(nextCellRect);
                    rect.offset(0, this.bounds.height() - this.innerOffset);
                    if (rect.top >= this.bounds.bottom) {
                        break;
                    }
                    drawCellBorder(this.bufferCanvas, rect, false);
                    nextCellRect = nextCellRect(nextCellRect);
                }
            }
        } else {
            // With no offset within the page, only the current page is drawn; if the list ends
            // there, empty bordered cells fill the rest of the grid.
            int currentCount = this.currentPage.count;
            for (int i = 0; i < currentCount; i++) {
                drawCellBorder(this.bufferCanvas, this.currentPage.cellRects[i], false);
                drawCell(this.bufferCanvas, this.currentPage.cellRects[i], this.currentPage.cellStrings[i]);
            }
            if (this.currentPage.full) {
                Rect nextCellRect2;
                if (this.currentPage.count > 0) {
                    nextCellRect2 = nextCellRect(this.currentPage.cellRects[this.currentPage.count - 1]);
                } else {
                    nextCellRect2 = new Rect(0, 0, this.cellWidth, this.cellHeight);
                }
                while (nextCellRect2 != null) {
                    drawCellBorder(this.bufferCanvas, nextCellRect2, false);
                    nextCellRect2 = nextCellRect(nextCellRect2);
                }
            }
        }
        this.drawing = false;
    }

    /**
     * With maxScroll known, the content height is the grid height plus maxScroll, and the bar
     * length is the visible rows divided by the content rows. Otherwise the height is estimated
     * from the candidates not yet shown, and the length set by resetScroll is kept.
     */
    private final void updateScrollBar() {
        int height;
        if (this.maxScroll != -1) {
            height = this.bounds.height() + this.maxScroll;
            // Height 100, maxScroll 300, cellHeight 50 and 2 rows give 400 of content, or 8 rows,
            // and a length of 100*2/8 = 25, raised to at least twice scrollBarWidth.
            float height2 = this.bounds.height() * 1.0f * this.rows / (height / this.cellHeight);
            this.scrollBarLength = height2 < scrollBarWidth * 2 ? scrollBarWidth * 2 : height2;
        } else {
            int nextCount = this.nextPage == null ? 0 : this.nextPage.count;
            // Candidates left after the shown pages, divided by columns, estimate the remaining
            // rows: 40 in total, a start of 8, 8 current and 8 next with 4 columns give 4.
            this.pageCount = (inputSession.candidateTotal - ((Integer) this.pageStarts.get(this.pageIndex)).intValue() - this.currentPage.count - nextCount) / this.columns;
            height = this.pageCount * this.cellHeight + (this.pageIndex + 1) * this.bounds.height();
        }
        // The bar moves by the scrolled share of the content: scrollY -100 with 400 of content on
        // a 100-pixel grid moves it 25 pixels.
        float height3 = -this.scrollY * 1.0f / height * this.bounds.height();
        this.prevScrollBarTop = this.scrollBarTop;
        this.prevScrollBarBottom = this.scrollBarBottom;
        this.scrollBarTop = this.scrollBarStart + height3;
        this.scrollBarBottom = height3 + this.scrollBarLength;
        // At the bottom the bar is pinned to the grid's bottom edge and the direction check is
        // skipped.
        if (this.scrollBarBottom >= this.bounds.height()) {
            this.scrollBarBottom = this.bounds.height();
            this.scrollBarTop = this.scrollBarBottom - (this.scrollBarLength - this.scrollBarStart);
            return;
        }
        // When scrolling back up, keep the bar from jumping down
        if (this.lastScrollY > this.scrollY) {
            // lastScrollY above scrollY means the last scroll increased the content offset; a new
            // top above the previous one is then replaced by the previous top and bottom.
            if (this.scrollBarTop < this.prevScrollBarTop) {
                this.scrollBarTop = this.prevScrollBarTop;
                this.scrollBarBottom = this.prevScrollBarBottom;
            }
        }
    }

    /**
     * Returns the touched cell's screen rect, or null. Current-page cells are tested at the touch
     * y plus innerOffset and shifted by the grid origin. Next-page cells are tested one grid
     * height lower and placed below the visible part of the current page.
     */
    private Rect findCellRect() {
        Rect rect;
        int touchY;
        int i;
        if (this.innerOffset == 0) {
            for (int i2 = 0; i2 < this.currentPage.count; i2++) {
                if (this.currentPage.cellRects[i2] != null && this.currentPage.cellRects[i2].contains(this.touchPoint[0], this.touchPoint[1])) {
                    rect = new Rect(this.currentPage.cellRects[i2]);
                    rect.offset(this.bounds.left, this.bounds.top);
                    return rect;
                }
            }
        } else {
            touchY = this.touchPoint[1] + this.innerOffset;
            for (i = 0; i < this.currentPage.count; i++) {
                if (this.currentPage.cellRects[i] != null && this.currentPage.cellRects[i].contains(this.touchPoint[0], touchY)) {
                    rect = new Rect(this.currentPage.cellRects[i]);
                    rect.offset(this.bounds.left, this.bounds.top - this.innerOffset);
                    return rect;
                }
            }
            // With height 100 and innerOffset 30, a touch at local y 80 tests next-page y 10.
            touchY = (this.touchPoint[1] - this.bounds.height()) + this.innerOffset;
            for (i = 0; i < this.nextPage.count; i++) {
                if (this.nextPage.cellRects[i] != null && this.nextPage.cellRects[i].contains(this.touchPoint[0], touchY)) {
                    rect = new Rect(this.nextPage.cellRects[i]);
                    rect.offset(this.bounds.left, this.bounds.bottom - this.innerOffset);
                    return rect;
                }
            }
        }
        return null;
    }

    @Override
    protected final void onAttached() {
        initLayout();
        // The icons are static and built only while null, so the text color at that moment tints
        // them for all later instances.
        if (ImeSettings.yunInputMode > 0 && moreIcon == null) {
            moreIcon = SkinManager.tintBitmap(this.textColor, true);
            tipIcon = SkinManager.tintBitmap(this.textColor, false);
        }
        // Scrolling here also redraws and assigns the pages before the mode-specific setup, from
        // the first page: a grid shown again keeps neither the last showing's scroll nor its cells.
        clearPages();
        this.currentPage.clear();
        this.nextPage.clear();
        scroll(0);
        clearTouchPoint();
        // Mode 1 restores saved selections and selects the cursor entry through onKeyAction, which
        // refreshes. Mode 2 sets checked to the inverse of keyEnabled[9], mode 3 sets it and mode
        // 4 clears it; these three copy checked into keyEnabled[6] and then refresh.
        switch (this.mode) {
        case (byte) 1:
            loadSelection();
            gestureRecognizer.setSelectedIndex(AppState.cursorPos);
            onKeyAction(AppState.cursorPos);
            break;
        case (byte) 2:
            this.checked = !AppState.keyEnabled[9];
            AppState.keyEnabled[6] = this.checked;
            refresh();
            gestureRecognizer.setSelectedIndex(AppState.cursorPos - 1);
            break;
        case (byte) 3:
            this.checked = true;
            AppState.keyEnabled[6] = this.checked;
            refresh();
            break;
        case (byte) 4:
            gestureRecognizer.setSelectedIndex(AppState.cursorPos);
            this.checked = false;
            AppState.keyEnabled[6] = this.checked;
            refresh();
            break;
        default:
            break;
        }
        if (scrollBarImage == null) {
            scrollBarImage = SkinManager.createNinePatch(this.textColor);
            scrollBarWidth = SkinManager.getSizeClass();
        }
    }

    /**
     * Only stored here; onAttached and onKeyAction read it, so it has to be set before attaching
     * to affect setup.
     */
    public final void setMode(byte b) {
        this.mode = b;
    }

    /**
     * Moves the content by i pixels, where a negative i goes further into the list, and keeps
     * scrollY between -maxScroll and 0. It raises keyEnabled[7] at the top and keyEnabled[8] at a
     * known end, swaps and refills pages when the page index changes, and redraws unless a refresh
     * is laying out.
     */
    public final void scroll(int i) {
        this.scrolling = true;
        // Clamping each step to one grid height keeps pageIndex from changing by more than one per
        // call, which the single swap below handles.
        if (i > 0 && i > this.bounds.height()) {
            i = this.bounds.height();
        } else if (i < 0 && (-i) > this.bounds.height()) {
            i = -this.bounds.height();
        }
        this.scrolled = true;
        this.lastScrollY = this.scrollY;
        this.scrollY += i;
        if (((-this.scrollY) >= this.maxScroll) && (this.maxScroll != -1)) {
            this.scrollY = -this.maxScroll;
            AppState.keyEnabled[8] = true;
        }
        if (this.scrollY > 0) {
            this.scrollY = 0;
        }
        if (this.scrollY == 0) {
            AppState.keyEnabled[7] = true;
        }
        if (this.scrollY < 0) {
            AppState.keyEnabled[7] = false;
        }
        if (this.maxScroll == -1 || (this.maxScroll != -1 && (-this.scrollY) < this.maxScroll)) {
            AppState.keyEnabled[8] = false;
        }
        int oldPageIndex = this.pageIndex;
        // scrollY -250 with height 100 gives pageIndex 2 and innerOffset 50.
        this.pageIndex = (-this.scrollY) / this.bounds.height();
        this.innerOffset = (-this.scrollY) % this.bounds.height();
        if (oldPageIndex != this.pageIndex) {
            // Moving down, the old next page becomes current, and the old current object is
            // refilled as the new next page.
            if (oldPageIndex < this.pageIndex) {
                CandidatePage candidatePage = this.currentPage;
                this.currentPage = this.nextPage;
                this.nextPage = candidatePage;
                fillPage(this.nextPage, this.pageIndex + 1);
            } else {
                // Moving up, the old current page becomes next, and the old next object is
                // refilled as the current page.
                CandidatePage candidatePage2 = this.nextPage;
                this.nextPage = this.currentPage;
                this.currentPage = candidatePage2;
                fillPage(this.currentPage, this.pageIndex);
            }
            updateScrollIndex();
        }
        this.scrolling = false;
        // Inside refresh, the pages are redrawn there, so redraw is skipped here.
        if (!this.layouting) {
            redraw();
        }
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            refresh();
        }
    }

    /**
     * Maps a screen point to a cell and reports it through keyOutput: the code carries the cell's
     * index within its own page, lastCommitted receives its string, and selected is the inverse of
     * checked. Points outside the grid or on no cell change nothing.
     */
    @Override
    protected final void onSwipeMove(int x, int y) {
        if (this.bounds.contains(x, y)) {
            int localX = x - this.bounds.left;
            if (this.innerOffset == 0) {
                int localY = y - this.bounds.top;
                int index = -1;
                for (int i = 0; i < this.currentPage.count; i++) {
                    if (this.currentPage.cellRects[i] != null && this.currentPage.cellRects[i].contains(localX, localY)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    // + binds before |, so index 2 gives (2+65)|0xE0000 = 0xE0043.
                    keyOutput.code = index + 65 | 0xE0000;
                    AppState.lastCommitted.copy(this.currentPage.cellStrings[index]);
                    keyOutput.selected = !this.checked;
                }
                return;
            }
            int currentY = this.innerOffset + (y - this.bounds.top);
            int currentIndex = -1;
            for (int i = 0; i < this.currentPage.count; i++) {
                if (this.currentPage.cellRects[i] != null && this.currentPage.cellRects[i].contains(localX, currentY)) {
                    currentIndex = i;
                    break;
                }
            }
            if (currentIndex != -1) {
                keyOutput.code = currentIndex + 65 | 0xE0000;
                AppState.lastCommitted.copy(this.currentPage.cellStrings[currentIndex]);
                keyOutput.selected = !this.checked;
                return;
            }
            // A point below the current page's visible part is measured from the grid's bottom
            // edge and tested against the next page.
            int nextY = this.innerOffset + (y - this.bounds.bottom);
            int nextIndex = -1;
            for (int i = 0; i < this.nextPage.count; i++) {
                if (this.nextPage.cellRects[i] != null && this.nextPage.cellRects[i].contains(localX, nextY)) {
                    nextIndex = i;
                    break;
                }
            }
            if (nextIndex != -1) {
                keyOutput.code = nextIndex + 65 | 0xE0000;
                AppState.lastCommitted.copy(this.nextPage.cellStrings[nextIndex]);
                keyOutput.selected = !this.checked;
            }
        }
    }

    /**
     * Only the difference between the fourth and second arguments is used: 300 and 280 give
     * scroll(-20), 20 pixels further into the list.
     */
    public final void onScrollEvent(int i, int i2, int i3, int i4) {
        scroll(i4 - i2);
    }

    /**
     * Copies the off-screen grid into bounds, adds the touch highlight when press feedback is on,
     * and adds the scroll bar once scrolled unless the whole list fits on page 0.
     */
    @Override
    protected final void drawOverlay(Canvas canvas, int i) {
        canvas.clipRect(this.bounds);
        canvas.drawBitmap(this.buffer, null, this.bounds, null);
        if (ImeSettings.showPress) {
            drawSelection(canvas);
        }
        if (this.scrolled && (!this.currentPage.full || this.currentPage.index != 0)) {
            updateScrollBar();
            drawScrollBar(canvas);
        }
        if (this.pendingUpdate) {
            this.pendingUpdate = false;
            refresh();
        }
    }

    /**
     * With z true, toggles checked, stores it as the cursor entry's selection and persists all
     * selections; z false does nothing.
     */
    public final void pickNearestKey(boolean z) {
        if (z) {
            this.checked = !this.checked;
            if (selectedStates != null) {
                selectedStates[AppState.cursorPos] = this.checked;
            }
            saveSelection();
            AppState.keyEnabled[6] = this.checked;
        }
    }

    protected final boolean isFree(CoreString coreString) {
        return coreString == null || !coreString.isOccupted();
    }

    /**
     * Returns the bounds object itself, which is also the key's Rect.
     */
    public final Rect clearActiveKey() {
        return this.bounds;
    }

    /**
     * Mode 1 moves the cursor, switches the session to the next list, restores checked from
     * selectedStates when menu flags exist, and refreshes. Mode 4 inputs a character and unchecks.
     * Other modes ignore the call.
     */
    @Override
    public final void onKeyAction(int i) {
        switch (this.mode) {
        case (byte) 1:
            AppState.cursorPos = i;
            inputSession.switchToNextList();
            if (AppState.menuFlags != null) {
                this.checked = selectedStates[i];
            }
            AppState.keyEnabled[6] = this.checked;
            refresh();
            return;
        case (byte) 4:
            AppState.cursorPos = i;
            // Sends the first character of the selected list item.
            this.keyboardMgr.onCharInput(gestureRecognizer.getSelectedItem().charAt(0), false);
            gestureRecognizer.setSelectedIndex(AppState.cursorPos);
            this.checked = false;
            AppState.keyEnabled[6] = this.checked;
            refresh();
            return;
        default:
            return;
        }
    }

    /**
     * Stores the touch relative to the grid's top-left corner, the frame used by getTouchedString
     * and findCellRect.
     */
    public final void setTouchPoint(int x, int y) {
        this.touchPoint[0] = x - this.bounds.left;
        this.touchPoint[1] = y - this.bounds.top;
    }

    public final void setScrolled(boolean z) {
        this.scrolled = z;
    }

    /**
     * Returns maxScroll; -1 means the end of the list is not yet known.
     */
    public int commitActiveKey() {
        return this.maxScroll;
    }

    public int pickKeyDirection() {
        return this.scrollY;
    }

    public int getCellHeight() {
        return this.cellHeight;
    }

    /**
     * The point -1,-1 lies outside every cell, since cells start at 0, so no cell matches until a
     * new point is set.
     */
    public void clearTouchPoint() {
        this.touchPoint[1] = this.touchPoint[0] = -1;
    }

    /**
     * Tests the middle of the first column in the top visible row of the current page: with
     * cellHeight 50 and innerOffset 30 it tests y 55, which is in the second row. Returns null
     * when no cell is there.
     */
    public CoreString getCellAtCenter() {
        int cellWidth = this.cellWidth / 2;
        int cellHeight = (this.cellHeight / 2) + this.innerOffset;
        for (int i = 0; i < this.currentPage.count; i++) {
            if (this.currentPage.cellRects[i] != null && this.currentPage.cellRects[i].contains(cellWidth, cellHeight)) {
                return this.currentPage.cellStrings[i];
            }
        }
        return null;
    }

    /**
     * Maps touchPoint through innerOffset into the current or next page in the same way as
     * findCellRect, and returns that cell's string or null.
     */
    public CoreString getTouchedString() {
        int y;
        if (this.innerOffset == 0) {
            for (int i = 0; i < this.currentPage.count; i++) {
                if (this.currentPage.cellRects[i] != null && this.currentPage.cellRects[i].contains(this.touchPoint[0], this.touchPoint[1])) {
                    return this.currentPage.cellStrings[i];
                }
            }
        } else {
            y = this.touchPoint[1] + this.innerOffset;
            for (int i = 0; i < this.currentPage.count; i++) {
                if (this.currentPage.cellRects[i] != null && this.currentPage.cellRects[i].contains(this.touchPoint[0], y)) {
                    return this.currentPage.cellStrings[i];
                }
            }
            y = (this.touchPoint[1] - this.bounds.height()) + this.innerOffset;
            for (int i = 0; i < this.nextPage.count; i++) {
                if (this.nextPage.cellRects[i] != null && this.nextPage.cellRects[i].contains(this.touchPoint[0], y)) {
                    return this.nextPage.cellStrings[i];
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds from the first page: a new pageBuilder, cleared page starts and scroll, pages 0 and
     * 1, a redraw, end detection and a scroll bar reset. A request deferred while this runs makes
     * the whole refresh run again at the end.
     */
    public final void refresh() {
        if (extraConfig == null) {
            return;
        }
        // Defer while a layout, draw or scroll is in progress
        if (this.layouting || this.drawing || this.scrolling) {
            this.pendingUpdate = true;
            return;
        }
        this.layouting = true;
        // A new SlotTable drops the widths allocated for earlier pages, matching the cleared
        // pageStarts.
        this.pageBuilder = SlotTable.create((byte) extraConfig.gridSize[1], this.cellWidth, (byte) 0);
        clearPages();
        // Page 0 has to be filled first, because its fill records page 1's start; without it page
        // 1 would stay empty.
        fillPage(this.currentPage, this.pageIndex);
        fillPage(this.nextPage, this.pageIndex + 1);
        redraw();
        updateScrollIndex();
        AppState.keyEnabled[7] = true;
        // keyEnabled[8] follows whether the list ends on page 0.
        if (this.currentPage.full) {
            AppState.keyEnabled[8] = true;
        } else {
            AppState.keyEnabled[8] = false;
        }
        resetScroll();
        this.layouting = false;
        if (this.pendingUpdate) {
            this.pendingUpdate = false;
            refresh();
        }
    }

    /**
     * Frees the off-screen bitmap; the next initLayout allocates a new one, and redraw cannot run
     * until then.
     */
    public final void recycleBuffer() {
        if (this.buffer != null) {
            this.buffer.recycle();
            this.buffer = null;
            this.bufferCanvas = null;
        }
    }

    /**
     * Puts the bar at the top, with a length equal to the visible rows divided by all candidate
     * rows, and at least twice scrollBarWidth.
     */
    public final void resetScroll() {
        this.pageCount = inputSession.candidateTotal / this.columns;
        this.scrollBarTop = 0.0f;
        this.scrollBarStart = 0.0f;
        // Height 100, 2 rows, 40 candidates and 4 columns give 10 rows and a length of 100*2/10 =
        // 20.
        float height = 1.0f * this.bounds.height() * this.rows / (inputSession.candidateTotal / this.columns);
        if (height < scrollBarWidth * 2) {
            height = scrollBarWidth * 2;
        }
        this.scrollBarBottom = height;
        this.scrollBarLength = height;
    }

    /**
     * Returns currentPage.full, which is true when the candidate list ends on the current page.
     */
    public final boolean hasMorePages() {
        return this.currentPage.full;
    }
}
