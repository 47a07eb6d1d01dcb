/*
 * Builds pattern sets that describe a field by the names and types of its neighbours, both for a
 * record definition (the schema) and for the key/value entries of runtime data. init records the
 * field's position by identity and copies every field's name and type, and getPattern cuts a
 * window around a position. getSchemaPattern widens that window until the field's pattern stands
 * apart from same-named siblings. getDataPatternSets then cuts windows of the same size around
 * each matching data key.
 */
package com.wm.lang.flow;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathItem;

import java.util.Vector;

public class PatternSource {
	/*
	 * This class take a center field, with its container and position(index) to
	 * build an pattern set.
	 */
	static final int	SIZE_MIN	= 3;

	NSField[]			fields;
	NSField			field;

	int				position;
	String[]		fieldNames;
	int[]			fieldTypes;

	PatternSet		schemaPattern;		// cache
	

	public PatternSource(NSRecord record, WmPathItem pathItem) {
		NSField[] fields = record.getFieldNodes();
		NSField field = NSRecordWmPathProcessor.get(record, pathItem);
		init(fields, field);
	}

	PatternSource(NSField[] fields, NSField field) {
		init(fields, field);
	}

	/**
	 * Returns null for empty or unequal inputs, a missing schema pattern, or no key matching the
	 * field in both name and type; value types come from MapUtil.getType.
	 */
	public PatternSet[] getDataPatternSets(String[] keys, Object[] values) {
		if (keys == null || keys.length == 0)
			return null;
		if (values == null || values.length == 0)
			return null;
		if (keys.length != values.length)
			return null;
		if (getSchemaPattern() == null)
			return null;
		int size = getSchemaPattern().getSize();
		String name = field.getName();
		int type = field.getType();
		if (name == null)
			return null;
		int[] dTypes = new int[values.length];
		for (int i=0; i < values.length; i++) {
			dTypes[i] = MapUtil.getType(values[i]);
		}		
		Vector patterns = new Vector(); 
		for (int i = 0; i < keys.length; i++) {		
			int dataType = MapUtil.getType(values[i]);
			if (PatternSetMatcher.matchName(name, keys[i]))
				if (PatternSetMatcher.matchType(type, dataType))
					patterns.addElement(getPattern(keys,dTypes,i,size));
		}
		PatternSet[] result = null;
		if(patterns.size() != 0) {
			 result = new PatternSet[patterns.size()];
			 patterns.copyInto(result);
		} 
		return result;
	}

	PatternSet getPattern(int size) {
		if (field == null || fields == null || position < 0)
			return null;
		else
			return getPattern(fieldNames, fieldTypes, position, size);
	}

	/**
	 * Takes up to size/2 neighbours above, closest first, and size minus that count plus one
	 * below, each clipped at the array edges. For example, size 3 at position 5 of 10 names gives
	 * names[4] above and names[6..8] below, while at position 0 all four come from below.
	 */
	PatternSet getPattern(String[] names, int[] types, int pos, int size) {
		if (names == null || types == null)
			return null;
		String[] uNames, lNames;
		int[] uTypes, lTypes;
		int i, len;
		len = size / 2;
		len = (pos < len) ? pos : len;
		uNames = new String[len];
		uTypes = new int[len];
		for (i = 0; i < len; i++) {
			uNames[i] = names[pos - i - 1];
			uTypes[i] = types[pos - i - 1];
		}
		len = size - len + 1;
		len = ((pos + len) >= names.length) ? (names.length - pos - 1) : len;
		lNames = new String[len];
		lTypes = new int[len];
		for (i = 0; i < len; i++) {
			lNames[i] = names[pos + i + 1];
			lTypes[i] = types[pos + i + 1];
		}
		return new PatternSet(names[pos], types[pos], uNames, uTypes, lNames, lTypes, pos);
	}

	/**
	 * Starts from a window of 3 and, while any same-named sibling field scores exactly size
	 * against it, widens the window by one, stopping at fields.length-1. The result is cached,
	 * except when the first window already covers the other fields.
	 */
	public PatternSet getSchemaPattern() {
		if (schemaPattern != null)
			return schemaPattern;
		if (fields == null || field == null)
			return null;
		int size = SIZE_MIN; // default size
		PatternSet set = getPattern(size);
		if (fields.length-1 <= set.getSize())
			return set;
		Vector creators = new Vector();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			if (name != null && name.equals(field.getName())) {
				if (fields[i] != field)
					creators.addElement(new PatternSource(fields, fields[i]));
			}
		}
		int len = creators.size();
		boolean found;
		do {
			PatternSetMatcher matcher = new PatternSetMatcher(set);
			found = false;
			for (int i = 0; i < len; i++) {
				PatternSource source = (PatternSource) creators.elementAt(i);
				PatternSet pattern = source.getPattern(size);
				int weight = matcher.match(pattern);
				if (weight == size) {
					size += 1;
					set = getPattern(size);
					found = true;
					break;
				}
			}
		} while (found && size < fields.length-1);
		schemaPattern = set;
		return schemaPattern;
	}

	void init(NSField[] fields, NSField field) {
		this.fields = fields;
		this.field = field;
		position = -1;
		if (field == null || fields == null)
			return;
		// find position
		for (int i = 0; i < fields.length; i++) {
			if (field == fields[i]) {
				position = i;
				break;
			}
		}
		// collect field names and types
		fieldNames = new String[fields.length];
		fieldTypes = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			fieldNames[i] = fields[i].getName();
			fieldTypes[i] = fields[i].getType();
		}
	}
}
