package com.wm.app.log;

/**
 Told of failures in the logging subsystem (a handler that cannot write)
*/
public interface JournalLogFailureListener
{
  public void notify(Exception e);
}
