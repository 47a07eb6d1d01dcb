package com.wm.lang.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The <code>DefaultXmlHostServices</code> class is a default implementation
 * of <code>XmlHostServices</code>.  It opens the given system id as a URL
 * and falls back to reading it as a local file path.
 */
public class DefaultXmlHostServices implements XmlHostServices {
  
  /**
   * Returns the inputStream for reading from the given system id.
   * @param systemId the system id in URL from, i.e., "file://dir/dfile.xml"
   * @return the inputStream
   */
  public InputStream getInputStream( String systemId ) throws IOException {
  
    // the default behaviour is to assume the inputStream is represented by 
    // the systemId; if it is not a reachable URL, treat it as a file path
      try {
        return new URL( systemId ).openStream();
      }
      catch ( MalformedURLException | FileNotFoundException e ) {
        return new FileInputStream( new File( systemId ) );
      }
    
  }
}
