/*
 * Converts between java.util.Locale values, POSIX locale names and colon-separated ulocale strings
 * such as urn:ulocale:pub:lang=fr-CA:region=AMERICA.CA. The getULocale methods and
 * getULocaleFromPosix build these strings, and getJavaLocale, getResourceLocale and
 * getPosixFromULocale parse them. Both directions share the cres bundle, which maps a region code
 * to a continent name. Building a string puts the continent in front of the region, and parsing
 * scans the region groups from the right for the first code the bundle knows. All members are
 * static, and that bundle, loaded once when the class initialises, is the only shared state.
 */
package com.wm.g11n.util;

import com.wm.g11n.util.data.iso639;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ListIterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public
class
ULocale
{
  private
  static
  final
  String
  preamble
    = "urn:ulocale:"
    ;

  /**
   * StringTokenizer skips empty tokens, so two separators in a row collapse into one and every
   * later section moves to a lower position.
   */
  private
  static
  final
  String
  sectionSeparator
    = ":"
    ;
  
  private 
  static
  final
  String
  groupSeparator
    = ".";
    ;
  private
  static
  final
  String
  javaID
    = "java.sun.com"
    ;
  
  private
  static
  final
  String
  publicID
    = "pub"
    ;
  
  private
  static
  final
  String
  langPfx
    = "lang="
    ;

  private
  static
  final
  String
  regionPfx
    = "region="
    ;
  
  private
  static
  final
  String
  variantPfx
    = "variant="
    ;
  
  /**
   * Vendor written by getULocaleFromPosix; when getJavaLocale sees it, a lang of POSIX or C
   * becomes an empty language.
   */
  private
  static
  final
  String
  xopenID
    = "POSIX"
    ;
  
  private
  static
  final
  String
  scriptPfx
    = "script="
    ;
  
  private
  static
  final
  String
  collationPfx
  = "collation="
  ;
  
  private
  static
  final
  String
  charsetPfx
    = "charset="
    ;
  
  private
  static
  final
  MessageFormat
  typeFmt
    = new MessageFormat("{0}={1}");
    ;
  
  /**
   * Section positions for the switch in getJavaLocale; only positions 0 through 4 have their own
   * case, and every later position is read as an optional key=value field.
   */
  private static final int URN_SECTION = 0;
  private static final int ULOCALE_SECTION = 1;
  private static final int VENDOR_SECTION = 2;
  private static final int LANG_SECTION = 3;
  private static final int REGION_SECTION = 4;
  private static final int SCRIPT_SECTION = 5;
  private static final int COLLATION_SECTION = 6;
  private static final int CHARSET_SECTION = 7;
  private static final int VARIANT_SECTION = 8;
  
  private
  static
  final
  String []
  vendors
  = 
    new
    String []
    {
      javaID,
      xopenID
    };
  
  /**
   * Maps a region code to a continent name. getString throws MissingResourceException for an
   * unknown code, and callers catch that to mean the region is unknown. The field stays null when
   * the bundle cannot be loaded.
   */
  private static ResourceBundle cres;
  
  static {
    try {
      cres = wmResourceBundleLoader.getBundle("com.wm.g11n.util.ULocaleContinents");
    }
    catch (MissingResourceException mre) {
      cres = null;
    }
  }
  
  /**
   * Splits the lang value on dots and cuts each group at its first hyphen, unless that hyphen
   * starts the group. It then keeps the rightmost group that the iso639 constructor accepts, so
   * no-NO@NY is tried as no. It returns the two-letter code when has2Code reports one and the
   * three-letter code otherwise; if no group is accepted, the default iso639 instance gives the
   * answer.
   */
  private static
  String
  buildLangFromTokens(String langcountry)
  {
    StringTokenizer stk = new StringTokenizer(langcountry, groupSeparator);
    Vector v = new Vector();
    while(stk.hasMoreTokens()) 
      v.add(stk.nextToken());
      
    String [] tokens = new String [v.size()];
    v.toArray(tokens);
    
    for(int ii = tokens.length - 1; ii >= 0; ii--) {
      if(tokens[ii].indexOf('-') > 0)
        tokens[ii] = tokens[ii].substring(0, tokens[ii].indexOf('-'));
    }
    
    
    iso639 lang = new iso639();
    
    for(int ii = tokens.length - 1; ii >=0; ii--) {
      try {
        lang = new iso639(tokens[ii]);
        break;
      }
      catch (IllegalArgumentException badArg) {
      
        continue;
      }
    }
      
    if(lang.has2Code())
      return lang.getIso2Code();
    else
      return lang.getIso3Code();
      
  }
  
    /**
     * Takes the rightmost group of the region value that cres knows, so EUROPE.EURO.DE yields DE.
     * Failing that, it uses the text after the first hyphen of the lang value, such as DE from
     * de-DE, if cres knows it; otherwise the result is empty. Null arguments count as empty, and a
     * code mapped to an empty continent still counts as known.
     */
    private static
  String
  buildRegionFromTokens(String langcountry, String variants)
  {
    String region = new String();
    String cdefregion = new String();
    
    if(langcountry == null)
      langcountry = "";
    if(variants == null)
      variants = "";
     
    if(langcountry.indexOf('-') > 0)
      cdefregion = langcountry.substring(langcountry.indexOf('-') + 1);
     
    StringTokenizer stk = new StringTokenizer(variants, groupSeparator);
    Vector v = new Vector();
    while(stk.hasMoreTokens()) 
      v.add(stk.nextToken());
      
    if(v.size() > 0) {
      // Moving the iterator to the end lets previous() walk the groups right to left; the loop
      // runs at most once per group.
      ListIterator li = v.listIterator();
      while(li.hasNext()) li.next();
      for(int ii = 0; ii < v.size(); ii++) {
        try {
          String varregion = (String) li.previous();
          cres.getString(varregion); // do we know this as a region?
          region = varregion;
          break;
        }
        catch (MissingResourceException ex) {
          continue;
        }
      }
    }
    
    if((region.length() == 0) && (cdefregion.length() > 0)) {
      try {
        cres.getString(cdefregion);
        region = cdefregion;
      }
      catch (MissingResourceException ex) {
        // not a known region; leave it empty
      }
    }
    
    return(region);
  }

  private
  static
  String
  calculateLanguage(Locale l)
  {
    StringBuffer stb = new StringBuffer();
    String lang = l.getLanguage();
    String region = l.getCountry();
    String variant = l.getVariant();
    
    if((lang.length() == 0) || (lang == null))
      return((new String("")));
    stb.append(lang);
    if(region.length() > 0) {
      stb.append('-');
      stb.append(region);
    }
    
    if(lang.equalsIgnoreCase("no") && variant.equalsIgnoreCase("NY")) {
      stb.append("@");
      stb.append(variant);
    }
    
    return(stb.toString());
  }

  /**
   * Joins the continent, an EURO marker for that variant, and the country with dots, so de/DE/EURO
   * gives EUROPE.EURO.DE. A country that cres lacks, or maps to an empty string, is written bare.
   * An empty country yields an empty string whatever the variant.
   */
  private
  static
  String
  calculateRegion(Locale l)
  {
    StringBuffer stb = new StringBuffer();
    String lang = l.getLanguage();
    String country = l.getCountry();
    String variant = l.getVariant();
    String res = new String();
    
    if(country.length() > 0) {
      try {
        res = cres.getString(country);
      }
      catch (MissingResourceException mre) {
        res = "";
      }
      if(res.length() > 0) {
        stb.append(res);
        stb.append(".");
      }
    
      if(variant.equalsIgnoreCase("EURO")) {
        stb.append("EURO");
        stb.append(".");
      }
    }
    
    stb.append(country);
    
    return(stb.toString());
  }

  /**
   * Reads lang=, region= and variant= fields in any order, matching the prefixes
   * case-insensitively. A repeated field keeps its last value, and any other key=value field is
   * ignored. A field with no = throws ParseException carrying that field and offset 0.
   */
  private
  static
  Locale
  constructLocaleFromArray(String [] values)
    throws ParseException
  {
    int lang_idx   = -1;
    int region_idx = -1;
    int variant_idx = -1;

    String lang = "";
    String region = "";
    String variant = "";

    for(int i = 0; i < values.length; i++) {
      if(values[i].regionMatches(true, 0, langPfx, 0, langPfx.length())) {
        lang_idx = i;
        lang = values[i].substring((values[i].indexOf('=') + 1));
      }
      else if(values[i].regionMatches(true, 0, regionPfx, 0, regionPfx.length())) {
        region_idx = i;
        region = values[i].substring((values[i].indexOf('=') + 1));
      }
      else if(values[i].regionMatches(true, 0, variantPfx, 0, variantPfx.length())) { 
        variant_idx = i;
        variant = values[i].substring((values[i].indexOf('=') + 1));
      }
      else if (values[i].indexOf('=') < 0) {
        throw new ParseException(values[i], 0);
      }
    }

    String region_string = buildRegionFromTokens(lang, region);
    String lang_string = buildLangFromTokens(lang);
    
    return(new Locale(lang_string, region_string, variant));
  }
  
  private
  static
  String
  constructPosixFromArray(String [] values)
    throws ParseException
  {
    String retval = null;

    int    lang_idx   = -1;
    int    region_idx = -1;
    int    variant_idx = -1;
    int       cset_idx = -1;
    
    String lang = "";
    String region = "";
    String variant = "";
    String cset  = System.getProperty("file.encoding");

    for(int i = 0; i < values.length; i++)
      {
      if(values[i].regionMatches(true, 0, langPfx, 0, langPfx.length())) 
	{
	  lang_idx = i;
	  lang = values[i].substring((values[i].indexOf('=') + 1));
	}
      else if(values[i].regionMatches(true, 0, regionPfx, 0, regionPfx.length())) 
	{
	  region_idx = i;
	  region = values[i].substring((values[i].indexOf('=') + 1));
	}
      else if(values[i].regionMatches(true, 0, variantPfx, 0, variantPfx.length())) 
	{ 
	  variant_idx = i;
	  variant = values[i].substring((values[i].indexOf('=') + 1));
	}
      else if(values[i].regionMatches(true, 0, charsetPfx, 0, charsetPfx.length()))
	{
	  cset_idx = i;
	  cset = values[i].substring((values[i].indexOf('=') + 1));
	}
      else if (values[i].indexOf('=') < 0) 
	{
	  throw new ParseException(values[i], 0);
	}
    }
    
    String region_string = buildRegionFromTokens(lang, region);
    String posix_string = buildLangFromTokens(lang);
    
    if(region_string.length() > 0)
      posix_string += ("_" + region_string);
    
    if(cset_idx >= 0)
      posix_string += ("." + cset);
    
    if(variant_idx >= 0)
      posix_string += ("@" + variant);
    
    retval = posix_string;
    return(retval);
  }
  
  
  /**
   * Rethrows a ParseException from getJavaLocale as a new one with the same message and offset.
   */
  public 
  static
  Locale
  getFormatLocale(String uloc)
    throws ParseException
  {
    Locale retLoc = null;
    try {
      retLoc = ULocale.getJavaLocale(uloc);
    }
    catch (ParseException e) {
      throw new ParseException(e.getMessage(), e.getErrorOffset());
    }
    return(retLoc);
  }

  /**
   * Parses by position: urn, ulocale, the vendor, a lang= section, then a region= section, all
   * case-insensitive. A mismatch throws ParseException whose offset is the section index, not a
   * character position. Sections past the end of the string are not checked, so
   * urn:ulocale:pub:lang=fr is accepted with an empty region.
   */
  public 
  static
  Locale
  getJavaLocale(String uloc)
    throws ParseException
  {
    StringTokenizer stk = new StringTokenizer(uloc, sectionSeparator);
    int sectionCount = 0;
    int tokenCount   = 0;

    String lang = new String();
    String region = new String();
    String variant = new String();

    String token = new String();

    String charvalue = new String();
    String langvalue = new String();
    String regionvalue = new String();

    boolean isPosix = false;
    
    tokenCount = stk.countTokens();
    
    for(sectionCount = 0; sectionCount < tokenCount; sectionCount++) 
      {
      token = (String) stk.nextElement();
      
      switch(sectionCount) 
	{
	case URN_SECTION:			// check for "urn"
	  if(!token.equalsIgnoreCase("urn"))
	    throw new ParseException(uloc, sectionCount);
	  break;
	case ULOCALE_SECTION:		// check for "ulocale"
	  if(!token.equalsIgnoreCase("ulocale"))
	    throw new ParseException(uloc, sectionCount);
	  break;
	case VENDOR_SECTION:		// we only know POSIX, really
	  if(token.equalsIgnoreCase(xopenID))
	    isPosix = true;
	  break;
	case LANG_SECTION:			// we need a lang
	  if(!token.toUpperCase().startsWith(langPfx.toUpperCase())) {
	    throw new ParseException(uloc, sectionCount);
	  }
	  lang = token.substring(token.indexOf('=') + 1);
	  // for the POSIX vendor, a POSIX or C lang is left blank
	  if(isPosix && (lang.equalsIgnoreCase("POSIX") || lang.equalsIgnoreCase("C")))
	    lang = "";
	  break;
	case REGION_SECTION:			// we need a region
	  if(!token.toUpperCase().startsWith(regionPfx.toUpperCase())) {
	    throw new ParseException(uloc, sectionCount);
	  }
	  region = token.substring(token.indexOf('=') + 1);
	  break;
	// Only variant= reaches the returned Locale; unknown keys are skipped without error.
	default: 
	  // these fields are optional and can be in any order
	  String upperToken = token.toUpperCase();
	  if(upperToken.startsWith(variantPfx.toUpperCase())) 
	    variant = token.substring(token.indexOf('=') + 1);
	  else if(upperToken.startsWith(charsetPfx.toUpperCase())) 
	    charvalue = token.substring(token.indexOf('=') + 1);
	  else if(upperToken.startsWith(collationPfx.toUpperCase())) 
	    langvalue = token.substring(token.indexOf('=') + 1);
	  else if(upperToken.startsWith(scriptPfx.toUpperCase())) 
	    regionvalue = token.substring(token.indexOf('=') + 1);
	  break;
	}
      }
    // now do the actual work
    
    region = buildRegionFromTokens(lang, region);
    // Runs after the region call because that call reads the country after the hyphen in the raw
    // lang value; reducing lang first would turn de-DE into de and lose that fallback.
    lang = buildLangFromTokens(lang);
    
    // empty lang/region/variant give an invariant-like locale
    if(lang.length() == 0)
      lang = new String("");
    if(region.length() == 0)
      region = new String("");
    if(variant.length() == 0)
      variant = new String("");
      
    return(new Locale(lang, region, variant));
  }
  
  /**
   * Needs three or more sections, or it throws with offset -1. It checks urn and ulocale, drops
   * the vendor, and hands the remaining sections, in any order, to constructPosixFromArray. A
   * ParseException from there is replaced by one holding the whole input and offset 2. For
   * example, urn:ulocale:POSIX:lang=en:region=AMERICA.US gives en_US when iso639 yields en.
   */
  public
  static
  String 
  getPosixFromULocale(String uloc) 
    throws ParseException
  {
    StringTokenizer stk = new StringTokenizer(uloc, sectionSeparator);
    int sectionCount = 0;
    int tokenCount   = 0;
    
    String lang = new String();
    String region = new String();
    String variant = new String();
    String cset = new String();
    String token = new String();
    
    String charvalue = new String();
    String langvalue = new String();
    String regionvalue = new String();
    
    tokenCount = stk.countTokens();
    
    if(tokenCount < 3)
      throw new ParseException(uloc, -1);
    
    if(!stk.nextToken().equalsIgnoreCase("urn"))
      throw new ParseException(uloc, 0);
    
    if(!stk.nextToken().equalsIgnoreCase("ulocale"))
      throw new ParseException(uloc, 1);
    

    token = stk.nextToken();
    
    Vector v = new Vector();
    while(stk.hasMoreTokens())
      v.add(stk.nextToken());
    
    String [] values = new String [v.size()];
    v.toArray(values);
    
    try {
      return(constructPosixFromArray(values));
    }
    catch (ParseException pe) {
      throw new ParseException(uloc, 2);
    }

  }

  /**
   * Checks the string's opening sections as getPosixFromULocale does, but builds a Locale through
   * constructLocaleFromArray, so unlike getJavaLocale the fields need no fixed positions.
   */
  public 
  static
  Locale
  getResourceLocale(String uloc) 
    throws ParseException
  {
    Locale intl = null;
    intl = new Locale("", "");
    
    StringTokenizer stk = new StringTokenizer(uloc, sectionSeparator);
    int sectionCount = 0;
    int tokenCount   = 0;
    
    String lang = new String();
    String region = new String();
    String variant = new String();
    String token = new String();
    
    tokenCount = stk.countTokens();
    
    if(tokenCount < 3)
      throw new ParseException(uloc, -1);
    
    if(!stk.nextToken().equalsIgnoreCase("urn"))
      throw new ParseException(uloc, 0);
    
    if(!stk.nextToken().equalsIgnoreCase("ulocale"))
      throw new ParseException(uloc, 1);

    token = stk.nextToken();
    
    Vector v = new Vector();
    while(stk.hasMoreTokens())
      v.add(stk.nextToken());
    
    String [] values = new String [v.size()];
    v.toArray(values);
    
    try {
      return(constructLocaleFromArray(values));
    }
    catch (ParseException pe) {
      throw new ParseException(uloc, 2);
    }
  }
  
  /**
   * The vendor is javaID when the locale has a variant and pub otherwise. The lang=, region= and
   * variant= sections follow only when non-empty, with colons only between sections that are
   * present. A locale with an empty language, country and variant gives urn:ulocale:pub: with a
   * trailing colon.
   */
  public 
  static
  String
  getULocale(Locale locale)
  {
    StringBuffer ulocale = new StringBuffer();
    boolean haveLang = false;
    boolean haveRegion = false;
    boolean haveVar = false;
    
    ulocale.append(preamble);
    
    String lang = new String();
    String region = new String();
    String variant = new String();
    
    // compute the language identifier
    lang = calculateLanguage(locale);
    if(lang.length() > 0) {
      // construct the language spec
      haveLang = true;
    }
    
    region = calculateRegion(locale);
    if(region.length() > 0) {
      haveRegion = true;
    }
    
    variant = locale.getVariant();
    if(variant.length() > 0) {
      haveVar = true;
    }
    
    if(haveVar) {
      ulocale.append(javaID);
      variant = variantPfx + variant;
    }
    else
      ulocale.append(publicID);
    
    ulocale.append(sectionSeparator);
    
    if(haveLang) {
      ulocale.append(langPfx);
      ulocale.append(lang);
      if(haveRegion || haveVar) 
	ulocale.append(sectionSeparator);
    }
    
    if(haveRegion) {
      ulocale.append(regionPfx);
      ulocale.append(region);
      if(haveVar) 
	ulocale.append(sectionSeparator);
    }
    
    if(haveVar) {
      ulocale.append(variant);
    }

    return(ulocale.toString());
  }

  /**
   * Region and variant come from regionCode, but the lang section still carries the country of
   * locale itself, so en_US with de_DE gives urn:ulocale:pub:lang=en-US:region=EUROPE.DE.
   */
  public 
  static
  String
  getULocale(Locale locale, Locale regionCode)
  {
    StringBuffer ulocale = new StringBuffer();
    boolean haveLang = false;
    boolean haveRegion = false;
    boolean haveVar = false;
    
    ulocale.append(preamble);
    
    String lang = new String();
    String region = new String();
    String variant = new String();
    
    // compute the language identifier
    lang = calculateLanguage(locale);
    if(lang.length() > 0) {
      // construct the language spec
      haveLang = true;
    }
    
    region = calculateRegion(regionCode);
    if(region.length() > 0) {
      haveRegion = true;
    }
    
    variant = regionCode.getVariant();
    if(variant.length() > 0) {
      haveVar = true;
    }
    
    if(haveVar) {
      ulocale.append(javaID);
      variant = variantPfx + variant;
    }
    else
      ulocale.append(publicID);
    
    ulocale.append(sectionSeparator);
    
    if(haveLang) {
      ulocale.append(langPfx);
      ulocale.append(lang);
      if(haveRegion || haveVar) 
	ulocale.append(sectionSeparator);
    }
    
    if(haveRegion) {
      ulocale.append(regionPfx);
      ulocale.append(region);
      if(haveVar) 
	ulocale.append(sectionSeparator);
    }
    
    if(haveVar) {
      ulocale.append(variant);
    }

    return(ulocale.toString());
  }

  /**
   * The tokenizer returns the delimiters _ . @ as tokens, so each delimiter decides how the next
   * token is labelled. For example, de_DE.UTF-8@euro gives
   * urn:ulocale:POSIX:lang=de:region=EUROPE.DE:charset=UTF-8:variant=euro. An empty name makes the
   * first nextToken throw NoSuchElementException.
   */
  public
  static
  String
  getULocaleFromPosix(String posix)
  {
    StringBuffer ulocale = new StringBuffer();
    ulocale.append(preamble);
    
    ulocale.append(xopenID);
    ulocale.append(sectionSeparator);
    
    StringTokenizer stk = new StringTokenizer(posix, "_.@", true);
    int tokCount = stk.countTokens();
    String token = stk.nextToken();
    
    ulocale.append(langPfx);
    ulocale.append(token);
    
    while(stk.hasMoreTokens()) {
      token = stk.nextToken();
      ulocale.append(sectionSeparator);
      
      if(token.equals("_")) {
	// region
	String region = stk.nextToken();
	ulocale.append(regionPfx);
	// Unlike calculateRegion, a known code whose continent is empty still gets the dot, leaving a
	// leading dot that the parsers' tokenizer skips; an unknown code is written bare.
	try {
	  ulocale.append(cres.getString(region));
	  ulocale.append(".");
	}
	catch (MissingResourceException me) {
	  // no continent known for this region
	}
	ulocale.append(region);
      }
      else if (token.equals(".")) {
	ulocale.append(charsetPfx);
	ulocale.append(stk.nextToken());
      }
      else if (token.equals("@")) {
	ulocale.append(variantPfx);
	ulocale.append(stk.nextToken());
      }
      else
	System.out.println("mungled " + stk.nextToken());
    }
    
    return(ulocale.toString());
  }
}
