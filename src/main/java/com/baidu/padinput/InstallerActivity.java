/*
 * Installs a resource file named by the launching intent's data URI, using dialogs only and a
 * small state machine that run() drives through posts to a Handler. onCreate chooses the title and
 * kind from the URI suffix index. For http URIs it asks for confirmation, and a positive click
 * starts a FileWriteTask whose toUI callback resumes the machine. Other schemes go straight to the
 * progress step. State 2 shows progress and schedules state 3, which calls processDownload; that
 * sets state 4 or 6 and posts again to show the result, and any other state finishes the activity.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.FileWriteTask;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.ZipEntryReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public final class InstallerActivity extends Activity implements DialogInterface.OnClickListener,
	ListUiCallback, Runnable {
	
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	private Handler handler;

	private String title, message, dataUri;
	private String[] messages;
	private String target;
	private byte state, kind;
	private boolean isHttp;

	private NetworkTask task;
	private boolean alive;

	/**
	 * Canonicalises the base directory and the base joined directly with the entry name, then
	 * requires the destination to start with the base plus a separator; for example base "/d/app/"
	 * with entry "../etc/f" resolves to "/d/etc/f" and returns false, and an I/O error while
	 * resolving also returns false.
	 */
	private static boolean isInsideDir(final String baseDir, final String entryName) {
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			String destPath = new File(baseDir + entryName).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return destPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the UTF-8 decoded form, or the input unchanged if decoding throws, for example on a
	 * malformed percent escape.
	 */
	private final String decodeUrl(final String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch(Exception e) {}
		return url;
	}

	/**
	 * Runs on the handler thread from state 3 and branches on the suffix index of target's last
	 * segment; ret stays 0 unless a branch fails with -1 or the engine returns a code, and the
	 * method always ends by setting state and posting run.
	 */
	private final void processDownload() {
		StringBuilder name = new StringBuilder();
		String srcPath = target.substring(target.lastIndexOf('/') + 1);

		int ret = 0;
		byte type = ResourceStrings.findSuffixIndex(srcPath);

		byte[] bs = null;
		// Index 8 is skipped here because installCell takes the path itself.
		if (type != 8)
			bs = FileUtil.readFile(target, isHttp);
		
		switch (type) {
		case 1: // zip package, renamed after the name in its header
			if (bs == null) {
				ret = -1;
				break;
			}
			ZipEntryReader reader = new ZipEntryReader();
			reader.inputStream = new ByteArrayInputStream(bs);
			reader.openZip();
			// The header entry is parsed into up to five fields, and field 0 supplies the stored
			// package name.
			reader.loadEntry(ResourceStrings.appendSuffix(
					ResourceStrings.mainLabels[23], (byte)6));
			String[] headers = new String[5];
			FileUtil.parseHeader(reader.bytes, headers);
			reader.release();
			
			
			if (headers != null) {
				if (headers[0] != null) {
					name.append(headers[0]);
				}

				// The header name is used only if name plus suffix stays inside the destination
				// directory; otherwise the downloaded file name is kept.
				if (name.length() > 0 && isInsideDir(ResourceStrings.mainLabels[8]
						+ ResourceStrings.mainLabels[25], name + ResourceStrings.suffixes[1])) {
					srcPath = name.append(ResourceStrings.suffixes[1]).toString();
				}
			
			}
			name.setLength(0);
			name.append(ResourceStrings.mainLabels[8]).append(
					ResourceStrings.mainLabels[25]).append(srcPath);

			FileUtil.writeFile(name.toString(), bs);
			
			// A second pass loads the mainLabels[34] entry; if present it is written beside the
			// package at the package path shortened by the length of suffixes[4].
			reader.openZip();
			reader.loadEntry(ResourceStrings.mainLabels[34]);
			byte[] thum = reader.bytes;
			reader.release();
			if (thum != null) {
				FileUtil.writeFile(
						name.substring(0, 
							name.length() - ResourceStrings.suffixes[4].length()), 
						thum);
			}
			
			break;
		case 11: // zip package, stored under its own name
			
			if(null != bs){
				name.setLength(0);
				name.append(ResourceStrings.mainLabels[8]).append(
						ResourceStrings.mainLabels[31]).append(srcPath);
				FileUtil.writeFile(name.toString(), bs);
				
				reader = new ZipEntryReader();
				reader.inputStream = new ByteArrayInputStream(bs);
				reader.openZip();
				reader.loadEntry(ResourceStrings.mainLabels[34]);
				thum = reader.bytes;
				reader.release();
				if (thum != null) {				
					FileUtil.writeFile(
							name.substring(0, 
								name.length() - ResourceStrings.suffixes[4].length()), 
							thum);
				}
			}
			
			break;			
		case 8: // installed by the engine directly
			ret = AppState.engine.installCell(target);
			break;
		case 7: // every entry is extracted to the data directory
			ZipEntryReader reader2 = new ZipEntryReader();
			if (bs == null) {
				ret = -1;
			} else {
				reader2.inputStream = new ByteArrayInputStream(bs);
				reader2.openZip();
				try {
					while ((srcPath = reader2.readNextEntry()) != null) {
						// Entries that would resolve outside dataDir are skipped rather than
						// treated as failures.
						if (!isInsideDir(AppState.dataDir, srcPath)) {
							continue;
						}
						FileUtil.writeFile(AppState.dataDir + srcPath, reader2.bytes);
					}
				} catch (IOException e) {
					ret = -1;
				}
			}
			reader2.release();
			// The engine is closed and rebuilt through refreshEngine after extraction.
			if (AppState.engine != null) {
				AppState.engine.closeEngine();
				AppState.refreshEngine(this);
			}
			break;
		}
		if (ret < 0) { // install failed
			state = 6; // fail
		} else { // install succeed
			switch (kind) {
			case 8:
				// Negative ret is handled above, so here a zero top byte means the low 24 bits
				// pick the message (0→12, 1→13, 2→14, 5→16, other→15); for example 0x01000000
				// gives messages[11].
				if (ret >> 24 == 0) {
					switch (ret & 0x00ffffff) {
					case 0x00000000:
						message = messages[12];
						break;
					case 0x00000001:
						message = messages[13];
						break;
					case 0x00000002:
						message = messages[14];
						break;
					case 0x00000005:
						message = messages[16];
						break;
					default:
						message = messages[15];
					}
				} else {
					message = messages[11];
				}
				break;
			default:
				message = messages[4];
			}
			state = 4; // message
		}
		handler.post(this);
	}

	/**
	 * A button id of 0 omits that button, and every button reports to this activity's onClick;
	 * nothing is shown after onDestroy.
	 */
	private final void showAlert(String message, int positive, int negtive, int neutral) {
		if (alive == false) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ime_icon);

		if (positive != 0)
			builder.setPositiveButton(positive, this);
		if (negtive != 0)
			builder.setNegativeButton(negtive, this);
		if (neutral != 0)
			builder.setNeutralButton(neutral, this);

		alertDialog = builder.create();		
		alertDialog.show();
	}

	private final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The field is overwritten without dismissing, so run dismisses any earlier dialog before
	 * calling this.
	 */
	private final void showProgress(String message) {
		if (alive == false) return;
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(this.title);
		progressDialog.setMessage(message);
		progressDialog.setIcon(R.drawable.ime_icon);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Positive starts the download from dataUri to target with this as the callback, which later
	 * calls toUI; cancel or exit sets state 5, which run treats as exit.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			showProgress(messages[2]);
			task = new FileWriteTask(this, dataUri, target, 
					(byte)10, null);
			task.start2();
			break;
		default:
			state = 5;
			handler.post(this);
		}
	}

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity itself stays hidden and only its dialogs are shown.
		setVisible(false);
		NetworkTask.initContext(this);
		ResourceStrings.loadStrings(this, false, false);
		DeviceInfo.initDirectories(this);

		title = getString(R.string.input_engine);
		messages = FileUtil.loadStringArray(this, "installer");

		handler = new Handler();

		dataUri = getIntent().getDataString();
		if (dataUri == null) {
			finish();
		} else {
			switch (ResourceStrings.findSuffixIndex(dataUri)) {
			case 7:
				title += messages[7];
				// For index 7 the running engine is closed under its lock before files are
				// extracted; kind stays 0 when there is no engine.
				if (AppState.engine != null) {
					kind = 7;
					synchronized(AppState.engine) {
						AppState.engine.closeEngine();
					}
				}
				break;
			case 8:
				title += messages[9];
				kind = 8;
				AppState.initEngine(this);
				break;
			default:
				title += messages[6];
			}

			alive = true;
			String scheme = getIntent().getScheme();
			// An http target is placed under mainLabels[7], named after the decoded last URI
			// segment, and needs a mounted SD card; otherwise only an exit button is offered.
			isHttp = scheme.equals("http");
			if (isHttp) {
				DeviceInfo.initDirectories(this);
				if (AppState.isSdCardMounted) {
					target = ResourceStrings.mainLabels[7] +
						decodeUrl(dataUri.substring(dataUri.lastIndexOf('/') + 1));
					state = 1; // need confirm
					showAlert(messages[1], R.string.confirm,
							R.string.cancel, 0);
				} else {
					showAlert(messages[5], 0, 0, R.string.exit);
				}
			} else {
				target = decodeUrl(dataUri.substring(scheme.length() + 3));
				state = 2; // show progress, then process
				message = messages[0];
				handler.post(this);
			}
		}
	}

	protected final void onDestroy() {
		super.onDestroy();
		// Clearing alive stops posted run steps that are still pending from opening new dialogs.
		alive = false;
		dismissProgress();
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		task = null;
	}

	public final void run() {
		switch (state) {
		case 2: // output prompt
			dismissProgress();
			showProgress(message);
			state = 3; // process
			// The delay gives the progress dialog time to draw before processDownload blocks this
			// same handler thread.
			handler.postDelayed(this, 511);
			break;
		case 3: // process
			processDownload();
			break;
		case 4: // output message
			dismissProgress();
			showAlert(message, 0, 0, R.string.exit);
			break;
		case 6:
			dismissProgress();
			showAlert(messages[8], 0, 0, 
				R.string.exit);
			break;
		// Covers state 5 and unset states: the dialogs are dismissed, the fields are cleared and
		// the activity finishes.
		default: // exit
			dismissProgress();
			progressDialog = null;
			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			handler = null;
			message = title = null;
			messages = null;
			dataUri = target = null;
			finish();
		}
	}

	/**
	 * A null result from the download task shows messages[3]; otherwise the machine moves to the
	 * progress and install step, and the callback id is ignored.
	 */
	public final void toUI(int callback, String[] result) {
		if (result == null) { // download failed
			message = messages[3];
			state = 4; // message
		} else {
			state = 2; // output prompt
			message = messages[0];
		}
		handler.post(this);
	}

}
