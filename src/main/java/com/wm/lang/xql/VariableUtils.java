package com.wm.lang.xql;

import com.wm.util.Values;

/**
 * Utility class for variable substitution.
 * Variables are names enclosed in a pair of '%' characters.
 */
public class VariableUtils {
	
    static final String indentation = "                                                                ";
    
    static final int spacesPerTab = 2;
        
    /**
     * Determine if the expression has variables in it.
     * Variables would be represented with a leading and trailing
     * '%' character (<code>%</code>).
     * <p>
     * Sample usage: <code>VariableUtils.hasVariables(xqlExpr)</code>
     * @param   expression The expression to search for variable references.
     * @return  <b>true</b> if the expression includes variables.
     */
    public static boolean hasVariables(String expression)
    {
        // Any '%' counts, even one with no closing partner. A null expression throws
        // NullPointerException.
        return (expression.indexOf('%') >= 0);
    }
    
    /**
     * Sets the variables in an expression which
     * are present in the input when the expression 
     * is initially parsed and compiled.
     * <p>
     * Sample usage: <code>xqlExpr= VariableUtils.substitute(xqlExpr, input)</code>
     * @param   expression The expression with variables.
     * @param   input The values to use as a source of variables.
     * @return  The expression with any variables expanded. Any
     *          variable names that are not found in the input
     *          are left alone. Returns null if a variable's value
     *          is not a String.
     */
    public static String substitute(String expression, Values input)
    {
        // These cases return the given instance itself, and VarNameExpression.getSubstitution
        // relies on that identity to detect no change.
        if (input == null || expression == null || expression.indexOf('%') < 0)
        {
            return expression;
        }
        else
        {
            StringBuffer sB = new StringBuffer();
            
            //	Start searching for '%'s at the beginning of the expression.
            int previousIndex = 0;

            // Loop through the string, searching for '%' variable escape characters,
            // until either no more '%' are found, or input runs out.
            int index;
            // previousIndex always marks the first character not yet copied or consumed. For
            // example, "a%v%b" with v = "1" gives "a1b".
            do
            {           
                // Find the next '%', starting the search at previousIndex.
                index = expression.indexOf('%', previousIndex);

                // If there are no more '%'s, then copy the rest of the expression,
                // and break out of the loop.
                if (index < 0)
                {
                        sB.append(expression.substring(previousIndex));
                        break;
                }

                // We found a '%'. Copy everything form the expression from the previousIndex
                // until the '%', and update previousIndex.
                sB.append(expression.substring(previousIndex, index));
                previousIndex = index + 1;

                // Now search for the next '%'.
                index = expression.indexOf('%',previousIndex);

                // If there is no closing '%', then keep the lone '%' as it is
                // and go on with the rest of the expression.
                if (index < 0)
                {
                    // Append the lone '%'. previousIndex is already past it, so the next pass
                    // copies the rest unchanged: "50%" stays "50%".
                    sB.append(expression.charAt(previousIndex-1));
                    continue;
                }

                // We found another '%'. This represents a whole bunch of characters to
                // escape.
                String varName = expression.substring(previousIndex, index);

                // Get the item that we've been told to enclose in the '%'s
                Object item = input.get(varName);

                // If we couldn't find it, then we'll leave the variable name escaped.
                if (item == null)
                {
                    // Add entire escaped expression verbatim, and set previousIndex so we
                    // don't reprocess any of the variable.
                    sB.append(expression.substring(previousIndex-1, index+1));
                    // The closing '%' is consumed with the unknown name and never opens a new
                    // variable. For example, "%x%y%" with x missing keeps "%x%", then treats the
                    // last '%' as lone.
                    previousIndex = index+1;
                }
                else
                {
                    // Only String values can be substituted.
                    if (!(item instanceof String))
                    {
                        // The whole result is dropped, not just this variable; getSubstitution
                        // then keeps its expression unchanged.
                        return null;
                    }
                    // We found the item, so append it to the StringBuffer.
                    String itemString = (String)item;
                    sB.append(itemString);
                    previousIndex = index+1;
                }

                // Keep doing this until we run out of characters.
            }
            while (previousIndex < expression.length());
            
            return sB.toString();
        }
    }
    
    /**
     * Produce a string of spaces to indent something by the given number
     * of tabs. If a tab equals spacesPerTab spaces, the indentation string returned by
     * this method will be tabDepth*spacesPerTab spaces long.
     * @param 	tabDepth The number of tabs to indent.
     * @return	The indentation string of the given size.
     */ 
    public static String tab (int tabDepth)
    {
        // Returns tabDepth*spacesPerTab spaces, so 3 tabs give 6. A negative depth, or one longer
        // than indentation allows, throws StringIndexOutOfBoundsException.
        return indentation.substring(0, tabDepth*spacesPerTab);
    }

}
