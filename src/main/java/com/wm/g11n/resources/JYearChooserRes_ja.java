/*
 * Supplies the ja year range as the strings 1900 and 2100, which callers must parse as numbers.
 */
package com.wm.g11n.resources;

public class JYearChooserRes_ja extends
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
