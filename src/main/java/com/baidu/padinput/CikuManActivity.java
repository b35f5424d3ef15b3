/*
 * Lists words from the input engine and lets the user delete one. AppState.cellHeight chooses the
 * source: a nonzero value lists local words for that cell, and zero lists user words. run() reads
 * the words through the engine and fills the list; a confirmed delete calls the engine and then
 * reloads the list through showLoadingDialog, which posts run() again. wordIndexes keeps each
 * shown word's engine index, because empty entries are skipped and list positions can differ from
 * engine positions.
 */
package com.baidu.padinput;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;

import java.util.ArrayList;

/**
 * Display imported words list, allow users to delete them.
 */
public final class CikuManActivity extends ListActivity implements
		DialogInterface.OnClickListener, Runnable {
	/**
	 * Delete confirmation dialog.
	 */
	private AlertDialog optionsDialog;

	/**
	 * Words shown in the list.
	 */
	private ArrayList wordList;

	/**
	 * Engine index of each word in wordList, at the same position.
	 */
	private ArrayList wordIndexes;

	/**
	 * Index of the clicked word.
	 */
	private int selectedIndex;
	/**
	 * True when AppState.cellHeight is nonzero. It selects local words over user words and is
	 * passed to each engine call.
	 */
	private boolean useSystemWord;

	/**
	 * Posts the loading task.
	 */
	private Handler handler;

	/**
	 * Loading dialog shown while the list is read.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Strings loaded from the "ck" table.
	 */
	private String[] strings;

	/**
	 * onStop keeps the screen open only if this is true when it stops; onStart clears it.
	 */
	public boolean launchActivity;

	/**
	 * 显示装载对话框
	 */
	private final void showLoadingDialog() {
		// The dialog is shown before run() is posted, so it gets drawn before the blocking load on
		// the UI thread.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(strings[1]);
		progressDialog.setMessage(strings[0]);
		progressDialog.setCancelable(false);
		progressDialog.show();
		handler.post(this);
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		switch (button) {
		case DialogInterface.BUTTON1:// 确定--删除
			synchronized (AppState.engine) {
				// The engine index comes from wordIndexes, not from the list position. For
				// example, if engine entry 1 is empty, list position 1 maps to engine index 2.
				int engineIndex = ((Integer) wordIndexes.get(selectedIndex)).intValue();
				if (useSystemWord) {// 本地词
					// Local words are deleted by index and cell with no text; user words pass
					// their bytes and length.
					AppState.engine.PlDelCi(null, engineIndex,
							AppState.cellHeight, useSystemWord);
				} else {// 用户词
					String wordTemp = (String) wordList.get(selectedIndex);
					AppState.engine.PlDelCi(wordTemp.getBytes(), engineIndex,
							wordTemp.length(), useSystemWord);
				}
			}
			// 重新读取列表
			showLoadingDialog();
			break;
		case DialogInterface.BUTTON2:// 取消
			break;
		case DialogInterface.BUTTON3:
			// do nothing
			break;
		}
	}

	@Override
	protected final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		if (intent.getIntExtra("key", 0) != 0xBD28) {// 非法启动
			finish();
			return;
		}
		DeviceInfo.initDirectories(this);
		DeviceInfo.initDisplay(getResources());
		// This is fixed for the lifetime of the activity, so every later load and delete uses the
		// same word source.
		useSystemWord = AppState.cellHeight != 0;
		strings = FileUtil.loadStringArray(this, "ck");
		handler = new Handler();
		showLoadingDialog();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		wordList = null;
		if (optionsDialog != null) {
			optionsDialog.dismiss();
			optionsDialog = null;
		}
		handler = null;
		strings = null;
		System.gc();
	}

	@Override
	protected final void onListItemClick(ListView l, View view, int position,
			long id) {
		selectedIndex = position;
		// One dialog is built on the first click and reused afterwards; only its title changes per
		// word.
		if (optionsDialog == null) {
			optionsDialog = new AlertDialog.Builder(this).setPositiveButton(
					R.string.common_delete, this).setNegativeButton(
					R.string.common_cancel, this).create();
		}
		boolean isSysWord = false;
		int engineIndex = ((Integer) wordIndexes.get(selectedIndex)).intValue();
		// 本地词
		if (useSystemWord) {
			isSysWord = AppState.engine.PlIsSysword(null, engineIndex,
					AppState.cellHeight, useSystemWord);
		} else {// 用户词
			String wordTemp = (String) wordList.get(selectedIndex);
			isSysWord = AppState.engine.PlIsSysword(wordTemp.getBytes(),
					engineIndex, wordTemp.length(), useSystemWord);
		}
		// The title depends on whether the engine reports the clicked word as a system word.
		optionsDialog.setTitle(isSysWord ? R.string.error_failed
				: R.string.error_fatal);

		optionsDialog.show();
	}

	/**
	 * finish when open another activity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		launchActivity = false;
	}

	/**
	 * finish when open another activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The screen closes whenever it is hidden, unless launchActivity was set beforehand.
		if (!launchActivity) {
			finish();
		} else {
			launchActivity = false;
		}
	}

	@Override
	public final void run() {
		int iNum;
		String wordTemp;
		// The lists are rebuilt from scratch on each load, so a reload after a delete drops the
		// removed word.
		wordList = new ArrayList();
		wordIndexes = new ArrayList();
		byte[] indexs = new byte[1];
		// The engine reads the list type as 1 for local words and 2 for user words.
		int iSys = useSystemWord ? 1 : 2;
		synchronized (AppState.engine) {
			// The count is read under the engine lock; the per-word reads that follow are not
			// inside it.
			iNum = AppState.engine.PlGetCi(AppState.cellHeight,
					useSystemWord);
		}
		CoreString coreString = new CoreString();
		for (int i = 0; i < iNum; i++) {
			AppState.engine.PlGetStr(coreString, i, iSys, indexs);
			wordTemp = coreString.value;
			// Empty or null words are skipped and their engine indexes are not recorded.
			if (wordTemp != null && wordTemp.length() > 0) {
				wordList.add(wordTemp);
				wordIndexes.add(Integer.valueOf(i));
			}
		}
		// 刷新列表，从wordList中读取
		setListAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, wordList));
		// 隐藏装载画面
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
