package com.wm.xsd.component;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.QName;
import com.wm.xsd.graph.XSNode;

/**
 * <code>XSSimpleType</code> represents XML Schema simple type definitions
 * and XML Schema built-in datatypes. Instances of this class are also
 * used to represent the simple type content of XML Schema complex type
 * definitions.
 * 
 * @see XSComplexType
 * @see XSSimpleContent
 * @see XSTypeDefinition
 */
public class XSSimpleType extends XSTypeDefinition {

    private SimpleType _simpleType;
    private boolean    _fromSimpleContent;

    // Package-private.
    // ////////////////////////////////////////////////////////////////

    XSSimpleType(SimpleType type) {
        // The component takes its name from the wrapped type.
        super(type.getQName());
        _simpleType = type;
    }

    /**
     * This form lets the component name differ from the wrapped type's own name.
     */
    XSSimpleType(QName name, SimpleType type) {
        super(name);
        _simpleType = type;
    }

    // Public.
    // //////////////////////////////////////////////////////////////////

    public XSNode[] edges() {
        XSNode[] edges = new XSNode[1];
        String version =  _simpleType.getVersion();
        if(version.equals("dtVersion2")){
            edges[0] = (Datatype)_simpleType;
        }
        else{
            edges[0] = (com.wm.lang.schema.datatype.Datatype)_simpleType;
        }
        return edges;
    }

    public SimpleType getSimpleType() {
        return _simpleType;
    }

    public boolean isFromSimpleContent() {
        return _fromSimpleContent;
    }

    public boolean isReference() {
        return false;
    }

    /**
     * The flag starts out false and only changes through this setter.
     */
    public void setFromSimpleContent(boolean simpleContent) {
        _fromSimpleContent = simpleContent;
    }

}
