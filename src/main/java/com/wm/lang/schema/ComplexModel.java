package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ComplexModel class provides an abstract implementation
 * of the order constraint models for complexType definitions.
 * <P>
 */
public abstract class ComplexModel extends Model
    implements ValuesCodable, W3CKeys
{
  //------------------------------------------------------------
  //
  // Data members
  //
  //------------------------------------------------------------

  /** The key that represents a child of this model. */
  public static final String KEY_CM_CHILDREN = "children";

  /**
   * Child models in the order they were added. Serialization, flattening and grammar computation
   * all walk this order.
   */
  Vector         /* of Model */ _children = new Vector(1);

  //------------------------------------------------------------
  //
  // Constructors
  //
  //------------------------------------------------------------

  /**
   * Constructs a new complex model set of particles.
   *
   * @param symbol      The name of the complex model particle.
   * @param model       The type of complex model particle.
   */
  protected ComplexModel(QName symbol, int model)
  {
    // Defaults to no owner. Occurrence bounds come from the three-argument constructor below.
    this(symbol, model, null);
  }

  /**
   * Constructs a new complex model set of particles.
   *
   * @param symbol      The name of the complex model particle.
   * @param model       The type of complex model particle.
   * @param owner       The content model type owner.
   */
  ComplexModel (QName symbol, int model, ComplexType owner)
  {
    // Defaults to minOccurs 0 and maxOccurs 1.
    this(symbol, 0, 1, model, owner);
  }  

  /**
   * Constructs a new complex model set of particles.
   *
   * @param minOccurs   Minimum number of occurrences of the particle.
   * @param maxOccurs   Maximum number of occurrences of the particle.
   *                      Use -1 to indicate "infinity". 
   * @param symbol      The name of the complex model particle.
   * @param model       The type of complex model particle.
   * @param owner       The content model type owner.
   */
  ComplexModel (QName symbol, int minOccurs, int maxOccurs, int model, ComplexType owner)
  {
    super(symbol, minOccurs, maxOccurs, model, owner);
  }

  //------------------------------------------------------------
  //
  // Methods
  //
  //------------------------------------------------------------

  /**
   * method that is used to to add a model as a child
   * @param model
   */
  public  void addModel(Model model)
  {
    // The child takes this model's owner and replaces any owner it had. A later setOwner on this
    // model reassigns it again.
    model.setOwner(_owner);
    _children.addElement(model);    
  }

  /**
   * method that enumerated existing list of models
   * @return Enumeration
   */
  public  Enumeration children()
  {
    if (_children == null) return null;
    
    return _children.elements();
  }

  /**
   * grammar that is used to compute an LF grammar.
   * @param addTo
   * @param        terminalSet
   * @param        wildCardTerminals
   * @param        suffix
   * @return int value
   */
  protected int computeLFGrammar(Vector addTo, Hashtable terminalSet, Vector wildCardTerminals, int suffix)
  {
    int local_suffix = suffix;
    for (int i = 0, size = _children.size(); i < size; ++i)
    {        
        local_suffix = ((Model)_children.elementAt(i)).computeLFGrammar(addTo, terminalSet, wildCardTerminals, local_suffix);
    }    
    return local_suffix;
  }

  /**
   * Adds the productions of an anchor with one alternative per child, as a choice and an all
   * group have them. count is the next free sequence number; the next one after these
   * productions is returned.
   */
  protected final int addAlternatives(Vector productions, int count, Symbol first)
  {
    int jj = _children.size();
    Object[] prods;
    // Each child gives one alternative made of its start symbol alone. For example, with
    // children A, B and C, and count 5, the productions are S5 -> A | B | C.
    if (jj > 0)
    {
        prods = new Object[_children.size()];
        for (int ii = 0; ii < jj; ++ii)
        {
            Symbol[] prod = new Symbol[1];
            prod[0] = ((Model)_children.elementAt(ii)).getStartSymbol();
            prods[ii] = prod;
        }
    }
    else
    {
        // With no children, the only alternative is the empty production Symbol.NULL.
        prods = new Object[1];
        Symbol[] prod = new Symbol[1];
        prod[0] = Symbol.NULL;
        prods[0] = prod;
    }

    addToProductions(first, prods, productions);

    // Occurrence productions are added only when there are children. An empty group just
    // makes its anchor the start symbol.
    if (jj > 0)
    {
        return createProductions(productions, count, first);
    }
    setStartSymbol(first);
    return count;
  }

  /**
   * method to convert a vector to an array
   * @param vec
   * @return Flat[]
   */
  static Flat[] convertToFlatArray(Vector vec)
  {
       Flat[] flatArray = new Flat[vec.size()];
       for(int i=0; i<vec.size(); i++)
       flatArray[i] = (Flat)vec.elementAt(i);
       return flatArray;
  }
  
  /**
   * method that is used to retrieve this object as an
   * idata object
   * @return IData object representing this model.
   */
  public IData getAsData()
  {
    IData val = super.getAsData();
    IDataCursor ic = val.getCursor();
    // Stores the live Vector of Model objects, not converted data. setFromData accepts either
    // form.
    ic.insertAfter(KEY_CM_CHILDREN, _children);
    ic.destroy();
    return val;
  }

    /**
     * retrieving a flattened model for this model
     * @return Flat[]
     */
  Flat[] getFlattenedModel()
  {
    // This class yields no flattened form. Subclasses such as Mixed supply one.
    return null;
  }

  /**
   * method that is used to retrieve the values associated with
   * this model.
   * @return  Values object
   */
  public Values getValues()
  {
    // Like getAsData, this puts the live child Vector into the Values.
    Object[][] pairs = {{ KEY_CM_CHILDREN, _children }};
    return super.getValues().copyFrom(new Values(pairs));
  }

  /**
   * method that is used to retrieve the values as a view.
   * @return Values object.
   */
  public Values getView()
  {
    // Unlike getValues, each child here is converted to its own view, giving a Values array under
    // the same key.
    int size = _children.size();
    Values[] valuesArray = new Values[size];
    for (int i = 0; i < size; i++)
      valuesArray[i] = ((Model)_children.elementAt(i)).getView();
         
    Object[][] pairs = {{ KEY_CM_CHILDREN, valuesArray }};
    return super.getView().copyFrom(new Values(pairs));
  }

  /**
   * Determine if the model is a purely sequential set of models
   * @return
   */
  boolean isPureSequence()
  {
    for(int i = 0; i < _children.size(); i++)
    {
      Model model = (Model) _children.elementAt(i);
      switch(model.getType())
      {
        case 1:
        case 6:
        {
          break;
        }
        case 2:
        {
            if(!((Sequence)model).isPureSequence())
              return false;
            break; 
        }
        default:
          return false;
      }      
    }
    return true;
  }  

  /**
   * method that is used to merge the choice name
   * @param holder
   * @param source
   * @param type
   * @return
   */
  static Vector mergeChoiceName(Vector holder, Flat[] source, int type)
  {
    for(int i = 0; i < source.length; i++)
    {
      FlatImpl sourceItem = (FlatImpl) source[i];
            
      boolean found = false;            
      QName symbolName = sourceItem.getSymbol();
      
      // type 6 models and ANY items are copied as they are, others are merged by symbol
      if(holder == null || holder.size() == 0 || type == 6  ||  sourceItem.isAny())
      {
          holder.addElement(sourceItem);                             	
      }
      else
      {
        for(int k = 0, mysize = holder.size(); k < mysize; k++)
        {
          FlatImpl holderItem   =  (FlatImpl) holder.elementAt(k);
          QName    holderName  =  holderItem.getSymbol();

          if(symbolName.equals(holderName))
          {
            found = true;
            break;
          }
        }
        if(!found)
        {
          // A symbol not yet present is added as optional.
          sourceItem.setRequired(false);          
          holder.addElement(sourceItem);
        }
        else
        {
          for(int j = 0; j < holder.size(); j++)
          {
            FlatImpl vecItem  = (FlatImpl) holder.elementAt(j);
            QName vecName     = vecItem.getSymbol();
            
            if(vecName.equals(symbolName))
            {
              // A symbol already present marks the existing entry repeatable, and the source item
              // is dropped.
              vecItem.setRepeatable(true);
              break;
            }
          } 
        }        
      }
    }
    return holder;    
  }
  
  /**
   * method that is used to merge flat values to a sequence.
   * @param holder
   * @param source
   * @param type
   * @return Vector
   */  
  static Vector mergeSeqName(Vector holder, Flat[] source, int type)
  {
    for(int i = 0; i < source.length; i++)
    {
      FlatImpl sourceItem     = (FlatImpl) source[i];            
      QName    symbolName     = sourceItem.getSymbol();            
      boolean found   = false;            

      //dont uniquefy type 6 models and dont uniquefy ANY, otherwise we gonna lose it (it removes all similar symbols)
      if(holder == null || holder.size() == 0 ||  type == 6  || sourceItem.isAny())
      {
        holder.addElement(sourceItem);
      }
      else // uniquefy elements
      {
        for(int k = 0, mysize = holder.size(); k < mysize; k++)
        {
          FlatImpl holderItem   =  (FlatImpl) holder.elementAt(k);
          QName    holderName  =  holderItem.getSymbol();

          if(symbolName.equals(holderName))
          {
            found = true;
            break;
          }
        }
        if(!found)
        {
          holder.addElement(sourceItem);
        }
        else
        {
          for(int j = 0; j < holder.size(); j++)
          {
            FlatImpl vecItem  = (FlatImpl) holder.elementAt(j);
            QName vecName     = vecItem.getSymbol();
            
            if(vecName.equals(symbolName))
            {
               // The merged entry is required if either occurrence was required. For example,
               // optional "a" plus required "a" gives "a+", and two optional ones give "a*".
               if(sourceItem.isRequired() == true)
               {
                 vecItem.setRepeatable(true);
                 vecItem.setRequired(true);                
                 break; 
               }
               else if (vecItem.isRequired() == true)
               {
                 vecItem.setRepeatable(true);
                 vecItem.setRequired(true);                                 
               }
               else
               {
                 vecItem.setRepeatable(true);
                 vecItem.setRequired(false);
               }
               break; 
            }
          } 
        }
      }      
    }
    return holder;    
  }

  public void  removeAllModels()
  {
    _children.removeAllElements();
  }
  
  /**
   * method is required that is used to remove a model from
   * this child model.
   * @param model the model to remove from this model.
   */
  void  removeModel(Model model)
  {
    _children.removeElement(model);
  }
 
  /**
   * Removing a model by its symbol has no effect.
   * @param Symbol the symbol of the model.
   */
  void  removeModel(QName Symbol)
  {
  }
  
  /**
   * method that sets the values of this model from an IData object.
   * @param idata to set this models values from.
   */
  public void setFromData(IData values)
  {
    super.setFromData(values);
    IDataCursor ic = values.getCursor();
    // This replaces the children. A missing or non-Vector value leaves an empty list.
    Object obj = IDataUtil.get(ic, KEY_CM_CHILDREN);
    ic.destroy();
    if (obj instanceof Vector)
    {
      Vector models = (Vector)obj;
      int size = models.size();
      _children = new Vector(size);
      for (int i = 0; i < size; i++)
      {
        obj = models.elementAt(i);
        Model aModel;
        // Elements may be IData or already-built Model objects, which are round-tripped through
        // getAsData. Any other element type throws ClassCastException. Children come from
        // Model.create with this model's current owner, and null results are dropped.
        if (obj instanceof IData)
          aModel = Model.create((IData)obj, _owner);
        else {
          IData val = ((Model)obj).getAsData();
          aModel = Model.create(val, _owner);
        }
        if (aModel != null)
          _children.addElement(aModel);
      }
    }
    else
      _children = new Vector(1);
  }

  /**
   * method that is used to set the owner for this model and all child models.
   * @param owner the content type owner for this model.
   */
  public void setOwner(ComplexType owner)
  {
    // The superclass call runs first so _owner holds the new owner before the children copy it.
    // The whole subtree is updated recursively.
    super.setOwner(owner);
    Enumeration enumeration = _children.elements();
    while (enumeration.hasMoreElements())
    {
      Model model = (Model)enumeration.nextElement();
      model.setOwner(_owner);
    }      
  }

  /**
   * method that is used to set the values associated with this model.
   * @param values
   */
  public void setValues(Values values)
  {
    super.setValues(values);
    Object obj = values.get(KEY_CM_CHILDREN);
    if (obj instanceof Vector)
    {
      Vector models = (Vector)obj;
      int size = models.size();
      _children = new Vector(size);
      for (int i = 0; i < size; i++)
      {
        obj = models.elementAt(i);
        Model aModel;
        // This is the Values counterpart of setFromData. Elements are Values or Model objects, and
        // null results from Model.create are dropped.
        if (obj instanceof Values)
          aModel = Model.create((Values)obj, _owner);
        else {
          Values val = ((Model)obj).getValues();
          aModel = Model.create(val, _owner);
        }
        if (aModel != null)
          _children.addElement(aModel);
      }
    }
    else
      _children = new Vector(1);
  }

  /**
   * method that is used to retrieve this object in string form.
   * @return String
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(new StringBuffer(" models = ").append(_children).toString());
    return sb.toString();
  }

  /**
   * method that is used to walk downward and make sure that the children are set to repeteable.
   * @param flatArray
   * @param minO
   * @param maxO
   * @return Flat[]
   */
  static Flat[] updradeChoiceChild(Flat[] flatArray, int minO, int maxO)
  {
    for(int i = 0; i < flatArray.length; i++)
    {
        FlatImpl flatImpl = (FlatImpl) flatArray[i];
        if(maxO > 1 || maxO == -1)
            flatImpl.setRepeatable(true);
        flatImpl.setRequired(false);
    }
    return flatArray;
  }
  
  /**
   * method that is used to walk downward and push up required and repeatable facets.
   * @param flatArray
   * @param minO
   * @param maxO
   * @return
   */
  static Flat[] updradeSeqChild(Flat[] flatArray, int minO, int maxO)
  {
    for(int i = 0; i < flatArray.length; i++)
    {    
      FlatImpl flatImpl = (FlatImpl) flatArray[i];
      // Items that are already optional and repeatable ("*") cannot be widened further.
      if(flatImpl.isRepeatable() && !flatImpl.isRequired())
          continue;
      if(flatImpl.isRepeatable() || flatImpl.isRequired())
      {
          if(flatImpl.isRepeatable() && flatImpl.isRequired())
          {
              // A repeatable required item ("+") under a minO of 0 becomes optional ("*").
              if(minO == 0)
              {
                  flatImpl.setRepeatable(true);
                  flatImpl.setRequired(false);
              }
          }
          else
          {
            if(!flatImpl.isRepeatable() && flatImpl.isRequired())
            {
              if(minO == 0 && maxO == 1)
              {
                flatImpl.setRepeatable(false);
                flatImpl.setRequired(false);                
              }
              if(minO == 1)
              { 
                if(maxO > 1 || maxO == -1)
                {
                  flatImpl.setRepeatable(true);
                  flatImpl.setRequired(true);
                }
              }
              if(minO == 0)
              { 
                if(maxO > 1 || maxO == -1)
                {
                  flatImpl.setRepeatable(true);
                  flatImpl.setRequired(false);
                }
              }                          
            }             
          }
      }
      else
      {             
          if(!flatImpl.isRepeatable() && !flatImpl.isRequired())
          {
            if(maxO > 1 || maxO == -1)
            {
              flatImpl.setRepeatable(true);
              flatImpl.setRequired(false);
            }
          }
      }
    }
    return flatArray;
  }
}
