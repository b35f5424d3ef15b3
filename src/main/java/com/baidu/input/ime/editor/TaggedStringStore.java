/*
 * Keeps short UTF-8 strings keyed by a one-byte tag in one file under AppState.dataDir, mirrored
 * in a static byte cache. Each record is a tag byte, a two-byte big-endian length and then the
 * data. loadSection reads the file on its first call only, finds the first record with the wanted
 * tag and returns its text split on newlines. saveSection does not read the file: it rebuilds the
 * cache with the new record first and the other tags' records after it, then writes the whole
 * cache back.
 */
package com.baidu.input.ime.editor;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

public final class TaggedStringStore {
    /**
     * 只在第一次加载时读一次文件,save的时候不会读文件,而是使用 cache
     */
    private static byte[] cache;    
    /**
     * Set before the read, so an empty or failed read is not retried on later calls.
     */
    private static boolean loaded = false;
    public static final void saveSection(byte internalState,String contact){
        byte[] data=null;
        int datalen=0;
        if(contact!=null && contact.length()>0)
            try{
                data=contact.getBytes("UTF-8");
                datalen=data.length;
            }catch(Exception e){
            }
        // The length must fit the two-byte length field, so a longer string is dropped and neither
        // the cache nor the file changes.
        if(datalen>0xffff)
            return;
        int oldlen=cache!=null?cache.length:0;
        // Sized for the old records plus a 3-byte header and the new data. A null or empty string
        // writes no record, while the old record for that tag is still skipped below, so saving
        // empty removes the tag.
        byte[] newCache=new byte[oldlen+datalen+3];
        
        int writePoint=0;
        if(datalen>0){
            newCache[0]=internalState;
            newCache[1]=(byte)(datalen>>8);
            newCache[2]=(byte)datalen;
            
            System.arraycopy(data, 0, newCache, 3, datalen);
            writePoint+=3+datalen;
        }
        int readPoint=0;
        while(readPoint<oldlen){
            int curLen;
            int curTag=cache[readPoint++];
            // Big-endian length, so for example the bytes 0x01 0x2C give 256 + 44 = 300.
            curLen=((cache[readPoint] & 0xff) << 8 | cache[readPoint + 1] & 0xff);
            // Records for other tags are copied over with their headers. The old record for this
            // tag is skipped, so the new value placed first replaces it.
            if(internalState!=curTag){
                newCache[writePoint++]=(byte) curTag;
                newCache[writePoint++] = cache[readPoint++];
                newCache[writePoint++] = cache[readPoint++];
                System.arraycopy(cache, readPoint, newCache, writePoint,curLen);
                readPoint+=curLen;
                writePoint+=curLen;
            }
            else{
                readPoint+=2;
                readPoint+=curLen;
            }
        }
        
        // Trims off the unused tail of the buffer, which is left over when a record was skipped or
        // nothing new was written.
        byte realCache[]=new byte[writePoint];
        System.arraycopy(newCache, 0, realCache, 0, writePoint);
        cache=realCache;
        FileUtil.writeFile(AppState.dataDir+ ResourceStrings.mainLabels[30],cache);
    }
    
    public static final String[] loadSection(byte internalState){
        String section=null;
        String[] contacts=null;
        // 如果没有读过,就要做读文件操作
        if(!loaded){
            loaded=true;
            cache=FileUtil.readFile(AppState.dataDir+ ResourceStrings.mainLabels[30],false);
        }
        // A null or empty file leaves section null, so the method returns null.
        if(cache!=null && cache.length!=0){
            int readPoint=0;
            while(readPoint<cache.length){
                int curLen;
                int curTag=cache[readPoint++];
                curLen=((cache[readPoint] & 0xff) << 8 | cache[readPoint + 1] & 0xff);
                readPoint+=2;
                if(internalState!=curTag){
                    readPoint+=curLen;
                }
                else{
                    try{
                        // If decoding fails, section stays null and the loop still stops, so null
                        // is returned even when the tag exists.
                        section=new String(cache,readPoint,curLen,"UTF-8");
                    }catch(Exception e){
                    }
                    break;
                }
            }
        }
        if(section==null){
            return null;
        }
        // Each line of the stored text becomes one array entry.
        contacts=section.split("\n");
        return contacts;
    }
}
