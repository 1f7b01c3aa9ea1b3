// Stand-in for the maker's commons-utils PermutationHelper (the maker's module, which can't be had).
package fr.belmerix.gind.commons.utils.maths;

import java.util.ArrayList;
import java.util.List;

public final class PermutationHelper {

    private PermutationHelper() {
    }

    /**
     * At most max permutations of the list, the identity first, then in the lexicographic order of
     * the positions; each one is built from the previous, so n! is never enumerated.
     */
    public static <T> List<List<T>> getPermutations(List<T> list, int max) {
        List<List<T>> result = new ArrayList<>();
        int n = list.size();
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        while (result.size() < max) {
            List<T> permutation = new ArrayList<>(n);
            for (int i : idx) {
                permutation.add(list.get(i));
            }
            result.add(permutation);
            if (!nextPermutation(idx)) {
                break;
            }
        }
        return result;
    }

    private static boolean nextPermutation(int[] a) {
        int i = a.length - 2;
        while (i >= 0 && a[i] >= a[i + 1]) {
            i--;
        }
        if (i < 0) {
            return false;
        }
        int j = a.length - 1;
        while (a[j] <= a[i]) {
            j--;
        }
        swap(a, i, j);
        for (int l = i + 1, r = a.length - 1; l < r; l++, r--) {
            swap(a, l, r);
        }
        return true;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }
}
