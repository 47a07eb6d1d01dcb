package com.wm.app.log;

import com.wm.data.IData;
import com.wm.data.IDataPortable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Locale;

/**
 Root class for all log entries (an abstract class)
*/
public abstract class JournalLogEntry implements Serializable, IDataPortable
{
  /**
     Surrogate system identifier
  */
  public abstract String getSystemId();

  /**
     Resource bundle base name
  */
  public abstract String getBundleBase();

  /**
     Product identifier (tag name for specific app of a producer)
  */
  public abstract String getProductId();

  /**
     Major entry type
  */
  public abstract int getMajor();

  /**
     Minor entry type
  */
  public abstract int getMinor();

  /**
     Default text (not locale-specific)
  */
  public abstract String getDefaultText();

  /**
     Entry "severity" level
  */
  public abstract int getLevel();

  /**
     Entry levels
  */
  public static final int LEVEL_CRITICAL = 0;
  /**
   * Levels run from 0 (LEVEL_CRITICAL, most severe) to 8 (LEVEL_VERBOSE4, most detailed). A larger
   * number means more detail.
   */
  public static final int LEVEL_ERROR = 1;
  public static final int LEVEL_WARNING = 2;
  public static final int LEVEL_INFO = 3;
  public static final int LEVEL_DEBUG = 4;
  public static final int LEVEL_VERBOSE = 5;
  /**
   * LEVEL_VERBOSE1 equals LEVEL_VERBOSE (both 5), so the two cannot be told apart by value.
   * VERBOSE2 to VERBOSE4 continue at 6 to 8.
   */
  public static final int LEVEL_VERBOSE1 = 5;
  public static final int LEVEL_VERBOSE2 = 6;
  public static final int LEVEL_VERBOSE3 = 7;
  public static final int LEVEL_VERBOSE4 = 8;

  /**
     Parameters for the message
  */
  public abstract Object[] getParms();

  /**
     Abbreviated form of the main entry getMessage method (see below with all args)
  */
  public String getMessage()
  {
    // Every shortcut form passes null for each argument it omits. The three-argument
    // implementation must therefore accept null for the locale, the class loader and the date
    // format, alone or in any mix.
    return getMessage((Locale) null, (ClassLoader) null, (DateFormat) null);
  }

  /**
     Abbreviated form of the main entry getMessage method (see below with all args)
  */
  public String getMessage(Locale locale)
  {
    return getMessage(locale, (ClassLoader) null, (DateFormat) null);
  }

  /**
     Abbreviated form of the main entry getMessage method (see below with all args)
  */
  public String getMessage(ClassLoader classLoader)
  {
    return getMessage((Locale) null, classLoader, (DateFormat) null);
  }

  /**
     Abbreviated form of the main entry getMessage method (see below with all args)
  */
  public String getMessage(DateFormat dateFormat)
  {
    return getMessage((Locale) null, (ClassLoader) null, dateFormat);
  }

  /**
     Abbreviated form of the main entry getMessage method (see below with all args)
  */
  public String getMessage(Locale locale, ClassLoader classLoader)
  {
    return getMessage(locale, classLoader, (DateFormat) null);
  }

  /**
     Abbreviated form of the main entry getMessage method (see below with all args)
  */
  public String getMessage(Locale locale, DateFormat dateFormat)
  {
    return getMessage(locale, (ClassLoader) null, dateFormat);
  }

  /**
     Abbreviated form of the main entry getMessage method (see below with all args)
  */
  public String getMessage(ClassLoader classLoader, DateFormat dateFormat)
  {
    return getMessage((Locale) null, classLoader, dateFormat);
  }

  /**
     Construct a Log Message in the "current" locale
     @param locale locale in which to look up resources for instance-specific information
     @param classLoader class loader to use in locating resources for instance-specific information
  */
  public abstract String getMessage(Locale locale, ClassLoader classLoader, DateFormat dateFormat);

  /**
     Set entry message and details from given IData object
     @param entryData IData object to read into this instance
  */
  public abstract void setFromData(IData entryData);

  /**
     Return entry message and details in given IData object
     @return an IData object with the message and details for this instance
  */
  public abstract IData getAsData();

}
