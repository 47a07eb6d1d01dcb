package com.solrator.toolkit.x509.directory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * This helper thread tries to connect to an LDAP Directory,
 * first using LDAP V2, then LDAP V3 if the first attempt failed.
 * The result of the attempt can be queried after the thread has finished.
 */
public class DirectoryConnector extends Thread {

    /**
     * Holds the version of the successful attempt once run() ends. After two failures it has
     * toggled back to "2", not to the last version tried.
     */
    private String ldapVersion; // LDAP protocol version to use, first attempt uses the value at entry time
    private String providerUrl; // something like: "ldap://localhost:389"
    private String exceptionMessage; // exception (messages) that occured on last connection attempt
    private boolean exceptionOccurred = false;
    /**
     * These result fields are plain unsynchronized fields. Read them only after joining the
     * thread.
     */
    private InitialDirContext initialDirContext; // the resulting InitialDirContext

    static final String ldapVersionV3 = "3"; // the LDAP protocol version V3 string
    static final String ldapVersionV2 = "2"; // the LDAP protocol version V2 string

    private static final int maxAttempts = 2; // maximum number of connection attempts
    private static final boolean debugEnabled = false; // debug on/off

    // These methods return the result of the attempt to connect to the Directory
    public String       getExceptionMessage()       { return exceptionMessage; } // last exception message
    public boolean      exceptionOccured()          { return exceptionOccurred; }
    public String       getLdapVersion()            { return ldapVersion; }      // returns "2" or "3"
    public InitialDirContext getInitialDirContext() { return initialDirContext; }

    /**
     * The main connection code, executed in a separate DirectoryConnector thread
     */
    public void run() {
        Hashtable env = new Hashtable(5, 0.75f);
        int try_no = 0;
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerUrl);
        // Makes the JNDI LDAP provider return these attributes as byte arrays instead of strings.
        env.put("java.naming.ldap.attributes.binary", "attributecertificate entrustPolicyCertificate");
        while (try_no < maxAttempts) {
            if (debugEnabled) System.out.println("Trying LDAPVersion: " + ldapVersion);
            env.put("java.naming.ldap.version", ldapVersion);
            // Cleared on each attempt so that a success never reports the previous attempt's
            // failure.
            exceptionOccurred = false;
            try {
                initialDirContext = new InitialDirContext(env);
                if (debugEnabled) System.out.println("InitialDirContext: " +  initialDirContext);
                return; // if successful then finished
            } catch (NamingException e) {
                exceptionOccurred = true;
                exceptionMessage = e.getMessage();
                if (debugEnabled) System.out.println("Exception msg: " + exceptionMessage);
                // The next attempt uses the other version: "2" becomes "3", and any other value
                // becomes "2".
                ldapVersion = ldapVersion.equals(DirectoryConnector.ldapVersionV2) ?
                                   DirectoryConnector.ldapVersionV3 : DirectoryConnector.ldapVersionV2; // toggle
            }
            try_no++;
        }
    }// DirectoryConnector.run


    /**
     * Construct the thread for sending the connection request to the Directory.
     * The connection code will be executed when the thread is started.
     * @param Ldap_Url the url (e.g. "ldap://host:port") that should be accessed
     */
    public DirectoryConnector(String Ldap_Url) {
        super();
        // Starts with V2. run() switches to V3 only if this first attempt fails.
        ldapVersion = DirectoryConnector.ldapVersionV2;
        providerUrl = Ldap_Url;
    }
}
