package com.wm.lang.schema.xsd.lc;

/**
 * Expression for the all model group particle.
 */
public class AllExp extends ParticleExp {

    public AllExp() {
        setBaseIdentifier("all");
    }

    int getModelType() {
        return 5;
    }
}
