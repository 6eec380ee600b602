package com.velnelin.databasegui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velnelin.Screens;
import com.velnelin.db.InternalDatabase;
import com.velnelin.db.TU;
import com.velnelin.sqldb.SystemDb;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.tmserver.SwordfishTMTest;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The database screens, opened the way the main window opens them and driven through their own
 * buttons and fields on one UI thread; the program's message boxes are read and answered.
 */
class DatabaseScreensTest {

	private static final String PREFS = "SwordfishIII.xml";
	private static final String CATALOG = "catalog/catalog.xml";
	private static final String ORBITER = "<tmx version=\"1.4\"><header srclang=\"en-US\"/><body>"
			+ "<tu tuid=\"o1\"><tuv xml:lang=\"en-US\"><seg>Open the Orbiter settings &amp; save.</seg></tuv>"
			+ "<tuv xml:lang=\"de-DE\"><seg>Öffnen Sie die Orbiter-Einstellungen.</seg></tuv>"
			+ "<tuv xml:lang=\"fr-FR\"><seg>Ouvrez les paramètres <ph x=\"1\">&lt;b/&gt;</ph>Orbiter.</seg></tuv></tu>"
			+ "</body></tmx>";
	private static final String HIGHLIGHT = "<span style=\"background-color:#ffff00\">";

	static Display display;
	static Shell main;

	interface Work<T> {
		T run() throws Exception;
	}

	@BeforeAll
	static void startDisplay() throws Exception {
		// one Display per process: the screens share the UI thread of the other screen tests
		Screens.get(Screens.open(parent -> {
			display = parent.getDisplay();
			main = parent;
			return null;
		}));
	}

	/**
	 * Runs work on the UI thread, where it may open windows that keep it busy; the future ends
	 * with it.
	 */
	static <T> CompletableFuture<T> start(Work<T> work) {
		CompletableFuture<T> done = new CompletableFuture<>();
		display.asyncExec(() -> {
			try {
				done.complete(work.run());
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		});
		return done;
	}

	/**
	 * Runs work on the UI thread and returns its result. While a message box is open, SWT runs such
	 * work from an idle source that a request can miss; a no-op request brings it back.
	 */
	static <T> T ui(Work<T> work) throws Exception {
		CompletableFuture<T> done = start(work);
		for (int i = 0; i < 600 && !done.isDone(); i++) {
			Thread.sleep(50);
			display.asyncExec(() -> {
			});
		}
		return done.get(1, TimeUnit.SECONDS);
	}

	static <T> T await(CompletableFuture<T> future) throws Exception {
		return future.get(60, TimeUnit.SECONDS);
	}

	/**
	 * @return the first result of the UI work that is not null, waiting up to 15 seconds for it
	 */
	static <T> T waitFor(Work<T> work) throws Exception {
		for (int i = 0; i < 300; i++) {
			T found = ui(work);
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		return fail("not shown");
	}

	/**
	 * @return the open message box; called on the UI thread
	 */
	static MessageBox messageBox() {
		return (MessageBox) display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
	}

	/**
	 * Waits for the program's message box, answers it with that button and returns its message.
	 */
	static String answer(int button) throws Exception {
		MessageBox box = waitFor(DatabaseScreensTest::messageBox);
		java.lang.reflect.Field handle = MessageBox.class.getDeclaredField("handle");
		handle.setAccessible(true);
		ui(() -> {
			OS.g_signal_emit_by_name(handle.getLong(box), OS.response, button);
			return null;
		});
		while (ui(DatabaseScreensTest::messageBox) == box) {
			Thread.sleep(20);
		}
		return box.getMessage();
	}

	/**
	 * After a failure, closes what the test left open, so that the next test starts clean.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		while (ui(DatabaseScreensTest::messageBox) != null) {
			answer(SWT.CANCEL);
		}
		ui(() -> {
			for (Shell shell : display.getShells()) {
				if (shell != main) {
					shell.dispose();
				}
			}
			return null;
		});
	}

	static Shell shell(Predicate<Shell> test) throws Exception {
		return waitFor(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && test.test(shell)) {
					return shell;
				}
			}
			return null;
		});
	}

	static Shell shell(String title) throws Exception {
		return shell(s -> s.getText().equals(title));
	}

	/**
	 * @return the first control of that type in the window, with that text when one is given
	 */
	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(text(c)))) {
				return (T) c;
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(Control c) {
		return c instanceof Button ? ((Button) c).getText() : c instanceof Label ? ((Label) c).getText() : null;
	}

	/**
	 * @return the field that follows the label
	 */
	static Control field(Shell shell, String label) {
		Label l = find(shell, Label.class, label);
		List<Control> siblings = List.of(l.getParent().getChildren());
		return siblings.get(siblings.indexOf(l) + 1);
	}

	/**
	 * Presses the button as the user does; what it opens keeps the UI thread busy until closed.
	 */
	static CompletableFuture<Object> press(Shell shell, String label) {
		return start(() -> {
			find(shell, Button.class, label).notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	static void choose(Combo combo, String item) {
		combo.setText(item);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static String msg(String key, Object... args) {
		return MessageFormat.format(Messages.getString(key), args);
	}

	static int row(Table table, int column, String text) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText(column).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return a new internal database in the list, holding the units of that TMX when one is given
	 */
	static String tm(String tmx) throws Exception {
		String name = SwordfishTMTest.create("Internal");
		if (tmx != null) {
			SwordfishTM tm = new SwordfishTM(name, 0);
			tm.storeTMX(SwordfishTMTest.write(name + ".tmx", tmx), "tester", "", "", "", true, null);
			tm.close();
		}
		return name;
	}

	static Vector<TU> concordance(String name, String text) throws Exception {
		SwordfishTM tm = new SwordfishTM(name, 0);
		Vector<TU> found = tm.concordanceSearch(text, "en-US", 10, false, true);
		tm.close();
		return found;
	}

	/**
	 * @return the page of the concordance viewer, which is then closed
	 */
	static String viewedPage() throws Exception {
		Shell viewer = shell(msg("ConcordanceSearch.17"));
		String url = ui(() -> find(viewer, Browser.class, null).getUrl());
		ui(() -> {
			viewer.close();
			return null;
		});
		return Files.readString(Path.of(new URI(url)));
	}

	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	static long topShells() throws Exception {
		return ui(() -> List.of(display.getShells()).stream().filter(s -> s.getParent() == null).count());
	}

	@ParameterizedTest
	@ValueSource(strings = { "Internal", "MySQL" })
	void createsADatabaseOfEachTypeTheConfigOffers(String type) throws Exception {
		String name = "c" + System.nanoTime();
		DatabaseCreator creator = ui(() -> new DatabaseCreator(main));
		CompletableFuture<Integer> shown = start(creator::show);
		ui(() -> {
			creator.databaseText.setText(name);
			choose(creator.type, type);
			creator.userText.setText("velnelin");
			creator.passText.setText("velnelin");
			return null;
		});
		CompletableFuture<Object> created = press(creator.shell, "Create");
		assertEquals(msg("DatabaseCreator.33"), answer(SWT.OK));
		await(created);
		await(press(creator.shell, "Close"));
		await(shown);
		assertEquals(type, DatabaseList.getDatabaseParam(name).get("type"));
		if (type.equals("MySQL")) {
			assertTrue(List.of(new SystemDb(SwordfishTMTest.params(type, name)).GetDbNames()).contains(name));
		}
		SwordfishTMTest.delete(type, name);
	}

	@ParameterizedTest
	@ValueSource(strings = { "", "my tm" })
	void refusesANameWithoutLettersOrWithOtherSigns(String name) throws Exception {
		DatabaseCreator creator = ui(() -> new DatabaseCreator(main));
		CompletableFuture<Integer> shown = start(creator::show);
		ui(() -> {
			creator.databaseText.setText(name);
			choose(creator.type, "Internal");
			return null;
		});
		CompletableFuture<Object> created = press(creator.shell, "Create");
		assertEquals(msg("DatabaseCreator.18"), answer(SWT.OK));
		await(created);
		await(press(creator.shell, "Close"));
		await(shown);
		assertFalse(SwordfishTM.exists(name));
	}

	@Test
	void refusesANameInUseAndAMissingType() throws Exception {
		String name = tm(null);
		DatabaseCreator creator = ui(() -> new DatabaseCreator(main));
		CompletableFuture<Integer> shown = start(creator::show);
		ui(() -> {
			creator.databaseText.setText("fresh");
			return null;
		});
		CompletableFuture<Object> created = press(creator.shell, "Create");
		assertEquals(msg("DatabaseCreator.21"), answer(SWT.OK));
		await(created);
		ui(() -> {
			creator.databaseText.setText(name);
			choose(creator.type, "Internal");
			return null;
		});
		created = press(creator.shell, "Create");
		assertEquals(msg("DatabaseCreator.19", name), answer(SWT.OK));
		await(created);
		await(press(creator.shell, "Close"));
		await(shown);
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void createsAnInternalDatabaseWithNameAndOptimisation() throws Exception {
		String name = "i" + System.nanoTime();
		InternalDatabaseCreator creator = ui(() -> new InternalDatabaseCreator(main, true));
		CompletableFuture<Object> shown = start(() -> {
			creator.show();
			return null;
		});
		CompletableFuture<Object> created = press(creator.shell, msg("InternalDatabaseCreator.2"));
		assertEquals(msg("InternalDatabaseCreator.4"), answer(SWT.OK));
		await(created);
		ui(() -> {
			creator.databaseText.setText(name);
			return null;
		});
		created = press(creator.shell, msg("InternalDatabaseCreator.2"));
		assertEquals(msg("InternalDatabaseCreator.9"), answer(SWT.OK));
		await(created);
		await(shown);
		assertFalse(creator.wasCancelled());
		assertEquals("Internal", DatabaseList.getDatabaseParam(name).get("type"));
		assertEquals("no", InternalDatabase.getDbList().get(name));
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void browsesAServerAndAddsOneOfItsDatabasesToTheList() throws Exception {
		String name = SwordfishTMTest.create("MySQL");
		DatabaseList.removeDatabaseFromList(name, "localhost", "MySQL");
		BrowseServer browse = ui(() -> new BrowseServer(main));
		CompletableFuture<Object> shown = start(() -> {
			browse.show();
			return null;
		});
		ui(() -> {
			choose(browse.type, "MySQL");
			browse.userText.setText("velnelin");
			browse.passText.setText("velnelin");
			return null;
		});
		CompletableFuture<Object> browsing = press(browse.shell, msg("BrowseServer.13"));
		Shell server = shell(msg("DatabaseBrowser.0"));
		Table table = ui(() -> find(server, Table.class, null));
		assertEquals(new RGB(255, 0, 0), ui(() -> table.getItem(row(table, 0, name)).getForeground().getRGB()));
		ui(() -> {
			table.select(row(table, 0, name));
			return null;
		});
		CompletableFuture<Object> adding = press(server, msg("DatabaseBrowser.3"));
		assertEquals(msg("Database_Added"), answer(SWT.OK));
		await(adding);
		assertTrue(SwordfishTM.exists(name));
		assertEquals(new RGB(0, 0, 0), ui(() -> table.getItem(row(table, 0, name)).getForeground().getRGB()));
		await(press(server, msg("DatabaseBrowser.2")));
		await(browsing);
		await(press(browse.shell, msg("BrowseServer.7")));
		await(shown);
		SwordfishTMTest.delete("MySQL", name);
	}

	@Test
	void createsAndDeletesDatabasesOnABrowsedServer() throws Exception {
		String name = "b" + System.nanoTime();
		DatabaseBrowser browser = ui(() -> new DatabaseBrowser(main, SwordfishTMTest.params("MySQL", "")));
		CompletableFuture<Object> shown = start(() -> {
			browser.show();
			return null;
		});
		CompletableFuture<Object> creating = press(browser.shell, msg("DatabaseBrowser.26"));
		Shell creator = shell(s -> s.getParent() == browser.shell);
		ui(() -> {
			find(creator, Text.class, null).setText(name);
			return null;
		});
		press(creator, msg("InternalDatabaseCreator.2"));
		assertEquals(msg("DatabaseBrowser.5"), answer(SWT.OK));
		await(creating);
		SystemDb systemdb = new SystemDb(SwordfishTMTest.params("MySQL", name));
		assertTrue(List.of(systemdb.GetDbNames()).contains(name));
		assertTrue(SwordfishTM.exists(name));
		ui(() -> {
			browser.table.select(row(browser.table, 0, name));
			return null;
		});
		CompletableFuture<Object> deleting = press(browser.shell, msg("DatabaseBrowser.4"));
		assertEquals(msg("DatabaseBrowser.25", name), answer(SWT.YES));
		assertEquals(msg("Database_Removed"), answer(SWT.OK));
		await(deleting);
		assertEquals(-1, (int) ui(() -> row(browser.table, 0, name)));
		assertFalse(List.of(systemdb.GetDbNames()).contains(name));
		assertFalse(SwordfishTM.exists(name));
		await(press(browser.shell, msg("DatabaseBrowser.2")));
		await(shown);
	}

	@Test
	void deletesAnInternalDatabaseFromThisComputer() throws Exception {
		String name = tm(null);
		DatabaseBrowser browser = ui(() -> new DatabaseBrowser(main, SwordfishTMTest.params("Internal", "")));
		CompletableFuture<Object> shown = start(() -> {
			browser.show();
			return null;
		});
		ui(() -> {
			browser.table.select(row(browser.table, 0, name));
			return null;
		});
		CompletableFuture<Object> deleting = press(browser.shell, msg("DatabaseBrowser.4"));
		assertEquals(msg("DatabaseBrowser.25", name), answer(SWT.YES));
		assertEquals(msg("DatabaseBrowser.19"), answer(SWT.OK));
		await(deleting);
		await(press(browser.shell, msg("DatabaseBrowser.2")));
		await(shown);
		assertFalse(SwordfishTM.exists(name));
		assertFalse(InternalDatabase.getDbList().containsKey(name));
		assertEquals("1", Preferences.getInstance(PREFS).get("removeDB", name, ""));
	}

	@Test
	void removesADatabaseFromTheListKeepingItsData() throws Exception {
		String name = tm(null);
		DatabaseRemover remover = ui(() -> new DatabaseRemover(main));
		CompletableFuture<Object> shown = start(() -> {
			remover.show();
			return null;
		});
		Shell shell = DatabaseRemover.shell;
		Table table = ui(() -> find(shell, Table.class, null));
		ui(() -> {
			table.select(row(table, 0, name));
			return null;
		});
		CompletableFuture<Object> removing = press(shell, msg("Remove"));
		assertEquals(msg("DatabaseRemover.2"), answer(SWT.OK));
		await(removing);
		assertEquals(-1, (int) ui(() -> row(table, 0, name)));
		await(press(shell, msg("DatabaseRemover.8")));
		await(shown);
		assertFalse(SwordfishTM.exists(name));
		assertTrue(InternalDatabase.getDbList().containsKey(name));
		InternalDatabase.deleteDb(name);
	}

	@Test
	void picksOneDatabase() throws Exception {
		String name = tm(null);
		DatabaseSelector selector = ui(() -> new DatabaseSelector(main));
		CompletableFuture<Object> shown = start(() -> {
			selector.show();
			return null;
		});
		ui(() -> {
			selector.table.select(row(selector.table, 0, name));
			return null;
		});
		await(press(selector.shell, msg("Select")));
		await(shown);
		assertEquals(name, selector.getDatabase());
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void choosesTranslationMemoriesWithPenaltiesAndADefault() throws Exception {
		String a = tm(null);
		String b = tm(null);
		SelectTMDatabases select = ui(() -> new SelectTMDatabases(main, PREFS));
		CompletableFuture<Object> shown = start(() -> {
			select.show();
			return null;
		});
		Shell shell = shell(msg("SelectTMDatabases.0"));
		Grid grid = ui(() -> find(shell, Grid.class, null));
		ui(() -> {
			grid.getItem(row(grid, 1, a)).setChecked(0, true);
			grid.getItem(row(grid, 1, b)).setChecked(0, true);
			grid.setSelection(row(grid, 1, b));
			return null;
		});
		CompletableFuture<Object> penalising = press(shell, msg("SelectTMDatabases.6"));
		Shell penalty = shell(s -> find(s, Label.class, msg("PenaltyDialog.0")) != null);
		ui(() -> {
			find(penalty, Text.class, null).setText("7");
			return null;
		});
		await(press(penalty, msg("PenaltyDialog.1")));
		await(penalising);
		assertEquals("7%", ui(() -> grid.getItem(row(grid, 1, b)).getText(2)));
		Combo combo = ui(() -> find(shell, Combo.class, null));
		assertEquals(DatabaseList.getDatabaseNames().size() + 1, (int) ui(combo::getItemCount));
		ui(() -> {
			choose(combo, a);
			return null;
		});
		await(press(shell, msg("SelectTMDatabases.7")));
		await(shown);
		assertFalse(select.wasCancelled());
		assertEquals("0", select.getDatabases().get(a));
		assertEquals("7", select.getDatabases().get(b));
		assertEquals(a, select.getDefault());
		Preferences prefs = Preferences.getInstance(PREFS);
		assertEquals("7", prefs.get("enabledDBs", b, ""));
		assertEquals(a, prefs.get("translationOptions", "defaultTMDB", ""));
		SwordfishTMTest.delete("Internal", a);
		SwordfishTMTest.delete("Internal", b);
	}

	@Test
	void penaltyIsAWholeNumberAndItsWindowReturnsWhereItWas() throws Exception {
		Preferences prefs = Preferences.getInstance(PREFS);
		prefs.remove("ConcordanceDbSelection");
		prefs.save("PenaltyDialog", "location-x", "40");
		prefs.save("PenaltyDialog", "location-y", "50");
		PenaltyDialog dialog = ui(() -> new PenaltyDialog(main));
		CompletableFuture<Object> shown = start(() -> {
			dialog.show();
			return null;
		});
		Shell shell = shell(s -> find(s, Label.class, msg("PenaltyDialog.0")) != null);
		assertEquals(new Point(40, 50), ui(shell::getLocation));
		ui(() -> {
			find(shell, Text.class, null).setText("x");
			return null;
		});
		CompletableFuture<Object> ok = press(shell, msg("PenaltyDialog.1"));
		assertEquals(msg("PenaltyDialog.2"), answer(SWT.OK));
		await(ok);
		ui(() -> {
			find(shell, Text.class, null).setText("12");
			return null;
		});
		await(press(shell, msg("PenaltyDialog.1")));
		await(shown);
		assertFalse(dialog.wasCancelled());
		assertEquals(12, dialog.getPenalty());
	}

	@Test
	void choosesTermDatabasesAndADefault() throws Exception {
		String name = tm(null);
		SelectTermDatabases select = ui(() -> new SelectTermDatabases(main, PREFS));
		CompletableFuture<Object> shown = start(() -> {
			select.show();
			return null;
		});
		Shell shell = shell(msg("SelectTermDatabases.0"));
		ui(() -> {
			Grid grid = find(shell, Grid.class, null);
			grid.getItem(row(grid, 1, name)).setChecked(0, true);
			choose(find(shell, Combo.class, null), name);
			return null;
		});
		await(press(shell, msg("SelectTermDatabases.5")));
		await(shown);
		assertTrue(select.getDatabases().containsKey(name));
		assertEquals(name, select.getDefault());
		Preferences prefs = Preferences.getInstance(PREFS);
		assertTrue(prefs.get("enabledTermDBs").containsKey(name));
		assertEquals(name, prefs.get("translationOptions", "defaultTermDB", ""));
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void concordanceShowsTheTextHighlightedInEveryLanguage() throws Exception {
		String name = tm(ORBITER);
		ConcordanceSearch search = ui(() -> new ConcordanceSearch(main, PREFS));
		CompletableFuture<Object> shown = start(() -> {
			search.show();
			return null;
		});
		CompletableFuture<Object> choosing = press(search.shell, msg("ConcordanceSearch.1"));
		Shell dbs = shell(msg("SelectConcordanceDBs.0"));
		Grid grid = ui(() -> find(dbs, Grid.class, null));
		GridColumn check = ui(() -> (GridColumn) grid.getColumn(0));
		ui(() -> {
			check.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		assertTrue(ui(() -> List.of(grid.getItems()).stream().allMatch(item -> item.getChecked(0))));
		ui(() -> {
			check.notifyListeners(SWT.Selection, new Event());
			grid.getItem(row(grid, 1, name)).setChecked(0, true);
			return null;
		});
		await(press(dbs, msg("SelectConcordanceDBs.2")));
		await(choosing);
		assertEquals(Set.of(name), search.databases.keySet());
		ui(() -> {
			search.langCombo.add("en-US");
			search.langCombo.setText("en-US");
			search.text.setText("orbiter");
			return null;
		});
		CompletableFuture<Object> searching = press(search.shell, msg("ConcordanceSearch.5"));
		String page = viewedPage();
		await(searching);
		assertEquals(3, count(page, "<th>"));
		assertEquals(3, count(page, HIGHLIGHT + "Orbiter</span>"));
		assertTrue(page.contains("settings &amp; save."), page);
		assertTrue(page.contains("\u00ab1\u00bb"), page);
		await(press(search.shell, msg("ConcordanceSearch.6")));
		await(shown);
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void concordanceByExpressionMarksItsMatchesAndSkipsDatabasesNoLongerListed() throws Exception {
		String name = tm(ORBITER);
		Preferences prefs = Preferences.getInstance(PREFS);
		prefs.remove("concordanceDBs");
		Hashtable<String, String> chosen = new Hashtable<>();
		chosen.put(name, "");
		chosen.put("gone" + System.nanoTime(), "");
		prefs.save("concordanceDBs", chosen);
		ConcordanceSearch search = ui(() -> new ConcordanceSearch(main, PREFS));
		CompletableFuture<Object> shown = start(() -> {
			search.show();
			return null;
		});
		ui(() -> {
			search.langCombo.add("en-US");
			search.langCombo.setText("en-US");
			search.text.setText("Orb[a-z]+ s");
			return null;
		});
		await(press(search.shell, msg("ConcordanceSearch.4")));
		CompletableFuture<Object> searching = press(search.shell, msg("ConcordanceSearch.5"));
		String page = viewedPage();
		await(searching);
		assertEquals(1, count(page, HIGHLIGHT));
		assertTrue(page.contains(HIGHLIGHT + "Orbiter s</span>ettings"), page);
		await(press(search.shell, msg("ConcordanceSearch.6")));
		await(shown);
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void importsTmxCleaningItAndRecordingTheProject() throws Exception {
		String name = tm(null);
		String project = "P" + System.nanoTime();
		String file = SwordfishTMTest.write("import.tmx", SwordfishTMTest.TMX.replace("lazy dog.", "lazy\u0001 dog."));
		TMXImporter importer = ui(() -> new TMXImporter(main, PREFS, CATALOG, file));
		CompletableFuture<Object> shown = start(() -> {
			importer.show();
			return null;
		});
		ui(() -> {
			choose(importer.combo, name);
			find(importer.shell, Button.class, msg("TMXImporter.4")).setSelection(true);
			((Combo) field(importer.shell, msg("TMXImporter.22"))).setText(project);
			return null;
		});
		CompletableFuture<Object> importing = press(importer.shell, msg("Import_TMX"));
		assertEquals(msg("TMXImporter.30", project), answer(SWT.YES));
		String counts = answer(SWT.OK);
		await(importing);
		assertTrue(counts.startsWith(msg("TMXImporter.20", "3", "1", "").trim()), counts);
		await(press(importer.shell, msg("TMXImporter.3")));
		await(shown);
		assertTrue(new File(file.replace(".tmx", ".~tmx")).exists());
		assertTrue(Files.readString(Path.of(Preferences.getPreferencesDir(), "userdata.xml"))
				.contains("<project>" + project + "</project>"));
		SwordfishTM tm = new SwordfishTM(name, 0);
		assertEquals(Set.of(project), tm.getAllProjects());
		tm.close();
		assertEquals(1, concordance(name, "lazy dog").size());
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void importsAGlossMLGlossary() throws Exception {
		String name = tm(null);
		String file = SwordfishTMTest.write("terms.gls", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<glossary version=\"1.0\" srclang=\"en-US\" xmlns=\"http://www.velnelin.com/gml\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.velnelin.com/gml GlossML.xsd\">\n"
				+ "<glossentry><comment>rockets</comment><langentry xml:lang=\"en-US\"><term>launch pad</term>"
				+ "<definition>where rockets start</definition></langentry>"
				+ "<langentry xml:lang=\"es-ES\"><term>plataforma de lanzamiento</term></langentry></glossentry>\n"
				+ "<glossentry><langentry xml:lang=\"en-US\"><term>orbit</term></langentry>"
				+ "<langentry xml:lang=\"es-ES\"><term>órbita</term></langentry></glossentry>\n</glossary>");
		GLSImporter importer = ui(() -> new GLSImporter(main, PREFS, CATALOG));
		CompletableFuture<Object> shown = start(() -> {
			importer.show();
			return null;
		});
		ui(() -> {
			find(importer.shell, StyledText.class, null).setText(file);
			choose(importer.combo, name);
			return null;
		});
		CompletableFuture<Object> importing = press(importer.shell, msg("GLSImporter.6"));
		assertEquals(msg("GLSImporter.10"), answer(SWT.OK));
		await(importing);
		await(press(importer.shell, msg("GLSImporter.8")));
		await(shown);
		Vector<TU> found = concordance(name, "launch pad");
		assertEquals("plataforma de lanzamiento", found.get(0).getTuv("es-ES").getPureText());
		assertEquals(List.of("rockets"), found.get(0).getNotes());
		assertEquals(1, concordance(name, "orbit").size());
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void importsATbxBasicTermbase() throws Exception {
		String name = tm(null);
		String file = SwordfishTMTest.write("terms.tbx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE martif SYSTEM \"TBXBasiccoreStructV02.dtd\">\n"
				+ "<martif type=\"TBX-Basic\" xml:lang=\"en-US\"><martifHeader><fileDesc><sourceDesc><p>test</p>"
				+ "</sourceDesc></fileDesc></martifHeader><text><body>\n"
				+ "<termEntry id=\"t1\"><descrip type=\"subjectField\">space</descrip>"
				+ "<langSet xml:lang=\"en-US\"><tig><term>booster</term><termNote type=\"partOfSpeech\">noun</termNote></tig></langSet>"
				+ "<langSet xml:lang=\"es-ES\"><tig><term>propulsor &amp; <hi type=\"italics\">cohete</hi></term></tig></langSet>"
				+ "</termEntry>\n<termEntry id=\"t2\"><langSet xml:lang=\"en-US\"><tig><term>payload</term></tig></langSet>"
				+ "<langSet xml:lang=\"es-ES\"><tig><term>carga útil</term></tig></langSet></termEntry>\n"
				+ "</body></text></martif>");
		TBXImporter importer = ui(() -> new TBXImporter(main, PREFS, CATALOG));
		CompletableFuture<Object> shown = start(() -> {
			importer.show();
			return null;
		});
		ui(() -> {
			find(importer.shell, StyledText.class, null).setText(file);
			choose(importer.combo, name);
			return null;
		});
		CompletableFuture<Object> importing = press(importer.shell, msg("Import_TBX"));
		assertEquals(msg("TBXImporter.21", "2", "0"), answer(SWT.OK));
		await(importing);
		await(press(importer.shell, msg("TBXImporter.2")));
		await(shown);
		assertEquals("propulsor & cohete", concordance(name, "booster").get(0).getTuv("es-ES").getPureText());
		TU payload = concordance(name, "payload").get(0);
		assertEquals("payload", payload.getTuv("en-US").getPureText());
		assertEquals("carga útil", payload.getTuv("es-ES").getPureText());
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void glossaryImportsRefuseFilesOfAnotherKind() throws Exception {
		String name = tm(null);
		String file = SwordfishTMTest.write("other.xml", "<?xml version=\"1.0\"?>\n<notes><note>not a glossary</note></notes>");
		long before = topShells();
		GLSImporter gls = ui(() -> new GLSImporter(main, PREFS, CATALOG));
		TBXImporter tbx = ui(() -> new TBXImporter(main, PREFS, CATALOG));
		for (Object[] run : new Object[][] { { gls.shell, gls.combo, msg("GLSImporter.6"), "GLSImporter.9" },
				{ tbx.shell, tbx.combo, msg("Import_TBX"), "TBXImporter.16" } }) {
			Shell shell = (Shell) run[0];
			ui(() -> {
				shell.open();
				find(shell, StyledText.class, null).setText(file);
				choose((Combo) run[1], name);
				return null;
			});
			CompletableFuture<Object> importing = press(shell, (String) run[2]);
			assertEquals(msg((String) run[3]), answer(SWT.OK));
			await(importing);
			ui(() -> {
				shell.close();
				return null;
			});
		}
		assertEquals(before, topShells());
		assertTrue(concordance(name, "glossary").isEmpty());
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void exportsTheChosenLanguagesOfTheUnitsThatPassTheFilters() throws Exception {
		String name = tm(SwordfishTMTest.TMX);
		File out = new File("target", "exported.tmx");
		TMXDBExporter exporter = ui(() -> new TMXDBExporter(main, PREFS));
		CompletableFuture<Integer> shown = start(exporter::show);
		ui(() -> {
			choose(exporter.combo, name);
			for (String lang : new String[] { "en-US", "fr-FR" }) {
				exporter.langList.select(exporter.langList.indexOf(TextUtil.getLanguageName(lang)));
			}
			return null;
		});
		CompletableFuture<Object> exporting = press(exporter.shell, msg("Export"));
		assertEquals(msg("Select_a_File"), answer(SWT.OK));
		await(exporting);
		ui(() -> {
			exporter.sourceNameText.setText(out.getAbsolutePath());
			return null;
		});
		CompletableFuture<Object> filtering = press(exporter.shell, msg("Export_Filters"));
		Shell filters = shell(msg("ExportFilters.3"));
		ui(() -> {
			org.eclipse.swt.widgets.List projects = find(filters, org.eclipse.swt.widgets.List.class, null);
			projects.select(projects.indexOf("Alpha"));
			return null;
		});
		await(press(filters, msg("ExportFilters.4")));
		await(filtering);
		exporting = press(exporter.shell, msg("Export"));
		assertEquals(msg("Database_Exported"), answer(SWT.OK));
		await(exporting);
		await(press(exporter.shell, msg("TMXDBExporter.3")));
		await(shown);
		List<Element> tus = new SAXBuilder().build(out).getRootElement().getChild("body").getChildren("tu");
		assertEquals(1, tus.size());
		assertEquals("1", tus.get(0).getAttributeValue("tuid"));
		List<String> langs = new ArrayList<>();
		for (Element tuv : tus.get(0).getChildren("tuv")) {
			langs.add(tuv.getAttributeValue("xml:lang"));
		}
		assertEquals(Set.of("en-US", "fr-FR"), Set.copyOf(langs));
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void exportsEachChosenDatabaseToItsOwnFileAndReportsFailures() throws Exception {
		String name = tm(SwordfishTMTest.TMX);
		Path folder = Files.createTempDirectory(Path.of("target"), "group");
		TMDBGroupExporter exporter = ui(() -> new TMDBGroupExporter(main, PREFS));
		CompletableFuture<Object> shown = start(() -> {
			exporter.show();
			return null;
		});
		ui(() -> {
			exporter.table.select(row(exporter.table, 0, name));
			return null;
		});
		CompletableFuture<Object> exporting = press(exporter.shell, msg("Export"));
		assertEquals(msg("TMDBGroupExporter.11"), answer(SWT.OK));
		await(exporting);
		exporter.folder = folder.resolve("missing").toString();
		exporting = press(exporter.shell, msg("Export"));
		assertTrue(answer(SWT.OK).contains("missing"));
		await(exporting);
		exporter.folder = folder.toString();
		await(press(exporter.shell, msg("Export")));
		await(press(exporter.shell, msg("TMDBGroupExporter.3")));
		await(shown);
		Element tmx = new SAXBuilder().build(folder.resolve(name + ".tmx").toFile()).getRootElement();
		assertEquals(3, tmx.getChild("body").getChildren("tu").size());
		SwordfishTMTest.delete("Internal", name);
	}

	@Test
	void editsAnEquivalentTextPair() throws Exception {
		EquivalentText pair = ui(() -> new EquivalentText(main, "colour", null));
		CompletableFuture<Integer> shown = start(pair::show);
		ui(() -> {
			pair.equivalentText.setText("color");
			return null;
		});
		await(press(pair.shell, msg("EquivalentText.3")));
		assertEquals(SWT.OK, (int) await(shown));
		assertEquals("colour", pair.getSource());
		assertEquals("color", pair.getEquivalent());
	}
}
