/*
 * Runs one nc.invoke call on a separate thread; run stores either the output or the
 * ServiceException it raised, and getData collects that result afterwards.
 */
package com.wm.app.b2b.client;

import com.wm.util.Values;

public class InvokeThread extends Thread
{
    Context nc;
    String ifc;
    String svc;
    Values data;
    Values output;
    ServiceException se;

    public InvokeThread()
    {
    }
    
    public InvokeThread(Context nc, String ifc, String svc, Values data)
    {
        this.nc = nc;
        this.ifc = ifc;
        this.svc = svc;
        this.data = data;
    }

    public Values getData()
        throws ServiceException, InterruptedException
    {
        // join waits for run to end; on a thread that was never started it returns at once and
        // output stays null.
        join();
        if (se != null)
            throw se;
        return output;
    }

    public void run()
    {
        try
        {
            output = nc.invoke(ifc, svc, data);
        }
        catch (ServiceException e)
        {
            se = e;
        }
    }
}
