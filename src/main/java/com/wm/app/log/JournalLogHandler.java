package com.wm.app.log;

import java.util.Hashtable;

/**
 Journal Log "Handler": a consumer that writes the entries somewhere (file, stream)
*/
public interface JournalLogHandler
{
  /**
     Stop handling entries and release the output
  */
  public void destroy();

  public void setFilterLevel(int level);

  public int getFilterLevel();

  public void addFilterProductId(String productId);

  public void addFilterProductId(String productId, int[] majors);

  public void removeFilterProductId(String productId);

  public Hashtable getFilterProductIds();
}
