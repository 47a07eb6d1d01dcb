/*
 * Loads a CA's main policy certificate and, for ordinary policy certificates, a client settings
 * policy certificate, checks both against the CA certificate, and answers configuration questions
 * from their attributes. The user constructor and getFresh feed loadPolicy. It fetches the main
 * certificate under the CA subject name, switches to a newer CA certificate when the key
 * identifiers differ and a chain validates, and verifies the signature. It then loads and verifies
 * the client settings certificate found through the issuer's role, while the PKIX-CMP constructor
 * takes both certificates from one response instead. The policyValidated and clientSettingsLoaded
 * flags gate most getters, which fall back to fixed defaults when a certificate is absent or an
 * attribute cannot be read. Several flag values are cached in fields on first read, and init and
 * clear copy or reset that whole state.
 */
package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.PKIX;
import com.solrator.toolkit.util.PKIXCMP;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.IA5String;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Vector;

import javax.naming.NoInitialContextException;

/**
  Exposes the settings held in the policy and client settings policy
  certificates.
*/
public final class ClientSettings
{
    /**
     * Package-level bridges to the private name helpers; the cs argument supplies the instance
     * whose methods run.
     */
    static String certTypeName(ClientSettings cs, String dn) { return cs.getCertTypeName(dn); }
    static String normalizeDn(ClientSettings cs, String dn, String certType) { return cs.normalizeName(dn, certType); }
    /**
     * The three role accessors ignore cs and return the constants 1, 2 and -1; these codes are
     * separate from the mapping in roleIdFor, which gives 1 for "adm" and 2 for "officer".
     */
    static int officerRole(ClientSettings cs) { return 1; }
    static int adminRole(ClientSettings cs) { return 2; }
    static int invalidRole(ClientSettings cs) { return -1; }

    /**
     * Stores the access mode on the loader. The user constructor tries mode 1 first and falls back
     * to 2, getFresh uses 2 only, and loadPolicy raises CertificationRootException on a failed
     * chain only when the mode is 2.
     */
    private void setDirectoryMode(int mode)
    {
        PolicyLoader.setMode(this.directoryAccess, mode);
    }

    /**
     * Carries the directory, the INI file of policy certificates and the access mode used by every
     * policy and CA lookup here; it is null on a default-constructed or cleared instance, so
     * directory loads need getFresh or the user constructor first.
     */
    private PolicyLoader directoryAccess;
    /**
     * Outside init, set only by loadPolicy from verifyPolicyCertSignature and by loadFromPkix;
     * while false the main-policy getters return defaults and getCaCertificate throws.
     */
    private boolean policyValidated;
    /**
     * True once the client settings certificate has been loaded and its signature accepted, or
     * once both certificates arrived by PKIX-CMP; most client settings getters test it before
     * touching clientSettingsPolicyCert.
     */
    private boolean clientSettingsLoaded;

    /**
     * Either a PolicyCertificate2 or a PolicyAttributeCertificate; only the former makes
     * loadPolicy go on to load client settings.
     */
    private PolicyCertificate mainPolicyCert;
    private PolicyCertificate clientSettingsPolicyCert;

    /**
     * The CA that must have issued the policy certificates; loadPolicy may swap it for an updated
     * CA certificate whose subject key identifier matches the main policy certificate.
     */
    private X509Certificate caCertificate;
    /**
     * Optional; when present, CA updates are validated from it as root of trust, and
     * getRootCaCertificate may replace it once with a newer self-issued root.
     */
    private X509Certificate rootCaCertificate;
    /**
     * The certificate passed as signCert; getRoleId reads the role number from one of its
     * extensions, which selects the client settings certificate.
     */
    private X509Certificate issuerCertificate;

    /**
     * When null, findRoleDn uses a role's default policy DN; otherwise it looks this OID up in the
     * role's policy map.
     */
    private ObjectID roleOid;

    /**
     * -1 marks the value as not yet read; getAuthorityVersion fills it from the main policy
     * certificate.
     */
    private int authorityVersion;
    /**
     * Raw bytes of the settings flags BIT STRING; null means not parsed yet, so each getPermit
     * getter and getEnforceTokenUse runs parseSettingsFlags again until a value is stored.
     */
    private byte [] flagBytes;

    /**
     * These six booleans keep their constructor defaults until parseSettingsFlags sets them from
     * the first six bits of the settings flags.
     */
    private boolean permitGroupKeyExport;
    private boolean permitCApab;
    private boolean permitPab;
    private boolean enforceTokenUse;
    private boolean permitNonRoaming;
    private boolean permitRoaming;
    /**
     * Cached attribute values, null until first read; only a successful read is stored, so a
     * missing attribute is looked up again on every call.
     */
    private BIT_STRING businessControlFlags;
    private BIT_STRING applicationFlags;
    private BIT_STRING offlineProfileFlags;
    private BIT_STRING serverLoginFlags;
    private BIT_STRING identityUseFlags;

    private static final String certificatePoliciesOid = "2.5.29.9";

    private static final int PKCS12_MIN_HASH_COUNT_ATTR = 7;
    private static final int IDENTITY_USE_ATTR = 6;
    private static final int MESSAGE_OF_THE_DAY_ATTR = 5;
    private static final int ENCRYPTION_KEY_TYPE_ATTR = 4;
    private static final int HTTP_PROXY_ATTR = 3;
    private static final int POLICY_CERT_LIFETIME_ATTR = 2;
    private static final int DN_ENCODING_ATTR = 1;

    private static final int OFFLINE_PROFILE_ATTR = 0;
    private static final int PERMIT_P12_EXPORT_ATTR = -1;

    static final int APPLICATION_FLAGS_ATTR = 2;
    static final int ALLOWED_ENCRYPTION_ALGS_ATTR = 1;
    static final int BUSINESS_CONTROL_FLAGS_ATTR = 0;
    /**
     * CERT_TYPE_NAME_ATTR (-1) is the selector buildPasswordRuleTester passes to the client
     * settings certificate's getPasswordRules.
     */
    static final int CERT_TYPE_NAME_ATTR = -1;

    private static final int ACCEPTABLE_POLICY_OIDS_ATTR = 4; 

    private static final int CRL_GRACE_PERIOD_ATTR = 0; 
    private static final int UNUSED_ATTR_5 = 5;

    // 30 hours
    private static final long CLOCK_SKEW_MS = 30*60*60*1000; 

    final static boolean ENABLE_DEBUG = false;

    // marks hex-encoded ASN.1 data:
    private static final String ASN_PREFIX = "{ASN}"; 

    private final int roleIndexDefault = 1;
    private final int directoryConsistencyIndex = 2; 
    /**
     * Default for the signing, encryption and user encryption key type getters when no certificate
     * value can be read.
     */
    private final String defaultKeyType = new String("RSA-2048"); 
    /**
     * Also used as the single-entry default of getAllowedEncryptionAlgorithms, not only of the
     * hash list.
     */
    private final String defaultHashAlgorithms = new String("ALL");

    /**
     * Makes getRootCaCertificate look for an updated root only on its first call after
     * construction, clear or init.
     */
    private boolean rootCaChecked;
    /**
     * Lets getFresh return at once; set only after a load in directory mode 2 succeeded, in
     * getFresh or in the user constructor's retry.
     */
    private boolean freshlyLoaded; 

    /**
     * Gives the INI type key for a policy certificate: "polcert" when the argument equals
     * ATTRIBUTE_CERT_TYPE, "PolicyCert" for any other value. The argument is a certificate type
     * string and must not be null.
     */
    private String getCertTypeName(String issuerDn)
    {
        String ret = null;

        if (issuerDn.equals(PolicyCertificate.ATTRIBUTE_CERT_TYPE))
        {
            ret = "polcert";
        }
        else
            {
            ret = "PolicyCert";
        }
        return ret; 
    }

    /**
     * Builds the INI entry name. For the attribute certificate type it is the fixed "polcert";
     * otherwise the DN is lowercased and one space after each comma removed, so "CN=Root CA,
     * O=Org, C=US" becomes "cn=root ca,o=org,c=us".
     */
    private String normalizeName(String ldapDn, String issuerDn)
    {
        StringBuffer ret = new StringBuffer();
        try
        {
            if (issuerDn.equals(PolicyCertificate.ATTRIBUTE_CERT_TYPE))
            {
                ret.append("polcert");
            }
            else
            {
                ldapDn = ldapDn.toLowerCase();

                for (int i = 0; i < ldapDn.length(); i++)
                {
                    // drop the space after each comma:
                    ret.append(ldapDn.charAt(i));
                    // Only one space is skipped, so a comma followed by two spaces keeps one. A DN
                    // ending in a comma makes charAt(i+1) throw, and the empty catch then returns
                    // the text built so far, trailing comma included.
                    if ((ldapDn.charAt(i) == ',') && (ldapDn.charAt(i+1) == ' '))
                    {
                        i++;
                    }
                }
            }
        }
        catch (Exception e1)
        {
        }
        return ret.toString(); 
    }

    /**
     * Maps a certificate type to the role number used for password rules: "adm" gives 1, "officer"
     * gives 2, and anything else, null included, gives 0, the default role.
     */
    private int roleIdFor(String name)
    {
        int ret = 0;

        if ("adm".equals(name))
        {
            ret = 1; 
        }
        else if ("officer".equals(name))
        {
            ret = 2; 
        }
        return ret; 
    }

    /**
     * Returns policy bytes ready for parsing. Null stays null, data beginning with the text {ASN}
     * is treated as hex and decoded, and anything else is returned unchanged. Any exception during
     * the check or decoding yields null, since ret was cleared before the try.
     */
    private byte[] decodeAsnBytes(byte [] bytes)
    {
        byte[] ret = bytes;

        if (bytes == null)
        {
            return ret; 
        }

        ret = null;
        try
        {
            String asString = null;
            try
            {
                // ISO-8859-1 maps each byte to exactly one char, so the prefix test compares
                // bytes; the second spelling and the platform default are fallbacks if a charset
                // name is not recognized.
                asString = new String(bytes, "iso_8859-1");
            }
            catch (UnsupportedEncodingException e3)
            {
                try
                {
                    asString = new String(bytes, "iso8859-1");
                }
                catch (UnsupportedEncodingException e4)
                {
                    asString = new String(bytes); // use default
                }
            }
            if (asString.startsWith(ClientSettings.ASN_PREFIX))
            {
                ret = decodeAsnHex(asString);
            }
            else
            {
                ret = bytes; // not ASN-prefixed
            }
        }
        catch (Exception e2)
        {
        }
        return ret; 
    }

    /**
     * Skips the five characters of the prefix and hands the rest to ByteArray.fromHexString;
     * callers must have checked the prefix first.
     */
    private byte[] decodeAsnHex(String asnHex)
    {
        ByteArray bArray = new ByteArray();
        String hex = asnHex.substring(ClientSettings.ASN_PREFIX.length()); 
        bArray.fromHexString(hex);
        return bArray.getArray(); 
    }

    /**
     * Reads from the main policy certificate whether or not it has been validated; returns null
     * when none is held.
     */
    public Attribute getAttribute(String name) throws CodingException
    {
        Attribute ret = null;

        if (this.mainPolicyCert != null)
        {
            ret = this.mainPolicyCert.getAttribute(name);
        }
        return ret; 
    }

    /**
     * Returns null when no root was supplied. On the first call it asks fetchRootCa for a newer
     * root and adopts it only if validateChain, anchored at the current root, accepts it; later
     * calls return the stored value without any lookup.
     */
    public X509Certificate getRootCaCertificate()
    {
        if (this.rootCaCertificate == null)
        {
            return null; 
        }
        if (this.rootCaChecked)
        {
            return this.rootCaCertificate; 
        }
        X509Certificate ret = null;
        // Set before the lookup so that a failed or empty lookup is not repeated on later calls.
        this.rootCaChecked = true;

        // find the latest root CA certificate, if there is one, and update rootCaCertificate
        ret = fetchRootCa();
        if (ret != null)
        {
            if (validateChain(this.rootCaCertificate.getSubjectDN().getName(), ret, true))
            {
                this.rootCaCertificate = ret; 
            }
        }
        return this.rootCaCertificate; 
    }

    /**
     * Throws until the main policy certificate is validated; the result may be the updated CA
     * certificate chosen by loadPolicy rather than the one passed in.
     */
    public X509Certificate getCaCertificate() throws CertificateException
    {
        if (!this.policyValidated)
        {
            throw new CertificateException("The policy certificate has not been validated yet");
        }
        return this.caCertificate; 
    }

    /**
     * Reads USER_ENC_KEY_ALGM from the main policy certificate and decodes the first value's
     * octets as ISO-8859-1 text. Without validation, with a missing attribute, or with a value
     * that is not an OCTET STRING, it returns defaultKeyType, because every failure is swallowed.
     */
    public String getUserEncKeyAlgm()
    {
        String ret = null;

        if (!this.policyValidated)
        {
            ret = this.defaultKeyType;
            return ret; 
        }
        ret = this.defaultKeyType; 

        try
        {
            Attribute asnA = this.mainPolicyCert.getAttribute(PolicyCertificate.USER_ENC_KEY_ALGM);
            ASN1Object [] seq = asnA.getValue();
            if (seq != null)
            {
                OCTET_STRING oct = null;
                oct = (OCTET_STRING)seq[0];

                byte [] buf = null;
                // A null octet string leaves buf null; the String constructor then throws, and the
                // outer catch turns that into the default.
                if (oct != null)
                {
                    buf = (byte [])oct.getValue();
                }

                try
                {
                    ret = new String(buf, "iso_8859-1");
                }
                catch (UnsupportedEncodingException e1)
                {
                    try
                    {
                        ret = new String(buf, "iso8859-1");
                    }
                    catch (UnsupportedEncodingException e2)
                    {
                        ret = new String(buf); // use default byte array conversion
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return ret; 
    }

//#################################################################################################
// Policy Certificate verification
//#################################################################################################

    private boolean verifyPolicyCertSignature(PolicyCertificate pCert) throws CertificateException
    {
        boolean ret = false;
        // These are the only cases that return false; otherwise the method returns true or throws,
        // so callers that assign its result get true or an exception.
        if ((pCert == null) || (this.caCertificate == null))
        {
            return ret; 
        }

        // the policy certificate must name my CA as its issuer
        if (!issuedByMyCa(pCert))
        {
            throw new CertificateException("Policy certificate was not issued by my CA");
        }

        // check the signature with the CA's public key
        try
        {
            // The signature algorithm comes from the policy certificate and the key from the CA
            // certificate; the check covers the policy certificate's to-be-signed bytes.
            Signature sig = pCert.getSignatureAlgorithm().getSignatureInstance();
            sig.initVerify(this.caCertificate.getPublicKey());
            byte [] msg = pCert.getToBeSigned();

            sig.update(msg);
            if (sig.verify(pCert.getSignature()))
            {
                ret = true;
            }
            else
            {
                // A plain mismatch is thrown without a message and rewrapped by the catch below,
                // so the reported text ends with "null".
                throw new CertificateException();
            }
        }
        catch (Exception e1)
        {
            throw new CertificateException("Verification of policy certificate signature failed: "  + e1.getMessage());
        }

        // Dates are checked after the signature, so an expired but correctly signed certificate is
        // reported as expired, not as a signature failure.
        checkValidityPeriod(pCert); 

        return ret; 
    }

    /**
     * Throws when now is past notAfter, or when now plus 30 hours is still before notBefore; the
     * skew applies only to the start. Example: a notBefore 29 hours ahead passes, one 31 hours
     * ahead fails.
     */
    private void checkValidityPeriod(PolicyCertificate pCert) throws CertificateException
    {
        if (pCert == null)
        {
            return;
        }

        long now = new Date().getTime(); 

        long from = 0; 
        long to = 0; 

        Date d1 = null; 
        Date d2 = null; 

        d1 = pCert.getNotBefore(); 
        d2 = pCert.getNotAfter(); 

        // A missing date stays 0, so a missing notAfter makes the check report the certificate as
        // expired, while a missing notBefore never blocks it.
        if (d1 != null)
        {
            from = d1.getTime(); 
        }
        if (d2 != null)
        {
            to = d2.getTime(); 
        }

        if (now > to)
        {
            throw new CertificateException("Policy certificate has expired.");
        }
        else if (now + CLOCK_SKEW_MS < from)
        {
            throw new CertificateException("Policy certificate is not yet valid.");
        }
        return; 
    }

    /**
     * Text for toString; the first getter that throws stops the list there, and what was built so
     * far is returned.
     */
    private StringBuffer describeSettings()
    {
        StringBuffer ret = new StringBuffer();
        try
        {
            ret.append("authority version: " +getAuthorityVersion()+ "\n");
            ret.append("key backup allowed: " +getKeyBackupAllowed()+ "\n");
            ret.append("client PKIX type: " +getClientNKeyType()+ "\n");
            ret.append("allowed encryption algorithms: " +getAllowedEncryptionAlgorithms().toString()+ "\n");
            Vector v = getAllowedHashAlgorithms();
            if (v != null)
            {
                ret.append("allowed hash algorithms: " + v.toString() + "\n");
            }
            ret.append("enforce token use: " +getEnforceTokenUse()+ "\n");
            ret.append("message of the day: " +getMessageOfTheDay()+ "\n");
            ret.append("application flags: " +getApplicationFlags()+ "\n");
            ret.append("signing key type: " +getSigningKeyType()+ "\n");
            ret.append("encryption key type: " + getEncryptionKeyType()  + "\n");
            // getAcceptablePolicyOids may return null, and calling toString on it ends the list at
            // this entry.
            ret.append("acceptable policy oids: " +getAcceptablePolicyOids().toString()+ "\n");
            ret.append("business control flags: " +getBusinessControlFlags().toString()+ "\n");
            ret.append("policy certificate default lifetime: " +getPolicyCertificateLifeTime()+ " days" +"\n");
            ret.append("DN encodings: " +getDNencoding()+ "\n"); 
            ret.append("directory consistency checking: " +getDirectoryConsistencyChecking()+ "\n");
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }

    /**
     * Lists the main certificate, roles, search bases, client settings certificate, settings and
     * password rules. Any exception after the main certificate ends the output early, for example
     * readRoles failing when no main certificate is held.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        if (this.mainPolicyCert != null)
        {
            buf.append("Main policy certificate:\n" + this.mainPolicyCert.toString() +"\n");
        }

        try
        {
            Vector v = readRoles();
            buf.append("Roles: " + v.size() + "\n");

            for (int i = 0; i < v.size(); i++)
            {
                Role r = (Role)v.elementAt(i);
                Name id = r.getDefaultPolicyDN();

                buf.append("Role: " + i +": "+id.getName() + "\n");
            }
            buf.append("\n"); 

            Vector sb = getSearchBaseList();
            buf.append("SearchBases: " + sb.size() + "\n");
            for (int i = 0; i < sb.size(); i++)
            {
                Name nm = ((SearchBase)sb.elementAt(i)).getName();      
                String friendlyName = ((SearchBase)sb.elementAt(i)).getFriendlyName();
        
                buf.append("SearchBase: " + i + ": " + nm.getName() + " " + friendlyName + "\n");
            }
            buf.append("\n");

            if (this.clientSettingsPolicyCert != null)
            {
                buf.append("Client settings policy certificate:\n" + this.clientSettingsPolicyCert.toString() +"\n");
            }

            buf.append(describeSettings());
            buf.append(getPasswordRuleTester().toString()); 

        }
        catch (Exception ignored)
        {
        }
        return buf.toString(); 
    }

    /**
     * Encoded bytes of the client settings certificate, or null when none is held.
     */
    private byte [] getClientSettingsBytes()
    {
        if (this.clientSettingsPolicyCert == null)
        {
            return null; 
        }
        else
        {
            return this.clientSettingsPolicyCert.getEncoded(); 
        }
    }

    /**
     * Encoded bytes of the main policy certificate, or null when none is held.
     */
    private byte [] getMainPolicyBytes()
    {
        if (this.mainPolicyCert == null)
        {
            return null; 
        }
        else
        {
            return this.mainPolicyCert.getEncoded(); 
        }
    }

    /**
     * Exports the held certificates as base64 PEM text into a new IniFile, each under its
     * normalized owner name and the type key from getCertTypeName. Returns null when the main
     * policy is not validated and client settings are not loaded.
     */
    public IniFile getCertificates()
    {
        IniFile policyCerts = null;
        String policyCertString = null;
        PEMString converter = null;

        policyCerts = new IniFile();

        if (this.policyValidated)
        {
            try
            {
                policyCertString = new String(Util.Base64Encode(getMainPolicyBytes()), "iso_8859-1");
            }
            catch (UnsupportedEncodingException e3)
            {
                try
                {
                    policyCertString = new String(Util.Base64Encode(getMainPolicyBytes()), "iso8859-1");
                }
                catch (UnsupportedEncodingException e4)
                {
                 policyCertString = new String(Util.Base64Encode(getMainPolicyBytes()));
                }
            }
            converter = new PEMString(policyCertString);
            String citem = this.mainPolicyCert.getOwner().getName().toString();
            // An attribute-type main certificate is filed under "polcert"; a policy certificate
            // under its lowercased owner DN.
            citem = normalizeName(citem, getMainPolicyName());

            String pcertType = getCertTypeName(getMainPolicyName());

            policyCerts.putString(citem, pcertType, converter.getPemString());
        }

        if (this.clientSettingsLoaded)
        {
            try
            {
                policyCertString = new String(Util.Base64Encode(getClientSettingsBytes()), "iso_8859-1");
            }
            catch (UnsupportedEncodingException e3)
            {
                try
                {
                    policyCertString = new String(Util.Base64Encode(getClientSettingsBytes()), "iso8859-1");
                }
                catch (UnsupportedEncodingException e4)
                {
                    policyCertString = new String(Util.Base64Encode(getClientSettingsBytes()));
                }
            }
            converter = new PEMString(policyCertString);
            String citem = this.clientSettingsPolicyCert.getOwner().getName().toString();
            // POLICY_CERT_TYPE is passed as type, so the owner DN is lowercased and de-spaced
            // unless that constant equals ATTRIBUTE_CERT_TYPE.
            citem = normalizeName(citem, PolicyCertificate.POLICY_CERT_TYPE);
            // The type key comes from the main certificate's type, so both entries share it.
            String pcertType = getCertTypeName(getMainPolicyName());

            policyCerts.putString(citem, pcertType, converter.getPemString());
        }

        if (!this.policyValidated && !this.clientSettingsLoaded)
        {
            policyCerts = null; 
        }

        return policyCerts;
    }

    /**
     * Exact, case-sensitive comparison of the owner name's string form with ndn; differing spacing
     * or case fails, and a null certificate or any exception gives false.
     */
    private boolean ownerNameMatches(PolicyCertificate pc, String ndn)
    {
        boolean ret = false; 

        if (pc == null)
        {
            return ret; 
        }

        try
        {
            if (pc.getOwner().getName().toString().equals(ndn))
            {
                ret = true; 
            }
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }

    /**
     * Decides whether an X.509 certificate names the same CA key as the validated main policy
     * certificate by comparing authority key identifiers. Returns false when the main certificate
     * has none or its identifier is null. A certificate without the extension, or with a null
     * identifier, makes the comparison throw and yields CertificateException.
     */
    public boolean issuedByUpdatedCAkey(X509Certificate pPolicyCert) throws CertificateException
    {
        boolean ret = false;

        if ((this.mainPolicyCert == null) || (!this.policyValidated))
        {
            throw new CertificateException("Policy certificate has not been validated");
        }
        try
        {
            AuthorityKeyIdentifier akid = null;
            AuthorityKeyIdentifier pubId = null;
            String id1 = null, id2 = null;

            // check that keyIds match:
            akid = (AuthorityKeyIdentifier)pPolicyCert.getExtension(AuthorityKeyIdentifier.oid);
            pubId = this.mainPolicyCert.getAuthorityKeyIdentifier(); 

            if (pubId == null)
            {
                return ret; 
            }

            byte [] x1 = pubId.getKeyIdentifier();
            byte [] x2 = akid.getKeyIdentifier();

            try
            {
                if (x1 != null)
                {
                    // Each byte becomes one char under ISO-8859-1, so string equality here equals
                    // byte-by-byte equality; the later branches only change the charset name.
                    id1 = new String(x1, "iso_8859-1");
                    id2 = new String(x2, "iso_8859-1");

                    if (id1.equals(id2) == true)
                    {
                        ret = true; 
                    }
                }
            }
            catch (UnsupportedEncodingException e1)
            {
                try
                {
                    if (x1 != null)
                    {
                        id1 = new String(x1, "iso8859-1");
                        id2 = new String(x2, "iso8859-1");

                        if (id1.equals(id2) == true)
                        {
                            ret = true; 
                        }
                    }
                }
                catch (UnsupportedEncodingException e2)
                {
                    // try default byte array conversion
                    if (x1 != null)
                    {
                        id1 = new String(x1);
                        id2 = new String(x2);

                        if (id1.equals(id2) == true)
                        {
                            ret = true; 
                        }
                    }
                }
            }
        }
        catch (Exception e1)
        {
            throw new CertificateException("Failure checking authority key identifiers");
        }
        return ret; 
    }

    /**
     * Tells whether the certificate's subject key identifier equals the authority key identifier
     * inside the policy certificate. A certificate without a subject key identifier, or an
     * authority identifier whose key id is null, throws inside the try and gives false.
     */
    private boolean keyIdMatches(X509Certificate pCert, PolicyCertificate pPolicyCert)
    {
        boolean ret = false;
        String id1 = null, id2 = null;


        if (pPolicyCert == null)
        {
            return ret; 
        }

        try
        {
            SubjectKeyIdentifier skid = null;
            AuthorityKeyIdentifier akid = null;

            skid = (SubjectKeyIdentifier)pCert.getExtension(SubjectKeyIdentifier.oid);
            akid = pPolicyCert.getAuthorityKeyIdentifier();
            if (akid == null)
            {
                ret = true; 
                return ret; 
            }
            try
            {
                id1 = new String(akid.getKeyIdentifier(), "iso_8859-1");
                id2 = new String(skid.get(), "iso_8859-1");

                if (id1.equals(id2))
                {
                    ret = true; 
                }
            }
            catch (UnsupportedEncodingException e1)
            {
                try
                {
                    id1 = new String(akid.getKeyIdentifier(), "iso8859-1");
                    id2 = new String(skid.get(), "iso8859-1");

                    if (id1.equals(id2))
                    {
                        ret = true;
                    }
                }
                catch (UnsupportedEncodingException e2)
                {
                    // try raw byte array conversion
                    id1 = new String(akid.getKeyIdentifier());
                    id2 = new String(skid.get());

                    if (id1.equals(id2))
                    {
                        ret = true; 
                    }
                }
            }
        }
        catch (Exception e1)
        {
        }
        return ret; // true if the policy certificate has no authority key identifier
    }

    /**
     * True when issuer and subject names are equal and, if both key identifiers are present, they
     * are equal too; findUpdatedCaCertificate uses it to require a self-issued candidate outside
     * root-of-trust mode.
     */
    private boolean isSelfIssuedCa(X509Certificate pCert) throws X509ExtensionInitException
    {
        if (pCert == null)
        {
            return false; 
        }

        Name iss = (Name)pCert.getIssuerDN();
        Name subj = (Name)pCert.getSubjectDN();

        if (iss.equals(subj) == false)
        {
            return false; 
        }

        String id1 = null, id2 = null;

        SubjectKeyIdentifier skid = null;
        AuthorityKeyIdentifier akid = null;

        skid = (SubjectKeyIdentifier)pCert.getExtension(SubjectKeyIdentifier.oid);
        akid = (AuthorityKeyIdentifier)pCert.getExtension(AuthorityKeyIdentifier.oid);
        if ((akid == null) || (akid.getKeyIdentifier() == null) || (skid == null))
        {
            return true; // no key identifiers to compare: the names decide
        }
        try
        {
            id1 = new String(akid.getKeyIdentifier(), "iso_8859-1");
            id2 = new String(skid.get(), "iso_8859-1");

            if (id1.equals(id2) == false)
            {
                return false; 
            }
        }
        catch (UnsupportedEncodingException e1)
        {
            try
            {
                id1 = new String(akid.getKeyIdentifier(), "iso8859-1");
                id2 = new String(skid.get(), "iso8859-1");

                if (id1.equals(id2) == false)
                {
                    return false; 
                }
            }
            catch (UnsupportedEncodingException e2)
            {
                // try default byte array conversion
                id1 = new String(akid.getKeyIdentifier());
                id2 = new String(skid.get());

                if (id1.equals(id2) == false)
                {
                    return false; 
                }
            }
        }
        return true; 
    }

    /**
     * Compares the policy certificate's issuer Name with the CA certificate's subject Name; any
     * exception, such as a missing CA certificate, gives false.
     */
    private boolean issuedByMyCa(PolicyCertificate pCert)
    {
        if (pCert == null)
        {
            return false; 
        }

        try
        {
            Name subj = pCert.getIssuer();
            Name iss = (Name) this.caCertificate.getSubjectDN();

            if (subj.equals(iss) == true)
            {
                return true;
            }
        }
        catch (Exception e1)
        {
        }

        return false; 
    }

    /**
     * Returns the main certificate's type string, or null without one; the result feeds
     * getCertTypeName and normalizeName in getCertificates.
     */
    private String getMainPolicyName()
    {
        String ret = null; 

        if (this.mainPolicyCert == null)
        {
            return ret; 
        }
        return this.mainPolicyCert.getCertType(); 
    }

    //#############################################################################################
    // Role-specific methods (for mainPolicyCert)
    //#############################################################################################

    private Vector readRoles() throws CodingException
    {
        // The role map's first value must be a SEQUENCE whose entries are each [INTEGER role id,
        // SEQUENCE policy map, Name default DN]. A differently shaped entry throws to the caller,
        // and with no main certificate the first dereference throws a NullPointerException.
        SEQUENCE x = null;
        ASN1Object y = null;
        Vector ret = null; 
        Name domainName = null;

        x = (SEQUENCE)this.mainPolicyCert.getRoleMap()[0];
        ret =  new Vector();
        for (int i = 0; i < x.countComponents(); i++)
        {
            int id = 0;

            y = x.getComponentAt(i);
            // intValue keeps only the low 32 bits of the role id.
            id = ((BigInteger)((INTEGER)y.getComponentAt(0)).getValue()).intValue();
            SEQUENCE m = (SEQUENCE)y.getComponentAt(1);
            domainName = new Name(y.getComponentAt(2));

            Role r = new Role(id, m, domainName); 
            ret.addElement(r);
        }
        return ret; 
    }

    //#############################################################################################
    // Client Settings methods 
    //#############################################################################################

    private final int noRoleIndex = -1; 

    private void logPolicyEvent(String method, String name, boolean installed)
    {
    }

    /**
     * Defaults to true when client settings are not loaded or the attribute cannot be read. The
     * value bytes become a signed BigInteger and testBit(0) reads the lowest bit of the last byte,
     * so {0x01} gives true and {0x02} gives false.
     */
    public boolean getDirectoryConsistencyChecking()
    {
        boolean ret = true; 
        BIT_STRING bs = null;

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }
        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.DIRECTORY_CONSISTENCY);

            ASN1Object[] vals = a1.getValue();

            bs = (BIT_STRING)vals[0];
            byte[] buf = (byte[])bs.getValue();

            if (buf != null)
            {
                BigInteger flags = new BigInteger(buf);
                ret = flags.testBit(0);
            }
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * A fresh default list of printable, teletex and utf8 is built on each call; when loaded, the
     * attribute's own SEQUENCE is returned instead, and a missing or malformed attribute keeps the
     * default.
     */
    public SEQUENCE getDNencoding()
    {
        SEQUENCE ret = new SEQUENCE();
        ret.addComponent(new UTF8String("printable"));
        ret.addComponent(new UTF8String("teletex"));
        ret.addComponent(new UTF8String("utf8"));

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.DN_ENCODINGS);
            return (SEQUENCE)a1.getValue()[0];
        }
        catch (Exception e1)
        {
            return ret; 
        }
    }

    /**
     * Reads the second-highest bit (0x40) of the first flag byte, calling getBusinessControlFlags
     * first to fill the cache. That getter's default is returned but not stored, so without client
     * settings this method returns false. Example: first byte 0xC0 or 0x40 gives true, 0x80 gives
     * false.
     */
    public boolean getRequirePolicyOIDs()
    {
        boolean ret = false; 

        if (this.businessControlFlags == null)
        {
            getBusinessControlFlags();
        }
        if (this.businessControlFlags == null)
        {
            return ret;
        }

        byte[] byteArray = (byte[])this.businessControlFlags.getValue();
        // An empty value has no first byte and counts as false.
        if (byteArray.length > 0)
        {
            if ((byteArray[0] & 0x40) == 64)
            {
                ret = true; 
            }
        }
        return ret; 
    }

    /**
     * Same as getRequirePolicyOIDs but for the highest bit (0x80): first byte 0x80 or 0xC0 gives
     * true, 0x40 gives false.
     */
    public boolean getInhibitPolicyMapping()
    {
        boolean ret = false; 

        if (this.businessControlFlags == null)
        {
            getBusinessControlFlags();
        }
        if (this.businessControlFlags == null)
        {
            return ret;
        }

        byte[] byteArray = (byte[])this.businessControlFlags.getValue();
        if (byteArray.length > 0)
        {
            if ((byteArray[0] & 0x80) == 128)
            {
                ret = true; 
            }
        }
        return ret; 
    }

    /**
     * Returns the cached flags if present. Otherwise it reads the attribute and caches it only on
     * success; when not loaded or unreadable it returns a new one-byte BIT_STRING that is not
     * cached, so a later call after loading still reads the certificate.
     */
    public BIT_STRING getBusinessControlFlags()
    {
        if (this.businessControlFlags != null)
        {
            return this.businessControlFlags; 
        }
        byte[] bytes = new byte[1];
        BIT_STRING ret = new BIT_STRING(bytes, 4);

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.BUSINESS_CONTROL_FLAGS);
            this.businessControlFlags = (BIT_STRING)a1.getValue()[0];
            return this.businessControlFlags;
        }
        catch (Exception e1)
        {
            return ret; 
        }
    }

    /**
     * Three outcomes: an empty vector when client settings are not loaded, the listed OIDs when
     * the attribute parses, and null when it is missing or malformed, so callers must handle null.
     */
    public Vector getAcceptablePolicyOids()
    {
        Vector ret = new Vector();
        SEQUENCE y = null;

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.ACCEPTABLE_POLICY_OIDS);

            y = (SEQUENCE)a1.getValue()[0];
            for (int i = 0; i < y.countComponents(); i++)
            {
                ret.addElement((ObjectID)y.getComponentAt(i));
            }
            return ret;
        }
        catch (Exception e1)
        {
            return null;
        }
    }

    /**
     * Reads ENFORCE_IDENTITY_USE once and caches it; the result is true only when the first
     * character of its binary string is '1'. Unloaded, missing, empty or unreadable values give
     * false, and a failed read is tried again on the next call.
     */
    public boolean getEnforceIdentityUse() 
    {
        // Return the Identity Use flag
        boolean ret = false; 

        if (this.clientSettingsLoaded != true)
        {
            return ret;
        }

        String iu = null;
        if (this.identityUseFlags == null)
        {
            try
            {
                Attribute a1 = null;
                a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.ENFORCE_IDENTITY_USE);
                this.identityUseFlags = (BIT_STRING)a1.getValue()[0];
            }
            catch (Exception e1)
            {
                return ret; 
            }
        }

        try
        {
            // An empty byte array means no bits, so the flag stays false without calling
            // getBinaryString.
            if ((this.identityUseFlags != null) && ((byte[])this.identityUseFlags.getValue()).length != 0)
            {
                iu = this.identityUseFlags.getBinaryString();

                if (iu.length() > 0)
                {
                    if (iu.charAt(0) == '1')
                    {
                        ret = true;
                    }
                }
            }
        }
        catch (Exception e1)
        {
        }

        return ret;
    }

    /**
     * Same pattern for ALLOW_SERVER_LOGIN, cached in serverLoginFlags: only a leading '1' bit
     * gives true.
     */
    public boolean getAllowServerLogin() 
    {
        // Return the ServerLogin flag
        boolean ret = false; 

        if (this.clientSettingsLoaded != true)
        {
            return ret;
        }

        String sl = null;
        if (this.serverLoginFlags == null)
        {
            try
            {
                Attribute a1 = null;
                a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.ALLOW_SERVER_LOGIN);
                this.serverLoginFlags = (BIT_STRING)a1.getValue()[0];
            }
            catch (Exception e1)
            {
                return ret; 
            }
        }

        try
        {
            if ((this.serverLoginFlags != null) && ((byte[])this.serverLoginFlags.getValue()).length != 0)
            {
                sl = this.serverLoginFlags.getBinaryString();

                if (sl.length() > 0)
                {
                    if (sl.charAt(0) == '1')
                    {
                        ret = true;
                    }
                }
            }
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * Same pattern for OFFLINE_PROFILE_USE, cached in offlineProfileFlags; for example the binary
     * string "10" gives true and "01" gives false.
     */
    public boolean getOfflineProfileUse() 
    {
        // Return the Offline Profile Use flag
        boolean flag = false; 

        if (this.clientSettingsLoaded != true)
        {
            return flag;
        }

        String pc = null;
        if (this.offlineProfileFlags == null)
        {
            try
            {
                Attribute a1 = null;
                a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.OFFLINE_PROFILE_USE);
                this.offlineProfileFlags = (BIT_STRING)a1.getValue()[0];
            }
            catch (Exception e1)
            {
                return flag; 
            }
        }

        try
        {
            if ((this.offlineProfileFlags != null) && ((byte[])this.offlineProfileFlags.getValue()).length != 0)
            {
                pc = this.offlineProfileFlags.getBinaryString();

                if (pc.length() > 0)
                {
                    if (pc.charAt(0) == '1')
                    {
                        flag = true;
                    }
                }
            }
        }
        catch (Exception e1)
        {
        }

        return flag;
    }

    /**
     * Reports only the first bit of APPLICATION_FLAGS as a boolean, with the attribute cached in
     * applicationFlags after the first successful read.
     */
    public boolean getApplicationFlags() 
    {
        // Return the Application flags
        boolean ret = false; 

        if (this.clientSettingsLoaded != true)
        {
            return ret;
        }

        String pc = null;

        if (this.applicationFlags == null)
        {
            try
            {
                Attribute a1 = null;
                a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.APPLICATION_FLAGS);
                this.applicationFlags = (BIT_STRING)a1.getValue()[0];
            }
            catch (Exception e1)
            {
                return ret; 
            }
        }

        try
        {
            if ((this.applicationFlags != null) && ((byte[])this.applicationFlags.getValue()).length != 0)
            {
                pc = this.applicationFlags.getBinaryString();

                if (pc.length() > 0)
                {
                    if (pc.charAt(0) == '1')
                    {
                        ret = true;
                    }
                }
            }
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * True only when both certificates have been accepted; an attribute-type main policy therefore
     * reports false, since loadPolicy loads client settings only for a PolicyCertificate2.
     */
    public boolean isValid()
    {
        boolean ret = false;

        if (this.policyValidated && this.clientSettingsLoaded)
        {
            ret = true;
        }
        return ret; 
    }

    /**
     * Returns the first value of ENCRYPTION_KEY_TYPE as text, or defaultKeyType when not loaded,
     * when the attribute is missing, or when its value is not a UTF8String.
     */
    public String getEncryptionKeyType()
    {
        String ret = this.defaultKeyType;

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.ENCRYPTION_KEY_TYPE);
            if (a1 == null)
            {
                return ret; 
            }

            ret = ((UTF8String)a1.getValue()[0]).getValue().toString();
        }
        catch (Exception e1)
        {
            return this.defaultKeyType; 
        }
        return ret; 
    }

    /**
     * Same for SIGNING_KEY_TYPE; here a missing attribute reaches the catch through a null
     * dereference and also yields the default.
     */
    public String getSigningKeyType()
    {
        String ret = this.defaultKeyType;

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.SIGNING_KEY_TYPE);
            return ((UTF8String)(a1.getValue()[0])).getValue().toString();
        }
        catch (Exception e1)
        {
            return this.defaultKeyType; 
        }
    }

    /**
     * Defaults to 2; otherwise the first INTEGER of CLIENT_NKEY_TYPE, with intValue keeping only
     * its low 32 bits, so 4294967298 would become 2.
     */
    public int getClientNKeyType()
    {
        int ret = 2; 

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.CLIENT_NKEY_TYPE);
            ASN1Object [] o = a1.getValue();

            INTEGER I = (INTEGER)o[0];
            BigInteger b = (BigInteger)I.getValue();

            ret = b.intValue();
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * Default 30, which describeSettings reports in days; the attribute's INTEGER replaces it when
     * readable.
     */
    public int getPolicyCertificateLifeTime()
    {
        int ret = 30; 

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.POLICY_CERT_LIFETIME);
            ASN1Object [] o = a1.getValue();

            INTEGER I = (INTEGER)o[0];
            BigInteger b = (BigInteger)I.getValue();

            ret = b.intValue();
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * Returns the opposite of the CHECK_RL boolean, so TRUE there gives false here. When not
     * loaded, or when the value is missing or not a Boolean, false is returned, so the check is
     * not skipped.
     */
    public boolean getSkipRLcheck()
    {
        boolean ret = false; 

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.CHECK_RL);
            if (a1 == null)
            {
                return ret; 
            }
            ASN1Object [] o = a1.getValue();
            if (o == null)
            {
                return ret; 
            }

            // the attribute value is inverted
            ret = !((Boolean)o[0].getValue()).booleanValue();
            return ret; 
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * Returns the first UTF8String of HTTP_PROXY as a new String, or null when not loaded or
     * unreadable; the StringBuffer round trip only copies the text.
     */
    public String getHttpProxy()
    {
        String ret = null; 

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try 
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.HTTP_PROXY);
            ASN1Object [] o = a1.getValue();

            UTF8String i = (UTF8String)o[0];
            String piau = (String)i.getValue();
            StringBuffer urlBuf = new StringBuffer(piau);
            ret = new String(urlBuf);
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }

    /**
     * Same shape as getHttpProxy for MESSAGE_OF_THE_DAY, with null as the default.
     */
    public String getMessageOfTheDay()
    {
        String ret = null; 

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try 
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.MESSAGE_OF_THE_DAY);
            ASN1Object [] o = a1.getValue();

            UTF8String i = (UTF8String)o[0];
            String piau = (String)i.getValue();
            StringBuffer urlBuf = new StringBuffer(piau);
            ret = new String(urlBuf);
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }

    /**
     * Needs a main policy certificate; getKeyBackupAllowed calls it only after policyValidated is
     * true.
     */
    private Attribute getKeyBackupAttribute() throws CodingException
    {
        return this.mainPolicyCert.getKeyBackupAttribute(); 
    }

    /**
     * Defaults to true. With a validated policy, the attribute's first SEQUENCE must have a third
     * component; that BIT_STRING's bytes become a signed BigInteger, and bit 0, the lowest bit of
     * the last byte, decides. Fewer components, an empty byte array (the BigInteger constructor
     * throws) or any other error keep true.
     */
    public boolean getKeyBackupAllowed()
    {
        boolean ret = true; 

        if (!policyValidated)
        {
            return ret;
        }

        try
        {
            Attribute a = getKeyBackupAttribute();
            if (a == null)
            {
                return ret; // missing attribute defaults to true
            }
            ConstructedType t = (SEQUENCE)a.getValue()[0];
            if (t.countComponents() > 2)
            {
                BIT_STRING bs = (BIT_STRING)t.getComponentAt(2);
                BigInteger i = new BigInteger((byte[])bs.getValue());
                ret = i.testBit(0);
            }
        }
        catch (Exception e)
        {
        }
        return ret; 
    }

    /**
     * Parses the settings flags on demand; until parsing stores flagBytes, the value set by the
     * constructor (false) is returned.
     */
    public boolean getPermitGroupKeyExport()
    {
        try
        {
            if (this.flagBytes == null)
            {
                parseSettingsFlags();
            }
        }
        catch (Exception e)
        {
        }
        return this.permitGroupKeyExport; 
    }

    /**
     * Default 2000. This getter has no clientSettingsLoaded test: whatever client settings
     * certificate is held is read, and with none the null dereference is caught and the default
     * kept.
     */
    public int getPKCS12ExportMinimumHashCount()
    {
        int ret = 2000; 

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.PKCS12_MIN_HASH_COUNT);
            if (a1 == null)
            {
                return ret; 
            }
            ASN1Object [] o = a1.getValue();

            if (o == null)
            {
                return ret; 
            }

            ret = ((BigInteger) o[0].getValue()).intValue();
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }

    /**
     * Returns the first Boolean of PERMIT_P12_EXPORT; not loaded, missing, or a non-Boolean value
     * gives false.
     */
    public boolean getPermitP12Export()
    {
        boolean ret = false; 

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.PERMIT_P12_EXPORT);
            if (a1 == null)
            {
                return ret; 
            }
            ASN1Object [] o = a1.getValue();

            if (o == null)
            {
                return ret; 
            }

            ret = ((Boolean)o[0].getValue()).booleanValue();
            return ret; 
        }
        catch (Exception e1)
        {
        }

        return false; 
    }

    /**
     * Default 2 when not loaded or unreadable; otherwise the INTEGER of CRL_GRACE_PERIOD truncated
     * to int.
     */
    public int getCRLGracePeriod()
    {
        int ret = 2;

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.CRL_GRACE_PERIOD);
            if (a1 == null)
            {
                return ret; 
            }
            ASN1Object [] o = a1.getValue();

            if (o == null)
            {
                return ret; 
            }

            BigInteger b = ((BigInteger) o[0].getValue());
            ret = b.intValue();
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }

    /**
     * Bit 4 of the settings flags, parsed on demand; false when the flags cannot be read.
     */
    public boolean getPermitCApab()
    {
        try
        {
            if (this.flagBytes == null)
            {
                parseSettingsFlags();
            }
        }
        catch (Exception e)
        {
        }
        return this.permitCApab; 
    }
    /**
     * Bit 3 of the settings flags; true when the flags cannot be read.
     */
    public boolean getPermitPAB()
    {
        try
        {
            if (this.flagBytes == null)
            {
                parseSettingsFlags();
            }
        }
        catch (Exception e)
        {
        }
        return this.permitPab; 
    }
    /**
     * Bit 1 of the settings flags; true when the flags cannot be read.
     */
    public boolean getPermitNonRoaming()
    {
        try
        {
            if (this.flagBytes == null)
            {
                parseSettingsFlags();
            }
        }
        catch (Exception e)
        {
        }
        return this.permitNonRoaming;
    }
    /**
     * Bit 0 of the settings flags; true when the flags cannot be read.
     */
    public boolean getPermitRoaming()
    {
        try
        {
            if (this.flagBytes == null)
            {
                parseSettingsFlags();
            }
        }
        catch (Exception e)
        {
        }
        return this.permitRoaming;
    }
    /**
     * Bit 2 of the settings flags; false when the flags cannot be read.
     */
    public boolean getEnforceTokenUse()
    {
        try
        {
            if (this.flagBytes == null)
            {
                parseSettingsFlags();
            }
        }
        catch (Exception e)
        {
        }
        return this.enforceTokenUse;
    }

    /**
     * Sets the six permission booleans from the client settings flags attribute: binary-string
     * positions 0 to 5 map to roaming, non-roaming, token use, PAB, CA PAB and group key export.
     * Example: "110100" gives true, true, false, true, false, false. Once the attribute is
     * present, any position beyond the string's length becomes false, so "1" turns
     * permitNonRoaming and permitPab off despite their true defaults.
     */
    private void parseSettingsFlags()
    {

        // parse the flags; if parsing fails, the defaults stay

        this.flagBytes = null;

        if (this.clientSettingsLoaded != true)
        {
            return ; 
        }

        try
        {
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getSettingsFlagsAttribute(); 
            if (a1 == null)
            {
                return ; 
            }
            ASN1Object [] o = a1.getValue();
            if (o == null)
            {
                return ; 
            }

            BIT_STRING bs = (BIT_STRING)o[0];
            // flagBytes is stored before the bits are read, so if getBinaryString throws, the
            // booleans keep their previous values and no later call parses again.
            this.flagBytes = (byte[])bs.getValue();

            String theFlags = bs.getBinaryString();

            this.permitRoaming = theFlags.length() > 0 && theFlags.charAt(0) == '1';
            this.permitNonRoaming = theFlags.length() > 1 && theFlags.charAt(1) == '1';
            this.enforceTokenUse = theFlags.length() > 2 && theFlags.charAt(2) == '1';
            this.permitPab = theFlags.length() > 3 && theFlags.charAt(3) == '1';
            this.permitCApab = theFlags.length() > 4 && theFlags.charAt(4) == '1';
            this.permitGroupKeyExport = theFlags.length() > 5 && theFlags.charAt(5) == '1';
        }
        catch (Exception e1)
        {
        }
        return ; 
    }

    /**
     * Default is ["ALL"]. When loaded, a missing attribute returns null and a readable SEQUENCE of
     * UTF8Strings returns those names; a malformed value keeps ["ALL"], because ret2 is adopted
     * only after the whole loop.
     */
    public Vector getAllowedHashAlgorithms()
    {
        Vector ret = new Vector();
        ret.addElement(this.defaultHashAlgorithms); // the default is "ALL"

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Vector ret2 = new Vector();
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.ALLOWED_HASH_ALGORITHMS);
            if (a1 == null)
            {
                return null; // the settings are missing
            }

            ASN1Object [] o = a1.getValue();
            SEQUENCE seq = (SEQUENCE) o[0];

            for (int i = 0; i < seq.countComponents(); i++)
            {
                UTF8String s = (UTF8String)seq.getComponentAt(i);
                String algorithm = new String((String)s.getValue());
                ret2.addElement(algorithm);
            }

            ret = ret2; 
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * Same shape as getAllowedHashAlgorithms, but a missing attribute throws inside the try and
     * returns ["ALL"] rather than null.
     */
    public Vector getAllowedEncryptionAlgorithms()
    {
        Vector ret = new Vector();
        ret.addElement(this.defaultHashAlgorithms); // the default is "ALL"

        if (this.clientSettingsLoaded != true)
        {
            return ret; 
        }

        try
        {
            Vector ret2 = new Vector();
            Attribute a1 = null;
            a1 = this.clientSettingsPolicyCert.getAttribute(PolicyCertificate.ALLOWED_ENCRYPTION_ALGORITHMS);

            ASN1Object [] o = a1.getValue();
            SEQUENCE seq = (SEQUENCE) o[0];

            for (int i = 0; i < seq.countComponents(); i++)
            {
                UTF8String s = (UTF8String)seq.getComponentAt(i);
                String algorithm = new String((String)s.getValue());
                ret2.addElement(algorithm);
            }
            ret = ret2; // success
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }

    /**
     * Reads the main certificate's version on first use and caches it. With no main certificate it
     * throws a NullPointerException, and a stored value of -1 is read again on each call.
     */
    public int getAuthorityVersion() throws CodingException
    {
        if (this.authorityVersion == -1)
        {
             this.authorityVersion = this.mainPolicyCert.getAuthorityVersion(); 
        }
        return this.authorityVersion;
    }

    /**
     * Each search base entry is [Name, IA5String friendly name]; no main certificate or a
     * malformed entry ends the scan, returning the entries gathered so far.
     */
    public Vector getSearchBaseList()
    {

        Vector ret = new Vector();

        try
        {
            ASN1Object y = null;

            ConstructedType c = this.mainPolicyCert.getSearchBases();
            for (int i = 0; i < c.countComponents(); i++)
            {
                y = c.getComponentAt(i);
                Name nm = new Name(y.getComponentAt(0));
                IA5String ia = (IA5String)y.getComponentAt(1);
                String friendlyName = new String((String)ia.getValue());

                ret.addElement(new SearchBase(nm, friendlyName)); 
            }
        }
        catch (Exception ignored)
        {
        }
        return ret; 
    }


    //##############################################################################################
    // role localized accessor methods for password rules
    //##############################################################################################

    public PasswordRuleTester getPasswordRuleTester(String certType) throws CertificateException
    {
        // certType selects the role through roleIdFor, so only "adm" and "officer" reach
        // role-specific rules.
        return buildPasswordRuleTester(roleIdFor(certType));
    }

    public PasswordRuleTester getPasswordRuleTester() throws CertificateException
    {
        // Role 0 leaves historySize at the PasswordRuleTester default instead of presetting 10.
        return buildPasswordRuleTester(0); // default role
    }

    /**
     * Fills a PasswordRuleTester. Rules from the client settings certificate win whatever the
     * role; otherwise the main policy certificate's rules for roleId are used, and with neither
     * the defaults are returned. A non-default role first gets historySize 10, which a rules
     * sequence then overwrites.
     */
    private PasswordRuleTester buildPasswordRuleTester(int roleId) throws CertificateException
    {
        // Password rules come from the client settings certificate, else from the
        // main policy certificate for the role.

        PasswordRuleTester out = new PasswordRuleTester(); 

        if (roleId != 0)
        {
            out.historySize = 10;
        }

        if ((!policyValidated) && (!clientSettingsLoaded))
        {
            return out; 
        }

        ConstructedType seq = null;

        try
        {
            if (clientSettingsLoaded)
            {
                seq = clientSettingsPolicyCert.getPasswordRules(CERT_TYPE_NAME_ATTR);
            }
        }
        catch (Exception e1)
        {
        }
        try
        {
            if (seq == null)
            {
                if (policyValidated)
                {
                    seq = mainPolicyCert.getPasswordRules(roleId);
                }
            }
        }
        catch (Exception e1)
        {
        }

        if (seq == null)
        {
            return out; 
        }

        // Expected sequence: min length, max length, expiry in weeks, history size, then a
        // BIT_STRING of rule flags. Unlike the getters, this method throws CertificateException
        // when the sequence is malformed.
        try
        {
            out.minLength = ((BigInteger)((INTEGER)seq.getComponentAt(0)).getValue()).intValue();
            out.maxLength = ((BigInteger)((INTEGER)seq.getComponentAt(1)).getValue()).intValue();
            out.expiryWeeks = ((BigInteger)((INTEGER)seq.getComponentAt(2)).getValue()).intValue();
            out.historySize = ((BigInteger)((INTEGER)seq.getComponentAt(3)).getValue()).intValue();

            byte[] b = (byte [])((BIT_STRING)seq.getComponentAt(4)).getValue();

            // The bytes are read as an unsigned number, so ruleBit0 is the lowest bit of the last
            // byte: a single byte 0x05 sets ruleBit0 and ruleBit2 only, and bits 8 and up are not
            // read.
            BigInteger flags = new BigInteger(1, b);

            out.ruleBit0 = flags.testBit(0); 
            out.ruleBit1 = flags.testBit(1); 
            out.ruleBit2 = flags.testBit(2); 
            out.ruleBit3 = flags.testBit(3); 
            out.ruleBit4 = flags.testBit(4); 
            out.ruleBit5 = flags.testBit(5); 
            out.ruleBit6 = flags.testBit(6); 
            out.ruleBit7 = flags.testBit(7); 
        }
        catch (Exception e1)
        {
            throw new CertificateException("Error in finding password rules in policy certificate: " + e1.getMessage());
        }

        return out; 
    }

    /**
     * Finds the DN of the client settings certificate for the issuer's role in the main policy's
     * role map. With no roleOid, the first matching role's default DN is returned; otherwise the
     * policy map is searched for roleOid. The break leaves only the inner loop, so a later role
     * with the same id can replace the DN. Returns null when nothing matches, and throws if no
     * main certificate is held.
     */
    private Name findRoleDn() throws CodingException
    {
        Vector roles = null;
        ConstructedType rolePolicies = null;
        int roleId = -1;
        Name myRoleDn = null;

        roleId = getRoleId();

        if (this.mainPolicyCert != null)
        {
            roles = readRoles();
        }

        for (int i = 0; i < roles.size(); i++)
        {
            Role r = (Role)roles.elementAt(i);
            if (r.getRoleId() == roleId)
            {
                if (this.roleOid == null)
                {
                    return r.getDefaultPolicyDN(); 
                }
                else
                {
                    rolePolicies = r.getPolicyMap();
                    for (int j = 0; j < rolePolicies.countComponents(); j++)
                    {
                        // first is OID and second is Name
                        SEQUENCE policyMap = (SEQUENCE) rolePolicies.getComponentAt(j);
                        if ((((ObjectID) policyMap.getComponentAt(0)).equals(this.roleOid)) == true)
                        {
                            myRoleDn = new Name(policyMap.getComponentAt(1));         
                            break;
                        }
                    }
                }
            }
        }
        return myRoleDn;
    }

    private int getRoleId()
    {
        int ret = 2; 

        if (this.issuerCertificate == null)
        {
            return ret; 
        }

        ObjectID certPoliciesOid = new ObjectID("2.5.29.9");
        ObjectID roleOid = new ObjectID(PolicyCertificate.ROLE_ID_OID);

        try
        {
            SEQUENCE certPolicies = (SEQUENCE)this.issuerCertificate.getExtension(certPoliciesOid).toASN1Object();

            for (int i = 0; i < certPolicies.countComponents(); i++)
            {
                SEQUENCE e = (SEQUENCE) certPolicies.getComponentAt(i);

                ObjectID foundId = (ObjectID) e.getComponentAt(0);
                if (foundId.equals(roleOid) == true)
                {
                    SET userId = (SET) e.getComponentAt(1);
                    INTEGER idVal = (INTEGER) userId.getComponentAt(0);

                    return ((BigInteger) idVal.getValue()).intValue();
                }
            }
        }
        catch (Exception e2)
        {
        }
        return ret; 
    }

    /**
     * Type used to load the client settings certificate: the main certificate's CERT_TYPE_NAME
     * value through UTF8String.toString(), or POLICY_CERT_TYPE when there is no main certificate
     * or the attribute cannot be read.
     */
    private String getPolicyCertType()
    {
        String ret = PolicyCertificate.POLICY_CERT_TYPE;
        try
        {
            if (mainPolicyCert != null)
            {
                Attribute policyCertType = mainPolicyCert.getAttribute(PolicyCertificate.CERT_TYPE_NAME);
                UTF8String theCertType = (UTF8String) (policyCertType.getValue()[0]);
                ret = theCertType.toString();
            }
        }
        catch (Exception e1)
        {
        }
        return ret; 
    }


//##################################################################################
// Public access and maintenance for client settings policy certificate
//##################################################################################

    public boolean initialized()
    {
        // False until the main policy is validated; a validated attribute-type main certificate
        // counts as initialized on its own, and any other type also needs loaded client settings.
        boolean ret = false;

        if (!policyValidated)
        {
            return ret;
        }
        if (!mainPolicyCert.getCertType().equals(PolicyCertificate.ATTRIBUTE_CERT_TYPE))
        {
            ret = this.clientSettingsLoaded; // attribute certificates carry no client settings
            return ret;
        }
        ret = true; 
        return ret; 
    }

    /**
     * Replaces each copied field with a fresh default instance's value. Flags return to
     * constructor defaults, authorityVersion to -1, caches to null, and freshlyLoaded to false,
     * which lets getFresh load again.
     */
    public void clear()
    {
        init(new ClientSettings()); // loses directory access and certs
    }

    /**
     * Copies each mutable field of other by plain assignment, so both instances share the same
     * certificate, loader and BIT_STRING objects afterwards; nothing is validated again.
     */
    public void init(ClientSettings other)
    {
        // copy the other's state:
        this.directoryAccess = other.directoryAccess; 
        this.roleOid = other.roleOid; 
        this.mainPolicyCert = other.mainPolicyCert; 
        this.clientSettingsPolicyCert = other.clientSettingsPolicyCert; 
        this.caCertificate = other.caCertificate; 
        this.rootCaCertificate = other.rootCaCertificate; 
        this.freshlyLoaded = other.freshlyLoaded; 
        this.rootCaChecked = other.rootCaChecked; 
        this.issuerCertificate = other.issuerCertificate; 
        this.policyValidated = other.policyValidated; 
        this.clientSettingsLoaded = other.clientSettingsLoaded; 
        this.authorityVersion = other.authorityVersion; 
        this.flagBytes = other.flagBytes ;

        this.permitRoaming = other.permitRoaming ;
        this.permitNonRoaming = other.permitNonRoaming ;
        this.enforceTokenUse = other.enforceTokenUse ;
        this.permitPab = other.permitPab ;
        this.permitCApab = other.permitCApab; 
        this.permitGroupKeyExport = other.permitGroupKeyExport; 
        this.businessControlFlags = other.businessControlFlags;           
        this.applicationFlags = other.applicationFlags; 
        this.offlineProfileFlags = other.offlineProfileFlags;
        this.serverLoginFlags = other.serverLoginFlags; 
        this.identityUseFlags = other.identityUseFlags; 
    }

    /**
     * Looks up the client settings certificate by the role DN from findRoleDn, using the type from
     * getPolicyCertType. It parses the result as a PolicyCertificate2 and requires its owner name
     * to equal that DN. Both settings fields are reset first, so a failure leaves
     * clientSettingsLoaded false, and every failure is rethrown as CertificateException;
     * loadPolicy checks the signature afterwards.
     */
    private void loadClientSettings() throws CertificateException
    {
        // find client settings:
        if (this.mainPolicyCert == null)
        {
            // Without a main certificate nothing is reset, and earlier settings stay.
            return; 
        }
        this.clientSettingsPolicyCert = null;
        this.clientSettingsLoaded = false;

        try
        {
            // A null role DN throws here and is reported as a failure to get the settings.
            String ndn = findRoleDn().getName().toString();

            byte [] bytes = PolicyLoader.loadPolicyBytes(this.directoryAccess, ndn, getPolicyCertType());
            this.clientSettingsPolicyCert = new PolicyCertificate2(decodeAsnBytes(bytes));

            if (!ownerNameMatches(this.clientSettingsPolicyCert, ndn))
            {
                throw new CertificateException("Owner name in client settings certificate does not match policy certificate");
            }
        }
        catch (Exception e2)
        {
            throw new CertificateException("Failed to get client settings certificate: "+  e2.getMessage());
        }
    }

    private void bindDirectory(LdapDirectory dir, User user)
    {
    }

    /**
     * Only a PKIXCMP route is used; any other leaves the default state. The response's first
     * component is the main policy certificate, parsed by parsePolicyCert, and the second is the
     * client settings certificate. Both flags are set only after both certificates parse, so an
     * earlier failure can leave mainPolicyCert set with the flags false.
     */
    private void loadFromPkix(PKIX route, ManagerTransport transport, SecureStringBuffer pwd, AuthorizationCode ac) throws CertificateException
    {
        if (!(route instanceof PKIXCMP))
        {
            return; 
        }

        try
        {
            byte [] rawAC = ((PKIXCMP) route).getClientSettings(transport, pwd, ac.getValidatedAuthorizationCode());

            ASN1 response = new ASN1(rawAC);
            ASN1 policyCert = new ASN1(response.getComponentAt(0)); // policy cert
            byte[] polbytes = policyCert.toByteArray();
            parsePolicyCert(polbytes);

            ASN1 settingsCert = new ASN1(response.getComponentAt(1)); // client settings cert
            byte [] settingsBytes = settingsCert.toByteArray();
            this.clientSettingsPolicyCert = new PolicyCertificate2(settingsBytes);
            this.policyValidated = true; 
            this.clientSettingsLoaded = true; 
        }
        catch (Exception e1)
        {
            throw new CertificateException("Failed to get policy certificate by PKIX-CMP: "+
                                            e1.getMessage());
        }
    }

    /**
     * Loads the main certificate for ndn, first as a policy certificate and then, on any failure
     * to load or parse, as an attribute certificate. Only the second failure is thrown, and it
     * leaves mainPolicyCert unchanged; a null ndn returns without loading anything.
     */
    private void loadMainPolicy(String ndn) throws NoInitialContextException, CertificateException
    {
        PolicyAttributeCertificate instance = null;

        if (ndn == null)
        {
            return; 
        }

        // try the policy certificate, then the attribute certificate
        try
        {
            byte [] bytes2 = PolicyLoader.loadPolicyBytes(this.directoryAccess, ndn, PolicyCertificate.POLICY_CERT_TYPE);
            this.mainPolicyCert = new PolicyCertificate2(decodeAsnBytes(bytes2));
            return; 
        }
        catch (Exception e1)
        {
            try
            {
                byte [] bytes3 = PolicyLoader.loadPolicyBytes(this.directoryAccess, ndn, PolicyCertificate.ATTRIBUTE_CERT_TYPE);
                instance = new PolicyAttributeCertificate(decodeAsnBytes(bytes3));
            }
            catch (Exception e2)
            {
                throw new CertificateException("Failed to get a policy certificate from certificate source: " + e2.getMessage());
            }
        }
        if (instance != null)
        {
            this.mainPolicyCert = instance; 
        }
    }

    /**
     * Parses in the same order as loadMainPolicy, policy certificate first and attribute
     * certificate second; null bytes leave mainPolicyCert unchanged.
     */
    private void parsePolicyCert(byte [] polbytes) throws CertificateException
    {
        if (polbytes == null)
        {
            return; 
        }

        try 
        {
            this.mainPolicyCert = new PolicyCertificate2(polbytes);
            return; 
        }
        catch (Exception e3)
        {
            /*fall through */
        }
        try 
        {
            this.mainPolicyCert = new PolicyAttributeCertificate(polbytes);
            return; 
        }
        catch (Exception e2)
        {
            throw new CertificateException("Could not parse attribute or policy certificate: "+ e2.getMessage());
        }
    }

    private X509Certificate fetchRootCa()
    {
        // Returns an updated root CA certificate found through the root CA's policy
        // certificate, or null if there is none.

        X509Certificate ret = null;

        // Outside root-of-trust mode the candidate found below must be self-issued and share the
        // current root's issuer name; any exception turns into null.
        try
        {
            // The root's subject name is also the directory name under which its policy
            // certificate is looked up.
            String rootCaPolicyName = rootCaCertificate.getSubjectDN().getName();
            if (rootCaPolicyName == null)
            {
                return ret; 
            }
            PolicyCertificate2 pCert = null;
            try
            {
                byte [] byteArray = PolicyLoader.loadPolicyBytes(this.directoryAccess, rootCaPolicyName, PolicyCertificate.POLICY_CERT_TYPE);
                pCert = new PolicyCertificate2(decodeAsnBytes(byteArray));
            }
            catch (Exception e1)
            {
                // not found
                return ret; 
            }

            // the policy certificate must be owned by the root CA's subject name
            if (!this.ownerNameMatches(pCert, rootCaPolicyName))
            {
                return ret; 
            }

            // the current root CA certificate still matches the policy certificate's key id
            if (this.keyIdMatches(this.rootCaCertificate, pCert))
            {
                // A root whose subject key identifier still matches the policy's authority key
                // identifier is current, so no update is returned.
                return ret; 
            }

            // the current root key is out of date
            ret = findUpdatedCaCertificate(rootCaPolicyName, pCert, this.rootCaCertificate, false);
        }
        catch (Exception e1)
        {
        }

        return ret; 
    }

    /**
     * Validates caCert with CertVerifier over the directory and returns false if that throws.
     * Anchored at the root of trust, a successful validation is enough, and the current CA
     * certificate is first added to the shared CertificateGraph. Anchored at the current CA
     * certificate, every certificate in the returned chain must also have dn as both subject and
     * issuer name, so only a chain of same-named self-issued certificates passes.
     */
    private boolean validateChain(String dn, X509Certificate caCert, boolean rootOfTrust)
    {
        boolean ret = false;
        // verify the chain from the root of trust, or else from the current caCertificate

        X509Certificate [] theChain = null;
        CertVerifier certVerifier = null;

        if (rootOfTrust == true)
        {
            certVerifier = new CertVerifier(this.rootCaCertificate, PolicyLoader.getDirectory(this.directoryAccess), null);
            CertificateGraph.Graph().addCertificate(this.caCertificate);
        }
        else
        {
            certVerifier = new CertVerifier(this.caCertificate, PolicyLoader.getDirectory(this.directoryAccess), null);
        }

        try
        {
            theChain = certVerifier.validate(caCert);
        }
        catch (Exception e1)
        {
            return ret; 
        }

        if (rootOfTrust == false)
        {
            // Counts i down from the last index to 0: the test 0 < i-- checks and then decrements.
            // Example: a two-certificate chain whose members both have subject and issuer "CN=CA"
            // passes for dn "CN=CA"; any other name in either field fails.
            for (int i = theChain.length; 0 < i--; ) 
            {
                // every certificate in the chain must carry the expected name as subject and issuer
                String fooBarSubj = theChain[i].getSubjectDN().getName();
                if (fooBarSubj.equals(dn) == false)
                {
                    return ret;
                }
                String fooBarIss = theChain[i].getIssuerDN().getName();
                if (fooBarIss.equals(dn) == false)
                {
                    return ret; 
                }
            }
            ret = true;
        }
        else // root of trust
        {
            ret = true;
        }
            return ret; 
    }

    /**
     * Fetches the caCertificate attribute for policyNdn from the directory, parses each value and
     * adds it to the shared CertificateGraph until one matches the policy's authority key
     * identifier and, outside root-of-trust mode, is self-issued. The match must have the same
     * issuer name string as caCert. Having no directory throws at once; no match, a parse error or
     * an issuer mismatch is rethrown as CertificateException.
     */
    private X509Certificate findUpdatedCaCertificate(String policyNdn, PolicyCertificate pPolicyCert, 
                                                        X509Certificate caCert, boolean rootOfTrust) throws CertificateException 
    {
        X509Certificate ret = null;

        if (PolicyLoader.getDirectory(this.directoryAccess) == null)
        {
            throw new CertificateException("Offline so cannot get the CA certificate that issued the policy certificate");
        }

        X509Certificate matchingCaCert = null;

        try
        {
            String subjectDn = policyNdn; 
            byte[][] certs = PolicyLoader.getDirectory(directoryAccess).getAttr(subjectDn, "caCertificate");
            X509Certificate[] caPair = new X509Certificate[certs.length];

            for (int i = 0; i < certs.length; i++)
            {
                caPair[i] = new X509Certificate(certs[i]);
                CertificateGraph.Graph().addCertificate(caPair[i]);
                // keyIdMatches also returns true when the policy certificate has no authority key
                // identifier, so in that case the first acceptable value wins.
                if (keyIdMatches(caPair[i], pPolicyCert) && (rootOfTrust || isSelfIssuedCa(caPair[i])))
                {
                    matchingCaCert = caPair[i];
                    break;
                }
            }

            if (matchingCaCert.getIssuerDN().getName().equals(caCert.getIssuerDN().getName()) == false)
            {
                throw new CertificateException("Issuers of updated CA certificate and current CA certificate are different !");
            }
        }
        catch (Exception e1)
        {
            throw new CertificateException("The Directory did not provide a CA certificate for this policy certificate"+ e1.toString());
        }

        ret = matchingCaCert;
        return ret; 
    }

    private void loadPolicy() throws NoInitialContextException, CertificationRootException, CertificateException
    {
        // get my CA DN:
        String caDn = this.caCertificate.getSubjectDN().getName();

        // get my main policy certificate, unvalidated until its signature is verified below:
        this.policyValidated = false;
        loadMainPolicy(caDn);

        // The owner name's string form is compared with the getName() result used for caDn, so
        // both must be formatted alike.
        if (!ownerNameMatches(this.mainPolicyCert, caDn))
        {
            throw new CertificateException("Owner name in main policy certificate does not match CA name");
        }
        // A mismatch means the CA holds a newer key; the updated certificate is searched in
        // root-of-trust mode when a root was supplied, and otherwise it must be self-issued.
        if (this.keyIdMatches(this.caCertificate, this.mainPolicyCert) == false)
        {
            // find the updated CA certificate and validate it
            X509Certificate newCaCert = this.findUpdatedCaCertificate(caDn, this.mainPolicyCert, this.caCertificate, this.rootCaCertificate != null);

            if (validateChain(caDn, newCaCert, this.rootCaCertificate != null) == true)
            {
                // replace caCertificate with latest 
                this.caCertificate = newCaCert;
            }
            else
            {
                // In mode 1 a failed chain is ignored and the old CA certificate kept, so the
                // signature check below decides; mode 2 reports the failure as
                // CertificationRootException, which the user constructor passes on.
                if (PolicyLoader.getMode(this.directoryAccess) == 2)
                {
                    throw new CertificationRootException("Could not find a valid certificate chain from this user's root of trust (serial number " + 
                                                            this.caCertificate.getSerialNumber() + ") to the updated CA certificate (" + newCaCert.getSerialNumber() + ")");
                }
            }
        }

        // verify policy cert signature:
        this.policyValidated = this.verifyPolicyCertSignature(this.mainPolicyCert); 

        // attribute certificates have no client settings
        if (this.mainPolicyCert instanceof PolicyCertificate2)
        {
            // loadClientSettings resets clientSettingsLoaded, and the assignment below sets it
            // from the signature check, which either returns true or throws.
            loadClientSettings(); 
            this.clientSettingsLoaded = verifyPolicyCertSignature(this.clientSettingsPolicyCert); 
        }
    }

    /**
     * Reloads only if no earlier load completed: clears all state, builds a new loader from the
     * user's directory and policy INI file, and runs loadPolicy in mode 2 only. On failure it
     * throws, and freshlyLoaded stays false, leaving whatever loadPolicy had set.
     */
    public void getFresh(User user, X509Certificate caCert, X509Certificate signCert, X509Certificate rootCaCert) throws CertificateException
    {
        if (this.freshlyLoaded)
        {
            return; // already loaded successfully
        }

        // get rid of all or any of what we have right now:
        clear(); 

        this.directoryAccess = new PolicyLoader(this); 
        PolicyLoader.setDirectory(this.directoryAccess, user.getDirectory());
        PolicyLoader.setIniFile(this.directoryAccess, user.getPolicyCertificate());
        this.caCertificate = caCert;
        this.rootCaCertificate = rootCaCert;
        this.issuerCertificate = signCert;

        setDirectoryMode(2);

        try
        {
            loadPolicy();
        }
        catch (Exception e1)
        {
            throw new CertificateException("Failed to get fresh policy certificate from Directory" + e1.getMessage());
        }
        this.freshlyLoaded = true; 
    }

    /**
     * Sets the defaults that clear restores: nothing loaded, authorityVersion -1, roaming,
     * non-roaming and PAB permitted, and token use, CA PAB and group key export off.
     */
    public ClientSettings()
    {
        this.policyValidated = false;
        this.clientSettingsLoaded = false;
        this.freshlyLoaded = false; 
        this.rootCaChecked = false;
        this.authorityVersion = -1;
        this.permitRoaming = true;
        this.permitNonRoaming = true;
        this.enforceTokenUse = false;
        this.permitPab = true;
        this.permitCApab = false; 
        this.permitGroupKeyExport = false; 
    }

    /**
     * Tries loadPolicy in mode 1 and, if it throws, once more in mode 2. Only a mode-2 success
     * sets freshlyLoaded, so after a mode-1 success getFresh still reloads. In the retry only
     * CertificationRootException escapes; other failures are swallowed and leave whatever state
     * the second attempt reached, possibly a validated main policy without client settings.
     */
    public ClientSettings(User user, X509Certificate caCert, X509Certificate signCert, X509Certificate rootCaCert) throws CertificationRootException
    {
        this.policyValidated = false;
        this.clientSettingsLoaded = false;
        this.freshlyLoaded = false; 
        this.rootCaChecked = false;
        this.authorityVersion = -1;
        this.permitRoaming = true;
        this.permitNonRoaming = true;
        this.enforceTokenUse = false;
        this.permitPab = true;
        this.permitCApab = false; 
        this.permitGroupKeyExport = false; 

        this.directoryAccess = new PolicyLoader(this); 
        PolicyLoader.setDirectory(this.directoryAccess, user.getDirectory());
        PolicyLoader.setIniFile(this.directoryAccess, user.getPolicyCertificate());
        this.caCertificate = caCert;
        this.rootCaCertificate = rootCaCert;
        this.issuerCertificate = signCert;

        setDirectoryMode(1);

        try
        {
            loadPolicy();
        }
        catch (Exception e1)
        {
            // try again in the other directory mode
            setDirectoryMode(2);

            // The retry starts from whatever the first attempt changed, such as a replaced
            // caCertificate or a policyValidated reset to false.
            try
            {
                loadPolicy();
                this.freshlyLoaded = true; 
            }
            catch (CertificationRootException e2)
            {
                // a root of trust failure is passed on
                throw e2; 
            }
            catch (Exception e2)
            {
            }
            // else fall through
        }
    }

    public ClientSettings(PKIX route, ManagerTransport transport, SecureStringBuffer pwd, AuthorizationCode ac) throws CertificateException
    {
        // Starts from the default state and loads both certificates from the PKIX route. No CA,
        // root or issuer certificate is held on this path, so getCaCertificate returns null once
        // validated and getRoleId falls back to its default.
        this();
        loadFromPkix(route, transport, pwd, ac);
    }
}
