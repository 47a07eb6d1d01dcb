package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.IMessage;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class represents the superclass of all webMethods integration server trigger
 * nodes.  This abstract class cannot be directly instantiated. 
 *
 */
public abstract class NSTrigger extends NSNode implements AuditableNSNode
{
    /**
     * Node type key for triggers; TYPE is built from this exact string, so changing it changes the
     * identity of every trigger node.
     */
    public final static String TYPE_KEY = "webMethods/trigger";
    public static NSType       TYPE     = new NSType(TYPE_KEY);

    public static final long DEFAULT_DELAY_INTERVAL = 10000;       // for redeliveryDelay
    /**
     * Join timeout default in milliseconds: 86400000 ms = 86400 s = 24 hours.
     */
    public static final long DEFAULT_JOIN_TIMEOUT = 86400000;
    public static final int DEFAULT_DELIVERY_MAX = 5;
    public static final int DEFAULT_DOC_PREFETCH_MAX = 10;
    public static final int DEFAULT_DOC_PREFETCH_MIN = 4;
    public static final int DEFAULT_MAX_CONCURRENT_THREADS = 10;
    /**
     * -1 is a sentinel, not a duration; setJoinTimeout stores whatever it is given without a range
     * check.
     */
    public static final int JOIN_TIMEOUT_NEVER = -1;
    public static final long NEVER_TIMEOUT = -1;
    
    protected boolean isConcurrent;
    protected int ordering;

    protected int auditOption;
    protected AuditSettings auditSettings;

    protected int deliveryMax;
    protected long redeliveryDelay;

    protected boolean canDeliver;
    protected boolean canExecute;

    protected boolean initialized;

    protected ICondition[] conditions;

    protected long joinTimeout;

    protected int docsPrefetchMax;
    protected int docsPrefetchMin;
    protected int maxConcurrentThreads;

    static final String KEY_CONDITION_TYPE = "type";
    static final String KEY_CONDITION_DATA = "data";
    static final String KEY_TRIGGER         = "trigger";
    static final String KEY_CONCURRENCY     = "concurrent";
    static final String KEY_ORDERING        = "ordering";
    static final String KEY_AUDIT_OPTION    = "auditOption";
    static final String KEY_AUDIT_SETTINGS  = "auditSettings";
    static final String KEY_CONDITIONS      = "conditions";
    static final String KEY_REDELIVERY      = "redeliveryOptions";
    static final String KEY_REDELIVERY_MAX  = "max";
    static final String KEY_REDELIVERY_INTERVAL = "delayInterval";
    public static final String KEY_DELIVERY_FLAG   = "deliverEnabled";
    public static final String KEY_EXECUTE_FLAG    = "executeEnabled";
    public static final String KEY_JOIN_TIMEOUT    = "joinTimeout";
    public static final String KEY_DOC_PREFETCH_MAX    = "docsPrefetchMax";
    public static final String KEY_DOC_PREFETCH_MIN    = "docsPrefetchMin";
    public static final String KEY_MAX_CONCURRENT_THREADS    = "maxConcurrentThreads";

   
    /**
     * This interface provides a list of behaviors for the ordering mode of the 
     * trigger.
     */
    public interface OrderingMode
    {
        /**
         * Documents are not ordered.
         */	
        public static final int NONE = 0;

        /**
         * Documents are ordered by their publisher id.
         */	
        public static final int BY_PUBLISHER = 1;
        
        /**
         * Documents are ordered according to their document type.
         */	
        public static final int BY_DOC_TYPE = 2;
    }

    /**
     * Passes a null namespace and null data; fields stay at Java defaults until init or
     * setFromData runs.
     */
    protected NSTrigger()
    {
        this(null, null);
    }

    protected NSTrigger(
        Namespace ns,
        IData data)
    {
        super(ns, data);
    }

    /**
     * Indicates whether or not multi-threaded execution of the 
     * trigger conditions is allowed.
     * 
     * @return true      if this trigger allows concurrent (multi-threaded)
     *                   execution; false if this trigger allows serial
     *                   (single-threaded) execution only.
     */
    public boolean allowsConcurrent()
    {
        return isConcurrent;
    }

    /**
     * A null or empty array clears conditions to null. Entries are skipped silently when their
     * type has no factory or they lack a non-null data entry. If every entry is skipped, the
     * result is an empty array rather than null.
     */
    public void buildConditions(IData[] data)
    {
        if (data == null || data.length == 0)
        {
            this.conditions = null;
            return;
        }

        List list = new ArrayList();

        for (int i=0; i<data.length; ++i)
        {
            IDataCursor dc = data[i].getCursor();

            String type = (String)IDataUtil.get(dc, KEY_CONDITION_TYPE);
            // The type may be missing from the entry; whatever getInstance returns for it, a null
            // factory only skips this entry.
            ConditionFactory fac = ConditionFactory.getInstance(type);

            if (fac == null)
            {
                dc.destroy();
                continue;
            }

            // first() positions the cursor on the data key, so the following getValue reads that
            // entry.
            if ((!dc.first(KEY_CONDITION_DATA)) || dc.getValue() == null)
            {
                dc.destroy();
                continue;
            }

            IData condData = (IData)dc.getValue();
            list.add(fac.create(condData));
            dc.destroy();
        }

        // Always replaces the previous conditions, keeping the input order; later lookups depend
        // on that order.
        setConditions((ICondition[])list.toArray(new ICondition[0]));
    }

    /**
     * Returns an <code>com.wm.data.IData</code> object representing the trigger node.
     *
     * @return    an <code>com.wm.data.IData</code> representing this trigger node.
     */
    public IData getAsData() 
    {
        // The superclass data gets one nested "trigger" entry holding this class's fields. Scalars
        // are written as strings because setFromData parses them back from strings.
        IData data = super.getAsData();
        IData localInfo = IDataFactory.create();

        IDataCursor dc = localInfo.getCursor();
        dc.insertAfter(KEY_CONCURRENCY, new Boolean(isConcurrent).toString());
        dc.insertAfter(KEY_ORDERING, new Integer(ordering).toString());
        dc.insertAfter(KEY_AUDIT_OPTION, new Integer(auditOption).toString());
     
        // Relies on auditSettings being non-null; both init and setFromData assign it.
        IData auditData = auditSettings.getAsData();
        dc.insertAfter(KEY_AUDIT_SETTINGS, auditData);
        
        // Null conditions are written as a null value; reading it back through setFromData gives
        // null conditions again.
        dc.insertAfter(KEY_CONDITIONS, persistConditions());

        // Redelivery max and interval are nested under their own key, matching the nested read in
        // setFromData.
        IData redelivery = IDataFactory.create();
        IDataCursor dc1 = redelivery.getCursor();
        dc1.insertAfter(KEY_REDELIVERY_MAX, 
            new Integer(deliveryMax).toString());
        dc1.insertAfter(KEY_REDELIVERY_INTERVAL, 
            new Long(redeliveryDelay).toString());
        dc1.destroy();

        dc.insertAfter(KEY_REDELIVERY, redelivery);

        dc.insertAfter(KEY_DELIVERY_FLAG, 
            new Boolean(canDeliver).toString());
        dc.insertAfter(KEY_EXECUTE_FLAG,
            new Boolean(canExecute).toString());
        
        dc.insertAfter(KEY_JOIN_TIMEOUT, 
            new Long(joinTimeout).toString());

        dc.insertAfter(KEY_DOC_PREFETCH_MAX,
            String.valueOf(docsPrefetchMax));
        dc.insertAfter(KEY_DOC_PREFETCH_MIN,
            String.valueOf(docsPrefetchMin));
        dc.insertAfter(KEY_MAX_CONCURRENT_THREADS,
            String.valueOf(maxConcurrentThreads));
        dc.destroy();
        dc = data.getCursor();
        dc.insertAfter(KEY_TRIGGER, localInfo);
        dc.destroy();
        return data;
    }

    /**
     * Returns the integer value that specifes the audit option for this trigger.
     *
     * @return the audit option.
     */
    public int getAuditOption()
    {
        return auditOption;
    }

    /**
     * Returns the audit settings for this trigger.
     *
     * @return  an <code>AuditSettings</code> object.
     */
    public AuditSettings getAuditSettings()
    {
        return auditSettings;
    }

    public ICondition getCondition(String name)
    {
        // The first condition whose name equals the argument wins; returns null when none matches.
        for (int i=0; conditions != null && i<conditions.length; ++i)
        {
            if (conditions[i].getName().equals(name))
            {
                return conditions[i];
            }
        }

        return null;
    }

    /**
     * Returns an array of the conditions for the trigger.
     * 
     * @return an array of <code>com.wm.msg.ICondition</code> objects.
     */
    public ICondition[] getConditions()
    {
        return conditions;
    }

    public boolean getDeliveryEnabled()
    {
        return canDeliver;
    }

    /**
     *  Return an array of other NSNode objects that this NSNode needs.
     *
     *  @return an array of <code>NSReference</code> objects indicating the external
     *      resources this node depends on.
     */
    public NSReference[] getDependencies()
    {
        // Without conditions there are no dependencies.
        if (conditions == null)
        {
            return NSReference.REFERENCE_NONE;
        }

        // Sets remove duplicates when several conditions share a document type or service.
        Set documents = new HashSet();
        Set services = new HashSet();

        Iterator iterator;
        for (int i=0; i<conditions.length; ++i)
        {
            List l = conditions[i].getMessageTypes();
            iterator = l.iterator();
            while (iterator.hasNext())
            {
                String msgType = (String)iterator.next();
                documents.add(NSName.create(msgType));
                // The service is added once per message type, so a condition with no message types
                // contributes no service reference.
                NSName serviceName = conditions[i].getServiceName();
                services.add(serviceName);
            }
        }

        // Exact size; all document references come first, then service references.
        NSReference[] dependencies = new NSReference[
            documents.size() + services.size()];

        iterator = documents.iterator();
        int count = 0;
        while (iterator.hasNext())
        {
            dependencies[count] = new NSReference((NSName)iterator.next(), null);
            ++count;
        }

        iterator = services.iterator();
        while (iterator.hasNext())
        {
            dependencies[count] = new NSReference((NSName)iterator.next(), null);
            ++count;
        }

        return dependencies;
    }

    public boolean getExecuteEnabled()
    {
        return canExecute;
    }

    /**
     * Returns the join timeout, in milliseconds.
     */

    public long getJoinTimeout()
    {
        return joinTimeout;
    }

    /**
     * Returns the maximum number of threads this trigger can have under its control 
     * when making concurrent (multi-threaded) executions.
     * 
     * @return the maximum number of active threads to be used by the 
     *         trigger during concurrent processing, or 1 if 
     *         <code>allowsConcurrent()</code> is false.
     */
    public int getMaxConcurrentThreads() 
    {
        return maxConcurrentThreads;
    }

    public int getMaxDeliveryAttempts()
    {
        return deliveryMax;
    }

    public int getMaxDocsPrefetch()
    {
        return docsPrefetchMax;
    }
    
    public int getMinDocsPrefetch()
    {
        return docsPrefetchMin;
    }
    
    /**
     * Returns the ordering mode for the trigger.
     * 
     * @return one of the constant values defined by the <code>NSTrigger.OrderingMode</code> 
     *         interface.
     */
    public int getOrderingMode() 
    {
        return ordering;
    }

    public long getRedeliveryDelay()
    {
        return redeliveryDelay;
    }

    public Values getValues()
    {
        IData data = getAsData();
        return Values.use(data);
    }

    /**
     * Runs only once per instance. Later setFromData calls overwrite fields from the data rather
     * than resetting them here.
     */
    protected void init()
    {
        if (initialized)
            return;

        // For concurrent triggers
        isConcurrent = false;
        ordering = OrderingMode.NONE;

        auditOption = 0;
        auditSettings = new AuditSettings();

        deliveryMax = DEFAULT_DELIVERY_MAX;
        redeliveryDelay = DEFAULT_DELAY_INTERVAL;

        canDeliver = true;
        canExecute = true;

        joinTimeout = DEFAULT_JOIN_TIMEOUT;
        docsPrefetchMax = DEFAULT_DOC_PREFETCH_MAX;
        docsPrefetchMin = DEFAULT_DOC_PREFETCH_MIN;
        maxConcurrentThreads = DEFAULT_MAX_CONCURRENT_THREADS;

        initialized = true;
    }

    /**
     * Returns true whenever conditions exist, whether or not any reference actually matched
     * oldName.
     */
    public boolean nodeChanged(NSName oldName, NSName newName)
    {
        if (conditions == null)
        {
            return false;
        }

        for (int i=0; i<conditions.length; ++i)
        {
            conditions[i].updateReferences(oldName, newName);
        }

        return true;
    }

    /**
     * Writes each condition as the type/data pair that buildConditions reads; null conditions give
     * null.
     */
    protected IData[] persistConditions()
    {
        if (conditions == null)
            return null;

        IData[] data = new IData[conditions.length];

        for (int i=0; i<conditions.length; ++i)
        {
            data[i] = IDataFactory.create();
            IDataCursor dc = data[i].getCursor();
            dc.insertAfter(KEY_CONDITION_TYPE, conditions[i].getType());
            dc.insertAfter(KEY_CONDITION_DATA, conditions[i].getAsData());
            dc.destroy();
        }

        return data;
    }
    
    /**
     * Conditions are tested in array order and the first satisfied one decides; returns null if
     * none is satisfied.
     */
    public NSName resolveServiceName(IMessage data)
    {
        NSName result=null;
        for (int i=0; i<conditions.length; i++)
        {
            if(conditions[i].isSatisfied(data)){
                result = conditions[i].getServiceName();
                break;
            }
        }
        return result;
    }

  /**
   * Sets the audit option for this trigger.
   *
   * @param   option The audit option; values outside 0..1 fall back to 0.
   */
    public void setAuditOption(int option)
    {
        // Only 0 and 1 are kept.
        if (option < 0 || option > 1)
        {
            option = 0;
        }
        auditOption = option;
    }

    /**
     * Sets the audit settings for this trigger.
     *
     * @param   as The audit settings.
     */
    public boolean setAuditSettings(AuditSettings as)
    {
        // Updates the existing settings object through setFromAuditSettings instead of replacing
        // the reference, and returns that call's result.
        return auditSettings.setFromAuditSettings(as);
    }

    public void setConcurrent(boolean flag)
    {
        isConcurrent = flag;
    }
    
    public void setConditions(ICondition[] conds)
    {
        this.conditions = conds;
    }

    public void setDeliveryEnabled(boolean flag)
    {
        canDeliver = flag;
    }

    public void setExecuteEnabled(boolean flag)
    {
        canExecute = flag;
    }

    /**
     *  Populate the contents of this node from the supplied <code>IData</code>, overwriting
     *  any existing property values associated with this node.
     *
     *  @param data   the <code>IData</code> object instance containing new field values
     *      for this node.
     */
    public void setFromData(IData data)
    {
        // Called before the null check, so even a null argument leaves defaults in place on the
        // first call.
        init();

        if(data == null)
            return;

        super.setFromData(data);

        // A fresh instance keeps settings from an earlier load from surviving when the audit key
        // is absent.
        auditSettings = new AuditSettings();
        IData localInfo=null;
        IDataCursor dc = data.getCursor();

        // Without a trigger entry, the remaining fields keep their defaults or earlier values.
        if (! dc.first(KEY_TRIGGER))
        {
            dc.destroy();
            return;
        }
        localInfo = (IData)dc.getValue();
        dc.destroy();

        dc = localInfo.getCursor();
 
        // Boolean.valueOf gives true only for "true", ignoring case; any other string, including
        // "yes", gives false.
        if (dc.first(KEY_CONCURRENCY) && dc.getValue() != null)
        {
            isConcurrent = (Boolean.valueOf((String)dc.getValue())).booleanValue();
        }
        else
        {
            isConcurrent = false;
        }

        if (dc.first(KEY_ORDERING) && dc.getValue() != null)
        {
            // parseInt throws NumberFormatException on a non-numeric string, stopping the load
            // part way. The value is stored without the range check that setOrderingMode applies.
            ordering =  Integer.parseInt((String)dc.getValue());
            
        }
        else
            ordering = OrderingMode.NONE;

        if (dc.first(KEY_AUDIT_OPTION) && dc.getValue() != null)
        {
            auditOption =  Integer.parseInt((String)dc.getValue());
            
        }
        else
            auditOption = 0;

        if (dc.first(KEY_AUDIT_SETTINGS) && dc.getValue() != null)
        {
            auditSettings.setFromData((IData)dc.getValue());
        }
      
        // A present key with a null value reaches buildConditions as null and clears the
        // conditions.
        if (dc.first(KEY_CONDITIONS))
        {
            buildConditions((IData[])dc.getValue());
        }
        else
        {
            setConditions(null);
        }

        // When this key is absent, deliveryMax and redeliveryDelay keep their current values: the
        // defaults from init on the first load, or whatever earlier values they had.
        if (dc.first(KEY_REDELIVERY))
        {
            IDataCursor dc1 = ((IData)dc.getValue()).getCursor();

            if (dc1.first(KEY_REDELIVERY_MAX) && dc1.getValue() != null)
            {
                deliveryMax =  Integer.parseInt((String)dc1.getValue());
            }
            else
                deliveryMax = DEFAULT_DELIVERY_MAX;

            if (dc1.first(KEY_REDELIVERY_INTERVAL) && dc1.getValue() != null)
            {
                redeliveryDelay =  Long.parseLong((String)dc1.getValue());
            }
            else
                redeliveryDelay = DEFAULT_DELAY_INTERVAL;

            dc1.destroy();
        }

        if (dc.first(KEY_DELIVERY_FLAG) && dc.getValue() != null)
        {
            canDeliver = (Boolean.valueOf((String)dc.getValue())).booleanValue();
        }
        else
            canDeliver = true;

        if (dc.first(KEY_EXECUTE_FLAG) && dc.getValue() != null)
        {
            canExecute = (Boolean.valueOf((String)dc.getValue())).booleanValue();
        }
        else
            canExecute = true;

        if (dc.first(KEY_JOIN_TIMEOUT) && dc.getValue() != null)
        {
            joinTimeout = Long.parseLong((String)dc.getValue());
        }
        else
            joinTimeout = DEFAULT_JOIN_TIMEOUT;

        if (dc.first(KEY_DOC_PREFETCH_MAX) && dc.getValue() != null)
        {
            docsPrefetchMax = Integer.parseInt((String)dc.getValue());
        }
        else
            // not present - use the default
            docsPrefetchMax = DEFAULT_DOC_PREFETCH_MAX;

        if (dc.first(KEY_DOC_PREFETCH_MIN) && dc.getValue() != null)
        {
            docsPrefetchMin = Integer.parseInt((String)dc.getValue());
        }
        else
            // not present - use the default
            docsPrefetchMin = DEFAULT_DOC_PREFETCH_MIN;
        
        // Must run after isConcurrent is parsed. A serial trigger always gets 1, ignoring any
        // stored thread count.
        if (isConcurrent)
        {
            if (dc.first(KEY_MAX_CONCURRENT_THREADS) && dc.getValue() != null)
            {
                maxConcurrentThreads = Integer.parseInt((String)dc.getValue());
            }
            else
                // not present - use the default
                maxConcurrentThreads = DEFAULT_MAX_CONCURRENT_THREADS;
        }
        else
        {
            // IT's a serial/sequential trigger, so use an internal value 
            maxConcurrentThreads = 1;
        }

        dc.destroy();
        
    }

    /**
     * Sets the join timeout, in milliseconds.
     */

    public void setJoinTimeout(long timeout)
    {
        joinTimeout = timeout;
    }

    /**
     * Sets the maximum number of threads this trigger can have under its control 
     * when making concurrent (multi-threaded) executions.
     * 
     * @param maxConcurrent  the maximum number of active threads to be used
     *        by the trigger during concurrent processing.
     */
    public void setMaxConcurrentThreads(int maxConcurrent) 
    {
        maxConcurrentThreads = maxConcurrent;
    }

    public void setMaxDeliveryAttempts(int maxRedeliveryAttempts)
    {
        deliveryMax = maxRedeliveryAttempts;
    }

    public void setMaxDocsPrefetch(int maxDocs)
    {
        docsPrefetchMax = maxDocs;
    }

    public void setMinDocsPrefetch(int minDocs)
    {
        docsPrefetchMin = minDocs;
    }
    
    /**
     * Sets the ordering mode for the trigger.
     * 
     * @param mode specifies the ordering mode, one of the constants defined 
     *             in the <code>NSTrigger.OrderingMode</code> interface; any other
     *             value falls back to <code>OrderingMode.NONE</code>.
     */
    public void setOrderingMode(int mode) 
    {
        // Accepts only 0..2, the OrderingMode constants.
        if (mode < OrderingMode.NONE || mode > OrderingMode.BY_DOC_TYPE)
        {
            mode = OrderingMode.NONE;
        }
        ordering = mode;
    }

    public void setRedeliveryDelay(long redeliveryDelay)
    {
        this.redeliveryDelay = redeliveryDelay;
    }
    
    /**
     * setFromData reads the trigger fields from vals.getIData() and also applies
     * NSNode.setFromData to the same data.
     */
    public void setValues(Values vals)
    {
        super.setValues(vals);
        setFromData(vals.getIData());
    }
}
