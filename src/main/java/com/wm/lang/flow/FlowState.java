/*
 * Runs a tree of flow steps by keeping a stack of cloned FlowElement instances; the top of the
 * stack is the running step, and the flow is finished once the stack is empty. invoke loops
 * through step, or through stepIncremental when pausing is wanted, and both call invokeNode.
 * invokeNode narrows the pipeline to the step's scope, runs the input map, the step and the output
 * map, folds in child results and errors, then restores the outer pipeline. Exits, errors and
 * error info live in shared fields that steps set and willExit settles, and a child state reports
 * to its parent through the setChild methods.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;
import com.wm.util.pluggable.WmIDataList;

import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public class FlowState {
  
  private static final boolean debug = false; 
  
  /**
   * Stack of cloned steps; the top is current(), and an empty stack means the flow is done.
   */
  Stack state = new Stack();

  /**
   * Namespace used to initialise the root and to resolve services for invoke steps.
   */
  Namespace query;

  /**
   * When true, invoke runs through stepIncremental and may pause before the flow ends.
   */
  boolean incremental = false;

  /**
   * When true, push and pop neither start nor cancel step timers.
   */
  boolean ignoreTimeouts = false;

  /**
   * Path of the step that was current when the last error or exit was recorded.
   */
  String exceptionPath = null;

  // what to stop at in certain execution modes
  // true when the FlowMap substep should halt
  boolean stepMap = false;

  // true when the FlowMap substep should stop before invoking input map
  boolean mapInvokeInput = false;

  boolean mapInvokeOutput = false;

  // describes the next map to be run
  int nextMap = 0;

  // true when the nextMap is the last map for the current FlowNode
  boolean lastMapStep = false;

  String[] supermapPath = null;

  // current state information
  Exception error = null;

  /**
   * Pipeline that maps and steps read and write; invokeNode swaps in the scoped document for the
   * duration of a step.
   */
  IData pipeline;

  /**
   * Step most recently popped off the stack.
   */
  FlowElement last = null;

  /**
   * Static, so IDs are shared by all FlowState instances, and the increment is synchronized.
   */
  static int flowElementID = 0;

  /**
   * Pending exit signal; while it is set, shouldExit defers to it, and willExit turns it into an
   * error and clears it.
   */
  FlowExit exit;

  //helps flow debugger to distinguish between child and ancestral contexts 
  FlowState parentFlow;

  /**
   * Results handed over by a child state, merged into the pipeline on the next invokeNode and then
   * cleared.
   */
  IData childPipeline;

  // scope
  IData preScopePipe;

  /**
   * Scope document for the current step, or null when the step has no scope.
   */
  IData scopedPipe;

  IData pipelet;

  //Invoke map for reporting
  FlowMapInvoke tformFlowMapInvoke;

  //Return errorInfo data values
  IData lastErrorInfo;

  IData childLastErrorInfo;

  FlowExceptionHandler flowExHandler;

  Exception childException;

  /**
   * Copy of the pipeline taken during an input-map-only pass for a flow service, restored during
   * the matching output-map-only pass.
   */
  IData savedPipelineClone;
  
  WmIDataList[] findTable;

  MapError mapError;
  
  /**
   * Locale for localized messages; setLocale ignores null.
   */
  Locale locale = Locale.getDefault();

  static final String KEY_STATE_STACK = "stack";

  static final String KEY_STATE_PIPELINE = "pipeline";

  static final String KEY_STATE_LAST = "last";

  static final String KEY_STATE_EXIT = "exit";

  /**
   * Initialises the root against the namespace, then pushes a clone of it, which push clones again
   * before stacking.
   */
  public FlowState(FlowRoot root, Namespace query, IData pipeline) {
    super();
    this.pipeline = pipeline;
    this.query = query;

    root.init(query);
    push((FlowRoot) root.clone());
  }

  public FlowState(FlowRoot root, Namespace query, Values pipeline) {
    this(root, query, (IData) pipeline);
  }

  /**
   * Rebuilds a state saved by getStateValues; the namespace is not part of the saved form and must
   * be passed in.
   */
  public FlowState(Values val, Namespace query) {
    super();
    setStateValues(val);
    this.query = query;
  }

  /**
   * On expiry, records an exit from "$parent" with the second signal option and a localized
   * timeout message that names the step.
   */
  public void checkExpiration(FlowElement node) {
    if (node.isExpired()) {
      FlowExit exit = new FlowExit(new Values(new Object[][] { { "from", "$parent" },
          { "signal", FlowExit.signalOptions[1] } }));
      exit.setLocalizedExceptionInfo(FlowExceptionBundle.TIMEOUT, "", node.getVerboseName(locale));
      setExceptionPath();
      setExit(exit);
    }
  }

  public void clearError() {
    error = null;
  }

  public void clearLastErrorInfo() {
    lastErrorInfo = null;
  }

  public FlowElement current() {
    return state.empty() ? null : (FlowElement) state.peek();
  }

  /**
   * Returns the empty string when the stack is empty.
   */
  public String currentPath() {
    FlowElement fe = current();
    return fe == null ? "" : fe.getPath();
  }

  public Exception getChildException() {
    return childException;
  }

  public IData getChildLastErrorInfo() {
    return childLastErrorInfo;
  }

  public IData getChildResults() {
    return childPipeline;
  }

  public Exception getError() {
    return error;
  }

  public String getExceptionPath() {
    return exceptionPath;
  }

  public FlowExit getExit() {
    return exit;
  }

  public FlowExceptionHandler getFlowExceptionHandler() {
    return flowExHandler;
  }

  public String[] getFlowMapErrors() {
    return (mapError == null) ? null : mapError.getLogs();
  }

  public boolean getIgnoreTimeouts() {
    return ignoreTimeouts;
  }

  public IData getLastErrorInfo() {
    return lastErrorInfo;
  }

  public Locale getLocale() {
    return locale;
  }

  MapError getMapLog() {
    return mapError;
  }

  public Namespace getNamespace() {
    return query;
  }

  public int getNextMap() {
    return nextMap;
  }

  public FlowState getParent() {
    return parentFlow;
  }

  public IData getPipelet() {
    return pipelet;
  }

  public IData getPipeline() {
    return pipeline;
  }

  /**
   * Resolves the step's full scope path inside pipe. An IData found there is returned. If nothing
   * is there, a new empty IData is stored at the path and returned. Any other value, or a path
   * that does not parse, raises BAD_SCOPE_PATH. A null or empty scope returns null, meaning the
   * step runs against the whole pipeline.
   */
  public IData getScope(FlowElement node, IData pipe) throws FlowException {
    String scope = node.getFullScope();
    if (scope != null && !scope.equals("")) {
      MapWmPathInfo scopePath = MapWmPathInfo.create(scope);
      if (scopePath == null) {
        throw new FlowException(FlowExceptionBundle.class,
            FlowExceptionBundle.BAD_SCOPE_PATH, "");
      }
      Object scopeNode = IDataWmPathProcessor.getNode(pipe, scopePath.getPathItems());
      if (scopeNode instanceof IData) {
        return (IData) scopeNode;
      } else if (scopeNode == null) {
        IData v = IDataFactory.create(1);
        IDataWmPathProcessor.putNode(pipe, v, scopePath.getPathItems());
        return v;
      } else {
        throw new FlowException(FlowExceptionBundle.class,
            FlowExceptionBundle.BAD_SCOPE_PATH, "");
      }
    } else {
      return null;
    }
  }

  /**
   * Copies stack entries bottom to top, so setStackValues can rebuild them in the same order.
   */
  Vector getStackValues() {
    Vector v = new Vector();
    for (int i = 0; i < state.size(); i++) {
      v.addElement(state.elementAt(i));
    }
    return v;
  }

  /**
   * Saves only the stack, exit, pipeline and last step; flags, locale, namespace and error fields
   * are not included.
   */
  public Values getStateValues() {
    Object[][] o = { { KEY_STATE_STACK, getStackValues() }, { KEY_STATE_EXIT, exit }, { KEY_STATE_PIPELINE, pipeline },
        { KEY_STATE_LAST, last } };
    return new Values(o);
  }

  public String[] getSupermapPath() {
    return supermapPath;
  }

  /**
   * True while the top step's child index is below its child count; for example, index 2 of 3
   * children leaves one child to push.
   */
  public boolean hasMoreNodes() {
    if (state.empty()) {
      return false;
    } else {
      return current().getNodeIndex() < current().getNodeCount();
    }
  }

  /**
   * In incremental mode it loops until the flow is done or stepIncremental asks to pause, then
   * returns the step on top so the caller can resume.
   */
  public FlowElement invoke() {
    // if doing an incremental execution,
    // then continue until we're done _or_ a step asks to stop.
    if (this.incremental) {
      while (!isDone() && stepIncremental(current())) {
      }
      // Before reporting to the parent, an error that has no error info yet goes through the
      // exception handler, so the parent receives the handler's error info.
      if (parentFlow != null) {
    	  parentFlow.setChildResults(pipeline);
      	  Exception e = getError();
      	  parentFlow.setChildException(e);
      	  if (e != null && getLastErrorInfo() == null) {
      		 FlowExceptionHandler fex = getFlowExceptionHandler(); 
      	     if (fex != null) {
      	        fex.handleError(e, Values.use(getPipeline()));
      	        setLastErrorInfo(fex.getException());
      	     }   	 
          }
      	  parentFlow.setChildLastErrorInfo(getLastErrorInfo());
      }
      return current();
    }
    // A full run steps until the stack empties, so the return value is null.
    while (!isDone()) {
      step(current());
    }
    // Unlike the incremental path, errors are passed up here without the exception handler.
    if (parentFlow != null) {
    	parentFlow.setChildResults(pipeline);
    	parentFlow.setChildException(getError());
    	parentFlow.setChildLastErrorInfo(getLastErrorInfo());
    }
    return null;
  }

  public IData invokeCurrentInputMap() {
    System.out.println("Invalid call to FlowState.invokeCurrentInputMap");
    return null;
  }

  public FlowElement invokeCurrentOutputMap() {
    System.out.println("Invalid call to FlowState.invokeCurrentOutputMap");
    return null;
  }

  public void invokeInputMap() {
  }

  public FlowElement invokeNextMap() {
    System.out.println("Invalid call to FlowState.invokeNextMap");
    return null;
  }

  /**
   * Runs one pass of a step: scope, input map, the step itself, then child results, errors and the
   * output map, and finally table recovery and the outer pipeline.
   */
  public void invokeNode(FlowElement node) {
    FlowMap fm_in = node.getInputMap();
    FlowMap fm_out = node.getOutputMap();
    //If flowMapInvoke can execute the service ensure that getChildResults is null
    if (tformFlowMapInvoke != null) {
      if (getChildResults() != null) {
        tformFlowMapInvoke.setPipelet(getChildResults());
        setChildResults(null);
      }
      tformFlowMapInvoke = null;
    }
    WmIDataList[] findTable = null;
    String scope = node.getFullScope();
    //For output only maps do not execute scopes
    if (!node.outputMapOnly) {
      preScopePipe = getPipeline();
      //Table recovery
      findTable = TableUtil.findTable(preScopePipe, scope);
      //Scope execution
      try {
        scopedPipe = getScope(node, preScopePipe);
        if (scopedPipe != null) {
          setPipeline(scopedPipe);
        }
      } catch (FlowException fe) {
        FlowExit exit = new FlowExit(new Values(new Object[][] { { "from", "$flow" }, { "signal", FlowExit.signalOptions[1] } }));
        exit.setLocalizedExceptionInfo(FlowExceptionBundle.BAD_SCOPE, "", new Object[] { node.getScope(), node.getVerboseName(locale) });
        setExit(exit);
        setDone(true);
        return;
      }
      if (fm_in != null) {
        fm_in.invoke(this);
      }

      // For an input-map-only pass on an invoke step, the pipeline is cloned when the service is a
      // flow service, and the method returns before running the step.
      if (node.inputMapOnly()) {
        if (node instanceof FlowInvoke) {
          savePipelineClone((FlowInvoke) node);
        }
        return;
      }
      node.invoke(this);
    }
    // Child results, exception and error info are moved into this state and then cleared, so each
    // one is applied only once.
    if (childPipeline != null) {
      mergePipeline(childPipeline);
      childPipeline = null;
    }
    if (getChildException() != null) {
      setError(getChildException());
      setChildException(null);
    }
    if (getChildLastErrorInfo() != null) {
      setLastErrorInfo(getChildLastErrorInfo());
      setChildLastErrorInfo(null);
    }

    // The output map runs only when no error is pending, after any clone saved by the
    // input-map-only pass has been restored.
    if (getError() == null) {
      if (node.outputMapOnly() && savedPipelineClone != null) {
        restorePipelineClone();
      }
      if (fm_out != null) {
        fm_out.invoke(this);
      }
    }

    //Table restoration
    if (findTable != null && findTable.length > 0) {
      TableUtil.recoverTable(preScopePipe, scope, findTable);
    }
    //Finishes the scope
    if (scopedPipe != null) {
      setPipeline(preScopePipe);
    }
    // Ends an output-map-only pass: clears the flag, marks the step done so step pops it, and
    // drops the saved clone.
    if (node.outputMapOnly()) {
      node.setOutputMapOnly(false);
      node.setDone(true);
      savedPipelineClone = null;
    }
  }

  public FlowElement invokeOutputMap() {
    return null;
  }

  public boolean isConnected() {
    return false;
  }

  public boolean isDone() {
    return state.empty();
  }

  public boolean isIncremental() {
    return incremental;
  }

  /**
   * True for null, or for a ROOT step that has no parent.
   */
  public static boolean isLast(FlowElement node) {
    if (node == null) {
      return true;
    } else {
      return (node.parent == null && isRoot(node));
    }
  }

  /**
   * True when the node is its parent's last child, compared by identity; a node without a parent
   * also counts as last.
   */
  public static boolean isLastChild(FlowElement node) {
    if (node == null || node.parent == null) {
      return true;
    } else {
      FlowElement parent = node.parent;
      return parent.getNodeAt(parent.getNodeCount() - 1) == node;
    }
  }

  public boolean isLastMapStep() {
    return lastMapStep;
  }

  static boolean isRoot(FlowElement node) {
    return node.type.equals("ROOT");
  }

  public boolean isStepMap() {
    return stepMap;
  }

  public FlowElement last() {
    return last;
  }

  public boolean mapInvokeInput() {
    return mapInvokeInput;
  }

  public boolean mapInvokeOutput() {
    return mapInvokeOutput;
  }

  /**
   * When pipe is a Values, the pipeline is also wrapped as Values so it can take pipe's private
   * data.
   */
  public void mergePipeline(IData pipe) {
    IDataUtil.merge(pipe, pipeline);
    if (pipe != null && pipe instanceof Values) {
      pipeline = Values.use(pipeline);
      ((Values) pipeline).copyPrivateDataFrom((Values) pipe);
    }
  }

  /**
   * Synchronized because the counter is static and shared by every FlowState.
   */
  static synchronized int newFlowElementID() {
    return flowElementID++;
  }

  /**
   * Keeps the popped step as last and cancels its timer unless timeouts are ignored; an empty
   * stack is left alone.
   */
  public void pop() {
    if (!state.empty()) {
      last = (FlowElement) state.pop();
      if (!ignoreTimeouts) {
        last.cancelTimer();
      }
    }
  }

  /**
   * A node whose ID is 0 gets a fresh ID first. A clone, not the node itself, is stacked with its
   * timer started and is returned, so callers work on the stacked copy.
   */
  public FlowElement push(FlowElement node) {
    if (node.getID() == 0) {
      node.setID(newFlowElementID());
    }
    FlowElement next = (FlowElement) node.clone();
    if (!ignoreTimeouts) {
      next.startTimer(this);
    }
    state.push(next);
    return next;
  }

  /**
   * Pushes the child at the parent's current index and then advances the index, so repeated calls
   * walk the children in order; pushNode returns null once they run out.
   */
  public FlowElement pushNextNode() {
    FlowElement parent = current();
    FlowElement child = pushNode(parent.getNodeIndex());
    parent.nextNodeIndex();
    return child;
  }

  private FlowElement pushNode(int index) {
    if (hasMoreNodes()) {
      return push(current().getNodeAt(index));
    } else {
      return null;
    }
  }

  /**
   * Removes from the clone every key the pipeline already holds, then appends what is left, so
   * current values win and only missing keys come back. For example, pipeline {a:1} with clone
   * {a:0,b:2} becomes {a:1,b:2}.
   */
  private void restorePipelineClone() {
    IDataCursor pipeCursor = getPipeline().getCursor();
    IDataCursor savedCursor = savedPipelineClone.getCursor();
    while (pipeCursor.next()) {
      if (savedCursor.first(pipeCursor.getKey())) {
        savedCursor.delete();
      }
    }
    pipeCursor.destroy();
    IDataUtil.append(savedPipelineClone, getPipeline());
    savedCursor.destroy();

  }

  /**
   * A clone is taken only for flow services; node.service must resolve to a service in the
   * namespace.
   */
  private void savePipelineClone(FlowInvoke node) {
    NSService svc = node.getService(getNamespace(), node.service);
    svc.getNSName().getFullName();
    if (svc.getServiceType().isFlowService()) {
      savedPipelineClone = IDataUtil.clone(getPipeline());
    }
  }

  public void setChildException(Exception e) {
    childException = e;
  }

  public void setChildLastErrorInfo(IData v) {
    childLastErrorInfo = v;
  }

  public void setChildResults(IData pipeline) {
    childPipeline = pipeline;
  }

  public void setDone(boolean done) {
    current().setDone(done);
  }

  public void setError(Exception error) {
    this.error = error;
    setExceptionPath();
  }

  /**
   * Keeps only the message, or the class name when there is no message, in a new Exception; a null
   * throwable leaves the error unchanged.
   */
  public void setError(Throwable error) {
    if (error == null) {
      return;
    }
    String msg = error.getMessage();
    if (msg == null) {
      this.error = new Exception(error.getClass().getName());
    } else {
      this.error = new Exception(msg);
    }
    setExceptionPath();
  }

  public void setExceptionPath() {
    exceptionPath = currentPath();
  }

  public void setExit(FlowExit exit) {
    this.exit = exit;
    setExceptionPath();
  }

  public void setFlowExceptionHandler(FlowExceptionHandler feh) {
    flowExHandler = feh;
  }

  public void setIgnoreTimeouts(boolean value) {
    ignoreTimeouts = value;
  }

  public void setIncremental(boolean incr) {
    incremental = incr;
  }

  public void setLastErrorInfo(IData v) {
    lastErrorInfo = v;
  }

  public void setLastMapStep(boolean flag) {
    lastMapStep = flag;
  }

  public void setLocale(Locale l) {
    if (l != null) {
      locale = l;
    }
  }

  public void setMapInvokeInput(boolean flag) {
    mapInvokeInput = flag;
  }

  public void setMapInvokeOutput(boolean flag) {
    mapInvokeOutput = flag;
  }

  public void setNextMap(int nextMap) {
    this.nextMap = nextMap;
  }

  public void setNextNode(int next) {
    current().setNodeIndex(next);
  }

  public void setParent(FlowState fs) {
    parentFlow = fs;
  }

  public void setPipelet(IData pipelet) {
    this.pipelet = pipelet;
  }

  public void setPipeline(IData pipe) {
    this.pipeline = pipe;
  }

  public void setServerPipeline(IData pipeline) {
  }

  /**
   * Appends the saved entries onto the existing stack, bottom entry first.
   */
  void setStackValues(Vector val) {
    for (int i = 0; i < val.size(); i++) {
      state.addElement(val.elementAt(i));
    }
  }

  /**
   * Restores what getStateValues saved, rebuilding the exit and the last step from their Values
   * forms.
   */
  public void setStateValues(Values val) {
    setStackValues((Vector) val.get(KEY_STATE_STACK));
    exit = new FlowExit(val.getValues(KEY_STATE_EXIT));
    pipeline = val.getValues(KEY_STATE_PIPELINE);
    last = FlowElement.create(val.getValues(KEY_STATE_LAST));
  }

  public void setStepMap(boolean flag) {
    stepMap = flag;
  }

  public void setTformFlowMapInvoke(FlowMapInvoke fmi) {
    tformFlowMapInvoke = fmi;
  }

  public boolean shouldExit(FlowElement current) {
    if (exit != null) {
      return exit.shouldExit(current);
    } else {
      return false;
    }
  }

  /**
   * A disabled step is popped without running. The first visit after a push only calls init; later
   * visits check the timer and run invokeNode, then pop and reset the step once it reports done.
   */
  void step(FlowElement node) {
    if (!node.isEnabled()) {
      pop();
      return;
    }
    if (node.pipeStart) {
      node.pipeStart = false;
      node.init(this);
    } else {
      checkExpiration(node);
      invokeNode(node);
      if (node.isDone()) {
        pop();
        node.setDone(false);
      }
    }
  }

  /**
   * Has the same phases as step, but returns whether to keep going; false makes invoke pause. Init
   * pauses only for the root, an input-map-only pass pauses after clearing its flag, and step-map
   * mode always pauses. Otherwise stepping continues until the top is a parentless root or the
   * stack is empty.
   */
  boolean stepIncremental(FlowElement node) {
    if (!node.isEnabled()) {
      pop();
      return true;
    }

    if (node.pipeStart) {
      node.pipeStart = false;
      node.init(this);
      return isRoot(node);
    }

    // Unlike step, a finished step is popped on the following call, so the caller can pause while
    // it is still on top.
    if (node.isDone()) {
      pop();
      node.setDone(false);
      return true;
    }

    checkExpiration(node);
    invokeNode(node);

    if (node.inputMapOnly()) {
      // Self-serve just the input and not the service
      node.setInputMapOnly(false);
      return false;
    }

    if (isStepMap()) {
      return false;
    }

    return !isLast(current());
  }

  /**
   * Shows the top step's 1-based child index and the stack depth, with the root counted as depth
   * 0; for example, a lone root at index 0 gives index=1 depth=0.
   */
  public String toString() {
    return "index=" + (current().getNodeIndex() + 1) + " depth=" + (state.size() - 1);
  }

  public void updateServerPipeline(String operation, String path, Object updateObj) {
  }

  /**
   * Settles a pending exit. Once the exit is done, its failure becomes the error. If it is still
   * pending with a parentless step on top, a label exit gives BAD_LABEL, a loop exit gives
   * NO_ANCESTOR, and any other signal takes the exit's failure. In each of these cases the exit is
   * cleared; otherwise it stays in place.
   */
  public void willExit() {
    if (exit != null) {
      if (exit.isExitDone()) {
        // if we're done exiting and not handled by an exception handler,
        // then report the FlowException to the caller.
        error = exit.getFailure();
        exit = null;
      } else if (!exit.isExitDone() && current().parent == null) {
        // labeled scope exit
        if (exit.isExitLabel()) {
          error = new FlowException(FlowExceptionBundle.class,
              FlowExceptionBundle.BAD_LABEL, "", new Object[] { exit.getName(), exit.from });
          exit = null;
        } else { // loop exit that escaped the scope or is labeled
          if (exit.isExitLoop()) {
            String exitName = exit.getName();
            // checking null on exit node name
            exitName = (exitName == null) ? "" : exitName;
            error = new FlowException(FlowExceptionBundle.class,
                FlowExceptionBundle.NO_ANCESTOR, "", exitName);
            exit = null;
          } else {
            error = exit.getFailure();
            exit = null;
          }
        }
      }
    }
  }
}
