package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.WmTag;

/**
 * Builds the closed record for a tag of complex type, named after the tag; the tag adds the
 * fields of its attributes and child elements.
 */
public class RecordBuilder extends BuilderImpl {

    public NSField build(WmTag tag, Context context) {
        NSRecord nsr = createRecord(context.getNamespace(), tag, computeName(tag, context));
        applyFlatModel(nsr, context);
        applyNillable(tag, nsr);
        return nsr;
    }
}
