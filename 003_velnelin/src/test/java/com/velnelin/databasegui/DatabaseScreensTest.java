package com.velnelin.databasegui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velnelin.sqldb.SystemDb;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.tmserver.SwordfishTMTest;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The database screens, opened the way the main window opens them and driven through their own
 * buttons and fields on one UI thread; the program's message boxes are read and answered.
 */
class DatabaseScreensTest {

	static Display display;
	static Shell main;

	interface Work<T> {
		T run() throws Exception;
	}

	@BeforeAll
	static void startDisplay() throws InterruptedException {
		CountDownLatch ready = new CountDownLatch(1);
		new Thread(() -> {
			display = new Display();
			main = new Shell(display);
			ready.countDown();
			while (!display.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}).start();
		ready.await();
	}

	@AfterAll
	static void stopDisplay() {
		display.syncExec(display::dispose);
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
	 * Waits for the program's message box, answers it with that button and returns its message.
	 */
	static String answer(int button) throws Exception {
		for (int i = 0; i < 600; i++) {
			MessageBox box = ui(() -> (MessageBox) display.getData("org.eclipse.swt.internal.gtk.getModalDialog"));
			if (box != null) {
				java.lang.reflect.Field handle = MessageBox.class.getDeclaredField("handle");
				handle.setAccessible(true);
				ui(() -> {
					OS.g_signal_emit_by_name(handle.getLong(box), OS.response, button);
					return null;
				});
				while (ui(() -> display.getData("org.eclipse.swt.internal.gtk.getModalDialog")) == box) {
					Thread.sleep(20);
				}
				return box.getMessage();
			}
			Thread.sleep(50);
		}
		return fail("no message box");
	}

	static Shell shell(Predicate<Shell> test) throws Exception {
		for (int i = 0; i < 600; i++) {
			Shell found = ui(() -> {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && test.test(shell)) {
						return shell;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		return fail("no window");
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
}
