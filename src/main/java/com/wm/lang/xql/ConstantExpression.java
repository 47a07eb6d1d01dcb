/*
 * Represents a constant in an XQL expression tree in one of two forms: the literal expression
 * text, or a value object taken from variables when a whole "%name%" expression is substituted.
 * getString serves only the text form. The array, table and Values getters return the object when
 * its type matches and throw MSG_TYPE_UNAVAILABLE when it does not. getSubstitution never changes
 * the current instance; it either returns it or builds a new constant.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.widl.WattException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.Values;

/**
 * Expression Objects represent predicates
 * and computations in XQL.
 */
public class ConstantExpression extends TreeExpression {

  /**
   * The public constructor sets only expression and the private one sets only object.
   * getSubstitution calls the private constructor only with a non-null value, so each instance
   * holds exactly one of the two.
   */
  String expression;
  Object object;


  private ConstantExpression(Object obj)
    throws WattException
  {
    this.object = obj;
  }

  public ConstantExpression(String s)
    throws WattException
  {
    // A null text is rejected at this point, so any constant built from text has a non-null
    // expression.
    if (s == null)
      throw new WattExpressionException( XqlExceptionBundle.class, XqlExceptionBundle.MSG_EMPTY_EXPRESSION, "" );
    expression = s;          
  }    

  /**
   * Returns null for a constant that holds a value object, because that constant has no text.
   */
  public String getExpression() {
    return expression;
  }

  public String getString(Object contextItem)
   throws WattException
  {
    // A value-holding constant refuses rather than converting its object to text.
    if ( object != null )
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "" );
    return expression;
  }

  public String[] getStringArray(Object contextItem)
   throws WattException
  {
    // For a text constant object is null, so this returns null instead of throwing. Only an object
    // of another type is an error, and the same rule holds for the other typed getters.
    if ( object != null && !(object instanceof String[]) )
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "" );
    return (String[]) object;
  }

  public String[][] getStringTable(Object contextItem)
   throws WattException
  {
    if ( object != null && !(object instanceof String[][]) )
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "" );
    return (String[][]) object;
  }

  public TreeExpression getSubstitution(Values values)
    throws WattException
  {
    String s = VariableUtils.substitute( expression, values );
    // This compares references, not contents: getting back the same String instance is taken to
    // mean nothing was substituted, so the existing constant is reused.
    if (s == expression)
      return this;

    // A null result while values are present triggers the whole-variable path. For example, "
    // %order% " trims to "%order%" (length 7), so the key "order" is looked up. The length of at
    // least 3 ensures "%%" is never looked up. A missing key, or text of any other shape, keeps
    // this constant.
    if (s == null && values != null) {
      s = expression.trim();
      int len = s.length();
      // a whole "%name%" expression is replaced by the variable's value object
      if (len >= 3 && s.charAt(0) == '%' && s.charAt(len-1) == '%') {
        Object object = values.get( s.substring( 1, len-1 ) );
        if (object == null)
          return this;
        return new ConstantExpression( object );
      }
      return this;
    }

    // Otherwise the substituted text becomes a new text constant. If substitution returned null
    // and values was null, the public constructor throws MSG_EMPTY_EXPRESSION at this point.
    return new ConstantExpression(s);    
  }

  public Values getValues(Object contextItem)
   throws WattException
  {
    // A text constant yields null here, while an object that is not a Values is rejected.
    if ( object != null && !(object instanceof Values) )
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "" );
    return (Values) object;
  }

  public Values[] getValuesArray(Object contextItem)
   throws WattException
  {
    // The type check requires exactly a Values[] object. A single Values or a Values[][] is
    // refused.
    if ( object != null && !(object instanceof Values[]) )
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "" );
    return (Values[]) object;
  }

  public Values[][] getValuesTable(Object contextItem)
   throws WattException
  {
    // A Values[][] is required here, and text constants return null.
    if ( object != null && !(object instanceof Values[][]) )
      throw new WattEvaluationException( XqlExceptionBundle.class, XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "" );
    return (Values[][]) object;
  }  
}
