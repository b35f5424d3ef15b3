/*
 * Draws one keyboard skin element, either from a skin bitmap or from flat colors and a border.
 * readProperty fills the colors and base size from parsed property values and may darken the
 * colors. scale derives the scaled size from the base size. draw picks a pressed, hover or normal
 * image id from the shared SkinManager.dictCache, or falls back to the color fields when no image
 * id applies. A color or image id of 0 means unset throughout.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;

public final class Sprite extends AsciiParser {
    public int normalColor;
    public int borderColor;
    public int pressedColor;
    public int hoverColor;
    public Bitmap image;
    public int hoverImageId;
    public int pressedImageId;
    public int imageId;
    public int layer;
    private short baseHeight;
    public int scaledHeight;
    private short baseWidth;
    public short scaledWidth;

    public Sprite() {
        layer = 1;
        normalColor = 0;
        pressedColor = 0;
        hoverColor = 0;
        borderColor = 0;
        scaledHeight = 0;
    }

    /**
     * Halves each of red, green and blue and keeps alpha, so 0xFF804020 becomes 0xFF402010.
     */
    public static final int darkenColor(int color) {
        int darkened = ((color >> 16) & 255) >> 1;
        return (((darkened << 16) | (-16777216 & color)) | (((color >> 8) & 255) >> 1) << 8) | ((color & 255) >> 1);
    }

    /**
     * Loads at most once: nothing happens once image is set or when imageId is 0. extractAlpha
     * yields an alpha-only copy of the cached skin bitmap.
     */
    public final void loadImage() {
        if (image == null && imageId != 0) {
            SkinBitmap skinedImg = SkinManager.dictCache.getImage(imageId);
            if (skinedImg != null && skinedImg.bitmap != null) {
                image = skinedImg.bitmap.extractAlpha();
            }
        }
    }

    /**
     * Products are truncated toward zero, so a base width of 45 scaled by 1.5 gives 67.
     */
    public final void scale(float factor) {
        scaledWidth = (short) ((int) (((float) baseWidth) * factor));
        scaledHeight = (short) ((int) (((float) baseHeight) * factor));
    }

    /**
     * Colors are parsed as hex and halved when ImeSettings.hasFeature is set; widths and heights
     * also reset the scaled size to the new base. Unknown ids are ignored.
     */
    public final void readProperty(int propertyId, byte[] buffer, int range) {
        switch (propertyId) {
        case 100:
            hoverColor = parseHexColor(buffer, range);
            if (ImeSettings.hasFeature) {
                hoverColor = darkenColor(hoverColor);
            }
            break;
        case 51:
            baseHeight = (short) parseDecimal(buffer, range);
            scaledHeight = baseHeight;
            break;
        case 33:
            normalColor = parseHexColor(buffer, range);
            if (ImeSettings.hasFeature) {
                normalColor = darkenColor(normalColor);
            }
            break;
        case 32:
            layer = parseDecimal(buffer, range);
            break;
        case 34:
            borderColor = parseHexColor(buffer, range);
            if (ImeSettings.hasFeature) {
                borderColor = darkenColor(borderColor);
            }
            break;
        case 30:
            baseWidth = (short) parseDecimal(buffer, range);
            scaledWidth = baseWidth;
            break;
        case 35:
            pressedColor = parseHexColor(buffer, range);
            if (ImeSettings.hasFeature) {
                pressedColor = darkenColor(pressedColor);
            }
            break;
        default:
            break;
        }
    }

    /**
     * A pressed state uses only pressedImageId; otherwise a nonzero hoverImageId wins when
     * hovering and imageId is the fallback. With no image id chosen, the color path applies the
     * same rule to the colors. Nothing is drawn when dictCache is null.
     */
    public final void draw(Canvas canvas, Paint paint, Rect rect, boolean pressed, boolean hover) {
        if (SkinManager.dictCache != null) {
            int selection = 0;
            if (pressed) {
                selection = pressedImageId;
            } else {
                if (hover) {
                    selection = hoverImageId;
                }
                if (selection == 0) {
                    selection = imageId;
                }
            }
            if (selection != 0) {
                SkinBitmap skinSprite = SkinManager.dictCache.getImage(selection);
                if (skinSprite != null) {
                    if (skinSprite.bitmap != null) {
                        if (skinSprite.bitmap.getWidth() != rect.width() || skinSprite.bitmap.getHeight() != rect.height()) {
                            // The rescaled bitmap replaces the cached entry's bitmap, so later
                            // draws at the same size skip the rescale.
                            skinSprite.bitmap = Bitmap.createScaledBitmap(skinSprite.bitmap, rect.width(),
                                    rect.height(), true);
                        }
                        canvas.drawBitmap(skinSprite.bitmap, (float) rect.left, (float) rect.top, paint);
                    } else if (skinSprite.ninePatch != null) {
                        skinSprite.ninePatch.draw(canvas, rect);
                    }
                }
            } else {
                Rect drawArea = new Rect(rect);
                // The border outline uses a rect shrunk by one pixel at right and bottom, and the
                // fill then starts one pixel in from left and top. A border is drawn only when
                // scaledHeight is positive.
                if (scaledHeight > 0 && borderColor != 0) {
                    drawArea.right--;
                    drawArea.bottom--;
                    paint.setColor(borderColor);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(drawArea, paint);
                    drawArea.left++;
                    drawArea.top++;
                }
                if (pressed) {
                    selection = pressedColor;
                } else {
                    if (hover) {
                        selection = hoverColor;
                    }
                    if (selection == 0) {
                        selection = normalColor;
                    }
                }
                if (selection != 0) {
                    paint.setColor(selection);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(drawArea, paint);
                }
                // Alpha is reset to opaque after the color path, because the fill color set above
                // may have changed it.
                paint.setAlpha(255);
            }
        }
    }
}
