/*
 * Holds the zh_HK year range, 1900 through 2100, as two strings, the same as the zh table.
 */
package com.wm.g11n.resources;

public class JYearChooserRes_zh_HK extends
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
