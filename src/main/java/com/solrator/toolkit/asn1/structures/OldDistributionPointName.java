/*
 * Parses a distribution point name into a directory Name plus a flag that says whether it is
 * relative to the CRL issuer. A [0] tag or an untagged SEQUENCE gives a full name, and a [1] tag
 * gives a relative one. getDirectoryName then resolves relative names against an authority name.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;

public class OldDistributionPointName
{
  /**
   * Set only by the ASN.1 constructor; it stays false after the no-argument constructor.
   */
  boolean relative = false;
  Name distributionPointName;

  /**
   * For a full name, the stored Name itself is returned, or null if nothing was parsed. For a
   * relative name, authName must be non-null; for example, authName C=AT,O=X with a stored CN=CRL1
   * gives C=AT,O=X,CN=CRL1.
   */
  public Name getDirectoryName(Name authName)
  {
    // For a relative name, the RDNs are appended to a copy of authName, and that copy is
    // returned.
    if (relative)
    {
      Name relativeName = new Name();
      for(Enumeration e = authName.elements(); e.hasMoreElements();)
        relativeName.addRDN((RDN)e.nextElement());
      for(Enumeration e = distributionPointName.elements(); e.hasMoreElements();)
        relativeName.addRDN((RDN)e.nextElement());

      return relativeName;
    }
    return distributionPointName;
  }

  public String toString()
  {
    StringBuffer text = new StringBuffer();
    if(distributionPointName != null)
    {
	      text.append("OldDistributionPointName: ");
	      text.append(distributionPointName.toString());
        text.append(" relative = " + relative);
    }

    return(text.toString());
  }

  public boolean getRelativeFlag()
    { return relative; }

  public Name getDistributionPointName()
    { return distributionPointName; }

  public OldDistributionPointName( ASN1Object asn1object)
    throws CodingException
  {
    if(asn1object.isA(ASN.CON_SPEC) == true)
      switch(asn1object.getAsnType().getTag())
      {
      case 0: // fullName
        distributionPointName = new Name((ASN1Object)asn1object.getValue());
        relative = false;
        break;

      case 1: // nameRelativeToCRLIssuer
        // Both tags parse the inner value as a Name in the same way; only the relative flag
        // differs.
        distributionPointName = new Name((ASN1Object)asn1object.getValue());
        relative = true;
        break;

      default:
        throw new CodingException("OldDistributionPointName: Unknown type [parse]!");
      }
    else if (asn1object.isA(ASN.SEQUENCE) == true)
    {
      // An untagged SEQUENCE is accepted as a full name.
      distributionPointName = new Name(asn1object);
      relative = false;
    }
    else
    {
      throw new CodingException("No OldDistributionPointName");
    }
  }

  public OldDistributionPointName()
    {
    }

}
