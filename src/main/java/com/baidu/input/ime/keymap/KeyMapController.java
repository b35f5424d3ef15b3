/*
 * Turns touches on one soft keyboard into key events and draws that keyboard. The constructor
 * selects a keyboard type and copies its layout, keys and configs from SkinManager, and
 * attachKeyboard then prepares the candidate views and resets touch state; touch handlers ignore
 * input until it has run. Press, move and release route each touch to a gesture panel, a slide
 * area, a handwriting trail or key picking. Key picking feeds pickNearestKey, then
 * commitActiveKey, then prepareKeyEvent, which fill the shared currentKey; on release that key is
 * copied to keyOutput. bindService must run first because currentKey, keyOutput and the other
 * static links are used without null checks, and the static touch coordinates are shared by every
 * instance.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.KeyboardConfig;
import com.baidu.LayoutConfig;
import com.baidu.ViewLayout;
import com.baidu.ImeSkinConfig;
import com.baidu.NowMap;
import com.baidu.BarSkinConfig;
import com.baidu.SkinManager;
import com.baidu.Sprite;
import com.baidu.KeyPainter;
import com.baidu.input.ime.DrawingView;
import com.baidu.input.ime.KeyHandler;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.CandidateView2;
import com.baidu.input.ime.CompositionEngine;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.CandidateItem;
import com.baidu.input.ime.SuggestionState;
import com.baidu.input.ime.cand.RowCandler;
import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.ime.cand.CandidateFixedView;
import com.baidu.input.ime.editor.TaggedStringStore;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.ImeService;

/**
 * Static fields are shared by every keyboard instance, while instance fields hold the skin data of
 * the one keyboard type copied in by loadSkinResources.
 */
public class KeyMapController {
	/**
	 * Cleared by resetHotLetters and resetKeyMap.
	 */
	public static boolean keyMapLoaded = false;

	public static ImeKeyState imeConfig = null;
	public static SuggestionState inputState = null;
	public static KeyHandler keyboardMgr = null;
	public static CompositionEngine inputSession = null;

	/**
	 * After bindService this is the same object as keyboardMgr.lastItem; prepareKeyEvent fills it
	 * while a finger is down.
	 */
	public static CandidateItem currentKey = null;// 当前按下的键
	/**
	 * After bindService this is keyboardMgr.currentItem; it receives the released key or the code
	 * of a fast horizontal swipe.
	 */
	public static CandidateItem keyOutput = null;

	public LayoutConfig keyboardLayout = null;
	public ViewLayout editorState = null;
	public KeyboardConfig candidateStyle = null;
	private ImeSkinConfig keyBindings = null;
	protected BarSkinConfig extraConfig = null;
	public NowMap skinData = null;
	public String[] candidateWords = null;
	public String[] candidateHints = null;
	/**
	 * Index into SkinManager.instances for this keyboard.
	 */
	protected byte keyboardType;// 当前键盘类型
	/**
	 * A 1-based index into keys, where 0 means no key; every key loop runs from keyCount down to
	 * 1, so keys[0] is never visited.
	 */
	public short activeKeyIndex;// 记录当前按下的键
	private short keyCount;// 当前键盘按钮数目
	/**
	 * Index into subKeys; 0 means the main key in keys is used.
	 */
	private short subKeyIndex;// 记录当前按下的子键

	public KeyPainter keys[] = null;// 键盘上所有的按键
	public KeyPainter subKeys[] = null;// 键盘上所有的子键
	protected Bitmap background = null;// 键盘背景
	
	public CandidateView2 gestureRecognizer = null;
	
	public int popupAnchorX, popupAnchorY;
	public static boolean gestureDone;
	public static short gestureKey;
	protected boolean capsEnabled;

	public com.baidu.input.ime.cand.CandidateView2 candidateList = null;
	public boolean lockedMode;
	/**
	 * The state value written onto the picked key; pickNearestKey resets keys that still hold it
	 * before it chooses again.
	 */
	public int highlightToken;

	/**
	 * Holds 27 heat flags: slots 0-25 for letters 'a' to 'z' and slot 26 for the apostrophe key.
	 * pickNearestKey uses 0, 2 and 3 to resize letter hit boxes, and drawKeys uses each value to
	 * pick a hot-key drawing.
	 */
	protected static byte[] letterHotFlags;
	/**
	 * Sampled from the background by applyMode(3) and passed to drawSubKeys for hot-key drawing.
	 */
	protected static int pixelColor;
	public boolean letterMapEnabled;

	/**
	 * Static, so every instance shares them: touchX/touchY hold the latest point and downX/downY
	 * hold the press point.
	 */
	private static int touchX, touchY, downX, downY;
	private Rect visibleRect;
	public static Rect touchRect;
	private boolean keyMapReady;
	public boolean inGestureArea, inSlideArea;
	/**
	 * Half the side of the square touchRect and the tap tolerance; attachKeyboard sets it to
	 * AppState.cornerRadius.
	 */
	private static byte touchSlop;
	protected int lineCount;
	private int moveCount;// 按下后累计的移动量
	private long downTime;
	private long prevEventTime, lastEventTime;
	public DrawingView trailView;
	/**
	 * Per-digit flags for digits 0-9, filled once from a symbol file in attachKeyboard and read by
	 * prepareKeyEvent's quick-digit path.
	 */
	private static boolean[] digitKeysMain, digitKeysAlt;
	protected boolean letterKeyMode;

	/**
	 * 绑定输入法服务中的共享状态
	 */
	public static final void bindService(ImeService inputSerivce) {
		// The service fields cross over by name: imeConfig takes the service's inputState and
		// inputState takes its keyState.
		imeConfig = inputSerivce.inputState;
		inputState = inputSerivce.keyState;
		keyboardMgr = inputSerivce.keymapController;
		inputSession = ImeService.settingsManager;
		currentKey = keyboardMgr.lastItem;
		keyOutput = keyboardMgr.currentItem;
	}

	public static final void refreshHotLetters(String input) {
		// The engine writes per-letter heat into letterHotFlags. Outside shuangPin mode, slot 26
		// (the apostrophe, which only drawKeys reads) is forced to 1.
		AppState.engine.PlGetHotLetter(letterHotFlags);
		if (!ImeSettings.shuangPinMode)
			letterHotFlags[26] = 1;
	}

	protected KeyMapController() {

	}

	// /////////////////////////////////////////////////////////////////
	// 构造函数 Constructor
	// /////////////////////////////////////////////////////////////////
	public KeyMapController(byte keyType) {
		// Type 16 is remapped to slot 14, and the cached skin in slot 14 is reset and dropped so
		// that setInstance builds a fresh one.
		switch (keyType) {
		case 16:
			keyType = 14;
			if (SkinManager.instances[keyType] != null) {
				SkinManager.instances[keyType].reset();
				SkinManager.instances[keyType] = null;
			}
			break;
		default:
			break;
		}
		keyboardType = keyType;
		// setInstance must come before loadSkinResources, which reads
		// SkinManager.instances[keyboardType].
		SkinManager.setInstance(keyboardType, true);
		loadSkinResources();
		// touchRect is static, so it is created once and then reused by every instance.
		if (touchRect == null)
			touchRect = new Rect();
	}

	/**
	 * Fills currentKey for a key and a direction. Direction 2 is a tap, and pickKeyDirection
	 * produces 0 for up, 4 for down, 1 for left and 3 for right.
	 */
	private final void prepareKeyEvent(short buttonIndex, byte keyState) {
		currentKey.kind = buttonIndex;
		currentKey.state = keyState;
		currentKey.position = 0;
		
		char charset[] = subKeyIndex > 0 ? subKeys[subKeyIndex].buildCharSet(true) : keys[buttonIndex].buildCharSet(true);
		// A tap is marked selected, with the key's hintCode as its code, only after registerKeyMap
		// has set keyMapReady, only when charset slot 17 is nonzero and only when the key has a
		// hintCode.
		currentKey.selected = keyState == 2
				& keyMapReady & charset[17] > 0&(keys[buttonIndex].hintCode > 0);
		if (currentKey.selected) {
			currentKey.code = keys[buttonIndex].hintCode;
		} else {// 处理快捷数字
			// Quick digits: when a tap's first character is a digit listed in the loaded tables,
			// that digit is emitted and the text and caps handling below is skipped. The alternate
			// table counts only when keyEnabled[4] is set.
			if (AppState.quickDigitEnabled && letterKeyMode && imeConfig.mode == 1 && keyMapReady
					&& keyState == 2
					&& charset[0] >= '0' && charset[0] <= '9') {
				int d = charset[0] - '0';
				if (AppState.keyEnabled[4])
					currentKey.selected = digitKeysMain[d] || digitKeysAlt[d];
				else
					currentKey.selected = digitKeysMain[d];
				if (currentKey.selected) {
					currentKey.code = charset[0];
					return;
				}
			} 
			KeyPainter activeKey = subKeyIndex > 0 ? subKeys[subKeyIndex]
					: keys[buttonIndex];
			currentKey.code = activeKey.getCodeByType(keyState);
			// The bits above the low 16 select text keys: code 0x10041 masks to 0x10000, so its
			// text comes from getTextByType.
			int mode = currentKey.code & 0xff0000;
			if ((mode == 0x10000 || mode == 0x20000)) {
				currentKey.text = activeKey.getTextByType((int) keyState);
			} else if (capsEnabled && currentKey.state != 2
					&& currentKey.code >= 'A' && currentKey.code <= 'Z') {
				currentKey.code |= 0x80000;
			}
			// When imeConfig.keyCode is 34, position copies the final code.
			if (imeConfig.keyCode == 34)
				currentKey.position = currentKey.code;
		}// 处理快捷数字 end
	}

	// / 选出与触摸区域重叠面积最大的按钮
	private final void pickNearestKey(boolean released) {
		// A square of side 2*touchSlop is centred on the touch: a touch at (100,50) with slop 6
		// gives (94,44)-(106,56).
		touchRect.left = touchX - touchSlop;
		touchRect.top = touchY - touchSlop;
		touchRect.right = touchX + touchSlop;
		touchRect.bottom = touchY + touchSlop;
		int bestIndex = 0;
		int maxArea = 0;
		// The key with the largest overlap wins. The loop runs downward and a later key must have
		// a strictly larger area, so the higher index wins a tie; with no overlap bestIndex stays
		// 0.
		for (int buttonIndex = keyCount; buttonIndex > 0; --buttonIndex) {
			if (keys[buttonIndex] != null) {
				if (keys[buttonIndex].state == highlightToken)
					keys[buttonIndex].state = 0;
				// On release, states above highlightToken step down by one.
				if (released && keys[buttonIndex].state > highlightToken)
					keys[buttonIndex].state--;
				visibleRect.set(keys[buttonIndex].hitRect);
				// Heat flag 0 shrinks the box by cornerRadius on each side, 2 grows it by
				// cornerRadius and 3 grows it by cornerRadius+1; other flags keep it. With a
				// 100-pixel-wide key and cornerRadius 4, flag 0 gives 92 and flag 3 gives 110.
				if (letterMapEnabled) {// 按热度调整字母键的判定区域
					int keyIndex = keys[buttonIndex].defaultCode - 'a';
					if (keyIndex >= 0 && keyIndex < 26)
						switch (letterHotFlags[keyIndex]) {
						case 0:
							visibleRect.left += AppState.cornerRadius;
							visibleRect.right -= AppState.cornerRadius;
							visibleRect.top += AppState.cornerRadius;
							visibleRect.bottom -= AppState.cornerRadius;
							break;
						case 2:
							visibleRect.left -= AppState.cornerRadius;
							visibleRect.right += AppState.cornerRadius;
							visibleRect.top -= AppState.cornerRadius;
							visibleRect.bottom += AppState.cornerRadius;
							break;
						case 3:
							visibleRect.left -= AppState.cornerRadius + 1;
							visibleRect.right += AppState.cornerRadius + 1;
							visibleRect.top -= AppState.cornerRadius + 1;
							visibleRect.bottom += AppState.cornerRadius + 1;
							break;
						default:
							break;
						}
				}
				// Rect.intersect shrinks visibleRect to the overlap, so width times height is the
				// shared area.
				if (visibleRect.intersect(touchRect)) {
					int area = visibleRect.width() * visibleRect.height();
					if (area > maxArea) {
						bestIndex = buttonIndex;
						maxArea = area;
					}
				}
			}
		}
		activeKeyIndex = (short) bestIndex;
		if (bestIndex > 0 && bestIndex <= keyCount) {
			keys[bestIndex].state = highlightToken;
			AppState.displayRect = new Rect(keys[activeKeyIndex].bounds);
			AppState.isSplit = false;
		}
		// The sub-key is cleared here so that commitActiveKey chooses it again for the new key.
		subKeyIndex = 0;
		commitActiveKey();
	}

	// / 释放掉刚刚激活的按键
	private final void clearActiveKey() {
		if (activeKeyIndex > 0 && activeKeyIndex <= keyCount) {
			keys[activeKeyIndex].state = 0;
			activeKeyIndex = 0;
		}
	}

	/**
	 * 确定有效按钮，并选择子键
	 */
	private final void commitActiveKey() {
		// A sub-key is used only when the layout has extra keys and this key has a repeat key. In
		// locked config, a key whose effective default code is 983067 is dropped, so no event is
		// prepared; currentKey.state is still set to tap.
		if (activeKeyIndex > 0) {
			if (keyboardLayout.extraKeyCount > 0 && keys[activeKeyIndex].hasRepeatKey)
				subKeyIndex = keys[activeKeyIndex].getMatchedCode();
			if (imeConfig.locked) {
				int code = subKeyIndex > 0 && subKeys[subKeyIndex].defaultCode != 0 ? subKeys[subKeyIndex].defaultCode
						: keys[activeKeyIndex].defaultCode;
				if (code == 983067) {
					activeKeyIndex = 0;
				}
			}
		}
		currentKey.state = 2;
		if (activeKeyIndex > 0)
			prepareKeyEvent((short) activeKeyIndex, (byte) 2);
	}

	// / 处理滑动手势
	private final void pickKeyDirection() {// 选择子键
		// A touch inside the hit box counts as a tap. For keys within 8 pixels of the keyboard's
		// bottom edge, the lowest quarter of the box is trimmed first, so a touch there counts as
		// outside.
		Rect rect = new Rect(keys[activeKeyIndex].hitRect);
		boolean flag;
		currentKey.kind = activeKeyIndex;
		if (rect.contains(touchX, touchY)) {
			if (rect.bottom + 8 > keyboardLayout.bounds.height()) {
				rect.bottom -= rect.height() >> 2;
				flag = !rect.contains(touchX, touchY);
			} else
				flag = false;
		} else
			flag = true;
		int dir = 2;
		if (flag) {// 按触摸点相对按键中心的方向选择
			// Slopes use 8.8 fixed point. A 80x100 key gives ratio 320; a touch 40 right of and 20
			// below the centre gives slope 128, which is not above 320, so it is horizontal. It is
			// then right (3) only if the finger moved more than 40 pixels from downX. When touchX
			// equals centerX, |dy|*256 is used so there is no division by zero.
			int ratio = (rect.height() << 8) / rect.width();
			int slope = touchX == rect.centerX() ? Math.abs((touchY - rect.centerY()) << 8)
					: Math.abs(((touchY - rect.centerY()) << 8)
							/ (touchX - rect.centerX()));
			if (touchX < rect.centerX()) {
				if (slope <= ratio)
					dir = touchX + (rect.width() >> 1) < downX ? 1
							: 2;
				else
					dir = touchY > downY + (rect.height() >> 1) ? 4
							: touchY + (rect.height() >> 1) < downY ? 0
									: 2;
			} else {
				if (slope <= ratio)
					dir = downX + (rect.width() >> 1) < touchX ? 3
							: 2;
				else
					dir = touchY > downY + (rect.height() >> 1) ? 4
							: touchY + (rect.height() >> 1) < downY ? 0
									: 2;
			}
		}
		prepareKeyEvent((short) activeKeyIndex, (byte) dir);
	}

	public static final void resetHotLetters() {
		// Sets every slot to 1, a value that leaves hit boxes unchanged. letterHotFlags must be
		// allocated, which resetKeyMap undoes.
		for (int i = 0; i < 27; i++)
			letterHotFlags[i] = 1;
		keyMapLoaded = false;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// 待重载接口函数功能 Virtual functions
	// ////////////////////////////////////////////////////////////////////////////////
	protected void drawOverlay(Canvas g, int keymapLeft) {
	};// 扩展的绘图功能

	protected void onSwipeMove(int x, int y) {
	};

	protected void onAttached() {
	};

	public void onKeyAction(int actionCode) {
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Android触摸屏按键功能
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void applyMode(byte keyState) {
		// Mode 1 clears all highlights. Mode 2 works only after a locked-mode release has set
		// pendingDismiss; it commits the highest-indexed key that still has a state and clears the
		// flag. Mode 3 samples the background at the centre of the key with default code 116 into
		// pixelColor.
		if (keys == null)
			return;
		if (keyState == 2) {
			if (!pendingDismiss)
				return;
			pendingDismiss = false;
		}
		for (int buttonIndex = keyCount; buttonIndex > 0 ; --buttonIndex) {
			if (keys[buttonIndex] != null)
				switch (keyState) {
				case 1:
					keys[buttonIndex].state = 0;
					break;
				case 2:
					if (keys[buttonIndex].state > 0) {
						activeKeyIndex = (short) buttonIndex;
						commitActiveKey();
						return;
					}
					break;
				case 3:
					if (keys[buttonIndex].defaultCode == 116)
					{
						int x = keys[buttonIndex].bounds.centerX();
						int y = keys[buttonIndex].bounds.centerY();
						pixelColor = background.getPixel(x, y);
						return;
					}
					break;
				default:
					break;
				}
		}
	}

	/** 触摸按下事件 **/
	public final void handleTouchDown(int x, int y) {
		// Touches are ignored until attachKeyboard sets attached.
		if (!attached)
			return;
		touchX = x;
		touchY = y;
		downX = x;
		downY = y;
		moveCount = 0;
		// A fast horizontal swipe in handleTouchUp sets isFullscreen, which makes handleTouchMove
		// ignore input; each new press clears it.
		AppState.isFullscreen = false;
		// Locked mode turns off the gesture panel and the slide area.
		if (lockedMode) {
			inGestureArea = inSlideArea = false;
			if (gestureRecognizer != null)
				gestureRecognizer.reset();
		} else {
			inGestureArea = isInGestureArea(x, y);
			inSlideArea = isInSlideArea(x, y);
		}
		if (inGestureArea) {// 在手势区域
			gestureRecognizer.onTouchDown(x, y);
		} else {
			// The key is picked on press. If its tap code is 983093, the press starts or continues
			// a handwriting trail instead of a key event, so activeKeyIndex is zeroed.
			pickNearestKey(false);
			if (trailView != null && !lockedMode && activeKeyIndex > 0) {
				if ((subKeyIndex > 0 ? subKeys[subKeyIndex]
						.getCodeByType((byte) 2) : keys[activeKeyIndex]
						.getCodeByType((byte) 2)) == 983093)
				{
					if (AppState.hasTheme||AppState.keyEnabled[4]||AppState.isNumeric)
						keyboardMgr.finishComposing();
					// Pressing a different trail key than gestureKey first submits the unfinished
					// trail and commits the first character waiting in inputBuffer.
					if (activeKeyIndex != gestureKey) {
						if (trailView.hasDraw) {// 原手势没有结束
							trailView.submitPoints(false);
							if (AppState.inputBuffer != null) {
								keyboardMgr.commitString(String
										.valueOf(AppState.inputBuffer[0]));
								AppState.inputBuffer = null;
							}
						}
						gestureKey = (short) activeKeyIndex;
						inputState.loading = true;
						trailView.pointReset(false);
					}
					activeKeyIndex = 0;
					// gestureDone is reset only when the trail was already active before this
					// press.
					if (AppState.keyEnabled[8])
						gestureDone = false;
					AppState.keyEnabled[8] = true;
					trailView.pushPoint(x, y);
					trailView.drawLines(0, x, y);
					trailView.needSubmit = false;
					trailView.hasDraw = true;
				} else {
					gestureKey = 0;
					inputState.loading = false;
					AppState.keyEnabled[8] = false;
					trailView.pointReset(true);
				}
			}
		}
		// The popup is anchored at the top centre of the pressed key.
		if (inputState.hasCandidates && activeKeyIndex > 0
				&& currentKey.code != 0) {
			popupAnchorX = keys[activeKeyIndex].bounds.centerX();
			popupAnchorY = keys[activeKeyIndex].bounds.top;
		}
		// These timestamps drive the fling speed and the swipe time limit in handleTouchUp.
		downTime = System.currentTimeMillis();
		prevEventTime = lastEventTime = 0;
	}

	/** 触摸移动事件 **/
	public final void handleTouchMove(int x, int y, int offset) {
		if (!attached || AppState.isFullscreen)
			return;
		boolean shouldPick;
		// While a trail is active, every point is clamped to the trail key's hit box: a move to
		// (250,-10) on box (0,0,200,100) becomes (200,0). The method returns before moveCount is
		// updated.
		if (gestureKey > 0) {
			inputState.loading = true;
			visibleRect.set(keys[gestureKey].hitRect);
			boolean outside = !visibleRect.contains(x, y);
			if (outside) {// 防止越界
				if (x < visibleRect.left)
					x = visibleRect.left;
				else if (x > visibleRect.right)
					x = visibleRect.right;
				if (y < visibleRect.top)
					y = visibleRect.top;
				else if (y > visibleRect.bottom)
					y = visibleRect.bottom;
			}
			trailView.pushPoint(x, y);
			trailView.drawLines(2, x, y);
			gestureDone = false;
			return;
		} else if (lockedMode) {
			moveCount = 0;
		} else if (moveCount < 10000) moveCount += 1 + offset;
		// Scrolling the gesture panel cancels any pressed key.
		if (inGestureArea) {
			gestureRecognizer.onScroll(touchX, touchY, x, y);
			touchX = x;
			touchY = y;
			currentKey.clear();
			if (activeKeyIndex > 0) {
				activeKeyIndex = 0;
				inputState.canRedo = false;
			}
			prevEventTime = lastEventTime;
			lastEventTime = System.currentTimeMillis();
		} else if (inSlideArea) {
			// The slide area scrolls only when vertical travel since the last point exceeds
			// horizontal travel by more than cornerRadius.
			if (Math.abs(y - touchY) - Math.abs(x - touchX) > AppState.cornerRadius) {
				((MoreCandidateWordView2)this).onScrollEvent(touchX, touchY, x, y);
				currentKey.clear();
				if (activeKeyIndex > 0) {
					activeKeyIndex = 0;
					inputState.canRedo = false;
				}
			}
			touchX = x;
			touchY = y;
		} else {
			touchX = x;
			touchY = y;
			// The key is picked again when there is no key, the mode is locked, the key is not
			// dirty, or input is locked and the key's code has no high-byte flags; otherwise the
			// key stays and only its swipe direction is chosen.
			if (lockedMode || activeKeyIndex <= 0 || !keys[activeKeyIndex].dirty
					|| (inputState.locked && (keys[activeKeyIndex].defaultCode & 0xff0000) == 0)) {
				shouldPick = true;
			} else {
				pickKeyDirection();
				shouldPick = false;
			}
			if (shouldPick) {
				pickNearestKey(false);
				if (activeKeyIndex <= 0)
					currentKey.clear();
			}
			if (activeKeyIndex > 0) {
				if (currentKey.code != 0) {// 处理编码弹出提示
					popupAnchorX = keys[activeKeyIndex].bounds.centerX();
					// For an upward swipe (state 0) the popup follows the finger, one key height
					// above it.
					if (currentKey.state == 0) {
						popupAnchorY = y - keys[activeKeyIndex].bounds.height();
					} else
						popupAnchorY = keys[activeKeyIndex].bounds.top;
				}
			}
		}
	}

	/** 触摸释放事件 **/
	public final void handleTouchUp(int x, int y) {
		if (!attached)
			return;
		// A trail ends with a clamped last point and readySubmit; no key is emitted.
		if (gestureKey > 0) {
			boolean outside;
			visibleRect.set(keys[gestureKey].hitRect);
			outside = !visibleRect.contains(x, y);
			if (outside) {// 防止越界
				if (x < visibleRect.left)
					x = visibleRect.left;
				else if (x > visibleRect.right)
					x = visibleRect.right;
				if (y < visibleRect.top)
					y = visibleRect.top;
				else if (y > visibleRect.bottom)
					y = visibleRect.bottom;
			}
			trailView.pushPoint(x, y);
			trailView.drawLines(1, x, y);
			trailView.readySubmit();
			gestureDone = false;
			currentKey.clear();
			return;
		}
		boolean slided = false;
		// A fast swipe needs canShowMenu, less than 543 ms since the press and more than 4
		// recorded moves.
		if (imeConfig.canShowMenu() && System.currentTimeMillis() - downTime < 543L && moveCount > 4) {// 快速横向滑动
			moveCount = 0;
			int dy = Math.abs(downY - y);
			int dx = Math.abs(downX - x);
			// By precedence this is ((screenHeight / 3) << 2) >> 2, about a third of the screen height:
			// screenHeight 600 gives 200. Portrait uses a quarter of screenWidth instead.
			int threshold = (AppState.isPortrait ? (int) AppState.screenWidth : AppState.screenHeight / 3 << 2) >> 2;
			// Horizontal travel must exceed vertical travel by the threshold, and the swipe must
			// also cover twice the threshold. With threshold 200, a move from 700 to 250 with dy
			// 20 passes both checks (430 > 200 and 700 > 650) and is a leftward swipe, index -1.
			if (dx - dy > threshold) {
				int distance = threshold << 1;
				AppState.usageStore.incrementInt(1820);
				if (downX > x + distance) {
					keyOutput
							.setCode(ImeSettings.slidingSetting == 2 ? 116
									: 3);
					inputState.index = -1;
					downX = x;
					downY = y;
					// isFullscreen makes later moves be ignored until the next press.
					AppState.isFullscreen = true;
					slided = true;
				} else if (distance + downX < x) {
					keyOutput
							.setCode(ImeSettings.slidingSetting == 2 ? 115
									: 3);
					inputState.index = 1;
					downX = x;
					downY = y;
					AppState.isFullscreen = true;
					slided = true;
				}
			}
		}
		touchX = x;
		touchY = y;
		if (slided) {
			clearActiveKey();
			currentKey.clear();
			return;
		}
		if (!AppState.isFullscreen) {
			// The fling speed uses the time since the last move event, or since the press when
			// there was none.
			if (currentKey.code == 0 && inGestureArea) {
				if (prevEventTime == 0L)
					prevEventTime = downTime;
				int oldIndex = gestureRecognizer.getSelectedIndex();
				gestureRecognizer.onTouchMove(x, y);
				gestureRecognizer.computeFling((System.currentTimeMillis() - prevEventTime));
				if (gestureRecognizer.needsRedraw())
					inputState.setFlag((byte) 3, true);
				// A drag keeps the earlier selection. Otherwise, handleInput result 1 sets isDebug
				// when index 0 is selected, 2 fires onKeyAction only if the selection changed, 11
				// writes code 393216 and 12 clears and finishes composing.
				if (gestureRecognizer.isDragging()) {
					gestureRecognizer.clearPressed();
					gestureRecognizer.setSelectedIndex(oldIndex);
				} else {
					int cur = gestureRecognizer.getSelectedIndex();
					boolean changed = oldIndex != cur;
					boolean tap = isWithinTapSlop(x, y);
					boolean inArea = isInGestureArea(x, y);
					switch (gestureRecognizer.handleInput(cur, inArea, currentKey, tap)) {
					case 1:
						AppState.isDebug = cur == 0;
						break;
					case 2:
						if (changed)
							 onKeyAction(cur);
						break;
					case 11:
						keyOutput.code = 393216;
						break;
					case 12:
						keyboardMgr.clearInputState();
						keyboardMgr.finishComposing();
						break;
					default:
						break;
					}
				}
			} else {
				// In locked mode the key under the finger keeps its code in currentKey, and
				// pendingDismiss lets a later applyMode(2) commit it.
				if (lockedMode) {// 锁定模式释放最近的按钮
					pickNearestKey(true);
					if (activeKeyIndex <= 0)
						currentKey.clear();
					else
						keys[activeKeyIndex].state = 0;
					pendingDismiss = true;
				} else
					clearActiveKey();
				// In quick-digit mode, lowercase letters produced by swipes are dropped.
				if (currentKey.code != 0) {// 清理非中心方向产生的快速字母
					if (AppState.quickDigitEnabled && letterKeyMode
							&& imeConfig.mode == 1
							&& currentKey.code >= 'a' && currentKey.code <= 'z'
							&& currentKey.state != 2)
						currentKey.clear();
				}
			}
			// On release the pending key is copied to keyOutput. Code 983066 also updates engine
			// status; otherwise, with caps on, onSwipeMove is called.
			if (currentKey.code != 0) {// 此按钮释放时执行
				keyOutput.copyFrom(currentKey);
				currentKey.clear();
				if (keyOutput.code == 983066)
					AppState.engine.setStatus(AppState.commitInfo, !AppState.keyEnabled[5], imeConfig.isSpecialMode());
				else if (capsEnabled)
					onSwipeMove(x, y);
			}
		}
		// This cleanup runs on every release that reaches here, whatever branch was taken.
		currentKey.clear();
		clearActiveKey();
		touchX = touchY = downX = downY = 0;
		inGestureArea = inSlideArea = false;
	}

	/**
	 * Set by a locked-mode release and cleared by applyMode(2).
	 */
	private boolean pendingDismiss;

	public final boolean isVerticalSwipe(int x, int y) {
		// Measured from the press point, unlike the check in handleTouchMove.
		return Math.abs(y - downY) - Math.abs(x - downX) > AppState.cornerRadius;
	}

	public final boolean isWithinTapSlop(int x, int y) {
		// Both axes must move strictly less than touchSlop: with slop 6, a move of 5 is a tap and
		// a move of 6 is not.
		return Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop;
	}

	public final boolean isInGestureArea(int x, int y) {
		// Only styles 0 and 1 hit-test the panel, which matches drawKeys drawing it only for those
		// styles.
		return gestureRecognizer != null && editorState.style < 2 ? gestureRecognizer
				.hitTest(x, y)
				: false;
	}

	public final boolean isInSlideArea(int x2, int y2) {
		// For MoreCandidateWordView2, the point is tested against the rectangle returned by that
		// class's clearActiveKey().
		return this instanceof MoreCandidateWordView2 ? ((MoreCandidateWordView2) this).clearActiveKey().contains(x2, y2)
				: false;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// 端口函数（由实体类实现功能） Wrapper functions
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	public final byte getKeyboardType() {
		return keyboardType;
	}

	public final void attachKeyboard() {
		applyMode((byte) 1);
		// Letter heat is used only on keyboard type 11 when keyMask is on.
		letterMapEnabled = ImeSettings.keyMask && keyboardType == 11;
		if (SkinManager.instances != null
				&& SkinManager.instances[keyboardType].checkChanged(keyboardType, background))
			background = SkinManager.instances[keyboardType].render(letterMapEnabled, true);
		capsEnabled = false;
		candidateWords = candidateHints = null;
		inGestureArea = inSlideArea = false;
		gestureKey = 0;
		AppState.isDebug = false;
		// Unless locked or suspended, the engine key map is cleared and keyMapReady is dropped, so
		// prepareKeyEvent skips hint codes until registerKeyMap runs again.
		if (!(imeConfig.locked || imeConfig.suspended)) {
			imeConfig.commit(keyboardMgr);
			AppState.engine.PlCleanKeyMap();
			keyMapReady = false;
		}
		AppState.keyWidth = (short) keyboardLayout.bounds.height();
		if (ImeSettings.showDragLine) {
			lineCount = 0;
			Sprite sprite = SkinManager.dictCache.getEntry(keyboardLayout.backgroundSprite);
			if (sprite != null) {
				if (SkinManager.overlayMode > 1 && SkinManager.decoder.hasShadow)
					lineCount = SkinManager.decoder.iconId;
				else
					lineCount = sprite.normalColor;
			}
			SoftKeyboardView.initLine(lineCount);
		}
		inputState.applySuggestion(keyBindings);
		if (candidateStyle == null)
			inputState.shiftOn = false;
		else {
			inputState.shiftOn = true;
			// The candidate view is built once per instance by candidateStyle.mode and reused; its
			// skin is applied on every attach.
			if (candidateList == null)// 创建候选词显示窗口
			{
				switch (candidateStyle.mode) {
				case 0:
					candidateList = new CandidateFixedView();
					break;
				case 1:
				case 3:
					if (imeConfig.groupHint == 2 || imeConfig.groupHint == 1)
						candidateList = new RowCandler(false);
					else
						candidateList = new CandidateBar();
					break;
				default:
					if (imeConfig.groupHint == 2 || imeConfig.groupHint == 1)
						candidateList = new RowCandler(true);
					else
						candidateList = new CandidateBar();
					break;
				}
			}
			candidateList.setSkin(candidateStyle);
		}
		if (editorState == null) {
			inputState.mode = 0;
			inputState.active = false;
		} else {
			String[] states = TaggedStringStore.loadSection((byte) imeConfig.group);
			// Stored strings replace the default labels only if there is more than one, or a
			// single one that is not blank.
			if (states != null
					&& (states.length == 1 && !states[0].trim()
							.equals("")
					|| states.length > 1)) {
				candidateHints = states;
				candidateWords = states;
			} else {
				candidateWords = editorState.labels;
				candidateHints = editorState.hints;
			}
			if (gestureRecognizer == null)
			{
				gestureRecognizer = new CandidateView2();
			}
			gestureRecognizer.setConfig(editorState);
			inputState.cursor = (short) gestureRecognizer.totalSize;
			gestureRecognizer.reset();
			// Style 0 gives mode 1 active, 1 gives mode 1 inactive, 2 gives mode 2 active and 3
			// gives mode 2 inactive; other styles leave inputState as it was.
			switch (editorState.style) {
			case 0:
				inputState.mode = 1;
				inputState.active = true;
				break;
			case 1:
				inputState.mode = 1;
				inputState.active = false;
				break;
			case 2:
				inputState.mode = 2;
				inputState.active = true;
				break;
			case 3:
				inputState.mode = 2;
				inputState.active = false;
				break;
			default:
				break;
			}
		}
		if (extraConfig == null)
			inputState.altOn = false;
		else {
			inputState.altOn = true;
			AppState.barSkinConfig = extraConfig;
		}
		touchX = touchY = downX = downY = 0;
		lockedMode = false;
		highlightToken = 0;
		// visibleRect is created here, so hit-testing and drawing depend on a prior attach.
		visibleRect = new Rect();
		activeKeyIndex = 0;
		AppState.keyEnabled[7] = false;
		AppState.keyEnabled[8] = false;
		touchSlop = AppState.cornerRadius;
		letterKeyMode = imeConfig.keyCode == 33 && ImeSettings.shuangPinMode && !imeConfig.locked && !imeConfig.suspended;
		/**
		 * 第一次更改布局时加载
		 */
		if (digitKeysMain == null && AppState.quickDigitEnabled && letterKeyMode && imeConfig.mode == 1) {
			String[] dicStr = FileUtil.readLines(AppState.dataDir	+ ResourceStrings.symbolFiles[11]);
			digitKeysMain = new boolean[10];
			digitKeysAlt = new boolean[10];
			for (int i = 0; i < 57; i++) {
				int code = dicStr[i].indexOf((int)'=');
				code = dicStr[i].charAt(code+1);
				if (code >= '0' && code <= '9'){
					code -= '0';
					if (i >= 24)
						digitKeysAlt[code] = true;
					else
						digitKeysMain[code] = true;
				}
			}
		}// 初始化数字键盘结束
		inputState.locked = false;
		// The hook runs before attached is set, so touches are still ignored during it.
		onAttached();
		attached = true;
	}

	public final void detachKeyboard() {
		// attached is cleared first so touches stop, and applyMode(1) must run while keys is still
		// set so that highlights on the skin's shared key objects are cleared.
		attached = false;
		keyboardLayout = null;
		editorState = null;
		candidateStyle = null;
		extraConfig = null;
		keyBindings = null;
		applyMode((byte) 1);
		keys = null;
		releaseBackground();
		gestureRecognizer = null;
		candidateWords = candidateHints = null;
		trailView = null;
		candidateList = null;
		activeKeyIndex = 0;
	}

	public final void releaseBackground() {
		background = null;
		if (gestureRecognizer != null)
			gestureRecognizer.recycleBitmap();
	}

	public final void resetKeyMap() {
		// letterMapEnabled is cleared along with the table, so hit-testing and drawing on this
		// instance stop reading it.
		letterMapEnabled = false;
		keyMapLoaded = false;
		letterHotFlags = null;
	}

	public final void reset() {
		clearActiveKey();
		touchX = touchY = downX = downY = 0;
		currentKey.clear();
		keyOutput.clear();
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	// 显示模块 These functions handle the drawing stuff
	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean attached = false;// 安装键盘

	public final void setCandidates(String[] candidates) {
		if (gestureRecognizer != null) {
			// A null list restores the default labels and hints; keyboard type 15 passes false to
			// setItems.
			if (candidates == null) {
				gestureRecognizer.setItems(candidateWords,
						keyboardType != 15);
				gestureRecognizer.setLabels(candidateHints);
				gestureRecognizer.state = 0;
				gestureRecognizer.reset();
			} else
				gestureRecognizer.updateItems(imeConfig, candidates);
		}
	}

	// 从皮肤数据中读取当前键盘的各项配置
	protected final void loadSkinResources() {
		// Only references are copied from the skin slot. editorState keeps its old value when the
		// slot has none, and type 15 never gets a candidate style.
		if (SkinManager.instances != null
				&& SkinManager.instances[keyboardType] != null) {
			keyboardLayout = SkinManager.instances[keyboardType].layout;
			if (SkinManager.instances[keyboardType].viewLayout != null)
				editorState = SkinManager.instances[keyboardType].viewLayout;
			extraConfig = SkinManager.instances[keyboardType].barConfig;
			keyBindings = SkinManager.instances[keyboardType].imeConfig;
			if (keyboardType == 15)
				candidateStyle = null;
			else
				candidateStyle = SkinManager.instances[keyboardType].keyboardConfig;
			keys = SkinManager.instances[keyboardType].keys;
			subKeys = SkinManager.instances[keyboardType].extraKeys;
			skinData = SkinManager.instances[keyboardType].nowMap;
			keyCount = keyboardLayout.keyCount;
		}
	}

	public final boolean isActiveKeyDirty() {
		return activeKeyIndex > 0 ? keys[activeKeyIndex].dirty : false;
	}

	// /键盘绘制过程
	public final void drawKeys(Canvas g, Paint paint, int keymapLeft) {
		KeyPainter k;
		// Drawing order is background, then overlay, then keys, then gesture panel. Each clipRect
		// replaces the last one.
		if (attached && keyboardLayout != null && background != null
				&& !background.isRecycled()) {// 绘制键盘
			paint.setAlpha(255);
			paint.setTextAlign(Paint.Align.LEFT);
			int height = keyboardLayout.bounds.height();
			// The background is clipped to screenWidth, but keys are drawn within minWidth. Each clip
			// replaces the previous one.
			g.clipRect(keymapLeft, 0.0F, AppState.screenWidth + keymapLeft, height, Region.Op.REPLACE);
			g.drawBitmap(background, keymapLeft, 0.0F, paint);
			drawOverlay(g, keymapLeft);
			g.clipRect(keymapLeft, 0.0F, AppState.minWidth + keymapLeft, height, Region.Op.REPLACE);
			byte state;
			int code;
			short subCode;
			KeyPainter sub;
			for (int buttonIndex = keyCount; buttonIndex > 0; --buttonIndex) {
				k = keys[buttonIndex];
				if (k != null) {
					// A matched sub-key is drawn in place of its parent after the parent's bounds
					// are copied into it.
					if (k.hasRepeatKey) {// 绘制子键
						subCode = k.getMatchedCode();
						if (subCode > 0 && subCode <= keyboardLayout.extraKeyCount) {
							sub = subKeys[subCode];
							sub.bounds.set(k.bounds);
							sub.drawKey(g, paint, false, keymapLeft,
									visibleRect, false);
						} else
							k.drawKey(g, paint, false, keymapLeft,
									visibleRect, false);
					} else if (letterMapEnabled) {// 绘制热键
						code = k.defaultCode;
						// The apostrophe uses heat slot 26 and letters use their own slot; other
						// keys get no hot-key drawing.
						if (code == '\'')
							state = letterHotFlags[26];
						else if (code >= 'a' && code <= 'z')
							state = letterHotFlags[code - 'a'];
						else
							state = -1;
						if (state >= 0)
							k.drawSubKeys(g, paint, visibleRect, keymapLeft,
									state, pixelColor);
					}
					// Pressed keys are redrawn at offset 0, except keys with codes 983093 and
					// 983095.
					if (ImeSettings.showPress && k.state > 0) {
						code = k.defaultCode;
						if (code == 983093 || code == 983095)
							continue;
						if (k.hasRepeatKey) {// 绘制子键
							subCode = k.getMatchedCode();
							if (subCode > 0 && subCode <= keyboardLayout.extraKeyCount) {
								sub = subKeys[subCode];
								sub.bounds.set(k.bounds);
								sub.drawKey(g, paint, true, 0, visibleRect, false);
							} else
								k.drawKey(g, paint, true,
										0, visibleRect, false);
						} else
							k.drawKey(g, paint, true, 0,
									visibleRect, false);
					}
				}
			}
			if (gestureRecognizer != null)
				if (editorState.style < 2)
					gestureRecognizer.drawPanel(g, keymapLeft);
		}
	}

	protected final void registerKeyMap() {
		int keycode;
		// The engine is locked so the key map is registered in one block. Only dirty keys with a
		// hint code from 1 to 127 are registered.
		synchronized (AppState.engine) {
			for (byte buttonIndex = 1; buttonIndex <= keyboardLayout.keyCount; buttonIndex++) {
				if (keys[buttonIndex] != null) {// 注册按键
					if (!keys[buttonIndex].dirty)
						continue;
					keycode = keys[buttonIndex].hintCode;
					if (keycode > 0 && keycode < 128) {
						// An apostrophe hint is cleared. A lowercase hint such as 98 ('b') is
						// stored back as 66 ('B') and registered under that code for itself and
						// for each nonzero alternate code.
						if (keycode == '\'')
							keys[buttonIndex].hintCode = 0;
						else{
							if (keycode >= 'a' && keycode <= 'z'){//若为小写修改并注册大写
								keys[buttonIndex].hintCode = keycode = keycode - 32;
							}
							AppState.engine.PlSetKeyMap(keycode, (char) keycode);

							if (keys[buttonIndex].defaultCode > 0)
								AppState.engine.PlSetKeyMap(keycode,
											(char) keys[buttonIndex].defaultCode);
							if (keys[buttonIndex].primaryCode2 > 0)
								AppState.engine.PlSetKeyMap(keycode,
											(char) keys[buttonIndex].primaryCode2);
							if (keys[buttonIndex].downCode > 0)
								AppState.engine.PlSetKeyMap(keycode,
											(char) keys[buttonIndex].downCode);
							if (keys[buttonIndex].leftCode > 0)
								AppState.engine.PlSetKeyMap(keycode,
											(char) keys[buttonIndex].leftCode);
							if (keys[buttonIndex].upCode > 0)
								AppState.engine.PlSetKeyMap(keycode,
											(char) keys[buttonIndex].upCode);
						}
						continue;
					}
					// Hints outside 1-127 are cleared, so prepareKeyEvent never selects them.
					keys[buttonIndex].hintCode = 0;
				}
			}
		}
		// This lets prepareKeyEvent's hint-code path run.
		keyMapReady = true;
	}
}
