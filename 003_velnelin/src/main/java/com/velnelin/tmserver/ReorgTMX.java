/*
 * Merges duplicate translation units in a TMX document. Units are compared one language at a time
 * by their tuv for that language. When two tuvs are equal, the later unit's notes, props and tuvs
 * in other languages are copied into the earlier unit, and the later unit is dropped. The file
 * entry point loads the document, optionally with a catalog, runs the merge, then writes the
 * result back over the same file. Progress goes to an optional dialog.
 */
package com.velnelin.tmserver;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLNode;
import com.velnelin.xml.XMLOutputter;

import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ReorgTMX {

    private static Document getDocument(String filename, String catalog) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // An empty catalog string means no entity resolver is set.
        if (!catalog.equals("")) {
            builder.setEntityResolver(new Catalogue(catalog));
        }
        Document doc = (Document) builder.build(filename);
        return doc;
    }

    private static void saveDoc(Document doc, String filename) throws Exception {
        XMLOutputter outputter = new XMLOutputter();
        // Keeps whitespace as is and overwrites the input file.
        outputter.preserveSpace(true);
        FileOutputStream output = new FileOutputStream(filename);
        outputter.output(doc, output);
        output.close();
    }

    public static void reorganizeTMX(String filename, String catalog, ProgressDialog dialog) throws Exception {
        Document doc = getDocument(filename, catalog);
        reorganizeTMX(doc, dialog);
        saveDoc(doc, filename);
    }
    
    private static String getTuvLang(Element tuv) {
    	// Uses xml:lang, and falls back to lang when xml:lang reads as empty.
    	String result = tuv.getAttributeValue("xml:lang");
    	if(result.equals("")) {
    		result = tuv.getAttributeValue("lang");
    	}
    	return result;
    }

    /**
     * Copies each note and prop of tu2 into a fresh element appended to tu1.
     */
    private static void mergeTus(String currengLang, Element tu1, Element tu2) {
        List<Element> tuNotes = tu2.getChildren("note");
        Iterator<Element> it = tuNotes.iterator();
        while (it.hasNext()) {
            Element note = it.next();
            Element clonedNote = new Element("note");
            clonedNote.clone(note);
            tu1.addContent(clonedNote);
        }
        List<Element> tuProps = tu2.getChildren("prop");
        it = tuProps.iterator();
        while (it.hasNext()) {
            Element prop = it.next();
            Element clonedProp = new Element("prop");
            clonedProp.clone(prop);
            tu1.addContent(clonedProp);
        }
        List<Element> tuvs = tu2.getChildren("tuv");
        it = tuvs.iterator();
        while (it.hasNext()) {
            Element tuv = it.next();
            // Skips tu2's tuv in the language being compared, because tu1 already holds an equal
            // one. Tuvs in other languages are appended even if tu1 already has a tuv in that
            // language.
            if (!getTuvLang(tuv).equals(currengLang)) {
                Element clonedTuv = new Element("tuv");
                clonedTuv.clone(tuv);
                tu1.addContent(clonedTuv);
            }
        }
    }

    /**
     * Returns an empty vector when the root has no body.
     */
    private static Vector<Element> getTuList(Document doc) {
        Vector<Element> translationUnits = new Vector<Element>();
        Element root = doc.getRootElement();
        Element body = root.getChild("body");
        if (body != null) {
            List<Element> tuList = body.getChildren("tu");
            Iterator<Element> tuIt = tuList.iterator();
            while (tuIt.hasNext()) {
                Element tu = tuIt.next();
                translationUnits.add(tu);
            }
            return translationUnits;
        }
        return translationUnits;
    }

    /**
     * Collects distinct languages in first-seen order, using a linear search through the list
     * found so far.
     */
    private static String[] getAllLangs(Vector<Element> tuList) {
        Vector<String> languages = new Vector<String>();
        for (int i = 0; i < tuList.size(); i++) {
            Element tu = tuList.get(i);
            List<Element> tuvs = tu.getChildren("tuv");
            Iterator<Element> it = tuvs.iterator();
            while (it.hasNext()) {
                Element tuv = it.next();
                String language = getTuvLang(tuv);
                boolean exist = false;
                for (int j = 0; j < languages.size(); j++) {
                    if (languages.get(j).equals(language)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    languages.add(language);
                }
            }
        }
        String[] result = new String[languages.size()];
        for (int i = 0; i < languages.size(); i++) {
            result[i] = (String) languages.get(i);
        }
        return result;
    }

    /**
     * Returns the first tuv in the given language, or null if there is none.
     */
    private static Element getSeg(Element tu, String lang) {
        Element result = null;
        List<Element> tuvs = tu.getChildren("tuv");
        Iterator<Element> it = tuvs.iterator();
        while (it.hasNext()) {
            Element tuv = it.next();
            if (getTuvLang(tuv).equals(lang)) {
                result = tuv;
                break;
            }
        }
        return result;
    }

	@SuppressWarnings("unlikely-arg-type")
	public static void reorganizeTMX(Document doc, ProgressDialog dialog) {
		if (dialog != null) {
			dialog.updateProgressMessage(Messages.getString("ReorgTMX.5"));
		}
		Vector<Element> translationUnits = getTuList(doc);
		// Holds the units that survive. It starts with all of them, and a unit is removed once it
		// has been merged into another.
		Vector<XMLNode> newList = new Vector<XMLNode>();
		newList.addAll(translationUnits);
		if (dialog != null) {
			dialog.updateProgressMessage(Messages.getString("ReorgTMX.6"));
		}
		String[] languages = getAllLangs(translationUnits);
		int size = translationUnits.size();
		MessageFormat mf = new MessageFormat(Messages.getString("ReorgTMX.7"));
		for (int n = 0; n < languages.length; n++) {
			if (dialog != null) {
				// Progress moves in even steps per language. For example, with 3 languages it
				// reports 0, 33 and 66.
				dialog.updateProgress(n * 100 / languages.length);
				Object[] args = { languages[n] };
				dialog.updateProgressMessage(mf.format(args));
			}
			String currentLang = languages[n];
			for (int i = 0; i < size; i++) {
				Element trans1 = translationUnits.get(i);
				// Units already merged away are skipped, both as targets and as sources.
				if (newList.contains(trans1)) {
					Element seg1 = getSeg(trans1, currentLang);
					if (seg1 != null) {
						for (int j = i + 1; j < size; j++) {
							Element trans2 = translationUnits.get(j);
							if (newList.contains(trans2)) {
								Element seg2 = getSeg(trans2, currentLang);
								// Merges when `Element.equals` holds for the two tuvs. Units
								// merged under an earlier language carry the copied tuvs into the
								// later language passes.
								if (seg1.equals(seg2)) {
									mergeTus(currentLang, trans1, trans2);
									// Removes by identity, so only this exact unit leaves the
									// surviving list.
									newList.removeIf(tu -> tu == trans2);
								}
							}
						}
					}
				}
			}
		}
		Element tmx = doc.getRootElement();
		Element body = tmx.getChild("body");
		// a TMX without body has no units to merge
		if (body != null) {
			// The body is replaced by the surviving units, so any non-tu content of the body is
			// dropped.
			body.setContent(newList);
		}
	}

	public static void main(String[] args) {
        try {
            // Uses "result.tmx" when no argument is given, with no catalog and no dialog.
            reorganizeTMX(args.length > 0 ? args[0] : "result.tmx", "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
