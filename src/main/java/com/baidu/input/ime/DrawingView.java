package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.input.ime.keymap.KeyMapController;
import com.baidu.input.pub.AppState;

import kpen.Kpen;

/**
 * 手写窗: collects the strokes written over the keyboard, shows them as ink and hands them to the
 * recogniser. With hwMode 1 the keymap feeds the points (pushPoint/drawLines); above 1 the popup
 * is touchable and the view takes the touches itself. A released stroke waits for the next one
 * (readySubmit); when none comes in time the strokes are recognised and the characters go to
 * AppState.candChars with key code 0xC0000.
 */
public final class DrawingView extends View implements Runnable {
	/** 候选字个数 */
	private static final int MAX_CHARS = 9;

	public Kpen pen;
	public boolean isReady;
	public byte hwMode;
	/** 点之间的最小距离（像素），0为全部记录 */
	public byte adjSize;
	public boolean needResize;
	/** 是否有未提交的笔迹 */
	public boolean hasDraw;
	/** 已记录的点数 */
	public int pointIDX;
	public boolean needSubmit;

	private int[] points = new int[1024];
	private int lastX, lastY;
	private Path ink = new Path();
	private Paint paint = new Paint();

	public DrawingView(Context context) {
		super(context);
		pen = new Kpen();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public final void init() {
		pen.KpenInit(hwMode);
		paint.setColor(ImeSettings.hwColor);
		paint.setStrokeWidth((ImeSettings.hwBrush + 2) * AppState.densityScale);
		pointReset(true);
		isReady = true;
	}

	public final void clean() {
		removeCallbacks(this);
		ink.reset();
		points = null;
		pointIDX = 0;
		hasDraw = needSubmit = isReady = false;
	}

	public final void pushPoint(int x, int y) {
		if (pointIDX > 0 && adjSize > 0 && points[(pointIDX << 1) - 2] != -1
				&& Math.abs(x - lastX) < adjSize && Math.abs(y - lastY) < adjSize)
			return;
		addPoint(x, y);
		lastX = x;
		lastY = y;
	}

	/** kind 0 starts a stroke, 2 continues it, 1 ends it. */
	public final void drawLines(int kind, int x, int y) {
		switch (kind) {
		case 0:
			removeCallbacks(this);
			ink.moveTo(x, y);
			// a dot still shows
			ink.lineTo(x + 0.5f, y);
			break;
		case 1:
			ink.lineTo(x, y);
			addPoint(-1, -1);
			break;
		default:
			ink.lineTo(x, y);
			break;
		}
		invalidate();
	}

	/** The strokes are submitted after a pause that shortens as hwSpeed grows. */
	public final void readySubmit() {
		needSubmit = true;
		removeCallbacks(this);
		int delay = 400 + 200 * (4 - ImeSettings.hwSpeed);
		postDelayed(this, delay < 200 ? 200 : delay);
	}

	public final void run() {
		if (needSubmit && hasDraw)
			submitPoints(true);
	}

	/**
	 * Recognises the strokes so far. With notify the characters become AppState.candChars and key
	 * code 0xC0000 is dispatched; without it they are left in AppState.inputBuffer for the caller.
	 */
	public final void submitPoints(boolean notify) {
		removeCallbacks(this);
		char[] result = pen == null ? new char[0] : pen.KpenRecognize(points, pointIDX, MAX_CHARS);
		pointReset(false);
		if (result.length == 0)
			return;
		if (notify) {
			AppState.candChars = result;
			KeyMapController.keyOutput.code = 0xC0000;
			KeyMapController.keyboardMgr.onUpdate();
		} else {
			AppState.inputBuffer = result;
		}
	}

	/** Drops the strokes; all also cancels a waiting submission. */
	public final void pointReset(boolean all) {
		if (all)
			removeCallbacks(this);
		if (points == null)
			points = new int[1024];
		pointIDX = 0;
		ink.reset();
		hasDraw = false;
		needSubmit = false;
		invalidate();
	}

	private void addPoint(int x, int y) {
		if ((pointIDX << 1) + 2 > points.length) {
			int[] more = new int[points.length << 1];
			System.arraycopy(points, 0, more, 0, points.length);
			points = more;
		}
		points[pointIDX << 1] = x;
		points[(pointIDX << 1) + 1] = y;
		pointIDX++;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isReady || hwMode <= 1)
			return false;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			needSubmit = false;
			pushPoint(x, y);
			drawLines(0, x, y);
			hasDraw = true;
			break;
		case MotionEvent.ACTION_UP:
			pushPoint(x, y);
			drawLines(1, x, y);
			readySubmit();
			break;
		default:
			pushPoint(x, y);
			drawLines(2, x, y);
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (needResize) {
			needResize = false;
			requestLayout();
		}
		canvas.drawPath(ink, paint);
	}
}
