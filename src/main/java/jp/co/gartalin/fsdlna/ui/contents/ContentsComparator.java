/*
 * Orders folders and content for the list: anything that is not a DlnaContentInfo sorts ahead of
 * content whatever the direction, and within a group the registered sort keys decide. Keys live in
 * a LinkedHashMap whose insertion order is their priority, with the last entry highest; compare
 * asks them from the tail backward and stops at the first non-zero answer. updatePriority takes a
 * key index, even for ascending and the next odd number for descending, moves that key to the tail
 * and sets its direction, and getActiveSortKeyIndex reports the tail's index the same way. Only
 * the display name key is registered, with index 2.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.util.Pair;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.utils.CollectionUtils;
import jp.co.gartalin.fsdlna.utils.Utils;

class ContentsComparator implements Comparator<DlnaInfo> {

    /**
     * Key 2 sorts by name ascending and key 3 by name descending.
     */
    static final int CONTENTS_NAME = 2;

    private LinkedHashMap<Integer, Pair<ComparatorKind, Boolean>> comparatorIndex2Kind
            = new LinkedHashMap<Integer, Pair<ComparatorKind, Boolean>>();

    private LinkedHashMap<ComparatorKind, DlnaObjectComparator<?>> kind2comparator
            = new LinkedHashMap<ComparatorKind, DlnaObjectComparator<?>>();

    private enum ComparatorKind {
        DATE,
        CONTENTS_NAME,
        NEW_ARRIVAL
    }

    ContentsComparator() {
        addComparator(ComparatorKind.CONTENTS_NAME, new ContentsNameComparator(true, CONTENTS_NAME));
    }

    @Override
    public String toString() {
        return kind2comparator.toString();
    }

    private void addComparator(ComparatorKind kind, DlnaObjectComparator<?> comparator) {
        // 偶数 <= isAsc == true
        comparatorIndex2Kind.put(comparator.index, Pair.create(kind, true));
        // 奇数 <= isAsc == false
        comparatorIndex2Kind.put(comparator.index + 1, Pair.create(kind, false));
        kind2comparator.put(kind, comparator);
    }

    /**
     * The index must be one registered by addComparator. Example: updatePriority(3) finds
     * (CONTENTS_NAME, false), moves the name comparator to the tail with isAsc false, and
     * getActiveSortKeyIndex then returns 2 + 1 = 3.
     */
    void updatePriority(int index) {
        Pair<ComparatorKind, Boolean> pair = comparatorIndex2Kind.get(index);

        ComparatorKind comparatorKind = pair.first;
        // Removing and re-adding is what moves the key to the tail; a put on an existing key would
        // keep its old place in a LinkedHashMap.
        DlnaObjectComparator<?> comparator = kind2comparator.remove(comparatorKind);
        comparator.isAsc = pair.second;
        kind2comparator.put(comparatorKind, comparator);
    }

    int getActiveSortKeyIndex() {
        DlnaObjectComparator<?> tail = CollectionUtils.tailOf(kind2comparator.values());
        return tail.getIndex();
    }

    @Override
    public int compare(DlnaInfo lhs, DlnaInfo rhs) {
        // Copied to an array so the keys can be walked from the tail, the highest-priority key,
        // toward the head.
        Object[] comparators = kind2comparator.values().toArray();
        for (int i = comparators.length - 1; i >= 0; --i) {
            @SuppressWarnings("unchecked")
            DlnaObjectComparator<DlnaInfo> comparator = (DlnaObjectComparator<DlnaInfo>) comparators[i];
            int diff = comparator.compare(lhs, rhs);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static abstract class DlnaObjectComparator<T extends DlnaInfo> implements Comparator<DlnaInfo> {

        boolean isAsc;
        int index; // 偶数 <= isAsc == true, 奇数 <= isAsc == false

        DlnaObjectComparator(boolean isAsc, int index) {
            this.isAsc = isAsc;
            this.index = index;
        }

        int getIndex() {
            return index + Utils.btoi(!isAsc);
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s [%d, %s]",
                    this.getClass().getSimpleName(),
                    index,
                    isAsc ? "asc" : "desc");
        }

        @Override
        public int compare(DlnaInfo lhs, DlnaInfo rhs) {
            int lhsType = toObjectTypeValue(lhs);
            int rhsType = toObjectTypeValue(rhs);
            // The type difference is returned before the direction is applied, so descending order
            // never moves content ahead of folders.
            if (lhsType != rhsType) {
                return lhsType - rhsType;
            }

            int result = 0;
            if (canCompare(lhs, rhs)) {
                result = compareSpecialization((T) lhs, (T) rhs);
            } else {
                return result;
            }

            if (!isAsc) {
                result = -result;
            }
            return result;
        }

        private static int toObjectTypeValue(DlnaInfo object) {
            return Utils.btoi(object instanceof DlnaContentInfo);
        }

        /**
         * 比較が可能な場合は true を返します。
         *
         * @param lhs DlnaObjectInfo
         * @param rhs DlnaObjectInfo
         * @return ソート時に比較が出来る場合は true
         */
        abstract boolean canCompare(DlnaInfo lhs, DlnaInfo rhs);

        /**
         * 同じタイプのオブジェクト同士の大小判定をします。
         *
         * @param lhs Object to be sorted.
         * @param rhs Another Object to compare to.
         * @return a negative integer, zero, or a positive integer as the lhs is
         *         less than, equal to, or greater than the rhs.
         */
        abstract int compareSpecialization(T lhs, T rhs);
    }

    /**
     * canCompare is always true, so only equal display names fall through to lower-priority keys.
     */
    private class ContentsNameComparator extends DlnaObjectComparator<DlnaInfo> {
        ContentsNameComparator(boolean isAsc, int index) {
            super(isAsc, index);
        }

        @Override
        boolean canCompare(DlnaInfo lhs, DlnaInfo rhs) {
            return true;
        }

        @Override
        public int compareSpecialization(DlnaInfo lhs, DlnaInfo rhs) {
            return Utils.compare(lhs.getDisplayName(), rhs.getDisplayName());
        }
    }
}
