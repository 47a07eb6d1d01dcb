package com.wm.util;

/**
 * Marks a class whose equals decides equality with a QName: QName.equals hands the test over
 * to such an object.
 */
public interface QNameComparable
{
}
