/*
 * Writes a list of XLIFF trans-unit elements as a TRADOStag document encoded in UTF-16LE with a
 * byte order mark. saveTTX writes the header, calls saveSegment for each unit in order, then
 * writes the closing tags. The output stream and the segment counter are static and shared by
 * every call, so two exports must not run at the same time. Each Tu is preceded by an external ut
 * whose text is the zero-based segment index, which TTXImporter reads back as its key.
 */
package com.velnelin.util;

import com.velnelin.xml.Element;
import com.velnelin.xml.XMLNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TTXExporter {

    private static FileOutputStream out;
    private static int id;
    public static void saveTTX(String ttxFile, String original, Vector<Element> segments, String srcLang, String tgtLang)
            throws UnsupportedEncodingException, IOException {
        // The counter restarts at 0 for each file, so every ut number equals the position of its
        // unit in segments.
        id=0;
        out = new FileOutputStream(ttxFile);
        // UTF-16LE byte order mark
        byte[] feff = new byte[] { (byte) 0xFF, (byte) 0xFE };
        // The mark is written as raw bytes before any text because writeStr emits UTF-16LE with no
        // mark of its own.
        out.write(feff);

        writeStr("<?xml version='1.0'?>\n");
        // Language codes are upper-cased, and the original path goes through TextUtil.cleanString
        // before it is placed in an attribute.
        writeStr("<TRADOStag Version=\"2.0\"><FrontMatter><ToolSettings CreationDate=\""+CommonFunctions.retTMXDate()
                + "\" CreationTool=\"Swordfish III"
                + "\" CreationToolVersion=\"3.0-13"
                + "\"/>"
                + "<UserSettings DataType=\"XML\" O-Encoding=\"UTF-8\" SettingsName=\"XLIFF Settings\""
                + " SourceDocumentPath=\""+TextUtil.cleanString(original)+"\""
                + " PlugInInfo=\"\" SourceLanguage=\""+srcLang.toUpperCase()+"\""
                + " TargetLanguage=\""+tgtLang.toUpperCase()+"\" />"
                + "</FrontMatter><Body><Raw>");
        Iterator<Element> it = segments.iterator();
        while(it.hasNext()){
            saveSegment(it.next(),srcLang,tgtLang);
        }

        writeStr("</Raw></Body></TRADOStag>");
        out.close();
    }

    private static void saveSegment(Element unit, String srcLang, String tgtLang) throws UnsupportedEncodingException, IOException{
        // Approved units start at "100" and others at "0". This value becomes MatchPercent.
        String similarity = unit.getAttributeValue("approved","no").equals("yes")?"100":"0";
        String target = getText(unit.getChild("target"));
        // For an empty target, the alt-trans with the highest match-quality strictly above the
        // current value wins. With qualities 75 and 90 on an unapproved unit, the result is 90
        // plus that match's target, and a later 90 does not replace it. A non-numeric quality
        // throws and that match is skipped.
        if(target.equals("")){
            List<Element> matches = unit.getChildren("alt-trans");
            Iterator<Element> it = matches.iterator();
            while(it.hasNext()){
                Element match = it.next();
                try{
                    int level = Integer.valueOf(match.getAttributeValue("match-quality","0")).intValue();
                    if(level>Integer.valueOf(similarity).intValue()){
                        similarity = level+"";
                        target = getText(match.getChild("target"));
                    }
                }catch(Exception ex){
                    // Do nothing
                }
            }
            // If no usable match exists, the source is copied as the target and MatchPercent keeps
            // the best level found, such as 0.
            if(target.equals("")){
                target = getText(unit.getChild("source"));
            }
        }
        
        writeStr("<ut Style=\"external\" DisplayText=\""+id+"\">"+id+"</ut>"+
                 "<Tu MatchPercent=\""+similarity+"\">"+
                 "<Tuv Lang=\""+srcLang.toUpperCase()+"\">"+getText(unit.getChild("source"))+"</Tuv>");
        writeStr("<Tuv Lang=\""+tgtLang.toUpperCase()+"\">"+target+"</Tuv></Tu>\n");
        id++;
    }
    
    /**
     * Concatenates the child's text nodes and turns each inline element into a ut whose display
     * text is its id between guillemets and whose body is its cleaned text. A null child yields an
     * empty string.
     */
    private static String getText(Element child) {
        if(child==null) return "";
        String result = "";
        List<XMLNode> nodes = child.getContent();
        Iterator<XMLNode> it = nodes.iterator();
        while(it.hasNext()){
            XMLNode n = it.next();
            // text node
            if(n.getNodeType()==6){
                result=result+n.toString();
            }
            // element node
            if(n.getNodeType()==1){
                Element e =(Element)n;
                result=result+"<ut DisplayText=\"\u00ab"+e.getAttributeValue("id")+"\u00bb\">"+TextUtil.cleanString(e.getText())+"</ut>";
            }
        }
        return result;
    }
    
    /**
     * Every string is encoded as UTF-16LE to match the mark written at the start.
     */
    private static void writeStr(String string) throws UnsupportedEncodingException, IOException{
        out.write(string.getBytes("UTF-16LE"));
    }
}
