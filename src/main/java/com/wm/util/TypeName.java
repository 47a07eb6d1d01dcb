package com.wm.util;

import java.util.HashSet;
import java.util.StringTokenizer;

/** 
 *
 * A utility class for conversion of a path/node string into a QName
 * that is valid for a type derived from a service signature.
 *
 */
public class TypeName {

  private static final String SCHEME = "http://";
  private static final String AUTHORITY_DEFAULT = "localhost";
  private static final String LOCALNAME_PREFIX_DEFAULT = "__";

  private static final String SEPARATOR = "/";

  //
  // Read lazily from system properties.
  //
  private static String _authority;
  private static String _localNamePrefix;

  //
  //  Configurable system property names.
  // 
  private static final String CONFIG_AUTHORITY_FOR_NAMESPACE_NAME = "watt.core.generatedTypeName.namespaceName.authority";
  private static final String CONFIG_LOCAL_NAME_PREFIX            = "watt.core.generatedTypeName.localName.prefix";

  /*
   * Append a namespace path to the buffer.
   */
  private static void appendPath(StringBuffer buf, String folder) {

    // StringTokenizer skips empty tokens, so "a..b" gives "/a/b" and an empty path appends
    // nothing.
    StringTokenizer tokenizer = new StringTokenizer(folder,".");

    while (tokenizer.hasMoreTokens()) {

      buf.append(SEPARATOR);
      buf.append(tokenizer.nextToken());
    }
  }

  private static String authority() {
    
    // Read once and cached; later changes to the property are not seen.
    if (_authority == null) {
      
      _authority = System.getProperty(CONFIG_AUTHORITY_FOR_NAMESPACE_NAME);
      
      if (_authority == null) {
        
        _authority = AUTHORITY_DEFAULT;
      }
    }
    return _authority;
  }
  
   /** Create a QName for signatures by...
   *   - Creating a namespace URI from service path and node.
   *   - Composing a fully qualified name.
   *   - Evaluating the name for containment in the specified map.
   *   - Appending a serial number to the unqualified name if a name collision exists.
   *   - Updating the map with the new QName.
   */
  public static QName create(String path, String node, String unqualifiedName, HashSet typeNames) {
    
    String namespaceName = createURI(path, node);
    
    return create(namespaceName, unqualifiedName, typeNames);
  }
  
  public static QName create(String namespaceName, String unqualifiedName, HashSet typeNames) {
    
    // With the default prefix, "inString" becomes "__inString".
    String localName = Strings.cat(localNamePrefix(),unqualifiedName);
    
    QName typeName = QName.create(namespaceName, localName);
    
    // A null set skips collision checks, and nothing is recorded.
    if (typeNames != null) {
      
      int appendix = 1;
      
      // The first clash gets suffix 2, then 3 and so on: "__inString", then "__inString2". Each
      // try builds on the base name, so suffixes never pile up.
      while (typeNames.contains(typeName)) {
        
        typeName = QName.create(namespaceName, Strings.cat(localName, Integer.toString(++appendix)));
      }
      
      // The set is updated in place, so later calls with it see this name as taken.
      typeNames.add(typeName);
      
      return typeName;
      
    } else
      
      return typeName;
  }
  
  /**
   * Like create, but the name is used without the local-name prefix.
   */
  public static QName create2(String namespaceName, String unqualifiedName, HashSet typeNames) {
      
      QName typeName = QName.create(namespaceName, unqualifiedName);
      
      if (typeNames != null) {
        
        int appendix = 1;
        
        while (typeNames.contains(typeName)) {
          
          typeName = QName.create(namespaceName, Strings.cat(unqualifiedName, Integer.toString(++appendix)));
        }
        
        typeNames.add(typeName);
        
        return typeName;
        
      } else
        
        return typeName;
    }

  /** Create a namespace URI for this service signature. */
  public static String createURI(String path, String node) {
    
    StringBuffer buf = new StringBuffer();
    
    synchronized (buf) {
      buf.append(SCHEME);
      buf.append(authority());
      appendPath(buf,path);
      buf.append(SEPARATOR);
      buf.append(node);
    }
    
    return buf.toString();
  }

  private static String localNamePrefix() {

    if (_localNamePrefix == null) {
      
      _localNamePrefix = System.getProperty(CONFIG_LOCAL_NAME_PREFIX);
      
      if (_localNamePrefix == null) {
        
        _localNamePrefix = LOCALNAME_PREFIX_DEFAULT;
      }
    }
    return _localNamePrefix;
  }

  public static void main(String[] args) {

    String namespaceName = createURI("pub.string", "concat");
    System.out.println(namespaceName);

    HashSet typeNames = new HashSet();
    QName typeName = create(namespaceName, "inString", typeNames);
    System.out.println(typeName.getNamespace() + "#" + typeName.getNCName());
    typeName = create(namespaceName, "inString", typeNames);
    System.out.println(typeName.getNamespace() + "#" + typeName.getNCName());
    
  }
}
