/*
 * Hosts a sub list above a strip of candidates drawn by candler, paints both over one cached
 * background bitmap, and sends keys and touches to the region that clickWhere names. setCandler
 * clears isReady; init then lays out the heights, rebuilds the cache and sets isReady again, and
 * update does nothing until then. Paging keeps a list of start offsets: setStrings goes back to
 * page 1, handleAction moves pageIndex, and placeCandidate fills the candler from the current
 * page's offset. Actions raised by the candler wait in its pendingAction and selectPending until
 * update runs them.
 */
package com.baidu.input.ime.cand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.baidu.SkinManager;
import com.baidu.SpriteConfig;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.CandidateItem;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.editor.KeymapChooser;
import com.baidu.input.ime.editor.KeymapChooser2;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.padinput.ImeApplication;
import com.baidu.padinput.ImeService;

import java.util.ArrayList;

public final class CandidateView extends AbsSoftView {

  /**
   * Static, so every instance shares it; setEditPos writes it, and onKeyDown, onTouchEvent and
   * handlerNumInput branch on it.
   */
  public static byte clickWhere;		//点击的位置标识 0/1/2/3
  public static final byte ON_NULL = 0;
  public static final byte ON_LIST = 1;
  public static final byte ON_CAND = 2;
  public static final byte ON_INPUT = 3;
  /**
   * Taken from the keymap controller once at construction and passed to every subList.handleInput
   * call.
   */
  private CandidateItem inputSource;
  protected boolean mFirstLoaded = true;

  private Bitmap cacheBitmap;	//列表和候选的背景图

  /**
   * Height the view measures to: the list's totalSize when it accepts key 2, plus the candler
   * height when columnCount is 2; init also copies it to AppState.candidateHeight.
   */
  private int contentHeight;
  // 每一页候选的起始位置
  private ArrayList offsets;
  /**
   * One-based page number; offsets.get(pageIndex - 1) is where the current page starts, and each
   * offsets entry is a Short.
   */
  private int pageIndex;
  /**
   * Fling timing: each move shifts moveTime into lastTapTime, and an up with lastTapTime still 0
   * uses downTime. With zero or one move the fling duration runs from the down; with more moves it
   * runs from the second-to-last move.
   */
  private long lastTapTime;
  private long downTime;
  private long moveTime;

  public KeymapChooser ch;
  public KeymapChooser2 ch2;
  /**
   * Null until setCandler; init counts it only while keymapStat.shiftOn is set.
   */
  public CandidateView2 candler;

  public CandidateView(ImeService ctx) {
    super(ctx, (byte) 2);

    setLongClickable(true);
    // Clears a shared flag that RowCandler checks before it picks candidates by x, so its touches
    // then go through resolveHit.
    AppState.hasTheme = false;
	mDeleteDialog = WordActionDialog.getInstance(ctx);//删词弹出框
	inputSource = ctx.keymapController.currentItem;
    ch = KeymapChooser.getKeymapChooser(ctx);
    ch2 = KeymapChooser2.getKeymapChooser(ctx);
  }

  // 切换键盘布局
  private void toggleKeymapMode() {
    // The loop body runs once, since each branch ends in break or return. changed is set only for
    // chooser slots 0 and 3, so any other slot or a negative index ends in clearChooserSelection;
    // slot 3 returns early without clearing when an activity is current.
    boolean changed = false;
    int ptr = candler.getActiveChooserIndex();
    if (ptr >= 0) {
      while (true) {
        if (ptr == 3 || ptr == 0) {
          String cur = ((ImeApplication)((ImeService)getContext()).getApplication()).getCurrentActivity();
          if (ptr == 3) {
            if (cur != null)
              return;
            candler.setChooserHitRect(ptr);
            AppState.isSplit = true;
            inputHandler.onFunctionKey(73);
          }
          else {
            candler.setChooserHitRect(ptr);
            AppState.isSplit = true;
            inputHandler.onFunctionKey(72);
          }
          changed = true;
          break;
        } else {
          // Other slots map to keymap cycle index ptr - 1, so slot 2 maps to index 1. Picking the
          // index that is already current, with no pending key, opens ch2 for it instead of
          // switching.
          AppState.usageStore.incrementInt(1816);
          byte k = KeymapCycle.getPendingKey();
          if (KeymapCycle.getIndex() == ptr - 1 && k == 0) {
            AppState.usageStore.setByte(2002, 0);
            keymapStat.layer =  0;
            candler.setChooserHitRect(ptr);
            if (!candler.flipArrow)
              candler.flipArrow = true;
            ch2.show(this, ptr - 1, true);
          }
          else {
            // On layer 1 the display rect becomes the slot's rect moved by the chooser rect's
            // origin, or it is zeroed when no slot rects exist.
            if (keymapStat.layer == 1) {
              if (CandidateView2.chooserRects == null) {
                AppState.displayRect.set(0, 0, 0, 0);
              }
              else {
                keymapStat.layer =  2;
                AppState.displayRect = new Rect(CandidateView2.chooserRects[ptr]);
                Rect r = candler.getChooserRect();
                AppState.displayRect.offset(r.left, r.top);
              }
            }
            KeymapCycle.selectIndex(ptr - 1);
            KeymapCycle.clearPendingKey();
            inputHandler.onFunctionKey(118);
            CandidateView2.chooserDirty = true;
            keymapStat.setFlag((byte)2, true);
          }
          break;
        }
      }
    }
    if (!changed)
      candler.clearChooserSelection();
  }

  public final void init() {
    // While AppState.reloadFlags is non-zero nothing is laid out and isReady keeps its old value.
    if (AppState.reloadFlags != 0)
      return;
    contentHeight = 0;

    if (withList) {
      // Styles 0 and 1 use one list row and 2 and 3 use two; the even styles are compact, and any
      // other style keeps the previous values.
      switch (subList.config.style) {
        case 0:
          keymapStat.listRowCount = 1;
          keymapStat.listCompact = true;
          break;
        case 1:
          keymapStat.listRowCount = 1;
          keymapStat.listCompact = false;
          break;
        case 2:
          keymapStat.listRowCount = 2;
          keymapStat.listCompact = true;
          break;
        case 3:
          keymapStat.listRowCount = 2;
          keymapStat.listCompact = false;
      }
      if (subList.acceptsKey((byte)2))
        contentHeight += subList.totalSize;
    }

    // withCand is rebuilt from scratch. Without shiftOn no candidates are drawn even when a
    // candler is set, and their height counts only when columnCount is 2, the same test onDraw
    // uses.
    withCand = false;
    if (candler != null) {
      if (keymapStat.shiftOn) {
        withCand = candler.updateViewRect(contentHeight);
        candler.beginLayout(inputStat.group == 32);
        if (AppState.columnCount == 2) {
          contentHeight += candler.viewRect.height();
        }
      }
      // The icons are static and are built only once, from the candler's text colour.
      if (CandidateView2.contactIcon == null) {
        CandidateView2.contactIcon = SkinManager.createIconBitmap(candler.textColor);
      }
      if (ImeSettings.yunInputMode > 0 && CandidateView2.typeIcon == null)
      if (candler != null) {
        CandidateView2.typeIcon = SkinManager.tintBitmap(candler.textColor, true);
        CandidateView2.unavailableIcon = SkinManager.tintBitmap(candler.textColor, false);
      }
    }
    
    AppState.candidateHeight = contentHeight;
    // redrawCache reads the withList and withCand just set, and requestLayout makes onMeasure take
    // the new contentHeight.
    redrawCache();
    if (!AppState.isPortrait)
      keymapStat.setFlag((byte)1, false);
    isReady = true;
    // onDraw sets these flags again on its next pass.
    listShowing = false;
    candShowing = false;
    requestLayout();
  }

  // 重绘列表和候选的背景缓存
  private void redrawCache() {
    // The bitmap is screenWidth wide and as tall as the list plus the candidate strip. It is made
    // anew only when that height changes and is otherwise cleared to transparent; a zero height
    // leaves the old bitmap untouched.
    int height = 0;
    if (withList)
      height += subList.totalSize;
    if (withCand)
      height += candler.viewRect.height();
    if (height != 0) {
      if (height != (cacheBitmap != null ? cacheBitmap.getHeight() : 0)) {
        cacheBitmap = Bitmap.createBitmap(AppState.screenWidth, height, Bitmap.Config.ARGB_8888);
      }
      else {
        cacheBitmap.eraseColor(0);
      }
      Canvas aux = new Canvas(cacheBitmap);
      // The overlay bitmap replaces the first background pass of each region, and it counts only
      // when overlayMode is positive and the bitmap is present and not recycled.
      boolean useTileMap = SkinManager.overlayMode > 0;
      if (SkinManager.overlayBitmap == null || SkinManager.overlayBitmap.isRecycled())
        useTileMap = false;
      if (useTileMap)
        aux.drawBitmap(SkinManager.overlayBitmap, 0, 0, null);
      Rect r = new Rect();
      r.right = AppState.screenWidth;
      Paint ptr = new Paint();
      if (withList && subList.headerDrawer != null) {
        r.bottom = subList.totalSize;
        if (!useTileMap)
          subList.headerDrawer.draw(aux, ptr, r, false, SkinManager.overlayMode != 0);
        subList.headerDrawer.draw(aux, ptr, r, true, false);
      }
      if (withCand && candler.mainBackground != null) {
        // The candidate background fills the bottom rows, so a list of 40 and a strip of 60 give
        // rows 40 to 100; the clip keeps it out of the list area.
        r.bottom = height;
        r.top = height - candler.viewRect.height();
        aux.clipRect(r);
        if (!useTileMap && candler.mainBackground != null)
          candler.mainBackground.draw(aux, ptr, r, false, SkinManager.overlayMode != 0);
        if (candler.mainBackground != null)
          candler.mainBackground.draw(aux, ptr, r, true, false);
      }
    }
  }

  @Override
  protected final void onDraw(Canvas canvas) {
    listShowing = false;
    
    if (withList && subList.acceptsKey((byte)2))
      listShowing = true;
    if (cacheBitmap != null) {
      if (listShowing) {
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
      }
      else {
        // Bottom-aligns the cache, which holds the list part even while the list is hidden. With a
        // list of 40 and a strip of 60, the bitmap is 100 tall and contentHeight is 60, so it is
        // drawn at y -40.
        canvas.drawBitmap(cacheBitmap, 0, contentHeight - cacheBitmap.getHeight(), null);
      }
    }

    if (listShowing) {
      // Starts the sticky scroll bar timer, which fires after 1.5 s.
      if (this.isListNeedStick()) {
        this.setFirstLoad(false);
        this.setNeedStickScrollBar(true);
        postDelayed(mStickScrollBarRunnableForScrolling, 1500L);
      }
        
      subList.drawPanel(canvas, 0);
    }
    candShowing = false;
    if (withCand && AppState.columnCount == 2) {
      candShowing = true;
      // REPLACE drops any earlier clip, so the strip may paint anywhere within the view's height.
      canvas.clipRect(0, 0, AppState.screenWidth, contentHeight,
              Region.Op.REPLACE);
      candler.draw(canvas);
      // While the candler animates, redraws keep coming. Flag 1, set when a slide or swipe starts,
      // is cleared once tickAnimation returns false.
      if (candler.tickAnimation()) {
        CandidateView2.chooserDirty = true;
        postInvalidate();
      } else {
        keymapStat.setFlag((byte)1, false);
      }
    }
    if (listShowing) {
      // A scrolling list redraws about every 31 ms. Once it settles, the sticky timer restarts and
      // flag 3, which the touch handler sets when the list needs a redraw, is cleared.
      boolean moving = this.needScroll() || this.needScrollBack();
      if (moving) {
        postInvalidateDelayed(31L);
      } else {
        if (this.needStickScrollBar()) {
          this.setFirstLoad(false);
          removeCallbacks(mStickScrollBarRunnableForScrolling);
          postDelayed(mStickScrollBarRunnableForScrolling, 1500L);
        }
        keymapStat.setFlag((byte)3, false);
      }
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    // On the symbol lists, Shift moves the list forward one item before any other handling.
    if (AppState.quickListMode && (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
        || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
      if (handled = subList.moveSelection(1))
        handleSubListResult(true);
    }
    // A Shift that moved the list skips the region handling below.
    if (!handled)
    switch (clickWhere) {
      case ON_CAND:
        // Up from the first page moves focus to the list. It selects item 0 unless the list state
        // is 5 or 6, and it commits that item except in group 16, where moving only selects.
        if (listShowing && keyCode == KeyEvent.KEYCODE_DPAD_UP
            && pageIndex <= 1) {
          setEditPos(ON_LIST, true);
          if ((subList.state != 5) & (subList.state != 6)) {
            subList.setSelectedIndex(0);
            if (inputStat.group != 16) {
              subList.commitPressed();
              handleSubListResult(true);
            }
          }
          handled = true;
        }
        if (!handled) {
          // A positive action waits in pendingAction until update hands it to handleAction.
          byte action = candler.mapKeyAction(keyCode);
          if (action > 0) {
            candler.pendingAction = action;
            handled = true;
          }
        }
        break;
      case ON_LIST:
        switch (keyCode) {
          case KeyEvent.KEYCODE_DPAD_DOWN:
            // In group 16, leaving the list also clears its selection.
            if (inputStat.group == 16)
              subList.setSelectedIndex(-1);
            setEditPos(ON_CAND, true);
            handled = true;
            break;
          case KeyEvent.KEYCODE_DPAD_LEFT:
            if (handled = subList.moveSelection(-1))
              if (inputStat.group != 16) {
                subList.commitPressed();
                handleSubListResult(true);
              }
            break;
          case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (handled = subList.moveSelection(1))
              if (inputStat.group != 16) {
                subList.commitPressed();
                handleSubListResult(true);
              }
            break;
          case KeyEvent.KEYCODE_DPAD_UP:
            if (subList.getSelectedIndex() >= 0) {
              handled = subList.selectNext();
            } else {
              subList.setSelectedIndex(0);
              handled = true;
            }
            if (handled && inputStat.group != 16) {
              subList.commitPressed();
              handleSubListResult(true);
            }
            break;
          case KeyEvent.KEYCODE_DPAD_CENTER:
            if (subList.getSelectedIndex() >= 0) {
              subList.commitPressed();
              subList.getSelectedIndex();
              handleSubListResult(true);
              handled = true;
            }
            break;
        }
        break;
      case ON_INPUT:
        switch (keyCode) {
          case KeyEvent.KEYCODE_DPAD_UP:
            if (listShowing) {
              setEditPos(ON_LIST, true);
              subList.setSelectedIndex(0);
              if (inputStat.group != 16) {
                subList.commitPressed();
                handleSubListResult(true);
              }
              handled = true;
            }
            break;
          case KeyEvent.KEYCODE_DPAD_DOWN:
          case KeyEvent.KEYCODE_DPAD_LEFT:
          case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (candShowing) {
              setEditPos(ON_CAND, true);
              handled = true;
            }
        }
    }
    // Only handled keys trigger onUpdate, yet every key is reported as consumed.
    if (handled)
      inputHandler.onUpdate();
    return true;
  }

  @Override
  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The measure specs are ignored: the width is always screenWidth and the height is contentHeight.
    setMeasuredDimension(AppState.screenWidth, contentHeight);
    // On the symbol lists every measure pass rebuilds the pages and goes back to page 1.
    if (keymapStat.shiftOn && candler != null && AppState.quickListMode) {
      setStrings();
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
      // While touch is locked, every event is swallowed without any update.
      if (keymapStat.touchLocked) {
          return true;
      }
  
    int downX = (int) event.getX();
    int downY = (int) event.getY();
    int eventType = event.getAction();

    CandidateView2.chooserDirty = true;
    
    switch (eventType) {
    case MotionEvent.ACTION_DOWN: {
        AppState.isFullscreen = false;

        clickWhere = ON_NULL;
        boolean hited = false;
        // The candidates get the down first; the list sees it only when onTouchMove reports no
        // hit. Passing false to setEditPos keeps the candler's selection.
        if (candShowing) {
          hited = candler.onTouchMove(downX, downY);
        }
        if (hited) {
          setEditPos(ON_CAND, false);
        } else if (listShowing && subList.hitTest(downX, downY)) {
          subList.onTouchDown(downX, downY);
          setEditPos(ON_LIST, false);
        }

        downTime = System.currentTimeMillis();
        lastTapTime = 0;
        moveTime = 0;
      }
      break;

    case MotionEvent.ACTION_UP:
        // If AppState.isFullscreen was set again after ACTION_DOWN cleared it, the up only resets
        // the candidate selection.
        if (AppState.isFullscreen) {
            candler.resetSelection(false, false);
            break;
        }
      endHold();
      if (clickWhere == ON_CAND) {
        candler.onTouchUp(downX, downY);

      } else if (clickWhere == ON_LIST) {
        if (lastTapTime == 0)
          lastTapTime = downTime;
        if (listShowing) {
          // The selection from before the up is saved so that a drag can restore it without
          // committing. Otherwise the result counts as a click only if the up lands inside the
          // list.
          int ptr = subList.getSelectedIndex();
          subList.onTouchMove(downX, downY);
          long duration = System.currentTimeMillis() - lastTapTime;
          subList.computeFling(duration);
          boolean clickEnd = subList.hitTest(downX, downY);
          if (subList.needsRedraw()) 
            keymapStat.setFlag((byte)3, true);
          if (subList.isDragging()) {
            subList.clearPressed();
            subList.setSelectedIndex(ptr);
          }else{
            handleSubListResult(clickEnd);
          }
        }
      }
      break;
    default:
      if (clickWhere == ON_CAND) {
          if (!AppState.isFullscreen) {
              candler.onTouchEvent(downX, downY, event.getHistorySize());
          }
      } else if (clickWhere == ON_LIST) {
   		  subList.onScroll(lastX, lastY, downX, downY);
          lastTapTime = moveTime;
          moveTime = System.currentTimeMillis();
      }
      break;
    }
    // Every touch that gets past the lock, whatever its region, ends in onUpdate and is consumed.
    inputHandler.onUpdate();
    return true;
  }

  public final void setCandler(CandidateView2 handler) {
    candler = handler;
    // Clearing isReady stops update until init runs again.
    withCand = handler != null;
    isReady = false;
  }

  public final void setEditPos(byte edit, boolean reset) {
    clickWhere = edit;
    // clickWhere changes even without candidates; only the candler's flags depend on withCand.
    if (!withCand)
      return;
    switch (edit) {
    case ON_CAND:
      // Index numbers show only for the candidate region at zoom level 2. With reset, focusing the
      // candidates selects the first one, while the list or input region clears the selection to
      // -1; ON_NULL changes no flags.
      if (AppState.zoomLevel == 2)
        candler.showIndexNumbers = true;
      else
        candler.showIndexNumbers = false;
      if (reset) {
        candler.selectedIndex = 0;
      }
      CandidateView2.needsRedraw = true;
      break;
    case ON_INPUT:
      candler.showIndexNumbers = false;
      if (reset) {
        CandidateView2.needsRedraw = true;
        candler.selectedIndex = -1;
      }
      break;
    case ON_LIST:
      candler.showIndexNumbers = false;
      if (reset) {
        CandidateView2.needsRedraw = true;
        candler.selectedIndex = -1;
      }
    }
  }

  public final void setListItems(String[] list) {
    if (subList == null)
      return;
    boolean listShown = subList.acceptsKey((byte)2);
    if (list == null) {
      // A null list empties the items, passing whether layoutType is below 14, and puts the list
      // back in state 0.
      subList.setItems(null, keymapStat.layoutType < 14);
      subList.state = 0;
      subList.reset();
    } else
      subList.updateItems(inputStat, list);
    // A list that comes or goes with its items changes the height init lays out.
    if (listShown != subList.acceptsKey((byte)2))
      init();
  }

  public final void setStrings() {
    // Pages restart: offsets becomes [0, end of page 1], for example [0, 7] when the first page
    // holds seven candidates, or [0, 0] without a candler.
    pageIndex = 1;
    int ptr = 0;
    offsets = new ArrayList();
    offsets.add(Short.valueOf((short) 0));
    if (candler == null)
      offsets.add(Short.valueOf((short) 0));
    else {
      candler.resetState(true);
      ptr = placeCandidate();
      offsets.add(Short.valueOf((short) ptr));
      // Nothing is invalidated while the keyboard is hidden.
      if (!keymapStat.hidden)
        postInvalidate();
    }
  }
  
  public final void setYunAni() {
      if (candler != null) {
          // Flag 1 stays set until onDraw sees the animation end.
          keymapStat.setFlag((byte)1, true);
          candler.startSwipe();
      }
  }

  public final void submit(int ptr) {
    // Out-of-range indexes, such as -1 for no selection, do nothing. Entry index -10 opens the
    // delete dialog's multi-choice view, and unavailable entries are ignored.
    if (ptr >= 0 && ptr < candler.itemCount) {
      if (candler.candidates[ptr].index == -10) {
        mDeleteDialog.prepareInput();
        mDeleteDialog.showMultiChoice();
      }
      else if (candler.candidates[ptr].isAvailable()) {
        // On the symbol lists the raw text is committed and kept as recent. Command 4 follows
        // unless the menu flag at cursorPos is set.
        if (AppState.quickListMode) {
          inputHandler.commitString(candler.candidates[ptr].value);
          AppState.recentWords.record(candler.candidates[ptr].value);
          if (!AppState.menuFlags[AppState.cursorPos])
            inputHandler.onFunctionKey(4);
        }
        else {
          inputHandler.onCandidateClick(candler.candidates[ptr]);
        }
      }
    }
  }

  public final void update() {
    if (!isReady)
      return;
    // The pending action runs before the pending selection, so a page change lands before any
    // submit.
    if (candler != null && candler.pendingAction > 0) {
      handleAction(candler.pendingAction);
      if (candler != null)
        candler.pendingAction = 0;
    }
    if (candler != null && candler.selectPending) {
      holdOnWord = false;
      // The view posts itself with postDelayed for long presses, and a selection cancels that
      // pending run and the hold state.
      removeCallbacks(this);
      candler.selectPending = false;
      submit(candler.selectedIndex);
    }
    if (!keymapStat.hidden)
      invalidate();
  }

  // 执行候选区产生的动作
  private void handleAction(byte action) {
    switch (action) {
    // Action 1 sends key 9 unless the last page is shown or the group is 48.
    case 1:
      if (!candler.atBottom && inputStat.group != 48)
        inputHandler.onFunctionKey(9);
      break;
    case 8:
    // Actions 2 and 8 go one page back, and only action 2 animates; nothing happens on page 1.
    case 2:
      if (pageIndex > 1) {
        pageIndex--;
        if (action == 2) {
            candler.startSlide(1);
            keymapStat.setFlag((byte)1, true);
            }
        inputHandler.cancelQuery();
        placeCandidate();
      }
      break;
    case 9:
    // Actions 3 and 9 go forward only when the entry just after the shown items is an available
    // candidate.
    case 3:
      {
          CoreString temp = candler.candidates[candler.itemCount];
        if (temp != null && temp.isAvailable()) {
          pageIndex++;
          if (action == 3) {
              candler.startSlide(-1);
              keymapStat.setFlag((byte)1, true);
              }
          inputHandler.cancelQuery();
          int start = placeCandidate();
          // offsets grows only the first time a page is reached, so it holds one entry more than
          // the highest page seen since setStrings. From [0, 7], a forward step that places 6
          // items adds 13, and later visits to page 2 add nothing.
          if (pageIndex >= offsets.size())
            offsets.add(Short.valueOf((short) start));
        }
      }
      break;
      
    case 14:
      inputHandler.onFunctionKey(8);
      break;
    case 7:
      inputHandler.finishComposing();
      inputHandler.clearInputState();
      break;

    case 6:
      // Action 6 types the candidate character at cursorPos and rebuilds the pages.
      if (AppState.candChars != null) {
        inputHandler.onCharInput(
                AppState.candChars[AppState.cursorPos], false);
        setStrings();
      }
      break;
    case 15:
        // Action 15 starts a word long press: the selected candidate goes to the delete dialog,
        // and the view runs itself after 800 ms with holdOnWord set.
        removeCallbacks(this);
        holdOnWord = true;
        if (candler.selectedIndex >= 0 && candler.selectedIndex <= 10) {
          mDeleteDialog.setSelection(candler.candidates[candler.selectedIndex]);
        }
        postDelayed(this, 800L);
      break;
    case 16:
      holdIconIdx = 0;
      // Action 16 is an icon tap. The code is the focused item's groupCode, or its trigger slot's
      // code when findTrigger returns a value from 1 up to the settings height; only the low 16
      // bits are sent as a function key.
      SpriteConfig sp = candler.getFocusedItem();
      if (sp != null) {
        int code = sp.groupCode;
        if (sp.hasTriggers) {
          short m = sp.findTrigger();
          if (m > 0 && m <= candler.themeInfo.settings.getCurrent().height)
            code = candler.themeInfo.settings
                .getTriggerSlot(m).groupCode;
        }
        if (code == 983071) {
          if (candler.showExtraPanel())
            inputHandler.onFunctionKey(31);
        }
        else if (code == 983054)
          this.toggleKeymapMode();
        else if (code > 0) {
          candler.resetState(false);
          // This code does nothing on the last page.
          if (code == 983049 && candler.atBottom)
            break;
          inputHandler.onFunctionKey(code & 0xFFFF);
        }
      }
      break;
    case 17:
        removeCallbacks(this);
        // Action 17 arms an icon long press only when an icon has focus; action 18 cancels both
        // kinds of hold.
        holdIconIdx = getFocusIcon();
        if (holdIconIdx > 0)
          postDelayed(this, 800L);
      break;
    case 18:

        holdOnWord = false;
        holdIconIdx = 0;
        removeCallbacks(this);
        break;
    }
  }

  private final int placeCandidate() {
    // start is the offset of the current page, so pageIndex must be between 1 and offsets.size().
    int start = ((Short) offsets.get(pageIndex - 1)).shortValue();
    codeHandler.fillCandidates(candler.candidates, (byte) AppState.selectedIndex, start);
    if(codeHandler.candidateTotal > 0){
      mDeleteDialog.setSelection(AppState.lastCommitted);
    }
    // On the first page, the first item is removed when composingCount is above 0.
    if (AppState.composingCount > 0 && start <= 0) {
      candler.deleteFirstItem();
    }
    // refresh returns how many items the page took, so start 7 with 6 placed gives end 13, which
    // becomes the next page's start.
    int end = candler.refresh() + start;
    candler.atTop = (start == 0);
    // refresh() cleared atBottom; the layout sets it on a page it could not fill, and here it is
    // set on the page that reaches the last candidate.
    if (!candler.atBottom)
      candler.atBottom = (end >= codeHandler.candidateTotal);
    if (AppState.zoomLevel == 2 && clickWhere == ON_CAND)
      candler.selectedIndex = 0;
    return end;
  }

  // 处理子列表回调结果
  private final void handleSubListResult(boolean isUp) {
    int ptr = subList.getSelectedIndex();
    switch (subList.handleInput(ptr, isUp, inputSource,
            true)) {
    case 1:
      // Result 1 sets the debug flag exactly when item 0 is chosen, and result 2 stores the index
      // as cursorPos before sending key 123. Results 11 and 12 run actions 6 and 7, and any other
      // result is ignored.
      AppState.isDebug = (ptr == 0);
      break;
    case 2:
      AppState.cursorPos = ptr;
      inputHandler.onFunctionKey(123);
      break;
    case 11:
      handleAction((byte) 6);
      break;
    case 12:
      handleAction((byte) 7);
    }
  }
  public final void copyFirstWord(){
    if (candler != null){
      // Copies the first candidate of the current page into lastCommitted.
      AppState.lastCommitted.copy(candler.candidates[0]);
    }
  }

    @Override
    public final short getFocusIcon() {
        return candler == null ? 0 : candler.focusIndex;
    }
    
    public final boolean handlerNumInput(int keyCode) {
      int code;
      // keyCode 48 maps to slot 9, and every other key maps to its low four bits minus one, so 49
      // gives 0 and 57 gives 8.
      code = (keyCode == 48) ? 9
                    : (keyCode & 0b0001111) - 1;

      switch (clickWhere) {
      case ON_CAND: {
          // Digits submit only while the candidates have focus and some exist, or while the quick
          // list is on; returning false lets the caller handle the key.
          if (codeHandler.candidateTotal > 0 || AppState.quickListMode) {
            submit(code);
            return true;
          }
          break;
        }
      }
      
      return false;
    }
}
