package com.wm.xsd.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.wsdl.Message;
import com.wm.lang.wsdl.WSDException;
import com.wm.lang.wsdl.resources.WSDMessageBundle;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.TypeName;
import com.wm.xsd.coder.IXSDCoder;
import com.wm.xsd.coder.XSDCoderException;
import com.wm.xsd.coder.XSDCoderFactory;
import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSComplexContent;
import com.wm.xsd.component.XSComplexType;
import com.wm.xsd.component.XSContentType;
import com.wm.xsd.component.XSElement;
import com.wm.xsd.component.XSElementParticle;
import com.wm.xsd.component.XSParticle;
import com.wm.xsd.component.XSSchema;
import com.wm.xsd.component.XSSequence;
import com.wm.xsd.mapper.IResult;
import com.wm.xsd.mapper.IXSDMapper;
import com.wm.xsd.mapper.IXSDMapperFactory;
import com.wm.xsd.mapper.XSDMapperException;
import com.wm.xsd.mapper.resources.MapperExceptionBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 *Provides methods and constants that supports XML schema generation.
 *
 */

public class CreateXSD implements CreateXSDConstants {

    /**
     * Creates the input and output document types in XML Schema (XSD) format. Warnings
     * are written to the console.
     *
     * @param docType NSRecord[]
     * A record or array of records for the input and output document types associated with the service for which you want to generate XML schema definitions.
     *
     * @param aURI Name
     * URI associated with the service you are generating for which generated XML Schema definitions will be stored.
     *
     * @param initialPadding int
     * Number of spaces to offset formatted XML tags with respect to margin. All XML tags
     * are formatted on separate lines. This results in a "pretty print" of the XML tags. Pretty printing makes reading the XML schema
     * output easier.
     *
     * @param useRPCStyle boolean
     * The schema generation is done in one of two styles, one is in the RPC-style, what this
     * means is the headers, messageparts and output messageparts.
     *
     * @param useGlobalDeclForTopLevelField boolean
     * The top level fields will use a global Element declarations if true.
     *
     * @param useSchemaLocation boolean
     * The schemaLocation attribute in the import element will be set to the uri of the
     * respective schema file if true.
     *
     * @param separateXSD boolean
     * Toggles whether the XML Schema should be generated in one XML document or as multiple XML documents. When set to true, each XML schema (XSD) is generated
     * in its own separate document. When set to false all the XML schema (XSD) definitions are generated into a single XML document.
     *
     * @return OutputStream [ ]
     * An array of OutputStream objects containing the object's schema definitions.
     *
     * @throws IOException
     * If I/O error occurs.
     *
     * @throws XSDMapperException
     * If an error occurs in the XSD mapper.
     */
    static OutputStream[] createXSD(NSRecord[] docType, Name aURI, int initialPadding, boolean useRPCStyle, boolean useGlobalDeclForTopLevelField, boolean useSchemaLocation, boolean separateXSD)
    throws IOException, XSDMapperException
    {
	// This stays null when the mapper reports failure, so callers must check for null rather than
	// an empty array.
	ByteArrayOutputStream[] retVal = null;

	IXSDMapper mapper = IXSDMapperFactory.create(1);
        mapper.setUseGlobalDeclForTopLevelField(useGlobalDeclForTopLevelField);
        mapper.setUseSchemaLocation(useSchemaLocation);
        mapper.setUseSoapRPCStyle(useRPCStyle);
	IResult result = mapper.map(docType, aURI);

	// Warnings are printed before the success check, so they appear even when mapping fails.
	IData[] warnings = result.getWarnings();
	if (warnings != null) {
	    for (int i = 0; i < warnings.length; i++)
		System.out.println(warnings[i].toString());
	}

	if (result.successful()) {
	    XSSchema[] schema = result.getSchemata();
	    Namespaces ns = result.getNamespaces();

	    IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
	    coder.setMakeItPretty(true);
	    coder.setInitialPadding(initialPadding);

            try {
		// With separateXSD each schema is encoded into its own stream, one per entry. Otherwise
		// all schemata go into one stream and the array has length 1.
		if (separateXSD == true) {
		    retVal = new ByteArrayOutputStream[schema.length];
		    for (int i = 0; i < retVal.length; i++) {
			retVal[i] = new ByteArrayOutputStream();
			coder.encode(retVal[i], schema[i], ns);
		    }
		} else {
		    ByteArrayOutputStream r = new ByteArrayOutputStream();

		    retVal = new ByteArrayOutputStream[1];
		    retVal[0] = r;

		    coder.encode(r, schema, ns);
		}
            }
            catch (Exception e)
            {
                // Encoding exceptions are printed and not propagated; null is returned, as when
                // mapping fails.
                e.printStackTrace();
                retVal = null;
            }
	}

	return retVal;
     }

     /**
      * The entry whose url is "no-tns.xsd" becomes the top level of the result by having its
      * fields copied in. Every other entry is added under an "import-xsd" key, in input order.
      * Null input returns null. If several entries have that url, only the last one becomes the
      * top level.
      */
     private static IData format(IData[] xsds) {
         if(xsds == null)
            return null;

         List listSchemaImports = new ArrayList(xsds.length);
         IData xsd = null;
         IDataCursor xsdCursor = null;
         String url = null;
         IData tns = null;

         for(int i=0; i<xsds.length; i++) {
             xsd = xsds[i];
             xsdCursor = xsd.getCursor();
             url = IDataUtil.getString(xsdCursor,"url");
             if(url.equals("no-tns.xsd")) {
                 tns = xsd;
             } else {
                 listSchemaImports.add(xsd);
             }
         }

         IData retVal = IDataFactory.create();
         IDataCursor retCursor = retVal.getCursor();
         // With no "no-tns.xsd" entry, the result holds only the "import-xsd" entries.
         if(tns != null) {
             IDataUtil.copy(tns,retVal);
         }

         int size = listSchemaImports.size();
         for(int i=0; i<size ; i++) {
            // A new "import-xsd" entry is inserted for each schema, so repeated keys are kept
            // rather than overwritten.
            retCursor.insertAfter("import-xsd",listSchemaImports.get(i));
         }
         return retVal;
     }

     /**
      * <dt>For a service, the pipeline has the following (output) fields:</dt>
      *
      * <dl>
      * <dd>isSucessful (String) - The status of the xsd generation</dd>
      * <dd>warnings (Document) - Warnings generated during XSD generation</dd>
      * <dd>xsd (Document) - The generated XSD's</dd>
      * <dd>errors (Document) - Errors only exist if mapping the service failed, and list the node that failed mapping.</dd>
      * </dl>
      *
      * @param n The NSNode for which XSD definitions are generated.
      *
      * @param pipeline The IData object that provides access to the fields required by the Create XSD service.
      *
      * @returns The pipeline.
      */
     public static IData generateXSD(NSNode n, IData pipeline)
     throws IOException, XSDMapperException, XSDCoderException, WSDException
     {
         // A null node is rejected with NODE_IS_NULL.
         if (n==null)
            throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NODE_IS_NULL, "");
         IData result = null;
         Name aURI = null;

         //get the value of the system property getUseGeneratedURIForCreateXSD
         if (getUseGeneratedURIForCreateXSD()==true) {

             // This runs only when the property is on. Otherwise aURI stays null and the mapper
             // receives null.
             String path = n.getNSName().getInterfaceName().toString();
             String nodename = n.getNSName().getNodeName().toString();
             String aURIstr = TypeName.createURI(path,nodename);
             aURI = Name.create(aURIstr);
         }

         // look at the node type: 4 is a record, 2 is a service
         int type = n.getNodeType();
         // Only node types 4 and 2 produce a result here.
         if (type == 4)
             result = generateXSD((NSRecord)n, aURI);
         else if (type == 2)
             result = generateXSD((NSService)n, aURI);
         if (result == null)
             throw new WSDException(WSDMessageBundle.class, WSDMessageBundle.NODE_IS_NULL, "");

         // now copy the output param from result to pipeline and return the pipeline
         final IDataCursor pc, rc;
         pc = pipeline.getCursor();
         rc = result.getCursor();

         // The flag is written back to the pipeline as the string "true" or "false".
         IDataUtil.put(pc, "isSuccessful", String.valueOf(IDataUtil.getBoolean(rc, "isSuccessful")));

         Object value = null;
         value = IDataUtil.get(rc, "xsd");
         // The pipeline gets the reshaped document from format, not the raw array of schemas.
         IDataUtil.put(pc, "xsd", format((IData[])value));

         value = IDataUtil.get(rc, "errors");
         // Errors and warnings are copied only when present. Otherwise any value already in the
         // pipeline under these keys is left as it is.
         if(value != null) IDataUtil.put(pc, "errors", value);

         value = IDataUtil.get(rc, "warnings");
         if(value != null) IDataUtil.put(pc, "warnings", value);


         pc.destroy();
         rc.destroy();

         return pipeline;
     }

     static IData generateXSD(NSRecord record, Name aURI)
     throws IOException, XSDMapperException, XSDCoderException
     {
         // A single record is wrapped in a one-element array so the shared array overload applies
         // its fixed settings.
         NSRecord[] r = new NSRecord[1];
         r[0] = record;

         return generateXSD(r, aURI);
     }

     static IData generateXSD(NSService s, Name aURI)
     throws IOException, XSDMapperException, XSDCoderException
     {
         if (s==null)
             return null;
         NSSignature sig = s.getSignature();
         if (sig==null)
             return null;
         String temp = null;
         NSRecord[] r = new NSRecord[2];
         r[0] = sig.getInput();
         // An input record with neither a name nor a namespace name is named after the service
         // node plus "Input". For example, node "getOrder" gives "getOrderInput". The signature's
         // record object is changed in place. A null input or output stays null in the array
         // passed on.
         if ( r[0]!=null && r[0].getName()==null && r[0].getNSName()==null) {
             temp = Strings.cat(s.getNSName().getNodeName().toString(),"Input");
             r[0].setName(temp);
         }
         r[1] = sig.getOutput();
         // Same rule for the output, with "Output" appended.
         if ( r[1]!=null && r[1].getName()==null && r[1].getNSName()==null)
            r[1].setName(new StringBuffer(s.getNSName().getNodeName().toString()).append("Output").toString());

         return generateXSD(r, aURI);
     }

     static IData generateXSD(NSSignature sig, Name aURI)
     throws IOException, XSDMapperException, XSDCoderException
     {
         if (sig==null)
             return null;
         NSRecord[] r = new NSRecord[2];
         r[0] = sig.getInput();
         r[1] = sig.getOutput();

         // Here the names come from the aURI text rather than the node name. Input, output and
         // aURI must all be non-null.
         if (r[0].getName() == null && r[0].getNSName() == null) {
             r[0].setName(new StringBuffer(aURI.toString()).append("Input").toString());
         }
         if (r[1].getName() == null && r[1].getNSName() == null) {
             r[1].setName(new StringBuffer(aURI.toString()).append("Output").toString());
         }

         return generateXSD(r, aURI);
     }

     /**
      * <dt>For a document type, the pipeline should contain the following (output) fields:</dt>
      *
      * <dl>
      * <dd>isSucessful (String) - The status of the xsd generation</dd>
      * <dd>warnings (Document) - Warnings generated during XSD generation</dd>
      * <dd>xsd (Document) - The generated XSD's</dd>
      * <dd>errors (Document) - Errors generated during XSD generation, that happened in the XSD mapper.</dd>
      * </dl>
      * 
      * @param docType An array of NSRecord objects that represent document types for which XML schema definitions are generated.
      * 
      * @param aURI The URI associated with the service for which generated XML schema definitions will be stored.
      * 
      * 
      * @returns an IData object with the fields listed above; each entry of "xsd"
      * holds the "url" and the "source" of one generated schema.
      */
     static IData generateXSD(NSRecord[] docType, Name aURI)
     throws IOException, XSDMapperException, XSDCoderException
     {
        IData ret = IDataFactory.create();
        IDataCursor retc = ret.getCursor();
        ByteArrayOutputStream[] retVal = null;

        // This path uses fixed settings: global element declarations for top-level fields,
        // schemaLocation on imports, and document rather than RPC style.
        IXSDMapper mapper = IXSDMapperFactory.create(1);
        mapper.setUseGlobalDeclForTopLevelField(true);

        mapper.setUseSchemaLocation(true);
        mapper.setUseSoapRPCStyle(false);
        IResult result = mapper.map(docType, aURI);


        // Warnings and errors are stored whether or not mapping succeeded. "xsd" is stored only on
        // success.
        IDataUtil.put(retc,"warnings", result.getWarnings());
        IDataUtil.put(retc,"errors", result.getErrors());


        if (result.successful()) {
            XSSchema[] schema = result.getSchemata();
            Namespaces ns = result.getNamespaces();
            Hashtable schemaURLs = result.getSchemaURLs();

            IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
            coder.setMakeItPretty(true);
            coder.setInitialPadding(0);
            // Each schema is returned as a separate document, so each one gets its own XML
            // declaration.
            coder.setUseXMLDeclaration(true);

            IData[] xsds = new IData[schema.length];

            //iterate on each schema


            for (int i=0; i < schema.length; i++) {
                String tns = schema[i].getTargetNamespace();
                // A schema without a target namespace is looked up under IResult.NULL, because a
                // Hashtable cannot take a null key.
                Object uri =  (tns==null)?IResult.NULL:(Object)tns;

                ByteArrayOutputStream a= null;

                a = new ByteArrayOutputStream();
                coder.encode(a, schema[i], ns);

                IData element = IDataFactory.create();
                IDataCursor ec = element.getCursor();
                IDataUtil.put(ec, "url", schemaURLs.get(uri));
                // "UTF8" is Java's alias for UTF-8.
                IDataUtil.put(ec, "source", a.toString("UTF8"));
                ec.destroy();
                xsds[i] = element;
            }
            IDataUtil.put(retc, "xsd", xsds);

            IDataUtil.put(retc,"isSuccessful","true");
        }
       else
       {
          IDataUtil.put(retc,"isSuccessful","false");
       }
       retc.destroy();
       return ret;
     }

     /**
      * <dt>For an array of Message objects that contain the input and output document types for a service, the pipeline should contain the following (output) fields:</dt>
      *
      * <dl>
      * <dd>isSucessful (String) - The status of the xsd generation</dd>
      * <dd>warnings (Document) - Warnings generated during XSD generation</dd>
      * <dd>errors (Document) - Errors generated during XSD generation, that happened in the XSD Mapper.</dd>
      * </dl>
      * 
      * 
      * @param msgs An array of Message objects that contain the input and output document types for which XML schema definitions are generated.
      * 
      * @param aURI the URI associated with the service for which generated XML schema definitions are stored.
      * 
      * @param initialPadding The number of blank spaces to offset the formatted XML tags with respect to the margin.
      * 
      * @returns an IData object with the fields listed above; on success "xsd" holds the generated XML schema as a String.
      * 
      * @throws IOException If an I/O error occurs.
      * 
      * @throws XSDMapperException If an error occurs in the XSD mapper.
      * 
      * @throws XSDCoderException If an error happens while Coding
      * 
      */
     public static IData generateXSD(Message[] msgs, Name aURI, int initialPadding)
     throws IOException, XSDMapperException, XSDCoderException
     {
         // getPartsInfo pairs msgs[i] with the i-th input type name from the result, so the
         // records must keep the message order.
         NSRecord[] r = new NSRecord[msgs.length];
	 boolean useRPC = false;
	 boolean useHttpGetPost = false;

         for (int i=0; i<msgs.length; i++) {
             r[i] = msgs[i].getNSRecord();
	     // One RPC message switches the whole set to RPC style. HTTP GET/POST is recorded only for
	     // non-RPC messages, yet one such message turns on global declarations for all.
	     if (msgs[i].useSoapRpc() == true) {
		 useRPC = true;
	     } else if (msgs[i].useHttpGetPost() == true) {
		 useHttpGetPost = true;
	     }
         }
         // getUseGeneratedURIForNonRPC() will determine how we deal with URIs
         if (useRPC==false && getUseGeneratedURIForNonRPC()==false)
             aURI = null;

         IXSDMapper mapper = IXSDMapperFactory.create(1);
        mapper.setUseGlobalDeclForTopLevelField(useHttpGetPost);
         mapper.setUseSchemaLocation(false);
	 mapper.setUseSoapRPCStyle(useRPC);
	 // If any message uses HTTP GET/POST, the mapper gets a null URI whatever was decided above.
	 IResult result = mapper.map(r, useHttpGetPost?null:aURI);

         IData ret = IDataFactory.create();
         IDataCursor retc = ret.getCursor();
         IDataUtil.put(retc,"warnings", result.getWarnings());
         IDataUtil.put(retc,"errors", result.getErrors());

         if (result.successful()) {
            XSSchema[] schema = result.getSchemata();
            Namespaces ns = result.getNamespaces();

	    // Part info must be set before encoding. It is stored on the Message objects and also
	    // returned under "msgs".
	    getPartsInfo(msgs, result.getTypeNamesForInputDocumentTypes(), schema, ret);

            IXSDCoder coder = XSDCoderFactory.create(XSDCoderFactory.VERSION_1_0);
            coder.setMakeItPretty(true);
            coder.setInitialPadding(initialPadding);

            ByteArrayOutputStream a= null;
            a = new ByteArrayOutputStream();
            // All schemata are encoded into one document here, unlike the record overload, which
            // returns one per schema.
            coder.encode(a, schema, ns);
            IDataUtil.put(retc,"xsd",a.toString("UTF8"));
            IDataUtil.put(retc,"isSuccessful","true");
         }
         else
         {
             IDataUtil.put(retc,"isSuccessful","false");
         }
         retc.destroy();
         return ret;
     }

     /**
      * This returns one two-element QName array per element particle. Slot 0 is the element name,
      * and slot 1 is its type name in RPC style or null otherwise. Particles with a null element
      * name are skipped. The content model must be a sequence of element particles, or the casts
      * throw ClassCastException. Any non-complex content throws MUST_BE_COMPLEXCONTENT.
      */
     private static ArrayList getPartQNames(XSComplexType ct, boolean useRPC)
     throws XSDMapperException
     {
         ArrayList ret = new ArrayList(5);
         QName[] parts = null;
         XSContentType ctype = ct.getContentType();

         if (ctype.isComplexContent()) {

             XSSequence xss = (XSSequence)((XSComplexContent)ctype).getContentModel();
             XSParticle[] xsp = xss.getParticles();

             for (int i=0; i < xsp.length; i++ ) {
                 XSElement e = ((XSElementParticle)xsp[i]).getElementDeclaration();
                 parts = new QName[2];
                 parts[0] = e.getQName();
                 parts[1] = useRPC?e.getTypeDefinition().getQName():null;
                 if (parts[0] != null)
                     ret.add(parts);
             }
             return ret;
         }
         else {
             throw new XSDMapperException(MapperExceptionBundle.class, MapperExceptionBundle.MUST_BE_COMPLEXCONTENT, null);
         }
     }

     private static void getPartsInfo(Message[] msgs, QName[] inputTypeNames,
                                      XSSchema[] schemas, IData result)
     throws XSDMapperException
     {
         XSSchema schema = null;
         IDataCursor resultCursor = result.getCursor();
         XSComplexType ct = null;
         for (int i=0; i<inputTypeNames.length; i++) {
             QName typeName = inputTypeNames[i];
             // A null entry means that message has no input type, and it is skipped.
             if (inputTypeNames[i] == null)
                continue;
             String namespaceName = typeName.getNamespace();

             // A schema matches when its target namespace equals the type's namespace, or when
             // both are null. The first match wins.
             for (int j=0; j<schemas.length; j++) {
                 String tns = schemas[j].getTargetNamespace();
                 if (tns != null) {
                     if (tns.equals(namespaceName)) {
                         schema = schemas[j];
                         break;
                     }
                 }
                 else if (namespaceName == null) {
                     schema = schemas[j];
                     break;
                 }
             }

             if (schema != null) {
                 // The cast requires the type definition to be complex.
                 ct = (XSComplexType)schema.getTypeDefinition(typeName);
                 if (ct != null) {
                     ArrayList parts = getPartQNames(ct, msgs[i].useSoapRpc());
                     msgs[i].setPartInfoFromRecord(parts);
                 }
             }
         }

         IDataUtil.put(resultCursor, "msgs", msgs);

         resultCursor.destroy();
     }

     /**
      * Boolean value read from the system property watt.core.xsd.useGeneratedURIForCreateXSD
      * (default false). If true, a URI generated from the node's interface and node name
      * is used when generating the XML Schema for a node.
      *
      * @return A Boolean value that represents whether or not to use a generated URI.
      */
     public static boolean getUseGeneratedURIForCreateXSD() {
         // new Boolean(String) is true only for "true" in any case. Any other value, unset or
         // malformed, gives false.
         return (new Boolean(System.getProperty("watt.core.xsd.useGeneratedURIForCreateXSD", String.valueOf(false)))).booleanValue();
     }
     /**
      * Boolean value read from the system property watt.core.xsd.useGeneratedURIForNonRPC
      * (default true) that specifies whether to use the given URI when generating the
      * XML Schema format for non-RPC-style messages.
      * If you set this value to false, the URI is set to null for non-RPC-style messages.
      *
      * @return Boolean value that represents whether or not to use the URI for non-RPC-style
      * XSD generation.
      */

     public static boolean getUseGeneratedURIForNonRPC() {
         // The default is true, so only a value other than "true" (in any case) turns this off.
         return (new Boolean(System.getProperty("watt.core.xsd.useGeneratedURIForNonRPC", String.valueOf(true)))).booleanValue();
     }
}
