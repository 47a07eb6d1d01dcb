/*
 * Describes one named region of a document tree by a start query and an end query, each with a
 * query type and a flag saying whether its boundary node belongs to the region. bindRegion
 * evaluates both queries against the held node and asks that node's document for the region
 * between the two matches. The definition converts to and from Values, with the two flags stored
 * as "true"/"false" strings; create returns null for a null record and otherwise fills the fields
 * through setValues.
 */
package com.wm.app.b2b.util;

import com.wm.app.b2b.util.resources.ClientExceptionBundle;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class CreateRegion implements ValuesCodable {
	/**
	 * Kept as Object so it can travel in Values; bindRegion casts it to Node, so any other type
	 * fails there with ClassCastException.
	 */
	Object	node;
	String	regionName;
	String	startQuery;
	String	startQueryType;
	boolean	startInclude;
	String	endQuery;
	String	endQueryType;
	boolean	endInclude;
/** create from Values 
 * @see #create(Values)
 */
private CreateRegion(Values vals) {
	setValues(vals);
}

public CreateRegion(
	Object node, 
	String regionName,
	String startQuery,
	String startQueryType,
	boolean startInclude,
	String endQuery,
	String endQueryType,
	boolean endInclude)
{
	this.node = node;
	this.regionName = regionName;
	this.startQuery = startQuery;
	this.startQueryType = startQueryType;
	this.startInclude = startInclude;
	this.endQuery = endQuery;
	this.endQueryType = endQueryType;
	this.endInclude = endInclude;
}

public Object bindRegion() throws Exception 
{
Object[] args;
TreeExpression query;
Node tree;
Node beginNode, endNode, region;
Values nsDecls;
Document doc;

	// The region name is the only message argument, so every validation error below names the
	// region that failed.
	args = new Object[1];
	args[0] = regionName;
	// Checked in this order, start type, start query, end type, end query; the first missing one
	// decides which message is thrown.
	if (startQueryType == null)
		throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_1,"",args);
	if (startQuery == null)
		throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_2,"",args);
	if (endQueryType == null)
		throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_3,"",args);
	if (endQuery == null)
		throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_4,"",args);
	// No namespace declarations are available in this class, so both queries are compiled without
	// any.
	nsDecls = null;
	tree = (Node)node;
	query = TreeExpression.create(startQueryType, startQuery, nsDecls); 
	beginNode = query.getNode(tree);
	query = TreeExpression.create(endQueryType, endQuery, nsDecls); 
	endNode = query.getNode(tree);
	doc = tree.getDocument();
	// The include flags choose whether the start and end nodes themselves belong to the region or
	// only what lies between them.
	region = doc.getRegionNode(beginNode, startInclude, endNode, endInclude);
	return region;
}

public static CreateRegion create(Values vals)
{
	if (vals == null)
		return null;
	return new CreateRegion(vals);
}

public boolean getEndInclude() {
    return endInclude;
}

public String getEndQuery() {
    return endQuery;
}

public String getEndQueryType() {
    return endQueryType;
}

public Object getNode() {
	return node;
}

public boolean getStartInclude() {
    return startInclude;
}

public String getStartQuery() {
    return startQuery;
}

public String getStartQueryType() {
    return startQueryType;
}

public Values getValues() {
Values vals;

	Object[][] rows = {
		{ "node", node },
		{ "regionName", regionName },
		{ "startQuery", startQuery },
		{ "startQueryType", startQueryType },
		{ "startInclude", ((startInclude) ? "true" : "false") },
		{ "endQuery", endQuery },
		{ "endQueryType", endQueryType },
		{ "endInclude", ((endInclude) ? "true" : "false") },
	};
	vals = new Values(rows);
	return vals;
}

public void setValues(Values vals)
{
String	b;

	// A null record leaves every field unchanged.
	if (vals == null)
		return;

	node = vals.get("node");
	regionName = vals.getString("regionName");
	startQuery = vals.getString("startQuery");
	startQueryType = vals.getString("startQueryType");
	endQuery = vals.getString("endQuery");
	endQueryType = vals.getString("endQueryType");
	b = vals.getString("startInclude");
	// Only a case-insensitive "true" sets the flag; a missing entry or any other text, such as
	// "yes", gives false.
	startInclude = (b!= null) && b.equalsIgnoreCase("true");
	b = vals.getString("endInclude");
	endInclude = (b!= null) && b.equalsIgnoreCase("true");
}
}
