package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.pluggable.WmIDataList;

import java.lang.reflect.Array;
import java.util.Vector;

public class FlowLoop extends FlowElement {

    // Constants used for Values keys
    public static final String KEY_LOOP_INARRAY = "in-array";
    public static final String KEY_LOOP_OUTARRAY = "out-array";

    /**
	 * Used to reference the iteration variable, which tells what iteration the
	 * loop is currently processing
	 */
    public static final String KEY_LOOP_ITERATION = "$iteration";

    MapWmPathInfo inarray;
    MapWmPathInfo outarray;

    // Runtime state of the loop
    int position;
    int looplen;
    Object[] pipeline_inarray;
    Vector pipeline_outarray;
    Object[] saved_outarray;
    Class inarray_type;

    // Keys for the runtime state
    static final String KEY_LOOP_STATE_POSITION = "position";
    static final String KEY_LOOP_STATE_LOOPLEN = "looplen";
    static final String KEY_LOOP_STATE_INARRAY = "inarray";
    static final String KEY_LOOP_STATE_OUTARRAY = "outarray";
    static final String KEY_LOOP_STATE_SAVEDOUTARRAY = "savedOutarray";
    static final String KEY_LOOP_STATE_INARRAYTYPE = "inarrayType";


    /**
     * Construct a FlowLoop from a Values object
     *
     * @param val  Values
     */
    public FlowLoop(Values val) {
        super(val);
        type = "LOOP";
    }

    /**
     * wrapup processing
     */
    private void exit(FlowState state, IData pipeline, boolean updateOutArray) {
        // add the complete data for this iteration into the out-array
        if (pipeline_outarray != null && updateOutArray) {
            updateOutArray(pipeline);
        }
        // leave the out pipeline in original format
        if (pipeline_inarray != null) {
            IDataWmPathProcessor.putNode(pipeline, pipeline_inarray, inarray.getPathItems());
        }
        if (pipeline_outarray != null) {
            IDataWmPathProcessor.putNode(pipeline, stronglyType(pipeline_outarray, saved_outarray, inarray_type), outarray.getPathItems());
        }
        // remove the loop iteration indicator
        IDataCursor cursor = pipeline.getCursor();
        if (cursor.first(KEY_LOOP_ITERATION)) {
            cursor.delete();
        }
        cursor.destroy();
        state.setDone(true);
    }

    public IData getAsData() {
        String inS = inarray == null ? null : inarray.getPathString();
        String outS = outarray == null ? null : outarray.getPathString();
        IData data = super.getAsData();
        IDataCursor cursor = data.getCursor();
        if (inS != null) {
            IDataUtil.put(cursor, KEY_LOOP_INARRAY, inS);
        }
        if (outS != null) {
            IDataUtil.put(cursor, KEY_LOOP_OUTARRAY, outS);
        }
        cursor.destroy();

        return data;
    }

    /**
     * Return the name of the input array
     *
     * @return String (name of input array)
     */
    public String getInArray() {
        return inarray == null ? null : inarray.getPathString();
    }

    /**
     * Return the name of the output array
     *
     * @return String (name of output array)
     */
    public String getOutArray() {
        return outarray == null ? null : outarray.getPathString();
    }

    /**
     * Return the properties of the FlowLoop
     *
     * @return NSRecord
     */
    public NSRecord getProperties() {
        NSRecord params = super.getProperties();
        params.addField(new NSField(null, KEY_LOOP_INARRAY, NSField.FIELD_STRING, NSField.DIM_SCALAR));
        params.addField(new NSField(null, KEY_LOOP_OUTARRAY, NSField.FIELD_STRING, NSField.DIM_SCALAR));
        return params;
    }

    public Values getReportable() {
        String inS = inarray == null ? null : inarray.getPathString();
        String outS = outarray == null ? null : outarray.getPathString();
        Values vals = new Values(new Object[][]{
                {KEY_LOOP_INARRAY, inS},
                {KEY_LOOP_OUTARRAY, outS},
        });
        return super.getReportable().copyFrom(vals);
    }

    /**
     * Return the run-time state of FlowLoop.
     *
     * @return Values
     */
    public Values getStateValues() {
        // Position and length are stored as strings and read back with getInt; the component type
        // is stored by class name for Class.forName.
        Values vals = new Values(new Object[][]{
                {KEY_LOOP_STATE_POSITION, String.valueOf(position)},
                {KEY_LOOP_STATE_LOOPLEN, String.valueOf(looplen)},
                {KEY_LOOP_STATE_INARRAY, pipeline_inarray},
                {KEY_LOOP_STATE_OUTARRAY, pipeline_outarray},
                {KEY_LOOP_STATE_SAVEDOUTARRAY, saved_outarray},
                {KEY_LOOP_STATE_INARRAYTYPE, inarray_type.getName()},
        });
        // Loop state is copied last, so its keys override same-named keys from the base state.
        return super.getStateValues().copyFrom(getValues()).copyFrom(vals);
    }

    /**
     * Return the values (name, type and properties) of the FlowLoop
     *
     * @return Values
     */
    public Values getValues() {
        String inS = inarray == null ? null : inarray.getPathString();
        String outS = outarray == null ? null : outarray.getPathString();
        Values vals = new Values(new Object[][]{
                {KEY_LOOP_INARRAY, inS},
                {KEY_LOOP_OUTARRAY, outS},
        });
        return super.getValues().copyFrom(vals);
    }

    public void init(FlowState state) {
        position = 0;
        looplen = 0;
        pipeline_inarray = null;
        pipeline_outarray = null;
        saved_outarray = null;
    }

    public void invoke(FlowState state) {
        if (JournalLogger.isLogEnabled(6, 49, 7))
            JournalLogger.log(6, 49, 7,
                    getDebugLabel(), state.toString());

        IData pipeline = state.getPipeline();

        WmIDataList[] starTables = null;
        // A null input array marks the first entry into this loop. Later entries resume the
        // current iteration, and init clears it again.
        if (pipeline_inarray == null) {
            // first iteration
            if (inarray == null) {
                // A missing in-array property ends the flow with an exit signal, not a silent
                // finish.
                FlowExit ex = new FlowExit(new com.wm.util.Values(new Object[][]{
                        {"from", "$flow"},
                        {"signal", FlowExit.signalOptions[1]}
                }));
                ex.setLocalizedExceptionInfo(FlowExceptionBundle.NO_PROP_IN_ARRAY, "", getVerboseName(state.getLocale()));
                state.setExit(ex);
                state.setDone(true);
                return;
            }
            Object newInput = IDataWmPathProcessor.getNode(pipeline, inarray.getPathItems());
            // A missing or non-array input ends the loop quietly, without an exit signal.
            if (newInput == null || !newInput.getClass().isArray()) {
                // No error if there was no input
                state.setDone(true);
                return;
            }
            // add the contents of the input array to the input queue
            pipeline_inarray = (Object[]) newInput;
            looplen = pipeline_inarray.length;
            inarray_type = pipeline_inarray.getClass().getComponentType();
            if (inarray_type == null) {
                if (JournalLogger.isLogEnabled(10, 49, 7))
                    JournalLogger.log(10, 49, 7,
                            getName(), inarray.getPathDisplayString());
                // A negative length makes the looplen <= 0 check below finish the step.
                looplen = -1; // make it fail
            }
            // is there an out array?
            if (outarray != null) {
                // The table info is read before the out-array is removed from the pipeline and is
                // restored at the end of every invoke.
                starTables = TableUtil.findTable(pipeline, outarray.getPathItems());
                Object newOutput = IDataWmPathProcessor.getNode(pipeline, outarray.getPathItems());
                if (newOutput != null) {
                    if (newOutput.getClass().isArray()) {
                        // A size mismatch is only logged; the loop still runs over the input
                        // length.
                        if (((Object[]) newOutput).length != pipeline_inarray.length) {
                            // log that in array and out array are not the same size
                            if (JournalLogger.isLogEnabled(15, 49, 7))
                                JournalLogger.log(15, 49, 7,
                                        getDebugLabel(), state.toString());
                        }
                        saved_outarray = (Object[]) newOutput;
                        pipeline_outarray = new Vector();
                        // remove it from the pipeline
                        IDataWmPathProcessor.putNode(pipeline, null, outarray.getPathItems());
                    }
                } else {
                    pipeline_outarray = new Vector();
                }
            }
            if (looplen > 0) {
                setNextInitValues(pipeline);
            }
        }
        // On an exit signal, the current iteration's result is not appended to the out-array.
        if (state.shouldExit(this)) {
            exit(state, pipeline, false);
            state.willExit();
        } else {
            // catch edge case
            if (looplen <= 0) {
                exit(state, pipeline, false);
                if (starTables != null && starTables.length > 0) {
                    TableUtil.recoverTable(pipeline, outarray.getPathItems(), starTables);
                }
                return;
            }
            IDataCursor cursor = pipeline.getCursor();
            if (cursor.first(KEY_LOOP_ITERATION)) {
                // $iteration is 1-based: position 0 is published as "1".
                cursor.setValue(String.valueOf(position + 1));
            } else {
                cursor.insertAfter(KEY_LOOP_ITERATION, String.valueOf(position + 1));
            }
            cursor.destroy();
            // If we have an error, exit
            if (state.getError() != null) {
                exit(state, pipeline, false);
                state.willExit();
                return;
            }
            // A null here means every child step of this iteration has run.
            if (state.pushNextNode() == null) {
                // is this the last node in the loop
                if (position + 1 >= looplen) {
                    // the last node is processed and done, cleanup the loop
                    exit(state, pipeline, true);
                } else {
                    // go around again
                    nextIteration(state, pipeline, true);
                }
            }
        }
        if (starTables != null && starTables.length > 0) {
            TableUtil.recoverTable(pipeline, outarray.getPathItems(), starTables);
        }
    }

    private void nextIteration(FlowState state, IData pipeline, boolean updateOutArray) {
        // add the complete data for this iteration into the out-array
        if (pipeline_outarray != null && updateOutArray) {
            updateOutArray(pipeline);
        }
        position++;
        IDataCursor cursor = pipeline.getCursor();
        if (cursor.first(KEY_LOOP_ITERATION)) {
            cursor.setValue(String.valueOf(position + 1));
        } else {
            cursor.insertAfter(KEY_LOOP_ITERATION, String.valueOf(position + 1));
        }
        cursor.destroy();
        setNextInitValues(pipeline);
        // Restart the child steps from the first one for the new position.
        state.setNextNode(0);
    }

    /**
     * Set the property information for this container from the supplied IData.
     *
     * @param val
     *            IData
     */
    public void setFromData(IData val) {
        // We must set the properties of the super class as well
        super.setFromData(val);
        IDataCursor cursor = val.getCursor();
        inarray = MapWmPathInfo.create(IDataUtil.getString(cursor, KEY_LOOP_INARRAY));
        outarray = MapWmPathInfo.create(IDataUtil.getString(cursor, KEY_LOOP_OUTARRAY));
        cursor.destroy();
    }

    /**
     * Requires position to be below the input length. Children see the current element at the
     * in-array path instead of the whole array, and exit puts the full array back.
     */
    private void setNextInitValues(IData pipeline) {
        // add the individual data to the in array
        IDataWmPathProcessor.putNode(pipeline, pipeline_inarray[position], inarray.getPathItems());
        // A pre-existing out-array can be shorter than the input; iterations past its end get no
        // seeded value.
        if (saved_outarray != null && position < saved_outarray.length) {
            // set this stored element of the array into the out-array
            IDataWmPathProcessor.putNode(pipeline, saved_outarray[position], outarray.getPathItems());
        }
    }

    /**
     * Set the run-time state for FlowLoop
     */
    public void setStateValues(Values val) {
        super.setStateValues(val);
        setValues(val);
        try {
            position = val.getInt(KEY_LOOP_STATE_POSITION);
            looplen = val.getInt(KEY_LOOP_STATE_LOOPLEN);
            pipeline_inarray = (Object[]) val.get(KEY_LOOP_STATE_INARRAY);
            pipeline_outarray = (Vector) val.get(KEY_LOOP_STATE_OUTARRAY);
            saved_outarray = (Object[]) val.get(KEY_LOOP_STATE_SAVEDOUTARRAY);
            inarray_type = Class.forName(val.getString(KEY_LOOP_STATE_INARRAYTYPE));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set values (name, type and properties) of the FlowLoop
     */
    public void setValues(Values val) {
        super.setValues(val);
        inarray = MapWmPathInfo.create(val.getString(KEY_LOOP_INARRAY));
        outarray = MapWmPathInfo.create(val.getString(KEY_LOOP_OUTARRAY));
    }

    /**
     * Builds the final out-array from the items collected per iteration, merged with any out-array
     * that already existed before the loop. The element type is the single class shared by all
     * non-null items. For example, three String results give a String[]. Mixed classes that are
     * all IData give an IData[], and any other mix falls back to the input array's component type.
     * An all-null or empty result gives an IData[].
     */
    private static Object stronglyType(Vector outarray, Object[] saved, Class defaultType) {
        if (outarray == null) {
            return null;
        }
        Object[] collect = null;
        // Try and match with saved_outarray
        if (saved != null) {
            // When no more items were collected than the saved array holds, the saved array itself
            // is reused and written in place. A collected item replaces a saved slot only if that
            // slot is null or holds the same class. Saved slots beyond the collected count are
            // kept.
            if (outarray.size() <= saved.length) {
                collect = saved;
                for (int i = 0, len = outarray.size(); i < len; i++) {
                    Object o = outarray.elementAt(i);
                    if (o != null && (collect[i] == null || o.getClass() == collect[i].getClass())) {
                        collect[i] = outarray.elementAt(i);
                    }
                }
            } else {
                // More items than the saved array holds: collected items win, and saved values
                // only fill the null slots within the saved length.
                collect = new Object[outarray.size()];
                outarray.copyInto(collect);
                for (int i = 0, len = saved.length; i < len; i++) {
                    if (collect[i] == null) {
                        collect[i] = saved[i];
                    }
                }
            }
        } else {
            collect = new Object[outarray.size()];
            outarray.copyInto(collect);
        }
        // try to determine the most specific type
        Class stype = null;
        boolean allIData = true;
        for (int i = 0, len = collect.length; i < len; i++) {
            Object item = collect[i];
            if (item != null) {
                Class cl = item.getClass();
                if (cl != null) {
                    if (stype == null) {
                        stype = cl;
                    } else if (stype != cl) {
                        stype = null;
                        for (int j = i; j < len && allIData; j++) {
                            allIData = collect[j] == null || collect[j] instanceof IData;
                        }
                        break;
                    }
                }
                if (allIData) {
                    allIData = item instanceof IData;
                }
            }
        }
        // create a new array of the most appropriate type
        Object result = null;
        int len = collect.length;
        if (stype == null && allIData) {
            result = new IData[len];
        } else {
            if (stype == null) {
                stype = defaultType;
            }
            result = Array.newInstance(stype, len);
        }
        for (int i = 0; i < len; i++) {
            Array.set(result, i, collect[i]);
        }
        return result;
    }

    /**
     * At the end of an iteration the out-array path holds that iteration's single result. An entry
     * is appended on every call, so there is one entry per completed iteration. The path is then
     * cleared so the next iteration starts without the previous result.
     */
    private void updateOutArray(IData pipeline) {
        Object data = IDataWmPathProcessor.getNode(pipeline, outarray.getPathItems());
        // keep a copy that is independent of later changes to the pipeline
        pipeline_outarray.addElement(MapUtil.cloneData(data));
        if (data != null) {
            IDataWmPathProcessor.putNode(pipeline, null, outarray.getPathItems());
        }
    }
}
