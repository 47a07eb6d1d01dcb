package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.IntEnum;
import com.wm.util.Reportable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

/**
 * The abstract class upon which all types of nodes in the namespace are created. The general attributes of a NSNode include a node type, 
 * a node name, a package, a comment and a map of hints.
 *
 * @see NSName
 * @see NSPackage
 * @see Namespace
 * @see NSService
 * @see NSType
 */
public abstract class NSNode implements Sortable, ValuesCodable, Cloneable, Reportable, IDataPortable
{
	/**
	 * Default type for new nodes. It maps to NODE_UNKNOWN and sorts last under "z".
	 */
	public static final NSType NODE_UNKNOWN_TYPE = NSType.create( "unknown" );

	Namespace ns;

	NSPackage pkg;

	NSName nsName;

	String comment;

	Values hints;

	NSType nodeType = NODE_UNKNOWN_TYPE;

	public static final String KEY_OWNER = "OWNER";

	public static final String KEY_HOST = "HOST";

	public static final String KEY_LOCK_TIME = "LOCK_TIME";

	public static final String KEY_SYSTEM_USER = "WM_NS_SYSTEM_USER";
	
	public static final String KEY_LOCK_STATUS = "LOCK_STATUS";
	
	// locked to the current user	
	public final static int LOCKED = 1;
		
	// unlocked
	public final static int UNLOCKED = 2;

	// locked, current user locked
	public final static int LOCKED_USER_LOCKED = 3;

	// locked, other user locked
	public final static int LOCKED_OTHER_LOCKED = 4;	

	// implicit lock, locked to the current user
	public final static int LOCKED_SYSTEM_LOCKED = 5;
	
	public static final String KEY_NSN_TYPE = "node_type";

	public static final String KEY_NSN_PACKAGE = "node_pkg";

	public static final String KEY_NSN_NSNAME = "node_nsName";

	public static final String KEY_NSN_COMMENT = "node_comment";

	public static final String KEY_NSN_HINTS = "node_hints";

	/**
	 * Holds one of the LOCKED to LOCKED_SYSTEM_LOCKED constants. It starts UNLOCKED and is not
	 * changed anywhere in this class.
	 */
	public int gLockState = UNLOCKED;
	
	// -1 will denote unknown
	public static final int NODE_UNKNOWN = -1;
	
	/**
	 * Type codes are distinct bits so they can be OR'ed into a filter mask. NODE_ALL, 0xFF =
	 * 1+2+4+...+128 = 255, covers all eight.
	 */
	public static final int NODE_INTERFACE = 1;

	public static final int NODE_SERVICE = 2;

	public static final int NODE_RECORD = 4;

	public static final int NODE_CONTENTTYPE = 8;

	public static final int NODE_DATATYPE = 16;

	public static final int NODE_SCHEMA = 32;

	public static final int NODE_WS = 64;
	
	public static final int NODE_PLUGIN = 128;

	public static final int NODE_ALL = 0xFF;

	/**
	 * Maps type names to codes for getNodeSType and getNodeType(String). A code that is not listed
	 * reads back as "unknown".
	 */
	static final IntEnum ienum = new IntEnum( NODE_INTERFACE );

	static
	{
		ienum.addInt( "interface", NODE_INTERFACE );
		ienum.addInt( "service", NODE_SERVICE );
		ienum.addInt( "record", NODE_RECORD );
		ienum.addInt( "contenttype", NODE_CONTENTTYPE );
		ienum.addInt( "datatype", NODE_DATATYPE );
		ienum.addInt( "schema", NODE_SCHEMA );
		ienum.addInt( "webservice", NODE_WS );
		ienum.addInt( "plugin", NODE_PLUGIN );
	}

	/**
	 * Sort keys are compared as strings, so types order as interface, service, trigger, record,
	 * schema, then other types ("y"), then unknown ("z"). Content types and datatypes fall under
	 * "y".
	 */
	static final String IFC_SORT_NAME = "a";

	static final String SVC_SORT_NAME = "b";

	static final String TRIGGER_SORT_NAME = "c";

	static final String DOC_TYPE_SORT_NAME = "d";

	static final String SCHEMA_SORT_NAME = "e";
	
	static final String PLUGIN_SORT_NAME = "y";

	static final String DEFAULT_SORT_NAME = "z";

	/**
	 * ns must be set before setFromData, which needs it to look up the package; otherwise the
	 * package stays null.
	 */
	protected NSNode( Namespace ns, IData values )
	{
		this.ns = ns;
		setFromData( values );
	}

	protected NSNode( Namespace ns, NSPackage pkg, NSName nsName, NSType nodeType )
	{
		this.ns = ns;
		this.pkg = pkg;
		this.nsName = nsName;
		this.nodeType = nodeType;
	}

	/**
	 * Same ordering need as the IData constructor.
	 */
	protected NSNode( Namespace ns, Values values )
	{
		this.ns = ns;
		setValues( values );
	}

	/**
	 * clone
	 * Return a shallow clone of this object.  Available so that sub-classes can implement the cloneable interface.
	 *
	 */
	public Object clone()
	{
		// Shallow: the clone shares hints, package, name and namespace with the original.
		try
		{
			NSNode newNode = (NSNode) super.clone();
			return newNode;
		}
		catch (CloneNotSupportedException e)
		{
			// this should never happen since we are cloneable
			return null;
		}
	}

	/**
	 * compare
	 * Compare this node with another in order to sort them.
	 *
	 * @param cmp  Comparison profile.
	 * @param reverse  Whether to sort forwards or backwards.
	 * @param sort_by  Sorting criteria.
	 */
	public int compare( Sortable cmp, boolean reverse, int sort_by )
	{
		// Orders by type sort key, then by node name only, case-sensitive. Two services with the
		// same node name in different interfaces compare equal. Any non-NSNode also compares
		// equal. Both nodes need nsName set.
		if (cmp instanceof NSNode)
		{
			NSNode node = (NSNode) cmp;
			int result = 0;

			// Sort by node type
			String ctype = node.getNodeTypeSortName();
			String ntype = getNodeTypeSortName();
			result = ntype.compareTo( ctype );
			if (result == 0)
			{
				// Sort alphabetically within node type
				result = getNSName().getNodeName().toString().compareTo(
							 node.getNSName().getNodeName().toString() );
			}

			// Reversal flips both tiers, so interfaces then come last too.
			if (reverse)
				result = -result;

			return result;
		}

		return 0;
	}

	/**
	 * Clone this NSNode, as well as those objects contained in the NSNode.
	 */
	public Object deepClone()
	{
		// Only hints get a fresh copy. Package, comment, type, name and namespace are set to the
		// same references.
		NSNode newNode = (NSNode) clone();
		if (newNode.hints != null)
			newNode.hints = (Values) newNode.hints.clone();

		newNode.setPackage( pkg );
		newNode.setComment( comment );
		newNode.setNodeType( nodeType );
		newNode.setNSName( nsName );
		newNode.setNamespace( ns );
		return newNode;
	}

	public IData getAsData()
	{
		// A null type is written as "unknown", while a null name or package is written as a null
		// value. These are the keys setFromData reads back.
		Object[][] pairs = { { KEY_NSN_TYPE, nodeType != null ? nodeType.getValue() : "unknown" },
		                     { KEY_NSN_NSNAME, nsName != null ? nsName.toString() : null },
		                     { KEY_NSN_PACKAGE, pkg != null ? pkg.getName() : null },
		                     { KEY_NSN_COMMENT, comment },
		                     { KEY_NSN_HINTS, hints }
		                   };
		return IDataFactory.create( pairs );
	}

	/**
	 * getComment
	 * Return the comment associated with this node.
	 *
	 * @return The comment associated with this node
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * getDependencies
	 * Return the dependencies of this node, i.e., who is it dependend upon.
	 *
	 * @return The dependencies of this node.
	 */
	public NSReference[] getDependencies()
	{
		return NSReference.REFERENCE_NONE;
	}

	/**
	 * getHints
	 * Return the map of hints associated with this node.
	 *
	 * @return The map of hints associated with this node
	 */
	public Values getHints()
	{
		return hints;
	}

	/**
	 * getLockState
	 * Return the integer lock state for a node.
	 *
	 * @return The integer lock state for a node
	 */
	public int getLockState()
	{
		return gLockState;
	}

	/**
	 * getNSName
	 * Return the NSName identifier associated with this node.
	 *
	 * @return The NSName identifier associated with this node
	 */
	public NSName getNSName()
	{
		return nsName;
	}

	/**
	 * getNamespace
	 * Return the namespace associated with this node
	 *
	 * @return The namespace associated with this node.
	 */
	public Namespace getNamespace()
	{
		return ns;
	}

	/**
	 * getNodeSType
	 * Return the node type of this node as a string.
	 *
	 * @return The node type of this node as a string.S
	 */
	public String getNodeSType()
	{
		return ienum.getString( getNodeType(), "unknown" );
	}

	/**
	 * getNodeSType
	 * Return the given numeric node type as a string.
	 *
	 * @param nodeType The numeric node type
	 * @return The node type as a string
	 */
	public static String getNodeSType( int nodeType )
	{
		return ienum.getString( nodeType, "unknown" );
	}

	/**
	 * getNodeType
	 * User overridable method to obtain a numeric representation of this node type. This method is defined to be overridden in order to provide an extensible method of adding node types.
	 * <br><br><hr>
	 * Example:<br>
	 * <br>
	 * public int getNodeType() { <br>
	 * 	if(type.equals(NSExample.TYPE)) <br>
	 *  	return Namespace.NODE_EXAMPLE; <br>
	 *  else <br>
	 *  	return super.getNodeType(); <br>
	 * }<br>
	 *
	 * @return One of the pre-defined numeric node types, {@link #NODE_UNKNOWN} for a missing or unknown type, or {@link #NODE_PLUGIN} for any other type.
	 */
	public int getNodeType()
	{
		// Triggers and any type not listed here return NODE_PLUGIN, even though compare sorts them
		// separately. NODE_WS is never returned.
		if (nodeType == null || nodeType.equals( NODE_UNKNOWN_TYPE ))
			return NODE_UNKNOWN;

		if (nodeType.equals( NSInterface.TYPE ))
			return NODE_INTERFACE;

		if (nodeType.equals( NSService.TYPE ))
			return NODE_SERVICE;

		if (nodeType.equals( NSRecord.TYPE ))
			return NODE_RECORD;

		if (nodeType.equals( NSContentType.TYPE ))
			return NODE_CONTENTTYPE;

		if (nodeType.equals( NSDatatype.TYPE ))
			return NODE_DATATYPE;

		if (nodeType.equals( NSSchema.TYPE ))
			return NODE_SCHEMA;

		// Unknown nodes are treated as "plugins"
		return NODE_PLUGIN;
	}
	
	public static int getNodeType( String type )
	{
		// Takes the ienum name, so "service" gives 2. Unmatched names give NODE_UNKNOWN.
		return ienum.getInt( type, NODE_UNKNOWN );
	}
	
	public NSType getNodeTypeObj()
	{
		return nodeType;
	}

	/**
	 * register
	 * User overridable method to get notification of when a node has been created. This method must always return true for the node to be created correctly.
	 *
	 * @return true if successful, false if not
	 */
	public boolean register()
	{
		return true;
	}

	/**
	 * unregister
	 * User overridable method invoked when a node will be deleted.
	 *
	 * @return true if successful, false if not
	 */
	public boolean unregister()
	{
		return true;
	}

	/**
	 * getNodeTypeSortName
	 * Return the sort name for a node used for sorting.
	 *
	 * @return The sort name for a node used for sorting.
	 */
	private String getNodeTypeSortName()
	{
		if (nodeType == null || nodeType.equals( NODE_UNKNOWN_TYPE ))
			return DEFAULT_SORT_NAME;
		if (nodeType.equals( NSInterface.TYPE ))
			return IFC_SORT_NAME;
		if (nodeType.equals( NSService.TYPE ))
			return SVC_SORT_NAME;
		if (nodeType.equals( NSRecord.TYPE ))
			return DOC_TYPE_SORT_NAME;
		if (nodeType.equals( NSTrigger.TYPE ))
			return TRIGGER_SORT_NAME;
		if (nodeType.equals( NSSchema.TYPE ))
			return SCHEMA_SORT_NAME;
		
		return PLUGIN_SORT_NAME;
	}

	/**
	 * getPackage
	 * Return the package associated with this node, or null if there is none.
	 *
	 * @return The package associated with this node, or null if there is none
	 */
	public NSPackage getPackage()
	{
		return pkg;
	}

	/**
	 * getReportable
	 * Get the reportable name/value pairs for this object. This method is defined to override for additional name/value pairs to be returned.
	 *
	 * @return The reportable name/value pairs.
	 */
	public Values getReportable()
	{
		return getValues();
	}

	/**
	 * getValues
	 * Return the name/value pairs for the set properties of this node.
	 *
	 * @return The values for this node object.
	 */
	public Values getValues()
	{
		Object[][] pairs = { { KEY_NSN_TYPE, nodeType != null ? nodeType.getValue() : "unknown" },
		                     { KEY_NSN_NSNAME, nsName != null ? nsName.toString() : null },
		                     { KEY_NSN_PACKAGE, pkg != null ? pkg.getName() : null },
		                     { KEY_NSN_COMMENT, comment },
		                     { KEY_NSN_HINTS, hints }
		                   };
		return new Values( pairs );
	}

	/**
	 * intToNSType
	 * Convert an output from getNodeType() into the corresponding NSType.
	 *
	 * @param node The output from the getNodeType() method
	 * @return An NSType equating to the int parameter
	 */
	public static NSType intToNSType( int node )
	{
		// This is not the inverse of getNodeType for every value. NODE_PLUGIN and NODE_WS map to
		// NODE_UNKNOWN_TYPE, so a plugin node's specific type is lost.
		switch (node)
		{
			case NODE_INTERFACE:
				return NSInterface.TYPE;
			case NODE_SERVICE:
				return NSService.TYPE;
			case NODE_RECORD:
				return NSRecord.TYPE;
			case NODE_CONTENTTYPE:
				return NSContentType.TYPE;
			case NODE_DATATYPE:
				return NSDatatype.TYPE;
			case NODE_SCHEMA:
				return NSSchema.TYPE;
			case NODE_UNKNOWN:
				return NODE_UNKNOWN_TYPE;
			default:
				return NODE_UNKNOWN_TYPE;
		}
	}

	/**
	 * nodeChanged
	 * Notification that the node has been renamed.
	 *
	 * @param oldName The old name (before change)
	 * @param newName The new name (after change)
	 *
	 * @return true if successful, false if not
	 */
	public boolean nodeChanged( NSName oldName, NSName newName )
	{
		// The default returns false, so a rename counts as not handled unless a subclass overrides
		// this.
		return false;
	}

	/**
	 * setComment
	 * Set the comment associated with this node.
	 *
	 * @param comment The comment associated with this node
	 */
	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * setFromData
	 * Set the properties of this node from an IData object.
	 *
	 * @param values The IData object to use in modifying the properties of this node
	 */
	public void setFromData( IData values )
	{
		// A null argument leaves every field unchanged. Missing keys reset the matching fields;
		// for example, a missing name gives a null nsName. The package is resolved only when a
		// namespace is attached; otherwise the old value is kept.
		if (values == null)
			return;

		IDataCursor cursor = values.getCursor();
		setNodeType( NSType.create( IDataUtil.getString( cursor, KEY_NSN_TYPE ) ) );
		this.nsName = NSName.create( IDataUtil.getString( cursor, KEY_NSN_NSNAME ) );
		if (ns != null)
			setPackage( ns.getPackage( IDataUtil.getString( cursor, KEY_NSN_PACKAGE ) ) );
		setComment( IDataUtil.getString( cursor, KEY_NSN_COMMENT ) );
		setHints( (IData)IDataUtil.get( cursor, KEY_NSN_HINTS ) );
		cursor.destroy();
	}

	/**
	 * setHints
	 * Set the hints associated with this node.
	 *
	 * @param hints The hints associated with this node
	 */
	public void setHints( IData hints )
	{
		this.hints = Values.use( hints );
	}

	/**
	 * setHints
	 * Set the hints associated with this node.
	 *
	 * @param hints The hints associated with this node
	 */
	public void setHints( Values hints )
	{
		this.hints = hints;
	}

	/**
	 * setNSName
	 * Set the NSName associated with this node.
	 *
	 * @param name The NSName associated with this node
	 */
	public void setNSName( NSName name )
	{
		this.nsName = name;
	}

	/**
	 * setNamespace
	 * Set the namespace associated with the node to the given namespace.
	 *
	 * @param ns The namespace associated with the node
	 */
	public void setNamespace( Namespace ns )
	{
		this.ns = ns;
	}

	/**
	 * setNodeType
	 * Set the node type for this node to the given NSType.
	 *
	 * @param nodeType An NSType representing the node type
	 */
	private void setNodeType( NSType nodeType )
	{
		this.nodeType = nodeType;
	}

	/**
	 * setPackage
	 * Set the package for this node to the given package.
	 *
	 * @param pkg The package for this node
	 */
	public void setPackage( NSPackage pkg )
	{
		this.pkg = pkg;
	}

	/**
	 * setValues
	 * Set the properties of this node from a Values object.
	 *
	 * @param values The Values object with which the properties of this node object will be set
	 */
	public void setValues( Values values )
	{
		// Mirrors setFromData for the Values form, with the same rules for null input and the
		// namespace.
		if (values == null)
			return;

		setNodeType( NSType.create( values.getString( KEY_NSN_TYPE ) ) );
		this.nsName = NSName.create( values.getString( KEY_NSN_NSNAME ) );
		if (ns != null)
			setPackage( ns.getPackage( values.getString( KEY_NSN_PACKAGE ) ) );
		setComment( values.getString( KEY_NSN_COMMENT ) );
		setHints( values.getValues( KEY_NSN_HINTS ) );
	}
	
}
