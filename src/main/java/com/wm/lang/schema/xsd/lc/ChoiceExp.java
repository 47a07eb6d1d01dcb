package com.wm.lang.schema.xsd.lc;

/**
 * Expression for the choice model group particle.
 */
public class ChoiceExp extends ParticleExp {

    public ChoiceExp() {
        setBaseIdentifier("choice");
    }

    int getModelType() {
        return 3;
    }
}
