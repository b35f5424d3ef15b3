/*
 * Adapts editor lifecycle callbacks to a keyboard engine whose state lives mostly in static
 * holders (AppState, ImeSettings, SkinManager), with per-service controllers built in onCreate.
 * onStartInput and onStartInputView call applyInputAttributes, which reads the editor's action and
 * consumes pending reload bits in AppState.reloadFlags, then either prepareInput (hardware-key
 * path) or loadSoftMap plus refreshState bring the views up. AppState.zoomLevel records which
 * surface is live: 0 none, 1 after onStartInputView, 2 after prepareInput. Hardware keys go to
 * imeCore once it exists. The service is also its own Runnable, posted through handler by
 * scheduleRun, and run consumes one-shot flags kept in keyState.
 */
package com.baidu.padinput;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.ConfigParser;
import com.baidu.KeyEventHandler;
import com.baidu.KeyHandler;
import com.baidu.NetworkTask;
import com.baidu.SecondaryImeEngine;
import com.baidu.SkinManager;
import com.baidu.UpdateChecker;
import com.baidu.ViewLayout;
import com.baidu.input.ime.CandidateView2;
import com.baidu.input.ime.CompositionEngine;
import com.baidu.input.ime.HintView;
import com.baidu.input.ime.ImeKeyState;
import com.baidu.input.ime.ImeRecordCache;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.InputLogBuffer;
import com.baidu.input.ime.SuggestionState;
import com.baidu.input.ime.WordCache;
import com.baidu.input.ime.cand.ArrowCandler;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.PlainCandler;
import com.baidu.input.ime.cand.TouchCandidateView;
import com.baidu.input.ime.keymap.KeyMapController;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.ime.keymap.MoreCandidateWordView;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ImeStateReceiver;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.StringCache;

/**
 * Input method service that drives the soft keyboard and the candidate view.
 */
public final class ImeService
      extends InputMethodService
      implements Runnable {
   /**
    * Created once in onCreate and static, so every service instance and other classes reading it
    * share one engine; applyInputAttributes clears its candidates on each start.
    */
   public static CompositionEngine settingsManager;
   /**
    * Created lazily in onStartInput only while usage flag 1795 is set, and saved from
    * notifySaveState under the same flag.
    */
   public static InputLogBuffer hotkeyManager;
   /**
    * Set by onConfigurationChanged when AppState.restartPending is on; checkPendingText then moves
    * a newly taken message into pendingMode 2.
    */
   public static boolean needsRestart = false;
   /**
    * Alternates across starts on fields without a selection: the first such start sets it, the
    * next consecutive one flushes settingsManager and clears it, and any start with a selection
    * clears it.
    */
   private boolean initialized;
   public SoftKeyboardView softKeyboardView;
   public CandidateView candidateView;
   public MoreCandidateWordView moreCandidateView;
   public com.baidu.input.ime.KeyHandler keymapController;
   private TouchCandidateView candidateDisplay;
   public KeyHandler imeCore;
   public ImeKeyState inputState;
   public SuggestionState keyState;
   /**
    * Built lazily during the engine reload in applyInputAttributes and read by prepareInput and
    * updateCandidateHandler, so the hardware-key path needs that reload to have run first.
    */
   private CandidateView2 candidateSource;
   /**
    * Layout derived from candidateDisplay's current theme during the engine reload, and handed to
    * candidateSource by prepareInput.
    */
   private ViewLayout wordList;
   /**
    * Snapshot of the configuration taken at each onStartInput; onConfigurationChanged compares the
    * new configuration with it to skip work on the bar path.
    */
   private Configuration lastConfiguration;
   private ImeStateReceiver shutdownReceiver;
   private Handler handler;
   /**
    * Wall-clock time of the last recorded daily-use sync, used by onStartInput's throttle; 0 makes
    * the first start sync.
    */
   private long lastSyncTime;
   private Resources resources;
   /**
    * State of the pending text handled by checkPendingText: 0 idle, 1 waiting to be committed, 2
    * failure notice shown or due, 3 committed into a field.
    */
   private byte pendingMode;

   /**
    * True when the editor asked for no extract UI; onEvaluateFullscreenMode then refuses
    * fullscreen on the default screen type.
    */
   private boolean flagB = false;
   /**
    * inputType of the editor from the latest onStartInput; both key handlers leave phone and
    * number fields to the application.
    */
   public int inputType;
   public int imeOptions;
   public int fieldId;
   private boolean flagW = false;
   /**
    * Set by onConfigurationChanged and cleared at the end of onStartInputView, so the pending help
    * is not shown on the first view start after a configuration change.
    */
   private boolean configChanged = false;
   /**
    * Orientation seen at the last engine reload; an orientation flip against it schedules a full
    * reload.
    */
   private boolean wasPortrait;
   /**
    * Only one toast is kept so dismissToast can cancel whichever tip or notice is on screen.
    */
   private Toast toast;

   /**
    * Applies one editor's attributes and performs any reloads queued in AppState.reloadFlags.
    * Called from onStartInput every time and from onStartInputView only while
    * AppState.needsRefresh is set; it clears needsRefresh and configDirty at the end, so later
    * view starts skip it until a finish, configuration change or create sets them again.
    */
   private void applyInputAttributes(int inputType, int imeOptions, int fieldId) {
      this.fieldId = fieldId;
      this.imeOptions = imeOptions;
      flagB = (this.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == EditorInfo.IME_FLAG_NO_EXTRACT_UI;

      // The four action-key slots are cleared first so that only the slot matching this editor's
      // action ends up enabled.
      AppState.keyEnabled[17] = false;
      AppState.keyEnabled[21] = false;
      AppState.keyEnabled[23] = false;
      AppState.keyEnabled[27] = false;

      // Multi-line fields, and fields with either bit of 0x60000000 set in imeOptions, keep their
      // flags but lose the action bits, so no action slot is enabled. Example: a single-line field
      // whose options are just IME_ACTION_SEARCH reaches the switch with 3 and enables slot 21.
      if ((inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
         this.imeOptions = imeOptions & ~EditorInfo.IME_MASK_ACTION;
      } else if ((imeOptions & 0x60000000) != 0) {
         this.imeOptions = imeOptions & ~EditorInfo.IME_MASK_ACTION;
      } else {
         // Here this.imeOptions keeps only the action bits, dropping any flags the editor sent.
         switch (this.imeOptions = imeOptions & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO:
               AppState.usageStore.incrementInt(1976);
               AppState.keyEnabled[23] = true;
               break;
            case EditorInfo.IME_ACTION_SEARCH:
               AppState.usageStore.incrementInt(1984);
               AppState.keyEnabled[21] = true;
               break;
            case EditorInfo.IME_ACTION_SEND:
               AppState.keyEnabled[27] = true;
               break;
            case EditorInfo.IME_ACTION_NEXT:
               AppState.keyEnabled[17] = true;
               break;
            default: break;
         }
      }

      AppState.inputBuffer = null;
      settingsManager.setCandidates(null);
      keymapController.reset();
      DeviceInfo.initDisplay(resources);

      // Non-short-circuit AND: a TYPE_NULL field turns the hardware-keyboard state off, and a
      // false value stays false.
      AppState.hardKeyboardActive = (inputType != InputType.TYPE_NULL) & AppState.hardKeyboardActive;

      KeymapCycle.loadKeys();
      // configDirty, set by onConfigurationChanged, makes the settings reload once and is consumed
      // right after.
      ImeSettings.loadSettings(this, AppState.configDirty);
      AppState.configDirty = false;
      
      if (keymapController.hintView == null) {
         keymapController.hintView = new HintView(this);
      }

      // onFinishInput released skin 0, which the reloads below and every slot loaded later read;
      // bits 2 and 4 load it again themselves
      if (SkinManager.current == null && (AppState.reloadFlags & 6) == 0) {
         SkinManager.refresh();
      }

      // pending reload bits: 2 reloads all skins, 4 reloads the other skins, 1 reloads the engine data
      if (AppState.reloadFlags != 0) {
         // The bits are copied and cleared before the reload work, so each request runs once;
         // onConfigurationChanged and onCreate store 3 to ask for both skins and engine data.
         byte saved = AppState.reloadFlags;
         AppState.reloadFlags = 0;

         // Bit 2 wins over bit 4: with reloadFlags 3, all skins are dropped and skin 0 is loaded
         // by setInstance, then bit 1 reloads the engine.
         if ((saved & 2) != 0) {
            keyState.hasCandidates = false;
            keyState.ctrlOn = false;
            releaseKeyboards(true);
            SkinManager.setInstance((byte)0, true);
         } else if ((saved & 4) != 0) {
            releaseKeyboards(false);
            SkinManager.refresh();
            // Counts down to 1: refresh has just loaded skin 0. The byte counter holds
            // only for at most 128 skins.
            for (byte cnt = ((byte)(SkinManager.instances.length - 1)); cnt > 0; --cnt) {
               SkinManager.setInstance(cnt, false);
            }

            // The dictionary cache and the candidate display's skin are refreshed only on the
            // hardware-keyboard path.
            if (AppState.hardKeyboardType != 0) {
               SkinManager.reloadDictCache();

               if (candidateDisplay != null) {
                  candidateDisplay.setSkin(
                        SkinManager.instances[0].keyboardConfig);
               }
            }
         }

         if ((saved & 1) != 0) {
            if (AppState.hardKeyboardType != 0) {
               StringBuilder uri = new StringBuilder();
               byte[] blk = null;
               // The key map comes from a file under the data directory when the two names differ,
               // otherwise from a bundled asset whose name picks label 26 for type 1 and 27 for
               // any other type.
               if (!ImeSettings.bdt4.equals(
                     ResourceStrings.appName)) {
                  uri.append(AppState.dataDir).append(
                        ResourceStrings.mainLabels[12]);
                  blk = FileUtil.readFile(uri.toString(), false);
               } else {
                  uri.append(ResourceStrings.mainLabels[11]);

                  if (AppState.hardKeyboardType == 1) {
                     uri.append(ResourceStrings.mainLabels[26]);
                  } else {
                     uri.append(ResourceStrings.mainLabels[27]);
                  }

                  blk = FileUtil.readAsset(this, uri.toString());
               }

               // Keyboard type 1 selects KeyEventHandler and PlainCandler; any other nonzero type
               // selects SecondaryImeEngine and ArrowCandler. imeCore is rebuilt on every engine
               // reload.
               if (AppState.hardKeyboardType == 1) {
                  imeCore = new com.baidu.KeyEventHandler(this);
               } else {
                  imeCore = new SecondaryImeEngine(this);
               }

               imeCore.keyMap.parse(blk, true);
               SkinManager.reloadDictCache();

               // The candidate display is created once, so its kind follows the keyboard type seen
               // at the first engine reload; later reloads only reskin it.
               if (candidateDisplay == null) {
                  if (AppState.hardKeyboardType == 1) {
                     candidateDisplay = new PlainCandler();
                  } else {
                     candidateDisplay = new ArrowCandler();
                  }
               }

               candidateDisplay.setSkin(SkinManager.instances[0].keyboardConfig);

               if (candidateSource == null) {
                  candidateSource = new CandidateView2();
               }

               // wordList follows the display's theme settings and is handed to candidateSource by
               // prepareInput.
               wordList = ViewLayout.fromLayout(
                     candidateDisplay.themeInfo.settings.getCurrent());
               AppState.imeSkinConfig = SkinManager.instances[0].imeConfig;
            }

            // onConfigurationChanged compares this value with the new orientation and stores 3 in
            // AppState.reloadFlags when they differ.
            wasPortrait = AppState.isPortrait;
         }
      }

      // Clearing needsRefresh stops onStartInputView from applying these attributes a second time
      // for the same field.
      AppState.needsRefresh = false;
      AppState.keyEnabled[9] = false;
      com.baidu.input.ime.cand.CandidateView2.animMode = 0;

      keymapController.saveKeyState();

      // The tip strings are loaded once, only for hardware keyboards, and are read by
      // refreshState's tip toasts.
      if (AppState.hardKeyboardType != 0 && ResourceStrings.tipStrings == null) {
         ResourceStrings.tipStrings = resources
               .getStringArray(2131230739);
      }
   }

   /**
    * Switches to the hardware-key state (zoomLevel 2) before applyInputType and refreshState,
    * which both branch on that level. Runs from onStartInput when the hardware keyboard is active
    * and from onKeyDown on the first typing key.
    */
   private void prepareInput(int inputType) {
      ImeSettings.inputActive = false;
      keymapController.hideHint();

      // Hardware symbols are read from the "hardsym" file once and kept in ResourceStrings.
      if (ResourceStrings.hardSymbols == null) {
         ResourceStrings.hardSymbols = FileUtil.readSymbols(this,
               "hardsym");
      }

      keyState.altOn = ImeSettings.exView;
      AppState.zoomLevel = 2;
      keymapController.applyInputType(inputType);

      // The input bar is kept only if skin 0 has a bar configuration; without one both the bar and
      // its hint are turned off.
      if (keyState.altOn) {
         if (SkinManager.instances[0].barConfig == null) {
            keyState.hasHint = false;
            keyState.altOn = false;
         } else {
            keyState.hasHint = true;
            AppState.barSkinConfig = SkinManager.instances[0].barConfig;
         }
      }


      candidateSource.setConfig(wordList);
      // The cursor starts at the end of the candidate source, narrowed to a short.
      keyState.cursor = (short) candidateSource.totalSize;
      refreshState();
   }


   /**
    * Moves text delivered through AppState's message slot into a field across two calls per start:
    * restarting false from onStartInput tries to commit it, restarting true from onStartInputView
    * settles the outcome. pendingMode carries the state between calls, and the "false" text acts
    * as a cancel value.
    */
   private void checkPendingText(boolean restarting) {
      boolean deleteEmpty = false;

      // Taking a message resets the mode to 1; "false" cancels it, and a pending restart jumps to
      // the notice state 2.
      if (AppState.hasMessage) {
         pendingMode = 1;
         AppState.pendingTitle = AppState.takeMessage();

         if (AppState.pendingTitle.equals("false")) {
            pendingMode = 0;
         } else if (needsRestart) {
            pendingMode = 2;
            deleteEmpty=true;
         }
      }

      // hasPending is cleared on every call and set again only by the restarting branch when the
      // text is still outstanding.
      AppState.hasPending = false;

      if (AppState.pendingTitle != null) {
         // With restarting set, an ideographic space is removed even at the start of the field; a
         // committed (3) or cancelled text is then cleared, otherwise it stays pending and state 2
         // uses up one count of 2056.
         if (restarting) {
            deleteFullWidthSpace(true);

            if (pendingMode == 3
                  || AppState.pendingTitle.equals("false")) {
               pendingMode = 0;
               AppState.clearPending();
            } else {
               AppState.hasPending = true;

               if (pendingMode == 2) {
                  pendingMode = 0;
                  AppState.usageStore.tryDecrement(2056);
               }
            }
         } else {
            if (pendingMode == 3) {
               // Committed text is dropped quietly, unless another field without a selection
               // starts, where the failure notice may be shown.
               if (!keyState.hasSelection
                     && AppState.pendingType != fieldId) {
                  pendingMode = 0;
                  deleteEmpty=true;
               } else {
                  AppState.clearPending();
               }
            } else if (pendingMode == 1) {
               pendingMode = 0;

               // Committing needs a field with a selection, the same fieldId as the text's target,
               // a live connection, and an ideographic space before the cursor that
               // deleteFullWidthSpace removes.
               if (keyState.hasSelection && AppState.pendingType == fieldId
                     && keymapController.inputConnection != null) {
                  if (deleteFullWidthSpace(false)) {
                     if (!AppState.pendingTitle.equals("false")) {
                        String temp = AppState.pendingTitle;

                        if (AppState.keyEnabled[30]) {
                           temp = temp.trim();
                        }

                        keymapController.commitString(temp);
                        ExtractedText parmEtx = keymapController.inputConnection
                              .getExtractedText(new ExtractedTextRequest(), 0);

                        if (parmEtx != null && parmEtx.text != null) {
                           // The untrimmed text is searched in the whole field. Example:
                           // committing "abc" into a field that then reads "xabc" gives index 1,
                           // so the mode becomes 3; a field that lacks it sets the notice flag.
                           int st = parmEtx.text.toString().indexOf(
                                 AppState.pendingTitle);

                           if (st >= 0) {
                              pendingMode = 3;
                           } else {
                              deleteEmpty = true;
                           }
                        } else {
                           deleteEmpty = true;
                        }
                     }
                  } else {
                     deleteEmpty = true;
                  }
               } else {
                  deleteEmpty = true;
               }
            }

            // The failure toast is shown only while counter 2056 is positive; mode 2 then makes
            // the next restarting call use one count of it.
            if (deleteEmpty && AppState.usageStore.getByte(2056) > 0) {
               pendingMode = 2;
               toast = Toast.makeText(this, AppState.pendingTitle
                     + getString(2131165235), Toast.LENGTH_LONG);
               toast.show();
            }
         }
      }
   }

   /**
    * Marks the pending text as committed from a popup (state 3 of checkPendingText).
    */
   public void markCommit(boolean committed) {
      // A false argument leaves pendingMode unchanged.
      if (committed) {
         pendingMode = 3;
      }
   }

   public void dismissToast() {
      if (toast != null) {
         toast.cancel();
         toast = null;
      }
   }

   public void showNotification(byte notificationType) {
      // Only types 2 and 3 act. messageCategory is reset so hideInput does not post again, and the
      // fixed id makes each post replace the previous one.
      switch (notificationType) {
         case 2:
         case 3:
            AppState.messageCategory = 0;

            if (AppState.notification != null) {
               NotificationManager mng = (NotificationManager) getSystemService(
                     Context.NOTIFICATION_SERVICE);
               mng.notify(48424, AppState.notification);
            }

            break;
      }
   }

   /**
    * A delay of 0 posts run at once, a negative delay removes any posted run, and a positive delay
    * posts it after that many milliseconds. Nothing happens while handler is null, which is the
    * case after onFinishInput until the next visible onStartInput.
    */
   public void scheduleRun(int delay) {
      if (handler != null) {
         if (delay == 0) {
            handler.post(this);
         } else if (delay < 0) {
            handler.removeCallbacks(this);
         } else {
            handler.postDelayed(this, delay);
         }
      }
   }

   /**
    * Closes all 17 key-map slots and releases skins. With skinsOnly false the caller must reload
    * the skins, as applyInputAttributes' bit 4 path and changeKeyboardLayout do. With true every
    * instance, including 0, is also reset and the skin configs and caches are dropped.
    */
   public void releaseKeyboards(boolean skinsOnly) {
      if (softKeyboardView != null) {
         if (softKeyboardView.nowMap != null) {
            softKeyboardView.nowMap.detachKeyboard();
         }

         for (byte cnt = 0; cnt < 17; ++cnt) {
            softKeyboardView.closeKeyMap(cnt);
         }

         softKeyboardView.nowMap = null;
      }

      if (moreCandidateView != null) {
         moreCandidateView.cleanSkins();
      }

      SkinManager.releaseAll();

      if (skinsOnly) {
         // The counter runs down to 0 inclusive, ending at -1, which ends the loop.
         for (byte cnt = ((byte)(SkinManager.instances.length - 1)); cnt >= 0; --cnt) {
            SkinManager.setInstance(cnt, false);
         }

         AppState.imeSkinConfig = null;
         AppState.barSkinConfig = null;
         SkinManager.clearCache();
         SkinManager.recycleRenderBuffers();
      }
   }

   /**
    * Re-syncs hint, candidate handler, candidate visibility and the engine mode with the current
    * zoomLevel. Called after every view load, from prepareInput, toggleDisplayMode and run; it
    * also fetches the current input connection, so later commits go to the active editor.
    */
   public void refreshState() {
      keymapController.hideHint();
      keymapController.hideHint();
      dismissToast();
      keymapController.hintPending=false;

      if (keyState.hasCandidates || keyState.ctrlOn) {
         keymapController.hintView.init();
      }

      if (keyState.altOn) {
         keymapController.inputBar.init();
      }

      keymapController.updateHintTip();
      updateCandidateHandler();

      if (keyState.active) {
         // Candidates are shown only while active and in the two-column layout with columns
         // enabled, or in fixed mode 2; on level 2 they also require the input bar.
         if ((AppState.columnCount == 2 && AppState.colEnabled)
               || (keyState.mode == 2 && keyState.candidateFixed)) {
            if (AppState.zoomLevel == 2) {
               if (keyState.altOn) {
                  updateCandidateVisibility(true);
               }
            } else {
               updateCandidateVisibility(true);
            }
         }
      }

      keymapController.refreshUi();
      keymapController.updateCandidateLimit();
      switch (AppState.zoomLevel) {
         case 1:
            softKeyboardView.checkHelp((short) 2001);
            updateFullscreenMode();
            break;
         case 2:
            // Tips appear only for hardware keyboard type 2 when the two names match, and each tip
            // only while its usage counter can still be decremented, so it is shown a limited
            // number of times.
            if (ImeSettings.bdt4.equals(ResourceStrings.appName)
                  && AppState.hardKeyboardType == 2) {
               StringBuilder tipmsg = new StringBuilder();

               switch (inputState.group) {
                  case 16:
                     if (AppState.usageStore.tryDecrement(1997)) {
                        tipmsg.append(ResourceStrings.tipStrings[0]).append('\n').append(
                              ResourceStrings.tipStrings[2]);
                     }

                     break;
                  case 32:
                     if (inputState.keyCode == 34) {
                        if (AppState.usageStore.tryDecrement(1999)) {
                           tipmsg.append(ResourceStrings.tipStrings[3]).append('\n').append(
                                 ResourceStrings.tipStrings[4]);
                        }
                     } else if (AppState.usageStore.tryDecrement(1998)) {
                        tipmsg.append(ResourceStrings.tipStrings[0]).append('\n').append(
                              ResourceStrings.tipStrings[1]);
                     }

                     break;
               }

               if (tipmsg.length() > 0) {
                  toast = Toast.makeText(this, tipmsg.toString(),
                        Toast.LENGTH_SHORT);
                  toast.show();
               }
            }

            AppState.quickListMode = false;
            keymapController.onDetach();
            imeCore.setMode(AppState.hardKeyboardType == 1);
            break;
      }

      // On level 2 the key state's mode follows the hardware keyboard type.
      if (AppState.zoomLevel == 2) {
         inputState.mode = AppState.hardKeyboardType;
      }

      if (keymapController.layoutDirty) {
         keymapController.invalidateLayout();
      }

      if (AppState.engine != null) {
         // Shuangpin is enabled with the locale only for mode 1 when the locale is in use,
         // otherwise with the OS version; any other case disables it with an empty string.
         if (ImeSettings.shuangPinMode && inputState.isSpecialMode()) {
            if (AppState.useLocale && inputState.mode == 1) {
               AppState.engine.PlSetSP(AppState.locale, true);
            } else {
               AppState.engine.PlSetSP(AppState.osVersion, true);
            }
         } else {
            AppState.engine.PlSetSP("", false);
         }
      }

      keymapController.inputConnection = getCurrentInputConnection();
      keymapController.showPopup();

      System.gc();
   }

   public void changeKeyboardLayout(int changeTo) {
      // skinType stores changeTo minus 3, so changeTo 5 stores 2; an unchanged value returns
      // without any work.
      if (ImeSettings.skinType != changeTo - 3) {
         ImeSettings.skinType = (byte) (changeTo - 3);
         keymapController.invalidateLayout();
         // close all keyboards and re-load
         releaseKeyboards(false);

         // refresh loads skin 0 and the loop reloads the rest down to 1, as in
         // applyInputAttributes' bit 4 path.
         SkinManager.refresh();
         for (byte cnt = ((byte)(SkinManager.instances.length - 1)); cnt > 0; --cnt) {
            SkinManager.setInstance(cnt, false);
         }

         softKeyboardView.loadSoftMap();
         softKeyboardView.requestLayout();
         updateCandidateHandler();
         candidateView.requestLayout();
      }
   }

   /**
    * Posts a waiting notification before the view goes, clears candidates and handwriting, and
    * always ends at zoomLevel 0.
    */
   public void hideInput(boolean forceHide) {
      if (AppState.messageCategory != 0 && isInputViewShown()) {
         showNotification(AppState.messageCategory);
      }

      settingsManager.clearAll();
      setCandidatesViewShown(false);

      if (inputState.groupHint > 0) {
         keymapController.updateHwStat();
      }

      if (keyState.handwriting) {
         keyState.handwriting = false;
         softKeyboardView.loadHW(false);
         AppState.extraItems = null;
         AppState.candidateLabels = null;
      }

      // The window is hidden only from the soft keyboard state; forceHide passes flags 0, which
      // hides even an explicitly shown keyboard, while the other path hides only an implicitly
      // shown one.
      if (AppState.zoomLevel == 1) {
         if (forceHide) {
            requestHideSelf(0);
         } else {
            requestHideSelf(InputMethodManager.HIDE_IMPLICIT_ONLY);
         }
      }

      AppState.zoomLevel = 0;
   }

   public void syncAccount() {
      if (imeCore.getKeyType() == 0) {
         imeCore.updateModifiers();
      }
   }

   /**
    * With showRefresh the candidates view is shown when active and either two-column or mode 2;
    * without it the view is hidden unless the enabled two-column layout or fixed mode 2 keeps it
    * up.
    */
   public void updateCandidateVisibility(boolean showRefresh) {
      if (keyState.mode == 2 && !keyState.candidateFixed) {
         candidateView.init();

         if (inputState.groupHint > 1 && softKeyboardView != null) {
            softKeyboardView.resizeHandView();
         }
      }

      if (showRefresh) {
         if (keyState.active && (AppState.columnCount == 2 || keyState.mode == 2)) {
            setCandidatesViewShown(true);
         }
      } else {
         keymapController.hideHint();
         if ((AppState.columnCount != 2 || !AppState.colEnabled)
               && (!keyState.candidateFixed || keyState.mode != 2)) {
            setCandidatesViewShown(false);
         }
      }
   }

   /**
    * Points the candidate view at the source for the current level: level 1 uses the soft
    * keyboard's handler unless locked or suspended, and level 2 uses candidateDisplay with
    * candidateSource as its list. Level 0 only reinitialises the view.
    */
   public void updateCandidateHandler() {
      switch (AppState.zoomLevel) {
         case 1:
            if (inputState.locked || inputState.suspended) {
               if (keyState.mode == 2) {
                  candidateView.setCandler(null);
               }
            } else {
               candidateView.setCandler(softKeyboardView.candHandler);
            }

            break;
         case 2:
            keyState.active = true;
            // the candidate display is the bar's strip here, as a keyboard's strip is in state 1
            keyState.shiftOn = true;
            keymapController.setSublist(candidateSource);
            candidateView.setCandler(candidateDisplay);
            break;
         default: 
            break;
      }
      candidateView.init();
   }

   /**
    * Saves each store, each gated by its own usage flag or a null check; wait is passed through,
    * true from onDestroy and false from onWindowHidden.
    */
   public void notifySaveState(boolean wait) {
      settingsManager.flushIfNeeded(wait);

      if (AppState.usageStore.isFlagSet(1796)) {
         ImeRecordCache.getInstance().save(wait);
      }

      if (AppState.usageStore.isFlagSet(1797)) {
         WordCache.getInstance().save(wait);
      }

      if (settingsManager != null) {
         AppState.recentWords.save(wait);
      }

      if (AppState.usageStore.isFlagSet(1795) && hotkeyManager != null) {
         hotkeyManager.save(wait);
      }

      if (AppState.usageStore.isFlagSet(1797)) {
         StringCache.getInstance(this).saveIfDue(wait);
      }

      if (AppState.recordLog != null) {
         AppState.recordLog.save(wait);
      }

      if (AppState.otherRecordLog != null) {
         AppState.otherRecordLog.save(wait);
      }
   }

   /**
    * Flips the feature flag, persists it under flag 32, then reloads all skins and the soft
    * keyboard; key flag 5 stays set only for the length of the reload.
    */
   public void toggleDisplayMode() {
      if (keyState.keyboardKind == 16) {
         keymapController.onFunctionKey(4);
      }

      ImeSettings.hasFeature = !ImeSettings.hasFeature;
      AppState.usageStore.setFlag(32, ImeSettings.hasFeature);

      keyState.setFlag((byte) 5, true);
      keyState.hasCandidates = false;
      keyState.ctrlOn = false;
      releaseKeyboards(true);
      SkinManager.setInstance((byte)0, true);

      softKeyboardView.loadSoftMap();
      refreshState();
      softKeyboardView.requestLayout();
      keyState.setFlag((byte) 5, false);
      softKeyboardView.postInvalidate();
   }

   /**
    * Removes one ideographic space (U+3000) next to the cursor, preferring the character before
    * it. The one after is removed only when force is set and the cursor is at the start. Returns
    * true only when a deletion was sent and accepted, and needs keymapController.inputConnection to be
    * set. Example: "ab" followed by that space, with the cursor at 3, loses the space. The space
    * followed by "ab", with the cursor at 0, loses it only when force is true.
    */
   public boolean deleteFullWidthSpace(boolean force) {
      ExtractedText parmEtx = keymapController.inputConnection.getExtractedText(
            new ExtractedTextRequest(), 0);
      boolean result = false;

      if (parmEtx != null && parmEtx.text != null) {
         int len = parmEtx.text.length();

         if (len > 0) {
            // selectionStart is negative when the editor gives no cursor, so this branch covers
            // both an unknown cursor and a cursor at the start.
            if (parmEtx.selectionStart <= 0) {
               if (force && parmEtx.selectionStart < len) {
                  if (parmEtx.text.charAt(parmEtx.selectionStart) == '\u3000') {
                     result = keymapController.inputConnection
                           .deleteSurroundingText(0, 1);
                  }
               }
            } else if (parmEtx.text.charAt(parmEtx.selectionStart - 1) == '\u3000') {
               result = keymapController.inputConnection.deleteSurroundingText(1, 0);
            }
         }
      }

      return result;
   }

   /*
    * AOSP METHODS
    */
   @Override
   public void onBindInput() {
      keymapController.finishComposing();
   }

   @Override
   public void onComputeInsets(Insets outInsets) {
      // Outside fullscreen the content inset is moved to the visible top, so the application's
      // content is laid out above everything visible, candidates included.
      super.onComputeInsets(outInsets);

      if (!isFullscreenMode()) {
         outInsets.contentTopInsets = outInsets.visibleTopInsets;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      if (AppState.restartPending) {
         needsRestart = true;
      }

      if (candidateView != null) {
         if (candidateView.ch != null) {
            candidateView.ch.dismiss();
         }

         if (candidateView.ch2 != null) {
            candidateView.ch2.dismiss();
         }
      }

      configChanged = true;
      AppState.configDirty = true;

      // The block is skipped only on the bar state with an unchanged configuration; otherwise
      // composing ends, usage is saved, and an orientation flip since the last engine reload sets
      // flags 3 for a full reload.
      if (AppState.zoomLevel != 2
            || (lastConfiguration != null && lastConfiguration.equals(newConfig)) == false) {
         if (AppState.zoomLevel == 1) {
            softKeyboardView.closeInfoDialog();
            softKeyboardView.endHold();
            keyState.canRedo = false;
         }

         dismissToast();
         keymapController.finishComposing();
         AppState.usageStore.save(false);

         if (wasPortrait != (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            AppState.reloadFlags = 3;
         }

         AppState.needsRefresh = true;
         super.onConfigurationChanged(newConfig);
      }
   }

   /**
    * Called by the system when the service is first created. Do initial
    * allocation of resources here.
    */
   @Override
   public void onCreate() {
      // Resources, strings, directories, display and engine are set up before the controllers,
      // which are given this service. reloadFlags 3 and needsRefresh make the first
      // applyInputAttributes load all skins and engine data.
      super.onCreate();
      resources = getResources();
      ResourceStrings.loadStrings(this, false, false);
      DeviceInfo.initDirectories(this);
      DeviceInfo.initDisplay(resources);
      DeviceInfo.initAppInfo(this);
      AppState.initEngine(this);
      DeviceInfo.buildUserAgent(this);
      AppState.composingText = new CoreString();
      AppState.statusText = resources.getString(2131165186);

      settingsManager = new CompositionEngine();
      inputState = new ImeKeyState(this);
      keyState = new SuggestionState();
      keymapController = new com.baidu.input.ime.KeyHandler(this);
      KeyMapController.bindService(this);
      TouchCandidateView.bindService(this);


      AppState.reloadFlags = 3;
      AppState.needsRefresh = true;
      lastSyncTime = 0L;
      ConfigParser.setContext(this);
      NetworkTask.initContext(this);
      moreCandidateView = new MoreCandidateWordView(this);

      shutdownReceiver = new ImeStateReceiver(this);
      // The shutdown receiver registered here is unregistered in onDestroy.
      registerReceiver(shutdownReceiver, new IntentFilter(
            Intent.ACTION_SHUTDOWN));

      initialized = false;
   }

   /**
    * Called by the system when the service is going away.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      hideInput(true);
      releaseKeyboards(true);
      notifySaveState(true);
      unregisterReceiver(shutdownReceiver);

      // When the engine is not busy it is closed under its own lock, usage is saved, and the
      // process exits; while busy the process is left running.
      if (!AppState.isBusy) {
         synchronized (AppState.engine) {
            AppState.engine.closeEngine();
            AppState.engine = null;
         }

         if (hotkeyManager != null) {
            hotkeyManager = null;
         }

         AppState.usageStore.save(true);
         System.exit(0);
      }
   }

   @Override
   public boolean onEvaluateFullscreenMode() {
      boolean result = false;

      // Without a soft keyboard view the service is never fullscreen. Screen type 1 forces
      // fullscreen and 2 forbids it. Any other type uses the framework's answer only when
      // the extract-view setting (exView) is on and the field did not ask for no extract UI.
      if (softKeyboardView != null) {
         switch (softKeyboardView.getScreenType()) {
            case 1:
               result = true;
               break;
            case 2:
               result = false;
               break;
            default:
               if (ImeSettings.exView) {
                  // True only when the framework answers true and the editor did not ask for no
                  // extract UI.
                  result = !super.onEvaluateFullscreenMode() || flagB == true ? false : true;
               }

               break;
         }
      }

      return result;
   }

   /**
    * Without an active hardware keyboard the input view is always shown; with one, the framework
    * decides unless the IME is invisible or on level 2, where the view stays hidden.
    */
   @Override
   public boolean onEvaluateInputViewShown() {
      boolean result=false;
      if (AppState.hardKeyboardActive == false) {
         result = true;
      } else if (!AppState.invisible
            && AppState.zoomLevel != 2) {
         result = super.onEvaluateInputViewShown();
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public void onExtractedTextClicked() {
   }

   @Override
   public void onFinishInput() {
      super.onFinishInput();
      // Dropping the handler after removing its posts makes scheduleRun a no-op until the next
      // onStartInput creates one.
      if (handler != null) {
         handler.removeCallbacks(this);
         handler = null;
      }

      if (keyState.handwriting) {
         keyState.handwriting = false;
         softKeyboardView.loadHW(false);
         AppState.extraItems = null;
         AppState.candidateLabels = null;
      }

      dismissToast();
      keymapController.finishComposing();
      AppState.needsRefresh = true;
      // Skins are released here; applyInputAttributes reloads skin 0 on the next start.
      releaseKeyboards(false);

      AppState.zoomLevel = 0;
      AppState.usageStore.save(false);
      AppState.menuFlags = null;
   }

   /*
    * Rebuilds the keyboard and candidate views.
    */
   @Override
   public void onInitializeInterface() {
      // Old views and controller state are torn down before new keyboard and candidate views are
      // created and installed, with handwriting reset.
      keymapController.hideHint();

      if (softKeyboardView != null) {
         softKeyboardView.closeInfoDialog();
         if (keyState.handwriting) {
            softKeyboardView.resetHW(false);
         }
      }

      keymapController.release();
      keymapController.finishComposing();
      
      softKeyboardView = new SoftKeyboardView(this);
      setInputView(softKeyboardView);
      candidateView = new CandidateView(this);
      setCandidatesView(candidateView);
      keyState.handwriting = false;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = false;

      // While any key-state flag is set, every key is swallowed.
      if (keyState.hasAnyFlag()) {
         result = true;
      } else {
         switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_FOCUS:
               result = false;
               break;
			   case KeyEvent.KEYCODE_BACK:
			   {
				   // When the application's current activity is SearchActivity, Back is left to
				   // the application.
				   String currentActivity = ((ImeApplication)getApplication()).getCurrentActivity();
				   if (currentActivity != null &&
					   currentActivity.equals(SearchActivity.class.getName()))
				   {
					   result = false;
					   break;
				   }

				   // On level 1 Back always hides; on level 2 it hides only visible candidates,
				   // otherwise it passes through.
				   switch (AppState.zoomLevel)
				   {
					   case 1:
					   {
						   keymapController.hideInputOrCandidates();
						   result = true;
						   break;
					   }
					   case 2:
					   {
						   if (candidateView.isCandShowing()) {
							   keymapController.hideInputOrCandidates();
							   result = true;
						   }
						   break;
					   }
				   }
				   break;
			   }
			   case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
               result = keymapController.handleDpadKey(keyCode);
               break;
            default:
               if (inputType == InputType.TYPE_CLASS_PHONE
                     || inputType == InputType.TYPE_CLASS_NUMBER) {
                  result = false;
               } else if (AppState.hardKeyboardType == 0) {
                  result = super.onKeyDown(keyCode, event);
               } else if (!AppState.hardKeyboardActive
                     && inputType == InputType.TYPE_NULL) {
                  result = super.onKeyDown(keyCode, event);
               } else if (imeCore == null) {
                  result = super.onKeyDown(keyCode, event);
               } else {
                  // The first typing key on level 0, other than Menu and Search, switches to the
                  // hardware-key state through prepareInput, so imeCore gets that key.
                  if (AppState.zoomLevel == 0
                        && keyCode != KeyEvent.KEYCODE_MENU
                        && keyCode != KeyEvent.KEYCODE_SEARCH) {
                     prepareInput(inputType);
                  }

                  if (AppState.zoomLevel == 0) {
                     result = super.onKeyDown(keyCode, event);
                  } else if (imeCore.onKeyDown(keyCode, event)) {
                     result = true;
                  } else {
                     result = super.onKeyDown(keyCode, event);
                  }
               }

               break;
         }
      }
      return result;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      // Starts true, so a key that imeCore consumes on the last branch reports handled.
      boolean result = true;

      if (keyState.hasAnyFlag()) {
         result = true;
      } else {
         switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_FOCUS:
               result = false;
               break;
            default:
               if (inputType == InputType.TYPE_CLASS_PHONE
                     || inputType == InputType.TYPE_CLASS_NUMBER) {
                  result = false;
               } else {
                  // Back key-up always goes to the framework, as do all keys when no hardware
                  // keyboard type is set.
                  if (keyCode == KeyEvent.KEYCODE_BACK
                        || AppState.hardKeyboardType == 0) {
                     result = super.onKeyUp(keyCode, event);
                  } else if (!AppState.hardKeyboardActive
                        && inputType == InputType.TYPE_NULL) {
                     result = super.onKeyUp(keyCode, event);
                  } else if (imeCore == null) {
                     result = super.onKeyUp(keyCode, event);
                  } else {
                     if (AppState.zoomLevel == 0
                           || !imeCore.onKeyUp(keyCode, event)) {
                        result = super.onKeyUp(keyCode, event);
                     }
                  }
               }

               break;
         }
      }
      return result;
   }

   @Override
   public void onStartInput(EditorInfo parmEti, boolean restarting) {
      if (lastConfiguration == null) {
         lastConfiguration = new Configuration();
      }

      // The snapshot lets onConfigurationChanged recognise an unchanged configuration.
      lastConfiguration.updateFrom(resources.getConfiguration());
      keymapController.finishComposing();
      keymapController.clearInputState();
      keyState.hasPrefix = false;
      AppState.zoomLevel = 0;
      keyState.active = false;
      keymapController.reset();

      inputType = parmEti.inputType;
      hideStatusIcon();
      // A start or end at 0 or above means the editor reported a cursor; both at -1 mean no
      // selection.
      keyState.hasSelection = (parmEti.initialSelStart >= 0 || parmEti.initialSelEnd >= 0);

      applyInputAttributes(parmEti.inputType, parmEti.imeOptions, parmEti.fieldId);

      // An invisible IME skips hardware preparation, syncing, logging and pending-text handling.
      if (!AppState.invisible) {
         if (!AppState.isLandscape) {
            DeviceInfo.buildUserAgent(this);
         }

         if (handler == null) {
            handler = new Handler();
         }

         keyState.setFlag((byte) 10, false);

         if (AppState.hardKeyboardActive) {
            prepareInput(parmEti.inputType);
         }

         // At most one sync per 3,300,000 ms (55 minutes). The time is recorded only when
         // networkType is positive; otherwise every non-restart start syncs again.
         if (!restarting) {
            long syncTime = System.currentTimeMillis();

            if (syncTime > lastSyncTime
                  + 3300000L) {
               DeviceInfo.recordDailyUse(this);

               if (AppState.networkType > 0) {
                  lastSyncTime = syncTime;
               }

               if (!AppState.isCompact) {
                  (new UpdateChecker(this)).start();
               }
            }
         }


         if (AppState.usageStore.isFlagSet(1795)) {
            if (hotkeyManager == null) {
               hotkeyManager = new InputLogBuffer();
            }

            hotkeyManager.start();
         }

         // pre-record the packagename
         if (AppState.usageStore.isFlagSet(1797)) {
            int index = StringCache.getInstance(this)
                  .recordKey(parmEti.packageName);

            if (index >= 0 && keyState.hasSelection) {
               if (AppState.usageStore.isFlagSet(1795)
                     && hotkeyManager != null) {
                  // Tag priority follows the enabled slots: 30 gives 2, 31 gives 5, 21 (set for
                  // the search action) gives 1, 32 gives 3, none gives 0.
                  int tag = 0;
                  if (AppState.keyEnabled[30]) {
                     tag = 2;
                  } else if (AppState.keyEnabled[31]) {
                     tag = 5;
                  } else if (AppState.keyEnabled[21]) {
                     tag = 1;
                  } else if (AppState.keyEnabled[32]) {
                     tag = 3;
                  }

                  hotkeyManager.record(
                        1,
                        index, tag);
               }
            }
         }

         // The first half of the pending-text handling; onStartInputView finishes it with
         // restarting set.
         checkPendingText(false);

         if (!keyState.hasSelection) {
            if (initialized) {
               initialized = false;
               settingsManager.flushIfNeeded(true);
            } else {
               initialized = true;
            }
         } else {
            initialized = false;
         }
      }
   }

   @Override
   public void onStartInputView(EditorInfo parmEti, boolean restarting) {
      // Selection is re-read because the view can start without a matching onStartInput.
      keyState.hasSelection = (parmEti.initialSelStart >= 0 || parmEti.initialSelEnd >= 0);

      if (AppState.needsRefresh) {
         applyInputAttributes(parmEti.inputType, parmEti.imeOptions, parmEti.fieldId);
      }

      // Level 1 is set before loadSoftMap and refreshState so both take the soft keyboard branch.
      AppState.zoomLevel = 1;
      keymapController.applyInputType(parmEti.inputType);

      KeyMapController.keyMapLoaded = true;

      // Layer 1 is used while counter 2002 can still be decremented, otherwise layer 0.
      keyState.layer = (byte) (AppState.usageStore.tryDecrement(2002) ? 1 : 0);
      softKeyboardView.loadSoftMap();
      refreshState();
      softKeyboardView.requestLayout();

      // The help is opened once, not over the more-candidates view and not right after a
      // configuration change; scheduleRun(0) then lets run handle the follow-up.
      if (AppState.pendingHelp) {
         if (!moreCandidateView.isShowing() && !configChanged) {
            AppState.pendingHelp = false;
            keymapController.onFunctionKey(1);
            AppState.keyEnabled[28] = true;
            scheduleRun(0);
         }
      }

      configChanged = false;
      checkPendingText(true);
   }

   @Override
   public void onUnbindInput() {
      // A text already committed is forgotten when the editor unbinds.
      if (pendingMode == 3) {
         pendingMode = 0;
         AppState.clearPending();
      }

      keymapController.finishComposing();
      hideInput(true);
   }

   @Override
   public void onWindowHidden() {
      AppState.usageStore.incrementInt(1972);

      candidateView.ch.dismiss();
      candidateView.ch2.dismiss();
      keymapController.hideHint();
      keymapController.hideHint();

      if (AppState.zoomLevel == 1) {
         keymapController.cancelSuggestion();
         keyState.canRedo = false;
      }

      dismissToast();
      keymapController.hideHint();
      keymapController.finishComposing();
      keymapController.clearInputState();

      if (AppState.zoomLevel == 1) {
         softKeyboardView.closeInfoDialog();
         if (keyState.handwriting) {
            softKeyboardView.resetHW(false);
         }
      }

      keymapController.saveKeyState();
      keymapController.reset();

      // The level stays 1 if the framework still reports the input view shown; otherwise it drops
      // to 0 and clears lock and suspend.
      if (isInputViewShown()) {
         AppState.zoomLevel = 1;
      } else {
         AppState.zoomLevel = 0;
         inputState.locked = false;
         inputState.suspended = false;
      }

      // A one-shot request opens ListEditorActivity only when no activity of the application is
      // current; starting it from a service needs FLAG_ACTIVITY_NEW_TASK.
      if (inputState.enabled) {
         inputState.enabled = false;
         if (((ImeApplication)getApplication()).getCurrentActivity() == null) {
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(this, ListEditorActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("langtype", inputState.group);
            dialogIntent.putExtra("label", softKeyboardView.nowMap.candidateWords);
            startActivity(dialogIntent);
         }
      }

      notifySaveState(false);
   }

   /**
    * Consumes up to three one-shot flags in order: hasPrefix reloads the keyboard, ready opens the
    * more-candidates grid, and halfWidth closes it. Each flag is cleared before its work, and
    * cancelSuggestion always runs last.
    */
   @Override
   public void run() {
      if (keyState.hasPrefix) {
         keyState.hasPrefix = false;
         if (AppState.zoomLevel ==1) {
            softKeyboardView.loadSoftMap();
         }
         refreshState();
         softKeyboardView.requestLayout();
      }

      if (keyState.ready) {
         keyState.ready = false;
         keymapController.hideHint();
         keymapController.hideHint();

         if (inputState.suspended) {
            inputState.switchKey((byte) 51);
         }

         // Group hint 3 resets the cursor position to -1 before the grid opens.
         if (inputState.groupHint == 3) {
            AppState.cursorPos = -1;
         }

         moreCandidateView.setKeymapType(keymapController.pendingText);
         moreCandidateView.show(softKeyboardView);
         // The grid's list exists only now, so the current lists are handed to it again.
         keymapController.refreshUi();

         // In mode 2 the candidate handler is reattached because the grid changed the candidate
         // lists.
         if (keyState.mode == 2) {
            updateCandidateHandler();
            softKeyboardView.requestLayout();
         }
      }

      if (keyState.halfWidth) {
         keyState.halfWidth = false;
         keymapController.hideHint();
         keymapController.hideHint();
         // closeMore tells the keyboard view to close the grid on its next draw, which
         // postInvalidate requests.
         softKeyboardView.closeMore = true;

         if (keyState.active) {
            candidateView.postInvalidate();
         }

         softKeyboardView.postInvalidate();
      }

      keymapController.cancelSuggestion();
   }
}
