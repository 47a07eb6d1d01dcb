package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.IntEnum;
import com.wm.util.Name;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * The event description for publishing events. The event description contains:
 *<ul>
 * <li>The broker event type.</li>
 * <li>Whether the event is guaranteed or volatile</li>
 * <li>The "time to live" of the event before it will be expired (0=forever).</li>
 *</ul>
 */
public class EventDescription
        implements ValuesCodable, IDataPortable, Cloneable {
    private final static boolean debug = false;

    /** Time to live for a published event that is stored without an expiration */
    public final static int FOREVER = 0;

    /** Volatile delivery type */
	public final static int VOLATILE = 0;

    /** Guaranteed delivery type */
	public final static int GUARANTEED = 1;
    /**
     * Maps storage names to ints both ways; readers fall back to VOLATILE and writers to
     * "volatile" for unknown entries.
     */
    private final static IntEnum storageEnum = new IntEnum(VOLATILE);

    //
    // initialize storage Enum's
    //
    static {
        // Parallel arrays: each name must sit at the same index as its value.
        String[] storage = { "volatile", "guaranteed" };
        int[] storageValue= { VOLATILE, GUARANTEED };
        for (int i=0; i<storageValue.length; ++i)
           storageEnum.addInt(storage[i], storageValue[i]); 
    }

    private Name _brokerEventTypeName;
    private int _timeToLive;
    private int _storageType;
    private IData _properties;// set of key-value pairs associated with the event

    /*
     * Default constructor. Intended for use with setValues
     * method
     */
    private EventDescription() {
        // Reached only through create(IData) and create(Values), which fill every field right
        // after; _storageType starts at 0, which is VOLATILE.
        _timeToLive = FOREVER;
    }


    /**
     * Constructor
     */
    private EventDescription(Name brokerEventTypeName,
                     int timeToLive,
                     int storageType) {
        _brokerEventTypeName = brokerEventTypeName;
        _timeToLive = timeToLive;
        _storageType = storageType;
    }
    
    /**
     * super.clone shares fields with the original; only the properties are deep-cloned. If that
     * clone throws, the copy keeps the original's properties object. The
     * CloneNotSupportedException branch is never taken, since this class implements Cloneable.
     */
    public Object clone() {
        EventDescription ed;
        try {
            ed = (EventDescription)super.clone();
            if (_properties != null) {
                try {
                    ed.setProperties(IDataUtil.deepClone(_properties));
                } catch (Exception ex) {}
            }
        } catch(CloneNotSupportedException ex) {
            ed = null;
        }
        return ed;
    }

    /**
     * Create the event description from an IData object
     *
     * @param data IData object
     */
    public final static EventDescription create(IData data) {
        EventDescription ed = new EventDescription();
        ed.setFromData(data);
        return ed;
    }

    /**
     * Create the event description.
     * @param brokerEventTypeName Broker event name
     * @param timeToLive Lifespan of the event, 0=forever.
     * @param storageType VOLATILE or GUARANTEED
     */
    public final static EventDescription create(
        Name brokerEventTypeName,
        int timeToLive,
        int storageType) {
        // A null name yields null rather than an object, since getAsData, getValues and toString
        // all call toString on the name.
        if (brokerEventTypeName == null) {
            return null;
        }
        return new EventDescription(brokerEventTypeName, timeToLive, storageType);
    }
    /**
     * Create the event description
     * @param brokerEventTypeName Broker event name
     * @param timeToLive Lifespan of the event, 0=forever.
     * @param storageType VOLATILE or GUARANTEED
     */
    public final static EventDescription create(
        Name brokerEventTypeName,
        int timeToLive,
        int storageType,
        IData properties) {
        EventDescription ed = create(brokerEventTypeName, timeToLive, storageType);
        if (ed == null) {
            return null;
        }
        ed.setProperties(properties);
        return ed;
    }

    /**
     * @param val Values object
     */
    public final static EventDescription create(Values val) {
        EventDescription ed = new EventDescription();
        ed.setValues(val);
        return ed;
    }

    /**
     * Gets the IData object for this event description
     *
     * @return the IData object for this event description
     */
    public IData getAsData() {
        // Needs a non-null broker event type name, or toString throws NullPointerException. A
        // storage type the enum does not know is written as "volatile".
        Object[][] o ={
                       { "brokerEventTypeName", _brokerEventTypeName.toString() },
                       { "timeToLive", Integer.toString(_timeToLive) },
                       { "storageType", storageEnum.getString(_storageType, "volatile") },
                       { "properties", _properties },
                      };
        return IDataFactory.create(o);
    }

    public Name getBrokerEventTypeName() {
        return _brokerEventTypeName;
    }

    /**
      * Get the properties associated with this Publishable Event.
      *
      * @return properties IData object;
      */
    public IData getProperties() {
        return _properties;
    }

    /**
     * Gets GUARANTEED or VOLATILE.
     *
     * @return <code>int</code> GUARANTEED or VOLATILE
     */
	public int getStorageType() {
		return _storageType;
	}

    /**
     * Get the published event "Time to Live" which indicates how long
     * the event will be stored.
     *
     * @return int `0` is the default, which means FOREVER.
     */
	public int getTimeToLive() {
		return _timeToLive;
	}

    /**
     * Gets the Values object for this event description
     *
     * @return the Values object for this event description
     */
    public Values getValues() {
        // Uses the same keys as getAsData and setValues; change all three together.
        Object[][] o ={
                       { "brokerEventTypeName", _brokerEventTypeName.toString() },
                       { "timeToLive", Integer.toString(_timeToLive) },
                       { "storageType", storageEnum.getString(_storageType, "volatile") },
                       { "properties", _properties },
                      };
        return new Values(o);
    }

    //
    // setters
    //
    public void setBrokerEventTypeName(Name typeName) {
        this._brokerEventTypeName = typeName;
    }
  
    /**
     * Sets the content of this event description from the contents of an
     * IData object.
     */
    public void setFromData(IData data) {
        // A missing or non-numeric timeToLive falls back to FOREVER, because Integer.parseInt
        // throws NumberFormatException for null too. An unknown storage name becomes VOLATILE.
        IDataCursor cursor = data.getCursor();
        _brokerEventTypeName = Name.create(
            IDataUtil.getString(cursor, "brokerEventTypeName"));
        try {
            _timeToLive = Integer.parseInt(IDataUtil.getString(cursor, "timeToLive"));
        } catch (NumberFormatException nfe) {
            // use default, FOREVER
            _timeToLive = FOREVER;
        }
        _storageType = storageEnum.getInt(IDataUtil.getString(cursor, "storageType"), VOLATILE);
        _properties = IDataUtil.getIData(cursor, "properties");
        cursor.destroy();
    }
  
    /**
     * Sets the properties for a Publishable Record, which is IData object of key-value
     * pairs.
     *
     * @param properties IData object of key-value pairs.
     */
    public void setProperties(IData properties) {
        this._properties = properties;
    }

    /**
     * Sets GUARANTEED or VOLATILE.
     *
     * @param newType <code>int</code> The new storage type.
     */
    public void setStorageType(int newType) {
        // Any int is accepted; values other than VOLATILE and GUARANTEED are written out as
        // "volatile".
        _storageType = newType;
    }

    /**
     * Set the event "Time to Live" which indicates how long
     * the event will be stored.
     *
     * @param newTimeToLive 0 is the default, which means forever.
     */
    public void setTimeToLive(int newTimeToLive) {
        _timeToLive = newTimeToLive;
    }
    
    /**
     * Sets the content of this event description from the contents of a
     * Values object.
     */
    public void setValues(Values values) {
        // Same fallbacks as setFromData: FOREVER for a missing or bad timeToLive, VOLATILE for an
        // unknown storage name.
        _brokerEventTypeName = Name.create(values.getString("brokerEventTypeName"));
        try {
            _timeToLive = Integer.parseInt(values.getString("timeToLive"));
        } catch (NumberFormatException nfe) {
            // use default, FOREVER
            _timeToLive = FOREVER;
        }
        _storageType = storageEnum.getInt(values.getString("storageType"), VOLATILE);
        _properties = (IData)values.get("properties");
    }

  public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("eventTypeName=");
      sb.append(this.getBrokerEventTypeName().toString());
      sb.append(", storageType=");
      sb.append(this.storageEnum.getString(_storageType, "volatile"));
      sb.append(", timeToLive=");
      sb.append(Integer.toString(this._timeToLive));
      return sb.toString();
  }      
    // key
    public final static String KEY_ED_BROKER_EVENT_TYPE_NAME = "brokerEventTypeName";
    public final static String KEY_ED_TIME_TO_LIVE = "timeToLive";
    public final static String KEY_ED_STORAGE_TYPE = "storageType";
    public final static String KEY_ED_PROPERTIES = "properties";
}
