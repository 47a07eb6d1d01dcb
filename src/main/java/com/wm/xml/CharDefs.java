package com.wm.xml;

import com.wm.util.Name;

import java.util.Hashtable;

/**
 * A class which stores the declarations of entity values for entity names
 */
public final class CharDefs  {

  // entity constants
  public static final int COPY    = 0;
  public static final int REG     = 1;
  public static final int AMP     = 2;
  public static final int GT      = 3;
  public static final int LT      = 4;
  public static final int QUOT    = 5;
  public static final int NBSP    = 6;
  public static final int APOS    = 7;

  /** The declared entity values, keyed by entity name. */
  Hashtable<Name, String> lookup;

  public CharDefs() {
    super();
    // Initial capacity is 50; entries are keyed by Name.
    this.lookup = new Hashtable<Name, String>(50);
  }

  /**
    * Associate a value with entity name
    *
    * @param name      the name used in the document to identify the entity
    *          e.g. "uuml" for "&amp;uuml;"
    * @param translation the actual unicode string value of the entity
    */
  public void add (Name name, String translation) {
    // Hashtable rejects null keys and values with NullPointerException, so such pairs are dropped
    // silently. Adding the same name again replaces the earlier value.
    if (name == null || translation == null)
      return;
    this.lookup.put(name, translation);
    return;
  }


  /** only these chars are escaped (but by a single char method:
    *  '<'->&lt; '"'->&quot; '\''->&apos; '&'->&amp; */
  public static String getXmlAttribute (String input) {
    // '>' is left as is. Each pass copies the run of ordinary chars up to the next special char,
    // then appends its replacement. For example, "a<b" gives "a" + "&lt;", then "b", producing
    // "a&lt;b".
    if (input == null)
      return null;
    StringBuffer b = null;
    int inputLength = input.length();
    int position=0;
    while (position<inputLength) {
      String replacement = null;
      int inputPos = position;
      while (position<inputLength && replacement == null) {
        // find next special char
        int c = input.charAt(position);
        switch(c) {
          case '&':
            replacement = "&amp;";
            break;
          case '<':
            replacement = "&lt;";
            break;
          case '\'':
            replacement = "&apos;";
            break;
          case '"':
            replacement = "&quot;";
            break;
          default:
            position++;
        }
      }
      // Positions are equal only when the first char scanned was special, because the outer
      // condition guarantees at least one scan step; replacement is then non-null.
      if (position == inputPos) {
        if (b == null)
          b = new StringBuffer();
        b.append(replacement);
      } else if (replacement != null) {
        if (b == null)
          b = new StringBuffer();
        b.append(input.substring(inputPos, position));
        b.append(replacement);
      } else {
        if (b == null)
          b = new StringBuffer();
        b.append(input.substring(inputPos, position));
      }
      // skip over replaced char
      position++;
    }
    // b stays null only for empty input, so only then is the input object itself returned.
    if (b == null)
      return input;
    return b.toString();
  }

  /** only these chars are escaped (but by a single char method):
    *  '<'->&lt; '&'->&amp; */
  public static String getXmlContent (String input) {
    if (input == null)
      return null;
    StringBuffer b = null;
    int inputLength = input.length();
    int position=0;
    while (position<inputLength) {
      String replacement = null;
      int inputPos = position;
      while (position<inputLength && replacement == null) {
        // find next special char
        int c = input.charAt(position);
        switch(c) {
          case '&':
            replacement = "&amp;";
            break;
          case '<':
            replacement = "&lt;";
            break;
          default:
            position++;
        }
      }
      if (position == inputPos) {
        if (b == null)
          b = new StringBuffer();
        b.append(replacement);
      } else if (replacement != null) {
        if (b == null)
          b = new StringBuffer();
        b.append(input.substring(inputPos, position));
        b.append(replacement);
      } else {
        if (b == null)
          b = new StringBuffer();
        b.append(input.substring(inputPos, position));
      }
      // skip over replaced char
      position++;
    }
    if (b == null)
      return input;
    return b.toString();
  }

  /**
   * ent is the name without '&' and ';' and must not be null. Returns -1 when it cannot be
   * translated. Table names match case-sensitively. "#160" parses as decimal and "#xA0" as hex,
   * both giving 160.
   */
  public static int iso8859val(String ent) {
    int len = ent.length();
    if (len < 1)
      return -1;
    if (ent.charAt(0) != '#') {
      int i;
      for (i=0; i<entities.length; i++) {
        if (ent.equals(entities[i]))
          break;
      }
      if (i == entities.length)
        return -1;
      return entValues[i];
    } else {
      try {
        if (len < 2)
          return -1;
        // Only a lowercase 'x' marks hex; "#X41" fails to parse and gives -1.
        if (ent.charAt(1)=='x') {
          if (len < 3)
            return -1;
          return Integer.parseInt(ent.substring(2), 16);
        } else
          return Integer.parseInt(ent.substring(1));
      } catch (NumberFormatException nfe) {
        return -1;
      }
    }
  }

  /**
    * Looks up an entity with the given name.
    * If found, returns the meaning of the entity without
    * ISO8859 translation.
    * If not found, attempts to translate using ISO8859.
    *
    * @return The entity meaning if found, the ISO8859 translation if possible,
    *  otherwise the original input.
    * @param name of the entity
    */
  public String lookup (String name) {
    // A declared value takes precedence over the built-in table and is returned untranslated.
    String s = lookup.get(Name.create(name));
    if (s != null)
      return s;
    return translate(name);
  }

  /**
    * Return the iso8859 translation of the entity
    *
    * @param ent  name used to identify the entity e.g. "nbsp" for "&amp;nbsp;"
    * @return the translated string, if ISO8859 numeric or well-known name, or
    *  the input as is, if translating not possible
    */
  public static String translate (String ent) {
    // Valid code points become their chars (a surrogate pair above 0xFFFF); for example, "nbsp"
    // and "#160" both yield char 160.
    int val = iso8859val(ent);
    if (val != -1)
      return Character.isValidCodePoint(val) ? new String(Character.toChars(val))
          : new Character((char)val).toString();
    else
      return ent;
  }

  /** Substitutes known entity references in string, returns a new string.
    * Unknown references are left as they are.
    * e.g. input '&amp;&quot;&lt;&gt; &#160;'
    *  would return '&"<> ' + (char)160
    * @param input the string to translate
    */
  public static String translateString (String input) {
    if (input == null)
      return null;
    StringBuffer result = new StringBuffer();
    int i = 0; //index into input
    int a = 0; //location of '&'
    while ((a = input.indexOf('&', i)) >= 0) {
      int j = input.indexOf(';', a);
      // The span from '&' to ';' is at most 8 chars, so names up to 6 chars are accepted.
      // "&middot;" fits, while "&#x000A0;" is copied as text.
      if (j > 0 && (j - a) <= 7) { //max length for xml entity
        result.append(input.substring(i, a));
        String ent = input.substring(a + 1, j);
        if (iso8859val(ent) != -1)
          result.append(translate(ent));
        else
          result.append(input.substring(a, j + 1));
        i = j + 1;
      } else {
        // A lone '&' is copied and the scan resumes right after it.
        result.append(input.substring(i, a + 1));
        i = a + 1;
      }
    }
    result.append(input.substring(i, input.length()));
    return result.toString();
  }

  /** well-known entity names */
  private static String entities[] = {
    "copy",   /* 0 */
    "reg",    /* 1 */
    "amp",    /* 2 */
    "gt",     /* 3 */
    "lt",     /* 4 */
    "quot",   /* 5 */
    "nbsp",   /* 6 */
    "middot", /* 7 */
    "sp",     /* 8 */
    "apos"    /* 9 */
  };

  /**
   * Parallel to entities: entValues[i] is the code for entities[i], so both arrays must change
   * together.
   */
  private static int entValues[] = {
    169,      /* 0 */
    174,      /* 1 */
    38,       /* 2 */
    62,       /* 3 */
    60,       /* 4 */
    34,       /* 5 */
    160,      /* 6 */
    183,      /* 7 */
    32,       /* 8 */
    39        /* 9 */
  };

}
