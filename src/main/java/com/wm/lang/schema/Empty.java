package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.coder.ValuesCodable;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the EMPTY, or null, set of particles
 * contained in a model.
 *
 */
public class Empty extends Model
  implements ValuesCodable, W3CKeys
{
  //------------------------------------------------------------
  //
  // Constructors
  //
  //------------------------------------------------------------

  Empty(ComplexType owner)
  {
    // Fixed symbol and model type 7. Occurrence bounds take the two-argument superclass defaults.
    super(Model.SYMBOL_EMPTY, 7, owner);
  }

  //------------------------------------------------------------
  //
  // Methods
  //
  //------------------------------------------------------------

  protected int computeLFGrammar(Vector addTo, Hashtable terminalSet, Vector wildCardTerminals, int suffix)
  {
    // An empty model adds no productions and consumes no suffix numbers.
    return suffix;
  }
  
  /**
   * A factory method to make a new empty model.
   */
  
  public static final Empty createEmpty()
  {
    return new Empty(null);
  }
 
  /**
   * A convenience factory method to help deserialize an empty model.
   *
   * @param data        the data used to initialize the new model.
   * @param owner       the new model's owner. 
   * @return Empty
   */
  
  public static final Empty createEmpty(IData data, ComplexType owner)
  {
    Empty model = new Empty(owner);
    model.setFromData(data);
    return model;
  }
  
  protected Flat[] getFlattenedModel()
  {
    // Has no flattened items. Mixed's choice branch skips such null results.
    return null;
  }

  void pushProduction(NodeWorkspace input)
  {
    return;
  }

  boolean pushProduction(QName value, NonTerminal local, NodeWorkspace objptr)
  {
    return true;
  }

  /**
   * Validates this model.
   */ 
  
  void validate(QName[] input, NodeWorkspace wks, String path)
  {
    // Any non-null input means content was present where none is allowed. The error NV-009 names
    // only the first symbol, so callers pass null, not an empty array, for no content.
    if (input != null)
    {
      wks.addError(path,
                   "",
                   "NV-009",
                   new LocalizedMessage(ValidationMessageBundle.class,
                                        ValidationMessageBundle.MESSAGE_INVALID_CONTENTMODEL,
                                        null,
                                        input[0].toString()));
    }
  }
}
