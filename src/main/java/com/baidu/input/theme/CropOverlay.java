/*
 * Draws and edits a crop rectangle over an image shown in a view. The rectangle lives in image
 * coordinates in imageRect and is held inside boundsRect. It is mapped through a copy of the image
 * matrix into cropRect, in view pixels, which drawing and hit tests use. After setup, getHitFlags
 * classifies a touch, and applyDrag turns a drag into a move or a symmetric resize. Both paths
 * refresh cropRect and invalidate the view.
 */
package com.baidu.input.theme;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.baidu.padinput.R;

public class CropOverlay {
	/**
	 * Smallest crop width in image units; resize pads narrower rects back to it.
	 */
	private static final int MIN_CROP_SIZE = 25;

	/**
	 * Edge bits of the hit flags; they combine, so a touch near a corner sets two of them.
	 */
	private final static int FLAG_LEFT = 2;
	private final static int FLAG_RIGHT = 4;
	private final static int FLAG_TOP = 8;
	private final static int FLAG_BOTTOM = 0x10;
	private final static int FLAG_MOVE = 0x20;

	private final static int FLAG_VERTICAL = 0x18;
	private final static int FLAG_HORIZONTAL = 6;
	// No edge was hit; always part of the hit flags
	private final static int FLAG_OUTSIDE = 1;

	/**
	 * Touch tolerance in view pixels around each edge of the displayed crop rect.
	 */
	private final static int SLOP = 20;
	private TouchMode mode = TouchMode.None;

	View view;
	/**
	 * View-space copy of imageRect, refreshed through getDisplayRect after each change and used by
	 * draw.
	 */
	Rect cropRect;
	boolean focused;
	boolean hidden;

	/**
	 * Crop rect in image coordinates; moves and resizes change this value.
	 */
	RectF imageRect;
	Matrix imageMatrix;
	private RectF boundsRect;
	/**
	 * Width over height of the crop passed to setup; with aspectFixed, resize derives one delta
	 * from the other with it.
	 */
	private float aspectRatio;
	private boolean aspectFixed = false;

	public CropOverlay(View view) {
		this.view = view;
	}

	private Drawable horizontalHandle;
	private Drawable verticalHandle;

	private void loadHandleDrawables() {
		Resources res = view.getResources();
		horizontalHandle = res.getDrawable(R.drawable.crops_02);
		verticalHandle = res.getDrawable(R.drawable.crops_01);
	}

	private Rect getDisplayRect() {
		RectF rect = new RectF(imageRect.left, imageRect.top, imageRect.right,
				imageRect.bottom);
		imageMatrix.mapRect(rect);
		return new Rect(Math.round(rect.left), Math.round(rect.top), Math
				.round(rect.right), Math.round(rect.bottom));
	}

	/**
	 * Starts from FLAG_OUTSIDE and ORs in each edge within SLOP of the touch; a miss ORs
	 * FLAG_OUTSIDE again and changes nothing. Example: display left 100 and touch x 110, with y in
	 * range, gives 1 | 2 = 3. Only a touch that is near no edge but inside the rect returns
	 * FLAG_MOVE, without the outside bit.
	 */
	public int getHitFlags(float x, float y) {
		int result = FLAG_OUTSIDE;
		Rect cropRect = getDisplayRect();
		boolean yBound = y >= cropRect.top - SLOP
				&& y < cropRect.bottom + SLOP;
		boolean xBound = x >= cropRect.left - SLOP
				&& x < cropRect.right + SLOP;

		result |= Math.abs(cropRect.left - x) < SLOP && yBound ? FLAG_LEFT
				: FLAG_OUTSIDE;
		result |= Math.abs(cropRect.right - x) < SLOP && yBound ? FLAG_RIGHT
				: FLAG_OUTSIDE;
		result |= Math.abs(cropRect.top - y) < SLOP && xBound ? FLAG_TOP
				: FLAG_OUTSIDE;
		result |= Math.abs(cropRect.bottom - y) < SLOP && xBound ? FLAG_BOTTOM
				: FLAG_OUTSIDE;

		if (result == FLAG_OUTSIDE && cropRect.contains((int) x, (int) y))
			result = FLAG_MOVE;

		return result;
	}

	/**
	 * Scales view deltas to image units by imageRect size over cropRect size. For example, 400
	 * image units shown as 200 pixels turn a 10 pixel drag into 20 units.
	 */
	void applyDrag(int flags, float dx, float dy) {
		Rect cropRect = getDisplayRect();

		if (flags == FLAG_OUTSIDE)
			return;

		if (flags == FLAG_MOVE) {
			moveCropBy(dx * (imageRect.width() / cropRect.width()), dy
					* (imageRect.height() / cropRect.height()));
		} else {
			// Drops the delta of an axis whose edges were not hit, so a side edge only changes the
			// width.
			if ((flags & FLAG_VERTICAL) == 0)
				dy = 0;
			else
				dy *= (imageRect.height() / cropRect.height());

			if ((flags & FLAG_HORIZONTAL) == 0)
				dx = 0;
			else
				dx *= (imageRect.width() / cropRect.width());

			// resize grows both sides at once, so an outward drag of the left or top edge, a
			// negative delta, is flipped into positive growth.
			int xSign = (flags & FLAG_LEFT) != 0 ? -1 : 1;
			int ySign = (flags & FLAG_TOP) != 0 ? -1 : 1;

			dx *= xSign;
			dy *= ySign;

			resize(dx, dy);
		}
	}

	private final Paint activePaint = new Paint();
	private final Paint inactivePaint = new Paint();
	private final Paint strokePaint = new Paint();

	/**
	 * When unfocused, only a black outline is drawn. When focused, the outside is dimmed and
	 * bordered, and in Grow mode a handle is centred on each edge's midpoint using half the
	 * drawable's intrinsic size.
	 */
	protected void draw(Canvas canvas) {
		if (hidden)
			return;

		canvas.save();

		if (!isFocused()) {
			strokePaint.setColor(Color.BLACK);
			canvas.drawRect(cropRect, strokePaint);
		} else {
			Rect viewDrawingRect = new Rect();
			view.getDrawingRect(viewDrawingRect);

			Rect tmpRect = new Rect();
			Paint finalPaint = isFocused() ? activePaint : inactivePaint;
			// Draw semi-transparent rects around the cropped area.
			if (viewDrawingRect.top < cropRect.top) {
				tmpRect.set(viewDrawingRect.left, viewDrawingRect.top,
						viewDrawingRect.right, cropRect.top);
				canvas.drawRect(tmpRect, finalPaint);
			}

			if (viewDrawingRect.bottom > cropRect.bottom) {
				tmpRect.set(viewDrawingRect.left, cropRect.bottom,
						viewDrawingRect.right, viewDrawingRect.bottom);
				canvas.drawRect(tmpRect, finalPaint);
			}

			if (viewDrawingRect.left < cropRect.left) {
				tmpRect.set(viewDrawingRect.left, cropRect.top, cropRect.left,
						cropRect.bottom);
				canvas.drawRect(tmpRect, finalPaint);
			}

			if (viewDrawingRect.right > cropRect.right) {
				tmpRect.set(cropRect.right, cropRect.top, viewDrawingRect.right,
						cropRect.bottom);
				canvas.drawRect(tmpRect, finalPaint);
			}

			// Draw an orange rect around the cropped area for border.
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(0xFFFF8A00);
			canvas.drawRect(cropRect, strokePaint);
			if (mode == TouchMode.Grow) {
				// Draw the resize handles on each edge.
				int x0 = cropRect.left + 1;
				int x1 = cropRect.right + 1;
				int y0 = cropRect.top + 4;
				int y1 = cropRect.bottom + 3;

				int left = horizontalHandle.getIntrinsicWidth() / 2;
				int right2 = horizontalHandle.getIntrinsicHeight() / 2;
				int top = verticalHandle.getIntrinsicHeight() / 2;
				int right = verticalHandle.getIntrinsicWidth() / 2;

				int xMiddle = cropRect.left
						+ (cropRect.right - cropRect.left) / 2;
				int yMiddle = cropRect.top
						+ (cropRect.bottom - cropRect.top) / 2;

				horizontalHandle.setBounds(x0 - left, yMiddle - right2, x0
						+ left, yMiddle + right2);
				horizontalHandle.draw(canvas);
				horizontalHandle.setBounds(x1 - left, yMiddle - right2, x1
						+ left, yMiddle + right2);
				horizontalHandle.draw(canvas);
				verticalHandle.setBounds(xMiddle - right, y0 - top, xMiddle
						+ right, y0 + top);
				verticalHandle.draw(canvas);
				verticalHandle.setBounds(xMiddle - right, y1 - top, xMiddle
						+ right, y1 + top);
				verticalHandle.draw(canvas);
			}

		}

	}

	/**
	 * Keeps the given cropRect object itself as imageRect, so later moves and resizes change the
	 * caller's RectF; the matrix and the image bounds are copied. Must run before any hit test,
	 * drag or draw, since these read the fields set here.
	 */
	public void setup(Matrix imageMatrix, Rect imageRect, RectF cropRect,
			boolean hidden, boolean aspectFixed) {
		this.imageMatrix = new Matrix(imageMatrix);
		this.imageRect = cropRect;
		this.boundsRect = new RectF(imageRect);
		this.aspectFixed = aspectFixed;
		this.aspectRatio = this.imageRect.width() / this.imageRect.height();
		this.cropRect = getDisplayRect();

		activePaint.setARGB(125, 50, 50, 50);
		inactivePaint.setARGB(125, 50, 50, 50);

		strokePaint.setStrokeWidth(3F);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);

		mode = TouchMode.None;

		loadHandleDrawables();
	}

	public void setMode(TouchMode mode) {
		if (mode != this.mode) {
			this.mode = mode;

			view.invalidate();
		}
	}

	public void setFocused(boolean isFocused) {
		focused = isFocused;
	}

	public boolean isFocused() {
		return focused;
	}

	public Rect getCropRect() {
		return new Rect((int) imageRect.left, (int) imageRect.top,
				(int) imageRect.right, (int) imageRect.bottom);
	}

	/**
	 * Offsets in image units, then pulls the rect back inside boundsRect. With bounds 0..1000, a
	 * rect at 50..250 moved by -80 reaches -30..170, and the first correction shifts it to 0..200.
	 */
	void moveCropBy(float dx, float dy) {
		Rect rect = new Rect(cropRect);

		this.imageRect.offset(dx, dy);
		this.imageRect.offset(
				Math.max(0, this.boundsRect.left - this.imageRect.left),
				Math.max(0, this.boundsRect.top - this.imageRect.top));
		this.imageRect.offset(
				Math.min(0, this.boundsRect.right - this.imageRect.right),
				Math.min(0, this.boundsRect.bottom - this.imageRect.bottom));

		cropRect = getDisplayRect();

		// Invalidate only the old and new crop area, with a small margin.
		final int EXTRA = 10;
		rect.union(cropRect);
		// Grows the union of the old and new rects by 10 pixels on each side, so the border
		// stroked on the edges repaints too.
		rect.inset(-(EXTRA), -(EXTRA));
		view.invalidate(rect);
	}

	public void updateCropRect() {
		cropRect = getDisplayRect();
	}

	/**
	 * Insets by -dx and -dy, so each side moves by the delta and the width grows by 2 * dx.
	 */
	void resize(float dx, float dy) {
		if (aspectFixed) {
			if (dx != 0) {
				dy = dx / aspectRatio;
			} else if (dy != 0) {
				dx = dy * aspectRatio;
			}
		}

		RectF r = new RectF(this.imageRect);

		// Caps growth so the new width fits the bounds. With bounds 1000, width 900 and dx 80, the
		// width would become 1060, so dx becomes 50.
		if (dx > 0F && r.width() + 2 * dx > boundsRect.width()) {
			dx = (boundsRect.width() - r.width()) / 2F;
			if (aspectFixed)
				dy = dx / aspectRatio;
		}

		if (dy > 0F && r.height() + 2 * dy > boundsRect.height()) {
			dy = (boundsRect.height() - r.height()) / 2F;
			if (aspectFixed)
				dx = dy * aspectRatio;
		}

		r.inset(-dx, -dy);

		// Pads a too-narrow rect evenly on both sides back to MIN_CROP_SIZE. With a fixed ratio,
		// the height floor is 25 / ratio, which is 18.75 for 4/3.
		float widthCap = MIN_CROP_SIZE;
		if (r.width() < widthCap) {
			r.inset(-(widthCap - r.width()) / 2F, 0F);
		}

		float heightCap = aspectFixed ? MIN_CROP_SIZE / aspectRatio
				: MIN_CROP_SIZE;
		if (r.height() < heightCap) {
			r.inset(0F, -(heightCap - r.height()) / 2F);
		}

		if (r.left < boundsRect.left) {
			r.offset(boundsRect.left - r.left, 0F);
		} else if (r.right > boundsRect.right) {
			r.offset(-(r.right - boundsRect.right), 0F);
		}

		if (r.top < boundsRect.top) {
			r.offset(0F, boundsRect.top - r.top);
		} else if (r.bottom > boundsRect.bottom) {
			r.offset(0F, -(r.bottom - boundsRect.bottom));
		}

		this.imageRect.set(r);
		cropRect = getDisplayRect();
		view.invalidate();
	}
}
