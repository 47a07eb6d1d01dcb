/*
 * Condition built from at most one message type and filter pair plus a service name and a
 * condition name. The pair is nested in IData as the pair's Values, and the list getters wrap it
 * in a new one-element list, or return an empty list when it is null. A message satisfies it only
 * when its type equals the pair's type and the filter, if present, selects it.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SimpleCondition implements ICondition {
	protected String conditionName;
	protected MessageTypeFilterPair mesgTypeFilterPair;
	protected NSName serviceName;
	public static final String KEY_MSG_TYPE_FILTER_PAIR = "messageTypeFilterPair";
	public static final String KEY_SERVICE_NAME = "serviceName";
	public static final String KEY_CONDITION_NAME = "conditionName";

	public SimpleCondition() {
	}

	@Override
	public IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor dc = data.getCursor();
		// A null pair is still written under its key, so a later setFromData clears the pair
		// instead of keeping an old one.
		if (mesgTypeFilterPair != null) {
			dc.insertAfter(KEY_MSG_TYPE_FILTER_PAIR,
					mesgTypeFilterPair.getValues());
		} else {
			dc.insertAfter(KEY_MSG_TYPE_FILTER_PAIR, null);
		}
		dc.insertAfter(KEY_SERVICE_NAME,
				serviceName == null ? null : serviceName.getFullName());
		dc.insertAfter(KEY_CONDITION_NAME, conditionName);
		dc.destroy();
		return data;
	}

	@Override
	public List getMessageTypeFilterPairs() {
		// A fresh list on each call; adding to it does not change the condition.
		List l = new ArrayList(1);
		if (mesgTypeFilterPair != null) {
			l.add(mesgTypeFilterPair);
		}
		return l;
	}

	@Override
	public List getMessageTypes() {
		List l = new ArrayList(1);
		if (mesgTypeFilterPair != null) {
			l.add(mesgTypeFilterPair.getMessageType());
		}
		return l;
	}

	@Override
	public String getName() {
		return conditionName;
	}

	@Override
	public NSName getServiceName() {
		return serviceName;
	}

	@Override
	public String getType() {
		return ConditionFactory.SIMPLE;
	}

	@Override
	public Values getValues() {
		return Values.use(getAsData());
	}

	@Override
	public boolean isSatisfied(IMessage msg) {
		return isSatisfied(msg, null);
	}

	@Override
	public boolean isSatisfied(IMessage msg, Locale locale) {
		// With no pair nothing matches; the type check comes first, so the filter's expression is
		// evaluated only for messages of the right type.
		if (mesgTypeFilterPair != null) {
			if (mesgTypeFilterPair.getFilter() != null) {
				return (mesgTypeFilterPair.getMessageType().equals(
						msg.getType()))
						&& (mesgTypeFilterPair.getFilter().selects(msg, locale));
			} else {
				return mesgTypeFilterPair.getMessageType().equals(
						msg.getType());
			}
		}
		return false;
	}

	/**
	 * Returns the configured service whatever the message is.
	 */
	public NSName resolveServiceName(IMessage msg) {
		return serviceName;
	}

	@Override
	public void setFromData(IData data) {
		IDataCursor dc = data.getCursor();
		if (dc.first(KEY_MSG_TYPE_FILTER_PAIR)) {
			// A present but null value clears the pair; an absent key leaves it as it was.
			if (dc.getValue() != null) {
				mesgTypeFilterPair = new MessageTypeFilterPair();
				mesgTypeFilterPair.setFromData((IData) dc.getValue());
			} else
				mesgTypeFilterPair = null;
		}
		if (dc.first(KEY_SERVICE_NAME)) {
			serviceName = NSName.create((String) dc.getValue());
		}

		if (dc.first(KEY_CONDITION_NAME)) {
			conditionName = ((String) dc.getValue());
		}

		dc.destroy();
	}

	@Override
	public void setMessageTypeFilterPairs(List newMessageTypeFilterPair) {
		// Only the first element is kept and later ones are ignored; an empty list makes
		// iter.next() throw NoSuchElementException.
		Iterator iter = newMessageTypeFilterPair.iterator();
		mesgTypeFilterPair = (MessageTypeFilterPair) iter.next();
	}

	@Override
	public void setName(String name) {
		conditionName = name;
	}

	@Override
	public void setServiceName(String name) {
		serviceName = NSName.create(name);
	}

	@Override
	public void setValues(Values vals) {
		setFromData(vals.getIData());
	}

	@Override
	public void updateReferences(NSName oldName, NSName newName) {
		// A type match rebuilds the pair with newName and the same Filter; the service is renamed
		// only when the type did not match, so one call never renames both.
		if (mesgTypeFilterPair != null) {
			if (oldName.equals(NSName.create(mesgTypeFilterPair.getMessageType()))) {
				String messageType = newName.toString();
				Filter filter = mesgTypeFilterPair.getFilter();
				mesgTypeFilterPair = new MessageTypeFilterPair(messageType, filter);
			} else if (oldName.equals(serviceName)) {
				serviceName = newName;
			}
		} else if (oldName.equals(serviceName)) {
			serviceName = newName;
		}
	}
}
