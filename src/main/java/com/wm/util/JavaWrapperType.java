package com.wm.util;

public class JavaWrapperType {

// it is important that public static final ints of java type follow
// these instructions as they are used to directly index into an array
// statically initialized to the wrapper types.
// if you add a new type at the end you are ok, other wise you need
// to modify the java_wrapper_types creation instructions to create a
// type at the appropriate index.
public static final int JAVA_TYPE_UNKNOWN = 0;
public static final int JAVA_TYPE_BOOLEAN = 1;
public static final int JAVA_TYPE_BYTE = 2;
public static final int JAVA_TYPE_CHARACTER = 3;
public static final int JAVA_TYPE_DOUBLE = 4;
public static final int JAVA_TYPE_FLOAT = 5;
public static final int JAVA_TYPE_INTEGER = 6;
public static final int JAVA_TYPE_LONG = 7;
public static final int JAVA_TYPE_SHORT = 8;
public static final int JAVA_TYPE_DATE = 9;
public static final int JAVA_TYPE_byte_ARRAY = 10;
public static final int JAVA_TYPE_BIG_DECIMAL = 11;
public static final int JAVA_TYPE_BIG_INTEGER = 12;
	
// The order of the elements cannot be changed.
private static final String java_wrapper_types[] = {
	"UNKNOWN",
	"java.lang.Boolean",
	"java.lang.Byte",
	"java.lang.Character",
	"java.lang.Double",
	"java.lang.Float",
	"java.lang.Integer",
	"java.lang.Long",
	"java.lang.Short",
	"java.util.Date",
	"byte [ ]",
	"java.math.BigDecimal",
	"java.math.BigInteger"
};

private static final Class java_wrapper_classes[] = {
	/* UNKNOWN = */ 		null,
	/* Boolean = */ 		java.lang.Boolean.class,
	/* Byte = */ 		java.lang.Byte.class,
	/* Character = */ 	java.lang.Character.class,
	/* Double = */ 		java.lang.Double.class,
	/* Float = */ 		java.lang.Float.class,
	/* Integer = */ 	java.lang.Integer.class,
	/* Long = */ 		java.lang.Long.class,
	/* Short = */ 		java.lang.Short.class,
	/* Date = */ 		java.util.Date.class,
	/* byte[] = */ 		byte[].class,
	/* BigDecimal = */ 	java.math.BigDecimal.class,
	/* BigInteger = */ 	java.math.BigInteger.class
};

private static String _displayNames[];

/**
 * Returns the internal array, so a change made by a caller is seen by every user.
 */
public static Class[] getClasses() {
	return java_wrapper_classes;
}

/**
 * Each type constant indexes java_wrapper_classes directly. There is no range check, so an unknown
 * number throws ArrayIndexOutOfBoundsException.
 */
public static Class getClazz(int type) {
	return java_wrapper_classes[type];
}

/**
 * Copies 13 - 2 = 11 names, leaving out BigDecimal and BigInteger. The array is built once and
 * shared.
 */
public static String[] getDisplayNames() {
	if (_displayNames == null) {
		_displayNames = new String[11];
		System.arraycopy(java_wrapper_types, 0, _displayNames, 0, java_wrapper_types.length - 2);
	}
	return _displayNames;
}

public static String[] getNames() {
	return java_wrapper_types;
}
}
