package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.XMLUtils;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.ValuesCodable;
import com.wm.xsd.util.BuiltInSimpleTypes;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

/**
 * SoapCoder encodes IData objects to SOAP encoded documents and decodes
 * them back.
 */
public class SoapCoder extends IDataCoder implements ISoapCoder
{
    // turn on debug for dev only
    //
    private static final boolean debug = false;
    private static final boolean debug2 = false;
    private static final boolean debugDecode = false;
    private static final boolean debugNS = false;
    private static final boolean debugVerbose = false;

    // characteristcs related to producing SOAP when encoding.
    //
    // to toggle knobs at a finer grain, use setters on this class to promote
    // them to a higher level to get a the desired produced SOAP message.
    //
    // some knobs are easy, some call for a more through understanding of the
    // XML/SOAP protocol produced and is better left alone.
    //
    private boolean _useXMLDeclaration = true;
    private boolean _useUTF8 = true;
    private boolean _useMultiReferences = true;
    private boolean _makeItPretty = true;
    private boolean _useSoapBlankMessage = false;
    /**
     * Captured when the coder is created. Used only when _useUTF8 is false.
     */
    private String _fileEncoding = EncUtil.getFileEncoding();

    // state shared among all methods of this stateless reentrant object
    //
    private static final QName _defaultRoot = SoapConstants.DEFAULT_ROOT;
    private static final Name _defaultEncodingStyle = SoapConstants.DEFAULT_ENCODING_STYLE;

    private static final String LESS_THAN = "      <";
    private static final String LESS_THAN_ENDTAG = "\n      </";
    private static final String GREATER_THAN = ">";
    private static final String GREATER_THAN_AND_NEW_LINE = ">\n";
    private static final String COLON = ":";
    private static final String EXPLICIT_NAMESPACE_DECL_PREFIX = " xmlns:";
    private static final String EQUALS_QUOTE = "=\"";
    private static final int OPENTAG_DEAD_LENGTH = 12; // fixed markup characters of the opening root tag
    private static final String QUOTE = "\"";

    private static final String XML_DECLARATION =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    private static final String XML_DECLARATION_OPEN_TAG =
        "<?xml version=\"1.0\" encoding=\"";
    private static final String XML_DECLARATION_CLOSE_TAG =
        "\" ?>\n";

    private static final Name ENCODING_STYLE = Name.create("encodingStyle");
    private static final Name SOAP_NS = Name.create("http://schemas.xmlsoap.org/soap/envelope/");
    private static final QName SOAP_BODY = QName.create(SOAP_NS, Name.create("Body"));

    /**
     * Only values whose class is in this set take part in multi-referencing. Others are written in
     * full every time.
     */
    private static final MutableTypes MUTABLE_TYPES = new MutableTypes();

    /**
     * Codes for how a value is written. computePrimaryType yields the field-based codes and
     * computeType the class-based ones. TYPE_HREF is set directly when a value already has an id.
     */
    private static final int TYPE_NULL              = 0;
    private static final int TYPE_OBJECT_ARRAY      = 1;
    private static final int TYPE_CLASS             = 2;
    private static final int TYPE_IDATA             = 3;
    static final int TYPE_HREF                      = 4;
    private static final int TYPE_STRING            = 5;
    private static final int TYPE_RECORD            = 6;
    private static final int TYPE_OBJECT            = 7;
    private static final int TYPE_STRING_ARRAY      = 8;
    private static final int TYPE_RECORD_ARRAY      = 9;

    private static final int TYPE_ORPHAN            = 10;

    private static final int TYPE_IDATACODABLE      = 12;
    private static final int TYPE_IDATAPORTABLE     = 13;
    private static final int TYPE_VALUESCODABLE     = 14;
    private static final int TYPE_TABLE             = 15;
    private static final int TYPE_UNKNOWN           = 500;

    /**
     * Classifies a value from its field metadata, not its class. The null check comes first, so a
     * null without a field is TYPE_NULL rather than TYPE_ORPHAN. Any dimension above zero gives
     * the array form. Field types other than 1 and 3, including record references (4), count as
     * records.
     */
    private int computePrimaryType(Object value, NSField mf)
    {
        // null always comes out as a null version of the computed above.
        //
        if (value == null)
            return (TYPE_NULL);

        // an orphaned value grabbed its meta-data from the object we're
        // encoding.  in some scheme where that meta-data is going to be
        // kept up for us, the fact that we're orphaned could be used by
        // the style coder to have some more wiggle-room to handle it in
        // a different way.
        //
        if (mf == null)
            return (TYPE_ORPHAN);

        // classify by the field's type and dimensions
        //
        int type = mf.getType();
        int dim = mf.getDimensions();

        if (dim == NSField.DIM_SCALAR)
        {
            if (type == NSField.FIELD_OBJECT)                              // object field
                return (TYPE_OBJECT);
            else
            if (type == NSField.FIELD_STRING)                              // string field
                return (TYPE_STRING);
            else
                return (TYPE_RECORD);
        }
        else
        {
            if (type == NSField.FIELD_OBJECT)                              // object field
                return (TYPE_OBJECT_ARRAY);
            else
            if (type == NSField.FIELD_STRING)                              // string field
                return (TYPE_STRING_ARRAY);
            else
                return (TYPE_RECORD_ARRAY);
        }
    }

    /**
     * Works out two types: the schema type written as xsi:type, and the coder primitive type whose
     * coder is looked up. mf must not be null, and both callers pass a field found by name. Throws
     * when the context has no encoding registry.
     */
    private TypeInformation computeSecondaryType(String accessor, Object value, NSField mf, Context context)
         throws SoapCoderRuntimeException
    {
        QName     theSchemaType = null;
        QName     thePrimitiveType = null;

        // sort out some details
        //
        EncodingRegistry er = context.getEncodingRegistry();

        if (er == null)
        {
            JournalLogger.log(17, JournalLogger.FAC_CODER, JournalLogger.ERROR);
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.NO_ENCODING_REGISTRY,
                    context.getEncodingStyle().toString());
        }

        // sort out the type name, but only if we're going to generate one.
        //
        int type = mf.getType();

        do
        {
            theSchemaType = mf.getSchemaTypeName();
            // A name is generated only when the field has none, or one with no namespace, and the
            // context asks for generated names. Generated names are cached in the context, so
            // repeated occurrences share one name.
            if ((theSchemaType == null || theSchemaType.getNamespaceName() == null)
                && context.generateEncodingTypeName())
            {
                switch (type)
                {
                    case NSField.FIELD_STRING:                     // string field
                        SimpleType st = (SimpleType)(mf.getContentType());
                        if (st == null)
                            break;
                        if (st.isProxy())
                        {
                            // Proxied simple types are keyed by the field's own schema type name,
                            // which can be null here.
                            QName id = theSchemaType;
                            theSchemaType = context.getEncodingTypeName(id);
                            if (theSchemaType == null)
                            {
                                theSchemaType = context.createEncodingTypeName(id);
                                context.addEncodingTypeName(id, theSchemaType);
                            }
                            break;
                        }
                        // not proxied; name it after the field like a record
                    case NSField.FIELD_RECORD:                     // record field
                        // Keyed by the field object but named after the XML-encoded accessor, so
                        // distinct fields with the same name get distinct cache entries.
                        theSchemaType = context.getEncodingTypeName(mf);
                        if (theSchemaType == null)
                        {
                            theSchemaType = context.createEncodingTypeName(accessor);
                            context.addEncodingTypeName(mf, theSchemaType);
                        }
                        break;
                    // Keyed by target record name, so every reference to the same record shares
                    // one generated type name. A reference with no target keeps the field's schema
                    // type.
                    case NSField.FIELD_RECORDREF:                     // record reference
                        NSRecordRef mr = (NSRecordRef)mf;
                        NSName targetName = mr.getTargetName();
                        if (targetName != null)
                        {
                            theSchemaType = context.getEncodingTypeName(targetName);
                            if (theSchemaType == null)
                            {
                                theSchemaType = context.createEncodingTypeName(targetName);
                                context.addEncodingTypeName(targetName, theSchemaType);
                            }
                        }
                        break;
                }
            }
        }
        while (false);

        // sort out the corresponding coder primitive type to the schema type.
        //
        // there are no coders for arrays.  the primitive type will apply to
        // the corresponding "item" elements that will be a child of the
        // element that is using this secondary (type) information.
        //
        switch (type)
        {
            case NSField.FIELD_STRING:                     // string field
                // if no schema type, dig deep to the content type of the field.
                if (theSchemaType == null)
                {
                    SimpleType literalSimpleContent = (SimpleType)(mf.getContentType());
                    theSchemaType
                        = SchemaUtil.computeCoderPrimitiveType(literalSimpleContent, er);
                }

                // if all else, fails, back to default type
                if (theSchemaType == null)
                {
                    // The default serves as both schema and primitive type and skips the built-in
                    // mapping below.
                    theSchemaType = SoapConstants.DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE;
                    thePrimitiveType = theSchemaType;
                    break;
                }

                // at this point the theSchemaType should now be safely set
                if (BuiltInSimpleTypes.isBuiltIn(theSchemaType))
                    theSchemaType = BuiltInSimpleTypes.map(theSchemaType);

                if (thePrimitiveType == null)
                {
                    ITypeCoder coder = er.getTypeCoder(theSchemaType);
                    if (coder != null)
                    {
                        thePrimitiveType = theSchemaType;
                        break;
                    }

                    // With no coder for the schema type, the primitive type comes from the field's
                    // content type. It stays null if that yields none.
                    SimpleType literalSimpleContent = (SimpleType)(mf.getContentType());
                    if (literalSimpleContent != null)
                        thePrimitiveType
                            = SchemaUtil.computeCoderPrimitiveType(literalSimpleContent, er);
                }
                break;
            case NSField.FIELD_RECORDREF:                     // record reference
            case NSField.FIELD_RECORD:                     // record field
                // A record's schema type doubles as its primitive type only when the registry has
                // a coder for it. Otherwise the default complex type is used, so thePrimitiveType
                // is never null for records.
                if (theSchemaType == null || (er.getTypeCoder(theSchemaType) == null))
                    thePrimitiveType = null;
                else
                    thePrimitiveType = theSchemaType;
                if (thePrimitiveType == null)
                    thePrimitiveType = SoapConstants.DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE;
                break;

            // here if we couldn't sort out what this object really is.
            default:
                // Object fields (type 3) never get here from the typed encode, which hands them to
                // the untyped encoder first. Any other field type gets anyType with no primitive
                // type.
                theSchemaType = SoapConstants.ANY_TYPE;
                break;
        }

        // return information on this object
        //
        return (TypeInformation.create(theSchemaType, thePrimitiveType));
    }

    /**
     * Classifies a value by its runtime class, for values with no field metadata. The order
     * settles ties: arrays first, then a registry coder for the exact class, then IData,
     * ValuesCodable, Table, IDataCodable and IDataPortable. A value matching several takes the
     * first match.
     */
    private int computeType(Object value, Context context)
    {
        // null always comes out as a null version of the computed above.
        //
        if (value == null)
            return (TYPE_NULL);

        // if the registry has a coder for the class, then we have something
        // we know how to code for.  if we find an IDATA then we have a record
        // of unknown structure.
        //
        Class clazz = value.getClass();

        // we treat byte[] as a simple base64 binary type - special case this here.
        // 
        if ((value instanceof Object[]) &&
        		clazz != byte[].class) 
            return (TYPE_OBJECT_ARRAY);

        EncodingRegistry er = context.getEncodingRegistry();

        // we may be able to classify it at their registry, that's all
        if (er == null)
        {
            JournalLogger.log(17, JournalLogger.FAC_CODER, JournalLogger.ERROR);
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.NO_ENCODING_REGISTRY,
                    context.getEncodingStyle().toString());
        }

        // do not obligate someone to update their encoding registry before
        // they can get meaningful output for just a Java instance.
        //
        // This check occurs before the IData check because both return types
        // are coded so having a default coder takes precedence over the IData
        // abilities.
        //
        if (er.getTypeCoder(clazz) != null)
        {
            return TYPE_CLASS;
        }
        else if (value instanceof IData)
        {
            return TYPE_IDATA;
        }
        else if (value instanceof ValuesCodable)
        {
            return TYPE_VALUESCODABLE;
        }
        else if (value instanceof Table)
        {
            return TYPE_TABLE;
        }
        else if (value instanceof IDataCodable)
        {
            return TYPE_IDATACODABLE;
        }
        else if (value instanceof IDataPortable)
        {
            return TYPE_IDATAPORTABLE;
        }

        // at this point we're completely in the dark as to what it is we have.
        // in the case of an array, this may not be a problem.
        //
        return TYPE_UNKNOWN;
    }

    /**
     * Decodes the first Body of an envelope into the context's pipeline, starting under the SOAP
     * 1.1 encoding style. meta is optional.
     */
    public IData decode(Document doc, NSRecord meta)
        throws IOException, SoapCoderRuntimeException
    {
        // create a decoding context and set schema to the encoding's
        Name       effectiveEncodingStyle = SoapConstants.SOAP_ENCODING_11_NS;
        boolean    changedStylist = false;

        Context context = Context.create(1);
                                  context.setSchema(meta);                              // OPTIONAL schema

        StyleDecoder stylist = EncodingStyles.createStyleDecoder(effectiveEncodingStyle, context);
                     context.putStyleDecoder  (effectiveEncodingStyle, stylist);
                     context.pushEncodingStyle(effectiveEncodingStyle);

        // start decoding at the Envelope level.
        //
        // But here, we are doing a minimal level, namely just to pick up the
        // encodingStyle information and then start or continue at the Body
        // level.
        //
        try
        {
            ElementNode child = null;
                        // The document's first child element is taken as the Envelope without
                        // checking its name.
                        child = XMLUtils.getFirstChildElement(doc);

            // The Envelope's encodingStyle only seeds effectiveEncodingStyle. It takes effect at
            // the Body, whose own attribute overrides it.
            String encodingStyle = XMLUtils.getAttributeValue(child, SOAP_NS, ENCODING_STYLE);
            if (encodingStyle != null)
            {
                effectiveEncodingStyle
                    = Name.create(encodingStyle);
            }

                        child = XMLUtils.getFirstChildElement(child);
            while (child != null)
            {
                QName qe = QName.create(child.getNamespaceUri(), child.getLocalName());
                // Compared by reference, so the Body is matched only when QName.create returns the
                // same instance as SOAP_BODY for that namespace and local name. Other elements,
                // such as a Header, are skipped.
                if (qe == SOAP_BODY)
                {
                    // set to base if none specifically set here
                    encodingStyle = XMLUtils.getAttributeValue(child, SOAP_NS, ENCODING_STYLE);
                    if (encodingStyle != null)
                    {
                        effectiveEncodingStyle
                            = Name.create(encodingStyle);
                    }

                    // if the encoding style change
                    if (effectiveEncodingStyle != context.getEncodingStyle())
                    {
                        // make sure we've got a stylist
                        stylist = EncodingStyles.createStyleDecoder(effectiveEncodingStyle, context);
                        if (stylist != null)
                            context.putStyleDecoder(effectiveEncodingStyle, stylist);

                        // and if so, set it so all deeper work can be done
                        context.pushEncodingStyle(effectiveEncodingStyle);
                        changedStylist = true;
                    }

                    // a stylist is required to go on
                    if (stylist == null)
                    {
                        JournalLogger.log(19, JournalLogger.FAC_CODER, JournalLogger.ERROR);
                        throw new SoapCoderRuntimeException(
                                SoapCoderRuntimeExceptionBundle.class,
                                SoapCoderRuntimeExceptionBundle.NO_ENCODING_STYLE,
                                context.getEncodingStyle().toString());
                    }

                    // hook up a processing state to keep track
                    ProcessingState parentState = new ProcessingState();
                                            parentState.setRoot(true);
                    context.pushState(parentState);

                    // let the stylist initialize what it needs to handle things
                    // on this level
                    stylist.startDecoding();

                    // recurse down into the body entries
                    child = XMLUtils.getFirstChildElement(child);
                    while (child != null)
                    {
                        decodeNode(child, context);
                        child = XMLUtils.getNextSiblingElement(child);
                    }

                    // here we must fix-up the forward reference list
                    fixupForwardMultiRefs(context);

                    // pop out of this level
                    stylist.endDecoding();

                    // reset the initial encoding style setting if
                    // necessary
                    if (changedStylist)
                        context.popEncodingStyle();

                    // Only the first Body is decoded and later siblings are ignored. With no Body,
                    // nothing is decoded and the pipeline is returned as the context holds it.
                    break;
                }

                child = XMLUtils.getNextSiblingElement(child);
            }

        }
        catch (WMDocumentException ex)
        {
            throw new SoapCoderRuntimeException(ex);
        }

        // Balances the push of the SOAP 1.1 style made before the Envelope was read.
        context.popEncodingStyle();
        return (context.getPipeline());
    }

    /**
     * Decode an XML SOAP encoded document to an IData object.
     * 
     * @param is the inputstream
     * @return the decoded IData object
     */
    public IData decode(InputStream is)
        throws IOException, SoapCoderRuntimeException
    {
        Document doc = null;

        try
        {
            doc = new Document(is, null, null, false, true);
            return (decode(doc, null));
        }
        catch (WMDocumentException ex)
        {
            throw new SoapCoderRuntimeException(ex);
        }
    }

    /**
     * Decodes one element and its subtree, depth first. An encodingStyle attribute on the element
     * switches the style for it and its descendants only. The pop comes after endElement, so
     * endElement runs on the same decoder as startElement and the parent's style is restored
     * afterwards.
     */
    private void decodeNode(ElementNode node, Context ctxt)
        throws SoapCoderRuntimeException
    {
        String encodingStyle = null;
        Name   effectiveEncodingStyle = null;
        StyleDecoder stylist = ctxt.getStyleDecoder();
        boolean    changedStylist = false;

        // switch to specified encoding
        encodingStyle = XMLUtils.getAttributeValue(node, SOAP_NS, ENCODING_STYLE);
        if (encodingStyle != null)
        {
            effectiveEncodingStyle
                = Name.create(encodingStyle);

            if (effectiveEncodingStyle != ctxt.getEncodingStyle())
            {
                stylist = EncodingStyles.createStyleDecoder(effectiveEncodingStyle, ctxt);
                if (stylist != null)
                    ctxt.putStyleDecoder(effectiveEncodingStyle, stylist);

                ctxt.pushEncodingStyle(effectiveEncodingStyle);
                changedStylist = true;
            }
        }

        // a stylist is required to go on
        if (stylist == null)
        {
            JournalLogger.log(19, JournalLogger.FAC_CODER, JournalLogger.ERROR);
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.NO_ENCODING_STYLE,
                    ctxt.getEncodingStyle().toString());
        }

        // begin to decode
        stylist.startElement(node);

        // recurse down into the children, or take the text of a leaf
        try
        {
            ElementNode child = XMLUtils.getFirstChildElement(node);
            if (child != null)
            {
                while (child != null)
                {
                    decodeNode(child, ctxt);
                    child = XMLUtils.getNextSiblingElement(child);
                }
            }
            else
                stylist.characters(XMLUtils.getCharacterData(node));
        }
        catch (WMDocumentException ex)
        {
            throw new SoapCoderRuntimeException(ex);
        }

        // pop out of this level
        stylist.endElement();

        // restore settings
        if (changedStylist)
        {
            ctxt.popEncodingStyle();
        }
    }

    /**
     * Encodes every entry untyped, in cursor order, as children of the element the caller opened.
     */
    private void encode(IData children, Context context)
        throws IOException, SoapCoderRuntimeException
    {
        IDataCursor cursor = children.getCursor();

        while (cursor.next())
        {
            // there's no cordinal position here, no metadata, there's just
            // the object
            //
            encode(cursor.getKey(), cursor.getValue(), -1, context);
        }

        cursor.destroy();
    }

    /**
     * Encode an IData object into an encoded SOAP document.
     *
     * @param os the outputstream to stream the encoded document to
     * @param data the IData to be encoded
     */
    public void encode(OutputStream os, IData data)
        throws IOException, SoapCoderRuntimeException
    {
        encode(os, data, null, null, null);
    }

    /**
     * Encode an IData object into an encoded SOAP document.
     *
     * @param os the outputstream to stream the encoded document to
     * @param data the IData to be encoded
     * @param root the qualified name of the root node of the encoded document
     * @see com.wm.util.QName
     */
    public void encode(OutputStream os, IData data, NSRecord meta, QName root)
        throws IOException, SoapCoderRuntimeException
    {
        encode(os, data, meta, root, null);
    }

    /**
     * Encode an IData object into an encoded SOAP document.
     *
     * @param os the outputstream to stream the encoded document to
     * @param data the IData to be encoded
     * @param root the qualified name of the root node of the encoded document
     * @see com.wm.util.QName
     */
    public void encode(OutputStream os, IData data, NSRecord meta, QName root, Name aURI)
        throws IOException, SoapCoderRuntimeException
    {
        if (meta != null)
            SoapCoderUtil.match(data, meta);

        NSField field = null;
        int cord = -1;
        Writer writer = null;

        // "UTF8" is the Java charset name for UTF-8, which matches the encoding named in
        // XML_DECLARATION.
        if (_useUTF8)
        {
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF8"));
        }
        else
        {
            writer = new BufferedWriter(new OutputStreamWriter(os, _fileEncoding));
        }

        // The declaration must name the charset the writer uses. When that is not UTF-8, it names
        // the IANA name of _fileEncoding.
        if (_useXMLDeclaration)
        {
            if (_useUTF8)
            {
                writer.write(XML_DECLARATION);
            }
            else
            {
                writer.write(Strings.cat
                             (XML_DECLARATION_OPEN_TAG,
                                 EncodingNames.getIANAName(_fileEncoding),
                               XML_DECLARATION_CLOSE_TAG));
            }
        }

        writer.write("<SOAP-ENV:Envelope\n"
                     + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"
                     + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"\n"
                     + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n"
                     + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                     + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                     + "  <SOAP-ENV:Body>\n");

        // The root element wraps every entry and is closed only after the loop below.
        writeOpenRootTag(writer, root);

        // construct an encoding context
        Context context = Context.create(0);
        context.setNominatedURI(aURI);
        context.setMakeItPretty(_makeItPretty);

        // set up the default style encoder
        StyleEncoder ns = EncodingStyles.createStyleEncoder(_defaultEncodingStyle, writer, context);
                     context.putStyleEncoder(_defaultEncodingStyle, ns);

        // and default schema prefixes
        context.addNamespaceDeclaration(SoapConstants.SCHEMA_10_NS,
                                        SoapConstants.PREFIX_FOR_SCHEMA_10_NS);
        context.addNamespaceDeclaration(SoapConstants.SCHEMA_10_RELATED_MARKUP,
                                        SoapConstants.PREFIX_FOR_SCHEMA_10_RELATED_MARKUP);
        context.addNamespaceDeclaration(SoapConstants.SOAP_ENCODING_11_NS,
                                        SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);

        // encode all objects in the IData but keep its key as the tag name,
        // however, keep in mind that the keys may not be of a valid form
        // and as such in some cases, we may have to encode the tag.
        //
        IDataCursor dataCursor = data.getCursor();
        Name currentEncodingStyle = _defaultEncodingStyle;

        // loop through every piece of data in the pipeline
        while (dataCursor.next())
        {
            String key = dataCursor.getKey();

            // Keys missing from meta, or every key when meta is null, are encoded untyped.
            if (meta != null)
                field = meta.getFieldByName(key);
            else
                field = null;

            // if there is no meta information for this item, then we'll have to
            // do it dirty using as much into as we've got.
            //
            // if there is something in the data that isn't in the signature then
            // encode it anyway.
            //
        	if (field != null) 
        	{
        		cord++;
                String fieldEncodingName = field.getEncodingStyle();
                if (fieldEncodingName != null)
                {
                    currentEncodingStyle = Name.create(fieldEncodingName);
                    StyleEncoder stylist = context.getStyleEncoder(currentEncodingStyle); 
                    // One style encoder is created per style name and cached in the context. Later
                    // fields with the same style reuse it.
                    if (stylist == null)
                    {
                        stylist = EncodingStyles.createStyleEncoder(currentEncodingStyle, writer, context);
                        context.putStyleEncoder(currentEncodingStyle, stylist);
                    }                            
                }
                else 
                {
                    currentEncodingStyle = _defaultEncodingStyle;
                }                  
        	}
    	
                // Each entry is bracketed by this push and the pop below, so one entry's style
                // never stays on the stack for the next. An entry with no field reuses
                // currentEncodingStyle as the last entry with a field left it, not necessarily the
                // default.
                context.pushEncodingStyle(currentEncodingStyle);
        
                if (field != null)
                {
                    encode(dataCursor.getKey(), dataCursor.getValue(), field, -1, context);
                }
                else
                {
                    encode(dataCursor.getKey(), dataCursor.getValue(), -1, context);
                }
        
                context.popEncodingStyle();
        }

        // no longer need this cursor
        dataCursor.destroy();

        writeCloseRootTag(writer, root);

        writer.write
            ("  </SOAP-ENV:Body>\n"
             + "</SOAP-ENV:Envelope>\n");

        // The BufferedWriter holds output until flushed. Without this, encodeToBytes could return
        // a partial or empty document. The writer is only flushed, never closed, so the caller's
        // stream stays open.
        writer.flush();
    }

    /**
     * Private method for encoding the SOAP types. 
     *
     * @param key the object's name which is used as the tag name
     * @param value the Java Object to be encoded
     * @param cord the cardinal position of the object in the list of objects
     * @param context the Context object
     */
    private void encode(String key, Object value,
                               int cord, Context context)
        throws IOException, SoapCoderRuntimeException
    {
        int       type = TYPE_UNKNOWN;

        if (key == null)
        {
            JournalLogger.log(15, JournalLogger.FAC_CODER, JournalLogger.ERROR, key);
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.NCNAME, "", key); 
        }

        // the encodingType is not needed here, it's not up until we get into
        // the simple section.  Fundamentally, all types support the
        // encoding type attribute.
        //
        Name      hrefID = null;

        // we know what we are at this point, but is it an object we've seen
        // before?
        //
        // only MUTABLE_TYPES can be referenced
        //
        if (value != null)
        if (_useMultiReferences)
        if (MUTABLE_TYPES.contains(value.getClass()))
        {
            if ((hrefID = context.getOID(value)) == null)
            {
                hrefID = context.createOID(value);
            }
            else
            {
                type = TYPE_HREF;
            }
        }

        // unless we've already determined it is a reference, figure out
        // what it is now.  if we are in fact unsure of what we've got,
        // we're going to have to do some special work.
        //
        if (type != TYPE_HREF)
        {
            type = computeType(value, context);
        }

        // sort out some details
        //
        EncodingRegistry er = context.getEncodingRegistry();
        StyleEncoder ns = context.getStyleEncoder();
        Name       namespaceURI = null;
        ArrayType  arrayType = null;

        // the key may not be a valid XML name
        //
        String xmlCompatibleKey = NCName.encode(key);

        switch (type)
        {
            case TYPE_NULL:                                 // obj = null
                         ns.writeNullOpenTag                // <obj/>
                            (xmlCompatibleKey, namespaceURI, 
                             null, cord);
                         break;

            case TYPE_OBJECT_ARRAY:                         // obj[] = { x, y, z }
                         Object[] orig = (Object[])value;
                                  arrayType = ArrayTypeParser.parse(orig, er);
                         ns.writeOpenTag
                            (xmlCompatibleKey, namespaceURI, arrayType, hrefID, cord);
                                  encode(orig, arrayType, context);
                         break;

            case TYPE_CLASS:                                // obj is a known primitive
                         Class clazz = value.getClass();
                         ITypeCoder coder   = er.getTypeCoder   (clazz);
                         QName schemaType   = er.getSchemaType (clazz);

                         ns.writeOpenTag                    // <item xsi:type="xsd:int">
                            (xmlCompatibleKey, namespaceURI, schemaType, hrefID, cord);
                         if (coder.isSimpleTypeCoder())
                         {
                             ISimpleTypeCoder simple = (ISimpleTypeCoder)coder;
                             ns.writeValue                  //   23
                                (simple.encode(value));
                         }
                         else
                         {
                             IComplexTypeCoder complex = (IComplexTypeCoder)coder;
                             // The complex coder breaks the value into an IData whose entries are
                             // encoded as untyped children.
                             IData children = complex.breakup(value);
                                       encode(children, context);
                         }                                  // </item>
                         break;

            case TYPE_IDATA:                                // obj is encapsulated
                         schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
                         ns.writeOpenTag                    // <item xsi:type="zzz.idata">
                            (xmlCompatibleKey, namespaceURI, schemaType, hrefID, cord);

                                       encode((IData)value, context);

                         break;                             // </obj>

            case TYPE_HREF:                                 // <obj href="#ref1"/>
                         ns.writeOpenTag
                            (xmlCompatibleKey, namespaceURI, hrefID, cord);

                         break;

            case TYPE_IDATACODABLE:                                // obj is IDataCodable
                         schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
                         ns.writeOpenTag                    // <item xsi:type="zzz.idata">
                            (xmlCompatibleKey, namespaceURI, schemaType, hrefID, cord);

                         encode(((IDataCodable)value).getIData(), context);

                         break;

            case TYPE_IDATAPORTABLE:                                // obj is IDataPortable
                         schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
                         ns.writeOpenTag                    // <item xsi:type="zzz.idata">
                            (xmlCompatibleKey, namespaceURI, schemaType, hrefID, cord);

                         encode(((IDataPortable)value).getAsData(), context);

                         break;

            case TYPE_VALUESCODABLE:                                // obj is ValuesCodable
                         schemaType = er.getSchemaType(SoapConstants.DEFAULT_IDATA);
                         ns.writeOpenTag                    // <item xsi:type="zzz.idata">
                            (xmlCompatibleKey, namespaceURI, schemaType, hrefID, cord);

                                       encode(((ValuesCodable)value).getValues(), context);
                         break;                             // </obj>

            case TYPE_TABLE:
                         // A Table is written as an array of its rows.
                         IData[] orig2 = ((Table) value).getValues();
                                  arrayType = ArrayTypeParser.parse(orig2, er);
                         ns.writeOpenTag
                            (xmlCompatibleKey, namespaceURI, arrayType, hrefID, cord);
                                  encode(orig2, arrayType, context);
                         break;

            case TYPE_UNKNOWN:                              // obj is nondescript
            default:
                         // Unknown values fall back to the registry's String coder, which must be
                         // a simple coder for the cast below.
                         JournalLogger.log(16, JournalLogger.FAC_CODER, JournalLogger.WARNING, key); 

                         // fall back to encoding it as a string
                         clazz = String.class;
                         coder   = er.getTypeCoder   (clazz);
                         schemaType   = er.getSchemaType (clazz);

                         ns.writeOpenTag
                            (xmlCompatibleKey, namespaceURI, schemaType, hrefID, cord);

                         ISimpleTypeCoder simple = (ISimpleTypeCoder)coder;
                         ns.writeValue                      //   23
                            (simple.encode(value));
                         break;                             // </obj>
        }

        // Every branch opened exactly one tag, null and href included, so this single close pairs
        // with it.
        ns.writeCloseTag();
    }

    /**
     * Private method for encoding the SOAP types. 
     *
     * @param key the member's name which is used as the tag name
     * @param value is the Java Object to be encoded
     * @param mf is meta information about the value
     * @param cord is the cardinal position of the object in the list of objects
     * @param context is the Context object
     */
    private void encode(String key, Object value, NSField mf,
                        int cord, Context context)
        throws IOException, SoapCoderRuntimeException
    {
    	
        // the encodingType is not needed here, it's not up until we get into
        // the simple section.  Fundamentally, all types support the
        // encoding type attribute.
        //
        Name namespaceURI = null;
        TypeInformation tinfo = null;
        Name      hrefID = null;
        int       primaryType = TYPE_UNKNOWN;
        boolean   oidCreated = false;

        if (key == null)
        {
            JournalLogger.log(15, JournalLogger.FAC_CODER, JournalLogger.ERROR, key);
            throw new SoapCoderRuntimeException(
                    SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.NCNAME, "", key); 
        }
        
        // write state shared among all methods of this reentrant object.
        if (value != null)
        if (_useMultiReferences)
        if (MUTABLE_TYPES.contains(value.getClass()))
        {
            // only MUTABLE_TYPES can be referenced
            //
            if ((hrefID = context.getOID(value)) == null)
            {
                hrefID = context.createOID(value);
                oidCreated = true;
            }
            else
            {
                primaryType = TYPE_HREF;
            }
        }

        // sort out what type of object we'll treat this object as.  here
        // we can have forward references into an object.
        //
        if (primaryType != TYPE_HREF)
        {
            primaryType = computePrimaryType(value, mf);
        }

        // sort out some details
        //
        EncodingRegistry er = context.getEncodingRegistry();
        StyleEncoder ns = context.getStyleEncoder();

        // the key may not be a valid XML name
        //
        String xmlCompatibleKey = NCName.encode(key);

        switch (primaryType)
        {
            case TYPE_OBJECT_ARRAY:                         // an array can have any item in it
            case TYPE_OBJECT:
            case TYPE_ORPHAN:                               // no meta-data for this value
                         // The untyped encoder looks the value up again. Without removing the id
                         // created just above, it would find that id and write only an href, so
                         // the value itself would never be written. Removing it lets that call
                         // register the id afresh and write the full element.
                         if (oidCreated)
                             context.removeOID(value);      // let the untyped encoder register it again
                         encode(key, value, cord, context); // recurse as if we couldn't get any information
                         // Returns without writeCloseTag because the untyped encode opens and
                         // closes its own element. Closing here as well would emit an extra end
                         // tag.
                         return;

            case TYPE_HREF:                                 // <obj href="#ref1"/>
                         ns.writeOpenTag
                            (xmlCompatibleKey, namespaceURI, hrefID, cord);

                         break;

            default:
                         tinfo = computeSecondaryType(xmlCompatibleKey, value, mf, context);
                         switch (primaryType)
                         {
                             case TYPE_NULL:                            // obj = null
                                          ns.writeNullOpenTag           // <x xsi:type="myType"/>
                                             (xmlCompatibleKey, namespaceURI, tinfo.getSchemaType(), cord);
                                          break;

                             case TYPE_STRING:                               // string as simple or complex
                                          ns.writeOpenTag                     // <item xsi:type="xsd:int">
                                             (xmlCompatibleKey, namespaceURI,
                                              tinfo.getSchemaType(), hrefID, cord);

                                          // Strings need a simple coder, so a complex one is
                                          // replaced by the String coder.
                                          ITypeCoder coder   = er.getTypeCoder(tinfo.getCoderPrimitiveType());
                                          if (coder.isComplexTypeCoder())
                                          {
                                              JournalLogger.log(16, JournalLogger.FAC_CODER, JournalLogger.WARNING, key); 
                                              coder   = er.getTypeCoder
                                                 (String.class);
                                          }

                                          ISimpleTypeCoder simple = (ISimpleTypeCoder)coder;
                                          ns.writeValue                 //   23
                                             (simple.encode(value));

                                          break;

                             case TYPE_RECORD:                               // a record is a sub-field
                                          ns.writeOpenTag                    // <rec xsi:type="yyy.rec">
                                             (xmlCompatibleKey, namespaceURI,
                                              tinfo.getSchemaType(), hrefID, cord);

                                          // Records need a complex coder, so a simple one is
                                          // replaced by the DEFAULT_IDATA coder. The value is
                                          // unwrapped to IData first so a Table or IDataCodable
                                          // can be broken up.
                                          coder   = er.getTypeCoder(tinfo.getCoderPrimitiveType());
                                          if (coder.isSimpleTypeCoder())
                                          {
                                              JournalLogger.log(16, JournalLogger.FAC_CODER, JournalLogger.WARNING, key); 
                                              coder   = er.getTypeCoder
                                                 (SoapConstants.DEFAULT_IDATA);
                                          }

                                          IComplexTypeCoder complex = (IComplexTypeCoder)coder;
                                                      value = getIData(value);

                                          IData children = complex.breakup(value);
                                          encodeRecord(children, mf, context);
                                          break;                             // </rec>

                             case TYPE_STRING_ARRAY:                         // string as simple, object as complex
                             case TYPE_RECORD_ARRAY:
                                          // getIData turns a Table into an IData[], so the cast to
                                          // Object[] below holds for it.
                                          value = getIData(value);
                                          Object[] orig = (Object[])value;
                                          ArrayType arrayType = ArrayTypeParser.parse(orig, tinfo, er);
                                          ns.writeOpenTag
                                             (xmlCompatibleKey, namespaceURI, arrayType, hrefID, cord);

                                          coder   = er.getTypeCoder(tinfo.getCoderPrimitiveType());
                                          if (primaryType == TYPE_STRING_ARRAY || primaryType == TYPE_OBJECT_ARRAY)
                                          {
                                              if (coder.isComplexTypeCoder())
                                              {
                                                  JournalLogger.log(16, JournalLogger.FAC_CODER, JournalLogger.WARNING, key); 
                                                  coder   = er.getTypeCoder
                                                     (String.class);
                                              }
                                          }
                                          else
                                          {
                                              if (coder.isSimpleTypeCoder())
                                              {
                                                  JournalLogger.log(18, JournalLogger.FAC_CODER, JournalLogger.WARNING, key); 
                                                  coder   = er.getTypeCoder
                                                     (SoapConstants.DEFAULT_IDATA);
                                              }
                                          }
                                          encodeArray(orig, primaryType, tinfo, coder, mf, context);
                                          break;

                             default:
                                          break;
                        }
                        break;
        }

        ns.writeCloseTag();
    }

    /**
     * Writes every element as an "item" child of the element the caller already opened. Nested
     * arrays are flattened, not nested: for {{a, b}, {c}} three item elements are written side by
     * side under the one array element, and arrayType is passed down unchanged. A null element is
     * written as a null item and is not recursed into.
     */
    private void encode(Object[] vector, ArrayType arrayType, 
                               Context context)
        throws IOException, SoapCoderRuntimeException
    {
        for (int i = 0; i < vector.length; i++)
        {
            if (vector[i] != null)
            if (vector[i] instanceof Object[])
            {
                encode((Object[])vector[i], arrayType, context);
            }
            else
            {
                encode("item", vector[i], -1, context);
            }
            else
                encode("item", vector[i], -1, context);
        }
    }

    /**
     * Flattens nested arrays the same way as the untyped array encoder. Every member shares the
     * array's TypeInformation and the one coder chosen by the caller. For {{"x"}, {"y", "z"}}
     * three items are written, all with the same schema type.
     */
    private void encodeArray(Object[] vector, int primaryType, 
                             TypeInformation tinfo,
                             ITypeCoder coder, NSField mf,
                             Context context)
        throws IOException, SoapCoderRuntimeException
    {
        for (int i = 0; i < vector.length; i++)
        {
            if (vector[i] != null)
            if (vector[i] instanceof Object[])
            {
                encodeArray
                            ((Object[])vector[i], primaryType, 
                             tinfo, coder, mf, context);
            }
            else
            {
                encodeArrayMember
                            (vector[i], primaryType, 
                             tinfo, coder, mf, context);
            }
            else
                encodeArrayMember
                            (vector[i], primaryType, 
                             tinfo, coder, mf, context);
        }
    }

    /**
     * Encode a single member of a typed array as an item element.
     * 
     */
    private void encodeArrayMember(Object value, int primaryType,
                                          TypeInformation tinfo, ITypeCoder coder, 
                                          NSField mf,
                                          Context context)
        throws IOException, SoapCoderRuntimeException
    {
        // the encodingType is not needed here, it's not up until we get into
        // the simple section.  Fundamentally, all types support the
        // encoding type attribute.
        //
        Name      namespaceURI = null;
        String    thisItem = "item";
        Name      hrefID = null;
        int       type = TYPE_UNKNOWN;

        // A repeated mutable member becomes an href-only item. The first occurrence carries the
        // id.
        if (value != null)
        if (_useMultiReferences)
        if (MUTABLE_TYPES.contains(value.getClass()))
        {
            // only MUTABLE_TYPES can be referenced
            //
            if ((hrefID = context.getOID(value)) == null)
            {
                hrefID = context.createOID(value);
            }
            else
            {
                type = TYPE_HREF;
            }
        }

        // sort out what type of object we'll treat this object as.  here
        // we can have forward references into an object.
        //
        if (type != TYPE_HREF)
        {
            if (value == null)
                type = TYPE_NULL;                           // obj = null
            else
            if (primaryType == TYPE_STRING_ARRAY)           // obj is an array of simple types
                type = TYPE_STRING;
            else
            if (primaryType == TYPE_OBJECT_ARRAY)           // obj is an array of unknown stuff
                type = TYPE_OBJECT;
            else
                type = TYPE_RECORD;
        }

        // sort out some details
        //
        StyleEncoder ns = context.getStyleEncoder();

        switch (type)
        {
            case TYPE_RECORD:                                 // a record is a sub-field
                         ns.writeOpenTag                    // <rec xsi:type="yyy.rec">
                            (thisItem, namespaceURI,
                             tinfo.getSchemaType(), hrefID, -1);

                         // A record member always arrives with a complex coder here, because the
                         // typed encode replaces a simple coder with the DEFAULT_IDATA coder
                         // before calling encodeArray for record arrays.
                         IComplexTypeCoder complex = (IComplexTypeCoder)coder;
                         IData children = complex.breakup(value);
                         encodeRecord(children, mf, context);
                         break;                             // </rec>

            case TYPE_HREF:                                 // <obj href="#ref1"/>
                         ns.writeOpenTag
                            (thisItem, namespaceURI, hrefID, -1);

                         break;

            case TYPE_OBJECT:                               // read value, it can be any
            case TYPE_STRING:                               // simple types on an array can't use composite classes
                         ns.writeOpenTag                    // <item xsi:type="xsd:int">
                            (thisItem, namespaceURI,
                             tinfo.getSchemaType(), hrefID, -1);

                         // A string member arrives with a simple coder, because the typed encode
                         // replaces a complex coder with the String coder for string arrays.
                         ISimpleTypeCoder simple = (ISimpleTypeCoder)coder;
                         ns.writeValue                      //   23
                            (simple.encode(value));

                         break;

            case TYPE_NULL:                            // obj = null
                         ns.writeNullOpenTag           // <item xsi:type="myType"/>
                            (thisItem, namespaceURI, tinfo.getSchemaType(), -1);
                         break;
        }

        ns.writeCloseTag();
    }

    /**
     * Encodes each entry of children with the record field of the same name, in the IData's order
     * rather than the record's. The first field with a matching name wins. An entry with no
     * matching field is encoded untyped. mf must be an NSRecord.
     */
    private void encodeRecord(IData children, NSField mf,
                                     Context context)
        throws IOException, SoapCoderRuntimeException
    {
        IDataCursor cursor = children.getCursor();
        NSField[] items = ((NSRecord)mf).getFields();
        int i = 0;

        while (cursor.next())
        {
            String ikey = cursor.getKey();

            // go through and find the candidate field member
            for (i = 0; i < items.length; i++)
            {
                String ik = items[i].getName();
                if (ikey.equals(ik))
                {
                    encode(cursor.getKey(), cursor.getValue(), items[i], -1, context);
                    break;
                }
            }

            // didn't find what we were looking for? do it dirty then, namely do an
            // orphan
            //
            if (i == items.length)
            {
                // there's no cordinal position here, no metadata, there's just
                // the object
                //
                encode(ikey, cursor.getValue(), -1, context);
            }
        }

        cursor.destroy();
    }

    /**
     * Encode an IData object into an encoded SOAP document.
     *
     * @param data the IData to be encoded
     * @return the encoded document as a ByteArray
     */
    public byte[] encodeToBytes(IData data, NSRecord not, QName root)
        throws IOException, SoapCoderRuntimeException
    {
        return encodeToBytes(data, not, root, null);
    }

    /**
     * Encode an IData object into an encoded SOAP document.
     *
     * @param data the IData to be encoded
     * @return the encoded document as a ByteArray
     */
    public byte[] encodeToBytes(IData data, NSRecord not, QName root, Name aURI) 
        throws IOException, SoapCoderRuntimeException
    {
        // encode flushes before returning, so toByteArray sees the whole document.
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        encode(os, data, not, root, aURI);
        return (os.toByteArray());
    }

    /**
     * Rewrites each forward reference once the whole Body is decoded. A reference whose id matched
     * no decoded object is logged and skipped. A conversion failure is ignored. In both cases
     * setValue is never called, so that reference keeps the value it already had. A null
     * enumeration means there is nothing to do.
     */
    void fixupForwardMultiRefs(Context context)
    {
        SoapForwardRef fr;
        Object     value;
        int        i = 0;
        Enumeration  e = context.getForwardRefEnum();

        while (e != null && e.hasMoreElements())
        {
            fr = (SoapForwardRef)e.nextElement();

            if ((value = context.getObject(fr.getID())) == null)
            {
                JournalLogger.log(20, JournalLogger.FAC_CODER, JournalLogger.WARNING, fr.getID().toString()); 
       
                continue;
            }

            // reset the referenced value, converted to what its field
            // expects
            //
            try
            {
                fr.setValue(fixupValue
                            (context, fr.getField(), value));
            }
            catch (SoapCoderException sce)
            {
            }
        }
    }

    /**
     * Converts each entry of the record IData in place, by the field found under the entry's key.
     * fixupValue leaves an entry unchanged when given no field.
     */
    private void fixupOneRecordValue(Context context, NSRecord mf, IData value)
    {
        if (value == null)
            return;

        mf.getFieldNodes();
        IDataCursor ic = value.getCursor();
        while (ic.next())
        {
            ic.setValue
                (fixupValue
                 (context,
                  mf.getFieldByName(ic.getKey()), ic.getValue()));
        }

        ic.destroy();
    }

    private Object fixupOneStringValue(Context context, Object value)
    {
        if (value == null)
            return (value);
        if (value instanceof String)
            return (value);

        // get the existing application namespace codecs
        EncodingRegistry er = context.getEncodingRegistry();
        if (er == null)
        {
            EncodingStyles es = EncodingStyles.current();
            if (es == null)
                return (value);

            er = es.getEncodingRegistry(SoapConstants.SOAP_ENCODING_11_NS);
        }

        Class clazz = null;
        ISimpleTypeCoder  coder = null;

        clazz = value.getClass();
        coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);
        if (coder != null)
            return (coder.encode(value));

        return (value);
    }

    private void fixupRecordValue(Context context, NSRecord mf, Object value)
    {
        if (mf == null)
            return;

        if (value == null)
            return;

        if (value instanceof IData[])
        {
            IData[] result = (IData[])(value);
            for (int i = 0; i < result.length; i++)
            {
                fixupOneRecordValue(context, mf, result[i]);
            }
        }
        else
        if (value instanceof IData)
        {
            fixupOneRecordValue(context, mf, (IData)(value));
        }
    }

    /**
     * Turns decoded non-String values of a string field back into text, using the registry coder
     * for their class. Only dimensions 0 to 2 are handled. Other dimensions, and values with no
     * coder, are returned unchanged. Without a registry in the context, the current
     * EncodingStyles' SOAP 1.1 registry is used, and without that nothing changes.
     */
    private Object fixupStringValue(Context context, int dim, Object value)
    {
        if (value == null)
            return (value);

        EncodingRegistry er = context.getEncodingRegistry();
        if (er == null)
        {
            EncodingStyles es = EncodingStyles.current();
            if (es == null)
                return (value);

            er = es.getEncodingRegistry(SoapConstants.SOAP_ENCODING_11_NS);
        }

        Class clazz = null;
        ISimpleTypeCoder  coder = null;


        switch (dim)
        {
            case NSField.DIM_SCALAR:
                if (value instanceof String)
                    return (value);

                clazz = value.getClass();
                coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);
                if (coder != null)
                    return (coder.encode(value));

                break;

            case NSField.DIM_ARRAY:

                // at this point, try a few other friendly types
                //
                if (value instanceof String[])
                    return (value);
                else
                if (!(value instanceof Object[]))
                    return (value);
                else
                {
                    Object   o[] = (Object[])(value);
                    String ostrings[] = new String[o.length];

                    for (int i = 0; i < o.length; i++)
                    {
                        if (o[i] == null)
                            continue;
                        // the coder of the first non-null element is used for all
                        if (coder == null)
                        {
                            clazz = o[i].getClass();
                            coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);
                        } 
                        if (coder != null)
                            ostrings[i] = coder.encode(o[i]);
                        else
                            return (value);
                    }

                    return (ostrings);
                }

            case NSField.DIM_TABLE:

                // at this point, try a few other friendly types
                //
                if (value instanceof String[][])
                    return (value);
                else
                if (!(value instanceof Object[][]))
                    return (value);
                else
                {
                    Object   o[][] = (Object[][])(value);
                    String ostrings[][] = new String[o.length][];

                    for (int i = 0; i < o.length; i++)
                    {
                        ostrings[i] = new String[o[i].length];
                        for (int j = 0; j < o[i].length; j++)
                        {
                            if (o[i][j] == null)
                                continue;
                            // A coder found in any row is reused for every later row too.
                            if (coder == null)
                            {
                                clazz = o[i][j].getClass();
                                coder = (ISimpleTypeCoder) er.getTypeCoder(clazz);
                            }
                            if (coder != null)
                                ostrings[i][j] = coder.encode(o[i][j]);
                            else
                                return (value);
                        }
                    }

                    return (ostrings);
                }
        }

        return (value);
    }

    /**
     * Only string and record fields are converted. Record values are changed in place and returned
     * as the same object. Other field types, and values with no field, pass through unchanged.
     */
    private Object fixupValue(Context context, NSField meta, Object value)
    {
        if (meta == null)
            return (value);

        if (meta.getType() == NSField.FIELD_STRING)     // string field
        {
            return (fixupStringValue(context, meta.getDimensions(), value));
        }
        else
        {
            if (meta.getType() == NSField.FIELD_RECORD)     // record field
                fixupRecordValue(context, (NSRecord)meta, value);
        }

        return (value);
    }

    public String getContentType()
    {
        return (null);
    }

    /**
     * Unwrap IData-like values to their IData (or IData array) form.
     * 
     */
    private Object getIData(Object value)
    {
        if (value instanceof IData)
        {
            return (IData)value;
        }
        else
        if (value instanceof Table)
        {
            return (((Table)value).getValues());
        }
        else
        if (value instanceof ValuesCodable)
        {
            return (((ValuesCodable)value).getValues());
        }
        else
        if (value instanceof IDataCodable)
        {
            return (((IDataCodable)value).getIData());
        }
        else
        if (value instanceof IDataPortable)
        {
            return (((IDataPortable)value).getAsData());
        }
        else
            return (value);
    }

    /**
     * Indicate whether the encoder should pretty format (indent) the resulting
     * XML
     * 
     */
    public void setMakeItPretty(boolean makeItPretty)
    {
        // Copied into the context when each encode call starts. An encode already running keeps
        // the value it began with.
        _makeItPretty = makeItPretty;
    }

    /**
     * Indicate whether the encoder should use multiple references or not.
     * 
     */
    public void setUseMultiReferences(boolean use)
    {
        _useMultiReferences = use;
    }

    /**
     * Indicate whether UTF8 should be used.
     * 
     */
    public void setUseUTF8(boolean use)
    {
        _useUTF8 = use;
    }

    /**
     * Indicate whether the XML declaration should be written
     * 
     */
    public void setUseXMLDeclaration(boolean use)
    {
        _useXMLDeclaration = use;
    }

    /**
     * Private method to write the closing root tag
     * 
     */
    private void writeCloseRootTag(Writer writer, QName root)
        throws IOException
    {
        // get qualified name as a string.
        //
        QName tag = root != null ? root : _defaultRoot;
        String namespaceName = tag.getNamespace();
        String localName = tag.getNCName();

        if (namespaceName != null)
        {
            writer.write
                (Strings.cat
                 (LESS_THAN_ENDTAG,
                  "ser-root",
                  COLON,
                  localName,
                  GREATER_THAN_AND_NEW_LINE));
        }
        else
        {
            writer.write
                (Strings.cat
                 (LESS_THAN_ENDTAG,
                  localName,
                  GREATER_THAN_AND_NEW_LINE));
        }
    }

    /**
     * Private method to write the opening root tag 
     * 
     */
    private void writeOpenRootTag(Writer writer, QName root)
        throws IOException
    {
        // get qualified name as a string.
        //
        QName tag = root != null ? root : _defaultRoot;
        String namespaceName = tag.getNamespace();
        String localName = tag.getNCName();

        if (namespaceName != null)
        {
            // This is only an initial capacity. The buffer grows if the estimate is short.
            StringBuffer sb
                = new StringBuffer
                (OPENTAG_DEAD_LENGTH+
                 ("ser-root".length()*2)+      // the prefix is written twice
                 localName.length()+
                 namespaceName.length()+60);

            sb.append(LESS_THAN);
            sb.append("ser-root");
            sb.append(COLON);
            sb.append(localName);
            sb.append(EXPLICIT_NAMESPACE_DECL_PREFIX);
            sb.append("ser-root");
            sb.append(EQUALS_QUOTE);
            sb.append(namespaceName);
            sb.append(QUOTE);
            sb.append(" ");
            sb.append(SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);
            sb.append(":");
            sb.append(SoapConstants.ROOT);
            sb.append("='1'");
            sb.append(GREATER_THAN);
            writer.write(sb.toString());
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            sb.append(LESS_THAN);
            sb.append(localName);
            sb.append(" ");
            sb.append(SoapConstants.PREFIX_FOR_SOAP_ENCODING_11);
            sb.append(":");
            sb.append(SoapConstants.ROOT);
            sb.append("='1'");
            // The unnamespaced open tag ends with a newline and the namespaced one does not. The
            // close tag always starts with one.
            sb.append(GREATER_THAN_AND_NEW_LINE);
            writer.write(sb.toString());
        }
    }
}
