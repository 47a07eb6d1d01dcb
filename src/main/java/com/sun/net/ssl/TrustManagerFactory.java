/*
 * Wraps a trust-manager implementation object found by name through IaikSecurity, and keeps it
 * with its supplying provider and the algorithm name. Each getInstance overload funnels into the
 * String-provider version, which does the lookup. Both init and getTrustManagers delegate to the
 * same wrapped object, so the key store passed to init reaches the implementation that produces
 * the trust managers.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.crypto.IaikSecurity;

public class TrustManagerFactory
{

    public static final TrustManagerFactory getInstance(String algorithm, Provider provider)
        throws NoSuchAlgorithmException
    {
        try
        {
            // A null provider throws NullPointerException here. A name lookup failure is rethrown
            // as NoSuchAlgorithmException, which carries only the message.
            return getInstance(algorithm, provider.getName());
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new NoSuchAlgorithmException(nosuchproviderexception.getMessage());
        }
    }

    public static final TrustManagerFactory getInstance(String algorithm, String providerName)
        throws NoSuchProviderException, NoSuchAlgorithmException
    {
        IaikSecurity iaiksecurity = new IaikSecurity(algorithm, "TrustManagerFactory", providerName);
        // The cast assumes the "TrustManagerFactory" lookup returns a TrustManagerFactorySpi;
        // otherwise it throws ClassCastException.
        TrustManagerFactorySpi trustmanagerfactoryspi = (TrustManagerFactorySpi)iaiksecurity.getImplementation();
        Provider provider = iaiksecurity.getProvider();
        return new TrustManagerFactory(trustmanagerfactoryspi, provider, algorithm);
    }

    public static final TrustManagerFactory getInstance(String algorithm)
        throws NoSuchProviderException, NoSuchAlgorithmException
    {
        // A null name lets IaikSecurity pick the provider; NoSuchProviderException is not
        // converted and reaches the caller.
        return getInstance(algorithm, (String)null);
    }

    public TrustManager[] getTrustManagers()
    {
        return spi.engineGetTrustManagers();
    }

    public void init(KeyStore keystore)
        throws KeyStoreException
    {
        spi.engineInit(keystore);
    }

    public final Provider getProvider()
    {
        return provider;
    }

    public final String getAlgorithm()
    {
        return algorithm;
    }

    public static final String getDefaultAlgorithm()
    {
        // Returns a fixed string, the same one the key-manager side returns, without checking that
        // any installed provider offers it.
        return "SunX509";
    }

    protected TrustManagerFactory(TrustManagerFactorySpi trustmanagerfactoryspi, Provider provider, String algorithm)
    {
        spi = trustmanagerfactoryspi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    private TrustManagerFactorySpi spi;
    private Provider provider;
    private String algorithm;
}
