/*
 * Handles attribute references written as ref=QName. translate builds a WmAttributeRef carrying
 * the use, default and fixed settings and adds it to the space, or records the name as prohibited.
 * prepare runs the same translation early, but only inside an attribute group definition. After
 * the attribute is added, its name is checked against the attribute names that
 * AttributeDeclExp.symbolize collected, so symbolize must have run over all declarations first.
 */
package com.wm.lang.schema.xsd.lc;

import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmAttributeRef;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

public class AttributeRefExp extends Expression {

    private final static boolean debug = false;

    /**
     * Together with _arrayType, names the wsdl:arrayType attribute that translate reads.
     */
    final static Name _wsdlUri = Name.create("http://schemas.xmlsoap.org/wsdl/");

    final static Name _arrayType = Name.create("arrayType");

    /**
     * The value attribute counts as a default only when use is "default". For example, use="fixed"
     * value="5" gives null here and "5" from getFixed.
     */
    protected String getDefault(ElementNode xsdElement) {
        String use = xsdElement.getAttributeValue(null, USE);
        String val = xsdElement.getAttributeValue(null, VALUE);
        String deftVal = null;

        if ( use != null && use.equals("default") )
            deftVal = val;
        return deftVal;
    }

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
         * If we are not inside of an attributeGroup definition, there is
         * nothing to do during prepare.
         */
        if ( ws.isCreatingAttributeGroup() )
            translate(xsdElement, ws, iSpace, schemaFamilyName);
    }

    public void translate(ElementNode xsdElement, XSDWorkspace ws, Space iSpace, String schemaFamilyName)
    throws WMDocumentException {
        spitOut(xsdElement, ws);
        QName name = computeQName(
            xsdElement.getAttributeValue(null, REF),
            xsdElement,
            ws,
            schemaFamilyName,
            true
        );
        WmAttribute att = new WmAttributeRef(name);
        String use = xsdElement.getAttributeValue(null, USE);
        String fixed = getFixed(xsdElement);
        String defVal = getDefault(xsdElement);
        String wsdlType = xsdElement.getAttributeValue(_wsdlUri, _arrayType);
        // A wsdl:arrayType attribute replaces any default taken from use and value, and flags the
        // attribute to use it.
        if ( wsdlType != null ) {
            defVal = wsdlType;
            att.setUseWsdlArrayType(true);
        }
        att.setDefaultValue(defVal);
        att.setFixedValue(fixed);
        if ( use != null ) {
            if ( use.equals("required") ) {
                att.setRequired(true);
            } 
            else if ( use.equals("prohibited") ) {
                iSpace.prohibited.addElement(name);
                return;
            }
            // Reached for every non-null use other than prohibited, including required, default
            // and fixed.
            att.setUsageSpecified();
        }
        iSpace.attributes.addElement(att);
        // The attribute is already in the space when a missing declaration is reported, so
        // XSDC-004 does not remove it.
        if ( ws.attributeNames.contains(name) == false )
            ws.addError(schemaFamilyName, getSource(xsdElement),
                    "XSDC-004",
                new LocalizedMessage(
                        XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_MISSING_DECLARATION, "")); // missing declaration 
    }
}
