/*
 * Defines a time-of-day schema datatype whose values are strings like hh:mm:ss with an optional
 * +hh:mm or -hh:mm suffix, which convertTimeToSeconds turns into a count of seconds. setFacets
 * checks the bound facets (minInclusive, minExclusive, maxInclusive, maxExclusive), the
 * enumeration and the patterns, then stores each bound both as its string and as a seconds value.
 * setFromData and setValues restore the same state from serialized forms. validate checks a value
 * against the enumeration, or else against the numeric bounds and the patterns, and records
 * failures in a ValidationWorkspace, while getAsData, getFacets and getValues export the facets
 * merged with the base type's.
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

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

public class WmTime extends Datatype implements Errors, ValuesCodable {

   
    /**
     * Allowed values as given; validate matches a value against them by exact string comparison,
     * so equal times written differently do not match.
     */
    String[] _enum;
    /**
     * Fixed facets: setFacets rejects any other duration or period value, and these fields are
     * assigned only here and in the constructor.
     */
    String _duration = "P0Y";
    String _period = "PT24H";    
    String _minInclusive;
    String _minExclusive;
    String _maxInclusive;
    String _maxExclusive;
    /**
     * Facet metadata record shared by all instances, built once on first use by getFacetsMetadata
     * under a lock on the class.
     */
    private static NSRecord _nsRecord = null;

   

    public WmTime() {

        _duration = "P0Y";
        _period = "PT24H";
        

    }

    /**
     * Parses a time string into seconds and throws NSException on any format or range failure. The
     * layout is fixed by position: colons at indices 2 and 5, hours at 0..1, minutes at 3..4 and
     * seconds at 6..7, so each field needs exactly two digits.
     */
    static final double convertTimeToSeconds(String time) throws NSException {
        String originS = time;
        int hour = -1;
        int min = -1;
        int addhour = -1;
        int addmin = -1;
        boolean negative = false;
        //1. check that there are only numeric chars, signs or :
        for (int i=0; i < time.length(); i++) {
           char c = time.charAt(i);
           if (!((c >= '0' && c <= '9') || c == '-' || c=='+' || c == ':')) {
               throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_CHAR,"");
           }
        }
        //2. there are only two : between numeric in the right format
        int firstCol = time.indexOf(':');
        int secondCol = -1;
        // The first colon must be at index 2 and the second three places later, as in "13:20:00";
        // "1:20:00" fails here.
        if(firstCol != 2) {
                    //Invalid format
                    //throw ns exception
                    throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FORMAT,"");        
        }    
        else {
            
             secondCol = time.indexOf(':',firstCol+1); 
             if (secondCol != firstCol+3) {
                 //Invalid format
                //throw ns exception     
                throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FORMAT,"");
             }
        
        }
        try {
        hour = Integer.parseInt(time.substring(0,firstCol));
        }
        catch (NumberFormatException e) {
          //Invalid Time
          //throw ns exception
          throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,"");
        }
        // Hour 24 passes, as do minute 60 and second 60 below, because each upper check is a
        // strict greater-than.
        if (hour < 0 || hour > 24) {
          //out of range
          //throw ns exception
          throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FORMAT,"");
        }
        try {
            min = Integer.parseInt(time.substring(firstCol+1,secondCol));
        }
        catch (NumberFormatException e) {
          //Invalid Time
          //throw ns exception
          throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,"");
        }
        if (min < 0 || min > 60) {
          //out of range
          //throw ns exception
          throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FORMAT,"");
        }
        double seconds;
        try {
          // Only the two characters after the second colon are read as seconds; a string shorter
          // than eight characters throws IndexOutOfBoundsException, which is turned into
          // INVALID_FORMAT below.
          Double second = new Double(time.substring(secondCol+1,secondCol+3));
          seconds = second.doubleValue();
          if (seconds <0 || seconds > 60) {
            //out of range
            //allow for leap seconds
            throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FORMAT,"");
          } 
        }
        catch (NumberFormatException e) {
          //Invalid Time
         //throw ns exception
         throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,"");
        }
        catch (IndexOutOfBoundsException e) {
          throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_FORMAT,"");
        }
        // Example: "13:20:00-05:00" gives 13*3600 + 20*60 + 0 = 48000 at this point.
        seconds = hour*3600 + min*60 + seconds;
        // The offset is located by the first '-' or '+' anywhere in the string; its hours are the
        // two characters after the sign and its minutes are everything from three characters past
        // them, skipping the colon.
        int indexMinus = time.indexOf('-');
        int indexPlus = time.indexOf('+');
        // A minus offset is subtracted: for "13:20:00-05:00", addhour 5 and addmin 0 give 48000 -
        // 18000 = 30000.
        if (indexMinus != -1) {
             try {
                 addhour = Integer.parseInt(time.substring(indexMinus+1,indexMinus+3));
             }
             catch (NumberFormatException e) {
                  throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,"");
             }
             try {
                  addmin = Integer.parseInt(time.substring(indexMinus+4));
                  seconds = seconds - (addhour*3600 + addmin * 60);
             }
             catch (NumberFormatException e) {
                 //Invalid Time
                 //throw ns exception
                 throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,"");
             }
        }
        // A plus offset is added, so "01:00:00+02:30" gives 3600 + 9000 = 12600; if both signs
        // occur, both offsets are applied.
        if (indexPlus != -1) {
            try {
                addhour = Integer.parseInt(time.substring(indexPlus+1,indexPlus+3));
            }
            catch (NumberFormatException e) {
                  throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,"");
            }
            try {
                 addmin = Integer.parseInt(time.substring(indexPlus+4));
                 seconds = seconds + (addhour*3600 + addmin* 60);
            }
            catch (NumberFormatException e) {
                 //Invalid Time
                 //throw ns exception
                 throw new NSException(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,"");
            }
      }
      return seconds;
    }
    

    /**
     * Compares two times by their seconds values, so "13:20:00-05:00" and "08:20:00" are equal
     * (both 30000). Returns false, without throwing, when either is null or either fails to parse.
     */
    public boolean equals(final String time1, final String time2) {
        
        if (time1 != null && time2 != null) {
            try {
                double b1 = convertTimeToSeconds(time1);
                double b2 = convertTimeToSeconds(time2);
                if (b1 == b2) {
                    return true;
                } else {
                    return false;
                }
            } catch (NSException e) {

                return false;
            }
        }
        return false;
    }

    /**
     * Returns the type specific facets of this type.
     */
    public IData getAsData() {
        // This type's facets are merged into the IData built by the base type, so the returned
        // object carries both the inherited entries and these keys.
        Object[][] o = { { "enumeration", _enum },
                         { "duration", _duration }, { "period", _period },
                         { "minInclusive", _minInclusive },
                         { "minExclusive", _minExclusive },
                         { "maxInclusive", _maxInclusive },
                         { "maxExclusive", _maxExclusive }
                         };
        IData val = super.getAsData();
        IDataUtil.merge(IDataFactory.create(o), val);
        return val;
    }

    /**
     * Returns the enumeration of this type.
     */
    public String[] getEnumeration() {
        return _enum;
    }

    /**
     * Returns the type specific and general facets of this type.
     */
    public IData getFacets() {
        // Same keys as getAsData, but merged into the base type's facet data rather than into its
        // full data.
        Object[][] o = { { "enumeration", _enum },
        { "duration", _duration }, { "period", _period },
        { "minInclusive", _minInclusive },
        { "minExclusive", _minExclusive },
        { "maxInclusive", _maxInclusive },
        { "maxExclusive", _maxExclusive }
         };
        IData val = super.getFacets();
        IDataUtil.merge(IDataFactory.create(o), val);
        return val;
    }

    public NSRecord getFacetsMetadata() {
        // The class lock makes the lazy build happen once across threads. The record also lists
        // pattern, which setFacets stores in _strPatterns and _patterns rather than in a field of
        // its own.
        synchronized (WmTime.class) {
        if (_nsRecord == null) {
            _nsRecord = new NSRecord(null);
            NSField nsf = null;
            nsf = new NSField(null, "enumeration", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);
            nsf = new NSField(null, "duration", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
            nsf = new NSField(null, "period", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
            nsf = new NSField(null, "minInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
            nsf = new NSField(null, "minExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
            nsf = new NSField(null, "maxInclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
            nsf = new NSField(null, "maxExclusive", NSField.FIELD_STRING, NSField.DIM_SCALAR);
            _nsRecord.addField(nsf);
            nsf = new NSField(null, "pattern", NSField.FIELD_STRING, NSField.DIM_ARRAY);
            _nsRecord.addField(nsf);
        }
        }
        return _nsRecord;
    }

    public String getMaxExclusive() {
        return _maxExclusive;
    }

    public String getMaxInclusive() {
        return _maxInclusive;
    }

    public String getMinExclusive() {
        return _minExclusive;
    }

    public String getMinInclusive() {
        return _minInclusive;

    }

    /**
     * Returns a Values object representing this type.
     */
    public Values getValues() {
        Object[][] o = { { "enumeration", _enum },
                         { "duration", _duration }, { "period", _period },
                         { "minInclusive", _minInclusive },
                         { "minExclusive", _minExclusive },
                         { "maxInclusive", _maxInclusive },
                         { "maxExclusive", _maxExclusive }
                         };
        // The type facets are copied into the Values produced by the base type, and that result is
        // returned.
        return super.getValues().copyFrom(new Values(o));
    }

   

    /**
     * Demonstration entry point: it sets a lower inclusive bound of 30000 seconds
     * ("13:20:00-05:00") and an upper inclusive bound of 72745 ("20:12:25"), which pass the order
     * check; any NSException is printed.
     */
    public static void main(String[] args) {
       
        WmTime wt = new WmTime();
        
        Object[][] o = { 
                           { "minInclusive", "13:20:00-05:00" }, 
                           { "minExclusive", null }, { "maxInclusive", "20:12:25" },
                           { "maxExclusive", null }
                         };
        Values val = new Values(o);
        try {
            wt.setFacets(val);
        
        } catch (NSException e) {
            e.printStackTrace();
        }

    }

    // Sets the current enumeration of the type definition.
    public void setEnumeration(String[] sa) {
        
        // The array is stored as given, not copied, and no time is checked here, unlike on the
        // enumeration path in setFacets.
        _enum = sa;
    }

    /**
     * Checks a complete set of facets and commits them only if no error was found. Errors are
     * collected in a Vector rather than thrown at once, so the single NSException from
     * throwNSException reports every problem; the base type's facets are set first by
     * super.setFacets.
     */
    public void setFacets(final IData facets, Locale locale) throws NSException {
        
        // A bound that is absent keeps its starting value here, and that value is what gets stored
        // in the matching numeric field on commit.
        double maxInclusive = Double.MAX_VALUE;
        double maxExclusive = Double.MAX_VALUE;
        double minInclusive = Double.MIN_VALUE;
        double minExclusive = Double.MIN_VALUE;
        double value = Double.MIN_VALUE;
        String[] strPatterns;
        Pattern[] patterns = null;
        boolean foundMinI = false;        
        boolean foundMaxI = false;
        boolean foundMinE = false;
        boolean foundMaxE = false;
        Vector errors = new Vector();

        super.setFacets(facets, locale);


        IDataCursor ic = facets.getCursor();
        String duration = IDataUtil.getString(ic,"duration");
        // duration and period may be supplied only with their fixed values.
        if (duration != null && !duration.equals("P0Y"))
             errors.addElement("duration value is fixed, you can't modify it ");
        String period = IDataUtil.getString(ic,"period");
        if (period != null && !period.equals("PT24H"))
            errors.addElement("period value is fixed, you can't modify it ");
        String minI = IDataUtil.getString(ic, "minInclusive");
        String minE = IDataUtil.getString(ic, "minExclusive");
        String maxI = IDataUtil.getString(ic, "maxInclusive");
        String maxE = IDataUtil.getString(ic, "maxExclusive");
        
        // When minInclusive is present, minExclusive is never converted and foundMinE stays false,
        // so the order and enumeration checks below use only minInclusive, while supplying both is
        // reported as an error.
        if (minI != null) {
            foundMinI = true;
            try {
                minInclusive = convertTimeToSeconds(minI);
            } catch (NSException e) {                
                errors.addElement(e);
            }            
            if (minE != null) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE,""));
            }
        }
        else {
            try {
                if (minE != null) {
                    foundMinE = true;
                    minExclusive = convertTimeToSeconds(minE);
                }
            } catch (NSException e) {
                errors.addElement(e);
            }
        }
        
        // Same rule for the upper bounds: maxInclusive takes precedence, and supplying both is an
        // error.
        if (maxI != null) {
            foundMaxI = true;
            try {
                maxInclusive = convertTimeToSeconds(maxI);
            } catch (NSException e) {
                errors.addElement(e);
            }
            if (maxE != null) {
                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE,""));
            }
        }
        else {
            try {
                if (maxE != null) {
                    foundMaxE = true;
                    maxExclusive = convertTimeToSeconds(maxE);
            
                }
            } 
            catch (NSException e) {
               errors.addElement(e);
            }
        }        
      
        // Two inclusive bounds may be equal. Any pairing that involves an exclusive bound
        // requires the maximum to be strictly greater.
        if (foundMaxI) {
            if (foundMinI) {
                if (maxInclusive < minInclusive) {
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.MAXI_LESS_THAN_MINI,""));
                }
            } else {
                if (foundMinE) {
                    // Example: minExclusive 30000 with maxInclusive 30000 fails, since no time is
                    // both strictly above 30000 and at most 30000.
                    if (maxInclusive <= minExclusive) {
                        errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.MAXI_LESS_THAN_MINE,""));
                    }
                }
            }
                
        } else {
            if (foundMaxE) {
                if (foundMinI) {
                    if (maxExclusive <= minInclusive) {
                        errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.MAXE_LESS_THAN_MINI,""));
                    }
                } else {
                    if (foundMinE) {
                        if (maxExclusive <= minExclusive) {
                            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.MAXE_LESS_THAN_MINE,""));
                        }
                    }
                }
                    
            }
        }
         
        
        // Both arrays are read from the cursor before it is destroyed further down.
        String[] enumValues = (String[]) IDataUtil.get(ic, "enumeration");
        strPatterns = (String[]) IDataUtil.get(ic, "pattern");
        
        if (strPatterns != null) {
            patterns = new Pattern[strPatterns.length];
            for (int i = 0; i < strPatterns.length; i++) {
                // Empty pattern strings are skipped and leave a null slot at that index;
                // compilation holds the lock on _compiler because that compiler object is shared.
                if (strPatterns[i].length() > 0) {
                    try {
                        synchronized (_compiler) {
                            patterns[i] = _compiler.compile(strPatterns[i]);
                        }
                    } catch (MalformedPatternException e) {
                        errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_REGEX,"",strPatterns[i]));
                    }
                }
            }            
        }
        
        if (enumValues != null) {
            for (int i = 0; i < enumValues.length; i++) {
                String enumerationItem = enumValues[i];
                
                try {
                    value = convertTimeToSeconds(enumerationItem);
                }
                catch (NSException e) {                   
                   errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM,"",enumerationItem));                   
                }
                // Both bounds of a pair are checked here; a single lower or upper bound is checked
                // after the pairs.
                if (foundMaxI) {
                    if (foundMinI) {
                        // With the bounds from main, 30000 to 72745, an item "21:00:00" (75600) is
                        // reported as out of range.
                        if (value < minInclusive || value > maxInclusive) {
                            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
                        }
                    } else {
                        if (foundMinE) {
                            if (value <= minExclusive || value > maxInclusive) {
                                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
                            }
                        }
                    }
                      
                    
                } else {
                    if (foundMaxE) {
                        if (foundMinI) {
                            if (value < minInclusive || value >= maxExclusive) {
                                errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
                            }
                        } else {
                            if (foundMinE) {
                                if (value <= minExclusive || value >= maxExclusive) {
                                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
                                }
                            }
                        }
                    }
                }
                // Single-bound case: only an upper bound or only a lower bound is set, checked
                // with the same inclusive or exclusive comparison as in the pairs.
                if ((!foundMinI && !foundMinE && ((foundMaxI && value > maxInclusive) || (foundMaxE && value >= maxExclusive)))
                        || (!foundMaxI && !foundMaxE && ((foundMinI && value < minInclusive) || (foundMinE && value <= minExclusive)))) {
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,"",enumerationItem));
                }
                // checkEnumPattern receives the compiled patterns, or null when no pattern facet
                // was given.
                if (!checkEnumPattern(enumerationItem, patterns)) {
                    errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN,"",enumerationItem));
                }
              
                enumValues[i] = enumerationItem;
            }
        }
        
        ic.destroy();
        // All-or-nothing: the string bounds, their seconds values, the enumeration and the
        // patterns are replaced together, so a rejected call leaves these fields as they were.
        if (errors.size() == 0) {
            _minInclusive = minI;
        _minExclusive = minE;
        _maxInclusive = maxI;
        _maxExclusive = maxE;
            
            _lmaxInclusive = maxInclusive;
            _lmaxExclusive = maxExclusive;
            _lminInclusive = minInclusive;
            _lminExclusive = minExclusive;
            _enum = enumValues;
            _strPatterns = strPatterns;
            _patterns = patterns;
        } else {            
           throwNSException(errors,locale);
            
        }
    }

    // Restores this type from an IData representation.
    public void setFromData(IData val) {
        String s = null;

        // Bound strings are always overwritten, becoming null when missing, while the enumeration
        // is replaced only if present. Each present bound is then converted; an unparsable one
        // falls back to Double.MIN_VALUE for a lower bound or Double.MAX_VALUE for an upper one,
        // and a missing one keeps its earlier seconds value, which validate ignores because it
        // tests the string first.
        super.setFromData(val);

        String[] sa = null;
        IDataCursor ic = val.getCursor();
        sa = (String[]) IDataUtil.get(ic, "enumeration");
        if (sa != null)
            _enum = sa;
        _minInclusive = IDataUtil.getString(ic, "minInclusive");
        _minExclusive = IDataUtil.getString(ic, "minExclusive");
        _maxInclusive = IDataUtil.getString(ic, "maxInclusive");
        _maxExclusive = IDataUtil.getString(ic, "maxExclusive");
        // The cursor is released before conversion; the steps below read only the fields.
        ic.destroy();
        
        if (_minInclusive != null) {
            try {
                _lminInclusive = convertTimeToSeconds(_minInclusive);
            } catch (Exception e) {
                _lminInclusive = Double.MIN_VALUE;
            }           
        }
        
        if (_minExclusive != null) {
            try {
                _lminExclusive = convertTimeToSeconds(_minExclusive);
            } catch (Exception e) {
                _lminExclusive = Double.MIN_VALUE;
            }
           
        }
        
        if (_maxInclusive != null) {
            try {
                _lmaxInclusive = convertTimeToSeconds(_maxInclusive);
            } catch (Exception e) {
                _lmaxInclusive = Double.MAX_VALUE;
            }
            
        }
         
        if (_maxExclusive != null) {
            try {
                _lmaxExclusive = convertTimeToSeconds(_maxExclusive);
            } catch (Exception e) {
                _lmaxExclusive = Double.MAX_VALUE;
            }
           
        }
    }

    /**
     * This setter and the three string setters below change only the string bound; validate
     * compares against the matching _l field, which stays as it was unless the matching setl
     * method is also called.
     */
    public void setMaxExclusive(String maxExclusive) {
        _maxExclusive = maxExclusive;
    }

    public void setMaxInclusive(String maxInclusive) {
        _maxInclusive = maxInclusive;
    }

    public void setMinExclusive(String minExclusive) {
        
        _minExclusive = minExclusive;
    }

    public void setMinInclusive(String minInclusive) {
       
        _minInclusive = minInclusive;

    }

    /**
     * Sets this type's facets from a Values object that represents this type.
     */
    public void setValues(Values val) {
        String s = null;

        // Same restoration as setFromData, reading from a Values map instead of an IData cursor.
        super.setValues(val);

        String[] sa = null;
        sa = (String[]) val.get("enumeration");
        if (sa != null)
            _enum = sa;
        _minInclusive = val.getString("minInclusive");
        _minExclusive = val.getString("minExclusive");
        _maxInclusive = val.getString("maxInclusive");
        _maxExclusive = val.getString("maxExclusive");
        
        if (_minInclusive != null) {
            try {
                _lminInclusive = convertTimeToSeconds(_minInclusive);
            } catch (Exception e) {
                _lminInclusive = Double.MIN_VALUE;
            }           
        }
        
        if (_minExclusive != null) {
            try {
                _lminExclusive = convertTimeToSeconds(_minExclusive);
            } catch (Exception e) {
                _lminExclusive = Double.MIN_VALUE;
            }
           
        }
        
        if (_maxInclusive != null) {
            try {
                _lmaxInclusive = convertTimeToSeconds(_maxInclusive);
            } catch (Exception e) {
                _lmaxInclusive = Double.MAX_VALUE;
            }
            
        }
         
        if (_maxExclusive != null) {
            try {
                _lmaxExclusive = convertTimeToSeconds(_maxExclusive);
            } catch (Exception e) {
                _lmaxExclusive = Double.MAX_VALUE;
            }
           
        }
    }

    /**
     * Bounds in seconds as produced by convertTimeToSeconds. validate compares against one of
     * these only when the matching string field is non-null; each starts at 0.0 until setFacets,
     * setFromData, setValues or a setl method assigns it.
     */
    double _lmaxInclusive;
    double _lmaxExclusive;
    double _lminInclusive;
    double _lminExclusive;

    public double getlMaxExclusive() {
        return _lmaxExclusive;
    }

    public double getlMaxInclusive() {
        return _lmaxInclusive;
    }

    public double getlMinExclusive() {
        return _lminExclusive;
    }

    public double getlMinInclusive() {
        return _lminInclusive;
    }

    /**
     * These setters change only the numeric bound; validate uses it only while the matching string
     * bound is non-null.
     */
    public void setlMaxExclusive(double lmaxExclusive) {
        _lmaxExclusive = lmaxExclusive;
    }

    public void setlMaxInclusive(double lmaxInclusive) {
        _lmaxInclusive = lmaxInclusive;
    }

    public void setlMinExclusive(double lminExclusive) {
        _lminExclusive = lminExclusive;
    }

    public void setlMinInclusive(double lminInclusive) {
        _lminInclusive = lminInclusive;
    }

    /**
     * Validates the given string representation of the content against this
     * type definition.
     */
    public boolean validate(String value, Object context) {
        // The value goes through handleWhiteSpace before any check, so the enumeration match and
        // the time parse both see the handled text.
        value = handleWhiteSpace(value, 3);
        boolean valid = true;
        valid = super.validate(value, context);
        if (!valid)
            return false;
        // A null context fails validation without any error being recorded.
        ValidationWorkspace workspace = (ValidationWorkspace) context;
        if (workspace == null)
            return false;
        // An enumeration decides alone: an exact string match returns at once with no bound or
        // pattern check, and no match records DT-Time001.
        if (_enum != null) {
            for (int i = 0; i < _enum.length; i++) {
                if (value.equals(_enum[i]))
                    return valid;
            }
            valid = false;
            workspace
                    .addError("DT-Time001",
                              new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.NO_MATCH_CHOICE,""));
            return valid;
        }
        // check the bounds facets
        double timeSeconds;
        // A value that cannot be parsed records DT-Time004 and returns before any bound check.
        try {
                timeSeconds = convertTimeToSeconds(value);
        } catch (Exception e) {
                //form error
                valid = false;
                workspace
                        .addError("DT-Time004",
                                  new LocalizedMessage(DatatypeMessageBundle.class, DatatypeMessageBundle.INVALID_VALUE,""));
                return valid;
        }                 
            
        // Order is lower inclusive, lower exclusive, upper inclusive, upper exclusive, then
        // pattern, and each step after the first runs only while the workspace is not completed.
        // With bounds 30000 to 72745, "21:00:00" is 75600 and fails the upper inclusive check with
        // DT-Time003.
        if (_minInclusive != null) {
                if (timeSeconds < _lminInclusive) {
                    workspace
                    .addError("DT-Time002",
                              new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.LESS_THAN_MIN,""));
                    valid = false;
                } 
                
            }
            if ((!workspace.isCompleted())) {
                 if (_minExclusive != null) {
                     if (timeSeconds <= _lminExclusive) {
                         workspace
                         .addError("DT-Time002",
                                 new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.LESS_THAN_MIN,""));
                         valid = false;
                     } 
                     
                 }
                 if ((!workspace.isCompleted())) {
                     if (_maxInclusive != null) {
                          if ( timeSeconds > _lmaxInclusive) {
                              workspace
                            .addError("DT-Time003",
                                      new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.GREATER_THAN_MAX,""));
                              valid = false;
                          } 
                          
                     }
                     if ((!workspace.isCompleted())) {
                          if (_maxExclusive != null) {
                                if (timeSeconds >= _lmaxExclusive) {
                                    workspace
                                    .addError("DT-Time003",
                                            new LocalizedMessage(DatatypeMessageBundle.class,DatatypeMessageBundle.GREATER_THAN_MAX,""));
                                    valid = false;
                                } 
                                
                         }
                      if ((!workspace.isCompleted())) {
                              // checkPattern receives the workspace; only valid is updated here.
                              if (!checkPattern(value, workspace)) {
                                  valid = false;
                              } 
                      }
                     }
                 }
                   
            }     
       
        
            // False if any check that ran failed, even when later checks were skipped.
            return valid;
    }

    
}
