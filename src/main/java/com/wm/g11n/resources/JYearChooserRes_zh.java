/*
 * Gives the zh locale the year limits 1900 and 2100, stored as strings rather than integers.
 */
package com.wm.g11n.resources;

public class JYearChooserRes_zh extends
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
