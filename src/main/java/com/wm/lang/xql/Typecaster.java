package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.WMDocumentException;

/**
 * Abstract class mother to xql typecast filters.
 *
 * One of these classes exists for each combination of actual type, and desired
 * type. There is a corresponding "type constant" to define each type. The variable
 * <i>typecastTable</i> gets initialized to an array containing an instance of
 * each of the specific subclasses of Typecaster, in the matrix position
 * defined by the cross product of the types that the typecaster casts from and
 * to.
 *
 * <u>Note:</u> Unlike the other variables and constants in this class, <i>typecastTable</i>
 * is declared <b>after</b> the instances of the Typecacsters it refers to. This
 * deals with an initialization issue with Java.
 */
abstract class Typecaster {

    // Subclass instantiations.
    // Any additional <b>notnull</b> typecasters only need to be added here, and to the
    // typecastTable, and the TypedValue class to work, assuming the extra
    // typecasters use the existing types, and do not introduce a new one.

    static CastBooleanObjectToBoolean castBooleanObjectToBoolean = new CastBooleanObjectToBoolean();
    static CastIntegerObjectToInteger castIntegerObjectToInteger = new CastIntegerObjectToInteger();
    static CastIntegerObjectToFloat castIntegerObjectToFloat = new CastIntegerObjectToFloat();
    static CastIntegerObjectToLong castIntegerObjectToLong = new CastIntegerObjectToLong();
    static CastFloatObjectToFloat castFloatObjectToFloat = new CastFloatObjectToFloat();
    static CastStringObjectToString castStringObjectToString = new CastStringObjectToString();
    static CastStringObjectToBoolean castStringObjectToBoolean = new CastStringObjectToBoolean();
    static CastStringObjectToInteger castStringObjectToInteger = new CastStringObjectToInteger();
    static CastStringObjectToFloat castStringObjectToFloat = new CastStringObjectToFloat();
    static CastStringObjectToLong castStringObjectToLong = new CastStringObjectToLong();
    static CastLongObjectToFloat castLongObjectToFloat = new CastLongObjectToFloat();
    static CastLongObjectToInteger castLongObjectToInteger = new CastLongObjectToInteger();
    /**
     * Keep these instances declared above typecastTable. Static initializers run in textual order,
     * so an instance declared below the table would still be null when the table is built, and the
     * table would hold null in its place.
     */
    static CastLongObjectToLong castLongObjectToLong = new CastLongObjectToLong();

    // The Typecaster Table. This is the repository of all
    // the Typecasters.

    static final Typecaster[] typecastTable = {
                            //		BOOLEAN			 INTEGER		 FLOAT		     STRING			 LONG
        castBooleanObjectToBoolean, null, null,
                 castBooleanObjectToBoolean, null, null,
                 castIntegerObjectToInteger, castIntegerObjectToFloat, castIntegerObjectToInteger, castIntegerObjectToLong, null,
                 castFloatObjectToFloat, castFloatObjectToFloat, castFloatObjectToFloat, castFloatObjectToFloat,
                 castStringObjectToBoolean, castStringObjectToInteger, castStringObjectToFloat, castStringObjectToString, castStringObjectToLong, null,
                 castLongObjectToInteger, castLongObjectToFloat, castLongObjectToLong, castLongObjectToLong
    };

    /**
     * Find an appropriate typecaster based on the input and output types.
     *
     * @param	currentType The type of the expression being cast.
     * @param	desiredType The type to which the expression must be cast.
     */
    static Typecaster getTypecaster(int currentType, int desiredType)
    {
        // The table is read as five rows of five, regardless of how its source lines are broken.
        // The row is the current type and the column is the desired type. For example, STRING (3)
        // to FLOAT (2) gives index 3*5+2 = 17, which is castStringObjectToFloat. A null entry
        // means no cast exists and is returned as is. Only types 0 to 4 fit: NODE (5) or ATTRIBUTE
        // (6) as the current type gives an index of 25 or more and throws
        // ArrayIndexOutOfBoundsException.
        return typecastTable[(currentType * TypedValue.NUM_PRIMITIVES) + desiredType];
    }

    /**
     * Return the type to which this typecaster casts.
     */
    abstract int getResultType();

    /**
     * Cast the given value to the type managed by this typecaster.
     * If the cast causes a loss of precision, this method throws an exception.
     * Upon completion of the typecast, update the given target value with
     * the casted  value.
     *
     * @param	targetValue The value to update.
     * @param	value The value to cast.
     */
    abstract void setValue(TypedValue targetValue, Object value) throws WattEvaluationException, WMDocumentException;

}
