package iaik.security.jsse.net;

import com.sun.net.ssl.X509KeyManager;
import com.sun.net.ssl.X509TrustManager;

import iaik.security.jsse.utils.Debug;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Internal implementation of a SSLServerSocketFactory.
 */
public class IAIKSSLServerSocketFactory extends SSLServerSocketFactory {
    /**
     * The debug instance.
     */
    private static Debug debug = Debug.getInstance();
    
    /**
     * The trust manager used to verify peer certificate chains.
     */
    private X509TrustManager trustManager;
    
    /**
     * The SecureRandom instance.
     */
    private SecureRandom random;
    
	private X509KeyManager keyManager;

	
    //The server context.
    private SSLServerContext serverContext;


    /////////////////////////////////////////////////////////

    /**
     * Set protocol version.
     */
    public void setVersion(int version) {
	    switch (version) {
	        case 0: // SSLv2 up to TLS 1.0
				serverContext.setAllowedProtocolVersions(2, 769);
				break;
				
	        case 1: // Allow only SSLv2
				serverContext.setAllowedProtocolVersions(2, 2);
				break;
				
	        case 2: // Allow only SSLv3
				serverContext.setAllowedProtocolVersions(768, 768);
				break;
				
	        case 3: // Allow only TLS 1.0
				serverContext.setAllowedProtocolVersions(769, 769);
				break;
				
	        case 4: // Allow all but SSLv2
				serverContext.setAllowedProtocolVersions(768, 769);
				break;
				
			default:
				break;
	    }
	}

    /**
     * Create a server socket on a specified port, bound to the given local address.
     */
    public ServerSocket createServerSocket(int port, int timeout, InetAddress ifAddress) 
		throws IOException {
		return new IAIKSSLServerSocketWrapper(port, timeout, ifAddress, (SSLServerContext)serverContext.clone());
    }

    /**
     * Create a server socket on a specified port.
     */
    public ServerSocket createServerSocket(int port, int timeout) throws IOException {
    	return new IAIKSSLServerSocketWrapper(port, timeout, (SSLServerContext)serverContext.clone());
    }

    /** 
     * Creates a server socket on a specified port.
     */
    public ServerSocket createServerSocket(int port) throws IOException {
    	return new IAIKSSLServerSocketWrapper(port, (SSLServerContext)serverContext.clone());
    }

    /**
     * Returns all supported CipherSuites.
     */
    public String[] getSupportedCipherSuites() {
    	CipherSuiteList cs = new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED);
    	String[] listString = new String[cs.size()];
    	for (int i = 0; i<cs.size(); i++) {
    		listString[i] = cs.elementAt(i).getName();
    	}
    	return listString;
    }
    
    /**
     * Returns currently enabled CipherSuites.
     */
    public String[] getDefaultCipherSuites() {
        CipherSuiteList cipherSuiteList = serverContext.getEnabledCipherSuiteList();
        String[] listString = new String[cipherSuiteList.size()];
        for (int i = 0; i<cipherSuiteList.size(); i++) {
            listString[i] = cipherSuiteList.elementAt(i).getName();
        }
        return listString;
    }
    
	/**
	 * Return the default ServerSocketFactory instance.
	 * @return the default ServerSocketFactory instance.
	 */
	public static ServerSocketFactory getDefault() {
		return new IAIKSSLServerSocketFactory(null, null, null);
	}

    /**
     * Load the server's certificates and keys of the given key type.
     */
    private void loadServerCredentials(String type) {        
        if (keyManager == null) {
            return;
        }        	
        
        // add every server alias available for this key type
        String[] aliases = keyManager.getServerAliases(type, null);  
        if (aliases == null) {
            return;
        }
        
        for(int i=0; i < aliases.length; i++){				    	
	    	X509Certificate[] currentX509ChainArray = keyManager.getCertificateChain(aliases[i]);        
	        PrivateKey privateKey = keyManager.getPrivateKey(aliases[i]);
	        serverContext.addServerCredentials(currentX509ChainArray, privateKey);
        }
    }

    /**
     * Creates the factory and sets up its own server context with the
     * credentials of the key manager and a chain verifier for the trust manager.
     *
     * @param   trustManager   the trust manager, or null
     * @param   keyManager     the key manager, or null
     * @param   random         the random source, or null
     */
    public IAIKSSLServerSocketFactory(X509TrustManager trustManager, X509KeyManager keyManager, SecureRandom random) {
        this.trustManager = trustManager;
        this.keyManager = keyManager;
        this.random = random;

    	serverContext = (this.random != null) ? new SSLServerContext(this.random) : new SSLServerContext();
        serverContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
	    
	    serverContext.setSessionManager(new JSSESessionManager());
	    	    
        if (this.keyManager != null) {
        	loadServerCredentials("RSA");        	
        	loadServerCredentials("DSA");
        	loadServerCredentials("DH");
        }     
        
        //install the chain verifier
        if (this.trustManager != null) {
        	serverContext.setChainVerifier(new JSSEChainVerifier(this.trustManager));
        } else {
        	serverContext.setChainVerifier(null);
        }
    }

}
