/*
 * Pairs a zip entry with its content and Base64 SHA and MD5 digests; setData recomputes both
 * digests each time data is stored.
 */
package com.wm.util;

import java.security.MessageDigest;
import java.util.zip.ZipEntry;

class ZipManifestEntry {
  String SHA;
  String MD5;
  ZipEntry entry;
  byte[] data;

  void setData(byte[] data) {
    this.data = data;
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA");
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      SHA = new String(Base64.encode(sha.digest(data)));
      MD5 = new String(Base64.encode(md5.digest(data)));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void setEntry(ZipEntry entry) {
    this.entry = entry;
  }
}
