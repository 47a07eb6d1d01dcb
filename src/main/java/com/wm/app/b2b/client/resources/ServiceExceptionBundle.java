package com.wm.app.b2b.client.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class maps Service errors to their string values in files.
 */
public class ServiceExceptionBundle extends B2BListResourceBundle 
{
    /**
     * Client not connected to the server
     */
    static public final String SVC_NOT_CON_TO_SERVER 			      = String.valueOf(9101);

    /**
     * Client operation not implemented
     */
    static public final String SVC_NOT_IMPL 			        = String.valueOf(9102);

    /**
     * Unable to invoke service on server
     */
    public static final String SVC_FAILED_INVOKE 			      = String.valueOf(9103);

    /**
     * Unable to invoke service on any server in the cluster.
     */
    public static final String SVC_FAILED_CLUSTER_INVOKE 	= String.valueOf(9104);

    /**
     * Connect method has already been called
     */
    public static final String SVC_ALREADY_CONED 			      = String.valueOf(9105);

    /**
     * Invalid Server Setting
     */
    public static final String SVC_INVALID_SVR_SETTING 		  = String.valueOf(9106);

    /**
     * Transport Error
     */
    public static final String SVC_TRANSPORT_ERROR 		      = String.valueOf(9107);

    /**
     * Specified server not in partnerlist
     */
    public static final String SVC_SVR_NOT_PARTNER          = String.valueOf(9108);

    /**
     * Server Unreachable
     */
    public static final String SVC_SVR_UNREACHABLE          = String.valueOf(9109);

    /**
     * Server Unreachable or Session Expired
     */
    public static final String SVC_SESSION_EXPIRED          = String.valueOf(9110);

    /**
     * You need to connect before using service invocation
     */
    public static final String SVC_CON_FIRST                = String.valueOf(9111);

    /**
     * You cannot reset the job manager while job manager is enabled
     */
    public static final String SVC_UNABLE_RESET_JOBMGR_ENABLED  = String.valueOf(9112);

    /**
     * Failed to connect to the server.
     */
    public static final String SVC_UNABLE_TO_CONNECT  = String.valueOf(9113);

    /**
     * Failed to find the host {0}.
     */
    public static final String SVC_HOST_UNKNOWN  = String.valueOf(9114);

    /**
     * The string values the Service Error messages.
     */
    final static Object[][] contents = {
        // Svc exception
        {SVC_NOT_CON_TO_SERVER, "Not connected to server"},
        {SVC_NOT_IMPL,"Not implemented"},
        {SVC_FAILED_INVOKE,"Failed to invoke service"},
        {SVC_FAILED_CLUSTER_INVOKE, "Failed to invoke service on any server in cluster"},
        {SVC_ALREADY_CONED, "Already connected to server. Use disconnect() first"},
        {SVC_INVALID_SVR_SETTING, "Invalid server setting"},
        {SVC_TRANSPORT_ERROR, "Transport error encountered"},
        {SVC_SVR_NOT_PARTNER, "Specified server is not our partner"},
        {SVC_SVR_UNREACHABLE, "Server Unreachable"},
        {SVC_SESSION_EXPIRED, "Server Unreachable or Session Expired"},
        {SVC_CON_FIRST, "Not connected to server. Use connect() first"},
        {SVC_UNABLE_RESET_JOBMGR_ENABLED, "Unable to reset job manager - enabled"},
        {SVC_UNABLE_TO_CONNECT, "Failed to connect to the server"},
        {SVC_HOST_UNKNOWN, "Failed to find the host \"{0}\""}
    };

    /**
     * Rows are key/message pairs. Codes here run from 9101 to 9114, and the same numbers are used
     * again in other bundles, so a key is unique only within one bundle.
     */
    public Object[][] getContents()
    {
    	// SVC_HOST_UNKNOWN is the only message here with a placeholder, so code that throws it
    	// must supply one substitution value, the host name.
    	return contents;
    }

    /**
     * Facility 36 for this bundle. Unlike the two server bundles, this class does not override
     * getProdComponent, so the inherited value applies.
     */
    public int getFacility()
    {
        return 36;
    }
}
