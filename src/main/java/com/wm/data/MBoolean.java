package com.wm.data;

import com.wm.util.coder.IDataCodable;

import java.io.Serializable;

/**
 * Wraps a <code>boolean</code> value as an <code>IDataCodable</code> object.
 */
public class MBoolean implements IDataCodable, Serializable {

	// The value computed for the class before hashCode() was added, so serialized objects
	// still read back.
	static final long serialVersionUID = -1378585908233440351L;

	/**
	 * A <code>MBoolean</code> object for a true <code>boolean</code>
	 * value.
	 * 
	 */
	public static final MBoolean TRUE = new MBoolean(true);
	/**
	 * A <code>MBoolean</code> object for a false <code>boolean</code>
	 * value.
	 * 
	 */
	public static final MBoolean FALSE = new MBoolean(false);
	/**
	 * The <code>boolean</code> value represented by this object.
	 * 
	 */
	private boolean value;
	/**
	 * Key under which the <code>boolean</code> value is
	 * stored in the <code>IData</code> object.
	 * 
	 */
	private static final String KEY_MBOOLEAN = "MBoolean";

	/**
	 * Creates <code>MBoolean</code> object to represent a <code>boolean</code> value
	 * of <code>false</code>.
	 * 
	 */
	public MBoolean() {
		// A wrapper for a boolean that encodes to IData as one entry keyed "MBoolean", holding
		// "true" or "false".
		this.value = false;
	}

	/**
	 * Creates <code>MBoolean</code> object to represent a <code>boolean</code> value
	 * as specified by the <code>String</code> parameter.
	 * 
	 * @param s string to be converted to a <code>boolean</code> value
	 */
	public MBoolean(String s) {
		// Only "true" in any case gives true; null, "yes" and "1" all give false.
		this(toBoolean(s));
	}

	/**
	 * Creates <code>MBoolean</code> object to represent the specified <code>boolean</code> value.
	 * 
	 * @param value	the <code>boolean</code> value to be represented by the <code>MBoolean</code>
	 *          	object to be created
	 */
	public MBoolean(boolean value) {
		this.value = value;
	}

	/**
	 * Converts <code>MBoolean</code> object to a <code>boolean</code> primitive value.
	 *
	 * @return	the <code>boolean</code> value represented by this object
	 */
	public boolean booleanValue() {
		return this.value;
	}

	/**
	 * Compares two <code>MBoolean</code> objects for equality.
	 *
	 * @param obj	<code>MBoolean</code> object to be compared to this <code>MBoolean</code> object
	 * @return		<code>true</code> if this object is the same as the specified <code>MBoolean</code> object;
	 *	        	<code>false</code> otherwise
	 */
	public boolean equals(Object obj) {
		// Only another MBoolean can be equal; a java.lang.Boolean never is.
		if (obj == null || !(obj instanceof MBoolean))
			return false;
		return this.value == ((MBoolean) obj).booleanValue();
	}

	/**
	 * Returns a hash code consistent with <code>equals</code>.
	 *
	 * @return	the hash code for the <code>boolean</code> value represented by this object
	 */
	public int hashCode() {
		return Boolean.valueOf(this.value).hashCode();
	}

	/**
	 * Returns this object as an <code>IData</code> object.
	 */
	public IData getAsData() {
		return getIData();
	}

	/**
	 * Converts the specified system property value into a <code>boolean</code> value.
	 * 
	 * @param name the name of the system property
	 * @return a <code>boolean</code> representation of the property value
	 */
	public static boolean getBoolean(String name) {
		// The security check runs before the property is read. A missing property gives false.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null)
			sm.checkPropertyAccess(name);

		return toBoolean(System.getProperty(name));
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#getIData()
	 */
	public IData getIData() {
		// as per IDataCodable interface
		IData id = IDataFactory.create(1);
		IDataCursor idc = id.getCursor();
		// The value is stored as the String from toString(), which is what setIData reads back.
		idc.insertAfter(MBoolean.KEY_MBOOLEAN, this.toString());
		idc.destroy();
		return id;
	}

	/**
	 * Converts <code>MBoolean</code> object to a <code>boolean</code> primitive value.
	 *
	 * @return	the <code>boolean</code> represented by this object
	 */
	public boolean getValue() {
		return this.value;
	}

	/**
	 * Sets the value of this object from an <code>IData</code> object.
	 */
	public void setFromData(IData id) {
		setIData(id);
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.IDataCodable#setIData(com.wm.data.IData)
	 */
	public void setIData(IData id) {
		// as per IDataCodable interface
		IDataCursor idhc = id.getCursor();
		// A missing key decodes as false. A present value must be a String.
		String val = "false";
		if (idhc.first(MBoolean.KEY_MBOOLEAN))
			val = (String) idhc.getValue();
		idhc.destroy();
		setValue(toBoolean(val));
	}

	/**
	 * Changes the <code>boolean</code> value represented by this object.
	 *
	 * @param b the new <code>boolean</code> value represented by this object
	 */
	public void setValue(boolean b) {
		this.value = b;
	}

	/**
	 * Converts the specified String value into a <code>boolean</code> value.
	 * 
	 * @param s String to be converted
	 * @return <code>true</code> if input is not null and matches "true"
	 *	       (in ignored case) <code>false</code> otherwise.
	 */
	private static boolean toBoolean(String s) {
		// For example "TRUE" and "True" give true, while "yes" gives false.
		return ((s != null) && s.toLowerCase().equals("true"));
	}
	
	/**
	 * Converts the <code>boolean</code> value of this object to a String object.
	 * 
	 * @return <code>String</code> represention for this <code>boolean</code> value;
	 *         for <code>true</code> value the String "true" to be returned;
	 *	       for <code>false</code> value the String "false" to be returned
	 */
	public String toString() {
		return this.value ? "true" : "false";
	}
	
	/**
	 * Returns a new <code>MBoolean</code> object initialized to the value
	 * of the specified String.
	 */
	public static MBoolean valueOf(String s) {
		// Always returns a new object, never the TRUE or FALSE constants.
		return new MBoolean(toBoolean(s));
	}
	
}
