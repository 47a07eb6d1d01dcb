package com.wm.lang.schema.gen;

import com.wm.lang.schema.Model;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.WmElementRef;
import com.wm.lang.xml.ContentParticleName;
import com.wm.util.QName;

/**
 * A child element named in an element's content model: its Model (optional and repeatable as
 * the particle says) becomes workspace.model, and a reference to it joins the element's
 * references. A child not yet defined is remembered until its definition is translated.
 */
class ContentParticleNameExp extends QNameExp {

	ContentParticleNameExp() {
		super(CONTENT_PARTICLE_NAME_EXPRESSION);
	}

	void translate(Object definition, CompilerWorkspace workspace) {
		super.translate(definition, workspace);
		ContentParticleName cp = (ContentParticleName)definition;
		QName name = QName.create(workspace.currentNS, cp.getLocalName().toString());
		workspace.model = Model.create(name, cp.isOptional() ? 0 : 1, cp.isRepeatable() ? -1 : 1);

		// a child named twice in the content model is referenced once
		boolean referenced = false;
		for (int i = 0; i < workspace.elementRefs.size() && !referenced; i++)
			referenced = name.equals(((WmElement)workspace.elementRefs.elementAt(i)).getQName());
		if (!referenced)
			workspace.elementRefs.addElement(new WmElementRef(name));

		if (!workspace.targetExistsInSchemas(name))
			workspace.elementsToBeDefined.add(name);
	}
}
