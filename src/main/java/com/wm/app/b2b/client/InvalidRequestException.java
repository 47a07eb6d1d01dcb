/*
 * Exception type for invalid requests that adds no state of its own; each constructor passes its
 * arguments straight to the matching ServiceException constructor.
 */
package com.wm.app.b2b.client;

/**
 * Indicates an "invalid request" error.
 */
public class InvalidRequestException extends ServiceException
{
    public InvalidRequestException() 
    {
        super();
    }

    public InvalidRequestException(Class c, String key, String id)
    {
        super(c, key, id);
    }

    public InvalidRequestException(Class c, String key, String id, String p) 
    {
        super(c, key, id, p);
    }

    public InvalidRequestException(Class c, String key, String id, Object[] p) 
    {
        super(c, key, id, p);
    }

    /**
     * Passing null as the error type makes getErrorType fall back to the runtime class name, so it
     * reports this class.
     */
    public InvalidRequestException(String s) 
    {
        super(s, null);
    }

    public InvalidRequestException(Throwable t)
    {
        super(t);
    }
}
