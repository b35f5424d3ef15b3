/*
 * Holds input-method preferences in static fields and fills them from the app's default
 * SharedPreferences file and from AppState.usageStore. With friendly true, loadSettings reads each
 * preference and passes the fuzzy-pinyin flags to the engine under its lock. With friendly false,
 * the static values from earlier calls are kept and only the hardware-keyboard rules at the end
 * are applied again. Those rules clear the hardware keyboard type and active flag when
 * hasHardInput is false. They let keyWriteMode follow the saved flag only when no hardware
 * keyboard is active.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.AppState;

public final class ImeSettings {
   public static boolean addSpace;
   public static boolean autoUp;
   public static boolean big5;
   public static boolean bhcut;
   public static byte candSize;
   public static byte cpIndex;
   public static int dashSize;
   public static boolean exView;
   public static boolean force9Key;
   public static int hwColor;
   public static byte hwBrush;
   public static byte hwSpeed;
   public static int hwSize;
   public static boolean juziEnabled;
   public static byte keyWav;
   public static boolean keyWriteMode;
   public static boolean gbkMode;
   public static boolean ziciFreq;
   public static boolean ziciFreqCache;
   public static boolean wbpyEnabled;
   public static boolean showArrow;
   public static boolean hasDash;
   public static boolean t9Mode;
   public static boolean shuangPinMode;
   public static boolean mixEnch;
   private static boolean keyWriteFlag;
   public static byte upFreq = 7;
   public static byte slidingSetting;
   public static byte yunInputMode;
   public static String skt1;
   public static String bdt4;
   public static boolean keyMask;
   public static byte skinType;
   public static byte enSort;
   public static boolean corrected;
   public static boolean hardInput;
   public static boolean softInput;
   private static boolean hasHardInput;
   public static byte vibrate;
   public static boolean[] mohuFlags;
   public static byte wordAssoc;//单词联想
   public static boolean space2Lx;
   public static boolean hasFeature;
   public static boolean showHint;
   public static boolean showDragLine;
   public static boolean showPress;
   public static boolean inputActive;

    public static final void loadSettings(Context context, boolean friendly) {
       if(friendly) {
          // Opens the preference file named after the package with the _preferences suffix, in
          // mode 0 (private).
          SharedPreferences sp1 = context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
          if(null == sp1) {
             return;
          }

          ziciFreq = sp1.getBoolean("zicifreq", true);
          ziciFreqCache = ziciFreq;
          showHint = sp1.getBoolean("showhint", true);
          showDragLine = sp1.getBoolean("showdragline", true);
          showPress = sp1.getBoolean("showpress", true);
          // GBK is stored as a string, and only the value "2" turns gbkMode on.
          gbkMode = sp1.getString("GBK", "2").equals("2");
          addSpace = sp1.getBoolean("addspace", false);
          shuangPinMode = sp1.getBoolean("shuangpin", false);
          t9Mode = sp1.getBoolean("T9", true);
    
          juziEnabled = sp1.getBoolean("JUZI", true);
          corrected = sp1.getBoolean("CORRECTED", false);
          mixEnch = sp1.getBoolean("MIXENCH", false);
          big5 = sp1.getBoolean("BIG5", false);
          bhcut = sp1.getBoolean("BHCUT", true);
          keyWav = (byte)sp1.getInt("KEYWAV", 0);
          vibrate = (byte)sp1.getInt("VIBRATE", 0);
          wbpyEnabled = sp1.getBoolean("WBPY", true);
          // Subtracting 48 ('0') turns the first character into its digit, so "1" becomes 1 and
          // later characters are ignored; wordassco and SLIDINGSETTING are read the same way.
          yunInputMode = (byte)(sp1.getString("YUNSHURU", "1").charAt(0) - 48);
          
          skt1 = sp1.getString("SKT1", ResourceStrings.defaultValue);
          AppState.isDefaultSkt1 = skt1.equals(ResourceStrings.defaultValue);
          bdt4 = sp1.getString("BDT4", ResourceStrings.defaultValue);
          wordAssoc = (byte)(sp1.getString("wordassco", "1").charAt(0) - 48);
          space2Lx = sp1.getBoolean("SPACE2LX", false);
          // A new array of 11 false flags is made on each load; keys MH0 to MH10 are read only
          // while MOHU is on, so with MOHU off every flag is false.
          mohuFlags = new boolean[11];
          if(sp1.getBoolean("MOHU", false)) {
             String what = "MH";

             for(byte i = 0; i < 11; ++i) {
                String key = what + i;
                mohuFlags[i] = sp1.getBoolean(key, false);
             }
          }

          // candSize maps a stored level n to 2n+20, so the default 2 gives 24; candSize and
          // hardInput keep their old values when there is no hardware keyboard type.
          if(AppState.hardKeyboardType != 0) {//当前硬输入法
             hasHardInput = sp1.getBoolean("HASHARD", true);//用户是否设定为使用（依赖于硬件）
             candSize = (byte)((sp1.getInt("CANDSIZE", 2) << 1) + 20);
             hardInput = sp1.getBoolean("HARDINPUT", false);
          } else {
             hasHardInput = false;
          }

          softInput = sp1.getBoolean("SOFTINPUT", true);
          enSort = Byte.parseByte(sp1.getString("ENSORT", String.valueOf(0)));
          // The skin byte comes from usage slot 30 in portrait and slot 31 in landscape.
          if(AppState.isPortrait) {
             skinType = (byte)AppState.usageStore.getByte(30);
          } else {
             skinType = (byte)AppState.usageStore.getByte(31);
          }

          // The stored byte is reduced by 3, so a stored 5 gives skinType 2.
          skinType = (byte)(skinType - 3);
          keyMask = sp1.getBoolean("KEYMASK", false);
          force9Key = sp1.getBoolean("FORCE9D", true);
          exView = sp1.getBoolean("EXVIEW", false);
          hwSpeed = (byte)sp1.getInt("HWspeed", 2);
          // The hex RGB string gets a full alpha byte, so the default 3366FF becomes 0xFF3366FF.
          hwColor = 0xFF000000 | Integer.parseInt(sp1.getString("HWcolor", "3366FF"), 16);
          hwBrush = (byte)sp1.getInt("HWbrush", 2);
          hwSize = AppState.usageStore.getByte(24);
          showArrow = sp1.getBoolean("ARROW", true);
          hasDash = sp1.getBoolean("HASDASH", false);
          // dashSize reads usage slot 25 only while HASDASH is on, and is 0 otherwise.
          if(hasDash) {
             dashSize = AppState.usageStore.getByte(25);
          } else {
             dashSize = 0;
          }

          // KEYWRIATE goes into a private flag, and only the final block copies it into
          // keyWriteMode, depending on the hardware keyboard.
          keyWriteFlag = sp1.getBoolean("KEYWRIATE", false);
          autoUp = sp1.getBoolean("AUTOUP", false);
          hasFeature = AppState.usageStore.isFlagSet(32);
          // cpIndex 0 means phrases are off; otherwise it takes the CPIDX value, default 3.
          if(sp1.getBoolean("PHRASE", true)) {
             cpIndex = Byte.parseByte(sp1.getString("CPIDX", "3"));
          } else {
             cpIndex = 0;
          }
          slidingSetting = (byte)(sp1.getString("SLIDINGSETTING", "1").charAt(0) - 48);
          String settings = sp1.getString("UPFREQ", String.valueOf(7));
          // Non-numeric UPFREQ text falls back to 7, and the byte cast truncates larger numbers.
          try {
             upFreq = (byte)Integer.parseInt(settings);
          } catch (Exception e) {
             upFreq = 7;
          } 

          // Pushes the fuzzy flags to the core while holding the same lock other users of
          // AppState.engine take.
          if(null != AppState.engine) {
             synchronized(AppState.engine) {
                AppState.engine.PlPySetMohu(mohuFlags);
             }
          }
       }

       // hasHardInput is false whenever hardKeyboardType was 0 during loading, and a call with
       // friendly false reuses its last value.
       if(!hasHardInput) {
          AppState.hardKeyboardType = 0;
          AppState.hardKeyboardActive = false;
       }

       // An active hardware keyboard forces keyWriteMode off whatever KEYWRIATE holds.
       if(AppState.hardKeyboardActive) {
          keyWriteMode = false;
       } else {
          keyWriteMode = keyWriteFlag;
       }

    }
 }
