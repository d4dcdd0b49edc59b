// Stand-in for Celements: list helpers.
package com.celements.common.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtils
{
    /**
     * @return the elements of list1 that list2 does not hold, in list1's order
     */
    public static <T> List<T> subtract(List<T> list1, List<T> list2)
    {
        List<T> result = new ArrayList<T>(list1);
        result.removeAll(list2);
        return result;
    }
}
