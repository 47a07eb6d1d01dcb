package com.wm.broker.coder;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Relates simple types of the schema model to the coders of the broker encoding registry.
 */
class SchemaUtil
{
    private static final URTypes UR_TYPES = new URTypes();
    private static final PrimitiveTypes PRIMITIVE_TYPES = new PrimitiveTypes();

    /**
     * The nearest type in the simple type's hierarchy (the type itself first, then its bases)
     * that has a coder in the registry; the ur-types are skipped. A type without a hierarchy is
     * looked up by its own name, then by the name of the primitive it is made from. Null when none
     * has a coder.
     */
    static QName computeCoderPrimitiveType(SimpleType type, BrokerEncodingRegistry er)
    {
        if (type == null || er == null)
            return null;
        HashSet hierarchy = type.getTypeHeirarchy();
        if (hierarchy != null)
        {
            Object[] names = hierarchy.toArray();
            for (int i = names.length - 1; i >= 0; i--)
            {
                QName name = (QName) names[i];
                if (name != null && !UR_TYPES.contains(name) && er.getTypeCoder(name) != null)
                    return name;
            }
            return null;
        }
        QName name = type.getQName();
        if (name != null && !UR_TYPES.contains(name) && er.getTypeCoder(name) != null)
            return name;
        String source = type.getSourceName();
        if (source == null)
            return null;
        name = PRIMITIVE_TYPES.composeCoderPrimitiveType(Name.create(source));
        return (er.getTypeCoder(name) != null) ? name : null;
    }
}
