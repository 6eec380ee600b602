package com.velnelin.tmxextract;

/**
 * A candidate pair of source and target terms, with the number of linking sentences and a score.
 */
public class TermTrans {

    /**
     * ID number of the current element.
     */
    public int ID;

    /**
     * Term in source language.
     */
    public Term term1;

    /**
     * Term in target language.
     */
    public Term term2;

    /**
     * Number of sentences linking term1 to term2.
     */
    public int sentLinked;

    /**
     * Score of term pair linkage.
     */
    public double score;

    /**
     * Whether or not the pair of terms was validated.
     */
    public boolean validated;

    /**
     * The terms are stored by reference, and validated always starts false.
     */
    public TermTrans(int ID, Term term1, Term term2, int sentLinked, double score) {
        this.ID = ID;
        this.term1 = term1;
        this.term2 = term2;
        this.sentLinked = sentLinked;
        this.score = score;
        validated = false;
    };

}
