/*
 * Contract for writing XML Schema components to a stream as XML, given namespace-to-prefix
 * pairings; setters for pretty printing, the XML declaration, UTF-8 and starting indent shape the
 * output.
 */
package com.wm.xsd.coder;

import com.wm.xsd.component.Namespaces;
import com.wm.xsd.component.XSSchema;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes XML Schema components as XML.
 */
public interface IXSDCoder {

	void encode (OutputStream out, XSSchema schema, Namespaces namespacePrefixPairings ) throws
	IOException,XSDCoderException;
	
	void encode (OutputStream out, XSSchema[] schemas, Namespaces namespacePrefixPairings ) throws
	IOException,XSDCoderException;
  
	/**
	 * Takes the same arguments as the single-schema encode but returns a Namespaces to the caller.
	 */
	Namespaces encode2 (OutputStream out, XSSchema schema, Namespaces namespacePrefixPairings ) throws
	IOException,XSDCoderException;
	
	void setMakeItPretty(boolean makeItPretty);
  
  
  void setUseXMLDeclaration(boolean useXMLDecl);
  void setUseUTF8(boolean useUTF8);
    
  void setInitialPadding(int padding);

}
