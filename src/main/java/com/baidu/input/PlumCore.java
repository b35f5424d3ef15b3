/*
 * Declares the Java side of a native input engine: apart from the static initializer, every method
 * here is native, so each call crosses into the library loaded when the class is first
 * initialized. Initialization and shutdown (PlInit, PlClose) are protected, so only subclasses or
 * same-package code can open and close the engine, while the query, dictionary, phrase, contact,
 * cell and encoding calls are public. Several methods take caller-supplied arrays or holder
 * objects such as CoreString and CellInfo and return only void or an int, so callers create and
 * size those buffers.
 */
package com.baidu.input;

import android.content.pm.PackageInfo;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.CoreString;

/**
 * Abstract although it declares no abstract methods, so only a subclass can be instantiated; all
 * behavior lives in the native library.
 */
public abstract class PlumCore {

	static {
		// System.load needs an absolute file path, and the name is joined to AppState.dataDir with
		// no separator added, so dataDir must already be set and end with one before this class is
		// first touched; if loading fails, class initialization fails and no native method here
		// can be called.
		System.load(AppState.dataDir + "inputcore");
	}

	public native void GlChangeColor(int[] topColors, int[] layerColors,
			int keyboardHeight);

	public native void GlSetNight(int[] keyColors, int title_month);

	public native void PlCH3Export(String strFilePath, String strExport,
			String strBox);

	public native int PlCellEnable(int item_id, boolean b);

	public native int PlCellGetinfo(CellInfo objects[]);

	public native int PlCellInstall(String filename);

	public native int PlCellUninstall(int item_id);

    public native void PlClean();

	public native int PlCleanCK(int type);

	public native void PlCleanKeyMap();

	protected native boolean PlClose();

	public native boolean PlCtAddRecord(String name, String values[], int pos);

	public native boolean PlCtBeginCreate(String name_box, String names[],
			int number, int mode);

	public native boolean PlCtEndCreate();

	public native String[] PlCtGetContact(String key_event);

	public native void PlDelCi(byte[] buf, int bufLen, int randnume,
			boolean output);

	public native boolean PlEnPull(String word1, int freq);

	public native void PlEncoder(byte s_Code[], boolean bIn);
	
	public native int PlExportCK(String strFilePath, int plExport);

	public native int PlFind(byte[] input, int inputLen, int mode,
			byte[] result);
	
	public native String PlFindFT(String input);

	public native void PlFlush();

	public native int PlGetCi(int howSet, boolean bMustUp);

	public native int[] PlGetCoreInfo();
	public native byte[] PlGetProductVersions(String[] packagenames,
			PackageInfo packageInfo);

	public native int PlGetList(byte[] server, int code2word);

	public native void PlGetListStr(CoreString listString, int row, int posLe);

	public native int PlGetMatchLen();

	public native String PlGetShow(byte show_ins[], int promote);

	public native void PlGetStr(CoreString simpleString, int row, int posLe,
			byte s_dePc[]);

	protected native boolean PlInit(int memory_limit, String[] editcoreUrls,
			int chnHit[], PackageInfo packageInfo);

	public native boolean PlIsSysword(byte p_cKey[], int dwDimension,
			int dwField, boolean bStringType);
	
	public native int PlPhraseExport(String strFilePath, int PhaseInfo);
	public native String PlPhraseGetInfo(int index);
	public native int PlPhraseGPEdit(int index, String strPlPhaseName,
			boolean OverLap, byte Status, byte page_code);
	public native int PlPhraseGPGetCount();
	public native String PlPhraseGPGetInfo(int index);
	public native int PlPhraseImport(String strFilePath);
	public native void PlGetHotLetter(byte[] buffer);
	public native int PlImportCK(String strFilePath, int plImport);
	public native int PlPhraseEdit(int index, int PhaseInfo,
			String strPlPhaseName, String strPlPhaseStr, int isAppendHead,
			byte Status);
	public native int PlPhraseFind(int index);

	public native int[] PlMatchInfo(int index);
	public native byte[] PlMartine(String[] input);

	public native boolean PlPyAdd(String word, int code);

	public native int PlPyFindLe(char[] rime, int maxNum);

	public native int PlPyGetTi(String code);

	public native void PlPyPull(char[] result, int start);
	public native void PlPySetMohu(boolean usingCorrect[]);

	public native void PlRsaEncoder(byte pLoadBuffer[]);
	public native int PlRsaGetBufferNeed(int iLen);
	public native int[] PlSelInfo(int index);
	public native int PlSetSP(String cse_path, boolean after);
	public native void PlSetKeyMap(int wReg, char cNum);
	public native void PlSetStat(byte s_cHave[]);
	public native boolean PlSymCreateFile(String strFilePath[]);
	public native void PlloadPhrase(boolean redo);
	

}
