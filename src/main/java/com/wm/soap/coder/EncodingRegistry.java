/*
 * Maps Java classes and schema type names to type coders using three tables: Java type to coder,
 * schema type to coder, and Java type to its schema type. Registering a schema type fails when a
 * different coder already holds it, while registering a Java type fails on any repeat. Removing by
 * Java type also drops the coder of its mapped schema type, but removing by schema type leaves the
 * Java mappings in place. A small main method runs these cases.
 */
package com.wm.soap.coder;

import com.wm.soap.coder.resources.SoapCoderExceptionBundle;
import com.wm.soap.encoding.IntegerCoder;
import com.wm.soap.encoding.StringCoder;
import com.wm.util.JournalLogger;
import com.wm.util.QName;

import java.util.Hashtable;

public class EncodingRegistry {

    /**
     * Hashtable rejects null keys and values, so every type and coder passed in must be non-null
     * or a NullPointerException follows.
     */
    Hashtable _javaCoders = new Hashtable(11);
    Hashtable _schemaCoders = new Hashtable(11);
    Hashtable _javaType2SchemaTypes = new Hashtable(11);

    EncodingRegistry() {
        /* noop */
    }

    /**
     * Answers null for a Java type that was never registered.
     */
    QName getSchemaType(Class javaType) {
        return (QName) _javaType2SchemaTypes.get(javaType);
    }

    public ITypeCoder getTypeCoder(QName schemaType) {
        return (ITypeCoder) _schemaCoders.get(schemaType);
    }

    public ITypeCoder getTypeCoder(Class javaType) {
        return (ITypeCoder) _javaCoders.get(javaType);
    }


    /**
     * The first four registrations succeed; re-registering String throws the duplicate Java type
     * error, giving q1 the integer coder throws the different coder error, and giving q1 its own
     * string coder again only logs.
     */
    public static void main(String[] args) {
        EncodingRegistry er = new EncodingRegistry();
        QName q1 = QName.create("foo", "bar");
        QName q2 = QName.create("zap", "splat");
        QName.create("bang", "boff");
        StringCoder sc = new StringCoder();
        IntegerCoder ic = new IntegerCoder();
        try {
            er.register(q1, sc);
            er.register(q2, ic);
            er.register(String.class, q1, sc);
            er.register(Integer.class, q2, ic);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // cause exception - non-unique register
        try {
            er.register(String.class, q1, sc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // cause exception - different Java coder for registered schema type
        try {
            er.register(q1, ic);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // same coder for registered schema type - only logged
        try {
            er.register(q1, sc);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    void register(QName schemaType, ITypeCoder typeCoder) throws SoapCoderException {
        ITypeCoder previous = (ITypeCoder) _schemaCoders.get(schemaType);
        // Identity decides: the same coder instance is a permitted repeat that is logged and
        // stored again, while any other instance is logged and throws before the table changes.
        if (previous != null) {  // might be a duplicate
            if (previous != typeCoder) {
                JournalLogger.log(
                        12,
                        JournalLogger.FAC_CODER,
                        JournalLogger.VERBOSE3,
                        schemaType.toString());
                throw new SoapCoderException(SoapCoderExceptionBundle.class,
                        SoapCoderExceptionBundle.DIFFERENT_SCHEMATYPE_CODER,
                        "",
                        schemaType.toString());
            } else {
                // duplicate but permissible - same coder, same schema type
                JournalLogger.log(
                        12,
                        JournalLogger.FAC_CODER,
                        JournalLogger.VERBOSE3,
                        schemaType.toString());
            }
        }
        _schemaCoders.put(schemaType, typeCoder);
    }


    void register(Class javaType, QName schemaType, ITypeCoder typeCoder) throws SoapCoderException {
        // Any repeat of a Java type throws, even with the same coder and schema type; the schema
        // type is not checked against the schema table here.
        if (_javaCoders.containsKey(javaType))
            throw new SoapCoderException(SoapCoderExceptionBundle.class,
                    SoapCoderExceptionBundle.DUPLICATE_JAVATYPE_CODER,
                    "",
                    javaType.toString());
        _javaCoders.put(javaType, typeCoder);
        _javaType2SchemaTypes.put(javaType, schemaType);
    }

    public String toString() {
        // Dumps all three tables, separated by blank lines.
        return new StringBuffer("JavaCoders: ").append(_javaCoders.toString()).append("\n\n").append("schemaCoders: ").append(_schemaCoders.toString()).append("\n\n").append("javaType2SchemaTypes: ").append(_javaType2SchemaTypes.toString()).toString();
    }

    void unregister(QName schemaType) throws SoapCoderException {
        // Only the schema entry goes; Java types mapped to this schema type keep their coders and
        // mappings.
        if (_schemaCoders.containsKey(schemaType)) {
            _schemaCoders.remove(schemaType);
        } else
            throw new SoapCoderException(SoapCoderExceptionBundle.class,
                    SoapCoderExceptionBundle.UNREGISTERED_SCHEMA_TYPE,
                    "",
                    schemaType.toString());
    }

    void unregister(Class javaType) throws SoapCoderException {
        if (_javaCoders.containsKey(javaType)) {
            // The schema type is read first because the mapping is removed at the last step; its
            // schema coder is dropped too, even if that schema type was registered separately.
            QName schemaType = getSchemaType(javaType);
            _javaCoders.remove(javaType);
            _schemaCoders.remove(schemaType);
            _javaType2SchemaTypes.remove(javaType);
        } else throw new SoapCoderException(SoapCoderExceptionBundle.class,
                SoapCoderExceptionBundle.UNREGISTERED_JAVA_TYPE,
                "",
                javaType.toString());
    }

}
