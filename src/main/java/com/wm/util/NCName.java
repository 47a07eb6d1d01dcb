/*
 * Static entry point for NCName encoding, decoding and validation. It delegates to one NCNameCoder
 * and one NCNameValidator that share a single CharacterClassChecker. main is a console self-check:
 * testEncode round-trips a name through encode and decode, testDecode compares a decoded name with
 * an expected one, and testValidate compares validate with an expected boolean. Each test prints
 * one result line and returns whether it passed.
 */
package com.wm.util;

public class NCName {

    /**
     * Declared before VALIDATOR and CODER because static fields initialize in textual order;
     * moving it below them would hand both a null checker.
     */
    static CharacterClassChecker CHARACTER_CLASS_CHECKER =
    				 new CharacterClassChecker();
    static NCNameValidator VALIDATOR = new NCNameValidator(
				CHARACTER_CLASS_CHECKER);
    static NCNameCoder CODER = new NCNameCoder(CHARACTER_CLASS_CHECKER);

    public static String decode(String name) {
	return CODER.decode(name);
    }

    public static String encode(String name) {
	return CODER.encode(name);
    }

    public static void main(String argv[]) {
	testEncode("a:b");
	testEncode("@amount");
	testEncode("*body");
	testEncode("a?b");
	testEncode("oag:purchaseOrder");
	testEncode("purchaseOrder");
	testEncode("xml");
	testEncode("xml:lang");
	testEncode("_xPort");
	testEncode("t_xPort");
	char chars[] = new char[4];
	chars[0] = 0xF301;
	chars[1] = 'a';
	chars[2] = ':';
	chars[3] = 'b';
	testEncode(new String(chars));
	// Among the expected results, a_x0000003A_b decodes to a:b, while a_x005bc, a_x003a_b and
	// a_x003s_b must come back unchanged.
	testDecode("a_x005bc", "a_x005bc");
	testDecode("a_x0000003A_b", "a:b");
	testDecode("a_x003a_b", "a_x003a_b");
	testDecode("a_x003s_b", "a_x003s_b");
	testValidate("a:b", false);
	testValidate("@amount", false);
	testValidate("*body", false);
	testValidate("a?b", false);
	testValidate("oag:purchaseOrder", false);
	testValidate("purchaseOrder", true);
	testValidate("xml", false);
	testValidate("xml:lang", false);
	testValidate("_xPort", true);
	testValidate("t_xPort", true);
    }

    public static boolean testDecode(String encodedName, String actualName) {
	StringBuffer buf = new StringBuffer();
	boolean success = false;
	try {
	    buf.append("D> encoded-name=");
	    buf.append(encodedName);
	    buf.append("; decoded-name=");
	    String decodedName = decode(encodedName);
	    buf.append(decodedName);
	    success = actualName.equals(decodedName);
	    buf.append("; result=");
	    if (success) {
		buf.append("SUCCESS");
	    }
	    else {
		buf.append("FAILED");
	    }
	}
	catch (Exception ex) {
	    // An exception leaves success false and still prints whatever part of the line was built
	    // before it.
	    ex.printStackTrace();
	}
	System.out.println(buf.toString());
	return success;
    }


    public static boolean testEncode(String name) {
	StringBuffer buf = new StringBuffer();
	boolean success = false;
	try {
	    buf.append("E> application-defined-name=");
	    buf.append(name);
	    buf.append("; encoded-name=");
	    String encodedName = encode(name);
	    buf.append(encodedName);
	    buf.append("; decoded-name=");
	    String decodedName = decode(encodedName);
	    buf.append(decodedName);
	    // Passes only when decoding the encoded form restores the original name exactly.
	    success = name.equals(decodedName);
	    buf.append("; result=");
	    if (success) {
		buf.append("SUCCESS");
	    }
	    else {
		buf.append("FAILED");
	    }
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	System.out.println(buf.toString());
	return success;
    }

    public static boolean testValidate(String name, boolean expectedResult) {
	StringBuffer buf = new StringBuffer();
	boolean success = false;
	try {
	    buf.append("V> given-name=");
	    buf.append(name);
	    buf.append("; valid=");
	    boolean isValid = validate(name);
	    buf.append(isValid);
	    // Passes when the validator agrees with the expectation, including expected rejections.
	    success = expectedResult == isValid;
	    buf.append("; result=");
	    if (success) {
		buf.append("SUCCESS");
	    }
	    else {
		buf.append("FAILED");
	    }
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	System.out.println(buf.toString());
	return success;
    }

    public static boolean validate(String name) {
	return VALIDATOR.validate(name);
    }

}
