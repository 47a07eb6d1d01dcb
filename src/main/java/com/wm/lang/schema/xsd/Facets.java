package com.wm.lang.schema.xsd;

import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.xml.ElementNode;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>Facets</code> class...
 * Another special hashtable that is stores facets specially and provides
 * useful methods to return them in different forms.
 */
public class Facets extends Hashtable {

    /**
     * Initial capacity only; the table grows as facets are added.
     */
    Facets() {
        super(11);
    }

    //------------------------------------------------------------------------
    // Public API
    //------------------------------------------------------------------------

    /**
     * The compose() method will convert the facets into a Values object
     * where the pattern and enumeration facets are String[] values.
     *
     * @return The newly composed facets.
     */
    public Values compose() {
        // pattern and enumeration are held as Vectors (see put), so the result gets String[]
        // copies under those keys. Other facets keep their stored values.
        Values facets = new Values(this);

        if (containsKey("pattern")) {
            // copyInto throws ArrayStoreException unless every collected value is a String.
            Vector   vec = (Vector)get("pattern");
            String[] val = new String[vec.size()];
            vec.copyInto(val);
            facets.put("pattern", val);
        }

        if (containsKey("enumeration")) {
            Vector   vec = (Vector)get("enumeration");
            String[] val = new String[vec.size()];
            vec.copyInto(val);
            facets.put("enumeration", val);
        }

        return facets;
    }

    /**
     * The composeConstraint() method will convert the facets into an array
     * of constraints.
     *
     * @return The constraints, or null if there are no facets.
     */
    public Constraint[] composeConstraint(ElementNode elem) {

        Constraint[] facets = null;

        if (containsKey("pattern")) {
            Vector   vec = (Vector)get("pattern");
            String[] val = new String[vec.size()];
            vec.copyInto(val);
            // super.put replaces the Vector in this table, bypassing the appending put. After
            // that, compose() or another composeConstraint() would cast a Constraint to Vector, so
            // call this once and last.
            Constraint temp = Constraint.create(3, val, false);
            super.put("pattern", temp);
        }

        if (containsKey("enumeration")) {
            Vector   vec = (Vector)get("enumeration");
            String[] val = new String[vec.size()];
            vec.copyInto(val);
            Constraint temp = Constraint.create(4, val, false, elem);
            super.put("enumeration", temp);
        }

        // Every value must now be a Constraint, including facets stored through the plain put
        // path, or the cast below throws.
        int size = size();
        if (size > 0) {
            facets = new Constraint[size];
        }
        else {
            return facets;
        }

        int         i     = 0;
        // Array order follows Hashtable enumeration, not the order in which facets were added.
        Enumeration e     = elements();

        while (e.hasMoreElements()) {
            Constraint facet = (Constraint)e.nextElement();
            facets[i++] = facet;
        }

        return facets;
    }

    // --------------------------------------------------------------------
    // This method has been overridden to store pattern and enumeration
    // values in a Vector, since there can be one or more of them.
    // --------------------------------------------------------------------
    public synchronized Object put(Object key, Object value) {
        if (!(key.equals("pattern") || key.equals("enumeration")))
            return super.put(key, value);

        // For example, putting "pattern" as "a" and then "b" leaves one Vector ["a", "b"]. The
        // return is that Vector, not a previous value.
        if (containsKey(key)) {
            Vector vec = (Vector)get(key);
            vec.addElement(value);
            return vec;
        }
        Vector vec = new Vector();
        vec.addElement(value);
        return super.put(key, vec);
    }
}
