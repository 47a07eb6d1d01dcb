/*
 * Runs a client's certificate management exchanges with a PKI: it builds CMP request messages,
 * sends them through a ManagerTransport, and checks and unpacks the responses into the
 * certificates, private keys and certificate histories kept in inherited state. createUser,
 * recoverCertificates, updateSigningKeys, updateEncryptionKeys and getClientSettings each draw a
 * fresh 16-byte sender nonce, start a new session, write one framed request, read one response and
 * hand it to a parser. The update, recovery and initialization parsers run checkHeader and then a
 * MAC or signature check before they store anything. Password-protected requests leave their
 * random salt and transaction ID in fields, and the response MAC check and the later confirmation
 * reuse them. After a successful exchange, either the refNo and authCode pair or the old
 * certificate and key is kept so that writeComplete can send a confirmation or a cancellation, and
 * that state is wiped as it does so.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.asn1.structures.AlgorithmIdentifier;
import com.solrator.toolkit.asn1.structures.Cast5MacParameterSpec;
import com.solrator.toolkit.asn1.structures.CertTemplateCMP;
import com.solrator.toolkit.asn1.structures.Controls;
import com.solrator.toolkit.asn1.structures.Extension;
import com.solrator.toolkit.asn1.structures.PKIHeader;
import com.solrator.toolkit.asn1.structures.PMACVALUE;
import com.solrator.toolkit.asn1.structures.POPSigningKeyInputCMP;
import com.solrator.toolkit.asn1.structures.PasswordBasedMacParameterSpec;
import com.solrator.toolkit.asn1.structures.SubjectPublicKeyInfo;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.PKIXException;
import com.solrator.toolkit.security.provider.ConfinedKey;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.EntrustECDSA;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.X509CertificateWrapper;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.security.dsa.DSAParams;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.dsa.DSAPublicKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Builds PKIX-CMP requests for the PKI and parses its responses.
 */
public final class PKIXCMP extends PKIX {

    /**
     * The salt used in password key derivation.
     */
    private byte[] salt;

    /**
     * Transaction ID of the current exchange. The policy, key update and user request builders set
     * it to a fresh random int written as decimal text, and the two confirmation builders copy it
     * into their headers so the confirmation carries the same ID as the request. Example: a random
     * value of -4711 becomes the five bytes of the text "-4711".
     */
    OCTET_STRING transactionID;

    /**
     * Every response parser compares the body tag against this value before checking for its own
     * expected tag. Both cancellation builders use it as the body tag and also as the request type
     * byte inside the GULS wrapper.
     */
    private final byte errorTag; // error tag is 23

    /**
     * Body tag of the request built by buildPolicyRequest, which holds a single policy certificate
     * request OID.
     */
    private final byte policyRequestTag; // policy request tag is 21

    /**
     * Tag of the empty confirmation body in buildPasswordProtectedRequest; buildCertConfirmation
     * writes the same number as a literal.
     */
    private final byte confirmationTag; // certificate confirmation is 19

    private final byte revocationTag; // revocation request is 11

    /**
     * buildUserRequest compares its osTag argument against this value to choose the single-request
     * recovery body, and recoverCertificates passes it as that body tag.
     */
    private final byte recoveryTag; // recovery request is 9

    /**
     * Both key update builders place their certificate request under this body tag; the matching
     * responses are then required to carry body tag 8.
     */
    private final byte certificateRequestTag = 7;

    private byte pendingTag;

    /**
     * Creates a key pair of the named algorithm, with mode passed to initialize as the key size
     * and the inherited ansiRandom as the random source. updateEncryptionKeys uses it for a fresh
     * 2048-bit RSA protocol key.
     */
    private KeyPair generateKeyPair(int mode, String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        keyPairGenerator.initialize(mode, ansiRandom);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Removes one tag-and-length header from a DER value and returns the content bytes. Leading
     * bytes with the high bit set are skipped, then one more byte is taken as the tag. If the
     * length byte has the high bit set, its low seven bits give the number of extra length bytes
     * to skip. Example: 04 14 followed by 20 bytes gives start 2 and returns those 20 bytes; 04 81
     * C8 followed by 200 bytes gives start 3.
     */
    private byte[] stripTlvHeader(byte[] input) {

        // strip off the primitive octet string tag and length bytes
        int start = 0;
        while (ByteArray.toInt(input[start]) > 127)
            start++;
        start++;
        if (ByteArray.toInt(input[start]) > 127)
            start += ByteArray.toInt(input[start]) - 128;
        start++;

        byte[] output = new byte[input.length - start];

        System.arraycopy(input, start, output, 0, (input.length - start));
        return output;
    }

    /**
     * Reads the certificate extension with the given OID and strips its outer octet string header.
     * The request headers place the resulting bytes in senderKID, so the certificate used for
     * signing must carry this extension.
     */
    private byte[] getSubjectKeyIdentifier(X509Certificate certificate) {

        // extract key identifier by stripping off the extension type and length
        return stripTlvHeader(certificate.getExtensionValue("2.5.29.14"));
    }

    /**
     * Signs the DER encoding of dcb with SHA-1 and the scheme matching the key's algorithm name
     * (RSA, DSA or ECDSA), and returns the signature as a BIT_STRING. Callers pass the SEQUENCE of
     * header and body before the protection element is appended. That is the same two-element
     * SEQUENCE verifySignature rebuilds when checking a response. Any other algorithm name fails
     * with PKIXException before a Signature is initialised.
     */
    private BIT_STRING signBody(ASN1Object dcb, PrivateKey oldSignKey) throws PKIXException, NoSuchAlgorithmException {

        Signature sig = null;
        if (oldSignKey.getAlgorithm().compareTo("RSA") == 0)
            sig = Signature.getInstance("SHA-1/RSA");
        else if (oldSignKey.getAlgorithm().compareTo("DSA") == 0)
            sig = Signature.getInstance("SHA-1/DSA");
        else if (oldSignKey.getAlgorithm().compareTo("ECDSA") == 0)
            sig = Signature.getInstance("SHA-1/ECDSA");
        else
            throw new PKIXException("Unknown signing key type!");

        try {
            // Keys of the provider private key class tested here are signed through a ConfinedKey
            // wrapper; every other key goes to initSign as it is.
            ConfinedKey confinedOldSignKey = null;
            if (oldSignKey instanceof EntrustPrivateKey)
                confinedOldSignKey = new ConfinedKey((EntrustPrivateKey) oldSignKey);
            if (confinedOldSignKey != null)
                sig.initSign(confinedOldSignKey);
            else
                sig.initSign(oldSignKey);
        }
        catch (InvalidKeyException ike) {
            throw new PKIXException("Old signing key is invalid: " + ike.getMessage());
        }

        // generate signature
        try {
            ASN1 encodedCertHdr = new ASN1(dcb);
            byte[] accessBlockArray = encodedCertHdr.toByteArray();
            // The whole encoding is fed in one update call, so the signature covers exactly the
            // bytes of dcb as it stands at this moment.
            sig.update(accessBlockArray);
            return new BIT_STRING(sig.sign());
        }
        catch (CodingException ex) {
            throw new PKIXException(ex.getMessage());
        }
        catch (SignatureException e) {
            throw new PKIXException("Signing failed: " + e.getMessage());
        }
    }

    /**
     * Builds the signed cancellation for the certificate flow. The header names the certificate
     * subject as sender and carries its key identifier and both nonces, and the body is an error
     * with status 2, error code -99 and a text. The message is signed with oldSignKey and
     * GULS-wrapped with errorTag as the request type. writeComplete calls this when toClient is
     * false and no refNo is held.
     */
    private byte[] buildCancelMessage(X509Certificate x509, PrivateKey oldSignKey) throws PKIXException,
    NoSuchAlgorithmException {

        // create PKIMessage sequence component
        ConstructedType pkiMessage = new SEQUENCE();

        // build PKI header
        PKIHeader header = new PKIHeader(0);
        header.setSender(new GeneralName(GeneralName.directoryName, x509.getSubjectDN()));

        // The protection algorithm here is chosen by the private key's class, whereas the other
        // signed builders compare the key's algorithm name.
        if (oldSignKey instanceof RSAPrivateKey) {
            header.setProtectionAlg(AlgorithmID.sha1WithRSAEncryption);
        } else if (oldSignKey instanceof DSAPrivateKey) {

            // get the dsa params to include in signing alg id
            DSAParams dsaParams = (DSAParams) ((DSAPrivateKey) oldSignKey).getParams();
            // DSA domain parameters are read from the private key in this builder, while the other
            // builders read them from the certificate's public key.
            header.setProtectionAlg(new AlgorithmID(AlgorithmID.dsaWithSHA1.getAlgorithm(), dsaParams
                    .toASN1Object()));
        } else if (oldSignKey instanceof ECDSAPrivateKey) {
            // get the EC params to include in signing alg id
            ECDSAPublicKey EcdsaPubKey = (ECDSAPublicKey) x509.getPublicKey();
            // ECDSA curve parameters come from the certificate's public key; if they cannot be
            // decoded, the failure is reported as NoSuchAlgorithmException.
            ECParameters ecParams = null;
            try {
                ecParams = EcdsaPubKey.getECParameters();
            }
            catch (CodingException ce) {
                throw new NoSuchAlgorithmException(
                        "Fatal internal error. Can't grab ECParameters from the ECDSA public key !.");
            }
            header.setProtectionAlg(new AlgorithmID(EntrustECDSA.ecdsaWithSHA1, ecParams.toASN1Object()));
        }
        // No transaction ID is set in this message, unlike the confirmation built by
        // buildCertConfirmation.
        header.setSenderKID(new OCTET_STRING(getSubjectKeyIdentifier(x509)));
        header.setSenderNonce(new OCTET_STRING(m_senderNonce));
        // m_recipNonce holds the nonce that checkHeader stored from the last response, so it is
        // echoed back here.
        header.setRecipNonce(new OCTET_STRING(m_recipNonce));
        try {
            pkiMessage.addComponent(header.toASN1Object());
        }
        catch (CodingException ce) {
            throw new PKIXException("Could not generate update non confirmation: " + ce.getMessage());
        }

        // The error content is status info, the code -99 and a context-tag-0 text, the same three
        // parts that buildAddressedRequest writes.
        ConstructedType pKiStatusInfo = new SEQUENCE();
        pKiStatusInfo.addComponent(new INTEGER(2));
        ConstructedType error = new SEQUENCE();
        error.addComponent(pKiStatusInfo);
        error.addComponent(new INTEGER(-99));
        error.addComponent(new CON_SPEC(0, new IA5String("transaction cancelled by client")));

        CON_SPEC errorMsg = new CON_SPEC(errorTag, error);
        pkiMessage.addComponent(errorMsg);
        // protect with signature
        BIT_STRING bb = signBody(pkiMessage, oldSignKey);
        // The protection is appended only after signBody has encoded the two-element SEQUENCE, so
        // the signature covers header and body alone.
        pkiMessage.addComponent(new CON_SPEC(0, bb));

        // Uses GULS framing rather than the length prefix of the request builders; errorTag is
        // also the request type byte inside the wrapper.
        return wrapInGuls(pkiMessage, errorTag);
    }

    /**
     * Builds the signed confirmation for the certificate flow after a key update. The header names
     * the certificate subject as sender and its issuer as recipient, and reuses the stored
     * transactionID and both nonces. The body is empty under tag 19, and the message is signed
     * with oldSignKey and length-framed with type 0. ECDSA parameters that cannot be decoded
     * surface as PKIXException through the CodingException handler.
     */
    private byte[] buildCertConfirmation(X509Certificate x509, PrivateKey oldSignKey) throws PKIXException,
    NoSuchAlgorithmException {

        ConstructedType pkiMessage = new SEQUENCE();

        // build header
        try {
            PKIHeader header = new PKIHeader(1);

            // The protection algorithm follows the key's algorithm name. The DSA and ECDSA
            // identifiers embed domain parameters read from the certificate's public key, so the
            // key and the certificate must belong together.
            if (oldSignKey.getAlgorithm().compareTo("RSA") == 0)
                header.setProtectionAlg(AlgorithmID.sha1WithRSAEncryption);
            else if (oldSignKey.getAlgorithm().compareTo("DSA") == 0) {
                DSAPublicKey dsaPubKey = (DSAPublicKey) x509.getPublicKey();
                DSAParams dsaParams = (DSAParams) dsaPubKey.getParams();
                header
                .setProtectionAlg(new AlgorithmID(AlgorithmID.dsaWithSHA1.getAlgorithm(), dsaParams
                        .toASN1Object()));
            } else if (oldSignKey.getAlgorithm().compareTo("ECDSA") == 0) {
                // get the EC params to include in signing alg id
                ECDSAPublicKey EcdsaPubKey = (ECDSAPublicKey) x509.getPublicKey();
                ECParameters ecParams = EcdsaPubKey.getECParameters();
                header.setProtectionAlg(new AlgorithmID(EntrustECDSA.ecdsaWithSHA1, ecParams.toASN1Object()));
            }

            // sender info
            header.setSender(new GeneralName(GeneralName.directoryName, x509.getSubjectDN()));

            // recipient info
            X509CertificateWrapper wrapper = new X509CertificateWrapper(x509);
            header.setRecipient(new GeneralName(GeneralName.directoryName, wrapper.getIssuer()));
            // The key identifier from the certificate's own extension tells the receiver which key
            // signed the message.
            header.setSenderKID(new OCTET_STRING(getSubjectKeyIdentifier(x509)));

            // Reuses the ID stored by the last request built in this object, so the confirmation
            // belongs to that exchange.
            header.setTransactionID(transactionID);
            header.setSenderNonce(new OCTET_STRING(m_senderNonce));
            header.setRecipNonce(new OCTET_STRING(m_recipNonce));

            // freetext
            String[] freeText = new String[2];
            freeText[0] = "Entrust Version 5.0";
            freeText[1] = "Entrust User 5.0";

            // The header free text is two fixed strings, the same pair that every other builder
            // that sets free text writes.
            header.setFreeText(freeText);

            ASN1Object dcb = header.toASN1Object();
            pkiMessage.addComponent(dcb);

        }
        catch (CodingException ce) {
            throw new PKIXException("Unable to create header: " + ce.getMessage());
        }

        // An empty body under tag 19, the same value held in confirmationTag.
        pkiMessage.addComponent(new CON_SPEC(19, new NULL()));

        // protect with signature
        BIT_STRING bb = signBody(pkiMessage, oldSignKey);
        pkiMessage.addComponent(new CON_SPEC(0, bb));

        // Type byte 0 in the length frame, where the password-protected confirmation uses 5.
        return wrapWithLength(pkiMessage, (byte) 0);
    }

    /**
     * Builds the password-protected cancellation that writeComplete sends when a refNo is held.
     * The recipient is the transport's address as an IP address name, senderKID is the refNo text,
     * and the body has the same error structure as buildCancelMessage. The protection algorithm
     * comes from buildPbmParameters, which advertises an empty salt, so the MAC is computed with
     * authCode and an empty salt. The result is GULS-wrapped with errorTag.
     */
    private byte[] buildAddressedRequest(String address, SecureStringBuffer refNo, SecureStringBuffer authCode) throws PKIXException,
    NoSuchAlgorithmException {
        ConstructedType pkiMessage = new SEQUENCE();

        // build header
        try {
            PKIHeader header = new PKIHeader(0);

            // recipient info
            header.setRecipient(new GeneralName(GeneralName.iPAddress, address));

            // protection alg
            header.setProtectionAlg(new AlgorithmID(buildPbmParameters()));
            try {
                // The refNo text becomes senderKID as ISO-8859-1 bytes. Two spellings of that
                // charset name are tried in turn, and the platform default charset is the last
                // resort; the other builders repeat this pattern.
                header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes("iso_8859-1")));
            }
            catch (java.io.UnsupportedEncodingException uee1) {
                try {
                    header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes("iso8859-1")));
                }
                catch (java.io.UnsupportedEncodingException uee2) {
                    // if nothing works use the default encoding
                    header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes()));
                }
            }
            // Both nonces are carried, so the PKI can tie this cancellation to its last response.
            header.setSenderNonce(new OCTET_STRING(m_senderNonce));
            header.setRecipNonce(new OCTET_STRING(m_recipNonce));
            pkiMessage.addComponent(header.toASN1Object());
        }
        catch (CodingException ce) {
            throw new PKIXException("Unable to create header: " + ce.getMessage());
        }

        // build the error body
        ConstructedType pKiStatusInfo = new SEQUENCE();
        pKiStatusInfo.addComponent(new INTEGER(2));
        ConstructedType error = new SEQUENCE();
        error.addComponent(pKiStatusInfo);
        error.addComponent(new INTEGER(-99));
        error.addComponent(new CON_SPEC(0, new IA5String("transaction cancelled by client")));

        CON_SPEC errorMsg = new CON_SPEC(errorTag, error);
        pkiMessage.addComponent(errorMsg);
        // The empty salt keeps the MAC key derived from authCode alone, matching the empty salt in
        // the advertised parameters. Example: an 8-byte authCode gives an 8-byte hash input.
        BIT_STRING bb = computeCastMac(pkiMessage, authCode, new byte[0]);
        pkiMessage.addComponent(new CON_SPEC(0, bb));

        return wrapInGuls(pkiMessage, errorTag);
    }

    /**
     * Builds the password-protected confirmation that writeComplete sends after createUser or
     * recoverCertificates. The header advertises a password-based MAC (SHA-1 one-way function,
     * 1000 iterations, CAST5 MAC sizes 64 and 80) with a freshly drawn salt, names the CA
     * certificate's issuer as recipient, and carries refNo as senderKID and the stored
     * transactionID. An empty confirmation body follows. The MAC over header and body uses
     * authCode and the new salt, and the message is length-framed with type byte 5.
     */
    private byte[] buildPasswordProtectedRequest(SecureStringBuffer refNo, SecureStringBuffer authCode) throws PKIXException,
    NoSuchAlgorithmException {
        ASN1Object pbm = new SEQUENCE();
        ConstructedType pkiMessage = new SEQUENCE();

        // build header
        try {
            PKIHeader header = new PKIHeader(1);

            // protection alg
            AlgorithmID pbmID = new AlgorithmIdentifier("1.2.840.113533.7.66.13", "passwordBasedMac");
            PasswordBasedMacParameterSpec pbmParameterSpec = new PasswordBasedMacParameterSpec();
            AlgorithmIdentifier owf = new AlgorithmIdentifier(AlgorithmID.sha1);
            owf.setNoParameters(true);

            // Refills the existing salt array with new random bytes, so the field must already
            // hold the array that buildUserRequest or buildPolicyRequest created; its length of 10
            // carries over.
            ansiRandom.nextBytes(salt);
            pbmParameterSpec.setSalt(new OCTET_STRING(salt));
            pbmParameterSpec.setOwf(owf);
            pbmParameterSpec.setIterationCount(new INTEGER(1000));
            AlgorithmIdentifier macAlgorithmIdentifier = new AlgorithmIdentifier(new ObjectID("1.2.840.113533.7.66.11"));
            Cast5MacParameterSpec cast5MacParamSpec = new Cast5MacParameterSpec();
            cast5MacParamSpec.setMacLength(new INTEGER(64));
            cast5MacParamSpec.setKeyLength(new INTEGER(80));

            // The Cast5Mac and PasswordBasedMac parameter objects come from the security providers
            // registered at run time. A missing one throws NoSuchAlgorithmException, which this
            // method passes on.
            AlgorithmParameters aid = AlgorithmParameters.getInstance("Cast5Mac");
            try {
                aid.init(cast5MacParamSpec);
            }
            catch (java.security.spec.InvalidParameterSpecException ee) {
                // Invalid parameter specs are turned into CodingException so that the shared
                // handler below reports them as a header failure.
                throw new CodingException("Invalid parameter specification");
            }
            macAlgorithmIdentifier.setAlgorithmParameters(aid);
            pbmParameterSpec.setMac(macAlgorithmIdentifier);

            AlgorithmParameters pbmAlgorithmParams = AlgorithmParameters.getInstance("PasswordBasedMac");
            try {
                pbmAlgorithmParams.init(pbmParameterSpec);
            }
            catch (java.security.spec.InvalidParameterSpecException ee) {
                throw new CodingException("Invalid parameter specification");
            }

            pbmID.setAlgorithmParameters(pbmAlgorithmParams);
            // The recipient comes from the certificate returned by getCaCertificate, so a CA
            // certificate must be available before this runs.
            X509Certificate ca = getCaCertificate();
            X509CertificateWrapper wrapper = new X509CertificateWrapper(ca);
            header.setRecipient(new GeneralName(GeneralName.directoryName, wrapper.getIssuer()));

            header.setProtectionAlg(pbmID);
            try {
                header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes("iso_8859-1")));
            }
            catch (java.io.UnsupportedEncodingException uee1) {
                try {
                    header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes("iso8859-1")));
                }
                catch (java.io.UnsupportedEncodingException uee2) {
                    // if nothing works use the default encoding
                    header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes()));
                }
            }

            // The same transaction ID as the request this message confirms.
            header.setTransactionID(transactionID);

            header.setSenderNonce(new OCTET_STRING(m_senderNonce));
            header.setRecipNonce(new OCTET_STRING(m_recipNonce));

            // freetext
            String[] freeText = new String[2];
            freeText[0] = "Entrust Version 5.0";
            freeText[1] = "Entrust User 5.0";

            header.setFreeText(freeText);

            ASN1Object dcb = header.toASN1Object();

            pkiMessage.addComponent(dcb);
        }
        catch (CodingException ce) {
            throw new PKIXException("Unable to create header: " + ce.getMessage());
        }

        // protect with the MAC built over the header and the empty body
        pkiMessage.addComponent(new CON_SPEC(confirmationTag, new NULL()));
        // The refilled salt is used both for the key here and in the advertised parameters, so the
        // receiver can derive the same key from the header.
        BIT_STRING bb = computeCastMac(pkiMessage, authCode, salt);
        pkiMessage.addComponent(new CON_SPEC(0, bb));
        // Framed with type byte 5, unlike the other length-framed builders, which pass 0.
        return wrapWithLength(pkiMessage, (byte) 5);
    }

    /**
     * Writes the confirmation or cancellation message to the PKI through the
     * given transport.
     * 
     * @param manager the transport to the PKI.
     * @param toClient true to send a confirmation, false to send a cancellation.
     * 
     * @throws PKIXException if building the byte array fails or writing it to
     * the OutputStream fails.
     */
    public void writeComplete(ManagerTransport manager, boolean toClient) throws PKIXException, NoSuchAlgorithmException {
        byte[] out = null;
        // Needs either refNo, set by createUser or recoverCertificates, or m_cert, set by the
        // update methods. A second call after completion fails here because the state is cleared
        // below.
        if (m_refNo == null && m_cert == null)
            throw new PKIXException("In wrong state to call writeComplete.");

        // a cancel is built out of a header and an error message with
        // status of rejection
        if (toClient) {
            // A held refNo takes precedence: when both kinds of state are present, the
            // password-protected messages are chosen.
            if (m_refNo != null)
                out = buildPasswordProtectedRequest(m_refNo, m_authCode);
            else
                // build a cert confirm
                out = buildCertConfirmation(m_cert, m_key);
        } else {
            if (m_refNo != null)
                out = buildAddressedRequest(manager.getAddress(), m_refNo, m_authCode);
            else
                out = buildCancelMessage(m_cert, m_key);
        }

        // The secrets, certificate and key are cleared before anything is written. A failed send
        // therefore still leaves the object unable to send another confirmation or cancellation
        // for the same exchange.
        if (m_refNo != null)
            m_refNo.wipe();
        if (m_authCode != null)
            m_authCode.wipe();
        m_refNo = null;
        m_authCode = null;
        m_cert = null;
        m_key = null;
        try {
            // Writing and flushing the request are the only steps whose failure reaches the
            // caller.
            manager.getOutputStream().write(out);
            manager.getOutputStream().flush();
            // read the response, but don't worry if it doesn't arrive.
            try {
                // The PKI's answer to the confirmation or cancellation is read and discarded, and
                // any failure while reading it is swallowed.
                manager.readPKIXCMPResponse(false);
            }
            catch (Exception ex) {

            }
        }
        catch (IOException e) {
            throw new PKIXException("Could not send acknowledgement to the PKI: " + e.getMessage());
        }
    }

    /**
     * Builds the password-protected request behind getClientSettings. It draws a new 10-byte salt
     * into the field and a new transactionID, and advertises the password-based MAC parameters
     * (SHA-1, 1000 iterations, CAST5 MAC sizes 64 and 80). The body holds a single
     * policyCertificateRequest OID under policyRequestTag. The MAC uses authCode and the new salt,
     * and getClientSettings later checks the response with that same stored salt.
     */
    private byte[] buildPolicyRequest(String address, SecureStringBuffer refNo, SecureStringBuffer authCode) throws PKIXException {
        ConstructedType pkiMessage = new SEQUENCE();
        ObjectID policyReq = new ObjectID("1.2.840.113533.7.78.0", "policyCertificateRequest");

        // build header
        try {

            PKIHeader header = new PKIHeader(1);

            // protection alg
            AlgorithmID pbmID = new AlgorithmIdentifier("1.2.840.113533.7.66.13", "passwordBasedMac");
            PasswordBasedMacParameterSpec pbmParameterSpec = new PasswordBasedMacParameterSpec();
            // Kept in the field because the response MAC must be checked with the same salt.
            salt = new byte[10];
            ansiRandom.nextBytes(salt);
            pbmParameterSpec.setSalt(new OCTET_STRING(salt));
            AlgorithmIdentifier owf = new AlgorithmIdentifier(AlgorithmID.sha1);
            owf.setNoParameters(true);
            pbmParameterSpec.setOwf(owf);
            pbmParameterSpec.setIterationCount(new INTEGER(1000));
            AlgorithmIdentifier macAlgorithmIdentifier = new AlgorithmIdentifier("1.2.840.113533.7.66.11",
            "cast5MAC");
            // The CAST5 MAC parameters are written directly as a SEQUENCE of 64 and 80 here,
            // instead of going through Cast5MacParameterSpec as the other builders do.
            ConstructedType cast5ParamNonseq = new SEQUENCE();
            cast5ParamNonseq.addComponent(new INTEGER(64));
            cast5ParamNonseq.addComponent(new INTEGER(80));
            macAlgorithmIdentifier.setParameter(cast5ParamNonseq);
            pbmParameterSpec.setMac(macAlgorithmIdentifier);
            AlgorithmParameters pbmAlgorithmParams = AlgorithmParameters.getInstance("PasswordBasedMac");
            try {
                pbmAlgorithmParams.init(pbmParameterSpec);
            }
            catch (java.security.spec.InvalidParameterSpecException ee) {
                throw new CodingException("Invalid parameter specification");
            }

            pbmID.setAlgorithmParameters(pbmAlgorithmParams);

            header.setProtectionAlg(pbmID);
            try {
                byte[] refBuff = refNo.getStringBuffer().toString().getBytes("iso_8859-1");
                header.setSenderKID(new OCTET_STRING(refBuff));
                // A new random int rendered as decimal text. Example: 123456 becomes the six bytes
                // "123456". It is stored so the confirmation messages can reuse it.
                transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso_8859-1"));
            }
            catch (UnsupportedEncodingException uee1) {
                try {
                    byte[] refBuff = refNo.getStringBuffer().toString().getBytes("iso8859-1");
                    header.setSenderKID(new OCTET_STRING(refBuff));
                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso8859-1"));
                }
                catch (java.io.UnsupportedEncodingException uee2) {
                    // if nothing works use the default encoding
                    byte[] refBuff = refNo.getStringBuffer().toString().getBytes();
                    header.setSenderKID(new OCTET_STRING(refBuff));
                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes());
                }
            }
            header.setTransactionID(transactionID);

            header.setSenderNonce(new OCTET_STRING(m_senderNonce));
            header.setRecipNonce(new OCTET_STRING(m_recipNonce));

            // freetext
            String[] freeText = new String[2];
            freeText[0] = "Entrust Version 5.0";
            freeText[1] = "Entrust User 5.0";

            header.setFreeText(freeText);

            ASN1Object dcb = header.toASN1Object();

            pkiMessage.addComponent(dcb);
        }
        catch (CodingException ce) {
            throw new PKIXException("Unable to create header: " + ce.getMessage());
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new PKIXException("Cryptographic core unavailable.");
        }

        // Body layout: SEQUENCE { SEQUENCE { policyCertificateRequest OID } }, carried under
        // policyRequestTag.
        ConstructedType policyRequest = new SEQUENCE();
        ConstructedType pkiArchiveControl = new SEQUENCE();
        pkiArchiveControl.addComponent(policyReq);
        policyRequest.addComponent(pkiArchiveControl);
        pkiMessage.addComponent(new CON_SPEC(policyRequestTag, policyRequest));

        // protect with a MAC

        try {
            // The MAC covers the header and the policy body, the only two components at this
            // point.
            BIT_STRING bb = computeCastMac(pkiMessage, authCode, salt);
            pkiMessage.addComponent(new CON_SPEC(0, bb));
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new PKIXException("Cryptographic core unavailable.");
        }

        return wrapWithLength(pkiMessage, (byte) 0);
    }

    /**
     * Sends a policy certificate request to the PKI and returns the client
     * settings carried in the response.
     */
    public byte[] getClientSettings(ManagerTransport transport, SecureStringBuffer refNo, SecureStringBuffer authCode)
    throws PKIXException {
        try {
            ASN1 asn = null;
            byte[] input = null;

            // A fresh 16-byte sender nonce goes into the request header built below.
            m_senderNonce = new byte[16];
            ansiRandom.nextBytes(m_senderNonce);

            // set up new Session
            transport.beginNewSession();

            // Building the request also stores the salt that verifyMac needs further down, so the
            // build must come before the check.
            byte[] out = buildPolicyRequest(transport.getAddress(), refNo, authCode);
            transport.getOutputStream().write(out);
            transport.getOutputStream().flush();
            input = transport.readPKIXCMPResponse(true);

            asn = new ASN1(input);

            // Component 1 of the response is the tagged body. respbody is the first element inside
            // the body's first element, and its component 1 is the octet string returned at the
            // end.
            ASN1Object pkirepmsg = (CON_SPEC) asn.getComponentAt(1);
            ASN1Object respbody = (SEQUENCE) pkirepmsg.getComponentAt(0).getComponentAt(0);

            // An error body is turned into a PKIXException carrying its integer and the first
            // UTF8String of its third element.
            if (asn.getComponentAt(1).getAsnType().getTag() == errorTag) {
                ASN1Object errBody = (SEQUENCE) pkirepmsg.getComponentAt(0);
                int certNumber = ((BigInteger) ((INTEGER) errBody.getComponentAt(1)).getValue()).intValue();
                SEQUENCE string = (SEQUENCE) errBody.getComponentAt(2);
                UTF8String error = (UTF8String) string.getComponentAt(0);

                throw new PKIXException("An error message was received from Entrust/Authority: " + "\"" + certNumber + " "
                        + error.getValue().toString() + "\"");
            }

            // verifyMac receives authCode as its password argument, together with the salt that
            // buildPolicyRequest stored.
            try { // Verify the Mac, before trusting the content of the
                // return message.
                verifyMac((SEQUENCE) asn.toASN1Object(), authCode, salt);
            }
            catch (NoSuchAlgorithmException nsae) {
                throw new PKIXException("Could not verify integrity of PKIX-CMP message from Manager: " + nsae.toString());
            }

            // Returns the raw content octets of the settings element.
            OCTET_STRING retrievedCert = (OCTET_STRING) respbody.getComponentAt(1);
            return (byte[]) retrievedCert.getValue();
        }
        catch (IOException ioe) {
            // IOException, GeneralSecurityException and CodingException are all turned into
            // PKIXException carrying only the original message.
            throw new PKIXException(ioe.getMessage());
        }
        catch (GeneralSecurityException gse) {
            throw new PKIXException(gse.getMessage());
        }
        catch (CodingException ce) {
            throw new PKIXException(ce.getMessage());
        }
    }

    /**
     * Replaces the encryption key pair through a signed key update. A fresh RSA protocol key goes
     * into the request, and its private half later decrypts the returned symmetric key. The
     * response is checked and parsed, which stores the new certificate, appends the new private
     * key and extends the history. Only after full success are the old certificate and key kept
     * for writeComplete.
     */
    public void updateEncryptionKeys(ManagerTransport transport, LdapDirectory directory, PrivateKey oldEncryptionKey, X509Certificate oldEncryptionCert, PrivateKey privEncryptionKeys[], X509Certificate newEncryptionCert, String[] certHistories,
            X509Certificate recoveryCert, ValidationInfo vi) throws NoSuchAlgorithmException, PKIXException {
        byte[] output = null;
        KeyPair keyPair = null;
        int mode = 2048;
        keyPair = generateKeyPair(mode, "RSA");
        // The existing private keys are adopted first, so the key from the response is appended
        // after them. newEncryptionCert becomes the stored encryption certificate, and the request
        // then names its issuer and serial number as the old certificate.
        m_encryptionPrivateKeys = privEncryptionKeys;
        storeEncryptionCertificate(newEncryptionCert);
        m_certHistories = certHistories;
        // Clearing m_cert and m_key before the exchange means a failure leaves no certificate-flow
        // state for writeComplete.
        m_cert = null;
        m_key = null;

        // Fresh sender nonce; checkHeader requires the response's recipient nonce to echo it.
        m_senderNonce = new byte[16];
        ansiRandom.nextBytes(m_senderNonce);
        transport.beginNewSession();

        try {
            // Any failure while building is reported as a PKIXException with the cause's message.
            output = buildKeyUpdateRequest((RSAPublicKey) keyPair.getPublic(), oldEncryptionKey, oldEncryptionCert);
        }
        catch (Exception e) {
            throw new PKIXException("Could not generate update request: " + e.getMessage());
        }

        try {
            transport.getOutputStream().write(output);
            transport.getOutputStream().flush();
            output = null;
        }
        catch (IOException ioe) {
            throw new PKIXException("Could not send certificate request to the PKI: " + ioe.getMessage());
        }
        try {
            // Failures while reading the response are reported in one PKIXException that keeps
            // only the cause's message.
            output = transport.readPKIXCMPResponse(true);
        }
        catch (Exception e) {
            throw new PKIXException("Could not read data from PKI by extracting GULS: " + e.getMessage());
        }

        ASN1 encodedResponse = null;
        try {

            encodedResponse = new ASN1(output);
        }
        catch (Exception e) {
            throw new PKIXException("Could not parse update response: " + e.getMessage());
        }
        // recoveryCert is handed on as the ca argument. The response must pass the header,
        // signature and certificate checks before the new certificate and key are stored.
        parseEncryptionKeyUpdateResponse(directory, (SEQUENCE) encodedResponse.toASN1Object(), keyPair
                .getPrivate(), recoveryCert, vi);
        // Set only after success, so writeComplete signs its confirmation with the old encryption
        // key and names the old encryption certificate.
        m_cert = oldEncryptionCert;
        m_key = oldEncryptionKey;
    }

    /**
     * Updates the signing certificate of an Entrust user.
     * @param transport the transport to the PKI.
     * @param directory the directory passed on to response validation.
     * @param oldSignKey the signing key used to sign the message to the PKI.
     * @param oldSignCert the current signing certificate.
     * @param newSignatureCert the certificate passed on to response validation.
     * @param keyPair the KeyPair to use for the new signing certificate.
     * @param vi the validation information used to check certificates.
     * 
     * @throws NoSuchAlgorithmException if some cryptographic core is unavailable
     * or a similar internal problem.
     * @throws PKIXException if the transport to the PKI or the processing of
     * its response fails.
     */
    public void updateSigningKeys(ManagerTransport transport, LdapDirectory directory, PrivateKey oldSignKey, X509Certificate oldSignCert, X509Certificate newSignatureCert, KeyPair keyPair,
            ValidationInfo vi) throws NoSuchAlgorithmException, PKIXException {
        byte[] output = null;

        // Cleared first so that a failed exchange leaves no certificate-flow state for
        // writeComplete.
        m_cert = null;
        m_key = null;

        m_senderNonce = new byte[16];
        ansiRandom.nextBytes(m_senderNonce);
        transport.beginNewSession();

        try {
            // The request asks for a certificate on keyPair's public key and is signed with
            // oldSignKey. Its proof of possession is a signature over the public key input made
            // with keyPair's private key.
            output = buildSigningKeyUpdateRequest(keyPair, oldSignKey, oldSignCert);
        }
        catch (Exception e) {
            throw new PKIXException("Could not generate update request: " + e.getMessage());
        }

        try {
            transport.getOutputStream().write(output);
            transport.getOutputStream().flush();
            output = null;
        }
        catch (IOException ioe) {
            throw new PKIXException("Could not send certificate request to the PKI: " + ioe.getMessage());
        }
        try {
            output = transport.readPKIXCMPResponse(true);
        }
        catch (Exception e) {
            throw new PKIXException("Could not read data from PKI by extracting GULS: " + e.getMessage());
        }

        ASN1 encodedResponse = null;
        try {

            encodedResponse = new ASN1(output);
        }
        catch (Exception e) {
            throw new PKIXException("Could not parse update response: " + e.getMessage());
        }

        // newSignatureCert is handed on as the ca argument; the new certificate is stored only
        // after header, signature and signer checks.
        parseSigningKeyUpdateResponse(directory, (SEQUENCE) encodedResponse.toASN1Object(), keyPair.getPrivate(),
                newSignatureCert, vi);
        // After success the old certificate and key are kept for writeComplete's confirmation, and
        // the new private key becomes the stored signing key.
        m_cert = oldSignCert;
        m_key = oldSignKey;
        setSigningKey(keyPair.getPrivate());
    }

    /**
     * Recovers an Entrust user.
     * @param oldKeys the signing key pair to request a certificate for.
     * @param newKeys the key pair used to protect the returned keys.
     * @param transport the transport to the PKI.
     * @param authCode a protection AuthCode.
     * @param refNo a RefNo.
     * @throws PKIXException if the transport to the PKI or the processing of
     * its response fails.
     * @throws java.security.NoSuchAlgorithmException if some cryptographic core
     * is unavailable or a similar internal problem.
     */
    public void recoverCertificates(KeyPair oldKeys, KeyPair newKeys, ManagerTransport transport, SecureStringBuffer authCode, SecureStringBuffer refNo) throws PKIXException,
    NoSuchAlgorithmException {

        byte[] output = null;

        // A fresh sender nonce per recovery; checkHeader compares the response's recipient nonce
        // against it.
        m_senderNonce = new byte[16];
        ansiRandom.nextBytes(m_senderNonce);
        transport.beginNewSession();

        // The request is MAC-protected with authCode and a new salt. It carries oldKeys' public
        // key for a signing certificate and newKeys' public key as the protocol encryption key.
        // newKeys must be an RSA pair, because the cast here is outside any handler.
        output = buildUserRequest(refNo, authCode, oldKeys, (RSAPublicKey) newKeys.getPublic(), recoveryTag);
        try {
            transport.getOutputStream().write(output);
            transport.getOutputStream().flush();
            output = null;
        }
        catch (IOException ioe) {
            throw new PKIXException("Could not send certificate request to the PKI: " + ioe.getMessage());
        }

        try {
            output = transport.readPKIXCMPResponse(true);
        }
        catch (Exception e) {
            throw new PKIXException("Could not read data from PKI by extracting GULS: " + e.getMessage());
        }

        ASN1 encodedResponse = null;
        try {
            encodedResponse = new ASN1(output);
        }
        catch (Exception e) {
            throw new PKIXException("Could not recover user: " + e.getMessage());
        }
        // authCode is the password for the response MAC, and newKeys' private key decrypts the
        // recovered encryption keys; nothing below runs unless parsing succeeds.
        parseRecoveryResponse((SEQUENCE) encodedResponse.toASN1Object(), authCode, newKeys.getPrivate());
        // The refNo and authCode kept here select the password-protected messages in
        // writeComplete, and oldKeys' private key becomes the stored signing key.
        this.m_refNo = refNo;
        this.m_authCode = authCode;
        setSigningKey(oldKeys.getPrivate());
        this.m_refNo = refNo;
        this.m_authCode = authCode;
    }

    /**
     * Folds the eight bits onto bit 0 with three shift-and-XOR steps and reports whether the byte
     * has an odd number of set bits. The sign bits that arithmetic shifts bring in for negative
     * bytes only reach positions that never feed bit 0. Example: 0x01 has one set bit and gives
     * true; 0x03 has two and gives false.
     */
    private boolean hasOddParity(byte b1) {
        boolean result = true;
        byte tmp = b1;
        tmp ^= tmp >> 4;
        tmp ^= tmp >> 2;
        tmp ^= tmp >> 1;
        result = (tmp & 0x1) != 0;
        return result;
    }

    /**
     * Flips the lowest bit of each byte that has an even number of set bits, so every byte ends
     * with odd parity, the form DES keys use. Example: 0x03 becomes 0x02, while 0x01 is left as it
     * is.
     */
    private void fixParity(byte[] b1) {
        for (int x = 0; x < b1.length; x++) {
            boolean oddParity = hasOddParity(b1[x]);
            if (oddParity == false) {
                b1[x] ^= 0x01;
            }
        }
        return;
    }

    /**
     * Derives a triple-DES MAC key from the password bytes followed by the salt, fixes the parity
     * of each byte, overwrites bytes 20 to 23 with fixed values, and MACs the DER encoding of
     * header with it. The buffer from getOutput(24, 1024) must be at least 24 bytes long for those
     * writes. Any encoding or MAC failure becomes a PKIXException.
     */
    private BIT_STRING computeDesMac(ASN1Object header, SecureStringBuffer password, byte[] salt) throws PKIXException,
    NoSuchAlgorithmException {

        byte[] chars = null;
        try {
            chars = password.getStringBuffer().toString().getBytes("iso_8859-1");
        }
        catch (UnsupportedEncodingException uee1) {
            try {
                chars = password.getStringBuffer().toString().getBytes("iso8859-1");
            }
            catch (UnsupportedEncodingException uee2) {
                // if nothing works use the default encoding
                chars = password.getStringBuffer().toString().getBytes();
            }
        }
        // The hash input is the password bytes, then the salt. Example: a 6-byte password and a
        // 10-byte salt give a 16-byte buffer.
        byte[] saltBuf = new byte[chars.length + salt.length];
        System.arraycopy(chars, 0, saltBuf, 0, chars.length);
        System.arraycopy(salt, 0, saltBuf, chars.length, salt.length);

        ExtendedHasher hashedSalt = new ExtendedHasher();
        hashedSalt.setInput(saltBuf);
        byte[] keyToMac = hashedSalt.getOutput(24, 1024);
        // Parity is fixed before the last four bytes are overwritten, so those four keep their
        // fixed values exactly.
        fixParity(keyToMac);
        // fixed values for the last four key bytes
        keyToMac[20] = (byte) 0x7f;
        keyToMac[21] = (byte) 0x5e;
        keyToMac[22] = (byte) 0xda;
        keyToMac[23] = (byte) 0xd6;
        SecretKey macKey = new SecretKey(keyToMac, "3DES");
        byte[] keyBuf = null;
        byte[] outMac = null;

        try {

            keyBuf = new ASN1(header).toByteArray();

            outMac = MacGenerator.generate("pbeWithSHA1AndDES-EDE3-CBC", macKey, keyBuf);
        }
        catch (Exception e) {
            throw new PKIXException("Could not perform mac protection: " + e.getMessage());
        }
        BIT_STRING bitString = new BIT_STRING(outMac);
        return bitString;
    }

    /**
     * The MAC shared by every password-protected message and by password proofs of possession. A
     * key is derived by the hasher over the password bytes followed by the salt, and
     * pbeWithSHA1AndCAST5-CBC is then run over the DER encoding of header. The 1000 passed to the
     * hasher equals the iteration count the request headers advertise, so changing one side alone
     * breaks verification. The result is returned as a BIT_STRING, and any encoding or MAC failure
     * becomes a PKIXException.
     */
    private BIT_STRING computeCastMac(ASN1Object header, SecureStringBuffer password, byte[] salt) throws PKIXException,
    NoSuchAlgorithmException {

        byte[] chars = null;
        try {
            chars = password.getStringBuffer().toString().getBytes("iso_8859-1");
        }
        catch (UnsupportedEncodingException uee1) {
            try {
                chars = password.getStringBuffer().toString().getBytes("iso8859-1");
            }
            catch (UnsupportedEncodingException uee2) {
                // if nothing works use the default encoding
                chars = password.getStringBuffer().toString().getBytes();
            }
        }
        // Example: an 8-byte password with the 10-byte request salt gives an 18-byte input; with
        // the empty salt of the addressed cancellation, it is just the 8 password bytes.
        byte[] saltBuf = new byte[chars.length + salt.length];
        System.arraycopy(chars, 0, saltBuf, 0, chars.length);
        System.arraycopy(salt, 0, saltBuf, chars.length, salt.length);

        ExtendedHasher hashedSalt = new ExtendedHasher();
        hashedSalt.setInput(saltBuf);
        SecretKey macKey = new SecretKey(hashedSalt.getOutput(10, 1000), "Cast128");
        byte[] keyBuf = null;
        byte[] outMac = null;

        try {
            // Get the Object body
            keyBuf = new ASN1(header).toByteArray();
            // header is whatever the caller passes: the SEQUENCE of header and body for messages,
            // or a SubjectPublicKeyInfo for a proof of possession.
            outMac = MacGenerator.generate("pbeWithSHA1AndCAST5-CBC", macKey, keyBuf);
        }
        catch (Exception e) {
            throw new PKIXException("Could not perform mac protection: " + e.getMessage());
        }
        BIT_STRING bitString = new BIT_STRING(outMac);
        return bitString;
    }

    /**
     * Builds by hand the parameter SEQUENCE for buildAddressedRequest's protection algorithm. It
     * holds the password-based MAC OID, followed by the salt, the one-way function, the iteration
     * count 1000 and the CAST5 MAC entry with sizes 64 and 80. The salt is always empty here,
     * which is why buildAddressedRequest computes its MAC with an empty salt; the two must change
     * together.
     */
    private ASN1Object buildPbmParameters() {

        AlgorithmID pbm = new AlgorithmID("1.2.840.113533.7.66.13", "passwordBasedMAC");
        AlgorithmID mac = new AlgorithmID("1.2.840.113533.7.66.11", "cast5MAC");
        ConstructedType asn1resultParams = new SEQUENCE();

        asn1resultParams.addComponent(new ObjectID("1.2.840.113533.7.66.13"));
        ConstructedType pbmParams = new SEQUENCE();
        byte[] emptySalt = new byte[0];
        pbmParams.addComponent(new OCTET_STRING(emptySalt));

        // owf
        ConstructedType owf;
        // The one-way function entry holds only the SHA-1 OID, with no parameters element.
        owf = new SEQUENCE();
        owf.addComponent(AlgorithmID.sha1.getAlgorithm());
        pbmParams.addComponent(owf);

        // iteration count
        pbmParams.addComponent(new INTEGER(1000));

        // mac structure
        ConstructedType type;
        type = new SEQUENCE();
        type.addComponent(new ObjectID("1.2.840.113533.7.66.11"));
        ConstructedType cast5Params;
        cast5Params = new SEQUENCE();
        cast5Params.addComponent(new INTEGER(64)); // MAC length
        cast5Params.addComponent(new INTEGER(80)); // key length
        type.addComponent(cast5Params);
        pbmParams.addComponent(type);
        asn1resultParams.addComponent(pbmParams);

        return asn1resultParams;
    }

    /**
     * Checks a response header and records the PKI's nonce. It walks every context-tagged header
     * field. The message time (tag 0) must be within two hours of the local clock, the sender
     * nonce (tag 5) is stored as m_recipNonce for the next outgoing header, and the recipient
     * nonce (tag 6) must equal m_senderNonce. A field absent from the header is simply not
     * checked, and all other tags are ignored.
     */
    private void checkHeader(SEQUENCE resp) throws PKIXException {

        int tag = 0;

        // One hour in milliseconds (3,600,000); the limit below is twice this, 7,200,000 ms.
        int lifetimeSkew = 60000 * 60;

        CON_SPEC cs = (CON_SPEC) resp.getComponentAt(1);
        Enumeration list = resp.getComponents();
        while (list.hasMoreElements()) {
            ASN1Object derObj = (ASN1Object) list.nextElement();
            if (derObj.isA(ASN.CON_SPEC)) {
                tag = ((CON_SPEC) derObj).getAsnType().getTag();
                switch (tag) {
                case 0:
                    // The time string must have at least 14 characters, read as year, month, day,
                    // hour, minute and second; a shorter one makes substring throw.
                    String genTime = (String) ((ASN1Object) derObj.getValue()).getValue();
                    Calendar ca = Calendar.getInstance();
                    ca.set(Calendar.YEAR, Integer.valueOf(genTime.substring(0, 4)).intValue());
                    // Calendar counts months from 0, hence the minus one.
                    ca.set(Calendar.MONTH, Integer.valueOf(genTime.substring(4, 6)).intValue() - 1);
                    ca.set(Calendar.DAY_OF_MONTH, Integer.valueOf(genTime.substring(6, 8)).intValue());
                    ca.set(Calendar.HOUR_OF_DAY, Integer.valueOf(genTime.substring(8, 10)).intValue());
                    ca.set(Calendar.MINUTE, Integer.valueOf(genTime.substring(10, 12)).intValue());
                    ca.set(Calendar.SECOND, Integer.valueOf(genTime.substring(12, 14)).intValue());
                    long managerTime = ca.getTime().getTime();

                    // Example: a manager time 90 minutes off passes, while one 121 minutes off
                    // (7,260,000 ms) fails.
                    if ((Math.abs(new ZuluTime(new Date()).getTime() - managerTime)) > lifetimeSkew * 2) {
                        throw new PKIXException("There is more than a 2 hour time discrepancy between the Client and the Manager.");
                    }
                    break;
                case 5:
                    byte[] inA = (byte[]) ((ASN1Object) derObj.getValue()).getValue();
                    // Kept so that the next message built in this object echoes it as its
                    // recipient nonce.
                    m_recipNonce = inA;
                    break;
                case 6:
                    byte[] inB = (byte[]) ((ASN1Object) derObj.getValue()).getValue();
                    // The response must echo the 16-byte nonce this object sent; any difference
                    // aborts processing.
                    ByteArray tmpBA = new ByteArray(inB);
                    // compare with the saved sender nonce
                    if (!tmpBA.isEqual(m_senderNonce)) {
                        throw new PKIXException("The recipient nonce of the PKI response does not match the sender nonce of the request.");
                    }
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Appends the certificate's history name to m_certHistories by copying into an array one
     * element longer; a null history becomes a one-element array. Example: a history of 2 names
     * becomes 3, with the new name last.
     */
    private void addCertHistory(X509Certificate x509) {
        String[] newHists = null;
        if (m_certHistories != null) {
            newHists = new String[m_certHistories.length + 1];
            System.arraycopy(m_certHistories, 0, newHists, 0, m_certHistories.length);
            X509CertificateWrapper wrapper = new X509CertificateWrapper(x509);
            newHists[m_certHistories.length] = wrapper.getHistoryName();

            m_certHistories = newHists;
        } else {
            m_certHistories = new String[1];
            X509CertificateWrapper wrapper = new X509CertificateWrapper(x509);
            m_certHistories[0] = wrapper.getHistoryName();
        }
    }

    /**
     * Checks a response's signature protection with x509's public key. It rebuilds the SEQUENCE of
     * header and body that signBody signs on the sending side and reads the algorithm OID from
     * header field tag 1. It then verifies the BIT_STRING in component 2 with the Signature
     * implementation that AlgorithmID names for that OID. Any failure, including a missing OID or
     * a false result, surfaces as one PKIXException whose message embeds the inner reason.
     */
    private void verifySignature(SEQUENCE resp, X509Certificate x509) throws PKIXException, NoSuchAlgorithmException {
        BIT_STRING protection = null;

        // Rebuild the protected part of the message (header and body)
        ConstructedType justHeader = new SEQUENCE();
        // Add header
        justHeader.addComponent(resp.getComponentAt(0));
        // Add body
        justHeader.addComponent(resp.getComponentAt(1));

        ObjectID oid = null;

        // Scan header
        for (Enumeration headList = ((SEQUENCE) resp.getComponentAt(0)).getComponents(); headList.hasMoreElements();) {
            ASN1Object derObj = (ASN1Object) headList.nextElement();

            if (derObj.isA(ASN.CON_SPEC))
                switch (((CON_SPEC) derObj).getAsnType().getTag()) {
                // Process Header values
                case 1:
                    try {
                        // Only the OID, the first element of the protection algorithm identifier,
                        // is used; any parameters in it are ignored.
                        oid = (ObjectID) ((ASN1Object) derObj.getValue()).getComponentAt(0);
                    }
                    catch (Exception e) {
                        throw new PKIXException("Verifying protection failed!");
                    }
                    break;
                default:
                    break;
                }
        }
        try {
            // Get the signature
            protection = ((BIT_STRING) ((CON_SPEC) resp.getComponentAt(2)).getValue());
            if (oid == null)
                throw new PKIXException("No protection OID in message header");
            AlgorithmID algID = new AlgorithmID(oid);
            // The verifier is chosen from the OID alone, so the scheme named in the response
            // header decides which engine runs.
            Signature sig = Signature.getInstance(algID.getImplementationName());
            sig.initVerify(x509.getPublicKey());
            // Generate a ASN1 encoded header
            ASN1 encodedCertHdr = new ASN1(justHeader);
            byte[] verifyBytes = encodedCertHdr.toByteArray();
            // Feed Der encoded header into the verify engine
            sig.update(verifyBytes);

            byte[] protectionBytes = (byte[]) protection.getValue();

            // Do the verify
            if (!sig.verify(protectionBytes))
                throw new PKIXException("Could not verify protection signature using " + oid.getName());
        }
        catch (Exception e) {
            throw new PKIXException("Verifying protection failed: " + e.getMessage());
        }

    }

    /**
     * Recomputes the CAST MAC over header and body with the given password and salt, and compares
     * it byte by byte with the value in component 2. The MAC parameters inside the response are
     * not read, so the salt must be the one this object sent in its request; callers pass the salt
     * field. A length or byte difference throws PKIXException.
     */
    private void verifyMac(SEQUENCE resp, SecureStringBuffer refNo, byte[] salt) throws PKIXException,
    NoSuchAlgorithmException {
        ConstructedType justHeader = new SEQUENCE();

        justHeader.addComponent(resp.getComponentAt(0));

        justHeader.addComponent(resp.getComponentAt(1));

        byte[] macValCalculated = (byte[]) computeCastMac(justHeader, refNo, salt).getValue();

        ASN1Object ASN1PbmParameters = null;
        ASN1PbmParameters = (ASN1Object) ((CON_SPEC) resp.getComponentAt(2)).getValue();
        byte[] macVal = (byte[]) ((ASN1Object) ((CON_SPEC) resp.getComponentAt(2)).getValue()).getValue();

        // verification protection validation step
        if (macValCalculated.length != macVal.length) {
            throw new PKIXException("Verifying the protection failed!");
        }

        // The length check above guarantees both arrays have the same length throughout this loop.
        for (int index = 0; index < macValCalculated.length; index++) {
            if (macValCalculated[index] != macVal[index]) {
                throw new PKIXException("Verifying the protection failed!");
            }
        }

    }

    // Common message validation stuff
    private void validateResponseCertificate(SEQUENCE resp, X509Certificate originalCert, LdapDirectory directory, ValidationInfo vi) throws NoSuchAlgorithmException, PKIXException {
        // Checks that a signed response comes from the issuing CA. It verifies the signature with
        // the first extra certificate, requires that certificate's subject to equal the CA
        // certificate in the body, validates it against vi's certificate store and checks its key
        // usage. Any failure throws PKIXException before the caller reads the body.
        X509Certificate signCert;

        X509Certificate ca = null;

        CON_SPEC tmpDer = null;
        // extract signing cert
        try {
            // Component 3 of the response holds the extra certificates, and the first one is taken
            // as the signer; a response with no such component fails here.
            tmpDer = (CON_SPEC) resp.getComponentAt(3);
            SEQUENCE signCertSeq = (SEQUENCE) tmpDer.getValue();

            signCert = new X509Certificate(new ASN1(signCertSeq.getComponentAt(0)).toByteArray());
        }
        catch (Exception e) {
            throw new PKIXException("Could not parse update response: " + e.getMessage());
        }
        // verify the signature
        verifySignature(resp, signCert);

        // extract the CA certificate
        tmpDer = (CON_SPEC) resp.getComponentAt(1); // body will be second
        // component

        try {
            // The CA certificate is the first certificate in the first tagged element of the body
            // content.
            SEQUENCE caCertSeq = (SEQUENCE) ((CON_SPEC) tmpDer.getComponentAt(0).getComponentAt(0))
            .getComponentAt(0).getComponentAt(0);
            ASN1 decodedCACert = new ASN1(caCertSeq);
            ca = new X509Certificate(decodedCACert.toByteArray());
        }
        catch (Exception e) {
            throw new PKIXException("Could not read ca certificate!");
        }
        if (!signCert.getSubjectDN().equals(ca.getSubjectDN())) {
            throw new PKIXException("The message was not signed by the issuing CA!");
        }
        // Validate the signing certificate

        try {

            // The signer must also validate against the certificate store held by vi.
            vi.getCertificateStore().validate(signCert);
        }
        catch (CertificationException e) {
            throw new PKIXException("Could not validate the certificate that signed the message!");
        }

        // Check that certificate is appropriate for this operation.
        try {
            KeyUsage keyuse = (KeyUsage) signCert.getExtension(KeyUsage.oid);
            // A critical keyUsage extension without bit value 1, which the message names the
            // digital signature bit, rejects the signer; a missing or non-critical extension is
            // accepted. The PKIXException thrown inside is caught below and replaced by the more
            // general message.
            if (keyuse != null && keyuse.isCritical()
                    && (keyuse.get() & 1) == 0) {
                throw new PKIXException("No digital signature bit in keyUsage extension");
            }
        }
        catch (Exception e) {
            throw new PKIXException("Key usage from PKI message verification certificate wrong!");
        }
    }

    /**
     * @param directory the directory passed on to response validation.
     * @param resp the key update response message.
     * @param encryptionKey the key that decrypts the returned symmetric key.
     * @param ca the certificate passed on to response validation.
     * @param vi the validation information used to check certificates.
     * @throws PKIXException
     * @throws NoSuchAlgorithmException
     */
    public void parseEncryptionKeyUpdateResponse(LdapDirectory directory, SEQUENCE resp, PrivateKey encryptionKey, X509Certificate ca, ValidationInfo vi)
    throws PKIXException, NoSuchAlgorithmException {

        CON_SPEC tmpDer;

        // check the header
        SEQUENCE header = (SEQUENCE) resp.getComponentAt(0);
        // Header time and nonces are checked before the body is examined; checkHeader also stores
        // the PKI's nonce for the confirmation.
        checkHeader(header);

        // check the body
        tmpDer = (CON_SPEC) resp.getComponentAt(1);

        // An error body ends processing with the PKI's own text, and any body tag other than 8 is
        // rejected.
        if (tmpDer.getAsnType().getTag() == errorTag) {
            throwErrorMessage(tmpDer);
        }
        // Check the body of the message for proper form
        else if (tmpDer.getAsnType().getTag() != 8) {
            throw new PKIXException("Body does not have correct tag in return message.");
        }

        // The signature and the signer certificate are checked before any content is taken from
        // the body.
        validateResponseCertificate(resp, ca, directory, vi);

        ASN1Object bodyContent = null;

        try {

            // In the body, the first inner element's component 1 is the list of certificate
            // responses, and only its first entry is used.
            tmpDer = (CON_SPEC) resp.getComponentAt(1); // body will be second
            // component
            bodyContent = (SEQUENCE) tmpDer.getComponentAt(0).getComponentAt(1);
        }
        catch (Exception e) {

            throw new PKIXException("Could not read the response of the ca certificate!");

        }

        try { // get the first certificate

            ASN1Object certRepContent = (SEQUENCE) bodyContent.getComponentAt(0);
            INTEGER certNumber = (INTEGER) certRepContent.getComponentAt(0);
            int certNumberInt = (((BigInteger) certNumber.getValue())).intValue();

            SEQUENCE pkiStatus = (SEQUENCE) certRepContent.getComponentAt(2);
            ASN1Object certReq = pkiStatus.getComponentAt(0);
            SEQUENCE sequence = (SEQUENCE) certReq.getComponentAt(0);

            ASN1 footyBuf = new ASN1(sequence);

            // The entry must answer request ID 1, the ID that buildEncryptionCertRequest assigns.
            if (certNumberInt != 1) { // verify it is the correct by id
                throw new PKIXException("Could not parse update response, wrong response id!");
            }

            storeEncryptionCertificate(new X509Certificate(footyBuf.toByteArray()));

            // the encrypted private key
            ASN1Object ASN1Seq = pkiStatus.getComponentAt(1);

            // The encrypted key is a SEQUENCE of an algorithm identifier, an RSA-encrypted
            // symmetric key and the CAST5-encrypted private key. The identifier is parsed, but the
            // algorithms used below are fixed.
            SEQUENCE symmASN1EncKey = (SEQUENCE) ASN1Seq.getComponentAt(0);

            @SuppressWarnings("unused")
            AlgorithmIdentifier algId = new AlgorithmIdentifier(symmASN1EncKey.getComponentAt(0));
            byte[] symmEncKeyVector = (byte[]) symmASN1EncKey.getComponentAt(1).getValue();
            BIT_STRING bitString = (BIT_STRING) symmASN1EncKey.getComponentAt(2);

            try {
                Cipher asymDecCipher = null;

                asymDecCipher = Cipher.getInstance("RSA/2/PKCS1Padding");

                try {
                    // Cipher.PRIVATE_KEY has the same int value, 2, as Cipher.DECRYPT_MODE, so
                    // this initialises the cipher for decryption.
                    asymDecCipher.init(Cipher.PRIVATE_KEY, encryptionKey);
                }
                catch (java.security.InvalidKeyException ike) {
                    throw new PKIXException("Could not get symmetric encryption key, invalid protocol key: " + ike.getMessage());
                }

                // decrypt the key
                byte[] symmEncKey = asymDecCipher.doFinal(symmEncKeyVector);

                Cipher symDecCipher = null;

                SecretKey secKey = new SecretKey(symmEncKey, "CAST128");

                // build the decipher
                symDecCipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
                // An all-zero eight-byte IV, the CAST5 block size.
                byte[] iv = new byte[8];
                for (int x = 0; x < 8; x++)
                    iv[x] = 0x00;
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                try {
                    symDecCipher.init(Cipher.PRIVATE_KEY, secKey, ivParams);
                }
                catch (java.security.InvalidKeyException ike) {
                    throw new PKIXException("Could not get private key, invalid symmetric encryption key: " + ike.getMessage());
                }

                // decrypt the Private Key
                byte[] decBits = symDecCipher.doFinal((byte[]) bitString.getValue());

                // create the key
                try {
                    // The decrypted bytes are parsed as an RSA private key and appended after the
                    // keys adopted in updateEncryptionKeys; then the new certificate's history
                    // name is appended too.
                    addEncryptionPrivateKey(new RSAPrivateKey(decBits));
                }
                catch (java.security.InvalidKeyException ike) {
                    throw new PKIXException("Could not read encryption private keys, invalid format: " + ike.getMessage());
                }
                addCertHistory(m_encryptionCertificate);
            }
            catch (java.security.GeneralSecurityException gske) {
                throw new PKIXException("Failure by parsing certificate request: " + gske.getMessage());
            }
        }
        catch (Exception exception) {
            // Every failure above, PKIXException included, is rewrapped with this prefix.
            throw new PKIXException("Could not parse update response: " + exception.getMessage());
        }

        // The new certificate is validated last; by that point the new key and history entry are
        // already stored.
        try {
            // validate the new encryption certificate
            vi.getCertificateStore().validate(getEncryptionCertificate());
        }
        catch (Exception exception) {
            throw new PKIXException("Could not verify the new encryption certificate!");
        }
    }

    /**
     * @param directory the directory passed on to response validation.
     * @param resp the key update response message.
     * @param oldSignKey the new signing private key (not used for parsing).
     * @param ca the certificate passed on to response validation.
     * @param vi the validation information used to check certificates.
     * @throws PKIXException
     * @throws NoSuchAlgorithmException
     */
    public void parseSigningKeyUpdateResponse(LdapDirectory directory, SEQUENCE resp, PrivateKey oldSignKey, X509Certificate ca, ValidationInfo vi) throws PKIXException,
    NoSuchAlgorithmException {
        CON_SPEC tmpDer;

        // check the header
        SEQUENCE header = (SEQUENCE) resp.getComponentAt(0);
        // Same checks in the same order as the encryption key update parser: header, then an error
        // or the required tag 8, then signature and signer validation.
        checkHeader(header);

        // check the body
        tmpDer = (CON_SPEC) resp.getComponentAt(1);

        if (tmpDer.getAsnType().getTag() == errorTag) {
            throwErrorMessage(tmpDer);
        }
        // Check the body of the message for proper form
        else if (tmpDer.getAsnType().getTag() != 8) {
            throw new PKIXException("Body does not have correct tag in return message.");
        }

        validateResponseCertificate(resp, ca, directory, vi);

        ASN1Object bodyContent = null;
        try {

            // The first response entry of the body content carries the new signing certificate.
            tmpDer = (CON_SPEC) resp.getComponentAt(1); // body will be second
            // component

            bodyContent = (SEQUENCE) tmpDer.getComponentAt(0).getComponentAt(1);
        }
        catch (Exception e) {

            throw new PKIXException("Could not read the response of the ca certificate!");

        }

        try {
            // get the first certificate

            ASN1Object certRepContent = null;
            ASN1 footyBuf = null;
            certRepContent = (SEQUENCE) bodyContent.getComponentAt(0);
            INTEGER certNumber = (INTEGER) certRepContent.getComponentAt(0);
            int certNumberInt = (((BigInteger) certNumber.getValue())).intValue();
            SEQUENCE pkiStatus = (SEQUENCE) certRepContent.getComponentAt(2);
            ASN1Object certReq = pkiStatus.getComponentAt(0);
            SEQUENCE sequence = (SEQUENCE) certReq.getComponentAt(0);

            footyBuf = new ASN1(sequence);

            // The entry must answer request ID 0, the ID that buildCertRequest assigns.
            if (certNumberInt != 0) {
                throw new PKIXException("Wrong certificate response id!");
            }
            storeSigningCertificate(new X509Certificate(footyBuf.toByteArray()));
        }
        catch (Exception e) {
            throw new PKIXException("Could not read enc/sig certificate: " + e.getMessage());
        }

        // The new verification certificate is validated after it has been stored.
        try {
            // validate the new verification certificate
            vi.getCertificateStore().validate(getVerificationCertificate());
        }
        catch (Exception exception) {
            throw new PKIXException("Could not verify the new verification certificate!");
        }
    }

    /**
     * @param resp the recovery response message.
     * @param refNo the password the response MAC is checked with.
     * @param encryptionKey the key that decrypts the returned symmetric keys.
     * @throws PKIXException
     * @throws NoSuchAlgorithmException
     */
    public void parseRecoveryResponse(SEQUENCE resp, SecureStringBuffer refNo, PrivateKey encryptionKey)
    throws PKIXException, NoSuchAlgorithmException {

        CON_SPEC tmpDer;

        // check the header
        SEQUENCE header = (SEQUENCE) resp.getComponentAt(0);
        // The header is checked first, then the MAC over header and body with refNo and the salt
        // stored when the request was built, and only then the body tag.
        checkHeader(header);

        // verify the MAC
        verifyMac(resp, refNo, salt);

        // check the body
        tmpDer = (CON_SPEC) resp.getComponentAt(1);

        // A recovery answer must carry body tag 10 unless it is an error.
        if (tmpDer.getAsnType().getTag() == errorTag) {
            throwErrorMessage(tmpDer);
        } else if (tmpDer.getAsnType().getTag() != 10) {
            throw new PKIXException("Body does not have correct tag in return message.");
        }
        try {
            SEQUENCE tmpDerSeq;

            // check out the revocation status info

            tmpDerSeq = (SEQUENCE) tmpDer.getComponentAt(0).getComponentAt(0);
            // Status 0 or 1 in the first element of the status info is accepted; any other value
            // aborts with that value in the message.
            INTEGER revocationStatus = (INTEGER) tmpDerSeq.getComponentAt(0);
            if (((BigInteger) revocationStatus.getValue()).intValue() != 0
                    && ((BigInteger) revocationStatus.getValue()).intValue() != 1)
                throw new PKIXException("The revocation failed, the returned status is: " + revocationStatus.getValue());

            // loop over the certificates and import them as needed
            for (int y = 1; y < 4; y++) {
                // Components 1 to 3 of the body content are optional tagged parts handled by tag:
                // 0 is a new signing certificate, 1 the CA certificate and 2 the encryption key
                // history.
                if (tmpDer.getComponentAt(0).getComponentAt(y) != null) {

                    ConstructedType revocationContent = (CON_SPEC) tmpDer.getComponentAt(0).getComponentAt(y);
                    if (revocationContent.getAsnType().getTag() == 0) {
                        ConstructedType signCertSeq = (SEQUENCE) revocationContent.getComponentAt(0);
                        ASN1 decodedSignCert = new ASN1(signCertSeq);
                        storeSigningCertificate(new X509Certificate(decodedSignCert.toByteArray()));
                    }
                    if (revocationContent.getAsnType().getTag() == 1) {
                        X509Certificate caCert = null;
                        try {
                            SEQUENCE caCertSeq = (SEQUENCE) revocationContent.getComponentAt(0).getComponentAt(0);
                            ASN1 decodedCACert = new ASN1(caCertSeq);
                            caCert = new X509Certificate(decodedCACert.toByteArray());
                            storeCaCertificate(caCert);
                        }
                        catch (Exception e) {
                            throw new PKIXException("Could not read ca certificate!");
                        }

                    }
                    if (revocationContent.getAsnType().getTag() == 2) {
                        Cipher symDecCipher = null;
                        Cipher asymDecCipher = null;
                        byte[] symmEncKeyVector;
                        IvParameterSpec ivParams = null;
                        SecretKey secKey = null;
                        BIT_STRING bitString;
                        byte[] decBits;

                        ConstructedType sequence = (SEQUENCE) revocationContent.getComponentAt(0);
                        // Each history entry pairs a certificate, plain or encrypted, with an
                        // encrypted private key, and the keys are stored in entry order.
                        int keyCount = sequence.countComponents();
                        for (int i = 0; i < keyCount; ++i) {

                            ConstructedType headerSequence = (SEQUENCE) sequence.getComponentAt(i);
                            ConstructedType symmASN1EncKey = (SEQUENCE) headerSequence.getComponentAt(1).getComponentAt(0);
                            @SuppressWarnings("unused")
                            AlgorithmIdentifier algId = new AlgorithmIdentifier(symmASN1EncKey.getComponentAt(0));
                            symmEncKeyVector = (byte[]) symmASN1EncKey.getComponentAt(1).getValue();
                            bitString = (BIT_STRING) symmASN1EncKey.getComponentAt(2);
                            // The first entry's RSA-encrypted symmetric key is used for every
                            // entry's private key, and the key array is sized to the entry count
                            // here. Example: three entries give an array of three, filled at
                            // indices 0, 1 and 2.
                            if (i == 0) {
                                // the first entry carries the symmetric key for all keys
                                m_encryptionPrivateKeys = new RSAPrivateKey[keyCount];
                                asymDecCipher = Cipher.getInstance("RSA/2/PKCS1Padding");

                                try {
                                    asymDecCipher.init(Cipher.PRIVATE_KEY, encryptionKey);
                                }
                                catch (java.security.InvalidKeyException ike) {
                                    throw new PKIXException("Could not get symmetric encryption key, invalid protocol key: " + ike.getMessage());
                                }

                                // decrypt the key
                                byte[] symmEncKey = asymDecCipher.doFinal(symmEncKeyVector);

                                secKey = new SecretKey(symmEncKey, "CAST128");

                                // build the decipher
                                symDecCipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");

                                byte[] iv = new byte[8];
                                for (int x = 0; x < 8; x++)
                                    iv[x] = 0x00;
                                ivParams = new IvParameterSpec(iv);
                            }
                            try {
                                try {
                                    // The CAST cipher is initialised again for every entry,
                                    // because the encrypted-certificate branch below may have
                                    // replaced symDecCipher with one set up under another key.
                                    symDecCipher.init(Cipher.PRIVATE_KEY, secKey, ivParams);
                                }
                                catch (java.security.InvalidKeyException ike) {
                                    throw new PKIXException("Could not get private key, invalid symmetric encryption key: " + ike.getMessage());
                                }

                                // decrypt the Private Key
                                decBits = symDecCipher.doFinal((byte[]) bitString.getValue());

                                // create the key
                                try {
                                    m_encryptionPrivateKeys[i] = new RSAPrivateKey(decBits);
                                }
                                catch (java.security.InvalidKeyException ike) {
                                    throw new PKIXException("Could not read encryption private keys, invalid format: " + ike.getMessage());
                                }

                                // now get the next certificate
                                ConstructedType certContent = (CON_SPEC) headerSequence.getComponentAt(0);

                                // A certificate not under tag 0 is itself encrypted. Its symmetric
                                // key is the component tagged 2 (the last such one when there are
                                // several), RSA-encrypted under encryptionKey, and the ciphertext
                                // is the last component.
                                if (certContent.getAsnType().getTag() != 0) {
                                    // the certificate is encrypted under a wrapped key
                                    ASN1Object wrappedKeyWrapper = (SEQUENCE) certContent.getComponentAt(0);
                                    byte[] wrappedSymKey = null;
                                    int numParts = wrappedKeyWrapper.countComponents();
                                    for (int z = 0; z < numParts; z++) {
                                        if (wrappedKeyWrapper.getComponentAt(z).getAsnType().getTag() == 2) {
                                            wrappedSymKey = (byte[]) wrappedKeyWrapper.getComponentAt(z).getValue();
                                        }
                                    }
                                    BIT_STRING cacert = (BIT_STRING) wrappedKeyWrapper.getComponentAt(numParts - 1);

                                    try {
                                        asymDecCipher = Cipher.getInstance("RSA/2/PKCS1Padding");

                                        try {
                                            asymDecCipher.init(Cipher.PRIVATE_KEY, encryptionKey);
                                        }
                                        catch (java.security.InvalidKeyException ike) {
                                            throw new PKIXException("Could not get symmetric encryption key, invalid protocol key: " + ike.getMessage());
                                        }

                                        // decrypt the key
                                        byte[] unwrapped = asymDecCipher.doFinal(wrappedSymKey);

                                        SecretKey certKey = new SecretKey(unwrapped, "CAST128");

                                        // build the decipher
                                        symDecCipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
                                        byte[] iv = new byte[8];
                                        for (int x = 0; x < 8; x++)
                                            iv[x] = 0x00;
                                        ivParams = new IvParameterSpec(iv);
                                        try {
                                            symDecCipher.init(Cipher.PRIVATE_KEY, certKey, ivParams);
                                        }
                                        catch (java.security.InvalidKeyException ike) {
                                            throw new PKIXException("Could not get private key, invalid symmetric encryption key: " + ike.getMessage());
                                        }

                                        byte[] decryptedCert = symDecCipher.doFinal((byte[]) cacert.getValue());
                                        X509Certificate historyCert = new X509Certificate(decryptedCert);
                                        addCertHistory(historyCert);
                                        // The certificate of the last entry becomes the stored
                                        // encryption certificate, and every entry's certificate is
                                        // appended to the history.
                                        if (i == keyCount - 1) { // last one is the current encryption cert
                                            storeEncryptionCertificate(historyCert);
                                        }

                                    }
                                    catch (java.security.GeneralSecurityException gske) {
                                        throw new PKIXException("Failure by parsing certificate request: " + gske.getMessage());
                                    }
                                }

                                else {
                                    ASN1 footyBuf = new ASN1(certContent.getComponentAt(0));

                                    addCertHistory(new X509Certificate(footyBuf.toByteArray()));
                                    if (i == keyCount - 1) { // last one is the current encryption
                                        // cert
                                        storeEncryptionCertificate(new X509Certificate(footyBuf.toByteArray()));
                                    }
                                }
                            }
                            catch (java.security.GeneralSecurityException gske) {
                                throw new PKIXException("Failure by parsing certificate request: " + gske.getMessage());
                            }
                        }
                    }
                }
            }
            // do the ca certs if necessary
            if (resp.countComponents() == 4) {
                // When extra certificates are present, the current CA certificate is first saved
                // as root. Then a certificate whose subject is the encryption certificate's issuer
                // replaces the CA certificate, and the rest go into the shared certificate graph.
                // Example: two extra certificates, one of them matching, give one replacement and
                // one graph entry.
                storeRootCa(getCaCertificate());

                tmpDerSeq = (SEQUENCE) ((CON_SPEC) resp.getComponentAt(3)).getComponentAt(0);

                Name recCertName = (Name) getEncryptionCertificate().getIssuerDN();

                for (int i = 0; i < tmpDerSeq.countComponents(); i++) {
                    // import the ca certificates

                    SEQUENCE recGotYaSeq1 = (SEQUENCE) tmpDerSeq.getComponentAt(i);
                    ASN1 recGotYaDecoded = new ASN1(recGotYaSeq1);
                    X509Certificate recCaCert = new X509Certificate(recGotYaDecoded.toByteArray());

                    if (recCaCert.getSubjectDN().equals(recCertName))
                        storeCaCertificate(recCaCert);
                    else
                        CertificateGraph.Graph().addCertificate(recCaCert);

                }
            }
        }

        catch (Exception e) {
            // Any failure in the body, including the PKIXExceptions raised above, is rewrapped
            // with this prefix.
            throw new PKIXException("Could not parse recovery response: " + e.getMessage());
        }
        // return it
        return;
    }

    /**
     * @param resp the initialization response message.
     * @param refNo the password the response MAC is checked with.
     * @param encryptionKey the key that decrypts the returned symmetric key.
     * @throws PKIXException
     * @throws NoSuchAlgorithmException
     */
    public void parseInitializationResponse(SEQUENCE resp, SecureStringBuffer refNo, PrivateKey encryptionKey)
    throws PKIXException, NoSuchAlgorithmException {

        CON_SPEC tmpDer;

        // check the header
        SEQUENCE header = (SEQUENCE) resp.getComponentAt(0);
        // The header is checked first, then the MAC with refNo and the stored salt; an
        // initialization answer must carry body tag 1 unless it is an error.
        checkHeader(header);

        // verify the Mac
        verifyMac(resp, refNo, salt);

        // check the body
        tmpDer = (CON_SPEC) resp.getComponentAt(1);
        if (tmpDer.getAsnType().getTag() == errorTag) {
            throwErrorMessage(tmpDer);
        } else if (tmpDer.getAsnType().getTag() != 1) {
            throw new PKIXException("Body does not have correct tag in return message.");
        }

        ASN1Object bodyContent = null;
        X509Certificate caCert = null;

        try {
            tmpDer = (CON_SPEC) resp.getComponentAt(1); // body will be second
            // component
            bodyContent = (SEQUENCE) tmpDer.getComponentAt(0).getComponentAt(1);
        }
        catch (Exception e) {
            throw new PKIXException("Could not read the response of the ca certificate!");
        }

        // loop over the certificates and import them
        for (int i = 0; i < 2; i++) {
            // Exactly two entries are read. ID 0 stores the signing certificate, and ID 1 stores
            // the encryption certificate plus its decrypted private key; an entry with any other
            // ID is read and skipped.
            try {
                ASN1Object certRepContent = null;
                ASN1 footyBuf = null;

                certRepContent = (SEQUENCE) bodyContent.getComponentAt(i);
                INTEGER certNumber = (INTEGER) certRepContent.getComponentAt(0);
                int certNumberInt = (((BigInteger) certNumber.getValue())).intValue();
                SEQUENCE pkiStatus = (SEQUENCE) certRepContent.getComponentAt(2);
                ASN1Object certReq = pkiStatus.getComponentAt(0);
                SEQUENCE sequence = (SEQUENCE) certReq.getComponentAt(0);

                footyBuf = new ASN1(sequence);

                if (certNumberInt == 0) { // signing certificate
                    storeSigningCertificate(new X509Certificate(footyBuf.toByteArray()));
                }

                if (certNumberInt == 1) {
                    storeEncryptionCertificate(new X509Certificate(footyBuf.toByteArray()));

                    // the encrypted private key
                    SEQUENCE symmASN1EncKey = (SEQUENCE) pkiStatus.getComponentAt(1).getComponentAt(0);
                    @SuppressWarnings("unused")
                    AlgorithmIdentifier algId = new AlgorithmIdentifier(symmASN1EncKey.getComponentAt(0));
                    byte[] symmEncKeyVector = (byte[]) symmASN1EncKey.getComponentAt(1).getValue();
                    BIT_STRING bitString = (BIT_STRING) symmASN1EncKey.getComponentAt(2);

                    try {
                        Cipher asymDecCipher = null;

                        asymDecCipher = Cipher.getInstance("RSA/2/PKCS1Padding");

                        try {
                            asymDecCipher.init(Cipher.PRIVATE_KEY, encryptionKey);
                        }
                        catch (java.security.InvalidKeyException ike) {
                            throw new PKIXException("Could not get symmetric encryption key, invalid protocol key: " + ike.getMessage());
                        }
                        // decrypt the key
                        byte[] symmEncKey = asymDecCipher.doFinal(symmEncKeyVector);

                        Cipher symDecCipher = null;

                        SecretKey secKey = new SecretKey(symmEncKey, "CAST128");

                        // build the decipher
                        symDecCipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding");
                        byte[] iv = new byte[8];
                        for (int x = 0; x < 8; x++)
                            iv[x] = 0x00;
                        IvParameterSpec ivParams = new IvParameterSpec(iv);
                        try {
                            symDecCipher.init(Cipher.PRIVATE_KEY, secKey, ivParams);
                        }
                        catch (java.security.InvalidKeyException ike) {
                            throw new PKIXException("Could not get private key, invalid symmetric encryption key: " + ike.getMessage());
                        }

                        // decrypt the Private Key
                        byte[] decBits = symDecCipher.doFinal((byte[]) bitString.getValue());

                        // Initialization replaces any earlier private keys with this single key,
                        // unlike the update path, which appends.
                        m_encryptionPrivateKeys = new PrivateKey[1];

                        // create the key
                        try {
                            m_encryptionPrivateKeys[0] = new RSAPrivateKey(decBits);
                        }
                        catch (java.security.InvalidKeyException ike) {
                            throw new PKIXException("Could not read encryption private keys, invalid format: " + ike.getMessage());
                        }
                        // Uses the encryption certificate stored at the start of this entry.
                        addCertHistory(m_encryptionCertificate);
                    }
                    catch (java.security.GeneralSecurityException gske) {
                        throw new PKIXException("Failure by parsing certificate request: " + gske.getMessage());
                    }
                }
            }
            catch (Exception e) {
                throw new PKIXException("Could not read enc/sig certificate: " + e.getMessage());
            }
        }
        // now get the other certificates

        try {
            // The CA certificate is the first certificate inside the first tagged element of the
            // body content, the same path that validateResponseCertificate reads.
            SEQUENCE caCertSeq = (SEQUENCE) ((CON_SPEC) ((CON_SPEC) resp.getComponentAt(1)).getComponentAt(0)
            .getComponentAt(0)).getComponentAt(0).getComponentAt(0);
            ASN1 decodedCACert = new ASN1(caCertSeq);
            caCert = new X509Certificate(decodedCACert.toByteArray());
            storeCaCertificate(caCert);
        }
        catch (Exception e) {
            throw new PKIXException("Could not read ca certificate!");
        }
        // do the ca certs if necessary
        if (resp.countComponents() == 4) {
            // The same extra-certificate handling as in parseRecoveryResponse, with the CA
            // certificate stored just above kept as root first.
            try {

                storeRootCa(getCaCertificate());

                SEQUENCE tmpDerSeq;
                tmpDerSeq = (SEQUENCE) ((CON_SPEC) resp.getComponentAt(3)).getComponentAt(0);

                Name recCertName = (Name) getEncryptionCertificate().getIssuerDN();

                for (int i = 0; i < tmpDerSeq.countComponents(); i++) { // import
                    // the
                    // ca
                    // certificates

                    SEQUENCE recGotYaSeq1 = (SEQUENCE) tmpDerSeq.getComponentAt(i);

                    ASN1 recGotYaBuf = new ASN1(recGotYaSeq1);
                    X509Certificate recCaCert2 = new X509Certificate(recGotYaBuf.toByteArray());

                    if (recCaCert2.getSubjectDN().equals(recCertName))
                        storeCaCertificate(recCaCert2);
                    else
                        CertificateGraph.Graph().addCertificate(recCaCert2);

                }
            }
            catch (Exception e) {
                throw new PKIXException("Could not read subordinate CA certificates.");
            }
        }
    }

    /**
     * Turns an error body into a PKIXException carrying the PKI's text; it always ends by
     * throwing.
     */
    private void throwErrorMessage(CON_SPEC tmpDer) throws PKIXException, NoSuchAlgorithmException {
        String errMsg;

        // Guards against being called with a body that is not an error.
        if (tmpDer.getAsnType().getTag() != errorTag) {
            throw new PKIXException("Failed to parse error message from PKI response");
        }

        try {
            // The text is first looked up as the value of the third component. An index error
            // switches to the path of first element, third element, first string, and any other
            // failure produces a generic message. Exceptions raised on the fallback path are not
            // caught here.
            errMsg = (String) ((ASN1Object) tmpDer.getComponentAt(2).getValue()).getValue();
        }
        catch (ArrayIndexOutOfBoundsException nnne) {
            errMsg = (String) ((SEQUENCE) ((SEQUENCE) tmpDer.getComponentAt(0)).getComponentAt(2)).getComponentAt(0)
            .getValue();
        }
        catch (Exception eex) {
            errMsg = "Failed to parse error message from PKI response: " + eex.getMessage();
        }
        throw new PKIXException(errMsg);
    }

    /**
     * Frames a message for the GULS path. The DER message goes inside context tag 0, preceded by
     * six fixed request bytes ending in reqType and followed by three fixed trailer bytes, and the
     * whole is placed under an outer 0xA0 header with a definite length.
     */
    private byte[] wrapInGuls(ASN1Object obj, byte reqType) throws PKIXException {
        ASN1Object out = new CON_SPEC(0, obj);
        byte[] outBytes = null;
        try {
            outBytes = new ASN1(out).toByteArray();
        }
        catch (CodingException ce) {
            throw new PKIXException("Could not do GULS wrapping: " + ce.getMessage());
        }

        // bufLen counts the six request bytes, the tagged message and the three trailer bytes.
        int bufLen = 6 + outBytes.length; // reqtagid reqtagval
        // reqtype reqtypeval
        // message
        bufLen += 3; // trusted path and length
        // The length field takes one byte up to 127, two bytes (0x81 then the value) up to 255,
        // and three bytes (0x82 then two bytes) above that, which covers lengths up to 65535.
        // Example: a 200-byte message gives bufLen 209, lenLen 2 and a 212-byte result starting A0
        // 81 D1.
        byte lenLen = 1;
        if (bufLen > 127 && bufLen < 256)
            lenLen++;
        else if (bufLen > 255)
            lenLen += 2;
        byte[] retBytes = new byte[bufLen + 1 + lenLen]; // room for length

        int bytesWritten = 0;
        retBytes[bytesWritten++] = (byte) 0xa0; // cons spec

        if (lenLen == 1)
            retBytes[bytesWritten++] = (byte) bufLen;
        else if (lenLen == 2) {
            retBytes[bytesWritten++] = (byte) 0x81;
            retBytes[bytesWritten++] = (byte) bufLen;
        } else {
            retBytes[bytesWritten++] = (byte) 0x82;
            retBytes[bytesWritten++] = (byte) (bufLen >> 8);
            retBytes[bytesWritten++] = (byte) (bufLen & 0xff);
        }
        byte[] reqBytes = { 0x02, 0x01, 0x0a, 0x02, 0x01, reqType };
        for (int i = 0; i < reqBytes.length; i++)
            retBytes[bytesWritten++] = reqBytes[i];
        for (int i = 0; i < outBytes.length; i++)
            retBytes[bytesWritten++] = outBytes[i];
        byte[] wrapBuf = { (byte) 0x81, (byte) 0x01, (byte) 0xff };

        for (int i = 0; i < wrapBuf.length; i++)
            retBytes[bytesWritten++] = wrapBuf[i];

        return retBytes;
    }

    /**
     * build a CRMFCertRequest
     */
    private ASN1Object buildEncryptionCertRequest(PublicKey encryptionPublicKey) throws PKIXException {
        // Builds the CRMF request for an encryption certificate with request ID 1. The template
        // holds only a non-critical key usage extension and no public key. The controls carry the
        // protocol encryption key, publication info on, archive key on and, when an encryption
        // certificate is stored, its issuer and serial number as the old certificate ID. Any
        // failure becomes one generic PKIXException without the cause's message.
        try {
            // outerwrapper
            ConstructedType certRequestWrapper = new SEQUENCE();

            // certRequest
            ConstructedType certRequest = new SEQUENCE();

            // certReqId
            INTEGER certReqId = new INTEGER(1);
            certRequest.addComponent(certReqId);

            // certTemplate
            CertTemplateCMP certTemplate = new CertTemplateCMP();
            SEQUENCE controls = new SEQUENCE();
            Extension kue = new Extension();
            kue.setExtnID(new ObjectID("2.5.29.15"));
            kue.setCritical(new BOOLEAN(false));
            byte[] aa = { (byte) 0x03, (byte) 0x02, (byte) 0x05, (byte) 0x20 };
            kue.setExtnValue(new OCTET_STRING(aa));
            controls.addComponent(kue.toASN1Object());
            certTemplate.setExtensions(controls);

            certRequest.addComponent(certTemplate.toASN1Object());

            // controls
            Controls controls2 = new Controls();
            controls2.setProtocolEncryptionKey(encryptionPublicKey);
            controls2.setPublicationInfo(true);
            controls2.setArchiveKey(true);
            if (m_encryptionCertificate != null) {
                X509CertificateWrapper wrapper = new X509CertificateWrapper(m_encryptionCertificate);
                // Identifies the stored encryption certificate by issuer name and serial number.
                controls2.setOldCertId(new GeneralName(GeneralName.directoryName, wrapper.getIssuer()), new INTEGER(m_encryptionCertificate.getSerialNumber()));
            }

            certRequest.addComponent(controls2.toASN1Object());

            certRequestWrapper.addComponent(certRequest);

            return certRequestWrapper;

        }
        catch (Exception e) {
            throw new PKIXException("Could not generate encryption cert request!");
        }
    }

    /**
     * Same algorithm choice as signBody, but an unknown algorithm raises NoSuchAlgorithmException
     * and failures are reported as InvalidKeyException. The key goes to initSign directly, without
     * ConfinedKey wrapping. It signs the DER encoding of the proof-of-possession input, and
     * buildCertRequest places the result in its pop.
     */
    private BIT_STRING signCertTemplate(PrivateKey signingKey, ASN1Object ASN1CertTempWrapper) throws InvalidKeyException, NoSuchAlgorithmException {
        Signature sig = null;

        if (signingKey.getAlgorithm().equals("RSA"))
            sig = Signature.getInstance("SHA-1/RSA");
        else if (signingKey.getAlgorithm().equals("DSA"))
            sig = Signature.getInstance("SHA-1/DSA");
        else if (signingKey.getAlgorithm().equals("ECDSA"))
            sig = Signature.getInstance("SHA-1/ECDSA");
        else
            throw new NoSuchAlgorithmException("Unknown signing algorithm " + signingKey.getAlgorithm());
        try {
            sig.initSign(signingKey);
        }
        catch (InvalidKeyException ike) {
            throw new InvalidKeyException("Could not generate signing cert template, signing key not valid: " + ike.getMessage());
        }

        // generate signature
        try {
            ASN1 encodedCertRequest = new ASN1(ASN1CertTempWrapper);
            byte[] accessBlock = encodedCertRequest.toByteArray();

            sig.update(accessBlock);
            return new BIT_STRING(sig.sign());
        }
        catch (Exception e) {
            throw new InvalidKeyException("Could not sign the cert template: " + e.getMessage());
        }
    }

    /**
     * Builds a CertReqMsg for the given signing key pair with its proof of
     * possession. The public key MAC is computed with refNo when it is given,
     * otherwise the public key is signed with currentKey.
     */
    private ASN1Object buildCertRequest(KeyPair keys, SecureStringBuffer refNo, PublicKey encryptionPublicKey,
            PrivateKey currentKey, X509Certificate currentCert) throws PKIXException {
        try {
            // outerwrapper
            ConstructedType certRequestWrapper = new SEQUENCE();
            // certRequest
            ConstructedType certRequest = new SEQUENCE();

            // certReqId
            INTEGER certReqId = new INTEGER(0);
            // Request ID 0, which the signing-key parsers expect back.
            certRequest.addComponent(certReqId);

            // certTemplate
            CertTemplateCMP certTemplate = new CertTemplateCMP();

            SubjectPublicKeyInfo publicKey = new SubjectPublicKeyInfo();
            // The public key info is rebuilt per algorithm, taking component 1 of each key's own
            // encoding as the key bit string; only RSA, DSA and ECDSA are accepted.
            if (keys.getPublic().getAlgorithm().equals("RSA")) {
                publicKey.setAlgorithm(new AlgorithmIdentifier(AlgorithmID.rsaEncryption));
                publicKey.setSubjectPublicKey((BIT_STRING) ((RSAPublicKey) keys.getPublic())
                        .toASN1Object().getComponentAt(1));
            } else if (keys.getPublic().getAlgorithm().equals("DSA")) {
                publicKey.setAlgorithm(new AlgorithmID(AlgorithmID.dsa.getAlgorithm(), ((DSAParams) ((DSAPublicKey) keys
                        .getPublic()).getParams()).toASN1Object()));
                publicKey.setSubjectPublicKey((BIT_STRING) ((DSAPublicKey) keys.getPublic())
                        .toASN1Object().getComponentAt(1));
            } else if (keys.getPublic().getAlgorithm().equals("ECDSA")) {
                // build algid with key param here
                ObjectID oid = ECDSAPublicKey.EC_PUBLIC_KEY;
                ECDSAPublicKey ecDSAPublicKey = (ECDSAPublicKey) keys.getPublic();
                ECParameters ecParams = ecDSAPublicKey.getECParameters();
                publicKey.setAlgorithm(new AlgorithmID(oid, ecParams.toASN1Object()));
                publicKey.setSubjectPublicKey((BIT_STRING) ((ECDSAPublicKey) keys.getPublic()).toASN1Object()
                        .getComponentAt(1));
            } else
                throw new PKIXException("Algorithm not supported (must be either RSA," + " ECDSA or DSA). "
                        + "Can't generate signing cert request!");

            certTemplate.setPublicKey(publicKey);
            SEQUENCE controls = new SEQUENCE();
            Extension kue = new Extension();
            kue.setExtnID(new ObjectID("2.5.29.15"));
            kue.setCritical(new BOOLEAN(false));
            byte[] aa = { (byte) 0x03, (byte) 0x02, (byte) 0x07, (byte) 0x80 };
            kue.setExtnValue(new OCTET_STRING(aa));
            controls.addComponent(kue.toASN1Object());
            certTemplate.setExtensions(controls);

            certRequest.addComponent(certTemplate.toASN1Object());

            // controls
            Controls controls2 = new Controls();
            // A protocol encryption key is added only when one is given (the recovery path), and
            // publication and archiving are off for signing keys.
            if (encryptionPublicKey != null) {
                controls2.setProtocolEncryptionKey(encryptionPublicKey);
            }
            controls2.setPublicationInfo(false);
            controls2.setArchiveKey(false);

            if (currentCert != null) {
                X509CertificateWrapper wrapper = new X509CertificateWrapper(currentCert);
                controls2.setOldCertId(new GeneralName(GeneralName.directoryName, wrapper.getIssuer()), new INTEGER(currentCert.getSerialNumber()));
            }

            certRequest.addComponent(controls2.toASN1Object());

            // pop
            ConstructedType pop = null;
            POPSigningKeyInputCMP popObj = null;

            popObj = new POPSigningKeyInputCMP();
            SubjectPublicKeyInfo pkinf = new SubjectPublicKeyInfo();
            PMACVALUE pmac = new PMACVALUE();
            AlgorithmIdentifier aid = null;
            AlgorithmIdentifier pmaAid = null;

            // The proof-of-possession input repeats the public key info and picks the signature
            // algorithm identifier for the new key; the DSA and ECDSA identifiers are marked as
            // having no parameters.
            if (keys.getPublic().getAlgorithm().equals("RSA")) {
                pkinf.setAlgorithm(new AlgorithmIdentifier(AlgorithmID.rsaEncryption));
                pkinf.setSubjectPublicKey((BIT_STRING) ((RSAPublicKey) keys.getPublic()).toASN1Object()
                        .getComponentAt(1));
                aid = new AlgorithmIdentifier(AlgorithmID.sha1WithRSAEncryption);

            } else if (keys.getPublic().getAlgorithm().equals("DSA")) {
                pkinf.setAlgorithm(new AlgorithmID(AlgorithmID.dsa.getAlgorithm(), ((DSAParams) ((DSAPublicKey) keys
                        .getPublic()).getParams()).toASN1Object()));
                pkinf.setSubjectPublicKey((BIT_STRING) ((DSAPublicKey) keys.getPublic())
                        .toASN1Object().getComponentAt(1));
                aid = new AlgorithmIdentifier(AlgorithmID.dsaWithSHA1);
                aid.setNoParameters(true);

            } else if (keys.getPublic().getAlgorithm().equals("ECDSA")) {
                // build algid with key param here
                ObjectID oid = ECDSAPublicKey.EC_PUBLIC_KEY;
                ECDSAPublicKey ecDSAPublicKey = (ECDSAPublicKey) keys.getPublic();
                ECParameters ecParams = ecDSAPublicKey.getECParameters();
                pkinf.setAlgorithm(new AlgorithmID(oid, ecParams.toASN1Object()));
                pkinf.setSubjectPublicKey((BIT_STRING) ((ECDSAPublicKey) keys.getPublic()).toASN1Object()
                        .getComponentAt(1));
                aid = new AlgorithmIdentifier(EntrustECDSA.ecdsaWithSHA1);
                aid.setNoParameters(true);
            } else
                throw new PKIXException("Algorithm not supported (must be either ECDSA, RSA or DSA). "
                        +

                        "Can't generate signing cert request!");

            // MAC

            pmaAid = new AlgorithmIdentifier("1.2.840.113533.7.66.13", "passwordBasedMac");
            PasswordBasedMacParameterSpec pbmParameterSpec = new PasswordBasedMacParameterSpec();
            // A local salt that shadows the field: a fresh 10 bytes used only for this public key
            // MAC, so the salt that verifyMac later uses is not touched.
            byte[] salt = new byte[10];
            ansiRandom.nextBytes(salt);
            pbmParameterSpec.setSalt(new OCTET_STRING(salt));
            AlgorithmIdentifier owf = new AlgorithmIdentifier(AlgorithmID.sha1);
            owf.setNoParameters(true);
            pbmParameterSpec.setOwf(owf);
            pbmParameterSpec.setIterationCount(new INTEGER(1000));
            AlgorithmIdentifier macAlgorithmIdentifier = new AlgorithmIdentifier(new ObjectID("1.2.840.113533.7.66.11"));
            Cast5MacParameterSpec cast5MacParamSpec = new Cast5MacParameterSpec();
            cast5MacParamSpec.setMacLength(new INTEGER(64));
            cast5MacParamSpec.setKeyLength(new INTEGER(80));

            AlgorithmParameters aid2 = AlgorithmParameters.getInstance("Cast5Mac");
            aid2.init(cast5MacParamSpec);
            macAlgorithmIdentifier.setAlgorithmParameters(aid2);
            pbmParameterSpec.setMac(macAlgorithmIdentifier);

            AlgorithmParameters pbmAlgorithmParams = AlgorithmParameters.getInstance("PasswordBasedMac");
            pbmAlgorithmParams.init(pbmParameterSpec);

            pmaAid.setAlgorithmParameters(pbmAlgorithmParams);
            pmac.setAlgId(pmaAid);

            // With a password (authCode in buildUserRequest), the public key info is CAST-MACed;
            // without one, it is signed with currentKey through signBody, and that signature fills
            // the MAC value.
            if (refNo != null)
                pmac.setValue(computeCastMac(pkinf.toASN1Object(), refNo, salt));
            else
                pmac.setValue(signBody(pkinf.toASN1Object(), currentKey));

            popObj.setPublicKey(pkinf);
            popObj.setPublicKeyMAC(pmac);

            // wrap the signing key input in a CON_SPEC inside the pop
            ASN1Object conspec = new CON_SPEC(0, popObj.toASN1Object(), true);
            // The pop is context tag 1 holding the tagged signing-key input, the signature
            // algorithm identifier and the new private key's signature over that input.
            pop = new CON_SPEC(1, conspec);
            pop.addComponent(aid.toASN1Object());
            pop.addComponent(signCertTemplate(keys.getPrivate(), popObj.toASN1Object()));

            certRequestWrapper.addComponent(certRequest);
            certRequestWrapper.addComponent(pop);

            return certRequestWrapper;

        }
        catch (Throwable e) {
            // Any Throwable, errors included, becomes a PKIXException whose message has the
            // cause's text directly after the fixed text.
            throw new PKIXException("Could not generate sig cert!" + e.getMessage());
        }
    }

    /**
     * add Length prefix onto client side generated messages
     */
    private byte[] wrapWithLength(ASN1Object requestInfo, byte MsgType) throws PKIXException {
        // add on header
        byte[] output = null;
        try {
            output = new ASN1(requestInfo).toByteArray();
        }
        catch (CodingException ce) {
            throw new PKIXException("Could not do GULS wrapping: " + ce.getMessage());
        }

        // The four-byte big-endian length counts the type byte plus the DER message. Example: a
        // 300-byte message gives 301, written 00 00 01 2D, followed by the type byte and the 300
        // bytes, 305 bytes in all.
        int lengthInt = output.length + 1;

        byte[] lengthArrayOutbound = new byte[output.length + 5];

        // four length bytes
        for (int i = 0; i < 4; i++) {
            lengthArrayOutbound[i] = (byte) (lengthInt >>> (8 * (3 - i)));
        }
        // put the type in the byte array
        lengthArrayOutbound[4] = MsgType;
        for (int x = 0; x < output.length; x++)
            lengthArrayOutbound[x + 5] = output[x];

        return lengthArrayOutbound;
    }

    /**
     * Builds the signed request for a new encryption certificate. The header takes its protection
     * algorithm from the signing key, its sender, recipient and key identifier from the signing
     * certificate, and carries a new transactionID and the sender nonce. The body under
     * certificateRequestTag holds the encryption certificate request. The message is signed with
     * signingKey and length-framed with type 0.
     */
    private byte[] buildKeyUpdateRequest(RSAPublicKey encryptionPublicKey, PrivateKey signingKey, X509Certificate signingCertificate) throws PKIXException, NoSuchAlgorithmException {

        ConstructedType pkiMessage = new SEQUENCE();

        // build header
        try {
            PKIHeader header = new PKIHeader(1);

            if (signingKey.getAlgorithm().compareTo("RSA") == 0)
                header.setProtectionAlg(AlgorithmID.sha1WithRSAEncryption);
            else if (signingKey.getAlgorithm().compareTo("DSA") == 0) {
                DSAPublicKey dsaPubKey = (DSAPublicKey) signingCertificate.getPublicKey();
                DSAParams dsaParams = (DSAParams) dsaPubKey.getParams();
                header
                .setProtectionAlg(new AlgorithmID(AlgorithmID.dsaWithSHA1.getAlgorithm(), dsaParams
                        .toASN1Object()));
            } else if (signingKey.getAlgorithm().compareTo("ECDSA") == 0) {
                // get the EC params to include in signing alg id
                ECDSAPublicKey EcdsaPubKey = (ECDSAPublicKey) signingCertificate.getPublicKey();
                ECParameters ecParams = EcdsaPubKey.getECParameters();
                header.setProtectionAlg(new AlgorithmID(EntrustECDSA.ecdsaWithSHA1, ecParams.toASN1Object()));

            }

            // sender info
            header.setSender(new GeneralName(GeneralName.directoryName, signingCertificate.getSubjectDN()));

            // recipient info
            X509CertificateWrapper wrapper = new X509CertificateWrapper(signingCertificate);
            header.setRecipient(new GeneralName(GeneralName.directoryName, wrapper.getIssuer()));
            header.setSenderKID(new OCTET_STRING(getSubjectKeyIdentifier(signingCertificate)));

            try {
                // A new random transaction ID for each update, stored in the field for the
                // confirmation that follows.
                transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso_8859-1"));
            }
            catch (java.io.UnsupportedEncodingException uee1) {
                try {
                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso8859-1"));
                }
                catch (java.io.UnsupportedEncodingException uee2) {
                    // if nothing works use the default encoding
                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes());
                }
            }
            header.setTransactionID(transactionID);

            // Only the sender nonce is set in this request; no recipient nonce is carried.
            header.setSenderNonce(new OCTET_STRING(m_senderNonce));

            // freetext
            String[] freeText = new String[2];
            freeText[0] = "Entrust Version 5.0";
            freeText[1] = "Entrust User 5.0";

            header.setFreeText(freeText);
            ASN1Object dcb = header.toASN1Object();

            pkiMessage.addComponent(dcb);
        }
        catch (CodingException ce) {
            throw new PKIXException("Unable to create header: " + ce.getMessage());
        }

        // body: the encryption certificate request
        ConstructedType reply = new SEQUENCE();
        reply.addComponent(buildEncryptionCertRequest(encryptionPublicKey));
        pkiMessage.addComponent(new CON_SPEC(certificateRequestTag, reply));

        // protect with signature
        BIT_STRING bb = signBody(pkiMessage, signingKey);

        pkiMessage.addComponent(new CON_SPEC(0, bb));

        return wrapWithLength(pkiMessage, (byte) 0);
    }

    /**
     * Builds the signed request for a new signing certificate. The header is built as in
     * buildKeyUpdateRequest, from currentKey and currentCert. The body holds one certificate
     * request for keys whose public key proof is signed with currentKey, and the whole message is
     * signed with currentKey and length-framed with type 0.
     */
    private byte[] buildSigningKeyUpdateRequest(KeyPair keys, PrivateKey currentKey, X509Certificate currentCert) throws PKIXException, NoSuchAlgorithmException {

        ConstructedType pkiMessage = new SEQUENCE();

        // build header
        try {
            PKIHeader header = new PKIHeader(1);

            if (currentKey.getAlgorithm().compareTo("RSA") == 0)
                header.setProtectionAlg(AlgorithmID.sha1WithRSAEncryption);
            else if (currentKey.getAlgorithm().compareTo("DSA") == 0) {
                DSAPublicKey dsaPubKey = (DSAPublicKey) currentCert.getPublicKey();
                DSAParams dsaParams = (DSAParams) dsaPubKey.getParams();
                header.setProtectionAlg(new AlgorithmID(AlgorithmID.dsaWithSHA1.getAlgorithm(), dsaParams
                        .toASN1Object()));
            } else if (currentKey.getAlgorithm().compareTo("ECDSA") == 0) {
                // get the EC params to include in signing alg id
                ECDSAPublicKey EcdsaPubKey = (ECDSAPublicKey) currentCert.getPublicKey();
                ECParameters ecParams = EcdsaPubKey.getECParameters();
                header.setProtectionAlg(new AlgorithmID(EntrustECDSA.ecdsaWithSHA1, ecParams.toASN1Object()));
            }

            // sender info
            header.setSender(new GeneralName(GeneralName.directoryName, currentCert.getSubjectDN()));

            // recipient info
            X509CertificateWrapper wrapper = new X509CertificateWrapper(currentCert);
            header.setRecipient(new GeneralName(GeneralName.directoryName, wrapper.getIssuer()));
            header.setSenderKID(new OCTET_STRING(getSubjectKeyIdentifier(currentCert)));

            try {
                transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso_8859-1"));
            }
            catch (java.io.UnsupportedEncodingException uee1) {
                try {
                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso8859-1"));
                }
                catch (java.io.UnsupportedEncodingException uee2) {
                    // if nothing works use the default encoding
                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes());
                }
            }
            header.setTransactionID(transactionID);

            header.setSenderNonce(new OCTET_STRING(m_senderNonce));

            // freetext
            String[] freeText = new String[2];
            freeText[0] = "Entrust Version 5.0";
            freeText[1] = "Entrust User 5.0";

            header.setFreeText(freeText);
            ASN1Object dcb = header.toASN1Object();

            pkiMessage.addComponent(dcb);
        }
        catch (CodingException ce) {
            throw new PKIXException("Unable to create header: " + ce.getMessage());
        }

        // body: the signing certificate request
        ConstructedType certReqSequence = new SEQUENCE();
        // No password and no encryption key: the public key proof goes through signBody with
        // currentKey, and the old certificate is named in the controls.
        certReqSequence.addComponent(buildCertRequest(keys, null, null, currentKey, currentCert));
        pkiMessage.addComponent(new CON_SPEC(certificateRequestTag, certReqSequence));

        // protect with signature
        BIT_STRING bb = signBody(pkiMessage, currentKey);
        pkiMessage.addComponent(new CON_SPEC(0, bb));

        return wrapWithLength(pkiMessage, (byte) 0);

    }

    /**
     * Builds the password-protected initialization or recovery request. A new 10-byte salt is
     * stored in the field and advertised in the protection algorithm, refNo becomes senderKID, and
     * a new transactionID is stored. The body under osTag holds the signing request and, for
     * initialization, also the encryption request. The MAC over header and body uses authCode and
     * the stored salt, which the response parsers later check against.
     */
    private byte[] buildUserRequest(SecureStringBuffer refNo, SecureStringBuffer authCode, KeyPair keys,
            RSAPublicKey encryptionPublic, int osTag) throws PKIXException, NoSuchAlgorithmException {
        ConstructedType pkiMessage = new SEQUENCE();

        // build header
        try {
            PKIHeader header = new PKIHeader(1);

            // protection alg

            AlgorithmID pbmID = new AlgorithmIdentifier("1.2.840.113533.7.66.13", "passwordBasedMac");
            PasswordBasedMacParameterSpec pbmParameterSpec = new PasswordBasedMacParameterSpec();
            // Kept in the field because parseInitializationResponse, parseRecoveryResponse and the
            // password-protected confirmation all reuse it.
            salt = new byte[10];
            ansiRandom.nextBytes(salt);
            pbmParameterSpec.setSalt(new OCTET_STRING(salt));
            AlgorithmIdentifier owf = new AlgorithmIdentifier(AlgorithmID.sha1);
            owf.setNoParameters(true);
            pbmParameterSpec.setOwf(owf);
            pbmParameterSpec.setIterationCount(new INTEGER(1000));
            AlgorithmIdentifier macAlgorithmIdentifier = new AlgorithmIdentifier(new ObjectID("1.2.840.113533.7.66.11"));
            Cast5MacParameterSpec cast5MacParamSpec = new Cast5MacParameterSpec();
            cast5MacParamSpec.setMacLength(new INTEGER(64));
            cast5MacParamSpec.setKeyLength(new INTEGER(80));
            AlgorithmParameters aid2 = AlgorithmParameters.getInstance("Cast5Mac");
            try {
                aid2.init(cast5MacParamSpec);
            }
            catch (java.security.spec.InvalidParameterSpecException e2) {
                throw new CodingException("Invalid parameter specification");
            }
            macAlgorithmIdentifier.setAlgorithmParameters(aid2);
            pbmParameterSpec.setMac(macAlgorithmIdentifier);

            AlgorithmParameters pbmAlgorithmParams = AlgorithmParameters.getInstance("PasswordBasedMac");

            try {
                pbmAlgorithmParams.init(pbmParameterSpec);
            }
            catch (java.security.spec.InvalidParameterSpecException e3) {
                throw new CodingException("Invalid parameter specification");
            }

            pbmID.setAlgorithmParameters(pbmAlgorithmParams);

            header.setProtectionAlg(pbmID);
            try {
                header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes("iso_8859-1")));

                transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso_8859-1"));

            }
            catch (java.io.UnsupportedEncodingException uee1) {
                try {
                    header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes("iso8859-1")));

                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes("iso8859-1"));

                }
                catch (java.io.UnsupportedEncodingException uee2) {
                    // if nothing works use the default encoding
                    header.setSenderKID(new OCTET_STRING(refNo.getStringBuffer().toString().getBytes()));
                    transactionID = new OCTET_STRING(new Integer(ansiRandom.nextInt()).toString().getBytes());

                }
            }
            header.setTransactionID(transactionID);

            header.setSenderNonce(new OCTET_STRING(m_senderNonce));

            // freetext
            String[] freeText = new String[2];
            freeText[0] = "Entrust Version 5.0";
            freeText[1] = "Entrust User 5.0";

            header.setFreeText(freeText);
            ASN1Object dcb = header.toASN1Object();

            pkiMessage.addComponent(dcb);
        }
        catch (CodingException ce) {
            throw new PKIXException("Unable to create header: " + ce.getMessage());
        }

        // body: initialization (tag 0) or recovery request
        SEQUENCE kur = new SEQUENCE();
        // osTag 0 asks for both certificates (IDs 0 and 1). recoveryTag asks only for the signing
        // certificate and sends the RSA key the recovered keys are protected with. Any other tag
        // leaves the body empty.
        if (osTag == 0) {
            kur.addComponent(buildCertRequest(keys, authCode, null, null, null));
            kur.addComponent(buildEncryptionCertRequest(encryptionPublic));
        } else if (osTag == recoveryTag) {
            kur.addComponent(buildCertRequest(keys, authCode, encryptionPublic, null, null));
        }
        pkiMessage.addComponent(new CON_SPEC(osTag, kur));

        // The MAC covers the header and the tagged body, the only two components at this point.
        BIT_STRING bb = computeCastMac(pkiMessage, authCode, salt);
        pkiMessage.addComponent(new CON_SPEC(0, bb));

        return wrapWithLength(pkiMessage, (byte) 0);

    }

    /**
     * Sends the initialization request to the PKI through the given transport
     * and processes the response.
     * 
     * @param signingKeys the signing key pair.
     * @param encryptionPair the key pair used to protect the returned keys.
     * @param transport the transport to the PKI.
     * @param authCode a protection AuthCode.
     * @param refNo a RefNo.
     * @throws PKIXException if building the byte array fails or writing it to
     * the OutputStream fails.
     */
    public void createUser(KeyPair signingKeys, KeyPair encryptionPair, ManagerTransport transport, SecureStringBuffer authCode,
            SecureStringBuffer refNo) throws PKIXException, NoSuchAlgorithmException {
        // Enrols a new user with a password-protected initialization request. It sends requests
        // for a signing certificate and an encryption certificate and checks the response's header
        // and MAC. It stores both certificates, the decrypted encryption key and the CA
        // certificates, and only then keeps refNo and authCode for writeComplete and stores the
        // signing key.
        byte[] output = null;

        m_senderNonce = new byte[16];
        ansiRandom.nextBytes(m_senderNonce);
        transport.beginNewSession();

        // authCode protects the request and the signing key's proof-of-possession MAC, and
        // encryptionPair must be an RSA pair for the cast.
        output = buildUserRequest(refNo, authCode, signingKeys, (RSAPublicKey) encryptionPair.getPublic(), 0);

        try {
            transport.getOutputStream().write(output);
            transport.getOutputStream().flush();
            output = null;
        }
        catch (IOException ioe) {
            throw new PKIXException("Could not send certificate request to the PKI: " + ioe.getMessage());
        }

        try {
            output = transport.readPKIXCMPResponse(true);
        }
        catch (GeneralSecurityException e) {
            throw new PKIXException("GeneralSecurityException: Could not read data from PKI by extracting TCP Header: " + e.getMessage());
        }
        catch (IOException ioe) {
            throw new PKIXException("IOException: Could not read data from PKI by extracting TCP Header: " + ioe.getMessage());
        }
        catch (Exception e) {
            throw new PKIXException("Could not read data from PKI by extracting TCP Header: " + e.getMessage());
        }

        ASN1 encodedResponse = null;
        try {
            encodedResponse = new ASN1(output);
        }
        catch (Exception e) {
            throw new PKIXException("Could not parse initialization response: " + e.getMessage());
        }

        // authCode checks the response MAC, and the encryption private key decrypts the returned
        // key; refNo and authCode are kept only after this succeeds.
        parseInitializationResponse((SEQUENCE) encodedResponse.toASN1Object(), authCode, encryptionPair.getPrivate());
        this.m_refNo = refNo;
        this.m_authCode = authCode;
        setSigningKey(signingKeys.getPrivate());
    }

    // this is merely a placeholder
    public void updateEncryptionKeysPriv(ManagerTransport transport, PrivateKey oldEncryptionKey,
            X509Certificate oldEncryptionCert, PrivateKey[] oldPrivateKeys, X509Certificate newEncryptionCert,
            String[] oldCertHistory) {
    }

    // this is merely a placeholder
    public void updateSigningKeysPriv(ManagerTransport transport, PrivateKey oldSignKey, X509Certificate oldSignCert) {
    }

    /**
     * Appends a key to the field <code>m_encryptionPrivateKeys</code>.
     */
    private void addEncryptionPrivateKey(PrivateKey encryptionPrivateKey) {
        // Grows the array by one element on each call. Example: two stored keys become three, with
        // the new key at index 2.
        if (m_encryptionPrivateKeys == null) {
            m_encryptionPrivateKeys = new PrivateKey[1];
            m_encryptionPrivateKeys[0] = encryptionPrivateKey;
        } else {
            PrivateKey[] newArray = new PrivateKey[m_encryptionPrivateKeys.length + 1];
            System.arraycopy(m_encryptionPrivateKeys, 0, newArray, 0, m_encryptionPrivateKeys.length);
            newArray[m_encryptionPrivateKeys.length] = encryptionPrivateKey;
            m_encryptionPrivateKeys = newArray;
        }
    }

    /**
     * Called just before extra CA certificates may replace the stored CA certificate, so the
     * previous one stays available as root.
     */
    private synchronized void storeRootCa(X509Certificate inRootCa) {
        m_rootCa = inRootCa;
    }

    private synchronized void storeCaCertificate(X509Certificate inCaCert) {
        m_caCertificate = inCaCert;
    }

    private void storeEncryptionCertificate(X509Certificate inEncryptionCert) {
        m_encryptionCertificate = inEncryptionCert;
    }

    private void setSigningKey(PrivateKey inSigningKey) {
        m_signingKey = inSigningKey;
    }

    private void storeSigningCertificate(X509Certificate x) {
        m_signingCertificate = x;
    }

    /**
     * Assigns the final body tag fields, whose values the field comments list;
     * certificateRequestTag gets its value at its declaration instead.
     */
    public PKIXCMP() throws NoSuchAlgorithmException {
        recoveryTag = 9;
        revocationTag = 11;
        confirmationTag = 19;
        policyRequestTag = 21;
        errorTag = 23;
    }
}
