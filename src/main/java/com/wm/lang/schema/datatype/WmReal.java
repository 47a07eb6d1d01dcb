/*
 * Defines a real-number datatype with three facets: an optional list of allowed values, a minimum
 * and a maximum. It checks string values against those facets. setFacets parses and checks the
 * facets and throws NSException on bad input. setFromData and setValues load facets without those
 * checks. getAsData, getFacets and getValues write the facets back out as strings. validate parses
 * a value, tests it against the allowed list if one is set, otherwise against the bounds, and
 * records each failure in a ValidationWorkspace.
 */
package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatype.resources.DatatypeMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Locale;
import java.util.Vector;

public class WmReal extends Datatype implements ValuesCodable {
    // error constants
    private static final String ERR001 = "DT-REAL001";
    private static final String MES001 = "No matching choice value";
    private static final String ERR002 = "DT-REAL002";
    private static final String MES002 = "Value is not a real number";
    private static final String ERR003 = "DT-REAL003";
    private static final String MES003 = "Value is less than minimum";
    private static final String ERR004 = "DT-REAL004";
    private static final String MES004 = "Value is greater than maximum";
    private static final String VALID_RANGE = "(Valid range is from -1.7976931348623157E308 to 1.7976931348623157E308)";
    private static final String OUT_OF_RANGE = "Out of range";

    // keys
    public static final String KEY_ENUM = "enum";
    public static final String KEY_MIN = "minimum";
    public static final String KEY_MAX = "maximum";

    // their data types
    double[] _enum = null;
    /**
     * A null _enum means no choice restriction, and the bounds default to the full finite double
     * range, so a fresh instance accepts every finite number.
     */
    double _min = -Double.MAX_VALUE;
    double _max = Double.MAX_VALUE;
        
    /**
     * Describes the facet fields and is shared by every instance; getFacetsMetadata builds it
     * lazily under the class lock.
     */
    private static NSRecord _nsRecord = null;

    /**
     * Same value as the default _min; setFromData and setValues fall back to it when the minimum
     * string cannot be parsed.
     */
    private static final double MIN_VALUE = -Double.MAX_VALUE;

public WmReal() {
    super();
}
/**
 * INTERNAL METHOD - convert an array of double to an array of String
 * @return String[]
 * @param doubleArray double[]
 */
String[] convertToStringArray(double[] doubleArray) {
    if (doubleArray == null) {
        return null;
    }
    String[] stringArray = new String[doubleArray.length];
    for (int i = 0; i < stringArray.length; i++) {
        stringArray[i] = Double.toString(doubleArray[i]);
    }
    return stringArray;
}
/**
 * INTERNAL METHOD - convert an array of String to an array of double
 * @return double[]
 * @param stringArray String[]
 */
double[] convertTodoubleArray(String[] stringArray) {
    if (stringArray == null) {
        return null;
    }
    Vector temp = new Vector();
    for (int i = 0; i < stringArray.length; i++) {
        try {
            temp.addElement(new Double(stringArray[i]));
        } catch (NumberFormatException nfe) {
            // just ignore
        }
    }
    double[] doubleArray = new double[temp.size()];
    for (int i = 0; i < doubleArray.length; i++) {
        doubleArray[i] = ((Double) temp.elementAt(i)).doubleValue();
    }
    return doubleArray;
}
/**
 * Compares numerically, so "1" equals "1.0". Double.equals compares bit patterns, so "0.0" and
 * "-0.0" differ and "NaN" equals "NaN". An unparsable string throws NumberFormatException.
 */
public boolean equals(String srcVal, String match) {
    if (srcVal == null || match == null) {
        return false;
    } else {
        Double srcDoubleVal = Double.valueOf(srcVal);
        Double matchVal = Double.valueOf(match);
        return srcDoubleVal.equals(matchVal);
    }
}
public IData getAsData() {
    Object[][] facetArray = {
        {KEY_ENUM, convertToStringArray(_enum)},
        {KEY_MIN, Double.toString(_min)},
        {KEY_MAX, Double.toString(_max)}
    };
    // Starts from the base class data and merges in this type's three facets, unlike getFacets.
    IData facetsData = super.getAsData();
    IDataUtil.merge(IDataFactory.create(facetArray), facetsData);
    return facetsData;
}
public double[] getEnum() {
    return _enum;
}
public IData getFacets() {
    Object[][] facetArray = {
        {KEY_ENUM, convertToStringArray(_enum)},
        {KEY_MIN, Double.toString(_min)},
        {KEY_MAX, Double.toString(_max)}
    };
    return IDataFactory.create(facetArray);
}
public NSRecord getFacetsMetadata() {
    // The class lock makes concurrent first callers build and share a single record.
    synchronized (WmReal.class) {
    if (_nsRecord == null) {
        _nsRecord = new NSRecord(null);
        NSField nsf = new NSField(null, KEY_ENUM, NSField.FIELD_STRING, NSField.DIM_ARRAY);
        _nsRecord.addField(nsf);
        nsf = new NSField(null, KEY_MIN, NSField.FIELD_STRING, NSField.DIM_SCALAR);
        _nsRecord.addField(nsf);
        nsf = new NSField(null, KEY_MAX, NSField.FIELD_STRING, NSField.DIM_SCALAR);
        _nsRecord.addField(nsf);
    }
    return _nsRecord;
    }
}
/**
 * Use this method to obtain the maximum value.
 * @return Java double
 */
public double getMax() {
    return _max;
}
/**
 * Use this method to obtain the minimum value.
 * @return Java double
 */
public double getMin() {
    return _min;
}
public Values getValues() {
    Object[][] facetArray = {
        {KEY_ENUM, convertToStringArray(_enum)},
        {KEY_MIN, Double.toString(_min)},
        {KEY_MAX, Double.toString(_max)}
    };
    // Copies the facet entries onto the base class Values.
    return (super.getValues().copyFrom(new Values(facetArray)));
}
/**
 * Use this method to override the existing enum.
 * @param   Java double arrays
 */
public void setEnum(double[] value) {
    _enum = value;
}
/**
 * Parses into locals and assigns the fields only at the very end. Any exception therefore leaves
 * the previous facets untouched. A missing bound keeps its full-range default.
 */
public void setFacets(IData idata, Locale locale) throws NSException {
    double enumItem = 0;
    double max = Double.MAX_VALUE;
    double min = -Double.MAX_VALUE;
    double[] doubleEnum = null;
    String enumStringItem;
    String facetValue = null;
    // Built before parsing, so out-of-range errors always report the default range bounds rather
    // than the rejected input.
    Object[] errorResults = { new Double(min), new Double(max) };

    // prepare the cursor
    IDataCursor cursor = idata.getCursor();

    // get minimum
    try {
        facetValue = IDataUtil.getString(cursor, KEY_MIN);
        if (facetValue != null) {
            min = Double.valueOf(facetValue).doubleValue();
        }
        // A string such as "1e400" parses to Infinity instead of failing, so it needs its own
        // range check.
        if (Double.isInfinite(min)) {
            cursor.destroy();
            throw new NSException(
                    DatatypeMessageBundle.class, 
                    DatatypeMessageBundle.REAL_MIN_OUT_OF_RANGE,
                    "",
                    errorResults);
        }
    } catch (NumberFormatException ex) {
        cursor.destroy();
        throw new NSException(
                DatatypeMessageBundle.class, 
                DatatypeMessageBundle.REAL_INVALID_MIN, 
                "");
    }

    // get maximum
    try {
        facetValue = IDataUtil.getString(cursor, KEY_MAX);
        if (facetValue != null) {
            max = Double.valueOf(facetValue).doubleValue();
        }
        if (Double.isInfinite(max)) {
            cursor.destroy();
            throw new NSException(
                    DatatypeMessageBundle.class, 
                    DatatypeMessageBundle.REAL_MAX_OUT_OF_RANGE,
                    "",
                    errorResults);
        }

    } catch (NumberFormatException ex) {
        cursor.destroy();
        throw new NSException(
                    DatatypeMessageBundle.class, 
                    DatatypeMessageBundle.REAL_INVALID_MAX,
                    "");
    }

    // Equal bounds are allowed; min = max = 5 accepts only 5.
    if (max < min) {
        cursor.destroy();
        throw new NSException(
                    DatatypeMessageBundle.class, 
                    DatatypeMessageBundle.REAL_MAX_LESS_THAN_MIN,
                    "");
    }

    // get enum
    String[] enumArray = (String[]) IDataUtil.get(cursor, KEY_ENUM);

    // release the cursor
    cursor.destroy();

    // check enums
    if (enumArray != null) {
        // Each choice must parse and lie within the bounds just read. With min 0 and max 10, "12"
        // is rejected. The cursor is already released here, so these throws need no cleanup.
        doubleEnum = new double[enumArray.length];
        for (int i = 0; i < enumArray.length; i++) {
            enumStringItem = enumArray[i];

            // convert Enum to double
            try {
                enumItem = Double.valueOf(enumStringItem).doubleValue();
            } catch (NumberFormatException ex) {
                throw new NSException(
                    DatatypeMessageBundle.class, 
                    DatatypeMessageBundle.INVALID_ENUM_NOT_CONFORM_TYPE,
                    "", 
                    enumStringItem);
            }

            // check if enum is within min/max range
            if ((enumItem < min) || (enumItem > max)) {
                throw new NSException(
                    DatatypeMessageBundle.class, 
                    DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                    "", 
                    enumStringItem);
            }

            doubleEnum[i] = enumItem;
        }
    }

    // An empty array yields an empty choice list, which makes validate reject every value.
    _enum = (enumArray != null) ? doubleEnum : null;
    _min = min;
    _max = max;

}
/**
 * Use this method to set the facets.
 * @param   IData facetsData
 */
public void setFromData(IData facetsData) {
    // Unlike setFacets, this path does no cross-checks. It accepts max below min and choices
    // outside the bounds.
    super.setFromData(facetsData);

    // prepare the cursor
    IDataCursor cursor = facetsData.getCursor();
    _enum = convertTodoubleArray((String[]) IDataUtil.get(cursor, KEY_ENUM));
    try {
        _min = Double.valueOf(IDataUtil.getString(cursor, KEY_MIN)).doubleValue();
    } catch (NumberFormatException ex) {
        _min = MIN_VALUE;
    }
    try {
        _max = Double.valueOf(IDataUtil.getString(cursor, KEY_MAX)).doubleValue();
    } catch (NumberFormatException ex) {
        _max = Double.MAX_VALUE;
    }
    cursor.destroy();
}
/**
 * Use this method to override the existing max value.
 * @param   Java double
 */
public void setMax(double value) {
    _max = value;
}
/**
 * Use this method to override the existing min value.
 * @param   Java double
 */
public void setMin(double value) {
    _min = value;
}
public void setValues(Values values) {
    super.setValues(values);

    // Reads the same three keys as setFromData, but from a Values object, with the same parsing
    // and fallbacks.
    _enum = convertTodoubleArray(values.getStringArray(KEY_ENUM));

    try {
        _min = Double.valueOf(values.getString(KEY_MIN)).doubleValue();
    } catch (NumberFormatException ex) {
        _min = MIN_VALUE;
    }

    try {
        _max = Double.valueOf(values.getString(KEY_MAX)).doubleValue();
    } catch (NumberFormatException ex) {
        _max = Double.MAX_VALUE;
    }
}
/**
 * Returns false with no error recorded when the context is null. Only the first failing kind of
 * check adds an error, except that the bound checks can both fail.
 */
public boolean validate(String srcVal, Object ctx) {

    ValidationWorkspace workspace = (ValidationWorkspace) ctx;
    if (workspace == null) return false;

    boolean result = true;
    double value;

    // check if srcVal is a real number
    try {
        // "abc" fails here and records DT-REAL002; "1e3" parses to 1000.0.
        value = Double.valueOf(srcVal).doubleValue();
    } catch (NumberFormatException ex){
        result = false;
        workspace.addError(ERR002, new LocalizedMessage(
            DatatypeMessageBundle.class, 
            DatatypeMessageBundle.INVALID_VALUE, ""));
        return result;
    }

    // check if srcVal matches Enum
    if (_enum != null) {
        for (int i = 0; i < _enum.length; i++) {
            // Uses primitive ==, so NaN never matches a choice, while -0.0 matches 0.0.
            if (value == _enum[i]) {
                return result;
            }
        }

        // no match
        result = false;
        workspace.addError(ERR001, new LocalizedMessage(
            DatatypeMessageBundle.class, 
            DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
        return result;
    }

    if (value < _min){
        result = false;
        workspace.addError(ERR003, new LocalizedMessage(
            DatatypeMessageBundle.class, 
            DatatypeMessageBundle.LESS_THAN_MIN, ""));
    }
    // If the workspace reports itself completed after the minimum check, the maximum check is
    // skipped.
    if (workspace.isCompleted()) return result;

    // A value can fail both bounds only when the minimum exceeds the maximum, as setMin, setMax or
    // setFromData allow. In that case two errors are recorded.
    if (value > _max){
        result = false;
        workspace.addError(ERR004, new LocalizedMessage(
            DatatypeMessageBundle.class, 
            DatatypeMessageBundle.GREATER_THAN_MAX, ""));
    }
    return result;
}
}
