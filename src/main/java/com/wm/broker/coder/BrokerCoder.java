package com.wm.broker.coder;

import com.wm.broker.coder.resources.BrokerCoderExceptionBundle;
import com.wm.broker.coder.resources.BrokerCoderRuntimeExceptionBundle;
import com.wm.broker.encoding.StringValueCoder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.SimpleType;
import com.wm.util.BrokerUtil;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.IntegerList;
import com.wm.util.JavaWrapperType;
import com.wm.util.JournalLogger;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class encodes and decodes wire documents adhereing to the Broker Wire
 * Format specification.
 */
public class BrokerCoder extends IDataCoder implements IBrokerCoder, BrokerConstants
{
    private static IBrokerSimpleTypeCoder nameCoder = new StringValueCoder(true);

    private static final Class TABLE = Table.class;

    private static int HEADER_NUM_OF_FIELDS_POS = 24;
    private static int LATEST_SUPPORTED_WIRE_FORMAT_VERSION = 3;

    private boolean _useMultiReferences = true;
    private int _wireFormatVersion = 3;

    private boolean _verbose =
        new Boolean(System.getProperty("watt.core.brokerCoder.verbose")).booleanValue();
    
	// For value coding ...
    static final int VALUE_NORMAL = 0x00;
    static final int VALUE_MULTI_REFERENCE = 0x01;
    static final int VALUE_NULL = 0x02;
    static final int VALUE_HAS_SOURCE_TIME_ZONE = 0x03;

	// For tag coding ...
    static final int TAG_NORMAL = 0x00;
    static final int TAG_INVALID = 0x01;
    static final int TAG_WITHOUT_DECLARATION = 0x02;

	// For type coding ...
    static final int TYPE_SIMPLE = 0x00;
    static final int TYPE_COMPLEX = 0x01;
    static final int TYPE_ARRAY = 0x02;

	/**
	 * Creates an instance of this class. Reads the java system property that
	 * holds the desired wire format version.
	 */
    public BrokerCoder()
    {
        String strWireFormat = System.getProperty("watt.core.brokerCoder.wireFormat");

        if (strWireFormat != null)
        {
            try
            {
                int wireFormatVersion = Integer.parseInt(strWireFormat);

                if (wireFormatVersion <= LATEST_SUPPORTED_WIRE_FORMAT_VERSION)
                    _wireFormatVersion = wireFormatVersion;
            }
            catch (NumberFormatException nfe)
            {
            }
        }
    }


    // Allows us to view converted wire documents easily
    private static void appendArray(StringBuffer sb, int indent, Object[] array)
    {
        for (int i = 0; i < array.length; i++)
        {
            if ((array[i] != null) && array[i].getClass().isArray())
            {
                try
                {
                    appendArray(sb, indent, (Object[]) array[i]);
                }
                catch (ClassCastException cce)
                {
                    System.out.println(cce);
                }
            }
            else
            {
                if (i == 0)
                {
                    appendKey(sb, indent, "");
                    sb.append('(');

                    if (array[i] == null)
                        sb.append("class UNKNOWN");
                    else
                        sb.append(array[i].getClass());

                    sb.append(")\n");
                }

                appendKey(sb, indent, "");
                sb.append(array[i]);

                if ((i + 1) < array.length)
                    sb.append(',');

                sb.append('\n');
            }
        }
    }


    // Allows us to view converted wire documents easily
    private static void appendKey(StringBuffer sb, int indent, String key)
    {
        char[] charArray = new char[indent];

        for (int i = 0; i < charArray.length; i++)
            charArray[i] = ' ';

        sb.append(charArray);
        sb.append(key);
    }


    // Allows us to view converted wire documents easily
    private static void appendReport(StringBuffer sb, int indent, IData data)
    {
        IDataCursor cursor = data.getCursor();

        while (cursor.next())
        {
            String key = cursor.getKey();
            Object value = cursor.getValue();

            if (value == null)
            {
                appendKey( sb, indent, new StringBuffer(String.valueOf(key))
                    .append(" = null\n").toString() );
                continue;
            }

            if (value instanceof Object[])
            {
                if (value instanceof IData[])
                {
                    IData[] dataArray = (IData[]) value;

                    for (int i = 0; i < dataArray.length; i++)
                    {
                        appendKey( sb, indent,
                            new StringBuffer(String.valueOf(key)).append('[').append(i).append(']')
                            .append('\n').toString() );

                        if (dataArray[i] != null)
                            appendReport(sb, indent + 2, dataArray[i]);
                        else
                        {
                            appendKey(sb, indent, "");
                            sb.append(dataArray[i]);

                            if ((i + 1) < dataArray.length)
                                sb.append(',');

                            sb.append('\n');
                        }
                    }
                }
                else if (value instanceof String[])
                {
                    String[] stringArray = (String[]) value;

                    appendKey(sb, indent, new StringBuffer(String.valueOf(key)).append(" = {").toString());

                    for (int i = 0; i < stringArray.length; i++)
                    {
                        sb.append(stringArray[i]);

                        if ((i + 1) < stringArray.length)
                            sb.append(", ");
                    }

                    sb.append("}\n");
                }
                else
                {
                    Object[] objectArray = (Object[]) value;

                    appendKey( sb, indent,
                        new StringBuffer(String.valueOf(key)).append(" = *object[], size=")
                        .append(objectArray.length).append('\n').toString() );

                    appendArray(sb, indent + 2, objectArray);
                }
            }
            else if (value instanceof IData)
            {
                appendKey(sb, indent, new StringBuffer(String.valueOf(key)).append(" = \n").toString());
                appendReport(sb, indent + 2, (IData) value);
            }
            else if (value instanceof String)
            {
                String string = (String) value;

                appendKey( sb, indent,
                    new StringBuffer(String.valueOf(key)).append(" = ").append(string).append("\n")
                    .toString() );
            }
            else
            {
                appendKey( sb, indent, new StringBuffer(String.valueOf(key)).append(" = ")
                    .append(value.toString()).append(" (").append(value.getClass()).append(")\n").toString() );
            }
        }
    }


    /**
     * Write out noOfBodyfields to the the header and write out a mystical
     * end marker. This method should get called at the very end.
     *
     * @param writer    BytePoolWriter into which additional information is written
     * @param noOfBodyFields    Number of body of the document; does not account for the enelope
     *                          information.
     */
    private void applyFinishingTouch(BytePoolWriter writer, int noOfBodyFields)
    {
        if (_verbose)
            log(new StringBuffer("applyFinishingTouch: (noOfBodyFields=").append(noOfBodyFields)
                .append(")").toString());

        writer.getPool().writeShort(HEADER_NUM_OF_FIELDS_POS, noOfBodyFields);

        if (_verbose)
            log("#### Adding Mysterious End Marker - 0008 0000 ####");

        writer.writeInt(8);
        writer.writeInt(0);
    }


    /**
     * Read out size descriptors, compute array type and number of dimensions.
     * The array size at this position in the wire document may be inaccurate
     * for NSArrayFields.
     *
     * @param reader    BytePoolReader from which information is read
     * @param field    Field may be null; field will be an NSArrayField and not null
     *                 for decoding IData arrays
     * @return Number of dimensions and the internal IData type
     */
    private ArrayType computeArrayType(BytePoolReader reader, NSField field)
    {
        // Read ahead to compute dimension size ...
        int arrayPosition = reader.getPosition();
        IntegerList dimensions = new IntegerList();
        int arrayType = 129;
        int arraySize = 0;

        do
        {
            reader.skip(4); // field length value
            int intArraySize = reader.readInt();

            dimensions.addInteger(intArraySize);
            arraySize = intArraySize;
            reader.skip(2); // array type

            arrayType = reader.readShort();
        }
        while (arrayType == 129);

        reader.setPosition(arrayPosition);

        if (field != null)
        {
            int fieldDimensions = field.getDimensions();

            while (dimensions.size() < fieldDimensions)
                dimensions.addInteger(0);
        }

        int[] dims = new int[dimensions.size()];
        dimensions.copyInto(dims);

        return new ArrayType(arrayType, dims);
    }


    /**
     * Determine which java class to use to represent the necessary information
     * from the wire document; also read of some adjustement in the encoding type
     * from the wire.
     *
     * @param context    Context to use
     * @param key    Tag of the enclosing document; may be null
     * @param brokerType    Broker integer type
     * @param field    NSField may be null
     * @param wireFormatVersion Broker wire format version
     * @return TagInformation
     */
    private TagInformation computeTagInformation(
        Context context, String key, int brokerType, NSField field, int wireFormatVersion )
    {
        TagInformation tagInfo = computeTagInformation(context, key, field);
        BrokerEncodingRegistry er = BrokerEncodingRegistry.current();

        if (wireFormatVersion >= 1)
        {
            if (tagInfo.nature != TAG_NORMAL)
                tagInfo.coder = er.getTypeCoder(brokerType);

            final boolean isUnknownType = tagInfo.isUnknownType;
        }
        else
        {
            if (tagInfo.nature != TAG_NORMAL)
            {
                if (key.equals("is_WireTags"))
                    tagInfo.coder = er.getTypeCoder(byte[].class);
                else
                {
                    switch (brokerType)
                    {
                        case 129:
                        {
                            // Undeclared array; the element coder is taken from the wire later
                            tagInfo.isUnknownType = true;

                            final TagInformation temp = new TagInformation();
                            temp.additionalInformation = tagInfo;

                            tagInfo = temp;
                            tagInfo.type = TYPE_ARRAY;

                            break;
                        }
                        case 130:
                            tagInfo.type = TYPE_COMPLEX;
                            tagInfo.coder = er.getTypeCoder(DEFAULT_COMPLEX_WRAPPER_TYPE);
                            break;
                        default:
                            tagInfo.coder = er.getTypeCoder(brokerType);
                            break;
                    }
                }
            }
        }

        return tagInfo;
    }


    /**
     * Determine which java class to use to represent the necessary information
     * from the wire document.
     *
     * @param context    Context to use
     * @param key    Tag of the enclosing document; may be null
     * @param field    NSField to use; always has java wrapper type information
     * @return TagInformation
     */
    private TagInformation computeTagInformation(Context context, String key, NSField field)
    {
        QName schemaType = null;
        BrokerEncodingRegistry er = BrokerEncodingRegistry.current();
        TagInformation tagInfo = new TagInformation();

        if (field != null)
        {
            switch (field.getType())
            {
                case NSField.FIELD_STRING:
                    schemaType = field.getSchemaTypeName();

                    if ( (schemaType != null) && (er.getTypeCoder(schemaType) == null) )
                        schemaType = null;

                    if (schemaType == null)
                    {
                        SimpleType simpleType = (SimpleType) field.getContentType();

                        if (simpleType != null)
                            schemaType = SchemaUtil.computeCoderPrimitiveType(simpleType, er);
                    }

                    if (schemaType == null)
                        schemaType = DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;

                    tagInfo.coderPrimitiveType = schemaType;
                    tagInfo.coder = er.getTypeCoder(schemaType);
                    break;

                case NSField.FIELD_RECORDREF:
                    tagInfo.isTypeReference = true;

                    NSRecordRef ref = (NSRecordRef) field;
                    NSName id = ref.getTargetName();

                    context.pushType(id);

                    if (context.isRecursiveType(id))
                    {
                        if (_verbose)
                            log("#### Oh NO! type recursion and is the point of recursion ####");

                        tagInfo.nature = TAG_WITHOUT_DECLARATION;
                        return tagInfo; // field will not ever be null for this case
                    }

                    // Falls through: a document reference is coded as a document

                case NSField.FIELD_RECORD:
                    tagInfo.type = TYPE_COMPLEX;
                    tagInfo.coder = er.getTypeCoder(DEFAULT_COMPLEX_WRAPPER_TYPE);
                    break;

                default:
                    int javaWrapperType = field.getJavaWrapperType();

                    if (javaWrapperType == JavaWrapperType.JAVA_TYPE_UNKNOWN)
                    {
                        // No single java wrapper type; fall back to byte[] and mark the type unknown
                        tagInfo.coder = er.getTypeCoder(byte[].class);

                        tagInfo.isUnknownType = true;
                    }
                    else
                    {
                        tagInfo.coder =
                            er.getTypeCoder(JavaWrapperType.getClazz(javaWrapperType));
                    }

                    break;
            }

            // Array fields wrap the element information
            if ( !tagInfo.isUnknownType && (field.getDimensions() > 0) )
            {
                final TagInformation temp = new TagInformation();
                temp.isTypeReference = tagInfo.isTypeReference;
                tagInfo.isTypeReference = false;

                temp.additionalInformation = tagInfo;

                tagInfo = temp;
                tagInfo.type = TYPE_ARRAY;
            }
        }

        if (key != null)
        {
            if (field == null)
                tagInfo.nature = TAG_WITHOUT_DECLARATION;

            if ( !BrokerUtil.validateFieldName(key) )
                tagInfo.nature = TAG_INVALID;
        }
        else
            tagInfo.nature = TAG_INVALID;

        return tagInfo;
    }


    /**
     * Determine which java class to use to represent the necessary information
     * from the wire document.
     *
     * @param context    Context to use
     * @param key    Tag of the enclosing document; may be null
     * @param value    Object to use
     * @param field    NSField to use; may be null
     * @param wireFormatVersion Broker wire format version
     * @return TagInformation
     */
    private TagInformation computeTagInformation(
        Context context, String key, Object value, NSField field, int wireFormatVersion )
    {
        TagInformation tagInfo = computeTagInformation(context, key, field);
        BrokerEncodingRegistry er = BrokerEncodingRegistry.current();

        if (wireFormatVersion >= 1)
        {
            if (tagInfo.nature != TAG_NORMAL)
                tagInfo.coder = er.getTypeCoder(4);
        }
        else
        {
            if (tagInfo.coder == null)
                tagInfo.coder = er.getTypeCoder(value.getClass());
        }

        return tagInfo;
    }


    /**
     * Retreive any value created or stored in the wire capsule by computeValueInformation(Context, Object, TagInformation)
     *
     * @param context   Context to use
     * @return WireValueInformation
     */
    private WireValueInformation computeValueInformation(Context context)
    {
        WireValueInformation valueInfo = new WireValueInformation();

        valueInfo.SID = context.getNextSID();

        IData wireCapsule = context.getWireCapsule(valueInfo.SID);

        if (wireCapsule != null)
        {
            IDataCursor cursor = wireCapsule.getCursor();

            while (cursor.next())
            {
                String key = cursor.getKey();

                if (key.equals("tag"))
                    valueInfo.tag = (String) cursor.getValue();
                else if (key.equals("value"))
                {
                    valueInfo.value = cursor.getValue();

                    if (valueInfo.value == null)
                        valueInfo.nature = VALUE_NULL;
                }
                else if (key.equals("ref"))
                {
                    valueInfo.nature = VALUE_MULTI_REFERENCE;
                    valueInfo.ref = (Integer) cursor.getValue();
                }
                else if (key.equals("soureTimeZone"))
                {
                    valueInfo.nature = VALUE_HAS_SOURCE_TIME_ZONE;
                    valueInfo.sourceTimeZone = (Integer) cursor.getValue();
               }
            }

            cursor.destroy();
        }

        return valueInfo;
    }


    /**
     * Retreive any values created by the user; create wire capsules if necessary
     *
     * @param context   Context to use
     * @param value Object to represent the encoding value given to us by the user
     * @param tagInfo   TagInformation to use
     * @param wireFormatVersion Broker wire format version
     * @return GivenValueInformation
     */
    private GivenValueInformation computeValueInformation( Context context,
        Object value, TagInformation tagInfo, int wireFormatVersion )
    {
        GivenValueInformation valueInfo = new GivenValueInformation();
        valueInfo.SID = context.getNextSID();

        if (value == null)
            valueInfo.nature = VALUE_NULL;
        else
        {
            final Class clazz = value.getClass();

            if (_useMultiReferences)
            {
                if ( (tagInfo.type != TYPE_SIMPLE) || (clazz == java.util.Date.class) ||
                    (clazz == java.util.GregorianCalendar.class) || (clazz == byte[].class))
                {
                    context.pushValue(value);
                    valueInfo.tracked = true;

                    Integer ref = context.getSID(value);

                    if (ref == null)
                        context.putSID(valueInfo.SID, value);
                    else
                    {
                        valueInfo.nature = VALUE_MULTI_REFERENCE;
                        valueInfo.ref = ref;
                        valueInfo.isRecursive = context.isRecursiveValue(value);
                    }
                }
            }

            if ( (valueInfo.nature != VALUE_MULTI_REFERENCE) && (tagInfo.coderPrimitiveType != null) &&
                (tagInfo.coder.getCoderType() == 2) )
            {
                IBrokerDateTypeCoder coder = (IBrokerDateTypeCoder) tagInfo.coder;

                if (coder.hasTimeZone(value))
                {
                    valueInfo.nature = VALUE_HAS_SOURCE_TIME_ZONE;
                    valueInfo.sourceTimeZone = coder.retrieveTimeZone(value);
                }
            }

            if ( (valueInfo.nature == VALUE_NORMAL) && (clazz == TABLE) )
                valueInfo.isTable = true;
        }

        return valueInfo;
    }


    /**
     * Not implemented
     */
    public IData decode(InputStream is) throws BrokerCoderRuntimeException
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Decodes an array off the wire
     *
     * @param context    Context to use
     * @param tagInfo    TagInformation to use
     * @param field    NSField to use
     * @param wireFormatVersion Broker wire format version
     * @param reader	BytePoolReader to use
     * @return Array object
     */
    private Object decodeArray( Context context, TagInformation tagInfo, NSField field,
        int wireFormatVersion, BytePoolReader reader )
            throws BrokerCoderRuntimeException
    {
        ArrayType arrayType = computeArrayType(reader, field);

        if (_verbose)
            log(new StringBuffer("decodeArray: (").append(arrayType.toString()).append(")").toString());

        if (tagInfo.coder == null)
        {
            final BrokerEncodingRegistry er = BrokerEncodingRegistry.current();
            tagInfo.coder = er.getTypeCoder(arrayType.getBrokerType());

            if (_verbose)
                log(new StringBuffer("#### Updated tag information (using bits from the wire) ")
                    .append(tagInfo.toString()).append(" ####").toString());
        }

        int[] dims = arrayType.getDimensions();
        int position = reader.getPosition();
        int sequenceLength = reader.readInt();
        reader.setPosition(position);

        // Every element occupies at least one byte of the sequence on the wire
        long elements = 1;

        for (int i = 0; i < dims.length; i++)
        {
            if ( (dims[i] < 0) || ((elements *= Math.max(dims[i], 1)) > sequenceLength) )
            {
                Object args[] = { context.getSchema().getNSName().toString() };
                JournalLogger.log(33, JournalLogger.FAC_CODER, JournalLogger.ERROR, args);

                throw new BrokerCoderRuntimeException( BrokerCoderRuntimeExceptionBundle.class,
                    BrokerCoderRuntimeExceptionBundle.INVALID_DOCUMENT, "", args );
            }
        }

        Object array = tagInfo.coder.createArray(dims);
        decodeArray(context, (Object[]) array, tagInfo, field, wireFormatVersion, reader);

        return array;
    }


    /**
     * Decodes individual elements in an array off the wire
     *
     * @param context    Context to use
     * @param array    The array to which elements get added
     * @param tagInfo    TagInformation to use
     * @param field    NSField to use
     * @param wireFormatVersion Broker wire format version
     * @param reader	BytePoolReader to use
     */
    private void decodeArray( Context context, Object[] array, TagInformation tagInfo,
        NSField field, int wireFormatVersion, BytePoolReader reader )
            throws BrokerCoderRuntimeException
    {
        int startPosition = reader.getPosition();
        int sequenceLength = reader.readInt();
        int arraySizePosition = reader.getPosition();
        int arraySize = reader.readInt();
        reader.skip(2); // array dimension
        int arrayType = reader.readShort();

        if (_verbose)
        {
            log(new StringBuffer("decodeArray: length=(").append(hex(sequenceLength)).append( ") size=[")
                .append(hex(arraySize)).append("] brokerType=(").append(hex(arrayType)).append( ") @ ")
                .append(reader.getPosition()).toString());
        }

        // Visit each index up to the array size read from the wire

        for (int i = 0; i < arraySize; i++)
        {
            try
            {
                if ( (array[i] != null) && array[i].getClass().isArray() )
                {
                    int rowPosition = reader.getPosition();
                    int rowLength = reader.readInt();
                    int rowSize = reader.readInt();
                    reader.setPosition(rowPosition);

                    if ( (rowSize > ((Object[]) array[i]).length) && (rowSize <= rowLength) )
                        array[i] = growRow((Object[]) array[i], rowSize);

                    decodeArray(context, (Object[]) array[i], tagInfo, field, wireFormatVersion, reader);
                }
                else
                    array[i] = decodeValue(context, tagInfo, field, wireFormatVersion, reader);
            }
            catch (RuntimeException ex)
            {
                if (_verbose)
                {
                    log(new StringBuffer("Postion(arraySize)=").append(arraySizePosition).append(", arraySize=")
                        .append(arraySize).append(", i=").append(i).append(", array.length=")
                        .append(array.length).toString());
                }
                throw ex;
            }
        }

        reader.setPosition(startPosition + sequenceLength);
    }


    // Returns a copy of the row with room for the given number of elements
    private static Object[] growRow(Object[] row, int size)
    {
        Class type = row.getClass();
        int depth = 0;

        while (type.isArray())
        {
            type = type.getComponentType();
            depth++;
        }

        int[] dims = new int[depth];
        dims[0] = size;

        Object[] grown = (Object[]) java.lang.reflect.Array.newInstance(type, dims);
        System.arraycopy(row, 0, grown, 0, row.length);
        return grown;
    }


    /**
     * Decodes tag-value pairs from the wire until the supplied field count has been reached
     *
     * @param context    Context to use
     * @param count    Number of fields to decode
     * @param record    Schema describing the information decoded
     * @param wireFormatVersion Broker wire format version
     * @param reader	Reader used to handle the byte aspects of reading off wire formatted information
     * @return IData message source (without envelope information)
     */
    private IData decodeFields(Context context, int count, NSRecord record, int wireFormatVersion,
        BytePoolReader reader) throws BrokerCoderRuntimeException
    {
        if (_verbose)
        {
            log(new StringBuffer("decodeFields: noOfFields=[").append(count).append("] record=(")
                .append(record).append(") @ ").append(reader.getPosition()).toString());
        }

        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        BrokerField brokerField = new BrokerField();

        for (int i = 0; i < count; i++)
        {
            brokerField.readHeader(reader);
            String tagFromWire = brokerField.name;

            NSField field = null;

            if ((record != null) && (brokerField.name != null))
                field = record.getFieldByName(brokerField.name);

            TagInformation tagInfo = computeTagInformation( context, brokerField.name, brokerField.type,
                field, wireFormatVersion );

            if (_verbose)
                log(tagInfo.toString());

            brokerField.readValue(context, tagInfo, field, wireFormatVersion, reader);

            if (brokerField.name == null)
            {
                if (_verbose)
                {
                    log(new StringBuffer("Unable to locate a declaration for tag - ")
                        .append(tagFromWire).toString());
                    log("Unable to decode, SORRY");
                }

                Object args[] = { context.getSchema().getNSName().toString() };
                JournalLogger.log(33, JournalLogger.FAC_CODER, JournalLogger.ERROR, args);

                // Since the schema does not match the document contents, we are
                // going to immediately give up all processing

                throw new BrokerCoderRuntimeException( BrokerCoderRuntimeExceptionBundle.class,
                    BrokerCoderRuntimeExceptionBundle.INVALID_DOCUMENT, "", args );
            }

            cursor.insertAfter(brokerField.name, brokerField.value);

            if (_verbose)
                log(new StringBuffer(" ** insert (").append(brokerField.name).append("=")
                    .append(brokerField.value).append(")").toString());

            brokerField.nextField(reader);

            if (tagInfo.isTypeReference)
                context.popType();
        }

        cursor.destroy();
        return data;
    }


    /**
     * Decodes a wire-encoded byte array into IData 
     *
     * @param bytes    The wire-encoded data
     * @param record	Schema describing the wire-encoded data
     * @return IData message source (without envelope information)
     */
    public IData decodeFromBytes(byte[] bytes, NSRecord record)
        throws BrokerCoderRuntimeException, IOException
    {
        if ( (bytes == null) || (record == null) )
        {
            JournalLogger.log(32, JournalLogger.FAC_CODER, JournalLogger.ERROR);
            throw new BrokerCoderRuntimeException( BrokerCoderRuntimeExceptionBundle.class,
                BrokerCoderRuntimeExceptionBundle.NULL_ARGUMENTS2, "" );
        }

        if (_verbose)
        {
            log(toString());
            log("------ Received ------");
            printBytes(bytes);
        }

        Context context = Context.create(1, bytes);
        context.setSchema(record);

        final BytePool pool = context.getPool();
        final BytePoolReader reader = new BytePoolReader(pool, 0);

        HeaderInformation headerInfo = decodeHeader(reader);
        int dataPosition = reader.getPosition();

        // The envelope follows the body; read it first to learn the wire format version

        reader.setPosition(headerInfo.dataLength);

        int wireFormatVersion = 0;
        IData envelope = decodeStructure(context, (NSRecord) record.getFieldByName("_env"), 0, reader);

        IData wireTags = null;
        IDataCursor envCursor = envelope.getCursor();

        if (envCursor.first("is_WireFormatVersion"))
        {
            wireFormatVersion = ((Integer) envCursor.getValue()).intValue();
            envCursor.delete();
        }

        if (_verbose)
        {
            log(new StringBuffer("#### wireFormatVersion, from byte[] is=")
                .append(wireFormatVersion).append(" ####").toString());
        }

        if (wireFormatVersion > LATEST_SUPPORTED_WIRE_FORMAT_VERSION)
        {
            Object[] args =
            {
                Integer.toString(wireFormatVersion),
                Integer.toString(LATEST_SUPPORTED_WIRE_FORMAT_VERSION)
            };

            JournalLogger.log(28, JournalLogger.FAC_CODER, args);

            throw new BrokerCoderRuntimeException( BrokerCoderRuntimeExceptionBundle.class,
                BrokerCoderRuntimeExceptionBundle.UNSUPPORTED_VERSION, "", args );
        }

        if (envCursor.first("is_WireTags"))
        {
            byte[] rawWireTags = (byte[]) envCursor.getValue();
            wireTags = new IDataBinCoder().decode(new ByteArrayInputStream(rawWireTags));
            envCursor.delete();
        }

        if (wireTags != null)
        {
            if (_verbose)
            {
                log(toString());
                log("------ Wire Tags ------");
                print(wireTags);
            }

            context.setWireTags(wireTags);
        }

        reader.setPosition(dataPosition);

        IData data = decodeFields(context, headerInfo.noOfFields, record, wireFormatVersion, reader);
        IDataCursor dataCursor = data.getCursor();
        dataCursor.last();
        dataCursor.insertAfter("_env", envelope);

        envCursor.destroy();
        dataCursor.destroy();

        if (_verbose)
        {
            log("------ Produced ------");
            print(data);
        }

        return data;
    }


    /**
     * Decodes the header information from the wire encoded message
     *
     * @param reader    BytePoolReader to use
     * @return HeaderInformation
     */
    private HeaderInformation decodeHeader(BytePoolReader reader)
        throws BrokerCoderRuntimeException
    {
        int dataLength = reader.readInt();
        int cookie = reader.readInt();
        int version = reader.readInt();
        reader.readInt();
        int headerLength = reader.readInt();
        reader.readInt();
        int noOfFields = reader.readShort();
        reader.readShort();
        String eventType = (String) nameCoder.decode(reader);

        if (_verbose)
        {
            log(new StringBuffer("decodeHeader: eventType=").append(eventType).append(" cookie=")
                .append(hex(cookie)).append(" brokerWireVersion=").append(hex(version))
                .append(" dataLength=").append(dataLength).append(" headerLength=").append(headerLength)
                .append(" noOfFields=").append(noOfFields).toString());
        }

        reader.setPosition(headerLength);

        HeaderInformation headerInfo = new HeaderInformation();
        headerInfo.dataLength = dataLength;
        headerInfo.noOfFields = noOfFields;

        return headerInfo;
    }


    /**
     * Read in a structure of tag-value pairs
     *
     * @param context    Context to use
     * @param record    Schema to use; may be null for array elements
     * @param wireFormatVersion Broker wire format version
     * @param reader	Reader used to handle the byte aspects of reading off wire formatted information
     * @return IData fields' values as an IData object
     */
    private IData decodeStructure(Context context, NSRecord record,
        int wireFormatVersion, BytePoolReader reader)
            throws BrokerCoderRuntimeException
    {
        if (_verbose)
        {
            log(new StringBuffer("decodeStructure: record=(").append(record).append(") @ ")
                .append(reader.getPosition()).toString());
        }

        int len = reader.readInt();
        int count = reader.readShort();
        reader.skip(2);

        if (_verbose)
        {
            log(new StringBuffer(" ** length=(").append(hex(len)).append(") noOfFields=(")
                .append(count).append(")").toString());
        }

        return decodeFields(context, count, record, wireFormatVersion, reader);
    }


    /**
     * Decodes the value to be stored inside the broker-capsule field
     *
     * @param context    Context to use
     * @param brokerF    BrokerField receiving the tag and the value
     * @param tagInfo    TagInformation to use
     * @param field    NSField to use
     * @param wireFormatVersion Broker wire format version
     * @param reader	Reader used to handle the byte aspects of reading off wire formatted information
     */
    private void decodeValue( Context context, BrokerField brokerF,
        TagInformation tagInfo, NSField field, int wireFormatVersion, BytePoolReader reader )
            throws BrokerCoderRuntimeException
    {
        if (_verbose)
        {
            log(new StringBuffer("decodeValue: field=(").append(field).append(") brokerType=(")
                .append(hex(brokerF.type)).append(") @ ").append(reader.getPosition()).toString());
        }

        WireValueInformation valueInfo = null;

        if (wireFormatVersion >= 1)
        {
            valueInfo = computeValueInformation(context);

            if (_verbose)
                log(valueInfo.toString());

            if (tagInfo.nature != TAG_NORMAL)
                brokerF.name = valueInfo.tag;

            if (valueInfo.value != null)
            {
                brokerF.value = valueInfo.value;
                return;
            }
        }

        brokerF.value = decodeValue(context, tagInfo, valueInfo, field, wireFormatVersion, reader);
    }


    /**
     * Decodes the value to be stored inside the broker-capsule field
     *
     * @param context    Context to use
     * @param tagInfo    TagInformation to use
     * @param valueInfo    Wire capsule information; may be null
     * @param field    NSField to use
     * @param wireFormatVersion Broker wire format version
     * @param reader	Reader used to handle the byte aspects of reading off wire formatted information
     * @return Value om an object
     */
    private Object decodeValue( Context context, TagInformation tagInfo, WireValueInformation valueInfo,
        NSField field, int wireFormatVersion, BytePoolReader reader )
            throws BrokerCoderRuntimeException
    {
        Object value = null;
        Object reference = null;
        boolean bearWithIt = false;

        if ( (valueInfo != null) && (valueInfo.nature != VALUE_NORMAL) )
        {
            boolean skipDefaultValue = false;

            switch (valueInfo.nature)
            {
                case VALUE_NULL:
                    skipDefaultValue = true;
                    break;

                case VALUE_MULTI_REFERENCE:
                    if (_verbose)
                        log("#### Processing multi-ref ... ####");

                    value = context.getObject(valueInfo.ref);

                    if (wireFormatVersion < 3)
                        skipDefaultValue = true;
                    else
                    {
                        if (_verbose)
                            log("#### Walking thru a copy (grin and bear it) of multi-ref ... ####");

                        bearWithIt = true;
                        reference = value;
                    }

                    if (value == null)
                    {
                        // Referenced object not found; log it and go on
                        JournalLogger.log(29, JournalLogger.FAC_CODER, JournalLogger.WARNING, valueInfo.ref);
                    }

                    break;

                case VALUE_HAS_SOURCE_TIME_ZONE:
                    if (_verbose)
                        log("#### Applying time zone ... ####");

                    final IBrokerDateTypeCoder dateCoder = (IBrokerDateTypeCoder) tagInfo.coder;
                    value = dateCoder.decode(reader, valueInfo.sourceTimeZone);
                    context.putSID(valueInfo.SID, value);
                    break;
            }

            if (skipDefaultValue)
            {
                if (tagInfo.type == TYPE_ARRAY)
                {
                    int position = reader.getPosition();
                    int sequenceLength = reader.readInt();
                    reader.setPosition(position + sequenceLength);
                }
                else
                    tagInfo.coder.skipDefaultValue(reader);

                if (_verbose)
                    log("#### Skipping default value ... ####");
            }

            if ( !bearWithIt )
                return value;
        }

        switch (tagInfo.type)
        {
            case TYPE_SIMPLE:
                final IBrokerSimpleTypeCoder coder = (IBrokerSimpleTypeCoder) tagInfo.coder;
                value = coder.decode(reader);

                if (_verbose)
                    log(new StringBuffer("decodeValue: (simple value=").append(value).append(")").toString());

                break;

            case TYPE_COMPLEX:
                value = decodeStructure(context, (NSRecord) field, wireFormatVersion, reader);
                break;

            case TYPE_ARRAY:
                value = decodeArray(context, tagInfo.additionalInformation, field, wireFormatVersion, reader);
                break;
        }

        if (valueInfo != null)
            context.putSID(valueInfo.SID, value);

        if (bearWithIt)
            return reference;

        return value;
    }


    /**
     * Decodes the value to be stored inside the broker-capsule field
     *
     * @param context    Context to use
     * @param tagInfo    TagInformation to use
     * @param field    NSField to use
     * @param wireFormatVersion Broker wire format version
     * @param reader	Reader used to handle the byte aspects of reading off wire formatted information
     * @return Value om an object
     */
    private Object decodeValue( Context context, TagInformation tagInfo, NSField field,
        int wireFormatVersion, BytePoolReader reader )
            throws BrokerCoderRuntimeException
    {
        WireValueInformation valueInfo = null;

        if (wireFormatVersion >= 1)
        {
            valueInfo = computeValueInformation(context);

            if (_verbose)
                log(valueInfo.toString());
        }

        return decodeValue(context, tagInfo, valueInfo, field, wireFormatVersion, reader);
    }


    /**
     * Not implemented
     */
    public void encode(OutputStream os, IData data) throws BrokerCoderRuntimeException
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Encodes an array
     *
     * @param context    Context to use
     * @param array    array (Object array) to encode
     * @param field    NSField to use
     * @param tagInfo    TagInformation of the array elements
     * @param wireFormatVersion Broker wire format version
     * @param writer BytePoolWriter to use
     */
    private void encodeArray( Context context, Object[] array, NSField field,
        TagInformation tagInfo, int wireFormatVersion, BytePoolWriter writer )
            throws BrokerCoderRuntimeException
    {
        if (_verbose)
        {
            log(new StringBuffer("encodeArray: (array=").append(array.getClass().toString()).append(", size=")
                .append(array.length).append(") @ ").append(writer.getPosition()).toString());
        }

        writer.startField();
        writer.writeInt(array.length);
        writer.writeShort(0);

        if (array.length == 0)
        {
            if (tagInfo.type == TYPE_SIMPLE)
                writer.writeShort(tagInfo.coder.getBrokerType());
            else
                writer.writeShort(130);
        }

        // Visit each index of the array; the element type is written before the first element

        for (int i = 0; i < array.length; i++)
        {
            if ( (array[i] != null) && array[i].getClass().isArray() )
            {
                if (i == 0)
                    writer.writeShort(129);

                encodeArray( context, (Object[]) array[i], field, tagInfo, wireFormatVersion, writer );
            }
            else
            {
                if (i == 0)
                {
                    if (tagInfo.type == TYPE_SIMPLE)
                        writer.writeShort(tagInfo.coder.getBrokerType());
                    else
                        writer.writeShort(130);
                }

                encodeValue(context, null, array[i], field, tagInfo, wireFormatVersion, writer);
            }
        }

        writer.endField();
    }


    /**
     * Encodes an individual tag-value pair into wire format
     *
     * @param context    Context to use
     * @param key   IData key; may be null for array elements or documents
     * @param field    NSField to use
     * @param value to encode
     * @param wireFormatVersion Broker wire format version
     * @param writer BytePoolWriter to use
     * @return true if tag-value entry was created
     *
     * @throws BrokerCoderRuntimeException
     */
    private boolean encodeField( Context context, String key, Object value, NSField field,
        int wireFormatVersion, BytePoolWriter writer )
            throws BrokerCoderRuntimeException
    {
        if (_verbose)
        {
            log(new StringBuffer("encodeField: (").append(key).append("=").append(value)
                .append(") field=(").append(field).append(") @ ").append(writer.getPosition()).toString());
        }

        TagInformation tagInfo = computeTagInformation(context, key, value, field, wireFormatVersion);

        if (_verbose)
            log(tagInfo.toString());

        String computedKey = key;
        int brokerType = 0;

        boolean useSurrogate = false;

        if (tagInfo.nature != TAG_NORMAL)
        {
            switch (wireFormatVersion)
            {
                case 1:
                    if (_verbose)
                        log("#### Dropping off ... ####");

                    if (tagInfo.isTypeReference)
                        context.popType();

                    return false;

                case 2:
                case 3:
                    useSurrogate = true;

                    if (_verbose)
                        log("#### Using Surrogate ... ####");

                    break;
                default:
                    if (tagInfo.nature == TAG_INVALID)
                    {
                        if (_verbose)
                            log("#### Dropping off ... ####");

                        if (tagInfo.isTypeReference)
                            context.popType();

                        return false;
                    }
            }
        }

        if (useSurrogate)
        {
            computedKey = "is_Surrogate";
            brokerType = 4;
        }
        else
        {
            switch (tagInfo.type)
            {
                case TYPE_SIMPLE:
                    brokerType = tagInfo.coder.getBrokerType();
                    break;

                case TYPE_COMPLEX:
                    brokerType = 130;
                    break;

                case TYPE_ARRAY:
                    brokerType = 129;
                    break;
            }
        }

        writer.startField();
        writeFieldHeader(brokerType, computedKey, writer);
        encodeValue(context, key, value, field, tagInfo, wireFormatVersion, writer);
        writer.endField();

        if (tagInfo.isTypeReference)
            context.popType();

        return true;
    }


    /**
     * Encodes all tag-value pairs in the supplied IData message source into wire
     * format
     *
     * @param context    Context to use
     * @param data to gather up tag-value pairs from
     * @param record    Schema to use
     * @param wireFormatVersion Broker wire format version
     * @param isTopLevel Flag denoting this encoding invocation as a top level call
     * @param writer BytePoolWriter to use
     * @return number of fields encoded onto the wire
     */
    private int encodeFields( Context context, IData data, NSRecord record,
        int wireFormatVersion, boolean isTopLevel, BytePoolWriter writer )
            throws BrokerCoderRuntimeException
    {
        if (_verbose)
        {
            log(new StringBuffer("encodeFields: data=(").append(data).append(") record=(").append(record)
                .append(") @ ").append(writer.getPosition()).toString());
        }

        IDataCursor cursor = data.getCursor();
        int count = 0;
        boolean success = false;

        while (cursor.next())
        {
            String key = cursor.getKey();
            Object val = cursor.getValue();

            if (isTopLevel && key.equals("_env"))
                continue;

            NSField field = null;

            if ( (record != null) && (key != null) )
                field = record.getFieldByName(key);

            success = encodeField(context, key, val, field, wireFormatVersion, writer);

            if (success)
                count++;
        }

        cursor.destroy();
        return count;
    }


    /**
     * Encodes the given event type name into the header
     *
     * @param writer    BytePoolWriter to use
     * @param brokerEventTypeName   Broker event type name
     *
     * @throws BrokerCoderRuntimeException
     */
    private void encodeHeader(BytePoolWriter writer, String brokerEventTypeName)
        throws BrokerCoderRuntimeException
    {
        if (_verbose)
            log(new StringBuffer("encodeHeader: (eventTypeName=").append(brokerEventTypeName).append(")").toString());

        writer.writeInt(0xF0E0D0);			// COOKIE
        writer.writeInt(0x00010001);		// WIRE VERSION
        writer.writeInt(0);						// DOCTYPE
        int pos = writer.getPosition();
        writer.skip(4);						// HEADER LENGTH, EVAL HERE
        writer.writeInt(0);					// HEADER FIELDS
        writer.skip(2);						// NUMBER OF BODY FIELDS, EVAL LATER
        writer.writeShort(1);       		// HEADER FIELD
        nameCoder.encode(writer, brokerEventTypeName);
        writer.writeLong(0);				// HEADER FIELD VALUE

        writer.getPool().writeInt(pos, writer.getPosition());
    }


    /**
     * Encodes all tag-value pairs in the given IData source to wire format
     *
     * @param context    Context to use
     * @param data to gather up tag-value pairs from
     * @param record    Schema to use
     * @param wireFormatVersion Broker wire format version
     * @param writer BytePoolWriter to use
     */
    private void encodeStructure(Context context, IData data, NSRecord record,
        int wireFormatVersion, BytePoolWriter writer)
            throws BrokerCoderRuntimeException
    {
        if (_verbose)
        {
            log(new StringBuffer("encodeStructure: data=(").append(data).append(") record=(")
                .append(record).append(") @ ").append(writer.getPosition()).toString());
        }

        writer.startField();
        int numpos = writer.getPosition();
        writer.skip(4);					// NUMBER OF FIELDS, EVAL BELOW

        int count = encodeFields(context, data, record, wireFormatVersion, false, writer);
        writer.endField();

        writer.getPool().writeShort(numpos, count);
    }


    /**
     * Creates a Broker wire encoded document from the source message in the context of the
     * given top level schema.
     *
     * @param data
     * @param record   NSRecord used to perform the coding
     * @return wire format encoded document as a byte array
     * @throws BrokerCoderRuntimeException
     * @throws IOException
     */
    public byte[] encodeToBytes(IData data, NSRecord record)
        throws BrokerCoderRuntimeException, IOException
    {
        if ( (data == null) || (record == null) )
        {
            JournalLogger.log(26, JournalLogger.FAC_CODER, JournalLogger.ERROR);
            throw new BrokerCoderRuntimeException( BrokerCoderRuntimeExceptionBundle.class,
                BrokerCoderRuntimeExceptionBundle.NULL_ARGUMENTS, "" );
        }

        if (_verbose)
        {
            log(toString());
            log("------ Received ------");
            print(data);
        }

        Context context = Context.create(0, null);
        context.setSchema(record);

        NSName id = record.getNSName();
        if (id != null)
            context.pushType(id);
        BytePool pool = context.getPool();
        BytePoolWriter writer = new BytePoolWriter(pool, 0);

        writer.startField();

        String brokerEventTypeName = context.getBrokerEventTypeName();

        if (brokerEventTypeName == null)
        {
            JournalLogger.log(27, JournalLogger.FAC_CODER, JournalLogger.ERROR);
            throw new BrokerCoderRuntimeException( BrokerCoderRuntimeExceptionBundle.class,
                BrokerCoderRuntimeExceptionBundle.MISSING_EVENT_TYPE_NAME, "" );
        }

        encodeHeader(writer, brokerEventTypeName);

        int noOfBodyFields = encodeFields( context, data, record, _wireFormatVersion, true, writer );
        writer.endField();

        IDataCursor dataCursor = data.getCursor();
        IData envelope = null;

        if (dataCursor.first("_env"))
            envelope = (IData) dataCursor.getValue();

        dataCursor.destroy();

        if (envelope == null)
            envelope = IDataFactory.create();

        IDataCursor envCursor = envelope.getCursor();

        envCursor.insertAfter("is_WireFormatVersion", new Integer(_wireFormatVersion));

        IData wireTags = context.getWireTags();

        if (wireTags != null)
        {
            ByteOutputBuffer bob = new ByteOutputBuffer();
            new IDataBinCoder().encode(bob, wireTags);
            envCursor.insertAfter("is_WireTags", bob.toByteArray());
        }

        encodeStructure( context, envelope,
            (NSRecord) record.getFieldByName("_env"), 0, writer );
        applyFinishingTouch(writer, noOfBodyFields);

        if (wireTags != null)
            envCursor.delete();

        envCursor.delete();
        envCursor.destroy();

        byte[] bytes = pool.toByteArray();

        if (_verbose)
        {
            log("------ Produced ------");
            printBytes(bytes);
        }

        return bytes;
    }


    /**
     * Encode the value in the wire format
     *
     * @param context   Context to use
     * @param key   Tag of the value; may be null
     * @param value to encound
     * @param field    NSField to use
     * @param tagInfo   Description of the field in the wire document
     * @param wireFormatVersion Broker wire format version
     * @param writer BytePoolWriter to use
     * @throws BrokerCoderRuntimeException
     */
    private void encodeValue( Context context, String key, Object value,
        NSField field, TagInformation tagInfo, int wireFormatVersion, BytePoolWriter writer )
            throws BrokerCoderRuntimeException
    {
        if (_verbose)
            log(new StringBuffer("encodeValue: (").append(value).append(") @ ").append(writer.getPosition()).toString());

        boolean useDefaultValue = false;
        boolean isTable = false;

        GivenValueInformation valueInfo = null;

        if (wireFormatVersion >= 1)
        {
            valueInfo = computeValueInformation(context, value, tagInfo, wireFormatVersion);

            if (_verbose)
                log(valueInfo.toString());

            if ( (tagInfo.nature != TAG_NORMAL) || tagInfo.isUnknownType || (valueInfo.nature != VALUE_NORMAL) )
            {
                if (_verbose)
                    log("#### Creating a wire capsule ... ####");

                context.addWireCapsule(valueInfo.SID);
            }

            if (tagInfo.nature != TAG_NORMAL)
            {
                context.addWireTag("tag", key);
                context.addWireTag("value", value);
                useDefaultValue = true;
            }

            if (tagInfo.isUnknownType)
            {
                // Values of an unknown type travel in the wire capsule; the wire
                // itself carries the default value
                context.addWireTag("value", value);
                useDefaultValue = true;
            }

            if (valueInfo.nature != VALUE_NORMAL)
            {
                switch (valueInfo.nature)
                {
                    case VALUE_NULL:
                        context.addWireTag("value", null);
                        useDefaultValue = true;
                        break;

                    case VALUE_MULTI_REFERENCE:
                        context.deleteWireTag("value");
                        context.addWireTag("ref", valueInfo.ref);

                        // Below version 3 or for recursive values only the reference is sent
                        if ( (wireFormatVersion < 3) || (valueInfo.isRecursive) )
                            useDefaultValue = true;
                        break;

                    case VALUE_HAS_SOURCE_TIME_ZONE:
                        context.addWireTag("soureTimeZone", valueInfo.sourceTimeZone);

                        final IBrokerDateTypeCoder coder = (IBrokerDateTypeCoder) tagInfo.coder;

                        if (_verbose)
                            log("#### Converting this date value to UTC ... ####");

                        coder.encode(writer, value, valueInfo.sourceTimeZone);

                        if (valueInfo.tracked)
                            context.popValue();

                        return;
                }
            }

            isTable = valueInfo.isTable;
        }
        else
        {
            if (value == null)
                useDefaultValue = true;
        }

        if (_verbose && useDefaultValue)
            log("#### Using Default Value ... ####");

        switch (tagInfo.type)
        {
            case TYPE_SIMPLE:
                final IBrokerSimpleTypeCoder coder = (IBrokerSimpleTypeCoder) tagInfo.coder;
                coder.encode(writer, useDefaultValue ? coder.getDefaultValue() : value);
                break;

            case TYPE_COMPLEX:
                encodeStructure( context, useDefaultValue ? STRUCTURE_DEFAULT_VALUE :
                    (IData) value, (NSRecord) field, wireFormatVersion, writer );
                break;

            case TYPE_ARRAY:
                TagInformation itemInfo = tagInfo.additionalInformation;

                if (useDefaultValue)
                {
                    // Write out an empty array
                    writer.startField();
                    writer.writeInt(0);
                    writer.writeShort(0);

                    if (field.getDimensions() > 1)
                        writer.writeShort(129);
                    else if (itemInfo.nature == TAG_NORMAL)
                        writer.writeShort(itemInfo.coder.getBrokerType());
                    else
                        writer.writeShort(130);

                    writer.endField();
                }
                else
                {
                    encodeArray( context, isTable ? ((Table) value).getItems() : (Object[]) value,
                        field, itemInfo, wireFormatVersion, writer );
                }

                break;
        }

        if ( (wireFormatVersion >= 1) && (valueInfo.tracked) )
            context.popValue();
    }


    /**
     * Not implemented
     */
    public String getContentType()
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Retreive the latest supported wire format encoding version that this coder can process or produce
     *
     *	@return int
     */
    public int getLatestSupportedWireFormatVersion()
    {
        return LATEST_SUPPORTED_WIRE_FORMAT_VERSION;
    }

    private String hex(int val)
    {
        return Integer.toHexString(val);
    }


    private static void log(String msg)
    {
        System.out.println(new StringBuffer("\\coder\\ > ").append(msg).toString());
    }


    // Allows us to view converted documents easily
    private static void print(IData data)
    {
        StringBuffer sb = new StringBuffer();
        appendReport(sb, 0, data);
        System.out.println(sb.toString());
    }


    // Allows us to view converted documents easily
    private static void printBytes(byte[] b)
    {
        StringBuffer lt = new StringBuffer(new StringBuffer( String.valueOf( Strings.lpad("0", ' ', 5) ))
            .append(" .. ").toString());
        StringBuffer rt = new StringBuffer();

        for (int i = 0; i < b.length; i++)
        {
            lt.append( new StringBuffer(" ").append(Strings.lpad( Integer.toHexString(b[i] & 0xFF),
                ' ', 3 )).toString() );
            rt.append(new StringBuffer(" ").append(printChar(b[i])).toString());

            if (((i + 1) % 12) == 0)
            {
                System.out.println( new StringBuffer(String.valueOf( Strings.rpad(lt.toString(),
                    ' ', 65) )).append(" .. ").append(rt).toString() );

                lt = new StringBuffer(new StringBuffer( String.valueOf(Strings.lpad(
                    Integer.toString(i + 1), ' ', 5 )) ).append(" .. ").toString());
                rt = new StringBuffer();
            }
            else if (((i + 1) % 4) == 0)
            {
                lt.append(" | ");
                rt.append(" | ");
            }
        }

        System.out.println(new StringBuffer(String.valueOf( Strings.rpad(lt.toString(),
            ' ', 65) ) ).append(" .. ").append(rt).toString());
    }


    // Assists in the viewing of the printing of byte arrays
    private static char printChar(byte b)
    {
        if ((b >= 32) && (b <= 126))
            return (char) b;

        return ' ';
    }


    /**
     * Set whether or not Multi References should be used to handle recursive data pieces
     *
     * @param use   boolean denoting multi-reference use status
     */
    public void setUseMultiReferences(boolean use)
    {
        _useMultiReferences = use;
    }


    /**
     * Sets the wire format version that should be used to process the message
     *
     * @param version
     * @throws BrokerCoderException
     */
    public void setWireFormatVersion(int version) throws BrokerCoderException
    {
        if (version > LATEST_SUPPORTED_WIRE_FORMAT_VERSION)
        {
            Object[] args =
            {
                Integer.toString(version),
                Integer.toString(LATEST_SUPPORTED_WIRE_FORMAT_VERSION)
            };
    
            throw new BrokerCoderException( BrokerCoderExceptionBundle.class,
                BrokerCoderExceptionBundle.UNSUPPORTED_VERSION, "", args );
        }

        _wireFormatVersion = version;
    }


    /**
     * Return the settings of this coder
     *
     * @return String
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Class=");
        sb.append(getClass().toString());
        sb.append(", latestSupportedWireFormatVersion=");
        sb.append(getLatestSupportedWireFormatVersion());
        sb.append(", wireFormatVersion=");
        sb.append(_wireFormatVersion);
        sb.append(", useMultiReferences=");
        sb.append(_useMultiReferences);
        sb.append(", verbose=");
        sb.append(_verbose);

        return sb.toString();
    }


    /**
     * @param brokerType    Integer broker type
     * @param name  Name (tag) of the field
     * @param writer BytePoolWriter to use
     */
    private void writeFieldHeader(int brokerType, String name, BytePoolWriter writer)
    {
        if (_verbose)
            log(new StringBuffer("writeFieldHeader: (type=").append(hex(brokerType))
                .append(") (name=").append(name).append(") @ ").append(writer.getPosition()).toString());

        writer.writeShort(brokerType);
        nameCoder.encode(writer, name);
    }


    private class BrokerField
    {
        public String name;
        public Object value;

        public int pos;
        public int length;
        public int type;
        public int data;

        BrokerField()
        {
        }


        public boolean nameMatch(String check)
        {
            return (check == name) || ( (check != null) && (name != null) && check.equals(name) );
        }


        public void nextField(BytePoolReader reader)
        {
            reader.setPosition(pos + length);
        }


        public void readHeader(BytePoolReader reader)
        {
            pos = reader.getPosition();
            length = reader.readInt();
            type = reader.readShort();
            name = (String) nameCoder.decode(reader);

            data = reader.getPosition();

            if ( (data % 4) > 0 )
                data += 4 - (data % 4);

            if (_verbose)
            {
                log( new StringBuffer("field @ ").append(pos).append(" brokerType=").append(
                    hex(type) ).append(" length=").append(hex(length)).append(" tag=").append(
                    name ).toString() );
            }
        }


        public void readValue(Context context, TagInformation tagInfo, NSField field,
            int wireFormatVersion, BytePoolReader reader)
        {
            reader.setPosition(data);
            decodeValue(context, this, tagInfo, field, wireFormatVersion, reader);
        }
    }
}
