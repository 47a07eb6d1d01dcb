package com.wm.lang.xml;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;
import com.wm.lang.xml.token.WMTokenSource;
import com.wm.util.Name;

import java.util.Enumeration;

/**
 * public class supporting DTD element definitions and their
 * associated methods.
 */
public class ElementDef {
  
  /**
   * EMPTY in contentspec
   */
  public static final int CONTENT_EMPTY = 0;
  /**
   * ANY in contentspec
   */
  public static final int CONTENT_ANY = 1;
  /**
   * anything other than EMPTY or ANY
   */
  public static final int CONTENT_PARTICLES = 2;
  /*
   * internal values
   */ 
  static final String TERM_ANY = "ANY";
  static final String TERM_EMPTY = "EMPTY";
  static final String TERM_PCDATA = "PCDATA";

  static final int GOT_NOTHING = 0;
  static final int GOT_NAME = 1;
  static final int GOT_MULTIPLIER = 2;
  static final int GOT_DELIMITER = 3;
  static final int GOT_GROUP = 4;


  boolean isDeclared;
  boolean dupsRemoved;
  XmlName name;
  AttributeDef firstAttributeDef;
  AttributeDef lastAttributeDef;
  int contentType;      // CONTENT_EMPTY, CONTENT_ANY or CONTENT_PARTICLES
  ContentParticle cp;
  ElementDef next;
  String contentspec;
  int charIndex;
  int nameCount = 0;
  boolean pcdataDisallowed = false;
  boolean pcdataFound = false;


  ElementDef(Name nsPrefix, Name localName) {
    name = new XmlName(nsPrefix, localName);
  }

  /**
   * @param contentspec contains actual string after the element name token.
   * Full content model not processed until needed.
   */
  ElementDef(Name nsPrefix, Name localName, String contentspec) {
    name = new XmlName(nsPrefix, localName);
    setContentspec(contentspec);
  }

  /**
   * adds the attribute def (and its "next" list) to my attribute def list
   * @param firstNewAttDef
   */
  void addAttributes(AttributeDef firstNewAttDef) {
    if (firstNewAttDef != null) {
      if (firstAttributeDef == null) {
        firstAttributeDef = firstNewAttDef;
      } else {
        lastAttributeDef.next = firstNewAttDef;
      }
      // find new last for ATTLISTs
      while (firstNewAttDef.next != null) {
        firstNewAttDef = firstNewAttDef.next;
      }
      lastAttributeDef = firstNewAttDef;
    }
  }

  /**
   * appends an ELEMENT decl, followed by an (optional) ATTLIST decl to 
   * the given StringBuffer, using rules for preserving content model
   */
  public void append(StringBuffer sb) throws WMDocumentException {
    sb.append("<!ELEMENT ");
    sb.append(name);
    sb.append(' ');
    // Calling getContentType first forces the lazy parse, so cp is set before the
    // CONTENT_PARTICLES branch reads it.
    int type = getContentType();
    switch (type) {
    case CONTENT_EMPTY:
    sb.append("EMPTY");
    break;
    case CONTENT_ANY:
    sb.append("ANY");
    break;
    case CONTENT_PARTICLES:
    cp.appendString(sb);
    break;
    default:
    break;
    }
    sb.append(" >\n");
    if (firstAttributeDef != null) {
      sb.append("<!ATTLIST ");
      sb.append(name);

      AttributeDef attDef = firstAttributeDef;

      while (attDef != null) {
        sb.append("\n    ");
        attDef.append(sb);
        attDef = attDef.getNext();
      }
      sb.append(" >\n");
    }
  }

  /**
   * appends an ELEMENT decl to the given StringBuffer, using a
   * flattened version of the content model (if CONTENT_PARTICLES)
   */
  void appendFlattened(StringBuffer sb) throws WMDocumentException {
    sb.append("<!ELEMENT ");
    sb.append(name);
    sb.append(' ');
    int type = getContentType();
    switch (type) {
    case CONTENT_EMPTY:
    sb.append("EMPTY");
    break;
    case CONTENT_ANY:
    sb.append("ANY");
    break;
    case CONTENT_PARTICLES:
    ContentParticle flat = getFlattenedModel();
    flat.appendString(sb);
    break;
    default:
    break;
    }
    sb.append(" >\n");
  }

  void assignMultiplicity(ContentParticle cp, int next) {
    if (next == '?') {
      cp.isOptional(true);
    } else
      if (next == '*') {
        cp.isOptional(true);
        cp.isRepeatable(true);
      } else
        if (next == '+') {
          cp.isRepeatable(true);
        }
  }

  /**
   * returns true if #PCDATA appears anywhere in the content
   * model.
   * @return true if #PCDATA is found
   */
  public boolean containsPCDATA() throws WMDocumentException {
    getContentType();       // force grunt-work
    return pcdataFound;
  }

  /**
   * Always throws. The message arguments are the element name, the unparsed contentspec, the
   * current charIndex and msg.
   */
  void contentspecError(String msg) throws WMDocumentException {
    String[] sArray = {
    name.toString(),
    contentspec,
    String.valueOf(charIndex),
    msg
    };
    throw new WMDocumentException(
    WMDocumentExceptionBundle.class,
    WMDocumentExceptionBundle.ELEMENT_DEF_ERROR, "", sArray);
  }

  /**
   * returns an Enumeration of all the attributes defined
   * for this ElementDef
   * @return an Enumeration of AttributeDef objects
   */
  public Enumeration getAttributeDefs() {
    AttributeDef attDef = getFirstAttributeDef();
    if (attDef != null) {
      return new AttributeDefEnumeration(attDef);
    } else {
      // Returns null, not an empty Enumeration, when no attributes are defined.
      return null;
    }
  }

  /**
   * returns the root of the ContentParticle tree, describing the
   * model's structure.
   * @return the ContentParticle representing the content model
   */
  public ContentParticle getContentParticle() throws WMDocumentException {
    if (contentspec != null) {
      parseContentspec();
    }
    return cp;
  }

  /**
   * returns one of CONTENT_EMPTY, CONTENT_ANY, or CONTENT_PARTICLES,
   * as a runtime indicator of the content model that is described
   * by this ElementDef object.
   * @return one of CONTENT_EMPTY, CONTENT_ANY, or CONTENT_PARTICLES
   */
  public int getContentType() throws WMDocumentException {
    if (contentspec != null) {
      parseContentspec();
    }
    return contentType;
  }

  /**
   * returns the first attribute def of my list, removing later
   * defs with the same name on the first call
   */
  public AttributeDef getFirstAttributeDef() {

    // Runs only on the first call. Defs appended by addAttributes after that are not checked
    // again.
    if (!dupsRemoved) {

      // look at each one, and make sure there are no other defs with
      // the same name
      AttributeDef lookingFor = firstAttributeDef;
      // The first def of a name wins and later defs with that name are unlinked. Names are
      // compared with ==, so defs match only when they share the same Name instances.
      while (lookingFor != null) {
        AttributeDef lookingAt = lookingFor.next;
        AttributeDef previous = lookingFor;
        while (lookingAt != null) {
          if (lookingAt.getLocalName() == lookingFor.getLocalName()
          && lookingAt.getNSPrefix() == lookingFor.getNSPrefix()) {
            previous.setNext(lookingAt.getNext());
            if (lookingAt == lastAttributeDef) {
              lastAttributeDef = previous;
            }
          } else {
            // previous only advances past kept defs, so consecutive duplicates are all removed.
            previous = lookingAt;
          }
          lookingAt = lookingAt.getNext();
        }
        // advance looking for
        lookingFor = lookingFor.getNext();
      }
      dupsRemoved = true;
    }

    return firstAttributeDef;
  }

  /**
   * returns a flattened version of the content particle tree
   * describing the model's structure.
   * @return flattened content particle
   */
  public ContentParticle getFlattenedModel() throws WMDocumentException {
    if (contentspec != null) {
      parseContentspec();
    }
    return cp.getFlattenedModel();
  }

  /**
   * returns the simple name (no namespace prefix) of the
   * element described by this ElementDef.
   * @return a Name containing the element's simple name.
   */
  public Name getLocalName() {
    return name.localName;
  }

  /**
   * returns namespace prefix of the DTD internal name used for
   * this element (null if none).
   * @return namespace prefix name (or null)
   */
  public Name getNSPrefix() {
    return name.nsPrefix;
  }

  /**
   * Allows callers to get at the XmlName structure that supports this
   * internal wmL class.
   */
  public XmlName getName() {
     return name;
  }
                                                 
  /**
   * Accepts ':' so prefixed names come back as one token. Returns null when nothing is consumed,
   * leaving charIndex unchanged.
   */
  String getNameToken() {
    int start = charIndex;
    while (charIndex < contentspec.length()
    && (WMTokenSource.isNameChar(contentspec.charAt(charIndex))
    || contentspec.charAt(charIndex) == ':')) {
      charIndex++;
    }
    if (start == charIndex) {
      return null;
    }
    return contentspec.substring(start, charIndex);
  }

  /**
   * Entered with charIndex on '('. Returns with charIndex on the matching ')', which the caller
   * checks and skips.
   */
  ContentParticle parseContentParticle() throws WMDocumentException {
    int delimiter = 0;
    int justRead = GOT_NOTHING;
    int next = 0;
    String nameStr = null;

    charIndex++;                // skip leading '('
    skipSpaces();
    next = charIndex < contentspec.length() ? contentspec.charAt(charIndex) : -1;
    ContentParticleSet currentCP = new ContentParticleSet();
    ContentParticle nestedCP = null;

    while (next != ')' && next != -1) {
      switch (next) {
      case '(' :
      // fails if justRead is name, multiplier, or group
      if (justRead != GOT_NOTHING && justRead != GOT_DELIMITER) {
        contentspecError("'(' is not valid here");
      }
      // pcdataFound, pcdataDisallowed and nameCount are shared by all nesting levels, so a nested
      // group affects the checks of the outer one.
      nestedCP = parseContentParticle();
      if (contentspec.charAt(charIndex) == ')') {
        currentCP.addChild(nestedCP);
      } else {
        contentspecError("'(' has no matching ')'");
      }
      charIndex++;    // skip final ')'
      // A nested group, a ',' or a multiplier each break the mixed-content grammar, which
      // parseContentspec enforces once #PCDATA is found.
      pcdataDisallowed = true;
      justRead = GOT_GROUP;
      break;
      case ',' :
      case '|' :
      // fails if delimiters are mixed or follow each other
      charIndex++;
      // Also rejects two delimiters in a row, as in "(a,,b)", and a leading delimiter.
      if ((delimiter != 0 && next != delimiter) || justRead == GOT_DELIMITER
      || justRead == GOT_NOTHING) {
        contentspecError("cannot mix '|' and ',' in same content particle");
      }
      delimiter = next;
      if (next == ',') {
        pcdataDisallowed = true;
      }
      justRead = GOT_DELIMITER;
      break;
      case '*' :
      case '+' :
      case '?' :
      charIndex++;
      if ((justRead != GOT_NAME && justRead != GOT_GROUP) || nestedCP == null) {
        contentspecError("'" + (char)next + "' is not valid here");
      }
      // The multiplier applies to nestedCP, the most recently read name or group.
      assignMultiplicity(nestedCP, next);
      pcdataDisallowed = true;
      justRead = GOT_MULTIPLIER;
      break;
      case '#' :
      charIndex++;
      nameStr = getNameToken();
      if (justRead != GOT_NOTHING || nameStr == null
      || !nameStr.equals(TERM_PCDATA)) {
        contentspecError("# is not allowed except in term #PCDATA");
      }
      pcdataFound = true;
      nameCount++;
      justRead = GOT_NAME;
      break;
      default :
      // fails if justRead is name, multiplier, or group
      if (justRead != GOT_NOTHING && justRead != GOT_DELIMITER) {
        contentspecError("'|' or ',' is required here");
      }
      nameStr = null;
      if (WMTokenSource.isNameStartChar(next)) {
        nameStr = getNameToken();
      }
      if (nameStr == null) {
        // fails if not a valid name start char
        contentspecError("not a valid element type name");
      }
      nestedCP = new ContentParticleName(new XmlName(nameStr));
      currentCP.addChild(nestedCP);
      nameCount++;
      justRead = GOT_NAME;
      break;
      }
      skipSpaces();
      if (charIndex < contentspec.length()) {
        next = contentspec.charAt(charIndex);
      } else {
        // -1 marks the end of the string, so the loop stops and the incomplete check below fires.
        next = -1;
      }
    }   // end of WHILE
    // if justRead is DELIMITER or NOTHING so far, fails
    // also fails if the closing ')' was not reached
    if (justRead == GOT_DELIMITER || justRead == GOT_NOTHING
    || next ==  -1) {
      contentspecError("incomplete contentspec");
    }
    if (pcdataFound && delimiter == ',') {
      contentspecError("',' is not allowed in mixed content");
    }
    if (pcdataFound) {
      // A group with a single name and no delimiter becomes a sequence.
      currentCP.setType(3);       // mixed
    } else
      if (delimiter == '|') {
        currentCP.setType(1);     // choice
      } else {
        currentCP.setType(2);     // sequence
      }

    return currentCP;

  }


  /**
   * sets contentType and cp, if these are not yet set.  If contentType
   * is CONTENT_PARTICLES, cp will return the complete contentspec model.
   */
  void parseContentspec() throws WMDocumentException {
    int next = 0;
    skipSpaces();
    next = charIndex < contentspec.length() ? contentspec.charAt(charIndex) : -1;
    if (next != '(') {
      // EMPTY and ANY must match exactly, including case.
      String typeStr = getNameToken();                  // { CHAR }*
      if (typeStr == null) {
        contentspecError("no contentspec supplied");
      } else if (typeStr.equals(TERM_EMPTY)) {
        contentType = CONTENT_EMPTY;
      } else if (typeStr.equals(TERM_ANY)) {
        contentType = CONTENT_ANY;
      } else {
        contentspecError("contentspec must begin with EMPTY, ANY, or '('");
      }
      skipSpaces();
      if (charIndex < contentspec.length()) {
        contentspecError("nothing may follow EMPTY or ANY in contentspec");
      }
    } else {
      // cp.type is determined by the terms inside the outer parens
      cp = parseContentParticle();

      if (pcdataFound && pcdataDisallowed) {
        contentspecError("contentspec does not conform to mixed content grammar");
      }

      if (nameCount == 0) {
        contentspecError("contentspec must contain at least one name or #PCDATA");
      }

      // mixed content with element names must end with ')*'
      next = ++charIndex < contentspec.length() ? contentspec.charAt(charIndex) : -1;
      if (pcdataFound && nameCount > 1 && next != '*') {
        contentspecError("contentspec for mixed content must end with '*'");
      }
      assignMultiplicity(cp, next);
      if (next == '*' || next == '+' || next == '?') {
        charIndex++;
      }
      skipSpaces();
      if (charIndex < contentspec.length()) {
        contentspecError("nothing may follow the content model in contentspec");
      }
      contentType = CONTENT_PARTICLES;
    }
    contentspec = null;
  }

  void setContentspec(String contentspec) {
    this.contentspec = contentspec;
  }

  void skipSpaces() {
    while (charIndex < contentspec.length()
    && WMTokenSource.isXMLSpace(contentspec.charAt(charIndex))) {
      charIndex++;
    }
  }


}
