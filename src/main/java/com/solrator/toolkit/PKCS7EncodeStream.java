/*
 * Encodes the bytes a caller writes into a PKCS#7 message for a logged-in User: signed, enveloped,
 * signed-and-enveloped, clear-signed, or a certificates-only structure. The message is written to
 * the wrapped output. Writes go into the inner ConsumerInputStream ring buffer. The first write,
 * or close, calls start, which builds the IAIK content stream for the chosen operation, counts the
 * transaction and launches a thread running EncodeWriterTask with that content stream, the buffer
 * and out. The certificate and algorithm setters must run before that first write, since they
 * throw PropertyChangeException once started is set. close ends the buffer, waits for the encoder
 * thread and rethrows any IOException stored on the buffer.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.InvalidUserException;
import com.solrator.toolkit.exceptions.PKCS7Exception;
import com.solrator.toolkit.exceptions.PropertyChangeException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.util.TransactionCounter;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * The wrapped stream out is handed to the encoder thread in start; calls to write on this object
 * fill the ring buffer and never touch out directly.
 */
public class PKCS7EncodeStream extends FilterOutputStream
{

    /**
     * While null, every recipient gets plain rsaEncryption key transport; once set, each
     * RecipientInfo uses rsaESOAEP carrying these parameters in encoded form.
     */
    private RSAOAEPParameterSpec oaepParams;
    /**
     * Encoder thread created by start; close joins it so that the encoding has finished before
     * close returns.
     */
    private Thread pumpThread;
    /**
     * Ring buffer of 2048 slots shared between the caller's writes and the encoder thread, which
     * reads it as its input.
     */
    private ConsumerInputStream consumer;
    /**
     * Certificates embedded in signed and certificate-only messages; it stays null for
     * ENCRYPT_ONLY, and setIncludedCertificates then does nothing and returns null.
     */
    private CertificateSet includedCertificates;
    /**
     * Certificates the content is encrypted for; created only when an encryption algorithm is in
     * use, and seeded with the user's own encryption certificate.
     */
    private CertificateSet recipients;
    private AlgorithmID encryptionAlgorithm;
    private AlgorithmID digestAlgorithm;
    /**
     * Set by start only after the content stream was built; from then on the certificate and
     * algorithm setters refuse changes.
     */
    private boolean started;
    /**
     * Passed to the content stream in start; it stays 0 unless setBlockSize ran before.
     */
    private int blockSize;
    private OutputStream sink;
    private int operation = SIGN_AND_ENCRYPT;
    /**
     * Receives a plain copy of every byte written while the operation is CLEAR_SIGN.
     */
    private OutputStream clearSignStream;
    private User user;
    /**
     * The first constructor accepts only codes 1 to 4, so CLEAR_SIGN is reached only through the
     * three-argument constructor.
     */
    public static final int CLEAR_SIGN = 5;
    public static final int EXPORT_CERTIFICATES = 4;
    public static final int SIGN_ONLY = 3;
    public static final int ENCRYPT_ONLY = 2;
    public static final int SIGN_AND_ENCRYPT = 1;
    static final boolean DEBUG = false;

    /**
     * Builds a signed-and-enveloped stream reading from the buffer: it adds the included
     * certificates, one signer from the user's verification certificate and signing key, and one
     * RecipientInfo per recipient certificate. Each failure is rethrown as PKCS7Exception or
     * InvalidUserException.
     */
    private ContentStream buildSignedAndEnveloped()
        throws IOException
    {
        SignedAndEnvelopedDataStream ctinfo;
        try
        {
            // AES identifiers get an explicit key length matching the identifier, with CBC and ECB
            // sharing it, e.g. aes_192_ECB gives 192; any other algorithm, such as the default
            // cast5_CBC, uses the constructor without a length.
            if(encryptionAlgorithm.equals(AlgorithmID.aes_128_CBC) || encryptionAlgorithm.equals(AlgorithmID.aes_128_ECB))
                ctinfo = new SignedAndEnvelopedDataStream(consumer, encryptionAlgorithm, 128);
            else
            if(encryptionAlgorithm.equals(AlgorithmID.aes_192_CBC) || encryptionAlgorithm.equals(AlgorithmID.aes_192_ECB))
                ctinfo = new SignedAndEnvelopedDataStream(consumer, encryptionAlgorithm, 192);
            else
            if(encryptionAlgorithm.equals(AlgorithmID.aes_256_CBC) || encryptionAlgorithm.equals(AlgorithmID.aes_256_ECB))
                ctinfo = new SignedAndEnvelopedDataStream(consumer, encryptionAlgorithm, 256);
            else
                ctinfo = new SignedAndEnvelopedDataStream(consumer, encryptionAlgorithm);
        }
        catch(Exception ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        
        // Only the included certificates are carried in the message.
        ctinfo.setCertificates(includedCertificates.getCertificates());

        IssuerAndSerialNumber isssn = null;
        PrivateKey signingKey = null;
        
        AlgorithmID keyAlg = null;
        try
        {
            // The signer is named by issuer and serial number of the verification certificate; a
            // logged-out user or a wrong password becomes InvalidUserException, and key errors
            // become PKCS7Exception.
            isssn = new IssuerAndSerialNumber(user.getVerificationCertificate());
            signingKey = user.getSigningKey();
        }
        catch(InvalidKeyException ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        catch(KeyException ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        catch(UserNotLoggedInException ex2)
        {
            throw new InvalidUserException("user not logged in", ex2);
        }
        catch(UserBadPasswordException ex3)
        {
            throw new InvalidUserException("password not valid", ex3);
        }

        SignerInfo signerInfo;
        String algorithm = signingKey.getAlgorithm();
        // The signature algorithm follows the key's algorithm name: DSA maps to dsaX957, RSA to
        // rsaEncryption, and any other name, e.g. EC, aborts the build.
        if(algorithm.equals("DSA"))
            signerInfo = new SignerInfo(isssn, digestAlgorithm, AlgorithmID.dsaX957, signingKey);
        else
        if(algorithm.equals("RSA"))
            signerInfo = new SignerInfo(isssn, digestAlgorithm, AlgorithmID.rsaEncryption, signingKey);
        else
        {
            throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(algorithm));
        }

        // Two attributes are signed together with the digest: the content type data and a signing
        // time built when start runs, that is on the first write or on close.
        Attribute authenticatedAttributes[] = new Attribute[2];
        authenticatedAttributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] {
            ObjectID.pkcs7_data
        });
        authenticatedAttributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] {
            (new ChoiceOfTime()).toASN1Object()
        });
        signerInfo.setAuthenticatedAttributes(authenticatedAttributes);

        try
        {
            ctinfo.addSignerInfo(signerInfo);
        }
        catch(Exception ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        // The recipient set includes the user's own encryption certificate, so the sender is
        // always among those able to decrypt.
        Enumeration e = recipients.elements();
        while(e.hasMoreElements()) 
        {
            X509Certificate recipient = (X509Certificate)e.nextElement();
            try
            {
                // All recipients get the same key-transport choice; a single failing certificate
                // aborts the whole build with PKCS7Exception.
                ctinfo.addRecipientInfo(new RecipientInfo(recipient, oaepParams != null ? new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(), oaepParams.getEncoded()) : AlgorithmID.rsaEncryption));
            }
            catch(Exception ex)
            {
                throw new PKCS7Exception("internal error", ex);
            }
        }
        return ctinfo;
    }

    /**
     * Builds an enveloped-only stream: the same key-length choice as buildSignedAndEnveloped and
     * one RecipientInfo per recipient, with no signer and no embedded certificates.
     */
    private ContentStream buildEnveloped()
        throws IOException
    {
        EnvelopedDataStream ctinfo = null;
        try
        {
            if(encryptionAlgorithm.equals(AlgorithmID.aes_128_CBC) || encryptionAlgorithm.equals(AlgorithmID.aes_128_ECB))
                ctinfo = new EnvelopedDataStream(consumer, encryptionAlgorithm, 128);
            else
            if(encryptionAlgorithm.equals(AlgorithmID.aes_192_CBC) || encryptionAlgorithm.equals(AlgorithmID.aes_192_ECB))
                ctinfo = new EnvelopedDataStream(consumer, encryptionAlgorithm, 192);
            else
            if(encryptionAlgorithm.equals(AlgorithmID.aes_256_CBC) || encryptionAlgorithm.equals(AlgorithmID.aes_256_ECB))
                ctinfo = new EnvelopedDataStream(consumer, encryptionAlgorithm, 256);
            else
                ctinfo = new EnvelopedDataStream(consumer, encryptionAlgorithm);
        }
        catch(Exception x)
        {
            throw new PKCS7Exception("internal error", x);
        }
        Enumeration e = recipients.elements();
        while(e.hasMoreElements()) 
        {
            X509Certificate recipient = (X509Certificate)e.nextElement();
            try
            {
                // OAEP parameters are read here, during start, so setOAEPParams affects only
                // streams that have not started yet.
                ctinfo.addRecipientInfo(new RecipientInfo(recipient, oaepParams != null ?
                    new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(), oaepParams.getEncoded())
                    : AlgorithmID.rsaEncryption));
            }
            catch(Exception x)
            {
                throw new PKCS7Exception("internal error", x);
            }
        }
        return ctinfo;
    }

    /**
     * Builds a stream that carries only the included certificates and no signer; write discards
     * all data in this mode, so the buffer stays empty until close ends it.
     */
    private ContentStream buildCertificatesOnly()
    {
        SignedDataStream ctinfo = new SignedDataStream(consumer, 2);
        ctinfo.setCertificates(includedCertificates.getCertificates());
        return ctinfo;
    }

    /**
     * Builds the CLEAR_SIGN structure with the same signer and attributes as buildSigned, but
     * passes 2 to SignedDataStream where buildSigned passes 1; the plain content also goes to
     * clearSignStream in write.
     */
    private ContentStream buildClearSigned()
        throws IOException
    {
        SignedDataStream ctinfo = new SignedDataStream(consumer, 2);
        
        // Only the included certificates are carried in the message.
        ctinfo.setCertificates(includedCertificates.getCertificates());
        
        IssuerAndSerialNumber isssn = null;
        PrivateKey signingKey = null;
        AlgorithmID keyAlg = null;
        try
        {
            isssn = new IssuerAndSerialNumber(user.getVerificationCertificate());
            signingKey = user.getSigningKey();
        }
        catch(InvalidKeyException ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        catch(KeyException ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        catch(UserNotLoggedInException ex2)
        {
            throw new InvalidUserException("user not logged in", ex2);
        }
        catch(UserBadPasswordException ex3)
        {
            throw new InvalidUserException("password not valid", ex3);
        }
        
        SignerInfo signerInfo;
        String algorithm = signingKey.getAlgorithm();
        if(algorithm.equals("DSA"))
            signerInfo = new SignerInfo(isssn, digestAlgorithm, AlgorithmID.dsaX957, signingKey);
        else
        if(algorithm.equals("RSA"))
            signerInfo = new SignerInfo(isssn, digestAlgorithm, AlgorithmID.rsaEncryption, signingKey);
        else
        {
            throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(algorithm));
        }
        Attribute authenticatedAttributes[] = new Attribute[2];
        authenticatedAttributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] {
            ObjectID.pkcs7_data
        });
        authenticatedAttributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] {
            (new ChoiceOfTime()).toASN1Object()
        });
        signerInfo.setAuthenticatedAttributes(authenticatedAttributes);
        try
        {
            // Only NoSuchAlgorithmException is caught here, and it is reported with the key's
            // algorithm name in the message.
            ctinfo.addSignerInfo(signerInfo);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new PKCS7Exception("unknown algorithm: " + algorithm, e);
        }
        return ctinfo;
    }

    /**
     * Builds a signed stream for SIGN_ONLY with the included certificates, one signer for the user
     * and the content-type and signing-time attributes.
     */
    private ContentStream buildSigned()
        throws IOException
    {
        SignedDataStream ctinfo = new SignedDataStream(consumer, 1);
        ctinfo.setCertificates(includedCertificates.getCertificates());
        IssuerAndSerialNumber isssn = null;
        PrivateKey signingKey = null;
        AlgorithmID keyAlg = null;
        try
        {
            isssn = new IssuerAndSerialNumber(user.getVerificationCertificate());
            signingKey = user.getSigningKey();
        }
        catch(InvalidKeyException ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        catch(KeyException ex)
        {
            throw new PKCS7Exception("internal error", ex);
        }
        catch(UserNotLoggedInException ex2)
        {
            throw new InvalidUserException("user not logged in", ex2);
        }
        catch(UserBadPasswordException ex3)
        {
            throw new InvalidUserException("password not valid", ex3);
        }

        SignerInfo signerInfo;
        String algorithm = signingKey.getAlgorithm();
        if(algorithm.equals("DSA"))
            signerInfo = new SignerInfo(isssn, digestAlgorithm, AlgorithmID.dsaX957, signingKey);
        else
        if(algorithm.equals("RSA"))
            signerInfo = new SignerInfo(isssn, digestAlgorithm, AlgorithmID.rsaEncryption, signingKey);
        else
        {
            throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(algorithm));
        }
        Attribute authenticatedAttributes[] = new Attribute[2];
        authenticatedAttributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[] {
            ObjectID.pkcs7_data
        });
        authenticatedAttributes[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] {
            (new ChoiceOfTime()).toASN1Object()
        });
        signerInfo.setAuthenticatedAttributes(authenticatedAttributes);

        try
        {
            ctinfo.addSignerInfo(signerInfo);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new PKCS7Exception("unknown algorithm: " + algorithm, e);
        }
        return ctinfo;
    }

    /**
     * Called once, lazily, by the first write or by close, so every setter call has to come before
     * it.
     */
    private void start()
        throws IOException
    {
        ContentStream contentStream = null;
        // SIGN_ONLY and CLEAR_SIGN count one PKCS7_SIGNING, ENCRYPT_ONLY counts one
        // PKCS7_ENCRYPTION, SIGN_AND_ENCRYPT counts both, and EXPORT_CERTIFICATES counts nothing.
        if(operation == SIGN_ONLY)
        {
            contentStream = buildSigned();
            PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_SIGNING);
        }
        else
        if(operation == CLEAR_SIGN)
        {
            contentStream = buildClearSigned();
            PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_SIGNING);
        }
        else
        if(operation == EXPORT_CERTIFICATES)
            contentStream = buildCertificatesOnly();
        else
        if(operation == ENCRYPT_ONLY)
        {
            contentStream = buildEnveloped();
            PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_ENCRYPTION);
        }
        else
        if(operation == SIGN_AND_ENCRYPT)
        {
            contentStream = buildSignedAndEnveloped();
            PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_SIGNING);
            PKCS7Counter.getInstance().trigger(TransactionCounter.PKCS7_ENCRYPTION);
        }
        // started is set only after a builder returned, so a builder that throws leaves the stream
        // unstarted and the next write or close runs start again.
        contentStream.setBlockSize(blockSize);
        started = true;
        // The encoder thread gets this stream, the content stream, the buffer as its input and out
        // as its output.
        pumpThread = new Thread(new EncodeWriterTask(this, contentStream, consumer, out, false));
        pumpThread.start();
    }

    /**
     * Ends the message: it starts the encoding if nothing was written, closes the buffer, waits
     * for the encoder thread, then reports any stored failure.
     */
    public void close()
        throws IOException
    {
        // Starting here lets a stream with no writes still produce a message, e.g. an
        // EXPORT_CERTIFICATES stream that carries only certificates.
        if(!started)
            start();
        // After close the reader drains the bytes still buffered and then gets -1, which ends the
        // input of the encoder thread.
        consumer.close();
        try
        {
            // An interrupt while waiting is turned into PKCS7Exception, and the stored exception
            // is then not checked.
            pumpThread.join();
        }
        catch(InterruptedException e)
        {
            throw new PKCS7Exception("interrupted exception", e);
        }
        // The buffer's stored IOException is printed and rethrown after the encoder thread has
        // finished.
        IOException ex = consumer.getException();
        if(ex != null)
        {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Pushes nothing: buffered bytes reach out only as the encoder thread reads them, and only
     * close waits for that.
     */
    public void flush()
        throws IOException
    {}

    /**
     * Starts the encoding on first use, then routes the bytes by operation.
     */
    public void write(byte buf[], int off, int len)
        throws IOException
    {
        if(!started)
            start();
        // In CLEAR_SIGN mode the plain copy is written first, so a full buffer blocks only after
        // clearSignStream has the bytes.
        if(operation == CLEAR_SIGN)
            clearSignStream.write(buf, off, len);
        // EXPORT_CERTIFICATES discards the data; every other mode feeds the buffer, blocking while
        // it is full until the encoder thread reads.
        if(operation != EXPORT_CERTIFICATES)
            consumer.write(buf, off, len);
    }

    public void write(byte b[])
        throws IOException
    {
        // Passes the whole array through the three-argument write, so an empty array reaches the
        // buffer's check, which rejects off 0 there.
        write(b, 0, b.length);
    }

    /**
     * Single-byte form with the same routing as the array write.
     */
    public void write(int b)
        throws IOException
    {
        if(!started)
            start();
        if(operation == CLEAR_SIGN)
            clearSignStream.write(b);
        if(operation != EXPORT_CERTIFICATES)
            consumer.write(b);
    }

    public CertificateSet getIncludedCertificates()
    {
        // Null for ENCRYPT_ONLY; otherwise the result is a new CertificateSet built from the
        // current set.
        if(this.includedCertificates == null)
        {
            return null;
        } else
        {
        return new CertificateSet(includedCertificates);
        }
    }

    /**
     * Replaces the included certificates with those in certs that pass the user's certificate
     * store. It returns the rejected ones, or null when none were rejected or nothing applies.
     */
    public CertificateSet setIncludedCertificates(CertificateSet certs)
        throws InvalidUserException, PropertyChangeException
    {
        // ENCRYPT_ONLY streams have no included set, so the call returns null before the started
        // check.
        if(this.includedCertificates == null)
        {
            return null;
        }
        if(started)
            throw new PropertyChangeException();
        // Clearing comes before the null check, so passing null empties the set, dropping the
        // user's own certificates that the constructor added.
        includedCertificates.removeAll();
        if(certs == null)
            return null;
        CertificateSet invalid = null;
        try
        {
            invalid = new CertificateSet();
        }
        catch(ClassNotFoundException ex)
        {
            throw new NullPointerException("iaik.x509.X509Certificate not found");
        }
        Enumeration e = certs.elements();
        do
        {
            if(!e.hasMoreElements())
                break;
            X509Certificate certificate = (X509Certificate)e.nextElement();
            try
            {
                // validate throwing CertificationException puts the certificate into invalid; a
                // logged-out user aborts the whole call with InvalidUserException.
                user.getCertificateStore().validate(certificate);
                try
                {
                    includedCertificates.addElement(certificate);
                }
                catch(ClassCastException x)
                {
                    throw new NullPointerException("ClassCastException on cert");
                }
            }
            catch(CertificationException x2)
            {
                invalid.addElement(certificate);
            }
            catch(UserNotLoggedInException x3)
            {
                throw new InvalidUserException("User not logged in!");
            }
        } while(true);
        // When some certificates were rejected, certs is rewritten to hold exactly the accepted
        // ones, e.g. three given and one failing leaves two in both sets and returns a set of one.
        if(invalid.size() != 0)
        {
            certs.removeAll();
            Enumeration e2 = this.includedCertificates.elements();
            do
            {
                if(!e2.hasMoreElements())
                    break;
                certs.addElement(e2.nextElement());
            } while(true);
            return invalid;
        } else
        {
            invalid = null;
            return invalid;
        }
    }

    public CertificateSet getRecipients()
    {
        // Null when the stream encrypts nothing; otherwise a new CertificateSet built from the
        // recipients.
        if(this.recipients == null)
            return null;
        else
             return new CertificateSet(recipients);
    }

    /**
     * Sets recipients without validating them: the result is the given certificates, or none for
     * null, plus the user's encryption certificate added at the end.
     */
    public void setTrustedRecipients(CertificateSet recipients)
        throws InvalidUserException, PropertyChangeException
    {
        // Without an encryption algorithm there is no recipient set, and the call returns
        // silently.
        if(this.recipients == null)
        {
            return;
        }
        if(started)
            throw new PropertyChangeException();
        try
        {
            if(recipients == null)
                this.recipients = new CertificateSet();
            else
                this.recipients = new CertificateSet(recipients);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NullPointerException("iaik.x509.X509Certificate not found");
        }
        try
        {
            this.recipients.addElement(user.getEncryptionCertificate());
        }
        catch(UserNotLoggedInException ex2)
        {
            throw new InvalidUserException("user not logged in", ex2);
        }
        catch(UserBadPasswordException ex3)
        {
            throw new InvalidUserException("password not valid", ex3);
        }
    }

    /**
     * Replaces the recipients with the user's own encryption certificate plus each given
     * certificate that the user's certificate store validates, and returns the rejected ones or
     * null.
     */
    public CertificateSet setRecipients(CertificateSet recipients)
        throws InvalidUserException, PropertyChangeException
    {

        if(this.recipients == null)
        {
            return null;
        }
        if(started)
            throw new PropertyChangeException();
        // The user's encryption certificate goes back in first, so even a null argument leaves the
        // user as the only recipient.
        this.recipients.removeAll();
        try
        {
            this.recipients.addElement(user.getEncryptionCertificate());
        }
        catch(UserNotLoggedInException ex2)
        {
            throw new InvalidUserException("user not logged in", ex2);
        }
        catch(UserBadPasswordException ex3)
        {
            throw new InvalidUserException("password not valid", ex3);
        }
        if(recipients == null)
            return null;
        CertificateSet invalid = null;
        try
        {
            invalid = new CertificateSet();
        }
        catch(ClassNotFoundException ex)
        {
            throw new NullPointerException("iaik.x509.X509Certificate not found");
        }
        // Each certificate is validated on its own; CertificationException collects it in invalid,
        // and a logged-out user aborts with InvalidUserException.
        Enumeration e = recipients.elements();
        do
        {
            if(!e.hasMoreElements())
                break;
            X509Certificate certificate = (X509Certificate)e.nextElement();
            try
            {
                user.getCertificateStore().validate(certificate);
                try
                {
                    this.recipients.addElement(certificate);
                }
                catch(ClassCastException x)
                {
                    throw new NullPointerException("ClassCastException on cert");
                }
            }
            catch(CertificationException x2)
            {
                invalid.addElement(certificate);
            }
            catch(UserNotLoggedInException x3)
            {
                throw new InvalidUserException("User not logged in!");
            }
        } while(true);
        // On rejections the argument is rewritten to the new recipient set, which includes the
        // user's own certificate, e.g. two given with one rejected leaves the user plus one valid
        // certificate in both sets.
        if(invalid.size() != 0)
        {
            recipients.removeAll();
            Enumeration e2 = this.recipients.elements();
            do
            {
                if(!e2.hasMoreElements())
                    break;
                recipients.addElement(e2.nextElement());
            } while(true);
            return invalid;
        } else
        {
            invalid = null;
            return invalid;
        }
    }

    public AlgorithmID getEncryptionAlgorithm()
    {
        return encryptionAlgorithm;
    }

    /**
     * Replaces the content cipher after checking that a Cipher exists for its implementation name.
     */
    public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm)
        throws NoSuchAlgorithmException, NullPointerException, PropertyChangeException
    {
        // SIGN_ONLY and EXPORT_CERTIFICATES streams hold no encryption algorithm, so the call is
        // ignored before any check.
        if(this.encryptionAlgorithm == null)
        {
            return;
        }
        if(encryptionAlgorithm == null)
            throw new NullPointerException();
        // Setting the current value again is accepted even after start, since the equality check
        // comes before the started check.
        if(encryptionAlgorithm.equals(this.encryptionAlgorithm))
        {
            return;
        } else
        {
            if(started)
                throw new PropertyChangeException();
            try
            {
                // NoSuchAlgorithmException from getInstance passes through unchanged, and
                // NoSuchPaddingException is turned into NoSuchAlgorithmException; the field
                // changes only once the lookup succeeds.
                Cipher.getInstance(encryptionAlgorithm.getImplementationName());
            }
            catch(NoSuchPaddingException e)
            {
                throw new NoSuchAlgorithmException();
            }
            this.encryptionAlgorithm = encryptionAlgorithm;
            return;
        }
    }

    public AlgorithmID getDigestAlgorithm()
    {
        return digestAlgorithm;
    }

    /**
     * Replaces the digest after the DSA rule and a MessageDigest lookup; like
     * setEncryptionAlgorithm it ignores streams without a digest and returns early for the current
     * value.
     */
    public void setDigestAlgorithm(AlgorithmID digestAlgorithm)
        throws NoSuchAlgorithmException, NullPointerException, PropertyChangeException
    {
        if(this.digestAlgorithm == null)
        {
            return;
        }
        if(digestAlgorithm == null)
            throw new NullPointerException();
        if(digestAlgorithm.equals(this.digestAlgorithm))
        {
            return;
        } else
        {
            if(started)
                throw new PropertyChangeException();
            try
            {
                // A DSA signing key allows only SHA-1; if the signing key cannot be read (not
                // logged in, KeyException or NullPointerException), the rule is skipped rather
                // than failing the call.
                if(user != null && user.getSigningKey().getAlgorithm().equals("DSA") && digestAlgorithm != AlgorithmID.sha1)
                    throw new PropertyChangeException("DSA signing keys can only be used with SHA-1.");
            }
            catch(UserNotLoggedInException e) { }
            catch(KeyException e) { }
            catch(NullPointerException e) { }
            // The lookup by name throws NoSuchAlgorithmException before the field changes when no
            // provider offers the digest.
            MessageDigest.getInstance(digestAlgorithm.getName());
            this.digestAlgorithm = digestAlgorithm;
            return;
        }
    }
    
    /**
     * Sets additional parameters of the RSA OAEP padding scheme.
     *
     * @param params The RSA OAEP parameters.
     *
     * @exception InvalidParameterSpecException If the parameters are not valid.
     */
    public void setOAEPParams(AlgorithmParameterSpec params)
        throws InvalidParameterSpecException
    {
        // There is no started check, but the parameters only matter to a stream that has not
        // reached start yet.
        if (params instanceof RSAOAEPParameterSpec)
            oaepParams = (RSAOAEPParameterSpec)params;
        else
            throw new InvalidParameterSpecException("Parameters must be RSA/OAEP parameters.");
    }

    /**
     * Stores the size unless the stream has started with a block size of at least 1 and size is
     * below 1, e.g. after start with 4096, setBlockSize(0) throws and setBlockSize(8192) is
     * stored.
     */
    public void setBlockSize(int size)
        throws PropertyChangeException
    {
        if(started && blockSize >= 1 && size < 1)
        {
            throw new PropertyChangeException();
        } else
        {
            blockSize = size;
            return;
        }
    }

    public int getOperation()
    {
        return operation;
    }

    /**
     * Creates a stream for operations 1 to 4 with SHA-1 and CAST5-CBC as defaults. It requires a
     * logged-in user and prepares the recipient and included certificate sets that the operation
     * needs.
     */
    public PKCS7EncodeStream(User user, OutputStream input, int operation)
        throws NullPointerException, IllegalArgumentException, InvalidUserException
    {
        super(input);
        started = false;
        digestAlgorithm = AlgorithmID.sha1;
        encryptionAlgorithm = AlgorithmID.cast5_CBC;
        consumer = new ConsumerInputStream(2048);
        if(user == null)
            throw new NullPointerException();
        if(input == null)
            throw new NullPointerException();
        // Only codes 1 to 4 pass, so CLEAR_SIGN (5) here throws IllegalArgumentException.
        if(operation < 1 || operation > 4)
            throw new IllegalArgumentException();
        if(!user.isLoggedIn())
            throw new InvalidUserException();
        this.operation = operation;
        this.user = user;
        sink = null;
        // A null algorithm marks a role the operation has no use for; the setters then ignore
        // changes to it, and the recipient set below is skipped.
        if(this.operation == EXPORT_CERTIFICATES)
        {
            digestAlgorithm = null;
            encryptionAlgorithm = null;
        } else
        if(this.operation == ENCRYPT_ONLY)
            digestAlgorithm = null;
        else
        if(this.operation == SIGN_ONLY)
            encryptionAlgorithm = null;
        try
        {
            // Recipients exist only for ENCRYPT_ONLY and SIGN_AND_ENCRYPT, starting with the
            // user's own encryption certificate.
            if(encryptionAlgorithm != null)
            {
                recipients = new CertificateSet();
                
                try
                {
                    recipients.addElement(user.getEncryptionCertificate());
                }
                catch(UserBadPasswordException ex2)
                {
                    throw new InvalidUserException("password not valid", ex2);
                }
            }
            // Every operation except ENCRYPT_ONLY embeds the user's verification, encryption and
            // CA certificates by default.
            if(this.operation != ENCRYPT_ONLY)
            {
                includedCertificates = new CertificateSet();
                
                try
                {
                    includedCertificates.addElement(user.getVerificationCertificate());
                    includedCertificates.addElement(user.getEncryptionCertificate());
                }
                catch(UserBadPasswordException ex)
                {
                    throw new InvalidUserException("password not valid", ex);
                }
                includedCertificates.addElement(user.getCaCertificate());
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new NullPointerException("class iaik.x509.X509Certificate not found");
        }
        catch(UserNotLoggedInException ex1)
        {
            throw new InvalidUserException("user not logged in", ex1);
        }
    }

    /**
     * Creates a CLEAR_SIGN stream that writes the plain content to clearSignStream and the signed
     * structure to input. It embeds the user's three certificates and creates no recipients, so
     * recipients stays null.
     */
    public PKCS7EncodeStream(User user, OutputStream clearSignStream, OutputStream input)
        throws NoSuchAlgorithmException, NullPointerException, InvalidUserException
    {
        super(input);
        started = false;
        digestAlgorithm = AlgorithmID.sha1;
        encryptionAlgorithm = AlgorithmID.cast5_CBC;
        consumer = new ConsumerInputStream(2048);
        if(user == null)
            throw new NullPointerException();
        if(clearSignStream == null)
            throw new NullPointerException();
        if(input == null)
            throw new NullPointerException();
        if(!user.isLoggedIn())
            throw new InvalidUserException();
        operation = CLEAR_SIGN;
        this.user = user;
        this.clearSignStream = clearSignStream;
        sink = input;
        
        try
        {
            // SHA-1 equals the default just assigned, so setDigestAlgorithm returns at its
            // equality check without running the DSA rule or the provider lookup.
            setDigestAlgorithm(AlgorithmID.sha1);
        }
        catch(PropertyChangeException e)
        {
            throw new NullPointerException("PropertyChangeException thrown");
        }

        try
        {
            includedCertificates = new CertificateSet();
            try
            {
                includedCertificates.addElement(user.getVerificationCertificate());
            }
            catch(UserBadPasswordException ex)
            {
                throw new InvalidUserException("password not valid", ex);
            }
            try
            {
                includedCertificates.addElement(user.getEncryptionCertificate());
            }
            catch(UserBadPasswordException ex1)
            {
                throw new InvalidUserException("password not valid", ex1);
            }
            includedCertificates.addElement(user.getCaCertificate());
        }
        catch(ClassNotFoundException e)
        {
            throw new NullPointerException("class iaik.x509.X509Certificate not found");
        }
        catch(UserNotLoggedInException ex2)
        {
            throw new InvalidUserException("user not logged in", ex2);
        }
    }

    // Ring buffer that hands the written bytes over to the encoder thread.
    public class ConsumerInputStream extends InputStream
    {

        /**
         * Set through setException; a write on a closed buffer throws it once and clears it, and
         * the outer close rethrows it after the encoder thread ends.
         */
        private IOException exception;

        public IOException getException()
        {
            return exception;
        }

        public void setException(IOException exception)
        {
            this.exception = exception;
        }

        public void reset()
            throws IOException
        {
            // Marks are unsupported, so reset always fails and mark does nothing.
            throw new IOException("reset not supported");
        }

        public void mark(int readlimit)
        {
        }

        public boolean markSupported()
        {
            return false;
        }

        /**
         * Wakes every waiter: readers drain the remaining bytes and then get -1, and blocked
         * writers throw.
         */
        public synchronized void close()
        {
            closed = true;
            notifyAll();
        }

        /**
         * Discards up to n buffered bytes without waiting, e.g. with roff 2040, woff 10 and
         * capacity 2048 there are 18 bytes, so skip(30) returns 18; freed space wakes blocked
         * writers.
         */
        public synchronized long skip(long n)
        {
            if(n <= 0L)
                return 0L;
            int m = woff - roff;
            if(m < 0)
                m += capacity;
            if((long)m > n)
                m = (int)n;
            roff = (roff + m) % capacity;
            notifyAll();
            return m;
        }

        /**
         * Blocks until at least one byte is buffered or the buffer is closed and empty, then
         * copies one contiguous run and returns its length, or -1 at the end.
         */
        public int read(byte b[], int off, int len)
        {
            // off must index an element of b, so any offset into an empty array is rejected even
            // when len is 0.
            if(off < 0 || off >= b.length)
                throw new ArrayIndexOutOfBoundsException("off = " + off);
            if(len <= 0)
                return 0;
            if(off + len > b.length)
                throw new ArrayIndexOutOfBoundsException("off + len = " + (off + len));
            int m = 0;
            synchronized(this)
            {
                do
                {
                    // Bytes still buffered are returned before closed is checked, so closing never
                    // loses data already written; interrupts are ignored and the wait resumes.
                    if(roff != woff)
                        break;
                    if(closed)
                        return -1;
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException x) { }
                } while(true);
                // Only the part up to the array end is read when the data wraps, e.g. roff 2040
                // and woff 10 yields at most 8 bytes now and the rest on the next call.
                if(roff > woff)
                    m = capacity - roff;
                else
                    m = woff - roff;
                if(m > len)
                    m = len;
                System.arraycopy(buffer, roff, b, off, m);
                roff = (roff + m) % capacity;
                notifyAll();
            }
            return m;
        }

        public int read(byte b[])
        {
            return read(b, 0, b.length);
        }

        /**
         * Blocks like the array read and returns one byte as 0 to 255, or -1 once the buffer is
         * closed and drained.
         */
        public synchronized int read()
        {
            int b = -1;
            do
            {
                if(roff != woff)
                    break;
                if(closed)
                    return -1;
                try
                {
                    wait();
                }
                catch(InterruptedException x) { }
            } while(true);
            // Adding 256 before the modulo maps negative bytes into range, e.g. byte -1 becomes
            // 255.
            b = (buffer[roff] + 256) % 256;
            roff = (roff + 1) % capacity;
            notifyAll();
            return b;
        }

        /**
         * The modulo handles wrap-around, e.g. woff 10 and roff 2040 with capacity 2048 gives (10
         * + 2048 - 2040) % 2048 = 18.
         */
        public synchronized int available()
        {
            return (woff + capacity - roff) % capacity;
        }

        /**
         * Copies len bytes in chunks, blocking while the buffer is full; each chunk wakes the
         * reader, so the writer and the encoder thread can alternate on large writes.
         */
        public void write(byte b[], int off, int len)
            throws IOException
        {
            if(off < 0 || off >= b.length)
                throw new ArrayIndexOutOfBoundsException("off = " + off);
            if(len <= 0)
                return;
            if(off + len > b.length)
                throw new ArrayIndexOutOfBoundsException("off + len = " + (off + len));
            int m = 0;
            while(len > 0) 
            {
                synchronized(this)
                {
                    // One slot always stays empty so that roff == woff means empty and (woff + 1)
                    // % capacity == roff means full; a capacity of 2048 thus holds at most 2047
                    // bytes.
                    while((woff + 1) % capacity == roff && !closed) 
                        try
                        {
                            wait();
                        }
                        catch(InterruptedException x) { }
                    // Closing is checked once room has appeared or the stream is closed. An exception stored through
                    // setException is thrown once and then cleared, so a later write reports
                    // "stream closed" instead.
                    if(closed)
                    {
                        if(exception != null)
                        {
                            IOException ex = exception;
                            exception = null;
                            throw ex;
                        } else
                        {
                            throw new IOException("stream closed");
                        }
                    }
                    // Writes go up to the array end, keeping one slot free when roff is 0, e.g.
                    // woff 2000 and roff 0 gives 2048 - 2000 - 1 = 47; otherwise the room ends one
                    // before roff.
                    if(roff <= woff)
                    {
                        m = capacity - woff;
                        if(roff == 0)
                            m--;
                    } else
                    {
                        m = roff - woff - 1;
                    }
                    if(m > len)
                        m = len;
                    System.arraycopy(b, off, buffer, woff, m);
                    off += m;
                    len -= m;
                    // woff wraps to 0 when a chunk fills the buffer up to its end, so the next
                    // chunk continues at the start.
                    woff = (woff + m) % capacity;
                    notifyAll();
                }
            }
        }

        /**
         * Single-byte form: it waits for a free slot or for closing, then throws as the array
         * write does or stores the byte and wakes the reader.
         */
        public synchronized void write(int b)
            throws IOException
        {
            do
            {
                if((woff + 1) % capacity != roff || closed)
                    break;
                try
                {
                    wait();
                }
                catch(InterruptedException x) { }
            } while(true);
            if(closed)
            {
                if(exception != null)
                {
                    IOException ex = exception;
                    exception = null;
                    throw ex;
                } else
                {
                    throw new IOException("stream closed");
                }
            } else
            {
                buffer[woff] = (byte)b;
                woff = (woff + 1) % capacity;
                notifyAll();
                return;
            }
        }

        private boolean closed;
        private byte buffer[];
        /**
         * Next slot to read; it is advanced only by the read methods and skip.
         */
        private int roff;
        /**
         * Next slot to write; it is advanced only by the write methods.
         */
        private int woff;
        private int capacity;

        /**
         * A size below 2 is rejected because one slot is kept empty; size 2 already holds just one
         * byte.
         */
        public ConsumerInputStream(int size)
            throws IllegalArgumentException
        {
            super();
            closed = false;
            if(size < 2)
            {
                throw new IllegalArgumentException("buffer size too small: " + size);
            } else
            {
                capacity = size;
                buffer = new byte[size];
                return;
            }
        }
    }

}
