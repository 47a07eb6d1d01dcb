package com.wm.lang.schema.conv;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.WmTag;

/**
* Record builder that leaves the records it builds open.
*/
public class OpenRecordBuilder extends RecordBuilder{

    static final boolean debug = false;

    Builder _optionalSubContractor;

    /**
     * Builds Record based on <code>WmTag</code> parameter ensuring record is
     *   open before returning.
     */
    public NSField build( WmTag tag, Context ctx ){

        // Schemas are attached to the tag before delegating, so either builder can resolve types
        // through it.
        tag.setSchemas(ctx.getSchemas());
        // If a sub-builder is set, it replaces the inherited build, but the result is still
        // opened.
        NSField nsf = ( _optionalSubContractor != null ) ? _optionalSubContractor.build( tag, ctx ) :
            super.build( tag, ctx );

        // record fields are opened
        if ( nsf.getType() == NSField.FIELD_RECORD ) 
            ((NSRecord) nsf).setClosed(false);
        
        return nsf;
    }

    /**
     * Sets optional subbuilder
     * 
     * @param builder the subbuilder 
     */
    public void setUsingBuilder( Builder builder ) {
        _optionalSubContractor = builder;
    }

}
