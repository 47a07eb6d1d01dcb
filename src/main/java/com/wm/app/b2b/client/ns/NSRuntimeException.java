package com.wm.app.b2b.client.ns;

import com.wm.app.b2b.client.ServiceException;

/**
 * Unchecked carrier of a ServiceException, thrown by the namespace classes whose Namespace methods
 * may not declare it; Query and the client nodes take the ServiceException out of se again.
 */
public class NSRuntimeException extends RuntimeException
{
    public ServiceException se;

    public NSRuntimeException(ServiceException se)
    {
        super(se != null ? se.getMessage() : null, se);
        this.se = se;
    }
}
