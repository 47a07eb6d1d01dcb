package com.wm.lang.flow;

import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/*
 * A MapValidator belongs to one FlowMap and validates the MAP nodes
 * of that map, checking that no two nodes assign the same fields
 * and that copies have consistent array parents.
 */ 
public class MapValidator {
FlowMap flowMap;

/**
 * Maps each copy, delete or set node to the path it assigns. It is built from the map's nodes only
 * while null; after that only addAssignedField and deleteAssignedField keep it in step with the
 * map.
 */
Hashtable assignedFields;
/**
 * Holds the last error built by getValidation or validateCopy.
 */
LocalizedException error;


public MapValidator(FlowMap flowMap) {
	this.flowMap = flowMap;
	}

void addAssignedField(FlowElement flowMapNode) {

	if (flowMapNode == null)
		return;

	if (assignedFields == null)
		assignedFields = new Hashtable();
	if (flowMapNode instanceof FlowMapCopy)
		assignedFields.put(flowMapNode, ((FlowMapCopy) flowMapNode).getParsedTo());
	else if (flowMapNode instanceof FlowMapDelete)
		assignedFields.put(flowMapNode, ((FlowMapDelete) flowMapNode).getParsedPath());
	else if (flowMapNode instanceof FlowMapSet)
		assignedFields.put(flowMapNode, ((FlowMapSet) flowMapNode).getParsedPath());
	}

void deleteAssignedField(FlowElement flowMapNode) {

	if (assignedFields == null || flowMapNode == null)
		return;

	assignedFields.remove(flowMapNode);
	}

/**
 * Returns null for an empty map or when every entry is a conditional copy. The fields come in the
 * order of their nodes in the map.
 */
MapWmPathInfo[] getAllAssignedFields() {
	if (flowMap.getNodeCount() < 1) // empty map
		return null;

	if (assignedFields == null) {
		FlowElement[] nodes = flowMap.getNodes();
		for (int i = 0; i < nodes.length; i++)
			addAssignedField(nodes[i]);
		}
	if (assignedFields.size() > 0) {
		Vector v = new Vector();
		FlowElement[] nodes = flowMap.getNodes();
		for (int i = 0; i < nodes.length; i++) {
			Object node = nodes[i];
			if (!assignedFields.containsKey(node))
				continue;
			// Conditional copies are not treated as claiming their target, which matches the
			// overlap test that isValidCopy and validateCopy skip for conditional copies.
			if (node instanceof FlowMapCopy && ((FlowMapCopy) node).getCondition() != null)
				continue;
			v.addElement(assignedFields.get(node));
			}
		if (v.size() == 0)
			return null;
		MapWmPathInfo[] fields = new MapWmPathInfo[v.size()];
		v.copyInto(fields);
		return fields;
		}
	return null;
	}

/**
 * The map node that assigns the given field, or null.
 */
FlowElement getOwner(MapWmPathInfo field) {
	Enumeration keys = assignedFields.keys();
	while (keys.hasMoreElements()) {
		Object node = keys.nextElement();
		if (assignedFields.get(node) == field)
			return (FlowElement) node;
		}
	return null;
	}

/**
 * Spreads pathDim over dims from the last entry backwards, capping each entry at its dims value;
 * any pathDim left over is dropped. Example: dims {1,2,1} with pathDim 2 gives {0,1,1}.
 */
private int[] getCommonDims(int[] dims, int pathDim) {
	int[] commonDims = new int[dims.length];

	for (int i = 0; i < dims.length; i++)
		commonDims[i] = 0;

	for (int i = dims.length - 1; i >= 0; i--)
		if (pathDim >= dims[i]) {
			commonDims[i] = dims[i];
			pathDim -= dims[i];
			}
		else if (pathDim > 0) {
			commonDims[i] = pathDim;
			pathDim = 0;;
			}
	return commonDims;
	}

public FlowMapCopy[] getCopyMaps() {
	if (flowMap.getNodeCount() < 1) // empty map
		return null;

	Vector copys = new Vector();
	FlowElement[] nodes = flowMap.getNodes();
	for (int i = 0; i < nodes.length; i++)
		if (nodes[i] instanceof FlowMapCopy)
			copys.addElement(nodes[i]);

	if (copys.size() == 0)
		return null;

	FlowMapCopy[] copyMaps = new FlowMapCopy[copys.size()];
	copys.copyInto(copyMaps);

	return copyMaps;
	}

public FlowMapDelete[] getDeleteMaps() {
	if (flowMap.getNodeCount() < 1) // empty map
		return null;

	Vector deletes = new Vector();
	FlowElement[] nodes = flowMap.getNodes();
	for (int i = 0; i < nodes.length; i++)
		if (nodes[i] instanceof FlowMapDelete)
			deletes.addElement(nodes[i]);

	if (deletes.size() == 0)
		return null;

	FlowMapDelete[] deleteMaps = new FlowMapDelete[deletes.size()];
	deletes.copyInto(deleteMaps);

	return deleteMaps;
	}

FlowMapInvoke[] getInvalidTransformers()
{
	FlowMapInvoke[] invokes = getInvokeMaps();
	if (invokes == null || invokes.length == 0)
		return null;
	Vector invalids = new Vector();
	for (int i = 0; i < invokes.length; i++)
		if (!invokes[i].hasValidInputMap())
			invalids.addElement(invokes[i]);
	if (invalids.size() == 0)
		return null;

	invokes = new FlowMapInvoke[invalids.size()];
	invalids.copyInto(invokes);
	return invokes;
	}

public FlowMapInvoke[] getInvokeMaps() {
	if (flowMap.getNodeCount() < 1) // empty map
		return null;

	Vector invokes = new Vector();
	FlowElement[] nodes = flowMap.getNodes();
	for (int i = 0; i < nodes.length; i++)
		if (nodes[i] instanceof FlowMapInvoke)
			invokes.addElement(nodes[i]);

	if (invokes.size() == 0)
		return null;

	FlowMapInvoke[] invokeMaps = new FlowMapInvoke[invokes.size()];
	invokes.copyInto(invokeMaps);

	return invokeMaps;
	}

public FlowMapSet[] getSetMaps() {
	if (flowMap.getNodeCount() < 1) // empty map
		return null;

	Vector sets = new Vector();
	FlowElement[] nodes = flowMap.getNodes();
	for (int i = 0; i < nodes.length; i++)
		if (nodes[i] instanceof FlowMapSet)
			sets.addElement(nodes[i]);

	if (sets.size() == 0)
		return null;

	FlowMapSet[] setMaps = new FlowMapSet[sets.size()];
	sets.copyInto(setMaps);

	return setMaps;
	}

/**
 * Returns null when the node passes, else a localized message. Invoke nodes and unknown types
 * always return null here, whereas isValid rejects unknown types.
 */
public String getValidation(FlowElement map) {

	if (map == null) {
		error = new FlowException(
			FlowExceptionBundle.class,
			FlowExceptionBundle.NULL_FLOWMAP, "");
		return error.getLocalizedMessage(Locale.getDefault());
		}

	if (map instanceof FlowMapCopy) {
		FlowMapCopy copy = (FlowMapCopy) map;
		boolean hasCond = copy.getCondition() != null;
		return validateCopy(copy.getMapFrom(), copy.getMapTo(), hasCond);
		}
	else if (map instanceof FlowMapDelete) {
		String path = ((FlowMapDelete) map).getField();
		if (!isValidAssignedField(path)) {
			error = new FlowException(
				FlowExceptionBundle.class,
				FlowExceptionBundle.PATH_USED, "");
			return error.getLocalizedMessage(Locale.getDefault());
			}
		return null;
		}
	else if (map instanceof FlowMapSet) {
		if (!((FlowMapSet) map).isValid()) {
			error = new FlowException(
				FlowExceptionBundle.class,
				FlowExceptionBundle.DATA_TYPE_NOT_MATCH, "");
			return error.getLocalizedMessage(Locale.getDefault());
			}
		if (!isValidAssignedField(((FlowMapSet) map).getField())) {
			error = new FlowException(
				FlowExceptionBundle.class,
				FlowExceptionBundle.PATH_USED, "");
			return error.getLocalizedMessage(Locale.getDefault());
			}
		return null;
		}
	else
		return null;
	}

/**
 * Checks every existing copy whose target starts with the same first item, by name and position,
 * as newTo. Along their shared leading items the common array dimensions from getCommonDims must
 * agree, and the first differing item ends that walk. The last entry is never compared. An empty
 * map always passes.
 */
boolean hasValidCommonParents(MapWmPathInfo newFrom, MapWmPathInfo newTo) {	
	FlowElement[] nodes = flowMap.getNodes();

	if (nodes == null || nodes.length == 0)
		return true;

	int[] toDims = newTo.getNodeDimInfo(); // contains number of elements in each array path node
	int fromPathDim = newFrom.getNodePathDimension();
	int[] commonDims = getCommonDims(toDims, fromPathDim);
	WmPathItem[] newToInfo = newTo.getPathItems();

	boolean valid = true;

	for (int i = 0; i < nodes.length; i++) {
		if (nodes[i] instanceof FlowMapCopy) {
			FlowMapCopy copy = (FlowMapCopy) nodes[i];
			MapWmPathInfo oldTo = copy.getParsedTo();
			MapWmPathInfo oldFrom = copy.getParsedFrom();
			WmPathItem[] oldToInfo = oldTo.getPathItems();
			
			if (newToInfo[0].getName() != null && newToInfo[0].getName().equals(oldToInfo[0].getName()) && newToInfo[0].getPosition() == oldToInfo[0].getPosition()) {
				int[] oldCommonDims = getCommonDims(oldTo.getNodeDimInfo(), oldFrom.getNodePathDimension());

				for (int j = 0; j < commonDims.length - 1 && j < oldToInfo.length && j < oldCommonDims.length; j++)
					if (newToInfo[j].getName() == null || !newToInfo[j].getName().equals(oldToInfo[j].getName()) || newToInfo[j].getPosition() != oldToInfo[j].getPosition())
						break;
					else if (commonDims[j] != oldCommonDims[j]) {
						valid = false;
						break;
						}
				}
			}
		}
	return valid;
	}

/**
 * Items are compared only up to the shorter length, so a path overlaps every longer path that
 * starts with the same items. Any null name means no overlap. Table index is compared only when an
 * array index is set (not -1).
 */
final boolean isOverlap(MapWmPathInfo mapA, MapWmPathInfo mapB) {
	/*
	 * two paths overlap when their common leading items
	 * match in name, position and array/table index
	 */
	String nameA;
	String nameB;
	
	if (mapA == null || mapB == null)
		return false;
	WmPathItem[] mapPathA = mapA.getPathItems();
	WmPathItem[] mapPathB = mapB.getPathItems();
	
	if (mapPathA == null || mapPathB == null)
		return false;

	int len = mapPathA.length < mapPathB.length ? mapPathA.length : mapPathB.length;
	for (int i = 0; i < len; i++) {
		nameA = mapPathA[i].getName();
		nameB = mapPathB[i].getName();
		if (nameA == null || nameB == null)
			return false;
		if (!nameA.equals(nameB))
			return false;
		if (mapPathA[i].getPosition() != mapPathB[i].getPosition())
			return false;
		if  (mapPathA[i].getArrayIndex() !=  mapPathB[i].getArrayIndex())
			return false;
		if (mapPathA[i].getArrayIndex() != -1 && mapPathA[i].getTableIndex() != mapPathB[i].getTableIndex())
			return false;
		}
	return true;
	}

/**
 * Null or empty strings never overlap anything.
 */
final boolean isOverlap(String pathA, String pathB) {
	if (pathA == null || pathA.length() == 0 || pathB == null || pathB.length() == 0)
		return false;
	
	MapWmPathInfo mapA = MapWmPathInfo.create(pathA);	
	MapWmPathInfo mapB = MapWmPathInfo.create(pathB);
	
	return isOverlap(mapA, mapB);
	}

/**
 ** Used by clients to validate individual map nodes.
 **
 ** @param map  the map node to check
 */
public boolean isValid(FlowElement map) {

	if (map == null)
		return false;

	if (map instanceof FlowMapCopy) {
		FlowMapCopy copy = (FlowMapCopy) map;
		boolean hasCond = copy.getCondition() != null;
		return isValidCopy(copy.getMapFrom(), copy.getMapTo(), hasCond);
		}
	else if (map instanceof FlowMapDelete)
		return isValidAssignedField(((FlowMapDelete) map).getField());
	else if (map instanceof FlowMapSet) {
		if (!((FlowMapSet) map).isValid())
			return false;
		return isValidAssignedField(((FlowMapSet) map).getField());
		}
	else if (map instanceof FlowMapInvoke)
		return isValidInvoke((FlowMapInvoke) map);
	else
		return false;
	}

public boolean isValidAssignedField(String to) {
	MapWmPathInfo toPath = MapWmPathInfo.create(to);
	return isValidAssignedField(getAllAssignedFields(), toPath);
	}

/**
 * A null or empty field list accepts any path; otherwise toPath must overlap none of the fields.
 */
final boolean isValidAssignedField(MapWmPathInfo[] fields, MapWmPathInfo toPath) {
	if (fields == null || fields.length == 0)
		return true;

	for (int i = 0; i < fields.length; i++)
		if (isOverlap(toPath, fields[i]))
			return false;

	return true;
	}

/**
 * Runs the same checks in the same order as validateCopy, but returns only true or false and logs
 * a debug entry coded 1 to 3 for the check that failed.
 */
public boolean isValidCopy(String from, String to, boolean condition) {
	MapWmPathInfo fromPath = MapWmPathInfo.create(from);
	MapWmPathInfo toPath = MapWmPathInfo.create(to);

	String validCopy = FlowMapCopy.getValidation(fromPath, toPath);
	if (validCopy != null) {
        	JournalLogger.logDebugPlus(5, 1, 50, validCopy);
		return false;
		}

	if (!condition) { // don't test conditional copy assignments
		boolean isValidAssignedField = isValidAssignedField(getAllAssignedFields(), toPath);
		if (!isValidAssignedField) {
			JournalLogger.logDebugPlus(5, 2, 50, String.valueOf(isValidAssignedField));
			return false;
			}
		}
		
	boolean hasValidCommonParents = hasValidCommonParents(fromPath, toPath);
	if (!hasValidCommonParents) {
		JournalLogger.logDebugPlus(5, 3, 50, String.valueOf(hasValidCommonParents));
		}
	return hasValidCommonParents;
	}

boolean isValidInvoke(FlowMapInvoke mapInvoke) {
	return true;
	}

/**
 * Removes map nodes whose assigned fields overlap, as well as
 * invalid copy and set nodes.
 */
public void validate() {
	// Returns at once only for an empty map; with no assigned field the copy and set recheck below still runs.
	MapWmPathInfo[] fields = getAllAssignedFields();
	if (flowMap.getNodeCount() < 1) // empty map
		return;

	int numFields = fields == null ? 0 : fields.length;

	// Each field is compared only with earlier ones, and the node of the later field of an
	// overlapping pair is rejected. The search stops at the first overlap.
	for (int i = numFields - 1; i > 0; i--) {
		if (fields[i] == null)
			continue;

		for (int j = 0; j < i; j++) {
			if (fields[j] == null)
				continue;

			if (isOverlap(fields[i], fields[j])) { // this field overlap a preceding field, so delete it
				System.out.println("Invalid assigned field: " + fields[i].getPathID() + " overlaps " + fields[j].getPathID());
				FlowElement owner = getOwner(fields[i]);
				if (owner != null) {
					System.out.println(" Rejecting: " + owner);
					flowMap.deleteNode(owner);
					}
				break;
				}
			}
		}

	// re-check copy and set nodes, dropping invalid ones
	FlowElement[] nodes = flowMap.getNodes();
	// Walks backwards so deleteNodeAt leaves the unvisited lower indices in place. Index 0 is
	// rechecked too.
	for (int i = nodes.length - 1; i >= 0; i--) {
		if (nodes[i] instanceof FlowMapCopy) {
			FlowMapCopy copy = (FlowMapCopy) nodes[i];
			// The copy is removed before the check so hasValidCommonParents does not compare it
			// with itself. It is put back at the same index only if valid.
			flowMap.deleteNodeAt(i);
			if (!copy.isValid() || !hasValidCommonParents(copy.getParsedFrom(), copy.getParsedTo())) // invalid copy now so reject it
				System.err.println("Rejecting: " + nodes[i] + "  from=" + copy.getMapFrom() + "  to=" + copy.getMapTo());
			else
				flowMap.insertNodeAt(copy, i);
			}
		else if (nodes[i] instanceof FlowMapSet) {
			if (!((FlowMapSet) nodes[i]).isValid()) {
				System.err.println("Rejecting: " + nodes[i] + " field=" + ((FlowMapSet) nodes[i]).getField());
				flowMap.deleteNodeAt(i);
				}
			}
		}
	}

/**
 ** Used by clients to validate individual copy nodes.
 ** If condition is true, skip test for overlapping assignments.
 **
 ** @param from  source variable
 ** @param to  destination of copy
 ** @param condition  whether the copy is conditional
 ** @return null if everything is ok, error message otherwise
 */
public String validateCopy(String from, String to, boolean condition) {
	MapWmPathInfo fromPath = MapWmPathInfo.create(from);
	MapWmPathInfo toPath = MapWmPathInfo.create(to);

	String validCopy = FlowMapCopy.getValidation(fromPath, toPath);
	if (validCopy != null)
		return validCopy;

	// Conditional copies skip the in-use test, since getAllAssignedFields also leaves them out.
	if (!condition) { // don't test conditional copy assignments
		boolean isNotFieldInUse = isValidAssignedField(getAllAssignedFields(), toPath);
		if (!isNotFieldInUse) {
			error = new FlowException(
				FlowExceptionBundle.class,
				FlowExceptionBundle.CANT_COPY_PATH, "", toPath.getPathID());
			return error.getLocalizedMessage(Locale.getDefault());
			}
		}
	boolean hasValidCommonParents = hasValidCommonParents(fromPath, toPath);

	if (!hasValidCommonParents) {
		error = new FlowException(
			FlowExceptionBundle.class,
			FlowExceptionBundle.BAD_COPY, "", toPath.getPathID());
		return error.getLocalizedMessage(Locale.getDefault());
		}

	return null;
	}
}
