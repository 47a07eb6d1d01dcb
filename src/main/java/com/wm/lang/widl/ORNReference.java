/*
 * Evaluates a trimmed text expression against a Node tree and returns the matched nodes or their
 * property strings as a single value, a row or a table. Each getter checks that the tree is a Node
 * and gets an ORNObjectRef from getObjectRef. That ref is built once and cloned later, unless the
 * expression holds variables. The getter then reads the ref's node table and either copies nodes,
 * turning them into reference nodes for non-XML trees, or reads property strings through
 * getProperty and getPropertyArray. The WithIdentities variants also store matched node positions
 * as strings in the identities field, so getIdentities must be called after them on the same
 * instance. The static helpers find a node's ancestor path by position and rebuild an absolute
 * "doc.name[i]..." reference from it.
 */
package com.wm.lang.widl;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.TreeExpression;
import com.wm.lang.xql.VariableUtils;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.Values;

public class ORNReference extends TreeExpression {
    
  /**
   * Never null or blank after construction, because the String constructor trims it and rejects
   * empty text; it is also the reference text given to each new ORNObjectRef.
   */
  String   expression;
          
  /**
   * Holds the first ref built by getObjectRef and by getObjectTypeRef, and is set only when
   * hasVariables is false. Later calls receive a clone, so the type and isXML arguments take
   * effect only on the call that builds the cached ref.
   */
  ORNObjectRef  cachedRef,
                cachedTypeRef;

  /**
   * Decides whether refs may be cached and whether getSubstitution has any work to do.
   */
  boolean  hasVariables;
  /**
   * Holds a String, String[] or String[][] of node positions from the last WithIdentities call,
   * shaped like that call's result. Each such call first resets it to null.
   */
  Object   identities;
  /**
   * Holds the shape chosen by the last getBestResultsWithIdentities call, such as "Object[]" or
   * "String", or null when nothing matched.
   */
  String   bestResultType;
  
  // ------------------------------------------------
  // Constructors    
  // ------------------------------------------------
        
  public ORNReference(Node node) throws WattException, WMDocumentException {
    // Uses the node's text content as the expression, so the same trimming and empty checks apply.
    this(node.getTextAsData());
  }  
  
  public ORNReference(String expression) throws WattException {
    if (expression == null) 
      throw new WattExpressionException("Expression is empty"); 
    // Trimming comes before the length check, so "  a[0]  " is stored as "a[0]" and text made only
    // of spaces is rejected.
    expression = expression.trim();
    if (expression.length() == 0) 
      throw new WattExpressionException("Expression is empty"); 
    // Variables are detected on the trimmed text; the flag decides caching for the object's whole
    // lifetime.
    hasVariables = VariableUtils.hasVariables(expression);
    this.expression = expression;
  }
  
  static TreeExpression create(String expression) throws WattException {
    return new ORNReference(expression);
  }
  
  
	/**
	 * Returns null instead of propagating WattException, for example when the expression is null
	 * or blank.
	 */
	static TreeExpression createIfNotName(String expression,TreeExpression oldExpr) {
		try {
      		return create(expression);
    	} catch (WattException e) {
      		return null;
    	}
  	}
         
        
  ///////////////////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////////////////
  
  
  public static void dumpNodePath(List path) {
    Node tmp;
    int pSize = path.size();
    // Prints each path entry to standard output as index, position and prefix:localName, leaf
    // first, in the order getNodePath stores them.
    for (int iCtr = 0; iCtr < pSize; iCtr++) {
      tmp = (Node)path.elementAt(iCtr);
      System.out.println("ORNReference.dumpNodePath [" + iCtr + "]=" + 
      tmp.getPosition() + " '" + tmp.getNamespacePrefix() +
      ":" + tmp.getLocalName() + "'");
    }
  }

  
	public static String getAbsoluteObjectRef(Node doc, Node node, String attribute, boolean textQuery) throws WMDocumentException {
	
	// getNodePath fills this with the target node first and the top-level child of doc last; doc
	// itself is not added.
	List path = new List();
		
		// A null return means no node under doc has this node's position, and then no reference is
		// built.
		if (getNodePath(doc, node.getPosition(), path) != null)
		return getAbsoluteObjectRef(doc, path, attribute, textQuery);	
    return null;
	} 


	/**
	 * Joins the path names from the root down into a dotted query. For doc > a > b with b as the
	 * first b child of a, the body is "a[0].b[0].", giving "doc.a[0].b[0]", then ".text" added
	 * when textQuery is set, or ".id" when attribute is "id". An empty path, meaning the node is
	 * doc itself, yields "doc", "doc.text" or "doc.id".
	 */
	public static String getAbsoluteObjectRef(Node doc, List path, String attribute, boolean textQuery) throws WMDocumentException {
	if (path == null)
	return null;

	Node o = null;
	String query;
	StringBuffer name = new StringBuffer();
	int vSize = path.size();	
    
	// path is stored leaf first, so walk it backwards from the root
	for (int i = vSize; i > 0; i--) {	
	// Iterating from the end visits the outermost ancestor first; after the loop o is path element
	// 0, which is the target node itself.
	o = (Node)path.elementAt(i-1);	
	// no text nodes
	if (o.getLocalName() != null) {
    String tmpName;
    if (o.getNamespacePrefix() != null) {
      tmpName = o.getNamespacePrefix().toString();
      if (tmpName.length() > 0)	  
      tmpName = tmpName.concat(":");
    } else {
		  tmpName = "";	
    }      
    // Each name carries its occurrence number among same-named siblings from getIndex, for example
    // "p:item[2].".
    name.append(tmpName + o.getLocalName() + "[" + getIndex(doc, o) + "]" + ".");
	}
	}
	
	if (path.size() == 0)
	query =  "doc";
	else if (o.isXML()) {
  query =  "doc" + "." + name.toString();
  } else {
  query =  "doc" + "." + name.toString().toLowerCase();
  }
	
	if (attribute != null) {
		if (path.size() == 0) 
			query =  "doc" + "." + attribute;
		else
			query += attribute;
	} else {
	  
	  if (path.size() == 0) {
		  if (textQuery)
			  query += ".text";
      } else {
		  if (textQuery)	
			  query += "text";    
		  else {
			  // strip off trailing "."
			  query = query.substring(0, query.length() -1);
		  }    
      }
	}
		    
	return query;
	}	 
	
	
	/**
	 * Returns the value of the first attribute whose local name matches, where a null localName
	 * matches any name. With a null prefixName the attribute must have no namespace URI; otherwise
	 * its prefix must equal prefixName. It returns null when no attribute qualifies.
	 */
	private String getAttributeValue(Node node, Name prefixName, Name localName)
	{
	  Attribute child = node.getFirstAttribute();
	  while (child != null)
	  {
      if (localName == null || localName.equals("*") || localName.equals(child.getLocalName())) {
        if (prefixName == null) {
          Name nUri = child.getNamespaceUri();
          if (nUri == null) {
            return child.getValue();
          }  
        } else {
          Name nUri = child.getNamespacePrefix();
          if (nUri != null && nUri.equals(prefixName)) {
            return child.getValue();
          }  
        }
      }
      child = child.getNext();
	  }
	  return null;
	}
	
  
  /**
   * Matches the first attribute whose prefix is null together with a null prefix argument, or
   * equals it, and whose local name equals localname. It returns null when none matches;
   * getProperty relies on that null to fall back to the built-in property names.
   */
  public static String getAttributeValueByPrefix(Node node, Name prefix, Name localname) {
    Attribute attr = node.getFirstAttribute();
    while (attr != null) {
      if ( ( (attr.getNamespacePrefix() == null && prefix == null) || (attr.getNamespacePrefix() != null && prefix != null && attr.getNamespacePrefix().equals(prefix)) ) && attr.getLocalName().equals(localname) ) {
        return attr.getValue();
      }
      attr = attr.getNext();
    }
    return null;
  }


  public String getBestResultType() {
    return bestResultType;
  }
  
  
  /**
   * First evaluates the expression as a node table. If nothing matches, it retries as strings and
   * picks a shape from the table's size: 3 rows give "...[][]", 1x1 gives a single value, and 1x4
   * gives a one-row array. It then re-evaluates through the matching WithIdentities method so that
   * identities is filled for that shape. It throws when the only row is empty.
   */
  public Object getBestResultsWithIdentities(Object tree) throws WattException {
    
    if (!(tree instanceof Node)) 
	   throw new WattEvaluationException("Tree type not supported");
 
    Node node = (Node)tree;
    identities = null;

    boolean isXML = node.isXML();
    if (!isXML) {
      // Non-XML trees are evaluated through their reference node, while the string fallback below
      // still receives the original tree.
      node = node.getReferenceNode();
    } 

    // result type 0 = nodes, 1 = strings
    int resType = 0;                    
    ORNObjectRef oref = getObjectRef(expression, resType, isXML);
    Object[][] o  = getObjectTable(oref, node);

    if (o == null) {
      
      resType = 1;
      
      if (isXML) {
        // Clearing the cache forces getObjectRef to build a new ref for string results instead of
        // cloning the node-result ref cached by the first attempt.
        cachedRef = null;
        oref = getObjectRef(expression, resType, isXML);
        o = getObjectTable(oref, node);        
      } else {
        cachedRef = null;
        o = getStringTableWithIdentities(tree);
      }
    }

    if (o == null) {
      bestResultType = null;
      return null;
    } else if (resType == 1) {
      
      // More than one row means a table. One row with one cell means a scalar. One row with
      // several cells means an array.
      if (o.length > 1) {
        bestResultType = "String[][]";
        return getStringTableWithIdentities(tree);
      } else if (o.length == 1 && o[0].length == 1) {
        bestResultType = "String";
        return getStringWithIdentities(tree);
      } else if (o[0].length > 1) {
        bestResultType = "String[]";
        return getStringArrayWithIdentities(tree);
      } else {
        throw new WattEvaluationException("getBestResultWithIdentities unknown result size");
      }
    } else {
      
      if (o.length > 1) {
        bestResultType = "Object[][]";
        return getNodeTableWithIdentities(tree);
      } else if (o.length == 1 && o[0].length == 1) {
        bestResultType = "Object";
        return getNodeWithIdentities(tree);
      } else if (o[0].length > 1) {
        bestResultType = "Object[]";
        return getNodeArrayWithIdentities(tree);
      } else {
        throw new WattEvaluationException("getBestResultWithIdentities unknown result size");
      }
    }
  }
 
      
  public String getExpression() {
    return expression;
  }


  
  public Object getIdentities() {
    return identities;
  }


  /**
   * Counts earlier siblings that are element nodes, query-returnable, and have the same local name
   * and the same prefix (the same instance or an equal one). The count stops when the node itself
   * is reached. For siblings x, y, x, x where the last x is the target, the result is 2. If the
   * node is not met among the siblings, the full count is returned.
   */
  private static int getIndex(Node doc, Node node) throws WMDocumentException {

    int iCtr = 0;
    Node parent = null;
    List path = new List();

    getNodePath(doc, node.getPosition(), path); 
    
    // Path element 0 is the node itself, so element 1 is its parent. With no further element the
    // node is a direct child of doc.
    if (path.size() > 1) 
      parent = (Node)path.elementAt(1);
    else  
      parent = doc;

    Node sibling = parent.getFirstChild();

    while (sibling != null) {
      // have found the target
	    if (sibling == node) return iCtr;

      if (sibling.getNodeType() == Node.ELEMENT_NODE) {
        // have we found the sibling
	if (sibling.isQueryReturnable() && node.getLocalName() != null && node.getLocalName().equals(sibling.getLocalName()))
        if ( node.getNamespacePrefix() == sibling.getNamespacePrefix() || (node.getNamespacePrefix() != null && node.getNamespacePrefix().equals(sibling.getNamespacePrefix())) )
		iCtr++;
      }
	      
      sibling = parent.getNextSiblingOfChild(sibling);	    
    }
	    
    return iCtr;
  } 


  ///////////////////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////////////////
 
  
  public Node getNode(Object tree) throws WattException, WMDocumentException {
    
    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");
	  
    Node node = (Node)tree;
    boolean isXML = node.isXML();
	
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.OBJECT, isXML);
    Node n = getObject(oref, node);
    //  if this is from a nodeTree, need to convert result node to a reference node if it is not an XML doc
    if (n != null) {
      Node tmp = getObject(oref, node);
      if (tmp != null && !isXML)
        return tmp.getReferenceNode();
      else
        return tmp; 
    }
    return null;
  }

  
  /**
   * Copies row 0 of the object table into a new array. Null cells stay null in the non-XML branch,
   * where each node is replaced by its reference node.
   */
  public Node[] getNodeArray(Object tree) throws WattException, WMDocumentException {
    
    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");
    
    Node node = (Node)tree;
    boolean isXML = node.isXML();
    
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.OBJECT, isXML);
    Node[] o = getObjectArray(oref, node);

    if (o == null) 
      return null;
    
    Node[] e = new Node[o.length];  

    if (isXML) {
      for (int i = 0; i < o.length; i++) {
        e[i] = o[i];
      }
      return e;
    }
    
    //  if this is from a nodeTree, need to convert result node to a reference node if it is not an XML doc
    for (int i = 0; i < o.length; i++) {
      if (o[i] != null)
        e[i] = o[i].getReferenceNode();
    }
    return e;
  }


  /**
   * Like getNodeArray, but also records the position of each matched node, taken before the
   * reference-node conversion, in a String[] parallel to the result. Null cells leave null
   * positions.
   */
  public Node[] getNodeArrayWithIdentities(Object tree) throws WattException, WMDocumentException {

    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");
    
    Node node = (Node)tree;
    identities = null;
    
    boolean isXML = node.isXML();    
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.OBJECT, isXML);
    Node[] o = getObjectArray(oref, node);

    if (o == null) 
      return null;
    
    Node[] e = new Node[o.length];  

    if (isXML) {
      for (int i = 0; i < o.length; i++) {
        e[i] = o[i];
      }
    } else {
      for (int i = 0; i < o.length; i++) {
        if (o[i] != null)
          e[i] = o[i].getReferenceNode();
      }
    }  
    
    String[] pos = new String[o.length];
    for (int i = 0; i < o.length; i++) {
      if (o[i] != null) pos[i] = new String(Integer.toString(o[i].getPosition()));
    }
    identities = pos;
    return e;
  }
 
 
 	/**
 	 * Tries the position-guided search first and falls back to a full depth-first search. It
 	 * returns the node at nodeId, or null, and leaves the path leaf first without the start node.
 	 */
 	public static Node getNodePath(Node node, int nodeId, List path) throws WMDocumentException {

	Node result = quicklyGetNodePath(node, nodeId, path);
	if (result == null) {
	// Clears anything the quick pass added, so the slow pass starts from an empty path.
	path.reset();
	result = slowlyGetNodePath(node, nodeId, path);
	}
	return result;
	}	 
  
  
  /**
   * Copies the whole object table. The result's dimensions come from the row count and the first
   * row's length.
   */
  public Node[][] getNodeTable(Object tree) throws WattException, WMDocumentException {
    
    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");
    
    Node node = (Node)tree;
    boolean isXML = node.isXML();
    
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.OBJECT, isXML);
    Node[][] o = getObjectTable(oref, node);

    if (o == null) 
      return null;
    
    Node[][] e = new Node[o.length][o[0].length];  
    
    if (isXML) {
      for (int i = 0; i < o.length; i++) {
        for (int j = 0; j < o[i].length; j++) {
          e[i][j] = o[i][j];
        }
      }
      return e;
    }
    //  if this is from a nodeTree, need to convert result node to a reference node if it is not an XML doc
    for (int i = 0; i < o.length; i++) {
      for (int j = 0; j < o[i].length; j++) {
        if (o[i][j] != null)
          e[i][j] = o[i][j].getReferenceNode();
      }
    }  
    return e;
  }  


  /**
   * Same copy as getNodeTable, plus a String[][] of positions, taken from the matched nodes before
   * conversion, stored in identities.
   */
  public Node[][] getNodeTableWithIdentities(Object tree) throws WattException, WMDocumentException {
    
    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");
    
    Node node = (Node)tree;
    boolean isXML = node.isXML();
    identities = null;
    
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.OBJECT, isXML);
    Node[][] o = getObjectTable(oref, node);

    if (o == null) 
      return null;
    
    Node[][] e = new Node[o.length][o[0].length];  
    
    if (isXML) {
      for (int i = 0; i < o.length; i++) {
        for (int j = 0; j < o[i].length; j++) {
          e[i][j] = o[i][j];
        }
      }
    } else {
      for (int i = 0; i < o.length; i++) {
        for (int j = 0; j < o[i].length; j++) {
          if (o[i][j] != null)
            e[i][j] = o[i][j].getReferenceNode();
        }
      }  
    }
    String[][] pos = new String[o.length][o[0].length];
      for (int i = 0; i < o.length; i++) {
        for (int j = 0; j < o[i].length; j++) {
          if (o[i][j] != null) pos[i][j] = new String(Integer.toString(o[i][j].getPosition()));
        }
      }
    identities = pos;
    return e;
  }  
 
 
	/**
	 * Unlike the array and table variants, the recorded position is read after the reference-node
	 * conversion for non-XML trees.
	 */
	public Node getNodeWithIdentities(Object tree) throws WattException, WMDocumentException {

    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");
    
    Node node = (Node)tree;
    boolean isXML = node.isXML();
    identities = null;
          
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.OBJECT, isXML);
    Node o = getObject(oref, node);
    // if not from xml doc, need to convert to a reference node here
    if (o != null && !isXML)
      o = o.getReferenceNode();    

    if (o != null) {
      String pos = new String(Integer.toString(o.getPosition()));
      identities = pos;
    }  
    return o;
	}


  /**
   * Returns the cell at row 0, column 0, or null when the ref finds no table.
   */
  private Node getObject(ORNObjectRef ref, Node node) throws WattException, WMDocumentException {
    Node[][] e = ref.getObjectTable(node);
    if (e == null) return null;
    return e[0][0];
  }  


  /**
   * Returns row 0, or null when the ref finds no table.
   */
  private Node[] getObjectArray(ORNObjectRef ref, Node node) throws WattException, WMDocumentException {
    Node[][] e = ref.getObjectTable(node);
    if (e == null) return null;
    return e[0];
  }  


  /**
   * Returns a clone of the cached ref when there is one. If cloning throws, the cached instance
   * itself is returned. Otherwise it builds a new ref and caches it only when the expression has
   * no variables, since a variable expression can resolve differently on each call.
   */
  ORNObjectRef getObjectRef(String ref, int type, boolean isXML) throws WattException {
	
    ORNObjectRef oref = cachedRef;
    if (oref == null) {
      oref = new ORNObjectRef(ref, type, isXML);
      // if expression specfied as variable cannot cache
      if (!hasVariables) cachedRef = oref;
    } else {
      try {
        oref = (ORNObjectRef)oref.clone();
      } catch (Exception e) {
        //Ignore
      }  
    }	
    return oref;
  }  
  
  
  private Node[][] getObjectTable(ORNObjectRef ref, Node node) throws WattException, WMDocumentException {
    return ref.getObjectTable(node);
  }  


  /**
   * Same caching rule as getObjectRef, but in a separate slot used for property-type refs, so the
   * two kinds never share an instance.
   */
  ORNObjectRef getObjectTypeRef(String ref, int type, boolean isXML) throws WattException {
	  
    ORNObjectRef oref = cachedTypeRef;
    if (oref == null) {
      oref = new ORNObjectRef(ref, type, isXML);    
      // if expression specfied as variable cannot cache
      if (!hasVariables) cachedTypeRef = oref;
    } else {
      try {
        oref = (ORNObjectRef)oref.clone();
      } catch (Exception e) {
      //Ignore
      }  
    }
    return oref;  
  }
    
    
  /**
   * A ref with more than one step first resolves to a node, and the property is the first entry of
   * getPropertyArray on that node. A one-step ref is a plain property name. Any "[...]" suffix
   * after the first character is removed and remembered, for example "href[1]" becomes "href" with
   * match set. A matching attribute wins over the built-in names below.
   */
  private String  getProperty(ORNObjectRef oref, Node node, String ref, Node doc) throws WattException, WMDocumentException {
	
    if (oref.size() > 1) {
      Node o = getObject(oref, node);
      if (o == null) return null;
      String[] res = getPropertyArray(oref, o, doc);
      if (res == null || res.length == 0) return null;
      return res[0];
    } 
    boolean match = false;
    String res;
    int len = ref.indexOf('[');
    if (len > 0) {
      match = true;
      ref = ref.substring(0, len);
    }    
    Name prefixName = ParseName.getPrefix(ref);
    Name localName = ParseName.getLocalName(ref);
    // non-XML attribute names are matched in upper case
    if (!node.isXML()) {
      // Non-XML attribute names are matched in upper case, so "href" looks for "HREF".
      localName = Name.create(localName.toString().toUpperCase());
    }  
    res = getAttributeValueByPrefix(node, prefixName, localName);
    if (res == null) {
      // Built-in names are compared in upper case, so "text", "Text" and "TXT" all read node text.
      // A name that matches nothing leaves res null.
      ref = ref.toUpperCase();
      if (ref.equals("SOURCE") || ref.equals("SRC"))  {
        StringBuffer sb = new StringBuffer();
        node.appendOriginalMarkup(sb);
        res = sb.toString();
      } else if (ref.equals("TEXT") || ref.equals("VALUE") || ref.equals("TXT") || ref.equals("VAL")) {
        res = node.getText();
      } else if (ref.equals("ETEXT") || ref.equals("ETXT")) {
        res = node.getTextOfChildren();  
      } else if (ref.equals("REFERENCE") || ref.equals("REF")) {  
        // Rebuilds the node's absolute reference relative to doc, which the public getters pass as
        // the tree they were given.
        res = getAbsoluteObjectRef(doc, node, null, false);
      } else if (ref.equals("INDEX") || ref.equals("IDX")) {
        res = Integer.toString(getIndex(doc, node));
      } else if (ref.equals("TAGTYPE") || ref.equals("TTYPE")) {
        if (node.getNamespacePrefix() != null) {
          res = node.getNamespacePrefix().toString();
          if (res.length() > 0)
          res = res.concat(":");
        } else {
          res = "";
        }   
        res += node.getLocalName().toString();
      } else if (ref.equals("TITLE")) {
        // Evaluates a nested expression relative to this node and returns the text of its first
        // title child.
        ORNReference query = new ORNReference("title[0].text");
        res = query.getString(node);
      } else if (ref.equals("URL")) {
        res = node.getDocument().getURL();
      } else if (ref.equals("CSOURCE") || ref.equals("CSRC")) {
        StringBuffer sb = new StringBuffer();
        node.appendGeneratedMarkup(sb);
        res = sb.toString();          
      }
    }
    // With a bracket suffix, the value is split by the ref's getPropArray and the first piece is
    // returned. When splitting yields nothing, the whole value is returned.
    if (match) {
      String[] ra = oref.getPropArray(res);
      if (ra == null || ra.length <= 0) 
        return res;
      return ra[0];
    }
    return res;        
  }  

  
  private String[] getPropertyArray(ORNObjectRef ref, Node node, Node doc) throws WattException, WMDocumentException {
	
    // Reads the property named by the ref's property type and splits it with the ref's
    // getPropArray. This recurses into getProperty with a separately cached type ref, and the
    // recursion ends once that ref has a single step. It returns null when the ref has no type or
    // the property is missing.
    String type = ref.getPropType();
	  if (type == null) return null;
	  ORNObjectRef typeRef = getObjectTypeRef(type, ORNObjectRef.PROPERTY, node.isXML());
    String src = getProperty(typeRef, node, type, doc); 
	  if (src == null)
	    return null;
	  return ref.getPropArray(src);
  }  

  ////////////////////////////////////////////////////////////////////////

  public String getString(Object tree) throws WattException, WMDocumentException {

    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");

    Node node = (Node)tree;
    
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.PROPERTY, node.isXML());
    return getProperty(oref, node, expression, node); 
    }

  ////////////////////////////////////////////////////////////////////////

  public String[] getStringArray(Object tree) throws WattException, WMDocumentException {

    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");

    Node node = (Node)tree;
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.PROPERTY, node.isXML());
			
    if (oref.size() == 1) 
      return getPropertyArray(oref, node, node);

    Node[] o = getObjectArray(oref, node);			
    if (o == null) return null;
			
    // Case 1: Property to array
    if (oref.isPropArray()) return getPropertyArray(oref, o[0], node);
			
    // Case 2: Element(s), each to native array of props
    String[] sol = new String[o.length];
    String[] temp = null;
    for (int i=0; i<sol.length; i++) {
      if (o[i] != null) {
        temp = getPropertyArray(oref, o[i], node);
        if (temp == null || temp.length <= 0) { 
          sol[i] = null;
        } else {
          sol[i] = temp[0];
        }	 	
      } else {
        sol[i] = null;
      }
    }
    return sol;
    }
    
		/**
		 * Same evaluation as getStringArray. Identities are set only in the per-node case and stay
		 * null when the one-step or property-array branch returns early.
		 */
		public String[] getStringArrayWithIdentities(Object tree) throws WattException, WMDocumentException {
		
	    if (!(tree instanceof Node)) 
	      throw new WattEvaluationException("Tree type not supported");
	
	    Node node = (Node)tree;
	    identities = null;
	    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.PROPERTY, node.isXML());
				
	    if (oref.size() == 1) 
	      return getPropertyArray(oref, node, node);
	
	    Node[] o = getObjectArray(oref, node);			
	    if (o == null) return null;
				
	    // Case 1: Property to array
	    if (oref.isPropArray()) return getPropertyArray(oref, o[0], node);
				
	    // Case 2: Element(s), each to native array of props
	    String[] sol = new String[o.length];
	    String[] temp = null;
	    for (int i=0; i<sol.length; i++) {
	      if (o[i] != null) {
	        temp = getPropertyArray(oref, o[i], node);
	        if (temp == null || temp.length <= 0) { 
	          sol[i] = null;
	        } else {
	          sol[i] = temp[0];
	        }	 	
	      } else {
	        sol[i] = null;
	      }
	    }
	    String[] pos = new String[o.length];
	    for (int i = 0; i < o.length; i++) {
	      if (o[i] != null) pos[i] = new String(Integer.toString(o[i].getPosition()));
	    }
	    identities = pos;
	    return sol;
	    }
    
  ///////////////////////////////////////////////////////////////////////////

  public String[][] getStringTable(Object tree) throws WattException, WMDocumentException {

    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");
	      
    Node node = (Node)tree;
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.PROPERTY, node.isXML());
			       
    Node[][] o;
    if (oref.size() == 1) {
      o = new Node[1][1];
      o[0][0] = node;
    } else {
      o = getObjectTable(oref, node);
    }			
    if (o == null) return null;
			
    // Case 1: Property to array
    String[][] sol = null;
    String[] temp = null;
    if (oref.isPropArray()) {
      sol = new String[o[0].length][];
      for (int i=0; i<o[0].length; i++) {
        sol[i] = getPropertyArray(oref, o[0][i], node);	 	 
      }
      return sol;
    }
		       
    // Case 2: Element(s), each to native array of props
    sol = new String[o.length][o[0].length];
    for (int i=0; i<o.length; i++) {
      for (int j=0; j<o[0].length; j++) {
        if (o[i][j] != null) {
          temp = getPropertyArray(oref, o[i][j], node);	
          if (temp == null || temp.length <= 0) { 
            sol[i][j] = null;
          } else {
            sol[i][j] = temp[0];
          }	 			
        } else {
          sol[i][j] = null;
        }  			  
      }    
    }
	      
    return sol;
  }
	    	  
 
	/**
	 * Mirrors getStringTable. In the property-array branch the positions form a single row, one
	 * entry per node in row 0, not one per result row.
	 */
	public String[][] getStringTableWithIdentities(Object tree) throws WattException, WMDocumentException {

    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");

    Node node = (Node)tree;
    identities = null;
    ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.PROPERTY, node.isXML());
				       
    Node[][] o;
    if (oref.size() == 1) {
      o = new Node[1][1];
      o[0][0] = node;
    } else {
      o = getObjectTable(oref, node);
    }			
    if (o == null) return null;
				
    // Case 1: Property to array
    String[][] sol = null;
    String[] temp = null;
    if (oref.isPropArray()) {
      sol = new String[o[0].length][];
      for (int i=0; i<o[0].length; i++) {
        sol[i] = getPropertyArray(oref, o[0][i], node);	 	 
      }
      String[][] pos = new String[1][o[0].length];
      for (int i = 0; i < o[0].length; i++) {
        if (o[0][i] != null) pos[0][i] = new String(Integer.toString(o[0][i].getPosition()));
      }
      identities = pos;
      return sol;
    }
			       
    // Case 2: Element(s), each to native array of props
    sol = new String[o.length][o[0].length];
    for (int i=0; i<o.length; i++) {
      for (int j=0; j<o[0].length; j++) {
        if (o[i][j] != null) {
          temp = getPropertyArray(oref, o[i][j], node);	
          if (temp == null || temp.length <= 0) { 
            sol[i][j] = null;
          } else {
            sol[i][j] = temp[0];
          }	 			
        } else {
          sol[i][j] = null;
        }  			  
      }    
    }
    String[][] pos = new String[o.length][o[0].length];
    for (int i = 0; i < o.length; i++) {
      for (int j = 0; j < o[0].length; j++) {
        if (o[i][j] != null)
          pos[i][j] = Integer.toString(o[i][j].getPosition());  
        }
      }
    identities = pos;
    return sol;
 	}


  /**
   * Resets identities before the type check, so a failed call still clears it. The identity is
   * found by evaluating the expression again as an object query and is recorded only when the
   * property value is non-null.
   */
  public String getStringWithIdentities(Object tree) throws WattException, WMDocumentException { 
    
    identities = null;
    
    if (!(tree instanceof Node)) 
      throw new WattEvaluationException("Tree type not supported");

    Node node = (Node)tree;
    boolean isXML = node.isXML();
    String saveExpression = expression;
          
	  ORNObjectRef oref = getObjectRef(expression, ORNObjectRef.PROPERTY, isXML);
    String o = getProperty(oref, node, expression, node);    
    if (o != null) {
      node = (Node)tree;
      ORNObjectRef nodeRef = getObjectRef(saveExpression, ORNObjectRef.OBJECT, isXML);
      Node result = getObject(nodeRef, node);
      if (result != null) {
        String pos = new String(Integer.toString(result.getPosition()));
        identities = pos;
      }
    }  
    return o;
  }


  /**
   * Returns this when there is nothing to expand, or when substitute hands back the same String
   * instance. Otherwise it builds a new expression, which throws if the expansion trims to empty.
   */
  public TreeExpression getSubstitution(Values variables) throws WattException {
    
    if (!hasVariables) return this;
    String expansion = VariableUtils.substitute(expression, variables);
    if (expansion == expression) return this;
    return new ORNReference(expansion);
	}
    
    
  /////////////////////////////////////////////////////////////////////////
  // Private Methods
  /////////////////////////////////////////////////////////////////////////
    

  private static Node quicklyGetNodePath(Node node, int nodeId, List path) throws WMDocumentException {

	Node child;
	Node theNode;
	Node lookAhead;

    	// quit if there's no node
	if (node == null) return null; 
		
	// quit if we found the node
	if (node.getPosition() == nodeId) return node;

	// get the first child
	child = node.getFirstChild();
	// quit if there's no child
	if (child == null) return null;
		
	// advance to the last child whose position does not pass the target
	lookAhead = node.getNextSiblingOfChild(child);
	while ((lookAhead != null) && (nodeId >= lookAhead.getPosition())) {
  		child = lookAhead;
		lookAhead = node.getNextSiblingOfChild(lookAhead);
    	}

	// search child tree
	theNode = getNodePath(child, nodeId, path);
	if (theNode != null) {
		path.addElement(child);
		return(theNode);
  		}
	else return(null);
	}

	
    /**
     * Visits children depth first in sibling order and stops at the first hit. The sibling
     * containing the target is appended as each call returns, which is what makes the path leaf
     * first.
     */
    private static Node slowlyGetNodePath(Node node, int nodeId, List path) throws WMDocumentException {

	Node sibling;
	Node theNode;

    // quit if there's no node
	if (node == null) return null; 
		
    // quit if we found the node
	if (node.getPosition() == nodeId) return node;

	// get the first sibling
	sibling = node.getFirstChild();
	// iterate through children
	while (sibling != null) {
		theNode = slowlyGetNodePath(sibling, nodeId, path);
		if (theNode != null) {
			path.addElement(sibling);
    			return(theNode);
			}
		sibling = node.getNextSiblingOfChild(sibling);
    	}
	return(null);
	}
	

  /**
   * Shows the expression text for debugging output.
   */
  public String toString() {
	  
	  return "<ORNReference: " + expression + ">";
	}
}
