/*
 * Drives the installer, the uninstaller and the self-extractor from their main methods. The window
 * tests start main on a thread of its own, which becomes that Display's UI thread, then poll for
 * the first visible shell and click through it inside syncExec; once main returns the thread
 * disposes its display, and join waits for that. The input files are written into the working
 * folder, and the assertions check what is left on disk and in the uninstall record.
 */
package com.velnelin.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Surefire runs these tests in target/work, which stands for the folder the programs run in.
 */
class InstallerTest {

	/**
	 * The tests write installdata and the files to install into this folder.
	 */
	private static final Path WORK = Path.of(System.getProperty("user.dir"));

	@Test
	void installsTheFolderOnceTheLicenceIsAcceptedAndRecordsWhatItCreated(@TempDir Path target) throws Exception {
		Path data = Files.createDirectories(WORK.resolve("installdata"));
		// The script names uninstall.sh as uninstaller, ignores names matching .*\.tmp and
		// preserves keep.cfg; the assertions below check each of these.
		Files.writeString(data.resolve("installscript.xml"), "<installscript programName=\"Test_Product\" version=\"2.0\">"
				+ "<defaultPath><linux>TestProduct</linux></defaultPath>"
				+ "<uninstaller><linux><file>uninstall.sh</file></linux></uninstaller>"
				+ "<ignore><linux><file>.*\\.tmp</file></linux></ignore>"
				+ "<preserve><linux><file>keep.cfg</file></linux></preserve><execute><linux/></execute>"
				+ "<shortcuts><linux><group>Utility;</group></linux></shortcuts></installscript>");
		Files.writeString(data.resolve("License.txt"), "Test licence");
		for (String image : new String[] { "installer.png", "install.png" }) {
			// The images are copied from the project's installdata folder two levels above the
			// working folder, because this test does not create them.
			Files.copy(Path.of("../../installdata", image), data.resolve(image), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.writeString(WORK.resolve("uninstall.sh"), "#!/bin/sh\n");
		Files.createDirectories(WORK.resolve("doc"));
		Files.writeString(WORK.resolve("doc/readme.txt"), "read me");
		Files.writeString(WORK.resolve("scratch.tmp"), "ignored");
		// keep.cfg exists in both places with different text, so finding "my settings" afterwards
		// shows a preserved file was not overwritten.
		Files.writeString(WORK.resolve("keep.cfg"), "new settings");
		Path installDir = target.resolve("product");
		Files.createDirectories(installDir);
		Files.writeString(installDir.resolve("keep.cfg"), "my settings");

		Thread program = new Thread(() -> {
			InstallWizard.main(new String[0]);
			// main ran its event loop on this thread, so getCurrent still returns that display
			// after main returns.
			Display.getCurrent().dispose();
		});
		program.start();
		AtomicBoolean lockedBeforeAccept = new AtomicBoolean();
		onShell(program, shell -> {
			// Buttons are matched by their translated labels, so the click order follows the
			// wizard's pages; lockedBeforeAccept records whether key 29's button was disabled
			// before key 27's button was clicked.
			click(button(shell, "InstallWizard.16"));
			lockedBeforeAccept.set(!button(shell, "InstallWizard.29").isEnabled());
			click(button(shell, "InstallWizard.27"));
			click(button(shell, "InstallWizard.29"));
			((Text) find(shell, c -> c instanceof Text)).setText(installDir.toString());
			click(button(shell, "InstallWizard.23"));
			click(button(shell, "InstallWizard.56"));
		});
		// The ten-second bound keeps a hung window from stopping the run; the assertions then fail
		// instead.
		program.join(10000);

		assertTrue(lockedBeforeAccept.get());
		assertEquals("read me", Files.readString(installDir.resolve("doc/readme.txt")));
		assertEquals("my settings", Files.readString(installDir.resolve("keep.cfg")));
		// scratch.tmp matches the ignore pattern, and installscript.xml must not be copied into
		// the product.
		assertFalse(Files.exists(installDir.resolve("scratch.tmp")));
		assertFalse(Files.exists(installDir.resolve("installdata/installscript.xml")));
		// The record's first product element must carry the script's programName.
		Element product = (Element) new SAXBuilder().build(installDir.resolve("installdata/.uninstall.xml").toFile())
				.getRootElement().getChildren("product").get(0);
		assertEquals("Test_Product", product.getAttributeValue("programName"));
		Set<String> recorded = new TreeSet<>();
		for (Object file : product.getChildren("file")) {
			recorded.add(((Element) file).getText());
		}
		Set<String> created;
		try (Stream<Path> paths = Files.walk(installDir)) {
			// Each path under the install folder, except the folder itself, the preserved keep.cfg
			// and the record, must appear as a file element; both sides are sorted sets of
			// absolute path strings.
			created = paths.filter(p -> !p.equals(installDir) && !p.endsWith("keep.cfg") && !p.endsWith(".uninstall.xml"))
					.map(Path::toString).collect(Collectors.toCollection(TreeSet::new));
		}
		assertEquals(created, recorded);
	}

	@Test
	void uninstallsTheChosenProductAndKeepsTheFilesOfTheOther(@TempDir Path dir) throws Exception {
		// shared.txt is listed under both products and onlyA only under A, so uninstalling A shows
		// files another product lists are kept.
		for (String name : new String[] { "a.txt", "shared.txt", "b.txt", "onlyA/x.txt" }) {
			Files.createDirectories(dir.resolve(name).getParent());
			Files.writeString(dir.resolve(name), name);
		}
		Files.createDirectories(WORK.resolve("installdata"));
		// The record is written by hand with absolute paths, listing the folder onlyA after its
		// file.
		Files.writeString(WORK.resolve("installdata/.uninstall.xml"), "<installdata>"
				+ "<product programName=\"A\" version=\"1\">" + files(dir, "a.txt", "shared.txt", "onlyA/x.txt", "onlyA") + "</product>"
				+ "<product programName=\"B\" version=\"2\">" + files(dir, "b.txt", "shared.txt") + "</product></installdata>");

		Thread program = new Thread(() -> {
			Uninstall.main(new String[0]);
			Display.getCurrent().dispose();
		});
		program.start();
		onShell(program, shell -> {
			// The product is chosen by the button labelled with its name and version, here "A 1".
			click((Button) find(shell, c -> c instanceof Button && ((Button) c).getText().equals("A 1")));
			click(button(shell, "Uninstall.3"));
		});
		program.join(10000);

		assertFalse(Files.exists(dir.resolve("a.txt")));
		// onlyA is listed in A's record, so its absence shows the folder itself is deleted too.
		assertFalse(Files.exists(dir.resolve("onlyA")));
		assertTrue(Files.exists(dir.resolve("shared.txt")));
		assertTrue(Files.exists(dir.resolve("b.txt")));
		List<?> left = new SAXBuilder().build(WORK.resolve("installdata/.uninstall.xml").toFile()).getRootElement()
				.getChildren("product");
		// Only B's product element may remain in the record.
		assertEquals(1, left.size());
		assertEquals("B", ((Element) left.get(0)).getAttributeValue("programName"));
	}

	@Test
	void unpacksThePackageOfTheBundleThatHoldsInstallJar(@TempDir Path dir) throws Exception {
		Path resources = Files.createDirectories(dir.resolve("Setup.app/Contents/Resources"));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(resources.resolve("Package.zip").toFile()))) {
			zip.putNextEntry(new ZipEntry("Installer.app/Contents/MacOS/JavaApplicationStub"));
			zip.write("#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("Installer.app/Contents/Empty/"));
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		String classPath = System.getProperty("java.class.path");
		// The first class-path entry points at install.jar inside Setup.app, beside the Resources
		// folder holding the package; finally restores the old class path for later tests.
		System.setProperty("java.class.path", dir.resolve("Setup.app/Contents/Java/install.jar") + File.pathSeparator + classPath);
		try {
			SelfExtract.main(new String[0]);
		} finally {
			System.setProperty("java.class.path", classPath);
		}

		// Output is expected under the system temp folder, not under dir.
		Path out = Path.of(System.getProperty("java.io.tmpdir"), "install");
		assertEquals("hello", Files.readString(out.resolve("readme.txt")));
		assertTrue(Files.isDirectory(out.resolve("Installer.app/Contents/Empty")));
		// The stub must come out executable, the script must end by opening the unpacked
		// application, and the zip itself must not be copied.
		assertTrue(Files.isExecutable(out.resolve("Installer.app/Contents/MacOS/JavaApplicationStub")));
		assertTrue(Files.readString(out.resolve("postInstall.sh")).endsWith("open Installer.app\n"));
		assertFalse(Files.exists(out.resolve("Package.zip")));
	}

	/**
	 * Builds one file element per name, each with its absolute path under dir, in the order given.
	 */
	private static String files(Path dir, String... names) {
		StringBuilder result = new StringBuilder();
		for (String name : names) {
			result.append("<file>").append(dir.resolve(name)).append("</file>");
		}
		return result.toString();
	}

	/**
	 * Runs action on the UI thread of program once it shows a window.
	 */
	private static void onShell(Thread program, Consumer<Shell> action) throws InterruptedException {
		AtomicBoolean done = new AtomicBoolean();
		// Polls every 100 ms for at most 300 tries, about 30 seconds, and stops once the action
		// has run.
		for (int i = 0; i < 300 && !done.get(); i++) {
			Thread.sleep(100);
			// findDisplay gives null until program has created its Display.
			Display display = Display.findDisplay(program);
			try {
				if (display != null) {
					display.syncExec(() -> {
						for (Shell shell : display.getShells()) {
							// getAndSet lets the action run on only the first visible shell, even
							// when several are shown or a later poll runs.
							if (shell.isVisible() && !done.getAndSet(true)) {
								action.accept(shell);
							}
						}
					});
				}
			} catch (RuntimeException e) {
				// the display is still being set up
			}
		}
		if (!done.get()) {
			fail("no window");
		}
	}

	/**
	 * Depth first in child order: a control is tested before its children, and the first match, or
	 * null, is returned.
	 */
	private static Control find(Composite parent, Predicate<Control> match) {
		for (Control c : parent.getChildren()) {
			if (match.test(c)) {
				return c;
			}
			if (c instanceof Composite) {
				Control found = find((Composite) c, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Button button(Shell shell, String key) {
		// Matching against Messages.getString finds the button in whatever language the messages
		// resolve to.
		return (Button) find(shell, c -> c instanceof Button && ((Button) c).getText().equals(Messages.getString(key)));
	}

	private static void click(Button button) {
		// notifyListeners only runs the Selection listeners, so the selection state a real click
		// would leave is set first for listeners that read it.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, new Event());
	}
}
