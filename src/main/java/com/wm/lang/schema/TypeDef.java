package com.wm.lang.schema;

import com.wm.lang.schema.util.HashSet;
import com.wm.util.QName;
import com.wm.util.sort.Sortable;

/**
 * A named type definition of a schema: a complex type or a simple type.
 *
 * @see ComplexType
 * @see SimpleType
 */
public interface TypeDef extends ContentType, Sortable
{
  /**
   * @return a complete copy of this type definition.
   */
  public Object deepClone();

  /**
   * @return the schema holding this type, or null.
   */
  public Schema getOwner();

  /**
   * @return the qualified name of this type: the owner's target namespace and the name.
   */
  public QName getQName();

  /**
   * @return the names of this type and of all the types it derives from, bases first.
   */
  public HashSet getTypeHeirarchy();

  /**
   * @return whether this type stands for a type defined elsewhere (a reference).
   */
  public boolean isProxy();

  /**
   * @return whether this type is, or derives from, the type of the given name.
   */
  public boolean isValidlyDerivedFrom(QName name);

  public void setAbstract(boolean isAbstract);

  public void setOwner(Schema owner);

  public void setTypeHeirarchy(HashSet typeHeirarchy);

  /**
   * @return whether the type a reference names can be found.
   */
  public boolean targetExists();
}
