package com.wm.util.tar;

import com.wm.util.ByteOutputBuffer;
import com.wm.util.LocalizedIOException;
import com.wm.util.tar.resources.TarExceptionBundle;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The TarOutputStream class applies the tar file format to a normal output
 * stream.
 * <p>
 * This class is straightforward to use: 
 * <li>The user creates the TarOutput stream with a normal java.io.OutputStream
 *     as the destination.
 * <li>For each entry in the tar file, the user creates and writes them (using
 *     the normal OutputStream.write() method) in the following way:
 * <pre>
        TarEntry newEntry = new TarEntry ("filename");

        toarray.putNextEntry (newEntry);

        toarray.write (someData);
        
        toarray.closeEntry();
 * </pre>

 * @see TarEntry
 * @see TarInputStream
 */
public class TarOutputStream extends OutputStream {
  OutputStream os;
  ByteOutputBuffer bo;
  TarEntry next;
  /**
   * Counts the 512-byte blocks written, headers included.
   */
  long btotal = 0;
/** 
 * create a new tar output stream
 */
public TarOutputStream(OutputStream os) {
  this.os = os;
}
/** 
 * close the stream
 */
public void close() throws IOException {
  // Pads the archive with zero blocks to a multiple of 20 blocks: after 3 blocks, 17 are added.
  // When the count is already a multiple of 20, a full 20 are written.
  for(int i = 0; i < 20 - btotal % 20; i++) {
    for(int j = 0; j < 512; j++)
      os.write(0);
  }
  os.flush();
  os.close();
}
/**
 * close the current entry
 */
public void closeEntry() throws IOException {
  // The header is written only here, once the size is known. A size left at -1 is taken from the
  // buffered data.
  if(next.getSize() == -1) 
    next.setSize(bo.size());
  if(bo.size() < next.getSize()) {
    String[] subs = { Long.toString(next.getSize()), Long.toString(bo.size()) };
    throw new LocalizedIOException(TarExceptionBundle.class, TarExceptionBundle.OUTPUT_1, "", subs);
  }
  next.write(os);
  btotal++;
  if(next.notDirType()) {
    bo.writeToStream(os);
    btotal += bo.size() / 512;
    // Data is padded with NULs to a whole block. For 1000 bytes, one full block leaves 488 bytes,
    // so 24 zeros follow and two blocks are counted.
    int lo = 512 - bo.size() % 512;
    if(lo != 512) {
      btotal++;
      for(int i = 0; i < lo; i++)
        os.write(0);
    }
  }
}
/**
 * add a TarEntry to the stream.
 * A new TarEntry instance can be created and then passed to this
 * class.  Using this instance, the user can specify a number of 
 * fields, including file name, prefix and size.
 * @see TarEntry
 */
public void putNextEntry(TarEntry te) throws IOException {
  // This only checks that the previous entry is not short; it does not write it. closeEntry must
  // come first, or the previous entry's buffered data is discarded.
  if(next != null && bo.size() < next.getSize()) {
    String[] subs = { Long.toString(next.getSize()), Long.toString(bo.size())};
    throw new LocalizedIOException(TarExceptionBundle.class, TarExceptionBundle.OUTPUT_1, "", subs);
  }
  next = te;
  bo = new ByteOutputBuffer();
}
/**
 * write an integer to the output stream, this method counts the bytes
 * so that the correct padding can be determined at the conclusion of
 * closeEntry.
 */
public void write(int ch) throws IOException {
  if(next == null) {
    throw new LocalizedIOException(TarExceptionBundle.class, TarExceptionBundle.OUTPUT_2, "");
  }
  // a size of -1 means the size is taken from the data at closeEntry
  if(next.getSize() >= 0 && bo.size() >= next.getSize()) {
    // Bytes beyond the declared size are refused.
    throw new LocalizedIOException(TarExceptionBundle.class, TarExceptionBundle.OUTPUT_3, "", Long.toString(next.getSize()));
  }
  bo.write(ch);
}
}
