/*
 * Reads a distribution point from an ASN.1 object by taking only its first component and turning
 * it into a directory Name. That component may be an untagged SEQUENCE or a tagged wrapper whose
 * inner value is the Name; anything after it is ignored.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

public class OldDistributionPoint
{
  private Name oldDistributionPointName;

  public String toString()
  {
    StringBuffer text = new StringBuffer();
    text.append("OldDistributionPoint:\n");
    if( oldDistributionPointName != null )
      text.append(oldDistributionPointName.toString() + "\n");

    return(text.toString());
  }

  public Name getOldDistributionPointName()
    { return oldDistributionPointName; }

  public OldDistributionPoint( ASN1Object asn1object)
    throws CodingException
  {
    asn1object = asn1object.getComponentAt(0);
    // An untagged SEQUENCE is parsed directly; otherwise the inner value of the wrapper is used.
    if (asn1object.isA(ASN.SEQUENCE) == true)
        oldDistributionPointName = new Name(asn1object);
    else
        oldDistributionPointName = new Name((ASN1Object)asn1object.getValue());
  }

  public OldDistributionPoint()
    { }

}
