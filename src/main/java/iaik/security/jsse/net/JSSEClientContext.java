package iaik.security.jsse.net;

import com.sun.net.ssl.X509KeyManager;

import iaik.security.jsse.utils.Debug;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;

import java.security.Principal;
import java.util.Vector;

/**
 * An SSLClientContext that takes an X509KeyManager as client credentials for client
 * authentication.
 */
public class JSSEClientContext extends SSLClientContext implements Cloneable {
    protected Debug debug_ = Debug.getInstance();
    
    /**
     * The X509KeyManager to access and retrieve the chain and private key.
     */
    protected X509KeyManager keyManager_;
    
    /**
     * {@inheritDoc}
     */
    public Object clone() {
        return new JSSEClientContext(this);
    }

    /**
     * {@inheritDoc}
     */
    protected KeyAndCert[] getClientCredentials(Principal[] certAuthorities, byte[] types) {
        debug_.println("Searching for matching client certificate ... ");
        Vector keyAndCerts = new Vector();
        for (int i = 0; i < types.length; i++) {
            String type = null;
            debug_.println("Type " + types[i]);
            switch (types[i]) { // convert to JSSE naming convention
                case 1: type = "RSA"; break;
                case 2: type = "DSA"; break;
                case 3: type = "DH"; break;
                case 4: type = "DH"; break;
            }
            
            String alias = keyManager_.chooseClientAlias(type, certAuthorities);
            debug_.println("Found alias: " + alias + " for type: " + type);
            if (alias != null && alias != "") {
                keyAndCerts.addElement(alias);
            }
        } 
        KeyAndCert[] keyAndCertsArray = new KeyAndCert[keyAndCerts.size()];
        for (int i = 0; i < keyAndCerts.size(); i++) {
            keyAndCertsArray[i] = new KeyAndCert(keyManager_.getCertificateChain((String)keyAndCerts.elementAt(i)),
                                                 keyManager_.getPrivateKey((String)keyAndCerts.elementAt(i)));
        }
        return keyAndCertsArray;
    }
    
    /**
     * @param context The Template
     * @param keyManager the key manager supplying the client credentials
     */
    public JSSEClientContext(final SSLClientContext context, final X509KeyManager keyManager) {
        super(context);
        debug_.println("JSSE CCTX");
        keyManager_ = keyManager;
    }
    
    /**
     * @param context The Template
     */
    protected JSSEClientContext(final JSSEClientContext context) {
        super(context);
        keyManager_ = context.keyManager_;
        debug_ = context.debug_;
    }
        
    /**
     * @param keyManager the key manager supplying the client credentials
     */
    public JSSEClientContext(final X509KeyManager keyManager) {
        keyManager_ = keyManager;
    }
}
