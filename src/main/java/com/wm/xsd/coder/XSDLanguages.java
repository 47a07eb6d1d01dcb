/*
 * Builds, under a lock on the class, one registry that maps each schema component class or
 * datatype class to the coder instance that encodes and decodes it, and stores that registry in a
 * static table under the key XSDCoderFactory.VERSION_1_0, the only version this class ever stores.
 * Callers must run bootstrap first. Until then getEncodingRegistry returns null for every version
 * and isBootstraped returns false. After a successful bootstrap, later calls to bootstrap do
 * nothing, and the registry stays in the table for the life of the class.
 */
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

  /**
   * Becomes true only after the registry has been put into _encodingRegistries, and nothing resets
   * it. So when it is true, the VERSION_1_0 entry exists, and bootstrap will not rebuild it.
   */
  private static boolean _bootstraped = false ;

  /**
   * Idempotent. The first call that completes builds and stores the registry, and each later call
   * only takes the lock, sees the flag set and returns. A call that ends with an Error leaves the
   * flag false, so the next call rebuilds the registry from scratch.
   */
  static void bootstrap()
  {
    // The lock is XSDLanguages.class, so every caller of bootstrap is serialized on one monitor.
    synchronized ( XSDLanguages.class )
    {
      // The flag is tested inside the synchronized block. Two threads that enter bootstrap at the
      // same time therefore cannot both build and store a registry: the second one sees the flag
      // the first one set.
      if ( !_bootstraped )
      {        
        // Coders are keyed by component Class.
        EncodingRegistry encodingRegistry = new EncodingRegistry() ;
        // Only Exception is caught. A missing class throws NoClassDefFoundError, an Error, which
        // leaves this method: no registry is stored and _bootstraped stays false. An Exception from
        // register stops the remaining registrations, but the entries made so far are still stored.
        try
        {
          // schema coders
          encodingRegistry.register(com.wm.xsd.component.XSSchema.class, new SchemaCoder() )  ;
          // Schema structure components each get their own dedicated coder instance, keyed by the
          // component's class object.
          encodingRegistry.register(com.wm.xsd.component.XSImport.class, new ImportCoder() )  ;
          encodingRegistry.register(com.wm.xsd.component.XSAny.class, new AnyCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSAttribute.class, new AttributeCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSAnyAttribute.class, new AnyAttributeCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSAttributeReference.class, new AttributeRefCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSComplexType.class, new ComplexTypeCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSElement.class, new ElementCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSElementReference.class, new ElementRefCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSSequence.class, new SequenceCoder() );
  
          // facet coders
          encodingRegistry.register(com.wm.lang.schema.datatype.LegacyFacet.class, new LegacyFacetCoder() );
          // Constraint comes from the datatypev2 package and LegacyFacet from the datatype
          // package, so the two facet models are kept apart by their registry keys.
          encodingRegistry.register(com.wm.lang.schema.datatypev2.Constraint.class, new ConstraintCoder() );
  
          // complex wmtype coders
          encodingRegistry.register(com.wm.lang.schema.datatype.WmList.class, new WmListV1Coder() );
          // The v1 and v2 WmList classes share a simple name but are distinct Class keys, so each
          // package's list type resolves to its own coder. The WmUnion pair below works the same
          // way.
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmList.class, new WmListV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmUnion.class, new WmUnionV1Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmUnion.class, new WmUnionV2Coder() );
  
          // components mapped to dummy coders
          encodingRegistry.register(com.wm.xsd.component.XSComplexContent.class, new DummyCoder() );
          // These components still get an entry, so the registry holds a coder for them. Each
          // registration creates a fresh DummyCoder instead of sharing one instance.
          encodingRegistry.register(com.wm.xsd.component.XSElementParticle.class, new DummyCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSSimpleContent.class, new DummyCoder() );
          encodingRegistry.register(com.wm.xsd.component.XSSimpleType.class, new DummyCoder() );           
          encodingRegistry.register(com.wm.xsd.component.XSTypeReference.class, new DummyCoder() );    
          encodingRegistry.register(com.wm.xsd.component.XSWildcard.class, new DummyCoder() );
          // The datatype base classes of both packages are mapped to DummyCoder, while the
          // concrete datatype classes below are registered with real datatype coders.
          encodingRegistry.register(com.wm.lang.schema.datatype.Datatype.class, new DummyCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.Datatype.class, new DummyCoder() );
          
          //v2 datatypes
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmAnyUri.class, new DatatypeV2Coder() );
          // The v2 primitive datatypes all use DatatypeV2Coder, with one new instance created per
          // registered class.
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmBase64Binary.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmBoolean.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmDecimal.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmDouble.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmFloat.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmHexBinary.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmNotation.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmQName.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.WmString.class, new DatatypeV2Coder() );
          //v2 gcType primitive date
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmDate.class, new DatatypeV2Coder() );
          // The date and time classes live in the datatypev2.gcType subpackage, but they use the
          // same DatatypeV2Coder as the other v2 primitives.
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmDateTime.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmDuration.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmgDay.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmgMonth.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmgMonthDay.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmgYear.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmgYearMonth.class, new DatatypeV2Coder() );
          encodingRegistry.register(com.wm.lang.schema.datatypev2.gcType.WmTime.class, new DatatypeV2Coder() );

          //v1 types
          encodingRegistry.register(com.wm.lang.schema.datatype.WmBinary.class, new DatatypeCoder() );
          // The v1 datatype classes are handled by DatatypeCoder, again with a separate instance
          // per class.
          encodingRegistry.register(com.wm.lang.schema.datatype.WmBoolean.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmDecimal.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmDouble.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmFloat.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmInt.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmInteger.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmLong.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmReal.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmRecurringDuration.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmString.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmTime.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmTimeDuration.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmTimePeriod.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmUriReference.class, new DatatypeCoder() );
          encodingRegistry.register(com.wm.lang.schema.datatype.WmString.class, new DatatypeCoder() );
        }
        catch (Exception e)
        {
        	// ignore any exception raised while registering the coders
        }	
        
        
        //register this encoding registry to the schema version
        _encodingRegistries.put(XSDCoderFactory.VERSION_1_0, encodingRegistry);
        
        // Set only after the put above. A Throwable that is not an Exception skips both the put
        // and this line.
        _bootstraped = true ;
      }
    }
  }

  /**
   * Returns null when bootstrap has not yet run or when schemaVersion is not VERSION_1_0. A null
   * argument makes Hashtable.get throw NullPointerException. Matching relies on Name's equals and
   * hashCode, so an equal Name finds the registry even when it is not the same object as the
   * constant.
   */
  static EncodingRegistry getEncodingRegistry(Name schemaVersion)
  {
    return (EncodingRegistry)_encodingRegistries.get(schemaVersion);
  }

  /**
   * Reads the flag without taking the class lock that bootstrap holds.
   */
  static boolean isBootstraped()
  {
    return _bootstraped ;
  }
}
