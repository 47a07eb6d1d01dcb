/*
 * Compiles an XSD complexType node into a ComplexType and registers it. translate marks the
 * workspace as creating a complex type, lets the inherited translate collect child elements,
 * attributes, models and a simple type into a fresh Space, and builds the ComplexType from that
 * Space. It then rearranges the attributes, registers the type through addType and resets the
 * workspace state. prepare runs this only while a model group is being created. Attributes flagged
 * for a WSDL array type add an extra element whose type comes from the item type named in the
 * attribute's default value.
 */
package com.wm.lang.schema.xsd.cr;

import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.DatatypeFactory;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.xsd.BuiltIns;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.State;
import com.wm.lang.schema.xsd.Type;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.soap.coder.ArrayType;
import com.wm.soap.coder.ArrayTypeParser;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;

import java.util.Vector;

public class ComplexTypeExp extends TypeExp {

    static final boolean _debug = false;

    public ComplexTypeExp() {
        setBaseIdentifier("complexType");
    }

    private ComplexType createComplexType(ElementNode nd, XSDWorkspace workspace, Space localSpace, String baseid) throws WMDocumentException {
        // The node's own mixed flag is read first and later combined with localSpace.mixed, which
        // child translation, such as an extension of a mixed base, can set.
        boolean b = retrieveMixed(nd);
        super.translate(nd, workspace, localSpace, baseid);    
        Vector els = localSpace.elements;
        Vector mods = localSpace.models;
        Vector attr = localSpace.attributes;

        ComplexType dt = new WmComplexType();                
        int lim = els.size();
        for (int i=0; i<lim; i++) {
            dt.addElement((WmElement) els.elementAt(i));
        }
        // attributes flagged for a WSDL array type also get a matching element
        lim = attr.size();
        for (int i=0; i<lim; i++) {
            WmAttribute att = (WmAttribute) attr.elementAt(i);
            dt.addAttribute(att);
            if ((att.useWsdlArrayType())) {
                WmElement child = useWsdlArrayType(att, nd, workspace, baseid);
                dt.addElement(child);
            }
        }
        // Only the first collected model becomes the content model; with no models a default one
        // from Model.create(7) is used.
        Model m = mods.size() > 0 ? (Model) mods.elementAt(0) : Model.create(7);
        // Mixed content wraps the chosen model as the single child of the ComplexModel that
        // Model.create(4) returns.
        if (b || localSpace.mixed) {
            ComplexModel cm = (ComplexModel) Model.create(4);
            cm.addModel(m);
            m = cm;
        }
        dt.setModel(m);
        // Whatever type child translation put into the space, such as a simple base reference from
        // an extension, is cast to SimpleType here.
        dt.setSimpleType((SimpleType) localSpace.getType());
        return dt;
    }
    
    void customize(Type def) {
        // Abstraction type 2 is the value that useWsdlArrayType and ExtensionExp check to treat a
        // workspace type as complex.
        def.setAbstractionType(2);
    }

    public void prepare(ElementNode nd, XSDWorkspace workspace, Space localSpace, String baseid) throws WMDocumentException {
        // only translated here while a model group is being created
        if (workspace.isCreatingModelGroup()) {
            translate(nd, workspace, localSpace, baseid);
        }
    }

    public void translate(ElementNode nd, XSDWorkspace workspace, Space localSpace, String baseid) throws WMDocumentException {        
        spitOut(nd, workspace);
        // The state must be set before children are translated, because ExtensionExp.translate
        // picks its complex-content path from isCreatingComplexType.
        workspace.setState(State.CREATING_COMPLEXTYPE);        
        // A fresh Space keeps this type's particles apart from the caller's localSpace; addType
        // receives both.
        Space mySpace = new Space();
        ComplexType dt = createComplexType(nd, workspace, mySpace, baseid);   
        
        // reArrage attributes
        dt.rearrageAttributes();
        addType(dt, nd, workspace, mySpace, localSpace, baseid);        
        // reset our indicator of the current state we're in
        workspace.reset();
    }
    
    // builds an element for the item type declared by an arrayType attribute
    WmElement useWsdlArrayType(WmAttribute att, ElementNode nd, XSDWorkspace workspace, String baseid) throws WMDocumentException {                         
        // the resolved attributes to use in loading an element
        Name nsuri = null;
        QName type = null;
        String name = null;
        Type theType = null;
        ElementNode node = null;
        String _type = null;
        String _abstract = null;
        String _substitutionGroup = null;
        String _form = null;
        String _nillable = null;
        String _default = null;
        String _fixed = null;
        String baseIdentifier = null;
                
        // For a SOAP-encoding value such as xsd:string[], the item type is the xsd:string QName,
        // and that QName drives everything below.
        ArrayType at = ArrayTypeParser.parseDeclaration(null, att.getDefaultValue(), nd);
        QName qn = at.getItemType();        
        // A built-in or any-type item type is referenced by its own QName, and its local name
        // becomes the element name.
        if (BuiltIns.current().containsKey(qn)
            || Expression.ANY_TYPE_NAMES.contains(qn)) {
            type = qn;
            nsuri = qn.getNamespaceName();
            name = qn.getNCName();
            _default = att.getDefaultValue();
        }
        else {
            // If the item type is also missing from the workspace types, every field stays null
            // and the error branch below is reached.
            theType = (Type) workspace.types.get(qn);
            if (theType != null) {
                node = theType.getDefinition(); 
                // compute the base identifier
                baseIdentifier = createIdentifier(node);
                name = node.getAttributeValue(null, NAME);
                _type = node.getAttributeValue(null, TYPE);
                _abstract = node.getAttributeValue(null, ABSTRACT);
                _substitutionGroup = null;
                _form = node.getAttributeValue(null, FORM);
                _nillable = null;
                _default = att.getDefaultValue();
                _fixed = node.getAttributeValue(null, FIXED);
                nsuri = node.getNamespaceUri();
                type = theType.getName();
                Name ns = type.getNamespaceName();
                // This is an identity comparison against the default namespace Name; a match is
                // replaced by an unqualified QName with the same local name.
                if (ns == XSDCompiler.WEBM_DEFAULT_NAMESPACE)
                    type = QName.create(null, type.getLocalName());
            }
        }
        
        // create the wm element
        WmElement el = new WmElement(name);        

        if (_abstract != null && _abstract.equals("true")) {
            el.setAbstract(true);
        }
        
        el.setDefaultValue(_default);
        el.setFixedValue(_fixed);
        
        // nsuri
        if (nsuri != null) {
            el.setNamespaceURI(nsuri.toString());  
        }
        
        ContentType ctype = null;
        if (theType != null) {
            // Types marked 2 by customize get a complex-type reference with no namespace, and
            // other workspace types get a datatype reference.
            if (theType.getAbstractionType() == 2) {
                ctype = new WmComplexTypeRef(null, type);
            }
            else {
                ctype = DatatypeFactory.createReference(nsuri, type);
            }
        }
        else if (type != null && BuiltIns.current().containsKey(type)) {
            ctype = DatatypeFactory.createReference(nsuri, type);
        }
        else if (type != null && Expression.ANY_TYPE_NAMES.contains(type)) {
            ctype = new WmComplexTypeRef(null, type);
        }
        else {
            // can't locate the type parsed from the array itemType attribute
            workspace.addError(baseIdentifier, getSource(node),
                "XSDC-003", new LocalizedMessage(XSDCompilerMessageBundle.class,
                    XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION, ""));
        }           
        el.setType(ctype);
        if (_nillable != null && _nillable.equals("true")) {
            el.setNullable(true);
        }        
        return el;
    }

}
