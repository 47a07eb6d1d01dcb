/*
 * A command-line tar tool that writes a directory tree into a tar archive, optionally
 * gzip-compressed, or reads one back to list or unpack it. create hands each child of the source
 * directory to a recursive addFile, which writes file or directory entries to a TarOutputStream.
 * extract walks TarInputStream entries, rejects any whose resolved path leaves the target via
 * isWithin, then makes directories or copies data. main parses flags and dispatches.
 */
package com.wm.util.tar;

import com.wm.util.LocalizedIOException;
import com.wm.util.tar.resources.TarExceptionBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Tar {
  static String sep = File.separator;
static final char CREATE = 'c';
static final char EXTRACT = 'x';
static final char TEST = 't';

private static void addFile(File f,String base,TarOutputStream to,boolean verbose) throws IOException {
    // Backslashes become forward slashes, and base is the parent entry path, so file b under
    // directory a becomes entry a/b.
    String name=f.getName().replace('\\','/');
    String bname=(base!=null)?base+"/"+name:name;

    if (verbose)
      System.out.println(bname);

    if (!f.isDirectory()) {
        TarEntry te = new TarEntry(bname);
        te.setSize(f.length());
        te.setMTime(f.lastModified());
        FileInputStream fi=new FileInputStream(f);
        // The whole file is read into memory first, looping until read has filled every byte.
        int toRead=(int)f.length();
        byte[] data=new byte[toRead];
        try {
        while (toRead>0)
          toRead-=fi.read(data,data.length-toRead,toRead);
        } finally {
        fi.close();
        }
        to.putNextEntry(te);
        to.write(data);
        to.closeEntry();
        return;
    } 
    String list[] = f.list();
    // Directory entries end in a slash and carry no data; children then use this entry's name as
    // their base.
    TarEntry te = new TarEntry(bname+"/");
    te.setTypeFlag(53); // '5': directory entry
    te.setMTime(f.lastModified());
    to.putNextEntry(te);
    to.closeEntry();

    if (list!=null)
      for (int i=0;i<list.length;i++) {
        File nf = new File(f.getAbsolutePath(), list[i]);
        addFile(nf,bname,to,verbose);
      }
}

	private static boolean isWithin(File base, File f) throws IOException {
	    String b = base.getCanonicalPath();
	    String p = f.getCanonicalPath();
	    String bs = b.endsWith(File.separator) ? b : b + File.separator;
	    // Paths are compared after canonical resolution of .. and links; appending the separator
	    // stops a sibling like /tmp/outside matching base /tmp/out.
	    return p.equals(b) || p.startsWith(bs);
	}

public static void create(String tar,String dir,String prefix,boolean verbose,boolean compress) throws IOException {
    java.lang.System.gc();
    TarOutputStream to;
    File d= new File(dir);
    if (!d.exists())
      throw new LocalizedIOException (
            TarExceptionBundle.class
                    ,TarExceptionBundle.TARGET_1
                    , "");
    if (!d.isDirectory())
      throw new LocalizedIOException (
            TarExceptionBundle.class
                    ,TarExceptionBundle.TARGET_2
                    , "");

    if (compress)
        to = new TarOutputStream(
                              new GZIPOutputStream(
                                new FileOutputStream(tar)));
    else to = new TarOutputStream(
                              new FileOutputStream(tar));

    try {
    // Only dir's children are added, so dir's own name never appears in entry names; prefix, if
    // given, leads each name.
    String list[] = d.list();
    for (int i=0;i<list.length;i++) {
      File nf = new File(d.getAbsolutePath(), list[i]);
      addFile(nf,prefix,to,verbose);
    }
    } finally {
    to.close();
    }
}

public static void extract( String tar, String target, boolean verbose, boolean decompress, boolean extract) throws IOException {

File d= new File(target);
if (!d.exists())
  d.mkdirs();
if (!d.isDirectory())
  throw new LocalizedIOException (
            TarExceptionBundle.class
                    ,TarExceptionBundle.TARGET_3
                    , "");

// TarInputStream.close does not close the stream it reads, so the archive stream is closed here.
InputStream in = new FileInputStream(tar);
    TarEntry te;
    try {
if (decompress)
  in = new GZIPInputStream(in);
TarInputStream ti = new TarInputStream(in);
    while ((te=ti.nextEntry())!=null) {
      if (verbose)
        System.out.println(te.getFullName());
      if (extract) {
        String p = te.getPrefix();
        File f;    
    	
    	// Entries with a prefix are placed at target/prefix/name.
    	if (p!=null && p.length()>0)
    		f = new File(target + sep + p +sep + te.getName());
    	else f = new File(target, te.getName());

        if (!isWithin(d, f)) {
            throw new IOException("Entry is outside of the target directory: " + te.getFullName());
        }
    	
        if (te.getTypeFlag() == 53) {
            f.mkdirs();
            continue;}
        FileOutputStream fo = new FileOutputStream(f);
        int ch;
        try {
        while ((ch = ti.read()) != -1)
             fo.write(ch);
        } finally {
         fo.close();
        }
      }
    }
    } finally {
in.close();
    }
}

public static void main(String arg[]) throws IOException {
char mode=CREATE;
String dir=".";
String tar="default.tar";
String prefix=null;
boolean compress=false;
boolean test=false;
boolean verbose=false;
int index=0;
// The first non-flag argument is the archive name; every later one replaces dir, so the last wins.
for (int i=0;i<arg.length;i++) {
   if (arg[i].equals("-x"))
      mode=EXTRACT;
   else if (arg[i].equals("-c"))
      mode=CREATE;
   else if (arg[i].equals("-t")) 
      mode=TEST;
   else if (arg[i].equals("-p") && i<arg.length-2)
      prefix=arg[++i];
   else if (arg[i].equals("-v"))
      verbose=true;
   else if (arg[i].equals("-z"))
      compress=true;
   else {
      if (index==0)  tar=arg[i];
      else dir=arg[i];
      index++;
   }
}

// -t reuses extract with listing forced on and writing off; -z selects gzip for both creating and
// reading.
switch (mode) {
   case CREATE: create(tar,dir,prefix,verbose,compress); break;
   case EXTRACT: extract(tar,dir,verbose,compress,true); break;
   default: extract(tar,dir,true,compress,false); 
}

}



}
