package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Base64InputStream;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.Reader;

/**
 * This class provides various utility methods to be used in IXSIL.
 */
public class Utils {

  /**
   * Search for &quot;searchStr&quot; in &quot;candidateStr&quot; and replace
   * every occurence with &quot;replaceStr&quot;.
   * @param candidateStr the string to search in
   * @param searchStr the string to search for
   * @param replaceStr the string to be used instead
   * @return the string containing the replaced values.
   * @throws IXSILIllegalArgumentException if one of the arguments is <CODE>null</CODE>
   */
  public static String searchReplace(String candidateStr,
                                     String searchStr,
                                     String replaceStr) {
    checkArgForNull(candidateStr, "candidateStr");
    checkArgForNull(searchStr, "searchStr");
    checkArgForNull(replaceStr, "replaceStr");
    // do not change the original string
    StringBuffer resultSb =
        new StringBuffer(candidateStr);
    boolean replaced = true;
    int currIndex = 0;
    while(replaced) {
      currIndex=resultSb.toString().indexOf(searchStr, currIndex);
      if (currIndex!=-1) {
        // The search resumes after the inserted text, so the replacement is never scanned again.
        // Example: "a" replaced by "aa" in "aa" gives "aaaa".
        resultSb.replace(currIndex,
                         currIndex+searchStr.length(),
                         replaceStr);
        currIndex+=replaceStr.length();
      } else {
        replaced = false;
      }
    }
    return resultSb.toString();
  }

  /**
   * Reads input from <CODE>r</CODE>.
   * @param r the Reader object to read from
   * @return the character array containing the read characters
   * @throws UtilsException if the Reader could not be
   * read from
   * @throws IXSILIllegalArgumentException if the Reader is null
   */
  public static char[] readFromReader(Reader r)
      throws UtilsException {
    checkArgForNull(r, "reader");
    try {
      // Reads in 500-char chunks until end of stream; the reader is not closed here. Any
      // exception, including a runtime one, is wrapped as Utils.04.
      char[] sBuf = new char[500];
      int numBytesRead = 0;
      CharArrayWriter tmpOS = new CharArrayWriter();
      do {
        numBytesRead = r.read(sBuf);
        if (numBytesRead!=-1) {
          tmpOS.write(sBuf, 0, numBytesRead);
        }
      } while(numBytesRead!=-1);
      return tmpOS.toCharArray();
    } catch (Exception e) {
      throw new UtilsException("Utils.04", e);
    }
  }

  /**
   * Reads input from <CODE>is</CODE>.
   * @param is the InputStream to read from
   * @return the byte array containing the read bytes
   * @throws UtilsException if the InputStream could not
   * be read from
   * @throws IXSILIllegalArgumentException if the InputStream is null
   */
  public static byte[] readFromInputStream(InputStream is)
      throws UtilsException {
    checkArgForNull(is, "inputStream");
    try {
      byte[] sBuf = new byte[500];
      int numBytesRead = 0;
      ByteArrayOutputStream tmpOS = new ByteArrayOutputStream();
      do {
        numBytesRead = is.read(sBuf);
        // A read of 0 bytes writes nothing, and the loop goes on until -1.
        if (numBytesRead>0) {
          tmpOS.write(sBuf, 0, numBytesRead);
        }
      } while(numBytesRead!=-1);
      return tmpOS.toByteArray();
    } catch (Exception e) {
      throw new UtilsException("Utils.03", e);
    }
  }

  /**
   * This method takes a platform dependent file separator and
   * converts it into a slash (&quot;/&quot;), leaving all other
   * characters in the string unchanged.
   * @param candidatePath the path string to normalize
   * @return the normalized path string
   * @throws IXSILIllegalArgumentException if <CODE>candidatePath</CODE> is
   * <CODE>null</CODE>
   */
  public static String normalizePathSeparator(String candidatePath) {
    checkArgForNull(candidatePath, "candidatePath");
    // Where the separator already is '/', the input string itself is returned. Elsewhere, e.g.
    // "a\b" becomes "a/b".
    if (File.separatorChar!='/') {
      StringBuffer resultSb =
          new StringBuffer(candidatePath);
      int lastSepIndex = 0;
      while((lastSepIndex=candidatePath.indexOf(File.separatorChar,
                                                lastSepIndex))!=-1) {
        // Replacing one char keeps the length, so indices found in candidatePath stay valid in
        // resultSb.
        resultSb.setCharAt(lastSepIndex,'/');
        // continue after the replaced separator
        lastSepIndex++;
      }
      return resultSb.toString();
    }
    return candidatePath;
  }

  /**
   * This method checks if the argument <CODE>o</CODE> is <CODE>null</CODE>.
   * In this case an <CODE>IXSILIllegalArgumentException</CODE> is thrown.
   * @param o the argument to be checked
   * @param argName the name of the argument to be used in the exception
   * message, if <CODE>o</CODE> is <CODE>null</CODE>.
   * @throws IXSILIllegalArgumentException if <CODE>o</CODE> is <CODE>null</CODE>.
   */
  public static void checkArgForNull(Object o,
                                     String argName) {
    if (o==null) {
      Object[] args = {argName};
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01",
                                              args);
    }
  }

  /**
   * This method checks if the parameter <CODE>condition</CODE> is
   * <CODE>true</CODE>. In this case an <CODE>IXSILIllegalArgumentException</CODE>
   * is thrown.
   * @param condition the condition to be checked
   * @param argName the name of the argument to be used in the exception
   * message, if <CODE>condition</CODE> is <CODE>true</CODE>.
   * @throws IXSILIllegalArgumentException if <CODE>condition</CODE> is <CODE>true</CODE>.
   */
  public static void checkArgForCondition(String argName,
                                          boolean condition) {
    if (condition) {
      Object[] args = {argName};
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02",
                                              args);
    }
  }

  /**
   * This method constructs a string containing the byte values of
   * the byte array <CODE>byteArray</CODE> in hexadecimal form.
   * @param byteArray the byte array to construct the hexadecimal
   * string from
   * @return the byte array in hexadecimal form
   */
  public static String byteArrayToString(byte[] byteArray) {
    // Each byte becomes "0x" plus two uppercase hex digits, separated by a space, with a line
    // break after every tenth byte and nothing after the last. A null array gives "".
    String hexChars = "0123456789ABCDEF";
    if (byteArray==null) return "";
    StringBuffer tmpBuffer = new StringBuffer();
    for(int i=0; i<byteArray.length; i++) {
      int val = byteArray[i];
      // Java bytes are signed; adding 256 maps -128..-1 to 128..255, e.g. -1 becomes 255 and
      // prints "0xFF".
      if (val<0) val += 256;
      tmpBuffer.append("0x");
      tmpBuffer.append(hexChars.charAt(val/16));
      tmpBuffer.append(hexChars.charAt(val%16));
      if (i<byteArray.length-1) {
        if ((i+1)%10==0) {
          tmpBuffer.append(IXSILConstants.NL_);
        } else {
          tmpBuffer.append(" ");
        }
      }
    }
    return tmpBuffer.toString();
  }

  /**
   * This method encodes the given octet stream data according to base64.
   * @param plainData the data to be encoded
   * @return the encoded octet stream data
   * @throws UtilsException if the data could not be encoded
   * @throws IXSILIllegalArgumentException if <CODE>plainData==null</CODE>
   */
  public static byte[] base64Encode(byte[] plainData)
      throws UtilsException {
    checkArgForNull(plainData,"plainData");
    try {
      // Drops every '\r' from the encoder output and keeps every other character, including '\n'.
      String encodedData = new String(Util.Base64Encode(plainData));
      StringBuffer cleanStrBuffer
          = new StringBuffer(encodedData.length());
      for (int i=0; i<encodedData.length(); i++) {
        char currentChar = encodedData.charAt(i);
        if (currentChar!='\r')
          cleanStrBuffer.append(currentChar);
      }
      return cleanStrBuffer.toString().getBytes();
    } catch (Exception e) {
      throw new UtilsException("Utils.01", e);
    }
  }

  /**
   * This method decodes the given octet stream data according to base64 and
   * returns it.
   * @param encodedData the data to be decoded
   * @return the decoded octet stream data
   * @exception UtilsException if data could not be decoded
   */
  public static byte[] base64Decode(byte[] encodedData)
      throws UtilsException {
    // There is no null check here. A null input fails inside the try and comes back as Utils.02.
    try {
      FilterInputStream b64is =
          new Base64InputStream(new ByteArrayInputStream(encodedData), true);
      ByteArrayOutputStream dataOS = new ByteArrayOutputStream();
      // read decoded data from stream
      byte[] data = new byte[1024];
      int dataLen;
      // Stops at the first read that returns 0 or -1.
      while ((dataLen=b64is.read(data))>0) {
        dataOS.write(data, 0, dataLen);
      }
      return dataOS.toByteArray();
    } catch (Exception e) {
      throw new UtilsException("Utils.02", e);
    }
  }

  /**
   * This method converts a relative path to an absolute path related to
   * a given base path.
   * @param basePath the base path to relate to
   * @param candidatePath the possibly relative path to be resolved
   * @param separator the char used as a path separator
   * @return the possibly resolved path
   * @throws UtilsException if the path could not be resolved
   * @throws IXSILIllegalArgumentException if <CODE>basePath</CODE> or
   * <CODE>candidatePath</CODE> are <CODE>null</CODE>
   */
  public static String absolutizePath(String basePath, String candidatePath,
                                      char separator)
      throws UtilsException {
    checkArgForNull(basePath,"basePath");
    checkArgForNull(candidatePath,"candidatePath");
    // try the fast path first...
    if ((new File(candidatePath)).isAbsolute()) {
      return candidatePath;
    }
    StringBuffer absolutizedPath =
        new StringBuffer();
    // read base location without the last part
    // (this is, until the last separator)
    int lastSepIndex = basePath.lastIndexOf(separator)+1;
    if (lastSepIndex!=-1) {
      absolutizedPath.append(basePath.substring(0,lastSepIndex));
    }

    // append this stuff to the location
    absolutizedPath.append(candidatePath);
    String resolvedPath = absolutizedPath.toString();

    // First pass removes "./" segments, e.g. "/a/./b" becomes "/a/b". A "./" that ends a "../" is
    // skipped for the next pass. One right after another character, as in "x./", throws. The index
    // is not advanced after a deletion, so "././" is removed completely.
    String str = "."+new Character(separator).toString();
    lastSepIndex=0;
    for(;;) {
      lastSepIndex=resolvedPath.indexOf(str, lastSepIndex);
      // if this string is not contained
      if (lastSepIndex==-1) break;
      if ((lastSepIndex!=0 && // ignore if at start of URL
           resolvedPath.charAt(lastSepIndex-1)=='.') // is combination of ".."
          ) {
        // if something like "../foo/./bar" occurs...
        lastSepIndex+=str.length();
        continue;
      } else if (lastSepIndex!=0 && // ignore if at start of URL
                 resolvedPath.charAt(lastSepIndex-1)!=separator) {
                 // something like fooaaaa./ bla is not allowed
        Object args[] = { resolvedPath };
        throw new UtilsException("Utils.05", args);
      }
      // delete substring
      absolutizedPath.delete(lastSepIndex, lastSepIndex+str.length());
      lastSepIndex+=0;
      resolvedPath = absolutizedPath.toString();
    }
    // Second pass removes each "../" together with the segment before it, e.g. "a/../b" becomes
    // "b". A "../" at index 0 or 1 throws, so "../b" and "/../b" cannot be resolved.
    str = "."+str;
    lastSepIndex=0;
    for(;;) {
      lastSepIndex=resolvedPath.indexOf(str, lastSepIndex);
      // if this string is not contained
      if (lastSepIndex==-1) break;
      int endSepIndex = lastSepIndex+str.length();
      // ".." has to follow a separator, so something like
      // f.../../foo is invalid
      if (lastSepIndex>=2 && resolvedPath.charAt(lastSepIndex-1)==separator) {
        // search for last separator before lastSepIndex and remove the
        // segment following it together with the ".."
        lastSepIndex=resolvedPath.substring(0,lastSepIndex-1).
        lastIndexOf(separator)+1;
        if (lastSepIndex==-1) {
          lastSepIndex=0;
        }
        absolutizedPath.delete(lastSepIndex, endSepIndex);
      } else {
        Object args[] = { resolvedPath };
        throw new UtilsException("Utils.05", args);
      }
      // copy buffer's contents to original string again after each change
      resolvedPath = absolutizedPath.toString();
    }
    // A trailing "/.." drops the last segment and its leading separator, e.g. "/a/b/.." becomes
    // "/a" and "a/.." becomes "". Unlike "/a/b/../", which becomes "/a/", no separator is left at
    // the end.
    str = new Character(separator).toString()+"..";
    if (resolvedPath.endsWith(str)) {

      int resolvedPathLen = resolvedPath.length();
      // a path consisting only of the separator and ".." cannot be resolved
      lastSepIndex = resolvedPathLen-str.length();
      // Just "/.." throws.
      if (lastSepIndex==0) {
        Object args[] = { resolvedPath };
        throw new UtilsException("Utils.05", args);
      }
      lastSepIndex=resolvedPath.substring(0,lastSepIndex).
          lastIndexOf(separator);
      // if there is no separator in front of the
      // remaining part, just cut it from the beginning of the string
      if (lastSepIndex==-1) {
        lastSepIndex=0;
      }
      // delete the last part of the string
      absolutizedPath.delete(lastSepIndex, resolvedPathLen);
      resolvedPath = absolutizedPath.toString();
    }

    return resolvedPath;
  }

}
