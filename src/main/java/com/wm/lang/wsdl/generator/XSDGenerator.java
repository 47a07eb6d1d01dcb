package com.wm.lang.wsdl.generator;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSType;
import com.wm.lang.schema.W3CNamespaces;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSDException;
import com.wm.lang.wsdl.WSDLKeys;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.soap.coder.SoapConstants;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds XSD schema content from records, services, signatures and WSDL messages, writing each
 * complex type once per namespace through an XSDContext.
 */
public class XSDGenerator extends SourceBuilders {

    private static final boolean debug = false;

    /**
     * Converts a field to a unique type name
     * @param record
     * @return unique type name
     */
    public static String fieldToTypeName(NSRecord record) {
        // Derives the schema type name for a record. Any prefix up to the first colon is dropped,
        // so "ns:Order" gives "Order". Array records get "ArrayItem" appended ("OrderArrayItem"),
        // and that name is stored on the record as its schema type name, a side effect later read
        // by genComplexType.
        String recordName = record.getName();
        int recordType = record.getType();
        int recordDim = record.getDimensions();
        String typeName = null;
        // 4: record reference
        if (recordType == NSField.FIELD_RECORDREF) {
            typeName = getRecordRefName((NSRecordRef) record);
        } else {
            int idx = recordName.indexOf(':');
            if (idx != -1) {
                typeName = recordName.substring(idx+1);
            } else {
                typeName = recordName;
            }
        }

        // GLOBAL TYPE WORK-AROUND (for records in an array)
        if (recordDim > 0) {
            typeName = typeName + "ArrayItem";
            QName schemaType = QName.create(getXmlNamespace(record), Name.create(typeName));
            record.setSchemaTypeName(schemaType);
        }

        return typeName;
    }

    /*
     * Generate Attribute <xsd:attribute>
     */
    private static void genAttributes(NSRecord record, XSDContext context) {
        // generate the sub-elements
        NSField[] children = record.getFieldNodes();
        // Only fields whose names start with "@" are rendered here, as attributes of the record's
        // type.
        Name recordUri = getXmlNamespace(record);
        for (int index = 0; index <  children.length; index++)
        {
            NSField child = children[index];
            child.getType();
            String childName = child.getName();
            if ( childName.startsWith("@") ){
                StringSrcBuilder.generate(child, context, recordUri);
            }
        }
    }

    /**
     * Generate a complexType
     * (it is a global type for the whole WSDL.)
     * @param record
     */
    private static void genComplexType(NSRecord record, XSDContext context, Hashtable complexTypeRefs){
        // A schema type name already set on the record wins over a derived one. A missing
        // namespace in it falls back to the default namespace.
        int recordDim = record.getDimensions();
        QName schemaTypeName = record.getSchemaTypeName();

        String typeName;
        Name recordUri;
        if (schemaTypeName != null) {
            typeName = schemaTypeName.getLocalName().toString();
            recordUri = schemaTypeName.getNamespaceName();
            if (recordUri == null) {
                recordUri = SoapConstants.WEBM_DEFAULT_NAMESPACE;
            }
        } else {
            typeName = fieldToTypeName(record);
            recordUri = getXmlNamespace(record);
        }

        // initialize a reference to this record namespace
        initialize(recordUri, context);
        HashSet childUris = context.getTNSPrefixes(recordUri);
        // The record's own namespace is added so types already declared in it can be referenced.
        childUris.add(recordUri); // add self to pick up already declared "self" type

        // Each namespace and type name pair is written only once. The element reference at the end
        // is still written on every call.
        if (!context.isDeclaredType(recordUri, typeName)) {
            // see if record is open or closed
            boolean isClosed = record.isClosed();
            // see if we can factor to stuff pipeline for IS types
            int starBodyType = checkStarBody(record, context);

            // generate the sub-elements
            NSField[] children = record.getFieldNodes();

            // write complexType open tag
            writeComplexTypeOpenTag(typeName, starBodyType, context, recordUri, null, children, complexTypeRefs);
            if (starBodyType == STARBODY_USE_SIMPLE_CONTENT) {
                // simple content: the *body type extended by the attributes, which also takes
                // the open attribute wildcard
                writeSimpleContentExt(record, context, isClosed);
                writeComplexTypeCloseTag(typeName, starBodyType, context, recordUri, true);
            } else {
                // write sequence close tag
                writeSequenceCloseTag(recordUri, context, isClosed);
                // render any attributes
                genAttributes(record, context);
                // write complexType close tag
                writeComplexTypeCloseTag(typeName, starBodyType, context, recordUri, isClosed);
            }

            // render any scalar simpleTypes
            // do this after generating the record's xsd proper
            for (int i=0; i<children.length; i++) {
                // Simple types are written after the complex type is closed, so they are never
                // nested inside it. Attributes, records and fields without a content type are
                // skipped.
                if ( !children[i].getName().startsWith("@") &&
                    !(children[i] instanceof NSRecord) && children[i].getContentType() != null )
                    StringSrcBuilder.generate(children[i], context, recordUri);
            }
            // indicate this record has been declared
            context.addDeclaredType(recordUri, typeName);

            // GLOBAL TYPE WORK-AROUND (for records in an array)
            if (recordDim > 0) {
                // write array complexType definition
                writeArray(context, record, false);
            }
        }

        // The element is named in the record's namespace, but its type reference uses recordUri,
        // which can differ when a schema type name is set.
        String itemName = fieldToName(context, record, getXmlNamespace(record));
        // write ref to local type
        writeElementTypeRef(context, recordUri, itemName, typeName, recordDim, record.isOptional(), true, record.isNillable());
    }


    /**
     * Takes a array of NSRecord and returns the namespace ready xsd.
     * @param records
     * @param useSoapArray
     * @param level
     * @return
     */
    static IData generate(NSRecord[] records, XSDContext context, boolean useSoapArray, int level) {
        // Null records are skipped. Any exception is printed and swallowed, so whatever the
        // context has gathered is still packaged.
        try {
            for (int i=0; i<records.length; i++) {
                if (records[i] != null) {
                    generateXSDFromRecord(records[i], context);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return context.packageXSD();
    }

    /**
     * Gernerates the schema for either a service or a node. Used by wsdl
     * @param nsNode
     * @param pipeline
     * @return IData object with warnings, errors and xsd
     * @throws WSDException
     */
    public static IData generateXSD(NSNode nsNode, IData pipeline) throws WSDException {
        return generateXSD(nsNode, false, pipeline);
    }
    public static IData generateXSD(NSNode nsNode, boolean useSoapArray, IData pipeline) throws WSDException {
        if (nsNode == null)
            throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NODE_IS_NULL, "");

        IData result = null;
        // Only record and service nodes produce a result.
        NSType type = nsNode.getNodeTypeObj();
        if (type.equals(NSRecord.TYPE)) {
            result = generateXSD((NSRecord)nsNode, useSoapArray);
        } else if (type.equals(NSService.TYPE)) {
            result = generateXSD((NSService)nsNode, useSoapArray);
        }

        if (result == null)
            throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NODE_IS_NULL, "");

        // Add new content
        // extract from new content
        // NOTE: Does this really need to be done? Why not just send
        // back the result as it is already a w3c compliant xsd
        // Needs optimized.
        IDataCursor idc = pipeline.getCursor();
        // The status keys are copied onto the caller's pipeline, which is modified and returned.
        IDataCursor rc = result.getCursor();

        // errors and warnings..
        IDataUtil.put(idc, "isSuccessful", IDataUtil.getString(rc, "isSuccessful"));
        IDataUtil.put(idc, "warnings", IDataUtil.get(rc, "warnings"));
        IDataUtil.put(idc, "errors", IDataUtil.get(rc, "errors"));


        // extract and reinsert ...
        IData xsd = IDataFactory.create();
        IDataCursor xsdc = xsd.getCursor();

        String url = IDataUtil.getString(rc, "url");
        String source = IDataUtil.getString(rc, "source");
        IData temp = null;

        // take and insert each import into ours
        // This should really be put into a list and taken out again..
        while (rc.next("import-xsd")) {
            // Every "import-xsd" entry is kept. Each is inserted after the last key, so repeated
            // keys survive and keep their order. Null entries are dropped.
            temp = (IData) rc.getValue();
            if (temp != null) {
                xsdc.last();
                xsdc.insertAfter("import-xsd", temp);
            }
        }
        // there should only be one include
        temp = IDataUtil.getIData(rc, "include-xsd");
        if (temp != null) {
            IDataUtil.put(xsdc, "include-xsd", temp);
        }
        // there should only be one redefine
        temp = IDataUtil.getIData(rc, "redefine-xsd");
        if (temp != null) {
            IDataUtil.put(xsdc, "redefine-xsd", temp);
        }
        // put any dtd ...
        temp = IDataUtil.getIData(rc, "import-dtd");
        if (temp != null) {
            IDataUtil.put(xsdc, "import-dtd", temp);
        }

        // insert the rest ..
        IDataUtil.put(xsdc, "url", url);
        IDataUtil.put(xsdc, "source", source);

        // put XSD
        IDataUtil.put(idc, "xsd", xsd);

        // clean up
        idc.destroy();
        rc.destroy();
        xsdc.destroy();

        return pipeline;
    }

    /**
     * Takes a NSRecord and returns the xsd.
     * @param record
     * @return
     */
    public static IData generateXSD(NSRecord record, boolean useSoapArray) {
        // The record's node name becomes the context name.
        XSDContext context = new XSDContext(useSoapArray);
        String name = record.getNSName().getNodeName().toString();
        context.setName(name);
        int level = 0;
        NSRecord [] records = new NSRecord[1];
        records[0] = record;
        return generate(records, context, useSoapArray, level);
    }


    /**
     * Takes a NSService and returns the namespace ready xsd.
     * @param svc
     * @return
     */
    public static IData generateXSD(NSService svc, boolean useSoapArray) {
        // find the record
        if (svc != null) {
            NSSignature sig = svc.getSignature();
            if (sig != null) {
                XSDContext context = new XSDContext(useSoapArray);
                String temp = null;
                String name = svc.getNSName().getNodeName().toString();
                context.setName(name);
                // set WSDL flag
                context.setIsWSDL(true);
                int level = 0;
                NSRecord [] records = new NSRecord[2];
                records[0] = sig.getInput();
                // Unnamed signature records are renamed in place, e.g. service "getOrder" gives
                // "getOrderInput" and "getOrderOutput".
                if (records[0].getName() == null && records[0].getNSName() == null) {
                    temp = Strings.cat(name, "Input");
                    records[0].setName(temp);
                }
                records[1] = sig.getOutput();
                if (records[1].getName() == null && records[1].getNSName() == null) {
                    records[1].setName(name+"Output");
                }
                return generate(records, context, useSoapArray, level);
            } else {
                // Returns null when there is no service or no signature.
                return null;
            }
        }
        return null;
    }
    /**
     * Takes a NSSignature and returns the namespace ready xsd.
     * @param sig
     * @return
     */
    public static IData generateXSD(NSSignature sig, boolean useSoapArray) {
        XSDContext context = new XSDContext(useSoapArray);
        int level = 0;
        NSRecord [] records = new NSRecord[2];
        records[0] = sig.getInput();
        records[1] = sig.getOutput();
        return generate(records, context, useSoapArray, level);
    }

    /**
     * Takes a array of Messages and returns the namespace ready xsd.
     * @param name
     * @param msgs
     * @return
     */
    public static IData generateXSD(String name, Message[] msgs) {
        int level = 0;
        XSDContext context = new XSDContext();
        boolean useSoapArray = false;
        // set WSDL flag
        context.setIsWSDL(true);

        // With exactly two messages, the names end in "Input" and "Output". With any other count,
        // the index is appended, e.g. "msg0", "msg1", "msg2". The SOAP array flag is taken from
        // each message in turn and overwrites the context's flag.
        NSRecord [] records = new NSRecord[msgs.length];
        for(int i=0; i<msgs.length; i++) {
            if (msgs.length == 2) {
                if (i==0) {
                    context.setName(name+"Input");
                } else {
                    context.setName(name+"Output");
                }
            } else {
                context.setName(name+i);
            }
            records[i] = msgs[i].getNSRecord();
            useSoapArray = msgs[i].isUseSoapArray();
            context.setUseSoapArray(useSoapArray);
            if (records[i] != null) {
                generateXSDFromRecord(records[i], context);
            }
        }
        return context.packageXSD();
    }

    /*
     * Takes a NSRecord private method; used internally.
     * @param NSRecord, XSDContext
     */
    private static void generateXSDFromRecord(NSRecord record, XSDContext context) {
        // Work queue of record types still to be written, keyed by field name. A later field with
        // the same name replaces an earlier entry that has not been processed yet.
        Hashtable complexTypeRefs = new Hashtable();
        if (context.isUseSoapArray()) {
            // output children
            outputChildren(context, record.getFieldNodes(), complexTypeRefs);
        } else {
            // Without SOAP arrays, the record itself is the single top-level element. In SOAP
            // array mode only its children are emitted.
            NSField [] field = new NSField[1];
            field[0] = record;
            String name = record.getName();
            // create a name if not provided
            if (name == null) {
                // check for context name
                if (context.getName() != null) {
                    record.setName(context.getName());
                } else {
                    // Used when neither the record nor the context has a name.
                    record.setName("top");
                }
            }
            // output children
            outputChildren(context, field, complexTypeRefs);
        }

        // Drains the queue one entry at a time, because genComplexType may queue nested types. The
        // order follows Hashtable key enumeration, not field order.
        while(!complexTypeRefs.isEmpty()) {
            Enumeration enumeration = complexTypeRefs.keys();
            String refRecordName = (String)enumeration.nextElement();
            NSField refField = (NSField)complexTypeRefs.get(refRecordName);
            complexTypeRefs.remove(refRecordName);
            // Queued entries that are not records are written as array definitions.
            if (refField instanceof NSRecord)
            {
                genComplexType((NSRecord)refField, context, complexTypeRefs);
            } else {
                writeArray(context, refField, false);
            }
        }
    }

    /**
     * Constructs a typeReference string based upon whether the passed prefix is the default,
     * which must be substitted for.
     * @param prefix
     * @param localName
     * @return
     */

    private static String makeTypeRef(String prefix, String localName) {
        // The null-namespace prefix is replaced by the default prefix, e.g. ("tns", "Order") gives
        // "tns:Order".
        if (!prefix.equals(WSDLKeys.NULLNS) ) {
            return prefix+":"+localName;
        } else {
            return W3CNamespaces.WEBM_DEFAULT_PREFIX_STRING+":"+localName;
        }
    }

    /**
     * Writes the definitions for each field. Array fields get an array definition first. Record
     * fields are only queued, so their complex types are written later by the caller's loop.
     */
    static void outputChildren (XSDContext context, NSField[] children, Hashtable complexTypeRefs ) {
        int padding = 1;
        // output children of node record
        for(int index = 0; index < children.length; index++){
            NSField child = children[index];
            // handle dimensions and generate array definition
            int childDim = child.getDimensions();
            int fieldType = child.getType();

            //set root uri
            context.setRootUri (getXmlNamespace(child));

            Name childUri = getXmlNamespace(child);
            if (childDim > 0) {
                writeArray(context, child, true);
                context.isUseSoapArray();
                switch (fieldType) {
                    case NSField.FIELD_STRING:
                        StringSrcBuilder.generate(child, context, childUri);
                        break;
                    case NSField.FIELD_OBJECT:
                        ObjectSrcBuilder.generate(child, context);
                        break;
                    default:
                        break;
                }
            }
            switch (fieldType) {
                case NSField.FIELD_RECORDREF:
                    complexTypeRefs.put(child.getName(), (NSRecord)child);
                    break;
                case NSField.FIELD_RECORD:
                    complexTypeRefs.put(child.getName(), (NSRecord)child);
                    break;
                case NSField.FIELD_STRING:
                    if (context.isUseSoapArray()) {
                        StringSrcBuilder.generate(child, context, childUri);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
