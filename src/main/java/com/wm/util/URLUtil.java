package com.wm.util;

import com.wm.lang.xml.Node;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class provides a set of static utility methods of convert the various
 * forms of URL specification (absolute and relative) to an absolute form,
 * suitable for subsequent parse and other operations.
 *
 */
public class
URLUtil
{
  public static void main (String args[])
  {
  }

  public static final String qualify(String qualifiedURL, String url)
  {
    if (qualifiedURL == null || url == null) return url;
    if (qualifiedURL != null && qualifiedURL.length()>0) {
      try {
        URL validURL = new URL(qualifiedURL); // absolute
        // An absolute base delegates all resolution to Node.qualifyUrl.
        return Node.qualifyUrl(qualifiedURL, url);
      } catch (MalformedURLException mue) {
        // A file-path base only joins urls without a colon; others pass through unchanged.
        if (url.indexOf(':')<0) {
          // Replaces the base's file name. On a '/' platform, "/a/b/c.xml" with "d.xml" gives
          // "/a/b/d.xml". A base with no separator leaves url unchanged. ".." is not resolved
          // here.
          int lastSeparator = qualifiedURL.lastIndexOf(File.separator);
          if (lastSeparator != -1) {
            StringBuffer new_url = new StringBuffer();
            new_url.append(qualifiedURL.substring(0, lastSeparator + File.separator.length()));
            if (url!=null)
              new_url.append(url);
            url = new_url.toString();
          }
        }
      }
    }
    return url; // just use the url - on the assumption that this must
    // already be qualified!!!
  }
}
