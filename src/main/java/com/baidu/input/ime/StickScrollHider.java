/*
 * Runnable that turns off the host view's stick scroll bar and asks for a redraw, which
 * postInvalidate allows from any thread.
 */
package com.baidu.input.ime;

/** 隐藏视图的粘滞滚动条并刷新视图*/
class StickScrollHider implements Runnable {
  /** 宿主视图*/
  final AbsSoftView view;
  
  /** 设置不显示滚动条并刷新*/
  @Override
  public final void run() {
    view.setNeedStickScrollBar(false);
    view.postInvalidate();
  }
  
  /** 构造函数，记录宿主视图*/
  StickScrollHider(AbsSoftView view) {
    this.view = view;
  }
}
