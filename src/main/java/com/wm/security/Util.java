package com.wm.security;

import com.wm.util.Files;
import com.wm.util.JournalLogger;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.ssl.KeyAndCert;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Collection;
import java.util.Vector;

/**
 * Utility functions.
 */
public final class Util {
    /**
     * Builds a certificate chain (preferably "upwards").
     *
     * @param  cert     cert from which to begin
     * @param  caCerts  Possible CA certificates
     * @return          Optimum cert chain found
     */
    public static X509Certificate []  buildCertificateChain(X509Certificate 
                                                            cert, 
                                                            X509Certificate []
                                                            caCerts) {

        // A null start certificate yields null. With no CA certificates, the chain is the start
        // certificate alone.
        if (cert == null)
            return null;
        if ((caCerts == null) || (caCerts.length == 0)) {
            X509Certificate [] certs = new X509Certificate [1];
            certs[0] = cert;
            return certs;
        }
        boolean found = true;
        boolean atTop = false;
        X509Certificate  cur = cert;
        Vector chain = new Vector();

        // The chain always begins with the start certificate. Each pass then looks for the CA
        // whose subject equals the current issuer DN.
        Principal nextPrin = cur.getIssuerDN();
        chain.addElement(cur);
        do {
            found = false;
            // A candidate is taken only if its public key verifies the current certificate. A
            // subject match that fails verification is skipped, and the search goes on with the
            // next CA.
            for (int k = 0; (!found && (k < caCerts.length)); k++) {
                Principal subjDN = caCerts[k].getSubjectDN();
                if (subjDN.equals(nextPrin) && !chain.contains(caCerts[k])) {
                    try {
                        cur.verify(caCerts[k].getPublicKey());
                        // look further on
                        found = true;
                        chain.addElement(caCerts[k]);
                        cur = caCerts[k];
                        nextPrin = cur.getIssuerDN();
                        // check if at top
                        if (!subjDN.equals(nextPrin))
                            break;
                        // now verify at the very top
                        try {    // top cert?
                            // Reached only for a self-issued CA. Success marks the top. Failure
                            // leaves found set, so the do loop runs another pass.
                            cur.verify(cur.getPublicKey());
                            atTop = true;
                            // did we hit the top ?
                        } catch (Exception err) {
                            // couldn't verify; check other cert's
                        }
                    } catch (Exception err) {
                        // couldn't verify; check other cert's
                    }
                }
            }
        } while (!atTop && found);
        // The array has the IAIK element type, so every CA certificate added must be an IAIK
        // instance or copyInto throws ArrayStoreException.
        X509Certificate [] fullchain = new iaik.x509.X509Certificate [chain.size()];
        chain.copyInto(fullchain);
        return fullchain;
    }
    /**
     * Returns the SHA digest of msg, or null for a null msg. The provider lookup happens first, so
     * a missing IAIK provider throws even when msg is null.
     */
    public static byte[] getDigest(byte[] msg) throws Exception {

        MessageDigest md = null;

        md = MessageDigest.getInstance ("SHA", "IAIK");
        byte [] digest = null;
        if (msg != null)
            digest = md.digest (msg);
        return digest;
    }


    /**
     * Loads an X.509 certificate from a byte array.
     *
     * @param  certBytes contains the X.509 certificate data
     * @return cert      the X.509 certificate, or null if certBytes is null
     * @exception     java.security.cert.CertificateException
     * @see     java.security.cert.X509Certificate
     */
    public static X509Certificate loadCertificate(byte[] certBytes)
    throws CertificateException {

        if(certBytes == null) {
            return null;
        }
        
        return new iaik.x509.X509Certificate(certBytes);
    }

    /**
     * Loads X.509 certs from a byte array.
     * Accepts a PKCS#7 chain as well as a cert of cert chain.
     *
     * @param  certBytes contains the X.509 certificate(s) data
     * @chain  boolean field for distinguishing PKCS#7 cert chain
     *               certificate or a single X509 Cert
     * @return          array of X509Certificates, or null if certBytes is null
     * @exception     java.security.cert.CertificateException
     * @see     java.security.cert.X509Certificate
     */
    public static X509Certificate[] loadCertificate(byte[] certBytes,
            boolean chain)
    throws java.security.cert.CertificateException {
        
        // Null certBytes returns a null cert.
        if(certBytes == null) {
            return null;
        }
        
        CertificateFactory  cf = null;
        ByteArrayInputStream bais = null;
        
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ex) {
            throw ex;
        }
        // Three parses are tried in turn: the platform X.509 factory, a PKCS#7 certificate list,
        // then a single certificate. Only the last failure's exception reaches the caller.
        try {
            // try as if a PEM chain
            bais = new ByteArrayInputStream(certBytes);
            Collection certChain = cf.generateCertificates(bais);
            Object [] obj = certChain.toArray();
            X509Certificate[] certs =
                new iaik.x509.X509Certificate[certChain.toArray().length];
            
            
            for(int i=0; i < obj.length ; i++) {
                // The cast assumes the registered X.509 factory returns IAIK certificates. Any
                // other type throws ClassCastException, which is not caught and skips the
                // fallbacks.
                certs[i] = (iaik.x509.X509Certificate) obj[i];
            }
            // An empty collection from the factory returns a zero-length array without trying the
            // other formats.
            return certs;
            
        } catch(CertificateException err) {
            // try as if a PKCS#7 stream
            bais = new ByteArrayInputStream(certBytes);
            
            try {
                // Reads from a new stream over the same bytes, so whatever the first attempt
                // consumed has no effect.
                X509Certificate[] outCerts = 
                  new PKCS7CertList(new ASN1InputStream(bais)).
                      getCertificateList();
                return outCerts;
            } catch(Exception ekk) {
                // try as if a single cert
                
                try {
                    X509Certificate [] certs = new iaik.x509.X509Certificate[1];
                    // The last attempt parses the raw array directly rather than a stream.
                    certs[0] = new iaik.x509.X509Certificate(certBytes);
                    return certs;                       
                } catch (CertificateException ex) {
                    throw ex;
                }
            }
        }
    }

    /**
     * Loads an X.509 certificate from a file.
     *
     * @param   fileName local file system file containing a X.509 certificate
     * @return  X509Certificate object representing the X.509 certificate.
     * @exception java.io.FileNotFoundException
     * @exception java.io.IOException
     * @exception java.security.cert.CertificateException
     * @see java.security.cert.X509Certificate
     */
    public static X509Certificate[] loadCertificateFromFile(String fileName)
    throws FileNotFoundException, CertificateException, IOException {
        
        CertificateFactory  cf = null;
        FileInputStream certFis = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
            
        } catch (CertificateException ex) {
            throw ex;
        }
        
        
        try {
            certFis = new FileInputStream (fileName);
        } catch (FileNotFoundException ex) {
            throw ex;
        }
        // Try as a chain of certificates first.
        try {
            Collection certChain = cf.generateCertificates(certFis);
            Object [] obj = certChain.toArray();
            X509Certificate[] certs =
                new iaik.x509.X509Certificate[certChain.toArray().length];
            
            for(int i=0; i < obj.length ; i++) {
                // As in the byte-array variant, the factory must hand back IAIK certificates or
                // the cast throws.
                certs[i] = (iaik.x509.X509Certificate) obj[i];
            }
            certFis.close();
            return certs;
            
        } catch (CertificateException ex) {
            certFis.close(); // Need to reopen the file.
            certFis = new FileInputStream (fileName);
            try {
            X509Certificate[] outCerts = 
              new PKCS7CertList(new ASN1InputStream(certFis)).getCertificateList();
                certFis.close();
                return outCerts;
            } catch (Exception ekk) {
                certFis.close(); // Need to reopen the file.

                try {
                    certFis = new FileInputStream (fileName);
                } catch (FileNotFoundException ee) {
                    throw ee;
                }
                try {
                    X509Certificate[] certs = new iaik.x509.X509Certificate[1];
                    certs[0] = new iaik.x509.X509Certificate(certFis);
                    certFis.close();
                    return certs;
                }catch (CertificateException fn) {
                    certFis.close();
                    throw fn;
                }catch (IOException fe) {
                    certFis.close();
                    throw fe;
                }
            }
        }
    }
    
    /**
     * Reads every non-directory entry of dir as one certificate. Files that cannot be read or
     * parsed are logged at debug level and skipped, so the result is never null but may be empty.
     * A missing path or a plain file gives an empty array. The order follows File.list, which is
     * unspecified.
     */
    public static X509Certificate[] loadCertificatesFromDir(File dir) {

        Vector certs = new Vector();
        if (dir.exists() && dir.isDirectory()) {
            String list[] = dir.list();
            if ((list != null) && (list.length > 0)) {
                int len = list.length;
                for (int i = 0; i < len; i++) {
                    File f = new File(dir, list[i]);
                    // An entry that no longer exists still passes this test and is tried. Its open
                    // failure is then logged like any parse failure.
                    if ((!f.exists()) || !f.isDirectory()) {
                        try {
                            FileInputStream fis = new FileInputStream(f);
                            try {
                            X509Certificate cert = 
                              new iaik.x509.X509Certificate(fis);
                                certs.addElement(cert);
                            } finally {
                                fis.close();
                            }
                        } catch (Exception ex) {
                            JournalLogger.logDebugPlus(2, 6, 9, 
                          f.getAbsolutePath(), ex.getMessage());
                        }
                    }
                }
            }
        }
        X509Certificate xcerts[] = new X509Certificate[certs.size()];
        certs.copyInto(xcerts);
        return xcerts;
    }


    
    /**
     * Unlike the File variant, a null or empty path returns null rather than an empty array.
     */
    public static X509Certificate[] loadCertificatesFromDir(String dir) {
        if ((dir == null) || (dir.length() == 0))
            return null;
        return loadCertificatesFromDir(new File(dir));
    }
    
    
    /**
     * Loads a certificate chain and matching private key.
     * <p>The private key has to be in PKCS#1 or PKCS#8 format.</p>
     *
     * @param privkey_filename - file name containing the private key file.
     * @param certs_filenames - file names containing the certificate chain.
     * @return a KeyAndCert object or null if a file name argument is missing
     * @exception IOException 
     * @exception CertificateException 
     * @exception InvalidKeyException - if private key format unrecognizable
     */
    public static KeyAndCert loadKeyAndChain(String privkey_filename,
                                             String[] certs_filenames) 
  throws CertificateException, IOException, InvalidKeyException {
    
      // Both checks run before any file is read, so a missing argument returns null, not an
      // exception.
      if (privkey_filename == null || privkey_filename.length() == 0)
          return null;
      if (certs_filenames == null || certs_filenames.length == 0)
          return null;
      KeyAndCert kac = null;
      // The key is read before the chain, so a bad key file is reported even when a certificate
      // file is also bad.
      PrivateKey pk = loadRSAPrivateKey(privkey_filename);
      X509Certificate[] chain = loadX509Chain (certs_filenames);
      // The cast holds because loadX509Chain always builds an IAIK array.
      kac = new KeyAndCert((iaik.x509.X509Certificate[]) chain, pk); // throws...      
      return kac;
    }

    /**
     * Parses a PKCS#1 RSAPrivateKey sequence with components 0 to 8: version, modulus, public
     * exponent, private exponent, p, q, d mod (p-1), d mod (q-1) and q^-1 mod p. Only
     * CodingException becomes InvalidKeyException. A component that is not an integer raises
     * ClassCastException, which passes through.
     */
    private static final PrivateKey loadPKCS1 (byte [] keyimg) 
    throws InvalidKeyException {
      RSAPrivateKey rsaPrivKey = null;
      try {
         ASN1 asn1pki = new ASN1(keyimg);
         // read and ignore the initial version
         ((BigInteger)asn1pki.getComponentAt(0).
                       getValue()).intValue();
         // read all the components of the RSA private key
         BigInteger modulus         = (BigInteger) asn1pki.
                                      getComponentAt(1).getValue();
         BigInteger publicExponent  = (BigInteger) asn1pki.
                                      getComponentAt(2).getValue();
         BigInteger privateExponent = (BigInteger) asn1pki.
                                      getComponentAt(3).getValue();
         BigInteger P               = (BigInteger) asn1pki.
                                      getComponentAt(4).getValue();
         BigInteger Q               = (BigInteger) asn1pki.
                                      getComponentAt(5).getValue();
         BigInteger d1              = (BigInteger) asn1pki.
                                      getComponentAt(6).getValue();
         BigInteger d2              = (BigInteger) asn1pki.
                                      getComponentAt(7).getValue();
         BigInteger coeff           = (BigInteger) asn1pki.
                                      getComponentAt(8).getValue();
         // make sure that P > Q. If not, exchange them and
         // recompute the CRT values.
         if (P.compareTo(Q) < 0) {
             // Swapping the primes alone would leave both exponents and the coefficient tied to
             // the old order, so all three are recomputed. Example: p=11, q=13, d=103 gives P=13,
             // Q=11, d1=103 mod 12=7, d2=103 mod 10=3, and coeff=6, since 11*6=66=5*13+1.
             BigInteger ONE = BigInteger.valueOf(1);
             BigInteger temp_bi = P;
             P = Q;
             Q = temp_bi;
             d1 = privateExponent.mod(P.subtract(ONE));
             d2 = privateExponent.mod(Q.subtract(ONE));
             coeff = (Q.modInverse(P));
         }
         // build a matching key-spec
         RSAPrivateCrtKeySpec rsaPrivKS = null;
         rsaPrivKS = new RSAPrivateCrtKeySpec(modulus, publicExponent, 
                         privateExponent, P, Q, d1, d2, coeff);
         // build an RSA private key 
         rsaPrivKey = new RSAPrivateKey(rsaPrivKS);
         return rsaPrivKey;
      } catch(CodingException ce) {
         throw new InvalidKeyException(ce.getMessage());
      }
    }

    /**
     * Loads a private key from a PKCS#1 or 8 file.
     *
     * @param   file file containing the private key.
     * @return  Private key
     * @exception java.io.IOException
     *
     * @exception java.security.InvalidKeyException
     */  
    public static PrivateKey loadRSAPrivateKey(File file)
    throws IOException, InvalidKeyException {
        
        // read in contents
        byte [] keyimg = Files.readFully(file);
        // The whole file is handed on as raw bytes, and the byte-array overload decides the
        // format.
        return loadRSAPrivateKey (keyimg);
    }

    /**
     * Loads a private key from a PKCS#1 or 8 file.
     *
     * @param   file file name containing the private key file.
     * @return  Private key
     * @exception java.io.IOException
     *
     * @exception java.security.InvalidKeyException
     */  
    public static PrivateKey loadRSAPrivateKey(String file)
    throws IOException, InvalidKeyException {
        
        // new File throws NullPointerException for a null name.
        return loadRSAPrivateKey (new File(file));
    }

    /**
     * Loads a private key from PKCS#1 or 8 encoded bytes.
     *
     * @param   keyimg the encoded private key.
     * @return  Private key
     *
     * @exception java.security.InvalidKeyException
     */  
    public static PrivateKey loadRSAPrivateKey(byte [] keyimg)
    throws InvalidKeyException {
        
        KeyFactory factory = null;
        PrivateKey pk = null;
        Key pkcs8K = null;
        
        // Only InvalidKeyException moves on to the PKCS#1 attempt. Any other exception from either
        // parser goes straight to the caller.
        try {
            // first try 8
            pkcs8K =  iaik.pkcs.pkcs8.PrivateKeyInfo.getPrivateKey (
                          keyimg);
                          
            if (factory != null) {
                pkcs8K = factory.translateKey(pkcs8K);
            }
            pk = (PrivateKey) pkcs8K;
            return pk;

        } catch (InvalidKeyException e8) {
            // then 1
            try {
                // if fail here then throw original 8 failure
                pkcs8K = loadPKCS1 (keyimg);
            } catch (InvalidKeyException ekk){
                throw e8;
            }
            try {
                // The PKCS#1 key is translated to the default RSA provider's class. If no RSA
                // KeyFactory exists or the translation fails, the IAIK key is returned as is.
                factory = KeyFactory.getInstance("RSA");
                pkcs8K = factory.translateKey(pkcs8K);
            } catch (NoSuchAlgorithmException ignore) {
            } catch (InvalidKeyException eikk) {
            }
            pk = (PrivateKey) pkcs8K;
            return pk;
        }
    }


    /**
     * Loads one or more certificates from files.
     */
    public static X509Certificate[] loadX509Chain(String [] files)
    throws java.security.cert.CertificateException, java.io.IOException {

       // files[i] becomes chain[i], one certificate per file, so the caller's order is the chain
       // order. An empty array gives an empty chain, and the first unreadable file aborts the
       // whole load.
       if (files == null)
         return null;

       X509Certificate [] chain = new iaik.x509.X509Certificate [files.length];
       for (int i = 0; i < files.length; i++) {
          FileInputStream fis = new FileInputStream(new File(files[i]));
          try {
             X509Certificate cert = new iaik.x509.X509Certificate(fis);
             chain[i] = cert;
          } finally {
             fis.close();
          }
       }
       return chain;
    }


    private static int minValue(int a, int b)
    {
       if(a > b) return b;
       return a;
    } 


    private static final void saveCertificates(String[] certsFileName, 
                                               Object[] certificates)
    throws IOException {
      if(certsFileName == null || certificates == null)
         return;
      // Writes certificate i to file i for as many pairs as both arrays have, and ignores extra
      // names or certificates. Each element must be an IAIK certificate or the cast throws.
      for(int i=0; i < minValue(certificates.length, certsFileName.length); i++) {
         iaik.x509.X509Certificate cert = (iaik.x509.X509Certificate)certificates[i];
         FileOutputStream outStream = new FileOutputStream(certsFileName[i]);
         cert.writeTo(outStream);
      }
    }
} // end Util class
