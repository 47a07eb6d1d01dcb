package com.wm.app.b2b.client.ns;

import com.wm.data.IData;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowService;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

class ClientFlowService
    extends FlowService
{

    /**
     * Connection wrapper that every invoke and each FState built here route through; set once by
     * each constructor.
     */
    private ContextWrapper context;

    /**
     * Constructor
     */
    ClientFlowService
        (
            final Namespace    namespace,
            final NSPackage    pkg,
            final NSName       name,
            final ContextWrapper aContext
         )
    {
        // Starts from an empty flow root built from new Values(), so a service made this way has
        // no steps until a root is set.
        super(namespace, pkg, name, new FlowRoot(new Values()));

        setContext(aContext);
    }


    /**
     * Constructor from the values describing the service.
     */
    ClientFlowService
        (
            final Namespace namespace,
            final Values      v,
            final ContextWrapper aContext
        )
    {
        super(namespace, v);

        setContext(aContext);
    }

     /**
     * Public static create method that creates instances of ClientFlowService.
     */
    public static FlowService create
        (
            final Namespace namespace,
            final NSPackage pkg,
            final NSName    name,
            final ContextWrapper aContextWrapper
        )
    {
        return new ClientFlowService(namespace, pkg, name, aContextWrapper);
    }


    /**
     * Public static create method that creates instances of ClientFlowService.
     */
    public static FlowService create
        (
            final Namespace namespace,
            final Values    v,
            final ContextWrapper aContextWrapper
        )
    {
        return new ClientFlowService(namespace, v, aContextWrapper);
    }

    public IData invoke
        (
            final IData pipe
        )
        throws Exception
    {
        try
        {
            // No extra properties are sent; ContextWrapper wraps a ServiceException in
            // NSRuntimeException, and rethrowing its se field hands callers the original
            // ServiceException.
            return context.invoke(getNSName().getFullName(),  null, pipe);
        }
        catch (NSRuntimeException e)
        {
            throw e.se;
        }
    }

    public Values invoke
        (
            final Values pipe
        )
        throws Exception
    {
        try
        {
            // The pipeline goes out as IData and the reply is wrapped back into Values.
            return Values.use(context.invoke(getNSName().getFullName(),  null, pipe.getIData()));
        }
        catch (NSRuntimeException e)
        {
            throw e.se;
        }
    }

    public IData invokeAsUser
        (
            final IData input,
            final String user
        )
        throws Exception
    {
        throw new Exception("invokeAsUser cannot be invoked");
    }

    public Values invokeAsUser
        (
            final Values input,
            final String user
        )
        throws Exception
    {
        throw new Exception("invokeAsUser cannot be invoked");
    }

    public FlowState invokeMonitor(IData pipe)
    {
        // Only builds the FState; no server call happens until its first step, when it opens its
        // server session.
        return new FState(getNSName(), getFlowRoot(), getNamespace(), Values.use(pipe), context);
    }

    public FlowState invokeMonitor(Values pipe)
    {
        return new FState(getNSName(), getFlowRoot() , getNamespace(), pipe, context);
    }

    public FlowState invokeMonitorInto(IData pipe, FlowState flowState)
    {
        // Giving flowState as parent makes FState start its session with startFlowInto and the
        // parent's OID, nesting this run in the parent's session.
        return new FState(getNSName(), getFlowRoot(), getNamespace(), Values.use(pipe), flowState, context);
    }

    public FlowState invokeMonitorInto(Values pipe, FlowState flowState)
    {
        return new FState(getNSName(), getFlowRoot(), getNamespace(), pipe, flowState, context);
    }

    private void setContext(ContextWrapper aContext)
    {
       context = aContext;
    }


}
