package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.TNSException;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * An attribute is an item (slot) the type of which is specified in an
 * IS WmAttribute object. The following is expression of the content model of
 * xsd:attribute.
 *
 * <xsd:attribute
 *   default=string
 *   fixed=string
 *   form=(qualified | unqualified)
 *   id=ID
 *   name=NCName
 *   ref=QName
 *   type=QName
 *   use=(optional | prohibited | required) : optional>
 *   Content: (annotation?, simpleType?)
 * </xsd:attribute>
 *
 */

public class AttributeDeclExp extends Expression {

	final private static boolean debug = false;

    public AttributeDeclExp() {
        setBaseIdentifier("attribute");
    }

    protected String composeRelativeIdentifier(ElementNode xsdElement) {
        return composeRelativeIdentifierUsingName(xsdElement);
    }

    /**
     * The value comes from the VALUE attribute. It counts as a default only when use is exactly
     * "default"; any other use, or none, gives null.
     */
    protected String getDefault(ElementNode xsdElement) {
        String use = xsdElement.getAttributeValue(null, USE);
        String val = xsdElement.getAttributeValue(null, VALUE);
        String deftVal = null;

        if ( use != null && use.equals("default") )
            deftVal = val;
        return deftVal;
    }

    /**
     * Like getDefault, but the VALUE attribute is returned only when use is exactly "fixed".
     */
    protected String getFixed(ElementNode xsdElement) {
        String use = xsdElement.getAttributeValue(null, USE);
        String val = xsdElement.getAttributeValue(null, VALUE);
        String fixedVal = null;

        if ( use != null && use.equals("fixed") )
            fixedVal = val;
        return fixedVal;
    }

    public void prepare(ElementNode xsdElement, XSDWorkspace ws, Space iSpace, String schemaFamilyName)
    throws WMDocumentException {
        /*
         * Attributes are only handled during prepare when they are part of
         * an attribute group definition; otherwise they wait for translate.
         */
        if ( ws.isCreatingAttributeGroup() )
            translate(xsdElement, ws, iSpace, schemaFamilyName);
    }

    /**
     * Records the name under the current target namespace so that AttributeRefExp can later report
     * references to undeclared attributes. This must run before any reference is translated.
     */
    public void symbolize(ElementNode xsdElement, XSDWorkspace ws, String schemaFamilyName)
    throws WMDocumentException {
        QName qName = QName.create(
            ws.getCurrentTargetNamespace(),
            xsdElement.getAttributeValue(null, NAME)
        );

        ws.attributeNames.add(qName);
    }


    public void translate(ElementNode xsdElement, XSDWorkspace ws, Space iSpace, String schemaFamilyName)
    throws WMDocumentException {
        spitOut(xsdElement, ws);
        // A separate space keeps a nested simpleType found by super.translate apart from the
        // caller's space. Only its type is read back below.
        Space localsiSpace = new Space();
        super.translate(xsdElement, ws, localsiSpace, schemaFamilyName);

        String form = xsdElement.getAttributeValue(null, FORM);
        String name = xsdElement.getAttributeValue(null, NAME);
        String type = xsdElement.getAttributeValue(null, TYPE);
        String use = xsdElement.getAttributeValue(null, USE);
        String fixed = getFixed(xsdElement);
        String defVal = getDefault(xsdElement);
        
        WmAttribute att = null;
        if ( use != null && use.equals("prohibited") ) {
        	// A prohibited attribute is recorded by its unqualified name only. No WmAttribute is
        	// built and no duplicate check is made.
        	iSpace.prohibited.addElement(QName.create(null, name));
        } 
        else {	 
            if ( fixed != null && defVal != null ) {
                // The error is recorded, but translation carries on and the attribute is still
                // built with both values.
                ws.addError(schemaFamilyName, getSource(xsdElement),
                        "XSDC-016",
        				new LocalizedMessage(
                                XSDCompilerMessageBundle.class,
        					XSDCompilerMessageBundle.MESSAGE_DEFAULT_FIXED_CANNOT_COEXIST, //have default and fixed value
    					""
    			));
            }
            ContentType dt = null;
            boolean isURType = false;
            // The type is resolved in this order: a named type, then a nested simpleType, else the
            // ur-type, which is flagged on the attribute below.
            if ( type != null ) {
                QName typeQname = computeQName(type, xsdElement, ws, schemaFamilyName);
        
                /*
                 * if there is a "type" for this local attribute, we expect there
                 * to be a corresponding def in the repository. Otherwise, there
                 * should have been a "simpletype" def for this attribute which has
                 * already been processed and with the simpleTypeExp content hanlder
                 * for the whole doc.
                 */
                check(typeQname, 1, xsdElement, ws, schemaFamilyName);
                
                // assemble a DatatypeKey with appropriate namespace value for key
                // since we don't know the namespace of the type we're creating with
                // use the namespace of the element being processed
                    Name ns = typeQname.getNamespaceName();
                    // Types in WEBM_DEFAULT_NAMESPACE are referenced with a null namespace. The
                    // test compares object references, not string values.
                    if (ns == XSDCompiler.WEBM_DEFAULT_NAMESPACE) {
                        typeQname = QName.create(null, typeQname.getLocalName());
                    }
                    // The reference is keyed by the namespace of the schema element node, because
                    // the type's own namespace is not known here.
                    Name nsuri = xsdElement.getNamespaceUri();		
                    dt = DatatypeFactory.createReference(nsuri, typeQname);
            } 
            else if ( localsiSpace.getType() != null ) {
                dt = localsiSpace.getType();
            } 
            else {
                dt = createURTypeDefinition(xsdElement);
                isURType = true;
            }
        
            // Required is true only for use="required". Absent or any other use leaves the
            // attribute optional.
            att = new WmAttribute(
                name,
                ( use != null && use.equals("required") ),
                defVal,
                fixed,
                dt
            );
        
            // This marks that use was given explicitly, so an explicit use is told apart from the
            // implied optional.
            if ( use != null )
                att.setUsageSpecified();
            if ( isURType ) 
            	att.setURTypeFlag();
        	
        	
        	
            /*
             * Pay particular attention to this flag. An attribute can be declared, or
             * an attribute can be a <xsd:attribute ref="foo" ...>. The logic of merging 
             * a complexType is the former. 
             */
            if ( ws.isCreatingAttributeGroup() || ws.isCreatingComplexType() ) {
                // && binds tighter than ||. With no form, attributeFormDefault decides;
                // form="qualified" always qualifies; form="unqualified" leaves the namespace
                // unset.
                if ( form == null && ws.getCurrentAttributeFormDefaultQualified() || form != null && form.equals("qualified") )
                    att.setNamespaceURI(ws.getCurrentTargetNamespace());
        
                iSpace.attributes.addElement(att);
            } 
            else {
                // This branch handles a top-level declaration. put returns a previous attribute of
                // the same name, which is a duplicate within this schema.
                WmAttribute att0 = null;
                try {
                    att0 = ws.cSchema.put(att);
                }
                catch (TNSException tns) {
                    // A declaration clashing with another schema only warns. The warning is
                    // suppressed when there is no target namespace or it is the SOAP encoding
                    // namespace. att0 stays null, so no duplicate error follows.
                    String targetNamespace = ws.cSchema.getTargetNamespace();
                    if ( targetNamespace != null &&
                         ! targetNamespace.equals("http://schemas.xmlsoap.org/soap/encoding/") )
                        ws.addWarning(schemaFamilyName, getSource(xsdElement),
                                "XSDC-080",
                                new LocalizedMessage(
                                        XSDCompilerMessageBundle.class,
                                    XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DECL_IN_ANOTHER_SCHEMA, 
                                    "",
                                    tns.getSchemaName()
                        ));
                }
            	
                if ( att0 != null ) {
                    ws.addError(schemaFamilyName, getSource(xsdElement),
                            "XSDC-001",
                        new LocalizedMessage(
                                XSDCompilerMessageBundle.class,
                            XSDCompilerMessageBundle.MESSAGE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA, "")); // duplicate attribute declaration
                }
        	} 
        }
    }
}
