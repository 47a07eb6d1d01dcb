package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;

  /**
	 * ObjectModel specifies the interface for the various document models. It provides methods
	 * to examine and build the results in a data model specific way.
	 */

public interface ObjectModel {
	
	/**
	* Defines the common integer types for the different document nodes. This is
	* to allow optimized switching
	*/
	public static final Integer TYPE_INT_ELEMENT        = new Integer(1);
	/**
	 * These are boxed Integer objects built with new, so each one is a distinct instance. Compare
	 * a value from getNodeTypeInteger with equals() or intValue(). Using == against a boxed value
	 * from elsewhere, such as Integer.valueOf(2), is false even when the numbers agree.
	 */
	public static final Integer TYPE_INT_ATTRIBUTE      = new Integer(2);
	public static final Integer TYPE_INT_TEXT           = new Integer(3);
	/**
	 * The numbering skips 4 to 6. Code that switches on intValue() must not assume the codes are
	 * contiguous or usable as array indexes.
	 */
	public static final Integer TYPE_INT_PI             = new Integer(7);
	public static final Integer TYPE_INT_COMMENT        = new Integer(8);
	public static final Integer TYPE_INT_DOCUMENT       = new Integer(9);
	/**
	 * IData and IData[] share this numbering with the XML node kinds, so a single switch on
	 * getNodeTypeInteger can dispatch across both models. Any new code must stay distinct from all
	 * of these.
	 */
	public static final Integer TYPE_INT_IDATA          = new Integer(10);
	public static final Integer TYPE_INT_IDATA_ARRAY    = new Integer(11);
	/**
	 * -1 lies outside every other code, so it can mark an unrecognised node without colliding with
	 * a real type. A switch should route it to its default branch.
	 */
	public static final Integer TYPE_INT_UNKNOWN        = new Integer(-1);

	/**
	* Defines the common string types for the different document nodes. This is
	* to allow human readable error messages
	*/
	public static final String TYPE_STR_ELEMENT              = "element";
	/**
	 * Each string pairs with the Integer constant of the same suffix. When adding a node type, add
	 * both so getNodeTypeInteger and getNodeTypeString stay in step.
	 */
	public static final String TYPE_STR_ATTRIBUTE            = "attribute";
	public static final String TYPE_STR_TEXT                 = "text";
	public static final String TYPE_STR_PI                   = "processing_instruction";
	public static final String TYPE_STR_COMMENT              = "comment";
	public static final String TYPE_STR_DOCUMENT             = "document";
	public static final String TYPE_STR_IDATA                = "IData";
	public static final String TYPE_STR_IDATA_ARRAY          = "IData[]";
	public static final String TYPE_STR_UNKNOWN              = "unknown";


	/**
	 * Unlike the node types, these are plain int codes, so == and switch work on them directly.
	 * They are passed as prefixType and nameType to the add and has methods
	 * below, so each value must stay unique.
	 */
	public static final int TYPE_NAME                   = 0;
	public static final int TYPE_ASTERISK               = 1;
	public static final int TYPE_NULL                   = 2;
	public static final int TYPE_COLON                  = 3;
	public static final int TYPE_PREFIX                 = 4;
	/**
	 * TYPE_HTML is documented only for name matching, where it matches on tokenized values. It is
	 * not among the valid namespace match types.
	 */
	public static final int TYPE_HTML                   = 5;
	/**
	 * With this type a null name or namespace acts as a wildcard that matches every value or every
	 * namespace. Callers therefore pass null rather than a placeholder name.
	 */
	public static final int TYPE_NULL_OR_ASTERISK       = 6;
	public static final int TYPE_REGEX                  = 7;

	/**
	* Add the attibutes of a given node to the result.
	* @param	n	The node for which to get the attibutes.
	* @param	results		The result set for which to add the attributes.
	*/
	void addAttributes (Object n, ResultSet results);
	
	/**
	* Add the attibutes of a given node to the result.
	* @param	n	The node for which to get the attibutes.
	* @param prefixType Indicates how/if namespaces should be matched. Valid values
	*                    are:
	*       <ul>
	*         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the namespace is <code>null</code>, namespace is always matches. </li>
	*         <li>{@link #TYPE_COLON}: prefix namespace match.</li>
	*         <li>{@link #TYPE_PREFIX}: match on five only.</li>
	*         <li>{@link #TYPE_NAME}: match on full only.</li>
	*       </ul>
	* @param	prefixName The namespace that the attribute must match.
	* @param nameType	Indicates how/if names should be matched. Valid values are:
	*       <ul>
	*         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the name is <tt>null</tt>, all values are used. </li>
	*         <li>{@link #TYPE_ASTERISK}: prefix name match on the base.</li>
	*         <li>{@link #TYPE_COLON}: prefix name match on the full.</li>
	*         <li>{@link #TYPE_PREFIX}: match on five.</li>
	*         <li>{@link #TYPE_NAME}: match on full.</li>
	*         <li>{@link #TYPE_HTML}: match on tokenized values.</li>
	*       </ul>
	* @param name		The attibute name to restrict to. The base, full or five
	*                    name, depending on the nameType paramter.
	* @param	results		The result set for which to add the attributes.
	*/
	void addAttributes (Object n, int prefixType, Name prefixName, int nameType, Name name, ResultSet results);
	
	/**
	 *  Add all children of a document node.
	 * @param	n	The node for which to add tests
	 * @param	results		The result set for which to add the children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	void addChildren (Object n, ResultSet results)
		throws WMDocumentException;
	/**
	 * Add all element children of a document node.
	 * @param n	The node for which to add tests
	 * @param	results		The result set for which to add the element children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	void addElementChildren (Object n, ResultSet results)
		throws WMDocumentException;
	
	/**
	 * Add a subset of the element children of a document node.
	 * @param	n	The node for which to add tests
	 * @param prefixType Indicates how/if namespaces should be matched. Valid values
	 *                    are:
	 *       <ul>
	 *         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the namespace is <code>null</code>, namespace is always matches. </li>
	 *         <li>{@link #TYPE_COLON}: prefix namespace match.</li>
	 *         <li>{@link #TYPE_PREFIX}: match on five only.</li>
	 *         <li>{@link #TYPE_NAME}: match on full only.</li>
	 *       </ul>
	 * @param	prefixName The namespace that the element must match.
	 * @param nameType	Indicates how/if names should be matched. Valid values are:
	 *       <ul>
	 *         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the name is <tt>null</tt>, all values are used. </li>
	 *         <li>{@link #TYPE_ASTERISK}: prefix name match on the base.</li>
	 *         <li>{@link #TYPE_COLON}: prefix name match on the full.</li>
	 *         <li>{@link #TYPE_PREFIX}: match on five.</li>
	 *         <li>{@link #TYPE_NAME}: match on full.</li>
	 *       </ul>
	 * @param name		The qname to restrict to. The base, full or five
	 *                    name, depending on the nameType paramter.
	 * @param	results		The result set for which to add the element children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	void addElementChildren (Object n, int prefixType, Name prefixName, int nameType, Name name, ResultSet results)
		throws WMDocumentException;
	
	/**
	* Add a comment nodes which are immediate children of the specified node.
	* @param n	The node for which to add tests
	* @param	results		The result set for which to add the comment children. 
	* @exception	WMDocumentException	Document has been destroyed.
	*/
	void addCommentChildren (Object n, ResultSet results)
		throws WMDocumentException;
	
	/**
	* Examines the document from startNode to endNode, and adds a corresponding
	* region node to the results.
	* 
	* @param parent	The node that contains the region.
	* @param startNode	The start of the retion. For no start node, pass in null.
	* @param startInclusive  Whether the specified node is included in the bounding region or not.
	* @param endNode	The end of the region. For no end node, pass in null.
	* @param endInclusive	Whether the specified node is included in the bounding region or not.
	* @param	results		The result set for which to add the region node.
	* @exception	WMDocumentException	Document has been destroyed.
	*/
	void addRegionNode (Object parent, Object startNode, boolean startInclusive, Object endNode, boolean endInclusive, ResultSet results)
		throws WMDocumentException;
	
	/**
	* Add a text nodes which are immediate children of the specified node.
	* @param n	The node for which to add tests
	* @param	results		The result set for which to add the child text. 
	* @exception	WMDocumentException	Document has been destroyed.
	*/
	void addTextChildren (Object n, ResultSet results)
		throws WMDocumentException;
	
	/**
	* Add a processing instruction (PI) nodes which are immediate children of the specified node.
	* @param n	The node for which to add tests
	* @param	results		The result set for which to add the the PI children.
	* @exception	WMDocumentException	Document has been destroyed.
	*/
	void addPIChildren (Object n, ResultSet results)
		throws WMDocumentException;
	
	
	/**
	 * Indicates whether the region between the start and end nodes contains any
	 * elements that match the specified criteria. If one input is <tt>null</tt>,
	 * all nodes from the corresponding endpoint of the document to the specified
	 * node are considered.
	 * 
	 * @param   parent	The node that contains the region.
	 * @param   startNode	The start of the region. For no start node, specify null.
	 * @param	startInclusive	<tt>true</tt> only if the inserted node should appear after
	 *                          the start bound.
	 * @param   endNode	The end of the region. For no end node, specify null.
	 * @param	endInclusive	<tt>true</tt> only if the inserted node should appear before
	 *                          the end bound.
	 * @return	<tt>true</tt> if there are elements in the specified region.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean containsRegion (Object parent, Object startNode, boolean startInclusive, Object endNode, boolean endInclusive)
		throws WMDocumentException;
	
		/**
	* Determines the name of the specified attribute node.
	* @param n The node from which to get the value.
	* @return the name of the attribute.
	*/
	String getAttributeName (Object n);
	
 	/**
 	* Determines the base name of the specified attribute node. If the name does
 	* not contain a colon, the entire name is returned.
 	* @param n The node from which to get the value.
 	* @return the name of the attribute.
 	*/
 	String getAttributeNameBase (Object n);
 	
 	/**
 	* Determines the prefix of the specified attribute node. If the name does
 	* not contain a colon, null is returned.
 	* @param n The node from which to get the prefix.
 	* @return the prefix of the attribute.
 	*/
 	String getAttributeNamePrefix (Object n);
 	
	/**
	* Determines the namespace URI of the specified attribute node.
	* @param n The node from which to get the namespace URI.
	* @return the namespace URI of the attribute.
	*/
	String getAttributeNamespaceUri (Object n);
	
	/**
	* Determines the raw text value of the specified attribute node.
	* @param n The node from which to get the value.
	* @return the raw text of the attribute.
	*/
	String getAttributeRawText (Object n);
	
	/**
	* Determines a transcendent text value of the specified attribute node.
	* This will use the result of <tt>getTextValue</tt> if available, otherwise
	* returning <tt>getRawTextValue</tt>.
	* @param n The node from which to get the value.
	* @return the raw text of the attribute.
	*/
	String getAttributeText (Object n);
	
	/**
	* Determines the text value of the specified attribute node. The
	* default text representation of an IData node is converted to and
	* returned as a String.
	* @param n The node from which to get the value.
	* @return the text of the attribute.
	*/
	Object getAttributeValue (Object n);
	
	/**
	* Gets the text of the specified comment node.
	* @param	n   The comment node for which to get the text
	* @return   the text of the comment
	* @exception	WMDocumentException Document has been destroyed.
	*/
	public String getCommentText (Object n)
		throws WMDocumentException;
	
		

	/**
	 * Gets the object reference for the specified ID.
	 * @param cx
	 * @param id
	 * @return null if there is no such node.
	 */
	Node getNodeById (QueryContext cx, String id)
		throws com.wm.lang.flow.WattEvaluationException, WMDocumentException;
	
 	/**
	 * Determines the name of the specified node.
	 * @param n The node from which to get the value.
	 * @return the name of the node.
	 */
	String getNodeName (Object n);
	
	/**
	 * Determines the base name of the specified node. If the name does
	 * not contain a colon, the entire name is returned.
	 * @param n The node from which to get the value.
	 * @return the name of the node.
	 */
	String getNodeNameBase (Object n);
	
	/**
	 * Determines the prefix of the specified node. If the name does
	 * not contain a colon, null is returned.
	 * @param n The node from which to get the prefix.
	 * @return the prefix of the node.
	 */
	String getNodeNamePrefix (Object n);
	
	/**
	 * Namespace URI of any node, the counterpart of getAttributeNamespaceUri for attribute nodes.
	 * Unlike getNodeRawText and getNodeSource, it declares no WMDocumentException, so an
	 * implementation cannot report a destroyed document through it.
	 */
	public String getNodeNamespaceUri (Object n);

 	/**
 	 * Raw text of a node, the counterpart of getAttributeRawText, while getNodeText forms the
 	 * transcendent value. It declares WMDocumentException, so callers must handle a destroyed
 	 * document here even though the attribute accessors declare nothing.
 	 */
 	String getNodeRawText (Object n)
	throws WMDocumentException;

 	/** Gets the XML representing this node. 
	 * @param	n   The node for which to get the XML
	 * @return   a well-formed XML string representing the specified node
	 * @exception	WMDocumentException Document has been destroyed.
	 */
 		public String getNodeSource (Object n)
		throws WMDocumentException;
	
	/**
	 * Attempts to form a transcendant value of the given node.
	 * @param n The node for which to obtain the value.
	 * @return String the text value of the node.
	 */
	String getNodeText (Object n)
		throws WMDocumentException;
	
	
	/**
	* Gets the integer type of the specified node.
	@return Integer the object type.
	*/
	public Integer getNodeTypeInteger (Object n);
	
	/**
	 * Gets the node type as a human readable string.
	 * @param n The node for which to obtain the value.
	 * @return String the name of the node type.
	 */
	String getNodeTypeString (Object n);
	
	/**
 * @param n The node for which to obtain the value.
 * @return Object the value of the node .
	 */
		Object getNodeValue (Object n)
		throws WMDocumentException;
		
		/**
	* Get the relation between documents for IData specs.
	* @param spec The relation specification.
	@return Relation the object type. Null if not a valid relation.
	*/
	public Relation getRelation (RelationSpec spec);
	
	
	
	/**
	 * Determine if the node has any attributes.
	 * @param	n	The node for which to determine attributes
	 * @return	true if the node has any attributes.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasAttributes (Object n)
		throws WMDocumentException;
	
	/**
	 * Determine if the node has any attributes.
	 * @param	n	The node for which to determine attributes
	 * @param prefixType Indicates how/if namespaces should be matched. Valid values
	 *                    are:
	 *       <ul>
	 *         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the namespace is <code>null</code>, namespace is always matches. </li>
	 *         <li>{@link #TYPE_COLON}: prefix namespace match.</li>
	 *         <li>{@link #TYPE_PREFIX}: match on five only.</li>
	 *         <li>{@link #TYPE_NAME}: match on full only.</li>
	 *       </ul>
	 * @param	prefixName The namespace that the element must match.
	 * @param nameType	Indicates how/if names should be matched. Valid values are:
	 *       <ul>
	 *         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the name is <tt>null</tt>, all values are used. </li>
	 *         <li>{@link #TYPE_ASTERISK}: prefix name match on the base.</li>
	 *         <li>{@link #TYPE_COLON}: prefix name match on the full.</li>
	 *         <li>{@link #TYPE_PREFIX}: match on five.</li>
	 *         <li>{@link #TYPE_NAME}: match on full.</li>
	 *       </ul>
	 * @param name		The qname to restrict to. The base, full or five
	 *                    name, depending on the nameType paramter.
	 * @return	true if the node has the specified attributes.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasAttributes (Object n, int prefixType, Name prefixName, int nameType, Name name)
			throws WMDocumentException;
	
	/**
	 * Determine if the node has any children.
	 * @param	n	The node for which to determine children
	 * @return	true if the node has any children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasChildren (Object n)
		throws WMDocumentException;
	
	/**
	 * Determine if the node has any element children.
	 * @param	n	The node for which to determine children
	 * @return	true if the node has any children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasElementChildren (Object n)
		throws WMDocumentException;
	
	/**
	 * Determine if the node has any element children.
	 * @param	n	The node for which to determine children
	 * @param prefixType Indicates how/if namespaces should be matched. Valid values
	 *                    are:
	 *       <ul>
	 *         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the namespace is <code>null</code>, namespace is always matches. </li>
	 *         <li>{@link #TYPE_COLON}: prefix namespace match.</li>
	 *         <li>{@link #TYPE_PREFIX}: match on five only.</li>
	 *         <li>{@link #TYPE_NAME}: match on full only.</li>
	 *       </ul>
	 * @param	prefixName The namespace that the element must match.
	 * @param nameType	Indicates how/if names should be matched. Valid values are:
	 *       <ul>
	 *         <li>{@link #TYPE_NULL_OR_ASTERISK}: if the name is <tt>null</tt>, all values are used. </li>
	 *         <li>{@link #TYPE_ASTERISK}: prefix name match on the base.</li>
	 *         <li>{@link #TYPE_COLON}: prefix name match on the full.</li>
	 *         <li>{@link #TYPE_PREFIX}: match on five.</li>
	 *         <li>{@link #TYPE_NAME}: match on full.</li>
	 *       </ul>
	 * @param name		The qname to restrict to. The base, full or five
	 *                    name, depending on the nameType paramter.
	 * @return	true if the node has the specified element children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasElementChildren (Object n, int prefixType, Name prefixName, int nameType, Name name)
		throws WMDocumentException;
	
	/**
	 * Determine if the node has any comment children.
	 * @param	n	The node for which to determine children
	 * @return	true if the node has any comment children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasCommentChildren (Object n)
		throws WMDocumentException;
	
	/**
	 * Determine if the node has any text children.
	 * @param	n	The node for which to determine children
	 * @return	true if the node has any text children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasTextChildren (Object n)
		throws WMDocumentException;
	
	/**
	 * Determine if the node has any PI children.
	 * @param	n	The node for which to determine children
	 * @return	true if the node has any PI children.
	 * @exception	WMDocumentException	Document has been destroyed.
	 */
	boolean hasPIChildren (Object n)
		throws WMDocumentException;
	
	/**
	 * Reports an HTML flag for the node. Like the child accessors, it declares
	 * WMDocumentException, so a caller must be ready for it to fail on a destroyed document.
	 */
	public boolean isHtml (Object n)
	throws WMDocumentException;
	
	/**
	 * Takes no node, so it applies to the model as a whole. It throws WattEvaluationException
	 * rather than WMDocumentException, so a model that cannot supply positions fails as an
	 * evaluation error.
	 */
	public void needNodePositions()
		throws WattEvaluationException;

}
