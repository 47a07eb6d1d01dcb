package com.solrator.toolkit;

/**
 * Chooses the elements of a Set; Set.apply hands the set to applyTo.
 */
public interface Selector {

    public Set applyTo(Set set) throws NullPointerException, ClassCastException;
}
