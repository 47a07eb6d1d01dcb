package com.wm.app.b2b.client.ns;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * Client-side service node whose invoke runs the service on the server through a ContextWrapper.
 */
class ClientService
    extends NSService
{
    /**
     * Context for invoking service
     */
    protected ContextWrapper context;

    /** Constructor*/
    private ClientService
        (
            final Namespace   ns,
            final NSPackage   pkg,
            final NSName      name,
            final NSServiceType svcType,
            final ContextWrapper aContextWrapper
         )
    {
        super ( ns,  pkg,  name,  svcType);
        // The wrapper is held by reference, so a later ContextWrapper.setContext changes where
        // this service's calls go.
        context = aContextWrapper;
    }

    /** Constructor*/
    protected ClientService
        (
            final Namespace    ns,
            final Values       vals,
            final ContextWrapper aContextWrapper
        )
    {
        super(ns, vals);
        context = aContextWrapper;
    }

     /** Factory */
    public static NSService create
        (
            final Namespace      ns,
            final NSPackage      pkg,
            final NSName         name,
            final NSServiceType  svcType,
            final ContextWrapper aContext

         )
    {
        return new ClientService(ns,  pkg,  name,  svcType,aContext);
    }

    /** Factory */
    public static NSService create
        (
            final Namespace aNamespace,
            final Values    aValues,
            final ContextWrapper aContext
        )
    {
        return new ClientService(aNamespace, aValues, aContext);
    }

     /** Invokes this service and returns IData output.
    *
    * @param  input  - IData input to the service being invoked.
    *
    * @return IData representing output from the service
    *
    */
    public IData invoke
        (
            final IData input
        )
        throws Exception
    {
        // IData input is wrapped and passed to the Values overload, so the specification check and
        // exception unwrapping apply to both forms.
        return invoke(Values.use(input));
    }

    /** Invokes this service and returns Values output.
    *
    * @param  input  - Values input to the service being invoked.
    *
    * @return Values representing output from the service
    * <p>
    * Throws an Exception if this service is a specification.
    *
    */
    public Values invoke
        (
            final Values input
        )
        throws Exception
    {
        // A specification only describes a signature; it is rejected here before any server call
        // is made.
        if (getServiceType().isSpecService())
        {
            throw new Exception("Service Specifications cannot be " + "invoked");
        }

        try
        {
            // Runs the service under its full name with no connection properties and wraps the
            // output as Values.
            return Values.use(context.invoke(getNSName().getFullName(),  null, input.getIData()));
        }
        catch (NSRuntimeException e)
        {
            // Rethrows the ServiceException held by the wrapper's runtime exception, so callers
            // see the server error and not the wrapper.
            throw e.se;
        }
    }

    /** Not supported on the client; always throws an Exception.
    *
    * @param  input - IData input to the service being invoked.
    *
    * @param user - User to invoke service as
    *
    */
    public IData invokeAsUser
        (
            final IData input,
            final String user
        )
        throws Exception
    {
        throw new Exception("invokeAsUser cannot be invoked");
    }

    /** Not supported on the client; always throws an Exception.
     *
     * @param  input  - Values input to the service being invoked.
     *
     * @param user - User to invoke service as
     *
     */
    public Values invokeAsUser
        (
            final Values input,
            final String user
        )
        throws Exception
    {
        throw new Exception("invokeAsUser cannot be invoked");
    }

}
