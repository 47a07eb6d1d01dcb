/*
 * The message view that conditions test: type, headers, payload.
 */
package com.wm.msg;

public interface IMessage {

	public Object getData();

	public Header getHeader(String attribute);

	public Header[] getHeaders();

	public String getType();

	public void setData(Object data);

}
