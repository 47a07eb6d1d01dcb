/*
 * Carries a node query request (node reference, query text, query type, result type, nullok flag
 * and namespace declarations) between the Values encoding and callers. Declarations are held as a
 * prefix-to-Name map and are converted to and from an array of prefix/uri records by createNsDecls
 * and encodeNsDecls. Instances come from the public constructor or from create, which returns null
 * for a null map.
 */
package com.wm.app.b2b.util;

import com.wm.util.Name;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Vector;

public class NodeQuery implements ValuesCodable {
   Object nodeID;
   String query;
   String qtype;
   String resultType;
   boolean nullOK;
   Values nsDecls;
   static final String KEY_NODE_ID = "node";
   static final String KEY_QUERY = "query";
   static final String KEY_QUERY_TYPE = "queryType";
   static final String KEY_NSDECLS = "nsDecls";
   static final String KEY_RESULT_TYPE = "resultType";
   static final String KEY_NULL_OK = "nullok";

   private NodeQuery(Values vals) {
      this.setValues(vals);
   }

   /**
    * Direct construction defaults nullOK to true and sets no declarations.
    */
   public NodeQuery(Object nodeID, String query, String qtype, String resultType) {
      this.nodeID = nodeID;
      this.query = query;
      this.qtype = qtype;
      this.resultType = resultType;
      this.nullOK = true;
      this.nsDecls = null;
   }

   public static NodeQuery create(Values vals) {
      return vals == null ? null : new NodeQuery(vals);
   }

   /**
    * Accepts either a Vector or an array of Values records with prefix and uri keys; any other
    * non-null type is printed and ignored, leaving nsDecls unchanged.
    */
   private void createNsDecls(Object o) {
      if (o instanceof Vector) {
         Vector vec = (Vector)o;
         int vSize = vec.size();
         this.nsDecls = new Values();

         for(int i = 0; i < vSize; ++i) {
            Values val = (Values)vec.elementAt(i);
            this.nsDecls.put((String)val.get("prefix"), Name.create((String)val.get("uri")));
         }
      } else if (o instanceof Values[]) {
         Values[] entries = (Values[])o;
         this.nsDecls = new Values();

         for(int i = 0; i < entries.length; ++i) {
            this.nsDecls.put((String)entries[i].get("prefix"), Name.create((String)entries[i].get("uri")));
         }
      } else if (o != null) {
         System.out.println((new StringBuffer("createNsDecls type not supported:")).append(o).toString());
      }

   }

   public Object getNodeID() {
      return this.nodeID;
   }

   public Values getNsDecls() {
      return this.nsDecls;
   }

   public boolean getNullok() {
      return this.nullOK;
   }

   public String getQuery() {
      return this.query;
   }

   public String getQueryType() {
      return this.qtype;
   }

   public String getResultType() {
      return this.resultType;
   }

   public Values getValues() {
      Object[][] pairs = new Object[][]{{"node", this.nodeID}, {"nsDecls", this.encodeNsDecls()}, {"resultType", this.resultType}, {"queryType", this.qtype}, {"query", this.query}, {"nullok", this.nullOK ? "true" : "false"}};
      return new Values(pairs);
   }

   /**
    * Returns null when there are no declarations, otherwise one {prefix, uri} record per entry
    * with the URI as a string, the shape createNsDecls reads back.
    */
   private Values[] encodeNsDecls() {
      if (this.nsDecls == null) {
         return null;
      }

      Vector entries = new Vector();

      for(Enumeration e = this.nsDecls.keys(); e.hasMoreElements();) {
         String prefix = (String)e.nextElement();
         Object uri = this.nsDecls.get(prefix);
         entries.addElement(new Values(new Object[][]{{"prefix", prefix}, {"uri", uri == null ? null : uri.toString()}}));
      }

      Values[] out = new Values[entries.size()];
      entries.copyInto(out);
      return out;
   }

   public void setValues(Values vals) {
      if (vals == null) {
         return;
      }

      this.nodeID = vals.get("node");
      this.query = vals.getString("query");
      this.qtype = vals.getString("queryType");
      this.resultType = vals.getString("resultType");
      System.out.println((new StringBuffer("NodeQuery queryType:")).append(this.qtype).append(" query:").append(this.query).append(" resultType:").append(this.resultType).toString());
      String nok = vals.getString("nullok");
      // Only "true", in any case, sets nullOK; a missing key gives false, unlike the public
      // constructor's default.
      this.nullOK = nok != null && nok.equalsIgnoreCase("true");
      this.createNsDecls(vals.get("nsDecls"));
   }
}
