package com.wm.driver.comm.b2b.socket;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkServer;
import com.wm.util.comm.LinkParameters;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * This is a wrapper of java.net.ServerSocket.that implements
 * the ILinkServer interface
 *
 */
public class SocketLinkServer implements ILinkServer {

    public static final String BACKLOG_PROP = "SOCKET.BACKLOG";
    public static final String TIMEOUT_PROP = "SOCKET.TIMEOUT";

    boolean done;
    ServerSocket server;


    // ---- SocketLinkServer c(dtors) ----

    /**
     *
     * Construct a new Socket connection server.
     *
     * @param lp The link parameters; the URL is 'port' or host:port.
     *
     */
    public SocketLinkServer(LinkParameters lp)
        throws CommException {

        StringTokenizer st = new StringTokenizer(lp.getURL(), ":");

        String host = null;
        if (st.countTokens() > 1) {
            host = st.nextToken();
        } else {
            host = null;
        }

        String portStr = st.nextToken();
        int port = Integer.parseInt(portStr);
        String s = lp.getArg(BACKLOG_PROP, "200");
        int backlog = Integer.parseInt(s);

        setup(host, port, backlog);
    }

    // ---- implementation of ILinkServer ----

    public ILink accept(long timeout) throws CommException {

        if (done) {
            throw new CommException("ConnectionServer closed");
        }

        if (timeout < 0) {
            timeout = 1;
        }

        try {
            server.setSoTimeout((int)timeout);
            Socket conn = server.accept();

            // build wrapper
            LinkParameters lp =
                new LinkParameters(new StringBuffer(                   
                	String.valueOf(conn.getInetAddress().getHostAddress())).append(":").
                	append(conn.getPort()).toString());

            return new SocketLink(conn, lp);

        } catch (IOException e) {
            throw (CommException)new CommException(e.getMessage()).fillInStackTrace();
        }
    }

    public void close() {
        try {
            if (!done) {
                server.close();
                done = true;
            }
        } catch (IOException e) {
            // ignore
        }
    }

    // ---- private c(tor) support ----

    /**
     *
     * Create the plain server socket.
     *
     * @param local if specified, specifies the local interface to bind to
     * @param port the port to bind to.
     * @param backlog the accept backlog.
     *
     */
    private void setup(String local, int port, int backlog)
        throws CommException {

        try {
            if (local != null) {
                server = new ServerSocket(port, backlog,
                    InetAddress.getByName(local));
            } else {
                server = new ServerSocket(port, backlog);
            }
        } catch (IOException e) {
            throw (CommException)new CommException(e.getMessage()).fillInStackTrace();
        }

        done = false;
    }

    public String toString() {
        return new StringBuffer("SocketLinkServer:").
            append(server.toString()).toString();
    }
}
