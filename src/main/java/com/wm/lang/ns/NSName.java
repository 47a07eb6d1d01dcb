package com.wm.lang.ns;

import com.wm.lang.ns.resources.ValidationBundle;
import com.wm.util.Config;
import com.wm.util.FastHash;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.coder.StringCodable;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * NSName represents full &amp; short names of services and records. Certain characters are not permitted in
 * interface or node names. Illegal characters are defined in the following property:<br><br>
 *
 * watt.server.illegalNSChars
 * <br><br>
 *
 * A default value including -$.\/`;: is used when the property is not set.<br><br>
 *
 * Characters above \u00ff are rejected as well.
 *
 * @see Name
 * @see NSService
 * @see Namespace
 */
public final class NSName implements StringCodable
{
	/**
	* Cannot be null or an empty string or cannot consist of only a fully qualified interface name with no node name.
	*/
	public static String EMPTY_WORD_MSG = ValidationBundle.EMPTY_WORD_MSG;

	/**
	* After the interface name separator ' . ' the interface name portion of the string cannot be connected to the next separator ' : ' with nothing between.
	*/
	public static String EMPTY_WORD_INTERFACE_MSG = ValidationBundle.EMPTY_WORD_INTERFACE_MSG;

	/**
	* After the node name separator ' : ' the node name portion of the string cannot be connected to the end of string with nothing between.
	*/
	public static String EMPTY_WORD_NODE_MSG = ValidationBundle.EMPTY_WORD_NODE_MSG;

	/**
	* All text after the node name that is not actually part of the node name.
	*/
	public static String EXTRA_WORDS_MSG = ValidationBundle.EXTRA_WORDS_MSG;

	/**
	* In this case only the node name was provided with no interface names.
	*/
	public static String NO_INTERFACE_MSG = ValidationBundle.NO_INTERFACE_MSG;

	/**
	* Interface names and node names cannot start with digits
	*/
	public static String LEADING_DIGIT_MSG = ValidationBundle.LEADING_DIGIT_MSG;

	/**
	* Characters listed in the property watt.server.illegalNSChars should not be used in these names.
	*/
	public static String ILLEGAL_CHAR_MSG = ValidationBundle.ILLEGAL_CHAR_MSG;

	/**
	* Java and C++ keywords cannot be used as interface names.
	*/
	public static String RESERVED_WORD_MSG = ValidationBundle.RESERVED_WORD_MSG;

	/**
	* Interface nodes can only be separated by the separator characters. Anything else is not part of a legal interface name.
	*/
	public static String UNEXPECTED_TOKEN_MSG = ValidationBundle.UNEXPECTED_TOKEN_MSG;

	/**
	* Also used to display the position number of illegal characters
	*/
	public static String AT_INDEX_MSG = ValidationBundle.AT_INDEX_MSG;

	/**
	* Illegal character message that includes the location of the illegal character in the name.
	*/
	public static String ILLEGAL_CHAR_MSG_NDX = ValidationBundle.ILLEGAL_CHAR_MSG_NDX;

	// Can be overridden through the watt.server.illegalNSChars property.
	public static final char[] ILLEGAL_CHARS = Config.getProperty("- #&@^!%*:$./\\`;,~+=)(|}{][><\"", "watt.server.illegalNSChars").toCharArray();

	/**
	 * Matched only against a whole word, so a word that merely contains a keyword, such as "doIt"
	 * or "classes", passes. The list also holds java.lang.Object method names.
	 */
	public static final FastHash RESERVED_WORDS =
		new FastHash(new Object[] {
		// Java keywords and reserved words
			"abstract", "assert", "boolean", "break", "byte", "byvalue", "case", "cast", "default",
				    "do", "double", "else", "extends", "false", "final", "goto", "if", "implements", "import",
					"inner", "instanceof", "int", "operator", "outer", "package", "private", "protected",
					"public", "rest", "synchronized", "this", "throw", "throws", "transient", "true", "try",
					"catch", "char", "class", "const", "continue", "finally", "float", "for", "future", "generic",
				    "interface", "long", "native", "new", "null", "return", "short", "static", "super",
				    "switch", "var", "void", "volatile", "while",
			// java.lang.Object methods
					"clone", "equals", "finalize", "getClass", "hashCode", "notify", "notifyAll", "toString", "wait",
		// C and C++ keywords
			        "auto", "enum", "extern", "register", "signed", "sizeof", "static", "struct", "typedef", "union",
					"unsigned",
					"asm", "delete", "friend", "inline", "template", "virtual", });

	public static final String INTERFACE_SEP = ".";

	public static final String NODE_SEP = ":";

	public static final String SEPS = INTERFACE_SEP + NODE_SEP;

	/**
	 * Cache of every name passed to create, keyed by the exact string and guarded by synchronizing
	 * on the table itself. Nothing in this class removes entries.
	 */
	final static FastHash names = new FastHash( 503 );

	String fullName;

	Name ifcName;

	Name[] ifcPath;

	Name node;

	boolean isInterface;

	/**
	 * Requires a non-empty ifcPath; the node is taken from its last element.
	 */
	private NSName( Name ifcName, Name[] ifcPath )
	{
		this.fullName = ifcName.toString();
		this.ifcPath = ifcPath;
		this.node = ifcPath[ ifcPath.length - 1 ];
	}

	private NSName( String name )
	{
		setValue( name );
	}

	/**
	 * Returns null for null or empty input instead of throwing. Equal strings always yield the
	 * same instance, so a change made through setValue is seen by every holder of that name. No
	 * validation happens here; call validateName first when the input may be malformed.
	 */
	public static NSName create( String name )
	{
		if (name == null || name.length() == 0)
		{
			return null;
		}
		synchronized (names)
		{
			NSName n = (NSName) names.get( name );
			if (n == null)
			{
				n = new NSName( name );
				names.put( name, n );
				return n;
			}
			return n;
		}
	}

	public static NSName create( String ifc, String node )
	{
		return create( Strings.cat( ifc, NSName.NODE_SEP, node ) );
	}

	/**
	 * getFullName
	 * Return the full name as a string.
	 *
	 * @return The full name as a string.
	 */
	public String getFullName()
	{
		return fullName;
	}

	/**
	 * getIllegalChars
	 * Return the array of characters that are not allowed in node names.
	 *
	 * @return The array of chracters
	 */
	public static char[] getIllegalChars()
	{
		return NSName.ILLEGAL_CHARS;
	}

	/**
	 * getInterfaceDir
	 * Return the directory that contains this name (service or interface).
	 *
	 * @param nsRoot The file path to the namespace directory
	 * @return The directory representing the Name
	 */
	public File getInterfaceDir( File nsRoot )
	{
		// Each interface segment becomes one nested directory: "pub.flow:debugLog" gives
		// nsRoot/pub/flow.
		Name[] path = getInterfacePath();
		for (int i = 0; i < path.length; i++)
		{
			nsRoot = new File( nsRoot, path[i].toString() );
		}
		return nsRoot;
	}

	/**
	 * getInterfaceNSName
	 * Return the interface name (from this Name)
	 *
	 * @return The interface name
	 */
	public NSName getInterfaceNSName()
	{
		return NSName.create( ifcName.toString() );
	}

	/**
	 * getInterfaceName
	 * Return the interface Name.
	 *
	 * @return The interface Name
	 */
	public Name getInterfaceName()
	{
		return ifcName;
	}

	/**
	 * getInterfacePath
	 * Return the package path as an array of Name objects.
	 *
	 * @return An array of package names
	 */
	public Name[] getInterfacePath()
	{
		return ifcPath;
	}

	/**
	 * getNodeDir
	 * Return the directory that contains this name (service or interface).
	 *
	 * @param nsRoot The file path to the namespace directory
	 * @return The directory representing the Name
	 */
	public File getNodeDir( File nsRoot )
	{
		nsRoot = getInterfaceDir( nsRoot );
		// For an interface the last path segment is already its node, so appending it would double
		// it. A service adds one more level: nsRoot/pub/flow/debugLog.
		if (!isInterface)
		{
			nsRoot = new File( nsRoot, getNodeName().toString() );
		}
		return nsRoot;
	}

	/**
	 * getNodeName
	 * Return the node Name.
	 *
	 * @return The node Name
	 */
	public Name getNodeName()
	{
		return node;
	}

	/**
	 * getParent
	 * Return the name of the parent interface for this Name object.  The parent name is the interface name up to the last
	 * interface separator ('.'). If the interface name contains no interface separator, then null is returned.
	 * @return The NSName for the parent interface
	 */
	public NSName getParent()
	{
		// Works on the interface part only, so "pub.flow:debugLog" and "pub.flow" both have parent
		// "pub", and "pub" has none.
		String ifcStr = ifcName.toString();
		int lastDot = ifcStr.lastIndexOf( NSName.INTERFACE_SEP );
		if (lastDot >= 0)
			return NSName.create( ifcStr.substring( 0, lastDot ) );
		else
			return null;
	}

	protected static String getValidationMessage( String key, Locale locale )
	{
		return getValidationMessage( key, locale, null );
	}

	/**
	 * A missing bundle or key yields an empty string, never null, so callers that test for null
	 * still see a failure. With null args, placeholders such as {0} are left in the text.
	 */
	protected static String getValidationMessage( String key, Locale locale, Object[] args )
	{
		String msg = null;
		MessageFormat mFmt = null;

		if (locale == null)
			locale = Locale.getDefault();

		try
		{
			ResourceBundle rb = ResourceBundle.getBundle( ValidationBundle.class.getName(), locale );
			if (rb == null)
				return new String();
			msg = rb.getString( key );
			mFmt = new MessageFormat( msg );
			return mFmt.format( args );
		}
		catch (MissingResourceException e)
		{
			return new String();
		}
	}

	/**
	 * getValue
	 * Return the NSName as a string.
	 *
	 * @return A string version of this NSName
	 */
	public String getValue()
	{
		return this.toString();
	}

	/**
	 * isInterface
	 * Return a boolean as to whether this Name is an interface or a service node.
	 *
	 * @return Whether the node represented by this Name is an interface
	 */
	public boolean isInterface()
	{
		return isInterface;
	}

	/**
	 * setValue
	 * Set the Name using the given fully qualified name.
	 *
	 * @param name The fully qualified name
	 */
	public void setValue( String name )
	{
		// StringTokenizer drops empty tokens, so "a..b" gives path [a, b] and a leading ':' is
		// skipped. "pub.flow:debugLog" gives ifcName "pub.flow", path [pub, flow] and node
		// "debugLog". "pub.flow" alone is an interface whose node is "flow". Tokens after a second
		// ':' are ignored, and nothing is validated here.
		this.fullName = name;
		StringTokenizer nameTokens = new StringTokenizer( name, NODE_SEP );
		if (nameTokens.hasMoreTokens())
		{
			ifcName = Name.create( nameTokens.nextToken() );
			StringTokenizer ifcTokens = new StringTokenizer( ifcName.toString(), INTERFACE_SEP );
			ifcPath = new Name[ifcTokens.countTokens()];
			for (int i = 0; i < ifcPath.length; i++)
				ifcPath[i] = Name.create( ifcTokens.nextToken() );
			if (nameTokens.hasMoreTokens())
			{
				node = Name.create( nameTokens.nextToken() );
				isInterface = false;
			}
			else
			{
				// A name made only of '.' characters leaves an empty path, so node and isInterface
				// keep their previous values.
				if (ifcPath.length > 0)
				{
					node = ifcPath[ifcPath.length - 1];
					isInterface = true;
				}
			}
		}
	}

	/**
	 * toString
	 * Return the full name.
	 *
	 * @return The full name
	 */
	public String toString()
	{
		return getFullName();
	}

	/**
	 * Validate the node name using the default locale
	 */
	public static String validateName( String name )
	{
		return validateName( name, Locale.getDefault() );
	}

	/**
	 * Validate the node name
	 */
	public static String validateName( String name, Locale locale )
	{
		String err = null;
		String tok;

		if (locale == null)
			locale = Locale.getDefault();

		// at least one character is required.
		if (name == null || name.length() < 1)
			return ( getValidationMessage( EMPTY_WORD_MSG, locale ) );

		// interface name tokens cannot be connected to each other with no separator
		StringTokenizer st = new StringTokenizer( name, SEPS, true );
		if (!st.hasMoreTokens())
			err = getValidationMessage( EMPTY_WORD_MSG, locale );
		else
		{
			tok = st.nextToken();
			// A leading separator means there is no interface name, as in ":svc" or ".a".
			if (tok.equals( ":" ) || tok.equals( "." ))
				err = getValidationMessage( NO_INTERFACE_MSG, locale );
			else
				err = validateWord( tok, locale );
		}
		if (err != null)
			return ( err );

		// do the rest
		boolean expectSvc = false;
		while (st.hasMoreTokens())
		{
			tok = st.nextToken();
			if (tok.equals( ":" ))
			{
				expectSvc = true;
				break;
			}
			else
			if (!tok.equals( "." ))
			{
				Object[] subs = { tok };
				err = getValidationMessage( UNEXPECTED_TOKEN_MSG, locale, subs );
				continue;
			}
			// A trailing '.', as in "a.b.", leaves the last interface word empty.
			if (!st.hasMoreTokens())
			{
				err = getValidationMessage( EMPTY_WORD_INTERFACE_MSG, locale );
				break;
			}
			tok = st.nextToken();
			err = validateWord( tok, locale );
			if (err != null)
				break;
		}
		if (err != null)
			return ( err );

		// After ':' exactly one node word must follow, so "a.b:" fails here.
		if (expectSvc)
		{
			if (!st.hasMoreTokens())
				err = getValidationMessage( EMPTY_WORD_NODE_MSG, locale );
			else
			{
				tok = st.nextToken();
				err = validateWord( tok, locale );
			}
		}
		// Anything after the node word, such as the second ':' in "a:b:c", is reported as extra
		// words and replaces any error from the node word check.
		if (st.hasMoreTokens())
		{
			Object[] subs = { st.nextToken() };
			err = getValidationMessage( EXTRA_WORDS_MSG, locale, subs );
		}

		return err;
	}

	/**
	 * Validate an individual token using the default locale
	 */
	public static String validateWord( String word )
	{
		return validateWord( word, Locale.getDefault() );
	}

	/**
	 * Validate an individual token
	 */
	public static String validateWord( String word, Locale locale )
	{
		// Checks run in a fixed order and the first failure is returned: empty, leading digit,
		// configured illegal characters, characters above 255, reserved words.
		if (locale == null)
			locale = Locale.getDefault();

		Object[] args;
		// at least one character is required
		if (word == null || word.length() < 1)
			return ( getValidationMessage( EMPTY_WORD_MSG, locale ) );

		// tokens in an interface name cannot begin with a digit
		char c = word.charAt( 0 );
		// Character.isDigit also accepts non-ASCII digits.
		if (Character.isDigit( c ))
		{
			Object sub = new Character( c );
			args = new Object[] { sub };
			return getValidationMessage( LEADING_DIGIT_MSG, locale, args );
		}

		// token cannot contain an illegal character
		for (int i = 0; i < NSName.ILLEGAL_CHARS.length; ++i)
		{
			// Reports the first illegal character in ILLEGAL_CHARS order, not in word order. With
			// the default list, "a$b-" reports '-'.
			if (word.indexOf( NSName.ILLEGAL_CHARS[i] ) >= 0)
			{
				Object sub = new Character( NSName.ILLEGAL_CHARS[i] );
				args = new Object[] { sub };
				return getValidationMessage( ILLEGAL_CHAR_MSG, locale, args );
			}
		}

		// check if all the characters are legal. This is done AFTER the other checks
		int len = word.length();
		for (int i = 0; i < len; i++)
		{
			char ch = word.charAt( i );
			// Runs after the illegal-character scan, so a word with both kinds of fault reports
			// the configured character. The index reported here is zero-based.
			if (( ch > 255 ))
			{
				Object[] subs = { new Character( ch ), new Integer( i ) };
				return getValidationMessage( ILLEGAL_CHAR_MSG_NDX, locale, subs );
			}
		}

		// any Java or C++ reserved words cannot be used as interface names
		int iSize = RESERVED_WORDS.size();
		for (int i = 0; i < iSize; i++)
		{
			if (RESERVED_WORDS.containsKey( word ))
			{
				args = new Object[] { word };
				return getValidationMessage( RESERVED_WORD_MSG, locale, args );
			}
		}
		return null;
	}
}
