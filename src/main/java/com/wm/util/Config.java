/*
 * Keeps networking and server settings in the JVM system properties, mostly under keys that begin
 * with "watt.". Timeout, retries, maxRedirects and useCookies are also mirrored in static fields,
 * and their setters update field and property together. Settings arrive through loadProperties
 * from a properties stream, or through processCmdLine from command-line switches, which can load a
 * -config file and write proxy, port and auth keys directly. processProperties then reads the
 * properties back, falling back to the current fields, and passes them through the setters so both
 * stay in step.
 */
package com.wm.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

public class Config {
/**
 * Both counts start at 0. They act as the fallbacks in processProperties and are replaced whenever
 * a setter runs.
 */
private static int timeout = 0;
private static int retries = 0;
/**
 * Used by processProperties as the user agent when watt.net.userAgent is unset.
 */
private static final String defaultUserAgent = "Mozilla/4.0 [en] (WinNT; I)";
public static boolean useCookies = true;
public static int maxRedirects = 5;
public static String eol = System.getProperty("line.separator");
private static String encoding;
static {
	// Takes the charset name that an OutputStreamWriter over System.out reports. If obtaining it
	// throws, the fixed fallback name is used instead.
	try {
		encoding = new OutputStreamWriter(System.out).getEncoding();
	} catch (Exception e) {
		System.err.println(
			"Unable to obtain encoding from System. Using ISO8859_1.");
		encoding = "ISO8859_1";
	}
}
 
/**
 * Filled on first use by getLocalHost or replaced by setLocalHost; null means no lookup has been
 * cached yet.
 */
private static InetAddress localhost = null;
private static String rootProp = "watt.";
 
/**
 * Acts only on keys starting with one of the three proxy password prefixes, and leaves a missing
 * or empty value alone. Otherwise the value goes to Password.setPasswd and the entry is replaced
 * with getClearPasswd's result.
 */
public static void decodePasswd(String key, Properties p) {
	if (key.startsWith("watt.net.proxyPass")
		|| key.startsWith("watt.net.secureProxyPass")
		|| key.startsWith("watt.net.ftpProxyPass")) {
		String str = (String) p.get(key);
		if (str == null || str.length() == 0) return;
		Password pw = new Password("");
		pw.setPasswd(str);
		p.remove(key);
		p.put(key, pw.getClearPasswd());
	}
}
 
/**
 * Same key and empty-value rules as decodePasswd, but here the value goes to the Password
 * constructor and is replaced with getPasswd's result.
 */
public static void encodePasswd(String key, Properties p) {
	if (key.startsWith("watt.net.proxyPass")
		|| key.startsWith("watt.net.secureProxyPass")
		|| key.startsWith("watt.net.ftpProxyPass")) {
		String str = (String) p.get(key);
		if (str == null || str.length() == 0) return;
		Password pw = new Password(str);
		p.remove(key);
		p.put(key, pw.getPasswd());
	}
}
 
/**
 * Returns null when watt.net.broadcast is unset; otherwise the name is resolved, which may throw.
 */
public static InetAddress getBroadcast() throws UnknownHostException {
	String bc = System.getProperty("watt.net.broadcast");
	if (bc == null) return null;
	return InetAddress.getByName(bc);
}
 
public static String getEncoding() {
	return encoding;
}
 
public static String getFileSeparator() {
	return System.getProperty("file.separator");
}
 
/**
 * Returns the text before the first colon: "proxy:8080" gives "proxy", "proxy" gives "proxy", and
 * ":8080" gives "". Null or empty input gives null.
 */
public static String getHost(String hostport) {
	if (hostport == null || hostport.length() == 0) return null;
	int pos = hostport.indexOf(':');
	if (pos < 0) return hostport;
	return hostport.substring(0, pos);
}
 
public static InetAddress getLocalHost() throws UnknownHostException {
	// The second lookup by address text makes the cached object carry the numeric address.
	if (localhost == null) {
		localhost = InetAddress.getLocalHost();
		localhost = InetAddress.getByName(localhost.getHostAddress());
	}
	return localhost;
}
 
/**
 * Returns the unvalidated text after the first colon: "proxy:8080" gives "8080" and "a:b:c" gives
 * "b:c". Both "proxy" and "proxy:" give defPort, and null gives "" instead of defPort.
 */
public static String getPort(String hostport, String defPort) {
	if(hostport == null)
	  return "";
	int pos = hostport.indexOf(':');
	if (pos < 0 || pos == hostport.length()-1) return defPort;
	try {
		return hostport.substring(pos + 1);
	}
	catch(NumberFormatException e) {
		return defPort;
	}
}
 
public static Properties getProperties() {
	return System.getProperties();
}
 
static String getProperty(int value, String key) {
	return getProperty(Integer.toString(value), key);
}
 
public static String getProperty(String key) {
	return System.getProperty(key);
}
 
/**
 * The default comes first and the key second. A set property wins even when it is empty.
 */
public static String getProperty(String value, String key) {
	String v = getProperty(key);
	if (v != null) return v;
	return value;
}
 
public static String getUserDir() {
	return System.getProperty("user.dir");
}


/**
 * Loads the stream into the system properties, overwriting existing keys, then applies them
 * through processProperties. A read error is ignored and processProperties still runs. The stream
 * is left open for the caller to close.
 */
public static void loadProperties(InputStream inputStream) {
	ByteArrayInputStream is = null;
	DataInputStream dis = new DataInputStream(inputStream);
	StringBuffer sb = new StringBuffer();
	try {
		System.getProperties().load(inputStream);
	}
	catch (IOException e) {
	}
	processProperties();
}

/**
 * Matches switches case-insensitively and returns the other arguments in their original order. A
 * switch without enough values after it is kept as a plain argument: {"-port"} returns {"-port"},
 * while {"-port","5555","x"} sets watt.server.port to 5555 and returns {"x"}.
 */
public static String[] processCmdLine(String[] args) {
	if (args == null) return null;
	Properties p = System.getProperties();
	Vector v = new Vector();
	for (int i = 0; i < args.length; i++) {
		if (args[i].equalsIgnoreCase("-config") && args.length > i + 1) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(args[i + 1]);
				loadProperties(fis);
			} catch (IOException e) {
				System.err.println(
					"Unable to read config file " + args[i + 1] + ": " + e.getMessage());
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			// Steps past the consumed value so it is neither parsed as a switch nor returned.
			i++;
		} else if (args[i].equalsIgnoreCase("-proxy") && args.length > i + 1) {
			setProxy(args[i + 1]);
			i++;
		} else if (args[i].equalsIgnoreCase("-port") && args.length > i + 1) {
			setPort(args[i + 1], false);
			i++;
		} else if (
				args[i].equalsIgnoreCase("-secureport")
					&& args.length > i + 1) {
			setPort(args[i + 1], true);
			i++;
		} else if (
				args[i].equalsIgnoreCase("-httpauth") && args.length > i + 2) {
			setHttpAuth(args[i + 1], args[i + 2]);
			i += 2;
		} else if (
				args[i].equalsIgnoreCase("-proxyauth") && args.length > i + 2) {
			setProxyAuth(args[i + 1], args[i + 2]);
			i += 2;
		} else v.addElement(args[i]);
	}
	String[] res = new String[v.size()];
	v.copyInto(res);
	return res;
}
 
/**
 * watt.net.localhost is applied first. A non-numeric retries, timeout or maxRedirects value makes
 * Integer.parseInt throw, which stops the settings that come after it.
 */
public static void processProperties() {
	setLocalHost(getProperty("watt.net.localhost"));
	setUserAgent(getProperty(defaultUserAgent, "watt.net.userAgent"));
	setRetries(
			Integer.parseInt(getProperty(retries, "watt.net.retries")));
	setTimeout(
			Integer.parseInt(getProperty(timeout, "watt.net.timeout")));
	setMaxRedirects(
			Integer.parseInt(
				getProperty(
					maxRedirects,
					"watt.net.maxRedirects")));
	// Any text other than "true", in any letter case, gives false.
	String val =
		getProperty(
				new Boolean(useCookies).toString(),
				"watt.net.useCookies");
	if (val != null) setUseCookies(new Boolean(val));
}
 
public static int retries() {
	return retries;
}

/**
 * Writes every system property, not only the watt. keys, with label as the header comment.
 */
public static void saveProperties(FileOutputStream outputStream, String label) {
	System.getProperties().save(outputStream,label);
}
 
private static void setHttpAuth(String user, String password) {
	setProperty("watt.net.httpUser", user);
	setProperty("watt.net.httpPass", password);
}
 
/**
 * If the first lookup fails, the error goes to JournalLogger and the earlier cached address stays.
 */
public static void setLocalHost(String hostname) {
	if (hostname == null || hostname.length() == 0) return;
	try {
		localhost = InetAddress.getByName(hostname);
		localhost = InetAddress.getByName(localhost.getHostAddress());
	} catch (Exception e) {
		String[] parms = {e.toString()};
		JournalLogger.log(1, JournalLogger.FAC_WMUTIL, JournalLogger.ERROR, parms);
	}
}
 
public static void setMaxRedirects(int maxRedir) {
	maxRedirects = maxRedir;
	setProperty("watt.net.maxRedirects", Integer.toString(maxRedir));
}
 
private static void setPort(String port, boolean secure) {
	if (secure)
		setProperty("watt.server.securePort", port);
	else
		setProperty("watt.server.port", port);
}
 
/**
 * A null value removes the key, because a Properties table rejects null values. setProxy uses this
 * to clear the proxy keys.
 */
public static void setProperty(String key, Object value) {
	if (value == null) {
		System.getProperties().remove(key);
		return;
	} 
	System.getProperties().put(key, value);
}
 
/**
 * Appends the package to the '|'-separated handler list that java.net.URL consults, unless the
 * text already contains it: null or "" becomes "com.wm.net.protocol", and "a.b" becomes
 * "a.b|com.wm.net.protocol".
 */
public static void setProtocolPath() {
	String packagePrefixList = getProperty("java.protocol.handler.pkgs");

	if (null != packagePrefixList && packagePrefixList.indexOf("com.wm.net.protocol") != -1)
	    return;
	if (packagePrefixList == null)
	    packagePrefixList = "";
	if (packagePrefixList.length() != 0)
	    packagePrefixList = packagePrefixList + "|";
	packagePrefixList += "com.wm.net.protocol";
	setProperty("java.protocol.handler.pkgs", packagePrefixList);
}
 
/**
 * Null or empty clears host and port. "host:3128" stores host and 3128, and a value without a port
 * gets 80.
 */
public static void setProxy(String defProxy) {
	if (defProxy == null || defProxy.length() == 0) {
		setProperty("watt.net.proxyHost", null);
		setProperty("watt.net.proxyPort", null);
	} else {
		setProperty("watt.net.proxyHost", getHost(defProxy));
		setProperty("watt.net.proxyPort", getPort(defProxy, "80"));
	}
}
 
public static void setProxyAuth(String user, String password) {
	setProperty("watt.net.proxyUser", user);
	setProperty("watt.net.proxyPass", password);
}
 
public static void setRetries(int retryVal) {
	retries = retryVal;
	setProperty("watt.net.retries", Integer.toString(retryVal));
}
 
public static void setTimeout(int timeoutVal) {
	timeout = timeoutVal;
	setProperty("watt.net.timeout", Integer.toString(timeoutVal));
}
 
public static void setUseCookies(boolean acceptCookies) {
	useCookies = acceptCookies;
	setProperty("watt.net.useCookies", new Boolean(acceptCookies).toString());
}
 
/**
 * A null agent leaves the current value unchanged.
 */
public static void setUserAgent(String newAgent) {
	if (newAgent != null) setProperty("watt.net.userAgent", newAgent);
}
 
public static int timeout() {
	return timeout;
}

}
