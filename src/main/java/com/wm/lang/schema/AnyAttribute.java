package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.schema.conv.Builder;
import com.wm.lang.schema.conv.Context;
import com.wm.lang.xml.Attribute;
import com.wm.util.QName;
import com.wm.util.Values;

/**
 * <code>AnyAttribute</code> represents an <code>xsd:anyAttribute</code>
 * element which "wildcards" attributes that can validly appear in an
 * element instance. AnyAttribute derives from WmAttribute; this is because
 * it is easier to treat WmAttributes and AnyAttributes in validation in a
 * similar manner.
 *
 * @see WmAttribute
 */
public class AnyAttribute extends WmAttribute
{
    /** Contains information on the attribute namespaces wildcarded. */
    Any _model;

    /** Special symbol indicating the root name of cumulative AnyAttribute's. */
    static final String SYMBOL_ANY = "$$ANY_ATTRIBUTE";

    /** Key for the wildcards. */
    static final String KEY_AA_WILDCARD = "wildcard";


    /**
     * Creates an <code>AnyAttribute</code> with an initial value of
     * <code>SYMBOL_ANY</code>.
     */
    public AnyAttribute()
    {
        // Every instance built this way is named SYMBOL_ANY. The kind code passed is 3.
        super(SYMBOL_ANY, 3);
    }

    /**
     * Creates a <code>AnyAttribute</code> from an IData representation.
     *
     * @param owner Schema to which this object is being added.
     * @param values a summary of the values that this object is to inherit.
     */
    public AnyAttribute(Schema owner, IData values)
    {
        super(owner, values);
    }

    /**
     * Returns <code>null</code>: there can never be a concrete
     * representation of this node type; it can only ever be used for the
     * validation of instances.
     *
     * @param builder Source of conversion that requested this.
     * @param context Current context for builds.
     * @return Always <code>null</code>.
     */
    // OVERRIDES: WmAttribute.createRecord
    public NSField createRecord(Builder builder, Context context)
    {
        // Builders receive null for this node and must not expect a field record.
        return null;
    }


    /**
     * Returns <code>true</code> if wildcard matching is enabled, the
     * <code>selector</code> is not reserved and the wildcard model
     * matches it.
     *
     * @param selector Name of the attribute to check for presence.
     * @param namespaces <code>true</code> if wildcard matching is enabled.
     */
    boolean equals(Object selector, boolean namespaces)
    {
        // When namespace matching is off, no name ever matches a wildcard attribute.
        if (!namespaces)
            return false;

        // Reserved names are rejected before the namespace test, so a wildcard never accepts them
        // even if their namespace would match.
        if (Reserve.current().contains(selector))
            return false;

        if (selector instanceof QName)
        {
            QName qname = (QName)selector;
            // With no wildcard model, nothing matches.
            if (_model != null)
                return _model.equals(qname);
        }

        return false;
    }

    /**
     * Returns an IData representation of this node.
     *
     * @return Internal representation of this node as IData.
     */
    // OVERRIDES: WmAttribute.getAsData
    public IData getAsData()
    {
        IData result = super.getAsData();
        // The wildcard key is written only when a model exists. setFromData reads its absence as a
        // null model, so the round trip is preserved.
        if (_model != null)
        {
            IDataCursor cursor = result.getCursor();
            cursor.insertAfter(KEY_AA_WILDCARD, _model.getAsData());
            cursor.destroy();
        }
        return result;
    }

    /**
     * Returns the wildcarding model that determines what namespaces
     * this AnyAttribute will allow.
     *
     * @return The <code>Any</code> object used for wildcarding.
     */
    public Any getModel()
    {
        return _model;
    }

    /**
     * Returns a Values representation of this node.
     *
     * @return Internal representation of this node as Values.
     */
    // OVERRIDES: WmAttribute.getValues
    public Values getValues()
    {
        Object[][] adhoc = new Object[][]
                           {
                               {KEY_AA_WILDCARD, _model != null ? _model.getValues() : null}
                           };
        Values values = super.getValues();
        return values.copyFrom(new Values(adhoc));
    }

    /**
     * Returns <code>true</code>: this attribute is a wildcard.
     */
    // OVERRIDES: WmAttribute.isWildCard
    boolean isWildCard()
    {
        return true;
    }

    /**
     * Sets this object's fields to match those of the Data passed.
     * This method is a destructive one--existing fields
     * are overwritten.
     *
     * @param values summary of the values to copy into this object.
     */
    // OVERRIDES: WmAttribute.setFromData
    public void setFromData(IData values)
    {
        super.setFromData(values);
        IDataCursor cursor = values.getCursor();
        IData data = (IData)IDataUtil.get(cursor, KEY_AA_WILDCARD);
        cursor.destroy();

        // The wildcard model is rebuilt with no owning complex type.
        if (data != null)
            _model = Any.createAny(data, null);
        else
            _model = null;
    }

    /**
     * Sets the <code>_model</code> field to <code>model</code>.
     *
     * @param model New value for <code>_model</code>.
     */
    public void setModel(Any model)
    {
        _model = model;
    }

    /**
     * Sets this object's fields to match those of the Values passed.
     *
     * @param values summary of the values to copy into this object.
     */
    // OVERRIDES: WmAttribute.setValues
    public void setValues(Values values)
    {
        super.setValues(values);
        Values subval = values.getValues(KEY_AA_WILDCARD);

        if (subval != null)
            _model = Any.createAny(subval, null);
        else
            _model = null;
    }

    /**
     * Validate the given attribute.
     */
    public void validate(Attribute incoming, NodeWorkspace workspace,
                         String baseLocationPath)
    {
        // Once the workspace is marked completed, further attributes are not checked.
        if (workspace.completed)
            return;

        // With no wildcard model, the attribute passes without any check.
        if (_model != null)
        {
            int processContents = _model.getProcessContents();

            // Skip processing accepts the attribute without looking up a declaration.
            if (processContents == Any.PC_SKIP)
            {
                // Skip the item - return
                return;
            }
            else
            {
                // Lookup the WmAttributeRef that corresponds to this Attribute
                // expect it to have the same name and uri

                QName inName = QName.create(incoming.getNamespaceUri(), incoming.getLocalName());

                // The attribute is looked up as a reference to a declaration with the same
                // namespace and local name.
                WmAttributeRef attRef = new WmAttributeRef(inName);

                // The owner is set first so that the lookup and validation resolve against this
                // attribute's owner.
                attRef.setOwner(getOwner());
                // Lax processing accepts an attribute with no matching declaration. Strict
                // processing validates whether or not a declaration exists.
                if ((processContents == Any.PC_LAX) && !attRef.targetExists())
                    return;
                attRef.validate(incoming, workspace, baseLocationPath);
            }
        }
    }

}
