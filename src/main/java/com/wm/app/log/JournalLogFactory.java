package com.wm.app.log;

import com.wm.app.log.impl.basic.BasicLogManager;
import com.wm.app.log.util.DailyFileMsgHandler;
import com.wm.app.log.util.FileEntryHandler;
import com.wm.app.log.util.FileJavaSerHandler;
import com.wm.app.log.util.FileMsgHandler;

import java.io.IOException;
import java.util.Properties;

/**
 Factory for creation of JournalLogManager and JournalLogHandler instances
*/

public class JournalLogFactory
{
  /**
     Manager-related property names
  */
  public static String MGR_TYPE = "log.managerType";
  public static String MGR_ID = "log.managerId";

  /**
     Handler-related property names
  */
  public static String HNDLR_TYPE = "log.handlerType";
  public static String HNDLR_FILENAME = "log.handlerFilename";

  /**
     Manager-related property values
  */
  public static String MGR_TYPE_BASIC = "Basic";

  /**
     Handler-related property values
  */
  public static String HNDLR_TYPE_FILEMSG = "FileMsg";
  public static String HNDLR_TYPE_FILEENTRY = "FileEntry";
  public static String HNDLR_TYPE_FILEJSER = "FileJavaSer";
  public static String HNDLR_TYPE_DAILYFILEMSG = "DailyFileMsg";

  /**
     Exceptions
  */
  private static String EXCP001 = "BAL.0001.0001";

  /**
     Create a manager instance
     @param props Properties object defining the manager characteristics
     @return JournalLogManager instance with basic characteristics
     @exception JournalLogException if problems creating the instance
  */
  public static JournalLogManager createManager(Properties props) throws JournalLogException
  {
    JournalLogManager mgr = null;

    // A null argument becomes an empty set, so the defaults below apply: a Basic manager with a
    // null id.
    if (props == null) props = new Properties();

    // The type is matched ignoring case, so "basic" and "BASIC" also select BasicLogManager.
    String mgrType = props.getProperty(MGR_TYPE, "Basic");
    String mgrId = props.getProperty(MGR_ID);

    if (mgrType.equalsIgnoreCase(MGR_TYPE_BASIC))
    {
      mgr = new BasicLogManager(mgrId);
    }
    else // invalid type
    {
      // An unknown type raises BAL.0001.0001 with the property name and the rejected value as
      // parameters.
      throw new JournalLogException(EXCP001, new String[] { MGR_TYPE, mgrType });
    }

    return mgr;
  }

  /**
     Create a handler instance
     @param props Properties object defining the handler characteristics
     @return JournalLogHandler instance with basic characteristics
     @exception JournalLogException if problems creating the instance
  */
  public static JournalLogHandler createHandler(JournalLogManager mgr, Properties props) throws JournalLogException
  {
    JournalLogHandler hndlr = null;

    // handler type

    String hndlrType = props.getProperty(HNDLR_TYPE, "not specified");
    // Unlike createManager, props is not defaulted here, so a null props throws
    // NullPointerException. A missing file name becomes "".
    String fname = props.getProperty(HNDLR_FILENAME, "");

    // An unset type reads as "not specified". That text matches no type, so it ends in
    // BAL.0001.0001.
    if (hndlrType.equalsIgnoreCase(HNDLR_TYPE_FILEMSG))
    {
      try
      {
	// Only FileMsg falls back to System.out on an empty name. The other handler types receive ""
	// as the file name.
	if (! fname.equals(""))
	{
          hndlr = new FileMsgHandler(mgr, fname);
	}
	else hndlr = new FileMsgHandler(mgr, System.out);
      }
      catch(IOException e)
      {
	// IOException from opening the handler is wrapped, so callers only ever see
	// JournalLogException.
	throw new JournalLogException(e);
      }
    }
    else if (hndlrType.equalsIgnoreCase(HNDLR_TYPE_FILEENTRY))
    {
      try
      {
        hndlr = new FileEntryHandler(mgr, fname);
      }
      catch(IOException e)
      {
	throw new JournalLogException(e);
      }
    }
    else if (hndlrType.equalsIgnoreCase(HNDLR_TYPE_FILEJSER))
    {
      try
      {
        hndlr = new FileJavaSerHandler(mgr, fname);
      }
      catch(IOException e)
      {
	throw new JournalLogException(e);
      }
    }
    else if (hndlrType.equalsIgnoreCase(HNDLR_TYPE_DAILYFILEMSG))
    {
      try
      {
	hndlr = new DailyFileMsgHandler(mgr, fname, true);
      }
      catch(IOException e)
      {
	throw new JournalLogException(e);
      }
    }
    else throw new JournalLogException(EXCP001, new String[] { HNDLR_TYPE, hndlrType });

    return hndlr;
  }

}
