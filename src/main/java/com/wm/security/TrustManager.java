package com.wm.security;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;

/**
 * Static holder for the trust decider manager. Manager is null when SSL is absent, and it stays
 * null if the default manager class cannot be created.
 */
public class TrustManager {

	static boolean Initialized = false;
	static TrustDeciderManager Manager;
	static final String DEF_MANAGER = "com.wm.security.wmTrustDeciderManager";
	static final String UTIL_CLASS = "com.wm.security.Util";
	static final String LOAD_KEY_N_CHAIN_METHOD = "loadKeyAndChain";
	static Method mKeyAndChain;

	static{

		init();
	}

	/**
	* Returns the key and certificate chain held by the manager,
	* or null if there is no manager.
	*/
	public static Object getKeyAndChain(){
		if(Manager != null){
			return Manager.getKeyAndCert();
		}

		return null;
	}
	
	/**
	* Returns the instance of the TrustDeciderManager that will manage trust related entities.
	*/
	public static TrustDeciderManager getManager(){
		return Manager;
	}

	/**
	* Initialize this class.
	*/
	public static synchronized void init(){
		if(Initialized) return;

		if(Config.isSSLPresent()){
			try{
				// Manager is assigned before the Util method is looked up. If only that lookup
				// fails, Manager stays set and mKeyAndChain stays null, so loadKeyAndChain then
				// returns null.
				Class c = Class.forName(TrustManager.DEF_MANAGER);
				Manager = (TrustDeciderManager)c.newInstance();
				Class s = Class.forName(UTIL_CLASS);
				Class args[] = { String.class, String[].class };
				mKeyAndChain = s.getDeclaredMethod(LOAD_KEY_N_CHAIN_METHOD,args);
			}catch(Throwable t){
				// Failures are only printed, not thrown. Initialized is still set afterwards, so
				// init never tries again.
				t.printStackTrace();
			}
		}else{
			Manager= null;
		}

		Initialized = true;
	}
	
	/**
	 * Load a private key and its associated certificate chain.
	 *
	 * @param	priv The private key.
	 * @param	certs Certificates for this private key
	 * @return The private key and certificate chain, or null if they could not be loaded.
	 */
	public static Object loadKeyAndChain(String priv, String[] certs) throws java.security.cert.CertificateException, java.io.IOException, java.security.InvalidKeyException{
		Object o = null;
		try {
			if(mKeyAndChain != null) {
			Object[] oa = { priv, certs };
			// The target is null, so Util.loadKeyAndChain must be static.
			o = mKeyAndChain.invoke(null, oa);
			}
		}catch(InvocationTargetException ite){
			// Only the three declared checked exceptions are rethrown; any other cause falls
			// through and the method returns null.
			Throwable t = ite.getTargetException();
			if(t instanceof CertificateException)
				throw (CertificateException)t;
			else
			if(t instanceof IOException)
				throw (IOException)t;
			else
			if(t instanceof InvalidKeyException)
				throw (InvalidKeyException)t;
		}catch(IllegalAccessException iae){
			return null;
		}
		return o;
	}

	public static void main(String[] args) throws Exception{
		init();

	}

	public static void setKeyAndChain(Object o){
		if(Manager != null){
			Manager.setKeyAndCert(o);
		}
	}

	/**
	* Sets the instance of the TrustDeciderManager that will manage trust related entities.
	*/
	public static void setManager(TrustDeciderManager manager){
		// The static initializer has already run init by the time this can be called, so the
		// manager set here is never replaced by init. Passing null turns getKeyAndChain and
		// setKeyAndChain into no-ops.
		Manager = manager;
	}

}
