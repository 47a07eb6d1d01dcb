/*
 * Represents an attribute declaration that points at another declaration by qualified name instead
 * of defining its own content. Most accessors resolve the target through getWmAttribute, which
 * caches the match in _target and clears that cache once the target reports itself destroyed.
 * Default, fixed and CII values set on this reference come first, and the target fills in only
 * when they are null. The setters for name, namespace and type do nothing. The target name travels
 * through getAsData/setFromData and getValues/setValues under the key "targetName".
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class WmAttributeRef extends WmAttribute
  implements ValuesCodable, Showable
{
  static final boolean debug = false;
  QName _targetName;
  WmAttribute _target;
  public static final String KEY_ATTR_TARGETNAME = "targetName";

  public WmAttributeRef()
  {
    // Internal type 2 marks the instance as a reference, the same value the QName constructor
    // passes up. _targetName stays null until setFromData or setValues fills it.
    this._internalType = 2;
  }

  public WmAttributeRef(Schema owner, IData data) {
    super(owner, data);
  }

  public WmAttributeRef(QName targetName)
  {
    // There is no owner yet, so an unqualified name can only be found through the schemas array
    // passed to getWmAttribute.
    super(null, 2);
    this._targetName = targetName;
  }

  public Integer createID()
  {
    WmAttribute attribute = getWmAttribute(getSchemas());
    // Returns null when the target cannot be resolved, so callers must accept a missing ID.
    return attribute != null ? attribute.createID() : null;
  }

  public IData getAsData() {
    IData data = super.getAsData();
    IDataCursor cursor = data.getCursor();
    // A reference without a target name serializes only the superclass fields.
    if (this._targetName != null) {
      cursor.insertAfter("targetName", this._targetName.getAsData());
    }
    cursor.destroy();
    return data;
  }

  public String getCII()
  {
    String cii = super.getCII();
    // No CII of its own, so the result falls back to the resolved target's CII.
    if (cii == null) {
      WmAttribute attribute = getWmAttribute(getSchemas());
      if (attribute != null) {
        cii = attribute.getCII();
      }
    } else if (this._default != null) {
      // a fixed value on the referenced declaration takes precedence over a local default
      WmAttribute attribute = getWmAttribute(getSchemas());
      if ((attribute != null) && (attribute._fixed != null)) {
        cii = attribute.getCII();
      }
    }
    return cii;
  }

  public String getDefaultValue()
  {
    // A locally set default wins; otherwise the target's default is used, and the result is null
    // when neither exists.
    String value = super.getDefaultValue();
    if (value == null) {
      WmAttribute attribute = getWmAttribute(getSchemas());
      if (attribute != null)
        value = attribute.getDefaultValue();
    }
    return value;
  }

  public String getFixedValue() {
    String value = super.getFixedValue();
    if (value == null) {
      WmAttribute attribute = getWmAttribute(getSchemas());
      if (attribute != null)
        value = attribute.getFixedValue();
    }
    return value;
  }

  public String getName()
  {
    // The local name always comes from _targetName, so this throws NullPointerException while
    // _targetName is still null.
    return this._targetName.getNCName();
  }

  public QName getQName() {
    // Example: an unqualified target "lang" in an owner with target namespace N yields {N}lang. A
    // qualified target name is returned unchanged.
    if ((this._targetName.getNamespace() == null) && (this._owner != null)) {
      return QName.create(this._owner.getTargetNamespace(), this._targetName.getNCName());
    }
    return this._targetName;
  }

  public ContentType getType() {
    WmAttribute attribute = getWmAttribute(getSchemas());
    return attribute != null ? attribute.getType() : null;
  }

  public Values getValues() {
    // Serialized under "targetName", while getView uses "ref". The entry is added to the
    // superclass values.
    Values values = new Values(new Object[][] { { "targetName", this._targetName != null ? this._targetName.getValues() : null } });
    return super.getValues().copyFrom(values);
  }

  public Values getView()
  {
    Values values = new Values(new Object[][] { { "ref", this._targetName != null ? this._targetName.getView() : null } });
    return super.getView().copyFrom(values);
  }

  WmAttribute getWmAttribute()
  {
    return getWmAttribute(null);
  }

  WmAttribute getWmAttribute(Schema[] schemas) {
    // A destroyed cached target is dropped so that a replacement declaration can be looked up
    // again.
    if ((this._target != null) && (this._target.isDestroyed())) this._target = null;
    if (this._target == null) {
      if (this._targetName.getNamespace() == null) {
        // unqualified reference: look in the owner, then in any schema without a target namespace
        this._target = this._owner != null ? this._owner.getAttribute(this._targetName.getNCName()) : null;
        if ((this._target == null) && (schemas != null)) {
          // Only schemas with no target namespace can hold an unqualified name, and the first
          // match wins.
          for (int i = 0; i < schemas.length; i++) {
            if (null != schemas[i].getTargetNamespace()) continue;
            this._target = schemas[i].getAttribute(this._targetName.getNCName());
            if (this._target != null) {
              break;
            }

          }

        }
      }
      else
      {
        NSName[] schemaNames = SchemaRegistry.resolve(this._targetName.getNamespace());
        if ((schemaNames != null) && (schemaNames.length > 0)) {
          for (int j = 0; j < schemaNames.length; j++)
          {
            // Without an owner there is no namespace to look nodes up in, so resolution stops with
            // null and nothing is cached.
            if (this._owner == null) return null;
            NSNode node = this._owner.getNamespace().getNode(schemaNames[j]);
            // Registered names that are missing or are not schema nodes are skipped.
            if ((node == null) || (!node.getNodeTypeObj().equals(NSSchema.TYPE))) continue;
            Schema schema = (Schema)node;
            this._target = schema.getAttribute(this._targetName.getNCName());
            if (this._target != null) {
              break;
            }
          }
        }
      }
    }
    // Null when nothing matched. Because the cache stays empty, the next call searches again.
    return this._target;
  }

  public boolean isAugmentable() {
    if (super.isAugmentable()) {
      return true;
    }

    WmAttribute attribute = getWmAttribute(getSchemas());
    return attribute != null ? attribute.isAugmentable() : false;
  }

  public boolean isProxy()
  {
    return true;
  }

  public void setFromData(IData data) {
    super.setFromData(data);
    IDataCursor cursor = data.getCursor();
    Object target = IDataUtil.get(cursor, "targetName");
    this._targetName = QName.create((IData)target);
    cursor.destroy();
  }

  /**
   * Name and namespace come from _targetName, so these setters ignore their arguments.
   */
  public void setName(String ncName)
  {
  }

  public void setNamespaceURI(String namespaceUri)
  {
  }

  public void setType(ContentType type)
  {
  }

  public void setValues(Values values) {
    super.setValues(values);
    this._targetName = QName.create(values.getValues("targetName"));
  }

  boolean targetExists() {
    return getWmAttribute(getSchemas()) != null;
  }

  public String toString() {
    // The text starts with ";" and adds nothing from the superclass.
    StringBuffer buffer = new StringBuffer(";");
    buffer.append(new StringBuffer(" targetName = [").append(this._targetName).append(']').toString());
    return buffer.toString();
  }
}
