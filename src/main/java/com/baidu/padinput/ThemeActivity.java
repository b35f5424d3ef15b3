package com.baidu.padinput;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.SkinManager;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.UsageStore;
import com.baidu.input.theme.ChangeSkinView;
import com.baidu.input.theme.ChangeThemeView;
import com.baidu.input.theme.ImageSizeReader;
import com.baidu.input.theme.SkinDetailView;
import com.baidu.input.theme.SkinInfo;
import com.baidu.input.theme.TabImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity for selecting themes and skins.
 */
public final class ThemeActivity extends Activity
{
	public static final String KEY = "type";

	/** Theme selection view. */
	public static final int THEME_SELECT = 1;

	/** Select skin view. */
	public static final int SKIN_SELECT = 2;

	/** Activity exit code. */
	public static final int ACTIVITY_EXIT = 0;

	/** Gray color for ui. */
	public final static int GRAY_COLOR = 0xff37393d;
	
	/** Theme store view. */
	public static final int THEME_STORE = 3;

	/** Skin store view. */
	public static final int SKIN_STORE = 4;
	
	/** Skin detail information view. */
	public static final int SKIN_DETAIL = 5;
	
	/** Height of the tab bar in portrait mode. */
	public static final int TAB_HEIGHT_PORT = 58;

	/** Height of the tab bar in landscape mode. */
	public static final int TAB_HEIGHT_LAND = 58;

	/** Set once the activity has been stopped. */
	public boolean stoped = false;
	
	/** Flag keeping the activity alive the next time it is stopped. */
	public boolean isKeep;

	/** Name of the current skin.*/
	public String mCurrentSkin;

	/** Screen width, updated for each onConfigurationChanged. */
	public static int screenW;

	/** Screen height, updated for each onConfigurationChanged. */
	public static int screenH;

	/** Screen density, updated for each onConfigurationChanged. */
	public static float density;

	/** Index of the view currently shown. */
	private int currentTab;

	/** Child view container - the root view of the activity. */
	private LinearLayout contentLayout;

	/** Pointer to a theme change view. */
	private ChangeThemeView themeView;

	/** Pointer to a skin change view. */
	private ChangeSkinView selectSkinView;

	/** Pointer to a skin store view. */
	private ChangeSkinView storeSkinView;

	/** Pointer to a skin detail click view. */
	private SkinDetailView skinDetailView;

	/** Progress dialog. */
	private ProgressDialog progressDialog;

	/** Flag for orientation change. */
	private boolean configChanging = false;

	/** Gets the image type.
	 *
	 * @param src Raw data.
	 * @return Image type. </br>
	 *         -1 is fullscreen image. </br>
	 *         0 if there is no data. </br>
	 *         A positive value is the sample size for cropping. </br>
	 */
	private byte classifyImage(byte[] src)
	{
		byte sampleSize;
		int size;
		int destSize;
		int[] imageSize = new int[2];

		// A null buffer yields 0, which the caller reports as an image too small to use.
		if (src == null)
		{
			sampleSize = 0;
		}
		else
		{
			ImageSizeReader isr = new ImageSizeReader(src, src.length);
			isr.getSize(imageSize);

			// small screen, just use the picture as it is
			if (DeviceInfo.isSmallScreen(imageSize[0], imageSize[1]))
			{
				sampleSize = -1;
			}
			else	// not small screen, need to crop
			{
				// calculate dest size
				destSize = AppState.isPortrait ? AppState.minWidth
					: AppState.screenHeight;

				// larger side of the image, compared with the dest size
				size = (imageSize[0] > imageSize[1]) ? imageSize[0]
					: imageSize[1];
		
				// Stops at the first divisor where size / sampleSize no longer exceeds destSize,
				// then steps back one. For example, size 1000 and destSize 300 give 500, 333, then
				// 250, so the loop ends at 4 and the result is 3. If half the size already fits,
				// the result is 1, so this branch never returns 0 or -1.
				for (sampleSize = 2 ; (size / sampleSize) > destSize ; sampleSize++);
				sampleSize--;
			}
		}

		return sampleSize;
	}

	/** Gets the next view to show in the given direction.
	 *
	 * @param toRight True to go forward, false to go back.
	 * @return Next view index.
	 */
	private final int getTabForDirection(boolean toRight)
	{
		// Moves with no mapping, such as forward from THEME_STORE or SKIN_DETAIL, keep the current
		// tab.
		int next = currentTab;
		if (toRight)
		{
			switch (currentTab)
			{
			case SKIN_SELECT:
				next = SKIN_STORE;
				break;

			case THEME_SELECT:
				next = THEME_STORE;
				break;

			case SKIN_STORE:
				next = SKIN_DETAIL;
				break;

			default:
				break;
			}
		}
		else
		{
			switch (currentTab)
			{
			case THEME_STORE:
				next = THEME_SELECT;
				break;

			case SKIN_STORE:
				next = SKIN_SELECT;
				break;

			case SKIN_DETAIL:
				next = SKIN_STORE;
				break;

			case THEME_SELECT:
			case SKIN_SELECT:
				// Going back from either top-level tab yields ACTIVITY_EXIT, which showTab treats
				// as a request to finish.
				next = ACTIVITY_EXIT;
				break;

			default:
				break;
			}
		}
		return next;
	}

	/** Shows the view corresponding to the given index.
	 *
	 * @param whichTab Tab index to show.
	 */
	private final void showTab(int whichTab)
	{
		if (contentLayout != null)
		{
			contentLayout.removeAllViews();
		}

		/*
		 * We put the tab bar and the content view in one parent, so we can
		 * change the content view arbitrarily.
		 */
		LinearLayout layout = new LinearLayout(this, null);
		layout.setOrientation(LinearLayout.VERTICAL);

		TabImageView tabView = new TabImageView(this, null);
		LinearLayout.LayoutParams params =
				AppState.isPortrait ?
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
												  (int)(TAB_HEIGHT_LAND*density))
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
												  (int)(TAB_HEIGHT_PORT*density));

		String theme = getResources().getString(R.string.change_theme);
		String info = getResources().getString(R.string.theme_info);
		String store = getResources().getString(R.string.store);
		String skin = getResources().getString(R.string.change_skin);
		LayoutInflater vi = getLayoutInflater();
		View contentView;

		switch (whichTab)
		{
		case THEME_SELECT:
			tabView.setTab(THEME_SELECT, theme, info);
			if (themeView == null)
			{
				themeView = (ChangeThemeView)vi.inflate(R.layout.theme_change,
																  null);
			}
			themeView.initSelf(configChanging);
			contentView = themeView;
			break;

		case SKIN_SELECT:
			tabView.setTab(SKIN_SELECT, theme, info);
			if (selectSkinView == null)
			{
				selectSkinView = new ChangeSkinView(this, null);
			}
			selectSkinView.initSelf(whichTab);
			contentView = selectSkinView;
			break;

		// THEME_STORE and SKIN_STORE share one ChangeSkinView instance and differ only in the
		// index passed to initSelf.
		case THEME_STORE:
			tabView.setTab(0, skin, null);
			if (storeSkinView == null)
			{
				storeSkinView = new ChangeSkinView(this, null);
			}
			storeSkinView.initSelf(whichTab);
			contentView = storeSkinView;
			break;

		case SKIN_STORE:
			tabView.setTab(0, store, null);
			if (storeSkinView == null)
			{
				storeSkinView = new ChangeSkinView(this, null);
			}
			storeSkinView.initSelf(whichTab);
			contentView = storeSkinView;
			break;

		case SKIN_DETAIL:
			// This relies on storeSkinView already existing, which holds when the detail view is
			// reached forward from SKIN_STORE.
			SkinInfo info1 = storeSkinView.getSkinInfo();
			tabView.setTab(0, info1.name, null);
			
			if (skinDetailView == null)
			{
				skinDetailView = new SkinDetailView(ThemeActivity.this, null);
			}
			skinDetailView.initSelf(info1);
			contentView = skinDetailView;
			break;

		// Unknown indices, including ACTIVITY_EXIT, finish the activity and leave an empty layout
		// as content.
		default:
			contentView = null;
			finish();
			break;
		}

		// This is recorded even when finishing, so later lifecycle callbacks compare against the
		// requested tab.
		currentTab = whichTab;
		if (contentView != null)
		{
			layout.addView(tabView, params);
			layout.addView(contentView);
		}
		contentLayout = layout;
		setContentView(layout);
	}

	/** Starts the crop activity.
	 *
	 * @param data Image data to be cropped.
	 * @param imageSize Image size.
	 */
	private final void startCrop(Uri data, byte imageSize)
	{
		// Consumed by the next onStop, so the activity is not finished while the crop screen
		// covers it.
		isKeep = true;
		int screen = (int)(AppState.screenHeight > AppState.minWidth ?
					AppState.screenHeight : AppState.minWidth);
		// The output keeps the 5:3 aspect requested below. For example, a 800 pixel side gives 640
		// by 384.
		int outPutX = (int)(screen * 0.8f);
		int outPutY = (int)(outPutX * 0.6f);
		Intent intent = new Intent(ThemeActivity.this,
				SimpleCropImageActivity.class);
		intent.setDataAndType(data, "image/*");
		// Must equal the value onCreate checks, or the crop activity's launch is not honored in
		// the same way.
		intent.putExtra("key", 48424);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 5);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", outPutX);
		intent.putExtra("outputY", outPutY);
		intent.putExtra("scale", true);
		intent.putExtra("type", imageSize);
		intent.putExtra("output", Uri.parse("file://" + ResourceStrings.mainLabels[8]
					+ ResourceStrings.mainLabels[29]));
		intent.putExtra("outputFormat",
					Bitmap.CompressFormat.PNG.toString());
		intent.putExtra("noFaceDetection", true);
		// Request code 5 is handled by the cropped-image case in onActivityResult.
		startActivityForResult(intent, 5);
	}

	/**
	 * Handles the picked image and starts crop activity or shows warning
	 * messages.
	 *
	 * @param path File path of the file chosen.
	 * @param requestCode Request code for the activity finished.
	 * @param result Intent from the activity finished.
	 */
	private void handlePickedImage(String path, int requestCode, Intent result)
	{
		File file = new File(path);
		byte[] buf = null;
		byte imageSize = 0;
		Uri data = null;
		// If the default file is missing, this falls through to the content resolver. Any
		// exception there leaves imageSize at 0, so the user sees the too-small toast.
		if (requestCode == 2 && file.exists())
		{
			buf = FileUtil.readFile(path, false);
			imageSize = classifyImage(buf);
			// The file URI is only needed for cropping. The -1 case works from buf instead.
			if (imageSize > 0)
			{
				data = Uri.fromFile(file);
			}
		}
		else
		{
			InputStream in;

			try
			{
				in = getContentResolver().openInputStream(result.getData());
				buf = FileUtil.readStream(in);
				imageSize = classifyImage(buf);
				data = result.getData();
			}
			catch (Exception e)
			{
			}
		}

		// -1 stores the picked image directly, 0 shows a warning, and any positive sample size
		// goes through the crop activity.
		switch (imageSize)
		{
		case -1: // small resolution image
			try
			{
				Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);

				FileOutputStream stream =
					openFileOutput(ResourceStrings.mainLabels[29], Activity.MODE_PRIVATE);
				try
				{
					bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
					themeView.showSelectedTheme();
				}
				finally
				{
					stream.close();
				}
			}
			catch (Exception e)
			{
			}
			break;

		case 0:
			Toast.makeText(this, R.string.image_too_small, Toast.LENGTH_SHORT)
																	   .show();
			break;

		default:
			startCrop(data, imageSize); // size >0, generate the cropped image
			break;
		}
	}

	/** Updates a view item state.
	 *
	 * @param name Skin name of the item.
	 * @param installing New state flag of the item.
	 */
	private final void updateSkinItemState(String name, boolean installing)
	{
		if (storeSkinView != null)
		{
			storeSkinView.updateItemState(name, installing);
		}
	}

	/** Saves the given image as the theme image, and deletes the file. */
	private boolean saveThemeImage(String path)
	{
		boolean success = false;

		if (path != null)
		{
			Bitmap bmp = BitmapFactory.decodeFile(path);

			if (bmp != null)
			{
				try
				{
					OutputStream stream = openFileOutput(ResourceStrings.mainLabels[29],
								Activity.MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.close();
					success = true;
					// The source file is deleted only after the PNG has been written, so a failed
					// save leaves it in place.
					File f = new File(path);
					if (f.exists())
					{
						f.delete();
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		return success;
	}

	/** Opens the next/previous page. */
	public final void changeView(boolean toRight)
	{
		showTab(getTabForDirection(toRight));
	}

	/** Dismisses the progress dialog. */
	public void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			// Clearing the reference makes repeated calls harmless.
			progressDialog = null;
		}
	}

	/** Handles the click event on the tab bar. */
	public final void handleTabClick(int tabIndex)
	{
		switch (tabIndex)
		{
		case THEME_SELECT:
			if (currentTab != THEME_SELECT)
			{
				showTab(THEME_SELECT);
			}
			break;

		case SKIN_SELECT:
			// The skin tab opens only when AppState.isSdCardMounted is set. Otherwise a warning is shown
			// and the tab stays unchanged.
			if (AppState.isSdCardMounted)
			{
				if (currentTab != SKIN_SELECT)
				{
					showTab(SKIN_SELECT);
				}
			}
			else
			{
				String message = getResources().getString(R.string.skin_depend_warning);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			break;

		// Any other index acts like the back button.
		default:
			changeView(false);
			break;
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String path = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[29];
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case 2:
			case 3:
				handlePickedImage(path, requestCode, data);
				break;

			case 4: // skin item state
				if (data != null)
				{
					updateSkinItemState(data.getStringExtra("name"), true);
				}
				break;

			case 5: // cropped image
				boolean success = false;
				if (data != null)
				{
					String action = data.getAction();
					if (action != null)
					{
						// The crop result carries its file URI in the action string. The scheme
						// prefix is stripped to get a plain path, otherwise the default path is
						// used.
						path = action.substring("file://".length(), action.length());
					}
					success = saveThemeImage(path);
				}
				if (success)
				{
					themeView.showSelectedTheme();
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public final void onBackPressed()
	{
		changeView(false);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// This flag is true only while this method runs, so only this re-initialization of
		// themeView sees it as set.
		configChanging = true;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;

		// Portrait orientation sets isPortrait, which selects the tab height and the crop
		// destination size elsewhere.
		AppState.isPortrait = (newConfig.orientation
				== Configuration.ORIENTATION_PORTRAIT);

		if (currentTab == THEME_SELECT && themeView != null)
		{
			contentLayout.removeView(themeView);
			themeView.initSelf(configChanging);
			contentLayout.addView(themeView);
		}
		boolean changeColomnsNum = (currentTab == THEME_STORE);
		if (storeSkinView != null)
		{
			storeSkinView.setColomnsNum(changeColomnsNum);
			storeSkinView.update();
		}
		if (selectSkinView != null)
		{
			changeColomnsNum = (currentTab == THEME_STORE);
			selectSkinView.setColomnsNum(changeColomnsNum);
			selectSkinView.update();
		}

		configChanging = false;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int type = intent.getIntExtra("key", 0);

		// Launches without the expected key value are closed immediately, before any state is
		// initialized.
		if (type != 48424)
		{
			finish();
		}
		else
		{
			// This is cleared here so onRestart only refreshes the clip layout after something
			// marks it dirty again.
			AppState.reloadThemeClips = false;
			ResourceStrings.loadStrings(ThemeActivity.this, true, true);
			DeviceInfo.initDirectories(ThemeActivity.this);
			if (AppState.isSdCardMounted)
			{
				FileUtil.prepare(ThemeActivity.this);
			}
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			density = dm.density;
			screenW = dm.widthPixels;
			screenH = dm.heightPixels;
			showTab(THEME_SELECT);
			isKeep = false;
		}
	}

	@Override
	protected final void onDestroy()
	{
		// This asks for a refresh once the theme screen closes, whichever way it was left.
		AppState.needsRefresh = true;
		if (selectSkinView != null)
		{
			selectSkinView.clean();
		}
		if (storeSkinView != null)
		{
			storeSkinView.clean();
		}
		if (themeView != null)
		{
			themeView.clean();
			themeView = null;
		}
		if (skinDetailView != null)
		{
			skinDetailView.clean();
			skinDetailView = null;
		}
		super.onDestroy();
		System.gc();
	}

	@Override
	protected final void onPause()
	{
		super.onPause();
		if (themeView != null)
		{
			themeView.pause();
		}
		if (storeSkinView != null)
		{
			storeSkinView.cancelDownload();
		}
	}

	@Override
	protected final void onRestart()
	{
		super.onRestart();

		// The clip layout is refreshed only when returning to the theme tab after the dirty flag
		// was set.
		if (currentTab == THEME_SELECT && themeView != null && AppState.reloadThemeClips)
		{
			themeView.updateClipLayout(true);
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		if (currentTab == SKIN_SELECT && selectSkinView != null)
		{
			selectSkinView.resume(currentTab);
		}
	}

	@Override
	protected final void onStop()
	{
		super.onStop();
		// The store and detail views are dropped whenever the activity leaves the screen. They are
		// recreated on next use.
		storeSkinView = null;
		skinDetailView = null;
		stoped = true;
		
		// Leaving the screen finishes the activity unless isKeep was set for exactly one trip to
		// another activity.
		if (isFinishing() == false)
		{
			if (isKeep)
			{
				isKeep = false;
			}
			else
			{
				this.finish();
			}
		}
	}

	/** Restores to the default skin. */
	public final void restoreDefSkin()
	{
		mCurrentSkin = getString(R.string.snake_skin);
		saveSelectedSkin();
		FileUtil.clearFile(false, ResourceStrings.mainLabels[9]);
		FileUtil.clearFile(false, ResourceStrings.mainLabels[10]);
	}

	/** Restores to the default theme. */
	public final void restoreDefTheme()
	{
		if (AppState.usageStore == null)
		{
			// The store is created on demand so the reset works even before any usage data has
			// been loaded.
			AppState.usageStore = new UsageStore();
		}
		AppState.usageStore.setByte(33, 0);
		AppState.usageStore.save(false);
		getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit()
				.putString("selectSavePath", null).commit();
	}

	/** Saves and applies skin settings. */
	public final void saveSelectedSkin()
	{
		SharedPreferences.Editor editor =
			getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit();
		editor.putString("SKT1", mCurrentSkin);
		editor.putBoolean("SKIN_INSTALLING", false);
		editor.commit();
		DeviceInfo.initDisplay(getResources());
		ImeSettings.loadSettings(this, true);

		// Every skin is disabled before reloading, then only index 0 is re-enabled after the new
		// skin is applied.
		byte i = (byte)(SkinManager.instances.length - 1);
		for (; i >= 0; i--)
		{
			SkinManager.setInstance(i, false);
		}
		AppState.barSkinConfig = null;
		AppState.imeSkinConfig = null;
		SkinManager.releaseAll();
		SkinManager.applySkin();
		SkinManager.setInstance((byte) 0, true);
		AppState.reloadFlags |= 4;
		AppState.needsRefresh = true;
	}

	/** Shows a progress dialog with the information specified.
	 *
	 * @param info Progress dialog message.
	 */
	public final void showProgressDialog(byte info)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(ResourceStrings.infoTexts[52]);
		progressDialog.setMessage(ResourceStrings.getInfoWithFooter(info));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public final void updateStoreDetailBtn(boolean downloaded)
	{
		if(currentTab == SKIN_DETAIL && skinDetailView != null)
		{
			skinDetailView.updateButton(downloaded);
		}
	}
}
