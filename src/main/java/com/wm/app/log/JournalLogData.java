package com.wm.app.log;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 Makes the IData documents that journal log entries are written into
*/
public class JournalLogData
{
  public static IData create()
  {
    return IDataFactory.create();
  }
}
