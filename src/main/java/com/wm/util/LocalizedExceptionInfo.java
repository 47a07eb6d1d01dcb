package com.wm.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds what is needed to build a localized message: a bundle named by a Class or by a base name,
 * a key, optional substitutions and an optional loader. Nothing is cached here; every format call
 * looks the bundle up again for the locale it is given.
 */
public class LocalizedExceptionInfo implements Serializable
{	private final String	format =
								"[{0}{1}.{2,number,0000}.{3,number,0000}] {4}",
						msgIdFormat =
								"{0}{1}.{2,number,0000}.{3,number,0000}",
						msgOnlyFormat =
								"{4}";

	/**
	 * Selectors for format(Locale, int). Any other value formats the entire message.
	 */
	private static final int	ENTIRE_MSG = 1;
	private static final int	ONLY_MSGID = 2;
	private static final int	ONLY_MSG   = 3;
	/**
	 * bundleBaseName is used only when bundleClass is null. The Class constructors never set it.
	 */
	private String				bundleBaseName,
								bundleKey;
	private Object[]			substitutions;
	private Class				bundleClass;
	private ClassLoader			resourceClassLoader;

	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 */
	public LocalizedExceptionInfo(Class bundleClass, String bundleKey, String anUndefBundleKey)
	{
		// Unlike the base-name constructors, nothing is checked here. A null bundleClass fails
		// only at format time, with IllegalStateException.
		setBundleClass(bundleClass);
		setBundleKey(bundleKey);
		setSubstitutions(null);
	}
	
	/**
	 * Uses the name of bundleClass as the resource bundle base name.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 * @param anOffendingString	a String which may be the offending value which
	 * caused the exception to be thrown; null is replaced by an empty string.
	 */
	public LocalizedExceptionInfo(Class bundleClass, String bundleKey, String anUndefBundleKey, String anOffendingString)
	{
		setBundleClass(bundleClass);
		setBundleKey(bundleKey);
		// Keeps one substitution slot even for null. MessageFormat would print "null", so "Bad
		// value {0}" becomes "Bad value " instead of "Bad value null".
		if (anOffendingString == null)
			anOffendingString = "";
		setSubstitutions(new Object[]{anOffendingString});
	}

	/**
	 * Constructs a LocalizedExceptionInfo populated with the supplied parameters.
	 * @param bundleClass			the Class whose name is the base name of the
	 * 								resource bundle and whose loader loads it
	 * @param bundleKey				the message number for the exception
	 * @param anUndefBundleKey		not used
	 * @param someOffendingValues	an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 */
	public LocalizedExceptionInfo(Class bundleClass, String bundleKey, String anUndefBundleKey, Object[] someOffendingValues)
	{
		setBundleClass(bundleClass);
		setBundleKey(bundleKey);
		// The array is stored by reference, not copied, so later changes to it show up in later
		// messages. A null array skips the MessageFormat pass entirely.
		setSubstitutions(someOffendingValues);
	}

	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param aClassLoader	the class loader used to load the bundle;
	 * 						if null, the loader of this class is used
	 */
	public LocalizedExceptionInfo(String aBundleBaseName, String aBundleKey, ClassLoader aClassLoader)
	{
		// Runs before any field is set, so a null base name or key fails at construction with
		// IllegalArgumentException rather than when the message is read.
		assert_(aBundleBaseName, aBundleKey);
	
		setBundleBaseName(aBundleBaseName);
		setBundleKey(aBundleKey);
		setSubstitutions(null);
		// A null loader is allowed; the bundle is then loaded by this class's own loader.
		setResourceClassLoader(aClassLoader);
	}

	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param aSubstitution	a String which may be the offending value which
	 * caused the exception to be thrown; null is replaced by an empty string.
	 * @param aClassLoader	the class loader used to load the bundle;
	 * 						if null, the loader of this class is used
	 */
	public LocalizedExceptionInfo(String aBundleBaseName, String aBundleKey, String aSubstitution, ClassLoader aClassLoader)
	{
		assert_(aBundleBaseName, aBundleKey);
	
		setBundleBaseName(aBundleBaseName);
		setBundleKey(aBundleKey);
		if (aSubstitution == null)
			aSubstitution = "";
		setSubstitutions(new Object[]{aSubstitution});
		setResourceClassLoader(aClassLoader);
	}

	/**
	 * Pass in the locale specific information required for error translation.
	 * @param aBundleBaseName	the base name of this bundle
	 * @param aBundleKey			the message number for the exception
	 * @param someSubstitutions	an array of values which may include the
	 * offending value(s) which caused the exception to be thrown.
	 * @param aClassLoader		the class loader used to load the bundle;
	 * 							if null, the loader of this class is used
	 */
	public LocalizedExceptionInfo(String aBundleBaseName, String aBundleKey, Object[] someSubstitutions,
									ClassLoader aClassLoader)
	{
		assert_(aBundleBaseName, aBundleKey);
	
		setBundleBaseName(aBundleBaseName);
		setBundleKey(aBundleKey);
		setSubstitutions(someSubstitutions);
		setResourceClassLoader(aClassLoader);
	}

	/**
	 * Assertion test for the constructors
	 * @param aBundleBaseName the base name for the ResourceBundle to be returned
	 * @param aBundleKey the key into the ResourceBundle from which the message
	 * format is to be retrieved
	 */
	private void assert_(String aBundleBaseName, String aBundleKey)
	{
		if ((aBundleBaseName == null) || (aBundleKey == null))
			throw new IllegalArgumentException();
	}

	/**
	 * Returns a string representation of this LocalizedExceptionInfo using the
	 * default locale.
	 * @return the string this LocalizedExceptionInfo locale specific string
	 * representation.
	 */
	public String format()
	{	return format(Locale.getDefault());
	}

	/**
	 * Returns a string representation of this LocalizedExceptionInfo using the
	 * specified locale.
	 * @param aLocale the locale to use in formatting the string
	 * @return the string this LocalizedExceptionInfo locale specific string
	 * representation.
	 */
	public String format(Locale aLocale)
	{	return format(aLocale, ENTIRE_MSG);
	}
	
	/**
	 * Returns a string representation of this LocalizedExceptionInfo using the
	 * specified locale and depending on which part you want.
	 * @param aLocale the locale to use in formatting the string
	 * @param aMessageType the part of the message you're concerned about in using the format
	 *				method.
	 * @return the string this LocalizedExceptionInfo locale specific string
	 * representation.
	 */
	public String format(Locale aLocale, int aMessageType)
	{	String	msg = null;
		
		// This lookup is outside the try below, so a missing bundle throws
		// MissingResourceException to the caller even on the B2B path.
		ResourceBundle	resourceBundle = getResourceBundle(aLocale);
		
		// B2BListResourceBundle entries carry the product group, component and facility of the message id
		if ( resourceBundle instanceof B2BListResourceBundle ) {
			try {
				B2BListResourceBundle b2bListRB = ( B2BListResourceBundle ) resourceBundle;
				// Any exception from here on is caught below, and msg keeps whatever it held at
				// that point, possibly null.
				Object o = b2bListRB.getObject( getBundleKey()  );
				if ( o instanceof String ) {
					msg = ( String ) o;
				} else {
					if ( o instanceof Object[] ) {
						Object[] entry = ( Object[] ) o;
						// Array entries carry the text as their third element. A shorter array
						// throws ArrayIndexOutOfBoundsException, which is caught, leaving a null
						// result. Entries of other types also leave msg null.
						if ( entry[2] instanceof String ) {
							msg = ( String ) entry[2];
						}
					}
				}
				// Substitution runs only for non-null substitutions, so apostrophe quoting applies
				// only then. "It''s {0}" with {"x"} gives "It's x", while with no substitutions
				// the text stays "It''s {0}".
				if ( substitutions != null ) {
					msg = MessageFormat.format( msg, substitutions );
				}
				// The key must parse as an int. With group "AB", component "CD", facility 12 and
				// key "5", the entire message is "[ABCD.0012.0005] text", and key "12345" prints
				// in full. A non-numeric key throws NumberFormatException, caught below, so only
				// the substituted text is returned.
				Object[]	args = {b2bListRB.getProdGroup(), b2bListRB.getProdComponent(), new Integer(b2bListRB.getFacility()),
							new Integer(getBundleKey()), msg};

				switch (aMessageType)
				{
					case ONLY_MSGID:
						msg = MessageFormat.format(getMsgIdFormat(), args);
						break;
					case ONLY_MSG:
						msg = MessageFormat.format(getMsgOnlyFormat(), args);
						break;
					case ENTIRE_MSG:
					// Unknown message types fall through to the entire message.
					default:
						msg = MessageFormat.format(getFormat(), args);
						break;
				}
			} catch (Exception e) {
				// log and return whatever message has been built so far
				JournalLogger.log( JournalLogger.LOG_EXCEPTION, JournalLogger.FAC_WMUTIL, e);
			}
		} else {
			// The key must exist and map to a String; otherwise MissingResourceException or
			// ClassCastException propagates. aMessageType is ignored on this path, so id-only and
			// text-only requests return the same text as the entire message.
			msg = resourceBundle.getString(getBundleKey());

			// The same quoting rule applies as on the B2B path: apostrophes are processed only
			// when substitutions is non-null.
			if (substitutions != null)
			{
				msg = MessageFormat.format(msg, substitutions);
			}
		}
		
		return msg;
	}

	/**
	 * Evaluates the messageID portion of the message using the default locale.
	 * @return the re-evaluated locale specific messageID.
	 * @see LocalizedExceptionInfo
	 */
	public String formatMsgId()
	{	return formatMsgId(Locale.getDefault());
	}

	/**
	 * Evaluates the messageID portion of the message using the specified locale.
	 * @param aLocale the locale to use in formatting the string
	 * @return the re-evaluated locale specific messageID.
	 * @see LocalizedExceptionInfo
	 */
	public String formatMsgId(Locale aLocale)
	{	return format(aLocale, ONLY_MSGID);
	}

	/**
	 * Evaluates the message without the messageID portion using the default
	 * locale.
	 * @return the re-evaluated locale specific message.
	 * @see LocalizedExceptionInfo
	 */
	public String formatMsgOnly()
	{	return formatMsgOnly(Locale.getDefault());
	}

	/**
	 * Evaluates the message without the messageID portion using the specified
	 * locale.
	 * @param aLocale the locale to use in formatting the string
	 * @return the re-evaluated locale specific message.
	 * @see LocalizedExceptionInfo
	 */
	public String formatMsgOnly(Locale aLocale)
	{	return format(aLocale, ONLY_MSG);
	}

	/**
	 * @return this exception's ResourceBundle's base name
	 */
	private String getBundleBaseName()
	{
		// Both can be null only through the Class constructors given a null class.
		if ((bundleBaseName == null) && (getBundleClass() == null))
			throw new IllegalStateException();

		// A bundleClass takes precedence over a base name; class a.b.Msgs names the bundle
		// "a.b.Msgs".
		return getBundleClass() != null ? getBundleClass().getName() : bundleBaseName;
	}

	/**
	 * @return the Class whose name is used as the ResourceBundle's base name
	 */
	private Class getBundleClass()
	{
		return bundleClass;
	}

	/**
	 * @return this exception's ResourceBundle's message key
	 */
	private String getBundleKey()
	{
		return bundleKey;
	}

	/**
	 * @return the pattern used to generate the message for this class
	 */
	private String getFormat()
	{
		return format;
	}

	/**
	 * @return the pattern used to generate the messageID portion of the
	 * message for this class
	 */
	private String getMsgIdFormat()
	{
		return msgIdFormat;
	}

	/**
	 * @return the pattern used to generate the message portion without the
	 * messageID portion of the message for this class
	 */
	private String getMsgOnlyFormat()
	{
		return msgOnlyFormat;
	}

	/**
	 * Logic to retrieve the resource bundle for this exception
	 * @param aLocale	the Locale to use to retrieve the ResourceBundle
	 * @return 			the ResourceBundle for this exception
	 */
	private ResourceBundle getResourceBundle(Locale aLocale)
	{
		ResourceBundle resourceBundle = null;
		ClassLoader	   bndlClassLoader = null;

		if (getBundleClass() != null) {
			// A bundleClass always supplies its own loader, and resourceClassLoader is ignored. A
			// class whose getClassLoader() returns null makes ResourceBundle.getBundle throw
			// NullPointerException.
			bndlClassLoader = getBundleClass().getClassLoader();
		} else {
			bndlClassLoader = getResourceClassLoader() != null ? getResourceClassLoader() : (getClass().getClassLoader());
		}
		// Also throws NullPointerException for a null aLocale, so callers that may pass null must
		// map it first.
		resourceBundle = ResourceBundle.getBundle(getBundleBaseName(), aLocale,bndlClassLoader);
		
		return resourceBundle;
	}

	/**
	 * @return the ClassLoader used to load this exception's ResourceBundle
	 */
	private ClassLoader getResourceClassLoader()
	{
		return resourceClassLoader;
	}

	/**
	 * Allows you to retrieve the array of substitutions for the string
	 * format.
	 * @return the Object[] of substitutions currently tied to this 
	 * object.
	 */
	public Object [] getSubstitutions()
	{
		// Returns the stored array itself, so changes made through it alter later messages.
		return substitutions;
	}

	/**
	 * @param bundleBaseName	this bundle's base name
	 */
	private void setBundleBaseName(String bundleBaseName)
	{
		this.bundleBaseName = bundleBaseName;
	}

	/**
	 * @param bundleClass	the Class whose name is this bundle's base name
	 */
	private void setBundleClass(Class bundleClass)
	{
		this.bundleClass = bundleClass;
	}

	/**
	 * @param bundleKey	this bundle's message key
	 */
	private void setBundleKey(String bundleKey)
	{
		this.bundleKey = bundleKey;
	}

	/**
	 * @param theResourceClassLoader	this bundle's resource ClassLoader
	 */
	private void setResourceClassLoader(ClassLoader theResourceClassLoader)
	{
		this.resourceClassLoader = theResourceClassLoader;
	}

	/**
	 * @param someSubstitutions	the replacement values
	 */
	private void setSubstitutions(Object[] someSubstitutions)
	{
		this.substitutions = someSubstitutions;
	}

	/**
	 * Writes the default fields, with the resource ClassLoader always written as null,
	 * so a deserialized copy loads its bundle with the loader of this class.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put("format", format);
		fields.put("msgIdFormat", msgIdFormat);
		fields.put("msgOnlyFormat", msgOnlyFormat);
		fields.put("bundleBaseName", bundleBaseName);
		fields.put("bundleKey", bundleKey);
		fields.put("substitutions", substitutions);
		fields.put("bundleClass", bundleClass);
		out.writeFields();
	}
}
