package com.wm.app.b2b.server;

/**
 * Exception thrown from the service framework.
 */
public class ServiceException extends ServerException
{

    /**
     * Construct a ServiceException with an empty message
     */
    public ServiceException() {}

    /**
     * Construct a ServiceException
     *
     * @param bundle    the Class id  of the LocalizedStrings file containing the message
     * @param msgKey    the unique id within the specified LocalizedStrings file of the
     *                  message to be displayed
     * @param category  each exception instantiation gets assigned a unique id starting
     *                  with this 2 char prefix.
     */
    public ServiceException( Class bundle, String msgKey, String category ) 
    {
        // Each constructor passes straight to the matching ServerException constructor. Severity,
        // which defaults to QUIET, and getMessage are inherited unchanged.
        super( bundle, msgKey, category );
    }

    /**
     * Construct a ServiceException
     *
     * @param bundle    the Class id  of the LocalizedStrings file containing the message
     * @param msgKey    the unique id within the specified LocalizedStrings file of the
     *                  message to be displayed
     * @param category  each exception instantiation gets assigned a unique id starting
     *                  with this 2 char prefix.
     * @param sub       replaceable parameter for a string containing a variable.
     */
    public ServiceException( Class bundle, String msgKey, String category, String sub )
    {
        // A String argument picks this overload rather than the Object[] one. A bare null here
        // does not compile, because it is ambiguous between the two.
        super( bundle, msgKey, category, sub );
    }

    /**
     * Construct a ServiceException
     *
     * @param bundle    the LocalizedStrings file containing the message 
     * @param msgKey    the unique id within the specified LocalizedStrings file of the 
     *                  message to be displayed
     * @param category  each exception instantiation gets assigned a unique id starting
     *                  with this 2 char prefix.
     * @param cause     the error or exception that actually caused this one to be thrown
     * @param subs      replaceable parameters for strings containing variables.  Use null if no
     *					substitution is necessary.
     */
    public ServiceException( Class bundle, String msgKey, String category, Throwable cause, Object subs[] ) 
    {
        super(bundle, msgKey, category, cause, subs);
    }

    /**
     * Construct a ServiceException
     *
     * @param bundle    the LocalizedStrings file containing the message 
     * @param msgKey    the unique id within the specified LocalizedStrings file of the 
     *                  message to be displayed
     * @param category  each exception instantiation gets assigned a unique id starting
     *                  with this 2 char prefix.
     * @param subs      replaceable parameters for strings containing variables.  Use null if no
     *					substitution is necessary.
     */
    public ServiceException( Class bundle, String msgKey, String category, Object subs[])
    {
        super( bundle, msgKey, category, subs );
    }

    /**
     * Construct a ServiceException with the given error message
     *
     * @param msg  the text message for this exception
     */
    public ServiceException( String msg )
    {
        // This goes through ServerException(String), so the msg field is set on this path as well.
        super( msg );
    }

    /**
     * Construct a ServiceException with the given exception as its cause
     *
     * @param cause the error or exception that actually caused this one to be thrown
     */
    public ServiceException( Throwable cause )
    {
        // The cause is handed up as is. No message key or category is set on this path.
        super( cause );
    }
}
