/*
 * Runs a four-page SWT install wizard (welcome, license, destination, install) driven by an XML
 * script read from installdata/installscript.xml. The stage field is moved by the Next and
 * Previous buttons, and displayStage rebuilds the shared main group for the current page. On the
 * last page, install walks the working directory and copies each entry into installDir. It skips
 * entries matching the ignore patterns and keeps preserved files that already exist, and records
 * every created path under a product element of installdata/.uninstall.xml. Default folders,
 * shortcuts, the uninstaller and permission changes are chosen per operating system, which is
 * detected once in the constructor.
 */
package com.velnelin.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Owns the display and shell for the whole run; every page, dialog and external command runs on
 * the UI thread, so the window only repaints where the code calls update or readAndDispatch.
 */
public class InstallWizard {

	private Display display;
	Shell shell;

	/**
	 * Current page number: 1 welcome, 2 license, 3 location, 4 install; displayStage ignores any
	 * other value.
	 */
	int stage;
	/**
	 * Fixed parent that each page's main group is created in and disposed from.
	 */
	private Composite holder;
	private Group main;
	private Button previous;
	Button next;
	String programName;
	/**
	 * Starts as getDefaultDir's result and is then kept equal to the trimmed location text by its
	 * modify listener.
	 */
	String installDir;
	/**
	 * Survives leaving and re-entering the license page, so the radio buttons and the Next state
	 * are restored from it.
	 */
	boolean accepted;
	/**
	 * Root of the install script; loadScript exits the program when it cannot be read, so it is
	 * non-null for every later method.
	 */
	private Element scriptRoot;
	/**
	 * Paths relative to workDir, listed by buildFileList with each directory after its contents.
	 */
	private Vector<String> fileList;
	private Button cancel;
	/**
	 * Working directory captured at install time; buildFileList uses it both to skip installdata
	 * and as the base for relative paths.
	 */
	private String workDir;
	/**
	 * Either the existing .uninstall.xml of the target folder or a fresh document with an
	 * installdata root; it may hold records of other products.
	 */
	private Document uninstDoc;
	private Element uninstRoot;
	/**
	 * Regular expressions that copyFile tests with String.matches, so a pattern must match the
	 * whole relative path.
	 */
	private Vector<String> ignore;
	/**
	 * Only the keys are used; each maps to an empty string.
	 */
	private Hashtable<String, String> preserve;
	/**
	 * Maps each execute entry's program attribute to its text.
	 */
	private Hashtable<String, String> execute;
	private String versionNumber;
	/**
	 * Uninstall record of this install; it stays null until install creates it, which is why
	 * makeDir checks for null before adding to it.
	 */
	private Element product;

	private static final int WINDOWS = 0;
	private static final int LINUX = 1;
	private static final int MAC = 2;

	/**
	 * Set once by the constructor to one of the three constants above; every platform branch
	 * compares against it.
	 */
	static int OS;
	private static String SEPARATOR;

	/**
	 * Accumulates shell lines during copyFile on Mac; install writes it to postInstall.sh. It is
	 * static, so the text persists for the life of the JVM.
	 */
	private static String postInstall = "";

	public InstallWizard() throws IOException, InterruptedException {
		display = new Display();
		shell = new Shell(display, SWT.CLOSE | SWT.MIN);
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		shell.setImage(new Image(display, "installdata/installer.png"));

		// A backslash separator means Windows; otherwise a home folder under /Users means Mac, and
		// anything else is treated as Linux.
		SEPARATOR = System.getProperty("file.separator");

		if (SEPARATOR.equals("\\")) {
			OS = WINDOWS;
		} else if (System.getProperty("user.home").startsWith("/Users")) {
			OS = MAC;
		} else {
			OS = LINUX;
		}

		String javaVersion = System.getProperty("java.version");
		// Java 1.6 and later are accepted. An older version shows an error and exits.
		if (javaVersion.startsWith("1.") && javaVersion.compareTo("1.6") < 0) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.6")); //$NON-NLS-1$
			Object[] args = { javaVersion };
			box.setMessage(mf.format(args));
			box.open();
			System.exit(1);
		}

		// Must run before getDefaultDir and the title, both of which read scriptRoot; it exits the
		// program on failure instead of returning.
		loadScript();
		programName = scriptRoot.getAttributeValue("programName");
		versionNumber = scriptRoot.getAttributeValue("version");

		installDir = getDefaultDir();

		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.101")); //$NON-NLS-1$
		// Underscores in the script name are shown as spaces, so "My_App" with version "2.0" fills
		// the title as "My App" and "2.0".
		Object[] prog = { programName.replaceAll("_", " "), versionNumber };
		shell.setText(mf.format(prog));

		Label leftImage = new Label(shell, SWT.TOP);
		leftImage.setImage(new Image(display, "installdata/install.png"));

		Composite rightSide = new Composite(shell, SWT.NONE);
		GridLayout rightLayout = new GridLayout();
		rightLayout.marginWidth = 0;
		rightLayout.marginHeight = 0;
		rightSide.setLayout(rightLayout);
		rightSide.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Pages are swapped inside holder; the 400 by 300 hints fix its size, so shell.pack later
		// sizes the window around it.
		holder = new Composite(rightSide, SWT.NONE);
		GridLayout holderLayout = new GridLayout();
		holderLayout.marginHeight = 0;
		holderLayout.marginWidth = 0;
		holder.setLayout(holderLayout);
		GridData holderData = new GridData(GridData.FILL_BOTH);
		holderData.widthHint = 400;
		holderData.heightHint = 300;
		holder.setLayoutData(holderData);

		Composite bottom = new Composite(rightSide, SWT.NONE);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Occupies the left half of the two equal columns so the three buttons sit in the right
		// half.
		Label filler = new Label(bottom, SWT.NONE);
		filler.setText(""); //$NON-NLS-1$

		Composite right = new Composite(bottom, SWT.NONE);
		right.setLayout(new GridLayout(3, true));
		right.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		previous = new Button(right, SWT.PUSH);
		previous.setText(Messages.getString("InstallWizard.15")); //$NON-NLS-1$
		previous.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		previous.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// showWelcome disables this button on page 1 and install disables it on page 4, so
				// stage stays within 1 to 4.
				stage--;
				displayStage();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		next = new Button(right, SWT.PUSH);
		next.setText(Messages.getString("InstallWizard.16")); //$NON-NLS-1$
		next.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		next.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// From page 3 this starts the install, and install keeps the buttons disabled
				// until it finishes.
				stage++;
				displayStage();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		cancel = new Button(right, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("InstallWizard.17")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Closing the shell disposes it, which ends the loop in show and lets main return.
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				shell.close();
			}
		});

		// Set only after all three buttons exist, because each page's code enables or relabels
		// them.
		stage = 1;
		displayStage();

		shell.pack();
	}

	/**
	 * Windows with systemDir "Yes" (the default when the attribute is absent) uses the folder from
	 * RegParser.getProgramfilesDir, each doubled backslash collapsed to one, plus the program name
	 * with underscores turned into spaces. Other Windows setups use the script's windows path as
	 * given. Linux uses /opt/<vendor>/ for root and the home folder otherwise. Mac uses
	 * /Applications/<programName> with underscores kept, or the script's mac path when systemDir
	 * is not "Yes".
	 */
	private String getDefaultDir() throws IOException, InterruptedException {
		if (OS == WINDOWS) {
			if (scriptRoot.getAttributeValue("systemDir", "Yes").equals("Yes")) {
				RegParser parser = new RegParser();
				return replaceToken(parser.getProgramfilesDir(), "\\\\", "\\") + SEPARATOR + programName.replaceAll("_", " ");
			}
			return scriptRoot.getChild("defaultPath").getChild("windows").getText();
		}
		if (OS == LINUX) {
			if (System.getProperty("user.name").equals("root")) {
				// When the user is root, the default is /opt/<vendor>/<linux path>, with
				// "velnelin" as the vendor when none is given. Otherwise the default is under
				// the user's home directory.
				return ("/opt/" + scriptRoot.getAttributeValue("vendor", "velnelin") + "/" + scriptRoot.getChild("defaultPath").getChild("linux").getText());
			}
			// A non-root user with linux path "MyApp" and home "/home/user" gets
			// "/home/user/MyApp".
			return System.getProperty("user.home") + "/" + scriptRoot.getChild("defaultPath").getChild("linux").getText();
		}
		if (scriptRoot.getAttributeValue("systemDir", "Yes").equals("Yes")) {
			return ("/Applications/" + programName);
		}
		return scriptRoot.getChild("defaultPath").getChild("mac").getText();
	}

	/**
	 * The relative path resolves against the working directory, so the installer has to be started
	 * from the folder that contains installdata. Parse errors and read errors show the same
	 * message and exit with status 1.
	 */
	private void loadScript() {
		try {
			SAXBuilder builder = new SAXBuilder();
			File f = new File("installdata/installscript.xml");
			Document doc = builder.build(f.toURI().toURL());
			scriptRoot = doc.getRootElement();
		} catch (JDOMException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.53")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.53")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		}
	}

	/**
	 * Each page method builds its own widgets and sets the button states for its page, so the
	 * order of stages is defined entirely by this switch.
	 */
	void displayStage() {
		switch (stage) {
		case 1:
			showWelcome();
			break;
		case 2:
			displayLicense();
			break;
		case 3:
			selectLocation();
			break;
		case 4:
			install();
			break;
		}
	}

	/**
	 * Runs the whole installation synchronously on the UI thread. It first checks the target's
	 * uninstall data for an existing install of this program. It then lists and copies the files,
	 * adds shortcuts, checks the uninstaller, writes the uninstall XML and, on Mac, runs the
	 * queued chmod script. Most failures show a message and exit with status 1.
	 */
	private void install() {
		if (main != null && !main.isDisposed())
			main.dispose();
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setText(Messages.getString("InstallWizard.55")); //$NON-NLS-1$

		// All buttons stay disabled while installing; only Cancel, relabelled here, is re-enabled
		// at the end or when an existing install is found.
		previous.setEnabled(false);
		next.setEnabled(false);
		cancel.setEnabled(false);
		cancel.setText(Messages.getString("InstallWizard.56")); //$NON-NLS-1$

		// Removes one trailing separator, so "C:\Apps\" becomes "C:\Apps" before paths are joined
		// with SEPARATOR.
		if (installDir.endsWith(SEPARATOR)) {
			installDir = installDir.substring(0, installDir.length() - 1);
		}

		// Reusing the existing file keeps the records of other products in the same folder; any
		// failure, including a missing file, falls back to an empty installdata document.
		try {
			SAXBuilder builder = new SAXBuilder();
			File f = new File(installDir + SEPARATOR + "installdata" + SEPARATOR + ".uninstall.xml");
			uninstDoc = builder.build(f.toURI().toURL());
		} catch (Exception e) {
			try {
				uninstDoc = new Document(new Element("installdata"));
			} catch (Exception ex) {
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(ex.getMessage());
				box.open();
				System.exit(1);
			}
		}

		uninstRoot = uninstDoc.getRootElement();

		@SuppressWarnings("unchecked")
		List<Element> installed = uninstRoot.getChildren();
		for (int i = 0; i < installed.size(); i++) {
			Element e = installed.get(i);
			if (e.getAttributeValue("programName").equals(programName)) {
				MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.142")); //$NON-NLS-1$
				// Name and version are each passed twice to fill the message's four placeholders.
				Object[] args = { e.getAttributeValue("programName").replaceAll("_", " "), e.getAttributeValue("version"), e.getAttributeValue("programName").replaceAll("_", " "), e.getAttributeValue("version") };
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
				box.setMessage(mf.format(args));
				int response = box.open();
				// On Yes the platform's uninstaller is launched from a temporary script and the
				// wizard does not wait for it. On either answer the wizard returns to the location
				// page.
				if (response == SWT.YES) {
					if (OS == WINDOWS) {
						String uninstaller = scriptRoot.getChild("uninstaller").getChild("windows").getChild("file").getText();
						try {
							// Writes the text "512" to a MAX_MEMORY file in the install folder
							// before the uninstaller starts.
							FileOutputStream newMem = new FileOutputStream(new File(new File(installDir), "MAX_MEMORY"));
							newMem.write("512".getBytes("UTF-8"));
							newMem.close();

							// The batch file changes into installDir and starts the uninstaller;
							// it is deleted when the JVM exits, not after it runs.
							File tmp = File.createTempFile("uninst", ".bat");
							FileOutputStream out = new FileOutputStream(tmp);
							String script = "cd \"" + installDir + "\"\n" + "start " + uninstaller + "\n";
							out.write(script.getBytes("utf-8"));
							out.close();
							exec(tmp.getAbsolutePath());
							tmp.deleteOnExit();
						} catch (Exception ex) {
							MessageBox box2 = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.151")); //$NON-NLS-1$
							Object[] err = { ex.getMessage() };
							box2.setMessage(mf2.format(err));
							box2.open();
						}
					} else {
						if (OS == LINUX) {
							String uninstaller = scriptRoot.getChild("uninstaller").getChild("linux").getChild("file").getText();
							try {
								File tmp = File.createTempFile("uninst", ".sh");
								FileOutputStream out = new FileOutputStream(tmp);
								String script = "cd \"" + installDir + "\"\n" + "sh " + uninstaller + "\n";
								out.write(script.getBytes("utf-8"));
								out.close();
								exec("sh " + tmp.getAbsolutePath());
								tmp.deleteOnExit();
							} catch (Exception ex) {
								MessageBox box2 = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
								MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.151")); //$NON-NLS-1$
								Object[] err = { ex.getMessage() };
								box2.setMessage(mf2.format(err));
								box2.open();
							}
						} else {
							String uninstaller = scriptRoot.getChild("uninstaller").getChild("mac").getChild("file").getText();
							try {
								File tmp = File.createTempFile("uninst", ".sh");
								FileOutputStream out = new FileOutputStream(tmp);
								// Mac launches the uninstaller with open; Linux runs it with sh.
								// Both temporary scripts are run through sh.
								String script = "cd \"" + installDir + "\"\n" + "open " + uninstaller + "\n";
								out.write(script.getBytes("utf-8"));
								out.close();
								exec("sh " + tmp.getAbsolutePath());
								tmp.deleteOnExit();
							} catch (Exception ex) {
								MessageBox box2 = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
								MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.151"));
								Object[] err = { ex.getMessage() };
								box2.setMessage(mf2.format(err));
								box2.open();
							}
						}
					}
				}
				// Restores the page-3 button states and the Cancel label that were changed at the
				// start of install.
				previous.setEnabled(true);
				next.setEnabled(true);
				cancel.setEnabled(true);
				cancel.setText(Messages.getString("InstallWizard.17"));
				next.setFocus();
				// Steps stage back to 3 so it matches the redrawn location page; pressing Next
				// again retries the install.
				stage--;
				selectLocation();
				return;
			}
		}

		Label label1 = new Label(main, SWT.WRAP);
		label1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label1.setText(Messages.getString("InstallWizard.57")); //$NON-NLS-1$

		Label empty = new Label(main, SWT.NONE);
		empty.setText("");

		Group group = new Group(main, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(new GridLayout());

		Label building = new Label(group, SWT.NONE);
		building.setText(Messages.getString("InstallWizard.59")); //$NON-NLS-1$
		// Lays out and repaints now so the "building" label is visible before the file scan blocks
		// the UI thread.
		holder.layout();
		shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
		display.update();
		fileList = new Vector<String>();
		// workDir must be set before buildFileList, which compares paths against it and makes them
		// relative to it.
		workDir = System.getProperty("user.dir");
		buildFileList(System.getProperty("user.dir"));
		// Both lists must exist before the copy loop, since copyFile reads them for every entry.
		buildIgnore();
		buildPreserve();

		File f = new File(installDir);
		// This call runs while product is still null, so the install folder and any parents it
		// creates are not recorded for uninstall.
		if (!f.exists()) {
			makeDir(f.getAbsolutePath());
		}

		building.dispose();
		// From here on, every directory that makeDir creates and every copied file is added to
		// this element.
		product = new Element("product");
		product.setAttribute("programName", programName);
		product.setAttribute("version", scriptRoot.getAttributeValue("version"));

		// The element is attached before its children are added; children added later still appear
		// when the document is written.
		uninstRoot.addContent(product);

		if (OS == LINUX) {
			// update permissions
			try {
				exec("chmod 755 " + installDir);
			} catch (Exception e) {
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(e.getMessage());
				box.open();
				System.exit(1);
			}
		}

		ProgressBar progress = new ProgressBar(group, SWT.NONE);
		progress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		main.layout();

		// The percentage is taken after copying entry i, so with 200 entries the last step shows
		// 199*100/200 = 99; the 100 is set after the loop. With no entries the loop is skipped, so
		// there is no division by zero.
		int size = fileList.size();
		for (int i = 0; i < size; i++) {
			copyFile(fileList.get(i));
			int percent = (100 * i) / size;
			progress.setSelection(percent);
			progress.setToolTipText(Integer.toString(percent) + "%");
			shell.layout();
			// Handles at most one pending event per file, which keeps the window repainting during
			// a long copy; the buttons are disabled, so no clicks take effect.
			display.readAndDispatch();
			display.update();
		}

		// Both run after the copy because they check that the program and uninstaller files exist
		// inside installDir.
		addShortcuts();
		registerUninstaller();
		progress.setMinimum(0);
		progress.setMaximum(100);

		// The whole document is written, including records of other products loaded earlier;
		// installdata is created first in case the copy did not create it.
		try {
			new File(installDir + SEPARATOR + "installdata").mkdirs();
			FileOutputStream output = new FileOutputStream(installDir + SEPARATOR + "installdata" + SEPARATOR + ".uninstall.xml");
			XMLOutputter outputter = new XMLOutputter();
			outputter.output(uninstDoc, output);
			output.close();
		} catch (IOException e) {
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			System.exit(1);
		}

		buildExecute();

		// On Mac the chmod lines queued by copyFile are written to installDir/postInstall.sh and
		// run with /bin/sh; failures here are only printed, and the install still reports
		// completion.
		if (OS == MAC) {
			// recover permissions
			try {
				File script = new File(installDir + SEPARATOR + "postInstall.sh");
				FileOutputStream output = new FileOutputStream(script.getAbsolutePath());
				output.write(postInstall.getBytes("utf-8"));
				output.close();
				exec("/bin/sh " + script.getAbsolutePath());
				script.deleteOnExit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		progress.setSelection(100);
		progress.setToolTipText("100%");
		Label empty2 = new Label(main, SWT.NONE);
		empty2.setText("");
		Label completed = new Label(main, SWT.CENTER);
		completed.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		completed.setText(Messages.getString("InstallWizard.64")); //$NON-NLS-1$
		shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
		main.layout();
		// Only the relabelled Cancel button is enabled, so the wizard can only be closed from
		// here.
		cancel.setEnabled(true);
		cancel.setFocus();
	}

	/**
	 * On Windows only the script's uninstaller entry is read; a missing element throws and ends
	 * the run with a message. On Linux the path is resolved against installDir, the run stops if
	 * the file is absent, and the file is made executable with chmod 755. Mac does nothing here.
	 */
	private void registerUninstaller() {
		if (OS == WINDOWS) {
			try {
				scriptRoot.getChild("uninstaller").getChild("windows").getChild("file").getText();
			} catch (Exception e) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
				box.setMessage(mf.format(new Object[] { e.getMessage() }));
				box.open();
				System.exit(1);
			}
		} else {
			if (OS == LINUX) {
				String uninstaller = scriptRoot.getChild("uninstaller").getChild("linux").getChild("file").getText();
				try {
					uninstaller = CommonFunctions.getAbsolutePath(installDir, uninstaller);
					File f = new File(uninstaller);
					if (!f.exists()) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
						Object[] args = { uninstaller };
						box.setMessage(mf.format(args));
						box.open();
						System.exit(1);
					}
					exec("chmod 755 " + uninstaller);
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
					box.setMessage(mf.format(new Object[] { e.getMessage() }));
					box.open();
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Collects the text of each file child under the current platform's ignore element; for
	 * example, a pattern ".*\.log" would make copyFile skip "logs/a.log".
	 */
	private void buildIgnore() {
		@SuppressWarnings("unchecked")
		List<Element> files;
		if (OS == WINDOWS) {
			files = scriptRoot.getChild("ignore").getChild("windows").getChildren("file");
		} else {
			if (OS == LINUX) {
				files = scriptRoot.getChild("ignore").getChild("linux").getChildren("file");
			} else {
				files = scriptRoot.getChild("ignore").getChild("mac").getChildren("file");
			}
		}
		ignore = new Vector<String>();
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			ignore.add(e.getText());
		}
	}

	/**
	 * Takes every child of the platform's preserve element whatever its tag name; each text must
	 * equal a fileList entry exactly, because copyFile uses containsKey, not pattern matching.
	 */
	private void buildPreserve() {
		@SuppressWarnings("unchecked")
		List<Element> files;
		if (OS == WINDOWS) {
			files = scriptRoot.getChild("preserve").getChild("windows").getChildren();
		} else {
			if (OS == LINUX) {
				files = scriptRoot.getChild("preserve").getChild("linux").getChildren();
			} else {
				files = scriptRoot.getChild("preserve").getChild("mac").getChildren();
			}
		}
		preserve = new Hashtable<String, String>();
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			preserve.put(e.getText(), "");
		}
	}

	/**
	 * Every child needs a program attribute and text, because Hashtable.put rejects null keys and
	 * values. A repeated program keeps only its last entry.
	 */
	private void buildExecute() {
		@SuppressWarnings("unchecked")
		List<Element> files;
		if (OS == WINDOWS) {
			files = scriptRoot.getChild("execute").getChild("windows").getChildren();
		} else {
			if (OS == LINUX) {
				files = scriptRoot.getChild("execute").getChild("linux").getChildren();
			} else {
				files = scriptRoot.getChild("execute").getChild("mac").getChildren();
			}
		}
		execute = new Hashtable<String, String>();
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			execute.put(e.getAttributeValue("program"), e.getText());
		}
	}

	private void copyFile(String source) {
		try {
			// Ignore patterns are checked first, so an ignored entry is neither copied nor
			// recorded, even if it is also preserved.
			for (int i = 0; i < ignore.size(); i++) {
				String regex = ignore.get(i);
				if (source.matches(regex)) {
					return;
				}
			}

			String target;
			// Directories are joined to installDir directly, while files are resolved through
			// CommonFunctions.getAbsolutePath.
			if (new File(source).isDirectory()) {
				target = installDir + SEPARATOR + source;
			} else {
				target = CommonFunctions.getAbsolutePath(installDir, source);
			}
			// A preserved entry whose target already exists is left untouched. When it does not
			// exist it is copied, but it is never recorded, so uninstall leaves it in place.
			if (preserve.containsKey(source)) {
				File old = new File(target);
				if (old.exists())
					return;
			}
			if (!preserve.containsKey(source)) {
				// add to uninstall data
				Element e = new Element("file");
				e.setText(target);
				product.addContent(e);
			}

			// Missing parent folders are created through makeDir, which also records them for
			// uninstall now that product exists.
			File dir = new File(target).getParentFile();
			if (!dir.exists()) {
				makeDir(dir.getAbsolutePath());
			}

			File output = new File(target);
			// Directory entries end here after being recorded. Their folders have already been
			// made when their contents were copied, because buildFileList lists contents first.
			if (new File(source).isDirectory()) {
				return;
			}
			FileInputStream input = new FileInputStream(source);
			FileOutputStream out = new FileOutputStream(output);
			byte[] array = new byte[1024];
			int len;
			// Copies in 1 KB blocks until read reports no more data; the whole file is rewritten
			// if the target exists.
			while ((len = input.read(array)) > 0) {
				out.write(array, 0, len);
			}
			out.close();
			input.close();
			input = null;
			out = null;
			array = null;

			// Queues chmod a+x for the launcher stub and shell scripts. Spaces in the folder are
			// escaped, so "/Applications/My App" becomes "/Applications/My\ App".
			if (OS == MAC && (output.getName().equals("JavaApplicationStub") || output.getName().endsWith(".sh"))) {
				postInstall += "cd " + replaceChars(output.getParent()) + "\n" + "chmod a+x " + output.getName() + "\n";
			}

			// Only when running as root on Linux: scripts become 755 and all other files 644.
			if (OS == LINUX && System.getProperty("user.name").equals("root")) {
				if (target.endsWith(".sh")) {
					exec("chmod 755 " + target);
				} else {
					exec("chmod 644 " + target);
				}
			}

			output = null;
		} catch (Exception e) {
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			System.exit(1);
		}
	}

	/**
	 * Puts a backslash before each space and leaves every other character unchanged, so "a b c"
	 * becomes "a\ b\ c".
	 */
	private static String replaceChars(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ') {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Creates missing ancestors first through recursion, so parents are made, chmodded on Linux
	 * and recorded before their children. Folders that already exist return at once and are never
	 * recorded. The result of mkdir is not checked. For example, creating "/opt/v/app/lib" when
	 * only "/opt" exists makes "/opt/v", then "/opt/v/app", then "lib".
	 */
	private void makeDir(String dir) {
		File d = new File(dir);
		if (d.exists())
			return;
		File f = new File(dir).getParentFile();
		if (!f.exists()) {
			makeDir(f.getAbsolutePath());
		}
		d.mkdir();
		if (OS == LINUX) {
			try {
				exec("chmod 755 " + d.getAbsolutePath());
			} catch (Exception e) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					box.setMessage(e.getMessage());
				} else {
					MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.126"));
					Object[] args = { dir };
					box.setMessage(mf.format(args));
				}
				box.open();
				System.exit(1);
			}
		}
		// add dir to uninstaller
		if (!dir.equals(installDir) && product != null) {
			Element e = new Element("file");
			e.setText(dir);
			product.addContent(e);
		}
	}

	/**
	 * Replaces every occurrence from left to right, resuming the search after the inserted text so
	 * the replacement is not scanned again. A run of four backslashes with token "\\" and
	 * replacement "\" becomes two backslashes.
	 */
	String replaceToken(String text, String token, String newText) {
		int index = text.indexOf(token);
		while (index != -1) {
			String before = text.substring(0, index);
			String after = text.substring(index + token.length());
			text = before + newText + after;
			index = text.indexOf(token, index + newText.length());
		}
		return text;
	}

	/**
	 * On Windows the shared Desktop, Startup and Programs folders come from the registry via
	 * RegParser. Each shortcut goes to one of them according to its folder attribute, and any
	 * other value stops the run. Other exceptions are written to error.log in the working
	 * directory and the install continues. On Linux each shortcut is tried separately, and a
	 * failing one is reported on standard error and skipped. Mac gets no shortcuts.
	 */
	private void addShortcuts() {
		if (OS == WINDOWS) {
			try {
				RegParser parser = new RegParser();
				parser.readTree("\"HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\"");
				String desktopDir = parser.getKey("Common Desktop");
				String startupDir = parser.getKey("Common Startup");
				String startMenuDir = parser.getKey("Common Programs");
				desktopDir = replaceToken(desktopDir, "\\\\", "\\");
				startupDir = replaceToken(startupDir, "\\\\", "\\");
				startMenuDir = replaceToken(startMenuDir, "\\\\", "\\");

				String group = scriptRoot.getChild("shortcuts").getChild("windows").getChild("group").getText();
				@SuppressWarnings("unchecked")
				List<Element> shortcuts = scriptRoot.getChild("shortcuts").getChild("windows").getChildren("shortcut");
				Iterator<Element> it = shortcuts.iterator();
				while (it.hasNext()) {
					Element shortcut = it.next();
					if (shortcut.getAttributeValue("folder", "").equals("Desktop")) {
						createWindowsShortcut(desktopDir + "\\" + shortcut.getText(), shortcut.getAttributeValue("program"));
					} else if (shortcut.getAttributeValue("folder", "").equals("Group")) {
						// The program group folder is made with makeDir, so it is also recorded
						// for uninstall.
						File dir = new File(startMenuDir + "\\" + group);
						if (!dir.exists()) {
							makeDir(dir.getAbsolutePath());
						}
						createWindowsShortcut(startMenuDir + "\\" + group + "\\" + shortcut.getText(), shortcut.getAttributeValue("program"));
					} else if (shortcut.getAttributeValue("folder", "").equals("Startup")) {
						createWindowsShortcut(startupDir + "\\" + shortcut.getText(), shortcut.getAttributeValue("program"));
					} else {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.87"));
						Object[] args = { shortcut.getAttributeValue("folder", "") };
						box.setMessage(mf.format(args));
						box.open();
						System.exit(1);
					}
				}
			} catch (Exception e) {
				try {
					PrintWriter writer = new PrintWriter("error.log");
					e.printStackTrace(writer);
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			if (OS == LINUX) {
				String group = scriptRoot.getChild("shortcuts").getChild("linux").getChild("group").getText();
				@SuppressWarnings("unchecked")
				List<Element> shortcuts = scriptRoot.getChild("shortcuts").getChild("linux").getChildren("shortcut");
				Iterator<Element> it = shortcuts.iterator();
				while (it.hasNext()) {
					Element e = it.next();
					try {
						createLinuxShortcut(group, e.getAttributeValue("command"), e.getAttributeValue("program"), e.getAttributeValue("image"), e.getText());
					} catch (Exception ex) {
						System.err.println(ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Resolves program and image against installDir and throws an IOException when either is
	 * missing, which the caller's loop reports and skips. It then writes a /usr/bin launcher, a
	 * .desktop entry and a copy of the icon in /usr/share/pixmaps, recording each file right after
	 * it is written. A failure at any step inside the try ends the method without a message, so
	 * files already written stay recorded and later steps are skipped.
	 */
	private void createLinuxShortcut(String group, String command, String program, String image, String text) throws IOException {
		program = CommonFunctions.getAbsolutePath(installDir, program);
		image = CommonFunctions.getAbsolutePath(installDir, image);
		File programFile = new File(program);
		if (!programFile.exists()) {
			MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
			Object[] args = { program };
			throw new IOException(mf.format(args));
		}
		File imageFile = new File(image);
		if (!imageFile.exists()) {
			MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
			Object[] args = { image };
			throw new IOException(mf.format(args));
		}
		try {
			exec("chmod 755 " + program);
			FileOutputStream cmd = new FileOutputStream("/usr/bin/" + command);
			// The launcher changes into the program's folder, starts it in the background with up
			// to four arguments, and returns to the caller's folder.
			cmd.write(("#!/bin/sh\n" + "PROG_HOME=\"" + replaceChars(programFile.getParent()) + "\"\n" + "CWD=$PWD\n" + "cd $PROG_HOME\n" + "./" + programFile.getName() + " $1 $2 $3 $4 &\n" + "cd $CWD").getBytes());
			cmd.close();

			Element e = new Element("file");
			e.setText("/usr/bin/" + command);
			product.addContent(e);

			exec("chmod 755 /usr/bin/" + command);
			FileOutputStream desktop = new FileOutputStream("/usr/share/applications/" + command + ".desktop");
			// Icon names only the file, matching the copy placed in /usr/share/pixmaps below.
			desktop.write(("[Desktop Entry]\n" + "Encoding=UTF-8\n" + "Name=" + text + "\n" + "Type=Application\n" + "Exec=" + command + "\n" + "Icon=" + imageFile.getName() + "\n" + "Terminal=false\n" + "GenericName=" + text + "\n" + "Comment=" + text + "\n" + "Categories=" + group + "\n").getBytes("utf-8"));
			desktop.close();

			Element desktopElement = new Element("file");
			desktopElement.setText("/usr/share/applications/" + command + ".desktop");
			product.addContent(desktopElement);

			FileInputStream input = new FileInputStream(image);
			FileOutputStream out = new FileOutputStream("/usr/share/pixmaps/" + imageFile.getName());
			byte[] array = new byte[1024];
			int len;
			while ((len = input.read(array)) > 0) {
				out.write(array, 0, len);
			}
			out.close();
			input.close();

			Element pixmapElement = new Element("file");
			pixmapElement.setText("/usr/share/pixmaps/" + imageFile.getName());
			product.addContent(pixmapElement);

		} catch (Exception e) {

		}
	}

	/**
	 * Exits with a message if the resolved program file is missing. It then runs
	 * installdata\Shortcut.exe, resolved against the working directory, with a command that names
	 * tmp.lnk. The resulting tmp.lnk is moved to target plus ".lnk" and that path is recorded for
	 * uninstall. Any failure ends the run.
	 */
	private void createWindowsShortcut(String target, String exe) {
		try {
			exe = CommonFunctions.getAbsolutePath(installDir, exe);
			File f = new File(exe);
			if (!f.exists()) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
				Object[] args = { exe };
				box.setMessage(mf.format(args));
				box.open();
				System.exit(1);
			}
			File shortcut = new File("installdata\\Shortcut.exe");

			String params = shortcut.getAbsolutePath() + " /F:\"tmp.lnk\" /A:C /I:\"" + f.getAbsolutePath() + "\" /T:\"" + f.getAbsolutePath() + "\" /W:\"" + f.getParent() + "\"";

			exec(params);
			moveFile("tmp.lnk", target + ".lnk");

			Element e = new Element("file");
			e.setText(target + ".lnk");
			this.product.addContent(e);

		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			System.exit(1);
		}
	}

	/**
	 * Copies the source into the target, overwriting it if present, and then deletes the source;
	 * the result of delete is not checked.
	 */
	private static void moveFile(String source, String target) throws IOException {
		File input = new File(source);
		File output = new File(target);
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(output);
		byte[] array = new byte[1024];
		int len;
		while ((len = in.read(array)) > 0) {
			out.write(array, 0, len);
		}
		out.close();
		in.close();
		input.delete();
		array = null;
	}

	/**
	 * Walks the tree under dir depth-first and skips only the exact path workDir/installdata, so
	 * the installer's own data is not copied. Each directory is added after its contents, giving
	 * for example "lib/a.jar" before "lib", which copyFile relies on to create folders through
	 * their files.
	 */
	private void buildFileList(String dir) {
		if (dir.equals(workDir + SEPARATOR + "installdata")) {
			return;
		}
		File currDir = new File(dir);
		String[] files = currDir.list();
		for (int i = 0; i < files.length; i++) {
			File f = new File(dir + SEPARATOR + files[i]);
			try {
				if (f.isDirectory()) {
					buildFileList(dir + SEPARATOR + files[i]);
					fileList.add(CommonFunctions.getRelativePath(workDir, dir + SEPARATOR + files[i]));
				} else {
					fileList.add(CommonFunctions.getRelativePath(workDir, dir + SEPARATOR + files[i]));
				}
			} catch (Exception e) {
				shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					box.setMessage(e.getMessage());
				} else {
					box.setMessage(Messages.getString("InstallWizard.94")); //$NON-NLS-1$
				}
				box.open();
				System.exit(1);
			}
		}
	}

	/**
	 * Builds the destination page; the text field writes through to installDir on every change,
	 * and Browse only sets the field's text, so installDir is updated through the same listener.
	 */
	private void selectLocation() {
		if (main != null && !main.isDisposed())
			main.dispose();
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setText(Messages.getString("InstallWizard.18")); //$NON-NLS-1$
		final Label label1 = new Label(main, SWT.WRAP);
		label1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.102")); //$NON-NLS-1$
		Object[] args = { programName.replaceAll("_", " "), versionNumber };
		label1.setText(mf.format(args));

		Label empty = new Label(main, SWT.NONE);
		empty.setText("");

		Group destination = new Group(main, SWT.NONE);
		destination.setText(Messages.getString("InstallWizard.21")); //$NON-NLS-1$
		destination.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		destination.setLayout(new GridLayout(2, false));
		final Text location = new Text(destination, SWT.BORDER);
		location.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		location.setText(installDir);
		location.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				installDir = location.getText().trim();
				// On Linux, whitespace is stripped after a warning, so "/opt/My App" becomes
				// "/opt/MyApp". Setting the text fires this listener again, but the cleaned path
				// has no spaces, so the warning is not repeated.
				if (OS == LINUX) {
					// spaces in installation path
					if (installDir.indexOf(" ") != -1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("InstallWizard.147"));
						box.open();
						installDir = installDir.replaceAll("\\s", "");
						location.setText(installDir);
					}
				}
			}
		});
		Button browse = new Button(destination, SWT.PUSH);
		browse.setText(Messages.getString("InstallWizard.22")); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				DirectoryDialog fd = new DirectoryDialog(shell, SWT.SAVE);
				fd.setFilterPath(location.getText());
				String where = fd.open();
				if (where != null) {
					location.setText(where);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		// Relabels Next for the install step; the button states set by the license page carry
		// over.
		next.setText(Messages.getString("InstallWizard.23")); //$NON-NLS-1$
		holder.layout();
	}

	/**
	 * Builds the license page; Next is enabled only while accepted is true, and the radio buttons
	 * change both together.
	 */
	private void displayLicense() {
		if (main != null && !main.isDisposed())
			main.dispose();
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setText(Messages.getString("InstallWizard.24")); //$NON-NLS-1$
		final Label label2 = new Label(main, SWT.WRAP);
		label2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.103")); //$NON-NLS-1$
		Object[] args = { programName.replaceAll("_", " "), versionNumber };
		label2.setText(mf.format(args));

		StyledText text = new StyledText(main, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		text.setText(loadLicense());

		Label label3 = new Label(main, SWT.WRAP);
		label3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.104")); //$NON-NLS-1$
		label3.setText(mf2.format(args));

		Button accept = new Button(main, SWT.RADIO);
		accept.setText(Messages.getString("InstallWizard.27")); //$NON-NLS-1$
		accept.setSelection(accepted);
		accept.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				next.setEnabled(true);
				accepted = true;
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		final Button decline = new Button(main, SWT.RADIO);
		decline.setText(Messages.getString("InstallWizard.28")); //$NON-NLS-1$
		decline.setSelection(!accepted);
		decline.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				next.setEnabled(false);
				accepted = false;
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		previous.setEnabled(true);
		next.setEnabled(accepted);
		next.setText(Messages.getString("InstallWizard.29")); //$NON-NLS-1$
		holder.layout();
		// Focus starts on Decline, so pressing a key or Enter does not accept the license.
		decline.setFocus();
	}

	/**
	 * Reads the license as UTF-8 line by line and ends each line with "\n", so Windows line
	 * endings become plain newlines. A missing file and a read error show different messages and
	 * exit.
	 */
	private String loadLicense() {
		String licenseFile = getLicenseFile();
		try {
			FileInputStream stream = new FileInputStream(licenseFile);
			InputStreamReader input = new InputStreamReader(stream, "UTF-8");
			BufferedReader reader = new BufferedReader(input);
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n");
			}
			reader.close();
			return buffer.toString();
		} catch (FileNotFoundException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.33")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.34")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		}
		return "";
	}

	private static String getLicenseFile() {
		return "installdata/License.txt";
	}

	/**
	 * Shows the welcome text with only the heading in bold: the style range covers just the first
	 * formatted message, and text appended after it is left plain.
	 */
	private void showWelcome() {
		if (main != null && !main.isDisposed())
			main.dispose();
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		StyledText text = new StyledText(main, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.105")); //$NON-NLS-1$
		// The characters to replace in the name and their replacement both come from the message
		// bundle, and the first is used as a regular expression.
		Object[] args = { programName.replaceAll(Messages.getString("InstallWizard.32"), Messages.getString("InstallWizard.35")), //$NON-NLS-1$ //$NON-NLS-2$
				versionNumber };
		String welcome = mf.format(args);
		text.setText(welcome);
		StyleRange range = new StyleRange(0, welcome.length(), text.getForeground(), text.getBackground(), SWT.BOLD);
		text.setStyleRange(range);
		text.append("\n\n");
		MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.106")); //$NON-NLS-1$
		text.append(mf2.format(args));
		text.append("\n\n");
		text.append(Messages.getString("InstallWizard.40")); //$NON-NLS-1$
		text.append("\n\n");
		text.append(Messages.getString("InstallWizard.42")); //$NON-NLS-1$
		// Previous is off on page 1, which keeps stage from dropping below 1.
		previous.setEnabled(false);
		next.setEnabled(true);
		holder.layout();
	}

	/**
	 * Runs the standard SWT event loop until the shell is disposed by Cancel or the window's close
	 * button.
	 */
	private void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * An exception from the constructor, such as a registry read failing, is written to
	 * Install.log in the working directory without any dialog.
	 */
	public static void main(String[] args) {
		try {
			InstallWizard wizard = new InstallWizard();
			wizard.show();
		} catch (Exception e) {
			try {
				PrintWriter writer = new PrintWriter("Install.log");
				e.printStackTrace(writer);
				writer.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runtime.exec with a single string splits it at whitespace, so a path containing spaces
	 * becomes several arguments. The reader is started on the process's standard output before
	 * waitFor and joined afterwards, so getResult runs only after it finishes. The exit status is
	 * not checked.
	 */
	String exec(String command) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command);
		StreamReader reader = new StreamReader(process.getInputStream());
		reader.start();
		process.waitFor();
		reader.join();
		return reader.getResult();
	}
}
