package com.velnelin.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;

/**
 * Builds tooltips for tag markers in a StyledText from a table of tag texts keyed by number.
 */
public class ExtendedTagInfo {

    /** ****************************************************************************
     * Resolves the internal entities of an element in the hashtable before
     * displaying it.
     *
     * @param   tag    The given extended tag
     * @return  String The resolved extended tag
     *
     */
    private static String resolveTag(String tag) {
        // Only &lt; and &gt; are decoded. Any other entity stays as written.
        String result = tag.replaceAll("&lt;", "<");
        result = result.replaceAll("&gt;", ">");

        return result;
    }


    /** ****************************************************************************
     * Search for the corresponding extended tag to the selected place of mouse and
     * returns it in form of a tooltip.
     *
     * @param   styledText  Text widget
     * @param   p      Location of the mouse cursor
     * @param   OTAG   Extended opening tag
     * @param   CTAG   Extended closing tag
     * @param   tags   Extended tags
     * @return  String Extended tag in form of a tooltip
     *
     */
    public static String getToolTip(StyledText styledText, Point p, String OTAG,
                                    String CTAG, Hashtable<Integer, String> tags) {

        try {

            if ((tags == null) || (styledText.getText().equals(""))) {

                return ("");

            } else {

                int start = 0;
                int offset = 0;
                // SWT throws IllegalArgumentException when no character lies under the point. The
                // catch below turns that into an empty tooltip.
                offset = styledText.getOffsetAtLocation(p);

                for (Enumeration<Integer> keys = tags.keys(); keys.hasMoreElements();) {

                    Integer currentkey = keys.nextElement();

                    // The marker is OTAG, then the key, then CTAG. For example, "<", 3 and ">"
                    // give "<3>".
                    String currentTag = OTAG + currentkey + CTAG;
                    String value = tags.get(currentkey);

                    do {

                        // After a miss, start is left at -1. indexOf treats that as 0, so each key
                        // searches from the start of the text.
                        start = styledText.getText().indexOf(currentTag, start);

                        if (start == -1) {
                            /*
                             * No more occurrences of [currentTag] in the text.
                             * Continue with the next tag.
                             */
                            break;
                        }

                        // The mouse is on a marker when the offset falls in the range [start,
                        // start + length).
                        if ((offset >= start) && (offset < (start + currentTag.length()))) {
                            return (resolveTag(value));
                        }

                    } while (++start >= 0);
                } // for
                return ("");

            } // if

        } catch (IllegalArgumentException EX) {
            return ("");
        }
    }
}
