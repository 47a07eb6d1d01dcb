/*
 * Holds one facet restriction of a simple type (its facet kind, its string values, a fixed flag,
 * and optionally an element node and a QName array) in five named slots of a FixedData record. The
 * static create methods funnel into the private constructor, which builds the empty record and
 * then fills each slot. Facet kinds are int codes that are translated to and from facet names
 * through the two parallel static tables. Reads of unset slots fall back to -1, false or null.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.data.FixedData;
import com.wm.data.MBoolean;
import com.wm.data.MInteger;
import com.wm.lang.schema.W3CKeys;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;
import java.util.Arrays;

public class Constraint extends FixedData implements Datatype2Keys, W3CKeys, XSNode {

	/**
	 * Each slot index comes from nextID(), and the fields are declared in the same order as the
	 * five keys in s_constraint(); get and set address the record through these indexes.
	 */
	private int FACET_TYPE = nextID();
	private int VALUE = nextID();
	private int FIXED = nextID();
	private int ELEMENT_NODE = nextID();
	private int QNAME_ARRAY = nextID();

	/**
	 * Facet names by position; create(String, ...) searches this table and getName() returns the
	 * entry at the matching position.
	 */
	static String[] _facetNames =
				 { "length",		// 0
					 "minLength",		// 1
					 "maxLength",		// 2
					 "pattern", 		// 3
					 "enumeration", 	// 4
					 "minInclusive",	// 5
					 "minExclusive", // 6
					 "maxInclusive", // 7
					 "maxExclusive", // 8
					 "totalDigits",  // 9
					 "fractionDigits", // 10
					 "whiteSpace" // 11
					};
					 
	/**
	 * Parallel to _facetNames: the same index gives that facet's type code. Each entry equals its
	 * index, so "pattern" at position 3 maps to type 3.
	 */
	static int[] _facetTypes =
		{ 0,		// 0
			1,		// 1
			2,		// 2
			3,			// 3
			4,	// 4
			5,	// 5
			6,	// 6
			7,	// 7
			8,	// 8
			9,		// 9
			10,	// 10
			11 // 11
		};
		/**
		 * Returned by getFacetType() when no type is set, and used by create(String, ...) to mark
		 * a name that was not found.
		 */
		final static int TYPE_UNKNOWN = -1;


	/**
	 * Inner constructor used as convenience by the create methods
	 */
	private Constraint(int facetType, String[] value, boolean isFixed, ElementNode eNode, QName[] qnArray) {
		// this() must run first so that the slot table from s_constraint() exists before the
		// setters write into it.
		this();
		setFacetType(facetType);
		setValue(value);
		setFixed(isFixed);
		setElementNode(eNode);
		setQNameArray(qnArray);
	}

	public Constraint() {
		super(s_constraint());
	}

	/**
	 * Convenience method to create blank Constraint.
	 */
	public static Constraint create() {
		return new Constraint();
	}

	/**
	 * Convenience method to create constraint from the facet type.
	 */
	public static Constraint create(int facetType, String[] value, boolean isFixed) {
		return new Constraint(facetType, value, isFixed, null, null);
	}

	/**
	 * Convenience method to create constraint from the facet type.
	 */
	public static Constraint create(int facetType, String[] value, boolean isFixed, ElementNode eNode) {
		return new Constraint(facetType, value, isFixed, eNode, null);
	}

	/**
	 * Convenience method to create constraint from the facet type.
	 */
	public static Constraint create(int facetType, String[] value, boolean isFixed, QName[] qnArray) {
		return new Constraint(facetType, value, isFixed, null, qnArray);
	}

	/**
	 * Convenience method to create constraint from the string name.
	 */
	public static Constraint create(String facetName, String[] value, boolean isFixed) {
 		// Linear, case-sensitive search where the first match wins; an unknown name such as
 		// "minlength" leaves index at TYPE_UNKNOWN, and the method then returns null rather than a
 		// Constraint.
 		int index = TYPE_UNKNOWN;
 		for (int i = 0; i < _facetNames.length; i++) {
			if (_facetNames[i].equals(facetName)) {
				index = i;
			  break;
			}
		}
		Constraint c = null;
		if (index != TYPE_UNKNOWN) {
			int ft = _facetTypes[index];
			c = new Constraint(ft, value, isFixed, null, null);
		} 		
		return c;
	}

	public ElementNode getElementNode() {
  	return (ElementNode) get(ELEMENT_NODE);
	}

	public int getFacetType()	{
		MInteger type = (MInteger) get(FACET_TYPE);
		if (type != null) {
			return type.intValue();
		} else {
			return TYPE_UNKNOWN;
		}
	}

	/**
	 *  boolean specifying if the constraint cannot be derived.
	 */
	public boolean getFixed() {
    MBoolean fixed = (MBoolean) get(FIXED);
    if (fixed != null) {
      return fixed.booleanValue();
    } else {
      return false;
    }
	}
	
	/**
	 * Reverse lookup through _facetTypes; an unset type (-1) or a code outside 0..11 matches
	 * nothing, so null is returned.
	 */
	public String getName()	{
		int ft = getFacetType();
		for (int i = 0; i < _facetTypes.length; i++) {
			if (ft == _facetTypes[i]) {
				return _facetNames[i];
			}
		}
		return null;
	}

	public QName[] getQNameArray() {
		return (QName[]) get(QNAME_ARRAY);
	}

	public String[] getValue() {
		return (String[]) get(VALUE);
	}

	public boolean isTerminal() {
    return true;
  }
	    
  final static Object[][] s_constraint() {
		return new Object[][] { { "facetType", null }, { "value", null }, { "fixed", null }, { "elementNode", null }, { "qNameArray", null } };
  }

	public void setElementNode(ElementNode eNode) {
  	set(ELEMENT_NODE, eNode);
	}

	void setFacetType(int ft)	{
		set(FACET_TYPE, new MInteger(ft));
	}

	/**
	 *  Set a boolean specifying if the constraint cannot be derived.
	 */
	public void setFixed(boolean isFixed) {
    set(FIXED, new MBoolean(isFixed));
	}

	public void setQNameArray(QName[] qnArray) {
		set(QNAME_ARRAY, qnArray);
	}

	/**
	 *  Set the value of this constraint.
	 */
	public void setValue(String value) {
		// Wraps the single value in a one-element array, so getValue() always yields an array.
		String[] sa = { value };
		setValue(sa);
	}

	public void setValue(String[] value) {
		set(VALUE, value);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Four values, each followed by a blank line; an empty Constraint prints -1, null, null
		// and false.
		sb.append(getFacetType() + "\n\n");
		sb.append(getName() + "\n\n");
		sb.append(Arrays.toString(getValue()) + "\n\n");
		sb.append(getFixed() + "\n\n");
		return sb.toString();
	}
}
