package iaik.ixsil.util;

import org.apache.xalan.xpath.xml.XMLParserLiaisonDefault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
     * Class for support of Java extensions.
     */
public class XPathUtilsImpl$IXSILXPathSupport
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
      protected XPathUtilsImpl$IXSILXPathSupport(XPathUtilsImpl outer) {
        this.outer = outer;
      }
}
