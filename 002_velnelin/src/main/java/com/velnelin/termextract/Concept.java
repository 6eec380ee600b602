/*
 * Plain holder pairing a term's text with its occurrence count; getFrequencyAsString gives the
 * decimal text, so 12 becomes "12", for showing the count in a table cell.
 */
package com.velnelin.termextract;

public class Concept {
    
    private String concept;
    private int frequency;
    
    public Concept(String concept, int frequency) {
        this.concept = concept;
        this.frequency = frequency;
    }

    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    public int getFrequency() {
        return frequency;
    }
    
    public String getFrequencyAsString() {
        return Integer.toString(frequency);
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

}
