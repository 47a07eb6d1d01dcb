package com.wm.app.log;

import java.util.Hashtable;

/**
 Journal Log "Consumer": hands the entries that pass its level and product filters to its listener
*/
public interface JournalLogConsumer
{
  /**
     Set the one listener of this consumer; null removes it
  */
  public void setListener(JournalLogListener l);

  public void setFilterLevel(int level);

  public int getFilterLevel();

  public void addFilterProductId(String productId);

  public void addFilterProductId(String productId, int[] majors);

  public void removeFilterProductId(String productId);

  /**
     Product id filters: each product id maps to the array of its accepted major ids,
     or to an empty BitSet when all are accepted; null when no product filter is set
  */
  public Hashtable getFilterProductIds();

  /**
     Report a failure to the manager's failure listener
  */
  public void failureNotify(Exception e);
}
