package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.WmTag;

/**
 * Builds a record that becomes a document type of its own: it is named by the context's
 * interface and current record name and registered with the other records of the conversion.
 */
public class NamespaceRecordBuilder extends RecordBuilder {

    public NSField build(WmTag tag, Context context) {
        NSRecord nsr = (NSRecord) super.build(tag, context);
        customize(tag, nsr, context);
        return nsr;
    }

    /**
     * Makes the record a document type of the context's package.
     */
    protected void customize(WmTag tag, NSRecord nsr, Context context) {
        nsr.setNSName(NSName.create(context.getInterfaceName(), context.getRecordName()));
        nsr.setPackage(context.getNSPackage());
        context.addNamespaceRecord(nsr);
    }
}
