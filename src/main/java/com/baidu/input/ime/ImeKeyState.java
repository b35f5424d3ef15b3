/*
 * Tracks the active keyboard layout as a byte key code, and methods such as isPassable and
 * canShowMenu test its high nibble (group). handleKey maps a hardware keyboard state value to a
 * key code and mode, and saves the earlier code through saveLastKey. switchKey and setKey record
 * the change, and commit pushes the resulting input mode to AppState.engine. Several methods read
 * and write the shared AppState.keyEnabled array, so their results depend on that global state as
 * well as on this object's fields.
 */
package com.baidu.input.ime;

import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;

/**
 * 键盘状态
 */
public final class ImeKeyState {
  /** 输入法服务*/
  private ImeService service;
  public boolean enabled = false;
  /** 键盘模式（1或2）*/
  public byte mode;
  /** 键盘组（键盘码的高四位）*/
  public int group;
  public byte subMode;
  /** 当前键盘码*/
  public byte keyCode;
  /** 切换前的键盘码*/
  public byte lastCode;
  /** 上一次保存的键盘码*/
  public byte prevKey;
  public byte sideKey;
  public boolean locked;
  public boolean suspended;
  public byte groupHint;
  
  public boolean flag;

  /**
   * 当前硬件键盘状态
   * @param svc 输入法服务
   */
  public ImeKeyState(ImeService svc) {
    service = svc;
    // Starts on code 33 (group 0x20), with the same value saved as prevKey, and mode 2.
    setKey((byte) 33);
    prevKey = 33;
    mode = 2;
  }

  /**
   * 按键组
   * @param key 键盘状态值
   * @return 键盘码
   */
  public static byte toGroup(byte key) {
    // Returns 1 for state values 1, 2, 4, 10 and 12 and 2 for every other value, so toGroup(3) is
    // 2.
    int tmp = 2;
    switch ((int) key) {
    case 1:
    case 2:
    case 4:
    case 10:
    case 12:
      tmp = 1;
      break;
    default:
      break;
    }
    return (byte) tmp;
  }

  /**
   * 组合键码
   * @param key 键盘状态值
   * @return 组合键码
   */
  public static byte toCode(byte key) {
    // Maps a state value to the same key code handleKey would set, defaulting to 33; 2 and 3 both
    // give 35, and 15 gives 52.
    int tmp = 33;
    switch ((int) key) {
    case 1:
      tmp = 34;
      break;
    case 2:
    case 3:
      tmp = 35;
      break;
    case 4:
    case 6:
      tmp = 17;
      break;
    case 12:
      tmp = 37;
      break;
    case 13:
      tmp = 36;
      break;
    case 15:
      tmp = 52;
      break;
    default:
      break;
    }
    return (byte) tmp;
  }

  /**
   * 是否为普通输入模式
   * @return true普通输入模式；false特殊输入模式
   */
  public final boolean isNormal() {
    // Code 33 is normal, 35 is normal unless AppState.symbolLocked is set, and every other code is
    // special.
    boolean normal = true;
    switch ((int) keyCode) {
    case 33:
      break;
    case 35:
      if (AppState.symbolLocked)
        return false;
      break;
    default:
      normal = false;
    }
    return normal;
  }

  /**
   * 是否为特殊输入模式
   * @return true特殊输入模式；false普通模式
   */
  public final boolean isSpecialMode() {
    boolean special = true;
    // Only code 0x21 (33, group 0x20) can be special; at zoomLevel 2 it also needs
    // hardKeyboardType 2, and at other zoom levels it needs mode 2.
    if (group == 0x20 && keyCode == 0x21) {
      if (AppState.zoomLevel == 2) {
        if (AppState.hardKeyboardType != 2)
          return false;
      } else if (mode != 2)
        return false;
    } else
      special = false;
    return special;
  }

  /**
   * Requires the state to be unlocked, keyEnabled[4] to be unset, a group other than 0x30, and
   * more than one keymap.
   */
  public final boolean canShowMenu() {
    return !locked && !AppState.keyEnabled[4] && group != 0x30 && KeymapCycle.getKeyCount() > 1;
  }

  /**
   * 是否通行
   * @return true通行false不通行
   */
  public final boolean isPassable() {
    boolean pass = true;
    if (locked || AppState.keyEnabled[4])
      return false;
    // Group 0x10 passes and group 0x30 never does; any other group passes only for codes 33, 35,
    // 36 and 37.
    switch (group) {
    case 0x10:
      break;
    case 0x30:
      pass = false;
      break;
    default:
      switch ((int) keyCode) {
      case 33:
      case 35:
      case 36:
      case 37:
        break;
      default:
        pass = false;
      }
      break;
    }
    return pass;
  }

  public final byte getPrevKey() {
    return prevKey;
  }
  public final void saveLastKey() {
    // Codes 17 and 18 are never saved, so prevKey keeps the last code that was neither of them.
    if (keyCode != 17 && keyCode != 18)
      prevKey = keyCode;
  }

  /**
   * 切换键盘
   * @param keytype 键盘码
   */
  public final void switchKey(byte keytype) {
    // lastCode is not overwritten while group 0x30 is active, so leaving that group keeps the code
    // from before it.
    if (group != 0x30)
      lastCode = keyCode;
    locked = false;
    setKey(keytype);
  }

  /**
   * 设置键盘码
   * @param keytype
   */
  public final void setKey(byte keytype) {
    // group is the high nibble: 52 (0x34) gives 0x30, 33 gives 0x20, and 17 gives 0x10.
    group = keytype & 0xF0;
    switch ((int) keytype) {
    case 36:
      groupHint = 2;
      break;
    case 37:
      groupHint = 1;
      break;
    default:
      // groupHint 3 applies only to groups below 0x30 while keyWriteMode is on; setting code 17
      // also clears keyEnabled[2].
      if (ImeSettings.keyWriteMode && group < 0x30)
        groupHint = 3;
      else
        groupHint = 0;
      if (keytype == 17)
        AppState.keyEnabled[2] = false;
      break;
    }
    keyCode = keytype;
  }

  /**
   * 按键盘类型切换键盘及模式
   * @param keytype
   */
  public final void handleKey(byte keytype) {
    switch ((int) keytype) {
    case 1:
      setKey((byte) 34);
      mode = 1;
      saveLastKey();
      lastCode = 0;
      break;
    case 2:
      setKey((byte) 35);
      mode = 1;
      saveLastKey();
      lastCode = 0;
      break;
    case 3:
      setKey((byte) 35);
      mode = 2;
      saveLastKey();
      lastCode = 0;
      break;
    case 4:
      // Cases 4 and 6 commit before switching to 17, so commit still sees the earlier keyCode;
      // saveLastKey is not called, so prevKey stays as it was.
      AppState.keyEnabled[3] = subMode == 1;
      commit(service.keymapController);
      setKey((byte) 17);
      mode = 1;
      break;
    case 6:
      AppState.keyEnabled[3] = subMode == 1;
      commit(service.keymapController);
      setKey((byte) 17);
      mode = 2;
      break;
    case 10:
      setKey((byte) 33);
      mode = 1;
      saveLastKey();
      lastCode = 0;
      break;
    case 11:
      setKey((byte) 33);
      mode = 2;
      saveLastKey();
      lastCode = 0;
      break;
    case 12:
      setKey((byte) 37);
      saveLastKey();
      lastCode = 0;
      mode = 1;
      break;
    case 13:
      setKey((byte) 36);
      saveLastKey();
      lastCode = 0;
      mode = 1;
      break;
    case 15:
      // Case 15 goes through switchKey, so unlike the other cases it records lastCode and clears
      // locked, and it leaves mode and prevKey untouched.
      switchKey((byte) 52);
      break;
    default:
      break;
    }
  }

  /**
   * 根据当前状态设置核心的输入模式
   * @param keyHandler
   */
  public final void commit(KeyHandler keyHandler) {
    int flag = 1;

    // The mode stays 1 when keyEnabled[1] is set. Otherwise code 18 gives 2 if keyEnabled[2] is
    // set, or keeps 1 and sets keyEnabled[1]; any other code gives 0.
    if (!AppState.keyEnabled[1]) {
      if (keyCode == 18) {
        if (AppState.keyEnabled[2])
          flag = 2;
        else
          AppState.keyEnabled[1] = true;
      } else
        flag = 0;
    }
    AppState.inputMode = (byte) flag;
    // AppState.engine must already exist here, because it is used without a null check.
    AppState.engine.setStatus((byte) flag, false, isSpecialMode());
    // The status icon is refreshed only at zoomLevel 2.
    if (AppState.zoomLevel == 2)
      keyHandler.updateStatusIcon();
  }

  public final boolean isBusy() {
    return locked || suspended;
  }
}
