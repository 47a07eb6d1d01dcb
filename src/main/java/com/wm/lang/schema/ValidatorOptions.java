/*
 * Holds a validation mode and the settings derived from it, and converts that mode to and from
 * strings, IData and Values under the key validation_option. Every path that changes the mode goes
 * through setUserOption, which for the default mode reads the maximum error count, ignore-content
 * flag and enabled flag from system properties, and for any other value resets to no validation
 * with fixed settings. Validator.setOptions later copies the maximum error count and
 * ignore-content flag into a validator's workspace.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.IntEnum;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class ValidatorOptions implements ValuesCodable, Cloneable, IDataPortable  {

    /*
     * By Default we start with none
     */
    int _option; 
    int _maxErrors;
    boolean _ignoreContent;
    boolean _validationEnabled;

    /**
     * Shared by all instances and built on the first call to getMetaData.
     */
    private static NSRecord _nsRecord = null;

    // Constants
    public static final int NO_VALIDATION = 1;
    public static final int DEFAULT_VALIDATION = 2;
    public static final int DYNAMIC_VALIDATION = 3;

    public static final String SYS_PROP_MAX_ERRORS = "watt.core.validation.maxErrors";
    public static final String SYS_PROP_IGNORE_CONTENT = "watt.core.validation.ignoreContent";
    public static final String SYS_PROP_VALIDATION_ENABLED = "watt.core.validation.validationEnabled";

    public final String KEY_VALIDATION_OPTION = "validation_option";

    /**
     * Maps the names none, default and dynamic to the mode constants for the string and data
     * conversions.
     */
    static final IntEnum optionEnum = new IntEnum(0);
    static {
        optionEnum.addInt("none", NO_VALIDATION);
        optionEnum.addInt("default", DEFAULT_VALIDATION);
        optionEnum.addInt("dynamic", DYNAMIC_VALIDATION);
    }

    public ValidatorOptions(){
        this(NO_VALIDATION);
    }

    public ValidatorOptions(int userSelection) {
        setUserOption(userSelection);
    }

    public ValidatorOptions(IData values){
        setFromData(values);
    }

    public static final ValidatorOptions createFromString(String value){
        // NO_VALIDATION is passed as the fallback mode for the lookup, and the result is then
        // normalized by setUserOption.
        return new ValidatorOptions(optionEnum.getInt( value, NO_VALIDATION) );
    }

    public String encodeToString() {
        // Since setUserOption only ever stores NO_VALIDATION or DEFAULT_VALIDATION, this yields
        // none or default, never dynamic.
        return optionEnum.getString(getUserOption(),"none");
    }

    public IData getAsData() {
        Object[][] rows={
            {KEY_VALIDATION_OPTION , optionEnum.getString(getUserOption(),"none")}
        };

        return IDataFactory.create(rows);
    }

    public boolean getIgnoreContent () {
        return _ignoreContent;
    }

    public int getMaximumErrors () {
        return _maxErrors;
    }

    public NSRecord getMetaData() {
        /*
         * Describes the available validation options as a record,
         * created once and shared.
         */

        if ( _nsRecord == null ) {
            // Offers only none and default as choices for the option field.
            String[] choices = {"none", "default"};

            _nsRecord = new NSRecord ( null );
            NSField nsf = new NSField(null, KEY_VALIDATION_OPTION, NSField.FIELD_STRING, NSField.DIM_SCALAR);
            nsf.setStringOptions( choices );
            _nsRecord.addField( nsf );
        }

        return _nsRecord;
    }

    public int getUserOption () {
        return _option;
    }

    public Values getValues () {
        Object[][] rows=
        {
            {KEY_VALIDATION_OPTION,optionEnum.getString(getUserOption() ,"none")}
        };

        return new Values(rows);
    }

    /** 
     * 
     * @return boolean ,true if Validation is enabled
     */
    public boolean isValidationEnabled () {
        return _validationEnabled;
    }

    public void setFromData(IData values){
        IDataCursor ic = values.getCursor();

        try {
            // If reading or mapping the option throws, the stack trace is printed and the previous
            // settings stay; the cursor is destroyed either way.
            setUserOption( optionEnum.getInt(IDataUtil.getString(ic,KEY_VALIDATION_OPTION), NO_VALIDATION));
        } catch (Exception e) {
            e.printStackTrace();
        } 

        ic.destroy();
    }

    public void setUserOption ( int userSelection ) {
        switch (userSelection) {
            case DEFAULT_VALIDATION:
                _option = DEFAULT_VALIDATION;
                try {
                    // An absent property gives parseInt a null, which throws
                    // NumberFormatException, so the limit falls back to 1; a non-numeric value
                    // does the same.
                    _maxErrors = Integer.parseInt(System.getProperty(SYS_PROP_MAX_ERRORS ));
                } catch ( NumberFormatException e ) {
                    // fall back to the default
                    _maxErrors = 1;
                }

                // True only when the property is set to "true" ignoring case; absent or any other
                // text gives false.
                _ignoreContent = ( new Boolean(System.getProperty(SYS_PROP_IGNORE_CONTENT ))).booleanValue( );
                String propValue = System.getProperty(SYS_PROP_VALIDATION_ENABLED );
                // Validation stays enabled when the property is unset; when set, only "true" keeps
                // it enabled.
                if ( propValue != null ) {
                    _validationEnabled =  ( new Boolean(propValue)).booleanValue( );
                }else {
                    _validationEnabled = true;
                }

            break;

            // DYNAMIC_VALIDATION lands here too, so a dynamic selection is stored as NO_VALIDATION
            // with one error allowed and validation disabled.
            default:
                // All other values of options are ignored.
                _option = NO_VALIDATION;
                _maxErrors = 1;
                _ignoreContent = false;
                _validationEnabled = false;
            break;
        }
    }

    public void setValues (Values values) {

        try {
            setUserOption( optionEnum.getInt(values.getString(KEY_VALIDATION_OPTION), NO_VALIDATION));
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
}
