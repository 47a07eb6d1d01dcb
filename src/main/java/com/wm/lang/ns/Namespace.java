package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
*  This class is the abstract base class that maintains the set of run-time integration
*  server nodes.
*/

public abstract class Namespace
{
    /**
     * Default returns null. Only a subclass override can create interfaces.
     */
    public NSInterface createInterface(
        NSPackage pkg,
        NSName name)
    {
        return null;
    }
    
    public abstract NSPackage createPackage(String name);

    public abstract NSService createService(
        NSPackage parent,
        NSName name,
        NSServiceType type);

    /**
     * Failure is reported through NSException.
     */
    public abstract void deleteNode(NSNode node) throws NSException;
    
    public abstract NSPackage[] getAllPackages();
    
    public abstract NSNode getNode(NSName name);

    public abstract NSPackage getPackage(String name);
    
    public abstract NSInterface getRootNode();

    /**
     * Delegates directly to the service; any exception from the service propagates to the caller
     * unchanged.
     */
    public IData invoke(
        NSService svc,
        IData pipeline)
        throws Exception
    {
        return svc.invoke(pipeline);
    }

    /**
     * Values overload; it likewise delegates to the service and propagates its exceptions.
     */
    public Values invoke(
        NSService svc,
        Values input)
        throws Exception
    {
        return svc.invoke(input);
    }

    /**
        Register a new NSNode based on its persistent form.

        @param node the node being created.

        @return the IData for the reflected node.
    */
    public abstract IData makeNode(NSNode node)
        throws NSException;

    /**
    *    Return true if a given node already exists.
    *
    *    @param name Name of node to locate.
    *    @return true if the node connoted already exists, false otherwise.
    */
    public abstract boolean nodeExists(NSName name);

    /**
    *    Add or replace a node to or in the name space.
    */
    public abstract void putNode(NSNode node);

    /**
    *    Add or replace a node to or in the name space.
    */
    public abstract void putNode(
        NSNode node,
        boolean createAncestorNodes);

    /**
    *    Register a record definition.
    *
    *    @param record  The record definition to register.
    */
    public abstract boolean registerRecord(NSRecord record)
        throws NSException;
    
    /**
    *    Register a schema definition.
    *
    *    @param schema  The schema definition to register.
    */
    public abstract boolean registerSchema(NSSchema schema)
        throws NSException;

}
