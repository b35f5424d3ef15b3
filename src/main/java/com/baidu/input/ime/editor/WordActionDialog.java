/*
 * A single shared popup, attached to the input method's candidate window, for the candidate word
 * chosen through setSelection. showMenu offers adding a system word to the user dictionary or
 * deleting a user word, and a contact entry when the engine has contact data for the word.
 * menuMode records which dialog is open, so the one onClick handler can route button and item
 * clicks for all three stages. The confirm stage calls the engine under a lock on it. The contact
 * stage builds checked "category:value" items and commits the checked ones as text. Every stage
 * ends in finishAction, which sets the mode back to 0.
 */
package com.baidu.input.ime.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ContactIndex;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 *@explain 单字操作类，修改删除词等
 **/
public final class WordActionDialog implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener{

	private ImeService service;
    /**
     * The ImeService from the first getInstance call is kept; later arguments are ignored.
     */
    private static WordActionDialog instance;
    
    /**
     * 操作单字的弹窗
     */
    private AlertDialog dialog;
    
    /**
     * 选择的词条
     */
    private CoreString selection;
    
    //0－无，1－词库菜单，2－确认框，3－联系人
    private byte menuMode;
    //联系人匹配状态：0－在联系人索引中匹配到，1－只有联系人数据，-1－无
    private int matchState;
    //在联系人索引中匹配到的名称
    private String matchedWord;
    //词条是否为系统词
    private boolean isSystemWord;
    //分别是删除、添加、联系人菜单项
    private String replaceLabel, addLabel,contactLabel;
    /**
     * items and checked are parallel arrays. buildChoices fills them, onItemClick toggles checked,
     * and onClick in mode 3 reads both.
     */
    private String[] items;
    private boolean[] checked;
    /**
     * Engine result whose first half holds category labels and second half the matching values, as
     * paired in buildChoices.
     */
    private String[] contacts;
    private String[] categories;
    /**
     * The first label of the open menu, matched against the labels when item 0 is clicked.
     */
    private String selectedItem=null;
    private ContactIndex dictHelper;
    
    private WordActionDialog(ImeService ime) {
        this.service = ime;
        dictHelper=ContactIndex.getInstance(ime);
        categories=ime.getResources().getStringArray(R.array.unity_contact_cates);
        addLabel=service.getResources().getString(R.string.dialog_label_addword);
        replaceLabel=service.getResources().getString(R.string.dialog_label_deleteword);
        contactLabel=service.getResources().getString(R.string.dialog_label_contact);
        this.setMode((byte)0);
    }
    
    public static WordActionDialog getInstance(ImeService ime) {
        if(instance == null) {
            instance = new WordActionDialog(ime);
        }
        return instance;
    }
    
    private final void setMode(byte mode){
        // Any non-zero mode sets AppState.isHandwriting, so it stays true while any stage of the
        // dialog is open.
        AppState.isHandwriting=(mode > 0);
        menuMode = mode;
    }

    /**
     *@explain 做一些初始化工作，设定对话框所属窗口
     **/
    private void showDialog(AlertDialog.Builder builder){
        dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // An input method service has no activity window, so the dialog borrows the candidate
        // view's window token and is shown as a dialog attached to that window.
        lp.token = service.candidateView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        dialog.show();
    }
    
    /**
     *@param replace true 则为删除，false 则为添加
     **/
    private final void showConfirm(boolean replace){        
        // Mode 2 sends the yes and no buttons to the engine branch of onClick.
        setMode((byte)2);
        AlertDialog.Builder b = new AlertDialog.Builder(service);
        if(replace)
        	b.setMessage(R.string.dialog_message_deleteword);
        else
        	b.setMessage(R.string.dialog_message_addword);
        b.setTitle(AppState.channel);
        b.setPositiveButton(R.string.dialog_button_yes, this);
        b.setNegativeButton(R.string.dialog_button_no, this);
        b.setCancelable(false);
        showDialog(b); 
    }
    
    /**
     * Compares by reference. Two nulls give null (no menu), and one null gives a single-entry
     * array; for example (null, contact) gives [contact].
     */
    private String[] combineLabels(String label1,String label2){
        String[] result=null;
        if(label1==label2){
            return null;
        }
        else if(label1==null || label2==null ){
            result=new String[1];
            if(label1!=null)
                result[0]=label1;
            else
                result[0]=label2;
        }
        else{
            result=new String[2];
            result[0]=label1;
            result[1]=label2;
        }
        return result;
    }
    
    /**
     * The engine is locked while it is queried; contacts stays null when the selection is not
     * available.
     */
    private final boolean loadContacts(){
        contacts=null;
        if(selection.isAvailable()){
            synchronized(AppState.engine){
                contacts = AppState.engine.PlCtGetContact(selection.value);
            }
        }
        return (contacts!=null);
    }
    
    /**
     * 构建联系人复选列表的数据
     */
    private final void buildChoices(){
        ArrayList<String> choices = new ArrayList<String>();
        matchState = -1;
        boolean hasContact = loadContacts();
        String tempString = null;
        if(hasContact){
            // The last "~~"-separated part of the middle entry, the first value, is the key looked
            // up in ContactIndex.
            String[] tmp = contacts[contacts.length / 2].split("~~");
            tempString = tmp[tmp.length - 1];
        }
        // matchedWord is assigned even when the lookup returns null; only a non-null name gives
        // state 0.
        if(tempString != null && (matchedWord = dictHelper.getDisplayName(tempString)) != null){
            matchState = 0;
        }
        else if(hasContact)
            matchState = 1;
        if(matchState == 0){
            // The first six category sets each add "category:word" items, skipping empty words,
            // and the helper is cleared once they have been read.
            HashSet<String>[] sets = dictHelper.getSets(matchedWord);
            for(int i=0;i<6;i++){
                if(sets[i]!=null){
                    HashSet<String> set=sets[i];
                    Iterator<String> it = set.iterator();
                    while(it.hasNext()) {
                        String word=it.next();
                        if(word!=null&&!word.equals(""))
                            choices.add(categories[i]+":"+word);   
                    }
                }
            }
            dictHelper.clear();
        }
        else{
            // Fallback pairing of label i with value index+i. For example,
            // {"Name","Phone","Li~~x","123"} gives index 2, then "Name:Li" from the first "~~"
            // part, then "Phone:123".
            if(contacts!=null){
                int index=contacts.length/2;
                //这里先加载姓名
                for (int i=0;i<index;i++)
                {
                    if (i==0)
                    {
                        String[] names =  contacts[index].split("~~");
                        String name = names[0];
                        if(!name.equals(""))
                            choices.add(contacts[i]+":"+name);
                    }
                    else{
                          if(contacts[index+i]!=null&&!contacts[index+i].equals("")&&!contacts[index+i].equals("~~"))
                              choices.add(contacts[i]+":"+contacts[index+i]);
                    }
                }
            }
        }
        // Only the first item of each of the first two categories starts checked; for example
        // "Name:Li", "Phone:1", "Phone:2" gives true, true, false.
        checked=new boolean[choices.size()];
        //前两个分类各自默认勾选第一项
        boolean haveCheckedFirstCategory=false;
        boolean haveCheckedSecondCategory=false;
        for(int i=0, j=checked.length;i<j;i++){
            String str=choices.get(i);
            if((str.startsWith(categories[0])&&!haveCheckedFirstCategory)){
                checked[i]=true;
                haveCheckedFirstCategory=true;
            }
            else if((str.startsWith(categories[1])&&!haveCheckedSecondCategory)){
                checked[i]=true;
                haveCheckedSecondCategory=true;
            }
            else{
                checked[i]=false;
            }
        }
        items = choices.toArray(new String[0]);
    }
    
    final private void finishAction(){
        setMode((byte)0);
        // Flags a keyboard redraw only at zoom level 1; the key map is updated in every case.
        if(AppState.zoomLevel==1)
            service.keyState.needsRefresh = true;
        service.keymapController.onUpdate();
    }
    
    /**
     *@explain 销毁dialog
     **/
    public final void dismissDialog(){
        if(dialog != null){
            dialog.dismiss();
            dialog =null;
        }
        selection = null;
    }
    /**
     *@param str : 选中的词条
     **/
    public final void setSelection(CoreString str){
        // A negative index leaves the previous selection in place; otherwise the word is copied,
        // so later changes to str do not affect it.
        if (str == null)
            selection = null;
        else if(str.index>=0){
            selection=new CoreString();
            selection.copy(str);
        }
    }
    
    /**
     *@explain 显示词库菜单
     **/
    public final void showMenu(){
        if(selection == null)
            return;
        String replaceLabel = null,contactLabel = null;
        
        //判断选中的词是是否是用户词，用来确定显示添加还是删除
        if(AppState.keyEnabled[4] && selection.canDel()){
            // Latin words pass their bytes and the last flag false, other words pass null and
            // true. A system word is offered for adding and any other for deleting.
            if(selection.isEn()){
                String tmp = selection.value;
                isSystemWord = AppState.engine.PlIsSysword(tmp.getBytes(),selection.index,tmp.length(),false);
            }
            else
                isSystemWord = AppState.engine.PlIsSysword(null,selection.index,selection.value.length(),true);
            
            if(isSystemWord)
                replaceLabel = addLabel;
            else
                replaceLabel = this.replaceLabel;
        }

        boolean worthContact = loadContacts();
        
        if(worthContact)
            contactLabel = this.contactLabel;
        
        // With neither label there is no dialog, and the mode and input state are left untouched.
        String[] labels = combineLabels(replaceLabel, contactLabel);
        if(labels == null) {
            return;
        }
        setMode((byte)1);
        prepareInput();
        
        AlertDialog.Builder b = new AlertDialog.Builder(service);
        b.setTitle(AppState.channel);
        b.setCancelable(false); 
        b.setNegativeButton(R.string.dialog_button_cancel, this);
        b.setItems(labels, this);
        
        // Item 0 is always labels[0]. Item 1 exists only when both labels are shown, and then it
        // is the contact label, which onClick handles directly.
        selectedItem = labels[0];
        showDialog(b);
    }
    
    public final void prepareInput(){
        AppState.isFullscreen = true;
        // Busy state is read before clearing, so the key map is refreshed only if input was in
        // progress.
        boolean inputFlag=service.inputState.isBusy();
        service.keymapController.clearInputState();
        if(inputFlag)
            service.keymapController.onUpdate();
    }
    
    /**
     *@explain 显示复选框
     **/
    public final void showMultiChoice(){
        setMode((byte)3);

        AlertDialog.Builder b = new AlertDialog.Builder(service);
        ListView lv = new ListView(service);
        // Must run before the adapter is built, because it fills items and checked.
        buildChoices();
        ArrayAdapter adapter= new CheckedListAdapter(this, service, 
                android.R.layout.simple_list_item_multiple_choice,items);
        lv.clearChoices();
        if(lv.getAdapter() == null) {
            lv.setAdapter(adapter);
        }
        lv.setOnItemClickListener(this);
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setDivider(new ColorDrawable(Color.LTGRAY));
        lv.setDividerHeight(1);
        // Copies the default checks from buildChoices onto the list rows.
        for(int i=0;i<checked.length;i++)
            lv.setItemChecked(i,checked[i]);
        b.setView(lv);
        
        b.setTitle(R.string.dialog_label_contact);
        b.setPositiveButton(R.string.dialog_button_yes, this);
        b.setNegativeButton(R.string.dialog_button_no, this);
        b.setCancelable(false);
        
        showDialog(b);
        // The list gets its parent only when show() lays out the dialog, so this runs after
        // showDialog. The white background goes with the black row text set by CheckedListAdapter.
        FrameLayout fl = (FrameLayout)lv.getParent();
        fl.setBackgroundColor(Color.WHITE);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the item index for menu items, -1 for the positive button and -2 for the
        // negative button.
        switch(menuMode) {
        case(byte)1:
            switch(which){//0 替换，1 联系人，-2：取消
            case 0:
                // showConfirm and showMultiChoice replace the dialog and the mode, so returning
                // skips finishAction.
                if(selectedItem.equals(replaceLabel)){
                    showConfirm(true);
                }else if(selectedItem.equals(addLabel)){
                    showConfirm(false);
                }else if(selectedItem.equals(contactLabel)){
                    showMultiChoice();
                }
                selectedItem = null;
                return;
            case 1: //添加联系人
                this.showMultiChoice();
                return;
                
            // Cancel (-2) falls through to reset the mode and the selection.
            default: 
            }
            finishAction();
            this.selection = null;
            this.dialog = null;
            break;
        case (byte)2:
            // Only the yes button changes the dictionary; no just resets.
            if(which == -1) {
                synchronized (AppState.engine) {
                    String tmp;
                    // a system word was offered to be added (showMenu), any other to be deleted
                    if(isSystemWord){
                        if(selection.isEn())
                            AppState.engine.PlEnPull(selection.value, 1);
                        else
                            AppState.engine.PlPyAdd(selection.value, selection.value.length());
                    }
                    else if(selection.isEn()){
                        tmp = selection.value;
                        AppState.engine.PlDelCi(tmp.getBytes(),selection.index,tmp.length(),false);
                    }
                    else
                        AppState.engine.PlDelCi(null,selection.index,selection.value.length(),true);
                }
            }
            finishAction();
            this.selection = null;
            this.dialog = null;
            break;
        case (byte)3:
            // Yes commits the checked items; no commits nothing and only resets.
            if(which == -1){
                StringBuilder sb;
                CharSequence cs;
                InputConnection ic = service.getCurrentInputConnection();
                if (ic != null)
                    cs= ic.getTextBeforeCursor(selection.value.length(), 0);
                else
                    cs=null;
                // If the text just before the cursor already equals the selection, only the ":"
                // prefix is used, so the word is not entered twice. For example, selection "Li"
                // with checked item "X:123" commits "Li: X 123", or ": X 123" when "Li" is already
                // there.
                if(cs != null && selection.value.equals(cs))
                    sb = new StringBuilder(":");
                else
                    sb = new StringBuilder(selection.value+":");
                boolean changed=false;
                // Each checked "category:value" item is appended as " category value"; items
                // without a colon are skipped.
                for(int i=0,j=checked.length;i<j;i++){
                    if(checked[i]){
                        String tS=items[i];
                        int indexOfColon=tS.indexOf(":");
                        if(indexOfColon!=-1){
                            String indexOfString=tS.substring(0,indexOfColon);
                            sb.append(" "+indexOfString+" "+tS.substring(indexOfColon+1));
                            changed=true;
                        }
                    }
                }
                // Nothing is committed when no item was checked.
                if(changed)
                    service.keymapController.commitString(sb.toString());
            }
            finishAction();
            this.selection = null;
            this.dialog = null;
            break;
        }
    }

    @Override
    public final void onItemClick(AdapterView arg0, View view, int index, long arg3) {
        if(view instanceof CheckedTextView){
            // The array is what onClick reads, so it is toggled alongside the row's own check
            // mark.
            checked[index]=!checked[index];
            CheckedTextView checkedTextView=(CheckedTextView)view;
            checkedTextView.setChecked(checkedTextView.isChecked()?false:true);
        }
    }
}
