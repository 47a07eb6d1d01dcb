/*
 * Parses a term followed by bracketed predicates and, when at least one predicate is present,
 * wraps the term in a filter node. At evaluation the left operand produces a result set. Each
 * entry in turn is assigned to the shared reference node and tested against the predicates in
 * order, stopping at the first that fails. addToResults copies passing entries into the caller's
 * result set, while getBoolean stops at the first passing entry; both hand the left set back
 * through putResultSet when scanning ends.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Values;

class ParsedFilter extends ParsedExpression {
  /**
   * Expression whose results are filtered; it also fixes the filter's result type and relativity.
   */
  ParsedExpression leftOperand;

  /**
   * Predicates from each bracket pair in source order; createXql only builds a filter when there
   * is at least one, which the do-while loops rely on.
   */
  ParsedExpression[] subqueries;

  void addToResults(QueryContext context, ReferenceNode currentNode, ResultSet resultSet)
    throws WattEvaluationException, WMDocumentException {
    ResultSet leftResultSet = leftOperand.getResults(context, currentNode);
    int leftResultSize = leftResultSet.getSize();
    int subqueryLength = subqueries.length;
    for (int i = 0; i < leftResultSize; i++) {
      int j = 0;
      boolean passTest;
      // a node is kept only if every subquery holds for it
      do {
        // Reassigned before each predicate, so every predicate is evaluated with candidate i as
        // the reference node.
        currentNode.assign(leftResultSet, i);
        passTest = subqueries[j].getBoolean(context, currentNode);
      } while(passTest && ++j < subqueryLength);
      if (passTest) {
        // Adds entry i of the left set, not the reference node, to the output.
        resultSet.addValue(leftResultSet, i);
      }
    }
    context.putResultSet(leftResultSet);
  }
  ParsedFilter(ParsedExpression leftOperand, List subqueryList) {
    this.leftOperand = leftOperand;
    this.subqueries = new ParsedExpression[subqueryList.size()];
    int subqueryLength = subqueries.length;
    for (int i = 0; i < subqueryLength; i++)
      subqueries[i] = (ParsedExpression) subqueryList.elementAt(i);
  }
  /**
   * Parses one term, then loops over bracketed predicates. Each predicate is parsed as a
   * disjunction, with the term's result type as its context type, and must be relative. A '['
   * followed by an integer or ']' is stepped back over and ends the loop, leaving that bracket
   * unconsumed; any other token ends it too.
   */
  static ParsedExpression createXql(TokenBuffer tokenBuffer, ParsedQuery parsedQuery, int type, Values a) throws WattExpressionException {
    ParsedExpression retval = getTerm(tokenBuffer, parsedQuery, type, a);
    ExpressionToken currentToken = tokenBuffer.getCurrent();
    List subqueryList = new List();
    boolean endParse = currentToken == null;
    while (!endParse) {
      switch (currentToken.getType()) {
        case XqlTokenBuffer.TOKEN_L_BRACKET:
          currentToken = tokenBuffer.next();
          if (currentToken != null) {
            switch (currentToken.getType()) {
              case XqlTokenBuffer.TOKEN_INTEGER:
              case XqlTokenBuffer.TOKEN_R_BRACKET:
                tokenBuffer.retreat();
                endParse = true;
                break;
              default:
                ParsedExpression nextSubquery = ParsedDisjunction.createXql(tokenBuffer, parsedQuery, retval.getResultType(), a);
                if (nextSubquery.isRelative())
                  subqueryList.addElement(nextSubquery);
                else
                  throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ALLOW_ONLY_RELATIVE_QUERY, "");
                currentToken = tokenBuffer.getCurrent();
                if (currentToken != null) {
                  switch (currentToken.getType()) {
                    case XqlTokenBuffer.TOKEN_R_BRACKET:
                      // Moves past ']'; the loop then checks the next token, so a further '['
                      // starts another predicate.
                      currentToken = tokenBuffer.next();
                      if (currentToken == null) {
                        endParse = true;
                      }
                      break;
                    default:
                      throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.BRACET_NOT_MATCH, "");
                  }
                } else
                  throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.BRACET_NOT_MATCH, "");
            }
          } else {
            // Input ended right after '[', so parsing stops with no predicate for it.
            endParse = true;
          }
          break;
        default:
          endParse = true;
          break;
      }
    }
    // Predicates are only allowed on node or attribute results; with a[b][c], both predicates go
    // into one filter with two subqueries.
    if (subqueryList.size() != 0) {
      int parentType = retval.getResultType();
      if (
        (parentType == TypedValue.TYPE_NODE)
          || (
            (parentType == TypedValue.TYPE_ATTRIBUTE
              )
          )
        )
        retval = new ParsedFilter(retval, subqueryList);
      else
        throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.SELECT_NODE_OR_ATTRIBUTE, "");
    }
    return retval;
  }
  /**
   * Returns true as soon as any left entry passes every predicate; an empty left set gives false.
   */
  boolean getBoolean(QueryContext context, ReferenceNode currentNode)
    throws WattEvaluationException, WMDocumentException {
    ResultSet leftResultSet = leftOperand.getResults(context, currentNode);
    int leftResultSize = leftResultSet.getSize();
    int subqueryLength = subqueries.length;
    for (int i = 0; i < leftResultSize; i++) {
      int j = 0;
      boolean passTest;
      do {
        currentNode.assign(leftResultSet, i);
        passTest = subqueries[j].getBoolean(context, currentNode);
      } while(passTest && ++j < subqueryLength);
      if (passTest) {
        context.putResultSet(leftResultSet);
        return true;
      }
    }
    context.putResultSet(leftResultSet);
    return false;
  }
  /**
   * Filtering removes entries but does not change their type.
   */
  int getResultType() {
    return leftOperand.getResultType();
  }
  /**
   * Parses one term: '@' is consumed before the attribute function reads its name, '.' yields a
   * dot node, '*' is left for the element function to consume, '(' wraps a disjunction that must
   * close with ')', and a name becomes an invocation when followed by '(', else an element. Any
   * other token, or none, throws.
   */
  static ParsedExpression getTerm(TokenBuffer tokenBuffer, ParsedQuery parsedQuery, int type, Values a) throws WattExpressionException {
    ExpressionToken currentToken = tokenBuffer.getCurrent();
    if (currentToken == null)
      throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.TERM_MISSING_OR_INVALID, "");
    ParsedExpression currentProduction;
    switch (currentToken.getType()) {
      case XqlTokenBuffer.TOKEN_AT:
        tokenBuffer.advance();
        currentProduction = new ParsedFunction_attribute(tokenBuffer, type, a);
        break;
      case XqlTokenBuffer.TOKEN_DOT:
        currentProduction = new ParsedDot(type);
        tokenBuffer.advance();
        break;
      case XqlTokenBuffer.TOKEN_WILDCARD:
        currentProduction = new ParsedFunction_element(tokenBuffer, type, a);
        break;
      case XqlTokenBuffer.TOKEN_L_PAREN:
        tokenBuffer.advance();
        currentProduction = ParsedDisjunction.createXql(tokenBuffer, parsedQuery, type, a);
        currentToken = tokenBuffer.getCurrent();
        if (currentToken != null) {
          switch (currentToken.getType()) {
            case XqlTokenBuffer.TOKEN_R_PAREN:
              tokenBuffer.advance();
              break;
            default:
              throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.PARATHE_NOT_MATCH_TOKEN, "", currentToken.toString());
          }
        } else
          throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.PARATHE_NOT_MATCH_TOKEN_END, "");
        break;
      case XqlTokenBuffer.TOKEN_NAME:
        // peek at the following token to tell an invocation from an element
        currentToken = tokenBuffer.next();
        // Steps back so the name is current again for whichever parser handles it.
        tokenBuffer.retreat();
        if (currentToken != null) {
          switch (currentToken.getType()) {
            case XqlTokenBuffer.TOKEN_L_PAREN:
              currentProduction = ParsedInvocation.createXql(tokenBuffer, parsedQuery, type, a);
              break;
            default:
              currentProduction = new ParsedFunction_element(tokenBuffer, type, a);
              break;
          }
        } else
          currentProduction = new ParsedFunction_element(tokenBuffer, type, a);
        break;
      default:
        throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.TERM_MISSPLACE_OR_INVALID, "", currentToken.toString());
    }
    return currentProduction;
  }
  /**
   * Predicates are always relative by construction, so only the left operand decides.
   */
  boolean isRelative() {
    return leftOperand.isRelative();
  }
  /**
   * Writes a FILTER element with the left operand first, then one SUBQUERY element per predicate,
   * each nested one tab deeper.
   */
  String toXmlString(int tabs) {
    StringBuffer retval = new StringBuffer();
    retval.append(tab(tabs) + "<FILTER>\n");
    retval.append(leftOperand.toXmlString(tabs+1));
    int subqueryLength = subqueries.length;
    for (int i = 0; i < subqueryLength; i++) {
      retval.append(tab(tabs+1) + "<SUBQUERY>\n");
      retval.append(subqueries[i].toXmlString(tabs+2));
      retval.append(tab(tabs+1) + "</SUBQUERY>\n");
    }
    retval.append(tab(tabs) + "</FILTER>\n");
    return retval.toString();
  }
  /**
   * Rebuilds the text as the left operand followed by each predicate in brackets, for example
   * a[b][c].
   */
  String toXqlString() {
    StringBuffer retval = new StringBuffer();
    retval.append(leftOperand.toXqlString());
    int subqueryLength = subqueries.length;
    for (int i = 0; i < subqueryLength; i++)
      retval.append("[" + subqueries[i].toXqlString() + "]");
    return retval.toString();
  }
}
