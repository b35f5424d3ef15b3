/*
 * Lets a listener receive a message string through onReceive.
 */
package com.baidu;

public interface ReceiveCallback
{
  public abstract void onReceive(String message);
}
