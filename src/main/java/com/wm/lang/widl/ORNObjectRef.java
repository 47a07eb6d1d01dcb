/*
 * Parses a dotted object reference such as item[0-end].price into a list of RefElement steps and
 * evaluates it against a node tree, either collecting nodes into a two-dimensional table or
 * slicing a string property value. create parses each distinct reference text, document kind and
 * reference type once, caches the result and hands out clones; getObjectTable resets the per-walk
 * row state before using it. getObjectTable walks the steps recursively: each step before the
 * collect index passes every node it selects to the next step, and the collect step appends its
 * nodes to the current row, with array steps closing rows. A step selects nodes by attribute match
 * (RefByAttr), by subscript ranges (RefByRange, whose ends are RefRange objects), by sibling or
 * peer position, by climbing to an ancestor, or by returning the document.
 */
package com.wm.lang.widl;

import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.HtmlType;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.StringMatcher;
import com.wm.util.StringParser;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class ORNObjectRef implements Cloneable
{
	// reference types
	public static final int OBJECT = 0;
	public static final int PROPERTY = 1;

	// constants for internal types of formats
	public static final int PARENT = 3;
	/**
	 * These values, together with PARENT, are the possible RefElement.type values;
	 * RefElement.parse picks one from the token's first character or its brackets.
	 */
	public static final int SEQUENCE = 5;
	public static final int ORDER = 6;
	public static final int ROOT = 4;
	public static final int BYATTR = 2;
	public static final int ELEMENTS = 1;

	// ORN References in general - all internal data
	String reference;
	/**
	 * OBJECT or PROPERTY; with PROPERTY the last token names a property to slice and is not walked
	 * for nodes.
	 */
	int type;
	/**
	 * root holds one List per output row; row is the row being filled, and it is null between rows
	 * so that the next collection opens a new one.
	 */
	List root;
	List row;
	List tokens;
	RefElement current = null;

	/**
	 * Keyed by "X" or "H", the reference type and the reference text, so the same text parsed in
	 * XML and HTML mode gets separate entries; shared by all callers.
	 */
	static Hashtable refCache = new Hashtable( 100 );

	// for heterogeneous arrays
	int nullCount;
	/**
	 * Number of nodes in the current row; compared with maxRowLen to find the widest row.
	 */
	int lastRow;
	/**
	 * Total nodes collected in the current walk; zero makes getObjectTable return null.
	 */
	int collected;
	boolean isHTML;
	int maxRowLen;

	// for WildCard name
	static Name unknownName = Name.create("?");
	/**
	 * unknownName is the element name given to bare-name tokens, any is the name RefByAttr treats
	 * as matching every element, and wildcard is the one RefByRange treats that way; each is
	 * created from the same "?" text and compared by reference.
	 */
	static Name any = Name.create("?");
	static Name wildcard = Name.create("?");

	// range element types
	public static final int TEXT = 1;
	/**
	 * Values of RefRange.type, each a distinct bit.
	 */
	public static final int NUM = 2;
	public static final int END = 4;
	public static final int TEXT_REGEX = 8;

	public static final int ELEMENT = 1;
	public static final int RANGE = 2;
	public static final int OFFSET = 4;

	/**
	 * Parsing happens here, so a malformed reference throws before any lookup; isXML false
	 * switches element and attribute names to upper-case HTML handling.
	 */
	ORNObjectRef(String reference, int type, boolean isXML) throws WattReferenceException
	{
		this.reference = reference;
		this.type = type;
		this.isHTML = !isXML;
		tokens = new List();
		parse();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return(super.clone());
	}

	/**
	* Get the index of the node you want to collect.
	**/
	public int collect()
	{
		// The collect index is the last step that selects nodes: for "a.b.c" it is 2 as OBJECT,
		// and 1 as PROPERTY because token c is the property name.
		if (type == OBJECT)
			return size() - 1;
		else
			return size() - 2;
	}

	// Cached factory; returns a clone of the cached reference
	public static ORNObjectRef create(String ref, int type, boolean isXML) throws WattReferenceException
	{
		// For example XML, OBJECT and "a.b" give the key "X0a.b".
		String key = (isXML ? "X" : "H") + type + ref;
		ORNObjectRef oref = (ORNObjectRef) refCache.get( key );
		if ( oref == null )
		{
			oref = new ORNObjectRef( ref, type, isXML );
			refCache.put( key, oref );
		}

		try
		{
			// Object.clone copies the fields, so the clone has its own counters and row fields but
			// shares the parsed tokens list with the cached instance.
			return (ORNObjectRef) oref.clone();
		}
		catch ( Exception e )
		{
			// If cloning fails, the reference is parsed afresh instead of being served from the
			// cache.
			return new ORNObjectRef( ref, type, isXML );
		}
	}

	/**
	 * @return The number of dimesions that this particular object reference would
	 * return if retrieved out of an ElementList.
	 */
	public int dimensions()
	{
		// Only meaningful after getObjectTable, which leaves here the boundary count from the end
		// of its walk.
		return nullCount;
	}

	RefElement getLastElement()
	{
		return((RefElement) tokens.lastElement());
	}

	/**
	* Collect Nodes for an ElementList from the store passed in.
	**/
	public Node[][] getObjectTable(Node store) throws WattReferenceException, WMDocumentException
	{
		// All walk state is reset so that a reused clone does not carry rows or counts from a
		// previous call.
		lastRow = 0;
		nullCount = 0;
		collected = 0;
		maxRowLen = 0;
		root = new List();
		row = null;

		retrieve(store, store, 0);

		// Returns null, not an empty table, when the walk found no nodes at the collect step.
		if (collected == 0)
			return null;

		Node[][] table;
		// The table is rectangular: rows shorter than maxRowLen are padded with null. For rows of
		// sizes 3 and 1 the result is 2 by 3, and its second row is [node, null, null].
		table = new Node[root.size()][maxRowLen];

		int rSize = root.size();
		for (int i = 0; i < rSize; i++)
		{
			Node[] currow = new Node[maxRowLen];
			row = (List)root.elementAt(i);
			row.copyInto(currow);
			int rowSize = row.size();
			for (int j = rowSize; j < maxRowLen; j++)
				currow[j] = null;
			table[i] = currow;
		}
		row = null;
		root = null;

		return table;
	}

	public String[] getPropArray(String source) throws WMDocumentException
	{
		if (source == null) return null;
		// The last RefElement slices source by its subscript ranges; both null and an empty result
		// give null.
		List sol = getLastElement().getPropArray(source);
		if ((sol == null) || (sol.size() ==0)) return null;

		String[] ret = new String[sol.size()];
		sol.copyInto(ret);
		return ret;
	}

	/**
	* Returns the property name of the last element.
	**/
	public String getPropType()
	{
		return getLastElement().property;
	}

	/**
	* Returns the reference type (OBJECT or PROPERTY).
	**/
	public int getRefType()
	{
		return type;
	}

	/**
	* Tells whether the last element requests more than a single value.
	**/
	public boolean isPropArray()
	{
		// For OBJECT this reports the array flag set while parsing; for PROPERTY it is true when
		// the last element has more than one subscript range.
		if (type == OBJECT)
			return(getLastElement().isArray());
		else
			return(getLastElement().size() > 1);

	}

	public static void main(String[] args) throws WattReferenceException
	{
		if (args.length == 1)
		{
			// Prints the parsed structure of a reference given on the command line; a second
			// argument is appended as the property name of a PROPERTY reference.
			System.out.println(new ORNObjectRef(args[0], OBJECT, true).toString());
		}
		else if (args.length == 2)
		{
			System.out.println(new ORNObjectRef(args[0] + "." + args[1], PROPERTY, true).toString());
		}
	}

	/**
	* Split the reference into its elements.
	**/
	private void parse() throws WattReferenceException
	{
		// Only OBJECT and PROPERTY are accepted; parsing stops before any token is read.
		if (type != OBJECT && type != PROPERTY)
			throw new WattReferenceException("Invalid Object Reference Type");
		StringParser sp = new StringParser(reference, ".", "'/", true);

		int count = 0;
		sp.countTokens();

		// Each token becomes one RefElement numbered from 0 in reference order; an empty token, as
		// between two periods, makes RefElement throw.
		while (sp.hasMoreTokens())
			tokens.addElement(new RefElement(sp.nextToken(), count++));
	}

	/**
	 * Applies step index to store, then either collects the result (at the collect index) or
	 * recurses into step index + 1 for each node selected, so the nodes are visited depth first in
	 * document order of the selections.
	 */
	private void retrieve(Node doc, Node store, int index) throws WattReferenceException, WMDocumentException
	{
		RefElement current = (RefElement)tokens.elementAt(index);
		if (current == null) return;

		// retrieve list of rows to join with current row
		List temp = new List();
		current.retrieve(doc, store, temp);

		if (index == collect())
		{
			// When two or more boundaries have been passed since the last collection, nodes
			// arriving here are not added and the counters stay as they are.
			if (nullCount >= 2) return;
			// A row is created only once a collection actually happens, so a closed row is not
			// followed by an empty one.
			if (row == null)
			{
				row = new List();
				root.addElement(row);
			}
			nullCount = 0;
			collected += temp.size();
			lastRow += temp.size();
			if (lastRow > maxRowLen)
				maxRowLen = lastRow;

			int tSize = temp.size();
			for (int i = 0; i < tSize; i++)
				row.addElement(temp.elementAt(i));
		}
		else
		{
			int tSize = temp.size();
			for (int i = 0; i < tSize; i++)
			{
				Node target = (Node)temp.elementAt(i);

				// Out-of-range single subscripts add null entries to temp; these are skipped here
				// rather than walked further.
				if (target == null) continue;

				retrieve(doc, target, index + 1);
			}
		}

		// if collected values are an array, finish up current row & set new one
		// to null, but do not make a new one until we've found some children
		if ((temp.size() > 1) || (current.isArray()))
		{
			row = null;
			lastRow = 0;
			nullCount ++;
		}
	}

	/**
	* Number of elements in this reference.
	**/
	public int size()
	{
		return tokens.size();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<<ORNObjectRef: type=" + type);

		int len = (type == OBJECT) ? tokens.size() : tokens.size() - 1;

		for (int i = 0; i < len; i++)
		{
			sb.append(tokens.elementAt(i));
		}

		return(sb.toString() + ">>");
	}

	// ---------------------------------------------------------------------
	// INNER CLASS
	// ---------------------------------------------------------------------
	/**
	* Might be NODE_ELEMENT, property, or by subscript.
	**/
	class RefElement
	{
		/**
		 * One of the format constants above, chosen by parse.
		 */
		int type;		// element type
		int sequence;
		/**
		 * For PARENT the number of levels to climb, for SEQUENCE a signed offset among same-named
		 * siblings, for ORDER an offset among all element siblings; 1 when the digits are missing
		 * or unreadable.
		 */
		int ancestor = 0;	// ancestor level or sibling offset
		/**
		 * False only for bare-name tokens, which are turned into a name='token' attribute match.
		 */
		boolean byName = true;
		boolean isArray = false;
		/**
		 * Cleared by a leading '~'; it is passed to every RefByRange so that its recursive
		 * descendant search is not used.
		 */
		boolean allowRecurse = true;
		/**
		 * The text before '[' for subscripted tokens, or the whole token for bare names; it is
		 * what getPropType returns for the last element.
		 */
		String property = null;

		List ranges = new List();
		/**
		 * localNames and nsPrefixes are parallel lists: entry i of each describes one element-name
		 * alternative from a name list separated by '|'.
		 */
		List localNames = new List();
		List nsPrefixes = new List();
		RefByAttr attr;

		public RefElement(String text, int sequence) throws WattReferenceException
		{
			if (text == null || text.length() == 0) throw new WattReferenceException("Object Token is NULL (two periods?)");
			this.sequence = sequence;
			parse(text);
		}

		/**
		 * Counts element children of parent that come before node and have the same local name and
		 * prefix (compared by reference), giving node's position among its same-named siblings; 0
		 * when there is no parent.
		 */
		private int getIndex(Node parent, Node node) throws WMDocumentException
		{
			int iCtr = 0;
			if (parent == null) return 0;

			for (Node sibling = parent.getFirstChild(); sibling != null; sibling = parent.getNextSiblingOfChild(sibling))
			{
				if (sibling == node)
				{
					break;
				}
				if (sibling.getNodeType() == Node.ELEMENT_NODE)
				{
					if (node.getLocalName() == sibling.getLocalName() && node.getNamespacePrefix() == sibling.getNamespacePrefix())
						iCtr++;
				}

			}

			return iCtr;
		}

		/**
		 * Splits "a|b" into alternatives. In HTML mode each name is upper-cased and mapped through
		 * HtmlType.equivalent with a null prefix; in XML mode the prefix and local name are split
		 * by ParseName.
		 */
		private void getObjectTypes(String typeString)
			throws WattReferenceException
		{
			StringTokenizer st = new StringTokenizer(typeString, "|");
			if (isHTML)
			{
				while (st.hasMoreTokens())
				{
					nsPrefixes.addElement(null);
					localNames.addElement(HtmlType.equivalent(st.nextToken().toUpperCase()));
				}
			}
			else
			{
				while (st.hasMoreTokens())
				{
					String name = st.nextToken();
					nsPrefixes.addElement(ParseName.getPrefix(name));
					localNames.addElement(ParseName.getLocalName(name));
				}
			}
		}

		/**
		 * Returns the element child of parent at position offset, counting only element nodes from
		 * 0, or null when there are fewer element children; callers pass offset of 0 or more.
		 */
		private Node getPeerByOffset(Node parent, int offset) throws WMDocumentException
		{
			Node peer = parent.getFirstRealChild();
			int iCtr = -1;

			while (peer != null)
			{
				if (peer.getNodeType() == Node.ELEMENT_NODE)
					iCtr++;
				if (iCtr == offset)
				{
					return peer;
				}
				if (iCtr > offset) break;
				peer = parent.getNextRealSiblingOfChild(peer);
			}
			return peer;
		}

		/**
		 * Position of node among all element children of parent, whatever their names; this is the
		 * base that ORDER offsets are added to.
		 */
		private int getPeerIndex(Node parent, Node node) throws WMDocumentException
		{
			int iCtr = 0;
			if (parent == null) return 0;


			for (Node sibling = parent.getFirstRealChild(); sibling != null; sibling = parent.getNextRealSiblingOfChild(sibling))
			{
				if (sibling == node)
				{
					break;
				}
				if (sibling.getNodeType() == Node.ELEMENT_NODE)
					iCtr++;

			}

			return iCtr;
		}

		/**
		 * For subscripted elements each range appends its slice of source in subscript order; any
		 * other step type yields source unchanged as the only entry.
		 */
		public List getPropArray(String source)
			throws WMDocumentException
		{
			List row = new List();

			if (type == ELEMENTS)
			{
				int rSize = ranges.size();
				for (int i = 0; i < rSize; i++)
				{
					((RefByRange)ranges.elementAt(i)).getPropArray(source, row);
				}
				return row;
			}

			row.addElement(source);

			return row;
		}

		/**
		 * Returns the element child of parent that is the offset-th (from 0) among those with
		 * node's local name and prefix, or null when there are not that many.
		 */
		private Node getSiblingByOffset(Node parent, Node node, int offset) throws WMDocumentException
		{
			Node sibling = parent.getFirstChild();
			int iCtr = -1;

			while (sibling != null)
			{
				if (sibling.getNodeType() == Node.ELEMENT_NODE)
				{
					if (node.getLocalName() == sibling.getLocalName() &&
						node.getNamespacePrefix() == sibling.getNamespacePrefix())
						iCtr++;
					else
					{
						sibling = parent.getNextSiblingOfChild(sibling);
						continue;
					}
					if (iCtr == offset)
					{
						return sibling;
					}
					if (iCtr > offset) break;
					sibling = parent.getNextSiblingOfChild(sibling);
					continue;
				}
				sibling = parent.getNextSiblingOfChild(sibling);
			}
			return null;
		}

		public boolean isArray()
		{
			return(isArray);
		}

		/**
		* Setup the particular ORNObjectToken, based on the information in the text
		**/
		private void parse(String text) throws WattReferenceException
		{
			// get reference characteristics
			int firstChar = text.charAt(0);
			// '~' is stripped before the other prefixes are examined, so "~item[0]" parses as
			// "item[0]" with recursion turned off.
			if (firstChar == '~')
			{
				allowRecurse = false;
				text = text.substring(1);
				firstChar = text.charAt(0);
			}
			int len = text.length();
			int open = text.indexOf('[');
			int open2 = text.indexOf('(');

			// "^" climbs one level, "^3" three; text that is not a number falls back to one level.
			if (firstChar == '^')
			{
				this.type = PARENT;
				ancestor = 1;
				if ( len > 1 )
				{
					try
					{
						ancestor = Integer.parseInt( text.substring( 1 ) );
					}
					catch ( NumberFormatException ex )
					{
						ancestor = 1;
					}
				}
			}
			else if (firstChar == '+' || firstChar == '-')
			{
				this.type = SEQUENCE;

				try
				{
					ancestor = ( len > 1 ) ? Integer.parseInt( text.substring( 1 ) ) : 1;
				}
				catch ( NumberFormatException ex2 )
				{
					ancestor = 1;
				}
				// "+2" gives offset 2 and "-2" gives -2; a bare "+" or "-" means one step either
				// way.
				if (firstChar == '-') ancestor = -(ancestor);
			}
			else if (firstChar == '@')
			{
				this.type = ORDER;
				try
				{
					ancestor = ( len > 1 ) ? Integer.parseInt( text.substring( 1 ) ) : 1;
				}
				catch ( NumberFormatException ex2 )
				{
					ancestor = 1;
				}
			}
			else if (open >= 0 && (open2<0 || open2>open))
			{		// indexed objectname is an array
				type = ELEMENTS;
				property = text.substring(0, open);
				getObjectTypes(property);

				if (text.charAt(len - 1) != ']')
					throw new WattReferenceException("Invalid Object Reference. No close bracket in \"" + text + "\"");

				// parses indices in subscript, use RefByRange class
				String indexStr = text.substring(open + 1, len - 1);
				// Empty brackets mean every match: "item[]" is read as "item[0-end]".
				if (indexStr.length() == 0) indexStr = "0-end";
				StringParser tokens = new StringParser(indexStr, ",", "'/", true);

				// more than one token means an element list
				if (tokens.countTokens() > 1)
					isArray = true;

				while (tokens.hasMoreTokens())
				{
					RefByRange tempRange = new RefByRange( tokens.nextToken(), allowRecurse );
					ranges.addElement(tempRange);

					if (tempRange.end != null)
						isArray = true;
				}
			}
			else if (open2 >= 0) // indexed by attribute
			{
				// For "item(id='5')" the element names come from "item" and RefByAttr parses
				// "id='5'".
				open = open2;
				type = BYATTR;
				getObjectTypes(text.substring(0, open));
				if (text.charAt(len - 1) != ')')
					throw new WattReferenceException("Invalid Object Reference. No close parenthesis in \"" + text + "\"");

				String indexStr = text.substring(open + 1, len - 1);
				attr = new RefByAttr(indexStr, isHTML);
			}
			else if (text.equalsIgnoreCase("doc"))
			{
				type = ROOT;
			}
			else
			{
				// A bare token such as price matches any element, under the "?" name, whose name
				// attribute matches the token text.
				type = BYATTR;
				nsPrefixes.addElement(null);
				localNames.addElement(unknownName);
				property = text;

				StringBuffer sb = new StringBuffer();
				sb.append("name='");
				sb.append(text);
				sb.append('\'');
				attr = new RefByAttr(sb.toString(), isHTML);
				byName = false;
			}
		}

		/**
		* Collects the nodes this element selects, starting from the store node,
		* and adds them to the given row.
		**/
		void retrieve(Node doc, Node store, List row) throws WMDocumentException, WattReferenceException
		{
			switch (type)
			{
				// Each element-name alternative runs its own attribute search, so results for the
				// first alternative come before those for the second.
				case BYATTR:
				{ //(att=val)
					int lSize = localNames.size();
					for (int x = 0; x < lSize; x++)
					{
						attr.retrieve(store, row, (Name)nsPrefixes.elementAt(x), (Name)localNames.elementAt(x));
					}
					break;
				}
				case SEQUENCE:
				{ //children indexed by order
					// With a node that is the second of three same-named siblings (index 1), "+1"
					// gives index 2 and selects the third; "-2" gives -1 and selects nothing.
					store = store.getReferenceNode();
					Node parent = store.getParent();
					if (parent == null) return;
					int offset = getIndex(parent, store);
					offset += ancestor;
					if (offset < 0) return;

					Node sibling = getSiblingByOffset(parent, store, offset);
					if (sibling != null)
						row.addElement(sibling);
					break;
				}
				case ORDER:
				{
					store = store.getReferenceNode();
					Node parent = store.getParent();

					if (parent == null) return;
					// Unlike SEQUENCE, the offset counts every element sibling, so "@1" selects
					// the next element whatever its name.
					int offset = getPeerIndex(parent, store);
					offset += ancestor;
					if (offset < 0) return;

					Node sibling = getPeerByOffset(parent, offset);
					if (sibling != null)
						row.addElement(sibling);

					break;
				}
				case PARENT:
				{
					// A zero or negative level selects nothing; running out of ancestors before
					// climbing the full count also selects nothing, instead of the topmost node.
					if (ancestor <= 0) return;
					int i = 0;
					Node node = store;
					while (node != null && i++ < ancestor)
					{
						node = node.getParent();
						if (node == null) return;
					}
					row.addElement(node);
					break;
				}
				case ELEMENTS: // indexed
				{
					// The name lists are copied into arrays because RefByRange indexes the
					// alternatives positionally.
					Name[] myLocalNames = new Name[localNames.size()];
					Name[] myNSPrefixes = new Name[nsPrefixes.size()];

					localNames.copyInto(myLocalNames);
					nsPrefixes.copyInto(myNSPrefixes);

					int rSize = ranges.size();
					for (int i = 0; i < rSize; i++)
					{
						((RefByRange)ranges.elementAt(i)).retrieve(store, row, myNSPrefixes, myLocalNames);
					}
					break;
				}
				case ROOT:
				{
					row.addElement(doc);
					break;
				}
				default:
					break;
			}
		}

		/**
		* In RefElement, size is the number of ranges! This is for indexed bits,
		* like Component_info[1,3]
		**/
		public int size()
		{
			// Counts subscript ranges, not selected nodes: Component_info[1,3] has size 2.
			if (ranges == null) return 0;

			return ranges.size();
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("{" + nsPrefixes + ", " + localNames + "," + type + ",");

			int rSize;
			if (type != BYATTR)
			{
				rSize = ranges.size();
				for (int i = 0; i < rSize; i++)
				{
					sb.append(ranges.elementAt(i).toString());
				}
			}
			else
			{
				sb.append(attr.toString());
			}

			return sb.toString() + "}";
		}
	}

	// ---------------------------------------------------------------------
	// INNER CLASS
	// ---------------------------------------------------------------------
	/**
	* RefByAttr is a data structure which tells us which nodes have an attribute
	* matching the pattern specified in its declaration.
	*
	* BookValues ( val = /.*s$/ )
	**/
	class RefByAttr
	{
		/**
		 * Null in HTML mode, where only the upper-cased local name is kept.
		 */
		Name attrNSPrefix;
		Name attrLocalName;
		/**
		 * Text after '=', without its surrounding quotes or slashes.
		 */
		String value;
		/**
		 * Set by the /pattern/ form; the value is then a Perl5 pattern found anywhere in the
		 * attribute value.
		 */
		boolean isRegex = false;

		RefByAttr(String text, boolean isHTML) throws WattReferenceException
		{
			if (text == null) throw new WattReferenceException("Null Attribute Element");
			if (text.indexOf('=') < 0) throw new WattReferenceException("Attribute Element lacks a value");
			parse(text, isHTML);
		}

		/**
		 * Searches the entire subtree under parent, not just its children, and adds every element
		 * whose name fits and whose attribute value matches; parent itself is never tested.
		 */
		private void collectByAttrVal(List row, Node parent, Name elemNSPrefix, Name elemLocalName) throws WMDocumentException, WattReferenceException
		{
			if (parent == null) return;
			Node nodeList = parent.getFirstRealChild();

			if (!isRegex)
			{
				String attrVal = null;
				StringMatcher sm = new StringMatcher(value);
				Attribute attribute = null;

				while (nodeList != null)
				{
					// A null or "any" element name accepts every child; otherwise local name and
					// prefix must both match by reference.
					if (elemLocalName == any || elemLocalName == null ||
						(nodeList.getLocalName() == elemLocalName &&
						 nodeList.getNamespacePrefix() == elemNSPrefix))
					{
						attrVal = ORNReference.getAttributeValueByPrefix(nodeList, attrNSPrefix, attrLocalName);
						if (attrVal != null && sm.match(attrVal))
						{
							row.addElement(nodeList);
						}
					}
					// The node is added before its descendants here, while the regex branch
					// recurses first, so the same tree yields nodes in a different order in the
					// two branches.
					collectByAttrVal(row, nodeList, elemNSPrefix, elemLocalName);
					nodeList = parent.getNextRealSiblingOfChild(nodeList);
				}
			}
			else
			{
				try
				{
					PatternCompiler compiler = new Perl5Compiler();
					PatternMatcher matcher = new Perl5Matcher();
					// The pattern is compiled again at each level of the recursion.
					Pattern pattern = compiler.compile(value);
					String attrVal = null;

					while (nodeList != null)
					{
						collectByAttrVal(row, nodeList, elemNSPrefix, elemLocalName);
						attrVal = ORNReference.getAttributeValueByPrefix(nodeList, attrNSPrefix, attrLocalName);

						if (attrVal != null && (elemLocalName == any || elemLocalName == null ||
							(nodeList.getLocalName() == elemLocalName &&
							 nodeList.getNamespacePrefix() == elemNSPrefix)))
						{
							String val = attrVal.toString();
							if ((val != null) && (matcher.contains(val, pattern)))
							{
								row.addElement(nodeList);
							}
						}
						nodeList = parent.getNextRealSiblingOfChild(nodeList);
					}
				}
				catch (Exception e)
				{
					// suppress exceptions, e.g. on pattern errors
				}
			}
		}

		private void parse(String text, boolean isHTML) throws WattReferenceException
		{
			int eIdx = text.indexOf('=') ;
			// A leading '=' with no name before it is rejected.
			if ( eIdx > 0 )
			{
				String name = text.substring(0, eIdx);
				if (isHTML)
				{
					attrLocalName = Name.create( name.toUpperCase() );
				}
				else
				{
					attrNSPrefix = ParseName.getPrefix(name);
					attrLocalName = ParseName.getLocalName(name);
				}

				// "id='5'" gives value 5 and "id=/^a/" gives the pattern ^a, each by dropping the
				// first character after '=' and the last character of the text; other text is
				// taken whole, as in id=5.
				if ( text.charAt( eIdx + 1 ) == '\'' )
				{
					value = text.substring( eIdx + 2, text.length() - 1 );
				}
				else if ( text.charAt( eIdx + 1 ) == '/' )
				{
					value = text.substring( eIdx + 2, text.length() - 1 );
					isRegex = true;
				}
				else
				{
					value = text.substring( eIdx + 1 );
				}
			}
			else throw new WattReferenceException("attribute missing ='value'");
		}

		void retrieve(Node store, List row, Name elemNSPrefix, Name elemLocalName)
			throws
				WMDocumentException,
				WattReferenceException
		{
			collectByAttrVal(row, store, elemNSPrefix, elemLocalName);
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append('(');
			if (attrNSPrefix != null) {
				sb.append(attrNSPrefix);
				sb.append(':');
			}
			sb.append(attrLocalName);
			sb.append('=');
			sb.append(value);
			sb.append(')');

			return sb.toString();
		}
	}

	// ---------------------------------------------------------------------
	// INNER CLASS
	// ---------------------------------------------------------------------
	/**
	* RefByRange is one subscript of a RefElement of type ELEMENTS. Each such
	* RefElement builds a list of RefByRange objects.
	**/
	class RefByRange
	{
		/**
		 * 1 for a single subscript, 2 for a start-end range, 4 for a start+step range running to
		 * the end.
		 */
		int type;
		int increment = 1;
		RefRange start;
		RefRange end;
		boolean recurse;

		RefByRange(String text, boolean recurse) throws WattReferenceException
		{
			if (text == null) throw new WattReferenceException("Null Index Element");
			this.recurse = recurse;
			parse(text);
		}

		/**
		 * Appends each child that is neither a text node nor a false node and that matches some
		 * name alternative, where a wildcard name or prefix matches anything; a child matching two
		 * alternatives is appended twice. With recurse set, every child is also searched below.
		 */
		private void gatherChildren( Node parent, List collect, Name[] nsPrefixes, Name[] localNames, boolean recurse)
			throws WMDocumentException, WattReferenceException
		{
			if (parent.getFirstRealChild() == null) return;

			Node child = parent.getFirstRealChild();
			while (child != null)
			{
				if ( !child.isTextNode() && !child.isFalseNode() )
				{
					for ( int i=0; i < localNames.length; i++)
					{
						Name nsPrefix = nsPrefixes[i];
						Name localName = localNames[i];
						if ((localName == wildcard || localName == child.getLocalName()) && (nsPrefix == wildcard || nsPrefix == child.getNamespacePrefix() ))
						{
							collect.addElement( child );
						}
					}

					if ( recurse == true)
						gatherChildren(child, collect, nsPrefixes, localNames, recurse);
				}
				if (child != null)
				{
					child = parent.getNextRealSiblingOfChild(child);
				}
			}
		}

		/**
		 * Only direct children with exactly this local name and prefix; the result is an empty
		 * list when parent is null or childless, but null when children exist and none match, and
		 * the caller treats both as nothing found.
		 */
		private List getChildrenByType(Node parent, Name nsPrefix, Name localName) throws WMDocumentException, WattReferenceException
		{
			List results = new List();
			if (parent == null) return results;

			Node child = parent.getFirstChild();
			if (child==null) return results;

			while (child != null)
			{
				if (child.getLocalName() == localName && child.getNamespacePrefix() == nsPrefix)
				{
					results.addElement( child );
				}
				child = parent.getNextSiblingOfChild(child);
			}

			if (results.size() > 0)
				return results;

			return null;
		}

		public void getPropArray(String source, List row)
			throws WMDocumentException
		{
			// Slices source as characters rather than nodes: type 1 returns one character or a
			// text or regex extraction, and type 2 returns an inclusive substring; stepped ranges
			// add nothing.
			if (source == null) return;

			int startIndex = 0;
			int endIndex = 0;

			switch (type)
			{
				case 1: // text match
				{
					if (start.type == TEXT)
					{
						row.addElement(start.text(source));
						return;
					}
					else if (start.type == TEXT_REGEX)
					{
						row.addElement(start.regex(source));
						return;
					}
					{
						// A numeric subscript takes one character: [2] on "hello" yields "l".
						startIndex = start.index(source);
						endIndex = startIndex + 1;
					}

					break;
				}
				case 2:
				{
					startIndex = start.index(source);
					// Both ends are inclusive: 1-3 on "hello" yields "ell", and 0-'l' stops at the
					// first "l", yielding "hel".
					endIndex = end.index(source) + 1;
					break;
				}
				default:
					return;
			}

			int len = source.length();
			// An end past the string is clipped to its length, while a negative index or a start
			// beyond the length adds nothing.
			if (endIndex > len)
				endIndex = len;

			if (startIndex < 0 || endIndex < 0 || startIndex > len)
				return;

			if (startIndex > endIndex)
				throw new WMDocumentException("Begin index " + startIndex + " is larger than end index " + (endIndex - 1));

			row.addElement(new String(source.substring(startIndex, endIndex)));
		}

		private void parse( String text )
			throws WattReferenceException
		{
			// Parenthesised ends carry an offset; "(end-2)-end" is a range from the third-last to
			// the last node, while "(end-1)" alone is a single index.
			if ( text.charAt( 0 ) == '(' )
			{
				int loc = text.indexOf( ')' );
				if ( loc < 0 )
					throw new WattReferenceException( "() element missing close parenthesis" );

				int loc2 = text.indexOf( '-', loc );
				if ( loc2 > 0 )
				{
					type = 2;
					start = new RefRange( text.substring( 0, loc + 1 ) );
					end = new RefRange( text.substring( loc2 + 1 ) );
				}
				else
				{
					type = 1;
					start = new RefRange( text );
				}
			}
			else if ( text.charAt( 0 ) == '/' /*regex flag*/ )
			{
				type = 1;
				start = new RefRange( text );
			}
			else
			{
				int loc;
				// A '+' outside a quoted token makes a stepped range: "0+2" starts at 0, runs to
				// end and takes every second entry.
				if ( ( loc = text.indexOf( '+' ) ) >= 0 && text.charAt( 0 ) != '\'' )
				{
					type = 4;
					int len = text.length();
					if ( loc >= len -1 )
						throw new WattReferenceException( "Range increment is NULL" );
					start = new RefRange( text.substring( 0, loc ) );
					end = new RefRange( "end" );
					try
					{
						increment = Integer.valueOf( text.substring( loc+1 )).intValue();
					}
					catch ( Exception ex )
					{
						throw new WattReferenceException( "Subscript '" + text.substring( loc+1 ) + "' must be an integer" );
					}
					// A step of zero or less would not move forward, so it is rejected while
					// parsing.
					if ( increment <= 0 )
						throw new WattReferenceException( "Range increment is less than 1" );
				}
				else if ( ( loc = text.indexOf( '-' ) ) >= 0 && text.charAt( 0 ) != '\'' )
				{
					type = 2;
					start = new RefRange( text.substring( 0, loc ) );
					end = new RefRange( text.substring( loc+1 ) );
				}
				else
				{
					type = 1;
					start = new RefRange( text );
				}
			}
		}

		/**
		 * Candidate nodes come from three searches in order: direct children by exact name when
		 * there is one non-wildcard name, then children matching any alternative, then, only if
		 * both found nothing and recursion is allowed, all descendants.
		 */
		void retrieve(Node store, List row, Name[] nsPrefixes, Name[] localNames)
			throws WMDocumentException, WattReferenceException
		{
			List collected = null;

			if (localNames.length == 1 && localNames[0] != wildcard)
			{
				collected = getChildrenByType(store, nsPrefixes[0], localNames[0]);
			}
			if ( (collected == null) || (collected.size() == 0) )
			{
				collected = new List();
				// This searches for all children that match the given namespaceprefix localname pair
				gatherChildren(store, collected, nsPrefixes, localNames, false );
				if ( collected.size() == 0 && recurse == true )
				{
					gatherChildren(store, collected, nsPrefixes, localNames, true);
				}
			}
			if ( (collected != null ) && (collected.size() != 0) )
			{
				retrieve(row, collected);
			}

		}

		/**
		* return a row of successful targetings
		**/
		synchronized void retrieve(List row, List collected)
			throws WMDocumentException
		{
			// Resets the text-match cursors so that each call scans the candidates from the start.
			start.init();
			if ( end != null )
				end.init();

			switch ( type )
			{
				case 1:
				{
					Object o;
					if ((start.type == TEXT) || (start.type == TEXT_REGEX))
					{
						// Text and regex subscripts repeat the search, each call resuming after
						// the previous match, so every matching node is added in order.
						while ((o = (Object)start.element( collected )) != null)
						{
							row.addElement(o);
						}
						break;
					}
					else
					{
						// A numeric index outside the candidates adds null, which RefElement walks
						// skip at intermediate steps.
						row.addElement(start.element( collected ));
						break;
					}
				}
				case 2:
				{
					int startIndex = start.index( collected );
					int endIndex = end.index( collected );

					// Indexes past the candidates add null entries: 0-5 over three nodes adds
					// three nodes then three nulls, and a text start with no match yields -1 and a
					// leading null.
					for ( int i = startIndex; i <= endIndex; i++ )
						row.addElement( start.element( collected, i ) );
					break;
				}
				case 4:
				{
					int startIndex = start.index( collected );
					int endIndex = end.index( collected );

					// Over five nodes, 0+2 adds indexes 0, 2 and 4.
					for ( int i = startIndex; i <= endIndex; i += increment)
					{
						if  ( i <= endIndex )
							row.addElement( start.element( collected, i ) );
					}
					break;
				}
			}
		}

		public String toString()
		{
			return ("[" + start + ", " + end + (increment > 1 ? " +" + increment : "")+ "]");
		}
	}

	// ---------------------------------------------------------------------
	// INNER CLASS
	// ---------------------------------------------------------------------
	/**
	* Class RefRange represents one half of a range
	**/
	class RefRange
	{
		// it's a textual, regex, integer, or end reference
		int type;
		/**
		 * Zero or negative amount added to the resolved index, from the "(x-k)" form.
		 */
		int offset = 0;
		String value;
		/**
		 * Position where the next text or regex scan starts; reset by init.
		 */
		int nextText = 0;

		RefRange( String text)
			throws WattReferenceException
		{
			if ( text == null ) throw new WattReferenceException( "Range Element is NULL"  );
			parse( text );
		}

		Node element( List list )
			throws WMDocumentException
		{
			return element( list, index(list) );
		}

		/**
		 * Returns null instead of throwing for an index outside the list.
		 */
		Node element(List list, int pos)
		{
			if ( pos <= list.size() - 1 && pos >= 0 )
			{
				return((Node)list.elementAt(pos));
			}
			else
			{
				return ( null );
			}
		}

		/**
		* return the index of the element in the list that should be used. Can return
		* -1
		**/
		int index( List list )
			throws WMDocumentException
		{
			// Resolves this end against a node list; text and regex forms move nextText past the
			// match, so repeated calls find successive matches.
			int i;

			switch ( type )
			{
				case TEXT:
				{
					StringMatcher sm = new StringMatcher( value );
					int lSize = list.size();
					for ( i = nextText; i < lSize; i++ )
					{
						// Each node's text is tested with StringMatcher against value.
						if ( sm.match( element( list, i ).getText() ))
						{
							nextText = i + 1;
							return i;
						}
					}
					break;
				}
				case TEXT_REGEX:
				{
					try
					{
						PatternCompiler compiler = new Perl5Compiler();
						PatternMatcher matcher = new Perl5Matcher();
						Pattern pattern = compiler.compile(value);
						int listSize = list.size();
						for (i = nextText; i < listSize; i++)
						{
							if (matcher.contains(element(list, i).getText(), pattern))
							{
								nextText = i + 1;
								return i;
							}
						}
					}
					catch (Exception e)
					{
						return(-1);
					}
					break;
				}
				case NUM:
				{
					try
					{
						// A numeric end is value plus offset, e.g. "(3-2)" gives 1.
						return Integer.valueOf(value).intValue() + offset;
					}
					catch (Exception e)
					{
						return offset;
					}
				}
				case END:
				{
					// END is the last position, so over four nodes "(end-1)" resolves to 2.
					return list.size() - 1 + offset;
				}

			}
			return ( -1 );
		}

		/**
		* return the index of the element in the list that should be used. Can return
		* -1
		**/
		int index( String source )
		{
			switch ( type )
			{
				case TEXT:
				{
					// Against a string, text ends are the character position of the first
					// occurrence of value, or -1 when absent; regex ends always give -1.
					return ( source.indexOf( value ));
				}
				case NUM:
				{
					try
					{
						return Integer.valueOf(value).intValue() + offset;
					}
					catch (Exception e)
					{
						return offset;
					}
				}
				case END:
				{
					return source.length() - 1 + offset;
				}
			}
			return ( -1 );
		}

		public void init()
		{
			nextText = 0;
		}

		private void parse( String text )
			throws WattReferenceException
		{
			// Four forms: 'text', /regex/, (x-k) and a plain number or end; the quoted and slashed
			// forms must be closed by the same character.
			if ( text.indexOf( '\'' ) == 0 )
			{
				type = TEXT;
				if ( text.charAt( text.length() - 1 ) != '\'' )
					throw new WattReferenceException( "Text Range Element missing close in (" + text + ")" );
				value = text.substring( 1, text.length() - 1 );
			}
			else if ( text.indexOf( '/' ) == 0 /*regex flag*/ )
			{
				type = TEXT_REGEX;
				if ( text.charAt( text.length() - 1 ) != '/' )
					throw new WattReferenceException( "Regex Range Element missing close in (" + text + ")" );
				value = text.substring( 1, text.length() - 1 );
			}
			else if ( text.indexOf( '(' ) == 0 )
			{
				// The ')' must be the last character and a '-' must be present; "(end-1)" parses
				// "end" as the inner end and "-1" as the offset.
				int dash = text.indexOf( '-' );
				if ( text.indexOf( ')' ) != ( text.length() - 1 ) || dash < 0 )
					throw new WattReferenceException( "Range Offset Invalid" );

				RefRange sample;
				sample = new RefRange( text.substring( 1, dash) );
				try
				{
					// The substring includes the '-', so the offset is always zero or negative.
					offset = Integer.valueOf( text.substring( dash, text.length() - 1 ));
				}
				catch ( Exception ex )
				{
					throw new WattReferenceException( "Value '" + text.substring( dash, text.length() - 1) + "' must be an integer" );
				}
				type = sample.type;
				value = sample.value;
			}
			else
			{
				value = text;
				if ( text.equalsIgnoreCase( "END" ))
				{
					type = END;
				}
				else
				{
					type = NUM;
					try
					{
						// The number is checked here so that index never meets an unparsable
						// numeric value from this path.
						Integer.valueOf( text).intValue();
					}
					catch ( NumberFormatException e ) { throw new WattReferenceException("Invalid range in object reference: " + text); }
				}
			}
		}

		/**
		 * Returns the capture groups of the first match of value in source, joined together; for
		 * pattern (\d+)-(\d+) on "10-20" the result is "1020". No match, or a null first group,
		 * gives an empty string, and any exception gives null.
		 */
		String regex(String source)
			throws WMDocumentException
		{
			StringBuffer sb = new StringBuffer();
			try
			{
				PatternCompiler compiler = new Perl5Compiler();
				PatternMatcher matcher = new Perl5Matcher();
				Pattern pattern = compiler.compile(value);
				PatternMatcherInput input = new PatternMatcherInput(source);

				if (matcher.contains(input, pattern))
				{
					MatchResult result = matcher.getMatch();

					int groups = result.groups();
					if (groups >= 1 && result.group(1) != null)
					{
						// groups() counts group 0 as well, so this loop covers capture groups 1
						// through groups() - 1.
						for (int i = 1; i < groups; i++)
							sb.append(result.group(i));
					}
				}
			}
			catch (Exception e)
			{
				return null;
			}
			return sb.toString();
		}

		String text(String source)
		{
			return new StringMatcher(value, true).getTokens(source);
		}

		public String toString()
		{
			// An offset is shown in parentheses after the value, e.g. end(-1).
			return (value + (offset == 0 ? "" : "("+offset+")"));
		}
	}
}
