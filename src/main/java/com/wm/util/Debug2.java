package com.wm.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * This class encapsulates a simple debugging facility.
 */

public class Debug2 extends Debug {

    /**
     * LOG_MSG and DEBUG_MSG are the same code, as are LOG_EXCEPTION and EXCEPTION_MSG, so either
     * name selects the same message.
     */
    public static final int LOG_MSG = 9999;
    public static final int LOG_EXCEPTION = 9998;
    public static final int DEBUG_MSG = 9999;
    public static final int EXCEPTION_MSG = 9998;
    public static final int START_MSG = 13;

    public static final String B2B_GROUP_SERVER = "B2B";
    public static final String B2B_COMP_CORE = "C";
    public static final String B2B_COMP_SERVER = "S";
    public static final String B2B_COMP_INTG = "I";
    public static final String B2B_COMP_PCKG = "P";
    public static final String B2B_COMP_ENTERPROSE = "E";

    /**
     * Facility numbers are not contiguous. 7, 45, 57 and 58 have no constant here.
     */
    public static final int FAC_LICENSE_MGR = 1;
    public static final int FAC_LDAP = 2;
    public static final int FAC_DATABASE_CON = 3;
    public static final int FAC_JDBC_CON = 4;
    public static final int FAC_B2BSVC = 5;
    public static final int FAC_SSL = 6;
    public static final int FAC_NIS = 8;
    public static final int FAC_CERTIFICATE = 9;
    public static final int FAC_PROXYRULE = 10;
    public static final int FAC_PROXY = 11;
    public static final int FAC_AUTHENTICATION = 12;
    public static final int FAC_CTHANDLER = 13;
    public static final int FAC_SERVERCORE = 14;
    public static final int FAC_SRVMGR = 15;
    public static final int FAC_CACHE = 16;
    public static final int FAC_OSTORE = 17;
    public static final int FAC_UTIL = 18;
    public static final int FAC_CACHEDISABLED = 19;
    public static final int FAC_CACHESMISS = 20;
    public static final int FAC_WIDLSRVMGR = 21;
    public static final int FAC_CODEGENERATOR = 22;
    public static final int FAC_TEMPLATELOADER = 23;
    public static final int FAC_USERMANAGER = 24;
    public static final int FAC_INITIALIZATION = 25;
    public static final int FAC_SERVICE = 26;
    public static final int FAC_SERVERCONFIG = 27;
    public static final int FAC_PACKAGE = 28;
    public static final int FAC_PACKAGEREPL = 29;
    public static final int FAC_NISUSERMGR = 30;
    public static final int FAC_MANIFEST = 31;
    public static final int FAC_STATEMGR = 32;
    public static final int FAC_CLUSTER = 33;
    public static final int FAC_ACL  = 34;
    public static final int FAC_LOG = 35;
    public static final int FAC_CONTEXT = 36;
    public static final int FAC_TCONTEXT = 37;
    public static final int FAC_HTTPHDR = 38;
    public static final int FAC_HTTPREQ = 39;
    public static final int FAC_HTTPRSP = 40;
    public static final int FAC_HTTPCOOK = 41;
    public static final int FAC_XMLPARSER = 42;
    public static final int FAC_PARSESTREAM = 43;
    public static final int FAC_RMTLSTN = 44;
    public static final int FAC_HTTPLSTN = 46;
    public static final int FAC_HTTPSLSTN = 47;
    public static final int FAC_SRVLOG = 48;
    public static final int FAC_FLOWOP = 49;
    public static final int FAC_FLOWMAP = 50;
    public static final int FAC_PORTMGR = 51;
    public static final int FAC_CONNECTHNDLR = 52;
    public static final int FAC_HTTPDISPATCH = 53;
    public static final int FAC_HTTPDOCHNDLR = 54;
    public static final int FAC_JAVASERVICE = 55;
    public static final int FAC_MAILER = 56;
    public static final int FAC_SVCTHRD = 59;
    public static final int FAC_WEBTAP = 60;
    public static final int FAC_RMTSVR = 61;
    public static final int FAC_CORSVC = 62;
    public static final int FAC_TRXJOB = 63;
    public static final int FAC_NETSVC = 64;
    public static final int FAC_OBI = 65;
    public static final int FAC_VALHSH = 66;
    public static final int FAC_REPOSITORY = 67;
    public static final int FAC_EMAIL = 68;
    public static final int FAC_CRON = 69;
    public static final int FAC_LISTENER = 70;
    public static final int FAC_FTPLSTN = 71;
    public static final int FAC_REPORTER = 72;
    public static final int FAC_GATEWAY_MGR = 73;

    public static final int FAC_XTN_MGR = 74;
    public static final int FAC_DB = 75;
    public static final int FAC_CODER = 76;
    public static final int FAC_WMUTIL = 77;
    public static final int FAC_PRXHDL = 78;
    public static final int FAC_REVINV = 79;

    public static final int FAC_CONAPI = 80;

    public static final int FAC_NS = 81;
    public static final int FAC_XMLSCHEMA = 82;
    public static final int FAC_XQL = 83;

    public static final int FAC_ACCESS = 84;
    public static final int FAC_WMROOT = 85;
    public static final int FAC_WMPUBLIC = 86;
    public static final int FAC_WMWIN32 = 87;
    public static final int FAC_SOAP = 88;

    public static final int FAC_QUEUE = 89;
    public static final int FAC_FLOW_SVC = 90;

    public static final int FAC_ADMIN = 91;
    public static final int FAC_WSDL = 92;
    public static final int FAC_ISM  = 93;

    public static final int FAC_REPOV4 = 94;
    public static final int FAC_AUDITLOG = 95;

    /**
     * Both values lie above every facility number, so setFacility can tell them apart from a real
     * facility.
     */
    public static final int CLEAR_ALL_FACILITIES = 1000; // Used to clear all facilities
    public static final int SET_ALL_FACILITIES = 999; // Used to set all facilities


    public static void InitDebug2 () throws FileNotFoundException, IOException
    {
        dbg.Init();
    }

    /**
     * Returns the log output format.
     */
    public static String getLogOutputFormat ()
    {
	return dbg.getLogOutputFormat();
    }

    /** 
     * Gets the debugging settings for the service
     * @param serverSettings the yield variable in which the settings are placed
     */ 
    public static void getSettings (Values serverSettings)
    {
	dbg.getSettings(serverSettings);
    }
	
    /** 
     * Gets the debugging settings for the service
     * @param serverSettings the yield variable in which the settings are placed
     */ 
    public static void getSettings (Values in, Values serverSettings)
    {
		// Component names are matched in upper case, the same form registerComponent stores them
		// in.
		String component = in.getString("component");
		if (component != null && component.length() != 0)
		{
			Trace trace = (Trace) compMap.get(component.toUpperCase());
			if (trace != null) {
				trace.getSettings(serverSettings);
			}
			// An unknown component is still echoed back, with no settings added for it.
			serverSettings.put("component", component.toUpperCase());
		}
		else
		{
			dbg.getSettings(serverSettings);
			// With no component given, the default trace answers and reports itself as SERVER.
			serverSettings.put("component", DBG_COMP_SERVER);
		}
		
		// Create the list of components.
		List compList = new List();
		String[] keys = compMap.getValueKeys();
		for (int i=0; i<keys.length; i++)
		{
			Values v = new Values();
			v.put("dbgComp", keys[i]);
			
			// equalsIgnoreCase is false for a null component, so when the default trace was used
			// no entry carries "selected".
			if (keys[i].equalsIgnoreCase(component))
			{
				v.put("selected", "1");
			}
			compList.addElement(v);
		}
		
		Values[] compVals = new Values[compList.size()];
		compList.copyInto(compVals);		
		serverSettings.put("components", compVals); 
    }

    /** 
     * Indicates if debugging is enabled for any facility (including the default
     * facility)
     * @return boolean true if any debugging is enabled
     */ 
    public static boolean isEnabled() {
        // Returns false rather than throwing when dbg is null.
        return dbg != null && dbg.isEnabled();
    }

    /**
     * Checks to see if output is enabled for a given facility.  Returns true
     * if output is enabled for this facility.
     */
    public static boolean isFacilitySet(int iFacility) {
        return(dbg.isFacilitySet(iFacility));
    }

    /**
     * Checks to see if logging is enabled for this particular facility and code.
     */
    public static int isLogEnabledForCode(int code, int fac) {
        return(dbg.isLogEnabledForCode(code, fac));
    }

    public static boolean isLogToConsole() {
        return dbg.isLogToConsole();
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     */
    public static void log(int code, int facility) {
        // DEBUG is passed straight through here, whereas the severity overloads would shift the
        // same value to 5.
        JournalLogger.log(code, facility, Debug2.DEBUG);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     */
    public static void log(int code, int facility, int severity) {
        // Severities from WARNING up move one step, so WARNING 3 becomes 4 and DEBUG 4 becomes 5,
        // while ERROR 2 and CRITICAL 1 pass unchanged. This runs the opposite way to
        // getAdjustedLevel, which lowers values below DEBUG.
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     * @param arg1 the specific message arguments for the message
     */
    public static void log(int code, int facility, int severity, long arg1) {
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity, new Long(arg1));
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     * @param arg1 the specific message arguments for the message
     */
    public static void log(int code, int facility, int severity, long arg1, long arg2) {
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity, new Long(arg1), new Long(arg2));
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     * @param arg1 the specific message arguments for the message
     */
    public static void log(int code, int facility, int severity, String arg1) {
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity, arg1);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     */
    public static void log(int code, int facility, int severity, String arg1, String arg2) {
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity, arg1, arg2);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     * @param e the Exception that was thrown
     */
    public static void log(int code, int facility, int severity, Throwable e) {
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity, e);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     */
    public static void log(int code, int facility, int severity, Date arg1) {
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity, arg1);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param severity the severity of the message.
     * @param args the specific message arguments for the message
     */
    public static void log(int code, int facility, int severity, Object[] args) {
        if (severity >= Debug2.WARNING) severity++;
        JournalLogger.log(code, facility, severity, args);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param arg1 the specific message arguments for the message
     */
    public static void log(int code, int facility, long arg1) {
        // The long overloads are picked only for a long argument. An int in third place binds to
        // the severity overload instead.
        JournalLogger.log(code, facility, Debug2.DEBUG, new Long(arg1));
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param arg1 the specific message arguments for the message
     */
    public static void log(int code, int facility, long arg1, long arg2) {
        JournalLogger.log(code, facility, Debug2.DEBUG, new Long(arg1), new Long(arg2));
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param arg1 the specific message arguments for the message
     */
    public static void log(int code, int facility, String arg1) {
        JournalLogger.log(code, facility, Debug2.DEBUG, arg1);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param arg1 the specific argument for the message
     * @param arg2 the specific argument for the message
     */
    public static void log(int code, int facility, String arg1, String arg2) {
        JournalLogger.log(code, facility, Debug2.DEBUG, arg1, arg2);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param e the Exception that was thrown
     */
    public static void log(int code, int facility, Throwable e) {
        JournalLogger.log(code, facility, Debug2.DEBUG, e);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param arg1 the specific message arguments for the message
     */
    public static void log(int code, int facility, Date arg1) {
        JournalLogger.log(code, facility, Debug2.DEBUG, arg1);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param code the message code to log
     * @param facility the facility to log under
     * @param args the specific message arguments for the message
     */
    public static void log(int code, int facility, Object[] args) {
        JournalLogger.log(code, facility, Debug2.DEBUG, args);
    }

    /**
     * Writes a message to the log based on the specified error code
     * @param facility the facility to log under
     * @param e the exception that caused the error
     */
    public static void log(int facility, Throwable e) {
        // An exception logged without a code uses EXCEPTION_MSG at DEBUG level.
        JournalLogger.log(Debug2.EXCEPTION_MSG, facility, Debug2.DEBUG, e);
    }

    /**
     * Entry point for class usage.
     * @param 	args	Arguments passed to the program.
     */

    public static void main (String[] args)
    {

        // Failures from InitDebug2 are reported on standard error and end the run.
        try {
            InitDebug2();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        setLevel(Debug2.VERBOSE2);
        setFacility(SET_ALL_FACILITIES);
        // Code 3 is logged under facility 14, FAC_SERVERCORE, while every facility is still
        // enabled.
        log(3, 14, "Version 1", "Build 1");
        setFacility(CLEAR_ALL_FACILITIES);
        setFacility(FAC_LICENSE_MGR);
        setFacility(FAC_CLUSTER);
        // An int and String pair resolves to Debug.log, which writes free text rather than a coded
        // message.
        log(1, "Testing");
        log(112, FAC_CLUSTER);
        log(1, FAC_SERVERCORE);
        log(117, FAC_CLUSTER);
        // 1001 is an int, so it binds as the severity and is shifted to 1002. It is not a message
        // argument.
        log(102, FAC_CLUSTER, 1001);
        log(110, FAC_CLUSTER, "ABC", "BBB-AAA-111");
        Object[] someargs = {new String("ABC"), new String("BBB-AAA-111")};
        log(110, FAC_CLUSTER, someargs);
        log(1, FAC_CLUSTER, someargs);
        // CLEAR_ALL_FACILITIES is likewise taken here as severity 1000 and logged as 1001.
        log(111, FAC_CLUSTER, CLEAR_ALL_FACILITIES);
        // The 1000L literal selects the long-argument overload, and severity 1000 is shifted to
        // 1001.
        log(102, FAC_CLUSTER, CLEAR_ALL_FACILITIES, 1000L);
        log(110, FAC_CLUSTER, "ABC");
        Date today = new Date();
        log(102, FAC_CLUSTER, today);
        log(Debug2.LOG_MSG, FAC_CLUSTER, "I am who I am");
        log(Debug2.LOG_EXCEPTION, FAC_CLUSTER, new Exception("I'm Popeye the sailor man"));
        setFacility(FAC_SERVERCORE);
        log(Debug2.LOG_EXCEPTION, FAC_SERVERCORE, new Exception("I'm OliveOyl"));
        log(19, FAC_SERVERCORE, "Version 1", "Build 1");
    }

    /** 
     * Register this resource bundle's message IDs, component name, and group name
     * with the debugger for lookup purposes.
     * @param bundle the resource bundle to register
     */ 
    public static void registerBundle (B2BListResourceBundle bundle)
    {
        dbg.registerBundle(bundle);
    }

    /** 
     * Register the specified component to be looked up by the specified name.
     * @param name the name of the component
     * @param tr the trace to use
     */ 
    public static void registerComponent (String name, Trace tr)
    {
	// Null or empty names and null traces are ignored without error.
	if (name == null || name.length() == 0 || tr == null) return;

	// Names are stored upper-cased, so lookups in getSettings and setSettings match any casing.
	compMap.put(name.toUpperCase(), tr);
    }

    /**
     * Rotate the log file.
     * @param newLog the new log file destination
     */
    public static void rotate(Object newLog) {
	dbg.rotate(newLog);
    }

    /**  
     * Schedules the file for rotation.
     */ 
    public static void scheduleLogRotate ()
    {
	dbg.scheduleLogRotate();
    }

    /**
     * Enables logging for the given facility.  SET_ALL_FACILITIES and
     * CLEAR_ALL_FACILITIES set or clear all facilities.
     */

    public static void setFacility(int iFacility) {
        dbg.setFacility(iFacility);
    }

    /**
     * Sets the list of facilities to be actived out of the property.
     */
    public static void setFacility(String facs) {
        dbg.setFacility(facs);
    }

    /**
     * Sets the log output format.
     */
    public static void setLogOutputFormat (String outputFormat)
    {
	dbg.setLogOutputFormat(outputFormat);
    }

    public static void setLogToConsole() {
        dbg.setLogToConsole();
    }

    /** 
     * Sets the debugging settings for the server.
     *
     * @param in the request input parameters
     */
    public static void setSettings (Values in)
    {
	String component = in.getString("component");
	if (component != null && component.length() != 0)
	{
		Trace trace = (Trace) compMap.get(component.toUpperCase());
		// A component with no registered trace is ignored.
		if (trace != null) {
			trace.setSettings(in);
		}
	}
	else
	{
		// No component, or an empty one, targets the default trace.
		dbg.setSettings(in);
	}
    }

    /** 
     * Stop listening for debugging messages for the specified component.
     * @param name the component name
     */ 
    public static void unRegisterComponent (String name)
    {
	// Removal uses the same upper-case form as registration, so any casing of the name matches.
	if (name == null || name.length() == 0) return;

	compMap.remove(name.toUpperCase());
    }

    /**
     * Write it out.
     */
    protected static void write(String msg) {
	try {
                // Console output and file output can each use their own encoding.
                String enc = null;
                if (dbg.isLogToConsole()) {
                    enc = EncUtil.getLogEncoding();
                }
                else {
                    enc = EncUtil.getLogFileEncoding();
                }

		// Concurrent calls lock dbg.log, so one message and its separator are written together.
		synchronized (dbg.log) {
                    // With no encoding, getBytes uses the platform default charset.
                    if (enc == null)
                        dbg.log.write((msg + Trace.sep).getBytes());
                    else
                        dbg.log.write((msg + Trace.sep).getBytes(enc));
                }
	}
	catch (IOException e) {
            // This is also reached when enc names an unsupported charset, since
            // UnsupportedEncodingException is an IOException. The message then goes to standard
            // error with println's line ending instead of Trace.sep.
            System.err.println(msg);
	}
    }
}
