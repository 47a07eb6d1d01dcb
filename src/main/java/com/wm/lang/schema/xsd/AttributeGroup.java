/*
 * Holds attributes and nested attribute groups in one vector, and can flatten the nested groups
 * into their own attributes.
 */
package com.wm.lang.schema.xsd;

import com.wm.lang.schema.WmAttribute;

import java.util.Enumeration;
import java.util.Vector;

public class AttributeGroup extends Vector {

    boolean _resolved; 
    
    public boolean add(Object obj) {
        this.addElement(obj); 
        return(true); 
    }
    
    public void addAttribute(WmAttribute attr) {
        this.addElement(attr); 
    }
    
    public void addAttributeGroup(AttributeGroup attrGroup) {
        this.addElement(attrGroup); 
    }
    
    public Enumeration attributes() {
        return(this.elements()); 
    }
    
    // Replaces nested attribute groups by their resolved attributes, once.
    void resolveReferences() {
        if(!_resolved) {
            // Snapshots the elements so the vector can be emptied and refilled in the original
            // order.
            Object[] objs = new Object[this.size()]; 
            this.copyInto(objs); 
            this.removeAllElements(); 
            for(int i = 0; i < objs.length; i++) {
                if(objs[i] instanceof AttributeGroup) {
                    AttributeGroup subgroup = (AttributeGroup)objs[i]; 
                    // Flattens the subgroup first so deeper nesting resolves too. For example, A
                    // plus a subgroup holding B and a group with C ends as A, B, C.
                    subgroup.resolveReferences(); 
                    Enumeration subs = subgroup.attributes(); 
                    while(subs.hasMoreElements()) {
                        addElement(subs.nextElement()); 
                    }
                } else {
                    addElement(objs[i]); 
                }
            }
            // Set only after flattening, so any later call does nothing.
            _resolved = true; 
        }
    }
    
}
