/*
 * Abstract namespace node of type "interface" that groups other nodes and leaves their listing by
 * package or by type to subclasses. The Values constructor passes its argument to the IData
 * constructor path of NSNode. getNodes with a package and a type filter ignores both arguments by
 * default and returns the full getNodes() list.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

public abstract class NSInterface extends NSNode {

	public static final String TYPE_KEY = "interface";
	public static final NSType TYPE = NSType.create(TYPE_KEY);
	public final String KEY_NSI_NODES = "ifc_nodes";

	protected NSInterface(Namespace ns, IData values) {
		super(ns, values);
	}

	protected NSInterface(Namespace ns, NSName nsName) {
		super(ns, null, nsName, TYPE);
	}

	protected NSInterface(Namespace ns, NSPackage pkg, NSName nsName) {
		super(ns, pkg, nsName, TYPE);
	}

	protected NSInterface(Namespace ns, Values values) {
		super(ns, (IData) values);
	}

	public abstract IData[] getNodeList(NSPackage pkg);

	public abstract NSNode[] getNodes();

	public NSNode[] getNodes(NSPackage pkg, NSType[] filter) {
		// filter ignored by default
		return (getNodes());
	}

	public abstract NSNode[] getNodesByType(int type);

	public abstract NSNode[] getNodesByType(NSType[] types);

	public void setFromData(IData vals) {
		super.setFromData(vals);
	}

	public void setValues(Values vals) {
		super.setValues(vals);
	}

}
