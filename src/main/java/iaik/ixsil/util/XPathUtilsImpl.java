package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.xalan.xpath.ExtensionFunctionHandler;
import org.apache.xalan.xpath.XNodeSet;
import org.apache.xalan.xpath.XObject;
import org.apache.xalan.xpath.XPath;
import org.apache.xalan.xpath.XPathProcessorImpl;
import org.apache.xalan.xpath.XPathSupport;
import org.apache.xalan.xpath.xml.PrefixResolverDefault;
import org.apache.xalan.xpath.xml.XMLParserLiaisonDefault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class defines various methods to evaluate <CODE>XPath</CODE>
 * expressions.
 * <H2>Evaluating the &quot;here()&quot; function.</H2>
 * Every &quot;here()&quot; in an expression is bound to a Java extension
 * function registered with Xalan, which calls the static method
 * <CODE>here()</CODE> of this class.
 */
public class XPathUtilsImpl
    implements iaik.ixsil.util.XPathUtilsInterface {
  // xalan xpath implementation

  private static final Object lock = new Object();

  /**
   * Holds the hereResult of the evaluation running under the lock, for here() to read. It is
   * written only inside the synchronized block and not cleared afterwards, so it keeps the last
   * caller's list.
   */
  protected static NodeList hereResult_ = null;

  /**
   * This method expects an <CODE>XPath</CODE> expression. It will
   * be applied on <CODE>contextNode</CODE> and the result will be
   * returned.
   * @param contextNode the document to apply the <CODE>XPath</CODE>
   * expression to
   * @param xPathExpr the <CODE>XPath</CODE> expression to be applied
   * @param resolverNode the <CODE>Node</CODE> to be used to resolve
   * prefixes in the <CODE>XPath</CODE> expression
   * @param additionalNSPrefixes a space-separated list of prefixes each
   * followed by its namespace, so e.g. bar http://bar.example dings http://dings.example
   * @param hereResult the node set to be returned when
   * <CODE>here()</CODE> is called in the <CODE>XPath</CODE> expression.
   * @throws XPathUtilsException if an error occurs
   * @throws IXSILIllegalArgumentException if <CODE>contextNode</CODE> or
   * <CODE>xPathExpr</CODE> is <CODE>null</CODE>
   * @return an <CODE>XObject</CODE> containing the result of the
   * <CODE>XPath</CODE> expression
   */
  protected XObject selectXObject(Node contextNode,
                                  String xPathExpr,
                                  Node resolverNode,
                                  String additionalNSPrefixes,
                                  NodeList hereResult)
      throws XPathUtilsException {
    // These checks come before the try, so null arguments surface as argument exceptions and not
    // as XPathUtils.01.
    Utils.checkArgForNull(contextNode, "contextNode");
    Utils.checkArgForNull(xPathExpr, "xPathExpr");
    // The prefix "iaik-java-extension" used in the rewrite must match the one IXSILPrefixResolver
    // builds from the part of the namespace URI after '#'. The replacement is purely textual.
    try {
      // substitute everything like "here()" by "iaik-java-extension:here()"
      xPathExpr = Utils.searchReplace(xPathExpr, "here()",
                                      "iaik-java-extension:here()");

      // init the Xalan methods
      XPathSupport xPathSupport = new IXSILXPathSupport(this);

      // The lock is static, so all evaluations in the JVM run one at a time. hereResult_ must not
      // change between the assignment and execute, because here() is called during execute.
      synchronized(lock) {
        // pass on the result
        hereResult_ = hereResult;
        // register the extension namespace for here()
        xPathSupport.addExtensionNamespace("http://www.iaik.at/#iaik-java-extension",
                                           new ExtensionFunctionHandler(
                                               "http://www.iaik.at/#iaik-java-extension",
                                               "here", "javaclass",
                "class:iaik.ixsil.util.XPathUtilsImpl",
                                               null));

        // use our own prefix resolver
        IXSILPrefixResolver prefixResolver =
            new IXSILPrefixResolver(this, resolverNode, additionalNSPrefixes);

        // Parsing and evaluation both stay inside the lock; moving them out would let another call
        // replace hereResult_.
        XPath xPath = new XPath();
        XPathProcessorImpl xPathProcessor =
            new XPathProcessorImpl(xPathSupport);
        xPathProcessor.initXPath(xPath, xPathExpr, prefixResolver);
        // execute XPath against document and return the resulting XObject.
        return xPath.execute(xPathSupport, contextNode, prefixResolver);
      }
    } catch (Exception e) {
      // Failures from rewriting, parsing, prefix lookup or evaluation are all reported as
      // XPathUtils.01.
      throw new XPathUtilsException(
          "XPathUtils.01", e);
    }
  }

  /**
   * This method expects an <CODE>XPath</CODE> expression. It will
   * be applied on <CODE>contextNode</CODE> and the result will be
   * returned.
   * @param contextNode the document to apply the <CODE>XPath</CODE>
   * expression to
   * @param xPathExpr the <CODE>XPath</CODE> expression to be applied
   * @param resolverNode the <CODE>Node</CODE> to be used to resolve
   * prefixes in the <CODE>XPath</CODE> expression
   * @param additionalNSPrefixes a space-separated list of prefixes each
   * followed by its namespace, so e.g. bar http://bar.example dings http://dings.example
   * @param hereResult the node set to be returned when
   * <CODE>here()</CODE> is called in the <CODE>XPath</CODE> expression.
   * @throws XPathUtilsException if an error occurs
   * @throws IXSILIllegalArgumentException if <CODE>contextNode</CODE> or
   * <CODE>xPathExpr</CODE> is <CODE>null</CODE>
   * @return a <CODE>NodeSet</CODE> containing the result of the
   * <CODE>XPath</CODE> expression
   */
  public NodeList selectNodeSet(Node contextNode,
                                String xPathExpr,
                                Node resolverNode,
                                String additionalNSPrefixes,
                                NodeList hereResult)
      throws XPathUtilsException {
    XObject resultObj = selectXObject(contextNode,
                                      xPathExpr,
                                      resolverNode,
                                      additionalNSPrefixes,
                                      hereResult);
    try {
      // A result that cannot be given as a node set, e.g. a number, is reported as XPathUtils.02.
      return resultObj.nodeset();
    } catch (Exception e) {
      throw new XPathUtilsException(
          "XPathUtils.02", e);
    }
  }

  /**
   * This method expects an <CODE>XPath</CODE> expression. It will
   * be applied on <CODE>contextNode</CODE> and the result will be
   * returned.
   * @param contextNode the document to apply the <CODE>XPath</CODE>
   * expression to
   * @param xPathExpr the <CODE>XPath</CODE> expression to be applied
   * @param resolverNode the <CODE>Node</CODE> to be used to resolve
   * prefixes in the <CODE>XPath</CODE> expression
   * @param additionalNSPrefixes a space-separated list of prefixes each
   * followed by its namespace, so e.g. bar http://bar.example dings http://dings.example
   * @param hereResult the node set to be returned when
   * <CODE>here()</CODE> is called in the <CODE>XPath</CODE> expression.
   * @throws XPathUtilsException if an error occurs
   * @throws IXSILIllegalArgumentException if <CODE>contextNode</CODE> or
   * <CODE>xPathExpr</CODE> is <CODE>null</CODE>
   * @return an <CODE>Element</CODE> containing the result of the
   * <CODE>XPath</CODE> expression, if it is an <CODE>Element</CODE>
   */
  public Element selectElement(Node contextNode,
                               String xPathExpr,
                               Node resolverNode,
                               String additionalNSPrefixes,
                               NodeList hereResult)
      throws XPathUtilsException {
    NodeList resultList = selectNodeSet(contextNode,
                                        xPathExpr,
                                        resolverNode,
                                        additionalNSPrefixes,
                                        hereResult);

    // we only allow exactly one element ...
    if (resultList.getLength()!=1) {
      // Zero matches and several matches are both rejected, with the actual count as the message
      // argument.
      Object[] args =
          {
          new Integer(resultList.getLength())};
      throw new XPathUtilsException(
          "XPathUtils.04", args);
    } else if(!(resultList.item(0) instanceof Element)) {
      // A single node that is not an element, e.g. an attribute or text node, is rejected too.
      throw new XPathUtilsException(
          "XPathUtils.05");
    } else {
      return (Element)resultList.item(0);
    }
  }

  /**
   * This method expects an <CODE>XPath</CODE> expression. It will
   * be applied on <CODE>contextNode</CODE> and the result will be
   * returned.
   * @param contextNode the document to apply the <CODE>XPath</CODE>
   * expression to
   * @param xPathExpr the <CODE>XPath</CODE> expression to be applied
   * @param resolverNode the <CODE>Node</CODE> to be used to resolve
   * prefixes in the <CODE>XPath</CODE> expression
   * @param additionalNSPrefixes a space-separated list of prefixes each
   * followed by its namespace, so e.g. bar http://bar.example dings http://dings.example
   * @param hereResult the node set to be returned when
   * <CODE>here()</CODE> is called in the <CODE>XPath</CODE> expression.
   * @throws XPathUtilsException if an error occurs
   * @throws IXSILIllegalArgumentException if <CODE>contextNode</CODE> or
   * <CODE>xPathExpr</CODE> is <CODE>null</CODE>
   * @return the result of the <CODE>boolean</CODE>-evaluated
   * <CODE>XPath</CODE> expression, if it can be converted to a
   * <CODE>boolean</CODE>
   */
  public boolean selectBoolean(Node contextNode,
                               String xPathExpr,
                               Node resolverNode,
                               String additionalNSPrefixes,
                               NodeList hereResult)
      throws XPathUtilsException {
    XObject resultObj = selectXObject(contextNode,
                                      xPathExpr,
                                      resolverNode,
                                      additionalNSPrefixes,
                                      hereResult);
    try {
      // Converts by XPath boolean rules, e.g. a non-empty node set is true and the number 0 is
      // false.
      return resultObj.bool();
    } catch (Exception e) {
      throw new XPathUtilsException(
          "XPathUtils.03", e);
    }
  }

  /**
   * This method returns the node set passed as <CODE>hereResult</CODE>
   * to the current evaluation of an XPath expression. It is called by
   * Xalan for the <CODE>here()</CODE> function.
   * @return the node set to be used as result of <CODE>here()</CODE>
   */
  public static XObject here() {
    // Xalan calls this through the registered extension handler while execute runs under the lock,
    // so it sees the current call's list. Each call wraps the list in a new XNodeSet.
    return new XNodeSet(hereResult_);
  }

  /**
     * Class for support of Java extensions.
     */
  public static class IXSILXPathSupport
      extends XMLParserLiaisonDefault
  {
      private final XPathUtilsImpl outer;

      /**
       * Get an element from a given ID.
       */
      public Element getElementByID(String id, Document doc) {
        // Lookup is delegated to DOM getElementById, which returns null when no element carries
        // that ID.
        return doc.getElementById(id);
      }

      /**
       * Constructs a new <CODE>IXSILXPathSupport</CODE> object.
       * @param outer the <CODE>XPathUtilsImpl</CODE> using this object
       */
      protected IXSILXPathSupport(XPathUtilsImpl outer) {
        this.outer = outer;
      }
  }

  /**
       * This class implements the Xalan <CODE>PrefixResolver</CODE>
       * interface. This
       * <CODE>PrefixResolver</CODE> is used for resolution of
       * namespace prefixes inside <CODE>XPath</CODE> expressions and bootstrapping
       * the <CODE>here()</CODE>-extensions, which is done by an internal
       * namespace.
       * Note that this <CODE>PrefixResolver</CODE> cannot handle the case that
       * a namespace prefix is defined to a string identical to
       * that internal namespace.
       */
  public static class IXSILPrefixResolver
      extends PrefixResolverDefault {
      /**
       * The <CODE>HashMap</CODE> containing prefix/namespace pairs for this
       * <CODE>IXSILPrefixResolver</CODE>.
       */
      protected HashMap additionalNSPrefixesMap_ = null;

      private final XPathUtilsImpl outer;

      /**
       * Get the namespace with a given a prefix.
       * @return the namespace with a given a prefix
       */
      public String getNamespaceForPrefix(String prefix)
      {
        // look if the prefix is in the namespace map
        String result = (String)additionalNSPrefixesMap_.get(prefix);
        // if the prefix is contained, we return it, else we return the
        // default resolver result
        return (result!=null)?
            result: // return the result from the map
            super.getNamespaceForPrefix(prefix); // ...or the default result
      }

      /**
       * Constructs a new <CODE>IXSILPrefixResolver</CODE> object.
       * @param outer the <CODE>XPathUtilsImpl</CODE> using this resolver
       * @param resolverNode the <CODE>Node</CODE> to be used to resolve
       * prefixes in the <CODE>XPath</CODE> expression
       * @param additionalNSPrefixes a space-separated list of prefixes each
       * followed by its namespace, so e.g. bar http://bar.example dings http://dings.example
       */
      public IXSILPrefixResolver(XPathUtilsImpl outer,
                                       Node resolverNode,
                                       String additionalNSPrefixes) {
        // Prefixes missing from the map fall back to the namespace declarations in scope at
        // resolverNode.
        super(resolverNode);
        this.outer = outer;
        // The map always has the prefix "iaik-java-extension", taken from after the '#', so the
        // rewritten "iaik-java-extension:here()" resolves. It is added first, so a caller pair
        // with the same prefix replaces it.
        this.additionalNSPrefixesMap_ =
            new HashMap();
        // add namespace of Java extensions (subtract '#' for prefix)
        this.additionalNSPrefixesMap_.put(
            "http://www.iaik.at/#iaik-java-extension".substring(
                "http://www.iaik.at/#iaik-java-extension".indexOf('#')+1),
            "http://www.iaik.at/#iaik-java-extension");

        if (additionalNSPrefixes!=null) {
          StringTokenizer additionalNSPrefixesTokenizer =
              new StringTokenizer(additionalNSPrefixes, " ");
          // Tokens are split on spaces, a run of spaces counting as one, and read as prefix,
          // namespace pairs. A repeated prefix keeps its last namespace.
          while(additionalNSPrefixesTokenizer.hasMoreTokens()) {
            // the tokens are pairs of a prefix and its namespace
            String currentPrefix = additionalNSPrefixesTokenizer.nextToken();
            if (!additionalNSPrefixesTokenizer.hasMoreTokens()) {
              // Always throws, since the condition is true. An odd token count fails at the
              // unpaired prefix, after the earlier pairs were added.
              Utils.checkArgForCondition(
                  "additionalNSPrefixes",
                  true);
            } else {
              String currentNamespace =
                  additionalNSPrefixesTokenizer.nextToken();
              this.additionalNSPrefixesMap_.put(
                  currentPrefix, currentNamespace);
            }
          }
        }
      }

  }
}
