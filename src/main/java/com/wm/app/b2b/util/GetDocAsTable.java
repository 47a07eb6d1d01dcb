/*
 * Flattens an XML node tree into a string table for the Values encoding. addNodes walks the tree
 * depth-first and records each non-text node and each attribute with its depth, position and
 * resolved namespace prefix. The Node constructor then turns that list into rows of six columns:
 * name, type code, depth, value, position and prefix. The document's namespace declarations are
 * kept both as prefix-to-URI and, through makeURIList, as URI-to-prefix, so a declared prefix wins
 * over a node's own prefix. getValues packages the table with the system ID, public ID and
 * declarations, while setValues does nothing.
 */
package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.lang.xml.Attribute;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GetDocAsTable implements ValuesCodable {
   public static final int CORSVC0007 = 7;
   /**
    * Tree given to the Node constructor; it stays null for the IData constructor, so getValues
    * then reports empty IDs.
    */
   Node root;
   /**
    * ODPair entries in depth-first pre-order; row i of table and getNode(i) both index into this
    * list.
    */
   Vector list;
   String[][] table;
   Values nsdeclList;
   int index;
   /**
    * URI string to prefix, the inverse of nsdeclList.
    */
   Hashtable uriList;
   public static final String DOCUMENTNODE = "1";
   public static final String ELEMENTNODE = "2";
   public static final String TEXTNODE = "3";
   public static final String CDATANODE = "4";
   public static final String PINODE = "5";
   public static final String COMMENTNODE = "6";
   public static final String SOURCENODE = "7";
   public static final String ATTRIBUTENODE = "14";
   public static final String PROXYNODE = "16";
   public static final String REGIONNODE = "32";
   public static final String COMMENT_NAME = "Comment";

   /**
    * Starts from a new empty list, so the table has no rows and root and nsdeclList stay null;
    * getValues then reports empty IDs and a one-cell empty nsDecls.
    */
   public GetDocAsTable(IData root) throws WMDocumentException {
      this.list = new Vector();
      int lSize = this.list.size();
      this.table = new String[lSize][6];

      for(int i = 0; i < lSize; ++i) {
         ODPair od = (ODPair)this.list.elementAt(i);
         Object obj = od.object;
         this.table[i][0] = "key";
         this.table[i][1] = this.nodeTypeToString(2);
         this.table[i][2] = Integer.toString(od.depth);
         this.table[i][3] = "value";
         this.table[i][4] = od.position;
         this.table[i][5] = null;
      }

      this.uriList = null;
   }

   public GetDocAsTable(Node el) throws WMDocumentException {
      this.root = el;
      this.list = new Vector();
      Document doc = el.getDocument();
      this.nsdeclList = doc.getNamespaces();
      // uriList must exist before addNodes runs, because addNodes looks prefixes up in it.
      this.uriList = makeURIList(this.nsdeclList);
      this.addNodes(el, 0);
      int lSize = this.list.size();
      this.table = new String[lSize][6];

      for(int i = 0; i < lSize; ++i) {
         ODPair od = (ODPair)this.list.elementAt(i);
         Object obj = od.object;
         // Attribute rows get type "14" written directly, since nodeTypeToString only covers codes
         // 1 to 7.
         if (obj instanceof Attribute) {
            Attribute attribute = (Attribute)obj;
            String prefix = od.nsprefix;
            if (prefix != null) {
               this.table[i][0] = prefix + ":" + attribute.getLocalName().toString();
            } else {
               this.table[i][0] = attribute.getLocalName().toString();
            }

            this.table[i][1] = "14";
            this.table[i][2] = Integer.toString(od.depth);
            this.table[i][3] = attribute.getValue();
            this.table[i][4] = od.position;
            this.table[i][5] = od.nsprefix;
         } else {
            Node node = (Node)obj;
            String prefix = od.nsprefix;
            int type = node.getNodeType();
            // Comments and processing instructions take a fixed name or their target instead of a
            // local name; a node with no prefix and no local name leaves column 0 null.
            if (type == 6) {
               this.table[i][0] = "Comment";
            } else if (type == 5) {
               this.table[i][0] = node.getPITarget().toString();
            } else if (prefix != null) {
               this.table[i][0] = prefix + ":" + node.getLocalName().toString();
            } else if (node.getLocalName() != null) {
               this.table[i][0] = node.getLocalName().toString();
            }

            this.table[i][1] = this.nodeTypeToString(node.getNodeType());
            this.table[i][2] = Integer.toString(od.depth);

            // Value column holds PI data, comment text, or the text of the children for everything
            // else; a WMDocumentException gives an empty string instead of aborting the whole
            // table.
            try {
               int type2 = node.getNodeType();
               if (type2 == 5) {
                  this.table[i][3] = node.getPIData();
               } else if (type2 == 6) {
                  this.table[i][3] = node.getComment();
               } else {
                  this.table[i][3] = node.getTextOfChildren();
               }
            } catch (WMDocumentException e1) {
               this.table[i][3] = "";
            }

            this.table[i][4] = od.position;
            this.table[i][5] = od.nsprefix;
         }
      }

   }

   /**
    * Pre-order walk: an element's entry comes first, then one entry per attribute at depth+1
    * carrying the element's position, then its children at depth+1. For <a x="1"><b/></a> the list
    * becomes a at 0, x at 1, b at 1. Null nodes, text nodes (type 3) and nodes for which
    * isFalseNode is true are skipped along with their subtrees.
    */
   void addNodes(Node el, int depth) throws WMDocumentException {
      if (el != null && el.getNodeType() != 3 && !el.isFalseNode()) {
         String prefixstring = null;
         // A prefix declared in the document for the node's URI takes precedence; the node's own
         // prefix is used only when no declaration matches.
         if (el.getNamespaceUri() != null) {
            prefixstring = (String)this.uriList.get(el.getNamespaceUri().toString());
         }

         if (prefixstring == null && el.getNamespacePrefix() != null) {
            prefixstring = el.getNamespacePrefix().toString();
         }

         int position = el.getPosition();
         this.list.addElement(new ODPair(el, depth, prefixstring, position));

         Node child;
         for(Attribute attr = el.getFirstAttribute(); attr != null; attr = attr.getNext()) {
            String prefstring = null;
            if (attr.getNamespaceUri() != null) {
               prefstring = (String)this.uriList.get(attr.getNamespaceUri().toString());
            }

            if (prefstring == null && attr.getNamespacePrefix() != null) {
               prefstring = attr.getNamespacePrefix().toString();
            }

            this.list.addElement(new ODPair(attr, depth + 1, prefstring, position));
         }

         for(child = el.getFirstChild(); child != null; child = el.getNextSiblingOfChild(child)) {
            this.addNodes(child, depth + 1);
         }

      }
   }

   /**
    * Returns one {prefix, uri} row per declaration, or the single-cell array {{""}} when there are
    * none.
    */
   String[][] getNSDecls() {
      String[][] nsstrings = new String[][]{{""}};
      if (this.nsdeclList != null && this.nsdeclList.size() != 0) {
         nsstrings = new String[this.nsdeclList.size()][2];
         Enumeration keys = this.nsdeclList.keys();

         int i;
         for(i = 0; keys.hasMoreElements(); ++i) {
            String nextkey = (String)keys.nextElement();
            Name value = (Name)this.nsdeclList.get(nextkey);
            nsstrings[i][0] = nextkey;
            nsstrings[i][1] = value.toString();
         }

         return nsstrings;
      } else {
         return nsstrings;
      }
   }

   /**
    * Returns null for attribute entries; idx must lie within the list bounds.
    */
   Node getNode(int idx) {
      Object obj = this.list.elementAt(idx);
      return obj instanceof Node ? (Node)obj : null;
   }

   public Values getValues() {
      Values values = new Values();
      String systemID = "";
      String publicID = "";
      if (this.root != null) {
         // If reading the IDs fails, they stay empty strings and the rest of the map is still
         // built.
         try {
            systemID = this.root.getDocument().getSystemId();
            publicID = this.root.getDocument().getPublicId();
         } catch (WMDocumentException e) {
         }
      }

      values.put("systemID", systemID);
      values.put("publicID", publicID);
      Object nsDecls = this.getNSDecls();
      values.put("nsDecls", nsDecls);
      values.put("nodes", this.table);
      return values;
   }

   /**
    * Inverts prefix-to-URI into URI-to-prefix; when two prefixes share a URI, the one enumerated
    * last overwrites the other.
    */
   private static Hashtable makeURIList(Values nsdeclList) {
      Hashtable uriList = new Hashtable();
      if (nsdeclList != null) {
         Enumeration keys = nsdeclList.keys();

         while(keys.hasMoreElements()) {
            String nextkey = (String)keys.nextElement();
            String value = ((Name)nsdeclList.get(nextkey)).toString();
            uriList.put(value, nextkey);
         }

         return uriList;
      } else {
         return uriList;
      }
   }

   /**
    * Codes 1 to 7 map to their decimal string; any other code is logged at debug level and becomes
    * an empty string.
    */
   private String nodeTypeToString(int type) {
      String ret;
      switch(type) {
      case 1:
         ret = "1";
         break;
      case 2:
         ret = "2";
         break;
      case 3:
         ret = "3";
         break;
      case 4:
         ret = "4";
         break;
      case 5:
         ret = "5";
         break;
      case 6:
         ret = "6";
         break;
      case 7:
         ret = "7";
         break;
      default:
         JournalLogger.logDebug(CORSVC0007, 62, new Integer(type));
         ret = "";
      }

      return ret;
   }

   public void setValues(Values v) {
   }

   /**
    * One walk entry: a Node or Attribute with its depth, resolved prefix (which may be null) and
    * its position stored as a string.
    */
   class ODPair {
      Object object;
      int depth;
      String nsprefix;
      String position;

      ODPair(Object object, int depth, String prefix, int position) {
         this.object = object;
         this.depth = depth;
         this.nsprefix = prefix;
         this.position = Integer.toString(position);
      }
   }
}
