/*
 * Drives the plug-in through the host's DITA Maps Manager popup and dialogs, on a project folder
 * rebuilt from the test resources. The test thread never changes Swing components itself. It posts
 * that work to the event thread, polls until windows or conditions appear, and clicks buttons
 * found by their text in the component tree. Some steps call APIAccess directly and read a
 * RecordingLogger instead of a dialog. Tests run in @Order sequence and rely on the titles, files
 * and memory left by earlier ones.
 */
package com.valtevik.fluenta.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnelin.converters.ILogger;
import com.velnelin.fluenta.models.Project;
import com.velnelin.languages.Language;
import com.valtevik.fluenta.translation.api.APIAccess;
import com.valtevik.fluenta.translation.cache.CacheManager;
import com.valtevik.fluenta.translation.exceptions.MemoryInUseException;
import com.valtevik.fluenta.translation.options.OptionsManager;
import com.valtevik.fluenta.translation.preferences.OxygenFluentaPreferencesPage;
import com.valtevik.fluenta.translation.util.FileUtil;
import com.valtevik.fluenta.translation.view.dialogs.CreateProjectDialog;
import com.valtevik.fluenta.translation.view.dialogs.EditProjectDialog;
import com.valtevik.fluenta.translation.view.dialogs.GenerateXLIFFDialog;
import com.valtevik.fluenta.translation.view.dialogs.ImportXLIFFDialog;
import com.valtevik.fluenta.translation.view.internal.LanguagesItemsList;
import com.valtevik.fluenta.translation.view.internal.components.common.MessageDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.velnelin.oxygenhost.HostWorkspace;
import com.velnelin.oxygenhost.OxygenHost;

/**
 * Starts the plug-in in the host example as oXygen does and runs its jobs from its menus, on a DITA
 * map with two topics. The jobs build on each other: the project created first is used by the
 * later tests.
 */
@TestMethodOrder(OrderAnnotation.class)
class FluentaPluginTest {

  /**
   * Made absolute because tests compare it with absolute paths, such as the workspace's open map
   * and the dialog's proposed output folder.
   */
  private static final File PROJECT = new File("target/test-project").getAbsoluteFile();
  private static final File MAP = new File(PROJECT, "guide.ditamap");
  private static HostWorkspace workspace;

  @BeforeAll
  static void startHost() throws Exception {
    // Removes the host home's config folders and the previous project copy first, so nothing
    // stored there by an earlier run is left.
    for (String dir : new String[] { "target/home/.config", "target/home/.velnelin", PROJECT.getPath() }) {
      delete(new File(dir).toPath());
    }
    FileUtil.copyFolder(new File("src/test/resources/dita"), PROJECT);
    workspace = OxygenHost.start(new File("."), PROJECT);
    // The first test expects exactly fr and de as the new project's languages, and the preferences
    // test expects restoreDefaults to replace them.
    OptionsManager.getInstance().setDefaultTargetLanguages(Arrays.asList("fr", "de"));
  }

  private static void delete(Path path) throws IOException {
    if (Files.exists(path)) {
      try (Stream<Path> files = Files.walk(path)) {
        // Reverse path order puts each child before its parent (a/b sorts after a), so every
        // folder is already empty when Files.delete reaches it, which it requires.
        for (Path p : (Iterable<Path>) files.sorted((a, b) -> b.compareTo(a))::iterator) {
          Files.delete(p);
        }
      }
    }
  }

  @Test
  @Order(1)
  void createProjectFromTheMapMenu() throws Exception {
    // Before a project exists, the menu offers only creation, memories and preferences. After
    // creation, it lists the project jobs.
    assertEquals(List.of("Create Project...", "Manage Translation Memories...", "Preferences..."), fluentaItems());
    run("Create Project...");
    CreateProjectDialog dialog = waitFor(CreateProjectDialog.class);
    type(dialog, "User Guide");
    clickWhenEnabled(dialog, "Create Project");
    // The result dialog is closed so that later waitFor calls cannot find it again.
    close(waitFor(MessageDialog.class), "Close");

    Project project = APIAccess.getProjects().get(0);
    assertEquals(MAP.getPath(), project.getMap());
    assertEquals("en-US", project.getSrcLanguage());
    assertEquals(List.of("fr", "de"), project.getLanguages());
    assertEquals("User Guide", APIAccess.getMemoryById(project.getId()).getName());
    assertEquals(List.of("Edit Project \"User Guide\"...", "Generate XLIFF...",
        "Translate XLIFF Using Oxygen AI Translator", "Import XLIFF...", "Manage Translation Memories...",
        "Preferences..."), fluentaItems());
  }

  @Test
  @Order(2)
  void editProjectRenamesItOnlyOnceSomethingChanged() throws Exception {
    run("Edit Project \"User Guide\"...");
    EditProjectDialog dialog = waitFor(EditProjectDialog.class);
    // The half-second pause lets any pending enabling of OK happen before the disabled check.
    Thread.sleep(500);
    assertFalse(dialog.getOkButton().isEnabled(), "nothing changed yet");
    type(dialog, "Guide");
    clickWhenEnabled(dialog, "OK");
    // This confirmation is a JOptionPane rather than a MessageDialog, hence waitForOptionPane.
    close(waitForOptionPane(), "OK");
    assertEquals("Guide", APIAccess.getProjects().get(0).getTitle());
  }

  @Test
  @Order(3)
  void generateXliffWritesOneFilePerLanguage() throws Exception {
    run("Generate XLIFF...");
    GenerateXLIFFDialog dialog = waitFor(GenerateXLIFFDialog.class);
    // The first empty editable text field takes the relative folder name, which ends up under the
    // project folder, as the message check below shows.
    onEdt(() -> find(dialog, JTextComponent.class, t -> t.getText().isEmpty() && t.isEditable()).setText("xliff"));
    checkAll(find(dialog, LanguagesItemsList.class, l -> true));
    clickWhenEnabled(dialog, "Generate");
    MessageDialog done = waitFor(MessageDialog.class);
    assertTrue(text(done).contains("The XLIFF files were generated in " + new File(PROJECT, "xliff")), text(done));
    close(done, "Close");

    for (String lang : new String[] { "fr", "de" }) {
      String xliff = read("xliff/guide_" + lang + ".ditamap.xlf");
      assertTrue(xliff.contains("target-language=\"" + lang + "\""), xliff);
      // The inline ph element appears as a bpt/ept pair with its escaped markup inside, in each
      // language's file.
      assertTrue(xliff.contains("Click <bpt id=\"1\">&lt;ph&gt;</bpt>Save<ept id=\"1\">&lt;/ph&gt;</ept>"), xliff);
    }
  }

  @Test
  @Order(4)
  void importXliffWritesTheTranslatedMapAndOpensIt() throws Exception {
    // translate adds targets to the file in place, so the import reads the changed file.
    translate("xliff/guide_fr.ditamap.xlf", false);
    importXliff("xliff/guide_fr.ditamap.xlf");
    // This import's result dialog is closed with OK, not Close as elsewhere.
    close(waitFor(MessageDialog.class), "OK");

    File out = new File(PROJECT, "fluenta-translations-out/fr");
    waitUntil(() -> new File(out, "guide.ditamap").getAbsoluteFile().equals(workspace.getMap()));
    String topic = read("fluenta-translations-out/fr/topics/intro.dita");
    assertTrue(topic.contains("<topic id=\"intro\" xml:lang=\"fr\">"), topic);
    // Each text run got its "[fr] " prefix from translate, including the one inside the ph
    // element.
    assertTrue(topic.contains("<p>[fr] Click <ph>[fr] Save</ph> to keep your work. Then close the window.</p>"), topic);
    assertTrue(read("fluenta-translations-out/fr/topics/table.dita").contains("<entry>[fr] 1 &amp; 2 euros</entry>"));
  }

  @Test
  @Order(5)
  void importRefusesAnEditedTagWithAReport() throws Exception {
    // The German targets have their ph end tag changed to b, and the import must refuse that.
    translate("xliff/guide_de.ditamap.xlf", true);
    importXliff("xliff/guide_de.ditamap.xlf");
    MessageDialog error = waitFor(MessageDialog.class);
    String message = text(error);
    close(error, "Close");

    // (?s) lets .* span the newlines that text() puts between text components; the message must
    // end with the report path and a full stop.
    assertTrue(message.matches("(?s).*See report at .*guide_de\\.ditamap_tags\\.html\\.\\s*"), message);
    assertTrue(read("xliff/guide_de.ditamap_tags.html").contains("&lt;/b&gt;"));
    assertFalse(new File(PROJECT, "fluenta-translations-out/de/guide.ditamap").exists());
  }

  @Test
  @Order(6)
  void aMemoryFillsTheNextGenerationAndExportsToTmx() throws Exception {
    Project project = APIAccess.getProjects().get(0);
    // memory.tmx comes from the copied test resources and is loaded into the project's memory
    // before generating.
    APIAccess.importTMX(APIAccess.getMemoryById(project.getId()), new File(PROJECT, "memory.tmx").getPath());
    File folder = new File(PROJECT, "again");
    folder.mkdirs();
    RecordingLogger logger = new RecordingLogger();
    // The "2.0" argument matches the XLIFF 2.0 markup (segment, sc, ec) checked below. The DITAVAL
    // filter is applied, and only the logger's success flag is checked.
    APIAccess.generateXLIFF(project.getId(), folder.getPath(), List.of(Language.getLanguage("de"), Language.getLanguage("fr")),
        true, true, false, false, "2.0", new File(PROJECT, "expert.ditaval").getPath(), logger);

    assertTrue(logger.success);
    String de = read("again/guide_de.ditamap.xlf");
    assertTrue(de.contains("<segment state=\"translated\"><source>Prices</source><target>Preise</target>"), de);
    assertFalse(de.contains("Only experts read this.</source>"), "the DITAVAL excludes it");
    assertTrue(de.contains("<source>Click <sc id=\"1\" dataRef=\"d1\"/>Save<ec startRef=\"1\" dataRef=\"e1\"/> to keep your work.</source>"), de);
    assertTrue(de.contains("<source>Then close the window.</source>"), "sentences are segments");
    String fr = read("again/guide_fr.ditamap.xlf");
    assertTrue(fr.contains("state=\"final\"><source>Introduction</source><target>[fr] Introduction</target>"),
        "the last import fills in what it translated");

    File tmx = new File(PROJECT, "export.tmx");
    // The export must hold both the German unit from memory.tmx and the French one that the
    // earlier French import added.
    APIAccess.exportTMX(APIAccess.getMemoryById(project.getId()), tmx.getPath());
    String exported = read("export.tmx");
    assertTrue(exported.contains("<tuv xml:lang=\"de\"><seg>Preise</seg></tuv>"), exported);
    assertTrue(exported.contains("<tuv xml:lang=\"fr\"><seg>[fr] Introduction</seg></tuv>"), "the import updated it");
  }

  @Test
  @Order(7)
  void importOfAnotherProjectsFileIsRefused() throws Exception {
    Project project = APIAccess.getProjects().get(0);
    // A second project is made from table.dita with French only, and its id is looked up by title.
    APIAccess.createProject("Other", new File(PROJECT, "topics/table.dita").getPath(), "en", new String[] { "fr" });
    long other = APIAccess.getProjects().stream().filter(p -> p.getTitle().equals("Other")).findFirst().get().getId();
    RecordingLogger logger = new RecordingLogger();
    // The guide's French XLIFF is imported under Other and must fail with an error that names
    // Other.
    APIAccess.importXLIFF(other, new File(PROJECT, "xliff/guide_fr.ditamap.xlf").getPath(),
        new File(PROJECT, "wrong").getPath(), false, true, false, logger);
    assertTrue(logger.error.contains("not generated for project \"Other\""), logger.error);

    logger = new RecordingLogger();
    // The same file goes into its own project, into a fresh output folder, with one boolean
    // changed.
    APIAccess.importXLIFF(project.getId(), new File(PROJECT, "xliff/guide_fr.ditamap.xlf").getPath(),
        new File(PROJECT, "approved").getPath(), false, false, false, logger);
    assertTrue(logger.success);
    assertTrue(read("approved/guide.ditamap").contains("<title>User Guide</title>"), "unapproved targets are skipped");
  }

  @Test
  @Order(8)
  void aMemoryInUseCannotBeDeleted() throws Exception {
    long id = APIAccess.getProjects().get(0).getId();
    MemoryInUseException e = assertThrows(MemoryInUseException.class,
        () -> CacheManager.getInstance().checkIfMemoryIsUsed(id));
    // The memory keeps the name from the first test, while the project has the title set by the
    // rename test, so the message names both.
    assertEquals("The memory \"User Guide\" is used by the project \"Guide\" and cannot be deleted.", e.getMessage());
  }

  @Test
  @Order(9)
  void preferencesPageStoresFoldersAndLanguages() throws Exception {
    OxygenFluentaPreferencesPage page = new OxygenFluentaPreferencesPage();
    onEdt(() -> {
      // The page's Swing components are touched only on the event thread.
      page.init(workspace);
      page.restoreDefaults();
    });
    onEdt(() -> page.apply(workspace));

    // restoreDefaults replaced the fr and de set in startHost with the page's default list.
    assertEquals(List.of("fr", "de", "it", "es", "ja-JP"), OptionsManager.getInstance().getDefaultTargetLanguages());
    // Preferences are saved to preferences.json under the host home's config folder, which
    // startHost emptied.
    String preferences = Files.readString(new File("target/home/.config/Fluenta-5/preferences.json").toPath());
    assertTrue(preferences.contains("\"ja-JP\": \"Japanese (Japan)\""), preferences);
    assertTrue(preferences.contains("\"projects\": \"" + new File("target/home/.config/Fluenta-5/projects").getAbsolutePath()), preferences);
  }

  @Test
  @Order(10)
  void translateWithAiTranslatorSaysItIsNotInstalled() throws Exception {
    run("Translate XLIFF Using Oxygen AI Translator");
    MessageDialog dialog = waitFor(MessageDialog.class);
    assertTrue(text(dialog).contains("The Oxygen AI Translator add-on is not installed."), text(dialog));
    close(dialog, "Close");
  }

  /** Gives each source a target: "[lang] " before each text, with its tags, or with an edited end tag. */
  private static void translate(String xliff, boolean editTag) throws IOException {
    File file = new File(PROJECT, xliff);
    String lang = language(xliff);
    String text = Files.readString(file.toPath());
    StringBuilder b = new StringBuilder();
    // The lazy group takes one source element at a time, and the target is inserted right after
    // its closing tag.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(<source[^>]*>)(.*?)</source>").matcher(text);
    while (m.find()) {
      // Adds the prefix at the start and after each '>' followed by text, skipping '<', '&' and
      // spaces: "Click <bpt id="1">&lt;ph&gt;</bpt>Save" becomes "[fr] Click <bpt
      // id="1">&lt;ph&gt;</bpt>[fr] Save".
      String target = m.group(2).replaceAll("(^|>)([^<&\\s])", "$1[" + lang + "] $2");
      if (editTag) {
        target = target.replace("&lt;/ph&gt;", "&lt;/b&gt;");
      }
      // quoteReplacement keeps any $ or \ in the text literal, since appendReplacement would read
      // them as group references.
      m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(m.group() + "<target>" + target + "</target>"));
    }
    m.appendTail(b);
    Files.writeString(file.toPath(), b.toString());
  }

  /** The target language in the name of a generated XLIFF, "fr" for "xliff/guide_fr.ditamap.xlf". */
  private static String language(String xliff) {
    // The greedy .* takes the last underscore, and a name that does not match comes back
    // unchanged.
    return xliff.replaceAll(".*_(\\w+)\\.ditamap\\.xlf", "$1");
  }

  /** Sets the XLIFF file and, once the dialog proposes its language folder as the output, imports it. */
  private static void importXliff(String xliff) throws Exception {
    run("Import XLIFF...");
    ImportXLIFFDialog dialog = waitFor(ImportXLIFFDialog.class);
    onEdt(() -> find(dialog, JTextComponent.class, t -> t.getText().isEmpty() && t.isEditable())
        .setText(new File(PROJECT, xliff).getPath()));
    String proposed = new File(PROJECT, "fluenta-translations-out/" + language(xliff)).getPath();
    // The dialog fills in the output folder on its own once the file is set, so the click waits
    // for that value.
    waitUntil(() -> dialog.getOutputPath().equals(proposed));
    clickWhenEnabled(dialog, "Import");
  }

  // driving the host

  private static List<String> fluentaItems() throws Exception {
    // Keeps only menu items, so separators drop out, and labels stay in menu order.
    return Arrays.stream(fluentaMenu().getMenuComponents()).filter(c -> c instanceof JMenuItem)
        .map(c -> ((JMenuItem) c).getText()).toList();
  }

  /** The Fluenta menu of the source map in the DITA Maps Manager. */
  private static JMenu fluentaMenu() throws Exception {
    // Each call opens the map and builds a new popup on the event thread, so the items reflect the
    // current project state.
    AtomicReference<JPopupMenu> popup = new AtomicReference<>();
    onEdt(() -> {
      workspace.openMap(MAP);
      popup.set(workspace.createDitaMapPopup());
    });
    return (JMenu) Arrays.stream(popup.get().getComponents())
        .filter(c -> c instanceof JMenu && ((JMenu) c).getText().equals("Fluenta")).findFirst().orElseThrow();
  }

  /** Chooses the item of the map's Fluenta menu, as a click does. */
  private static void run(String item) throws Exception {
    JMenuItem menuItem = (JMenuItem) Arrays.stream(fluentaMenu().getMenuComponents())
        .filter(c -> c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)).findFirst().orElseThrow();
    // Uses invokeLater, not invokeAndWait, because the action may open a modal dialog that would
    // block the test thread until closed. The item's Action is called directly, so the item must
    // have one.
    SwingUtilities.invokeLater(() -> menuItem.getAction().actionPerformed(new ActionEvent(menuItem, 0, item)));
  }

  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Makes at most 300 checks 50 ms apart, about 15 seconds. The assertion checks once more, so a
    // condition met during the last sleep still passes.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  private static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
    AtomicReference<T> found = new AtomicReference<>();
    waitUntil(() -> {
      // Takes the first showing window of the type, so a hidden one left from an earlier step is
      // skipped.
      Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst()
          .ifPresent(w -> found.set(type.cast(w)));
      return found.get() != null;
    });
    return found.get();
  }

  private static JDialog waitForOptionPane() throws InterruptedException {
    AtomicReference<JDialog> found = new AtomicReference<>();
    waitUntil(() -> {
      Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
          && find((JDialog) w, JOptionPane.class, p -> true) != null).findFirst().ifPresent(w -> found.set((JDialog) w));
      return found.get() != null;
    });
    return found.get();
  }

  /**
   * Searches depth-first in component order and returns the first match, so "first text field"
   * elsewhere means first in this order.
   */
  private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
    for (Component c : container.getComponents()) {
      if (type.isInstance(c) && test.test(type.cast(c))) {
        return type.cast(c);
      }
      if (c instanceof Container) {
        T inner = find((Container) c, type, test);
        if (inner != null) {
          return inner;
        }
      }
    }
    return null;
  }

  private static String text(Container container) {
    List<String> texts = new ArrayList<>();
    collect(container, texts);
    // Only JTextComponents contribute, so labels and button texts are left out, and texts are
    // joined by newlines.
    return String.join("\n", texts);
  }

  private static void collect(Container container, List<String> texts) {
    for (Component c : container.getComponents()) {
      if (c instanceof JTextComponent) {
        texts.add(((JTextComponent) c).getText());
      } else if (c instanceof Container) {
        collect((Container) c, texts);
      }
    }
  }

  /** Types the name into the dialog's first text field. */
  private static void type(Window dialog, String name) throws Exception {
    onEdt(() -> find(dialog, JTextComponent.class, JTextComponent::isEditable).setText(name));
  }

  private static void clickWhenEnabled(Window window, String button) throws Exception {
    // Only a showing button counts, so a hidden one with the same text is skipped. A missing
    // button fails with its text as the message.
    AbstractButton b = find(window, AbstractButton.class, c -> button.equals(c.getText()) && c.isShowing());
    assertNotNull(b, button);
    waitUntil(b::isEnabled);
    onEdt(b::doClick);
  }

  private static void close(Window window, String button) throws Exception {
    clickWhenEnabled(window, button);
    // Waits until the window is hidden, so later waitFor calls cannot pick it up again.
    waitUntil(() -> !window.isShowing());
  }

  /** Checks every item of the list with a click on it. */
  private static void checkAll(LanguagesItemsList list) throws Exception {
    for (int i = 0; i < list.getModel().getSize(); i++) {
      int index = i;
      onEdt(() -> {
        Rectangle cell = list.getCellBounds(index, index);
        // Only a mouse release is sent, 5 pixels inside the cell's top-left corner, and the wait
        // below confirms each row was checked.
        list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
            cell.x + 5, cell.y + 5, 1, false));
      });
    }
    waitUntil(() -> list.getSelectedLanguages().size() == list.getModel().getSize());
  }

  private static String read(String file) throws IOException {
    return Files.readString(new File(PROJECT, file).toPath(), StandardCharsets.UTF_8);
  }

  /**
   * Records only the success flag and the last error text, and never reports a cancel.
   */
  private static class RecordingLogger implements ILogger {
    boolean success;
    String error = "";

    @Override
    public void setStage(String stage) {
      // not recorded
    }

    @Override
    public void log(String message) {
      // not recorded
    }

    @Override
    public void logError(String message) {
      // not recorded
    }

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public void displaySuccess(String message) {
      success = true;
    }

    @Override
    public void displayError(String message) {
      error = message;
    }
  }
}
