/*
 * Decodes an XML stream into an IData by first sniffing its declared encoding and then choosing
 * one of two decoders from the root element's local name. decode peeks at a 64-byte prefix to
 * choose between UTF-8 and the platform default, parses the whole stream into a Document held in a
 * field, then calls setFileType. setFileType walks the top-level nodes and records TYPE_XMLCODER
 * for a Values root or TYPE_IDATAXMLCODER for an IDataXMLCoder root. decode then hands the
 * Document to XMLCoder or IDataXMLCoder, and getFileType reports the choice made by the most
 * recent decode. Concurrent calls on one instance would overwrite each other's doc and type
 * fields.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.Name;
import com.wm.util.coder.resources.CoderExceptionBundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the result of the last decode: the parsed Document, the coder built for it and the
 * detected type. A new instance reports TYPE_UNKNOWN until decode runs.
 */
public class XMLCoderWrapper
{
    //file types
    static final int TYPE_UNKNOWN    = 0;
    /**
     * Set when the root element is Values, in which case XMLCoder does the decoding.
     */
    static final int TYPE_XMLCODER   = 1;
    /**
     * Set when the root element is IDataXMLCoder, in which case IDataXMLCoder does the decoding.
     */
    static final int TYPE_IDATAXMLCODER = 2;

    //document root node names used to identify which decoder to use.
    static Name idataRootTag = Name.create("IDataXMLCoder"); 
    /**
     * setFileType compares both root names by reference. A node matches only if getLocalName
     * returns the same Name instance that Name.create returns here.
     */
    static Name valuesRootTag = Name.create("Values"); 

    /**
     * Read once when the class loads. Used for any stream whose first 64 bytes carry no UTF-8
     * declaration.
     */
    static String fileEncoding = System.getProperty("file.encoding");

    /**
     * Overwritten by every decode through setFileType, so it describes only the most recent input.
     */
    int type = TYPE_UNKNOWN;
    
    /**
     * Only the coder that matches the detected type is rebuilt on each decode, so the other field
     * may still hold a coder from an earlier call.
     */
    XMLCoder       xmlCoder;
    IDataXMLCoder  idataCoder;
    /**
     * Keeps the last decode's parsed document after the call returns. setFileType reads this field
     * rather than taking a parameter, so it must be assigned before setFileType runs.
     */
    Document       doc = null;

    public XMLCoderWrapper () {
        type = TYPE_UNKNOWN;
    }

    /**
    * Decode an input stream into a IData object.
    * @param is  InputStream the stream containing the XML document
    * @return IData the document represented as an IData Object
    * @exception IOException
    * @exception InvalidDatatypeException
    */ 
    public IData decode (InputStream is) throws IOException, InvalidDatatypeException {

        IData data = null;
        // Holds at most the first 64 bytes of the stream. A declaration that ends past byte 64 is
        // not seen, so the platform default encoding is used.
        byte[] buf = new byte[64];
        try {
            is = new BufferedInputStream(is,64);
            // Marking with the same 64-byte limit as the buffer lets reset rewind after the peek.
            // The parser below therefore still receives the stream from its first byte.
            is.mark(64);
            // On an empty stream read returns -1, which Math.max below turns into an empty header
            // instead of a negative length.
            int n = is.read(buf);
            is.reset();

            String encoding;
            // ISO-8859-1 maps each byte to exactly one char, so an ASCII declaration reads
            // correctly for any ASCII-compatible encoding and no byte can fail to decode. Example:
            // <?xml version='1.0' encoding='UTF-8'?> lowercases to text containing
            // encoding='utf-8', which selects UTF8.
            String header = new String(buf,0,Math.max(n,0),"8859_1");
            // A UTF-8 declaration selects UTF-8 with either quote style and in any case. Any other
            // declaration, or none, falls back to the platform default encoding.
            String decl = header.toLowerCase(java.util.Locale.ENGLISH);
            // The match is literal. A declaration with spaces around the equals sign, such as
            // encoding = 'UTF-8', does not select UTF-8.
            if(decl.indexOf("encoding=\"utf-8\"") != -1 || decl.indexOf("encoding='utf-8'") != -1){
                encoding = "UTF8";
            }
            else encoding = fileEncoding;

            // The stream passed here is the buffered and rewound one, so parsing starts at the
            // declaration. Parse errors surface as WMDocumentException and are converted in the
            // catch below.
            doc = new Document(is, "XMLCoderFile", encoding, false, true);

            // Must run after doc is assigned, because it reads the field instead of a parameter.
            setFileType();
            if (type == TYPE_XMLCODER) {
                // This branch is taken for a Values root, as in the first two samples in main.
                xmlCoder  =  new XMLCoder(true); 
            	data = xmlCoder.decode (doc);
            }
            else if (type == TYPE_IDATAXMLCODER) {
                idataCoder  =  new IDataXMLCoder(); 
            	data = idataCoder.decode (doc);
            }
	    else {
	        // Reached when no top-level node is named Values or IDataXMLCoder. An unrecognized
	        // root therefore throws rather than returning null.
	        throw new InvalidDatatypeException(
                        CoderExceptionBundle.class,
	                CoderExceptionBundle.XMLCODERWRAPPER_FILE,"");
            }
        }
        catch (com.wm.lang.xml.WMDocumentException d) {
            // Only the exception text is kept, wrapped in InvalidDatatypeException. IOException
            // from reading is not caught and reaches the caller unchanged.
            throw new InvalidDatatypeException (d.toString());
        }

        return (data);
    }

    /**
    * Determine which coder was used to perform the XML encode.
    * @return int The coder type. <code>TYPE_XMLCODER</code>, <code>TYPE_IDATAXMLCODER</code> or <code>TYPE_UNKNOWN</code>
    */
    public int getFileType() {
        // Returns TYPE_UNKNOWN before any decode, and after a decode that found no known root and
        // threw.
        return type;
    }

    /**
    * determine the coder type by looking at the root node name.
    * @exception WMDocumentException
    */
    private void setFileType () throws com.wm.lang.xml.WMDocumentException {
	
	// Only siblings at the top level are scanned, so a Values or IDataXMLCoder element nested
	// deeper is not found. The first matching node decides the type.
	if (doc != null) {
	    Node node = doc.getFirstChild();
	    Name name;
	    while (node != null) {
	        name = node.getLocalName();
	        // This is an identity comparison, not equals; see the root-name fields.
	        if (idataRootTag == name) {
	            type = TYPE_IDATAXMLCODER;
	            return;
	        }
	        else if (valuesRootTag == name) {
	            type = TYPE_XMLCODER;
	            return;
	        }
	        // Advances through the document's children in order. The loop ends when this returns
	        // null.
	        node = doc.getNextSiblingOfChild(node);
	    }
	}
	else 
	    type=TYPE_UNKNOWN;
	
	// Reached only when doc is null or the loop finds no match. A match returns before this line,
	// so the result is not undone.
	type=TYPE_UNKNOWN;
    }

    /**
     * Decodes three sample documents with one wrapper and prints each source and each result to
     * standard error.
     */
    public static void main(String args[]) throws Exception  {

        String xmlEncoded = 
"<?xml version='1.0' encoding='UTF-8'?>\n\n"+		
"<Values version=\"2.0\">\n"+
"  <value name=\"testString\">testStringValue</value>\n"+
"  <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"    <value>testStringListValue1</value>\n"+
"    <value>testStringListValue2</value>\n"+
"    <value>testStringListValue3</value>\n"+
"    <value></value>\n"+
"  </array>\n"+
"  <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>1</value>\n"+
"      <value>11</value>\n"+
"      <value>21</value>\n"+
"    </array>\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>2</value>\n"+
"      <value>12</value>\n"+
"      <value>22</value>\n"+
"    </array>\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>3</value>\n"+
"      <value>13</value>\n"+
"      <value>23</value>\n"+
"    </array>\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>4</value>\n"+
"      <value>14</value>\n"+
"      <value>24</value>\n"+
"    </array>\n"+
"  </array>\n"+
"  <record name=\"pipeline\" javaclass=\"com.wm.util.Values\">\n"+
"    <value name=\"testString\">testStringValue</value>\n"+
"    <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"      <value>testStringListValue1</value>\n"+
"      <value>testStringListValue2</value>\n"+
"      <value>testStringListValue3</value>\n"+
"      <value></value>\n"+
"    </array>\n"+
"    <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>1</value>\n"+
"        <value>11</value>\n"+
"        <value>21</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>2</value>\n"+
"        <value>12</value>\n"+
"        <value>22</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>3</value>\n"+
"        <value>13</value>\n"+
"        <value>23</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>4</value>\n"+
"        <value>14</value>\n"+
"        <value>24</value>\n"+
"      </array>\n"+
"    </array>\n"+
"    <record name=\"testRecord\" javaclass=\"com.wm.util.Values\">\n"+
"      <value name=\"testString\">testStringValue</value>\n"+
"      <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"        <value>testStringListValue1</value>\n"+
"        <value>testStringListValue2</value>\n"+
"        <value>testStringListValue3</value>\n"+
"        <value></value>\n"+
"      </array>\n"+
"      <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>1</value>\n"+
"          <value>11</value>\n"+
"          <value>21</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>2</value>\n"+
"          <value>12</value>\n"+
"          <value>22</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>3</value>\n"+
"          <value>13</value>\n"+
"          <value>23</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>4</value>\n"+
"          <value>14</value>\n"+
"          <value>24</value>\n"+
"        </array>\n"+
"      </array>\n"+
"    </record>\n"+
"  </record>\n"+
"  <value name=\"fileName\">flow_save_restore_pipe.xml</value>\n"+
"</Values>\n";

        String xmlUtf8Encoded = 
"<?xml version='1.0'?>\n\n"+
"<Values version=\"2.0\">\n"+
"  <value name=\"testString\">testStringValue</value>\n"+
"  <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"    <value>testStringListValue1</value>\n"+
"    <value>testStringListValue2</value>\n"+
"    <value>testStringListValue3</value>\n"+
"    <value></value>\n"+
"  </array>\n"+
"  <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>1</value>\n"+
"      <value>11</value>\n"+
"      <value>21</value>\n"+
"    </array>\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>2</value>\n"+
"      <value>12</value>\n"+
"      <value>22</value>\n"+
"    </array>\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>3</value>\n"+
"      <value>13</value>\n"+
"      <value>23</value>\n"+
"    </array>\n"+
"    <array type=\"value\" depth=\"1\">\n"+
"      <value>4</value>\n"+
"      <value>14</value>\n"+
"      <value>24</value>\n"+
"    </array>\n"+
"  </array>\n"+
"  <record name=\"pipeline\" javaclass=\"com.wm.util.Values\">\n"+
"    <value name=\"testString\">testStringValue</value>\n"+
"    <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"      <value>testStringListValue1</value>\n"+
"      <value>testStringListValue2</value>\n"+
"      <value>testStringListValue3</value>\n"+
"      <value></value>\n"+
"    </array>\n"+
"    <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>1</value>\n"+
"        <value>11</value>\n"+
"        <value>21</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>2</value>\n"+
"        <value>12</value>\n"+
"        <value>22</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>3</value>\n"+
"        <value>13</value>\n"+
"        <value>23</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>4</value>\n"+
"        <value>14</value>\n"+
"        <value>24</value>\n"+
"      </array>\n"+
"    </array>\n"+
"    <record name=\"testRecord\" javaclass=\"com.wm.util.Values\">\n"+
"      <value name=\"testString\">testStringValue</value>\n"+
"      <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"        <value>testStringListValue1</value>\n"+
"        <value>testStringListValue2</value>\n"+
"        <value>testStringListValue3</value>\n"+
"        <value></value>\n"+
"      </array>\n"+
"      <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>1</value>\n"+
"          <value>11</value>\n"+
"          <value>21</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>2</value>\n"+
"          <value>12</value>\n"+
"          <value>22</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>3</value>\n"+
"          <value>13</value>\n"+
"          <value>23</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>4</value>\n"+
"          <value>14</value>\n"+
"          <value>24</value>\n"+
"        </array>\n"+
"      </array>\n"+
"    </record>\n"+
"  </record>\n"+
"  <value name=\"fileName\">flow_save_restore_pipe.xml</value>\n"+
"</Values>\n";

        String idataEncoded = 
"<?xml version='1.0' encoding='UTF-8'?>\n\n"+
"<IDataXMLCoder version=\"1.0\">\n"+
"  <record javaclass=\"com.wm.data.BasicData\">\n"+
"    <value name=\"testString\">testStringValue</value>\n"+
"    <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"      <value>testStringListValue1</value>\n"+
"      <value>testStringListValue2</value>\n"+
"      <value>testStringListValue3</value>\n"+
"      <value></value>\n"+
"    </array>\n"+
"    <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>1</value>\n"+
"        <value>11</value>\n"+
"        <value>21</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>2</value>\n"+
"        <value>12</value>\n"+
"        <value>22</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>3</value>\n"+
"        <value>13</value>\n"+
"        <value>23</value>\n"+
"      </array>\n"+
"      <array type=\"value\" depth=\"1\">\n"+
"        <value>4</value>\n"+
"        <value>14</value>\n"+
"        <value>24</value>\n"+
"      </array>\n"+
"    </array>\n"+
"    <record name=\"pipeline\" javaclass=\"com.wm.data.BasicData\">\n"+
"      <value name=\"testString\">testStringValue</value>\n"+
"      <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"        <value>testStringListValue1</value>\n"+
"        <value>testStringListValue2</value>\n"+
"        <value>testStringListValue3</value>\n"+
"        <value></value>\n"+
"      </array>\n"+
"      <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>1</value>\n"+
"          <value>11</value>\n"+
"          <value>21</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>2</value>\n"+
"          <value>12</value>\n"+
"          <value>22</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>3</value>\n"+
"          <value>13</value>\n"+
"          <value>23</value>\n"+
"        </array>\n"+
"        <array type=\"value\" depth=\"1\">\n"+
"          <value>4</value>\n"+
"          <value>14</value>\n"+
"          <value>24</value>\n"+
"        </array>\n"+
"      </array>\n"+
"      <record name=\"testRecord\" javaclass=\"com.wm.data.BasicData\">\n"+
"        <value name=\"testString\">testStringValue</value>\n"+
"        <array name=\"testStringList\" type=\"value\" depth=\"1\">\n"+
"          <value>testStringListValue1</value>\n"+
"          <value>testStringListValue2</value>\n"+
"          <value>testStringListValue3</value>\n"+
"          <value></value>\n"+
"        </array>\n"+
"        <array name=\"testStringTable\" type=\"value\" depth=\"2\">\n"+
"          <array type=\"value\" depth=\"1\">\n"+
"            <value>1</value>\n"+
"            <value>11</value>\n"+
"            <value>21</value>\n"+
"          </array>\n"+
"          <array type=\"value\" depth=\"1\">\n"+
"            <value>2</value>\n"+
"            <value>12</value>\n"+
"            <value>22</value>\n"+
"          </array>\n"+
"          <array type=\"value\" depth=\"1\">\n"+
"            <value>3</value>\n"+
"            <value>13</value>\n"+
"            <value>23</value>\n"+
"          </array>\n"+
"          <array type=\"value\" depth=\"1\">\n"+
"            <value>4</value>\n"+
"            <value>14</value>\n"+
"            <value>24</value>\n"+
"          </array>\n"+
"        </array>\n"+
"      </record>\n"+
"    </record>\n"+
"    <value name=\"fileName\">\temp\flow_save_restore_pipe.xml</value>\n"+
"  </record>\n"+
"</IDataXMLCoder>\n";

        XMLCoderWrapper c = new XMLCoderWrapper();

        IData d=null;
        System.err.println(xmlEncoded);
	// getBytes uses the platform default encoding, but the header declares UTF-8, so decode reads
	// these bytes as UTF8. The sample holds only ASCII characters.
	InputStream is = new ByteArrayInputStream(xmlEncoded.getBytes());
        d = c.decode(is);
        System.err.println(d);

        System.err.println(xmlUtf8Encoded);
	is = new ByteArrayInputStream(xmlUtf8Encoded.getBytes("UTF8"));
        // This sample declares no encoding, so decode parses its UTF-8 bytes with the platform
        // default encoding.
        d = c.decode(is);
        System.err.println(d);

        System.err.println(idataEncoded);
	is = new ByteArrayInputStream(idataEncoded.getBytes("UTF8"));
        // The IDataXMLCoder root sends this sample through IDataXMLCoder. getFileType on c would
        // now report TYPE_IDATAXMLCODER.
        d = c.decode(is);
        System.err.println(d);
    
    }
}
