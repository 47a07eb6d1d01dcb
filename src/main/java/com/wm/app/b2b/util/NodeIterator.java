/*
 * Wraps the XML library's node iterator for pipeline use. The constructor reads the node, optional
 * namespace declarations, criteria patterns and the movingWindow flag from the pipeline and builds
 * the underlying iterator. Each getNextResult call pulls the next matching node and returns it
 * with a prefixed name. Instances are passed by reference through getValue, which yields a
 * class-and-hash identifier, while setValue ignores its input.
 */
package com.wm.app.b2b.util;

import com.wm.app.b2b.util.resources.ClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.NodeCriterion;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Name;
import com.wm.util.Values;
import com.wm.util.coder.RemoteReferenceCodable;

import java.util.Hashtable;

public class NodeIterator implements RemoteReferenceCodable {
   /**
    * Lazily built "*:*" criterion shared by every instance that supplies no criteria.
    */
   static NodeCriterion[] defaultCriteria;
   com.wm.lang.xml.NodeIterator iterator;
   Hashtable uriToPrefix;
   /**
    * One result document reused by every getNextResult call.
    */
   IData result;
   IDataCursor cresult;

   public NodeIterator(IData pipeline) throws Exception {
      this.result = IDataFactory.create();
      this.cresult = this.result.getCursor();
      IDataCursor idc = pipeline.getCursor();
      Object nodeObj = null;
      if (idc.first("node")) {
         nodeObj = idc.getValue();
      }

      // A missing node and a value that is not a Node raise the same ClientException, and the
      // cursor is destroyed before either throw.
      if (nodeObj == null) {
         idc.destroy();
         throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.NODE_MISSING_PARAM, "", "node");
      } else if (!(nodeObj instanceof Node)) {
         idc.destroy();
         throw new ClientException(ClientExceptionBundle.class, ClientExceptionBundle.NODE_MISSING_PARAM, "", "node");
      } else {
         Node node = (Node)nodeObj;
         Object nsd = null;
         if (idc.first("nsDecls")) {
            nsd = idc.getValue();
         }

         Values nsDecls = QueryDocument.createNsDecls(nsd, "getNodeIterator");
         // The URI-to-prefix map is built only when declarations exist; otherwise it stays null
         // and getNextResult falls back to the node's own prefix.
         if (nsDecls.size() != 0) {
            this.uriToPrefix = new Hashtable();
            String[] keys = nsDecls.getValueKeys();

            for(int i = 0; i < keys.length; ++i) {
               this.uriToPrefix.put(nsDecls.get(keys[i]), keys[i]);
            }
         }

         String[] patterns = null;
         if (idc.first("criteria")) {
            patterns = (String[])idc.getValue();
         }

         NodeCriterion[] criteria;
         // Each pattern becomes a criterion resolved against the same declarations.
         if (patterns != null) {
            criteria = new NodeCriterion[patterns.length];

            for(int i = 0; i < patterns.length; ++i) {
               criteria[i] = new NodeCriterion(patterns[i], nsDecls);
            }
         } else {
            if (defaultCriteria == null) {
               NodeCriterion defaultCriterion = new NodeCriterion("*:*", null);
               defaultCriteria = new NodeCriterion[1];
               defaultCriteria[0] = defaultCriterion;
            }

            criteria = defaultCriteria;
         }

         String movingWindowStr = null;
         if (idc.first("movingWindow")) {
            movingWindowStr = (String)idc.getValue();
         }

         idc.destroy();
         boolean movingWindow = false;
         // Only "true", in any case, turns the moving window on; absent or other values leave it
         // off.
         if (movingWindowStr != null && movingWindowStr.equalsIgnoreCase("true")) {
            movingWindow = true;
         }

         this.iterator = new com.wm.lang.xml.NodeIterator(node, criteria, movingWindow);
      }
   }

   /**
    * Returns null once the iterator is exhausted. The name is prefix:local when a prefix is found,
    * from the declarations first and from the node otherwise, and the plain local name when the
    * node has no namespace URI. The same IData comes back each time with name and node
    * overwritten, so callers must read it before the next call.
    */
   public IData getNextResult() throws WMDocumentException {
      Node node = this.iterator.getNextNode();
      if (node == null) {
         return null;
      } else {
         Name uri = node.getNamespaceUri();
         String prefix = null;
         if (uri != null) {
            if (this.uriToPrefix != null) {
               prefix = (String)this.uriToPrefix.get(uri);
            }

            if (prefix == null) {
               prefix = node.getNamespacePrefix().toString();
            }
         }

         String name = node.getLocalName().toString();
         if (prefix != null) {
            StringBuffer sb = new StringBuffer();
            sb.append(prefix);
            sb.append(':');
            sb.append(name);
            name = sb.toString();
         }

         // Updates the entry in place when the key exists and appends it otherwise, so the result
         // holds one name and one node entry.
         if (this.cresult.first("name")) {
            this.cresult.setValue(name);
         } else {
            this.cresult.last();
            this.cresult.insertAfter("name", name);
         }

         if (this.cresult.first("node")) {
            this.cresult.setValue(node);
         } else {
            this.cresult.last();
            this.cresult.insertAfter("node", node);
         }

         return this.result;
      }
   }

   public String getValue() {
      return (new StringBuffer("com.wm.app.b2b.util.NodeIterator:")).append(Integer.toString(this.hashCode())).toString();
   }

   public void setValue(String val) {
   }
}
