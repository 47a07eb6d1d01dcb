package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.IntEnum;
import com.wm.util.QName;
import com.wm.util.Values;

/**
* NSService represents a service in the Namespace.
*/
public abstract class NSService extends NSNode implements AuditableNSNode {

    /** namespace type key: <b>service</b>. */
    public static final String TYPE_KEY = "service";
    
    /** namespace type <b>service</b>. */
    public static final NSType TYPE = NSType.create(TYPE_KEY);

    // CONSTRUCTION --------------------------------------------------
    
    /** service type: java, flow, spec, etc. */
    NSServiceType svcType;

    /** specification for this service (if any; may be null if signature is non-null). */
    NSName spec;

    /** universal service name for this service (if any; may be null) */
    QName universalName;

    /** signature for this service (if any; may be null if specification is non-null). */
    NSSignature sig;
    
    /** service signature type: both java and spec services can have their signature expressed in different ways */
    int svcSigtype;
    
    /** input validator options */
    int inValidatorOptions;
    /** output validator options */
    int outValidatorOptions;

    /** no validation to be done */
    public static final int NO_VALIDATION = 1;
    /** default validation to be done */
    public static final int DEFAULT_VALIDATION = 2;
    /** option enum for input/output validator option */
    static final IntEnum vOptionEnum = new IntEnum(0);

    // initialize vOptionEnum with known options
    static {
        // Parsing maps a missing or unrecognised option string to NO_VALIDATION. getAsData and
        // getValues omit the key when the value is NO_VALIDATION, so that value survives a round
        // trip.
        vOptionEnum.addInt("none",     NO_VALIDATION);
        vOptionEnum.addInt("default",  DEFAULT_VALIDATION);
    }

    /** service signature type constants */
    /* unknown signature type */
    public static final int SIG_JAVA_UNKNOWN = -1;
    /* ancient Java based service */
    public static final int SIG_JAVA_ANCIENT = 1;
    /* Java 2.x based service */
    public static final int SIG_JAVA_2_x   = 2;
    /* Java 3.0 based service */
    public static final int SIG_JAVA_3_0   = 3;
    /* Java 3.5 based service */
    public static final int SIG_JAVA_3_5   = 4;


    /**
     * service signature type option enum
     * 
     * @see #SIG_JAVA_UNKNOWN
     * @see #SIG_JAVA_ANCIENT
     * @see #SIG_JAVA_2_x
     * @see #SIG_JAVA_3_0
     * @see #SIG_JAVA_3_5
     */
    static final IntEnum sigtypeEnum;
    static {
        // SIG_JAVA_UNKNOWN (-1) is left out on purpose. It is written as "unknown", and because
        // "unknown" has no entry it parses back to -1.
        sigtypeEnum = new IntEnum(0);
        sigtypeEnum.addInt("java ancient", SIG_JAVA_ANCIENT);
        sigtypeEnum.addInt("java 2.x",     SIG_JAVA_2_x);
        sigtypeEnum.addInt("java 3.0",     SIG_JAVA_3_0);
        sigtypeEnum.addInt("java 3.5",     SIG_JAVA_3_5);
    }
    
    /**
     * Audit option indicating whether auditing is enabled
     * or disabled for a service.
     */
    protected int auditOption;
    /**
     * Audit settings for the service.
     */
    protected AuditSettings auditSettings;

    // constants for namespace service nodes
    /** key in data: <b>svc_type</b>. */
    public static final String KEY_NSS_TYPE                       = "svc_type";
    /** key in data: <b>svc_subtype</b>. */
    public static final String KEY_NSS_SUBTYPE                    = "svc_subtype";
    /** key in data: <b>svc_sigtype</b>. */
    public static final String KEY_NSS_SIGTYPE                    = "svc_sigtype";
    /** key in data: <b>svc_spec</b>. */
    public static final String KEY_NSS_SPEC                       = "svc_spec";
    /** key in data: <b>svc_sig</b>. */
    public static final String KEY_NSS_SIG                        = "svc_sig";
    /** key in data: <b>svc_in_validator_options</b>. */
    public static final String KEY_NSS_IN_VALIDATOR_OPTIONS       = "svc_in_validator_options";
    /** key in data: <b>svc_out_validator_options</b>. */
    public static final String KEY_NSS_OUT_VALIDATOR_OPTIONS      = "svc_out_validator_options";
    /** key in data: <b>svc_universal_name</b>. */
    public static final String KEY_NSS_UNIVERSAL_NAME             = "svc_universal_name";
    /** key in data: <b>auditoption</b>. */
    public static final String KEY_NSS_AUDIT_OPTION               = "auditoption";
    /** key in data: <b>auditsettings<b/>**/
    public static final String KEY_NSS_AUDIT_SETTINGS             ="auditsettings";     
    /** 
     * Protected constructor for the Service. For descendants used by the specific
     * protected constructors that use this as super constructor.
     *
     * @param   ns the Namespace holding the Service
     * @param   values   the data representing the Service
     */
    protected NSService(Namespace ns, IData values) {
        // Unlike the NSName constructor, this one does not call init(). auditSettings exists only
        // once init() has run, for example from setFromData.
        super(ns, values);
    }

    /** 
     * Protected constructor for use by specific constructors from descendants.
     *
     * @param   ns the Namespace holding the Service.
     * @param   pkg the package in which this service is located.
     * @param   name    name of the service
     * @param   svcType service type information
     */
    protected NSService(Namespace ns, NSPackage pkg, NSName name, NSServiceType svcType) {
        // spec and sig both stay null here, so getAsData will write KEY_NSS_SIG with a null value
        // until one of them is set.
        super(ns, pkg, name, TYPE);
        this.svcType = svcType;
        // init() touches only the audit fields, so the svcType assigned above is kept.
        init();
    }

    /** 
     * Protected constructor for the Service. For descendants used by the specific
     * protected constructors that use this as super constructor.
     *
     * @param   ns the Namespace holding the Service
     * @param   values   the data representing the Service
     */
    protected NSService(Namespace ns, Values values) {
        super(ns, values);
    }

    // PUBLIC METHODS ------------------------------------------------
    
    /**
     * Get this Service as IData.
     *
     * @return      data representation of this Service.
     * @see         #setFromData( IData )
     */
    public IData getAsData() {
        // Entries go in after the NSNode data, in this order. Exactly one of spec and sig is
        // written, and spec wins when it is set. svcType must be non-null.
        IData values = super.getAsData();
        IDataCursor ic = values.getCursor();
        svcType.setData(ic);
        if (spec != null) {
            ic.insertAfter(KEY_NSS_SPEC, spec);
        }
        else {
            ic.insertAfter(KEY_NSS_SIG, sig);
        }
        // The sigtype is stored as its string name. For example, SIG_JAVA_3_0 is written as "java
        // 3.0" and -1 as "unknown".
        IDataUtil.put(ic, KEY_NSS_SIGTYPE, sigtypeEnum.getString(getServiceSigtype(), "unknown"));
        // The validator keys appear only when the option differs from NO_VALIDATION. An option
        // never set stays 0, which is written with the fallback name "none" and reads back as
        // NO_VALIDATION.
        if (inValidatorOptions != NO_VALIDATION) {
            ic.insertAfter(KEY_NSS_IN_VALIDATOR_OPTIONS, vOptionEnum.getString(getInputValidatorOptions(), "none"));
        }
        if (outValidatorOptions != NO_VALIDATION) {
            ic.insertAfter(KEY_NSS_OUT_VALIDATOR_OPTIONS, vOptionEnum.getString(getOutputValidatorOptions(), "none"));
        }
        if (universalName != null) {
            ic.insertAfter(KEY_NSS_UNIVERSAL_NAME, universalName.getAsData());
        }
        // The audit option is stored as a decimal string because setFromData casts the value to
        // String before parseInt. Writing an Integer here would fail on reload.
        ic.insertAfter(KEY_NSS_AUDIT_OPTION, new Integer(auditOption).toString());
        if (auditSettings != null) {
           ic.insertAfter(KEY_NSS_AUDIT_SETTINGS, auditSettings.getAsData());
        }
        // The cursor is released before the data is returned.
        ic.destroy();
        return values;
    }
    
    public int getAuditOption(){
        return auditOption;        
    }
    
    public AuditSettings getAuditSettings(){
        return auditSettings;
    }
    
    /**
     * Get the input validator options, INTERNAL USE.
     *
     * @return  the service input validator options.
     * @see     #NO_VALIDATION
     * @see     #DEFAULT_VALIDATION
     */
    public int getInputValidatorOptions() {
        return inValidatorOptions;
    }
    
    /**
     * Get the output validator options, INTERNAL USE.
     *
     * @return  the service output validator options.
     * @see     #NO_VALIDATION
     * @see     #DEFAULT_VALIDATION
     */
    public int getOutputValidatorOptions() {
        return outValidatorOptions;
    }
    
    /**
     * Get the service signature type constant.
     *
     * @return the signature type constant of this.
     * @see #SIG_JAVA_UNKNOWN
     * @see #SIG_JAVA_ANCIENT
     * @see #SIG_JAVA_2_x
     * @see #SIG_JAVA_3_0
     * @see #SIG_JAVA_3_5
     * @see #getServiceSigtypeString()
     * @see #setServiceSigtype( int )
     */
    public int getServiceSigtype() {
        return svcSigtype;
    }

    /**
     * Get the service signature type string.
     *
     * @return  the signature type string of this.
     * @see #SIG_JAVA_UNKNOWN
     * @see #SIG_JAVA_ANCIENT
     * @see #SIG_JAVA_2_x
     * @see #SIG_JAVA_3_0
     * @see #SIG_JAVA_3_5
     * @see #getServiceSigtype()
     * @see #setServiceSigtype( String )
     */
    public String getServiceSigtypeString() {
        return sigtypeEnum.getString(svcSigtype, "unknown");
    }
    
    /**
     * Get this Service's service type.
     *
     * @return  the NSServiceType of this Service.
     * @see     #setServiceType( NSServiceType )
     */
    public NSServiceType getServiceType() {
        return svcType;
    }

    /**
     * Get this Service's signature.
     *
     * @return  the NSSignature of this Service.
     * @see     #setSignature( NSSignature )
     */
    public NSSignature getSig() {
        return sig;
    }
    
    /**
     * Get this Service's signature. In the case where the
     * service's specification refers to a service with a
     * signature, that one is returned.
     *
     * @return  the NSSignature of this Service.
     * @see     #setSignature( NSSignature )
     */
    public NSSignature getSignature() {
        // If a spec is named, the signature is taken from the referenced node, and only when that
        // node is a spec-type NSService. The check against this stops a service that names itself
        // from recursing into itself.
        if (spec != null) {
            NSNode snode = getNamespace().getNode(spec);
            if (snode != null && snode != this && snode instanceof NSService) {
                NSService svc = (NSService)snode;
                if (svc.getServiceType().isSpecService()) {
                    return svc.getSignature();
                }
            }
        }
        // setSpecification clears sig, so a spec that does not resolve to a spec service makes
        // this return null.
        return sig;
    }

    /**
     * Get this Service's node name to the service specification to use.
     *
     * @return  NSName of this Service's specification, or <code>null</code>
     *          if this Service does not use a specification.
     * @see     #setSpecification( NSName )
     */
    public NSName getSpecification() {
        return spec;
    }

    /**
     * Get this Service's universal name.
     *
     * @return  QName of this Service's universal name, or <code>null</code>
     *          if this Service does not have a universal name.
     * @see     #setUniversalName( QName )
     */
    public QName getUniversalName() {
        return universalName;
    }

    /**
     * Get this Service as Values.
     *
     * @return      data representation of this Service.
     * @see         #setValues( Values )
     */
    public Values getValues() {
        // This mirrors getAsData for Values. The universal name goes in as Values, while audit
        // settings stay IData, which is what setValues casts them back to.
        Values values = super.getValues();
        svcType.setValues(values);
       
        if (spec != null) {
            values.put(KEY_NSS_SPEC, spec);
        }
        else {
            values.put(KEY_NSS_SIG, sig);
        }
        values.put(KEY_NSS_SIGTYPE, sigtypeEnum.getString(getServiceSigtype(), "unknown"));
        if (inValidatorOptions != NO_VALIDATION) {
            values.put(KEY_NSS_IN_VALIDATOR_OPTIONS, vOptionEnum.getString(getInputValidatorOptions(), "none"));
        }
        if (outValidatorOptions != NO_VALIDATION) {
            values.put(KEY_NSS_OUT_VALIDATOR_OPTIONS, vOptionEnum.getString(getOutputValidatorOptions(), "none"));
        }
        if (universalName != null) {
            values.put(KEY_NSS_UNIVERSAL_NAME, universalName.getValues());
        }
        values.put(KEY_NSS_AUDIT_OPTION, new Integer(auditOption).toString());
        if (auditSettings != null) {
            values.put(KEY_NSS_AUDIT_SETTINGS, auditSettings.getAsData());
        }
        return values;
    }

    /**
     * Initialization: resets the audit option and creates fresh audit settings.
     */
    protected void init() {
    	// 0 is the default audit option and also the value setAuditOption falls back to. Only this
    	// method creates auditSettings.
    	auditOption = 0;
    	auditSettings = new AuditSettings();
    }

    /**
     * Invoke this service. In derived classes these two methods 
     * <code>invoke</code> should be hidden and replaced by methods with 
     * signatures that reflect the service's input and output.
     *
     * @param       input IData representing this invocation's input.
     * @return      IData representing this invocation's output.
     * @exception   Exception if any error occurs.
     */
    public abstract IData invoke(IData input) throws Exception;

    /**
     * Invoke this service. In derived classes these two methods 
     * <code>invoke</code> should be hidden and replaced by methods with 
     * signatures that reflect the service's input and output.
     *
     * @param       input Values representing this invocation's input.
     * @return      Values representing this invocation's output.
     * @exception   Exception if any error occurs.
     */
    public abstract Values invoke(Values input) throws Exception;


    /**
     * Default register callback for services. Can be overridden by
     * subclasses that need to commit changes on registration.
     *
     * @return  true if successful, false if not
     */
    public boolean register() {
    	return true;
    }

    /** Sets the audit option to the specified value; values outside 0..2 reset it to 0. **/
    public void setAuditOption(int option){
    	// Only 0, 1 and 2 are kept; for example, 3 or -1 become 0. The parsers in setFromData and
    	// setValues assign the parsed number without this range check.
    	if (option >= 0 && option <= 2) {
    		auditOption=option;
    	}
    	else {
    		auditOption=0;
    	}
    }
    
    /** Sets the audit settings using values from the specified object **/
    public boolean setAuditSettings(AuditSettings as){
        // This copies into the existing object, so init() must have run first, or auditSettings is
        // null.
        return auditSettings.setFromAuditSettings(as);
    }
    /**
     * Set this Service from IData.
     *
     * @param       values IData representing this Service.
     * @see         #getAsData()
     */
    public void setFromData(IData values) {
        // init() runs before the null check, so null input still yields default audit state. The
        // other fields keep whatever they held before.
        init();
        if (values == null) return;
        super.setFromData(values);
        IDataCursor ic = values.getCursor();
        setServiceType(NSServiceType.create(ic));
        // A non-empty spec takes precedence and sig is then not read at all. An empty string
        // counts as absent.
        String spec = IDataUtil.getString(ic, KEY_NSS_SPEC);
        if (spec != null && spec.length() > 0) {
            setSpecification(NSName.create(spec));
        }
        else {
            // The stored signature may already be an NSSignature object, or it may be its IData
            // form.
            Object sig = IDataUtil.get(ic, KEY_NSS_SIG);
            if (sig instanceof NSSignature) {
                setSignature((NSSignature)sig);
            }
            else {
                // create returns null for a missing entry, and setSignature ignores null. In that
                // case the earlier spec or sig is kept.
                setSignature(NSSignature.create(getNamespace(), IDataUtil.getIData(ic, KEY_NSS_SIG)));
            }
        }
        // A missing or unrecognised sigtype string yields -1, which is SIG_JAVA_UNKNOWN.
        setServiceSigtype(sigtypeEnum.getInt(IDataUtil.getString(ic, KEY_NSS_SIGTYPE), -1));
        setInputValidatorOptions(vOptionEnum.getInt(IDataUtil.getString(ic, KEY_NSS_IN_VALIDATOR_OPTIONS), NO_VALIDATION));
        setOutputValidatorOptions(vOptionEnum.getInt(IDataUtil.getString(ic, KEY_NSS_OUT_VALIDATOR_OPTIONS), NO_VALIDATION));
        // universalName is replaced only when the key is present; otherwise the previous value
        // stays.
        IData temp = (IData)IDataUtil.get(ic, KEY_NSS_UNIVERSAL_NAME);
        if (temp != null) {
            universalName = QName.create(temp);
        }
	// The value must be a String holding an integer. Any other type throws ClassCastException, and
	// non-numeric text throws NumberFormatException.
	if (ic.first(KEY_NSS_AUDIT_OPTION) && ic.getValue() != null) {
		auditOption = Integer.parseInt((String) ic.getValue());
	} else {
		auditOption = 0;
	}
        // The settings are merged into the object init() created above, not replaced.
        if (ic.first(KEY_NSS_AUDIT_SETTINGS) && ic.getValue() != null) {
            if (auditSettings != null ) {
                auditSettings.setFromData((IData) ic.getValue());
            }
        }
        ic.destroy();
    }

    /**
     * Set the input validator options, INTERNAL USE.
     *
     * @param   validatorOptions the service input validator options.
     * @see     #NO_VALIDATION
     * @see     #DEFAULT_VALIDATION
     */
    public void setInputValidatorOptions(int validatorOptions) {
        // The value is stored unchecked, so any int is accepted.
        inValidatorOptions = validatorOptions;
    }
    
    /**
     * Set the output validator options, INTERNAL USE.
     *
     * @param   validatorOptions the service output validator options.
     * @see     #NO_VALIDATION
     * @see     #DEFAULT_VALIDATION
     */
    public void setOutputValidatorOptions(int validatorOptions) {
        outValidatorOptions = validatorOptions;
    }

    /**
     * Set the service signature type constant.
     *
     * @param   svcSigtype the signature type constant.
     * @see #SIG_JAVA_UNKNOWN
     * @see #SIG_JAVA_ANCIENT
     * @see #SIG_JAVA_2_x
     * @see #SIG_JAVA_3_0
     * @see #SIG_JAVA_3_5
     * @see #getServiceSigtype()
     * @see #getServiceSigtypeString()
     */
    public void setServiceSigtype(int svcSigtype) {
        this.svcSigtype = svcSigtype;
    }

    /**
     * Set the service signature type string.
     *
     * @param   svcSigtype the service signature type string.
     * @see #SIG_JAVA_UNKNOWN
     * @see #SIG_JAVA_ANCIENT
     * @see #SIG_JAVA_2_x
     * @see #SIG_JAVA_3_0
     * @see #SIG_JAVA_3_5
     * @see #getServiceSigtype()
     * @see #getServiceSigtypeString()
     */
    public void setServiceSigtype(String svcSigtype) {
        // An unrecognised or null name yields -1 (SIG_JAVA_UNKNOWN).
        this.svcSigtype = sigtypeEnum.getInt(svcSigtype, -1);
    }

    /**
     * Set this Service's service type.
     *
     * @param   svcType - the new service type information for this Service.
     * @see #getServiceType()
     */
    public void setServiceType(NSServiceType svcType) {
        this.svcType = svcType;
    }

    /**
     * Set this Service's signature.
     *
     * @param   sig the new signature for this Service.
     * @see #getSig()
     */
    public void setSignature(NSSignature sig) {
        // sig and spec are mutually exclusive, so setting one clears the other. A null argument is
        // ignored, so neither setter can clear both.
        if (sig != null) {
            spec = null;
            this.sig = sig;
        }
    }

    /**
     * Set this Service's node name to the service specification to use.
     *
     * @param   spec the new specification to be used for this Service.
     * @see #getSpecification()
     */
    public void setSpecification(NSName spec) {
        // Setting a spec drops any own signature; getSignature then resolves through the spec.
        if (spec != null) {
            sig = null;
            this.spec = spec;
        }
    }

    /**
     * Set this Service's universal name.
     *
     * @param   qname new universal name to be used for this Service.
     * @see #getUniversalName()
     */
    public void setUniversalName(QName qname) {
        universalName = qname;
    }

    /**
     * Set this Service from Values.
     *
     * @param       values Values representing this Service.
     * @see         #getValues()
     */
    public void setValues(Values values) {
        // This follows the same steps and precedence as setFromData, reading Values instead of a
        // cursor.
        init();
        if (values == null) return;
        super.setValues(values);
        setServiceType(NSServiceType.create(values));
        String spec = values.getString(KEY_NSS_SPEC);
        if (spec != null && spec.length() > 0) {
            setSpecification(NSName.create(spec));
        }
        else {
            Object sig = values.get(KEY_NSS_SIG);
            if (sig instanceof NSSignature) {
                setSignature((NSSignature)sig);
            }
            else {
                setSignature(NSSignature.create(getNamespace(), values.getValues(KEY_NSS_SIG)));
            }
        }
        // Missing or unknown values map the same way as in setFromData: -1 and NO_VALIDATION.
        setServiceSigtype(sigtypeEnum.getInt(values.getString(KEY_NSS_SIGTYPE), -1));
        setInputValidatorOptions(vOptionEnum.getInt(values.getString(KEY_NSS_IN_VALIDATOR_OPTIONS), NO_VALIDATION));
        setOutputValidatorOptions(vOptionEnum.getInt(values.getString(KEY_NSS_OUT_VALIDATOR_OPTIONS), NO_VALIDATION));
        Values temp = values.getValues(KEY_NSS_UNIVERSAL_NAME);
        if (temp != null) {
            universalName = QName.create(temp);
        }
	// A missing or empty audit option means 0. Non-numeric text throws NumberFormatException, and
	// the 0..2 range is not enforced here.
	String aOption = values.getString(KEY_NSS_AUDIT_OPTION);
	if(aOption != null && aOption.length() > 0) {
		auditOption = Integer.parseInt(aOption);
	} else {
		auditOption = 0;
	}
	// The audit settings entry is expected to hold IData, matching what getValues writes.
	Object settingsValue = values.get(KEY_NSS_AUDIT_SETTINGS);
	if (settingsValue != null)  {
		if (auditSettings != null) {  // just in case
			IData as = (IData) settingsValue;
			auditSettings.setFromData(as);
		}
	}
    }

    /**
     * Get this Service as a String.
     */
    public String toString() {
        // The string form is the node's NSName only.
        return getNSName().toString();
    }
    
    /** 
     * Default unregister callback for services. Can be overridden by
     * subclasses that need to commit changes on unregistration.
     *
     * @return  true if successful, false if not.
     */
    public boolean unregister() {
    	return true;
    }
    
    /**
     * Validate that the universal name is unique.
     * 
     * @return  <code>true</code> if the service's universal name
     *          is unique.
     */
    public boolean validateUniversalName() {
        // The name is valid when it is absent. It is also valid when it is free in both
        // UIDRegistry and the namespace.
        boolean valid = true;
        // check to make sure that the universal name is unique
        QName universalName = getUniversalName();
        if (universalName != null) {
            // Any object bound to the name in UIDRegistry makes it invalid, whichever object that
            // is.
            Object registeredObject = UIDRegistry.find(universalName);
            if (registeredObject != null) {
                // universal name is bound to another object
                valid = false;
            }
            else if (universalName.getNamespace() != null) {
                // create an NSName for the universal name
                NSName name = NSName.create(universalName.getNamespace(), universalName.getNCName());
                // make sure that there isn't a node with that name in the namespace
                if (getNamespace().nodeExists(name)) {
                    // The node check runs only when the QName has a namespace part, because an
                    // NSName is built from that part and the NCName.
                    valid = false;
                }
            }
        }
        return valid;
    }

}
