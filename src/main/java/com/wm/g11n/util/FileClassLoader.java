package com.wm.g11n.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a class from a .class file found in a resource directory. Classes it refers to are looked
 * for below the same root directory, from the class's package path.
 */
public class FileClassLoader extends MultiClassLoader {
  private String m_ClassName;
  private String m_FilePath;

  /**
   * Loads the class className from the file filePath, e.g. "com.x.Msgs" from
   * "/res/com/x/Msgs.class".
   */
  public Class loadClass(String className, String filePath) throws ClassNotFoundException {
    m_ClassName = className;
    m_FilePath = filePath;
    return loadClass(className, true);
  }

  protected byte[] loadClassBytes(final String name) {
    String path = m_FilePath;
    if (!name.equals(m_ClassName)) {
      // "/res/com/x/Msgs.class" for "com.x.Msgs" gives the root "/res/".
      String own = formatClassName(m_ClassName);
      if (m_FilePath == null || !m_FilePath.replace(File.separatorChar, '/').endsWith(own)) {
        return null;
      }
      path = m_FilePath.substring(0, m_FilePath.length() - own.length()) + formatClassName(name);
    }
    File f = new File(path);
    if (!f.isFile()) {
      return null;
    }
    try {
      FileInputStream in = new FileInputStream(f);
      try {
        byte[] b = new byte[(int) f.length()];
        int n = 0;
        while (n < b.length) {
          int r = in.read(b, n, b.length - n);
          if (r < 0) break;
          n += r;
        }
        return b;
      } finally {
        in.close();
      }
    } catch (IOException e) {
      return null;
    }
  }
}
