package org.dravevo.zms.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between int arrays and lists of Integer.
 */
public class IntUtil
{
    public static int[] toArray(List<Integer> list)
    {
        // A null element makes unboxing throw a NullPointerException; an empty list gives an empty
        // array.
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The list is a new, modifiable one, so callers may add and remove items.
     */
    public static List<Integer> toList(int[] array)
    {
        List<Integer> list = new ArrayList<>(array.length);
        for (int value : array)
        {
            list.add(value);
        }
        return list;
    }
}
