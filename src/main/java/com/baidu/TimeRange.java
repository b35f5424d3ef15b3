/*
 * Plain holder of a timestamp and four int positions, with no behavior of its own.
 */
package com.baidu;

public class TimeRange {
    long timestamp;
    int start;
    int end;
    int length;
    int offset;
}
