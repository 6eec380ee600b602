/*
 * Parses a TTX file and maps each segment id to the second Tuv of the Tu that follows it. The
 * children of Raw must alternate ut then Tu, and each Tu must have exactly two Tuv elements. The
 * first violation stops parsing, clears valid and stores a localized reason, while pairs read
 * before it stay in translations. Callers should check isValid before using getTranslations.
 */
package com.velnelin.util;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class TTXImporter {

    private boolean valid;
    private String reason;
    private Hashtable<String, Element> translations;

    public TTXImporter(String ttx) throws SAXException, IOException{
        valid = true;
        reason = "";
        SAXBuilder builder = new SAXBuilder();
        Document doc = builder.build(ttx);
        Element root = doc.getRootElement();
        List<Element> children = root.getChild("Body").getChild("Raw").getChildren();
        Iterator<Element> it = children.iterator();
        translations = new Hashtable<String, Element>();
        while(it.hasNext()){
            Element ut = it.next();
            if(!ut.getName().equals("ut")){
                valid = false;
                reason = Messages.getString("TTXImporter.1");
                break;
            }
            // The key is the ut text, which for files written by TTXExporter is the segment index,
            // such as "0". A repeated id overwrites the earlier entry.
            String id = ut.getText();
            if(!it.hasNext()){
                valid = false;
                reason = Messages.getString("TTXImporter.4");
                break;
            }
            Element Tu = it.next();
            if(!Tu.getName().equals("Tu")){
                reason = Messages.getString("TTXImporter.2");
                valid = false;
                break;
            }
            List<Element> Tuvs = Tu.getChildren("Tuv");
            if(Tuvs.size()!=2){
                valid = false;
                reason = Messages.getString("TTXImporter.3");
                break;
            }
            // Index 1 is taken as the target on the basis that the source Tuv comes first.
            translations.put(id, Tuvs.get(1));
        }        
    }

    public boolean isValid(){
        return valid;
    }

    public Hashtable<String, Element> getTranslations() {
        return translations;
    }
    
    public String getReason(){
        return reason;
    }
}
