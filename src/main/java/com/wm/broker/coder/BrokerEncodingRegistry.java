/*
 * Keeps one shared registry that maps Java classes and XML Schema type names to broker type
 * coders, plus a reverse table from a coder's numeric broker type to the Java class last
 * registered for it. Callers reach the single instance through current(), which fills it on first
 * use. Built-in Java class coders are registered directly, two names in WEBM_NS get legacy coders,
 * and every schema simple type from getSimpleTypeMap is bound to a coder whose class is loaded by
 * name. Lookups go through getTypeCoder and getBrokerType, register and unregister keep the three
 * tables in step, and list and toString render their contents. Registering a key that already has
 * a coder, or removing one that has none, throws BrokerCoderException.
 */
package com.wm.broker.coder;

import com.wm.broker.coder.resources.BrokerCoderExceptionBundle;
import com.wm.broker.encoding.BigDecimalCoder;
import com.wm.broker.encoding.BigIntegerCoder;
import com.wm.broker.encoding.BooleanCoder;
import com.wm.broker.encoding.ByteCoder;
import com.wm.broker.encoding.CharacterCoder;
import com.wm.broker.encoding.DateCoder;
import com.wm.broker.encoding.DoubleCoder;
import com.wm.broker.encoding.FloatCoder;
import com.wm.broker.encoding.GregorianCalendarCoder;
import com.wm.broker.encoding.IntegerCoder;
import com.wm.broker.encoding.LegacyCharacterCoder;
import com.wm.broker.encoding.LegacyStringCoder;
import com.wm.broker.encoding.LongCoder;
import com.wm.broker.encoding.ShortCoder;
import com.wm.broker.encoding.UnicodeValueCoder;
import com.wm.data.ISMemDataImpl;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

/**
 * Implements BrokerConstants so that the namespace constants used in bootstrap and
 * getSimpleTypeMap can be named without a prefix.
 */
class BrokerEncodingRegistry implements BrokerConstants {

    /**
     * Coder per exact Java class; register(Class, ...) also records the coder's broker type in
     * _brokerTypeToJava, so the two tables are changed together.
     */
    private Hashtable _javaCoders;
	/**
	 * Coder per schema QName; these entries never touch _brokerTypeToJava, so a coder registered
	 * only by schema type cannot be found through getTypeCoder(int).
	 */
	private Hashtable _schemaCoders;
    /**
     * Broker type code to Java class; a later registration with the same code overwrites the
     * earlier class, so each code maps to at most one class, the one registered last and not since
     * removed.
     */
    private Hashtable _brokerTypeToJava;

    /**
     * Returned by both getBrokerType lookups when no coder is registered for the key.
     */
    private static final int BROKER_TYPE_UNKNOWN = -1;

    /**
     * Set once bootstrap has run, whether or not every registration succeeded; it is only written
     * while holding the class lock.
     */
    private static boolean bootstrapped = false;

    /**
     * The single instance, created with empty tables when the class loads and filled later by
     * bootstrap rather than here.
     */
    static final BrokerEncodingRegistry _er =
        new BrokerEncodingRegistry();

    /**
     * Private so that _er stays the only instance; 11 is only an initial capacity, and the tables
     * grow as entries are added.
     */
    private BrokerEncodingRegistry() {
        _javaCoders = new Hashtable(11);
        _schemaCoders = new Hashtable(11);
        _brokerTypeToJava = new Hashtable(11);
    }

    /**
     * Fills _er on first use: Java classes first, then the two legacy schema names, then the
     * schema simple types from getSimpleTypeMap.
     */
    private static void bootstrap() {
        // Locking the class and rechecking bootstrapped inside means two threads racing through
        // current() cannot both register, which would otherwise end in duplicate-key exceptions.
        synchronized (BrokerEncodingRegistry.class) {
            if (!bootstrapped) {
            	try {
	                // byte[].class and ISMemDataImpl.class are keys by exact class, so a value of
	                // another IData implementation does not match this entry in
	                // getTypeCoder(Class).
	                _er.register(byte[].class,                    new byteArrayCoder());
	                _er.register(ISMemDataImpl.class,             new ISMemDataCoder());

	                // Kept in a local so the same instance serves String.class and, through the
	                // coders cache below, every schema type mapped to UnicodeValueCoder.
	                IBrokerTypeCoder stringCoder =                new UnicodeValueCoder();
	                _er.register(BigDecimal.class,                new BigDecimalCoder());
	                _er.register(BigInteger.class,                new BigIntegerCoder());
                // Each register(Class, ...) call also sets the reverse entry for its coder's
                // broker type, so if two classes here share a code, the later line wins in
                // getTypeCoder(int).
                _er.register(GregorianCalendar.class,                new GregorianCalendarCoder());
                _er.register(Byte.class,                      new ByteCoder());
                _er.register(Character.class,                 new CharacterCoder());
                _er.register(String.class,                    stringCoder);
                _er.register(Boolean.class,                   new BooleanCoder());
                _er.register(Double.class,                    new DoubleCoder());
                _er.register(Float.class,                     new FloatCoder());
                _er.register(Long.class,                      new LongCoder());
                _er.register(Short.class,                     new ShortCoder());
                _er.register(Integer.class,                   new IntegerCoder());
                    _er.register(java.util.Date.class,            new DateCoder());                   
                    // These two names are registered as schema types, not Java classes, so they
                    // only change _schemaCoders.
                    _er.register(QName.create(WEBM_NS, Name.create("ISOLatin1String")),new LegacyStringCoder());
                    _er.register(QName.create(WEBM_NS, Name.create("ISOLatin1Character")), new LegacyCharacterCoder());

	                // Cache from coder class name to instance, so each class named in the simple
	                // type map is instantiated once and shared by all schema types that name it;
	                // seeding it with stringCoder makes those types reuse the String.class coder.
	                Hashtable coders = new Hashtable();
                coders.put("com.wm.broker.encoding.UnicodeValueCoder", stringCoder);

	                // Each entry pairs a coder class name, the key, with one schema QName, the
	                // value; the keys repeat across many entries.
	                IData simpleTypeMap = getSimpleTypeMap();
	                IDataCursor mc = simpleTypeMap.getCursor();
                    // A failing entry is skipped with continue so that the entries after it still
                    // register.
                    while (mc.next()) {
	                	String className = mc.getKey();
	                	QName schemaType = (QName) mc.getValue();

	                	// Example: the first entry naming SchemaIntCoder misses the cache, loads
	                	// and instantiates the class, and stores it; later entries for int and
	                	// unsignedShort in every namespace then get that same object.
	                	IBrokerTypeCoder coder = (IBrokerTypeCoder) coders.get(className);
	                	if (coder == null) {
	                		Class clazz = null;
	                		try {
	                			// newInstance needs an accessible no-argument constructor; a class
	                			// that is missing, cannot be instantiated, or is not an
	                			// IBrokerTypeCoder ends in the catch below.
	                			clazz = Class.forName(className);
	                			coder = (IBrokerTypeCoder) clazz.newInstance();
	                			coders.put(className, coder);
	                		} catch (Exception e) {
				            	// The failure is logged with the class name and only this schema
				            	// type is skipped; since nothing is cached for the failing name,
				            	// every later entry naming it tries again and logs again.
				            	JournalLogger.log(31,JournalLogger.FAC_CODER,JournalLogger.ERROR, className);
	 		                    continue;
	                		}
	                	}
	                	// A QName already present in _schemaCoders makes register throw, which
	                	// leaves this loop entirely and skips the remaining entries.
	                	_er.register(schemaType, coder);
	                }
            	} catch (Exception ex) {
            		// An exception from any register call, such as a duplicate key, lands here;
            		// the registrations made before it stay in place and the remaining ones are
            		// not attempted.
            		ex.printStackTrace();
	            }
                // Set even after a caught failure, so a partial registry is not refilled by later
                // calls to current().
                bootstrapped = true;
            }
        }
    }

    /**
     * Reads bootstrapped without the lock as a fast path; while it is still false, bootstrap takes
     * the lock and rechecks before doing any work.
     */
    static final BrokerEncodingRegistry current() {
        if (!bootstrapped)
            bootstrap();
        return _er;
    }

    /**
     * Turns a coder's numeric broker type into the label shown in list(); a code with no case
     * returns the fallback text instead of failing, so list() still produces a row.
     */
    private String getBrokerType(IBrokerTypeCoder coder) {
        int brokerType = coder.getBrokerType();

        switch (brokerType) {

            case 1:
                return "BYTE";

            case 2:
                return "SHORT";

            case 4:
                return "INT";

            case 8:
                return "LONG";

            case 20:
                return "FLOAT";

            case 24:
                return "DOUBLE";

            case 33:
                return "BOOLEAN";

            case 49:
                return "CHAR";

            case 65:
                return "STRING";

            case 50:
                return "UNICODE_CHAR";

            case 66:
                return "UNICODE_STRING";

            case 40:
                return "DATE";

            case 129:
                return "SEQUENCE";
            case 130:
                return "STRUCTURE";

            default:
                return "I don't know";
        }
    }

    /**
     * Looks up by schema QName only and returns BROKER_TYPE_UNKNOWN, -1, when no coder is
     * registered, so callers test for a miss without a null check.
     */
    int getBrokerType(QName schemaType) {
        IBrokerTypeCoder coder =
            (IBrokerTypeCoder) _schemaCoders.get(schemaType);
        if (coder == null)
            return BROKER_TYPE_UNKNOWN;
        else
            return coder.getBrokerType();
    }

    /**
     * Keyed by the exact Class object; a subclass of a registered class does not match, because
     * Class equality is identity.
     */
    int getBrokerType(Class javaType) {
        IBrokerTypeCoder coder =
            (IBrokerTypeCoder) _javaCoders.get(javaType);
        if (coder == null)
            return BROKER_TYPE_UNKNOWN;
        else
            return coder.getBrokerType();
    }

    /**
     * Builds the pairs of coder class name and schema type that bootstrap registers; the classes
     * are loaded by name there, so a name that does not resolve only drops its own schema types.
     */
    private static final IData getSimpleTypeMap() {

        IData map = IDataFactory.create();
        IDataCursor mc = map.getCursor();

        // These strings are passed to Class.forName, so renaming a coder class means updating its
        // string here as well.
        String _string =        "com.wm.broker.encoding.UnicodeValueCoder";
        String _boolean =       "com.wm.broker.encoding.SchemaBooleanCoder";
        String _byte =          "com.wm.broker.encoding.SchemaByteCoder";
        String _date =          "com.wm.broker.encoding.SchemaDateCoder";
        String _dateTime =      "com.wm.broker.encoding.SchemaDateTimeCoder";
        String _double =        "com.wm.broker.encoding.SchemaDoubleCoder";
        String _float =         "com.wm.broker.encoding.SchemaFloatCoder";
        String _int =           "com.wm.broker.encoding.SchemaIntCoder";
        String _long =          "com.wm.broker.encoding.SchemaLongCoder";
        String _short =         "com.wm.broker.encoding.SchemaShortCoder";
        String _time =          "com.wm.broker.encoding.SchemaTimeCoder";

            // Types without a fixed-width Java counterpart, such as decimal, integer, duration,
            // the date parts and the binary encodings, are carried by the Unicode string coder.
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("anySimpleType")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("string")));
            mc.insertAfter(_boolean,  QName.create(SCHEMA_10_NS, 				Name.create("boolean")));
            mc.insertAfter(_string,	  QName.create(SCHEMA_10_NS, 				Name.create("decimal")));
            mc.insertAfter(_float,	  QName.create(SCHEMA_10_NS, 				Name.create("float")));
            mc.insertAfter(_double,   QName.create(SCHEMA_10_NS, 				Name.create("double")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("duration")));
            mc.insertAfter(_dateTime, QName.create(SCHEMA_10_NS, 				Name.create("dateTime")));
            mc.insertAfter(_time,     QName.create(SCHEMA_10_NS, 				Name.create("time")));
            mc.insertAfter(_date,     QName.create(SCHEMA_10_NS, 				Name.create("date")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS,				Name.create("gYearMonth")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("gYear")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("gMonthDay")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("gDay")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("gMonth")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("hexBinary")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("base64Binary")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("anyURI")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("QName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("NOTATION")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("normalizedString")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("token")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("language")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS,				Name.create("NMTOKEN")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("NMTOKENS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 			 	Name.create("Name")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("NCName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("ID")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("IDREF")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("IDREFS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("ENTITY")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("ENTITIES")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("integer")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("nonPositiveInteger")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("negativeInteger")));
            mc.insertAfter(_long,     QName.create(SCHEMA_10_NS, 				Name.create("long")));
            mc.insertAfter(_int,      QName.create(SCHEMA_10_NS, 				Name.create("int")));
            mc.insertAfter(_short,    QName.create(SCHEMA_10_NS, 				Name.create("short")));
            mc.insertAfter(_byte,     QName.create(SCHEMA_10_NS, 				Name.create("byte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("nonNegativeInteger")));
            // unsignedLong reaches 18446744073709551615, above the long maximum
            // 9223372036854775807, so it falls back to the string coder like the unbounded integer
            // types.
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS, 				Name.create("unsignedLong")));
            // Each unsigned type uses the next wider signed coder because its range exceeds its
            // own width: unsignedInt reaches 4294967295, above the int maximum 2147483647 but
            // within long; unsignedShort reaches 65535, above 32767; unsignedByte reaches 255,
            // above 127.
            mc.insertAfter(_long,     QName.create(SCHEMA_10_NS, 				Name.create("unsignedInt")));
            mc.insertAfter(_int,      QName.create(SCHEMA_10_NS, 		 		Name.create("unsignedShort")));
            mc.insertAfter(_short,    QName.create(SCHEMA_10_NS, 				Name.create("unsignedByte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_10_NS,				Name.create("positiveInteger")));


            // October 2000 Schema Types
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("anySimpleType")));
            // Each namespace block is registered separately, since the same local name in two
            // namespaces forms two distinct QNames; within one block a local name must not repeat,
            // or register throws during bootstrap and the later entries are lost.
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("string")));
            mc.insertAfter(_boolean,  QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("boolean")));
            mc.insertAfter(_float,	  QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("float")));
            mc.insertAfter(_double,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("double")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("decimal")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("timeDuration")));
            // In this vocabulary recurringDuration and timeInstant use the dateTime coder, while
            // timeDuration and timePeriod stay strings.
            mc.insertAfter(_dateTime, QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("recurringDuration")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("binary")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("uriReference")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("ID")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("IDREF")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("ENTITY")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("QName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("CDATA")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("token")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("language")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("IDREFS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("ENTITIES")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("NMTOKEN")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("NMTOKENS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("Name")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("NCName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("NOTATION")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("integer")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("nonPositiveInteger")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("negativeInteger")));
            mc.insertAfter(_long,     QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("long")));
            mc.insertAfter(_int,      QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("int")));
            mc.insertAfter(_short,    QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("short")));
            mc.insertAfter(_byte,     QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("byte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("nonNegativeInteger")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("unsignedLong")));
            mc.insertAfter(_long,     QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("unsignedInt")));
            mc.insertAfter(_int,      QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("unsignedShort")));
            mc.insertAfter(_short,    QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("unsignedByte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("positiveInteger")));
            mc.insertAfter(_dateTime, QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("timeInstant")));
            mc.insertAfter(_time,     QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("time")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,     	Name.create("timePeriod")));
            mc.insertAfter(_date,     QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("date")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("month")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("year")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("century")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("recurringDate")));
            mc.insertAfter(_string,   QName.create(SCHEMA_OCTOBER_2000_NS,		Name.create("recurringDay")));

            // September 2000 Schema Types
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("anySimpleType")));
            // Same local names and coder choices as the October block, entry for entry.
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("string")));
            mc.insertAfter(_boolean,  QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("boolean")));
            mc.insertAfter(_float,	  QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("float")));
            mc.insertAfter(_double,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("double")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("decimal")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("timeDuration")));
            mc.insertAfter(_dateTime, QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("recurringDuration")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("binary")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("uriReference")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("ID")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("IDREF")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("ENTITY")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("QName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("CDATA")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("token")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("language")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("IDREFS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("ENTITIES")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("NMTOKEN")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("NMTOKENS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("Name")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("NCName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("NOTATION")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("integer")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("nonPositiveInteger")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("negativeInteger")));
            mc.insertAfter(_long,     QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("long")));
            mc.insertAfter(_int,      QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("int")));
            mc.insertAfter(_short,    QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("short")));
            mc.insertAfter(_byte,     QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("byte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("nonNegativeInteger")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("unsignedLong")));
            mc.insertAfter(_long,     QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("unsignedInt")));
            mc.insertAfter(_int,      QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("unsignedShort")));
            mc.insertAfter(_short,    QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("unsignedByte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("positiveInteger")));
            mc.insertAfter(_dateTime, QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("timeInstant")));
            mc.insertAfter(_time,     QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("time")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,    Name.create("timePeriod")));
            mc.insertAfter(_date,     QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("date")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("month")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("year")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("century")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("recurringDate")));
            mc.insertAfter(_string,   QName.create(SCHEMA_SEPTEMBER_2000_NS,	Name.create("recurringDay")));

            // April 2000 Schema Types
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,	Name.create("urSimpleType")));
            // urSimpleType takes the place of anySimpleType, and CDATA and token have no entry in
            // this block; the other coder choices match the October and September blocks.
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("string")));
            mc.insertAfter(_boolean,  QName.create(SCHEMA_APRIL_2000_NS,    Name.create("boolean")));
            mc.insertAfter(_float,	  QName.create(SCHEMA_APRIL_2000_NS,	Name.create("float")));
            mc.insertAfter(_double,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("double")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("decimal")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("timeDuration")));
            mc.insertAfter(_dateTime, QName.create(SCHEMA_APRIL_2000_NS,    Name.create("recurringDuration")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("binary")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("uriReference")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("ID")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("IDREF")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("ENTITY")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("NOTATION")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("QName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("language")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("IDREFS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("ENTITIES")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("NMTOKEN")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("NMTOKENS")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("Name")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("NCName")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("integer")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("nonPositiveInteger")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("negativeInteger")));
            mc.insertAfter(_long,     QName.create(SCHEMA_APRIL_2000_NS,    Name.create("long")));
            mc.insertAfter(_int,      QName.create(SCHEMA_APRIL_2000_NS,    Name.create("int")));
            mc.insertAfter(_short,    QName.create(SCHEMA_APRIL_2000_NS,    Name.create("short")));
            mc.insertAfter(_byte,     QName.create(SCHEMA_APRIL_2000_NS,    Name.create("byte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("nonNegativeInteger")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("unsignedLong")));
            mc.insertAfter(_long,     QName.create(SCHEMA_APRIL_2000_NS,    Name.create("unsignedInt")));
            mc.insertAfter(_int,      QName.create(SCHEMA_APRIL_2000_NS,    Name.create("unsignedShort")));
            mc.insertAfter(_short,    QName.create(SCHEMA_APRIL_2000_NS,    Name.create("unsignedByte")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("positiveInteger")));
            mc.insertAfter(_dateTime, QName.create(SCHEMA_APRIL_2000_NS,	Name.create("timeInstant")));
            mc.insertAfter(_time,     QName.create(SCHEMA_APRIL_2000_NS,	Name.create("time")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,    Name.create("timePeriod")));
            mc.insertAfter(_date,     QName.create(SCHEMA_APRIL_2000_NS,	Name.create("date")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,	Name.create("month")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,	Name.create("year")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,	Name.create("century")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,	Name.create("recurringDate")));
            mc.insertAfter(_string,   QName.create(SCHEMA_APRIL_2000_NS,	Name.create("recurringDay")));

       return map;
    }

    /**
     * Two-step lookup, from broker type to the Java class recorded by register(Class, ...), then
     * from that class to its coder. Example: if A is registered with a coder of type 4 and then B
     * with another coder of type 4, the table holds 4 to B and this returns B's coder.
     */
    IBrokerTypeCoder getTypeCoder(int brokerType) {
        // Integer keys compare by value, so a fresh Integer finds the entry stored by register.
        Class clazz = (Class) _brokerTypeToJava.get(new Integer(brokerType));
        if (clazz != null)
            return (IBrokerTypeCoder) _javaCoders.get(clazz);
        else
            return null;
    }

    /**
     * Returns null when no coder is registered; unlike getBrokerType there is no sentinel value.
     */
    IBrokerTypeCoder getTypeCoder(QName schemaType) {
        return (IBrokerTypeCoder) _schemaCoders.get(schemaType);
    }

    /**
     * Exact-class lookup, as in getBrokerType(Class).
     */
    IBrokerTypeCoder getTypeCoder(Class javaType) {
        return (IBrokerTypeCoder) _javaCoders.get(javaType);
    }

    /**
     * Builds one row per registration, Java classes first and schema types second, each with name,
     * coder class and broker type label, then sorts the rows.
     */
    public IData[] list() {
        // One slot per entry across the two tables, which the two loops below fill in turn through
        // the shared index i.
        Values list[] = 
             new Values[_javaCoders.size() + _schemaCoders.size()];
        Object key;
        IBrokerTypeCoder coder;
        int i = 0;
        Enumeration e = _javaCoders.keys();
        while (e.hasMoreElements()) {
            key = e.nextElement();
            coder = (IBrokerTypeCoder) _javaCoders.get(key);
            // For a Class key, toString gives text such as class java.lang.String, and
            // coder.getClass().toString() carries the same class prefix.
            Object[][] o =
                { { "name", key.toString()},
                  { "typeCoder", coder.getClass().toString()},
                  { "brokerType", getBrokerType(coder)}};
            list[i++] = new Values(o);
        }
        e = _schemaCoders.keys();
        while (e.hasMoreElements()) {
            QName schemaType = (QName) e.nextElement();
            coder = (IBrokerTypeCoder) _schemaCoders.get(schemaType);
            // Schema names use the same {namespace} localName form as the exception messages in
            // register and unregister.
            Object[][] o =
                { { "name",     "{" + schemaType.getNamespace() + "} " + schemaType.getNCName()},
                  { "typeCoder", coder.getClass().toString()},
                  { "brokerType", getBrokerType(coder)}};
            list[i++] = new Values(o);
        }
        // The resulting order comes from the Sortable implementation of Values.
        Sortable[] sortedList = QuickSort.sort(list);
        IData[] idataList = new IData[sortedList.length];
        // System.arraycopy checks each element against IData, so every sorted element must be an
        // IData or an ArrayStoreException is thrown.
        System.arraycopy(sortedList, 0, idataList, 0, sortedList.length);
        return idataList;
    }

    /**
     * Rejects a second coder for the same QName instead of replacing it; call unregister first to
     * swap coders. A null QName or coder fails inside Hashtable with a NullPointerException.
     */
    void register(QName schemaType, IBrokerTypeCoder typeCoder)
    throws BrokerCoderException
    {
        if (_schemaCoders.containsKey(schemaType))
            throw new BrokerCoderException(
                BrokerCoderExceptionBundle.class,
                BrokerCoderExceptionBundle.DUPLICATE_SCHEMA_TYPE_CODER,
                "",
                "{" + schemaType.getNamespace() + "} " + schemaType.getNCName());
        // Stores the coder as given; one instance may be registered under many QNames, as
        // bootstrap does.
        _schemaCoders.put(schemaType, typeCoder);
    }

    /**
     * Adds the coder for the exact class and points the coder's broker type at this class,
     * replacing any class recorded earlier for that type.
     */
    void register(Class javaType, IBrokerTypeCoder typeCoder)
    throws BrokerCoderException
    {
        if (_javaCoders.containsKey(javaType))
            throw new BrokerCoderException(
                BrokerCoderExceptionBundle.class,
                BrokerCoderExceptionBundle.DUPLICATE_JAVA_TYPE_CODER,
                "",
                javaType.toString());

        _javaCoders.put(javaType, typeCoder);
        // unregister finds the reverse entry by asking the coder again, so the code it reports
        // must stay the same while it is registered.
        Integer type = new Integer(typeCoder.getBrokerType());
        // Overwrites any class already recorded for this code without a check, unlike the class
        // table above.
        _brokerTypeToJava.put(type, javaType);
    }

    /**
     * Three sections, each printed in Hashtable enumeration order, which is not fixed; broker type
     * keys are shown in hex, so a code of 20 prints as 14.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Registered Java Classes for Broker Types\n");
        Object key;
        // Values here are Class objects, printed with the class prefix from Class.toString.
        Enumeration e = _brokerTypeToJava.keys();
        while (e.hasMoreElements()) {
            key = e.nextElement();
            sb.append(Integer.toHexString(((Integer)key).intValue()));
            sb.append(" = ");
            sb.append(_brokerTypeToJava.get(key).toString());
            sb.append('\n');
        }
        sb.append("Registered Java Type Coders\n");
        e = _javaCoders.keys();
        while (e.hasMoreElements()) {
            key = e.nextElement();
            sb.append(key.toString());
            sb.append(" = ");
            sb.append(_javaCoders.get(key).getClass().toString());
            sb.append('\n');
        }
        sb.append("Registered Schema Type Coders\n");
        e = _schemaCoders.keys();
        while (e.hasMoreElements()) {
            QName schemaType = (QName)e.nextElement();
            sb.append('{');
            sb.append(schemaType.getNamespace());
            sb.append("} ");
            sb.append(schemaType.getNCName());
            sb.append(" = ");
            sb.append(_schemaCoders.get(schemaType).getClass().toString());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Removes only the schema entry; schema registrations never wrote to _brokerTypeToJava, so
     * nothing else needs cleaning.
     */
    void unregister(QName schemaType)
    throws BrokerCoderException
    {
        if (_schemaCoders.containsKey(schemaType))
            _schemaCoders.remove(schemaType);
        else
            throw new BrokerCoderException(
                BrokerCoderExceptionBundle.class,
                BrokerCoderExceptionBundle.NON_EXISTENT_SCHEMA_TYPE_CODER,
                "",
                "{" + schemaType.getNamespace() + "} " + schemaType.getNCName());
    }

    /**
     * Example: A then B registered with type 4 leaves 4 to B; unregistering A keeps 4 to B, while
     * unregistering B removes it and does not restore A, so getTypeCoder(4) then returns null
     * though A is still registered.
     */
    void unregister(Class javaType)
    throws BrokerCoderException
    {
        if (_javaCoders.containsKey(javaType)) {
            IBrokerTypeCoder typeCoder = (IBrokerTypeCoder) _javaCoders.get(javaType);
            // Taken from the coder before the remove so that the matching reverse entry can still
            // be located.
            Integer type = new Integer(typeCoder.getBrokerType());
            _javaCoders.remove(javaType);
            // Compares against the current reverse entry so that removing a class whose mapping
            // was overwritten earlier does not drop the mapping of the class that replaced it.
            if (javaType.equals(_brokerTypeToJava.get(type)))
                _brokerTypeToJava.remove(type);
        } else
            throw new BrokerCoderException(
                BrokerCoderExceptionBundle.class,
                BrokerCoderExceptionBundle.NON_EXISTENT_JAVA_TYPE_CODER,
                "",
                javaType.toString());
    }
}
