/*
 * Translates a content-particle set into a Model stored in workspace.model, replacing any model a
 * previous translate left there.
 */
package com.wm.lang.schema.gen;

import com.wm.lang.schema.Model;
import com.wm.lang.xml.ContentParticleSet;

class ContentParticleSetExp extends Expression {
	
	ContentParticleSetExp() 
	{
	}

	/**
	 * Maps the particle type 1 to 3, 2 to 2 and 3 to 4, and any other type to 20.
	 */
	int determineModelType(ContentParticleSet cp) 
	{
		int type = cp.getType();
		
		switch(type)
		{
			case 1:
				return 3;
			case 2:
				return 2;
			case 3:
				return 4;
			default:
				return 20;
		}
	}

	void translate(Object definition, CompilerWorkspace workspace) 
	{
		ContentParticleSet cp = (ContentParticleSet)definition;
		// Need to flag the model type of this ContentParticleSet
		// and set min/max occurs.
		workspace.model = Model.create(cp.isOptional() ? 0 : 1, cp.isRepeatable() ? -1 : 1, determineModelType(cp));
	}
}
