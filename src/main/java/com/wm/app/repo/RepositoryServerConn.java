/*
 * Holds one repository server's host name and port, and converts them to and from a Values record
 * under the keys "hostname" and "port" so that a server list can be saved and rebuilt.
 */
package com.wm.app.repo;

import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class RepositoryServerConn implements ValuesCodable
{
  private String _hostname = null;
  private int _port = 0;
  
  private static String REPOSITORY_SERVER_HOSTNAME = "hostname";
  private static String REPOSITORY_SERVER_PORT = "port";
  
  /**
   * Only create uses this constructor, and it fills both fields straight away through setValues.
   */
  private RepositoryServerConn ()
  {
    
  }
  
  /**
   * Copies the host name and port of another instance, so a list that stores the copy does not
   * share the caller's object.
   */
  public RepositoryServerConn (RepositoryServerConn conn)
  {
    _hostname = conn.getHostname();
    _port = conn.getPort();
  }
  
  public RepositoryServerConn (String hostname, int port)
  {
    _hostname = hostname;
    _port = port;
  }
  
  public static RepositoryServerConn create (Values value)
  {
    RepositoryServerConn conn = new RepositoryServerConn();
    conn.setValues(value);
    
    return conn;
  }
  
  /**
   * An overload that takes this type rather than Object. It compares host names by string equality
   * and ports by value.
   */
  public boolean equals (RepositoryServerConn conn)
  {
    return (_hostname.equals(conn.getHostname()) &&
            _port == conn.getPort());
  }
  
  public String getHostname ()
  {
    return _hostname;
  }
  
  public int getPort ()
  {
    return _port;
  }
  
  public Values getValues()
  {
    Values value = new Values();
    
    value.put (REPOSITORY_SERVER_HOSTNAME, _hostname);
    value.put (REPOSITORY_SERVER_PORT, _port);
    
    return value;
  }
  
  public void setValues (Values value)
  {
    _hostname = value.getString (REPOSITORY_SERVER_HOSTNAME);
    _port = value.getInt (REPOSITORY_SERVER_PORT);
  }
}
