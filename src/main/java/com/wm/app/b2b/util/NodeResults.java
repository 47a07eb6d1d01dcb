/*
 * Holds the results, identities, field descriptions and namespace declarations of a node query in
 * the Values encoding. setValues and getValues read and write the same four keys, and create
 * returns null for a null map.
 */
package com.wm.app.b2b.util;

import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class NodeResults implements ValuesCodable {
   Object results;
   Object identities;
   Values[] fields;
   Values nsDecls;

   private NodeResults(Values vals) {
      this.setValues(vals);
   }

   public static NodeResults create(Values vals) {
      return vals == null ? null : new NodeResults(vals);
   }

   public Values[] getFields() {
      return this.fields;
   }

   public Object getIdentities() {
      return this.identities;
   }

   public Object getResults() {
      return this.results;
   }

   public Values getValues() {
      Object[][] pairs = new Object[][]{{"results", this.results}, {"identities", this.identities}, {"fields", this.fields}, {"nsDecls", this.nsDecls}};
      return new Values(pairs);
   }

   public Values getnsDecls() {
      return this.nsDecls;
   }

   public void setValues(Values vals) {
      if (vals == null) {
         return;
      }

      this.nsDecls = vals.getValues("nsDecls");
      this.results = vals.get("results");
      this.identities = vals.get("identities");
      // The fields entry must be a Values array or absent, or the cast fails.
      this.fields = (Values[])vals.get("fields");
   }
}
