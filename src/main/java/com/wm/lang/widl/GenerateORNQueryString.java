package com.wm.lang.widl;

import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * Produces the object reference (WQL) that selects a node of a document, the counterpart of
 * xql.GenerateXQLQueryString: "doc.a[0].b[1]", with ".attribute" or ".text" added when asked.
 */
public class GenerateORNQueryString {

   /** The reference, or null when no node of the document has the id */
   String query;

   /**
    * @param doc The document containing the target node
    * @param nodeId The id (position) of the target node
    * @param attribute The attribute of the target node, or null
    * @param textQuery true to select the node's text
    */
   public GenerateORNQueryString(Node doc, int nodeId, String attribute, boolean textQuery)
       throws WMDocumentException
   {
       com.wm.util.List path = new com.wm.util.List();
       if (ORNReference.getNodePath(doc, nodeId, path) != null)
           query = ORNReference.getAbsoluteObjectRef(doc, path, attribute, textQuery);
   }

   /**
    * Returns the reference for the node; null if the node was not found.
    */
   public String getQuery()
   {
       return query;
   }
}
