/*
 * Loads a validated glossary XML document into an editable SashTable and writes the table back
 * out, either as glossary XML or as CSV. The table gets one term column per language, a definition
 * column after a language's term column when any entry of that language has a definition, and a
 * leading comment column when any entry has a comment. loadFile must run first: getLanguages fills
 * langs, definitions and hasComments, sortEntries reorders each entry by that language set,
 * createColumns builds the columns, and the rows are then filled from glossentries. The columns
 * vector mirrors the table's columns in order, and each column's "type" and "lang" data tell save,
 * saveCSV, addColumn and deleteColumn what cell index i of a row holds.
 */
package com.velnelin.anchovy;

import com.velnelin.mtable.MColumn;
import com.velnelin.mtable.MItem;
import com.velnelin.mtable.SashTable;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.graphics.Point;
import org.xml.sax.SAXException;

public class GLSTableModel {

	/**
	 * Parsed document and its root element; they are set in loadFile and set to null again at its
	 * end.
	 */
	private Document doc;
	private Element root;
	/**
	 * Languages found by getLanguages, in HashSet iteration order; that order decides both the
	 * column order and the langentry order in sortEntries.
	 */
	private Set<String> langs;
	/**
	 * Absolute path of a copy of the sorted, normalized document written during loadFile and
	 * deleted when the JVM exits.
	 */
	private String tempFile;
	/**
	 * The glossentry children of root, reordered by sortEntries and read once to fill the rows.
	 */
	private List<Element> glossentries;
	private ArrayList<String> langsList;
	private SashTable table;
	/**
	 * Column width last computed by createColumns or addColumn; it is never below 80.
	 */
	private int minWidth;
	/**
	 * Text of the root's own comment element, or an empty string; save writes it back only when it
	 * is not empty.
	 */
	private String mainComment;
	/**
	 * Holds the same MColumn objects as the table, in the same order, so that index i of a row's
	 * text array belongs to columns.get(i).
	 */
	private Vector<MColumn> columns;

	/**
	 * True when any glossentry has a comment, or after a comment column is added; createColumns
	 * adds the comment column only when it is set.
	 */
	private boolean hasComments;
	/**
	 * Languages with at least one definition element; each of them gets a definition column.
	 */
	private HashSet<String> definitions;

	/**
	 * These values are stored as each column's "type" data and compared with equals to classify
	 * columns.
	 */
	public final static String COMMENT_COLUMN = "Comment Column";
	public final static String TERM_COLUMN = "Term Column";
	public final static String DEFINITION_COLUMN = "Definition Column";

	public GLSTableModel(SashTable table) {
		this.table = table;
	}

	/**
	 * The order of steps matters: getLanguages must fill langs, definitions and hasComments before
	 * sortEntries and createColumns read them. width is the space that createColumns shares out
	 * among the columns.
	 */
	public void loadFile(String file, int width) throws SAXException, IOException, ParserConfigurationException {
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue("catalog/catalog.xml"));
		builder.setValidating(true);
		doc = builder.build(file);
		root = doc.getRootElement();
		langs = getLanguages();
		// sortEntries changes the document in place, so the temporary copy written below holds the
		// sorted entries.
		sortEntries(langs);
		File tmp = File.createTempFile("temp", ".gls"); //$NON-NLS-1$ //$NON-NLS-2$
		tmp.deleteOnExit();
		XMLOutputter outputter = new XMLOutputter();
		FileOutputStream output = new FileOutputStream(tmp);
		outputter.output(doc, output);
		output.close();
		tempFile = tmp.getAbsolutePath();
		// Only a comment element directly under root counts here; each glossentry's comment is
		// read per row below.
		Element rootComment = root.getChild("comment"); //$NON-NLS-1$
		if (rootComment != null) {
			mainComment = rootComment.getText();
		} else {
			mainComment = ""; //$NON-NLS-1$
		}
		createColumns(width);
		// Rows are added between bulkLoad(true) and bulkLoad(false), and the table is laid out
		// once at the end.
		table.bulkLoad(true);
		Iterator<Element> it = glossentries.iterator();
		Hashtable<String, Element> entries = null;
		while (it.hasNext()) {
			MItem item = new MItem();
			Element glossEntry = it.next();
			List<Element> langentries = glossEntry.getChildren("langentry"); //$NON-NLS-1$
			// Maps xml:lang to its langentry; when one entry has the same language twice, the last
			// langentry wins.
			entries = new Hashtable<String, Element>();
			for (int i = 0; i < langentries.size(); i++) {
				Element e = langentries.get(i);
				entries.put(e.getAttributeValue("xml:lang"), e); //$NON-NLS-1$
			}
			// One string per column in column order, taken from the comment, term or definition
			// that the column's type and lang select; an empty string stands in when that element
			// is absent.
			String[] text = new String[columns.size()];
			for (int i = 0; i < columns.size(); i++) {
				MColumn col = columns.get(i);
				if (col.getData("type").equals(COMMENT_COLUMN)) { //$NON-NLS-1$
					Element comment = glossEntry.getChild("comment"); //$NON-NLS-1$
					if (comment == null) {
						text[i] = ""; //$NON-NLS-1$
					} else {
						text[i] = comment.getText();
					}
				} else if (col.getData("type").equals(TERM_COLUMN)) { //$NON-NLS-1$
					Element e = entries.get(col.getData("lang")); //$NON-NLS-1$
					if (e != null) {
						// sortEntries gave every language in langs a langentry with a term child,
						// so each term column finds its term.
						text[i] = e.getChild("term").getText(); //$NON-NLS-1$
					} else {
						text[i] = ""; //$NON-NLS-1$
					}
				} else {
					Element e = entries.get(col.getData("lang")); //$NON-NLS-1$
					if (e != null) {
						Element def = e.getChild("definition"); //$NON-NLS-1$
						if (def != null) {
							text[i] = def.getText();
						} else {
							text[i] = ""; //$NON-NLS-1$
						}
					} else {
						text[i] = ""; //$NON-NLS-1$
					}
				}
			}
			item.setText(text);
			table.addItem(item);
		}
		table.bulkLoad(false);
		table.layout();
		// After this the table is the only copy of the entries; save rebuilds the XML from cell
		// text.
		root = null;
		doc = null;
	}

	/**
	 * Example: width 1000 with three languages, one with definitions, and comments gives colCount
	 * 5 and width 1000 - 40 = 960, so minWidth is 960 / 5 = 192. Term columns then get 192 * 6 / 7
	 * = 164, definition columns 219 and the comment column 192. With width 300, 260 / 5 = 52 is
	 * below 80, so minWidth stays 80.
	 */
	private void createColumns(int width) {
		table.removeAllColumns();
		columns = new Vector<MColumn>();
		int colCount = langs.size() + definitions.size();
		if (hasComments) {
			colCount++;
		}
		width = width - (30 + colCount * 2);
		minWidth = 80;
		if (colCount != 0) {
			if ((width / colCount) > minWidth) {
				minWidth = width / colCount;
			}
		} else {
			minWidth = 80;
		}
		// The comment column is added first, so it sits at index 0 of both the table and columns.
		if (hasComments) {
			MColumn comment = new MColumn(minWidth);
			comment.setReadOnly(false);
			comment.setText(Messages.getString("GLSTableModel.1")); //$NON-NLS-1$
			comment.setSortable(true);
			comment.setData("type", COMMENT_COLUMN); //$NON-NLS-1$
			table.addColumn(comment);
			columns.add(comment);
		}
		MessageFormat mf = new MessageFormat(Messages.getString("GLSTableModel.22")); //$NON-NLS-1$
		Iterator<String> it = langs.iterator();
		while (it.hasNext()) {
			String lang = it.next();
			MColumn langCol = new MColumn(minWidth * 6 / 7);
			langCol.setReadOnly(false);
			langCol.setText(lang);
			langCol.setSortable(true);
			langCol.setData("type", TERM_COLUMN); //$NON-NLS-1$
			langCol.setData("lang", lang); //$NON-NLS-1$
			langCol.setBidi(TextUtil.isBiDiLanguage(lang));
			table.addColumn(langCol);
			columns.add(langCol);
			// A language's definition column goes right after its term column, so the two sit side
			// by side.
			if (definitions.contains(lang)) {
				MColumn defCol = new MColumn((minWidth * 8) / 7);
				defCol.setReadOnly(false);
				defCol.setText(mf.format(new Object[] { lang }));
				defCol.setBidi(TextUtil.isBiDiLanguage(lang));
				defCol.setData("type", DEFINITION_COLUMN); //$NON-NLS-1$
				defCol.setData("lang", lang); //$NON-NLS-1$
				table.addColumn(defCol);
				columns.add(defCol);
			}
		}
	}

	/**
	 * For each glossentry, collapses whitespace in term and definition text, then re-adds its
	 * langentries one per language in the iteration order of languages. A language the entry lacks
	 * gets a new langentry holding an empty term. For example, with languages en, fr, an entry
	 * that has only fr ends with an empty en langentry followed by its fr langentry.
	 */
	private void sortEntries(Set<String> languages) {
		glossentries = root.getChildren("glossentry"); //$NON-NLS-1$
		Iterator<Element> it = glossentries.iterator();
		while (it.hasNext()) {
			Hashtable<String, Element> entriesByLang = new Hashtable<String, Element>();
			Element glossentry = it.next();
			List<Element> langentries = glossentry.getChildren("langentry"); //$NON-NLS-1$
			for (int i = 0; i < langentries.size(); i++) {
				Element langentry = langentries.get(i);
				String text = langentry.getChild("term").getTextNormalize();
				langentry.getChild("term").setText(text); //$NON-NLS-1$
				Element def = langentry.getChild("definition"); //$NON-NLS-1$
				if (def != null) {
					def.setText(def.getTextNormalize());
				}
				// With duplicate xml:lang values in one entry, only the last langentry is kept for
				// re-adding.
				entriesByLang.put(langentry.getAttributeValue("xml:lang"), langentry); //$NON-NLS-1$
			}
			glossentry.removeChild("langentry"); //$NON-NLS-1$
			Iterator<String> langIt = languages.iterator();
			while (langIt.hasNext()) {
				String lang = langIt.next();
				if (entriesByLang.containsKey(lang)) {
					glossentry.addContent(entriesByLang.get(lang));
				} else {
					Element entry = new Element("langentry"); //$NON-NLS-1$
					entry.setAttribute("xml:lang", lang); //$NON-NLS-1$
					Element text = new Element("term"); //$NON-NLS-1$
					entry.addContent(text);
					glossentry.addContent(entry);
				}
			}
		}
	}

	/**
	 * Scans every langentry once, collecting xml:lang values into the returned set and languages
	 * that have a definition into definitions, and records whether any glossentry has a comment.
	 * definitions and hasComments are reset first, so each load starts fresh. langsList gets the
	 * same values in set iteration order.
	 */
	private Set<String> getLanguages() {
		hasComments = false;
		definitions = new HashSet<String>();
		Set<String> set = new HashSet<String>();
		List<Element> glossEntries = root.getChildren("glossentry"); //$NON-NLS-1$
		Iterator<Element> it = glossEntries.iterator();
		while (it.hasNext()) {
			Element glossentry = it.next();
			if (glossentry.getChild("comment") != null) { //$NON-NLS-1$
				hasComments = true;
			}
			List<Element> langentries = glossentry.getChildren("langentry"); //$NON-NLS-1$
			Iterator<Element> entryIt = langentries.iterator();
			while (entryIt.hasNext()) {
				Element lang = entryIt.next();
				set.add(lang.getAttributeValue("xml:lang")); //$NON-NLS-1$
				if (lang.getChild("definition") != null) { //$NON-NLS-1$
					definitions.add(lang.getAttributeValue("xml:lang")); //$NON-NLS-1$
				}
			}
		}
		langsList = new ArrayList<String>(set.size());
		Iterator<String> langIt = set.iterator();
		while (langIt.hasNext()) {
			langsList.add(langIt.next());
		}
		return set;
	}

	public Set<String> getLangs() {
		return langs;
	}

	public String getTempFile() {
		return tempFile;
	}

	/**
	 * In row 0, an odd column index above 1 maps to the column before it, so (3, 0) becomes (2,
	 * 0); every other cell maps to itself.
	 */
	public Point doBelongsToCell(int col, int row) {
		if (row == 0 && col > 1 && col % 2 != 0) {
			return new Point(col - 1, 0);
		}
		return new Point(col, row);
	}

	public int getFixedHeaderColumnCount() {
		return 1;
	}

	/**
	 * Term columns are always written, while comment and definition columns are written only when
	 * the matching flag is set, in both the header and the rows. The header shows a label for
	 * comments, the language code for terms and a formatted label for definitions. In each cell,
	 * newlines and runs of whitespace become one space and colDel is doubled. For example, with
	 * colDel '"', the cell a "b" followed by a newline and c becomes "a ""b"" c".
	 */
	public void saveCSV(String csvFile, String colDel, String colSep, boolean includeDefinitions, boolean includeComments) throws IOException {
		FileOutputStream output = new FileOutputStream(csvFile);
		// BOM
		byte[] feff = new byte[] { (byte) 0xFF, (byte) 0xFE };
		output.write(feff);
		MessageFormat mf = new MessageFormat(Messages.getString("GLSTableModel.43")); //$NON-NLS-1$
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < columns.size(); i++) {
			String type = (String) columns.get(i).getData("type"); //$NON-NLS-1$
			if (type.equals(COMMENT_COLUMN) && includeComments) {
				// A separator is written only once the buffer holds something, so the first
				// written column has none.
				if (buffer.toString().length() > 0) {
					buffer.append(colSep);
				}
				buffer.append(colDel + Messages.getString("GLSTableModel.44") + colDel); //$NON-NLS-1$
			}
			if (type.equals(TERM_COLUMN)) {
				if (buffer.toString().length() > 0) {
					buffer.append(colSep);
				}
				buffer.append(colDel + columns.get(i).getData("lang") + colDel); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (type.equals(DEFINITION_COLUMN) && includeDefinitions) {
				if (buffer.toString().length() > 0) {
					buffer.append(colSep);
				}
				buffer.append(mf.format(new Object[] { colDel + columns.get(i).getData("lang") })//$NON-NLS-1$ 
						+ colDel);
			}
		}
		writeCSV(output, buffer.toString() + "\n"); //$NON-NLS-1$
		int rows = table.getItemsCount();
		for (int row = 0; row < rows; row++) {
			buffer = null;
			buffer = new StringBuffer();
			String[] array = table.getText(row);
			for (int i = 0; i < array.length; i++) {
				String type = (String) columns.get(i).getData("type"); //$NON-NLS-1$
				if ((type.equals(COMMENT_COLUMN) && !includeComments) || (type.equals(DEFINITION_COLUMN) && !includeDefinitions)) {
					continue;
				}
				if (buffer.toString().length() > 0) {
					buffer.append(colSep);
				}
				buffer.append(colDel + array[i].replace('\n', ' ').replaceAll("\\s+", " ").replaceAll(colDel, colDel + colDel) + colDel); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writeCSV(output, buffer.toString() + "\n"); //$NON-NLS-1$
		}
		output.close();
	}

	/**
	 * Encodes as UTF-16LE, which adds no byte order mark of its own, so the file carries only the
	 * one written at the start of saveCSV.
	 */
	private static void writeCSV(FileOutputStream output, String string) throws UnsupportedEncodingException, IOException {
		output.write(string.getBytes("UTF-16LE")); //$NON-NLS-1$
	}

	/**
	 * Writes the XML as UTF-8 strings, rather than from a document tree, with cell text passed
	 * through TextUtil.cleanString. A row is skipped when all its term and definition cells are
	 * blank, even if its comment is filled. langSet holds the languages that have a non-blank term
	 * or definition. For example, an en term "cat" with a blank fr term and a filled fr definition
	 * gives an en langentry with its term and a fr langentry with an empty term plus the
	 * definition.
	 */
	public void save(String fileName) throws UnsupportedEncodingException, IOException {
		FileOutputStream output = new FileOutputStream(fileName);
		writeStr(output, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		writeStr(output, "<glossary version=\"1.0\"  srclang=\"*all*\" xmlns=\"http://www.velnelin.com/gml\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.velnelin.com/gml GlossML.xsd\">\n"); //$NON-NLS-1$
		if (!mainComment.equals("")) { //$NON-NLS-1$
			writeStr(output, "    <comment>" + TextUtil.cleanString(mainComment) + "</comment>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int count = table.getItemsCount();
		for (int row = 0; row < count; row++) {
			String[] data = table.getText(row);
			String comment = ""; //$NON-NLS-1$
			Hashtable<String, String> terms = new Hashtable<String, String>();
			Hashtable<String, String> defs = new Hashtable<String, String>();
			Set<String> langSet = new HashSet<String>();
			for (int i = 0; i < data.length; i++) {
				String type = (String) columns.get(i).getData("type"); //$NON-NLS-1$
				// If more than one column is of comment type, the last non-blank one wins.
				if (type.equals(COMMENT_COLUMN) && !data[i].trim().equals("")) { //$NON-NLS-1$
					comment = "<comment>" + TextUtil.cleanString(data[i].trim()) + "</comment>\n"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (type.equals(TERM_COLUMN) && !data[i].trim().equals("")) { //$NON-NLS-1$
					String lang = (String) columns.get(i).getData("lang"); //$NON-NLS-1$
					terms.put(lang, "      <term>" + TextUtil.cleanString(data[i].trim()) + "</term>\n");//$NON-NLS-1$ //$NON-NLS-2$ 
					langSet.add(lang);
				}
				if (type.equals(DEFINITION_COLUMN) && !data[i].trim().equals("")) { //$NON-NLS-1$
					String lang = (String) columns.get(i).getData("lang"); //$NON-NLS-1$
					defs.put(lang, "      <definition>" + TextUtil.cleanString(data[i].trim()) + "</definition>\n");//$NON-NLS-1$ //$NON-NLS-2$
					langSet.add(lang);
				}
			}
			// Langentries come out in HashSet order, not in column order.
			if (langSet.size() > 0) {
				writeStr(output, "  <glossentry>\n"); //$NON-NLS-1$
				if (!comment.equals("")) { //$NON-NLS-1$
					writeStr(output, comment);
				}
				Iterator<String> it = langSet.iterator();
				while (it.hasNext()) {
					String lang = it.next();
					writeStr(output, "    <langentry xml:lang=\"" + lang + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
					if (terms.containsKey(lang)) {
						writeStr(output, terms.get(lang));
					} else {
						writeStr(output, "      <term/>\n"); //$NON-NLS-1$
					}
					if (defs.containsKey(lang)) {
						writeStr(output, defs.get(lang));
					}
					writeStr(output, "    </langentry>\n"); //$NON-NLS-1$
				}
				writeStr(output, "  </glossentry>\n"); //$NON-NLS-1$
			}
		}
		writeStr(output, "</glossary>"); //$NON-NLS-1$
		output.close();
	}

	private static void writeStr(FileOutputStream output, String string) throws UnsupportedEncodingException, IOException {
		output.write(string.getBytes("UTF-8")); //$NON-NLS-1$
	}

	/**
	 * The new row gets one empty string per current column, so its text array lines up with
	 * columns.
	 */
	public void addRow() {
		MItem item = new MItem();
		String[] text = new String[columns.size()];
		for (int i = 0; i < text.length; i++) {
			text[i] = ""; //$NON-NLS-1$
		}
		item.setText(text);
		table.addItem(item);
		table.layout();
	}

	public void deleteRow() {
		table.deleteRow();
	}

	/**
	 * First resizes every existing column to an even share of the table width minus widths[0], and
	 * never below 80. For example, with width 900, widths[0] = 40 and four columns, each gets 860
	 * / 5 = 172. widths has one more entry than columns, and its first entry is left as it is.
	 * Then a comment column is inserted at index 0, a term column is added at the end, and a
	 * definition column is inserted right after its language's term column.
	 */
	public void addColumn(String type, String lang) {
		int[] widths = table.getWidths();
		int width = table.getSize().x - widths[0];
		minWidth = 80;
		if ((width / (columns.size() + 1)) > minWidth) {
			minWidth = width / (columns.size() + 1);
		}
		for (int i = 0; i < columns.size(); i++) {
			table.getColumn(i).setWidth(minWidth);
			columns.get(i).setWidth(minWidth);
			widths[i + 1] = minWidth;
		}
		table.setWidths(widths);

		table.bulkLoad(true);

		if (type.equals(COMMENT_COLUMN)) {
			MColumn comment = new MColumn(minWidth);
			comment.setReadOnly(false);
			comment.setText(Messages.getString("GLSTableModel.0")); //$NON-NLS-1$
			comment.setSortable(true);
			comment.setData("type", COMMENT_COLUMN); //$NON-NLS-1$
			table.addColumn(0, comment);
			columns.add(0, comment);
			hasComments = true;
		}
		if (type.equals(TERM_COLUMN)) {
			langsList.add(lang);
			MColumn langCol = new MColumn(minWidth);
			langCol.setReadOnly(false);
			langCol.setText(lang);
			langCol.setSortable(true);
			langCol.setData("type", TERM_COLUMN); //$NON-NLS-1$
			langCol.setData("lang", lang); //$NON-NLS-1$
			table.addColumn(langCol);
			columns.add(langCol);
			langCol.setBidi(TextUtil.isBiDiLanguage(lang));
		}
		if (type.equals(DEFINITION_COLUMN)) {
			MessageFormat mf = new MessageFormat(Messages.getString("GLSTableModel.87")); //$NON-NLS-1$
			MColumn defCol = new MColumn(minWidth);
			defCol.setReadOnly(false);
			defCol.setText(mf.format(new Object[] { lang }));
			defCol.setBidi(TextUtil.isBiDiLanguage(lang));
			defCol.setData("type", DEFINITION_COLUMN); //$NON-NLS-1$
			defCol.setData("lang", lang); //$NON-NLS-1$
			for (int i = 0; i < table.getColumnCount(); i++) {
				MColumn mcol = table.getColumn(i);
				if (lang.equals(mcol.getData("lang")) && TERM_COLUMN.equals(mcol.getData("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
					table.addColumn(i + 1, defCol);
					// Inserted at the same place in columns, so both keep one order.
					columns.add(i + 1, defCol);
				}
			}
		}

		table.bulkLoad(false);

		table.layout();
	}

	/**
	 * Removes the column from both columns and the table. Removing a term column also removes that
	 * language's definition column, and drops the language from definitions, when the language is
	 * listed there. Removing the comment column clears hasComments.
	 */
	public void deleteColumn(MColumn col) {
		String type = (String) col.getData("type"); //$NON-NLS-1$
		String lang = (String) col.getData("lang"); //$NON-NLS-1$
		columns.remove(col);
		table.removeColumn(col);
		if (type.equals(TERM_COLUMN)) {
			if (definitions.contains(lang)) {
				for (int i = 0; i < columns.size(); i++) {
					MColumn mcol = columns.get(i);
					if (lang.equals(mcol.getData("lang")) && DEFINITION_COLUMN.equals(mcol.getData("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
						columns.remove(mcol);
						table.removeColumn(mcol);
						definitions.remove(lang);
						break;
					}
				}
			}
		}
		if (type.equals(COMMENT_COLUMN)) {
			hasComments = false;
		}
	}

	public boolean hasComment() {
		return hasComments;
	}

	/**
	 * True only for languages in definitions, which loadFile fills and deleteColumn can shrink.
	 */
	public boolean hasDefinitions(String lang) {
		return definitions.contains(lang);
	}
}
