/*
 * Maps each internal flow element type code to the label shown for it as a list resource bundle,
 * through getContents and getFacility; a code and its label can differ, so RETRY is shown as
 * Repeat and MAPCOPY as Link.
 */
package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Display names of the flow element types, keyed by the type codes of FlowElement
 * (FlowElement.getDisplayType).
 */
public class FlowTypesBundle extends B2BListResourceBundle
{
    static final Object[][] contents =
    {
        { "ROOT",      "Flow" },
        { "INVOKE",    "Invoke" },
        { "BRANCH",    "Branch" },
        { "RETRY",     "Repeat" },
        { "SEQUENCE",  "Sequence" },
        { "LOOP",      "Loop" },
        { "MAP",       "Map" },
        { "EXIT",      "Exit" },
        { "NOTIFY",    "Notify" },
        { "SPAWN",     "Spawn" },
        { "WAIT",      "Wait" },
        { "MAPCOPY",   "Link" },
        { "MAPDELETE", "Drop" },
        { "MAPSET",    "Set Value" },
        { "MAPEMPTY",  "Empty Map" },
        { "MAPINVOKE", "Transformer" },
    };

    public Object [][] getContents() {
        // Returns the shared static array itself, not a copy, so a caller that changes a row
        // changes it for every later lookup.
        return contents;
    }

    public int getFacility()
    {
        return 49;
    }
}
