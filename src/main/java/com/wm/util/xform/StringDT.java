package com.wm.util.xform;

import com.wm.net.EncodeURL;
import com.wm.util.FastHash;
import com.wm.util.Values;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * Methods for common String datatype functions
 */ 
public class StringDT {

  // a Hashtable holding the "Special HTML character codes" to their unescaped character
  private static FastHash EntityHash = new FastHash(5);

  static {
    // Keys hold the full entity text including '&' and ';', since that is the form translateEntity
    // looks up.
    EntityHash.put("&gt;",">");
    EntityHash.put("&lt;","<");
    EntityHash.put("&amp;","&");
    EntityHash.put("&quot;","\"");
    EntityHash.put("&apos;","'");
  };    


  /**
   * Perform HTML-style decoding of a string (named and numeric
   * character entities)
   *
   * @special HTMLDecode 
   * @specialinput_required inString Input string to be decoded
   * @specialoutput_required outString String that has undergone the
   * decoding.
   */
  public static String HTMLDecode(String inString) {
    if(inString == null)
		return null;

    StringBuffer sb = new StringBuffer();

    int index = 0;
    int nextbegin;

    while((nextbegin = inString.indexOf('&',index)) >= 0) {
      int nextend = inString.indexOf(';',nextbegin);

      // With no ';' after this '&', nothing left can be an entity. The loop stops and the rest is
      // copied unchanged by the final append.
      if(nextend <= 0)
        break;

      // A span from '&' to ';' longer than 8 characters is not taken as an entity. Only the '&' is
      // copied and the scan resumes just after it, so a later '&' inside that span can still start
      // an entity. For example, "&abcdefgh;" spans 9 and passes through unchanged.
      if(nextend - nextbegin > 7) {
        sb.append(inString.substring(index,nextbegin + 1));
        index = nextbegin + 1;
      }
      else {
        sb.append(inString.substring(index,nextbegin));
        sb.append(translateEntity(inString.substring(nextbegin,nextend + 1)));
        index = nextend + 1;
      }
    }

    sb.append(inString.substring(index));
    return sb.toString();
  }
  
  /**
   * Return a string where special characters are encoded in HTML.
   *
   * @special HTMLEncode
   * @specialinput_required inString Input string to be encoded
   * @specialoutput_required outString String that has undergone the
   * selected encoding.
   */
  public static String HTMLEncode(String inString) {
    if(inString == null)
      return null;
    StringBuffer sb = new StringBuffer();
    int iLength = inString.length();

    for(int i = 0; i < iLength; i++) {
      char c = inString.charAt(i);

      if (c == '>') {
        sb.append("&gt;");
      } else if (c == '<') {
        sb.append("&lt;");
      } else if (c == '&') {
        sb.append("&amp;");
      } else if (c == '"') {
        sb.append("&quot;");
      } else if (c == '\'') {
        // The apostrophe is written in numeric form. HTMLDecode still reverses it through the
        // numeric-entity path in translateEntity.
        sb.append("&#39;");
      } else {
        sb.append(c);
      }
    }

    return sb.toString();
  }
  
  /**
   * Return a set of values where all strings, lists of strings, tables of
   * strings and nested values (single, lists and tables), have had special
   * characters encoded according to HTML encoding.
   *
   * @special HTMLEncodeValues
   * @specialinput_required output Values to be encoded
   * @specialoutput_required output same values having undergone encoding.
   */
  public static Values HTMLEncodeValues(Values output) {
    Enumeration e = output.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      Object obj = output.get(key);
      if (obj instanceof String) {
        output.put(key, HTMLEncode((String) obj));
      }
      
      // Arrays are encoded in place, so the caller's arrays change too. The same Values object is
      // updated and returned, not a copy.
      if (obj instanceof String[]) {
        String[] slist = (String[]) obj;
        for (int i=0; i < slist.length; i++) {
          slist[i] = HTMLEncode(slist[i]);
        }
        output.put(key, slist);
      }
      
      if (obj instanceof String[][]) {
        String[][] stable = (String[][]) obj;
        for (int i=0; i < stable.length; i++) {
          for (int j=0; j < stable[i].length; j++) {
            stable[i][j] = HTMLEncode(stable[i][j]);
          }
        }
        output.put(key, stable);
      }
      
      if (obj instanceof Values) {
        output.put(key, HTMLEncodeValues((Values) obj));
      }
      
      if (obj instanceof Values[]) {
        Values[] val = (Values[]) obj;
        for (int i=0; i < val.length; i++) {
          val[i] = HTMLEncodeValues(val[i]);
        }
        output.put(key, val);
      }
      
      if (obj instanceof Values[][]) {
        Values[][] valarray = (Values[][]) obj;
        for (int i=0; i < valarray.length; i++) {
          for (int j=0; j < valarray[i].length; j++) {
            valarray[i][j] = HTMLEncodeValues(valarray[i][j]);
          }
        }
        output.put(key, valarray);
      }
      

    }
    return output;
  }  
  
  /**
   * Perform URL-style decoding of a string (%XX)
   *
   * @special URLDecode
   * @specialinput_required inString Input string to be decoded
   * @specialoutput_required outString String that has undergone the
   * selected decoding.
   */
  public static String URLDecode(String inString) {
    return (inString == null ? null : EncodeURL.decode(inString));
  }
  
  /**
   * URL-encode a string
   *
   * @special URLEncode
   * @specialinput_required inString Input string to be encoded
   * @specialoutput_required outString Encoded string
   */
  public static String URLEncode(String inString) {
    return (inString == null ? null : EncodeURL.encode(inString));
  }
  
  /**
   * Return the product of concatenating the two strings
   * <code>inString1</code>
   * and <code>inString2</code>.
   *
   * @special concat
   * @specialinput_required inString1 The string that will come first in
   * the concatenation.
   * @specialinput_required inString2 The string that will follow
   * <code>inString1</code> in the concatenation.
   * @specialoutput_required outString Product of concatenating
   * <code>inString1</code> with <code>inString2</code>
   */
  public static String concat(String inString1, String inString2) {
    if (inString1 == null && inString2 == null) { 
        return null;
    }

    // When only one input is null, the other is returned as is.
    if (inString2 == null) {
        return inString1;
    }
    if (inString1 == null) {
        return inString2;
    }

    return new StringBuffer(inString1).append(inString2).toString();
  }
  
  /**
   * Return the zero based index of the beginning of the first
   * occurrance of
   * <code>subString</code> in <code>inString</code>, after
   * <code>fromIndex</code>.
   * 
   * Note: return index is -1 if <code>subString</code> is not found.
   *
   * @special indexOf
   * @specialinput_required inString Input string
   * @specialinput_required subString Input string
   * @specialinput_optional fromIndex Position reference of index, useful when
   * searching string more than once.
   * @specialoutput_required outString Zero based index of beginning of first
   * occurance of <code>subString</code> in <code>inString</code>.
   */
  public static String indexOf(String inString, 
                               String subString, 
                               String fromIndex) {
    // A null or empty input gives null rather than an index. A missing substring gives "-1".
    if (inString == null || inString.length() == 0 ||
        subString == null || subString.length() == 0) {
            return null;
    }
    // A blank or null fromIndex means 0. Non-numeric text throws NumberFormatException.
    int fromI = fromIndex == null || fromIndex.length() == 0? 
                    0 : Integer.parseInt(fromIndex);
    return Integer.toString(inString.indexOf(subString, fromI));
  }
  
  /**
   * Return the number of characters in the input string
   *
   * @special length
   * @specialinput_required inString String to parse
   * @specialoutput_required outString Length of the input string
   */
  public static String length(String inString) {
    if (inString == null) {
        return null;
    }

    return Integer.toString(inString.length());
  }
  
  /**
   * Return the value for a key in a dictionary (java.util.Hashtable)
   *
   * @special lookupDictionary
   * @specialinput_required hashtable Dictionary
   * @specialinput_required key Key string to match
   * @specialoutput_required outString Value for key matched
   */
  public static String lookupDictionary(Hashtable hashtable, String key) {
    if (hashtable == null || key == null) {
        return null;
    }
    Object o = hashtable.get(key);

    // Values in the dictionary are expected to be Strings.
    return (String)o;
  }
  
  /**
   * Search a table for a key value, return a field in the same row
   *
   * @special lookupTable
   * @specialinput_required lookupTable The table to search for a value
   * @specialinput_required keyColumnIndex An integer (as a string) that
   * indicates the column to search for key.
   * @specialinput_required valueColumnIndex An integer (as a string) that
   * indicates the column to return value.
   * @specialinput_required key String representing the value to search.
   * @specialinput_required ignoreCase Ignore case comparing key values.
   * @specialinput_required useRegex Treat each key value as a regular
   * expression pattern applied to the input key value.
   * @specialoutput_required outString Value for the entry having a match
   * with key.
   */
  public static String lookupTable(String[][] lookupTable,
                                   String keyColumnIndex, 
                                   String valueColumnIndex, 
                                   String key, 
                                   boolean ignoreCase,
                                   boolean useRegex) throws MalformedPatternException {
    if (lookupTable == null || key == null) { 
      return null;
    }

    int keyCol;
    int valueCol;

    // An unparsable or null column index falls back to column 0 for the key and column 1 for the
    // value.
    try {
        keyCol = Integer.parseInt(keyColumnIndex);
    } catch (Exception ex) {
        keyCol = 0;
    }
    
    try {
        valueCol = Integer.parseInt(valueColumnIndex);
    } catch (Exception ex) {
        valueCol = 1;
    }

    if (useRegex) {
      // Uses apache jakarta-oro package for Regular Expressions
      PatternCompiler compiler = new Perl5Compiler();
      PatternMatcher matcher = new Perl5Matcher();

      if (ignoreCase) { 
        // Rows are scanned in order, so the first matching row wins. A null key cell is skipped
        // here, and in the plain branches it simply never matches.
        for (int i = 0; i < lookupTable.length; i++) {
          if (lookupTable[i][keyCol] != null) {
            Pattern pattern = compiler.compile(lookupTable[i][keyCol], 
                                Perl5Compiler.CASE_INSENSITIVE_MASK); 
            // contains() accepts a match anywhere in the key, not only a whole-key match. A new
            // pattern is compiled for every non-null row on every call.
            if (matcher.contains(key, pattern)) {
              return lookupTable[i][valueCol];
            }
          }
        }
      }
      else {
        for (int i = 0; i < lookupTable.length; i++) {
          if (lookupTable[i][keyCol] != null) {
            Pattern pattern = compiler.compile(lookupTable[i][keyCol]);
            if (matcher.contains(key, pattern)) {
              return lookupTable[i][valueCol];
            }
          }
        }
      }
    } // end Regular expression
    else if (ignoreCase) {
      for (int i = 0; i < lookupTable.length; i++) {
        if (key.equalsIgnoreCase(lookupTable[i][keyCol])) {
          return lookupTable[i][valueCol];
        }
      }
    }
    else {
      for (int i = 0; i < lookupTable.length; i++) {
        if (key.equals(lookupTable[i][keyCol])) {
          return lookupTable[i][valueCol];
        }
      }
    }
    return null;
  }
  
  /**
   * Create a single string by catting a list of strings
   *
   * @special makeString
   * @specialinput_required stringList List of strings to assemble
   * @specialinput_required separator String to insert between each element
   * in the list.
   * @specialoutput_required outString The joined string
   */
  public static String makeString(String[] stringList, String separator) {

      if (stringList == null) 
          return null;
      else if (separator == null)
          separator = "";

      StringBuffer sb = new StringBuffer();
      boolean started = false;
      for (int i = 0; i < stringList.length; i++) {
          // Null elements are skipped with no separator of their own. For example, {"a", null,
          // "b"} with "," gives "a,b".
          if (stringList[i] == null)
          {
              continue;
          }
          else if(started)
          {
              sb.append(separator);
              sb.append(stringList[i]); 
          }
          else // first element
          {               
              sb.append(stringList[i]);
              started = true;
          }
      }
      return sb.toString();
  }
  
  /**
   * Create a formatted string from a list of strings
   *
   * @special messageFormat
   * @specialinput_required stringList List of strings to substitute
   * using specified pattern
   * @specialinput_required pattern Pattern of the formatted text
   * @specialoutput_required outString String with objects inserted
   * according to pattern
   */
  public static String messageFormat(String[] stringList, String pattern) {
      // A null or empty pattern is returned as given. Otherwise {0}, {1}, ... take the list
      // entries by position.
      if (pattern == null || pattern.length() == 0)
          return pattern;
      
      return MessageFormat.format(pattern, stringList);
  }
  
  /**
   * Return a number formatted according to a input pattern
   *
   * @special numericFormat
   * @specialinput_required num Number to be formatted
   * @specialinput_required pattern Pattern defining format for pattern
   * @specialoutput_required outString Formatted number using pattern
   */
  public static String numericFormat(String num, String pattern) {
    DecimalFormat df = new DecimalFormat(pattern);
    // The number goes through double, so digits beyond double precision are lost. For example,
    // "1234.5" with "#,##0.00" gives "1,234.50".
    return df.format(Double.valueOf(num).doubleValue());
  }
  
  /**
   * Pad, if required, a string with enough padCharacters to make it exactly
   * length characters, padding on the left end
   *
   * @special padLeft
   * @specialinput_required inString String to pad
   * @specialinput_required padString Character(s) used to pad on the left
   * of inString
   * @specialinput_required length Integer representing desired length;
   * longer strings keep their rightmost characters.
   * @specialoutput_required outString padded string
   */
  public static String padLeft(String inString, String padString, String length) {
    if (inString == null) return null;
    if (padString == null || padString.length() == 0) padString = " ";
    int slength = inString.length();
    int padlength = padString.length();
    int targetlength = Integer.parseInt(length);
    
    int filllength = targetlength - slength;
    if (filllength > 0) {
      StringBuffer sb = new StringBuffer(targetlength);
      // Whole copies of padString come first, then a leading fragment. For example, "7", "ab", "6"
      // gives a fill of 5: "abab" then "a", so "ababa7".
      for (int i=0; i< filllength/padlength; i++) 
        sb.append(padString);
      sb.append(padString.substring(0, (filllength % padlength)));
      sb.append(inString);
      return sb.toString();
    } else if (filllength == 0) {
      return inString;
    } else {
      // Too-long input keeps its rightmost characters. For example, "12345" at length 3 gives
      // "345".
      return inString.substring(slength-targetlength);
    }
  }
  
  /**
   * Pad, if required, a string of length characters with padCharacter,
   * padding on the right end
   *
   * @special padRight
   * @specialinput_required inString String to pad
   * @specialinput_required padString Character(s) used to pad on the right
   * of inString
   * @specialinput_required length Integer representing desired length;
   * longer strings keep their leftmost characters.
   * @specialoutput_required outString padded string
   */
  public static String padRight(String inString, String padString, String length) {
    if (inString == null) return null;
    if (padString == null || padString.length() == 0) padString = " ";
    int slength = inString.length();
    int padlength = padString.length();
    int targetlength = Integer.parseInt(length);
    
    int filllength = targetlength - slength;
    if (filllength > 0) {
      StringBuffer sb = new StringBuffer(targetlength);
      sb.append(inString);
      // The partial piece goes first and is the tail of padString. For example, "7", "ab", "6"
      // gives a fill of 5: "b" then "abab", so "7babab". When the fill is a whole multiple,
      // substring(padlength) is empty.
      sb.append(padString.substring(padlength - (filllength % padlength)));
      
      for (int i=0; i< filllength/padlength; i++) 
        sb.append(padString);
      return sb.toString();
    } else if (filllength == 0) {
      return inString;
    } else {
      // Too-long input keeps its leftmost characters. For example, "12345" at length 3 gives
      // "123".
      return inString.substring(0, targetlength);
    }
  }
  
  /**
   * Replace occurrances of string seach strings with a replacement string
   *
   * @special replace
   * @specialinput_required inString String to search
   * @specialinput_required searchString String to match terms
   * @specialinput_required replaceString String to replace matched string
   * @specialinput_required useRegex <code>searchString</code> is a regular
   * expression.
   * @specialoutput_required outString replaced string
   */
  public static String replace(String inString, 
                                  String searchString, 
                                  String replaceString,
                                  boolean useRegex)
        throws MalformedPatternException {
    if (inString == null) return null;
    // An empty search string would match at every index and never advance the literal loop. The
    // input is returned instead.
    if (searchString == null || searchString.length() == 0)
        return inString;
    // A null replacement deletes each match.
    if (replaceString == null) 
        replaceString = "";
    if (useRegex) {
      // Uses apache jakarta-oro package for Regular Expressions
      PatternCompiler compiler = new Perl5Compiler();
      PatternMatcher matcher = new Perl5Matcher();
       
      Pattern pattern = compiler.compile(searchString);
      // In regex mode the replacement is a Perl5 substitution, so group references such as $1 are
      // expanded rather than copied literally.
      Perl5Substitution sst = new Perl5Substitution(replaceString);
			
      return Util.substitute(matcher, pattern, sst, inString, Util.SUBSTITUTE_ALL);
    }
    int oldlength = searchString.length();
    int index;
    int lastFound;

    StringBuffer sb = new StringBuffer();

    // Matches are literal and non-overlapping, scanned left to right from just past the previous
    // match. For example, "aaa" with "aa" replaced by "b" gives "ba".
    for (index = 0; (lastFound = inString.indexOf(searchString, index)) >= 0; 
            index = lastFound + oldlength) {
      sb.append(inString.substring(index, lastFound));
      sb.append(replaceString);
    }

    sb.append(inString.substring(index));

    return sb.toString();
  }
  
  /**
   * Return a substring of the string between two zero based index values.
   *
   * @special substring
   * @specialinput_required inString String to search
   * @specialinput_required beginIndex Begin index, inclusive
   * @specialinput_required endIndex End index, exclusive. Allow for
   * <code>endIndex</code> larger than the length of <code>inString</code>
   * @specialoutput_required outString Desired substring
   */
  public static String substring(String inString, String beginIndex, String endIndex) {
    if (inString == null) return null;
    int beginI = beginIndex == null || beginIndex.length() == 0 ? 0 : Integer.parseInt(beginIndex);
    
    if (endIndex == null || endIndex.length() == 0) return inString.substring(beginI);
    int endI = Integer.parseInt(endIndex);
    // An end index past the string is clamped to its length. The begin index is not adjusted and
    // must still be within range.
    if (endI > inString.length()) return inString.substring(beginI);
    return inString.substring(beginI, endI);
  }
  
  /**
   * Convert a string to lower case using a locale defined by language,
   * country, variant ISO Locale strings
   *
   * @special toLower
   * @specialinput_required inString String to convert
   * @specialinput_optional language The ISO Code for a language
   * @specialinput_optional country The ISO Code for a country
   * @specialinput_optional variant Additional client defined locale
   * variation, typically vendor or browser specific
   * @specialoutput_required outString inString converted to lower case
   */
  public static String toLower(String inString, String language, String country, String variant) {
    if (inString == null) return null;

    // A locale is used only when both language and country are given. Otherwise the default locale
    // applies.
    if (language == null || country == null)
      return inString.toLowerCase();
    Locale mylocale;
    if (variant == null) 
      mylocale = new Locale(language, country);
    else
      mylocale = new Locale(language, country, variant);
    return inString.toLowerCase(mylocale);
  }
  
  /**
   * Convert a string to upper case using a locale defined by language,
   * country, variant ISO Locale strings
   *
   * @special toUpper
   * @specialinput_required inString String to convert
   * @specialinput_optional language The ISO Code for a language
   * @specialinput_optional country The ISO Code for a country
   * @specialinput_optional variant Additional client defined locale
   * variation, typically vendor or browser specific
   * @specialoutput_required outString inString converted to upper case
   */
  public static String toUpper(String inString, String language, String country, String variant) {
    if (inString == null) return null;

    // A locale is used only when both language and country are given. Otherwise the default locale
    // applies.
    if (language == null || country == null)
      return inString.toUpperCase();
    Locale mylocale;
    if (variant == null) 
      mylocale = new Locale(language, country);
    else
      mylocale = new Locale(language, country, variant);
    return inString.toUpperCase(mylocale);
  }
  
  /**
   * Break an input string into a string of tokens
   *
   * @special tokenize
   * @specialinput_required inString String to tokenize
   * @specialinput_optional delim Delimeters for use in tokenizing
   * @specialoutput_required tokens List of tokens
   */
  public static String[] tokenize(String inString, String delim) {
    StringTokenizer st;
    // With no delimiters, StringTokenizer splits on whitespace. Each delimiter character acts
    // alone, and runs of delimiters never yield empty tokens.
    if (delim == null || delim.length() == 0)
      st = new StringTokenizer(inString);
    else
      st = new StringTokenizer(inString, delim);

    // countTokens sizes the array before any token is taken, so every slot is filled.
    String[] result = new String[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      result[i++] = st.nextToken();
    }
    return result;    
  }
    
  
  private static String translateEntity(String inString) {
    // Named entities are checked before numeric ones. Keys include the '&' and ';', matching the
    // span HTMLDecode passes in.
    String entity = (String)EntityHash.get(inString);
    if(entity != null)
      return entity;

    int len = inString.length();

    if(len > 3 && inString.charAt(1) == '#') {
      try {
        int asciival;

        // Only a lowercase 'x' marks hex. "&#X41;" falls to the decimal parse, fails, and is
        // returned as written.
        if(inString.charAt(2) == 'x') {
          // "&#x;" has no digits, so it is returned as written.
          if(len <= 4)
            return inString;
          asciival = Integer.parseInt(inString.substring(3, len - 1),16);
        }
        else
          asciival = Integer.parseInt(inString.substring(2, len - 1));

        // A valid code point becomes its chars (a surrogate pair above 0xFFFF). For example,
        // "&#65;" gives "A" and "&#x41;" gives "A".
        return Character.isValidCodePoint(asciival) ? new String(Character.toChars(asciival))
            : ((new Character((char)asciival)).toString());
      }
      catch(NumberFormatException e) {
        return inString;
      }
    }

    return inString;
  }
  
  /**
   * Trim away leading and trailing whitespace
   *
   * @special trim
   * @specialinput_required inString String to trim
   * @specialoutput_required outString input string, trimmed of leading
   * and trailing whitespace
   */
  public static String trim(String inString) {
    return (inString == null ? null : inString.trim());
  }

}
