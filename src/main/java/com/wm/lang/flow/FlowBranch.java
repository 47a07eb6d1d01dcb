/*
 * Runs as a flow step that picks one enabled child to execute. It either reads the value at the
 * switch path from the pipeline and matches it against each child, or, when labels are evaluated,
 * matches the whole pipeline against each child's condition. invoke works in two phases tracked by
 * selectedBranch: the first call chooses and pushes a child, and the next call clears the choice
 * and marks the step done. The switch path is read and written under the key "switch", and the
 * chosen index is saved with the state so a restored step resumes in the right phase.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

public class FlowBranch extends FlowElement
{
    public static final String KEY_BRANCH_SWITCH = "switch";

    /**
     * Both sentinels are negative, so the >= 0 test in invoke separates them from real child
     * indices; BRANCH_NONE means no child is to run, and BRANCH_UNSELECTED means no choice has
     * been made yet.
     */
    static final int BRANCH_NONE = -1;
    static final int BRANCH_UNSELECTED = -2;
    MapWmPathInfo keyPath;
    int selectedBranch;
    static final String KEY_BRANCH_STATE_SELECTED = "selectedBranch";
    static final String LOGSTRING_NULL = "<<NULL>>";

    public FlowBranch(Values values)
    {
        super(values);
        type = "BRANCH";
    }

    /**
     * Adds the switch path only when one is set, leaving the parent's data unchanged otherwise.
     */
    public IData getAsData()
    {
        String k = keyPath == null ? null : keyPath.getPathString();
        IData v = super.getAsData();
        if(k != null)
        {
            IDataCursor ic = v.getCursor();
            IDataUtil.put(ic, KEY_BRANCH_SWITCH, k);
            ic.destroy();
        }
        return v;
    }

    /**
     * Adds a switch string field and an evaluate-labels field offered as "false" or "true", with a
     * hint marking it user-editable.
     */
    public NSRecord getProperties()
    {
        NSRecord properties = super.getProperties();
        NSField evaluateLabels = new NSField(null, "evaluate-labels", NSField.FIELD_STRING, NSField.DIM_SCALAR);
        IData hints = evaluateLabels.getHints();
        if(hints == null)
        {
            hints = IDataFactory.create();
            evaluateLabels.setHints(hints);
        }
        IDataCursor hintsCursor = hints.getCursor();
        hintsCursor.insertAfter("field_usereditable", String.valueOf(true));
        hintsCursor.destroy();
        evaluateLabels.setStringOptions(new String[] { "false", "true" });
        properties.addField(new NSField(null, "switch", NSField.FIELD_STRING, NSField.DIM_SCALAR));
        properties.addField(evaluateLabels);
        return properties;
    }

    public Values getReportable()
    {
        String k = keyPath == null ? null : keyPath.getPathString();
        java.lang.Object entries[][] = { {
            "switch", k
        }
        };
        Values v = new Values(entries);
        return super.getReportable().copyFrom(v);
    }

    /**
     * Stores the index as a string under "selectedBranch" along with getValues, which
     * setStateValues reads back with getInt.
     */
    public Values getStateValues()
    {
        java.lang.Object entries[][] = { {
            "selectedBranch", String.valueOf(selectedBranch)
        }
        };
        Values v = new Values(entries);
        return super.getStateValues().copyFrom(getValues()).copyFrom(v);
    }

    public Values getValues()
    {
        String k = keyPath == null ? null : keyPath.getPathString();
        java.lang.Object entries[][] = { {
            "switch", k
        }
        };
        Values val = new Values(entries);
        return super.getValues().copyFrom(val);
    }

    /**
     * Resets the phase so each run of the step begins by selecting a branch.
     */
    public void init(FlowState flowstate)
    {
        selectedBranch = BRANCH_UNSELECTED;
    }

    public void invoke(FlowState flowstate)
    {
        if(JournalLogger.isLogEnabled(4, 49, 7))
            JournalLogger.log(4, 49, 8, getDebugLabel(), flowstate.toString());

        // Stop here if an exit was requested for this step
        if ( flowstate.shouldExit(this) ) {

            flowstate.setDone(true);
            flowstate.willExit();
            return;
        }

        // First phase: a chosen index is set as the next node and pushed; if nothing is pushed, or
        // no branch was chosen, the step ends at once.
        if(selectedBranch == BRANCH_UNSELECTED)
        {
            selectedBranch = selectBranch(flowstate);
            if(selectedBranch >= 0)
            {
                flowstate.setNextNode(selectedBranch);
                if(flowstate.pushNextNode() == null)
                    flowstate.setDone(true);
            } else
            {
                flowstate.setDone(true);
            }
        } else
        {
            // Second phase: a choice is already recorded, so it is cleared, letting a later run
            // select again, and the step ends.
            selectedBranch = BRANCH_UNSELECTED;
            flowstate.setDone(true);
        }
    }

    /**
     * Returns the index of the first enabled child that matches, else the first enabled default
     * child, else BRANCH_NONE; the scan stops at the first match, so earlier children take
     * priority.
     */
    int selectBranch(FlowState flowstate)
    {
        int found = BRANCH_NONE;
        int defaultBranch = BRANCH_NONE;

        // Make sure we have either a switch or label, if evaluate-labels is true
        if ( keyPath == null && !isCondition() ) {

            FlowExit exit = new FlowExit(new Values( new Object[][] {
                { "from",   "$flow" },
                { "signal", FlowExit.signalOptions[1] } }
            ));

            exit.setLocalizedExceptionInfo(FlowExceptionBundle.NO_PROP_SWITCH, "", getVerboseName(flowstate.getLocale()));
            // The exit is recorded on the flow state and BRANCH_NONE is returned, so invoke ends
            // the step without running a child.
            flowstate.setExit(exit);

            return BRANCH_NONE;
        }

        // a switch and label evaluation are not allowed together
        if ( keyPath != null && isCondition() ) {

            FlowExit exit = new FlowExit(new Values( new Object[][] {
                { "from",   "$flow" },
                { "signal", FlowExit.signalOptions[1] } }
            ));

            exit.setLocalizedExceptionInfo(FlowExceptionBundle.INVALID_SWITCH_LABEL, "", getVerboseName());
            flowstate.setExit(exit);

            return BRANCH_NONE;
        }

        // Switch Value or Pipeline according to the setting for evaluate-labels
        // If evaluating labels, we'll just compare the entire pipeline with the 
        // labels (conditions).  If not evaluating labels, we're looking for the
        // key value within the pipeline and we'll match to values on the branches.
        java.lang.Object keyValue;
        // In label mode the whole pipeline is the value matched, and each child's matches call is
        // told so by the isCondition flag.
        if ( isCondition() )
            keyValue = flowstate.getPipeline();
        else
            keyValue = IDataWmPathProcessor.getNode(flowstate.getPipeline(), keyPath.getPathItems());

        FlowElement nodes[] = getNodes();
        if(nodes == null)
            return BRANCH_NONE;
        for(int k = 0; k < nodes.length; k++)
        {
            if(!nodes[k].isEnabled())
                continue;
            // Only the first enabled default child is held back from matching; any later default
            // child is matched like the others. With children [disabled, default, matching], the
            // scan skips index 0, holds 1 and returns 2; if index 2 did not match, 1 would be
            // returned.
            if(defaultBranch < 0 && nodes[k].isDefault())
            {
                defaultBranch = k;
                continue;
            }
            if(!nodes[k].matches(keyValue, isCondition()))
                continue;
            found = k;
            break;
        }

        // Logging:
        //
        // - If no branch matches, the default branch is taken if there is one,
        //   otherwise the node is logged as unmatched (label) or missed (link).
        // - Otherwise, the matching branch is logged as reached.

        if(found < 0)
        {
            found = defaultBranch;
            if(found < 0)
            {
                if ( isCondition() ) {

                    if ( JournalLogger.isLogEnabled(18, 49, 7) )   // 'Unmatched' Label
                    {
                        JournalLogger.log(18, 49, 7,
                                super.getVerboseName());
                    }
                }
                else if(JournalLogger.isLogEnabled(1, 49, 7)) // 'Missed' Link:
                {
                    java.lang.Object logArgs[] = {
                            super.getVerboseName(),
                            keyValue == null ? "<<NULL>>" : keyValue.toString(),
                            keyPath == null ? null : keyPath.getPathString() };

                    JournalLogger.log(1, 49, 7, logArgs);
                }
            }
            else if ( isCondition() ) {        // 'Default' Label

                if ( JournalLogger.isLogEnabled(19, 49, 7) )
                {
                    java.lang.Object logArgs[] = {
                            super.getName(),
                            getVerboseName().toString(),        // switch name
                            nodes[found].getVerboseName() };    // default match name
                    JournalLogger.log(19, 49, 7, logArgs);
                }
            }
            else if(JournalLogger.isLogEnabled(2, 49, 7)) // 'Default' Link
            {
                java.lang.Object valueLabel = keyValue == null ? "<<NULL>>" : keyValue;
                java.lang.Object logArgs[] = { super.getName(), valueLabel.toString(),
                                nodes[found].getVerboseName() };
                JournalLogger.log(2, 49, 7, logArgs);
            }
        }
        else if( // 'Reached' Link or Label
            JournalLogger.isLogEnabled(3, 49, 7))
        {
            java.lang.Object debugLabel;
            if ( isCondition() )
                debugLabel = nodes[found].getVerboseName(); // label match
            else
                debugLabel = keyValue == null ? "<<NULL>>" : keyValue; // data value

            JournalLogger.log(3, 49, 7,
                      super.getName(),
                      debugLabel.toString());
        }

        return found;
    }

    public void setFromData(IData idata)
    {
        super.setFromData(idata);
        IDataCursor ic = idata.getCursor();
        try
        {
            String k = IDataUtil.getString(ic, "switch");
            // If reading the key or parsing the path throws, the error is logged and printed and
            // keyPath keeps its previous value.
            keyPath = MapWmPathInfo.create(k);
        }
        catch(Exception exception)
        {
            JournalLogger.logDebugPlus(
                    3,
                    4,
                    49,
                    getDebugLabel(),
                    exception.toString());

            exception.printStackTrace();
        } finally {
            ic.destroy();
        }
    }

    /**
     * setValues restores the switch path first; then the saved index puts the step back in the
     * phase it was in.
     */
    public void setStateValues(Values val)
    {
        super.setStateValues(val);
        setValues(val);
        selectedBranch = val.getInt("selectedBranch");
    }

    public void setValues(Values val)
    {
        super.setValues(val);
        try
        {
            // As in setFromData, a failure here is logged and printed and keyPath keeps its
            // previous value.
            String k = val.getNonEmptyString("switch");
            keyPath = MapWmPathInfo.create(k);
        }
        catch(Exception exception)
        {
            JournalLogger.logDebugPlus(
                3,
                4,
                49,
                getDebugLabel(),
                exception.toString());

            exception.printStackTrace();
        }
    }
}
