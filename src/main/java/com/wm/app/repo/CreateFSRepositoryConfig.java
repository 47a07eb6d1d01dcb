/*
 * Builds a repository configuration file from a properties file. run reads the command-line
 * options and loads the properties, using Repository.ini when -i is not given. parseIniFile then
 * copies the local and cluster settings into the instance fields. run packs those fields into a
 * Values record, lets FSRepositoryConfig.create turn it into a RepositoryConfig, and writes that
 * config's values as XML to config/repository2.cnf, relative to the working directory.
 * parseIniFile must run after _cfg is loaded, since it reads only from that object. Any failure is
 * printed to standard output instead of being rethrown.
 */
package com.wm.app.repo;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class CreateFSRepositoryConfig
{
  private String               _repositoryDir = null;
  private boolean              _remote        = false;
  private String               _hostName      = null;
  private int                  _port          = 0;
  private Properties           _cfg           = null;
  private String               _cfgFilename   = null;
  /**
   * Built only when the "cluster" key is present; otherwise it stays null and no cluster entries
   * are added to the output.
   */
  private RepositoryServerConnections _cluster       = null;
  /**
   * These defaults match the ones parseIniFile applies for missing keys, and parseIniFile
   * overwrites all four on every run.
   */
  private int                  _retryCount    = 1;
  private int                  _retryDelay    = 500;
  private int                  _indefLockWait = -1;
  private int                  _maxLockDuration = -1;


  public static void main(String[] args)
  {
    (new CreateFSRepositoryConfig()).run(args);
  }
  
  private void parseIniFile()
  {
    int                      clusterOrder   = 0;
    String                   serverList     = null;
    String                   server         = null;
    Values                   clusterServers[] = null;

    // obtain local settings
    _repositoryDir   = _cfg.getProperty("path", null);
    // Boolean(String) yields true only for "true" in any case, so any other text means local.
    _remote          = (new Boolean(_cfg.getProperty("remote", "false"))).booleanValue();
    server           = _cfg.getProperty("server");
    // The "server" key names a prefix: server=s1 reads s1.hostname and s1.port.
    _hostName        = _cfg.getProperty(new String(server+".hostname"), "localhost");
    // Non-numeric text throws NumberFormatException, which reaches the catch in run and stops the
    // whole run.
    _port            = (new Integer(_cfg.getProperty(new String(server+".port"), "0"))).intValue();
    _retryCount      = (new Integer(_cfg.getProperty("retrycount", "1"))).intValue();
    _retryDelay      = (new Integer(_cfg.getProperty("retrydelay", "500"))).intValue();
    _indefLockWait   = (new Integer(_cfg.getProperty("indeflockwait", "-1"))).intValue();
    _maxLockDuration = (new Integer(_cfg.getProperty("maxlockduration", "-1"))).intValue();
    
    // obtain cluster information
    serverList = _cfg.getProperty("cluster", null);
    
    // The "cluster" key is a comma-separated list of prefixes. For example, "a, b" gives two
    // entries built from a.hostname/a.port and b.hostname/b.port, which default to localhost and
    // 0.
    if(serverList != null) {
      StringTokenizer tokens = new StringTokenizer(serverList, ",");
      int idx = 0;
      // The array is sized from countTokens before iterating, so idx fills every slot exactly
      // once.
      clusterServers = new Values[tokens.countTokens()];
      
      while(tokens.hasMoreElements()) {
        Values v = new Values();
        // trim drops the spaces that follow commas, so "a, b" looks up "b.hostname" and not "
        // b.hostname".
        server = ((String)tokens.nextElement()).trim();
        v.put("hostname", _cfg.getProperty(new String(server+".hostname"), "localhost"));
        v.put("port"    , (new Integer(_cfg.getProperty(new String(server+".port"), "0"))).intValue());
        clusterServers[idx++] = v;
      }
      
      // The server array is passed to RepositoryServerConnections.create under the key
      // "connections".
      Values value = new Values();
      value.put("connections", clusterServers);
      _cluster = RepositoryServerConnections.create(value);
    }
  }
  
  public void run(String[] args)
  {
    try {

      if (args.length > 0) {
        for (int i = 0; i < args.length; i++) {
          // ++i consumes the next argument as the filename, so it is not checked again as an
          // option.
          if (args[i].equals("-i"))
            _cfgFilename = args[++i];

          // Prints usage and returns before any file is read or written.
          if (args[i].equals("-?")) {
            System.out.println("Usage:  CreateFSRepositoryConfig [options]");
            System.out.println("        -?      = displays usage");
            System.out.println("        -i file = configuration filename");
            return;
          }
        }
      }

      if (_cfgFilename == null)
        _cfgFilename = "Repository.ini";

      File            cFile = new File(_cfgFilename);
      FileInputStream input = new FileInputStream(cFile);
      _cfg = new Properties();

      // The finally block closes the stream even when load throws.
      try {
        _cfg.load(input);
      } finally {
        input.close();
      }
      parseIniFile();

      // A missing or empty path falls back to the relative directory WmRepository.
      if(_repositoryDir == null || _repositoryDir.length() == 0) _repositoryDir = "WmRepository";

      // Normalizes separators for the platform; on Windows, "data/repo" becomes "data\repo".
      _repositoryDir = _repositoryDir.replace('/', File.separatorChar);

      Values value = new Values();
      value.put("path",   _repositoryDir);
      // Host, port, retry and lock settings are written only for remote repositories; a local one
      // gets just path and remote=false.
      if(_remote) {
        value.put("remote", "true");
        value.put("hostname", _hostName);
        value.put("port", _port);
        value.put("retrycount", _retryCount);
        value.put("retrydelay", _retryDelay);
        value.put("indeflockwait", _indefLockWait);
        value.put("maxlockduration", _maxLockDuration);
        if(_cluster != null) value.copyFrom(_cluster.getValues());
      }
      else {
        value.put("remote", "false");
      }

      RepositoryConfig repoCfg = FSRepositoryConfig.create(value);
      // What gets written is the created config's own values, not the record built above.
      value = repoCfg.getValues();

      String cfgPath = "config/repository2.cnf";

      cfgPath = cfgPath.replace('/', File.separatorChar);
      File cfgFile = new File(cfgPath);
      // Creates the config directory if it does not exist; the parent is never null here because
      // the path has a directory part.
      cfgFile.getParentFile().mkdirs();
      XMLCoder coder = new XMLCoder();
      coder.setUseOIDs(true);
      coder.writeToFile(cfgFile, value);
    } catch (Exception e) {
      System.out.println("Exception: " + e + ": " + e.getMessage());
      e.printStackTrace();
    }
  }
}
