package com.velnelin;

import com.velnelin.sqldb.CreateDatabase;
import com.velnelin.sqldb.DeleteDatabase;
import com.velnelin.tmserver.DatabaseList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the screens as the main window opens them: they run on one UI thread under a parent
 * shell, the test thread reaches their widgets, and the native message boxes they show are
 * answered with a key press (xdotool).
 */
public final class Screens {

	private static Display display;
	private static Thread ui;
	private static Shell parent;

	public interface Screen<T> {
		T open(Shell parent) throws Exception;
	}

	private Screens() {
	}

	/**
	 * The method is synchronized and the wait is inside it, so a second caller returns only once
	 * display and parent exist.
	 */
	private static synchronized void start() throws InterruptedException {
		if (ui != null) {
			return;
		}
		CountDownLatch started = new CountDownLatch(1);
		ui = new Thread(() -> {
			display = new Display();
			parent = new Shell(display);
			parent.setText("Swordfish");
			parent.open();
			started.countDown();
			while (!display.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		});
		// The loop never ends by itself; as a daemon it does not keep the JVM alive.
		ui.setDaemon(true);
		ui.start();
		// display and parent are set on the UI thread; the latch makes them visible here before
		// use.
		started.await();
	}

	/**
	 * Opens the screen on the UI thread; the result completes when its event loop ends.
	 */
	public static <T> CompletableFuture<T> open(Screen<T> screen) throws InterruptedException {
		start();
		CompletableFuture<T> result = new CompletableFuture<>();
		// asyncExec, because a screen's open runs its own event loop and would hold a syncExec
		// until the screen closed.
		display.asyncExec(() -> {
			try {
				result.complete(screen.open(parent));
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result;
	}

	public static <T> T get(CompletableFuture<T> result) throws Exception {
		// A screen left open fails the test after 60 seconds instead of hanging it.
		return result.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Runs code on the UI thread and returns its value.
	 */
	public static <T> T on(Callable<T> code) throws Exception {
		// Arrays carry the value and the exception out of the lambda; a thrown exception is
		// rethrown on the test thread.
		Object[] value = new Object[1];
		Exception[] error = new Exception[1];
		display.syncExec(() -> {
			try {
				value[0] = code.call();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T result = (T) value[0];
		return result;
	}

	/**
	 * @return the open window with that title, waiting for it to appear
	 */
	public static Shell shell(String title) throws Exception {
		// 300 tries 100 ms apart, about 30 seconds.
		for (int i = 0; i < 300; i++) {
			Shell found = on(() -> {
				for (Shell shell : display.getShells()) {
					// A shell that is built but not yet opened does not count.
					if (shell.getText().equals(title) && shell.isVisible()) {
						return shell;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	public static boolean isOpen(Shell shell) throws Exception {
		return on(() -> !shell.isDisposed());
	}

	/**
	 * @return the first control of that type in the window, in layout order, whose text is given
	 *         (any text when it is null)
	 */
	public static <T extends Control> T control(Composite composite, Class<T> type, String text) throws Exception {
		return on(() -> search(composite, type, text));
	}

	/**
	 * @return every control of that type in the window, in layout order
	 */
	public static <T extends Control> List<T> controls(Composite composite, Class<T> type) throws Exception {
		return on(() -> {
			List<T> found = new ArrayList<>();
			collect(composite, type, found);
			return found;
		});
	}

	private static <T extends Control> void collect(Composite composite, Class<T> type, List<T> found) {
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control)) {
				found.add(type.cast(control));
			}
			if (control instanceof Composite) {
				collect((Composite) control, type, found);
			}
		}
	}

	private static <T extends Control> T search(Composite composite, Class<T> type, String text) {
		for (Control control : composite.getChildren()) {
			// With no text given, the first control of the type matches without its text being
			// read.
			if (type.isInstance(control) && text == null) {
				return type.cast(control);
			}
			if (type.isInstance(control)) {
				try {
					// Control has no getText, so it is looked up by reflection; a type without a
					// public getText never matches on text.
					Object value = control.getClass().getMethod("getText").invoke(control);
					if (text.equals(value)) {
						return type.cast(control);
					}
				} catch (ReflectiveOperationException e) {
					// a control without text
				}
			}
			// Depth first: a composite's children are searched before its later siblings.
			if (control instanceof Composite) {
				T found = search((Composite) control, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Presses the button with that text. The press is queued, so a window or message box it opens
	 * does not block the test.
	 */
	public static void press(Composite window, String text) throws Exception {
		Button button = control(window, Button.class, text);
		if (button == null) {
			throw new AssertionError("no button " + text);
		}
		display.asyncExec(() -> {
			// Check and radio buttons flip their selection first, as a click would, so listeners
			// see the new state.
			if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
		// This empty call is queued after the press, so the press has at least started when it
		// returns.
		on(() -> null);
	}

	/**
	 * Waits for a message box and answers it with a key (Return for its default button, Escape to
	 * close it without choosing).
	 */
	public static void answer(String key) throws Exception {
		for (int i = 0; i < 300 && !messageShown(); i++) {
			Thread.sleep(100);
		}
		if (!messageShown()) {
			throw new AssertionError("no message box");
		}
		// A short pause before the key is sent, because the key goes to whichever window has
		// focus.
		Thread.sleep(300);
		// The key is sent up to 20 times, 300 ms apart, for as long as the box still shows.
		for (int i = 0; i < 20 && messageShown(); i++) {
			new ProcessBuilder("xdotool", "key", key).inheritIO().start().waitFor();
			Thread.sleep(300);
		}
	}

	/**
	 * Waits for a message box and answers it with that button (SWT.YES, SWT.NO or SWT.CANCEL).
	 */
	public static void answer(int button) throws Exception {
		// If no box appears within 30 seconds, the code below fails on a null box through
		// answered.
		for (int i = 0; i < 300 && !messageShown(); i++) {
			Thread.sleep(100);
		}
		// MessageBox keeps its native dialog in a private field.
		Field handle = MessageBox.class.getDeclaredField("handle");
		handle.setAccessible(true);
		CompletableFuture<Object> answered = new CompletableFuture<>();
		display.asyncExec(() -> {
			try {
				MessageBox box = (MessageBox) display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				// The response signal with the button's id ends the box as a click on that button
				// would.
				OS.g_signal_emit_by_name(handle.getLong(box), OS.response, button);
				answered.complete(null);
			} catch (Throwable e) {
				answered.completeExceptionally(e);
			}
		});
		// The box's own loop runs the code above only when woken, which a syncExec does not always do.
		for (int i = 0; i < 600 && !answered.isDone(); i++) {
			// 600 tries of 50 ms, about 30 seconds; each empty asyncExec wakes the box's loop.
			Thread.sleep(50);
			display.asyncExec(() -> {
			});
		}
		get(answered);
	}

	/**
	 * @return true while the UI thread waits in a message box
	 */
	public static boolean messageShown() {
		// This reads the UI thread's stack: the result is true only while MessageBox.open is on
		// it.
		for (StackTraceElement e : ui.getStackTrace()) {
			if (e.getClassName().equals("org.eclipse.swt.widgets.MessageBox") && e.getMethodName().equals("open")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates an internal translation memory the way the database screens do.
	 */
	public static String createMemory() throws Exception {
		// nanoTime gives each call a fresh name, so tests do not share a memory.
		String name = "m" + System.nanoTime();
		// Only a first value of "0" is taken as success.
		if (!CreateDatabase.createDatabase(memory(name)).get(0).equals("0")) {
			throw new AssertionError("no database " + name);
		}
		return name;
	}

	public static void deleteMemory(String name) throws Exception {
		DeleteDatabase.deleteDatabase(memory(name));
		// The list entry is removed as well as the data.
		DatabaseList.removeDatabaseFromList(name, "localhost", "Internal");
	}

	private static Hashtable<String, String> memory(String name) {
		Hashtable<String, String> params = new Hashtable<>();
		params.put("type", "Internal");
		params.put("name", name);
		params.put("server", "localhost");
		// Hashtable takes no null values, so unused keys hold empty strings.
		for (String key : new String[] { "port", "user", "password", "instance" }) {
			params.put(key, "");
		}
		params.put("quality", "yes");
		return params;
	}
}
