/*
 * Collects entries and writes them into a zip stream, preceded by a generated manifest that lists
 * SHA and MD5 digests for each entry carrying data. Entries are added with addEntry; writeToZip
 * then renders the manifest through getBytes, stores it as the first entry and copies each
 * collected entry in insertion order.
 */
package com.wm.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

class ZipManifest {

  Vector list = new Vector();

  void addEntry(ZipManifestEntry entry) {
    list.addElement(entry);
  }

  public byte[] getBytes() {
    PrintWriter data;
    ByteOutputBuffer bob = new ByteOutputBuffer();
    try {
      // Encodes in the configured file encoding, falling back to the platform default encoder if
      // that encoding name is unsupported.
      data = new PrintWriter(new OutputStreamWriter( bob, EncUtil.getFileEncoding()));
    } catch (UnsupportedEncodingException e) {
      data = new PrintWriter(new OutputStreamWriter( bob));
    }
    data.println("Manifest-Version: 1.0");
    data.println();
    Enumeration e = list.elements();
    while (e.hasMoreElements()) {
      ZipManifestEntry me = (ZipManifestEntry)e.nextElement();
      // Entries whose data was never set get no manifest section, since their digest fields were
      // never computed.
      if (me.data != null) {
        data.println("Name: " + me.entry.toString());
        data.println("Digest-Algorithms: SHA MD5");
        data.println("SHA-Digest: " + me.SHA);
        data.println("MD5-Digest: " + me.MD5);
        data.println();
      }
    }
    // Flush before reading the buffer, or text still held by the writer would be missing from the
    // returned bytes.
    data.flush();
    return bob.toByteArray();
  }

  void writeToZip(ZipOutputStream zo) throws IOException {
    byte[] data = getBytes();
    CRC32 crc = new CRC32();
    ZipEntry ze = new ZipEntry("META-INF/MANIFEST.MF");
    // Size and CRC are set from the complete manifest bytes before putNextEntry, so the entry
    // header carries them up front.
    ze.setSize(data.length);
    crc.update(data);
    ze.setCrc(crc.getValue());
    zo.putNextEntry(ze);
    zo.write(data, 0, data.length);
    zo.closeEntry();
    Enumeration e = list.elements();
    while (e.hasMoreElements()) {
      ZipManifestEntry me = (ZipManifestEntry)e.nextElement();
      try{
         zo.putNextEntry(me.entry);
         if (me.data != null)
             zo.write(me.data, 0, me.data.length);
      }
      catch (ZipException zex){
       // A duplicate name is reported on standard output and that entry is skipped; any other zip
       // error aborts the write.
       if (zex.getMessage().startsWith("duplicate entry")){
          System.out.println(zex.getMessage() + ": " + me.entry.getName() + " Ignoring Entry.");
       }
       else throw zex;
      }
      zo.closeEntry();
    }
  }

}
