/*
 * Keeps an ordered Vector of repository server host/port pairs and encodes it as a Values record
 * whose "connections" key holds one Values per server, in list order. create builds the list from
 * such a record, and getValues writes it back. Lookups and removals match on host name and port.
 * verifyConnections prunes every entry whose RMI lookup of "/Repository" fails.
 */
package com.wm.app.repo;

import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.rmi.Naming;
import java.util.Enumeration;
import java.util.Vector;

public class RepositoryServerConnections implements ValuesCodable
{
  /**
   * Holds only RepositoryServerConn objects, in the order given by add's index or by decode order.
   */
  private Vector _connections = null;
  
  private static String REPOSITORY_SERVER_CONN = "connections";
  
  private RepositoryServerConnections ()
  {
    _connections = new Vector();
  }
  
  /**
   * Stores a copy of conn. The index must lie from 0 to size(); otherwise insertElementAt throws.
   */
  public void add (RepositoryServerConn conn, int index)
  {
    _connections.insertElementAt (new RepositoryServerConn (conn), index);
  }
  
  public void add (String hostname, int port,  int index)
  {
    _connections.insertElementAt (new RepositoryServerConn (hostname, port), index);
  }
  
  public static RepositoryServerConnections create (Values value)
  {
    RepositoryServerConnections conns = new RepositoryServerConnections();
    conns.setValues (value);
    
    return conns;
  }
  
  public RepositoryServerConn find (RepositoryServerConn conn)
  {
    return find (conn.getHostname(), conn.getPort());
  }
  
  /**
   * Scans the list and returns the first entry whose host name and port both match. A null host
   * name matches only a null host name. conn is reset after each miss, so if the loop finishes
   * without a match the method returns null.
   */
  public RepositoryServerConn find (String hostname, int port)
  {
    RepositoryServerConn conn = null;
    
    Enumeration enumeration = _connections.elements();
    
    while (enumeration.hasMoreElements())
    {
      conn = (RepositoryServerConn)enumeration.nextElement();
      if ( (conn.getHostname() == null ? hostname == null : conn.getHostname().equals (hostname)) && 
        conn.getPort() == port)
      {
        break;
      }
      
      conn = null;
    }
    
    return conn;
  }
  
  public RepositoryServerConn getConnInfo (int index)
  {
    RepositoryServerConn conn = null;
    
    // Returns null for an index at or beyond size(). A negative index makes elementAt throw.
    if (index < _connections.size())
    {
      conn = (RepositoryServerConn)_connections.elementAt (index);
    }
    
    return conn;
  }
  
  public Values getValues()
  {
    Values value = new Values();
    // Sized to the list, so the array has one slot per server, filled in Vector order.
    Values[] v = new Values[_connections.size()];
    
    Enumeration enumeration = _connections.elements();
    
    int idx = 0;
    
    while (enumeration.hasMoreElements())
    {
      RepositoryServerConn conn = (RepositoryServerConn)enumeration.nextElement();
      v [idx ++] = conn.getValues();
    }
    
    value.put (REPOSITORY_SERVER_CONN, v);
    
    return value;
  }
  
  /**
   * Vector.indexOf calls equals(Object), which the equals(RepositoryServerConn) overload does not
   * override. Only the very instance held in the list, such as one returned by find or
   * getConnInfo, is found; otherwise the result is -1.
   */
  public int indexOf (RepositoryServerConn conn)
  {
    return _connections.indexOf (conn);
  }
  
  public void remove (RepositoryServerConn conn)
  {
    remove (conn.getHostname(), conn.getPort());
  }
  
  /**
   * Removes only the first matching entry, and does nothing when there is none.
   */
  public void remove (String hostname, int port)
  {
    RepositoryServerConn conn = find (hostname, port);
    
    if (conn != null)
    {
      _connections.removeElement (conn);
    }
  }
  
  public void removeAll()
  {
    _connections.removeAllElements();
  }
  
  /**
   * Appends to the entries already present instead of replacing them. If the record has no
   * "connections" array, the list stays unchanged.
   */
  public void setValues (Values value)
  {
    Values[] v = value.getValuesArray (REPOSITORY_SERVER_CONN);
    
    if (v != null)
    {
      for (int i = 0 ; i < v.length; i ++)
      {
        RepositoryServerConn conn = RepositoryServerConn.create (v [i]);
        _connections.addElement (conn);
      }
    }
  }
  
  public int size()
  {
    return _connections.size();
  }
  
  public void verifyConnections()
  {
    RepositoryServerConn conn = null;
    
    Enumeration enumeration = ((Vector)_connections.clone()).elements();
    
    while (enumeration.hasMoreElements())
    {
      try
      {
        conn = (RepositoryServerConn)enumeration.nextElement();
        
        String url = "rmi://";
        String hostname = conn.getHostname();
        
        if (hostname != null && hostname.length() > 0)
        {
          url = new String (new StringBuffer ("").append (url).append (hostname));
        }
        
        int port = conn.getPort();
        if (port > 0)
        {
          url = new String (new StringBuffer ("").append (url).append (":").append (port));
        }
        
        // a failed lookup drops the connection from the list
        RemoteRepository remote = (RemoteRepository)Naming.lookup (new StringBuffer ("").append (url).append ("/Repository").toString());
      }
      
      catch (Exception e)
      {
        // conn is the element fetched in this pass, so any exception, including a failed cast to
        // RemoteRepository, removes that entry.
        _connections.removeElement (conn);
      }
    }
  }
}
