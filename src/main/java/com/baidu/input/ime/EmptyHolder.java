/*
 * Package-private class with only an empty constructor and no state.
 */
package com.baidu.input.ime;

class EmptyHolder {
  /** 默认构造函数*/
  EmptyHolder() {}
}
