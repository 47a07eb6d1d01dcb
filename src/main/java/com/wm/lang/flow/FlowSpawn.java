/*
 * Flow step of type SPAWN that holds three settings: an input path, a flow-ID path and a service
 * name. It converts them between its live fields and the IData, Values and property-record forms
 * used by the base FlowElement. Each writer first takes the base class's output and then adds the
 * three keys. setFromData and setValues parse the strings back through MapWmPathInfo.create and
 * NSName.create. At run time invoke only writes a journal entry and, when a pending exit applies
 * to this step, hands control to FlowState.willExit.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.Namespace;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

public class FlowSpawn extends FlowElement {
  public static final String KEY_SPAWN_INPUT = "input";

  public static final String KEY_SPAWN_FLOWID = "flowId";

  public static final String KEY_SPAWN_SERVICE = "service";

  /**
   * Parsed input path; when it is null, every writer and getter reports a null string instead of a
   * path.
   */
  MapWmPathInfo inputPath;

  MapWmPathInfo flowIdPath;

  NSName service;

  public FlowSpawn(Values val) {
    super(val);
    type = "SPAWN";
  }

  public IData getAsData() {
    String inputPathString = inputPath != null ? inputPath.getPathString() : null;
    String flowIdPathString = flowIdPath != null ? flowIdPath.getPathString() : null;
    IData val = super.getAsData();
    IDataCursor ic = val.getCursor();
    IDataUtil.put(ic, KEY_SPAWN_INPUT, inputPathString);
    IDataUtil.put(ic, KEY_SPAWN_FLOWID, flowIdPathString);
    // The full NSName string is stored here so setFromData can rebuild the name; getReportable
    // writes only the node name instead.
    IDataUtil.put(ic, KEY_SPAWN_SERVICE, service != null ? service.toString() : null);
    ic.destroy();
    return val;
  }

  public String getFlowIdPath() {
    return flowIdPath == null ? null : flowIdPath.getPathString();
  }

  public String getInputPath() {
    return inputPath == null ? null : inputPath.getPathString();
  }

  public NSRecord getProperties() {
    NSRecord params = super.getProperties();
    params.addField(new NSField(null, KEY_SPAWN_INPUT, NSField.FIELD_STRING, NSField.DIM_SCALAR));
    params.addField(new NSField(null, KEY_SPAWN_FLOWID, NSField.FIELD_STRING, NSField.DIM_SCALAR));
    params.addField(new NSField(null, KEY_SPAWN_SERVICE, NSField.FIELD_STRING, NSField.DIM_SCALAR));
    return params;
  }

  public Values getReportable() {
    String inputPathString = inputPath != null ? inputPath.getPathString() : null;
    String flowIdPathString = flowIdPath != null ? flowIdPath.getPathString() : null;
    // The report form lists only the service's node name, not the full name that getValues and
    // getAsData write.
    Object[][] entries = { { KEY_SPAWN_INPUT, inputPathString }, { KEY_SPAWN_FLOWID, flowIdPathString },
        { KEY_SPAWN_SERVICE, service != null ? service.getNodeName().toString() : null } };
    return super.getReportable().copyFrom(new Values(entries));
  }

  public NSName getService() {
    return service;
  }

  /**
   * Looks the name up in the given namespace and returns the node only when its type object equals
   * NSService.TYPE. A missing node and a node of another type both give null, and the service
   * field is not consulted.
   */
  public NSService getService(Namespace ns, NSName name) {
    NSNode svc = ns.getNode(name);
    if (svc != null && svc.getNodeTypeObj().equals(NSService.TYPE)) {
      return (NSService) svc;
    }
    return null;
  }

  public Values getStateValues() {
    return super.getStateValues();
  }

  public Values getValues() {
    String inputPathString = inputPath != null ? inputPath.getPathString() : null;
    String flowIdPathString = flowIdPath != null ? flowIdPath.getPathString() : null;
    Object[][] entries = { { KEY_SPAWN_INPUT, inputPathString }, { KEY_SPAWN_FLOWID, flowIdPathString },
        { KEY_SPAWN_SERVICE, service != null ? service.toString() : null } };
    return super.getValues().copyFrom(new Values(entries));
  }

  public boolean hasNodes() {
    return false;
  }

  public void init(FlowState state) {
  }

  public void invoke(FlowState state) {
    if (JournalLogger.isLogEnabled(6, 49, 7)) {
      JournalLogger.log(6, 49, 7, getDebugLabel(), state.toString());
    }
    // If the state's pending exit applies to this step, willExit turns it into an error or clears
    // it, and the step does nothing more.
    if (state.shouldExit(this)) {
      state.willExit();
      return;
    }
  }

  public void setFromData(IData val) {
    super.setFromData(val);
    IDataCursor ic = val.getCursor();
    inputPath = MapWmPathInfo.create(IDataUtil.getString(ic, KEY_SPAWN_INPUT));
    flowIdPath = MapWmPathInfo.create(IDataUtil.getString(ic, KEY_SPAWN_FLOWID));
    service = NSName.create(IDataUtil.getString(ic, KEY_SPAWN_SERVICE));
    ic.destroy();
  }

  public void setService(NSName service) {
    this.service = service;
  }

  /**
   * Restoring state reuses setValues, so the three spawn keys are read from the same Values as the
   * base state.
   */
  public void setStateValues(Values val) {
    super.setStateValues(val);
    setValues(val);
  }

  /**
   * Every key is read again, so a key missing from val resets the matching field to whatever
   * create returns for null.
   */
  public void setValues(Values val) {
    super.setValues(val);
    inputPath = MapWmPathInfo.create(val.getString(KEY_SPAWN_INPUT));
    flowIdPath = MapWmPathInfo.create(val.getString(KEY_SPAWN_FLOWID));
    service = NSName.create(val.getString(KEY_SPAWN_SERVICE));
  }

}
