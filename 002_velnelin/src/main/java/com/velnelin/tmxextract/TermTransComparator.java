/*
 * Orders TermTrans pairs by one field, picked by a sort key, either on the pair itself or on its
 * source or target Term, and reverses the order for a descending sort. Two comparators are equal
 * when they have the same key and direction.
 */
package com.velnelin.tmxextract;

import java.util.Comparator;

public class TermTransComparator implements Comparator<TermTrans> {
    /**
     * Expected to be one of the SORT constants below; any other value makes compare return 0 for
     * every pair, so a stable sort such as Collections.sort keeps the input order.
     */
    protected int sortKey;
    protected boolean sortAscending;
    /**
     * Plain static ints from 0 to 9, matched by == in compare.
     */
    public static int SORTID = 0;
    public static int SORTSCORE = 1;
    public static int SORTSENTLINKED = 2;
    public static int SORTSFREQ1 = 3;
    public static int SORTSFREQ2 = 4;
    public static int SORTWORDGROUP1 = 5;
    public static int SORTWORDGROUP2 = 6;
    public static int SORTWORDGROUPLEN1 = 7;
    public static int SORTWORDGROUPLEN2 = 8;
    public static int SORTVALIDATED = 9;

    public TermTransComparator(int sortKey, boolean sortAscending) {
        this.sortKey = sortKey;
        this.sortAscending = sortAscending;
    }

    @Override
    public int compare(TermTrans tX, TermTrans tY) {
        // Checks the keys in order and calls the single helper that matches; each helper returns a
        // negative, zero or positive value.
        int result = sortKey == SORTID ? compareID(tX, tY)
                : sortKey == SORTSCORE ? compareScore(tX, tY)
                        : sortKey == SORTSENTLINKED ? compareSentLinked(tX, tY)
                                : sortKey == SORTSFREQ1 ? compareSFreq1(tX, tY)
                                        : sortKey == SORTSFREQ2 ? compareSFreq2(tX, tY)
                                                : sortKey == SORTWORDGROUP1 ? compareWordGroup1(tX, tY)
                                                        : sortKey == SORTWORDGROUP2 ? compareWordGroup2(tX, tY)
                                                                : sortKey == SORTWORDGROUPLEN1 ? compareWordGroupLen1(tX, tY)
                                                                        : sortKey == SORTWORDGROUPLEN2 ? compareWordGroupLen2(tX, tY)
                                                                                : sortKey == SORTVALIDATED ? compareValidated(tX, tY) : 0;
        // Negating flips the order; for scores 0.4 and 0.9 compareScore gives -1, which becomes 1,
        // so the 0.9 pair sorts first.
        if (!sortAscending) {
            result = -result;
        }
        return result;
    }

    public int compareID(TermTrans tX, TermTrans tY) {
        int IDX = tX.ID;
        int IDY = tY.ID;
        return (IDX < IDY) ? -1 : ((IDX > IDY) ? 1 : 0);
    }

    public int compareScore(TermTrans tX, TermTrans tY) {
        double scoreX = tX.score;
        double scoreY = tY.score;
        // If either score is NaN both tests are false and the pair counts as equal.
        return (scoreX < scoreY) ? -1 : ((scoreX > scoreY) ? 1 : 0);
    }

    public int compareSentLinked(TermTrans tX, TermTrans tY) {
        // The int counts are widened to double, which holds every int value exactly, so the order
        // matches an int comparison.
        double sentLinkedX = tX.sentLinked;
        double sentLinkedY = tY.sentLinked;
        return (sentLinkedX < sentLinkedY) ? -1 : ((sentLinkedX > sentLinkedY) ? 1 : 0);
    }

    public int compareSFreq1(TermTrans tX, TermTrans tY) {
        int sFreq1X = tX.term1.sFreq;
        int sFreq1Y = tY.term1.sFreq;
        return (sFreq1X < sFreq1Y) ? -1 : ((sFreq1X > sFreq1Y) ? 1 : 0);
    }

    public int compareSFreq2(TermTrans tX, TermTrans tY) {
        int sFreq2X = tX.term2.sFreq;
        int sFreq2Y = tY.term2.sFreq;
        return (sFreq2X < sFreq2Y) ? -1 : ((sFreq2X > sFreq2Y) ? 1 : 0);
    }

    public int compareWordGroup1(TermTrans tX, TermTrans tY) {
        // String.compareTo compares UTF-16 char values and is case-sensitive, so "Zeta" sorts
        // before "alpha"; a null word group throws NullPointerException.
        return (tX.term1.wordGroup.compareTo(tY.term1.wordGroup));
    }

    public int compareWordGroup2(TermTrans tX, TermTrans tY) {
        return (tX.term2.wordGroup.compareTo(tY.term2.wordGroup));
    }

    public int compareWordGroupLen1(TermTrans tX, TermTrans tY) {
        int wordGroupLen1X = tX.term1.wordGroupLen;
        int wordGroupLen1Y = tY.term1.wordGroupLen;
        return (wordGroupLen1X < wordGroupLen1Y) ? -1 : ((wordGroupLen1X > wordGroupLen1Y) ? 1 : 0);
    }

    public int compareWordGroupLen2(TermTrans tX, TermTrans tY) {
        int wordGroupLen2X = tX.term2.wordGroupLen;
        int wordGroupLen2Y = tY.term2.wordGroupLen;
        return (wordGroupLen2X < wordGroupLen2Y) ? -1 : ((wordGroupLen2X > wordGroupLen2Y) ? 1 : 0);
    }

    public int compareValidated(TermTrans tX, TermTrans tY) {
        // In ascending order unvalidated pairs (false) come before validated ones.
        return (tX.validated == tY.validated) ? 0 : ((tX.validated) ? 1 : -1);
    }

    /**
     * Only the sort key and direction are compared, so two separately built comparators with the
     * same settings are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TermTransComparator) {
            TermTransComparator compObj = (TermTransComparator) obj;
            return ((compObj.sortKey == sortKey) && (compObj.sortAscending == sortAscending));
        }
        return false;
    }
}
