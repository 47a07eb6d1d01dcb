/*
 * Registers a JCA provider named "Entrust" whose constructor maps algorithm names and aliases onto
 * implementation classes from this package and the IAIK library, then registers X.509 extension
 * classes and a default seed generator. enforceLicense acts as a license gate: it raises flags on
 * SeedGenerator and RSA, reads a license string from a reflectively created class and passes it to
 * verifyLicense. verifyLicense installs this provider and IAIK if they are absent, because its
 * signature check finds "SHA/RSA" through provider lookup. It then checks a salted SHA-1 hash and
 * an RSA signature over the license bytes. A failed or unreadable license lowers the flags and
 * ends the JVM.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ByteArray;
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
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;

import iaik.security.md.SHA;
import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

final public class Entrust extends Provider {

        /**
         * Class objects cached for the constructor's extension registration; each is filled by
         * classForName the first time it is needed and reused by later constructions.
         */
        static Class certificateIssuerClass;
        static Class holdInstructionCodeClass;
        static Class invalidityDateClass;
        static Class issuingDistributionPointClass;
        static Class entrustVersInfoClass;
        static Class keyAttributesClass;
        static Class oldAuthorityKeyIdentifierClass;
        static Class oldBasicConstraintsClass;
        static Class oldCRLDistributionPointsClass;
        static Class oldIssuingDistributionPointClass;
        static Class pkcs12ExportPermissionClass;

        /**
         * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
         * same message, so lookups can sit inside the constructor's conditional expressions
         * without a throws clause.
         */
        static Class classForName(String s) {
                try {
                        return Class.forName(s);
                } catch(ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }

        // The license is hex: payload, then a 20-byte SHA-1 of payload plus salt, then a 128-byte RSA signature.
        private static final boolean verifyLicense(String s) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
                // Providers must be installed first because Signature.getInstance("SHA/RSA") below
                // searches the registered providers, and this provider maps that name to IAIK's
                // ShaRSASignature. Inserting at position 1 moves providers already installed down
                // by one, and constructing Entrust here also runs all of its registrations.
                if(Security.getProvider("Entrust") == null) {
                        Security.insertProviderAt(new Entrust(), 1);
                }
                if(Security.getProvider("IAIK") == null) {
                        Security.insertProviderAt(new IAIK(), 2);
                }
                ByteArray licenseArray = new ByteArray();
                licenseArray.fromHexString(s);
                byte licenseBytes[] = licenseArray.getArray();
                // The hash and signature take 148 bytes, so anything that leaves no room for at
                // least one payload byte is rejected before any copying.
                if(licenseBytes.length < 149) {
                        return false;
                }
                byte signatureBytes[] = new byte[128];
                byte hashBytes[] = new byte[20];
                // Worked layout for a 200-byte license: the payload is bytes 0..51 (length 52),
                // the hash is bytes 52..71 and the signature is bytes 72..199.
                byte payloadBytes[] = new byte[licenseBytes.length - 148];
                System.arraycopy(licenseBytes, licenseBytes.length - 148, hashBytes, 0, 20);
                System.arraycopy(licenseBytes, licenseBytes.length - 128, signatureBytes, 0, 128);
                System.arraycopy(licenseBytes, 0, payloadBytes, 0, licenseBytes.length - 148);
                // The salt is appended in BigInteger.toByteArray form, which is minimal big-endian
                // two's complement; changing this number or its encoding makes every existing
                // license fail the hash comparison.
                BigInteger salt = new BigInteger("1552551556678883828818388288382");
                ByteArray saltedArray = new ByteArray(payloadBytes);
                saltedArray.append(salt.toByteArray());
                byte saltedBytes[] = saltedArray.getArray();
                byte digestBytes[] = (new SHA()).digest(saltedBytes);
                ByteArray expectedHash = new ByteArray(hashBytes);
                ByteArray actualHash = new ByteArray(digestBytes);
                // The license is rejected before any signature work if the stored hash differs
                // from SHA-1 of payload plus salt.
                if(!expectedHash.isEqual(actualHash)) {
                        return false;
                }
                ByteArray keyArray = new ByteArray();
                // Encoded RSA public key bytes, parsed by the RSAPublicKey constructor; the
                // license signature must verify under this key.
                keyArray.fromHexString("30819f300d06092a864886f70d010101050003818d0030818902818100a89d01bb7ec5f9074ab398bdc0572ab8f84fe9cc81f15a0d4d9a7d0cd0c541652a2115ef855f7ff6ad38af189e5e492f4b322afd1d93351906eeb5e5501abdf2d500246b9ac1ce82a73f6da2a0e18394ca52dc3fefe559d8c62b65d32c18d71f939323f41dc406d393c62476d4e0628c7c4e801cdab6615aeff0a0e8425fff990203010001");
                RSAPublicKey publicKey = new RSAPublicKey(keyArray.getArray());
                Signature signature = Signature.getInstance("SHA/RSA");
                signature.initVerify(publicKey);
                // The signed message is the salted payload followed by the 20 stored hash bytes,
                // in that order; a different order or leaving out the hash changes the bytes being
                // verified.
                signature.update(saltedBytes);
                signature.update(hashBytes);
                if(!signature.verify(signatureBytes)) {
                        return false;
                } else {
                        return true;
                }
        }

        /**
         * Returns normally only when the license verifies. Otherwise it writes a message to
         * standard error and calls System.exit(0), which stops the JVM with status zero.
         */
        final static void enforceLicense() {
                try {
                        // Both flags stay raised for the whole check and are lowered on the
                        // success, rejection and caught-exception paths, before any exit.
                        SeedGenerator.setEntrustChecked(true);
                        RSA.setPlatformChecked(true);
                        // Creates licenseImpl with its no-argument constructor and casts it to
                        // license. A missing class, a failed construction or a failed cast throws
                        // and reaches the catch below, as does any exception from verifyLicense.
                        String s = ((license) Class.forName("com.solrator.toolkit.security.provider.licenseImpl").newInstance()).getLicenseString();
                        if(verifyLicense(s)) {
                                SeedGenerator.setEntrustChecked(false);
                                RSA.setPlatformChecked(false);
                        } else {
                                System.err.println("Sorry, no License for this platform found");
                                SeedGenerator.setEntrustChecked(false);
                                RSA.setPlatformChecked(false);
                                System.exit(0);
                        }
                } catch(Exception e) {
                        System.err.println("Sorry, no License for this platform found");
                        SeedGenerator.setEntrustChecked(false);
                        RSA.setPlatformChecked(false);
                        System.exit(0);
                }
        }

        /**
         * verifyLicense looks up the provider by the name "Entrust". Each put maps a "Type.Name"
         * service key to an implementation class, and each "Alg.Alias" key sends another name or
         * OID to a primary name of the same type.
         */
        public Entrust() {
                super("Entrust", 1.01D, "Entrust Security Provider v1.01");
                put("MessageDigest.SHA-1", "iaik.security.md.SHA");
                put("Alg.Alias.MessageDigest.SHA", "SHA-1");
                put("Signature.EntrustRawDSA", "com.solrator.toolkit.security.provider.EntrustRawDSA");
                put("Alg.Alias.Signature.RawDSA", "EntrustRawDSA");
                put("Signature.DSA", "com.solrator.toolkit.security.provider.EntrustDSA");
                put("Alg.Alias.Signature.SHA/DSA", "DSA");
                put("Alg.Alias.Signature.SHA-1/DSA", "DSA");
                put("Alg.Alias.Signature.DSS", "DSA");
                // The dotted-number aliases let a lookup by an algorithm's OID string reach the
                // same implementation as its name.
                put("Alg.Alias.Signature.1.3.14.3.2.13", "DSA");
                put("Alg.Alias.Signature.1.3.14.3.2.27", "DSA");
                put("Alg.Alias.Signature.1.3.14.3.2.29", "DSA");
                put("Alg.Alias.Signature.1.2.840.10040.4.3", "DSA");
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
                put("Signature.ECDSA", "com.solrator.toolkit.security.provider.EntrustECDSA");
                put("Alg.Alias.Signature.SHA/ECDSA", "ECDSA");
                put("Alg.Alias.Signature.SHA-1/ECDSA", "ECDSA");
                put("Alg.Alias.Signature.ECDSS", "ECDSA");
                put("Alg.Alias.Signature.SHAwithECDSA", "ECDSA");
                put("Alg.Alias.Signature.SHA1withECDSA", "ECDSA");
                put("Alg.Alias.Signature.1.2.840.10045.4.1", "ECDSA");
                put("KeyPairGenerator.RSA", "com.solrator.toolkit.security.provider.RSAKeyPairGenerator");
                put("KeyPairGenerator.DSA", "iaik.security.dsa.DSAKeyPairGenerator");
                put("KeyPairGenerator.ECDSA", "com.solrator.toolkit.security.provider.ECDSAKeyPairGenerator");
                put("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");
                put("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12", "DSA");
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
                // The RSA cipher is this package's RSA class, whose flag enforceLicense raises and
                // lowers around the license check.
                put("Cipher.RSA", "com.solrator.toolkit.security.provider.RSA");
                put("KeyGenerator.DES", "iaik.security.cipher.DESKeyGenerator");
                put("KeyGenerator.3DES", "iaik.security.cipher.TripleDESKeyGenerator");
                put("Alg.Alias.KeyGenerator.DESede", "3DES");
                put("KeyGenerator.CAST128", "iaik.security.cipher.CAST128KeyGenerator");
                put("Alg.Alias.KeyGenerator.CAST5", "CAST128");
                put("Alg.Alias.KeyGenerator.CAST", "CAST128");
                put("KeyGenerator.RC2", "iaik.security.cipher.RC2KeyGenerator");
                put("KeyGenerator.RC4", "iaik.security.cipher.RC4KeyGenerator");
                put("KeyFactory.ECDSA", "com.solrator.toolkit.security.provider.ECDSAKeyFactory");
                put("Alg.Alias.KeyFactory.1.2.840.10045.2.1", "ECDSA");
                put("KeyFactory.RSA", "iaik.security.rsa.RSAKeyFactory");
                put("KeyFactory.DSA", "iaik.security.dsa.DSAKeyFactory");
                put("AlgorithmParameters.PasswordBasedMac", "com.solrator.toolkit.asn1.structures.PasswordBasedMacParameters");
                put("AlgorithmParameters.Cast5", "com.solrator.toolkit.asn1.structures.Cast5Parameters");
                put("AlgorithmParameters.Cast5Mac", "com.solrator.toolkit.asn1.structures.Cast5MacParameters");
                put("SecureRandom.ANSI", "com.solrator.toolkit.security.provider.AnsiRandom1");
                put("KeyStore.Entrust", "com.solrator.toolkit.credentials.EntrustKeyStoreSpi");
                // Loads these IAIK classes by name before the X509Extensions.register calls below.
                Util.loadClass("iaik.asn1.ASN1", true);
                Util.loadClass("iaik.asn1.structures.AlgorithmID", true);
                Util.loadClass("iaik.x509.X509Extensions", true);
                // Each extension class is registered under that class's oid field, so
                // X509Extensions can map the OID to the class. The conditional calls classForName
                // only while the static field is still null and keeps the result for later
                // constructions.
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
                X509Extensions.register(PKCS12ExportPermission.oid, pkcs12ExportPermissionClass != null ? pkcs12ExportPermissionClass : (pkcs12ExportPermissionClass = classForName("com.solrator.toolkit.x509.extensions.PKCS12ExportPermission")));
                // Makes this package's SeedGenerator the default for IAIK's random package; it is
                // the same class whose flag enforceLicense sets.
                iaik.security.random.SeedGenerator.setDefault(seedGeneratorClass != null ? seedGeneratorClass : (seedGeneratorClass = classForName("com.solrator.toolkit.security.provider.SeedGenerator")));
        }

        static Class seedGeneratorClass;

        /**
         * Same text that enforceLicense prints on failure, where it is written out as literals.
         */
        static final String LICENSE_ERROR_MESSAGE = "Sorry, no License for this platform found";

        static final String OS390_NAME = "OS/390";

        /**
         * "os.name" is the standard Java system property key for the operating system's name.
         */
        static final String OS_NAME_PROPERTY = "os.name";
}
