package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * An instance of AuditSettings indicates how audits are to be invoked for a
 * service. Default is that onerror is logged without a pipeline.
 */
public class AuditSettings implements IDataPortable, ValuesCodable {
    //
    // Options
    public static final int PIPELINE_NEVER =0;
    public static final int PIPELINE_ONERROR =1;
    public static final int PIPELINE_LOGALWAYS =2;
    //
    // Event states
    public static final int STATE_BEGIN = 1;
    public static final int STATE_END = 2;
    public static final int STATE_ERROR = 3;
    //
    // These indicate what the getLogStatus method would return
    public static final int LOG_NONE = 0;
    public static final int LOG_WITHOUTPIPELINE = 1;
    public static final int LOG_WITHPIPELINE = 2;

    /**
     * Holds one of the PIPELINE_* values; the defaults log errors only, without the pipeline.
     */
    protected int docAudit = 0;
    protected boolean startAudit = false;
    protected boolean stopAudit = false;
    protected boolean errorAudit = true;
    
    // document-related key
    final static String KEY_DOCUMENT = "document_data";
    final static String KEY_START = "startExecution";
    final static String KEY_STOP = "stopExecution";
    final static String KEY_ERROR = "onError";

    /**
     * Enable the stopExecution flag
     *
     * @param flag
     */
    public final void enableCompleteAudit(boolean flag) { stopAudit = flag; }
    /**
     * Enable the document auditing flag.
     * 
     */
    public final void enableDocumentAudit(int auditType) {
        // Any value outside PIPELINE_NEVER..PIPELINE_LOGALWAYS is stored as PIPELINE_NEVER rather
        // than rejected.
        if ( auditType != PIPELINE_NEVER 
            && auditType !=PIPELINE_LOGALWAYS
            && auditType != PIPELINE_ONERROR )
            docAudit = PIPELINE_NEVER;
        else docAudit = auditType;
    }
    /**
     * Enable the onError flag.
     *
     * @param flag
     */
    public final void enableErrorAudit (boolean flag) { errorAudit = flag; }
    /**
     * Enable the startExecution flag
     *
     * @param flag
     */
    public final void enableStartAudit(boolean flag) { startAudit = flag; }
    /**
     * @return an IData object that represents these audits and their flags
     */
    public IData getAsData() {
        IData data= IDataFactory.create();
        IDataCursor dc = data.getCursor();
        // Every value is stored as a string; setFromData parses these same keys back.
        dc.insertAfter(KEY_DOCUMENT,new Integer(docAudit).toString());
        dc.insertAfter(KEY_START,new Boolean(startAudit).toString());
        dc.insertAfter(KEY_STOP,new Boolean(stopAudit).toString());
        dc.insertAfter(KEY_ERROR,new Boolean(errorAudit).toString());
        dc.destroy();
        return data;
    }
    /**
     * Returns whether the log entry with the indicated audit status
     * should be logged or not.
     * 
     * @param auditType one of the event types (STATE_BEGIN, STATE_END,
     *        STATE_ERROR), indicating about which the caller wants to know
     * @return an int indicating whether the indicated audit if
     *         it should be logged or not.  The int return value is one of LOG_NONE, 
     * LOG_WITHOUTPIPELINE, LOG_WITHPIPELINE
     */
    public int getLogStatus(int auditType) {
        // Begin and end events carry the pipeline only for PIPELINE_LOGALWAYS; errors carry it for
        // PIPELINE_ONERROR too. An unknown event state gives LOG_NONE.
        int ret = LOG_NONE;
        switch ( auditType ) {
        case STATE_BEGIN:
            if (startAudit) {
                ret = LOG_WITHOUTPIPELINE;
                if (docAudit == PIPELINE_LOGALWAYS) ret = LOG_WITHPIPELINE;
            }
            break;
        case STATE_ERROR:
            if (errorAudit) {
                ret = LOG_WITHOUTPIPELINE;
                if (docAudit == PIPELINE_LOGALWAYS || docAudit == PIPELINE_ONERROR)
                    ret = LOG_WITHPIPELINE;
            }
            break;
        case STATE_END:
            if (stopAudit) {
                ret = LOG_WITHOUTPIPELINE;
                if (docAudit == PIPELINE_LOGALWAYS) ret = LOG_WITHPIPELINE;
            }
            break;
        }
        return ret;
    }
    /**
     * Get Values object representing this object 
     */
    public Values getValues() { return Values.use(getAsData()); }
    /**
     * Check to see whether the completeExecution flag is enabled
     *
     * @return boolean enabled/ not enabled
     */
    public final boolean isCompleteAuditEnabled() { return stopAudit; }
    /**
     * Check to see if document auditing is enabled
     */
    public final int isDocumentAuditEnabled() { return docAudit; }
    /**
     * Check to see whether the onError flag is enabled.
     *
     * @return boolean enabled/ not enabled
     */
    public final boolean isErrorAuditEnabled() { return errorAudit; }

    /**
     * * Check to see whether the startExecution flag is enabled
     *
     * @return boolean enabled/ not enabled
     */
    public final boolean isStartAuditEnabled() { return startAudit; }
    /**
     * Set this Auditsettings from another set of AuditSettings (used for
     * inheritance)
     */
    public boolean setFromAuditSettings(AuditSettings set) {
        // A null source leaves these settings unchanged and reports false.
        if ( set == null ) return false;
        this.docAudit = set.docAudit;
        this.errorAudit = set.errorAudit;
        this.startAudit = set.startAudit;
        this.stopAudit = set.stopAudit;
        return true;
    }
    /**
     * Sets the state of this audit settings object from the contents of an IData
     * object.
     */
    public void setFromData(IData data) {
        // Keys that are absent keep their current values. A non-numeric document value makes
        // Integer.valueOf throw NumberFormatException; Boolean.valueOf gives false for any text
        // other than "true" in any case.
        if (data == null) return;
        IDataCursor dc = data.getCursor();
        if (dc.next(KEY_DOCUMENT)) {
            docAudit = Integer.valueOf((String)dc.getValue()).intValue();
        }
        if (dc.next(KEY_START)) {
            startAudit = Boolean.valueOf((String)dc.getValue()).booleanValue();
        }
        if (dc.next(KEY_STOP)) {
            stopAudit = Boolean.valueOf((String)dc.getValue()).booleanValue();
        }
        if (dc.next(KEY_ERROR)) {
            errorAudit = Boolean.valueOf((String)dc.getValue()).booleanValue();
        }
    }
    /**
     * Set this AuditSettings object from a Value object
     */
    public void setValues(Values vals) {
        setFromData(vals.getIData());
    }
    /**
     * Augment this set of AuditSettings with another set.  The "union" is 
     * defined here as the result of performing the OR operation on each of
     * the 4 flags.
     */
    public void union(AuditSettings other) {
        if ( other == null ) return;
        // The document options are ordered NEVER < ONERROR < LOGALWAYS, so the wider one is kept.
        this.docAudit = Math.max(this.docAudit, other.docAudit);
        this.errorAudit |= other.errorAudit;
        this.startAudit |= other.startAudit;
        this.stopAudit |= other.stopAudit;
    }

} // AuditSettings
