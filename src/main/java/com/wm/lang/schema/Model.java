/*
 * Abstract base for XML Schema content-model particles: it holds a symbol, a minOccurs/maxOccurs
 * range and a model type code, converts them to and from IData and Values, and checks a sequence
 * of child names against the model with a table-driven LL(1) parse. The create factories pick the
 * concrete subclass from a type code or from the "modelType" entry of an IData. On the first
 * getParsingTable call, createParsingTable asks the subclass for a left-factored grammar through
 * computeLFGrammar, computes FIRST and then FOLLOW sets over those productions, and fills
 * _parsingTable. That table is cached along with _terminals, _wildCardTerminals and the end
 * symbol. createProductions is the shared helper that expands an occurrence range into
 * productions. validate reads the cache, drives the NodeWorkspace stack from _startSymbol, reports
 * NV-009 errors and stores in the workspace the input position it reached.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.lang.schema.util.HashSet;
import com.wm.lang.schema.util.Iterator;
import com.wm.util.IntEnum;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

//--------------------------------------------------------------------------------
public abstract class Model implements ValuesCodable, W3CKeys, IDataPortable
{
  // Constants.
  static final int DEFAULT_MIN_OCCURS = 0;
  /**
   * Used as the default upper bound by the three-argument constructor and as the case label for
   * the value 1 in createProductions; the field _maxOccurs itself starts at 0, not at this value.
   */
  static final int DEFAULT_MAX_OCCURS = 1;

  /**
   * Marks an unbounded maxOccurs; getAsData, getValues and getView write it as "*", and
   * setFromData and setValues read "*" back as -1.
   */
  public static final int ASTERISK       = -1;
  
  /**
   * Reserved names with no namespace and a "$$" prefix; because '$' is not a legal NCName
   * character, they cannot collide with a real element name.
   */
  static final QName SYMBOL_SEQUENCE = QName.create(null, "$$SEQUENCE");
  static final QName SYMBOL_CHOICE   = QName.create(null, "$$CHOICE");
  static final QName SYMBOL_ALL      = QName.create(null, "$$ALL");
  static final QName SYMBOL_ANY      = QName.create(null, "$$ANY");
  static final QName SYMBOL_MIXED    = QName.create(null, "$$MIXED");
  static final QName SYMBOL_EMPTY    = QName.create(null, "$$EMPTY");
  protected static final QName SYMBOL_DUMMY    = QName.create(null, "$$DUMMY");

  /**
   * Keys for the entries written by getAsData/getValues and read back by setFromData/setValues;
   * "minOccurs" and "maxOccurs" are used as literals alongside them.
   */
  public static final String KEY_M_SYMBOL      = "symbol";
  public static final String KEY_M_MODEL_TYPE  = "modelType";
  public static final String KEY_IS_GLOBAL     = "isGlobal";
  public static final String KEY_DT_IS_EXPANDED  = "isExpanded";

  /**
   * Integer model type codes, mapped to and from their text names through modelEnum.
   */
  public static final int MODEL_SIMPLE   = 1;
  public static final int MODEL_SEQUENCE = 2;
  public static final int MODEL_CHOICE   = 3;
  public static final int MODEL_MIXED    = 4;
  public static final int MODEL_ALL      = 5;  
  /**
   * Fallback code returned by modelEnum lookups when the "modelType" text is missing or not
   * recognised.
   */
  public static final int MODEL_UNKNOWN  = 20;
    
  public static final int MODEL_ANY      = 6;
  public static final int MODEL_EMPTY    = 7;
  /**
   * Has no entry in modelEnum, so getAsData and toString write a dummy model's type as "unknown",
   * and create(int, int, int) returns null for it.
   */
  public static final int MODEL_DUMMY    = 10;
  
  // Maps model type names to their integer codes.
  static final IntEnum modelEnum = new IntEnum(0);
  static {
     // Lookups use getInt(name, MODEL_UNKNOWN) and getString(code, "unknown"), so unmatched values
     // fall back in both directions.
     modelEnum.addInt("simple",   MODEL_SIMPLE  );
     modelEnum.addInt("sequence", MODEL_SEQUENCE);
     modelEnum.addInt("choice",   MODEL_CHOICE  );
     modelEnum.addInt("mixed",    MODEL_MIXED   );
     modelEnum.addInt("all",      MODEL_ALL     );
     modelEnum.addInt("any",      MODEL_ANY     );
     modelEnum.addInt("empty",    MODEL_EMPTY   );
     modelEnum.addInt("unknown", MODEL_UNKNOWN);
  }

  // Data members.
  int             _minOccurs  = DEFAULT_MIN_OCCURS;
  /**
   * Stays 0 when the five-argument constructor rejects its occurrence pair, which leaves a 0..0
   * range; -1 (ASTERISK) means unbounded.
   */
  int             _maxOccurs  = 0;
  QName           _symbol;
  int             _modelType;
  /**
   * Used by getSymbol to reach the owning schema's target namespace, and passed on to the copy by
   * deepClone.
   */
  ComplexType     _owner;
  /**
   * Only setGlobal restricts this flag to simple models; setFromData and setValues assign it for
   * any type.
   */
  boolean          _isGlobal;
  boolean          _isExpanded;

  // System property naming the maxOccurs threshold value
  public static final String SYS_PROP_MAX_OCCURS = "watt.core.schema.maxOccursThresholdValue";
  
  /**
   * Rows are indexed by a non-terminal's grammarIndex. Columns are indexed by the terminal's
   * parsingTableIndex, with the concrete terminals first and the wildcard terminals after them.
   * Each cell holds the Symbol[] alternative to expand, or null for no match.
   */
  Object[][]    _parsingTable;
  /**
   * Set by createProductions or setStartSymbol; validate pushes it as the first non-terminal to
   * expand.
   */
  Symbol        _startSymbol;
  /**
   * The "$" terminal created in createParsingTable and pushed under the start symbol by validate,
   * so the input must end there.
   */
  Symbol        _endSymbol;
  /**
   * validate looks input names up here directly by QName to find their table columns.
   */
  Hashtable     _terminals;        // Initialized in #createParsingTable(NodeWorkspace)
  /**
   * Set back to null by createParsingTable when the grammar has no wildcards; several methods test
   * for null rather than for an empty vector.
   */
  Vector        _wildCardTerminals;
  
  /**
   * Scratch stack for createProductions: productions built for one occurrence chain are pushed
   * here and drained in reverse into the productions vector, so the chain's head ends up after its
   * tail.
   */
  Stack stack;

  private static final int LEFT = 0;
  private static final int RIGHT = 1;

  //--------------------------------------------------------------------------------
  // Constructs a Model from the specified values for the specified owner.
  Model(IData values, ComplexType owner)
  {
    // The owner is assigned before setFromData runs, so the owner is already in place while the
    // fields are read.
    _owner = owner;
    setFromData(values);
  }

  //--------------------------------------------------------------------------------
  // Constructs a Model of specified modelType with the specified occurrences for the specified owner.
  Model(QName particle, int minOccurs, int maxOccurs, int modelType, ComplexType owner)
  {
    _symbol = particle;    
    // Accepts a pair only when minOccurs is at least 0 and maxOccurs is either at least minOccurs
    // or exactly -1; for example (2, 1) is rejected and the fields keep 0 and 0. This is the same
    // test as isValid.
    if (minOccurs >= 0 &&
        ((maxOccurs > -1 && maxOccurs >= minOccurs) || maxOccurs == ASTERISK)
       )
    {
      _minOccurs = minOccurs;
      _maxOccurs = maxOccurs;
    }

    _modelType = modelType;
    _owner = owner;
  }

  //--------------------------------------------------------------------------------
  // Constructs a Model of specified modelType with default occurrences for the specified owner.
  Model(QName symbol, int modelType, ComplexType owner)
  {
    // Yields an occurrence range of 0..1.
    this(symbol, DEFAULT_MIN_OCCURS, DEFAULT_MAX_OCCURS, modelType, owner);
  }

  //--------------------------------------------------------------------------------
  static protected final void addToProductions(Symbol symbol, Object[] alternatives, Vector productions)
  {
    // Appends a finished production and records its position as the non-terminal's grammarIndex,
    // which later indexes the first array, the follow array and the parsing-table rows.
    Production p = new Production();
    symbol.grammarIndex = productions.size();
    p.nonTerminal = symbol;
    p.alternatives = alternatives;
    productions.addElement(p);
  }

  //--------------------------------------------------------------------------------
  static private final void addToProductions(Stack stack, Vector productions)
  {
    // Popping reverses push order, so the production pushed last (the end of a chain) receives the
    // lowest grammarIndex. computeFirst walks productions in index order and reads the FIRST sets
    // of the non-terminals an alternative refers to, so each referenced tail must already be
    // computed when its head is reached.
    while ( !stack.empty() )
    {
      Object next = stack.pop();
      Production p = (Production)next;
      // The grammarIndex is assigned only here for stacked productions; pushProductionToStack
      // leaves it unset.
      p.nonTerminal.grammarIndex = productions.size();
      productions.addElement(p);
    }
  }

  //--------------------------------------------------------------------------------
  static private final void applyRule2(Symbol left, Symbol b, int bPos, Symbol[] alpha, Object[] first, HashSet[] follow)
  {
    // FOLLOW rule for A -> alpha B beta: everything in FIRST(beta) except the null marker joins
    // FOLLOW(B), and when beta can be empty FOLLOW(A) is also copied in through applyRule3.
    int bIndex = b.grammarIndex;
    // Computes FIRST of the symbols after position bPos; a null result means nothing was found for
    // them.
    HashSet firstBeta = computeFirst(bPos + 1, alpha, first);

    if ( firstBeta == null )
    {
      return;
    }

    HashSet followB = follow[bIndex];
    boolean nullFound = false;

    if ( followB == null )
    {
      followB = new HashSet();
    }

    for ( Iterator it = firstBeta.iterator(); it.hasNext(); )
    {
      Object next = it.next();
      // Symbol.NULL stands for the empty derivation and is never placed in a FOLLOW set.
      if ( next == Symbol.NULL )
      {
        nullFound = true;
      }
      else
      {
        followB.add(next);
      }
    }

    // The set is written back because a new one is created when B had no FOLLOW entry yet.
    follow[bIndex] = followB;

    if ( nullFound )
    {
      applyRule3(left, b, follow);
    }    
  }

  //--------------------------------------------------------------------------------
  static private final void applyRule3(Symbol left,Symbol b,HashSet[] follow)
  {
    // Copies FOLLOW(left) into FOLLOW(b) for the case where b is last, or everything after b can
    // be empty.
    HashSet followLeft = follow[left.grammarIndex];
    HashSet followB = follow[b.grammarIndex];

    // If the left side has no FOLLOW set yet, nothing is copied. computeFollow makes a single pass
    // with no repeat until the sets stop changing, so the result depends on the order in which
    // productions are visited.
    if ( followLeft == null )
    {
      return;
    }

    if ( followB == null )
    {
      followB = new HashSet();
    }

    for ( Iterator it = followLeft.iterator(); it.hasNext(); )
    {
      Object object = it.next();
      followB.add(object);
    }

    follow[b.grammarIndex] = followB;
  }

  //--------------------------------------------------------------------------------
  //Compute the first sets for Xi through Xn
  static private final HashSet computeFirst(int startIndex, Symbol[] alpha, Object[] first)
  {
    // Computes FIRST of alpha[startIndex..]: a terminal ends the scan, and a non-terminal adds its
    // FIRST set without the null marker, with the scan going on only if that set contained the
    // null marker.
    boolean nullInAllXi = true;
    HashSet set = new HashSet();

    for ( int i = startIndex; i < alpha.length; i++ )
    {
      if ( alpha[i].isTerminal() )
      {
        //First(ti) is ti
        set.add(alpha[i]);
        nullInAllXi = false;
        break;
      }
      else
      {
        //Alpha(i) is a non-terminal, so get its first set.
        Symbol[] firstXi = (Symbol[])first[alpha[i].grammarIndex];
        boolean nullFound = false;
        for ( int j = 0; j < firstXi.length; j++ )
        {
          if ( firstXi[j] == Symbol.NULL )
          {
            nullFound = true;
          }
          else
          {
            set.add(firstXi[j]);
          }
        }

        nullInAllXi = (nullInAllXi && nullFound);
        if (!nullFound)
        {
          break;
        }
      }
    }

    // The null marker is added only when every scanned symbol could be empty. A startIndex at or
    // past the end scans nothing and yields {NULL}.
    if ( nullInAllXi )
    {
      set.add(Symbol.NULL);
    }

    // Null is returned only when nothing was collected, that is when a non-terminal without the
    // null marker contributed an empty FIRST set.
    return ((set.size() > 0) ? set : null);
  }    

  //--------------------------------------------------------------------------------
  static private final Symbol[] computeFirst(Production p, Vector productions, Hashtable matchingTerminals, Object[] first)
  {
    // Builds the union of FIRST over every alternative of p, expanding wildcards into the concrete
    // terminals they match.
    HashSet firstX = new HashSet();
    boolean nullFound = false;

    for ( int i = 0; i < p.alternatives.length; i++ )
    {
      //Get the ith alternative
      Symbol[] alternative = (Symbol[])p.alternatives[i];
      //Compute for Xi through Xn
      for ( int j = 0; j < alternative.length; j++ )
      {
        Symbol currentSymbol = alternative[j];
        // An alternative consisting of the null marker adds the marker, so the non-terminal counts
        // as able to derive nothing.
        if ( currentSymbol == Symbol.NULL )
        {
          firstX.add(currentSymbol);
        }
        else
        {
          // check for ambiguity
          if ( currentSymbol == p.nonTerminal )
          {
            // If this error is thrown, then the specified schema has
            // a content model that is either not LL(1) or ambiguous.
            throw new RuntimeException("Ambiguous content model in schema - not LL(1)");
          }
          if ( currentSymbol.isTerminal() )
          {
            firstX.add(currentSymbol);
            // A wildcard's FIRST also lists the concrete terminals pitch found for it, so those
            // terminals can select this alternative.
            if ( currentSymbol.isWildCard() && matchingTerminals != null )
            {
              Symbol[] matchingSymbols = (Symbol[])matchingTerminals.get(currentSymbol);
              if ( matchingSymbols != null )
              {
                for ( int l = 0; l < matchingSymbols.length; l++ )
                {
                  firstX.add(matchingSymbols[l]);
                }
              }
            }
            // A terminal ends the scan of this alternative.
            break;
          }
          else
          {
            // Reset for each non-terminal, so the scan continues only while each successive
            // non-terminal can be empty.
            nullFound = false;
            //Alpha(i) is a non-terminal; get its first set
            Symbol[] firstXi = (Symbol[])first[currentSymbol.grammarIndex];
            for ( int k = 0; k < firstXi.length; k++ )
            {
              firstX.add(firstXi[k]);
              if ( firstXi[k] == Symbol.NULL )
              {
                nullFound = true;
              }
            }
            if ( !nullFound )
            {
              break;
            }
          }
        }      
      }
    }

    Symbol[] f = new Symbol[firstX.size()];
    return (Symbol[])firstX.toArray(f);
  }

  //--------------------------------------------------------------------------------
  static private final Object[] computeFirst(Vector productions, Hashtable matchingTerminals)
  {
    // Entries are filled in vector order, so entry i is the Symbol[] FIRST set of the production
    // whose grammarIndex is i.
    Object[] first = new Object[productions.size()];

    for ( int i = 0; i < first.length; i++ )
    {
      //Get the ith production
      Production p = (Production)productions.elementAt(i);
      first[i] = computeFirst(p, productions, matchingTerminals, first);
    }

    return first;
  }    

  //--------------------------------------------------------------------------------
  static private final HashSet[] computeFollow(Vector productions, Object[] first, Symbol startSymbol, Symbol endSymbol)
  {
    HashSet[] follow = new HashSet[productions.size()];
    Symbol left = null;
    // The last production is taken as the grammar's top level; the pop order in addToProductions
    // puts the start production there.
    int pIndex = follow.length - 1;

    // An empty production list gives null instead of an array.
    if ( pIndex >= 0 )
    {
      //Rule 1
      left = ((Production)productions.elementAt(pIndex)).nonTerminal;

      // Rule 1: the start symbol is followed by the end marker. This is set only when the last
      // production really belongs to _startSymbol.
      if ( left == startSymbol )
      {
        HashSet p = new HashSet();
        p.add(endSymbol);
        follow[left.grammarIndex] = p;
      }

      int i = pIndex;
      // Walks from the last production to the first, so outer productions are processed before the
      // non-terminals they contain.
      for ( ; i >= 0; i-- )
      {
        Production p = (Production)productions.elementAt(i);
        for ( int j = 0; j < p.alternatives.length; j++ )
        {
          Symbol[] alpha = (Symbol[])p.alternatives[j];
          for ( int k = 0; k < alpha.length; k++ )
          {
            Symbol b = alpha[k];
            if ( !b.isTerminal() )
            {
              // A non-terminal in last position receives its parent's FOLLOW set; one earlier in
              // the alternative receives FIRST of what comes after it.
              if ( k == (alpha.length - 1) )
              {                
                applyRule3(p.nonTerminal, b, follow);
              }
              else
              {
                applyRule2(p.nonTerminal, b, k, alpha, first, follow);
              }
            }
          }
        }
      }
      return follow;
    }
    else
    {
      return null;
    }
  }

  //--------------------------------------------------------------------------------
  // Computes the left-factored grammar for this model.
  protected abstract int computeLFGrammar(Vector v, Hashtable h, Vector w, int i);

  //--------------------------------------------------------------------------------
  static private final Object[][] computeParsingTable(Vector productions,
                                                      Hashtable terminals, 
                                                      Vector wildCardTerminals,
                                                      Object[] first, 
                                                      HashSet[] follow)
  {
    int productionCount = productions.size();
    // One row per production and one column per concrete terminal plus one per wildcard terminal.
    Object[][] parsingTable = new Object[productionCount][terminals.size() + ((wildCardTerminals != null) ? wildCardTerminals.size() : 0)];

    int i = 0;
    // Initialize the parsing table symbol indices
    for ( Enumeration enumeration = terminals.elements(); enumeration.hasMoreElements() ; )
    {
      Symbol p = (Symbol)enumeration.nextElement();
      p.parsingTableIndex = i;
      i += 1;
    }

    // Wildcard columns come after all concrete-terminal columns.
    if ( wildCardTerminals != null )
    {
      for ( Enumeration enumeration = wildCardTerminals.elements(); enumeration.hasMoreElements(); )
      {
        Symbol p = (Symbol)enumeration.nextElement();
        p.parsingTableIndex = i;
        i += 1;
      }
    }

    for ( int j = 0; j < productionCount; j++ )
    {
      Production production = (Production)productions.elementAt(j);
      // The row used for a non-terminal is its grammarIndex.
      production.nonTerminal.parsingTableIndex = production.nonTerminal.grammarIndex;

      for ( int k = 0; k < production.alternatives.length; k++ )
      {
        // Each terminal in FIRST of the alternative selects that alternative; if the alternative
        // can be empty, each terminal in the non-terminal's FOLLOW set selects it too.
        HashSet currentFirst = computeFirst(0, (Symbol[]) production.alternatives[k], first);
        for ( Iterator iterator = currentFirst.iterator(); iterator.hasNext(); )
        {
          Symbol terminalFirst = (Symbol)iterator.next();
          if ( terminalFirst == Symbol.NULL )
          {
            HashSet currentFollow = follow[production.nonTerminal.grammarIndex];
            for ( Iterator iterator2 = currentFollow.iterator(); iterator2.hasNext(); )
            {
              Symbol terminalFollow = (Symbol)iterator2.next();
              // A later write to the same cell replaces an earlier one; no conflict is reported.
              parsingTable[production.nonTerminal.parsingTableIndex][terminalFollow.parsingTableIndex] = production.alternatives[k];
            }
          }
          else
          {
            parsingTable[production.nonTerminal.parsingTableIndex][terminalFirst.parsingTableIndex] = production.alternatives[k];
          }
        }
      }
    }
    return parsingTable;
  }

  //--------------------------------------------------------------------------------
  // Factory method.
  public final static Model create(int modelType)
  {
    // Yields a 1..1 group of the given type.
    return create(1, 1, modelType);
  }

  //--------------------------------------------------------------------------------
  // Factory method
  public final static Model create(int minOccurs, int maxOccurs, int modelType)
  {
    Model p = null;

    // MODEL_SIMPLE, MODEL_UNKNOWN, MODEL_DUMMY and any other code fall through, and null is
    // returned.
    switch ( modelType )
    {
      case MODEL_SEQUENCE:
        p = Sequence.createSequence(minOccurs, maxOccurs);
        break;
      case MODEL_CHOICE:
        p = Choice.createChoice(minOccurs, maxOccurs);
        break;
      case MODEL_MIXED:
        p = Mixed.createMixed(minOccurs, maxOccurs);
        break;
      case MODEL_ALL:
        p = All.createAll(minOccurs, maxOccurs);
        break;
      case MODEL_ANY:
        p = Any.createAny(minOccurs, maxOccurs);
        break;
      case MODEL_EMPTY:
        p = Empty.createEmpty();
        break;
    }

    return p;
  }

  //--------------------------------------------------------------------------------
  // Factory method.
  public final static Model create(IData values, ComplexType owner)
  {
    IDataCursor cursor = values.getCursor();
    // A missing or unrecognised "modelType" maps to MODEL_UNKNOWN, which no case handles, so the
    // result is null.
    int type = modelEnum.getInt(IDataUtil.getString(cursor,KEY_M_MODEL_TYPE), MODEL_UNKNOWN);
    cursor.destroy();
    Model p = null;

    switch ( type )
    {
      case MODEL_SIMPLE:
        p = SimpleModel.createSimpleModel(values,owner);
        break;
      case MODEL_SEQUENCE:
        p = Sequence.createSequence(values,owner);
        break;
      case MODEL_CHOICE:
        p = Choice.createChoice(values,owner);
        break;
      case MODEL_MIXED:
        p = Mixed.createMixed(values,owner);
        break;
      case MODEL_ALL:
        p = All.createAll(values,owner);
        break;
      case MODEL_ANY:
        p = Any.createAny(values,owner);
        break; 
      case MODEL_EMPTY:
        p = Empty.createEmpty(values,owner);
        break;
    }

    return  p;
  }

  //--------------------------------------------------------------------------------
  // Factory method.
  public final static Model create(QName particle)
  {
    // Yields a simple model that must occur exactly once.
    return create(particle, 1, 1);
  }

  //--------------------------------------------------------------------------------
  // Factory method.
  public final static Model create(QName particle, int minOccurs, int maxOccurs)
  {
    return SimpleModel.createSimpleModel(particle, minOccurs, maxOccurs);
  }

  //--------------------------------------------------------------------------------
  // Factory method.
  public final static Model create(String particle, int minOccurs, int maxOccurs)
  {
    return SimpleModel.createSimpleModel(particle, minOccurs, maxOccurs);
  }

  //--------------------------------------------------------------------------------
  // Creates LL parse table for model.
  private void createParsingTable(NodeWorkspace workspace)
  {
    // Everything is rebuilt from scratch: the subclass grammar, then FIRST, then FOLLOW, then the
    // table. The results are kept in the fields that validate reads.
    Vector productions = new Vector();
    _terminals = new Hashtable();
    _wildCardTerminals = new Vector();
    // The "$" end marker is registered as an ordinary terminal so that it gets a table column and
    // can appear in FOLLOW sets.
    _endSymbol = Symbol.create(QName.create(null,"$"), true);
    _terminals.put(_endSymbol.getID(), _endSymbol);
    Hashtable terminalsMatchedByWildCard = null;

    // The subclass fills the productions, terminals and wildcard vectors; 0 is the first suffix
    // for generated "S" non-terminal names.
    computeLFGrammar(productions, _terminals, _wildCardTerminals, 0);

    // An empty wildcard vector becomes null, which later code tests for, and which lets
    // computeFirst skip wildcard expansion.
    if ( _wildCardTerminals.size() == 0 )
    {
      _wildCardTerminals = null;
    }
    if ( _wildCardTerminals != null )
    {
      // Maps each wildcard to the concrete terminals it matches, or null when it matches none.
      terminalsMatchedByWildCard = Model.pitch(_terminals, _wildCardTerminals);
    }

    //Compute First
    Object[] first = Model.computeFirst(productions, terminalsMatchedByWildCard);
    //Compute Follow
    HashSet[] follow = Model.computeFollow(productions, first, _startSymbol, _endSymbol);

    _parsingTable = Model.computeParsingTable(productions, _terminals, _wildCardTerminals, first, follow);

    // The dump goes to the workspace buffer of whichever caller triggered the build.
    if ( workspace.verbose )
    {
      Model.dumpOutputs(productions, first, follow, _terminals, _wildCardTerminals, _parsingTable, workspace);
    }
  }

  //--------------------------------------------------------------------------------
  // Create left-factored Grammar.
  protected final int createProductions(Vector productions, int suffix, Symbol symbol)
  {
    // Expands the occurrence range of one symbol into left-factored productions, sets
    // _startSymbol, and returns the next unused suffix for "S" names. For example, minOccurs 2
    // with an unbounded max and suffix 5 yields S5 -> x x S6 and S6 -> x S6 or the null-symbol
    // alternative, and returns 7.
    int local_suffix = suffix;
    if ( stack == null )
    {
      stack = new Stack();
    }

    // The threshold property may turn a large bound into -1, which is expanded with the unbounded
    // shapes.
    int sMaxOccurs = getPrivateMaxOccurs();

    // With min equal to max, an exact count is needed. For a count of 1, the symbol itself is the
    // start and no production is added.
    if ( _minOccurs == sMaxOccurs )
    {
      switch ( _minOccurs )
      {
        // The label is the value 1; a 1..1 range returns the suffix unchanged because no name was
        // consumed.
        case DEFAULT_MAX_OCCURS:
          _startSymbol = symbol;
          return local_suffix;
        default:
          //substitute minOccurs number of symbols..
          _startSymbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
          // A single alternative (DEFAULT_MAX_OCCURS is 1 here).
          Object[] getmaxoccurs_alternatives = new Object[DEFAULT_MAX_OCCURS];
          Symbol[] symbolArray = new Symbol[_minOccurs];
          for ( int i = 0; i < symbolArray.length; i++ )
          {
            symbolArray[i] = symbol;
          }
          getmaxoccurs_alternatives[0] = symbolArray;
          Model.addToProductions(_startSymbol, getmaxoccurs_alternatives, productions);
          return local_suffix + 1;
      }
    }
    else
    {
      // Unbounded maxOccurs, or maxOccurs above the threshold value
      if ( sMaxOccurs == -1 )
      {
        // Unbounded max: with minOccurs 0 the result is the right-recursive S -> x S or the
        // null-symbol alternative.
        switch ( _minOccurs )
        {
          case DEFAULT_MIN_OCCURS:
            _startSymbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
            Object[] minoccurs_alternatives = new Object[2];

            Symbol[] minoccurs_alternative = new Symbol[2];
            minoccurs_alternative[0] = symbol;
            minoccurs_alternative[1] = _startSymbol;
            minoccurs_alternatives[0] = minoccurs_alternative;

            minoccurs_alternative = new Symbol[1];
            minoccurs_alternative[0] = Symbol.create(null, true);
            minoccurs_alternatives[1] = minoccurs_alternative;
            Model.addToProductions(_startSymbol, minoccurs_alternatives, productions);
            return local_suffix + 1;
          default:
            //minOccurs symbols followed by a repeating tail
            _startSymbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
            Object[] minoccurs_alternatives_A = new Object[1];
            Symbol[] generated = new Symbol[_minOccurs + 1];
            //fill in number of symbols equal to minOccurs
            int index = 0;
            for ( index = 0; index < generated.length - 1;index++ )
            {
              generated[index] = symbol;
            }
            local_suffix += 1;
            Symbol tail = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
            generated[index] = tail;
            minoccurs_alternatives_A[0] = generated;
            // Head and tail go on the stack so that the drain in addToProductions gives the tail
            // the lower grammarIndex.
            Model.pushProductionToStack(_startSymbol, minoccurs_alternatives_A, stack);

            //create the tail production
            Object[] tail_alternatives = new Object[2];

            Symbol[] tail_alternative = new Symbol[2];
            tail_alternative[0] = symbol;
            tail_alternative[1] = tail;
            tail_alternatives[0] = tail_alternative;

            tail_alternative = new Symbol[1];
            tail_alternative[0] = Symbol.create(null, true);
            tail_alternatives[1] = tail_alternative;
            Model.pushProductionToStack(tail, tail_alternatives, stack);
            // Moves both stacked productions into the vector, tail first.
            Model.addToProductions(stack, productions);
            return local_suffix + 1;
          }
      }
      else
      {
        if ( _minOccurs == 0 )
        {
          // The 0..1 range becomes S -> x or the null-symbol alternative, using one name.
          if ( sMaxOccurs == 1 )
          {
            _startSymbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
            //create 1 and only 1 MaxOccur
            Object[] alternatives = new Object[2];

            Symbol[] alternative = new Symbol[1];
            alternative[0] = symbol;
            alternatives[0] = alternative;

            alternative = new Symbol[1];
            alternative[0] = Symbol.create(null, true);
            alternatives[1] = alternative;

            Model.addToProductions(_startSymbol, alternatives, productions);
            return local_suffix + 1;
          }

          //minOccurs is zero and maxSymbol occurs is not one
          Object[] alternatives;

          // Builds a chain for 0..m: each link offers x followed by the next link, or the
          // null-symbol alternative. For m = 3 and suffix 0 this gives S0, S1, then S2 -> x or the
          // null-symbol alternative, which allows zero to three copies, and returns 4.
          _startSymbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
          Symbol previous = _startSymbol;

          //populate the number of aggregatable symbols equal to maxOccurs
          for ( int i = 1; i < sMaxOccurs;i++ )
          {
            local_suffix += 1;
            // create next_symbol
            Symbol nextSymbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
            alternatives = new Object[2];

            Symbol[] alternative = new Symbol[2];
            alternative[0] = symbol;
            alternative[1] = nextSymbol;
            alternatives[0] = alternative;

            alternative = new Symbol[1];
            alternative[0] = Symbol.create(null, true);
            alternatives[1] = alternative;
            Model.pushProductionToStack(previous, alternatives, stack);

            //next Iteration
            previous = nextSymbol;
          }
          // now the next_symbol
          local_suffix += 1;
          Symbol next_next_symbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);

          alternatives = new Object[2];
          // create alternative
          Symbol[] alternative = new Symbol[1];
          alternative[0] = symbol;
          alternatives[0] = alternative;

          alternative = new Symbol[1];
          alternative[0] = Symbol.create(null, true);
          alternatives[1] = alternative;
          // The final link allows one more copy or nothing, which caps the count at m.
          Model.pushProductionToStack(previous, alternatives, stack);
          Model.addToProductions(stack, productions);
          //add the productions to the main structure
          return local_suffix + 1;
        }

        //For minOccur different from zero
        _startSymbol = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
        Object[] alternatives = new Object[1];
        Symbol[] genSym = new Symbol[_minOccurs + 1];
        int ct = 0;
        //fill array with MinOccur symbols
        for ( ct = 0; ct < genSym.length - 1;ct++ )
        {
          genSym[ct] = symbol;
        }
        local_suffix += 1;
        // create the tail symbol
        Symbol S125 = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
        genSym[ct] = S125;
        alternatives[0] = genSym;
        Model.pushProductionToStack(_startSymbol, alternatives, stack);
        Symbol previous = S125;
        // remainder is m - k + 1; the loop adds m - k - 1 middle links, and the last link below
        // adds the final optional copy.
        int remainder = sMaxOccurs - _minOccurs + 1;
        for ( int ct1 = 2; ct1 < remainder; ct1++ )
        {
          local_suffix += 1;
          Symbol nextSym = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
          alternatives = new Object[2];

          Symbol[] alternative = new Symbol[2];
          alternative[0] = symbol;
          alternative[1] = nextSym;
          alternatives[0] = alternative;

          alternative = new Symbol[1];
          alternative[0] = Symbol.create(null, true);
          alternatives[1] = alternative;
          Model.pushProductionToStack(previous, alternatives, stack);
          previous = nextSym;
        }
        //now create NextToNextToNextTopSym
        local_suffix += 1;
        Symbol NextToNextToNextTopSym = Symbol.create(new StringBuffer("S").append(local_suffix).toString(), false);
        //populate alternatives
        alternatives = new Object[2];

        Symbol[] alternative = new Symbol[1];
        alternative[0] = symbol;
        alternatives[0] = alternative;

        alternative = new Symbol[1];
        alternative[0] = Symbol.create(null, true);
        alternatives[1] = alternative;
        Model.pushProductionToStack(previous, alternatives, stack);
        // Drains the whole chain, so the start production gets the highest grammarIndex of the
        // group.
        Model.addToProductions(stack, productions);
        //add productions to main grammar
        return local_suffix + 1;
      }
    }
  }

  //--------------------------------------------------------------------------------
  // Returns complete copy of this object.
  public Object deepClone()
  {
    // Only what getAsData writes is copied. The cached parsing table is not copied, and the clone
    // builds its own on its first getParsingTable call. Types that create(IData, ...) does not
    // handle give null.
    IData values = getAsData();
    Model clone = Model.create(values,getOwner());
    return clone;
  }

  //--------------------------------------------------------------------------------
  static private final void dumpOutputs(Vector productions, Object[] first, HashSet[] follow, Hashtable terms, Vector wildCardTerminals, Object[][] parsingTable, NodeWorkspace workspace)
  {
    // Writes the grammar, the FIRST sets, the FOLLOW sets and every table cell into the workspace
    // buffer.
    StringBuffer sb = workspace.sb;
    sb.append("Left factored grammar is \n");

    // Dump left-factored grammar
    int j = productions.size();
    for ( int i = 0; i < j; i++ )
    {
      sb.append(productions.elementAt(i).toString());
      sb.append('\n');
    }
    sb.append('\n');

    // Dump first sets
    for ( int i = 0; i < first.length; i++ )
    {
      Symbol[] set = (Symbol[])first[i];
      sb.append("First (");
      sb.append(((Production)productions.elementAt(i)).nonTerminal);
      sb.append(") -> ");
      for ( int ct = 0; ct < set.length; ct++ )
      {
        sb.append(set[ct]);
        if ( ( ct + 1) < set.length )
        {
          sb.append(" | ");
        }
      }
      sb.append('\n');
    }
    sb.append('\n');

    // Dump follow sets
    for ( int i = 0; i < follow.length; i++ )
    {
      HashSet fol = follow[i];
      sb.append("Follow (");
      sb.append(((Production)productions.elementAt(i)).nonTerminal);
      sb.append(") -> ");

      // A non-terminal with no FOLLOW set is printed with an empty right side.
      if ( fol != null )
      {
        for ( Iterator it = fol.iterator(); it.hasNext(); )
        {
          Object o = it.next();
          sb.append(o);
          if ( it.hasNext() )
          {
            sb.append(" | ");
          }
        }
      }
      sb.append('\n');
    }
    sb.append('\n');

    // Column labels must line up with the column numbers given in computeParsingTable: concrete
    // terminals in Hashtable enumeration order, then wildcards.
    Symbol[] terminals;
    // Combine the terminals and wildcard terminals into one array.
    if ( wildCardTerminals != null )
    {
      terminals = new Symbol[terms.size() + wildCardTerminals.size()];
      Symbol[] temp = new Symbol[terms.size()];
      Symbol[] temp2 = new Symbol[wildCardTerminals.size()];
      Model.toArray(terms, temp);
      wildCardTerminals.copyInto(temp2);
      merge(temp, temp2, terminals);
    }
    else
    {
      terminals = new Symbol[terms.size()];
      Model.toArray(terms, terminals);
    }

    // Dump parse table
    for ( int i = 0; i < parsingTable.length; i++ )
    {
      for ( int ct = 0; ct < parsingTable[i].length; ct++ )
      {
        sb.append('M');
        sb.append('[');
        sb.append(((Production)productions.elementAt(i)).nonTerminal);
        sb.append(',');
        sb.append(' ');
        sb.append(terminals[ct]);
        sb.append(']');
        sb.append('\t');
        Symbol[] prod = (Symbol[])parsingTable[i][ct];
        if ( prod != null )
        {
          for ( int k = 0; k < prod.length; k++ )
          {
            sb.append(prod[k]);
            sb.append(' ');
          }
        }
        else
        {
          // A null cell means no alternative applies for that non-terminal and terminal.
          sb.append("$ERROR");
        }
        sb.append('\n');
      }
    }
    sb.append('\n');
  }

  //--------------------------------------------------------------------------------
  // Returns collection of values for this model, usable in different contexts.
  public IData getAsData()
  {
    // maxOccurs -1 is written as "*". The isGlobal and isExpanded entries are null unless their
    // flag is set, and setFromData reads a missing or null entry as false.
    Object[][] fields = {{KEY_M_SYMBOL     , (_symbol != null) ? _symbol.getAsData() : null   }
                        ,{"minOccurs"      , Integer.toString(_minOccurs     )        }
                        ,{"maxOccurs"      , (_maxOccurs == -1) ? "*" : Integer.toString(_maxOccurs)                                        }
                        ,{KEY_M_MODEL_TYPE , modelEnum.getString(_modelType,"unknown")    }
                        ,{KEY_IS_GLOBAL    , _isGlobal ?  new Boolean(true) : null        }
                        ,{KEY_DT_IS_EXPANDED      , _isExpanded ? "true" : null     }
                        };
    return IDataFactory.create(fields);
  }

  //--------------------------------------------------------------------------------
  abstract Flat[] getFlattenedModel();

  //--------------------------------------------------------------------------------
  public int getMaxOccurs()
  {
    return _maxOccurs;
  }

  //--------------------------------------------------------------------------------
  public int getMinOccurs()
  {
    return _minOccurs;
  }

  //--------------------------------------------------------------------------------
  public ComplexType getOwner()
  {
    return _owner;
  }

  //--------------------------------------------------------------------------------
  synchronized Object[][] getParsingTable(NodeWorkspace workspace)
  {
    // Synchronized so that concurrent first callers build the table once; later calls return the
    // cached table, and the verbose setting of the first caller decides whether a dump is written.
    if ( _parsingTable == null )
    {
      createParsingTable(workspace);
    }
    return _parsingTable;
  }

  //--------------------------------------------------------------------------------
  private int getPrivateMaxOccurs()
  {
    try
    {
      // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
      // property, which falls back to the stored value. With a threshold of 100, a maxOccurs of
      // 500 returns -1, while -1 itself stays -1.
      int temp = Integer.parseInt(System.getProperty(SYS_PROP_MAX_OCCURS));
      if ( _maxOccurs > temp )
      {
        return -1;
      }
      else
      {
        return _maxOccurs;
      }
    }
    catch ( NumberFormatException nfe )
    {
      //system property not set or invalid value set. value is only
      //ignored...no error or warning thrown.
      return _maxOccurs;
    }
  }

  //--------------------------------------------------------------------------------
  Symbol getStartSymbol()
  {
    return _startSymbol;
  }

  //--------------------------------------------------------------------------------
  public QName getSymbol()
  {
    // A global model whose symbol has no namespace takes the owning schema's target namespace;
    // otherwise the stored QName is returned as is.
    if ( _isGlobal && _symbol.getNamespace() == null && _owner != null)
    {
      Schema schema = _owner.getOwner();
      if ( schema != null )
      {
        String ns = schema.getTargetNamespace();
        if ( ns != null )
        {
          return QName.create(ns, _symbol.getNCName());
        }
      }
    }
    return _symbol;
  }
  
  //--------------------------------------------------------------------------------
  public int getType()
  {
    return _modelType;
  }

  //--------------------------------------------------------------------------------
  public Values getValues()
  {
    // Same entries as getAsData, but built on Values and the symbol's own getValues form.
    Object[][] values = {{KEY_M_SYMBOL     , (_symbol != null) ? _symbol.getValues() : null }
                        ,{"minOccurs"      , Integer.toString(_minOccurs)                   }
                        ,{"maxOccurs"      , (_maxOccurs == -1) ? "*" : Integer.toString(_maxOccurs)                                   }
                        ,{KEY_M_MODEL_TYPE , modelEnum.getString(_modelType,"unknown")      }
                        ,{KEY_IS_GLOBAL  , _isGlobal ?  new Boolean(true) : null            }
                        ,{KEY_DT_IS_EXPANDED    , _isExpanded ? "true" : null             }
                        };
    return new Values(values);
  }

  //--------------------------------------------------------------------------------
  // Returns values for this object, usable in different contexts.
  public Values getView()
  {
    // A reduced view with only the symbol, the occurrence range and the type name.
    Object[][] values = {{KEY_M_SYMBOL     , (_symbol != null) ? _symbol.getView() : null }
                        ,{"minOccurs"      , Integer.toString(_minOccurs)                   }
                        ,{"maxOccurs"      , (_maxOccurs == -1) ? "*" : Integer.toString(_maxOccurs)                                   }
                        ,{KEY_M_MODEL_TYPE , modelEnum.getString(_modelType,"unknown")      }
                        };
    return new Values(values);
  }

  //--------------------------------------------------------------------------------
  public boolean isExpanded()
  {
    return _isExpanded;
  }

  //--------------------------------------------------------------------------------
  // Returns whether specified occurrences are valid for Model.
  public final static boolean isValid(int minOccurs, int maxOccurs)
  {
    // False when minOccurs is negative, or when maxOccurs is below minOccurs or negative, unless
    // maxOccurs is exactly -1. For example (0, -1) and (2, 5) pass, while (2, 1), (-1, 3) and (0,
    // -2) fail.
    return (minOccurs < 0 || 
            ((maxOccurs <= -1 || maxOccurs < minOccurs) && maxOccurs != Model.ASTERISK)
           ) ? false : true;
  }

  //--------------------------------------------------------------------------------
  public static void main(String[] args)
  {
    // Builds a 1..1 sequence and prints how many flattened entries it has, followed by each entry.
    Model p = Model.create(1, 1, Model.MODEL_SEQUENCE);
    Flat[] flatArray = p.getFlattenedModel();

    System.out.println(flatArray.length);
    for ( int i = 0; i < flatArray.length; i++ )
    {
      Flat flat = flatArray[i];
      System.out.println(flat.toString());
    }
  }

  //--------------------------------------------------------------------------------
  static private final void merge(Object[] a, Object[] b, Object[] c)
  {
    // If any array is null, or c's length is not a.length + b.length, nothing is copied and c is
    // left as it was.
    if ( a == null || b == null || c == null )
    {
      return;
    }

    if ( c.length != a.length + b.length )
    {
      return;
    }

    System.arraycopy(a, 0, c, 0, a.length);
    System.arraycopy(b, 0, c, a.length, b.length);
  }

  //--------------------------------------------------------------------------------
  static private final Hashtable pitch(Hashtable terminals, Vector wildCardTerminals)
  {
    // For each wildcard, collects the concrete terminals that the wildcard's equals method
    // accepts, then turns each set into a Symbol[] array. The result is null when no wildcard
    // matches any terminal.
    Hashtable result = null;
    Symbol[] terms = new Symbol[terminals.size()];
    Symbol[] wcts = new Symbol[wildCardTerminals.size()];
    Model.toArray(terminals, terms);
    wildCardTerminals.copyInto(wcts);
    HashSet set = null;

    for ( int i = 0; i < wcts.length; i++ )
    {
      for ( int j = 0; j < terms.length; j++ )
      {
        if ( wcts[i].equals(terms[j]) )
        {
          if ( result == null )
          {
            result = new Hashtable();
          }
          set = (HashSet)result.get(wcts[i]);
          if ( set == null )
          {
            set = new HashSet();
          }
          set.add(terms[j]);
          result.put(wcts[i], set);
        }
      }
    }

    if ( result == null )
    {
      return null;
    }

    // Place the results in arrays
    for ( Enumeration enumeration = result.keys(); enumeration.hasMoreElements(); )
    {
      Object object = enumeration.nextElement();
      set = (HashSet)result.get(object);
      Symbol[] symbolArray = new Symbol[set.size()];
      set.toArray(symbolArray);
      // Replaces the value of an existing key, so the set of keys being enumerated does not
      // change.
      result.put(object, symbolArray);
    }
    return result;
  }

  //--------------------------------------------------------------------------------
  static private final void pushProductionToStack(Symbol left, Object[] alternatives, Stack stack)
  {
    // Unlike addToProductions, no grammarIndex is assigned here; that happens when the stack is
    // drained.
    Production p = new Production();
    p.nonTerminal = left;
    p.alternatives = alternatives;
    stack.push(p);
  }

  //--------------------------------------------------------------------------------
  static private final void reportError(String locationPath, int ip, QName q, NodeWorkspace ws)
  {
    String name = q.getNamespace();
    if ( name == null )
    {
      name = "";
    }
    // Formats the name as "ncname {namespace}", with braces left empty when there is no namespace,
    // and passes it with the input position as message arguments.
    name = new StringBuffer(String.valueOf(q.getNCName())).append(" {").append(name).append("}").toString();
    Object[] objects = new Object[]{name, new Integer(ip)};

    ws.addError(locationPath, "","NV-009"
                   ,new LocalizedMessage( ValidationMessageBundle.class
                                         ,ValidationMessageBundle.MESSAGE_INVALID_CONTENTMODEL
                                         , null
                                         , objects
                                        )
               );
  }

  //--------------------------------------------------------------------------------
  public void setExpanded(boolean value)
  {
    this._isExpanded = value;
  }

  //--------------------------------------------------------------------------------
  public void setFromData(IData values)
  {
    IDataCursor cursor = values.getCursor();
    _symbol    = QName.create((IData)IDataUtil.get(cursor, KEY_M_SYMBOL));
    _minOccurs = IDataUtil.getInt(cursor, "minOccurs", DEFAULT_MIN_OCCURS);
    String occurs = IDataUtil.getString(cursor, "maxOccurs");

    // "*" means unbounded (-1); any other text that does not parse as an integer falls back to 1.
    if ( occurs.equals("*") )
    {
      _maxOccurs = -1;
    }
    else
    {
      try
      {
        _maxOccurs = Integer.parseInt(occurs);
      }
      catch(Exception e)
      {
        _maxOccurs = DEFAULT_MAX_OCCURS;
      }
    }

    // A missing or unknown type name becomes MODEL_UNKNOWN.
    _modelType  = modelEnum.getInt(IDataUtil.getString(cursor, KEY_M_MODEL_TYPE), MODEL_UNKNOWN);

    // isGlobal is read only when the key is present; otherwise the flag is cleared.
    if ( cursor.first(KEY_IS_GLOBAL) )
    {
      _isGlobal = IDataUtil.getBoolean(cursor);
    }
    else
    {
      _isGlobal = false;
    }
   
    String isExpanded = IDataUtil.getString(cursor,KEY_DT_IS_EXPANDED);
    // Only the text "true", in any letter case, sets the flag.
    _isExpanded = isExpanded != null && isExpanded.equalsIgnoreCase("true");
    cursor.destroy();
  }

  //--------------------------------------------------------------------------------
  // Only simple models can be flagged as global.
  public void setGlobal(boolean value)
  {
    // Requests for other model types are ignored and leave the flag as it was.
    if ( _modelType == MODEL_SIMPLE )
    {
      _isGlobal = value;
    }
  }

  //--------------------------------------------------------------------------------
  public void setOccurrence(int minOccurs, int maxOccurs)
  {
    // A pair that isValid rejects is ignored without error, and the old range is kept.
    if ( isValid(minOccurs, maxOccurs) )
    {
      _minOccurs = minOccurs;
      _maxOccurs = maxOccurs;
    }
  }

  //--------------------------------------------------------------------------------
  void setOwner(ComplexType owner)
  {
    _owner = owner;
  }
  
  //--------------------------------------------------------------------------------
  protected void setStartSymbol(Symbol symbol)
  {
    _startSymbol = symbol;
  }

  //--------------------------------------------------------------------------------
  public void setValues(Values values)
  {
    // Mirrors setFromData for the Values form, including the "*" and fallback handling for
    // maxOccurs.
    _symbol    = QName.create(values.getValues(KEY_M_SYMBOL));
    _minOccurs = values.getInt("minOccurs", DEFAULT_MIN_OCCURS);
    String occurs = values.getString("maxOccurs");

    if ( occurs.equals("*") )
    {
      _maxOccurs = -1;
    }
    else
    {
      try
      {
        _maxOccurs = Integer.parseInt(occurs);
      }
      catch(Exception e)
      {
        _maxOccurs = DEFAULT_MAX_OCCURS;
      }
    }

    _modelType  = modelEnum.getInt(values.getString(KEY_M_MODEL_TYPE), MODEL_UNKNOWN);
    _isGlobal   = values.getBoolean(KEY_IS_GLOBAL);
    _isExpanded = values.getBoolean(KEY_DT_IS_EXPANDED);
  }

  //--------------------------------------------------------------------------------
  static private final void toArray(Hashtable hashtable, Object[] args)
  {
    // Copies elements in Hashtable enumeration order until either the table or the array runs out;
    // the same order sets the column numbers in computeParsingTable.
    Enumeration enumeration = hashtable.elements();
    for ( int ct = 0; enumeration.hasMoreElements() && ct < args.length; ct++ )
    {
      args[ct] = enumeration.nextElement();
    }
    return;
  }

  //--------------------------------------------------------------------------------
  // Returns key property string representation of this object.
  public String toString()
  {
    // The type is written by name, and "unknown" is used for codes that modelEnum does not know.
    StringBuffer result = new StringBuffer();
    result.append(new StringBuffer("minOccurs = ").append(_minOccurs).append(';').toString());
    result.append(new StringBuffer(" maxOccurs = ").append(_maxOccurs).append(';').toString());
    result.append(new StringBuffer(" symbol = [").append(_symbol).append("];").toString());
    result.append(new StringBuffer(" modelType = ").append(modelEnum.getString(_modelType,"unknown")).toString());
    return result.toString();
  }

  //--------------------------------------------------------------------------------
  // Validates the symbols, reporting errors; returns the input position reached.
  public int validate(QName[] test)
  {
    // Reports errors and returns how far into test the parse got.
    return validate(test, true);
  }

  //--------------------------------------------------------------------------------
  // Validates the symbols passed in test, reporting errors at currentLocationPath.
  void validate(QName[] test, NodeWorkspace workspace, String currentLocationPath)
  {
    validate(test, workspace, currentLocationPath, true);
  }

  //--------------------------------------------------------------------------------
  // LL(1) parse of the symbols in test using the workspace stack.
  void validate(QName[] test, NodeWorkspace workspace, String currentLocationPath, boolean reportErrors)
  {
    // The stack belongs to the workspace and is cleared at the end, so one workspace must not be
    // used by two validations at the same time.
    Stack stack = workspace.stack;
    Object[][] parseTable = getParsingTable(workspace);
    QName[] inputBuffer = test;
    // Null input is replaced with a buffer holding only "$", so empty content is checked against
    // the end marker.
    if ( inputBuffer == null )
    {
      QName[] dummy = new QName[1];
      dummy[0] = QName.create(null, "$") ;
      inputBuffer = dummy;
    }
    // The end marker goes under the start symbol, so the parse finishes when "$" is matched and
    // the stack empties.
    stack.push(_endSymbol);
    stack.push(_startSymbol);
    Symbol stackSymbol = _startSymbol;
    QName inputSymbol = null;
    int ip = 0;

    // Stops when the input is used up, the stack empties (stackSymbol null), or a mismatch breaks
    // out of the loop.
    while ( ip < inputBuffer.length && stackSymbol != null )
    {
      inputSymbol = inputBuffer[ip];
      if ( workspace.verbose )
      {
        workspace.sb.append(new StringBuffer("ip=").append(ip).append(" input symbol=").append(inputSymbol).append(", stack symbol=").append(stackSymbol).append('\n').toString());
      }

      if ( stackSymbol.isTerminal() )
      {
        // A matching terminal consumes one input name; a different name stops the parse at
        // position ip.
        if ( stackSymbol.equals(inputSymbol) )
        {
          stackSymbol.contribute(inputSymbol);
          stack.pop();
          ip += 1;
        }
        else
        {
          break;
        }
      }
      else if ( stackSymbol instanceof AllNonTerminal )
      {
        // An all group takes its children from its bag, not from the table; when it leaves the
        // stack as it was, the input cannot appear here.
        int depth = stack.size();
        ((AllNonTerminal)stackSymbol).pushProduction(inputSymbol, workspace);
        if ( stack.size() == depth )
        {
          break;
        }
      }
      else
      {
        // Concrete terminals are looked up by name first. A wildcard is then found with
        // Vector.indexOf, which compares using the input name's equals.
        Symbol terminal = (Symbol)_terminals.get(inputSymbol);

        if ( terminal == null && _wildCardTerminals != null )
        {
          int indexOf = _wildCardTerminals.indexOf(inputSymbol);
          if ( indexOf > -1 )
          {
            terminal = (Symbol)_wildCardTerminals.elementAt(indexOf);
          }
        }

        if ( terminal != null )
        {
          // The cell at the non-terminal's row and the terminal's column gives the alternative to
          // expand, or null when the name cannot appear here.
          Symbol[] production = (Symbol[])parseTable[stackSymbol.parsingTableIndex][terminal.parsingTableIndex];

          if ( production != null )
          {
            stack.pop();
            // Pushes the alternative right to left so that its first symbol ends up on top; for
            // [x, S6], S6 is pushed and then x. Null markers are not pushed.
            for ( int i = production.length - 1; i >= 0; i-- )
            {
              if ( production[i] != Symbol.NULL )
              {
                stack.push(production[i]);
              }
            }
          }
          else
          {
            // no match => end
            break;
          }
        }
        else
        {
          // no match => end
          break;
        }
      }

      // An empty stack leaves stackSymbol null, which ends the loop.
      if ( stack.size() > 0 )
      {
        stackSymbol = (Symbol)stack.peek();
      }
      else
      {
        stackSymbol = null;
      }
    }

    // An error is due when input is left over or the stack is not empty.
    if ( reportErrors && ((ip != inputBuffer.length) ||
                          stackSymbol != null)
       )
    {
      // A stop before the last buffer slot reports the unexpected name and its position.
      if ( ip < (inputBuffer.length - 1) )
      {
         reportError(currentLocationPath,
                     ip, inputBuffer[ip],
                     workspace);
      }

      // A stop at the last slot with symbols still stacked reports that the content ended too
      // early; a stop with ip equal to the buffer length reports nothing here.
      if ( ip == (inputBuffer.length - 1) && stackSymbol != null )
      {
         workspace.addError( currentLocationPath, "","NV-009"
                            ,new LocalizedMessage( ValidationMessageBundle.class
                                                  ,ValidationMessageBundle.MESSAGE_INVALID_CONTENTMODEL2
                                                  , null
                                                 )
                           );
      }
    }

    if ( workspace.verbose )
    {
      workspace.sb.append(new StringBuffer("Exit-on Stack Symbol is ").append(stackSymbol).append(" & ").toString());
      workspace.sb.append(new StringBuffer("Exit-on input buffer pointer is ").append(ip).append('\n').toString());
    }

    // The position reached is left in the workspace for callers; the standalone validate returns
    // it.
    workspace.ip = ip;
    stack.removeAllElements();
  }

  //--------------------------------------------------------------------------------
  // Standalone, but heavyweight, validator.
  public int validate(QName[] test, boolean reportErrors)
  {
    // A new workspace is created for each call, so no stack or buffer is shared with other calls;
    // errors are recorded under the location path "null".
    NodeWorkspace workspace = new NodeWorkspace();
    String locationPath = "null"; 
    this.validate(test, workspace, locationPath, reportErrors);
    return workspace.ip;
  }
}
