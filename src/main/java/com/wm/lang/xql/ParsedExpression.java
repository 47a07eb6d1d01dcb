/*
 * Abstract base for parsed query nodes, each of which supplies evaluation, a result type,
 * relativity and XML or query-text rendering.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.xml.WMDocumentException;

import java.io.Serializable;

abstract class ParsedExpression implements Serializable {
	ResultSet emptySet;
	{
		// Each instance allocates its own one-slot result set.
		emptySet = new ResultSet(1);
	}
	// message constants
	final static String MSG_PATH_MISSING = "Path expression missing";
	// tab helpers
	final static String indentation = "                                                                ";
	final static int spacesPerTab = 2;

	abstract void
addToResults(QueryContext cx, ReferenceNode refNode, ResultSet results)
	throws WattEvaluationException, WMDocumentException;

	abstract boolean
getBoolean(QueryContext cx, ReferenceNode refNode)
	throws WattEvaluationException, WMDocumentException;

	abstract int
getResultType();

	ResultSet
getResults(QueryContext cx, ReferenceNode refNode)
	throws WattEvaluationException, WMDocumentException
{
	// The set is borrowed from the context; callers hand it back with cx.putResultSet once they
	// are done with it.
	ResultSet results = cx.getResultSet();
	addToResults(cx, refNode, results);
	return results;
}

	abstract boolean
isRelative();

	static String
tab(int tabDepth)
{
	// Two spaces per level, capped at the whole indentation string; tab(3) returns six spaces.
	int iNumSpaces = tabDepth * spacesPerTab;
	if (iNumSpaces < indentation.length()) {
		return indentation.substring(0, iNumSpaces);
	}
	return indentation;
}

	abstract String
toXmlString(int t);

	abstract String
toXqlString();
}
