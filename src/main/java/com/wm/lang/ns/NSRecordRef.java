package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.ContentType;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * A field that stands for a document type by name. Field operations are passed on to the target
 * record, which is looked up in the namespace on first use.
 */
public class NSRecordRef extends NSRecord
{
	// targetName is the document type name of the target
	NSName targetName;
	// the node maintained as the target (may not point to an existing node)
	NSRecord target;
	// is the node exists
	boolean targetExists;
	// alwaysDeepClone defines whether a clone of the target is done in any case
	private static boolean alwaysDeepClone = false;
	// instanceDeepClone defines whether a clone of the target is done (set by deepClone)
	private boolean instanceDeepClone = false;

	public static final String KEY_REFERENCE_NAME = "ref_name";
	public static final String KEY_NSR_REFERENCE = "rec_ref";

/**
 * NSRecordRef constructor.
 * @param ns Namespace
 * @param values com.wm.data.IData
 */
private NSRecordRef(Namespace ns, IData values)
{
	super(ns, values);
	// Built from serialized values, so targetExists starts true. It only becomes false when
	// getNSRecord cannot resolve the name.
	targetExists = true;
}
/**
 * NSRecordRef constructor.
 * @param ns Namespace
 * @param values com.wm.util.Values
 */
private NSRecordRef(Namespace ns, Values values)
{
	super(ns, values);
	targetExists = true;
}
/**
 * NSRecordRef constructor.
 * @param ns Namespace
 * @param name java.lang.String
 * @param targetName NSName
 * @param arrayDimension int
 */
NSRecordRef(Namespace ns, String name, NSName targetName, int arrayDimension)
{
	super(ns, NSRecord.TYPE, name, 4, arrayDimension);
	this.target = null;
	this.targetName = targetName;
	this.targetExists = false; // can't know yet
}
/**
 * NSRecordRef constructor.
 * @param ns Namespace
 * @param name java.lang.String
 * @param target NSRecord
 * @param arrayDimension int
 */
public NSRecordRef(Namespace ns, String name, NSRecord target, int arrayDimension)
{
	super(ns, NSRecord.TYPE, name, 4, arrayDimension);
	this.target = target;
	// target must not be null here, since its name is read at once.
	this.targetName = target.getNSName();
	this.targetExists = true;
}
/**
 * addField method comment.
 * @param field com.wm.lang.ns.NSField
 * @return com.wm.lang.ns.NSField
 */
public NSField addField(NSField field)
{
	return getNSRecord().addField(field);
}
/**
 * addField method comment.
 * @param name java.lang.String
 * @param type int
 * @param dim int
 * @return com.wm.lang.ns.NSField
 */
public NSField addField(String name, int type, int dim)
{
	return getNSRecord().addField(name, type, dim);
}
/**
 * addField method comment.
 * @param name java.lang.String
 * @param type int
 * @param dim int
 * @param nsname java.lang.String
 * @return com.wm.lang.ns.NSField
 */
public NSField addField(String name, int type, int dim, String nsname)
{
	return getNSRecord().addField(name, type, dim, nsname);
}
/**
 * NSRecordRef factory.
 * @param ns com.wm.lang.ns.Namespace
 * @param values com.wm.data.IData
 */
public static NSRecordRef createRecordRef(Namespace ns, IData values)
{
	// Returns null rather than throwing when either argument is missing.
	if (ns == null || values == null)
		return null;
	return new NSRecordRef(ns, values);
}
/**
 * NSRecordRef factory.
 * @param ns com.wm.lang.ns.Namespace
 * @param values com.wm.util.Values
 */
public static NSRecordRef createRecordRef(Namespace ns, Values values)
{
	if (ns == null || values == null)
		return null;
	return new NSRecordRef(ns, values);
}
/**
 * Find the field identified by the relative element path in the target record.
 * @param path java.lang.String
 * @return com.wm.lang.ns.NSField
 */
public NSField findFromPath(String path)
{
	return getNSRecord().findFromPath(path);
}
/**
 * Overridden to remove the field nodes from the data.
 */
public IData getAsData()
{
	// Clearing fields first keeps field nodes out of the serialized form, so only the reference
	// name is written under KEY_NSR_REFERENCE. This also drops any fields held directly by this
	// node.
	fields = null;
	IData val = super.getAsData();
	IDataCursor ic = val.getCursor();
	ic.insertAfter(KEY_NSR_REFERENCE, targetName);
	ic.destroy();
	return val;
}
/**
 * Returns the content type of the target node.
 */
public ContentType getContentType()
{
	return getNSRecord().getContentType();
}
/**
 * Returns the event description of the target record.
 * @return EventDescription
 */
public EventDescription getEventDescription()
{
	return getNSRecord().getEventDescription();
}
/**
 * Get field definition by index.
 * @param index int
 * @return com.wm.lang.ns.NSField
 */
public NSField getField(int index)
{
	return getNSRecord().getField(index);
}
/**
 * getField method comment.
 * @param name java.lang.String
 * @param type int
 * @param dim int
 * @return com.wm.lang.ns.NSField
 */
public NSField getField(String name, int type, int dim)
{
	return getNSRecord().getField(name, type, dim);
}
/**
 * Get field definition by name.
 * @param name java.lang.String
 * @return com.wm.lang.ns.NSField
 */
public NSField getFieldByName(String name)
{
	return getNSRecord().getFieldByName(name);
}
/**
 * Get number of fields in this record.
 * @return int
 */
public int getFieldCount()
{
	return getNSRecord().getFieldCount();
}
/**
 * getFieldNodes method comment.
 * @return com.wm.lang.ns.NSField[]
 */
public NSField[] getFieldNodes()
{
	return getNSRecord().getFieldNodes();
}
/**
 * getFields method comment.
 * @return com.wm.lang.ns.NSField[]
 */
public NSField[] getFields()
{
	return getNSRecord().getFields();
}
/**
 * Get field definition by name.
 * @param name java.lang.String
 * @return com.wm.lang.ns.NSField
 */
public NSField[] getFieldsByName(String name)
{
	return getNSRecord().getFieldsByName(name);
}
/**
 * Returns the target record, resolving it from the namespace on first use.
 */
public NSRecord getNSRecord()
{
	// The name is resolved only once. After that, even a placeholder stays cached, so a type added
	// to the namespace later is not picked up.
	if (target == null) {
		Object o = getNamespace().getNode(targetName);
		if (o instanceof NSRecord)
		{
			target = (NSRecord)o;
			targetExists = true;
			// clone the target when deep cloning is requested
			if (alwaysDeepClone || instanceDeepClone)
				target = (NSRecord)target.deepClone();
		}
		else
		{
			// An unresolved name yields an empty placeholder record instead of null, so the
			// delegating methods keep working. A null targetName gives a placeholder with an empty
			// name.
			targetExists = false;
			String name = targetName != null ? targetName.toString() : "";
			target = new NSRecord(getNamespace(), name, 0);
		}
		// The parent link lets a walk up from any target field reach this reference, as
		// NSRecordUtil.isRecordRefAncester does.
		target.setParent(this);
	}
	return target;
}

/**
 *  Returns the values used for reporting.
 */
public Values getReportable()
{
	Values reportableData = getValues();
	// targetName must be set, or this throws a NullPointerException. getFieldNodes resolves the
	// target if it is not resolved yet.
	reportableData.put(KEY_REFERENCE_NAME, targetName.getNodeName().toString());
	reportableData.put("rec_fields", getFieldNodes());
	return reportableData;
}

/**
 * getSchemaTypeName method comment.
 * @return com.wm.util.QName
 */
public QName getSchemaTypeName()
{
	return getNSRecord().getSchemaTypeName();
}
/**
 * Returns String option list for string document elements.
 * @return String[]
 */
public String[] getStringOptions()
{
	return getNSRecord().getStringOptions();
}
/**
 * getTargetName method comment.
 * @return com.wm.lang.ns.NSName
 */
public NSName getTargetName()
{
	return targetName;
}
/**
 * Returns IData option list for object document elements.
 * @return IData[]
 */
public IData[] getValueOptions()
{
	return getNSRecord().getValueOptions();
}
/**
 * Get record content structure in a Values object.
 * @return com.wm.util.Values
 */
public Values getValues()
{
	// As in getAsData, fields are cleared so the values carry only the reference name, which is
	// added next.
	fields = null;
	Object[][] o = {{KEY_NSR_REFERENCE, targetName}};
	return super.getValues().copyFrom(new Values(o));
}
/**
 * Insert field at index.
 * @param field com.wm.lang.ns.NSField
 * @param index int
 * @return com.wm.lang.ns.NSField
 */
public NSField insertFieldAt(NSField field, int index)
{
	return getNSRecord().insertFieldAt(field, index);
}
/**
 * isPublishable method comment.
 * @return boolean
 */
public boolean isPublishable()
{
	return getNSRecord().isPublishable();
}
/**
 * Analyzes the node tree to see if there is a loop.
 */
public boolean isRecursive()
{
	// The check runs on a clone held in a throwaway record, so the addField below does not attach
	// this node to a new parent.
	Object clone = deepClone();
	NSField field = (NSField)clone;
	NSRecord nsr = new NSRecord(ns);
	nsr.addField(field);
	return nsr.isRecursive();
}
/**
 * Merges field definition from document type node into the target record structure.
 * @param fieldPath java.lang.String
 * @param ns com.wm.lang.ns.Namespace
 */
public void mergePath(String fieldPath, Namespace ns)
{
	getNSRecord().mergePath(fieldPath, ns);
}
/**
 * Merges all fields in another record into the target record.
 * @param record com.wm.lang.ns.NSRecord
 */
public void mergeRecord(NSRecord record)
{
	getNSRecord().mergeRecord(record);
}
/**
 * orderField method comment.
 * @param field com.wm.lang.ns.NSField
 * @param index int
 */
public void orderField(NSField field, int index)
{
	getNSRecord().orderField(field, index);
}
/**
 * Remove all fields from this record.
 */
public void removeAllFields()
{
	getNSRecord().removeAllFields();
}
/**
 * Remove the specified structure field.
 * @param field com.wm.lang.ns.NSField
 */
public void removeField(NSField field)
{
	getNSRecord().removeField(field);
}
/**
 * reorderField method comment.
 * @param field com.wm.lang.ns.NSField
 * @param index int
 */
public void reorderField(NSField field, int index)
{
	getNSRecord().reorderField(field, index);
}
/**
 * This defines whether a clone of the target is done in any case.
 * This is a static method, so it affects all record references.
 */
public static void setAlwaysDeepClone(boolean shouldDeepClone)
{
	// Static, so it applies to every reference resolved after the call. Targets that are already
	// resolved are not cloned again.
	alwaysDeepClone = shouldDeepClone;
}
/**
 * This defines whether a clone of the target is done.
 * This is an instance method, so it affects only the record reference.
 */
public void setDeepClone(boolean shouldDeepClone)
{
	instanceDeepClone = shouldDeepClone;
}
/**
 * setFromData method comment.
 * @param val com.wm.data.IData
 */
public void setFromData(IData val)
{
	// The parent state is loaded first and targetName is then set from the reference key. If
	// parsing fails, the error is printed and the previous targetName is kept.
	super.setFromData(val);
	IDataCursor ic = val.getCursor();
	try
	{
		Object o = IDataUtil.get(ic, KEY_NSR_REFERENCE);
		// The reference may arrive as an NSName object or in its string form.
		if (o instanceof NSName)
			targetName = (NSName)o;
		else
			targetName = NSName.create(IDataUtil.getString(ic, KEY_NSR_REFERENCE));
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
	ic.destroy();
	// A reference keeps no field nodes of its own, so anything the parent loaded is discarded.
	fields = null;	
}
/**
 * Does nothing; the schema type name belongs to the target.
 */
public void setSchemaTypeName(QName schemaTypeName)
{
}
/**
 * setTargetName method comment.
 * @param name com.wm.lang.ns.NSName
 */
public void setTargetName(NSName name)
{
	targetName = name;
	target = null;
	targetExists = false; // can't know yet
}
/**
 * setValueOptions method comment.
 * @param val com.wm.data.IData[]
 */
public void setValueOptions(IData[] val)
{
	getNSRecord().setValueOptions(val);
}
/**
 * Set state from values object. The targetName is in the values, and the
 * target itself is not modified.
 * @param val Values
 */
public void setValues(Values val)
{
	super.setValues(val);
	try {
		// If parsing fails, the error is printed and the previous targetName is kept.
		targetName = NSName.create(val.getString(KEY_NSR_REFERENCE));
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	fields = null;
}
/**
 * Returns whether the target record exists.
 */
public boolean targetExists()
{
	return targetExists;
}
/**
 * Convert state to string.
 * @return java.lang.String
 */
public String toString()
{
	return new StringBuffer() 
		.append("ref: name=").append(targetName).toString();
}
/**
 * Does nothing. The event description is always read from the target.
 */
public void transform(EventDescription ed)
{
}
/**
 * validateContent method comment.
 * @param value java.lang.String
 * @param workspace java.lang.Object
 */
public void validateContent(String value, Object workspace)
{
	getNSRecord().validateContent(value, workspace);
}
}
