/*
 * Represents a flow step of type "WAIT" that has no child steps and carries two optional string
 * settings, an output path and a wait-for value. The settings are written out through getAsData,
 * getValues and getReportable and read back through setFromData and setValues, always under the
 * "output" and "wait-for" keys. At run time invoke performs no waiting of its own: it logs, then
 * asks the flow state whether this step should exit.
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
 * Flow WAIT step; has no child nodes and exits when the flow state asks it to.
 */

public class FlowWait extends FlowElement {

    public static final String KEY_WAIT_OUTPUT   = "output";
    public static final String KEY_WAIT_WAITFOR  = "wait-for";

    /**
     * Free-form wait-for text; no method here parses it, it is only stored and serialized.
     */
    String waitFor;
    /**
     * Held parsed; every reader converts it back with getPathString, and null means no output
     * path.
     */
    MapWmPathInfo outputPath;

  public FlowWait( Values val ) {
    super(val);
    type = "WAIT";
  }

  /**
   * Unlike getValues and getReportable, which always emit both keys even when null, this adds each
   * key only when its value is non-null.
   */
  public IData getAsData( ) {
    final String outputPathString = (outputPath != null) ? outputPath.getPathString ( ) : null;
    final IData val = super.getAsData();
    final IDataCursor ic = val.getCursor();
    if ( outputPathString != null ) {
      IDataUtil.put( ic, FlowWait.KEY_WAIT_OUTPUT, outputPathString );
    }
    if ( waitFor != null ) {
      IDataUtil.put( ic, FlowWait.KEY_WAIT_WAITFOR, waitFor );
    }
    ic.destroy();
    return val;
  }

  public String getOutputPath( ) {
    return (outputPath == null) ? null : outputPath.getPathString ( );
  }

  public NSRecord getProperties( ) {
    NSRecord params = super.getProperties();
    params.addField( new NSField(
        null, FlowWait.KEY_WAIT_OUTPUT, 1, 0 ) );
    params.addField( new NSField(
        null, FlowWait.KEY_WAIT_WAITFOR, 1, 0 ) );
    return params;
  }

  public Values getReportable( ) {
    final String outputPathString = (outputPath != null) ? outputPath.getPathString ( ) : null;
    final Object[][] o = {
        { FlowWait.KEY_WAIT_OUTPUT, outputPathString },
        { FlowWait.KEY_WAIT_WAITFOR, waitFor }
    };
    // The two entries here are copied onto the parent's reportable values under the keys they
    // name.
    return super.getReportable().copyFrom( new Values( o ));
  }

  public Values getStateValues( ) {
    return super.getStateValues();
  }

  public Values getValues( ) {
    final String outputPathString = (outputPath != null) ? outputPath.getPathString ( ) : null;
    final Object[][] o = {
        { FlowWait.KEY_WAIT_OUTPUT, outputPathString },
        { FlowWait.KEY_WAIT_WAITFOR, waitFor }
    };
    return super.getValues().copyFrom( new Values( o ));
  }

  public String getWaitFor( ) {
    return waitFor;
  }

  public boolean hasNodes( ) {
    return false;
    }

    /**
     * Intentionally empty: the step keeps no per-run state to prepare.
     */
    public void init( FlowState state )
    {}

    public void invoke( final FlowState state ) {
        if ( JournalLogger.isLogEnabled( 6, 49, 7 ) ) {
            JournalLogger.log( 6, 49, 7, getDebugLabel(), state.toString() );
        }
        // Exit is decided entirely by the flow state; when shouldExit is false the step simply
        // returns and the flow goes on.
        if ( state.shouldExit( this ) ) {
            state.willExit();
        }
    }

  public void setFromData( IData val ) {
    super.setFromData(val);
    final IDataCursor ic = val.getCursor ( );
    // The output path is rebuilt from its string form, mirroring getAsData.
    outputPath = MapWmPathInfo.create (IDataUtil.getString ( ic, FlowWait.KEY_WAIT_OUTPUT ) );
    waitFor    = IDataUtil.getString( ic, FlowWait.KEY_WAIT_WAITFOR );
    ic.destroy();
  }

  public void setStateValues( Values val ) {
    super.setStateValues(val);
    // Restoring state also reapplies setValues, so output path and wait-for come from the same
    // Values as the parent's state.
    setValues(val);
  }

  public void setValues( Values val ) {
    super.setValues(val);
    outputPath = MapWmPathInfo.create (val.getString( FlowWait.KEY_WAIT_OUTPUT ) );
    waitFor    = val.getString( FlowWait.KEY_WAIT_WAITFOR );
  }

  /**
   * Changes only waitFor; outputPath is set only through setFromData, setValues or setStateValues.
   */
  public void setWaitFor( String waitString ) {
    waitFor = waitString;
  }
}
