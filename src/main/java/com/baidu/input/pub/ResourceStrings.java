package com.baidu.input.pub;

import android.content.Context;
import android.content.res.Resources;

/**
 * Central storage for shared strings.
 */
public final class ResourceStrings {
    /**
     * All fields stay null until loadStrings fills them; the accessors below assume the needed
     * arrays are loaded.
     */
    public static String[] mainLabels;

    public static String[] suffixes;

    public static String[] settingLabels;

    public static String[] prefixes;

    public static String[] hints;

    public static String tipText;

    public static String[] tabLabels;

    public static String[] notiTexts;

    public static String[] infoTexts;

    public static String appName;

    public static String[] modeLabels;

    public static String[] categories;

    public static String footer;

    public static String[] altLabels;

    public static String[] keyLabels;

    public static String[] extraLabels;

    public static String[] extraTexts;

    public static String[] symbolFiles;

    public static String[] tipStrings;

    /** The symbols offered to the hardware keyboard, read from the asset "hardsym". */
    public static String[] hardSymbols;

    /** Short names of the keymap groups, indexed by KeymapCycle.keyGroup. */
    public static String[] keymapLabels;

    /**
     * The value of the SKT1 and BDT4 preferences while the built-in file is chosen: the app's name,
     * which the skin list and the keymap-file list give the built-in entry. Set with appName.
     */
    public static String defaultValue;

    public static final String getInfoWithFooter(byte index) {
        return infoTexts[index] + "\n" + footer;
    }

    /**
     * Build a label text from the label template at the specified index,
     * replacing its '$' marker with one of two option words.
     * 
     * @param index
     *            index of the target label
     * @param isDown
     *            selects which option word replaces the '$' marker
     * @return String the resultant label
     */
    public static final String getLabelWithOption(byte index, boolean isDown) {
        // Only the first '$' is replaced, by infoTexts[7] when isDown and infoTexts[8] otherwise;
        // text without '$' is returned unchanged.
        String labelText = infoTexts[index];
        int dollarIndex = labelText.indexOf('$');
        if (dollarIndex >= 0) {
            StringBuffer buffer = new StringBuffer(labelText);
            buffer.deleteCharAt(dollarIndex);
            if (isDown) {
                buffer.insert(dollarIndex, infoTexts[7]);
            } else {
                buffer.insert(dollarIndex, infoTexts[8]);
            }
            labelText = buffer.toString();
        }
        return labelText;
    }

    /**
     * Returns the first prefixes entry that begins with text, minus its first two characters, e.g.
     * entry "abcd" with text "ab" gives "cd". If nothing matches, or prefixes is not loaded, text
     * comes back unchanged. An empty text matches the first entry.
     */
    public static final String expandPrefix(String text) {
        String result = text;
        if (prefixes != null) {
            int size = prefixes.length;
            for (byte index = 0 ; index < size ; index++) {
                if (prefixes[index].startsWith(text)) {
                    result = prefixes[index].substring(2);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Append the word suffix according to predefined indication.
     * 
     * @param word
     *            the word to which the suffix will be appended.
     * @param suffixIndex
     *            byte indicating the word suffix to append.
     * @return String the resultant word.
     * @see #findSuffixIndex(String)
     */
    public static final String appendSuffix(String word, byte suffixIndex) {
        // Index 0 means "no suffix", the same value findSuffixIndex returns when nothing matches,
        // so suffixes[0] is never appended.
        if (suffixIndex != 0) {
            word += suffixes[suffixIndex];
        }

        return word;
    }

    public static final String decorateLabel(String source, boolean isActive) {
        StringBuilder builder = new StringBuilder();
        if (AppState.isSymbol) {
            // Any ratio below 2.5 uses modeLabels 0 to 2; larger ratios use 3 to 5.
            int modeIndex = (AppState.densityScale < 2 || AppState.densityScale < 2.5) ? 0 : 3;
            builder.append(modeLabels[modeIndex]);
            if (isActive) {
                if (AppState.isPortrait) {
                    builder.append(modeLabels[modeIndex + 1]);
                } else {
                    builder.append(modeLabels[modeIndex + 2]);
                }
            } else {
                if (AppState.isPortrait) {
                    builder.append(mainLabels[9]);
                } else {
                    builder.append(mainLabels[10]);
                }
            }
        } else {
            builder.append(AppState.dataDir);
            if (AppState.isPortrait) {
                builder.append(mainLabels[9]);
            } else {
                builder.append(mainLabels[10]);
            }
            if (isActive) {
                builder.append(mainLabels[24]);
            }
        }
        builder.append(source);

        return builder.toString();
    }

    public static final String buildSummary(String[] data, Context context) {
        int size = data.length;
        StringBuilder builder = new StringBuilder();
        builder.append(infoTexts[42]).append(':');
        // Each value is appended only when data[4] is set; otherwise its label line stays empty.
        if (4 < size
                && data[4] != null) {
            builder.append(data[2]);
        }
        builder.append('\n').append(infoTexts[40]).append(':');
        if (6 < size
                && data[4] != null) {
            builder.append(data[6]);
        }
        return builder.append('\n').append(infoTexts[54]).toString();
    }

    public static final byte findSuffixIndex(String word) {
        int size = suffixes.length;
        // The search starts at 1 so that 0 is left to mean "no suffix"; the first matching entry
        // in array order wins.
        for (byte index = 1 ; index < size ; index++) {
            if (word.endsWith(suffixes[index])) {
                return index;
            }
        }

        return 0;
    }

    public static final String formatEntry(byte infoType,
            byte infoIndex, int value) {
        String result;
        switch (infoType) {
        case 1:
            result = notiTexts[infoIndex];
            break;
        default:
            result = infoTexts[infoIndex];
            break;
        }
        // Only the first '#' becomes the decimal value, e.g. "# left" with 5 gives "5 left". Type
        // 1 reads notiTexts; every other type reads infoTexts.
        int index = result.indexOf('#');
        if (index >= 0) {
            StringBuffer buffer = new StringBuffer(result);
            buffer.deleteCharAt(index);
            buffer.insert(index, value);
            result = buffer.toString();
        }

        return result;
    }

    /**
     * Load string arrays required for cursory ime manipulation.
     * 
     * @param context
     *            application context
     * @param hasInfo
     *            a boolean indicates whether infos are required
     * @param hasNoti
     *            a boolean indicates whether notification texts are required
     */
    public static final void loadStrings(Context context, boolean hasInfo,
            boolean hasNoti) {
        // Most arrays load only once; appName and settingLabels are reloaded on every call. Infos
        // and notification texts come from files and load only when requested.
        Resources resources = context.getResources();
        if (suffixes == null) {
            suffixes = resources.getStringArray(2131230729);
        }
        if (symbolFiles == null) {
            symbolFiles = resources.getStringArray(2131230724);
        }

        if (mainLabels == null) {
            mainLabels = resources.getStringArray(2131230730);
        }
        if (tabLabels == null) {
            tabLabels = resources.getStringArray(2131230731);
        }
        if (hasInfo && infoTexts == null) {
            infoTexts = FileUtil.loadStringArray(context, "infos");
        }
        if (hasNoti && notiTexts == null) {
            notiTexts = FileUtil.loadStringArray(context, "noti");
        }
        if (modeLabels == null) {
            modeLabels = resources.getStringArray(2131230733);
        }

        loadMenuLabels(resources);
        if (categories == null) {
            categories = resources.getStringArray(2131230728);
        }
        if (keymapLabels == null) {
            keymapLabels = resources.getStringArray(com.baidu.padinput.R.array.inputMode_keymap);
        }
        appName = resources.getString(2131165184);
        defaultValue = appName;
        if (footer == null) {
            footer = resources.getString(2131165225);
        }
        if (tipText == null) {
            tipText = resources.getString(2131165190);
        }
    }

    public static final void loadMenuLabels(Resources resources) {
        // Reloading before the overwrite below means slot 3 always starts from its resource value.
        // When registered, slot 5 replaces it.
        settingLabels = resources.getStringArray(2131230735);
        if (AppState.isRegistered) {
            settingLabels[3] = settingLabels[5];
        }
    }
}
