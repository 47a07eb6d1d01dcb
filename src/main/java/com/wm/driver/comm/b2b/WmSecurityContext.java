package com.wm.driver.comm.b2b;

import com.wm.io.comm.ISecurityContext;

/**
 * The SecurityContext class is a simple wrapper for securing the creation of a
 * connection.
 */
public class WmSecurityContext implements ISecurityContext {

    public static final int BASIC = 1;

    public static final int SSLTYPE = 2;

    // both basic and SSL credentials are defined
    public static final int BASICSSLTYPE = 3;

    String userName;

    String password;

    Object sslCredentials;

    /**
     * Both constructors replace -1, so a context reports -1 only if setType was given it.
     */
    private int authType = -1;

    /**
     * Creates a security context to represent ssl credentials.
     */
    public WmSecurityContext(Object sslCredentials) {
        this.sslCredentials = sslCredentials;
        authType = SSLTYPE;
    }

    public WmSecurityContext(String userName, String password) {
        this.userName = userName;
        this.password = password;
        authType = BASIC;
    }

    /**
     * Returns the password for BASIC authentication.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the credentials for SSL authentication.
     */
    public Object getSSLCredentials() {
        return sslCredentials;
    }

    /**
     * Gets the authentication types this context is holding.
     */
    public int getType() {
        return this.authType;
    }

    /**
     * Returns the user name for BASIC authentication.
     */
    public String getUser() {
        return userName;
    }

    /**
     * Sets basic credentials.
     */
    public void setBasicCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
        // Only an SSL-only context combines into BASICSSLTYPE. Any other current type, including
        // BASICSSLTYPE itself, ends as BASIC.
        if (this.authType == SSLTYPE)
            this.authType = BASICSSLTYPE;
        else
            this.authType = BASIC;
    }

    /**
     * Sets the ssl credentials of this security context.
     */
    public void setSSLCredentials(Object sslCredentials) {
        // Only a BASIC context combines into BASICSSLTYPE. Any other current type ends as SSLTYPE.
        this.sslCredentials = sslCredentials;
        // check if we already have a BASIC authentication
        if (this.authType == BASIC)
            this.authType = BASICSSLTYPE;
        else
            this.authType = SSLTYPE;
    }

    /**
     * Sets the authentication types of this context is holding. Valid values
     * are BASIC, SSLTYPE, or BASICSSLTYPE
     */
    public void setType(int authType) {
        // The value is stored unchecked, so it can contradict the credentials actually held.
        this.authType = authType;
    }

}
