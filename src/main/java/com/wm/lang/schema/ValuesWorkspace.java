package com.wm.lang.schema;

import com.wm.data.IData;

/**
 * Workspace of a <code>ValuesValidator</code>: the errors found so far and the pipeline
 * (<code>top</code>) being validated.
 */
public class ValuesWorkspace extends ValidationWorkspace {
    IData top;

    public ValuesWorkspace(IData top) {
        this.top = top;
        _workspaceType = VALUES_WORKSPACE;
    }
}
