/*
 * A square theme thumbnail view, plus static state shared by all instances: a bitmap cache indexed
 * by view id, the selected-mark icon, and mBdtPath, the list of package thumbnail paths. Ids 0 and
 * 1 are built-in images from resources. Ids from 2 up map in order to mBdtPath entries, so
 * getSelectIndex and getImgBySaveId both rely on the offset of 2. unzipBDT fills mBdtPath and must
 * run before views with ids above 1 load their images. releaseRes and clearBDTList drop the shared
 * state.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.ZipEntryReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class ThemeClipView extends View {
	/**
	 * A shared cache created on first use with maxThemes slots. The slot index equals the view id.
	 */
	private static Bitmap[] themeBitmaps;
	private boolean selected;
	private int saveId=0;
	private String savePath;
	private static Bitmap selectedIcon;
	private int padding;
	/**
	 * Static, so the most recently constructed view sets the cache size for every instance.
	 */
	private static byte maxThemes;
	/**
	 * Thumbnail file paths of theme packages, ordered newest first by unzipBDT.
	 */
	public static ArrayList mBdtPath;

	public ThemeClipView(Context context,AttributeSet attrs,int maxThemes,int padding) {
		super(context, attrs);
		this.padding=padding;
		this.maxThemes=(byte)maxThemes;
		// Decoded again each time a view is constructed, and shared by all views.
		selectedIcon=BitmapFactory.decodeResource(context.getResources(),R.drawable.theme_selected);
		setBackgroundResource(R.drawable.theme_apply);
		setFocusable(true);
		setClickable(true);
	}
	
	/**
	 * 获取文件修改时间
	 * 
	 * @param path
	 *            文件路径
	 * @return 修改时间，文件不存在时为0
	 */
	private static long getFileModified(String path) {
		File file = new File(path);
		if ((file == null) || (!file.exists())) {
			return 0;
		}
		return file.lastModified();
	}
	
	/**
	 * 主题自定义图片缓存清除
	 */
	public static final void cleanCustImg() {
		if (themeBitmaps != null) {
			// Only slot 1, which is decoded from theme_cust, is freed; getImgBySaveId decodes it
			// again on the next request.
			if (themeBitmaps[1] != null) {
				themeBitmaps[1].recycle();
				themeBitmaps[1] = null;
			}
		}
	}

	/**
	 * 清除BDT主题列表中缓存
	 */
	public static final void clearBDTList() {
		if (mBdtPath != null) {
			mBdtPath.clear();
			mBdtPath = null;
		}
	}

	/**
	 * 获取BDT主题数量
	 */
	public static final int getBDTCount() {
		return mBdtPath != null ? mBdtPath.size() : 0;
	}

	public static final byte getSelectIndex(String path) {
		// The fixed path under dataDir maps to index 1. This comparison runs before the null
		// check, so path must not be null.
		if (path.equals(new StringBuilder().append(AppState.dataDir).append(ResourceStrings.mainLabels[29]).toString())) {
			return 1;
		}
		// List position p maps to index p + 2, so the third path returns 4. A missing list or no
		// match returns 0.
		int i = 2;
		if ((mBdtPath != null) && (path != null)) {
			Iterator iterator = mBdtPath.iterator();
			while (true) {
				if ((iterator == null) || (!iterator.hasNext())){
					return 0;
				}
				String str = (String) iterator.next();
				if ((str != null) && (str.equals(path))){
					return (byte) i;
				}
				i += 1;
			}
		}
		return 0;
	}

	/**
	 * 获取主题数量
	 */
	public static final int getThemeCount() {
		return themeBitmaps != null ? themeBitmaps.length : 0;
	}

	/**
	 * 解压主题资源
	 * 
	 * @param path
	 *            主题包路径
	 */
	public static final void releaseBDT(String path) {
		// Reads the package file whose name is path followed by the package suffix.
		byte[] bdtFile = FileUtil.readFile(new StringBuilder().append(path).append(
				ResourceStrings.suffixes[11]).toString(), false);
		if (bdtFile != null) {
			ZipEntryReader zip = new ZipEntryReader();
			zip.inputStream = new ByteArrayInputStream(bdtFile);
			zip.openZip();
			// Entries are written under a fixed folder in dataDir, which is created if it does not
			// exist.
			String savePath = AppState.dataDir + ResourceStrings.mainLabels[31];
			File dataSd = new File(savePath);
			if (!dataSd.exists())
				dataSd.mkdir();
			// An exception stops extraction at that entry. Files already written are kept, and the
			// reader is still released afterwards.
			try {
				for (String imgPath = zip.readNextEntry(); imgPath != null; imgPath = zip
						.readNextEntry()) {
					// Entries whose names resolve outside that folder, for example through ..
					// segments, are skipped.
					if (!isWithinDir(dataSd, savePath + imgPath)) {
						continue;
					}
					FileUtil.writeFile(savePath + imgPath,
							zip.bytes);
				}
			} catch (Exception e) {
			}
			zip.release();
		}
	}
	
	/**
	 * 判断目标路径是否位于指定目录之内
	 */
	private static boolean isWithinDir(File dir, String targetPath) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /a/bc from matching the prefix /a/b.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(targetPath).getCanonicalPath().startsWith(base);
	}

	/**
	 * 释放主题图片内存
	 */
	public static final void releaseRes() {
		if (themeBitmaps != null) {
			// The loop bound is the static maxThemes, the same length used when the cache is
			// allocated.
			for (int i = 0; i < maxThemes; i++) {
				if (themeBitmaps[i] != null) {
					themeBitmaps[i].recycle();
					themeBitmaps[i] = null;
				}
			}
			themeBitmaps = null;
		}
	}

	/**
	 * 加载BDT主题列表
	 * 
	 * @return 主题包个数
	 */
	public static final int unzipBDT() {
		// Always starts from a fresh list, so paths from an earlier scan are dropped.
		if (mBdtPath != null) {
			mBdtPath.clear();
			mBdtPath = null;
		}
		mBdtPath = new ArrayList();
        File SD = new File(ResourceStrings.mainLabels[8]+ResourceStrings.mainLabels[31]);
        // list() returns null when the folder is missing or cannot be read, and the count then
        // stays 0.
        String[] bdtlist = SD.list();
		int t = 0;
        if(bdtlist!= null){
        	long[] times = new long[bdtlist.length + 1];
        	int varCounter = 0;
        	for (int i = 0; i < bdtlist.length; ++i) {
        		String imgPath;
        		// Only names ending in the package suffix are counted. imgPath is the package path
        		// without that suffix, and the thumbnail is written there.
        		if (!bdtlist[i].endsWith(ResourceStrings.suffixes[11])) {
        			continue;
        		}
        		imgPath = ResourceStrings.mainLabels[8] + ResourceStrings.mainLabels[31] +
        			bdtlist[i].substring(0, bdtlist[i].length() - ResourceStrings.suffixes[11].length());
        		// t counts every matching package, including ones that cannot be read, so it can
        		// exceed the size of mBdtPath.
        		t++;
        		byte[] bdtdata = FileUtil.readFile(ResourceStrings.mainLabels[8]+ResourceStrings.mainLabels[31]+bdtlist[i], false);//加载ZIP文件
        		if (bdtdata != null) {
        			ZipEntryReader zin = new ZipEntryReader();
        			zin.inputStream = new ByteArrayInputStream(bdtdata);
        			if (zin.openZip()) {
        				try {
        					String pathInner = zin.readNextEntry();//循环读取文件包中的每一个文件名
        					while (pathInner != null) {
        						// Only the entry named by mainLabels[34] is saved, as the
        						// thumbnail.
        						if (pathInner.equals(ResourceStrings.mainLabels[34])) {
        							FileUtil.writeFile(imgPath,
        									zin.bytes); //匹配的条目保存为缩略图
        						}
        						pathInner = zin.readNextEntry();
        					}
        				} catch (IOException e) {
        				}
        			}
        			// times[0] holds the new package's modification time. times[1..varCounter]
        			// mirror mBdtPath's order, newest first.
        			times[0] = getFileModified(ResourceStrings.mainLabels[8]+ResourceStrings.mainLabels[31]+bdtlist[i]);
        			// 按修改时间从新到旧插入列表
        			int j;
        			// Finds the first entry j that is older and shifts the later times one place
        			// right. Because the comparison is strict, ties keep scan order. For example,
        			// with times 30,10 and a new 20: j is 1, the shift gives 30,10,10, then
        			// times[2] becomes 20 and the path is inserted at position 1.
        			for (j = 0; j < varCounter ;++j) {
        				if (times[0] > times[j + 1]) {
        					int l = varCounter + 1;
        					while (l >= j + 2) {
        						times[l] = times[l - 1];
        						l--;
        					}
        					break;
        				}
        			}
        			if ((j == varCounter) && (j + 1 < bdtlist.length)) {
        				times[(j + 2)] = times[(j + 1)];
        			}
        			// If no older entry was found, j equals varCounter and the time and path go at
        			// the end.
        			times[(j + 1)] = times[0];
        			mBdtPath.add(j, imgPath);
        			varCounter++;
        		}
        	}
        }
		return t;
	}

	/**
	 * 获得主题Icon
	 * 
	 * @return Bitmap
	 */
	public final Bitmap getImgBySaveId() {
		// The cache is created on the first request, sized by maxThemes.
		if (themeBitmaps == null) {
			themeBitmaps = new Bitmap[maxThemes];
		}
		// The view's id picks both the cache slot and the image source, so it must be below
		// maxThemes.
		saveId=this.getId();
		if (themeBitmaps[saveId] == null) {
			byte[] inner = null;
			if (saveId == 0) {
				themeBitmaps[saveId] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.theme_bg);
			} else if (saveId == 1) {
				themeBitmaps[saveId] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.theme_cust);
			} else {
				if (saveId < 1) {
					inner = FileUtil.readAsset(getContext(), new StringBuilder().append(
							ResourceStrings.mainLabels[31]).append('d').append(saveId)
							.append(ResourceStrings.suffixes[4]).toString());
				} else {
					// For ids above 1, the image is read from the file at mBdtPath[id - 2].
					int i = saveId - 1 - 1;
					inner = FileUtil.readFile(new StringBuilder().append(
							(String) mBdtPath.get(i)).toString(), false);
				}
			}
			// If the data is missing or cannot be decoded, the slot stays null and onDraw falls
			// back to slot 0.
			if (inner != null) {
				themeBitmaps[saveId] = BitmapFactory.decodeByteArray(inner, 0, inner.length);
			}
		}
		// savePath is set only for package ids inside the current list.
		if ((saveId > 1) && (saveId - 1 - 1 < mBdtPath.size())) {
			savePath = (String) mBdtPath.get(saveId - 1 - 1);
		}
		return themeBitmaps[saveId];
	}

	public final String getPath() {
		return savePath;
	}

	public final int getSaveId() {
		return saveId;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = null;
		Rect rectsrc = null;
		int w = getWidth();
		// Draws into a square the size of the view's width, inset by padding on each side; the
		// view height is not used.
		rect = new Rect(padding, padding, w - padding, w - padding);
		Paint paint=new Paint();
		paint.setDither(true);
		// A null slot falls back to slot 0, which must already be loaded.
		if(themeBitmaps[saveId]==null){
			rectsrc = new Rect(0, 0, themeBitmaps[0].getWidth(), themeBitmaps[0].getHeight());
			canvas.drawBitmap(themeBitmaps[0], rectsrc, rect, paint);
		}else{
			rectsrc = new Rect(0, 0, themeBitmaps[saveId].getWidth(), themeBitmaps[saveId].getHeight());
			canvas.drawBitmap(themeBitmaps[saveId], rectsrc, rect, paint);
		}
		if (selected) {
			// The selected mark is drawn at its natural size in the bottom-right corner of that
			// square.
			rect = new Rect(w-selectedIcon.getWidth(), w-selectedIcon.getHeight(), w, w);
			canvas.drawBitmap(selectedIcon, null, rect, null);
		}
	}

	/**
	 * Triggers a redraw so the mark appears or disappears.
	 */
	public void updateSelectIcon(boolean b) {
		selected=b;
		invalidate();
	}
}
