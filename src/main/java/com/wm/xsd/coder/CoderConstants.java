package com.wm.xsd.coder;

import com.wm.util.Name;

/**
 * Constants of the XSD coder.
 */
interface CoderConstants {

    /**
     * Prefix asked for a namespace that has none yet; Namespaces numbers it when it is taken
     * (ns, ns2, ns3...).
     */
    static final Name PREFIX_FOR_GENERATED_NAMESPACE_PREFIX = Name.create("ns");
}
