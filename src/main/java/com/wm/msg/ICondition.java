/*
 * Contract shared by simple and join conditions: each pairs message types with optional filters,
 * names a service, reports its factory type string, and saves and restores itself as IData or
 * Values.
 */
package com.wm.msg;

import com.wm.data.IDataPortable;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.ValuesCodable;

import java.util.List;
import java.util.Locale;

public interface ICondition extends IDataPortable, ValuesCodable {

	public List getMessageTypeFilterPairs();

	public List getMessageTypes();

	public String getName();

	public NSName getServiceName();

	public String getType();

	public boolean isSatisfied(IMessage msg);

	public boolean isSatisfied(IMessage msg, Locale locale);

	public void setMessageTypeFilterPairs(List pairs);

	public void setName(String name);

	public void setServiceName(String name);

	/**
	 * Renames references from one namespace name to another, in message types or the service.
	 */
	public void updateReferences(NSName oldNSName, NSName newNSName);
}
