/*
 * The year range for JYearChooser, which parses both limits with Integer.parseInt and clamps years
 * to them.
 */
package com.wm.g11n.resources;

public class JYearChooserRes extends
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
