package com.wm.driver.comm.b2b;

import com.wm.data.IData;

import java.util.Properties;

/**
 * A service invocation request, or its reply: the command names the service and the body is its
 * input or output.
 */
public class InvokeMessage extends WmMessage {

	/**
	 * Empty version for use by the framework
	 */
	public InvokeMessage() {
	}

	/**
	 * Constructor used by framework
	 */
	protected InvokeMessage(String uuid, String command, IData hdr, IData body, long ttl, Properties props) {
		super(uuid, command, hdr, body, ttl, INVOKE_MESSAGE, props);
	}
}
