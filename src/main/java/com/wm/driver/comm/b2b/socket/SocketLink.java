/*
 * Wraps one TCP socket, plain or from a secure socket provider loaded once by the static
 * initializer, as a link that exchanges IData messages through binary coders. The client
 * constructor parses "host:port" from the link URL and opens the socket. The server constructor
 * takes a socket that is already open. Both go through setup, which derives credentials, wraps the
 * streams and creates the coders, so setup must finish before send or receive. send(uuid, ...)
 * builds a header from caller properties, falling back to the link's own credentials, and encodes
 * the message. receive decodes one message; on I/O failure, either direction calls linkDown on the
 * registered listener.
 */
package com.wm.driver.comm.b2b.socket;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmLink;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.driver.comm.b2b.WmSecurityContext;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.IMessage;
import com.wm.net.SocketProviderIf;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.UUID;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.comm.LinkParameters;

import iaik.security.ssl.KeyAndCert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

// WmLink implementation that wraps socket-based link.
public class SocketLink implements WmLink {
    
	//Secure Socket Support
	static Object cRandomGenerator = null;
	/**
	 * Shared by every link in the process. It stays null if loading fails, and a secure client
	 * constructor then fails at newSocket with a NullPointerException, wrapped in CommException.
	 */
	static SocketProviderIf gSecureSocketProvider = null;
	static String cSecureSocketClass = null;
	
    // ---- Messages ----

	public final static int CONAPI0100 = 100;
	public final static int CONAPI0101 = 101;
	public final static int CONAPI0102 = 102;
	public final static int CONAPI0103 = 103;
    public final static int CONAPI0104 = 104;
    public final static int CONAPI0105 = 105;
    public final static int CONAPI0106 = 106;

	// Link states
    public final static int AVAIL  = 1;
    public final static int INUSE  = 2;
    public final static int CLOSED = 3;

    static {
    	//first check to see if system is ready to support secure socket
		try {
			if (cSecureSocketClass == null)
				cSecureSocketClass =  Config.getProperty("com.wm.ext.iaik.IaikSecureSocket", "watt.net.socketProvider");	
				Class provider = Class.forName(cSecureSocketClass);
			 	gSecureSocketProvider = (SocketProviderIf) provider.newInstance();
			 	gSecureSocketProvider.setup();
			 	//Get a random generator for the transport
			 	if (cRandomGenerator == null) {
				 	// The generator is created at most once per class load and is kept in a static
				 	// field.
				 	cRandomGenerator = gSecureSocketProvider.newRandomGenerator();
			 	}
		} catch (ClassNotFoundException ce) {
			// Loading failures are logged but not rethrown, so the class still initializes and
			// plain sockets keep working.
			JournalLogger.logDebug(CONAPI0100, 80, ce);
			ce.printStackTrace();
		} catch (Exception e) {
    		JournalLogger.logDebug(CONAPI0100, 80, e);
    	}
    }

    public static final boolean log = false;

    // State

    private String id;
    protected Socket socket;
    protected BufferedOutputStream out;
    protected BufferedInputStream in;
    protected LinkParameters linkParms;
    protected ILinkListener linkListener;
    protected String basicAuth;
    protected KeyAndCert sslCredentials;
    protected boolean isSecure;
    protected int port;
    protected String host;

    protected long lastUsed = 0;
    /**
     * Only disconnect changes this here, setting it to CLOSED, which turns later disconnect calls
     * into no-ops.
     */
    protected int state = AVAIL;

    protected IDataBinCoder inBinCoder = null;
    protected IDataBinCoder outBinCoder = null;

    // ---- Lifecyle Operations ----

    /**
     *
     * Construct a new client-side socket link.
     *
     * @param lp
     *                The link parameters.
     */
    public SocketLink(LinkParameters lp) throws CommException {
        linkParms = lp;
    	try {
            // parseLink must run first because it sets the host and port fields used to open the
            // socket below.
            parseLink(lp.getURL());
            String secParm = lp.getArg("secure", "false");
            // Any value other than "true", in any letter case, gives a plain socket.
            isSecure = "true".equalsIgnoreCase(secParm);
            if (isSecure) {
            	Socket sslSocket = gSecureSocketProvider.newSocket(host,port);
            	//Set socket to enforce no timeout
				sslSocket.setSoTimeout(0);
            	setup(sslSocket, lp);
            }else {
            	setup(new Socket(host, port), lp);
            }
        } catch (Exception e) {
            throw new CommException(e);
        }
    }

    /**
     *
     * Construct a new server-side socket link.
     *
     * @param s
     *                An open socket.
     * @param lp
     *                The link parameters.
     */
    public SocketLink(Socket s, LinkParameters lp) throws CommException {
    	// No URL is parsed here, so host, port and isSecure keep their defaults of null, 0 and
    	// false.
    	setup(s, lp);
    }

    protected void createCoders() {
        inBinCoder = new IDataBinCoder();
        outBinCoder = new IDataBinCoder();
    }

    protected IData createHeader(Properties p) {
        IData hdr = IDataFactory.create();
        IDataCursor cr = hdr.getCursor();

        cr.insertAfter("Session", "false");

        String basicCredentials = (String)p.get("Authorization");
        basicCredentials = basicCredentials != null ?
                basicCredentials : basicAuth;

        // An Authorization entry in the properties overrides the link's basicAuth value.
        cr.insertAfter("Authorization", basicCredentials);

        X509Certificate[] secCredentials =
            (X509Certificate[])p.get("SSL-Authorization");
        // A chain passed in the properties wins; otherwise the link's own SSL credentials supply
        // the chain, if it has any.
        secCredentials =
            secCredentials == null && sslCredentials != null ?
                sslCredentials.getCertificateChain() : secCredentials;

        if (secCredentials != null) {
            Vector serializableCerts =
                WmMessage.createSerializableCertificates(secCredentials);
            // The header gets SSL-Authorization only when the certificates could be converted to a
            // serializable form.
            if (serializableCerts != null) {
                cr.insertAfter("SSL-Authorization", serializableCerts);
            }
        }

        String msgType = (String)p.get("MessageType");
        msgType = msgType != null ? msgType :
            String.valueOf(3);

        cr.insertAfter("MessageType", msgType);
        // The chosen value, "3" when absent, is written back into the caller's properties so
        // send(uuid, ...) parses the same type.
        p.put("MessageType", msgType);

        String contentType = (String)p.get("Content-Type");

        // Falls back to the output coder's content type, so createCoders must already have run.
        cr.insertAfter("Content-Type", contentType == null ?
            outBinCoder.getContentType() : contentType);
        cr.insertAfter("Cookie", p.get("Cookie"));
        cr.insertAfter("Accept-Language",p.get("Accept-Language"));
        String requireClientCert = (String)p.get("$clientAuth");

        if (requireClientCert != null)
        	cr.insertAfter("$clientAuth",requireClientCert);
      
        	// This is added whether or not $clientAuth is present.
        	cr.insertAfter("ProtocolProps", p.get("ProtocolProps"));
        
        
        cr.destroy();

        return hdr;
    }


    public synchronized void disconnect() {
        // If close throws, state stays unchanged and a later call tries again.
        if (state != CLOSED) {
            try {
                socket.close();
                state = CLOSED;
                JournalLogger.logDebugPlus(5, CONAPI0104,
                    80, "SocketLink", linkParms.getURL());
            } catch (Exception e) {
                /* ignore */
            }
        }
    }

    public ILinkParameters getLinkInfo() {
        return linkParms;
    }

    public Socket getSocket() {
        return socket;
    }


    private String nextUUID() {
        String uuid = null;

        // The lock is static, so UUID generation is serialized across every link instance.
        synchronized (idlock) {
            uuid = UUID.generate();
        }

        return uuid;
    }

    static private Object idlock = new Object();

    protected void parseLink(String url) throws MalformedURLException {
        // Example: "localhost:5555" has 2 tokens, so count is 0, host becomes "localhost" and port
        // 5555. "5555" alone gives count -1 and throws. Tokens after the second are ignored.
        StringTokenizer st = new StringTokenizer(url, ":");
        int count = st.countTokens() - 2;
        if (count < 0) {
            throw new MalformedURLException("not enough fields");
        }
        host = st.nextToken();
        String portStr = st.nextToken();
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new MalformedURLException("incorrect port number");
        }
    }

    // ---- Data Operations ----

    /*
     * @see com.wm.driver.comm.b2b.WmLink
     */
    public IMessage receive(boolean poll) throws CommException {
    	WmMessage	result = null;

        try {
            // In poll mode, returns null at once when no bytes are buffered. Otherwise decode
            // blocks until a message arrives.
            if (poll && in.available() == 0) {
                return null;
            }

            // Locking the coder keeps concurrent receivers from interleaving reads of one message.
            synchronized (inBinCoder) {
                IData returnData = inBinCoder.decode(in);

                /* Decoder will return null on error */
                if (returnData == null) {
                    throw new Exception( "Transport Error: " +
                        "Unable to connect, incompatible remote endpoint");
                }

                /*
                 * Create a WmMessage from the incoming message
                */

                result = WmMessage.createMessage(returnData);
            }

            // Errors raised here are caught by the Throwable clause below and wrapped; they do not
            // notify the listener.
            WmMessage.checkForError(result);
            // return without error
            return result;
        } catch (IOException ioe) {
            JournalLogger.logDebugPlus(3, CONAPI0103,
                80, "SocketLink", ioe.getMessage());
            if (linkListener != null) {
                // The listener is notified under this link's monitor, the same lock held by
                // disconnect and send(uuid, ...).
                synchronized(this) {
                    linkListener.linkDown();
                }
            }
            // fillInStackTrace replaces the IOException's trace with the current one before
            // wrapping.
            throw new CommException(ioe.fillInStackTrace());
        } catch (Throwable ie) {
            JournalLogger.logDebugPlus(3, CONAPI0103,
                80, "SocketLink", ie.getMessage());
            throw new CommException(ie);
        }
    }

    public void send(WmMessage msg) throws CommException {
        try {
            synchronized (outBinCoder) {
                // Locking the output coder keeps concurrent senders from interleaving the encoded
                // bytes of two messages.
                outBinCoder.encode(out, msg.getIData());
            }
        } catch (IOException ioe) {
            JournalLogger.logDebug(CONAPI0106,
                80, "SocketLink", ioe.getMessage());
            if (linkListener != null) {
                synchronized(this) {
                    linkListener.linkDown();
                }
            }
            throw new CommException(ioe.fillInStackTrace());
        } catch (Throwable e) {
            // Non-I/O failures are wrapped without calling linkDown.
            throw new CommException(e.fillInStackTrace());
        }
    }

    public synchronized void send(String uuid, String cmd,
                Properties p, IData data)
        throws CommException {

        // A null properties object is treated as empty, so every header default applies.
        p = p == null ? new Properties() : p;
        IData hdr = createHeader(p);
        int msgType = 3;
        try {
            // createHeader has already stored MessageType, so parsing fails only for a non-numeric
            // caller value, leaving 3.
            msgType = Integer.parseInt((String)p.get("MessageType"));
        } catch (Exception e) { /** null ok */ }

        WmMessage requestMsg = WmMessage.createMessage(uuid, cmd,
            hdr, data, msgType, p);

        send(requestMsg);
    }

    protected void setEndPointInfo(IData endPointData) {
        Properties props = new Properties();

        String remoteEndPoint = new StringBuffer(
            String.valueOf(socket.getInetAddress().getHostAddress())).append(":").
            append(socket.getPort()).toString();

        props.put("id", id);
        props.put("secure", String.valueOf(isSecure));

        // Replaces the link parameters, including any security context they carried, with new ones
        // built from the remote address and these properties.
        linkParms = new LinkParameters(remoteEndPoint, null, props);
    }

    public void setLinkListener(ILinkListener cl) {
        linkListener = cl;
    }

    protected void setup(Socket s, LinkParameters lp) throws CommException {
        try {
            linkParms = lp;

            WmSecurityContext ctx = (WmSecurityContext)linkParms.getSecurityContext();

            if (ctx != null) {
                String user = ctx.getUser();
                String pass = ctx.getPassword();

                // An empty or null user clears basicAuth. A null password encodes "user:". User
                // "a" with password "b" encodes "a:b".
                if (user != null && user.length() > 0) {
                    basicAuth = pass != null ? Base64.encode(
                        Strings.cat(user, ":", pass)) :
                        Base64.encode(Strings.cat(user, ":"));
                } else {
                    basicAuth = null;
                }

                try {
                    // If reading the SSL credentials fails, sslCredentials keeps its previous
                    // value.
                    sslCredentials = (KeyAndCert)ctx.getSSLCredentials();
                } catch (Exception e) {
                    /* ignore */
                }
            }

            socket = s;	
            // Passing false leaves Nagle's algorithm enabled, so small writes may be coalesced.
            socket.setTcpNoDelay (false);

            in = new BufferedInputStream(socket.getInputStream ());
            out = new BufferedOutputStream(socket.getOutputStream());

            // The coders are created only after the streams exist; send, receive and createHeader
            // all depend on them.
            createCoders();

            JournalLogger.logDebugPlus(2, CONAPI0101,
                80, "SocketLink", linkParms.getURL());
        } catch (Exception e) {
            // Any setup failure is logged and then rethrown as CommException, so the constructor
            // fails.
            JournalLogger.logDebugPlus(2, CONAPI0102,
                80, "SocketLink", e.getMessage());
            throw new CommException(e);
        }
    }

    public String toString() {
        // String.valueOf renders an unset id as "null" instead of throwing.
        return new StringBuffer(String.valueOf(id)).append(": ").
            append(socket.getInetAddress()).append(" -> ").
            append(socket.getLocalPort()).toString();
    }
}
