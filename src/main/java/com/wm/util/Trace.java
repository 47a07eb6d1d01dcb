package com.wm.util;

import com.wm.util.sort.QuickSort;
import com.wm.util.xform.DateTimeDT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class Trace {
    // severity levels
    public static final int VERBOSE6 = 10;
    public static final int VERBOSE5 = 9;
    public static final int VERBOSE4 = 8;
    public static final int VERBOSE3 = 7;
    public static final int VERBOSE2 = 6;
    public static final int VERBOSE = 5;
    public static final int DEBUG = 4;
    public static final int WARNING = 3;
    public static final int ERROR = 2;
    public static final int CRITICAL = 1;
    public static final int OFF = 0;
    public static final int ALL = 1;

    // results of isLogEnabledForCode
    public static final int LOG_ENABLED = 0;
    public static final int LOG_DISABLED_FAC = 1;
    public static final int LOG_DISABLED_LEV = 2;

    // Used to print the debug message header.
    static final int numWidth = 5;
    static final int padWidth = 22;
    static final String zeros = "000000";
    static final String space = "                       ";
    static final String dash  = "------";
    static final int facLength = 4;
    static String sep = System.getProperty("line.separator");

    public static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    public static String DEFAULT_LOG_FORMAT = "{4}  [{6}{7}.{1}.{0,number,0000}] {3}";

    public static final int LOG_MSG = 9999;  // logs just a string
    public static final int LOG_EXCEPTION = 9998; // logs an error message
    public static final int DEBUG_MSG = LOG_MSG;      // backwards compatibility
    public static final int EXCEPTION_MSG = LOG_EXCEPTION;       // backwards compatibility

    // facility codes
    public static final int CLEAR_ALL_FACILITIES = 1000;
    public static final int SET_ALL_FACILITIES = 999;
    public static final int FAC_ENABLED = 998;

    // default product group and component
    protected static final String DEFAULT_GROUP = "B2B";
    protected static final String DEFAULT_COMPONENT = "UNKW";

    // sections of the log string file
    protected static final int SECTION_FACILITY_STR = 1;
    protected static final int SECTION_OUTPUT_FORMAT_STR = 2;
    protected static final int SECTION_LOG_STR = 3;
    protected static final int SECTION_IGNORE = 4;

    // Server log format (contains relevant tags for log line)
    protected static String LOG_FORMAT = "watt.server.serverLogFmt";
    protected static String LOG_FORMAT_DEPR = "watt.server.logFormat";

    protected static final String []SEVERITY_STRING = {"OFF ","CRIT","ERR ","WARN","DEBG","VERB"};

    // Message formatter to assemble a message constructed with arguments
    protected MessageFormat gMsgFmt;
    protected MessageFormat gDefMsgFmt;
    protected MessageFormat gArgMsgFmt;

    // List of open Trace instances used during log rotation.
    private static Hashtable gOpenedFiles = new Hashtable();

    // Collection of message template resource bundles
    protected MsgResources gMsgRes = null;
    // The default resource bundle path
    protected String gResPath = null;

    // The facility bundle from which the string resources are loaded.
    protected ResourceBundle gFacBundle =
      ResourceBundle.getBundle("com.wm.util.resources.FacilitiesBundle");

    // bit vector used to track what facilities are in use
    protected BitSet gLogFacility;

    // output format pattern
    protected String gLogOutputFormat;

    // lines in log file starting with gCommentLine are considered comments
    // and are not read in
    protected String gCommentLine;

    // format for time string used in log file
    protected String gDateFormat;

    // lines starting with gOutputLine precede the output format info
    protected String gOutputLine;

    // lines starting with gFormatLine precede the facility format info
    protected String gFormatLine;

    // HashTable for storing log strings
    protected Hashtable gLogStringMap;

    // HashTable for storing facility strings
    protected Hashtable gFacilityMap;

    // file name and location of log strings file
    protected String gLogStringFileName;

    // read from watt.debug2.checkfullrate
    protected int gCheckFullRate;

    // maximum size of log file
    protected long gMaxLogSize;

    // Flag to determine if messages are written using formatted output.
    protected boolean gWriteMsgOnly;

    // Flag to determine if trace internals have been initialized.
    protected boolean gEnabled;
    protected boolean gOutFileCreated;

    // internationalized logging
    protected boolean gI18NLogging;

    // asserts if log output goes to console (default: false)
    protected boolean gLogToConsole = false;
    // keeps track of current facility looking at in ReadLogStringMap
    protected int gCurrentFac = 0;

    public int level;            // current logfile level

    protected String logFile;     // current log file
    protected OutputStream log;    // current log stream

    protected int msgnum;        // current message number

    protected Cron gArchiveScheduler ;

    // asserts if log output goes to file (default : false)
    protected boolean logToFile = false;

    // product group and component used in log lines
    protected String gProdGroup = null;
    protected String gProdComponent = null;

    /**
     * Init failures are swallowed; check isEnabled to see whether set-up finished.
     */
    protected Trace() {

      try {
          gEnabled = false;
          initMembers();
          Init (); //Take default Initialization settings
      }
      catch (NegativeArraySizeException e) {
          // ignored
      }
      catch (FileNotFoundException e) {
          // ignored
      }
      catch (IllegalArgumentException e) {
          // ignored
      }
      catch (IOException e) {
          // ignored
      }
    }

    public Trace(String resPath) {
        gResPath = resPath;
        try {
            gEnabled = false;
            initMembers();
            Init (); //Take default Initialization settings
        }
        catch (NegativeArraySizeException e) {
            // ignored
        }
        catch (FileNotFoundException e) {
            // ignored
        }
        catch (IllegalArgumentException e) {
            // ignored
        }
        catch (IOException e) {
            // ignored
        }
    }

    public Trace(String dictionaryFile, String outputFile) {
        this(dictionaryFile, outputFile, null);
    }

    public Trace(String dictionaryFile, String outputFile, Properties props) {

        try {
            gEnabled = false;
            initMembers();
            Init(dictionaryFile, outputFile, props);
        }
        catch (NegativeArraySizeException e) {
            // ignored
        }
        catch (FileNotFoundException e) {
            // ignored
        }
        catch (IllegalArgumentException e) {
            // ignored
        }
        catch (IOException e) {
            // ignored
        }
    }

   /**
    * Initializes this trace using the system properties.
    * <p>
    * See <code>Init(String dictionaryFile, String outputFile, Properties traceProps)</code>
    * for similar method which takes inputs as overriding arguments.
    *
    */
    public void Init() throws FileNotFoundException, IOException {

        //Call Init with no files, thus use default settings
        Init(null, null, System.getProperties());
    }

    //
    // Initializes from the given properties; the dictionary and output
    // files override the defaults when given.
    //
    public void Init(String dictionaryFile, String outputFile, // override args
                     Properties traceProps)
      throws FileNotFoundException, IOException {

        // A null props means every setting takes its built-in default.
        Properties props = traceProps;
        String dictionary;

        if (props == null) {
            props = new Properties();
        }

        // comment on a line indicated by this string
        gCommentLine = props.getProperty("watt.debug2.commentLine", "#");

        // lines indicating the available facilities
        gFormatLine = props.getProperty("watt.debug2.formatLine", "$");

        // lines indicating the format of each log
        gOutputLine = props.getProperty("watt.debug2.outputLine", "%");

        gDateFormat = props.getProperty("watt.server.dateStampFmt",
                                        DEFAULT_DATE_FORMAT);

        String loc_lang;
        try {
             loc_lang = props.getProperty("watt.debug.locale");
             if (loc_lang == null || loc_lang.length() == 0) {
                 loc_lang = Locale.getDefault().getLanguage();
             }
        }
        catch (Exception e) {
            loc_lang = Locale.ENGLISH.getLanguage();
        }

        //
        // The string file name is built as
        //      base + "_" + LANG + ".txt"
        // falling back to the English version if it does not exist.
        //
        if (dictionaryFile != null && dictionaryFile.length() != 0) {

            // Lookup order is localised, then English, then the bare name. With base lib/logstr
            // and locale de, it tries lib/logstr_de.txt, then lib/logstr_en.txt, then lib/logstr.
            gLogStringFileName = dictionaryFile + "_" + loc_lang + ".txt";
            File f = new File(gLogStringFileName);
            if (!f.exists()) {
                // If we encounter a missing file revert to English version
                gLogStringFileName = dictionaryFile + "_en.txt";
            }

            // If the English version is missing too, use the given name as is
            f = new File(gLogStringFileName);
            if (!f.exists()) {
                gLogStringFileName = dictionaryFile;
            }
        }
        else {
            // This branch has no third fallback: if neither the localised nor the English file
            // exists, the English name is kept.
            dictionary = props.getProperty( "watt.debug2.logstringfile",
                                            "lib"+File.separator+"logstr");
            gLogStringFileName = dictionary + "_" + loc_lang + ".txt";
            File f = new File(gLogStringFileName);
            if (!f.exists()) {
                gLogStringFileName = dictionary+"_en.txt";
            }
        }

        // One try covers both numbers, so if either property fails to parse, both fall back to
        // their defaults. A bad checkfullrate also means maxlogsize is never read.
        try {
            gCheckFullRate =
                Integer.parseInt(props.getProperty("watt.debug2.checkfullrate","8"));

            gMaxLogSize =
                Long.parseLong(props.getProperty("watt.debug2.maxlogsize","5000000"));
        }
        catch (NumberFormatException nfEx) {
            // Using hard coded default value
            gCheckFullRate = 8;
            gMaxLogSize = 5000000;
        }

        if (dictionaryFile != null && dictionaryFile.length() != 0){
            try {
                ReadLogStringMap(gLogStringFileName);

            } catch(FileNotFoundException fnfEx){
                // a missing dictionary file is ignored
            } catch(IOException ioExc) {
                // A missing dictionary is ignored and leaves both maps empty (they are cleared
                // before the open), so every log call then writes the default message. Other read
                // errors propagate.
                throw ioExc;
            }
        }
        else {
            // Without a dictionary file, both maps come from the resource bundles and replace the
            // empty ones made in initMembers.
            gMsgRes = new MsgResources(gResPath);
            gLogStringMap = gMsgRes.getLogStringMap();
            gFacilityMap  = gMsgRes.getFacilityMap();
        }

        if (outputFile != null && outputFile.length() != 0)
            this.setLogFile(outputFile);

        // Reset the facilities, then enable those listed in
        // watt.debug2.facList (all by default).
        this.setFacility(CLEAR_ALL_FACILITIES);
        // The default "999" is SET_ALL_FACILITIES, so every facility is on unless the property
        // lists them. Clearing first means only the listed facilities end up enabled.
        String facList =
            props.getProperty("watt.debug2.facList",Integer.toString(SET_ALL_FACILITIES));

        if(facList != null){
            this.setFacility(facList);
        }
        else
            this.setFacility(SET_ALL_FACILITIES);

        // Set only after every step succeeds. If Init throws, the constructors swallow it and
        // isEnabled stays false.
        gEnabled = true;
    }


    /**
     * Returns the section that the following lines belong to: SECTION_LOG_STR after a valid
     * facility line, or SECTION_IGNORE with gCurrentFac reset to 0 when the code is not numeric.
     */
    protected int ProcessFacilityLine(StringTokenizer stok) {

            String strTok;
            Integer code = null;
            String facilityStr = null;
            String facilityDesc = null;
            FacilityInfo facinfo;
            Hashtable map;
            try {
                strTok = stok.nextToken(); // format Line is facility or bracket

                // determine if it is a facility
                try {
                    code = new Integer(strTok);
                }
                catch (NumberFormatException nfEx) {
                    gCurrentFac = 0; // reset
                    return SECTION_IGNORE;
                }
                if (stok.hasMoreTokens()) {
                    facilityStr = stok.nextToken();
                    facilityStr.trim();
                }
                if (stok.hasMoreTokens()) {
                    // Switching delimiters keeps the whole rest of the line, spaces included, as
                    // the description.
                    facilityDesc = stok.nextToken("\n\r");
                    facilityDesc = facilityDesc.trim();
                }
                // A repeated facility code replaces the facility text but keeps its existing
                // log-string table, so entries from both blocks are merged.
                facinfo = new FacilityInfo(facilityStr,
                                           facilityDesc);
                // Add new fac if not already present;  otherwise this will replace
                // the existing one
                gFacilityMap.put(code,
                                 facinfo);

                // initialize a new log string map for this facility if not
                // already set by resource bundle mechanism
                if (gLogStringMap.get(code) == null) {
                    try {
                        map = new Hashtable(10); // smaller initial size
                        gLogStringMap.put(code,map);
                    }
                    catch (Exception e) {
                        return SECTION_IGNORE;
                    }
                }
                // set current facility variable
                gCurrentFac = code.intValue();

                return SECTION_LOG_STR;
            }
            catch (NoSuchElementException nseEx) {
                gCurrentFac = 0; // reset
                return SECTION_IGNORE;
            }
    }

    /**
     * strTok is the line's first token (the code). Lines whose code or severity is not numeric are
     * skipped, and a repeated code replaces the earlier entry.
     */
    protected void ProcessLogStringLine(StringTokenizer stok, String strTok) {

        Integer code = null;
        Integer severity = null;
        LogStringInfo LogInfo;
        Integer i;
        Hashtable map;

        // message number indicated by the line
        // and the text of the error message
        try {
            code = new Integer(strTok);
        }
        catch (NumberFormatException nfEx) {
            return;
        }

        // severity of the log, could be under debug level
        try {
            strTok = stok.nextToken(); // severity
            severity = new Integer(strTok);
        }
        catch (NumberFormatException nfEx) {
            return;
        }
        catch (NoSuchElementException nseEx) {
            return;
        }

        // now grab the log string

        LogInfo = new LogStringInfo();
        LogInfo.gSeverity = severity;
        try {
            LogInfo.gLogString = stok.nextToken("\n\r"); // gets rest of line
        }
        catch (NoSuchElementException nseEx) {
            return;
        }
        LogInfo.gLogString = LogInfo.gLogString.trim();

        // add to table for this particular facility
        try {
            // Entries under facility 0, or under a facility without a table, are dropped.
            i = new Integer(gCurrentFac);
            map = (Hashtable) gLogStringMap.get(i);
            if (map != null) {
                map.put(code,LogInfo);
            }
        }
        catch (Exception e) {
            return;
        }

        return;
    }

    // Read in the LogStrings from a file.  Lines are tokenized into information
    // either regarding the format of the log, the facilities available, or a
    // log string.  A log string consists of lines in the format
    //      <Error Code><Severity><Log String> (text for log)
    // For example:
    //      147100  2   Error {0} line {1} in file {2}
    //          (error code 147100, severity 2 (Error), and then the string
    //           to be placed in the log for the facility given before
    //           the entry).
    // The end of each log string is either an <EOL> or <LF>
    //
    // (NOTE) whitespace between specified parts of a log string are arbitrary
    //      (that is more than one tab or space can be used for example)

    protected void ReadLogStringMap(String LogStringFileName)
      throws FileNotFoundException, IOException {

        String str;             // current line read in
        StringTokenizer stok;   // used to tokenize each line read into a
                                // stream of nonconstant length

        int section;
        String strTok;

        // Cleared before the null check, so a failed read leaves no entries behind.
        gLogStringMap.clear();
        gFacilityMap.clear();
        int status = 0;

        if (LogStringFileName == null) {
            throw new FileNotFoundException();
        }

        BufferedReader in = null;
        try {
            // Lines before the first marker line are skipped.
            section = SECTION_IGNORE;

            InputStreamReader isr = new InputStreamReader(new FileInputStream(
            LogStringFileName) ,EncUtil.getFileEncoding());

            in = new BufferedReader(isr);

            while ((str = in.readLine()) != null) {

                // ignores blank lines and lines starting with gCommentLine;
                // lines starting with gOutputLine or gFormatLine switch the
                // section.  Tabs or spaces may precede the marker.
                stok = new StringTokenizer(str);
                try {
                    strTok = stok.nextToken();
                }
                catch (NoSuchElementException nseEx) {
                    continue;
                }

                if ((strTok.compareTo(this.gCommentLine) == 0) ||
                    strTok.startsWith(this.gCommentLine)) continue;


                // A marker may be glued to the text ("%{4}") or stand alone. The marker line
                // itself is then handled by the switch, using the tokens after the marker.
                if ((strTok.compareTo(this.gOutputLine) == 0) ||
                    strTok.startsWith(this.gOutputLine)) {
                    section = SECTION_OUTPUT_FORMAT_STR;
                }

                // Checked after the output marker, so a token matching both is treated as a
                // facility line.
                if ((strTok.compareTo(this.gFormatLine) == 0) ||
                    strTok.startsWith(this.gFormatLine)) {
                    section = SECTION_FACILITY_STR;
                }

                switch (section) {
                case SECTION_FACILITY_STR:
                    section = this.ProcessFacilityLine(stok);
                    break;
                case SECTION_OUTPUT_FORMAT_STR:
                    // Any later line in this section also overwrites the format with the text
                    // after its first token. Only the string is stored; gMsgFmt keeps its pattern
                    // until setLogOutputFormat applies it.
                    this.gLogOutputFormat = stok.nextToken("\n\r");
                    this.gLogOutputFormat = this.gLogOutputFormat.trim();
                    break;
                // Each line in this section is an entry for the facility named by the last
                // facility line.
                case SECTION_LOG_STR:
                    this.ProcessLogStringLine(stok,strTok);
                    break;
                } // end switch( section )
            } // end while (( str = in.readLine())
            in.close();
        }
        catch (FileNotFoundException fnfEx) {
            throw fnfEx;
        }
        catch (IOException ioEx) {
            throw ioEx;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    // Ensures that the message is logged in a simple format if the
    // error format is not found or if none of the arguments
    // match properly to the format message.
    private void WriteDefaultLog( int code, int facility, int severity,
                                  Object[] args) {

        // Two lines are written. This header uses VERBOSE3 when severity is 0, while the argument
        // line below uses DEBUG.
        String errorMsg =  "Error Code: "+ code+". Facility: "+ facility
                                + ". Severity: " +severity;

        this.WriteLog( code,
                       (severity == 0 ? Trace.VERBOSE3 : severity),
                       facility,
                       dash,
                       errorMsg);

        if (args != null && args.length > 0)
          {
            try {
                StringBuffer msg = new StringBuffer();

                for (int i  = 0; i < args.length; i++) {
                    // With two arguments the pattern is " Arg 0: {0}  Arg 1: {1} ".
                    String argPart = " Arg " + i + ": {" + i + "} ";
                    msg.append(argPart);
                }

                String  errMsg = null;
                // The formatter is shared by all threads and MessageFormat keeps state, so
                // applyPattern and format must happen under one lock.
                synchronized(gDefMsgFmt) {
                    gDefMsgFmt.applyPattern(msg.toString());
                    errMsg = gDefMsgFmt.format(args).trim();  // In case no args.
                    severity = ( severity == 0 ) ? Trace.DEBUG : severity;
                }

                this.WriteLog( code,
                               severity,
                               facility,
                               dash,
                               errMsg);
            }
            catch (Exception ex) {
                // Do Nothing
            }
          }
    }

   /**
    * Writes log message for formatted arguments.
    * <p>
    * This filters out unwanted severities and
    * trims left and right whitespace from the
    * final string and replaces 'nulls' with blanks
    * before it is written to the stream.
    *
    */
    protected void WriteLog( int code, int severity, int facility,
                    String facilityMsg, String msg ) {
        // Uses the default product group and component, ignoring any per-facility or set values.
        this.WriteLog(code, severity, facility, facilityMsg, msg,
                      DEFAULT_GROUP, DEFAULT_COMPONENT);
    }

    protected void WriteLog( int code, int severity, int facility,
                    String facilityMsg, String msg, String group, String component ) {

        String errMsg = null;
        Object[] Args = null;
        Integer IntCode = null;
        Integer IntSev = null;
        Long LongMsgNum = null;
        String dateStamp = null;
        String facMsg;


        // Only write the message if the severity is within the current level.
        if( severity > getLevel() )
            return;

        try{
            IntCode = new Integer(code);
            IntSev = new Integer(severity);
            LongMsgNum = new Long(msgnum);
            dateStamp = getDateStamp();
            facMsg = facilityMsg;
            if (facilityMsg == null)
              {
                facMsg = dash;
              }

            // If the prodGroup has been set to null, set it to DEFAULT_GROUP.
            if (group == null) {
                group = DEFAULT_GROUP;
            }

            // If the prodComponent has been set to null, set it to DEFAULT_COMPONENT.
            if (component == null) {
                component = DEFAULT_COMPONENT;
            }

            // Add '------' facility padding for Debug2 logging
            if (Debug2.isEnabled() && isLogToServerStream() && facilityMsg.length() < 4) {
                // Pads short facility text on the left to four characters for the server stream:
                // "AB" becomes "--AB".
                facMsg = dash.substring(0, 4 - facilityMsg.length()) + facilityMsg;
            }

            // Output format placeholders: {0} code, {1} facility text, {2} severity letter, {3}
            // message, {4} message number as six hex digits, {5} date stamp, {6} product group,
            // {7} component. With DEFAULT_LOG_FORMAT, message 26, code 105 and facility ABC in the
            // default group and component, the line is "00001A  [B2BUNKW.ABC.0105] text".
            Args = new Object[8];
            Args[0] = IntCode;
            Args[1] = facMsg;
            // Only the first letter of the severity name is used: 3 gives "W", and anything from 5
            // to 10 gives "V". A severity outside 0..10 has no name here, so the line falls back
            // to the plain text built in the catch blocks.
            Args[2] = getSeverityAsStr(severity).substring(0,1);
            Args[3] = (msg != null ? msg : " ");
            Args[4] = hexNum();
            Args[5] = dateStamp;
            Args[6] = group;
            Args[7] = component;

            // Shared with setLogOutputFormat, which re-applies the pattern under the same lock.
            synchronized(gMsgFmt) {
                errMsg = gMsgFmt.format(Args).trim();
            }
        }
        catch (IllegalArgumentException iavaEx) {
            // IntCode and IntSev are set before anything that can throw, so this fallback can
            // always print them.
            errMsg = "Code: " + IntCode.toString() + " Facility: " +
                facilityMsg + " Severity: " + IntSev.toString() + " " +
                msg;
        }
        catch (Exception ex) {
            errMsg = "Code: " + IntCode.toString() + " Facility: " +
                facilityMsg + " Severity: " + IntSev.toString() + " " +
                msg;
        }
        this.print(severity, errMsg);
        // Counted even when the fallback text is printed.
        this.incrementMsgNum();
    }

    public void addErrorCode (int facility,
                              int errorCode,
                              int severity,
                              String formatMessage)
      throws IllegalArgumentException, Exception {
        Hashtable facMap = null;

        // Exception if format is out of range
        if ( (errorCode < 0) ||
             (severity < 0) ||
             (facility <= 0) || (facility > this.gLogFacility.size() ) ) {
            throw new IllegalArgumentException();
        }

        synchronized(gLogStringMap) {

            facMap = (Hashtable)gLogStringMap.get(new Integer(facility));
            if (facMap == null) {
                throw new Exception("No Such Facility");
            }
            LogStringInfo LogInfo  = new LogStringInfo();
            LogInfo.gSeverity      = severity;
            LogInfo.gLogString     = formatMessage;
            facMap.put(new Integer(errorCode), LogInfo);
        }
    }

    public void addFacility (int facility, String facilityString)
      throws IllegalArgumentException, Exception {

        // Exception if format is out of range
        if ( (facility <= 0) ||
             (facility > this.gLogFacility.size() ) )
          throw new IllegalArgumentException();
        synchronized(gFacilityMap) {
            // facilityString must not be null, since it is trimmed.
            FacilityInfo facinfo = new FacilityInfo(facilityString.trim(), null);
            gFacilityMap.put( new Integer(facility), facinfo );
        }
        try {
            // Re-adding an existing facility replaces its log-string table with an empty one, so
            // error codes added earlier for it are dropped.
            Hashtable map  = new Hashtable(10);
            synchronized(gLogStringMap) {
                gLogStringMap.put( new Integer( facility ),
                                   map);
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
    * This will cause the current date stamp to be written to the log file.
    *
    */
    public void dateMark() {
        if (this.gMsgFmt == null) return; // set-up failed before the formatter was made
        synchronized(this.gMsgFmt) {
            String outFormat = this.gLogOutputFormat;
            // The temporary format prints only hex number, facility text and date. The caller's format
            // is restored afterwards, including when writing throws.
            this.gMsgFmt.applyPattern("{4}  {1}  {3}");
            try {
                // - depict that its applicable for all the facilities
                this.WriteLog (LOG_MSG, Trace.CRITICAL, FAC_ENABLED, "-----------", this.getDateStamp());
            } catch(Exception e) {}
            try {
                this.gMsgFmt.applyPattern(outFormat);
            } catch(Exception e) {}
        }
    }

    protected void finalize() {
    try {
        synchronized (Trace.gOpenedFiles) {
                // Keeps rotation from touching a stream of a collected instance.
                if (Trace.gOpenedFiles.get(getLogFile()) == this)
                    Trace.gOpenedFiles.remove(getLogFile());
        }
       } catch(Exception e) {}
    }

    public String getDateStamp() {

        try
          {
            if (gDateFormat != null) {
                return DateTimeDT.currentDate(gDateFormat,null);
            }
          }
        catch(Exception e)
          {
          }
        // A custom date format that fails falls back to the default one.
        return(DateTimeDT.currentDate(DEFAULT_DATE_FORMAT,null));
    }

    /**
     * Builds one Values per named facility, sorted by facility text. The description comes from
     * the facility map, otherwise from gFacBundle keyed by the number, otherwise "". Returns null
     * on any failure.
     */
    private Values[] getFacility() {

       try
         {
           Values[] facilityValues;
           // Lock order is facility map, then bit set.
           synchronized (this.gFacilityMap) {
               synchronized(this.gLogFacility) {
                   List facs = new List();
                   FacilityInfo facinfo;
                   for (int i = 0; i < this.gLogFacility.size(); i++) {
                       facinfo = (FacilityInfo) this.gFacilityMap.get(new Integer(i));
                       if (facinfo != null) {
                           String facilityMsg = facinfo.facilityStr;
                           String facilityDesc = facinfo.facilityDesc;
                           if ( facilityMsg != null ) {
                               String value;
                               Values v = new Values();
                               v.put("Fac", facilityMsg);
                               if (facilityDesc != null && facilityDesc.length() != 0) {
                                   v.put("FacDesc", facilityDesc);
                               } else {
                                   try {
                                       value = gFacBundle.getString(String.valueOf(i));
                                   } catch (MissingResourceException e) {
                                       value = "";
                                   }
                                   v.put("FacDesc", value);
                               }
                               v.put("Value", new Integer(i));
                               if ( this.isFacilitySet(i) )
                                 v.put("Selected", new Integer(1));
                               v.setSortKey("Fac");
                               facs.addElement(v);
                           } // endif
                       } // endif
                   } // endfor
                   Values[] f = new Values[facs.size()];
                   facs.copyInto(f);
                   QuickSort.sort(f);
                   facilityValues = f;
               }
           }
           return facilityValues;
         }
         catch(Exception e)
           {
             return null;
           }
    }

    /**
     * Returns the log rotation interval in milliseconds: 24 hours unless
     * overridden by watt.server.logRotateInterval.
     */
    public static long getInterval() {

    // 86,400,000 ms. The override is parsed as an int, so it cannot exceed about 24.8 days.
    long interval = 1000 * 60 * 60 * 24; // 24 hrs

    String test = Config.getProperty("watt.server.logRotateInterval");

    long testinterval = 0;

    if ( test != null ) {
        try {
            testinterval = Integer.valueOf( test ).intValue();
            interval = testinterval;
        } catch ( NumberFormatException ne ) {
            //on error do nothing
        }
    }
    return interval;
    }

    public int getLevel() {
        return (this.level);
    }

    public String getLogFile() {
        return( this.logFile);
    }

    public String getLogOutputFormat() {
        synchronized(this.gLogOutputFormat) {
            return(this.gLogOutputFormat);
        }
    }

    public OutputStream getLogStream() {
        return(this.log);
    }

    protected int getMsgNum() {

       // With Debug2 writing to the shared server stream, the counter belongs to Debug.dbg, so
       // both loggers number lines in one sequence.
       if (Debug2.isEnabled() && this.isLogToServerStream()) {
           return( Debug.dbg.msgnum );
       }
       else
           return( this.msgnum );
    }

    protected boolean getOutFileCreated() {
        return( this.gOutFileCreated );
    }

    public void getSettings(Values serverSettings) {
        try { serverSettings.put("Facs", this.getFacility());    } catch(Exception e) {}
        try {
            serverSettings.put("DebugLevel", this.getLevel()); } catch(Exception e) {}
    }

    /**
     * Returns null outside 0..10. VERBOSE2 through VERBOSE6 all map to "VERB".
     */
    protected String getSeverityAsStr(int severity ) {

        if ( severity < 0 || severity > Trace.VERBOSE6 )
            return null;

        // Catch verbose2 to verbose6 and return verbose
       return Trace.SEVERITY_STRING[severity > VERBOSE ? VERBOSE : severity];
    }

    /**
     * This returns the time until midnight, when the first rotation
     * starts, unless overridden by watt.server.logRotateFirstInterval.
     */
    public static long getTimeUntilFirstRecycle() {
        GregorianCalendar now = new GregorianCalendar();

       // Seconds are ignored, so the first rotation can fire up to a minute after midnight. At
       // 22:15 this gives ((24-22-1)*60 + 45) * 60000 = 6,300,000 ms (1 h 45 min). At 00:00 it
       // gives a full 86,400,000 ms.
       int tillTomorrow  = ((24 - now.get(Calendar.HOUR_OF_DAY) - 1) * 60 +
                            (60 - now.get(Calendar.MINUTE))) * 60 * 1000;

       // An override is in milliseconds and is parsed as an int. A non-numeric value keeps the
       // midnight figure.
       String test = Config.getProperty("watt.server.logRotateFirstInterval");

       int testinterval = 0;

       if ( test != null ) {
       try {
           testinterval = Integer.valueOf( test ).intValue();
           tillTomorrow = testinterval;
       } catch ( NumberFormatException ne ) {
           //on error do nothing
       }
       }
       return tillTomorrow;
    }

    /**
     * @return the gWriteMsgOnly
     */
    public boolean getWriteMsgOnly() {
        return gWriteMsgOnly;
    }


    protected String hexNum() {

       String ns = Integer.toHexString(getMsgNum()).toUpperCase();
       // Pads to six hex digits: 26 gives "00001A". Longer numbers are not cut.
       int l = (ns.length() < zeros.length() ? zeros.length() - ns.length() : 0);
       return zeros.substring(0, l)+ns;

    }

    protected void incrementMsgNum() {

        synchronized (Trace.class) {
            if (Debug2.isEnabled() && this.isLogToServerStream())
                Debug.dbg.msgnum++;
            else
                this.msgnum++;
        }
    }

    private void initMembers()
      throws NegativeArraySizeException, IllegalArgumentException {

         Config.getProperty("true","watt.server.I18NLogging");

         if(Config.getProperty("true","watt.server.I18NLogging").equalsIgnoreCase("false")) {
             gI18NLogging = false;
         } else
          gI18NLogging = true;

         this.gArchiveScheduler = null;
         // New loggers start at ERROR, so WARNING and more detailed messages are dropped until
         // setLevel.
         this.level = ERROR ;
         this.logFile = null;
         this.log = System.out;
         this.msgnum = 0;
         this.gMsgRes = new MsgResources ();
         this.gLogFacility = new BitSet( 128 );    // default size of 128

         // These structures will contain the log information.

         this.gLogStringMap   = new Hashtable(3,.8f);
         this.gFacilityMap    = new Hashtable(3,.8f);

        // Format precedence: serverLogFmt, then the older logFormat property, then a default that
        // depends on I18N logging.
        if (Config.getProperty(LOG_FORMAT) != null) {
            this.gLogOutputFormat = Config.getProperty( LOG_FORMAT );
        }
        else if (Config.getProperty(LOG_FORMAT_DEPR) != null) {
            this.gLogOutputFormat = Config.getProperty( LOG_FORMAT_DEPR );
        }
        else
          {
           if (this.gI18NLogging) {
               this.gLogOutputFormat = DEFAULT_LOG_FORMAT;
           } else {
               // Hex number, facility, four-digit code and severity letter, then the message. The
               // leading space is removed by trim.
               this.gLogOutputFormat = " {4}  {1}{0,number,0000}{2}  {3}";
           }
          }
        this.gWriteMsgOnly = false;
        this.gOutFileCreated = false;
        this.gMsgFmt = new MessageFormat(this.gLogOutputFormat);
        // Both patterns are always replaced by applyPattern just before use.
        this.gArgMsgFmt = new MessageFormat("%0"); // invalid starting trigger char
        this.gDefMsgFmt = new MessageFormat("%0"); // invalid starting trigger char
    }

   /**
    * A method to check if the client is enabled.
    * <p>
    * isEnabled() returns a boolean to indicate whether the client has
    * completed the initialization. Once after the initialization is completed
    * this is set to true.
    *
    */
    public boolean isEnabled() {
        return( this.gEnabled );
    }

    public boolean isFacilitySet(int iFacility) {

        try {
            // FAC_ENABLED counts as set without touching the bit set. A negative index throws and
            // counts as not set.
            if (iFacility == FAC_ENABLED)
                return true;

            return this.gLogFacility.get(iFacility);
        } catch(IndexOutOfBoundsException iex) {
            return(false);
        }
    }

    /**
     * Returns LOG_DISABLED_FAC (1) when the facility is off, and LOG_DISABLED_LEV (2) when the
     * code is unknown or its stored severity is above the current level. With only facility 2
     * enabled at level VERBOSE, codes 105 (WARNING), 106 (VERBOSE5) and 107 (VERBOSE) give "0 2 0"
     * on facility 2 and "1 1 1" on facility 1.
     */
    public int isLogEnabledForCode(int code, int fac) {

        Integer i = null;

        LogStringInfo LogInfo = null;
        Hashtable map;

        try {

            if (!isFacilitySet(fac))
                return 1;

            i = new Integer (fac);
            map = (Hashtable) this.gLogStringMap.get(i);

            if (map != null) {
                i = new Integer(code);
                LogInfo = (LogStringInfo) map.get(i);
            }

        }
        catch (Exception e) {
            LogInfo = null;
        }

        // if we lost it somewhere along the line
        if (LogInfo == null)
            return 2;

        if (LogInfo.gSeverity <= getLevel())
            return 0;

        return 2;
    }

    /**
     * Only System.out or System.err count as console, compared by identity.
     */
    public boolean isLogToConsole() {
        if (this.log != null && (this.log == System.out ||
                                 this.log == System.err)) {
            return true;
        }
        return false;
    }

    public boolean isLogToServerStream() {

        // Identity comparison: only the same stream object as Debug.dbg.log counts.
        if ( (this.log != null) &&
             (this.log == Debug.dbg.log) ) {
            return true;
        }
        return false;
    }

    public void log(int code, int facility) {
        this.log(code, facility, 0);
    }

    public void log(int code, int facility, int severity) {
        this.log( code, facility, severity, (Object[])null );
    }

    public void log(int code, int facility, int severity, long arg1) {
        Object[] args = {Long.toString(arg1)};
        this.log(code, facility, severity, args);
    }

    public void log(int code, int facility, int severity, long arg1, long arg2) {
        Object[] args = {Long.toString(arg1), Long.toString(arg2)};
        this.log(code, facility, severity, args);
    }

    public void log(int code, int facility, int severity, String arg1) {

        // A null argument is logged as the text "null".
        String Arg1 = (arg1 == null)? new String("null"): arg1;
        Object[] args = {Arg1};
        this.log(code, facility, severity, args);
    }

    public void log(int code, int facility, int severity, String arg1, String arg2) {

        String Arg1 = (arg1 == null)? new String("null"): arg1;
        String Arg2 = (arg2 == null)? new String("null"): arg2;
        Object[] args = {Arg1, Arg2};
        this.log(code, facility, severity, args);
    }

   /**
    * Method to log the stack trace associated with a particular
    * throwable found in a catch block or other places
    * where it is useful to get more information.
    *
    * @param  code            represents the unique ID for the error code
    * @param  facility        log file facility
    * @param  severity        the severity this log message should produce
    * @param  e               the throwable with stack trace info
    *
    */
    public void log(int code, int facility, int severity, Throwable e) {

        // Writes out msg to the log depending on severity
        this.log(code, facility, severity, e.getMessage());
        // Severity 0 prints the trace only above VERBOSE. A positive severity prints it whenever
        // the level reaches that severity.
        if ((severity == 0 && this.getLevel() > VERBOSE) ||
            (severity > 0 &&this.getLevel() >= severity)) {
            e.printStackTrace();  // Writes out stack trace to console.
        }
    }

    public void log(int code, int facility, int severity, Date arg1) {
        // A null date logs the current time.
        Date Arg1 = (arg1 == null) ? new Date() : arg1;
        Object[] args = {Arg1.toString()};
        this.log(code, facility, severity, args);
    }

   /**
    *
    * This logs messages based on the code passed in as an argument.  If
    * the code given does not have an entry for that facility a default
    * message is written with the code and the arguments.
    *
    * @param code      unique key used to retrieve log message, or the err code
    *                  for the generic log message (e.g. LOG_MSG = 9999)
    * @param severity  error level - overrides severity set in file
    * @param facility  log file facility
    * @param args      array of arguments to be used to construct the message
    *                  This may also be generic msg bound to the LOG_MSG code
    *
    */
    public void log(int code, int facility, int severity, Object[] args) {

        String facilityMsg = null;
        String facilityProdComp = gProdComponent;
        String facilityProdGroup = gProdGroup;
        String errMsg;
        Integer i;
        Hashtable map;
        LogStringInfo LogInfo = null;

        // Ignores call if facility is not set or level is
        // not in accordance with the debug level of the server.
        if ((severity <= this.getLevel()) && this.isFacilitySet(facility)) {

            try {
                // look up facility to get common prefix for this log
                // message
                i  = new Integer (facility);
                // An unregistered facility throws here and also ends in the default message.
                FacilityInfo facinfo = (FacilityInfo)this.gFacilityMap.get(i);
                facilityMsg = facinfo.facilityStr;

                // These variables let us override global prodGroup and
                // prodComponent per facility.
                if (facinfo.facilityGroup != null)
                  {
                    facilityProdGroup = facinfo.facilityGroup;
                  }
                if (facinfo.facilityComp != null)
                  {
                    facilityProdComp = facinfo.facilityComp;
                  }

                // checks for generic messages (LOG_EXCEPTION, LOG_MSG)
                // and then looks up the message for other codes

                if ((code == LOG_EXCEPTION) ||
                    (code == LOG_MSG)) {
                    LogInfo = new LogStringInfo();
                    if (code == LOG_EXCEPTION) {
                        LogInfo.gLogString = "Exception => ";
                    }
                    else {
                        LogInfo.gLogString = "";
                    }
                    // args[0] must be a String. Null or missing args make the lookup fail and the
                    // default message is written instead.
                    LogInfo.gLogString = LogInfo.gLogString + (String)args[0];
                    // Severity 0 means VERBOSE3 for generic messages.
                    LogInfo.gSeverity = ((severity > 0) ? severity : Trace.VERBOSE3);
                }
                else {
                    // find the hash table for the particular facility
                    map = (Hashtable) this.gLogStringMap.get(i);
                    if (map != null) {
                        // then get the specific log info for the code
                        i = new Integer (code);
                        // An unknown code leaves LogInfo null, and a positive severity then
                        // throws; both paths end in the default message.
                        LogInfo = (LogStringInfo) map.get(i);

                        // A positive severity argument overrides the stored severity for this
                        // call only; the dictionary entry keeps its own.
                        if (severity > 0) {
                            LogStringInfo stored = LogInfo;
                            LogInfo = new LogStringInfo();
                            LogInfo.gLogString = stored.gLogString;
                            LogInfo.gSeverity = severity;
                        }
                    }
                    else {
                        LogInfo = null;
                    }
                }
            }
            catch (NumberFormatException nfe) {
                LogInfo = null;
            }
            catch (Exception e) {
                LogInfo = null;
            }

            // if we lost it or it's not in the repository write out a default msg
            if (LogInfo == null) {
                // The default message keeps the caller's severity, not the table's.
                this.WriteDefaultLog(code, facility, severity, args);
                return;
            }

            // check the severity of the message found against the level
            if (LogInfo.gSeverity > this.getLevel()) {
                // Severity 0 passed the first filter, so the stored severity must be checked
                // again.
                return;
            }

            // Without arguments the log string is written as is
            if (args == null){
                // Without arguments, the stored string is written unformatted, quotes and braces
                // included.
                this.WriteLog(code,
                      LogInfo.gSeverity,
                      facility,
                      facilityMsg,
                      LogInfo.gLogString,
                      facilityProdGroup,
                      facilityProdComp);
                return;
            }

            // Method ensures that if there is an error the error code and facility
            // number are at least written to the log file.
            try {
                synchronized(this.gArgMsgFmt) {
                   // Log strings are MessageFormat patterns: a single quote starts a quoted
                   // section, so a literal apostrophe must be written as two.
                   this.gArgMsgFmt.applyPattern(LogInfo.gLogString);
                   errMsg = this.gArgMsgFmt.format(args).trim();
                }
                // this is the log string formatted with the arguments
                this.WriteLog(code,
                              LogInfo.gSeverity,
                              facility,
                              facilityMsg,
                              errMsg,
                              facilityProdGroup,
                              facilityProdComp);

            }
            // Catch errors resulting from assembly of the string and write out
            // the code and facility only
            catch (IllegalArgumentException iArgEx) {
                // A pattern or argument mismatch still records the code, but only at VERBOSE6, so
                // the line appears only when the level is 10.
                this.WriteLog(code,
                              Trace.VERBOSE6,
                              facility,
                              "",
                              "");
            }
            catch (Exception ex) {
                this.WriteLog(code,
                              Trace.VERBOSE6,
                              facility,
                              "",
                              "");
            }
        }
    }

    public void log(int code, int facility, long arg1) {
        this.log(code, facility, 0, arg1);
    }

    public void log(int code, int facility, long arg1, long arg2) {
        this.log(code, facility, 0, arg1,arg2);
    }

    public void log(int code, int facility, String arg1) {
        this.log(code, facility, 0, arg1);
    }

    public void log(int code, int facility, String arg1, String arg2) {
        this.log(code, facility, 0, arg1,arg2);
    }
    /**
    * Method to format and log an exception message found in a catch block.
    *
    * @param  facility        log file facility
    * @param  severity        the severity level this log message should produce
    * @param  e               the throwable with message info
    *
    */
    public void log(int facility, int severity, Throwable e) {

        // Goes through LOG_EXCEPTION, so the text is "Exception => " followed by the message, or
        // "Exception => null" when the throwable has none.
        log (Trace.LOG_EXCEPTION, facility, severity, e);
    }

    public void log(int code, int facility, Date arg1) {
        this.log(code, facility, 0, arg1);
    }

    public void log(int code, int facility, Object[] args) {
        this.log(code, facility, 0, args);
    }

   /**
    * Simple String log method for immediate string logging.
    *
    * Encoding errors will be ignored.
    */
    public void log(int lvl, String msg) {

        try{
            // FAC_ENABLED bypasses the facility check, so only the level filters these messages.
            this.WriteLog (LOG_MSG, lvl, FAC_ENABLED, dash, msg);
        } catch(Exception e) {}
    }

   /**
    * Simple String log method for immediate string logging.
    *
    * Encoding errors will be ignored.
    *
    * This method provides a way to print a function prefix before the
    * message string itself.  The format looks like this:
    * <p>
    * FUNC  Func longer than 6 characters gets truncated
    *
    */
    public void log(int lvl, String func, String msg) {

        try{
            String pad = dash;

            // The prefix is padded with dashes and then cut to six upper-case characters: "db"
            // becomes "DB----", "Product Key" becomes "PRODUC". A null func throws inside the try
            // and nothing is written.
            int l = (func.length() < pad.length() ? pad.length() - func.length() : 0);
            String fac = func + pad.substring(0, l);

            this.WriteLog(LOG_MSG, lvl, Trace.FAC_ENABLED,
                          fac.substring(0,6).toUpperCase(), msg);

        } catch(Exception e) {}
    }

    public void log (int facility, Throwable e) {

        log (facility, 0, e);
    }

   /**
    * Method to log the message associated with a particular
    * throwable found in a catch block or other places
    * where it is useful to get more information.
    *
    * @param  lvl             the severity this log message should produce
    * @param  e               the throwable with throwable info
    * @param  additionalInfo  additional info you want to add to the message
    *
    */
    public void log(int lvl, Throwable e, String additionalInfo) {

        try{
            // Only additionalInfo is logged; the throwable appears only as a stack trace above
            // VERBOSE.
            this.WriteLog (Trace.LOG_MSG, lvl, Trace.FAC_ENABLED, dash, additionalInfo);

            if (this.getLevel() > Trace.VERBOSE)
                e.printStackTrace();  // Writes out stack trace to console.

        } catch(Exception ex) {}
    }

    public static void main(String[] args) {

        // Testing of the Trace functionality
        Trace dbgTrace = new Trace (null,"\\server.log");
        try
          {
            dbgTrace.addFacility (1,"ABC");
            dbgTrace.addFacility (2,"DEF");

            dbgTrace.addErrorCode (1,105,Trace.WARNING,"Hello, how are you ?");
            dbgTrace.addErrorCode (1,106,Trace.VERBOSE5 ,"{0}, how are you ?");
            dbgTrace.addErrorCode (1,107,Trace.VERBOSE,"{0}, how are you {1} ?");
            dbgTrace.addErrorCode (2,105,Trace.WARNING,"{0}, how are you {1} ?");
            dbgTrace.addErrorCode (2,106,Trace.VERBOSE5,"{0}, how are you {1} ?");
            dbgTrace.addErrorCode (2,107,Trace.VERBOSE,"{0}, how are you {1} ?");

          }
        catch(Exception e)
          {
            System.err.println("uh-oh");
          }

        // Worked example for isLogEnabledForCode: expected output is "1 1 1", then "0 2 0", then
        // "2 1".
        dbgTrace.setFacility(Trace.CLEAR_ALL_FACILITIES);
        dbgTrace.setFacility(2);
        dbgTrace.setLevel(Trace.VERBOSE);

        System.err.println(dbgTrace.isLogEnabledForCode(105,1) + " " +
                           dbgTrace.isLogEnabledForCode(106,1) + " " +
                dbgTrace.isLogEnabledForCode(107,1));
        System.err.println(dbgTrace.isLogEnabledForCode(105,2) + " " +
                           dbgTrace.isLogEnabledForCode(106,2) + " " +
                dbgTrace.isLogEnabledForCode(107,2));

        System.err.println(dbgTrace.isLogEnabledForCode(108,2) + " " +
                           dbgTrace.isLogEnabledForCode(107,3));
    }

    public void noValidKey(String wmProduct) {
        this.noValidKey(wmProduct, false);
    }

    public void noValidKey(String wmProduct, boolean fatal) {
        this.log(Trace.CRITICAL,
                 "Product Key",
                 "no valid key was found for "+ wmProduct);
        this.log(Trace.CRITICAL,
                 "Product Key",
                 "please contact Acme Integration to obtain a current key");
        // Exits the whole process with status 1 after both lines are written.
        if (fatal)
            System.exit(1);
    }

    protected String num() {

       String ns = Integer.toString(getMsgNum());
       // 42 gives "42) " followed by three spaces, so numbers of up to five digits line up.
       int l = (ns.length() < numWidth ? numWidth - ns.length() : 0);
       return ns+") "+space.substring(0, l);
    }

    /**
     * Longer text is cut to width - 3 characters plus "...": width 10 turns "abcdefghijkl" into
     * "abcdefg...". width must be at least 3 and no longer than space.
     */
    protected String pad(String msg, int width) {

       int l = msg.length();
       if (l <= width) {
            return msg+space.substring(0, width - l);
       } else {
            return msg.substring(0, width - 3) + "...";
       }
    }

    protected void print(int lvl, String msg) {

        // In the Debug2 path the line goes to Debug2 unchanged; here a line separator and the log
        // encoding are added.
        if (Debug2.isEnabled() && this.isLogToServerStream()) {
           Debug2.write(msg);
       }
       else {
           String enc = null;

           // A null encoding means the platform default charset.
           if (isLogToConsole()) {
             // use default console encoding unless otherwise specified
             enc = EncUtil.getLogEncoding();
           }
           else {
             // use default file encoding unless otherwise specified
             enc = EncUtil.getLogFileEncoding();
           }
           try {
               synchronized(this.log) {
                   if (enc == null) {
                       this.log.write((msg+sep).getBytes());
                   }
                   else {
                       this.log.write((msg+sep).getBytes(enc));
                   }
               }
           }
           catch (IOException e) {
               System.err.println(msg);
           }
        }
    }

    /**
     * Unlike print(int, String), no line separator is added.
     */
    protected void print(String msg) {
           String enc = null;

           if (isLogToConsole()) {
             enc = EncUtil.getLogEncoding();
           }
           else {
             enc = EncUtil.getLogFileEncoding();
           }
           try {
               synchronized(this.log) {
                   if (enc == null) {
                       this.log.write(msg.getBytes());
                   }
                   else {
                       this.log.write(msg.getBytes(enc));
                   }
               }
           }
           catch (IOException e) {
               System.err.println(msg);
           }
    }

    public void printStackTrace() {
        new Exception().printStackTrace();
    }

    protected String proc(String msg) {

       if (msg == null) return "";
       // NUL characters become '_'; null becomes "".
       return msg.replace((char)0, '_');
    }

    public void registerBundle(B2BListResourceBundle rb) {

            gMsgRes.registerBundle(rb);
    }

    /**
    * Method to rotate the open log files, moving each existing file
    * either into the given directory or to a new name.
    * <p>
    * Note, the <code>dest</code> parameter should be a directory (a
    * <code>File</code>) where the log file should be archived, or simply a
    * unique distinguishing string to insert into the old log file name.
    *
    */
    public void rotate(Object dest) {

        try{
            synchronized(Trace.gOpenedFiles)
            {
                // Every registered Trace is rotated, not just this one. Console streams are
                // skipped.
                Enumeration enumFiles = Trace.gOpenedFiles.elements();
                Trace tr;
                String fileName;
                while ( enumFiles.hasMoreElements()){
                    tr = (Trace)enumFiles.nextElement();
                    synchronized(tr)
                        {
                            fileName = null;
                            if(tr.getLogStream() != System.out &&
                               tr.getLogStream() != System.err) {
                                tr.getLogStream().close(); //closing stream
                                // The dest handling, given file server.log: a directory moves it
                                // there under the same name; the string old renames it to
                                // server.old.log in its own directory, or a file named server
                                // becomes server.old. A false result from renameTo is not checked,
                                // so logging then resumes appending to the original file.
                                File current = new File(tr.getLogFile());
                                fileName= current.getName();

                                // File.getName only strips the platform separator. These loops
                                // also drop a path part written with the other separator, so
                                // "logs\\server.log" on Unix still yields "server.log".
                                if (fileName.indexOf("/") > -1)  {
                                    StringTokenizer st = new StringTokenizer(current.getName(), "/");
                                    while (st.hasMoreElements()){
                                        fileName =st.nextToken();
                                    }

                                }
                                if (fileName.indexOf("\\") > -1) {
                                    StringTokenizer st = new StringTokenizer(current.getName(), "\\");
                                    while (st.hasMoreElements()){
                                        fileName =st.nextToken();
                                    }

                                }

                                if (fileName != null) {
                                    if (dest instanceof File) { // archive directory
                                        current.renameTo(new File( (File)dest, fileName));
                                    } else {
                                        String cpath = current.getCanonicalPath();
                                        int inx = cpath.lastIndexOf(File.separator);
                                        String ppath = cpath.substring(0,inx);
                                        inx = fileName.lastIndexOf(".");
                                        if (inx > 0) { // insert dest before the extension
                                            String nam = fileName.substring(0,inx);
                                            String ext = fileName.substring(inx+1);
                                            current.renameTo( new File(new File(ppath), nam +"."+dest+"."+ext));
                                        } else { // w/o extension
                                            current.renameTo( new File(new File(ppath), fileName +"."+dest));
                                        }
                                    }
                                }

                                // Now resetting the message number
                                tr.msgnum = 0;
                                // setLogFile reopens the same path in append mode, re-registers
                                // the instance and writes a date mark as the first line of the new
                                // file.
                                tr.setLogFile(tr.getLogFile()); //reopen stream
                            }
                        } //end synchronized
                } // end while


            } // end synchronized
        }
        catch(Exception e){}
    }

    public void scheduleLogRotate()
      {
        if (this.gArchiveScheduler != null) {
            return;
        }
        try {
            // Scheduled at most once per instance. The first run is at midnight (or the override),
            // then every getInterval() milliseconds.
            this.gArchiveScheduler = new Cron(2,
                                              2,
                                              "Trace File Archive Daemon");

            // declare a new job
            CronJob job = new CronJob("Trace File Archive Job",
                                new ArchiveJob(this),
                                System.currentTimeMillis() + getTimeUntilFirstRecycle(),
                                getInterval());

            // schedule the job
            this.gArchiveScheduler.scheduleTask(job);

        } catch(Exception e) {}
    }

    public void setFacBundle(String baseName) {
        this.gFacBundle = ResourceBundle.getBundle(baseName);
    }

    public void setFacility(int iFacility) {
        try {
            synchronized (this.gLogFacility) {
                BitSet tempBS = (BitSet) this.gLogFacility.clone();
                switch (iFacility)
                  {
                  // Runs to the set's current size (128 bits after initMembers), which is also the
                  // upper bound addFacility and addErrorCode accept.
                  case SET_ALL_FACILITIES:
                      for (int i = 0; i < this.gLogFacility.size(); i++)
                        {
                          this.gLogFacility.set(i);
                        }
                      break;
                  case CLEAR_ALL_FACILITIES:
                      // XOR of the bit set with its own copy gives zero in every position, so this
                      // clears all facilities while keeping the set's current size.
                      this.gLogFacility.xor(tempBS);
                      break;
                  default:
                      // Only sets bits. No single facility is ever cleared; a negative value
                      // throws and is ignored, and a large value grows the set.
                      this.gLogFacility.set(iFacility);
                      break;
                  }
            }
        }
        catch (IndexOutOfBoundsException iex) {
            return;
        }
    }

    public void setFacility (String facs) {
        try {
            String tok;
            // Commas and spaces both separate entries. Parsing stops at the first non-numeric
            // entry, keeping the facilities already set: "1, 2,x,4" enables 1 and 2 only. "999"
            // enables all.
            StringTokenizer st = new StringTokenizer (facs,", ");

            while (st.hasMoreElements()) {
                tok = (String) st.nextElement();
                this.setFacility(Integer.parseInt(tok));
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
    * Sets the severity level for this logger.
    *
    * @param lvl the severity level (Verbose6 (10) is full debug; Critical (1) is
    *            lowest)
    */
    public synchronized void setLevel(int lvl) {
        this.level = lvl;
    }

    /**
    * Sets the severity level for this logger.
    *
    * @param lvl the severity level (Verbose6 (10) is full debug; Critical (1) is
    *            lowest)
    */
    public synchronized void setLevel(String lvl) {
        // A non-numeric level leaves the current level unchanged.
        try {
            this.level = Integer.valueOf(lvl).intValue();
        } catch (NumberFormatException ne ) {
        }
    }

    /**
    * Sets the path to the current log file.
    *
    * @param  file path to the file that will be used to log messages
    */
    public void setLogFile(String file) {
        this.logFile = file;
        if (file == null) {
            this.logToFile = false;
            this.setLogStream(System.out);
            return;
        }

        // null, "none" in any case, or "-" all send output to System.out.
        if (file.equalsIgnoreCase("none") || file.equals("-")) {
            this.logToFile = false;
            this.setLogStream(System.out);
            return;
        }
        try {
            File f = new File(file);
            // a bit of an unsafe area : we should have this method return a
            // boolean that indicates success or failure
            this.gOutFileCreated = !f.exists();
            // Opened in append mode. gOutFileCreated tells callers whether this call created the
            // file.
            this.setLogStream(new FileOutputStream(file, true));
            this.logToFile = true;
            this.writeInitLine();

            // Keyed by path, so a second instance opening the same path replaces the first in
            // rotation.
            synchronized (Trace.gOpenedFiles) {
               Trace.gOpenedFiles.put(getLogFile(), this);
            }
        } catch (Exception e) {
            // Any failure leaves the logger on System.out with no file name.
            this.logFile = null;
            this.logToFile = false;
            this.setLogStream(System.out);
        }
    }

    public void setLogOutputFormat(String outputFormat) {

        try {
            synchronized(this.gLogOutputFormat) {

                if(outputFormat != null ) {
                    this.gLogOutputFormat = outputFormat;
                    synchronized(this.gMsgFmt) {
                        this.gMsgFmt.applyPattern(this.gLogOutputFormat);
                    }
                }
            }
        }
        catch(Exception e) {
            return;
        }
    }

   /**
    * Sets the output stream for logging
    *
    * @param  stream output stream
    */
    public void setLogStream(OutputStream stream) {
      try {
          // The previous file stream is closed before the switch; the console streams, and the
          // server stream of another logger, are never closed.
          if (this.log != System.out &&
              this.log != System.err &&
              (Debug.dbg == null || this == Debug.dbg ||
               this.log != Debug.dbg.log)) {
              this.log.close();
          }
          // Every call also redirects System.err to the new stream for the whole process, so stack
          // traces from the Throwable log methods end up in this log rather than on the console.
          System.setErr(new PrintStream(stream));

      } catch(Exception e) {}
        this.log = stream;
    }

   /**
    * Sets the output stream for logging to the
    * console.
    */
    public void setLogToConsole() {
        this.setLogStream(System.out);
        // The server format is applied only when System.out is also the server stream.
        if (this.isLogToServerStream()) {
            synchronized(this.gMsgFmt) {
                this.gMsgFmt.applyPattern(Debug2.getLogOutputFormat());
            }
        }
    }

   /**
    * Sets the output stream for logging to the
    * server stream.
    */
    public void setLogToServerStream() {
        this.setLogStream(Debug.dbg.log);
        synchronized(this.gMsgFmt) {
            this.gMsgFmt.applyPattern(Debug2.getLogOutputFormat());
        }
    }

    protected void setOutFileCreated(boolean val) {
        this.gOutFileCreated = val;
    }

    public void setProductComponent(String pcomp) {
        this.gProdComponent = pcomp;
    }

    public void setProductGroup(String pgroup) {
        this.gProdGroup = pgroup;
    }

    public void setSettings(Values in) {

        StringBuffer prop;
        try { prop = new StringBuffer(); } catch(Exception e) { return; }
        String component = in.getString("component");
        boolean isServer = true;

        if (component != null)
            isServer = component.equalsIgnoreCase("SERVER");

        String facs[] = (String[]) in.get("facilityList"); // may over-ride setLogSettings
        if(facs != null) {
            this.setFacility(CLEAR_ALL_FACILITIES);
            for ( int i = 0; i < facs.length; i++) {
                 try {
                    if (prop.length() == 0) {
                        prop.append(facs[i]);
                    }
                    else {
                        prop.append(", "+facs[i]);
                    }
                    // Each entry is appended to the saved list before it is parsed, so a
                    // non-numeric entry is still written to watt.debug2.facList.
                    int facility = Integer.parseInt(facs[i]);
                    this.setFacility(facility);
                }
                catch (Exception e) { }
            }
            // The list is saved to configuration only when the component is SERVER or not given.
            if (isServer) {
                Config.setProperty("watt.debug2.facList", prop.toString());
            }
        } else {
            // Without a facility list, a non-empty setLogSettings turns every facility off.
            String logSettings = (String) in.get("setLogSettings");
            if (logSettings != null && logSettings.length() > 0) {
                this.setFacility(CLEAR_ALL_FACILITIES);
                if (isServer)
                    Config.setProperty("watt.debug2.facList", "");
            }
        }
        String level = (String) in.get("watt.debug.level");
        if (level != null)
          { try { this.setLevel(Integer.parseInt(level)); } catch(Exception e) {} }
    }

    /**
     * @param val the gWriteMsgOnly to set
     */
    public void setWriteMsgOnly(boolean val) {
        gWriteMsgOnly = val;
    }


    /**
     * As an int overload, a call with an int argument resolves here rather than to
     * Object.wait(long). It spins the CPU until the time passes and holds or releases no monitor.
     */
    public void wait(int millis) {

       long startMillis = System.currentTimeMillis();
       long endMillis = startMillis + millis;
       while (System.currentTimeMillis() < endMillis) {

       }
    }

    public void waitForEnter() {

       try {
        // Input already buffered is discarded first, so only a new line ends the wait, and
        // whatever follows it is discarded too.
        while(System.in.available() != 0){System.in.read();}
        System.in.read();
        while(System.in.available() != 0){System.in.read();}
       }
       catch (IOException e){
               // do nothing
       }
    }

    protected void writeInitLine() {
        //this method is invoked when you do setLogFile
        this.dateMark();
    }

}
