/*
 * Repeats the zh year limits for zh_TW: LowerLimit 1900 and UpperLimit 2100, both kept as String
 * values.
 */
package com.wm.g11n.resources;

public class JYearChooserRes_zh_TW extends
                java.util.ListResourceBundle 
{
   static Object[][] contents = 
      {

      { "LowerLimit",   "1900"   }
      , { "UpperLimit", "2100"   }

      };
      protected Object[][] getContents() {
        return contents;
      }
}
