package com.velnelin.tmxextract;

/**
 * A word group taken from the pattern array, whose occurrences fill positions patFrom to patTo,
 * with its occurrence counts.
 */
public class Term {

    /**
     * word group.
     */
    public String wordGroup;

    /**
     * word group length.
     */
    public int wordGroupLen;

    /**
     * first term's index in patterns array.
     */
    public int patFrom;

    /**
     * last term's index in patterns array.
     */
    public int patTo;

    /**
     * word frequency.
     */
    public int wFreq;

    /**
     * sentence frequency.
     */
    public int sFreq;

    public Term(PatArr patArr, int wordGroupLen, int patFrom) {

        /*
         * Retrieves relevant term's attributes from Arrays
         */
        this.wordGroupLen = wordGroupLen;
        this.patFrom = patFrom;
        this.patTo = patArr.getLastIndWordGroup(wordGroupLen, patFrom);
        // Every occurrence counts. Example: patFrom 4 and patTo 7 give 4.
        wFreq = patTo - patFrom + 1;
        wordGroup = patArr.getWordGroup(wordGroupLen, patFrom);

        /*
         * Calculates sentence frequency by counting the positions whose sentence ID
         * differs from the one that goes before it
         */
        sFreq = 0;

        for (int i = patFrom; i <= patTo; i++) {
            // Assumes repeats within one sentence are adjacent in the range. Example: sentence IDs
            // 2, 2, 5, 5, 5, 9 give sFreq 3.
            if ((i == patFrom) || (patArr.getSentID(wordGroupLen, i) != patArr.getSentID(wordGroupLen, i - 1))) {
                sFreq++;
            }
        }
    }

}
