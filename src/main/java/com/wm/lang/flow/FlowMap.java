package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Class representing a Flow Map.
 */
public class FlowMap extends FlowElement {
    private static final boolean debug = false;

    public static final String MODE_STANDALONE = "STANDALONE";
    public static final String MODE_INPUT = "INPUT";
    public static final String MODE_OUTPUT = "OUTPUT";
    public static final String MODE_INVOKEINPUT = "INVOKEINPUT";
    public static final String MODE_INVOKEOUTPUT = "INVOKEOUTPUT";

    public static final String KEY_MODE = "mode";
    public static final String KEY_TARGET = "target";
    public static final String KEY_SOURCE = "source";
    
    public static final String HAS_EXPLICIT_MAPPING = "hasexplicitmapping";

    static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";

    String mode; /* encoded as the above */
    MapCompiler compiler;
    MapValidator validator;

    Values target;
    Values source;

    // runtime schemas
    private NSRecord targetRec;
    private NSRecord sourceRec;
    private boolean isSchemaInit = false;
    boolean invokeSameCopy;
    private boolean disabledNodes = false;

    XMLCoder xmlCoder;

    public FlowMap(Values val) {
        /* start with a empty map */
        super(val);
        type = "MAP";
        validator = new MapValidator(this);
    }

    /**
     * Override base class addNode() to provide a level of
     * validation.
     * 
     * @param node
     */
    public void addNode(FlowElement node) {
        // A rejected node is dropped silently. insertNodeAt() reports it on stderr instead.
        if (isValid(node)) {
            super.addNode(node);
            if (validator != null) {
                validator.addAssignedField(node);
            }
        }
    }

    /**
     * Add a xml header to the specified xml string. if one is not present.
     * 
     * @param data
     *            the xml string
     * @return the xml string with a header tag
     */
    protected String addXMLHeader(String data) {
        if (data != null && !data.startsWith("<?xml")) {
            data = new StringBuffer(XMLHEADER).append(data).toString(); //$NON-NLS-1$
        }
        return data;
    }

    /**
     * Overrides Object.clone(); the compiler, if any, is cloned as well.
     * @return a clone of this Element
     */
    public Object clone() {
        FlowMap fm = (FlowMap) super.clone();
        if (compiler != null) {
            fm.compiler = (MapCompiler) compiler.clone();
        }
        return fm;
    }

    /**
     * removes unwanted field nodes from the record
     * 
     * @return the pruned <code>NSRecord</code>
     */
    private NSRecord compressSchema(NSRecord record, String type) {
        FlowElement[] nodes = getNodes();
        if (nodes == null || nodes.length == 0 || record == null) {
            return null;
        }
        if (record instanceof NSRecordRef) {
            return record;
        }
        NSField[] fields = record.getFieldNodes();
        if (fields == null || fields.length == 0) {
            return record;
        }
        boolean isTarget = type.equals("target");
        /* initial mark and sweep */
        record.setUIEditable(true); // the top level itself is marked too
        markRecord(record);

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof FlowMapCopy) { /* COPY MAP */
                MapWmPathInfo pathInfo = isTarget ? ((FlowMapCopy) nodes[i]).getParsedTo() : ((FlowMapCopy) nodes[i])
                        .getParsedFrom();
                filterRecord(record, pathInfo);
            } else if (nodes[i] instanceof FlowMapSet) {
                // Set nodes only write, so they keep fields in the target schema only. Deletes and
                // copies keep fields on either side.
                if (isTarget) {
                    filterRecord(record, ((FlowMapSet) nodes[i]).getParsedPath());
                }
            } else if (nodes[i] instanceof FlowMapDelete) { /* DELETE MAP */
                filterRecord(record, ((FlowMapDelete) nodes[i]).getParsedPath());
            } else if (nodes[i] instanceof FlowMapInvoke) { /* INVOKE MAP */
                // For map invokes, the output map's copy targets are used for the target side and
                // the input map's copy sources for the source side.
                FlowMap map = isTarget ? nodes[i].getOutputMap() : nodes[i].getInputMap();
                FlowMapCopy[] copys = null;

                if (map != null) {
                    copys = map.getCopyMaps();
                }
                if (copys != null) {
                    for (int j = 0; j < copys.length; j++) {
                        MapWmPathInfo pathInfo = isTarget ? copys[j].getParsedTo() : copys[j].getParsedFrom();

                        filterRecord(record, pathInfo);
                    }
                }
            }
        }
        deleteRecord(record);
        return record;
    }

    /**
     * Remove the unwanted fields from source and target schemas
     */
    public void compressSchema(Namespace ns) {

        if (target != null) {
            NSRecord record = NSRecord.createRecord(ns, target);
            record = compressSchema(record, "target");
            target = getRecordValues(record);
        }
        if (source != null) {
            NSRecord record = NSRecord.createRecord(ns, source);
            record = compressSchema(record, "source");
            source = getRecordValues(record);
        }
    }

    /**
     * unmarshall the xml string into Values
     * 
     * @param str
     *            the xml string representing the Values
     * @return Values
     */
    Values decodeValues(String str) {
        if (str == null || str.length() == 0)
            return null;
        XMLCoder coder = getXMLCoder();
        Values val = null;
        // The coder writes no header, so one is added before decoding when the stored text lacks
        // it.
        try {
            str = addXMLHeader(str);
            val = coder.decodeFromBytes(str.getBytes("UTF8")); //$NON-NLS-1$
            val = val.getValues("xml");
        } catch (Exception e) {
            if (JournalLogger.isLogEnabled(18, 50, 1)) { // error level
                JournalLogger.log(18, 50, 1, e.toString());
            }
            return null;
        }
        return val;
    }

    /**
     * Returns a deep clone of this Object.
     */
    public Object deepClone() {
        FlowMap clone = (FlowMap) super.deepClone();
        clone.validator = new MapValidator(clone);
        return clone;
    }

    /**
     * delete all the marked items from the pipeline
     * 
     * @param pipeline
     */
    void deleteMarkedNodes(IData pipeline) {
        // Requires init() to have created the compiler.
        FlowMapDelete[] deletes = compiler.getDeleteMaps();

        if (deletes == null) {
            return;
        }
        for (int i = 0; i < deletes.length; i++) {
            deletes[i].deleteMarker(pipeline);
        }
    }

    /**
     * Override deleteNode() to delete assigned fields.
     * 
     * @param node
     */
    public void deleteNode(FlowElement node) {
        super.deleteNode(node);
        if (validator != null) {
            validator.deleteAssignedField(node);
        }
    }

    /**
     * Override to delete assigned fields.
     * 
     * @param index
     */
    public void deleteNodeAt(int index) {
        // The node must be fetched before removal, since afterwards the index refers to a
        // different node.
        FlowElement node = getNodeAt(index);
        super.deleteNodeAt(index);
        if (validator != null) {
            validator.deleteAssignedField(node);
        }
    }

    /**
     * A record still marked editable loses all its fields, but the record itself remains. Inside a
     * used record, only child records are examined, so non-record fields next to a used field are
     * always kept.
     */
    private void deleteRecord(NSRecord record) {
        if (!record.isUIEditable()) {
            NSField[] fields = record.getFieldNodes();

            if (fields == null) {
                return;
            }
            for (int i = 0; i < fields.length; i++) {
                // Fields of type 2 are handled as records (cast to NSRecord) here and in the other
                // recursive walks.
                if (fields[i].getType() == NSField.FIELD_RECORD) {
                    deleteRecord((NSRecord) fields[i]);
                }
            }
        } else {
            record.removeAllFields();
            return;
        }
    }

    /**
     * Marshal the Values into xml string.
     * 
     * @param val
     *            The Values object to be marshalled.
     * @return A xml string.
     */
    String encodeValues(Values val) {
        if (val == null) {
            return null;
        }
        // The payload is wrapped under the "xml" key, which decodeValues() unwraps; both must use
        // the same key.
        Object[][] in = { { "xml", val } }; //$NON-NLS-1$
        XMLCoder coder = getXMLCoder();
        try {
            byte[] encData = coder.encodeToBytes(new Values(in));
            return new String(encData, "UTF8");
        } catch (Exception e) {
            if (JournalLogger.isLogEnabled(17, 50, 1)) { // warn level
                JournalLogger.log(17, 50, 1, e.toString());
            }
        }
        return null;
    }

    /**
     * mark the fields along the pathInfo in the record as not editable
     * 
     * @param record
     * @param path
     */
    private void filterRecord(NSRecord record, MapWmPathInfo path) {
        if (record == null || path == null) {
            return;
        }
        WmPathItem[] items = path.getPathItems();
        NSRecord parent = record;
        for (int i = 0; i < items.length; i++) {
            NSField field = NSRecordWmPathProcessor.get(parent, items[i]);

            if (field == null) {
                return;
            }
            field.setUIEditable(false);
            if (i == 0) {
                record.setUIEditable(false); // for top level record
            }
            if (field.getType() != NSField.FIELD_RECORD) { // if the last reference, then its ok !
                return;
            }
            parent = (NSRecord) field; // for the next loop
        }
    }

    /**
     * Convert this object to/from IData
     */
    public IData getAsData() {
        IData parData = super.getAsData();

        IDataCursor ic = parData.getCursor();
        IDataUtil.put(ic, KEY_MODE, mode == null ? "STANDALONE" : mode);
        if (source != null) {
            IDataUtil.put(ic, KEY_SOURCE, source);
        }
        if (target != null) {
            IDataUtil.put(ic, KEY_TARGET, target);
        }
        ic.destroy();
        return parData;
    }

    /**
     * Return a list of Map Copy nodes for this FlowMap.
     * 
     * @return Array of the FlowMapCopy objects.
     */
    public FlowMapCopy[] getCopyMaps() {
        return validator.getCopyMaps();
    }

    /**
     * Return a list of Map Delete nodes for this FlowMap source.
     * 
     * @return Array of the FlowMapDelete objects.
     */
    public FlowMapDelete[] getDeleteMaps() {
        return validator.getDeleteMaps();
    }

    /**
     * Return invalid transformers if defined
     * 
     * @return Array of the invalid transformers or null if none are present
     */
    public FlowMapInvoke[] getInvalidTransformers() {
        if (validator != null) {
            return validator.getInvalidTransformers();
        }
        return null;
    }

    /**
     * Return a list of Map Invoke nodes for this FlowMap source.
     * 
     * @return Array of the FlowMapInvoke objects.
     */
    public FlowMapInvoke[] getInvokeMaps() {
        return validator.getInvokeMaps();
    }

    /**
     * @return the mode of this map
     */
    public String getMode() {
        return mode;
    }

    /**
     * recursively converts the record and its fields into Values
     * 
     * @param record
     * @return Values
     */
    private Values getRecordValues(NSRecord record) {
        if (record == null) {
            return null;
        }
        Values v = record.getValues();
        NSField[] children = record.getFieldNodes();

        if (children == null || children.length == 0) {
            return v;
        }
        Values[] vals = new Values[children.length];

        for (int i = 0; i < children.length; i++) {
            if (children[i] == null) {
                continue;
            }

            if (children[i].getType() == NSField.FIELD_RECORD) {
                vals[i] = getRecordValues((NSRecord) children[i]);
            } else {
                vals[i] = children[i].getValues();
            }
        }
        v.put("rec_fields", vals);
        return v;
    }

    /**
     * Convert this object to a Reportable element to be reported to JournalLogger.
     * 
     */
    public Values getReportable() {
        Values reportableData = super.getReportable();
        reportableData.put(KEY_MODE, mode == null ? MODE_STANDALONE : mode);
        
        // Any copy, set or delete counts as explicit mapping. Map invokes alone do not.
        boolean explicitmapping = (this.getCopyMaps()!= null && this.getCopyMaps().length > 0) || (this.getSetMaps()!= null && this.getSetMaps().length > 0) || (this.getDeleteMaps()!= null && this.getDeleteMaps().length > 0);
        reportableData.put(HAS_EXPLICIT_MAPPING, explicitmapping ? "true" : "false");
        
        FlowMapInvoke[] invokes = this.getInvokeMaps();
        if(invokes!=null)
        {
        	Vector mapinvokes = new Vector(invokes.length);
        	for (int i = 0; i < invokes.length; i++) {
        		mapinvokes.addElement(invokes[i].getReportable());
        	}
        	reportableData.put("mapinvokenodes", mapinvokes);
        }
        return reportableData;
    }

    /**
     * Return a list of Map Set nodes for this FlowMap source.
     * 
     * @return Array of the FlowMapSet objects.
     */
    public FlowMapSet[] getSetMaps() {
        return validator.getSetMaps();
    }

    /**
     * @param ns
     */
    public NSRecord getSource(Namespace ns) {
        return source != null ? NSRecord.createRecord(ns, source) : null;
    }

    /**
     * @param ns
     */
    public NSRecord getTarget(Namespace ns) {
        return target != null ? NSRecord.createRecord(ns, target) : null;
    }

    /**
     * Return the (human readable) status of the target node.
     * 
     * @param map
     *            Map that is being validated.
     * @returns A status string.
     */
    public String getValidation(FlowElement map) {
        return validator.getValidation(map);
    }

    /**
     * Return the map vaidator for this map.
     * 
     * @return The map validator
     */
    public MapValidator getValidator() {
        return validator;
    }

    /**
     * Get the state of this object as values.
     * 
     * @return A values object containing the persisted state of this object.
     */
    public Values getValues() {
        Values parData = super.getValues();
        parData.put(KEY_MODE, mode == null ? "STANDALONE" : mode);
        String encoded = encodeValues(source);
        if (encoded != null) {
            parData.put(KEY_SOURCE, encoded);
        }
        encoded = encodeValues(target);
        if (encoded != null) {
            parData.put(KEY_TARGET, encoded);
        }
        return parData;
    }

    XMLCoder getXMLCoder() {
        // One coder is created lazily and reused for every encode and decode on this map.
        if (xmlCoder == null) {
            xmlCoder = new XMLCoder(true);
            xmlCoder.setUseXMLHeader(false);
        }
        return xmlCoder;
    }

    /**
     * Do a validation.
     */
    public void init(Namespace ns) {

        // Order matters. The validator is filled before the compiler is built, and the schemas and
        // nested invoke maps are set up before compiler.init() reads them.
        validator.validate();
        compiler = new MapCompiler(this);
        initSchema(ns);

        FlowMapInvoke[] nodes = validator.getInvokeMaps();

        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                FlowMap fm = nodes[i].input_map;
                if (fm != null) {
                    fm.init(ns);
                }
                fm = nodes[i].output_map;
                if (fm != null) {
                    fm.init(ns);
                }
            }
        }
        // Needs sourceRec and targetRec from initSchema(). Either may be null when no schema was
        // stored.
        compiler.init(sourceRec, targetRec);

        // Remember whether disabled Map Invokes are present, so that invoke() skips them
        Object[] tempNodes = compiler.getExecNodes();
        if (tempNodes != null) {
            for (int i = 0; i < tempNodes.length; i++) {
                if (tempNodes[i] instanceof FlowMapInvoke) {
                    if (!((FlowElement) tempNodes[i]).isEnabled()) {
                        disabledNodes = true;
                    }
                } else if (tempNodes[i] instanceof SuperMapCopy) {
                    // A super copy with no map invoke counts as disabled, so invoke() drops it
                    // instead of dereferencing the missing invoke.
                    if (((SuperMapCopy) tempNodes[i]).getMapInvoke() == null) {
                        disabledNodes = true;
                    } else if (!((SuperMapCopy) tempNodes[i]).getMapInvoke().isEnabled()) {
                        disabledNodes = true;
                    }
                }
            }
        }
    }

    /* create the runtime source and target records from the stored schemas */
    void initSchema(Namespace ns) {
        targetRec = target != null ? NSRecord.createRecord(ns, target) : null;
        sourceRec = source != null ? NSRecord.createRecord(ns, source) : null;
        isSchemaInit = true;
    }

    /**
     * Override insertNodeAt() to provide a level of validation.
     * 
     * @param node
     */
    public void insertNodeAt(FlowElement node, int index) {
        if (isValid(node)) {
            super.insertNodeAt(node, index);
            if (validator != null) {
                validator.addAssignedField(node);
            }
        } else { /* error */
            System.err.println("Rejecting: " + node);
        }
    }

    /**
     * Called to invoke the map on the given pipeline.
     * 
     * @param pipeline
     */
    public void invoke(IData pipeline) {
        invoke(pipeline, null);
    }

    private void invoke(IData pipeline, FlowState fs) {
        // When the compiler asks for it, copies and map invokes also get a separate clone of the
        // pipeline. Set, delete and super copy nodes only see the original.
        IData cloned = compiler.clonePipeline() ? MapUtil.cloneIDataObject(pipeline) : pipeline;
        Object[] nodes = compiler.getExecNodes();
        // If Map Invokes are disabled. Recompute Nodes
        if (disabledNodes && nodes != null) {
            ArrayList active = new ArrayList(nodes.length);
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] instanceof FlowMapInvoke) {
                    if (((FlowElement) nodes[i]).isEnabled()) {
                        active.add(nodes[i]);
                    }
                } else if (nodes[i] instanceof SuperMapCopy) {
                    if (((SuperMapCopy) nodes[i]).getMapInvoke() != null
                            && ((SuperMapCopy) nodes[i]).getMapInvoke().isEnabled()) {
                        active.add(nodes[i]);
                    }
                } else {
                    active.add(nodes[i]);
                }
            }
            nodes = active.toArray();
        }
        if (nodes == null || nodes.length == 0) {
            if (fs != null && fs.isStepMap()) {
                fs.setDone(true);
                fs.setStepMap(false);
            }
            return;
        }
        int from = 0;
        int to = nodes.length;
        // Step mode runs one node per call. The first call only positions: nextMap 0 becomes 1,
        // from is -1 and nothing runs. Later calls run nodes[nextMap - 2]. With 3 nodes the stored
        // nextMap goes 1, 2, 3, then -1, running nodes 0, 1 and 2, and the call after that ends
        // the step sequence.
        if (fs != null && fs.isStepMap()) {
            int nextMap = fs.getNextMap();
            if (nextMap < 0) {
                fs.setDone(true);
                fs.setNextMap(0);
                fs.setStepMap(false);
                fs.setChildResults(null);
                return;
            }
            // The incremented value is stored before anything runs, so the FlowState already
            // points past the node this call executes.
            nextMap++; /* one node forward */
            /* reached done state */
            if (nextMap > to) {
                fs.setNextMap(-1);
            } else {
                fs.setNextMap(nextMap);
            }
            from = nextMap - 2;
            to = from + 1;
        }
        if (from >= 0) {
            for (int i = from; i < to; i++) {
                if (nodes[i] instanceof FlowMapCopy) { /* COPY MAP */
                    FlowMapCopy copy = (FlowMapCopy) nodes[i];
                    if (!copy.isSameFieldCopy()) {
                        copy.copy(pipeline, cloned);
                    }
                } else if (nodes[i] instanceof FlowMapSet) { /* SET MAP */
                    ((FlowMapSet) nodes[i]).set(pipeline);
                } else if (nodes[i] instanceof FlowMapDelete) { /* DELETE MAP */
                    ((FlowMapDelete) nodes[i]).markDelete(pipeline);
                } else if (nodes[i] instanceof FlowMapInvoke) { /* INVOKE MAP */
                    if (((FlowElement) nodes[i]).isEnabled()) {
                        ((FlowMapInvoke) nodes[i]).invokeService(cloned, fs);
                    }
                } else if (nodes[i] instanceof SuperMapCopy) {
                    // Not null here: init() sets disabledNodes for any SuperMapCopy without a map
                    // invoke, and such nodes are then filtered out above.
                    if (((SuperMapCopy) nodes[i]).getMapInvoke().isEnabled()) {
                        ((SuperMapCopy) nodes[i]).copy(pipeline);
                    }
                }
                // Deletes only mark fields while the nodes run, so fields stay readable by later
                // nodes. The marked fields are removed once the last node has run, which in step
                // mode is only on the call that runs it.
                if ((i == (nodes.length - 1))) {
                    deleteMarkedNodes(pipeline);
                }
            }
        }

        if (fs != null && fs.isStepMap()) {
            // nodes can be: FlowElement or FlowMapInvoke or SupermapCopy
            // index of next node calculated prior to executing this node in 'from'
            if (fs.getNextMap() < 0) { /* no next map */
                fs.supermapPath = null;
            } else {
                // the index of next node is 'from + 1' since we executed 'nodes[from]' above
                Object nextItem = nodes[from + 1];
                if (nextItem instanceof FlowMapInvoke) {
                    FlowMapInvoke nextNode = (FlowMapInvoke) nextItem;
                    fs.supermapPath = new String[] { nextNode.donor.getPathByRef() };
                } else if (nextItem instanceof SuperMapCopy) {
                    SuperMapCopy nextNode = (SuperMapCopy) nextItem;
                    FlowMapInvoke fmi = nextNode.getMapInvoke();
                    nextNode.getMapCopy();
                    fmi.getOutputMap();
                    fs.supermapPath = new String[] { fmi.donor.getPathByRef(), nextNode.getMapCopy().getPathByRef(fmi.donor.getOutputMap()) };
                } else {
                    FlowElement nextNode = (FlowElement) nextItem;
                    fs.supermapPath = new String[] { nextNode.getPathByRef() };
                }
            }

        }
        if (fs != null) {
            fs.setChildResults(null);
        }
    }

    public void invoke(FlowState state) {
        if (state.getMapLog() != null) {
            MapError mapLog = state.getMapLog();
            mapLog.logLastField(null);
            mapLog.addLogs(state.getPipeline());
        }
        // Logs added before the run are removed in finally, even when the map throws.
        try {
            invoke(state.getPipeline(), state);
            // Only a standalone map that is not stepping ends the step here. Input and output maps
            // leave that to their owner.
            if (MODE_STANDALONE.equals(mode) && !state.isStepMap()) {
                state.setDone(true);
            }
        } finally {
            if (state.getMapLog() != null) {
                MapError mapLog = state.getMapLog();
                mapLog.removeLogs(state.getPipeline());
            }
        }
    }

    /* input pipelet has in pipeline's values and 'returns' its results into pipelet
     * supers : returns into pipeline
     * standalone : returns into pipeline
     */
    public void invokeInputPipelet(IData pipeline, IData pipelet) {
        // Only copy and set nodes run here. Invokes and deletes are ignored, and copies read the
        // pipelet as their first argument. Needs the compiler from init().
        Object[] nodes = compiler.getExecNodes();

        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof FlowMapCopy) { /* COPY MAP */
                ((FlowMapCopy) nodes[i]).copy(pipelet, pipeline, pipeline);
            } else if (nodes[i] instanceof FlowMapSet) { /* SET FIELD VALUE MAP */
                ((FlowMapSet) nodes[i]).set(pipelet, pipeline);
            }
        }
    }

    public void invokeOutputPipelet(IData pipeline, IData pipelet) {
        // Only copy nodes run. Needs the compiler from init().
        Object[] nodes = compiler.getExecNodes();

        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] instanceof FlowMapCopy) { /* COPY MAP */
                ((FlowMapCopy) nodes[i]).copy(pipeline, pipelet);
            }
        }
    }

    /**
     * Determine if the specified child node is allowed to be added as a child
     * of this node using a list (built internal) of target fields nodes.
     * 
     * @param map
     *            Map to be validated.
     */
    public boolean isValid(FlowElement map) {
        return validator.isValid(map);
    }

    /**
     * Determine if the specified field is already assigned.
     * 
     * @param to
     *            The field to look for.
     */
    public boolean isValidAssignedField(String to) {
        return validator.isValidAssignedField(to);
    }

    /**
     * Determine if the specified possible copy is valid using this claas as a
     * validator.
     * 
     * @param from
     *            The 'from' string.
     * @param to
     *            The 'to' string
     */
    public boolean isValidCopy(String from, String to) {
        return validator.isValidCopy(from, to, false);
    }

    /**
     * For implicit copies, images cannot be fed back in to their descendents.
     */
    public boolean isValidImplicit(String from, String to) {
        // The implicit-only check runs first. Then the same validator check as an explicit copy
        // applies.
        if (!FlowMapCopy.isValidImplicit(from, to)) {
            return false;
        }
        return isValidCopy(from, to);
    }

    /* reset the uneditable marks of all the fields in this record */
    private void markRecord(NSRecord record) {
        NSField[] fields = record.getFieldNodes();
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].setUIEditable(true);
            if (fields[i].getType() == NSField.FIELD_RECORD) {
                markRecord((NSRecord) fields[i]);
            }
        }
    }

    public void setCopyMode(boolean invokeSameCopy) {
        this.invokeSameCopy = invokeSameCopy;
    }

    /**
     * Set the state of this object from values.
     * 
     * @param val
     *            A values object containing the persisted state of this object.
     */
    public void setFromData(IData val) {
        if (val == null) {
            return;
        }
        super.setFromData(val);
        IDataCursor ic = val.getCursor();
        mode = IDataUtil.getString(ic, KEY_MODE);

        if (mode == null) {
            mode = MODE_STANDALONE;
        }
        target = Values.use(IDataUtil.getIData(ic, KEY_TARGET));
        source = Values.use(IDataUtil.getIData(ic, KEY_SOURCE));
        ic.destroy();
        // The runtime records are dropped so that init() rebuilds them from the new schemas.
        targetRec = sourceRec = null;
        isSchemaInit = false;
    }

    /**
     * @param mode
     *            The mode to set.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setSchemaInfo(NSRecord sourceSchema, NSRecord targetSchema) {

        sourceRec = compressSchema((NSRecord) sourceSchema.deepClone(), "source");
        targetRec = compressSchema((NSRecord) targetSchema.deepClone(), "target");
        source = getRecordValues(sourceRec);
        target = getRecordValues(targetRec);
        sourceRec = null; // discard the schemas
        targetRec = null;
        isSchemaInit = false;
    }

    public void setValues(Values val) {
        if (val == null) {
            return;
        }
        super.setValues(val);
        mode = val.getString(KEY_MODE);
        // A missing mode is read as STANDALONE, matching what getValues() writes for a null mode.
        if (mode == null) {
            mode = MODE_STANDALONE;
        }
        target = decodeValues(val.getString(KEY_TARGET));
        source = decodeValues(val.getString(KEY_SOURCE));
        // The runtime records are dropped so that init() rebuilds them from the new schemas.
        targetRec = sourceRec = null;
        isSchemaInit = false;
    }
}
