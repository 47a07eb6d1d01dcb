/*
 * Abstract base for every node of a flow tree. Each element holds a type, a label, a comment, a
 * scope, an optional input and output FlowMap, child elements, layout coordinates and runtime
 * state: the next node index, the pipeline start and done flags, and an expired flag. setFromData
 * or setValues fill an element from IData or Values and build its children through
 * vectorFromValues, createFlowElement and the create factory. getAsData, getValues and
 * getReportable write it back, with the maps added after the children. matches tests a branch key
 * against the label, and startTimer schedules a FlowTimeout that sets the expired flag; subclasses
 * supply invoke.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Reportable;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public abstract class FlowElement
  implements IDataPortable, ValuesCodable, Cloneable, Reportable
{
  /**
   * Type tags stored under the "type" key. create dispatches on them, but it builds no element for
   * ROOT or MAPEMPTY and returns null for those.
   */
  public static final String TYPE_ROOT = "ROOT";
  public static final String TYPE_INVOKE = "INVOKE";
  public static final String TYPE_BRANCH = "BRANCH";
  public static final String TYPE_RETRY = "RETRY";
  public static final String TYPE_SEQUENCE = "SEQUENCE";
  public static final String TYPE_LOOP = "LOOP";
  public static final String TYPE_MAP = "MAP";
  public static final String TYPE_EXIT = "EXIT";
  public static final String TYPE_NOTIFY = "NOTIFY";
  public static final String TYPE_SPAWN = "SPAWN";
  public static final String TYPE_WAIT = "WAIT";
  public static final String TYPE_MAPCOPY = "MAPCOPY";
  public static final String TYPE_MAPDELETE = "MAPDELETE";
  public static final String TYPE_MAPSET = "MAPSET";
  public static final String TYPE_MAPEMPTY = "MAPEMPTY";
  public static final String TYPE_MAPINVOKE = "MAPINVOKE";
  /**
   * Keys of the serialized form read by setFromData and setValues and written by getAsData,
   * getValues and getReportable.
   */
  public static final String KEY_ELEMENT_COMMENT = "comment";
  public static final String KEY_ELEMENT_TYPE = "type";
  public static final String KEY_ELEMENT_NAME = "label";
  public static final String KEY_ELEMENT_SCOPE = "scope";
  public static final String KEY_ELEMENT_INPUT_MAP = "input_map";
  public static final String KEY_ELEMENT_TIMEOUT = "timeout";
  public static final String KEY_ELEMENT_CONDITION = "evaluate-labels";
  public static final String KEY_ELEMENT_EXPAND = "expand";
  public static final String KEY_ELEMENT_NODES = "nodes";
  public static final String KEY_ELEMENT_OUTPUT_MAP = "output_map";
  public static final String KEY_ELEMENT_DISABLED = "disabled";
  public static final String KEY_ELEMENT_INVISIBLE = "invisible";
  public static final String KEY_ELEMENT_XPOS = "x-pos";
  public static final String KEY_ELEMENT_YPOS = "y-pos";
  public static final String KEY_ELEMENT_XTAIL = "x-tail";
  public static final String KEY_ELEMENT_YTAIL = "y-tail";
  /**
   * Keys for the runtime state written by getStateValues and read back by setStateValues.
   */
  static final String KEY_ELEMENT_STATE_NODEINDEX = "nodeIndex";
  static final String KEY_ELEMENT_STATE_PIPESTART = "pipeStart";
  static final String KEY_ELEMENT_STATE_PIPEDONE = "pipeDone";
  static final String KEY_ELEMENT_STATE_ID = "ID";
  String type;
  String name;
  String comment;
  String scope;
  /**
   * Child elements in execution order; null when the source data had no "nodes" entry and no child
   * has been inserted since.
   */
  Vector nodes;
  FlowMap input_map;
  FlowMap output_map;
  FlowElement parent;
  /**
   * timeout is the raw timeout text; subsTimeout is that text after pipeline variables were
   * substituted in startTimer.
   */
  String timeout;
  String subsTimeout;
  /**
   * Parsed variable list of the timeout; null when the timeout has no variables, in which case
   * timeout_ms is computed once while loading.
   */
  Object[] timeoutSubList;
  boolean expand;
  long timeout_ms;
  /**
   * Set while loading when the label is at least two characters long and both starts and ends with
   * "/"; initPattern clears it if the text between the slashes does not compile.
   */
  boolean isRegex;
  boolean hasBreakPoint = false;

  boolean hasWatchPoint = false;

  boolean disabled = false;

  boolean invisible = false;

  int xPos = 0;

  int yPos = 0;

  int xTail = 0;

  int yTail = 0;

  /**
   * Regex objects created by initPattern on the first regex match and reused for later matches.
   */
  PatternCompiler compiler;
  PatternMatcher matcher;
  Pattern pattern;
  /**
   * Handle returned by Timer.schedule; cancelTimer cancels it and sets it back to null.
   */
  CronJob timeoutTask;
  boolean expired;
  boolean inputMapOnly;
  boolean outputMapOnly;
  int id;
  /**
   * Position of the next child to run, advanced by nextNodeIndex and saved and restored with the
   * ID and the two pipeline flags.
   */
  int nodeIndex;
  boolean pipeStart;
  boolean pipeDone;
  boolean isCondition;

  /**
   * The runtime defaults are assigned before setFromData so that the "evaluate-labels" entry, when
   * present, can override isCondition.
   */
  public FlowElement(IData val)
  {
    this.pipeStart = true;

    this.pipeDone = false;

    this.isCondition = false; setFromData(val);
  }

  public FlowElement(Values val)
  {
    this.pipeStart = true;

    this.pipeDone = false;

    this.isCondition = false; setValues(val);
  }

  /**
   * An index of -1 is out of range, so insertNodeAt appends the node at the end and makes this
   * element its parent.
   */
  public void addNode(FlowElement node)
  {
    if (hasNodes()) {
      insertNodeAt(node, -1);
    }
  }

  public void cancelTimer()
  {
    // Setting the handle to null after cancelling means a second call does nothing.
    if (this.timeoutTask != null) {
      Timer.cancel(this.timeoutTask);
      this.timeoutTask = null;
    }
  }

  /**
   * Shallow copy: the copy shares the nodes vector, the maps and the parent with this element. Use
   * deepClone for an independent subtree.
   */
  public Object clone()
  {
    try
    {
      FlowElement newElement = (FlowElement)super.clone();

      return newElement; } catch (CloneNotSupportedException e) {
    }
    return null;
  }

  /**
   * Recurses depth-first, handling the input map, then the output map, then each child.
   */
  public void compressSchema(Namespace ns)
  {
    if (this.input_map != null) {
      this.input_map.compressSchema(ns);
    }
    if (this.output_map != null) {
      this.output_map.compressSchema(ns);
    }
    FlowElement[] nodes = getNodes();
    if ((nodes == null) || (nodes.length == 0)) {
      return;
    }
    for (int i = 0; i < nodes.length; i++)
      nodes[i].compressSchema(ns);
  }

  /**
   * Walks up from the node's parent, so the result is true only for strict descendants; an element
   * does not contain itself.
   */
  public boolean containsNode(FlowElement node)
  {
    FlowElement parentNode = node.getParent();
    while (parentNode != null) {
      if (parentNode == this) {
        return true;
      }
      parentNode = parentNode.getParent();
    }
    return false;
  }

  // Converts a timeout such as "30", "5m" or "2h" to milliseconds; a plain number counts as seconds.
  public static long convertTime(String val)
  {
    long result = 0L;

    // Seconds are the default unit. The suffix is read only when the whole string fails to parse
    // as a number.
    char time = 's';

    if (val == null) return result;

    if (val.length() == 0) return result;
    try
    {
      result = val != null ? Long.parseLong(val.toString()) : 0L;
    } catch (NumberFormatException e) {
      // Takes the last character as the unit, e.g. "5m" gives unit 'm' and value 5, which the
      // switch turns into 5 × 60000 = 300000 ms. A string such as "abc" fails both parses and
      // yields 0.
      time = val.charAt(val.length() - 1);
      try
      {
        result = Long.parseLong(val.substring(0, val.length() - 1));
      } catch (NumberFormatException e1) {
        result = 0L;
      }
    }

    switch (time) {
    case 's':
      result *= 1000L;
      break;
    case 'm':
      result *= 60000L;
      break;
    case 'h':
      result *= 3600000L;
    }

    return result;
  }

  /**
   * Returns null for null input, for a missing type and for any type not listed below, so callers
   * must handle null.
   */
  public static FlowElement create(Values val)
  {
    if (val == null)
      return null;
    String type = val.getString("type");
    if (type == null)
      return null;
    if (type.equals("INVOKE"))
      return new FlowInvoke(val);
    if (type.equals("SEQUENCE"))
      return new FlowSequence(val);
    if (type.equals("BRANCH"))
      return new FlowBranch(val);
    if (type.equals("RETRY"))
      return new FlowRetry(val);
    if (type.equals("LOOP"))
      return new FlowLoop(val);
    if (type.equals("MAP"))
      return new FlowMap(val);
    if (type.equals("EXIT"))
      return new FlowExit(val);
    if (type.equals("SPAWN"))
      return new FlowSpawn(val);
    if (type.equals("NOTIFY"))
      return new FlowNotify(val);
    if (type.equals("WAIT"))
      return new FlowWait(val);
    if (type.equals("MAPCOPY"))
      return new FlowMapCopy(val);
    if (type.equals("MAPDELETE"))
      return new FlowMapDelete(val);
    if (type.equals("MAPSET"))
      return new FlowMapSet(val);
    if (type.equals("MAPINVOKE")) {
      return new FlowMapInvoke(val);
    }
    return null;
  }

  /**
   * v is either raw Values, built through create, or an already built FlowElement. Any other
   * object fails the cast, and setFromData and setValues catch and log that failure, leaving nodes
   * unassigned. A null from create is silently dropped.
   */
  static void createFlowElement(FlowElement parent, Object v, Vector nodes)
  {
    FlowElement next;
    if ((v instanceof Values))
      next = create((Values)v);
    else {
      next = (FlowElement)v;
    }
    if (next != null) {
      next.parent = parent;
      // Under a ROOT parent, MAP elements stay ordinary children. Elsewhere, input- and
      // output-mode maps go into the parent's map slots instead of the child list. setInputMap and
      // setOutputMap then reset the mode, so INVOKEINPUT becomes INPUT and INVOKEOUTPUT becomes
      // OUTPUT.
      if ((next.type != null) && (next.type.equals("MAP")) && 
        (!parent.type.equals("ROOT"))) {
        FlowMap fm = (FlowMap)next;
        if ((fm.mode.equals("INPUT")) || (fm.mode.equals("INVOKEINPUT"))) {
          parent.setInputMap(fm); return;
        }if ((fm.mode.equals("OUTPUT")) || (fm.mode.equals("INVOKEOUTPUT")))
        {
          parent.setOutputMap(fm); return;
        }
      }
      nodes.addElement(next);
    }
  }

  /**
   * Starts from the shallow clone, then replaces the copied vector and each map with deep copies
   * whose parent is the new element. The returned copy's own parent still refers to the original's
   * parent.
   */
  public Object deepClone()
  {
    FlowElement newElement = (FlowElement)clone();
    if (newElement.nodes != null) {
      // The vector is cloned first so that replacing entries does not change the original's child
      // list.
      newElement.nodes = ((Vector)newElement.nodes.clone());
      Vector newNodes = newElement.nodes;
      for (int i = 0; i < newNodes.size(); i++) {
        newNodes.setElementAt(((FlowElement)newNodes.elementAt(i)).deepClone(), i);
        ((FlowElement)newNodes.elementAt(i)).setParent(newElement);
      }

    }

    if (newElement.input_map != null) {
      newElement.input_map = ((FlowMap)newElement.input_map.deepClone());
      newElement.input_map.setParent(newElement);
    }
    if (newElement.output_map != null) {
      newElement.output_map = ((FlowMap)newElement.output_map.deepClone());
      newElement.output_map.setParent(newElement);
    }

    return newElement;
  }

  /**
   * The hasNodes guard makes this and the next two mutators do nothing in a subclass whose
   * hasNodes returns false.
   */
  public void deleteAllNodes()
  {
    if ((hasNodes()) && (this.nodes != null))
      this.nodes.removeAllElements();
  }

  public void deleteNode(FlowElement node)
  {
    if ((hasNodes()) && (this.nodes != null))
      this.nodes.removeElement(node);
  }

  /**
   * An out-of-range index raises Vector's ArrayIndexOutOfBoundsException.
   */
  public void deleteNodeAt(int index)
  {
    if ((hasNodes()) && (this.nodes != null))
      this.nodes.removeElementAt(index);
  }

  /**
   * Overloads rather than overrides Object.equals and compares only IDs, so two elements that both
   * keep the default ID 0 count as equal. indexOf relies on this method.
   */
  public boolean equals(FlowElement fe)
  {
    return fe.getID() == getID();
  }

  public IData getAsData() {
    // Works on a clone of the child vector so that adding the maps below does not change
    // this.nodes. Children stay as FlowElement objects, while the maps are turned into IData.
    Vector tempNodes = null;
    if (this.nodes == null)
      tempNodes = new Vector();
    else {
      tempNodes = (Vector)this.nodes.clone();
    }
    // The maps are appended after the children; on reload createFlowElement routes them back into
    // the map slots by their mode.
    if (this.input_map != null)
      tempNodes.addElement(this.input_map.getAsData());
    if (this.output_map != null) {
      tempNodes.addElement(this.output_map.getAsData());
    }
    // An element with no children and no maps writes no "nodes" key at all.
    if (tempNodes.isEmpty()) tempNodes = null;

    IData values = IDataFactory.create();
    IDataCursor ic = values.getCursor();
    if (this.comment != null)
      ic.insertAfter("comment", this.comment);
    if (this.scope != null)
      ic.insertAfter("scope", this.scope);
    // type and label are always written, even when null. Flags that are false and coordinates that
    // are 0 are left out.
    ic.insertAfter("type", getFlowType());
    ic.insertAfter("label", getName());
    if (tempNodes != null)
      ic.insertAfter("nodes", tempNodes);
    if (this.timeout != null)
      ic.insertAfter("timeout", this.timeout);
    if (this.disabled)
      ic.insertAfter("disabled", "true");
    if (this.invisible)
      ic.insertAfter("invisible", "true");
    if (this.isCondition)
      ic.insertAfter("evaluate-labels", "true");
    if (this.expand)
      ic.insertAfter("expand", "true");
    if (this.xPos != 0)
      ic.insertAfter("x-pos", String.valueOf(this.xPos));
    if (this.yPos != 0)
      ic.insertAfter("y-pos", String.valueOf(this.yPos));
    if (this.xTail != 0)
      ic.insertAfter("x-tail", String.valueOf(this.xTail));
    if (this.yTail != 0)
      ic.insertAfter("y-tail", String.valueOf(this.yTail));
    ic.destroy();
    return values;
  }

  public String getComment()
  {
    return this.comment;
  }

  public String getDebugLabel()
  {
    return this.name == null ? "" : this.name;
  }

  public String getDisplayType() {
    return getDisplayType(Locale.getDefault());
  }

  /**
   * Looks up the type tag as a key in the localized type bundle and falls back to the raw type
   * when the entry is empty.
   */
  public String getDisplayType(Locale locale) {
    ResourceBundle bundle = ResourceBundle.getBundle("com.wm.lang.flow.resources.FlowTypesBundle", locale);

    if (bundle == null) {
      return this.type;
    }
    String local_type = bundle.getString(this.type);
    if ((local_type == null) || (local_type.length() == 0)) {
      return this.type;
    }
    return local_type;
  }

  public FlowElement getFlowRoot()
  {
    FlowElement root = this;
    while (root.getParent() != null) {
      root = root.getParent();
    }
    return root;
  }

  public String getFlowType() {
    return this.type;
  }

  /**
   * Prepends each non-empty scope while walking toward the root, joining them with "/". Example:
   * root scope "a", a middle element with no scope and this element with scope "b" give "a/b".
   */
  public String getFullScope() {
    StringBuffer fullScope = new StringBuffer();
    for (FlowElement element = this; element != null; element = element.getParent()) {
      String elemScope = element.getScope();
      if ((elemScope != null) && (elemScope.length() > 0)) {
        if (fullScope.length() > 0) {
          fullScope.insert(0, "/");
        }
        fullScope.insert(0, elemScope);
      }
    }
    return fullScope.toString();
  }

  public int getID() {
    return this.id;
  }

  public FlowMap getInputMap()
  {
    return this.input_map;
  }

  /**
   * Returns the namespace name of the nearest FlowRoot, starting with this element and going up;
   * null if no element in the chain is a FlowRoot.
   */
  public String getNSName()
  {
    FlowElement root = this;
    FlowElement tmp = root;
    while (tmp != null) {
      if ((root instanceof FlowRoot))
        return ((FlowRoot)root).getNSName();
      tmp = root.getParent();
      if (tmp != null)
        root = tmp;
    }
    return null;
  }

  public String getName()
  {
    // An empty label is reported as null; a null label stays null.
    if ((this.name == null) || (this.name.length() != 0)) return this.name;
    return null;
  }

  /**
   * Depth-first search that checks this element, then the input map, then the output map, then
   * each child in order. A match needs an equal type and either both labels null or equal labels.
   * A null type never matches.
   */
  public FlowElement getNode(String type, String name)
  {
    if (type == null) return null;
    if (this.type.equals(type))
    {
      if ((name == null) && (this.name == null))
        return this;
      if ((this.name != null) && (this.name.equals(name))) {
        return this;
      }
    }
    if (this.input_map != null)
    {
      FlowElement result = this.input_map.getNode(type, name);
      if (result != null) {
        return result;
      }
    }
    if (this.output_map != null)
    {
      FlowElement result = this.output_map.getNode(type, name);
      if (result != null) {
        return result;
      }
    }
    if (this.nodes == null) return null;

    for (int i = 0; i < this.nodes.size(); i++) {
      FlowElement fe = (FlowElement)this.nodes.elementAt(i);
      if (fe != null)
      {
        FlowElement result = fe.getNode(type, name);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  public FlowElement getNodeAt(int index) {
    // Bounds-checked: a negative or too large index returns null instead of throwing.
    if ((this.nodes != null) && (index >= 0) && (index < this.nodes.size())) {
      return (FlowElement)this.nodes.elementAt(index);
    }
    return null;
  }

  public int getNodeCount()
  {
    return this.nodes != null ? this.nodes.size() : 0;
  }

  public int getNodeIndex()
  {
    return this.nodeIndex;
  }

  /**
   * Returns a snapshot array, so changing the array does not change the child list.
   */
  public FlowElement[] getNodes()
  {
    if (this.nodes == null) return null;
    FlowElement[] e = new FlowElement[this.nodes.size()];
    this.nodes.copyInto(e);
    return e;
  }

  public FlowMap getOutputMap() {
    return this.output_map;
  }

  public FlowElement getParent()
  {
    return this.parent;
  }

  /**
   * Builds a path of child positions from the root, found by the ID-based indexOf. Example: the
   * third child of the root's first child gives "/0/2"; the root gives "".
   */
  public String getPath() {
    if (this.parent != null)
      return Strings.cat(this.parent.getPath(), "/", Integer.toString(this.parent.indexOf(this)));
    return "";
  }

  /**
   * Like getPath but finds each position by identity, so elements sharing an ID still get distinct
   * paths.
   */
  public String getPathByRef()
  {
    if (this.parent != null)
      return Strings.cat(this.parent.getPathByRef(), "/", Integer.toString(this.parent.indexByRef(this)));
    return "";
  }

  /**
   * Stops at home, giving a path relative to it. If home is not an ancestor, the path runs all the
   * way to the root.
   */
  public String getPathByRef(FlowElement home) {
    if ((this.parent != null) && (this != home)) {
      return Strings.cat(this.parent.getPathByRef(home), "/", Integer.toString(this.parent.indexByRef(this)));
    }
    return "";
  }

  /**
   * Describes the editable properties comment, scope, timeout and label. The label is marked
   * user-editable and offers "$default" and "$null" as preset choices, the same special labels
   * that isDefault and matches recognise.
   */
  public NSRecord getProperties() {
    NSRecord params = new NSRecord(null);
    params.addField(new NSField(null, "comment", NSField.FIELD_STRING, NSField.DIM_SCALAR));
    params.addField(new NSField(null, "scope", NSField.FIELD_STRING, NSField.DIM_SCALAR));
    params.addField(new NSField(null, "timeout", NSField.FIELD_STRING, NSField.DIM_SCALAR));

    NSField label = new NSField(null, "label", NSField.FIELD_STRING, NSField.DIM_SCALAR);

    IData hints = label.getHints();
    if (hints == null) {
      hints = IDataFactory.create();
      label.setHints(hints);
    }
    IDataCursor ic = hints.getCursor();
    ic.insertAfter("field_usereditable", String.valueOf(true));
    ic.destroy();

    label.setStringOptions(new String[] { "$default", "$null" });

    params.addField(label);
    return params;
  }

  public Values getReportable()
  {
    // Unlike getValues, the order here is input map, children, output map. Children are converted
    // recursively, and invisible, expand and the coordinates are not written.
    Vector tempNodes = new Vector();
    if (this.input_map != null) {
      tempNodes.addElement(this.input_map.getReportable());
    }
    if ((this.nodes != null) && (this.nodes.size() != 0)) {
      Enumeration nodesEnum = this.nodes.elements();
      while (nodesEnum.hasMoreElements()) {
        FlowElement element = (FlowElement)nodesEnum.nextElement();
        tempNodes.addElement(element.getReportable());
      }
    }
    if (this.output_map != null) {
      tempNodes.addElement(this.output_map.getReportable());
    }
    if (tempNodes.isEmpty()) tempNodes = null;

    Object[][] o = { 
      { "comment", this.comment }, 
      { "scope", this.scope }, 
      { "type", getFlowType() }, 
      { "label", getName() }, 
      { "nodes", tempNodes }, 
      { "timeout", this.timeout }, 
      { "disabled", this.disabled ? "true" : null }, 
      { "evaluate-labels", this.isCondition ? "true" : null } };

    return new Values(o);
  }

  public String getScope()
  {
    return this.scope;
  }

  /**
   * All values are written as strings; setStateValues reads them back as int and boolean.
   */
  public Values getStateValues() {
    Object[][] o = { 
      { "nodeIndex", String.valueOf(this.nodeIndex) }, 
      { "pipeStart", String.valueOf(this.pipeStart) }, 
      { "pipeDone", String.valueOf(this.pipeDone) }, 
      { "ID", String.valueOf(this.id) } };

    return new Values(o);
  }

  /**
   * Returns only the timeout computed at load time. It is not updated when the timeout contains
   * variables; those are resolved in startTimer.
   */
  public long getTimeout() {
    return this.timeout_ms;
  }

  /**
   * Same layout as getAsData, but the maps are turned into Values. The clone again keeps
   * this.nodes unchanged.
   */
  public Values getValues() {
    Vector tempNodes = null;
    if (this.nodes == null)
      tempNodes = new Vector();
    else {
      tempNodes = (Vector)this.nodes.clone();
    }
    if (this.input_map != null)
      tempNodes.addElement(this.input_map.getValues());
    if (this.output_map != null) {
      tempNodes.addElement(this.output_map.getValues());
    }
    if (tempNodes.isEmpty()) tempNodes = null;

    Object[][] o = { 
      { "comment", this.comment }, 
      { "scope", this.scope }, 
      { "type", getFlowType() }, 
      { "label", getName() }, 
      { "nodes", tempNodes }, 
      { "timeout", this.timeout }, 
      { "disabled", this.disabled ? "true" : null }, 
      { "invisible", this.invisible ? "true" : null }, 
      { "evaluate-labels", 
      this.isCondition ? "true" : null }, 
      { "expand", this.expand ? "true" : null }, 
      { "x-pos", 
      this.xPos != 0 ? String.valueOf(this.xPos) : null }, 
      { "y-pos", 
      this.yPos != 0 ? String.valueOf(this.yPos) : null }, 
      { "x-tail", 
      this.xTail != 0 ? String.valueOf(this.xTail) : null }, 
      { "y-tail", 
      this.yTail != 0 ? String.valueOf(this.yTail) : null } };

    return new Values(o);
  }

  public String getVerboseName()
  {
    return getVerboseName(Locale.getDefault());
  }

  public String getVerboseName(Locale locale) {
    // The exception is built only to obtain its localized "unlabeled" message text. That text, a
    // space and the display type form the fallback name.
    LocalizedException error = new FlowException(FlowExceptionBundle.class, FlowExceptionBundle.UNLABELED, "");

    String unlabeled = error.getMsgOnly(locale);
    return (this.name != null) && (this.name.length() != 0) ? this.name : new StringBuffer().append(unlabeled).append(" ").append(getDisplayType(locale)).toString();
  }

  public int getXPos()
  {
    return this.xPos;
  }

  public int getXTail()
  {
    return this.xTail;
  }

  public int getYPos()
  {
    return this.yPos;
  }

  public int getYTail()
  {
    return this.yTail;
  }

  public boolean hasBreakPoint()
  {
    return this.hasBreakPoint;
  }

  /**
   * The base class always allows children; it is the gate checked by the node mutators and by
   * insertNodeAt.
   */
  public boolean hasNodes()
  {
    return true;
  }

  public boolean hasWatchPoint()
  {
    return this.hasWatchPoint;
  }

  /**
   * Identity search; indexOf below searches by ID through equals. Both return -1 when the element
   * is absent or there are no children.
   */
  public int indexByRef(FlowElement fe) {
    if (this.nodes != null) {
      for (int i = 0; i < this.nodes.size(); i++)
        if ((FlowElement)this.nodes.elementAt(i) == fe)
          return i;
      return -1;
    }
    return -1;
  }

  int indexOf(FlowElement fe)
  {
    if (this.nodes != null) {
      for (int i = 0; i < this.nodes.size(); i++)
        if (((FlowElement)this.nodes.elementAt(i)).equals(fe))
          return i;
      return -1;
    }
    return -1;
  }

  /**
   * Hook with no effect in the base class.
   */
  public void init(FlowState state)
  {
  }

  /**
   * Recurses in the same order as compressSchema: input map, output map, then each child.
   */
  public void init(Namespace ns)
  {
    if (this.input_map != null) {
      this.input_map.init(ns);
    }
    if (this.output_map != null) {
      this.output_map.init(ns);
    }
    FlowElement[] nodes = getNodes();
    if ((nodes == null) || (nodes.length == 0)) {
      return;
    }
    for (int i = 0; i < nodes.length; i++)
      nodes[i].init(ns);
  }

  /**
   * Strips the surrounding slashes, e.g. label "/^ab/" compiles "^ab". On a syntax error it logs
   * the failure and clears isRegex, so matches stops trying the regex. Synchronized because the
   * compiled pattern is shared by every caller.
   */
  synchronized boolean initPattern()
  {
    this.compiler = new Perl5Compiler();
    this.matcher = new Perl5Matcher();
    try {
      String tmp = this.name.substring(1, this.name.length() - 1);
      this.pattern = this.compiler.compile(tmp, 32768);
      return true;
    } catch (MalformedPatternException mpe) {
      if (JournalLogger.isLogEnabled(4, 49, 7))
        JournalLogger.log(4, 49, 7, getName(), mpe.toString());
      this.isRegex = false;
      return false;
    }
  }

  public boolean inputMapOnly()
  {
    return this.inputMapOnly;
  }

  /**
   * A negative or too large index appends the node; an index equal to the size also appends. The
   * child vector is created on first insert.
   */
  public void insertNodeAt(FlowElement node, int index)
  {
    if (!hasNodes())
      return;
    if (this.nodes == null) {
      this.nodes = new Vector(1);
    }
    if ((index < 0) || (index > this.nodes.size()))
      this.nodes.addElement(node);
    else
      this.nodes.insertElementAt(node, index);
    // Only the new parent link is set; the node is not removed from any earlier parent's list.
    node.parent = this;
  }

  public abstract void invoke(FlowState state);

  public boolean isCondition()
  {
    return this.isCondition;
  }

  /**
   * Treats the label as an expression and evaluates it against the pipeline. A pipeline that is
   * not IData gives false, and a malformed expression is logged and gives false.
   */
  boolean isConditionMatch(Object pipeline)
  {
    if (pipeline == null) return false;
    if (!(pipeline instanceof IData)) return false;

    try
    {
      if (ExpressionEvaluator.evalToBoolean(this.name, (IData)pipeline))
        return true;
    } catch (MalformedExpressionException mpe) {
      if (JournalLogger.isLogEnabled(4, 49, 7))
        JournalLogger.log(4, 49, 7, getName(), mpe.toString());
    }
    return false;
  }

  boolean isDefault()
  {
    if ((this.name != null) && (this.name.equals("$default"))) return true;
    return false;
  }

  public boolean isDone()
  {
    return this.pipeDone;
  }

  public boolean isEnabled()
  {
    return !this.disabled;
  }

  public boolean isExpanded()
  {
    return this.expand;
  }

  public boolean isExpired()
  {
    return this.expired;
  }

  public boolean isInvisible()
  {
    return this.invisible;
  }

  /**
   * contains finds the pattern anywhere in the text, so "/ab/" matches "xaby". The pattern is
   * compiled once, on the first call.
   */
  synchronized boolean isRegexMatch(Object keyVal)
  {
    if (keyVal == null) return false;

    String s = keyVal.toString();
    if (this.pattern == null) {
      if (!initPattern()) {
        return false;
      }
    }
    if (this.matcher.contains(s, this.pattern)) {
      return true;
    }
    return false;
  }

  public boolean isVisible()
  {
    return !this.invisible;
  }

  /**
   * The checks run in a fixed order: a null label, then condition mode, then a null key (which
   * matches only "$null"), then exact text, then regex. Example: label "/^A/" with key "Abc" is
   * not an exact match, but isRegex is set, so it matches. A null label matches only the empty
   * string, not a null key.
   */
  boolean matches(Object keyVal, boolean isCondition)
  {
    if (this.name == null) {
      return (keyVal != null) && (keyVal.toString().equals(""));
    }
    if (isCondition) {
      return isConditionMatch(keyVal);
    }
    if (keyVal == null) {
      return this.name.equals("$null");
    }
    if (this.name.equals(keyVal.toString())) {
      return true;
    }
    if (this.isRegex) {
      return isRegexMatch(keyVal);
    }
    return false;
  }

  public void nextNodeIndex()
  {
    this.nodeIndex += 1;
  }

  public boolean outputMapOnly()
  {
    return this.outputMapOnly;
  }

  public static String[] parseVars(String str)
  {
    return MapSet.parseVars(str);
  }

  /**
   * Clears the coordinates of all descendants, deepest first, but leaves this element's own
   * position unchanged.
   */
  public void resetChildrenPosition() {
    FlowElement[] children = getNodes();
    if (children != null)
      for (int i = 0; i < children.length; i++) {
        FlowElement child = children[i];
        child.resetChildrenPosition();
        child.setXPos(0);
        child.setYPos(0);
        child.setXTail(0);
        child.setYTail(0);
      }
  }

  public void setBreakPoint(boolean enable)
  {
    this.hasBreakPoint = enable;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setDone(boolean done) {
    this.pipeDone = done;
  }

  public void setEnabled(boolean enable) {
    this.disabled = (!enable);
  }

  public void setExpanded(boolean expand)
  {
    this.expand = expand;
  }

  public void setExpired(boolean expired) {
    // Logs the element's verbose name on every call, even when the flag is being cleared.
    JournalLogger.log(16, 49, 7, getVerboseName());

    this.expired = expired;
  }

  public void setFromData(IData val)
  {
    if (val == null) return;

    IDataCursor ic = val.getCursor();
    this.type = IDataUtil.getString(ic, "type");
    this.name = IDataUtil.getString(ic, "label");
    this.comment = IDataUtil.getString(ic, "comment");

    this.scope = IDataUtil.getString(ic, "scope");

    // Flags whose keys are absent keep their current values here, whereas setValues assigns every
    // flag from its getBoolean result.
    if (ic.first("disabled"))
      this.disabled = IDataUtil.getBoolean(ic);
    if (ic.first("invisible"))
      this.invisible = IDataUtil.getBoolean(ic);
    if (ic.first("evaluate-labels"))
      this.isCondition = IDataUtil.getBoolean(ic);
    if (ic.first("expand")) {
      this.expand = IDataUtil.getBoolean(ic);
    }
    this.xPos = IDataUtil.getInt(ic, "x-pos", 0);
    this.yPos = IDataUtil.getInt(ic, "y-pos", 0);
    this.xTail = IDataUtil.getInt(ic, "x-tail", 0);
    this.yTail = IDataUtil.getInt(ic, "y-tail", 0);
    // An empty scope is turned into null so getFullScope and the writers skip it.
    if ((this.scope != null) && (this.scope.length() == 0)) {
      this.scope = null;
    }

    this.timeout = IDataUtil.getString(ic, "timeout");
    // When the timeout has no variables, it is converted to milliseconds now; otherwise startTimer
    // resolves it for each run.
    this.timeoutSubList = MapSet.processPath(MapSet.parseVars(this.timeout));
    if (this.timeoutSubList == null) {
      this.timeout_ms = convertTime(this.timeout);
    }

    if ((this.name != null) && (this.name.length() >= 2) && (this.name.startsWith("/")) && (this.name.endsWith("/")))
    {
      this.isRegex = true;
    }try {
      // Rebuilds the children, which also fills the input and output map slots from MAP children;
      // a failure is logged, not thrown.
      this.nodes = vectorFromValues(this, IDataUtil.get(ic, "nodes")); } catch (Exception e) {
      if (JournalLogger.isLogEnabled(4, 49, 7))
        JournalLogger.log(4, 49, 7, getName(), e.toString());
    }
    ic.destroy();
  }

  public void setID(int id) {
    this.id = id;
  }

  /**
   * Takes ownership of the map, forcing its mode to INPUT and making this element its parent;
   * passing null removes the input map.
   */
  public void setInputMap(FlowMap input_map)
  {
    this.input_map = input_map;
    if (input_map != null) {
      input_map.setMode("INPUT");
      input_map.parent = this;
    }
  }

  public void setInputMapOnly(boolean flag)
  {
    this.inputMapOnly = flag;
  }

  public void setInvisible(boolean b) {
    this.invisible = b;
  }

  public void setIsCondition(boolean flag)
  {
    this.isCondition = flag;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the replaced child, or null with nothing changed when the index is out of range. The
   * new node's parent is not set.
   */
  FlowElement setNodeAt(FlowElement node, int index)
  {
    FlowElement ret = getNodeAt(index);
    if (ret == null)
      return null;
    this.nodes.setElementAt(node, index);
    return ret;
  }

  public void setNodeIndex(int nodeIndex) {
    this.nodeIndex = nodeIndex;
  }

  public void setOutputMap(FlowMap output_map)
  {
    this.output_map = output_map;
    if (output_map != null) {
      output_map.setMode("OUTPUT");
      output_map.parent = this;
    }
  }

  public void setOutputMapOnly(boolean flag)
  {
    this.outputMapOnly = flag;
  }

  public void setParent(FlowElement parent) {
    this.parent = parent;
  }

  /**
   * Restores what getStateValues saved, including the ID that equals and indexOf compare.
   */
  public void setStateValues(Values val) {
    this.nodeIndex = val.getInt("nodeIndex");
    this.pipeStart = val.getBoolean("pipeStart");
    this.pipeDone = val.getBoolean("pipeDone");
    this.id = val.getInt("ID");
  }

  public void setValues(Values val)
  {
    if (val == null) return;

    this.type = val.getString("type");
    this.name = val.getString("label");
    this.comment = val.getString("comment");
    this.scope = val.getString("scope");
    this.disabled = val.getBoolean("disabled");
    this.invisible = val.getBoolean("invisible");
    this.isCondition = val.getBoolean("evaluate-labels");

    this.expand = val.getBoolean("expand");
    this.xPos = val.getInt("x-pos", 0);
    this.yPos = val.getInt("y-pos", 0);
    this.xTail = val.getInt("x-tail", 0);
    this.yTail = val.getInt("y-tail", 0);
    if ((this.scope != null) && (this.scope.length() == 0)) {
      this.scope = null;
    }

    this.timeout = val.getString("timeout");
    // Same timeout handling as in setFromData.
    this.timeoutSubList = MapSet.processPath(MapSet.parseVars(this.timeout));
    if (this.timeoutSubList == null) {
      this.timeout_ms = convertTime(this.timeout);
    }

    if ((this.name != null) && (this.name.length() >= 2) && (this.name.startsWith("/")) && (this.name.endsWith("/")))
    {
      this.isRegex = true;
    }try {
      // As in setFromData, building the children may fill the map slots, and a failure is only
      // logged.
      this.nodes = vectorFromValues(this, val.get("nodes")); } catch (Exception e) {
      if (JournalLogger.isLogEnabled(4, 49, 7))
        JournalLogger.log(4, 49, 7, getName(), e.toString());
    }
  }

  public void setVisible(boolean b) {
    this.invisible = (!b);
  }

  public void setWatchPoint(boolean enable) {
    this.hasWatchPoint = enable;
  }

  public void setXPos(int x) {
    this.xPos = x;
  }

  public void setXTail(int x)
  {
    this.xTail = x;
  }

  public void setYPos(int y)
  {
    this.yPos = y;
  }

  public void setYTail(int y)
  {
    this.yTail = y;
  }

  public void startTimer(FlowState state)
  {
    long computedTimeout;
    // A timeout with variables is resolved against the current pipeline on every start, then
    // converted with convertTime.
    if (this.timeoutSubList != null) {
      this.subsTimeout = MapSet.substituteVars(this.timeoutSubList, state.getPipeline());
      computedTimeout = convertTime(this.subsTimeout);
    }
    else {
      computedTimeout = this.timeout_ms;
    }

    // Only a positive timeout is scheduled, at the absolute time now plus the timeout. The task
    // name includes the identity hash to tell elements apart.
    if (computedTimeout > 0L)
      this.timeoutTask = Timer.schedule(new StringBuffer().append("FlowElement ").append(System.identityHashCode(this)).append(" timeout").toString(), new FlowTimeout(this), System.currentTimeMillis() + computedTimeout);
  }

  /**
   * list alternates literal text at even indexes with variable paths at odd indexes. Example:
   * ["a", "x", "b"] with x = "1" in the pipeline gives "a1b". A leading "/" is removed from each
   * path, and a missing or non-String value is written back as %path%.
   */
  protected String substituteVars(String[] list, Values pipeline)
  {
    StringBuffer sb = new StringBuffer();
    // Rounds the length down to an even number so each literal is paired with a variable; an odd
    // trailing literal is appended after the loop.
    int length = list.length / 2 * 2;
    String var;
    for (int i = 0; i < length; i += 2) {
      Object ob;
      sb.append(list[i]);
      var = list[(i + 1)];
      if (var.startsWith("/")) var = var.substring(1);
      ob = pipeline.getNode(var);
      if ((ob instanceof String)) {
        sb.append((String)ob);
      }
      else {
        sb.append(new StringBuffer().append("%").append(var).append("%").toString());
      }
    }
    if (list.length / 2 * 2 != list.length) {
      sb.append(list[(list.length - 1)]);
    }
    return sb.toString();
  }

  public String toString() {
    return this.type;
  }

  /**
   * Accepts a Vector or a Values array and returns null for anything else. Because maps move into
   * the parent's slots, the result can be shorter than the input.
   */
  public static Vector vectorFromValues(FlowElement parent, Object on)
  {
    if (on == null)
      return null;
    if ((on instanceof Vector)) {
      Vector v = (Vector)on;
      Vector nodes = new Vector(v.size());
      for (int i = 0; i < v.size(); i++) {
        createFlowElement(parent, v.elementAt(i), nodes);
      }
      return nodes;
    }if ((on instanceof Values[])) {
      Values[] v = (Values[])on;
      Vector nodes = new Vector(v.length);
      for (int i = 0; i < v.length; i++) {
        createFlowElement(parent, v[i], nodes);
      }
      return nodes;
    }
    return null;
  }

  /**
   * Runnable given to Timer.schedule by startTimer; run only sets the expired flag on the element
   * it was created for.
   */
  class FlowTimeout
    implements Runnable
  {
    FlowElement current;

    public FlowTimeout(FlowElement current)
    {
      this.current = current;
    }

    public void run() {
      this.current.setExpired(true);
    }
  }
}
