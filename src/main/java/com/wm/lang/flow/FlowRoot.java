/*
 * Top-level sequence of a flow tree that adds a format version, a cleanup flag, a persistable flag
 * and editor layout numbers (start and end coordinates, zoom) to what FlowSequence keeps.
 * createRoot builds an instance and loads it from IData or Values. getAsData and getValues write
 * the settings back, dropping exit-on and leaving out layout fields that hold their defaults (0,
 * or 100 for zoom), which the loaders restore on read. The class also resolves slash-separated
 * index paths to nodes, creates a SignatureState on first request, and runs namespace
 * initialisation once, guarded by a double check of a volatile flag.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.sig.SignatureState;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.StringTokenizer;

/**
 * Root node in a Tree structure.
 * Extension of FlowSequence.  FlowRoot adds the following
 * properties:
 *<DL>
 *<DT>VERSION</DT>
 *<DD>	String default "3.0".</DD>
 *<DT>CLEANUP</DT>
 *<DD>	Boolean default "true".</DD>
 *</DL>
 */

public class FlowRoot extends FlowSequence {
	// XML elements
	public static final String KEY_ROOT_VERSION = "version";
	public static final String KEY_ROOT_CLEANUP = "cleanup";
	/**
	 * Default for version, kept when loaded data has no version key.
	 */
	public static final String FLOW_VERSION = "3.0";
	public static final String KEY_ROOT_PERSISTABLE = "persistable";
	// Metadata for GUI positioning
	public static final String KEY_ELEMENT_STARTX = "start-x";
	public static final String KEY_ELEMENT_STARTY = "start-y";
	public static final String KEY_ELEMENT_ENDX = "end-x";
	public static final String KEY_ELEMENT_ENDY = "end-y";
	public static final String KEY_ELEMENT_ZOOM = "zoom";
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private int zoom;
	private boolean persistable;
	String version = FLOW_VERSION;
	/**
	 * Set to true by both loaders when the cleanup key is absent.
	 */
	boolean cleanup;
	/**
	 * Volatile so that the unsynchronised first check in init(Namespace) sees a value written by
	 * another thread.
	 */
	volatile boolean isInitialized;
	String name;
	SignatureState sigState;
	FlowElement currentElement;
	/**
	 * Monitor for init(Namespace); new Integer always creates a distinct object, so each root
	 * locks only itself.
	 */
	Integer lock = new Integer(0);

public FlowRoot(IData val) {
	super(val);
	type = "ROOT";
}

public FlowRoot(Values val) {
	super(val);
	type = "ROOT";
}

/**
 * Returns null for null input; otherwise the constructed root is also loaded through setFromData.
 */
public static FlowRoot createRoot(IData val) {
	if (val == null)
		return null;
	FlowRoot x = new FlowRoot(val);
	x.setFromData(val);
	return x;
}

public static FlowRoot createRoot(Values val) {
	if (val == null)
		return null;
	FlowRoot x = new FlowRoot(val);
	x.setValues(val);
	return x;
}

public IData getAsData() {
	IData val = super.getAsData();
	IDataCursor ic = val.getCursor();
	
	// exit-on from FlowSequence is removed because the root does not keep it, matching getValues.
	if (ic.first(KEY_SEQUENCE_EXITON))
		ic.delete();
	IDataUtil.put(ic, KEY_ROOT_VERSION, version);
	IDataUtil.put(ic, KEY_ROOT_CLEANUP, String.valueOf(cleanup));
	// Layout values at their defaults are omitted; setFromData reads a missing start, end or zoom
	// key back as 0 or 100, so round trips preserve them.
	if (startX != 0)
		IDataUtil.put(ic, KEY_ELEMENT_STARTX, String.valueOf(startX));
	if (startY != 0)
		IDataUtil.put(ic, KEY_ELEMENT_STARTY, String.valueOf(startY));
	if (endX != 0)
		IDataUtil.put(ic, KEY_ELEMENT_ENDX, String.valueOf(endX));
	if (endY != 0)
		IDataUtil.put(ic, KEY_ELEMENT_ENDY, String.valueOf(endY));
	if (zoom != 100)
		IDataUtil.put(ic, KEY_ELEMENT_ZOOM, String.valueOf(zoom));
	if (persistable)
		IDataUtil.put(ic, KEY_ROOT_PERSISTABLE, "true");
	ic.destroy();
	return val;
}                                                      

public int getEndX() {
	return endX;
}

public int getEndY() {
	return endY;
}

public String getNSName() {
	return name;
}

/**
 * Each slash-separated token is a child index taken from the previous node. For example, "2/0" is
 * child 0 of the root's child 2. A null path gives null, an empty path gives this root, and a
 * non-numeric token throws NumberFormatException.
 */
public FlowElement getNode(String path) {
	if (path == null)
		return null;
	// format is slash separated list of local indices.
	FlowElement next = this;
	StringTokenizer st = new StringTokenizer(path, "/");
	while (st.hasMoreElements()) {
		int node = Integer.parseInt(st.nextToken());
		next = next.getNodeAt(node);
	}
	return next;
}

public NSRecord getProperties() {
	NSRecord prop = super.getProperties();
	prop.addField(new NSField(null, KEY_ROOT_VERSION, NSField.FIELD_STRING, NSField.DIM_SCALAR));
	prop.addField(new NSField(null, KEY_ROOT_CLEANUP, NSField.FIELD_STRING, NSField.DIM_SCALAR));
	return prop;
}

public FlowElement getSelectedElement() {
	return currentElement;
}

/**
 * Created on the first call and reused afterwards, so the ns and sig given on later calls have no
 * effect.
 */
public SignatureState getSignatureState(Namespace ns, NSSignature sig) {
	if (sigState == null) {
		sigState = new SignatureState(this, ns, sig);
	}
	return sigState;
}

public int getStartX() {
	return startX;
}

public int getStartY() {
	return startY;
}

public Values getStateValues() {
	// The root adds no runtime fields of its own, so its state is the sequence state plus its
	// configuration.
	return super.getStateValues().copyFrom(getValues());
}

/**
 * Returns root node metadata
 * @return root node metadata
 */
public Values getValues() {
	Values v = super.getValues();
	v.remove(KEY_SEQUENCE_EXITON);	// exit-on is not kept for the root
	Object[][] o = {
		{ KEY_ROOT_VERSION, version },
		{ KEY_ROOT_CLEANUP, String.valueOf(cleanup) },
		{ KEY_ELEMENT_STARTX, startX != 0 ? String.valueOf(startX) : null },
		{ KEY_ELEMENT_STARTY, startY != 0 ? String.valueOf(startY) : null },
		{ KEY_ELEMENT_ENDX, endX != 0 ? String.valueOf(endX) : null },
		{ KEY_ELEMENT_ENDY, endY != 0 ? String.valueOf(endY) : null },
		{ KEY_ELEMENT_ZOOM, zoom != 100 ? String.valueOf(zoom) : null },
		{ KEY_ROOT_PERSISTABLE, persistable ? "true" : null },
	};
	return v.copyFrom(new Values(o));
}

public int getZoom() {
	return zoom;
}

public void init(FlowState state) {
	// Unlike FlowSequence.init, the pipeline object itself is kept here, without passing it
	// through IDataUtil.clone.
	save_pipeline = state.getPipeline();
	start = true;
}

public void init(Namespace ns) {
	// Fast path without locking once initialisation has finished.
	if (isInitialized)
		return;	
	synchronized(lock) {
		// In case we were waiting to enter while
		// another thread was already initializing...
		if (isInitialized)
			return;	
		super.init(ns);
		// Set only after super.init returns, so a concurrent caller waits on the lock until
		// initialisation is complete.
		isInitialized = true;
	}
}

public void invoke(FlowState state) {
	super.invoke(state);
}

public boolean isPersistable() {
	return persistable;
}

public void setEndX(int newEX) {
	endX = newEX;
}

public void setEndY(int newEY) {
	endY = newEY;
}

/**
 * Sets up this node based on parameter values from an IData.
 * @param val the data
 */
public void setFromData(IData val) {
	// super is called before the null check; FlowSequence.setFromData returns early on null.
	super.setFromData(val);
	if (val == null)
		return;
	IDataCursor ic = val.getCursor();
	try {
		if (ic.first(KEY_ROOT_VERSION))
			version = IDataUtil.getString(ic, KEY_ROOT_VERSION);
		// Boolean.valueOf is true only for "true" in any letter case; any other text gives false,
		// and a missing key gives true.
		cleanup = ic.first(KEY_ROOT_CLEANUP) ? Boolean.valueOf(IDataUtil.getString(ic, KEY_ROOT_CLEANUP)).booleanValue() : true;
		startX = IDataUtil.getInt(ic, KEY_ELEMENT_STARTX, 0);
		startY = IDataUtil.getInt(ic, KEY_ELEMENT_STARTY, 0);
		endX = IDataUtil.getInt(ic, KEY_ELEMENT_ENDX, 0);
		endY = IDataUtil.getInt(ic, KEY_ELEMENT_ENDY, 0);
		zoom = IDataUtil.getInt(ic, KEY_ELEMENT_ZOOM, 100);
		// persistable changes only when the key is present, unlike setValues, which always assigns
		// it.
		if (ic.first(KEY_ROOT_PERSISTABLE))
			persistable = IDataUtil.getBoolean(ic);
	} catch(Exception e) {
		e.printStackTrace();
	}
	ic.destroy();
}

public void setNSName(String name) {
	this.name = name;
}

public void setPersistable(boolean flag) {
	persistable = flag;
}

public void setSelectedElement(FlowElement element) {
	currentElement = element;
}

public void setStartX(int newSX) {
	startX = newSX;
}

public void setStartY(int newSY) {
	startY = newSY;
}

public void setStateValues(Values val) {
	super.setStateValues(val);
	setValues(val);
}

/**
 * Sets root node metadata
 * @param val the root node metadata
 */
public void setValues(Values val) {
	// super is called before the null check; FlowSequence.setValues returns early on null.
	super.setValues(val);

	if (val == null)
		return;

	try {
		if (val.containsKey(KEY_ROOT_VERSION))
			version = val.getString(KEY_ROOT_VERSION);
		cleanup = val.containsKey(KEY_ROOT_CLEANUP) ? Boolean.valueOf(val.getString(KEY_ROOT_CLEANUP)).booleanValue() : true;
		startX = val.getInt(KEY_ELEMENT_STARTX, 0);
		startY = val.getInt(KEY_ELEMENT_STARTY, 0);
		endX = val.getInt(KEY_ELEMENT_ENDX, 0);
		endY = val.getInt(KEY_ELEMENT_ENDY, 0);
		zoom = val.getInt(KEY_ELEMENT_ZOOM, 100);
		persistable = val.getBoolean(KEY_ROOT_PERSISTABLE);
	} catch(Exception e) {
		e.printStackTrace();
	}
}

public void setZoom(int newZoom) {
	zoom = newZoom;
}

}
