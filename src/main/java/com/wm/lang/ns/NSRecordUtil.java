package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.util.List;
import com.wm.util.Table;
import com.wm.util.coder.IDataCodable;

/**
 * This class contains static utilities for the NSRecord class.
 */
public class NSRecordUtil
{

/**
 *  Deep cloning is necessary in order to copy all nodes in a record tree.
 *  However, when a document references itself (directly or indirectly through another node),
 *    a recursive cloning would never end.
 *  In order to avoid this situation, a reference is no longer cloned once its name
 *    occurs this number of times in the stack.
 */
private static final int RECURSIVE_COUNT = 2;

/**
 * Checks whether the reference name occurs fewer than RECURSIVE_COUNT
 * times in the stack.
 *
 * @param stack List
 * @param target NSName
 * @return boolean
 */
private static boolean checkRecursive(List stack, NSName target)
{
	// Only entries identical to target are counted. With RECURSIVE_COUNT = 2, the first and second
	// occurrences of a name on the path pass and the third fails, so a self-referencing type is
	// expanded at most twice along one path.
	if (!stack.contains(target))
		return true;
	int repeat = 0;
	int size = stack.size();
	for (int i = 0; i < size; i++)
		if (stack.elementAt(i) == target)
			repeat++;
	return repeat < RECURSIVE_COUNT;
}

/**
 * Creates and returns an NSField.
 *
 * @param name String
 * @param type int
 * @param dim int
 * @param ns Namespace
 * @param nsname String
 * @return NSField
 */
public static NSField createField(String name, int type, int dim, Namespace ns, String nsname)
{
    // Type codes: 1 is a string field, 2 a record, 3 an object field and 4 a record reference. Any
    // other code gives null.
    NSField field = null;
	switch (type) {
	case NSField.FIELD_STRING:
		field = new NSField(ns, NSNode.NODE_UNKNOWN_TYPE, name, NSField.FIELD_STRING, dim);
		break;
	case NSField.FIELD_RECORDREF:
		// The break sits inside the if. Without a namespace or type name, control falls through to
		// case 2 and a plain record is built.
		if (ns != null && nsname != null)
		{
			// A node that is not an NSRecord throws a ClassCastException here.
			NSRecord src = (NSRecord)ns.getNode(NSName.create(nsname));
			if (src != null) {
				// The reference receives its own copy, so it shares no nodes with the document
				// type in the namespace.
				NSRecord target = (NSRecord)src.deepClone();
				field = new NSRecordRef(ns, name, target, dim);
			}
			else
				// we keep the reference to the type, but don't
				// define its content...
				field = new NSRecordRef(ns, name, NSName.create(nsname), dim);
			break;
		}
		// without a namespace or type name, a plain record is created
	case NSField.FIELD_RECORD:
		field = new NSRecord(ns);
		field.setName(name);
		field.setDimensions(dim);
		break;
	case NSField.FIELD_OBJECT:
		field = new NSField(ns, NSNode.NODE_UNKNOWN_TYPE, name, NSField.FIELD_OBJECT, dim);
		break;
	default:
		field = null;
		break;
    }
    return field;
}
/**
 * Create a field definition based on a sample object.
 * The class of the object may be one of the Java IS types :
 * String, String[], String[][], IData, IData[], Table
 */
public static NSField createFromSample(Namespace ns, Object o, String name)
{
	if (o == null)
		return null;
	// Wrappers are turned into IData or IData[] before typing. Objects that are already IData or
	// IData[] are left as they are, even if they also implement the codable or portable
	// interfaces.
	if (o instanceof Table)
		o = ((Table)o).getItems();
	else
	if (!(o instanceof IData) && o instanceof IDataCodable)
		o = ((IDataCodable)o).getIData();
	else
	if (!(o instanceof IData[]) && o instanceof IDataCodable[])
	{
		IDataCodable[] idca = (IDataCodable[])o;
		IData[] ida = new IData[idca.length];
		for (int i = 0; i < idca.length; i++)
			ida[i] = idca[i].getIData();
		o = ida;
	}
	else
	if (!(o instanceof IData) && o instanceof IDataPortable)
		o = ((IDataPortable)o).getAsData();
	else
	if (!(o instanceof IData[]) && o instanceof IDataPortable[])
	{
		IDataPortable[] idca = (IDataPortable[])o;
		IData[] ida = new IData[idca.length];
		for (int i = 0; i < idca.length; i++)
			ida[i] = idca[i].getAsData();
		o = ida;
	}
	int type = typeFromSample(o);
	int dim = dimFromSample(o);
	// A record list is typed from its first element only. An empty array gives a record with no
	// fields.
	if (type == NSField.FIELD_RECORD)
	{
		NSRecord record = new NSRecord(ns, name, dim);
		IData values = null;
		if (dim == NSField.DIM_ARRAY)
		{
			if (((IData[])o).length == 0)
				return record;
			values = ((IData[])o)[0];
		}
		else
			values = (IData)o;
		IDataCursor cursor = values.getCursor();
		NSField field = null;
		while (cursor.next())
		{
			// Nested fields are built through the overload without a namespace.
			field = NSRecordUtil.createFromSample(cursor.getValue(), cursor.getKey());
			if (field != null)
				record.addField(field);
		}
		cursor.destroy();
		return record;
	}
	else
		return new NSField(null, NSNode.NODE_UNKNOWN_TYPE, name, type, dim);
}
/**
 * Create a field definition based on a sample object.
 * The class of the object may be one of the Java IS types :
 * String, String[], String[][], IData, IData[], Table
 */
public static NSField createFromSample(Object value)
{
	return createFromSample(null, value, null);
}
/**
 * Create a field definition based on a sample object.
 * The class of the object may be one of the Java IS types :
 * String, String[], String[][], IData, IData[], Table
 */
public static NSField createFromSample(Object o, String name)
{
	return createFromSample(null, o, name);
}
/**
 * deepClone method comment.
 * @return com.wm.lang.ns.NSRecord
 * @param the record to clone
 */
public static NSRecord deepClone(NSRecord record)
{
	// Each top-level call starts with an empty name stack.
	List stack = new List();
	return deepClone(record, stack, false);
}
/**
 * deepClone method comment.
 * @param the record to clone
 * @param the current stack of record names
 * @param true to fully clone the fields, 
 * false to fast clone them
 */
private static NSRecord deepClone(NSRecord record, List stack, boolean cloneContentType)
{
	if (record == null)
		return null;
	if (record instanceof NSRecordRef)
	{
		NSRecordRef ref = (NSRecordRef)record;
		NSRecordRef clone = (NSRecordRef)ref.clone();
		NSName name = ref.getTargetName();
		// Once the limit is reached, the clone's target is left as ref.clone() set it and is not
		// copied further.
		if (checkRecursive(stack, name))
		{
			stack.addElement(name);
			// ref.target is read directly, not through getNSRecord, so an unresolved target stays
			// null and is resolved later.
			clone.target = deepClone(ref.target, stack, cloneContentType);
			if (clone.target != null)
				clone.target.setParent(clone);
			// The name is popped on return, so the stack holds only the current path and sibling
			// references are not counted against each other.
			stack.removeElement(name);
		}
		// A deep-cloned reference also clones its target if it resolves it later, instead of
		// sharing the namespace node.
		clone.setDeepClone(true);
		return clone;
	}
	else
	{
		NSRecord clone = (NSRecord)record.clone();
		int count = record.getFieldCount();
		if (count == 0)
			return clone;
		// The fields of the shallow clone are replaced with copies, one per original field, in the
		// same order.
		clone.removeAllFields();
		for (int i = 0; i < count; i++) {
			NSField field = record.getField(i);
			if (field instanceof NSRecord)
				field = deepClone((NSRecord)field, stack, cloneContentType);
			else {
				if (cloneContentType)
					field = (NSField)field.clone();
				else
					field = (NSField)field.fastClone();
			}
			clone.addField(field);
		}
		return clone;
	}
}
/**
 * deepClone method comment.
 * @param the record to clone
 * @param true to fully clone the fields, 
 * false to fast clone them
 */
public static NSRecord deepClone(NSRecord record, boolean cloneContentType)
{
	List stack = new List();
	return deepClone(record, stack, cloneContentType);
}
/**
 * Get the dimensions of some type of data.
 */
public static int dimFromSample(Object o)
{
	if (o instanceof Object[][])
		return NSField.DIM_TABLE;
	else
	if (o instanceof Object[] || o instanceof Table)
		return NSField.DIM_ARRAY;
	else
		return NSField.DIM_SCALAR;
}
/**
 * fastDeepClone method comment.
 * @return com.wm.lang.ns.NSRecord
 * @param the record to clone
 */
public static NSRecord fastDeepClone(NSRecord record)
{
	// Unlike deepClone, this keeps no name stack and always copies plain fields with clone(). It
	// only follows targets that are already resolved.
	if (record == null)
		return null;
	if (record instanceof NSRecordRef)
	{
		NSRecordRef ref = (NSRecordRef)record;
		NSRecordRef clone = (NSRecordRef)ref.clone();
		clone.target = fastDeepClone(clone.target);
		if (clone.target != null)
			clone.target.setParent(clone);
		clone.setDeepClone(true);
		return clone;
	}
	else
	{
		NSRecord clone = (NSRecord)record.clone();
		int count = record.getFieldCount();
		if (count == 0)
			return clone;
		clone.removeAllFields();
		for (int i = 0; i < count; i++) {
			NSField field = record.getField(i);
			if (field instanceof NSRecord)
				field = fastDeepClone((NSRecord)field);
			else
				field = (NSField)field.clone();
			clone.addField(field);
		}
		return clone;
	}
}
/**
 * Returns true if a field node belongs to a reference through any parent.
 */
public static boolean isRecordRefAncester(NSField field)
{
	if (field == null)
		return false;
	// Relies on the parent links set by getNSRecord and deepClone for reference targets.
	NSRecord parent = field.getParentRecord();
	while (parent != null)
	{
		if (parent instanceof NSRecordRef)
			return true;
		parent = parent.getParentRecord();
	}
	return false;
}
/**
 * merge method comment.
 * @param record com.wm.lang.ns.NSRecord
 * @param parent com.wm.lang.ns.NSRecord
 */
public static void merge(NSRecord record, NSRecord parent)
{
	merge(record, parent, true);
}
/**
 * merge method comment.
 * parent is physically modified with merged fields
 */
public static void merge(NSRecord record, NSRecord parent, boolean overwrite)
{
	// With overwrite, each parent field that shares a name with a record field is replaced in
	// place. Without it, matching records of equal type and dimension are merged recursively, and
	// mismatches are added alongside. Unmatched record fields are appended. Example: parent [a, b]
	// with record [b, c] and overwrite gives [a, b', c].
	if (parent == null || record == null)
		return;
	if (record.getFieldCount() < 1)
		return;
	// Matched fields are struck from this clone, so only the unmatched ones remain to be appended
	// at the end.
	NSRecord clone = (NSRecord)record.clone();
	// The array is a snapshot taken before any change, so index i keeps each replacement at the
	// position of the field it replaces.
	NSField[] fields = parent.getFieldNodes();
	for (int i = 0; i < fields.length; i++)
	{
		NSField find = clone.getFieldByName(fields[i].getName());
		if (find != null)
		{
			if (overwrite)
			{
				parent.removeField(fields[i]);
				parent.insertFieldAt(find, i);
			}
			else
			{
				if (find.getType() == fields[i].getType() && find.getDimensions() == fields[i].getDimensions())
				{
					// this cannot apply to a reference, if we want to keep its name...
					if (!(fields[i] instanceof NSRecordRef) && fields[i] instanceof NSRecord)
						merge((NSRecord)find, (NSRecord)fields[i], overwrite);
				}
				else
					parent.addField(find);
			}
			clone.removeField(find);
		}
	}
	if (clone.getFieldCount() < 1)
		return;
	fields = clone.getFieldNodes();
	for (int i = 0; i < fields.length; i++)
		parent.addField(fields[i]);
}
/**
 * mergeField method comment.
 * same as below with possible recursive level = record
 */
public static void mergeField(NSField field, NSRecord record)
{
	mergeField(field, record, record);
}
/**
 * mergeField method comment.
 * fields are added to the record only if they are not already inside
 */
public static void mergeField(NSField field, NSRecord record, NSRecord possibleRecursiveRecord)
{
	// A match needs equal name, type and dimensions. Otherwise the field is added.
	NSField find = record.getField(field.getName(), field.getType(), field.getDimensions());
	if (find == null)
		record.addField(field);
	else
	{
		// this cannot apply to a reference, if we want to keep its name...
		if (find instanceof NSRecordRef)
			return;
		if (find instanceof NSRecord && field instanceof NSRecord)
		{
			NSRecord subRecord = null;
			if (field instanceof NSRecordRef)
				subRecord = ((NSRecordRef)field).getNSRecord();
			else
				subRecord = (NSRecord)field;
			// check if the (indirect) referenced record is not the target node
			if (subRecord.isIdenticalTo(possibleRecursiveRecord))
				return;
			// For a reference, getFieldNodes returns the fields of its target.
			NSField[] fields = ((NSRecord)field).getFieldNodes();
			if (fields == null)
				return;
			for (int i = 0; i < fields.length; i++) 
				mergeField(fields[i], (NSRecord)find, possibleRecursiveRecord);
		}
	}
}
/**
 * mergeRecord method comment.
 * @param record com.wm.lang.ns.NSRecord
 * record fields are added to the parent only if they are not already inside
 */
public static void mergeRecord(NSRecord record, NSRecord parent)
{
	if (parent == null || record == null)
		return;
	NSField[] fields = record.getFieldNodes();
	if (fields == null || fields.length == 0)
		return;
	for (int i = 0; i < fields.length; i++) 
		mergeField(fields[i], parent, parent);
}
/**
 * set the transformation event description (cannot be deep-transformed here...)
 */
public static void transform(NSRecord record, EventDescription ed)
{
	// Only the top record is set. Nested fields keep their own event descriptions.
	record.eventDescription = ed;
}
/**
 * Get the type of some data.
 */
public static int typeFromSample(Object o)
{
	// Strings up to two dimensions give 1, document-like values give 2, and anything else, null
	// included, gives 3.
	if (o instanceof String
		 || o instanceof String[]
		 || o instanceof String[][])
		return NSField.FIELD_STRING;
	else
	if (o instanceof IData
	 		 || o instanceof IData[]
	 		 || o instanceof IDataCodable
	 		 || o instanceof IDataCodable[]
	 		 || o instanceof IDataPortable
	 		 || o instanceof IDataPortable[])
		return NSField.FIELD_RECORD;
	else
		return NSField.FIELD_OBJECT;
}
}
