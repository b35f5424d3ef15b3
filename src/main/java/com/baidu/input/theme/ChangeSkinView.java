/*
 * Hosts a grid of skin items in a FrameLayout that initSelf builds, so initSelf must run before
 * any other method that touches gridView or adapter. The column count comes from screen
 * orientation, and the item width from the screen width shared among those columns. With viewType
 * 2 the grid sits inside an inflated download layer backed by ThemeListAdapter, whose cancel view
 * switches ThemeActivity's view once the SD card and network checks pass. Any other viewType uses
 * ThemeListView and asks it for more items whenever the grid is scrolled to its last item.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ThemeActivity;

public final class ChangeSkinView extends FrameLayout implements View.OnClickListener,
		View.OnTouchListener, AbsListView.OnScrollListener {

	private Context context;
	private GridView gridView;
	private SkinAdapter adapter;
	private int itemWidth;
	private int columnsNum;
	/**
	 * Only set on the viewType 2 path; it stays null otherwise.
	 */
	private View downloadView;

	public ChangeSkinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Only valid after initSelf ran with a viewType other than 2, because only then is the adapter
	 * an ThemeListView.
	 */
	public final void cancelDownload() {
		((ThemeListView) adapter).cancelDownload(true);
	}

	public final void clean() {
		if (adapter != null) {
			adapter.resetState();
		}
	}

	public final SkinInfo getSkinInfo() {
		return ((ThemeListView) adapter).getSelectedItem();
	}

	public final void initSelf(int viewType) {
		setColomnsNum(viewType == 3);
		int density = (int) (40.0F * ThemeActivity.density);
		// Example: screen width 800, density 1.5 and four columns give 800 / 4 - 60 = 140 pixels
		// per item.
		itemWidth = ThemeActivity.screenW / columnsNum - density;
		RelativeLayout relativeLayout = new RelativeLayout(context, null);
		// Both -1 values are MATCH_PARENT, so the grid or download layer fills the whole view.
		RelativeLayout.LayoutParams relawtParams = new RelativeLayout.LayoutParams(
				-1, -1);
		gridView = new GridView(context, null);
		gridView.setPadding(0, (int) (10.0F * ThemeActivity.density), 0, 0);
		gridView.setNumColumns(columnsNum);
		gridView.setFocusable(false);
		// viewType picks the adapter class, and the casts in cancelDownload, getSkinInfo and
		// resume depend on this choice.
		if (viewType == 2) {
			adapter = new ThemeListAdapter(context, gridView, itemWidth, viewType);
			RelativeLayout.LayoutParams relawtParams2 = new RelativeLayout.LayoutParams(
					-1, -2);
			// The context must be a ThemeActivity here, because the inflater is taken from it.
			downloadView = ((ThemeActivity) context).getLayoutInflater()
					.inflate(R.layout.change_skin_download_layer, null);
			((RelativeLayout) downloadView.findViewById(R.id.skin_container))
					.addView(gridView, relawtParams2);
			if (downloadView != null) {
				View clickView = downloadView.findViewById(R.id.cancel);
				clickView.setOnClickListener(this);
				clickView.setOnTouchListener(this);

			}
			relativeLayout.addView(downloadView);
		} else {
			adapter = new ThemeListView(context, gridView, itemWidth, viewType);
			// Only this path pages in more data on scroll, so the download-layer grid never calls
			// onPrepare.
			gridView.setOnScrollListener(this);
			gridView.setAnimationCacheEnabled(false);
			relativeLayout.addView(gridView, relawtParams);
		}
		// Set last, after the grid has been placed in its parent on either path.
		gridView.setAdapter(adapter);
		relativeLayout.setBackgroundColor(-13158083);
		addView(relativeLayout, relawtParams);
	}

	public final void onClick(View view) {
		DeviceInfo.initDirectories(context);
		DeviceInfo.initProxy(context);
		// The SD card is checked before the network, so only one toast shows; a zero or negative
		// networkType counts as offline.
		if (!AppState.isSdCardMounted) {
			Toast toast = Toast.makeText(context,
					context.getResources().getString(R.string.open_time_out), 0);
			toast.show();
		} else {
			if (AppState.networkType <= 0) {
				Toast toast = Toast.makeText(context,
						ResourceStrings.infoTexts[50], 0);
				toast.show();
			} else {
				((ThemeActivity) context).changeView(true);
			}
		}
	}

	public final void onScroll(AbsListView absListView,
			int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Reached the end of the list: load the next page
		if ((firstVisibleItem + visibleItemCount) == totalItemCount
				&& totalItemCount > 0) {
			// onScroll fires on each scroll callback while the last item is visible, so onPrepare
			// can be called several times for one page.
			adapter.onPrepare();
		}
	}

	public final void onScrollStateChanged(AbsListView absListView,
			int scrollState) {
	}

	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			((TextView) findViewById(R.id.text_change_download))
					.setTextColor(-1);
			break;
		case MotionEvent.ACTION_UP:
			((TextView) findViewById(R.id.text_change_download))
					.setTextColor(-0x2a2a2b);
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still receives the click after the color change.
		return false;
	}

	/**
	 * Only valid for viewType 2 (ThemeListAdapter). Setting the adapter again makes the grid
	 * rebuild its rows from the reloaded data.
	 */
	public final void resume(int paramInt) {
		((ThemeListAdapter) adapter).load();
		gridView.setAdapter(adapter);
	}

	/**
	 * Orientation value 1 is portrait, which gets 3 columns; any other value gets 4, and passing
	 * true adds one more (4 or 5).
	 */
	public final void setColomnsNum(boolean layout) {
		int i = context.getResources().getConfiguration().orientation;
		if (i == 1) {
			columnsNum = 3;
		} else {
			columnsNum = 4;
		}
		if (layout){
			columnsNum ++;
		}
	}
	/**
	 * Only reapplies the stored count, so call setColomnsNum first when the orientation has
	 * changed.
	 */
	public final void update() {
		gridView.setNumColumns(columnsNum);
	}

	public final void updateBottom() {

	}

	public final void updateItemState(String packageDir, boolean isDownLoaded) {
		adapter.onResultSelected(packageDir, isDownLoaded);
	}

}
