package com.wm.driver.comm.b2b.http;

import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.util.comm.LinkParameters;

import java.util.Locale;
import java.util.Properties;

/**
 * Wrapper class used for passing parms to and from HTTP connection objects.
 **/
public class HTTPConnectionParms extends WmConnectionParms {
    public static final boolean log = true;

    /** default port if host exists but port doesn't */
    int defPort = 5555;

    String secondaryURL;

    /**
     * Defaults to the JVM's default locale at construction, as its toString form such as "en_US".
     */
    String locale = Locale.getDefault().toString();

    /**
     * Constructor for an HTTPConnectionParms. Takes in the url of the server
     * to connect to.
     */
    public HTTPConnectionParms(String url) {
        this(url, null);
    }

    /**
     * Constructor for an HTTPConnectionParms. Takes in the url of the server
     * to connect to. Also takes a properties list of arguments.
     */
    public HTTPConnectionParms(String url, Properties linkProperties) {
        super(url, linkProperties);
    }

    /**
     * Takes the host:port string and will return the host portion.
     */
    protected String getHost(String hostport) {
        // Null or empty input gives null, and input with no colon is returned whole. For example,
        // "proxy:8080" gives "proxy".
        if (hostport == null || hostport.length() == 0)
            return null;
        int pos = hostport.indexOf(':');
        if (pos < 0)
            return hostport;
        return hostport.substring(0, pos);
    }

    public LinkParameters getLinkParameters() {
        // The parameters are built once and cached. Changes made afterwards to url, locale,
        // secondaryURL, qosType or isSecure do not reach the cached LinkParameters.
        if (linkParms == null) {
            if (mainArgs == null)
                mainArgs = new Properties();
            mainArgs.put("QosType", String.valueOf(qosType));
            // SecondaryServer is added only when a secondary end point was set.
            if (secondaryURL != null)
                mainArgs.put("SecondaryServer", secondaryURL);
            mainArgs.put("secure", this.isSecure ? "true" : "false");
            mainArgs.put("locale", this.locale);
            linkParms = new LinkParameters(url, secCtx, mainArgs);
        }
        return linkParms;
    }

    /**
     * Takes the host:port string and will return the port portion.
     */
    protected String getPort(String hostport, String defPort) {
        // Null gives an empty string, not defPort. A missing port or a trailing colon gives
        // defPort, so "proxy:" gives "80" while "proxy:8080" gives "8080".
        if (hostport == null)
            return "";
        int pos = hostport.indexOf(':');
        if (pos < 0 || pos == hostport.length() - 1)
            return defPort;
        try {
            return hostport.substring(pos + 1);
        } catch (NumberFormatException nfe) {
        }
        return defPort;
    }

    /**
     * Returns the end point configured for this server.
     */
    public String getURL() {
        return url;
    }

    /**
     * Sets the end point the HTTP services are configured for. Example =
     * host:port
     */
    public void setEndPoint(String url) {
        this.url = url;
    }

    /**
     * Sets the locale passed with the link parameters.
     */
    public void setLocale(Locale locale) {
        // A null locale throws NullPointerException.
        this.locale = locale.toString();
    }

    /**
     * Sets the proxy host and port parms for the actions.
     * 
     * @param host The hostname and the port to contact the HTTP proxy
     *       server.
     * @param user The authentication userName.
     * @param pass The authentication password.
     */
    public void setProxy(String host, String user, String pass) {
        // These settings live in JVM system properties, so they affect the whole process and not
        // just this object. Clearing removes all four at once.
        if (host == null || host.length() == 0) {
            // clear our proxy settings...
            System.getProperties().remove("watt.net.proxyHost");
            System.getProperties().remove("watt.net.proxyPort");
            System.getProperties().remove("watt.net.proxyUser");
            System.getProperties().remove("watt.net.proxyPass");
        } else {
            System.getProperties().put("watt.net.proxyHost", getHost(host));
            System.getProperties().put("watt.net.proxyPort", getPort(host, "80"));
            // A null user or password leaves any earlier value in place.
            if (user != null)
                System.getProperties().put("watt.net.proxyUser", user);
            if (pass != null)
                System.getProperties().put("watt.net.proxyPass", pass);
        }
    }

    /**
     * Sets the secondary end point. Example = host:port
     */
    public void setSecondaryEndPoint(String url) {
        this.secondaryURL = url;
    }

    /**
     * Sets the secure proxy host and port parms for the actions.
     * 
     * @param host The hostname and the port to contact the secure proxy
     *       server.
     * @param user The authentication userName.
     * @param pass The authentication password.
     */
    public void setSecureProxy(String host, String user, String pass) {
        // Works like setProxy but on the secure proxy properties, which are separate, so clearing
        // one proxy leaves the other untouched.
        if (host == null || host.length() == 0) {
            // clear our proxy settings...
            System.getProperties().remove("watt.net.secureProxyHost");
            System.getProperties().remove("watt.net.secureProxyPort");
            System.getProperties().remove("watt.net.secureProxyUser");
            System.getProperties().remove("watt.net.secureProxyPass");
        } else {
            System.getProperties().put("watt.net.secureProxyHost", getHost(host));
            System.getProperties().put("watt.net.secureProxyPort", getPort(host, "80"));
            if (user != null)
                System.getProperties().put("watt.net.secureProxyUser", user);
            if (pass != null)
                System.getProperties().put("watt.net.secureProxyPass", pass);
        }
    }
}
