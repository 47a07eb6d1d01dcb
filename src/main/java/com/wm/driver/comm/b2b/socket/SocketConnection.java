package com.wm.driver.comm.b2b.socket;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmCommException;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.JournalLogger;
import com.wm.util.UUID;
import com.wm.util.Values;
import com.wm.util.comm.Connection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Adapts a Connection to WmConnection. It counts pending synchronous requests and records when the
 * count last reached zero, so a caller can judge idleness before closing.
 */
public class SocketConnection implements WmConnection, ILinkListener {
  public static final int CONAPI0107  = 107;
  public static final int CONAPI0108  = 108;
  
  public static final boolean log = false;

  //
  // connection
  //

  protected Connection conn;

  // Number of pending synchronous requests on this connection
  private int _pendingReqCount = 0;
  /**
   * Stays 0 until the count first reaches zero. Until then, getTimeLastUsed returns the whole
   * current clock value.
   */
  private long _timeLastUsed = 0L;

  // Connection parameters used to create the connection
  protected WmConnectionParms	connParms = null;
  
  // tracks the link closed state
  private boolean _linkClosed = false;
  
  private String id;

  //  ////////////////////////////////////////////////////////////////////////////
  //  C O N S T R U C T O R
  //  ////////////////////////////////////////////////////////////////////////////

  /**
   * Constructs a SocketConnection instance
   * @param	conn A <code>com.wm.util.comm.Connection</code> object 
   *		for the socket-based connection
   * @param	cParms The WmConnectionParms object for this connection
   * @see	com.wm.util.comm.Connection
   */
  public SocketConnection(Connection conn, WmConnectionParms cParms)
  {
    this.conn = conn;
    this.connParms = cParms;

    initHandlers();
    // The id is "sock:" plus a fresh UUID. It is copied into the connection args under "id" only
    // when args exist.
    this.id =  new StringBuffer("sock:").append(UUID.generate()).toString();
    Properties args = (connParms != null) ? connParms.getArgs() : null;
    if (args != null) { args.put("id", id); }
    // Registers this object as listener after all fields are set, so linkDown can use conn.
    conn.setLinkListener(this);
  }

  //  ////////////////////////////////////////////////////////////////////////////
  //  M E T H O D S
  //  ////////////////////////////////////////////////////////////////////////////

  /*
   * Method used to decrement the number of pending synchronous requests
   * on this connection.
   *
   *
   */
  private synchronized void decrPendingReqCount()
  {
    // The count is floored at zero, so an unmatched decrement cannot make it negative.
    if (_pendingReqCount > 0)
      _pendingReqCount--;
    // The time is stamped whenever a decrement leaves the count at zero, including when it was
    // already zero.
    if (_pendingReqCount == 0) {
      _timeLastUsed = System.currentTimeMillis();
    }
  }


  /**
   * Disconnects the connection
   */
  public void disconnect()
  {
    _linkClosed = true;
    conn.disconnect();
  }

  /**
   * Get WmConnectionParms for this connection
   */
  public WmConnectionParms getConnectionParms()
  {
    return this.connParms;
  }  

  /**
   * Get the connection ID
   * @return String obj representing the connection ID
   */
  public String getID() {
	  return this.id;
  }

  /**
  * This method returns the number of synchronous requests that are pending
  * on this socket connection.
  */
  public synchronized int getPendingReqCount()
  {
    return _pendingReqCount;
  }

  /*
   * Returns the time in milliseconds since the last time
   * pendingReqCount on this connection was decremented to zero.
   *
   * NOTE: The value returned requires that the client check to see
   * if pendingReqCount is zero before making a decision on whether
   * to close the connection.
   *
   * @return the time in milliseconds since the last time pendingReqCount
   *         on this connection was decremented to zero.
   *
   */
  public long getTimeLastUsed()
  {
    return (System.currentTimeMillis() - _timeLastUsed);
  }


  public void handleLinkError(CommException err)
  {
	 return;
  }

  /*
   * Method used to increment the number of pending synchronous requests
   * on this connection.
   *
   */
  private synchronized void incrPendingReqCount()
  {
    _pendingReqCount++;
  }

  /**
   * Initialize the handlers.
   */
  private void initHandlers()
  {
  }

  /**
   * Check if the connection is closed
   * @return A boolean
   */
  public boolean isConnectionClosed() {
	  return _linkClosed;
  }

  /**
   * A dropped link is marked closed and disconnected. linkReconnect does nothing, so the
   * connection stays closed.
   */
  public void linkDown() {
    JournalLogger.logDebugPlus(4, CONAPI0108, 80,
			"SocketConnection");
    _linkClosed = true;
    conn.disconnect();
  }

  public void linkError(CommException e) {
	  return;
  }
  public void linkReconnect() {
	  return;
  }

  /**
   * Receives an asynchronous reply
   * @param uuid the UUID String obj
   * @return   An IMessage obj containing the message that was received
   * @exception ServiceException in the event of a communication problem
   */
  public IMessage receive(String uuid) throws ServiceException {
    ServiceException	se	= null;

    IMessage	msg	= null;

    try {
      // Uses timeout 0, the same value sendReceive passes.
      msg = conn.waitReply(uuid, 0);
    }
    catch (WmCommException wce) {
	  // Errors that carry server-encoded data are rebuilt from that data, so the caller sees the
	  // remote error details.
	  JournalLogger.logDebugPlus(4, CONAPI0107, 80,
				"SocketConnection", wce.getMessage());

      IData	encodedError	= wce.getEncodedError();
      if (encodedError != null) {
        se		= new ServiceException(Values.use(encodedError));
      }
      else {
        se		= new ServiceException(wce);
      }
      throw se;
    }
    catch (CommException ce) {
      Throwable ex = ce.getWrappedException();
      if (ex != null) {
        StringWriter	sw = new StringWriter();
        PrintWriter	pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String type = ex.getClass().getName();
        String desc = sw.toString();
        se = new ServiceException(ex.getMessage(), type, desc);
      }
      else {
        // Only a message of exactly "connection closed" gets the "Link down, " prefix. The timed
        // receive has no such case.
        if (ce.getMessage().equals("connection closed")) {
          String re = new String("Link down, ");
          se = new ServiceException(re+ce.getMessage(),
                  ce.getClass().getName());
        } else
          se = new ServiceException(ce);
      }
      
      
      throw se;
    }
    catch (Exception e) {
      se	= new ServiceException(e);
      throw se;
    }
    finally {
      // Decrement the number of pending requests on this socket connection
      decrPendingReqCount();
    }
    return msg;
  }


  /**
   * Receives an asynchronous reply.
   * @param uuid     the UUID String obj
   * @param timeout  the long value for the timeout
   * @return         An IData obj containing the data that was received
   * @exception ServiceException in the event of a communication problem
   */
  public IData receive(String uuid, long timeout) throws ServiceException {
    ServiceException	se	= null;

    IData	retData	= null;

    try {
      IMessage	msg	= conn.waitReply(uuid, timeout);
      if (msg != null) {
          // A null reply returns null data rather than throwing.
          retData = msg.getData();
      }
    }
    catch (WmCommException wce) {
	  JournalLogger.logDebugPlus(4, CONAPI0107, 80,
				"SocketConnection", wce.getMessage());

      IData	encodedError	= wce.getEncodedError();
      if (encodedError != null) {
        se		= new ServiceException(Values.use(encodedError));
      }
      else {
        se		= new ServiceException(wce);
      }
      throw se;
    }
    catch (CommException ce) {
      Throwable ex = ce.getWrappedException();
      if (ex != null) {
        StringWriter	sw = new StringWriter();
        PrintWriter	pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String type = ex.getClass().getName();
        String desc = sw.toString();
        se = new ServiceException(ex.getMessage(), type, desc);
      }
      else {
        se = new ServiceException(ce);
      }
      throw se;
    }
    catch (Exception e) {
      se	= new ServiceException(e);
      throw se;
    }
    finally {
      // Decrement the number of pending requests on this socket connection
      decrPendingReqCount();
    }
    return retData;
  }

  public void registerMessageHandler(String messageClass, 
  				     IMessageHandler handler) {
    conn.registerMessageHandler(messageClass, handler);
  }


  /**
   * Sends an asynchronous request.  The reply is fetched with
   * receive using the returned UUID.
   * @param	serviceName the service name
   * @param	prop    the Properties obj to remote 'args'
   * @param	data    the IData obj value
   * @return uuid the UUID String obj
   * @exception ServiceException in the event of comm problems
   */
  public String send(String serviceName, Properties prop, IData data)
	throws ServiceException 
  {
    ServiceException	se		= null;

    // Increment the number of pending requests on this connection
    incrPendingReqCount();

    try {
        return conn.send(serviceName, prop, data);
    }
    catch (CommException ce) {
      Throwable		t		 = null;
        // decr pendingReqCount                                                  
        decrPendingReqCount();
        t = ce.getWrappedException();
        if (t != null) {
            String	type = null;
            String	desc = null;
            StringWriter	sw = new StringWriter();
            PrintWriter	pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            type = t.getClass().getName();
            desc = sw.toString();
            se = new ServiceException(t.getMessage(), type, desc);
        } else {
            se = new ServiceException(ce);
        }
        throw se;
    }
    catch (Exception e) {
        // decr pendingReqCount                                                  
        decrPendingReqCount();
        se = new ServiceException(e);
        throw se;
    }
  }

  /**
   * Sends an asynchronous request that will not get a response.
   * @param	serviceName the service name
   * @param	prop    the Properties obj to remote 'args' for the send
   * @param	data    the IData obj value to be sent
   * @exception ServiceException in the event of comm problems
   */
  public void sendOnly(String serviceName, Properties prop, IData data)
	throws ServiceException
  {
    ServiceException	se	= null;

    try {
      // A fresh uuid is used and not returned, because no reply is awaited. The pending count is
      // left untouched.
      String uuid = UUID.generate();
      conn.send(uuid, serviceName, prop, data);
    }
    catch (CommException ce) {
      Throwable		t		 = null;
        t = ce.getWrappedException();
        if (t != null) {
            String	type = null;
            String	desc = null;
            StringWriter	sw = new StringWriter();
            PrintWriter	pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            type = t.getClass().getName();
            desc = sw.toString();
            se = new ServiceException(t.getMessage(), type, desc);
        } else {
            se = new ServiceException(ce);
        }
        throw se;
    }
    catch (Exception e) {
        se = new ServiceException(e);
        throw se;
    }
  }
  
  /**
   * Sends a synchronous request.
   * @param	serviceName the service name
   * @param	prop    the Properties obj to remote 'args' for the send
   * @param	data    the IData obj value to be sent
   * @return IData obj that represents the synchronous reply
   * @exception ServiceException in the event of comm problems
   */
  public IData sendReceive(String serviceName, Properties prop, IData data)
       throws ServiceException {
    // The uuid from send is passed to receive with timeout 0. The count rises in send and falls in
    // receive.
    return receive(send(serviceName, prop, data), 0);
  }


  public void setDefaultHandler(IMessageHandler defaultMessageHandler) {
    conn.setDefaultHandler(defaultMessageHandler);
  }

  /**
   * Set the LinkListener
   * @param cl an ILinkListener obj
   */
  public void setLinkListener(ILinkListener cl) {
    conn.setLinkListener(cl);
  }

  /**
   * Set the link to ready
   */
  public void setLinkReady()
  {
    conn.setLinkReady();
  }
  
  public String toString()
  {
    return new StringBuffer("SocketConnection:").append(conn).toString();
  }

  public void unRegisterMessageHandler(String messageClass) {
    // Unregistering is done by registering a null handler.
    conn.registerMessageHandler(messageClass, null);
  }
}
