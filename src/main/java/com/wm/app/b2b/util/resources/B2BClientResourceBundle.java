/*
 * Maps each message key to its English text, and the base bundle reads the table through
 * getContents. The first three rows are headings for a version mismatch (server older, server
 * newer, versions that do not work together). The rest name single features for the lists under
 * those headings, except for the last, which is a warning about locks.
 */
package com.wm.app.b2b.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the feature notes VersionInfo gives when a developer tool and a server are of
 * different versions.
 */
public class B2BClientResourceBundle extends B2BListResourceBundle
{
    /**
     * Each row is a {key, text} pair. Callers look texts up by the key, so a key must keep its
     * exact spelling, odd ones such as "BackwardsCompatiblityNotSupported" and
     * "SetService-specificAuditLevels" included; only the text may be reworded or translated.
     */
    static final Object[][] contents = {
        {"OlderServer", "The server is older than this developer version. These features are not available:"},
        {"NewerServer", "The server is newer than this developer version. These server features cannot be used from it:"},
        {"BackwardsCompatiblityNotSupported", "This developer version and the server version do not work together."},
        {"CreateTransformers", "Create transformers"},
        {"StepIntoFlowoperations", "Step into flow operations"},
        {"TraceIntoFlowoperations", "Trace into flow operations"},
        {"SetBreakpoints", "Set breakpoints"},
        {"DisableFlowoperations", "Disable flow operations"},
        {"ChangePasswords", "Change passwords"},
        {"CreateSchemas", "Create schemas"},
        {"ManagePackages", "Manage packages"},
        {"SaveandRestorePipelinevalues", "Save and restore pipeline values"},
        {"SetService-specificAuditLevels", "Set service-specific audit levels"},
        {"ViewtheCallStack", "View the call stack"},
        {"ReferenceContentTypesinSchemas", "Reference content types in schemas"},
        {"SaveLayoutofFlowDiagrams", "Save the layout of flow diagrams"},
        {"UseFlowDiagramView", "Use the flow diagram view"},
        {"ManageServiceandRecordDependencies", "Manage service and record dependencies"},
        {"ReceiveNotificationofServerShutdown", "Receive notification of server shutdown"},
        {"DisableTransformersandMapConditions", "Disable transformers and map conditions"},
        {"SetBreakpointsonTransformers", "Set breakpoints on transformers"},
        {"ViewPipelineorRecordasHTML", "View a pipeline or record as HTML"},
        {"ModifyPipelineDuringTraceorStep", "Modify the pipeline during trace or step"},
        {"SetEventsinEventManager", "Set events in the event manager"},
        {"Locking", "Locking"},
        {"webservices", "Web services"},
        {"wsdl", "WSDL"},
        {"MultipleServers", "Multiple servers"},
        {"SchemaDetails", "Schema details"},
        {"ViewPropertyConstraints", "View property constraints"},
        {"LockWarning", "Elements locked with the newer version cannot be unlocked with an older one."}
    };

    /**
     * Returns the shared static table itself, not a copy, so any change a caller makes to a row is
     * seen by every later lookup.
     */
    protected Object[][] getContents()
    {
        return contents;
    }
}
