/*
 * Represents a float constant that ignores the query context: the boxed value and a one-entry
 * result set are built once in the constructor and reused on every evaluation, and as a condition
 * it always tests true.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.FloatToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;

/**
 * A float literal.
 */
class ParsedFloat extends ParsedExpression {
  Float floatObject;
  ResultSet constantResult = new ResultSet(2);
  float floatValue;

  void addToResults(QueryContext context, ReferenceNode currentNode, ResultSet resultSet) throws WattEvaluationException {
    resultSet.addValue(floatObject, 0);
  }
  ParsedFloat(float floatValue) {
    this.floatObject = new Float(floatValue);
    this.constantResult.addValue(this.floatObject, 0);
    this.floatValue = floatValue;
  }
  static ParsedExpression createXql(TokenBuffer tokenBuffer, ParsedQuery parsedQuery) throws WattExpressionException {
    // The current token must be a FloatToken; it is consumed before the node is built.
    FloatToken currentToken = (FloatToken) tokenBuffer.getCurrent();
    tokenBuffer.advance();
    return new ParsedFloat(currentToken.getFloat());
  }
  boolean getBoolean(QueryContext context, ReferenceNode currentNode) throws WattEvaluationException {
    return true;
  }
  float getFloat() {
    return floatValue;
  }
  int getResultType() {
    return TypedValue.TYPE_FLOAT;
  }
  ResultSet getResults(QueryContext context, ReferenceNode currentNode) throws WattEvaluationException {
    return constantResult;
  }
  boolean isRelative() {
    return true;
  }
  String toXmlString(int tabs) {
    return tab(tabs) + "<float>" + floatObject + "</float>\n";
  }
  String toXqlString() {
    String rep = floatObject.toString();
    // Adds ".0" when the text from Float.toString contains no dot.
    if (rep.indexOf('.') < 0)
      rep = rep + ".0";
    return rep;
  }
}
