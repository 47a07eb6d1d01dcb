/*
 * Stands in for a complex type that is defined elsewhere and named by _targetName. Queries about
 * attributes, elements, content model, type hierarchy, abstractness and derivation are forwarded
 * to the type that getComplexType resolves and caches in _target. When nothing resolves they
 * return null, false or 20. Every mutator is a no-op, so content can only change in the target
 * itself. Validation first reads any xsi:type on the instance node. If it is absent or equals the
 * referenced name, the target validates the node. Otherwise the named type must exist and derive
 * from the reference before it validates the node, and failures are recorded in the workspace as
 * NV-011, NV-013 or NV-014.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Profiler;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNode;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;

import java.util.Enumeration;

public class WmComplexTypeRef extends WmComplexType
  implements Showable
{
  static final boolean debug = false;
  QName _targetName;
  WmComplexType _target;
  public static final String KEY_TYPE_TARGETNAME = "targetName";

  public WmComplexTypeRef(Schema owner, IData data)
  {
    super(owner, data);
  }

  public WmComplexTypeRef(String ncName, QName targetName) {
    // Internal type 2 marks a reference. The target is resolved lazily on first use, not here.
    super(ncName, 2);
    this._targetName = targetName;
    this._target = null;
  }

  void _validate(ElementNode node, NodeWorkspace workspace, String locationPath)
  {
    // Delegates to the resolved target, or records NV-011 at locationPath with an empty name when
    // the reference cannot be resolved.
    WmComplexType type = getComplexType(getSchemas());
    if (type != null) {
      type.validate(node, workspace, locationPath);
    }
    else
      workspace.addError(locationPath, "", "NV-011", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_LOST_TYPE_DEF, null));
  }

  /**
   * Content belongs to the target type, so the add, remove and set methods here discard their
   * arguments.
   */
  public void addAttribute(WmAttribute attribute)
  {
  }

  public void addElement(WmElement element)
  {
  }

  public void addTag(WmTag tag) {
  }

  public Enumeration attributes() {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.attributes() : null;
  }

  public Profiler createProfile()
  {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.createProfile() : null;
  }

  public Enumeration elements() {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.elements() : null;
  }

  public IData getAsData() {
    IData data = super.getAsData();
    IDataCursor cursor = data.getCursor();
    if (this._targetName != null) {
      cursor.insertAfter("targetName", this._targetName.getAsData());
    }
    cursor.destroy();
    return data;
  }

  public WmAttribute getAttribute(QName name)
  {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.getAttribute(name) : null;
  }

  WmComplexType getComplexType()
  {
    return getComplexType(null);
  }

  WmComplexType getComplexType(Schema[] schemas) {
    // A destroyed cached target is dropped so that a replacement type can be found.
    if ((this._target != null) && (this._target.isDestroyed())) this._target = null;
    if (this._target == null) {
      if (this._targetName.getNamespace() == null) {
        // unqualified reference: look in the owner, then in any schema without a target namespace
        ComplexType found = this._owner != null ? this._owner.getComplexType(this._targetName.getNCName()) : null;
        // The owner is checked first, then only schemas without a target namespace, and the first
        // match wins.
        if ((found == null) && (schemas != null)) {
          for (int i = 0; i < schemas.length; i++) {
            if (null != schemas[i].getTargetNamespace()) continue;
            found = schemas[i].getComplexType(this._targetName.getNCName());
            if (found != null) {
              break;
            }

          }

        }

        // Only a WmComplexType is cached. Any other ComplexType result leaves _target null, and
        // the method returns null.
        if ((found != null) && ((found instanceof WmComplexType)))
          this._target = ((WmComplexType)found);
      }
      else
      {
        NSName[] schemaNames = SchemaRegistry.resolve(this._targetName.getNamespace());
        // A qualified lookup requires an owner, because _owner's namespace is consulted for every
        // schema name returned for the target namespace.
        if (schemaNames != null) {
          for (int j = 0; j < schemaNames.length; j++) {
            NSNode node = this._owner.getNamespace().getNode(schemaNames[j]);
            if ((node == null) || (!node.getNodeTypeObj().equals(NSSchema.TYPE))) continue;
            Schema schema = (Schema)node;
            ComplexType complexType = schema.getComplexType(this._targetName.getNCName());
            // Registered schemas are tried in order, and the first one holding a WmComplexType of
            // that local name wins.
            if ((complexType != null) && ((complexType instanceof WmComplexType))) {
              this._target = ((WmComplexType)complexType);
              break;
            }
          }
        }
      }
    }
    return this._target;
  }

  public Model getContentModel() {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.getContentModel() : null;
  }

  public int getContentModelType() {
    WmComplexType type = getComplexType(getSchemas());
    // Falls back to 20 rather than null when the target cannot be resolved.
    return type != null ? type.getContentModelType() : 20;
  }

  public WmElement getElement(QName name) {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.getElement(name) : null;
  }

  public QName getQName()
  {
    // Unlike the attribute and element references, the name is returned as stored, without
    // qualifying it with the owner's target namespace.
    return getTargetName();
  }

  public SimpleType getSimpleType() {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.getSimpleType() : null;
  }

  QName getTargetName()
  {
    return this._targetName;
  }

  public HashSet getTypeHeirarchy() {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.getTypeHeirarchy() : null;
  }

  public Values getValues() {
    Values values = new Values(new Object[][] { { "targetName", this._targetName != null ? this._targetName.getValues() : null } });
    return super.getValues().copyFrom(values);
  }

  public Values getView()
  {
    // The view also uses the key "targetName", where the attribute and element references use
    // "ref".
    Values values = new Values(new Object[][] { { "targetName", this._targetName != null ? this._targetName.getView() : null } });
    return super.getView().copyFrom(values);
  }

  public boolean isAbstract() {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.isAbstract() : false;
  }

  public boolean isProxy() {
    return true;
  }

  public boolean isValidlyDerivedFrom(QName name) {
    WmComplexType type = getComplexType(getSchemas());
    return type != null ? type.isValidlyDerivedFrom(name) : false;
  }

  public void rearrangeAttributes() {
  }

  public void removeAllElements() {
  }

  public WmAttribute removeAttribute(QName name) {
    return null;
  }

  public WmElement removeElement(QName name) {
    return null;
  }

  public void setAbstract(boolean isAbstract) {
  }

  public void setFromData(IData data) {
    super.setFromData(data);
    IDataCursor cursor = data.getCursor();
    Object target = IDataUtil.get(cursor, "targetName");
    this._targetName = QName.create((IData)target);
    cursor.destroy();
  }

  public void setModel(Model model)
  {
  }

  public void setSimpleType(SimpleType simpleType) {
  }

  public void setValues(Values values) {
    super.setValues(values);
    this._targetName = QName.create(values.getValues("targetName"));
  }

  public boolean targetExists() {
    return getComplexType(getSchemas()) != null;
  }

  public String toString() {
    // Prefixes the superclass text and a ";" before the target name.
    StringBuffer buffer = new StringBuffer(new StringBuffer(String.valueOf(super.toString())).append(';').toString());
    buffer.append(new StringBuffer(" targetName = [").append(this._targetName).append(']').toString());
    return buffer.toString();
  }

  public void validate(ElementNode node, NodeWorkspace workspace, String locationPath) {
    // An instance node without xsi:type is validated directly against the referenced type.
    String xsiType = Util.retrieveXSIType(node);
    if (xsiType == null) {
      _validate(node, workspace, locationPath);
      return;
    }
    QName typeName = null;
    // If the xsi:type value cannot be turned into a QName in the context of the node, NV-013 is
    // recorded with the raw string and validation stops.
    try {
      typeName = QName.computeQName(xsiType, node);
    } catch (Exception e) {
      workspace.addError(locationPath, "", "NV-013", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_UNABLE_TO_RESOLVE, null, xsiType));
      return;
    }

    QName refName = getTargetName();
    // The instance names the referenced type itself, so this is the same as having no xsi:type.
    if (refName.equals(typeName)) {
      _validate(node, workspace, locationPath);
      return;
    }

    // the xsi:type names a different type; it must exist and derive from the referenced type
    TypeDef typeDef = create(typeName);
    // The cast below requires create to return a WmComplexTypeRef. Giving it this owner lets its
    // unqualified lookup search the same schema.
    typeDef.setOwner(getOwner());
    if (!((WmComplexTypeRef)typeDef).targetExists()) {
      boolean missing = false;
      // When the reference is the any type, a missing complex type is retried through
      // DatatypeFactory.createReference. That retry uses the node's namespace, or the xsi:type's
      // namespace when the node has none, so types other than complex types can still be found.
      if (Util.isAnyTypeName(refName)) {
        Name namespaceUri = node.getNamespaceUri();
        if (namespaceUri == null) {
          namespaceUri = typeName.getNamespaceName();
        }
        typeDef = DatatypeFactory.createReference(namespaceUri, typeName);
        typeDef.setOwner(this._owner);
        if (!typeDef.targetExists())
          missing = true;
      }
      else
      {
        missing = true;
      }
      if (missing) {
        String namespace = typeName.getNamespace();
        if (namespace == null) namespace = "";
        // Example: xsi:type {urn:x}Foo gives the label "Foo {urn:x}", and a null namespace gives
        // "Foo {}".
        String label = new StringBuffer(String.valueOf(typeName.getNCName())).append(" {").append(namespace).append("}").toString();
        workspace.addError(locationPath, "", "NV-011", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_LOST_TYPE_DEF2, null, label));
        return;
      }
    }

    // The instance type must derive from the referenced type. Simple types validate the node's
    // text, and complex types validate the node.
    if (typeDef.isValidlyDerivedFrom(refName)) {
      if (typeDef.getType() == ContentType.SIMPLE) {
        // When the workspace ignores content, simple content is not checked. Otherwise the
        // location is rebased so the simple type reports relative to this node.
        if (!workspace.ignoreContent) {
          workspace.baseLocationPath = locationPath;
          workspace.relativeLocationPath = new String();
          SimpleType simpleType = (SimpleType)typeDef;
          // The text nodes collected in workspace.tNodes are composed into one value and checked
          // by the simple type.
          simpleType.validate(Util.compose(workspace.tNodes), workspace);
        }
      }
      else {
        ((ComplexType)typeDef).validate(node, workspace, locationPath);
      }
    } else {
      // Here a null namespace is not replaced, so it appends as the text "null", for example "Foo
      // {null}".
      String actual = new StringBuffer(String.valueOf(typeName.getNCName())).append(" {").append(typeName.getNamespace()).append("}").toString();
      String expected = new StringBuffer(String.valueOf(refName.getNCName())).append(" {").append(refName.getNamespace()).append("}").toString();
      Object[] args = { actual, expected };
      workspace.addError(locationPath, "", "NV-014", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_TYPE_DERIVATION_NOK, null, args));
    }
  }
}
