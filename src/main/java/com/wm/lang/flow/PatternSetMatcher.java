/*
 * Scores how closely a data pattern set resembles a schema pattern set: the centres must agree in
 * name and type, then one point is added for each neighbour found in order above and below.
 * PatternSource uses it to size its schema pattern, and PatternProcessor uses it to pick the best
 * candidate.
 */
package com.wm.lang.flow;

import com.wm.lang.ns.NSField;

public class PatternSetMatcher {
	/*
	 * This class matches two patterns.
	 */

	public static final int	MATCH_OWNER			= 0;
	public static final int	MATCH_NO				= -1;

	PatternSet	schema;

	public PatternSetMatcher(PatternSet schema) {
		this.schema = schema;
	}

	public int match(PatternSet data) {
		int weight = matchOwner(data);
		if (weight < 0)
			return weight;
		weight += matchPattern(schema.getUNames(), schema.getUTypes(), data.getUNames(), data.getUTypes());
		weight += matchPattern(schema.getLNames(), schema.getLTypes(), data.getLNames(), data.getLTypes());
		return weight;
	}

	public static boolean matchName(String schemaName, String dataName) {
		if (schemaName == null)
			return false;
		else
			return schemaName.equals(dataName);
	}

	// match pattern's center (owner)
	int matchOwner(PatternSet data) {
		if (!matchName(schema.getName(), data.getName()))
			return MATCH_NO;
		if (!matchType(schema.getType(), data.getType()))
			return MATCH_NO;
		return MATCH_OWNER;
	}

	/**
	 * The schema index is never reset, so matches must follow the schema order, and a break leaves
	 * index on the matched slot. For example, schema [a,b,c] against data [b,c] scores 2, and
	 * against [c,b] scores 1. A name match with the wrong type keeps scanning.
	 */
	int matchPattern(String[] sNames, int[] sTypes, String[] dNames, int[] dTypes) {
		int i, len;
		int weight = 0, index = 0;
		String name;
		int type;
		len = dNames.length;
		for (i = 0; i < len; i++) {
			name = dNames[i];
			type = dTypes[i];
			// find his partner in schema set, continuing from the last position
			for (; index < sNames.length; index++)
				if (matchName(sNames[index], name)) {
					if (matchType(sTypes[index], type)) {
						// increase weight per match
						++weight;
						break;
					}
				}
		}
		return weight;
	}

	/**
	 * Object schema fields accept any type, and any two record types count as equal.
	 */
	public static boolean matchType(int schemaType, int dataType) {
		if (schemaType == NSField.FIELD_OBJECT)
			return true;
		else if (schemaType == dataType)
			return true;
		else if (NSField.isRecordType(schemaType) && NSField.isRecordType(dataType))
			return true;
		return false;
	}

}
