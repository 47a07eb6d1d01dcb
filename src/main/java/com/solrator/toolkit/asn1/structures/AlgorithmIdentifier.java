/*
 * Extends the IAIK algorithm identifier so that its DER form can leave out the parameters field
 * entirely, and otherwise fills in an ASN.1 NULL when no parameter is set. The constructors only
 * pass their arguments to the superclass; the added behaviour is in toASN1Object and the
 * noParameters flag.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

public class AlgorithmIdentifier extends AlgorithmID
{
  /**
   * When true, toASN1Object emits a one-element SEQUENCE holding only the OID; it starts false for
   * every constructor.
   */
  private boolean noParameters = false;


  public ASN1Object toASN1Object() 
    {
      SEQUENCE seq = new SEQUENCE();

      seq.addComponent(super.getAlgorithm());

      if (noParameters)
      {
        return seq;
      }

      // The NULL is stored back into the object, so later getParameter calls return it instead of
      // null.
      if (super.getParameter() == null)
      {
        super.setParameter(new NULL());
      }
      seq.addComponent(super.getParameter());

      return seq;
    }

  public void setNoParameters(boolean flag)
    {
      noParameters = flag;
    }


    public AlgorithmIdentifier(DerInputStream derInputStream)
        throws IOException
    {
      super(derInputStream);
    }



    public AlgorithmIdentifier(ASN1Object asn1Object)
        throws CodingException
    {
      super(asn1Object);
    }




    public AlgorithmIdentifier(ObjectID objectID, ASN1Object asn1Object)
    {
      super(objectID, asn1Object);
    }



    public AlgorithmIdentifier(ObjectID objectID)
    {
      super(objectID);
    }




    public AlgorithmIdentifier(String s, String s1, String s2)
    {
      super(s, s1, s2);
    }



    public AlgorithmIdentifier(String s, String s1)
    {
      super(s, s1);
    }


    /**
     * Takes the algorithm and parameter from the given identifier; noParameters starts false.
     */
    public AlgorithmIdentifier(AlgorithmID algorithmID)
    {
      super(algorithmID.getAlgorithm(), algorithmID.getParameter());
    }


  /**
   * Empty Constructor.
   */
  public AlgorithmIdentifier()
    {
    }

}
