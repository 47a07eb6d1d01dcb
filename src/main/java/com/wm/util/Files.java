/*
 * Static helpers for whole-file work: writing or appending byte arrays, rolling .bak backups,
 * recursive copy and delete, path containment checks, reading a file into memory, and extracting
 * or building zip archives. The recursive helpers (backup, copy, rmrf, zipAdd) call themselves
 * once per nested item. zip walks the directory tree through zipAdd, which collects each entry and
 * its bytes into a shared ZipManifest, and only then asks the manifest to write them to the
 * stream.
 */
package com.wm.util;

import com.wm.util.resources.UtilExceptionBundle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Files
{
public static void append( File file, byte[] data ) throws IOException
{
  // A null array is a no-op, so the file is neither created nor touched.
  if( data != null )
  {
    OutputStream w = new FileOutputStream( file.getAbsolutePath( ), true );
    try {
      w.write( data );
      w.flush( );
    } finally {
      w.close( );
    }
  }
}
public static void backup(File trg)
		throws IOException {

	
	if (trg == null) {
            return;
	}
	if (!trg.exists())
            return;
	String parent = trg.getParent();
	String oldname = trg.getName();
	String newname = oldname + ".bak";
	File bak = new File(parent, newname);
	// Backing up the .bak first makes older copies roll down a chain: with a.txt and a.txt.bak
	// present, a.txt.bak is first copied to a.txt.bak.bak, and only then is a.txt copied over
	// a.txt.bak.
	backup(bak);
	copy(trg, bak);
}
public static boolean copy(File src, File dst) throws IOException {
  boolean dirs = src.isDirectory();
  // A file cannot be copied onto a directory, nor a directory onto a file; this returns false
  // before anything is written.
  if (dst.exists() && (dirs != dst.isDirectory()))
     return false;
  if (dirs) {
    if (!dst.exists()) dst.mkdirs();
    String[] files = src.list();
    for (int i = 0; i < files.length; i++) {
        File src1 = new File(src, files[i]);
        File dst1 = new File(dst, files[i]);
        // The nested result is not checked, so a mismatch deep in the tree still lets the
        // top-level call return true.
        copy(src1, dst1);
    }
    return true;
  }
  InputStream in = new FileInputStream(src);
  try {
    OutputStream out = new FileOutputStream(dst);
    try {
      Streams.pipe(in, out, 8192, -1, false);
    } finally {
      out.close();
    }
  } finally {
    in.close();
  }
  return true;
}
public static boolean isChildOf(File root, File child) {
  try {
    String r = root.getCanonicalPath();
    String c = child.getCanonicalPath();
    // The separator is appended so that /data/app does not match /data/apple; a path equal to the
    // root counts as a child. Any failure to resolve a path gives false.
    return c.equals(r) || c.startsWith(r.endsWith(File.separator) ? r : r + File.separator);
  } catch (Exception e) {
    return false;
  }
}
public static byte[] readFully(File file) throws IOException {
  FileInputStream fis = new FileInputStream(file);
  byte[] img = null;
  try {
    img = Streams.readFully(fis);
  } finally {
    try { fis.close(); } catch (Throwable t) { }
  }
  return img;
}
public static boolean rmrf(File root) {
  if (!root.exists()) return false;
  if (root.isDirectory()) {
    String[] f = root.list();
    if (f != null && f.length > 0) {
      for (int i = 0; i < f.length; i++) {
        // Deletion stops at the first child that cannot be removed, leaving later siblings and the
        // root in place.
        if (!rmrf(new File(root, f[i])))
          return false;
      }
    }
  }
  return root.delete();
}
public static void unzip(InputStream zipStream, File destDir) throws IOException {
  destDir.mkdirs();
  String destPath = destDir.getCanonicalPath() + File.separator;
  ZipInputStream zi = new ZipInputStream(zipStream);
  ZipEntry e;
  while ((e = zi.getNextEntry()) != null) {
    // Zip names always use '/', so they are converted to the platform separator before being
    // resolved under destDir.
    File f = new File(destDir, e.getName().replace('/', File.separatorChar));
    // skip entries that would be written outside the destination directory
    if (!f.getCanonicalPath().startsWith(destPath))
      continue;
    if (e.isDirectory())
      f.mkdir();
    else {
      String p = f.getParent();
      if (p != null) {
        File pf = new File(p);
        if (!pf.exists()) pf.mkdirs();
      }
      // Each entry is buffered fully in memory and then written in one call, which replaces any
      // existing file.
      ByteOutputBuffer bob = new ByteOutputBuffer();
      byte[] b = new byte[1024];
      int read = 0;
      while ((read = zi.read(b, 0, b.length)) > 0)
        bob.write(b, 0, read);
      write(f, bob.toByteArray());
    }
  }
  zi.close();
}
public static void write( File file, byte[] data ) throws IOException
{
  // As in append, null data leaves any existing file untouched rather than truncating it.
  if( data != null )
  {
    OutputStream w = new FileOutputStream( file );
    try {
      w.write( data );
      w.flush( );
    } finally {
      w.close( );
    }
  }
}
public static void zip(File src,
                       String base,
                       boolean compress,
                       OutputStream output,
                       FilenameFilter filter
                       )
  throws IOException
{
  ZipManifest manifest = new ZipManifest();
  if(!src.exists())
    throw new LocalizedIOException(UtilExceptionBundle.class, UtilExceptionBundle.FILE_IO_DIR, "");
  if(!src.isDirectory())
    throw new LocalizedIOException(UtilExceptionBundle.class, UtilExceptionBundle.FILE_IO_FILE, "");

  ZipOutputStream zo = new ZipOutputStream(output);
  if(compress)
    zo.setMethod(ZipOutputStream.DEFLATED);
  else 
    zo.setMethod(ZipOutputStream.STORED);
   
  String[] list = src.list();
  if(list != null)
  for(int i=0;i<list.length;i++)
    zipAdd(new File(src.getAbsolutePath() + File.separator + list[i]), base, manifest, filter);
  // Entries are only collected while the tree is walked; nothing reaches the zip stream until this
  // call.
  manifest.writeToZip(zo);
  zo.close();  
}
private static void zipAdd(File file, String base, ZipManifest manifest, FilenameFilter filter) throws IOException
{
  ZipManifestEntry me = new ZipManifestEntry();
  CRC32 crc = new CRC32();
  String name = file.getName();
  String parent = file.getParent();
  String bname = base != null ? (base + File.separator) : "";
  // The filter is also applied to directories, so rejecting a directory skips its whole subtree.
  if (filter != null)
         if( !filter.accept(parent != null ? new File(parent) : null, name) )
            return;
  ZipEntry ze;
  if(file.isDirectory())
         {
         bname += name;
    String[] list = file.list();
    // Directory entries end in '/' and carry zero size and CRC. Backslashes become '/', so base
    // docs and file readme.txt on Windows give docs/readme.txt.
    ze = new ZipEntry(bname.replace('\\','/') + "/");
    ze.setSize(0);
    ze.setCrc(0);
    if(list != null)
      for(int i=0;i<list.length;i++)
        {
        File nf = new File(file.getAbsolutePath() + File.separator + list[i]);
        zipAdd(nf, bname, manifest, filter);
        }
         }
  else
  {
    ze = new ZipEntry(bname.replace('\\','/') + name);
    ze.setSize(file.length());

    FileInputStream fi = new FileInputStream(file);
    DataInputStream da = new DataInputStream(fi);
    byte[] data = new byte[(int)file.length()];
    try {
      da.readFully(data);
    } finally {
      fi.close();
    }
    // The CRC and size are set in advance because the STORED method requires both before the entry
    // is written.
    crc.update(data);
    ze.setCrc(crc.getValue());
    me.setData(data);
  }
  me.setEntry(ze);
  manifest.addEntry(me);
}
}
