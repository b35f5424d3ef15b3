package com.baidu.input.ime.keymap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.Scroller;

import com.baidu.KeyPainter;
import com.baidu.SkinManager;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ImeService;

public final class MoreCandidateWordView extends AbsSoftView {
	private PopupWindow popupWindow;
	private Paint paint = new Paint();
	MoreCandidateWordView2 keyMap = new MoreCandidateWordView2();
	public boolean needResize;
	private int lastScrollY = 0;  // last scroll y
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private boolean wasFlinging;
	private int minFlingVelocity;  // used to determine the motion is fling or move
	private int scrollDirection;  // vertical velocity of the last release, its sign gives the scroll direction
	private boolean scrollIdle = true;
	private Runnable hideBarTask = new RedrawRunnable(this);
	private String lastKeymapText;

	
	/**
	 * Release the skin resources held by the key map.
	 */
	public final void cleanSkins() {
		keyMap.releaseBackground();
		keyMap.recycleBuffer();
		lastKeymapText = null;
	}

	/**
	 * Hide it.
	 */
	public final void dismiss() {
		if (popupWindow.isShowing()) {
			keymapStat.setFlag((byte) 10, false);
			// Pending runnables are removed before hiding so they cannot fire on a view that is no
			// longer shown.
			removeCallbacks(mStickScrollBarRunnableForScrolling);
			removeCallbacks(hideBarTask);
			popupWindow.dismiss();
			release();
		}
	}

	/**
	 * Get the keyMap instance from current view
	 *
	 * @return the key map of this view
	 */
	public final MoreCandidateWordView2 getCurrentKeyMap() {
		return keyMap;
	}

	@Override
	protected final boolean cantGoon(int x, int y) {
		return  !keymapStat.hasFlag4() || !keyMap.isInSlideArea(x, y);
	}

	@Override
	protected final KeyPainter getHoldKey() {
		// An index of 0 counts as no pressed key.
		return keyMap != null && keyMap.activeKeyIndex > 0 ?
				keyMap.keys[keyMap.activeKeyIndex] : null;
	}

	public MoreCandidateWordView(ImeService service) {
		super(service, (byte) 3);
		mDeleteDialog = WordActionDialog.getInstance(service);
		popupWindow = new PopupWindow(this);
		scroller = new Scroller(service);
		minFlingVelocity = ViewConfiguration.get(service).getScaledMinimumFlingVelocity();
	}

	public final String getSelectedLabel() {
		return keyMap.gestureRecognizer.getSelectedLabel();
	}

	/**
	 * @return View's height
	 */
	public int getViewHeight() {
		return keyMap.keyboardLayout.bounds.height();
	}

	/**
	 * @return View's width
	 */
	public int getViewWidth() {
		return keyMap.keyboardLayout.bounds.width();
	}

	/**
	 * Reset scroll bar
	 */
	public final void initPageScrollBar() {
		keyMap.resetScroll();
	}

	public final boolean isShowing() {
		return popupWindow.isShowing();
	}

	@Override
	protected final void onDraw(Canvas g) {
		boolean flag = false;

		if (isListNeedStick()) {
			setNeedStickScrollBar(true);
			flag = true;
		}
		if (mFirstLoaded && !keyMap.hasMorePages()) {
			keyMap.setScrolled(true);
			flag = true;
		}
		if (flag) {
			setFirstLoad(false);
			// hide bar in number of seconds
			postDelayed(hideBarTask, (long) 1500);
			postDelayed(mStickScrollBarRunnableForScrolling, (long) 1500);
		}
		keyMap.drawKeys(g, paint, 0);
		if (needScroll() || needScrollBack()) {
			postInvalidate();
		} else {
			if (needStickScrollBar()) {
				removeCallbacks(mStickScrollBarRunnableForScrolling);
				postDelayed(mStickScrollBarRunnableForScrolling, (long) 1500);
			}
			keymapStat.setFlag((byte) 3, false);
		}
		advanceScroll();
		// The resize is applied after drawing, and one more frame is requested to show it.
		if (needResize) {
			needResize = false;
			resetSize();
			postInvalidate();
		}
	}

	/**
	 * Scroll if need so
	 */
	private final void advanceScroll() {
		// The scroller always runs from 0 towards a positive Y; scrollDirection's sign picks which
		// way each step of currY - lastScrollY is applied, so lastScrollY must be reset to 0
		// whenever a new scroll or fling starts.
		if (scroller.computeScrollOffset()) {  // set scroller into the next position
			// if available scroll the view
			int currY = scroller.getCurrY();

			if (lastScrollY != currY) {  // scroll the keyboard if scroll happens
				// keep the bar visible while scrolling
				removeCallbacks(hideBarTask);
				scrollIdle = false;
				// draw scrollBar
				keymapStat.setFlag((byte) 4, true);
				if (scrollDirection > 0) {
					keyMap.scroll(currY - lastScrollY);
				} else {
					keyMap.scroll(lastScrollY - currY);
				}
				// Update view
				postInvalidate();
				lastScrollY = currY;
			} else {  // reach the end of scroll
				// whether should scroll back
				int p = -keyMap.pickKeyDirection() % keyMap.getCellHeight();

				if (p == 0) {  // exactly fit the border
					keymapStat.setFlag((byte) 4, false);
					scroller.abortAnimation();
					if (!scrollIdle) {
						postDelayed(hideBarTask, (long) 1500);
						scrollIdle = true;
					}
				} else {
					// A scroller that never moved is snapped at once: forward by p, or back by the
					// rest of the row (cellHeight - p, 20 in the example above).
					if (currY == 0) {
						if (scrollDirection > 0) {
							keyMap.scroll(p);
						} else {
							keyMap.scroll(-(keyMap.getCellHeight() - p));
						}
						postInvalidate();
						scroller.abortAnimation();
					} else {
						alignToPage();
					}
				}
			}
		} else {
			alignToPage();
		}
	}

	/**
	 * Move to new page
	 */
	private final void alignToPage() {
		// align the list to a row boundary
		if (mPointReleased == 3) {
			int p = -keyMap.pickKeyDirection() % keyMap.getCellHeight();

			if (p != 0) {  // layout moved
				if (scrollDirection > 0) {
					// The animation runs over 500 ms and covers the remainder to the next row
					// boundary in the current direction.
					scroller.startScroll(0, 0, 0, p, 500);
				} else {
					scroller.startScroll(0, 0, 0, keyMap.getCellHeight() - p, 500);
				}
				// advanceScroll measures steps from lastScrollY, so it must match the new start of
				// 0.
				lastScrollY = 0;  // reset y position datum
				postInvalidate();
			} else {
				keymapStat.setFlag((byte) 4, false);
				scroller.abortAnimation();
				if (!scrollIdle) {
					postDelayed(hideBarTask, (long) 1500);
					scrollIdle = true;
				}
			}
		}
	}

	@Override
	protected final void onRelease() {
		keyMap.detachKeyboard();
		// the detached key map holds no skin: the next show loads it again
		lastKeymapText = null;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// The event is still consumed, so nothing beneath the popup gets it before setup is done.
		if (keymapStat == null || KeyMapController.keyOutput == null) return true;
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		keyMap.highlightToken = 1;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			scrollIdle = false;
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			// Update previous position
			keyMap.handleTouchDown(x, y);
			wasFlinging = false;
			if (keyMap.inSlideArea) {
				// Abort any current scroll
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
					// A tap that only stops a running fling is later cancelled instead of being
					// committed.
					wasFlinging =true;
				}
				keymapStat.setFlag((byte) 4, false);
				keyMap.setTouchPoint(x, y);  // index touch point
				CoreString str = keyMap.getTouchedString();
				if (str != null) {
					mDeleteDialog.setSelection(str);
					AppState.lastCommitted.copy(str);
					holdOnWord = true;
					// This view is its own Runnable, so the word action runs after an 800 ms hold
					// unless ACTION_UP removes it first.
					postDelayed(this, 800);
				}
			} else {
				startHold(getHoldKey());
			}
			break;
		case MotionEvent.ACTION_UP:
			// An up event with no tracked down event is ignored.
			if (velocityTracker == null) return true;
			velocityTracker.addMovement(event);
			VelocityTracker t = velocityTracker;

			// The velocity is in pixels per second, the same unit minFlingVelocity uses.
			t.computeCurrentVelocity(1000);
			scrollDirection = (int) t.getYVelocity();  // Y-axis moving velocity

			lastScrollY = 0;
			holdOnWord = false;
			removeCallbacks(this);
			if (velocityTracker != null) {
				velocityTracker.recycle();  // recycle no-needed velocity tracker
				velocityTracker = null;
			}
			keyMap.clearTouchPoint();
			if (keyMap.inSlideArea) {
				if (Math.abs(scrollDirection) > minFlingVelocity &&
					keyMap.isVerticalSwipe(x, y)) {
					if (scrollDirection > 0) {  // scroll up
						if (keyMap.pickKeyDirection() == 0) {  // if scroll to the end
							scroller.abortAnimation();
						} else {
							if (AppState.usageStore.isFlagSet(1797)) {
								AppState.usageStore.incrementInt(1956);
							}

							// The fling is given a positive velocity and capped at twice the
							// active key area's height; the direction comes back through
							// scrollDirection in advanceScroll.
							scroller.fling(0, 0, 0, scrollDirection, 0, 0, 0,
										   keyMap.clearActiveKey().height() * 2);
						}
					} else {  // scroll down
						if (-keyMap.pickKeyDirection() == keyMap.commitActiveKey()) {  // if scroll to the end
							scroller.abortAnimation();
						} else {
							if (AppState.usageStore.isFlagSet(1797)) {
								AppState.usageStore.incrementInt(1956);
							}
							scroller.fling(0, 0, 0, -scrollDirection, 0, 0, 0,
										   keyMap.clearActiveKey().height() * 2);
						}
					}
				} else {
					scroller.abortAnimation();
				}
				if (keyMap.isWithinTapSlop(x, y)) {
					if (wasFlinging) {
						KeyMapController.currentKey.clear();
					} else {
						keyMap.handleTouchUp(x, y);
					}
				} else {
					KeyMapController.currentKey.clear();
				}
			} else {
				endHold();
				keyMap.handleTouchUp(x, y);
			}
			break;
		default:
			if (!keyMap.isWithinTapSlop(x, y)) {
				holdOnWord = false;
			}
			if (keyMap.inSlideArea) {
				// keep bar showing
				removeCallbacks(hideBarTask);
			}
			if (keyMap.inGestureArea) {
				// keep scroll bar showing
				removeCallbacks(mStickScrollBarRunnableForScrolling);
			}
			// Move events are ignored unless a down event created the tracker.
			if (velocityTracker == null) {
				return true;
			}
			scroller.abortAnimation();
			velocityTracker.addMovement(event);
			keyMap.handleTouchMove(x, y, event.getHistorySize());

			keyMap.clearTouchPoint();
			if (keyMap.activeKeyIndex > 0) {
				KeyPainter key = keyMap.keys[keyMap.activeKeyIndex];
				if (key != null) {
					// defaultCode keeps a function group in bits 16 to 23 and a code in its low 16
					// bits.
					int func = key.defaultCode & 0xff0000;
					int code = key.defaultCode & 0xffff;

					if (func == 0xf0000) {
						if (code == 0x37) {
							keyMap.setTouchPoint(x, y);  // index touch point
						}
					}
				}
			}
		}
		inputHandler.onUpdate();
		return true;
	}

	/**
	 * Page down
	 */
	public final void pageDown() {
		// Only the sign matters here; advanceScroll reads it to choose the direction.
		scrollDirection = -1;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, keyMap.clearActiveKey().height(), 500);
	}

	/**
	 * Page up
	 */
	public final void pageUp() {
		scrollDirection = 1;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, keyMap.clearActiveKey().height(), 500);
	}

	/**
	 * Reset keyMap for current View to repaint
	 */
	public final void resetSize() {
		if (keyMap != null) {
			if (keyMap.drawing) {
				// A refresh in the middle of drawing is deferred through pendingRefresh.
				keyMap.pendingRefresh = true;
			} else {
				keyMap.refresh();
			}
		}
	}

	/**
	 * Set the KeyMap type and text for this View
	 *
	 * @param text to set
	 */
	public final void setKeymapType(String text) {
		byte mode = 4;

		// rebuild keymap
		keymapStat.keymapType = 17;
		// The mode is picked from the input type only when lastChar is '\0'; otherwise it stays 4,
		// as it also does for types 36 and 37.
		if (AppState.lastChar == '\0') {
			switch (inputStat.keyCode) {
			case 17:
			case 18:
				mode = 3;
				break;
			case 33:
			case 34:
			case 35:
				mode = 2;
				break;
			case 36:
			case 37:
				break;
			case 51:
				keymapStat.keymapType = 14;
				mode = 1;
				break;
			default:
				mode = 0;
				break;
			}
		}
		keyMap.setMode(mode);
		// check skin
		text = ResourceStrings.decorateLabel(text, false);
		// The skin is reloaded only when the decorated text changes. cleanSkins clears
		// lastKeymapText so that the next call reloads it.
		if (!text.equals(lastKeymapText)) {
			// set SkinManager's index and backgroud image
			keyMap.keyboardType = 15;
			// Slot 15 is reused when it exists and is created on first use.
			SkinManager mSkinManager = SkinManager.instances[15];

			if (mSkinManager != null) {
				mSkinManager.reset();
				mSkinManager.load((byte) 15, text, true);
			} else {
				mSkinManager = new SkinManager();
				mSkinManager.load((byte) 15, text, true);
				SkinManager.instances[15] = mSkinManager;
			}
			keyMap.loadSkinResources();
			lastKeymapText = text;
		}
		keyMap.attachKeyboard();
		setFirstLoad(true);
		inputHandler.reset();
		setSublist(keyMap.gestureRecognizer);
		inputHandler.setSublist(keyMap.gestureRecognizer);
		scroller.abortAnimation();           // abort current scroller if it is one
		// reset scroller vars
		withCand = false;
		scrollIdle = true;
		if (withList)
			subList.scrollToSelected();
	}

	/**
	 * Reset list string array
	 *
	 * @param list String array to set
	 */
	public final void setListItems(String[] list) {
		if (keyMap != null) {
			keyMap.setCandidates(list);
		}
	}

	/**
	 * @param parent where to show
	 */
	public final void show(View parent) {
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.BOTTOM, 0, 0);
		}
		// The size is updated even when the popup is already showing, so a change in the key map's
		// bounds takes effect.
		popupWindow.update(0, 0, getViewWidth(), getViewHeight());
		isReady = true;
	}

	public final void switchSymList() {
		keyMap.onKeyAction(AppState.cursorPos);
	}
}
