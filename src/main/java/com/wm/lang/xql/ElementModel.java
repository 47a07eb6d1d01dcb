/*
 * Gives the xql query code access to XML trees built from com.wm.lang.xml Node and Attribute
 * objects. The add* methods walk a node's attribute list or child list and push each match into a
 * ResultSet along with a position. Each matching has* method runs the same walk but returns true
 * at the first match instead of collecting. Every Name and namespace test compares Name objects by
 * reference with ==. The get* methods cast the Object passed in to Node or Attribute and read
 * names, text, markup or a type code, and getRelation wraps operand casters for node and attribute
 * operands.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;

import java.io.IOException;

/**
 * Access methods for an {@link ObjectModel} backed by a
 * {@link com.wm.lang.xml.Node}.
 */
public class ElementModel implements ObjectModel
{
	/**
	 * Shared instance returned by getObjectModel; the class declares no instance fields, so one
	 * instance can serve every caller.
	 */
	static ElementModel model = new ElementModel();

	/**
	 * Default constructor.
	 */
	public ElementModel()
	{
	}

	/**
	 * Collects the attributes of an element that pass both a local-name test and a namespace test
	 * chosen by iPrefixType; every match is recorded with the owning element's position, not a
	 * position of its own.
	 */
	public void addAttributes( Object node, int iPrefixType, Name prefixOrUri, int iNameType, Name name, ResultSet rs )
	{
		Node element = (Node) node;

		Attribute a = element.getFirstAttribute();
		for ( ; a != null; a = a.getNext() )
		{
			// When iNameType is TYPE_NULL_OR_ASTERISK every attribute name passes, and only the
			// namespace test below decides.
			if ( iNameType != TYPE_NULL_OR_ASTERISK )
			{
				// if comparing to a name and
				// this attribute has a different name,
				// keep going

				if ( name != a.getLocalName() )
					continue;
			}

			// TYPE_ASTERISK accepts any namespace, TYPE_NULL only attributes with no URI, and
			// TYPE_NAME needs the URI to be the identical Name as prefixOrUri; any other type
			// compares the namespace prefix instead of the URI.
			switch (iPrefixType)
			{
				case TYPE_ASTERISK:
					rs.addValue( a, element.getPosition() );
					break;

				case TYPE_NULL:
					{
						Name nUri = a.getNamespaceUri();
						if ( nUri == null )
							rs.addValue( a, element.getPosition() );
					}
					break;

				case TYPE_NAME:
					{
						Name nUri = a.getNamespaceUri();
						if ( nUri != null && ( nUri == prefixOrUri ) )
							rs.addValue( a, element.getPosition() );
					}
					break;

				default:
					{
						Name nUri = a.getNamespacePrefix();
						if ( nUri != null && ( nUri == prefixOrUri ) )
							rs.addValue( a, element.getPosition() );
					}
					break;
			}
		}
	}

	/**
	 * Adds all attributes unfiltered; the element position is read once, and only when at least
	 * one attribute exists.
	 */
	public void addAttributes( Object node, ResultSet rs )
	{
		Node element = (Node) node;
		Attribute a = element.getFirstAttribute();

		if (a != null)
		{
			int position = element.getPosition();
			for ( ; a != null; a = a.getNext() )
			{
				rs.addValue( a, position );
			}
		}
	}

	/**
	 * Adds every child of any type except element nodes for which isFalseNode() is true; text,
	 * comment and PI children are always kept.
	 */
	public void addChildren( Object parent, ResultSet rs ) throws WMDocumentException
	{
		Node node = (Node) parent;

		Node a = node.getFirstChild();
		for ( ; a != null; a = node.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.ELEMENT_NODE && a.isFalseNode() )
				continue;

			rs.addValue( a, a.getPosition() );
		}
	}

	/**
	 * Adds the comment text string, not the comment node, while still using the comment node's own
	 * position.
	 */
	public void addCommentChildren( Object node, ResultSet rs ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.COMMENT_NODE )
				rs.addValue( getCommentText( a ), a.getPosition() );
		}
	}

	/**
	 * Element-only counterpart of the filtered addAttributes, except that each child is recorded
	 * with its own position rather than the parent's.
	 */
	public void addElementChildren( Object node, int iPrefixType, Name prefixOrUri, int iNameType, Name name, ResultSet rs ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() != Node.ELEMENT_NODE )
				continue;

			// a wildcard matches only real elements,
			// a name matches any element with that name
			if ( !( ( iNameType == TYPE_NULL_OR_ASTERISK && !a.isFalseNode() ) ||
				   ( name == a.getLocalName() ) ) )
			{
				continue;
			}

			// The same namespace cases as in addAttributes, applied to the child element's URI or
			// prefix.
			switch (iPrefixType)
			{
				case TYPE_ASTERISK:
					rs.addValue( a, a.getPosition() );
					break;

				case TYPE_NULL:
					{
						Name nUri = a.getNamespaceUri();
						if ( nUri == null )
							rs.addValue( a, a.getPosition() );
					}
					break;

				case TYPE_NAME:
					{
						Name nUri = a.getNamespaceUri();
						// An element with a URI matches only the identical prefixOrUri Name.
						if ( nUri != null )
						{
							if ( nUri == prefixOrUri )
								rs.addValue( a, a.getPosition() );
						}
                    // support "no namespace association" in URI lookup
                    else
                    {
                        // An element without a URI still matches when prefixOrUri is the very Name
                        // that Name.create returns for the empty string, since the test is by
                        // reference.
                        Name emptyString = Name.create( "" );
                        if ( prefixOrUri == emptyString )
                            rs.addValue( a, a.getPosition() );
                    }
					}
					break;

				default:
					{
						Name nUri = a.getNamespacePrefix();
						if ( nUri != null && ( nUri == prefixOrUri ) )
							rs.addValue( a, a.getPosition() );
					}
					break;
			}
		}
	}

	/**
	 * Unfiltered element walk; unlike addChildren it drops every non-element child as well as
	 * false-node elements.
	 */
	public void addElementChildren( Object node, ResultSet rs ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.ELEMENT_NODE && !a.isFalseNode() )
			{
				rs.addValue( a, a.getPosition() );
			}
		}
	}

	public void addPIChildren( Object node, ResultSet rs ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.PI_NODE )
				rs.addValue( a, a.getPosition() );
		}
	}
	
	/**
	 * Asks the node's owning Document for a single node spanning nodeStart to nodeEnd, with each
	 * end included or excluded by its flag; nothing is added when the Document returns null.
	 */
	public void addRegionNode( Object node, Object nodeStart, boolean inclusiveStart, Object nodeEnd, boolean inclusiveEnd, ResultSet rs ) throws WMDocumentException
	{
		Document root= ((Node) node).getDocument();
		Node nodeRegion = root.getRegionNode( (Node) nodeStart, inclusiveStart, (Node) nodeEnd, inclusiveEnd );

		if ( null != nodeRegion )
			rs.addValue( nodeRegion, nodeRegion.getPosition() );
	}
	

	public void addTextChildren( Object node, ResultSet rs ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.TEXT_NODE )
				rs.addValue( a, a.getPosition() );
		}
	}

	/**
	 * Runs the same region lookup as addRegionNode and reports only whether a region node was
	 * found.
	 */
	public boolean containsRegion( Object node, Object nodeStart, boolean inclusiveStart, Object nodeEnd, boolean inclusiveEnd ) throws WMDocumentException
	{
		Document root= ((Node) node).getDocument();
		Node nodeRegion = root.getRegionNode( (Node) nodeStart, inclusiveStart, (Node) nodeEnd, inclusiveEnd );

		return ( null != nodeRegion );
	}

	public String getAttributeName( Object metadata )
	{
		// Returns only the local name, so an attribute with a namespace prefix yields the same
		// string here as from getAttributeNameBase.
		return ((Attribute) metadata).getLocalName().toString();
	}

	public String getAttributeNameBase( Object metadata )
	{
		return ((Attribute) metadata).getLocalName().toString();
	}

	public String getAttributeNamePrefix( Object metadata )
	{
		Name sUri = ((Attribute) metadata).getNamespacePrefix();
		if ( sUri == null )
			return null;

		return sUri.toString();
	}
	
	public String getAttributeNamespaceUri( Object metadata )
	{
		// A null namespace URI is passed through as a null String rather than converted.
		if ( ((Attribute) metadata).getNamespaceUri() == null )
			return null;

		return ((Attribute) metadata).getNamespaceUri().toString();
	}

	public String getAttributeRawText( Object metadata )
	{
		return ((Attribute) metadata).getValue();
	}
	
	public String getAttributeText( Object metadata )
	{
		return ((Attribute) metadata).getValue();
	}
	
	/**
	 * The only attribute accessor that accepts null input; the others cast and dereference it
	 * directly.
	 */
	public Object getAttributeValue( Object metadata )
	{
		if ( metadata == null )
			return null;

		return ((Attribute) metadata).getValue();
	}

	public String getCommentText( Object metadata ) throws WMDocumentException
	{
		return ((Node) metadata).getComment();
	}

	public Node getNodeById( QueryContext context, String id ) throws WattEvaluationException, WMDocumentException
	{
		// looks up the node whose id attribute matches 'id'
		// in the document of the query's root reference node

    	try
    	{
			// Assumes the root reference node wraps a Document; the cast fails with
			// ClassCastException otherwise.
			Document doc = (Document) context.getRootReferenceNode().getNode();
			return doc.getNodeById( id );
		}
		catch (IOException ioe)
		{
			// The IOException is rethrown as WattEvaluationException carrying only its toString()
			// text, not the exception itself.
			throw new WattEvaluationException( ioe.toString() );
		}
	}

	/**
	 * Null-safe on both the node and its local name, so nodes without a local name give null
	 * instead of throwing.
	 */
	public String getNodeName( Object metadata )
	{
		if (metadata == null)
			return null;

		if (((Node) metadata).getLocalName() != null)
			return ((Node) metadata).getLocalName().toString();
		return null;
	}

	public String getNodeNameBase( Object metadata )
	{
		if (metadata == null)
			return null;

		if (((Node) metadata).getLocalName() != null)
			return ((Node) metadata).getLocalName().toString();

		return null;
	}
	
	public String getNodeNamePrefix( Object metadata )
	{
		if (metadata == null)
			return null;

		if (((Node) metadata).getNamespacePrefix() != null)
			return ((Node) metadata).getNamespacePrefix().toString();

		return null;
	}
	
	public String getNodeNamespaceUri( Object metadata )
	{
		if (metadata == null)
			return null;

		if (((Node) metadata).getNamespaceUri() == null)
			return null;
		else 
			return ((Node) metadata).getNamespaceUri().toString();
	}
	
	/**
	 * Returns getText(), while getNodeText and getNodeValue return getTextAsData(); only
	 * getNodeText also accepts null.
	 */
	public String getNodeRawText( Object metadata ) throws WMDocumentException
	{
		return ((Node) metadata).getText();
	}
	
	public String getNodeSource( Object metadata ) throws WMDocumentException
	{
		// appendOriginalMarkup writes into this buffer, so the result is the node's source markup
		// as that method produces it.
		StringBuffer sb = new StringBuffer();
		((Node) metadata).appendOriginalMarkup( sb );
		return sb.toString();
	}

	public String getNodeText( Object metadata ) throws WMDocumentException
	{
		if ( metadata == null )
			return null;
		return ((Node) metadata).getTextAsData();
	}

	public Integer getNodeTypeInteger( Object metadata )
	{
		return mapNodeTypeToXQLType( ((Node) metadata).getNodeType() );
	}

	public String getNodeTypeString( Object metadata )
	{
		return mapNodeTypeToXQLStringType( ((Node) metadata).getNodeType() );
	}

	public Object getNodeValue( Object metadata ) throws WMDocumentException
	{
		return ((Node) metadata).getTextAsData();
	}

	/**
	 * Ignores the data argument and always returns the shared static model.
	 */
	static ObjectModel getObjectModel( Node data )
	{
		return model;
	}

	// return the appropriate Relation for the 2 operands based
	// on their types
	public Relation getRelation( RelationSpec spec )
	{
		// Casters are set on the object returned by getClone, not on spec.sourceRelation itself.
		Relation r = spec.sourceRelation.getClone();

		// A node or attribute operand gets its caster wrapped in a string-casting adapter; any
		// other type keeps its caster. For example, leftType TYPE_NODE and a right operand of
		// another type give a wrapped left caster and the unchanged right caster.
		if (spec.leftType == TypedValue.TYPE_NODE)
			r.setLCaster( new CastElementNodeToString( spec.leftCaster ) );
		else if ( spec.leftType == TypedValue.TYPE_ATTRIBUTE)
			r.setLCaster( new CastElementAttributeToString( spec.leftCaster ) );
		else
			r.setLCaster( spec.leftCaster );

		if (spec.rightType == TypedValue.TYPE_NODE)
   			r.setRCaster( new CastElementNodeToString( spec.rightCaster ) );
		else if (spec.rightType == TypedValue.TYPE_ATTRIBUTE)
   			r.setRCaster( new CastElementAttributeToString( spec.rightCaster ) );
		else
   			r.setRCaster( spec.rightCaster );

		return r;
	}

	public boolean hasAttributes( Object metadata )
	{
		// True as soon as the first attribute exists, without any name or namespace filter.
		return (((Node) metadata).getFirstAttribute() != null);
	}

	/**
	 * Same name and namespace tests as the filtered addAttributes, returning true at the first
	 * match instead of collecting.
	 */
	public boolean hasAttributes( Object node, int iPrefixType, Name prefixOrUri, int iNameType, Name name ) throws WMDocumentException
	{
		Node element = (Node) node;

		Attribute a = element.getFirstAttribute();
		for ( ; a != null; a = a.getNext() )
		{
			if ( iNameType != TYPE_NULL_OR_ASTERISK )
			{
				// if comparing to a name and
				// this attribute has a different name,
				// keep going

				if ( name != a.getLocalName() )
					continue;
			}

			// The null and TYPE_NAME cases fall through to the next attribute when they fail,
			// while TYPE_ASTERISK succeeds on the first name match.
			switch (iPrefixType)
			{
				case TYPE_ASTERISK:
					return true;

				case TYPE_NULL:
					{
						Name nUri = a.getNamespaceUri();
						if ( nUri == null )
							return true;
					}
					break;

				case TYPE_NAME:
					{
						Name nUri = a.getNamespaceUri();
						if ( nUri != null && ( nUri == prefixOrUri ) )
							return true;
					}
					break;

				default:
					{
						Name nUri = a.getNamespacePrefix();
						if ( nUri != null && ( nUri == prefixOrUri ) )
							return true;
					}
					break;
			}
		}

		return false;
	}

	public boolean hasChildren( Object metadata ) throws WMDocumentException
	{
		// Uses getFirstRealChild rather than scanning getFirstChild as the other has* methods do.
		return (((Node) metadata).getFirstRealChild() != null);
	}
	
	public boolean hasCommentChildren( Object node ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.COMMENT_NODE )
				return true;
		}

		return false;
	}

	public boolean hasElementChildren( Object metadata ) throws WMDocumentException
	{
		Node parent = (Node) metadata;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.ELEMENT_NODE && !a.isFalseNode() )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Mirrors the filtered addElementChildren, but here TYPE_NAME needs a non-null URI, so an
	 * element without a namespace URI never matches in that case.
	 */
	public boolean hasElementChildren( Object node, int iPrefixType, Name prefixOrUri, int iNameType, Name name) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() != Node.ELEMENT_NODE )
				continue;

			// a wildcard matches only real elements,
			// a name matches any element with that name
			if ( !( ( iNameType == TYPE_NULL_OR_ASTERISK && !a.isFalseNode() ) ||
				   ( name == a.getLocalName() ) ) )
			{
				continue;
			}

			switch (iPrefixType)
			{
				case TYPE_ASTERISK:
					return true;

				case TYPE_NULL:
					{
						Name nUri = a.getNamespaceUri();
						if ( nUri == null )
							return true;
					}
					break;

				case TYPE_NAME:
					{
						Name nUri = a.getNamespaceUri();
						if ( nUri != null && ( nUri == prefixOrUri ) )
							return true;
					}
					break;

				default:
					{
						Name nUri = a.getNamespacePrefix();
						if ( nUri != null && ( nUri == prefixOrUri ) )
							return true;
					}
					break;
			}
		}

		return false;
	}
	
	public boolean hasPIChildren( Object node ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.PI_NODE )
				return true;
		}

		return false;
	}
	
	public boolean hasTextChildren( Object node ) throws WMDocumentException
	{
		Node parent = (Node) node;

		Node a = parent.getFirstChild();
		for ( ; a != null; a = parent.getNextSiblingOfChild( a ) )
		{
			if ( a.getNodeType() == Node.TEXT_NODE )
				return true;
		}

		return false;
	}

	public boolean isHtml( Object node ) throws WMDocumentException
	{
		// True for any node whose isXML() is false.
		return !((Node) node).isXML();
	}

	/**
	 * Does nothing; every position is read from the node through getPosition when results are
	 * added.
	 */
	public void needNodePositions() throws WattEvaluationException
	{
	}

	/**
	 * Maps the five known node types to names; any other node type gives "unknown".
	 */
	private String mapNodeTypeToXQLStringType( int iNodeType )
	{
		switch( iNodeType )
		{
			case Node.ELEMENT_NODE:
				return "element";

			case Node.PI_NODE:
				return "processing_instruction";

			case Node.TEXT_NODE:
				return "text";

			case Node.COMMENT_NODE:
				return "comment";

			case Node.DOCUMENT_NODE:
				return "document";
		}

		// standard value for "not found"
		return "unknown";
	}

	/**
	 * Same mapping as the string form, but it returns the TYPE_INT_* constants, with
	 * TYPE_INT_UNKNOWN for any other node type.
	 */
	private Integer mapNodeTypeToXQLType( int iNodeType )
	{
		switch( iNodeType )
		{
			case Node.ELEMENT_NODE:
				return TYPE_INT_ELEMENT;

			case Node.PI_NODE:
				return TYPE_INT_PI;

			case Node.TEXT_NODE:
				return TYPE_INT_TEXT;

			case Node.COMMENT_NODE:
				return TYPE_INT_COMMENT;

			case Node.DOCUMENT_NODE:
				return TYPE_INT_DOCUMENT;
		}

		// standard value for "not found"
		return TYPE_INT_UNKNOWN;
	}
}
