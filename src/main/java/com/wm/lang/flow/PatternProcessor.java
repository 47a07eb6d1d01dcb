/*
 * Locates which entry of an IData corresponds to a field of a record definition by comparing the
 * entries around each same-named candidate with the field's neighbours in the record. The
 * constructor builds a PatternSource and, when it yields a schema pattern, a PatternSetMatcher;
 * find then scores each candidate and returns the winner's index.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.WmPathItem;

import java.util.Vector;

public class PatternProcessor {

	PatternSource	source;
	PatternSetMatcher	matcher;

	public PatternProcessor(NSRecord record, WmPathItem pathItem) {
		if (record == null || pathItem == null)
			return;
		else
			source = new PatternSource(record, pathItem);

		if (source.getSchemaPattern() != null)
			matcher = new PatternSetMatcher(source.getSchemaPattern());
	}

	public int find(IData parent) {
		if (source == null || matcher == null)
			return -1;
		// The strict comparison keeps the first candidate on ties; -1 comes back when nothing
		// scores above MATCH_NO or when the processor has no matcher.
		int winScore = PatternSetMatcher.MATCH_NO;
		int winIndex = -1; 
		System.out.println("Schema Set: "+matcher.schema.toString());
		IDataCursor cursor = parent.getCursor();
		Vector keys = new Vector();
		Vector values = new Vector();
		while (cursor.next()) {
			keys.addElement(cursor.getKey());			
			values.addElement(cursor.getValue());
		}
		
		if (keys.size() == 0)
			return -1;
		String[] keyList = new String[keys.size()];
		Object[] valueList = new Object[values.size()];
		keys.copyInto(keyList);
		values.copyInto(valueList);
		PatternSet[] dataSet = source.getDataPatternSets(keyList,valueList);
		if (dataSet == null)
			return -1;
		else {
			for (int i=0; i < dataSet.length; i++) {
				System.out.println("Data Set: "+ dataSet[i].toString());
				int score = matcher.match(dataSet[i]);
				if (score > winScore) {
					winScore = score;
					winIndex = i;
				}
			}
			if (winScore > PatternSetMatcher.MATCH_NO)
				return dataSet[winIndex].getPosition();
			else
				return -1;
		}
	}
}
