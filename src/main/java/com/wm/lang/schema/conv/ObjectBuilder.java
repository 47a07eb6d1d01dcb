package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.Util;
import com.wm.lang.schema.WmTag;

/**
 * Builds an Object field for a tag whose content is not known (anyType, SOAP arrays without
 * item type).
 */
public class ObjectBuilder extends BuilderImpl {

    public NSField build(WmTag tag, Context context) {
        NSField nsf = new NSField(context.getNamespace(), computeName(tag, context), NSField.FIELD_OBJECT, 0);
        Util.setXmlNamespace(nsf, tag.getQName().getNamespaceName());
        applyFlatModel(nsf, context);
        applyNillable(tag, nsf);
        return nsf;
    }
}
