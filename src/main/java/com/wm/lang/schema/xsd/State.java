package com.wm.lang.schema.xsd;

/**
 * What the compiler is building at the moment (see XSDWorkspace.setState). The states are
 * compared by identity, so only these instances may be pushed.
 */
public class State
{
    public static final Integer UNKNOWN = new Integer(0);
    public static final Integer CREATING_COMPLEXTYPE = new Integer(1);
    public static final Integer CREATING_SIMPLETYPE = new Integer(2);
    public static final Integer CREATING_ATTRIBUTEGROUP = new Integer(3);
    public static final Integer CREATING_MODELGROUP = new Integer(4);
}
