/*
 * Base view for the keyboard and candidate surfaces, adding three things on top of a subclass's
 * own drawing and touch handling: a fading finger trail, long-press handling, and fling and scroll
 * hooks for an attached candidate list. The trail lives in static fields shared by every instance,
 * and only the view whose ownerId matches holdOwner draws it. The view posts itself as a Runnable,
 * so long presses, deferred invalidates and the runYun commit are all handled in run(). initLine
 * must be called before touches arrive while ImeSettings.showDragLine is on, because it allocates
 * the point buffer; isReady gates both drawing and touch dispatch.
 */
package com.baidu.input.ime;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.KeyPainter;
import com.baidu.input.pub.AppState;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.ime.keymap.KeyMapController;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.padinput.ImeService;

public abstract class AbsSoftView extends View implements Runnable {
	/**
	 * Return codes of needRedrawLine: NULL stops the trail animation, SOFT means redraw in 31 ms,
	 * and CAND means redraw in 127 ms through run().
	 */
	protected final static byte LINEON_NULL = 0, LINEON_SOFT = 1, LINEON_CAND = 2,
			LINEON_MORE = 3;

	/**
	 * Set by draw when a CAND-paced redraw is due; run() clears it and invalidates.
	 */
	private static boolean pendingInvalidate;
	/**
	 * Frame countdown for the trail: a move sets it to lineCapacity + 1, and a release sets it to
	 * lineCapacity. While it stays at or above lineCapacity the trail is held, and once it drops
	 * below, each frame removes one point.
	 */
	protected static int pointFrame;
	/**
	 * Ring buffer of x,y pairs holding lineCapacity points; pointHead is the newest pair and
	 * pointLens the number of valid points.
	 */
	private static int[] pointCoords;
	private static byte pointHead;
	protected static byte pointLens;
	private static byte lineCapacity;
	private static int lineColor;
	private static Paint linePaint;

	public static boolean runYun;

	/**
	 * ownerId of the view that last started a trail or a hold; only that view draws the trail and
	 * acts on a hold in run().
	 */
	private static byte holdOwner;
	protected static short holdIconIdx;
	protected static KeyPainter holdKey;
	protected static boolean holdOnWord;

	private int deltaX;
	private int deltaY;
	protected int lastX;
	protected int lastY;

	protected boolean candShowing;
	public boolean withList;
	protected boolean withCand;
	protected boolean listShowing;
	protected byte mPointReleased;
	protected CandidateView2 subList;
	public KeyHandler inputHandler;
	public WordActionDialog mDeleteDialog;
	protected CompositionEngine codeHandler;
	protected ImeKeyState inputStat;
	protected SuggestionState keymapStat;
	protected boolean isReady;
	private byte ownerId;

	public AbsSoftView(ImeService service, byte oid) {
		super(service);
		ownerId = oid;
		inputHandler = service.keymapController;
		keymapStat = service.keyState;
		inputStat = service.inputState;
		codeHandler = ImeService.settingsManager;
		listShowing = candShowing = false;
		isReady = false;
	}

	/**
	 * Walks the ring from the newest point backwards, drawing each step between midpoints of
	 * neighbouring points and shrinking the stroke by 1 per step; the last step fades through a
	 * gradient. Example with lineCapacity 8 and pointLens 4: the loop draws two steps at widths
	 * 8/7.5 and 7/6.5, then the gradient step at width 6, which uses all four points.
	 */
	private final void drawPointTrail(Canvas canvas, Paint paint) {
		if (pointLens <= 1 || lineColor == 0)
			return;

		int color = lineColor;
		// REPLACE discards any clip left by onDraw, so the trail can cover the whole view.
		canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);
		float lineWidth = lineCapacity;
		paint.setStrokeWidth(lineWidth);

		int fromIndex = (pointHead << 1);
		int x2 = pointCoords[fromIndex + 0];
		int y2 = pointCoords[fromIndex + 1];
		paint.setColor(color);
		for (int i = 2; i < pointLens; i++) {
			fromIndex -= 2;
			// Wraps backwards past index 0 to the end of the ring, which is lineCapacity pairs
			// long.
			if (fromIndex < 0) {
				fromIndex += (lineCapacity << 1);
			}
			paint.setStrokeWidth(lineWidth);
			// Addition binds tighter than the shift, so this is the midpoint (previous + x2) / 2.
			int x3 = pointCoords[fromIndex + 0] + x2 >> 1;
			int y3 = pointCoords[fromIndex + 1] + y2 >> 1;
			int x = x2 + x3 >> 1;
			int y = y2 + y3 >> 1;
			canvas.drawLine(x2, y2, x, y, paint);
			paint.setStrokeWidth(lineWidth - 0.5f);
			canvas.drawLine(x, y, x3, y3, paint);
			x2 = x3;
			y2 = y3;
			lineWidth -= 1;
		}
		fromIndex -= 2;
		if (fromIndex < 0) {
			fromIndex += (lineCapacity << 1);
		}
		int x3 = pointCoords[fromIndex + 0] + x2 >> 1;
		int y3 = pointCoords[fromIndex + 1] + y2 >> 1;
		// Masking the ARGB color with 0x33ffffff keeps its RGB and leaves only the 0x33 bits of
		// its alpha, so the tail fades out.
		paint.setShader(new LinearGradient(x2, y2, x3, y3, color, color
				& 0x33ffffff, Shader.TileMode.CLAMP));
		paint.setStrokeWidth(lineWidth);
		canvas.drawLine(x2, y2, x3, y3, paint);
		paint.setShader(null);
	}

	private boolean holdScrollPending = false;

	/**
	 * Only consulted while keymapStat has a flag set; the base returns true, which then blocks
	 * every touch until a subclass overrides it.
	 */
	protected boolean cantGoon(int x, int y) {
		return true;
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		boolean acted = true;
		if (isReady) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// An unready view reports the event as consumed without handling it.
			if (!keymapStat.hasAnyFlag() || !cantGoon(x, y)) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// Down sets bit 1, and the matching up adds bit 2, so mPointReleased == 3
					// means a press has been released; the scroll helpers below rely on this.
					mPointReleased = 1;
					if (ImeSettings.showDragLine) {
						holdOwner = ownerId;
						pointCoords[0] = x;
						pointCoords[1] = y;
						pointLens = 1;
						pointHead = 0;
						pointFrame = 0;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					mPointReleased |= 2;
					// Starting the countdown at lineCapacity makes the trail begin fading on the
					// next frame.
					pointFrame = lineCapacity;
					break;
				default:
					deltaX = Math.abs(x - lastX);
					deltaY = Math.abs(y - lastY);
					// Moves under cornerRadius on both axes return without calling onTouchEvent
					// and without updating lastX/lastY, so small jitter accumulates until it
					// crosses the threshold. A real move also cancels any pending hold-scroll.
					if (deltaX >= AppState.cornerRadius || deltaY >= AppState.cornerRadius) {
						holdScrollPending = false;
						if (ImeSettings.showDragLine) {
							pointHead++;
							pointFrame = lineCapacity + 1;
							// Advances the head with wraparound; once the ring is full, the oldest
							// point is overwritten and pointLens stays at lineCapacity.
							if (pointHead >= lineCapacity) {
								pointHead = 0;
							}
							int i = (pointHead << 1);
							pointCoords[i + 0] = x;
							pointCoords[i + 1] = y;
							if (pointLens < lineCapacity) {
								pointLens++;
							}
						}
					} else {
						return acted;
					}
				}
				acted = onTouchEvent(event);
				lastX = x;
				lastY = y;
			}
		}
		return acted;
	}

	@Override
	public final void draw(Canvas canvas) {
		if (!isReady)
			return;

		onDraw(canvas);

		if (ImeSettings.showDragLine && holdOwner == ownerId) {
			drawPointTrail(canvas, linePaint);
			// Keeps animating the trail: SOFT schedules a plain invalidate, and CAND goes through
			// run(). removeCallbacks first drops every earlier post of this view's Runnable, so
			// only one is queued.
			switch (needRedrawLine()) {
			case LINEON_SOFT:
				postInvalidateDelayed(31);
				break;
			case LINEON_CAND:
				pendingInvalidate = true;
				removeCallbacks(this);
				postDelayed(this, 127);
				break;
			}
		}
	}

	/**
	 * Removes queued runs only when a hold is active, then forgets the held key.
	 */
	public final void endHold() {
		if (keymapStat.canRedo || holdIconIdx > 0) {
			removeCallbacks(this);
			holdIconIdx = 0;
			keymapStat.canRedo = false;
		}
		holdKey = null;
	}

	public short getFocusIcon() {
		return 0;
	}

	protected KeyPainter getHoldKey() {
		return null;
	}

	public final boolean isCandShowing() {
		return listShowing || candShowing;
	}

	public final boolean isListNeedStick() {
		return subList != null && subList.isScrollable() && mFirstLoaded;
	}

	public final boolean needScroll() {
		// Steps an ongoing fling of the list only after the finger has lifted.
		if (mPointReleased == 3 && subList != null && subList.isFlinging()) {
			subList.stepFling();
			return true;
		}
		return false;
	}

	public final boolean needScrollBack() {
		if (mPointReleased == 3 && subList != null && subList.isOverscrolling()) {
			subList.stepScroll();
			return true;
		}
		return false;
	}

	public final boolean needStickScrollBar() {
		if (mPointReleased == 3 && subList != null) {
			return subList.consumeRedraw();
		}
		return false;
	}

	protected void onRelease() {
	}

	/**
	 * Resets the shared trail and hold state and marks the view unready so draw and touch dispatch
	 * stop; subclasses add their own cleanup through onRelease.
	 */
	public final void release() {
		isReady = false;
		pointFrame = pointLens = 0;
		pendingInvalidate = false;
		holdOnWord = false;
		holdIconIdx = 0;
		holdKey = null;
		mFirstLoaded = true;
		mPointReleased = 0;
		onRelease();
	}

	public final void resetSubList() {
		if (subList != null) {
			subList.reset();
		}
	}

	/**
	 * Handles, in order: a deferred invalidate, the hold-on-word menu, an icon hold, a key hold,
	 * and a pending runYun commit. A key-hold branch that returns early skips the runYun step
	 * until the next run.
	 */
	public final void run() {
		if (pendingInvalidate) {
			pendingInvalidate = false;
			postInvalidate();
		}
		if (holdOnWord) {
			holdOnWord = false;
			if (mDeleteDialog != null)
				mDeleteDialog.showMenu();
		}
		if (holdIconIdx > 0) {
			// For a candidate view, a chooser selection of 1 or 2 picks chooser index 0 or 1;
			// onRange is true when no key is pending and KeymapCycle already sits on that index.
			if (holdIconIdx == getFocusIcon()) {
				AppState.isFullscreen = true;
				if (this instanceof CandidateView) {
					int combBase = ((CandidateView) this).candler.getChooserSelection();
					((CandidateView) this).candler.clearChooserSelection();
					if (combBase == 1 || combBase == 2) {
						((CandidateView) this).candler.setChooserHitRect(combBase);

						boolean onRange = KeymapCycle.getPendingKey() == 0
								&& KeymapCycle.getIndex() == combBase - 1;
						((CandidateView) this).ch2.show(this,
								combBase - 1, onRange);
					}
				}
			}
			holdIconIdx = 0;
		}
		if (holdOwner == ownerId && keymapStat.canRedo) {
			// Set by startHold(null) over a list showing labels; if input is idle, the long press
			// hides the input, and otherwise it falls through to key handling.
			if (holdScrollPending) {
				holdScrollPending = false;
				if (!inputStat.isBusy()) {
					keymapStat.canRedo = false;
					inputStat.enabled = true;
           				ImeService ips = (ImeService)getContext();
           				ips.hideInput(true);
					return;
				}
			}

			KeyPainter kptr = getHoldKey();
			if (kptr == null) {
				keymapStat.canRedo = false;
				return;
			}

			// Acts only if the same key is still held and its state is 2; otherwise the hold is
			// dropped.
			if (kptr == holdKey
					&& KeyMapController.currentKey.state == 2) {
				final int xfnKey = kptr.kind;

				// This code repeats: it emits the key and reposts itself every 79 ms until endHold
				// removes the callback.
				if (kptr.defaultCode == 0x000f0024) {
					KeyMapController.currentKey.clear();
					KeyMapController.keyOutput.code = kptr.defaultCode;
					this.postDelayed(this, 79);
					inputHandler.onUpdate();
					return;
				} else if (xfnKey == 0x000f007a) {
					keymapStat.canRedo = false;
					inputHandler.cancelSuggestion();
					AppState.displayRect = new Rect(kptr.bounds);
					char[] symbolsList = kptr.label.toCharArray();
					inputHandler.updateBarChars(symbolsList, false,false);
				} else if ((xfnKey & 0xff0000) == 0x000f0000) {
					keymapStat.canRedo = false;
					KeyMapController.currentKey.clear();
					KeyMapController.keyOutput.code = xfnKey;
					AppState.isFullscreen = true;
					inputHandler.onUpdate();
				} else if (xfnKey > 0 && xfnKey <= 65535) {
					inputHandler.finishComposing();
					keymapStat.canRedo = false;
					KeyMapController.currentKey.clear();
					KeyMapController.keyOutput.code = xfnKey;
					AppState.isFullscreen = true;
					inputHandler.onUpdate();
				} else {
					keymapStat.canRedo = false;
					inputHandler.cancelSuggestion();
					if (!AppState.keyEnabled[4]) {
						// From the built char array, entries 15 and 17 are summed; a sum above 1
						// shows a bar of choices at the key, and otherwise a positive entry 16
						// commits entry 0 directly.
						char[] characterRecord = kptr.buildCharSet(inputStat.keyCode != 34);

						int symbolCount = characterRecord[15]
								+ characterRecord[17];
						if (symbolCount > 1) {
							AppState.displayRect = new Rect(kptr.bounds);
							inputHandler.updateBarChars(characterRecord, true,false);
						} else if (characterRecord[16] > 0) {
							inputHandler.commitString(String.valueOf(characterRecord[0]));
							inputHandler.updateBarChars(null, true, true);
							AppState.isFullscreen = true;
						}
					}
				}
			} else {
				keymapStat.canRedo = false;
			}
		}

		// Static flag set elsewhere; it commits the current candidate only when input is not busy,
		// but always refreshes.
		if (runYun) {
			runYun = false;
			if (!inputStat.isBusy())
				inputHandler.commitCandidate(null, codeHandler.listType);
			inputHandler.onUpdate();
		}
	}

	public final void setFirstLoad(boolean flag) {
		mFirstLoaded = flag;
	}

	public final void setNeedStickScrollBar(boolean flag) {
		if (subList != null)
			subList.setForceRedraw(flag);
	}

	public final void setSublist(CandidateView2 view) {
		withList = (subList = view) != null;
	}

	/**
	 * Schedules run() after 650 ms, or 543 ms for the 0x000f0024 repeat key. With no key, a hold
	 * only starts over a list that shows labels while input is idle, and that hold is marked as a
	 * pending scroll hold.
	 */
	protected final void startHold(KeyPainter toHold) {
		boolean needGo = false;
		int delta = 650;
		holdScrollPending = false;
		if (toHold != null) {
			if ((toHold.kind & 0xff0000) == 0x000f0000) {
				needGo = true;
			} else if (toHold.defaultCode == 0x000f0024) {
				needGo = true;
				delta = 543;
			} else if (inputStat.group != 48 && !inputStat.locked
					&& KeyMapController.currentKey.state == 2) {
				needGo = true;
			}
		} else if (subList != null && !inputStat.isBusy()
				&& subList.canShowLabels()) {
			holdScrollPending = true;
			needGo = true;
		}
		if (needGo) {
			holdOwner = ownerId;
			holdKey = toHold;
			keymapStat.canRedo = true;
			AbsSoftView.this.postDelayed(AbsSoftView.this, delta);
			keymapStat.fullWidth = false;
		} else {
			holdKey = null;
		}
	}

	/**
	 * Capacity is 8 points, 7 below density 1, and 10 from density 1.5. The buffer is allocated
	 * only on the first call, so its size comes from that call's density.
	 */
	public final static void initLine(int color) {
		lineCapacity = 8;
		if (AppState.densityScale < 1) {
			lineCapacity--;
		} else if (AppState.densityScale >= 1.5) {
			lineCapacity += 2;
		}
		if (pointCoords == null) {
			pointCoords = new int[lineCapacity << 1];
		}
		pointLens = pointHead = 0;
		pointFrame = 0;
		pendingInvalidate = false;
		lineColor = color;
		if (linePaint == null) {
			linePaint = new Paint();
		}
	}

	/**
	 * Called once per drawn frame. Example with capacity 8: after a move, pointFrame 9 becomes 8,
	 * which is not below 8, so CAND is returned. After a release, pointFrame 8 becomes 7, one
	 * point is dropped and SOFT is returned. Once fewer than two points remain, it returns 0.
	 */
	public final static byte needRedrawLine() {
		if (pointLens >= 2 && pointFrame > 0) {
			pointFrame--;
			if (pointFrame < lineCapacity) {
				pointLens--;
				if (pointLens <= 0) {
					pointHead = 0;
					pointFrame = 0;
				}
				return LINEON_SOFT;
			}
			return LINEON_CAND;
		}
		return 0;
	}

	/**
	 * True initially and after release; isListNeedStick requires it.
	 */
	protected boolean mFirstLoaded = true;
	protected Runnable mStickScrollBarRunnableForScrolling = new StickScrollHider(
			this);
}
