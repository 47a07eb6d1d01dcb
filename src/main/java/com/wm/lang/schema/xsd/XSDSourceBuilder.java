/*
 * Builds the list of schemas reachable from one schema location. It starts from that schema and
 * follows, depth-first, every schema the first one includes or imports, and each becomes an
 * XSDSource entry in one list that build returns as an array. buildRecursively opens and parses
 * each location once and appends that document's markup. It then recurses into the include and
 * import children of the root. The caller's Vector and visited-location set are shared by every
 * recursive call. Imports of the SOAP encoding and WSDL namespaces are never fetched; inline
 * schema text is used instead. After the walk, relocateEncodingSchemas drops empty entries and
 * moves those two schemas to the end of the list as single built-in copies.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.xsd.resources.XSDExceptionBundle;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.StringMatcher;
import com.wm.util.URIParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Collects a schema and all schemas it includes or imports into a list of XSDSources.
 */
public class XSDSourceBuilder
{
    private static final boolean debug = false;

    /**
     * Root element names accepted as a schema: the local name schema under each of the four XML
     * Schema namespace URIs this class knows. isSchema compares a parsed document's root against
     * all four, so a document written against any of these namespaces loads the same way.
     */
    private final static QName SCHEMA           = QName.create("http://www.w3.org/1999/XMLSchema", "schema");
    private final static QName SCHEMA_08_2000   = QName.create("http://www.w3.org/2000/08/XMLSchema", "schema");
    private final static QName SCHEMA_10_2000   = QName.create("http://www.w3.org/2000/10/XMLSchema", "schema");
    private final static QName SCHEMA_2001      = QName.create("http://www.w3.org/2001/XMLSchema", "schema");

    /**
     * The include element under the same four namespaces. When a child of the root matches one of
     * these, isInclude makes the child loop load the referenced location recursively with the
     * namespace cleared.
     */
    private final static QName INCLUDE          = QName.create("http://www.w3.org/1999/XMLSchema", "include");
    private final static QName INCLUDE_08_2000  = QName.create("http://www.w3.org/2000/08/XMLSchema", "include");
    private final static QName INCLUDE_10_2000  = QName.create("http://www.w3.org/2000/10/XMLSchema", "include");
    private final static QName INCLUDE_2001     = QName.create("http://www.w3.org/2001/XMLSchema", "include");

    /**
     * The import element under the same four namespaces. A matching child passes its own namespace
     * attribute on to the recursive load, and that value also decides whether a built-in schema is
     * used instead of fetching.
     */
    private final static QName IMPORT           = QName.create("http://www.w3.org/1999/XMLSchema", "import");
    private final static QName IMPORT_08_2000   = QName.create("http://www.w3.org/2000/08/XMLSchema", "import");
    private final static QName IMPORT_10_2000   = QName.create("http://www.w3.org/2000/10/XMLSchema", "import");
    private final static QName IMPORT_2001      = QName.create("http://www.w3.org/2001/XMLSchema", "import");

    /**
     * Attribute names read from include and import children. namespace supplies the namespace
     * handed to the recursive call. schemaLocation supplies the location, which is combined with
     * the current document's url before it is loaded.
     */
    private final static Name NAMESPACE = Name.create("namespace");
    private final static Name SCHEMALOCATION = Name.create("schemaLocation");

    // Namespace of WSDL 1.1
    private final static String WSDL_11_SCHEMA = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * Shared local name for the two redefine constants below.
     */
    private final static String REDEFINE                   = "redefine";

    /**
     * Only two namespaces are checked for redefine, compared with four for schema, include and
     * import. A redefine element in either of the other two namespaces is therefore neither
     * rejected nor followed; the child loop passes over it like any unrecognized element.
     */
    private final static QName SCHEMA_CR_REDEFINE          = QName.create("http://www.w3.org/2000/10/XMLSchema", REDEFINE);

    private final static QName SCHEMA_10_REDEFINE          = QName.create("http://www.w3.org/2001/XMLSchema", REDEFINE);

    /**
     * Given a single URL (e.g., file or http), this method returns an array of XSDSources
     * for the schema and every schema it includes or imports.
     *
     * @param url full path to the schema
     * @return array of XSDSources
     */
    public final static IData[] build(String url) throws IOException, WMDocumentException, Exception
    {
        // Collects XSDSource entries in visit order. Each recursive call appends to this same
        // Vector, and a schema is added before its own children are followed, so the order is
        // pre-order. Example: root A includes B, B imports C, and A then imports D; the list
        // becomes A, B, C, D.
        Vector list = new Vector();
        // Locations already loaded, using this package's HashSet, shared by every recursive call.
        // A location reached a second time is skipped, so if A includes B and B includes A, each
        // is parsed once and the walk ends instead of looping.
        HashSet urls = new HashSet();
        // The root call passes no namespace and type 1; includes later pass 2 and imports 3. A
        // null url here with no namespace matches none of the branches in buildRecursively and
        // yields an empty array.
        buildRecursively(null, url, 1, list, urls);

        // the encoding schemas are replaced by built-in copies
        // placed at the end of the Vector of schemas.
        relocateEncodingSchemas(list);

        // Sized after relocation, so removed entries leave no null slots in the result. Returning
        // this XSDSource array as IData[] compiles only because XSDSource is a subtype of IData.
        XSDSource[] xsdArray = new XSDSource[list.size()];
        // copyInto fills the array in list order, so the caller sees the visited schemas first and
        // any built-in copies last.
        list.copyInto(xsdArray);
        return xsdArray;
    }

    /**
     * Adds either one entry for url or a built-in schema when namespace is one of the two special
     * ones, then recurses into the include and import children of that schema's root. namespace is
     * the namespace of the import that led here; it is null for the root and for includes. type is
     * passed through unchanged to XSDSource.create. A missing file, a document with no root
     * element, a root that is not a schema, and a redefine child each raise a localized exception.
     * Other stream and parser exceptions propagate unchanged.
     */
    private final static void buildRecursively(String namespace, String url, int type, Vector list, HashSet urls) throws IOException, WMDocumentException, Exception
    {
        //special case when WSDL include urls pointing to http://schemas.xmlsoap.org/soap/encoding/ or
        // http://schemas.xmlsoap.org/wsdl/
        if (namespace != null && "http://schemas.xmlsoap.org/soap/encoding/".equals(namespace))
        {
            //add the XML Schema for SOAP v 1.1 Encoding to the vector of schemas
            XSDSource xmlSchemaSoapEncoding= XSDSource.create(
            namespace,
            "<?xml version='1.0'?><!-- XML Schema for SOAP v 1.1 Encoding --><schema xmlns='http://www.w3.org/1999/XMLSchema'        xmlns:tns='http://schemas.xmlsoap.org/soap/encoding/'        targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'> <attribute name='root' use='default' value='0'>    <simpleType base='boolean'>      <pattern value='0|1'/>    </simpleType> </attribute>  <attributeGroup name='commonAttributes'>    <attribute name='id' type='ID'/>    <attribute name='href' type='uriReference'/>    <anyAttribute namespace='##other'/>  </attributeGroup>  <simpleType name='arrayCoordinate' base='string'/>  <attribute name='arrayType' type='string'/>  <attribute name='offset' type='tns:arrayCoordinate'/>  <attributeGroup name='arrayAttributes'>    <attribute ref='tns:arrayType' use='required'/>    <attribute ref='tns:offset'/>  </attributeGroup>  <attribute name='position' type='tns:arrayCoordinate'/>  <attributeGroup name='arrayMemberAttributes'>    <attribute ref='tns:position'/>  </attributeGroup>  <element name='Array' type='tns:Array'/>  <group name='Array'>    <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Array' content='elementOnly'>    <group ref='tns:Array' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='tns:arrayAttributes'/>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>   <element name='Struct' type='tns:Struct'/>  <group name='Struct'>      <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Struct'>    <group ref='tns:Struct' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <simpleType name='base64' base='binary'>    <encoding value='base64'/>  </simpleType>  <element name='string' type='tns:string'/>  <complexType name='string' base='string' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='boolean' type='tns:boolean'/>  <complexType name='boolean' base='boolean' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='float' type='tns:float'/>  <complexType name='float' base='float' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='double' type='tns:double'/>  <complexType name='double' base='double' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='decimal' type='tns:decimal'/>  <complexType name='decimal' base='decimal' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timeDuration' type='tns:timeDuration'/>  <complexType name='timeDuration' base='timeDuration' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDuration' type='tns:recurringDuration'/>  <complexType name='recurringDuration' base='recurringDuration' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='binary' type='tns:binary'/>  <complexType name='binary' base='binary' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='uriReference' type='tns:uriReference'/>  <complexType name='uriReference' base='uriReference' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ID' type='tns:ID'/>  <complexType name='ID' base='ID' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='IDREF' type='tns:IDREF'/>  <complexType name='IDREF' base='IDREF' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ENTITY' type='tns:ENTITY'/>  <complexType name='ENTITY' base='ENTITY' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NOTATION' type='tns:NOTATION'/>  <complexType name='NOTATION' base='NOTATION' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='QName' type='tns:QName'/>  <complexType name='QName' base='QName' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='language' type='tns:language'/>  <complexType name='language' base='language' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='IDREFS' type='tns:IDREFS'/>  <complexType name='IDREFS' base='IDREFS' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ENTITIES' type='tns:ENTITIES'/>  <complexType name='ENTITIES' base='ENTITIES' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NMTOKEN' type='tns:NMTOKEN'/>  <complexType name='NMTOKEN' base='NMTOKEN' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NMTOKENS' type='tns:NMTOKENS'/>  <complexType name='NMTOKENS' base='NMTOKENS' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='Name' type='tns:Name'/>  <complexType name='Name' base='Name' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NCName' type='tns:NCName'/>  <complexType name='NCName' base='NCName' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='integer' type='tns:integer'/>  <complexType name='integer' base='integer' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='nonPositiveInteger' type='tns:nonPositiveInteger'/>  <complexType name='nonPositiveInteger' base='nonPositiveInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='negativeInteger' type='tns:negativeInteger'/>  <complexType name='negativeInteger' base='negativeInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='long' type='tns:long'/>  <complexType name='long' base='long' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='int' type='tns:int'/>  <complexType name='int' base='int' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='short' type='tns:short'/>  <complexType name='short' base='short' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='byte' type='tns:byte'/>  <complexType name='byte' base='byte' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='nonNegativeInteger' type='tns:nonNegativeInteger'/>  <complexType name='nonNegativeInteger' base='nonNegativeInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedLong' type='tns:unsignedLong'/>  <complexType name='unsignedLong' base='unsignedLong' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedInt' type='tns:unsignedInt'/>  <complexType name='unsignedInt' base='unsignedInt' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedShort' type='tns:unsignedShort'/>  <complexType name='unsignedShort' base='unsignedShort' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedByte' type='tns:unsignedByte'/>  <complexType name='unsignedByte' base='unsignedByte' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='positiveInteger' type='tns:positiveInteger'/>  <complexType name='positiveInteger' base='positiveInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timeInstant' type='tns:timeInstant'/>  <complexType name='timeInstant' base='timeInstant' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='time' type='tns:time'/>  <complexType name='time' base='time' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timePeriod' type='tns:timePeriod'/>  <complexType name='timePeriod' base='timePeriod' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='date' type='tns:date'/>  <complexType name='date' base='date' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='month' type='tns:month'/>  <complexType name='month' base='month' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='year' type='tns:year'/>  <complexType name='year' base='year' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='century' type='tns:century'/>  <complexType name='century' base='century' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDate' type='tns:recurringDate'/>  <complexType name='recurringDate' base='recurringDate' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDay' type='tns:recurringDay'/>  <complexType name='recurringDay' base='recurringDay' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ur-type'/>  <complexType name='ur-type'/></schema>",
            type,
            namespace);
            // The namespace is checked before url and before the visited set. An import of this
            // namespace therefore never fetches its schemaLocation, and each such import adds
            // another entry. The namespace string is passed both where the file branch passes the
            // namespace and where it passes the url. relocateEncodingSchemas later removes all of
            // these entries and appends one copy.
            list.addElement(xmlSchemaSoapEncoding);

            // Returning here skips the url branch entirely, even when a non-null url was supplied,
            // and the location is never recorded in urls.
            return;
        }
        else if (namespace != null && "http://schemas.xmlsoap.org/wsdl/".equals(namespace))
        {
            //add the XML Schema for WSDL 1.1 to the vector of schemas
            XSDSource wsdlSchema= XSDSource.create(
            namespace,
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><schema xmlns=\"http://www.w3.org/2001/XMLSchema\"xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"targetNamespace=\"http://schemas.xmlsoap.org/wsdl/\"elementFormDefault=\"qualified\"><complexType mixed = \"true\" name = \"tDocumentation\"><sequence><any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/></sequence></complexType><complexType name = \"tDocumented\"><annotation><documentation>This type is extended by  component types to allow them to be documented </documentation></annotation><sequence><element name = \"documentation\" type = \"wsdl:tDocumentation\" minOccurs=\"0\"/></sequence></complexType><complexType name=\"tExtensibleAttributesDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component types to allow attributes from other namespaces to be added.</documentation></annotation><anyAttribute namespace=\"##other\"/></extension></complexContent></complexType><complexType name=\"tExtensibleDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component typesto allow attributes from other namespaces to be added.</documentation></annotation><sequence><any namespace=\"##other\" minOccurs = \"0\" maxOccurs = \"unbounded\"/></sequence></extension></complexContent></complexType><element name=\"definitions\" type=\"wsdl:tDefinitions\"><key name=\"message\"><selector xpath=\"wsdl:message\"/><field xpath=\"@name\"/></key><key name=\"portType\"><selector xpath=\"wsdl:portType\"/><field xpath=\"@name\"/></key><key name=\"binding\"><selector xpath=\"wsdl:binding\"/><field xpath=\"@name\"/></key><key name=\"service\"><selector xpath=\"wsdl:service\"/><field xpath=\"@name\"/></key><key name=\"import\"><selector xpath=\"wsdl:import\"/><field xpath=\"@namespace\"/></key><key name=\"port\"><selector xpath=\"wsdl:service/wsdl:port\"/><field xpath=\"@name\"/></key></element><group name = \"anyTopLevelOptionalElement\"><annotation><documentation>Any top level optional element allowed to appear more then once- any child of definitions element except wsdl:types. Any extensibility element is allowed in any place </documentation></annotation><choice><element name = \"import\"   type = \"wsdl:tImport\"/><element name = \"types\"    type = \"wsdl:tTypes\"/><element name = \"message\"  type = \"wsdl:tMessage\"><unique name=\"part\"><selector xpath=\"wsdl:part\"/><field xpath=\"@name\"/></unique></element><element name = \"portType\" type = \"wsdl:tPortType\" /><element name = \"binding\"  type = \"wsdl:tBinding\"/><element name = \"service\"  type = \"wsdl:tService\"/></choice></group><complexType name = \"tDefinitions\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><group ref = \"wsdl:anyTopLevelOptionalElement\"  minOccurs=\"0\"   maxOccurs = \"unbounded\"/></sequence><attribute name=\"targetNamespace\" type=\"anyURI\" use=\"optional\"/><attribute name=\"name\"            type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tImport\"><complexContent><extension base = \"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"namespace\" type=\"anyURI\" use=\"required\"/><attribute name=\"location\" type=\"anyURI\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tTypes\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"/></complexContent></complexType><complexType name=\"tMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"part\" type = \"wsdl:tPart\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPart\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"element\" type=\"QName\" use=\"optional\"/><attribute name=\"type\" type=\"QName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tPortType\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><sequence><element name = \"operation\" type = \"wsdl:tOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><choice><group ref=\"wsdl:request-response-one-way-operation\"/><group ref=\"wsdl:solicit-response-notification-operation\"/></choice><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"parameterOrder\" type=\"NMTOKENS\" use=\"optional\"/></extension></complexContent></complexType><group name = \"optional-response-fault\"><choice><sequence/><sequence><element name = \"output\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"request-response-one-way-operation\"><sequence><element name = \"input\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-response-fault\"/></sequence></group><group name = \"optional-solicit-fault\"><choice><sequence/><sequence><element name = \"input\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"solicit-response-notification-operation\"><sequence><element name = \"output\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-solicit-fault\"/></sequence></group><complexType name=\"tParam\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tFault\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\"  use=\"required\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBinding\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"operation\" type=\"wsdl:tBindingOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"type\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationFault\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBindingOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"input\"  type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"output\" type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"fault\"  type=\"wsdl:tBindingOperationFault\"   minOccurs=\"0\" maxOccurs = \"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tService\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"port\" type = \"wsdl:tPort\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPort\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"binding\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><attribute name=\"arrayType\" type=\"string\"/><attribute name=\"required\" type = \"boolean\"/><complexType name=\"tExtensibilityElement\" abstract = \"true\"><sequence/><attribute ref=\"wsdl:required\" use=\"optional\"/></complexType></schema>",
            type,
            namespace);
            // Same handling as the SOAP encoding case: every import of this namespace appends an
            // inline entry without fetching anything, and relocation later replaces them all with
            // a single copy at the end.
            list.addElement(wsdlSchema);

            // No recursion follows for the inline schema, so nothing it might reference is ever
            // loaded.
            return;
        }
        else if (url != null) {
            // A location already seen returns without adding a second entry, so a schema reached
            // from two places appears once, at its first visit. Example: the root includes B and
            // C, and C also includes B; the list is root, B, C.
            if(!urls.contains(url)) {
                // Marked before loading, so a schema that includes itself is stopped when it is
                // reached again. If loading then throws, the exception ends the whole build and
                // the set is discarded with it.
                urls.add(url);
                // Both are null until assigned. finally uses is to tell whether a stream was
                // opened. Any failure before doc is assigned leaves the method by exception, so
                // doc is non-null after the try block.
                InputStream is = null;
                Document doc = null;
                // Receives the serialized markup of the parsed document. It is allocated for every
                // location but filled only when the root turns out to be a schema.
                StringBuffer sb = new StringBuffer();
                try {
                    is = Document.getHostServices().getInputStream(url);
                    // Parsed with url recorded alongside the stream. completeLoad is called inside
                    // the try so the whole document is read before finally closes the stream.
                    doc = new Document(is, url, null, true, true);
                    doc.completeLoad();
                }
                catch(FileNotFoundException e) {
                    // Only a missing file becomes the localized FILE_NOT_FOUND error carrying the
                    // url; other IOExceptions leave unchanged. In both cases the finally block
                    // runs first and closes the stream if one was opened.
                    throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.FILE_NOT_FOUND, "", url);
                }
                finally {
                    if (is != null) {
                        // This runs whether parsing succeeded or threw. An IOException from close
                        // itself propagates out of build.
                        is.close(); // reclaim resources
                    }
                }

                // The document's root element, cast to ElementNode so its namespace, local name
                // and children can be read.
                ElementNode eNode = (ElementNode)doc.getFirstElement();
                // A document with no root element is reported as UNABLE_TO_PARSE, with the url as
                // the only substitution value.
                if (eNode == null) {
                    Object[] subs = {url};
                    throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.UNABLE_TO_PARSE, "", subs);
                }
                // Matching uses the namespace URI and local name only, so the prefix used in the
                // file makes no difference.
                QName name = QName.create(eNode.getNamespaceUri(), eNode.getLocalName());
                // A parsed document whose root is not a schema element, such as a WSDL definitions
                // document, goes to the else branch and is rejected.
                if (isSchema(name)) {

                    // Writes the parsed document back out as text into sb. That generated text,
                    // not the raw bytes read from the stream, becomes the entry's source.
                    doc.appendGeneratedMarkup(sb);

                    // Add the schema at the end of the list
                    list.addElement(XSDSource.create(namespace, sb.toString(), type, url));

                    // Handle embedded includes/imports
                    Node node = eNode.getFirstChild();
                    // Walks the root's direct children only. Includes or imports nested deeper in
                    // this document are not examined; deeper schemas are reached through the
                    // recursive calls on the documents these children name.
                    while (node != null) {
                        // Text, comment and other non-element children fail this check and are
                        // skipped, and the loop advances to the next sibling.
                        if (node.getNodeType() == 2) { // element children only
                            // eNode and name are reused for the child, so from here on they no
                            // longer refer to the root. The root is not needed again because its
                            // entry was already added.
                            eNode = (ElementNode)node;
                            name = QName.create(eNode.getNamespaceUri(), eNode.getLocalName());
                            // Checked before include and import. A redefine aborts the whole build
                            // even when earlier siblings were already loaded and appended, because
                            // the exception propagates out of build and the partly filled list is
                            // discarded.
                            if (isRedefine(name)) {
                                throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.FUTURE_SUPPORT_REDEFINE, "", url);
                            }
                            else if (isInclude(name)) {
                                namespace = null;

                                // Includes pass a null namespace and type 2. schemaLocation is
                                // combined with the current document's url by URIParser.abs2
                                // before the recursive load. Reassigning the namespace parameter
                                // does not change the entry already added for this document; it
                                // only sets the value handed to the call.
                                buildRecursively(namespace, URIParser.abs2(url, eNode.getAttributeValue(null, SCHEMALOCATION)), 2, list, urls);
                            }
                            else if (isImport(name)) {
                                namespace = eNode.getAttributeValue(null, NAMESPACE);
                                // The import's location is combined with the current url the same
                                // way as for an include. If this yields null, the code tries the
                                // imported namespace itself as an address below.
                                String myUrl = URIParser.abs2(url, eNode.getAttributeValue(null, SCHEMALOCATION));
                                // This fallback runs only when no location came out of the
                                // schemaLocation attribute. An import that has a location never
                                // probes its namespace.
                                if (myUrl == null) {
                                    try {
                                        // The stream is opened only to test whether the namespace
                                        // can be read as an address. It is closed at once, and the
                                        // recursive call opens it again if the probe succeeded.
                                        InputStream probe = Document.getHostServices().getInputStream(namespace);
                                        // Assigned only after getInputStream returns without
                                        // throwing. An IOException skips this line and leaves
                                        // myUrl null; any other exception type from the probe
                                        // propagates.
                                        myUrl = namespace; // a fully qualified URL
                                        if (probe != null) {
                                            probe.close();
                                        }
                                    }
                                    catch (IOException ioe) {
                                        // myUrl stays the same...
                                    }
                                }
                                // Imports pass their declared namespace and type 3. With a null
                                // myUrl, the call adds an entry only when the namespace is one of
                                // the two built-in ones. Otherwise it returns with nothing added,
                                // so an import with neither a location nor a readable namespace
                                // contributes no entry.
                                buildRecursively(namespace, myUrl, 3, list, urls);
                            }
                        }
                        // Advances after every child, matched or not. Recursive calls run to
                        // completion before the next sibling is looked at, which gives the
                        // depth-first order of the list.
                        node = node.getNextSibling();
                    }

                }
                else {
                    // The root was parsed but is not a schema element in any of the four
                    // namespaces. The exception carries the url as its substitution value and ends
                    // the whole build.
                    throw new LocalizedException(XSDExceptionBundle.class, XSDExceptionBundle.NOT_A_VALID_SCHEMA, "", new Object[] { url });
                }
            }
        }
    }

    /**
     * Four-way match like isSchema. An import element in any other namespace, for example a WSDL
     * import, returns false and is ignored by the child loop.
     */
    private final static boolean isImport(QName name)
    {
        if (IMPORT_2001.equals(name) || IMPORT_10_2000.equals(name) || IMPORT_08_2000.equals(name) || IMPORT.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Four-way match on include. Any match sends the child loop into a recursive load with a null
     * namespace and type 2.
     */
    private final static boolean isInclude(QName name)
    {
        if (INCLUDE_2001.equals(name) || INCLUDE_10_2000.equals(name) || INCLUDE_08_2000.equals(name) || INCLUDE.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Two-way match on redefine. A true result makes the child loop throw FUTURE_SUPPORT_REDEFINE
     * for the current url.
     */
    private final static boolean isRedefine(QName name)
    {
        if (SCHEMA_CR_REDEFINE.equals(name) || SCHEMA_10_REDEFINE.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Four-way match on the root element name. A false result makes buildRecursively reject the
     * document as NOT_A_VALID_SCHEMA.
     */
    private final static boolean isSchema(QName name)
    {
        if (SCHEMA_2001.equals(name) || SCHEMA_10_2000.equals(name) || SCHEMA_08_2000.equals(name) || SCHEMA.equals(name)) {
            return true;
        }
        return false;
    }


    /**
     * Command-line driver. It builds the list for the single location given and prints each
     * entry's toString. If build throws, it prints the exception and its stack trace instead.
     */
    public static void main(String[] args) {
        // Any argument count other than one prints a usage line and returns without loading
        // anything.
        if (args.length != 1) {
            System.out.println("Usage: javac com.wm.lang.schema.xsd.XSDSourceBuilder <filename>");
            return;
        }
        IData[] xsdArray;
        try {
            xsdArray = XSDSourceBuilder.build(args[0]);
        }
        catch (Exception ex) {
            System.out.println(ex);
            ex.printStackTrace();
            return;
        }
        // Entries are printed in final list order: the visited schemas depth-first, then any SOAP
        // encoding copy, then any WSDL copy.
        for (int i = 0; i < xsdArray.length; i++) {
            System.out.println(xsdArray[i]);
        }
    }

    /**
     * Removes empty sources and any SOAP encoding or WSDL schemas from
     * the vector; for each kind found, a built-in copy of that schema
     * is appended to the end of the vector.
     */
    private final static void relocateEncodingSchemas(Vector list) {
        // Flags that record which built-in copies to append after the scan. Each flag is set
        // however many matching entries were removed, so three SOAP encoding imports still produce
        // one copy.
        boolean wsdFound= false;
        boolean soapFound= false;
        // Scans from the end so that removeElementAt(i) shifts only entries already visited.
        // Example: [A, soap, B, soap] removes index 3, then index 1, leaving [A, B] with soapFound
        // true. A single copy is then appended, giving [A, B, soap].
        for (int i=list.size()-1; i>=0; i--) {
            // Every element is cast to XSDSource; buildRecursively adds nothing else to the list.
            XSDSource xsdS= (XSDSource)list.elementAt(i);
            // Namespace and url are read once per entry and reused by each of the conditions
            // below.
            String namespace= xsdS.getNamespace();
            String url= xsdS.getURL();
            // removal condition
            if(namespace == null && url == null && xsdS.getSource() == null) {
                // the schema is empty. Remove it.
                list.removeElementAt(i);
            }
            else if ("http://schemas.xmlsoap.org/soap/encoding/".equals(namespace)) {
                // Entries appended by the special-namespace branch of buildRecursively carry this
                // namespace, so every one of them is removed here and only the flag remains.
                list.removeElementAt(i);
                soapFound= true;
            }
            else if ("http://schemas.xmlsoap.org/wsdl/".equals(namespace)) {
                // Same removal for the WSDL namespace. An entry matching both this and the
                // empty-entry test is removed only once, because the conditions form a single
                // else-if chain.
                list.removeElementAt(i);
                wsdFound= true;
            }
            else if (url != null) {
                // Matches a SOAP encoding schema found by location rather than by namespace, such
                // as an included file whose url ends in /soap-encoding.xsd. The pattern is tried
                // only on entries that have a url and neither special namespace. A new matcher is
                // built for each such entry.
                StringMatcher sm= new StringMatcher ("*/soap-encoding.xsd", true);
                if (sm.match (url)) {
                    // The fetched file is replaced by the built-in copy just like the
                    // namespace-tagged entries, so at most one SOAP encoding schema remains.
                    list.removeElementAt(i);
                    soapFound= true;
                }
            }
        }
        // The SOAP copy is appended before the WSDL copy, so when both kinds are found they end
        // the list in that order, after all visited schemas.
        if (soapFound) {
            // This three-argument form passes the namespace string where the four-argument form
            // passes the url, and uses type 1. The namespace itself is set on the next line.
            XSDSource xsdEncoding= XSDSource.create(
            "<?xml version='1.0'?><!-- XML Schema for SOAP v 1.1 Encoding --><schema xmlns='http://www.w3.org/1999/XMLSchema'        xmlns:tns='http://schemas.xmlsoap.org/soap/encoding/'        targetNamespace='http://schemas.xmlsoap.org/soap/encoding/'> <attribute name='root' use='default' value='0'>    <simpleType base='boolean'>      <pattern value='0|1'/>    </simpleType> </attribute>  <attributeGroup name='commonAttributes'>    <attribute name='id' type='ID'/>    <attribute name='href' type='uriReference'/>    <anyAttribute namespace='##other'/>  </attributeGroup>  <simpleType name='arrayCoordinate' base='string'/>  <attribute name='arrayType' type='string'/>  <attribute name='offset' type='tns:arrayCoordinate'/>  <attributeGroup name='arrayAttributes'>    <attribute ref='tns:arrayType' use='required'/>    <attribute ref='tns:offset'/>  </attributeGroup>  <attribute name='position' type='tns:arrayCoordinate'/>  <attributeGroup name='arrayMemberAttributes'>    <attribute ref='tns:position'/>  </attributeGroup>  <element name='Array' type='tns:Array'/>  <group name='Array'>    <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Array' content='elementOnly'>    <group ref='tns:Array' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='tns:arrayAttributes'/>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>   <element name='Struct' type='tns:Struct'/>  <group name='Struct'>      <any minOccurs='0' maxOccurs='*'/>  </group>  <complexType name='Struct'>    <group ref='tns:Struct' minOccurs='0' maxOccurs='1'/>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <simpleType name='base64' base='binary'>    <encoding value='base64'/>  </simpleType>  <element name='string' type='tns:string'/>  <complexType name='string' base='string' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='boolean' type='tns:boolean'/>  <complexType name='boolean' base='boolean' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='float' type='tns:float'/>  <complexType name='float' base='float' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='double' type='tns:double'/>  <complexType name='double' base='double' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='decimal' type='tns:decimal'/>  <complexType name='decimal' base='decimal' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timeDuration' type='tns:timeDuration'/>  <complexType name='timeDuration' base='timeDuration' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDuration' type='tns:recurringDuration'/>  <complexType name='recurringDuration' base='recurringDuration' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='binary' type='tns:binary'/>  <complexType name='binary' base='binary' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='uriReference' type='tns:uriReference'/>  <complexType name='uriReference' base='uriReference' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ID' type='tns:ID'/>  <complexType name='ID' base='ID' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='IDREF' type='tns:IDREF'/>  <complexType name='IDREF' base='IDREF' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ENTITY' type='tns:ENTITY'/>  <complexType name='ENTITY' base='ENTITY' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NOTATION' type='tns:NOTATION'/>  <complexType name='NOTATION' base='NOTATION' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='QName' type='tns:QName'/>  <complexType name='QName' base='QName' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='language' type='tns:language'/>  <complexType name='language' base='language' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='IDREFS' type='tns:IDREFS'/>  <complexType name='IDREFS' base='IDREFS' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ENTITIES' type='tns:ENTITIES'/>  <complexType name='ENTITIES' base='ENTITIES' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NMTOKEN' type='tns:NMTOKEN'/>  <complexType name='NMTOKEN' base='NMTOKEN' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NMTOKENS' type='tns:NMTOKENS'/>  <complexType name='NMTOKENS' base='NMTOKENS' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='Name' type='tns:Name'/>  <complexType name='Name' base='Name' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='NCName' type='tns:NCName'/>  <complexType name='NCName' base='NCName' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='integer' type='tns:integer'/>  <complexType name='integer' base='integer' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='nonPositiveInteger' type='tns:nonPositiveInteger'/>  <complexType name='nonPositiveInteger' base='nonPositiveInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='negativeInteger' type='tns:negativeInteger'/>  <complexType name='negativeInteger' base='negativeInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='long' type='tns:long'/>  <complexType name='long' base='long' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='int' type='tns:int'/>  <complexType name='int' base='int' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='short' type='tns:short'/>  <complexType name='short' base='short' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='byte' type='tns:byte'/>  <complexType name='byte' base='byte' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='nonNegativeInteger' type='tns:nonNegativeInteger'/>  <complexType name='nonNegativeInteger' base='nonNegativeInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedLong' type='tns:unsignedLong'/>  <complexType name='unsignedLong' base='unsignedLong' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedInt' type='tns:unsignedInt'/>  <complexType name='unsignedInt' base='unsignedInt' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedShort' type='tns:unsignedShort'/>  <complexType name='unsignedShort' base='unsignedShort' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='unsignedByte' type='tns:unsignedByte'/>  <complexType name='unsignedByte' base='unsignedByte' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='positiveInteger' type='tns:positiveInteger'/>  <complexType name='positiveInteger' base='positiveInteger' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timeInstant' type='tns:timeInstant'/>  <complexType name='timeInstant' base='timeInstant' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='time' type='tns:time'/>  <complexType name='time' base='time' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='timePeriod' type='tns:timePeriod'/>  <complexType name='timePeriod' base='timePeriod' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='date' type='tns:date'/>  <complexType name='date' base='date' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='month' type='tns:month'/>  <complexType name='month' base='month' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='year' type='tns:year'/>  <complexType name='year' base='year' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='century' type='tns:century'/>  <complexType name='century' base='century' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDate' type='tns:recurringDate'/>  <complexType name='recurringDate' base='recurringDate' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='recurringDay' type='tns:recurringDay'/>  <complexType name='recurringDay' base='recurringDay' content='textOnly'>    <attributeGroup ref='tns:commonAttributes'/>  </complexType>  <element name='ur-type'/>  <complexType name='ur-type'/></schema>",
            1,
            "http://schemas.xmlsoap.org/soap/encoding/");
            xsdEncoding.setNamespace ("http://schemas.xmlsoap.org/soap/encoding/");
            // Appended after the scan, so this copy is never examined or removed by the loop
            // above.
            list.addElement (xsdEncoding);
        }

        // Handled independently of soapFound, so either copy, both or neither may be appended.
        if (wsdFound) {
            // Built the same way as the SOAP copy, with type 1 and the WSDL namespace string in
            // the url position. The namespace is then set explicitly.
            XSDSource wsdlSchema= XSDSource.create(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><schema xmlns=\"http://www.w3.org/2001/XMLSchema\"xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"targetNamespace=\"http://schemas.xmlsoap.org/wsdl/\"elementFormDefault=\"qualified\"><complexType mixed = \"true\" name = \"tDocumentation\"><sequence><any minOccurs=\"0\" maxOccurs=\"unbounded\" processContents=\"lax\"/></sequence></complexType><complexType name = \"tDocumented\"><annotation><documentation>This type is extended by  component types to allow them to be documented </documentation></annotation><sequence><element name = \"documentation\" type = \"wsdl:tDocumentation\" minOccurs=\"0\"/></sequence></complexType><complexType name=\"tExtensibleAttributesDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component types to allow attributes from other namespaces to be added.</documentation></annotation><anyAttribute namespace=\"##other\"/></extension></complexContent></complexType><complexType name=\"tExtensibleDocumented\" abstract=\"true\"><complexContent><extension base = \"wsdl:tDocumented\"><annotation><documentation>This type is extended by  component typesto allow attributes from other namespaces to be added.</documentation></annotation><sequence><any namespace=\"##other\" minOccurs = \"0\" maxOccurs = \"unbounded\"/></sequence></extension></complexContent></complexType><element name=\"definitions\" type=\"wsdl:tDefinitions\"><key name=\"message\"><selector xpath=\"wsdl:message\"/><field xpath=\"@name\"/></key><key name=\"portType\"><selector xpath=\"wsdl:portType\"/><field xpath=\"@name\"/></key><key name=\"binding\"><selector xpath=\"wsdl:binding\"/><field xpath=\"@name\"/></key><key name=\"service\"><selector xpath=\"wsdl:service\"/><field xpath=\"@name\"/></key><key name=\"import\"><selector xpath=\"wsdl:import\"/><field xpath=\"@namespace\"/></key><key name=\"port\"><selector xpath=\"wsdl:service/wsdl:port\"/><field xpath=\"@name\"/></key></element><group name = \"anyTopLevelOptionalElement\"><annotation><documentation>Any top level optional element allowed to appear more then once- any child of definitions element except wsdl:types. Any extensibility element is allowed in any place </documentation></annotation><choice><element name = \"import\"   type = \"wsdl:tImport\"/><element name = \"types\"    type = \"wsdl:tTypes\"/><element name = \"message\"  type = \"wsdl:tMessage\"><unique name=\"part\"><selector xpath=\"wsdl:part\"/><field xpath=\"@name\"/></unique></element><element name = \"portType\" type = \"wsdl:tPortType\" /><element name = \"binding\"  type = \"wsdl:tBinding\"/><element name = \"service\"  type = \"wsdl:tService\"/></choice></group><complexType name = \"tDefinitions\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><group ref = \"wsdl:anyTopLevelOptionalElement\"  minOccurs=\"0\"   maxOccurs = \"unbounded\"/></sequence><attribute name=\"targetNamespace\" type=\"anyURI\" use=\"optional\"/><attribute name=\"name\"            type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tImport\"><complexContent><extension base = \"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"namespace\" type=\"anyURI\" use=\"required\"/><attribute name=\"location\" type=\"anyURI\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tTypes\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"/></complexContent></complexType><complexType name=\"tMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"part\" type = \"wsdl:tPart\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPart\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"element\" type=\"QName\" use=\"optional\"/><attribute name=\"type\" type=\"QName\" use=\"optional\"/></extension></complexContent></complexType><complexType name=\"tPortType\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><sequence><element name = \"operation\" type = \"wsdl:tOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><choice><group ref=\"wsdl:request-response-one-way-operation\"/><group ref=\"wsdl:solicit-response-notification-operation\"/></choice><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"parameterOrder\" type=\"NMTOKENS\" use=\"optional\"/></extension></complexContent></complexType><group name = \"optional-response-fault\"><choice><sequence/><sequence><element name = \"output\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"request-response-one-way-operation\"><sequence><element name = \"input\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-response-fault\"/></sequence></group><group name = \"optional-solicit-fault\"><choice><sequence/><sequence><element name = \"input\" type = \"wsdl:tParam\"/><element name = \"fault\"  type = \"wsdl:tFault\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence></choice></group><group name=\"solicit-response-notification-operation\"><sequence><element name = \"output\" type = \"wsdl:tParam\"/><group   ref = \"wsdl:optional-solicit-fault\"/></sequence></group><complexType name=\"tParam\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tFault\"><complexContent><extension base=\"wsdl:tExtensibleAttributesDocumented\"><attribute name=\"name\" type=\"NCName\"  use=\"required\"/><attribute name=\"message\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBinding\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"operation\" type=\"wsdl:tBindingOperation\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"type\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationMessage\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"optional\"/></extension></complexContent></complexType><complexType name = \"tBindingOperationFault\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tBindingOperation\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name=\"input\"  type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"output\" type=\"wsdl:tBindingOperationMessage\" minOccurs=\"0\"/><element name=\"fault\"  type=\"wsdl:tBindingOperationFault\"   minOccurs=\"0\" maxOccurs = \"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tService\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><sequence><element name = \"port\" type = \"wsdl:tPort\" minOccurs=\"0\" maxOccurs=\"unbounded\"/></sequence><attribute name=\"name\" type=\"NCName\" use=\"required\"/></extension></complexContent></complexType><complexType name=\"tPort\"><complexContent><extension base=\"wsdl:tExtensibleDocumented\"><attribute name=\"name\" type=\"NCName\" use=\"required\"/><attribute name=\"binding\" type=\"QName\" use=\"required\"/></extension></complexContent></complexType><attribute name=\"arrayType\" type=\"string\"/><attribute name=\"required\" type = \"boolean\"/><complexType name=\"tExtensibilityElement\" abstract = \"true\"><sequence/><attribute ref=\"wsdl:required\" use=\"optional\"/></complexType></schema>",
            1,
            "http://schemas.xmlsoap.org/wsdl/");
            wsdlSchema.setNamespace ("http://schemas.xmlsoap.org/wsdl/");
            // The last element of the list whenever any WSDL-namespace entry was removed during
            // the scan.
            list.addElement (wsdlSchema);
        }
    }
}
