/*
 * Holds process-wide input method state as public static fields that other classes read and write
 * directly, with no locking, plus a few helpers for a one-slot message and the shared PlumEngine.
 * setMessage stores a message and builds messageTag from ResourceStrings.extraLabels, and
 * takeMessage hands that message over once and clears it. initEngine creates the engine on its
 * first call only, while refreshEngine re-runs initialisation on an engine that already exists;
 * both call FileUtil.prepare first. Other classes expect some fields to be filled before they run:
 * UsageStore reads dataDir and the screen sizes, ContactIndex reads apiLevel, and InfoView reads
 * the text sizes and the engine.
 */
package com.baidu.input.pub;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.graphics.Rect;

import com.baidu.BarSkinConfig;
import com.baidu.ImeSkinConfig;
import com.baidu.input.ime.RecentWords;
import com.baidu.input.multimedia.RecordLog;

public final class AppState
{
    /**
     * Returns the stored message and empties the slot, so a second call before the next setMessage
     * returns null and hasMessage reads false.
     */
    public static final String takeMessage()
    {
        String s = pendingMessage;
        pendingMessage = null;
        hasMessage = false;
        return s;
    }

    public static final void initEngine(Context context)
    {
        // Only the first call builds the engine; later calls return at once, even with a different
        // context.
        if(engine == null) {
            FileUtil.prepare(context);
            engine = new PlumEngine();
            engine.initEngine(context);
        }
    }

    /**
     * A null message only clears hasMessage; any string stored earlier stays in pendingMessage
     * until takeMessage runs. labelIndex 0 clears messageTag, and any other value indexes
     * extraLabels, so it must lie within that array.
     */
    public static final void setMessage(String message, byte labelIndex)
    {
        if(message == null) {
            hasMessage = false;

        } else {
            pendingMessage = message;
            hasMessage = true;
        }

        if(labelIndex != 0) {
            StringBuilder sbuilder = new StringBuilder();
            sbuilder.append(ResourceStrings.extraLabels[labelIndex]);

            // Index 45 uses its label alone; any other index, for example 3, gives extraLabels[3]
            // followed by extraLabels[46].
            if(labelIndex != 45) {
                sbuilder.append(ResourceStrings.extraLabels[46]);
            }

            messageTag = sbuilder.toString();

        } else {
            messageTag = null;
        }
    }

    /**
     * Resets the pending flag, type and title in one step.
     */
    public static final void clearPending()
    {
        hasPending = false;
        pendingType = 0;
        pendingTitle = null;
    }

    /**
     * Unlike initEngine, this does nothing when no engine exists yet. It re-initialises an
     * existing engine in place, so code holding AppState.engine keeps the same object.
     */
    public static final void refreshEngine(Context context)
    {
        if(engine != null) {
            FileUtil.prepare(context);
            engine.initEngine(context);
        }
    }

    public static boolean isInputShown;
    public static boolean isCandidateShown;
    public static boolean hasMessage;
    public static int pendingType;
    public static boolean hasPending;
    public static String pendingTitle;
    public static String messageTag;
    public static boolean isFullscreen;
    /**
     * UsageStore builds its file path from this and updateForVersion writes an asset copy into it,
     * so it must be set before a UsageStore is created.
     */
    public static String dataDir;
    public static String upgradeDir;
    public static boolean isLandscape;
    public static byte punctMode;
    public static byte digitMode;
    public static String cacheDir;
    public static int networkType;
    public static byte barVisible;
    public static boolean isTyping;
    public static boolean isSelecting;
    public static byte columnCount;
    public static Rect displayRect;
    public static boolean voiceEnabled;
    public static boolean handWriteEnabled;
    public static ImeSkinConfig imeSkinConfig;
    public static BarSkinConfig barSkinConfig;
    public static byte cellCount;
    public static int screenState;
    public static Notification notification;
    public static byte messageCategory;
    /**
     * Null until initEngine runs; InfoView calls PlGetCoreInfo on it for an "IC:" line.
     */
    public static PlumEngine engine;
    public static RecentWords recentWords;
    public static UsageStore usageStore;
    public static RecordLog recordLog;
    public static RecordLog otherRecordLog;
    /**
     * Reachable only through takeMessage, which also clears it.
     */
    private static String pendingMessage;
    public static boolean isFirstInit;
    public static boolean isRegistered;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    public static boolean cloudEnabled;
    public static boolean contactEnabled;
    public static int inputMethod;
    public static CoreString composingText;
    public static byte currentType;
    public static CoreString selectedCandidate;
    /**
     * Starts as an empty object rather than null, so copy() and isAvailable() can be called on it
     * before anything was committed; isAvailable() then returns false.
     */
    public static CoreString lastCommitted = new CoreString();
    public static byte keyboardLayout;
    public static char[] inputBuffer;
    public static char lastChar;
    public static byte maxCandCount;
    public static boolean[] menuFlags;
    public static String[] candidateLabels;
    public static String[] extraItems;
    public static String methodDir;
    public static AlertDialog alertDialog;
    /**
     * ContactIndex reads this only once, when its instance is first built, and picks the older
     * contacts reader below 5, so it must be set before that.
     */
    public static short apiLevel;
    public static String versionName;
    public static String channel;
    /**
     * When a new UsageStore file is created, screenHeight is divided by this value, and this value
     * by screenHeight, to pick the screen-ratio levels.
     */
    public static short minWidth;
    public static short screenHeight;
    public static short screenWidth;
    public static short keyWidth;
    public static int colorScheme;
    public static byte inputMode;
    public static boolean isFullKeyboard;
    public static boolean isPortrait;
    public static boolean trackBallEnabled;
    public static byte zoomLevel;
    public static float densityScale;
    public static float pixelScale;
    public static float fontScale;
    public static byte spacing;
    public static byte cornerRadius;
    /**
     * InfoView uses this as its base text size. It adds 2 or 3 for short centered lines and
     * subtracts spacing for blank lines.
     */
    public static byte textSize;
    public static byte margin;
    public static String platform;
    public static String deviceModel;
    public static String packageName;
    public static String methodName;
    public static String skinVer;
    public static boolean isSdCardMounted;
    public static boolean isFirstLaunch = true;
    /**
     * One flag per key slot, 33 in all, each false at start.
     */
    public static boolean[] keyEnabled = new boolean[33];
    public static boolean isBusy = false;
    public static boolean isHomeVisible = false;
    public static boolean autoDegrade = false;
    public static boolean screenOff = false;
    public static boolean isKeyPress = false;
    public static boolean isCurveSelect = true;
    public static boolean invisible = false;
    public static int wordValue = 0;
    public static boolean isInputActive = false;
    public static int versionCode;
    public static String deviceId;
    public static String proxyHost;
    public static int proxyPort;
    public static boolean isSpecialApp;
    public static byte hardKeyboardType;
    public static boolean hardKeyboardActive;
    public static boolean colEnabled;
    public static float heightRatio = 1.0f;
    public static boolean isSymbol;
    public static boolean hasTheme;
    public static boolean isNumeric;
    public static boolean isCompact;
    public static boolean isDefaultSkt1;
    public static boolean isVoice;
    public static boolean symbolLocked;
    public static String statusText;
    public static int composingCount;
    public static int cursorPos;
    public static int selectedIndex;
    public static byte reloadFlags;
    public static boolean needsRefresh;
    /** Set when a theme package was added, so the theme strip lists the packages again. */
    public static boolean reloadThemeClips;
    /** True at start, so the first field reads the settings; set again when a setting changes. */
    public static boolean configDirty = true;
    public static boolean configActive;
    public static boolean pendingHelp;
    public static boolean restartPending;
    public static boolean useLocale;
    public static String locale;
    public static String osVersion;
    public static int listKind;
    public static char[] candChars;
    public static char composingChar;
    public static boolean charComposing;
    public static boolean contactMode;
    public static boolean quickListMode;
    public static boolean isSplit;
    public static boolean isDebug;
    public static boolean isSpecialInput;
    public static boolean isHandwriting;
    public static boolean cikuDialogClicked;
    public static byte commitInfo;
    public static int keyboardY;
    public static int keyboardWidth;
    public static int candidateHeight;
    public static Rect toolbarRect;
    public static Rect chooserButtonRect;
    public static int viewHeight;
    public static int extraHeight;
    public static int heightMode;
    public static int pixelOffset;
    public static int fontSize;
    public static String pendingHint;
    public static boolean quickDigitEnabled;
    public static boolean keymapDirty;
    public static int displayLevel;
    public static byte cellHeight;
    public static String userId;
    /** Pictures sent from the multimedia screens are capped at 320 px wide instead of 480. */
    public static boolean isSmallScreen;
    /** Set while MultiMediaActivity is open. */
    public static boolean multimediaActive;
    /** Set while CaptureActivity (the QR scanner) exists. */
    public static boolean capturing;
    /** The candidate lists offered after a typed symbol and after a typed digit. */
    public static String[] symbolList, digitList;
}
