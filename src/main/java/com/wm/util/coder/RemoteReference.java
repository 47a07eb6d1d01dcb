/*
 * Holds one string value that can be read, replaced and serialized; toString returns that same
 * value.
 */
package com.wm.util.coder;

import java.io.Serializable;

public class RemoteReference implements RemoteReferenceCodable, Serializable {

	String s;
	
	public RemoteReference(String value){
		this.s = value;	
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.RemoteReferenceCodable#getValue()
	 */
	public String getValue() {
		return s;
	}

	/* (non-Javadoc)
	 * @see com.wm.util.coder.RemoteReferenceCodable#setValue(java.lang.String)
	 */
	public void setValue(String value) {
		this.s = value;
	}
	
	public String toString() {
		return s;
	}

}
