package com.wm.app.b2b.server;

import com.wm.util.LocalizedException;

/**
 * Exception thrown by the server package.
 */
public class ServerException extends LocalizedException
{

    /**
     * Construct a ServerException with an empty message
     */
    public ServerException() {}

    /**
     * Construct a ServerException
     *
     * @param bundle    the Class id  of the LocalizedStrings file containing the message
     * @param msgKey    the unique id within the specified LocalizedStrings file of the
     *                  message to be displayed
     * @param category  each exception instantiation gets assigned a unique id starting
     *                  with this 2 char prefix.
     */
    public ServerException( Class bundle, String msgKey, String category ) 
    {
        super( bundle, msgKey, category );
    }

    /**
     * Construct a ServerException
     *
     * @param bundle    the Class id  of the LocalizedStrings file containing the message
     * @param msgKey    the unique id within the specified LocalizedStrings file of the
     *                  message to be displayed
     * @param category  each exception instantiation gets assigned a unique id starting
     *                  with this 2 char prefix.
     * @param sub       replaceable parameter for a string containing a variable.
     */
    public ServerException( Class bundle, String msgKey, String category, String sub )
    {
        // A bare null as the fourth argument matches both this overload and the Object[] one, so
        // it will not compile. Cast the null to pick one.
        super( bundle, msgKey, category, sub );
    }

    /**
     * Construct a ServerException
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
    public ServerException( Class bundle, String msgKey, String category, Throwable cause, Object subs[] ) 
    {
        // The cause comes before subs, which is the reverse of the order in most Throwable
        // constructors.
        super(bundle, msgKey, category, cause, subs);
    }

    /**
     * Construct a ServerException
     *
     * @param bundle    the LocalizedStrings file containing the message 
     * @param msgKey    the unique id within the specified LocalizedStrings file of the 
     *                  message to be displayed
     * @param category  each exception instantiation gets assigned a unique id starting
     *                  with this 2 char prefix.
     * @param subs      replaceable parameters for strings containing variables.  Use null if no
     *					substitution is necessary.
     */
    public ServerException( Class bundle, String msgKey, String category, Object subs[])
    {
        super( bundle, msgKey, category, subs );
    }

    /**
     * Construct a ServerException with the given error message
     *
     * @param msg  the text message for this exception
     */
    public ServerException( String msg )
    {
        super( msg );
        // Only this constructor stores the text in msg. Every other constructor leaves the field
        // null, and getMessage below does not read it.
        this.msg = msg;
    }

    /**
     * Construct a ServerException with the given exception as its cause
     *
     * @param cause the error or exception that actually caused this one to be thrown
     */
    public ServerException( Throwable cause )
    {
        super( cause );
    }

    public String getMessage()
    {
        // Delegates unchanged to LocalizedException, so the message comes from the superclass and
        // not from the msg field.
        return super.getMessage();
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        // Any int is accepted here. Only QUIET and ALARM are defined as values.
        this.severity = severity;
    }

    public static final int QUIET = 0;
    public static final int ALARM = 1;

    String msg;
    /**
     * Every new exception starts as QUIET until setSeverity is called, whichever constructor built
     * it.
     */
    private int severity = QUIET;
}
