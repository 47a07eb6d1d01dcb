/*
 * Wraps one BigInteger as a field element: equality and hash follow that value, and toString
 * prints it in hexadecimal, so 255 shows as "ff".
 */
package com.solrator.toolkit.security.arithmetic.fields;

import java.math.BigInteger;

/**
 * An element of a prime field, such as a point coordinate.
 */
public class FieldElement {

    private BigInteger value;

    /**
     * Package-private, so elements are made only inside this package.
     */
    FieldElement(BigInteger value) {
        this.value = value;
    }

    public BigInteger getBigInteger() {
        return value;
    }

    public boolean equals(Object o) {
        return (o instanceof FieldElement) && value.equals(((FieldElement) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString(16);
    }
}
