package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class maps Server errors to their string values in files.
 */
public class ServerExceptionBundle extends B2BListResourceBundle 
{
    /**
     * User does not exist
     */
    static public final String USER_DOES_NOT_EXIST 			    = String.valueOf(9101);

    /**
     * No package name specified
     */
    static public final String NO_PKGNAME_SPECIFIED 			= String.valueOf(9102);

    /**
     * Package not provided
     */
    static public final String NO_PKG_SPECIFIED 			    = String.valueOf(9103);

    /**
     * Listener not provided
     */
    static public final String NO_LISTENER_SPECIFIED 			= String.valueOf(9104);

    /**
     * Listener Factory not provided
     */
    static public final String NO_LISTENER_FACT_SPECIFIED 		= String.valueOf(9105);

    /**
     * A listener factory with this identifier is already registered in 
     *  the given package
     */
    static public final String LISTENER_FACT_REGED 			    = String.valueOf(9106);

    /**
     * Attempted to register a listener factory without a valid identifier
     */
    static public final String REG_FACT_WITH_INVALID_KEY 		= String.valueOf(9107);

    /**
     * Attempted to register a listener without a valid identifier
     */
    static public final String REG_LISTENER_WITH_INVALID_KEY 	= String.valueOf(9108);

    /**
     * A listener is already registered with this id.
     */
    static public final String LISTENER_REGED_WITH_KEY 			= String.valueOf(9109);

    /**
     * Could not update existing listener configuration
     */
    static public final String FAILED_UPDATE_LISTENER_CONFIG 	= String.valueOf(9110);

    /**
     * Unregistration failed, could not update the configuration
     */
    static public final String COULD_NOT_UPDATE_CONFIG          = String.valueOf(9111);

    /**
     * Unable to bind incoming XML Data
     */
    static public final String SVC_UNABLE_BIND_XNLDATA          = String.valueOf(9112);

    /**
     * No Valid Active Packages
     */
    static public final String NO_VALID_ACTIVE_PKG              = String.valueOf(9113);

    /**
     * Package directory does not exist.
     */
    static public final String PKG_DIR_NOT_EXIST                = String.valueOf(9114);

    /**
     * Package does not exist.
     */
    static public final String PKG_NOT_EXIST                    = String.valueOf(9115);

    /**
     * Unable to locate or start compiler.
     */
    static public final String UNABLE_LOCATE_COMPILER           = String.valueOf(9116);

    /**
     * Unable to save file
     */
    static public final String UNABLE_SAVE_FILE                 = String.valueOf(9117);

    /**
     * Can't get session
     */
    static public final String CANNOT_GET_SESSION              = String.valueOf(9118);


    /**
     * The string values the Server Error messages.
     */
    final static Object[][] contents = {
        // Server exception
        {USER_DOES_NOT_EXIST, "User does not exist: {0}"},
        {NO_PKGNAME_SPECIFIED, "No package name specified"},
        {NO_PKG_SPECIFIED, "Package not provided"},
        {NO_LISTENER_SPECIFIED, "A listener must be provided"},
        {NO_LISTENER_FACT_SPECIFIED, "A listener factory must be provided"},
        {LISTENER_FACT_REGED, "A listener factory with {0} is already registered in the {1} package"},
        {REG_FACT_WITH_INVALID_KEY, "Attempted to register a factory with an invalid identifying key"},
        {REG_LISTENER_WITH_INVALID_KEY, "Attempted to register a listener with an invalid identifying key"},
        {LISTENER_REGED_WITH_KEY, "A listener is already registered with the key {0}.  The existing listener must be unregistered first"},
        {FAILED_UPDATE_LISTENER_CONFIG, "Failed to update listener configuration information"},
        {COULD_NOT_UPDATE_CONFIG, "Unregistration failed, could not update the configuration"},
        {SVC_UNABLE_BIND_XNLDATA, "Service {0} unable to bind incoming XML data"},
        {NO_VALID_ACTIVE_PKG, "No Valid Active Packages"},
        {PKG_DIR_NOT_EXIST, "Package directory for {0} does not exist"},
        {PKG_NOT_EXIST, "Package {0} does not exist"},
        {UNABLE_LOCATE_COMPILER, "Unable to locate or start compiler"},
        {UNABLE_SAVE_FILE, "Unable to save file {0} for {1}"},
        {CANNOT_GET_SESSION, "ServerReferenceManager can't get session to access object cache"}
    };

    /**
     * Rows are key/message pairs, and substitution values must follow the placeholder numbers.
     * LISTENER_FACT_REGED and UNABLE_SAVE_FILE need two values: for example, the identifier as {0}
     * and the package as {1}. USER_DOES_NOT_EXIST, LISTENER_REGED_WITH_KEY,
     * SVC_UNABLE_BIND_XNLDATA, PKG_DIR_NOT_EXIST and PKG_NOT_EXIST need one value each.
     */
    public Object[][] getContents()
    {
    	return contents;
    }

    public String getProdComponent()
    {
        // Both server bundles return "S", while the client bundles leave this method inherited.
        return "S";
    }

    public int getFacility()
    {
        // Facility 14 for this bundle. Key numbers from 9101 onward are reused in every bundle, so
        // a key is meaningful only together with its bundle class.
        return 14;
    }
}
