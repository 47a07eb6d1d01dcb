/*
 * Parses a built-in function call by reading its name and parameter list, then choosing the
 * subclass whose name matches. The name is lower-cased before the equality chain, so matching
 * ignores case; only the attribute and element functions also receive the Values argument. An
 * unmatched name makes getParsedFunction return null, which createXql turns into an exception
 * carrying the name as written.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Values;

/**
 * A built-in function invocation, looked up by its lower-cased name.
 */
abstract class ParsedFunction extends ParsedInvocation {
  /**
   * All names are lower-case because they are compared with the lower-cased input.
   */
  static final String FUNCTION_ATTRIBUTE = "attribute";
  static final String FUNCTION_BOOLEAN = "boolean";
  static final String FUNCTION_COMMENT = "comment";
  static final String FUNCTION_COUNT = "count";
  static final String FUNCTION_DATE = "date";
  static final String FUNCTION_ELEMENT = "element";
  static final String FUNCTION_FLOAT = "float";
  static final String FUNCTION_ID = "id";
  static final String FUNCTION_INTEGER = "integer";
  static final String FUNCTION_NAME = "name";
  static final String FUNCTION_NODE = "node";
  static final String FUNCTION_NOT = "not";
  static final String FUNCTION_PI = "pi";
  static final String FUNCTION_REGION = "region";
  static final String FUNCTION_TEXTNODE = "textnode";
  static final String FUNCTION_TRUE = "true";
  static final String FUNCTION_FALSE = "false";

  static ParsedExpression createXql(TokenBuffer tokenBuffer, ParsedQuery parsedQuery, int type, Values a) throws WattExpressionException {
    // Parameters are parsed before the name is checked, so an error inside the argument list
    // surfaces ahead of an unknown-name error.
    String name = getName(tokenBuffer);
    List parameterList = getParameterList(tokenBuffer, parsedQuery, type, a);
    ParsedExpression retval = getParsedFunction(name, parameterList, type, a);
    if (retval == null)
      throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.FUNCTION_NAME_NOT_RECOGNIZED, "", name);
    return retval;
  }
  /**
   * Takes already-parsed parameters; each subclass constructor receives them along with the
   * context type.
   */
  static ParsedFunction getParsedFunction(String original, List parameterList, int type, Values a) throws WattExpressionException {
    // String.toLowerCase uses the default locale; for example "Count" and "COUNT" both become
    // "count".
    String name = original.toLowerCase();
    ParsedFunction retval = null;

    // Exact string equality, so the order of the tests does not change which subclass is chosen.
    if (name.equals(FUNCTION_ATTRIBUTE))
      retval = new ParsedFunction_attribute(parameterList, type, a);
    else if (name.equals(FUNCTION_COMMENT))
      retval = new ParsedFunction_comment(parameterList, type);
    else if (name.equals(FUNCTION_BOOLEAN))
      retval = new ParsedFunction_boolean(parameterList, type);
    else if (name.equals(FUNCTION_COUNT))
      retval = new ParsedFunction_count(parameterList, type);
    else if (name.equals(FUNCTION_DATE))
      retval = new ParsedFunction_date(parameterList, type);
    else if (name.equals(FUNCTION_ELEMENT))
      retval = new ParsedFunction_element(parameterList, type, a);
    else if (name.equals(FUNCTION_FLOAT))
      retval = new ParsedFunction_float(parameterList, type);
    else if (name.equals(FUNCTION_ID))
      retval = new ParsedFunction_id(parameterList, type);
    else if (name.equals(FUNCTION_INTEGER))
      retval = new ParsedFunction_integer(parameterList, type);
    else if (name.equals(FUNCTION_NAME))
      retval = new ParsedFunction_name(parameterList, type);
    else if (name.equals(FUNCTION_NODE))
      retval = new ParsedFunction_node(parameterList, type);
    else if (name.equals(FUNCTION_NOT))
      retval = new ParsedFunction_not(parameterList, type);
    else if (name.equals(FUNCTION_PI))
      retval = new ParsedFunction_pi(parameterList, type);
    else if (name.equals(FUNCTION_REGION))
      retval = new ParsedFunction_region(parameterList, type);
    else if (name.equals(FUNCTION_TEXTNODE))
      retval = new ParsedFunction_textNode(parameterList, type);
    else if (name.equals(FUNCTION_TRUE))
      retval = new ParsedFunction_true(parameterList, type);
    else if (name.equals(FUNCTION_FALSE))
      retval = new ParsedFunction_false(parameterList, type);
    // Null when no name matched.
    return retval;
  }
}
