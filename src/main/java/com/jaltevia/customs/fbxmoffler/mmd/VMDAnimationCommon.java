package com.jaltevia.customs.fbxmoffler.mmd;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Key search shared by the VMD evaluators.
 */
final class VMDAnimationCommon {
    private VMDAnimationCommon() {
    }

    /**
     * Returns the index of the first key whose time is greater than t, or -1 when there is none.
     * Keys must be sorted by time. startKeyIndex is a hint from the previous call: when its key is
     * not after t the search starts there, otherwise at 0. For key times [0, 10, 20], t = 10 gives
     * 2, t = -1 gives 0 and t = 20 gives -1.
     */
    static <K> int findBoundKeyIndex(List<K> keys, int t, int startKeyIndex, ToIntFunction<K> timeOf) {
        int lo = startKeyIndex >= 0 && startKeyIndex < keys.size() && timeOf.applyAsInt(keys.get(startKeyIndex)) <= t
                ? startKeyIndex
                : 0;
        int hi = keys.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (timeOf.applyAsInt(keys.get(mid)) > t) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        return lo == keys.size() ? -1 : lo;
    }
}
