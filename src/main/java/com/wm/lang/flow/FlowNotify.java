/*
 * A flow step that stores two pipeline paths, input and flowId, each parsed into MapWmPathInfo.
 * They are saved as path strings in both the IData form (getAsData/setFromData) and the Values
 * form (getValues/setValues). invoke does not read either path: it logs and then lets the flow
 * state decide whether to exit at this step.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * Flow element holding an input path and a flow id path.
 */
public class FlowNotify extends FlowElement
{

    public static final String KEY_NOTIFY_INPUT = "input";
    public static final String KEY_NOTIFY_FLOWID = "flowId";

    /**
     * Null when the key is missing or the string does not parse; every getter and writer then
     * turns it into a null path string.
     */
    MapWmPathInfo inputPath;
    MapWmPathInfo flowIdPath;

    public FlowNotify(Values val)
    {
        super(val);
        type = "NOTIFY";
    }

    public IData getAsData()
    {
        String inputPathString = (inputPath == null) ? null : inputPath.getPathString();
        String flowIdPathString = (flowIdPath == null) ? null : flowIdPath.getPathString();
        IData val = super.getAsData();
        IDataCursor ic = val.getCursor();
        IDataUtil.put(ic, KEY_NOTIFY_INPUT, inputPathString);
        IDataUtil.put(ic, KEY_NOTIFY_FLOWID, flowIdPathString);
        ic.destroy();
        return val;
    }

    public String getFlowIdPath()
    {
        return (flowIdPath == null) ? null : flowIdPath.getPathString();
    }

    /**
     * Returns the input path as a string, or null.
     */
    public String getIntputPath()
    {
        return (inputPath == null) ? null : inputPath.getPathString();
    }

    /**
     * Describes the two settings as scalar string fields added to the parent's property record.
     */
    @Override
    public NSRecord getProperties()
    {
        NSRecord params = super.getProperties();

        params.addField(new NSField(null, KEY_NOTIFY_INPUT, NSField.FIELD_STRING, NSField.DIM_SCALAR));
        params.addField(new NSField(null, KEY_NOTIFY_FLOWID, NSField.FIELD_STRING, NSField.DIM_SCALAR));

        return params;
    }

    public Values getReportable()
    {
        String inputPathString = (inputPath == null) ? null : inputPath.getPathString();
        String flowIdPathString = (flowIdPath == null) ? null : flowIdPath.getPathString();
        Object[][] pairs = {
                { KEY_NOTIFY_INPUT, inputPathString },
                { KEY_NOTIFY_FLOWID, flowIdPathString }
        };
        return super.getReportable().copyFrom(new Values(pairs));
    }

    public Values getStateValues()
    {
        return super.getStateValues();
    }

    public Values getValues()
    {
        String inputPathString = (inputPath == null) ? null : inputPath.getPathString();
        String flowIdPathString = (flowIdPath == null) ? null : flowIdPath.getPathString();
        Object[][] pairs = {
                { KEY_NOTIFY_INPUT, inputPathString },
                { KEY_NOTIFY_FLOWID, flowIdPathString }
        };
        return super.getValues().copyFrom(new Values(pairs));
    }

    @Override
    public boolean hasNodes()
    {
        return false;
    }

    public void init(FlowState state)
    {
    }

    /**
     * Logs the step and the state when that level is enabled, then calls willExit only if the
     * state says it should exit at this element.
     */
    public void invoke(FlowState state)
    {
        if (JournalLogger.isLogEnabled(6, 49, 7))
            JournalLogger.log(6, 49, 7, getDebugLabel(), state.toString());
        if (state.shouldExit(this))
            state.willExit();
    }

    /**
     * val must be non-null, because a cursor is opened on it directly.
     */
    public void setFromData(IData val)
    {
        super.setFromData(val);
        IDataCursor ic = val.getCursor();
        inputPath = MapWmPathInfo.create(IDataUtil.getString(ic, KEY_NOTIFY_INPUT));
        flowIdPath = MapWmPathInfo.create(IDataUtil.getString(ic, KEY_NOTIFY_FLOWID));
        ic.destroy();
    }

    /**
     * Besides the parent's state, this also reloads both paths from the same Values.
     */
    public void setStateValues(Values val)
    {
        super.setStateValues(val);
        setValues(val);
    }

    public void setValues(Values val)
    {
        super.setValues(val);
        inputPath = MapWmPathInfo.create(val.getString(KEY_NOTIFY_INPUT));
        flowIdPath = MapWmPathInfo.create(val.getString(KEY_NOTIFY_FLOWID));
    }

}
