package com.wm.util;

import java.util.Hashtable;

/** 
 * <p>A class to map common encoding names to Java Canonical names.
 *
 * <p>This takes a string for an encoding (e.g. UTF-8 from html pages)
 * and converts it to a name that the JDK will understand. Names that are
 * not in the table are returned unchanged. But for special
 * names such as UTF-8, it is translated to UTF8.
 */
public class EncodingNames
{

    /**
     * nameMap maps alias to Java name; IANAMap is built from the same pairs in reverse.
     */
    static Hashtable nameMap, IANAMap;

    // Pairs of encoding name and jdk name.
    // The lookup of encoding names is case insensitive.
    static {
        // Keys must be uppercase, because lookups uppercase the input before searching.
        String [] nameListRaw = new String[] {
                "UTF8"       ,"UTF8"  ,
                // short form used by IANA
                "UTF-8"      ,"UTF8"  ,
                // USASCII and ISO 8859 encodings
                "ASCII"      ,"ASCII"  ,
                "ISO_8859-1" ,"8859_1" , 
                "ISO8859_1"  ,"8859_1" ,
                "ISO_8859-2" ,"8859_2" ,
                "ISO_8859-3" ,"8859_3" ,
                "ISO_8859-4" ,"8859_4" ,
                "ISO_8859-5" ,"8859_5" ,
                "ISO_8859-6" ,"8859_6" ,
                "ISO_8859-7" ,"8859_7" ,
                "ISO_8859-8" ,"8859_8" ,
                "ISO_8859-9" ,"8859_9" ,
                "ISO-8859-1" ,"8859_1" ,
                "ISO-8859-2" ,"8859_2" ,
                "ISO-8859-3" ,"8859_3" ,
                "ISO-8859-4" ,"8859_4" ,
                "ISO-8859-5" ,"8859_5" ,
                "ISO-8859-6" ,"8859_6" ,
                "ISO-8859-7" ,"8859_7" ,
                "ISO-8859-8" ,"8859_8" ,
                "ISO-8859-9" ,"8859_9" ,
                // Microsoft Western Windows codepage
                "CP1252"     ,"Cp1252",
                // IETF name for BIG5
                "BIG5"       ,"Big5"  ,
                // IANA name for BIG5
                "BIG-5"      ,"Big5"  ,
                // IETF name for GB2312 (simplified Chinese in PRC)
                "GB2312"     ,"EUC-CN"   ,
                // IETF name for Shift_JIS
                "SHIFT_JIS"  ,"SJIS",
                // IETF name for Extended Unix Character Set for Japanese
                "EUC-JP"     ,"EUC_JP"    ,
                // IETF name for Extended Unix Character Set for Taiwan
                "EUC-TW"     ,"EUC_TW"    ,
                // IETF registered name for Japanese (7-bit)
                "ISO-2022-JP"    ,"ISO2022JP" , 
                // IETF registered name for Korean
                "ISO-2022-KR"    ,"ISO2022KR" , 
                // IANA registered name for zh-cn (7-bit)
                "ISO-2022-CN"    ,"ISO2022CN" , 
                "GBK"        ,"GBK"       ,
                "EUC-KR"     ,"EUC_KR"    ,
                "EUC-CN"     ,"EUC_CN"    ,
                "JOHAB"      ,"Johab"     ,
                // Specify IBM encoding for java
                "IBM037"     ,"Cp037"     
        };

        // Capacity of one slot per pair with load factor 1, so the fixed table is filled without
        // rehashing.
        nameMap = new Hashtable((nameListRaw.length/2), 1);
        IANAMap = new Hashtable((nameListRaw.length/2), 1);

        for (int i = 0; i < nameListRaw.length; i += 2)
        {
            nameMap.put(nameListRaw[i], nameListRaw[i+1]);
            // Several aliases share a Java name, so the last pair wins in the reverse map, e.g.
            // "8859_1" maps back to "ISO-8859-9"'s sibling "ISO-8859-1" and "UTF8" maps to
            // "UTF-8".
            IANAMap.put(nameListRaw[i+1].toUpperCase(), nameListRaw[i]);
        }
    }

    public static String getIANAName(String name) {
        String ret;

        // Null, empty or "autodetect" in any case gives null; unlisted names come back unchanged,
        // in their original case.
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("autodetect"))
            ret = null;
        else
        {
           ret = (String) IANAMap.get(name.toUpperCase());
           if (ret == null) ret = name;
        }
        return ret;
    }

    public static String getJavaName(String name)
    {
        String ret;

        // Same rules as getIANAName: null for null, empty or "autodetect", and unlisted names
        // returned unchanged.
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("autodetect"))
            ret = null;
        else
        {
           ret = (String) nameMap.get(name.toUpperCase());
           if (ret == null) ret = name;
        }

        return ret;
    }

    public static void main(String[] argv) {
        if (argv.length == 0)
            System.out.println("Usage: EncodingNames name");
        else
        System.out.println("result=\"" + EncodingNames.getJavaName(argv[0]) + "\"");

    }
}
