package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class maps Service errors to their string values in files.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle 
{
    /**
     * Run Service Failed. Missing invoke attributes.
     */
    static public final String MISSING_INVOKE_ATTRS 		= String.valueOf(9101);

    /**
     * The service is not operational until its Java source is recompiled.
     */
    static public final String SVC_NOT_OPERATIONAL 		    = String.valueOf(9102);

    /**
     * There is no parameter with the given name in the object
     */
    static public final String NO_PARAMETER 				= String.valueOf(9103);

    /**
     * A parameter with no name was encountered 
     */
    static public final String PARAMETER_NO_NAME 			= String.valueOf(9104);

    /**
     * A return parameter from a procedure is an unknown type.
     */
    static public final String JDBCHELPER_UNKNOWN_RETURN_TYPE = String.valueOf(9105);

    /**
     * Service Entry is null
     */
    static public final String SVC_ENTRY_NULL				= String.valueOf(9106);

    /**
     * Service specifications cannot be invoked
     */
    static public final String SPEC_CANNOT_BE_INVOKED 			= String.valueOf(9107);

    /**
     * Nonexistent transaction id
     */
    static public final String TX_NONEXIST_TID 			 = String.valueOf(9108);

    /**
     * Expired transaction
     */
    static public final String TX_EXPIRED_TRANS 			 = String.valueOf(9109);

    /**
     * Expired during execution
     */
    static public final String TX_EXPIRED_ON_EXEC 		 = String.valueOf(9110);

    /**
     * Expired after execution
     */
    static public final String TX_EXPIRED_AFTER_EXEC 		 = String.valueOf(9111);

    /**
     * Service has exceeded redelivery limit
     */
    static public final String SVC_EXCEEDED_REDELIVERY 		 = String.valueOf(9112);


    /**
     * The string values the Service Error messages.
     */
    final static Object[][] contents = {
        // Service exception
        {MISSING_INVOKE_ATTRS, "Missing invoke attributes: {0}"},
        {SVC_NOT_OPERATIONAL,"Service ''{0}'' is not operational. To run this service, first recompile the Java source."},
        {NO_PARAMETER, "No parameter named {0}"},
        {PARAMETER_NO_NAME, "Parameter {0} has no name"},
        {JDBCHELPER_UNKNOWN_RETURN_TYPE, "Return type for arg {0} of procedure {1} has unknown return type.  Cannot continue with procedure invocation."},
        {SVC_ENTRY_NULL, "Service Entry is NULL"},
        {SPEC_CANNOT_BE_INVOKED, "Service Specifications cannot be invoked"},
        {TX_NONEXIST_TID, "Nonexistent transaction id"},
        {TX_EXPIRED_TRANS, "Expired transaction"},
        {TX_EXPIRED_ON_EXEC, "Expired during execution"},
        {TX_EXPIRED_AFTER_EXEC, "Expired after execution"},
        {SVC_EXCEEDED_REDELIVERY, "Service exceeded redelivery count"}
    };

    /**
     * MISSING_INVOKE_ATTRS, NO_PARAMETER and PARAMETER_NO_NAME need one substitution value each.
     * JDBCHELPER_UNKNOWN_RETURN_TYPE needs two: the arg as {0} and the procedure as {1}. Under
     * MessageFormat quoting, the doubled apostrophes in SVC_NOT_OPERATIONAL each print one
     * apostrophe, and a single apostrophe there would stop {0} from being replaced.
     */
    public Object[][] getContents()
    {
    	return contents;
    }

    public String getProdComponent()
    {
        // This is the same "S" that the server ServerExceptionBundle returns.
        return "S";
    }

    public int getFacility()
    {
        // Facility 26 for this bundle, which differs from the 14 used by the server
        // ServerExceptionBundle.
        return 26;
    }
}
