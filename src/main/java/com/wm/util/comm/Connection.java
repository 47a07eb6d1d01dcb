package com.wm.util.comm;

import com.wm.data.IData;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.UUID;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The message engine over one link. Requests go out through the link; once the link is ready a
 * thread takes every message that arrives and routes it: a reply whose id a caller waits for goes
 * to that caller, any other message to the handler registered for its command, else to the
 * default handler. The link's down, error and reconnect notices are passed to the listener.
 */
public class Connection implements ILinkListener
{
  protected ILink link;

  /** ids of the requests whose replies are waited for -> Reply */
  private Hashtable pending = new Hashtable();

  /** command -> IMessageHandler */
  private Hashtable handlers = new Hashtable();

  private IMessageHandler defaultHandler;
  private ILinkListener listener;
  private Thread pump;
  private volatile boolean closed;

  /** A request waited for, and its reply once it came. */
  static class Reply
  {
    IMessage msg;
    CommException failure;
  }

  public Connection(ILink link)
  {
    this.link = link;
    link.setLinkListener(this);
  }

  /**
   * Sends a request whose reply is fetched with waitReply, and returns its id.
   */
  public String send(String cmd, Properties props, IData data) throws CommException
  {
    String uuid = UUID.generate();
    // registered before sending, so a quick reply finds its caller
    pending.put(uuid, new Reply());
    try {
      send(uuid, cmd, props, data);
    }
    catch (CommException e) {
      pending.remove(uuid);
      throw e;
    }
    return uuid;
  }

  /**
   * Sends a message under the given id. Unless the id came from send(cmd, props, data), nobody
   * waits for its reply, which then goes to the handlers.
   */
  public void send(String uuid, String cmd, Properties props, IData data) throws CommException
  {
    if (closed)
      throw new CommException("connection closed");
    link.send(uuid, cmd, props, data);
  }

  /**
   * Waits up to timeout ms (0: no limit) for the reply to the request with this id. Returns null
   * when the time runs out; throws the error the reply reports, or a CommException when the link
   * closes first.
   */
  public IMessage waitReply(String uuid, long timeout) throws CommException
  {
    Reply reply = (Reply)pending.get(uuid);
    if (reply == null)
      throw new CommException("No request pending with id " + uuid);
    long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
    try {
      synchronized (reply) {
        while (reply.msg == null && reply.failure == null) {
          long wait = 0;
          if (end > 0) {
            wait = end - System.currentTimeMillis();
            if (wait <= 0)
              return null;
          }
          try {
            reply.wait(wait);
          }
          catch (InterruptedException e) {
            throw new CommException(e);
          }
        }
      }
    }
    finally {
      pending.remove(uuid);
    }
    if (reply.failure != null)
      throw reply.failure;
    CommException err = reply.msg.getError();
    if (err != null)
      throw err;
    return reply.msg;
  }

  /**
   * Handler for the messages of this command that nobody waits for; null removes it.
   */
  public void registerMessageHandler(String cmd, IMessageHandler handler)
  {
    if (handler == null)
      handlers.remove(cmd);
    else
      handlers.put(cmd, handler);
  }

  public void setDefaultHandler(IMessageHandler handler)
  {
    defaultHandler = handler;
  }

  public void setLinkListener(ILinkListener l)
  {
    listener = l;
  }

  /**
   * Starts taking the messages that arrive on the link.
   */
  public synchronized void setLinkReady()
  {
    if (pump != null || closed)
      return;
    pump = new Thread(new Runnable() {
      public void run()
      {
        pumpMessages();
      }
    }, "Connection:" + link);
    pump.setDaemon(true);
    pump.start();
  }

  /**
   * Closes the link; the callers still waiting get a CommException.
   */
  public void disconnect()
  {
    synchronized (this) {
      if (closed)
        return;
      closed = true;
    }
    link.disconnect();
    if (pump != null && pump != Thread.currentThread())
      pump.interrupt();
    failPending(new CommException("connection closed"));
  }

  void pumpMessages()
  {
    while (!closed) {
      IMessage msg;
      try {
        msg = link.receive(false);
      }
      catch (CommException e) {
        if (!closed) {
          // the link is lost: no reply can come any more
          closed = true;
          link.disconnect();
          linkError(e);
          failPending(new CommException("connection closed"));
        }
        return;
      }
      if (msg != null)
        route(msg);
    }
  }

  void route(IMessage msg)
  {
    String uuid = msg.getUUID();
    Reply reply = uuid != null ? (Reply)pending.get(uuid) : null;
    if (reply != null) {
      synchronized (reply) {
        reply.msg = msg;
        reply.notifyAll();
      }
      return;
    }
    String cmd = msg.getCommand();
    IMessageHandler handler = cmd != null ? (IMessageHandler)handlers.get(cmd) : null;
    if (handler == null)
      handler = defaultHandler;
    if (handler == null)
      return;
    try {
      handler.handleMessage(link, msg);
    }
    catch (RuntimeException e) {
      linkError(new CommException(e));
    }
  }

  private void failPending(CommException e)
  {
    for (Enumeration en = pending.elements(); en.hasMoreElements();) {
      Reply reply = (Reply)en.nextElement();
      synchronized (reply) {
        if (reply.msg == null) {
          reply.failure = e;
          reply.notifyAll();
        }
      }
    }
  }

  // ---- ILinkListener: the link's notices go on to this connection's listener ----

  public void linkDown()
  {
    ILinkListener l = listener;
    if (l != null)
      l.linkDown();
  }

  public void linkError(CommException e)
  {
    ILinkListener l = listener;
    if (l != null)
      l.linkError(e);
  }

  public void linkReconnect()
  {
    ILinkListener l = listener;
    if (l != null)
      l.linkReconnect();
  }

  public String toString()
  {
    return String.valueOf(link);
  }
}
