/*
 * Holds one zip entry together with its bytes and, once the bytes are set, their SHA and MD5
 * digests as Base64 text.
 */
package com.wm.util.io;

import com.wm.util.codec.Base64;

import java.security.MessageDigest;
import java.util.zip.ZipEntry;

class ZipManifestEntry {
	ZipEntry entry;
	String SHA;
	String MD5;
	byte[] data;

	void setEntry(ZipEntry entry) {
		this.entry = entry;
	}
	
	void setData(byte[] data) {
		this.data = data;
		// The bytes are stored before digesting, so data stays set even when a digest step throws.
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA");
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] key = sha.digest(data);
			byte[] key1 = md5.digest(data);
			SHA = new String(Base64.encode(key));
			MD5 = new String(Base64.encode(key1));
		} catch ( Exception e ) {
			e.printStackTrace();
		}		
	}	
}
