package com.wm.app.log;

/**
 Receives the entries that pass a JournalLogConsumer's filters
*/
public interface JournalLogListener
{
  /**
     Handle one logged entry
  */
  public void processEntry(JournalLogEntry entry);
}
