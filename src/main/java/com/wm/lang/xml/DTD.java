/*
 * Holds the element definitions of a document type and writes them back out as DOCTYPE text. Each
 * definition is stored twice: in a list that fixes output order, and in a hashtable that maps a
 * local name to a chain of definitions linked through next, one per namespace prefix. Attribute
 * lists and element declarations may arrive in either order, and both are merged into a single
 * definition. Unless it is already set, the root element name is inferred from the content models
 * on first request and then cached.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.resources.WMDocumentExceptionBundle;
import com.wm.lang.xml.token.AttListDecl;
import com.wm.lang.xml.token.ExternalID;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;

/** Represents a Document Type Definition.
  */
public class DTD
{
  static final String MSG_AMBIGUOUS_ROOT    = "Cannot uniquely identify the root element";
  static final String MSG_AMBIGUOUS_RETRY   = "Try loading the DTD from a sample document having a DOCTYPE declaration.";
  /**
   * Caps how many candidate root names go into the ambiguity error; any further names are shown as
   * a trailing ", ...".
   */
  static final int    MAX_ROOT_NAMES_IN_MSG = 4;

  Document     doc;
  XmlName      rootElementName;
  ExternalID   externalID;
  /**
   * Keyed by local name. The value is the most recently added definition, and its next field leads
   * to older definitions that share the local name.
   */
  Hashtable    elementDefHash;
  /**
   * Created together with elementDefHash, so a null list means no definition has been added yet.
   */
  List         elementDefList;

  public DTD (Document document)
  {
    doc = document;
  }

  void addAttributes (AttListDecl attldecl)
  {
    if (elementDefList == null) {
      initElementDefList();
    }

    Name localname = attldecl.elementLocalName;

    ElementDef elemdef = getElementDef(attldecl.elementNSPrefix, localname);
    if (elemdef != null) {
      elemdef.addAttributes(attldecl.firstAttributeDef);
    }
    else {
      elemdef = new ElementDef(attldecl.elementNSPrefix, localname);
      elemdef.addAttributes(attldecl.firstAttributeDef);
      // The new definition goes to the head of the chain for its local name. It is not marked
      // declared, so a later addElement can still supply its content spec.
      elemdef.next = (ElementDef) elementDefHash.get(localname);
      elementDefList.addElement(elemdef);
      elementDefHash.put(localname, elemdef);
    }
  }

  void addElement (ElementDef elemdef)
  {
    if (elementDefList == null) {
      initElementDefList();
    }

    Name localname = elemdef.getLocalName();

    // Handle case where "<!ATTLIST Name ...>" was parsed before
    // "<!ELEMENT Name ...>" -- give the existing definition the content spec.
    ElementDef curr = getElementDef(elemdef.getNSPrefix(), localname);
    if (curr != null) {
      // An existing definition that is already declared keeps its content spec, so a second
      // declaration of the same name is ignored.
      if (curr.isDeclared == false) {
        curr.setContentspec(elemdef.contentspec);
        curr.isDeclared = true;
      }
    }
    else {
      elementDefList.addElement(elemdef);
      elemdef.next = (ElementDef) elementDefHash.get(localname);
      elementDefHash.put(localname, elemdef);
      elemdef.isDeclared = true;
    }
  }

  public void append (StringBuffer sb, boolean isWrapped)
                     throws WMDocumentException
  {
    if (isWrapped) {
      sb.append("<?xml version=\"1.0\"?>");
      sb.append('\n');
      sb.append('\n');
      sb.append("<!DOCTYPE ");
      sb.append(getRootElementName());
    }

    // With no definitions, the DOCTYPE closes at once and has no internal subset. Otherwise the
    // definitions are enclosed in square brackets; when unwrapped, only the definitions are
    // written.
    if (isWrapped) {
      if (elementDefList == null) {
        sb.append(">\n");
      }
      else {
        sb.append(" [\n");
      }
    }

    Enumeration elementDefs = getElementDefs();
    if (elementDefs != null) {
      while (elementDefs.hasMoreElements()) {
        ElementDef elemdef = (ElementDef) elementDefs.nextElement();
        elemdef.append(sb);
      }
    }

    if (elementDefList != null) {
      if (isWrapped) {
        sb.append("]>\n");
      }
    }
  }


  public ElementDef getElementDef (Name elementNSPrefix, Name elementLocalName)
  {
    if (elementDefList == null) {
      return null;
    }

    for (ElementDef curr = (ElementDef) elementDefHash.get(elementLocalName);
         curr != null;
         curr = curr.next) {
      // Prefixes are compared by reference, so a null prefix matches only a definition whose
      // prefix is null.
      if (curr.getNSPrefix() == elementNSPrefix) {
        return curr;
      }
    }
    return null;
  }

  public int getElementDefCount ()
  {
    // Counts hash keys, which are distinct local names, so two prefixes that share a local name
    // count as one.
    return elementDefHash == null ? 0 : elementDefHash.size();
  }

  public Enumeration getElementDefs ()
  {
    if (elementDefList == null) {
      return null;
    }
    return new ElementDefEnumeration(elementDefList);
  }

  public String getPublicID ()
  {
    if (externalID == null) {
      return null;
    }
    return externalID.publicID;
  }

  /** @return          The XmlName holding the prefix and local-name of the
    *                  root element.
    */
  public XmlName getRootElementName () throws WMDocumentException
  {
    // The inferred name is cached. Any later change to the definitions does not recompute it.
    if (rootElementName == null) {
      Enumeration elementDefs = getElementDefs();
      Hashtable topmostHash = new Hashtable();

    // pass 1
      // Gather all element defs.
      for (; elementDefs != null && elementDefs.hasMoreElements(); ) {
        for ( ElementDef element = (ElementDef)elementDefs.nextElement();
              element != null;
              element = element.next) {
            // Keyed by the string form of the full name, so that pass 2 can remove entries by a
            // particle's name.
            topmostHash.put(element.getName().toString(), element);
        }
      }

    // pass2
      // Remove all element defs from the list that are allowed to appear
      // inside of others.
      for (elementDefs = getElementDefs(); elementDefs != null && elementDefs.hasMoreElements(); ) {
        ElementDef element = (ElementDef)elementDefs.nextElement();
        XmlName name = element.getName();
        for ( ;
              element != null;
              element = element.next
	   ) {
          // Only definitions with particle content can contain other elements. Any other content
          // type removes nothing.
          switch (element.getContentType()) {
            case ElementDef.CONTENT_PARTICLES: {
              removeNonRoots(name, element.getContentParticle(), topmostHash);
              break;
            }
          }
        }
      }
      elementDefs = topmostHash.elements();

      // WMDocumentExceptions:
      if (topmostHash.size() == 0) {
        throw new WMDocumentException(
		    WMDocumentExceptionBundle.class,
                    WMDocumentExceptionBundle.AMBIGUOUS_ROOT_MULTI_CONTAINER,"");
      }
      // Example: if both A and B are never referenced by another element, both remain, and the
      // error lists "A, B". With six candidates, it lists four names and then ", ...".
      if (topmostHash.size() > 1) {
        StringBuffer sb = new StringBuffer();
        boolean delimit = false;
        int i = 0;
        // The post-increment allows exactly MAX_ROOT_NAMES_IN_MSG iterations before the loop
        // stops.
        while (elementDefs.hasMoreElements() && i++ < MAX_ROOT_NAMES_IN_MSG) {
          if (delimit) {
            sb.append(", ");
          }
          ElementDef element = (ElementDef)elementDefs.nextElement();
          sb.append(element.getName().toString());
          delimit = true;
        }
        if (topmostHash.size() > MAX_ROOT_NAMES_IN_MSG) {
          sb.append(", ...");
        }
        throw new WMDocumentException(
		    WMDocumentExceptionBundle.class,
                    WMDocumentExceptionBundle.AMBIGUOUS_ROOT_MULTI_TOP_ELEMENT,"", sb.toString());
      }

      // Exactly one candidate is left here. Example: A contains B and B contains C; pass 1
      // collects A, B and C, pass 2 removes B and C, and A becomes the root.
      ElementDef element = (ElementDef)elementDefs.nextElement();
      rootElementName = element.getName();
    }
    return rootElementName;
  }

  /**
   * Appends a sample instance after the DTD text: an empty copy of the document's first element,
   * carrying an xmlns declaration for each namespace the document holds. With no namespaces, the
   * output is "\n<root></root>".
   */
  public String getString (boolean isWrapped) throws WMDocumentException
  {
    StringBuffer sb = new StringBuffer();

    append(sb, isWrapped);

    if (doc != null) {
      Node firstelem = doc.getFirstElement();
      if (firstelem != null) {
        XmlName name = new XmlName(firstelem.getNamespacePrefix(), firstelem.getLocalName());

        boolean nsdeclsappended = false;

        sb.append("\n<");
        sb.append(name.toString());

        // Append 'xmlns:' namespace prefix declarations.
        Values nsrefs = doc.getNamespaces();
        if (nsrefs != null) {
          String[] keys = nsrefs.getValueKeys();
          if (keys != null) {
            for (int i=0; i < keys.length; i++) {
              Name uri = (Name) nsrefs.get(keys[i]);
              if (uri != null) {
                nsdeclsappended = true;
                sb.append("\n    xmlns:");
                sb.append(keys[i]);
                sb.append('=');
                sb.append('"');
                sb.append(uri.toString());
                sb.append('"');
              }
            }
          }
        }

        // Append end-tag separator.
        if (nsdeclsappended) {
          // Once declarations have been written on their own lines, the end tag is also moved to a
          // new line.
          sb.append(">\n</");
        }
        else {
          sb.append("></");
        }

        sb.append(name.toString());
        sb.append('>');
      }
    }
    return sb.toString();
  }

  public String getSystemID ()
  {
    if (externalID == null) {
      return null;
    }
    return externalID.systemID;
  }

  void initElementDefList ()
  {
    // Initialize the list so we can append.
    elementDefList = new List();

    // Initialize hashtable with same elements as list.
    elementDefHash = new Hashtable();
  }

  /**
   * Recursively visits every particle of the given parent's content model
   * and removes from the given hashtable every element name it references,
   * other than the parent itself.
   */
  void removeNonRoots( XmlName parent,
                       ContentParticle particle,
		       Hashtable topLevelElementsHash
		     )
  {
    // A type of 0 marks a leaf particle that names a single element. Any other type is a group,
    // and its children are searched recursively.
    if (particle.getType() != 0) {
      List particles = particle.getChildren();
      for (int i = 0; i < particles.size(); i++) {
        removeNonRoots( parent,
                        (ContentParticle)particles.elementAt(i),
                        topLevelElementsHash
	 	      );
      }
    } else {
      XmlName child = particle.getName();
      // Skipping the parent's own name lets a self-recursive element still qualify as root.
      // Example: if A's content is (A|B)*, only B is removed.
      if (!child.equals(parent)) {
        topLevelElementsHash.remove(child.toString());
      }
    }
    return;
  }


}
