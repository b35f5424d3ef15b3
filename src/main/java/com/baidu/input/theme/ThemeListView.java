/*
 * Fills a list of downloadable skins (mode 4) or themes (mode 3) from a catalog file, store.xml,
 * kept in the label directory. The constructor either downloads that catalog or parses the cached
 * copy at once. toUI receives every task result and, once the catalog arrives, parses it into
 * items and starts thumbnail downloads. getView draws ten rows per page plus one extra row when
 * more remain. The view onClick opens details or starts a package download, and the dialog onClick
 * applies, installs or cancels. Refreshes go through handler messages.
 */
package com.baidu.input.theme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.FileCache;
import com.baidu.FileWriteTask;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.SkinManager;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.UsageStore;
import com.baidu.padinput.R;
import com.baidu.padinput.ThemeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeListView extends SkinAdapter implements View.OnClickListener, ListUiCallback {
	/**
	 * Receives the codes 1, 4, 5, 6 and 7 posted by this class; each sender removes message 1
	 * before sending it, so at most one refresh is queued.
	 */
	protected Handler handler = new ThemeDialogHandler(this);
	// 页码
	private int pageCount = 1;

	/**
	 * Only the most recently started task is kept here, and cancelDownload cancels whatever it
	 * refers to.
	 */
	public NetworkTask currentTask;
	
	// 记录是否正在下载本地皮肤文件
	protected boolean isDownloading = false;
	// 记录是否显示进度条
	protected boolean isProgressShown = false;
	
	/**
	 * Set only when the catalog is fetched over the network; cleared in toUI when a thumbnail
	 * result (code 34) brings finishedCount up to taskCount.
	 */
	private boolean isLoading;
	/**
	 * Set by a view click and released only when the SD card check fails or a dialog button is
	 * handled, so taps in between are ignored.
	 */
	private boolean clickLocked;
	/**
	 * Recomputed by every getCount call; onPrepare reads it to decide whether to add a page.
	 */
	private boolean hasMoreItems;	// 是否有更多的下载
	
	/**
	 * Button of the row last opened or downloaded from; onResultSelected rewrites its text and
	 * enabled state.
	 */
	private Button downloadButton;

	/**
	 * UsageStore key holding the time of the last catalog download; it stays 0 unless the mode is
	 * 3 or 4.
	 */
	private short prefKey;
	private String typeName, domain, imagePrefix, urlPrefix;
	/**
	 * Counts catalog and thumbnail tasks started; package downloads are not counted.
	 */
	private int taskCount = 0;
	private int finishedCount = 0;

	/**
	 * m picks the list kind: 4 and 3 set the directory, the XML item tag, the URL prefix and the
	 * store key, while other values only choose a progress type.
	 */
	public ThemeListView(Context c, AbsListView lv, int w, int m) {
		super(c, lv, w, m);
		byte progressType;
		// 皮肤
		if (m == 4) {
			prefKey = 2086;
			label = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[25];	
			typeName = "skin";
			urlPrefix = ResourceStrings.tabLabels[19];
			progressType = 63;
		} else if (m == 3) {
			prefKey = 2048;
			label = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[31];	
			typeName = "theme";
			urlPrefix = ResourceStrings.tabLabels[21];
			progressType = 37;
		} else
			progressType = 63;
		
		// The catalog is fetched again when the last recorded fetch is more than 24 * 3600 * 1000
		// = 86,400,000 ms (one day) old, or when store.xml is missing; a fetch 25 hours ago
		// triggers a download, one 2 hours ago reuses the file.
		long current = System.currentTimeMillis();
		long preTime = AppState.usageStore.readLong(prefKey);
		File s = new File(label + "store.xml");
		// 如果该皮肤下载记录已过期
		if (s != null
				&& (current - preTime > 24 * 3600 * 1000
					|| !s.exists())) {
			File file = new File(label);
			if (file != null && !file.exists()) {
				// The directory and an empty store.xml are created only when the directory did not
				// exist yet; an IOException from createNewFile is ignored.
				if (file.mkdirs()) {
					try {
						s.createNewFile();
					} catch (IOException e) {
					}
				}
			}
			
			// The requested count is appended to the URL prefix as text: 160 when m is 3,
			// otherwise 300.
			int queryCount = 300;
			if (m == 3)
				queryCount = 160;
			// Task code 33 marks the catalog download; toUI parses the file and records the fetch
			// time when it succeeds.
			currentTask = new FileWriteTask(this, urlPrefix + queryCount,
					label + "store.xml", (byte) 33, null);
			currentTask.start2();
			
			activity.showProgressDialog(progressType);

			// Counting the task lets finishedCount reach taskCount later; isLoading makes getView
			// show spinners meanwhile.
			++taskCount;
			isLoading = true;
		} else
			loadStoreData();
	}

	/**
	 * Starts one code-34 task per item whose thumbnail file at label + name is absent or whose
	 * length differs from sortOrder, which the parser fills from imgtsize. For example, sortOrder
	 * 5120 with a 4096-byte file is downloaded again. Each start raises taskCount.
	 */
	private void checkAndDownloadFiles() {
		for (int i = 0; i < items.size(); i++) {
			SkinInfo item = (SkinInfo) items.get(i);
			File file = new File(item.path);
			if (!file.exists()
					|| file.length() != item.sortOrder) {
				currentTask = new FileWriteTask(this, item.url, label
						+ item.name, (byte) 34,
						item.name);
				currentTask.start2();
				
				++taskCount;
			}
		}
	}

	// 解析皮肤库xml
	private void parseStoreXml() throws IOException, XmlPullParserException {
		// domain and imgpre are stored as they are met and prefixed to later URLs, so they must
		// come before the items; otherwise string concatenation inserts "null".
		FileInputStream fileInput = new FileInputStream(label + "store.xml");
		try {
		XmlPullParser xmlParser = Xml.newPullParser(); // 取得pull解析器对象
		xmlParser.setInput(fileInput, "UTF-8");
		
		int eventType = xmlParser.getEventType(); // 对应文档开始事件
		SkinInfo info = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tagName;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tagName = xmlParser.getName();
				if ("domain".equals(tagName))
					domain = xmlParser.nextText();
				if ("imgpre".equals(tagName))
					imagePrefix = xmlParser.nextText();
				// A start tag equal to typeName opens a new item; child tags are recorded only
				// while one is open.
				if (typeName.equals(tagName))
					info = new SkinInfo();
				// Fields are filled from these tags: score to scale, uptime to author, size to
				// version, imgtsize to sortOrder, desc to summary, down to count, and url to
				// packageId; imgt and each p become full image URLs. A non-numeric score, imgtsize
				// or down throws out of the parser.
				if (info != null) {
					if ("name".equals(tagName))
						info.name = xmlParser.nextText();
					if ("score".equals(tagName))
						info.scale = Float.parseFloat(xmlParser.nextText());
					if ("uptime".equals(tagName))
						info.author = xmlParser.nextText();
					if ("size".equals(tagName))
						info.version = xmlParser.nextText();
					if ("imgtsize".equals(tagName))
						info.sortOrder = new Integer(xmlParser.nextText())
								.intValue();
					if ("imgt".equals(tagName))
						info.url = domain + imagePrefix +
						xmlParser.nextText();
					if ("desc".equals(tagName))
						info.summary = xmlParser.nextText();
					if ("down".equals(tagName))
						info.count = new Integer(xmlParser.nextText())
								.intValue();
					if ("url".equals(tagName))
						info.packageId = domain + xmlParser.nextText();
					if ("p".equals(tagName)) {
						if (info.items == null)
							info.items = new ArrayList<String>();
						info.items.add(domain + imagePrefix + xmlParser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = xmlParser.getName();
				// On the closing item tag the item is kept only if its name resolves inside the
				// label directory; either way info is reset, so child tags outside an item are
				// ignored.
				if (typeName.equals(tagName)) {
					if (isInsideLabel(info.name)) {
						info.path = label + info.name;
						items.add(info);
						
						// Each kept item replaces any queued message 1 with a new one, so a long
						// catalog coalesces into few refreshes.
						handler.removeMessages(1);
						handler.sendEmptyMessage(1);
					}

					info = null;
				}
				break;
			}
			eventType = xmlParser.next();
		}
		} finally {
			// Closes the stream even when parsing throws.
			fileInput.close();
		}

	}

	/**
	 * Resolves both paths canonically and requires the target to start with the directory path
	 * plus a separator. A name that climbs out with "..", or an empty name that resolves to the
	 * directory itself, gives false, as do a null name and an IOException.
	 */
	private boolean isInsideLabel(String name) {
		if (name == null)
			return false;
		try {
			String base = new File(label).getCanonicalPath();
			String target = new File(label + name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 加载库的数据
	 */
	private void loadStoreData() {
		// Any exception is swallowed: items parsed before the failure stay listed, and a parse
		// failure skips the thumbnail downloads.
		try {
			parseStoreXml();
			checkAndDownloadFiles();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the detail card for currentItem, 320 dp wide with a 4:3 preview; density 1.5 gives
	 * 480 by 360 pixels. The default skin name uses a built-in image, and a failed decode shows
	 * the placeholder centred.
	 */
	private View createItemView() {
		int cardWidth = (int) (320 * ThemeActivity.density);
		int cardHeight = (int) (cardWidth * 0.75f);
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.skin_down_dialog, null);
		ImageView thumbnail = (ImageView) view
				.findViewById(R.id.preview_image);
		TextView title = (TextView) view.findViewById(R.id.skinTitle);
		TextView date = (TextView) view.findViewById(R.id.uptime);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.preview_image_progress);
		// During a download the bar starts at 0 of 100 and updateProgress moves it.
		if (isDownloading) {
			ProgressLine progress = (ProgressLine) view.findViewById(R.id.custom_progress);
			progress.setVisibility(View.VISIBLE);
			progress.getLayoutParams().height = ProgressLine.height;
			progress.setMax(100);	
			progress.setProgress(0);
		}
		
		ViewGroup.LayoutParams thumbParam = thumbnail.getLayoutParams();
		thumbParam.width = cardWidth;
		thumbParam.height = cardHeight;
		Bitmap bitmap;
		if (currentItem.name.equals(context.getString(R.string.defaultSkin)))
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.defaultskin1);
		else
			bitmap = BitmapFactory.decodeFile(currentItem.path, null);
		if (bitmap != null) {
			thumbnail.setImageBitmap(bitmap);
			thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			thumbnail.setImageBitmap(BitmapFactory.decodeResource(context
					.getResources(), R.drawable.empty));
			thumbnail.setScaleType(ImageView.ScaleType.CENTER);
		}		
		title.setText(currentItem.name);		
		String version = currentItem.version;
		// Without a version text, the size is read from the package file; integer division
		// truncates, so 1,500 bytes show as 1 KB, and with no file the line is hidden but keeps
		// its space.
		if (null == version) {
			String f = label + currentItem.name + ResourceStrings.suffixes[1];
			File www = new File(f);
			if (www.exists()) {
				long size = (long) (www.length() / 1024);
				String txt = size + " KB";
				date.setText(context.getResources().getString(R.string.size) + txt);
			} else
				date.setVisibility(4);
		} else
			date.setText(context.getResources().getString(R.string.size) + version);

		// startDownload sets isProgressShown before calling this method, so a square spinner as
		// tall as the card replaces the preview until updateProgress sees progress above 0.
		if (isProgressShown) {
			progressBar.setVisibility(View.VISIBLE);
			thumbnail.setVisibility(View.GONE);
			ViewGroup.LayoutParams params = progressBar.getLayoutParams();
			params.height = cardHeight;
			params.width = cardHeight;
		} else {
			progressBar.setVisibility(View.GONE);
			thumbnail.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * When getCount last reported more rows, widens the window by one page of ten and queues a
	 * refresh.
	 */
	@Override
	public void onPrepare() {
		if (hasMoreItems) {
			++pageCount;
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Acts only while dialogView exists: progress above 0 swaps the spinner for the preview, 100
	 * hides the bar, and other values move it.
	 */
	public void updateProgress(int progress, boolean b) {
		if (dialogView != null) {
			if (progress > 0) {
				isProgressShown = false;
				ImageView thumbnail = (ImageView) dialogView.findViewById(R.id.preview_image);
				ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.preview_image_progress);
				thumbnail.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
			
			ProgressLine progressLine = (ProgressLine) dialogView.findViewById(R.id.custom_progress);
			if (progress == 100)
				progressLine.setVisibility(View.GONE);
			else {
				progressLine.setVisibility(View.VISIBLE);
				progressLine.setProgress(progress);		
			}
		}
	}

	/**
	 * Shows the remembered button as installed, disabled and gray only when b is true and the
	 * package file exists; otherwise it is enabled as a download button. Mode 4 checks
	 * suffixes[1], other modes suffixes[11].
	 */
	@Override
	public void onResultSelected(String name, boolean b) {
		if (downloadButton != null) {
			File file;
			if (mode == 4)
				file = new File(label + name + ResourceStrings.suffixes[1]);
			else
				file = new File(label + name + ResourceStrings.suffixes[11]);
			if (file != null) {
				if (b && file.exists()) {
					downloadButton.setEnabled(false);
					downloadButton.setTextColor(Color.GRAY);
					downloadButton.setText(R.string.installed);
				} else {
					downloadButton.setEnabled(true);
					downloadButton.setTextColor(Color.WHITE);
					downloadButton.setText(R.string.download);
				}
			}
		}
	}

	
	/**
	 * 取消下载
	 * 
	 * @param b
	 *            true: 弹出提示消息 false: 不弹出提示消息
	 */
	public void cancelDownload(boolean b) {
		// Runs only while a download is active with a task: flags the task cancelled, closes the
		// dialog, deletes currentItem's partial package file and resets the button through
		// onResultSelected with false.
		if (isDownloading && currentTask != null) {
			if (b)
				Toast.makeText(context, R.string.downloadCancelled,
					Toast.LENGTH_SHORT).show();

			currentTask.setCancelled(true);
			isDownloading = false;
			dismissDialog();
			// 删除未完成的皮肤文件
			String path;
			if (mode == 4)
				path = label + currentItem.name + ResourceStrings.suffixes[1];
			else
				path = label + currentItem.name + ResourceStrings.suffixes[11];
			File f = new File(path);
			if (f.exists())
				f.delete();
			onResultSelected(currentItem.name, false);
		}
	}

	@Override
	public void resetState() {
		super.resetState();
	}

	public final SkinInfo getSelectedItem() {
		return currentItem;
	}
	
	/**
	 * Does nothing when the SD card check fails. Otherwise downloads currentItem.packageId to the
	 * package path as task 10 with progress reports, then sets the download flags before
	 * createItemView reads them.
	 */
	public void startDownload() {
		DeviceInfo.initDirectories(context);
		if (AppState.isSdCardMounted) {
			String url = currentItem.packageId;
			String thePath;
			if (mode == 4)
				thePath = label + currentItem.name + ResourceStrings.suffixes[1];
			else
				thePath = label + currentItem.name + ResourceStrings.suffixes[11];
			currentTask = new FileWriteTask(this, url, thePath, (byte) 10,
					currentItem.name);
			currentTask.setReportProgress(true);
			currentTask.start2();
			
			isDownloading = true;
			isProgressShown = true;
			showDialog(context.getResources().getString(R.string.startDownload), 
					createItemView(), 0, R.string.cancelButton, 0);
		}
	}

	/**
	 * Shows ten rows per page plus one extra row when more remain: 25 items on page 1 give 11 and
	 * set hasMoreItems; on page 3 they give 25 and clear it.
	 */
	@Override
	public int getCount() {
		int ct = 0;
		if (items != null) {
			ct = items.size();
			// 总数大于显示数量时，显示“查看更多”
			if (ct > pageCount * 10) {
				ct = pageCount * 10;
				++ct;
				hasMoreItems = true;
			} else
				hasMoreItems = false;
		}
		return ct;
	}

	/**
	 * Returns the position itself, not the SkinInfo.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reuses convertView and tags the row body and button with the position for onClick; only mode
	 * 4 rows react to body taps and show rating and download count. The extra row from getCount is
	 * drawn like any item, since it exists only when the list is longer.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = ((Activity) context).getLayoutInflater();
		if (convertView == null)
			convertView = li.inflate(R.layout.skin_down_listitem, null);

		LinearLayout master = (LinearLayout) convertView.findViewById(R.id.masterLayout);
		master.getLayoutParams().width = width;
		if (mode == 4) {
			master.setOnClickListener(this);
		}
		master.setTag(Integer.valueOf(position));
		
		SkinInfo theItem = (SkinInfo) items.get(position);		
		ImageView imgThumb = (ImageView) convertView.findViewById(R.id.preview);
		imgThumb.setScaleType(ImageView.ScaleType.FIT_XY);
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
		
		// The thumbnail is the file that checkAndDownloadFiles fetches; without it, a spinner
		// shows while isLoading is set, otherwise a gray placeholder.
		String path = label + theItem.name;
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp != null) {
			imgThumb.getLayoutParams().width = width;
			imgThumb.getLayoutParams().height = dialogWidth;
			progressBar.setVisibility(View.GONE);
			imgThumb.setVisibility(View.VISIBLE);
			imgThumb.setImageBitmap(bmp);
		} else {
			if (isLoading) {
				progressBar.setVisibility(View.VISIBLE);
				// Shifting right by 2 gives a quarter of dialogWidth; 400 gives 100.
				progressBar.getLayoutParams().width = dialogWidth >> 2;
				progressBar.getLayoutParams().height = dialogWidth >> 2;
				imgThumb.setVisibility(View.INVISIBLE);
				imgThumb.getLayoutParams().width = dialogWidth;
				imgThumb.getLayoutParams().height = dialogWidth;
			} else {
				Bitmap b = BitmapFactory.decodeResource(context.getResources(), 
						R.drawable.empty);
				imgThumb.setScaleType(ImageView.ScaleType.CENTER);
				imgThumb.getLayoutParams().width = width;
				imgThumb.getLayoutParams().height = dialogWidth;
				imgThumb.setImageBitmap(b);
				imgThumb.setBackgroundColor(Color.GRAY);
				imgThumb.setVisibility(View.VISIBLE);
			}
		}
		
		TextView textName = (TextView) convertView.findViewById(R.id.title);
		textName.setText(theItem.name);
		textName.setTextColor(Color.WHITE);
		
		if (mode == 4) {
			RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
			ratingBar.setRating(theItem.scale);
			ratingBar.setVisibility(View.VISIBLE);

			TextView download = (TextView) convertView.findViewById(R.id.download);
			download.setText(context.getResources().getString(R.string.downNum) + theItem.count);
			download.setVisibility(View.VISIBLE);
		}
		
		TextView fileSize = (TextView) convertView.findViewById(R.id.fileSize);
		fileSize.setText("大小：" + theItem.version);

		Button downloadButton = (Button) convertView.findViewById(R.id.downButton);
		downloadButton.setOnClickListener(this);
		downloadButton.setTag(Integer.valueOf(position));
		
		// 判断皮肤文件是否已经被下载
		File f;
		// The row shows installed when the package file exists, using the same suffix choice as
		// startDownload.
		if (mode == 4)
			f = new File(label + theItem.name + ResourceStrings.suffixes[1]);
		else
			f = new File(label + theItem.name + ResourceStrings.suffixes[11]);
		if (!f.exists()) {
			downloadButton.setText(R.string.download);
			downloadButton.setEnabled(true);
			downloadButton.setTextColor(Color.WHITE);
		} else {
			downloadButton.setText(R.string.installed);
			downloadButton.setEnabled(false);
			downloadButton.setTextColor(Color.GRAY);
		}
		return convertView;
	}

	/**
	 * Every button dismisses the dialog and releases the click lock. Positive in mode 3 applies
	 * the theme through preferences and a skin refresh. In other modes it restores the default
	 * skin for the default name, or otherwise resets theme and skin, starts a FileCache install
	 * and sets SKIN_INSTALLING. Neutral cancels the download without a toast.
	 */
	@Override
	public final void onClick(DialogInterface d, int which) {
		d.dismiss();
		clickLocked = false;
		switch (which) {
		// 应用所选主题或皮肤
		case DialogInterface.BUTTON_POSITIVE:			
			if (mode == 3) {
				String p = label + currentItem.name;
				
				ThemeClipView.releaseBDT(p);
				
				SharedPreferences sp = context.getSharedPreferences(
						context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
				if (sp != null) {
					if (AppState.usageStore == null)
						AppState.usageStore = new UsageStore();
					AppState.usageStore.setByte(33, 2);
					AppState.usageStore.save(false);
					
					SharedPreferences.Editor e = sp.edit();
					// The theme path goes to selectSavePath, and setting bit 4 of reloadFlags with
					// needsRefresh precedes SkinManager.refresh.
					e.putString("selectSavePath", p);
					e.commit();
					
					AppState.reloadFlags |= 4;
					AppState.needsRefresh = true;
					
					// 刷新皮肤
					SkinManager.refresh();
				}
				break;
			}
			
			String s = context.getString(R.string.defaultSkin);
			if (currentItem.name.equals(s)) {
				activity.restoreDefSkin();

				// 皮肤列表视图刷新
				listView.invalidateViews();
			} else {
				// pending is set before the install starts, so repeated positive clicks do not
				// start a second FileCache.
				if (!pending) {
					pending = true;
					
					((ThemeActivity) context).restoreDefTheme();
					((ThemeActivity) context).restoreDefSkin();
					((ThemeActivity) context).showProgressDialog((byte) 63);
					
					FileCache f = new FileCache(this, mode, currentItem, context);
					f.start();			
					
					// 更改皮肤变更标识
					context.getSharedPreferences(
							context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
								.edit().putBoolean("SKIN_INSTALLING", true).commit();
				}
			}
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			cancelDownload(false);
			break;
		}
	}

	/**
	 * Ignores taps while clickLocked is set; the lock is released only on a failed SD card check
	 * or in the dialog onClick.
	 */
	@Override
	public final void onClick(View v) {
		if (clickLocked)
			return;
		clickLocked = true;
		
		DeviceInfo.initDirectories(context);
		if (!AppState.isSdCardMounted) {
			Toast.makeText(context, context.getResources()
					.getString(R.string.networkUnAvailable), Toast.LENGTH_SHORT)
					.show();
			clickLocked = false;
			return;
		}
		int id = v.getId();
		// The position tag set in getView selects currentItem for both the row body and the
		// button.
		selectedPos = (Integer) v.getTag();
		currentItem = (SkinInfo) items.get(selectedPos);
		switch (id) {
		// 查看详情
		case R.id.masterLayout:
			Button downloadBtn = (Button) ((View) v.getParent()).findViewById(R.id.downButton);
			this.downloadButton = downloadBtn;
			String path = label + currentItem.name + ResourceStrings.suffixes[1];
			File file = new File(path);
			// builtin records whether the suffixes[1] package file exists, whatever the mode.
			currentItem.builtin = file.exists();
			
			((ThemeActivity) context).changeView(true);			
			break;
		// 开始下载
		case R.id.downButton:
			if (!isDownloading) {
				this.downloadButton = (Button) v;
				startDownload();
			}
			break;
		}
	}	
	
	/**
	 * Every task result arrives here. A null or empty result closes both progress dialogs and, for
	 * the catalog, sends message 7. Otherwise code 10 with "true" sends 4, code 40 marks the item
	 * installed and sends 6 with the parsed version, code 34 with "true" queues a refresh, and
	 * code 33 parses the catalog and sends 5.
	 */
	@Override
	public void toUI(int taskName, String[] results) {
		// With a fresh catalog and three missing thumbnails, the catalog result makes
		// finishedCount 1 while taskCount becomes 4, and the third thumbnail result brings both to
		// 4, clearing isLoading.
		if (taskName == 34) {
			++finishedCount;
			if (finishedCount == taskCount)
				isLoading = false;
		} else if (taskName == 33)
			++finishedCount;
		
		boolean failed = (results == null || results.length == 0);
		if (failed) {
			dismissDialog();
			activity.dismissProgress();
			if (taskName == 33) {
				Message msg = Message.obtain();
				msg.what = 7;
				handler.sendMessage(msg);
			}
			return;
		}
		
		Message msg = Message.obtain();
		switch (taskName) {
		case 10:
			if (!failed && results[0].equals("true")) {
				msg.what = 4;
				handler.sendMessage(msg);
			}
			break;
		case 40:
			if (!failed && results[0] != null) {
				// Integer.valueOf throws on non-numeric text.
				int versionCode = Integer.valueOf(results[0]);
				currentItem.installed = true;
				
				msg.what = 6;
				msg.arg1 = versionCode;

				handler.sendMessage(msg);
			}
			break;
		case 34:
			if (!failed && results[0].equals("true")) {
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			}
			break;
		case 33:
			loadStoreData();
			msg.what = 5;
			handler.sendMessage(msg);
			
			// The fetch time is saved only after a successful catalog result, so a failure leaves
			// the old time and the next construction tries again.
			AppState.usageStore.writeLong(prefKey, System.currentTimeMillis());
			AppState.usageStore.save(false);
			break;
		}		
	}
}
