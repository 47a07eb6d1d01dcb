/*
 * Couples a message type name with an optional Filter and converts both to IData under
 * "messageType" and "filter", keeping the filter only as its source text. setFromData always
 * builds a new Filter, even for a missing or null source, so a restored pair never holds a null
 * filter, and such a filter accepts every message.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class MessageTypeFilterPair implements IDataPortable, ValuesCodable {

	protected String messageType;
	protected Filter filter;
	public static final String KEY_MSG_TYPE = "messageType";
	public static final String KEY_FILTER = "filter";

	public MessageTypeFilterPair() {
	}

	public MessageTypeFilterPair(String messageType, Filter filter) {
		this.messageType = messageType;
		this.filter = filter;
	}

	@Override
	public IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor dc = data.getCursor();
		dc.insertAfter(KEY_MSG_TYPE, messageType);

		// A null filter is written as null, which setFromData turns back into an accept-all
		// Filter.
		String filterString = (filter != null) ? filter.getSource() : null;
		dc.insertAfter(KEY_FILTER, filterString);
		dc.destroy();
		return data;
	}

	public Filter getFilter() {
		return filter;
	}

	public String getMessageType() {
		return messageType;
	}

	@Override
	public Values getValues() {
		return Values.use(getAsData());
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	@Override
	public void setFromData(IData data) {

		IDataCursor dc = data.getCursor();
		if (dc.first(KEY_MSG_TYPE))
			this.messageType = (String) dc.getValue();
		String filterString = null;
		if (dc.first(KEY_FILTER))
			filterString = (String) dc.getValue();

		filter = new Filter(filterString);
		dc.destroy();
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Override
	public void setValues(Values vals) {
		// Null Values are ignored, leaving the pair unchanged.
		if (vals != null) {
			setFromData(vals.getIData());
		}
	}
}
