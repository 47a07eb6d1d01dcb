package com.wm.net;

import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
*	Provides access to the classes that support the SSL protocol. The
*	actual implementation of such classes will be provided by  vendor.
*
*/
public class SocketProvider
{

	public static final int NETSVC0013 = 13;

	static Method gGetCreds;
	static Method gStartHandshake;
	static boolean gProviderAvail = false;

	static final String CERT_PROVIDER_PROP = "watt.security.certProvider";
	static final String SECURESOCKET_PROVIDER_PROP = "watt.net.socketProvider";
	static final String SECURESERVERSOCKET_PROVIDER_PROP = "watt.net.serverSocketProvider";

	static final String IAIK = "com.wm.ext.iaik";
	static final String IAIK_CERT_PROVIDER = "com.wm.ext.iaik.IAIKCert";
	static final String IAIK_SECURESOCKET_PROVIDER = "com.wm.ext.iaik.IaikSecureSocket";
	static final String IAIK_SECURESERVERSOCKET_PROVIDER = "com.wm.ext.iaik.IaikSecureServerSocket";

	static final String PHAOS = "com.wm.ext.phaos";
	static final String PHAOS_CERT_PROVIDER = "com.wm.ext.phaos.PhaosCert";
	static final String PHAOS_SECURESOCKET_PROVIDER = "com.wm.ext.phaos.PhaosSecureSocket";
	static final String PHAOS_SECURESERVERSOCKET_PROVIDER = "com.wm.ext.phaos.PhaosSecureServerSocket";
	
	public final static String DEF_PROVIDER = IAIK_SECURESOCKET_PROVIDER;

	// Private since class only provides static methods
	private SocketProvider() {}

	static {
		// Runs once when the class is loaded, so later property changes need an explicit init
		// call.
		init();
	}

	/**
	 * Any failure, including a provider that never loaded, is logged and yields null.
	 */
	public static Object[] getClientCredentials(Socket sock) {
		try {
			Object[] params = new Object[1];
			params[0] = sock;
			return (Object[])gGetCreds.invoke(null,params);
		} catch (Exception e) {
			JournalLogger.logCritical(NETSVC0013,	64, e);
			return null;
		}
	}

	/**
	*	Use Reflection to access the methods.
	*/
	public static void init() {

		String provider = Config.getProperty(DEF_PROVIDER, SECURESOCKET_PROVIDER_PROP);

		//check and set server socket and certification varible property
		if (provider.indexOf( IAIK ) != -1) {
			Config.setProperty( CERT_PROVIDER_PROP, IAIK_CERT_PROVIDER );
			Config.setProperty( SECURESERVERSOCKET_PROVIDER_PROP,
					IAIK_SECURESERVERSOCKET_PROVIDER );

		} else if (provider.indexOf( PHAOS ) != -1) {

			Config.setProperty( CERT_PROVIDER_PROP, PHAOS_CERT_PROVIDER );
			Config.setProperty( SECURESERVERSOCKET_PROVIDER_PROP,
					PHAOS_SECURESERVERSOCKET_PROVIDER );
		}

		//use reflection to access class
		try{
			Class c = Class.forName(provider);
			Class[] paramTypes = new Class[1];
			// Both methods are looked up as taking one Socket and are invoked with a null target,
			// so the provider must declare them static.
			paramTypes[0] = Class.forName("java.net.Socket");

			//establish reflection methods
			gGetCreds = c.getMethod("getClientCredentials", paramTypes);
			gStartHandshake = c.getMethod("startHandshake", paramTypes);

			//success
			gProviderAvail = true;
		}
		catch(ClassNotFoundException e){
			JournalLogger.logCritical(NETSVC0013, 64, e);
		}
		catch(Exception e){
			JournalLogger.logCritical(NETSVC0013,	64, e);
		}
	}

	/**
	*	Check to see whether provider of secured socket exists.
	*/
	public static boolean isProviderPresent() {
		return gProviderAvail;
	}

	/**
	 * Handshake failures raised by the provider are logged and thrown as an IOException.
	 */
	public static void startHandshake(Socket sock) throws IOException {
		try {
			Object[] params = new Object[1];
			params[0] = sock;
			gStartHandshake.invoke(null,params);
		} catch (IllegalAccessException iae) {
			JournalLogger.logCritical(NETSVC0013, 64, iae);
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getTargetException();
			JournalLogger.logCritical(NETSVC0013, 64, t);
			if (t instanceof IOException) {
				throw (IOException) t;
			}
			IOException ioe = new IOException(String.valueOf(t));
			ioe.initCause(t);
			throw ioe;
		}
	}
}
