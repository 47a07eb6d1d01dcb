/*
 * Returns the bytes of a class's entry in one zip or jar archive, opening the archive anew on each
 * call and closing it in a finally block; a missing entry or an IOException gives null instead of
 * an error.
 */
package com.wm.g11n.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads classes from the entries of one jar or zip file.
 */
public class JarClassLoader extends MultiClassLoader {
  private String m_JarFile;

  /**
   * @param zipOrJar the path of the archive
   */
  public JarClassLoader(String zipOrJar) {
    m_JarFile = zipOrJar;
  }

  protected byte[] loadClassBytes(final String name) {
    try {
      ZipFile zip = new ZipFile(m_JarFile);
      try {
        ZipEntry entry = zip.getEntry(formatClassName(name));
        if (entry == null) {
          return null;
        }
        InputStream in = zip.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads at most 4096 bytes per pass until read returns -1 at the entry's end.
        for (int r = in.read(buf); r >= 0; r = in.read(buf)) {
          out.write(buf, 0, r);
        }
        in.close();
        return out.toByteArray();
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
