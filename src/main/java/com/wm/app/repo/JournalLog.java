/*
 * Holds one process-wide journal log manager and handler in static fields, set up by init from
 * command-line options and system properties. An option wins over its system property, which wins
 * over a built-in default. newProducer throws IllegalStateException until init has created the
 * manager, and unInit destroys the handler.
 */
package com.wm.app.repo;

import com.wm.app.log.JournalLogException;
import com.wm.app.log.JournalLogFactory;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;

import java.io.IOException;
import java.util.Properties;

public class JournalLog
{
  private static JournalLogManager _logMan     = null;
  private static JournalLogHandler _logHandler = null;
  private static String            optLog      = null;

  public static JournalLogHandler getHandler()
  {
    return _logHandler;
  }
  
  public static String getLogOption()
  {
    return optLog;
  }

  public static JournalLogManager getManager()
  {
    return _logMan;
  }

  public static void init(String[] args)
  {
    // Stays 4 when the debug value does not parse as an integer.
    int    level       = 4;
    String optDebug    = null;
    String systemId    = "Integration Server";
    
    for (int i = 0; i < args.length; i++) {
      // Each flag takes effect only when an argument follows it; a trailing -log or -debug is
      // ignored.
      if (args[i].equalsIgnoreCase("-log") && (args.length > (i + 1)))
        optLog = args[++i];
      else if (args[i].equalsIgnoreCase("-debug") && (args.length > (i + 1)))
        optDebug = args[++i];
    }

    if(optDebug == null)
      optDebug = System.getProperty("watt.debug.level", "4");

    try {
      level = Integer.parseInt(optDebug);
    } catch(NumberFormatException nfe) { /* ignore, so just use default level*/ }

    if (optLog == null)
      optLog = System.getProperty("watt.debug.logfile", "logs/server.log");

    // "none" in any case, or "-", clears optLog, so the handler receives a null log name.
    if (optLog != null && (optLog.equalsIgnoreCase("none") || optLog.equals("-")))
      optLog = null;

    try {
      Properties props = new Properties();
      props.setProperty(JournalLogFactory.MGR_TYPE, JournalLogFactory.MGR_TYPE_BASIC);
      props.setProperty(JournalLogFactory.MGR_ID,   systemId);
      _logMan = JournalLogFactory.createManager(props);

      // The handler is queued unless this property is set to something other than "true".
      String s = System.getProperty("watt.server.log.queued", "true");

      // indicate whether we want a queued log handler (true) or not (or an unqueued handler)
      boolean queuedLog = (s.trim()).equalsIgnoreCase("true");
      
      _logHandler = new RepoLogHandler(_logMan, optLog, true, queuedLog);
      _logHandler.setFilterLevel(level);
      // The return skips the error output below. If the manager is created but the handler
      // constructor throws, _logMan stays set while _logHandler stays null.
      return;
    } catch (JournalLogException e) {
      System.err.println(e.toString());
    } catch (IOException e) {
      System.err.println(e.toString());
    }
  }

  public static JournalLogProducer newProducer()
  {
    if (_logMan == null)
      throw new IllegalStateException("JournalLog not initialized");
    else
      return _logMan.createProducer();
  }

  public static void unInit()
  {
    // Does nothing when init never created a handler.
    if( _logHandler != null)
      _logHandler.destroy();
  }
}
