package com.wm.lang.schema;

import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import java.util.Enumeration;

/**
 * Complex types represent the non-intrinsic data types that
 * the Schema Definition language can generate. Specifically,
 * Complex types model _elements_ which contain
 * a number of attributes and child elements.
 */
public interface ComplexType extends TypeDef
{
  /**
   * Adds an attribute member to this complexType.
   */
  public void   addAttribute(WmAttribute attribute);

  /**
   * Adds an element member to this complexType.
   */
  public void   addElement(WmElement element);

   /**
    * Add a new tag member to this complexType definition.
    * <P>
    * This method can be used by DTD-based implementations to
    * process the definitions of a tag.
    * 
    * @param tag         the tag to add.
    */
  public void   addTag(WmTag tag);

  /**
   * Retrieve all the attributes currently registered with this
   * <CODE>ComplexType</CODE> instance. 
   *
   * @return Enumeration    list of {@link WmAttribute} instances. 
   */
  public Enumeration attributes();

  /**
   * Counterpart of attributes() for the element members.
   */
  public Enumeration elements();
  
  /**
   * Retrieve the attribute with the given name.
   *
   * @param name        the attribute name.
   * @return the attribute or null if there isn't one.
   */
   public WmAttribute getAttribute(QName name);

  /**
   * Counterpart of getAttribute for element members.
   */
  public  WmElement getElement(QName name);

   /**
    * Return the content model to this type def.
    *
    * @return the content model type def.
    */
   public  Model    getContentModel();

   /**
    * Return the content model type def.
    * 
    * @return int.
    */
   public  int      getContentModelType();

   /**
    * Determine if this complexType definition contains a 
    * <code>simpleContent</code> definition.
    *
    * @return SimpleType   the simpleType definition. Return null
    *                      if none is applicable.
    */
   public  SimpleType getSimpleType();

  //==================================
  // process the attribute list
  //==================================
  public  void      rearrageAttributes();

  /**
   * Remove all children of this complextypedefinition.
   */
  public void removeAllElements();

  /**
   * Remove an attribute with the given QName from this complexType definition.
   * <P>
   * All attributes with the given name are removed.
   *
   * @param name    the QName of the attribute to remove.
   *
   * @return        a pointer to the attribute that was removed. If more 
   *                than one attribute with the given name was removed, then 
   *                null will be returned.
   */
  public WmAttribute removeAttribute(QName name);

  /**
   * Counterpart of removeAttribute for element members.
   */
  public WmElement removeElement(QName name);

  /**
   * Set the model type of this complexType.
   *
   * @param model       the model to add to this complex type.
   */
  public  void setModel(Model model);

  /**
    * By passing an combinedSimpleType instance, we
    * set the the combined simpleType that is the result
    * of combining several simple types by union
    * or list.
    *
    * @param simpleType
    */
  public void   setSimpleType(SimpleType simpleType);

          /**
           * Validate the given ElementNode for this ComplexType instance.
           *
           * @param element     the ElementNode to validate.
           * @param wks         where errors are stored.
           * @param path        the parent path to the object to be validated.
           */
  public void validate(ElementNode element, NodeWorkspace wks, String path);
}
