package com.wm.lang.schema;

/**
 * A throwaway workspace for validating a literal outside of any document or pipeline, as when
 * a facet value or a member of a union is tried. The errors stay in this workspace.
 */
public class dummyWorkSpace extends ValidationWorkspace {
    public dummyWorkSpace() {
        super();
    }
}
