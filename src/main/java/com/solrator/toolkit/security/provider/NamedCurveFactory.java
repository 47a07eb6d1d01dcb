package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.EllipticCurve;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * The named prime curves the toolkit knows, by object identifier or by key size in bits. The curve
 * data comes from Bouncy Castle's curve table. Each curve is built once, so parameters looked up
 * twice share one curve and their points can be combined.
 */
public final class NamedCurveFactory {

    private static final String[][] CURVES = {
        // bits, OID
        { "192", "1.2.840.10045.3.1.1" }, // prime192v1
        { "224", "1.3.132.0.33" },        // secp224r1
        { "256", "1.2.840.10045.3.1.7" }, // prime256v1
        { "384", "1.3.132.0.34" },        // secp384r1
        { "521", "1.3.132.0.35" }         // secp521r1
    };

    private static final Hashtable curves = new Hashtable();

    private NamedCurveFactory() {
    }

    /**
     * Returns the parameters of the named curve, or null if the curve is unknown.
     */
    public static synchronized ECParameters getInstance(ObjectID oid) {
        if (oid == null)
            return null;
        ECParameters params = (ECParameters) curves.get(oid.getID());
        if (params != null)
            return params;
        X9ECParameters x9;
        try {
            x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(oid.getID()));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (x9 == null || x9.getCurve().getField().getDimension() != 1)
            return null;
        try {
            EllipticCurve curve = new EllipticCurve(new Field(x9.getCurve().getField().getCharacteristic()), x9.getCurve());
            params = new ECParameters(ECPointFactory.getInstance(x9.getG().getEncoded(false), curve), x9.getN(), x9.getH());
        } catch (CodingException e) {
            return null;
        }
        params.setNamedCurve(new ObjectID(oid.getID()));
        curves.put(oid.getID(), params);
        return params;
    }

    /**
     * Returns the parameters of the named curve of the given size in bits, or null if none has
     * that size.
     */
    public static ECParameters getInstance(int bits) {
        for (int i = 0; i < CURVES.length; i++) {
            if (Integer.parseInt(CURVES[i][0]) == bits)
                return getInstance(new ObjectID(CURVES[i][1]));
        }
        return null;
    }
}
