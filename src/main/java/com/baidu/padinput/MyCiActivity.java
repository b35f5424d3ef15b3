/*
 * Edits user phrase groups and phrases through three screens: the group list, the phrase list of
 * one group and a deletion list. It switches between them with setContentView, while isGroup and
 * isDelMode record where the user is. Those two flags decide both the options menu built in
 * onPrepareOptionsMenu and what the back key does. Labels come from the "myci" string array held
 * in MSGs, indexed by the STR_ and MSG_ constants and dropped in onDestroy. Any stop finishes the
 * activity.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pref.MyCiDeleter;
import com.baidu.input.pref.MyCiGroupEditor;
import com.baidu.input.pref.MyCiPhraseEditor;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.FileUtil;

import java.util.ArrayList;

public final class MyCiActivity extends Activity {
  /**
   * Static label table, filled in onCreate and set to null in onDestroy; of the init methods only
   * initGroupList checks it for null.
   */
  public static String[] MSGs;
  private MyCiPhraseEditor phraseEditor;
  private MyCiDeleter deleter;
  public ArrayList groups;
  public ArrayList phrases;
  
  private MyCiGroupEditor groupEditor;
  public boolean isGroup;
  public boolean isDelMode;

  /**
   * The STR_ and MSG_ values index MSGs. The M_ values are menu item ids and must stay distinct,
   * since onOptionsItemSelected switches on them.
   */
  public static final byte 

  STR_M_ADD           = (byte)0,
  STR_M_DEL           = (byte)1,
  STR_M_REN           = (byte)2,
  STR_M_ALL           = (byte)3,
  STR_M_MIR           = (byte)4,
  STR_M_NULL          = (byte)5,
  STR_M_SIN           = (byte)6,
  MSG_EDITGROUP       = (byte)7,
  MSG_EDITPHRASE      = (byte)8,
  STR_ADD_GROUP       = (byte)9,
  STR_ADD_PHRASE      = (byte)10,
  STR_INPUT_GROUP     = (byte)11,
  STR_INPUT_CODE      = (byte)12,
  STR_INPUT_PHRASE    = (byte)13,
  STR_DEL_GROUP       = (byte)14,
  MSG_DELPHRASE       = (byte)15,
  MSG_CODENULL        = (byte)16,
  MSG_CONTENTNULL     = (byte)17,
  MSG_CODEMAX         = (byte)18,
  MSG_CONTENTMAX      = (byte)19,
  MSG_CICOUNT         = (byte)20,
  MSG_HASPHRASE       = (byte)21,
  MSG_GROUPMAX        = (byte)22,
  MSG_GROUPNUlL       = (byte)23,
  MSG_HASGROUP        = (byte)24,
  MSG_ATLEAST         = (byte)25,
  MSG_DROPPHRASE      = (byte)26,
  MSG_DROPGROUP       = (byte)27,

  PHRASE_ID           = (byte)0,
  PHRASE_CODE         = (byte)2,
  PHRASE_CONTENT      = (byte)3,
  PHRASE_FREQ         = (byte)1,

  GROUP_FLAG          = (byte)0,
  GROUP_ID            = (byte)1,
  GROUP_NAME          = (byte)2,

  M_LIST_ALL          = (byte)2,
  M_LIST_CLEAN        = (byte)3,
  M_LIST_INVERT       = (byte)4,
  M_LIST_DEL          = (byte)5,
                       
  M_GROUP_ADD         = (byte)11,
  M_GROUP_DEL         = (byte)12,
                       
  M_PHRASE_ADD        = (byte)21,
  M_PHRASE_DEL        = (byte)22,

  TYPE_ADD            = (byte)1,
  TYPE_EDIT           = (byte)2,
  TYPE_DEL            = (byte)3;                     

  private boolean showMenuLogo;

  /**
   * groupID -1 lists groups for deletion. isGroup is left unchanged, so back returns to the editor
   * the list came from.
   */
  public final void initDeleteList(int groupID) {
    if(isGroup) setTitle(MSGs[MSG_EDITGROUP]);
    else setTitle(MSGs[MSG_EDITPHRASE]);
    isDelMode = true;
    deleter.init(groupID);
    setContentView(deleter);
  }

  public final void initGroupList() {
    if(MSGs != null) setTitle(MSGs[MSG_EDITGROUP]);
    isGroup = true;
    isDelMode = false;
    if(groupEditor != null) {
      groupEditor.init();
      setContentView(groupEditor);
    }
  }

  public final void initPhraseList(int groupID) {
    setTitle(MSGs[MSG_EDITPHRASE]);
    isGroup = false;
    isDelMode = false;
    phraseEditor.init(groupID);
    setContentView(phraseEditor);
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // Launch is refused unless the caller passes exactly this "key" value.
    int key = intent.getIntExtra("key", 0);
    
    if (key != 48424) {
      finish();
      return ;
    }
    // When set, leaving from the group list launches target 13 before finishing.
    showMenuLogo = intent.getBooleanExtra("menulogo", false);
  
    MSGs = FileUtil.loadStringArray(this, "myci");
    DeviceInfo.initDisplay(getResources());
    
    ImeSettings.loadSettings(this, true);
    AppState.engine.setStatus((byte) 0, false, false);
    
    phraseEditor = new MyCiPhraseEditor(this);
    deleter = new MyCiDeleter(this);
    groupEditor = new MyCiGroupEditor(this);
    
    // The opening screen is the group list; finishing is cleared so keys are handled.
    initGroupList();
    
    finishing = false;
  }

  @Override
  protected final void onDestroy() {
    
    super.onDestroy();
    // Sets the shared configDirty flag whenever the activity is destroyed, then releases the three
    // screens and the lists.
    AppState.configDirty = true;
    
    if (phraseEditor != null) phraseEditor.clean();
    phraseEditor = null;

    if (deleter != null) deleter.clean();
    deleter = null;

    if (groupEditor != null) groupEditor.clean();
    groupEditor = null;

    groups = null;
    phrases = null;
    MSGs = null;
    
    System.gc();
  }

  private boolean finishing;

  /**
   * Back steps out one level: the deletion list returns to its editor, the phrase list to the
   * group list, and the group list leaves the activity. Once finishing is set, every key is
   * swallowed and reported as handled.
   */
  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean rslt = true;
    if(!finishing) {
      if(keyCode == KeyEvent.KEYCODE_BACK) {
        if(isDelMode) {                   // Delete group or phrase
            isDelMode = false;
            if(isGroup) setContentView(groupEditor);
            else setContentView(phraseEditor);
          } else {                         // Edit group or phrase
            if(isGroup) {
              finishing = true; 
              
              if( showMenuLogo )            
              {
         	ActivityLauncher.launchTarget(this, (byte) 13, null);
              }
              finish();
            } else initGroupList();
          }
      } else rslt = super.onKeyDown(keyCode, event);
    }
    return rslt;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    switch(id) {
      case M_GROUP_ADD:   groupEditor.buildEditDialog(true); break;
      case M_GROUP_DEL:   initDeleteList(-1); break;
      case M_PHRASE_ADD:  phraseEditor.buildEditDialog(true); break;
      // Phrase deletion uses the group currently open in the phrase editor.
      case M_PHRASE_DEL:  initDeleteList(phraseEditor.groupID); break;
      case M_LIST_CLEAN: 
      case M_LIST_ALL:
      case M_LIST_INVERT: deleter.selectChange(id); break;
      case M_LIST_DEL: deleter.buildDelDialog(); break;
    }
    return true;
  }

  @Override
  public final boolean onPrepareOptionsMenu(Menu menu) {
    menu.clear();
    if(isDelMode) {
      StringBuilder sb = new StringBuilder();
      sb.append(MSGs[STR_M_DEL]);
      sb.append('(');
      sb.append(deleter.countDelItem());
      sb.append(')');	    
      if(isGroup) menu.add(0, M_LIST_DEL, 0, sb.toString())
			.setIcon(android.R.drawable.ic_menu_delete);            
      else menu.add(0, M_LIST_DEL, 0, sb.toString())
		.setIcon(android.R.drawable.ic_menu_delete);	    
      menu.add(0, M_LIST_ALL, 0, MSGs[STR_M_ALL])
	  .setIcon(android.R.drawable.ic_menu_agenda);      
      menu.add(0, M_LIST_CLEAN, 0, MSGs[STR_M_NULL])
	  .setIcon(android.R.drawable.ic_menu_close_clear_cancel);      
      menu.add(0, M_LIST_INVERT, 0, MSGs[STR_M_MIR])
	  .setIcon(android.R.drawable.ic_menu_agenda);
    } else {
      if(isGroup) {
	      menu.add(0, M_GROUP_ADD, 0, MSGs[STR_M_ADD])
		.setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, M_GROUP_DEL, 0, MSGs[STR_M_DEL])
		.setIcon(android.R.drawable.ic_menu_agenda);
      } else {
	      menu.add(0, M_PHRASE_ADD, 0, MSGs[STR_M_ADD])
		.setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, M_PHRASE_DEL, 0, MSGs[STR_M_DEL])
		.setIcon(android.R.drawable.ic_menu_agenda);
      }
    }
    return true;
  }

  @Override
  protected void onStop()
  {
	  super.onStop();
	  finish();
  }

}
