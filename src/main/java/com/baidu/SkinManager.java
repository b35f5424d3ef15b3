/*
 * Loads keyboard skins into numbered slots and draws them onto bitmaps. load decodes a skin entry
 * and counts its key sections, then parses it, with the ConfigParser hooks onSectionKey and
 * onKeyValues creating and filling the section objects. It then derives width, height and density
 * scale factors by comparing the layout with the screen. Slot 0 becomes current and is left
 * unscaled; every other slot is scaled, resized to the screen and given an overlay. Much state is
 * static and shared by all slots: the sprite table, key offsets, tint templates, the overlay
 * bitmap and two alternating render buffers.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSkinCache;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandSkinCache;
import com.baidu.input.ime.keymap.KeymapSkinCache;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.DeviceInfo;

import java.io.InputStream;

public final class SkinManager extends ConfigParser 
{
	
	/* 多皮肤 */
	public static SkinManager[]    instances = new SkinManager[ResourceStrings.categories.length + 2];

	/**
	 * Unscaled layout height per slot, recorded in load before the skin-size adjustment is
	 * applied.
	 */
	public static int[]            sectionHeights = new int[ResourceStrings.categories.length + 2];
	
	
	/**
	 * The instance loaded into slot 0; load skips applyScale for it, and releaseAll resets it.
	 */
	public static SkinManager current;

	
	
	/**
	 * Count read from the layout's L key; both offset arrays hold keyCount + 1 (x, y) pairs,
	 * indexed by section number.
	 */
	public static short keyCount;
	/**
	 * While set, applyScale rebuilds scaledOffsets from savedOffsets and then clears it.
	 */
	public static boolean dirtyFlag;
	private static int[] savedOffsets;
	public static int[] scaledOffsets;
	
	/**
	 * Read by refreshOverlay; above 0, render draws overlayBitmap in place of the layout's
	 * background sprite.
	 */
	public static byte overlayMode;
	public static Bitmap overlayBitmap;
	/**
	 * Height and mode the overlay was last built for; buildOverlay rebuilds when the mode changes
	 * or a taller one is needed.
	 */
	private static int overlayHeight;
	private static byte overlayKey;
	public  static SkinDecoder decoder;

	/**
	 * Two render buffers alternate through bufferIndex, so two successive renders write to
	 * different bitmaps; lastKeys keeps one key code per buffer for checkChanged.
	 */
	private static byte[] lastKeys = new byte[2];
	public  static Bitmap[] renderBuffers = new Bitmap[2];
	private static byte bufferIndex;
	
	/**
	 * Square source pixels and chunk filled by loadPatchAssets and used by createNinePatch.
	 */
	private static byte ninePatchSize;
	private static int[] ninePatchPixels;
	private static byte[] ninePatchChunk;
	
	
	private static int[] iconPixels;
	private static short iconWidth;
	private static short iconHeight;
	
	/**
	 * Templates copied from sample bitmaps 0 and 1; tintBitmap uses the primary one for pressed
	 * keys and the secondary one otherwise.
	 */
	private static int[] primaryPixels;
	private static int primaryWidth;
	private static int primaryHeight;
	private static int[] secondaryPixels;
	private static int secondaryWidth;
	private static int secondaryHeight;
	private static Bitmap[] sampleBitmaps;
	
	/**
	 * Highest key and extra-key section numbers, found before parsing so the KeyPainter arrays can
	 * be sized on the first such section.
	 */
	private static int groupCount;
	private static int slotCount;
	
	public  static DictCache dictCache;
	public  static float maxScale, lastScale;
	
	private float densityScale;
	private float widthScale;
	private float heightScale;
	private float baseScale;
	private byte loadType;
	private static String sourceName;	

	public LayoutConfig layout;
	public ViewLayout viewLayout;
	public KeyboardConfig keyboardConfig;
	public NowMap nowMap;
	public ImeSkinConfig imeConfig;
	public BarSkinConfig barConfig;
	public KeyPainter[] keys;
	public KeyPainter[] extraKeys;
	public int scaledHeight;

	/**
	 * Drops the alpha byte of color, then passes the chosen template's pixels and the color to the
	 * engine's GlChangeColor, writing into a fresh array that becomes the bitmap. Requires
	 * loadPatchAssets to have filled the templates.
	 */
	public static final Bitmap tintBitmap(int color, boolean isPressed) {
		color &= 0x00ffffff;
		int width, height;
		if (isPressed) {
			width = primaryWidth;
			height = primaryHeight;
		} else {
			width = secondaryWidth;
			height = secondaryHeight;
		}
		int total = width * height;
		int[] dst = new int[total];
		if (isPressed) AppState.engine.GlChangeColor(primaryPixels, dst, color);
		else AppState.engine.GlChangeColor(secondaryPixels, dst, color);
		return Bitmap.createBitmap(dst, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * true loads the slot only if it is empty; false resets the slot and empties it.
	 */
	public static final void setInstance(byte idx, boolean onOff) {
		if (onOff) {
			// a slot kept through releaseAll draws from the sprite table, which releaseAll dropped
			reloadDictCache();
			if (instances[idx] == null) {
				instances[idx] = new SkinManager();
				instances[idx].init(idx, true);
			}
		} else {
			if (instances[idx] != null) {
				instances[idx].reset();
				instances[idx] = null;
			}
		}
	}

	/**
	 * Loads the sprite table again after releaseAll dropped it, from assets when the files fail; a
	 * table still held is kept.
	 */
	public static final void reloadDictCache() {
		if (dictCache == null) {
			dictCache = new DictCache();
			dictCache.load();
			if (!dictCache.loaded) {
				AppState.isSymbol = true;
				dictCache.load();
			}
		}
	}

	/**
	 * Label that init decorates and loads for slot 14.
	 */
	public static final void setSourceName(String label) {
		sourceName = label;
	}
	
	/**
	 * Returns null until loadSamples has run.
	 */
	public static final Bitmap getSampleBitmap(byte idx) {
		return (sampleBitmaps != null)?
				sampleBitmaps[idx] : null;
	}

	/**
	 * A color of 0 after masking gives the icon unchanged. Otherwise each pixel keeps its own
	 * alpha and takes the given RGB, e.g. pixel 0x80123456 with color 0xFF0000 gives 0x80FF0000.
	 */
	public static final Bitmap createIconBitmap(int color) {
		color &= 0xFFFFFF;
		Bitmap bitmap;
		if (color == 0) {
			bitmap = Bitmap.createBitmap(iconPixels, iconWidth, iconHeight,
					Bitmap.Config.ARGB_8888);
		} else {
			int count = iconWidth * iconHeight;
			int[] clrSet = new int[count];
			for (int i = 0; i < count; ++i) {
				clrSet[i] = (iconPixels[i] & 0xFF000000) | color;
			}
			bitmap = Bitmap.createBitmap(clrSet, iconWidth, iconHeight,
					Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
	
	/**
	 * Also resets bufferIndex, so the next render starts on buffer 0.
	 */
	public static final void recycleRenderBuffers() {
		bufferIndex = 0;
		if (renderBuffers != null) {
			synchronized (renderBuffers) {
				for (int i = 0; i < 2; i ++) {
					if (renderBuffers[i] != null) {
						renderBuffers[i].recycle();
						renderBuffers[i] = null;
					}
				}
			}
		}
	}

	/**
	 * As with the icon, a color of 0 after masking keeps the source pixels. The result stretches
	 * only the centre row and column set by loadPatchAssets.
	 */
	public static final NinePatch createNinePatch(int color) {
		color &= 0xffffff;
		Bitmap bmp;
		if (color == 0) {
			bmp = Bitmap.createBitmap(ninePatchPixels, ninePatchSize,
					ninePatchSize, Bitmap.Config.ARGB_8888);
		} else {
			int[] clrSet = new int[ninePatchSize * ninePatchSize];
			AppState.engine.GlChangeColor(ninePatchPixels, clrSet, color);
			bmp = Bitmap.createBitmap(clrSet, ninePatchSize, ninePatchSize,
					Bitmap.Config.ARGB_8888);
		}
		return new NinePatch(bmp, ninePatchChunk, null);
	}

	/**
	 * Drops the overlay, its decoder and the skin images held by the cache classes, so that they
	 * are rebuilt on next use.
	 */
	public static final void clearCache() {
		if (SkinManager.overlayBitmap != null) {
			SkinManager.overlayBitmap.recycle();
			SkinManager.overlayBitmap = null;
		}
		if (SkinManager.decoder != null) {
			SkinManager.decoder.reset();
			SkinManager.decoder = null;
		}
		SkinManager.overlayMode = 0;
		overlayHeight = 0;
		overlayKey = 0;
		CandSkinCache.background = null;
		KeymapSkinCache.keyBitmaps = null;
		CandSkinCache.itemBackground = null;
		CandSkinCache.itemPressed = null;
		KeymapSkinCache.popupBitmap = null;
		KeymapSkinCache.previewBitmap = null;
		ImeSkinCache.skinImage = null;
	}
	
	/**
	 * Only current is reset here; the other filled slots in instances stay, but the shared sprite
	 * table and offsets go.
	 */
	public static final void releaseAll() {
		if (SkinManager.current != null) {
			SkinManager.current.reset();
			SkinManager.current = null;
		}
		if (dictCache != null) {
			dictCache.release();
			dictCache = null;
		}
		savedOffsets = null;
		scaledOffsets = null;
		SkinManager.keyCount = 0;
		dirtyFlag = false;
		sourceName = null;
	}

	/**
	 * Makes the next load read the skin chosen in the settings: the built-in assets for the
	 * default skin, otherwise the installed files under dataDir (init falls back to the assets
	 * when those are missing). The overlay and the skin caches are dropped so they are rebuilt.
	 */
	public static final void applySkin() {
		AppState.isSymbol = AppState.isDefaultSkt1;
		clearCache();
	}
	
	/**
	 * Puts the unscaled offsets back and sets dirtyFlag, so the next applyScale rescales them.
	 * keyCount > 0 implies that both arrays were allocated together.
	 */
	public static final void restoreOffsets() {
		dirtyFlag = true;
		if (SkinManager.keyCount > 0) {
			System.arraycopy(savedOffsets, 0, scaledOffsets, 0, savedOffsets.length);
		}
	}

	/**
	 * Marks the offsets dirty and, when releaseAll dropped the base skin, loads slot 0 again: the
	 * slots loaded after it take their candidate bar settings from it.
	 */
	public static final void refresh() {
		restoreOffsets();
		if (current == null) {
			setInstance((byte) 0, false);
			setInstance((byte) 0, true);
		}
	}
	
	/**
	 * Picks the asset folder by density: 2.5 and up gives "800", 2.0 and up gives "768", anything
	 * lower gives "600". Files 11 to 18 fill indices 0 to 7; indices 2 and 3 keep only their alpha
	 * channel. On an exception the loop stops, but the array stays allocated, so a later call does
	 * not load the files again.
	 */
	public static final void loadSamples() {
		if (sampleBitmaps == null) {
			sampleBitmaps = new Bitmap[8];
			String prefix = (AppState.densityScale >= 2.5f)? "800": ((AppState.densityScale >= 2.0f)? "768": "600");
			prefix += "/";
			for (int i = 0; i < 8; ++i) {
				try {
					InputStream is = appContext.getAssets().open(
		                    prefix + (i + 11) + ResourceStrings.suffixes[4]);
		            if (is != null) {
		                Bitmap bmp = BitmapFactory.decodeStream(is);
		                if (i == 3 || i == 2) {
		                	sampleBitmaps[i] = bmp.extractAlpha();
		                } else {
		                	sampleBitmaps[i] = bmp;
		                }
		                is.close();
		            }
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
			}
		}
	}

	/**
	 * Density below 1.0 gives 5, from 1.0 up to 1.5 gives 6, and 1.5 or more gives 7.
	 */
	public static final byte getSizeClass() {
		if (AppState.densityScale < 1.0f) return 5;
		else if (AppState.densityScale >= 1.5f) return 7;
		else return 6;
	}

	/**
	 * Sprites scale by densityScale, layout parts by width and height, and skin settings by
	 * baseScale, which excludes the size setting. Index 0 of keys is never filled, so the loop
	 * starts at 1.
	 */
	private final void applyScale() {
		if (densityScale != 1.0f) dictCache.scale(densityScale);
		if (viewLayout != null) viewLayout.scale(widthScale, heightScale);
		if (keyboardConfig != null) {
			if (keyboardConfig.bounds != null) {
				keyboardConfig.bounds.left = (int) (keyboardConfig.bounds.left * widthScale);
				keyboardConfig.bounds.top = (int) (keyboardConfig.bounds.top * heightScale);
				keyboardConfig.bounds.right = (int) (keyboardConfig.bounds.right * widthScale);
				keyboardConfig.bounds.bottom = (int) (keyboardConfig.bounds.bottom * heightScale);
			}
			if (keyboardConfig.settings != null) {
				keyboardConfig.settings.scale(widthScale, heightScale, baseScale);
			}
		}
		if (imeConfig != null) {
			if (imeConfig.skin != null) {
				imeConfig.skin.scale(baseScale);
			}
		}
		for (int i = 1, end = keys.length; i < end; ++i) {
			if (keys[i] == null) continue;
			// Rect fields are ints, so each *= truncates the scaled value.
			keys[i].bounds.left *= widthScale;
			keys[i].bounds.top *= heightScale;
			keys[i].bounds.right *= widthScale;
			keys[i].bounds.bottom *= heightScale;
			keys[i].hitRect.left *= widthScale;
			keys[i].hitRect.top *= heightScale;
			keys[i].hitRect.right *= widthScale;
			keys[i].hitRect.bottom *= heightScale;
		}
		if (dirtyFlag) {
			dirtyFlag = false;
			if (keyCount > 0) {
				// offsets are stored as (x, y) pairs; pair 0 is skipped
				int offset;
				for (int i = 2, end = savedOffsets.length; i < end; i += 2) {
					offset = i;
					scaledOffsets[offset + 0] = (int) (widthScale
							* savedOffsets[offset + 0]);
					scaledOffsets[offset + 1] = (int) (heightScale
							* savedOffsets[offset + 1]);
				}
			}
		}
	}
	
	/**
	 * Key painters are reset with unity only when both scales are 1; extra keys are always reset
	 * with false.
	 */
	private final void updateChildren() {
		if (keyboardConfig != null) keyboardConfig.load();
		if (imeConfig != null) imeConfig.load();
		if (keys != null) {
			boolean unity;
			unity = (widthScale == 1.0f && heightScale == 1.0f);
			for (short i = 1; i < keys.length; ++i) {
				if (keys[i] != null) keys[i].reset(unity);
			}
		}
		if (extraKeys != null) {
			for (short i = 1; i <= layout.extraKeyCount; ++i) {
				if (extraKeys[i] != null) extraKeys[i].reset(false);
			}
		}
	}

	/**
	 * The centre row and column of the square drawable form the stretch area, e.g. size 15 gives m
	 * = 7, so 7 to 8 stretches in both directions.
	 */
	private static final void loadPatchAssets() {
		// drawable used as the nine-patch source
		Bitmap nine = BitmapFactory.decodeResource(
				appContext.getResources(), 2130837660);
		ninePatchSize = (byte) nine.getWidth();
		ninePatchPixels = new int[ninePatchSize * ninePatchSize];
		nine.getPixels(ninePatchPixels, 0, ninePatchSize, 0, 0,
				ninePatchSize, ninePatchSize);
		int m = ninePatchSize >> 1;
		NinePatchLoader.buildChunk(m, m + 1, m, m + 1, ninePatchSize,
				ninePatchSize);
		ninePatchChunk = NinePatchLoader.chunkData;

		// Icon and tint templates come from the samples, so these must be loaded first.
		loadSamples();
		Bitmap icon = sampleBitmaps[7];
		iconWidth = (short) icon.getWidth();
		iconHeight = (short) icon.getHeight();
		iconPixels = new int[iconWidth * iconHeight];
		icon.getPixels(iconPixels, 0, iconWidth, 0, 0, iconWidth, iconHeight);

		// If a sample is missing, the tint templates keep their earlier values.
		try {
			Bitmap tmp = sampleBitmaps[0];
			primaryWidth = tmp.getWidth();
			primaryHeight = tmp.getHeight();
			primaryPixels = new int[primaryWidth * primaryHeight];
			tmp.getPixels(primaryPixels, 0, primaryWidth, 0, 0, primaryWidth,
					primaryHeight);

			tmp = sampleBitmaps[1];
			secondaryWidth = tmp.getWidth();
			secondaryHeight = tmp.getHeight();
			secondaryPixels = new int[secondaryWidth * secondaryHeight];
			tmp.getPixels(secondaryPixels, 0, secondaryWidth, 0, 0,
					secondaryWidth, secondaryHeight);
		} catch (Exception ex) {
		}
	}

	/**
	 * Takes the current buffer index and advances it, then draws the background, the view strip
	 * and each key into that buffer.
	 */
	public final Bitmap render(boolean hint, boolean silent) {
		byte buffer = bufferIndex;
		bufferIndex ++;
		if (bufferIndex >= 2) bufferIndex = 0;
		int bufferHeight = (renderBuffers[buffer] != null)? renderBuffers[buffer].getHeight(): 0;
		// A new bitmap is made only when the layout is taller than the buffer; otherwise the
		// buffer is cleared to transparent and reused.
		if (layout.bounds.height() > bufferHeight) {
			renderBuffers[buffer] = Bitmap.createBitmap(layout.bounds.width(),
					layout.bounds.height(), Bitmap.Config.ARGB_8888);
		} else {
			renderBuffers[buffer].eraseColor(0);
		}
		Canvas canvas = new Canvas();
		canvas.setBitmap(renderBuffers[buffer]);
		Paint paint = new Paint();
		Rect rect = new Rect();

		if (overlayMode > 0) {
			// buildOverlay stacks the keyboard region and view strip heights on top of the layout
			// height, so shifting up by them puts the layout's share of the overlay on this
			// buffer.
			int height = 0;
			if (keyboardConfig != null && (keyboardConfig.mode == 2 || keyboardConfig.mode == 4)) {
				height += keyboardConfig.bounds.height();
			}
			if (viewLayout != null && viewLayout.style > 1) {
				height += (viewLayout.size[1] + viewLayout.padding[1] + viewLayout.padding[3]);
			}
			canvas.drawBitmap(overlayBitmap, 0, (0 - height), null);
		} else {
			Sprite entry = dictCache.getEntry(layout.backgroundSprite);
			if (entry != null)
				entry.draw(canvas, paint, layout.bounds, false, false);
		}
		if (viewLayout != null
				&& viewLayout.style == 0) {
			Sprite entry = dictCache.getEntry(viewLayout.backgroundSprite);
			if (entry != null) {
				// Strip cells are stacked vertically for orientation 0, e.g. size 100 x 40 with
				// count 3 gives 100 x 120 before the padding is added.
				int width = viewLayout.size[0];
				int height = viewLayout.size[1];
				if (viewLayout.orientation == 0) {
					height *= viewLayout.count;
				} else {
					width *= viewLayout.count;
				}
				rect.set(viewLayout.offset[0]
						- viewLayout.padding[0],
						viewLayout.offset[1]
								- viewLayout.padding[1],
						width + viewLayout.offset[0]
								+ viewLayout.padding[2],
						height + viewLayout.offset[1]
								+ viewLayout.padding[3]);
				entry.draw(canvas, paint, rect, false,
						overlayMode != 0);
			}
		}
		paint.setAlpha(255);

		boolean is = false;
		for (byte i = 1; i <= layout.keyCount; ++i) {
			if (keys[i] == null
					|| (silent && keys[i].hasRepeatKey))
				continue;
			// When hint is set, letter keys a to z (codes 97 to 122) and the apostrophe are drawn
			// with the flag; when silent is set, keys with a repeat key are skipped.
			if (hint) {
				is = ((keys[i].defaultCode >= 97 && keys[i].defaultCode <= 122) || keys[i].defaultCode == '\'');
			}
			keys[i].drawKey(canvas, paint, false, 0, rect, is);
		}
		return renderBuffers[buffer];
	}
	
	/**
	 * Drops this slot's parsed sections; the shared static state stays.
	 */
	public final void reset() {
		loadType = 0;
		layout = null;
		viewLayout = null;
		keyboardConfig = null;
		barConfig = null;
		imeConfig = null;
		keys = null;
		nowMap = null;
		extraKeys = null;
	}

	/**
	 * The height covers the layout plus the keyboard region (modes 2 and 4) and a view strip of
	 * style above 1. The overlay keeps the screen width.
	 */
	public final void buildOverlay(byte mode) {
		int height = 0;
		if (layout != null) {
			height += layout.bounds.height();
		}
		if (keyboardConfig != null && (keyboardConfig.mode == 2 || keyboardConfig.mode == 4)) {
			height += keyboardConfig.bounds.height();
		}
		if (viewLayout != null && viewLayout.style > 1) {
			height += (viewLayout.size[1] + viewLayout.padding[1] + viewLayout.padding[3]);
		}
		// A smaller height reuses the existing bitmap, whose lower part render then shows.
		if (overlayKey != mode || height > overlayHeight
				|| overlayBitmap == null || overlayBitmap.isRecycled()) {
			if (overlayBitmap != null)
				overlayBitmap.recycle();
			overlayBitmap = null;
			if (decoder == null) decoder = new SkinDecoder();
			decoder.load(mode);
			overlayKey = mode;
			if (decoder.hasSkinImage) {
				int width = AppState.screenWidth;
				overlayBitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				overlayHeight = height;
				Canvas canvas = new Canvas();
				canvas.setBitmap(overlayBitmap);
				Bitmap bg;
				// Type 10 fills the overlay with the decoder's frameCount value as a solid color
				// and draws no image.
				if (decoder.skinType == 10) {
					canvas.drawColor(decoder.frameCount);
					bg = null;
				} else {
					bg = decoder.skinBitmap;
				}
				if (bg != null) {
					Rect src, dst;
					switch (decoder.skinType) {
					case 9:
						NinePatch patch = new NinePatch(bg, decoder.skinBytes, null);
						patch.draw(canvas, new Rect(0, 0, width, height));
						break;
					// Crops the image to the overlay's aspect ratio. E.g. for 1080 x 540 (ratio
					// 0.5): an 800 x 300 image (0.375) gives a = 600, offset 100, source columns
					// 100 to 700; an 800 x 600 image (0.75) keeps the top 800 x 400.
					case 4:
						float ratio = ((float) height) / ((float) width);
						int imgWidth = bg.getWidth();
						int imgHeight = bg.getHeight();
						float imgRatio = ((float) imgHeight) / ((float) imgWidth);
						if (ratio >= imgRatio) {
							int a = (int) (imgHeight / ratio);
							int offset = ((imgWidth - a) >> 1) + 0;
							src = new Rect(offset, 0, a + offset, imgHeight);
							dst = new Rect(0, 0, width, height);
						} else {
							src = new Rect(0, 0, imgWidth, (int) (imgWidth * ratio) + 0);
							dst = new Rect(0, 0, width, height);
						}
						canvas.drawBitmap(bg, src, dst, null);
						break;
					// Tiles the image left to right, then row by row, until the height is covered.
					case 3:
						int imgW = bg.getWidth();
						int imgH = bg.getHeight();
						int x = 0, y = 0;
						while (y < height) {
							canvas.drawBitmap(bg, x, y, null);
							x += imgW;
							if (x >= width) {
								x = 0;
								y += imgH;
							}
						}
						break;
					case 5:
						x = (width - bg.getWidth()) >> 1;
						y = (height - bg.getHeight()) >> 1;
						canvas.drawBitmap(bg, x, y, null);
						break;
					case 1:
						src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
						dst = new Rect(0, 0, width, height);
						canvas.drawBitmap(bg, src, dst, null);
						break;
					default:
						canvas.drawBitmap(bg, 0, 0, null);
						break;
					}
				}
				// Darkens the whole overlay with half-transparent black.
				if (ImeSettings.hasFeature) {
					canvas.clipRect(0, 0, width, height);
					canvas.drawColor(0x7f000000);
				}
			} else {
				overlayBitmap = null;
			}
		}
	}

	public final void load(byte idx, String label, boolean extra) {
    	loadPatchAssets();
		data = decodeEntry(label, (byte) 3);
    	
		// Both counts must be known before parse, since the arrays are sized on the first matching
		// section.
		groupCount = findMaxNumber(data, 4932953);
		slotCount = findMaxNumber(data, 5523792);
		
		parse(data, true);
		if (layout != null) {
			int layoutWidth = layout.bounds.width();

			// E.g. a layout 480 wide on a screen 1080 wide gives widthScale 2.25.
			if (layoutWidth == AppState.screenWidth) {
				widthScale = 1.0f;
			} else {
				widthScale = ((float) AppState.screenWidth) / ((float) layoutWidth);
			}

			float density = DeviceInfo.getDensityScale(layoutWidth, AppState.isPortrait);
			if (density == AppState.densityScale) {
				heightScale = 1.0f;
			} else {
				heightScale = AppState.densityScale / density;
			}
			baseScale = heightScale;
			lastScale = heightScale;

			sectionHeights[idx] = layout.bounds.height();
			// The skin size setting scales height by 3% per step below zero and by 5% per step
			// above, e.g. -2 gives x0.94 and 3 gives x1.15.
			if (ImeSettings.skinType < 0) heightScale *= (1.0f + ImeSettings.skinType * 0.03f);
			else heightScale *= (1.0f + ImeSettings.skinType * 0.05f);
			maxScale = heightScale;
			// A nonzero size limit in the sprite table replaces the layout width when the sprite
			// density is worked out.
			if (dictCache.sizeLimit != 0) density = DeviceInfo.getDensityScale(dictCache.sizeLimit, true);
			if (density == AppState.densityScale) {
				densityScale = 1.0f;
			} else {
				densityScale = AppState.densityScale / density;
			}
			AppState.heightRatio = densityScale;
			// E.g. a section 300 high with heightScale 1.15 gives 345.
			scaledHeight = Math.round(sectionHeights[idx] * heightScale);
		}
		updateChildren();
		// Slot 0 only becomes current; other slots are scaled and fitted to the screen here.
		if (idx == 0) {
			current = this;
		} else {
			if (widthScale != 1.0f || heightScale != 1.0f) applyScale();
			layout.bounds.bottom = scaledHeight;
			layout.bounds.right = AppState.screenWidth;
			refreshOverlay();
			loaded = true;
		}
	}

	@Override
	protected final void onSectionKey(int p) {
		switch (p) {
			case 5259598:
				layout = new LayoutConfig();
				break;
			case 4407630:
				keyboardConfig = new KeyboardConfig();
				break;
			case 4999507:
				viewLayout = new ViewLayout();
				break;
			case 4737358:
				imeConfig = new ImeSkinConfig();
				break;
			case 4804176:
				nowMap = new NowMap();
				break;
			case 4932953:
				if (keys == null) {
					layout.keyCount = (short) groupCount;
					keys = new KeyPainter[groupCount + 1];
				}
				if (sectionNumber <= layout.keyCount)
					keys[sectionNumber] = new KeyPainter();
				break;
			case 5523792:
				if (extraKeys == null) {
					layout.extraKeyCount = (short) slotCount;
					extraKeys = new KeyPainter[layout.extraKeyCount + 1];
				}
				if (sectionNumber <= layout.extraKeyCount)
					extraKeys[sectionNumber] = new KeyPainter();
				break;
			case 5066578:
				barConfig = new BarSkinConfig();
				break;
			default:
				break;
		}
	}

	@Override
	protected final void onKeyValues(int section, int key, int pos) {
		switch (section) {
		case 5195334:
			// Offsets and the L count are read only while loadType is 0, which init sets for slot
			// 0, so the shared offset arrays come from slot 0.
			if (loadType == 0 && sectionNumber <= keyCount) {
				int offset = sectionNumber << 1;
				int[] ofs = parseIntList(pos, 2);
				scaledOffsets[offset + 0] = ofs[0];
				scaledOffsets[offset + 1] = ofs[1];
				savedOffsets[offset + 0] = ofs[0];
				savedOffsets[offset + 1] = ofs[1];
			}
			break;
		case 4804176:
			nowMap.parsePacket(key, line, pos);
			break;
		case 4407630:
			keyboardConfig.parsePacket(key, line, pos);
			break;
		case 4737358:
			imeConfig.parsePacket(key, line, pos);
			break;
		case 4932953:
			if (sectionNumber <= layout.keyCount) {
				keys[sectionNumber].parseField(key, line, pos);
			}
			break;
		case 5523792:
			if (sectionNumber <= layout.extraKeyCount) {
				extraKeys[sectionNumber].parseField(key, line, pos);
			}
			break;
		case 5066578:
			barConfig.parsePacket(key, line, pos);
			break;
		case 5259598:
			if (key == 0x4c) { // L
				if (loadType == 0) {
					keyCount = (short) parseDecimal(pos);
					dirtyFlag = true;
					// The offset arrays are replaced on each L key, so offsets read earlier are
					// lost.
					scaledOffsets = new int[(keyCount + 1) << 1];
					savedOffsets = new int[(keyCount + 1) << 1];
				}
			} else {
				layout.parsePacket(key, line, pos);
			}
			break;
		case 4999507:
			if (viewLayout == null) {
				viewLayout = new ViewLayout();
			}
			viewLayout.parsePacket(key, line, pos);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true, and records the key for the current buffer, when there is no bitmap, the key
	 * differs or the bitmap is not the current buffer. Otherwise it advances bufferIndex and
	 * returns false.
	 */
	public final boolean checkChanged(byte keyCode, Bitmap bitmap) {
		if (bitmap == null) {
			lastKeys[bufferIndex] = keyCode;
			return true;
		}
		if (keyCode != lastKeys[bufferIndex]) {
			lastKeys[bufferIndex] = keyCode;
			return true;
		}
		if (bitmap != renderBuffers[bufferIndex]) {
			lastKeys[bufferIndex] = keyCode;
			return true;
		}
		bufferIndex ++;
		if (bufferIndex >= 2) bufferIndex = 0;
		return false;
	}
	
	/**
	 * Any exception during loading leaves the slot marked not loaded, though it stays in
	 * instances.
	 */
	public final void init(byte idx, boolean extra) {
    	try {
    		reloadDictCache();
    		loadType = idx;
    		load(idx, (idx == (byte) 14)?
    				ResourceStrings.decorateLabel(sourceName, false):
    				ResourceStrings.decorateLabel(ResourceStrings.categories[idx], false), extra);
    	} catch (Exception e) {
    		loaded = false;
    	}
    }
	
	/**
	 * Builds the overlay for the stored mode, or drops the reference when the mode is 0 or below.
	 */
	public final void refreshOverlay() {
		overlayMode = AppState.usageStore.getByte(33);
		if (overlayMode > 0) {
			buildOverlay(overlayMode);
		} else {
			overlayBitmap = null;
		}
	}
	
}
