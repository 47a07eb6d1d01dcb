package com.wm.lang.xql;

import com.wm.lang.flow.ExpressionToken;
import com.wm.lang.flow.TokenBuffer;
import com.wm.lang.flow.WattEvaluationException;
import com.wm.lang.flow.WattExpressionException;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xql.resources.XqlExceptionBundle;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.Values;

/**
 *------------------------------------------------------------------------------
 * Attribute specifier 
 *------------------------------------------------------------------------------
 */
class ParsedFunction_attribute extends ParsedFunction
{
	Name xmlPrefixName;		// Attribute prefix - specified in XML
	Name xmlName;			// Attribute name - specified in XML
	Name htmlName;			// Attribute name - specified in HTML
	boolean isAttribute;	// Is this actually an attribute
							// (or a namespace declaration)
	Name xmlPrefixUri;		// Actual Prefix when used  - the prefix URI
	int  iPrefixType;		// Prefix type (using xmlPrefixName or xmlPrefixUri)
	int  iNameType;			// Name type (exact name or any name)
	boolean bBothWildCards;
	
	/**
	 * Parse constructor for node attribute
	 *
	 * @param 	tokens 		TokenBuffer to parse
	 * @param   iDotResultType The current location to search for attributes
	 * @param   NamespaceHash Map of namespace prefixes to URIs
	 */
	ParsedFunction_attribute(TokenBuffer tokens, int iDotResultType, Values NamespaceHash)
		throws WattExpressionException
	{
		String sPrefix = null;
		String sName = null;

		// Must be called on a wildcard (TOKEN_WILDCARD) or a name (TOKEN_NAME)
		ExpressionToken currentToken = null;
		currentToken = tokens.getCurrent();
		if (currentToken == null ||
			(currentToken.getType() != XqlTokenBuffer.TOKEN_WILDCARD &&
			 currentToken.getType() != XqlTokenBuffer.TOKEN_NAME)) 
		{
			throw new WattExpressionException(XqlExceptionBundle.class,XqlExceptionBundle.INVALID_OR_MISSING_ATTRI_NAME,"");
		}

		// Get the prefix (or name - we hope it is followed by a colon)
		if (currentToken.getType() == XqlTokenBuffer.TOKEN_WILDCARD)
		{
			sPrefix = XqlTokenBuffer.toString(currentToken);
		}
		else
		{
			sPrefix = currentToken.getString();
		}
		// Consume the first name and peek at the next token: a colon makes it a prefix, anything
		// else means it was the whole name.
		tokens.advance();
		currentToken = tokens.getCurrent();

		// If this next token is a colon (313), get the attribute name after this token
		if (currentToken != null && currentToken.getType() == XqlTokenBuffer.TOKEN_COLON)
		{
			// Advance
			tokens.advance();
			currentToken = tokens.getCurrent();
			if (currentToken == null)
			{
				throw new WattExpressionException(XqlExceptionBundle.class,XqlExceptionBundle.INVALID_ATTRIBUTE_NAME,"",sPrefix);
			}

			// Get the attribute name
			if (currentToken.getType() == XqlTokenBuffer.TOKEN_WILDCARD)
			{
				sName = XqlTokenBuffer.toString(currentToken);
			}
			else if (currentToken.getType() == XqlTokenBuffer.TOKEN_NAME)
			{
				sName = currentToken.getString();
			}
			else
			{
				throw new WattExpressionException(XqlExceptionBundle.class,XqlExceptionBundle.INVALID_ATTRIBUTE_NAME,"",sPrefix);
			}
		}
		else
		{
			// Found nothing, back up
			sName = sPrefix;
			sPrefix = null;
			// Step back onto the name token so the advance after init leaves the buffer just past
			// the name in both branches.
			tokens.retreat();
		}
		// init rejects any context other than result type 5, so this can throw after the tokens
		// were consumed.
		init(sPrefix,sName,iDotResultType, NamespaceHash);
		// Move to the next token and exit cleanly.
		tokens.advance();
	}



	/**
	 * Parse constructor for node attribute
	 * Gets the attribute name from a quoted string parameter
	 *	 @param vParams List of ParsedExpression passed to built in function
	 *	 @param iDotResultType - current location to search for attributes.
	 *	 @param NamespaceHash Map of namespace prefixes to URIs
	 */
	ParsedFunction_attribute(List vParams, int iDotResultType, Values NamespaceHash)
		throws WattExpressionException
	{
		String sPrefix = null;
		String sName = null;

		// With no parameter list, or a blank string below, both prefix and name stay null and init
		// builds the any-attribute query, written back as @*.
		if ((vParams != null))
		{
			// Get name identifier quoted string, make sure it is valid
			if (vParams.size() > 1)
			{
				ParsedInvocation.reportInvalidParamCount("attribute");
			}

			ParsedExpression exp = (ParsedExpression) (vParams.elementAt(0));
			if (!(exp instanceof ParsedText))
			{
				throw new WattExpressionException(XqlExceptionBundle.class,XqlExceptionBundle.FUNC_ATTR_QUOTED_STRING,"");
			}
			sName = ((ParsedText) exp).getText();

			// Check it's format
			sName = sName.trim();
			if (sName.length() > 0)
			{
				int j = -1;
				j = sName.indexOf(':');
				// Split on the first colon: "a:b" gives prefix a and name b, and "*:id" gives any
				// prefix. A leading colon (j == 0) or a trailing one is rejected.
				if (j > 0)
				{
					sPrefix = sName.substring(0,j);
					if ( !sPrefix.equals("*") && !XqlTokenBuffer.isValidName(sPrefix))	// handle unexpected error
					{
						throw new WattExpressionException(
						XqlExceptionBundle.class,XqlExceptionBundle.INCORRECT_ATTRIBUTE_NAME,
						"",
						sName);
					}

					if (sName.length() > j + 1)
					{
						sName = sName.substring(j + 1);
						if ( !sName.equals("*") && !XqlTokenBuffer.isValidName(sName))	// handle unexpected error
						{
							// sName now holds only the local part, so the message quotes the full
							// original text.
							throw new WattExpressionException(
							XqlExceptionBundle.class,XqlExceptionBundle.INCORRECT_ATTRIBUTE_NAME,
							"",
							((ParsedText) exp).getText());
						}
					}
					else
					{
						throw new WattExpressionException(
						XqlExceptionBundle.class,XqlExceptionBundle.INCORRECT_ATTRIBUTE_NAME,
						"",
						sName);
					}
				}
				else if (j == 0)
				{
					throw new WattExpressionException(
					XqlExceptionBundle.class,XqlExceptionBundle.INCORRECT_ATTRIBUTE_NAME,
					"",
					sName);
				}
				else	// no prefix
				{
					if ( !sName.equals("*") && !XqlTokenBuffer.isValidName(sName))	// handle unexpected error
					{
						throw new WattExpressionException(
						XqlExceptionBundle.class,XqlExceptionBundle.INCORRECT_ATTRIBUTE_NAME,
						"",
						sName);
					}
				}
			}
			else
			{
				sName = null;
			}
		}
		init(sPrefix,sName,iDotResultType, NamespaceHash);
	}


	void addToResults(QueryContext cxt, ReferenceNode refNode, ResultSet resultSet)
		throws WattEvaluationException
	{
		// Both wildcards (@* or @*:*) skip name and prefix matching and take every attribute of
		// the node.
		if (isAttribute)
		{
			if (bBothWildCards)	// Fast processing
			{
				cxt.getModel().addAttributes(refNode.getNode(), resultSet);
			}
			else
			{
				// For HTML matching, the upper-cased htmlName is used in place of xmlName for
				// this call only.
				Name matchName = xmlName;
				if (cxt.queryingHtml())  // case insensitive for ALL names
				{	matchName = htmlName;  }

				cxt.getModel().addAttributes(
					refNode.getNode(),
					iPrefixType,
					xmlPrefixUri,
					iNameType,
					matchName,
					resultSet);
			}
		}
		else	// It's really a namespace declaration query
		{
			// Namespace query (@xmlns:...): results are URI strings, not attribute nodes, which is
			// why getResultType reports 3 here.
			Node node = (Node) refNode.getNode();
			NamespaceDecl nsd = node.getFirstNamespaceDecl();

			if (nsd != null)
			{
				// @xmlns:* yields every URI declared on the node. An exact name yields at most
				// one, whatever getUri(xmlName) returns.
				if (iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)	// any name
				{
					while (nsd != null)
					{
						Name nsUri = nsd.getUri();
						resultSet.addValue(nsUri.toString(), refNode.getPosition());
						nsd = node.getNextNamespaceDecl(nsd);
					}
				}
				else
				{
					Name nsUri = nsd.getUri(xmlName);
					if (nsUri != null)
					{
						resultSet.addValue(nsUri.toString(), refNode.getPosition());
					}
				}
			}
		}
	}

	/**
	 * Get boolean to whether there are any relevant attributes at this com.wm.lang.xml.Node 
	 * 
	 * @param	cxt 					QueryContext for this query
	 * @param	refNode 				Current iterator position
	 * @throws	WattEvaluationException passed up
	 * @throws	WMDocumentException in Get
	 */
	boolean getBoolean(QueryContext cxt, ReferenceNode refNode) 
		throws WattEvaluationException, WMDocumentException
	{   
		if (isAttribute)
		{
			if (bBothWildCards)	// Fast processing
			{
				return cxt.getModel().hasAttributes(refNode.getNode());
			}

			Name matchName = xmlName;
			if (cxt.queryingHtml())  // case insensitive for ALL names
			{	matchName = htmlName;	}

			return cxt.getModel().hasAttributes(
							refNode.getNode(),
							iPrefixType,
							xmlPrefixUri,
							iNameType,
							matchName);
		}
		// Namespace queries always test true, even on a node with no declarations.
		return true;
	}

	/**
	 * 6 marks attribute results; 3 marks the URI strings a namespace query adds.
	 */
	int getResultType()
	{   
		if (isAttribute)
		{	return TypedValue.TYPE_ATTRIBUTE;	}
		else
		{	return 3;	} 
	}


	/**
	 *	Sets up the name and prefix matching of this attribute query
	 */
	void init(String prefix, String sIdentifier, int iDotResultType, Values NamespaceHash)
		throws WattExpressionException 
	{
		// Attributes exist only in result type 5 contexts; any other context is a parse error.
		if (iDotResultType != TypedValue.TYPE_NODE)
		{
			throw new WattExpressionException(
			XqlExceptionBundle.class,XqlExceptionBundle.ONLY_NODE_HAS_ATTRIBUTE,"");
		}
		// the following identifies prefixes and designed for efficient processing
		// name types: 6 = any name, 0 = exact name
    	xmlName = null;
		// A null identifier (no parameter or a blank string) means any name, the same as "*".
		iNameType = ObjectModel.TYPE_NULL_OR_ASTERISK;	
		if (sIdentifier != null && sIdentifier.equals("*"))
		{
			iNameType = ObjectModel.TYPE_NULL_OR_ASTERISK;	
		}
		else if( sIdentifier != null )
		{
			// Upper-cased copy kept for HTML queries, which match names case-insensitively.
			htmlName = Name.create(sIdentifier.toUpperCase());
			xmlName = Name.create(sIdentifier);
			iNameType = ObjectModel.TYPE_NAME;  
		}
		
		// We start out assuming that this is attribute querying
		// have to do it, since an attribute could be named "xmlns"
		isAttribute = true;		

		// prefix types: 2 = no prefix, 1 = any prefix, 0 = resolved, 4 = unresolved
    	xmlPrefixName = null;
		if (prefix == null)
		{
			iPrefixType = ObjectModel.TYPE_NULL;
		}
		else if (prefix.equals("*") )
		{
			iPrefixType = ObjectModel.TYPE_ASTERISK;	
		}
		else if( prefix != null )
		{
			xmlPrefixName = Name.create(prefix);

			// Handle xmlns namespace decl's here
			if (prefix.equals("xmlns"))
			{
				// This is a namespace attribute declaration query
				// the node class will handle this, we tell them
				// by changing isAttribute to false
				isAttribute = false;
			}
			else
			{ 
				// It's a real attribute. See if we can resolve its
				// prefix
				isAttribute = true;

				if (NamespaceHash != null)
				{
					// The prefix is resolved through NamespaceHash at parse time, so matching is
					// by URI (type 0).
					xmlPrefixUri = (Name) NamespaceHash.get(xmlPrefixName.toString());
					if (xmlPrefixUri != null)
					{
						iPrefixType = ObjectModel.TYPE_NAME;
					}	
				}

				// If we can't resolve the prefix, note this
				// by using iPrefixType == 4 (unresolved)
				if (xmlPrefixUri == null)
				{
					// Unresolved prefix: the literal prefix name is passed as the URI and marked
					// type 4.
					xmlPrefixUri = xmlPrefixName;	// ignore the prefix
					iPrefixType = ObjectModel.TYPE_PREFIX;	
				}
			}
		}

		// Handle optimization of wildcards
		if   (  (iPrefixType == ObjectModel.TYPE_NULL || iPrefixType == ObjectModel.TYPE_ASTERISK)
			 && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
		{	bBothWildCards = true;	}
		else
		{
			bBothWildCards = false;
		}
		return;
	}	

	boolean isRelative()
	{   return true;	}

	String toXmlString(int indent)
	{
		String ret;
		if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
		{
			ret = new StringBuffer( tab(indent) + "<ANY-ATTRIBUTE/>\n").toString();
		}
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NAME)
		{
			ret = new StringBuffer(
				tab(indent) + "<ATTRIBUTE>*:" + xmlName + "</ATTRIBUTE>\n" )
				.toString();
		}
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
		{
			ret = new StringBuffer(
				tab(indent) + "<ATTRIBUTE>*:*</ATTRIBUTE>\n" )
				.toString();
		}
		else if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NAME)
		{
			ret = new StringBuffer(
				tab(indent) + "<ATTRIBUTE>" + xmlName + "</ATTRIBUTE>\n" )
				.toString();
		}
		else if ((iPrefixType == ObjectModel.TYPE_NAME || iPrefixType == ObjectModel.TYPE_PREFIX) 
				&& iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
		{
			ret = new StringBuffer(
				tab(indent) + "<ATTRIBUTE>" + xmlPrefixName +":*</ATTRIBUTE>\n" )
				.toString();
		}
		else
		{
			ret = new StringBuffer(
				tab(indent) + "<ATTRIBUTE>" + xmlPrefixName +":" + xmlName + "</ATTRIBUTE>\n" )
				.toString();
		}
		return ret;
	}
	
	String toXqlString()
	{
		String ret;
		if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
		{
			ret = "@*";
		}
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NAME)
		{
			ret = new StringBuffer(
				"@*:" + xmlName )
				.toString();
		}
		else if (iPrefixType == ObjectModel.TYPE_ASTERISK && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
		{
			ret = "@*:*";
		}
		else if (iPrefixType == ObjectModel.TYPE_NULL && iNameType == ObjectModel.TYPE_NAME)
		{
				ret = new StringBuffer(
					 "@" + xmlName )
					 .toString();
		}
		else if ((iPrefixType == ObjectModel.TYPE_NAME || iPrefixType == ObjectModel.TYPE_PREFIX) 
				 && iNameType == ObjectModel.TYPE_NULL_OR_ASTERISK)
		{
			// Prefixed forms print xmlPrefixName, the prefix as written, never the resolved URI.
			ret = new StringBuffer(
				"@" + xmlPrefixName +":*" )
				.toString();
		}
		else
		{
			ret = new StringBuffer(
				"@" + xmlPrefixName +":" + xmlName )
				.toString();
		}
		return ret;
	}
}
