/*
 * Outputs a variable's value with optional element selection, null and empty defaults, one
 * encoding or decoding, and decimal shifting and truncation. Options are set by processArg from
 * the argument string. eval looks the name up in the Reporter, then in currentCodable, falls back
 * to $date, $host and $lastmod, and dispatches by type. Every value reaches the output through
 * getEncoded. evalLoopValue serves loops and selects elements by r.INDEX.
 */
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.token.EntityTable;
import com.wm.net.EncodeURL;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.coder.Codable;
import com.wm.util.xform.DateTimeDT;

import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * @exclude
 */
public class ValueToken extends EmptyToken {

  public static final int NONE              =  0;
  public static final int URL_ENCODE        =  1;
  public static final int URL_DECODE        =  2;
  public static final int BASE64_ENCODE     =  3;
  public static final int BASE64_DECODE     =  4;
  public static final int XML_ENCODE        =  5;
  public static final int XML_ATTR_ENCODE   =  8;
  public static final int XML_DECODE        =  6;
  public static final int HTML_DECODE       =  7;
  public static final int B64UTF8_ENCODE    =  9;
  public static final int B64UTF8_DECODE    = 10;
  public static final int UNICODE_ENCODE    = 11;
  public static final int CODE_ENCODE       = 12;
  public static final int LOCALIZE_ENCODE   = 13;

  /**
   * Indexed by the numeric codes, so ENCODING_NAME[URL_DECODE] is "url"; an encoding and its
   * decoding share a name.
   */
  public static final String[] ENCODING_NAME = {
    "none", "url", "url", "b64", "b64", "xml", "xml", "html", "xmlattr", "b64utf8", "b64utf8"
    , "unicode", "code", "localize"
  };
  int index;
  String name, nullval, emptyval;
  int wmEncoding, decShift, decShow;

  public ValueToken(String args) {
    super(args);
  }

  /**
   * Sets every option directly; no argument string is parsed.
   */
  public ValueToken(String name, int index, String nullval, String emptyval, int wmEncoding, int decShift, int decShow) {
    this.name      = name;
    this.index     = index;
    this.nullval   = nullval;
    this.emptyval  = emptyval;
    this.wmEncoding= wmEncoding;
    this.decShift  = decShift;
    this.decShow   = decShow;
  }

  /**
   * Dates are formatted with the configured date-stamp format in the given locale, which defaults
   * to the JVM locale.
   */
  protected String displayObject(Object o, Locale locale) {
    if (locale == null)
      locale = Locale.getDefault();

    if (o instanceof String)
      return (String)o;
    else if (o instanceof Date)
      return DateTimeDT.convertDate( (Date)o, Config.getProperty (Trace.DEFAULT_DATE_FORMAT, "watt.server.dateStampFmt")
          , null, locale);
    else
      return o.toString();
  }

  public void eval(Reporter r) {
    eval(r, null);
  }

  /**
   * String[] is tested before Object[] because a String[] is also an Object[]. Both array paths
   * output only the element at index, and any other object is output whole.
   */
  public void eval(Reporter r, Object o, String encoding) {
	if (o instanceof String[])
	  evalStringArray(r, (String[])o, encoding);
	else if (o instanceof Object[])
	  evalObjectArray(r, (Object[])o, encoding);
	else 
      evalObject(r, o, encoding);
  }
  public void eval(Reporter r, String encoding) {

    Object o = null;

    // Without a name, nothing is output; only a debug message is logged.
    if (name == null) {
      if (JournalLogger.isLogEnabledDebugPlus(6,11,JournalLogger.FAC_REPORTER))
        JournalLogger.logDebugPlus(6,11,JournalLogger.FAC_REPORTER, r.key);
      return;
    }

    o = r.get(name);
    
    if ( o == null && r.currentCodable != null ) {
        o = ValuesEmulator.get( r.currentCodable , name );
    }

    // The special $ names apply only when no variable of that name exists. nullval is appended as
    // it stands, without encoding.
    if (o == null) {
      if (name.equals("$date"))
        r.appendDate();
      else if (name.equals("$host"))
        r.appendHost();
      else if (name.equals("$lastmod"))
        r.appendLastMod();
      else if (nullval != null)
        r.append(nullval);
    } else
      eval(r, o, encoding);
  }

  // for loop value evaluation
  public void evalLoopValue(Reporter r, String encoding, String loopVar, boolean struct)  {

    Object v;

    // Lookup order: the named variable; then, for structures, the field of the object under r.key;
    // and with no name, the object under r.key or the loop variable.
    if (name != null) {
      v = r.get(name);

      if (v == null && struct) {
        Object o2 = r.get(r.key);

        if (o2 instanceof Codable)
          v = ((Codable)o2).getValue(name);
        else if (o2 instanceof IData)
          v = ValuesEmulator.get((IData)o2, name);
      }
    }
    else if (struct)
      v = r.get(r.key);
    else
      v = r.get(loopVar);

    if (v == null )
      return;

    if (v instanceof String) {
      r.append(getEncoded((String)v, encoding));
    }
    else if (v instanceof String []) {

      // An r.INDEX outside the array outputs nothing.
      if (r.INDEX < ((String []) v).length && r.INDEX > -1)
        r.append(getEncoded(((String [])v)[r.INDEX], encoding));
    }
    else if (v instanceof String [][] && r.INDEX > -1) {
      // The row at r.INDEX goes through eval, which then picks this token's own index inside that
      // row.
      if (r.INDEX < ((String [][]) v).length)
        eval(r, ((String [][])v)[r.INDEX], encoding);
    }
    else if (v instanceof Integer) {
      // Integers are appended without encoding or null and empty substitution.
      r.append(String.valueOf(v));
    }
    else if (v instanceof Object[]) {
      if (r.INDEX < ((Object [])v).length && r.INDEX > -1) {
        Object q = ((Object[])v)[r.INDEX];
        
        if (q != null)
          r.append(getEncoded(q, encoding, r.locale));
      }
    }
    else
      r.append(getEncoded(v, encoding, r.locale));
  }

  public void evalObject(Reporter r, Object o, String encoding) {
    r.append(getEncoded(o, encoding));
  }

  public void evalObjectArray(Reporter r, Object[] ary, String encoding) {
    // A null element outputs nothing here, while evalStringArray passes a null element on so
    // getEncoded can substitute emptyval or nullval.
    if (index >= 0 && index < ary.length && ary[index] != null)
      evalString(r, ary[index].toString(), encoding);
  }

  public void evalString(Reporter r, String s, String encoding) {
    r.append(getEncoded(s, encoding));
  }

  public void evalStringArray(Reporter r, String[] ary, String encoding) {
    if (index >= 0 && index < ary.length)
      evalString(r, ary[index], encoding);
  }

  public int getDecShift() {
    return decShift;
  }

  public int getDecShow() {
    return decShow;
  }

  public String getEmptyVal() {
    return emptyval;
  }

  public String getEncoded(Object obj, String encoding) {
    return getEncoded(obj, encoding, null);
  }

  /**
   * Null becomes "" first, so emptyval beats nullval: a null value with both set yields emptyval.
   * Whitespace-only text also counts as empty.
   */
  public String getEncoded(Object obj, String encoding, Locale locale) {
    String val = null;

    if (obj != null) {
      if (obj instanceof String)
        val = (String)obj;
      else
        val = obj.toString();
    }

    String myVal = "";

    if (val != null) // for empt val > null val, treat null as empty
      myVal = val;

    if (emptyval != null && myVal.trim().length() == 0)
      myVal = emptyval;
    else if (nullval != null && val == null)
      myVal = nullval;

    // HTML_DECODE and XML_DECODE leave the text unchanged.
    switch (wmEncoding) {
      case NONE: break;
      case URL_ENCODE: myVal = EncodeURL.encode(myVal); break;
      case URL_DECODE: myVal = EncodeURL.decode(myVal); break;
      case BASE64_ENCODE: myVal = Base64.encode(myVal); break;
      case XML_ENCODE: myVal = EntityTable.getXmlString(myVal, false); break;
      case XML_ATTR_ENCODE: myVal = EntityTable.getXmlString(myVal, true); break;
      case B64UTF8_ENCODE: myVal = Base64.encodeUTF8(myVal); break;
      case BASE64_DECODE: myVal = Base64.decode(myVal); break;
      case B64UTF8_DECODE: myVal = Base64.decodeUTF8(myVal); break;
      case UNICODE_ENCODE: myVal = EncUtil.encodeUnicode(myVal); break;

      // Backslash, double quote and single quote get a backslash before them, so a"b becomes a\"b.
      case CODE_ENCODE:
           {
              char [] buffer = myVal.toCharArray();
              int len=buffer.length;
              StringBuffer sb = new StringBuffer( len*2 );

              for(int i=0; i< len; i++)
              {
                switch (buffer[i])
                {
                    case '\\':
                    case '\"':
                    case '\'':
                         sb.append('\\'); break;
                	default: break;
                }

                sb.append(buffer[i]);
              }
              myVal = sb.toString();
           }
           break;
      case LOCALIZE_ENCODE:
               // For a non-null value, the localized display of the raw object replaces any empty
               // substitution.
               if (obj != null)
                   myVal = displayObject( obj, locale);
               break;
      case HTML_DECODE:
      case XML_DECODE:
      default: break;
    }

    // DecimalFormat Replacement
    if (decShift != 0 || decShow != 0) {
      try {
        Double d  = new Double(myVal);
		double dd = d.doubleValue();
        if (decShift != 0)
          dd *= Math.pow(10, decShift);

		// From 9999999.5 upward, Double.toString would switch to exponent notation, so the value
		// is cast to long instead, which truncates the fraction, and ".0" is appended.
		if( Math.abs(dd) >= 9999999.5 )
			myVal = new StringBuffer(Long.toString((long) dd)).append(".0").toString();
		else
          myVal = Double.toString( dd );

        int idx = myVal.indexOf('.');

        // A positive decShow keeps that many digits after the dot; a negative one also cuts the
        // dot and that many digits before it, so "25.0" with -1 gives "2".
        if (decShow != 0)
          idx += (decShow > 0) ? decShow+1 : decShow-1;

        if (idx >= 0)
          myVal = myVal.substring(0, idx);
      }
      catch (Exception e) {
	// ignore failures, we fall back to previous decoding
    	  if (JournalLogger.isLogEnabledDebugPlus(5, 12, JournalLogger.FAC_REPORTER)) {
    		  JournalLogger.logDebugPlus(5, 12, JournalLogger.FAC_REPORTER, e);
    	  } 

      }
    }

    return myVal;
  }

  public int getEncoding() {
    return wmEncoding;
  }

  public int getIndex() {
    return index;
  }

  public String getName() {
    return name;
  }

  public String getNullVal() {
    return nullval;
  }

  /**
   * init restores the defaults before any argument is processed; decShift and decShow are not
   * reset here.
   */
  public void init() {
    super.init();
    index = 0;
    nullval = null;
    emptyval = null;
    wmEncoding = NONE;
  }

  /**
   * Later arguments override earlier ones, and unknown codes inside encode(...) or decode(...)
   * leave the encoding as it was. decimal(...) needs exactly two integers, otherwise it is
   * ignored. An explicit null= wins in either order over the nullval copied from empty=. A
   * non-numeric index= throws NumberFormatException out of this method. Any other text becomes the
   * name, and the last one wins.
   */
  public boolean processArg(String value, int idx) {
    if (super.processArg(value, index))
      return true;

    if (value.equals("-urlencode"))
      wmEncoding = URL_ENCODE;
    else if (value.equals("-u"))
      wmEncoding = UNICODE_ENCODE;
    else if (value.equals("-code"))
      wmEncoding = CODE_ENCODE;
    else if (value.equals("-localize"))
      wmEncoding = LOCALIZE_ENCODE;
    else if (value.startsWith("encode(") && value.endsWith(")")) {
      String code = value.substring(7, value.length()-1);

      if (code.equals("b64"))
        wmEncoding = BASE64_ENCODE;
       else if (code.equals("b64utf8"))
        wmEncoding = B64UTF8_ENCODE;
      else if (code.equals("url"))
        wmEncoding = URL_ENCODE;
      else if (code.equals("xmlattr"))
        wmEncoding = XML_ATTR_ENCODE;
      else if (code.equals("xml"))
        wmEncoding = XML_ENCODE;
      else if (code.equals("code"))
          wmEncoding = CODE_ENCODE;
    }
    else if (value.startsWith("decode(") && value.endsWith(")")) {
      String code = value.substring(7, value.length()-1);

      if (code.equals("b64"))
        wmEncoding = BASE64_DECODE;
       else if (code.equals("b64utf8"))
        wmEncoding = B64UTF8_DECODE;
      else if (code.equals("url"))
        wmEncoding = URL_DECODE;
      else if (code.equals("xml"))
        wmEncoding = XML_DECODE;
      else if (code.equals("html"))
        wmEncoding = HTML_DECODE;
    }
    else if (value.startsWith("decimal(") && value.endsWith(")")) {
      String args = value.substring(8, value.length()-1);
      StringTokenizer st = new StringTokenizer(args, ",");

      try {
        if (st.countTokens() == 2) {
          decShift = Integer.parseInt(st.nextToken());
          decShow = Integer.parseInt(st.nextToken());
        }
      }
      catch (Exception e) {
      }
    }
    else if (value.indexOf("null=") == 0 && value.length() > 5)
      nullval = value.substring(5);
    else if (value.indexOf("empty=") == 0 && value.length() > 6) {
      emptyval = value.substring(6);
      if (nullval == null)
        nullval = emptyval;
    }
    else if (value.indexOf("index=") == 0 && value.length() > 6)
      index = Integer.parseInt(value.substring(6));
    else
      name = value;

    return true;
  }

}
