/*
 * Builds the provider "Entrust" by filling its property table with service entries that map
 * algorithm names to implementation class names, plus aliases that redirect other names to those
 * entries. After the table is filled, the constructor loads three iaik classes by name and then
 * registers X.509 extension classes under their object identifiers with X509Extensions. Last, it
 * makes this package's SeedGenerator class the iaik random package's default seed generator. The
 * static Class fields cache each resolved class, so only the first instance looks the classes up
 * by name.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.x509.extensions.CertificateIssuer;
import com.solrator.toolkit.x509.extensions.EntrustVersInfo;
import com.solrator.toolkit.x509.extensions.HoldInstructionCode;
import com.solrator.toolkit.x509.extensions.InvalidityDate;
import com.solrator.toolkit.x509.extensions.IssuingDistributionPoint;
import com.solrator.toolkit.x509.extensions.KeyAttributes;
import com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;
import com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints;
import com.solrator.toolkit.x509.extensions.OldIssuingDistributionPoint;

import iaik.utils.Util;
import iaik.x509.X509Extensions;

import java.security.Provider;

public final class EntrustPKCS11 extends Provider {

    /**
     * Each of these caches starts as null and is set the first time the constructor resolves its
     * class by name. Later instances reuse the stored Class instead of calling classForName again.
     */
    static Class seedGeneratorClass = null;

    static Class oldIssuingDistributionPointClass = null;

    static Class oldCRLDistributionPointsClass = null;

    static Class oldBasicConstraintsClass = null;

    static Class oldAuthorityKeyIdentifierClass = null;

    static Class keyAttributesClass = null;

    static Class entrustVersInfoClass = null;

    static Class issuingDistributionPointClass = null;

    static Class invalidityDateClass = null;

    static Class holdInstructionCodeClass = null;

    static Class certificateIssuerClass = null;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the constructor can
     * resolve classes inside expressions without declaring a checked exception. The new error
     * keeps only the original message, not the exception itself.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    public EntrustPKCS11() {
        // Passes the name "Entrust" and version 1.01 to Provider. The name is what callers pass as
        // the provider argument of getInstance.
        super("Entrust", 1.01D, "Entrust Security Provider v1.01 for PKCS11");
        // A key of the form "Type.Name" maps a service to the fully qualified class that the JCA
        // instantiates for it. The class is only loaded when that service is requested, so a wrong
        // name here shows up at getInstance time, not here.
        put("MessageDigest.SHA-1", "iaik.security.md.SHA");
        // A key of the form "Alg.Alias.Type.Alias" maps to a standard name, not a class. For
        // example, MessageDigest.getInstance("SHA", provider) follows this alias to "SHA-1" and
        // then to iaik.security.md.SHA.
        put("Alg.Alias.MessageDigest.SHA", "SHA-1");
        put("Signature.EntrustRawDSA", "com.solrator.toolkit.security.provider.EntrustRawDSAPKCS11");
        put("Signature.DSA", "com.solrator.toolkit.security.provider.EntrustDSAPKCS11");
        put("Alg.Alias.Signature.SHA-1/DSA", "DSA");
        // Object identifiers in dotted form are aliases too, so an algorithm identifier read from
        // encoded data can be used directly as a lookup name.
        put("Alg.Alias.Signature.1.2.840.10040.4.3", "DSA");
        put("Alg.Alias.Signature.SHA/DSA", "DSA");
        put("Alg.Alias.Signature.SHA-1/DSA", "DSA");
        put("Alg.Alias.Signature.DSS", "DSA");
        put("Alg.Alias.Signature.1.3.14.3.2.13", "DSA");
        put("Alg.Alias.Signature.SHAwithDSA", "DSA");
        put("Alg.Alias.Signature.SHA1withDSA", "DSA");
        put("Signature.SSL/RSA", "iaik.security.rsa.SSLRSASignature");
        put("Signature.MD2/RSA", "iaik.security.rsa.Md2RSASignature");
        put("Signature.MD5/RSA", "iaik.security.rsa.Md5RSASignature");
        put("Signature.SHA/RSA", "iaik.security.rsa.ShaRSASignature");
        put("Alg.Alias.Signature.SHA-1/RSA", "SHA/RSA");
        put("Alg.Alias.Signature.MD2WithRSA", "MD2/RSA");
        put("Alg.Alias.Signature.MD5WithRSA", "MD5/RSA");
        put("Alg.Alias.Signature.SHAWithRSA", "SHA/RSA");
        put("Alg.Alias.Signature.SHA1WithRSA", "SHA/RSA");
        put("Alg.Alias.Signature.MD2withRSA", "MD2/RSA");
        put("Alg.Alias.Signature.MD5withRSA", "MD5/RSA");
        put("Alg.Alias.Signature.SHAwithRSA", "SHA/RSA");
        put("Alg.Alias.Signature.SHA1withRSA", "SHA/RSA");
        put("Alg.Alias.Signature.1.2.840.113549.1.1.2", "MD2/RSA");
        put("Alg.Alias.Signature.1.2.840.113549.1.1.4", "MD5/RSA");
        put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA/RSA");
        put("Alg.Alias.Signature.1.3.14.3.2.29", "SHA/RSA");
        // The RSA key pair generator here, and Cipher.RSA below, map to classes in this package,
        // while most other services map to iaik implementations.
        put("KeyPairGenerator.RSA", "com.solrator.toolkit.security.provider.RSAKeyPairGenerator");
        put("KeyPairGenerator.DSA", "iaik.security.dsa.DSAKeyPairGenerator");
        put("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");
        put("Cipher.DES", "iaik.security.cipher.DES");
        put("Alg.Alias.Cipher.DES-CBC", "DES");
        put("Cipher.DESede", "iaik.security.cipher.TripleDES");
        put("Alg.Alias.Cipher.3DES", "DESede");
        put("Alg.Alias.Cipher.DES-EDE3-CBC", "DESede");
        put("Cipher.CAST128", "iaik.security.cipher.CAST128");
        put("Alg.Alias.Cipher.CAST5", "CAST128");
        put("Alg.Alias.Cipher.CAST", "CAST128");
        put("Cipher.RC2", "iaik.security.cipher.RC2");
        put("Alg.Alias.Cipher.RC2-CBC", "RC2");
        put("Cipher.RC4", "iaik.security.cipher.RC4");
        put("Cipher.PbeWithMD5AndDES_CBC", "iaik.security.cipher.PbeWithMD5AndDES_CBC");
        put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");
        put("Cipher.PbeWithSHAAnd40BitRC2_CBC", "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");
        put("Cipher.RSA", "com.solrator.toolkit.security.provider.RSAPKCS11");
        put("KeyGenerator.DES", "iaik.security.cipher.DESKeyGenerator");
        put("KeyGenerator.3DES", "iaik.security.cipher.TripleDESKeyGenerator");
        put("Alg.Alias.KeyGenerator.DESede", "3DES");
        put("KeyGenerator.CAST128", "iaik.security.cipher.CAST128KeyGenerator");
        put("Alg.Alias.KeyGenerator.CAST5", "CAST128");
        put("Alg.Alias.KeyGenerator.CAST", "CAST128");
        put("KeyGenerator.RC2", "iaik.security.cipher.RCxKeyGenerator");
        put("KeyFactory.RSA", "iaik.security.rsa.RSAKeyFactory");
        put("KeyFactory.DSA", "iaik.security.dsa.DSAKeyFactory");
        put("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");
        put("AlgorithmParameters.PasswordBasedMac", "com.solrator.toolkit.asn1.structures.PasswordBasedMacParameters");
        put("AlgorithmParameters.Cast5", "com.solrator.toolkit.asn1.structures.Cast5Parameters");
        put("AlgorithmParameters.Cast5Mac", "com.solrator.toolkit.asn1.structures.Cast5MacParameters");
        // Loads these three iaik classes by name before the extension registrations below run.
        Util.loadClass("iaik.asn1.ASN1", true);
        Util.loadClass("iaik.asn1.structures.AlgorithmID", true);
        Util.loadClass("iaik.x509.X509Extensions", true);
        // Each register call links an extension's oid to the class that handles it. The ternary
        // either reuses the cached Class or resolves it once and stores it. If a class is missing,
        // NoClassDefFoundError leaves the constructor at that line, and the registrations made by
        // earlier lines stay in place.
        X509Extensions.register(CertificateIssuer.oid, certificateIssuerClass != null ? certificateIssuerClass : (certificateIssuerClass = classForName("com.solrator.toolkit.x509.extensions.CertificateIssuer")));
        X509Extensions.register(HoldInstructionCode.oid, holdInstructionCodeClass != null ? holdInstructionCodeClass : (holdInstructionCodeClass = classForName("com.solrator.toolkit.x509.extensions.HoldInstructionCode")));
        X509Extensions.register(InvalidityDate.oid, invalidityDateClass != null ? invalidityDateClass : (invalidityDateClass = classForName("com.solrator.toolkit.x509.extensions.InvalidityDate")));
        X509Extensions.register(IssuingDistributionPoint.oid, issuingDistributionPointClass != null ? issuingDistributionPointClass : (issuingDistributionPointClass = classForName("com.solrator.toolkit.x509.extensions.IssuingDistributionPoint")));
        X509Extensions.register(EntrustVersInfo.oid, entrustVersInfoClass != null ? entrustVersInfoClass : (entrustVersInfoClass = classForName("com.solrator.toolkit.x509.extensions.EntrustVersInfo")));
        X509Extensions.register(KeyAttributes.oid, keyAttributesClass != null ? keyAttributesClass : (keyAttributesClass = classForName("com.solrator.toolkit.x509.extensions.KeyAttributes")));
        X509Extensions.register(OldAuthorityKeyIdentifier.oid, oldAuthorityKeyIdentifierClass != null ? oldAuthorityKeyIdentifierClass : (oldAuthorityKeyIdentifierClass = classForName("com.solrator.toolkit.x509.extensions.OldAuthorityKeyIdentifier")));
        X509Extensions.register(OldBasicConstraints.oid, oldBasicConstraintsClass != null ? oldBasicConstraintsClass : (oldBasicConstraintsClass = classForName("com.solrator.toolkit.x509.extensions.OldBasicConstraints")));
        X509Extensions.register(OldCRLDistributionPoints.oid, oldCRLDistributionPointsClass != null ? oldCRLDistributionPointsClass : (oldCRLDistributionPointsClass = classForName("com.solrator.toolkit.x509.extensions.OldCRLDistributionPoints")));
        X509Extensions.register(OldIssuingDistributionPoint.oid, oldIssuingDistributionPointClass != null ? oldIssuingDistributionPointClass : (oldIssuingDistributionPointClass = classForName("com.solrator.toolkit.x509.extensions.OldIssuingDistributionPoint")));
        // Makes this package's SeedGenerator the default for iaik.security.random. The class is
        // resolved and cached the same way as the extension classes above.
        iaik.security.random.SeedGenerator.setDefault(seedGeneratorClass != null ? seedGeneratorClass : (seedGeneratorClass = classForName("com.solrator.toolkit.security.provider.SeedGenerator")));
    }
}
