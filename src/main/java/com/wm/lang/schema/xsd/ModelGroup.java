package com.wm.lang.schema.xsd;

import com.wm.lang.xml.ElementNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>ModelGroup</code> class...
 * This class will store Particle references that will be used to
 * provide the <code>ModelGroup</code> flatness.  You must create each
 * Particle reference before adding it to the root <code>ModelGroup</code>.
 */
public class ModelGroup extends java.util.Vector {

    /**
     * Holds the refs from addModels, kept apart from the declarations stored in the group's own
     * Vector through addElements.
     */
    Vector      _models = new Vector();
    ElementNode _def;

    /**
     * The Model constructor accepts a ElementNode reference, which
     * is the ElementNode that holds the model group definition.
     */
    public ModelGroup(final ElementNode elem) {
        _def = elem;
    }

    /**
     * Add all ElementDeclRef's to this group.
     */
    public void addElements(Vector v) {
        // The size is read once, so passing this group itself doubles its contents instead of
        // looping forever.
        for(int i = 0, size = v.size(); i < size; i++) {
            addElement(v.elementAt(i));
        }
    }

    /**
     * Add all ref's to this group.
     */
    public void addModels(Vector v) {
        for(int i = 0, size = v.size(); i < size; i++) {
            _models.addElement(v.elementAt(i));
        }
    }

    /**
     * Provide access to the ElementNode root of the <code>ModelGroup</code>.
     *
     * @return The element node object.
     */
    public ElementNode getDefinition() {
        return _def;
    }

    /**
     * Returns an enumeration of the Particle's stored within
     * this <code>ModelGroup</code>.
     *
     * @return The object enumeration.
     */
    public Enumeration models() {
        // Enumerates only the refs from addModels; the group's own elements come from elements().
        return _models.elements();
    }
}
