/*
 * Maps FTP error codes 9001 to 9014, stored as decimal strings, to English message templates for
 * lookup by key. Each constant names one row of contents. getContents supplies that table to the
 * B2BListResourceBundle superclass, and getFacility reports facility 64.
 */
package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Contains the translatable text for FTP Exceptions
 *
 */
public class FtpExceptionBundle extends B2BListResourceBundle
{
    /**
     * Keys are String.valueOf of the code, so FTP_CONNECT_ERROR is "9001". FTP_WELCOME_MSG_ERR
     * (9013) sits fifth in contents, so the table is not in code order.
     */
    public static final String FTP_CONNECT_ERROR = String.valueOf(9001);
    public static final String FTP_INVALID_HOST_PORT = String.valueOf(9002);
    /**
     * The proxy and server connect templates take two arguments, with the host at {0} and the port
     * at {1}.
     */
    public static final String FTP_PROXY_ERR = String.valueOf(9003);
    public static final String FTP_SERVER_CONNECT_ERR = String.valueOf(9004);
    /**
     * The login, site, open, accept and welcome-message codes map to a bare {0}, so the whole
     * message text comes from the argument the thrower passes.
     */
    public static final String FTP_LOGIN_FAILED = String.valueOf(9005);
    public static final String FTP_SITE_FAILED = String.valueOf(9006);
    public static final String FTP_OPEN_FAILED = String.valueOf(9007);
    public static final String FTP_PORT_FAILED = String.valueOf(9008);
    public static final String FTP_INVALID_DATA_CH = String.valueOf(9009);
    public static final String FTP_ACCEPT_ERR = String.valueOf(9010);
    public static final String FTP_CMD_ERR = String.valueOf(9011);
    public static final String FTP_SOCKET_CLOSE_ERR = String.valueOf(9012);
    public static final String FTP_WELCOME_MSG_ERR = String.valueOf(9013);
    public static final String FTP_FTP_SEND_ERR = String.valueOf(9014);
    
    /*
     * Define the translatable contents.  The actual code values are used
     * for the keys.  The first string is always the NLS code, second
     * string is replacement text.
     */
    static final Object[][] contents = {
      {FTP_CONNECT_ERROR, "Could not connect to ftp server: {0}"},
      {FTP_INVALID_HOST_PORT, "FTP host name or port number is not specified"},
      {FTP_PROXY_ERR, "Fail to connect to FTP proxy: {0}+ port: {1}"},
      {FTP_SERVER_CONNECT_ERR, "Fail to connect to FTP server: {0}  port: {1}"},
      {FTP_WELCOME_MSG_ERR, "{0}"},
      {FTP_LOGIN_FAILED, "{0}"},
      {FTP_SITE_FAILED, "{0}"},
      {FTP_OPEN_FAILED, "{0}"},
      {FTP_PORT_FAILED, "FTP PORT command failed"},
      {FTP_INVALID_DATA_CH, "Invalid Data Channel"},
      {FTP_ACCEPT_ERR, "{0}"},
      {FTP_CMD_ERR, "Command {0} failed"},
      {FTP_SOCKET_CLOSE_ERR, "Socket close err. {0}"},
      {FTP_FTP_SEND_ERR, "Content must be of type byte[], String or InputStream"},
    };

    /**
     * Returns the translatable contents.
     *
     * @return  the contents.
     */
    protected Object[][] getContents() {
        // Returns the shared static table itself, not a per-instance copy.
        return contents;
    }

	public int getFacility() {
		return 64;
	}
}
