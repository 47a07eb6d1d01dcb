package iaik.ixsil.util;

import com.brabetix.runtime.ClassResolver;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILInit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class defines various methods to evaluate <CODE>XPath</CODE>
 * expressions.
 */
public class XPathUtils {

  /**
   * Created on first use from the configured class and then shared by all callers. If loading
   * fails the field stays null, so the next call tries again.
   */
  protected static XPathUtilsInterface implementation_ =
      null;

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
   * @return a <CODE>NodeSet</CODE> containing the result of the
   * <CODE>XPath</CODE> expression
   */
  public static NodeList selectNodeSet(Node contextNode,
                                       String xPathExpr,
                                       Node resolverNode,
                                       String additionalNSPrefixes,
                                       NodeList hereResult)
      throws XPathUtilsException {
    // Every entry point loads the implementation first if it is still missing, then delegates
    // unchanged.
    if (implementation_==null) {
      instantiateImplClass();
    }

    return implementation_.selectNodeSet(
        contextNode,
        xPathExpr,
        resolverNode,
        additionalNSPrefixes,
        hereResult);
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
   * @return an <CODE>Element</CODE> containing the result of the
   * <CODE>XPath</CODE> expression, if it is an <CODE>Element</CODE>
   */
  public static Element selectElement(Node contextNode,
                                      String xPathExpr,
                                      Node resolverNode,
                                      String additionalNSPrefixes,
                                      NodeList hereResult)
      throws XPathUtilsException {
    if (implementation_==null) {
      instantiateImplClass();
    }

    return implementation_.selectElement(
        contextNode,
        xPathExpr,
        resolverNode,
        additionalNSPrefixes,
        hereResult);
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
   * @return the result of the <CODE>XPath</CODE> expression as a
   * <CODE>boolean</CODE>
   */
  public static boolean selectBoolean(Node contextNode,
                                      String xPathExpr,
                                      Node resolverNode,
                                      String additionalNSPrefixes,
                                      NodeList hereResult)
      throws XPathUtilsException {
    if (implementation_==null) {
      instantiateImplClass();
    }

    return implementation_.selectBoolean(
        contextNode,
        xPathExpr,
        resolverNode,
        additionalNSPrefixes,
        hereResult);
  }

  /**
   * Make an instance of the class that implements this operation.
   * @throws IXSILRuntimeException if any error occurs during the creation
   * of the instance
   */
  protected static void instantiateImplClass() {
    String className = null;
    try {
      // The class named by "XPathUtils.ImplementingClass" needs a public no-argument constructor
      // and must implement XPathUtilsInterface. Otherwise the failure, or the ClassCastException,
      // is wrapped below.
      className = IXSILInit.getInitProperty(
          "XPathUtils.ImplementingClass");
      // load the configured implementation class
      implementation_ = (XPathUtilsInterface)
          ClassResolver.loadClass(className).newInstance();
    } catch (Exception e) {
      // className is still null if reading the property failed, so the message argument can be
      // null.
      Object[] args = {className};
      throw new IXSILRuntimeException(
          "IXSILRuntime.02", args, e);
    }
  }
}
