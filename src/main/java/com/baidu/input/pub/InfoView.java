/*
 * Builds a scrolling page of white text lines from the string array that FileUtil.loadStringArray
 * loads for infoPath, with one TextView per entry in a vertical layout. Up to two leading tabs
 * choose the alignment and size, and blank entries become smaller spacer views. The lines "ID:",
 * "v " and "IC:" are replaced by a device code, the version name from AppState and two numbers
 * from the engine. The device code joins a 12-digit key derived from an MD5 of the device ID with
 * a scrambled copy of DeviceInfo.infoParts[0]. isReady turns true only after the whole layout has
 * been added.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class InfoView extends ScrollView
{
    public InfoView(Context context, String infoPath)
    {
        super(context);
        setVerticalScrollBarEnabled(false);

        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        // The side margins and bottom padding come from AppState, which must be filled before this
        // view is built.
        linearlayout.setPadding(AppState.margin, 0, AppState.margin, AppState.spacing);

        String[] texts = FileUtil.loadStringArray(context, infoPath);
        TextView textview;
        byte hang;
        int lines = texts.length;

        for(byte i = 0; i < lines; i++) {
            textview = new TextView(context);
            String text = texts[i];

            if(text == null || text.length() == 0) {
                // A null or empty entry gives a blank line AppState.spacing smaller than normal
                // text.
                textview.setTextSize(AppState.textSize - AppState.spacing);
                linearlayout.addView(textview);

            } else {
                // leading tabs select the alignment: one centers, two align right
                hang = 0;

                if(text.charAt(0) == '\t') {
                    hang++;
                }

                // Only the first two characters are checked, so a third tab stays in the text.
                if(text.length() > 1 && text.charAt(1) == '\t') {
                    hang++;
                }

                if(hang > 0) {
                    text = text.substring(hang);
                }

                // Matches are tested on the text with its tabs removed. "ID:" keeps the whole
                // original entry and appends the code, while the other two replace the entry.
                if(text.equals("ID:")) {
                    texts[i] = texts[i] + getIdCode();

                } else if(text.equals("v ")) {
                    texts[i] = 'v' + AppState.versionName;

                } else if(text.equals("IC:")) {
                    // AppState.engine must already exist here. The first two ints it returns are
                    // shown joined by a dash, for example 3-12.
                    int[] arr = AppState.engine.PlGetCoreInfo();
                    texts[i] = text + arr[0] + '-' + arr[1];
                }

                switch(hang) {
                    case 1:

                        // Centered lines get larger the shorter they are: over 16 characters use
                        // the base size, 11 to 16 add 2, and 10 or fewer add 3, with lengths
                        // measured after trimming.
                        if(texts[i].trim().length() > 16) {
                            textview.setTextSize(AppState.textSize);

                        } else if(texts[i].trim().length() > 10) {
                            textview.setTextSize(AppState.textSize + 2);

                        } else {
                            textview.setTextSize(AppState.textSize + 3);
                        }

                        textview.setGravity(Gravity.CENTER);
                        break;

                    case 2:
                        textview.setTextSize(AppState.textSize);
                        textview.setGravity(Gravity.RIGHT);
                        break;

                    default:
                        textview.setTextSize(AppState.textSize);
                        textview.setGravity(Gravity.LEFT);
                        break;
                }

                textview.setText(texts[i]);
                textview.setTextColor(0xffffffff);
                linearlayout.addView(textview);
            }
        }

        addView(linearlayout);
        isReady = true;
    }

    private final String getIdCode()
    {
        // A null or empty first info part yields an empty code, device key included, so the ID
        // line shows only its label.
        if(DeviceInfo.infoParts[0] == null) {
            return "";
        }
        String s = DeviceInfo.infoParts[0].toUpperCase();

        if(s.length() == 0) {
            return "";
        }
        char[] chars = s.toCharArray();
        StringBuilder sbuilder = new StringBuilder();
        char[] codes = chars;

        // rotate letters by 12 and digits by 5, then reverse the order
        for(int lines = codes.length, hang = 0; hang < lines; hang++) {
            // Example: "Q7" becomes 'C' (Q plus 12 wraps past Z) and '2' (7 plus 5 wraps past 9),
            // then reverses to "2C". Other characters pass through unchanged.
            char ch = codes[hang];

            if(ch > '@' && ch < '[') {
                ch = (char)(ch + 12);

                if(ch >= '[') {
                    ch = (char)('A' + (ch - 91));
                }
            }

            if(ch > '/' && ch < ':') {
                ch = (char)(ch + 5);

                if(ch >= ':') {
                    ch = (char)('0' + (ch - 58));
                }
            }

            sbuilder.insert(0, ch);
        }

        return getDeviceKey() + sbuilder.toString();
    }

    private final String getDeviceKey()
    {
        String s = DeviceInfo.getDeviceId(getContext());
        // Only the first 12 hex characters of the digest are used. Letters a-f and A-F both become
        // the digits 2-7, so the key is all digits; for example "a9F0" gives "2970".
        char hash[] = DeviceInfo.md5Hex(s + s + "_sampleinput2010");

        // Without a digest the key falls back to twelve zeros.
        if(hash == null) {
            return "000000000000";
        }
        StringBuilder sbuilder = new StringBuilder();

        for(byte i = 0; i < 12; i++) {
            if(hash[i] >= 'a' && hash[i] <= 'f') {
                sbuilder.append((char)(hash[i] - 47));

            } else if(hash[i] >= 'A' && hash[i] <= 'F') {
                sbuilder.append((char)(hash[i] - 15));

            } else {
                sbuilder.append(hash[i]);
            }
        }

        return sbuilder.toString();
    }

    public boolean isReady;
}
