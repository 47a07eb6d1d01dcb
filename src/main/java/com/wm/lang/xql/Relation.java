/*
 * Base for typed comparisons between a left and a right value, identified by twelve relation codes
 * and five compared types. A prototype is chosen from relationTable by getRelation and copied with
 * getClone. The copy is given its typecasters, loaded through setLValue and setRValue, and then
 * asked holds. The casters must be set before the values, since the setters call them.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.WMDocumentException;

/**
 * Describes a relation (e.g. "equals", "less than") between two values.
 *
 */
abstract class Relation {

    /**
     * Relation codes; each one is a row in relationTable and an index into typeStrings.
     */
    static final int TYPE_EQ = 0;
    static final int TYPE_NE = 1;
    static final int TYPE_LT = 2;
    static final int TYPE_LE = 3;
    static final int TYPE_GT = 4;
    static final int TYPE_GE = 5;
    static final int TYPE_IEQ = 6;
    static final int TYPE_INE = 7;
    static final int TYPE_ILT = 8;
    static final int TYPE_ILE = 9;
    static final int TYPE_IGT = 10;
    static final int TYPE_IGE = 11;

    static final int NUM_TYPES = 12;

    static final String [] typeStrings = {
        new String ("EQ"),
        new String ("NE"),
        new String ("LT"),
        new String ("LE"),
        new String ("GT"),
        new String ("GE"),
        new String ("IEQ"),
        new String ("INE"),
        new String ("ILT"),
        new String ("ILE"),
        new String ("IGT"),
        new String ("IGE")
    };

    /**
     * Prototypes are laid out in rows of five per relation code, with columns by compared type: 0
     * boolean, 1 integer, 2 float, 3 string, 4 long. A null entry marks an unsupported pairing.
     */
    static final Relation [] relationTable = {
        new RelationEqBoolean(),
        new RelationEqInteger(),
        new RelationEqFloat(),
        new RelationEqString(),
        new RelationEqLong(),

        new RelationNeBoolean(),
        new RelationNeInteger(),
        new RelationNeFloat(),
        new RelationNeString(),
        new RelationNeLong(),

        null,
        new RelationLtInteger(),
        new RelationLtFloat(),
        new RelationLtString(),
        new RelationLtLong(),

        null,
        new RelationLeInteger(),
        new RelationLeFloat(),
        new RelationLeString(),
        new RelationLeLong(),

        null,
        new RelationGtInteger(),
        new RelationGtFloat(),
        new RelationGtString(),
        new RelationGtLong(),

        null,
        new RelationGeInteger(),
        new RelationGeFloat(),
        new RelationGeString(),
        new RelationGeLong(),

        null,
        null,
        null,
        new RelationIeqString(),
        null,

        null,
        null,
        null,
        new RelationIneString(),
        null,

        null,
        null,
        null,
        new RelationIltString(),
        null,

        null,
        null,
        null,
        new RelationIleString(),
        null,

        null,
        null,
        null,
        new RelationIgtString(),
        null,

        null,
        null,
        null,
        new RelationIgeString(),
        null
    };

    /**
     * Each instance holds its own operand slots, which the casters fill and holds then reads.
     */
    TypedValue lvalue = new TypedValue();
    Typecaster lcaster;

    TypedValue rvalue = new TypedValue();
    Typecaster rcaster;

    abstract Relation getClone();

    abstract int getComparedType();

    /**
     * Example: LT (2) with string (3) gives slot 13, RelationLtString, while LT with boolean gives
     * slot 10, null. relType must be 0 to 11 and comparedType 0 to 4.
     */
    static Relation getRelation (int relType, int comparedType) {
        return relationTable [relType * 5 + comparedType];
    }

    abstract int getRelationType();

    /**
     * A code outside 0 to 11 yields UNKNOWN instead of throwing.
     */
    static String getTypeString (int relType) {
        if (relType >= 0 && relType < typeStrings.length)
            return typeStrings [relType];
        return "UNKNOWN";
    }

    abstract boolean holds();

    void setLCaster (Typecaster caster) {
        lcaster = caster;
    }

    void setLValue (Object value) throws WattEvaluationException, WMDocumentException {
        lcaster.setValue (lvalue, value);
    }

    void setRCaster (Typecaster caster) {
        rcaster = caster;
    }

    /**
     * Only the first entry of the ResultSet becomes the right operand.
     */
    void setRValue (ResultSet values) throws WattEvaluationException, WMDocumentException {
        rcaster.setValue (rvalue, values.getValue (0));
    }
}
