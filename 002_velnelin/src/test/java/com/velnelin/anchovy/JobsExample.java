/*
 * Builds a window with one push button per glossary dialog and runs the SWT event loop until the
 * window is closed. Each button hands the window to its Job, and any exception a job throws is
 * shown in an error box, so it never escapes the listener into the event loop.
 */
package com.velnelin.anchovy;

import com.velnelin.stopwords.StopWordEditor;
import com.velnelin.termextract.TermExtractDialog;
import com.velnelin.tmxextract.TMXTermExtractDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The short example that opens the glossary dialogs of this library, one button per job. It runs
 * from the 002_velnelin folder, where lib/ and catalog/ are.
 */
public class JobsExample {

	/**
	 * Lets a lambda throw checked exceptions, which an SWT listener body cannot; add catches them.
	 */
	interface Job {
		void run(Shell shell) throws Exception;
	}

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Glossary Tools");
		shell.setLayout(new GridLayout());
		add(shell, "Convert CSV to Glossary...", s -> new CsvConverterDialog(s).show());
		add(shell, "Stop Words...", s -> new StopWordEditor(s).show());
		add(shell, "Extract Terms...", s -> new TermExtractDialog(s).show());
		add(shell, "Extract Term Pairs from TMX...", s -> new TMXTermExtractDialog(s).show());
		shell.pack();
		shell.open();
		// readAndDispatch returns false when no event is waiting, so sleep yields until one
		// arrives; the loop ends once the window is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	private static void add(Shell shell, String text, Job job) {
		Button button = new Button(shell, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addListener(SWT.Selection, e -> {
			try {
				job.run(shell);
			} catch (Exception ex) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				// String.valueOf turns a null exception message into the text "null", since
				// setMessage rejects null.
				box.setMessage(String.valueOf(ex.getMessage()));
				box.open();
			}
		});
	}
}
