/*
 * Defines an integer datatype whose facets are an enumeration, inclusive or exclusive minimum and
 * maximum bounds, and regex patterns. It checks string values against those facets and reports
 * failures to a validation workspace. Facets arrive through setFacets, which checks them and then
 * stores them; setFromData and setValues restore them from stored maps, first renaming the legacy
 * keys "enum", "maximum" and "minimum". getAsData, getFacets, getValues and getView write the same
 * facets back out as strings, so they can round-trip. validate reads the stored BigInteger fields,
 * so facets must be set before values are checked against them.
 */
package com.wm.lang.schema.datatype;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.ValidationWorkspace;
import com.wm.lang.schema.datatype.resources.DatatypeMessageBundle;
import com.wm.lang.schema.dummyWorkSpace;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/**
 * Holds one integer type's facets as BigInteger fields, with null meaning the facet is absent, and
 * adds integer-specific range and enumeration checks on top of the base Datatype validation.
 */
public class WmInteger extends Datatype implements Errors, ValuesCodable {

    /**
     * Each ERR code below is the key passed to workspace.addError by validate; ERR003 and ERR004
     * are each shared by the inclusive and exclusive form of their bound.
     */
    private static final String ERR001 = "DT-INTEGER001";
    private static final String MSG001 = "No matching choice value";
    private static final String ERR002 = "DT-INTEGER002";
    private static final String MSG002 = "Value does not conform to datatype ";
    private static final String ERR003 = "DT-INTEGER003";
    private static final String MSG003 = "Value is less than minimum";
    private static final String ERR004 = "DT-INTEGER004";
    private static final String MSG004 = "Value is greater than maximum";

    /**
     * Allowed values in parsed form; when this is non-null, validate accepts only these and skips
     * the range and pattern checks.
     */
    BigInteger[] _enum;
    BigInteger   _maxInclusive;
    BigInteger   _maxExclusive;
    BigInteger   _minInclusive;
    BigInteger   _minExclusive;
    
    /**
     * Each flag is set by setFacets as soon as its key is present, before the value is parsed, and
     * setFacets never clears them, so a flag stays true even if that call later throws.
     */
    boolean _foundMinI = false;
    boolean _foundMinE = false;
    boolean _foundMaxI = false;
    boolean _foundMaxE = false;

    //convert from String[] to BigInteger[]
    private BigInteger[] convertToBiArray(String[] stringArray) {
    	// A null input gives a null output, which stands for "no enumeration facet"; a non-integer
    	// entry lets NumberFormatException escape to the caller.
    	if (stringArray == null) return null;
        BigInteger[] biArray = new BigInteger[stringArray.length];
        for (int index = 0; index < stringArray.length; index++) {
            try {
                biArray[index] = new BigInteger(stringArray[index]);
            } catch (NumberFormatException e) {
                //not a valid integer, report it rather than storing a null entry.
                throw e;
            }
        }
        return biArray;
    }
    
    //convert from BigInteger[] to String[]
    private String[] convertToStringArray(BigInteger[] biArray) {
    	// Turns each value back into its canonical decimal text, so an entry first given as "+007"
    	// comes back out as "7".
    	if (biArray == null) return null;
        String[] stringArray = new String[biArray.length];
        for (int index = 0; index < stringArray.length; index++) {
            stringArray[index] = biArray[index].toString();
        }
        return stringArray;
    }
    
    public boolean equals(String s1, String s2) {
        // Compares numerically rather than as text, so "007" and "7" are equal; if either argument
        // is null the result is false, and non-numeric text throws NumberFormatException.
        if (s1 != null && s2 != null) {
            BigInteger b1 = new BigInteger(s1);
            BigInteger b2 = new BigInteger(s2);
            if (b1.compareTo(b2) == 0) {
                return true;
            } else {
                return false;
            }

        } else return false;
    }

    public IData getAsData() {
        IData val;
        // Each bound is written as decimal text, or null when it is absent, under the same key
        // names that setFacets and setFromData read back.
        Object [][] out = {{"enumeration", convertToStringArray(_enum) },
            {"minInclusive", _minInclusive != null ? _minInclusive.toString() : null },
            {"minExclusive", _minExclusive != null ? _minExclusive.toString() : null },
            {"maxInclusive", _maxInclusive != null ? _maxInclusive.toString() : null },
            {"maxExclusive", _maxExclusive != null ? _maxExclusive.toString() : null }};
        // The facet entries are merged with the base class's data, and the object returned by
        // super.getAsData() is what comes back to the caller.
        val = super.getAsData();
        IDataUtil.merge(IDataFactory.create(out), val);
        return val;
    }

    public BigInteger[] getEnumeration() {
        return _enum;
    }
    
    public IData getFacets() {
        IData val;
        Object [][] out = {{"enumeration", convertToStringArray(_enum) },
            {"minInclusive", _minInclusive != null ? _minInclusive.toString() : null },
            {"minExclusive", _minExclusive != null ? _minExclusive.toString() : null },
            {"maxInclusive", _maxInclusive != null ? _maxInclusive.toString() : null },
            {"maxExclusive", _maxExclusive != null ? _maxExclusive.toString() : null }};
        // Builds the same five entries as getAsData, but on top of the base class's facet map, so
        // that setFacets can take the result back in.
        val = super.getFacets();
        IDataUtil.merge(IDataFactory.create(out), val);
        return val;
    }

    /**
     * Shared by all instances and built lazily; volatile makes a fully built record visible to
     * other threads once it is assigned.
     */
    private static volatile NSRecord _nsRecord = null;

    public NSRecord getFacetsMetadata() {
        // Two threads may both see null and each build a record; both build it the same way, so
        // whichever write lands last is equivalent.
        if (_nsRecord == null) {
            String[] tf = { "true", "false" };
            NSRecord rec = new NSRecord(null);
            NSField nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            rec.addField(nsf);
            nsf = new NSField(null, "minInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null, "minExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null, "maxInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null, "maxExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            rec.addField(nsf);
            nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            rec.addField(nsf);
            _nsRecord = rec;
        }
        return _nsRecord;
    }

    public BigInteger getMaxExclusive() {
        return _maxExclusive;
    }

    public BigInteger getMaxInclusive() {
        return _maxInclusive;
    }

    public BigInteger getMinExclusive() {
        return _minExclusive;
    }

    public BigInteger getMinInclusive() {
        return _minInclusive;
    }

    public Values getValues() {
        Values val;
        // Unlike the other exporters, this one checks _enum for null itself, although
        // convertToStringArray already returns null for null input.
        Object [][] out = {{"enumeration", _enum != null ? convertToStringArray(_enum) : null},
            {"minInclusive", _minInclusive != null ? _minInclusive.toString() : null },
            {"minExclusive", _minExclusive != null ? _minExclusive.toString() : null },
            {"maxInclusive", _maxInclusive != null ? _maxInclusive.toString() : null },
            {"maxExclusive", _maxExclusive != null ? _maxExclusive.toString() : null }};
        val = super.getValues();
        // copyFrom returns the Values to use, so the result is reassigned rather than relying on
        // val being changed in place.
        val = val.copyFrom(new Values(out));
        return val;
    }

    public Values getView() {
        Values val;
        Object [][] out = {{"enumeration", convertToStringArray(_enum) },
            {"minInclusive", _minInclusive != null ? _minInclusive.toString() : null },
            {"minExclusive", _minExclusive != null ? _minExclusive.toString() : null },
            {"maxInclusive", _maxInclusive != null ? _maxInclusive.toString() : null },
            {"maxExclusive", _maxExclusive != null ? _maxExclusive.toString() : null }};
        // Same facet entries as getValues, laid over the base class's view instead of its stored
        // values.
        val = super.getView();
        val = val.copyFrom(new Values(out));
        return val;
    }

    /**
     * Demo driver: it creates an "integer" type, adds a maxInclusive facet of "0", reapplies the
     * facets and validates "25". If the created type is this class, 25 is above the maximum 0, so
     * false is printed.
     */
    public static void main(String[] args) {
        SimpleType st = null;
        try {
            st = Datatype.create("integer");
        } catch (NSException e) {
            e.printStackTrace();
        }
        IData facet = st.getFacets();
        System.out.println("first toString " + facet.toString());
        IDataCursor icf = facet.getCursor();
        // Inserts the bound into the map taken from getFacets, so setFacets receives the existing
        // facets plus the new maximum.
        icf.insertAfter("maxInclusive", "0");
        icf.destroy();


        System.out.println(facet.toString());
        try {
            st.setFacets(facet);
        } catch (NSException e) {
            e.printStackTrace();
        }
        dummyWorkSpace context = new dummyWorkSpace();
        boolean valid = true;
        valid = st.validate("25", context);
        System.out.println(valid);
    }
    
    /**
     * Copies legacy keys to their current names: "enum" to "enumeration", "maximum" to
     * "maxInclusive", "minimum" to "minInclusive". The old keys are left in place, and the work is
     * done through the map's own cursor, so the caller's map is changed.
     */
    private final static void migrate(IData val) {
        IDataCursor idc = val.getCursor();
        String[] oldDataArray = (String[]) IDataUtil.get(idc, "enum");
        IDataUtil.put(idc, "enumeration", oldDataArray);

        String oldData = IDataUtil.getString(idc, "maximum");
        IDataUtil.put(idc, "maxInclusive", oldData);

        oldData = IDataUtil.getString(idc, "minimum");
        IDataUtil.put(idc, "minInclusive", oldData);

        idc.destroy();
    }

    public void setEnumeration(BigInteger[] sa) {
        _enum = sa;
    }


    /**
     * Parses and cross-checks every facet, gathering each problem into errors instead of stopping
     * at the first one, so a single NSException can report them all. The fields of this class
     * change only when no error was found; the base class's facets are applied first by
     * super.setFacets.
     */
    public void setFacets(IData facets, Locale locale) throws NSException {
        int i = 0;
        long max = 0;
        long min = 0;
        BigInteger minInclusive = null;
        BigInteger minExclusive = null;
        BigInteger maxInclusive = null;
        BigInteger maxExclusive = null;
        String minI = null;
        String minE = null;
        String maxI = null;
        String maxE = null;
        String[] strPatterns;
        Pattern[] patterns = null;
        Vector errors = new Vector();

        // The base class handles its own facets before the integer ones are read.
        super.setFacets(facets, locale);

        IDataCursor ic = facets.getCursor();

        //a null value means the facet is not present
        minI = IDataUtil.getString(ic, "minInclusive");
        minE = IDataUtil.getString(ic, "minExclusive");
        maxI = IDataUtil.getString(ic, "maxInclusive");
        maxE = IDataUtil.getString(ic, "maxExclusive");

        //First, try the range attributes
        if (minI != null) {
        	_foundMinI = true;
            try {
                minInclusive = new BigInteger(minI);
            } catch (NumberFormatException e) {
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_I, ""));
            }
            if (minE != null)
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE, ""));

        } else try {
            // Both the flag and the parse sit inside the try, so a bad minExclusive still sets
            // _foundMinE before adding INVALID_MIN_E.
            if(minE != null) {
            	_foundMinE = true;
                minExclusive =  new BigInteger(minE);
            }
        } catch (NumberFormatException e) {
            errors.addElement(new LocalizedMessage(
                    DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_E, ""));
        }

        // Mirrors the minimum handling: maxInclusive takes precedence, and giving both maxima adds
        // NOT_BOTH_MAXI_AND_MAXE.
        if (maxI != null) {
        	_foundMaxI = true;
            try {
                maxInclusive = new BigInteger(maxI);
            } catch (NumberFormatException e) {
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_I, ""));
            }
            if (maxE != null)
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE, ""));

        } else try {
            if(maxE != null) {
            	_foundMaxE = true;
                maxExclusive =  new BigInteger(maxE);
            }
        } catch (NumberFormatException e) {
            errors.addElement(new LocalizedMessage(
                    DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_E, ""));
        }

        //the maximum must not be less than the minimum
        if (maxInclusive != null) {
            if (minInclusive != null && maxInclusive.compareTo(minInclusive) < 0)
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINI, ""));
            if (minExclusive != null && maxInclusive.compareTo(minExclusive) < 0)
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.MAXI_LESS_THAN_MINE, ""));
        }

        if (maxExclusive != null) {            
            if (minInclusive != null && maxExclusive.compareTo(minInclusive) < 0)
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINI, ""));
            if (minExclusive != null && maxExclusive.compareTo(minExclusive) < 0)
                errors.addElement(new LocalizedMessage(
                        DatatypeMessageBundle.class, DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
        }

        //pattern
        strPatterns = (String[])IDataUtil.get(ic, "pattern");
        // Every pattern is compiled, and a malformed one adds INVALID_REGEX naming that pattern.
        // Empty strings are skipped, which leaves a null slot at that index of the patterns array.
        if (strPatterns != null) {
            patterns = new Pattern[strPatterns.length];
            for (int k = 0; k < strPatterns.length; k++) {
                if (strPatterns[k].length() > 0) {
                    try {
                        // Compilation holds the lock on _compiler, because that one compiler
                        // object is shared.
                        synchronized (_compiler) {
                            patterns[k] = _compiler.compile(strPatterns[k]);
                        }
                    } catch(MalformedPatternException mpe) {
                        errors.addElement(new LocalizedMessage(
                                DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_REGEX, "", strPatterns[k]));
                    }
                }
            }
        }


        //enumeration
        String[] ss = (String[])IDataUtil.get(ic, "enumeration");

        // The cursor is released once every key has been read; the enumeration check below uses
        // only the local variables.
        ic.destroy();

        if (ss != null) {
            int len = ss.length;
            for (i = 0; i < len; i++) {
                String s = ss[i];
                try{
                    BigInteger bd = new BigInteger(s);
                    // Each enumeration entry must fall inside the bounds parsed in this same call
                    // and match the patterns. For example, with minInclusive 1 and maxExclusive
                    // 10, "1" and "9" pass, while "10" adds INVALID_ENUM because compareTo returns
                    // 0, which meets the >= 0 test.
                    if ((minInclusive != null && bd.compareTo(minInclusive) < 0) ||
                            (minExclusive != null && bd.compareTo(minExclusive) <= 0) ||
                            (maxInclusive != null && bd.compareTo(maxInclusive) > 0) ||
                            (maxExclusive != null && bd.compareTo(maxExclusive) >= 0) ||
                            !Datatype.checkEnumPattern(s, patterns))
                        errors.addElement(new LocalizedMessage(
                                DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM, "", s));
                } catch(NumberFormatException e) {
                    errors.addElement(new LocalizedMessage(
                            DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_ENUM, "", s));
                }
            }
        }

        // All facets are assigned together only after every check passes; on error,
        // throwNSException reports the gathered messages and the earlier integer facets are left
        // as they were.
        if (errors.size() == 0) {
            // The strings in ss are already known to parse, since any that did not would have
            // added an error, so this conversion does not throw here.
            _enum = convertToBiArray(ss);
            _minInclusive = minInclusive;
            _maxInclusive = maxInclusive;
            _minExclusive = minExclusive;
            _maxExclusive = maxExclusive;
            _strPatterns = strPatterns; 
            _patterns = patterns; 
        } else {
        	Datatype.throwNSException(errors, locale);
        }
    }

    /**
     * Restores the facets from stored data: legacy keys are renamed first, then the base class
     * reads its own part. Each integer key that is present overwrites its field, and any absent
     * key leaves that field's current value untouched.
     */
    public void setFromData(IData data) {
        IDataCursor idc = data.getCursor();

        // Migration runs if any one of the three legacy keys is present.
        if (IDataUtil.get(idc, "enum") != null ||
                IDataUtil.get(idc, "maximum") != null ||
                IDataUtil.get(idc, "minimum") != null)
            migrate(data);

        super.setFromData(data);
        // idc.first positions the cursor on the key, so the getStringArray and getString calls
        // that follow, with no key, read the value found there.
        if (idc.first("enumeration")) {
            _enum = convertToBiArray(IDataUtil.getStringArray(idc));
        }

        if (idc.first("minInclusive")) {
            _minInclusive = new BigInteger(IDataUtil.getString(idc));
        }

        if (idc.first("minExclusive")) {
            _minExclusive = new BigInteger(IDataUtil.getString(idc));
        }

        if (idc.first("maxInclusive")) {
            _maxInclusive = new BigInteger(IDataUtil.getString(idc));
        }

        if (idc.first("maxExclusive")) {
            _maxExclusive = new BigInteger(IDataUtil.getString(idc));
        }
        idc.destroy();
    }

    public void setMaxExclusive(BigInteger maxExclusive) {
        _maxExclusive = maxExclusive;
    }

    public void setMaxInclusive(BigInteger maxInclusive) {
        _maxInclusive = maxInclusive;
    }

    public void setMinExclusive(BigInteger minExclusive) {
        _minExclusive = minExclusive;
    }
    
    public void setMinInclusive(BigInteger minInclusive) {
        _minInclusive = minInclusive;
    }
    
    /**
     * Does the same restore as setFromData, but from a Values map. Here a key whose value is null
     * is treated as absent, so that field keeps its previous value.
     */
    public void setValues(Values val) {
        String s = null;

        if (val.get("enum") != null ||
                val.get("maximum") != null ||
                val.get("minimum") != null)
            migrate(val);

        super.setValues(val);

        String[] sa = (String[])val.get("enumeration");

        if (sa != null) {
            _enum  = convertToBiArray(sa);
        }

        s = val.getString("minInclusive");
        if (s != null) {
            _minInclusive = new BigInteger(s);
        }

        s = val.getString("minExclusive");
        if (s != null) {
            _minExclusive = new BigInteger(s);
        }

        s = val.getString("maxInclusive");
        if (s != null) {
            _maxInclusive = new BigInteger(s);
        }

        s = val.getString("maxExclusive");
        if (s != null) {
            _maxExclusive = new BigInteger(s);
        }
    }
    
    /**
     * Returns true only when every check passes. Whitespace is handled first; then the base checks
     * run, and a missing workspace rejects the value outright. The checks specific to this type
     * add their error to the workspace before returning false.
     */
    public boolean validate(String s, Object context) {
        boolean ret = true;
        // Everything after this step sees the value as returned by handleWhiteSpace, not the raw
        // input.
        s = Datatype.handleWhiteSpace(s, 3);

        boolean valid = true;

        valid = super.validate(s, context);
        
        if (!valid) {
            return false;
        }

        ValidationWorkspace workspace = (ValidationWorkspace)context;

        if (workspace == null)
            return false;

        BigInteger bi;

        // Matching is done on text against each entry's canonical form, not numerically. So with
        // an enumeration holding 7, "7" is accepted but "007" is not; a match returns at once,
        // with no range or pattern checks.
        if (_enum != null) {
            int len = _enum.length;
            int i;
            for (i = 0; i < len; i++) {
                if (s.equals(_enum[i].toString()))
                    return ret;
            }
            // The loop only ends with i equal to len when no entry matched, which is the one case
            // where NO_MATCH_CHOICE is recorded.
            if (i == len) {
                workspace.addError(ERR001,
                        new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
                ret = false;
            }
        } else {
            try {
                // Text that is not an integer is reported with ERR002 and rejected at once, before
                // any bound is looked at.
                bi = new BigInteger(s);
            } catch (NumberFormatException e) {
                workspace.addError(ERR002,
                        new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE, ""));
                ret = false;
                return ret;
            }
            // Only the first failing bound is reported, checked in the order minInclusive,
            // minExclusive, maxInclusive, maxExclusive. With minExclusive 0, for example, "0"
            // gives ERR003 because compareTo returns 0, while "1" goes on to the later checks.
            if (_minInclusive != null && bi.compareTo(_minInclusive) < 0) {
                workspace.addError(ERR003,
                        new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN, ""));
                ret = false;
            } else if (_minExclusive != null && bi.compareTo(_minExclusive) <= 0) {
                workspace.addError(ERR003,
                        new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LESS_THAN_MIN, ""));
                ret = false;
            } else if (_maxInclusive != null && bi.compareTo(_maxInclusive) > 0) {
                workspace.addError(ERR004,
                        new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX, ""));
                ret = false;
            } else if (_maxExclusive != null && bi.compareTo(_maxExclusive) >= 0) {
                workspace.addError(ERR004,
                        new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.GREATER_THAN_MAX, ""));
                ret = false;
            } else if (!checkPattern(s, workspace)) {
            	ret = false;
            }
        }

        return ret;
    }
}
