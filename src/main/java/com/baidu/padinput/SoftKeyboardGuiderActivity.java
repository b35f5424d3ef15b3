/*
 * Runs a swipe-through tutorial with pages 0 to 4. A ViewFlipper changes page on horizontal
 * flings, a title follows the page, and a PageFooterView's selection tracks currentPage. onCreate
 * builds the footer first, because calculateImageSize reads its height. It then shrinks imageSize
 * to fit, and only after that renders the guide image, because createGuideDrawable sizes its
 * bitmap from imageSize. Touches on the flipper reach a GestureDetector through onTouch, and the
 * detector calls back onFling. onFling is the only place that moves currentPage and updates the
 * title, footer and finish button, and a leftward fling on page 4 closes the activity.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.input.pub.AppState;
import com.baidu.input.theme.PageFooterView;

/**
 * PadInput soft keyboard guider activity
 * Display how to use soft keyboard
 */
public final class SoftKeyboardGuiderActivity extends Activity
    implements GestureDetector.OnGestureListener, OnTouchListener { // implement gesture listeners to slide image view.

	/**
	 * Shared margin in pixels, scaled by AppState.pixelScale; at a scale of 1.5 it is 22.
	 */
	private static final int padding = (int)(15*AppState.pixelScale);
	/**
	 * Starting size runs at construction, before any view exists: the smaller screen side less
	 * four margins, e.g. 600 - 4*22 = 512 at scale 1.5; onCreate may lower it but never raises it.
	 */
	private int imageSize = Math.min(AppState.screenHeight, AppState.minWidth) - padding*4;
	/**
	 * Space left for the guide image once the other content's heights are taken out; it needs
	 * footerView, so it must only run after onCreate creates the footer.
	 */
	private int calculateImageSize(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
    	// Fixed allowance of 125 density-independent units plus 3 px, e.g. 125*1.5+3 = 190 px at
    	// density 1.5.
    	int arrow = (int)(125*dm.density)+3;
    	
    	// The bitmap is decoded only to read its height in pixels.
    	int dot = BitmapFactory.decodeResource(getResources(), 2130837561).getHeight();
    	int footer = footerView.getViewHeight();
    	// Unlike the field default, this subtracts only two margins because the other heights are
    	// taken out separately.
    	return Math.min(AppState.screenHeight, AppState.minWidth) - arrow - dot - footer - padding*2;
    }
	
	private ViewFlipper flipper;
	private GestureDetector gestureDetector;
	private PageFooterView footerView;
	private TextView titleView;
	private ImageView finishButton;
	/**
	 * Index of the visible flipper page, 0 to 4; starts at 0 and is changed only by onFling.
	 */
	private int currentPage;
	
	/**
	 * Renders four rows on a square imageSize bitmap, each row being label, direction arrow, then
	 * trailing text. It reads imageSize, so onCreate calls it after the size has been shrunk.
	 */
	private Drawable createGuideDrawable() {
		Bitmap moveLeftBit = BitmapFactory.decodeResource(getResources(), 2130837550);
		Bitmap moveRightBit = BitmapFactory.decodeResource(getResources(), 2130837560);
		Bitmap moveUpBit = BitmapFactory.decodeResource(getResources(), 2130837551);
		Bitmap moveDownBit = BitmapFactory.decodeResource(getResources(), 2130837552);
		// The array must have at least eight entries; pairs 0/1, 2/3, 4/5 and 6/7 surround the
		// left, right, up and down arrows.
		String[] strings = getResources().getStringArray(2131230741);
		
		Bitmap bmp = Bitmap.createBitmap(imageSize, imageSize, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The usable width is split into eight units and each row advances two units, so four rows
		// fill it; e.g. (512-44)/8 = 58, giving a text size of 38 and rows 116 px apart.
		int width = (imageSize-2*padding)/8;
		Paint tP = new Paint();
		tP.setColor(Color.LTGRAY);
		tP.setTextSize(2*width/3);
		tP.setTextAlign(Align.LEFT);
		tP.setAntiAlias(true);
		
		// Shifts every row down by the top margin so the first row does not touch the bitmap edge.
		canvas.translate(0, padding);
		int txOffset = 0;
		int txWidth = (int) tP.measureText(strings[0]);
		// First baseline is half a row, plus half the arrow height less 2, minus AppState.spacing.
		// Each bitmap is centred vertically on its row's baseline.
		int tyOffset = width/2 + ((moveLeftBit.getHeight()-2) >> 1) - AppState.spacing;
		canvas.drawText(strings[0], txOffset, tyOffset, tP);
		canvas.drawBitmap(moveLeftBit, txOffset+txWidth,
				tyOffset - moveLeftBit.getHeight()/2, 
				null);
		// Trailing text starts where the arrow ends, so label, arrow and text sit flush on one
		// line; the same pattern repeats for each row.
		txOffset += txWidth +moveLeftBit.getWidth();
		canvas.drawText(strings[1], txOffset, tyOffset, tP);
		// Next row: back to the left edge, two units lower.
		tyOffset += 2*width;
		txOffset = 0;
		txWidth = (int) tP.measureText(strings[2]);
		canvas.drawText(strings[2], txOffset, tyOffset, tP);
		canvas.drawBitmap(moveRightBit, txOffset+txWidth,
				tyOffset - moveRightBit.getHeight()/2, 
				null);
		txOffset += txWidth +moveRightBit.getWidth();
		canvas.drawText(strings[3], txOffset, tyOffset, tP);
		tyOffset += 2*width;
		txOffset = 0;
		txWidth = (int) tP.measureText(strings[4]);
		canvas.drawText(strings[4], txOffset, tyOffset, tP);
		canvas.drawBitmap(moveUpBit, txOffset+txWidth,
				tyOffset - moveUpBit.getHeight()/2, 
				null);
		txOffset += txWidth +moveUpBit.getWidth();
		canvas.drawText(strings[5], txOffset, tyOffset, tP);
		tyOffset += 2*width;
		txOffset = 0;
		txWidth = (int) tP.measureText(strings[6]);
		canvas.drawText(strings[6], txOffset, tyOffset, tP);
		canvas.drawBitmap(moveDownBit, txOffset+txWidth,
				tyOffset - moveDownBit.getHeight()/2, 
				null);
		txOffset += txWidth +moveDownBit.getWidth();
		canvas.drawText(strings[7], txOffset, tyOffset, tP);
	    
		return new BitmapDrawable(bmp);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(2130968609);
		// Created before calculateImageSize because that method reads this footer's height.
		footerView = new PageFooterView(this, 5, AppState.minWidth, 0);
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText(2131165274);
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.content);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.addView(footerView);
		finishButton = (ImageView)findViewById(R.id.guider_finish);
		// Hidden until the last page; onFling shows it on page 4 and hides it again when going
		// back.
		finishButton.setVisibility(View.INVISIBLE);
		finishButton.setOnClickListener(new FinishClickListener(this));
		// shrink the guide image if the remaining space is smaller
		int waitingSpace = calculateImageSize();
    	// Only shrinks: a smaller remaining space wins, a larger one keeps the field default.
    	if(waitingSpace < imageSize)
    		imageSize = waitingSpace;
		flipper = (ViewFlipper)findViewById(R.id.guider_view_flipper);
		Drawable bg1 = createGuideDrawable();
		// Child 4 is the page reached when currentPage becomes 4. Its layout params are cast to
		// FrameLayout.LayoutParams, which holds because ViewFlipper is a FrameLayout.
		View view1 = flipper.getChildAt(4);
		LayoutParams lp = (LayoutParams) view1.getLayoutParams();
		lp.width = imageSize;
		lp.height = imageSize;
		view1.setLayoutParams(lp);
		view1.setBackgroundDrawable(bg1);
		// This activity is the listener, so detected gestures come back to onFling and the other
		// callbacks below.
		gestureDetector = new GestureDetector(this);
		flipper.setOnTouchListener(this); 
		currentPage = 0;
		// onDown returns false, so the detector does not claim the down event; a long-clickable
		// view consumes it itself and keeps receiving the moves and release that a fling needs.
		flipper.setLongClickable(true);
	}
	
	/**
	 * Each of the four animations slides a page one full parent width horizontally over 500 ms,
	 * speeding up as it goes. Going forward pairs in-from-right with out-to-left, and going back
	 * pairs in-from-left with out-to-right.
	 */
	protected Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation( 
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,   0.0f, 
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
		);
		inFromRight.setDuration(500); 
		inFromRight.setInterpolator(new AccelerateInterpolator()); 
		return inFromRight; 
	}

	protected Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation( 
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f, 
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
		);
		outtoLeft.setDuration(500); 
		outtoLeft.setInterpolator(new AccelerateInterpolator()); 
		return outtoLeft;
	}

	 protected Animation inFromLeftAnimation() {
	 	Animation inFromLeft = new TranslateAnimation( 
	 	Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f, 
	 	Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
	 	);
	     inFromLeft.setDuration(500); 
	     inFromLeft.setInterpolator(new AccelerateInterpolator()); 
	     return inFromLeft; 
	 }

	 protected Animation outToRightAnimation() {
	 	Animation outtoRight = new TranslateAnimation( 
	 	Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f, 
	 	Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
	 	);
	 	outtoRight.setDuration(500); 
	 	outtoRight.setInterpolator(new AccelerateInterpolator()); 
	 	return outtoRight;
	 }
	 
	 /**
	  * Maps each page 0 to 4 to its title string; any other value leaves the title unchanged.
	  */
	 private void updateTitleText()
	 {
		 switch (currentPage)
		 {
		 case 0 :
			 titleView.setText(2131165274);
			 break;
		 case 1 :
			 titleView.setText(2131165275);
			 break;
		 case 2 :
			 titleView.setText(2131165276);
			 break;
		 case 3 :
			 titleView.setText(2131165277);
			 break;
		 case 4 :
			 titleView.setText(2131165278);
			 break;
		 }
	 }

	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result is returned as whether the touch was consumed.
		return gestureDetector.onTouchEvent(event); 
	}
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling counts only if it travels more than 100 px scaled by pixelScale (150 px at 1.5) and
	 * is faster than 200 px/s horizontally. Leftward moves forward and rightward moves back; a
	 * fling that matches neither is ignored.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1.getX() - e2.getX() > 100*AppState.pixelScale && java.lang.Math.abs(velocityX)>200) {
			// Forward stops at page 4; one more leftward fling there finishes the activity
			// instead.
			if(currentPage < 4)
			{
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
				flipper.showNext();
				currentPage++;	
				updateTitleText();
				if(currentPage == 4)
				{
					finishButton.setVisibility(View.VISIBLE);
				}
				footerView.setSelection(currentPage);
			}
			else
			{
				finish();
			}
			// Every path returns false whether or not a page changed.
			return false;
		}
		if ( e2.getX() - e1.getX() > 100*AppState.pixelScale && java.lang.Math.abs(velocityX)>200) {
			// At page 0 a rightward fling does nothing.
			if(currentPage > 0)
			{
				flipper.setInAnimation(inFromLeftAnimation());
				flipper.setOutAnimation(outToRightAnimation());
				flipper.showPrevious();
				currentPage--;
				updateTitleText();
				// After stepping back, currentPage is at most 3, so this always hides the finish
				// button.
				if(currentPage < 4)
				{
					finishButton.setVisibility(View.INVISIBLE);
				}
				footerView.setSelection(currentPage);
			}
			return false;
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Scrolls are not consumed; only onFling changes pages.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
