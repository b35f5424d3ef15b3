/*
 * Holds one candidate's fields as public mutable state; clear readies an item for reuse, setCode
 * tags a code, and copyFrom duplicates another item without touching locked.
 */
package com.baidu.input.ime;

/**
 * 候选词条目，封装候选词条
 */
public final class CandidateItem {
  /** 文字种类*/
  public short kind;
  /** 编码*/
  public int code;
  /** 是否选中了编码*/
  public boolean selected;
  public boolean dirty;
  public byte state;
  public boolean locked;
  /** 位置*/
  public int position;
  /** 若对应文字为字符串，则此成员非空*/
  public String text;
  
  /** 将对应的编码清空*/
  public final void clear() {
    code = kind = 0;
    selected = false;
    // state is reset to 2 rather than 0, and dirty is left as it was.
    state = 2;
    locked = false;
    position = 0;
    text = null;
  }
  
  /** 设置此编码（高位加0xf标记）*/
  public final void setCode(int c) {
    // The OR sets bits 16 to 19, so setCode(0x41) stores 0xf0041.
    code = (int) (0xf0000 | c);
    selected = false;
  }

  /** 复制另一条目（locked不复制，dirty清除）*/
  public final void copyFrom(CandidateItem c) {
	  this.kind = c.kind;
	  this.code = c.code;
	  this.selected = c.selected;
	  this.dirty = false;
	  this.state = c.state;
	  this.position = c.position;
	  this.text = c.text;
  }
}
