package com.velnelin.swordfish;

import com.velnelin.capi.LFile;
import com.velnelin.configuration.ColorOptions;
import com.velnelin.csv.CsvConverterDialog;
import com.velnelin.databasegui.BrowseServer;
import com.velnelin.databasegui.ConcordanceSearch;
import com.velnelin.databasegui.DatabaseCreator;
import com.velnelin.databasegui.DatabaseRemover;
import com.velnelin.databasegui.DatabaseSelector;
import com.velnelin.databasegui.SelectTMDatabases;
import com.velnelin.databasegui.GLSImporter;
import com.velnelin.databasegui.TBXImporter;
import com.velnelin.databasegui.TMDBGroupExporter;
import com.velnelin.databasegui.TMXDBExporter;
import com.velnelin.databasegui.TMXImporter;
import com.velnelin.db.TU;
import com.velnelin.dialogs.AutoSaveConfig;
import com.velnelin.dialogs.ChangeCaseDialog;
import com.velnelin.dialogs.LangCodes;
import com.velnelin.dialogs.ShortcutsDialog;
import com.velnelin.dialogs.XSLTransformer;
import com.velnelin.plugins.PluginsConfiguration;
import com.velnelin.plugins.PluginsManagement;
import com.velnelin.spell.ConfigMyDictionaries;
import com.velnelin.spell.MySpellChecker;
import com.velnelin.statushistory.FileStatusDialog;
import com.velnelin.term.AddTermDialog;
import com.velnelin.term.SearchTermDialog;
import com.velnelin.term.SearchWebDialog;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.tmserver.TermTranslation;
import com.velnelin.util.AutoSaver;
import com.velnelin.util.ExtendedTagInfo;
import com.velnelin.util.IAutoSave;
import com.velnelin.util.Preferences;
import com.velnelin.util.TTXExporter;
import com.velnelin.util.TTXImporter;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Attribute;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.PI;
import com.velnelin.xml.SAXBuilder;
import com.velnelin.xml.TextNode;
import com.velnelin.xml.XMLNode;
import com.velnelin.xml.XMLOutputter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window of Swordfish: it edits one XLIFF file a unit at a time and opens every screen
 * of the program from its menus. main() shows the splash and checks the licence before building
 * it.
 */
public class Swordfish implements IAutoSave {

	static final String SHORTCUTS = "lib/shortcuts.xml"; //$NON-NLS-1$
	static final String PRODUCT = "Swordfish"; //$NON-NLS-1$

	public static Color match100;
	public static Color match90;
	public static Color match80;
	public static Color match70;
	public static Color lowMatch;
	public static Color qtBackgroundValue;

	/**
	 * The trans-units of the open file in document order, or null when no file is open.
	 */
	public Vector<Element> segments;
	/**
	 * The index in segments of the unit on screen.
	 */
	public volatile int segnum;
	/**
	 * The units the TM pass has dealt with; written from its thread.
	 */
	public Vector<Integer> visited = new Vector<>();
	public TranslationPanel tpanel;

	Shell shell;
	private Display display;
	private Composite panels;
	private Label status;
	private Document doc;
	private String fileName;
	private boolean saved = true;
	private String srcLang;
	private String tgtLang;
	/**
	 * Marker number to tag text for the unit on screen; displaySegment rebuilds it, so a marker
	 * means nothing outside its unit.
	 */
	private Hashtable<Integer, String> tags = new Hashtable<>();
	/**
	 * The indexes of the units the filters let through, in order.
	 */
	private Vector<Integer> shown = new Vector<>();
	/**
	 * Filter key to whether units with that property are shown; a key that is absent lets every
	 * unit through.
	 */
	private Hashtable<String, Boolean> filter = new Hashtable<>();
	private String sourceFilter = ".*"; //$NON-NLS-1$
	private String targetFilter = ".*"; //$NON-NLS-1$
	/**
	 * The last find settings, offered again the next time the find window opens.
	 */
	private String lastFind = ""; //$NON-NLS-1$
	private String lastWhere = "target"; //$NON-NLS-1$
	private boolean lastCase = true;
	private boolean lastRegExp;
	private NotesPanel notesPanel;
	private MenuItem notesItem;
	private MenuItem tmItem;
	private TMThread tmThread;
	private AutoSaver autoSaver;
	MatchesPanel matchesPanel;
	TTPanel ttPanel;
	TerminologyPanel termsPanel;
	private Menu tasks;
	private Vector<MenuItem> pluginItems = new Vector<>();

	/**
	 * Starts Swordfish: the splash, then the licence check, then the main window.
	 */
	public static void main(String[] args) {
		Display.setAppName(PRODUCT);
		Display display = Display.getDefault();
		Shell hidden = new Shell(display);
		Splash splash = new Splash(hidden);
		splash.show();
		// One pass of the event loop, so the splash is painted before the licence check blocks.
		display.readAndDispatch();
		boolean licensed = checkLicense(hidden, splash);
		if (licensed) {
			Swordfish window = new Swordfish(display);
			splash.close();
			window.show();
		}
		display.dispose();
		// Exit code 1 when the licence check failed; exiting also ends the TM pass and the auto
		// saver.
		System.exit(licensed ? 0 : 1);
	}

	/**
	 * The licence check: a new user, or one whose licence is disabled, expired, invalid or needs
	 * registering, gets the licence manager; only a trial or an enabled licence passes.
	 */
	static boolean checkLicense(Shell parent, Splash splash) {
		try {
			int status = new LFile(Constants.licFile, PRODUCT).checkLicense();
			if (status != LFile.TRIAL && status != LFile.ENABLED) {
				splash.close();
				// A new trial gets no message; any other status takes the text keyed
				// "Swordfish.licence" followed by its number.
				String message = status == LFile.NEWTRIAL ? "" : Messages.getString("Swordfish.licence" + status); //$NON-NLS-1$ //$NON-NLS-2$
				LicenseManager manager = new LicenseManager(parent, Constants.licFile, PRODUCT, message,
						status == LFile.NEWTRIAL, Constants.version);
				manager.show();
				// Read again, since the user may have changed the licence in the manager.
				status = new LFile(Constants.licFile, PRODUCT).checkLicense();
			}
			return status == LFile.TRIAL || status == LFile.ENABLED;
		} catch (Exception e) {
			splash.close();
			MessageBox box = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage() != null ? e.getMessage() : Messages.getString("LicenseManager.8")); //$NON-NLS-1$
			box.open();
			return false;
		}
	}

	/**
	 * Builds the main window; main() calls it only once the licence check has passed.
	 */
	public Swordfish(Display display) {
		this.display = display;
		match100 = TranslationPanel.color("match100", "25,A8,CC"); //$NON-NLS-1$ //$NON-NLS-2$
		match90 = TranslationPanel.color("match90", "4F,B9,D6"); //$NON-NLS-1$ //$NON-NLS-2$
		match80 = TranslationPanel.color("match80", "72,C7,DE"); //$NON-NLS-1$ //$NON-NLS-2$
		match70 = TranslationPanel.color("match70", "9B,D7,E7"); //$NON-NLS-1$ //$NON-NLS-2$
		lowMatch = TranslationPanel.color("lowMatch", "C6,F0,FB"); //$NON-NLS-1$ //$NON-NLS-2$
		qtBackgroundValue = TranslationPanel.color("qtBackground", "FF,FF,CC"); //$NON-NLS-1$ //$NON-NLS-2$

		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setImage(new Image(display, "images/Icons/swordfish.png")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		// closeFile() can veto closing when the user cancels or the save fails; threads are
		// stopped and the geometry saved only when the window really closes.
		shell.addListener(SWT.Close, event -> {
			event.doit = closeFile();
			if (event.doit) {
				stopThreads();
				saveGeometry();
			}
		});
		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		tpanel = new TranslationPanel(sash);
		for (StyledText text : new StyledText[] { tpanel.getSourceText(), tpanel.getTargetText() }) {
			// The tooltip shows the tag behind the marker under the pointer, looked up in the tags
			// of the unit on screen.
			text.addListener(SWT.MouseHover, event -> text.setToolTipText(ExtendedTagInfo.getToolTip(text,
					new Point(event.x, event.y), Constants.OTAG, Constants.CTAG, tags)));
		}
		panels = new Composite(sash, SWT.NONE);
		GridLayout panelsLayout = new GridLayout();
		panelsLayout.marginWidth = 0;
		panelsLayout.marginHeight = 0;
		panels.setLayout(panelsLayout);
		matchesPanel = new MatchesPanel(panels, this);
		ttPanel = new TTPanel(panels, this);
		termsPanel = new TerminologyPanel(panels, this);
		layoutPanels();
		sash.setWeights(new int[] { 70, 30 });
		status = new Label(shell, SWT.NONE);
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createMenus();
		setTitle();
		try {
			Preferences prefs = Preferences.getInstance(Constants.preferences);
			Hashtable<String, String> geometry = prefs.get("mainWindow"); //$NON-NLS-1$
			// A missing or non-numeric value makes parseInt throw, and the window falls back to
			// 900 by 600.
			shell.setBounds(Integer.parseInt(geometry.get("x")), Integer.parseInt(geometry.get("y")), //$NON-NLS-1$ //$NON-NLS-2$
					Integer.parseInt(geometry.get("width")), Integer.parseInt(geometry.get("height"))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			shell.setSize(900, 600);
		}
		if (getPreference("autoSave", "active", "no").equals("yes")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// The interval is in seconds, 300 by default.
			startAutoSaver(Integer.parseInt(getPreference("autoSave", "interval", "300"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Opens the window and runs its event loop until it is closed.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private interface Job {
		void run() throws Exception;
	}

	private void createMenus() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		Menu file = menu(bar, "Swordfish.file"); //$NON-NLS-1$
		item(file, "openFile", this::openFile); //$NON-NLS-1$
		item(file, "saveFile", this::saveFile); //$NON-NLS-1$
		new MenuItem(file, SWT.SEPARATOR);
		item(file, "documentProperties", this::documentProperties); //$NON-NLS-1$
		item(file, "exportTMX", this::exportTMX); //$NON-NLS-1$
		item(file, "splitFile", () -> new FileSplitter(shell).show()); //$NON-NLS-1$
		item(file, "mergeFiles", () -> new FileMerger(shell).show()); //$NON-NLS-1$
		item(file, "exportTTX", this::exportTTX); //$NON-NLS-1$
		item(file, "importTTX", this::importTTX); //$NON-NLS-1$
		item(file, "fileStatusHistory", this::fileStatusHistory); //$NON-NLS-1$
		new MenuItem(file, SWT.SEPARATOR);
		item(file, "exit", () -> shell.close()); //$NON-NLS-1$

		Menu edit = menu(bar, "Swordfish.edit"); //$NON-NLS-1$
		item(edit, "findReplace", this::findReplace); //$NON-NLS-1$
		item(edit, "filters", this::filters); //$NON-NLS-1$
		new MenuItem(edit, SWT.SEPARATOR);
		item(edit, "bookmark", this::bookmark); //$NON-NLS-1$
		item(edit, "removeBookmark", this::removeBookmark); //$NON-NLS-1$
		new MenuItem(edit, SWT.SEPARATOR);
		item(edit, "textBuffers", this::textBuffers); //$NON-NLS-1$
		Menu insert = menu(edit, "Swordfish.insertBuffer"); //$NON-NLS-1$
		for (int i = 1; i <= 10; i++) {
			int n = i;
			// n is a fresh copy on each pass, so each item inserts its own buffer, 1 to 10.
			item(insert, "insertBuffer" + i, () -> insertBuffer(n)); //$NON-NLS-1$
		}
		new MenuItem(edit, SWT.SEPARATOR);
		item(edit, "textLimits", this::textLimits); //$NON-NLS-1$
		item(edit, "languages", this::languages); //$NON-NLS-1$

		Menu navigate = menu(bar, "Swordfish.navigate"); //$NON-NLS-1$
		item(navigate, "nextSegment", () -> move(1)); //$NON-NLS-1$
		item(navigate, "previousSegment", () -> move(-1)); //$NON-NLS-1$
		item(navigate, "nextBookmark", this::nextBookmark); //$NON-NLS-1$
		new MenuItem(navigate, SWT.SEPARATOR);
		item(navigate, "nextMatch", () -> { //$NON-NLS-1$
			matchesPanel.showNext();
			ttPanel.showNext();
		});
		item(navigate, "previousMatch", () -> { //$NON-NLS-1$
			matchesPanel.showPrevious();
			ttPanel.showPrevious();
		});

		Menu view = menu(bar, "Swordfish.view"); //$NON-NLS-1$
		notesItem = item(view, "notes", SWT.CHECK, this::toggleNotes); //$NON-NLS-1$
		item(view, "preview", this::preview); //$NON-NLS-1$
		item(view, "previewSettings", () -> new PreviewSettings(shell).show()); //$NON-NLS-1$

		tasks = menu(bar, "Swordfish.tasks"); //$NON-NLS-1$
		tmItem = item(tasks, "applyTM", SWT.CHECK, this::applyTM); //$NON-NLS-1$
		item(tasks, "minimumMatch", this::minimumMatch); //$NON-NLS-1$
		item(tasks, "spaceAnalysis", this::spaceAnalysis); //$NON-NLS-1$
		item(tasks, "termConsistency", this::termConsistency); //$NON-NLS-1$
		item(tasks, "autoSave", this::autoSaveConfig); //$NON-NLS-1$
		new MenuItem(tasks, SWT.SEPARATOR);
		item(tasks, "xslTransformation", //$NON-NLS-1$
				() -> new XSLTransformer(shell, fileName, Constants.preferences, Constants.catalogueFile).show());
		item(tasks, "colours", () -> new ColorOptions(shell).show()); //$NON-NLS-1$
		item(tasks, "keyboardShortcuts", () -> { //$NON-NLS-1$
			new ShortcutsDialog(shell, SHORTCUTS).show();
			// The menus are relabelled so they show the shortcuts just changed.
			label(shell.getMenuBar());
		});
		item(tasks, "languageCodes", () -> new LangCodes(shell).show()); //$NON-NLS-1$
		new MenuItem(tasks, SWT.SEPARATOR);
		item(tasks, "plugins", this::plugins); //$NON-NLS-1$
		// Plugin items go last in Tasks; plugins() removes and rebuilds them.
		addPluginItems();

		Menu databases = menu(bar, "Swordfish.databases"); //$NON-NLS-1$
		item(databases, "createDatabase", () -> new DatabaseCreator(shell).show()); //$NON-NLS-1$
		item(databases, "browseServer", () -> new BrowseServer(shell).show()); //$NON-NLS-1$
		item(databases, "removeDatabases", () -> new DatabaseRemover(shell).show()); //$NON-NLS-1$
		item(databases, "selectTMs", () -> new SelectTMDatabases(shell, Constants.preferences).show()); //$NON-NLS-1$
		item(databases, "concordance", this::concordance); //$NON-NLS-1$
		new MenuItem(databases, SWT.SEPARATOR);
		item(databases, "importTMX", //$NON-NLS-1$
				() -> new TMXImporter(shell, Constants.preferences, Constants.catalogueFile, null).show());
		item(databases, "importTBX", //$NON-NLS-1$
				() -> new TBXImporter(shell, Constants.preferences, Constants.catalogueFile).show());
		item(databases, "importGlossML", //$NON-NLS-1$
				() -> new GLSImporter(shell, Constants.preferences, Constants.catalogueFile).show());
		item(databases, "importCSV", () -> new CsvConverterDialog(shell).show()); //$NON-NLS-1$
		new MenuItem(databases, SWT.SEPARATOR);
		item(databases, "exportDatabase", () -> new TMXDBExporter(shell, Constants.preferences).show()); //$NON-NLS-1$
		item(databases, "exportDatabases", () -> new TMDBGroupExporter(shell, Constants.preferences).show()); //$NON-NLS-1$

		Menu terms = menu(bar, "Swordfish.terms"); //$NON-NLS-1$
		item(terms, "addTerm", this::addTerm); //$NON-NLS-1$
		item(terms, "searchTerm", () -> new SearchTermDialog(shell, selection(), srcLang == null ? "" : srcLang, false, //$NON-NLS-1$ //$NON-NLS-2$
				Constants.preferences).show());
		item(terms, "searchWeb", () -> new SearchWebDialog(shell, selection(), Constants.preferences).show()); //$NON-NLS-1$
		new MenuItem(terms, SWT.SEPARATOR);
		item(terms, "checkSpelling", this::checkSpelling); //$NON-NLS-1$
		item(terms, "spellingDictionaries", () -> new ConfigMyDictionaries(shell).show()); //$NON-NLS-1$
		item(terms, "changeCase", this::changeCase); //$NON-NLS-1$

		Menu help = menu(bar, "Swordfish.help"); //$NON-NLS-1$
		item(help, "about", () -> new About(shell).show()); //$NON-NLS-1$
		item(help, "licenseManager", this::licenseManager); //$NON-NLS-1$
	}

	/**
	 * Opens the licence manager; a licence disabled there closes the window.
	 */
	private void licenseManager() {
		LicenseManager manager = new LicenseManager(shell, Constants.licFile, PRODUCT, "", false, Constants.version); //$NON-NLS-1$
		manager.show();
		if (manager.isDisabled()) {
			shell.close();
		}
	}

	private Menu menu(Menu parent, String key) {
		MenuItem title = new MenuItem(parent, SWT.CASCADE);
		title.setText(Messages.getString(key));
		Menu menu = new Menu(title);
		title.setMenu(menu);
		return menu;
	}

	private MenuItem item(Menu menu, String method, Job job) {
		return item(menu, method, SWT.PUSH, job);
	}

	/**
	 * Adds the item of an action, with the text and the shortcut that the action's name gives.
	 */
	private MenuItem item(Menu menu, String method, int style, Job job) {
		MenuItem item = new MenuItem(menu, style);
		// The action name stays on the item so label(Menu) can relabel it when the shortcuts
		// change; items without it, such as plugin items, are left alone.
		item.setData(method);
		label(item, method);
		item.addListener(SWT.Selection, event -> run(job));
		return item;
	}

	private static void label(MenuItem item, String method) {
		String shortcut = ShortcutsDialog.getShortcutText(method, SHORTCUTS);
		// The shortcut text follows a tab, which SWT shows as the accelerator column of the menu.
		item.setText(Messages.getString("Swordfish." + method) + (shortcut.equals("") ? "" : '\t' + shortcut)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		item.setAccelerator(ShortcutsDialog.getShortcut(method, SHORTCUTS));
	}

	/**
	 * Gives every action item of the menu and its submenus the text and shortcut of the shortcuts
	 * file as it is now.
	 */
	private static void label(Menu menu) {
		for (MenuItem item : menu.getItems()) {
			if (item.getMenu() != null) {
				label(item.getMenu());
			} else if (item.getData() instanceof String) {
				label(item, (String) item.getData());
			}
		}
	}

	/**
	 * Every menu action goes through here, so an exception or SWTError ends in a message box
	 * rather than in the event loop; false tells callers such as closeFile() that the job failed.
	 */
	private boolean run(Job job) {
		try {
			job.run();
			return true;
		} catch (Exception | SWTError e) {
			e.printStackTrace();
			// Some exceptions carry no message, so toString() shows at least the exception class.
			error(e.getMessage() != null ? e.getMessage() : e.toString());
			return false;
		}
	}

	private void error(String message) {
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setMessage(message);
		box.open();
	}

	private void warning(String key) {
		MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		box.setMessage(Messages.getString(key));
		box.open();
	}

	private boolean noFile() {
		if (segments == null) {
			warning("Swordfish.noFile"); //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Any failure to read the preferences gives the default.
	 */
	private static String getPreference(String group, String key, String defaultValue) {
		try {
			return Preferences.getInstance(Constants.preferences).get(group, key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	private static void savePreference(String group, String key, String value) throws Exception {
		Preferences.getInstance(Constants.preferences).save(group, key, value);
	}

	private void saveGeometry() {
		try {
			Hashtable<String, String> geometry = new Hashtable<>();
			geometry.put("x", "" + shell.getBounds().x); //$NON-NLS-1$ //$NON-NLS-2$
			geometry.put("y", "" + shell.getBounds().y); //$NON-NLS-1$ //$NON-NLS-2$
			geometry.put("width", "" + shell.getBounds().width); //$NON-NLS-1$ //$NON-NLS-2$
			geometry.put("height", "" + shell.getBounds().height); //$NON-NLS-1$ //$NON-NLS-2$
			// fuzzyLevel lives in the same mainWindow group, so it is written back with the
			// geometry.
			geometry.put("fuzzyLevel", getPreference("mainWindow", "fuzzyLevel", "70")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Preferences.getInstance(Constants.preferences).save("mainWindow", geometry); //$NON-NLS-1$
		} catch (Exception e) {
			// the next start uses the default size
		}
	}

	private void setTitle() {
		String title = Messages.getString("Swordfish.title"); //$NON-NLS-1$
		if (fileName != null) {
			// The " *" after the file name marks changes not yet saved.
			title = title + " - " + new File(fileName).getName() + (saved ? "" : " *"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		shell.setText(title);
	}

	public void setSaved(boolean value) {
		saved = value;
		setTitle();
	}

	// -------------------------------------------------------------------- file

	private void openFile() throws Exception {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.xlf;*.xliff", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		String name = dialog.open();
		if (name != null) {
			openFile(name);
		}
	}

	/**
	 * Opens an XLIFF file, asking for the target language when the file has none.
	 */
	void openFile(String name) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new Catalogue(Constants.catalogueFile));
		Document document = builder.build(name);
		Element root = document.getRootElement();
		// The root must be xliff with at least one file element; anything else is refused before
		// the open file is touched.
		if (!root.getName().equals("xliff") || root.getChildren("file").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
			warning("Swordfish.notXliff"); //$NON-NLS-1$
			return;
		}
		List<Element> files = root.getChildren("file"); //$NON-NLS-1$
		// Only the first file is checked; when the language is asked for, every file gets it and
		// the document counts as changed.
		String language = files.get(0).getAttributeValue("target-language"); //$NON-NLS-1$
		boolean changed = false;
		if (language.equals("")) { //$NON-NLS-1$
			TargetLanguageRequest request = new TargetLanguageRequest(shell);
			request.show();
			language = request.getLanguage();
			if (language == null || language.equals("")) { //$NON-NLS-1$
				return;
			}
			for (Element f : files) {
				f.setAttribute("target-language", language); //$NON-NLS-1$
			}
			changed = true;
		}
		// The current file is closed only once the new one has parsed and has a language, so a
		// failure or a cancel up to here keeps it open.
		if (!closeFile()) {
			return;
		}
		doc = document;
		fileName = name;
		srcLang = files.get(0).getAttributeValue("source-language"); //$NON-NLS-1$
		tgtLang = language;
		segments = new Vector<>();
		for (Element f : files) {
			collectUnits(f.getChild("body")); //$NON-NLS-1$
		}
		// A new file starts with no unit looked up and every filter cleared, so all units are
		// shown.
		visited = new Vector<>();
		filter = new Hashtable<>();
		sourceFilter = ".*"; //$NON-NLS-1$
		targetFilter = ".*"; //$NON-NLS-1$
		applyFilters();
		// This is 0 only when the file has no units, as nothing is filtered yet.
		segnum = shown.isEmpty() ? 0 : shown.get(0);
		setSaved(!changed);
		if (getPreference("view", "notesPanel", "no").equals("yes") && notesPanel == null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			toggleNotes();
		}
		displaySegment();
	}

	/**
	 * Takes the trans-units of a body and its nested groups in document order; a file without a
	 * body adds nothing.
	 */
	private void collectUnits(Element e) {
		if (e == null) {
			return;
		}
		for (Element child : e.getChildren()) {
			if (child.getName().equals("trans-unit")) { //$NON-NLS-1$
				segments.add(child);
			} else if (child.getName().equals("group")) { //$NON-NLS-1$
				collectUnits(child);
			}
		}
	}

	/**
	 * Saves the open file, the target on screen included.
	 */
	void saveFile() throws Exception {
		if (noFile()) {
			return;
		}
		// The edit on screen goes into the document first; a target whose tags do not nest stops
		// the save before anything is written.
		saveCurrTarget();
		try (OutputStream out = new FileOutputStream(fileName)) {
			new XMLOutputter().output(doc, out);
		}
		setSaved(true);
	}

	/**
	 * Offers to save a changed file, then forgets it.
	 * 
	 * @return false when the user cancels
	 */
	private boolean closeFile() {
		if (segments == null) {
			return true;
		}
		try {
			// A target that cannot be stored keeps the file open, so the edit is not lost.
			saveCurrTarget();
		} catch (Exception e) {
			error(e.getMessage());
			return false;
		}
		if (!saved) {
			MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
			box.setMessage(Messages.getString("Swordfish.saveChanges")); //$NON-NLS-1$
			int answer = box.open();
			if (answer == SWT.CANCEL) {
				return false;
			}
			if (answer == SWT.YES) {
				// A failed save keeps the file open as well.
				if (!run(this::saveFile)) {
					return false;
				}
			}
		}
		// The TM pass works on segments, which is cleared below.
		if (tmThread != null) {
			tmThread.setStatus(TMThread.STOP);
			tmItem.setSelection(false);
		}
		segments = null;
		doc = null;
		fileName = null;
		saved = true;
		return true;
	}

	private void stopThreads() {
		if (tmThread != null) {
			tmThread.setStatus(TMThread.STOP);
		}
		if (autoSaver != null) {
			autoSaver.setActive(false);
		}
	}

	@Override
	public void autoSave() {
		// Called from the auto saver's thread; the work runs later on the UI thread, by which time
		// the window may be gone or the file closed.
		display.asyncExec(() -> {
			if (!shell.isDisposed() && segments != null) {
				run(() -> {
					// The edit on screen may be the only change, so it is stored before saved is
					// tested.
					saveCurrTarget();
					if (!saved) {
						saveFile();
					}
				});
			}
		});
	}

	private void autoSaveConfig() throws Exception {
		int interval = Integer.parseInt(getPreference("autoSave", "interval", "300")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		AutoSaveConfig config = new AutoSaveConfig(shell, interval, autoSaver != null);
		if (config.show() != SWT.OK) {
			return;
		}
		savePreference("autoSave", "interval", "" + config.getSeconds()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		savePreference("autoSave", "active", config.isEnabled() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The old saver is stopped before a new one starts, so at most one runs.
		if (autoSaver != null) {
			autoSaver.setActive(false);
			autoSaver = null;
		}
		if (config.isEnabled()) {
			startAutoSaver(config.getSeconds());
		}
	}

	private void startAutoSaver(int seconds) {
		autoSaver = new AutoSaver(this, seconds);
		// A daemon thread does not keep the program alive after the window closes.
		autoSaver.setDaemon(true);
		autoSaver.start();
	}

	private void documentProperties() throws Exception {
		if (noFile()) {
			return;
		}
		Hashtable<String, String> properties = new Hashtable<>();
		// The three keys start empty, so the dialog always gets all of them.
		for (String key : new String[] { "customer", "project", "subject" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			properties.put(key, ""); //$NON-NLS-1$
		}
		// Reading does not create the group, so merely looking leaves the document unchanged.
		Element group = propertiesGroup(false);
		if (group != null) {
			for (Element prop : group.getChildren("prop")) { //$NON-NLS-1$
				properties.put(prop.getAttributeValue("prop-type"), prop.getText()); //$NON-NLS-1$
			}
		}
		DocumentProperties dialog = new DocumentProperties(shell, properties);
		dialog.show();
		if (dialog.wasCancelled()) {
			return;
		}
		group = propertiesGroup(true);
		// The group is rewritten with only the three props; any other prop it held is dropped.
		group.setContent(new Vector<XMLNode>());
		Hashtable<String, String> values = dialog.getProperties();
		for (String key : new String[] { "customer", "project", "subject" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Element prop = new Element("prop"); //$NON-NLS-1$
			prop.setAttribute("prop-type", key); //$NON-NLS-1$
			prop.setText(values.get(key));
			group.addContent(prop);
		}
		setSaved(false);
	}

	/**
	 * The document properties are kept in the header of the first file, as the props of the
	 * prop-group named "project_data".
	 */
	private Element propertiesGroup(boolean create) {
		Element file = doc.getRootElement().getChild("file"); //$NON-NLS-1$
		Element header = file.getChild("header"); //$NON-NLS-1$
		if (header == null) {
			if (!create) {
				return null;
			}
			header = new Element("header"); //$NON-NLS-1$
			List<XMLNode> content = file.getContent();
			// The header goes first in the file element, ahead of body, as XLIFF orders them.
			content.add(0, header);
			file.setContent(content);
		}
		for (Element group : header.getChildren("prop-group")) { //$NON-NLS-1$
			if (group.getAttributeValue("name").equals("project_data")) { //$NON-NLS-1$ //$NON-NLS-2$
				return group;
			}
		}
		if (!create) {
			return null;
		}
		Element group = new Element("prop-group"); //$NON-NLS-1$
		group.setAttribute("name", "project_data"); //$NON-NLS-1$ //$NON-NLS-2$
		header.addContent(group);
		return group;
	}

	private void exportTTX() throws Exception {
		if (noFile()) {
			return;
		}
		saveCurrTarget();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.ttx" }); //$NON-NLS-1$
		dialog.setFilterPath(new File(fileName).getAbsoluteFile().getParent());
		// The default name keeps the XLIFF extension: a.xlf becomes a.xlf.ttx.
		dialog.setFileName(new File(fileName).getName() + ".ttx"); //$NON-NLS-1$
		String name = dialog.open();
		if (name != null) {
			TTXExporter.saveTTX(name, fileName, segments, srcLang, tgtLang);
		}
	}

	/**
	 * Puts the targets of a TTX file that Export TTX wrote back into the translatable units, whose
	 * order its ids give. A tag of the TTX target becomes the inline element of the source with its
	 * id and text (failing that, its id alone), holding the tag's text when it is a g or mrk.
	 */
	private void importTTX() throws Exception {
		if (noFile()) {
			return;
		}
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.ttx" }); //$NON-NLS-1$
		dialog.setFilterPath(new File(fileName).getAbsoluteFile().getParent());
		String name = dialog.open();
		if (name != null) {
			importTTX(name);
		}
	}

	void importTTX(String name) throws Exception {
		saveCurrTarget();
		TTXImporter importer = new TTXImporter(name);
		if (!importer.isValid()) {
			error(importer.getReason());
			return;
		}
		Hashtable<String, Element> translations = importer.getTranslations();
		for (String id : translations.keySet()) {
			// The id of a TTX translation is the index of its unit in segments.
			Element unit = segments.get(Integer.parseInt(id));
			if (unit.getAttributeValue("translate").equals("no")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			Vector<XMLNode> content = new Vector<>();
			for (XMLNode n : translations.get(id).getContent()) {
				if (n.getNodeType() == XMLNode.TEXT_NODE) {
					content.add(new TextNode(((TextNode) n).getText()));
				} else if (n.getNodeType() == XMLNode.ELEMENT_NODE) {
					// The DisplayText of a tag, without its « and » marks, is the id of the inline
					// element it stands for.
					String tag = ((Element) n).getAttributeValue("DisplayText").replaceAll("[\u00ab\u00bb]", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Element inline = findInline(unit.getChild("source"), tag, ((Element) n).getText()); //$NON-NLS-1$
					if (inline == null) {
						inline = findInline(unit.getChild("source"), tag, null); //$NON-NLS-1$
					}
					// A tag whose id the source lacks is dropped from the target.
					if (inline != null) {
						Element copy = new Element(""); //$NON-NLS-1$
						copy.clone(inline);
						if (copy.getName().equals("g") || copy.getName().equals("mrk")) { //$NON-NLS-1$ //$NON-NLS-2$
							copy.setText(((Element) n).getText());
						}
						content.add(copy);
					}
				}
			}
			// The content of the target is replaced; its attributes stay.
			target(unit).setContent(content);
		}
		setSaved(false);
		displaySegment();
	}

	/**
	 * Exports the file, saved first when it has changed, to TMX.
	 */
	private void exportTMX() throws Exception {
		if (noFile()) {
			return;
		}
		saveCurrTarget();
		// The exporter reads the file from disk, so unsaved changes are written first.
		if (!saved) {
			saveFile();
		}
		new ExportTMX(shell, fileName, Constants.catalogueFile).show();
	}

	private void fileStatusHistory() throws Exception {
		if (noFile()) {
			return;
		}
		saveCurrTarget();
		new FileStatusDialog(shell, this, fileName, doc, Constants.preferences).show();
	}

	/**
	 * @return the plugins file in the preferences folder, made empty when it does not exist
	 */
	static String pluginsFile() throws IOException {
		File file = new File(Preferences.getPreferencesDir(), "plugins.xml"); //$NON-NLS-1$
		if (!file.exists()) {
			try (OutputStream out = new FileOutputStream(file)) {
				new XMLOutputter().output(new Document(null, "plugins", null, null), out); //$NON-NLS-1$
			}
		}
		return file.getPath();
	}

	private void plugins() throws Exception {
		new PluginsManagement(shell, pluginsFile(), SHORTCUTS).show();
		for (MenuItem item : pluginItems) {
			item.dispose();
		}
		pluginItems.clear();
		addPluginItems();
	}

	/**
	 * Adds an item to the Tasks menu for each plugin, with the plugin's shortcut.
	 */
	private void addPluginItems() {
		try {
			for (Hashtable<String, String> plugin : PluginsManagement.loadPlugins(pluginsFile())) {
				String name = plugin.get("name"); //$NON-NLS-1$
				MenuItem item = new MenuItem(tasks, SWT.PUSH);
				item.setText(name);
				item.setAccelerator(ShortcutsDialog.getShortcut(yes(plugin, "shortcut-alt"), yes(plugin, "shortcut-shift"), //$NON-NLS-1$ //$NON-NLS-2$
						yes(plugin, "shortcut-ctrl"), plugin.get("shortcut-key"), yes(plugin, "shortcut-cmd"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				item.addListener(SWT.Selection, event -> run(() -> runPlugin(name)));
				pluginItems.add(item);
			}
		} catch (Exception e) {
			// A plugins file that cannot be read leaves the menu without plugin items.
			e.printStackTrace();
		}
	}

	private static String yes(Hashtable<String, String> plugin, String key) {
		// Any value but "yes", a missing one included, counts as "no".
		return "yes".equals(plugin.get(key)) ? "yes" : "no"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Runs a plugin: one that takes the segment gets the unit on screen in its exchange file, and
	 * the unit it writes back there replaces it; one that takes the document gets the saved file,
	 * which is opened again when the plugin gives something back.
	 */
	void runPlugin(String name) throws Exception {
		Hashtable<String, String> plugin = PluginsManagement.getPluginSettings(pluginsFile(), name);
		// An unknown plugin gets "" here and is run with no input.
		String output = plugin == null ? "" : plugin.get(PluginsConfiguration.OUTPUTTOPLUGIN); //$NON-NLS-1$
		if ((output.equals(PluginsConfiguration.SEGMENT) || output.equals(PluginsConfiguration.DOCUMENT)) && noFile()) {
			return;
		}
		if (output.equals(PluginsConfiguration.DOCUMENT)) {
			// Saving first also leaves closeFile() inside openFile() nothing to ask.
			saveFile();
			PluginsManagement.sendDocument(pluginsFile(), name, fileName);
			if (!plugin.get(PluginsConfiguration.INPUTFROMPLUGIN).equals(PluginsConfiguration.NONE)) {
				int current = segnum;
				openFile(fileName);
				// The plugin may have removed units, so the old index is clamped to the last one;
				// gotoSegment counts from 1.
				gotoSegment(Math.min(current, segments.size() - 1) + 1);
			}
			return;
		}
		if (output.equals(PluginsConfiguration.SEGMENT)) {
			saveCurrTarget();
			PluginsManagement.sendSegment(pluginsFile(), name, segments.get(segnum));
		}
		Element result = PluginsManagement.runPlugin(pluginsFile(), name);
		if (result != null) {
			segments.get(segnum).clone(result);
			setSaved(false);
			displaySegment();
		}
	}

	/**
	 * @return the first inline element with that id and, unless text is null, that text
	 */
	private static Element findInline(Element e, String id, String text) {
		// Depth first, a parent before its children.
		for (Element child : e.getChildren()) {
			if (child.getAttributeValue("id").equals(id) && (text == null || child.getText().equals(text))) { //$NON-NLS-1$
				return child;
			}
			Element found = findInline(child, id, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return the target of a unit, added after its source when it has none
	 */
	private Element target(Element unit) {
		Element target = unit.getChild("target"); //$NON-NLS-1$
		if (target == null) {
			target = new Element("target"); //$NON-NLS-1$
			target.setAttribute("xml:lang", tgtLang); //$NON-NLS-1$
			List<XMLNode> content = unit.getContent();
			// Without a source, indexOf gives -1 and the target goes first.
			content.add(content.indexOf(unit.getChild("source")) + 1, target); //$NON-NLS-1$
			unit.setContent(content);
		}
		return target;
	}

	// -------------------------------------------------------------------- segments

	/**
	 * Shows the unit segnum.
	 */
	public void displaySegment() {
		if (segments == null || segments.isEmpty()) {
			tpanel.setSource(""); //$NON-NLS-1$
			tpanel.setTarget(""); //$NON-NLS-1$
			status.setText(""); //$NON-NLS-1$
			matchesPanel.cleanScreen();
			ttPanel.cleanScreen();
			termsPanel.cleanScreen();
			return;
		}
		Element unit = segments.get(segnum);
		// Markers are numbered per unit; the source is marked first, so a tag that recurs in the
		// target gets the same number.
		tags = new Hashtable<>();
		String source = markTags(unit.getChild("source")); //$NON-NLS-1$
		tpanel.setSource(source);
		Element target = unit.getChild("target"); //$NON-NLS-1$
		tpanel.setTarget(target == null ? "" : markTags(target)); //$NON-NLS-1$
		boolean translatable = !unit.getAttributeValue("translate", "yes").equals("no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		tpanel.setEditable(translatable);
		// the unit on screen is looked up once, unless the TM pass did it
		if (translatable && !visited.contains(segnum)) {
			// On the UI thread the syncExec calls inside applyTM run at once, so the lookup is
			// done before the matches are shown.
			applyTM(segnum, false, false);
			visited.add(segnum);
		}
		List<Element> matches = unit.getChildren("alt-trans"); //$NON-NLS-1$
		matchesPanel.displayMatches(matches, tags, source);
		ttPanel.displayMatches(matches, tags);
		termsPanel.setLanguages(srcLang, tgtLang);
		termsPanel.displayTerms(translatable ? findTerms(unit) : new Vector<>());
		termsPanel.setColumnWidths();
		if (notesPanel != null) {
			notesPanel.displayNotes(unit.getChildren("note")); //$NON-NLS-1$
		}
		updateStatus();
	}

	private void updateStatus() {
		Element unit = segments.get(segnum);
		// The unit number is shown from 1, then the unit count, the number of units shown and the
		// length of the target with its markers.
		String text = MessageFormat.format(Messages.getString("Swordfish.status"), segnum + 1, segments.size(), //$NON-NLS-1$
				shown.size(), tpanel.getTarget().length());
		if (!unit.getAttributeValue("maxwidth").equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
			text = text + MessageFormat.format(Messages.getString("Swordfish.limits"), //$NON-NLS-1$
					unit.getAttributeValue("minwidth", "0"), unit.getAttributeValue("maxwidth")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (!unit.getPI("bookmark").isEmpty()) { //$NON-NLS-1$
			text = text + MessageFormat.format(Messages.getString("Swordfish.bookmarked"), //$NON-NLS-1$
					unit.getPI("bookmark").get(0).getData()); //$NON-NLS-1$
		}
		status.setText(text);
	}

	/**
	 * @return the text of a source or target with a «n» marker for each tag; tags not yet in the
	 *         table of the unit on screen are added to it
	 */
	private String markTags(Element e) {
		return markTags(e, new HashSet<Integer>());
	}

	private String markTags(Element e, Set<Integer> used) {
		StringBuilder result = new StringBuilder();
		for (XMLNode n : e.getContent()) {
			if (n.getNodeType() == XMLNode.TEXT_NODE) {
				result.append(((TextNode) n).getText());
			} else if (n.getNodeType() == XMLNode.ELEMENT_NODE) {
				Element child = (Element) n;
				String name = child.getName();
				// g, mrk and sub become an opening and a closing marker around their content,
				// which stays editable; an empty one becomes a single marker, as does any other
				// element with all it holds.
				if (name.equals("g") || name.equals("mrk") || name.equals("sub")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					StringBuilder start = new StringBuilder("<" + name); //$NON-NLS-1$
					for (Attribute a : child.getAttributes()) {
						start.append(' ').append(a.toString());
					}
					if (child.getContent().isEmpty()) {
						result.append(marker(start + "/>", used)); //$NON-NLS-1$
					} else {
						result.append(marker(start + ">", used)); //$NON-NLS-1$
						result.append(markTags(child, used));
						result.append(marker("</" + name + ">", used)); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					result.append(marker(child.toString(), used));
				}
			}
		}
		return result.toString();
	}

	private String marker(String tag, Set<Integer> used) {
		// A number is reused only when no marker of this element took it yet: two </g> in one
		// target get two numbers, but a tag the source already numbered keeps that number in the
		// target.
		for (Integer key : tags.keySet()) {
			if (tags.get(key).equals(tag) && !used.contains(key)) {
				used.add(key);
				return Constants.OTAG + key + Constants.CTAG;
			}
		}
		// Numbers are only added while a unit is on screen, so the keys are 1 to size and size + 1
		// is always unused.
		Integer key = tags.size() + 1;
		tags.put(key, tag);
		used.add(key);
		return Constants.OTAG + key + Constants.CTAG;
	}

	/**
	 * Puts the text of the editor into the target of the unit on screen, its markers turned back
	 * into the tags they stand for.
	 * 
	 * @throws Exception when the text holds a marker of no tag or the tags do not nest
	 */
	public void saveCurrTarget() throws Exception {
		if (segments == null || segments.isEmpty()) {
			return;
		}
		Element unit = segments.get(segnum);
		Element target = unit.getChild("target"); //$NON-NLS-1$
		String text = tpanel.getTarget();
		// An unchanged target is left alone, so merely showing a unit does not mark the file
		// changed.
		if (text.equals(target == null ? "" : markTags(target))) { //$NON-NLS-1$
			return;
		}
		StringBuilder xml = new StringBuilder("<target>"); //$NON-NLS-1$
		Matcher m = Pattern.compile(Pattern.quote(Constants.OTAG) + "(\\d+)" + Pattern.quote(Constants.CTAG)) //$NON-NLS-1$
				.matcher(text);
		int last = 0;
		// Each marker becomes the tag it stands for: "«1»Hola«2»" with 1 = <g id="1"> and 2 = </g>
		// gives <target><g id="1">Hola</g></target>.
		while (m.find()) {
			String tag = tags.get(Integer.valueOf(m.group(1)));
			if (tag == null) {
				throw new IOException(MessageFormat.format(Messages.getString("Swordfish.unknownTag"), m.group())); //$NON-NLS-1$
			}
			xml.append(TextUtil.cleanString(text.substring(last, m.start()))).append(tag);
			last = m.end();
		}
		xml.append(TextUtil.cleanString(text.substring(last))).append("</target>"); //$NON-NLS-1$
		Element parsed;
		// Markers out of order, such as «2» before «1», give XML that does not parse.
		try {
			parsed = new SAXBuilder().build(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)))
					.getRootElement();
		} catch (Exception e) {
			throw new IOException(Messages.getString("Swordfish.badTags"), e); //$NON-NLS-1$
		}
		// Only the content changes; the attributes of the target, such as state, are kept.
		target(unit).setContent(parsed.getContent());
		setSaved(false);
	}

	/**
	 * Moves to the next (1) or previous (-1) unit that the filters show.
	 */
	private void move(int step) throws Exception {
		if (noFile() || shown.isEmpty()) {
			return;
		}
		saveCurrTarget();
		int position = shown.indexOf(segnum);
		if (position == -1) {
			// When the unit on screen is filtered out, next goes to the first unit shown and
			// previous to the last.
			position = step > 0 ? -1 : shown.size();
		}
		position = position + step;
		// At either end nothing moves.
		if (position >= 0 && position < shown.size()) {
			segnum = shown.get(position);
			displaySegment();
		}
	}

	/**
	 * Shows unit number n, counted from 1.
	 */
	public void gotoSegment(int n) {
		run(() -> {
			saveCurrTarget();
			segnum = n - 1;
			displaySegment();
		});
	}

	public Font getFont() {
		return tpanel.getFont();
	}

	/**
	 * @return the text of an element without its inline markup
	 */
	public static String extractPureText(Element e) {
		return TextUtil.extractText(e);
	}

	/**
	 * Re-lays out the column of panels beside the editor: the expanded panels share its height,
	 * a collapsed one keeps only its title.
	 */
	public void layoutPanels() {
		layoutPanel(matchesPanel, matchesPanel.isExpanded());
		layoutPanel(ttPanel, ttPanel.isExpanded());
		layoutPanel(termsPanel, termsPanel.isExpanded());
		panels.layout(true, true);
	}

	private static void layoutPanel(Composite panel, boolean expanded) {
		GridData data = new GridData(expanded ? GridData.FILL_BOTH : GridData.FILL_HORIZONTAL);
		if (expanded) {
			// A zero height hint lets the expanded panels share the space equally rather than by
			// their preferred heights.
			data.heightHint = 0;
		}
		panel.setLayoutData(data);
	}

	/**
	 * Flags the match selected in the matches panel in the memory it came from.
	 */
	public void flagItem() {
		matchesPanel.flagItem();
	}

	// -------------------------------------------------------------------- matches and terms

	/**
	 * @return the highest match-quality of the alt-trans elements, 0 when there is none
	 */
	public int highestMatchQuality(List<Element> matches) {
		int highest = 0;
		for (Element match : matches) {
			try {
				// A quality such as "85.5" rounds to 86; one such as "85%" does not parse and is
				// skipped.
				highest = Math.max(highest, Math.round(Float.parseFloat(match.getAttributeValue("match-quality", "0")))); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (NumberFormatException e) {
				// a quality that is no number counts as none
			}
		}
		return highest;
	}

	/**
	 * Looks up unit i in the memories chosen for translation and adds their matches to it as
	 * alt-trans, with the quick translations that the term databases give. The TM pass calls it
	 * from its own thread, always with both flags false; they are not used.
	 */
	public void applyTM(int i, boolean unused1, boolean unused2) {
		Element unit = segments.get(i);
		// The level is a percentage, rounded: "72.6" gives 73.
		int fuzzyLevel = Math.round(Float.parseFloat(getPreference("mainWindow", "fuzzyLevel", "70"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Vector<SwordfishTM> memories = new Vector<>();
		Vector<SwordfishTM> termDatabases = new Vector<>();
		try {
			Preferences prefs = Preferences.getInstance(Constants.preferences);
			Hashtable<String, String> enabled = prefs.get("enabledDBs"); //$NON-NLS-1$
			// a database removed from the list since it was chosen is left out
			for (String name : enabled.keySet()) {
				if (SwordfishTM.exists(name)) {
					// An empty value in enabledDBs is passed as 0.
					memories.add(new SwordfishTM(name, enabled.get(name).equals("") ? 0 : Integer.parseInt(enabled.get(name)))); //$NON-NLS-1$
				}
			}
			for (String name : prefs.get("enabledTermDBs").keySet()) { //$NON-NLS-1$
				if (SwordfishTM.exists(name)) {
					termDatabases.add(new SwordfishTM(name, 0));
				}
			}
			Vector<Element> found = new Vector<>();
			for (SwordfishTM memory : memories) {
				found.addAll(memory.searchText(unit, srcLang, tgtLang, fuzzyLevel, false));
			}
			// the TM pass runs off the UI thread, which alone changes the document
			display.syncExec(() -> addMatches(unit, found));
			// the quick translations are built from the unit's matches, the ones just found included
			Element copy = new Element("trans-unit"); //$NON-NLS-1$
			// addMatches holds the same lock, so clone() never runs while matches are being added.
			synchronized (unit) {
				copy.clone(unit);
			}
			Vector<Element> quick = TermTranslation.translate(copy, srcLang, tgtLang, fuzzyLevel, false, memories,
					termDatabases, false);
			display.syncExec(() -> addMatches(unit, quick));
		} catch (Exception e) {
			// A failed lookup is only printed; the unit keeps the matches added so far.
			e.printStackTrace();
		} finally {
			// Every database opened is closed, even when the lookup failed.
			for (SwordfishTM db : memories) {
				close(db);
			}
			for (SwordfishTM db : termDatabases) {
				close(db);
			}
		}
	}

	private static void addMatches(Element unit, Vector<Element> found) {
		synchronized (unit) {
			for (Element match : SwordfishTM.sortMatches(found)) {
				// A match the unit already holds, as List.contains sees it, is not added again, so
				// repeated lookups do not pile up.
				if (!unit.getChildren("alt-trans").contains(match)) { //$NON-NLS-1$
					unit.addContent(match);
				}
			}
		}
	}

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+"); //$NON-NLS-1$
	private static final int LONGEST_TERM = 5;

	/**
	 * @return the terms of the term databases chosen for translation that the source of a unit
	 *         holds, of up to five words, with their translations
	 */
	private Vector<Hashtable<String, String>> findTerms(Element unit) {
		Vector<Hashtable<String, String>> result = new Vector<>();
		String text = TextUtil.extractText(unit.getChild("source")); //$NON-NLS-1$
		Vector<int[]> words = new Vector<>();
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			words.add(new int[] { m.start(), m.end() });
		}
		try {
			for (String name : Preferences.getInstance(Constants.preferences).get("enabledTermDBs").keySet()) { //$NON-NLS-1$
				if (!SwordfishTM.exists(name)) {
					continue;
				}
				// Each database is opened for this call and closed when it is done.
				SwordfishTM db = new SwordfishTM(name, 0);
				try {
					for (int i = 0; i < words.size(); i++) {
						// Every run of one to five consecutive words is looked up: "red car door"
						// gives red, red car, red car door, car, car door and door.
						for (int n = 1; n <= LONGEST_TERM && i + n <= words.size(); n++) {
							// The phrase runs from the start of its first word to the end of its
							// last, keeping what stands between them, as in "car-door".
							String phrase = text.substring(words.get(i)[0], words.get(i + n - 1)[1]);
							for (TU tu : db.searchText(phrase, srcLang, tgtLang, false)) {
								Hashtable<String, String> term = new Hashtable<>();
								term.put("srcText", phrase); //$NON-NLS-1$
								term.put("tgtText", tu.getTuv(tgtLang).getPureText()); //$NON-NLS-1$
								result.add(term);
							}
						}
					}
				} finally {
					close(db);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static void close(SwordfishTM db) {
		try {
			db.close();
		} catch (Exception e) {
			// already closed
		}
	}

	/**
	 * Starts the TM pass over the units, or stops it.
	 */
	private void applyTM() {
		// The same item stops a pass that is still running.
		if (tmThread != null && tmThread.getStatus() != TMThread.STOP) {
			tmThread.setStatus(TMThread.STOP);
			tmItem.setSelection(false);
			return;
		}
		if (noFile()) {
			// The check item toggled itself on the click, so it is turned back off.
			tmItem.setSelection(false);
			return;
		}
		tmThread = new TMThread(this);
		tmThread.setDaemon(true);
		tmThread.start();
		tmItem.setSelection(true);
	}

	private void minimumMatch() throws Exception {
		MinimumMatchPercentage dialog = new MinimumMatchPercentage(shell,
				Float.parseFloat(getPreference("mainWindow", "fuzzyLevel", "70"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dialog.show();
		savePreference("mainWindow", "fuzzyLevel", "" + dialog.getNumber()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Replaces the target on screen with a match target, tags included.
	 */
	public void acceptAltTrans(Element target) {
		// markTags adds the match's tags to the table of the unit on screen, so saveCurrTarget()
		// can turn its markers back.
		tpanel.setTarget(markTags(target));
	}

	/**
	 * Replaces the target on screen with the text of a match target.
	 */
	public void acceptPureText(Element target) {
		tpanel.setTarget(extractPureText(target));
	}

	/**
	 * Inserts a term into the target at the caret.
	 */
	public void acceptTerm(String term) {
		tpanel.getTargetText().insert(term);
	}

	private void addTerm() throws Exception {
		String database = getPreference("translationOptions", "defaultTermDB", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (database.equals("")) { //$NON-NLS-1$
			DatabaseSelector selector = new DatabaseSelector(shell);
			selector.show();
			database = selector.getDatabase();
			if (database.equals("")) { //$NON-NLS-1$
				return;
			}
		}
		new AddTermDialog(shell, Constants.preferences, tpanel.getSourceText().getSelectionText(),
				tpanel.getTargetText().getSelectionText(), srcLang, tgtLang, database).show();
	}

	/**
	 * @return the text selected in the source, or else in the target
	 */
	private String selection() {
		String text = tpanel.getSourceText().getSelectionText();
		return text.equals("") ? tpanel.getTargetText().getSelectionText() : text; //$NON-NLS-1$
	}

	private void concordance() {
		ConcordanceSearch search = new ConcordanceSearch(shell, Constants.preferences);
		search.setFont(getFont());
		search.setSearchText(selection());
		if (srcLang != null) {
			search.setlanguage(srcLang);
		}
		search.show();
	}

	private void checkSpelling() throws Exception {
		if (noFile()) {
			return;
		}
		MySpellChecker checker = new MySpellChecker(shell, tgtLang, getFont());
		checker.setTarget(tpanel.getTarget());
		checker.show();
		if (!checker.isCancelled()) {
			tpanel.setTarget(checker.getTarget());
		}
	}

	private void changeCase() {
		if (noFile()) {
			return;
		}
		StyledText target = tpanel.getTargetText();
		Point selection = target.getSelection();
		// With no selection the whole target is changed.
		if (selection.x == selection.y) {
			selection = new Point(0, target.getCharCount());
		}
		// StyledText.getText(start, end) includes end, hence y - 1.
		ChangeCaseDialog dialog = new ChangeCaseDialog(shell, target.getText(selection.x, selection.y - 1), tgtLang);
		dialog.show();
		if (!dialog.wasCancelled()) {
			target.replaceTextRange(selection.x, selection.y - selection.x, dialog.getString());
		}
	}

	// -------------------------------------------------------------------- notes and bookmarks

	private void toggleNotes() {
		if (notesPanel != null) {
			notesPanel.close();
			return;
		}
		notesPanel = new NotesPanel(shell, this);
		notesItem.setSelection(true);
		run(() -> savePreference("view", "notesPanel", "yes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (segments != null && !segments.isEmpty()) {
			notesPanel.displayNotes(segments.get(segnum).getChildren("note")); //$NON-NLS-1$
		}
	}

	public void hideNotes() {
		notesPanel = null;
		notesItem.setSelection(false);
	}

	public Element addNote(String text) {
		Element note = new Element("note"); //$NON-NLS-1$
		note.setText(text);
		segments.get(segnum).addContent(note);
		return note;
	}

	public void deleteNote(Element note) {
		segments.get(segnum).removeChild(note);
	}

	/**
	 * A bookmark is a "bookmark" processing instruction in its unit, holding the comment.
	 */
	private void bookmark() {
		if (noFile()) {
			return;
		}
		Element unit = segments.get(segnum);
		List<PI> marks = unit.getPI("bookmark"); //$NON-NLS-1$
		BookmarkDialog dialog = new BookmarkDialog(shell, marks.isEmpty(), marks.isEmpty() ? "" : marks.get(0).getData()); //$NON-NLS-1$
		dialog.show();
		if (!dialog.wasCanceled()) {
			// A unit holds at most one bookmark: the old one is removed before the new one is
			// added.
			unit.removePI("bookmark"); //$NON-NLS-1$
			unit.addContent(new PI("bookmark", dialog.getComment())); //$NON-NLS-1$
			setSaved(false);
			updateStatus();
		}
	}

	private void removeBookmark() {
		if (noFile()) {
			return;
		}
		segments.get(segnum).removePI("bookmark"); //$NON-NLS-1$
		setSaved(false);
		updateStatus();
	}

	private void nextBookmark() throws Exception {
		if (noFile()) {
			return;
		}
		// Starts after the unit on screen and wraps round; i = size comes back to it last. The
		// filters are not applied.
		for (int i = 1; i <= segments.size(); i++) {
			int n = (segnum + i) % segments.size();
			if (!segments.get(n).getPI("bookmark").isEmpty()) { //$NON-NLS-1$
				gotoSegment(n + 1);
				return;
			}
		}
		warning("Swordfish.noBookmarks"); //$NON-NLS-1$
	}

	// -------------------------------------------------------------------- editing

	private void textBuffers() {
		String[] buffers = new String[10];
		for (int i = 0; i < 10; i++) {
			buffers[i] = getPreference("buffers", "buffer" + (i + 1), ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		new BuffersView(shell, buffers).show();
	}

	private void insertBuffer(int n) {
		tpanel.getTargetText().insert(getPreference("buffers", "buffer" + n, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Sets the length limits of the units as XLIFF maxwidth and minwidth in characters; a
	 * percentage is taken of the length of each source.
	 */
	private void textLimits() {
		if (noFile()) {
			return;
		}
		Element current = segments.get(segnum);
		TextLimits dialog = new TextLimits(shell);
		dialog.setCurrValues(current.getAttributeValue("maxwidth"), current.getAttributeValue("minwidth")); //$NON-NLS-1$ //$NON-NLS-2$
		dialog.show();
		if (dialog.cancelled()) {
			return;
		}
		Vector<Element> units = new Vector<>();
		if (dialog.allSegments()) {
			units.addAll(segments);
		} else {
			units.add(current);
		}
		for (Element unit : units) {
			// A value that is no number throws at the first unit, before any unit is changed.
			float max = Float.parseFloat(dialog.getMaximum().trim());
			float min = Float.parseFloat(dialog.getMinimum().trim());
			if (dialog.isPercentages()) {
				int length = extractPureText(unit.getChild("source")).length(); //$NON-NLS-1$
				// With percentages, a 40-character source with max 150 and min 50 gives maxwidth
				// 60 and minwidth 20.
				max = length * max / 100;
				min = length * min / 100;
			}
			unit.setAttribute("maxwidth", "" + Math.round(max)); //$NON-NLS-1$ //$NON-NLS-2$
			unit.setAttribute("minwidth", "" + Math.round(min)); //$NON-NLS-1$ //$NON-NLS-2$
			unit.setAttribute("size-unit", "char"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setSaved(false);
		updateStatus();
	}

	private void languages() {
		if (noFile()) {
			return;
		}
		LanguageSelector selector = new LanguageSelector(shell, srcLang, tgtLang);
		selector.show();
		if (selector.wasCancelled()) {
			return;
		}
		srcLang = selector.getSrcLanguage();
		tgtLang = selector.getTgtLanguage();
		// Every file element gets the same pair.
		for (Element f : doc.getRootElement().getChildren("file")) { //$NON-NLS-1$
			f.setAttribute("source-language", srcLang); //$NON-NLS-1$
			f.setAttribute("target-language", tgtLang); //$NON-NLS-1$
		}
		setSaved(false);
	}

	// -------------------------------------------------------------------- find and filters

	private void findReplace() throws Exception {
		if (noFile()) {
			return;
		}
		FindWindow window = new FindWindow(shell, this);
		window.setLastSearch(lastFind);
		window.setWhereToSearch(lastWhere);
		window.setCaseSensitive(lastCase);
		window.setIsRegExp(lastRegExp);
		window.show();
		int result = window.getResult();
		if (result == FindWindow.CANCEL || result == FindWindow.CLOSE) {
			return;
		}
		lastFind = window.getFindText();
		lastWhere = window.getWhereToSearch();
		lastCase = window.getCaseSensitive();
		lastRegExp = window.getIsRegExp();
		if (lastFind.equals("")) { //$NON-NLS-1$
			return;
		}
		saveCurrTarget();
		Pattern pattern = Pattern.compile(lastRegExp ? lastFind : Pattern.quote(lastFind),
				lastCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		if (result == FindWindow.REPLACEALL) {
			replaceAll(pattern, window.getReplaceText());
			return;
		}
		boolean source = lastWhere.equals("source"); //$NON-NLS-1$
		// Find starts at the unit on screen and Find Next after it; a unit filtered out gives -1,
		// so the search starts at the first unit shown. The search does not wrap.
		int start = shown.indexOf(segnum);
		if (result == FindWindow.FINDNEXT) {
			start++;
		}
		for (int i = Math.max(start, 0); i < shown.size(); i++) {
			segnum = shown.get(i);
			// Each unit passed is displayed, which also looks it up in the memories the first
			// time.
			displaySegment();
			StyledText text = source ? tpanel.getSourceText() : tpanel.getTargetText();
			Matcher m = pattern.matcher(text.getText());
			if (m.find()) {
				if (result == FindWindow.REPLACE) {
					text.replaceTextRange(m.start(), m.end() - m.start(), window.getReplaceText());
					// The target on screen is stored at once, then the replaced text is selected.
					saveCurrTarget();
					text.setSelection(m.start(), m.start() + window.getReplaceText().length());
				} else {
					text.setSelection(m.start(), m.end());
				}
				return;
			}
		}
		warning("Swordfish.notFound"); //$NON-NLS-1$
	}

	private void replaceAll(Pattern pattern, String replacement) throws Exception {
		int count = 0;
		int current = segnum;
		for (int i : shown) {
			// Only the targets of translatable units that the filters show are changed.
			if (segments.get(i).getAttributeValue("translate").equals("no")) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			segnum = i;
			displaySegment();
			// The text searched holds the markers, so a pattern can match inside them.
			Matcher m = pattern.matcher(tpanel.getTarget());
			while (m.find()) {
				count++;
			}
			// replaceAll resets the matcher after the counting; quoteReplacement makes $ and \ in
			// the replacement literal.
			tpanel.setTarget(m.replaceAll(Matcher.quoteReplacement(replacement)));
			saveCurrTarget();
		}
		segnum = current;
		displaySegment();
		MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		box.setMessage(MessageFormat.format(Messages.getString("Swordfish.replaced"), count)); //$NON-NLS-1$
		box.open();
	}

	private void filters() throws Exception {
		if (noFile()) {
			return;
		}
		FiltersDialog dialog = new FiltersDialog(shell, filter, sourceFilter, targetFilter);
		dialog.show();
		if (dialog.wasCancelled()) {
			return;
		}
		// The edit on screen is stored first, so the filters judge the current target.
		saveCurrTarget();
		filter = dialog.getFilter();
		sourceFilter = dialog.getSourceExpression();
		targetFilter = dialog.getTargetExpression();
		applyFilters();
		// With nothing shown, the unit on screen stays.
		if (shown.isEmpty()) {
			warning("Swordfish.nothingShown"); //$NON-NLS-1$
		} else if (!shown.contains(segnum)) {
			segnum = shown.get(0);
		}
		displaySegment();
	}

	/**
	 * The filter key of each XLIFF state.
	 */
	private static final String[][] STATES = { { "final", "finals" }, { "needs-adaptation", "needsAdaptation" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ "needs-l10n", "needsL10N" }, { "needs-review-adaptation", "needsReviewAdaptation" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ "needs-review-l10n", "needsReviewL10n" }, { "needs-review-translation", "needsReviewTranslation" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ "needs-translation", "needsTranslation" }, { "new", "news" }, { "signed-off", "signedOff" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "translated", "translated" } }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Lists the units that pass each filter: approved or not, translatable or not, translated or
	 * not, with notes or without, the state of the target and the expressions of source and target.
	 */
	void applyFilters() {
		shown = new Vector<>();
		Pattern source = Pattern.compile(sourceFilter);
		Pattern target = Pattern.compile(targetFilter);
		for (int i = 0; i < segments.size(); i++) {
			Element unit = segments.get(i);
			Element tgt = unit.getChild("target"); //$NON-NLS-1$
			String targetText = tgt == null ? "" : extractPureText(tgt); //$NON-NLS-1$
			String state = tgt == null ? "" : tgt.getAttributeValue("state"); //$NON-NLS-1$ //$NON-NLS-2$
			boolean stateShown = true;
			// A target without a state, or with a state not in STATES, is not filtered by state.
			for (String[] pair : STATES) {
				if (pair[0].equals(state)) {
					stateShown = passes(pair[1]);
				}
			}
			if (stateShown && passes(unit.getAttributeValue("approved").equals("yes") ? "approved" : "unApproved") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					&& passes(unit.getAttributeValue("translate").equals("no") ? "untranslatable" : "translatable") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					&& passes(targetText.trim().equals("") ? "untranslated" : "translation") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& passes(unit.getChildren("note").isEmpty() ? "wnotes" : "notes") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					&& source.matcher(extractPureText(unit.getChild("source"))).find() //$NON-NLS-1$
					&& target.matcher(targetText).find()) {
				shown.add(i);
			}
		}
	}

	private boolean passes(String key) {
		// A key the filter does not hold passes.
		return filter.get(key) == null || filter.get(key).booleanValue();
	}

	// -------------------------------------------------------------------- tools

	private void termConsistency() throws Exception {
		if (noFile()) {
			return;
		}
		saveCurrTarget();
		new ConsistencyDialog(shell, this, Constants.catalogueFile, srcLang, tgtLang, segments).show();
	}

	private void spaceAnalysis() {
		if (noFile()) {
			return;
		}
		new SpaceAnalysis(shell, this, segments).show();
	}

	/**
	 * Writes the file as an HTML table of sources and targets, with tags and notes as the preview
	 * settings say, and opens it.
	 */
	private void preview() throws Exception {
		if (noFile()) {
			return;
		}
		saveCurrTarget();
		boolean showTags = getPreference("previewSettings", "showTags", "no").equals("yes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		boolean showNotes = getPreference("previewSettings", "showNotes", "no").equals("yes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>") //$NON-NLS-1$
				.append(TextUtil.cleanString(new File(fileName).getName())).append("</title></head><body><table border=\"1\">\n"); //$NON-NLS-1$
		// markTags rebuilds the table for each unit, so the table of the unit on screen is kept
		// aside and put back, or its markers would no longer match.
		Hashtable<Integer, String> screenTags = tags;
		for (Element unit : segments) {
			// Marker numbers start again at 1 in each row.
			tags = new Hashtable<>();
			html.append("<tr><td>").append(previewText(unit.getChild("source"), showTags)).append("</td><td>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Element target = unit.getChild("target"); //$NON-NLS-1$
			html.append(target == null ? "" : previewText(target, showTags)); //$NON-NLS-1$
			if (showNotes) {
				for (Element note : unit.getChildren("note")) { //$NON-NLS-1$
					html.append("<p><i>").append(TextUtil.cleanString(note.getText())).append("</i></p>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			html.append("</td></tr>\n"); //$NON-NLS-1$
		}
		html.append("</table></body></html>\n"); //$NON-NLS-1$
		// Written beside the file as its name plus ".html", a.xlf giving a.xlf.html, replacing any
		// earlier preview.
		File preview = new File(fileName + ".html"); //$NON-NLS-1$
		try (OutputStream out = new FileOutputStream(preview)) {
			out.write(html.toString().getBytes(StandardCharsets.UTF_8));
		}
		tags = screenTags;
		// Opens with the program the system associates with HTML.
		Program.launch(preview.getAbsolutePath());
	}

	private String previewText(Element e, boolean showTags) {
		String text = showTags ? markTags(e) : extractPureText(e);
		return TextUtil.cleanString(text);
	}
}
