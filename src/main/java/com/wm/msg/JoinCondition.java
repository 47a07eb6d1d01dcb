/*
 * Condition over several message types, each paired with an optional filter, that also names a
 * service and a join type (AND, XOR or OR). It serialises to IData with the pairs as a nested
 * IData array and the service as its full name, and setFromData rebuilds the same fields.
 * isSatisfied uses the first pair whose type equals the message's type, and updateReferences
 * renames a message type or the service in place.
 */
package com.wm.msg;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.resources.UtilExceptionBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class JoinCondition implements ICondition {
	/**
	 * Join type codes; setJoinType accepts only these three, while setFromData stores whatever
	 * integer it reads.
	 */
	public static final int AND = 1;
	public static final int XOR = 2;
	public static final int OR = 3;
	protected int joinType;
	protected String name;
	protected NSName serviceName;
	/**
	 * List of MessageTypeFilterPair; it is null until setMessageTypeFilterPairs or setFromData
	 * sets it, and the methods that iterate it need it non-null.
	 */
	protected List mesgTypeFilterPairs;

	public static final String KEY_MSG_TYPE_FILTER_PAIRS = "messageTypeFilterPairs";
	public static final String KEY_SERVICE_NAME = "serviceName";
	public static final String KEY_CONDITION_NAME = "conditionName";
	public static final String KEY_JOIN_TYPE = "joinType";
	public static final String KEY_JOIN_TIMEOUT = "joinTimeout";

	public JoinCondition() {
	}

	private JoinCondition(int joinType, NSName service, String name,
			String mesgTypes[]) {
	}

	@Override
	public IData getAsData() {
		IData data = IDataFactory.create();
		IDataCursor dc = data.getCursor();
		// Each pair becomes its own IData, giving one array entry per pair in list order.
		IData pairData[] = new IData[mesgTypeFilterPairs.size()];
		for (int i = 0; i < mesgTypeFilterPairs.size(); i++) {
			MessageTypeFilterPair pair = (MessageTypeFilterPair) mesgTypeFilterPairs.get(i);
			pairData[i] = pair.getAsData();
		}
		dc.insertAfter(KEY_MSG_TYPE_FILTER_PAIRS, pairData);
		// A null service is written as a null value, so the key is still present.
		dc.insertAfter(KEY_SERVICE_NAME,
				serviceName != null ? serviceName.getFullName() : null);
		dc.insertAfter(KEY_CONDITION_NAME, name);
		// Stored boxed because setFromData casts the value back to Integer.
		Integer temp = new Integer(joinType);
		dc.insertAfter(KEY_JOIN_TYPE, temp);
		dc.destroy();
		return data;
	}

	/**
	 * Message types in pair order, e.g. pairs for types A and B give {A, B}.
	 */
	public String[] getDocumentArray() {
		int size = mesgTypeFilterPairs.size();
		String result[] = new String[size];
		for (int i = 0; i < size; i++) {
			MessageTypeFilterPair pair = (MessageTypeFilterPair) mesgTypeFilterPairs.get(i);
			result[i] = pair.getMessageType();
		}

		return result;
	}

	public int getJoinType() {
		return joinType;
	}

	@Override
	public List getMessageTypeFilterPairs() {
		return mesgTypeFilterPairs;
	}

	@Override
	public List getMessageTypes() {
		List l = new ArrayList();
		for (Iterator iter = mesgTypeFilterPairs.iterator(); iter.hasNext();) {
			MessageTypeFilterPair pair = (MessageTypeFilterPair) iter.next();
			l.add(pair.getMessageType());
		}
		return l;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public NSName getServiceName() {
		return serviceName;
	}

	@Override
	public String getType() {
		return ConditionFactory.COMPLEX;
	}

	@Override
	public Values getValues() {
		return Values.use(getAsData());
	}

	@Override
	public boolean isSatisfied(IMessage mesg) {
		return isSatisfied(mesg, null);
	}

	@Override
	public boolean isSatisfied(IMessage mesg, Locale locale) {
		// Only the first pair whose type equals the message's type is checked; a null filter there
		// accepts, and with no matching pair the result is false. The join type is not read here.
		// Example: pairs (A, f1) and (B, null) with a message of type B give true without
		// evaluating f1.
		boolean result = false;
		MessageTypeFilterPair pair = null;
		for (Iterator iter = mesgTypeFilterPairs.iterator(); iter.hasNext();) {
			pair = (MessageTypeFilterPair) iter.next();
			if (!pair.getMessageType().equals(mesg.getType())) {
				continue;
			}
			Filter filter = pair.getFilter();
			if (filter == null) {
				result = true;
			} else {
				result = filter.selects(mesg, locale);
			}
			break;
		}

		return result;
	}

	@Override
	public void setFromData(IData data) {
		// pull out data
		IDataCursor dc = data.getCursor();
		// Each key is read only if present, so absent keys leave the current field unchanged; a
		// present pair key always replaces the list, with an empty list when its value is null.
		if (dc.first(KEY_MSG_TYPE_FILTER_PAIRS)) {
			mesgTypeFilterPairs = new ArrayList();
			IData[] pairData = (IData[]) dc.getValue();
			if (pairData != null) {
				for (int i = 0; i < pairData.length; i++) {
					MessageTypeFilterPair pair = new MessageTypeFilterPair();
					pair.setFromData(pairData[i]);
					mesgTypeFilterPairs.add(pair);
				}
			}
		}
		if (dc.first(KEY_SERVICE_NAME)) {
			serviceName = NSName.create((String) dc.getValue());
		}

		if (dc.first(KEY_CONDITION_NAME)) {
			name = ((String) dc.getValue());
		}
		if (dc.first(KEY_JOIN_TYPE)) {
			Integer temp = ((Integer) dc.getValue());
			// Unboxed without the range check that setJoinType applies.
			joinType = temp.intValue();
		}

		dc.destroy();

	}

	public void setJoinType(int joinType) throws Exception {

		if ((joinType != AND) && (joinType != OR) && (joinType != XOR)) {
			throw new LocalizedException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_JOIN_TYPE, "");
		}

		this.joinType = joinType;
	}

	@Override
	public void setMessageTypeFilterPairs(List mesgTypeFilterPairs) {

		this.mesgTypeFilterPairs = mesgTypeFilterPairs;
	}

	@Override
	public void setName(String name) {
		this.name = name;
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
		MessageTypeFilterPair mesgTypeFilterPair = null;
		// A pair whose type names oldName is replaced at the same index by a new pair with newName
		// as type and the same Filter object, keeping list order; for other pairs the service is
		// renamed if it equals oldName.
		for (int i = 0; i < mesgTypeFilterPairs.size(); i++) {
			mesgTypeFilterPair = (MessageTypeFilterPair) mesgTypeFilterPairs.get(i);
			if (mesgTypeFilterPair != null) {
				if (oldName.equals(NSName.create(mesgTypeFilterPair.getMessageType()))) {
					String messageType = newName.toString();
					Filter filter = mesgTypeFilterPair.getFilter();
					mesgTypeFilterPair = new MessageTypeFilterPair(messageType, filter);
					mesgTypeFilterPairs.remove(i);
					mesgTypeFilterPairs.add(i, mesgTypeFilterPair);
				} else if (oldName.equals(serviceName)) {
					serviceName = newName;
				}
			} else if (oldName.equals(serviceName)) {
				serviceName = newName;
			}
		}
		// Checked again after the loop so an empty pair list still gets its service renamed.
		if (oldName.equals(serviceName)) {
			serviceName = newName;
		}
	}
}
