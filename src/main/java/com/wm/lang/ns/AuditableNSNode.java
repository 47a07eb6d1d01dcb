package com.wm.lang.ns;

/**
 * This interface indicates that an NSNode is auditable.
 * 
 */

public interface AuditableNSNode {
    /**
     * Return from getAuditOption: not enabled for auditing.
     */
    public final static int AUDIT_DISABLED = 0;
    /**
     * Return from getAuditOption: enabled for auditing.
     */
    public final static int AUDIT_ENABLE = 1;
    /**
     * Return from getAuditOption: enabled for auditing and all descendants.
     */
    public final static int AUDIT_ENABLE_TOPLEVEL = 2;
    /**
     * Get the current audit command from the node.
     *
     * @return The command.
     */
    int getAuditOption();
    /** If the audit option is set to true, return the AuditSettings object. If
     * the audit command is disabled, the return value is undefined.
     */
    AuditSettings getAuditSettings();
    /**
     * Store a new audit command in the node. There are three values that this command
     * can take, with various effects:
     *  AUDIT_ENABLE_TOPLEVEL -- audit this node and all of its descendants
     *  AUDIT_ENABLE -- audit this node and no descendants
     *  AUDIT_DISABLED -- no auditing here
     *
     * @param option The audit command.
     */
    void setAuditOption(int option);
    /**
     * Set the auditSettings object to indicate the current settings. If and when
     * the audit option is set to enabled, the current setting of this settings object
     * will determine how the automatic audits are executed.
     */
    boolean setAuditSettings(AuditSettings set);
} // AuditableNSNode
