package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.WmTag;

/**
 * Builds the record for a tag with text content (simple content with attributes, or mixed
 * content): a record whose "*body" field holds the text. The field has the simple type as its
 * content type; for mixed content it is optional.
 */
public class StarBodyRecordBuilder extends RecordBuilder {

    public NSField build(WmTag tag, Context context) {
        NSRecord nsr = (NSRecord) super.build(tag, context);
        NSField body = new NSField(nsr.getNamespace(), STAR_BODY, NSField.FIELD_STRING, NSField.DIM_SCALAR);
        SimpleType simpleType = createSimpleType(tag, context);
        if (simpleType != null)
            body.setContentType(simpleType);
        else
            body.setOptional(true);
        nsr.addField(body);
        return nsr;
    }
}
