/*
 * Holds a service method's name, source body, imports, signature, specification and service type
 * tags, and converts them to and from a Values map. setValues reads the map and Base64-decodes the
 * body when the encoded flag is set, using the UTF-8 variant when encodeutf8 is true. getValues
 * does the reverse and also turns the signature into strings through encodeSig and encodeField.
 * setValues reads the encoded flag before forcing it to true, so the constructor argument only
 * governs how the incoming body is decoded. Instances sort by name through compare.
 */
package com.wm.app.b2b.util;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Base64;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

import java.util.Vector;

public class MethodInfo implements ValuesCodable, Sortable {
   String name;
   String body;
   String[] imports;
   NSSignature sig;
   String spec;
   /**
    * Whether the body travels Base64-encoded in the Values form.
    */
   boolean encoded;
   /**
    * When true, getValues decodes Unicode escapes in the body instead of encoding them.
    */
   boolean decode = false;
   boolean encodeUtf8;
   String subtype;
   String sigtype;
   boolean stateless;
   public static final String KEY_NAME = "name";
   public static final String KEY_BODY = "body";
   public static final String KEY_IMPORTS = "imports";
   public static final String KEY_SIGNATURE = "sig";
   public static final String KEY_SPECIFICATION = "spec";
   public static final String KEY_SUBTYPE = "subtype";
   public static final String KEY_SIGTYPE = "sigtype";
   public static final String KEY_STATELESS = "stateless";
   public static final String KEY_ENCODEUTF8 = "encodeutf8";

   public MethodInfo(Values val) {
      this(val, true);
   }

   public MethodInfo(Values val, boolean encoded) {
      this.encoded = encoded;
      this.setValues(val);
   }

   public MethodInfo(String name, String body, String[] imports) {
      this.name = name;
      this.body = body;
      this.imports = imports;
      this.encoded = true;
      this.encodeUtf8 = false;
   }

   public MethodInfo(String body, String[] imports) {
      this((String)null, body, imports);
   }

   /**
    * Orders by name with String.compareTo, negated when reverse is set; "alpha" against "beta" is
    * negative, and positive when reversed. A null name on either side or a null or non-MethodInfo
    * argument gives 0, and which is ignored.
    */
   public int compare(Sortable compare, boolean reverse, int which) {
      if (compare != null && compare instanceof MethodInfo) {
         if (this.name == null) {
            return 0;
         } else if (((MethodInfo)compare).name == null) {
            return 0;
         } else {
            int ret = this.name.compareTo(((MethodInfo)compare).name);
            if (reverse) {
               ret = -ret;
            }

            return ret;
         }
      } else {
         return 0;
      }
   }

   /**
    * Emits the field's signature string when it has a name and depth is non-negative, then
    * recurses into record children one level deeper, so the strings come out in pre-order.
    */
   void encodeField(Vector v, NSField field, int depth, boolean in) {
      if (field != null) {
         if (field.getName() != null && depth >= 0) {
            v.addElement(field.getSigString(in, depth));
         }

         if (field instanceof NSRecord) {
            NSField[] fields = ((NSRecord)field).getFieldNodes();
            if (fields != null) {
               for(int i = 0; i < fields.length; ++i) {
                  NSField nsf = fields[i];
                  this.encodeField(v, nsf, depth + 1, in);
               }

            }
         }
      }
   }

   String[] encodeSig(NSSignature sig) {
      if (sig == null) {
         return null;
      } else {
         Vector v = new Vector();
         // Roots start at depth -1, so the input and output records themselves are not emitted and
         // their top-level fields appear at depth 0; all input strings come before output strings.
         this.encodeField(v, sig.getInput(), -1, true);
         this.encodeField(v, sig.getOutput(), -1, false);
         // A signature with no fields gives null instead of an empty array.
         if (v.size() == 0) {
            return null;
         } else {
            String[] strings = new String[v.size()];
            v.copyInto(strings);
            return strings;
         }
      }
   }

   public String[] getImports() {
      return this.imports;
   }

   public String getName() {
      return this.name;
   }

   public String getServiceSigtype() {
      return this.sigtype;
   }

   public String getServiceSubtype() {
      return this.subtype;
   }

   public NSSignature getSignature() {
      return this.sig;
   }

   public String getSource() {
      return this.body;
   }

   public String getSpecification() {
      return this.spec;
   }

   public Values getValues() {
      // The boolean encodeUtf8 is written as the string "true" or "false"; the stateless flag is
      // not part of this map.
      Object[][] pairs = new Object[][]{{"name", this.name}, {"imports", this.imports}, {"sig", this.encodeSig(this.sig)}, {"spec", this.spec}, {"subtype", this.subtype}, {"sigtype", this.sigtype}, {"encodeutf8", this.encodeUtf8 ? "true" : "false"}};
      Values result = new Values(pairs);
      // The converted text replaces the stored body, so getSource afterwards returns the converted
      // form.
      if (this.body != null) {
         if (!this.decode) {
            this.body = EncUtil.encodeUnicode(this.body);
         } else {
            this.body = EncUtil.decodeUnicode(this.body);
         }
      }

      // Base64 is applied after the Unicode step, in the UTF-8 variant when encodeUtf8 is set.
      if (this.encoded) {
         if (this.encodeUtf8) {
            result.put("body", Base64.encodeUTF8(this.body));
         } else {
            result.put("body", Base64.encode(this.body));
         }
      } else {
         result.put("body", this.body);
      }

      return result;
   }

   public boolean isEncodeUtf8() {
      return this.encodeUtf8;
   }

   public boolean isEncoded() {
      return this.encoded;
   }

   public boolean isStateless() {
      return this.stateless;
   }

   public void padBody() {
      this.body = Text.indent(this.body);
   }

   public void setDecodeUnicode(boolean decode) {
      this.decode = decode;
   }

   public void setEncodeUtf8(boolean encodeUtf8) {
      this.encodeUtf8 = encodeUtf8;
   }

   public void setEncoded(boolean encoded) {
      this.encoded = encoded;
   }

   public void setImports(String[] imports) {
      this.imports = imports;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setServiceSigtype(String sigtype) {
      this.sigtype = sigtype;
   }

   public void setServiceSubtype(String subtype) {
      this.subtype = subtype;
   }

   public void setSignature(NSSignature sig) {
      this.sig = sig;
   }

   public void setSource(String body) {
      this.body = body;
   }

   public void setSpecification(String spec) {
      this.spec = spec;
   }

   public void setStateless(boolean stateless) {
      this.stateless = stateless;
   }

   /**
    * A null map only sets encoded to true and leaves every other field as it was.
    */
   public void setValues(Values val) {
      if (val == null) {
         this.encoded = true;
      } else {
         this.name = val.getString("name");
         this.encodeUtf8 = val.getBoolean("encodeutf8");
         // The encoded flag as set before this call decides whether the incoming body is
         // Base64-decoded; it is reset to true at the end, so a later getValues encodes.
         if (this.encoded) {
            if (this.encodeUtf8) {
               this.body = Base64.decodeUTF8(val.getString("body"));
            } else {
               this.body = Base64.decode(val.getString("body"));
            }
         } else {
            this.body = val.getString("body");
         }

         this.imports = (String[])val.get("imports");
         this.subtype = val.getString("subtype");
         this.sigtype = val.getString("sigtype");
         // Only the string yes, in any case, makes the method stateless; a missing key gives
         // false.
         String stStr = val.getString("stateless");
         this.stateless = stStr != null && stStr.equalsIgnoreCase("yes");
         this.encoded = true;
      }
   }
}
