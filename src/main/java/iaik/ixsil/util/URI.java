package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.UtilsException;

/**
 * This class provides methods handling URIs in IXSIL.
 */
public class URI {

  /**
   * The scheme of this <CODE>URI</CODE>
   */
  protected String scheme_ = null;
  /**
   * The authority of this <CODE>URI</CODE>
   */
  protected String authority_ = null;
  /**
   * The path of this <CODE>URI</CODE>
   */
  protected String path_ = null;
  /**
   * The query of this <CODE>URI</CODE>
   */
  protected String query_ = null;
  /**
   * The reference of this <CODE>URI</CODE>
   */
  protected String reference_ = null;

  /**
   * Allowed characters for a <CODE>URI</CODE> reference
   */
  protected static final String REFERENCE_CHARS_ =
      "abcdefghijklmnopqrstuvwxyz"+
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
      "1234567890"+
      // unreserved and reserved characters
      "-_.!~*'();/?:@&=+$,";
  /**
   * Allowed characters for a <CODE>URI</CODE> query
   */
  protected static final String QUERY_CHARS_ =
      "abcdefghijklmnopqrstuvwxyz"+
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
      "1234567890"+
      // unreserved and reserved characters
      "-_.!~*'();/?:@&=+$"+",";
  /**
   * Allowed characters for a <CODE>URI</CODE> path
   */
  protected static final String PATH_CHARS_ =
      "abcdefghijklmnopqrstuvwxyz"+
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
      "1234567890"+
      // unreserved characters
      "-_.!~*'();"+
      // path separator char + others
      "/"+":@&=+$"+",";
  /**
   * Allowed characters for a <CODE>URI</CODE> authority
   */
  protected static final String AUTHORITY_CHARS_ =
      "abcdefghijklmnopqrstuvwxyz"+
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
      "1234567890"+
      // unreserved characters
      "-_.!~*'()"+
      // other authority characters
      ";"+":@&=+$"+",";
  /**
   * Allowed characters for a <CODE>URI</CODE> scheme
   */
  protected static final String SCHEME_CHARS_ =
      "abcdefghijklmnopqrstuvwxyz"+
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
      "1234567890"+
      // other allowed chars
      "-_.!~*'()+"+"-.";
  /**
   * Reserved characters for a <CODE>URI</CODE>
   */
  protected static final String RESERVED_= ";/?:@&=+$,";
  /**
   * Unreserved characters for a <CODE>URI</CODE>
   */
  protected static final String UNRESERVED_=
      "abcdefghijklmnopqrstuvwxyz"+
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ"+
      "1234567890"+
      // special unreserved characters
      "-_.!~*'()";

  /**
   * Return the current object in its serialized form.
   * @return the current object in its serialized form
   */
  public String toString() {
    // Null components are left out along with their delimiter, but an empty string still writes
    // its delimiter, so an empty query gives a bare "?". Path has no delimiter of its own.
    StringBuffer uriBuffer = new StringBuffer();
    if (scheme_!=null) {
      uriBuffer.append(scheme_+":");
    }
    if (authority_!=null) {
      uriBuffer.append("//"+authority_);
    }
    if (path_!=null) {
      uriBuffer.append(path_);
    }
    if (query_!=null) {
      uriBuffer.append("?"+query_);
    }
    if(reference_!=null) {
      uriBuffer.append("#"+reference_);
    }
    return uriBuffer.toString();
  }

  /**
   * This method retrieves the maximum substring of <CODE>uri</CODE> starting
   * at <CODE>fromIndex</CODE> containing only characters of
   * <CODE>allowedChars</CODE>
   * @param uri the URI to parse a component from
   * @param fromIndex the starting index to parse from
   * @param allowedChars a string containing all characters allowed in this
   * part
   * @return the component starting at <CODE>fromIndex</CODE>
   * @throws IXSILIllegalArgumentException if <CODE>uri</CODE>, or
   * <CODE>allowedChars</CODE> is <CODE>null</CODE>, or if
   * <CODE>fromIndex</CODE> is negative or greater than
   * <CODE>uri.length()</CODE>
   */
  protected String parseComponent(String uri,
                                  int fromIndex,
                                  String allowedChars) {
    Utils.checkArgForNull(uri,"uri");
    // The exception is thrown when the condition is true. fromIndex equal to uri.length() is
    // allowed and returns "", which is how a component at the very end of the input parses as
    // empty.
    Utils.checkArgForCondition("fromIndex", fromIndex<0||fromIndex>uri.length());
    Utils.checkArgForNull(allowedChars,"allowedChars");
    // this is necessary to include percent, because
    // this char is often used when escaping something
    String allowedCharsWithPercent = allowedChars+"%";
    // The scan stops at the first character outside the set, so the delimiter that follows (":",
    // "?", "#") is left at iEnd for the caller. An empty result means the character at fromIndex
    // is not allowed.
    int iEnd = fromIndex;
    while(iEnd<uri.length()&&
    (allowedCharsWithPercent.indexOf(uri.charAt(iEnd))!=-1)) {
      iEnd++;
    }
    return uri.substring(fromIndex, iEnd);
  }

  /**
   * This method checks if the <CODE>URI</CODE> is a reference.
   * @return <CODE>true</CODE> if it is a reference, otherwise
   * it returns <CODE>false</CODE>
   */
  public boolean isReference() {
    // The path must be "", which is what URI(String) gives for input like "#foo". A URI built with
    // a null path by the five-argument constructor never counts as a reference.
    return scheme_==null&&
    authority_==null&&
    "".equals(path_)&&
    query_==null&&
    reference_!=null;
  }

  /**
   * This method checks if the actual <CODE>URI</CODE> is empty.
   * @return <CODE>true</CODE> if it is empty, otherwise it returns
   * <CODE>false</CODE>
   */
  public boolean isEmpty() {
    // True for a URI parsed from "", because parsing leaves every component null except the path,
    // which is "".
    return scheme_==null&&
    authority_==null&&
    "".equals(path_)&&
    query_==null&&
    reference_==null;
  }

  /**
   * This method checks if the actual <CODE>URI</CODE> is absolute.
   * @return <CODE>true</CODE> if it is absolute, otherwise it returns
   * <CODE>false</CODE>
   */
  public boolean isAbsolute() {
    // Absolute here means only that a scheme is present; authority and path are not looked at.
    return scheme_!=null;
  }

  /**
   * This method returns the <CODE>URI</CODE> without the reference
   * component.
   * @return the <CODE>URI</CODE> without the reference
   * component
   */
  public String getURIWithoutReference() {
    StringBuffer uriWithoutReference = new StringBuffer();
    if (scheme_!=null) {
      uriWithoutReference.append(scheme_+":");
    }
    if (authority_!=null) {
      uriWithoutReference.append("//"+authority_);
    }
    if (path_!=null) {
      uriWithoutReference.append(path_);
    }
    if (query_!=null) {
      uriWithoutReference.append("?"+query_);
    }
    return uriWithoutReference.toString();
  }

  /**
   * This method returns the schema component of this <CODE>URI</CODE>.
   * @return the scheme component
   */
  public String getScheme() {
    return scheme_;
  }

  /**
   * This method returns the reference component of this <CODE>URI</CODE>.
   * @return the reference component
   */
  public String getReference() {
    return reference_;
  }

  /**
   * This method returns the query component of this <CODE>URI</CODE>.
   * @return the query component
   */
  public String getQuery() {
    return query_;
  }

  /**
   * This method returns the path component of this <CODE>URI</CODE>.
   * @return the path component
   */
  public String getPath() {
    return path_;
  }

  /**
   * This method returns the authority component of this <CODE>URI</CODE>.
   * @return the authority component
   */
  public String getAuthority() {
    return authority_;
  }

  /**
   * This method escapes the characters in <CODE>original</CODE> which
   * do not appear in <CODE>allowedChars</CODE>.
   * @param original the string to be escaped
   * @param allowedChars a list of characters allowed in <CODE>original</CODE>
   * @return the escaped string
   * @throws IXSILIllegalArgumentException if <CODE>original</CODE> or
   * <CODE>allowedChars</CODE> is <CODE>null</CODE>
   */
  protected String escape(String original, String allowedChars) {
    Utils.checkArgForNull(original,"original");
    Utils.checkArgForNull(allowedChars,"allowedChars");

    StringBuffer escapedUri = new StringBuffer();
    // escape candidate as stated in the specification
    byte[] candidateBytes;
    try {
      // "UTF8" is a charset every Java platform must support, so the catch exists only for the
      // checked exception.
      candidateBytes = original.getBytes("UTF8");
    } catch (Exception e) {
      // this should never happen
      throw new IXSILRuntimeException(
          "IXSILRuntime.01", e);
    }
    // Works on UTF-8 bytes, so one non-ASCII character becomes one escape per byte. A byte of 128
    // or more is always escaped. '%' is in none of the *_CHARS_ sets, so an existing '%' is
    // escaped again.
    for(int i=0; i<candidateBytes.length; i++) {
      // Masking removes the sign, so bytes 0x80..0xFF come out as 128..255 instead of negative
      // values.
      int currentByte = candidateBytes[i]&0xff;
      if (currentByte<128&&
      allowedChars.indexOf((char)currentByte)!=-1) {
        escapedUri.append((char)currentByte);
      } else {
        escapedUri.append('%');
        if (currentByte<16) {
          escapedUri.append('0');
        }
        // Hex digits are lowercase, e.g. the UTF-8 bytes 0xC3 0xA9 become "%c3%a9".
        escapedUri.append(Integer.toHexString(currentByte));
      }
    }
    return escapedUri.toString();
  }

  /**
   * This method converts a relative <CODE>URI</CODE>
   * to an absolute <CODE>URI</CODE>
   * with regard to a base <CODE>URI</CODE>.
   * @param base the base <CODE>URI</CODE>
   * @param candidate the <CODE>URI</CODE> to be absolutizied
   * @return the absolutized <CODE>URI</CODE>
   * @throws URIException if the <CODE>URI</CODE> could not
   * be absolutized
   */
  public static URI absolutizeURI(URI base,
                                  URI candidate)
      throws URIException {
    Utils.checkArgForNull(base,"base");
    Utils.checkArgForNull(candidate,"candidate");

    // Works on a copy, so neither base nor candidate is changed. The fields are copied as stored,
    // without running them through escape() again.
    URI absoluteURI =
        new URI(null, null, null, null, null);
    absoluteURI.scheme_ = candidate.scheme_;
    absoluteURI.authority_ = candidate.authority_;
    absoluteURI.path_ = candidate.path_;
    absoluteURI.query_ = candidate.query_;
    absoluteURI.reference_ = candidate.reference_;

    /**
     * Parse out scheme, authority and path from the
     * candidate URI
     */
    // if the URI candidate is a local reference
    if (candidate.scheme_==null&&
    candidate.authority_==null&&
    candidate.path_==null&&
    candidate.query_==null) {
      // A candidate with only a reference keeps just that reference and takes nothing from base.
      // URI(String) never leaves the path null, so only URIs built with a null path reach this
      // branch.
      return new URI(null,
                     null,
                     null,
                     null,
                     absoluteURI.reference_);
    }

    // A candidate with its own scheme is already absolute and comes back as the copy.
    if (candidate.scheme_!=null) {
      return absoluteURI;
    }
    absoluteURI.scheme_ = base.scheme_;

    if (candidate.authority_!=null) {
      // append nothing
    } else {
      // Base authority is used only when the candidate has none. Query and reference always come
      // from the candidate, never from base.
      absoluteURI.authority_ = base.authority_;
    }

    // if the path is relative...
    if (candidate.authority_==null&&
    candidate.path_!=null&&
    !candidate.path_.startsWith("/")){
      // ...resolve it with regards to the base path
      try {
        // Resolves relative paths, including "". Example: base path "/a/b/c" with "../d" gives
        // "/a/d", and "" gives "/a/b/". A null base path fails with the argument exception from
        // absolutizePath, which is not caught here.
        absoluteURI.path_ = Utils.absolutizePath(base.path_,
                                                 candidate.path_,
                                                 '/');
      } catch (UtilsException e) {
        throw new URIException("URI.02", e);
      }
      // if the path is not absolute, try to interpret is as
      // if it was...
      if (!absoluteURI.path_.startsWith("/")) {
        // Example: base path "" with candidate "x" resolves to "x", which is stored as "/x".
        absoluteURI.path_ = "/"+absoluteURI.path_;
      }
    }

    // nothing else to do...
    return absoluteURI;
  }

  /**
   * This method constructs a new <CODE>URI</CODE> consisting
   * of <CODE>scheme</CODE>, <CODE>authority</CODE>,
   * <CODE>path</CODE>, <CODE>query</CODE>, and <CODE>reference</CODE>
   * @param scheme the scheme component
   * @param authority the authority component
   * @param path the path component
   * @param query the query component
   * @param reference the reference component
   */
  public URI(String scheme,
             String authority,
             String path,
             String query,
             String reference) {
    // Each non-null part is percent-escaped against its own character set. A null part stays null,
    // so toString leaves it out.
    if (scheme!=null) {
      this.scheme_ = escape(scheme, SCHEME_CHARS_);
    }
    if (authority!=null) {
      this.authority_ = escape(authority, AUTHORITY_CHARS_);
    }
    if (path!=null) {
      this.path_ = escape(path, PATH_CHARS_);
    }
    if (query!=null) {
      this.query_ = escape(query, QUERY_CHARS_);
    }
    if (reference!=null) {
      this.reference_ = escape(reference, REFERENCE_CHARS_);
    }
  }

  /**
   * This method constructs a new <CODE>URI</CODE> object parsed
   * from the string <CODE>uri</CODE>.
   * @param uri the URI in serialized form
   * @throws IXSILIllegalArgumentException if <CODE>uri</CODE> is <CODE>null</CODE>
   * @throws URIException if the URI is malformed
   */
  public URI(String uri) throws URIException {
    // Parsed parts are stored exactly as found, with any %-escapes kept. Unlike the five-argument
    // constructor, nothing is escaped here.
    Utils.checkArgForNull(uri,"uri");
    /**
     * Parse out scheme, authority and path from candidate URI
     */
    int iEnd = 0;
    // read scheme
    this.scheme_ = parseComponent(uri, iEnd, SCHEME_CHARS_);
    iEnd += this.scheme_.length();
    // check for scheme to end with ":"
    // Note: this does not mean that there is no scheme,
    // the scheme could also be empty (at least in the serialized form...)
    if (this.scheme_.length()==0) {
      // check for empty scheme ("... :/ ..." is NOT valid)
      if (iEnd<uri.length() &&
      uri.charAt(iEnd)==':') {
        Object args[] = { uri };
        // Input that starts with ':' is rejected.
        throw new URIException("URI.01", args);
      }
      // treat as no scheme was or could have been specified...
      this.scheme_ = null;
    } else if (iEnd==uri.length() || uri.charAt(iEnd)!=':') {
      // there was no scheme component etc... (e.g. "dhjfgd/dfjdf ")
      this.scheme_ = null;
      // No ':' after the scheme-like prefix means the text was really the start of a path, so
      // parsing restarts at 0, e.g. "a.b/c".
      iEnd = 0;
    } else {
      // Skips the ':' after the scheme.
      iEnd = iEnd+1;
    }
    // check for authority to begin with "//"
    if (iEnd<uri.length()-1 &&
        uri.substring(iEnd,iEnd+2).equals("//")) {
      // The authority set has no '/', '?' or '#', so the authority ends where the path, query or
      // reference starts.
      iEnd += 2;
      this.authority_ = parseComponent(uri, iEnd, AUTHORITY_CHARS_);
      iEnd += this.authority_.length();
    }

    // read path
    this.path_ = parseComponent(uri, iEnd, PATH_CHARS_);
    // The path is never null after this, only possibly "". The path set has no '?' or '#'.
    iEnd += this.path_.length();
    // if a query component is contained, parse it out
    if (iEnd<=uri.length()-1 &&
        uri.substring(iEnd,iEnd+1).equals("?")) {
      // The query set allows '?' and '/' but not '#'.
      iEnd += 1;
      this.query_ = parseComponent(uri, iEnd, QUERY_CHARS_);
      iEnd += this.query_.length();
    }
    // check for reference
    if (iEnd<=uri.length()-1 &&
        uri.substring(iEnd,iEnd+1).equals("#")) {
      iEnd += 1;
      // The reference set has no '#', so a second '#' stops the scan.
      this.reference_ = parseComponent(uri, iEnd, REFERENCE_CHARS_);
      iEnd += this.reference_.length();
    }

    // Any leftover character, e.g. a space or a second '#', makes the input invalid.
    if (iEnd<uri.length()) {
      // no other elements allowed
      Object args[] = { uri };
      throw new URIException("URI.01", args);
    }
  }

}
