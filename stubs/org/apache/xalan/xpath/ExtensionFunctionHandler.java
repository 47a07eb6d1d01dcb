/* Replacement for the old XPath API class org.apache.xalan.xpath.ExtensionFunctionHandler: the
   extension functions of one namespace. Only the "javaclass" language is served: the source URL
   "class:NAME" names a class whose public static methods of the function names are called. */
package org.apache.xalan.xpath;

import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

public class ExtensionFunctionHandler {

  private final String namespace;
  private final Vector functionNames = new Vector();
  private final String className;

  /**
   * @param namespace the functions' namespace URI
   * @param funcNames the function names, separated by blanks
   * @param lang the language, "javaclass"
   * @param srcURL "class:" followed by the implementing class's name
   * @param scriptSrc script text (not used by "javaclass")
   */
  public ExtensionFunctionHandler(String namespace, String funcNames, String lang, String srcURL,
      String scriptSrc) {
    if (!"javaclass".equals(lang) || srcURL == null || !srcURL.startsWith("class:")) {
      throw new IllegalArgumentException("only javaclass extensions with a class: URL are served");
    }
    this.namespace = namespace;
    for (StringTokenizer t = new StringTokenizer(funcNames); t.hasMoreTokens();) {
      functionNames.addElement(t.nextToken());
    }
    this.className = srcURL.substring("class:".length());
  }

  public boolean isFunctionAvailable(String function) {
    return functionNames.contains(function);
  }

  /** Calls the static method for the function with the given arguments. */
  public Object callFunction(String function, Vector args) throws Exception {
    if (!isFunctionAvailable(function)) {
      throw new NoSuchMethodException("{" + namespace + "}" + function);
    }
    Class c = Class.forName(className);
    Method[] methods = c.getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(function)
          && methods[i].getParameterTypes().length == args.size()
          && java.lang.reflect.Modifier.isStatic(methods[i].getModifiers())) {
        return methods[i].invoke(null, args.toArray());
      }
    }
    throw new NoSuchMethodException(className + "." + function + " with " + args.size() + " arguments");
  }
}
