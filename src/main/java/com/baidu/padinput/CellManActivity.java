/*
 * Shows the server's downloadable cells and the engine's installed cells in one list, and drives
 * install, enable, update and uninstall. Every step runs in run() on the UI thread, posted through
 * listLayout, and the state field chooses the step. Network tasks report back through toUI, which
 * sets state and statusMessage before posting run() again. A download goes state 4 or 7, then a
 * toUI result 8 or 9, then state 6 to install, then state 1 to rebuild the list with
 * pendingRefresh set. Uninstall goes state 2, then state 1. selectedCell carries the cell that the
 * current step acts on.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.FileWriteTask;
import com.baidu.NetworkTask;
import com.baidu.WordListRequest;
import com.baidu.ListUiCallback;
import com.baidu.input.pref.ListItem;
import com.baidu.input.pref.ListItemListener;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import java.util.ArrayList;

/**
 * Lists installed and available cells and lets users install, enable or
 * uninstall them.
 */
public final class CellManActivity extends Activity implements
        DialogInterface.OnClickListener, View.OnClickListener, ListItemListener,
        ListUiCallback, Runnable{
    
    /**
     * This is replaced by a new dialog on each showProgress call; run() dismisses it before every
     * step.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Holds the uninstalled server cells first and the installed engine cells after them; a
     * ListItem index is a position in this list.
     */
    private ArrayList cellList;
    private LinearLayout listLayout;
    private String[] strings;
    /**
     * The cache file that a download is written to; state 6 reads it, then clears it.
     */
    private String downloadPath;
    private CellInfo selectedCell;
    private NetworkTask networkTask;
    private String statusMessage;
    /**
     * Selects the step for run(): 1 rebuilds the list, 2 uninstalls, 4 downloads cell information,
     * 5 shows statusMessage, 6 installs the downloaded file and 7 downloads the cell file.
     */
    private byte state;
    /**
     * typeOpen means the detail alert for an installed cell is showing, so its neutral button
     * uninstalls; typeInstall marks result and error alerts.
     */
    private byte dialogMode;
    private AlertDialog alertDialog;
    /**
     * False after onDestroy, which stops late callbacks from building dialogs or the list.
     */
    private boolean active;
    private final byte typeOpen = 1;
    private final byte typeInstall = 2;
    private final byte typeNone = 0;
    private Button detailButton;
    private final byte typeEnable = 1;
    private final byte typeDisable = 2;
    private int availableCount;
    private int installedCount;
    /**
     * Set after a successful install, so the next list rebuild shows a success alert naming
     * selectedCell.
     */
    private boolean pendingRefresh;
    
    public boolean launchActivity;

    /**
     * 显示进度条对话框
     */
    private final void showProgress(byte type) {
        // Nothing is shown once the activity is destroyed. A callback arriving after that would
        // otherwise try to show a dialog on a dead window.
        if (active) {
            progressDialog = new ProgressDialog(this);
            StringBuilder message = new StringBuilder();
            switch (type) {
            case typeNone:// 下载
                progressDialog.setTitle(strings[10]);
                message.append(strings[11]);
                // 显示“取消”按钮
                progressDialog.setButton(DialogInterface.BUTTON2, getString(R.string.action_cancel), this);
                break;
            case typeOpen:// 安装词库
                if (selectedCell.isInstall) {
                    progressDialog.setTitle(strings[3]);
                } else {
                    progressDialog.setTitle(strings[4]);
                }
                // The install dialog has no cancel button, because installCell in state 6 blocks
                // until it returns.
                message.append(strings[15]);
                break;
            case typeInstall:// 请求下载
                if (selectedCell.isInstall) {
                    progressDialog.setTitle(strings[3]);
                } else {
                    progressDialog.setTitle(strings[4]);
                }
                message.append(strings[13]);
                // 显示“取消”按钮
                progressDialog.setButton(DialogInterface.BUTTON2, getString(R.string.action_cancel), this);
                break;
            }
            message.append(selectedCell.name)
                    .append("。" + ResourceStrings.footer);
            progressDialog.setMessage(message.toString());
            // The dialog cannot be dismissed with the back key; it closes only through its cancel
            // button or through run().
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Show pop up message with icon and buttons.
     * 
     * @param titleId
     *            index of the title in the string table.
     * @param context
     *            message.
     * @param positiveId
     *            positive button text, 0 for none.
     * @param negativeId
     *            negative button text, 0 for none.
     * @param neutralId
     *            neutral button text, 0 for none.
     */
    private final void showAlert(byte titleId, String context, int positiveId, int negativeId, int neutralId) {
        // Every alert uses this activity as its button listener, so dialogMode must be set before
        // showAlert to tell onClick what a neutral press means.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strings[titleId]);
        builder.setMessage(context);
        builder.setIcon(R.drawable.info_icon);
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, this);
        }
        if (negativeId != 0) {
            builder.setNegativeButton(negativeId, this);
        }
        if (neutralId != 0) {
            builder.setNeutralButton(neutralId, this);
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Listener for progress bar dialog button and alter dialog button.
     */
    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch (button) {
        // The neutral button uninstalls only while the installed cell's detail alert (typeOpen) is
        // showing; on the result and error alerts it just closes the dialog.
        case DialogInterface.BUTTON3:// 卸载
            switch (dialogMode) {
            case typeOpen:
                state = 2;
                listLayout.post(this);
                break;
            }
            break;
        case DialogInterface.BUTTON1:// 确定，请求下载词库
            // The positive button appears only on the detail alert. It requests the cell's word
            // list from the server, using its inner version and server id, and the answer comes
            // back to toUI as result 7.
            showProgress(typeInstall);
            networkTask = new WordListRequest(this, (byte) 7, selectedCell.inner_ver,
                    selectedCell.server_guid);
            networkTask.start2();
            break;
        case DialogInterface.BUTTON2:// cancel
            // This same branch handles the negative alert button and the progress dialog's cancel
            // button. It marks the task cancelled and drops the reference.
            if (networkTask != null) {
                networkTask.setCancelled(true);
                networkTask = null;
            }
            break;
        }
    }

    /**
     * Listener to the detail button, opens the detail page in a browser.
     */
    @Override
    public final void onClick(View button) {
        if (button == detailButton) {
            StringBuilder url2 = new StringBuilder();
            // The detail page address is the label text followed by this device's id.
            url2.append(ResourceStrings.tabLabels[14]).append(AppState.deviceId);
            // 开启浏览器显示指定网页
            try {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url2.toString());
                intent.setData(uri);
                startActivity(intent);
                // This is set after a successful start so the onStop it causes keeps the list open.
                launchActivity = true;
            } catch (Exception ex) {
                // Just cancel the request if something wrong occurs.
            }
        }
    }

    /**
     * Listener to selection button and check-box.
     */
    @Override
    public final void onClickButton(int index) {
        // An installed cell's button toggles it at once through the engine, under the engine lock
        // that the other engine calls also take.
        selectedCell = (CellInfo) cellList.get(index);
        if (selectedCell.isInstall) {// 已安装
            // toggle and pass the new state to the engine
            selectedCell.checked = !selectedCell.checked;
            synchronized (AppState.engine) {
                AppState.engine.PlCellEnable(selectedCell.getID(),
                        selectedCell.checked);
            }
        } else {// 未安装，下载
            // An uninstalled cell starts a download of its information in state 4.
            state = 4;
            listLayout.post(this);
        }
    }

    /**
     * Shows detail information of an installed cell.
     */
    @Override
    public final void onClickPanel(int index) {
        String message;
        StringBuilder info = new StringBuilder();
        selectedCell = (CellInfo) cellList.get(index);
        // Details are shown only for installed cells; a tap on an uninstalled cell's panel does
        // nothing.
        if (selectedCell.isInstall) {
            info.append(strings[5]).append(selectedCell.name).append('\n')
                    .append(strings[6]).append(selectedCell.author).append('\n')
                    .append(strings[7]).append(selectedCell.ver1).append('.')
                    .append(selectedCell.ver2).append('.')
                    .append(selectedCell.ver3).append('\n').append(strings[8])
                    .append(selectedCell.ci_count).append('\n')
                    .append(strings[1]).append(selectedCell.keywords)
                    .append('\n').append(strings[9]);
            message = info.toString();
            dialogMode = typeOpen;
            // This alert has three buttons: yes requests an update, no closes the alert, and the
            // neutral button uninstalls the cell through onClick.
            showAlert(typeInstall, message, R.string.result_yes, R.string.result_no,
                    R.string.common_never);
        }
    }

    /**
     * finish when open another activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        launchActivity = false;
    }

    /**
     * finish when open another activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The screen closes whenever it is hidden, except after the detail button opened the
        // browser.
        if (!launchActivity) {
            finish();
        } else {
            launchActivity = false;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        if(intent.getIntExtra("key", 0) != 0xBD28) {// 非法启动
            finish();
            return;
        }
        setContentView(R.layout.cellman_activity);
        // Indexes into this "cellman" table are used throughout; the other handlers return early
        // or do nothing once it is cleared in onDestroy.
        strings = FileUtil.loadStringArray(this, "cellman");
        setTitle(strings[0]);
        detailButton = (Button) findViewById(R.id.detail_button);
        detailButton.setOnClickListener(this);
        listLayout = (LinearLayout) findViewById(R.id.LinearLayout_Main);
        active = true;
        // the server's list of cells, one "name|address|server_guid" a line; the list shows again once it came
        AppState.userId = AppState.dataDir + ResourceStrings.mainLabels[21];
        // Type 3 completes in toUI, which posts state 1 so the list is rebuilt from the new file.
        new FileWriteTask(this, ResourceStrings.tabLabels[15], AppState.userId, (byte) 3, null).start2();
        // 进入界面，显示loading信息
        state = 1;
        // The first rebuild reads whatever list file is already on disk, so the screen fills
        // before the server answers.
        listLayout.postDelayed(this, 63);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        active = false;
        downloadPath = null;
        statusMessage = null;
        cellList = null;
        listLayout = null;
        detailButton = null;
        strings = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        selectedCell = null;
        networkTask = null;
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        System.gc();
    }

    @Override
    public void run() {
        // Every step starts by closing the progress dialog that the preceding request or install
        // left open.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        switch (state) {
        case 1:// 进入界面，显示loading信息
            if (active) {
                cellList=new ArrayList();
                listLayout.removeAllViews();
                // The engine writes installed cell details into these pre-built slots and returns
                // how many it filled.
                CellInfo[] cInfo = new CellInfo[256];
				for (int i = 0; i < 256; i++) {
					cInfo[i] = new CellInfo();
				}
                synchronized (AppState.engine) {
                    installedCount = AppState.engine.PlCellGetinfo(cInfo);
                }
                String cell;
                String[] info = null;
                int iWidth = 0;
                // Each line describes one server cell as name|author|server_guid. A line with
                // fewer than three fields, or a non-numeric third field, is skipped.
                byte[] fileData = FileUtil.readFile(AppState.userId, false);
                // When the list file is missing or empty, no server cells are added and only
                // installed ones are listed.
                if (fileData == null) {
                    iWidth = 0;
                } else {
                    info = FileUtil.parseLines(fileData);
                    iWidth = info == null ? 0 : info.length;
                }
                // 未安装的词库
                availableCount = 0;
                for (int i = 0; i < iWidth; i++) {
                    cell = info[i];
                    String cells[] = cell.split("\\|");
                    if (cells.length < 3) {
                        continue;
                    }
                    boolean installed = false;
                    CellInfo cellInfo = new CellInfo();
                    try {
                        cellInfo.server_guid = Integer.parseInt(cells[2]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // A server cell whose server_guid matches an installed cell is left out here,
                    // because the installed copy is listed below.
                    for (int j = 0; j < installedCount; j++) {
                        if (cInfo[j].server_guid == cellInfo.server_guid) {
                            installed = true;
                            break;
                        }
                    }
                    if (!installed) {
                        cellInfo.name = cells[0];
                        cellInfo.author = cells[1];
                        // Server cells have no word count, so their summary is a fixed label.
                        cellInfo.summary = strings[4];
                        cellInfo.isInstall = false;
                        cellList.add(cellInfo);
                        availableCount++;
                    }
                }
                // 已安装词库
                iWidth = installedCount;
                // installedCount is recounted to the number actually shown, which can be lower
                // than the engine count.
                installedCount = 0;
                for (int i = 0; i < iWidth; i++) {
                    // Installed cells with server_guid 1000, or from 100001 to 109999, are kept
                    // out of the list.
                    if (cInfo[i].server_guid != 1000
                            && (cInfo[i].server_guid <= 100000 || cInfo[i].server_guid >= 110000)) {
                        cInfo[i].isInstall = true;
                        cInfo[i].isEnabel();
                        cInfo[i].summary = strings[8] + cInfo[i].ci_count;
                        cellList.add(cInfo[i]);
                        installedCount++;
                    }
                }
              //开始添加到页面上
                int size=cellList.size();
                for(int i=0;i<size;i++) {
                    CellInfo cellinfo=(CellInfo)cellList.get(i);
                    // The index is the list position, and clicks report it back into cellList. For
                    // example, two available cells take 0 and 1, and the first installed cell
                    // takes 2.
                    cellinfo.index=(short)i;
                    ListItem listitem=new ListItem(this,cellinfo);
                    listLayout.addView(listitem);
                    listitem.listener=this;
                }
                listLayout.setEnabled(true);
                if (pendingRefresh) {
                    pendingRefresh = false;
                    dialogMode = typeInstall;
                    // The success alert comes after the rebuild, so it appears over the refreshed
                    // list.
                    showAlert((byte) 4, strings[12] + selectedCell.name, 0, 0,
                            R.string.common_back);
                }
            }
            break;
        case 2:// 卸载词库
            synchronized (AppState.engine) {
                AppState.engine.PlCellUninstall(selectedCell.getID());
            }
            // 更新界面
            state = 1;
            // After uninstalling, the list is rebuilt so the cell moves to the available part if
            // it is still on the server list.
            listLayout.post(this);
            break;
        case 4:// 下载词库信息
            showProgress(typeNone);
            downloadPath = AppState.cacheDir + ResourceStrings.mainLabels[20];
            // The second field of the server line, stored in author, is used as the download
            // address, and the result reaches toUI as type 9.
            networkTask = new FileWriteTask(this, selectedCell.author,
                    downloadPath, (byte) 9,
                    null);
            networkTask.start2();
            break;
        case 5:// 显示错误信息
            // An error is shown only while the activity is alive and a cell is selected; the title
            // depends on whether the cell is installed.
            if (active && selectedCell != null) {
                dialogMode = typeInstall;
                if (selectedCell.isInstall) {
                    showAlert((byte) 3, statusMessage, 0, 0,
                            R.string.common_back);
                } else {
                    showAlert((byte) 4, statusMessage, 0, 0,
                            R.string.common_back);
                }
            }
            break;
        case 6:// 安装文件
            showProgress(typeOpen);
            // Show progress bar before blocking calling.
            if (downloadPath != null) {
                int iIndex;
                // installCell runs on the UI thread and blocks. A zero top byte in the result
                // means failure, and its lower 24 bits select the message: for example 5 gives
                // strings[21], and 3 falls to the default.
                iIndex = AppState.engine.installCell(downloadPath);
                downloadPath = null;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if ((iIndex >> 24) == 0) {
                    dialogMode = typeInstall;
                    failureCase: switch (iIndex & 16777215) {
                    case 0:
                        statusMessage = strings[17];
                        break failureCase;
                    case 1:
                        statusMessage = strings[18];
                        break failureCase;
                    case 2:
                        statusMessage = strings[19];
                        break failureCase;
                    case 5:
                        statusMessage = strings[21];
                        break failureCase;
                    default:
                        statusMessage = strings[20];
                        break failureCase;
                    }
                    showAlert((byte) 4, statusMessage, 0, 0,
                            R.string.common_back);
                } else {
                    // A nonzero top byte means success; state 1 then rebuilds the list and shows
                    // the pending alert.
                    pendingRefresh = true;
                    state = 1;// 返回界面
                    listLayout.post(this);// get available cell list
                }
            }
            break;
        case 7:// 下载词库文件
            showProgress(typeNone);
            downloadPath = AppState.cacheDir + ResourceStrings.mainLabels[20];
            // The request appends the cell's inner version as "ver" and its server id as "wid" to
            // the base text, and the result reaches toUI as type 8.
            StringBuilder postContent = new StringBuilder(
                    ResourceStrings.tabLabels[2]).append("ver=")
                    .append(String.valueOf(selectedCell.inner_ver)).append('&')
                    .append("wid=")
                    .append(String.valueOf(selectedCell.server_guid));
            networkTask = new FileWriteTask(this, postContent.toString(),
                    downloadPath, (byte) 8, null);
            networkTask.start2();
            break;
        }
    }

    @Override
    public final void toUI(int iResult, String[] parameters) {
        int i;
        // The string table is cleared in onDestroy, so a late callback after destruction is
        // ignored here.
        if (strings == null) {
            return;
        }
        switch (iResult) {
        case 3:
            state = 1;
            break;
        case 7:// 候选词库下载请求
            // A reply with fewer than two entries counts as a failed request. An entry of "false"
            // means the server refused, and its second entry becomes the message.
            if (parameters == null || parameters.length < 2) {
                state = 5;// fail
                statusMessage = strings[16];
            } else if (parameters[0].toLowerCase().equals("false")) {
                // server returned error
                state = 5;
                statusMessage = parameters[1];
            } else {
                // get new cell file content
                state = 7;
            }
            break;
        case 8:
        case 9:// 下载完成
            if (parameters == null) {
                state = 5;// fail
                statusMessage = strings[14];
            } else {
                // check if new cell file is ok to process
                byte data[] = FileUtil.readFile(downloadPath, false);

                // invalid downloaded cell
                if (data == null || data.length < 5) {
                    state = 5;// fail
                    statusMessage = strings[14];
                } else {
                    // Bytes 0 to 3 are assembled as a little-endian int and compared with the two
                    // accepted header values.
                    int magic = 0xff & data[0] | (0xff & data[1]) << 8
                            | (0xff & data[2]) << 16
                            | (data[3] & 0xff) << 24;
                    // cell file not valid
                    if (magic != 1953524066 && magic != 2004051042) {
                        state = 5;// fail
                        // find message header
                        i = 0;
                        int len = data.length;
                        // A file without an accepted header is treated as an error reply: the text
                        // after the first '|' is the message. For example, "ERR|bad" gives i=4 and
                        // the message "bad".
                        while (i < len && data[i] != '|') {
                            i++;
                        }
                        i++;
                        // fail
                        if (i >= len) {
                            statusMessage = strings[14];
                        } else {
                            try {
                                statusMessage = new String(data, i,
                                        data.length - i, "UTF-8");
                            } catch (Exception ex) {
                                statusMessage = strings[14];
                            }
                        }
                    } else {// ready to install
                        state = 6;
                    }
                }
            }
            break;
        default:
            // Any other result code neither changes state nor posts a step.
            return;
        }
        listLayout.post(this);
    }

    @Override
    public final void onLongClick(int index) {
    }
}
