/*
 * Models an element declaration that refers to a global element by _targetName. getWmElement
 * resolves and caches the target. Augmentation, repeating-name collection, default and fixed
 * values, type, substitution group, abstractness and validation all delegate to it, giving null,
 * false or an NV-012 error when it is absent. Setters that would change the declaration are
 * no-ops. createRecord turns the reference into a record field through a Builder. It first stores
 * the context's schemas so the target resolves against them, then populates record and
 * record-reference fields.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.schema.conv.Profiler;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.xml.ElementNode;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Showable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class WmElementRef extends WmElement
  implements ValuesCodable, Showable
{
  static final boolean debug = false;
  QName _targetName;
  WmElement _target;
  public static final String KEY_ELEMENT_TARGETNAME = "targetName";

  public WmElementRef()
  {
    // Internal type 2 marks a reference. _targetName stays null until setFromData or setValues
    // fills it.
    this._internalType = 2;
  }

  public WmElementRef(Schema owner, IData data) {
    super(owner, data);
  }

  public WmElementRef(QName targetName)
  {
    super(null, 2);
    this._targetName = targetName;
  }

  public void augment(ElementNode node, NodeWorkspace workspace) {
    WmElement element = getWmElement(getSchemas());
    if (element != null)
      element.augment(node, workspace);
  }

  public void collectRepeatingQNames(HashSet repeatableQNames, HashSet repeatingQNames, Schema[] schemas, HashSet repeatableCTypes)
    throws LocalizedException
  {
    // Resolves against the schemas passed in, not those returned by getSchemas.
    WmElement element = getWmElement(schemas);
    if (element != null)
      element.collectRepeatingQNames(repeatableQNames, repeatingQNames, schemas, repeatableCTypes);
  }

  public Integer createID()
  {
    // The profiler is flagged as a reference and absorbs the target's ID when one resolves. An
    // unresolved reference therefore still gets an ID, unlike WmAttributeRef, which returns null.
    Profiler profiler = Profiler.create();
    profiler.setReferenceFlag();

    WmElement element = getWmElement(getSchemas());
    if (element != null) {
      profiler.combine(element.createID());
    }
    return profiler.createID();
  }

  public NSField createRecord(Builder builder, Context context)
  {
    // The context's schemas are stored first, because getTargetElement resolves through
    // getSchemas.
    setSchemas(context.getSchemas());
    WmElement element = getTargetElement();
    // A target that uses a SOAP array builds its own record, and the Builder is bypassed.
    if ((element != null) && (element.useSoapArray())) {
      return element.createSoapArrayRecord(builder, context);
    }
    NSField field = builder.build(this, context);
    // A record reference built while the context is creating a remote record clears that flag and
    // populates the referenced record. A plain record is populated directly, and any other field
    // is returned as built.
    if ((field.getType() == NSField.FIELD_RECORDREF) && (context.isCreatingRemoteRecord())) {
      context.resetCreatingRemoteRecord();
      NSRecordRef recordRef = (NSRecordRef)field;
      populate(recordRef.getNSRecord(), builder, context);
    } else if (field.getType() == NSField.FIELD_RECORD) {
      populate((NSRecord)field, builder, context);
    }
    return field;
  }

  public IData getAsData()
  {
    IData data = super.getAsData();
    IDataCursor cursor = data.getCursor();
    if (this._targetName != null) {
      cursor.insertAfter("targetName", this._targetName.getAsData());
    }
    cursor.destroy();
    return data;
  }

  public String getDefaultValue() {
    // Unlike WmAttributeRef, no local value is consulted; the default and fixed values always come
    // from the target.
    WmElement element = getWmElement(getSchemas());
    return element != null ? element.getDefaultValue() : null;
  }

  public String getFixedValue() {
    WmElement element = getWmElement(getSchemas());
    return element != null ? element.getFixedValue() : null;
  }

  public String getName()
  {
    // Throws NullPointerException while _targetName is still null.
    return this._targetName.getNCName();
  }

  public QName getQName() {
    // Example: an unqualified target "item" in an owner with target namespace N yields {N}item. A
    // qualified name is returned unchanged.
    if ((this._targetName.getNamespace() == null) && (this._owner != null)) {
      return QName.create(this._owner.getTargetNamespace(), this._targetName.getNCName());
    }
    return this._targetName;
  }

  public HashSet getSubstitutableFor() {
    WmElement element = getWmElement(getSchemas());
    return element != null ? element.getSubstitutableFor() : null;
  }

  public WmElement getTargetElement() {
    return getWmElement(getSchemas());
  }

  public ContentType getType() {
    WmElement element = getWmElement(getSchemas());
    return element != null ? element.getType() : null;
  }

  public Values getValues()
  {
    Values values = new Values(new Object[][] { { "targetName", this._targetName != null ? this._targetName.getValues() : null } });
    return super.getValues().copyFrom(values);
  }

  public Values getView()
  {
    Values values = new Values(new Object[][] { { "ref", this._targetName != null ? this._targetName.getView() : null } });
    return super.getView().copyFrom(values);
  }

  WmElement getWmElement()
  {
    return getWmElement(null);
  }

  WmElement getWmElement(Schema[] schemas) {
    // A destroyed cached target is dropped so that a replacement element can be found.
    if ((this._target != null) && (this._target.isDestroyed())) this._target = null;
    if (this._target == null) {
      if (this._targetName.getNamespace() == null) {
        // unqualified reference: look in the owner, then in any schema without a target namespace
        this._target = this._owner != null ? this._owner.getElement(this._targetName.getNCName()) : null;
        // Only schemas without a target namespace are searched after the owner, and the first
        // match wins.
        if ((this._target == null) && (schemas != null)) {
          for (int i = 0; i < schemas.length; i++) {
            if (null != schemas[i].getTargetNamespace()) continue;
            this._target = schemas[i].getElement(this._targetName.getNCName());
            if (this._target != null) {
              break;
            }

          }

        }
      }
      else
      {
        NSName[] schemaNames = SchemaRegistry.resolve(this._targetName.getNamespace());
        // A qualified lookup requires an owner, because _owner's namespace is consulted for every
        // registered schema name.
        if (schemaNames != null) {
          for (int j = 0; j < schemaNames.length; j++) {
            NSNode node = this._owner.getNamespace().getNode(schemaNames[j]);
            if ((node == null) || (!node.getNodeTypeObj().equals(NSSchema.TYPE))) continue;
            Schema schema = (Schema)node;
            this._target = schema.getElement(this._targetName.getNCName());
            if (this._target != null)
              break;
          }
        }
      }
    }
    // Null when nothing matched. The empty cache makes the next call search again.
    return this._target;
  }

  public boolean isAbstract() {
    WmElement element = getWmElement(getSchemas());
    return element != null ? element.isAbstract() : false;
  }

  public boolean isProxy() {
    return true;
  }

  /**
   * The declaration is defined by the target, so these setters ignore their arguments.
   */
  public void setAbstract(boolean isAbstract)
  {
  }

  public void setDefaultValue(String defaultValue)
  {
  }

  public void setFixedValue(String fixedValue)
  {
  }

  public void setFromData(IData data)
  {
    super.setFromData(data);
    IDataCursor cursor = data.getCursor();
    Object target = IDataUtil.get(cursor, "targetName");
    this._targetName = QName.create((IData)target);
    cursor.destroy();
  }

  public void setName(String ncName)
  {
  }

  public void setNamespaceURI(String namespaceUri)
  {
  }

  public void setSubstitutableFor(HashSet substitutableFor)
  {
  }

  public void setTagType(int tagType)
  {
  }

  public void setType(ContentType type)
  {
  }

  public void setValues(Values values) {
    super.setValues(values);
    this._targetName = QName.create(values.getValues("targetName"));
  }

  public String toString()
  {
    // The text starts with ";" and adds nothing from the superclass.
    StringBuffer buffer = new StringBuffer(";");
    buffer.append(new StringBuffer(" targetName = [").append(this._targetName).append(']').toString());
    return buffer.toString();
  }

  public void validate(ElementNode node, NodeWorkspace workspace, String locationPath) {
    // An unresolved reference records NV-012, using the reference's local name as the error's
    // name.
    WmElement element = getWmElement(getSchemas());
    if (element != null)
      element.validate(node, workspace, locationPath);
    else
      workspace.addError(locationPath, getName(), "NV-012", new LocalizedMessage(ValidationMessageBundle.class, ValidationMessageBundle.MESSAGE_LOST_ELEMENT_DECL, null));
  }
}
