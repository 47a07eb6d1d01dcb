/*
 * A JCE provider that registers RSA KeyFactory and KeyPairGenerator class names and opens the
 * hardware connection through Util when constructed. If that connection fails, the constructor
 * throws a RuntimeException. When the class loads, it places two other providers at positions 1
 * and 2 and sets the IAIK library's text encoding.
 */
package com.wm.security.hw.ncipher;

import java.security.Provider;
import java.security.Security;

public class webMethodsHW extends Provider
{
    static final String Name = "webmHW";
    static final double Version = 1.0;
    static final String Info = "JCE provider for nCipher accelerator cards, supports RSA operations";
    static final String PACKAGE_BASE = "com.wm.security.hw.ncipher.";
    static final String COMMS_INIT_FAILED = "Failed to obtain a connection to the nCipher daemon process";
    /**
     * Runs once, at class load, before any constructor.
     */
    static
    {
        // put the entrust and iaik providers at the beginning of the list
        Security.insertProviderAt(new com.solrator.toolkit.security.provider.Entrust(), 1);
        Security.insertProviderAt(new iaik.security.provider.IAIK(), 2);
        // set iaik text handling to use ISO8859-1
        iaik.utils.Util.setEncoding("ISO8859_1");
    }

    public webMethodsHW()
    {
        super(Name, Version, Info);
        addAlgorithms();
        Util.init();
        // Fails construction so that a provider without a connection never gets returned.
        if (Util.FailedInit) throw new RuntimeException(COMMS_INIT_FAILED);
    }

    private void addAlgorithms()
    {
        // Each value is a full class name, built by prefixing PACKAGE_BASE.
        put("KeyFactory.RSA", PACKAGE_BASE+"RSAKeyFactory");
        put("KeyPairGenerator.RSA", PACKAGE_BASE+"RSAKeyPairGenerator");
    }
}
