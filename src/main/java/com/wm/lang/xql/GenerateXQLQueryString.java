package com.wm.lang.xql;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.Values;

import java.util.Enumeration;

/**
 * This class is used to produce an equivalent XQL query string for an 
 * IData structure or a Node document.
 * @see com.wm.data.IData
 * @see CheckXQLConformance
 * @see ExecuteXQLQuery
 */
public class GenerateXQLQueryString {

//====== Constants ===========================================================

	private static final boolean DEBUG = false;

//====== Member variables ====================================================

   /**  The string containing the query */
   String query;

//====== Constructors ========================================================

   /**
    * Creates a new GenerateXQLQueryString instance. The <code>doc</code>
    * parameter is the document root on which the calculation will
    * be done. The <code>nodeId</code> in the second parameter is the nodeId of
    * the target node. The nodeId is the same as the <code>Position</code>
    * field in the corresponding <code>Node</code> object.
    *
    * @param doc The document containing the target node
    * @param nodeId The id of the target node
    * @param attribute The attribute of the target node
    * @param textQuery Should be true if this node is for a textQuery
    * (will translate into a query ending in 'text()', default is false)
    * @param nsDecls A hashtable of prefix to URI mappings for namespaces
    * @exception WMDocumentException If the document type is not supported
    */
   public GenerateXQLQueryString(Object doc, int nodeId, String attribute, boolean textQuery, Values nsDecls)
       throws WMDocumentException
   {
	   // Build the query string
	   setupXQLQueryString(doc, nodeId, attribute, textQuery, nsDecls);
   }


   /**
    * Creates a new query string from a IData document and an identifying
    * field. The doc parameter is the document root of the IData object
    * to serve as the source of our query. The nodeObject should be a
    * unique, direct reference to an IData structure or String in that data
    * structure. The query that is then generated will return a structure
    * that contains or is the node reference passed in.
    * @param doc The document containing the target node
    * @param nodeId The target node object
    * @param attribute The attribute of the target node
    * @param textQuery Should be true if this node is for a textQuery
    * (will translate into a query ending in '/text()', default is false)
    * @param nsDecls A hashtable of prefix to URI mappings for namespaces
    * @exception WMDocumentException If <code>doc</code> is not an IData
    */
   public GenerateXQLQueryString(Object doc, Object nodeId, String attribute, boolean textQuery, Values nsDecls)
       throws WMDocumentException
   {
       // Check for consistency of argument types.

	   if (attribute != null)
           new WMDocumentException(XqlExceptionBundle.class,
               XqlExceptionBundle.NODE_PARA_NULL,
               "");

	   if (nsDecls != null) 
		   new WMDocumentException(XqlExceptionBundle.class,
               XqlExceptionBundle.NODE_PARA_NULL,
               "");

       if (!(doc instanceof IData))
       {
           throw new 
               WMDocumentException(XqlExceptionBundle.class,
                   XqlExceptionBundle.XQ_NODE_TREE,
                   "",
                   nodeId.toString());
       }
	   

	   // Build the query string
	   setupXQLQueryString((IData)doc, nodeId, textQuery);
   }
   
    /**
     * A static method to build a hierarchical query string from a list of IData objects (a list of   structures represent the path from the leaf node from down to the parent of the node pointed to by the query).
     */
    public static String buildQueryFromList(IData dList) {
    	return buildQueryFromList(dList, null);
    }

    /**
     * Builds the query as above, starting from <code>root</code>, the IData that holds the outermost entry.
     */
    private static String buildQueryFromList(IData dList, IData root) {
    	Object outerValue = root;
		String query = "";
		
		IDataCursor cursor = dList.getCursor();
        // Reads the path from last to first, because getIDataPath stores the innermost ancestor
        // first. An empty list gives an empty query.
        if (cursor.last()) {
            do {
				String key = cursor.getKey();
				Object value = cursor.getValue();
				// An entry whose outer value was an IData[] first appends "/*[n]" for the first
				// element that holds its value, then its own key and index within that element.
				if (outerValue instanceof IData[]) {
					IData[] ida = (IData[])outerValue;
					int kk=0;
					for (kk=0;kk<ida.length;kk++) {
						if (slowlyGetIDataPath(ida[kk], value, IDataFactory.create()) != null) 
							break;
					}	
					query += "/*[" + kk + "]";
					outerValue = (kk < ida.length) ? ida[kk] : null;
				}
				if (outerValue instanceof IData) {
					IData parent = (IData)outerValue;
					IDataCursor parentCursor = parent.getCursor();
					int kk=0;
					while (parentCursor.next() && parentCursor.getValue() != value)
						kk++;
					// now check how many like-children came before us.
					String sName = key;
					// Starts at -1 so that the entry holding value counts itself and yields a
					// 0-based index. For example, with keys a, b, a and value under the second
					// a, the index is 1.
					int index = -1;
                    // Restarts the cursor, which the loop above has moved. Values are compared
                    // by reference, so when the same object sits under several keys, the first
                    // occurrence decides.
                    if (parentCursor.first()) {
                        do {
							String tmpKey = parentCursor.getKey();
							if (sName.equals(tmpKey)) {
								index++;
							}
							if (parentCursor.getValue() == value) break;
                        } while (parentCursor.next());
					}
					query += "/" + key + "[" + index + "]";
                    parentCursor.destroy();	
				} else
					query += "/" +  key + "[0]";
				// The next entry is located within this value.
				outerValue = value;
		
			} while (cursor.previous());
		}
        cursor.destroy();	
        	
		return query;
	}
   
   //====== Member functions =====================================================

   /**
    * Calculate the XQL query path to this node from the root. The path is
    * constructed using instance path notation so that the shortest
    * unambiguous path can be generated from the super root of the xql
    * document.
    *
    * @param doc The document containing the source node
    * @param node The source node
    * @param attribute The attribute of the source node
    * @param textQuery Should be true if this node is for a textQuery
    * (will translate into a query ending in 'text()', default is false)
    * @param nsDecls A hashtable of prefix to URI mappings for namespaces
    * @return A string that represnts the query to that node
    * @exception WMDocumentException If an exception is generated while
    * walking the document
    */
   private String getAbsoluteObjectRef(Node doc, Node node, String attribute, boolean textQuery, Values nsDecls)
       throws WMDocumentException
   {
       List path = new List();

       // Get the path from the root node
       if (getNodePath(doc, node.getPosition(), path) != null)
       {
           return getAbsoluteObjectRef(doc, path, attribute, textQuery, nsDecls);
       }
       return null;
   }


   /**
    * Calculate the XQL query path to this node from the root. The path is
    * constructed using instance path notation so that the shortest
    * unambiguous path can be generated from the super root of the xql
    * document. For non-XML documents the query is converted to lowercase.
    * The last element in <code>path</code> is taken as the topmost node.
    * If <code>path</code> is empty then the query for the document root is
    * returned.
    *
    * @param doc The document containing the source node
    * @param path The path to this node from the document root
    * @param attribute The attribute of the source node
    * @param textQuery Should be true if this node is for a textQuery
    * (will translate into a query ending in 'text()', default is false)
    * @param nsDecls A hashtable of prefix to URI mappings for namespaces
    * @return A string that represents the query to that node
    * @exception WMDocumentException If an exception is generated while
    * walking the document
    */
   private String getAbsoluteObjectRef(Node doc, List path, String attribute, boolean textQuery, Values nsDecls)
       throws WMDocumentException
   {
	  
       StringBuffer name = new StringBuffer();
       String query;
       Node current = null;

       // Return immediately if a null present 
       if (path == null)
       {
           return null;
       }

       // Get the main portion of the query from the path
       int iSize = path.size();

       // Path entries are stored innermost first, so walking from the end writes the outermost
       // step first.
       for (int i = iSize; i>0; i--)
       {
           current = (Node) path.elementAt(i-1);
           // Nodes without a local name add no step. This also guarantees that getIndex is only
           // called with a non-null local name.
           if (current.getLocalName() != null)
           {
            //try to recover the prefix for this Node
            String tmpName = makePrefix(current, nsDecls);

            if (tmpName.length() > 0)
               tmpName = tmpName.concat(":");

			name.append(tmpName 
				+ current.getLocalName()
       				+ "[" + getIndex(doc, current) + "]/");
           }
       }

       // The root element:
       if (path.size() == 0)
               query = "/";
       else {
		   // After the loop, current is path.elementAt(0), the target node itself. Its isXML alone
		   // decides whether the whole query, prefixes included, is lowercased.
		   if (current.isXML())
			   query = "/" + name.toString();
		   else // the whole query should be invariant to case
			   query = "/" + name.toString().toLowerCase();
       }  
 	  
       // Assumes the query ends in "/". For example, "/a[0]/b[1]/" becomes "/a[0]/b[1]/@id",
       // "/a[0]/b[1]/text()" or "/a[0]/b[1]". With an empty path and neither an attribute nor
       // textQuery, "/" is cut down to an empty string.
       if (attribute != null)
       {
           if (textQuery)
               query += "@" + attribute + "/text()";
           else
               query += "@" + attribute;
       }
       else if (textQuery) //text node
		   query += "text()";
	   else // removed trailing / (to apply children we need the parent path w/o trailing /)
		   query = query.substring(0, query.length() - 1);
       return query;
   }


   /**
    * Get the path from the root IData structure <code>doc</code> to the node itself.
    * Each entry holds the key and value of an ancestor, from the innermost one
    * to the outermost one.
    * @param doc The root of this document
    * @param node The node for which a path to the root should be determined
    * @return The path to the root node. If <code>doc</code> is null or the node
	* cannot be found, the returned structure is empty.
    */
    private static IData getIDataPath(IData doc, Object node)
   {
       IData ancestors = IDataFactory.create(); 

       if (doc == null)
           return ancestors;

       // A node that is not found leaves the path empty, so the query then holds only what
       // textQuery adds.
       slowlyGetIDataPath(doc, node, ancestors);
       return ancestors;
   }

   /**
    * Returns the index of this node among its like-named siblings.
	*/
   private int getIndex(Node doc, Node node) throws WMDocumentException
   {
       Node nd, c;
       List path = new List();

       // Get the path to the node from the root
       int iCtr = 0;
       
       // Each call repeats the path search from the root, so building a query runs this search
       // once per step.
       getNodePath(doc, node.getPosition(), path);
       // path.elementAt(0) is the node itself and elementAt(1) is its parent. A path of one entry
       // means the parent is the document root.
       if (path.size()>1)
        nd = (Node) path.elementAt(1);
       else
        nd = doc;   
       if (nd == null)
           return iCtr;

       // Walk through this node's children and count them
       for (c=nd.getFirstChild(); c != node && c != null; c=nd.getNextSiblingOfChild(c))
       {
		   // Counts earlier siblings with the same local name and an equal namespace URI, where
		   // two null URIs count as equal. The result is 0-based: the first match is 0.
		   if (c.getNodeType() == Node.ELEMENT_NODE &&  node.getLocalName().equals(c.getLocalName()) &&
		   ((node.getNamespaceUri() == null && c.getNamespaceUri() == null) ||
		   (node.getNamespaceUri() != null && c.getNamespaceUri() != null && node.getNamespaceUri().equals(c.getNamespaceUri() ) ) ) )
			iCtr++;
	   }
       return iCtr;
   }


   /**
    * Get the path from the root node of <code>node</code> with the nodeId
    * <code>nodeId</code> to the node itself. If the node cannot be found,
    * this method returns null.
    * @param node The root node of this document
    * @param nodeId The node id for which a path to the root should be determined
    * @param path The structure to hold the objects on the way to the root node
    * @return The node that was found (this might be null)
    * @exception WMDocumentException If an exception is generated while
    * walking the document
    */
   public static Node getNodePath(Node node, int nodeId, List path) throws WMDocumentException
   {
       // Start by trying to use positions to get the nodes quickly, rather
       // than a slow search of the entire document. This can still fail.
       Node result = quicklyGetNodePath(node, nodeId, path);
       if (result == null)
       {
           // that failed -- so we'll do a full depth first search.
           path.reset();
           // The quick search adds path entries only on success, so after a miss the reset leaves
           // the path holding only what the full search records.
           result = slowlyGetNodePath(node, nodeId, path);
       }
       return result;
   }

   /**
    * Returns the query string for this node. If it failed the return value is null.
    */
   public String getQuery()
   {

	   // This is null when a Node search found no node with the given id.
	   return query;
   }

   /**
    * Returns a prefix for the node's namespace. nsDecls is tried before the node's own prefix, so
    * declared prefixes win. The result is "" when neither yields one.
    */
   private static String makePrefix(Node o, Values nsDecls) {

       Name prefix = null;

       //try to recover prefix, given the uri       

       // identify a prefix for this node from the namespace declarations
       // do this first so that it preserves prefixes.
       if (nsDecls != null && o.getNamespaceUri() != null) {
           String uri = o.getNamespaceUri().toString();
           String newPrefix;
           String newUri;
           // If several prefixes map to the same URI, the enumeration order of nsDecls decides
           // which one is returned.
           Enumeration e = nsDecls.keys();
           while(e.hasMoreElements()) {
               newPrefix = (String)e.nextElement();
               newUri = nsDecls.get(newPrefix).toString();
               if(newUri.equals(uri))
                    return newPrefix;
           }
       }

       // get the prefix from the node itself
       prefix = o.getNamespacePrefix();
       if(prefix != null)
           return prefix.toString();

       return "";

   }

   /**
    * Get the path from the root node of <code>node</code> with the nodeId
    * <code>nodeId</code> to the node itself. This method assumes that the nodeId is the same
    * as the <code>Position</code> of the node in the document.
    * @param node The root node of this document
    * @param nodeId The node id for which a path to the root should be determined
    * @param path The structure to hold the objects on the way to the root node
    */
   private static Node quicklyGetNodePath(Node node, int nodeId, List path) throws WMDocumentException
   {

       // if the node is null then return null
       if (node == null)
           return null;
       
       // If the node is the one to find, then return it
       if (node.getPosition() == nodeId)
           return node;

	   Node child = node.getFirstChild();
	   // If there are no children, return null
	   if (child == null)
		   return null;
	   Node theNode = null;
	   // pick the last child whose position does not exceed the wanted id
	   Node childPlusOne = node.getNextSiblingOfChild(child);
	   // Finds the last child whose position does not exceed nodeId. This relies on positions
	   // rising in sibling order, with each subtree's positions lying between its root and the
	   // next sibling. For example, with children at 3, 7 and 12 and a nodeId of 9, the search
	   // descends into the child at 7.
	   while (childPlusOne != null && nodeId >= childPlusOne.getPosition()) {
		   child = childPlusOne;	
		   childPlusOne = node.getNextSiblingOfChild(child);
	   }

       // This recursion goes through getNodePath rather than calling itself, so a wrong guess
       // inside this subtree falls back to a full search of that subtree only. If that also fails,
       // null comes back up and the caller's getNodePath searches from its own root.
       theNode = getNodePath(child, nodeId, path);
           
	   if (theNode != null)
	   {
		   // Add the child and return the node if found.
		   path.addElement(child);
		   return theNode;
	   }
	   else
		   return null;
   }

   /**
    * Build the XQL query path to this node from the root (not necessarily the
    * super-root). The node that the user is looking for is uniquely
    * defined by the IData structure <code>doc</code> and <code>node</code>, the node
    * which this object points to
    * @param doc The top of the IData tree structure
    * @param node The node which this object points to.
    * @param textQuery Should be true if this node is for a textQuery
    * (will translate into a query ending in '/text()', default is false)
    */
   private void setupXQLQueryString(IData doc, Object node, boolean textQuery) throws WMDocumentException
   {
       if (doc == null)
           new WMDocumentException(XqlExceptionBundle.class,
               XqlExceptionBundle.NODE_PARA_NULL,
               "");


	   if (node == null)
           new WMDocumentException(XqlExceptionBundle.class,
               XqlExceptionBundle.NODE_PARA_NULL,
               "");

	   IData dList = getIDataPath(doc, node);
	   // An empty path gives "", which becomes "/text()" when textQuery is set.
	   query = buildQueryFromList(dList, doc);

	   // Label as a textQuery?
       if (textQuery)
           query += "/text()";
   }



   /**
    * Build the XQL query path to this node from the root (not necessarily the
    * super-root). The node that the user is looking for is uniquely
    * defined by the document <code>doc</code> and <code>nodeId</code>, the id of the node
    * which this object points to
    * @param doc The top of the tree structure
    * @param nodeId The id of the node which this object points to.
    * @param attribute The attribute of the target node
    * @param textQuery Should be true if this node is for a textQuery
    * (will translate into a query ending in 'text()', default is false)
    * @param nsDecls A hashtable of prefix to URI mappings for namespaces
    * @exception WMDocumentException If the document type is not supported
    */
   private void setupXQLQueryString(Object doc, int nodeId, String attribute, boolean textQuery, Values nsDecls)
       throws WMDocumentException
   {
       if (doc == null)
           new WMDocumentException(XqlExceptionBundle.class,
               XqlExceptionBundle.NODE_PARA_NULL,
               "");

       List path = new List();

       // Root is a Node
       if (doc instanceof Node)
       {
           Node node = (Node) doc;

           if (getNodePath(node, nodeId, path) != null)
           {
               query = getAbsoluteObjectRef(node, path, attribute, textQuery, nsDecls);
           }
           else
           {
               // getQuery returns null when the nodeId is not found.
               query = null;
           }
           return;
       }
       // Only Node roots reach a query here. Any other type is reported by its class name.
       Object[] args = { doc.getClass().getName() };
       throw new WMDocumentException(XqlExceptionBundle.class,
           XqlExceptionBundle.OBJ_TYPE_UNSUPPORTED,
           "",
           args);

   }


   // **********************************
	//stuff to help get to the XQL path
	// **********************************


		/**
		 * Depth first search of the IData tree <code>tree</code> for the object
		 * <code>nodeId</code>. For each ancestor on the way the key and value
		 * are appended to <code>path</code>, innermost first.
		 * @return The object found, or null if it is not in the tree.
		 */
		private static Object slowlyGetIDataPath(Object tree, Object nodeId, IData path)
		{
			// If the node is the one to find, then return it
			if (tree == null)
				return null;
			// Matches by reference, not by equals. When the root itself is the target, no entries
			// are added and the query comes out empty.
			if (tree == nodeId)
				return tree;

			// Values that are neither IData nor IData[] are only compared, never searched.
			if (tree instanceof IData) {
				IData node = (IData)tree;
				IDataCursor child = node.getCursor();
				while (child.next()) {
					Object theNode;
					Object value = child.getValue();
					if (value instanceof IData[]) {
						IData[] ida = (IData[])value;
						for (int i=0;i<ida.length;i++) {
							theNode = slowlyGetIDataPath(ida[i], nodeId, path);
							if (theNode != null)	{
								IDataCursor id = path.getCursor();
								id.last();
								// For an array, the whole IData[] is recorded under its key, not
								// the element that held the match. The search is depth first in
								// cursor order, and the first match wins.
								id.insertAfter(child.getKey(), value);
								id.destroy();	
								child.destroy();
								return theNode;
							}
						}
					} else {
						theNode = slowlyGetIDataPath(value, nodeId, path);
						if (theNode != null)	{
							IDataCursor id = path.getCursor();
							id.last();
							id.insertAfter(child.getKey(), value);
							id.destroy();	
							child.destroy();
							return theNode;
						}
					}
				}
				child.destroy();	
			}
			return null;
		}

		/**
		 * Get the path from the root node of <code>node</code> with the nodeId
		 * <code>nodeId</code> to the node itself, using a full depth first search.
		 * If the node cannot be found, this method returns null.
		 * @param node The root node of this document
		 * @param nodeId The node id for which a path to the root should be determined
		 * @param path The structure to hold the objects on the way to the root node
		 * @return The node that was found (this might be null
		 * if the method fails).
		 */
		private static Node slowlyGetNodePath(Node node, int nodeId, List path) throws WMDocumentException
		{
			// If the node is the one to find, then return it
			if (node == null)
				return null;
			if (node.getPosition() == nodeId)
					return node;

			// Visits children in sibling order and records each child on the way back up, so the
			// path ends up innermost first.
			for (Node child=node.getFirstChild(); child != null; child=node.getNextSiblingOfChild(child)) {
				Node theNode = slowlyGetNodePath(child, nodeId, path);
				if (theNode != null)
				{
					// Add the child and return the node if found.
					path.addElement(child);
					return theNode;
				}
			}
			// If no nodes returned the correct type
			return null;
		}
}
