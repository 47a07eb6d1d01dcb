package com.wm.lang.flow;

/**
 * Plain class for CastTest, the target type of its casts.
 */
class ClassB
{
}
