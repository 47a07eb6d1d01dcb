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

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

/**
 * Datatype implementation for type wm-uriReference.
 */
public class WmUriReference extends Datatype implements Errors, ValuesCodable
{
  /**
   * A value of -1 marks each length facet as unset; validate applies a facet only when it is above
   * -1.
   */
  int _length = -1;
  int _minLength = -1;
  int _maxLength = -1;
  String[] _enum;
  /**
   * Built on the first call to getFacetsMetadata and then shared by every instance, because it is
   * static.
   */
  private static NSRecord _nsRecord = null;
  
  // ----------------------------------------------------------------------
  // Instance
  // ----------------------------------------------------------------------

  /**
   * Base constructor. Creates a wm-uriReference datatype with no length constraint.
   */
  public WmUriReference()
  { 
    super(); 
  }
  
  // ----------------------------------------------------------------------
  // ANYDATA TYPE
  // ----------------------------------------------------------------------
  
  /**
   * This method is used to determine equality of objects that this primitive datatype
   * represents. It does a String comparison based on the fixed value of the String.
   */
  public boolean equals(String lookup,String test)
  {
    // Null on either side, including both null, counts as not equal.
    if(lookup == null || test == null)
      return false;
    return(lookup.equals(test));
  }
  
  // ----------------------------------------------------------------------
  // ANY WM-URI TYPE
  // ----------------------------------------------------------------------
  /**
   * Returns this wm-uri objects description.
   * @return Data
   */
  public IData getAsData()
  {
    // Unset facets appear here as the string "-1", unlike getFacets, which leaves them null.
    Object[][] entries = new Object[][]
      {{"enumeration", _enum},
       {"length", Integer.toString(_length)},
       {"minLength", Integer.toString(_minLength)},
       {"maxLength", Integer.toString(_maxLength)}};
    
    IData val = super.getAsData();
    IDataUtil.merge(IDataFactory.create(entries), val);

    return val;
  }
  
  /**
   * Retrieves the enumeration values of this wm-uri object.
   * <p>
   * @return the enumerations of this wm-uri object.
   */
  public String[] getEnumeration()
  {
    return _enum;
  }

  /**
   * Retrieves all this wm-uri object's facets
   * in a Data. The facets'
   * names are the keys of the data, and their values are the values of the data keys.
   * Facets that are not set are given a null value. Note: all facet
   * values are strings.
   * <p>
   * @return the facets of this WmURI object merged into those of the base datatype
   */
  public IData getFacets()
  {
    // An unset facet (-1) maps to null, so only set facets carry a value; e.g. length 10 gives
    // "10" and an unset maxLength gives null.
    Object[][] entries = new Object[][]
      {{"enumeration", _enum},
       {"length", (_length > -1 ? Integer.toString(_length) : null)},
       {"minLength", (_minLength > -1 ? Integer.toString(_minLength) : null)},
       {"maxLength", (_maxLength > -1 ? Integer.toString(_maxLength) : null)}};

    IData val = super.getFacets();
    IDataUtil.merge(IDataFactory.create(entries), val);
    return val;  
  }
  
  /**
   * Retrieves an NSRecord which describes this WmURI object's facets.
   * The field names of this record are used as keys for the data that is sent into
   * setFacets. The record is built once and shared. <p>
   *
   * @return an NSRecord that describes the valid facet fields for this Datatype.
   *
   */
  public NSRecord getFacetsMetadata()
  {
    // Built lazily once; the record lists the facet names that setFacets reads.
    synchronized (WmUriReference.class)
    {
    if (_nsRecord == null)
    {
      final String[] tf = new String[] { "true", "false" };
      _nsRecord = new NSRecord(null);
      NSField nsf = new NSField(null,"enumeration",NSField.FIELD_STRING,NSField.DIM_ARRAY);
    _nsRecord.addField(nsf);
    nsf = new NSField(null,"length",NSField.FIELD_STRING,NSField.DIM_SCALAR);
    _nsRecord.addField(nsf);
    nsf = new NSField(null,"minLength",NSField.FIELD_STRING,NSField.DIM_SCALAR);
    _nsRecord.addField(nsf);
    nsf = new NSField(null,"maxLength",NSField.FIELD_STRING,NSField.DIM_SCALAR);
    _nsRecord.addField(nsf);
    nsf = new NSField(null,"pattern",NSField.FIELD_STRING,NSField.DIM_ARRAY);
    _nsRecord.addField(nsf);
    }
    }
    return _nsRecord;
  }
  
  /**
   * Gets the 'length' of this wm-uri object.
   * <p>
   * @return an int representing the fixed length of this wm-uri object. 
   */
  public int getLength()
  {
    return _length;
  }

  /**
   * Gets the  maximum length of this wm-uri object.
   * <p>
   * @return an int representing the preferred maximum length of this wm-uri object.
   */
  public int getMaxLength()
  {
    return _maxLength;
  }

  /**
   * Gets the minimum length of this wm-uri object.
   * <p>
   * @return an int representing the preferred minimum length of this wm-uri object.
   */
  public int getMinLength()
  {
    return _minLength;
  }

  /**
   * Returns this wm-uri objects description.
   * @return Values
   */
  public Values getValues()
  {
    // These entries are copied over the base datatype's values, so the keys here win on a clash.
    Object[][] entries = new Object[][]
      {{"enumeration", _enum},
       {"length", Integer.toString(_length)},
       {"minLength", Integer.toString(_minLength)},
       {"maxLength", Integer.toString(_maxLength)}};
    
    Values val = super.getValues();
    return val.copyFrom(new Values(entries));
  }

  /**
   * Gets the datatypes 'view'.
   * <p>
   * @return an Values object representing the current state of this datatype object.
   */
  public Values getView()
  {
    Object[][] entries = new Object[][]
      {{"enumeration", _enum},
       {"length", Integer.toString(_length)},
       {"minLength", Integer.toString(_minLength)},
       {"maxLength", Integer.toString(_maxLength)}};
      
    Values val = super.getView();
    return val.copyFrom(new Values(entries));
  }

  /**
   * Sets the enumeration constraining facet on this wm-uri object. An 
   * enumerated value indicates what values are valid for a specific
   * wm-uri. It can hold a list of values, which represent the various
   * string values any object that represent an instance of this wm-uri
   * should have.
   * <p>
   * @param e an array of String values that represent the enumerated values for this
   *                primitive wm-uriReference object.
   */
  public void setEnumeration(String[] e)
  {
    _enum = e;
  }

  /**
   * Using an IData input, set multiple facets together. Always overrides the
   * existing set of facets.  All facets not specified in the new set are
   * cleared.
   *
   * The IData must have a structure that follows that of the NSRecord defined
   * by getFacetsMetadata(). The individual values are checked first, then
   * they are checked together for inconsistencies. The facets are only
   * stored if no error was found.<p>
   *
   * @param data represents the set of facets to set
   * @param locale the locale used for the error messages
   *
   * @throws NSException if data describes the facets in a bad manner
   */
  public void setFacets(IData data, Locale locale) throws NSException
  {
    // Each facet stays at -1 (unset) unless its key is present and parses. If parseInt throws, the
    // variable keeps its -1.
    int length = -1;
    int maxLength = -1;
    int minLength = -1;
    String[] strPatterns;
    Pattern[] patterns = null;
    boolean foundLength = false, foundMaxLength = false, foundMinLength = false;
    Vector errors = new Vector();

    // Base facets are applied first; if that throws, none of the keys below are read.
    super.setFacets(data, locale);
    
    IDataCursor ic = data.getCursor();
    String d = IDataUtil.getString(ic, "length");

    try
    {
      if (d != null)
      {
        length = Integer.parseInt(d);
        // For length, "-1" is accepted as unset, and anything below -1 is an error.
        if (length > -1)
          foundLength = true;
        else if (length < -1)
          errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_LENGTH, ""));
      }
    }
    catch (NumberFormatException e)
    {
      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_LENGTH, ""));
    }

    d = IDataUtil.getString(ic, "minLength");

    try
    {
      if (d != null)
      {
        minLength = Integer.parseInt(d);
        // For minLength, "-1" is accepted as unset, and anything below -1 is an error.
        if (minLength > -1)
          foundMinLength = true;
        else if (minLength < -1)
          errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
      }
    }
    catch (NumberFormatException e)
    {
      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_MIN_LENGTH, ""));
    }

    d = IDataUtil.getString(ic, "maxLength");

    try
    {
      if (d != null)
      {
        maxLength = Integer.parseInt(d);
        // For maxLength, "-1" is accepted as unset, and anything below -1 is an error.
        if (maxLength > -1)
          foundMaxLength = true;
        else if (maxLength < -1)
          errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
      }
    }
    catch (NumberFormatException e)
    {
      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_MAX_LENGTH, ""));
    }

    // A fixed length cannot be combined with a minimum or maximum length.
    if (foundLength && (foundMinLength || foundMaxLength))
    {
      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.NOT_BOTH_FIX_AND_VAR, ""));
    }
    
    // Checked only when maxLength is given; e.g. minLength 5 with maxLength 3 is an error. An
    // unset minLength (-1) never triggers it.
    if (foundMaxLength && (maxLength < minLength))
    {
      errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.MAXLENGTH_LESS_THAN_MIN, ""));
    }
    
    String[] enumeration = (String[])IDataUtil.get(ic,"enumeration");
    strPatterns = (String[])IDataUtil.get(ic,"pattern");
    if (strPatterns != null)
    {
      patterns = new Pattern[strPatterns.length];
      for(int i = 0; i < strPatterns.length; i++)
      {
        // Empty pattern strings are skipped and leave a null slot in the patterns array.
        if (strPatterns[i].length() > 0)
        {
          try
          {
            // All compiles go through the one _compiler, locked so that concurrent callers do not
            // use it at once.
            synchronized (_compiler)
            {
              patterns[i] = _compiler.compile(strPatterns[i]);
            }
          }
          catch (MalformedPatternException e)
          {
            // A malformed pattern is reported with its text and leaves its slot null; the
            // remaining patterns are still compiled.
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_REGEX,"",strPatterns[i]));
          }
        }
      } 
    }
    
    // Enumeration values are checked against the new facets parsed above, not against the stored
    // ones.
    if (enumeration != null)
    {
      int len = enumeration.length;
      for (int i = 0; i < len; i++)
      {
        String s = enumeration[i];
        int enumlength = s.length();
        // A fixed length takes the place of the min/max checks, as in validate.
        if (length > -1)
        {
          if (enumlength != length)
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.ENUM_NOT_EQUAL_LENGTH, "",s));
        }
        else
        {
          // With minLength unset (-1), no value is ever too short.
          if (enumlength < minLength)
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.ENUM_SHORTER_THAN_LENGTH, "",s));
          if (maxLength > -1 && enumlength > maxLength)
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.ENUM_LONGER_THAN_LENGTH, "",s));
        }
        if (!checkEnumPattern(s, patterns))
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.ENUM_NOT_MATCH_PATTERN, "",s));
      }      
    }

    // Released before storing or throwing, so both paths free the cursor.
    ic.destroy();

    // All-or-nothing: the stored facets change only when every check passed. Otherwise the
    // previous facets stay and the collected errors are thrown together.
    if (errors.size() == 0)
    {
      _length = length;      
      _minLength = minLength;      
      _maxLength = maxLength;      
      _enum = enumeration;      
      _strPatterns = strPatterns;
      _patterns = patterns;
    }
    else
    {
      throwNSException(errors, locale);
    }
  }

  /**
   * Uses an IData object to set multiple aspects of this wm-uri object.
   * 
   * @param val a pre-initialized Data object that contains keys for various
   *             value-related aspects of this wm-uri object. Nothing is returned.
   *
   * Besides the keys handled by the base datatype, the following keys are
   * read by this wm-uri object:
   * <PRE>
   * enumeration # optional
   * length # optional
   * minLength # optional
   * maxLength # optional
   * </PRE>
   */
  
  public void setFromData(IData val)
  {
    super.setFromData(val);
    IDataCursor ic = val.getCursor();
    _enum = (String[])IDataUtil.get(ic,"enumeration"); 
    _length = IDataUtil.getInt(ic, "length", -1);
    // A missing minLength defaults to 0 here but to -1 in setFacets; validate treats both the
    // same, since no length is below 0.
    _minLength = IDataUtil.getInt(ic, "minLength", 0);
    _maxLength = IDataUtil.getInt(ic, "maxLength", -1);
    ic.destroy();
  }
  
  /**
   * Sets the 'length' with the preferred length representation of this wm-uri object.
   * <p>
   * @param i the preferred fixed length of this wm-uri object. A length value
   *          of -1 indicates that no length constraint should be imposed with respect to 
   *          validation.
   */
  public void setLength(int i)
  {
    _length = i;
  }

  /**
   * Sets the maximun length with the preferred length representation of this wm-uri object.
   * <p>
   * @param max the preferred maximum length of this wm-uri object.
   */
  public void setMaxLength(int max)
  {
    _maxLength = max;
  }

  /**
   * Sets the minimum length with the preferred length representation of this wm-uri object.
   * <p>
   * @param min the preferred minimum length of this wm-uri object.
   */
  public void setMinLength(int min)
  {
    _minLength = min;
  }

  /**
   * Uses an Values object to set multiple aspects of this wm-uri object.
   * 
   * @param val a pre-initialized Values object that contains keys for various
   *             value-related aspects of this wm-uri object.
   *
   * Besides the keys handled by the base datatype, the following keys are
   * read by this wm-uri object:
   * <PRE>
   * enumeration # optional
   * length # optional
   * minLength # optional
   * maxLength # optional
   * </PRE>
   */
  public void setValues(Values val)
  {
    super.setValues(val);
    _enum = (String[])val.get("enumeration"); 
    _length = val.getInt("length", -1);
    // Same defaults as setFromData: a missing minLength becomes 0, the others -1.
    _minLength = val.getInt("minLength", 0);
    _maxLength = val.getInt("maxLength", -1);
  }

  /**
   * wm-uri validation. String obj is assumed to be of this type, but it is not checked.
   * After the base datatype validation, this method checks the enumeration, the
   * length facets and the patterns of this wm-uri object, recording each failure
   * in the validation workspace.
   *
   * @param s a String representing the data that is to be considered a valid instance of
   *              this wm-uri type. Its white space is normalized before it is checked.
   * @param ws the ValidationWorkspace that is used to track the progress of validation.
   *           If it is null, then this method returns false.
   *
   * @return a boolean value indicating whether or not s is a valid instance of this
   *         wm-uriReference object. The checks stop early once the workspace
   *         reports that it is completed.
   */
  public boolean validate(String s,Object ws)
  {
    s = handleWhiteSpace(s, 3);
    boolean valid = true;
    int i;
    // Base validation runs first on the whitespace-handled string; its failure ends the check.
    valid = super.validate(s,ws);
    if (!valid)
      return false;

    ValidationWorkspace workspace = (ValidationWorkspace)ws;
    // Without a workspace there is nowhere to record errors, so even a value that passed the base
    // check is rejected.
    if (workspace == null)
      return false;

    // When an enumeration is set, it decides the result alone: a match returns true, a miss
    // returns false, and the length and pattern checks are skipped.
    if(_enum != null)
    {
      for(i=0;i<_enum.length;i++)
      {
        if(s != null && s.equals(_enum[i]))
          return valid;
      }
      valid = false;
      workspace.addError("DT-Uri001",
        new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.NO_MATCH_CHOICE,""));
      return valid;
    }
    // A null string gets length -1, so it fails any fixed length and any minLength above -1.
    int length = -1;
    if(s != null)
      length = s.length();
    if (_length > -1)
    {
      if (_length != length)
      {
        valid = false;
        workspace.addError("DT-Uri004",new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.NOT_EQUAL_LENGTH, ""));
      }
    }
    else
    {
      if (_minLength > -1 && length < _minLength)
      {
        valid = false;
        workspace.addError("DT-Uri002",new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.SHORTER_THAN_LENGTH, ""));        
      }

      // Stops before the maxLength check once the workspace says no more errors are wanted, so at
      // most the DT-Uri002 error is recorded.
      if (workspace.isCompleted())
        return valid;

      if (_maxLength > -1 && length > _maxLength)
      {
        valid = false;
        workspace.addError("DT-Uri003",new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.LONGER_THAN_LENGTH, ""));        
      }
    }

    if(workspace.isCompleted())
      return valid;

    // Patterns are checked last and only if the workspace has not completed; checkPattern records
    // its own errors.
    if (!checkPattern(s,workspace))
    {
      valid = false;
    }
    return valid;
  }
}
