/*
 * Turns a parsed template tree into report text. A constructor loads or parses the template into
 * rootToken, and a report call then resets the per-report state, pushes the input IData onto a
 * value stack and passes this object to rootToken.eval. Path lookup with get and getCursor, scope
 * changes with pushVal and popVal, bundle switching and append all work on that per-report state.
 * Parsed file templates can be kept in a static cache shared by every instance, keyed by file path
 * and checked against the file's modification time, with a cron job sweeping idle entries. Write
 * failures are held until evaluation ends and then thrown.
 */
package com.wm.util.template;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.ValuesEmulator;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.Cron;
import com.wm.util.CronJob;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.List;
import com.wm.util.LocalizedRuntimeException;
import com.wm.util.Table;
import com.wm.util.Trace;
import com.wm.util.Values;
import com.wm.util.coder.Codable;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.template.resources.TemplateExceptionBundle;
import com.wm.util.xform.DateTimeDT;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Coder that evaluates a parsed template against IData input and writes
 * the result to an output stream or writer.
 */
public class Reporter extends com.wm.util.coder.Coder
{
	private static final String RESOURCEDIR = "lib";
	/**
	 * Platform line separator written by newline, so output line endings follow the host running
	 * the report, not the template.
	 */
	String lsepStr = System.getProperty("line.separator");
	/**
	 * Java charset name or one of the Unicode names append encodes by hand; null makes append use
	 * EncUtil.getNetEncoding(). Most constructors fill it from their encoding argument and then
	 * from the template's dfltEncoding.
	 */
	String outputEncoding = null;

	/**
	 * Set again at the start of each report, so every date token in one report shows the same
	 * instant.
	 */
	Date date;
	String host;
	/**
	 * Input used by the no-argument report().
	 */
	IData  inputs;
	
	File templateDir;
	/**
	 * The "lib" directory beside templateDir; for example, templates in /pkg/templates give
	 * /pkg/lib, where findBundle looks for property files.
	 */
	File resourceDir;
	
	/**
	 * Chooses localized template directories, bundle files and date formatting; some constructors
	 * and findBundle default it to en_US.
	 */
	Locale locale;
	/**
	 * Needed by invoke; while null, invoke returns null.
	 */
	com.wm.lang.ns.Namespace ns;
	OutputStream os;
	/**
	 * append writes here only while os is null.
	 */
	Writer writer;
	/**
	 * May be the same tree other instances hold, when it came from the shared cache.
	 */
	TemplateToken rootToken;
	String contentType;
	/**
	 * Bundle appendBundleString reads; while null, tokens are written as given.
	 */
	private ResourceBundle reportBundle;
	/**
	 * Bundles saved by pushBundle; the last element is the most recently saved one.
	 */
	private List bundleStack = new List();
	/**
	 * Strings append collects while store is true; releaseTokens uses them as MessageFormat
	 * arguments.
	 */
	private Vector tokenStore = new Vector();
	private boolean store = false;
	/**
	 * The first write failure of the current report, thrown by reportToOutput once the report ends.
	 */
	private IOException writeError;

	static Cron cron;
	/**
	 * Static and shared by every instance; it is null until setupTemplateCache runs, and while
	 * null, getCachedTemplate and getTemplate skip caching.
	 */
	static IData cache;
	static CronJob cacheFlush;
	

	// evaluation state
	List stack;	// stack of IData values; the first is the report input
	/**
	 * One saved key per pushVal, so popVal can restore the key of the enclosing scope.
	 */
	Stack keys;
	/**
	 * Returned for "$key" by get and substituted for "#$key" as the lookup name by get and
	 * getCursor.
	 */
	String key;
	/**
	 * What getCursor returns for "$key".
	 */
	IDataCursor keyCursor;
	/**
	 * Returned as text for "$index" by get.
	 */
	int INDEX;
	/**
	 * Top of the value stack and the scope get(String) resolves against.
	 */
	IData current;
	IData currentCodable;

	/**
	 */
	public Reporter(IData input)
	{
		super();
		setHost();
		rootToken = new TemplateToken();
		// Sets up the value stack at construction, so debug and get work before any report;
		// rootToken here is a new empty token, not parsed text.
		initStack(input);	
	}

	/**
	 */
	public Reporter(String stringTemplate)
	{
		super();
		setHost();
		// Parsed with modification time 0; outputEncoding stays null, so append uses the net
		// encoding.
		rootToken = createTemplateFromString(stringTemplate,0);
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,stringTemplate,rootToken.toString());
	}


	/**
	 */
	public Reporter(String stringTemplate, Codable input)
	{
		this(stringTemplate, input, null);
	}


	/**
	 */
	public Reporter(String stringTemplate, Codable input, String encoding)
	{
		super();
		// A null result is replaced by the template's dfltEncoding once the template is parsed.
		outputEncoding = EncodingNames.getJavaName(encoding);
		setHost();
		// The cast requires the Codable to be an IData; report() later uses it as input.
		inputs = (IData)input;
		rootToken = createTemplateFromString(stringTemplate,0);
		if (outputEncoding == null)
			outputEncoding = rootToken.dfltEncoding;
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,stringTemplate,rootToken.toString());
	}


	/**
	 */
	public Reporter(String templateFile, File templateDir)  throws FileNotFoundException
	{
		// The null selects the constructor that takes a template encoding, so the file encoding is
		// detected and the output encoding comes from the template.
		this(templateFile, null, templateDir);
	}


	/**
	 */
	public Reporter(String templateFile, File templateDir, Codable input) throws FileNotFoundException
	{
		// Always looks in the template cache first.
		this(templateFile, templateDir, input, true, null);
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,templateFile,templateDir!=null?templateDir.toString():"null");
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, Codable input, String encoding) throws FileNotFoundException
	{
		super();
		outputEncoding = EncodingNames.getJavaName(encoding);
		setHost();
		this.templateDir = templateDir;
		// With no templateDir the parent is null, giving a relative "lib".
		resourceDir = new File(templateDir != null ? templateDir.getParent() : null,RESOURCEDIR);
		inputs = (IData)input;
		File tfile;
		if (templateDir != null)
			tfile = new File(templateDir, templateFile);
		else
			tfile = new File(templateFile);
		// Parses the file directly; this constructor never consults the cache.
		rootToken = null;
		if (rootToken == null)
			rootToken = createTemplateFromFile(tfile);
		if (outputEncoding == null)
			outputEncoding = rootToken.dfltEncoding;
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,templateFile,templateDir!=null?templateDir.toString():"null");
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, Codable input, boolean tryCache) throws FileNotFoundException
	{
		this(templateFile, templateDir, input, tryCache, null);
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,templateFile,rootToken.toString());
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, Codable input, boolean tryCache, String encoding) throws FileNotFoundException
	{
		super();
		outputEncoding = EncodingNames.getJavaName(encoding);
		setHost();
		this.templateDir = templateDir;
		resourceDir = new File(templateDir != null ? templateDir.getParent() : null,RESOURCEDIR);
		inputs = (IData)input;
		File tfile;
		if (templateDir != null)
			tfile = new File(templateDir, templateFile);
		else
			tfile = new File(templateFile);
		rootToken = null;
		// getCachedTemplate returns null when no cache is configured, and the file is then parsed
		// directly.
		if (tryCache)
			rootToken = getCachedTemplate(tfile);
		if (rootToken == null)
			rootToken = createTemplateFromFile(tfile);
		if (outputEncoding == null)
			outputEncoding = rootToken.dfltEncoding;
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,templateFile,rootToken.toString());
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, String encoding) throws FileNotFoundException
	{
		this(templateFile, templateDir, encoding, null, false);
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, String encoding, IData input) throws FileNotFoundException
	{
		this(templateFile, templateDir, encoding, input, null);
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, String encoding, IData input, Locale locale) throws FileNotFoundException
	{
		super();
		outputEncoding = EncodingNames.getJavaName(encoding);
		setHost();
		// A null directory becomes the working directory, which is then also the base for the
		// localized lookup and for resourceDir.
		if(templateDir == null) templateDir = new File("."); // fall back to the current directory
		this.templateDir = templateDir;
		resourceDir = new File(templateDir.getParent(),RESOURCEDIR);
		inputs = input;
		this.locale = locale;
		File tfile = null;
		// Looks in a locale subdirectory first; null when locale is null or no localized copy
		// exists.
		tfile = getLocalizedFile(templateFile, templateDir.toString());

		if( tfile == null ) {
			if (templateDir != null)
				tfile = new File(templateDir, templateFile);
			else
				tfile = new File(templateFile);
		}

		// Parses directly; this constructor never consults the cache.
		rootToken = null;
		if (rootToken == null)
			rootToken = createTemplateFromFile(tfile);
		if (outputEncoding == null)
			outputEncoding = rootToken.dfltEncoding;
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,templateFile,templateDir!=null?templateDir.toString():"null");
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, String encoding, Locale locale) throws FileNotFoundException
	{
	    this(templateFile, templateDir, encoding, locale, false);
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, String encoding, Locale locale, boolean remove) throws FileNotFoundException
	{
		super();
		outputEncoding = EncodingNames.getJavaName(encoding);
		setHost();
		this.templateDir = templateDir;
		// templateDir must be non-null, since getParent is called on it.
		resourceDir = new File(templateDir.getParent(),RESOURCEDIR);
		if (locale == null)
		  this.locale = new Locale("en", "US");
		else
		  this.locale = locale;
		// getTemplate searches locale directories and uses the cache when one is configured; with
		// remove, the cached entry is taken out and the fresh parse is not stored.
		rootToken = getTemplate(templateFile, remove);
		if (outputEncoding == null)
			outputEncoding = rootToken.dfltEncoding;
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, File templateDir, String encoding, boolean remove) throws FileNotFoundException
	{
	    this(templateFile, templateDir, encoding, null, remove);
	}


	/**
	 */
	public Reporter(String stringTemplate, String encoding)
	{
		super();
		outputEncoding = EncodingNames.getJavaName(encoding);
		setHost();
		// As with the one-argument string constructor, no template default fills a null encoding.
		rootToken = createTemplateFromString(stringTemplate,0);
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,stringTemplate,rootToken.toString());
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, String templateDir, Codable input) throws FileNotFoundException
	{
		this(templateFile, new File(templateDir), input);
	}


	/**
	 * @exception FileNotFoundException
	 */
	public Reporter(String templateFile, String tmplEncoding, File templateDir)  throws FileNotFoundException
	{
		this (templateFile, tmplEncoding, templateDir, null); 
	}


	/**
	 * @exception FileNotFoundException
	 * The output encoding is taken from the template.
	 */
	public Reporter(String templateFile, String tmplEncoding, File templateDir, Locale locale)  throws FileNotFoundException
	{
		super();
		setHost();
		// A null locale stays unset, so getTemplate skips the report-locale step and goes straight
		// to the default locale's directories.
		if (locale != null)
		    this.locale = locale;
		this.templateDir = templateDir;
		resourceDir = new File(templateDir.getParent(),RESOURCEDIR);
		// tmplEncoding only decodes the template bytes; when it is given, createTemplateFromFile
		// leaves dfltEncoding as the tokenizer set it, and that value becomes the output encoding.
		rootToken = getTemplate(templateFile, false, tmplEncoding);
		outputEncoding = rootToken.dfltEncoding;
		if(JournalLogger.isLogEnabledDebugPlus(6,1,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,1,JournalLogger.FAC_REPORTER,templateFile,rootToken.toString());
	}


	public void addRootTokenToCache(File file) 
	{
		// Locks on cache, so setupTemplateCache must have run. The entry is appended without
		// checking for an existing key, and lookups return the first entry with a matching key.
		synchronized(cache) {
			TokenCacheEntry  tce = new TokenCacheEntry(file,rootToken);
			IDataCursor idc = cache.getCursor();
			idc.last();
			idc.insertAfter(file.toString(),tce);
			idc.destroy();
		}
	}


	/**
	 * Appends a template entry to the end of the cache.
	 *
	 * @param file - key for the template
	 * @param entry - cache entry for the template
	 */
	public static void addTemplateToCache (String file, Object entry)
	{
		// Shares the cache lock with every other cache operation; cache must already exist.
		synchronized(cache) {
			IDataCursor idc = cache.getCursor();
			idc.last();
			idc.insertAfter(file, entry);
			idc.destroy();
		}
	}


	void append(String s)
	{
		if (s == null)
			return;
		// While storing, nothing reaches the output, and whitespace-only strings are dropped so
		// they take no argument position: appends "Ann", " ", "3" give {0}="Ann" and {1}="3".
		if (store) {
			// don't bother storing blank strings
			if (s.trim().length() == 0)
				return;
			tokenStore.addElement(s);
		} else {
			try {
				if (os != null) {
					if (outputEncoding != null) {
						// Java's getBytes with these charset names writes a byte order mark on
						// every call; the hand encoders write only code units, so the single mark
						// written at report start stays the only one.
						if (outputEncoding.equals("Unicode") ||
						    outputEncoding.equals("UnicodeBig"))
							os.write(toUnicode(s));
						else
							if (outputEncoding.equals("UnicodeLittle"))
								os.write(toUnicodeLittle(s));
							else
								os.write(s.getBytes(outputEncoding));
					} else {
						os.write(s.getBytes(EncUtil.getNetEncoding()));
					}
				} else {
					// Reached only when no stream is set.
					writer.write(s);
				}
			} catch(IOException e) {
				// The report goes on; reportToOutput throws the first write failure at its end.
				if (writeError == null)
					writeError = e;
			}
		}
	}


	public void appendBundleString(String token)
	{
		// A missing key, whether reported by exception or as null, falls back to the token text;
		// for example, "title" with no entry prints "title".
		if (reportBundle != null) {
			String temp;
			try {
				temp = getBundleString(token);
			} catch (MissingResourceException e) {
				temp = null;
			}
			if (temp != null)
				append(temp);
			else
				append(token);
		} else
			append(token);
	}


	void appendDate()
	{
		// format the report date with the configured date stamp format
		String dateString = DateTimeDT.convertDate(date, Config.getProperty(Trace.DEFAULT_DATE_FORMAT,"watt.server.dateStampFmt"), null, getLocale());
		append(dateString);
	}


	void appendHost()
	{
		append(host);
	}


	void appendLastMod() 
	{
	 	// String templates are built with modification time 0, so for them nothing is written.
	 	if (rootToken.lastmod > 0) {
			Date d = new Date(rootToken.lastmod);
			// format the date with the configured date stamp format
			String lastmodstring = DateTimeDT.convertDate(d, Config.getProperty(Trace.DEFAULT_DATE_FORMAT,"watt.server.dateStampFmt"), null, getLocale());
			append (lastmodstring);
		}
	}

	/**
	 * Parses a template file, detecting its encoding.
	 *
	 * @param tmplFile
	 *
	 * @return TemplateToken
	 *
	 */
	public static TemplateToken createTemplateFromFile (File tmplFile) throws FileNotFoundException
	{
		return createTemplateFromFile(tmplFile,null);
	}


	/**
	 * Parses a template file. Without an encoding, a byte order mark or
	 * UTF-8 content is detected, else the file encoding is used.
	 *
	 * @param tmplFile
	 * @param encoding
	 *
	 * @return TemplateToken
	 *
	 */
	public static TemplateToken createTemplateFromFile (File tmplFile, String encoding) throws FileNotFoundException
	{
		if(JournalLogger.isLogEnabledDebugPlus(5,7,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(5,7,JournalLogger.FAC_REPORTER,tmplFile!=null?tmplFile.toString():"null");
		TemplateToken ret = null;
		// Checked up front so a missing file raises FileNotFoundException naming the path.
		if (!tmplFile.exists()) {
			throw new FileNotFoundException(tmplFile.toString());
		}
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(tmplFile));
			byte[] b = new byte[(int)(tmplFile.length())];
			int total = b.length;
			int len;
			try {
				// A single read may return fewer bytes than asked, so the loop repeats until the
				// whole file length has been read into b.
				while (total > 0) {
					len = is.read(b,b.length - total, total);
					total -= len;
				}
			} finally {
				is.close();
			}
			// did the caller request a specific encoding?
			if (encoding != null) {
				// A caller's encoding takes precedence, and dfltEncoding keeps the tokenizer's
				// value.
				String s = new String(b, encoding);
				ret = createTemplateFromString(s, tmplFile.lastModified());
			}
			else if (b.length >= 2 && (((b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) || ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe))) {
				// A leading FE FF or FF FE is a UTF-16 byte order mark; Java's "Unicode" decoder
				// reads the byte order from it, and dfltEncoding "Unicode" makes the output UTF-16
				// too.
				String s = new String(b,"Unicode");
				ret = createTemplateFromString(s, tmplFile.lastModified());
				ret.dfltEncoding = "Unicode";
			} else if (EncUtil.isUTF8(b)) {
				// Bytes that EncUtil.isUTF8 accepts are read as UTF-8, and UTF8 becomes the
				// default output encoding.
				String s = new String(b,"UTF8");
				ret = createTemplateFromString(s, tmplFile.lastModified());
				ret.dfltEncoding = "UTF8";
			} else {
				// Otherwise the platform file encoding is used, and the template keeps the
				// tokenizer's default encoding.
				String s = new String(b,EncUtil.getFileEncoding());
				ret = createTemplateFromString(s, tmplFile.lastModified());
			}
		} catch(FileNotFoundException fe) {
			throw fe;
		} catch (IOException ie) {
		    // Other read failures become an unchecked LocalizedRuntimeException carrying the
		    // original exception text.
		    throw new LocalizedRuntimeException
			(TemplateExceptionBundle.class,
			 TemplateExceptionBundle.REPORTER_2, "", ie.toString());
		}
		return ret;
	}


	/**
	 * Parses a template from a string.
	 *
	 * @param tmplString
	 * @param modTime
	 *
	 * @return TemplateToken
	 *
	 */
	public static TemplateToken createTemplateFromString (String tmplString, long modTime)
	{
		return TemplateTokenizer.newRootToken(tmplString, modTime);
	}


	/**
	 * Needs stack and keys, which only the IData constructor or a report call creates; before then
	 * this throws NullPointerException.
	 */
	public String debug() {
		return new StringBuffer("CURRENT [").append(current).append("] INDEX [").append(INDEX).append("] DEPTH [").append(stack.size()).append("] KEY [").append(key).append("] KEYSIZE [").append(keys.size()).append("]").toString();
	}

	public Values decode(InputStream is) throws java.io.IOException 
	{
		// Decoding is not supported; the result is always null.
		return null;
	}

	public void encode(OutputStream os, Values val) throws java.io.IOException
	{
		// Coder entry point: the Values argument is the report input.
		reportToOutput(os, val);
	}

	private ResourceBundle findBundle(String bundleName) throws MissingResourceException
	{
	    	ResourceBundle rb = null;
	    	File none;
	    	// The en_US default is stored in the field, so later lookups and date formatting use
	    	// it too.
	    	if(locale == null) {
		  locale = new Locale("en", "US");
	    	}
		// For "msgs.report" with fr_FR the files tried are lib/msgs/report_fr_FR.properties, then
		// report_fr.properties, then report.properties.
		String bundleNamePath = bundleName.replace('.', File.separatorChar);
	    	File lang,full;
	 
        	// try language_country, then language, then no suffix
        	// in the resource directory.
 
	    if (rb == null) {
      	    	    // Any failure while probing these files is ignored and leads to the fallback
      	    	    // below.
      	    	    try {
            		full = new File(resourceDir, new StringBuffer(String.valueOf(bundleNamePath)).append("_").append(locale.getLanguage()).append("_").append(locale.getCountry()).append(".properties").toString());
            		rb = loadBundle(full);
            		if(rb == null) {
              			lang = new File(resourceDir, new StringBuffer(String.valueOf(bundleNamePath)).append("_").append(locale.getLanguage()).append(".properties").toString());
              			rb = loadBundle(lang);
            		}

            		if(rb == null) {
                    		none = new File(resourceDir, new StringBuffer(String.valueOf(bundleNamePath)).append(".properties").toString());
                    		rb = loadBundle(none);
            		}
        	    } catch(Exception e){
        	    }
            }
            
	    // getBundle(String) uses the JVM default locale, not this.locale, and throws
	    // MissingResourceException when nothing matches; setBundle catches that.
	    if( rb == null )
		// fall back to the standard getBundle
		rb = java.util.ResourceBundle.getBundle(bundleName);

	    return rb;

	}

	/**
	 * Removes cache entries not used within the given period (milliseconds).
	 */
	public static void flushTemplateCache(long period)
	{
		// With no cache there is nothing to sweep.
		if(cache == null) return;
		synchronized(cache) {
			long now = System.currentTimeMillis();
			IDataCursor idc = cache.getCursor();
			while(idc.next()) {
				// Every cache value must be a TokenCacheEntry for this cast.
				TokenCacheEntry tke = (TokenCacheEntry) idc.getValue();
				// Entries idle longer than period are deleted: now 100000, lastUse 40000 and
				// period 50000 give 60000 > 50000, so the entry goes.
				if(now - tke.lastUse > period) {
					idc.delete();
				}
			}
			idc.destroy();
		}
	}


	Object get(String name) 
	{
		// Resolves against the top of the value stack.
		return get(name, current);
	}


	/**
	 * Resolves a '/'-separated path, i.e. "Level1/Level2/myKey", against an IData.
	 * A leading '/' starts at the bottom of the value stack and ".." steps up it.
	 */
	Object get(String name, IData nextVal) 
	{
		// An empty name or a null scope gives null.
		if((name == null) || (name.length() == 0) || (nextVal == null)) return null;
		
		// A leading slash starts at the bottom of the stack, the report input; StringTokenizer
		// yields no empty segment for it.
		if (name.charAt(0) == '/')	// if top
			nextVal = peekVal(0); 
								 
		StringTokenizer st = new StringTokenizer(name,"/");
		String t;
		Object next = null;
		int index;
		int sibling;
		// ".." counts down from the top of the stack whatever the starting scope, so with three
		// pushed values the first ".." reads element 1 and the second reads element 0.
		int stackPos = stack.size() - 1;
		
		while (st.hasMoreTokens()) {
			index = -1;
			sibling = -1;

			t = st.nextToken();
			String keyName = t;

			int iPos;

			if (t.equals("..")) {
				stackPos--;		// step up the value stack
				nextVal = peekVal(stackPos);
				if (nextVal == null) {
					return null;
				}
				continue;
			}

			// name(n) selects the n-th sibling with that key
			if ((iPos = t.indexOf('(')) > 0) {
				// The "(" must come after at least one character; the number is a zero-based
				// occurrence, and a non-numeric one becomes 0, which is then handled as a plain
				// first-match lookup.
				int iePos = t.indexOf(')',iPos);
				try {
					sibling = Integer.parseInt(t.substring(iPos+1,iePos));
				} catch(NumberFormatException e) {
					sibling = 0;
				}
				keyName = t.substring(0,iPos);
			}

			// name[n] selects the n-th element of an array, vector or table
			if ((iPos = t.indexOf('[')) > 0) {
				// An empty or non-numeric index becomes 0; in "a(1)[2]" the name comes from the
				// "(" part and 2 is applied after the sibling lookup.
				int iePos = t.indexOf(']',iPos);
				try {
					index = Integer.parseInt(t.substring(iPos+1,iePos));
				} catch(NumberFormatException e) {
					index = 0;
				}
				if (sibling == -1)	// if not a sibling
					keyName = t.substring(0,iPos);
			}
			
			// "$key" and "$index" end the walk at once, ignoring any later segments.
			if (keyName.equals("$key")) {
				return key;
			}

			if (keyName.equals("$index")) {
				return Integer.toString(INDEX);
			}

			// "#$key" looks up the key held in key: with key "city", it reads the "city" entry.
			if ((key != null) && (keyName.equals("#$key")))
				keyName = key;
			
			if (sibling > 0) {
				IData id = null;
				if (nextVal instanceof IData) {
					id = nextVal;
				} else
				if (nextVal instanceof IDataCodable) {
					id = ((IDataCodable)nextVal).getIData();
				} else 
				if (nextVal instanceof IDataPortable) {
					id = ((IDataPortable)nextVal).getAsData();
				}

				if (id != null ) {
				IDataCursor idhc  = id.getCursor();
				// The cursor advances to the key sibling+1 times, so "item(2)" lands on the third
				// "item"; with fewer matches the result is null.
				for(int i = 0; i <= sibling; i++) {
					if(idhc.next(keyName))
							next = idhc.getValue();
					else next = null;
				}
				idhc.destroy();
				} else {
				next = ValuesEmulator.get(nextVal, keyName);
				}
			} else {
				next = ValuesEmulator.get(nextVal, keyName);
			}
			
			// A missing key ends the walk with null.
			if (next == null) {		
				return null;
			}
			

			// An out-of-range or failed index is only logged, and next stays the whole container.
			if (index > -1) {
				try {
					if (next instanceof Object[]) {
					next = ((Object[])next)[index];
					} else
					if (next instanceof java.util.Vector) {
						next = ((java.util.Vector)next).elementAt(index);
					} else
					if (next instanceof Table) {
						next = ((Table)next).getRow(index);
					}
				} catch (Exception e) {
					if (JournalLogger.isLogEnabledDebugPlus(5,10,JournalLogger.FAC_REPORTER))
						JournalLogger.logDebugPlus(5,10,JournalLogger.FAC_REPORTER,(new Integer(index)).toString(),t);
				}
			}
			
			// Tables are left unconverted, so a later [n] can still select their rows.
			if (!(next instanceof Table)) {
	    		if( next instanceof IDataCodable ){
	       			next = ((IDataCodable)next).getIData();
	    		} else 
	    		if( !(next instanceof IData)
					&&	next instanceof ValuesCodable ){
						next = ((ValuesCodable)next).getValues();
				} else
	    		if( next instanceof IDataPortable ){
	       			next = ((IDataPortable)next).getAsData();
	    		}
			}
			// An IData continues the walk; any other value is returned at once without reading
			// later segments, so "a/b/c" with b a String returns that String.
			if (next instanceof IData) {
				nextVal = (IData)next;
			} else {
				return next;
			}

		}
		return next;
	}


	public String getBundleString(String token)
	{
		// reportBundle must be set; an absent key throws MissingResourceException.
		return reportBundle.getString(token);
	}


	static	TemplateToken getCachedTemplate(File file) throws FileNotFoundException
	{
		// Lookup that leaves the entry in the cache.
		return getCachedTemplate(file, false);
	}



	
	private static synchronized TemplateToken getCachedTemplate(File file, boolean remove) throws FileNotFoundException
	{
		return getCachedTemplate( file, remove, null);
	}
		
	/**
	 * Synchronized on the class, with the cache lock also taken inside the helpers it calls.
	 */
	private static synchronized TemplateToken getCachedTemplate(File file, boolean remove, String encoding) throws FileNotFoundException
	{
		if(JournalLogger.isLogEnabledDebugPlus(5,3,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(5,3,JournalLogger.FAC_REPORTER,file.toString());
		if(cache == null) return null;
		TokenCacheEntry entry;
		{
		    // The entry is reparsed when it is missing, the file's modification time changed, or
		    // the requested and cached encodings differ; null against non-null counts as different
		    // and case is ignored, so a cached null encoding with a request for "UTF8" reparses.
		    entry = (TokenCacheEntry)getTemplateFromCache(file.toString(),remove);
		    // if the encoding for the cached template is different than a request
		    // for a template with a specific encoding .. don't use the cache and
		    // reparse as requested
		    if (entry == null || 
			    entry.fileMod != file.lastModified() ||
			    (encoding == null && entry.encoding != null) ||
			    (encoding != null && entry.encoding == null) ||
			    (encoding != null && entry.encoding != null && !(encoding.equalsIgnoreCase(entry.encoding)))) {
			if(!file.exists()) {
				// A vanished file has its entry dropped before the exception.
				getTemplateFromCache(file.toString(),true);
				throw new FileNotFoundException(file.toString());
			} else {
			    try {
				    TemplateToken root = createTemplateFromFile(file,encoding);
				    entry = new TokenCacheEntry(file,root,encoding);
				    // With remove set, the fresh parse is returned but not stored.
				    if(!remove) addTemplateToCache(file.toString(), entry);
			    } catch (IOException e) {
				// Any IOException from the parse, FileNotFoundException included, gives null.
				return null;
			    }
			}
		    } else {
			// A hit refreshes lastUse, the time flushTemplateCache measures idleness against.
			entry.fileMod = file.lastModified();
			entry.lastUse = System.currentTimeMillis();
		    }
		}
		return entry.root;
	}
	

	/**
	 * Return the content type set for this report.
	 * @return String representing the content type.
	 */
	public String getContentType()
	{
		return contentType;
	}


	public IData getCurrent()
	{
		return current;
	}


	IDataCursor getCursor(String name, IData nextVal)
	{
		// Follows the same path syntax as get but returns a cursor placed on the last matched key,
		// so the caller can read or replace that value in its parent; null when the path cannot be
		// followed.
		if((name == null) || (name.length() == 0) || (nextVal == null)) return null;
 
 		if (name.charAt(0) == '/')      // if top
			 nextVal = peekVal(0);
 
		StringTokenizer st = new StringTokenizer(name,"/");
		String t;
		Object next = null;
		IDataCursor idhc = null;
		int index;
		int sibling;
		int stackPos = stack.size() - 1;

		while (st.hasMoreTokens()) {
			index = -1;
			sibling = -1;
			t = st.nextToken();
			String keyName = t;

			int iPos;
			if (t.equals("..")) {
				stackPos--;		// step up the value stack
				nextVal = peekVal(stackPos);
				if (nextVal == null)
					return null;
				continue;
			}

			if ((iPos = t.indexOf('(')) > 0) {
				int iePos = t.indexOf(')',iPos);
				try {
					sibling = Integer.parseInt(t.substring(iPos+1,iePos));
				} catch(NumberFormatException e) {
					sibling = 0;
				}
				keyName = t.substring(0,iPos);
			}

			if ((iPos = t.indexOf('[')) > 0) {
				int iePos = t.indexOf(']',iPos);
				try {
					index = Integer.parseInt(t.substring(iPos+1,iePos));
				} catch(NumberFormatException e) {
					index = 0;
				}
				if (sibling == -1)	// if not a sibling
					keyName = t.substring(0,iPos);
			}

			if (keyName.equals("$key")) {
				return keyCursor;
			}

			if ((key != null) && (keyName.equals("#$key")))
				keyName = key;

			IData id = null;
			if( nextVal instanceof IData ) {
					id = nextVal;
			} else
			if (nextVal instanceof IDataCodable) {
				id =  ((IDataCodable)nextVal).getIData();
			} else
			if (nextVal instanceof com.wm.data.IDataPortable){
				id =  ((IDataPortable)nextVal).getAsData();
			}

			if (id == null) {
				next = ValuesEmulator.get(nextVal, keyName);
			} else {
				idhc  = id.getCursor();
				// first then sibling further next calls, so "item(2)" lands on the third "item",
				// as in get.
				idhc.first(keyName);
				next = idhc.getValue();
				if (sibling > 0) {
					for(int i = 0; i < sibling; i++) {
						if(idhc.next(keyName))
							next = idhc.getValue();
						else next = null;
					}
				}
			}
 
			if (next == null)
				return null;

			if (index > -1) {
				try {
					// No cursor points at an array element, vector element or table row, so a path
					// ending in [n] on a non-IData element returns null, while an IData element
					// continues the walk.
					idhc = null;
					if (next instanceof Object[]) {
						next = ((Object[])next)[index];
					} else
					if (next instanceof java.util.Vector) {
						next = ((java.util.Vector)next).elementAt(index);
					} else
					if (next instanceof Table) {
						next = (Object)((Table)next).getRow(index);
					}
				} catch (Exception e) {
					if (JournalLogger.isLogEnabledDebugPlus(5,10,JournalLogger.FAC_REPORTER))
						JournalLogger.logDebugPlus(5,10,JournalLogger.FAC_REPORTER,(new Integer(index)).toString(),t);
				}
			}
 
			if (!(next instanceof Table)) {
				if( next instanceof IDataCodable ){
						next = ((IDataCodable)next).getIData();
				} else
				if( !(next instanceof IData)
					&&  next instanceof ValuesCodable ){
						next = ((ValuesCodable)next).getValues();
				} else
				if( next instanceof IDataPortable ){
						next = ((IDataPortable)next).getAsData();
				}
			}
 
			// A non-IData value before the last segment gives null; at the last segment the cursor
			// on its key is returned.
			if (!(next instanceof IData)) {
				if (st.hasMoreTokens())
					 return null;
				return idhc;
			} else {
				nextVal = (IData)next;
			}
		}
		return idhc;
	}

	public Locale getLocale() {
		return locale;
	}

	File getLocalizedFile( String child, String parent ) {

	    // For parent "tmpl", child "a.html" and locale fr_CA, tmpl/fr_CA/a.html is tried, and
	    // tmpl/fr/a.html only if the fr_CA directory does not exist; null when neither gives an
	    // existing file.
	    File tmpFile = new File(parent, child);
	    String filename =  tmpFile.getName();
	    String dir = tmpFile.getParent();
	    File file = null;

	    if( locale != null ) {
		File locale_dir;
		if( dir != null )
		    locale_dir = new File(dir + File.separator + locale.toString());
		else
		    locale_dir = new File(locale.toString());
		if(!locale_dir.exists()) {
		    if( dir != null )
			locale_dir = new File(dir + File.separator + locale.getLanguage());
		    else
			locale_dir = new File(locale.getLanguage().toString());
		}
		if( locale_dir.exists() ) {
		    file = new File(locale_dir, filename);
		    if(!file.exists())
			file =  null;
		}
	    }
	    return file;
	}	

	/*
	* Get template depending on locale
	* 1. Try the directory of the report's locale
	* 2. if not available and the locale is not English, try the default locale's directory
	* 3. if not available use the template directory itself
	*/
	TemplateToken getTemplate(String url, boolean remove) throws FileNotFoundException
	{
		return getTemplate(url, remove, null);
	}


	/**
	 * With report locale de_DE and JVM default en_US, the order is templateDir/de_DE/x, de/x,
	 * en_US/x, en/x, then templateDir/x.
	 */
	TemplateToken getTemplate(String url, boolean remove, String encoding) throws FileNotFoundException
	{
		File file;

		if(JournalLogger.isLogEnabledDebugPlus(6,6,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,6,JournalLogger.FAC_REPORTER, url);

		file = null;

		if( locale != null ) {
			File locale_dir = new File(templateDir + File.separator  + locale.toString());
			// The language-only directory is tried only when the full-locale directory is missing,
			// not when it lacks the file.
			if(!locale_dir.exists())
				locale_dir = new File(templateDir + File.separator  + locale.getLanguage());
			if( locale_dir.exists() ) {
			    file = new File(locale_dir, url);
			    if(!file.exists())
				file =  null;
		
			}
		
		}

		// English report locales skip the default-locale step and go straight to the template
		// directory.
		if( (file == null) && ((locale == null) || (!locale.getLanguage().equalsIgnoreCase("en"))) ) {
			File locale_dir = new File(templateDir, Locale.getDefault().toString());
			file = new File(locale_dir, url);
	    		if(!file.exists())
				{
				locale_dir = new File(templateDir, Locale.getDefault().getLanguage());
				file = new File(locale_dir, url);
				if(!file.exists())
					file = null;
				}     
		}
    
		if( file == null ) {
			// None of the localized files exist, use the default location
			if (templateDir == null)
				file = new File(url);
			else 
				file = new File(templateDir, url);
		}

		// A missing file is reported before any cache lookup.
		if(!file.exists()) {
	  		    	throw new FileNotFoundException(file.toString());
		}
		// The cache path reparses when the file changed since it was cached.
		if(cache != null)
			return getCachedTemplate(file, remove, encoding);
		return createTemplateFromFile(file,encoding);
	}


    /**
     * Looks up a template entry in the cache, optionally removing it.
     *
     * @param file - name of the file you are looking for
     * @param remove - boolean indicating whether the template should be removed from the cache.
     */
    private static Object getTemplateFromCache(String file, boolean remove)
    {
	// Returns the first entry with the key, removing it if asked; cache must be non-null.
	Object ret = null;
	synchronized(cache)
	{
	    IDataCursor idc = cache.getCursor();
	    if(idc.first(file))
	    {
		ret = idc.getValue();
		if (remove) {
		    idc.delete();
		}
	    }
	    idc.destroy();
	}
	return ret;
    }

	/**
	 * Resets the evaluation state and pushes the input.
	 *
	 * @param input
	 */
	private void initStack(IData input)
	{
		// The same reset a report call does, run at construction so the stack exists before any
		// report.
		date = new Date();
		stack = new List();
		keys = new Stack();
		if(JournalLogger.isLogEnabledDebugPlus(6,8,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,8,JournalLogger.FAC_REPORTER,input!=null?input.toString():"null");
		pushVal(input);
	}


	public IData invoke (com.wm.lang.ns.NSName service, IData input) throws java.lang.Exception
	{	
		// Without a namespace, nothing is called.
		if (ns == null)
			return null;
		com.wm.lang.ns.NSNode svc = ns.getNode(service);
		// Only nodes of service type are invoked; a missing node or one of another type raises
		// LocalizedException REPORTER_1.
		if ((svc != null) && svc.getNodeTypeObj().equals(com.wm.lang.ns.NSService.TYPE)) {
			if(JournalLogger.isLogEnabledDebugPlus(6,4,JournalLogger.FAC_REPORTER))
			  JournalLogger.logDebugPlus(6,4,JournalLogger.FAC_REPORTER,svc.toString(),input!=null?input.toString():"null");
			IData ret = ns.invoke((com.wm.lang.ns.NSService)svc, Values.use(input));
			if(JournalLogger.isLogEnabledDebugPlus(6,5,JournalLogger.FAC_REPORTER))
			  JournalLogger.logDebugPlus(6,5,JournalLogger.FAC_REPORTER,ret.toString());
			return ret;
		}
		throw new com.wm.util.LocalizedException(TemplateExceptionBundle.class,
							 TemplateExceptionBundle.REPORTER_1, "", service.toString());
	}

	private ResourceBundle loadBundle( File f ) {
	    // Null for a missing or unreadable file; the stream is closed even when parsing fails.
	    ResourceBundle rb = null;
	    if( f.exists() ) {
		try {
		    FileInputStream fis = new FileInputStream(f);
		    try {
			rb = new PropertyResourceBundle(fis);
		    } finally {
			fis.close();
		    }
		}
		catch (IOException e) {}
	    }
	    return rb;
	}

	public static void mergeOutput(IDataCursor id, String key, Object value) {
		// Replaces the first value under key, or appends a new entry at the end; for example,
		// merging "count" into a cursor without it adds "count" last.
		if (id.first(key)) {
			id.setValue(value);
		} else {
			id.last();
			id.insertAfter(key, value);
		}

	}


	void newline()
	{
		append(lsepStr);
	}


	IData peekVal(int index)
	{
		// Index 0 is the bottom, the report input; an out-of-range index gives null.
		int len = stack.size();
		if ((index >= len) || (index < 0))
			return null;
		return (IData)stack.elementAt(index);
	}


	void popBundle()
	{
		// Restores the most recently saved bundle; with none saved, the current bundle stays.
		int len = bundleStack.size();
		if (len > 0)
		{
			reportBundle = (ResourceBundle) bundleStack.lastElement();
			bundleStack.removeElementAt(len - 1);
		}
	}


	public IData popVal()
	{
		// Must undo a pushVal made above the report input: popping the input itself leaves no
		// element to become current. The key saved by the matching pushVal is restored, so a key
		// set in the nested scope is dropped.
		int len = stack.size();
		stack.removeElementAt(len -1);
		current = (IData)stack.lastElement();
		key = (String)keys.pop();
		return current;
	}


	void pushBundle()
	{
		// Nothing is saved when no bundle is set, so the matching popBundle restores an earlier
		// saved bundle, or leaves the current one if none is saved.
		if (reportBundle != null)
			bundleStack.addElement(reportBundle);
	}


	public void pushVal (IData o)
	{
		// The key saved is the one active before the push; key itself is not changed here.
		stack.addElement(o); 
		current = o;
		keys.push(key);
	}


	public void releaseTokens(String message)
	{
		// Stored tokens fill the message's placeholders in order: "Ann" and "3" with "{0} has {1}
		// items" give "Ann has 3 items". store is turned off before append, so the text reaches
		// the output.
		Object tokens[] = new Object[tokenStore.size()];
		tokenStore.copyInto(tokens);
		String local = MessageFormat.format(message, tokens);
		store = false;
		append(local);
		tokenStore = new Vector();
	}


	public byte[] report() 
	{
		// Uses the input given at construction; the result is null if a write fails.
		return reportIData(inputs);
	}


	/**
	 * Method report
	 *
	 *
	 * @return byte[]
	 *
	 */ 
	public byte[] report (Codable input) 
	{
		if(JournalLogger.isLogEnabledDebugPlus(6,8,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,8,JournalLogger.FAC_REPORTER,input!=null?input.toString():"null");
		ByteOutputBuffer bob = new ByteOutputBuffer();
		try {
			// Any IOException, including a held write failure, makes the result null instead of an
			// exception.
			reportToOutput(bob, (IData)input);
		} catch (IOException ioe) {
			return null;
		}
		return bob.toByteArray();
	}


	public byte[] reportIData(IData input)
	{
		if(JournalLogger.isLogEnabledDebugPlus(6,8,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,8,JournalLogger.FAC_REPORTER,input!=null?input.toString():"null");
		ByteOutputBuffer bob = new ByteOutputBuffer();
		try {
			reportToOutput(bob, input);
		} catch (IOException ioe) {
			return null;
		}
		return bob.toByteArray();
	}


	synchronized void reportNoReset() 
	{
	    // The instance lock keeps one report at a time per Reporter; the rootToken lock matters
	    // because cached trees are shared, so evaluations of one shared tree run one at a time.
	    synchronized(rootToken) {
		    rootToken.eval(this, outputEncoding);
	    }
	}



	public void reportToFile(Codable input, File target) throws IOException
	{
		if(JournalLogger.isLogEnabledDebugPlus(6,9,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,9,JournalLogger.FAC_REPORTER,input!=null?input.toString():"null",target!=null?target.toString():"null" );
		// Creates or truncates the target; it is closed in the finally even when the report
		// throws, though flush is then skipped.
		FileOutputStream fo = new FileOutputStream(target);
		try {
			reportToOutput(fo, (IData)input);
			fo.flush();
		} finally {
			fo.close();
		}
	}


	public void reportToFile(File target, IData input) throws IOException
	{ 
		if(JournalLogger.isLogEnabledDebugPlus(6,9,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,9,JournalLogger.FAC_REPORTER,input!=null?input.toString():"null",target!=null?target.toString():"null" );
		FileOutputStream fo = new FileOutputStream(target);
		try {
			reportToOutput(fo, input);
			fo.flush();
		} finally {
			fo.close();
		}
	}




	/**
	 * Writes the report for the given input to the stream, preceded by a
	 * byte order mark for the Unicode encodings.
	 *
	 * @param input
	 * @param os    the stream to write the output to
	 * @exception IOException
	 */
	public void reportToOutput(Codable input, OutputStream os) throws IOException
	{
		this.os = os;
		// Cleared so a failure from an earlier report is not thrown again.
		writeError = null;
		// The mark passes through append: toUnicode gives FE FF and toUnicodeLittle FF FE, and
		// because "Unicode" also goes through toUnicode, it is written big-endian.
		if ((outputEncoding != null) &&
		    (outputEncoding.equals("Unicode") ||
		     outputEncoding.equals("UnicodeBig") ||
		     outputEncoding.equals("UnicodeLittle")))
			append("\ufeff");
		// Each report starts with a new date, an empty value stack and an empty key stack.
		date = new Date();
		stack = new List();
		keys = new Stack();
		if(JournalLogger.isLogEnabledDebugPlus(6,8,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,8,JournalLogger.FAC_REPORTER,input!=null?input.toString():"null");
		pushVal((IData)input);
		reportNoReset();
		// Evaluation runs to the end even after a failed write; the first failure is thrown only
		// then.
		if (writeError != null)
			throw writeError;
	}

	public void reportToOutput(OutputStream os, IData input) throws IOException
	{
		this.os = os;
		writeError = null;
		// append the byte order mark if the encoding for this report is one
		// of the Unicode encodings... otherwise we won't be able to
		// tell if the resulting file is big-endian or not.
		if ((outputEncoding != null) &&
		    (outputEncoding.equals("Unicode") ||
		     outputEncoding.equals("UnicodeBig") ||
			outputEncoding.equals("UnicodeLittle"))) {
			append("\ufeff");
		}
		date = new Date();
		stack = new List();
		keys = new Stack();
		if(JournalLogger.isLogEnabledDebugPlus(6,8,JournalLogger.FAC_REPORTER))
		  JournalLogger.logDebugPlus(6,8,JournalLogger.FAC_REPORTER,input!=null?input.toString():"null");
		// The input becomes the bottom of the value stack and the current scope.
		pushVal(input);
		reportNoReset();
		if (writeError != null)
			throw writeError;
	}


	public void setBundle(String bundleName)
	{
		try {
			// A failed lookup leaves the previous bundle in place.
			reportBundle = findBundle(bundleName);
		} catch (MissingResourceException e) {
		}
	}


	/**
	 * Sets the content type for this report.
	 */
	public void setContentType(String cType)
	{
		contentType = cType; 
	}


	void setHost()
	{
		try {
			// Any failure, including errors, falls back to "localhost".
			host = Config.getLocalHost().getHostName();
		} catch (Throwable e) {
			host = "localhost";
		}
	}


	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}


	public void setNamespace(com.wm.lang.ns.Namespace ns)
	{
		this.ns = ns;
	}


	public void setWriter(Writer writer)
	{
		// append uses the writer only while no stream is set, and every reportToOutput call sets
		// one.
		this.writer = writer;
	}


	public static void setupTemplateCache(Cron theCron, int cacheSize, int period)
	{
			// A second call replaces the shared cache and schedules another sweeper job.
			cron = theCron;
			cache = IDataFactory.create(cacheSize);
			// The job's last argument is (period / 4) * 1000: period 600 gives 150000, and periods
			// below 4 give 0.
			cacheFlush = new CronJob("Template Cache Sweeper", new ReportFlush(period),0,(period / 4) * 1000);
			cron.scheduleTask(cacheFlush);
			if(JournalLogger.isLogEnabledDebugPlus(5,2,JournalLogger.FAC_REPORTER))
			  JournalLogger.logDebugPlus(5,2,JournalLogger.FAC_REPORTER,(new Integer(cacheSize)).toString(),(new Integer(period)).toString() );
	}


	public void storeTokens()
	{
		// From now until releaseTokens, append collects non-blank strings instead of writing them.
		store = true;
	}


	// encode as UTF-16 big-endian, without a byte order mark
	byte[] toUnicode(String s)
	{
		int len = s.length();
		// Two bytes per char, high byte first: "A" (0x0041) gives 00 41. A surrogate pair is
		// written as its two code units.
		byte[] ret = new byte[len << 1];
		char c;
		int i1;
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			i1 = i << 1;
			ret[i1] = (byte)((c >> 8) & 0xff);
			ret[i1+1] = (byte)(c & 0xff);
		}	
		return ret;
	}	

	// encode as UTF-16 little-endian, without a byte order mark
	byte[] toUnicodeLittle(String s)
	{
		int len = s.length();
		// Low byte first: "A" (0x0041) gives 41 00.
		byte[] ret = new byte[len << 1];
		char c;
		int i1;
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			i1 = i << 1;
			ret[i1] = (byte)(c & 0xff);
			ret[i1+1] = (byte)((c >> 8) & 0xff);
		}	
		return ret;
	}	


}
