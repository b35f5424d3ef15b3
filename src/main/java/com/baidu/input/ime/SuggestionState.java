/*
 * Bundles display flags for the candidate area. Five private flags are set through setFlag and
 * read through hasAnyFlag or hasFlag4. applySuggestion decides whether a skin configuration is
 * published to AppState.
 */
package com.baidu.input.ime;

import com.baidu.ImeSkinConfig;
import com.baidu.input.pub.AppState;

/**
 * 候选词状态
 */
public final class SuggestionState {
  private boolean flag1;
  private boolean flag2;
  private boolean flag3;
  private boolean flag4;
  private boolean flag5;
  public int index = 0;
  public boolean ready = false;
  public short cursor;
  public byte mode, anchor, layer;
  public boolean hasSelection;
  public boolean canUndo, canRedo;
  public boolean hasTail;
  public boolean active;
  public boolean loading;
  public boolean visible;
  public boolean halfWidth, fullWidth;
  public boolean hasCandidates, ctrlOn, altOn, shiftOn;
  public boolean locked;
  public boolean hasPrefix;
  public boolean handwriting, hasHint, candidateFixed, needsRefresh;
  public boolean softInputOn, softInputAllowed, listCompact, menuAllowed;
  public boolean frozen, hidden, trailShowing, touchLocked;
  public int listRowCount, keyboardKind, keymapIndex, keymapType, layoutType;
  
  /** 设置单个标志（1-5），10为同时设置全部标志*/
  public final void setFlag(byte code, boolean flag) {
	  // Codes other than 1 to 5 and 10 are ignored; 10 sets all five flags at once.
	  switch (code) {
	case 1:
		this.flag1 = flag;
		break;
	case 2:
		this.flag2 = flag;
		break;
	case 3:
		this.flag3 = flag;
		break;
	case 4:
		this.flag4 = flag;
		break;
	case 5:
		this.flag5 = flag;
		break;
	case 10:
		this.flag1 = flag;
		flag2 = flag;
		flag3 = flag;
		flag4 = flag;
		flag5 = flag;
		break;
	}
  }

  public final void applySuggestion(ImeSkinConfig skinConfig) {
	  // A null config clears both flags, so the check below publishes null and never reads the
	  // config.
	  if(skinConfig == null) {
		  hasCandidates = ctrlOn = false;
	  }
	  else {
		  // Hints count only when the skin has a hint id or an id list and showHint is on; a bar
		  // id above 0 turns ctrlOn on.
		  hasCandidates = skinConfig.skin.hintId > 0 || skinConfig.skin.hintIds != null;
		  hasCandidates &= ImeSettings.showHint;
		  ctrlOn = skinConfig.skin.barId > 0;
	  }
	  
	  // The config is published only when hints or a bar are shown, and only then is hasTail
	  // updated, set true for config type 0.
	  if(!hasCandidates && !ctrlOn) {
		  AppState.imeSkinConfig = null;
	  }
	  else {
		  hasTail = skinConfig.type == 0;
		  AppState.imeSkinConfig = skinConfig;
	  }
  }
  
  public final boolean hasAnyFlag() {
	return this.flag1 || this.flag2 || this.flag3 || this.flag4 || this.flag5;
  }
  
  public final boolean hasFlag4() {
	return this.flag4;
  }
}
