package com.wm.util.tar;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.LocalizedIOException;
import com.wm.util.tar.resources.TarExceptionBundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The TarEntry class represents a TarBlock composed of zero or more blocks
 * of data.  A new TarEntry instance can be created and then passed to the
 * TarOutputStream class.  Using this instance, the user can specify a number
 * of fields, including file name, prefix and size.
 * <p>
 * Instances of this class are also returned by the nextEntry() call
 * of the TarInputStream class.
 * 
 * @see TarInputStream
 * @see TarOutputStream
 *
 */
public class TarEntry extends TarBlock {
/**
 * Regular file 
 */
public final static int REGTYPE = '0';
  /** Regular file */
public final static int AREGTYPE = '\0';
  /** Link */
public final static int LNKTYPE = '1';
  /** Reserved */
public final static int SYMTYPE = '2';
  /** Character special */
public final static int CHRTYPE = '3';
  /** Block special */
public final static int BLKTYPE = '4';
  /** Directory */
public final static int DIRTYPE = '5';
  /** FIFO special */
public final static int FIFOTYPE = '6';
  /** Reserved */
public final static int CONTTYPE = '7';
/*
  create a new TarEntry 
 */
TarEntry() {
  // Defaults for a new entry. A size of -1 means the size is taken from the written data at
  // closeEntry, and negative device numbers are written as all-NUL fields.
  mode     = 0750;
  size     = -1;
  uid      = 0;
  gid      = 0;
  uname    = "root";
  gname    = "root";
  devmajor = -1;
  devminor = -1;
  typeflag  = REGTYPE;
  // The magic and version strings are six and two bytes, exactly the widths of their header
  // fields.
  magic    = "ustar ";
  version  = " ";
  mtime    = 0;
}

/**
 * 
 * @exclude
 */
TarEntry(File f) {
  // Directories get DIRTYPE, so closeEntry writes no data for them. A file with no parent leaves
  // prefix null, and getFullName then returns the bare name.
  this();
  if(f.isDirectory())
    typeflag = DIRTYPE;
  size = f.length();
  name = f.getName();
  prefix = f.getParent();  
}

/**
 * Parses an octal field up to its first NUL or to its end. A blank field gives -1.
 */
int NIrange(int start, int end) {
  return (int)octalVal(new String(range(start, nullIndex(start, end))));
}

long NLrange(int start, int end) {
  return octalVal(new String(range(start, nullIndex(start, end))));
}

String NSrange(int start, int end) {
  return new String(range(start, nullIndex(start, end)));
}

/*
 * read the first block of a tarred entry
 */
TarEntry(InputStream is) throws IOException {
  super(is);
  // A first byte of zero marks the empty block that ends the archive. The name stays null so
  // isNull reports it, and the other fields keep Java defaults rather than the this() defaults.
  if(data[0] == 0)
    return;
/*
    0         100
    100       8
    108       8
    116       8
    124       12
    136       12
    148       8
    156       1
    157       100
    257       6
    263       2
    265       32
    297       32
    329       8
    337       8
    345       155


struct tarblock {
  char name[100];
  char mode[8];
  char uid[8];
  char gid[8];
  char size[12];
  char mtime[12];
  char chksum[8];
  char typeflag;
  char linkname[100];
  char magic[6];
  char version[2];
  char uname[32];
  char gname[32];
  char devmajor[8];
  char devminor[8];
  char prefix[155];
  }

*/

  name     = NSrange(0, 100);
  mode     = NIrange(100, 108);
  uid      = NIrange(108, 116);
  gid      = NIrange(116, 124);
  size     = NLrange(124, 136);
  mtime    = NLrange(136, 148);
  chksum   = NIrange(148, 156);
  // The type flag is a single byte with no terminator.
  typeflag = data[156];
  linkname = NSrange(157, 257);

  magic    = NSrange(257, 263);
  version  = NSrange(263, 265);
  uname    = NSrange(265, 297);
  gname    = NSrange(297, 329);
  devmajor = NIrange(329, 337);
  devminor = NIrange(337, 345);
  prefix   = NSrange(345, 500);

  // Rounds up to whole 512-byte blocks. A size of 1000 gives one full block plus 488 bytes, so 2
  // blocks.
  blocks = size / 512;
  if(size % 512 != 0)
    blocks++;
/*
* still need to check magic and version
*/
}

/**
 * create a new TarEntry with a specific filename
 * @param name The filename of the entry
 */
TarEntry(String name) {
  this();
  this.name = name;
}

/** 
 * return the number of blocks used to represent this
 * entry
 */
long getBlocks() {
  return blocks;
}
/**
 * Return the checksum for the entry
 */
int getCheckSum() {
  return chksum;
}
/**
 * return the device major number
 */
int getDevMajor() {
  return devmajor;
}
/**
 * return the device minor number
 */
int getDevMinor() {
  return devminor;
}
/**
 * return the fully qualified name of this entry, including
 * any relative filesystem path
 */
String getFullName() {
  String p = getPrefix();
  if(p == null || p.length() == 0) 
    return getName();
  else
    return p + "/" + getName();
}
/**
 * return the gid owner of this entry
 */
int getGID() {
  return gid;
}
/**
 * return the group name
 */
String getGName() {
  return gname;
}

/**
 * return the linkname entry
 */
String getLinkName() {
  return linkname;
}

String getMagic() {
  return magic;
}
/**
 * return the mode of the entry
 */
int getMode() {
  return mode;
}
/**
 * return the mtime of the entry 
 */
long getMtime() {  
  return mtime;
}
/**
 * return the name of the entry
 */
String getName() {
  return name;
}

/**
 * Produces the octal digits of target without leading zeros, left-padded with spaces to len - 1
 * characters so that pad can add a trailing NUL. For target 8 and len 12 this is nine spaces then
 * "10". The loop covers the 8^len down to 8^1 places, and the final append adds the units digit. A
 * value with len digits fills the whole field with no NUL, and a value with more digits makes pad
 * throw.
 */
static String getOctal(long target, int len) {
  StringBuffer sb = new StringBuffer();
  long div = (long)Math.pow(8.0, (double)len);
  long num = target;
  for(int i = 0; i < len; i++) {
    long d = num / div;
    if(sb.length() > 0 || d > 0) {
      sb.append(d);
    }
    num -= (d * div);
    div /= 8;
  }
  sb.append(num);
  if(sb.length() < len -1) {
    int add = len - sb.length() - 1;
    for(int i = 0; i < add; i++)
      sb.insert(0, " ");
  }
  return sb.toString();
}

String getPrefix() {
  return prefix;
}
/**
 * return the size of the entry
 */
long getSize() {
  return size;
}
/**
 * return the type of the entry
 */
byte getTypeFlag() {
  return typeflag;
}
/**
 * return the uid of the entry
 */
int getUID() {
  return uid;
}
/**
 * return the name of the user that owns this entry
 */
String getUName() {
  return uname;
}

String getVersion() {
  return version;
}

/**
 * Returns the index of ch, or max when the scan reaches max without a match (the field then uses
 * its full width), or -1 when data ends first.
 */
int indexOf(int ch, int offset, int max) {
  int z;
  for(z = offset; z < data.length && z < max; z++)
    if(data[z] == ch) return z;
  return z == max ? z : -1;
}

/*
 * return true if this is the empty block that terminates the archive
 */
boolean isNull() {
  return name == null;
}

/**
 * return true if the entry is neither a directory nor a link
 */
boolean notDirType() {
  // Links and symbolic links count with directories here, so closeEntry writes no data for any of
  // them.
  return (typeflag == DIRTYPE
       || typeflag == LNKTYPE
       || typeflag == SYMTYPE) 
      ? false : true;
}
/*
 * Find the first instance of '\0' in the tar block
 */
int nullIndex(int offset, int max) {
  return indexOf(0, offset, max);
}

/**
 * Leading and trailing spaces and NULs are trimmed, and blank input returns -1. Each remaining
 * character adds its distance from '0', so "750" gives 7*64 + 5*8 + 0 = 488.
 */
static long octalVal(String val) {
  String s = val.trim();
  if(s.length() == 0) return -1;
  long ret = 0;
  long mult = 1;  
  for(int i = s.length(); i > 0; i--) {
    ret += mult * (s.charAt(i-1) - '0');
    mult *= 8;
  }
  return ret;
}
/**
 * return a byte array representing a tarblock, filling in
 * the value s with pchar up to len bytes
 */
byte[] pad(int s, int len, int pchar) throws IOException {
  return pad(getOctal(s, len), len, pchar);
}
/**
 * return a byte array representing a tarblock, filling in
 * the value s with pchar up to len bytes
 */
byte[] pad(long s, int len, int pchar) throws IOException {
  return pad(getOctal(s, len), len, pchar);
}
/**
 * return a byte array representing a tarblock, filling in
 * the value s with pchar up to len bytes
 */
byte[] pad(String s, int len, int pchar) throws IOException {
  // A null value becomes a field filled entirely with pchar.
  if(s == null) 
    return pad("", len, pchar);
  // Bytes use the platform default charset, so a non-ASCII name can take more bytes than it has
  // characters.
  return pad(s.getBytes(), len, pchar);
}
/**
 * return a byte array representing a tarblock, filling in
 * the value s with pchar up to len bytes
 */
byte[] pad(byte[] d, int len, int pchar) throws IOException {
  byte[] rd = new byte[len];
  // A value longer than its field is not truncated. The exception carries the value's length, the
  // field length and the value.
  if(d.length > len) {
    String[] subs = { Integer.toString(d.length), Integer.toString(len), new String(d)};
    throw new LocalizedIOException(TarExceptionBundle.class, TarExceptionBundle.TARENTRY, "", subs);
  }
  int pad = len - d.length;
  System.arraycopy(d, 0, rd, 0, d.length);
  for(int i = d.length; i < len; i++)
    rd[i] = (byte)pchar;
  return rd;
}

byte[] range(int start, int end) {
  byte[] b = new byte[end - start];
  System.arraycopy(data, start, b, 0, end - start);
  return b;
}

void replace(byte[] data, int start, byte[] d) {
 for(int i = 0; i < d.length; i++)
   data[i + start] = d[i];
}

void setCheckSum(int ck) {
  chksum = ck;
}
/**
 * set the modification time of this entry
 * @param mt The time in milliseconds
 */
void setMTime(long mt) {
  // The header stores whole seconds, so milliseconds are dropped: 1500 becomes 1.
  mtime = mt / 1000;
}
/**
 * set the filename prefix of this entry
 * @param pf The prefix for the entry (eg. subdirectory)
 */
void setPrefix(String pf) {
  prefix = pf;
}
/**
 * Set the size of this entry
 */
void setSize(long sz) {
  size = sz;
}
/**
 * set the typeflag of the entry
 * valid types include:
 * <pre>
 * REGTYPE
 * AREGTYPE
 * LNKTYPE
 * SYMTYPE
 * CHRTYPE
 * BLKTYPE
 * DIRTYPE
 * FIFOTYPE
 * CONTTYPE
 * </pre>
 */
void setTypeFlag(int tf) {
  typeflag = (byte)tf;
}
/*
 * private fields
 */
String name;
int mode;
int uid;
int gid;
long size;
long mtime;
int chksum;
byte typeflag;
String linkname;
String magic;
String version;
String uname;
String gname;
int devmajor;
int devminor;
String prefix;

long blocks;        // rounded number of blocks for the entry


public String toString() {
  String nl = System.getProperty("line.separator");
  return "name = " + getName() + nl 
       + "mode = " + getMode() + nl
       + "uid = " + getUID() + nl
       + "gid = " + getGID() + nl
       + "size = " + getSize() + nl
       + "mtime = " + getMtime() + nl
       + "checksum = " + getCheckSum() + nl
       + "typeflag = " + getTypeFlag() + nl
       + "linkname = " + getLinkName() + nl
       + "magic = " + getMagic() + nl
       + "version = " + getVersion() + nl
       + "uname = " + getUName() + nl
       + "gname = " + getGName() + nl
       + "devmajor = " + getDevMajor() + nl
       + "devminor = " + getDevMinor() + nl
       + "prefix = " + getPrefix() + nl 
       + "blocks = " + getBlocks() + nl
       + "---------------------" + nl
       + super.toString();

}
/*
 * write the tarblock to the OuputStream
 */
void write(OutputStream os) throws IOException {
  ByteOutputBuffer bo = new ByteOutputBuffer();
  bo.write(pad(name, 100, 0));
  bo.write(pad(mode, 8, 0));
  bo.write(pad(uid, 8, 0));
  bo.write(pad(gid, 8, 0));
  bo.write(pad(size, 12, 0));
  bo.write(pad(mtime, 12, 0));
  // Eight spaces hold the checksum slot while the header is summed.
  bo.write("        ".getBytes());
  bo.write(typeflag);
  bo.write(pad(linkname, 100, 0));
  bo.write(pad(magic, 6, 0));
  bo.write(pad(version, 2, 0));
  bo.write(pad(uname, 32, 0));
  bo.write(pad(gname, 32, 0));
  // Negative device numbers, the default, are written as all-NUL fields.
  if(devmajor >= 0)
    bo.write(pad(devmajor, 8, 0));
  else 
    bo.write(pad("", 8, 0));
  if(devminor >= 0)
    bo.write(pad(devminor, 8, 0));
  else
    bo.write(pad("", 8, 0));
  bo.write(pad(prefix, 155, 0));
  // Twelve NULs fill the header from byte 500 up to the 512-byte block size.
  bo.write("\0\0\0\0\0\0\0\0\0\0\0\0".getBytes());
  data = bo.toByteArray();

  // the checksum field is counted as spaces while summing
  chksum = 0;
  for(int i = 0; i < data.length; i++) {
    // Bytes are summed as signed Java values.
    chksum += (int)data[i];
  }

  // The checksum goes into the first seven bytes of its slot as six octal characters and a NUL,
  // leaving the eighth byte a space.
  replace(data, 148, pad(chksum, 7, 0));
  super.write(os);
}

public static void main(String[] args) {
  // Prints the 12-wide octal form of the first argument, which must parse as a long.
  System.out.println(getOctal(Long.parseLong(args[0]), 12));
} 

}
