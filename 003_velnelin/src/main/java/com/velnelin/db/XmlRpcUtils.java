/*
 * Converts translation units and filter tables to XML strings and back. tu2string writes a tu
 * element with userid and creationdate attributes, then prop, lang, nested tuv and note children.
 * element2tu and element2tuv read that same shape back from an already parsed Element. filters2xml
 * and xml2filters round-trip a table of string sets as a hash element holding entry elements with
 * data children. Text values and prop types pass through TextUtil.cleanString before they are
 * concatenated into the markup.
 */
package com.velnelin.db;

import com.velnelin.util.TextUtil;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class XmlRpcUtils {

	public static String tu2string(TU tu) {

		String string = "<tu userid=\"" + TextUtil.cleanString(tu.getUser())
				+ "\" creationdate=\"" + tu.getCreationDate() + "\">";
		Hashtable props = tu.getProps();
		// Hashtable enumeration order is unspecified, so the order of prop, tuv and note children
		// can differ between two calls on equal data.
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String h = (String) e.nextElement();
			string += "<prop type=\"" + TextUtil.cleanString(h) + "\">"
					+ TextUtil.cleanString((String) props.get(h)) + "</prop>";
		}
		Set langs = tu.getLangs();
		Iterator it = langs.iterator();
		while (it.hasNext()) {
			String lang = (String) it.next();
			string += "<lang>" + TextUtil.cleanString(lang) + "</lang>";
		}
		Hashtable tuvs = tu.getTuvs();
		e = tuvs.keys();
		while (e.hasMoreElements()) {
			// The table keys are used only for lookup; each tuv writes its own tuid and lang
			// attributes, which element2tu later uses to rebuild the table.
			string += tuv2string((Tuv) tuvs.get((String) e.nextElement()));
		}
		Vector notes = tu.getNotes();
		e = notes.elements();
		while (e.hasMoreElements()) {
			string += "<note>" + TextUtil.cleanString((String) e.nextElement())
					+ "</note>";
		}
		return string + "</tu>";
	}

	private static Tuv element2tuv(Element tuv) {
		String tuid = tuv.getAttributeValue("tuid");
		String lang = tuv.getAttributeValue("lang");
		// Expects the seg and pure children that tuv2string always writes.
		String seg = tuv.getChild("seg").getText();
		String pure = tuv.getChild("pure").getText();
		Tuv result = new Tuv(tuid, lang, seg, pure);
		List children = tuv.getChildren("prop");
		Iterator i = children.iterator();
		Hashtable props = new Hashtable();
		while (i.hasNext()) {
			Element e = (Element) i.next();
			props.put(e.getAttributeValue("type"), e.getText());
		}
		result.setProperties(props);
		return result;
	}

	private static String tuv2string(Tuv tuv) {
		String string = "<tuv tuid=\"" + tuv.getTuid() + "\" lang=\""
				+ tuv.getLang() + "\">";
		string += "<seg>" + TextUtil.cleanString(tuv.getSegment()) + "</seg>";
		string += "<pure>" + TextUtil.cleanString(tuv.getPureText())
				+ "</pure>";
		Hashtable props = tuv.getProperties();
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String h = (String) e.nextElement();
			string += "<prop type=\"" + TextUtil.cleanString(h) + "\">"
					+ TextUtil.cleanString((String) props.get(h)) + "</prop>";
		}
		return string + "</tuv>";
	}

	/**
	 * The Iterator is reused across the note, lang, prop and tuv lists. The TuData with user,
	 * date, languages, props and notes is set before any tuv is added.
	 */
	public static TU element2tu(Element root) {
		TU tu = new TU();
		List children = root.getChildren("note");
		Vector<String> notes = new Vector<String>();
		Iterator<Element> it = children.iterator();
		while (it.hasNext()) {
			notes.add(((Element) it.next()).getText());
		}
		HashSet<String> langs = new HashSet<String>();
		children = root.getChildren("lang");
		it = children.iterator();
		while (it.hasNext()) {
			langs.add(((Element) it.next()).getText());
		}
		Hashtable<String, String> props = new Hashtable<String, String>();
		children = root.getChildren("prop");
		it = children.iterator();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			props.put(e.getAttributeValue("type"), e.getText());
		}
		tu.setData(new TuData(root.getAttributeValue("userid"), root
				.getAttributeValue("creationdate"), langs, props, notes));
		children = root.getChildren("tuv");
		it = children.iterator();
		while (it.hasNext()) {
			Element tuv = (Element) it.next();
			// Each tuv is registered under its lang attribute.
			tu.addTuv(tuv.getAttributeValue("lang"), XmlRpcUtils
					.element2tuv(tuv));
		}
		return tu;
	}

	public static String filters2xml(Hashtable<String, Set<String>> table) {
		if (table == null) {
			// A null table gives "<hash/>", which xml2filters reads back as an empty table.
			return "<hash/>";
		}
		String result = "<hash>";
		Enumeration<String> keys = table.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			result += "<entry id=\"" + TextUtil.cleanString(key) + "\">";
			Set<String> values = table.get(key);
			Iterator it = values.iterator();
			while (it.hasNext()) {
				result += "<data>"
						+ TextUtil.cleanString((String) it.next()) + "</data>";
			}
			result += "</entry>";
		}
		result += "</hash>";
		return result;
	}

	/**
	 * Input such as <hash><entry id="a"><data>x</data><data>x</data></entry></hash> yields
	 * {a=[x]}, because repeated data values collapse in the HashSet. A later entry with the same
	 * id replaces the earlier one.
	 */
	public static Hashtable<String, Set<String>> xml2filters(String string) {
		Hashtable<String, Set<String>> result = new Hashtable<String, Set<String>>();
		try {
			SAXBuilder builder = new SAXBuilder();
			Element root = builder.build(
					new ByteArrayInputStream(string.getBytes("UTF-8")))
					.getRootElement();
			List<Element> entries = root.getChildren("entry");
			Iterator<Element> it = entries.iterator();
			while (it.hasNext()) {
				Element entry = it.next();
				HashSet<String> set = new HashSet<String>();
				List<Element> data = entry.getChildren("data");
				Iterator<Element> dt = data.iterator();
				while (dt.hasNext()) {
					set.add(dt.next().getText());
				}
				result.put(entry.getAttributeValue("id"), set);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
