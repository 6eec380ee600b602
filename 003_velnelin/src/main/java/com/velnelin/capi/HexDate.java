package com.velnelin.capi;

/**
 * The expiry date held in the last two groups of a licence key, "YYY-MDD": the year in three hex
 * digits, then the month (1 to C) in one and the day in one or two.
 */
public class HexDate {

    private int year;
    private int month;
    private int day;

    /**
     * text must hold a dash followed by at least two hex digits. A missing dash throws
     * ArrayIndexOutOfBoundsException, and a non-hex digit throws NumberFormatException. No range
     * is checked.
     */
    public HexDate(String text) {
        String[] parts = text.split("-"); //$NON-NLS-1$
        year = Integer.parseInt(parts[0], 16);
        month = Integer.parseInt(parts[1].substring(0, 1), 16);
        day = Integer.parseInt(parts[1].substring(1), 16);
    }

    public int getYear() {
        return year;
    }

    /**
     * @return the month, 1 for January
     */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
