/*
 * Starts skin downloads and installs from the theme screen and shows their dialogs. startInstall
 * checks storage and the skin name. It then starts either one FileWriteTask behind a dialog with a
 * cancel button, or one task per item of the skin. toUI(int, String[]) turns result codes 10, 40
 * and 35 into messages for handler. A positive click starts a FileCache run, which toUI(int, int)
 * finishes.
 */
package com.baidu.input.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.FileCache;
import com.baidu.FileWriteTask;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.UiCallback;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.R;
import com.baidu.padinput.ThemeActivity;

import java.io.File;

public class SkinInstaller implements DialogInterface.OnClickListener,
		UiCallback, ListUiCallback, Runnable {
	Context context;
	SkinDetailView detailView;
	private AlertDialog.Builder dialogBuilder;
	public String skinDir;
	SkinInfo skin;

	/**
	 * Number of per-item tasks started by startInstall and of code-35 results received; all items
	 * are done when the two match.
	 */
	int pendingCount;
	int finishedCount;

	protected AlertDialog dialog;

	/**
	 * The most recently started task; cancelInstall cancels this one.
	 */
	private NetworkTask installer;
	private boolean downloading = false;
	protected boolean installing = false;
	/**
	 * Set by a positive click and cleared in toUI(int, int); a click while it is set starts
	 * nothing.
	 */
	protected boolean busy = false;

	protected Handler handler = new ThemeStoreHandler(this);

	public SkinInstaller(Context context, SkinDetailView detailView) {
		this.context = context;
		this.detailView = detailView;
		this.skinDir = new StringBuilder(ResourceStrings.mainLabels[8])
				.append(ResourceStrings.mainLabels[25]).toString();
	}

	/**
	 * A zero button id leaves that button out. A null message swaps in the detail layout filled
	 * from skin, so skin must be set first.
	 */
	public void showDialog(String title, String message, int positiveStr,
			int neutralStr, int negativeStr) {
		LayoutInflater factory = ((android.app.Activity) context)
				.getLayoutInflater();
		View detailView = factory.inflate(R.layout.theme_detail, null);

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setCancelable(false);
		if (title != null)
			dialogBuilder.setTitle(title);
		if (message != null) {
			dialogBuilder.setMessage(message);
		} else {
			fillDetailView(detailView);
			dialogBuilder.setView(detailView);
		}
		if (positiveStr != 0)
			dialogBuilder.setPositiveButton(positiveStr, this);
		if (neutralStr != 0)
			dialogBuilder.setNeutralButton(neutralStr, this);
		if (negativeStr != 0)
			dialogBuilder.setNegativeButton(negativeStr, this);

		// Only configures the builder here; run, which handler executes later, creates and shows
		// the dialog.
		handler.post(this);
	}

	/**
	 * The thumbnail box is 320 dp wide at 4:3, for example 480 by 360 pixels at density 1.5. With
	 * no version, the byte length of the skin's .bds file is shown instead. While downloading, a
	 * square spinner of thumbnail height replaces the image.
	 */
	private void fillDetailView(View detailView) {
		int thumbWidth = (int) (320 * ThemeActivity.density);
		int thumbHeight = (int) (thumbWidth * 0.75);

		ImageView thumb = (ImageView) detailView.findViewById(R.id.image);
		TextView skinName = (TextView) detailView.findViewById(R.id.name);
		TextView skinSize = (TextView) detailView.findViewById(R.id.size);
		ProgressBar wait = (ProgressBar) detailView.findViewById(R.id.wait);
		if (installing) {
			ProgressLine progress = (ProgressLine) detailView
					.findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
			progress.getLayoutParams().height = ProgressLine.height;
			progress.setMax(100);
			progress.setProgress(0);
		}
		Bitmap thumbnail = BitmapFactory.decodeFile(skin.path, null);
		skinName.setText(skin.name);

		String version = skin.version;
		if (version == null) {
			File file = new File(skinDir + skin.name + ".bds");
			if (file.exists())
				version = "" + file.length();
		}

		skinSize.setText(context.getResources().getString(R.string.size)
				+ version);
		thumb.getLayoutParams().width = thumbWidth;
		thumb.getLayoutParams().height = thumbHeight;
		if (thumbnail != null) {
			thumb.setScaleType(ImageView.ScaleType.FIT_XY);
			thumb.setImageBitmap(thumbnail);
		}

		if (downloading) {
			wait.setVisibility(View.VISIBLE);
			thumb.setVisibility(View.GONE);
			wait.getLayoutParams().height = thumbHeight;
			wait.getLayoutParams().width = thumbHeight;
		} else {
			wait.setVisibility(View.GONE);
			thumb.setVisibility(View.VISIBLE);
		}
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Any positive progress ends the download phase and swaps the spinner for the thumbnail. At
	 * 100 the progress line hides; below that it shows the value, for example 42. Nothing happens
	 * unless the dialog is showing.
	 */
	public void updateProgress(int progress, boolean over) {
		if (dialog != null && dialog.isShowing()) {
			if (progress > 0) { // from 0 - "100%"
				downloading = false;
				ImageView imageView = (ImageView) dialog
						.findViewById(R.id.image);
				ProgressBar inde = (ProgressBar) dialog.findViewById(R.id.wait);
				imageView.setVisibility(View.VISIBLE);
				inde.setVisibility(View.GONE);

			}
			ProgressLine pl = (ProgressLine) dialog
					.findViewById(R.id.progress);
			if (progress == 100) {
				pl.setVisibility(View.GONE);
			} else {
				pl.setVisibility(View.VISIBLE);
				pl.setProgress(progress);
			}
		}
	}

	/**
	 * The neutral button cancels without a toast. When the positive button is pressed for the
	 * default skin, the default is restored directly. Otherwise one FileCache run starts and
	 * SKIN_INSTALLING is recorded in the app's default-named preferences.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String defaultTheme = null;
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
			cancelInstall(false);
			break;
		case DialogInterface.BUTTON_POSITIVE:
			defaultTheme = context.getString(R.string.default_skin);
			if (skin.name.equals(defaultTheme)) {
				((ThemeActivity) context).restoreDefSkin();
				return;
			}
			if (busy)
				return;

			busy = true;
			((ThemeActivity) context).restoreDefTheme();
			((ThemeActivity) context).restoreDefSkin();
			((ThemeActivity) context).showProgressDialog((byte) 63);
			new FileCache(this, 0, skin, context).start();

			SharedPreferences pref = context.getSharedPreferences(context
					.getPackageName()
					+ "_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = pref.edit();
			e.putBoolean("SKIN_INSTALLING", true);
			e.commit();

			break;
		}
	}

	/**
	 * Acts only during a startFrom 10 install, the only path that sets installing; cancelledByMe
	 * only decides the toast. The partial file is removed from the same path FileWriteTask was
	 * given, and only for a single-component name.
	 */
	public void cancelInstall(boolean cancelledByMe) {
		if (installing && installer != null) {
			if (cancelledByMe)
				Toast.makeText(context, R.string.download_cancel,
						Toast.LENGTH_SHORT).show();

			installer.setCancelled(true);
			installing = false;
			dismissDialog();

			if (!isSingleFileName(skin.name))
				return;
			File download = new File(skinDir + skin.name
					+ ResourceStrings.suffixes[1]);
			if (download.exists()) {
				download.delete();
			}
		}

	}

	/**
	 * busy is cleared in every case. Bit 0x20 skips all UI work. Otherwise the progress dialog
	 * closes. With 0x10, a result dialog shows and the default skin returns; without it, bit 1
	 * decides the result dialog and the selected skin is saved.
	 */
	@Override
	public void toUI(int result, int options) {
		busy = false;

		if ((options & 0x20) == 0) {
			((ThemeActivity) context).dismissProgress();
			if ((options & 0x10) != 0) {
				showResultDialog(options);
				((ThemeActivity) context).restoreDefSkin();
			} else {
				if ((options & 1) != 0) {
					showResultDialog(options);
				}
				((ThemeActivity) context).saveSelectedSkin();
			}
		}

	}

	@Override
	public void toUI(int result, String[] ss) {
		Message msg = null;
		// A null or empty array counts as no result: the dialogs close and message 7 is sent
		// whatever the code.
		boolean noResult = ss == null || ss.length == 0;

		if (noResult) {
			dismissDialog();

			((ThemeActivity) context).dismissProgress();
			msg = Message.obtain();
			msg.what = 7;
			handler.sendMessage(msg);
		} else {
			msg = Message.obtain();
			switch (result) {
			case 10:
				if (!noResult && ss[0].equals("true")) {
					msg.what = 4;
					handler.sendMessage(msg);
				}
				break;
			case 40:
				if (!noResult && ss[0] != null) {

					// A non-numeric string throws NumberFormatException here.
					int downResult = Integer.valueOf(ss[0]);
					skin.installed = true;
					msg.what = 6;
					msg.arg1 = downResult;
					handler.sendMessage(msg);

				}
				break;

			case 35:
				finishedCount++;
				// Message 8 goes out once, when the last started item reports.
				if (finishedCount == pendingCount) {
					((ThemeActivity) context).dismissProgress();

					msg.what = 8;
					handler.sendMessage(msg);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Names the package when known, else the skin, followed by one of two texts chosen by bit
	 * 0x10.
	 */
	private void showResultDialog(int options) {
		StringBuilder sb = new StringBuilder();
		if (skin.packageName != null)
			sb.append(skin.packageName);
		else
			sb.append(skin.name);

		if ((options & 0x10) != 0) {
			sb.append(ResourceStrings.infoTexts[78]);
		} else {
			sb.append(ResourceStrings.infoTexts[64]);
		}

		AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(context);
		resultDialogBuilder.setTitle(ResourceStrings.infoTexts[52]);
		resultDialogBuilder.setMessage(sb.toString());
		resultDialogBuilder.setNegativeButton(2131165195, null);
		resultDialogBuilder.show();
	}

	/**
	 * Does nothing when the storage card is not mounted or when the name contains a path separator
	 * or is . or ..; startFrom codes other than 10 and 35 are ignored.
	 */
	public void startInstall(SkinInfo skinInfo, byte startFrom) {
		this.skin = skinInfo;

		DeviceInfo.initDirectories(context);
		if (!AppState.isSdCardMounted) {
			return;
		}
		if (!isSingleFileName(skin.name)) {
			return;
		}

		switch (startFrom) {
		case 10:
			String downloadUrl = skin.packageId;
			installer = new FileWriteTask(this, downloadUrl, skinDir
					+ skin.name + ResourceStrings.suffixes[1],
					startFrom, skin.name);
			installer.setReportProgress(true);
			installing = true;
			downloading = true;

			showDialog(context.getResources().getString(
					R.string.enter_download), null, 0, R.string.alert_dialog_cancel, 0);
			// Started once the dialog is posted, so its progress and result find the dialog.
			installer.start2();
			break;
		case 35:
			if (skin.items == null)
				break;

			((ThemeActivity) context).showProgressDialog((byte) 63);
			// Each item goes to its own file, named the skin name plus its 1-based index, for
			// example name2 for the second item.
			for (int i = 0; i < skin.items.size(); i++) {
				downloadUrl = (String) skin.items.get(i);
				installer = new FileWriteTask(this, downloadUrl, skinDir
						+ skin.name + (i + 1), startFrom, skin.name
						+ (i + 1));
				installer.start2();
				pendingCount++;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Accepts only a name that stays a single path component inside skinDir: "a/b", "a\b" and ".."
	 * fail, while a null name passes.
	 */
	private static boolean isSingleFileName(String name) {
		if (name == null)
			return true;
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0
				&& !name.equals(".") && !name.equals("..");
	}

	/**
	 * Creates a new dialog from the current builder, shows it, and sets its window width to 480
	 * dp, for example 720 pixels at density 1.5.
	 */
	@Override
	public void run() {
		dialog = dialogBuilder.create();
		if (!dialog.isShowing()) {
			dialog.show();

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = (int) (480 * ThemeActivity.density);
			dialog.getWindow().setAttributes(lp);

		}
	}

}
