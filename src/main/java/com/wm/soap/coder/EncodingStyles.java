package com.wm.soap.coder;

import com.wm.soap.coder.resources.SoapCoderExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.Writer;
import java.util.Hashtable;

/**
 * Process-wide registry from an encoding style Name to its EncodingRegistry. The SOAP 1.1 encoding
 * registry is built lazily on the first getEncodingRegistry call, not at class load.
 */
public class EncodingStyles {
	private static final boolean debug = false;
	/**
	 * Keyed by encoding style Name, with one EncodingRegistry per style. register refuses a second
	 * entry for a key, so replacing one needs unregister first.
	 */
	Hashtable _styles = new Hashtable(11);
	/**
	 * Caches one coder instance per coder class name, so every table entry naming, say,
	 * "StringCoder" gets the same shared instance.
	 */
	Hashtable typeCoderNames = new Hashtable();
	
	final static EncodingStyles _es = new EncodingStyles();
	/**
	 * createStyleDecoder compares against this and NO_CLAIMS with ==, not equals, so only these
	 * exact instances select the no-style decoder.
	 */
	final static Name NULL = Name.create("NULL");
	final static Name NO_CLAIMS = Name.create("");

	/**
	 * Set even when bootstrap failed part way, so a failed bootstrap is never retried and the
	 * registry keeps whatever was registered before the failure.
	 */
	private boolean bootstrapped;

	// types in URI: SoapConstants.SCHEMA_OCTOBER_2000_NS
	private static final String[] coderMap_SCHEMA_OCTOBER_2000_NS = {
		"CDATA",                    "StringCoder",
		"ENTITIES",                 "StringCoder",
		"ENTITY",                   "StringCoder",
		"ID",                       "StringCoder",
		"IDREF",                    "StringCoder",
		"IDREFS",                   "StringCoder",
		"NCName",                   "StringCoder",
		"NMTOKEN",                  "StringCoder",
		"NMTOKENS",                 "StringCoder",
		"NOTATION",                 "StringCoder",		
		"Name",                     "StringCoder",
		"QName",                    "StringCoder",
		"binary",                   "StringCoder",		
		"boolean",                  "BooleanCoder",
		"byte",                     "ByteCoder",
		"century",                  "StringCoder",		
		"date",                     "DateCoder",
		"decimal",                  "BigDecimalCoder",
		"double",                   "DoubleCoder",
		"float",                    "FloatCoder",
		"int",                      "IntegerCoder",
		"integer",                  "BigIntegerCoder",
		"language",                 "StringCoder",
		"long",                     "LongCoder",
		"month",                    "StringCoder",		
		"negativeInteger",          "BigIntegerCoder",
		"nonNegativeInteger",       "BigIntegerCoder",
		"nonPositiveInteger",       "BigIntegerCoder",
		"positiveInteger",          "BigIntegerCoder",
		"recurringDate",            "StringCoder",		
		"recurringDay",             "StringCoder",		
		"recurringDuration",        "StringCoder",		
		"short",                    "ShortCoder",
		"string",                   "StringCoder",
		"time",                     "TimeCoder",
		"timeDuration",             "StringCoder",		
		"timeInstant",              "StringCoder",		
		"timePeriod",               "StringCoder",		
		"token",                    "StringCoder",
		"unsignedByte",             "ShortCoder",
		"unsignedInt",              "LongCoder",
		"unsignedLong",             "BigIntegerCoder",
		"unsignedShort",            "IntegerCoder",
		"uriReference",             "StringCoder",
		"year",                     "StringCoder",
                "anyList",                  "StringCoder",
                "anyUnion",                 "StringCoder"
	};
	// types in URI: SoapConstants.SCHEMA_APRIL_2000_NS
	private static final String[] coderMap_SCHEMA_APRIL_2000_NS = {
		"ENTITIES",                 "StringCoder",
		"ENTITY",                   "StringCoder",
		"ID",                       "StringCoder",
		"IDREF",                    "StringCoder",
		"IDREFS",                   "StringCoder",
		"NCName",                   "StringCoder",
		"NMTOKEN",                  "StringCoder",
		"NMTOKENS",                 "StringCoder",
		"NOTATION",                 "StringCoder",		
		"Name",                     "StringCoder",
		"QName",                    "StringCoder",
		"binary",                   "StringCoder",		
		"boolean",                  "BooleanCoder",
		"byte",                     "ByteCoder",
		"century",                  "StringCoder",		
		"date",                     "DateCoder",
		"decimal",                  "BigDecimalCoder",
		"double",                   "DoubleCoder",
		"float",                    "FloatCoder",
		"int",                      "IntegerCoder",
		"integer",                  "BigIntegerCoder",
		"language",                 "StringCoder",
		"long",                     "LongCoder",
		"month",                    "StringCoder",		
		"negativeInteger",          "BigIntegerCoder",
		"nonNegativeInteger",       "BigIntegerCoder",
		"nonPositiveInteger",       "BigIntegerCoder",
		"positiveInteger",          "BigIntegerCoder",
		"recurringDate",            "StringCoder",		
		"recurringDay",             "StringCoder",		
		"recurringDuration",        "StringCoder",		
		"short",                    "ShortCoder",
		"string",                   "StringCoder",
		"time",                     "TimeCoder",
		"timeDuration",             "StringCoder",		
		"timeInstant",              "StringCoder",		
		"timePeriod",               "StringCoder",		
		"unsignedByte",             "ShortCoder",
		"unsignedInt",              "LongCoder",
		"unsignedLong",             "BigIntegerCoder",
		"unsignedShort",            "IntegerCoder",
		"uriReference",             "StringCoder",
		"year",                     "StringCoder"
	};
	// types in URI: SoapConstants.SCHEMA_10_NS
	private static final String[] coderMap_SCHEMA_10_NS = {
		"ENTITIES",                 "StringCoder",
		"ENTITY",                   "StringCoder",
		"ID",                       "StringCoder",
		"IDREF",                    "StringCoder",
		"IDREFS",                   "StringCoder",
		"NCName",                   "StringCoder",
		"NMTOKEN",                  "StringCoder",
		"NMTOKENS",                 "StringCoder",
		"NOTATION",                 "StringCoder",		
		"Name",                     "StringCoder",
		"anyURI",                   "StringCoder",
		"base64Binary",             "StringCoder",		
		"boolean",                  "BooleanCoder",
		"byte",                     "ByteCoder",
		"date",                     "DateCoder",
		"dateTime",                 "ISO8601DateTimeCoder",
		"decimal",                  "BigDecimalCoder",
		"double",                   "DoubleCoder",
		"duration",                 "StringCoder",
		"float",                    "FloatCoder",
		"gDay",                     "StringCoder",		
		"gMonth",                   "StringCoder",		
		"gMonthDay",                "StringCoder",
		"gYear",                    "StringCoder",		
		"gYearMonth",               "StringCoder",		
		"hexBinary",                "HexBinaryCoder",
		"int",                      "IntegerCoder",
		"integer",                  "BigIntegerCoder",
		"language",                 "StringCoder",
		"long",                     "LongCoder",
		"negativeInteger",          "BigIntegerCoder",
		"nonNegativeInteger",       "BigIntegerCoder",
		"nonPositiveInteger",       "BigIntegerCoder",
		"normalizedString",         "StringCoder",
		"positiveInteger",          "BigIntegerCoder",
		"QName",                    "QNameCoder",
		"short",                    "ShortCoder",
		"string",                   "StringCoder",
		"time",                     "TimeCoder",
		"token",                    "StringCoder",
		"unsignedByte",             "ShortCoder",
		"unsignedInt",              "LongCoder",
		"unsignedLong",             "BigIntegerCoder",
		"unsignedShort",            "IntegerCoder",
                "anyList",                  "StringCoder",
                "anyUnion",                 "StringCoder"            
	};
	// Java class, type name in SoapConstants.SCHEMA_10_NS, coder class name
	private static final Object[] coderMap_JavaTypes = {
		EncodingStyles.bigDecimalClass != null ? EncodingStyles.bigDecimalClass : (EncodingStyles.bigDecimalClass = loadClass("java.math.BigDecimal")), "decimal",         "BigDecimalCoder",
		EncodingStyles.bigIntegerClass != null ? EncodingStyles.bigIntegerClass : (EncodingStyles.bigIntegerClass = loadClass("java.math.BigInteger")), "integer",         "BigIntegerCoder",
		EncodingStyles.booleanClass != null ? EncodingStyles.booleanClass : (EncodingStyles.booleanClass = loadClass("java.lang.Boolean")), "boolean",                    "BooleanCoder",
		EncodingStyles.byteClass != null ? EncodingStyles.byteClass : (EncodingStyles.byteClass = loadClass("java.lang.Byte")), "byte",                       "ByteCoder",
		EncodingStyles.dateClass != null ? EncodingStyles.dateClass : (EncodingStyles.dateClass = loadClass("java.util.Date")), "dateTime",                   "ISO8601DateTimeCoder",
		EncodingStyles.doubleClass != null ? EncodingStyles.doubleClass : (EncodingStyles.doubleClass = loadClass("java.lang.Double")), "double",                     "DoubleCoder",
		EncodingStyles.floatClass != null ? EncodingStyles.floatClass : (EncodingStyles.floatClass = loadClass("java.lang.Float")), "float",                      "FloatCoder",
		EncodingStyles.integerClass != null ? EncodingStyles.integerClass : (EncodingStyles.integerClass = loadClass("java.lang.Integer")), "int",                        "IntegerCoder",
		EncodingStyles.longClass != null ? EncodingStyles.longClass : (EncodingStyles.longClass = loadClass("java.lang.Long")), "long",                       "LongCoder",
		EncodingStyles.qNameClass != null ? EncodingStyles.qNameClass : (EncodingStyles.qNameClass = loadClass("com.wm.util.QName")), "QName",                      "QNameCoder",
		EncodingStyles.shortClass != null ? EncodingStyles.shortClass : (EncodingStyles.shortClass = loadClass("java.lang.Short")), "short",                      "ShortCoder",
		EncodingStyles.stringClass != null ? EncodingStyles.stringClass : (EncodingStyles.stringClass = loadClass("java.lang.String")), "string",                     "StringCoder",
		EncodingStyles.gregorianCalendarClass != null ? EncodingStyles.gregorianCalendarClass : (EncodingStyles.gregorianCalendarClass = loadClass("java.util.GregorianCalendar")), "dateTime",                   "DateTimeCoder",
		EncodingStyles.mBooleanClass != null ? EncodingStyles.mBooleanClass : (EncodingStyles.mBooleanClass = loadClass("com.wm.data.MBoolean")), "boolean",                    "BooleanCoder",
		EncodingStyles.mByteClass != null ? EncodingStyles.mByteClass : (EncodingStyles.mByteClass = loadClass("com.wm.data.MByte")), "byte",                       "ByteCoder",
		EncodingStyles.mDoubleClass != null ? EncodingStyles.mDoubleClass : (EncodingStyles.mDoubleClass = loadClass("com.wm.data.MDouble")), "double",                     "DoubleCoder",
		EncodingStyles.mFloatClass != null ? EncodingStyles.mFloatClass : (EncodingStyles.mFloatClass = loadClass("com.wm.data.MFloat")), "float",                      "FloatCoder",
		EncodingStyles.mIntegerClass != null ? EncodingStyles.mIntegerClass : (EncodingStyles.mIntegerClass = loadClass("com.wm.data.MInteger")), "int",                        "IntegerCoder",
		EncodingStyles.mLongClass != null ? EncodingStyles.mLongClass : (EncodingStyles.mLongClass = loadClass("com.wm.data.MLong")), "long",                       "LongCoder",
		EncodingStyles.mShortClass != null ? EncodingStyles.mShortClass : (EncodingStyles.mShortClass = loadClass("com.wm.data.MShort")), "short",                      "ShortCoder"
	};
	
	// Java class, type name in SoapConstants.WEBM_SOAP_NS, coder class name
	private static final Object[] coderMap_ComplexJavaTypes = {
		EncodingStyles.isMemDataImplClass != null ? EncodingStyles.isMemDataImplClass : (EncodingStyles.isMemDataImplClass = loadClass("com.wm.data.ISMemDataImpl")), "data",                       "BasicDataCoder",
		EncodingStyles.basicDataClass != null ? EncodingStyles.basicDataClass : (EncodingStyles.basicDataClass = loadClass("com.wm.data.BasicData")), "data",                       "BasicDataCoder",
		EncodingStyles.valuesClass != null ? EncodingStyles.valuesClass : (EncodingStyles.valuesClass = loadClass("com.wm.util.Values")), "data",                       "BasicDataCoder",
		EncodingStyles.iDataClass != null ? EncodingStyles.iDataClass : (EncodingStyles.iDataClass = loadClass("com.wm.data.IData")), "data",                       "BasicDataCoder",
		EncodingStyles.vectorClass != null ? EncodingStyles.vectorClass : (EncodingStyles.vectorClass = loadClass("java.util.Vector")), "Vector",                     "VectorCoder",
		EncodingStyles.hashtableClass != null ? EncodingStyles.hashtableClass : (EncodingStyles.hashtableClass = loadClass("java.util.Hashtable")), "Hashtable",                  "HashtableCoder",
		EncodingStyles.documentClass != null ? EncodingStyles.documentClass : (EncodingStyles.documentClass = loadClass("com.wm.lang.xml.Document")), "xml-1.0-Document",          "DocumentCoder",
		EncodingStyles.elementNodeClass != null ? EncodingStyles.elementNodeClass : (EncodingStyles.elementNodeClass = loadClass("com.wm.lang.xml.ElementNode")), "xml-1.0-Element",            "ElementNodeCoder"
	};
	
	
	/**
	 * Private so that _es, returned by current(), is the only instance.
	 */
	private EncodingStyles()
	{
    }

	/**
	 * Fills one EncodingRegistry and files it under SOAP_ENCODING_11_NS. An exception in any table
	 * aborts the remaining entries, but the partial registry is still registered.
	 */
	private void bootstrap()
	{
		EncodingRegistry er = new EncodingRegistry();
		int counter = 0;
		try {
			// Entries are triples (class, SCHEMA_10_NS local name, coder). The length - 2 bound
			// skips a trailing incomplete triple: 60 entries give i = 0, 3, ..., 57.
			for (int i = 0; i < coderMap_JavaTypes.length - 2; i += 3) {
				// Registers only the class-to-type direction. The type-to-coder direction for
				// these names comes from coderMap_SCHEMA_10_NS below, so "dateTime" decodes with
				// ISO8601DateTimeCoder even though GregorianCalendar encodes with DateTimeCoder.
				er.register((Class)coderMap_JavaTypes[i], 
					QName.create(SoapConstants.SCHEMA_10_NS, Name.create((String) coderMap_JavaTypes[i + 1])),
					getITypeCoder((String) coderMap_JavaTypes[i + 2]));
				counter++;
			}
			// These WEBM_SOAP_NS types appear in no name table, so both directions are registered
			// here. Four classes share "data", so that QName is registered four times, always with
			// the same cached BasicDataCoder.
			for (int i = 0; i < coderMap_ComplexJavaTypes.length - 2; i += 3) {
				Name n = Name.create((String) coderMap_ComplexJavaTypes[i + 1]);
				QName q = QName.create(SoapConstants.WEBM_SOAP_NS, n);
				ITypeCoder it = getITypeCoder((String) coderMap_ComplexJavaTypes[i + 2]);
				er.register((Class) coderMap_ComplexJavaTypes[i], q, it);
				er.register(q, it);
				counter++;
			}

			// byte[] maps to "base64" in the default encoding style
			Name n = Name.create("base64");
			QName q = QName.create(SoapConstants.DEFAULT_ENCODING_STYLE, n);
			ITypeCoder it = getITypeCoder("Base64Coder");
			// "[B" is the JVM name of byte[]. It is resolved lazily, as in the tables above.
			er.register(byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B")), q, it);	// byte[]
			er.register(q, it);
			counter++;

			n = Name.create("anyType");
			q = QName.create(SoapConstants.SCHEMA_10_NS, n);
			it = getITypeCoder("ObjectCoder");
			er.register(objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")), q, it);
			er.register(q, it);
			counter++;

			// Entries are (local name, coder name) pairs; the length - 1 bound skips an unpaired
			// trailing name.
			for (int i = 0; i < coderMap_SCHEMA_10_NS.length - 1; i += 2) {
				er.register(QName.create(SoapConstants.SCHEMA_10_NS, Name.create(coderMap_SCHEMA_10_NS[i])), getITypeCoder(coderMap_SCHEMA_10_NS[i + 1]));
				counter++;				
			}
			for (int i = 0; i < coderMap_SCHEMA_OCTOBER_2000_NS.length - 1; i += 2) {
				er.register(QName.create(SoapConstants.SCHEMA_OCTOBER_2000_NS, Name.create(coderMap_SCHEMA_OCTOBER_2000_NS[i])), getITypeCoder(coderMap_SCHEMA_OCTOBER_2000_NS[i + 1]));
				counter++;				
			}
			for (int i = 0; i < coderMap_SCHEMA_APRIL_2000_NS.length - 1; i += 2) {
				er.register(QName.create(SoapConstants.SCHEMA_APRIL_2000_NS, Name.create(coderMap_SCHEMA_APRIL_2000_NS[i])), getITypeCoder(coderMap_SCHEMA_APRIL_2000_NS[i + 1]));
				// The April 2000 names are also registered under SOAP_ENCODING_11_NS, so a type
				// such as "int" in the SOAP encoding namespace gets the same IntegerCoder.
				er.register(QName.create(SoapConstants.SOAP_ENCODING_11_NS, Name.create(coderMap_SCHEMA_APRIL_2000_NS[i])), getITypeCoder(coderMap_SCHEMA_APRIL_2000_NS[i + 1]));
				counter++;				
			}
		}
		catch (Exception ex) {
			// Only logged. Registration stops here, and the partial registry is still registered
			// below.
			JournalLogger.log(14, 76, 2);
		}
		try {
			// Fails only if this style is already present, for example after an external register
			// call.
			register(SoapConstants.SOAP_ENCODING_11_NS, er);
		}
		catch (Exception ex) {
			JournalLogger.log(14, 76, 2);
		}
		bootstrapped = true;
	}

	static Class bigDecimalClass;
	static Class bigIntegerClass;
	static Class booleanClass;
	static Class byteClass;
	static Class dateClass;
	static Class doubleClass;
	static Class floatClass;
	static Class integerClass;
	static Class longClass;
	static Class qNameClass;
	static Class shortClass;
	static Class stringClass;
	static Class gregorianCalendarClass;
	static Class mBooleanClass;
	static Class mByteClass;
	static Class mDoubleClass;
	static Class mFloatClass;
	static Class mIntegerClass;
	static Class mLongClass;
	static Class mShortClass;
	static Class isMemDataImplClass;
	static Class basicDataClass;
	static Class valuesClass;
	static Class iDataClass;
	static Class vectorClass;
	static Class hashtableClass;
	static Class documentClass;
	static Class elementNodeClass;
	static Class soapCoderExceptionBundleClass;
	static Class byteArrayClass;
	static Class objectClass;
	
	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError. When called from the
	 * static table initializers, this makes loading EncodingStyles itself fail.
	 */
	static Class loadClass(String className) {
		Class clazz = null;
		try {
			clazz = Class.forName(className);
		}
		catch (ClassNotFoundException cnfEx) {
			throw new NoClassDefFoundError(cnfEx.getMessage());
		}
		return clazz;
	}
	
	/**
	 * Returns null for any style other than SOAP 1.1 encoding, NULL or NO_CLAIMS. All are matched
	 * by reference.
	 */
	static final StyleDecoder createStyleDecoder(Name encodingStyle, Context context) {

		if (encodingStyle == SoapConstants.SOAP_ENCODING_11_NS) {
			// This call also triggers bootstrap if it has not run yet.
			EncodingRegistry er = current().getEncodingRegistry(encodingStyle);
			return new SOAP11Decoder(context, er);
		}
		else if ((encodingStyle == NULL) ||
				(encodingStyle == NO_CLAIMS)) {
			// no encoding style given
			return new BogusDecoder(context, null);
		}
		return null;
	}
	
	/**
	 * Only SOAP 1.1 encoding has an encoder. Every other style, including NULL and NO_CLAIMS,
	 * yields null.
	 */
	static final StyleEncoder createStyleEncoder(Name encodingStyle, Writer writer, Context context) {

		if (encodingStyle == SoapConstants.SOAP_ENCODING_11_NS) {
			return new Soap11Encoder(writer, context);
		}

		return null;
	}

	public final static EncodingStyles current() {
		return _es;
	}
	
	/**
	 * Bootstraps on first use. Returns null for a style that was never registered or has been
	 * unregistered.
	 */
	public EncodingRegistry getEncodingRegistry(Name encodingStyle)
	{
		if (!bootstrapped) {
			bootstrap();
		}
		return (EncodingRegistry) _styles.get(encodingStyle);
	}

	/**
	 * Loads "com.wm.soap.encoding." + typeCoderName through its no-argument constructor. On
	 * failure it prints the trace and returns null, and the null is not cached, so the next call
	 * tries again.
	 */
	private ITypeCoder getITypeCoder(String typeCoderName) {
		ITypeCoder typeCoder = null;
		if (typeCoderNames.containsKey(typeCoderName)) {
			typeCoder = (ITypeCoder) typeCoderNames.get(typeCoderName);
		} else {
			try {
				Class clazz = Class.forName("com.wm.soap.encoding." + typeCoderName);
				typeCoder = (ITypeCoder) clazz.newInstance();
				typeCoderNames.put(typeCoderName, typeCoder);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return(typeCoder);
	}


	/**
	 * getEncodingRegistry has already registered SOAP_ENCODING_11_NS by bootstrapping, so the
	 * register call below finds it present and prints a duplicate-entry SoapCoderException.
	 */
	public static void main(String[] args) {
		EncodingStyles es = current();
		EncodingRegistry er = es.getEncodingRegistry(SoapConstants.SOAP_ENCODING_11_NS);
		try {
			es.register(SoapConstants.SOAP_ENCODING_11_NS, er);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws SoapCoderException with DUPLICATE_ENTRY if the style already has a registry; the
	 * existing one is left unchanged.
	 */
	void register(Name encodingStyle, EncodingRegistry encodingRegistry) throws SoapCoderException {
		if (_styles.containsKey(encodingStyle)) {
			throw new SoapCoderException(soapCoderExceptionBundleClass != null ? soapCoderExceptionBundleClass : (soapCoderExceptionBundleClass = loadClass("com.wm.soap.coder.resources.SoapCoderExceptionBundle")),
				SoapCoderExceptionBundle.DUPLICATE_ENTRY, "", encodingStyle.toString());
		}
		_styles.put(encodingStyle, encodingRegistry);
	}

	/**
	 * Does not reset bootstrapped. After the SOAP 1.1 style is removed, getEncodingRegistry
	 * returns null for it until someone registers it again.
	 */
	void unregister(Name encodingStyle) {
		_styles.remove(encodingStyle);
	}
}
