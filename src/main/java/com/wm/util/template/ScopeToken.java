/*
 * Evaluates child tokens with a data scope pushed on the Reporter. Each constructor argument
 * reaches processParams: text that ScopeParams.create accepts becomes a local value, or a pass
 * value if its name starts with '#', and any other text names the scope variable. eval resolves
 * the scope object, combines it with local and pass values, and renders children only when a scope
 * results.
 */
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Table;
import com.wm.util.coder.IDataCodable;

public class ScopeToken extends TemplateToken {

	String name;
	IData myVals, pasVals;
	String options;
	boolean valid;

	public ScopeToken (String args) {
		super (args);
	}

	public ScopeToken (String name, String options) {
		super (options);
		this.name = name;
		this.options = options;
	}

	public void eval (Reporter r) {
		this.eval (r, null);
	}

	/**
	 * The scope object is the named variable if a name was given, else r.current. A Table is kept
	 * off the IDataCodable path, and an IDataPortable's getAsData replaces any earlier result.
	 */
	public void eval (Reporter r, String encoding) {
		// only handle watt objects (and scalar type).  treat Table objects
		// like array of objs
		Object o = r.current;
		
		IData c = null;
	
		if (name != null)
			o = r.get (name);

		if (!(o instanceof Table) && (o instanceof IDataCodable))
			c = ((IDataCodable)o).getIData ();
		else if (o instanceof IData)
			c = (IData)o;

		if (o instanceof IDataPortable)
			c = ((IDataPortable)o).getAsData ();

		// With no scope object, myVals itself becomes the scope and pass values are merged into
		// it. Otherwise a fresh copy of the object's data receives myVals, and pass values are
		// added only for keys the copy lacks.
		if (myVals != null) {
			if (c == null) {
				c = myVals;

				if (pasVals != null)
					IDataUtil.merge (pasVals, myVals);
			} else {
				IData nv = IDataFactory.create ();
				IDataUtil.append (c, nv);
				IDataUtil.merge (myVals, nv);

				if (pasVals != null) {
					IDataCursor nvc = nv.getCursor ();
					IDataCursor pasc = pasVals.getCursor ();
					
					while (pasc.next ()) {
						String key = pasc.getKey ();
						
						if (!nvc.first (key))
							Reporter.mergeOutput (nvc, key, pasc.getValue ());
					}

					pasc.destroy ();
				}

				c = nv;
			}
		}
		
		// If no scope could be formed, nothing from the children is output.
		valid = c != null;

		if (valid)
			evalChildrenInScope (r, c, encoding);
	}

	public String getName () {
		return name;
	}

	public String getOptions () {
		return options;
	}

	public boolean isValid () {
		return valid;
	}

	/**
	 * Every argument the base class does not consume is treated as a parameter or scope name, so
	 * this always returns true.
	 */
	public boolean processArg (String value, int index) {
		if (super.processArg (value, index))
			return true;
		
		processParams (value);
		return true;
	}

	public void processParams (String value) {
		if (value == null)
			return;

		// Text that does not parse as a parameter sets the scope name; with several such
		// arguments, the last one wins.
		ScopeParams.GenericParam sparams = ScopeParams.create (value);
		
		if (sparams != null) {
			if (myVals == null)
				myVals = IDataFactory.create ();

			String nm = sparams.getName ();
			Object o  = sparams.getValue ();
				
			// The leading '#' is dropped before the value is stored under the pass values.
			if (nm.startsWith ("#")) {
				// pass param
				if (pasVals == null) {
					// lazy create
					pasVals = IDataFactory.create ();
				}

				ValuesEmulator.put (pasVals, nm.substring (1), o);
			} else
				ValuesEmulator.put (myVals, nm, o);

			// options gathers every accepted parameter string, separated by spaces.
			if (options == null)
				options = value;
			else
				options = new StringBuffer (options).append (" ").append (value).toString ();
		} else
			// arg is scope name
			name = value;
	}
}
