package com.wm.driver.comm.b2b;

import com.wm.data.IData;
import com.wm.io.comm.CommException;

/**
 * An error the remote server reported for a message. The reply body that carried it ("$errorInfo"
 * and the rest) is kept, so the server's error details can be rebuilt from it.
 */
public class WmCommException extends CommException {

	private IData encodedError;

	public WmCommException(String msg, IData encodedError) {
		super(msg);
		this.encodedError = encodedError;
	}

	/**
	 * The reply body holding the server's error, or null.
	 */
	public IData getEncodedError() {
		return encodedError;
	}
}
