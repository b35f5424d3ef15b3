package com.baidu.input.ime;

/** 最近词库中查找结果（临时对象）*/
class LookupResult {
  /** 词条在列表中的位置*/
  int index;
  /** 对应词条*/
  RecentEntry entry;
}
