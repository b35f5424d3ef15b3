/*
 * Soft keyboard view that builds keyboard maps on demand, routes touches to the candidate strip or
 * the current map, and draws keys, candidates and a slide between maps. loadSoftMap picks an index
 * and caches the map in keyMaps; applyKeyMap then attaches it, binds candidate, sound, vibration
 * and touch helpers in prepareKeyMap and settles the handwriting popup in setHWStat. A touch down
 * arms soundOn and vibrateOn, which the next update plays once. Flags such as showAni,
 * pendingHwShow, mAutoShowMenu and closeMore are set elsewhere and consumed once in prepareKeyMap
 * or onDraw.
 */
package com.baidu.input.ime.keymap;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.KeyPainter;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.DrawingView;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.ImeRecordCache;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.MultiTouchState;
import com.baidu.input.ime.TouchState;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.R;

public final class SoftKeyboardView extends AbsSoftView {
   /**
    * Consumed by the next onDraw, which calls inputHandler.onDetach once.
    */
   public boolean closeMore;
   /** 手写窗 */
   private DrawingView handView;
   private AlertDialog infoDialog;
   public PopupWindow popHW;
   /** 是否调整高度对话框正在显示 */
   public boolean mAdjustHeightDialogShowing = false;
   public CandidateView2 candHandler; //候选条
   public KeyMapController nowMap; //当前键盘
   /**
    * Maps cached by index; loadSoftMap sets slot 0 to the map just loaded.
    */
   private KeyMapController[] keyMaps; //键盘列表
   /**
    * Set by setSwitchKeymapFlag; the next loadSoftMap uses switchKeymapIndex instead of the
    * computed index, then clears this.
    */
   private boolean switchKeymapPending; //是否要切换键盘
   private int switchKeymapIndex; //切换到的键盘编号
   /** 键盘缩进动画 */
   private KeyMapController aniMap;
   private Paint paint;
   private AudioManager audioManager; //声音管理器
   private Vibrator vibrator; //振动管理器
   private TouchState touchTracker; //触屏状态管理器
   /**
    * Handed to prepareKeyMap, which moves it to aniDirection and clears it.
    */
   public byte showAni; //键盘缩进动画
   private byte aniDirection; //键盘动画方向
   /**
    * Pixels the incoming map still has to travel; starts at screenWidth.
    */
   private int aniOffset; //动画进度
   private int aniFrames; //动画剩余帧数
   /**
    * Armed on touch down, played and cleared by update.
    */
   private boolean soundOn;
   private boolean vibrateOn;
   private int vibrateDuration;
   private float soundVolume;
   private boolean handShowing;  //是否显示手写
   private boolean pendingHwShow; // 是否待显示手写窗
   protected boolean mAutoShowMenu = false;


   /**
    * True when there is no candidate strip or it did not cancel a swipe.
    */
   @Override
   protected final boolean cantGoon(int x, int y) {
      return candHandler == null || !candHandler.cancelSwipe();
   }


   public SoftKeyboardView(ImeService ime) {
      super(ime, (byte)1);
      // 17 cached map slots, indexed directly by map index in loadSoftMap.
      keyMaps = new KeyMapController[17];
      setFocusable(true);
   }


   /**
    * 加载键盘
    */
   public final void loadSoftMap() {
      removeCallbacks(mStickScrollBarRunnableForScrolling);
      // A pending switch wins over the index derived from key code and mode.
      byte keyMapIndex = switchKeymapPending
		? (byte)switchKeymapIndex
		: KeymapCycle.keyFor(inputStat.keyCode, inputStat.mode, false);

      // Maps are built once per index and reused until closeKeyMap drops them; indices 1, 2, 4, 5
      // and 10 get SymbolKeyMap, 11 gets ThemeKeyMap.
      if (keyMaps[keyMapIndex] == null) {
         switch (keyMapIndex) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 10:
            	keyMaps[keyMapIndex] = new SymbolKeyMap(keyMapIndex);
            	break;
            case 11:
               keyMaps[keyMapIndex] = new ThemeKeyMap(keyMapIndex);
               break;
            default:
               keyMaps[keyMapIndex] = new KeyMapController(keyMapIndex);
               break;
         }
      }
      ImeRecordCache.getInstance().recordType = keyMapIndex;
      keymapStat.keymapIndex = keyMapIndex;
      keyMaps[0] = keyMaps[keyMapIndex];
      // The pending switch is spent on this load.
      switchKeymapPending = false;
      
      setFirstLoad(true);
      applyKeyMap();
   }


   public final byte getScreenType() {
      // 0 when no map is loaded.
      return nowMap != null ? nowMap.keyboardLayout.flagByte : 0;
   }


   /**
    * 每次加载新的键盘都是第一步要进行的
    */
   private void applyKeyMap() {
      // Attach runs before nowMap is replaced, and prepareKeyMap must follow because it reads
      // nowMap.
      keyMaps[0].attachKeyboard(); //将新键盘附加到当前键盘上
      nowMap = keyMaps[0];
      prepareKeyMap(); //准备键盘数据
      setHWStat(); //决策是否打开手写框
      if (withList) { //有序列表部分
         // In mode 1 with group 16 the math symbol list is chosen by key 30 first, then key 31;
         // with neither enabled, or another group, the lists stay as they were. Other modes clear
         // them.
         if (keymapStat.mode == 1) {
            if (inputStat.group == 16) {
               if (AppState.keyEnabled[30]) {
                  nowMap.candidateWords = this.getResources()
                        .getStringArray(R.array.function_math_symbol2);
                  nowMap.candidateHints = nowMap.candidateWords;
               } else if (AppState.keyEnabled[31]) {
                  nowMap.candidateWords = this.getResources()
                        .getStringArray(R.array.function_math_symbol1);
                  nowMap.candidateHints = nowMap.candidateWords;
               }
            }
         } else {
            nowMap.candidateWords = null;
            nowMap.candidateHints = null;
         }
         // Side key 3 restores the stored cursor position, -1 meaning none.
         if (inputStat.sideKey == 3 && AppState.cursorPos != -1)
            subList.setCurrentIndex(AppState.cursorPos);
         subList.scrollToSelected();
      }
      isReady = true;
   }


   /**
    * 键盘的初始化流程，不需要反复初始化的部分
    */
   private void prepareKeyMap() {
      closeMore = false;
      candShowing = false;

      candHandler = nowMap.candidateList; //将候选条绑定到预编辑和候选翻页框
      paint = new Paint();
      setSublist(nowMap.gestureRecognizer); //给words_view设置起滑动列表,设置手势识别类
      inputHandler.setSublist(subList);
      // Volume is 0.05 per keyWav step, so keyWav 10 plays at 0.5; sound effects load only when
      // the manager is first created.
      if (ImeSettings.keyWav > 0) {
         if (audioManager == null) {
            audioManager = (AudioManager)getContext().getSystemService(
                  Context.AUDIO_SERVICE);
            audioManager.loadSoundEffects();
         }
         soundVolume = 0.05f * ImeSettings.keyWav;
      } else
         audioManager = null;
      // Vibration lasts 5 ms per setting step plus 20, so setting 4 vibrates for 40 ms.
      if (ImeSettings.vibrate > 0) {
         if (vibrator == null)
            vibrator = (Vibrator)getContext().getSystemService(
                  Context.VIBRATOR_SERVICE);
         vibrateDuration = (ImeSettings.vibrate == 0) ? 0
               : (ImeSettings.vibrate * 5 + 20);
      } else {
         vibrator = null;
         vibrateDuration = 0;
      }
      // A pending slide starts with the incoming map one full screen width away and keeps flag 2
      // set until onDraw ends it.
      if (showAni != 0) {
         aniDirection = showAni;
         showAni = 0;
         keymapStat.setFlag((byte) 2, true);
         aniOffset = AppState.screenWidth;
      }
      handShowing = false;
      nowMap.trailView = null;
      // Built once; below API level 5 only the single-touch tracker is used.
      if (touchTracker == null) {
         if (AppState.apiLevel < Build.VERSION_CODES.ECLAIR)
            touchTracker = new TouchState();
         else
            touchTracker = new MultiTouchState();
         touchTracker.reset(); //初始化触摸屏记录
      }
   }


   public final void adjustPyMask(String s) {
      // Only maps with a letter map are touched; a null or empty string resets the hot letters
      // and, for groupHint 3, reapplies the mode through update.
      if (nowMap.letterMapEnabled) {
         if (s != null && s.length() != 0) {
            KeyMapController.refreshHotLetters(s);
         } else {
            KeyMapController.resetHotLetters();
            if (inputStat.groupHint == 3) {
               update();
            }
         }
      }
   }


   /**
    * 键盘模式变化后，根据新的模式调整键盘
    */
   public final void update() {
      // Also plays the feedback armed by the last touch down, each at most once.
      nowMap.applyMode((byte)2); //应用键盘在某模式下的样式

      if (!keymapStat.frozen && !keymapStat.hidden)
         invalidate();
      if (soundOn) {
         soundOn = false;
         // activeKeyIndex 0 means no pressed key, so nothing plays.
         if (nowMap.activeKeyIndex > 0) {
            int keyCode = KeyMapController.currentKey.code;
            int soundId = 5;
            // Codes whose upper bits equal 0xF0000 pick the effect from the low 16 bits, e.g.
            // 0xF0026 (38) plays effect 6; all other codes play effect 5.
            if ((keyCode & 0xFF0000) == 0xF0000) {
               switch (keyCode & 0xFFFF) {
                  case 36:
                  case 37:
                     soundId = 7;
                     break;
                  case 38:
                     soundId = 6;
                     break;
                  case 39:
                     soundId = 8;
                     break;
               }
            }
            // soundOn is armed under the same keyWav test that prepareKeyMap uses to create
            // audioManager.
            audioManager.playSoundEffect(soundId, soundVolume);
         }
      }
      if (vibrateOn) {
         vibrateOn = false;
         vibrator.vibrate(vibrateDuration);
      }
   }


   /**
    * 触屏事件
    */
   @Override
   public final boolean onTouchEvent(MotionEvent motionEvent) {
      // Other zoom levels leave the event unconsumed.
      if (AppState.zoomLevel != 1)
         return false;

      // While busy, events are swallowed without effect.
      if (inputStat.isBusy())
         return true;

      boolean isEventHandled;
      touchTracker.handleTouch(motionEvent); //分析事件属性
      int touchX = touchTracker.x;
      int touchY = touchTracker.y;
      int action = touchTracker.action;

      nowMap.lockedMode = touchTracker.moved;
      nowMap.highlightToken = touchTracker.pointerIndex;
      // Only pointer indices 0 to 2 are handled.
      if (nowMap.highlightToken > 2)
         return true;
      // While keymapStat.visible is set, moves are consumed without effect, a lift resets the map
      // and ends the hold through a synthetic ACTION_UP at (-1, -1), and other actions lock the
      // cell under x.
      if (keymapStat.visible) {
         if (nowMap.lockedMode)
            isEventHandled = true;
         else {
            if (action == MotionEvent.ACTION_UP || nowMap.lockedMode) {
               inputHandler.updateBarChars(null, true, false);
               nowMap.reset();
               dispatchTouch(MotionEvent.ACTION_UP,-1,-1,0);
            } else {
               inputHandler.lockCell(touchX);
            }
            isEventHandled = true;
            invalidate();
         }
      } else {
         // Set before routing; onUpdate runs below only if it is still true afterwards.
         KeyMapController.gestureDone = true;
         // The strip is offered the event only when showing, outside the map's gesture area and
         // with no dirty active key.
         if (candShowing && !nowMap.inGestureArea
               && !nowMap.isActiveKeyDirty()) {
            // The hit box is 8 pixels wide and tall, right of and above the touch: (100, 50) tests
            // (100, 42, 108, 50).
            Rect tmp = new Rect(touchX, touchY - 8,
                  touchX + 8, touchY);
            if (Rect.intersects(candHandler.viewRect, tmp)) {
               switch (action) {
                  case MotionEvent.ACTION_DOWN:
                     // A touch down on the strip clears full screen, so the matching lift goes to
                     // the strip too.
                     AppState.isFullscreen = false;
                     isEventHandled = candHandler.onTouchMove(touchX,
                           touchY);
                     break;
                  case MotionEvent.ACTION_UP:
                     // In full screen the strip selection is dropped and the lift falls through to
                     // the keyboard.
                     if (AppState.isFullscreen) {
                        candHandler.resetSelection(false, false);
                        isEventHandled = false;
                     } else {
                        isEventHandled = candHandler.onTouchUp(touchX,
                              touchY);
                        if (isEventHandled)
                           nowMap.reset();
                     }
                     break;
                  default:
                     if (!AppState.isFullscreen)
                        isEventHandled = candHandler.onTouchEvent(touchX,
                              touchY, motionEvent.getHistorySize());
                     else
                        isEventHandled = false;
               }
            } else {
               // Touches off the strip cancel any strip selection and go to the keyboard.
               candHandler.onTouchUp(-1, -1);
               isEventHandled = false;
            }
         } else {
            isEventHandled = false;
         }
         // A touch the strip used clears the current key; with handwriting showing it also clears
         // hasDraw and key 8's enabled flag.
         if (isEventHandled) {
            if (handShowing) {
               handView.hasDraw = false;
               AppState.keyEnabled[8] = false;
            }
            KeyMapController.currentKey.clear();
         } else //如果候选窗口没有处理过滑动，就把滑动转换成键盘操作
            dispatchTouch(action, touchX, touchY, motionEvent
                  .getHistorySize());
         // Gesture keys and moved touches restart the point counters.
         if (KeyMapController.gestureKey > 0 || touchTracker.moved) {
            pointLens = 0;
            pointFrame = 0;
         }
         if (KeyMapController.gestureDone)
            inputHandler.onUpdate();
      }
      return true;
   }


   /**
    * ACTION_DOWN presses a key, arms feedback for update and starts a hold on the active key
    * unless the map is locked; ACTION_UP releases and ends the hold; every other action is a move
    * with currentKey locked.
    */
   private void dispatchTouch(int action, int touchX, int touchY, int historySize) {
      switch (action) {
         case MotionEvent.ACTION_DOWN:
            KeyMapController.currentKey.locked = false;
            nowMap.handleTouchDown(touchX, touchY);
            soundOn = ImeSettings.keyWav > 0;
            vibrateOn = ImeSettings.vibrate > 0;
            if (nowMap.lockedMode)
               endHold();
            else
               startHold(getHoldKey());
            break;
         case MotionEvent.ACTION_UP:
            KeyMapController.currentKey.locked = false;
            nowMap.handleTouchUp(touchX, touchY);
            inputHandler.showHint(null);
            endHold();
            break;
         default: //MotionEvent.ACTION_MOVE
            KeyMapController.currentKey.locked = true;
            nowMap.handleTouchMove(touchX, touchY, historySize);
      }
      // pointLens is cleared while the handwriting view holds points.
      if (handView != null && handView.pointIDX > 0) {
         pointLens = 0;
      }
   }


   private void drawCandidates(Canvas canvas) {
      // Drawn only with shift on, displayLevel below 2 and a non-empty strip; while the strip
      // animates it requests another frame, and when done it clears flag 1.
      if (keymapStat.shiftOn && candHandler != null && AppState.displayLevel < 2
            && candHandler.viewRect.height() > 0) {
         candShowing = true;
         candHandler.draw(canvas);
         if (candHandler.tickAnimation())
            postInvalidate();
         else
            keymapStat.setFlag((byte) 1, false);
      }
   }


   @Override
   protected final KeyPainter getHoldKey() {
      // activeKeyIndex 0 or below means no key to hold.
      return nowMap != null && nowMap.activeKeyIndex > 0 ? nowMap.keys[nowMap.activeKeyIndex]
            : null;
   }


   public final void closeKeyMap(byte type) {
      // The next loadSoftMap for this index builds a fresh map.
      if (keyMaps[type] != null) {
         keyMaps[type].detachKeyboard();
         keyMaps[type] = null;
      }
   }


   @Override
   protected final void onRelease() {
      // onDraw draws nothing until a map is loaded again.
      nowMap = null;
   }


   public final void closeInfoDialog() {
      if (infoDialog != null) {
         infoDialog.dismiss();
         infoDialog = null;
      }
   }


   public final boolean checkHelp(short code) {
      // Each flagged code is reported once: its flag is cleared and the automatic menu is queued
      // for the next onDraw.
      if (AppState.usageStore.isFlagSet(code)) {
         mAutoShowMenu = true;
         AppState.usageStore.setFlag(code, false);
      } else
         return false;
      return true;
   }


   /** 手写窗方法 */
   public final void loadHW(boolean isAddHW) {
      // true builds the view and its popup; false needs both from an earlier true call and tears
      // them down, uninitialising the pen before dropping it.
      if (isAddHW) {
         // 添加手写
         handView = new DrawingView(getContext());
         popHW = new PopupWindow((View) handView);
      } else {
         // 删除手写
         handView.pen.KpenUnInit();
         handView.pen = null;
         popHW.dismiss();
         popHW = null;
         handView.clean();
         handView = null;
      }
      handShowing = false;
   }


   public final void resetHW(boolean isHWState) {
      // Needs popHW from loadHW(true); the popup is hidden and the trail unhooked before the new
      // state applies.
      if (popHW.isShowing()) {
         popHW.dismiss();
         handView.isReady = false;
      }
      if (nowMap != null) {
         nowMap.trailView = null;
         keymapStat.trailShowing = false;
      }
      handShowing = false;
      pendingHwShow = false;
      if (isHWState) {
         // 手写状态
         handView.hwMode = inputStat.groupHint;
         handView.init();
         // Above groupHint 1 the popup takes touches and adjSize is 10 scaled by density, e.g. 15
         // at 1.5; otherwise it ignores touches and the map draws its trail into handView.
         if (inputStat.groupHint > 1) {
            handView.adjSize = (byte) (10f * AppState.densityScale);
            popHW.setTouchable(true);
         } else {
            handView.adjSize = 0;
            nowMap.trailView = handView;

            popHW.setTouchable(false);
         }

         // Shown by the next onDraw, after the keys are drawn.
         pendingHwShow = true;
      }
   }

   public final void showHWPopupWindow() {
      // Skipped while already showing or while the adjust-height dialog is up.
      if (!popHW.isShowing() && !mAdjustHeightDialogShowing) {
         popHW.showAtLocation(SoftKeyboardView.this, Gravity.BOTTOM
               | Gravity.LEFT, 0, 0);
         // Width is always minWidth; height is screenHeight above group hint 1, else keyWidth.
         if (inputStat.groupHint > 1)
            popHW.update(0, 0, AppState.minWidth,
                  AppState.screenHeight);
         else
            popHW.update(0, 0, AppState.minWidth,
                  AppState.keyWidth);
      }
   }


   /** 加载、释放手写 **/
   public final void setHWStat() {
      // Handwriting applies only with a non-zero groupHint and input neither locked, suspended nor
      // marked handwriting in AppState; soft input stays on only in groupHint 3.
      if (!inputStat.locked && inputStat.groupHint != 0 && !inputStat.suspended && !AppState.isHandwriting) {
         if (inputStat.groupHint == 3)
            keymapStat.softInputOn = ImeSettings.softInput & keymapStat.softInputAllowed;
         else
            keymapStat.softInputOn = false;
         // The first switch into handwriting loads the view and swaps in the handwriting menu and
         // candidate labels.
         if (!keymapStat.handwriting) {
            keymapStat.handwriting = true;
            loadHW(true);
            AppState.extraItems = getResources().getStringArray(R.array.menu_hw);
            AppState.candidateLabels = getResources().getStringArray(R.array.candidate_actions_hw);
         }
		
         resetHW(true);
      } else {
         keymapStat.softInputOn = ImeSettings.softInput & keymapStat.softInputAllowed;
         // Leaving handwriting only resets the popup; handView and keymapStat.handwriting stay as
         // they are.
         if (keymapStat.handwriting) {
            // 恢复软键盘，删除手写框
            resetHW(false);
         }
      }
   }


   /**
    * 给scroll_view赋列表
    */
   public final void setListItems(String[] list) {
      if (nowMap != null) {
         nowMap.setCandidates(list);
      }
   }


   /**
    * 设置键盘缩进动画
    */
   public final void startKeymapAni(int dir) {
      // Must run before the new map loads, since it captures keyMaps[0] as the outgoing map; with
      // no map there is nothing to animate.
      if (keyMaps[0] == null) {
         showAni = 0;
         return;
      } else {
         showAni = (byte)dir;
      }
      aniMap = keyMaps[0];
      // The slide lasts 16 frames, counted down in onDraw.
      aniFrames = 16;
   }


   public final void setSwitchKeymapFlag(boolean val, int colr) {
      switchKeymapPending = val;
      switchKeymapIndex = colr;
   }

   public final void resizeHandView(){
	   // Only in mode 2 with a handwriting view.
	   if (keymapStat.mode == 2 && handView != null){
		   handView.needResize = true;
		   handView.postInvalidate();
	   }
   }

   /**
    * 返回当前键盘状态
    */
   public final ImeKeyState getStat() {
      return inputStat;
   }

   @Override
   protected final void onMeasure(int w, int h) {
      // Width is always screenWidth whatever the spec; height is 0 before a map is attached.
      h = keymapStat.mode == 2 ? AppState.keyWidth : (nowMap != null && nowMap.keyboardLayout != null) ?
            nowMap.keyboardLayout.bounds.height() : 0;
      setMeasuredDimension(AppState.screenWidth, h);
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      // Nothing is drawn at other zoom levels or before a map is loaded.
      if (AppState.zoomLevel != 1 || nowMap == null)
         return;

      // Step is 1/8 of screenWidth above half, 1/16 down to a quarter, then 1/32. With screenWidth 800,
      // 4 steps of 100, 4 of 50 and 8 of 25 reach 0 in exactly 16 frames.
      if (this.aniDirection != 0) {
         canvas.drawColor(0xFF000000);
         if (aniOffset <= AppState.screenWidth >> 2) {
            aniOffset -= AppState.screenWidth >> 5;
         } else if (aniOffset <= AppState.screenWidth >> 1) {
            aniOffset -= AppState.screenWidth >> 4;
         } else {
            aniOffset -= AppState.screenWidth >> 3;
         }

         if (aniOffset <= 0)
            aniOffset = 0;
         // A negative direction slides the new map in from the right while the old leaves left,
         // else the reverse; width 800 and offset 300 draw the new map at 300 and the old at -500.
         int drawX = aniDirection < 0 ? this.aniOffset : 0 - this.aniOffset;
         nowMap.drawKeys(canvas, paint, drawX);
         int newX = aniDirection < 0 ? drawX - AppState.screenWidth
                                     : drawX + AppState.screenWidth;
         aniMap.drawKeys(canvas, paint, newX);
         aniFrames--;
         // After 16 frames the slide ends, flag 2 clears and the old map is released.
         if (aniFrames <= 0) {
            aniDirection = 0;
            keymapStat.setFlag((byte) 2, false);
            aniMap = null;
         }

         drawCandidates(canvas);
         inputHandler.onUpdate();
      } else {
         // In mode 1 the scroll bar stick is scheduled 1.5 s out when the list needs it.
         if (keymapStat.mode == 1 && isListNeedStick()) {
            setFirstLoad(false);
            setNeedStickScrollBar(true);
            postDelayed(mStickScrollBarRunnableForScrolling, 1500);
         }

         nowMap.drawKeys(canvas, paint, 0);
         // Reset before drawCandidates so it reflects only this frame.
         candShowing = false;
         drawCandidates(canvas);
         // A popup queued by resetHW is shown once the keys are drawn.
         if (pendingHwShow && popHW != null) {
            pendingHwShow = false;
            handShowing = true;
            showHWPopupWindow();
         }

         if (keymapStat.mode == 1) {
            // A scrolling list repaints about every 31 ms; once it stops, the stick is rescheduled
            // and flag 3 cleared.
            if (needScroll() || needScrollBack())
               postInvalidateDelayed(31L);
            else {
               if (needStickScrollBar()) {
                  setFirstLoad(false);
                  removeCallbacks(mStickScrollBarRunnableForScrolling);
                  postDelayed(mStickScrollBarRunnableForScrolling, 1500);
               }
               keymapStat.setFlag((byte) 3, false);
            }
         }
         // The menu queued by checkHelp fires function key 31 only if menus are allowed, the
         // screen is portrait and the extra panel opens.
         if (mAutoShowMenu) {
            mAutoShowMenu = false;
            if (keymapStat.menuAllowed && AppState.isPortrait && ((ImeService)this.getContext()).candidateView.candler
                  .showExtraPanel()) {
               inputHandler.onFunctionKey(31);
            }
         }
      }

      if (closeMore) {
         closeMore = false;
         inputHandler.onDetach();
      }
      // Runs on every draw while hasPending is set.
      if (AppState.hasPending) {
         inputHandler.showMMControl();
      }
   }
}
