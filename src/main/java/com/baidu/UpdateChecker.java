/*
 * Runs a background check sequence and serves as the callback for the requests it starts.
 * execute() waits about 1.5 s, loads strings, and uses usage-store flags, the update frequency and
 * the network type to decide whether this run queries the network. If it does, it clears four
 * check flags and starts a config request and word-list requests of types 5, 3 and 31, matching
 * toUI's cases, passing itself as callback. Each of those cases sets its flag, and once all four
 * are true, toUI chooses between a notification and an automatic update, refreshes a time slot and
 * may rerun the config request.
 */
package com.baidu;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.CellInfo;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.UpdateActivity;
import com.baidu.padinput.UserExperienceActivity;

import java.util.TimeZone;

public final class UpdateChecker extends BackgroundTask implements ListUiCallback {

    private Context context;

    private long lastTime;

    private int cellInnerVer;
    private int cellServerId;

    private boolean isNewUser;
    private boolean hasNotice;
    private boolean dailyReset;
    private boolean needUpdate;
    private String notice;

    /**
     * These four flags gate the final step in toUI, which runs only after every one is true;
     * execute sets all four at once when no network check happens.
     */
    private boolean checkedConfig;
    private boolean checkedServer;
    private boolean checkedUpdate;
    private boolean readyFlag;

    /**
     * This is true only when flag 1996 is set and the network type is positive, and it decides
     * whether execute queries the network.
     */
    private boolean hasCellInfo;

    /**
     * Check if cell info exists and upload log if necessary.
     *
     * @param context context
     */
    public UpdateChecker(Context context) {
        super(null, 0);
        this.context = context;
        // isCompact stays true until toUI's final step clears it.
        AppState.isCompact = true;
        this.hasCellInfo = false;
    }

    /**
     * Builds a notification that opens UpdateActivity when isUpdate is true, otherwise
     * UserExperienceActivity. It stores the notification and a message category (2 for update, 3
     * otherwise) in AppState instead of posting it, and an exception leaves both unchanged.
     */
    private void showNotification(final boolean isUpdate, final String text) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isUpdate) {
                intent.setClass(this.context, UpdateActivity.class);
                // The "key" extra is an int for the update screen but a byte for the other screen,
                // so each receiver must read the matching type.
                intent.putExtra("key", 48424);
            } else {
                intent.setClass(this.context, UserExperienceActivity.class);
                intent.putExtra("key", (byte) 3);
            }
            final PendingIntent notificationIntent = PendingIntent.getActivity(
                    this.context, 48424, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final String title = isUpdate ?
                    ResourceStrings.notiTexts[0] : ResourceStrings.notiTexts[6];
            final Notification notification = new Notification(
                    2130837630, text, System.currentTimeMillis());
            notification.setLatestEventInfo(this.context, title, text, notificationIntent);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (!isUpdate) {
                AppState.messageCategory = 3;
            } else {
                AppState.messageCategory = 2;
            }
            AppState.notification = notification;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    protected final void execute() {
        this.pending = false;
        try {
            Thread.sleep(1503);
        } catch (Exception e) {
        }
        DeviceInfo.initProxy(this.context);
        ResourceStrings.loadStrings(this.context, false, true);
        boolean packedFlag = false;
        this.lastTime = System.currentTimeMillis();
        // checkDailyReset may set flag 1996 just before it is read, so a due update period makes
        // this run query the network when the network type is positive.
        this.dailyReset = checkDailyReset();
        if (AppState.usageStore.isFlagSet(1996)) {
            this.hasCellInfo = (AppState.networkType > 0);
        } else if (AppState.networkType == 3) {
            // Adding the raw time zone offset before dividing by milliseconds per day gives a
            // local day index; UTC+8, for example, adds 28800000 ms. Key 2016 then lets packedFlag
            // turn true at most once per local day.
            long currentDay = (lastTime + TimeZone.getDefault().getRawOffset()) / 86400000L;
            if (AppState.usageStore.readLong((short) 2016) < currentDay) {
                AppState.usageStore.writeLong((short) 2016, currentDay);
                packedFlag = true;
            }
        } else {
            this.hasCellInfo = false;
        }
        if (this.hasCellInfo) {
            // reset check status, in the end of checker all items should be true
            this.checkedUpdate = false;
            this.checkedServer = false;
            this.readyFlag = false;
            this.checkedConfig = false;

            // query from network
            new ConfigResponseTask(this).run();
            new WordListRequest(this, (byte) 5, 0, 0).run();
            new WordListRequest(this, (byte) 3, 0, 0).run();

            /* Check for keyboard update. */
            this.cellInnerVer = 0;
            this.cellServerId = 0;

            // The 256 entries are preallocated for the engine to fill, and only the first
            // numberOfCells are read.
            final CellInfo[] cellInfos = new CellInfo[256];
            for (int i = 0; i < 0x100; i++) {
                cellInfos[i] = new CellInfo();
            }

            int numberOfCells = 0;
            // The engine object's monitor is held while it fills the array.
            synchronized (AppState.engine) {
                numberOfCells = AppState.engine.PlCellGetinfo(cellInfos);
            }

            for (int j = 0; j < numberOfCells; j++) {
                // The first cell whose server_guid lies strictly between 100000 and 110000
                // supplies both values; 100500 qualifies, while 100000 and 110000 do not.
                if (cellInfos[j].server_guid <= 100000 ||
                        cellInfos[j].server_guid >= 110000)
                    continue;
                this.cellInnerVer = cellInfos[j].inner_ver;
                this.cellServerId = cellInfos[j].server_guid;
                break;
            }

            if (this.cellServerId == 0) {
                // When no cell qualified, the id falls back to the first element of the core info.
                this.cellServerId = AppState.engine.PlGetCoreInfo()[0];
            }

            // The user counts as new when more than 30 days have passed since time key 2032.
            this.isNewUser = lastTime - AppState.usageStore.readLong((short) 2032) > 30L * 86400000L;
            new WordListRequest(this, (byte) 31,
                    cellInnerVer, cellServerId).run();
        } else {
            // With no network check, all flags are set here, so toUI(0, null) falls to the default
            // case and runs the final step at once.
            this.checkedUpdate = true;
            this.checkedServer = true;
            this.readyFlag = true;
            this.checkedConfig = true;
            if (packedFlag) {
                (new StatsUploadTask((byte) 0, null)).run();
            }
            toUI(0, null);
        }
    }

    /**
     * Returns true and stamps key k with lastTime when at least one whole day has passed and the
     * number of whole days reaches the threshold byte (2044 on network type 3, otherwise 2046).
     * For example, 3.5 days against a threshold of 2 gives 3 >= 2, so it returns true.
     */
    private boolean checkInterval(short k) {
        boolean isTimeUp = false;
        long delta = lastTime - AppState.usageStore.readLong(k);
        if (delta >= 24L * 3600L * 1000L) {
            if (delta / (24L * 3600L * 1000L) >= (AppState.networkType ==
                    3 ? AppState.usageStore.getByte(2044) : AppState.usageStore.getByte(2046))) {
                AppState.usageStore.writeLong(k, lastTime);
                isTimeUp = true;
            }
        }
        return isTimeUp;
    }

    /**
     * With upFreq 0 it clears flag 1996 and returns false. Otherwise, once more than upFreq days
     * have passed since key 2008, it sets flags 1996 and 2057, sets key 2070 one day ahead, stamps
     * 2008 and returns true; upFreq 7 with a stamp 8 days old, for example, returns true.
     */
    private boolean checkDailyReset() {
        boolean resetFlag = false;
        if (ImeSettings.upFreq == 0) {
            AppState.usageStore.setFlag(1996, false);
            return false;
        }
        long lastNoticeTime = AppState.usageStore.readLong((short) 2008);
        if (this.lastTime - lastNoticeTime > ImeSettings.upFreq * 86400000L) {
            AppState.usageStore.setFlag(1996, true);
            AppState.usageStore.setFlag(2057, true);
            AppState.usageStore.writeLong((short) 2070, this.lastTime + 86400000L);
            AppState.usageStore.writeLong((short) 2008, this.lastTime);
            resetFlag = true;
        }
        return resetFlag;
    }

    /**
     * After a daily reset, the notification type is the store's state code, shown when positive.
     * Otherwise, with upFreq positive, flag 2057 set, a network present and time past key 2070,
     * type 10 is shown once, because the flag is cleared. The store is saved either way.
     */
    private void maybeShowDialog() {
        boolean isShow = false;
        byte notificationType = 0;

        if (this.dailyReset) {
            notificationType = AppState.usageStore.getStateCode();
            isShow = notificationType > 0;
        } else if (ImeSettings.upFreq > 0) {
            if (AppState.usageStore.isFlagSet(2057)) {
                if (AppState.networkType > 0) {
                    final long nextTime = AppState.usageStore.readLong((short) 2070);
                    if (this.lastTime > nextTime) {
                        AppState.usageStore.setFlag(2057, false);
                        isShow = true;
                        notificationType = 10;
                    }
                }
            }
        }
        AppState.usageStore.save(true); // save setting change

        if (isShow) {
            // With autoUp on and a type other than 7, no notification is built: a skin upload runs
            // when needUpdate is true, otherwise the server config task runs if hasNotice is true.
            if (ImeSettings.autoUp && notificationType != 7) {
                AppState.usageStore.setFlag(2057, false);
                if (this.needUpdate) {
                    (new SkinUpload(this, this.cellInnerVer, this.cellServerId,
                            this.isNewUser)).run();
                } else if (this.hasNotice) {
                    (new ServerConfigTask(this)).run();
                }
            } else {
                this.notice = null;
                showNotification(true, ResourceStrings.notiTexts[notificationType]);
            }
        }

    }

    /**
     * Hours since the epoch are masked to 7 bits (0–127) and compared with byte 2058; for example,
     * hour 1000 gives 1000 & 127 = 104. On a change the byte is stored, and key 2078 is raised to
     * the current day if that day is later.
     */
    private void updateTimeSlot() {
        if ((0x7F & (this.lastTime / 1000 / 3600)) !=
                AppState.usageStore.getByte(2058)) {
            AppState.usageStore.setByte(2058, (byte) (0x7F & (lastTime / 1000 / 3600)));
            long curDay = DeviceInfo.currentDay();
            if (curDay > AppState.usageStore.readLong((short) 2078)) {
                AppState.usageStore.writeLong((short) 2078, curDay);
            }
        }
    }

    @Override
    public final void toUI(int taskType, final String[] result) {
        // A null or empty result counts as an error, yet cases 5, 12, 3 and 31 still mark their
        // check as done.
        boolean isError = result == null || result.length == 0;
        int i;
        switch (taskType) {
            case 5:
                this.checkedUpdate = true;
                if (!isError) {
                    AppState.usageStore.setFlag(1996, false);
                    // result[0] is parsed as a version number, and flag 1994 is set when it
                    // exceeds versionCode.
                    i = Integer.parseInt(result[0]);
                    AppState.usageStore.setFlag(1994, i > AppState.versionCode);
                }
                break;
            case 12:
                this.checkedConfig = true;
                // A log upload needs flag 2060, any of four flags (the non-short-circuit | reads
                // all four), and an elapsed interval on key 2062.
                if (AppState.usageStore.isFlagSet(2060)) {
                    if (AppState.usageStore.isFlagSet(1799) |
                            AppState.usageStore.isFlagSet(1800) |
                            AppState.usageStore.isFlagSet(1801) |
                            AppState.usageStore.isFlagSet(1803)) {
                        if (checkInterval((short) 2062)) {
                            (new LogUploader(this.context)).run();
                        }
                    }
                }
                break;
            case 3:
                this.checkedServer = true;
                if (isError) break;
                this.hasNotice = result[0].equals("true");
                if (this.hasNotice) {
                    AppState.usageStore.setFlag(1996, false);
                    AppState.usageStore.setFlag(1995, true);
                    // The notice text comes from the third element when one is present.
                    if (result.length > 2)
                        this.notice = result[2];
                    else
                        this.notice = null;
                }
                break;
            case 31:
                this.readyFlag = true;
                if (!isError) {
                    this.needUpdate = result[0].equals("true");
                }
                break;

            case 4:
                // update Pinyin dict version code to avoid double updating
                String dictPath = AppState.dataDir + ResourceStrings.mainLabels[20];
                // A notification appears only when both the high part (info >> 24) and the low 24
                // bits are positive; the low 24 bits fill the formatted entry.
                int info = AppState.engine.installCell(dictPath);
                int iTemp = info & 0xffffff;
                if ((info >> 24) > 0) {
                    if (iTemp > 0) {
                        final StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(ResourceStrings.formatEntry(
                                (byte) 1, (byte) 5, iTemp));
                        if (this.notice == null) {
                            // The text ends with an ideographic full stop when there is no notice,
                            // or otherwise a full-width colon followed by the notice.
                            stringBuilder.append('\u3002');
                        } else {
                            stringBuilder.append('\uff1a');
                            stringBuilder.append(this.notice);
                        }
                        this.showNotification(false, stringBuilder.toString());
                    }
                }
                // Cases 4 and 32 return here, so they never reach the final step and change no
                // check flag.
                this.notice = null;
                return;
            case 32:
                if (this.hasNotice) {
                    (new ServerConfigTask(this)).run();
                }
                return;
            default:

        }

        // refresh status after all done
        if (this.checkedConfig && this.checkedUpdate &&
                this.checkedServer && this.readyFlag) {
            // This final step runs on every call once all four flags are true, not only on the
            // first such call.
            this.maybeShowDialog();
            if (AppState.usageStore.isFlagSet(1797))
                updateTimeSlot();
            // When the network is present but this run skipped its queries, the config request
            // reruns if the interval on key 2032 has elapsed; that check also restamps 2032, which
            // isNewUser reads.
            if ((AppState.networkType > 0)) {
                if (!hasCellInfo) {
                    if (this.checkInterval((short) 2032)) {
                        new ConfigResponseTask(this).run();
                    }
                }
            }
            AppState.isCompact = false;
        }
    }

}
