/*
 * Keeps a list of app entries decoded from a length-prefixed byte buffer, plus helpers that read
 * and write two cache files in a hidden directory on external storage. The constructor creates
 * that directory when storage is mounted. The file helpers return or take raw bytes, and
 * parseEntries appends each complete record to entries. A buffer starts with a little-endian total
 * length, followed by records of five length-prefixed fields: label, package name, class name, a
 * type field and icon bytes. Parsing stops silently at the first field that would run past the
 * stated length, and records already added are kept.
 */
package com.belnenex.emediaprc.tvremote;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class AppInfoCache {
    /**
     * Raw list of AppInfo objects. parseEntries only appends to it, so parsing twice without
     * clearing adds each entry twice.
     */
    ArrayList entries = new ArrayList();

    public AppInfoCache() {
        // If storage is not mounted the directory is not created, and the file helpers may then
        // end in their catch blocks.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	return;
        }
        File file = new File("/sdcard/"+".esharecache/");
        if(!file.exists()){
            file.mkdirs();
        }
    }

    public static int readInt(byte[] buf, int i) {
        // Little-endian: buf[i] is the lowest byte, so the bytes 0x10, 0, 0, 0 give 16. Masking
        // with 0x0ff stops negative bytes from sign-extending, and i+3 must be inside buf.
        return (buf[i+3] & 0x0ff) << 24 |
               (buf[i+2] & 0x0ff) << 16 |
               (buf[i+1] & 0x0ff) <<  8 |
               (buf[i+0] & 0x0ff) <<  0;
    }
    
    public boolean isComplete(byte[] buf) {
    	// True only when the leading length field equals the array size, for example a 20-byte
    	// array whose first four bytes encode 20.
    	return buf.length >= 4 && readInt(buf, 0) == buf.length;
    }

    private static boolean hasBytes(int pos, int count, int end) {
    	// Written as count <= end - pos rather than pos + count <= end, so a huge count cannot
    	// overflow into a passing check; negative lengths from corrupt data are rejected.
    	return pos >= 0 && count >= 0 && count <= end - pos;
    }
    
    void parseEntries(byte[] buf) {
    	int len;
    	int pos = 4;
    	
    	// list head
    	if (buf.length < 4) {
    		return;
    	}
    	len = readInt(buf, 0);
    	// The header length is clamped to the real array size, so no read can pass the end of buf
    	// even if the header claims more. A negative header skips the loop entirely.
    	if (len > buf.length) {
    		len = buf.length;
    	}
    	
    	// each item
    	while (pos < len) {
    		AppInfo info = new AppInfo(this);
    		
    		// 1. label
    		if (!hasBytes(pos, 4, len)) return;
    		int itemlen = readInt(buf, pos);
    		pos += 4;
    		if (!hasBytes(pos, itemlen, len)) return;
    		byte[] strbuf = new byte[itemlen];
    		System.arraycopy(buf, pos, strbuf, 0, itemlen);
    		pos += itemlen;

    		// Each string field is a 4-byte length followed by that many bytes, decoded with the
    		// platform default charset.
    		info.label = new String(strbuf);
    		
    		// 2. package name
    		if (!hasBytes(pos, 4, len)) return;
    		itemlen = readInt(buf, pos);
    		pos += 4;
    		if (!hasBytes(pos, itemlen, len)) return;
    		strbuf = new byte[itemlen];
    		System.arraycopy(buf, pos, strbuf, 0, itemlen);
    		pos += itemlen;

    		info.packageName = new String(strbuf);
    		
    		// 3. Class Name
    		if (!hasBytes(pos, 4, len)) return;
    		itemlen = readInt(buf, pos);
    		pos += 4;
    		if (!hasBytes(pos, itemlen, len)) return;
    		strbuf = new byte[itemlen];
    		System.arraycopy(buf, pos, strbuf, 0, itemlen);
    		pos += itemlen;

    		info.className = new String(strbuf);
    		
    		// 4. TypeCode
    		if (!hasBytes(pos, 4, len)) return;
    		itemlen = readInt(buf, pos);
    		pos += 4;
    		// The type field has its own length, but only its first four bytes are read. The
    		// second check makes sure those four bytes exist even when itemlen is smaller; pos
    		// then skips the declared itemlen.
    		if (!hasBytes(pos, itemlen, len) || !hasBytes(pos, 4, len)) return;
    		info.type = readInt(buf, pos);
    		pos += itemlen;
    		
    		// 5. Icon Data
    		if (!hasBytes(pos, 4, len)) return;
    		itemlen = readInt(buf, pos);
    		pos += 4;
    		if (!hasBytes(pos, itemlen, len)) return;
    		byte[] imgbuf = new byte[itemlen];
    		System.arraycopy(buf, pos, imgbuf, 0, itemlen);
    		pos += itemlen;

	    	info.icon = imgbuf;
	    	// An entry is added only after all five fields have parsed, so a truncated last record
	    	// is dropped.
	    	entries.add(info);
    	}
    }
    
    void deleteIpCache() {
    	// Removes only AppsInfoIp; the AppsInfoData file stays in place.
    	File file = new File("/sdcard/"+".esharecache/", "AppsInfoIp");
    	if(file.exists()) {
    		file.delete();
    	}
    }

    byte[] readIpFile() {
    	byte[] buf = null;
    	File file = new File("/sdcard/"+".esharecache/", "AppsInfoIp");
        // Returns null when the file is missing or reading throws, so callers must handle null.
        if(file.exists()){
        	try {
            	int size = (int)file.length();
            	buf = new byte[size];
            	
            	try (FileInputStream fis = new FileInputStream(file)) {
					fis.read(buf,0,size);
				}
            }catch(Exception e){
            	Log.e("appdev", "Create File Failed!\n");
            	return null;
            }
        }    
        
        return buf;
    }
    
    void writeIpFile(byte[] buf) {
    	File file = new File("/sdcard/"+".esharecache/", "AppsInfoIp");
        
        try {
            if(!file.exists()) {
            	file.createNewFile();
            }
            
            // FileOutputStream truncates an existing file, so each call replaces the whole cache
            // content.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(buf);
            }
        }catch(Exception e){
        	Log.e("appdev", "Create File:/sdcard/"+".esharecache/AppsInfoIp" + " Failed!\n");
        }
    }
    
    /**
     * Works like readIpFile, but on the AppsInfoData file.
     */
    byte[] readDataFile() {
    	byte[] buf = null;
    	File file = new File("/sdcard/"+".esharecache/", "AppsInfoData");
        if(file.exists()){
        	try {
            	int size = (int)file.length();
            	buf = new byte[size];
            	
            	try (FileInputStream fis = new FileInputStream(file)) {
					fis.read(buf,0,size);
				}
            }catch(Exception e){
            	Log.e("appdev", "Create File Failed!\n");
            	return null;
            }
        }    
        
        return buf;
    }
    
    void writeDataFile(byte[] buf) {
    	File file = new File("/sdcard/"+".esharecache/", "AppsInfoData");
        
        try {
            if(!file.exists()) {
            	file.createNewFile();
            }
            
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(buf);
            }
        }catch(Exception e){
        	Log.e("appdev", "Create File Failed!\n");
        }
    }
}
