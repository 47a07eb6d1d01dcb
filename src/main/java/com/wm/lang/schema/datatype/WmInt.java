/*
 * Implements an integer simple datatype that holds schema-style facets and checks lexical values
 * against them. The facets are an optional list of allowed values, an inclusive or exclusive lower
 * and upper bound, and patterns. setFacets parses and cross-checks a facet IData and copies its
 * results into the fields only when it collected no error. getFacets, getAsData, getValues and
 * getView write the same fields back out as strings, and setFromData and setValues read them back
 * in. Each bound is paired with a found flag that both the serializers and validate consult, so a
 * bound value whose flag is false is ignored.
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
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Locale;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;

public class WmInt extends Datatype implements Errors, ValuesCodable 
{
   /**
    * Declared here but not read anywhere in this class.
    */
   private static final String ERR001 = "DT-INT001";

   private static final String MSG001 = "Value does not conform to datatype ";

   /**
    * Allowed values. Null means no enumeration facet, and validate then goes on to the bound
    * checks. A non-null empty array makes validate reject every value, because its match loop runs
    * zero times.
    */
   int[] _enumeration;
   /**
    * The four bound fields are meaningful only while the matching _found flag is true; otherwise
    * they keep whatever was last stored.
    */
   int _maxInclusive;
   int _maxExclusive;
   int _minInclusive;
   int _minExclusive;
   /**
    * Set on entry to every setFacets call and restored by setFromData and setValues. The
    * serializers emit a bound string only when this flag and the bound's found flag are both true.
    */
   boolean _initialized = false;
   /**
    * At most one of _foundMinI and _foundMinE is set by setFacets, because minInclusive takes
    * precedence. The same holds for the two max flags.
    */
   boolean _foundMinI = false;
   boolean _foundMinE = false;
   boolean _foundMaxI = false;
   boolean _foundMaxE = false;
   /**
    * Facet metadata shared by every instance. It is built lazily on first use, under the
    * WmInt.class lock.
    */
   private static NSRecord _nsRecord = null;	




   /**
    * Null passes through as null. Otherwise each element becomes its decimal string in the same
    * order, for example {5, -3} gives {"5", "-3"}.
    */
   String[] convertToStringArray(int[] intArray)
   {
      if (intArray != null)
      {
         String[] stringArray = new String[intArray.length];
         for (int i = 0; i < stringArray.length; i++)
         {
            stringArray[i] = Integer.toString(intArray[i]);
         }
         return stringArray;
      }
      return null;
   }

   /**
    * Entries that fail to parse are dropped silently, so the result can be shorter than the input.
    * For example {"1", "x", "3"} gives {1, 3}. A null input yields null, and an empty input yields
    * an empty array.
    */
   int[] convertTointArray(String[] stringArray)
   {
      if (stringArray != null)
      {
         // Parsed values are collected in a Vector first because the final array length is known
         // only after the unparseable entries have been skipped.
         Vector temp = new Vector();
         for (int i = 0; i < stringArray.length; i++)
         {
            try
            {
               temp.addElement(new Integer(stringArray[i]));
            }
            catch (NumberFormatException nfe)
            { // skip putting value in vector
            }
         }
         int[] intArray = new int[temp.size()];
         for (int i = 0; i < intArray.length; i++)
         {
            intArray[i] = ((Integer)temp.elementAt(i)).intValue();
         }
         return intArray;
      }
      return null;
   }

   /**
    * Compares numerically, so "007" and "7" are equal. Either argument being null gives false.
    * Text that is not a valid int makes Integer.valueOf throw NumberFormatException out of this
    * method.
    */
   public boolean equals(String lexical1, String lexical2)
   {
      if (lexical1 != null && lexical2 != null)
      {
         Integer value1 = Integer.valueOf(lexical1);
         Integer value2 = Integer.valueOf(lexical2);
         return value1.equals(value2);

      }
      return false;
   }

   public IData getAsData()
   {
      // Flags are stored as "true"/"false" strings. A bound is written as a string only when
      // _initialized and its found flag are both set, and as null otherwise; setFromData reads
      // this layout back.
      Object[][] _nvPairs =
      {{ "enumeration", convertToStringArray(_enumeration)}, { "foundMinI",
         new Boolean(_foundMinI).toString()}, { "foundMinE",
         new Boolean(_foundMinE).toString()}, { "foundMaxI",
         new Boolean(_foundMaxI).toString()}, { "foundMaxE",
         new Boolean(_foundMaxE).toString()}, { "initialized",
         new Boolean(_initialized).toString()}, { "minInclusive",
         (_initialized && _foundMinI) ? (Integer.toString(_minInclusive)) : null},
         { "minExclusive", (_initialized && _foundMinE) ? (Integer
            .toString(_minExclusive)) : null}, { "maxInclusive",
               (_initialized && (_foundMaxI)) ? (Integer
                  .toString(_maxInclusive)) : null}, { "maxExclusive",
                  (_initialized && (_foundMaxE)) ? (Integer
                     .toString(_maxExclusive)) : null}};
      // The superclass data is fetched first, and these pairs are merged with it so that both sets
      // of keys appear in the returned IData.
      IData idata = super.getAsData();
      IDataUtil.merge(IDataFactory.create(_nvPairs), idata);
      return idata;
   }

   public int[] getEnumeration()
   {
      return _enumeration;
   }

   public IData getFacets()
   {
      // Unlike getAsData, this omits the flags. An unset bound appears as a null entry, and a set
      // one as its decimal string, which is the form setFacets parses.
      Object[][] facets =
      {{ "enumeration", convertToStringArray(_enumeration)}, { "minInclusive",
            (_initialized && _foundMinI) ? (Integer
               .toString(_minInclusive)) : null}, {
               "minExclusive",
               (_initialized && _foundMinE) ? (Integer
                  .toString(_minExclusive)) : null}, {
                     "maxInclusive",
                     (_initialized && _foundMaxI) ? (Integer
                        .toString(_maxInclusive)) : null}, {
                           "maxExclusive",
                           (_initialized && _foundMaxE) ? (Integer
                              .toString(_maxExclusive))
                              : null}};
      IData idata = super.getFacets();
      IDataUtil.merge(IDataFactory.create(facets), idata);
      return idata;
   }

   public NSRecord getFacetsMetadata()
   {
      // The class lock makes concurrent first callers see a single record instead of each building
      // and publishing its own.
      synchronized (WmInt.class) {
      if (_nsRecord == null)
      {
         // Every facet is described as a string field. Enumeration and pattern are arrays, and the
         // four bounds are scalars, matching the keys that setFacets reads.
         _nsRecord = new NSRecord(null);
         NSField nsf = new NSField(null, "enumeration", NSField.FIELD_STRING,
               NSField.DIM_ARRAY);
         _nsRecord.addField(nsf);
         nsf = new NSField(null, "minInclusive", NSField.FIELD_STRING,
               NSField.DIM_SCALAR);
         _nsRecord.addField(nsf);
         nsf = new NSField(null, "minExclusive", NSField.FIELD_STRING,
               NSField.DIM_SCALAR);
         _nsRecord.addField(nsf);
         nsf = new NSField(null, "maxInclusive", NSField.FIELD_STRING,
               NSField.DIM_SCALAR);
         _nsRecord.addField(nsf);
         nsf = new NSField(null, "maxExclusive", NSField.FIELD_STRING,
               NSField.DIM_SCALAR);
         _nsRecord.addField(nsf);
         nsf = new NSField(null, "pattern", NSField.FIELD_STRING,
               NSField.DIM_ARRAY);
         _nsRecord.addField(nsf);
      }
      return _nsRecord;
      }
   }

   public int getMaxExclusive()
   {
      return _maxExclusive;
   }

   public int getMaxInclusive()
   {
      return _maxInclusive;
   }

   public int getMinExclusive()
   {
      return _minExclusive;
   }

   public int getMinInclusive()
   {
      return _minInclusive;
   }

   public Values getValues()
   {
      // Same pairs and same null rules as getAsData, but copied over the superclass Values.
      Object[][] _nvPairs =
      {{ "enumeration", convertToStringArray(_enumeration)}, { "foundMinI",
         new Boolean(_foundMinI).toString()}, { "foundMinE",
         new Boolean(_foundMinE).toString()}, { "foundMaxI",
         new Boolean(_foundMaxI).toString()}, { "foundMaxE",
         new Boolean(_foundMaxE).toString()}, { "initialized",
         new Boolean(_initialized).toString()}, { "minInclusive",
         (_initialized && _foundMinI) ? (Integer.toString(_minInclusive)) : null},
         { "minExclusive", (_initialized && _foundMinE) ? (Integer
            .toString(_minExclusive)) : null}, { "maxInclusive",
               (_initialized && (_foundMaxI)) ? (Integer
                  .toString(_maxInclusive)) : null}, { "maxExclusive",
                  (_initialized && (_foundMaxE)) ? (Integer
                     .toString(_maxExclusive)) : null}};
      return super.getValues().copyFrom(new Values(_nvPairs));
   }

   public Values getView()
   {
      // Same content as getValues, layered over the superclass view.
      Object[][] _nvPairs =
      {{ "enumeration", convertToStringArray(_enumeration)}, { "foundMinI",
         new Boolean(_foundMinI).toString()}, { "foundMinE",
         new Boolean(_foundMinE).toString()}, { "foundMaxI",
         new Boolean(_foundMaxI).toString()}, { "foundMaxE",
         new Boolean(_foundMaxE).toString()}, { "initialized",
         new Boolean(_initialized).toString()}, { "minInclusive",
         (_initialized && _foundMinI) ? (Integer.toString(_minInclusive)) : null},
         { "minExclusive", (_initialized && _foundMinE) ? (Integer
            .toString(_minExclusive)) : null}, { "maxInclusive",
               (_initialized && (_foundMaxI)) ? (Integer
                  .toString(_maxInclusive)) : null}, { "maxExclusive",
                  (_initialized && (_foundMaxE)) ? (Integer
                     .toString(_maxExclusive)) : null}};
      return super.getView().copyFrom(new Values(_nvPairs));
   }

   /**
    * Console demonstration: facets spanning the full int range are copied into a fresh type's
    * facets, the type is derived, and then a maxExclusive of 97 is added. Facets are printed after
    * each step, and any exception is printed instead of thrown.
    */
   public static void main(String[] args)
   {
      SimpleType st = new WmLong();

      IData facets = IDataFactory.create();
      IDataCursor icf = facets.getCursor();
      icf.insertAfter("minInclusive", "-2147483648");
      icf.insertAfter("maxInclusive", "2147483647");
      icf.destroy();

      try
      {
         IData in = st.getFacets();
         System.out.println(in);
         IDataUtil.copy(in, facets);
         st.setFacets(in);
         st = Datatype.deriveFrom((Datatype)st);
         in = st.getFacets();
         System.out.println(st.getFacets());
         IDataCursor ic = in.getCursor();
         ic.insertAfter("maxExclusive", "97");
         ic.destroy();
         st.setFacets(in);
         System.out.println(st.getFacets());
      }
      catch (Exception ex)
      {
         System.out.println(ex);
      }
   }

   /**
    * Stores the caller's array reference as given, so later changes to that array are seen by
    * validate.
    */
   public void setEnumeration(int[] enumeration)
   {
      _enumeration = enumeration;
   }

   /**
    * All parsing happens on locals, and errors are gathered in a Vector. The bound, flag,
    * enumeration and pattern fields change only if the Vector ends empty; otherwise
    * throwNSException reports every collected message together in the given locale.
    */
   public void setFacets(IData facets, Locale locale) throws NSException
   {
      // Locals start at the int extremes, so a bound that is absent or fails to parse cannot
      // trigger the range cross-checks further down.
      int maxInclusive = Integer.MAX_VALUE;
      int maxExclusive = Integer.MAX_VALUE;
      int minInclusive = Integer.MIN_VALUE;
      int minExclusive = Integer.MIN_VALUE;
      boolean foundMinI = false;
      boolean foundMinE = false;
      boolean foundMaxI = false;
      boolean foundMaxE = false;
      int enumerationItem = Integer.MIN_VALUE;

      int[] enumeration = null;
      String[] strPatterns;
      Pattern[] patterns = null;
      Vector errors = new Vector();
      // The superclass facets are applied before anything here is parsed.
      super.setFacets(facets, locale);
      IDataCursor ic = facets.getCursor();
      String minI = IDataUtil.getString(ic, "minInclusive");
      String minE = IDataUtil.getString(ic, "minExclusive");
      String maxI = IDataUtil.getString(ic, "maxInclusive");
      String maxE = IDataUtil.getString(ic, "maxExclusive");
      _initialized = true;

      // The found flag is set even when parsing fails, and the recorded error then keeps anything
      // from being committed. Supplying minExclusive as well is reported as an error.
      if (minI != null)
      {
         foundMinI = true;
         try
         {
            minInclusive = Integer.valueOf(minI);
         }
         catch (NumberFormatException nfe)
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.INVALID_MIN_I, ""));
         }

         if (minE != null)
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.NOT_BOTH_MINI_AND_MINE, ""));
         }
      }
      else
      {
         // minExclusive is read only when minInclusive is absent.
         try
         {
            if (minE != null)
            {
               foundMinE = true;
               minExclusive = Integer.valueOf(minE);
            }
         }
         catch (NumberFormatException nfe)
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.INVALID_MIN_E, ""));
         }
      }
      // The upper bounds follow the same precedence: maxInclusive wins, and supplying both is an
      // error.
      if (maxI != null)
      {
         foundMaxI = true;
         try
         {
            maxInclusive = Integer.valueOf(maxI);
         }
         catch (NumberFormatException nfe)
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.INVALID_MAX_I, ""));
         }
         if (maxE != null)
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.NOT_BOTH_MAXI_AND_MAXE, ""));
         }
      }
      else
      {
         try
         {
            if (maxE != null)
            {
               foundMaxE = true;
               maxExclusive = Integer.valueOf(maxE);
            }
         }
         catch (NumberFormatException nfe)
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.INVALID_MAX_E, ""));
         }
      }
      // Bounds that are equal pass. For example, minInclusive 10 with maxInclusive 5 records
      // MAXI_LESS_THAN_MINI, while minExclusive 5 with maxInclusive 5 records nothing here.
      if (foundMaxI) // maxInclusive always defined
      {
         if ((foundMinI) && (maxInclusive < minInclusive))
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.MAXI_LESS_THAN_MINI, ""));
         }
         if ((foundMinE) && (maxInclusive < minExclusive))
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.MAXI_LESS_THAN_MINE, ""));
         }
      }
      if (foundMaxE) // maxExclusive always defined
      {
         if ((foundMinI) && (maxExclusive < minInclusive))
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.MAXE_LESS_THAN_MINI, ""));
         }
         if ((foundMinE) && (maxExclusive < minExclusive))
         {
            errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                  DatatypeMessageBundle.MAXE_LESS_THAN_MINE, ""));
         }
      }
      // Each non-empty pattern is compiled through the shared _compiler under its lock. An empty
      // string leaves a null slot in the array, and a malformed one records INVALID_REGEX with its
      // text.
      strPatterns = (String[])IDataUtil.get(ic, "pattern");
      if (strPatterns != null)
      {
         patterns = new Pattern[strPatterns.length];
         for (int i = 0; i < strPatterns.length; i++)
         {
            if (strPatterns[i].length() > 0)
            {
               try
               {
                  synchronized (_compiler)
                  {
                     patterns[i] = _compiler.compile(strPatterns[i]);
                  }
               }
               catch (MalformedPatternException e)
               {
                  errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_REGEX, "", strPatterns[i]));
               }
            }
         }
      }
      // Items are checked against the bounds parsed in this same call, not the stored fields. With
      // minExclusive 0 and maxInclusive 10, item 0 is out of range and item 10 is accepted.
      String[] strEnum = (String[])IDataUtil.get(ic, "enumeration");
      if (strEnum != null)
      {
         enumeration = new int[strEnum.length];
         for (int i = 0; i < strEnum.length; i++)
         {
            String strEnumItem = strEnum[i];
            try
            {
               enumerationItem = Integer.valueOf(strEnumItem);
            }
            catch (NumberFormatException nfe)
            {
               errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.INVALID_ENUM_NOT_CONFORM_TYPE, "",
                     strEnumItem));
            }
            // The branches cover each pairing of lower and upper bound. Exclusive bounds use <= or
            // >=; for example, with maxExclusive 5 an item of 5 is out of range.
            if (foundMaxI)
            {
               if (foundMinI)
               {
                  if ((enumerationItem < minInclusive)
                     || (enumerationItem > maxInclusive))
                  {
                     errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                           DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                           "", strEnumItem));
                  }
               }
               else if (foundMinE)
               {
                  if ((enumerationItem <= minExclusive)
                     || (enumerationItem > maxInclusive))
                  {
                     errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                           DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                           "", strEnumItem));
                  }
               }
               else if (enumerationItem > maxInclusive)
               {
                  errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                        "", strEnumItem));
               }
            }
            else if (foundMaxE)
            {
               if (foundMinI)
               {
                  if ((enumerationItem < minInclusive)
                     || (enumerationItem >= maxExclusive))
                  {
                     errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                           DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                           "", strEnumItem));
                  }
               }
               else if (foundMinE)
               {
                  if ((enumerationItem <= minExclusive)
                     || (enumerationItem >= maxExclusive))
                  {
                     errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                           DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                           "", strEnumItem));
                  }
               }
               else if (enumerationItem >= maxExclusive)
               {
                  errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                        DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                        "", strEnumItem));
               }
            }
            else if ((foundMinI && (enumerationItem < minInclusive))
               || (foundMinE && (enumerationItem <= minExclusive)))
            {
               errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.INVALID_ENUM_OUT_OF_RANGE,
                     "", strEnumItem));
            }
            // Every item is also matched against the patterns compiled above, which may be null
            // when none were given.
            if (!checkEnumPattern(strEnumItem, patterns))
            {
               errors.addElement(new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.INVALID_ENUM_NOT_MATCH_PATTERN, "",
                     strEnumItem));
            }
            enumeration[i] = enumerationItem;
         }
      }
      ic.destroy();
      if (errors.size() == 0)
      {
         // A bound value is copied only when its flag is set, but every flag is copied. A bound
         // left out of this call therefore keeps its old value while its flag is cleared.
         if (foundMinI)
         {
            _minInclusive = minInclusive;
         }
         _foundMinI = foundMinI;
         if (foundMinE)
         {
            _minExclusive = minExclusive;
         }
         _foundMinE = foundMinE;
         if (foundMaxI)
         {
            _maxInclusive = maxInclusive;
         }
         _foundMaxI = foundMaxI;
         if (foundMaxE)
         {
            _maxExclusive = maxExclusive;
         }
         _foundMaxE = foundMaxE;
         // The enumeration becomes null when the facets had none, which removes any earlier list.
         _enumeration = enumeration;
         _strPatterns = strPatterns;
         _patterns = patterns;
      }
      else
      {
         throwNSException(errors, locale);
      }
   }

   /**
    * Reads the layout that getAsData writes. The enumeration is replaced only when its key is
    * present, and unparseable entries are dropped.
    */
   public void setFromData(IData data)
   {
      super.setFromData(data);
      IDataCursor idc = data.getCursor();
      if (idc.first("enumeration"))
      {
         _enumeration = convertTointArray(IDataUtil.getStringArray(idc));
      }
      _foundMinI = IDataUtil.getBoolean(idc, "foundMinI");
      _foundMinE = IDataUtil.getBoolean(idc, "foundMinE");
      _foundMaxI = IDataUtil.getBoolean(idc, "foundMaxI");
      _foundMaxE = IDataUtil.getBoolean(idc, "foundMaxE");
      _initialized = IDataUtil.getBoolean(idc, "initialized");
      try
      {
         // getAsData writes null for an unset bound. Integer.valueOf(null) throws
         // NumberFormatException, so such a bound resets to Integer.MIN_VALUE here, and so does
         // any non-numeric text.
         if (idc.first("minInclusive"))
         {
            _minInclusive = Integer.valueOf(IDataUtil.getString(idc))
                  .intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _minInclusive = Integer.MIN_VALUE;
      }
      try
      {
         if (idc.first("minExclusive"))
         {
            _minExclusive = Integer.valueOf(IDataUtil.getString(idc))
                  .intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _minExclusive = Integer.MIN_VALUE;
      }
      try
      {
         // The upper bounds fall back to Integer.MAX_VALUE under the same rules.
         if (idc.first("maxInclusive"))
         {
            _maxInclusive = Integer.valueOf(IDataUtil.getString(idc))
                  .intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _maxInclusive = Integer.MAX_VALUE;
      }
      try
      {
         if (idc.first("maxExclusive"))
         {
            _maxExclusive = Integer.valueOf(IDataUtil.getString(idc))
                  .intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _maxExclusive = Integer.MAX_VALUE;
      }
      idc.destroy();
   }

   public void setMaxExclusive(int i)
   {
      _maxExclusive = i;
   }

   public void setMaxInclusive(int l)
   {
      _maxInclusive = l;
   }

   public void setMinExclusive(int i)
   {
      _minExclusive = i;
   }

   public void setMinInclusive(int l)
   {
      _minInclusive = l;
   }

   /**
    * Same restore as setFromData, but from Values. Here a null string is checked first and leaves
    * the field unchanged instead of resetting it to an extreme.
    */
   public void setValues(Values val)
   {
      String text = null;
      super.setValues(val);
      // The enumeration is replaced only when the key holds a non-null array.
      String[] enumStrings = (String[])val.get("enumeration");
      if (enumStrings != null)
      {
         _enumeration = convertTointArray(enumStrings);
      }
      _foundMinI = val.getBoolean("foundMinI");
      _foundMinE = val.getBoolean("foundMinE");
      _foundMaxI = val.getBoolean("foundMaxI");
      _foundMaxE = val.getBoolean("foundMaxE");
      _initialized = val.getBoolean("initialized");
      // Only non-numeric text reaches the catch and resets the bound to the int extreme.
      try
      {
         text = val.getString("minInclusive");
         if (text != null)
         {
            _minInclusive = Integer.valueOf(text).intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _minInclusive = Integer.MIN_VALUE;
      }
      try
      {
         text = val.getString("minExclusive");
         if (text != null)
         {
            _minExclusive = Integer.valueOf(text).intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _minExclusive = Integer.MIN_VALUE;
      }
      try
      {
         text = val.getString("maxInclusive");
         if (text != null)
         {
            _maxInclusive = Integer.valueOf(text).intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _maxInclusive = Integer.MAX_VALUE;
      }
      try
      {
         text = val.getString("maxExclusive");
         if (text != null)
         {
            _maxExclusive = Integer.valueOf(text).intValue();
         }
      }
      catch (NumberFormatException nfe)
      {
         _maxExclusive = Integer.MAX_VALUE;
      }
   }

   /**
    * Checks run in a fixed order: superclass checks, integer parse, enumeration, the four bounds,
    * then patterns. Later checks are skipped once the workspace reports completion.
    */
   public boolean validate(String value, Object obj)
   {
      // 3 selects whitespace collapsing
      value = Datatype.handleWhiteSpace(value, 3);
      boolean valid = true;
      // A failure from the superclass returns false at once, without any checks from this class.
      valid = super.validate(value, obj);
      if (!valid)
      {
         return false;
      }
      ValidationWorkspace workspace = (ValidationWorkspace)obj;
      // A missing workspace gives false without recording any error, since there is nowhere to put
      // one.
      if (workspace == null)
      {
         return false;
      }
      int ii = 0;
      try
      {
         // Integer.valueOf rejects decimals such as "4.0" and values outside the int range such as
         // "2147483648", and both are reported as DT-Int004.
         ii = Integer.valueOf(value);
      }
      catch (NumberFormatException nfe)
      {
         valid = false;
         workspace.addError("DT-Int004",
               new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.INVALID_VALUE, ""));
         return valid;
      }
      // A value in the list returns true immediately, skipping the bound and pattern checks. A
      // value not in the list records DT-Int001 and returns without checking bounds.
      if (_enumeration != null)
      {
         for (int i = 0; i < _enumeration.length; i++)
         {
            if (ii == _enumeration[i])
            {
               return valid;
            }
         }
         valid = false;
         workspace.addError("DT-Int001",
               new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.NO_MATCH_CHOICE, ""));
         return valid;
      }
      // Both lower-bound checks share the code DT-Int002. For example, with minExclusive 5, the
      // value 5 fails.
      if ((_foundMinI) && (ii < _minInclusive))
      {
         workspace.addError("DT-Int002",
               new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.LESS_THAN_MIN, ""));
         valid = false;
      }
      // Each isCompleted check lets the workspace stop validation after the errors gathered so
      // far; otherwise the later checks still run and can add more errors.
      if (workspace.isCompleted())
      {
         return valid;
      }
      if ((_foundMinE) && (ii <= _minExclusive))
      {
         workspace.addError("DT-Int002",
               new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.LESS_THAN_MIN, ""));
         valid = false;
      }
      if (workspace.isCompleted())
      {
         return valid;
      }
      // Both upper-bound checks share the code DT-Int003. For example, with maxExclusive 97, the
      // value 97 fails but 96 passes.
      if ((_foundMaxI) && (ii > _maxInclusive))
      {
         workspace.addError("DT-Int003",
               new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.GREATER_THAN_MAX, ""));
         valid = false;
      }
      if (workspace.isCompleted())
      {
         return valid;
      }
      if ((_foundMaxE) && (ii >= _maxExclusive))
      {
         workspace.addError("DT-Int003",
               new LocalizedMessage(DatatypeMessageBundle.class,
                     DatatypeMessageBundle.GREATER_THAN_MAX, ""));
         valid = false;
      }
      if (workspace.isCompleted())
      {
         return valid;
      }
      // Patterns are matched against the whitespace-collapsed text, not the parsed int, so "+7"
      // and "7" can match differently.
      if (!checkPattern(value, workspace))
      {
         valid = false;
      }
      return valid;
   }
}
