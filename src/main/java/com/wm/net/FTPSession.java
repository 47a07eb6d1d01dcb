package com.wm.net;

import com.wm.net.resources.FtpExceptionBundle;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.StringMatcher;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *
 * <br>
 * A class for maintaining the session information required to manage an FTP
 * session. The class contains all FTP specific protocol. A calling
 * routine would create a FTPSession instance for a specific remote server and
 * then perform multiple FTP commands on one FTPSession instance. This enables
 * efficient use of the TCP/IP connections required to establish an
 * FTP session. A new connection must be established again before any requests
 * to the remote server once the session has been closed.<br>
 * <br>
 *
 *
 */
public final class FTPSession {

    // Journal message IDs
    public static final int NETSVC0020 = 20;
    public static final int NETSVC0021 = 21;
    public static final int NETSVC0022 = 22;
    public static final int NETSVC0023 = 23;
    public static final int NETSVC0024 = 24;
    public static final int NETSVC0025 = 25;
    public static final int NETSVC0026 = 26;

    /**
     * Encoding for incoming and outgoing data.
     */
    public String encoding = null;

    String sessionname;
    /**
     * The message returned by the FTP server to an FTP session including the
     * FTP completion code.
     */
    String message = null;

    /**
     * The name of the FTP hostname to connect to.
     */
    public String hostName = null;
    /**
     * The port number on the FTP hostname that is allowing FTP connections.
     */
    public int port = 0;
    /**
     * The proxy type parsed from the watt.net.ftpProxyType property; 0 means no
     * proxy processing.
     */
    static int type = 0;
    /**
     * The user id used for authenticating with the FTP server.
     */
    public String userName = null;
    /**
     * The password used for authenticating with the FTP server.
     */
    public String password = null;
    String[] Cmd = null;
    /**
     * The flag to control any actions that require a socket connection to a FTP
     * server.
     */
    boolean connected = false;
    /**
     * The flag to control any actions that require a open FTP session on the FTP
     * server.
     */
    boolean signon = false;
    /**
     * The <code>Socket</code> instance used to communicate over the TCP/IP
     * connection to the FTP server.
     */
    Socket sock = null;
    /**
     * The <code>PrintWriter</code> instance used to output FTP commands and data
     * to the FTP server.
     */
    PrintWriter ftpOut;
    /**
     * The <code>BufferedReader</code> instance used to input FTP information
     * from the FTP server.
     */
    BufferedReader ftpIn;
    /**
     * Object container for any FTP data to be sent to the FTP server based on
     * the FTP command being executed. It can be a byte array, a String or a
     * <code>java.io.InputStream</code> instance.
     */
    Object usrData = null;
    /**
     * Data received from the FTP Server for the FTP command being executed.
     */
    byte[] rcvData = null;
    /**
     * 'A' converts line endings on upload, and any other value sends bytes unchanged. It is set
     * from TYPE commands in ftpCmd.
     */
    char mode = 'A';
    /**
     * Log of all FTP Commands and responses from the FTP Server
     */
    StringBuffer log;

    String filename;

    /**
     * The return code from the FTP Server
     */
    int rc = 0;
    /**
     * The local port used for the active mode data connection.
     */
    int dataport = 0;
    /**
    * default proxy port
    */
    int defaultProxyPort = 21;
    /**
     * Client mode either passive or active.
     */
    public boolean activemode = true;
    /**
     * Server socket for data transfer
     */
    ServerSocket ssock = null;
    /**
     * Client socket for data transfer
     */
    Socket sk = null;
    /**
     * local file name for data transfer
     */
    String localfile;
    /**
     * Socket connection Read timeout
     *
     */
    int gTimeout = 0;

    /**
     * Set by abort() after a read timeout, and cleared when ftpCmd sends anything other than ABOR.
     */
    boolean aborted = false;

    String lastCmd;

    /**
     * Holds -1 until login() has finished once.
     */
    int loginReturnCode = -1;
    String loginReturnMsg = null;
    String loginLogMsg = null;

    protected static String proxyHost;
    protected static String proxyPort;
    protected static String proxyUser;
    protected static String proxyPass;
    protected static String proxyType;
    protected static boolean usingProxy = false;
    private static String lastSkipList = null;
    private static Hashtable noProxyHosts = new Hashtable();
    private static Hashtable noProxyWildcardHosts = new Hashtable();

    static {
        // Keeps localhost exempt before the skip list is first read.
        noProxyHosts.put("localhost", "localhost");
    }

    public FTPSession(String serverhost, int serverport, String username, String passwd, int dport, boolean active, int timeout)
            throws ftpCException, IOException {
        this(serverhost, serverport, username, passwd, dport, active, timeout, null);
    }


    /**
     * Class constuctor. Creates a FTP session object used to manage all
     * operations with the FTP server for one session.
     *
     * @param serverhost
     *            Host name of the FTP server.
     * @param serverport
     *            Port number used by the FTP server.
     * @param username
     *            The user id used for authenticating with this FTP server.
     * @param passwd
     *            The password used for authenticating with this FTP server.
     * @param dport
     *            Port number used for sending/receiving data.
     * @param active
     *            Active mode connection.
     * @param timeout
     *            Socket read timeout value for data connection.
     * @param enc
     *            The encoding to use when sending/receiving text data.
     * @throws ftpCException
     *             Thrown when any FTP errors occur
     * @throws IOException
     *             Thrown when any IO errors occur
     */
    public FTPSession(String serverhost, int serverport, String username, String passwd, int dport, boolean active, int timeout, String enc)
            throws ftpCException, IOException {
        hostName = serverhost;
        port = serverport;
        userName = username;
        password = passwd;
        dataport = dport;
        activemode = active;
        encoding = com.wm.util.EncodingNames.getJavaName(enc);
        gTimeout = timeout;
        log = new StringBuffer(1024);
        // Proxy settings live in static fields and are reread by every constructor, so they apply
        // to every session in the JVM. Port, user, password and type are reread only when a proxy
        // host is set.
        proxyHost = System.getProperty("watt.net.ftpProxyHost");
        if (proxyHost != null) {
            proxyHost = proxyHost.trim();
        }
        if (proxyHost != null && proxyHost.length() > 0) {
            proxyPort = System.getProperty("watt.net.ftpProxyPort");
            proxyUser = System.getProperty("watt.net.ftpProxyUser");
            proxyPass = System.getProperty("watt.net.ftpProxyPass");
            proxyType = System.getProperty("watt.net.ftpProxyType");
            if (proxyPort != null) {
                proxyPort = proxyPort.trim();
            }
            if (proxyUser != null) {
                proxyUser = proxyUser.trim();
            }
            if (proxyPass != null) {
                proxyPass = proxyPass.trim();
            }
            if (proxyType != null) {
                proxyType = proxyType.trim();
            }
        }
        // setPersonality overwrites the static usingProxy, which connect() reads to choose between
        // the proxy and a direct socket.
        setPersonality(hostName);
        if (!usingProxy) {
            // Construction connects and signs on immediately, so any failure surfaces from the
            // constructor.
            login();
        } else {
            proxyLogin();
        }
    }

    /**
     * This method sends a FTP request to the remote FTP server. This request
     * consists of the FTP command followed either by a remote filename or a
     * relative filename combined with the current working FTP directory.
     * Execution times for this method will vary based on network traffic between
     * the FTP client and FTP server and the IO performance of the FTP server
     * reading and writing files.
     *
     * @param cmd
     *            Command to execute.
     * @param parm1
     *            File or Directory name.
     * @param parm2
     *            File name.
     * @return true on success, otherwise false.
     * @throws ftpCException
     *             If a FTP error occurs.
     * @throws IOException
     *             If a Sockes IO error occurs.
     * @see #ftpCmd
     * @see #SvrConnPassive
     */
    public boolean SvrConn(String cmd, String parm1, String parm2) throws ftpCException, IOException {
        if (!activemode) {
            return SvrConnPassive(cmd, parm1, parm2);
        }

        if (connected != true) {
            connect();
        }
        if (signon != true) {
            login();
        }

        int cod;
        sk = null;
        // PORT must be accepted before the transfer command is sent. A rejected PORT throws
        // instead of returning false.
        if (hasServerSocket() != true) {
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_INVALID_DATA_CH, "");
        }
        // parm2 wins when it has non-blank text, otherwise parm1 is used. For example, ("RETR",
        // "dir", "a.txt") sends "RETR a.txt".
        String parm = (parm2 != null && parm2.trim().length() != 0) ? parm2 : parm1;

        cod = ftpCmd(cmd + " " + parm);

        if (aborted) {
            return false;
        }
        // Codes above 300 are failures. 202 means the command was not carried out, so no data
        // connection will arrive and the listener is closed.
        if (cod > 300) {
            if (ssock != null) {
                ssock.close();
                ssock = null;
            }
            return false;
        } else if (cod == 202) {
            rc = 202;
            if (ssock != null) {
                ssock.close();
                ssock = null;
            }
            return false;
        }

        // accept waits for the server to connect back after its preliminary reply to the transfer
        // command.
        try {
            sk = ssock.accept();
            if (gTimeout > 0) {
                sk.setSoTimeout(gTimeout);
            }
        } catch (java.net.SocketException se) {
            if (ssock != null) {
                ssock.close();
            }
            ssock = null;
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_ACCEPT_ERR, "", se.toString());
        }
        try {
            if ((cmd.compareTo("STOR") == 0) || (cmd.compareTo("APPE") == 0)) {
                ftpSend();
            } else {
                ftpReceive();
            }
        } finally {
            // Both sockets are closed before the final reply is read. For STOR and APPE the close
            // marks end of file, and the server sends its completion reply only after the data
            // connection ends.
            sk.close();
            ssock.close();
        }

        // A timeout inside the transfer loop sets aborted through abort(), and in that case the
        // final reply is not read.
        if (aborted) {
            message = "Command timed out";
            return false;
        }

        rc = getPrompt();

        if (rc > 300) {
            return false;
        }

        return true;
    }

    /**
    * This method sends a passive FTP request to the remote FTP server across
    * firewalls. This request consists of the FTP command followed either by a
    * remote filename or a relative filename combined with the current working
    * FTP directory. Execution times for this method will vary based on network
    * traffic between the FTP client and FTP server and the IO performance of
    * the FTP server reading and writing files.
    *
    * @param cmd
    *            Command to execute.
    * @param parm1
    *            File or Directory name
    * @param parm2
    *            File or Directory name
    * @return true if command executed successfully else false
    * @throws ftpCException
    *             If a FTP error occurs.
    * @throws IOException
    *             If a Sockes IO error occurs.
    * @see #ftpCmd
    * @see #SvrConn
    */
    boolean SvrConnPassive(String cmd, String parm1, String parm2) throws ftpCException, IOException {
        int cod;
        String pasvCmd = "PASV";

        if (connected != true) {
            connect();
        }
        if (signon != true) {
            login();
        }

        JournalLogger.logDebugPlus(5, NETSVC0022, 64, pasvCmd);
        log.append("--> " + pasvCmd + "\n");
        if (ftpCmd(pasvCmd) > 300) {
            return false;
        }

        // Uses the last ')' and the '(' before it, so the text ahead of the numbers may contain
        // parentheses of its own. A reply with no parentheses makes substring throw
        // StringIndexOutOfBoundsException.
        int indexe = message.lastIndexOf(')');
        int indexs = message.lastIndexOf('(', indexe);
        String str = message.substring(indexs + 1, indexe);
        StringTokenizer strTok = new StringTokenizer(str, ",");
        String strServerIP = strTok.nextToken() + "." + strTok.nextToken() + "." + strTok.nextToken() + "." + strTok.nextToken();
        // The PASV reply carries six numbers h1,h2,h3,h4,p1,p2 inside the last parentheses, and
        // the port is p1*256+p2. For example, "(10,0,0,5,19,137)" gives 19*256+137 = 5001.
        int listenPort = (Integer.parseInt(strTok.nextToken().trim()) * 256) + Integer.parseInt(strTok.nextToken().trim());
        try {
            // The data socket connects to the same address as the control connection, using the
            // port taken from the reply.
            sk = new Socket(sock.getInetAddress(), listenPort);
            if (gTimeout > 0) {
                sk.setSoTimeout(gTimeout);
            }
        } catch (java.io.IOException ioe) {
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_CONNECT_ERROR, "", ioe.getMessage());
        }

        String parm = (parm2 != null && parm2.trim().length() != 0) ? parm2 : parm1;

        cod = ftpCmd(cmd + " " + parm);

        if (cod > 300) {
            try {
                sk.close();
                return false;
            } catch (IOException ioe) {
                throw new ftpCException(FtpExceptionBundle.class,
                        FtpExceptionBundle.FTP_SOCKET_CLOSE_ERR, "", ioe.getMessage());
            }
        } else if (cod == 202) {
            rc = 202;
            try {
                sk.close();
                return false;
            } catch (IOException e) {
                throw new ftpCException(FtpExceptionBundle.class,
                        FtpExceptionBundle.FTP_SOCKET_CLOSE_ERR, "", e.getMessage());
            }
        }

        try {
            if ((cmd.compareTo("STOR") == 0) || (cmd.compareTo("APPE") == 0)) {
                ftpSend();
            } else {
                ftpReceive();
            }
        } finally {
            sk.close();
        }

        if (getPrompt() > 300) {
            return false;
        }

        return true;
    }

    /**
     * Runs when a read times out. The lastCmd check stops a second ABOR when the reply to ABOR
     * itself times out, which would otherwise recurse through ftpCmd and getPrompt. aborted is set
     * before sending, so every getPrompt on the stack returns 600.
     */
    private void abort(){
        if (lastCmd.equals("ABOR"))
            return;
        if (isConnected()) {
            aborted = true;
            try {
                ftpCmd("ABOR");
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Build a PORT command, using the supplied local host and port numbers.
     */

    private String buildPortCmd(InetAddress host, short portNo) throws IOException {

        byte[] hostBytes = host.getAddress();
        byte[] portBytes = toByteArray(portNo);

        StringBuffer sb = new StringBuffer("PORT ");
        sb.append(toUnsignedShort(hostBytes[0]));
        sb.append(",");
        sb.append(toUnsignedShort(hostBytes[1]));
        sb.append(",");
        sb.append(toUnsignedShort(hostBytes[2]));
        sb.append(",");
        sb.append(toUnsignedShort(hostBytes[3]));
        sb.append(",");

        sb.append(toUnsignedShort(portBytes[0]));
        sb.append(",");

        sb.append(toUnsignedShort(portBytes[1]));

        return sb.toString();
    }

    /**
     * Return indication of whether or not a command has been aborted
     */
    public boolean cmdAborted() {
        return aborted;
    }

    /**
     * Private function which connects to the FTP server.
     *
     * @throws ftpCException
     *             If a FTP error occurs.
     */
    private void connect() throws ftpCException {
        try {
            connect(hostName, port);
            return;
        } catch (Exception e) {
            // rc is -1 after any failure to open the control connection.
            rc = -1;
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_CONNECT_ERROR, "", e.toString());
        }
    }

    /**
     * With a proxy, the socket goes to the proxy host, and hName and hPort serve only for
     * validation and the journal.
     */
    private void connect(String hName, int hPort) throws Exception {
        rcvData = null;
        rc = 0;
        int pport = defaultProxyPort;

        if (hName == null || hPort == 0)
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_INVALID_HOST_PORT, "");

        Object[] args = new Object[] { hostName, new Integer(port), userName };
        JournalLogger.logDebugPlus(5, NETSVC0020, 64, args);

        if (usingProxy) {
            if (proxyPort != null) {
                // The proxy port defaults to 21. A non-numeric watt.net.ftpProxyPort throws
                // NumberFormatException, which connect() reports as a connect error.
                pport = Integer.valueOf(proxyPort).intValue();
            }
            sock = new Socket(proxyHost, pport);
            if (sock == null) {
                Object[] params = { proxyHost, new Integer(pport) };
                throw new ftpCException(FtpExceptionBundle.class,
                        FtpExceptionBundle.FTP_PROXY_ERR, "", params);
            }
        } else {
            sock = new Socket(hName, hPort);
            if (sock == null) {
                Object[] params = { hName, new Integer(hPort) };
                throw new ftpCException(FtpExceptionBundle.class,
                        FtpExceptionBundle.FTP_SERVER_CONNECT_ERR, "", params);
            }
        }
        // The timeout also covers control replies, so a stalled reply ends in abort() through
        // getPrompt.
        if( gTimeout >  0 )
  		{
  			sock.setSoTimeout(gTimeout);
  		}
        // ISO-8859-1 maps each byte to exactly one char, so control lines pass through with their
        // bytes unchanged.
        ftpOut = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), "8859_1"), true);
        ftpIn = new BufferedReader(new InputStreamReader(sock.getInputStream(), "8859_1"));

        Object[] args1 = new Object[] { hName, new Integer(hPort) };
        JournalLogger.logDebugPlus(5, NETSVC0021, 64, args1);

        int cd = getPrompt();
        // A welcome reply of 300 or above counts as refusal.
        if (cd >= 300) {
            forceDisconnect();
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_WELCOME_MSG_ERR, "");
        }
        connected = true;
    }

    /**
     * Function to disconnect from FTP server.
     *
     * @throws IOException
     *             Thrown when any IO errors occur.
     */
    public void disconnect() throws IOException {
        // quit goes out only after sign-on, and its reply is read before the socket is closed.
        if (signon == true) {
            ftpCmd("quit");
        }
        signon = false;
        if (connected) {
            sock.close();
        }
        if (ssock != null) {
            ssock.close();
            ssock = null;
        }
        connected = false;
    }

    /**
     * Check whether server reply represents the end of the ftp server message
     * data.
     *
     * @param reply
     *            The String received from the ftp server.
     * @param code
     *            The 3 digit ftp code sent by the server.
     * @return If reply represents the end of an ftp server message.
     */
    private boolean endOfReply(String reply, int code) {
        boolean result = false;

        if (reply != null && reply.length() >= 4) {
            // A line ends the reply only when it starts with the same three-digit code followed by
            // a space. "220-Welcome" continues a reply that began with 220, and "220 Ready" ends
            // it. Lines shorter than four characters never end a reply.
            if (Character.isDigit(reply.charAt(0)) && Character.isDigit(reply.charAt(1)) && Character.isDigit(reply.charAt(2)) && (reply.charAt(3) == ' ')) {
                int reply_code = Integer.parseInt(reply.substring(0, 3));
                if (code == reply_code) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Force disconnect from the FTP server in case of error.
     */
    private void forceDisconnect() {
        // Each close has its own try so that one failure cannot stop the rest, and the flags are
        // cleared regardless.
        try {
            ftpIn.close();
        } catch (Exception ex) {
        }
        try {
            ftpOut.close();
        } catch (Exception ex) {
        }
        ftpIn = null;
        ftpOut = null;
        if (sock != null) {
            try {
                sock.close();
            } catch (Exception ex) {
            }
            sock = null;
        }
        if (ssock != null) {
            try {
                ssock.close();
            } catch (Exception ex) {
            }
            ssock = null;
        }
        signon = false;
        connected = false;
    }

    /**
     * Function to execute any FTP command not related to a data transfer.
     *
     * @param cmd
     *            The command to execute, e.g. CWD /W4/TEMP.
     * @return The return code returned by the command's return value.
     * @throws IOException
     *             Thrown when any IO errors occur.
     */
    public int ftpCmd(String cmd) throws IOException {
        // Rejects CR or LF so that one call can never put more than one command line on the
        // control connection.
        checkCommandLine(cmd.trim());
        // Precondition: cmd has at least four characters, or substring throws.
        lastCmd = cmd.substring(0,4);
        // aborted is cleared for every command except ABOR, so the flag survives the ABOR exchange
        // and is still set when the caller checks it.
        if (!lastCmd.equals("ABOR")) {
            aborted = false;
        }
        // "TYPE I" sets mode to 'I' and "TYPE A" sets it to 'A'. Index 5 is the character that
        // follows "TYPE ".
        if (cmd.indexOf("TYPE") == 0)
            mode = cmd.charAt(5);
        cmd = cmd.trim() + "\r\n";
        ftpOut.print(cmd);
        ftpOut.flush();
        // The password is masked in both the session log and the journal, and any change to the
        // log format must keep this.
        if (cmd.substring(0, 4).toUpperCase().compareTo("PASS") == 0) {
            log.append("--> PASS XXXXXXXX\n");
            JournalLogger.logDebugPlus(5, NETSVC0025, 64);
        } else {
            log.append("--> " + cmd + "\n");
            JournalLogger.logDebugPlus(5, NETSVC0026, 64, cmd);
        }

        rc = getPrompt();
        return rc;
    }

    private void ftpReceive() throws IOException {
        BufferedOutputStream outstream;
        InputStream ins = sk.getInputStream();
        rcvData = null;
        if (localfile != null && localfile.length() > 0) {
            outstream = new BufferedOutputStream(new FileOutputStream(localfile), 1024);
            byte[] buffer = new byte[1024];
            int length;
            try {
                // read returns -1 at end of stream, which ends the loop.
                for (length = ins.read(buffer); length > 0; length = ins.read(buffer)) {
                    outstream.write(buffer, 0, length);
                }
            } catch (InterruptedIOException ioe) {
                // A read timeout sends ABOR, and bytes already read stay in the file.
                abort();
            } finally {
                outstream.close();
            }
            // Cleared after one transfer, so the next retrieval lands in getRcvData unless
            // setLocalFile is called again.
            localfile = null;
        } else {
            // Without a local file, the whole transfer is held in memory.
            rcvData = streamToBytes(ins);
        }
        ins.close();
    }

    private void ftpSend() throws IOException, ftpCException {
        InputStream instream;
        OutputStream outs = new BufferedOutputStream(sk.getOutputStream(), 1024);
        if (usrData instanceof byte[]) {
            sendBytes(outs, (byte[]) usrData);
        } else if (usrData instanceof String) {
            // With no encoding set, String data goes through EncUtil.getNetBytes; otherwise the
            // session encoding is used.
            if (encoding == null) {
                sendBytes(outs, com.wm.util.EncUtil.getNetBytes((String) usrData));
            } else {
                sendBytes(outs, ((String) usrData).getBytes(encoding));
            }
        } else if (usrData instanceof InputStream) {
            instream = (InputStream) usrData;
            int prev = 0;
            int c;
            // Applies the same line-ending rule as sendBytes, byte by byte, using prev to spot an
            // LF already preceded by CR.
            if( mode == 'A' ){
                for (c = instream.read(); c >= 0; c = instream.read()) {
	                if( c == '\n' && prev != '\r')
	                	outs.write('\r');
	                prev = c;
	                outs.write(c);
                }
            } else {
	            byte[] buffer = new byte[1024];
	            int length;
	            for (length = instream.read(buffer); length > 0; length = instream.read(buffer)) {
	                outs.write(buffer, 0, length);
	            }
            }
            instream.close();
        } else {
            // Any usrData other than byte[], String or InputStream, null included, ends here.
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_FTP_SEND_ERR, "");
        }
        outs.close();
    }

    /**
     * Function to retrieve the encoding used by the session
     *
     * @return The encoding converter identifier used by the FTPSession
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Function to retrieve the log of FTP commands and responses collected so
     * far. The log is cleared afterwards.
     *
     * @return The log
     */
    public String getLog() {
        // The buffer is replaced, so each call returns only what accumulated since the previous
        // call.
        String logString = log.toString();
        log = new StringBuffer(1024);
        return logString;
    }

    /**
     * Function to retrieve the latest FTP message returned by the FTP server.
     * Used for FTP command debugging interface.
     *
     * @return The message
     */
    public String getMessage() {
        return message;
    }

    int getPrompt() throws IOException {
        String msg = null;
        int code = -1;
        message = null;
        // Blank lines are skipped. The code comes from the first non-empty line, and every later
        // line is appended to message after a newline.
        do {
            try {
                msg = ftpIn.readLine();
            } catch (InterruptedIOException ioe) {
                abort();
            } catch (SocketException sce) {
                message = "Lost connection to FTP Server";
                msg = null;
            }

            // 600 is above every server code, so callers that test for > 300 treat an abort, a
            // lost connection or an unreadable code as failure.
            if (aborted)
                return 600;

            // readLine returns null at end of stream, which means the server closed the control
            // connection.
            if (msg == null) {
                forceDisconnect();
                return 600;
            }
            if (msg.length() != 0) {
                if (code == -1) {
                    try {
                        String str_code = msg.substring(0, 3);
                        // The code needs three non-blank characters, so "22 x" is rejected here. A
                        // line shorter than three characters throws and is caught below. Both
                        // cases force a disconnect.
                        if (str_code.trim().length() < 3) {
                            forceDisconnect();
                            message = "Invalid code returned from FTP server " + str_code.trim();
                            code = 600;
                            break;
                        }
                        code = Integer.parseInt(str_code.trim());
                    } catch (NumberFormatException nfe) {
                        JournalLogger.logDebugPlus(5, NETSVC0023, 1, nfe.toString());
                        forceDisconnect();
                        code = 600;
                        break;
                    } catch (StringIndexOutOfBoundsException obe) {
                        JournalLogger.logDebugPlus(5, NETSVC0023, 1, obe.toString());
                        forceDisconnect();
                        code = 600;
                        break;
                    }
                }
                if (message == null) {
                    message = msg;
                } else {
                    message = message + "\n" + msg;
                }
                JournalLogger.logDebugPlus(5, NETSVC0024, 64, msg);
            }
        } while (endOfReply(msg, code) == false);

        log.append("<-- " + message + "\n");

        return code;
    }

    /**
     * This method returns the data received from the remote FTP server for a
     * FTP GET command.
     *
     * @return byte[] returned by the format specific to the given request.
     */
    public byte[] getRcvData() {
        return rcvData;
    }

    /***************************************************************************
     * Returns the return code of the last FTP server reply.
     *
     * @return The return code.
     */

    public int getReturnCode() {
        return rc;
    }

    boolean hasServerSocket() throws ftpCException, IOException {

        if (ssock != null) {
            ssock.close();
            ssock = null;
        }
        // A dataport of 0 lets the system pick a free port. Any earlier listener is closed first,
        // so only one is open at a time.
        ssock = new ServerSocket(dataport);

        // The local address of the control socket is used so the server connects back through the
        // interface it already reaches.
        InetAddress localhost = sock.getLocalAddress();
        String portCmd = buildPortCmd(localhost, (short) ssock.getLocalPort());

        JournalLogger.logDebugPlus(5, NETSVC0022, 64, portCmd);
        log.append("--> " + portCmd + "\n");
        if (ftpCmd(portCmd) > 300) {
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_PORT_FAILED, "", message);
        }

        return true;
    }

    /**
     * Check if the FTP session is connected to the FTP server through a TCP/IP
     * socket.
     *
     * @return Whether or not the session is connected.
     */
    public boolean isConnected() {
        /*
         * A pending 421 reply means the server has closed the session
         */
        String jVersion = System.getProperty("java.version");
        if (!jVersion.equals("1.3.0")) {
            if (connected) {
                try {
                    if (ftpIn.ready()) {
                        // ready() avoids blocking, so only a reply that is already waiting gets
                        // read. A 421 means the server closed the session. Reading that reply
                        // replaces message.
                        if (getPrompt() == 421) {
                            connected = false;
                            signon = false;
                        }
                    }
                } catch (IOException ioe) {
                    connected = false;
                    signon = false;
                }
            }
        }

        return connected;
    }

    /**
      * Determines whether the configured FTP proxy should be used for a
      * specific host. Hosts in the proxy skip list are not proxied. By default,
      * localhost does not use the proxy.
      *
      * @param aHost
      *            a particular host for which this rule applies
      * @return false if no proxy type is configured, the type is invalid or 0,
      *         or the host matches the skip list; true otherwise
      */
    public final static boolean isProxyAllowed(String aHost) {
        if (proxyType == null) {
            return false;
        } else {
            try {
                // type is parsed again on every call. A missing, non-numeric or zero value means
                // no proxy.
                type = Integer.parseInt(proxyType);
            } catch (NumberFormatException nfe) {
                return false;
            }
            if (type == 0) {
                return false;
            }

            // Once a type is set, a null or empty host is always proxied.
            if (aHost == null || aHost.length() == 0) {
                return true;
            }
            String host = aHost.toLowerCase();
            setupProxyRules();
            // Wildcard patterns are tried before the exact-name table, and all names are compared
            // in lower case.
            Enumeration e = noProxyWildcardHosts.elements();
            while (e.hasMoreElements()) {
                if ((new StringMatcher((String) e.nextElement())).match(host)) {
                    return false;
                }
            }
            return (noProxyHosts.get(host) == null);
        }
    }

    /**
     * Check if the session is signed in and has a valid connection to the FTP
     * server.
     *
     * @return true The FTPSession object is signed in else false.
     */
    public boolean isSignedOn() {
        return signon;
    }

    /**
     * Performs signon of the user on an FTP server.
     *
     * @throws ftpCException
     *             Thrown when any FTP error occurs.
     * @throws IOException
     *             Thrown when any IO error occurs.
     */
    public void login() throws ftpCException, IOException {
        if (connected == false && (hostName != null && port > 0)) {
            connect();
        }
        if (connected == true) {
            if (signon == false) {
                // USER must return below 400, since 331 asks for a password. PASS must return
                // below 300. PASS is not sent when USER fails. After sign-on the session is
                // switched to ASCII mode.
                if (ftpCmd(new StringBuffer("USER ").append(userName).toString()) >= 400 || ftpCmd(new StringBuffer("PASS ").append(password).toString()) >= 300) {
                    throw new ftpCException(FtpExceptionBundle.class,
                            FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                } else {
                    signon = true;
                    ftpCmd("TYPE A");
                }
            }
        }
        // Saved so that resetLoginCache can restore rc, message and log as they stood right after
        // login.
        loginReturnCode = getReturnCode();
        loginReturnMsg = getMessage();
        loginLogMsg = log.toString();
    }

    private void proxyConnect(String hName, int hPort) throws Exception {
        rcvData = null;
        rc = 0;

        if (hName == null || hPort == 0) {
            Object[] params = { hName, new Integer(hPort) };
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_INVALID_HOST_PORT, "", params);
        }

        Object[] args = new Object[] { hostName, new Integer(port), userName };
        JournalLogger.logDebugPlus(5, NETSVC0020, 64, args);
        sock = new Socket(hName, hPort);
        if (sock == null) {
            Object[] params = { hName, new Integer(hPort) };
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_CONNECT_ERROR, "", params);
        }

        if (gTimeout > 0) {
            sock.setSoTimeout(gTimeout);
        }

        ftpOut = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), com.wm.util.EncUtil.getNetEncoding()), true);
        ftpIn = new BufferedReader(new InputStreamReader(sock.getInputStream(), com.wm.util.EncUtil.getNetEncoding()));

        Object[] args1 = new Object[] { hName, new Integer(hPort) };
        JournalLogger.logDebugPlus(5, NETSVC0021, 64, args1);

        int cd = getPrompt();
        if (cd >= 300) {
            throw new ftpCException(FtpExceptionBundle.class,
                    FtpExceptionBundle.FTP_WELCOME_MSG_ERR, "", message);
        }
        connected = true;
    }

    void proxyLogin() throws ftpCException, IOException {
        ProxyInputs pi = new ProxyInputs();
        pi.setupProxyInputs();
        if (connected == false && (hostName != null && port > 0)) {
            connect();
        }
        if (connected == true) {
            if (signon == false) {
                // The second stage runs when the first USER/PASS pair does not end in a
                // completed login, or when a second user is set. When the first pair completes
                // and no second user is set, the session is signed on with that pair alone.
                if (ftpCmd(new StringBuffer("USER ").append(pi.username1).toString()) >= 400 || ftpCmd(new StringBuffer("PASS ").append(pi.password1).toString()) >= 300 || pi.username2 != null) {
                    // SITE is sent only when site is set (type 3) and OPEN only when open is set
                    // (type 4), each naming the target host before the second login.
                    if (pi.site != null && ftpCmd(new StringBuffer("SITE ").append(pi.site).toString()) >= 400) {
                        throw new ftpCException(FtpExceptionBundle.class,
                                FtpExceptionBundle.FTP_SITE_FAILED, "", message);
                    } else if (pi.open != null && ftpCmd(new StringBuffer("OPEN ").append(pi.open).toString()) >= 400) {
                        throw new ftpCException(FtpExceptionBundle.class,
                                FtpExceptionBundle.FTP_OPEN_FAILED, "", message);
                    } else if (ftpCmd(new StringBuffer("USER ").append(pi.username2).toString()) >= 400 || ftpCmd(new StringBuffer("PASS ").append(pi.password2).toString()) >= 300) {
                        throw new ftpCException(FtpExceptionBundle.class,
                                FtpExceptionBundle.FTP_LOGIN_FAILED, "", message);
                    } else {
                        signon = true;
                        ftpCmd("TYPE A");
                    }
                } else {
                    signon = true;
                    ftpCmd("TYPE A");
                }
            }
        }
    }

    class ProxyInputs {
        String username1;
        String password1;
        String username2;
        String password2;
        String site;
        String open;

        private void setupProxyInputs() {
            open = null;
            site = null;
            password2 = null;
            password1 = null;
            username2 = null;
            username1 = null;

            // type holds the value from the last isProxyAllowed call. For user u, password p, host
            // h, proxy user pu and proxy password pp: type 2 sends "pu"/"pp" and then "u@h"/"p";
            // type 5 sends "u@pu@h" with password "p@pp".
            switch (type) {
            case 1:
                username1 = userName + "@" + hostName;
                // The port is appended whenever it differs from 21, so port 2121 gives "u@h:2121".
                if (port != 21 || port == 0) {
                    username1 += ":" + port;
                }
                password1 = password;
                break;
            case 2:
                username1 = proxyUser;
                password1 = proxyPass;
                username2 = userName + "@" + hostName;
                password2 = password;
                break;
            case 3:
                username1 = proxyUser;
                password1 = proxyPass;
                site = hostName;
                username2 = userName;
                password2 = password;
                break;
            case 4:
                username1 = proxyUser;
                password1 = proxyPass;
                open = hostName;
                username2 = userName;
                password2 = password;
                break;
            case 5:
                username1 = userName + "@" + proxyUser + "@" + hostName;
                password1 = password + "@" + proxyPass;
                break;
            case 6:
                username1 = proxyUser + "@" + hostName;
                password1 = proxyPass;
                username2 = userName;
                password2 = password;
                break;
            case 0:
            default:
                break;
            }
        }
    }

    /**
     * Function to execute any FTP quote command. It only sends the command and
     * reads the reply.
     *
     * @param cmd
     *            The command to execute, e.g. CWD /W4/TEMP.
     * @return The return code returned by the command's return value.
     * @throws IOException
     *             Thrown when any IO errors occur.
     */
    public int quoteCmd(String cmd) throws IOException {
        // Unlike ftpCmd, this leaves lastCmd, aborted, mode and the session log untouched, and it
        // accepts commands shorter than four characters.
        cmd = checkCommandLine(cmd.trim()) + "\r\n";
        ftpOut.print(cmd);
        ftpOut.flush();
        rc = getPrompt();
        return rc;
    }

    /**
     * Resets the session by disconnecting from the FTP server.
     */
    void resetFTPC() throws IOException {
        disconnect();
    }

    /**
     * clear out everything except login rc msg log
     */
    public void resetLoginCache(){
        // Restores the log, message and rc saved at the end of login() and drops everything logged
        // after that.
        log = new StringBuffer(1024);
        log.append(loginLogMsg);
        message = loginReturnMsg;
        rc = loginReturnCode;
    }

    private static String checkCommandLine(String cmd) throws IOException {
        if (cmd.indexOf('\r') >= 0 || cmd.indexOf('\n') >= 0) {
            throw new IOException("Line break not allowed in FTP command");
        }
        return cmd;
    }

    private void sendBytes(OutputStream outstream, byte[] data) throws IOException {
        // In ASCII mode a bare LF becomes CRLF and an existing CRLF is kept. So "a\nb" is sent as
        // "a\r\nb", and "a\r\nb" is sent unchanged. The i == 0 test guards the data[i-1] index.
        if( mode == 'A' ){
            for( int i = 0; i < data.length; i++ ){
	            if( data[i] == '\n' && (i == 0 || data[i-1] != '\r') )
	            	outstream.write('\r');
	            outstream.write(data[i]);
            }
        } else {
        	outstream.write(data);
        }
    }

    /**
     * Function to set the encoding that will be used by a FTPSession which
     * communicates using String values.
     *
     * @param enc
     *            The identifier/alias for the desired encoding.
     */
    public void setEncoding(String enc) {
        encoding = EncodingNames.getJavaName(enc);
    }

    /**
     * Function to set local filename
     *
     * @param fname
     *            Local file name where received data should be stored.
     */
    public void setLocalFile(String fname) {
        localfile = fname;
    }

    /**
     * Checks whether client being used is setup for a proxy type of connection
     * based on the host name passed in.
     */
    public void setPersonality(String host) {
        usingProxy = isProxyAllowed(host);
    }

    /**
     * Configure whether the FTP proxy should be used for a specific host name.
     * By default, localhost does not use the proxy. These rules can be
     * utilized to add other exceptions.
     *
     * @param aHost
     *            is case insensative. Wild cards of '*' are allowed.
     * @param use
     *            whether this host should use the proxy.
     */
    public final static void setUseProxy(String aHost, boolean use) {
        if (aHost == null || aHost.length() == 0) {
            return;
        }
        String host = aHost.toLowerCase();
        if (use) {
            // Removal needs the stored text exactly, so a wildcard entry is removed only by
            // passing the same pattern.
            noProxyHosts.remove(host);
            noProxyWildcardHosts.remove(host);
        } else {
            // Any '*' stores the host as a pattern matched through StringMatcher; other hosts need
            // an exact match.
            if (host.indexOf('*') >= 0) {
                noProxyWildcardHosts.put(host, host);
            } else {
                noProxyHosts.put(host, host);
            }
        }
    }

    /***************************************************************************
     * This method holds the data to be passed to FTP server in the case of a
     * FTP PUT command.
     *
     * @param data
     *            Object containing String, InputStream, or byte[] data to
     *            be passed to the FTP server.
     */
    public void setUsrData(java.lang.Object data) {

        usrData = data;
    }

    /***************************************************************************
     * Configure proxy rules based on System properties.
     */
    final static synchronized void setupProxyRules() {
        // An unset property falls back to "localhost", so localhost stays exempt.
        String skipList = System.getProperty("watt.net.proxySkipList", "localhost");
        // This is an identity comparison: the tables are rebuilt whenever getProperty returns a
        // different String object. Rebuilding drops entries added through setUseProxy.
        if (skipList == lastSkipList)
            return;

        noProxyHosts.clear();
        noProxyWildcardHosts.clear();
        // Splits on commas and spaces, so "localhost, *.example.com" yields one exact entry and
        // one wildcard entry.
        StringTokenizer st = new StringTokenizer(skipList, ", ");
        while (st.hasMoreTokens()) {
            setUseProxy(st.nextToken(), false);
        }
        lastSkipList = skipList;
    }

    /**
     * This method transfers the <code>InputStream</code> instance given as a
     * parameter to a byte array returned to the calling function.
     *
     * @param ins
     *            The <code>InputStream</code> instance to transfer.
     *
     * @return <code>byte[]</code> The byte array containing the InputStream data.
     *
     * @exception java.io.IOException
     *                Thrown when any IO errors occur.
     */
    private static byte[] streamToBytes(InputStream ins) throws IOException {

        ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];

        int n = ins.read(buffer);
        while (n > 0) {
            bo.write(buffer, 0, n);
            n = ins.read(buffer);
        }

        byte[] content = bo.toByteArray();
        bo.close();
        return content;
    }

    /**
     * Splits a port into its high and low bytes. Ports above 32767 arrive negative after the short
     * cast, but the arithmetic shift still yields the right high byte. For example, 50000 becomes
     * -15536, giving bytes -61 and 80, printed as 195 and 80, and 195*256+80 = 50000.
     */
    private byte[] toByteArray(short value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (value >> 8);
        bytes[1] = (byte) (value & 0xff);
        return bytes;
    }

    /**
     * Widens a signed byte to its 0..255 value, so -64 becomes 192.
     */
    private short toUnsignedShort(byte value) {
        if (value < 0)
            return (short) (value + 256);
        else
            return value;
    }
}
