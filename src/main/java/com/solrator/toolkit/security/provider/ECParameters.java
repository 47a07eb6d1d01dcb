package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldFactory;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.EllipticCurve;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/*
 * Parameters of an elliptic curve. They are given either explicitly
 * or, for a named curve, by its ASN.1 Object ID.
 * <pre>
 
      Elliptic Curve Parameters ::= SEQUENCE {
           version  INTEGER { ecpVer1(1) }  (ecpVer1)
           fieldID  FieldID {{FieldTypes}}
           curve    Curve,
           base     ECPoint,
           order    INTEGER,
           cofactor INTEGER OPTIONAL
       }
 * </pre>
 */


public class ECParameters implements AlgorithmParameterSpec {
    /*
     * These are the parameters to define the curve.
     */
    private Field         field;
    /**
     * cofactor is null when the encoding leaves it out; namedCurveOid is null for explicit
     * parameters.
     */
    private EllipticCurve curve;
    private ECPoint       base;
    private BigInteger    order;
    private BigInteger    cofactor;
    /*
     * If available it is also allowed to define the curve by its ASN.1
     * object ID.
     */
    private ObjectID      namedCurveOid;

    /**
     * Checks that multiplying the base point by the order gives
     * the point at infinity.
     */
    private boolean isOrderValid() {
        boolean is = true;
        // Check order of point
        ECPoint dP = base.multiply(order);
        if (!(dP.isPointAtInfinity()))
            is = false;

        return is;

    }

    /**
     * The String representation of the ECParameters:
     */
    public String toString() {
        String text = "ECParameter is given by \n";
        text += "Version is 1\n";
        text += "Elliptic Curve is\n";
        text += this.curve.toString() + "\n";
        text += "Base is " + this.base.toString() + "\n";
        text += "Order is " + this.order.toString(16) + "\n";
        if (this.cofactor == null)
            text += "No Cofactor given\n";
        else
            text += "Cofactor  is " + this.cofactor.toString(16) + "\n";
        if (this.namedCurveOid == null)
            text += "No Named Curve OID given\n";
        else
            text += "Named Curve " + this.namedCurveOid.toString() + "\n";
    
            return text;
    }

    public BigInteger getCofactor(){ return this.cofactor;}
    public BigInteger getOrder(){ return this.order;}
    public ECPoint getBase(){ return this.base;}

    /**
     * Get the Object ID of the named Curve in case it is set.
     *
     * @return the named curve OID, or null
     */
    public ObjectID getNamedCurve()
    {
        return namedCurveOid;
    }

    /**
     * Set the named curve object id.
     *
     * @param oid the named curve OID
     */
    public void setNamedCurve(ObjectID oid)
    {
        // Setting an OID makes toASN1Object write only the OID; nothing checks that the OID
        // matches the stored fields.
        this.namedCurveOid = oid;
    }

    /**
     * @return the curve
     */
    public EllipticCurve getCurve() {
        return curve;
    }

    public Field getField(){ return this.field;}

    /**
     * Always 1; the parser rejects every other version.
     */
    public int getVersion(){ return 1;}


    /**
     * Returns the named curve OID if it is set, otherwise a SEQUENCE
     * with version, field, curve, base, order and the optional cofactor.
     */
    public ASN1Object toASN1Object()
    {
        // With an OID set, only the OID is encoded and the explicit fields are not written.
        if (this.getNamedCurve() == null)
        {
            SEQUENCE sq = new SEQUENCE();
            sq.addComponent(new INTEGER(1));
            sq.addComponent(this.field.toASN1Object());
            sq.addComponent(this.curve.toASN1Object());
            sq.addComponent(this.base.toASN1Object());
            sq.addComponent(new INTEGER(order));
            // An absent cofactor is left out rather than written as zero, so parsing the result
            // back yields null again.
            if (this.cofactor != null)
                sq.addComponent(new INTEGER(cofactor));
            return (ASN1Object) sq;
        }
        else
        {
            return ((ASN1Object) this.getNamedCurve());
        }
    }

    /**
     * Constructor of an ECParameters object from either a named curve
     * object ID or an explicit parameter SEQUENCE.
     */
    public ECParameters(ASN1Object ASN1) throws CodingException
    {
        // Elliptic Curve Parameters ::= SEQUENCE { ...
        // or
        // ASN.1 object identifier showing the named curve.
        if (ASN1.isA(ASN.ObjectID)) {
            // Unknown OIDs are rejected; named curves skip isOrderValid because their values come
            // from NamedCurveFactory.
            ObjectID namedCurveOid = (ObjectID) ASN1;
            ECParameters namedCurve =
                NamedCurveFactory.getInstance(namedCurveOid);
            if (namedCurve != null) {
                this.field = namedCurve.getField();
                this.curve = namedCurve.getCurve();
                this.base = namedCurve.getBase();
                this.order = namedCurve.getOrder();
                this.cofactor = namedCurve.getCofactor();
                this.namedCurveOid = namedCurveOid;
            } else {
                throw new CodingException("Don't know this named curve.");
            }
        } else if (ASN1.isA(ASN.SEQUENCE)) {
            this.namedCurveOid = null;
            SEQUENCE sq = (SEQUENCE) ASN1;
            // Holds at most six components; a SEQUENCE with fewer than five or more than six
            // is rejected as ill-formed.
            if (sq.countComponents() < 5 || sq.countComponents() > 6)
                throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
            ASN1Object[] tmp = new ASN1Object[6];
            for (int i = 0 ; i < sq.countComponents(); i++)
                tmp[i] = sq.getComponentAt(i);
            if (tmp[0].isA(ASN.INTEGER)) {
                // Any version other than EntrustECDSA.one is rejected before the remaining
                // components are parsed.
                if ((((BigInteger)((INTEGER)tmp[0]).getValue()).
                          compareTo(EntrustECDSA.one) != 0)) {
                    throw new CodingException("Support only version 1 of ECParameters. Sorry ...");
                } else {
                    // The version is no more needed.

                    // Now parsing the underlying field
                    field = FieldFactory.getInstance(tmp[1]);
                    // Now parsing the elliptic curve
                    curve = new EllipticCurve(tmp[2],field);
                    // Now parsing the base point
                    base = ECPointFactory.getInstance(tmp[3],curve);
                    if (!tmp[4].isA(ASN.INTEGER))
                        throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
                    order = (BigInteger) ((INTEGER) tmp[4]).getValue();
                    // The cofactor is read only when a sixth component is present.
                    if (sq.countComponents() == 6) {
                        if (!tmp[5].isA(ASN.INTEGER))
                            throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
                        cofactor = (BigInteger) ((INTEGER) tmp[5]).getValue();
                    } else
                        cofactor = null;

                    // Runs after base and order are parsed, because the check multiplies one by
                    // the other.
                    if (isOrderValid() == false) {
                        throw new CodingException("The ASN1Object inserted for generating EC parameters could be parsed, " +
                            "but the parsed values (curve, base point, " +
                            "order) are not well defined.");
                    }
                }
            } else
                throw new CodingException("This illformed ASN1Object can't be parsed as a ECParameter object.");
        } else {
            throw new CodingException("Illformed ASN1Object inserted for " +
                "generating EC parameters. Sorry ...");
        }
    }


     /**
      * Constructor of an ECParameter object for given parameters.
      */
    public ECParameters(
        ECPoint   base,
        BigInteger    order,
        BigInteger    cofactor
        )  throws IllegalArgumentException {

        // field and curve are both taken from the base point, so the base decides which curve
        // these parameters describe.
        this.curve = base.getCurve();
        this.field = this.curve.getField();
        this.base = base;
        this.order = order;
        this.cofactor = cofactor;
        this.namedCurveOid = null;

        // A base and order that do not match are rejected here; namedCurveOid stays null until
        // setNamedCurve is called.
        if (isOrderValid() == false) {
            throw new IllegalArgumentException("The input value order and base do not match.");
        }

    }

}
