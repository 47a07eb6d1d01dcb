/*
 * Wraps an SSL context implementation found by protocol name through IaikSecurity, and keeps it
 * with its supplying provider and the protocol string. The String-provider getInstance builds the
 * wrapper, and the other two overloads route into it. The socket factories and init all forward to
 * the one wrapped implementation. As a result, the key managers, trust managers and random source
 * given to init go to the same object that later supplies the server and client socket factories.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.IaikSecurity;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext
{

    protected SSLContext(SSLContextSpi sslcontextspi, Provider provider, String protocol)
    {
        spi = sslcontextspi;
        this.provider = provider;
        this.protocol = protocol;
    }

    public final SSLServerSocketFactory getServerSocketFactory()
    {
        return spi.engineGetServerSocketFactory();
    }

    public final SSLSocketFactory getSocketFactory()
    {
        return spi.engineGetSocketFactory();
    }

    public final void init(KeyManager akeymanager[], TrustManager atrustmanager[], SecureRandom securerandom)
        throws KeyManagementException
    {
        spi.engineInit(akeymanager, atrustmanager, securerandom);
    }

    public final Provider getProvider()
    {
        return provider;
    }

    public final String getProtocol()
    {
        return protocol;
    }

    public static SSLContext getInstance(String protocol, String providerName)
        throws NoSuchProviderException, NoSuchAlgorithmException
    {
        IaikSecurity iaiksecurity = new IaikSecurity(protocol, "SSLContext", providerName);
        // The cast assumes the lookup under the "SSLContext" type returns an SSLContextSpi; any
        // other object raises ClassCastException.
        SSLContextSpi sslcontextspi = (SSLContextSpi)iaiksecurity.getImplementation();
        Provider provider = iaiksecurity.getProvider();
        return new SSLContext(sslcontextspi, provider, protocol);
    }

    public static SSLContext getInstance(String protocol, Provider provider)
        throws NoSuchAlgorithmException
    {
        try
        {
            // A null provider fails here with NullPointerException. A failed lookup by name
            // becomes NoSuchAlgorithmException, which keeps only the message text.
            return getInstance(protocol, provider.getName());
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new NoSuchAlgorithmException(nosuchproviderexception.getMessage());
        }
    }

    public static SSLContext getInstance(String protocol)
        throws NoSuchAlgorithmException
    {
        try
        {
            // A null name lets IaikSecurity pick the provider. Unlike the single-argument lookups
            // of the two factory classes, this one also converts NoSuchProviderException, so
            // callers only ever see NoSuchAlgorithmException.
            return getInstance(protocol, (String)null);
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new NoSuchAlgorithmException(nosuchproviderexception.getMessage());
        }
    }

    private SSLContextSpi spi;
    private Provider provider;
    private String protocol;

}
