// Replacement for the outside crypto library's class iaik.asn1.ObjectID: an ASN.1 OBJECT IDENTIFIER
// with an optional name and short name, and the named identifiers the callers read.
package iaik.asn1;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Names come only from the identifiers registered in this class, while the library's ObjectID also
 * predefines many algorithm identifiers; in this stub any other identifier comes back from
 * getObjectID unnamed, so getName and toString give its dotted form.
 */
public class ObjectID extends ASN1Object {

  private static final Hashtable registry = new Hashtable();
  private static final Hashtable byShortName = new Hashtable();

  // X.500 attribute types
  public static final ObjectID commonName = register("2.5.4.3", "commonName", "CN");
  public static final ObjectID surName = register("2.5.4.4", "surName", "SN");
  public static final ObjectID serialNumber = register("2.5.4.5", "serialNumber", "SERIALNUMBER");
  public static final ObjectID country = register("2.5.4.6", "countryName", "C");
  public static final ObjectID locality = register("2.5.4.7", "localityName", "L");
  public static final ObjectID stateOrProvince = register("2.5.4.8", "stateOrProvinceName", "ST");
  public static final ObjectID streetAddress = register("2.5.4.9", "streetAddress", "STREET");
  public static final ObjectID organization = register("2.5.4.10", "organizationName", "O");
  public static final ObjectID organizationalUnit = register("2.5.4.11", "organizationalUnitName", "OU");
  public static final ObjectID title = register("2.5.4.12", "title", "T");
  public static final ObjectID givenName = register("2.5.4.42", "givenName", "GIVENNAME");
  public static final ObjectID initials = register("2.5.4.43", "initials", "INITIALS");
  public static final ObjectID emailAddress = register("1.2.840.113549.1.9.1", "emailAddress", "EMAIL");
  public static final ObjectID domainComponent = register("0.9.2342.19200300.100.1.25", "domainComponent", "DC");
  public static final ObjectID userid = register("0.9.2342.19200300.100.1.1", "userID", "UID");

  // PKCS#7 / CMS content types
  public static final ObjectID pkcs7_data = register("1.2.840.113549.1.7.1", "pkcs7-data", null);
  public static final ObjectID pkcs7_signedData = register("1.2.840.113549.1.7.2", "pkcs7-signedData", null);
  public static final ObjectID pkcs7_envelopedData = register("1.2.840.113549.1.7.3", "pkcs7-envelopedData", null);
  public static final ObjectID pkcs7_signedAndEnvelopedData = register("1.2.840.113549.1.7.4", "pkcs7-signedAndEnvelopedData", null);
  public static final ObjectID pkcs7_digestedData = register("1.2.840.113549.1.7.5", "pkcs7-digestedData", null);
  public static final ObjectID pkcs7_encryptedData = register("1.2.840.113549.1.7.6", "pkcs7-encryptedData", null);
  public static final ObjectID cms_data = pkcs7_data;
  public static final ObjectID cms_signedData = pkcs7_signedData;
  public static final ObjectID cms_envelopedData = pkcs7_envelopedData;

  // PKCS#9 attributes
  public static final ObjectID contentType = register("1.2.840.113549.1.9.3", "contentType", null);
  public static final ObjectID messageDigest = register("1.2.840.113549.1.9.4", "messageDigest", null);
  public static final ObjectID signingTime = register("1.2.840.113549.1.9.5", "signingTime", null);
  public static final ObjectID friendlyName = register("1.2.840.113549.1.9.20", "friendlyName", null);
  public static final ObjectID localKeyID = register("1.2.840.113549.1.9.21", "localKeyID", null);
  public static final ObjectID smimeCapabilities = register("1.2.840.113549.1.9.15", "SMIMECapabilities", null);
  public static final ObjectID x509Certificate = register("1.2.840.113549.1.9.22.1", "x509Certificate", null);

  // PKCS#12 bag types
  public static final ObjectID pkcs12_keyBag = register("1.2.840.113549.1.12.10.1.1", "keyBag", null);
  public static final ObjectID pkcs12_pkcs8ShroudedKeyBag = register("1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag", null);
  public static final ObjectID pkcs12_certBag = register("1.2.840.113549.1.12.10.1.3", "certBag", null);
  public static final ObjectID pkcs12_crlBag = register("1.2.840.113549.1.12.10.1.4", "crlBag", null);
  public static final ObjectID pkcs12_secretBag = register("1.2.840.113549.1.12.10.1.5", "secretBag", null);
  public static final ObjectID pkcs12_safeContentsBag = register("1.2.840.113549.1.12.10.1.6", "safeContentsBag", null);

  private String id;
  private String name;
  private String shortName;

  private static ObjectID register(String id, String name, String shortName) {
    ObjectID oid = new ObjectID(id, name, shortName);
    registry.put(id, oid);
    if (shortName != null)
      byShortName.put(shortName.toUpperCase(), oid);
    return oid;
  }

  public ObjectID(String id) {
    this(id, null, null);
  }

  public ObjectID(String id, String name) {
    this(id, name, null);
  }

  public ObjectID(String id, String name, String shortName) {
    asnType = ASN.ObjectID;
    // checks the syntax of the identifier
    new ASN1ObjectIdentifier(id);
    this.id = id;
    ObjectID known = (ObjectID)registry.get(id);
    this.name = name != null ? name : known != null ? known.name : null;
    this.shortName = shortName != null ? shortName : known != null ? known.shortName : null;
  }

  /** The registered identifier with its names if one is known, else a new unnamed one. */
  public static ObjectID getObjectID(String id) {
    ObjectID known = (ObjectID)registry.get(id);
    return known != null ? known : new ObjectID(id);
  }

  /** The registered identifier of an attribute short name such as "CN", or null. */
  public static ObjectID getObjectIDForShortName(String shortName) {
    return (ObjectID)byShortName.get(shortName.toUpperCase());
  }

  public String getID() {
    return id;
  }

  public String getName() {
    return name != null ? name : id;
  }

  public String getShortName() {
    return shortName != null ? shortName : getName();
  }

  public Object getValue() {
    return id;
  }

  public ASN1Primitive toPrimitive() {
    return new ASN1ObjectIdentifier(id);
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && id.equals(((ObjectID)o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getName();
  }
}
