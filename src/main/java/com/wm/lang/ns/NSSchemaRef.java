package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.TypeDef;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmElement;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.Enumeration;

	/**
	 * A <b>NSSchemaRef</b> is an object which represents a schema definition and holds a reference to another <b>Schema</b> object which contains the actual definition.
	 */
public class NSSchemaRef extends NSSchema {

	/**
	 * Only this name is persisted. The referenced schema itself is resolved through the namespace
	 * when it is needed.
	 */
	NSName _targetName;

	/**
	 * Cached lookup result. It is cleared and looked up again once the cached schema reports
	 * itself destroyed.
	 */
	NSSchema _target;

	public static final String KEY_NSS_TARGETNAME = "targetName";

	NSSchemaRef(Namespace ns, IData values) {
		super(ns, values);
	}

	NSSchemaRef(Namespace ns, Values values) {
		super(ns, values);
	}

	NSSchemaRef(Namespace ns, String tns, NSName tname) {
		super(ns, tns);
		_targetName = tname;
	}

	/**
	 * Returns true if this schema contains the namespace complex definition.
	 *
	 * @param str the qualified name for the complex type.
	 */
	public boolean containsComplexType(String str) {
		// Every query delegates to the referenced schema. When that schema cannot be resolved,
		// boolean queries give false and all others give null.
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.containsComplexType(str);
		return false;
	}

	/**
	 * Returns true if this schema contains the namespace element definition.
	 *
	 * @param str the qualified name for the element.
	 */
	public boolean containsElement(String str) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.containsElement(str);
		return false;
	}

	/**
	 * Returns true if the schema contains the namespace simple type definition.
	 *
	 * @param str the qualified name for the simple type.
	 */
	public boolean containsSimpleType(String str) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.containsSimpleType(str);
		return false;
	}

	/**
	 * Returns true if this schema contains the namespace type definition.
	 *
	 * @param str the qualified name for the schema definition.
	 */
	public boolean containsType(String str) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.containsType(str);
		return false;
	}

	/**
	 * Return a copy of this schema definition.
	 */
	public Object deepClone() {
		Values values = getValues();
		// The copy is built from the values, which carry only the target name on top of the super
		// class values. The cached target is not copied and is resolved again on first use.
		return new NSSchemaRef(getNamespace(), values);
	}

	/**
	 * Returns an enumeration of all fully qualified <b>WmElement</b> contained in this schema definition.
	 *
	 */
	public Enumeration elements() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.elements();
		return null;
	}

	/**
	 * Returns the <b>Object</b> with the given name from the referenced schema
	 * definition, or null if the referenced schema is not available.
	 * @param key String representation of the possibly qualified name to find.
	 *
	 */
	public Object get(String key) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.get(key);
		return null;
	}

	/**
	 * Persist the schema definition to the IData Document, adding the
	 * "targetName" attribute to the data of the super class.
	 *
	 */
	public IData getAsData() {
		IData idata = super.getAsData();
		IDataCursor cursor = idata.getCursor();
		// targetName is added to the super class data as the NSName object itself. setFromData
		// reads the same key back as a string.
		cursor.insertAfter(KEY_NSS_TARGETNAME, _targetName);
		cursor.destroy();
		return idata;
	}

	/**
	 * Returns an array of all top level attributes contained in this schema definition.
	 *
	 */
	public WmAttribute[] getAttributes() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getAttributes();
		return null;
	}

	/**
	 * Returns a complex definition with a given qualified name from this schema definition.
	 *
	 * @param s the qualified name for the complex type definition.
	 */
	public ComplexType getComplexType(String s) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getComplexType(s);
		return null;
	}

	/**
	 * Returns an element with a given qualified name from this schema definition.
	 *
	 * @param s the qualified name for the element.
	 */
	public WmElement getElement(String s) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getElement(s);
		return null;
	}

	/**
	 * Returns all elements contained in this schema definition.
	 *
	 */
	public WmElement[] getElements() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getElements();
		return null;
	}

	/**
	 * Returns an array of all qualified names for elements contained in this schema definition.
	 *
	 */
	public String[] getNamesOfElements() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getNamesOfElements();
		return null;
	}

	/**
	 * Returns an array for all qualified names for simple types contained in this schema definition.
	 */
	public String[] getNamesOfSimpleTypes() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getNamesOfSimpleTypes();
		return null;
	}

	public QName[] getQNamesOfElements() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getQNamesOfElements();
		return null;
	}

	/**
	 * Return the referenced <b>Schema</b> looked up by its target name in
	 * the namespace; a destroyed cached target is looked up again.
	 *
	 */
	NSSchema getSchema() {
		// A destroyed target is dropped so that the next line looks the name up again instead of
		// delegating to a destroyed schema.
		if (_target != null && _target.isDestroyed())
			_target = null;
		if (_target == null)
			_target = (NSSchema) getNamespace().getNode(_targetName);
		return _target;
	}

	/**
	 * Return a fully qualified simpleType from this definition
	 *
	 * @param name the name of the simple type to retrieve.
	 *
	 */
	public SimpleType getSimpleType(String name) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getSimpleType(name);
		return null;
	}

	/**
	 * Returns the target namespace name.
	 */
	public String getTargetNamespace() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getTargetNamespace();
		return null;
	}

	/**
	 * Return a fully qualified type from this definition.
	 *
	 * @param name the name of the type to be retrieved.
	 */
	public ContentType getType(String name) {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getType(name);
		return null;
	}

	/**
	 * Return an array of all simple or complex types contained in this schema.
	 *
	 */
	public TypeDef[] getTypes() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.getTypes();
		return null;
	}

	public Values getValues() {
		Object values[][] = {{KEY_NSS_TARGETNAME, _targetName }};
		// targetName is added to the super class values under the key that setValues reads back.
		return super.getValues().copyFrom(new Values(values));
	}

	/**
	 * Do nothing.
	 */
	public ContentType put(ContentType type)
		throws TNSException {
		// A reference holds no definitions of its own. Edits return null and leave the referenced
		// schema untouched.
		return null;
	}

	/**
	 * Do nothing
	 */
	public WmElement put(WmElement e)
		throws TNSException {
		return null;
	}

	/**
	 * Do nothing
	 */
	public WmElement removeElement(String s) {
		return null;
	}

	/**
	 * Do nothing
	 */
	public ContentType removeType(String name) {
		return null;
	}

	/**
	 * Assemble a schema from a persisted IData Document.
	 *
	 */
	public void setFromData(IData idata) {
		super.setFromData(idata);
		IDataCursor cursor = idata.getCursor();
		// The literal is the same key as KEY_NSS_TARGETNAME, so data written by getAsData is read
		// back here.
		_targetName = NSName.create(IDataUtil.getString(cursor, "targetName"));
		cursor.destroy();
	}

/**
 * Not Implemented.
 *
 */
public void setTargetNamespace(String name) throws TNSException {
}

	public void setValues(Values values) {
		super.setValues(values);
		_targetName = NSName.create(values.getString(KEY_NSS_TARGETNAME));
	}

	/**
	 * Render this object as a String.
	 *
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append("targetName" + " = " + _targetName + '\n');
		return buf.toString();
	}

	/**
	 * Returns a enumeration of all fully qualified type contained in this schema definition.
	 *
	 */
	public Enumeration types() {
		NSSchema ischema = getSchema();
		if (ischema != null)
			return ischema.types();
		return null;
	}

	/**
	 * @param ele ElementNode
	 * @param masq Object
	 * @return boolean
	 */
	public boolean validate(ElementNode ele, Object masq) {
		// Validation fails whenever the referenced schema cannot be resolved.
		NSSchema schema = getSchema();
		if (schema != null)
			return schema.validate(ele, masq);
		return false;
	}
}
