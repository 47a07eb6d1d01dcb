/*
 * Compiles DTD or XML Schema sources into NSSchema nodes, finds a root element, complex type or
 * simple type in them, and turns it into Namespace records. Each public method that has compiled
 * schemas calls _convert. _convert keeps its settings, the records it creates and its errors in
 * one Context, and builds fields through the shared CONTRACTOR builder. On success the collected
 * records are registered in the Namespace, merging into an existing record of the same name where
 * needed. On failure or exception the compiled schema nodes are deleted again.
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.gen.DTDCompiler;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.NCName;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

/**
* Converts DTD and XML Schema sources into Namespace records.
* The schemas are compiled first, then the root element or type is
* turned into a record registered in the Namespace.
*/

public class Converter {

    static final boolean debug = false;
    static final boolean debug2 = false;
    static final boolean debug3 = false;

    /**
     * Put in front of the record name to form the NSName of the compiled schema nodes, so record
     * "po" in interface "a" compiles its schemas under "a:schema_po", apart from the record
     * itself.
     */
    static final String NODE_PREFIX = "schema_";

    /**
     * One builder instance, created when the class loads and passed to every createRecord call
     * below.
     */
    static final Builder CONTRACTOR = Contractor.create();
    static final String nullString = null;

    /**
     * When this QName appears in a complex type's hierarchy, _convert builds a field from the
     * type's first element instead of from the type itself.
     */
    static final QName SOAP_ARRAY = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "Array");
    /**
     * Used only when a complex type has no hierarchy: then the presence of this attribute alone
     * marks the type as a SOAP array.
     */
    static final QName SOAP_ARRAY_TYPE = QName.create("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");

    /**
     * Element-based conversion: forwards with genFromType false, so rootElement must name a global
     * element.
     */
    private static final Values _convert(Namespace ns, NSPackage pkg, String ifcName, String recordName,  String partName,
                                         String attrPrefix, NSSchema[] schemas, QName rootElement, Locale locale, boolean useNCName) throws Exception{
        return _convert(ns, pkg, ifcName, recordName,  partName, attrPrefix, schemas, rootElement, locale, false, useNCName);
    }

    /**
     * genFromType chooses between building from a named complex or simple type and building from a
     * global element. The returned Values always holds "isSuccessful"; "errors" is added when the
     * context collected any, and the prefix pair lists are added only on success.
     */
    private static final Values _convert(Namespace ns, NSPackage pkg, String ifcName, String recordName,  String partName,
                                         String attrPrefix, NSSchema[] schemas, QName rootElement, Locale locale,  boolean genFromType, boolean useNCName) throws Exception{

        Values result = new Values();
        // Shared state for the whole conversion: builders read the settings set here and add
        // records, errors and prefix pairs to it.
        Context context = new ContextImpl();
        try {
            context.setInterfaceName(ifcName);
            context.setRecordName(recordName);
            context.setNamespace(ns);
            context.setNSPackage(pkg);
            context.setAttributePrefix(attrPrefix);
            context.setLocale(locale);
            context.setSchemas(schemas);
            context.setUseNCNameDecoder(useNCName);


            // The wrapper record is named ifcName:recordName and is added to the context first, so
            // formalize registers it together with the records the builders add.
            NSRecord top = new NSRecord(ns);
            top.setNSName(NSName.create(ifcName, recordName));
            top.setPackage(pkg);
            context.addNamespaceRecord(top);

            // make root record open
        top.setClosed(false);
        // make root record nillable
        top.setNillable(true);

            // With useNCName the part name arrives NCName-encoded and is decoded once, before any
            // branch uses it as a field name.
            if (useNCName && partName != null) partName = NCName.decode(partName);

            // Looked up on both paths; a hit also copies that schema's URI reference prefix pairs
            // into the context, which a later type lookup may replace.
            WmElement element = retrieveElement(ns, rootElement, schemas, context);
            // Filled by collectRepeatingQNames and handed to the context before createRecord,
            // which can then read it while building.
            HashSet repeatingQNames = new HashSet();


            if (genFromType) {

                WmComplexType complexType = retrieveComplexType(ns, rootElement, schemas, context);
                if (complexType != null) {

                    // Gives the type the compiled schemas before its hierarchy and elements are
                    // read below.
                    complexType.setSchemas(schemas);

                    boolean useSoapArray = false;

                    HashSet typeHierarchy = complexType.getTypeHeirarchy();
                    // A type without a hierarchy can still be a SOAP array through its arrayType
                    // attribute.
                    if (typeHierarchy == null) {
                        useSoapArray = (complexType.getAttribute(SOAP_ARRAY_TYPE) != null);
                    }

                    Object[] hierarchy = typeHierarchy != null ? typeHierarchy.toArray() : new Object[0];

                    // Walks the hierarchy from last to first; any entry equal to SOAP_ARRAY sets
                    // the flag, so the order does not change the outcome.
                    int i = hierarchy.length - 1;

                    for (; i > -1; i--) {

                        QName baseType = (QName) hierarchy[i];
                        if (baseType == SOAP_ARRAY) {
                            useSoapArray = true;
                        }
                    }

                    NSField nsf = null;
                    WmElement wme = null;
                    String fieldName = null;

                    // For a SOAP array only the first declared element of the type becomes the
                    // field; any later elements are not used.
                    if (useSoapArray) {
                        ContentType ct = null;
                        Enumeration en = complexType.elements();

                        if (en.hasMoreElements()) {
                            wme = (WmElement) en.nextElement();
                            fieldName = wme.getName();
                            // A given part name replaces the element's own name as the field name.
                            if (partName != null) fieldName = partName;
                            ct = wme.getType();

                            if (ct.getType() == ContentType.SIMPLE) {

                                // The element's default value supplies the array dimensions, both
                                // for the constructor and again on the field once it is built.
                                int dim = Util.getDimensions(wme.getDefaultValue());
                                nsf = new NSField(ns, NSRecord.TYPE, fieldName,
                                                  BuilderImpl.xsdTypeToFieldType(wme.getQName()), dim);
                                nsf.setContentType(ct);
                                Util.setDimensions(nsf, wme.getDefaultValue()); // set dimensions from returned node value
                            } else {
                                WmComplexType cct = (WmComplexType) ct;
                                cct.getInternalType();
                                cct.setInternalType(10);
                                // Gathers repeating names from the element's content so the
                                // builder sees them through the context.
                                wme.collectRepeatingQNames(new HashSet(), repeatingQNames, schemas, new HashSet());
                                context.setRepeatingQNames(repeatingQNames);
                                nsf = wme.createRecord(CONTRACTOR, context);
                                Util.setDimensions(nsf, wme.getDefaultValue()); // set dimensions from returned node value
                                Util.setSchemaTypeName(nsf, cct.getQName()); // save the schema type QName
                            }
                            // The namespace recorded on the field comes from the requested type
                            // name, not from the element.
                            Util.setXmlNamespace(nsf, rootElement.getNamespaceName());
                        }
                    } else {
                        // A complex type with simple content becomes one scalar field typed from
                        // the complex type's QName.
                        SimpleType simple = complexType.getSimpleType();
                        if (simple != null) {
                            fieldName = complexType.getName();
                            if (partName != null) fieldName = partName;
                            nsf = new NSField(ns, NSRecord.TYPE, fieldName,
                                              BuilderImpl.xsdTypeToFieldType(complexType.getQName()), NSField.DIM_SCALAR);
                            nsf.setContentType(simple);
                        } else {
                            // Otherwise the whole complex type is built as a record, and its
                            // schema QName is kept on the field.
                            complexType.collectRepeatingQNames(repeatingQNames, schemas);
                            context.setRepeatingQNames(repeatingQNames);
                            nsf = complexType.createRecord(CONTRACTOR, context);
                            Util.setSchemaTypeName(nsf, complexType.getQName()); // save the schema type QName
                        }
                    }
                    // Applies the part name once more after building, whichever branch produced
                    // the field.
                    if (partName != null) nsf.setName(partName);
                    top.addField(nsf);
                } else {

                    // Reached only when no complex type matched; if no simple type matches either,
                    // no field and no error are added.
                    SimpleType simpleType = retrieveSimpleType(ns, rootElement, schemas, context);
                    if (simpleType != null) {
                        String fieldName = null;
                        // The part name wins over the type's own name, the same rule as for
                        // complex types.
                        if (partName != null)
                            fieldName = partName;
                        else
                            fieldName = simpleType.getName();

                        NSField nsf = new NSField(ns, NSRecord.TYPE, fieldName,
                                                  BuilderImpl.xsdTypeToFieldType(simpleType.getQName()), NSField.DIM_SCALAR);
                        nsf.setContentType(simpleType);
                        top.addField(nsf);

                    }
                }
            } else {

                // Element path: builds the record for the global element and records the element's
                // own namespace on the field.
                if (element != null) {
                    element.collectRepeatingQNames(new HashSet(), repeatingQNames, schemas, new HashSet());
                    context.setRepeatingQNames(repeatingQNames);
                    NSField nsf = element.createRecord(CONTRACTOR, context);
                    Util.setXmlNamespace(nsf, element.getQName().getNamespaceName());
                    top.addField(nsf);
                }  else {
                    // A missing root element is reported as CONV-004; the context is then
                    // unsuccessful, so the schemas are deleted below.
                    context.addError("CONV-004", new LocalizedMessage(ConverterMessageBundle.class,
                                                                      ConverterMessageBundle.MESSAGE_MISSING_ROOT_ELEMENT, "",
                               rootElement.toDisplayString()));

                }
            }
            // Records are registered only when no error was collected; otherwise the compiled
            // schema nodes are removed from the Namespace.
            if (context.isSuccessful()) {
                result.put("prefixURIReferencePairs", context.getPrefixURIReferencePairs());
                result.put("usedPrefixURIPairs", context.getUsedPrefixURIPairs());
                formalize(ns, context.namespaceRecords(), context);
            } else {
                delete(ns, schemas); //delete schemas
            }
        } catch (LocalizedException ex) {
            // Logs the localized message under CONTENT_TYPE_RECURSION before the schemas are
            // deleted and the exception is passed on.
            context.addError(ConverterMessageBundle.CONTENT_TYPE_RECURSION, ex.getLocalizedMessage());            
            delete(ns, schemas); //delete schemas
            throw ex;
        } catch (Exception ex) {
            delete(ns, schemas); //delete schemas
            // Any other exception also deletes the schemas and propagates; the result filled in
            // the finally block is then never returned.
            throw ex;
        } finally {

            // A null error array means no errors were collected.
            IData[] errors = context.getErrors();

            if ( errors != null ) {
                result.put("isSuccessful", "false");
                result.put("errors", errors );
            } else {
                result.put("isSuccessful", "true");
            }
        }

        return result;
    }
    
    // ---------------------- PUBLIC API for converter  ---------------------------------

    public static final Values convert(Namespace ns, NSPackage pkg, String ifcName, String recordName, String attrPrefix, String dtdString, QName rootElement)
    throws IOException, WMDocumentException, Exception{

        // Uses the JVM's default locale for messages.
        return convert(ns,  pkg,  ifcName, recordName, attrPrefix,  dtdString, rootElement, Locale.getDefault());
    }



    /**
     * DTD route: compiles the DTD into schema nodes, then converts the root element found in them.
     */
    public static final Values convert(Namespace ns, NSPackage pkg, String ifcName, String recordName, String attrPrefix, String dtdString, QName rootElement, Locale locale)
        throws IOException, WMDocumentException, Exception{

        // Schema nodes are named with NODE_PREFIX so they don't take the record's own name.
        Values result = DTDCompiler.compile( ns,  pkg,  NSName.create(ifcName, new StringBuffer(NODE_PREFIX).append(recordName).toString()),
                                             null,
                                             dtdString, false, true, locale);

        boolean successful = result.getBoolean("isSuccessful");

        // On compile failure the caller gets only the compiler's status and messages, without the
        // schema array.
        if ( !successful) {

            result.remove("schemaArray");
            return result;
        }

        NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");

        // The schema array is only passed on to _convert and is not returned to the caller.
        result.remove("schemaArray");

        // DTD conversion has no part name and no NCName decoding.
        Values convResult = _convert(ns, pkg, ifcName, recordName, null, attrPrefix, schemas, rootElement,  locale, false );

        // Merges the conversion keys into the compiler result, so one Values reports both stages.
        result.copyFrom(convResult);

        return result;

    }

    /**
     * XSD route for element-based conversion; verbose reaches only the compiler.
     */
    public static final Values convert(Namespace ns, NSPackage pkg, String ifcName, String recordName, String partName, String attrPrefix, IData[] xsdArray, QName rootElement, boolean verbose, Locale locale, boolean useNCName)
        throws WMDocumentException, IOException, Exception{

        Values result = XSDCompiler.compile( ns,  pkg,  NSName.create(ifcName, new StringBuffer(NODE_PREFIX).append(recordName).toString()),
                                             xsdArray, false, verbose, true, locale);
        boolean successful = result.getBoolean("isSuccessful");

        if ( !successful) {

            // As in the DTD route, a failed compile returns without converting.
            result.remove("schemaArray");
            return result;
        }

        NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");

        result.remove("schemaArray");

        // genFromType is false here; convertFromType is the type-based counterpart.
        Values convResult = _convert(ns, pkg, ifcName, recordName, partName, attrPrefix, schemas, rootElement,  locale, useNCName);

        result.copyFrom(convResult);


        return result;

    }

    /**
     * Works on schemas compiled earlier; verbose has no effect on this path.
     */
    public static final Values convert(Namespace ns, NSPackage pkg, String ifcName, String recordName, String partName, String attrPrefix, NSSchema[] schemas, QName rootElement, boolean verbose, Locale locale, boolean useNCName)
        throws WMDocumentException, IOException, Exception{

        return _convert(ns, pkg, ifcName, recordName, partName, attrPrefix, schemas, rootElement,  locale, useNCName);
    }


    /**
     * Default locale, no part name, no NCName decoding.
     */
    public static final Values convert(Namespace ns, NSPackage pkg, String ifcName, String recordName, String attrPrefix, IData[] xsdArray, QName rootElement, boolean verbose)
    throws WMDocumentException, IOException, Exception{

        return convert(ns, pkg, ifcName, recordName, null, attrPrefix, xsdArray, rootElement, verbose, Locale.getDefault(), false);
    }

    /**
     * Same as above with an explicit locale.
     */
    public static final Values convert(Namespace ns, NSPackage pkg, String ifcName, String recordName, String attrPrefix, IData[] xsdArray, QName rootElement, boolean verbose, Locale locale)
    throws WMDocumentException, IOException, Exception{

        return convert(ns, pkg, ifcName, recordName, null, attrPrefix, xsdArray, rootElement, verbose, locale, false);
    }

    /**
     * Pre-compiled schemas with no part name and NCName decoding off.
     */
    public static final Values convert(Namespace ns, NSPackage pkg, String ifcName, String recordName, String attrPrefix, NSSchema[] schemas, QName rootElement, Locale locale)
        throws Exception {

        return _convert(ns, pkg, ifcName, recordName, null, attrPrefix, schemas, rootElement,  locale, false );

    }

    /**
     * Same compile steps as the XSD convert, but rootElement names a complex or simple type
     * instead of an element.
     */
    public static final Values convertFromType(Namespace ns, NSPackage pkg, String ifcName, String recordName, String partName, String attrPrefix, IData[] xsdArray, QName rootElement, boolean verbose, Locale locale, boolean useNCName)
        throws WMDocumentException, IOException, Exception{

        Values result = XSDCompiler.compile( ns,  pkg,  NSName.create(ifcName, new StringBuffer(NODE_PREFIX).append(recordName).toString()),
                                             xsdArray, false, verbose, true, locale);
        boolean successful = result.getBoolean("isSuccessful");

        if ( !successful) {

            result.remove("schemaArray");
            return result;
        }

        NSSchema[] schemas = (NSSchema[]) result.get("schemaArray");

        result.remove("schemaArray");

        Values convResult = _convert(ns, pkg, ifcName, recordName, partName, attrPrefix, schemas, rootElement,  locale, true, useNCName);

        result.copyFrom(convResult);


        return result;

    }


    /**
     * Type-based conversion of schemas compiled earlier; verbose is not used.
     */
    public static final Values convertFromType(Namespace ns, NSPackage pkg, String ifcName, String recordName, String partName, String attrPrefix, NSSchema[] schemas, QName rootElement, boolean verbose, Locale locale, boolean useNCName)
        throws WMDocumentException, IOException, Exception{

        return _convert(ns, pkg, ifcName, recordName, partName, attrPrefix, schemas, rootElement,  locale, true, useNCName);
    }

    /**
     * A null array is accepted; each node is deleted on its own and an NSException is ignored, so
     * one failure does not stop the rest.
     */
    private static final void delete(Namespace ns, NSSchema[] schemaArray){
        if (schemaArray == null) return;
        for (int i = 0; i < schemaArray.length; i++){
            try{ ns.deleteNode(schemaArray[i]); } catch (NSException nse) {};
        }
    }

    /**
     * Handles each record on its own: a failed registerRecord first tries a merge, and only if
     * that fails too is CONV-002 added. An NSException or any other Throwable becomes CONV-003,
     * and the loop goes on with the next record.
     */
    private static final void formalize(Namespace ns, NSRecord[] recordArray, Context ctx){
        for (int i = 0; i < recordArray.length; i++){
            try{
                boolean successful = ns.registerRecord(recordArray[i]);
                if (!successful && !mergeRecords(ns, recordArray[i], ctx)) {
                    ctx.addError("CONV-002", new LocalizedMessage(ConverterMessageBundle.class,
                                                                      ConverterMessageBundle.MESSAGE_DUPLICATE_RECORD, "",
                               recordArray[i].getNSName().toString()));
                }
            } catch (NSException nse) {
              // NSException messages are localized with the context locale; other throwables use
              // their own getLocalizedMessage.
              ctx.addError("CONV-003", new LocalizedMessage(ConverterMessageBundle.class,
                                                                    ConverterMessageBundle.MESSAGE_ANGRY_SERVER, "",
                             nse.getLocalizedMessage(ctx.getLocale())));

            } catch (Throwable t) {
              ctx.addError("CONV-003", new LocalizedMessage(ConverterMessageBundle.class,
                                                                    ConverterMessageBundle.MESSAGE_ANGRY_SERVER, "",
                             t.getLocalizedMessage()));

            }
        }
    }

    /**
     * Merges only into an existing node of record type, appending the new record's fields and
     * storing it again with putNode. It returns false when the existing node is of another type,
     * which formalize reports as a duplicate.
     */
    private static final boolean mergeRecords(Namespace ns, NSRecord record, Context ctx){
        NSNode node = ns.getNode(record.getNSName());
        if (!node.getNodeTypeObj().equals(NSRecord.TYPE))
            return false;
        NSRecord existingRecord = (NSRecord) node;
        NSField[] fields = record.getFields();
        for (int i = 0; i < fields.length; i++)
            existingRecord.addField(fields[i]);
        ns.putNode(existingRecord, true);
        return true;
    }

    /**
     * Creates a node for each schema and ignores an NSException, so the remaining schemas are
     * still attempted.
     */
    private static final void put(Namespace ns, NSSchema[] schemaArray){
        for (int i = 0; i < schemaArray.length; i++){
            try {
                ns.makeNode(schemaArray[i]);
            } catch (NSException nse) {};
        }
    }

    /**
     * A namespaced name is resolved through SchemaRegistry to schema node names, and the first
     * schema node that defines the type wins. A name with no namespace, or the default namespace,
     * is searched only among the given schemas that have no target namespace. A hit copies that
     * schema's URI reference prefix pairs into the context.
     */
    private final static WmComplexType retrieveComplexType(Namespace ns, QName rootElement, NSSchema[] schemaArray, Context ctx){
        String xmlns = rootElement.getNamespace();
        WmComplexType conplexType = null;
        NSSchema schema = null;
        Name nsn = rootElement.getNamespaceName();
        // The default namespace is compared by identity and then treated like no namespace.
        if (nsn == XSDCompiler.WEBM_DEFAULT_NAMESPACE) xmlns = null; // default namespace is treated as no namespace

        if (xmlns != null) {
            NSName[] qnames = SchemaRegistry.resolve(xmlns);
            // If the registry knows no schema for the namespace, the lookup fails without
            // searching schemaArray.
            if (qnames != null) {
                for (int index = 0; index < qnames.length; index++) {
                    NSNode node = ns.getNode(qnames[index]);
                    if (node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
                        schema = (NSSchema) node;
                        conplexType = (WmComplexType) schema.getComplexType(rootElement.getNCName());
                        if (conplexType != null) break;
                    }
                }
            }
        }
        // look for schema directly if namespace not set
        else {
            if (schemaArray != null)
                for (int i = 0; i < schemaArray.length; i++) {
                    if (schemaArray[i].getTargetNamespace() == null) {
                        conplexType = (WmComplexType) schemaArray[i].getComplexType(rootElement.getNCName());
                        if (conplexType != null) {
                            schema = schemaArray[i];
                            break;
                        }
                    }
                }
        }

        /* set refs & prefixes here */
        if (conplexType != null)
            ctx.setURIReferencePrefixPairs(schema.getURIReferencePrefixPairs());
        return conplexType;

    }


    /**
     * Same lookup rules as retrieveComplexType, except that there is no default-namespace check,
     * so any non-null namespace goes through the registry.
     */
    private final static WmElement retrieveElement(Namespace ns, QName rootElement, NSSchema[] schemaArray, Context ctx){
        String xmlns = rootElement.getNamespace();
        WmElement element = null;
        NSSchema schema = null;
        if (xmlns != null){
            NSName[] qnames = SchemaRegistry.resolve(xmlns);
            if(qnames != null){
                for (int index = 0; index < qnames.length; index++){
                    NSNode node = ns.getNode(qnames[index]);
                    if(node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
                        schema = (NSSchema) node;
                        element = schema.getElement(rootElement.getNCName());
                        if (element != null) break;
                    }
                }
            }
        }
        // look for schema directly
        else {
            if (schemaArray != null)
                for (int i = 0; i < schemaArray.length; i++) {
                    if (schemaArray[i].getTargetNamespace() == null) {
                        element = schemaArray[i].getElement(rootElement.getNCName());
                        if (element != null) {
                            schema = schemaArray[i];
                            break;
                        }
                    }
                }
        }

        /* set refs & prefixes here */
        if (element != null)
            ctx.setURIReferencePrefixPairs(schema.getURIReferencePrefixPairs());
        return element;
    }



    /**
     * Same lookup rules as retrieveComplexType, applied to simple types.
     */
    private static final SimpleType retrieveSimpleType(Namespace ns, QName typeName, NSSchema[] schemaArray, Context ctx){
        String xmlns = typeName.getNamespace();
        SimpleType simpleType = null;
        NSSchema schema = null;
        Name nsn = typeName.getNamespaceName();


        if (nsn == XSDCompiler.WEBM_DEFAULT_NAMESPACE) xmlns = null; // default namespace is treated as no namespace


        if (xmlns != null){
            NSName[] qnames = SchemaRegistry.resolve(xmlns);
            if(qnames != null){
                for (int index = 0; index < qnames.length; index++){
                    NSNode node = ns.getNode(qnames[index]);
                    if(node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
                        schema = (NSSchema) node;
                        simpleType = schema.getSimpleType(typeName.getNCName());
                        if (simpleType != null) {
                            // A type found through the registry is replaced by a reference built
                            // from its QName and the schema node name; a type found in schemaArray
                            // is returned as it is.
                            simpleType = DatatypeFactory.createReference(ns, simpleType.getQName(), qnames[index]);
                            break;
                        }
                    }
                }
            }
        }
        // look for schema directly
        else {
            if (schemaArray != null)
                for (int i = 0; i < schemaArray.length; i++) {
                    if (schemaArray[i].getTargetNamespace() == null) {
                        simpleType = schemaArray[i].getSimpleType(typeName.getNCName());
                        if (simpleType != null) {
                            schema = schemaArray[i];
                            break;
                        }
                    }
                }
        }

        /* set refs & prefixes here */
        if (simpleType != null)
            ctx.setURIReferencePrefixPairs(schema.getURIReferencePrefixPairs());
        return simpleType;

    }
}
