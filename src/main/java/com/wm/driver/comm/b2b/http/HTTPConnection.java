package com.wm.driver.comm.b2b.http;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmCommException;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.UUID;
import com.wm.util.Values;
import com.wm.util.comm.Connection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Wraps a Connection and turns every failure from it into a ServiceException.
 */
public class HTTPConnection implements WmConnection {
    static final boolean log = false;

    /** The communications link that we're wrapping * */
    protected Connection conn;

    /** parms that we are queried with to get information back */
    protected WmConnectionParms connParms;

    private String id;

    /**
     * Constructor that takes the given communications link <code>conn</code>
     * and creates a wrapper for it.
     */
    public HTTPConnection(Connection conn, WmConnectionParms cParms) {
        this.conn = conn;
        this.connParms = cParms;
        // The id is "http:" followed by a freshly generated UUID, so each wrapper gets its own.
        this.id = new StringBuffer("http:").append(UUID.generate()).toString();
        // store the connection id in the link arguments
        Properties args = connParms != null ? connParms.getArgs() : null;
        // The id is recorded only when parms and their argument Properties both exist.
        if (args != null) {
            args.put("id", id);
        }
    }

    /**
     * Drops the communications connection no matter what.
     */
    public void disconnect() {
        conn.disconnect();
    }

    /**
     * Returns parameters on this connection.
     */
    public WmConnectionParms getConnectionParms() {
        return connParms;
    }

    /**
     * HTTP Clients do not have a persistent connection, so link errors are
     * ignored.
     */
    public void handleLinkError(CommException err) {
        // no link errors with HTTP clients...
    }

    /**
     * Pass thru to get the same type of result.
     * 
     * @throws ServiceException
     */
    public IData receive(String uuid, long wait) throws ServiceException {
        ServiceException se = null;
        try {
            // A null reply yields a null result instead of an exception.
            IMessage msg = conn.waitReply(uuid, wait);
            IData retData = null;
            if (msg != null)
                retData = msg.getData();
            return retData;
        } catch (WmCommException wmce) {
            // This catch must stay ahead of the CommException catch, because WmCommException is a
            // CommException. An encoded error is rebuilt as a ServiceException from that IData so
            // its details survive; otherwise the exception itself is wrapped.
            IData encodedError = wmce.getEncodedError();
            if (encodedError != null) {
                se = new ServiceException(Values.use(encodedError));
            } else
                se = new ServiceException(wmce);
            throw se;
        } catch (CommException ce) {
            // The wrapped cause is reported with its message, class name and stack trace text, so
            // the caller sees the root failure rather than the wrapper.
            Throwable t = ce.getWrappedException();
            if (t != null) {
                // build the ServiceException from the wrapped exception
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                se = new ServiceException(t.getMessage(), t.getMessage(), t.getClass().getName(), sw.toString(), null);
            } else
                se = new ServiceException(ce);
            throw se;
        } catch (Exception e) {
            se = new ServiceException(e);
            throw se;
        }
    }

    public void registerMessageHandler(String cmd, IMessageHandler handler) {
        conn.registerMessageHandler(cmd, handler);
    }

    /**
     * Pass thru to get the same type of result.
     * 
     * @throws ServiceException
     */
    public String send(String cmd, Properties prop, IData data) throws ServiceException {
        ServiceException se = null;
        try {
            // The returned string is what sendReceive passes to receive to pick up the reply.
            return conn.send(cmd, prop, data);
        } catch (CommException ce) {
            Throwable t = ce.getWrappedException();
            if (t != null) {
                // build the ServiceException from the wrapped exception
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                se = new ServiceException(t.getMessage(), t.getMessage(), t.getClass().getName(), sw.toString(), null);
            } else
                se = new ServiceException(ce);
            throw se;
        } catch (Exception e) {
            se = new ServiceException(e);
            throw se;
        }
    }

    public void sendOnly(String cmd, Properties prop, IData data) throws ServiceException {
        ServiceException se = null;
        try {
            // no reply is awaited for this message
            String uuid = UUID.generate();
            conn.send(uuid, cmd, prop, data);
        } catch (CommException ce) {
            Throwable t = ce.getWrappedException();
            if (t != null) {
                // build the ServiceException from the wrapped exception
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                se = new ServiceException(t.getMessage(), t.getMessage(), t.getClass().getName(), sw.toString(), null);
            } else
                se = new ServiceException(ce);
            throw se;
        } catch (Exception e) {
            se = new ServiceException(e);
            throw se;
        }
    }

    public IData sendReceive(String cmd, Properties prop, IData data) throws ServiceException {
        // The reply is looked up with the id returned by send.
        return receive(send(cmd, prop, data), 0L);
    }

    public void setDefaultHandler(IMessageHandler handler) {
        conn.setDefaultHandler(handler);
    }

    public void setLinkListener(ILinkListener cl) {
        conn.setLinkListener(cl);
    }

    public void setLinkReady() {
        conn.setLinkReady();
    }

    public String toString() {
        return new StringBuffer("HTTPConnection:").append(conn).toString();
    }

    public void unRegisterMessageHandler(String cmd) {
        // Removal is done by registering a null handler under the command.
        conn.registerMessageHandler(cmd, null);
    }

}
