package com.wm.lang.xml;

import com.wm.util.Name;

/**
 *	A pair of XML identifiers: name ::= (NSprefix ':')? localName
 */
public class XmlName
{
	public Name nsPrefix;
	public Name localName;

	public XmlName () {
	}

	public XmlName (Name nsPrefix, Name localName) {
		this.nsPrefix = nsPrefix;
		this.localName = localName;
	}
	/**
	*	Create an XmlName from a String.
	*	Assumes that '@' prefixes have been stripped off.
	*/
	public XmlName (String name) {
		setName (name);
	}
	/**
	 * Compares the Name references with ==, not by their content.
	 */
	public boolean equals(XmlName name) {
		return localName == name.localName &&
			nsPrefix == name.nsPrefix
		;
	}
	/**
	*	Resets the name that this XmlName desgnates.
	*	Assumes that '@' prefixes have been stripped off.
	*/
	public void setName (String name) {
		// Splits at the first colon. "a:b" gives prefix a and local name b, ":b" gives local name
		// b only, "a:" gives prefix a with no local name, and "a:b:c" gives prefix a and local
		// name "b:c".
		int splitIndex = name.indexOf ((int) ':');
		if (splitIndex < 0) {
			this.localName = Name.create (name);
			this.nsPrefix = null;
		}
		else if (splitIndex == 0) {
			this.localName = Name.create (name.substring (1));
			this.nsPrefix = null;
		}
		else if (splitIndex + 1 == name.length ()) {
			this.localName = null;
			this.nsPrefix = Name.create (name.substring (0, name.length () - 1));
		}
		else {
			this.localName = Name.create (name.substring (splitIndex + 1));
			this.nsPrefix = Name.create (name.substring (0, splitIndex));
		}
	}
	public String toString () {
		// With no local name the result is empty, even when a prefix is set.
		if (localName == null)
			return "";
		if (nsPrefix == null)
			return localName.toString ();
		StringBuffer sb = new StringBuffer ();
		sb.append (nsPrefix.toString ());
		sb.append (':');
		sb.append (localName.toString ());
		return sb.toString ();
	}
}
