package com.wm.app.b2b.client.ns;

import com.wm.lang.ns.NSService;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * Plug-in service that keeps the Values it was created from, so getValues can combine them with
 * the current state.
 */
class ClientPlugInService
    extends ClientService
{
    private Values _dataVal;

    /** Constructor */
    ClientPlugInService
        (
            final Namespace    ns,
            final Values       vals,
            final ContextWrapper aContextWrapper
        )
    {
        super(ns,vals,aContextWrapper);
        // The reference is stored as given; no copy is made here.
        _dataVal = vals;
    }

    /** Factory */
    public static NSService create
        (
            final Namespace aNamespace,
            final Values       aValues,
            final ContextWrapper aContext
        )
    {
        return new ClientPlugInService(aNamespace, aValues, aContext);
    }

    /** Returns the values of this service, merged into the values
    *   it was created from when those are present.
    *
    * @return Values representing this object
    */
    public Values getValues()
    {
        // When creation values exist, the superclass values are combined into them through
        // copyFrom. When they are null, only the superclass values are returned.
        if( _dataVal != null )
            return _dataVal.copyFrom(super.getValues());
        else
            return super.getValues();
    }

    /** Sets the values of this service.
    *
    * @param  val Values containing the service data
    *
    */
    public void setValues
        (
            Values val
        )
    {
        // Only the superclass is updated; _dataVal stays as it was set at creation.
        super.setValues( val );
    }


}
