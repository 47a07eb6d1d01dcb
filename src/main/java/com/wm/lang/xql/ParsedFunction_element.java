/*
 * Parses an element-name test, either from tokens (name, or prefix:name with * wildcards) or from
 * one quoted string argument; both constructors then call init to turn the prefix and name into
 * ObjectModel type codes and to resolve the prefix through namespaceHash. At query time getBoolean
 * and addToResults pass those codes, the resolved URI and the XML or HTML name to the object
 * model, which checks for or collects element children of the reference node. When neither prefix
 * nor name narrows the match, the simpler unfiltered model calls are used instead. toXqlString and
 * toXmlString rebuild the test text from the same codes, so they rely on init having run.
 */
package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.HtmlType;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.Values;

class ParsedFunction_element extends ParsedFunction {
	Name	xmlPrefixName;		// for original prefix
	/**
	 * Set to the URI that namespaceHash maps the prefix to, or else to the prefix name itself, so
	 * matching always gets a non-null value when a named prefix was given.
	 */
	Name	xmlPrefixUri;		// for uri matching
	Name	xmlName;
	/**
	 * Result of HtmlType.equivalent on the upper-cased name, set only for exact names; it replaces
	 * xmlName when the context is querying HTML.
	 */
	Name	htmlName;
	// prefix: 0 = resolved uri, 1 = any prefix, 2 = none given, 4 = unresolved prefix
	int		iPrefixType;
	// name: 0 = exact name, 6 = any name
	int		iNameType;
	/**
	 * True when the prefix is absent or * and the name is absent or *, letting evaluation skip the
	 * filtered model calls.
	 */
	boolean bBothWildCards;
	
	/**
	 * Reads the current token as the whole name or as a prefix; if a colon follows, the token
	 * after it becomes the name, e.g. tokens a, :, * give prefix a and name *. The buffer is left
	 * just past the last token of the test.
	 */
	ParsedFunction_element(TokenBuffer tb, int iDotResult, Values namespaceHash) throws WattExpressionException {
		String strPrefix;
		String strDetail;
		ExpressionToken token = tb.getCurrent();
		
		// Only a wildcard or a name may start the test; end of input or any other token is
		// rejected.
		if (token == null || (token.getType() != XqlTokenBuffer.TOKEN_WILDCARD && token.getType() != XqlTokenBuffer.TOKEN_NAME)) {
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INVALID_OR_MISSING_NAME, "");
		}
		
		if (token.getType() == XqlTokenBuffer.TOKEN_WILDCARD)
			strPrefix = XqlTokenBuffer.toString(token);
		else
			strPrefix = token.getString();
		tb.advance();
		
		token = tb.getCurrent();
		// Look ahead one token for a colon to decide whether the first token was a prefix.
		if (token != null && token.getType() == XqlTokenBuffer.TOKEN_COLON) {
			tb.advance();
			token = tb.getCurrent();
			if (token == null)
				throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INVALID_NAME, "", strPrefix);
			else if (token.getType() == XqlTokenBuffer.TOKEN_WILDCARD) {
				strDetail = XqlTokenBuffer.toString(token);
				iPrefixType = ObjectModel.TYPE_ASTERISK;
			}
			else if (token.getType() == XqlTokenBuffer.TOKEN_NAME) {
				strDetail = token.getString();
				iPrefixType = ObjectModel.TYPE_NAME;
			}
			else
				throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INVALID_NAME, "", strPrefix);
			
		}
		else {
			// No colon, so the first token is the name and there is no prefix.
			strDetail = strPrefix;
			strPrefix = null;
			iPrefixType = ObjectModel.TYPE_NULL;
			
			tb.retreat(); // undo the look-ahead; the final advance moves past the name
		}
		
		// init recomputes iPrefixType from strPrefix, so the value assigned above is replaced.
		init(strPrefix, strDetail, iDotResult, namespaceHash);
		tb.advance();
	}

	
	/**
	 * Builds the test from element("prefix:name"), taking at most one argument, which must be a
	 * quoted string. A null list or a blank string leaves both parts null, so the test matches any
	 * element. E.g. " ns:item " trims to prefix ns and name item.
	 */
	ParsedFunction_element(List paramList, int iDotResult, Values namespaceHash) throws WattExpressionException {
		String strPrefix = null;
		String strDetail = null;

		if (paramList != null) {
			if (paramList.size() > 1)
				ParsedInvocation.reportInvalidParamCount("element");

			ParsedExpression pe = (ParsedExpression)paramList.elementAt(0);
			if (!(pe instanceof ParsedText))
				throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_QUOTED_STRING, "");

			strDetail = ((ParsedText)pe).getText();
			strDetail = strDetail.trim();  // eliminate any leading & trailing blanks
			if (strDetail.length() > 0) {
				int iPrefixOffset = strDetail.indexOf(':');
				
				// Each side of the colon must be * or a valid name; a colon at index 0 is rejected
				// below because the prefix would be empty.
				if (iPrefixOffset > 0) {
					strPrefix = strDetail.substring(0, iPrefixOffset);
		
					if (!strPrefix.equals("*") && !XqlTokenBuffer.isValidName(strPrefix))
						throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INCORRECT_NAME, "", strDetail);
		
					// A trailing colon, e.g. "ns:", leaves no name and is rejected.
					if (strDetail.length() <= iPrefixOffset + 1)
						throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INCORRECT_NAME, "", strDetail);
		
					strDetail = strDetail.substring(iPrefixOffset + 1);
		
					if (!strDetail.equals("*") && !XqlTokenBuffer.isValidName(strDetail))
						throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INCORRECT_NAME, "", ((ParsedText)pe).getText());
				}
				else if (iPrefixOffset == 0)
					throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INCORRECT_NAME, "", strDetail);
				else if (!strDetail.equals("*") && !XqlTokenBuffer.isValidName(strDetail))
					throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ELEMENT_INCORRECT_NAME, "", strDetail);
			}
			else
				strDetail = null;
		}

		init(strPrefix, strDetail, iDotResult, namespaceHash);
	}

	
	/**
	 * Throws unless iDotResult is 5. A null or * name maps to TYPE_NULL_OR_ASTERISK and an exact
	 * name maps to TYPE_NAME. A null prefix maps to TYPE_NULL and * maps to TYPE_ASTERISK; a named
	 * prefix is resolved below.
	 */
	void init(String strPrefix, String strDetail, int iDotResult, Values namespaceHash) throws WattExpressionException {
		if (iDotResult != 5) // only a node can have children
			throw new WattExpressionException(XqlExceptionBundle.class, XqlExceptionBundle.ONLY_NODE_HAS_CHILD, "");

		if (strDetail == null) {
			xmlName = null;
			iNameType = ObjectModel.TYPE_NULL_OR_ASTERISK;
		}
		else if (strDetail.equals("*"))
			iNameType = ObjectModel.TYPE_NULL_OR_ASTERISK;
		else {
			// The HTML lookup uses the upper-cased spelling, while xmlName keeps the case as
			// written.
			htmlName = HtmlType.equivalent(strDetail.toUpperCase());
			xmlName = Name.create(strDetail);
			iNameType = ObjectModel.TYPE_NAME;
		}
			
		
		if (strPrefix == null) {
			xmlPrefixName = null;
			iPrefixType = ObjectModel.TYPE_NULL;
		}
		else if (strPrefix.equals("*"))
			iPrefixType = ObjectModel.TYPE_ASTERISK;
		else {
			xmlPrefixName = Name.create(strPrefix);
			
			// namespaceHash is looked up by prefix string and yields a Name URI; a missing table
			// or a missing entry leaves the prefix unresolved.
			if (namespaceHash != null)
				xmlPrefixUri = (Name)namespaceHash.get(xmlPrefixName.toString());
			else
				xmlPrefixUri = null;
				
			// An unresolved prefix is flagged TYPE_PREFIX and matched by its own name; a resolved
			// one is flagged TYPE_NAME and matched by its URI.
			if (xmlPrefixUri == null) {
				iPrefixType = ObjectModel.TYPE_PREFIX;
				xmlPrefixUri = xmlPrefixName;
			}
			else
				iPrefixType = ObjectModel.TYPE_NAME;
		}
		
		// E.g. "*" and "*:*" set the flag, but "ns:*" does not, because the prefix still filters.
		if ((iPrefixType == ObjectModel.TYPE_NULL || iPrefixType == ObjectModel.TYPE_ASTERISK) && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
			bBothWildCards = true;
		else
			bBothWildCards = false;
	}

	
	int getResultType() {
		return TypedValue.TYPE_NODE; // node
	}

	
	boolean isRelative() {
		return true;
	}
	

	/**
	 * Asks the model whether the reference node has element children; the prefix and name codes
	 * filter that check unless both are wildcards.
	 */
	boolean getBoolean(QueryContext qc, ReferenceNode refNode) throws WattEvaluationException, WMDocumentException {
		if (bBothWildCards)
			return qc.getModel().hasElementChildren(refNode.getNode());
		else {
			// For HTML queries the HTML equivalent is used in place of xmlName for matching.
			Name matchName = qc.queryingHtml() ? htmlName : xmlName;

			return qc.getModel().hasElementChildren(refNode.getNode(), iPrefixType, xmlPrefixUri,
											  iNameType, matchName);
		}
	}



	/**
	 * Adds element children of the reference node to rs through the same two model paths as
	 * getBoolean.
	 */
	void addToResults(QueryContext qc, ReferenceNode refNode, ResultSet rs) throws WattEvaluationException, WMDocumentException {
		if (bBothWildCards)
			qc.getModel().addElementChildren(refNode.getNode(), rs);
		else {
			Name matchName = qc.queryingHtml() ? htmlName : xmlName;
				
			qc.getModel().addElementChildren(refNode.getNode(), iPrefixType, xmlPrefixUri,
											  iNameType, matchName, rs);
		}
	}


	/**
	 * Rebuilds the test from the type codes, e.g. a TYPE_ASTERISK prefix with the exact name item
	 * gives "*:item". Resolved and unresolved prefixes both print the prefix as written, not its
	 * URI.
	 */
	String toXqlString() {
		if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
			return "*";
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
			return "*:*";
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NAME)
			return "*:" + xmlName.toString();
		else if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NAME)
			return xmlName.toString();
		else if ((iPrefixType == ObjectModel.TYPE_NAME || iPrefixType == ObjectModel.TYPE_PREFIX) && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
			return xmlPrefixName + ":*";
		else
			return xmlPrefixName + ":" + xmlName;
	}


	/**
	 * Follows the same cases as toXqlString, wrapped in ELEMENT tags; a test with no prefix and no
	 * name becomes ANY-ELEMENT.
	 */
	String toXmlString(int iTabs) {
		if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
			return tab(iTabs) + "<ANY-ELEMENT/>" + "\n";
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
			return tab(iTabs) + "<ELEMENT>*:*</ELEMENT>" + "\n";
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NAME)
			return tab(iTabs) + "<ELEMENT>*:" + xmlName + "</ELEMENT>" + "\n";
		else if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NAME)
			return tab(iTabs) + "<ELEMENT>" + xmlName + "</ELEMENT>" + "\n";
		else if ((iPrefixType == ObjectModel.TYPE_NAME || iPrefixType == ObjectModel.TYPE_PREFIX) && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
			return tab(iTabs) + "<ELEMENT>" + xmlPrefixName + ":*</ELEMENT>" + "\n";
		else
			return tab(iTabs) + "<ELEMENT>" + xmlPrefixName + ":" + xmlName + "</ELEMENT>" + "\n";
	}
}
