package com.wm.app.log;

/**
 Journal Log "Producer"
*/
public abstract class JournalLogProducer
{
  /**
   * Defaults used by the shorter logEntry forms until the setters replace them: an empty bundle,
   * product "BALOG", level LEVEL_ERROR.
   */
  private String _defaultBundle = "";
  private String _defaultProductId = "BALOG";
  private int _defaultLevel = JournalLogEntry.LEVEL_ERROR;

  /**
     Full-forms of log methods
  */
  public abstract void logEntry(String sysId, String prodId, int major, int minor, int level, String msgTxt, Object[] parms, boolean add);
  public abstract boolean anyListeners(String bundleBase, int major, int minor);

  /**
     Set the default bundle name to use
  */
  public void setDefaultBundle(String dflt)
  {
    _defaultBundle = dflt;
  }

  /**
     Set the default productId to use
  */
  public void setDefaultProductId(String dflt)
  {
    _defaultProductId = dflt;
  }

  /**
     Set the default level (of detail) to use
  */
  public void setDefaultLevel(int dflt)
  {
    // No range check is made, so any int is stored, including values outside LEVEL_CRITICAL to
    // LEVEL_VERBOSE4.
    _defaultLevel = dflt;
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String sysId, String prodId, int major, int minor, int level, String msgTxt)
  {
    // Every shorter form passes add as true. Only the full eight-argument form lets a caller pass
    // false.
    logEntry(sysId, prodId, major, minor, level, msgTxt, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String sysId, String prodId, int major, int minor, String msgTxt)
  {
    // Defaults are read at call time, so a later setDefaultLevel affects only the calls made after
    // it.
    logEntry(sysId, prodId, major, minor, _defaultLevel, msgTxt, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String prodId, int major, int minor, int level, String msgTxt, Object[] parms)
  {
    // Forms without a sysId argument pass _defaultBundle in the first position, the one the full
    // form names sysId.
    logEntry(_defaultBundle, prodId, major, minor, level, msgTxt, parms, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String prodId, int major, int minor, String msgTxt, Object[] parms)
  {
    logEntry(_defaultBundle, prodId, major, minor, _defaultLevel, msgTxt, parms, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String prodId, int major, int minor, int level, String msgTxt)
  {
    logEntry(_defaultBundle, prodId, major, minor, level, msgTxt, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String prodId, int major, int minor, String msgTxt)
  {
    logEntry(_defaultBundle, prodId, major, minor, _defaultLevel, msgTxt, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String prodId, int major, int minor, int level)
  {
    // An omitted msgTxt or parms reaches the full form as null, so implementations must accept
    // null for both.
    logEntry(_defaultBundle, prodId, major, minor, level, null, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String prodId, int major, int minor)
  {
    logEntry(_defaultBundle, prodId, major, minor, _defaultLevel, null, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(int major, int minor, int level, String msgTxt, Object[] parms)
  {
    logEntry(_defaultBundle, _defaultProductId, major, minor, level, msgTxt, parms, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(int major, int minor, String msgTxt, Object[] parms)
  {
    logEntry(_defaultBundle, _defaultProductId, major, minor, _defaultLevel, msgTxt, parms, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(int major, int minor, Object[] parms)
  {
    // Parameters are given with no text, so msgTxt is null.
    logEntry(_defaultBundle, _defaultProductId, major, minor, _defaultLevel, null, parms, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(int major, int minor, int level, String msgTxt)
  {
    logEntry(_defaultBundle, _defaultProductId, major, minor, level, msgTxt, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(int major, int minor, int level)
  {
    logEntry(_defaultBundle, _defaultProductId, major, minor, level, null, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(int major, int minor, String msgTxt)
  {
    logEntry(_defaultBundle, _defaultProductId, major, minor, _defaultLevel, msgTxt, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(int major, int minor)
  {
    logEntry(_defaultBundle, _defaultProductId, major, minor, _defaultLevel, null, null, true);
  }

  /**
     Abbreviated forms of logging
  */
  public void logEntry(String sysId, String prodId, int major, int minor, int level, String msgTxt, Object[] parms)
  {
    // Same as the full form with add fixed to true, and with no defaults substituted.
    logEntry(sysId, prodId, major, minor, level, msgTxt, parms, true);
  }

}
