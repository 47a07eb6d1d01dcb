package com.wm.lang.schema.gen;

import com.wm.util.Name;

abstract class Expression {

    /**
     * These values index the array built by createExpressions. TOTAL_EXPRESSIONS must stay one
     * more than the highest index.
     */
    final static int CONTENT_PARTICLE_SET_EXPRESSION = 0;
	final static int ELEMENT_DEFINITION_EXPRESSION = 1;
	final static int ATTRIBUTE_DEFINITION_EXPRESSION = 2;
	final static int NS_ATTRIBUTE_DEFINITION_EXPRESSION = 3;
	final static int CONTENT_PARTICLE_NAME_EXPRESSION = 4;
	final static int UNKNOWN_EXPRESSION = 5;

	final static int TOTAL_EXPRESSIONS = 6;
	
	/**
	 * Compared against both the prefix and the local name of attribute definitions.
	 */
	final static Name KEY_XMLNS = Name.create("xmlns");

    /**
	 * Translate the DTD representation into XSD via XSchema abstractions
	 * @param definition the DTD representation.
	 * @param workspace the current workspace.
     */
	abstract void translate(Object definition, CompilerWorkspace workspace);
    
    static Expression[] createExpressions() {
		// Each call builds a new set of expressions. DTDCompiler caches one set.
		final Expression[] expressions = new Expression[TOTAL_EXPRESSIONS];
		expressions[CONTENT_PARTICLE_SET_EXPRESSION] = new ContentParticleSetExp();
		expressions[ELEMENT_DEFINITION_EXPRESSION] = new ElementDefExp();
		expressions[ATTRIBUTE_DEFINITION_EXPRESSION] = new AttributeDefExp();
		expressions[NS_ATTRIBUTE_DEFINITION_EXPRESSION] = new NSAttributeDefExp();
		expressions[CONTENT_PARTICLE_NAME_EXPRESSION] = new ContentParticleNameExp();
		expressions[UNKNOWN_EXPRESSION] = new UnknownExp();
		return expressions;
	}

    /** Collect namespace declarations.
     * @param definition An instance for which namespace should be collected.          
     * @param workspace current workspace.         
    */
	void collectNSDecls(Object definition, CompilerWorkspace workspace) {}
    	
}
