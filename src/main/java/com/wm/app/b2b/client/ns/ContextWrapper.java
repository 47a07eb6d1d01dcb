/*
 * Routes service calls through one of two transports: a client Context or a WmConnection. The
 * constructor that is used picks the transport, and setContext can later switch to a connection.
 * Every call ends in the three-argument invoke, which turns a ServiceException into an unchecked
 * NSRuntimeException.
 */
package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmConnection;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Properties;

/**
 * Wraps either a client Context or a WmConnection for invoking services.
 *
 */
public class ContextWrapper
{
    Context gOldContext;
    WmConnection gContext;
    /**
     * True only when built from a Context; setContext clears it, so later calls use the
     * connection.
     */
    boolean gUseOldContext = false;

    public ContextWrapper(Context context)
    {
        gOldContext = context;
        gUseOldContext = true;
    }

    public ContextWrapper(WmConnection context)
    {
        gContext = context;
    }
 
    public Values invoke(NSName service, IData input)
    {
        return invoke(service.getFullName(), null, input);
    }

    public Values invoke(NSName service, String name, Object val)
    {
        String serviceName = service.getFullName();
        // Builds an input holding the single key name mapped to val, so FState can send just its
        // $oid.
        IData input = IDataFactory.create();
        IDataCursor cursor = input.getCursor();
        cursor.first();
        cursor.insertAfter(name, val);
        return invoke(serviceName, null, input);
    }

    public Values invoke(String serviceName, Properties prop, IData input)
    {
        Values output = null;
        try
        {
            if (gUseOldContext)
            {
                NSName nsName = NSName.create(serviceName);
                // The Context path takes an NSName and Values, so the name string is parsed back
                // and the prop argument is not passed.
                output = gOldContext.invoke(nsName, Values.use(input));
            }
            else
            {
                output = Values.use(gContext.sendReceive(serviceName,prop,input));
            }
            return output;
        }
        catch (ServiceException e)
        {
            // Unchecked, so callers that declare no exceptions can still fail; ClientFlowService
            // and ClientService unwrap it again.
            throw new NSRuntimeException(e);
        }
    }
    public void setContext(WmConnection ctx)
    {
        gContext = ctx;
        gUseOldContext = false;
    }
}
