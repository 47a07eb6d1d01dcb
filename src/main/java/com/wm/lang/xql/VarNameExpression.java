package com.wm.lang.xql;

import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.widl.WattException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.Values;

/**
 * TreeExpression that returns a single value(?) associated with the specified name.
 * The value returned should be cast to an appropriate type. For example,
 * <p><blockquote><pre>
 *   entry.getAt('x').getString ("name");
 * </pre></blockquote>
 * The &quot;name&quot; entry is retrieved from the "x" and then cast to a String.
 */

public class VarNameExpression extends TreeExpression {

    String expression;
    
    /**
     * Creates a TreeExpression which extracts a single value
     * from a Value or Values tree.
     *
     * @param   expression The name/value pair to retrieve.
     * @throws  WattException  The expression is null or empty.
     */
    public VarNameExpression (String expression) throws WattException
    {
        // This is checked before trimming, so a blank expression such as "  " passes and is stored
        // as an empty string.
        if (expression == null || expression.length() == 0)
            throw new WattExpressionException(XqlExceptionBundle.class,
                XqlExceptionBundle.MSG_EMPTY_EXPRESSION, "");
        // Trimmed so the lookup key carries no surrounding spaces: " name " looks up "name".
        this.expression = expression.trim();
    }
    
    public String getExpression ()
    {
        return expression;
    }
    
    /**
     * Get the object specified by this expression cast as a String.
     * 
     * @param   tree The object to parse. Currently, must be a Values object.
     * @return  String representing the extracted object.
     * @throws  WattException  Thrown if the expression could not be evaluated,
     *                         or if the object could not be cast to the desired type.
     */
    public String getString (Object tree) throws WattException
    {
        Object ret= getValue(tree);
        // A missing entry gives null, which is returned rather than rejected. Only a present value
        // of another type raises MSG_TYPE_UNAVAILABLE. The same rule holds for the other getters.
        if (ret != null && (! (ret instanceof String)))
            throw new WattEvaluationException(XqlExceptionBundle.class,
                XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "");
        return (String) ret;
    }
    
    /**
     * Get the object specified by this expression cast as a String array.
     * 
     * @param   tree The object to parse. Currently, must be a Values object.
     * @return  String[] representing the extracted object.
     * @throws  WattException  Thrown if the expression could not be evaluated,
     *                         or if the object could not be cast to the desired type.
     */
    public String [] getStringArray (Object tree) throws WattException
    {
        Object ret= getValue(tree);
        // The test is on the exact array type, so an Object[] holding only Strings is rejected.
        if (ret != null && (! (ret instanceof String[])))
            throw new WattEvaluationException(XqlExceptionBundle.class,
                XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "");
        return (String[]) ret;
    }
    
    /**
     * Get the object specified by this expression cast as a String two-dimensional table (String[][]).
     * 
     * @param   tree The object to parse. Currently, must be a Values object.
     * @return  String[][] representing the extracted object.
     * @throws  WattException  Thrown if the expression could not be evaluated,
     *                         or if the object could not be cast to the desired type.
     */
    public String [][] getStringTable (Object tree) throws WattException
    {
        Object ret= getValue(tree);
        if (ret != null && (! (ret instanceof String[][])))
            throw new WattEvaluationException(XqlExceptionBundle.class,
                XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "");
        return (String[][]) ret;
    }
    
    /**
     * Substitutes variables from the pipeline into this expression when 
     * the expression is parsed and compiled.
     * 
     * @param   variables The variables to be substituted.
     * @return  TreeExpression A version of this expression with variables
     *          substituted by the elements of the input, if they are 
     *          available. If they are not, the substituted expression
     *          is returned with unknown variable references unchanged.
     *          If nothing changed or a variable is not a String, this
     *          expression itself is returned.
     * @throws  WattException  Thrown if the substituted expression is empty.
     */
    public TreeExpression getSubstitution(Values variables) throws WattException
    {
        String subExpression = VariableUtils.substitute(expression, variables);
        // This is an identity comparison. substitute returns the same instance only when there is
        // no '%' or no input. With any '%' it builds a new string, so a new expression is made
        // even if the text is unchanged. A null result, from a non-String variable, keeps this
        // expression.
        if ((subExpression == null) || (subExpression == expression))
        {
            return this;
        }
        else
        {
            // Throws if substitution leaves an empty expression.
            return new VarNameExpression(subExpression);
        }
    }
    
    /**
     * Only a Values tree is supported; any other object, and null, raises MSG_TREE_UNSUPPORTED.
     * The whole trimmed expression is used as the key.
     */
    private Object getValue (Object tree) throws WattEvaluationException
    {
        if (tree instanceof Values) {
            return ((Values) tree).get (expression);
        } else 
            throw new WattEvaluationException(XqlExceptionBundle.class,
                    XqlExceptionBundle.MSG_TREE_UNSUPPORTED, "");
    }

    /**
     * Get the object specified by this expression cast as a Values.
     * 
     * @param   tree The object to parse. Currently, must be a Values object.
     * @return  Values representing the extracted object.
     * @throws  WattException  Thrown if the expression could not be evaluated,
     *                         or if the object could not be cast to the desired type.
     */
    public Values getValues (Object tree) throws WattException
    {
        Object ret= getValue (tree);
        if (ret != null && (! (ret instanceof Values)))
            throw new WattEvaluationException(XqlExceptionBundle.class,
                XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "");
        return (Values) ret;
    }
    
    /**
     * Get the object specified by this expression cast as a Values array.
     * 
     * @param   tree The object to parse. Currently, must be a Values object.
     * @return  Values[] representing the extracted object.
     * @throws  WattException  Thrown if the expression could not be evaluated,
     *                         or if the object could not be cast to the desired type.
     */
    public Values[] getValuesArray (Object tree) throws WattException
    {
        Object ret= getValue(tree);
        if (ret != null && (! (ret instanceof Values[])))
            throw new WattEvaluationException(XqlExceptionBundle.class,
                XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "");
        return (Values[]) ret;
    }
    
    /**
     * Get the object specified by this expression cast as a Values two-dimensional table (Values[][]).
     * 
     * @param   tree The object to parse. Currently, must be a Values object.
     * @return  Values[][] representing the extracted object.
     * @throws  WattException  Thrown if the expression could not be evaluated,
     *                         or if the object could not be cast to the desired type.
     */
    public Values[][] getValuesTable (Object tree) throws WattException
    {
        Object ret= getValue(tree);
        if (ret != null && (! (ret instanceof Values[][])))
            throw new WattEvaluationException(XqlExceptionBundle.class,
                XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, "");
        return (Values[][]) ret;
    }
    
}
