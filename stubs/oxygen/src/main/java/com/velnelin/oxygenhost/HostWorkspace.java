// Host example of the oXygen stand-in (stubs/oxygen): does the editor's part for one plug-in.
package com.velnelin.oxygenhost;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.actions.ActionsProvider;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.project.ProjectChangeListener;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectPopupMenuCustomizer;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The workspace of the host example (part of the plain oXygen stand-in in stubs/): a main window
 * with a Project view listing the files of the project folder, a DITA Maps Manager showing one map,
 * and an editing area that shows opened files as text. Each view offers a context menu that the
 * plug-in's customizers change. Options are kept in {@code ~/.velnelin/oxygen-options.properties};
 * messages come from the plug-in's {@code i18n/translation.xml}.
 */
public class HostWorkspace implements StandalonePluginWorkspace, UtilAccess, WSOptionsStorage, PluginResourceBundle,
		ActionsProvider, ProjectController {

	/** The key under which a host action keeps its id. */
	private static final String ACTION_ID = "ActionID";

	private final JFrame frame = new JFrame("oXygen host example");
	private final Map<String, String> messages = new HashMap<>();
	private final File optionsFile = new File(System.getProperty("user.home"), ".velnelin/oxygen-options.properties");
	private final Properties options = new Properties();
	private final List<WorkspaceAccessPluginExtension> extensions = new ArrayList<>();
	private final List<OptionPagePluginExtension> optionPages = new ArrayList<>();
	private final List<MenusAndToolbarsContributorCustomizer> menuCustomizers = new ArrayList<>();
	private final List<MenuBarCustomizer> menuBarCustomizers = new ArrayList<>();
	private final List<ProjectPopupMenuCustomizer> projectCustomizers = new ArrayList<>();
	private final List<ProjectChangeListener> projectListeners = new ArrayList<>();
	private final DefaultListModel<String> projectFiles = new DefaultListModel<>();
	private final JList<String> projectList = new JList<>(projectFiles);
	private final JTextArea mapView = new JTextArea();
	private final JTabbedPane editors = new JTabbedPane();
	private final List<URL> editorLocations = new ArrayList<>();
	private File projectDir;
	private File map;

	HostWorkspace(File pluginDir, File projectDir) throws Exception {
		this.projectDir = projectDir;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(pluginDir, "i18n/translation.xml")).getDocumentElement();
		NodeList keys = root.getElementsByTagName("key");
		for (int i = 0; i < keys.getLength(); i++) {
			Element key = (Element) keys.item(i);
			messages.put(key.getAttribute("value"), key.getElementsByTagName("val").item(0).getTextContent());
		}
		if (optionsFile.exists()) {
			try (InputStream in = new FileInputStream(optionsFile)) {
				options.load(in);
			}
		}
		buildFrame();
	}

	private void buildFrame() {
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.add(hostAction("File/Open_Map", "Open DITA Map...", () -> {
			File chosen = chooseFile("Open DITA Map", new String[] { "ditamap" }, "DITA maps");
			if (chosen != null) {
				openMap(chosen);
			}
		}));
		file.add(hostAction("File/Open_Project", "Open Project Folder...", () -> {
			File chosen = chooseDirectory(projectDir);
			if (chosen != null) {
				setProjectDir(chosen);
			}
		}));
		file.add(hostAction("File/Exit", "Exit", this::close));
		menuBar.add(file);
		JMenu optionsMenu = new JMenu("Options");
		optionsMenu.add(hostAction("Options/Preferences", "Preferences...", () -> showPreferencesPages(null, null, true)));
		menuBar.add(optionsMenu);
		frame.setJMenuBar(menuBar);

		projectList.addMouseListener(popupOpener(this::createProjectPopup, projectList));
		mapView.setEditable(false);
		mapView.addMouseListener(popupOpener(this::createDitaMapPopup, mapView));
		JScrollPane projectPane = new JScrollPane(projectList);
		projectPane.setBorder(BorderFactory.createTitledBorder("Project"));
		JScrollPane mapPane = new JScrollPane(mapView);
		mapPane.setBorder(BorderFactory.createTitledBorder("DITA Maps Manager"));
		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, projectPane, mapPane);
		left.setResizeWeight(0.5);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, editors);
		main.setDividerLocation(330);
		frame.getContentPane().add(main);
		frame.setSize(new Dimension(1100, 750));
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		refreshFolders(null);
	}

	private static MouseAdapter popupOpener(java.util.function.Supplier<JPopupMenu> popup, JComponent view) {
		return new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				show(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				show(e);
			}

			private void show(MouseEvent e) {
				if (e.isPopupTrigger()) {
					if (view instanceof JList) {
						JList<?> list = (JList<?>) view;
						int row = list.locationToIndex(e.getPoint());
						if (row != -1 && !list.isSelectedIndex(row)) {
							list.setSelectedIndex(row);
						}
					}
					popup.get().show(view, e.getX(), e.getY());
				}
			}
		};
	}

	private static Action hostAction(String id, String name, Runnable run) {
		Action action = new AbstractAction(name) {
			@Override
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
		action.putValue(ACTION_ID, id);
		return action;
	}

	void addExtension(WorkspaceAccessPluginExtension extension) {
		extensions.add(extension);
	}

	void addOptionPage(OptionPagePluginExtension page) {
		optionPages.add(page);
	}

	/**
	 * Shows the window, then starts the workspace extensions and lets them change the main menu, as
	 * oXygen does once its window is up.
	 */
	void showMainWindow() {
		frame.setVisible(true);
		for (WorkspaceAccessPluginExtension extension : extensions) {
			extension.applicationStarted(this);
		}
		for (MenuBarCustomizer customizer : menuBarCustomizers) {
			customizer.customizeMainMenu(frame.getJMenuBar());
		}
	}

	/**
	 * Closes the window when every workspace extension agrees.
	 */
	public void close() {
		if (extensions.stream().allMatch(WorkspaceAccessPluginExtension::applicationClosing)) {
			frame.dispose();
		}
	}

	/**
	 * @return the context menu of the DITA Maps Manager for the map it shows
	 */
	public JPopupMenu createDitaMapPopup() {
		JPopupMenu popup = new JPopupMenu();
		popup.add(new JMenuItem(hostAction("DITA_Maps_Manager/Open", "Open in Editor", () -> open(mapURL()))));
		if (map != null) {
			WSDITAMapEditorPage page = mapPage();
			for (MenusAndToolbarsContributorCustomizer customizer : menuCustomizers) {
				customizer.customizeDITAMapPopUpMenu(popup, page);
			}
		}
		return popup;
	}

	/**
	 * @return the context menu of the Project view for the selected files
	 */
	public JPopupMenu createProjectPopup() {
		JPopupMenu popup = new JPopupMenu();
		popup.add(new JMenuItem(hostAction("Project/Open", "Open", () -> {
			for (File f : getSelectedFiles()) {
				if (f.getName().toLowerCase().endsWith(".ditamap")) {
					openMap(f);
				} else {
					open(url(f));
				}
			}
		})));
		popup.add(new JMenuItem(hostAction("Project/Refresh", "Refresh", () -> refreshFolders(null))));
		for (ProjectPopupMenuCustomizer customizer : projectCustomizers) {
			customizer.customizePopUpMenu(popup);
		}
		return popup;
	}

	/**
	 * Shows the map in the DITA Maps Manager.
	 */
	public void openMap(File mapFile) {
		map = mapFile.getAbsoluteFile();
		try {
			mapView.setText(map.getPath() + "\n\n" + Files.readString(map.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			showErrorMessage(e.getMessage(), e);
		}
		mapView.setCaretPosition(0);
	}

	/**
	 * @return the map the DITA Maps Manager shows, or null
	 */
	public File getMap() {
		return map;
	}

	private URL mapURL() {
		return map == null ? null : url(map);
	}

	private static URL url(File f) {
		try {
			return f.getAbsoluteFile().toURI().toURL();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return the DITA Maps Manager page of the map it shows; the root element offers the
	 *         attributes of the map's root
	 */
	private WSDITAMapEditorPage mapPage() {
		URL location = mapURL();
		Map<String, String> rootAttributes = new HashMap<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			org.w3c.dom.NamedNodeMap attributes = factory.newDocumentBuilder().parse(map).getDocumentElement()
					.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				rootAttributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
		} catch (Exception e) {
			// a map that does not parse has no attributes to offer
		}
		AuthorElement root = name -> rootAttributes.containsKey(name) ? new AttrValue(rootAttributes.get(name)) : null;
		return new WSDITAMapEditorPage() {
			@Override
			public ro.sync.exml.workspace.api.editor.WSEditor getParentEditor() {
				return () -> location;
			}

			@Override
			public ro.sync.ecss.extensions.api.AuthorDocumentController getDocumentController() {
				return () -> () -> root;
			}
		};
	}

	private void setProjectDir(File dir) {
		URL old = url(projectDir);
		projectDir = dir.getAbsoluteFile();
		refreshFolders(null);
		for (ProjectChangeListener listener : projectListeners) {
			listener.projectChanged(old, url(projectDir));
		}
	}

	private static void onEdt(Runnable run) {
		if (SwingUtilities.isEventDispatchThread()) {
			run.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(run);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			}
		}
	}

	// PluginWorkspace

	@Override
	public Object getParentFrame() {
		return frame;
	}

	@Override
	public UtilAccess getUtilAccess() {
		return this;
	}

	@Override
	public WSOptionsStorage getOptionsStorage() {
		return this;
	}

	@Override
	public void showErrorMessage(String message) {
		onEdt(() -> JOptionPane.showMessageDialog(frame, message, "Error", JOptionPane.ERROR_MESSAGE));
	}

	@Override
	public void showErrorMessage(String message, Throwable cause) {
		showErrorMessage(message);
	}

	@Override
	public void showInformationMessage(String message) {
		onEdt(() -> JOptionPane.showMessageDialog(frame, message, "Information", JOptionPane.INFORMATION_MESSAGE));
	}

	/**
	 * Shows the plug-in option page with the selected key, or the first one, in the preferences
	 * dialog; the host has no pages of its own to show.
	 */
	@Override
	public void showPreferencesPages(String[] pagesKeys, String pageKeyToSelect, boolean showChildrenOfPages) {
		// The pagesKeys list and showChildrenOfPages are ignored here, and when no key is given to
		// select, the first plug-in page found is shown.
		OptionPagePluginExtension page = optionPages.stream()
				.filter(p -> pageKeyToSelect == null || p.getKey().equals(pageKeyToSelect)).findFirst().orElse(null);
		if (page == null) {
			showInformationMessage("The preferences page " + pageKeyToSelect + " belongs to the full editor.");
			return;
		}
		onEdt(() -> {
			JDialog dialog = new JDialog(frame, "Preferences - " + page.getTitle(), true);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton restore = new JButton("Restore Defaults");
			restore.addActionListener(e -> page.restoreDefaults());
			JButton ok = new JButton("OK");
			ok.addActionListener(e -> {
				page.apply(this);
				dialog.dispose();
			});
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(e -> dialog.dispose());
			buttons.add(restore);
			buttons.add(ok);
			buttons.add(cancel);
			JComponent content = page.init(this);
			content.setBorder(BorderFactory.createEmptyBorder(7, 7, 7, 7));
			dialog.getContentPane().add(content, BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.getRootPane().setDefaultButton(ok);
			dialog.setSize(600, 450);
			dialog.setLocationRelativeTo(frame);
			dialog.setVisible(true);
		});
	}

	@Override
	public boolean open(URL url) {
		return open(url, null);
	}

	/**
	 * Opens a map in the DITA Maps Manager when that page is asked for, else shows the file as text
	 * in the editing area.
	 */
	@Override
	public boolean open(URL url, String imposedPage) {
		File file = locateFile(url);
		if (file == null || !file.isFile()) {
			return false;
		}
		onEdt(() -> {
			// Imposed pages other than DITA_Maps_Manager, such as the Author or Text page, are not
			// told apart here: the file is always shown as plain, read-only text.
			if ("DITA_Maps_Manager".equals(imposedPage)) {
				openMap(file);
				return;
			}
			JTextArea text = new JTextArea();
			text.setEditable(false);
			try {
				text.setText(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				text.setText(e.getMessage());
			}
			text.setCaretPosition(0);
			int index = editorLocations.indexOf(url);
			if (index == -1) {
				editorLocations.add(url);
				editors.addTab(file.getName(), new JScrollPane(text));
				index = editors.getTabCount() - 1;
			} else {
				editors.setComponentAt(index, new JScrollPane(text));
			}
			editors.setToolTipTextAt(index, file.getPath());
			editors.setSelectedIndex(index);
		});
		return true;
	}

	@Override
	public URL[] getAllEditorLocations(int editingArea) {
		// Every opened location is returned whatever editing area is asked for, unlike oXygen,
		// which lists only the editors of the given area, main editors or DITA maps apart.
		return editorLocations.toArray(new URL[0]);
	}

	@Override
	public File chooseFile(String title, String[] fileExtensions, String filesDescription) {
		return chooseFile(title, fileExtensions, filesDescription, false);
	}

	@Override
	public File chooseFile(String title, String[] fileExtensions, String filesDescription, boolean openForSave) {
		File[] chosen = new File[1];
		onEdt(() -> {
			JFileChooser chooser = new JFileChooser(projectDir);
			chooser.setDialogTitle(title);
			if (fileExtensions != null && fileExtensions.length > 0) {
				String[] extensions = Stream.of(fileExtensions).map(e -> e.replaceFirst("^\\*?\\.?", ""))
						.toArray(String[]::new);
				chooser.setFileFilter(new FileNameExtensionFilter(
						filesDescription == null || filesDescription.isEmpty() ? String.join(", ", extensions)
								: filesDescription,
						extensions));
			}
			int answer = openForSave ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
			chosen[0] = answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
		});
		return chosen[0];
	}

	@Override
	public File chooseDirectory(File startingDir) {
		File[] chosen = new File[1];
		onEdt(() -> {
			JFileChooser chooser = new JFileChooser(startingDir);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chosen[0] = chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
		});
		return chosen[0];
	}

	// StandalonePluginWorkspace

	@Override
	public ProjectController getProjectManager() {
		return this;
	}

	@Override
	public ActionsProvider getActionsProvider() {
		return this;
	}

	@Override
	public void addMenusAndToolbarsContributorCustomizer(MenusAndToolbarsContributorCustomizer customizer) {
		menuCustomizers.add(customizer);
	}

	@Override
	public void addMenuBarCustomizer(MenuBarCustomizer customizer) {
		menuBarCustomizers.add(customizer);
	}

	@Override
	public String getOxygenActionID(Action action) {
		return action == null ? null : (String) action.getValue(ACTION_ID);
	}

	@Override
	public PluginResourceBundle getResourceBundle() {
		return this;
	}

	// ActionsProvider

	@Override
	public String getActionID(Object action) {
		if (action instanceof AbstractButton) {
			return getOxygenActionID(((AbstractButton) action).getAction());
		}
		return action instanceof Action ? getOxygenActionID((Action) action) : null;
	}

	// PluginResourceBundle

	@Override
	public String getMessage(String key) {
		return messages.getOrDefault(key, key);
	}

	// UtilAccess

	@Override
	public String expandEditorVariables(String pattern, URL currentEditedFileURL) {
		// Only ${pd}, the project folder, is replaced here, and the edited file's URL is ignored;
		// oXygen expands many more editor variables, such as those naming the current file and its
		// folder.
		return pattern == null ? null : pattern.replace("${pd}", projectDir.getPath());
	}

	@Override
	public File locateFile(URL url) {
		try {
			return url != null && url.getProtocol().equals("file") ? new File(url.toURI()) : null;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	// WSOptionsStorage

	@Override
	public synchronized String getOption(String key, String defaultValue) {
		return options.getProperty(key, defaultValue);
	}

	@Override
	public synchronized void setOption(String key, String value) {
		if (value == null) {
			options.remove(key);
		} else {
			options.setProperty(key, value);
		}
		optionsFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(optionsFile)) {
			options.store(out, "Options of the oXygen host example");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save " + optionsFile, e);
		}
	}

	// ProjectController

	@Override
	public File[] getSelectedFiles() {
		return projectList.getSelectedValuesList().stream().map(name -> new File(projectDir, name))
				.toArray(File[]::new);
	}

	/**
	 * Lists the files of the project folder again, whichever folders changed.
	 */
	@Override
	public void refreshFolders(File[] folders) {
		onEdt(() -> {
			projectFiles.clear();
			try (Stream<Path> files = Files.walk(projectDir.toPath(), 4)) {
				files.filter(Files::isRegularFile).map(p -> projectDir.toPath().relativize(p).toString()).sorted()
						.collect(Collectors.toList()).forEach(projectFiles::addElement);
			} catch (IOException e) {
				projectFiles.addElement(e.getMessage());
			}
			frame.setTitle("oXygen host example - " + projectDir.getPath());
		});
	}

	@Override
	public void addProjectChangeListener(ProjectChangeListener listener) {
		projectListeners.add(listener);
	}

	@Override
	public void addPopUpMenuCustomizer(ProjectPopupMenuCustomizer customizer) {
		projectCustomizers.add(customizer);
	}

	/**
	 * Selects files of the project folder in the Project view, as a click there does.
	 */
	public void selectProjectFiles(File... files) {
		onEdt(() -> projectList.setSelectedIndices(Stream.of(files)
				.mapToInt(f -> projectFiles.indexOf(projectDir.toPath().relativize(f.getAbsoluteFile().toPath()).toString()))
				.filter(i -> i >= 0).toArray()));
	}

}
