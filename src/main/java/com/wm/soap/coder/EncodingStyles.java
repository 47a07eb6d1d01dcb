/*
 * Keeps one shared table from encoding style names to EncodingRegistry objects, filled lazily the
 * first time a registry is asked for. Bootstrap builds a single registry for the SOAP 1.1 encoding
 * style from static tables. These tables pair Java classes and XML schema type names with coder
 * class names. Each coder is created by reflection, and one instance is reused per coder name.
 * createStyleDecoder and createStyleEncoder choose a decoder or encoder by encoding style, and the
 * decoder is handed the bootstrapped registry. register and unregister edit the table, and
 * register refuses a style that is already present.
 */
package com.wm.soap.coder;

import com.wm.soap.coder.resources.SoapCoderExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;

import java.io.Writer;
import java.util.Hashtable;

/**
 * The constructor is private and current() returns the one instance held in a static field, so
 * every caller shares the same style table and coder cache.
 */
public class EncodingStyles {
	private static final boolean debug = false;
	/**
	 * Maps an encoding style Name to its EncodingRegistry and is read by getEncodingRegistry. As a
	 * Hashtable it rejects null keys and values, so passing a null style or registry to register
	 * throws NullPointerException.
	 */
	Hashtable _styles = new Hashtable(11);
	/**
	 * Caches coder instances keyed by the short coder class name such as "StringCoder", so every
	 * table row naming the same coder shares one instance.
	 */
	Hashtable typeCoderNames = new Hashtable();
	
	final static EncodingStyles _es = new EncodingStyles();
	/**
	 * NULL and NO_CLAIMS are the two Names that createStyleDecoder treats as "no encoding style
	 * given". They are compared by reference, so a caller must pass these exact objects.
	 */
	final static Name NULL = Name.create("NULL");
	final static Name NO_CLAIMS = Name.create("");

	/**
	 * Set at the end of bootstrap whether or not the registrations succeeded, so
	 * getEncodingRegistry does not repeat a bootstrap that has completed.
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
		java.math.BigDecimal.class, "decimal",         "BigDecimalCoder",
		java.math.BigInteger.class, "integer",         "BigIntegerCoder",
		Boolean.class, "boolean",                    "BooleanCoder",
		Byte.class, "byte",                       "ByteCoder",
		java.util.Date.class, "dateTime",                   "ISO8601DateTimeCoder",
		Double.class, "double",                     "DoubleCoder",
		Float.class, "float",                      "FloatCoder",
		Integer.class, "int",                        "IntegerCoder",
		Long.class, "long",                       "LongCoder",
		QName.class, "QName",                      "QNameCoder",
		Short.class, "short",                      "ShortCoder",
		String.class, "string",                     "StringCoder",
		java.util.GregorianCalendar.class, "dateTime",                   "DateTimeCoder",
		com.wm.data.MBoolean.class, "boolean",                    "BooleanCoder",
		com.wm.data.MByte.class, "byte",                       "ByteCoder",
		com.wm.data.MDouble.class, "double",                     "DoubleCoder",
		com.wm.data.MFloat.class, "float",                      "FloatCoder",
		com.wm.data.MInteger.class, "int",                        "IntegerCoder",
		com.wm.data.MLong.class, "long",                       "LongCoder",
		com.wm.data.MShort.class, "short",                      "ShortCoder"
	};
	
	// Java class, type name in SoapConstants.WEBM_SOAP_NS, coder class name
	private static final Object[] coderMap_ComplexJavaTypes = {
		com.wm.data.ISMemDataImpl.class, "data",                       "BasicDataCoder",
		com.wm.data.BasicData.class, "data",                       "BasicDataCoder",
		com.wm.util.Values.class, "data",                       "BasicDataCoder",
		com.wm.data.IData.class, "data",                       "BasicDataCoder",
		java.util.Vector.class, "Vector",                     "VectorCoder",
		Hashtable.class, "Hashtable",                  "HashtableCoder",
		com.wm.lang.xml.Document.class, "xml-1.0-Document",          "DocumentCoder",
		com.wm.lang.xml.ElementNode.class, "xml-1.0-Element",            "ElementNodeCoder"
	};
	
	
	private EncodingStyles()
	{
    }

	private void bootstrap()
	{
		// One registry collects every mapping below and is stored under the SOAP 1.1 encoding
		// style at the end.
		EncodingRegistry er = new EncodingRegistry();
		int counter = 0;
		try {
			// The Java type table holds triples of class, SCHEMA_10_NS type name and coder name.
			// Stepping by 3 with the bound length - 2 visits every triple: 20 triples give 60
			// entries, and i runs 0, 3, ..., 57.
			for (int i = 0; i < coderMap_JavaTypes.length - 2; i += 3) {
				er.register((Class)coderMap_JavaTypes[i], 
					QName.create(SoapConstants.SCHEMA_10_NS, Name.create((String) coderMap_JavaTypes[i + 1])),
					getITypeCoder((String) coderMap_JavaTypes[i + 2]));
				counter++;
			}
			// Complex types live in WEBM_SOAP_NS and get both a class mapping and a QName-to-coder
			// mapping. Several classes share one QName; for example, four data classes all map to
			// "data" with BasicDataCoder.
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
			// byte[] has no table row, so it is registered here both ways under "base64" in the
			// default encoding style, with Base64Coder.
			QName q = QName.create(SoapConstants.DEFAULT_ENCODING_STYLE, n);
			ITypeCoder it = getITypeCoder("Base64Coder");
			er.register(byte[].class, q, it);	// byte[]
			er.register(q, it);
			counter++;

			// Object is registered both ways against the schema type "anyType" with ObjectCoder.
			n = Name.create("anyType");
			q = QName.create(SoapConstants.SCHEMA_10_NS, n);
			it = getITypeCoder("ObjectCoder");
			er.register(Object.class, q, it);
			er.register(q, it);
			counter++;

			// The schema tables hold pairs of type local name and coder name, and the bound length
			// - 1 with step 2 reaches every pair. These rows add QName-to-coder entries only, with
			// no Java class.
			for (int i = 0; i < coderMap_SCHEMA_10_NS.length - 1; i += 2) {
				er.register(QName.create(SoapConstants.SCHEMA_10_NS, Name.create(coderMap_SCHEMA_10_NS[i])), getITypeCoder(coderMap_SCHEMA_10_NS[i + 1]));
				counter++;				
			}
			for (int i = 0; i < coderMap_SCHEMA_OCTOBER_2000_NS.length - 1; i += 2) {
				er.register(QName.create(SoapConstants.SCHEMA_OCTOBER_2000_NS, Name.create(coderMap_SCHEMA_OCTOBER_2000_NS[i])), getITypeCoder(coderMap_SCHEMA_OCTOBER_2000_NS[i + 1]));
				counter++;				
			}
			// Each April 2000 name is registered twice with the same coder. For example, "int"
			// becomes IntegerCoder under both SCHEMA_APRIL_2000_NS and SOAP_ENCODING_11_NS.
			for (int i = 0; i < coderMap_SCHEMA_APRIL_2000_NS.length - 1; i += 2) {
				er.register(QName.create(SoapConstants.SCHEMA_APRIL_2000_NS, Name.create(coderMap_SCHEMA_APRIL_2000_NS[i])), getITypeCoder(coderMap_SCHEMA_APRIL_2000_NS[i + 1]));
				er.register(QName.create(SoapConstants.SOAP_ENCODING_11_NS, Name.create(coderMap_SCHEMA_APRIL_2000_NS[i])), getITypeCoder(coderMap_SCHEMA_APRIL_2000_NS[i + 1]));
				counter++;				
			}
		}
		catch (Exception ex) {
			// An exception here stops the remaining registrations and is only logged as a warning;
			// the partly filled registry is still registered below. A coder class that fails to
			// load does not land here, because getITypeCoder returns null instead of throwing.
			JournalLogger.log(14, JournalLogger.FAC_CODER, JournalLogger.WARNING);
		}
		try {
			// Throws the duplicate-entry exception if the style is already in the table; that
			// exception is also only logged.
			register(SoapConstants.SOAP_ENCODING_11_NS, er);
		}
		catch (Exception ex) {
			JournalLogger.log(14, JournalLogger.FAC_CODER, JournalLogger.WARNING);
		}
		bootstrapped = true;
	}

	/**
	 * Chooses a decoder by encoding style identity. SOAP 1.1 gets SOAP11Decoder with the shared
	 * registry, and fetching that registry may trigger bootstrap. NULL or NO_CLAIMS get
	 * BogusDecoder with no registry. Any other style yields null, including an equal but distinct
	 * Name object.
	 */
	static final StyleDecoder createStyleDecoder(Name encodingStyle, Context context) {

		if (encodingStyle == SoapConstants.SOAP_ENCODING_11_NS) {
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
	 * Only SOAP 1.1 has an encoder, and it receives no registry, so this method never calls
	 * getEncodingRegistry. Every other style returns null.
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
	 * Bootstraps on the first call, then looks up the style. Returns null for a style that was
	 * never registered or was removed by unregister.
	 */
	public EncodingRegistry getEncodingRegistry(Name encodingStyle)
	{
		if (!bootstrapped) {
			bootstrap();
		}
		return (EncodingRegistry) _styles.get(encodingStyle);
	}

	/**
	 * Returns the cached coder for the name, or loads the class "com.wm.soap.encoding." + name;
	 * for example, "IntegerCoder" becomes com.wm.soap.encoding.IntegerCoder. The new instance
	 * comes from the no-argument constructor and is then cached. On any failure the stack trace is
	 * printed, nothing is cached and null is returned, so a later call with the same name tries
	 * again.
	 */
	private ITypeCoder getITypeCoder(String typeCoderName) {
		ITypeCoder typeCoder = null;
		if (typeCoderNames.containsKey(typeCoderName)) {
			typeCoder = (ITypeCoder) typeCoderNames.get(typeCoderName);
		} else {
			try {
				Class clazz = Class.forName("com.wm.soap.encoding." + typeCoderName);
				// The cast requires the loaded class to implement ITypeCoder; a ClassCastException
				// is caught by the same handler.
				typeCoder = (ITypeCoder) clazz.newInstance();
				typeCoderNames.put(typeCoderName, typeCoder);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return(typeCoder);
	}


	/**
	 * Fetching the registry bootstraps, and bootstrap already registers the SOAP 1.1 style. The
	 * register call that follows therefore finds the key, throws the duplicate-entry exception,
	 * and the exception is printed.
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
	 * Adds a registry only for a style not yet present. An existing entry is never replaced; it
	 * must first be removed with unregister.
	 */
	void register(Name encodingStyle, EncodingRegistry encodingRegistry) throws SoapCoderException {
		if (_styles.containsKey(encodingStyle)) {
			throw new SoapCoderException(SoapCoderExceptionBundle.class,
				SoapCoderExceptionBundle.DUPLICATE_ENTRY, "", encodingStyle.toString());
		}
		_styles.put(encodingStyle, encodingRegistry);
	}

	/**
	 * Removing an absent style does nothing. Removing the SOAP 1.1 style after bootstrap makes
	 * getEncodingRegistry return null for it, because bootstrapped stays true and bootstrap is not
	 * rerun.
	 */
	void unregister(Name encodingStyle) {
		_styles.remove(encodingStyle);
	}
}
