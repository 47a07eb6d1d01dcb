// Replacement for the outside crypto library's class iaik.asn1.DerInputStream: reads ASN.1 values
// one after the other from a stream (DER or BER). readSequence/readSet/readContextSpecific step
// into a constructed value and give a reader of its contents. Values are parsed whole (through
// DerCoder), not streamed.
package iaik.asn1;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DerInputStream extends FilterInputStream {

  private ASN1Object[] components;
  private int next;

  public DerInputStream(InputStream is) {
    super(is);
  }

  private DerInputStream(ASN1Object[] components) {
    super(null);
    this.components = components;
  }

  private DerInputStream(ConstructedType c) {
    this(c.componentArray());
  }

  /** Reads the next whole value. */
  public ASN1Object readASN1Object() throws IOException {
    if (components != null) {
      if (next >= components.length)
        throw new IOException("No more components");
      return components[next++];
    }
    try {
      return DerCoder.decode(in);
    } catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** Whether another value is left (in a constructed value). */
  public boolean hasMoreComponents() throws IOException {
    if (components != null)
      return next < components.length;
    return in.available() > 0;
  }

  /** The tag number of the next value, or -1 at the end of a constructed value. */
  public int nextTag() throws IOException {
    if (components != null)
      return next < components.length ? components[next].getAsnType().getTag() : -1;
    throw new IOException("nextTag needs a constructed value");
  }

  private ASN1Object read(ASN type) throws IOException {
    ASN1Object o = readASN1Object();
    if (!o.isA(type))
      throw new IOException("Expected " + type + ", found " + o.getAsnType());
    return o;
  }

  public DerInputStream readSequence() throws IOException {
    return new DerInputStream((ConstructedType)read(ASN.SEQUENCE));
  }

  public DerInputStream readSet() throws IOException {
    return new DerInputStream((ConstructedType)read(ASN.SET));
  }

  public DerInputStream readContextSpecific() throws IOException {
    return new DerInputStream((ConstructedType)read(ASN.CON_SPEC));
  }

  public ObjectID readObjectID() throws IOException {
    return (ObjectID)read(ASN.ObjectID);
  }

  public BigInteger readInteger() throws IOException {
    return (BigInteger)read(ASN.INTEGER).getValue();
  }

  public byte[] readOctetString() throws IOException {
    return (byte[])read(ASN.OCTET_STRING).getValue();
  }

  public void readNull() throws IOException {
    read(ASN.NULL);
  }

  public int read() throws IOException {
    if (components != null)
      throw new IOException("Stepped-into values are read by component");
    return super.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (components != null)
      throw new IOException("Stepped-into values are read by component");
    return super.read(b, off, len);
  }
}
