package com.baidu.input.ime;

/** 最近词库词条*/
class RecentEntry {
  /** 最近词汇*/
  String word;
  /** 词频（录入次数）*/
  short count;
  /** 排名*/
  short rank;
}
