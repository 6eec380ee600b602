/*
 * Contract for splitting one input string into an array of string pieces.
 */
package com.velnelin.segmenter;

public interface SegmenterInterface
{
    public String[] segment(String p0);
}
