/*
 * Holds a list of region definitions plus namespace declarations, built from either IData or
 * Values, and binds every region into a pipeline. bindRegionsFromPipe takes the Node stored under
 * "node" in the pipeline, evaluates each definition's start and end queries against it, and writes
 * the resulting region node back into the pipeline under the definition's name. Each definition's
 * onnull setting decides what a missing match means: -1 makes a missing start node, end node or
 * region an error, 1 makes finding a region an error, and other values let null through. The
 * namespace declarations are shared by every query.
 */
package com.wm.app.b2b.util;

import com.wm.app.b2b.util.resources.ClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xql.TreeExpression;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Vector;

/** CreateRegions binds named document regions into a pipeline.
 */
public class CreateRegions implements ValuesCodable {
    public static final int CORSVC0001 = 1;
    /**
     * Passed to the journal logger when the regions entry has a type createRegions does not
     * accept.
     */
    public static final int CORSVC0002 = 2;
    /**
     * After createRegions, holds QueryBindRegion objects in pipeline order; a null element makes
     * bindRegionsFromPipe fail with its index.
     */
    Vector regions;
    Values nsDecls;

    /** create from IData 
     * @see #create(com.wm.data.IData)
     */
    private CreateRegions(IData val) {
	setIData(val);
    }

    static Object bindRegion(Node node, QueryBindRegion field, Values nsDecls) throws Exception {
	TreeExpression query;
	Node beginNode, endNode, region;
	Document doc;
	Object[] args = new Object[1];

	args[0] = field.name;
	if (node == null) {
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_5,"",args);
	}
	if (field.startQueryType == null)
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_1,"",args);
	if (field.startQuery == null)
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_2,"",args);
	if (field.endQueryType == null)
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_3,"",args);
	if (field.endQuery == null)
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_4,"",args);
	query = TreeExpression.create(field.startQueryType, field.startQuery, nsDecls); 
	beginNode = query.getNode(node);
	// With onnull -1 a missing start node is an error; for any other value the region just comes
	// out null, as the next check shows.
	if ((field.onnull == -1) && (beginNode == null)) {
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_6,"",args);
	}
	if (beginNode == null)
	    return null;
	// The end query runs against the same root node, not from beginNode, so both boundaries are
	// located independently.
	query = TreeExpression.create(field.endQueryType, field.endQuery, nsDecls); 
	endNode = query.getNode(node);
	if ((field.onnull == -1) && (endNode == null)) {
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_7,"",args);
	}
	if (endNode == null)
	    return null;
	doc = node.getDocument();
	region = doc.getRegionNode(beginNode, field.startInclude, endNode, field.endInclude);
	if ((field.onnull == -1) && (region == null)) {
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_8,"",args);
	}
	// onnull 1 means the region is expected to be absent, so finding one is an error and reuses
	// the -1 mode's message.
	if ((field.onnull == 1) && (region != null)) {
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGION_BIND_REGION_8,"",args);
	}
	return region;
    }

    static Object bindRegionFromPipe(IData pipe, QueryBindRegion field, Values nsDecls) throws Exception {
	Node node;
	Object node_obj;
	Object[] args = new Object[1];

	node_obj = ValuesEmulator.get(pipe, "node");
	if (node_obj == null) {
	    args[0] = field.name;
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_4,"",args);
	}
	// A non-Node value is rejected with no region name, since the fault lies with the pipeline
	// rather than any one region.
	if (!(node_obj instanceof Node))
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_5,"","");
	node = (Node)node_obj;
	return bindRegion(node, field, nsDecls);
    }

    public void bindRegionsFromPipe(IData pipe) throws Exception {
	if (pipe == null) {
	    throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_1,"","");
	}
	// The null-pipeline check comes first, so a null pipeline is an error even when there are no
	// regions to bind.
	if (regions == null)
	    return;
	int rsize;
	rsize = regions.size();
	QueryBindRegion f;
	IDataCursor id;
	Object[] args;

	// The cursor is destroyed in the finally block even when a region fails; regions already bound
	// stay in the pipeline.
	id = pipe.getCursor();
	try {
	for (int i = 0; i < rsize; i++) {
	    f = (QueryBindRegion)regions.elementAt(i);
	    if (f == null) {
		args = new Object[2];
		args[0] = String.valueOf(i);
		// Reports the failing index and the list size, for example index 2 of 5.
		args[1] = String.valueOf(regions.size());
		throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_2,"",args);
	    }
	    if (f.name == null) {
		args = new Object[1];
		args[0] = String.valueOf(i);
		throw new LocalizedException(ClientExceptionBundle.class,ClientExceptionBundle.CREATE_REGIONS_BIND_FROM_PIPE_3,"",args);
	    }
	    // Each result is written under the definition's name, so two definitions with the same
	    // name leave both results in the pipeline, the later one written last.
	    IDataUtil.put(id, f.name, bindRegionFromPipe(pipe, f, nsDecls));
	}
	} finally {
	    id.destroy();
	}
    }

    /**
     * @param val IData for constructing CreateRegions
     */
    public static CreateRegions create(IData val) {
	if (val == null)
	    return null;
	return new CreateRegions(val);
    }

    void createRegions(Object regionsValue) {
	IData[] v;
	int i;

	// A Vector is reused in place: each Values element is replaced by its QueryBindRegion, so the
	// caller's Vector changes, and a non-Values element throws ClassCastException.
	if (regionsValue instanceof Vector) {
	    regions = (Vector)regionsValue;
	    int rsize;
	    rsize = regions.size();
	    for (i = 0; i < rsize; i++) {
		regions.setElementAt(QueryBindRegion.create((Values)regions.elementAt(i)), i);
	    }
	} 
	else if (regionsValue instanceof IData[]) {
	    v = (IData[])regionsValue;
	    regions = new Vector();
	    for (i = 0; i < v.length; i++) {
		regions.addElement(QueryBindRegion.create(v[i]));
	    }
	} 
	else if (regionsValue != null) 
	    JournalLogger.logDebug(CORSVC0002, 62);
    }

    public Values getValues() {
	Values qd;

	// regions here holds QueryBindRegion objects rather than the records it was built from.
	Object[][] rows = {
	    { "nsDecls", nsDecls },
	    { "regions", regions },
	};
	qd = new Values(rows);
	return qd;
    }

    /**
     * @param val IData for constructing CreateRegions
     */
    public void setIData(IData val) {
        IDataCursor id;
        Object value;
	
	if (val == null)
	    return;
	id = val.getCursor();
	value = null;
	// A missing key passes null to createNsDecls, the same as an explicit null entry.
	if (id.first("nsDecls"))
	    value = id.getValue();
	nsDecls = QueryDocument.createNsDecls(value, "createRegions");

	value = null;
	if (id.first("regions"))
	    value = id.getValue();
	createRegions(value);
	// Destroyed only on the normal path; an exception from createNsDecls or createRegions skips
	// this call.
	id.destroy();
    }

    /**
     * @param val Values for constructing CreateRegions
     */
    public void setValues(Values val) {
	
	if (val == null)
	    return;
	// Reads the same two keys as setIData, using Values lookups instead of a cursor.
	nsDecls = QueryDocument.createNsDecls(val.get("nsDecls"), "createRegions");
	createRegions(val.get("regions"));
    }
}
