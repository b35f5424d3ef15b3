/*
 * Holds the geometry of an icon region, read one key at a time by readField. readField maps
 * numeric keys to fields using the inherited decimal and list parsers. scale multiplies some
 * fields by a ratio.
 */
package com.baidu;

/**
 * 从键值配置中读取的图标区域描述信息
 */
final public class SpriteInfo extends AsciiParser {
    public short type;
    
    public int height, advance, top;
    public short left, right, bottom;
    
    public int width;
    public int[] margin = new int[4];

    // 按比例缩放坐标信息
    public final void scale(float ratio) {
        // Compound assignment truncates back to int or short; for example a width of 15 times 1.5
        // becomes 22. height, advance, right and bottom are not scaled.
        margin[0] *= ratio;
        margin[1] *= ratio;
        margin[2] *= ratio;
        margin[3] *= ratio;
        width *= ratio;
        top *= ratio;
        left *= ratio;
    }
    
    // 按键号读取对应字段
    public final void readField(int key, byte[] value, int offset) {
        switch (key) {
        case 37:
            left = (short)parseDecimal(value, offset);
            break;
        case 38:
            top = parseDecimal(value, offset);
            break;
        case 41:
            right = (short)parseDecimal(value, offset);
            break;
        case 42:
            bottom = (short)parseDecimal(value, offset);
            break;
        case 44:
            advance = parseDecimal(value, offset);
            break;
        case 52:
            type = (short)parseDecimal(value, offset);
            break;
        case 58:
            // Replaces the default array with the 4 parsed values.
            margin = parseIntList(value, offset, 4);
            break;
        case 59:
            width = parseDecimal(value, offset);
            break;
        case 60:
            height = parseDecimal(value, offset);
            break;
        }
    }
}
