package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/** 
 * Parent class for simple flow nodes that are not complex or inline.
 * Complex flow nodes have other FlowElements as children (as sub-nodes)
 * like SEQUENCE and BRANCH.  Inline nodes are valid children, but are
 * allowed to change the state of parent flow nodes like EXIT, etc.
 *
 * @see		FlowElement
 */
public abstract class FlowElementSimple extends FlowElement {
	public FlowElementSimple(Values val) {
		super(val);
	}
	
	/**
	 * Gets the properties of a FlowElementSimple.
	 *
	 * @return NSRecord containing the fields that represent a FlowElementSimple
	 */
	public NSRecord getProperties() {
		NSRecord params = new NSRecord(null);
		params.addField(new NSField(null, "comment",
									1,
									0));
		NSField label = new NSField(null, "label",
									1,
									0); 
									
		// A new field can have no hints, so a hints record is created and attached before the
		// cursor writes to it.
		IData hints = label.getHints();
		if (hints == null) {
			hints = IDataFactory.create();
			label.setHints(hints);
		}
		IDataCursor ic = hints.getCursor();
		// The flag is stored as the string "true", which lets users edit the label.
		ic.insertAfter("field_usereditable", String.valueOf(true));
		ic.destroy();
		
		// The label can be chosen from the "$default" and "$null" keywords.
		label.setStringOptions(new String[] {"$default", "$null"});
		
		params.addField(label);
										   
		return params;
	}
	
	
	public Values getStateValues() {
		return super.getStateValues();
	}
	
	/**
	 * Gets all attached properties and their values for this node.
	 *
	 * @return Vals containing all of the attained properties,
	 * labeled with their proper names, for this FlowElementSimple.
	 */
	public Values getValues() {
		// Unset flags and zero coordinates become null rather than "false" or "0". For example,
		// xPos 0 gives null and xPos 120 gives "120".
		Object[][] o = {	{"comment", comment},
							{"type", getFlowType()},
							{"label", getName()},
							{"disabled", disabled ? "true" : null},
							{"invisible", invisible ? "true" : null},
							{"x-pos", xPos != 0 ? String.valueOf(xPos) : null},
							{"y-pos", yPos != 0 ? String.valueOf(yPos) : null},
							{"x-tail", xTail != 0 ? String.valueOf(xTail) : null},
							{"y-tail", yTail != 0 ? String.valueOf(yTail) : null}
						};
						
		return new Values(o);
	}
	
	public void setStateValues(Values val) {
		super.setStateValues(val);
	}
	
	/**
	 * Updates all properties of this FlowElementSimple.
	 *
	 * @param val A Values object that contains values for all of the properties
	 * associated with this FlowElementSimple.
	 */
	public void setValues(Values val) {
		super.setValues(val);
	}
}
