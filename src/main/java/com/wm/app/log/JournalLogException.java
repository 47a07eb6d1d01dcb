/*
 * Journal log exception whose texts are looked up under BUNDLE, the JournalLogExcpMsgs table.
 */
package com.wm.app.log;

import com.wm.util.BasisException;

/**
 Journal Log related exception
*/
public class JournalLogException extends BasisException
{
  public final static String BUNDLE = "com.wm.app.log.JournalLogExcpMsgs";
  public final static String WRAPID = "BAL.0002.0000";

  public JournalLogException()
  {
    super();
  }

  public JournalLogException(String id)
  {
    super(id, BUNDLE, (String[]) null, id);
  }

  public JournalLogException(String id, String parm)
  {
    super(id, BUNDLE, parm);
  }

  public JournalLogException(String id, String[] parms)
  {
    super(id, BUNDLE, parms);
  }

  public JournalLogException(String id, String[] parms, String defaultText)
  {
    super(id, BUNDLE, parms, defaultText);
  }

  /**
   * Wraps another failure under WRAPID, whose bundle text is "Wrapped Exception:".
   * JournalLogFactory uses this to rethrow IOExceptions from handler creation.
   */
  public JournalLogException(Throwable cause)
  {
    super(WRAPID, BUNDLE, cause);
  };
}
