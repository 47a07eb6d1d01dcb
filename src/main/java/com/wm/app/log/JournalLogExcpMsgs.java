package com.wm.app.log;

import java.util.ListResourceBundle;

/**
 Resource bundle for JournalLog messages
*/
public class JournalLogExcpMsgs extends ListResourceBundle
{
  public Object[][] getContents() { return contents; }

  /**
   * Keys are the ids handed to BasisException. WRAPID here and EXCP001 in JournalLogFactory both
   * resolve from this table.
   */
  static final Object[][] contents =
  {
    {
      JournalLogException.WRAPID, /* id */
      "Wrapped Exception:" /* message */
    }
    ,
    {
      // exception number: {2} = parm name, {3} = parm value
      "BAL.0001.0001",
      "JournalLogFactory: invalid property ({2}={3})",
    }
  };
}
