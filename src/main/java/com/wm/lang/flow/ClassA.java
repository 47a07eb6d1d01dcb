package com.wm.lang.flow;

/**
 * Plain class for CastTest: not a ClassB, so casts of it to ClassB fail.
 */
class ClassA
{
}
