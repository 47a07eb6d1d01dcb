package com.solrator.toolkit.x509.policies;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.util.Date;

/**
 * A signed certificate carrying policy settings as attributes. PolicyCertificate2 is the policy
 * certificate proper (main policy of a CA, or client settings of a role); PolicyAttributeCertificate
 * is the attribute certificate form of a main policy.
 * <p>
 * Attribute types are the dotted object identifiers below. The settings ClientSettings reads with
 * getAttribute are single values (BIT STRING flags, INTEGER, BOOLEAN, UTF8String, or a SEQUENCE
 * of them). The others:
 * <ul>
 * <li>password rules: SEQUENCE { minLength INTEGER, maxLength INTEGER, expiryWeeks INTEGER,
 * historySize INTEGER, rules BIT STRING }. A client settings certificate holds one set in its
 * DEFAULT_ATTRIBUTE_TYPE attribute; a main policy holds one set per role id (0 user, 1
 * administrator, 2 officer) as the components of the SEQUENCE of its USAGE_ATTRIBUTE_TYPE
 * attribute.</li>
 * <li>role map: SEQUENCE OF SEQUENCE { roleId INTEGER, policyMap SEQUENCE OF SEQUENCE { OBJECT
 * IDENTIFIER, Name }, defaultSettings Name }</li>
 * <li>search bases: SEQUENCE OF SEQUENCE { Name, friendlyName IA5String }</li>
 * <li>key backup: SEQUENCE { ..., ..., flags BIT STRING } (bit 0 permits key backup)</li>
 * <li>settings flags: BIT STRING (roaming, non-roaming, token use, address book, CA address
 * book, group key export)</li>
 * <li>authority version: INTEGER</li>
 * </ul>
 */
abstract class PolicyCertificate implements ASN1Type {

    /** Directory attribute (and cache entry type) of a policy certificate. */
    public static final String POLICY_CERT_TYPE = "entrustPolicyCertificate";

    /** Directory attribute (and cache entry type) of a policy attribute certificate. */
    public static final String ATTRIBUTE_CERT_TYPE = "attributeCertificate";

    /** The certificate types getCertType() returns. */
    public static final String POLICY_CERTIFICATE_TYPE = POLICY_CERT_TYPE;
    public static final String ATTRIBUTE_CERTIFICATE_TYPE = ATTRIBUTE_CERT_TYPE;

    /** Attribute type in a certificate's subject directory attributes holding the role id. */
    public static final String ROLE_ID_OID = "1.2.840.113533.7.78.1";

    private static final String ARC = "1.2.840.113533.7.78.2.";

    public static final String DEFAULT_ATTRIBUTE_TYPE = ARC + "1";
    public static final String USAGE_ATTRIBUTE_TYPE = ARC + "2";
    public static final String CERT_TYPE_NAME = ARC + "3";
    public static final String USER_ENC_KEY_ALGM = ARC + "4";
    public static final String DIRECTORY_CONSISTENCY = ARC + "5";
    public static final String DN_ENCODINGS = ARC + "6";
    public static final String BUSINESS_CONTROL_FLAGS = ARC + "7";
    public static final String ACCEPTABLE_POLICY_OIDS = ARC + "8";
    public static final String ENFORCE_IDENTITY_USE = ARC + "9";
    public static final String ALLOW_SERVER_LOGIN = ARC + "10";
    public static final String OFFLINE_PROFILE_USE = ARC + "11";
    public static final String APPLICATION_FLAGS = ARC + "12";
    public static final String ENCRYPTION_KEY_TYPE = ARC + "13";
    public static final String SIGNING_KEY_TYPE = ARC + "14";
    public static final String CLIENT_NKEY_TYPE = ARC + "15";
    public static final String POLICY_CERT_LIFETIME = ARC + "16";
    public static final String CHECK_RL = ARC + "17";
    public static final String HTTP_PROXY = ARC + "18";
    public static final String MESSAGE_OF_THE_DAY = ARC + "19";
    public static final String PKCS12_MIN_HASH_COUNT = ARC + "20";
    public static final String PERMIT_P12_EXPORT = ARC + "21";
    public static final String CRL_GRACE_PERIOD = ARC + "22";
    public static final String ALLOWED_HASH_ALGORITHMS = ARC + "23";
    public static final String ALLOWED_ENCRYPTION_ALGORITHMS = ARC + "24";

    static final String ROLE_MAP = ARC + "25";
    static final String SEARCH_BASES = ARC + "26";
    static final String KEY_BACKUP = ARC + "27";
    static final String SETTINGS_FLAGS = ARC + "28";
    static final String AUTHORITY_VERSION = ARC + "29";

    abstract Attribute findAttribute(String typeId) throws CodingException;

    abstract SEQUENCE getAttributeSequence(int usage) throws CodingException;

    abstract byte[] getSignature();

    abstract AlgorithmID getSignatureAlgorithm();

    abstract byte[] getTbsCertificate();

    abstract X509Extensions getExtensions();

    abstract Date getNotAfter();

    abstract Date getNotBefore();

    abstract Name getOwner();

    abstract Name getIssuer();

    abstract String getCertificateType();

    abstract byte[] getEncoded();

    /**
     * Returns the attribute of the given type, or null.
     */
    Attribute getAttribute(String typeId) throws CodingException {
        return findAttribute(typeId);
    }

    String getCertType() {
        return getCertificateType();
    }

    byte[] getToBeSigned() {
        return getTbsCertificate();
    }

    /**
     * Returns the password rules for a role id (0 to 2), or with -1 the default rules; null if
     * the certificate has none.
     */
    ConstructedType getPasswordRules(int usage) throws CodingException {
        return getAttributeSequence(usage);
    }

    /**
     * Returns the values of the role map attribute; value 0 is the SEQUENCE of roles.
     */
    ASN1Object[] getRoleMap() throws CodingException {
        Attribute attribute = findAttribute(ROLE_MAP);
        if (attribute == null)
            throw new CodingException("The policy certificate has no role map.");
        return attribute.getValue();
    }

    /**
     * Returns the SEQUENCE of search bases.
     */
    ConstructedType getSearchBases() throws CodingException {
        Attribute attribute = findAttribute(SEARCH_BASES);
        if (attribute == null)
            throw new CodingException("The policy certificate has no search bases.");
        return (ConstructedType) attribute.getValue()[0];
    }

    Attribute getKeyBackupAttribute() throws CodingException {
        return findAttribute(KEY_BACKUP);
    }

    Attribute getSettingsFlagsAttribute() throws CodingException {
        return findAttribute(SETTINGS_FLAGS);
    }

    int getAuthorityVersion() throws CodingException {
        Attribute attribute = findAttribute(AUTHORITY_VERSION);
        if (attribute == null)
            throw new CodingException("The policy certificate has no authority version.");
        return ((BigInteger) ((INTEGER) attribute.getValue()[0]).getValue()).intValue();
    }

    /**
     * Returns the authority key identifier extension, or null if there is none.
     */
    AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        X509Extensions extensions = getExtensions();
        if (extensions == null)
            return null;
        try {
            return (AuthorityKeyIdentifier) extensions.getExtension(AuthorityKeyIdentifier.oid);
        } catch (X509ExtensionInitException e) {
            return null;
        }
    }
}
