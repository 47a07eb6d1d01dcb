package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/*
 * <p>
 * This class is to build a text string of information
 * that includes client information, server information, and
 * list of loaded plugins
 * </p><p>
 */
public class SupportInfo
{
	//Input Properties
	private IData gSettings;

	// Key names for the locale this instance was built with.
	private String mKeyPathSep;

	private String mKeyClasspath;

	private String mKeyPlugins;

	// The line seperator used in the information text.
	static final String LINE_SEP = "\n";

	// The OS-specific path seperator.
	static final String PATH_SEP = System.getProperty("path.separator");

	/**
	 * Set on every construction by getAppBundle; static, so it holds the latest locale's key names.
	 * Each instance keeps its own copy of the names it was built with.
	 */
	static String KEY_PATH_SEP;
	
	static String KEY_CLASSPATH;
	
	static String KEY_PLUGINS;
	
	static final String TAB = " ";
	
	static final int TABLENGTH = TAB.length();
	
	static ResourceBundle gResource;
	
	/*
	 * Uses the preferred system locale to provide in the 
	 *  information text.
	 * 
	 */
	public SupportInfo()
	{
		this(IDataFactory.create());
	}
	/*
	 * Use provided IData to add to the information text.
	 * @param	appSettings is IData of desired client attribute
	 */
	public SupportInfo(
		IData appSettings)
	{
		this(
			appSettings,
			Locale.getDefault());
	}
	/*
	 * Use provided IData and desired locale to provide in the 
	 *  information text.
	 * @param	appSettings	is IData for user-defined client settings
	 * @param 	l is the locale desired for translation
	 */
	public SupportInfo(
		IData appSettings,
		Locale l)
	{
		// Must run first: addSystemSettings reads gResource and addLine compares against the KEY_
		// names loaded here.
		getAppBundle(
			l);
		gSettings = appSettings;
		addSystemSettings();
	}
	/**
	 * Writes one "key: value" line with the key right-aligned to pMaxKeyLen. With pMaxKeyLen 10
	 * and key "OS", that is 8 spaces, "OS:", TAB, then the value. Continuation lines are indented
	 * 10+1+1 = 12 columns to line up under the value.
	 */
	private void addLine(
		String		pKey,
		int			pMaxKeyLen,
		StringBuffer	pBuffer)
	{
		String separator = ":";
		int keyLen = pKey.length();

		// indicate how much white space shall be inserted
		// before the key text
		int before = pMaxKeyLen - keyLen;

		// build before white space
		String indentString = indent(before);
		pBuffer.append(indentString);

		pBuffer.append(pKey + separator);
		pBuffer.append(TAB);

		// Plugin entries will be supplied in a list that we need
		// to appropriately format
		if (equals(pKey, mKeyPlugins))
		{
			// A null or empty plugin list adds nothing here; only the trailing line break is
			// written.
			String value[] = ValuesEmulator.getStringArray(gSettings, pKey);
			if (value != null && value.length > 0)
			{
				String tmp = null;
				for (int i = 0; i < value.length; i++)
				{
					tmp = value[i];
					pBuffer.append(tmp);
		
					// Insert a line break between entries except
					// for the last entry
					if (i < (value.length - 1))
					{
						// put new line and white-space
						// we are using white-space matching
						// the longest key
						indentString = indent(pMaxKeyLen+TABLENGTH+1);
						pBuffer.append(LINE_SEP + indentString);
					}
				}
			}
		}
		else
		{
			String value = ValuesEmulator.getString(gSettings, pKey);
			// Matches any key that contains the classpath key text, not only an exact match.
			boolean isAClasspath = pKey.indexOf(mKeyClasspath)!=-1;
			if (isAClasspath && value != null) // could use equals(pKey, KEY_CLASSPATH), to be less flexible
			{
				// put each path entry on its own indented line and
				// drop the trailing line break
				value = insertIndentedLineBreak(value, PATH_SEP, LINE_SEP+indent(pMaxKeyLen+TABLENGTH+1));
				// insertIndentedLineBreak adds the break after every entry, including the last;
				// this cuts off that final one. An empty value yields no break, and i is -1.
				int i = value.lastIndexOf(LINE_SEP + indent(pMaxKeyLen+TABLENGTH+1));
				if (i >= 0)
					value = value.substring(0, i);
			}
			// A null value is appended as the text "null".
			pBuffer.append(value);
		}
		pBuffer.append(LINE_SEP);
	}
	
	/*
	 * Add system setting values to the information text. 
	 * 
	 */
	public void addSystemSettings()
	{
		// The JavaVersion pattern takes the runtime version as {0} and the class file version as
		// {1}.
		String[] tData = {System.getProperty("java.version"),System.getProperty("java.class.version")};
		String jVal = MessageFormat.format(gResource.getString("JavaVersion"), tData);
		ValuesEmulator.put(gSettings, gResource.getString("KeyJavaVersion"), jVal);
		ValuesEmulator.put(gSettings, gResource.getString("KeyJavaVendor"), System.getProperty("java.vendor"));
		ValuesEmulator.put(gSettings, gResource.getString("KeyJavaHome"), System.getProperty("java.home"));
		ValuesEmulator.put(gSettings, gResource.getString("KeyJavaClasspath"), System.getProperty("java.class.path"));
		ValuesEmulator.put(gSettings, gResource.getString("KeyOS"), System.getProperty("os.name"));
		ValuesEmulator.put(gSettings, gResource.getString("KeyOSPlatform"), System.getProperty("os.arch"));
		ValuesEmulator.put(gSettings, gResource.getString("KeyOSVersion"), System.getProperty("os.version"));
		ValuesEmulator.put(gSettings, gResource.getString("KeyCurrentUser"), System.getProperty("user.name"));
		ValuesEmulator.put(gSettings, gResource.getString("KeyWorkingDir"), System.getProperty("user.dir"));
		// Stored under KEY_PATH_SEP, which toString skips. It still counts toward the longest key
		// width.
		ValuesEmulator.put(gSettings, gResource.getString("KeyPathSeparator"), System.getProperty("path.separator"));
		Locale aLocale = Locale.getDefault();
		ValuesEmulator.put(gSettings, gResource.getString("KeyLocale"), (Object)aLocale);
	}
	/*
	 * Compares two strings using <code>Collator</code> to determine
	 * string order, taking into account the current locale.
	 * A <code>null</code> string orders before any non-null string.
	 * @return <code>int</code> positive if 1 is greater than 2, 0 if they are equal, 
	 * and neg if 1 is less than 2.
	*/
	public static final int compare(String s1, String s2)
	{
		// Null orders before any non-null string; two nulls are equal.
		if (s1 == null)
		{
			if (s2 == null)
				return 0;
			else
				return -1;
		}
		if (s2 == null) 
			return 1;
		// A new collator for the default locale on each call. With no decomposition, precomposed
		// and decomposed forms of the same accented text can compare unequal.
		Collator coll = Collator.getInstance();
		coll.setDecomposition(Collator.NO_DECOMPOSITION);
		return coll.compare(s1, s2);
	}
	/**
	 * Equality is collator equality, not String.equals.
	 */
	public static final boolean equals(String s1, String s2)
	{
		if (compare(s1, s2) == 0)
				return true;
		else
			return false;
	}
	/*
	 * Get bundle name based on Locale. Assumes bundle exists in the JVM class path
	 * and binds "name property" map to value to be used from tag to translation.
	 *
	 */
	public void getAppBundle(Locale l) 
	{
		try
		{
			// On a missing bundle or key, only a trace is printed; gResource and the KEY_ fields
			// keep any earlier values.
			gResource = ResourceBundle.getBundle("com.wm.app.b2b.util.resources.SupportInfoBundle", l);
			KEY_PATH_SEP = gResource.getString("KeyPathSeparator");
			KEY_CLASSPATH = gResource.getString("KeyClasspath");
			KEY_PLUGINS = gResource.getString("KeyLoadedPlugIns");
		}
		catch (MissingResourceException mre)
		{
			mre.printStackTrace();
			
		}
		mKeyPathSep = KEY_PATH_SEP;
		mKeyClasspath = KEY_CLASSPATH;
		mKeyPlugins = KEY_PLUGINS;
	}
	/*
	 * Returns an <code>int</code> equal to the string length
	 * of the longest <code>String</code> used in the key list
	 * @return	<code>int</code> length of longest <code>String</code> key.
	 */
	private int getLongestKeyLength()
	{
		// Returns 0 when there are no keys.
		int result = 0;
		{
			int keyLength = 0;
			for (Enumeration e = ValuesEmulator.keys(gSettings);e.hasMoreElements();)
			{
				keyLength = ((String) e.nextElement()).length();
				if (keyLength > result)
					result = keyLength;
			}
		}
		return result;
	}

	/*
	 * Return the IData that was used to build the support information string
	 * @return <code>IData</code> the input to the class
	 */
	public IData getValues()
	{
		return gSettings;
	}
	/**
	 * Returns an empty string for zero or negative len.
	 */
	private String indent(
		int len)
	{
		String spaceString = "";
		StringBuffer spaces = new StringBuffer();
		{
			for (int i = 0; i < len; i++)
				spaces.append(" ");
		}
		spaceString = spaces.toString();
		return spaceString;
	}
	/**
	 * Every character of delimiter separates, and empty tokens are dropped. replace follows every
	 * token, the last included: "a;b" with ";" and "\n  " gives "a\n  b\n  ".
	 */
	public static String insertIndentedLineBreak(
		String 	s,
		String 	delimiter,
		String 	replace)
	{
		StringBuffer result = new StringBuffer();
		StringTokenizer st = new StringTokenizer(s, delimiter);
		while(st.hasMoreTokens())
		{
			result.append(st.nextToken() + replace);
		}
		return result.toString();
	}
	/*
	 * Builds and returns a text block of information from the 
	 * input IData and the system information.
	 * 
	 */
	public String toString(StringBuffer buffer)
	{
		// Appends to the caller's buffer and returns all of its contents, including text already
		// there. Lines follow the key order of gSettings, and the width is computed once over all
		// keys.
		StringBuffer propertiesBuffer = buffer;
		int maxKeyLen = getLongestKeyLength();
		for (Enumeration i = ValuesEmulator.keys(gSettings);i.hasMoreElements();)
		{
			String key = (String) i.nextElement();
			if (!equals(key, mKeyPathSep))
				addLine(key, maxKeyLen, propertiesBuffer);
		}
		return propertiesBuffer.toString();
	}
}//public class SupportInfo
