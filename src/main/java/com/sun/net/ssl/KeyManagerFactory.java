/*
 * Wraps a key-manager implementation object found by name through IaikSecurity, and keeps it with
 * the provider that supplied it and the requested algorithm name. Each getInstance overload leads
 * into the String-provider version, which builds the wrapper. Both init and getKeyManagers forward
 * straight to the wrapped implementation, so the key store and password given to init reach the
 * same object that later returns the key managers.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

import javax.crypto.IaikSecurity;

public class KeyManagerFactory
{

    public static final KeyManagerFactory getInstance(String algorithm, Provider provider)
        throws NoSuchAlgorithmException
    {
        try
        {
            // A null provider fails here with NullPointerException. A failed lookup by name is
            // rethrown as NoSuchAlgorithmException, which carries only the original message and
            // not the original exception.
            return getInstance(algorithm, provider.getName());
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new NoSuchAlgorithmException(nosuchproviderexception.getMessage());
        }
    }

    public static final KeyManagerFactory getInstance(String algorithm, String providerName)
        throws NoSuchProviderException, NoSuchAlgorithmException
    {
        IaikSecurity iaiksecurity = new IaikSecurity(algorithm, "KeyManagerFactory", providerName);
        // The cast assumes the lookup under the "KeyManagerFactory" type returns a
        // KeyManagerFactorySpi; any other object raises ClassCastException.
        KeyManagerFactorySpi keymanagerfactoryspi = (KeyManagerFactorySpi)iaiksecurity.getImplementation();
        Provider provider = iaiksecurity.getProvider();
        return new KeyManagerFactory(keymanagerfactoryspi, provider, algorithm);
    }

    public static final KeyManagerFactory getInstance(String algorithm)
        throws NoSuchProviderException, NoSuchAlgorithmException
    {
        // Passing a null name leaves the choice of provider to IaikSecurity, and a
        // NoSuchProviderException still reaches the caller.
        return getInstance(algorithm, (String)null);
    }

    public KeyManager[] getKeyManagers()
    {
        return spi.engineGetKeyManagers();
    }

    public void init(KeyStore keystore, char password[])
        throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException
    {
        spi.engineInit(keystore, password);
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
        return "SunX509";
    }

    protected KeyManagerFactory(KeyManagerFactorySpi keymanagerfactoryspi, Provider provider, String algorithm)
    {
        spi = keymanagerfactoryspi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    private KeyManagerFactorySpi spi;
    private Provider provider;
    private String algorithm;
}
