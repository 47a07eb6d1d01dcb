package com.wm.lang.schema.xsd.lc;

/**
 * Expression for the sequence model group particle.
 */
public class SequenceExp extends ParticleExp {

    public SequenceExp() {
        setBaseIdentifier("sequence");
    }

    int getModelType() {
        return 2;
    }
}
