/* Replacement for the old XPath API class org.apache.xalan.xpath.XPath: an XPath 1.0 expression,
   evaluated by the platform's javax.xml.xpath. Prefixes are resolved by the prefix resolver;
   functions in a namespace are the extension functions the XPathSupport has a handler for. */
package org.apache.xalan.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionException;
import javax.xml.xpath.XPathFunctionResolver;
import javax.xml.xpath.XPathNodes;

import org.apache.xalan.xpath.xml.PrefixResolverDefault;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates the stored expression with the platform's javax.xml.xpath rather than the library's
 * own XPath engine: prefixes come from the resolver given to execute, since init keeps only the
 * expression; extension functions come from the support's handlers; node and node set results are
 * wrapped in an XNodeSet over a list; and boolean, number and string results come back as a plain
 * XObject, not as the library's typed subclasses.
 */
public class XPath {

  private String expression;

  public XPath() {
  }

  void init(String expression, PrefixResolverDefault resolver) {
    this.expression = expression;
  }

  public XObject execute(XPathSupport support, Node contextNode, final PrefixResolverDefault resolver)
      throws TransformerException {
    if (expression == null) {
      throw new TransformerException("XPath not initialized");
    }
    javax.xml.xpath.XPath xp = XPathFactory.newDefaultInstance().newXPath();
    xp.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        String ns = resolver == null ? null : resolver.getNamespaceForPrefix(prefix);
        return ns == null ? XMLConstants.NULL_NS_URI : ns;
      }

      public String getPrefix(String namespaceURI) {
        return null;
      }

      public Iterator getPrefixes(String namespaceURI) {
        return Collections.emptyList().iterator();
      }
    });
    xp.setXPathFunctionResolver(new Functions(support));
    try {
      XPathEvaluationResult r = xp.evaluateExpression(expression, contextNode);
      switch (r.type()) {
        case NODESET:
          List nodes = new ArrayList();
          for (Iterator i = ((XPathNodes) r.value()).iterator(); i.hasNext();) {
            nodes.add(i.next());
          }
          return new XNodeSet(new Nodes(nodes));
        case NODE:
          return new XNodeSet(new Nodes(Collections.singletonList(r.value())));
        default:
          return new XObject(r.value());
      }
    } catch (Exception e) {
      throw new TransformerException("XPath " + expression + " failed: " + e.getMessage(), e);
    }
  }

  /** Node list over a java.util.List. */
  static class Nodes implements NodeList {
    private final List nodes;

    Nodes(List nodes) {
      this.nodes = nodes;
    }

    public Node item(int index) {
      return index >= 0 && index < nodes.size() ? (Node) nodes.get(index) : null;
    }

    public int getLength() {
      return nodes.size();
    }
  }

  /** Finds extension functions through the XPathSupport's handlers. */
  private static class Functions implements XPathFunctionResolver {
    private final XPathSupport support;

    Functions(XPathSupport support) {
      this.support = support;
    }

    public XPathFunction resolveFunction(final QName name, int arity) {
      final ExtensionFunctionHandler h = support == null ? null
          : support.getExtensionFunctionHandler(name.getNamespaceURI());
      if (h == null || !h.isFunctionAvailable(name.getLocalPart())) {
        return null;
      }
      return new XPathFunction() {
        public Object evaluate(List args) throws XPathFunctionException {
          try {
            Object r = h.callFunction(name.getLocalPart(), new Vector(args));
            if (r instanceof XObject) {
              r = ((XObject) r).object();
            }
            return r == null ? new Nodes(Collections.emptyList()) : r;
          } catch (Exception e) {
            throw new XPathFunctionException(e);
          }
        }
      };
    }
  }
}
