/*
 * Defines the abstract base for tree-query expressions and its static factories, which pick a
 * concrete subclass from a type string compared case-insensitively. It also holds query-string
 * generators and default accessors for every result shape. Each typed getter in the base throws
 * WattEvaluationException, so a subclass overrides only the shapes it can produce, and callers
 * asking for any other shape get that exception. getType maps an instance back to its type
 * constant by instanceof, and toString combines it with the abstract getExpression; the base class
 * keeps no instance state.
 */
package com.wm.lang.xql;

import com.wm.data.IData;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.widl.GenerateORNQueryString;
import com.wm.lang.widl.ORNReference;
import com.wm.lang.widl.WattException;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.LocalizedRuntimeException;
import com.wm.util.Values;
import com.wm.xml.CharDefs;

public abstract class TreeExpression
{
  public static final String TYPE_CONSTANT = "CONSTANT";
  /**
   * TYPE_ORN and TYPE_WQL hold the same text "WQL", so both name one type; the factories and
   * getType compare against TYPE_WQL.
   */
  public static final String TYPE_ORN = "WQL";
  public static final String TYPE_WQL = "WQL";
  public static final String TYPE_VARNAME = "VARNAME";
  public static final String TYPE_XQL = "XQL";
  /**
   * Integer result-shape codes, with -1 as the unknown marker and 0 to 3 for the known shapes.
   */
  public static final int RESULT_UNKNOWN = -1;
  public static final int RESULT_STRING = 0;
  public static final int RESULT_VALUES = 1;
  public static final int RESULT_ELEMENT = 2;
  public static final int RESULT_COUNT = 3;
  /**
   * Plain-text messages; getStringArray and getStringTableWithIdentities throw with a literal
   * equal to MSG_TYPE_UNAVAILABLE, while the other getters use bundle keys.
   */
  public static final String MSG_TYPE_UNAVAILABLE = "Requested type not available";
  public static final String MSG_TREE_UNSUPPORTED = "Tree type not supported";
  public static final String MSG_EMPTY_EXPRESSION = "Expression is empty";

  /**
   * Appends the expression text escaped as XML content by CharDefs.getXmlContent. newIndent is not
   * used here, and the base always returns false; subclasses may override both.
   */
  public boolean appendXmlExpression(StringBuffer sb, int newIndent)
  {
    sb.append(CharDefs.getXmlContent(getExpression()));
    return false;
  }

  /**
   * Builds an expression from an already parsed object. A "WQL" type casts namespace to Node, so
   * any other object raises ClassCastException. "XQL" passes the object through with the namespace
   * hash taken from defaults. CONSTANT and VARNAME are not accepted here and fall through to the
   * unrecognized-type exception. A null type raises NullPointerException, because equalsIgnoreCase
   * is called on it.
   */
  public static TreeExpression create(String type, Object namespace, ExpressionDefaults defaults)
    throws WattException, WMDocumentException {
    if (type.equalsIgnoreCase(TYPE_WQL)) {
      return new ORNReference((Node)namespace);
    }
    if (type.equalsIgnoreCase("XQL")) {
      return new XqlQuery(namespace, defaults.getNamespaceHash());
    }
    throw new WattExpressionException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.TE_UNRECOGNIZED_TYPE, 
      "", 
      type);
  }

  /**
   * Same dispatch as the ExpressionDefaults overload, except that the namespace hash is supplied
   * directly instead of read from defaults.
   */
  public static TreeExpression create(String type, Object namespace, Values namespaceHash)
    throws WattException, WMDocumentException {
    if (type.equalsIgnoreCase(TYPE_WQL)) {
      return new ORNReference((Node)namespace);
    }
    if (type.equalsIgnoreCase("XQL")) {
      return new XqlQuery(namespace, namespaceHash);
    }
    throw new WattExpressionException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.TE_UNRECOGNIZED_TYPE, 
      "", 
      type);
  }

  /**
   * Builds an expression from source text and accepts all four types, in any letter case (for
   * example "varname" gives a VarNameExpression). defaults is read only on the XQL branch, so a
   * null defaults works for the other three types but raises NullPointerException for "XQL".
   */
  public static TreeExpression create(String type, String expression, ExpressionDefaults defaults) throws WattException {
    if (type.equalsIgnoreCase("CONSTANT")) {
      return new ConstantExpression(expression);
    }
    if (type.equalsIgnoreCase(TYPE_WQL)) {
      return new ORNReference(expression);
    }
    if (type.equalsIgnoreCase("VARNAME")) {
      return new VarNameExpression(expression);
    }
    if (type.equalsIgnoreCase("XQL")) {
      return new XqlQuery(expression, defaults.getNamespaceHash());
    }
    throw new WattExpressionException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.TE_UNRECOGNIZED_TYPE, 
      "", 
      type);
  }

  /**
   * Same four-way dispatch as the ExpressionDefaults overload, with the namespace hash supplied
   * directly. namespaceHash is used only when building an XqlQuery.
   */
  public static TreeExpression create(String type, String expression, Values namespaceHash) throws WattException {
    if (type.equalsIgnoreCase("CONSTANT")) {
      return new ConstantExpression(expression);
    }
    if (type.equalsIgnoreCase(TYPE_WQL)) {
      return new ORNReference(expression);
    }
    if (type.equalsIgnoreCase("VARNAME")) {
      return new VarNameExpression(expression);
    }
    if (type.equalsIgnoreCase("XQL")) {
      return new XqlQuery(expression, namespaceHash);
    }
    throw new WattExpressionException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.TE_UNRECOGNIZED_TYPE, 
      "", 
      type);
  }

  /**
   * Produces query text for a node given by int position under root. root is checked before type,
   * so a call with both null reports the null-node error. WQL casts root to Node and ignores
   * namespaceHash; XQL forwards it. Any other type, including CONSTANT, raises the
   * unsupported-type exception.
   */
  public static String generateQueryString(String type, Object root, int node, String mapName, boolean isInput, Values namespaceHash)
    throws WattException
  {
    if (root == null) {
      throw new WattExpressionException(
        XqlExceptionBundle.class, 
        XqlExceptionBundle.TE_NULL_NODE_PARA, 
        "");
    }
    if (type == null) {
      throw new WattExpressionException(
        XqlExceptionBundle.class, 
        XqlExceptionBundle.TE_NULL_STRING_PARA, 
        "");
    }
    if (type.equalsIgnoreCase(TYPE_WQL)) {
      return new GenerateORNQueryString((Node)root, node, mapName, isInput).getQuery();
    }
    if (type.equalsIgnoreCase("XQL")) {
      return new GenerateXQLQueryString(root, node, mapName, isInput, namespaceHash).getQuery();
    }
    throw new WattExpressionException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.TE_UNSUPPORTED_TYPE, 
      "", 
      type);
  }

  /**
   * Overload taking the node as an Object; only "XQL" is handled, so even "WQL" ends in the
   * unsupported-type exception here.
   */
  public static String generateQueryString(String type, Object root, Object node, String mapName, boolean isInput, Values namespaceHash)
    throws WattException
  {
    if (root == null) {
      throw new WattExpressionException(
        XqlExceptionBundle.class, 
        XqlExceptionBundle.TE_NULL_NODE_PARA, 
        "");
    }
    if (type == null) {
      throw new WattExpressionException(
        XqlExceptionBundle.class, 
        XqlExceptionBundle.TE_NULL_STRING_PARA, 
        "");
    }
    if (type.equalsIgnoreCase("XQL")) {
      return new GenerateXQLQueryString(root, node, mapName, isInput, namespaceHash).getQuery();
    }
    throw new WattExpressionException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.TE_UNSUPPORTED_TYPE, 
      "", 
      type);
  }

  /**
   * Default for subclasses that cannot report a preferred result type; callers must be ready for
   * the exception.
   */
  public String getBestResultType() throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Object getBestResultsWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  /**
   * Source text of the expression; appendXmlExpression and toString both depend on it.
   */
  public abstract String getExpression();

  /**
   * Each getter below follows one pattern: a subclass that supports the shape overrides it, and
   * otherwise the call fails with the type-unavailable exception instead of returning null.
   */
  public IData getIData(Object input) throws WattException {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public IData[] getIDataArray(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public IData[] getIDataArrayWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public IData getIDataWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  /**
   * Identity data is available only from subclasses that override this; the *WithIdentities
   * getters carry the same default.
   */
  public Object getIdentities() throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  /**
   * The base stores no namespace: setNamespace discards its argument and this returns null, so a
   * value round-trips only in a subclass that overrides both.
   */
  public String getNamespace() {
    return null;
  }

  public Node getNode(Object input) throws WattException {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Node[] getNodeArray(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Node[] getNodeArrayWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  /**
   * Two-dimensional node results; like the array and single forms, this exists only where a
   * subclass supplies it.
   */
  public Node[][] getNodeTable(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Node[][] getNodeTableWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Node getNodeWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Object getObject(Object input) throws WattException {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Object[] getObjectArray(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Object[] getObjectArrayWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Object getObjectWithIdentities(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  /**
   * String accessors also declare WMDocumentException, so overriding subclasses may raise document
   * errors while reading text.
   */
  public String getString(Object input) throws WattException, WMDocumentException {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public String[] getStringArray(Object input) throws WattException, WMDocumentException
  {
    // Builds the exception from the literal message rather than from a bundle key.
    throw new WattEvaluationException("Requested type not available");
  }

  public String[] getStringArrayWithIdentities(Object input) throws WattException, WMDocumentException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public String[][] getStringTable(Object input) throws WattException, WMDocumentException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public String[][] getStringTableWithIdentities(Object input) throws WattException, WMDocumentException
  {
    throw new WattEvaluationException("Requested type not available");
  }

  public String getStringWithIdentities(Object input) throws WattException, WMDocumentException {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  /**
   * Base substitution ignores values and returns the same instance, so expressions that have
   * nothing to substitute can be used unchanged.
   */
  public TreeExpression getSubstitution(Values values)
    throws WattException
  {
    return this;
  }

  /**
   * Maps the runtime class to its type constant, testing ConstantExpression, ORNReference,
   * VarNameExpression and XqlQuery in that order. Any other subclass gets an unchecked
   * LocalizedRuntimeException, which also escapes from toString.
   */
  public String getType()
  {
    if ((this instanceof ConstantExpression)) {
      return "CONSTANT";
    }
    if ((this instanceof ORNReference)) {
      return TYPE_WQL;
    }
    if ((this instanceof VarNameExpression)) {
      return "VARNAME";
    }
    if ((this instanceof XqlQuery)) {
      return "XQL";
    }
    throw new LocalizedRuntimeException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.TE_UNKNOWN_TYPE, 
      "");
  }

  /**
   * Values-shaped results (single, array, table) follow the same override-or-throw rule as the
   * other getters.
   */
  public Values getValues(Object input) throws WattException {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Values[] getValuesArray(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public Values[][] getValuesTable(Object input) throws WattException
  {
    throw new WattEvaluationException(
      XqlExceptionBundle.class, 
      XqlExceptionBundle.MSG_TYPE_UNAVAILABLE, 
      "");
  }

  public void setNamespace(String namespace) {
  }

  /**
   * Indentation helper that delegates to VariableUtils.tab with the given depth.
   */
  public static String tab(int depth) {
    return VariableUtils.tab(depth);
  }

  /**
   * Calls getType and then getExpression; an instance whose getType is "CONSTANT" and whose
   * expression is abc yields <TreeExpression: type='CONSTANT', expression='abc'>.
   */
  public String toString() {
    return new StringBuffer("<TreeExpression: type='").append(getType()).append("', expression='").append(getExpression()).append("'>").toString();
  }
}
