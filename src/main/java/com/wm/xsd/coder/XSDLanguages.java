package com.wm.xsd.coder;

import com.wm.util.Name;
import com.wm.xsd.encoding.AnyAttributeCoder;
import com.wm.xsd.encoding.AnyCoder;
import com.wm.xsd.encoding.AttributeCoder;
import com.wm.xsd.encoding.AttributeRefCoder;
import com.wm.xsd.encoding.ComplexTypeCoder;
import com.wm.xsd.encoding.ConstraintCoder;
import com.wm.xsd.encoding.DatatypeCoder;
import com.wm.xsd.encoding.DatatypeV2Coder;
import com.wm.xsd.encoding.DummyCoder;
import com.wm.xsd.encoding.ElementCoder;
import com.wm.xsd.encoding.ElementRefCoder;
import com.wm.xsd.encoding.ImportCoder;
import com.wm.xsd.encoding.LegacyFacetCoder;
import com.wm.xsd.encoding.SchemaCoder;
import com.wm.xsd.encoding.SequenceCoder;
import com.wm.xsd.encoding.WmListV1Coder;
import com.wm.xsd.encoding.WmListV2Coder;
import com.wm.xsd.encoding.WmUnionV1Coder;
import com.wm.xsd.encoding.WmUnionV2Coder;

import java.util.Hashtable;

/**
 * This class is the central repository for all the information related to the 
 * XSD languages including, availability of XSD versions and mapping XSD components
 * to the corresponding encoder/decoder(coder)
 */
class XSDLanguages
{

  //this is a  hash table with keys being the schema version and values, the encodingRegistry
  // <schemaVersion: com.wm.util.Name> <encodingRegistry: EncodingRegistry>
  private static final Hashtable _encodingRegistries = new Hashtable(11) ;

  private static boolean _bootstraped = false ;

  /**
   * Builds the coder registry once and stores it under XSDCoderFactory.VERSION_1_0. Calls after
   * the first successful run do nothing.
   */
  static void bootstrap()
  {
    // The lock is the Class object for this class, resolved once and cached in xSDLanguagesClass.
    // It is the same object as XSDLanguages.class, so every caller of bootstrap is serialized on
    // one monitor.
    synchronized ( xSDLanguagesClass != null ? xSDLanguagesClass : (xSDLanguagesClass = classForName("com.wm.xsd.coder.XSDLanguages")) )
    {
      // The flag is checked inside the lock, so only the first caller fills the registry and later
      // callers skip the registrations.
      if ( !_bootstraped )
      {        
        // Coders are keyed by component Class. Each argument resolves its Class by name on first
        // use and caches it in the matching static field below, so a rerun reuses the resolved
        // classes.
        EncodingRegistry encodingRegistry = new EncodingRegistry() ;
        // Only Exception is caught. A missing class makes classForName throw NoClassDefFoundError,
        // an Error, which leaves this method: no registry is stored, _bootstraped stays false, and
        // the next call tries again. An Exception from register stops the remaining registrations,
        // but the entries made so far are still stored.
        try
        {
          // schema coders
          encodingRegistry.register(xSSchemaClass != null ? xSSchemaClass : (xSSchemaClass = classForName("com.wm.xsd.component.XSSchema")), new SchemaCoder() )  ;
          encodingRegistry.register(xSImportClass != null ? xSImportClass : (xSImportClass = classForName("com.wm.xsd.component.XSImport")), new ImportCoder() )  ;
          encodingRegistry.register(xSAnyClass != null ? xSAnyClass : (xSAnyClass = classForName("com.wm.xsd.component.XSAny")), new AnyCoder() );
          encodingRegistry.register(xSAttributeClass != null ? xSAttributeClass : (xSAttributeClass = classForName("com.wm.xsd.component.XSAttribute")), new AttributeCoder() );
          encodingRegistry.register(xSAnyAttributeClass != null ? xSAnyAttributeClass : (xSAnyAttributeClass = classForName("com.wm.xsd.component.XSAnyAttribute")), new AnyAttributeCoder() );
          encodingRegistry.register(xSAttributeReferenceClass != null ? xSAttributeReferenceClass : (xSAttributeReferenceClass = classForName("com.wm.xsd.component.XSAttributeReference")), new AttributeRefCoder() );
          encodingRegistry.register(xSComplexTypeClass != null ? xSComplexTypeClass : (xSComplexTypeClass = classForName("com.wm.xsd.component.XSComplexType")), new ComplexTypeCoder() );
          encodingRegistry.register(xSElementClass != null ? xSElementClass : (xSElementClass = classForName("com.wm.xsd.component.XSElement")), new ElementCoder() );
          encodingRegistry.register(xSElementReferenceClass != null ? xSElementReferenceClass : (xSElementReferenceClass = classForName("com.wm.xsd.component.XSElementReference")), new ElementRefCoder() );
          encodingRegistry.register(xSSequenceClass != null ? xSSequenceClass : (xSSequenceClass = classForName("com.wm.xsd.component.XSSequence")), new SequenceCoder() );
  
          // facet coders
          encodingRegistry.register(legacyFacetClass != null ? legacyFacetClass : (legacyFacetClass = classForName("com.wm.lang.schema.datatype.LegacyFacet")), new LegacyFacetCoder() );
          // LegacyFacet comes from the datatype package and Constraint from datatypev2, so each
          // facet kind gets its own coder.
          encodingRegistry.register(constraintClass != null ? constraintClass : (constraintClass = classForName("com.wm.lang.schema.datatypev2.Constraint")), new ConstraintCoder() );
  
          // complex wmtype coders
          encodingRegistry.register(v1WmListClass != null ? v1WmListClass : (v1WmListClass = classForName("com.wm.lang.schema.datatype.WmList")), new WmListV1Coder() );
          // The V1 and V2 list and union classes share simple names and differ only by package.
          // Each package name must stay paired with the coder of the same version.
          encodingRegistry.register(v2WmListClass != null ? v2WmListClass : (v2WmListClass = classForName("com.wm.lang.schema.datatypev2.WmList")), new WmListV2Coder() );
          encodingRegistry.register(v1WmUnionClass != null ? v1WmUnionClass : (v1WmUnionClass = classForName("com.wm.lang.schema.datatype.WmUnion")), new WmUnionV1Coder() );
          encodingRegistry.register(v2WmUnionClass != null ? v2WmUnionClass : (v2WmUnionClass = classForName("com.wm.lang.schema.datatypev2.WmUnion")), new WmUnionV2Coder() );
  
          // components mapped to dummy coders
          encodingRegistry.register(xSComplexContentClass != null ? xSComplexContentClass : (xSComplexContentClass = classForName("com.wm.xsd.component.XSComplexContent")), new DummyCoder() );
          // These components are mapped to DummyCoder, so each one has an entry in the registry.
          encodingRegistry.register(xSElementParticleClass != null ? xSElementParticleClass : (xSElementParticleClass = classForName("com.wm.xsd.component.XSElementParticle")), new DummyCoder() );
          encodingRegistry.register(xSSimpleContentClass != null ? xSSimpleContentClass : (xSSimpleContentClass = classForName("com.wm.xsd.component.XSSimpleContent")), new DummyCoder() );
          encodingRegistry.register(xSSimpleTypeClass != null ? xSSimpleTypeClass : (xSSimpleTypeClass = classForName("com.wm.xsd.component.XSSimpleType")), new DummyCoder() );           
          encodingRegistry.register(xSTypeReferenceClass != null ? xSTypeReferenceClass : (xSTypeReferenceClass = classForName("com.wm.xsd.component.XSTypeReference")), new DummyCoder() );    
          encodingRegistry.register(xSWildcardClass != null ? xSWildcardClass : (xSWildcardClass = classForName("com.wm.xsd.component.XSWildcard")), new DummyCoder() );
          // The base Datatype classes of both versions map to DummyCoder, while the concrete
          // subtypes below get DatatypeV2Coder or DatatypeCoder.
          encodingRegistry.register(v1DatatypeClass != null ? v1DatatypeClass : (v1DatatypeClass = classForName("com.wm.lang.schema.datatype.Datatype")), new DummyCoder() );
          encodingRegistry.register(v2DatatypeClass != null ? v2DatatypeClass : (v2DatatypeClass = classForName("com.wm.lang.schema.datatypev2.Datatype")), new DummyCoder() );
          
          //v2 datatypes
          encodingRegistry.register(v2WmAnyUriClass != null ? v2WmAnyUriClass : (v2WmAnyUriClass = classForName("com.wm.lang.schema.datatypev2.WmAnyUri")), new DatatypeV2Coder() );
          // Each registration creates its own DatatypeV2Coder instance; no instance is shared
          // between classes.
          encodingRegistry.register(v2WmBase64BinaryClass != null ? v2WmBase64BinaryClass : (v2WmBase64BinaryClass = classForName("com.wm.lang.schema.datatypev2.WmBase64Binary")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmBooleanClass != null ? v2WmBooleanClass : (v2WmBooleanClass = classForName("com.wm.lang.schema.datatypev2.WmBoolean")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmDecimalClass != null ? v2WmDecimalClass : (v2WmDecimalClass = classForName("com.wm.lang.schema.datatypev2.WmDecimal")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmDoubleClass != null ? v2WmDoubleClass : (v2WmDoubleClass = classForName("com.wm.lang.schema.datatypev2.WmDouble")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmFloatClass != null ? v2WmFloatClass : (v2WmFloatClass = classForName("com.wm.lang.schema.datatypev2.WmFloat")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmHexBinaryClass != null ? v2WmHexBinaryClass : (v2WmHexBinaryClass = classForName("com.wm.lang.schema.datatypev2.WmHexBinary")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmNotationClass != null ? v2WmNotationClass : (v2WmNotationClass = classForName("com.wm.lang.schema.datatypev2.WmNotation")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmQNameClass != null ? v2WmQNameClass : (v2WmQNameClass = classForName("com.wm.lang.schema.datatypev2.WmQName")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmStringClass != null ? v2WmStringClass : (v2WmStringClass = classForName("com.wm.lang.schema.datatypev2.WmString")), new DatatypeV2Coder() );
          //v2 gcType primitive date
          encodingRegistry.register(v2WmDateClass !=null ? v2WmDateClass : (v2WmDateClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmDate")), new DatatypeV2Coder() );
          // These v2 date and time types sit in the gcType subpackage, so their names must include
          // it.
          encodingRegistry.register(v2WmDateTimeClass != null ? v2WmDateTimeClass : (v2WmDateTimeClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmDateTime")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmDurationClass != null ? v2WmDurationClass : (v2WmDurationClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmDuration")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmgDayClass != null ? v2WmgDayClass : (v2WmgDayClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmgDay")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmgMonthClass != null ? v2WmgMonthClass : (v2WmgMonthClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmgMonth")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmgMonthDayClass != null ? v2WmgMonthDayClass : (v2WmgMonthDayClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmgMonthDay")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmgYearClass !=null ? v2WmgYearClass : (v2WmgYearClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmgYear")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmgYearMonthClass != null ? v2WmgYearMonthClass : (v2WmgYearMonthClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmgYearMonth")), new DatatypeV2Coder() );
          encodingRegistry.register(v2WmTimeClass != null ? v2WmTimeClass : (v2WmTimeClass = classForName("com.wm.lang.schema.datatypev2.gcType.WmTime")), new DatatypeV2Coder() );

          //v1 types
          encodingRegistry.register(v1WmBinaryClass != null ? v1WmBinaryClass : (v1WmBinaryClass = classForName("com.wm.lang.schema.datatype.WmBinary")), new DatatypeCoder() );
          // The v1 datatype classes use DatatypeCoder; the datatypev2 classes above use
          // DatatypeV2Coder.
          encodingRegistry.register(v1WmBooleanClass != null ? v1WmBooleanClass : (v1WmBooleanClass = classForName("com.wm.lang.schema.datatype.WmBoolean")), new DatatypeCoder() );
          encodingRegistry.register(v1WmDecimalClass != null ? v1WmDecimalClass : (v1WmDecimalClass = classForName("com.wm.lang.schema.datatype.WmDecimal")), new DatatypeCoder() );
          encodingRegistry.register(v1WmDoubleClass != null ? v1WmDoubleClass : (v1WmDoubleClass = classForName("com.wm.lang.schema.datatype.WmDouble")), new DatatypeCoder() );
          encodingRegistry.register(v1WmFloatClass != null ? v1WmFloatClass : (v1WmFloatClass = classForName("com.wm.lang.schema.datatype.WmFloat")), new DatatypeCoder() );
          encodingRegistry.register(v1WmIntClass != null ? v1WmIntClass : (v1WmIntClass = classForName("com.wm.lang.schema.datatype.WmInt")), new DatatypeCoder() );
          encodingRegistry.register(v1WmIntegerClass != null ? v1WmIntegerClass : (v1WmIntegerClass = classForName("com.wm.lang.schema.datatype.WmInteger")), new DatatypeCoder() );
          encodingRegistry.register(v1WmLongClass != null ? v1WmLongClass : (v1WmLongClass = classForName("com.wm.lang.schema.datatype.WmLong")), new DatatypeCoder() );
          encodingRegistry.register(v1WmRealClass != null ? v1WmRealClass : (v1WmRealClass = classForName("com.wm.lang.schema.datatype.WmReal")), new DatatypeCoder() );
          encodingRegistry.register(v1WmRecurringDurationClass != null ? v1WmRecurringDurationClass : (v1WmRecurringDurationClass = classForName("com.wm.lang.schema.datatype.WmRecurringDuration")), new DatatypeCoder() );
          encodingRegistry.register(v1WmStringClass != null ? v1WmStringClass : (v1WmStringClass = classForName("com.wm.lang.schema.datatype.WmString")), new DatatypeCoder() );
          encodingRegistry.register(v1WmTimeClass != null ? v1WmTimeClass : (v1WmTimeClass = classForName("com.wm.lang.schema.datatype.WmTime")), new DatatypeCoder() );
          encodingRegistry.register(v1WmTimeDurationClass != null ? v1WmTimeDurationClass : (v1WmTimeDurationClass = classForName("com.wm.lang.schema.datatype.WmTimeDuration")), new DatatypeCoder() );
          encodingRegistry.register(v1WmTimePeriodClass != null ? v1WmTimePeriodClass : (v1WmTimePeriodClass = classForName("com.wm.lang.schema.datatype.WmTimePeriod")), new DatatypeCoder() );
          encodingRegistry.register(v1WmUriReferenceClass != null ? v1WmUriReferenceClass : (v1WmUriReferenceClass = classForName("com.wm.lang.schema.datatype.WmUriReference")), new DatatypeCoder() );
          encodingRegistry.register(v1WmStringClass != null ? v1WmStringClass : (v1WmStringClass = classForName("com.wm.lang.schema.datatype.WmString")), new DatatypeCoder() );
        }
        catch (Exception e)
        {
        	// ignore any exception raised while registering the coders
        }	
        
        
        //register this encoding registry to the schema version
        _encodingRegistries.put(XSDCoderFactory.VERSION_1_0, encodingRegistry);
        
        // This is set only after the registry is stored, so once it reads true,
        // getEncodingRegistry(VERSION_1_0) finds the registry.
        _bootstraped = true ;
      }
    }
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lookup
   * can be used inline in the field-caching expressions. Only the message is carried over.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name) ;
    }
    catch (ClassNotFoundException classNotFoundException)
    {
      throw new NoClassDefFoundError(classNotFoundException.getMessage()) ;
    }
  }

  /**
   * Returns null for any version that has no registry, including every version before bootstrap
   * has completed. Only VERSION_1_0 is ever stored.
   */
  static EncodingRegistry getEncodingRegistry(Name schemaVersion)
  {
    return (EncodingRegistry)_encodingRegistries.get(schemaVersion);
  }

  /**
   * This reads true only after a bootstrap run has stored the registry.
   */
  static boolean isBootstraped()
  {
    return _bootstraped ;
  }

  /**
   * Holds the Class used as the bootstrap lock. It stays null until the first bootstrap call.
   */
  static Class xSDLanguagesClass = null ;

  /**
   * Cached Class objects for the registry keys. Each one stays null until bootstrap resolves it,
   * and it is not final because it is assigned there.
   */
  static Class xSSchemaClass = null ;
  static Class xSImportClass = null ;
  static Class xSAnyClass = null ;
  static Class xSAttributeClass = null ;
  static Class xSAnyAttributeClass = null ;  
  static Class xSAttributeReferenceClass = null ;   
  static Class xSComplexTypeClass = null ;
  static Class xSElementClass = null ;
  static Class xSElementReferenceClass = null ;
  static Class xSSequenceClass = null ;

  // facet coders
  static Class legacyFacetClass = null ;
  /**
   * Cached classes for the facet coders, resolved in bootstrap.
   */
  static Class constraintClass = null ;
  
  // complex wmtype coders
  static Class v1WmListClass = null ;
  /**
   * Cached classes for the V1 and V2 list and union coders, resolved in bootstrap.
   */
  static Class v2WmListClass = null ;
  static Class v1WmUnionClass = null ;
  static Class v2WmUnionClass = null ;
  
  // components mapped to dummy coders
  static Class xSComplexContentClass = null ;
  /**
   * Cached classes for the components mapped to DummyCoder, resolved in bootstrap.
   */
  static Class xSElementParticleClass = null ;
  static Class xSSimpleContentClass = null ;
  static Class xSSimpleTypeClass = null ;           
  static Class xSTypeReferenceClass = null ;    
  static Class xSWildcardClass = null ;
  static Class v1DatatypeClass = null ;
  static Class v2DatatypeClass = null ;
  
  //v2 datatypes
  static Class v2WmAnyUriClass = null ;
  /**
   * Cached classes for the v2 datatypes mapped to DatatypeV2Coder.
   */
  static Class v2WmBase64BinaryClass = null ;
  static Class v2WmBooleanClass = null ;
  static Class v2WmDecimalClass = null ; 
  static Class v2WmDoubleClass = null ; 
  static Class v2WmFloatClass = null ;
  static Class v2WmHexBinaryClass = null ;
  static Class v2WmNotationClass = null ;
  static Class v2WmQNameClass = null ;
  static Class v2WmStringClass = null ; 
  //v2 gcType primitive date
  static Class v2WmDateClass = null ;
  /**
   * Cached classes for the v2 date and time types from the gcType subpackage.
   */
  static Class v2WmDateTimeClass = null ;
  static Class v2WmDurationClass = null ;
  static Class v2WmgDayClass = null ;
  static Class v2WmgMonthClass = null ;
  static Class v2WmgMonthDayClass = null ;
  static Class v2WmgYearClass = null ;
  static Class v2WmgYearMonthClass = null ;
  static Class v2WmTimeClass = null ;
  //v1 types
  static Class v1WmBinaryClass = null ;
  /**
   * Cached classes for the v1 datatypes mapped to DatatypeCoder.
   */
  static Class v1WmBooleanClass = null ;
  static Class v1WmDecimalClass = null ;
  static Class v1WmDoubleClass = null ;
  static Class v1WmFloatClass = null ;
  static Class v1WmIntClass = null ;
  static Class v1WmIntegerClass = null ;
  static Class v1WmLongClass = null ;
  static Class v1WmRealClass = null ;
  static Class v1WmRecurringDurationClass = null ;
  static Class v1WmStringClass = null ;
  static Class v1WmTimeClass = null ;
  static Class v1WmTimeDurationClass = null ;
  static Class v1WmTimePeriodClass = null ;
  static Class v1WmUriReferenceClass = null ;
}
