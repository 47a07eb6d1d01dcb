/*
 * Expands a reference to a named model group, and the workspace's current mode decides how. While
 * model groups are being built, prepare runs the group's stored definition through the inherited
 * preparation into the same Space. It then applies the reference's occurrence to the model that
 * this produced. While a complex type is being built, translate copies the group's elements into
 * the Space and wraps the group's models in a new complex model. Both methods look the group up by
 * the QName computed from the ref attribute and report XSDC-003 when it is absent.
 */
package com.wm.lang.schema.xsd.rec;

import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.xsd.Expression;
import com.wm.lang.schema.xsd.ModelGroup;
import com.wm.lang.schema.xsd.Space;
import com.wm.lang.schema.xsd.XSDWorkspace;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Processes a reference to a model group.
 * Resolves the "ref" attribute of this element to a previously defined model group.
 *
 */
public class ModelGroupRefExp extends Expression
{

    public ModelGroupRefExp()
    {
        setBaseIdentifier("group");
    }

    protected String composeRelativeIdentifier(ElementNode anode)
    {
        return composeRelativeIdentifierUsingRef(anode);
    }

    public void prepare(ElementNode anode, XSDWorkspace aworkspace, Space space, String s)
        throws WMDocumentException
    {
        // Outside model-group creation, prepare does nothing at all.
        if(aworkspace.isCreatingModelGroup())
        {
            String value = anode.getAttributeValue(null, Expression.REF);
            QName qname = computeQName(value, anode, aworkspace, s);
            ModelGroup modelgroup = (ModelGroup)aworkspace.modelGroups.get(qname);
            if(modelgroup != null)
            {
                ElementNode elementnode = modelgroup.getDefinition();
                // pushCurrent and popCurrent bracket the inherited prepare, which runs on the
                // group's stored definition rather than on the referencing element.
                aworkspace.pushCurrent(elementnode);
                super.prepare(elementnode, aworkspace, space, s);
                Vector vector = space.models;
                if(vector != null && vector.size() > 0)
                {
                    // The last entry in space.models is taken as the model the definition just
                    // added. The occurrence applied to it is read from the referencing element,
                    // not from the definition.
                    Model model = (Model)vector.lastElement();
                    applyOccurrence(model, anode, aworkspace, s);
                }
                aworkspace.popCurrent();
            } else
            {
                // An unresolved reference adds XSDC-003 and leaves space unchanged.
                aworkspace.addError(s, getSource(anode), "XSDC-003", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION, ""));
            }
        }
    }

    public void translate(ElementNode anode, XSDWorkspace aworkspace, Space space, String s)
        throws WMDocumentException
    {
        if(aworkspace.isCreatingComplexType())
        {
            spitOut(anode, aworkspace);
            String value = anode.getAttributeValue(null, Expression.REF);
            QName refer = computeQName(value, anode, aworkspace, s);
            ModelGroup modelgroup = (ModelGroup)aworkspace.modelGroups.get(refer);
            if(modelgroup != null)
            {
                // The group's elements are appended to space.elements one at a time, and entries
                // already there are kept.
                for(Enumeration element_enum = modelgroup.elements(); element_enum.hasMoreElements();
                    space.elements.addElement(element_enum.nextElement()));

                // A fresh ComplexModel wraps the group's models, so the reference's occurrence is
                // applied to the wrapper and not to any of the group's own models.
                ComplexModel complexmodel = (ComplexModel)Model.create(2);
                applyOccurrence(complexmodel, anode, aworkspace, s);
                for(Enumeration model_enum = modelgroup.models(); model_enum.hasMoreElements();
                    complexmodel.addModel((Model)model_enum.nextElement()));
                space.models.addElement(complexmodel);
            } else
            {
                aworkspace.addError(s, getSource(anode), "XSDC-003", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_MISSING_DEFINITION, ""));
            }
        } else if(aworkspace.isCreatingModelGroup())
            prepare(anode, aworkspace, space, s);
    }
}
