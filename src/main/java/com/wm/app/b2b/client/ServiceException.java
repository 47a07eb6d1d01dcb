package com.wm.app.b2b.client;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSException;
import com.wm.util.Values;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Indicates an exceptional error condition while invoking a
 * service on a server.
 * <br>This object contains information about the error condition that 
 * has occurred during invocation.
 */
public class ServiceException extends NSException
{
	static final boolean debug = false;
	
	String service;
	String user;
	Date time;
    String message;
    String localizedMessage;
    String errType;
    String errDump;
    String redirServer;
    String msgId;
    IData[] callstack;
    String nestedmessage;
    String nestedlocalizedMessage;
    String nestederrType;
	String nestederrDump;
	String nestedredirServer;
    String nestedservice;
    String nesteduser;
    Date nestedtime;
    IData[] nestedcallstack;
    /**
     * Set only by the Values constructor. All other constructors leave it null, so getErrorInfo
     * returns null for them.
     */
    Values errorInfo;

    public ServiceException() 
    {
	  super();
    }
    
	/**
	 * Builds the exception from a service reply. If "$errorInfo" is present, every field is read
	 * from that record and a missing key leaves its field null. Otherwise only five flat top-level
	 * keys are read, and service, user, time, msgId and callstack stay null.
	 */
	public ServiceException(Values in)
	{
		// A null argument fails here with NullPointerException.
		errorInfo = (Values) in.get("$errorInfo");

        if (errorInfo != null)
        {
			IDataCursor ic = errorInfo.getCursor();
        
			if (ic.first("$error"))
				message = (String) ic.getValue();
			else
				message = null;

			if (ic.first("$service"))
				service = (String) ic.getValue();
			else
				service = null;
			
			if (ic.first("$user"))
				user = (String) ic.getValue();
			else
				user = null;
			
			// The value is cast, not parsed, so a "$time" entry that is not a Date throws
			// ClassCastException.
			if (ic.first("$time"))
				time = (Date) ic.getValue();
			else
				time = null;
			
			if (ic.first("$localizedError"))
				localizedMessage = (String) ic.getValue();
			else
				localizedMessage = null;
	
			if (ic.first("$errorType"))
				errType = (String) ic.getValue();
			else
				errType = null;
			
			if (ic.first("$errorDump"))
				errDump = (String) ic.getValue();
			else
				errDump = null;
		
			if (ic.first("$redirected"))
				redirServer = (String) ic.getValue();
			else
				redirServer = null;
		
			// Stored on the parent class rather than in a field here. A missing key leaves the
			// parent's details untouched.
			if (ic.first("$details"))
				super.setErrorDetails((IData)ic.getValue());
			
			// Accepts either an IData array or a Vector of IData. Any other value yields null.
			if (ic.first("$callStack"))
				callstack = getCallStackToIDataArray(ic.getValue());
			else
				callstack = null;

            // Read by key from errorInfo rather than from the cursor position; both refer to the
            // same entry.
            if (ic.first("$errorMsgId"))
                msgId = errorInfo.getString("$errorMsgId");
            else
                msgId = null;
        
			// A nested "$errorInfo" describes the error that caused this one. Only one level is
			// unpacked; deeper nesting is ignored.
			if (ic.first("$errorInfo")) // nested exception
			{
				IData nestedInfo = (IData)ic.getValue();
				IDataCursor inc = nestedInfo.getCursor();

				if (inc.first("$error"))
					nestedmessage = (String) inc.getValue();
				else
					nestedmessage = null;
				
				if (inc.first("$localizedError"))
					nestedlocalizedMessage = (String) inc.getValue();
				else
					nestedlocalizedMessage = null;
		
				if (inc.first("$errorType"))
					nestederrType = (String) inc.getValue();
				else
					nestederrType = null;
				
				if (inc.first("$errorDump"))
					nestederrDump = (String) inc.getValue();
				else
					nestederrDump = null;
			
				if (inc.first("$redirected"))
					nestedredirServer = (String) inc.getValue();
				else
					nestedredirServer = null;
			
				if (inc.first("$service"))
					nestedservice = (String) inc.getValue();
				else
					nestedservice = null;
                
				if (inc.first("$user"))
					nesteduser = (String) inc.getValue();
				else
					nesteduser = null;
				
				if (inc.first("$time"))
					nestedtime = (Date) inc.getValue();
				else
					nestedtime = null;
                
                if (inc.first("$callStack"))
                    nestedcallstack = getCallStackToIDataArray(inc.getValue());
                else
                    nestedcallstack = null;
				
				inc.destroy();
			}
			else
			{
				// nestedservice, nesteduser and nestedtime are not reset here, but they are
				// already null from default initialisation.
				nestedredirServer = null;
				nestederrDump = null;
				nestederrType = null;
				nestedlocalizedMessage = null;
				nestedmessage = null;
				nestedcallstack = null;
			}
		
			// Destroyed only after every key has been read, because all lookups above share this
			// cursor.
			ic.destroy();
        }
		else  // flat error fields without $errorInfo
		{
			message = in.getString("$error");
			localizedMessage = in.getString("$localizedError");
			errType = in.getString("$errorType");
			errDump = in.getString("$errorDump");
			redirServer = in.getString("$redirected");
		}
	}        
    /**
     * Constructs a ServiceException object having an NLS-encoded 
     * service-specific error message  with the specified input message 
     * key, and and source id (such as a service or class name.)
     * 
     * @param bundleClass  the class associated with the bundle which
     * the service-specific message appears in.<br>
     * 
     * @param bundleKey  the input service-specific message key.<br> 
     * 
     * @param srcId  the string containing either the service name or the
     * class name in which the service-specific message is being thrown.
     */
    public ServiceException(Class bundleClass, String bundleKey, String srcId){
             super(bundleClass, bundleKey, srcId);
	}

    /**
     * Constructs a ServiceException object having an NLS-encoded 
     * service-specific error message  with the specified input message 
     * key, source id (such as a service or class name), and parameter 
     * string.
     * 
     * @param bundleClass  the class associated with the bundle which
     * the service-specific message appears in.<br>
     * 
     * @param bundleKey  the input service-specific message key.<br>  
     * 
     * @param srcId  the string containing either the service name or the
     * class name in which the service-specific message is being thrown.<br>
     * 
     * @param p1  immediate parameter to a message text containing one
     * or more input arguments (such as "'0' is an unknown error code.") 
     */
    public ServiceException(Class bundleClass, String bundleKey, String srcId, String p1){
             super(bundleClass, bundleKey, srcId, p1);
	}

    /**
     * Constructs a ServiceException object having an NLS-encoded 
     * service-specific error message  with the specified input message 
     * key, source id (such as a service or class name), and input parameter
     * string.
     * 
     * @param bundleClass  the class associated with the bundle which
     * the service-specific message appears in.<br>
     * 
     * @param bundleKey  the input service-specific message key.<br>  
     * @param srcId  the string containing either the service name or the
     * class name in which the service-specific message is being thrown.
     * @param sub    Object[] of zero or more substitutable arguments
     * to the exception message text.
     */
    public ServiceException(Class bundleClass, String bundleKey, String srcId, Object[] sub){
             super(bundleClass, bundleKey, srcId, sub);
	}

    /**
     * Constructs a ServiceException object having an ordinary String
     * message instead of an NLS-encoded service-specific error message.
     * @param s
     */
    public ServiceException(String s) 
    {
		this(s, null);
    }

    /**
     * Constructs a new ServiceException with the specified message and 
     * exception type.
     * @param s
     * @param eType 
     */
    public ServiceException(String s, String eType) 
    {
	  // The parent also receives the text, but getMessage is overridden to return this field.
	  super(s);
	  message = s;
	  errType = eType;
	  redirServer = null;
    }

    /**
     * Constructs a new ServiceException with the specified message 
     * exception type and stack trace information.
     * @param s
     * @param eType
     * @param eDump
     */
    public ServiceException(String s, String eType, String eDump) 
    {
	this(s, eType);
	errDump = eDump;
	redirServer = null;
    }

    /**
     * Constructs a new ServiceException with the specified message, 
     * exception type, stack trace information and redirect server 
     * address.
     * @param s
     * @param eType
     * @param eDump
     * @param redirServer
     */
    public ServiceException(String s, String eType, String eDump,
			    String redirServer) 
    {
	this(s, eType, eDump);
	this.redirServer = redirServer;
    }


    /**
     * Constructs a new ServiceException with the specified message, 
     * localized message, exception type, stack trace information and
     * redirect server address.
     * @param s
     * @param locS
     * @param eType
     * @param eDump
     * @param redirServer
     */
    public ServiceException(String s, String locS, String eType, String eDump,
			    String redirServer) 
    {
	this(s, eType, eDump);
	localizedMessage = locS;
	this.redirServer = redirServer;
    }


    /**
     * Constructs a new ServiceException corresponding to the input 
     * <code>Throwable</code> object.
     * @param t
     */
    public ServiceException(Throwable t)
    {
	// Records the wrapped class name as errType, so getOriginalException and reThrow try to
	// rebuild that class by reflection.
	super(t);
	message = t.getMessage();
	errType = t.getClass().getName();
	redirServer = null;
    }

    /**
     * Converts a call stack value (an IData array or a Vector of IData)
     * to an IData array; returns null for any other value.
     */
    private IData[] getCallStackToIDataArray(Object val)
    {
		IData[] result = null;
		// The array is returned as is, so the caller shares it with the source record.
		if (val instanceof IData[])
			return (IData[]) val;
		if (val instanceof Vector)
		{
			Vector errorStack = (Vector) val;
			int count = errorStack.size();
			IData[] eStack = new IData[count];
			Enumeration e = errorStack.elements();
			int i = 0;
			while (e.hasMoreElements())
			{
				// A non-IData element throws ClassCastException.
				eStack[i] = (IData) e.nextElement();
				i++;
			}
			return eStack;
		}
		return null;
    }

    /**
	 * Returns an array of <code>IData</code> which represents 
     * the call stack.  Each element in the array provides information 
     * about each stack entry.
     * @return An array of <code>IData</code> which represents the call
     * stack.
     */
    public IData[] getCallstack()
    {
	    return callstack;
    }
    /**
     * Returns a textual representation of the program's stack trace at
     * the time the exception was thrown. This is primarily used for 
     * debugging.
     * @return Textual representation of the stack trace.
     */
    public String getErrorDump()
    {
		return errDump;
    }
    /**
     * Get error information about this exception.
     * @return  the error information.
     */
    public Values getErrorInfo()
    {
		return errorInfo;
    }
    /**
     * Returns the exception type for this exception.  This is useful
     * for identifying the Java class involved in the error.
     * @return The exception type for this exception.
     */
    public String getErrorType()
    {
		// Falls back to the runtime class, so a subclass such as InvalidRequestException reports
		// its own name.
		if(errType == null)
			return this.getClass().getName().toString();
		return errType;
    }
    /**
     * Returns a localized message associated with this exception.
     * Unlike its related method, <code>getMessage()</code>,
     * this string is NLS-enabled.
     * @return the localized message.
     */
    public String getLocalizedMessage() 
    {
	// Returns the field directly, which can be null even when getMessage is not, for example after
	// the (String) constructor.
	return localizedMessage;
    }
    /**
     * returns the message indicating the cause of the error.
     * @return the error message.
     */
    public String getMessage()
    {
		return message;
    }
    /**
     * Returns the message identifier for a service-specific exception.
     * @return  message identifier for the service-specific exception.
     * If the message is an ordinary string, returns null (no NLS).
     */
    public String getMsgId()
    {
        return msgId;
    }
    /**
	 * Returns an array of <code>IData</code> which represents the call 
     * stack in a nested ServiceException.  Each element in the array
     * provides information about each stack entry.
     * @return array of IData objects.
     */
    public IData[] getNestedCallstack()
    {
	    return nestedcallstack;
    }
    /**
     * Returns a stack trace of the program at the time the exception 
     * occurred.  This is mostly useful for debugging.
     * @return Information about the stack trace of the program.	
     */
    public String getNestedErrorDump()
    {
		return nestederrDump;
    }
    /**
     * Returns the type of this exception.  In most cases, this
     * will be the name of the Java exception class in question.
     * @return the type of the exception.
     */
    public String getNestedErrorType()
    {
		return nestederrType;
    }
    /**
     * Returns a localized message associated with this exception.
     * Unlike its related method, <code>getNestedMessage()</code>,
     * this string is NLS-enabled.
     * @return the localized message.
     */
    public String getNestedLocalizedMessage()
    {
		return nestedlocalizedMessage;
    }
    /**
     * returns the message indicating the cause of the error.
     * @return the error message.
     */
    public String getNestedMessage()
    {
		return nestedmessage;
    }
    /**
	 * Returns the URL for redirection if relevent.
     * @return the URL for the redirected error.
     */
    public String getNestedRedir()
    {
		return nestedredirServer;
    }
    /**
     * Returns the fully qualified name of the service in which the 
     * error occurred.
     * @return name of the service.
     */    
    public String getNestedService()
    {
		return nestedservice;
    }
    /**
     * Returns a <code>java.util.Date</code> object containing the moment
     * in time at which the error occurred (based on the server where
     * the error occurred.)
     * @return a Date object having a date and time. 
     */
    public Date getNestedTime()
    {
		return nestedtime;
    }
    /**
     * Returns the user name under which the service was executing.
     * @return the user name of service.
     */
    public String getNestedUser()
    {
		return nesteduser;
    }
    /**
     * Returns the original exception that was generated by the Integration 
     * Server. This method is normally called by a client that has received an 
     * exception to receive the original error message and exception message.
     * @return the original Exception object.
     */
    public Exception getOriginalException()
    {
		// Without a type name there is nothing to rebuild, so this instance is returned.
		if(errType == null)
			return this;
    
		try
		{				
			Constructor econst;

			// Any type ending in "ServiceException" is mapped to the client class and built with
			// its five-String constructor. This assignment changes errType permanently, so later
			// getErrorType, toString and reThrow calls see the client class name.
			if(errType.endsWith("ServiceException")) 
			{
				errType = "com.wm.app.b2b.client.ServiceException";

				Class eclass = Class.forName(errType);
				Class[] clist = {
					Class.forName("java.lang.String"),
					Class.forName("java.lang.String"),
					Class.forName("java.lang.String"),
					Class.forName("java.lang.String"),
					Class.forName("java.lang.String")
				};
				econst = eclass.getConstructor(clist);
			}
		else
		{
			// Other types need a public constructor taking one String. If the class or constructor
			// is missing, the catch returns this.
			Class[] clist = {
				Class.forName("java.lang.String")
			};
			Class eclass = Class.forName(errType);
			econst = eclass.getConstructor(clist);
		}
		
		String[] args;
		
		// Because errType was just rewritten, every ServiceException-type name takes this branch.
		// The rebuilt instance is given the server class name as its type.
		if (errType.endsWith("ServiceException")) 
	    {
			args = new String[] {
				message, localizedMessage,
				"com.wm.app.b2b.server.ServiceException", errDump, redirServer
			};
	    }
	    else if (errType.endsWith("BasisRuntimeException")) 
	    {
		return this;
	    }
	    else 
	    {
	    	// Prefers non-empty localized text. It overwrites the message field, so getMessage on
	    	// this instance returns the localized text afterwards.
	    	if (localizedMessage!=null && localizedMessage.length()!=0)
            {
	    		message = localizedMessage;
            }
				args = new String[] { message };
			}
		
				return (Exception) econst.newInstance(args);
			}
		catch(Throwable t)
		{
			return this;
		}
    }
    /**
	 * Returns the URL for redirection, if relevent.
     * @return the URL for the redirected error. 
     */
    public String getRedir()
    {
		return redirServer;
    }
    /**
     * Returns the fully qualified name of the service in which the 
     * error occurred.
     * @return name of the service.
     */    
    public String getService()
    {
		return service;
    }
    /**
     * Returns a <code>java.util.Date</code> object containing the moment
     * in time at which the error occurred.
     * @return a Date object having a date and time. 
     */
    public Date getTime()
    {
		return time;
    }
    /**
     * Returns the user name under which the service was executing.
     * @return the user name of service.
     */
    public String getUser()
    {
		return user;
    }
    /**
     * Prints out a stack trace to the standard error stream. This is
     * primarily used for debugging.
     */
    public void printStackTrace() 
    {
		printStackTrace(System.err);
    }
    /**
     * Prints out a stack trace to a <code>PrintStream</code>. 
     * This is primarily used for debugging.
     * @param s A stack trace.
     * @see com.wm.app.b2b.client.ServiceException.printStackTrace
     */
    public void printStackTrace(PrintStream s) 
    {
		// A dump received from the server replaces the local Java trace, so the printed trace is
		// the remote one.
		if (errDump != null)
			s.print(errDump);
		else
			super.printStackTrace(s);
	}

    /**
     * Prints out a stack trace to a <code>PrintWriter</code>. 
     * This is primarily used for debugging.
     * @param s A stack trace.
     * @see com.wm.app.b2b.client.ServiceException.printStackTrace
     */
    public void printStackTrace(PrintWriter s)
    {
		// Same rule as the PrintStream form: the remote dump is written in place of the local
		// trace.
		if (errDump != null)
			s.write(errDump);
		else
			super.printStackTrace(s);
	}

    /**
     * Rethrows the original exception when this exception instance was 
     * created.<br>
     * <b>@params</b>  None.
     * <br>
     * <b>@return</b>  Nothing.
     */
    public void reThrow() throws Exception
    {
		// With no type name there is no class to rebuild, so this instance is thrown as is.
		if (errType == null)
		    throw this;

		Exception rebuilt;
		try {
	
	    	Class eclass = Class.forName(errType);
	    	Class[] clist = {
				Class.forName("java.lang.String")
			};
			Constructor econst = eclass.getConstructor(clist);
			String[] args = {message};
			rebuilt = (Exception) econst.newInstance(args);

		    }
		catch (Throwable e) {
				throw this;
	    	}
		throw rebuilt;
    }

    /**
     * Return a localized string representation of this message.  The
     * returned string will include the class type of the exception
     * followed by a colon, followed by the error message.  Unlike 
     * its related method, <code>toString()</code>, this string is 
     * localized.
     * @return the localized string, or an ordinary (non-NLS-enabled)
     * string if this is not a service-specific exception.
     */
    public String toLocalizedString()
    {
		// Uses the stored type name rather than the runtime class, so an error rebuilt from server
		// data shows the server's type. Without a type it uses the parent's format.
		if(errType != null)
			return errType+": "+localizedMessage;
		return super.toString();
    }
    /**
     * Return a string representation of this message.  The returned
     * string will include the class type of the exception followed
     * by a colon, followed by the error message.
     * @return a string representation of this message.
     */
    public String toString() 
    {
	// Same rule as toLocalizedString, but with the unlocalised message.
	if(errType != null)
		return errType+": "+message;
	return super.toString();
    }
}
