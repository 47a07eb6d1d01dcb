package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmTag;

/**
 * Builds the String field for a tag of simple type (or of a complex type without attributes
 * and child elements), with the simple type as its content type. An attribute's field is
 * optional unless the attribute is required.
 */
public class FieldBuilder extends BuilderImpl {

    public NSField build(WmTag tag, Context context) {
        NSField nsf = createField(context.getNamespace(), tag, computeName(tag, context));
        nsf.setContentType(createSimpleType(tag, context));
        if (tag.getTagType() == WmTag.TAGTYPE_ATTRIBUTE)
            nsf.setOptional(!((WmAttribute) tag).isRequired());
        else
            applyFlatModel(nsf, context);
        applyNillable(tag, nsf);
        return nsf;
    }
}
