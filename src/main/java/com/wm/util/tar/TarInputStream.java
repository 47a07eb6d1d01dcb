package com.wm.util.tar;

import java.io.IOException;
import java.io.InputStream;

/**
 * The TarInputStream reads the TarBlocks contained in an input stream.
 * The primary interface to the class is the nextEntry() method, with which
 * one can cycle through the contents of a tar file. nextEntry() returns a
 * TarEntry, which can be thought of as a tar file header.  Using the TarEntry,
 * the user can then read the contents of the entry using the normal
 * java.io.InputStream.read() methods. The input stream must then be closed,
 * as usual.
 * 
 * @see TarEntry
 * @see TarOutputStream
 */
public class TarInputStream extends InputStream {
  TarEntry current;
  TarBlock cblock;
  InputStream is;
  /**
   * Counts blocks read for the current entry against the number of blocks it occupies.
   */
  long bread = 0;
  long blimit = 0;
  long pos = 0;

  /**
   * Create a new TarInputStream that reads from the specified InputStream
   * @param is The InputStream to read
   */
  public TarInputStream(InputStream is) {
    this.is = is;
  }
  private void checkPos() throws IOException {
    if(cblock.hasMoreData()) {
      return;
    }
    
    if(bread < blimit) {
      nextBlock();
    }
  }

  private void nextBlock() throws IOException {
    if(cblock == null) {
      // An entry with no data gets an empty block, so nothing is read from the stream for it.
      if(current.getSize() > 0)
        cblock = new TarBlock(is, current.getSize());
      else cblock = new TarBlock();
    }
    else
      cblock = new TarBlock(is);
    bread++;
    // The last block is limited to the remainder of the size so the padding after the data is not
    // returned. A size that is a multiple of 512 needs no limit.
    if(bread == blimit) {
      long diff = current.getSize() % 512;
      if(diff > 0)
        cblock.setLimit((int)diff);
    }
  }


/*
  do the dance to read the next
  entry's header block
*/
  TarEntry nextEntry() throws IOException {
    // Reads past the rest of the current entry's blocks so the stream sits at the next header.
    if(current != null && pos < current.getSize()) {
      while(bread < blimit) 
        nextBlock();
    }
    current = new TarEntry(is);
    // Null signals the block that ends the archive.
    if(current.isNull()) return null;
    bread = 0;
    pos = 0;
    blimit = current.getBlocks();
    cblock = null;
    nextBlock();

    return current;
  }
  public int read() throws IOException {
    // Returns -1 for empty entries and directories. nextEntry must have been called first.
    if(current.getSize() == 0
      || pos >= current.getSize() 
     || current.getTypeFlag() == TarEntry.DIRTYPE) 
      return -1;
    checkPos();
    pos++;
    return cblock.nextByte();
  }
}
