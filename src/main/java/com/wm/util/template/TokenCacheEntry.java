package com.wm.util.template;

import java.io.File;

/**
 * A parsed template in Reporter's cache, with the modification time of its file, the time it was
 * last used and the encoding it was read with.
 */
class TokenCacheEntry {
  TemplateToken root;
  long fileMod;
  long lastUse;
  String encoding;

  TokenCacheEntry(File file, TemplateToken root) {
    this(file, root, null);
  }

  TokenCacheEntry(File file, TemplateToken root, String encoding) {
    this.root = root;
    this.fileMod = file.lastModified();
    this.lastUse = System.currentTimeMillis();
    this.encoding = encoding;
  }
}
