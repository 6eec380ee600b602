// Part of the small working replacement of the Fluenta translation engine (stubs/fluenta); see the class comment.
package com.velnelin.fluenta.controllers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.velnelin.converters.ILogger;
import com.velnelin.fluenta.controllers.DitaFilter.SourceFile;
import com.velnelin.fluenta.controllers.Xliff.Match;
import com.velnelin.fluenta.controllers.Xliff.Unit;
import com.velnelin.fluenta.controllers.Xliff.XliffFile;
import com.velnelin.fluenta.models.Memory;
import com.velnelin.fluenta.models.Project;
import com.velnelin.languages.Language;
import com.velnelin.utils.Preferences;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.XMLOutputter;

/**
 * Stands in for the local controller of the Fluenta translation engine (part of its small working
 * replacement in stubs/). Projects are kept as {@code <id>/project.json} in the projects folder,
 * with what earlier imports translated; memories as {@code <id>.json} in the memories folder, with
 * their units. Both folders come from the preferences, read afresh on every call.
 * <p>
 * XLIFF generation and import need {@code xmlfilter/config_dita.xml} and {@code srx/default.srx},
 * and use {@code catalog/catalog.xml} when present, from the preferences folder or else from the
 * folder named by the system property user.dir.
 */
public class LocalController {

	private static final Pattern MARKER = Pattern.compile("%%%(\\d+)%%%");

	private Preferences preferences;

	public LocalController() throws IOException {
		preferences = Preferences.getInstance();
	}

	// projects

	private File projectFile(long id) throws IOException {
		return new File(new File(preferences.getProjectsFolder(), String.valueOf(id)), "project.json");
	}

	public void createProject(Project project) throws IOException {
		writeJSON(projectFile(project.getId()), project.toJSON());
	}

	public List<Project> getProjects() throws IOException {
		List<Project> result = new ArrayList<>();
		File[] folders = preferences.getProjectsFolder().listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			File file = new File(folder, "project.json");
			if (file.exists()) {
				result.add(new Project(readJSON(file)));
			}
		}
		result.sort((a, b) -> Long.compare(a.getId(), b.getId()));
		return result;
	}

	/**
	 * @return the project, or null when there is none with that id
	 */
	public Project getProject(long id) throws IOException {
		File file = projectFile(id);
		return file.exists() ? new Project(readJSON(file)) : null;
	}

	public void updateProject(Project project) throws IOException {
		project.setLastUpdate(new Date());
		createProject(project);
	}

	public void removeProject(long id) throws IOException {
		File folder = projectFile(id).getParentFile();
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			Files.delete(f.toPath());
		}
		Files.deleteIfExists(folder.toPath());
	}

	// memories

	private File memoryFile(long id) throws IOException {
		return new File(preferences.getMemoriesFolder(), id + ".json");
	}

	public List<Memory> getMemories() throws IOException {
		List<Memory> result = new ArrayList<>();
		File[] files = preferences.getMemoriesFolder().listFiles((dir, name) -> name.matches("\\d+\\.json"));
		for (File f : files == null ? new File[0] : files) {
			result.add(new Memory(readJSON(f)));
		}
		result.sort((a, b) -> Long.compare(a.getId(), b.getId()));
		return result;
	}

	/**
	 * @return the memory, or null when there is none with that id
	 */
	public Memory getMemory(long id) throws IOException {
		File file = memoryFile(id);
		return file.exists() ? new Memory(readJSON(file)) : null;
	}

	/**
	 * Stores the memory; a memory that already exists keeps its units.
	 */
	public void createMemory(Memory memory) throws IOException {
		saveMemory(memory, memoryFile(memory.getId()).exists() ? getUnits(memory.getId()) : new JSONArray());
	}

	public void updateMemory(Memory memory) throws IOException {
		saveMemory(memory, getUnits(memory.getId()));
	}

	public void removeMemory(long id) throws IOException {
		Files.deleteIfExists(memoryFile(id).toPath());
	}

	/**
	 * @return the units of the memory, each an object of segments by language code
	 */
	private JSONArray getUnits(long id) throws IOException {
		File file = memoryFile(id);
		if (!file.exists()) {
			throw new IOException("Unknown memory " + id);
		}
		return readJSON(file).getJSONArray("units");
	}

	private void saveMemory(Memory memory, JSONArray units) throws IOException {
		writeJSON(memoryFile(memory.getId()), memory.toJSON().put("units", units));
	}

	/**
	 * Adds the translation units of a TMX file to the memory; a unit whose source text the memory
	 * already holds adds its languages to that unit.
	 *
	 * @return the number of units read
	 */
	public int importTMX(Memory memory, String tmxFile) throws IOException {
		JSONArray units = getUnits(memory.getId());
		Element root = parseXml(new File(tmxFile), null).getRootElement();
		Element body = root.getChild("body");
		if (body == null || root.getChild("header") == null) {
			throw new IOException(tmxFile + " is not a TMX file");
		}
		String srcLang = memory.getSrcLanguage() != null ? memory.getSrcLanguage().getCode()
				: root.getChild("header").getAttributeValue("srclang");
		Map<String, JSONObject> index = index(units, srcLang);
		int count = 0;
		for (Element tu : body.getChildren("tu")) {
			JSONObject unit = new JSONObject();
			for (Element tuv : tu.getChildren("tuv")) {
				Element seg = tuv.getChild("seg");
				if (seg != null) {
					unit.put(tuv.getAttributeValue("xml:lang", tuv.getAttributeValue("lang")),
							Segment.fromXml(seg, Map.of()).toJSON());
				}
			}
			merge(units, index, unit, srcLang);
			count++;
		}
		memory.setLastUpdate(new Date());
		saveMemory(memory, units);
		return count;
	}

	public void exportTMX(Memory memory, String file) throws IOException {
		String srcLang = memory.getSrcLanguage() == null ? "*all*" : memory.getSrcLanguage().getCode();
		Document doc = new Document(null, "tmx", null, null);
		Element root = doc.getRootElement();
		root.setAttribute("version", "1.4");
		Element header = new Element("header");
		header.setAttribute("creationtool", "Fluenta");
		header.setAttribute("creationtoolversion", "5");
		header.setAttribute("datatype", "xml");
		header.setAttribute("segtype", "sentence");
		header.setAttribute("adminlang", "en");
		header.setAttribute("srclang", srcLang);
		header.setAttribute("o-tmf", "Fluenta");
		root.addContent(header);
		Element body = new Element("body");
		root.addContent(body);
		JSONArray units = getUnits(memory.getId());
		for (int i = 0; i < units.length(); i++) {
			JSONObject unit = units.getJSONObject(i);
			Element tu = new Element("tu");
			for (String lang : unit.keySet()) {
				Element tuv = new Element("tuv");
				tuv.setAttribute("xml:lang", lang);
				Element seg = new Element("seg");
				Segment.fromJSON(unit.getJSONArray(lang)).toXliff12(seg, true);
				tuv.addContent(seg);
				tu.addContent(tuv);
			}
			body.addContent("\n");
			body.addContent(tu);
		}
		body.addContent("\n");
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter().output(doc, out);
		}
	}

	/**
	 * @return the units by the key of their segment in that language
	 */
	private static Map<String, JSONObject> index(JSONArray units, String lang) {
		Map<String, JSONObject> index = new HashMap<>();
		for (int i = 0; i < units.length(); i++) {
			JSONObject unit = units.getJSONObject(i);
			String code = findLanguage(unit, lang);
			if (code != null) {
				index.put(Segment.fromJSON(unit.getJSONArray(code)).key(), unit);
			}
		}
		return index;
	}

	private static void merge(JSONArray units, Map<String, JSONObject> index, JSONObject unit, String srcLang) {
		String code = findLanguage(unit, srcLang);
		String key = code == null ? null : Segment.fromJSON(unit.getJSONArray(code)).key();
		JSONObject existing = key == null ? null : index.get(key);
		if (existing == null) {
			units.put(unit);
			if (key != null) {
				index.put(key, unit);
			}
		} else {
			for (String lang : unit.keySet()) {
				String old = findLanguage(existing, lang);
				existing.remove(old == null ? lang : old);
				existing.put(lang, unit.get(lang));
			}
		}
	}

	/**
	 * @return the language code under which the unit holds that language: the same code, else
	 *         the same language in another region; null when it has none
	 */
	private static String findLanguage(JSONObject unit, String lang) {
		String primary = lang.split("[-_]")[0];
		String found = null;
		for (String code : unit.keySet()) {
			if (code.equalsIgnoreCase(lang)) {
				return code;
			}
			if (found == null && code.split("[-_]")[0].equalsIgnoreCase(primary)) {
				found = code;
			}
		}
		return found;
	}

	// XLIFF

	/**
	 * @return the folder that holds the engine's configuration
	 */
	private File configFolder() throws IOException {
		for (File dir : new File[] { preferences.getPreferencesFolder(), new File(System.getProperty("user.dir")) }) {
			if (new File(dir, "xmlfilter/config_dita.xml").exists() && new File(dir, "srx/default.srx").exists()) {
				return dir;
			}
		}
		throw new IOException("xmlfilter/config_dita.xml and srx/default.srx are missing from "
				+ preferences.getPreferencesFolder().getAbsolutePath());
	}

	private static String xliffName(String map, String lang) {
		return new File(map).getName().replace(".ditamap", "") + "_" + lang + ".ditamap.xlf";
	}

	/**
	 * Writes {@code <map>_<lang>.ditamap.xlf} into the folder for each target language, and ends with
	 * {@link ILogger#displaySuccess}. Word counts, embedded skeletons (a skeleton is always
	 * embedded), modified files only and tracked changes are not offered.
	 */
	public void generateXliff(Project project, String xliffFolder, List<Language> tgtLangs, boolean useICE,
			boolean useTM, boolean generateCount, String ditavalFile, String version, boolean embedSkeleton,
			boolean modifiedFilesOnly, boolean ignoreTrackedChanges, boolean ignoreSVG, boolean paragraphSegmentation,
			ILogger logger) throws IOException {
		if (project == null) {
			throw new IOException("Unknown project");
		}
		try {
			File config = configFolder();
			logger.setStage("Reading " + new File(project.getMap()).getName());
			List<SrxRule> rules = paragraphSegmentation ? null
					: SrxRule.load(new File(config, "srx/default.srx"), project.getSrcLanguage());
			DitaFilter filter = new DitaFilter(new File(config, "xmlfilter/config_dita.xml"),
					new File(config, "catalog/catalog.xml"), ditavalFile, ignoreSVG, rules);
			List<SourceFile> files = filter.extract(new File(project.getMap()), logger);
			int build = 1 + (int) project.getHistory().stream().filter(h -> h.getString("type").equals("xliff"))
					.map(h -> h.getInt("build")).distinct().count();
			for (Language lang : tgtLangs) {
				if (logger.isCancelled()) {
					throw new IOException("Cancelled");
				}
				logger.setStage("XLIFF for " + lang.getDescription());
				Map<String, Match> matches = new HashMap<>();
				if (useTM) {
					findMemoryMatches(project, lang.getCode(), files, matches);
				}
				if (useICE) {
					findEarlierMatches(project, lang.getCode(), files, matches);
				}
				Document xliff = Xliff.write(files, project.getId(), build, project.getSrcLanguage(), lang.getCode(),
						version, matches);
				File out = new File(xliffFolder, xliffName(project.getMap(), lang.getCode()));
				try (OutputStream stream = new FileOutputStream(out)) {
					new XMLOutputter().output(xliff, stream);
				}
				logger.log(out.getAbsolutePath());
				project.getLanguageStatus().put(lang.getCode(), "xliff");
				project.getHistory().add(new JSONObject().put("type", "xliff").put("build", build)
						.put("language", lang.getCode()).put("date", System.currentTimeMillis()));
			}
			updateProject(project);
		} catch (IOException e) {
			if ("Cancelled".equals(e.getMessage())) {
				logger.displayError("Cancelled");
			}
			throw e;
		}
		logger.displaySuccess(tgtLangs.size() == 1 ? "XLIFF file generated" : "XLIFF files generated");
	}

	private void findMemoryMatches(Project project, String lang, List<SourceFile> files, Map<String, Match> matches)
			throws IOException {
		for (long id : project.getMemories()) {
			if (!memoryFile(id).exists()) {
				continue;
			}
			JSONArray units = getUnits(id);
			Map<String, JSONObject> index = index(units, project.getSrcLanguage());
			for (SourceFile file : files) {
				for (Map.Entry<String, Segment> e : file.segments.entrySet()) {
					JSONObject unit = index.get(e.getValue().key());
					String src = unit == null ? null : findLanguage(unit, project.getSrcLanguage());
					String tgt = unit == null ? null : findLanguage(unit, lang);
					if (tgt != null && !matches.containsKey(file.original + '\n' + e.getKey())) {
						Segment translation = e.getValue().adapt(Segment.fromJSON(unit.getJSONArray(src)),
								Segment.fromJSON(unit.getJSONArray(tgt)));
						matches.put(file.original + '\n' + e.getKey(), new Match(translation, false));
					}
				}
			}
		}
	}

	private File earlierTranslations(Project project, String lang) throws IOException {
		return new File(projectFile(project.getId()).getParentFile(), "translated_" + lang + ".json");
	}

	/**
	 * Finds what the last import of that language translated for the same text in the same file.
	 */
	private void findEarlierMatches(Project project, String lang, List<SourceFile> files, Map<String, Match> matches)
			throws IOException {
		File file = earlierTranslations(project, lang);
		if (!file.exists()) {
			return;
		}
		JSONObject earlier = readJSON(file);
		for (SourceFile source : files) {
			for (Map.Entry<String, Segment> e : source.segments.entrySet()) {
				JSONObject pair = earlier.optJSONObject(source.original + '\n' + e.getValue().key());
				if (pair != null) {
					Segment translation = e.getValue().adapt(Segment.fromJSON(pair.getJSONArray("source")),
							Segment.fromJSON(pair.getJSONArray("target")));
					matches.put(source.original + '\n' + e.getKey(), new Match(translation, true));
				}
			}
		}
	}

	/**
	 * Writes the translated map and topics of an XLIFF file generated for the project into the
	 * target folder, with the layout of the originals, and ends with {@link ILogger#displaySuccess}.
	 * A file of another project or language, and targets whose inline tags differ from their
	 * source, end with {@link ILogger#displayError} and write nothing.
	 */
	public void importXliff(Project project, String xliffDocument, String targetFolder, boolean updateTM,
			boolean acceptUnapproved, boolean ignoreTagErrors, ILogger logger) throws IOException {
		if (project == null) {
			throw new IOException("Unknown project");
		}
		logger.setStage("Reading " + new File(xliffDocument).getName());
		Map<String, String> info = new HashMap<>();
		List<XliffFile> files = Xliff.read(new File(xliffDocument), info);
		if (!String.valueOf(project.getId()).equals(info.get("project"))) {
			logger.displayError("The XLIFF file was not generated for project \"" + project.getTitle() + "\".");
			return;
		}
		String lang = project.getLanguages().stream().filter(l -> l.equalsIgnoreCase(info.get("language")))
				.findFirst().orElse(null);
		if (lang == null) {
			logger.displayError("The target language of the XLIFF file, " + info.get("language")
					+ ", is not a target language of project \"" + project.getTitle() + "\".");
			return;
		}
		List<String[]> tagErrors = new ArrayList<>();
		for (XliffFile file : files) {
			for (Unit unit : file.units) {
				if (unit.target != null && !ignoreTagErrors && !sameTags(unit.source, unit.target)) {
					tagErrors.add(new String[] { file.original, unit.id, unit.source.toXml(),
							unit.target.toXml() });
				}
			}
		}
		if (!tagErrors.isEmpty()) {
			File report = new File(xliffDocument.replaceAll("\\.xlf$", "") + "_tags.html");
			writeReport(report, new File(xliffDocument).getName(), tagErrors);
			logger.logError(tagErrors.size() + " segments have inline tag errors");
			logger.displayError("Inline tags differ between source and target (" + tagErrors.size()
					+ " segments). See report at " + report.getAbsolutePath() + ".");
			return;
		}
		File earlierFile = earlierTranslations(project, lang);
		JSONObject earlier = earlierFile.exists() ? readJSON(earlierFile) : new JSONObject();
		List<Unit> translated = new ArrayList<>();
		for (XliffFile file : files) {
			if (logger.isCancelled()) {
				logger.displayError("Cancelled");
				throw new IOException("Cancelled");
			}
			logger.log(file.original);
			Map<String, Segment> segments = new HashMap<>();
			for (Unit unit : file.units) {
				boolean use = unit.target != null && unit.target.hasText() && (unit.approved || acceptUnapproved);
				segments.put(unit.id, use ? unit.target : unit.source);
				if (use) {
					translated.add(unit);
					earlier.put(file.original + '\n' + unit.source.key(),
							new JSONObject().put("source", unit.source.toJSON()).put("target", unit.target.toJSON()));
				}
			}
			Matcher m = MARKER.matcher(file.skeleton.replace(DitaFilter.LANG_MARK, lang));
			StringBuilder text = new StringBuilder();
			while (m.find()) {
				Segment s = segments.get(m.group(1));
				m.appendReplacement(text, Matcher.quoteReplacement(s == null ? "" : s.toXml()));
			}
			m.appendTail(text);
			File out = new File(targetFolder, file.original);
			out.getParentFile().mkdirs();
			Files.writeString(out.toPath(), text, StandardCharsets.UTF_8);
		}
		writeJSON(earlierFile, earlier);
		Memory memory = updateTM ? getMemory(project.getId()) : null;
		if (memory != null) {
			logger.setStage("Updating memory " + memory.getName());
			JSONArray units = getUnits(memory.getId());
			Map<String, JSONObject> index = index(units, project.getSrcLanguage());
			for (Unit unit : translated) {
				merge(units, index, new JSONObject().put(project.getSrcLanguage(), unit.source.toJSON())
						.put(lang, unit.target.toJSON()), project.getSrcLanguage());
			}
			memory.setLastUpdate(new Date());
			saveMemory(memory, units);
		}
		project.getLanguageStatus().put(lang, "translated");
		project.getHistory().add(new JSONObject().put("type", "import").put("build", info.getOrDefault("build", ""))
				.put("language", lang).put("date", System.currentTimeMillis()));
		updateProject(project);
		logger.displaySuccess("XLIFF imported");
	}

	/**
	 * @return true when the target has the same tags as the source, in any order
	 */
	private static boolean sameTags(Segment source, Segment target) {
		List<Segment.Tag> remaining = new ArrayList<>(source.tags());
		for (Segment.Tag t : target.tags()) {
			if (!remaining.remove(t)) {
				return false;
			}
		}
		return remaining.isEmpty();
	}

	private static void writeReport(File report, String xliff, List<String[]> errors) throws IOException {
		StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
				.append(escape(xliff)).append("</title></head><body>\n<h1>Inline tag errors in ").append(escape(xliff))
				.append("</h1>\n<table border=\"1\"><tr><th>File</th><th>Unit</th><th>Source</th><th>Target</th></tr>\n");
		for (String[] e : errors) {
			b.append("<tr>");
			for (String cell : e) {
				b.append("<td>").append(escape(cell)).append("</td>");
			}
			b.append("</tr>\n");
		}
		b.append("</table></body></html>\n");
		Files.writeString(report.toPath(), b, StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// files

	/**
	 * Parses without loading any DTD that the catalogue, when there is one, does not resolve, so no
	 * default attributes are added and nothing is fetched from the network.
	 */
	static Document parseXml(File file, Catalogue catalogue) throws IOException {
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver((publicId, systemId) -> {
			InputSource source = catalogue == null ? null : catalogue.resolveEntity(publicId, systemId);
			return source != null ? source : new InputSource(new StringReader(""));
		});
		try {
			return builder.build(file);
		} catch (SAXException e) {
			throw new IOException(file.getName() + ": " + e.getMessage(), e);
		}
	}

	private static JSONObject readJSON(File file) throws IOException {
		try {
			return new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("Invalid file " + file.getAbsolutePath(), e);
		}
	}

	private static void writeJSON(File file, JSONObject json) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), json.toString(2), StandardCharsets.UTF_8);
	}
}
