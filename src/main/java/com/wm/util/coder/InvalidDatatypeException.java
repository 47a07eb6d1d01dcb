/*
 * An unchecked exception, since it extends LocalizedRuntimeException. Each constructor passes its
 * arguments straight to the matching superclass constructor, such as the caller class, a message
 * ID and the remaining strings or objects.
 */
package com.wm.util.coder;

public class InvalidDatatypeException extends com.wm.util.LocalizedRuntimeException
{
    public InvalidDatatypeException()
    {
    }

    public InvalidDatatypeException(Class caller, String msgID, String dtp)
    {
	super(caller, msgID, dtp);
    }

    public InvalidDatatypeException(Class caller,
					   String msgID,
					   String obj,
					   String dtp)
    {
	super(caller, msgID, obj, dtp);
    }

    public InvalidDatatypeException(Class caller,
					   String msgID,
					   String obj,
					   Object[] dtp)
    {
	super(caller, msgID, obj, dtp);
    }

    public InvalidDatatypeException(String msg)
    {
	super(msg);
    }
}
