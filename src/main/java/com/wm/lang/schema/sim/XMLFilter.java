package com.wm.lang.schema.sim;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the XML instance files (*.xml, any letter case) of a test case directory.
 */
public class XMLFilter implements FilenameFilter {

   public boolean accept(File dir, String name) {
      return name.toLowerCase().endsWith(".xml");
   }
}
