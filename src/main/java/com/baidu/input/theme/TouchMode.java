/*
 * Touch gesture states: none, move and grow.
 */
package com.baidu.input.theme;

enum TouchMode {
	None,
	Move,
	Grow,
}
