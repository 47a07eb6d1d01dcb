/*
 * Maps numeric facility codes to a message bundle and product id, and passes log entries to a
 * JournalLogProducer. It also decides which facilities pass a JournalLogHandler's product-id
 * filters. init stores the producer and an optional handler, then loads facility descriptions and
 * enables the facilities named in the watt.debug2.facList system property. It then copies the
 * handler's level. Every log and isLogEnabled call does nothing, or returns false, until init has
 * set a producer. The many level-named overloads pack their parameters into an Object array and
 * funnel into log(int,int,int,Object[]), which resolves the facility through lookup. getSettings
 * and setSettings read and change the same static state: the table's enabled flags, the level text
 * and the date format.
 */
package com.wm.util;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Every field, method and the nested class are static, so all callers share one facility table,
 * one producer, one handler and one date format.
 */
public class JournalLogger
{
    /**
     * Levels run from 0 to 14. The DebugPlus methods add their level argument to DEBUG, so an
     * argument of 1 gives 5, the value of VERBOSE1, and 10 gives 14, the value of VERBOSE10.
     */
    public static final int  CRITICAL = 0;
    public static final int  ERROR = 1;
    public static final int  WARNING = 2;
    public static final int  INFO = 3;
    public static final int  DEBUG = 4;
    public static final int  VERBOSE1 = 5;
    public static final int  VERBOSE2 = 6;
    public static final int  VERBOSE3 = 7;
    public static final int  VERBOSE4 = 8;
    public static final int  VERBOSE5 = 9;
    public static final int  VERBOSE6 = 10;
    public static final int  VERBOSE7 = 11;
    public static final int  VERBOSE8 = 12;
    public static final int  VERBOSE9 = 13;
    public static final int  VERBOSE10 = 14;

    /**
     * A facility number is used directly as an index into _facTable. Numbers with no table entry,
     * such as 7, whose slot holds null, are logged through entry 0 by lookup, and getComponentId
     * gives them an empty component id.
     */
    public static final int  FAC_DEBUG = 0;
    public static final int  FAC_LICENSE_MGR = 1;
    public static final int  FAC_LDAP = 2;
    public static final int  FAC_DATABASE_CON = 3;
    public static final int  FAC_JDBC_CON = 4;
    public static final int  FAC_B2BSVC = 5;
    public static final int  FAC_SSL = 6;
    public static final int  FAC_NIS = 8;
    public static final int  FAC_CERTIFICATE = 9;

    public static final int  FAC_PROXYRULE = 10;
    public static final int  FAC_PROXY = 11;
    public static final int  FAC_AUTHENTICATION = 12;
    public static final int  FAC_CTHANDLER = 13;
    public static final int  FAC_SERVERCORE = 14;
    public static final int  FAC_SRVMGR = 15;

    public static final int  FAC_CACHE = 16;
    public static final int  FAC_OSTORE = 17;
    public static final int  FAC_UTIL = 18;
    public static final int  FAC_CACHEDISABLED = 19;
    public static final int  FAC_CACHESMISS = 20;
    public static final int  FAC_WIDLSRVMGR = 21;
    public static final int  FAC_CODEGENERATOR = 22;
    public static final int  FAC_TEMPLATELOADER = 23;
    public static final int  FAC_USERMANAGER = 24;
    public static final int  FAC_INITIALIZATION = 25;

    public static final int  FAC_SERVICE = 26;
    public static final int  FAC_SERVERCONFIG = 27;
    public static final int  FAC_PACKAGE = 28;
    public static final int  FAC_PACKAGEREPL = 29;
    public static final int  FAC_NISUSERMGR = 30;
    public static final int  FAC_MANIFEST = 31;
    public static final int  FAC_STATEMGR = 32;
    public static final int  FAC_CLUSTER = 33;
    public static final int  FAC_ACL = 34;
    public static final int  FAC_LOG = 35;

    public static final int  FAC_CONTEXT = 36;
    public static final int  FAC_TCONTEXT = 37;
    public static final int  FAC_HTTPHDR = 38;
    public static final int  FAC_HTTPREQ = 39;
    public static final int  FAC_HTTPRSP = 40;
    public static final int  FAC_HTTPCOOK = 41;

    public static final int  FAC_XMLPARSER = 42;
    public static final int  FAC_PARSESTREAM = 43;

    public static final int  FAC_RMTLSTN = 44;
    public static final int  FAC_HTTPLSTN = 46;
    public static final int  FAC_HTTPSLSTN = 47;
    public static final int  FAC_SRVLOG = 48;
    public static final int  FAC_FLOWOP = 49;
    public static final int  FAC_FLOWMAP = 50;
    public static final int  FAC_PORTMGR = 51;
    public static final int  FAC_CONNECTHNDLR = 52;

    public static final int  FAC_HTTPDISPATCH = 53;
    public static final int  FAC_HTTPDOCHNDLR = 54;
    public static final int  FAC_JAVASERVICE = 55;
    public static final int  FAC_MAILER = 56;

    public static final int  FAC_SVCTHRD = 59;
    public static final int  FAC_WEBTAP = 60;
    public static final int  FAC_RMTSVR = 61;
    public static final int  FAC_CORSVC = 62;
    public static final int  FAC_TRXJOB = 63;
    public static final int  FAC_NETSVC = 64;
    public static final int  FAC_OBI = 65;
    public static final int  FAC_VALHSH = 66;
    public static final int  FAC_REPOSITORY = 67;
    public static final int  FAC_EMAIL = 68;
    public static final int  FAC_CRON = 69;

    public static final int  FAC_LISTENER = 70;
    public static final int  FAC_FTPLSTN = 71;
    public static final int  FAC_REPORTER = 72;
    public static final int  FAC_GATEWAY_MGR = 73;
    public static final int  FAC_XTN_MGR = 74;
    public static final int  FAC_DB = 75;
    public static final int  FAC_CODER = 76;
    public static final int  FAC_WMUTIL = 77;
    public static final int  FAC_PRXHDL = 78;
    public static final int  FAC_REVINV = 79;
    public static final int  FAC_CONAPI = 80;
    public static final int  FAC_NS = 81;
    public static final int  FAC_XMLSCHEMA = 82;
    public static final int  FAC_XQL = 83;
    public static final int  FAC_ACCESS = 84;
    public static final int  FAC_WMROOT = 85;
    public static final int  FAC_WMPUBLIC = 86;
    public static final int  FAC_WMWIN32 = 87;
    public static final int  FAC_SOAP = 88;
    public static final int  FAC_QUEUE = 89;
    public static final int  FAC_FLOW_SVC = 90;
    public static final int  FAC_ADMIN = 91;
    public static final int  FAC_WSDL = 92;
    public static final int  FAC_ISM = 93;
    public static final int  FAC_REPOV4 = 94;
    public static final int  FAC_AUDITLOG = 95;
    public static final int  FAC_JDBCMGR = 96;
    public static final int  FAC_BROKER_SYNC = 97;
    public static final int  FAC_DISPATCHER = 98;
    public static final int  FAC_BRKTRANSPORT = 99;
    public static final int  FAC_WEBCONTAINER = 100;
    public static final int  FAC_PRT_STATUS = 101;
    /**
     * FAC_PRT is an alias with the same value, 101, so both names select the same table entry.
     */
    public static final int  FAC_PRT = FAC_PRT_STATUS;
    public static final int  FAC_XREF = 105;
    public static final int  FAC_JOINMANAGER = 106;
    public static final int  FAC_BROKER_TYPE_CODER = 107;
    public static final int  FAC_PKI = 108;
    public static final int  FAC_STATS = 109;
    
    //	Used by ART
    public static final int	 FAC_ART_MBEAN = 113;
    public static final int  FAC_ART = 114;
    public static final int	 FAC_ART_LISTENER = 115;
    public static final int  FAC_ART_NOTIFICATION = 116;
    public static final int  FAC_ART_ADAPTERSVC = 117;
    public static final int  FAC_ART_CONNECTION = 118;


    public static final int  FAC_MONITOR = 119;
    public static final int  FAC_MONITOR_DB = 120;
    public static final int  FAC_SCC_TM = 121;
    public static final int  FAC_JBOSS = 122;
    public static final int  FAC_BAS_FSDATA = 123;
    public static final int  FAC_XSD_MAPPER= 124;
    public static final int  FAC_CONTROL = 125;
    public static final int  FAC_SCC_CM = 126;
    public static final int  FAC_BAS_TS = 127;

    public static final int LOG_MSG = 9999;
    public static final int LOG_EXCEPTION = 9998;

    /**
     * Holds the settings for one facility. bundle and prodId are fixed by the table. desc is
     * filled by initFacilities, and enabled is rewritten by enableFacilities and reported by
     * buildFacs.
     */
    private static class FacInfo {
        String bundle;
        String prodId;
        String desc;
        boolean enabled;

        FacInfo(String bundle, String prodId) {
            this.bundle = bundle;
            this.prodId = prodId;
            // Starting with an empty string means a facility with no key in FacilitiesBundle ends
            // up with an empty description, not a null one. A new entry starts enabled until
            // enableFacilities clears it.
            desc = "";
            enabled = true;
        }
    }

    /**
     * Message bundle and product id for each facility, indexed by facility number.
     * Pay attention to which bundle you use.
     */
    private static final FacInfo[] _facTable =
    {
        new FacInfo("com.wm.resources.B2BCoreMsgBundle", "ISU"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        null,
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        null,
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        null,
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        null,
        null,
        null,
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        null,
        null,
        new FacInfo("com.wm.resources.WmRootMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.WmRootMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        null,
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.WmRootMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        null,
        new FacInfo("com.wm.resources.B2BDeprMsgBundle", "ISC"),
        new FacInfo("com.wm.resources.B2BDeprMsgBundle", "ISC"),
        new FacInfo("com.wm.resources.WmRootMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle",  "ISS"),
        new FacInfo("com.wm.resources.WmRootMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle",  "ISC"),
        new FacInfo("com.wm.resources.WmPartnersMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.WmPartnersMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.WmWin32MsgBundle", "ISP"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle", "ISC"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle", "ISC"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle", "ISC"),
        null,
        null,
        null,
        new FacInfo("com.wm.resources.WmRootMsgBundle", "ISP"),
        null,
        new FacInfo("com.wm.resources.WmWin32MsgBundle", "ISP"),
        new FacInfo("com.wm.resources.B2BCoreMsgBundle", "ISC"),
        null,
        new FacInfo("com.wm.resources.WmPublicMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.WmRootMsgBundle", "ISP"),
        null,
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.app.prt.resources.PRTMessageBundle", "PRT"),
        null,
        null,
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        null,
        new FacInfo("com.wm.resources.PKIMsgBundle", "ISP"),
        new FacInfo("com.wm.resources.B2BServMsgBundle", "ISS"),
        null,
        null,
        null,
        //  ART Related
        new FacInfo("omi.wm.art.resources.ARTMbeanBundle", "ART"),
        new FacInfo("com.wm.pkg.art.i18n.resources.AdapterRuntimeResourceBundle", "ART"),
        new FacInfo("com.wm.pkg.art.i18n.resources.AdapterRuntimeResourceBundle", "ART"),
        new FacInfo("com.wm.pkg.art.i18n.resources.AdapterRuntimeResourceBundle", "ART"),
        new FacInfo("com.wm.pkg.art.i18n.resources.AdapterRuntimeResourceBundle", "ART"),
        new FacInfo("com.wm.pkg.art.i18n.resources.AdapterRuntimeResourceBundle", "ART"),
        new FacInfo("com.wm.monitor.util.PMMessages", "MON"),
        new FacInfo("com.wm.monitor.util.DBMessages", "MOD"),
        new FacInfo("com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle","SCC"),
        null,
        new FacInfo("com.wm.driver.data.fs.resource.FSDataLogMsgs","BAS"),
        null,
        new FacInfo("com.wm.resources.B2BServMsgBundle","ISS"),
        new FacInfo("com.wm.app.b2b.server.jca.resources.WmConnectionBundle","SCC"),
        new FacInfo("com.wm.app.store.resources.TSLogMsgs", "BAT"),
    };

    /**
     * Stays null until init runs; log and isLogEnabled test it before touching the table.
     */
    private static JournalLogProducer _logPro = null;
    /**
     * Stays null when init(logPro) is used. The public paths test for null first, and the filter
     * helpers are reached only after enableFacilities has checked it.
     */
    private static JournalLogHandler _logHandler = null;
    /**
     * Text form of the filter level that getSettings reports. It holds "4", the value of DEBUG,
     * until initFacilities reads the handler's level or setLevel succeeds.
     */
    private static String _level = "4";
    /**
     * Null unless a pattern comes from the watt.server.dateStampFmt system property at init or
     * from setSettings; getDateFormat returns it as is.
     */
    private static DateFormat _dateFormat = null;

    /**
        Adds a filter for an IS product ID so that there are some messages
        coming through if we chose to turn off messages.
    */
    private static void addDummyISFilter()
    {
        // new int[1] is an array holding the single value 0. enableFacilities calls this only when
        // it gets an empty list, so the handler still has an ISS entry after removeISFilters has
        // cleared the IS ids.
        _logHandler.addFilterProductId("ISS", new int[1]);
    }

    /**
        Adds all the product ids for IS.
    */
    private static void addISFilters()
    {
        // Uses the one-argument addFilterProductId, with no facility numbers. The per-facility
        // path in enableFacilities passes an int array for each product id instead.
        Vector ids = getISProductIDs();
        if(ids != null){
            Enumeration keys = ids.elements();
            while (keys.hasMoreElements()) {
                String productId = (String)keys.nextElement();
                _logHandler.addFilterProductId(productId);
            }
        }
    }

    /*
        Components structure:
            dbgComp - the component id for this application instance
    */
    private static Values[] buildComps()
    {
        // The single component record reported by getSettings under "components".
        Values res = new Values();
        res.put("dbgComp", "SERVER");

        Values val[] = {res};
        return val;
    }

    /*
        Facs structure, one entry per defined facility:
            Value    - Integer, the facility number
            Fac      - the facility number as a four digit string
            FacDesc  - the localized description of the facility
            Selected - "1" if the facility is enabled
    */
    private static Values[] buildFacs(Locale locale)
    {
        // Builds one Values record per non-null table slot, in index order, for getSettings.
        Vector facList = new Vector();

        // Set the format for coverting numbers to strings.
        //
        DecimalFormat fmt = new DecimalFormat("####");
        // The minimum of four digits zero-pads each number, so facility 7 becomes "0007" and 114
        // becomes "0114".
        fmt.setMinimumIntegerDigits(4);

        // Load the localized bundle for FacilitiesBundle.
        //
        String bundleName = "com.wm.util.resources.FacilitiesBundle";
        // Loaded fresh for the caller's locale on every call. initFacilities instead stores
        // default-locale text in FacInfo.desc, and this method never reads that field.
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);

        // getBundle silently falls back to the default system locale for
        // unsupported locales. getLocale returns the locale that was actually
        // used; checking it against the requested language avoids that fallback.
        //
        Locale actualLocale = bundle.getLocale();
        // Only the language is compared, so a bundle for another country with the same language is
        // kept. For example, a request for "fr" that comes back as a "de" bundle through the
        // default locale is replaced by the root bundle.
        if (!actualLocale.getLanguage().equals(locale.getLanguage())) {
            // fall back to root bundle
            bundle = ResourceBundle.getBundle(bundleName, new Locale("", ""));
        }

        // Null slots are skipped, so the numbers listed are exactly the indices that have a
        // FacInfo. "Value" carries that index as an Integer.
        for (int f=0; f<_facTable.length; f++) {
            FacInfo fic = _facTable[f];
            if (fic == null)
                continue;

            Values entry = new Values();
            entry.put("Value", new Integer(f));

            entry.put("Fac", fmt.format(f));

            String desc = "";
            try {
                // The keys are unpadded decimal strings: facility 7 is looked up as "7", not
                // "0007".
                desc = bundle.getString(Integer.toString(f));
            } catch (MissingResourceException mre) {
                // a missing description leaves it empty
            }

            entry.put("FacDesc", desc);

            // A disabled facility gets no "Selected" key at all rather than a "0" value.
            if (fic.enabled) {
                entry.put("Selected", "1");
            }
            facList.add(entry);
        }

        // Copies the Vector into a typed array, because Values records are returned as Values[].
        Values[] ret = new Values[facList.size()];
        for (int i=0, n=ret.length; i<n; i++) {
            ret[i] = (Values)facList.get(i);
        }
        return ret;
    }


    /*
        Enables the passed facilities in the logging handler.
        The single value "999" enables all facilities.
    */
    private static void enableFacilities(String[] saFacs)
    {
    	// With no handler, the enabled flags and the watt.debug2.facList property stay exactly as
    	// they were.
    	if (_logHandler == null)
    		return ;
    	
        // Groups the selected facility numbers by product id. For example, the list {"1","6","9"}
        // gives ISS→[1] and ISC→[6,9].
        Hashtable products = new Hashtable();

        // "999" counts only when it is the sole element; saFacs[0] must be non-null here. In a
        // list such as {"999","1"}, 999 goes through the normal loop, where it lies past the end
        // of the table and is skipped.
        if (saFacs.length == 1 && saFacs[0].equals("999")) {
             for(int i = 0; i < _facTable.length; i++){
                 if (_facTable[i] != null)
                    _facTable[i].enabled = true;
             }
             // Replaces the IS product filters with product-only filters that name no facility
             // numbers.
             removeISFilters();
             addISFilters();
             // Stores the all-facilities value here, since this branch returns before the property
             // write at the end.
             Config.setProperty ("watt.debug2.facList", "999 ");
             return;
        }

        // Clears every flag first, so any facility not named in this call ends up disabled, even
        // if it was enabled before.
        for(int i = 0; i < _facTable.length; i++){
            if(_facTable[i] != null){
               _facTable[i].enabled = false;
            }
        }

        for(int i = 0; i < saFacs.length; i++){
            try{
                // Tokens that are not numbers are skipped by the catch below. Numbers past the
                // table or on a null slot are skipped by this test. A repeated number is added
                // twice to its group, so {"1","1"} gives ISS→[1,1].
                int fac = Integer.parseInt(saFacs[i]);
                if(fac < _facTable.length && _facTable[fac] != null){
                   _facTable[fac].enabled = true;

                   // The entry is known to be non-null here, so this returns its prodId and never
                   // the empty fallback.
                   String compId = getComponentId(fac);
                   Vector facs = (Vector)products.get(compId);
                   if(facs == null){
                      facs =  new Vector();
                      products.put(compId, facs);
                   }
                   facs.add(new Integer(fac));
                }
            }
            catch(NumberFormatException nfe){
            }
        }

        // Only the ids in getISProductIDs are removed. Filters the handler holds for other product
        // ids stay, and each group built above is then added with its facility array.
        removeISFilters();
        Enumeration keys = products.keys();
        while (keys.hasMoreElements()) {
            String compId = (String)keys.nextElement();
            Vector facs = (Vector)products.get(compId);
            int size = facs.size();
            int[] ia = new int[size];
            for(int j = 0; j < size; j++){
                ia[j] = ((Integer)facs.elementAt(j)).intValue();
            }
            _logHandler.addFilterProductId(compId, ia);
        }
        // Only a zero-length array triggers the dummy filter. A non-empty list whose tokens were
        // all skipped leaves no IS filter in place.
        if(saFacs.length == 0){
           addDummyISFilter();
        }

        // remember the enabled facilities in the server configuration
        StringBuffer buf = new StringBuffer ();
        // The tokens are written exactly as given, invalid ones included, each followed by a
        // space: {"1","6"} becomes "1 6 ". That form splits back cleanly with the comma-and-space
        // tokenizer in initFacilities, which reads a system property of the same name.
        for (int i=0; i<saFacs.length; i++) {
            buf.append (saFacs[i]);
            buf.append (" ");
        }
        Config.setProperty ("watt.debug2.facList", buf.toString());
    }


    /*
        Returns the component ID for the facility
    */
    public static String getComponentId(int facility){
        // Returns "" rather than null for unknown numbers, so enableFacilities and other callers
        // can use the result as a key without a null check.
        String compId = "";
        if(facility < _facTable.length && _facTable[facility] != null){
            compId = _facTable[facility].prodId;
        }
        return compId;
    }

    public static DateFormat getDateFormat()
    {
        return _dateFormat;
    }

    /**
        Returns a list of all the IS product ids.
    */
    private static Vector getISProductIDs()
    {
        // Builds a new Vector on each call; removeISFilters checks handler ids against it with
        // contains.
        String[] IDs = {"ISS","ISP","ISU","ISC","PRT","ART","MON","MOD","SCC","JBS", "BAS", "BAT"};
        Vector pIds = new Vector();
        for(int i = 0; i < IDs.length; i++){
            pIds.addElement(IDs[i]);
        }
        return pIds;
    }

    /*
        Gets the level from the handler.
    */
    public static int getLevel()
    {
     	// Without a handler this reports 0, the same value as CRITICAL.
     	if (_logHandler == null)
    		return 0;
     	
    	return _logHandler.getFilterLevel();
    }

    public static void getSettings(Values in, Values serverSettings,
                                   Locale locale)
    {
        // Facility records come from the caller's locale, while "DebugLevel" is the stored text,
        // not a fresh read from the handler.
        Values[] facs = buildFacs(locale);

        serverSettings.put("Facs", facs);
        serverSettings.put("DebugLevel", _level);
        serverSettings.put("components", buildComps());
    }

    public static void init(JournalLogProducer logPro)
    {
        // Leaves the handler null, so filters and the level are never touched; entries still go to
        // the producer.
        init(logPro, null);
    }

    public static void init(JournalLogProducer logPro, JournalLogHandler logHandler)
    {
        // Both fields must be set before initFacilities, because enableFacilities and the level
        // read use _logHandler.
        _logPro = logPro;
        _logHandler = logHandler;

        initFacilities();

        // A missing property passes null and clears the date format. An invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException out of init, after the facilities have
        // already been set.
        setDateFormat(System.getProperty("watt.server.dateStampFmt"));
    }

    /*
        Meant to be called by server at startup.
    */
    private static void initFacilities()
    {
        // Collects the tokens from the system property, which are then handed to enableFacilities
        // as a String array.
        Vector fvga=new Vector();

        // a missing facilities bundle must not stop the server from starting
        try {
            // Uses the default locale. The outer catch covers a missing bundle; the inner one lets
            // a single missing key leave that desc empty without stopping the rest.
            ResourceBundle b =
                ResourceBundle.getBundle("com.wm.util.resources.FacilitiesBundle");
            for (int f=0; f<_facTable.length; f++) {
                try {
                    if (_facTable[f] != null) {
                        _facTable[f].desc = b.getString(Integer.toString(f));
                    }
                }
                catch (MissingResourceException mre) {
                    // ignore
                }
            }
        }
        catch (MissingResourceException mre) {
            // ignore
        }

        // read the initially enabled facilities from the system property
        String props = System.getProperty("watt.debug2.facList", "");
        // Splits on commas and spaces, so "1, 6,9" yields "1", "6" and "9". An empty property
        // yields an empty array: with a handler, enableFacilities then disables every facility and
        // adds only the dummy ISS filter.
        StringTokenizer st = new StringTokenizer(props, ", ");
        while (st.hasMoreElements()) {
            String fac = (String)st.nextElement();
            fvga.add(fac);
        }

        String[] fa = new String[fvga.size()];
        for (int f=0, n=fa.length; f<n; f++) {
            fa[f] = (String)fvga.elementAt(f);
        }
        enableFacilities(fa);
        
        // Replaces the "4" default with the handler's actual level, so getSettings reports what
        // the handler is really using.
        if (_logHandler != null)
        	_level = Integer.toString(_logHandler.getFilterLevel());
    }

    /**
		Check if at least one handler is enabled for the facility
		and message level
	*/
    public static boolean isLogEnabled(int msgId, int fac, int level)
    {
        // lookup sends unknown facility numbers to entry 0, so those are checked under entry 0's
        // product id, but the original fac is still passed on.
        if(_logPro != null){
            FacInfo fic = lookup(fac);
            return _logPro.anyListeners(fic.prodId, fac, level);
        }
        else
            return false;
    }

    /**
		Check if at least one handler is enabled for the facility
		and CRITICAL level
	*/
    public static boolean isLogEnabledCritical(int msgId, int fac)
    {
        return isLogEnabled(msgId, fac, CRITICAL);
    }

    /**
		Check if at least one handler is enabled for the facility
		and DEBUG level
	*/
    public static boolean isLogEnabledDebug(int msgId, int fac)
    {
        return isLogEnabled(msgId, fac, DEBUG);
    }

    /**
		Check if at least one handler is enabled for the facility
		and DEBUGx (+1..+10) level
	*/
    public static boolean isLogEnabledDebugPlus(int level, int msgId, int fac)
    {
        // The level argument is an offset from DEBUG: 3 gives 7, the value of VERBOSE3.
        return isLogEnabled(msgId, fac, DEBUG + level);
    }

    /**
		Check if at least one handler is enabled for the facility
		and ERROR level
	*/
    public static boolean isLogEnabledError(int msgId, int fac)
    {
        return isLogEnabled(msgId, fac, ERROR);
    }

    /**
		Check if at least one handler is enabled for the facility
		and WARNING level
	*/
    public static boolean isLogEnabledWarning(int msgId, int fac)
    {
        return isLogEnabled(msgId, fac, WARNING);
    }

    public static void log(int msgId, int fac)
    {
        // The two-argument form uses ERROR, not INFO or DEBUG.
        log(msgId, fac, ERROR, null);
    }

    /**
		Logs a message without parameters with the specified level
	*/
    public static void log(int msgId, int fac, int level)
    {
        // A literal null here binds to the Object[] overload, the more specific one, so logEntry
        // receives a null array. It does not receive a one-element array holding null.
        log(msgId, fac, level, null);
    }

    /**
		Logs a message with one parameter
	*/
    public static void log(int msgId, int fac, int level, Object param1)
    {
        // Even a null param1 is wrapped, so logEntry sees {null}, unlike the parameterless form.
        log(msgId, fac, level, new Object[] {param1});
    }

    /**
		Logs a message with two parameters
	*/
    public static void log(int msgId, int fac, int level, Object param1,
                           Object param2)
    {
        log(msgId, fac, level, new Object[] {param1, param2});
    }

    /**
		Logs a message with any number of parameters.
	*/
    public static void log(int msgId, int fac, int level, Object[] args)
    {
        // Entries logged before init are dropped without any error.
        if(_logPro != null){
            FacInfo fic = lookup(fac);
            // The bundle and product id come from the resolved entry, which may be entry 0, while
            // fac and level are passed through unchanged.
            _logPro.logEntry(fic.bundle, fic.prodId, fac, msgId, level, null, args);
        }
    }

    /**
		Logs a message with one parameter with level=ERROR
	*/
    public static void log(int msgId, int fac, Object param1)
    {
        // A plain int in the third position binds to log(int,int,int) as a level instead. To log a
        // number as a parameter at ERROR, box it or call logError.
        log(msgId, fac, ERROR, new Object[] {param1});
    }

    /**
		Logs a message with two parameters with level=ERROR
	*/
    public static void log(int msgId, int fac, Object param1, Object param2)
    {
        log(msgId, fac, ERROR, new Object[] {param1, param2});
    }

    /**
		Logs a message with any number of parameters, level = ERROR
	*/
    public static void log(int msgId, int fac, Object[] args)
    {
        log(msgId, fac, ERROR, args);
    }

    public static void logCritical(int msgId, int fac)
    {
        log(msgId, fac, CRITICAL, null);
    }

    public static void logCritical(int msgId, int fac, Object param1)
    {
        log(msgId, fac, CRITICAL, new Object[] {param1});
    }

    public static void logCritical(int msgId, int fac, Object param1, Object param2)
    {
        log(msgId, fac, CRITICAL, new Object[] {param1, param2});
    }

    public static void logCritical(int msgId, int fac, Object[] args)
    {
        log(msgId, fac, CRITICAL, args);
    }

    public static void logDebug(int msgId, int fac)
    {
        log(msgId, fac, DEBUG, null);
    }

    public static void logDebug(int msgId, int fac, Object param1)
    {
        log(msgId, fac, DEBUG, new Object[] {param1});
    }

    public static void logDebug(int msgId, int fac, Object param1, Object param2)
    {
        log(msgId, fac, DEBUG, new Object[] {param1, param2});
    }

    public static void logDebug(int msgId, int fac, Object[] args)
    {
        log(msgId, fac, DEBUG, args);
    }

    public static void logDebugPlus(int level, int msgId, int fac)
    {
        log(msgId, fac, DEBUG + level, null);
    }

    public static void logDebugPlus(int level, int msgId, int fac, Object param1)
    {
        log(msgId, fac, DEBUG + level, new Object[] {param1});
    }

    public static void logDebugPlus(int level, int msgId, int fac, Object param1,
                                    Object param2)
    {
        log(msgId, fac, DEBUG + level, new Object[] {param1, param2});
    }

    public static void logDebugPlus(int level, int msgId, int fac, Object[] args)
    {
        log(msgId, fac, DEBUG + level, args);
    }

    public static void logError(int msgId, int fac)
    {
        log(msgId, fac, ERROR, null);
    }

    public static void logError(int msgId, int fac, Object param1)
    {
        log(msgId, fac, ERROR, new Object[] {param1});
    }

    public static void logError(int msgId, int fac, Object param1, Object param2)
    {
        log(msgId, fac, ERROR, new Object[] {param1, param2});
    }

    public static void logError(int msgId, int fac, Object[] args)
    {
        log(msgId, fac, ERROR, args);
    }

    public static void logInfo(int msgId, int fac)
    {
        log(msgId, fac, INFO, null);
    }

    public static void logInfo(int msgId, int fac, Object param1)
    {
        log(msgId, fac, INFO, new Object[] {param1});
    }

    public static void logInfo(int msgId, int fac, Object param1, Object param2)
    {
        log(msgId, fac, INFO, new Object[] {param1, param2});
    }

    public static void logInfo(int msgId, int fac, Object[] args)
    {
        log(msgId, fac, INFO, args);
    }

    public static void logWarning(int msgId, int fac)
    {
        log(msgId, fac, WARNING, null);
    }

    public static void logWarning(int msgId, int fac, Object param1)
    {
        log(msgId, fac, WARNING, new Object[] {param1});
    }

    public static void logWarning(int msgId, int fac, Object param1, Object param2)
    {
        log(msgId, fac, WARNING, new Object[] {param1, param2});
    }

    public static void logWarning(int msgId, int fac, Object[] args)
    {
        log(msgId, fac, WARNING, args);
    }

    /**
     * Example: fac 7 has a null slot, so it resolves to entry 0, which uses B2BCoreMsgBundle with
     * product id ISU.
     */
    private static FacInfo lookup(int fac)
    {
        // unknown or undefined facilities fall back to the debug facility
        if (fac >= _facTable.length || _facTable[fac] == null) {
            return _facTable[0];
        }
        else {
            return _facTable[fac];
        }
    }
    
    private static void removeAllFilters()
    {
        // Removes every product id the handler reports, IS or not, unlike removeISFilters.
        Hashtable filters = _logHandler.getFilterProductIds();
        if(filters != null){
            Enumeration keys = filters.keys();
            while (keys.hasMoreElements()) {
                String productId = (String)keys.nextElement();
                _logHandler.removeFilterProductId(productId);
            }
        }
    }

    private static void removeISFilters()
    {
    	// Requires a non-null handler; its only caller, enableFacilities, has checked for one.
    	Vector ids = getISProductIDs();
    	Hashtable filters = _logHandler.getFilterProductIds();
        if(filters != null){
			Enumeration keys = filters.keys();
			while (keys.hasMoreElements()) {
				String productId = (String)keys.nextElement();
				// Ids outside the IS list are kept, so filters for other product ids survive a
				// change to the facility list.
				if(ids.contains(productId)){
				   _logHandler.removeFilterProductId(productId);
				}
			}
		}
    }

    /*
        Sets the date format used for log time stamps; null clears it.
    */
    private static void setDateFormat(String dateFmt)
    {
        // Clearing to null makes getDateFormat return null until a new pattern is set.
        if (dateFmt == null) {
            _dateFormat = null;
        }
        else {
            // The pattern is used with the default locale. A malformed pattern throws
            // IllegalArgumentException and leaves the previous format in place.
            _dateFormat = new SimpleDateFormat(dateFmt);
        }
    }

    /*
        Level is a value from 0-14 inclusive.
    */
    private static void setLevel(String levelText)
    {
    	// Without a handler, _level keeps its old text as well.
    	if (_logHandler == null)
    		return ;
    	
        try {
            // parseInt does not trim, so " 7" fails. Any failure is ignored, and both the handler
            // and _level keep their old values. The 0–14 range is not checked here; any int goes
            // to the handler.
            int level = Integer.parseInt(levelText);
            _logHandler.setFilterLevel(level);
            // Stores the caller's text, not a normalised number: "07" sets the handler to 7 but
            // _level to "07".
            _level = levelText;
        }
        catch (NumberFormatException nfe) {
        }
    }

    public static void setSettings(Values in)
    {
        // facilityList must be a String[], and the other two values must be Strings, or the casts
        // throw ClassCastException.
        String[] facilityList = (String[])in.get("facilityList");
        String level = (String)in.get("watt.debug.level");
        String dateFormat = (String)in.get("watt.server.dateStampFmt");
        boolean settingLogging = in.getBoolean("settingLogging");




        // A supplied list wins. If it is absent but settingLogging is true, an empty list disables
        // every facility and leaves only the dummy ISS filter.
        if(facilityList != null){
           enableFacilities(facilityList);
        }
        else if (settingLogging) {
            enableFacilities(new String[0]);
        }
        // The level is applied after the facilities and before the date format. An invalid pattern
        // therefore throws only after those earlier changes have taken effect.
        if (level != null) {
            setLevel(level);
        }
        if (dateFormat != null) {
            setDateFormat(dateFormat);
        }
    }
}
