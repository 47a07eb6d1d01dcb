package com.wm.lang.flow;

import com.wm.lang.ns.NSRecord;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
Utility class implementing Cloneable to allow cloning of FlowMaps.
Order of execution list and decision to clone
performed at definition time and saved for execution time.

Record source is only needed at definition time, disregarded thereafter.
*/

public class MapCompiler implements Cloneable {
    public static final int NODE_MAX = 512;

    FlowMap flowMap;
    Object[] execNodes; // invoke and copyMap objects in execution order
    boolean clonePipeline; // true -> clone, false -> no clone
    NSRecord source; // record used to construct list of nodes and copies; may be the same as target
    NSRecord target; // record used to construct list of nodes and copies; may be the same as source
    FlowMapDelete[] deletes; // FlowMapDelete objects

    public MapCompiler(final FlowMap map) {
        super();
        flowMap = map;
    }

    /*
    Populates the ordering hashtable with copy entries using newly computed SuperMapCopy
    and pushes invoke nodes that have no output map onto the nonorder vector.

    postcondition: all copy nodes that are within either order or nonorder have been
    initialized and set for first execution.
    */

    void addFieldsForInvoke(final Hashtable order, final Vector nonorder, final FlowMapInvoke invoke) {
        // An invoke without an output map goes straight into the unordered list.
        final FlowMap map = invoke.getOutputMap();
        if (map == null) {
            nonorder.addElement(invoke);
            return;
        }
        final FlowElement[] nodes = map.getNodes();
        // An output map with no nodes adds nothing, so the invoke itself is put in neither list.
        if (nodes == null || nodes.length == 0) {
            return;
        }
        FlowMapCopy copy;
        SuperMapCopy sup;
        MapWmPathInfo pathInfo; // parsedTo
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof FlowMapCopy) {
                copy = (FlowMapCopy) nodes[i];
                // Each copy is initialized before its target is checked, so copies skipped below
                // are still ready to execute.
                copy.init(source, target); // indicate parentRecord, make this MapCopy ready to execute
                // Every output copy gets its own SuperMapCopy, and all of them point back to the
                // same invoke.
                sup = new SuperMapCopy(invoke, copy);
                pathInfo = ((FlowMapCopy) nodes[i]).getParsedTo();
                if (pathInfo == null) // -- no target pipeline value
                    continue;
                final int[] pos = pathInfo.getAbsPosition();
                if (pos != null)
                    order.put(pos, sup);
                else
                    nonorder.addElement(sup);
            }
        }
    }

    /**
     * Decides whether the pipeline must be cloned. It returns true when a set map presets a value
     * that is read, or when a value read by one node can overlap a value written by another.
     */
    boolean checkForClone()
    {
        if (execNodes == null || execNodes.length == 0) {
            return false;
        }
        final Vector source = new Vector();
        final Vector target = new Vector();

        for (int i = 0; i < execNodes.length; i++) {
            if (execNodes[i] instanceof FlowMapCopy) {
                source.addElement(((FlowMapCopy) execNodes[i]).getParsedFrom());
                target.addElement(((FlowMapCopy) execNodes[i]).getParsedTo());
            } else if (execNodes[i] instanceof FlowMapInvoke) {
                final FlowMap input_map = ((FlowMapInvoke) execNodes[i]).getInputMap();
                if (input_map == null) {
                    continue;
                }
                final FlowMapCopy[] copys = input_map.getCopyMaps();
                if (copys == null) {
                    continue; // invoke without any input maps
                }
                int numTos = 0;
                // Only FlowMapCopy nodes of this invoke's output map supply target names here.
                final FlowMap flowMap = ((FlowElement) execNodes[i]).getOutputMap();
                FlowElement[] copyTos = null;
                if (flowMap != null) {
                    copyTos = flowMap.getNodes();
                    if (copyTos != null) {
                        numTos = copyTos.length;
                    }
                }
                String[] toStrings = new String[numTos];
                int k;
                for (k = 0; k < numTos; k++) {
                    if (copyTos[k] instanceof FlowMapCopy) {
                        toStrings[k] = ((FlowMapCopy) copyTos[k]).getMapTo();
                    }
                }
                for (int j = 0; j < copys.length; j++) {
                    boolean selfModify = false;
                    String fromString = copys[j].getMapFrom();
                    // an input read from a field the same invoke writes back is not counted as a source
                    for (k = 0; k < numTos; k++) {
                        if (fromString.equals(toStrings[k])) {
                            selfModify = true;
                            break;
                        }
                    }
                    if (!selfModify) {
                        source.addElement(copys[j].getParsedFrom());
                    }
                }
            } else if (execNodes[i] instanceof SuperMapCopy)
            {
                // A SuperMapCopy only adds a target, because its source is the invoke's output
                // rather than the pipeline.
                final FlowMapCopy copy = ((SuperMapCopy) execNodes[i]).getMapCopy();
                target.addElement(copy.getParsedTo());
            }
        }
        // -- if there are no 'from' fields within the pipeline, then there can be no
        // source from the pipeline that can be modified at some later step
        if (source.size() == 0) {
            return false;
        }
        MapWmPathInfo[] froms = new MapWmPathInfo[source.size()];
        source.copyInto(froms);
        // A set map at or above any read path means the read value can be changed before it is
        // used, so cloning is required.
        FlowMapSet[] pre = findPreSetMaps(froms); // check initial values of interest
        if (pre != null) {
            return true;
        } else {
            if (target.size() == 0) {
                return false; // no 'to' values found off of pipeline, so no overlap possible
            }
            final MapWmPathInfo[] tos = new MapWmPathInfo[target.size()];
            target.copyInto(tos);
            final MapValidator validator = flowMap.getValidator();
            // Every source is compared with every target, which costs sources times targets
            // overlap checks.
            for (int i = 0; i < source.size(); i++) {
                for (int j = 0; j < tos.length; j++) {
                    if (validator.isOverlap(froms[i], tos[j])) {
                        return true; // should clone
                    }
                }
            }
        }
        return false;
    }

    /**
     * A shallow clone is enough unless some exec node is an invoke. In that case specialClone
     * gives the copy its own invoke instances.
     */
    public Object clone() {
        try {
            if (execNodes != null) {
                for (int i = 0; i < execNodes.length; i++) {
                    if (execNodes[i] instanceof FlowMapInvoke) {
                        return specialClone();
                    }
                }
            }
            return super.clone();
        } catch (final CloneNotSupportedException e) {}
        return null;
    }

    public boolean clonePipeline() {
        return clonePipeline;
    }

    /*
      List of 'set' maps within input/output 'from's used to check whether
      default maps exist for values from one of the source node sets.
      e.g. %bus% set top-level, %bus/dept% from top-level %bus%.
      Ignore 'copy'.
    */

    FlowMapSet[] findPreSetMaps(final MapWmPathInfo[] froms) {
        if (froms == null) {
            return null;
        }
        final MapValidator validator = flowMap.getValidator();
        FlowMapSet[] setMaps = validator.getSetMaps();
        if (setMaps == null) {
            return null;
        }
        final Vector sets = new Vector();
        MapWmPathInfo setField;
        for (int i = 0; i < setMaps.length; i++) {
            setField = setMaps[i].getParsedPath();
            for (int j = 0; j < froms.length; j++) {
                // Only set paths no deeper than the read path count. For example, a set on bus
                // matches a read of bus/dept, but a set on bus/dept does not match a read of bus.
                if (setField.getPathDepth() <= froms[j].getPathDepth()
                    && validator.isOverlap(setField, froms[j])) {
                    sets.addElement(setMaps[i]);
                    // The break adds each set map at most once, even if it overlaps several reads.
                    break;
                }
            }
        }
        // The result is null rather than an empty array, and checkForClone relies on that null.
        if (sets.size() == 0) {
            return null;
        }
        setMaps = new FlowMapSet[sets.size()];
        sets.copyInto(setMaps);
        return setMaps;
    }

    FlowMapDelete[] getDeleteMaps()
    {
        // The lookup is cached. An empty array marks "looked up, nothing found", so flowMap is
        // asked only once.
        if (deletes == null) {
            deletes = flowMap.getDeleteMaps();
            if (deletes == null) { // -- no delete fields
                deletes = new FlowMapDelete[0];
            }
        }
        // Callers get null, not an empty array, when there is nothing to delete.
        if (deletes.length == 0) { // -- indicate that have no work
            return null;
        }
        return deletes;
    }

    public Object[] getExecNodes() {
        return execNodes;
    }

    // precondition: assume flowMap not null

    public void init(final NSRecord source, final NSRecord target) {
        this.source = source;
        this.target = target;
        final FlowElement[] nodes = flowMap.getNodes();
        if (nodes == null || nodes.length == 0) {
            // With no nodes, execNodes becomes null and clonePipeline keeps its previous value.
            execNodes = null;
            return;
        }

        // Every node must implement MapIf; any other type fails the cast here.
        for (int i = 0; i < nodes.length; i++) {
            ((MapIf) nodes[i]).init(source, target);
        }
        // Order matters. The nodes must be initialized before reordering reads their parsed paths,
        // and checkForClone reads the execNodes built here.
        execNodes = reorderMaps();
        clonePipeline = checkForClone();
    }

    /*
    This code takes a hashtable of map nodes hashed against their absolute
    positions. It extracts the keys into an array and determines the depth of the
    arrays and the maximum value of any of the ints (at least 512). That maximum is
    used as a multiplication factor paralleling the depth of the arrays so each
    position is divided into the next level by a column for each array level, with
    earlier levels counting for more significant digits.

    At this point there is a sortable index composed of a biginteger for each node given.

    Selection Sort is run on the array with a comparison function that can detect equality.
    It doesn't do object to object equality, because equality is equality on the order numbers only.
    */

    public static Object[] lazySort(final Hashtable nodes) {
        // Returns null for an empty table and does no sorting for a single entry.
        if (nodes.size() == 0) {
            return null;
        }
        final Object[] order = new Object[nodes.size()];
        if (order.length == 1) {
            final Enumeration elements = nodes.elements();
            order[0] = elements.nextElement();
            return order;
        }
        // The radix is at least 512 and is raised above the largest digit (position+1), so every
        // level acts as one digit column.
        int node_max = 512;
        int k = 0;
        int depth = 0;
        final Object[] pathPos = new Object[order.length];
        Enumeration keys = nodes.keys();
        while (keys.hasMoreElements()) {
            // Keys are int arrays, which hash and compare by identity. Equal positions from
            // different nodes therefore stay as separate entries and tie on their index below.
            final int[] pos = (int[]) keys.nextElement();
            if (pos != null) {
                for (int i = 0; i < pos.length; i++) {
                    if (pos[i] + 2 > node_max) {
                        node_max = pos[i] + 2;
                    }
                }
            }
            pathPos[k++] = pos;
            if (pos.length > depth) {
                depth = pos.length;
            }
        }
        final BigInteger[] power = new BigInteger[depth];
        final BigInteger inc = BigInteger.valueOf(node_max);
        for (int i = 0; i < depth; i++) {
            power[i] = inc.pow(depth - i - 1);
        }
        final BigInteger[] index = new BigInteger[order.length];
        for (int i = 0; i < pathPos.length; i++) {
            final int[] pos = (int[]) pathPos[i];
            BigInteger bigInt = BigInteger.valueOf(0);
            for (int j = 0; j < pos.length; j++) {
                // Each digit is position+1, so a parent sorts before its children. With depth 2
                // and radix 512: {0} = 512, {0,3} = 512+4 = 516, {1} = 1024. Without the +1, {0}
                // and {0,0} would both be 0.
                bigInt = bigInt.add(power[j].multiply(BigInteger.valueOf(pos[j] + 1)));
            }
            index[i] = bigInt;
        }
        // This is a selection sort. On an equal index, a later entry replaces the one at i when
        // that entry is a FlowMapSet, or when it is a SuperMapCopy and the later one is not a set.
        // As a result, set maps tend to run after copies at the same position.
        for (int i = 0; i < pathPos.length; i++) {
            BigInteger bigInt = index[i];
            k = i;
            for (int j = i + 1; j < pathPos.length; j++) {
                final int comp = bigInt.compareTo(index[j]);
                if (comp == 1) {
                    bigInt = index[j];
                    k = j;
                } else if (comp == 0) {
                    if (nodes.get(pathPos[i]) instanceof FlowMapSet) {
                        bigInt = index[j];
                        k = j;
                    } else if (nodes.get(pathPos[i]) instanceof SuperMapCopy) {
                        if (!(nodes.get(pathPos[j]) instanceof FlowMapSet)) {
                            bigInt = index[j];
                            k = j;
                        }
                    }
                }
            }
            index[k] = index[i];
            index[i] = bigInt;
            final Object o = pathPos[k];
            pathPos[k] = pathPos[i];
            pathPos[i] = o;
        }

        // Selection Sort, end

        for (int i = 0; i < order.length; i++) {
            order[i] = nodes.get(pathPos[i]);
        }
        return order;
    }

    /*
    Need to push the copy maps into the flat execution order.

    precondition: assume flowMap not null
    */

    Object[] reorderMaps() {
        // Builds the flat exec list: unordered nodes first, then nodes sorted by absolute target
        // position, then deletes.
        final Hashtable order = new Hashtable();
        Vector nonorder = new Vector();
        final Vector deletes = new Vector();

        final FlowElement[] nodes = flowMap.getNodes();
        MapWmPathInfo pathInfo; // toPath
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof FlowMapCopy) {
                pathInfo = ((FlowMapCopy) nodes[i]).getParsedTo();
                // Copies and sets with no parsed path are left out of the exec list.
                if (pathInfo != null) {
                    final int[] pos = pathInfo.getAbsPosition();
                    if (pos != null) {
                        order.put(pos, nodes[i]);
                    } else {
                        nonorder.addElement(nodes[i]);
                    }
                }
            } else if (nodes[i] instanceof FlowMapSet) {
                pathInfo = ((FlowMapSet) nodes[i]).getParsedPath();
                if (pathInfo != null) {
                    final int[] pos = pathInfo.getAbsPosition();
                    if (pos != null) {
                        order.put(pos, nodes[i]);
                    } else {
                        nonorder.addElement(nodes[i]);
                    }
                }
            } else if (nodes[i] instanceof FlowMapDelete) {
                deletes.addElement(nodes[i]);
            } else // Run through the nested invoke nodes to insert "from" values
            // from the nested invoke's outputMap as SuperMapCopy's into this
            // additional list, before the superhash order is run.
            {
                // Node types other than copy, set, delete and invoke are not placed in the exec
                // list.
                if (nodes[i] instanceof FlowMapInvoke) {
                    addFieldsForInvoke(order, nonorder, (FlowMapInvoke) nodes[i]);
                }
            }
        }

        Object[] execOrder = null;
        if (order.size() > 0) {
            execOrder = lazySort(order); // sort by absolute target position
        }

        // In the exec order, each invoke is pushed in right before
        // the first of its SuperMapCopy entries.

        if (execOrder != null) {
            final Vector v = new Vector();
            for (int i = 0; i < execOrder.length; i++) {
                if (execOrder[i] instanceof SuperMapCopy) {
                    final SuperMapCopy copy = (SuperMapCopy) execOrder[i];
                    if (!copy.isFound()) {
                        final FlowMapInvoke invoke = copy.getInvokeNode();
                        v.addElement(invoke);
                        copy.setFound(true);
                    }
                }
                v.addElement(execOrder[i]);
            }
            execOrder = new Object[v.size()];
            v.copyInto(execOrder);
        }

        // Unordered entries go through the same invoke insertion as the sorted ones.
        if (nonorder.size() > 0) {
            final int len = nonorder.size();
            final Vector v = new Vector();
            Object o;
            for (int i = 0; i < len; i++) {
                o = nonorder.elementAt(i);
                if (o instanceof SuperMapCopy) {
                    final SuperMapCopy copy = (SuperMapCopy) o;
                    if (!copy.isFound()) {
                        final FlowMapInvoke invoke = copy.getInvokeNode();
                        v.addElement(invoke);
                        copy.setFound(true);
                    }
                }
                v.addElement(o);
            }
            nonorder = v;
        }

        // construct a reordered list (the execList); order is unordered nodes, then sorted order, then deletes.
        // execOrder may be null; nonorder has no nulls.

        int num = nonorder.size() + deletes.size();
        if (execOrder != null) {
            num += execOrder.length;
        }
        final Object[] execs = new Object[num];
        int len;
        int execIndex = 0;
        len = nonorder.size();
        for (int i = 0; i < len; i++) {
            execs[execIndex++] = nonorder.elementAt(i);
        }
        if (execOrder != null) {
            for (int i = 0; i < execOrder.length; i++) {
                execs[execIndex++] = execOrder[i];
            }
        }
        len = deletes.size();
        for (int i = 0; i < deletes.size(); i++) {
            execs[execIndex++] = deletes.elementAt(i);
        }
        return execs;
    }

    private Object specialClone() {
        try {
            final Object[] newNodes = new Object[this.execNodes.length];

            for (int i = 0; i < this.execNodes.length; i++) {
                final Object o = this.execNodes[i];
                if (o instanceof FlowMapInvoke) {
                    // The donor field links each cloned invoke back to the invoke it was cloned
                    // from.
                    newNodes[i] = ((FlowMapInvoke) o).clone();
                    ((FlowMapInvoke) newNodes[i]).donor = (FlowMapInvoke) o;
                } else if (o instanceof SuperMapCopy) {
                    SuperMapCopy smc = (SuperMapCopy) o;
                    final FlowMapInvoke fmi = smc.invoke;
                    smc = (SuperMapCopy) smc.clone();
                    int fmiIndex = -1;
                    int x = 0;
                    // The invoke is found by identity in the original list. Its clone at that
                    // index must already exist, which holds when the invoke comes before this
                    // entry in execNodes.
                    while (fmiIndex == -1) {
                        if (fmi == this.execNodes[x]) {
                            fmiIndex = x;
                        }
                        x++;
                    }
                    // The cloned SuperMapCopy is pointed at the cloned invoke, so the original and
                    // the clone share no invoke.
                    smc.invoke = (FlowMapInvoke) newNodes[fmiIndex];
                    newNodes[i] = smc;
                } else {
                    // All other nodes are shared between the original and the clone.
                    newNodes[i] = this.execNodes[i];
                }
            }
            // Every other field, including flowMap, source, target and deletes, is copied by
            // reference.
            final MapCompiler mc = (MapCompiler) super.clone();
            mc.execNodes = newNodes;
            return mc;
        } catch (final CloneNotSupportedException e) {}
        return null;
    }
}
