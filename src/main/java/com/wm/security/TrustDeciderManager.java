package com.wm.security;

/**
 * TrustManager creates the default implementation by class name, which requires a public
 * no-argument constructor.
 */
public interface TrustDeciderManager{

	/**
	* Creates a trust decider.
	*/
	public abstract Object createTrustDecider();

	/**
	* @return Object that contains the server's key and certificate chain
	*/
	public Object getKeyAndCert();

	/**
	* Set the Object that contains the server's key and certificate chain
	*/
	public void setKeyAndCert(Object keyAndChain);
}
