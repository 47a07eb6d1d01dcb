package iaik.ixsil.util;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.xalan.xpath.xml.PrefixResolverDefault;
import org.w3c.dom.Node;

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
public class XPathUtilsImpl$IXSILPrefixResolver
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
      public XPathUtilsImpl$IXSILPrefixResolver(XPathUtilsImpl outer,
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
