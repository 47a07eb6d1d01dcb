// Replacement for the outside crypto library's class iaik.x509.X509Extensions: the extensions of a
// certificate or CRL (a SEQUENCE of Extension), and the registry that maps an extension identifier
// to the V3Extension class that reads it (register).
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class X509Extensions {

  private static final Hashtable implementations = new Hashtable();

  static {
    // Only these five identifiers get a class in this stub, so any other extension, the netscape
    // ones included, is decoded into an UnknownExtension and counts as unsupported when critical;
    // the real library registers classes for many more standard extensions by default.
    register(iaik.x509.extensions.AuthorityKeyIdentifier.oid, iaik.x509.extensions.AuthorityKeyIdentifier.class);
    register(iaik.x509.extensions.SubjectKeyIdentifier.oid, iaik.x509.extensions.SubjectKeyIdentifier.class);
    register(iaik.x509.extensions.KeyUsage.oid, iaik.x509.extensions.KeyUsage.class);
    register(iaik.x509.extensions.BasicConstraints.oid, iaik.x509.extensions.BasicConstraints.class);
    register(iaik.x509.extensions.PrivateKeyUsagePeriod.oid, iaik.x509.extensions.PrivateKeyUsagePeriod.class);
  }

  /** Extension identifier to decoded-or-raw entry, in certificate order. */
  private Vector oids = new Vector();
  private Hashtable extensions = new Hashtable();

  public X509Extensions() {
  }

  public X509Extensions(ASN1Object extensions) throws X509ExtensionException {
    try {
      for (int i = 0; i < extensions.countComponents(); i++) {
        ASN1Object ext = extensions.getComponentAt(i);
        ObjectID oid = (ObjectID)ext.getComponentAt(0);
        boolean critical = false;
        int valueIndex = 1;
        if (ext.countComponents() > 2) {
          critical = ((Boolean)ext.getComponentAt(1).getValue()).booleanValue();
          valueIndex = 2;
        }
        byte[] value = (byte[])ext.getComponentAt(valueIndex).getValue();
        oids.addElement(oid);
        this.extensions.put(oid, new Object[] { Boolean.valueOf(critical), value });
      }
    } catch (CodingException e) {
      throw new X509ExtensionException("Bad extensions: " + e.getMessage());
    } catch (ClassCastException e) {
      throw new X509ExtensionException("Bad extensions: " + e);
    }
  }

  /** Makes instances of the given V3Extension subclass read extensions with this identifier. */
  public static void register(ObjectID oid, Class implementation) {
    if (!V3Extension.class.isAssignableFrom(implementation))
      throw new IllegalArgumentException(implementation.getName() + " is no V3Extension");
    implementations.put(oid, implementation);
  }

  /** A new, empty extension object of the class registered for the identifier, or null. */
  public static V3Extension create(ObjectID oid) throws InstantiationException {
    Class c = (Class)implementations.get(oid);
    if (c == null)
      return null;
    try {
      return (V3Extension)c.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new InstantiationException("Cannot create " + c.getName() + ": " + e);
    }
  }

  /** Decodes one extension from its identifier, critical flag and extnValue contents. */
  static V3Extension decode(ObjectID oid, boolean critical, byte[] value) throws X509ExtensionInitException {
    try {
      V3Extension ext = create(oid);
      if (ext == null)
        ext = new UnknownExtension(oid);
      ext.setCritical(critical);
      ext.init(DerCoder.decode(value));
      return ext;
    } catch (InstantiationException e) {
      throw new X509ExtensionInitException(e.getMessage());
    } catch (CodingException e) {
      throw new X509ExtensionInitException("Cannot decode extension " + oid + ": " + e.getMessage());
    } catch (X509ExtensionInitException e) {
      throw e;
    } catch (X509ExtensionException e) {
      throw new X509ExtensionInitException("Cannot read extension " + oid + ": " + e.getMessage());
    }
  }

  /** The extension with this identifier, decoded, or null if there is none. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    Object entry = extensions.get(oid);
    if (entry == null)
      return null;
    if (entry instanceof V3Extension)
      return (V3Extension)entry;
    Object[] raw = (Object[])entry;
    return decode(oid, ((Boolean)raw[0]).booleanValue(), (byte[])raw[1]);
  }

  public boolean hasExtensions() {
    return !oids.isEmpty();
  }

  public int countExtensions() {
    return oids.size();
  }

  public boolean hasUnsupportedCriticalExtension() {
    for (int i = 0; i < oids.size(); i++) {
      Object entry = extensions.get(oids.elementAt(i));
      boolean critical = entry instanceof V3Extension ? ((V3Extension)entry).isCritical() : ((Boolean)((Object[])entry)[0]).booleanValue();
      if (critical && !implementations.containsKey(oids.elementAt(i)))
        return true;
    }
    return false;
  }

  /** The extensions, decoded. */
  public Enumeration listExtensions() throws X509ExtensionInitException {
    Vector v = new Vector();
    for (int i = 0; i < oids.size(); i++)
      v.addElement(getExtension((ObjectID)oids.elementAt(i)));
    return v.elements();
  }

  public void addExtension(V3Extension ext) {
    if (!extensions.containsKey(ext.getObjectID()))
      oids.addElement(ext.getObjectID());
    extensions.put(ext.getObjectID(), ext);
  }

  public boolean removeExtension(ObjectID oid) {
    oids.removeElement(oid);
    return extensions.remove(oid) != null;
  }

  public void removeAllExtensions() {
    oids.removeAllElements();
    extensions.clear();
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    for (int i = 0; i < oids.size(); i++) {
      ObjectID oid = (ObjectID)oids.elementAt(i);
      Object entry = extensions.get(oid);
      boolean critical;
      byte[] value;
      if (entry instanceof V3Extension) {
        critical = ((V3Extension)entry).isCritical();
        value = DerCoder.encode(((V3Extension)entry).toASN1Object());
      } else {
        critical = ((Boolean)((Object[])entry)[0]).booleanValue();
        value = (byte[])((Object[])entry)[1];
      }
      SEQUENCE ext = new SEQUENCE();
      ext.addComponent(oid);
      if (critical)
        ext.addComponent(new BOOLEAN(true));
      ext.addComponent(new OCTET_STRING(value));
      seq.addComponent(ext);
    }
    return seq;
  }
}
