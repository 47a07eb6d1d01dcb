package com.wm.xsd.component;

/**
 * Constants of the schema components.
 */
public interface XSConstants {

	/** The processContents values of a wildcard. */
	public static final int PROCESS_STRICT = 0;
	public static final int PROCESS_SKIP = 1;
	public static final int PROCESS_LAX = 2;
}
