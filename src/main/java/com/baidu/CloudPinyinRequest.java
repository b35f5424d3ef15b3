/*
 * Sends a pinyin query to a remote service and hands the parsed candidate text to a UI callback.
 * startQuery stores the query, chooses UDP or HTTP, sets the pending flag and starts the inherited
 * network task. buildUdpData and buildUdpPacket override NetworkTask hooks to build a scrambled,
 * checksummed payload behind a 12-byte header and its destination. onUdpReply strips that header,
 * unscrambles the payload and calls dispatchResult, which extracts the first quoted string, checks
 * the reported item count and reports the result through the callback.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ResourceStrings;

public final class CloudPinyinRequest extends NetworkTask {
    /**
     * Query-string prefix used only when startQuery builds the HTTP url; the UDP path writes its
     * own rn, pn and ol values in buildRequestParams.
     */
    private final String queryPrefix = "rn=0&pn=1&ol=1&py=";
    private String query;
    /**
     * Set by startQuery and cleared only by resetPending; sendUdp reports it.
     */
    private boolean pending;

    public CloudPinyinRequest(ListUiCallback uiCallback) {
        super(uiCallback);
        taskType = 36;
        longTimeout = false;
        pending = false;
    }

    public static String unescapeUnicode(String str) {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (int len = str.length(); i < len;) {
            char c = str.charAt(i);
            if (c != '\\' || i + 1 == len || str.charAt(i + 1) != 'u') {
                sb.append(c);
                i++;
            } else {
                String hex = str.substring(i + 2, i + 6);
                sb.append((char) Integer.parseInt(hex, 16));
                i += 6;
            }
        }
        return sb.toString();
    }

    /**
     * Expected item count for a query: the number of comma-separated pieces when a '|' or ','
     * occurs after the first character, otherwise one per character. For example "ni,hao" gives 2
     * and "nihao" gives 5.
     */
    private final int countItems(String py) {
        if (py.indexOf('|') > 0)
            return py.split("\\,").length;
        if (py.indexOf(',') > 0)
            return py.split("\\,").length;
        else
            return py.length();
    }

    /**
     * XORs every byte in place with one fixed key; unscrambleBytes applies the same XOR, so
     * running both restores the input.
     */
    private void scrambleBytes(byte[] bytes) {
        byte key1 = (byte) 173;
        int length = bytes.length;
        if (length == 0) {
            return;
        }
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (((byte) (bytes[i] & 0xFF)) ^ key1);
        }
    }

    /**
     * Folds the bytes into four XOR lanes by position modulo 4 and packs lane 0 as the high byte
     * down to lane 3 as the low byte. For {1,2,3,4,5}, lane 0 is 1^5=4 and lanes 1 to 3 are 2, 3
     * and 4, giving 0x04020304. An empty array gives 0.
     */
    private int checksum(byte[] keyInput) {
        int bytesLength = keyInput.length;
        int key2 = 0;
        if (bytesLength > 0) {
            byte key3 = 0;
            byte key4 = 0;
            byte key5 = 0;
            for (int i = 0; i < bytesLength; i += 4) {
                key2 = (byte) ((byte) (key2 & 0xFF) ^ keyInput[i]);
                if (i + 1 == bytesLength) {
                    break;
                }
                key5 = (byte) ((byte) (key5 & 0xFF) ^ keyInput[i + 1]);
                if (i + 2 == bytesLength) {
                    break;
                }
                key4 = (byte) ((byte) (key4 & 0xFF) ^ keyInput[i + 2]);
                if (i + 3 == bytesLength) {
                    break;
                }
                key3 = (byte) ((byte) (key3 & 0xFF) ^ keyInput[i + 3]);
            }
            return ((key4 & 0xFF) << 8) + (((key5 & 0xFF) << 16) + ((key2 & 0xFF) << 24))
                    + (key3 & 0xFF);
        }
        return key2;

    }

    /**
     * Builds the tab-separated key=value text sent over UDP. The "new=" code follows the same rule
     * as the HTTP url in startQuery: 4 if '|' occurs after the first character, else 3 for ',',
     * else 2.
     */
    private String buildRequestParams() {
        StringBuilder builder = new StringBuilder();
        builder.append("py=").append(query);
        builder.append('\t').append("rn=0");
        builder.append('\t').append("pn=10");
        builder.append('\t').append("ol=1");
        builder.append('\t').append("prd=").append("a9");
        builder.append('_').append(DeviceInfo.infoParts[1]);
        builder.append('\t').append("agent=").append("BI")
                .append('_').append("a9").append('_')
                .append(AppState.keyboardLayout);
        builder.append('\t').append("new=");
        if (query.indexOf('|') > 0) {
            builder.append(4);
        } else if (query.indexOf(',') > 0) {
            builder.append(3);
        } else {
            builder.append(2);
        }
        return builder.toString();
    }

    private void unscrambleBytes(byte[] bytes) {
        byte key1 = (byte) 173;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (((byte) (bytes[i] & 0xFF)) ^ key1);
        }
    }

    /**
     * The transport is chosen on every call: UDP when networkType is 3 or no proxy host is set, HTTP
     * otherwise. url is rebuilt only for HTTP.
     */
    public final void startQuery(String str) {
        query = str;
        if (AppState.networkType == 3) {
            useUdp = true;
        } else if (AppState.proxyHost == null) {
            useUdp = true;
        } else {
            useUdp = false;
        }

        if (!useUdp) {
            StringBuilder builder = new StringBuilder();
            builder.append(ResourceStrings.tabLabels[24]).append("new=");
            if (str.indexOf('|') > 0) {
                builder.append(4);
            } else if (str.indexOf(',') > 0) {
                builder.append(3);
            } else {
                builder.append(2);
            }
            url = builder.append("&").append(queryPrefix).append(str).append('&')
                    .append("prd=").append("a9").append('_').append(
                            DeviceInfo.infoParts[1]).append('&').append(
                            "agent=").append("BI").append('_').append(
                            "a9").append('_').append(AppState.keyboardLayout).toString();
        }
        // The flag is raised before the task starts, so sendUdp already returns true while the
        // request runs.
        pending = true;
        start2();
    }

    /**
     * Always calls toUI with taskType when a callback is set: with null on a count mismatch or an
     * empty or blank result, otherwise with {"T", query, candidate}.
     */
    @Override
    protected final void dispatchResult(byte[] netList) {
        if (callback != null) {
            String[] par = null;
            String cloudPy = null;
            if (netList != null) {
                int bufLength = netList.length;
                int begin = 0;
                int end = 0;
                // begin and end become the indices of the first two double-quote bytes; end stays
                // 0 when fewer than two are found, and that skips extraction below.
                for (int i = 0; i < bufLength; i++) {
                    if (netList[i] == '\"') {
                        if (begin == 0) {
                            begin = i;
                        } else {
                            end = i;
                            break;
                        }
                    }
                }
                // Without a comma after the first character, the decimal digits starting two bytes
                // past the closing quote must equal countItems(query). For example, a reply ending
                // in ",5" passes for the query "nihao" and fails for "nihaoa".
                if (query.indexOf(',') <= 0) {
                    int i = end + 2;
                    int numb = 0;
                    for (; i < bufLength; i++) {
                        if (netList[i] < '0' || netList[i] > '9') {
                            break;
                        }
                        if (numb != 0) {
                            numb *= 10;
                        }
                        numb += netList[i] - 48;
                    }
                    if (numb != countItems(query)) {
                        callback.toUI(taskType, null);
                        return;
                    }
                }
                if (end != 0) {
                    cloudPy = unescapeUnicode(new String(netList, begin + 1,
                            end - begin - 1));
                    // With the big5 setting on, characters 1 to 127 are kept, and every other
                    // character is replaced by the string engine.PlFindFT returns for it.
                    if ((cloudPy != null) && ImeSettings.big5) {
                        char[] py = cloudPy.toCharArray();
                        int length = py.length;
                        if (length > 0) {
                            StringBuilder sb1 = new StringBuilder();
                            for (int i = 0; i < length; i++) {
                                if ((py[i] > 0) && (py[i] < 128)) {
                                    sb1.append(py[i]);
                                } else {
                                    sb1.append(AppState.engine
                                            .PlFindFT(String.valueOf(py[i])));
                                }
                            }
                            cloudPy = sb1.toString();
                        }
                    }
                }
            }
            // A whitespace-only candidate is treated like no candidate, so the UI receives null.
            if ((cloudPy != null) && (cloudPy.trim().length() > 0)) {
                par = new String[3];
                par[0] = "T";
                par[1] = query;
                par[2] = cloudPy;
            }
            callback.toUI(taskType, par);
        }
    }

    /**
     * Returns null for null data or when name resolution or packet construction throws; otherwise
     * the packet targets the host named in tabLabels[25] on port 4040.
     */
    @Override
    protected DatagramPacket buildUdpPacket(byte[] sendData) {
        InetAddress ipAddress;
        DatagramPacket packet = null;
        if (sendData != null) {
            try {
                ipAddress = InetAddress.getByName(ResourceStrings.tabLabels[25]);
                packet = new DatagramPacket(sendData, sendData.length,
                        ipAddress, 4040);
            } catch (Exception e) {
            }
        }
        return packet;
    }

    public final boolean sendUdp() {
        return pending;
    }
    
    public final void resetPending() {
        pending = false;
    }

    /**
     * Replies shorter than the 12-byte header, or whose length field in bytes 10 and 11 exceeds
     * the bytes that follow, are dropped without notifying the callback. For example, bytes 10 and
     * 11 of 0x01 and 0x02 declare a 258-byte payload, which must fit after offset 12.
     */
    @Override
    protected void onUdpReply(byte[] netList) {
        if (callback != null) {
            if (netList != null && netList.length >= 12) {
                int dataLength = ((netList[10] & 0xFF) << 8) + (netList[11] & 0xFF);
                if (dataLength > netList.length - 12) {
                    return;
                }
                byte[] datajson = new byte[dataLength];
                System.arraycopy(netList, 12, datajson, 0, datajson.length);
                // The payload is unscrambled with the same XOR key used for sending before it is
                // parsed as text.
                unscrambleBytes(datajson);
                try {
                    dispatchResult(datajson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Encodes the parameters as UTF-8 and scrambles them before computing the checksum, so the
     * checksum covers the scrambled bytes that are actually sent. Returns null if encoding fails.
     */
    @Override
    protected byte[] buildUdpData() {
        byte[] sendData = null;
        String requestParams = buildRequestParams();
        if (requestParams != null) {
            byte[] checkbytes = null;
            try {
                checkbytes = requestParams.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            if (checkbytes != null) {
                scrambleBytes(checkbytes);
                int checksum = checksum(checkbytes);
                int bytesLength = checkbytes.length;
                int udplength = 12 + bytesLength;
                // The whole datagram must stay under 1024 bytes, so the payload can be at most
                // 1011 bytes; a 100-byte payload gives a 112-byte packet with length bytes 0x00
                // and 0x64, and anything larger yields null.
                if (udplength < 1024) {
                    // 12-byte header: two marker bytes, session key, checksum, payload length
                    sendData = new byte[udplength];
                    sendData[0] = 1;
                    sendData[1] = 1;
                    sendData[2] = (byte) ((sessionKey >> 24) & 0xFF);
                    sendData[3] = (byte) ((sessionKey >> 16) & 0xFF);
                    sendData[4] = (byte) ((sessionKey >> 8) & 0xFF);
                    sendData[5] = (byte) (sessionKey & 0xFF);
                    sendData[6] = (byte) ((checksum >> 24) & 0xFF);
                    sendData[7] = (byte) ((checksum >> 16) & 0xFF);
                    sendData[8] = (byte) ((checksum >> 8) & 0xFF);
                    sendData[9] = (byte) (checksum & 0xFF);
                    sendData[10] = (byte) ((bytesLength >> 8) & 0xFF);
                    sendData[11] = (byte) (bytesLength & 0xFF);
                    System.arraycopy(checkbytes, 0, sendData, 12, bytesLength);
                }
            }
        }
        return sendData;
    }

    /**
     * Written big-endian into header bytes 2 to 5 by buildUdpData.
     */
    private static int sessionKey = 0;

}
