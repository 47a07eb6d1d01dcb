package com.wm.data;

/**
 * A mutable <code>Number</code> wrapping a primitive <code>byte</code>
 * value.
 */
public class MByte extends Number {

	/**
	 * The primitive <code>byte</code> value.
	 *
	 */
	byte num;

	/**
	 * Creates a new <code>MByte</code> object by setting the new
	 * object's internal reference to the passed in primitive byte value.
	 * 
	 * @param num	byte number.
	 */
	public MByte(byte num) {
		// MByte is mutable: setValue changes every holder of the same instance.
		this.setValue(num);
	}

	/**
	 * Creates a new <code>MByte</code> object by parsing the String
	 * as a decimal <code>byte</code>.
	 *
	 * @param s the <code>String</code> to be parsed.
	 * @exception NumberFormatException if the <code>String</code> is not
	 *	           a parsable number.
	 */
	public MByte(String s) throws NumberFormatException {
		// Parsed as decimal, so the range is -128 to 127. "128" or "0x1" throws
		// NumberFormatException.
		num = Byte.parseByte(s, 10);
	}

	/**
	 * Returns the value as a <code>byte</code>.
	 * 
	 * @return	 byte value.
	 */
	public byte byteValue() {
		return num;
	}

	/**
	 * Returns the value as a <code>double</code>.
	 * 
	 * @return  a <code>double</code> value.
	 */
	public double doubleValue() {
		// Widening from byte is exact for every numeric return type.
		return num;
	}

	/**
	 * Returns the value as a <code>float</code>.
	 * 
	 * @return	 a <code>float</code> value.
	 */
	public float floatValue() {
		return num;
	}

	/**
	 * Returns the primitive <code>byte</code> value of this object.
	 * 
	 * @return	byte value.
	 */
	public byte getValue() {
		return num;
	}

	/**
	 * Returns the value as an <code>int</code>.
	 * 
	 * @return	 an <code>int</code> value.
	 */
	public int intValue() {
		return num;
	}

	/**
	 * Returns the value as a <code>long</code>.
	 * 
	 * @return	 a <code>long</code> value.
	 */
	public long longValue() {
		return num;
	}

	/**
	 * Sets the primitive <code>byte</code> value of this object
	 * to the passed in <code>byte</code>.
	 * 
	 * @param num byte value.
	 */
	public void setValue(byte num) {
		this.num = num;
	}

	/**
	 * Returns the value as a <code>short</code>.
	 * 
	 * @return	 a <code>short</code> value.
	 */
	public short shortValue() {
		return num;
	}

	/**
	 * Returns a <code>String</code> object representing the
	 * internal <code>byte</code> primitive type of this
	 * <code>MByte</code> object.
	 * 
	 * @return	 a <code>String</code> representing the
	 *	         <code>byte</code> primitive type.
	 */
	public String toString() {
		return Byte.toString(this.num);
	}

}
