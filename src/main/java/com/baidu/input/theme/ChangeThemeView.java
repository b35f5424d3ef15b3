/*
 * Lets the user pick a keyboard theme from a horizontal strip of ThemeClipView clips and shows a
 * preview of the choice. initSelf loads settings, reads the saved choice (byte 33 of the usage
 * store and the "selectSavePath" preference), sets up SkinManager instances, builds the strip and
 * renders the preview. Clips after the first two map to ThemeClipView.mBdtPath at index id minus
 * 2; these are the clips a long press can delete. The clip whose save id is 1 opens a camera or
 * gallery chooser instead of selecting a theme. A theme change re-renders the preview and persists
 * the choice through saveSelection, while a strip reload runs LoadThemeTask on a separate thread
 * behind a progress dialog and reports back through handler.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.SkinManager;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.UsageStore;
import com.baidu.padinput.ThemeActivity;

import java.io.File;

public final class ChangeThemeView extends FrameLayout implements DialogInterface.OnClickListener, View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener {

	Context context;
	private AlertDialog chooserDialog;
	/**
	 * Holds the largest horizontal scroll offset of the strip, recomputed on each ACTION_UP in
	 * onTouch.
	 */
	private int pendingIndex;
	/**
	 * -1 means no clip is waiting for delete confirmation; otherwise the view id of the clip that
	 * was long-pressed.
	 */
	int pendingLongClickId;
	/**
	 * Path of the selected downloaded theme, or null when the selection is one of the first two
	 * clips.
	 */
	String selectedPath;
	private ThemeClipView selectedClip;
	private SkinManager themeLoader;
	/**
	 * Save id of the selected clip; values above 1 are resolved to a path through mBdtPath.
	 */
	byte selectedSaveId;
	/**
	 * Set when rendering the preview failed in initSelf, and while set, clip clicks are ignored.
	 */
	private boolean loadFailed;
	private Bitmap previewBitmap;
	private Bitmap defaultBitmap;
	private LinearLayout clipContainer;
	private HorizontalScrollView clipScrollView;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private ProgressDialog progressDialog;
	Handler handler;

	public ChangeThemeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		themeLoader = null;
		selectedSaveId = 0;
		loadFailed = false;
		handler = new ChangeThemeHandler(this);
		pendingLongClickId = -1;
		this.context = context;
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.skin_preview_default);
	}

	/**
	 * The width factor is 0.65 in landscape, or 0.7 ± 0.1 by density in portrait. The height keeps
	 * the bitmap's aspect ratio. Example: an 800 x 300 preview shown in landscape becomes 520 x
	 * 195.
	 */
	private final void updatePreview() {
		ImageView imageView = (ImageView) findViewById(R.id.skin_preview);
		if (previewBitmap != null) {
			ViewGroup.LayoutParams viewLP = imageView.getLayoutParams();
			float rate = 0.0F;
			if (ThemeActivity.density > 1.25F) {
				rate = 1.0F / 10.0F;
			} else if (ThemeActivity.density < 0.85F) {
				rate = -1.0F / 10.0F;
			}
			// The density correction only applies to the portrait layout
			if (AppState.isPortrait) {
				rate += 0.7F;
			} else {
				rate = 0.65F;
			}
			viewLP.width = (int) (rate * previewBitmap.getWidth());
			viewLP.height = viewLP.width * previewBitmap.getHeight()
					/ previewBitmap.getWidth();
			imageView.setImageBitmap(previewBitmap);
		} else {
			imageView.setBackgroundResource(R.drawable.non_thumb);
		}
	}

	private final void renderPreview(byte preId) {
		// Temporarily switch the global theme id to draw the preview
		byte cur = SkinManager.overlayMode;
		// overlayMode is static and shared, so the finally block restores it even when building or
		// rendering throws.
		SkinManager.overlayMode = preId;
		try {
			this.themeLoader.buildOverlay(preId);
			// Replaces previewBitmap without recycling the previous one.
			previewBitmap = Bitmap.createBitmap(this.themeLoader.render(false, false));
		} finally {
			SkinManager.overlayMode = cur;
		}
	}

	/**
	 * Each clip is 48 units plus a 1/16 radius on each side, scaled by AppState.pixelScale capped at 2.
	 * Example: scale 1.5 gives itemPadding 72, radius 4 and 80 x 80 clips.
	 */
	final void layoutClips(int dsBdtCnt) {
		double rate = AppState.pixelScale;
		if (rate > 2.0F) {
			rate = 2.0F;
		}

		final int itemPadding = (int) (48.0 * rate);
		final int radius = itemPadding >> 4;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemPadding + (radius << 1), itemPadding + (radius << 1));
		params.leftMargin = (int) (4.0 * rate);
		params.rightMargin = (int) (4.0 * rate);
		if (AppState.isPortrait) {
			params.topMargin = (int) (22.0 * rate);
		} else {
			params.topMargin = (int) (8.0 * rate);
		}
		// The two extra clips are the fixed entries that come before the downloaded themes.
		int totalCount = dsBdtCnt + 2;
		// Cached clip resources are dropped only when the number of clips changed since the last
		// layout.
		if (totalCount != ThemeClipView.getThemeCount()) {
			ThemeClipView.releaseRes();
		}
		clipContainer.removeAllViews();
		// Each inner layout holds up to two clips
		for (int i = 0; i < totalCount; i++) {
			LinearLayout layout = new LinearLayout(context);
			if (AppState.isPortrait) {
				// Pairs are stacked vertically in the portrait layout and placed side by side
				// otherwise.
				layout.setOrientation(1);
			} else {
				layout.setOrientation(0);
			}
			ThemeClipView clip = new ThemeClipView(context, null, totalCount,
					radius);
			clip.setId(i);
			clip.setOnClickListener(this);
			clip.setOnLongClickListener(this);
			clip.getImgBySaveId();
			// Downloaded themes are matched by path, because their position can shift; the first
			// two clips are matched by save id. If several clips match, the last one wins.
			if (selectedSaveId > 1) {
				if ((i > 1) && (selectedPath != null)) {
					if (clip.getPath().equals(selectedPath)) {
						selectedClip = clip;
					}
				}
			} else if (clip.getSaveId() == selectedSaveId) {
				selectedClip = clip;
			}
			layout.addView(clip, params);
			i++;
			if (i < totalCount) {
				clip = new ThemeClipView(context, null, totalCount, radius);
				clip.setId(i);
				clip.setOnClickListener(this);
				clip.setOnLongClickListener(this);
				clip.getImgBySaveId();
				if (selectedSaveId > 1) {
					if ((i > 1) && (selectedPath != null)) {
						if (clip.getPath().equals(selectedPath)) {
							selectedClip = clip;
						}
					}
				} else if (clip.getSaveId() == selectedSaveId) {
					selectedClip = clip;
				}
				layout.addView(clip, params);
			}
			clipContainer.addView(layout);
		}
		clipContainer.requestLayout();
		// The selected clip takes focus so it is highlighted.
		if (selectedClip != null) {
			selectedClip.updateSelectIcon(true);
			selectedClip.setFocusableInTouchMode(true);
			selectedClip.requestFocus();
		}
	}

	final void initViews() {
		int padding;
		if (AppState.isPortrait) {
			padding = (int) (22.0F * AppState.pixelScale);
		} else {
			padding = (int) (8.0F * AppState.pixelScale);
		}
		findViewById(R.id.skin_change_theme).setPadding(0, 0, 0, padding);
		clipContainer = (LinearLayout) findViewById(R.id.keyboard_list);
		// On first use, or when a reload was requested, the clips are rebuilt on a background
		// thread; otherwise the cached count is laid out at once.
		if ((ThemeClipView.mBdtPath == null) || (AppState.reloadThemeClips)) {
			refreshThemeClip();
			AppState.reloadThemeClips = false;
		} else {
			layoutClips(ThemeClipView.getBDTCount());
		}
		View downloadView = findViewById(R.id.skin_change_download);
		downloadView.setOnClickListener(this);
		downloadView.setOnTouchListener(this);
		clipScrollView = ((HorizontalScrollView) findViewById(R.id.theme_clip_scroller));
		leftArrow = ((ImageView) findViewById(R.id.left_arrow));
		leftArrow.setOnClickListener(this);
		// 4 is INVISIBLE: the strip starts at scroll offset 0, so there is nothing to the left.
		leftArrow.setVisibility(4);
		rightArrow = ((ImageView) findViewById(R.id.right_arrow));
		rightArrow.setOnClickListener(this);
	}

	final void refreshSelection() {
		if (selectedSaveId > 1) {
			// Save ids above 1 map to mBdtPath at index id minus 2; for example save id 3 reads
			// entry 1.
			selectedPath = (String) ThemeClipView.mBdtPath
					.get(selectedSaveId - 1 - 1);
			ThemeClipView.releaseBDT(selectedPath);
		} else {
			selectedPath = null;
		}
		renderPreview(selectedSaveId);
		if (previewBitmap != null) {
			((ImageView) findViewById(R.id.skin_preview))
					.setImageBitmap(previewBitmap);
		}
	}

	final void saveSelection() {

		// Creates the usage store on demand, so it is never null when the byte is written.
		if (AppState.usageStore == null) {
			AppState.usageStore = new UsageStore();
		}
		// The same byte 33 that initSelf reads back as selectedSaveId.
		AppState.usageStore.setByte(33, selectedSaveId);
		SharedPreferences perfs = context.getSharedPreferences(context
				.getPackageName()
				+ "_preferences", 0);
		if (null != perfs) {
			SharedPreferences.Editor editor = perfs.edit();
			if (null != editor) {
				editor.putString("selectSavePath", selectedPath);
				editor.commit();
			}
		}
		AppState.usageStore.save(false);
		// The file at dataDir plus mainLabels[29], which showSelectedTheme uses as the path for
		// save id 1, is deleted whenever another selection is saved.
		if (selectedSaveId != 1)
			FileUtil.deleteFile(AppState.dataDir + ResourceStrings.mainLabels[29]);
	}

	private void updateArrows() {
		if (clipContainer != null) {
			// When the whole strip fits inside the scroller, there is nothing to scroll, so the
			// right arrow hides and the scroller stops reporting touches.
			if ((clipContainer.getMeasuredWidth()) <= (clipScrollView.getMeasuredWidth())) {
				rightArrow.setVisibility(View.INVISIBLE);
				clipScrollView.setOnTouchListener(null);
			} else {
				rightArrow.setVisibility(View.VISIBLE);
				clipScrollView.setOnTouchListener(this);
			}
		}
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(context);
		// setCancelable(false) keeps the dialog open until dismissProgress runs.
		progressDialog.setTitle(ResourceStrings.infoTexts[52]);
		progressDialog.setMessage(ResourceStrings.getInfoWithFooter((byte) 63));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	final void dismissProgress() {
		// Safe to call more than once; the field is cleared after dismissing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public final void clean() {
		// Resets and drops the theme loader first, then recycles both bitmaps and closes any open
		// chooser dialog.
		if (themeLoader != null) {
			themeLoader.reset();
			themeLoader = null;
		}
		selectedClip = null;
		if (defaultBitmap != null) {
			defaultBitmap.recycle();
			defaultBitmap = null;
		}
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		if (chooserDialog != null) {
			if (chooserDialog.isShowing()) {
				chooserDialog.dismiss();
			}
			chooserDialog = null;
		}
		loadFailed = false;
		// Clears the static ThemeClipView caches, which outlive this view.
		ThemeClipView.releaseRes();
		ThemeClipView.clearBDTList();
	}

	public final void initSelf(boolean forceReload) {
		DeviceInfo.initDisplay(getResources());
		ImeSettings.loadSettings(context, true);
		// Assumes AppState.usageStore has already been created, because it is read here without a
		// null check.
		selectedSaveId = AppState.usageStore.getByte(33);
		selectedPath = context.getSharedPreferences(
				context.getPackageName() + "_preferences",
				Context.MODE_PRIVATE).getString("selectSavePath", null);
		// Builds a base SkinManager with id 0 only when none exists or a reload is forced; the
		// local reference is dropped right after init.
		if ((SkinManager.current == null) || (forceReload)) {
			SkinManager.releaseAll();
			SkinManager.setContext(context);
			themeLoader = new SkinManager();
			themeLoader.init((byte) 0, false);
			themeLoader = null;
		}
		SkinManager.restoreOffsets();
		themeLoader = new SkinManager();
		// The loader kept in themeLoader is created with id 11 and is the one renderPreview uses.
		themeLoader.init((byte) 11, false);
		initViews();
		try {
			renderPreview(selectedSaveId);
			updatePreview();
			loadFailed = false;
		} catch (Exception ex) {
			loadFailed = true;
			updatePreview();
		}
	}

	public final void onClick(DialogInterface dialog, int which) {
		// -1 is BUTTON_POSITIVE: the theme file and its companion file with suffixes[11] are
		// deleted, then the strip is reloaded through the handler.
		if (which == -1) {
			String path = (String) ThemeClipView.mBdtPath
					.get(pendingLongClickId - 1 - 1);
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			file = new File(path + ResourceStrings.suffixes[11]);
			if (file.exists()) {
				file.delete();
			}
			updateClipLayout(false);
		} else {
			// Cancelling only clears the pending id; no file is touched.
			pendingLongClickId = -1;
		}
	}

	public final void onClick(View v) {
		if ((v instanceof ThemeClipView) && (!loadFailed)) {
			ThemeClipView clip = (ThemeClipView) v;
			int clickedId = clip.getSaveId();
			// Save id 1 opens the picture-source chooser instead of changing the selection, and it
			// needs a mounted SD card.
			if (clickedId == 1) {
				if (!AppState.isSdCardMounted) {
					Toast toast = Toast.makeText(context, context.getResources()
							.getString(R.string.open_time_out), 0);
					toast.show();
				} else {
					// The current clip gives up focus so the dialog's list can take it.
					if (selectedClip != null) {
						selectedClip.clearFocus();
						selectedClip.setFocusableInTouchMode(false);
					}
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
							context);
					builder.setTitle("选择");
					ListView chooserList = new ListView(context);
					ArrayAdapter adapter = new ArrayAdapter(context,
							android.R.layout.simple_list_item_1, new String[] { "从相机","从相册" });
					chooserList.setAdapter(adapter);
					chooserList.setOnItemClickListener(this);
					builder.setView(chooserList);
					chooserDialog = builder.create();
					chooserDialog.show();
				}
			} else if (clickedId != selectedSaveId) {
				// The preview is refreshed before the icons move, and the choice is persisted
				// last, once selectedClip points at the new clip.
				selectedSaveId = (byte) clickedId;
				refreshSelection();
				if (selectedClip != null) {
					selectedClip.updateSelectIcon(false);
					selectedClip.setFocusableInTouchMode(false);
				}
				clip.updateSelectIcon(true);
				clip.setFocusable(true);
				clip.setFocusableInTouchMode(true);
				clip.requestFocus();
				selectedClip = clip;
				saveSelection();
			}
		} else {
			switch (v.getId()) {
			case R.id.skin_change_download:
				// Same SD card and network checks as the download control in ChangeSkinView, done
				// before switching the activity's view.
				DeviceInfo.initProxy(context);
				DeviceInfo.initDirectories(context);
				if (!AppState.isSdCardMounted) {
					Toast toast = Toast.makeText(context, context.getResources()
							.getString(R.string.open_time_out), 0);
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
				break;
			case R.id.left_arrow:
				rightArrow.setVisibility(View.VISIBLE);
				leftArrow.setVisibility(View.INVISIBLE);
				clipScrollView.smoothScrollTo(0, 0);
				break;
			case R.id.right_arrow:
				rightArrow.setVisibility(View.INVISIBLE);
				leftArrow.setVisibility(View.VISIBLE);
				// Scrolling past the end is clamped by the scroll view, so the strip's width serves
				// as the far right.
				clipScrollView.smoothScrollTo(clipContainer.getWidth(), 0);
				break;
			}
		}
	}

	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		String mPath = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[29];
		// The chooser closes before any activity is launched, and the field is cleared so clean
		// will not dismiss it again.
		if (chooserDialog != null) {
			if (chooserDialog.isShowing()) {
				chooserDialog.dismiss();
			}
			chooserDialog = null;
		}
		try {
			if (position == 0) {
				((ThemeActivity)(getContext())).isKeep = true;
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// Position 0 asks the camera to write its picture to the file path built above,
				// with request code 2.
				intent.putExtra("output", Uri.fromFile(new File(mPath)));
				((Activity) context).startActivityForResult(intent, 2);
			} else if (position == 1) {
				((ThemeActivity)(getContext())).isKeep = true;
				// Position 1 starts an image picker with request code 3.
				Intent intent = new Intent("android.intent.action.PICK");
				intent.setType("image/*");
				((Activity) context).startActivityForResult(intent, 3);
			}
		} catch (Exception ex) {
			((ThemeActivity)(getContext())).isKeep = false;
		}
	}

	public boolean onLongClick(View v) {
		int clickedId = v.getId();
		// Only clips after the first two can be deleted; the dialog uses this view as its button
		// listener.
		if (clickedId > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.confirm_remove);
			builder.setPositiveButton(R.string.ok, this);
			builder.setNegativeButton(R.string.cancel, this);
			AppState.alertDialog = builder.create();
			AppState.alertDialog.show();
			pendingLongClickId = clickedId;
		}
		// Returning false leaves the long press unconsumed, so the framework may still deliver a
		// click on release.
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Arrow visibility depends on measured widths, so it is recomputed after every measure
		// pass.
		updateArrows();
	}

	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == R.id.skin_change_download){
				((TextView) findViewById(R.id.text_change_download))
						.setTextColor(-1);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (v.getId() == R.id.skin_change_download) {
				((TextView) findViewById(R.id.text_change_download))
						.setTextColor(-0x2a2a2b);
			} else {
				// The largest scroll offset: for example, a 1000 px strip in a 600 px scroller
				// with 10 px padding on each side gives 420.
				pendingIndex = clipContainer.getWidth()
						- clipScrollView.getWidth()
						+ clipScrollView.getPaddingLeft()
						+ clipScrollView.getPaddingRight();
				// At the far right only the left arrow shows, at 0 only the right arrow shows, and
				// both show in between.
				if (pendingIndex == v.getScrollX()) {
					leftArrow.setVisibility(0);
					rightArrow.setVisibility(4);
				} else if (v.getScrollX() == 0) {
					leftArrow.setVisibility(4);
					rightArrow.setVisibility(0);
				} else {
					leftArrow.setVisibility(0);
					rightArrow.setVisibility(0);
				}
			}
			break;
		}
		return false;
	}

	public void pause() {
		// Sets bit value 4 in reloadFlags, leaving the other bits as they are.
		AppState.reloadFlags |= 4;
		AppState.needsRefresh = true;
		SkinManager.clearCache();
	}

	public void refreshThemeClip() {
		// The dialog is shown before the thread starts, so it is already up when LoadThemeTask
		// runs.
		showProgress();
		(new Thread(new LoadThemeTask(this))).start();
	}

	public final void removeClipViews() {
		clipContainer.removeAllViews();
	}

	public final void showSelectedTheme() {
		SkinManager.clearCache();
		selectedSaveId = 1;
		// Marks the custom picture theme as selected; view id 1 is the second fixed clip.
		selectedPath = AppState.dataDir + ResourceStrings.mainLabels[29];
		ThemeClipView clip = (ThemeClipView) clipContainer.findViewById(1);
		if (clip != null) {
			if (selectedClip != null) {
				selectedClip.updateSelectIcon(false);
			}
			selectedClip = clip;
			selectedClip.updateSelectIcon(true);
			selectedClip.setFocusable(true);
			selectedClip.setFocusableInTouchMode(true);
			selectedClip.requestFocus();
		}
		renderPreview(selectedSaveId);
		if (previewBitmap != null) {
			((ImageView) findViewById(R.id.skin_preview))
					.setImageBitmap(previewBitmap);
		}
		saveSelection();
	}

	public final void updateClipLayout(boolean isSelected) {
		Message msg = Message.obtain();
		// A message with what set to 2 goes to ChangeThemeHandler; arg1 stays 0 unless the
		// condition below sets it.
		msg.what = 2;
		// When removing a clip (isSelected false) with a selection present, pendingLongClickId
		// must be above 1 so that index id minus 2 is valid; arg1 1 means the removed theme was
		// the selected one.
		if ((!isSelected) && (selectedPath != null)) {
			String clickedPath = (String) ThemeClipView.mBdtPath
					.get(pendingLongClickId - 1 - 1);
			if (selectedPath.equals(clickedPath)) {
				msg.arg1 = 1;
			}
		}
		handler.sendMessage(msg);
	}
}
