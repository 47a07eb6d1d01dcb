/*
 * Client-side flow state that executes a flow service step by step on the server. The first step
 * calls connectToServer, which starts a server session and stores its id in oid; each later step
 * sends that id to a wm.server.flow service through ContextWrapper. Each reply is checked for
 * $flowerror, its $pipeline replaces the local pipeline, and its $current path is resolved to a
 * node of the local FlowRoot. Failures are caught and recorded with setError, and the step method
 * then returns null.
 */
package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

class FState
    extends FlowState
{
    /**
     * Names of the server-side services that start, step, inspect and update a running flow; each
     * method below calls one of them.
     */
    final static NSName svcStartFlow = NSName.create("wm.server.flow:startFlow");
    final static NSName svcStepFlow = NSName.create("wm.server.flow:stepFlow");
    final static NSName svcEndFlow = NSName.create("wm.server.flow:endFlow");
    final static NSName svcStartFlowInto = NSName.create("wm.server.flow:startFlowInto");
    final static NSName svcStepInputMap = NSName.create("wm.server.flow:stepInputMap");
    final static NSName svcStepOutputMap = NSName.create("wm.server.flow:stepOutputMap");
    final static NSName svcSetPipeline = NSName.create("wm.server.flow:setPipeline");    
    final static NSName svcSingleStepMap = NSName.create("wm.server.flow:singleStepMap");
    final static NSName svcSingleStepInput = NSName.create("wm.server.flow:singleStepInput");
    final static NSName svcSingleStepOutput = NSName.create("wm.server.flow:singleStepOutput");
    final static NSName svcGetMapErrors = NSName.create("wm.server.flow:getMapErrors");
    final static NSName svcUpdatePipeline = NSName.create("wm.server.flow:updatePipeline");
    
    NSName svc;
    /**
     * Server session id; null until connectToServer gets one back, and isConnected tests just this
     * field.
     */
    String oid;
    FlowRoot root;
    ContextWrapper context;
    

    FState(NSName svc, FlowRoot root, Namespace ns, Values pipe, ContextWrapper context)
    {
        this(svc, root, ns, pipe, null, context);
    }
    
    FState(NSName svc, FlowRoot root, Namespace ns, Values pipe, FlowState parentFlowState, ContextWrapper context)
    {
        super(root, ns, pipe);
        
        setIncremental(true);
        
        this.svc = svc;
        
        this.root = root;
        
        setParent(parentFlowState);
        
        this.context = context;
    }
    
    private void connectToServer()
        throws ServiceException
    {
        FlowState parentFlow = getParent();
        if (parentFlow == null)
        {
            // A top-level flow starts a new session from the service name and current pipeline; a
            // nested one also sends its parent's OID so the server runs it inside that parent's
            // session.
            Object[][] o = {{"$service", svc}, {"$pipeline", getPipeline()}};
            oid = Values.use(context.invoke(svcStartFlow.getFullName(), null, new Values(o))).getString("$oid");
        }
        else
        {
            Object[][] o = {{"$service", svc}, {"$pipeline", getPipeline()}, {"$oid", ((FState)parentFlow).getOID()}};
            oid = Values.use(context.invoke(svcStartFlowInto.getFullName(), null, new Values(o))).getString("$oid");
        }
    }
    
    public String[] getFlowMapErrors()
    {
        try
        {
            // Lazy start: connect, then re-enter once oid is set; if the server gave no id, an
            // empty array is returned instead.
            if (oid == null)
            {
                connectToServer();
                
                if (oid != null)
                    
                    return getFlowMapErrors();
                
                else
                    
                    return new String[0];
            }
            
            Values out = null;
            
            out = invoke1(svcGetMapErrors, "$oid", oid);
            
            // The server reply holds the errors under $maperrors as a String array.
            return (String[]) out.get("$maperrors");
        }
        catch (Exception e) {setError(e);}
        
        return null;
    }
    
    public String getOID()
    {
        return oid;
    }
    
    public FlowElement invoke()
    {
        return invokeNext();
    }
    
    private final Values invoke1(NSName svc, String name, Object val)
    {
        return context.invoke(svc, name, val);
    }
    
    public IData invokeCurrentInputMap()
    {
        try
        {
            Values out = null;
            
            if (oid == null)
            {
                connectToServer();
                
                if (oid != null)
                    
                    return invokeCurrentInputMap();
            }
 
            // Asks the server for the input pipelet of the current step without advancing; the
            // reply carries no full pipeline, so local state is not changed.
            out = invoke1(svcSingleStepInput, "$oid", oid);
  
            Values error = out.getValues("$flowerror");
 
            if (error != null)
                
                throwIfError(error);
            
            Values pipelet = (Values)out.get("$pipelet");
            
            return pipelet.getIData();
        }
        catch (Exception e) {setError(e);}
        
        return null;
    }
    
    public FlowElement invokeCurrentOutputMap()
    {
        try
        {
            Values out = null;
            
            out = invoke1(svcSingleStepOutput, "$oid", oid);
            
            Values error = out.getValues("$flowerror");
            
            if (error != null)
                
                throwIfError(error);
            
            Object currentPath = out.get("$current");
            
            FlowElement fe = null;
            
            // $current is either one node path or a pair; for example {"a","b"} resolves node a in
            // the root and then its output node b, which requires a to be a FlowMapInvoke.
            if (currentPath instanceof String)
            {
                fe = root.getNode((String)currentPath);
            }
            else
            {
                String[] node = (String[]) currentPath;
                fe = root.getNode(node[0]);
                
                if (node.length > 1)
                    
                    fe = ((FlowMapInvoke)fe).getOutputNode(node[1]);
            }
            
            return fe;
        }
        catch (Exception e) {setError(e);}
        
        return null;
    }
    
    public void invokeInputMap()
    {
        try
        {
            Values out = null;
            
            if (oid == null)
            {
                connectToServer();
                
                if (oid != null)
                {
                    invokeInputMap(); // Retry now that the flow is started on the server
                    return;
                }
            }
            
            out = invoke1(svcStepInputMap, "$oid", oid);
            
            Values error = out.getValues("$flowerror");
            
            if (error != null)
                
                throwIfError(error);
            
            // The server's pipeline after the input map replaces the local one, so the client sees
            // exactly what the next step will get.
            setPipeline(out.getValues("$pipeline").getIData());
        }
        catch (Exception e) {setError(e);}
    }
    
    private FlowElement invokeNext()
    {
        try
        {
            if (oid == null)
            {
                connectToServer();
                
                if (oid != null)
                    
                    return invokeNext(); // Retry now that the flow is started on the server
                
                return null;
            }
            
            Values out = null;
            
            // Runs the next step on the server; the returned $current names the node just reached,
            // looked up in the local root.
            out = invoke1(svcStepFlow, "$oid", oid);
            
            Values error = out.getValues("$flowerror");
            
            if (error != null)
                
                throwIfError(error);
            
            String node = out.getString("$current");
            
            Values pipeline = out.getValues("$pipeline");
            
            setPipeline(pipeline.getIData());
            
            return root.getNode(node);
        }
        catch (Exception e) {setError(e);}
        
        return null;
    }
    
    public FlowElement invokeNextMap()
    {
        try
        {
            if (oid == null)
            {
                connectToServer();
                
                if (oid != null)
                    
                    return invokeNextMap(); // Retry now that the flow is started on the server
                
                return null;
            }
            
            Values out = null;
            
            out = invoke1(svcSingleStepMap, "$oid", oid);
            
            Values error = out.getValues("$flowerror");
            
            if (error != null)
                
                throwIfError(error);
            
            Object currentPath = out.get("$current");
            
            Values pipeline = out.getValues("$pipeline");
            
            setPipeline(pipeline.getIData());
            
            // Boolean.valueOf yields true only for the text true in any case; a missing or other
            // value gives false.
            setLastMapStep(Boolean.valueOf(out.getString("$isLastNode")));
            
            FlowElement fe = null;
            
            if (currentPath instanceof String)
            {
                fe = root.getNode((String)currentPath);
            }
            else
            {
                String[] node = (String[]) currentPath;
                fe = root.getNode(node[0]);
                
                if (node.length > 1)
                    
                    fe = ((FlowMapInvoke)fe).getOutputNode(node[1]);
            }
            
            return fe;
        }
        catch (Exception e) {setError(e);}
        
        return null;
    }
    
    public FlowElement invokeOutputMap()
    {
        try
        {
            Values out = null;
            
            out = invoke1(svcStepOutputMap, "$oid", oid);
            
            Values error = out.getValues("$flowerror");
            
            if (error != null)
                
                throwIfError(error);
            
            String node = out.getString("$current");
            
            setPipeline(out.getValues("$pipeline").getIData());
            
            // Same reply handling as invokeNext, but only the current step's output map is run.
            return root.getNode(node);
        }
        catch (Exception e) {setError(e);}
        
        return null;
    }
    
    public boolean isConnected()
    {
        return (oid != null);
    }
    
    /**
     * Pushes a whole pipeline to the server session; the reply is not read and any exception is
     * caught here, so nothing reaches the caller.
     */
    public void setServerPipeline(IData in)
    {
        try
        {
            Values parms = new Values();
            parms.put("$pipeline", Values.use(in));
            parms.put("$oid", oid);
            Values.use(context.invoke(svcSetPipeline.getFullName(), null, parms.getIData()));
        }
        catch (Exception e) {}
    }
    
    public void throwIfError(IData data)
        throws ServiceException
    {
        // Two error shapes: a full ServiceException record, marked by $errorInfo, is rethrown as
        // is; otherwise the separate fields are gathered, and without $errorType the method
        // returns without throwing.
        if (data == null) return;
        IDataCursor dc = data.getCursor();
        
        if (dc.first("$errorInfo")) // Was it a normal ServiceException?
            
            throw new ServiceException(Values.use(data));
        
        // No, build one from the separate error fields
        if (!dc.first("$errorType")) return;
        
        String errorType = (String)dc.getValue();
        
        // Each field is deleted from data after it is read, so the caller's error record loses
        // these keys.
        dc.delete();
        
        dc.first("$error");
        
        String error = (String)dc.getValue();
        
        dc.delete();
        
        dc.first("$localizedError");
        
        String locError = (String)dc.getValue();
        
        dc.delete();
        
        dc.first("$errorDump");
        
        String dump = (String)dc.getValue();
        
        dc.delete();
        
        dc.first("$redirected");
        
        String redir = (String)dc.getValue();
        
        dc.delete();
        
        throw new ServiceException(error, locError, errorType, dump, redir);
    }
    
    public void throwIfError(Values data)
        throws ServiceException
    {
        throwIfError(data.getIData());
    }
    
    /**
     * Sends one edit (operation, path, object) to the server session and adopts the pipeline it
     * returns; on any exception the local pipeline is left as it was.
     */
    public void updateServerPipeline(String operation, String path, Object updateObj)
    {
        try
        {
            Values parms = new Values();
            parms.put("$pipelinePath", path);
            parms.put("$oid", oid);
            parms.put("$pipelineUpdateObject", updateObj);
            parms.put("$pipelineUpdate", operation);
            Values out = Values.use(context.invoke(svcUpdatePipeline.getFullName(), null, parms.getIData()));
            Values pipeline = out.getValues("$pipeline");
            setPipeline(pipeline.getIData());
        }
        catch (Exception e) {}
    }
}
