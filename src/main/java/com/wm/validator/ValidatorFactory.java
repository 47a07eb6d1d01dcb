/*
 * Maps numeric type codes to validators in two ways. A static table, filled once at class load
 * with one shared validator per code, answers through the singleton whether a code is numeric. The
 * static getValidatorInstance methods instead build a new validator on each call and give it a
 * locale. Date, time and datetime codes all resolve to date validators.
 */
package com.wm.validator;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * Creates a Validator based on the Integer specified.  TYPES are defined in 
 * the factory.
 *
 */



public class ValidatorFactory {

  /**
   * Boxed codes used as keys of validatorMap; HashMap compares keys with equals, so any Integer of
   * the same value finds the entry. UNKNOWN (-1) and NOT_VALIDATED (0) get no entry.
   */
  public final static Integer VALIDATOR_TYPE_UNKNOWN = new Integer(-1);
  public final static Integer VALIDATOR_TYPE_NOT_VALIDATED = new Integer(0);
  public final static Integer VALIDATOR_TYPE_BYTE = new Integer(101);
  public final static Integer VALIDATOR_TYPE_CHARACTER = new Integer(102);
  public final static Integer VALIDATOR_TYPE_DOUBLE = new Integer(103);
  public final static Integer VALIDATOR_TYPE_FLOAT = new Integer(104);
  public final static Integer VALIDATOR_TYPE_INTEGER = new Integer(105);
  public final static Integer VALIDATOR_TYPE_LONG = new Integer(106);
  public final static Integer VALIDATOR_TYPE_SHORT = new Integer(107);
  public final static Integer VALIDATOR_TYPE_DATE = new Integer(108);
  public final static Integer VALIDATOR_TYPE_STRING = new Integer(109);
  public final static Integer VALIDATOR_TYPE_TIME = new Integer(110);
  public final static Integer VALIDATOR_TYPE_DATETIME = new Integer(111);  
  public final static Integer VALIDATOR_TYPE_BOOLEAN = new Integer(112);
    
  /**
   * Primitive copies of the boxed codes, needed because switch case labels must be constants; each
   * must equal its VALIDATOR_TYPE_ counterpart, e.g. 105 for integer, or the map and the switch
   * disagree.
   */
  public final static int TYPE_BYTE = 101;
  public final static int TYPE_CHARACTER = 102;
  public final static int TYPE_DOUBLE = 103;
  public final static int TYPE_FLOAT = 104;
  public final static int TYPE_INTEGER = 105;
  public final static int TYPE_LONG = 106;
  public final static int TYPE_SHORT = 107;
  public final static int TYPE_DATE = 108;
  public final static int TYPE_STRING = 109;
  public final static int TYPE_TIME = 110;
  public final static int TYPE_DATETIME = 111;
  public final static int TYPE_BOOLEAN = 112;

  private static HashMap validatorMap;

  private static ValidatorFactory _validatorFactory;
    
  static {
        validatorMap = new HashMap();
        
        BooleanValidator the_Boolean_Validator = new BooleanValidator();
        validatorMap.put(VALIDATOR_TYPE_BOOLEAN,the_Boolean_Validator);

        ByteValidator the_Byte_Validator = new ByteValidator();
        validatorMap.put(VALIDATOR_TYPE_BYTE,the_Byte_Validator);

        CharacterValidator the_Character_Validator = new CharacterValidator();
        validatorMap.put(VALIDATOR_TYPE_CHARACTER,the_Character_Validator);

        DoubleValidator the_Double_Validator = new DoubleValidator();
        validatorMap.put(VALIDATOR_TYPE_DOUBLE,the_Double_Validator);

        FloatValidator the_Float_Validator = new FloatValidator();
        validatorMap.put(VALIDATOR_TYPE_FLOAT,the_Float_Validator);

        IntegerValidator the_Integer_Validator = new IntegerValidator();
        validatorMap.put(VALIDATOR_TYPE_INTEGER,the_Integer_Validator);

        LongValidator the_Long_Validator = new LongValidator();
        validatorMap.put(VALIDATOR_TYPE_LONG,the_Long_Validator);

        ShortValidator the_Short_Validator = new ShortValidator();
        validatorMap.put(VALIDATOR_TYPE_SHORT,the_Short_Validator);

        // One DateValidator object serves all three date-related keys, so the map holds ten
        // distinct validators under twelve keys.
        DateValidator the_Date_Validator = new DateValidator();
        validatorMap.put(VALIDATOR_TYPE_DATE,the_Date_Validator);
        validatorMap.put(VALIDATOR_TYPE_TIME,the_Date_Validator);
        validatorMap.put(VALIDATOR_TYPE_DATETIME,the_Date_Validator);        

        StringValidator the_String_Validator = new StringValidator();
        
        validatorMap.put(VALIDATOR_TYPE_STRING,the_String_Validator);
        
        _validatorFactory = new ValidatorFactory();
          
    }
    
    private ValidatorFactory()
    {
    }
    
    /**
     * Reads the shared map, so its validators are reused across calls and no locale is set on
     * them. An unknown code, null included, throws an Exception with the ValidatorNotFound message
     * from the ValidatorMessages bundle for aLocale; that throw is not a MissingResourceException,
     * so it passes the catch.
     */
    public boolean checkIfValidatorInstanceIsNumeric(Integer aValidatorType, Locale aLocale) throws Exception
    {
        if(!validatorMap.containsKey(aValidatorType))
        {
            try 
            {
              
              ResourceBundle bundle = ResourceBundle.getBundle("com.wm.validator.resources.ValidatorMessages",aLocale);
              String validatorNotFoundMsg = bundle.getString("ValidatorNotFound");
              throw new Exception(validatorNotFoundMsg);
              
            } catch (MissingResourceException mre)
            {
              mre.printStackTrace();
              throw new Exception(mre);
            }
                    
        }
        
      return ((Validator)validatorMap.get(aValidatorType)).isNumeric();

    }

  public static ValidatorFactory getInstance() 
  {
    return _validatorFactory;
  }
  
    public static Validator getValidatorInstance(Integer aValidatorType)throws Exception
    {
        return getValidatorInstance(aValidatorType, Locale.getDefault());
    }

  /**
   * Builds a fresh validator on every call, unlike the shared map, so setting its locale affects
   * only the caller's copy. TIME, DATE and DATETIME all get a plain DateValidator whose
   * constructor is given nothing telling which was asked for.
   */
  public static Validator getValidatorInstance(Integer aValidatorType, Locale l)throws Exception
  {
      Validator aValidator = null;
    
      try
      {
        // A null code fails here on intValue; that exception, like the one from the default case,
        // lands in the catch below.
        switch(aValidatorType.intValue())
        {
          case TYPE_STRING:
          {
              aValidator = new StringValidator();          
              break;
          }
          case TYPE_DATE : case TYPE_DATETIME : case TYPE_TIME:
          {
              aValidator = new DateValidator();          
              break;
          }          
          case TYPE_INTEGER :
          {
              aValidator = new IntegerValidator();
              break;
          }
          case TYPE_SHORT:
          {              
              aValidator = new ShortValidator();          
              break;
          }
          case TYPE_LONG:
          {
              aValidator = new LongValidator();          
              break;
          }
          case TYPE_FLOAT:
          {
              aValidator = new FloatValidator();          
              break;
          }
          case TYPE_DOUBLE:
          {
              aValidator = new DoubleValidator();
              break;
          }
          case TYPE_BYTE:
          {
              aValidator = new ByteValidator();          
              break;
          }
          case TYPE_CHARACTER:
          {
              aValidator = new CharacterValidator();          
              break;
          }
          case TYPE_BOOLEAN:
          {
             aValidator = new BooleanValidator();
            break;
          }
          default:
          {
            throw new Exception();
          }
        }
      }
      catch (Exception e)
      {
        // Every failure, e.g. code -1 (UNKNOWN), leaves as a new Exception with no message and no
        // cause.
        throw new Exception();
      }
    
      // Reached only when a case assigned aValidator, so it is non-null here.
      aValidator.setLocale(l);
      return aValidator;
  }

}
