package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * Declares that an attribute of an element holds the element's ID (see
 * Document.declareIdAttribute). Names are compared by reference.
 */
class IdAttributeDecl
{
    Name elementNSPrefix;
    Name elementLocalName;
    Name attributeNSPrefix;
    Name attributeLocalName;

    IdAttributeDecl(Name elementNSPrefix, Name elementLocalName, Name attributeNSPrefix, Name attributeLocalName)
    {
        this.elementNSPrefix = elementNSPrefix;
        this.elementLocalName = elementLocalName;
        this.attributeNSPrefix = attributeNSPrefix;
        this.attributeLocalName = attributeLocalName;
    }
}
