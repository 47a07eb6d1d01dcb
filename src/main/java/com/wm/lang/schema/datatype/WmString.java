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

import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/**
 * Class to support the string datatype which establishes rules for creating
 * restrictions that apply to instances of the string type.
 */
public class WmString
    extends Datatype
    implements ValuesCodable, Errors
{
    // Internal Error Consts
    private static final String ERR001 = "DT-STR001";
    private static final String MSG001 = "No matching choice value";
    private static final String ERR002 = "DT-STR002";
    private static final String MSG002 = "Value is shorter than minimum length";
    private static final String ERR003 = "DT-STR003";
    private static final String MSG003 = "Value is longer than maximum length";
    private static final String ERR005 = "DT-STR005";
    private static final String MSG005 = "Length of value is not equal to specified length";

    // Instance variables
    String[] _enumeration;
    // _length > -1 means the length is fixed (not variable).
    int _length;
    // -1 means no minimum length is defined
    int _minLength = -1;
    // -1 means no maximum length is defined
    int _maxLength = -1;
    // whiteSpace = none means do nothing (that is, leave the value as is.)
    String _whiteSpace;

    /**
     * One record is shared by every WmString and built on the first call to getFacetsMetadata.
     */
    private static NSRecord _nsRecord = null;

    public WmString()
    {
        // -1 marks the length as not fixed. minLength and maxLength get -1 from their
        // initialisers.
        _length = -1;
    }


    /**
     * Compare two strings, return true if both are non-null and equal, otherwise false.
     */
    public boolean equals(String a, String b)
    {
        // Either argument being null gives false, so two nulls are not equal. This overload does
        // not replace Object.equals.
        if (a != null && b != null) {
            return a.equals(b);
        }else{
            return false;
        }
    }


    /**
     * Returns a Data object that represents the cursor positioned on the Data
     * displaying all information currently available for this string. Consistent
     * with the methods setFromData() and setValues(), getAsData() creates an
     * IData graph which field names match the instance variable name for each piece
     * of information.
     *
     * @return IData object representing this simple type.
     */
    public IData getAsData()
    {
        // Unset facets are stored as -1 and appear here as null, so a consumer sees absence rather
        // than "-1".
        Object[][] facetArray = {
            {"enumeration", _enumeration},
            {"length", (_length > -1) ? Integer.toString(_length) : null},
            {"minLength", (_minLength > -1) ? Integer.toString(_minLength) : null},
            {"maxLength", (_maxLength > -1) ? Integer.toString(_maxLength) : null},
            {"whiteSpace", _whiteSpace}
        };
        // call super class to get stuff..
        IData ans = super.getAsData();

        // merge the facet and ret document
        IDataUtil.merge(IDataFactory.create(facetArray), ans);
        return ans;

    }  // getAsData

    /**
     * Returns the constraining facet "enumeration", representing
     * a list of acceptable values for instances of this type.
     *
     * @return Array of strings representing the enumeration facet.
     */
    public String[] getEnumeration()
    {
        // if the enumeration facet is not defined, return null
        return _enumeration;
    } // getEnumeration


    /**
     * Returns a Data object that represents the cursor positioned on the Data
     * displaying all facet information currently available for this string.
     *
     * @return IData object representing all facets of this simple type.
     */
    public IData getFacets()
    {
        // These facet entries are merged into the super class facets.
        Object[][] facetArray = {
            {"enumeration", _enumeration},
            {"length", (_length > -1) ? Integer.toString(_length) : null},
            {"minLength", (_minLength > -1) ? Integer.toString(_minLength) : null},
            {"maxLength", (_maxLength > -1) ? Integer.toString(_maxLength) : null},
            {"whiteSpace", _whiteSpace}
        };

        IData ans = super.getFacets();
        IDataUtil.merge(IDataFactory.create(facetArray), ans);

        return ans;
    }  // getFacets


    /**
     * Returns an NSRecord containing the metadata describing all facets (constraints, restrictions, etc) which
     * apply to this string. The information in this NSRecord can be used to build a user interface containing fields for
     * setting a particular facet value.
     *
     * @return a NSRecord object that holds an NSField object for each valid facet.
     */
    public NSRecord getFacetsMetadata()
    {
        // Later calls return the same instance without rebuilding it.
        synchronized (WmString.class) {
        if (_nsRecord == null) {

                String [] tf = {
                    "true",
                    "false"};

            _nsRecord = new NSRecord(null);

            // 1
            NSField nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);

            // 2
            nsf = new NSField(null, "length", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            // 3
            nsf = new NSField(null, "minLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            // 4
            nsf = new NSField(null, "maxLength", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);

            // 5
            nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);
        }
        return _nsRecord;
        }
    } // getFacetsMetadata


    /**
     * Returns the constraining facet "maxLength" giving value
     * for the maximum number of units of length.
     *
     * @return int representing the length or -1 if this
     * facet was not specified.
     */
    public int getMaxLength()
    {
        // if the maxlength facet is not defined, return -1
        return _maxLength;
    } // getMaxLength


    /**
     * Returns the constraining facet "minLength" giving value
     * for the minimum number of units of length.
     *
     * @return int representing the length or -1 if this
     * facet was not specified.
     */
    public int getMinLength()
    {
        // if the minlength facet is not defined, return -1
        return _minLength;
    } // getMinLength


    /**
     * Returns a Data object (Values document) that represents the
     * storage mapping where field names match instance variables.
     *
     * @return IData object representing internal field resources.
     */
    public Values getValues()
    {
        // Only the current names are written, so a document read through setValues comes back in
        // migrated form.
        Object[][] facetArray = {
            {"enumeration", _enumeration},
            {"length", (_length > -1) ? Integer.toString(_length) : null},
            {"minLength", (_minLength > -1) ? Integer.toString(_minLength) : null},
            {"maxLength", (_maxLength > -1) ? Integer.toString(_maxLength) : null},
            {"whiteSpace", _whiteSpace}
        };



        // get our values data and merge with super class data
        return super.getValues().copyFrom(new Values(facetArray));

    } // getValues


    /**
     * Returns a Data object (Values document) that represents the
     * values which would be displayed by the user interface.
     *
     * @return IData object representing values which might appear
     * in the user interface.
     */
    public Values getView()
    {
        // Unlike getAsData, getFacets and getValues, the view shows unset lengths as the literal
        // "-1".
        Object[][] facetArray = {
            {"enumeration", _enumeration},
            {"length", Integer.toString(_length)},
            {"minLength", Integer.toString(_minLength)},
            {"maxLength", Integer.toString(_maxLength)},
            {"whiteSpace", _whiteSpace}
        };
        // get our facets data and merge with super class data
        return super.getView().copyFrom(new Values(facetArray));

    }  // getView


    /**
     * Returns the constraining facet "whiteSpace" value,
     * which specifies how whitespace characters in the value
     * are handled.
     *
     * @return the white space facet value, or null if it
     * is not defined.
     */
    public String getWhiteSpace()
    {
        // if the whitespace facet is not defined, return null
        return _whiteSpace;
    }  // getWhiteSpace


    /**
     * a test driver for this class
     */
    public static void main(String[] args)
    {
        //create a ws type
        SimpleType simpleType = null;
        try {
            simpleType =
                Datatype.create("string");
        }
        catch (NSException e) {
            e.printStackTrace();
        }

        //get the facets
        IData facet = simpleType.getFacets();
        System.out.println("first toString "+facet.toString());

        //now set the whitespace facet in this cursor
        //for the java test case...
        IDataCursor cursor = facet.getCursor();
        // The facets are changed on the returned document itself, then applied through the checked
        // setFacets.
        IDataUtil.put(cursor,"whiteSpace","collapse");
        IDataUtil.put(cursor,"length","5");
        cursor.destroy();

        //see what we got
        System.out.println(facet.toString());


        //restore the facet
        try {
            simpleType.setFacets(facet);
        }
        catch (NSException e1) {
            e1.printStackTrace();
        }


        //retrieve the values
        Values value = simpleType.getValues();

        System.out.println("value toString "+value.toString());

        System.out.println("aftervalue toString "+value.toString());
        dummyWorkSpace dummy = new dummyWorkSpace();
        char [] chars = {'\t', '\t', 'a', '\r', 'b', '\n', 'c'};
        String s = new String(chars); /* test length, white space tests on string with white space */
        // Tabs, CR and LF exercise the collapse handling ahead of the fixed-length check.
        simpleType.validate(s,dummy);
    }


    /**
     * This method migrates an earlier version of instance data to current version.
     */
    private static final void migrate(IData val)
    {
        // The document is edited in place through this cursor, and the cursor is released before
        // returning.
        IDataCursor cursor = val.getCursor();
        //convert pattern to regex if it exists.
        Object pattern = IDataUtil.get(cursor,"pattern");

        if (pattern instanceof java.lang.String) {
            String s = (String)pattern;

            if (s.length()>0) {
                // A legacy pattern such as "abc" is stored as {".*abc.*"}. A pattern already
                // starting with ".*" is kept unwrapped. It is put back as a one-element array
                // because setFacets reads "pattern" as String[].
                if (!s.startsWith(".*")) {
                    s=".*"+s+".*";
                }
                String [] oldDataArray = new String[1];
                oldDataArray[0] = s;
                IDataUtil.put(cursor,"pattern", oldDataArray);
            }
        }

        // The "enum" value is copied under "enumeration" only when "enum" was present.
        String [] oldDataArray = (String[])IDataUtil.get(cursor,"enum");
        if (oldDataArray != null) {
            IDataUtil.put(cursor,"enumeration", oldDataArray);
        }

        //convert the old integer style into the new atoms.
        String oldData = IDataUtil.getString(cursor,"max_length");
        if (oldData != null) {
            IDataUtil.put(cursor,"maxLength", oldData);
        }

        oldData = IDataUtil.getString(cursor,"min_length");
        if (oldData != null) {
            IDataUtil.put(cursor,"minLength", oldData);
        }
        cursor.destroy();

    } // migrate


    /**
     * Sets enumerated list of acceptable values for this object.
     *
     * @param sa Array of strings representing the allowed values.
     */
    public void setEnumeration(String[] sa)
    {
        // save the enumeration
        _enumeration = sa;
    } // setEnumeration


    /**
     * Sets the facets of this object using a CHECKED mechanism - that is, if a facet is changed
     * and one or more constraints are violated, the method will throw a NSException containing
     * all error messages.
     *
     * @param facets IData to be set as the current values of facets for this object.
     * @param locale Locale used for the error messages.
     */
    public void setFacets(
        IData facets,
        Locale locale) throws NSException
    {
        // local vars for values
        int length = -1;
        int maxLength = -1;
        int minLength = -1;
        Pattern[] patterns = null;


        // local var for existence of fixed/variable facets
        boolean foundLength = false;
        boolean foundMaxLength = false;
        boolean foundMinLength = false;

        // local errors vector
        Vector errors = new Vector();

        // give the super class a chance to error check the values
        super.setFacets(facets, locale);

        // cursor to document
        IDataCursor ic = facets.getCursor();

        // get the length
        String data = IDataUtil.getString(ic, "length");

        // convert the value to an integer
        try {
            if (data != null) {
                length = Integer.parseInt(data);
                // -1 means "no fixed length" and is accepted silently. Only values below -1 are
                // errors.
                if (length > -1) {
                    foundLength = true;
                    }
                else if (length < -1) {
                    // invalid length. must be an integer > -1)
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_LENGTH, ""));
                }
            }
        }
        catch (NumberFormatException e) {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_LENGTH, ""));
        }

        // get the min length
        data = IDataUtil.getString(ic, "minLength");

        // converted to integer and saved in local var
        try {
            if (data != null) {
                minLength = Integer.parseInt(data);
                // As with length and maxLength, -1 means unset and only values below -1 are
                // errors.
                if (minLength > -1) {
                    foundMinLength = true;
                    }
                else if (minLength < -1) {
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
                }
            }
        }
        catch (NumberFormatException e) {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
        }

        // get the maxLength
        data = IDataUtil.getString(ic, "maxLength");

        // converted to integer value and saved in local var
        try {
            if (data != null) {
                maxLength = Integer.parseInt(data);
                if (maxLength > -1) {
                    foundMaxLength = true;
                    }
                else if (maxLength < -1) {
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
                }
            }
        }
        catch (NumberFormatException e) {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
        }

        // check that fixed and variable facets were not set to non-default values simultaneously
        if ((foundLength) && ((foundMinLength) || (foundMaxLength))) {
            // log error
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_BOTH_FIX_AND_VAR, ""));
        }

        // check that minLength is not greater than maxLength
        if (foundMaxLength && (maxLength < minLength)) {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.MAXLENGTH_LESS_THAN_MIN, ""));
        }

        // get white space
        // method returns null if value not defined.
        String whiteSpace = IDataUtil.getString(ic, "whiteSpace");
        // A missing whiteSpace becomes "none". validate does not recognise "none", so the value is
        // left as is. setFromData and setValues store null instead.
        if (whiteSpace == null) {
            whiteSpace = "none";
        } // if (whiteSpace)

        // get enum.
        String[] enumeration = (String[]) IDataUtil.get(ic, "enumeration");
        String[] strPatterns = (String[])IDataUtil.get(ic,"pattern");
        ic.destroy();

        if (strPatterns!=null) {
          patterns = new Pattern[strPatterns.length];
          for(int i=0;i<strPatterns.length;++i) {
              // An empty pattern string leaves a null slot in the patterns array.
              if (strPatterns[i].length()>0) {
                  try {
                      // The compiler is shared through Datatype, so compilation holds its lock. A
                      // malformed pattern is collected as an error instead of ending the method.
                      synchronized(Datatype._compiler) {patterns[i]=_compiler.compile(strPatterns[i]);}
                      }
                  catch (MalformedPatternException e) {
                             errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_REGEX, "", strPatterns[i]));
                      }
                  }
              }
          }



        // check enums
        if (enumeration != null) {

            int len = enumeration.length;
            for (int i = 0; i < len; i++) {

                // get the enumeration
                String s = enumeration[i];

                int enumlength = s.length();

                // Enumeration values are checked against the lengths parsed above, not against the
                // current fields, so old and new facets are never mixed.
                if (length > -1) {
                    // if it's fixed then the length of the enumeration value must equal the fixed length
                    if (enumlength != length) {
                        // log error
                        errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_NOT_EQUAL_LENGTH, "", s));
                    }
                } // if fixed
                else {
                    // the enum value must be >= minimum length
                    if (enumlength < minLength) {
                        // log error
                        errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_SHORTER_THAN_LENGTH, "", s));
                    }
                    // if maxLength has been defined, the length of the enumeration value must be less than or equal to the maxLength
                    if ((maxLength > -1) && (enumlength > maxLength)) {
                        // log error
                        errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_LONGER_THAN_LENGTH, "", s));
                    }
                } // variable length
                // now try to match the enumerated item with each regex pattern in the patterns array
                if (!checkEnumPattern(s,patterns)) {
                    // log error
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.ENUM_NOT_MATCH_PATTERN, "", s));
                }
            }
        }

        // set the new values if no error occured.
        if (errors.size() == 0) {
            _length = length;
            _minLength = minLength;
            _maxLength = maxLength;
            _whiteSpace = whiteSpace;
            _enumeration = enumeration;
            _strPatterns = strPatterns;
            _patterns = patterns;
        }
        // throw exception
        else {
            // All collected messages are reported together, localized with the caller's locale.
            throwNSException(errors, locale);
        }

    } // setFacets


    /**
     * Configures the value(s) represent represent the essential
     * value for this Object. This is the internal list of values used
     * by the Object as distinct from the values used by the GUI.
     *
     * @param val IData object representing resources used to
     * configure the simple type.
     */
    public void setFromData(IData val)
    {

        // if we have old style facets, we need to convert them to
        // the name value atoms.
        IDataCursor ic = val.getCursor();

        // Any one legacy key triggers migrate, which rewrites this same document in place before
        // super.setFromData reads it, so the reads below see the current names. The old keys are
        // not removed.
        if (ic.first("enum") || ic.first("max_length") || ic.first("min_length") || ic.first("pattern")) {
            migrate(val);
        }

        // get super class first to do bulk of value extraction
        super.setFromData(val);

        // enum array
        _enumeration = (String[]) IDataUtil.get(ic, "enumeration");

        // length
        _length = IDataUtil.getInt(ic, "length", -1);

        // min
        _minLength = IDataUtil.getInt(ic, "minLength", -1);

        // max
        _maxLength = IDataUtil.getInt(ic, "maxLength", -1);

        // white space
        _whiteSpace = IDataUtil.getString(ic, "whiteSpace");

        // close the cursor
        ic.destroy();

    } // setFromData


    /**
     * Set the max length.
     */
    public void setMaxLength(int i)
    {
        // This is unchecked: no range check and no check against minLength or a fixed length,
        // unlike setFacets.
        _maxLength = i;
    } // setMaxLength


    /**
     * Set the min length.
     */
    public void setMinLength(int i)
    {
        // This is unchecked in the same way as setMaxLength.
        _minLength = i;
    } // setMinLength


    /**
     * Configures this object using a set of values and information which combine to define the Object.
     * This method is NOT checked. If constraints are invalid or the values represent an unsupported set,
     * this method silently ignores these problems. The method is used to load an Object from storage.
     * Use the method setFacets to change the facet definitions using a setting method which is checked against
     * the known constraints.
     *
     * @param val Values object containing the resources to extract.
     */
    public void setValues(Values val)
    {
        // Legacy keys are detected the same way as in setFromData and converted before
        // super.setValues reads the document.
        if (val.get("enum") != null || val.get("max_length") != null || val.get("min_length") != null || val.get("pattern") != null) {
            // migrate existing data document to current format.
            migrate(val);
        }


        // super class has first dibs
        super.setValues(val);


        // This is unchecked loading: missing lengths default to -1, and no combination is
        // validated.
        _enumeration = (String[]) val.get("enumeration");

        _length = val.getInt("length", -1);

        _minLength = val.getInt("minLength", -1);

        _maxLength = val.getInt("maxLength", -1);

        // get the whitespace value
        _whiteSpace = val.getString("whiteSpace");

    } // setValues


    /**
     * Sets the whitespace facet.
     *
     * @param wsType  Value of white space facet.
     */
    public void setWhiteSpace(String wsType)
    {
        _whiteSpace = wsType;
    } // setWhiteSpace


    /**
     * Validates the String s in a workspace (which will contain an error log).
     * This method is intended to be a simple and precise validation of a String
     * given an instance of this type.
     *
     * @param s the String value to validate.
     * @param context the ValidationWorkspace in which to record any errors.
     *
     * @return a boolean where true indicates valid, that is no errors were created
     * and false indicates at least one error was recorded in the workspace.
     */
    public boolean validate(String s, Object context)
    {

        // lookup the whitespace facet type: 1 = preserve, 2 = replace, 3 = collapse
        int wsType = -1;
        if (_whiteSpace != null) {
            if (_whiteSpace.equals("replace")) {
                wsType = 2;
            }
            else if (_whiteSpace.equals("collapse")) {
                wsType = 3;
            }
            else if (_whiteSpace.equals("preserve")) {
                wsType = 1;
            }
        }

        // handle whitespace
        if (wsType != -1) {
            // Whitespace is normalised before any other check, so length, enumeration and pattern
            // all see the normalised value. Null, "none" or any unrecognised value leaves s
            // untouched.
            s = Datatype.handleWhiteSpace(s, wsType);
        }

        boolean valid = true;
        // A failure in the super class check ends validation here, and the string facets are not
        // checked.
        valid = super.validate(s, context);

        if (!valid) {
            return false;
        }

        // A context that is not a ValidationWorkspace fails with ClassCastException at this cast.
        ValidationWorkspace workspace = (ValidationWorkspace) context;
        // Without a workspace no error can be recorded, so the value is reported invalid even
        // though super passed.
        if (workspace == null) {
            return false;
        }

        // check enum is defined first so we can skip the rest if value matches one of the
        // enumerated values.
        if (_enumeration != null) {

            // An exact, case-sensitive match with any enumeration value accepts the string at once
            // and skips the length and pattern checks. An empty enumeration array rejects every
            // value.
            for (int i = 0; i < _enumeration.length; i++) {

                // if it is one of the enum values, we know it's valid
                if (s != null && s.equals(_enumeration[i])) {
                    return valid;
                }
            }
            // if we get out of the loop without match, then it is invalid so log error.
            valid = false;
            workspace.addError(ERR001, new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
            return valid;
        }

        // default is character length of string
        int length = -1;

        // get length of the value
        if (s != null) {
            // A null value keeps length -1. It then fails a fixed length or a minLength of 0 or
            // more, but passes maxLength.
            length = s.length();
        }

        // if it's fixed then the length of the value must equal the fixed length
        if (_length > -1) {
            if (_length != length) {
                // log error
                valid = false;
                workspace.addError(ERR005, new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NOT_EQUAL_LENGTH, ""));
            }
        } // if fixed
        else {
            // the length cannot be less than the min length (if defined)
            if ((_minLength > -1) && (length < _minLength)) {
                valid = false;
                workspace.addError(ERR002, new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.SHORTER_THAN_LENGTH, ""));
            }
            // if there was a minLength error, we must terminate
            if (workspace.isCompleted()) {
                return valid;
            }
            // if maxLength has been defined, the length of the value must be <= the maxLength
            if ((_maxLength > -1) && (length > _maxLength)) {
                valid = false;
                workspace.addError(ERR003, new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.LONGER_THAN_LENGTH, ""));
            }
        } // variable length
        // if there was a maxLength error, we must terminate
        if (workspace.isCompleted()) {
            return valid;
        }
        // Now compare the string to the pattern
        if (!checkPattern(s,workspace)) {
            valid = false;
        }

        return valid;

    } // validate


} // WmString
