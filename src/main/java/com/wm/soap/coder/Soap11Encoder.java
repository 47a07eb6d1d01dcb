/*
 * Writes SOAP 1.1 encoded XML element by element to a Writer, and uses the Context to keep a stack
 * of open accessor names, the indentation depth and the namespace prefixes. Each writeOpenTag or
 * writeNullOpenTag pushes the accessor and each writeCloseTag pops it, so every open call must be
 * matched by one close call in nesting order. Type attributes ask the Context for a namespace
 * prefix, and when the Context has to create one, the prefix is declared on the same element. With
 * pretty printing on, each start tag is preceded by a newline and indentation and raises the
 * depth, and _isLeaf decides whether an end tag gets its own indented line.
 */
package com.wm.soap.coder;

import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

class Soap11Encoder extends StyleEncoder
{

  private static final boolean debug  = false;

  /**
   * True after a value, a nil element or an href element was written, and false after an end tag;
   * writeCloseTag uses it to keep an end tag on the same line as leaf content and to indent it
   * only after nested children.
   */
  private boolean _isLeaf;

  private static final String LESS_THAN           = "<";
  private static final String CLOSE_LESS_THAN     = "</";
  private static final String GREATER_THAN        = ">";
  private static final String NULL_TAG            = " xsi:nil=\"true\">";
  private static final String OPEN_POSITION       = " SOAP-ENC:position=\"[";
  private static final String CLOSE_POSITION      = "]\"";
  private static final String OPEN_HREF           = " href=\"#";
  private static final String CLOSE_HREF          = "\">";
  private static final String SPACE               = " ";
  private static final String EQUALS              = "=\"";
  private static final String QUOTE               = "\"";
  private static final String ID                  = "id";
  private static final String OPEN_TYPE           = " xsi:type=\"";
  private static final String OPEN_ARRAY_TYPE     = " xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"";
  private static final char   OPEN_BRACKET        = '[';
  private static final char   COMMA               = ',';
  private static final String CLOSE_BRACKET       = "]\"";
  private static final String COLON               = ":";
  private static final String OPEN_NAMESPACE_DECL = " xmlns";
  private static final String OPEN_NAMESPACE_DECL_COLON = " xmlns:";
  
  private static final QName STRING               = QName.create("http://www.w3.org/1999/XMLSchema","string");

  /**
   * Static cache of padding strings indexed by depth, shared by all encoders, which is why it is
   * only touched inside a synchronized block.
   */
  private static Vector gPadding =new java.util.Vector();
 
  Soap11Encoder(Writer writer, Context context)
  {
    super(writer, context);
  }

  /**
   * Builds xmlns:prefix="uri" with a leading space, or an empty string when either part is null;
   * an accessor without a colon gives a null prefix, so a uri passed with it is not declared.
   */
  private  String composeNamespaceDeclaration(String prefix, Name uri)
  {
    if ( uri == null || prefix == null)
    {
      return "";
    }
    return Strings.cat(
      OPEN_NAMESPACE_DECL_COLON,
      prefix,
      EQUALS,
      uri.toString(),
      QUOTE);
 
 }
  
  /**
   * Returns a newline followed by two spaces per depth level, built once and then reused from
   * gPadding; depth 3 gives a 7-character string, a newline plus six spaces. Depth must not be
   * negative.
   */
  private String composePadding(int padding)
  {
    synchronized (gPadding) {
    if (padding >= gPadding.size())
    {
      // Growing past the requested index leaves the new slots null, which the check below treats
      // as not yet built.
      gPadding.setSize(padding + 10); // to avoid frequent resizes
    }
    String ret = (String)gPadding.elementAt(padding);
    if (ret == null)
    {
      char pad[] = new char[2*padding + 1];
      pad[0] = '\n';
      int pos = 1;
      for (int i=0; i<padding; i++)
      {
        pad[pos++] = ' ';
        pad[pos++] = ' ';
      }
      ret = new String(pad);
      gPadding.setElementAt(ret, padding);
      return ret;
    }
    return ret;
    }
  }


 
  private String encodeAccessor(String accessor)
  {
    return accessor;
  }

  /**
   * Produces the xsi:type and SOAP-ENC:arrayType attributes; for example, item type string in a
   * namespace the Context maps to xsd, with dimensions {2,3,4}, gives xsi:type="SOAP-ENC:Array"
   * SOAP-ENC:arrayType="xsd:string[2,3,4]". A null item type yields no attributes at all.
   */
  private String encodeArrayType(ArrayType arrayType)
  {
    QName type = arrayType.getItemType();
    int[] dimensions = arrayType.getDimensions();
    if ( type == null)
    {
      if ( type == null )
      {
        return "";
      }
      else
      {
        type = QName.create((String) null, (String) null);
      }
    }
    StringBuffer sb = new StringBuffer();
    Name namespaceName = type.getNamespaceName();
    boolean addNamespaceDeclaration = false;
    String prefix = null;
    sb.append(OPEN_ARRAY_TYPE);

    // A type without a namespace is written unprefixed; a prefix newly created by the Context is
    // declared right after the attribute so the element binds it itself.
    if ( namespaceName != null )
    {
      prefix = _context.getNamespacePrefix(namespaceName);
      if ( prefix == null )
      {
        prefix = _context.createNamespacePrefix(namespaceName);
        addNamespaceDeclaration = true;
      }
      sb.append(prefix);
      sb.append(COLON);
    }
    sb.append(type.getNCName());
    sb.append(OPEN_BRACKET);
    // Dimensions are separated by commas with no trailing comma, and an empty array gives [].
    for ( int i = 0; i < dimensions.length; i++ )
    {
      sb.append(Integer.toString(dimensions[i]));
      if ( i + 1 < dimensions.length)
      {
        sb.append(COMMA);
      }
    }
    sb.append(CLOSE_BRACKET);
    if ( addNamespaceDeclaration )
    {
      sb.append(composeNamespaceDeclaration(prefix, namespaceName));
    }
    return sb.toString();
  }

  private String encodeAttribute(String name, String value)
  {
    return Strings.cat(
      SPACE,
      name,
      EQUALS,
      value,
      QUOTE);
  }

  /**
   * Ends with the closing quote and bracket, so the start tag is complete after this and no other
   * attribute can follow it.
   */
  private String encodeHREF(Name id)
  {
    return Strings.cat(
      OPEN_HREF,
      id.toString(),
      CLOSE_HREF); 
  }

  /**
   * Position 5 gives SOAP-ENC:position="[5]"; any value below zero, such as the -1 passed for no
   * position, omits the attribute.
   */
  private String encodePosition(int pos)
  {
    if (pos > -1)
    {
      return Strings.cat(
        OPEN_POSITION,
        Integer.toString(pos),
        CLOSE_POSITION);
    }
    else
    {
      return "";
    }
  }

  /**
   * Builds xsi:type="prefix:local" with the same prefix lookup and declaration rule as
   * encodeArrayType; a null type gives an empty string, so no xsi:type is written.
   */
  private String encodeType(QName type)
  {
    QName typeInfo = type;
    if ( typeInfo == null)
    {
      if ( typeInfo == null )
      {
        return "";
      }
      else
      {
        typeInfo = QName.create((String) null, (String) null);
      }
    }
    StringBuffer sb = new StringBuffer();
    Name namespaceName = typeInfo.getNamespaceName();
    boolean addNamespaceDeclaration = false;
    String prefix = null;
    sb.append(OPEN_TYPE);

    if ( namespaceName != null )
    {
      //see if a prefix already exists for the passed in uri, create one if it doesn't
      prefix = _context.getNamespacePrefix(namespaceName);
      if ( prefix == null )
      {
        prefix = _context.createNamespacePrefix(namespaceName);
        addNamespaceDeclaration = true;
      }
      sb.append(prefix);
      sb.append(COLON);
   }
    sb.append(typeInfo.getNCName());
    sb.append(QUOTE);
    if ( addNamespaceDeclaration )
    {
      sb.append(composeNamespaceDeclaration(prefix, namespaceName));
    }
    return sb.toString();
  }

  /**
   * Demonstration that prints pretty-printed output for a typed parent. The parent holds a nil
   * element at position 5, an href element, a typed value and a three-dimensional string array,
   * each opened and closed in nesting order.
   */
  public static void main(String argv[])
  {
    StringWriter sw = new StringWriter();
    Context context = Context.create(0);
    context.setMakeItPretty(true);
    context.addNamespaceDeclaration(Name.create("http://www.w3.org/1999/XMLSchema"),Name.create("xsd"));
    context.addNamespaceDeclaration(Name.create("http://www.webmethods.com/2"),Name.create("webm"));
    Soap11Encoder coder = new Soap11Encoder(sw, context);
    try
    {
      coder.writeOpenTag("parent",null,QName.create("http://www.webmethods.com/","basicData"),Name.create("id244"),-1);
      coder.writeNullOpenTag("foo",null,null,5);
      coder.writeCloseTag();
      coder.writeOpenTag("boo",null,Name.create("id245"),6);
      coder.writeCloseTag();

      coder.writeOpenTag("child",null,QName.create("http://www.webmethods.com/","base64"),Name.create("id246"),-1);
      coder.writeValue("asdfad==");
      coder.writeCloseTag();

      int[] dims = new int[3];
      dims[0] = 2;
      dims[1] = 3;
      dims[2] = 4;

      coder.writeOpenTag("child",null,new ArrayType(QName.create("http://www.w3.org/1999/XMLSchema","string"),dims),Name.create("id247"),-1);
      coder.writeValue("5656666");
      coder.writeCloseTag();

      coder.writeCloseTag();
    }
    catch (Exception e)
    {
    }
    System.out.println(sw.toString());
  }

  /**
   * Pops the accessor pushed by the matching open call and writes its end tag. The depth is
   * lowered before padding is computed so that the end tag lines up with its start tag.
   */
  void writeCloseTag() throws java.io.IOException
  {       
    String accessor = _context.popTag();    
    String closeTag = Strings.cat(CLOSE_LESS_THAN, encodeAccessor(accessor), GREATER_THAN);    
    boolean makeItPretty = _context.makeItPretty();
    if (makeItPretty)
    {
      _context.decrementPadding();
    }
    // After leaf content the end tag stays on the same line, as in <a>value</a>; after nested
    // children it goes on a new indented line.
    if (makeItPretty && !_isLeaf)
    {        
      _writer.write(Strings.cat(composePadding(_context.getPadding()), closeTag));   
    }
    else
    {
      _writer.write(closeTag);
    }
    // Records that an end tag came last, so an enclosing end tag is placed on its own line.
    _isLeaf = false;
  }

  /**
   * Writes a start tag carrying xsi:nil="true" for a null value; the element stays open on the tag
   * stack and still needs writeCloseTag. The type is encoded before anything is written, so a
   * newly created prefix is declared on this element.
   */
  void writeNullOpenTag(String accessor, Name uri, QName type, int pos)
    throws java.io.IOException
  {
    _context.pushTag(accessor);   
    String typeInfo = encodeType(type);
    StringBuffer sb = new StringBuffer();
    if ( _context.makeItPretty() )
    {
      sb.append(composePadding(_context.getPadding()));
      _context.incrementPadding();
    }

    sb.append(LESS_THAN);
    sb.append(encodeAccessor(accessor));
    sb.append(encodePosition(pos));
    String prefix = null;
    //take the prefix from the accessor, if it has one
    int idx = accessor.indexOf(COLON);
    if ( idx != -1 )
    {
      prefix = accessor.substring(0, idx);
    }
    sb.append(composeNamespaceDeclaration(prefix, uri));
    sb.append(typeInfo);
    sb.append(NULL_TAG);
    _writer.write(sb.toString());
    _isLeaf = true;
  }

  /**
   * Pushes the accessor once here; the private helper it delegates to does not push again.
   */
  void writeOpenTag(String accessor, Name uri, ArrayType aType,
    Name id, int pos) throws java.io.IOException
  {
    _context.pushTag(accessor);     
    String typeInfo = encodeArrayType(aType);
    writeOpenTag(accessor, uri, typeInfo, id, pos);
  }
  /**
   * Writes a start tag whose only attribute is an href to the element with the given id, as in
   * <boo href="#id245">; id must not be null, and pos is not written.
   */
  void writeOpenTag(String accessor, Name uri, Name id, int pos)
    throws java.io.IOException
  {
    _context.pushTag(accessor);  
    //take the prefix from the accessor, if it has one
    String prefix = null;
    int idx = accessor.indexOf(COLON);
    // A leading colon at index 0 is not treated as a prefix.
    if ( idx > 0 )
    {
      prefix = accessor.substring(0, idx);
    }
    if (_context.makeItPretty())
    {
      //write the padding
      //then increment it (so any child elements
      //will be well-formed)
      _writer.write(Strings.cat(
        composePadding(_context.getPadding()), LESS_THAN, encodeAccessor(accessor), composeNamespaceDeclaration(prefix, uri),
        encodeHREF(id)));
      _context.incrementPadding();
    }
    else
    {
      _writer.write(
        Strings.cat(LESS_THAN, encodeAccessor(accessor), composeNamespaceDeclaration(prefix, uri),encodeHREF(id)));
    }
    // An href element has no content of its own, so its end tag follows on the same line.
    _isLeaf = true;
  }

  /**
   * Pushes the accessor and delegates with the encoded xsi:type text.
   */
  void writeOpenTag(String accessor, Name uri, QName type, Name id, int pos)
    throws java.io.IOException
  {
    _context.pushTag(accessor);
    String typeInfo = encodeType(type);
    writeOpenTag(accessor, uri, typeInfo, id, pos);
  }


  /**
   * Shared by the typed form and the array form, whose callers have already pushed the accessor.
   * Attributes are written in the order type, id, namespace declaration, position; accessor parent
   * with id id244 and pos -1 gives <parent xsi:type="p:basicData" id="id244">, where p is the
   * Context's prefix. It leaves _isLeaf unchanged.
   */
  private void writeOpenTag(String accessor, Name uri, String typeInfo, Name id, int pos)
    throws java.io.IOException
  {
    String idattr = "";
    if ( id != null)
    {
      idattr = encodeAttribute(ID, id.toString());
    }

    String prefix = null;
    int idx = accessor.indexOf(COLON);
    if ( idx >0 )
    {
      prefix = accessor.substring(0, idx);
    }

    String tag = Strings.cat(
      LESS_THAN,
      encodeAccessor(accessor),
      typeInfo,
      idattr,
      composeNamespaceDeclaration(prefix, uri),
      encodePosition(pos),
      GREATER_THAN);
    if (_context.makeItPretty())
    {
      _writer.write(Strings.cat(composePadding(_context.getPadding()), tag));
      _context.incrementPadding();
    }
    else
    {
      _writer.write(tag);
    }
  }

  /**
   * Writes the text as given between the tags and marks leaf content, so the following end tag is
   * not moved to a new line.
   */
  void writeValue(String value) throws java.io.IOException
  {
    _writer.write(value);
    _isLeaf = true;
  }
}
