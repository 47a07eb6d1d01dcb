package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.util.QName;
import com.wm.util.coder.ValuesCodable;

import java.util.Vector;

/**
 * This class represents the logical ordering of <code>mixed</code>
 * content. The interpretation of the mixed content model is that
 * the appearance of the particles in the model can alter in any
 * order for an indefinete number of times.
 *
 */
public class Mixed extends Choice
  implements ValuesCodable, W3CKeys
{
  //------------------------------------------------------------
  //
  // Constructors
  //
  //------------------------------------------------------------

  Mixed(int minOccurs, int maxOccurs, ComplexType owner)
  {
    // Mixed is always model type 4, whatever occurrence bounds are given.
    super(Model.SYMBOL_MIXED, minOccurs, maxOccurs, 4, owner);
  }

  Mixed(ComplexType owner)
  {
    // Defaults to minOccurs 0 and maxOccurs -1, which is unbounded.
    super(Model.SYMBOL_MIXED, 0, -1, 4, owner);
  }

  //------------------------------------------------------------
  //
  // Methods
  //
  //------------------------------------------------------------

  /**
   * A <code>Mixed</code> model factory method.
   */
  
  public static final Mixed createMixed()
  {
    return new Mixed(null);
  }

  /**
   * A <code>Mixed</code> model factory method.
   *
   * @param minOccurs
   * @param maxOccurs
   */
  
  public static final Mixed createMixed(int minOccurs, int maxOccurs)
  {
    return new Mixed(minOccurs, maxOccurs, null);
  }

  /**
   * A <code>Mixed</code> model's de-serialization factory method.
   *
   * @param data        the data used to initialize the model.
   * @param owner       the model owner.
   */
  
  public static final Mixed createMixed(IData data, ComplexType owner)
  {
    // Built with the default bounds first, which setFromData then overwrites from data.
    Mixed model = new Mixed(owner);
    model.setFromData(data);
    return model;
  }
  
  /**
   * A pure-sequence body is merged by sequence rules, and any other body by choice rules. The
   * model's own bounds are then applied. With the defaults (0, -1), a required child "a" comes out
   * as "a*" either way.
   */
  protected Flat[] getFlattenedModel()
  {
      Vector temp = new Vector();
      int minO = this.getMinOccurs();
      int maxO = this.getMaxOccurs();
      if(this.isPureSequence())
      {
          for(int i = 0; i < _children.size(); i++)
          {
              Model model = (Model) _children.elementAt(i);
              int type = model.getType();
              Flat[] tempArray = model.getFlattenedModel();
              mergeSeqName(temp, tempArray, type);
          }
          Flat[] flatArray = convertToFlatArray(temp);
          temp.removeAllElements();
          return updradeSeqChild(flatArray, minO, maxO);
      }
      else
      {
          for(int i = 0; i < _children.size(); i++)
          {
              Model model = (Model) _children.elementAt(i);
              int type = model.getType();
              Flat[] tempArray = model.getFlattenedModel();
              // Children with no flattened form, such as Empty, are skipped.
              if(tempArray!=null)
              {
                  mergeChoiceName(temp, tempArray,type);
              }
          }
          Flat[] flatArray = convertToFlatArray(temp);
          temp.removeAllElements();
          return updradeChoiceChild(flatArray, minO, maxO);

      }
  }

  void pushProduction(NodeWorkspace input)
  {
    return;
  }

  boolean pushProduction(QName value, NonTerminal local, NodeWorkspace objptr)
  {
    return true;
  }
}
