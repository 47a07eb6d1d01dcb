package com.wm.lang.xml.token;

import com.wm.util.Name;

import java.io.IOException;
import java.util.Hashtable;

public final class EntityTable {
    static final Name NAME_AMP = Name.create("amp");
    static final Name NAME_LT = Name.create("lt");
    static final Name NAME_GT = Name.create("gt");
    static final Name NAME_QUOT = Name.create("quot");
    static final Name NAME_APOS = Name.create("apos");

    static final CharacterEntity CHAR_AMP = new CharacterEntity(NAME_AMP, '&');
    static final CharacterEntity CHAR_LT = new CharacterEntity(NAME_LT, '<');
    static final CharacterEntity CHAR_GT = new CharacterEntity(NAME_GT, '>');
    static final CharacterEntity CHAR_QUOT = new CharacterEntity(NAME_QUOT, '"');
    static final CharacterEntity CHAR_APOS = new CharacterEntity(NAME_APOS, '\'');

    static final int CHAR_TABLE_SIZE = 256;
    static volatile Character[] charTable;
    static volatile String[] charAsStringTable;
    static volatile Hashtable htmlEntities;

    boolean containsGEs;
    Hashtable entities;

    static volatile Hashtable xmlGEs;

    EntityTable(boolean containsGEs) {
        this.containsGEs = containsGEs;
        if (containsGEs) {
            if (xmlGEs == null) {
                Hashtable table = new Hashtable();
                table.put(NAME_AMP, CHAR_AMP);
                table.put(NAME_LT, CHAR_LT);
                table.put(NAME_GT, CHAR_GT);
                table.put(NAME_QUOT, CHAR_QUOT);
                table.put(NAME_APOS, CHAR_APOS);
                xmlGEs = table;
            }
            entities = (Hashtable) xmlGEs.clone();
        } else {
            entities = new Hashtable();
        }
    }

    void addEntity(Entity entity) {
        if (entities.get(entity.getName()) == null) {
            entities.put(entity.getName(), entity);
        }
    }

    boolean containsGEs() {
        return containsGEs;
    }

    static String expandString(String s, EntityTable entityTable, boolean isXmlElseHtml)
            throws IOException, TokenException {
        int from, to;

        from = s.indexOf('&');
        if (from < 0) {
            return s;
        }

        StringBuffer sb = new StringBuffer();
        int len = s.length();

        if (from > 0) {
            to = 0;
            while (to < from) {
                sb.append(s.charAt(to++));
            }
        }

        do {
            to = s.indexOf(';', from);
            if (to >= 0) {

                String ref = s.substring(from + 1, to);
                int c;
                if (entityTable != null) {
                    c = -1;
                    String value = entityTable.resolveRef(ref);
                    if (value != null) {
                        sb.append(value);
                        c = 0;
                    }
                } else {
                    if (isXmlElseHtml)
                        c = resolveCharRef(ref);
                    else
                        c = resolveHtmlRef(ref);

                    if (c != -1) {
                        sb.append(toString(c));
                    }
                }

                if (c == -1) {
                    sb.append('&');
                    sb.append(ref);
                    sb.append(';');
                }

                /*
                 * find next reference
                 */
                from = s.indexOf('&', to);
                /*
                 * copy the plain characters between this reference and the next one
                 */
                if (from > to) {
                    while (++to < from) {
                        sb.append(s.charAt(to));
                    }
                }
            }
        } while (to >= 0 && from >= 0);

        if (from < 0) {
            from = to + 1;
        }
        if (from >= 0) {
            while (from < len) {
                sb.append(s.charAt(from++));
            }
        }

        return sb.toString();
    }

    Entity getEntity(Name name) {
        return (Entity) entities.get(name);
    }

    public static String getXmlString(String s, boolean isAttributeValue) {
        if (s == null) {
            return null;
        }

        StringBuffer sb = null;
        String escape;
        int to, from;
        int ch;

        int length = s.length();
        from = 0;
        while (from < length) {
            escape = null;
            for (to = from; to < length && escape == null; ) {
                ch = s.charAt(to);
                if (ch == '&') {
                    escape = "&amp;";
                } else if (ch == '<') {
                    escape = "&lt;";
                } else if (ch == '>') {
                    escape = "&gt;";
                } else if (ch == '\"' && isAttributeValue) {
                    escape = "&quot;";
                } else
                    ++to;
            }
            if (to != from) {
                if (escape != null) {
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    sb.append(s.substring(from, to));
                    sb.append(escape);
                } else {
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    sb.append(s.substring(from, to));
                }
            } else {
                if (sb == null) {
                    sb = new StringBuffer();
                }
                sb.append(escape);
            }
            from = to + 1;
        }

        if (sb == null) {
            return s;
        } else {
            return sb.toString();
        }
    }

    static void initClass() {
        Character[] chars = new Character[CHAR_TABLE_SIZE];
        String[] strings = new String[CHAR_TABLE_SIZE];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = new Character((char) i);
            strings[i] = chars[i].toString();
        }
        charAsStringTable = strings;
        charTable = chars;

        //
        // HTML character entities
        //
        Hashtable htmlEntities = new Hashtable();
        htmlEntities.put(Name.create("sp"), toChar(32)); /* space, U+0020 ISOnum */
        htmlEntities.put(Name.create("apos"), toChar(39)); /* apostrophe, U+0027 ISOnum */
        htmlEntities.put(Name.create("quot"), toChar(34)); /* quotation mark, U+0022 ISOnum */
        htmlEntities.put(Name.create("amp"), toChar(38)); /* ampersand, U+0026 ISOnum */
        htmlEntities.put(Name.create("lt"), toChar(60)); /* less-than sign, U+003C ISOnum */
        htmlEntities.put(Name.create("gt"), toChar(62)); /* greater-than sign, U+003E ISOnum */
        htmlEntities.put(Name.create("nbsp"), toChar(160)); /* no-break space, U+00A0 ISOnum */
        htmlEntities.put(Name.create("iexcl"), toChar(161)); /* inverted exclamation mark, U+00A1 ISOnum */
        htmlEntities.put(Name.create("cent"), toChar(162)); /* cent sign, U+00A2 ISOnum */
        htmlEntities.put(Name.create("pound"), toChar(163)); /* pound sign, U+00A3 ISOnum */
        htmlEntities.put(Name.create("curren"), toChar(164)); /* currency sign, U+00A4 ISOnum */
        htmlEntities.put(Name.create("yen"), toChar(165)); /* yen sign, U+00A5 ISOnum */
        htmlEntities.put(Name.create("brvbar"), toChar(166)); /* broken bar, U+00A6 ISOnum */
        htmlEntities.put(Name.create("sect"), toChar(167)); /* section sign, U+00A7 ISOnum */
        htmlEntities.put(Name.create("uml"), toChar(168)); /* diaeresis, U+00A8 ISOdia */
        htmlEntities.put(Name.create("copy"), toChar(169)); /* copyright sign, U+00A9 ISOnum */
        htmlEntities.put(Name.create("ordf"), toChar(170)); /* feminine ordinal indicator, U+00AA ISOnum */
        htmlEntities.put(Name.create("laquo"), toChar(171)); /* left-pointing double angle quotation  */
        // mark = left pointing guillemet, U+00AB ISOnum */
        htmlEntities.put(Name.create("not"), toChar(172)); /* not sign, U+00AC ISOnum */
        htmlEntities.put(Name.create("shy"), toChar(173)); /* soft hyphen = discretionary hyphen,  */
                                                           // U+00AD ISOnum */
        htmlEntities.put(Name.create("reg"), toChar(174)); /* registered sign = registered trade mark */
                                                           // sign, U+00AE ISOnum */
        htmlEntities.put(Name.create("macr"), toChar(175)); /* macron = spacing macron = overline  */
                                                            // APL overbar, U+00AF ISOdia */
        htmlEntities.put(Name.create("deg"), toChar(176)); /* degree sign, U+00B0 ISOnum */
        htmlEntities.put(Name.create("plusmn"), toChar(177)); /* plus-minus sign = plus-or-minus sign,  */
                                                              // U+00B1 ISOnum */
        htmlEntities.put(Name.create("sup2"), toChar(178)); /* superscript two = superscript digit two  */
                                                            // = squared, U+00B2 ISOnum */
        htmlEntities.put(Name.create("sup3"), toChar(179)); /* superscript three = superscript digit  */
                                                            // three = cubed, U+00B3 ISOnum */
        htmlEntities.put(Name.create("acute"), toChar(180)); /* acute accent = spacing acute,  */
                                                             // U+00B4 ISOdia */
        htmlEntities.put(Name.create("micro"), toChar(181)); /* micro sign, U+00B5 ISOnum */
        htmlEntities.put(Name.create("para"), toChar(182)); /* pilcrow sign = paragraph sign, U+00B6  */
                                                            // ISOnum */
        htmlEntities.put(Name.create("middot"), toChar(183)); /* middle dot = Georgian comma = Greek  */
                                                              // middle dot, U+00B7 ISOnum */
        htmlEntities.put(Name.create("cedil"), toChar(184)); /* cedilla = spacing cedilla, U+00B8 ISOdia */
        htmlEntities.put(Name.create("sup1"), toChar(185)); /* superscript one = superscript digit one, */
                                                            // U+00B9 ISOnum */
        htmlEntities.put(Name.create("ordm"), toChar(186)); /* masculine ordinal indicator, U+00BA ISOnum */
        htmlEntities.put(Name.create("raquo"), toChar(187)); /* right-pointing double angle quotation  */
                                                             // mark = right pointing guillemet, U+00BB ISOnum */
        htmlEntities.put(Name.create("frac14"), toChar(188)); /* vulgar fraction one quarter = fraction  */
                                                              // one quarter, U+00BC ISOnum */
        htmlEntities.put(Name.create("frac12"), toChar(189)); /* vulgar fraction one half = fraction  */
                                                              // one half, U+00BD ISOnum */
        htmlEntities.put(Name.create("frac34"), toChar(190)); /* vulgar fraction three quarters = fraction */
                                                              // three quarters, U+00BE ISOnum */
        htmlEntities.put(Name.create("iquest"), toChar(191)); /* inverted question mark = turned question */
                                                              // mark, U+00BF ISOnum */
        htmlEntities.put(Name.create("Agrave"), toChar(192)); /* Latin capital letter A with grave =  */
                                                              // Latin capital letter A grave, U+00C0 ISOlat1 */
        htmlEntities.put(Name.create("Aacute"), toChar(193)); /* Latin capital letter A with acute, U+00C1 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Acirc"), toChar(194)); /* Latin capital letter A with circumflex, */
                                                             // U+00C2 ISOlat1 */
        htmlEntities.put(Name.create("Atilde"), toChar(195)); /* Latin capital letter A with tilde, U+00C3 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Auml"), toChar(196)); /* Latin capital letter A with diaeresis, */
                                                            // U+00C4 ISOlat1 */
        htmlEntities.put(Name.create("Aring"), toChar(197)); /* Latin capital letter A with ring above =  */
                                                             // Latin capital letter A ring, U+00C5 ISOlat1 */
        htmlEntities.put(Name.create("AElig"), toChar(198)); /* Latin capital letter AE = Latin capital  */
                                                             // ligature AE, U+00C6 ISOlat1 */
        htmlEntities.put(Name.create("Ccedil"), toChar(199)); /* Latin capital letter C with cedilla,  */
                                                              // U+00C7 ISOlat1 */
        htmlEntities.put(Name.create("Egrave"), toChar(200)); /* Latin capital letter E with grave,  */
                                                              // U+00C8 ISOlat1 */
        htmlEntities.put(Name.create("Eacute"), toChar(201)); /* Latin capital letter E with acute, U+00C9 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Ecirc"), toChar(202)); /* Latin capital letter E with circumflex, */
                                                             // U+00CA ISOlat1 */
        htmlEntities.put(Name.create("Euml"), toChar(203)); /* Latin capital letter E with diaeresis,  */
                                                            // U+00CB ISOlat1 */
        htmlEntities.put(Name.create("Igrave"), toChar(204)); /* Latin capital letter I with grave,  */
                                                              // U+00CC ISOlat1 */
        htmlEntities.put(Name.create("Iacute"), toChar(205)); /* Latin capital letter I with acute, U+00CD */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Icirc"), toChar(206)); /* Latin capital letter I with circumflex, */
                                                             // U+00CE ISOlat1 */
        htmlEntities.put(Name.create("Iuml"), toChar(207)); /* Latin capital letter I with diaeresis,  */
                                                            // U+00CF ISOlat1 */
        htmlEntities.put(Name.create("ETH"), toChar(208)); /* Latin capital letter ETH, U+00D0 ISOlat1 */
        htmlEntities.put(Name.create("Ntilde"), toChar(209)); /* Latin capital letter N with tilde, U+00D1 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Ograve"), toChar(210)); /* Latin capital letter O with grave,  */
                                                              // U+00D2 ISOlat1 */
        htmlEntities.put(Name.create("Oacute"), toChar(211)); /* Latin capital letter O with acute, U+00D3 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Ocirc"), toChar(212)); /* Latin capital letter O with circumflex, */
                                                             // U+00D4 ISOlat1 */
        htmlEntities.put(Name.create("Otilde"), toChar(213)); /* Latin capital letter O with tilde, U+00D5 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Ouml"), toChar(214)); /* Latin capital letter O with diaeresis,  */
                                                            // U+00D6 ISOlat1 */
        htmlEntities.put(Name.create("times"), toChar(215)); /* multiplication sign, U+00D7 ISOnum */
        htmlEntities.put(Name.create("Oslash"), toChar(216)); /* Latin capital letter O with stroke = Latin */
                                                              // capital letter O slash, U+00D8 ISOlat1 */
        htmlEntities.put(Name.create("Ugrave"), toChar(217)); /* Latin capital letter U with grave,  */
                                                              // U+00D9 ISOlat1 */
        htmlEntities.put(Name.create("Uacute"), toChar(218)); /* Latin capital letter U with acute, U+00DA */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("Ucirc"), toChar(219)); /* Latin capital letter U with circumflex, */
                                                             // U+00DB ISOlat1 */
        htmlEntities.put(Name.create("Uuml"), toChar(220)); /* Latin capital letter U with diaeresis,  */
                                                            // U+00DC ISOlat1 */
        htmlEntities.put(Name.create("Yacute"), toChar(221)); /* Latin capital letter Y with acute, U+00DD */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("THORN"), toChar(222)); /* Latin capital letter THORN, U+00DE ISOlat1 */
        htmlEntities.put(Name.create("szlig"), toChar(223)); /* Latin small letter sharp s = ess-zed,  */
                                                             // U+00DF ISOlat1 */
        htmlEntities.put(Name.create("agrave"), toChar(224)); /* Latin small letter a with grave = Latin  */
                                                              // small letter a grave, U+00E0 ISOlat1 */
        htmlEntities.put(Name.create("aacute"), toChar(225)); /* Latin small letter a with acute, U+00E1 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("acirc"), toChar(226)); /* Latin small letter a with circumflex, */
                                                             // U+00E2 ISOlat1 */
        htmlEntities.put(Name.create("atilde"), toChar(227)); /* Latin small letter a with tilde, U+00E3 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("auml"), toChar(228)); /* Latin small letter a with diaeresis,  */
                                                            // U+00E4 ISOlat1 */
        htmlEntities.put(Name.create("aring"), toChar(229)); /* Latin small letter a with ring above =  */
                                                             // Latin small letter a ring, U+00E5 ISOlat1 */
        htmlEntities.put(Name.create("aelig"), toChar(230)); /* Latin small letter ae = Latin small  */
                                                             // ligature ae, U+00E6 ISOlat1 */
        htmlEntities.put(Name.create("ccedil"), toChar(231)); /* Latin small letter c with cedilla,  */
                                                              // U+00E7 ISOlat1 */
        htmlEntities.put(Name.create("egrave"), toChar(232)); /* Latin small letter e with grave,  */
                                                              // U+00E8 ISOlat1 */
        htmlEntities.put(Name.create("eacute"), toChar(233)); /* Latin small letter e with acute, U+00E9 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("ecirc"), toChar(234)); /* Latin small letter e with circumflex, */
                                                             // U+00EA ISOlat1 */
        htmlEntities.put(Name.create("euml"), toChar(235)); /* Latin small letter e with diaeresis,  */
                                                            // U+00EB ISOlat1 */
        htmlEntities.put(Name.create("igrave"), toChar(236)); /* Latin small letter i with grave,  */
                                                              // U+00EC ISOlat1 */
        htmlEntities.put(Name.create("iacute"), toChar(237)); /* Latin small letter i with acute, U+00ED */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("icirc"), toChar(238)); /* Latin small letter i with circumflex, */
                                                             // U+00EE ISOlat1 */
        htmlEntities.put(Name.create("iuml"), toChar(239)); /* Latin small letter i with diaeresis,  */
                                                            // U+00EF ISOlat1 */
        htmlEntities.put(Name.create("eth"), toChar(240)); /* Latin small letter eth, U+00F0 ISOlat1 */
        htmlEntities.put(Name.create("ntilde"), toChar(241)); /* Latin small letter n with tilde, U+00F1 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("ograve"), toChar(242)); /* Latin small letter o with grave,  */
                                                              // U+00F2 ISOlat1 */
        htmlEntities.put(Name.create("oacute"), toChar(243)); /* Latin small letter o with acute, U+00F3 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("ocirc"), toChar(244)); /* Latin small letter o with circumflex, */
                                                             // U+00F4 ISOlat1 */
        htmlEntities.put(Name.create("otilde"), toChar(245)); /* Latin small letter o with tilde, U+00F5 */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("ouml"), toChar(246)); /* Latin small letter o with diaeresis,  */
                                                            // U+00F6 ISOlat1 */
        htmlEntities.put(Name.create("divide"), toChar(247)); /* division sign, U+00F7 ISOnum */
        htmlEntities.put(Name.create("oslash"), toChar(248)); /* Latin small letter o with stroke, = Latin */
                                                              // small letter o slash, U+00F8 ISOlat1 */
        htmlEntities.put(Name.create("ugrave"), toChar(249)); /* Latin small letter u with grave,  */
                                                              // U+00F9 ISOlat1 */
        htmlEntities.put(Name.create("uacute"), toChar(250)); /* Latin small letter u with acute, U+00FA */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("ucirc"), toChar(251)); /* Latin small letter u with circumflex, */
                                                             // U+00FB ISOlat1 */
        htmlEntities.put(Name.create("uuml"), toChar(252)); /* Latin small letter u with diaeresis,  */
                                                            // U+00FC ISOlat1 */
        htmlEntities.put(Name.create("yacute"), toChar(253)); /* Latin small letter y with acute, U+00FD */
                                                              // ISOlat1 */
        htmlEntities.put(Name.create("thorn"), toChar(254)); /* Latin small letter thorn, U+00FE ISOlat1 */
        htmlEntities.put(Name.create("yuml"), toChar(255)); /* Latin small letter y with diaeresis,  */
                                                            // U+00FF ISOlat1 */
        EntityTable.htmlEntities = htmlEntities;
    }

    static int resolveCharRef(String ref) {
        if (ref.length() >= 2 && ref.charAt(0) == '#') {
            try {
                if (ref.charAt(1) != 'x')
                    return Integer.parseInt(ref.substring(1));
                else if (ref.length() >= 3)
                    return Integer.parseInt(ref.substring(2), 16);
            } catch (NumberFormatException nfe) {
            }
        }
        return -1;
    }

    static int resolveHtmlRef(String ref) {
        int c = resolveCharRef(ref);
        if (c != -1)
            return c;

        if (ref.length() > 0) {
            if (htmlEntities == null) {
                initClass();
            }
            Character ch = (Character) htmlEntities.get(Name.create(ref));
            if (ch != null) {
                return ch.charValue();
            }
        }
        return -1;
    }

    String resolveRef(String ref) throws IOException, TokenException {
        int c = resolveCharRef(ref);
        if (c != -1) {
            return toString(c);
        } else if (ref.length() > 0) {
            Entity entity = getEntity(Name.create(ref));
            if (entity != null) {
                return entity.getExpandedValue();
            }
        }
        return null;
    }

    static Character toChar(int c) {
        if (charTable == null)
            initClass();
        if (c < CHAR_TABLE_SIZE)
            return charTable[c];
        else
            return new Character((char) c);
    }

    static String toString(int c) {
        if (charAsStringTable == null)
            initClass();
        if (c >= 0 && c < CHAR_TABLE_SIZE)
            return charAsStringTable[c];
        else if (Character.isValidCodePoint(c))
            return new String(Character.toChars(c));
        else // no such code point: expands to nothing, as StringEntity takes no null here
            return "";
    }
}
