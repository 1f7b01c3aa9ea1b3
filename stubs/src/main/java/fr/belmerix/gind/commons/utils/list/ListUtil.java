// Stand-in for the maker's commons-utils ListUtil (the maker's module, which can't be had).
package fr.belmerix.gind.commons.utils.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class ListUtil {

    private ListUtil() {
    }

    /** The symmetric difference: the elements of a not in b, then those of b not in a. */
    public static List<String> getRejectedIntersection(List<String> a, List<String> b) {
        List<String> result = new ArrayList<>();
        for (String s : a) {
            if (!b.contains(s)) {
                result.add(s);
            }
        }
        for (String s : b) {
            if (!a.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    /** The distinct elements, in their first order. */
    public static List<String> deleteDuplicate(List<String> list) {
        return new ArrayList<>(new LinkedHashSet<>(list));
    }
}
