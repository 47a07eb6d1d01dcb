package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.x509.X509CRL;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CRLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class Searches in an LDAP Directory,
 * based on the LDAP V2 and V3 protocol,
 * using the JNDI package.
 */
public class JNDIDirectory implements LdapDirectory {

    private DirContext dirContext; // our connection to a naming/directory service
    /**
     * Names requested with the ";binary" suffix on the first attempt. contains() is
     * case-sensitive, hence both spellings of the CA certificate name. getAttr adds or removes
     * names as it learns which form the server answers.
     */
    private Vector binaryAttributeNames = new Vector();
    /**
     * Set after the first successful connect, so the defaults are added once per instance even if
     * connect runs again.
     */
    private boolean binaryAttributesRegistered = false;
    private String serverUrl, ldapVersion;
    private int connectionTimeout;

    private final String ASN_PREFIX = "{ASN}";
    private static final int subtreeScope = SearchControls.SUBTREE_SCOPE;
    private static final String BINARY_SUFFIX = ";binary";

    /** Trace level meaning:
     * 0: errors only
     * 1: trace result
     * 2: trace result and error of searching
     * 3: trace also successfully saved (raw) search results
     */

    private static int traceLevel = 0;
    private static boolean tracing = false;

    static {
        try {
            // Integer.getInteger returns null when the property is unset. The resulting exception
            // is caught and leaves traceLevel at 0.
            traceLevel = Integer.getInteger("com.solrator.toolkit.x509.directory.jndidirectory.trace").intValue();
            // Search tracing starts at level 2. Level 1 only reports failures.
            tracing |= (traceLevel > 1);
        } catch (Throwable e) {
            traceLevel = 0;
        }
    }


    /**
     * Save attribute values (certificates or CRLs) to file.
     * Used to debug directory problems...
     */
    private void saveAttributes(byte[] values[], String attrName, String descr) {
        try {
            String extension;

            if (attrName.equalsIgnoreCase("certificateRevocationList")
                || attrName.equalsIgnoreCase("authorityRevocationList"))
                extension = ".crl";
            else if (attrName.equalsIgnoreCase("userCertificate")
                     || attrName.equalsIgnoreCase("caCertificate"))
                extension = ".cer";
            else {
                extension = ".ber";
            }

            // Writes one file per value to the working directory, e.g.
            // "userCertificate_<dn>_[1].cer". The index is added only when there are several
            // values. Any error is ignored.
            for (int i = 0; i < values.length; i++) {

                String name = attrName
                    + "_"
                    + descr
                    + (values.length > 1 ? "_[" + i + "]" : "")
                    + extension;

                FileOutputStream fs = new FileOutputStream(name);
                fs.write(values[i]);
                fs.close();
            }

        } catch (Throwable ex) {}
    }


    /**
     * Add expected binary attribute names
     */
    private void addBinaryAttributeNames (String ldapVersion) {
        if (binaryAttributesRegistered) return;
        final String
            V3 = DirectoryConnector.ldapVersionV3;

        // Under V2 nothing is registered, so first attempts request plain names and getAttr learns
        // binary names by trial.
        if (ldapVersion.equals(V3))
        {
            Vector names = binaryAttributeNames;
            names.addElement ("userCertificate");
            names.addElement ("crossCertificatePair");
            names.addElement ("caCertificate");
            names.addElement ("cACertificate");
            names.addElement ("certificateRevocationList");
            names.addElement ("authorityRevocationList");
        }
        binaryAttributesRegistered = true;
    }



    /**
     * Convert a hexadecimal ASCII coded string, prefixed by ASN_PREFIX,
     * to a byte array (ASN.1 encoded).
     */
    private byte[] decodeAsnAttribute (String hex_str)
    {
        ByteArray ba = new ByteArray ();
        // Drops the prefix and hex-decodes the rest, e.g. "{ASN}3082" gives the bytes 0x30 0x82.
        ba.fromHexString (hex_str.substring (ASN_PREFIX.length ()));

        return ba.getArray ();
    }



    /**
     * Extract the attribute values from the specified attributes (i.e. certificates or CRLs),
     * if the attribute name matches the given attrName.
     * @see LdapDirectory for a description of the supported attribute names.
     * @param attrs collected attributes
     * @param attrName attribute to be extracted
     * @returns array of bytearrays containing certificates or CRLs
     *          (i.e. one byte array for each value of the desired attribute),
     *          in binary encoded format (as formatted within the given Directory)
     * @exception NamingException on error
     */
    private byte[][] extractAttributeValues(Attributes attrs, String attrName) throws NamingException {

        Vector avec = new Vector();
        String nameOfDesiredAttribute, nameOfAttribute;

        for (NamingEnumeration attrEnum = attrs.getAll(); attrEnum.hasMoreElements();) {
            Attribute attr = (Attribute)attrEnum.next();
            nameOfAttribute = attr.getID();
            nameOfDesiredAttribute = attrName;

            // IDs are compared ignoring case but include any ";binary" suffix, so the guessed name
            // from getAttr must match the ID the server returns.
            if (nameOfAttribute.equalsIgnoreCase(nameOfDesiredAttribute)) {

                for (Enumeration valenum = attr.getAll(); valenum.hasMoreElements();) {

                    Object elem = valenum.nextElement(); // element at Attributes/Attribute index
                    if (elem instanceof byte[]) {

                        String str = null;

                        // elements should be byte-arrays on params, because of the above request
                        try {
                            // ISO-8859-1 maps each byte to one char, so the bytes can be tested
                            // for the prefix as text. The second charset name and the platform
                            // default are fallbacks.
                            str = new String((byte[])elem, "iso_8859-1");
                        }
                        catch (UnsupportedEncodingException ex) {
                            try {
                                str = new String((byte[])elem, "iso8859-1");
                            }
                            catch (UnsupportedEncodingException ue) {
                                str = new String ((byte[])elem);
                            }
                        }

                        if (str.startsWith(ASN_PREFIX))
                            // the server supplies the data hex encoded
                            avec.addElement(decodeAsnAttribute(str));
                        else
                            // the normal case
                            avec.addElement((byte[])elem);
                    }
                    else {
                        if (elem instanceof String) {
                            // not sure if we get here, but if, we need to convert the string to bytes...
                            try {
                                // String values are turned back into bytes with the same
                                // one-byte-per-char charset.
                                avec.addElement(((String)elem).getBytes("iso_8859-1"));
                            }
                            catch (UnsupportedEncodingException ex) {
                                try {
                                    avec.addElement(((String)elem).getBytes("iso8859-1"));
                                }
                                catch (UnsupportedEncodingException ue) {
                                    avec.addElement(((String)elem).getBytes());
                                }
                            }
                         }
                    }
                }
            }
        }

        // Never returns an empty array: no matching values gives null.
        if (avec.size() == 0) return null;

        byte[] bv[] = new byte[avec.size()][];

        for (int i = 0; i < avec.size(); i++) {
            bv[i] = (byte[])avec.elementAt(i);
       }

        return bv;
    }



    /**
     * This method loads zero or more CRLs from the specified host and collects them into an array.
     * @param baseDN root node for searching (a service specific part of the naming space that we start searching with).
     * @param onlyEntrustCRLs true to load the "authorityRevocationList" attribute,
     *        false to load the "certificateRevocationList" attribute.
     * @return null if there are none
     */
    public X509CRL[] getCRLs(String baseDN, boolean onlyEntrustCRLs)
        throws CRLException, NamingException {

        if (baseDN == null) return null;

        X509CRL[] x509crls = null;
        byte Ldap_CRLs[][];
        String attrName = onlyEntrustCRLs? "authorityRevocationList" : "certificateRevocationList";

        Ldap_CRLs = getAttr(baseDN, attrName);

        if (Ldap_CRLs == null) return null;

        // convert raw bytearrays to CRL objects:
        x509crls = new X509CRL[Ldap_CRLs.length];

        // A single unparsable value throws CRLException, and then no CRLs are returned at all.
        for (int i = 0; i < Ldap_CRLs.length; i++)
            x509crls[i] = new X509CRL(Ldap_CRLs[i]);

        return x509crls;
    }


    /**
     * This method loads all attributes of the specified type for the specified object.
     * @param dn the distinguished name of the object
     * @param attrName   name of the attribute (user or CA certificates or CRLs)
     * @return null is returned if the given object doesn't posess the requested attribute (i.g. no CRL), else an array of attributes.
     *         On errors, an exception is thrown.
     */
    public synchronized byte[][] getAttr(String dn, String attrName)
        throws NamingException {
        byte[][] bv = null;
        Attributes attrs = null;
        String attrNames[] = new String[1];
        NamingException ex = null;
        final int attempts = 2;
        boolean doBinary = false;
        boolean attributesRead = false;

        // Connects lazily on first use. Without a server URL nothing can be fetched, and null is
        // returned.
        if (dirContext == null) {
            if (serverUrl == null)
                return null;
            connect();
        }

        // Two attempts, one with and one without the binary suffix. binaryAttributeNames decides
        // which comes first.
        for (int i = 0; i < attempts; i++) {
            // Until the required attribute is successfully returned,
            // we try to guess its name, and the value of "doBinary".
            String guessedAttrName = attrName;

            // On the first attempt, the attribute is requested as binary if its name
            // is known as a binary attribute name; the second attempt toggles this.
            if (i == 0) {
                doBinary = binaryAttributeNames.contains(attrName);
            } else {
                doBinary = !doBinary; // toggle
            }

            // We use an extension of the required attribute name, to choose binary attribute transfer, or not.
            if (doBinary) // it's a binary attribute rather than a string attribute
                guessedAttrName = attrName + BINARY_SUFFIX;

            attrNames[0] = guessedAttrName;

            try {
                if (tracing) {
                    System.out.println("Searching for  \"" + guessedAttrName + "\" at \"" + dn + "\".");
                }

                // NameNotFoundException and InvalidAttributeIdentifierException skip the reconnect
                // but are still caught by the outer catch. The second attempt with the toggled
                // suffix therefore still runs.
                try {
                    attrs = dirContext.getAttributes(dn, attrNames);
                } catch (NameNotFoundException _ex) {
                    throw _ex; // no reconnect: not a connection problem
                } catch (InvalidAttributeIdentifierException _ex) {
                    throw _ex; // no reconnect: not a connection problem
                } catch (NamingException _ex) {
                    // reconnect once, e.g. if the server dropped the connection
                    if (i > 0) {
                        throw _ex; // re-connect failed too
                    } else {
                        if (tracing) {
                            System.out.println(_ex.toString() + "\n ...reconnect...");
                        }
                        // Only the first attempt reconnects. If the retried call fails, that
                        // failure falls to the outer catch.
                        connect();
                        attrs = dirContext.getAttributes(dn, attrNames);
                    }
                }

                bv = extractAttributeValues(attrs, guessedAttrName);
                // Once any attempt has read the entry, the method returns null instead of throwing
                // when no values are found.
                attributesRead = true;

                if (bv != null) {
                    if (tracing) {
                        System.out.println("Found " + bv.length + " " + attrName);
                        if (traceLevel > 2)
                            saveAttributes(bv, attrName, dn);
                    }
                    // Only a success on the second attempt changes the list, so later calls try
                    // the working form first.
                    if (i == 1) {
                        // 2nd iteration: from now on we assume that
                        // this attribute-name distinguishes between
                        // binary and String
                        if (doBinary) {
                            binaryAttributeNames.addElement(attrName);
                        } else {
                            binaryAttributeNames.removeElement(attrName);
                        }
                    }
                    return bv; // this is the normal result
                }
            } catch (NamingException _ex) {
                ex = _ex;
            }

            if (traceLevel > 0) {
                System.out.println("Failed to find \"" + guessedAttrName + "\" at \"" + dn + "\".");
            }
        }
        // Both attempts tried.
        if (!attributesRead) {
            // Reached only when both attempts threw, so ex holds the last exception.
            if (traceLevel > 0) {
                System.out.println("JNDIDirectory.getAttr() throws: " + ex.toString());
            }
            throw ex;
        }
        return null; // attribute not found.
    }

    /**
     * Searches the given server for all entries that match the given criteria
     * (LDAP search filter string) and returns the requested attribute value.
     * The caller is required to be sure that all matching entries have this attribute.
     * @param dn distinguished search base name
     * @param filter LDAP search filter string
     * @param attrName the requested attribute name
     * @return all values of the requested attribute (binary encoded), null if no matching entry exists
     */
    public synchronized byte[][] Search(String dn, String filter, String attrName)
        throws NamingException {
            // Values of all matching entries are flattened into one array in result order. Entries
            // without the attribute add nothing.
            NamingEnumeration results = Search(dn, filter);
            Vector passlist = new Vector();
            while (results != null && results.hasMore()) {
                SearchResult sr = (SearchResult)results.next();
                Attributes matchedAttrs = sr.getAttributes();
                if (matchedAttrs == null) continue;
                byte[][] values = extractAttributeValues(matchedAttrs, attrName);
                if (values != null)
                    for (int i=0; i<values.length; i++)
                        passlist.addElement(values[i]);
            }
            if (!passlist.isEmpty()) {
                byte[][] passbuf = new byte[passlist.size()][];
                for (int i=0; i<passlist.size(); i++)
                    passbuf[i] = (byte[])passlist.elementAt(i);
                return passbuf;
            }
            // Returns null, never an empty array, when no entry supplied a value.
            return null;
    }

    /**
     * Performs a search on the given directory service.
     * @param dn distinguished search base name of the directory server
     * @param filter a string containing the search filter, according to RFC 2254
     * @return the result as JNDI NamingEnumeration object, null if no matching entry exists.
     */
    public synchronized NamingEnumeration Search(String dn, String filter)
        throws NamingException {
        // Connects lazily. With no context and no server URL, null is returned instead of
        // searching.
        if (dirContext == null) {
            if (serverUrl == null)
                return null;
            connect();
        }
        SearchControls cons = new SearchControls();
        cons.setSearchScope(subtreeScope);        // set scope of search to "subtree"
        NamingException ex = null;
        final int nrOfTries = 2;  // reconnects after a failed search and tries again
        for (int i = 0; i < nrOfTries; i++) {
            try {
                // The enumeration is returned as is, so failures while the caller iterates it are
                // not retried here.
                return (dirContext.search(dn, filter, cons));
            } catch (NamingException e) { ex = e; }
            // Reconnects after every failure, including the last one. If connect throws, its
            // exception replaces the search error.
            if (serverUrl != null)
                connect();
        }
        throw ex;
    }


    /**
     * Connect to a naming/directory service
     * @return the newly established dir context
     * @exception NamingException if the connection fails or times out
     */
    public synchronized DirContext connect()
        throws NamingException
    {
        // The default of 0 makes join wait without limit.
        int timeoutMS = this.connectionTimeout;

        // attempt to create a separate connector thread, tell it where to connect to, start it, and later join it:
        DirectoryConnector directory = new DirectoryConnector(this.serverUrl);

        directory.start();
        // An interrupt ends the wait early and is not propagated. The connector then looks alive
        // and is handled like a timeout.
        try { directory.join(timeoutMS); } catch (InterruptedException ie) { }

        // A connector still alive keeps running in the background. If V2 has failed while V3 is
        // still pending, the V2 message is reported.
        if (directory.isAlive()) // directory.isAlive() after join means, that it timed out

        {
            if (directory.exceptionOccured())
            {
                // JNDI available, but connect fails, e.g. io-error
                throw new NamingException(directory.getExceptionMessage());
            }
            else
            {   // timed out, e.g. no server reachable?
                throw new NamingException ("Connecting to directory timed out!");
            }
        }
        // ok, joined regularly, but initialDirContext may be null
        DirContext newContext = directory.getInitialDirContext();
        if (this.dirContext != null && this.dirContext != newContext) {
            try { this.dirContext.close(); } catch (NamingException ne) { }
        }
        this.dirContext = newContext;

        // no exception but useless context.
        if (this.dirContext == null)
        {
            // dirContext is already null here, so the next getAttr or Search connects again.
            throw new NamingException ("Connection failed. The given host probably has no Directory installed.");
        }

        this.ldapVersion = directory.getLdapVersion();
        // Binary names come only from the version of the first successful connection.
        addBinaryAttributeNames (this.ldapVersion);

        if (tracing) {
            System.out.println("Connected to \"" + this.serverUrl + "\" by LDAP V" + this.ldapVersion);
        }

        return this.dirContext;
    }// connect

    /**
     * Specify a timeout after which this connector returns,
     * even if the connection wasn't established so far.
     * @param timeoutMS timeout in milliseconds
     */
    public void setConnectionTimeout(int timeoutMS) {
        // 0 waits indefinitely. A negative value makes Thread.join throw IllegalArgumentException.
        this.connectionTimeout = timeoutMS;
    }

    // the constructor:

    /**
     * Construct a Directory Interface with an already connected naming/directory context.
     */
    public JNDIDirectory (DirContext dirContext) {
        // No server URL is set, so lazy connect never runs and the default binary names are never
        // registered.
        this.dirContext = dirContext;
    }

    /**
     * Construct a new Directory context for the given host and port
     */
    public JNDIDirectory(String host, int port) {
        this.serverUrl = "ldap://" + host + ":" + String.valueOf(port);
    }

    /**
     * Check if the naming service is available
     * @return whether or not this naming/directory service is available.
     */
    public boolean isAvailable() {
        // test if a valid Directory is already open:
        if (dirContext != null) return true;

        // An existing context counts as available without contacting the server. Otherwise a
        // connect is tried, and its failure is reported as false.
        if (serverUrl != null) {
            try {
                connect();
            }
            catch (NamingException e) {
                if (traceLevel > 0) System.out.println("Connect failed: " + e.toString());
                return false;
            }
            if (dirContext != null) return true;
            else return false;
        }
        return false;
    }

}
