package com.wm.soap.coder;

import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;
import com.wm.xsd.util.BuiltInSimpleTypes;
import com.wm.xsd.util.SimpleTypeHelper;

/**
 * Relates simple types of the schema model to the coders of an encoding registry.
 */
class SchemaUtil
{
  private static final URTypes UR_TYPES = new URTypes();

  /**
   * The nearest type in the simple type's hierarchy (the type itself first, then its bases)
   * that has a coder in the registry; the ur-types are skipped. A built-in with no coder of its
   * own is also tried under its 2001 name. A type without a hierarchy is tried under its own
   * name, then under the built-in it is made from. Null when none has a coder.
   */
  static QName computeCoderPrimitiveType(SimpleType type, EncodingRegistry er)
  {
    if (type == null || er == null)
      return null;
    HashSet hierarchy = type.getTypeHeirarchy();
    Object[] names = (hierarchy != null)
                     ? hierarchy.toArray()
                     : new Object[] { SimpleTypeHelper.getBaseTypeQName(type), type.getQName() };
    for (int i = names.length - 1; i >= 0; i--)
    {
      QName name = (QName) names[i];
      if (name == null || UR_TYPES.contains(name))
        continue;
      if (er.getTypeCoder(name) != null)
        return name;
      if (BuiltInSimpleTypes.isBuiltIn(name))
      {
        QName mapped = BuiltInSimpleTypes.map(name);
        if (er.getTypeCoder(mapped) != null)
          return mapped;
      }
    }
    return null;
  }
}
