/*
 * Builds an ArrayType from a Java array by recording each nesting level's length and mapping the
 * innermost component class to a broker type code. When the registry answers -1, String's code is
 * used instead.
 */
package com.wm.broker.coder;

import com.wm.util.IntegerList;
import java.lang.reflect.Array;

class ArrayTypeParser
{
    static final ArrayType parse(Object[] array, BrokerEncodingRegistry encodingRegistry)
    {
        IntegerList iList = new IntegerList();
        Class cls = array.getClass();
        Object a = array;
        // Each pass follows element 0, so a String[2][3] yields dims {2, 3}. An empty level whose
        // components are arrays makes Array.get throw.
        do {
            iList.addInteger(Array.getLength(a));
            cls = cls.getComponentType();
            if (cls.isArray()) {
                a = Array.get(a, 0);
            }
        } while (cls.isArray());

        int[] dims = new int[iList.size()];
        iList.copyInto(dims);

        int type = encodingRegistry.getBrokerType(cls);
        if (type == -1) {
            // assume string
            type = encodingRegistry.getBrokerType(String.class);
        }
        return new ArrayType(type, dims);
    }

    static final ArrayType parse(Object[] array, int type)
    {
        return null;
    }
}
