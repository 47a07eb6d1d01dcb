package com.wm.lang.schema.xsd.lc;

/**
 * A reference to a model group in the 1999 and 2000 namespaces; it is resolved as in the 2001
 * namespace.
 */
public class ModelGroupRefExp extends com.wm.lang.schema.xsd.rec.ModelGroupRefExp
{
}
