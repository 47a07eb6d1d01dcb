/*
 * Works out the pipeline fields seen before and after a map step, so that a flow editor can show
 * the input and output at a selected step. addSignature either computes this step's own input and
 * output, when it is the selected node, or applies its effects to the running pipeline and writes
 * the scope back. Source fields come from copy-from paths, source-side sets and deletes, and
 * invoke input maps. Target fields come from copy-to paths, the other sets and deletes, and
 * enabled invoke output maps. Deletes are removed between the two passes. Separately, getBindVars
 * builds a record from set children named fields or regions.
 */
package com.wm.lang.flow.sig;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.MapCompiler;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.flow.WmPathItemProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Signature of a map node.
 */
public class MapSignature extends Signature {
    /**
     * Decides which side a delete with no field position belongs to. When true, it counts as a
     * source field and computeOutput removes it before target fields are added. When false, it
     * counts as a target field and nodeNotSelected removes it after computeOutput.
     */
    boolean isDeleteLeft = true;

public MapSignature(FlowMap node, Namespace namespace) {
    super (node, namespace);
}
/**
 * Adds the paths of the bind variables, recursing into nested fields.
 */
void addBindVarElements(Vector bindVars, IData[] vars, String parentPath) 
{
    // Each entry's resultType sets the dimension and type. For example, "Record[]" gives
    // FIELD_RECORD with DIM_ARRAY. A missing resultType becomes "", which yields a scalar string.
    // The check uses indexOf > 0, so brackets at position 0 are ignored.
    for (int j=0; j<vars.length; j++) {
        IDataCursor c = vars[j].getCursor();
        String fieldType = c.first("resultType") ? (String)c.getValue() : null;
        if (fieldType == null) {
            fieldType = "";
        }

        int dim = NSField.DIM_SCALAR;
        if (fieldType.indexOf("[][]") > 0) {
            dim = NSField.DIM_TABLE;
        } else if (fieldType.indexOf("[]") > 0) {
            dim = NSField.DIM_ARRAY;
        }
        
        int type = NSField.FIELD_STRING;
        if (fieldType.startsWith("Object")) {
            type = NSField.FIELD_OBJECT;
        } else if (fieldType.startsWith("Record")) {
            type = NSField.FIELD_RECORD;
        }
        
        String name = c.first("name") ? (String)c.getValue() : null;
        // Nested entries under "fields" recurse with this path as the prefix, so child paths
        // extend their parent's path.
        String path = parentPath + WmPathInfo.getPath(name, type, dim);
        bindVars.addElement(path);
        
        IData[] fields = c.first("fields") ? (IData[])c.getValue() : null;
        // The cursor is released before recursing, because the fields array has already been read
        // from it.
        c.destroy();
        if (fields != null) {
            addBindVarElements(bindVars, fields, path);
        }
    }
}
/**
 * Compiles the path against the schema. Paths with an absolute position go into order, keyed by
 * the position array; arrays use identity equality, so equal positions still keep separate
 * entries. All other paths go into nonorder.
 */
void addField(Hashtable order, Vector nonorder, MapWmPathInfo pathInfo, NSRecord schema) {

    // nothing to do
    if (pathInfo == null) {
        return;
    }

    // compile it
    pathInfo.compile(schema);

    // check the position
    int pos[] = pathInfo.getAbsPosition();
    if (pos != null) {
        order.put(pos, pathInfo);
    } else {
        nonorder.addElement(pathInfo);
    }
}
/**
 * Unlike the base class, reaching the selected node does not stop here: the node is still
 * processed. A disabled node that is not selected leaves the pipeline untouched.
 */
public void addSignature(NSSignature pipeline, FlowElement selected) 
{
	if (pipeline == null) {
		return;
	}

    // Keep going until we hit the specified selected node
    done = (node == selected);

    // Don't collect signature if we're not selected and we're inactive, though...
    if ( !node.isEnabled() && !done ) {
        return;
    }

	NSSignature scope = createScope(pipeline);

	if (done) {
		// we finally hit the node that is to be selected, return this node's IN/OUT
		nodeSelected(scope);		
		pipeline.setInput(scope.getInput());
		pipeline.setOutput(scope.getOutput());
	} else {
		// otherwise, we just walk over it until we hit the selected node
		nodeNotSelected(scope);
        // When the node has no scope, createScope returned the pipeline itself, so recoverScope
        // has nothing to do and the changes are already in place.
        recoverScope(pipeline.getInput(), scope.getInput());
	}
}
/**
 * Mutates pipeline in place. Invoke input maps are read whether or not the invoke is enabled, and
 * only their copy-from paths are used.
 */
void addSourceFields(NSRecord pipeline) {
	FlowMapSet set;

	FlowElement nodes[] = ((FlowMap)node).getNodes();
	if (nodes == null || nodes.length == 0) {
		return;
	}

	// get the sample/schema for this map
   	NSRecord sourceSchema = ((FlowMap)node).getSource(namespace);

	// gather the source fields
	Hashtable	order = new Hashtable();		// fields to be ordered
	Vector		nonorder = new Vector();		// fields to be created in pipeline

	for (int i=0; i<nodes.length; i++) {
		if (nodes[i] instanceof FlowMapCopy) {
			addField(order, nonorder, getMapWmPathInfo(((FlowMapCopy)nodes[i]).getMapFrom()), sourceSchema);
		}
		else if (nodes[i] instanceof FlowMapSet) {
			set = (FlowMapSet)nodes[i];
			if ("source".equals(set.getFieldPosition())) {
				addField(order, nonorder, getMapWmPathInfo(set.getField()), sourceSchema);
			}
		}
		else if (nodes[i] instanceof FlowMapDelete) {
			FlowMapDelete delete = (FlowMapDelete)nodes[i];
            // With isDeleteLeft true, a delete whose position is null or "source" counts here.
            // With false, only an explicit "source" position counts.
            if (delete.getFieldPosition() == null && isDeleteLeft || "source".equals(delete.getFieldPosition())) {
                addField(order, nonorder, getMapWmPathInfo(delete.getField()), sourceSchema);
			}
		}
		else if (nodes[i] instanceof FlowMapInvoke) {
			FlowMap map = ((FlowMapInvoke)nodes[i]).getInputMap();
			FlowElement maps[] = map.getNodes();
			if (maps != null) {
				for (int j=0; j<maps.length; j++) {
					if (maps[j] instanceof FlowMapCopy) {
						addField(order, nonorder, getMapWmPathInfo(((FlowMapCopy)maps[j]).getMapFrom()), sourceSchema);									
					}
				}
			}
		}
	}

	// sort order fields, if any
	Object ordered[] = null;
	if (order.size() > 0) {
		// Positioned paths are sorted by position before creation, so fields can be placed in
		// their order.
		ordered = MapCompiler.lazySort(order);
	}

	// now create the fields in the pipeline
	createFields(pipeline, nonorder, ordered);
	
	// now at this point, we sort of need to addFieldsFromData() for setmap's source
	for (int i=0; i<nodes.length; i++) {
		if (nodes[i] instanceof FlowMapSet) {
			set = (FlowMapSet)nodes[i];
			if ("source".equals(set.getFieldPosition())) {
                addFieldsFromData(pipeline, set);
			}
		}
	}
}
/**
 * Mirrors addSourceFields on the target side. A set counts as target for any position other than
 * "source", including null. Invoke output maps are read only when the invoke is enabled.
 */
void addTargetFields(NSRecord pipeline) {
	FlowElement nodes[] = ((FlowMap)node).getNodes();
	if (nodes == null || nodes.length == 0) {
		return;
	}

	// get the sample/schema for this map
	NSRecord targetSchema = ((FlowMap)node).getTarget(namespace);

	// gather the target fields
	Hashtable	order = new Hashtable();		// fields to be ordered
	Vector		nonorder = new Vector();		// fields to be created in pipeline

	for (int i=0; i<nodes.length; i++) {
		if (nodes[i] instanceof FlowMapCopy) {
			addField(order, nonorder, getMapWmPathInfo(((FlowMapCopy)nodes[i]).getMapTo()), targetSchema);
		}
		else if (nodes[i] instanceof FlowMapSet) {
			FlowMapSet set = (FlowMapSet)nodes[i];
			if (!"source".equals(set.getFieldPosition())) {
				addField(order, nonorder, getMapWmPathInfo(set.getField()), targetSchema);
			}
		}
		else if (nodes[i] instanceof FlowMapDelete) {
			FlowMapDelete delete = (FlowMapDelete)nodes[i];
			// Exact complement of the source check for null positions. An explicit "target"
			// position always counts.
			if ( (delete.getFieldPosition() == null && !isDeleteLeft) || "target".equals(delete.getFieldPosition()) ) {
                addField(order, nonorder, getMapWmPathInfo(delete.getField()), targetSchema);
			}
		}
		else if (nodes[i] instanceof FlowMapInvoke) {
			if (nodes[i].isEnabled()) {
				FlowMap output_map = ((FlowMapInvoke)nodes[i]).getOutputMap();
				FlowElement maps[] = output_map.getNodes();
				if (maps != null) {
					for (int j=0; j<maps.length; j++) {
						if (maps[j] instanceof FlowMapCopy) {
							addField(order, nonorder, getMapWmPathInfo(((FlowMapCopy)maps[j]).getMapTo()), targetSchema);
                        }
					}
				}
			}
		}
	}

	// sort order fields, if any
	Object ordered[] = null;
	if (order.size() > 0) {
		ordered = MapCompiler.lazySort(order);
	}

	// now create the fields in the pipeline
	createFields(pipeline, nonorder, ordered);
	
    // now at this point, we sort of need to addFieldsFromData() for setmap's target
	for (int i=0; i<nodes.length; i++) {
		if (nodes[i] instanceof FlowMapSet) {
			FlowMapSet set = (FlowMapSet)nodes[i];
			if (!"source".equals(set.getFieldPosition())) {
                addFieldsFromData(pipeline, set);
			}
		}
	}
}
/**
 * Adds to and returns the same record, so callers that need the original must pass a copy.
 */
NSRecord computeInput(NSRecord in) 
{
    // do nothing if not enabled and not selected
    if ( !node.isEnabled()  && !done ) {
        return in;
    }

	addSourceFields(in);
	return in;
}
NSRecord computeOutput(NSRecord in) 
{
    // do nothing if not enabled and not selected
    if ( !node.isEnabled()  && !done ) {
        return in;
    }

	// Output starts from the input with source fields already added, and keeps mutating that same
	// record.
	NSRecord out = computeInput(in);
	if (isDeleteLeft) {
		FlowMapDelete[] deletes = ((FlowMap)node).getDeleteMaps();
		if (deletes != null) {
			for (int i=0; i<deletes.length; i++) {
			    MapWmPathInfo path = deletes[i].getParsedPath();
			    if (path != null) {
				    // Deletes are applied before target fields are added, so a field that is
				    // deleted and then mapped to reappears in the output.
				    NSRecordWmPathProcessor.delete(out, path.getPathItems());
			    }
            }
		}
	}
	addTargetFields(out);
	return out;
}
/**
 * Paths in nonorder are created directly. For each ordered path, every segment is looked up and
 * created from its positional item only when missing. The walk stops at the first segment that is
 * not a record, since no children can be added below it.
 */
void createFields(NSRecord pipeline, Vector nonorder, Object[] execOrder) 
{
	// next, add non-ordered fields in pipeline (order is non-significant)
	if (nonorder != null && nonorder.size() > 0) {
		int len = nonorder.size();
		for (int i=0; i<len; i++) {
			MapWmPathInfo pathInfo = (MapWmPathInfo)nonorder.elementAt(i);
			NSRecordWmPathProcessor.create(pipeline, pathInfo.getPathItems());
		}
	}

	if (execOrder != null) {
		for (int i=0; i<execOrder.length; i++) {
			MapWmPathInfo pathInfo = (MapWmPathInfo)execOrder[i];
			WmPathItemProcessor[] procs = pathInfo.getItemProcessors();
			NSRecord parent = pipeline;
			for (int j=0; j<procs.length; j++) {
                NSField find = NSRecordWmPathProcessor.get(parent, procs[j].getPathItem());
				if (find == null) {
					find = NSRecordWmPathProcessor.create(parent, procs[j].getPosPathItem());
				}
				if (!(find instanceof NSRecord)) {
					break;
				}
				parent = (NSRecord)find;
			}
		}
	}
}
/**
 * Builds a record of the bind variables and regions set by this map.
 */
public NSRecord getBindVars() 
{
    // A map with no children has no bind variables, and returns null rather than an empty record.
    if (node.getNodeCount() < 1) {
        return null;
    }

    Vector variables = new Vector();
    Vector regions = new Vector();
    
    FlowElement[] nodes = node.getNodes();
    if (nodes != null) {
        for (int i=0; i<nodes.length; i++) {
            if (nodes[i] instanceof FlowMapSet) {
                Object data = ((FlowMapSet)nodes[i]).getInput();
                String field = ((FlowMapSet)nodes[i]).getField();

                // For the record object, check the data name first.
                if (field != null && field.length() > 0) {
                    MapWmPathInfo fieldPath = MapWmPathInfo.create(field);
                    if (fieldPath != null) {
                        String[] names = fieldPath.getPathInfo();
                        // Only the first name of the path is compared, so a set whose path starts
                        // with fields or regions qualifies.
                        field = names[0];
                    }
                }
                
                if ("fields".equals(field) && (data instanceof IData[])) {
                    if (((IData[])data).length > 0) {
                        IData varData = ((IData[]) data)[0];
                        if (varData != null) {
                            IDataCursor c = varData.getCursor();
                            // Only the first entry of the array is checked for all five keys. Once
                            // it passes, every entry is turned into paths.
                            if (c.first("name")
                                && c.first("resultType")
                                && c.first("queryType")
                                && c.first("query")
                                && c.first("onnull"))
                            {
                                variables.addElement(data);
                            }        
                            c.destroy();
                        }
                    }
                } else if ("regions".equals(field) && (data instanceof IData[])) {
                    if (((IData[])data).length > 0) {
                        IData varData = ((IData[]) data)[0];
                        if (varData != null) {
                            IDataCursor c = varData.getCursor();
                            if (c.first("name")
                                && c.first("start")
                                && c.first("end"))
                            {
                                regions.addElement(data);
                            }        
                            c.destroy();
                        }
                    }
                }
            }
        }
    }

    Vector bindVars = new Vector();
    if (variables.size() > 0) {
        for (int i=0; i<variables.size(); i++) {
            IData[] vars = (IData[])variables.elementAt(i);
            addBindVarElements(bindVars, vars, "");
        }
    }
    
    if (regions.size() > 0) {
        for (int i=0; i<regions.size(); i++) {
            IData[] vars = (IData[])regions.elementAt(i);
            for (int j=0; j<vars.length; j++) {
                IDataCursor c = vars[j].getCursor();
                Object name = c.first("name") ? c.getValue() : null;
                if (name instanceof String) {
                    // Region names become top-level paths with a fixed suffix, unlike variables,
                    // whose suffix comes from resultType.
                    String path = "/" + ((String)name) + ";3;0";
                    bindVars.addElement(path);
                }
                c.destroy();
            }
        }
    }

    // Returns null rather than an empty record when nothing qualified.
    if (bindVars.size() == 0) {
        return null;
    } else {
        NSRecord out = new NSRecord(namespace);
        for (int i=0; i<bindVars.size(); i++) {
            NSRecordWmPathProcessor.create(out, ((String)bindVars.elementAt(i)));
        }
        return out;
    }
}
/**
 * A null path gives null, which addField treats as nothing to add.
 */
MapWmPathInfo getMapWmPathInfo(String path) {
	if (path != null) {
		return MapWmPathInfo.create(path);
	}
	return null;
}
/**
 * @param record com.wm.lang.ns.NSRecord
 * @param parent com.wm.lang.ns.NSRecord
 */
public static void mergeSchema(NSRecord record, NSRecord parent) {

	if ((parent == null) || (record == null)) {
		return;
	}

	if (record.getFieldCount() < 1) {
		return;
	}

	NSField find = null;

	// first, let's remove any entries in record that exist in parent
	NSField[] fields = parent.getFieldNodes();
	// Removes fields from record that parent already has with the same name, type and dimensions.
	// What remains is appended to parent. For example, if record holds a and b and parent holds a
	// with the same type, only b is added.
	for (int i=0; i<fields.length; i++) {
		find = record.getFieldByName(fields[i].getName());
		if (find != null) {
			if (find.getType() == fields[i].getType() && find.getDimensions() == fields[i].getDimensions()) {
				record.removeField(find);
			}
		}
	}

	// if the current record is now empty
	if (record.getFieldCount() < 1)
		return;

	fields = record.getFieldNodes();
	for (int i=0; i<fields.length; i++) {
		parent.addField(fields[i]);
	}
}
/**
 * This step is not the selected one, so its full effect is applied to the scope input that later
 * steps see.
 */
void nodeNotSelected(NSSignature scope) {
	
    if ( !node.isEnabled() && !done ) {
        return;
    }

    // at the presence of a selected node (but it's not this node),
	//    just walk through all of the nodes to calculate a possibly changed
	//    IN/OUT at the Selected Node

	NSRecord in = computeOutput(scope.getInput());

	// Target-side deletes are removed only after computeOutput has added target fields.
	if (!isDeleteLeft) {
		FlowMapDelete[] deletes = ((FlowMap)node).getDeleteMaps();
		if (deletes != null) {
			for (int i=0; i<deletes.length; i++) {
			    MapWmPathInfo path = deletes[i].getParsedPath();
			    if (path != null) {
				    NSRecordWmPathProcessor.delete(in, path.getPathItems());
			    }
			}
		}
	}

	// The scope input now holds the pipeline as it stands after this step. The caller then
	// recovers it into the parent pipeline.
	scope.setInput(in);
}
void nodeSelected(NSSignature scope) {

    if ( !node.isEnabled() && !done ) {
        return;
    }

	NSRecord input = scope.getInput();
	// The deep clone keeps the input view separate, because computeOutput mutates input itself
	// with deletes and target fields.
	NSRecord in = computeInput((NSRecord)input.deepClone());
	NSRecord out = computeOutput(input);
	scope.setInput(in);
	scope.setOutput(out);
}
/**
 * @param deleteLeft boolean
 */
public void setDeleteLeft(boolean deleteLeft) {
	// Takes effect only for signature calls made after it, since every pass reads the field when
	// it runs.
	isDeleteLeft = deleteLeft;
}
}
