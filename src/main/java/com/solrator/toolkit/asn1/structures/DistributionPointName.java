/*
 * Wraps the name choice of a CRL distribution point: either a GeneralNames full name, tagged [0],
 * or a Name holding RDNs relative to the CRL issuer, tagged [1]. The constructors and the setter
 * accept only these two types. The ASN.1 constructor picks the type by tag, and toASN1Object
 * writes the same tag back. getDirectoryName turns either form into a directory name, resolving
 * the relative form against an authority name passed in.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.Enumeration;

public class DistributionPointName
{
  /**
   * Holds a GeneralNames or a Name, or null after the no-argument constructor.
   */
  ASN1Type distributionPointName;

  final static boolean disabledFlag = false;

  /**
   * Returns null when no name is set or when a GeneralNames holds no directoryName entry.
   */
  public Name getDirectoryName(Name authName)
  {
    Name name = null;
    if (distributionPointName != null)
    {
      if (distributionPointName instanceof GeneralNames)
      {
        Enumeration en = ((GeneralNames)distributionPointName).getNames();
        while (en.hasMoreElements())
        {
          GeneralName gname = (GeneralName)en.nextElement();
          // The loop does not stop at a match, so when there are several directoryName entries the
          // last one is returned.
          if (gname.getType() == GeneralName.directoryName)
          {
            name = (Name)gname.getName();
          }
        }
      }
      else if (distributionPointName instanceof Name)
      {
        // The relative RDNs are appended to a copy of authName, and that copy is returned.
        name = new Name();
        // authName must be non-null here and its RDNs come first. For example, authority C=AT,O=X
        // with relative CN=CRL1 gives C=AT,O=X,CN=CRL1.
        for (Enumeration e = authName.elements(); e.hasMoreElements();)
        {
          name.addRDN((RDN)e.nextElement());
        }
        for (Enumeration e = ((Name)distributionPointName).elements(); e.hasMoreElements();)
        {
          name.addRDN((RDN)e.nextElement());
        }
      }
    }

    return name;
  }

  public String toString()
  {
    StringBuffer text = new StringBuffer();
    if (distributionPointName != null) {
	    text.append("DistributionPointName: ");
	    text.append(distributionPointName.toString());
    }

    return(text.toString());
  }

  public ASN1Type getDistributionPointName() {
    return distributionPointName;
  }

  public void setDistributionPointName(ASN1Type type)
      throws IllegalArgumentException {
    if (!(type instanceof GeneralNames) && !(type instanceof Name))
            throw new IllegalArgumentException("Only instances of " +
                        "GeneralNames or Name are accepted!");
    this.distributionPointName = type;
  }

  /**
   * An object with no name set, as after the no-argument constructor, fails here with a
   * CodingException.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (distributionPointName instanceof GeneralNames) {
      return new CON_SPEC(0, distributionPointName.toASN1Object());
    }
    if (distributionPointName instanceof Name) {
      return new CON_SPEC(1, distributionPointName.toASN1Object());
    }
    throw new CodingException(
            "DistributionPointName: Unknown type [create]");
  }

  public DistributionPointName(ASN1Object asn1object)
            throws CodingException
  {
    if (!asn1object.isA(ASN.CON_SPEC)) {
        throw new CodingException("no DistributionPointName");
    }

    // The inner value of the tagged object is parsed as the type that matches the tag; any tag
    // other than 0 or 1 is rejected.
    switch (asn1object.getAsnType().getTag())
    {
      case 0: // GeneralNames
        distributionPointName =
        new GeneralNames((ASN1Object)asn1object.getValue());
        break;
      case 1: // Name
        distributionPointName = new Name((ASN1Object)asn1object.getValue());
        break;
      default:
        throw new CodingException(
                         "DistributionPointName: Unknown type [parse]");
    }
  }

  /**
   * Also rejects null, since instanceof is false for null.
   */
  public DistributionPointName(ASN1Type type) {
    if (!(type instanceof GeneralNames) && !(type instanceof Name)) {
      throw new IllegalArgumentException("Only instances of " +
                        "GeneralNames or Name are accepted!");
    } else {
      distributionPointName = type;
      return;
    }
  }

  public DistributionPointName() {
  }
}
