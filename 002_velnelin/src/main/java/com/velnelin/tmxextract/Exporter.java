/*
 * Writes term pairs as a GlossML XML glossary encoded in UTF-8. The output is a fixed header
 * carrying the source language, then one glossentry per pair with a source langentry and a target
 * langentry, then the closing tag. Term text goes through escape, but language codes are inserted
 * exactly as given.
 */
package com.velnelin.tmxextract;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Class which writes source and target term pairs to a GlossML glossary file.
 */

public class Exporter {

private Exporter() {
	// Private constructor
}
   
    /**
     * Returns 0 once the whole file has been written and closed, and -1 if opening or writing
     * throws an IOException; the exception itself is discarded.
     */
    public static int fileWrite(String exportFile,String srcLang,
                                String tgtLang,Vector<TermTrans> terms) {

        try {
            FileOutputStream fos = new FileOutputStream(exportFile);
            // The "UTF8" charset name makes the writer produce the same encoding that the XML
            // declaration on the next line announces.
            Writer out = new OutputStreamWriter(fos,"UTF8");
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> \n");
            out.write("<glossary version=\"1.0\" srclang=\"" + srcLang + "\"\n");
            out.write("\t    xmlns=\"http://www.velnelin.com/gml\"\n");
            out.write("\t    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
            out.write("\t    xsi:schemaLocation=\"http://www.velnelin.com/gml GlossML.xsd\">\n");
            // Entries come out in vector order. An empty vector still gives a valid glossary
            // element with no entries.
            for (int i = 0; i < terms.size(); i++) {
                TermTrans row = (TermTrans) terms.get(i);
                out.write("  <glossentry>\n");
                out.write("    <langentry xml:lang=\"" + srcLang + "\">\n");
                // A null word group comes back from escape as null, and string concatenation then
                // writes the text "null".
                out.write("      <term>" + escape(row.term1.wordGroup) + "</term>\n");
                out.write("    </langentry>\n");
                out.write("    <langentry xml:lang=\"" + tgtLang + "\">\n");
                out.write("      <term>" + escape(row.term2.wordGroup) + "</term>\n");
                out.write("    </langentry>\n");
                out.write("  </glossentry>\n");
            }
            out.write("</glossary>\n");
            out.close();
            return 0;                            
        }    // fileWrite() catch
        catch (IOException ioe) {}
    return -1;
    }  // end fileWrite()

    // Escapes XML markup characters in element text
    private static String escape(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so that the ampersands in the &lt; and &gt; just added
        // are not escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
