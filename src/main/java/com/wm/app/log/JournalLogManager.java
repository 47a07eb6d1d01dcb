package com.wm.app.log;

/**
 Journal Log "Manager": makes the producers that log entries and the consumers that receive them
*/
public interface JournalLogManager
{
  public JournalLogProducer createProducer();

  public JournalLogConsumer createConsumer();

  /**
     Register the one instance told of failures; null unregisters it
  */
  public void registerFailureNotify(JournalLogFailureListener listener);
}
