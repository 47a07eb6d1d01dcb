package com.wm.app.log.impl.basic;

import com.wm.app.log.JournalLogData;
import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A single journal entry. It renders a localized message prefixed by a timestamp and an id such as
 * "[P.0012.0003E]", and it converts to and from IData.
 */
public class BasicLogEntry extends JournalLogEntry
{
	public static final String TIME =				"logTime";
	public static final String BUNDLENAME = 		"logBundle";
	public static final String PRODID = 			"logProdId";
	public static final String MAJOR =				"logMajor";
	public static final String MINOR = 				"logMinor";
	public static final String LEVEL = 				"logLevel";
	public static final String DFLTMSG = 			"logDfltMsg";
	public static final String PARMCOUNT = 			"logParmcnt";
	public static final String PARM = 				"logParm";

	public static final String DFLTDATEFORMAT = "yyyy-MM-dd HH:mm:ss z";
	private static SimpleDateFormat _defaultDf = new SimpleDateFormat(DFLTDATEFORMAT);

	/**
	 * Indexed by levels 0 to 4. Every level above 4 shares "V" followed by (level - 4), so level 6
	 * gives "V2".
	 */
	private static final String[] LEVELSUFFIX = 
	{
		"C",
		"E",
		"W",
		"I",
		"D",
		"V"
	};

	private String _systemId;
	/**
	 * Stamped at construction. setFromData overwrites it when the document holds a time.
	 */
	private Long _time = new Long(System.currentTimeMillis());
	private String _bundle;
	private String _productId;
	private Integer _major;
	private Integer _minor;
	private Integer _level;
	private String _dfltTxt;
	private Object[] _parms;
	
	private boolean _lookupByMajor; // Look up message by logMinor with or without logMajor in the message key

	/**
	 * Construct an empty BasicLogEntry.
	 * <p>
	 * Calls BasicLogEntry(bundle, productId, major, minor, level, dfltMsg, parms) with null for all objects and 0 for all scalars.
	 */
	public BasicLogEntry()
	{
		this(null, null, 0, 0, 0, null, null);
	}

	/**
	 * The message lookup is performed by matching <code>major</code> and <code>minor</code> arguments 
	 * to the logged message key: "{major}.{minor}".
	 */
	public BasicLogEntry(String bundleName, String productId, int major, int minor, int level, String dfltMsg, Object[] parms)
	{
		this(bundleName, productId, major, minor, level, dfltMsg, parms, true);
	}
	/**
	 * If <code>lookupByMajor</code> is false, the message key is "{minor}" only.
	 */
	public BasicLogEntry(String bundleName, String productId, int major, int minor, int level, String dfltMsg, Object[] parms, boolean lookupByMajor)
	{
		_bundle = bundleName;
		_productId = productId;
		_major = new Integer(major);
		_minor = new Integer(minor);
		_level = new Integer(level);
		_dfltTxt = dfltMsg;
		// cloneArray reads _level, so _level must be assigned before this call.
		_parms = cloneArray(parms);	
		_lookupByMajor = lookupByMajor;
	}
	/**
	 * Return the SystemId of this journal entry or null if no ID was defined.
	 */
	public String getSystemId()
	{
		return _systemId;
	}
	/**
	 * Get the name of the ResourceBundle that is this log entry's base message catalog.
	 */
	 public String getBundleBase()
	 {
		 return _bundle;
	 }
	/**
	 * Get the Product ID of this log entry.
	 */
	 public String getProductId()
	 {
		 return _productId;
	 }
	/**
	 * Get the Major Id for this log entry.
	 */
	 public int getMajor()
	 {
		return _major.intValue();
	 }
	/**
	 * Get the Minor Id for this log entry.
	 */
	 public int getMinor()
	 {
		return _minor.intValue();
	 }
	/**
	 * Get the Level for this log entry.
	 */
	 public int getLevel()
	 {
		return _level.intValue();
	 }
	/**
	 * Return the default message. This string will be returned if no message was found in the associated <code>ResourceBundle</code>.
	 * <br>
	 * <br>This string will only include the values referenced by a 'parameter identifier', {<tt><i>n</i></tt>}, where 
	 * <tt><i>n</i><tt> is an integer greater than <tt>-1</tt>.
	 * <br>See {@link java.text.MessageFormat} for more details.
	 */
	 public String getDefaultText()
	 {
		 return _dfltTxt;
	 }
	/**
	 * Return the parameters logged with the log entry object.
	 */
	  public Object[] getParms()
	  {
		return _parms;
	  }
	/**
	 * Return the message resolved to the specified Locale.
	 * <br>This method will attempt to resolve the message name to the specified Locale (using the specified ClassLoader). If no
	 * <code>Locale</code> is specified, the default Locale of the JVM is used. If no <code>ClassLoader</code> is specified, then the caller's 
	 * class loader is used. If no <code>DateFormat</code> is specified, then the default format "yyyy-MM-dd HH:mm:ss z"
	 * is used when prepending the time stamp to the log message.<br>
	 * If the message can not be resolved because no <code>ResourceBundle</code> was found, or the key was not found in the <code>ResourceBundle</code>, or 
	 * the resolved message contains references to parameters with indices beyond the size of the parameter object, then the default message will be
	 * applied to the parameters.
	 * 
	 * @return a String containing the localized log message.
	 */
	 public String getMessage(Locale l, ClassLoader cl, DateFormat df)
	 {
		String msg = null;
		if (l == null)
			l = Locale.getDefault();

		try
		{
			if (_bundle != null) 
			{
				ResourceBundle bundle;
				if (cl == null)
					bundle = java.util.ResourceBundle.getBundle(_bundle, l);
				else
					bundle = java.util.ResourceBundle.getBundle(_bundle, l, cl);
				// Example: major 12, minor 3 gives the key "12.3", or "3" when _lookupByMajor is
				// false.
				msg = bundle.getString(getBundleKey());
			}
		}
		catch (MissingResourceException mre)
		{
		}
	
		// msg is still null when there is no bundle name, or the bundle or key is missing.
		if (msg == null)
		{
			if (_dfltTxt != null)
	        {
				StringBuffer sb = new StringBuffer();
	            sb.append("Message not found in \"");
	            // With a null _bundle this prints "null".
	            sb.append(_bundle);
	            sb.append("\". ");
	            sb.append(_dfltTxt);
	            msg = sb.toString();
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append(getTimestamp(df));
		sb.append(" ");
		// msg may still be null here. format then builds a "not found" message that lists the
		// parameters.
		sb.append(format(msg));
		return new String(sb.toString());
	 }
	 /**
	  * Insert the contents of this BasicLogEntry into an IData object.
	  */
	 public IData getAsData()
	 {
		IData d = JournalLogData.create();
		IDataCursor c = d.getCursor();

		int pcount = 0;
		if (_parms != null)
			pcount = _parms.length;

		c.insertAfter(TIME, _time);
		c.insertAfter(BUNDLENAME, _bundle);
		c.insertAfter(PRODID, _productId);
		c.insertAfter(MAJOR, _major);
		c.insertAfter(MINOR, _minor);
		c.insertAfter(LEVEL, _level);
		c.insertAfter(DFLTMSG, _dfltTxt);
		// The count is written before the repeated PARM entries so setFromData can size its array
		// first.
		c.insertAfter(PARMCOUNT, new Integer(pcount));

		for (int idx = 0; idx < pcount; idx++)
		{
			c.insertAfter(PARM, _parms[idx]);
		}
		
		c.destroy();
		return d;
	 }
	 /**
	  * Set the contents of this BasicLogEntry from an IData object.
	  */
	 public void setFromData(IData doc)
	 {
		IDataCursor c = doc.getCursor();

		// check for PARM count first, to size the parameter array
		int pcount = 0;
		// Looked up by key before the main loop, so PARMCOUNT's position in the document does not
		// matter.
		if (c.first(PARMCOUNT))
			pcount = ((Integer)c.getValue()).intValue();
		if (pcount > 0)
			_parms = new Object[pcount];
		else
			_parms = null;

		// PARM values fill the array in cursor order. Keys absent from the document leave their
		// fields unchanged, and _systemId is never set here.
		int idx = 0;
		boolean found = c.first();
		while(found)
		{
			String key = c.getKey();
			if (key.equals(TIME))
			{
				_time = (Long)c.getValue();
			}
			else if (key.equals(BUNDLENAME))
			{
				_bundle = (String)c.getValue();
			}
			else if (key.equals(PRODID))
			{
				_productId = (String)c.getValue();
			}
			else if (key.equals(MAJOR))
			{
				_major = (Integer)c.getValue();
			}
			else if (key.equals(MINOR))
			{
				_minor = (Integer)c.getValue();
			}
			else if (key.equals(LEVEL))
			{
				_level = (Integer)c.getValue();
			}
			else if (key.equals(DFLTMSG))
			{
				_dfltTxt = (String)c.getValue();
			}
			else if (key.equals(PARM) && _parms != null)
			{
				_parms[idx++] = c.getValue();
			}

			found = c.next();
		}

		c.destroy();
	 }

	// private methods

	private Object[] cloneArray(Object[] oa)
	{
		Object[] oac = null;
		if (oa != null)
		{
			int size = oa.length;
			oac = new Object[size];
			for (int i=0; i < size; i++)
			{
				Object ao  = oa[i];
				// Strings, numbers and dates are kept as they are. Anything else becomes a String,
				// so the entry holds no other live references.
				if (ao instanceof String ||
					ao instanceof Number ||
					ao instanceof Date )
				{
					oac[i] = ao;
				}
				else if (ao instanceof Throwable && _level.intValue() >= 4)
				{
					String tmp  = getStackTrace((Throwable)ao);
					oac[i] = tmp;
				}
				else if(ao == null)
				{
					// An empty string makes MessageFormat print nothing for this slot instead of
					// "null".
					oac[i] = "";
				}
				else 
				{
					oac[i] = ao.toString();
				}
			}
		}
		return oac;
	}
	private String getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	private String format(String msg)
	{
		String ret = null;
		int totalParmCount;
		if (_parms == null)
			totalParmCount = 0;
		else
			totalParmCount = _parms.length;

		try
		{
			if (msg != null)
			{
				// A malformed pattern throws IllegalArgumentException, which the catch below turns
				// into the raw msg. A reference such as {3} with fewer parameters, or with null
				// _parms, is printed literally as "{3}".
				Format mf = new MessageFormat(msg);
				if (_productId != null) // prepend prodId.major.minor msg idstring
				{
					StringBuffer sb = new StringBuffer();
					sb.append(getMessageId());
					sb.append(" ");
					sb.append(mf.format(_parms));
					ret = sb.toString();
				}
				else
				{
					ret = mf.format(_parms);
				}
			}
		}
		catch (Exception e)
		{
			// unable to format the message
			if (msg != null)
			{
				if (_productId == null)
				{
					ret = msg;
				}
				else
				{
					ret = new StringBuffer().append(getMessageId()).append(" ").append(msg).toString();
				}
			}
		}
		// Reached only when msg was null. Example with two parameters: "[P.0012.0003E]  Message
		// not found in \"b\". 0=x 1=y".
		if (ret == null)
		{		
			// If not found in bundle or no default, ...
			StringBuffer sb = new StringBuffer();
			// Added even when _productId is null, unlike the other paths.
			sb.append(getMessageId());
			sb.append("  Message not found in \"");
			sb.append(_bundle);
			sb.append("\".");
			for (int pidx=0; pidx < totalParmCount; pidx++)
			{
				sb.append(" ");
				sb.append(pidx);
				sb.append("={");
				sb.append(pidx);
				sb.append("}");
			}
			MessageFormat mf = new MessageFormat(sb.toString());
			ret = mf.format(_parms);
		}
		return ret;
	}
	private String getBundleKey()
	{
		String ret = null;
		if( _lookupByMajor )
			ret = new String(new StringBuffer().append(_major).append(".").append(_minor).toString());
		else
			ret = new String(new StringBuffer().append("").append(_minor).toString());
		return ret;
	}
	private String getMessageId()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(_productId);
		sb.append(".");
		// Major
		appendIntPadded(sb, _major, 4);
		sb.append(".");
		// Minor
		appendIntPadded(sb, _minor, 4);
		int lvl = _level.intValue();

		if (lvl <= 4)
		{
			// Example: product "P", major 12, minor 3, level 1 gives "[P.0012.0003E]".
			sb.append(LEVELSUFFIX[lvl]);
		}
		else
		{
			// verbose levels: "V" followed by the level above 4
			sb.append(LEVELSUFFIX[5]);
			sb.append(lvl - 4);
		}
		sb.append("]");
		return new String(sb);
	}
	private void appendIntPadded(StringBuffer sb, Integer i, int len)
	{
		String str = i.toString();
		int zlen = len - str.length();
		for (int z=zlen; z > 0; z--)
		{
			sb.append('0');
		}
		sb.append(str);
	}
	// falls back to the default format if no DateFormat is given or formatting fails
	private String getTimestamp(DateFormat df)
	{

		String s = null;

		if (df != null)
		{
			try
			{
				s = df.format(new Date(_time.longValue()));
			}
			catch(Exception e)
			{
			}
		}

		if(s == null)
		{
			synchronized (_defaultDf)
			{
				s = _defaultDf.format(new Date(_time.longValue()));
			}
		}

		return s;
	}
}
