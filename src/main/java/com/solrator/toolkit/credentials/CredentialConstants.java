/*
 * Holds package-level integer constants; getFormat in the credential classes returns STATE_3, and
 * STATE_1 and STATE_1_ALT share the value 1.
 */
package com.solrator.toolkit.credentials;

final class CredentialConstants {
	static final int STATE_7       = 7;
	static final int STATE_6       = 6;
	static final int STATE_5       = 5;
	static final int STATE_4       = 4;
	static final int STATE_3       = 3;
	static final int STATE_2       = 2;
	static final int STATE_1       = 1;
	static final int STATE_1_ALT   = 1;
	static final int STATE_0       = 0;
}
